/*
 * Loads one model's animations from the packed models.bin resource and caches each sheet image by
 * name. Frames are drawn as plain or mirrored sheet regions, plus a coloured square for each body
 * slot set by setPart. A caller keeps a two-short state per playing animation, {frame, ticks in
 * frame}, which draw and tick read and advance. frameEvent, frameMove and getStepLength return
 * per-frame and per-animation values loaded with the frames, and give 0 for out-of-range indices.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animated models read from /bin/models.bin. Each animation is a list of frames; each frame is a
 * list of sheet regions drawn relative to an anchor point.
 */
public final class Models {
    public static Models[] instances = new Models[8];

    /** Colours for the equipment markers drawn by setPart (same order as the generator palette). */
    public static final int[] PALETTE = { 0x1A1A1A, 0xE8DCB8, 0xD2BE94, 0x8C6A3C, 0xFF8C00, 0xFFFFFF,
        0xC83232, 0x3C6ED2, 0x3CA046, 0xE6C828, 0x8C46C8, 0x46C8C8, 0x505050, 0xA8A8A8, 0x23374F, 0xF08CAA };

    /** Marker offsets per body slot, relative to the anchor (the feet). */
    private static final int[] PART_X = { -13, -6, 1, 8 };
    private static final int[] PART_Y = { -42, -42, -42, -42 };

    /**
     * This cache is shared by all models and keyed by image name, so a sheet used by several
     * models is created once; nothing here removes entries.
     */
    private static Hashtable sheets = new Hashtable();

    public int size;
    private Image sheet;
    private short[] steps;
    private byte[][] durations;
    private byte[][] events;
    private short[][] moves;
    /** regions[anim][frame] = sx, sy, w, h, dx, dy repeated per part */
    private short[][][] regions;
    /**
     * Holds one palette index per body slot; 0 or less draws no marker.
     */
    private int[] parts = new int[4];

    public static Models load(int id) {
        DataInputStream dis = null;
        Models m = null;
        try {
            dis = new DataInputStream(Models.class.getResourceAsStream("/bin/models.bin"));
            // The header is a short count followed by count + 1 int offsets. Only offsets[id] is
            // used, and it is skipped from the end of this table.
            int count = dis.readShort();
            int[] offsets = new int[count + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readInt();
            }
            // An out-of-range id returns null, and the finally block still closes the stream.
            if (id < 0 || id >= count) {
                return null;
            }
            skipFully(dis, offsets[id]);
            m = new Models();
            String name = dis.readUTF();
            m.size = dis.readShort();
            m.steps = new short[m.size];
            m.durations = new byte[m.size][];
            m.events = new byte[m.size][];
            m.moves = new short[m.size][];
            m.regions = new short[m.size][][];
            for (int a = 0; a < m.size; a++) {
                m.steps[a] = dis.readShort();
                int frames = dis.readShort();
                m.durations[a] = new byte[frames];
                m.events[a] = new byte[frames];
                m.moves[a] = new short[frames];
                m.regions[a] = new short[frames][];
                for (int f = 0; f < frames; f++) {
                    m.durations[a][f] = dis.readByte();
                    m.events[a][f] = dis.readByte();
                    m.moves[a][f] = dis.readShort();
                    // The stored region count is multiplied by 6 because each region takes six
                    // shorts.
                    short[] r = new short[dis.readShort() * 6];
                    for (int k = 0; k < r.length; k++) {
                        r[k] = dis.readShort();
                    }
                    m.regions[a][f] = r;
                }
            }
            // The sheet is loaded last. An exception before the model is created returns null; one
            // after that returns the partly filled model.
            m.sheet = loadSheet(name);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (IOException e) {
            }
        }
        return m;
    }

    private static void skipFully(DataInputStream dis, int n) throws IOException {
        while (n > 0) {
            // skip may move fewer bytes than asked. A result of 0 or less is checked by reading
            // one byte, and the loop stops early at end of stream.
            long s = dis.skip(n);
            if (s <= 0) {
                if (dis.read() < 0) return;
                s = 1;
            }
            n -= (int) s;
        }
    }

