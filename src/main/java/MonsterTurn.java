import javax.microedition.lcdui.Graphics;

public class MonsterTurn extends Actor {

    public final void reset() {
        this.stats = new short[20];
        // Copy the two configured values into the slots that getBaseStats reads below; the level
        // in slot 12 then gets the game's current level bonus on top.
        this.stats[13] = this.data[33];
        this.stats[12] = this.data[34];
        this.stats[12] = (short)(this.stats[12] + Game.levelBonus());
        short[] baseStats = getBaseStats(this.stats[12], this.stats[13]);
        // The computed stats overwrite the start of stats, so anything written to those leading
        // slots before this copy is lost.
        System.arraycopy(baseStats, 0, this.stats, 0, baseStats.length);
        // A max-hp result of exactly 32767 (the short maximum) raises data[43], which changeHp and
        // absorbs use as a right shift on incoming damage.
        if (this.stats[1] == 32767) {
            this.data[43]++;
        }

        // Start at full hp, and set mp to that same value so absorbs has a counter budget equal
        // to max hp.
        this.stats[0] = this.stats[1];
        this.mp = this.stats[1];
        this.refreshStepLength();
        clearSkills((byte)12);
        // Only skill ids from 0 to 12 are added, matching the clearSkills(12) call above; a
        // negative slot means no skill.
        if (this.data[31] >= 0 && this.data[31] <= 12) {
            addStatus((byte)this.data[31], (byte)this.data[44], (short)8);
        }

        if (this.data[32] >= 0 && this.data[32] <= 12) {
            addStatus((byte)this.data[32], (byte)this.data[44], (short)8);
        }

        this.buildImmunityMask();
    }

    public final void refreshStepLength() {
        this.stats[14] = Models.instances[this.data[6]].getStepLength(Tables.animations[1][0]);
    }

    /**
     * Picks the frame row for the current action: the attack tier for action 5, the hit type for
     * action 6, and row 0 otherwise.
     */
    public void updateFrame() {
        byte level = 0;
        switch (this.data[3]) {
        case 5 -> level = this.chargeLevel;
        case 6 -> level = this.hurtLevel;
        default -> {
        }
        }

        // four directions per step in the action table
        this.playAnimation(Tables.animations[this.data[3]][(level << 2) + this.data[15]]);
    }

