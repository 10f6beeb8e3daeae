import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Random numbers, resources, rect tests and the text drawing of the screens. */
public final class Util {
    private static final Random random = new Random();
    /** Colours by index: 0 worse, 1 better, 2 normal, 3 white; 17 damage, 27 critical. */
    public static final int[] textColors = new int[32];
    public static Image arrowImage = loadImage("arrow");
    /** Opening step of the panel box; 1 restarts it. */
    public static int popupFrame = 0;

    static {
        textColors[0] = 0xff4040;
        textColors[1] = 0x40ff40;
        textColors[2] = 0x2b0a74;
        textColors[3] = 0xffffff;
        textColors[17] = 0xffffff;
        textColors[27] = 0xffd000;
    }

    /** a..b, both included. */
    public static final int nextInt(int a, int b) {
        // Masking the sign bit keeps the remainder non-negative; a must not exceed b. nextInt(3,
        // 5) is 3 plus a value from 0 to 2.
        return a + (random.nextInt() & 0x7fffffff) % (b - a + 1);
    }

    public static final int randomRange(int a, int b) {
        return nextInt(a, b);
    }

    public static final int range(int a, int b) {
        return nextInt(a, b);
    }

    /** 0..99. */
    public static final byte random() {
        // 0..99 fits a byte without wrapping.
        return (byte)nextInt(0, 99);
    }

    public static final byte roll() {
        return random();
    }

    public static final Image loadImage(String name) {
        try {
            return Image.createImage("/img/" + name + ".png");
        } catch (Exception e) {
            Debug.print("no image " + name);
            return null;
        }
    }

    /** The whole resource in memory, so that a read of a byte array always fills it. */
    public static final DataInputStream openStream(String name) {
        try {
            java.io.InputStream in = Util.class.getResourceAsStream("/bin/" + name);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            return new DataInputStream(new java.io.ByteArrayInputStream(out.toByteArray()));
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** rect is {x, y, w, h}. */
    public static final boolean inRect(int x, int y, short[] rect) {
        // The right and bottom edges are outside: x = rect[0] + rect[2] misses.
        return x >= rect[0] && x < rect[0] + rect[2] && y >= rect[1] && y < rect[1] + rect[3];
    }

    /** Boxes are {left, top, right, bottom}. */
    public static final boolean intersects(short[] a, short[] b) {
        // Strict tests: boxes that only touch along an edge do not intersect.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** Whether (tx, ty) lies ahead of (x, y) in the facing, within length ahead and width to each side. */
    public static final boolean inRange(int facing, int x, int y, int length, int width, int tx, int ty) {
        int ahead, side;
        switch (facing) {
            case 0: ahead = x - tx; side = ty - y; break;
            case 1: ahead = tx - x; side = ty - y; break;
            case 2: ahead = y - ty; side = tx - x; break;
            default: ahead = ty - y; side = tx - x; break;
        }
        // Facing 1 at (10, 10) with length 20 and width 5 takes (25, 13): 15 ahead and 3 to the
        // side.
        return ahead >= 0 && ahead <= length && side >= -width && side <= width;
    }

    /** A translucent rect, drawn as an image with alpha (the emulator blends those). */
    public static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) return;
        // Builds a new image each call from w * h ints: 240 by 100 is 24000.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) pixels[i] = argb;
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static int anchorX(short[] rect, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) return rect[0] + rect[2];
        // Centres are taken with a shift, so an odd width rounds down.
        if ((anchor & Graphics.HCENTER) != 0) return rect[0] + (rect[2] >> 1);
        return rect[0];
    }

    private static int anchorY(short[] rect, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) return rect[1] + rect[3];
        if ((anchor & Graphics.VCENTER) != 0) return rect[1] + (rect[3] >> 1);
        return rect[1];
    }

    public static final void drawText(Graphics g, String s, short[] rect, int anchor, int color) {
        Message.drawTextLine(g, s, anchorX(rect, anchor), anchorY(rect, anchor), anchor, color);
    }

    public static final void drawTextAligned(Graphics g, String s, short[] rect, int anchor, byte colorIndex) {
        drawText(g, s, rect, anchor, textColors[colorIndex]);
    }

    /** One line cut to the rect, moved by offset along x. */
    public static final void drawClippedText(Graphics g, String s, short offset, short[] rect, int anchor, int color) {
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
        Message.drawTextLine(g, s, anchorX(rect, anchor) + offset, anchorY(rect, anchor), anchor, color);
        // Restores the full 400 by 225 screen clip, not the clip set before the call.
        g.setClip(0, 0, 400, 225);
    }

    /** Wrapped text from offsetY down in the rect. */
    public static final void drawWrappedText(Graphics g, String s, short offsetY, short[] rect, int anchor, int color) {
        drawScrolledText(g, s, offsetY, rect, color);
    }

    /**
     * Wrapped text with the marks [/N] (new line), [C=n] and [/C] (colour n of textColors),
     * moved up by offset and cut to the rect; returns the height of the whole text.
     */
    public static final int drawScrolledText(Graphics g, String s, short offset, short[] rect, int color) {
        Font font = Message.font;
        int lineH = font.getHeight();
        int x = 0, y = 0, c = color;
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
        for (int i = 0; i < s.length(); i++) {
            // i += 3 plus the loop step skip the four characters of the mark.
            if (s.startsWith("[/N]", i)) { x = 0; y += lineH; i += 3; continue; }
            if (s.startsWith("[/C]", i)) { c = color; i += 3; continue; }
            // [C=n] takes one digit, so only colours 0..9 are reachable. i + 5 <= length keeps the
            // closing bracket inside the string, and i += 4 plus the loop step pass it.
            if (s.startsWith("[C=", i) && i + 5 <= s.length()) { c = textColors[s.charAt(i + 3) - '0']; i += 4; continue; }
            char ch = s.charAt(i);
            int w = font.charWidth(ch);
            // Wraps by character, not by word.
            if (x + w > rect[2]) { x = 0; y += lineH; }
            g.setColor(c);
            g.setFont(font);
            g.drawChar(ch, rect[0] + x, rect[1] + y + offset, Graphics.TOP | Graphics.LEFT);
            x += w;
        }
        g.setClip(0, 0, 400, 225);
        // The height includes the last line, so an empty string still returns one line height.
        return y + lineH;
    }

    /** Opens the box a step a call; true once it is fully open. */
    public static final boolean drawPanelBox(Graphics g, short[] rect, int argb) {
        if (popupFrame < 4) popupFrame++;
        // The height grows a quarter per call: a 100-high rect opens at 25, 50, 75 and 100.
        int h = rect[3] * popupFrame >> 2;
        // Subtraction binds before the shift, so the box stays centred at (rect[3] - h) / 2.
        fillAlphaRect(g, rect[0], rect[1] + (rect[3] - h >> 1), rect[2], h, argb);
        return popupFrame >= 4;
    }
}
