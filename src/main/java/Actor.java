import javax.microedition.lcdui.Graphics;

/**
 * Base of everything that lives on the map: the hero, monsters, pets, drops and script actors.
 * data holds the template parameters ([0] template, [1] id, [2] side, [3] action, [4] 100 =
 * no collision, [5] respawn, [6] model, [7] reset, [8],[9] x,y, [10],[11] area half size,
 * [15] facing, [42] behaviour); stats holds the combat values.
 * Facings: 0 left, 1 right, 2 up, 3 down. Boxes are {left, top, right, bottom}.
 */
public class Actor {
    public short[] data;
    public short[] stats;
    /** Ticks spent in the current action; the first update after startTurn sees 0. */
    public short phase;
    public byte chargeLevel;
    public byte hurtLevel;
    public short cooldown;
    public int equipFlags;
    public short mp;
    public boolean hasTarget;
    public short rewardBonus;
    public static short bossType;
    public static short targetId;
    public static byte lastAttackKind;
    public static boolean lastAttackHit;
    public short posX;
    public short posY;
    public short targetX;
    public short targetY;
    /** While running the actor is not knocked back. */
    public short reviveTimer;
    public byte status;
    public boolean casting;
    public short castProgress;
    public Buff[] buffs;
    public short timer;
    public int flags;
    public int actionFlags;
    public short[] animState = new short[2];
    public short animId;
    public boolean animDone;
    /** Off while hurt: the actor blinks until its next action. */
    public boolean enabled = true;
    private String floatText;
    private byte floatColor;
    private short floatTimer;

    private static final short[] DX = {-1, 1, 0, 0};
    private static final short[] DY = {0, 0, -1, 1};

    /** Loads the template's parameters; the template stays in data[0]. */
    public final void loadTemplate(byte template) {
        data = new short[64];
        System.arraycopy(GameData.templates[template], 0, data, 0, GameData.templates[template].length);
        data[0] = template;
    }

    public void initActor() {
        stats = new short[25];
        buffs = new Buff[12];
        posX = data[8];
        posY = data[9];
        Game.loadModel(data[6]);
        startTurn((short)0);
    }

    public void disposeActor() {
        buffs = null;
        stats = null;
    }

    /** Called when the actor is put on the map. */
    public void reset() {
    }

    public boolean isOfKind(int side) {
        return data[2] == side;
    }

    public final boolean isState(int action) {
        return data[3] == action;
    }

    public final boolean hasAttribute(int bit) {
        return (flags & bit) != 0;
    }

    public final void addAttribute(int bit) {
        flags |= bit;
    }

    public final void removeAttribute(int bit) {
        flags &= ~bit;
    }

    public final boolean hasActionFlag(int bit) {
        return (actionFlags & bit) != 0;
    }

    public final void setActionFlag(int bit) {
        actionFlags |= bit;
    }

    public final void clearActionFlag(int bit) {
        actionFlags &= ~bit;
    }

    public final void setTimer(short ticks) {
        reviveTimer = ticks;
    }

    public final void setEnabled(boolean on) {
        enabled = on;
    }

    public final void setCritical(boolean on) {
        if (on) setActionFlag(1); else clearActionFlag(1);
    }

    public final void setPosition(short x, short y) {
        data[8] = x;
        data[9] = y;
    }

    public final void setFacing(short facing) {
        data[15] = facing;
        updateFrame();
    }

    public final Models getRenderer() {
        return Models.instances[data[6]];
    }

    public void startTurn(short action) {
        data[3] = action;
        // update() increments phase before the action hook, so -1 makes the first tick read 0.
        phase = -1;
        // A new action ends the hurt blink.
        enabled = true;
        updateFrame();
    }

    /** Picks the animation row of the current action. */
    public void updateFrame() {
        // Tables.animations is indexed by action, then by facing.
        playAnimation(Tables.animations[data[3]][data[15]]);
    }

