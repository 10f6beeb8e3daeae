/**
 * A skill (the files call them companions). values: [0] kind (0 heal or status, 1 damage),
 * [1] row (3 is the strong blow), [2] level 1..12, [3] practice towards the next level,
 * [4] skill id, [5] cooldown ticks left. GameData.skillDefs[id] columns: 0 kind, 1 row,
 * 2 type (2 passive), 3 icon, 4 cooldown, 5 mp cost, 6 practice per level, 7 price,
 * 8 power, then (effect id, value) pairs.
 */
public final class Companion {
    public short[] values = new short[6];

    public Companion(int id) {
        short[] def = GameData.skillDefs[id];
        values[0] = def[0];
        values[1] = def[1];
        values[2] = 1;
        values[4] = (short)id;
    }

    private short[] def() {
        return GameData.skillDefs[values[4]];
    }

    public final short getType() {
        return def()[2];
    }

    public final short getIcon() {
        return def()[3];
    }

    /** 4 is the cooldown length. */
    public final short getStat(byte column) {
        return def()[column];
    }

    /** 3 is the practice a level needs. */
    public final short getLimit(byte column) {
        // The column is shifted by 3, so getLimit(3) reads column 6.
        return def()[column + 3];
    }

    public final String getName() {
        return GameData.skillTexts[values[4]][0] + " Lv" + values[2];
    }

    public final String getInfo() {
        return GameData.skillTexts[values[4]][1];
    }

    /** (effect id, value) pairs. */
    public final short[] getEffects() {
        short[] def = def();
        // Columns 0 to 8 are fixed, so the pairs start at 9.
        short[] effects = new short[def.length - 9];
        System.arraycopy(def, 9, effects, 0, effects.length);
        return effects;
    }

    public final void upgrade(byte levels) {
        // Levels stop at 12, and practice starts over.
        values[2] = (short)Math.min(12, values[2] + levels);
        values[3] = 0;
    }

    /**
     * Uses the skill: a passive one gives its statuses for good; an active one costs mp, starts
     * its cooldown, heals or gives its own statuses to the user, and practises. Returns the
     * animation row, or -1 when it cannot be used now.
     */
    public final int activate(Actor user) {
        if (getType() == 2) {
            useOn(user);
            return 0;
        }
        short[] def = def();
        // Cooldown is checked before mp, so a skill still cooling costs nothing.
        if (values[5] > 0) {
            Game.showHint((byte)0, (byte)19);
            return -1;
        }
        if (user.stats[2] < def[5]) {
            Game.showHint((byte)0, (byte)8);
            return -1;
        }
        user.stats[2] -= def[5];
        values[5] = def[4];
        // Power grows an eighth per level: 40 at level 4 gives 60.
        if (user instanceof Hero) ((Hero)user).modifiers[2] = (short)(def[8] + (def[8] * values[2] >> 3));
        short[] effects = getEffects();
        for (int i = 0; i < effects.length; i += 2) {
            // Effects whose column 2 is 1 are left out.
            if (GameData.effectDefs[effects[i]][2] == 1) continue;
            if (GameData.effectDefs[effects[i]][0] == 1) {
                user.changeHp((short)(effects[i + 1] * values[2]));
            } else if (GameData.effectDefs[effects[i]][0] == 2) {
                // Level 12 cures the status at any level.
                user.cureStatus((byte)effects[i + 1], (byte)12, (short)1);
            } else {
                user.addStatus((byte)effects[i], (byte)values[2], (short)1);
            }
        }
        // At level 12 practice no longer counts.
        if (values[2] < 12 && ++values[3] >= def[6]) upgrade((byte)1);
        // Row 3 plays action 5.
        return values[1] == 3 ? 5 : values[1];
    }

    /** Gives the user the skill's own statuses for good, at the skill's level. */
    public final void useOn(Actor user) {
        short[] effects = getEffects();
        for (int i = 0; i < effects.length; i += 2) {
            if (GameData.effectDefs[effects[i]][2] != 1 && GameData.effectDefs[effects[i]][0] == 0) {
                user.addStatus((byte)effects[i], (byte)values[2], (short)8);
            }
        }
    }
}
