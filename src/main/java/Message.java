/*
 * Draws single text lines in one shared small system font and measures string widths in it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** One line of text on the screen. */
public final class Message {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** A VCENTER anchor centres the line on y. */
    public static final void drawTextLine(Graphics g, String s, int x, int y, int anchor, int color) {
        if (s == null) return;
        if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER is not accepted by drawString, so y is raised by half the font height and
            // TOP is used instead; with a 14-pixel font, y moves up 7.
            y -= font.getHeight() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // drawString needs one vertical and one horizontal part, so TOP and LEFT fill in whichever
        // is missing.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) anchor |= Graphics.TOP;
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) anchor |= Graphics.LEFT;
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static final short measure(String s) {
        return (short)font.stringWidth(s);
    }
}
