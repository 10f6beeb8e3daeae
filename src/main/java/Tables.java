/** Animation ids by action and quick-slot keys. */
public final class Tables {
    /**
     * animations[action][level * 4 + facing] is the animation of that row in an actor model;
     * models have levels 0..3, and the skill rows 4 and 5 use level 3.
     */
    public static final short[][] animations = new short[12][24];
    /** The six quick-slot keys: 1, 3, 7, 9, * and #. */
    public static final int[] slotKeys = {0x20, 0x40, 0x100, 0x200, 0x400, 0x800};

    static {
        for (int a = 0; a < animations.length; a++) {
            for (int i = 0; i < 24; i++) {
                // Rows start at a * 16. Indices 16..23 reuse the level 3 entry of their facing: i
                // 17 gives 12 + 1 = 13, while i 5 stays 5.
                animations[a][i] = (short)(a * 16 + Math.min(i, 12 + (i & 3)));
            }
        }
    }
}
