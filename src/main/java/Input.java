import javax.microedition.lcdui.Canvas;

/**
 * Key state in the game's own bits: 1 up, 2 down, 4 left, 8 right, 0x4000 fire, 0x1000 left soft
 * key, 0x2000 right soft key, 0x10 key 0, 0x20 key 1, 0x40 key 3, 0x100 key 7, 0x200 key 9,
 * 0x400 key *, 0x800 key #.
 */
public final class Input {
    /** Bits pressed this frame. */
    public static int keys;
    /** Bits held down. */
    public static int held;
    private static int pending;
    private static int doubleTaps;
    private static int lastTap;
    private static int lastTapFrame;
    private static int frame;

    /** The bits of the last press. */
    public static int lastPress;

    /** A press from a key or a tap; it is seen on the next frame. */
    public static synchronized void press(int bits) {
        pending |= bits;
        lastPress = bits;
    }

    public static synchronized void keyDown(int bits) {
        if (bits == 0) return;
        if (bits == lastTap && frame - lastTapFrame <= 8) doubleTaps |= bits;
        lastTap = bits;
        lastTapFrame = frame;
        held |= bits;
        pending |= bits;
    }

    public static synchronized void keyUp(int bits) {
        held &= ~bits;
        doubleTaps &= ~bits;
    }

    /** Starts a frame: the presses since the last one go to the running dialogue, or to keys. */
    public static synchronized void poll() {
        frame++;
        int p = pending;
        pending = 0;
        keys = 0;
        if (Game.activeDialogue != null && p != 0) {
            Game.activeDialogue.applyFlags(p);
        } else {
            keys = p;
        }
    }

    public static synchronized void reset() {
        keys = 0;
        held = 0;
        pending = 0;
        doubleTaps = 0;
    }

    public static boolean isKeyDown(int mask) {
        return (keys & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return ((held | keys) & mask) != 0;
    }

    public static boolean isDoubleTapHeld(int mask) {
        return (doubleTaps & held & mask) != 0;
    }

    /** The game bit of a phone key code or of the emulator's keyboard. */
    public static int bitOf(int keyCode) {
        switch (keyCode) {
            case -1: case Canvas.KEY_NUM2: return 1;
            case -2: case Canvas.KEY_NUM8: return 2;
            case -3: case Canvas.KEY_NUM4: return 4;
            case -4: case Canvas.KEY_NUM6: return 8;
            case -5: case Canvas.KEY_NUM5: case 10: return 0x4000;
            case -6: return 0x1000;
            case -7: return 0x2000;
            case Canvas.KEY_NUM0: return 0x10;
            case Canvas.KEY_NUM1: return 0x20;
            case Canvas.KEY_NUM3: return 0x40;
            case Canvas.KEY_NUM7: return 0x100;
            case Canvas.KEY_NUM9: return 0x200;
            case Canvas.KEY_STAR: return 0x400;
            case Canvas.KEY_POUND: return 0x800;
            default: return 0;
        }
    }
}
