/** Control options. */
public final class Controls {
    /** The hero keeps running without a key. */
    public static boolean autoRun = false;
}