    public final void playAnimation(short anim) {
        // The same animation is left running only while it plays and after the first tick; a fresh
        // startTurn (phase -1 or 0) restarts it.
        if (anim == animId && !animDone && phase > 0) return;
        animId = anim;
        animState[0] = 0;
        animState[1] = 0;
        animDone = false;
    }

    public final boolean isAnimationDone() {
        return animDone;
    }

    /** True on the first tick of a frame that carries an event. */
    public final boolean isKeyFrame() {
        // animState[1] is 0 only on the first tick of a frame, so the event is seen once per
        // frame.
        return animState[1] == 0 && getFrameEvent() != 0;
    }

    public final byte getFrameEvent() {
        return getRenderer().frameEvent(animId, animState[0]);
    }

    /** Moves the actor by the current frame's movement in its facing. */
    public final void advanceFrame() {
        updateMovement(true);
    }

    public final void updateMovement(boolean forward) {
        // Backwards moves against the facing, so a hurt actor slides back while still facing its
        // attacker.
        moveBy(forward ? data[15] : reverseOf(data[15]), getRenderer().frameMove(animId, animState[0]));
    }

    private void moveBy(int direction, int length) {
        // Frames without movement skip the collision test.
        if (length == 0) return;
        step(direction, length);
        // A blocked step leaves the actor where it is; targetX and targetY keep the refused point.
        if (isFree(targetX, targetY)) setPosition(targetX, targetY);
    }

    public final void step(int direction, int length) {
        // For example facing 1 with length 4 from (50, 30) aims at (54, 30).
        targetX = (short)(data[8] + DX[direction] * length);
        targetY = (short)(data[9] + DY[direction] * length);
    }

    private boolean isFree(short x, short y) {
        // The value 100 in data[4] ignores the tiles, never the other actors.
        return (data[4] == 100 || TileMap.getCollision(x, y) == 0) && Game.actorAt(this, x, y) == null;
    }

    public final boolean canMove(int direction) {
        // The step is the speed in stats[14], at least 2; targetX and targetY stay set afterwards.
        step(direction, Math.max(stats[14], 2));
        return isFree(targetX, targetY);
    }

    /** Free steps ahead, at most 10. */
    public final byte freeSteps(int direction) {
        short x = data[8], y = data[9];
        byte n = 0;
        int len = Math.max(stats[14], 2);
        while (n < 10) {
            x += DX[direction] * len;
            y += DY[direction] * len;
            if (!isFree(x, y)) break;
            n++;
        }
        return n;
    }

    /**
     * How far the actor must go towards side until the way in direction is open; 127 when it
     * is not open within two tiles.
     */
    public final int freeDistance(int direction, int side) {
        int len = Math.max(stats[14], 2);
        // Probes 1 to 32 pixels sideways; the first point with a clear step forward wins.
        for (int d = 1; d <= 32; d++) {
            short x = (short)(data[8] + DX[side] * d), y = (short)(data[9] + DY[side] * d);
            // Once the side path itself is blocked, no further point is tried.
            if (!isFree(x, y)) return 127;
            if (isFree((short)(x + DX[direction] * len), (short)(y + DY[direction] * len))) return d;
        }
        return 127;
    }

    public static final int reverseOf(int direction) {
        // Flips the low bit: 0 and 1 swap, 2 and 3 swap.
        return direction ^ 1;
    }

    public static final int facingIndex(int direction) {
        return direction;
    }

    public final int turnLeft() {
        // Left as seen by the actor: facing left turns down, facing up turns left.
        return new byte[]{3, 2, 0, 1}[data[15]];
    }

    public final int turnRight() {
        // Facing left turns up, facing up turns right.
        return new byte[]{2, 3, 1, 0}[data[15]];
    }

    public final int backDirection() {
        return reverseOf(data[15]);
    }

    public final short directionTo(Actor other) {
        return directionTo(other.data[8], other.data[9]);
    }

