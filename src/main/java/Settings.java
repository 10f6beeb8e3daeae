/*
 * Moves between the music row and the effect row and changes the selected volume by keys or touch.
 * Every change goes through Sound's clamping setters. Paint draws two bars whose fill follows the
 * current volumes, and back returns to Game.previousScreen.
 */
import javax.microedition.lcdui.Graphics;

/** The settings screen (state 14): music and effect volume. */
public final class Settings {
    /** The title's two-choice prompt: 1 sound on, 2 sound off. */
    public static byte soundChoice = 1;
    public static byte row = 0;
    private static final short[][] bars = {{150, 90, 150, 12}, {150, 130, 150, 12}};

    public static final void update() {
        if (Input.isKeyDown(0x2000)) {
            Game.gotoScreen(Game.previousScreen);
        } else if (Input.isKeyDown(1 | 2)) {
            // XOR switches the row between 0 and 1.
            row ^= 1;
        } else if (Input.isKeyDown(4 | 8)) {
            // Each press moves 20 steps and Sound clamps the result, so 90 + 20 is stored as 100.
            change(Input.isKeyDown(4) ? -20 : 20);
        }
    }

    private static void change(int by) {
        if (row == 0) Sound.setMusicVolume(Sound.musicVolume + by);
        else Sound.setEffectVolume(Sound.effectVolume + by);
    }

    /** A tap on a bar sets that volume where it was tapped. */
    public static final void handleTouch(int x, int y) {
        for (byte i = 0; i < bars.length; i++) {
            short[] b = bars[i];
            // The hit area reaches 6 pixels above and below the bar.
            if (x >= b[0] && x <= b[0] + b[2] && y >= b[1] - 6 && y <= b[1] + b[3] + 6) {
                row = i;
                // A tap at x 225 on the bar starting at 150 with width 150 gives 75 * 100 / 150 =
                // 50, and the right end gives 100.
                int volume = (x - b[0]) * 100 / b[2];
                if (i == 0) Sound.setMusicVolume(volume);
                else Sound.setEffectVolume(volume);
            }
        }
    }

    public static final void paint(Graphics g) {
        g.setColor(0x102030);
        g.fillRect(0, 0, 400, 225);
        String[] names = {"音乐", "音效"};
        int[] volumes = {Sound.musicVolume, Sound.effectVolume};
        for (int i = 0; i < bars.length; i++) {
            short[] b = bars[i];
            Message.drawTextLine(g, names[i], b[0] - 10, b[1] + 6, Graphics.RIGHT | Graphics.VCENTER, i == row ? 0xffff00 : 0xffffff);
            g.setColor(0x39f008);
            g.drawRect(b[0], b[1], b[2], b[3]);
            // The fill width is width * volume / 100, so volume 60 fills 90 of the 150 pixels.
            g.fillRect(b[0], b[1], b[2] * volumes[i] / 100, b[3]);
        }
        Message.drawTextLine(g, "返回", 400, 225, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
    }
}
