/** The title's two-choice prompt: mode 1 is the first choice, 2 the second. */
public final class Settings2 {
    public static byte mode = 1;
}
