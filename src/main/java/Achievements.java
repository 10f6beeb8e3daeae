/**
 * Tracks achievement progress and unlock flags in static arrays and pays out rewards. addProgress
 * adds to two running totals indexed by type and unlocks tiered ids: 0 to 3 for type 0 and 20 to
 * 23 for type 1. checkUnlock tests a single id against SaveData.flags, companion values, gold or
 * stats. Both lead into unlock, which sets the flag once, calls grantReward for that id and spawns
 * an effect. The unlocked array is null until assigned, so it must exist with room for id 41
 * before any method here runs. Rewards are paid through Game.hero.
 */
public final class Achievements {
    /**
     * Slots 0 and 1 hold the running totals for addProgress types 0 and 1.
     */
    public static int[] progress = new int[2];
    /**
     * Indexed by achievement id. Every method here reads it, so it needs at least 42 entries to
     * cover ids up to 41.
     */
    public static boolean[] unlocked = null;
    public static String[] labels = null;
    public static short count = 0;

    /**
     * Type 0 adds to both the global total and the hero's play time, and unlocks at most one tier per
     * call, so a single large amount crossing several thresholds unlocks the rest on later calls.
     * Always returns false.
     */
    public static final boolean addProgress(byte type, int amount) {
        // Types other than 0 and 1 fall through the switch and change nothing.
        switch (type) {
            case 0:
                // The progress is added even without a hero, but then the tier checks and
                // hero.playTime are skipped.
                progress[type] += amount;

                if (Game.hero == null) {
                    return false;
                }

                // Worked case: starting from 0, one call adding 20000000 unlocks id 0 only. A
                // following call, even with amount 0, finds unlocked[0] set and then unlocks id 1.
                if (!unlocked[0] && progress[type] >= 7200000) {
                    unlock(Game.hero, (byte) 0);
                } else if (!unlocked[1] && progress[type] >= 18000000) {
                    unlock(Game.hero, (byte) 1);
                } else if (!unlocked[2] && progress[type] >= 36000000) {
                    unlock(Game.hero, (byte) 2);
                } else if (!unlocked[3] && progress[type] >= 108000000) {
                    unlock(Game.hero, (byte) 3);
                }

                // playTime grows by the same amount as progress[0], but only while a hero exists.
                // The two totals differ once progress has been added with no hero.
                Game.hero.playTime += amount;
                break;
            case 1:
                // Unlike type 0, there is no hero check here. unlock itself refuses a null hero,
                // so the total still grows but no tier unlocks until a later call made with a hero
                // present.
                progress[type] += amount;
                if (!unlocked[20] && progress[type] >= 100) {
                    unlock(Game.hero, (byte) 20);
                } else if (!unlocked[21] && progress[type] >= 800) {
                    unlock(Game.hero, (byte) 21);
                } else if (!unlocked[22] && progress[type] >= 3000) {
                    unlock(Game.hero, (byte) 22);
                } else if (!unlocked[23] && progress[type] >= 10000) {
                    unlock(Game.hero, (byte) 23);
                }
        }

        return false;
    }

    /**
     * Returns true only on the call that flips the flag. An id that is already unlocked, or a null
     * hero, returns false with no reward and no effect.
     */
    public static final boolean unlock(Hero hero, byte id) {

        if (!unlocked[id] && hero != null) {
            // The flag is set before the reward is paid, so a repeated call for the same id pays
            // nothing more.
            unlocked[id] = true;

            grantReward(hero, id);

            // The arguments are fixed, so every unlock spawns the same effect whatever the id.
            Game.effects.spawn(Game.effectSheet, (short) 7, (short) 200, (short) 113, (short) 0);
            return true;
        }


        return false;
    }

