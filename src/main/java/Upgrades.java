/** What the player has bought; [3] is double experience. Only PayMenu sets it. */
public final class Upgrades {
    /**
     * Seven slots, one per PayMenu entry id 0..6.
     */
    public static boolean[] unlocked = new boolean[7];
}
