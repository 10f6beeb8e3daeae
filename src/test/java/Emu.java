import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Starts GameMidlet once per test JVM in MicroEmulator's headless mode at 400 x 225. */
final class Emu {
    private static boolean started;

    static synchronized Game start() throws InterruptedException {
        if (!started) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "400", "225", "GameMidlet"});
            started = true;
        }
        waitFor(() -> Game.canvas != null && Game.state == 1 || Game.state > 1);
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

    /** A press and release of a phone key, with time for the loop to see it. */
    static void key(int keyCode) throws InterruptedException {
        Game.canvas.keyPressed(keyCode);
        Thread.sleep(3 * Game.FRAME_MS);
        Game.canvas.keyReleased(keyCode);
        Thread.sleep(2 * Game.FRAME_MS);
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
        return p[0] & 0xffffff;
    }
}
