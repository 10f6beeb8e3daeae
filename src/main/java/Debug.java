/** The debug log. */
public final class Debug {
    public static final void print(String s) {
        // Writes to standard output, with no level or filter.
        System.out.println(s);
    }
}
