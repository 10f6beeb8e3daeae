import javax.microedition.lcdui.Graphics;

public class MonsterTurn extends Actor {

    public final void reset() {
        this.state = new short[20];
        // Copy the two configured values into the slots that computeStats reads below; the level
        // in slot 12 then gets the game's current level bonus on top.
        this.state[13] = this.stats[33];
        this.state[12] = this.stats[34];
        this.state[12] = (short)(this.state[12] + Game.levelBonus());
        short[] baseStats = computeStats(this.state[12], this.state[13]);
        // The computed stats overwrite the start of state, so anything written to those leading
        // slots before this copy is lost.
        System.arraycopy(baseStats, 0, this.state, 0, baseStats.length);
        // A max-hp result of exactly 32767 (the short maximum) raises stats[43], which addHp and
        // tryCounter use as a right shift on incoming damage.
        if (this.state[1] == 32767) {
            byte[] statValues = this.stats;
            statValues[43]++;
        }

        // Start at full hp, and set mp to that same value so tryCounter has a counter budget equal
        // to max hp.
        this.state[0] = this.state[1];
        this.mp = this.state[1];
        this.loadAttackFrame();
        clearSkills((byte)12);
        // Only skill ids from 0 to 12 are added, matching the clearSkills(12) call above; a
        // negative slot means no skill.
        if (this.stats[31] >= 0 && this.stats[31] <= 12) {
            addSkill((byte)this.stats[31], (byte)this.stats[44], (short)8);
        }

        if (this.stats[32] >= 0 && this.stats[32] <= 12) {
            addSkill((byte)this.stats[32], (byte)this.stats[44], (short)8);
        }

        this.buildImmunityMask();
    }

    public final void loadAttackFrame() {
        this.state[14] = ModelTable.models[this.stats[6]].frameFor(AnimTable.actions[1][0]);
    }

    /**
     * Picks the frame row for the current action: the attack tier for action 5, the hit type for
     * action 6, and row 0 otherwise.
     */
    public void applyStepDamage() {
        byte b = 0;
        switch (this.stats[3]) {
        case 5 -> b = this.attackStep;
        case 6 -> b = this.tierCount;
        default -> {
        }
        }

        // four directions per step in the action table
        this.setAnimation(AnimTable.actions[this.stats[3]][(b << 2) + this.stats[15]]);
    }