    public final short directionTo(short x, short y) {
        int dx = x - data[8], dy = y - data[9];
        // Ties count as horizontal; the actor's own point gives 1.
        if (Math.abs(dx) >= Math.abs(dy)) return (short)(dx < 0 ? 0 : 1);
        return (short)(dy < 0 ? 2 : 3);
    }

    /** The body, {left, top, right, bottom}, standing on the actor's feet. */
    public final short[] getHitBox() {
        return new short[]{(short)(data[8] - 10), (short)(data[9] - 24), (short)(data[8] + 10), data[9]};
    }

    /** The reach of an attack in front of the actor, longer with the charge level. */
    public final short[] getAttackBox() {
        // Reach grows 8 per charge level, so level 2 gives 36. The box is 28 high, centred 12
        // above the feet.
        int reach = 20 + (chargeLevel << 3);
        int x = data[8], y = data[9] - 12;
        switch (data[15]) {
            case 0: return new short[]{(short)(x - reach), (short)(y - 14), (short)x, (short)(y + 14)};
            case 1: return new short[]{(short)x, (short)(y - 14), (short)(x + reach), (short)(y + 14)};
            case 2: return new short[]{(short)(x - 14), (short)(y - reach), (short)(x + 14), (short)y};
            default: return new short[]{(short)(x - 14), (short)y, (short)(x + 14), (short)(y + reach)};
        }
    }

    /** The rect, {x, y, w, h}, in which a script actor takes over. */
    public final short[] getArea() {
        // Half sizes 16 and 8 give a 32 x 16 rect centred on the actor.
        return new short[]{(short)(data[8] - data[10]), (short)(data[9] - data[11]), (short)(data[10] << 1), (short)(data[11] << 1)};
    }

    public final byte getAttackKind() {
        return (byte)data[3];
    }

    public final byte getHitLevel() {
        // Action 11 always hits at level 3.
        return data[3] == 11 ? 3 : chargeLevel;
    }

    public final void resetCombo() {
        chargeLevel = 0;
    }

    public static final void notifyAttack(byte kind, boolean hit) {
        lastAttackKind = kind;
        lastAttackHit = hit;
    }

    /** A counter or block; town people take no blows. */
    public boolean absorbs(Actor attacker) {
        return Game.scriptTypes[data[0]] == 103;
    }

    public boolean canStrike(Actor target, int direction) {
        // No blow lands on a dying target, on one without attribute 8 (startDying removes it) or
        // on one with attribute 64.
        return target.data[3] != 8 && target.hasAttribute(8) && !target.hasAttribute(64);
    }

    /** A monster's blow: attack against defence, never below an eighth of the attack. */
    public final void strike(Actor target) {
        if (target.absorbs(this)) return;
        setActionFlag(2);
        // Charge adds a quarter of the attack per level. Attack 40, charge 2, defence 30: 40 + 20
        // - 30 = 30.
        short damage = (short)(stats[4] + (chargeLevel * stats[4] >> 2) - target.stats[5]);
        // The floor is attack / 8 + 1, so attack 40 against defence 70 still deals 6.
        if (damage < (stats[4] >> 3) + 1) damage = (short)((stats[4] >> 3) + 1);
        Game.effects.showNumber(String.valueOf(damage), (byte)17, target.data[8], (short)(target.data[9] - 30));
        target.changeHp((short)-damage);
        if (target.stats[0] <= 0) {
            target.startTurn((short)8);
        } else if (target.reviveTimer == 0) {
            target.hurtLevel = getHitLevel();
            target.setFacing(target.directionTo(this));
            target.startTurn((short)6);
        }
    }

    public void changeHp(short amount) {
        // Hp stays between 0 and the maximum in stats[1].
        stats[0] = (short)Math.max(0, Math.min(stats[1], stats[0] + amount));
    }

    public void addExperience(short amount) {
    }