    /**
     * Pays the reward for one id through Game.hero, combining addResourceAll, addGold and, for
     * some ids, an item built by ItemFactory. Ids with no case pay nothing: 11 to 19, any negative
     * id and any id above 41.
     */
    public static final void grantReward(Hero hero, byte id) {

        switch (id) {
            case 0:
                Game.hero.addResourceAll(20);
                break;
            case 1:
                Game.hero.addResourceAll(100);
                Game.hero.addGold(500);
                break;
            case 2:
                Game.hero.addResourceAll(300);
                Game.hero.addGold(1000);
                break;
            case 3:
                Game.hero.addResourceAll(1500);
                Game.hero.addGold(5000);
                break;
            case 4:
                Game.hero.addResourceAll(10);
                break;
            case 5:
                Game.hero.addResourceAll(20);
                break;
            case 6:
                Game.hero.addResourceAll(30);
                break;
            case 7:
                Game.hero.addResourceAll(70);
                break;
            case 8:
                Game.hero.addResourceAll(200);
                Game.hero.addGold(2000);
                break;
            case 9:
                Game.hero.addResourceAll(350);
                Game.hero.addGold(3000);
                break;
            case 10:
                Game.hero.addResourceAll(500);
                Game.hero.addGold(5000);
                break;
            case 20:
                Game.hero.addResourceAll(10);
                break;
            case 21:
                Game.hero.addResourceAll(100);
                break;
            case 22:
                Game.hero.addResourceAll(1000);
                Game.hero.addGold(2500);
                break;
            case 23:
                Game.hero.addResourceAll(5000);
                Game.hero.addGold(15000);
                break;
            case 24:
                Game.hero.addResourceAll(500);
                Game.hero.addGold(1000);
                break;
            case 25:
                Game.hero.addResourceAll(1500);
                Game.hero.addGold(5000);
                break;
            case 26:
                Game.hero.addGold(10000);
                break;
            case 27:
                Game.hero.addResourceAll(800);
                Game.hero.addGold(3000);
                break;
            case 28:
                // Ids 28 and 30 each give one item, built from ItemFactory arguments (1, 47) and
                // (1, 48), plus 10000 gold.
                Game.hero.addItem(ItemFactory.createItem((short) 1, (short) 47, (byte) 0), (short) 1);
                Game.hero.addGold(10000);
                break;
            case 29:
                Game.hero.addResourceAll(800);
                Game.hero.addGold(3000);
                break;
            case 30:
                Game.hero.addItem(ItemFactory.createItem((short) 1, (short) 48, (byte) 0), (short) 1);
                Game.hero.addGold(10000);
                break;
            case 31:
                Game.hero.addGold(5000);
                break;
            case 32:
                // Ids 32 and 33 create the same item and differ only in the count passed to
                // addItem, 1 versus 2.
                Game.hero.addItem(ItemFactory.createItem((short) 1, (short) 30, (byte) 0), (short) 1);
                break;
            case 33:
                Game.hero.addItem(ItemFactory.createItem((short) 1, (short) 30, (byte) 0), (short) 2);
                break;
            case 34:
                Game.hero.addResourceAll(500);
                Game.hero.addGold(1500);
                break;
            case 35:
                Game.hero.addResourceAll(1500);
                Game.hero.addGold(3000);
                break;
            case 36:
                Game.hero.addResourceAll(3000);
                Game.hero.addGold(8000);
                break;
            case 37:
                Game.hero.addResourceAll(5000);
                Game.hero.addGold(15000);
                break;
            case 38:
                Game.hero.addItem(ItemFactory.createItem((short) 0, (short) 60, (byte) 0), (short) 1);
                Game.hero.addResourceAll(15000);
                break;
            case 39:
                Game.hero.addResourceAll(1000);
                Game.hero.addGold(10000);
                break;
            case 40:
                // Ids 39 and 40 pay the same reward.
                Game.hero.addResourceAll(1000);
                Game.hero.addGold(10000);
                break;
            case 41:
                Game.hero.addResourceAll(3000);
                Game.hero.addGold(15000);
                break;
            default:
                break;
        }

    }

