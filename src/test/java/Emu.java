import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless mode at 400 x 225. Tests either
 * let the game's own loop run, or stop it and step Game.tick themselves, frame by frame.
 */
final class Emu {
    /**
     * Set after the first start. Every later test in the same JVM reuses the one running MIDlet
     * and its static Game fields.
     */
    private static boolean started;

    static synchronized Game start() throws InterruptedException {
        if (!started) {
            // With the system class loader, the tests and the game share the same Game class and
            // its statics.
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "400", "225", "GameMidlet"});
            started = true;
        }
        // The game counts as started once the canvas exists and the state has left 0.
        waitFor(() -> Game.canvas != null && Game.state > 0);
        return Game.canvas;
    }

    /** Waits up to ten seconds for the game loop to reach the condition. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the game did not get there; see the log above");
            Thread.sleep(20);
        }
    }

    static void loop(boolean on) throws InterruptedException {
        // Starting a second thread while one runs would drive two loops on the same statics.
        if (on == Game.canvas.running) return;
        Game.canvas.running = on;
        if (on) new Thread(Game.canvas).start();
        // Four frames let a stopping loop finish its current tick before the test calls Game.tick
        // itself.
        Thread.sleep(4 * Game.FRAME_MS);
    }

    /** With the loop stopped: a new game from the title, as fire on the title starts it. */
    static void newGame() throws InterruptedException {
        start();
        loop(false);
        // Game state is static and shared across tests, so a popup or refresh flag left by an
        // earlier test is cleared here.
        Game.popup = null;
        GameMenuScreen.refreshFlag = false;
        Game.gotoScreen((byte)1);
        // -5 is fire on the title screen. The two frames let the new game set up.
        press(-5);
        run(2);
    }

    /** Takes every monster off the map, so none acts on chance. */
    static void noMonsters() {
        for (int i = 0; i < Game.actors.length; i++) {
            if (Game.actors[i] instanceof MonsterTurn) Game.actors[i] = null;
        }
        // Clears the target, so no panel keeps pointing at a removed monster.
        Actor.targetId = 0;
    }

    private static Image screen;

    /** With the loop stopped: frames of the game, each updated and painted as the loop does. */
    static void run(int frames) {
        if (screen == null) screen = Image.createImage(400, 225);
        for (int i = 0; i < frames; i++) {
            Game.tick();
            Game.paintGame(screen.getGraphics());
        }
    }

    /** A phone key pressed for one frame. */
    static void press(int keyCode) {
        // Down for exactly one tick, then up, so the press is never seen as held.
        Game.canvas.keyPressed(keyCode);
        run(1);
        Game.canvas.keyReleased(keyCode);
    }

    static void hold(int keyCode, int frames) {
        Game.canvas.keyPressed(keyCode);
        run(frames);
        Game.canvas.keyReleased(keyCode);
    }

    /** The last frame the emulator painted. */
    static Image frame() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access.getDisplayAccess();
        display.serviceRepaints();
        return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    }

    static int pixel(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so results compare directly with 0xRRGGBB constants.
        return p[0] & 0xffffff;
    }
}