    /** A blow on one of the town people opens their screen. */
    public void interact(Actor target) {
        if (Game.scriptTypes[target.data[0]] == 103) {
            targetId = 0;
            GameMenuScreen.pageId = (byte)target.data[13];
            GameMenuScreen.enterScreen((byte)target.data[12], (byte)0);
        }
    }

    /** Level and kind give the base stats: hp, mp, then the battle values of GameData.kinds. */
    public final short[] getBaseStats(short level, short kind) {
        short[] k = GameData.kinds[kind];
        short[] base = new short[15];
        for (int i = 0; i < base.length && i < k.length; i++) {
            // Each level above 1 adds an eighth of the kind value: 40 at level 5 becomes 60.
            base[i] = (short)(k[i] + (k[i] * (level - 1) >> 3));
        }
        // Critical, dodge and hit are percentages for a roll of 0 to 99: the level does not raise them.
        System.arraycopy(k, 8, base, 8, 3);
        // Column 11 is the kind value times (level + 1): 10 at level 3 gives 40.
        base[11] = (short)(k[11] + level * k[11]);
        base[12] = level;
        base[13] = kind;
        return base;
    }

    /** A status from GameData.statusDefs; source 8 is innate and never runs out. */
    public final void addStatus(byte id, byte level, short source) {
        // Out-of-range ids and actors without a status array are ignored.
        if (id < 0 || id >= GameData.statusDefs.length || buffs == null) return;
        int free = -1;
        for (int i = 0; i < buffs.length; i++) {
            // A status already held is replaced in its slot, not stacked. Otherwise the first
            // empty slot is used, and with none free nothing is added.
            if (buffs[i] != null && buffs[i].values[0] == id) { free = i; break; }
            if (buffs[i] == null && free < 0) free = i;
        }
        if (free < 0) return;
        Buff old = buffs[free];
        // Source 8 gives time -1, which tickEffects skips.
        buffs[free] = new Buff(id, level, source == 8 ? -1 : GameData.statusDefs[id][2]);
        statusChanged(old, buffs[free]);
    }

    public final void cureStatus(byte id, byte level, short source) {
        for (int i = 0; buffs != null && i < buffs.length; i++) {
            // Only statuses at or below the given level are cured.
            if (buffs[i] != null && buffs[i].values[0] == id && buffs[i].values[3] <= level) {
                Buff cured = buffs[i];
                buffs[i] = null;
                statusChanged(cured, null);
            }
        }
        refreshStatus();
    }

    /**
     * The hero's stats are worked out again from the start; another actor's lose the change of
     * the status that went and take that of the one that came.
     */
    private void statusChanged(Buff gone, Buff come) {
        // The hero's stats are rebuilt whole, so no delta is applied here.
        if (this == Game.hero) {
            Game.hero.recalcStats();
            return;
        }
        changeStat(gone, -1);
        changeStat(come, 1);
        refreshStatus();
    }

    private void changeStat(Buff b, int sign) {
        if (b == null) return;
        short[] def = GameData.statusDefs[b.values[0]];
        // Column def[3] moves by def[4] times the status level and never drops below 1.
        if (def[4] != 0) stats[def[3]] = (short)Math.max(1, stats[def[3]] + sign * def[4] * b.values[3]);
    }

    public final void clearSkills(byte count) {
        buffs = new Buff[count];
        refreshStatus();
    }

    /** Runs the statuses down and takes away the ones that end. */
    public final void tickEffects() {
        for (int i = 0; buffs != null && i < buffs.length; i++) {
            Buff b = buffs[i];
            // Never-ending statuses get neither a countdown nor a periodic effect.
            if (b == null || b.values[2] < 0) continue;
            short[] def = GameData.statusDefs[b.values[0]];
            // Every 20 ticks hp changes by def[5] times the level, so -3 at level 2 costs 6.
            if (def[5] != 0 && --b.values[4] <= 0) {
                b.values[4] = 20;
                changeHp((short)(def[5] * b.values[3]));
            }
            if (--b.values[2] <= 0) {
                buffs[i] = null;
                statusChanged(b, null);
            }
        }
    }

