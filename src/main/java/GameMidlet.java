/*
 * Starts the game on the phone: the first startApp creates the Game canvas, shows it and runs it
 * on a new thread, and destroyApp clears its running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the game canvas and runs its loop thread. */
public final class GameMidlet extends MIDlet {
    public static GameMidlet instance = null;
    private Game game = null;

    protected void startApp() {
        instance = this;
        // Later startApp calls, such as a resume after pauseApp, only show the same canvas again,
        // so a second loop thread is never started.
        if (game == null) {
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) game.running = false;
    }
}
