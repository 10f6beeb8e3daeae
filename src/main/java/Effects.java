import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The effects layer: short sparks at map points, numbers that float up, and banners on the
 * screen. Layer 4 is the map, layer 0 the screen.
 */
public final class Effects {
    private static final int MAX = 24;
    private final short[][] items = new short[MAX][5];
    private final String[] labels = new String[MAX];

    /** A spark of kind id at (x, y); without art it is a ring in the kind's colour. */
    public final void spawn(Image sheet, short id, short x, short y, short layer) {
        // Only screen-layer sparks carry a banner text.
        add(id, x, y, layer, layer == 0 ? GameData.effectTexts[id] : null);
    }

    /** A number in colour colorIndex of Util.textColors that floats up from (x, y). */
    public final void showNumber(String text, byte colorIndex, short x, short y) {
        // Ids from 1000 mark numbers; the rest of the id is the colour index.
        add((short)(1000 + colorIndex), x, y, (short)4, text);
    }

    private void add(short id, short x, short y, short layer, String label) {
        for (int i = 0; i < MAX; i++) {
            // A slot is free once its timer reaches 0. With all 24 busy, the effect is dropped.
            if (items[i][4] <= 0) {
                items[i][0] = id;
                items[i][1] = x;
                items[i][2] = y;
                items[i][3] = layer;
                // Banners last 50 ticks; sparks and numbers last 16.
                items[i][4] = (short)(layer == 0 ? 50 : 16);
                labels[i] = label;
                return;
            }
        }
    }

    public final void update() {
        for (int i = 0; i < MAX; i++) {
            if (items[i][4] > 0) items[i][4]--;
        }
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < MAX; i++) {
            short[] e = items[i];
            if (e[4] <= 0) continue;
            int x = e[1], y = e[2];
            if (e[3] != 0) {
                x -= Game.cameraX;
                y -= Game.cameraY;
            }
            if (e[0] >= 1000) {
                // Numbers rise 2 pixels per tick, up to 30.
                Message.drawTextLine(g, labels[i], x, y - (16 - e[4]) * 2, Graphics.HCENTER | Graphics.BOTTOM, Util.textColors[e[0] - 1000]);
            } else if (e[3] == 0) {
                Util.fillAlphaRect(g, x - 120, y - 14, 240, 28, 0xc0302000);
                Message.drawTextLine(g, labels[i], x, y, Graphics.HCENTER | Graphics.VCENTER, 0xffd000);
            } else {
                // The ring grows from radius 4 to 19 as the timer runs down.
                int r = 20 - e[4];
                g.setColor(0xff8000 ^ (e[0] * 0x1f3d5b & 0xffffff));
                g.drawArc(x - r, y - r - 12, r << 1, r << 1, 0, 360);
            }
        }
    }
}