    /**
     * The base class gets the first chance to act; the monster-specific actions 9 and 10 run only
     * when it declines.
     */
    public boolean update() {
        updateTimers();
        if (super.update()) {
            return true;
        } else {
            switch (this.data[3]) {
                case 9: 
                    this.attackNearest();
                    return true;
                case 10: 
                    this.defendOrWait();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Does nothing while status 16, 32 or 64 is set or phase is below 10; with behaviour type 0 it
     * only walks home, on a roll above 80.
     */
    public void dispatchPendingAction() {
        if (!this.hasActionFlag(16) && !this.hasActionFlag(32) && !this.hasActionFlag(64)) {
            if (this.phase >= 10) {
                byte roll = Util.random();
                switch (this.data[42]) {
                    default:
                        if (this.canNoticeTarget(Game.hero)) {
                            this.startTurn((short)9);
                            return;
                        }

                        if (roll > 60) {
                            short homeDirection = this.directionTo(this.posX, this.posY);
                            if (this.freeSteps(homeDirection) > 2) {
                                this.setFacing(homeDirection);
                                this.startTurn((short)1);
                                return;
                            }

                            this.setFacing(homeDirection);
                            short leftDirection = (short)this.turnLeft();
                            short rightDirection = (short)this.turnRight();
                            byte leftSteps = this.freeSteps(leftDirection);
                            byte rightSteps = this.freeSteps(rightDirection);
                            // When both sides are blocked it turns back; otherwise it takes the
                            // freer side.
                            if (leftSteps < 2 && rightSteps < 2) {
                                this.setFacing((short)this.backDirection());
                            } else if (leftSteps > rightSteps) {
                                this.setFacing(leftDirection);
                            } else {
                                this.setFacing(rightDirection);
                            }

                            this.startTurn((short)1);
                            return;
                        }

                        // A failed roll halves phase, so repeated misses quickly drop it under the
                        // threshold of 10.
                        this.phase >>= 1;
                        break;
                    case 0:
                        if (roll > 80) {
                            this.setFacing(this.directionTo(this.posX, this.posY));
                            this.startTurn((short)1);
                            return;
                        }
                }

            }
        }
    }

    public void aiMove() {
        if (!this.canMove(this.data[15])) {
            this.startTurn((short)0);
        }

        switch (this.data[42]) {
        case 0 -> {
        }
        default -> {
            if (this.canNoticeTarget(Game.hero)) {
                this.startTurn((short)9);
            }
        }
        }
        
        if (this.isAnimationDone()) {
            byte roll;
            if ((roll = Util.random()) > 35) {
                this.startTurn((short)0);
            } else {
                // The low bit of the roll chooses whether to turn left or right.
                this.setFacing((roll & 1) == 0 ? (short)this.turnLeft() : (short)this.turnRight());
            }
        }
    }

    public final void attackNearest() {
        if (this.phase != 0 && !this.isAnimationDone()) {
            if (this.canReachTarget(Game.hero)) {
                this.setFacing(this.directionTo(this.getPlayer()));
                this.chargeLevel = this.pickRandomTier();
                this.startTurn((short)5);
            } else if (!this.canMove(this.data[15])) {
                this.startTurn((short)10);
            } else if (!this.canNoticeTarget(Game.hero)) {
                this.startTurn((short)0);
            }

        } else {
            this.setFacing(this.directionTo(this.getPlayer()));
        }
    }

    /**
     * data[27..30] are cumulative thresholds: a roll below data[27] gives tier 0, below data[28]
     * gives 1, below data[29] gives 2, below data[30] gives 3, and anything higher falls back to 0.
     */
    public final byte pickRandomTier() {
        byte roll;
        if ((roll = Util.random()) < this.data[27]) {
            return 0;
        } else if (roll < this.data[28]) {
            return 1;
        } else if (roll < this.data[29]) {
            return 2;
        } else {
            return (byte)(roll < this.data[30] ? 3 : 0);
        }
    }

    public final void defendOrWait() {
        if (this.canNoticeTarget(Game.hero)) {
            if (this.canStrike(Game.hero, this.data[15])) {
                this.setFacing((short)Actor.reverseOf(this.data[15]));
            } else if (!this.canMove(this.data[15])) {
                this.startTurn((short)0);
            }
        } else {
            this.setFacing((this.phase & 1) == 0 ? (short)this.turnLeft() : (short)this.turnRight());
            this.startTurn((short)1);
        }
    }

    /**
     * On the hit frame the attack starts; hit result 1 keeps a 10-tick chain window only when
     * tryStrikeHero connects, and otherwise cancels the attack.
     */
    public void finishTurn() {
        if (this.isKeyFrame()) {
            this.clearActionFlag(4);
            this.clearActionFlag(2);
            this.advanceFrame();
            switch (this.getFrameEvent()) {
                case 1:
                    if (this.tryStrikeHero()) {
                        this.cooldown = 10;
                    } else {
                        this.resetCombo();
                        this.cooldown = 0;
                    }
                    break;
                case 2:
                    this.cooldown = 10;
            }
        }

        Actor.notifyAttack(this.getAttackKind(), this.hasActionFlag(2));
        if (this.isAnimationDone()) {
            this.setFacing(this.directionTo(this.getPlayer()));
            if (this.data[42] == 3 && this.canNoticeTarget(Game.hero)) {
                // Behaviour type 3 chains up to tier 3 while the window lasts, with each chained
                // step using the next frame row.
                if (this.cooldown > 0 && this.chargeLevel < 3) {
                    this.chargeLevel++;
                    this.updateFrame();
                } else {
                    this.startTurn((short)9);
                }
            } else {
                this.startTurn((short)0);
            }
        }

    }

    public void updateHurt() {
        // Decays the hit type by 3 per call, but only while it is above 3.
        if (this.hurtLevel > 3) {
            this.hurtLevel -= 3;
        }

        this.updateMovement(false);
        if (this.phase > 0 && this.isAnimationDone()) {
            if (this.hasActionFlag(16) || this.hasActionFlag(32) || this.hasActionFlag(64)) {
                this.startTurn((short)0);
            } else {
                this.startTurn((short)9);
            }
        }

    }

    public final boolean canNoticeTarget(Actor target) {
        return Util.inRange(Actor.facingIndex(this.data[15]), this.data[8], this.data[9], this.data[19], this.data[20], target.data[8], target.data[9]);
    }

    public final boolean canReachTarget(Actor target) {
        return Util.inRange(Actor.facingIndex(this.data[15]), this.data[8], this.data[9], this.data[26], this.data[25], target.data[8], target.data[9]);
    }

    public final boolean tryStrikeHero() {
        if (Util.intersects(this.getAttackBox(), Game.hero.getHitBox())) {
            if (this.canStrike(Game.hero, 0)) {
                this.strike(Game.hero);
            }

            return true;
        } else {
            return false;
        }
    }

    public final Actor getPlayer() {
        return Game.hero;
    }

    /**
     * A counter needs a non-zero mask with no bits in common with the attacker's, and mp left; the
     * cost uses Java precedence, (1 + attacker.stats[4]) >> data[43], so with data[43]=1 and
     * stats[4]=9 it costs 5.
     */
    public final boolean absorbs(Actor attacker) {
        if (this.equipFlags != 0 && (this.equipFlags & attacker.equipFlags) == 0 && this.mp > 0) {
            this.mp -= 1 + attacker.stats[4] >> this.data[43];
            this.hurtLevel = attacker.getHitLevel();
            this.setFacing(this.directionTo(attacker));
            this.startTurn((short)6);
            this.setCritical(false);
            // Once mp reaches 0 the monster stops holding a target, and later counters fail the mp
            // test.
            this.hasTarget = this.mp > 0;
            attacker.setActionFlag(2);
            return true;
        } else {
            this.hasTarget = false;
            return false;
        }
    }

    public final void updateDying() {
        if (this.phase == 0) {
            this.startDying();
        } else if (this.phase == 8) {
            Game.effects.spawn(Game.effectSheet, (short)57, this.data[8], this.data[9], (short)4);
        }

        if (this.phase > 0 && this.isAnimationDone()) {
            this.applyHitResults();
            this.applyReward();
        }

    }

    public final void applyReward() {
        // The non-short-circuit & still calls hasAttribute. The first pass only sets attribute 64;
        // the reward is granted on the next pass, once attribute 64 is set.
        if (this.data[5] > -1 & !this.hasAttribute(64)) {
            this.removeAttribute(16);
            this.addAttribute(64);
        } else {
            if (this.data[18] > 0) {
                this.rewardBonus = (short)(this.data[18] << 3);
            }

            this.removeAttribute(16);
            this.removeAttribute(64);
            this.removeAttribute(8);
            this.addAttribute(128);
            byte[] counts = Game.hero.killCounts;
            short kind = this.stats[13];
            // killCounts is indexed by the kind in stats[13], so it must be larger than the
            // biggest kind id.
            counts[kind] = (byte)(counts[kind] + 1);
            Achievements.addProgress((byte)1, 1);
        }

    }

    public final void applyHitResults() {
        short levelGap;
        // Each level the player is above the monster removes an eighth; for example base 40 with a
        // gap of 3 gives 40 - 15 = 25, and a gap of 8 or more gives nothing.
        if ((levelGap = (short)(Game.hero.stats[12] - this.stats[12])) > 0) {
            short experience;
            // each level above this monster takes an eighth off the experience
            if ((experience = (short)(this.stats[11] - (levelGap * this.stats[11] >> 3))) > 0) {
                Game.hero.addExperience(experience);
            }
        } else {
            Game.hero.addExperience(this.stats[11]);
        }

        if (Game.hero.activePetSlot >= 0) {
            Actor pet = Game.hero.activePet;
            // The pet receives an eighth of the base experience plus 1, so it always gets at least
            // 1.
            short petExperience = (short)((this.stats[11] >> 3) + 1);
            pet.addExperience(petExperience);
        }

        if (this.data[40] > 0 && Game.hero.addResource((byte)0, this.data[40])) {
            Game.showText(String.valueOf(this.data[40]), (byte)1);
        }

        if (this.data[39] > 0 && Game.hero.addResource((byte)1, this.data[39])) {
            Game.showText(String.valueOf(this.data[39]), (byte)2);
        }

        if (this.data[41] > 0 && Game.hero.addResource((byte)2, this.data[41])) {
            Game.showText(String.valueOf(this.data[41]), (byte)3);
        }

        // levelGap is reused here for a roll: below 35, the monster's level plus the roll is paid
        // out as money.
        if ((levelGap = Util.random()) < 35) {
            levelGap += this.stats[12];
            Game.hero.gold += levelGap;
            Game.showText(String.valueOf(levelGap), (byte)0);
        }

        if (Game.dropIndex < 0) {
            return;
        }

        // The drop chance is the monster's rate times player attribute 5, divided by 128; the
        // second item is tried only when the first one is not dropped.
        if (this.data[35] >= 0 && Util.random() < this.data[36] * Game.hero.modifiers[5] >> 7) {
            Actor drop;
            (drop = Game.spawnActor(Game.dropTypes[Game.dropIndex])).data[8] = this.data[8];
            drop.data[9] = this.data[9];
            drop.stats[0] = this.data[35];
        } else if (this.data[37] >= 0 && Util.random() < this.data[38] * Game.hero.modifiers[5] >> 7) {
            Actor drop;
            (drop = Game.spawnActor(Game.dropTypes[Game.dropIndex])).data[8] = this.data[8];
            drop.data[9] = this.data[9];
            drop.stats[0] = this.data[37];
            return;
        }

    }

    public final void buildImmunityMask() {
        short[] immunities = GameData.immunities[this.stats[13]];

        for (byte i = 0; i < immunities.length; ++i) {
            // Each listed immunity sets one bit, so ids must stay below 32. Bits are only ever
            // added here and never cleared.
            this.equipFlags |= 1 << immunities[i];
        }

    }

    public final void paint(Graphics graphics, int x, int y) {
        super.paint(graphics, x, y);
        if (this.data[42] == 3) {
            bossType = this.data[1];
        }

    }

    /**
     * Damage is made one larger before the shift, so -1 becomes -2 (with shift 1 that is -1) and
     * never rounds to zero; hp is clamped to 0..max.
     */
    public final void changeHp(short amount) {
        if (amount < 0) {
            short loss = (short)(amount - 1);
            this.stats[0] = (short)(this.stats[0] + (loss >> this.data[43]));
            if (this.stats[0] < 0) {
                this.stats[0] = 0;
            }

            this.clearActionFlag(64);
        } else {
            this.stats[0] = (short)(this.stats[0] + amount);
            if (this.stats[0] > this.stats[1]) {
                this.stats[0] = this.stats[1];
            }

        }
    }
}
