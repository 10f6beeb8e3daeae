/*
 * Runs the player character: each frame chooseAction turns input into a pending action code and
 * facing, and update passes the work to a handler picked by the current state value in data[3].
 * Running, skill, combo, charge attack, hurt and dying each have their own handler. Attacks go
 * through attackTarget, then attackEnemiesInRange, then attackUnit, which apply hit chance, a
 * damage floor, critical scaling and status effects to nearby actors. The same object owns the
 * inventory (a Hashtable keyed by String.valueOf(item id)), seven equipment slots, two pages of
 * quick slots, companions, up to four pets and three capped resources. recalcStats rebuilds stats
 * in a fixed order from base values, attribute bonuses, equipment and statuses, and keeps current
 * HP and MP.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
    /**
     * Action code picked by chooseAction for this frame, or -1 for none. dispatchPendingAction
     * maps 1, 2, 3, 4 and 5 to startTurn states 1, 9, 5, 10 and 11.
     */
    private short pendingAction;
    /**
     * Facing requested with the pending action, or -1 to keep the current one. Direction keys 1,
     * 2, 4 and 8 map to facings 2, 3, 0 and 1.
     */
    private short pendingFacing;
    public short[] statusTimers = null;
    /**
     * One item id per equipment slot, used as a key into items through String.valueOf. The value
     * is -1 when the slot is empty.
     */
    public int[] equipIds = null;
    /**
     * Two pages of six entries. A value of -1 means empty, a value below companions.length is a
     * companion index, and any other value is an item id.
     */
    public int[][] quickSlots = null;
    /**
     * Fixed-point factors where 128 means 1.0, applied as value * factor >> 7. Index 1 scales
     * damage taken, 3 scales critical damage, 4 scales experience and 7 scales stamina gain;
     * resetModifiers leaves index 2 as it was.
     */
    public short[] modifiers = null;
    /**
     * Three counters that addResource and addResourceAll cap at 9999, and that tryCraft spends.
     */
    public short[] resources = null;
    public Companion[] companions = null;
    public Pet[] pets = null;
    public Hashtable items = null;
    public int gold = 1;
    public int playTime = 0;
    public Companion actingCompanion = null;
    public Pet activePet = null;
    /**
     * Result of the last companion activation, set to -1 before each skill input check. It is also
     * the animation level for state 10 and a condition in handleSkillState.
     */
    public byte actionResult = 0;
    public byte activePetSlot = -1;
    /**
     * Combo phase from 0 to 2 used by handleComboState, and the animation level for state 11.
     */
    public byte comboStep = 0;
    /**
     * Quick slot page, toggled between 0 and 1 by key 16.
     */
    public byte quickSlotPage = 0;
    /**
     * Counter that gives each class 0 item added through addItem its own id.
     */
    public short nextItemId = 0;
    /**
     * When true, changeHp and changeMp use potions automatically once the value falls below half
     * of its maximum.
     */
    public boolean autoHeal = true;
    /**
     * Cleared by startTurn and set by playHitSound in states 5 and 11, so the hit sound plays at
     * most once per turn in those states.
     */
    public boolean acted = false;
    public Vector storedPets = new Vector(12);
    /**
     * Template ids handed to ItemFactory.createItem in grantStartingItems. Entry i is equipped
     * into slot i, so the seven entries match the seven equipment slots.
     */
    private static final byte[] startingItems = {50, 9, 19, 19, 19, 29, 29};
    /**
     * Shared across instances and lowered by one on each revive.
     */
    public static byte remainingLives = 0;
    public byte[] killCounts = null;

    /**
     * Every container (quick slots, equipment, pets, resources, items, modifiers, companions) is
     * set to a fresh value, so a second call drops all items, pets and slot assignments held
     * before.
     */
    public final void initialize()
    {
        loadTemplate((byte)12);
        initActor();
        initQuickSlots();
        initEquipSlots();
        initPets();
        initResources();
        initItems();
        resetModifiers();
        loadCompanions();
    }

    /**
     * Builds a level-1 character from a zeroed 25-entry stats array. Afterwards HP and MP are full
     * and the status timers are sized to GameData.statusDefs.
     */
    public final void resetStats()
    {
        initialize();

        stats = new short[25];
        stats[11] = 0;
        stats[23] = 0;
        // 0x3e8 is 1000, the stamina cap that changeStamina applies to stats[23].
        stats[24] = 0x3e8;

        // Attributes 17 to 21 start at 9. The levelUp(1) below raises each to 10, raises the level
        // in stats[12] from 0 to 1 and gives 3 free points in stats[22].
        for (byte i = 17; i <= 21; i=(byte)(i + 1)) {
            stats[i] = (short)(stats[i] + 9);
        }

        levelUp((short)1);
        stats[0] = stats[1];
        stats[2] = stats[3];
        refreshStepLength();
        statusTimers = new short[GameData.statusDefs.length];
    }

    /**
     * Lifts the character by 60 levels, spreads the free points, adds two statuses and equips the
     * seven starting items.
     */
    public final void grantStartingItems()
    {
        levelUp((short)60);
        // A quarter of the free points goes to each of attributes 17, 18, 20 and 21; attribute 19
        // gets none and any remainder is dropped. With 183 free points, each of the four gets 45
        // and 3 are lost. recalcStats is not called here; the equipItem calls below recompute
        // stats.
        stats[17] = (short)(stats[17] + (stats[22] >> 2));
        stats[18] = (short)(stats[18] + (stats[22] >> 2));
        stats[20] = (short)(stats[20] + (stats[22] >> 2));
        stats[21] = (short)(stats[21] + (stats[22] >> 2));
        stats[22] = 0;
        addStatus((byte)20, (byte)12, (short)8);
        addStatus((byte)35, (byte)12, (short)8);

        Item item = null;
        // Each item is created at quality 5, added with a count of one, and equipped into the slot
        // equal to its index. equipItem runs recalcStats every time, so the attribute changes
        // above are included.
        for (byte i = 0; i < startingItems.length; i=(byte)(i + 1)) {
            item = ItemFactory.createItem((short)0, startingItems[i], (byte)5);
            addItem(item, (short)1);
            equipItem(item, i);
        }

        // HP and MP are refilled last, after equipment has raised their maxima in stats[1] and
        // stats[3].
        stats[0] = stats[1];
        stats[2] = stats[3];
    }

    public final void refreshStepLength()
    {
        // stats[14] is the distance tryMove covers in one step. It is taken from the hero's model
        // for the animation in Tables.animations[1][0].
        stats[14] = Models.instances[data[6]].getStepLength(Tables.animations[1][0]);
    }

    public final void resetModifiers()
    {
        if (modifiers == null) modifiers = new short[8];
        modifiers[0] = 128;
        modifiers[1] = 128;
        // The experience factor is 256 (double) once Upgrades.unlocked[3] is set, and 128 (single)
        // otherwise. addExperience uses only factor >> 7.
        modifiers[4] = (short)(Upgrades.unlocked[3] ? 256 : 128);
        modifiers[3] = 256;
        modifiers[5] = 128;
        modifiers[6] = 128;
        modifiers[7] = 128;
    }

    public final void loadCompanions()
    {
        // Companions of type 2 are activated on the hero at once; the others wait for quick slot
        // input.
        companions = ItemFactory.createCompanions((short)0);
        for (byte i = 0; i < companions.length; i=(byte)(i + 1)) {
            if (companions[i].getType() == 2) {
                companions[i].activate(this);
            }
        }
    }

    public final void initResources()
    {
        resources = new short[3];
    }

    /**
     * Returns false only when the resource is already at 9999. Otherwise it adds the amount and
     * clamps, so 9990 plus 20 stores 9999 and returns true. No lower bound is applied to negative
     * amounts.
     */
    public final boolean addResource(byte type, short amount)
    {
        if (resources[type] >= 9999) {
            return false;
        }
        resources[type] = (short)(resources[type] + amount);
        if (resources[type] > 9999) {
            resources[type] = 9999;
        }
        return true;
    }

    /**
     * Adds the same amount to all three resources, then clamps each to 9999 separately.
     */
    public final void addResourceAll(int amount)
    {
        resources[0] = (short)(resources[0] + amount);
        resources[1] = (short)(resources[1] + amount);
        resources[2] = (short)(resources[2] + amount);

        resources[0] = resources[0] > 9999 ? 9999 : resources[0];
        resources[1] = resources[1] > 9999 ? 9999 : resources[1];
        resources[2] = resources[2] > 9999 ? 9999 : resources[2];
    }

    /**
     * Draws the actor sprite first, then effects, then the overlay, so each later layer paints on
     * top of the one before.
     */
    public final void paint(Graphics graphics, int x, int y)
    {
        super.paint(graphics, x, y);
        paintEffects(graphics, x, y);
        paintOverlay(graphics);
    }

    /**
     * Clearing acted here gives each new state one chance to play its hit sound.
     */
    public final void startTurn(short state)
    {
        super.startTurn(state);
        acted = false;
    }

    /**
     * Picks the level that selects the animation row for the current state. Charge, hurt, skill
     * and combo states use chargeLevel, hurtLevel, actionResult and comboStep; all other states
     * use level 0.
     */
    public final void updateFrame()
    {
        byte level = 0;
        switch (data[3]) {
        case 5:
            level = chargeLevel;
            break;
        case 6:
            level = hurtLevel;
            break;
        case 10:
            level = actionResult;
            break;
        case 11:
            level = comboStep;
            break;
        }
        // Each level has four facings, so the index is level * 4 + facing. Charge level 2 with
        // facing 3 gives index 11.
        super.playAnimation(Tables.animations[data[3]][(level << 2) + data[15]]);
    }

    /**
     * Returns true when this frame was fully handled here or in the superclass.
     */
    public final boolean update()
    {
        // In state 8 no input is read and cooldowns stop. In any other state, pending input is
        // collected before the superclass updates.
        if (data[3] != 8) {
            pendingAction = -1;
            if (!chooseAction()) return true;
            tickCooldowns();
        }

        if (super.update()) return true;

        // States 9, 10 and 11 are driven by this class; any other state not handled by
        // super.update returns false.
        switch (data[3]) {
        case 9:
            handleRunState();
            return true;
        case 10:
            handleSkillState();
            return true;
        case 11:
            handleComboState();
            return true;
        default:
            return false;
        }
    }

    /**
     * Turns the pending action from chooseAction into a state change. The facing is applied first,
     * so the new state starts in the requested direction.
     */
    public final void dispatchPendingAction()
    {
        if (pendingFacing != -1 && data[15] != pendingFacing) {
            setFacing(pendingFacing);
        }

        switch (pendingAction) {
        case 1:
            startTurn((short)1);
            break;
        case 2:
            startTurn((short)9);
            break;
        case 3:
            // nextComboStep raises chargeLevel only while cooldown is still running, so attacks in
            // quick succession climb the charge levels.
            chargeLevel = nextComboStep();
            startTurn((short)5);
            break;
        case 4:
            startTurn((short)10);
            break;
        case 5:
            startTurn((short)11);
            comboStep = 0;
        }
    }

    /**
     * Counts down the attack cooldown, each companion's values[5] down to zero, and the active
     * effects.
     */
    public final void tickCooldowns()
    {
        // The cooldown is frozen while in state 5, so the time left to chain the next attack does
        // not run out in the middle of an attack.
        if (cooldown > 0 && data[3] != 5) {
            cooldown--;
        }
        // The byte counter starts at companions.length and indexes with i - 1, so it covers every
        // companion from last to first.
        for (byte i = (byte)companions.length; i > 0; i = (byte)(i-1)) {
            if (companions[i-1].values[5] > 0) {
                companions[i-1].values[5]--;
            }
        }
        tickEffects();
    }

    /**
     * Moves the hero from pendingAction without reading keys. No pending action means state 0;
     * codes 3 and 4 start an attack or a skill. Only state 1 then tries to move.
     */
    public final void aiMove()
    {
        switch (pendingAction) {
        case -1:
            startTurn((short)0);
            break;
        case 3:
            chargeLevel = nextComboStep();
            startTurn((short)5);
            break;
        case 4:
            startTurn((short)10);
        }

        if (data[3] != 1) return;

        if (pendingFacing != -1 && data[15] != pendingFacing) {
            setFacing(pendingFacing);
        }

        // If the straight step fails, the hero tries a side step toward the side whose
        // freeDistance is smaller. A distance of 127 on both sides cancels the move. With left 2
        // and right 5 the hero tries left; on a tie it tries right.
        if (!tryMove(data[15])) {
            short leftDir = (short)turnLeft();
            short rightDir = (short)turnRight();
            short leftDist = (short)freeDistance(data[15], leftDir);
            short rightDist = (short)freeDistance(data[15], rightDir);
            if (leftDist == 127 && rightDist == 127) return;
            if (leftDist < rightDist) {
                tryMove(leftDir);
            } else {
                tryMove(rightDir);
            }
        }
    }

    /**
     * Plays the run sound on phase 1 and lets an attack or skill interrupt the run. Otherwise it
     * advances frames until the animation ends and then returns to state 0.
     */
    public final void handleRunState()
    {
        if (phase == 1) {
            Sound.play((byte)8);
        }
        switch (pendingAction) {
        case 3:
            // An attack started from a run jumps straight to charge level 3, the highest level
            // nextComboStep reaches.
            chargeLevel = 3;
            startTurn((short)5);
            break;
        case 4:
            startTurn((short)10);
            break;
        default:
            if (isAnimationDone()) {
                startTurn((short)0);
            } else {
                advanceFrame();
            }
        }
    }

    /**
     * Passing status -1 makes every target hit in this frame get interact called on it instead of
     * a status.
     */
    public final void finishTurn()
    {
        attackTarget((byte)-1, (byte)0, (byte)0);
        if (isAnimationDone()) {
            startTurn((short)0);
        }
    }

    /**
     * Resolves one attack key frame: hits targets in range, plays the hit sound once, and sets
     * cooldown, which decides whether the next attack chains.
     */
    public final void attackTarget(byte statusId, byte statusLevel, byte statusChance)
    {
        // Action flags 4 (critical) and 2 (hit) are cleared before the hits are resolved, so
        // afterwards they only describe this key frame; attackUnit sets them again.
        if (isKeyFrame()) {
            clearActionFlag(4);
            clearActionFlag(2);
            advanceFrame();

            switch (getFrameEvent()) {
            case 1:
                attackEnemiesInRange(statusId, statusLevel, statusChance);
                if (!acted) {
                    playHitSound();
                }
                // After a hit, cooldown becomes 10 ticks so the next attack can raise chargeLevel
                // through nextComboStep. After a miss, the combo is reset and cooldown is set to
                // zero.
                if (hasActionFlag(2)) {
                    cooldown = 10;
                } else {
                    resetCombo();
                    cooldown = 0;
                }
                break;
            case 2:
                cooldown = 10;
                break;
            }

            // Reports the attack kind and whether any target was hit.
            Actor.notifyAttack(getAttackKind(), hasActionFlag(2));
        }
    }

    /**
     * Chooses the sound from this frame's flags: 4 after a critical, the sound whose id equals
     * chargeLevel after a plain hit, and 5 when nothing was damaged.
     */
    private void playHitSound()
    {
        switch (data[3]) {
        case 5:
            acted = true;
            if (hasActionFlag(4)) {
                Sound.play((byte)4);
            } else if (hasActionFlag(2)) {
                Sound.play(chargeLevel);
            } else {
                Sound.play((byte)5);
            }
            return;
        // State 10 never sets acted and plays nothing when no target was hit.
        case 10:
            if (hasActionFlag(4)) {
                Sound.play((byte)4);
            } else if (hasActionFlag(2)) {
                Sound.play(chargeLevel);
            }
            return;
        case 11:
            if (isKeyFrame()) {
                acted = true;
                if (hasActionFlag(4)) {
                    Sound.play((byte)4);
                } else if (hasActionFlag(2)) {
                    Sound.play(chargeLevel);
                } else {
                    Sound.play((byte)5);
                }
            }
            return;
        }
    }

    /**
     * Runs the companion skill in actingCompanion, which handleSkillInput must have set before
     * state 10 began. When the animation ends, the companion is released and the hero returns to
     * state 0.
     */
    public final void handleSkillState()
    {
        setTimer((short)2);
        if (isAnimationDone() && phase > 0) {
            if (actingCompanion.values[3] == 0) {
                Game.showHint((byte)0, (byte)18);
            }
            actingCompanion = null;
            startTurn((short)0);
        } else {
            if (phase == 0) {
                Sound.play((byte)7);
            }
            // values[0] picks the skill behaviour. Kind 1 deals damage only when values[1] is 3
            // and the activation result was 5. Kind 0 looks for an effect that makes it attack.
            switch (actingCompanion.values[0]) {
            case 1:
                if (actingCompanion.values[1] == 3 && actionResult == 5) {
                    attackTarget((byte)-2, (byte)0, (byte)0);
                }
                break;
            case 0:
                // Effects come in pairs of id and value, hence the step of 2. The first effect
                // whose GameData.effectDefs entry has 1 at index 2 is applied to targets at level
                // values[2], with chance 20 against Util.roll. If no effect qualifies, the skill
                // deals damage only.
                short[] effects = actingCompanion.getEffects();
                for (byte i = 0; i < effects.length; i += 2) {
                    if (GameData.effectDefs[effects[i]][2] == 1) {
                        attackTarget((byte)effects[i], (byte)actingCompanion.values[2], (byte)20);
                        return;
                    }
                }
                attackTarget((byte)-2, (byte)0, (byte)0);
            }
        }
    }

    /**
     * Three-step charged combo, driven by pendingAction 5, which chooseAction sets while key 16384
     * is held.
     */
    public final void handleComboState()
    {
        switch (comboStep) {
        // Step 0: letting go before the opening animation ends cancels back to state 0. Finishing
        // it moves on to the hold step.
        case 0:
            if (isAnimationDone()) {
                comboStep = (byte)(comboStep + 1);
                updateFrame();
            } else if (pendingAction != 5) {
                startTurn((short)0);
            }
            break;
        // Step 1 lasts for as long as the key is held; releasing it moves on to the strike.
        case 1:
            if (pendingAction != 5) {
                comboStep = (byte)(comboStep + 1);
                updateFrame();
            }
            break;
        // Step 2 strikes on key frames with status 3, level 5 and chance 35, then returns to state
        // 0 when its animation ends.
        case 2:
            setTimer((short)1);
            attackTarget((byte)3, (byte)5, (byte)35);
            if (isAnimationDone()) {
                comboStep = 0;
                startTurn((short)0);
            }
            break;
        }
    }

    /**
     * While hurt, the hero is disabled and timed. On recovery it gains 10 stamina, and all charge,
     * hurt and combo levels go back to zero, so a chain never continues after being hit.
     */
    public final void updateHurt()
    {
        setTimer((short)3);
        setEnabled(false);
        if (phase == 1) {
            Sound.play((byte)6);
        }
        if (isAnimationDone()) {
            changeStamina((short)10);
            startTurn((short)0);
            hurtLevel = 0;
            chargeLevel = 0;
            comboStep = 0;
        }
    }

    /**
     * Returns true if at least one actor took a hit.
     */
    public final boolean attackEnemiesInRange(byte statusId, byte statusLevel, byte statusChance)
    {
        boolean hit = false;
        short[] range = getAttackBox();
        Actor target = null;

        // findSortedIndex bounds the slice of Game.visibleIds that is scanned. It uses the attack
        // box edges range[3] and range[1], widened by two tile widths (tileWidth << 1), so only
        // actors in that slice are tested.
        int startIdx = Game.findSortedIndex((short)(range[3] + (TileMap.current.tileWidth << 1)), Game.visibleIds, Game.actorCount);
        int endIdx = Game.findSortedIndex((short)(range[1] - (TileMap.current.tileWidth << 1)), Game.visibleIds, Game.actorCount);
        for (int i = startIdx; i < endIdx; i++) {
            // A target must lack attributes 64 and 128, have attribute 8, be of kind 1 and overlap
            // the attack box. attackUnit is checked last, so damage is only dealt to actors that
            // pass every other test.
            if ((target = Game.actors[Game.visibleIds[i]]) != null &&
                    !target.hasAttribute(64) &&
                    !target.hasAttribute(128) &&
                    target.hasAttribute(8) &&
                    target.isOfKind(1) &&
                    Util.intersects(range, target.getHitBox()) &&
                    attackUnit(target, (byte)0)) {
                hit = true;

                // Each hit overwrites Actor.targetId, so after the loop it holds the last actor
                // hit.
                Actor.targetId = target.data[1];
                // statusId -1 interacts instead of applying a status, and -2 deals damage only.
                if (statusId == -1) {
                    interact(target);
                } else if (statusId != -2 && statusId > 0 &&
                        !target.hasAttribute(2048) &&
                        Util.roll() < statusChance) {
                    target.addStatus(statusId, statusLevel, (short)1);
                }
            }
        }
        return hit;
    }

    /**
     * Fills pendingAction and pendingFacing from input, in a priority order that depends on the
     * current state. Only the first matching input counts.
     */
    public final boolean chooseAction()
    {
        pendingAction = -1;
        pendingFacing = -1;

        // While any of action flags 16, 32 or 64 is set, only quick slot and menu keys are read.
        if (hasActionFlag(16) || hasActionFlag(32) || hasActionFlag(64)) {
            handleMenuInput();
            return true;
        }

        // In states 0 and 1 the order is: skill, attack press, attack hold, double-tap run,
        // direction held, then auto-run. Auto-run leaves pendingFacing at -1, so the current
        // facing is kept.
        switch (data[3]) {
        case 0:
        case 1:
            if (handleSkillInput()) {
                if (actionResult >= 0) {
                    pendingAction = 4;
                    pendingFacing = data[15];
                    startTurn((short)10);
                }
            } else if (Input.isKeyDown(16384)) {
                pendingAction = 3;
                pendingFacing = data[15];
            } else if (Input.isHeld(16384)) {
                pendingAction = 5;
                pendingFacing = data[15];
            } else if (Input.isDoubleTapHeld(1)) {
                pendingAction = 2;
                pendingFacing = 2;
            } else if (Input.isDoubleTapHeld(2)) {
                pendingAction = 2;
                pendingFacing = 3;
            } else if (Input.isDoubleTapHeld(4)) {
                pendingAction = 2;
                pendingFacing = 0;
            } else if (Input.isDoubleTapHeld(8)) {
                pendingAction = 2;
                pendingFacing = 1;
            } else if (Input.isHeld(1)) {
                pendingAction = 1;
                pendingFacing = 2;
            } else if (Input.isHeld(2)) {
                pendingAction = 1;
                pendingFacing = 3;
            } else if (Input.isHeld(4)) {
                pendingAction = 1;
                pendingFacing = 0;
            } else if (Input.isHeld(8)) {
                pendingAction = 1;
                pendingFacing = 1;
            } else if (Controls.autoRun) {
                pendingAction = 2;
            }
            break;
        // During states 5 and 6 a new attack press is ignored; only a skill or holding key 16384
        // counts.
        case 5:
        case 6:
            if (handleSkillInput()) {
                if (actionResult >= 0) {
                    pendingAction = 4;
                    pendingFacing = data[15];
                    startTurn((short)10);
                }
            } else if (Input.isHeld(16384)) {
                pendingAction = 5;
                pendingFacing = data[15];
            }
            break;
        // While running (state 9), an attack press is queued; handleRunState turns it into a
        // level-3 charge.
        case 9:
            if (handleSkillInput()) {
                if (actionResult >= 0) {
                    pendingAction = 4;
                    pendingFacing = data[15];
                    startTurn((short)10);
                }
            } else if (Input.isKeyDown(16384)) {
                pendingAction = 3;
                pendingFacing = data[15];
            }
            break;
        // During the combo only holding matters, so releasing the key leaves pendingAction at -1
        // and handleComboState detects the release.
        case 11:
            if (Input.isHeld(16384)) {
                pendingAction = 5;
                pendingFacing = data[15];
            }
            break;
        }
        return true;
    }

    /**
     * Returns 0 once cooldown has run out or the level is already 3, so the chain restarts.
     * Otherwise it raises chargeLevel and returns it: at level 1 with cooldown 4 it returns 2.
     */
    public final byte nextComboStep()
    {
        if (cooldown <= 0 || chargeLevel >= 3) {
            return 0;
        }
        return ++chargeLevel;
    }

    public final boolean isAttackState()
    {
        switch (data[3]) {
        case 0:
        case 1:
        case 3:
        case 4:
        case 9:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns true when the target counts as hit, including when it absorbs the attack. Returns
     * false for dead targets, targets of script type 60, and misses.
     */
    public final boolean attackUnit(Actor target, byte atkType)
    {
        if (target.data[3] == 8) {
            return false;
        }
        // Actors of script type 60 take no damage. If their data[7] is 0 they replay animation 1
        // and clear their critical mark.
        if (Game.scriptTypes[target.data[0]] == 60) {
            if (target.data[7] == 0) {
                target.playAnimation((short)1);
                target.phase = 0;
                target.setCritical(false);
            }
            return false;
        }
        if (target.absorbs(this)) {
            return true;
        }

        short baseDamage = 0;
        short floorDamage = 0;
        switch (atkType) {
        case 0:
            boolean sameFacing = target.data[15] == data[15];
            baseDamage = 0;
            floorDamage = 0;
            short hitChance;
            // Hit chance is this hero's stats[10] minus the target's stats[9], clamped to the
            // range 30 to 95: 70 against 20 gives 50.
            hitChance = (short)(stats[10] - target.stats[9]);
            hitChance = hitChance < 30 ? 30 : (hitChance > 95 ? 95 : hitChance);
            // A miss is only possible when the target has none of flags 64, 32 or 16 and is not
            // facing the same way as the hero. A blow from behind therefore always lands.
            if (!target.hasActionFlag(64) &&
                    !target.hasActionFlag(32) &&
                    !target.hasActionFlag(16) &&
                    !sameFacing &&
                    Util.roll() > hitChance) {
                Game.effects.spawn(Game.effectSheet, (short)37, target.data[8], (short)(target.data[9] - 30),
                        (short)4);
                target.setTimer((short)3);
                // A target with data[42] equal to 3 that is not already in state 5 answers a miss
                // by turning to the hero and starting its own charge attack at a random level.
                if (target.data[42] == 3 && target.data[3] != 5) {
                    target.setFacing(target.directionTo(this));
                    target.chargeLevel = (byte)Util.randomRange(0, 3);
                    target.startTurn((short)5);
                }
                return false;
            }

            switch (data[3]) {
            case 5:
            case 11:
                // Charge and combo damage is attack + (chargeLevel * level >> 1) - defence, with a
                // floor of attack >> 3 plus chargeLevel. For attack 80, charge 2, level 10 and
                // defence 100, base is -10 and the floor is 12, so 12 damage is dealt.
                baseDamage = (short)(stats[4] + (chargeLevel * stats[12] >> 1) -
                        target.stats[5]);
                floorDamage = (short)((stats[4] >> 3) + chargeLevel);
                break;
            case 10:
                // For skills, a negative modifiers[2] ignores defence: attack 80 with -192 deals
                // 120. A positive value scales attack and then subtracts defence. In other states,
                // base and floor stay 0.
                if (modifiers[2] < 0) {
                    baseDamage = (short)((-stats[4] * modifiers[2]) >> 7);
                    floorDamage = (short)(stats[4] >> 3);
                } else {
                    hitChance = (short)((stats[4] * modifiers[2]) >> 7);
                    floorDamage = (short)(stats[4] >> 3);
                    baseDamage = (short)(hitChance - target.stats[5]);
                }
                break;
            }

            setActionFlag(2);

            short rawDamage = baseDamage;
            if (floorDamage > rawDamage) {
                rawDamage = floorDamage;
            }

            // A critical happens when Util.roll is below stats[8]. Damage is scaled by
            // modifiers[3] (256 doubles it), and the number shown already includes the scaling.
            if (Util.roll() < stats[8]) {
                setActionFlag(4);
                rawDamage = (short)(rawDamage * modifiers[3] >> 7);
                target.setCritical(true);
                Game.effects.showNumber(String.valueOf(rawDamage), (byte)27, target.data[8],
                        (short)(target.data[9] - 30));
            } else {
                target.setCritical(false);
                Game.effects.showNumber(String.valueOf(rawDamage), (byte)17, target.data[8],
                        (short)(target.data[9] - 30));
            }
            // Each landed hit gives this hero 10 stamina, before modifiers[7] scaling.
            changeStamina((short)10);
            target.changeHp((short)(-rawDamage));

            // A target at zero HP moves to state 8. A target with a non-zero reviveTimer takes the
            // damage without the hurt reaction.
            if (target.stats[0] <= 0) {
                target.startTurn((short)8);
                return true;
            }
            if (target.reviveTimer != 0) return true;
            target.hurtLevel = getHitLevel();
            target.setFacing(target.directionTo(this));
            target.startTurn((short)6);
            return true;
        // Type 1 uses stats[6] against the target's stats[7] with a floor of stats[6] >> 3. It has
        // no hit roll, no critical and no turning of the target.
        case 1:
            baseDamage = (short)(stats[6] - target.stats[7]);
            floorDamage = (short)(stats[6] >> 3);
            setActionFlag(2);

            rawDamage = baseDamage;
            if (floorDamage > rawDamage) {
                rawDamage = floorDamage;
            }
            target.setCritical(false);
            Game.effects.showNumber(String.valueOf(rawDamage), (byte)17, target.data[8],
                    (short)(target.data[9] - 30));
            target.changeHp((short)(-rawDamage));

            if (target.stats[0] <= 0) {
                target.startTurn((short)8);
            } else if (target.reviveTimer == 0) {
                target.hurtLevel = getHitLevel();
                target.startTurn((short)6);
            }
            changeStamina((short)10);
            return true;
        }
        return false;
    }

    /**
     * Ignored while dead or at level 99 or above.
     */
    public final void addExperience(short amount)
    {
        if (data[3] == 8) return;
        if (stats[12] >= 99) return;

        // Only modifiers[4] >> 7 is used, so experience is multiplied by the whole number 1 or 2.
        stats[15] = (short)(stats[15] + (amount * (modifiers[4] >> 7)));
        int levels;
        // The total is read as an unsigned 16-bit value through & 0xffff, so totals above 32767
        // still count. Each level uses up stats[11]; levelUp recalculates stats, so each pass
        // compares against the current threshold. With a threshold of 100 and a total of 250, two
        // levels are gained and 50 is kept.
        if ((levels = stats[15] & 0xffff) < stats[11]) return;
        while (levels >= stats[11]) {
            levels -= stats[11];
            levelUp((short)1);
        }
        stats[15] = (short)levels;
        Sound.play((byte)9);
        Game.effects.spawn(Game.effectSheet, (short)8, data[8], data[9], (short)4);
    }

    /**
     * Every level adds 1 to each of attributes 17 to 21 and 3 free points, then rederives stats
     * and refills HP and MP. The only cap check happens before the amount is added.
     */
    public final void levelUp(short amount)
    {
        if (stats[12] >= 99) return;
        stats[12] = (short)(stats[12] + amount);
        for (byte i = 17; i <= 21; i = (byte)(i + 1)) {
            stats[i] = (short)(stats[i] + amount);
        }
        stats[22] = (short)(stats[22] + (3 * amount));
        recalcStats();
        stats[0] = stats[1];
        stats[2] = stats[3];

        if (Game.tutorialStep == 3) {
            Game.showHint((byte)0, (byte)17);
        }
        Achievements.checkUnlock((byte)41);

        if (stats[12] == 99) {
            Game.showHint((byte)1, (byte)24);
        }
    }

    /**
     * Returns pairs of (stat index, factor in 1/128) for attributes 17 to 21, and null for any
     * other id. Attribute 17 at value 20 adds 20 * 100 >> 7 = 15 to stats[4] and 20 * 50 >> 7 = 7
     * to stats[5]. The trailing zero pair for 20 adds nothing to stats[0].
     */
    public final short[] getAttributeBonuses(byte statId)
    {
        short[] bonuses = null;
        switch (statId) {
        case 17:
            bonuses = new short[4];
            bonuses[0] = 4;
            bonuses[1] = 100;
            bonuses[2] = 5;
            bonuses[3] = 50;
            break;
        case 18:
            bonuses = new short[6];
            bonuses[0] = 6;
            bonuses[1] = 100;
            bonuses[2] = 3;
            bonuses[3] = 1000;
            bonuses[4] = 7;
            bonuses[5] = 50;
            break;
        case 19:
            bonuses = new short[4];
            bonuses[0] = 9;
            bonuses[1] = 25;
            bonuses[2] = 5;
            bonuses[3] = 100;
            break;
        case 20:
            bonuses = new short[6];
            bonuses[0] = 7;
            bonuses[1] = 50;
            bonuses[2] = 1;
            bonuses[3] = 1000;
            break;
        case 21:
            bonuses = new short[4];
            bonuses[0] = 10;
            bonuses[1] = 50;
            bonuses[2] = 8;
            bonuses[3] = 17;
            break;
        }
        return bonuses;
    }

    private void applyBonus(byte statId)
    {
        short[] bonusEntries = getAttributeBonuses(statId);
        // getAttributeBonuses returns null for ids outside 17-21, so this must only be called with those
        // ids.
        for (byte i = 0; i < bonusEntries.length; i = (byte)(i + 2)) {
            // Each pair adds stats[statId] * factor >> 7 to the stat named by that pair.
            stats[bonusEntries[i]] = (short)((stats[bonusEntries[i]] + (stats[statId] * bonusEntries[i + 1] >> 7)));
        }
    }

    /**
     * Stats are rebuilt from scratch in this order: base values for level and stats[13], step
     * length, default modifiers, attribute bonuses, equipment, then statuses.
     */
    public final void recalcStats()
    {
        // Current HP and MP are kept aside because the base copy overwrites the low indices; they
        // are written back after the rebuild.
        short savedHp = stats[0];
        short savedMp = stats[2];
        short[] base = getBaseStats(stats[12], stats[13]);
        System.arraycopy(base, 0, stats, 0, base.length);
        refreshStepLength();
        resetModifiers();
        for (byte i = 17; i <= 21; i = (byte)(i + 1)) {
            applyBonus(i);
        }
        // applyEquipBonuses raises each of stats 0 to 11 to at least 1, but HP and MP are then
        // restored to their saved values.
        applyEquipBonuses();
        applyStatusModifiers();
        stats[0] = savedHp;
        stats[2] = savedMp;
        refreshStatus();
    }

    /**
     * Moves one free point from stats[22] into stats[statId] and rederives. No range check is made
     * on statId.
     */
    public final boolean spendStatPoint(byte statId)
    {
        if (stats[22] > 0) {
            stats[statId] = (short)(stats[statId] + 1);
            stats[22] = (short)(stats[22] - 1);
            recalcStats();
            return true;
        }
        return false;
    }

    public final void initPets()
    {
        pets = new Pet[4];
    }

    /**
     * Fills the first empty slot of four. Returns false and prints a debug message when all slots
     * are taken.
     */
    public final boolean addPet(Pet pet)
    {
        for (byte i = 0; i < pets.length; i = (byte)(i + 1)) {
            if (pets[i] == null) {
                pets[i] = pet;
                return true;
            }
        }
        Debug.print("宠物列表已满");
        return false;
    }

    /**
     * If the removed pet is the active one it is despawned and the active slot is cleared first,
     * then it is disposed.
     */
    public final void removePet(byte slot)
    {
        if (activePet != null && pets[slot] == activePet) {
            activePet.despawn();
            activePet = null;
            activePetSlot = -1;
        }
        if (pets[slot] != null) {
            pets[slot].dispose();
            pets[slot] = null;
        }
    }

    /**
     * Handles three cases: dismissing the active pet, summoning with no active pet, or swapping
     * one pet for another.
     */
    private void setActivePet(Pet newPet)
    {
        if (activePet == newPet) return;

        // A dismissed pet loses attributes 16 and 8 and gains 128, which attackEnemiesInRange
        // excludes.
        if (newPet == null) {
            activePet.removeAttribute(16);
            activePet.removeAttribute(8);
            activePet.addAttribute(128);
            activePet.despawn();
            activePet = null;
        } else if (activePet == null) {
            newPet.addAttribute(16);
            newPet.addAttribute(8);
            newPet.addAttribute(4);
            newPet.removeAttribute(128);
            newPet.setPosition(data[8], data[9]);
            newPet.spawn();
            // A newly summoned pet is added to Game.actors only if its data[1] index does not
            // already hold it.
            if (newPet.data[1] >= Game.actors.length || Game.actors[newPet.data[1]] != newPet) {
                Game.addActor(newPet);
            }
        } else {
            activePet.removeAttribute(16);
            activePet.removeAttribute(8);
            activePet.addAttribute(128);
            activePet.despawn();
            newPet.addAttribute(16);
            newPet.addAttribute(8);
            newPet.addAttribute(4);
            newPet.removeAttribute(128);
            newPet.setPosition(data[8], data[9]);
            // When swapping, the new pet takes over the old pet's actor index and replaces it in
            // Game.actors, so the actor list does not grow.
            newPet.data[1] = activePet.data[1];
            newPet.spawn();
            Game.actors[newPet.data[1]] = newPet;
        }

        activePet = newPet;
        if (activePet == null) return;
        // The pet's model is loaded on demand if it is not resident yet.
        if (Models.instances[newPet.data[6]] == null) {
            Game.loadModel(newPet.data[6]);
        }
    }

    /**
     * Slot -1 dismisses the active pet. Any other slot makes pets[slot] the active pet.
     */
    public final void switchPet(byte slot)
    {
        if (slot == -1) {
            setActivePet(null);
            activePetSlot = -1;
            return;
        }
        setActivePet(pets[slot]);
        activePetSlot = slot;
    }

    public final void initItems()
    {
        items = new Hashtable();
    }

    /**
     * Uses one consumable: class 1 items whose use type is 0. Anything else gives a hint and
     * returns false without using the item.
     */
    public final boolean useItem(Item item)
    {
        if (item == null || item.getBits(-268435456) != 1) {
            return false;
        }
        if (0 == item.getUseType()) {
            String name = item.getName();
            // For items whose name contains pet, the text after the first three characters is
            // parsed as the pet id. If all pet slots are full, the item is not used up.
            if (name.indexOf("pet") >= 0) {
                if (!addPet(Pet.create(this, Byte.parseByte(name.substring(3)), item.getIcon()))) {
                    Game.showHint((byte)1, (byte)1);
                    return false;
                }
            }
            // The first twelve use effects map onto stats 0 to 11. Only positive entries apply:
            // index 0 goes through changeHp, index 2 through changeMp, and the others are added
            // directly.
            for (byte i = 0; i < 12; i = (byte)(i + 1)) {
                if (item.getUseEffects()[i] > 0) {
                    if (i == 0) {
                        changeHp(item.getUseEffects()[i]);
                        showText((byte)2, "生命+" + item.getUseEffects()[i]);
                    } else if (i == 2) {
                        changeMp(item.getUseEffects()[i]);
                        showText((byte)2, "魔源+" + item.getUseEffects()[i]);
                    } else {
                        stats[i] = (short)(stats[i] + item.getUseEffects()[i]);
                    }
                }
            }
            // Status effects come in pairs of id and value; a negative value cures that status.
            short[] statusEffects = item.getStatusEffects();
            for (byte i = 0; i < statusEffects.length; i = (byte)(i + 2)) {
                if (statusEffects[i + 1] < 0) {
                    cureStatus((byte)statusEffects[i], (byte)12, (short)1);
                }
            }

            // The item is used up one at a time and leaves the inventory at zero.
            item.count--;
            if (item.count <= 0) {
                items.remove(String.valueOf(item.id));
            }
            return true;
        } else {
            Game.showHint((byte)1, (byte)7);
            return false;
        }
    }

    public final boolean useItemById(int itemId)
    {
        Item item = (Item)items.get(String.valueOf(itemId));
        return useItem(item);
    }

    /**
     * An empty slot holds -1, which matches no key, so the result is null.
     */
    public final Item getItemInSlot(byte slot)
    {
        return (Item)items.get(String.valueOf(equipIds[slot]));
    }

    /**
     * Sets equipFlags from the bit numbers of the slot 0 item, for example bits 2 and 5 give 0x24.
     * An empty slot 0 resets the flags to 0; otherwise the bits are ORed onto the existing value.
     */
    public final void updateEquipFlags()
    {
        Item weapon = getItemInSlot((byte)0);
        if (weapon == null) {
            equipFlags = 0;
            return;
        }
        short[] flagBits = weapon.getFlagBits();

        for (byte i = 0; i < flagBits.length; i=(byte)(i + 1)) {
            equipFlags |= 1 << flagBits[i];
        }
    }

    public final void initEquipSlots()
    {
        equipIds = new int[7];
        for (byte i = 0; i < equipIds.length; i=(byte)(i + 1)) {
            equipIds[i] = -1;
        }
    }

    public final void unequipSlot(byte slot)
    {
        if (equipIds[slot] == -1) return;
        Item item = (Item)items.get(String.valueOf(equipIds[slot]));
        item.equipped = false;
        equipIds[slot] = -1;
        item.removeFrom(this);
        recalcStats();
        updateEquipFlags();
        updateEquipVisual();
    }

    /**
     * Passing null empties the slot. Only class 0 items can be equipped, and an item with template
     * 50 may sit in only one slot at a time.
     */
    public final void equipItem(Item item, byte slot)
    {
        if (item == null) {
            unequipSlot(slot);
            return;
        }
        if (item.getBits(-268435456) != 0) {
            Debug.print("XHero.putOnEquip() -> 试图装备一件不是装备的物品");
            return;
        }
        if (item.getBits(267386880) == 50 &&
                findItemSlot((byte)50) >= 0 &&
                findItemSlot((byte)50) != slot) {
            Game.showHint((byte)1, (byte)22);
            return;
        }
        // The item being replaced is unmarked and its effect removed, but it stays in the
        // inventory.
        Item existingItem;
        if (equipIds[slot] != -1) {
            existingItem = (Item)items.get(String.valueOf(equipIds[slot]));
            existingItem.equipped = false;
            existingItem.removeFrom(this);
        }
        // The new item's effect is applied before recalcStats so the rebuilt stats include it.
        equipIds[slot] = item.id;
        item.applyTo(this);
        recalcStats();
        updateEquipFlags();
        item.equipped = true;
        updateEquipVisual();
    }

    /**
     * Adds bonusStats 0 to 11 of every equipped item, then raises any of those stats that ended at
     * zero or below to 1.
     */
    public final void applyEquipBonuses()
    {
        Item item = null;
        for (byte i = 0; i < equipIds.length; i=(byte)(i + 1)) {
            item = (Item)items.get(String.valueOf(equipIds[i]));
            if (item != null) {
                for (byte j = 0; j < 12; j = (byte)(j + 1)) {
                    stats[j] = (short)(stats[j] + item.bonusStats[j]);
                }
            }
        }
        for (byte i = 0; i < 12; i=(byte)(i + 1)) {
            if (stats[i] <= 0) {
                stats[i] = 1;
            }
        }
    }

    /**
     * Removes every class 1 item whose use type is 1.
     */
    public final void removeExpiredItems()
    {
        Item item = null;
        Enumeration keys = items.keys();
        while (keys.hasMoreElements()) {
            item = (Item)items.get(keys.nextElement());
            if (item.getBits(-268435456) == 1 && (item.getUseType() == 1)) {
                items.remove(String.valueOf(item.id));
            }
        }
    }

    /**
     * Takes count units from the stored copy of this item. Fails without any change if the item is
     * absent or holds fewer than count.
     */
    public final boolean consumeItem(Item item, short count)
    {
        if (item == null) return false;
        Item existing;
        if ((existing = (Item)items.get(String.valueOf(item.id))) != null && existing.count >= count) {
            existing.count = (short)(existing.count - count);
            if (existing.count <= 0) {
                items.remove(String.valueOf(item.id));
            }
            return true;
        }
        return false;
    }

    /**
     * Reduces the first item that matches the class and template, even when it holds fewer than
     * count, and removes it once its count reaches zero or below.
     */
    public final boolean consumeItemOfType(byte cls, short kind, short count)
    {
        Item item = null;
        Enumeration keys = items.keys();
        while (keys.hasMoreElements()) {
            item = (Item)items.get(keys.nextElement());
            if (item.getBits(-268435456) == cls && item.getBits(267386880) == kind) {
                item.count = (short)(item.count - count);
                if (item.count <= 0) {
                    items.remove(String.valueOf(item.id));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Class 0 items are stored one entry per unit, each with its own id. Class 1 items stack under
     * one id. Any other class is not stored, yet true is still returned.
     */
    public final boolean addItem(Item item, short count)
    {
        Item stackable = null;
        switch (item.getBits(-268435456)) {
        // Adding three units of a class 0 item with nextItemId at n creates entries with ids n,
        // n+1 and n+2; each extra unit is a copy of the first.
        case 0:
            item.setBits(65535, nextItemId++);
            items.put(String.valueOf(item.id), item);
            while (--count > 0) {
                stackable = ItemFactory.copyItem(item);
                stackable.setBits(65535, nextItemId++);
                items.put(String.valueOf(stackable.id), stackable);
            }
            break;
        // A new stack takes count as its size; an existing stack is increased by count.
        case 1:
            if ((stackable = (Item)items.get(String.valueOf(item.id))) == null) {
                item.count = count;
                items.put(String.valueOf(item.id), item);
            } else {
                stackable.count = (short)(stackable.count + count);
            }
            break;
        }
        return true;
    }

    public final Item getItemById(int itemId)
    {
        return (Item)items.get(String.valueOf(itemId));
    }

    /**
     * Reads menu and quick slot keys while the hero is in a menu state: key 16 switches page, keys
     * 4096 and 8192 open screens, and the first slot key pressed triggers that slot.
     */
    public final void handleMenuInput()
    {
        if (Input.isKeyDown(16)) {
            quickSlotPage = (byte)(++quickSlotPage % 2);
            GameMenuScreen.refreshFlag = true;
        } else if (Input.isKeyDown(4096)) {
            GameMenuScreen.enterScreen((byte)2, (byte)-1);
        } else if (Input.isKeyDown(8192)) {
            GameMenuScreen.enterScreen((byte)0, (byte)0);
        } else {
            for (byte i = 0; i < Tables.slotKeys.length; i=(byte)(i+1)) {
                if (!Input.isKeyDown(Tables.slotKeys[i])) continue;
                if (quickSlots[quickSlotPage][i] < 0) {
                    return;
                }
                // From here a companion is only activated if one of its effects has id 33. A
                // companion with no effects, or none with that id, does nothing.
                if (quickSlots[quickSlotPage][i] < companions.length) {
                    short[] effects = null;
                    if ((effects = companions[quickSlots[quickSlotPage][i]].getEffects()) == null ||
                            effects.length == 0) {
                        return;
                    }
                    for (byte j = 0; j < effects.length; j = (byte)(j+2)) {
                        if (effects[j] == 33) {
                                actionResult = (byte)companions[quickSlots[quickSlotPage][i]].activate(this);
                                if (actionResult >= 0) {
                                    actingCompanion = companions[quickSlots[quickSlotPage][i]];
                                }
                                return;
                        }
                    }
                    return;
                }
                // A slot pointing at an item with one unit or fewer is cleared before the item is
                // used, so the slot does not keep the id of a used-up item.
                Item item = null;
                if ((item = (Item)items.get(String.valueOf(quickSlots[quickSlotPage][i]))).count <= 1) {
                    quickSlots[quickSlotPage][i] = -1;
                }
                useItem(item);
                return;
            }
        }
    }

    public final void initQuickSlots()
    {
        quickSlots = new int[2][6];
        for (byte i = 0; i < 2; i=(byte)(i+1)) {
            for (byte j = 0; j < 6; j = (byte)(j+1)) {
                quickSlots[i][j] = -1;
            }
        }
    }

    public final void setQuickSlot(byte page, byte slot, int itemId)
    {
        quickSlots[page][slot] = itemId;
    }

    public final boolean handleSkillInput()
    {
        // While the menu refresh flag is set, input is treated as consumed so no movement is
        // chosen this frame, and no skill either.
        actionResult = -1;
        if (GameMenuScreen.refreshFlag) return true;
        if (Input.isKeyDown(16)) {
            quickSlotPage = (byte)(++quickSlotPage % 2);
            GameMenuScreen.refreshFlag = true;
            return true;
        } else if (Input.isKeyDown(4096)) {
            GameMenuScreen.enterScreen((byte)2, (byte)-1);
            return true;
        } else if (Input.isKeyDown(8192)) {
            GameMenuScreen.enterScreen((byte)0, (byte)0);
            return true;
        } else {
            byte slotIdx = -1;
            for (byte i = 0; i < Tables.slotKeys.length; i=(byte)(i+1)) {
                if (Input.isKeyDown(Tables.slotKeys[i])) {
                    slotIdx = i;
                    break;
                }
            }
            // Returns false when no slot key was pressed, so chooseAction goes on to check attack
            // and movement keys.
            if (slotIdx < 0) return false;

            // Pressing an empty slot still counts as handled, so it blocks movement for that
            // frame.
            if (quickSlots[quickSlotPage][slotIdx] < 0) return true;
            // A companion's activate result goes into actionResult; chooseAction starts state 10
            // only when that result is zero or more.
            if (quickSlots[quickSlotPage][slotIdx] < companions.length) {
                actionResult = (byte)companions[quickSlots[quickSlotPage][slotIdx]].activate(this);
                if (actionResult >= 0) {
                    actingCompanion = companions[quickSlots[quickSlotPage][slotIdx]];
                }
            } else {
                // Using an item leaves actionResult at -1, so no skill state follows.
                Item item = null;
                if ((item = (Item)items.get(String.valueOf(quickSlots[quickSlotPage][slotIdx]))).count <= 1) {
                    quickSlots[quickSlotPage][slotIdx] = -1;
                }
                useItem(item);
            }
            return true;
        }
    }

    /**
     * Draws the slot's icon centred in slotRect, given as x, y, width, height. For a companion
     * with a non-zero getStat(4), a black bar rises from the bottom of the slot in proportion to
     * values[5]: a height of 24 with 5 of 10 draws 12 pixels.
     */
    public final void drawQuickSlot(Graphics g, byte idx, short[] slotRect)
    {
        if (quickSlots[quickSlotPage][idx] == -1) return;
        if (quickSlots[quickSlotPage][idx] < companions.length) {
            Game.drawIcon(g, companions[quickSlots[quickSlotPage][idx]].getIcon(), (short)(slotRect[0] + (slotRect[2] >> 1)), (short)(slotRect[1] + (slotRect[3] >> 1)));
            short spBar = 0;
            if ((spBar = companions[quickSlots[quickSlotPage][idx]].getStat((byte)4)) > 0) {
                spBar = (short)(companions[quickSlots[quickSlotPage][idx]].values[5] * slotRect[3] / spBar);
                g.setColor(0);
                g.fillRect(slotRect[0], slotRect[1] + slotRect[3] - spBar, slotRect[2], spBar);
            }
        } else {
            Item item = null;
            // An item id that is no longer in the inventory clears the slot, and nothing is drawn.
            if ((item = (Item)items.get(String.valueOf(quickSlots[quickSlotPage][idx]))) == null) {
                quickSlots[quickSlotPage][idx] = -1;
                return;
            }
            Game.drawIcon(g, item.getIcon(), (short)(slotRect[0] + (slotRect[2] >> 1)), (short)(slotRect[1] + (slotRect[3] >> 1)));
        }
    }

    /**
     * Steps from the current position by stats[14] in the given direction. Returns false only when
     * the tile is blocked and snapping to the tile edge gains nothing.
     */
    public final boolean tryMove(short direction)
    {
        targetX = data[8];
        targetY = data[9];
        step(direction, stats[14]);

        // A value of 100 in data[4] skips the tile collision check.
        boolean notBlocked = data[4] == 100 || TileMap.getCollision(targetX, targetY) == 0;
        if (notBlocked) {
            if (Game.actorAt(this, targetX, targetY) == null) {
                setPosition(targetX, targetY);
            }
            // Another actor at the target leaves the hero in place, but the move still reports
            // success.
            return true;
        } else if (adjustTilePos(direction)) {
            setPosition(targetX, targetY);
            return true;
        }
        return false;
    }

    /**
     * Snaps the blocked axis to 16-pixel tile bounds. Returns false when the result equals the
     * current position, meaning the hero is already flush with the obstacle.
     */
    private boolean adjustTilePos(int direction)
    {
        switch (direction) {
        case 0:
            // Moving in direction 0 from x = 37 snaps to 32, the start of the current tile.
            targetX = (short)(data[8] >> 4 << 4);
            break;
        case 1:
            // In direction 1 the stepped x is snapped down and reduced by one, landing on the last
            // pixel before that tile: 45 becomes 31.
            targetX = (short)(targetX >> 4 << 4);
            targetX = (short)(targetX - 1);
            break;
        case 2:
            targetY = (short)(data[9] >> 4 << 4);
            break;
        case 3:
            targetY = (short)(targetY >> 4 << 4);
            targetY = (short)(targetY - 1);
            break;
        }
        if (targetX == data[8] && targetY == data[9]) {
            return false;
        }
        return true;
    }

    public final void setModelPart(int body, int mesh, int anim)
    {
        Models.instances[data[6]].setPart(body, mesh, anim);
    }

    /**
     * Picks model parts from the equipment. A mesh code is split into part and variant by tens and
     * ones, so 23 selects part 2, variant 3.
     */
    public final void updateEquipVisual()
    {
        Item socketItem = null;
        short weaponSlot = findItemSlot((byte)50);
        // A template 50 item in slot 0 sets its own part and resets part 0, and nothing else is
        // updated.
        if (weaponSlot == 0) {
            socketItem = getItemInSlot((byte)weaponSlot);
            short weaponMesh = GameData.itemDefs[socketItem.getBits(267386880)][4];
            setModelPart(weaponMesh / 10, weaponMesh % 10, 0);
            setModelPart(0, 0, 0);
            return;
        }
        // Otherwise a template 50 item in another slot provides its part, and without one part 3
        // is reset. The slot 0 item then decides part 0.
        if (weaponSlot > 0) {
            socketItem = getItemInSlot((byte)weaponSlot);
            short weaponMesh = GameData.itemDefs[socketItem.getBits(267386880)][4];
            setModelPart(weaponMesh / 10, weaponMesh % 10, 0);
        } else {
            setModelPart(3, 0, 0);
        }
        if ((socketItem = getItemInSlot((byte)0)) != null) {
            short bodyArmor = GameData.itemDefs[socketItem.getBits(267386880)][4];
            setModelPart(bodyArmor / 10, bodyArmor % 10, 0);
        } else {
            setModelPart(0, 0, 0);
        }
    }

    /**
     * Returns the first slot whose item has the given template, or -1.
     */
    public final byte findItemSlot(byte templateId)
    {
        Item item = null;
        for (byte i = 0; i < equipIds.length; i=(byte)(i+1)) {
            item = getItemInSlot(i);
            if (item != null && item.getBits(267386880) == templateId) {
                return i;
            }
        }
        return -1;
    }

    public final void addGold(int amount)
    {
        gold += amount;
        Achievements.checkUnlock((byte)32);
        Achievements.checkUnlock((byte)33);
    }

    /**
     * Healing is capped at stats[1]. Damage is scaled by modifiers[1] (64 halves a hit of 40 to
     * 20) and floored at zero.
     */
    public final void changeHp(short amount)
    {
        if (amount > 0) {
            stats[0] = (short)(stats[0] + amount);
            if (stats[0] > stats[1]) {
                stats[0] = stats[1];
            }
        } else {
            clearActionFlag(64);
            // Taking damage clears action flag 64.
            stats[0] = (short)(stats[0] + ((amount * modifiers[1]) >> 7));
            if (stats[0] <= 0) {
                stats[0] = 0;
            } else if (autoHeal && stats[0] < stats[1] >> 1) {
                // try the healing potions in order until one is used
                for (byte i = 0; i < 4; i=(byte)(i+1)) {
                    if (useItemById(ItemFactory.itemIdFor(i))) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the stack size for the item id that ItemFactory.itemIdFor gives for kind, or 0 when
     * none is held.
     */
    public final short countItem(byte kind)
    {
        Item item = null;
        if ((item = (Item)items.get(String.valueOf(ItemFactory.itemIdFor(kind)))) == null) {
            return 0;
        }
        return item.count;
    }

    /**
     * Works like changeHp, except losses are not scaled. Auto-use tries item kinds 4 to 7 in turn,
     * and the first one used successfully ends the search.
     */
    public final void changeMp(short amount)
    {
        if (amount > 0) {
            stats[2] = (short)(stats[2] + amount);
            if (stats[2] > stats[3]) {
                stats[2] = stats[3];
            }
        } else {
            stats[2] = (short)(stats[2] + amount);
            if (stats[2] < 0) {
                stats[2] = 0;
            }

            if (autoHeal && stats[2] < stats[3] >> 1) {
                for (byte j = 4; j < 8; j=(byte)(j+1)) {
                    if (useItemById(ItemFactory.itemIdFor(j))) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Gains are scaled by modifiers[7] and capped at stats[24]. Losses are unscaled and floored at
     * zero.
     */
    public final void changeStamina(short amount)
    {
        if (amount > 0) {
            stats[23] = (short)(stats[23] + ((amount * modifiers[7]) >> 7));
            if (stats[23] > stats[24]) {
                stats[23] = stats[24];
            }
        } else {
            stats[23] = (short)(stats[23] + amount);
            if (stats[23] < 0) {
                stats[23] = 0;
            }
        }
    }

    /**
     * Recipe layout: [0] is the product template, [1] to [3] are resource costs, [4] is gold, and
     * from index 5 come pairs of ingredient kind and count. All checks run before anything is
     * spent, so a failure leaves the hero unchanged.
     */
    public final boolean tryCraft(short[] recipe)
    {
        Item item = null;
        if (gold < recipe[4]) {
            Game.showHint((byte)2, (byte)3);
            return false;
        }
        if (resources[0] >= recipe[1] &&
                resources[1] >= recipe[2] &&
                resources[2] >= recipe[3]) {
            // (length - 4) >> 1 pairs are expected, so a recipe of length 9 gives two ingredients,
            // at indices 5-6 and 7-8.
            Item[] ingredients = new Item[recipe.length - 4 >> 1];
            for (byte i = 5; i < recipe.length; i = (byte)(i + 2)) {
                ingredients[i - 5 >> 1] = (Item)items.get(String.valueOf(ItemFactory.itemIdFor(recipe[i])));
                if (ingredients[i - 5 >> 1] == null ||
                        ingredients[i - 5 >> 1].count < recipe[i + 1]) {
                    Game.showHint((byte)1, (byte)5);
                    return false;
                }
            }

            // Costs are only taken after every check passes. Ingredient counts were checked to be
            // enough, so they cannot go below zero.
            gold = gold - recipe[4];
            resources[0] = (short)(resources[0] - recipe[1]);
            resources[1] = (short)(resources[1] - recipe[2]);
            resources[2] = (short)(resources[2] - recipe[3]);
            for (byte i = 0; i < ingredients.length; i=(byte)(i+1)) {
                ingredients[i].count = (short)(ingredients[i].count - recipe[i * 2 + 6]);
                if (ingredients[i].count == 0) {
                    items.remove(String.valueOf(ingredients[i].id));
                }
            }

            // Quality comes from Util.roll: above 95 gives 6, above 85 gives 5, above 70 gives 4,
            // above 55 gives 3, above 35 gives 2, above 10 gives 1, and 0 otherwise.
            byte quality = 0;
            byte roll = 0;
            if ((roll = Util.roll()) > 95) {
                quality = 6;
            } else if (roll > 85) {
                quality = 5;
            } else if (roll > 70) {
                quality = 4;
            } else if (roll > 55) {
                quality = 3;
            } else if (roll > 35) {
                quality = 2;
            } else if (roll > 10) {
                quality = 1;
            } else {
                quality = 0;
            }

            Item newItem = ItemFactory.createItem((short)0, recipe[0], quality);
            addItem(newItem, (short)1);
            Game.showHint((byte)1, (byte)6);
            return true;
        } else {
            Game.showHint((byte)1, (byte)4);
            return false;
        }
    }

    /**
     * On the first phase the hero gains attribute 64, so attacks skip it. When the death animation
     * ends it loses attributes 16, 64 and 8, and screen 4 is shown.
     */
    public final void updateDying()
    {
        if (phase == 0) {
            addAttribute(64);
            return;
        }
        if (phase > 0 && isAnimationDone()) {
            removeAttribute(16);
            removeAttribute(64);
            removeAttribute(8);
            Game.gotoScreen((byte)4);
        }
    }

    /**
     * Drops the references to pets, companions, buffs, quick slots and items. The object cannot be
     * used again until initialize runs.
     */
    public final void release()
    {
        disposeActor();
        buffs = null;
        pets = null;
        companions = null;
        activePet = null;
        quickSlots = null;
        items = null;
    }

    /**
     * Restores attributes 16, 8 and 4, refills HP and MP, uses up one life and returns to state 0.
     */
    public final void revive()
    {
        addAttribute(16);
        addAttribute(8);
        addAttribute(4);
        stats[0] = stats[1];
        stats[2] = stats[3];

        remainingLives = (byte)(remainingLives - 1);

        startTurn((short)0);
        // On revive every buff of type 1 gets values[2] set to 1.
        for (byte i = (byte)(buffs.length-1); i >= 0; i=(byte)(i-1)) {
            if (buffs[i] == null) continue;

            if (buffs[i].isType((short)1)) {
                buffs[i].values[2] = 1;
            }
        }

        // The timer of 110 is started last, after the state change.
        setTimer((short)110);
    }

    /**
     * Equips newItem into equipSlot just long enough to record stats 0 to 11, then puts the
     * previous item back. It returns each stat of the new setup minus the current value, so attack
     * 50 against 42 gives 8.
     */
    public final short[] previewEquip(Item newItem, byte equipSlot)
    {
        Item previousItem = null;
        if ((previousItem = getItemById(equipIds[equipSlot])) != null) {
            previousItem.removeFrom(this);
        }
        if (newItem != null) {
            newItem.applyTo(this);
            equipIds[equipSlot] = newItem.id;
        } else {
            equipIds[equipSlot] = -1;
        }

        // HP and MP survive both recalcStats calls, because recalcStats restores them each time.
        recalcStats();
        short[] diff = new short[12];
        System.arraycopy(stats, 0, diff, 0, 12);
        if (newItem != null) {
            newItem.removeFrom(this);
        }
        if (previousItem != null) {
            previousItem.applyTo(this);
            equipIds[equipSlot] = previousItem.id;
        } else {
            equipIds[equipSlot] = -1;
        }
        recalcStats();
        // Stats are recomputed after the restore, so the difference is measured against the
        // equipment actually worn.
        for (byte i = 0; i < 12; i=(byte)(i+1)) {
            diff[i] = (short)(diff[i] - stats[i]);
        }
        return diff;
    }
}
