import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One tile set of the map: an image holding 16x16 cells in a single row. Stream format (written by
 * tools/GenerateData.java): UTF image name (loaded from /img/NAME.png), short cell count.
 */
public final class Tile {
    private Image image;
    private int count;

    public static Tile load(DataInputStream dis) throws IOException {
        Tile t = new Tile();
        String name = dis.readUTF();
        t.count = dis.readShort();
        try {
            t.image = Image.createImage("/img/" + name + ".png");
            // Keeps count within the cells the image holds: an 80-pixel-wide image allows 5.
            if (t.image.getWidth() / 16 < t.count) t.count = t.image.getWidth() / 16;
        } catch (Exception e) {
            System.out.println("missing image " + name);
            t.image = null;
        }
        return t;
    }

    public void draw(Graphics g, int frame, int x, int y, int anchor, byte transform) {
        // Without an image, or with no cells, a 16x16 flat block is drawn and the anchor is
        // ignored.
        if (image == null || count <= 0) {
            // Blank placeholder: flat colour.
            g.setColor(0x406030);
            g.fillRect(x, y, 16, 16);
            return;
        }
        // Out-of-range frames fall back to cell 0, and transforms outside the Sprite range 0..7
        // fall back to none.
        if (frame < 0 || frame >= count) frame = 0;
        if (transform < 0 || transform > 7) transform = 0;
        // Cell n starts at x = 16n.
        g.drawRegion(image, frame << 4, 0, 16, 16, transform, x, y, anchor);
    }

    public void release() {
        image = null;
    }
}
