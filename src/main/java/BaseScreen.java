/** Base of the full-screen menus. */
public abstract class BaseScreen {
}