    /**
     * The base class gets the first chance to act; the monster-specific actions 9 and 10 run only
     * when it declines.
     */
    public boolean takeAction() {
        updateTimers();
        if (super.takeAction()) {
            return true;
        } else {
            switch (this.stats[3]) {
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
     * Does nothing while status 16, 32 or 64 is set or power is below 10; with behaviour type 0 it
     * only walks home, on a roll above 80.
     */
    public void chooseSkillTarget() {
        if (!this.hasStatus(16) && !this.hasStatus(32) && !this.hasStatus(64)) {
            if (this.power >= 10) {
                byte roll = Util.random();
                switch (this.stats[42]) {
                    default:
                        if (this.canHitTarget(Game.player)) {
                            this.setAction((short)9);
                            return;
                        }

                        if (roll > 60) {
                            short homeDirection = this.directionTo(this.posX, this.posY);
                            if (this.freeSteps(homeDirection) > 2) {
                                this.setDirection(homeDirection);
                                this.setAction((short)1);
                                return;
                            }

                            this.setDirection(homeDirection);
                            short leftDirection = (short)this.leftDirection();
                            short rightDirection = (short)this.rightDirection();
                            byte leftSteps = this.freeSteps(leftDirection);
                            byte rightSteps = this.freeSteps(rightDirection);
                            // When both sides are blocked it turns back, but the comparison below
                            // always overrides that with left or right.
                            if (leftSteps < 2 && rightSteps < 2) {
                                this.setDirection((short)this.backDirection());
                            }

                            if (leftSteps > rightSteps) {
                                this.setDirection(leftDirection);
                            } else {
                                this.setDirection(rightDirection);
                            }

                            this.setAction((short)1);
                            return;
                        }

                        // A failed roll halves power, so repeated misses quickly drop it under the
                        // threshold of 10.
                        this.power >>= 1;
                        break;
                    case 0:
                        if (roll > 80) {
                            this.setDirection(this.directionTo(this.posX, this.posY));
                            this.setAction((short)1);
                            return;
                        }
                }

            }
        }
    }

    public void updateIdle() {
        if (!this.canMove(this.stats[15])) {
            this.setAction((short)0);
        }

        switch (this.stats[42]) {
        case 0 -> {
        }
        default -> {
            if (this.canHitTarget(Game.player)) {
                this.setAction((short)9);
            }
        }
        }
        
        if (this.isAnimationDone()) {
            byte roll;
            if ((roll = Util.random()) > 35) {
                this.setAction((short)0);
            } else {
                // The low bit of the roll chooses whether to turn left or right.
                this.setDirection((byte)(roll & 1) == 0 ? (short)this.leftDirection() : (short)this.rightDirection());
            }
        }
    }

    public final void attackNearest() {
        if (this.power != 0 && !this.isAnimationDone()) {
            if (this.canReachTarget(Game.player)) {
                this.setDirection(this.directionToward(this.getPlayer()));
                this.attackStep = this.pickRandomTier();
                this.setAction((short)5);
            } else if (!this.canMove(this.stats[15])) {
                this.setAction((short)10);
            } else if (!this.canHitTarget(Game.player)) {
                this.setAction((short)0);
            }

        } else {
            this.setDirection(this.directionToward(this.getPlayer()));
        }
    }

    /**
     * stats[27..30] are cumulative thresholds: a roll below 27 gives tier 0, below 28 gives 1,
     * below 29 gives 2, below 30 gives 3, and anything higher falls back to 0.
     */
    public final byte pickRandomTier() {
        byte roll;
        if ((roll = Util.random()) < this.stats[27]) {
            return 0;
        } else if (roll < this.stats[28]) {
            return 1;
        } else if (roll < this.stats[29]) {
            return 2;
        } else {
            return (byte)(roll < this.stats[30] ? 3 : 0);
        }
    }

    public final void defendOrWait() {
        if (this.canHitTarget(Game.player)) {
            if (this.canStrike(Game.player, this.stats[15])) {
                this.setDirection((short)Actor.reverseOf(this.stats[15]));
            } else if (!this.canMove(this.stats[15])) {
                this.setAction((short)0);
            }
        } else {
            this.setDirection((this.power & 1) == 0 ? (short)this.leftDirection() : (short)this.rightDirection());
            this.setAction((short)1);
        }
    }

    /**
     * On the hit frame the attack starts; hit result 1 keeps a 10-tick chain window only when
     * tryFlee connects, and otherwise cancels the attack.
     */
    public void performTurn() {
        if (this.isHitFrame()) {
            this.addStatus(4);
            this.addStatus(2);
            this.startAttack();
            switch (this.hitCheck()) {
                case 1:
                    if (this.tryFlee()) {
                        this.waitTimer = 10;
                    } else {
                        this.cancelAttack();
                        this.waitTimer = 0;
                    }
                    break;
                case 2:
                    this.waitTimer = 10;
            }
        }

        Actor.reportAttack((byte)this.getAttackId(), this.hasStatus(2));
        if (this.isAnimationDone()) {
            this.setDirection(this.directionToward(this.getPlayer()));
            if (this.stats[42] == 3 && this.canHitTarget(Game.player)) {
                // Behaviour type 3 chains up to tier 3 while the window lasts, with each chained
                // step using the next frame row.
                if (this.waitTimer > 0 && this.attackStep < 3) {
                    byte step = this.attackStep;
                    this.attackStep = (byte)(step + 1);
                    this.applyStepDamage();
                } else {
                    this.setAction((short)9);
                }
            } else {
                this.setAction((short)0);
            }
        }

    }

    public void regenerate() {
        // Decays the hit type by 3 per call, but only while it is above 3.
        if (this.tierCount > 3) {
            byte tier = this.tierCount;
            this.tierCount = (byte)(tier - 3);
        }

        this.updateMovement(false);
        if (this.power > 0 && this.isAnimationDone()) {
            if (this.hasStatus(16) || this.hasStatus(32) || this.hasStatus(64)) {
                this.setAction((short)0);
            } else {
                this.setAction((short)9);
            }
        }

    }

    public final boolean canHitTarget(Actor target) {
        return Util.inRange(Actor.facingIndex(this.stats[15]), this.stats[8], this.stats[9], this.stats[19], this.stats[20], target.stats[8], target.stats[9]);
    }

    public final boolean canReachTarget(Actor target) {
        return Util.inRange(Actor.facingIndex(this.stats[15]), this.stats[8], this.stats[9], this.stats[26], this.stats[25], target.stats[8], target.stats[9]);
    }

    public final boolean tryFlee() {
        if (Util.intersects(this.attackBox(), Game.player.bodyBox())) {
            if (this.canStrike(Game.player, (byte)0)) {
                this.strike(Game.player);
            }

            return true;
        } else {
            return false;
        }
    }

    public final Actor getPlayer() {
        return Game.player;
    }

    /**
     * A counter needs a non-zero mask with no bits in common with the attacker's, and mp left; the
     * cost uses Java precedence, (1 + attacker.state[4]) >> stats[43], so with stats[43]=1 and
     * state[4]=9 it costs 5.
     */
    public final boolean tryCounter(Actor attacker) {
        if (this.immuneMask != 0 && (this.immuneMask & attacker.immuneMask) == 0 && this.mp > 0) {
            this.mp -= 1 + attacker.state[4] >> this.stats[43];
            this.tierCount = (byte)attacker.getHitType();
            this.setDirection(this.directionToward(attacker));
            this.setAction((short)6);
            this.setGuard(false);
            // Once mp reaches 0 the monster stops holding a target, and later counters fail the mp
            // test.
            this.hasTarget = this.mp > 0;
            attacker.markHit(2);
            return true;
        } else {
            this.hasTarget = false;
            return false;
        }
    }

    public final void finishTurn() {
        if (this.power == 0) {
            this.startDying();
        } else if (this.power == 8) {
            Game.effects.spawn(Game.effectSheet, (short)57, this.stats[8], this.stats[9], (short)4);
        }

        if (this.power > 0 && this.isAnimationDone()) {
            this.applyHitResults();
            this.applyReward();
        }

    }

    public final void applyReward() {
        // The non-short-circuit & still calls hasMode. The first pass only sets mode 64; the
        // reward is granted on the next pass, once mode 64 is set.
        if (this.stats[5] > -1 & !this.hasMode(64)) {
            this.clearMode(16);
            this.setMode(64);
        } else {
            if (this.stats[18] > 0) {
                this.rewardBonus = (short)(this.stats[18] << 3);
            }

            this.clearMode(16);
            this.clearMode(64);
            this.clearMode(8);
            this.setMode(128);
            byte[] counts = Game.player.killCounts;
            short kind = this.state[13];
            // killCounts is indexed by the kind in state[13], so it must be larger than the
            // biggest kind id.
            counts[kind] = (byte)(counts[kind] + 1);
            Achievements.record((byte)1, 1);
        }

    }

    public final void applyHitResults() {
        short levelGap;
        // Each level the player is above the monster removes an eighth; for example base 40 with a
        // gap of 3 gives 40 - 15 = 25, and a gap of 8 or more gives nothing.
        if ((levelGap = (short)(Game.player.state[12] - this.state[12])) > 0) {
            short experience;
            // each level above this monster takes an eighth off the experience
            if ((experience = (short)(this.state[11] - (levelGap * this.state[11] >> 3))) > 0) {
                Game.player.addExperience(experience);
            }
        } else {
            Game.player.addExperience(this.state[11]);
        }

        if (Game.player.petIndex >= 0) {
            Actor pet = Game.player.pet;
            // The pet receives an eighth of the base experience plus 1, so it always gets at least
            // 1.
            short petExperience = (short)((this.state[11] >> 3) + 1);
            pet.addExperience(petExperience);
        }

        if (this.stats[40] > 0 && Game.player.addLoot((byte)0, this.stats[40])) {
            Game.showText(String.valueOf(this.stats[40]), (byte)1);
        }

        if (this.stats[39] > 0 && Game.player.addLoot((byte)1, this.stats[39])) {
            Game.showText(String.valueOf(this.stats[39]), (byte)2);
        }

        if (this.stats[41] > 0 && Game.player.addLoot((byte)2, this.stats[41])) {
            Game.showText(String.valueOf(this.stats[41]), (byte)3);
        }

        // levelGap is reused here for a roll: below 35, the monster's level plus the roll is paid
        // out as money.
        if ((levelGap = (short)Util.random()) < 35) {
            levelGap += this.state[12];
            Game.player.money += levelGap;
            Game.showText(String.valueOf(levelGap), (byte)0);
        }

        if (Game.dropIndex < 0) {
            return;
        }

        // The drop chance is the monster's rate times player attribute 5, divided by 128; the
        // second item is tried only when the first one is not dropped.
        if (this.stats[35] >= 0 && Util.random() < this.stats[36] * Game.player.attributes[5] >> 7) {
            Actor drop;
            (drop = Game.spawnActor(Game.dropTypes[Game.dropIndex])).stats[8] = this.stats[8];
            drop.stats[9] = this.stats[9];
            drop.state[0] = (short)this.stats[35];
        } else if (this.stats[37] >= 0 && Util.random() < this.stats[38] * Game.player.attributes[5] >> 7) {
            Actor drop;
            (drop = Game.spawnActor(Game.dropTypes[Game.dropIndex])).stats[8] = this.stats[8];
            drop.stats[9] = this.stats[9];
            drop.state[0] = (short)this.stats[37];
            return;
        }

    }

    public final void buildImmunityMask() {
        short[] immunities = GameData.immunities[this.state[13]];

        for (byte i = 0; i < immunities.length; ++i) {
            // Each listed immunity sets one bit, so ids must stay below 32. Bits are only ever
            // added here and never cleared.
            this.immuneMask |= 1 << immunities[i];
        }

    }

    public final void drawTurn(Graphics graphics, int x, int y) {
        super.drawTurn(graphics, x, y);
        if (this.stats[42] == 3) {
            bossType = this.stats[1];
        }

    }

    /**
     * Damage is made one larger before the shift, so -1 becomes -2 (with shift 1 that is -1) and
     * never rounds to zero; hp is clamped to 0..max.
     */
    public final void addHp(short amount) {
        if (amount < 0) {
            short loss = (short)(amount - 1);
            short[] values = this.state;
            values[0] = (short)(values[0] + (loss >> this.stats[43]));
            if (this.state[0] < 0) {
                this.state[0] = 0;
            }

            this.addStatus(64);
        } else {
            short[] values = this.state;
            values[0] = (short)(values[0] + amount);
            if (this.state[0] > this.state[1]) {
                this.state[0] = this.state[1];
            }

        }
    }
}