    /**
     * Evaluates the condition for one id and unlocks the id when the condition is met. The early
     * return for an unlocked id or a missing hero also keeps the checks below from reading a null
     * Game.hero.
     */
    public static final void checkUnlock(byte id) {
        if (unlocked[id] || Game.hero == null) {
            return;
        }

        // met starts at 1, so any id without a case below unlocks as soon as this is called. That
        // includes 31, 38 and the tier ids.
        int met = 1;

        switch (id) {
            case 24:
                // Met when at least one of the seven flags holds its target value, since the
                // negated conjunction equals that disjunction. Example: flags[93] == 4 alone is
                // enough.
                met = SaveData.flags[10] != 4 && SaveData.flags[88] != 6 && SaveData.flags[89] != 6 && SaveData.flags[90] != 4 && SaveData.flags[91] != 5 && SaveData.flags[92] != 5 && SaveData.flags[93] != 4 ? 0 : 1;
                break;
            case 25:
                // Counts how many of the same seven flag targets hold. With only flags[10] == 4
                // and flags[88] == 6, the count is 2, so id 24 is met but id 25 is not.
                met = ((SaveData.flags[10] == 4 ? 1 : 0) + (SaveData.flags[88] == 6 ? 1 : 0) + (SaveData.flags[89] == 6 ? 1 : 0) + (SaveData.flags[90] == 4 ? 1 : 0) + (SaveData.flags[91] == 5 ? 1 : 0) + (SaveData.flags[92] == 5 ? 1 : 0) + (SaveData.flags[93] == 4 ? 1 : 0)) >= 3 ? 1 : 0;
                break;
            case 26:
                // Met only when all seven targets hold at once.
                met = ((SaveData.flags[10] == 4 ? 1 : 0) + (SaveData.flags[88] == 6 ? 1 : 0) + (SaveData.flags[89] == 6 ? 1 : 0) + (SaveData.flags[90] == 4 ? 1 : 0) + (SaveData.flags[91] == 5 ? 1 : 0) + (SaveData.flags[92] == 5 ? 1 : 0) + (SaveData.flags[93] == 4 ? 1 : 0)) >=7 ? 1 : 0;
                break;
            case 27:
                // Met when any of companions 4 to 7 has values[2] equal to 12, while id 28 needs
                // all four. Ids 29 and 30 apply the same pair of tests to companions 0 to 3.
                met=Game.hero.companions[4].values[2]!=12&&Game.hero.companions[5].values[2]!=12&&Game.hero.companions[6].values[2]!=12&&Game.hero.companions[7].values[2]!=12 ? 0 : 1;
                break;
            case 28:
                met=Game.hero.companions[4].values[2]==12&&Game.hero.companions[5].values[2]==12&&Game.hero.companions[6].values[2]==12&&Game.hero.companions[7].values[2]==12 ? 1 : 0;
                break;
            case 29:
                met=Game.hero.companions[0].values[2]!=12&&Game.hero.companions[1].values[2]!=12&&Game.hero.companions[2].values[2]!=12&&Game.hero.companions[3].values[2]!=12 ? 0 : 1;
                break;
            case 30:
                met=Game.hero.companions[0].values[2]==12&&Game.hero.companions[1].values[2]==12&&Game.hero.companions[2].values[2]==12&&Game.hero.companions[3].values[2]==12 ? 1 : 0;
                break;
            case 32:
                met=Game.hero.gold>=100000 ? 1 : 0;
                break;
            case 33:
                met=Game.hero.gold>=1000000 ? 1 : 0;
                break;
            case 34:
                // These tests compare flags[54] for equality, so a value past a target does not
                // count. For example, flags[54] == 7 meets neither id 34 nor id 35.
                met=SaveData.flags[54]==2 ? 1 : 0;
                break;
            case 35:
                met=SaveData.flags[54]==6 ? 1 : 0;
                break;
            case 36:
                met=SaveData.flags[54]==11 ? 1 : 0;
                break;
            case 37:
                met=SaveData.flags[60]==1 ? 1 : 0;
                break;
            // The default sits before cases 39 to 41 in the text, but its break keeps it from
            // falling into them. The position of a case label does not change which case matches.
            default:
                break;
            case 39:
                met=SaveData.flags[127]==8 ? 1 : 0;
                break;
            case 40:
                met=SaveData.flags[128]==3 ? 1 : 0;
                break;
            case 41:
                met=Game.hero.stats[12]==99 ? 1 : 0;
        }

        // unlock repeats the flag and hero checks, so this call cannot pay a reward twice.
        if (met!=0) {
            unlock(Game.hero,id);
        }

    }
}
