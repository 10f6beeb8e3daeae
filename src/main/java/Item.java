/**
 * One item, or a stack of a consumable. bits packs the class (top 4 bits: 0 equipment,
 * 1 consumable), the kind (8 bits from bit 20), the quality (4 bits from bit 16) and a serial
 * (low 16 bits, unique for equipment); id is the whole of it and keys the hero's bag.
 */
public final class Item {
    public int bits;
    public int id;
    public short count = 1;
    public boolean equipped = false;
    public short[] bonusStats = new short[12];

    public Item(int cls, int kind, int quality) {
        setBits(0xf0000000, cls);
        setBits(0x0ff00000, kind);
        setBits(0x000f0000, quality);
        // Equipment adds its stat pairs, a quarter more for each quality step.
        if (cls == 0) {
            short[] def = def();
            for (int i = 6; i < 10; i += 2) {
                if (def[i] >= 0) bonusStats[def[i]] += def[i + 1] + (def[i + 1] * quality >> 2);
            }
        }
    }

    private short[] def() {
        return GameData.itemDefs[getBits(0x0ff00000)];
    }

    public final short getBits(int mask) {
        int shift = 0;
        while (((mask >>> shift) & 1) == 0) shift++;
        return (short)((bits & mask) >>> shift);
    }

    public final void setBits(int mask, int value) {
        int shift = 0;
        while (((mask >>> shift) & 1) == 0) shift++;
        bits = (bits & ~mask) | ((value << shift) & mask);
        id = bits;
    }

    public final short getIcon() {
        return def()[1];
    }

    public final short getPrice() {
        return def()[2];
    }

    /** 0 usable, 1 quest item, 2 material. */
    public final short getUseType() {
        return def()[3];
    }

    public final String getName() {
        return GameData.itemTexts[getBits(0x0ff00000)][0];
    }

    public final String getDesc() {
        return GameData.itemTexts[getBits(0x0ff00000)][1];
    }

    /** Name, then the stat lines, then the description. */
    public final String[] getTooltip() {
        short[] def = def();
        String[] lines = new String[def[6] >= 0 ? 3 : 2];
        lines[0] = getName();
        if (def[6] >= 0) {
            int stat = def[6], value = getBits(0xf0000000) == 0 ? bonusStats[stat] : def[7];
            lines[1] = GameData.statNames[stat] + "+" + value;
        }
        lines[lines.length - 1] = getDesc();
        return lines;
    }

    /** What using it adds to each of the first 12 stats. */
    public final short[] getUseEffects() {
        short[] effects = new short[12];
        short[] def = def();
        for (int i = 6; i < 10; i += 2) {
            if (def[i] >= 0) effects[def[i]] += def[i + 1];
        }
        return effects;
    }

    /** (status id, value) pairs; a negative value cures that status. */
    public final short[] getStatusEffects() {
        short[] def = def();
        return def[10] < 0 ? new short[0] : new short[]{def[10], def[11]};
    }

    /** The flag bits a weapon gives to Actor.equipFlags. */
    public final short[] getFlagBits() {
        short[] def = def();
        return def[5] < 0 ? new short[0] : new short[]{def[5]};
    }

    /** Equipment with a status gives it to the hero while worn. */
    public final void applyTo(Hero hero) {
        short[] def = def();
        if (def[10] >= 0 && def[11] > 0) hero.addStatus((byte)def[10], (byte)def[11], (short)8);
    }

    public final void removeFrom(Hero hero) {
        short[] def = def();
        if (def[10] >= 0 && def[11] > 0) hero.cureStatus((byte)def[10], (byte)12, (short)8);
    }
}
