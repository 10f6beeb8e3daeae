/** Name tables and the lists of the town screens. */
public final class TextConfig {
    /** Names by kind (GameData.kinds): [0] name. */
    public static final String[][] kindNames = {{"勇者"}, {"史莱姆"}, {"石像首领"}, {"小狐狸"}, {"镇民"}};
    /** Traits by kind, as indices of traitNames. */
    public static final byte[][] traitIds = {{}, {0}, {1, 2}, {0}, {}};
    /**
     * Indexed by the values in traitIds.
     */
    public static final String[] traitNames = {"柔软", "坚硬", "会反击"};
    /** Craft lists by tab at 2..4: the products' kinds. */
    public static final short[][] recipeLists = {null, null, {41}, {42}, {43}};
    /** 22 is the exchange list: kinds of materials given for item 30. */
    public static final short[][] rewardLists = new short[23][];
    /** Pet skill shops by page: skill ids. */
    public static final short[][] shopTables = {{8, 9, 10, 11}};

    static {
        // Only index 22 is filled; every other rewardLists entry stays null.
        rewardLists[22] = new short[]{11, 20, 21, 35};
    }
}