    private static Image loadSheet(String name) {
        Image img = (Image) sheets.get(name);
        if (img == null) {
            try {
                // A missing image is not cached, so every later load of that name tries again;
                // draw then skips the sheet and paints only the markers.
                img = Image.createImage("/img/" + name + ".png");
                sheets.put(name, img);
            } catch (Exception e) {
                System.out.println("missing image " + name);
            }
        }
        return img;
    }

    public void draw(Graphics g, int anim, short[] state, int x, int y, boolean flip) {
        if (anim < 0 || anim >= size) return;
        // Draws the frame in state[0] and then advances the state; the end-of-animation result of
        // tick is dropped.
        draw(g, anim, state[0], x, y, flip);
        tick(anim, state);
    }

    public void draw(Graphics g, int anim, int frame, int x, int y, boolean flip) {
        if (anim < 0 || anim >= size || regions[anim].length == 0) return;
        if (frame < 0) frame = 0;
        // An out-of-range frame is clamped to the first or last frame.
        if (frame >= regions[anim].length) frame = regions[anim].length - 1;
        short[] r = regions[anim][frame];
        if (sheet != null) {
            for (int i = 0; i < r.length; i += 6) {
                if (flip) {
                    // Mirroring places the region so it reflects across x. For example, with dx 2,
                    // width 10 and x 100, the plain region covers 102..112 and the flipped one
                    // covers 88..98.
                    g.drawRegion(sheet, r[i], r[i + 1], r[i + 2], r[i + 3], Sprite.TRANS_MIRROR,
                            x - r[i + 4] - r[i + 2], y + r[i + 5], Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(sheet, r[i], r[i + 1], r[i + 2], r[i + 3], Sprite.TRANS_NONE,
                            x + r[i + 4], y + r[i + 5], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int b = 0; b < 4; b++) {
            if (parts[b] > 0) {
                // The modulo wraps large mesh values into the 16 colours, so 17 uses colour 1.
                g.setColor(PALETTE[parts[b] % PALETTE.length]);
                g.fillRect(x + PART_X[b], y + PART_Y[b], 6, 6);
            }
        }
    }

    public boolean tick(int anim, short[] state) {
        // An invalid anim or an animation with no frames counts as finished at once.
        if (anim < 0 || anim >= size || durations[anim].length == 0) return true;
        byte[] d = durations[anim];
        // A frame index out of range restarts the animation from its first frame.
        if (state[0] < 0 || state[0] >= d.length) {
            state[0] = 0;
            state[1] = 0;
        }
        state[1]++;
        // Durations are in ticks. With durations {2, 3}, the state goes {0,1}, {1,0}, {1,1}, {1,2}
        // and then back to {0,0} on the fifth tick, which returns true. A duration of 0 or a
        // negative byte advances the frame on every tick.
        if (state[1] >= d[state[0]]) {
            state[1] = 0;
            state[0]++;
            if (state[0] >= d.length) {
                state[0] = 0;
                return true;
            }
        }
        return false;
    }

    public short getStepLength(int anim) {
        if (anim < 0 || anim >= size) return 0;
        return steps[anim];
    }

    public byte frameEvent(int anim, int frame) {
        if (anim < 0 || anim >= size || frame < 0 || frame >= events[anim].length) return 0;
        return events[anim][frame];
    }

    public short frameMove(int anim, int frame) {
        if (anim < 0 || anim >= size || frame < 0 || frame >= moves[anim].length) return 0;
        return moves[anim][frame];
    }

    /**
     * Only body and mesh are used; a body outside 0..3 is ignored.
     */
    public void setPart(int body, int mesh, int anim) {
        if (body < 0 || body >= parts.length) return;
        parts[body] = mesh;
    }
}