    /** Stat changes of the statuses, after the other bonuses. */
    public final void applyStatusModifiers() {
        for (int i = 0; buffs != null && i < buffs.length; i++) {
            changeStat(buffs[i], 1);
        }
    }

    /** The disabling action flags and the status icon bits follow the statuses. */
    public final void refreshStatus() {
        // The three disabling flags are cleared and then rebuilt from the statuses still held.
        clearActionFlag(16 | 32 | 64);
        status = 0;
        for (int i = 0; buffs != null && i < buffs.length; i++) {
            if (buffs[i] == null) continue;
            short[] def = GameData.statusDefs[buffs[i].values[0]];
            setActionFlag(def[6]);
            // Innate statuses set their action flags but show no icon.
            if (buffs[i].values[2] >= 0) status |= def[1];
        }
    }

    public final void showText(byte color, String text) {
        floatText = text;
        floatColor = color;
        floatTimer = 20;
    }

    /** One game tick: animation, timers and the hook of the current action. */
    public boolean update() {
        phase++;
        if (reviveTimer > 0) reviveTimer--;
        // animDone stays true until the next playAnimation.
        if (getRenderer() != null && getRenderer().tick(animId, animState)) animDone = true;
        // Other actors in action 1 or 9 are moved by their frame every tick; the hero is not moved
        // here.
        if (this != Game.hero && (data[3] == 1 || data[3] == 9)) updateMovement(true);
        switch (data[3]) {
            case 0: dispatchPendingAction(); return true;
            case 1: aiMove(); return true;
            case 5: finishTurn(); return true;
            case 6: updateHurt(); return true;
            case 8: updateDying(); return true;
            // Actions without a hook here return false.
            default: return false;
        }
    }

    public void dispatchPendingAction() {
    }

    public void aiMove() {
    }

    public void finishTurn() {
        if (isAnimationDone()) startTurn((short)0);
    }

    public void updateHurt() {
        updateMovement(false);
        if (isAnimationDone()) startTurn((short)0);
    }

    public void updateDying() {
        // Attribute 128 takes a non-hero actor off the map on the next field update.
        if (isAnimationDone()) addAttribute(128);
    }

    /** The combo window and the statuses run down. */
    public final void updateTimers() {
        if (cooldown > 0) cooldown--;
        tickEffects();
    }

    /** Dying: the body can no longer be hit. */
    public final void startDying() {
        removeAttribute(8);
    }

    public void paint(Graphics g, int x, int y) {
        // A disabled actor is drawn on even phases only, so it blinks.
        if (!enabled && (phase & 1) == 1) return;
        Models m = getRenderer();
        if (m != null) m.draw(g, animId, animState[0], x, y, false);
    }

    public final void paintEffects(Graphics g, int x, int y) {
        if (floatTimer > 0) {
            // The text rises one pixel per tick, from 40 to 59 pixels above the feet, over 20
            // ticks.
            Message.drawTextLine(g, floatText, x, y - 40 - (20 - floatTimer), Graphics.HCENTER | Graphics.BOTTOM,
                    Util.textColors[floatColor]);
            floatTimer--;
        }
    }

    public final void paintOverlay(Graphics g) {
        if (hasActionFlag(16 | 32 | 64)) {
            // Drawn 44 pixels above the feet while a status disables the actor.
            Message.drawTextLine(g, "!", data[8] - Game.cameraX, data[9] - Game.cameraY - 44, Graphics.HCENTER | Graphics.BOTTOM, 0xffff00);
        }
    }

    /** Busy while its dialogue is on the screen. */
    public final boolean isBusy() {
        return Game.activeDialogue == this;
    }

    public final void finish() {
        // The actor also stops being Game.activeActor.
        addAttribute(128);
        if (Game.activeActor == this) Game.activeActor = null;
    }
}
