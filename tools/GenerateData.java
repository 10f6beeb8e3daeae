/*
 * Builds the game's binary data and placeholder PNGs under src/main/resources. buildUi must run
 * first: it registers UI anims and fills the form tables, and every highlight block adds an
 * outline anim on the way. uiformBytes then writes the forms, and modelsBytes writes those UI
 * anims as model 0 with four generated actor models after them. mapBytes writes one 60 x 40 tile
 * map, and images paints the colour band sheets, tiles and HUD pictures. Anim colours are indexes
 * into PAL, and modelBytes turns each one into the matching band cell of a sheet image.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Generates the game's binary data and placeholder images into src/main/resources.
 * Run from the repository root:  java tools/GenerateData.java
 * Output is deterministic (no randomness, no timestamps).
 */
public class GenerateData {
    /**
     * Every output path is relative to this directory; main creates its bin and img folders first.
     */
    static final File RES = new File("src/main/resources");

    /** Palette shared by the ui/models sheets (one colour band each) and Models.PALETTE. */
    static final int[] PAL = { 0x1A1A1A, 0xE8DCB8, 0xD2BE94, 0x8C6A3C, 0xFF8C00, 0xFFFFFF, 0xC83232, 0x3C6ED2,
        0x3CA046, 0xE6C828, 0x8C46C8, 0x46C8C8, 0x505050, 0xA8A8A8, 0x23374F, 0xF08CAA };
    /**
     * Palette indexes. Colour c fills sheet cell (c % cols, c / cols), so the same index names
     * both a PAL entry and a band in ui.png and models.png.
     */
    static final int DARK = 0, PANEL = 1, FIELD = 2, CELL = 3, HILITE = 4, WHITE = 5, RED = 6, BLUE = 7,
        GREEN = 8, YELLOW = 9, PURPLE = 10, CYAN = 11, GREY = 12, LGREY = 13, NAVY = 14, PINK = 15;

    /** A colour band sheet: 16 cells of cw x ch, cols per row. */
    record Sheet(String name, int cw, int ch, int cols) {}
    /**
     * UI has 128 x 64 cells in 2 columns, giving a 256 x 512 image for the 16 colours; ACT has 64
     * x 64 cells in 4 columns, giving 256 x 256.
     */
    static final Sheet UI = new Sheet("ui", 128, 64, 2), ACT = new Sheet("models", 64, 64, 4);

    /** An animation: step length and frames; frame = {duration, event, move, then (colour,x,y,w,h)*}. */
    static class Anim { int step; List<int[]> frames = new ArrayList<>(); }

    public static void main(String[] args) throws IOException {
        new File(RES, "bin").mkdirs();
        new File(RES, "img").mkdirs();
        // Must come before both writers: B registers outline anims while forms are filled, and
        // model 0 is written from uiAnims as it stands when modelsBytes runs.
        buildUi();
        write("bin/uiform.bin", uiformBytes());
        write("bin/models.bin", modelsBytes());
        write("bin/map.bin", mapBytes());
        images();
        System.out.println("UI anims: " + uiAnims.size() + ", forms: " + forms.length);
    }

    static void write(String path, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(RES, path))) { out.write(data); }
        System.out.println(path + " " + data.length + " bytes");
    }

    // ------------------------------------------------------------------ UI model (model 0)
    static List<Anim> uiAnims = new ArrayList<>();
    /**
     * Maps a text key to an index in uiAnims, so identical panels and outlines share one anim.
     */
    static Map<String, Integer> uiKeys = new HashMap<>();

    /**
     * Gives {dur, event 0, move 0, then the rect values}; rects go in groups of five (colour, x,
     * y, w, h). For example, frame(1, DARK, 2, 2, 9, 9) gives {1, 0, 0, 0, 2, 2, 9, 9}.
     */
    static int[] frame(int dur, int... rects) {
        int[] f = new int[3 + rects.length];
        f[0] = dur;
        System.arraycopy(rects, 0, f, 3, rects.length);
        return f;
    }

    /**
     * On a key seen before, the earlier id is returned and the new frames are ignored, so a key
     * must hold every value that shapes its frames. Otherwise the anim is appended, and its id is
     * its position in the list.
     */
    static int uiAnim(String key, int[]... frames) {
        Integer id = uiKeys.get(key);
        if (id != null) return id;
        Anim a = new Anim();
        a.frames.addAll(Arrays.asList(frames));
        uiAnims.add(a);
        uiKeys.put(key, uiAnims.size() - 1);
        return uiAnims.size() - 1;
    }

    /** Flat w x h panel centred on the anchor. */
    static int P(int c, int w, int h) { return uiAnim("P" + c + "," + w + "," + h, frame(1, c, -w / 2, -h / 2, w, h)); }

    /** Flat panel at a fixed offset from the anchor (for blocks drawn with drawAnimAt). */
    static int A(int c, int x, int y, int w, int h) { return uiAnim("A" + c + "," + x + "," + y + "," + w + "," + h, frame(1, c, x, y, w, h)); }

    /**
     * Boxes 4 px or less in either size stay a single filled rect. Larger boxes become four 2 px
     * strips: top, bottom, and two sides that fill the h - 4 between them. A 45 x 34 box at (-22,
     * -17) gives strips at y -17 and y 15, and 2 x 30 sides starting at y -15.
     */
    static int[] outlineRects(int c, int x, int y, int w, int h) {
        if (h <= 4 || w <= 4) return new int[] { c, x, y, w, h };
        return new int[] { c, x, y, w, 2, c, x, y + h - 2, w, 2, c, x, y + 2, 2, h - 4, c, x + w - 2, y + 2, 2, h - 4 };
    }

    /** 2 px outline of a w x h box centred on the anchor (used for highlights). */
    static int O(int c, int w, int h) { return uiAnim("O" + c + "," + w + "," + h, frame(1, outlineRects(c, -w / 2, -h / 2, w, h))); }

    /**
     * Joins the arrays in argument order into one new array.
     */
    static int[] cat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] r = new int[n];
        n = 0;
        for (int[] p : parts) { System.arraycopy(p, 0, r, n, p.length); n += p.length; }
        return r;
    }

    // Fixed UI anims, registered first so their numbers never move.
    static final int CURSOR = 0, TRAIL = 1, LOCK = 2, UP = 3, DOWN = 4, ICON0 = 5, MARK_HERO = 9, MARK_OTHER = 10,
        REFRESH = 11, SLOTBAR = 12, DPAD = 13, TOGGLE = 14;

    /**
     * Must be the first anims registered, so the ids match the constants: cursor 0, trail 1, lock
     * 2, up 3, down 4, status 5..8, marks 9 and 10, refresh 11, slotbar 12, dpad 13, toggle 14.
     */
    static void fixedAnims() {
        uiAnim("cursor", frame(4, DARK, 2, 2, 9, 9, WHITE, 4, 4, 5, 5), frame(4, DARK, 3, 3, 9, 9, WHITE, 5, 5, 5, 5));
        uiAnim("trail", frame(1, LGREY, -2, -2, 4, 4));
        uiAnim("lock", frame(1, DARK, -5, -5, 10, 10, RED, -3, -3, 6, 6));
        uiAnim("up", frame(1, GREEN, -1, -3, 2, 2, GREEN, -2, -1, 4, 2, GREEN, -3, 1, 6, 2));
        uiAnim("down", frame(1, RED, -3, -3, 6, 2, RED, -2, -1, 4, 2, RED, -1, 1, 2, 2));
        int[] icons = { GREEN, BLUE, RED, PURPLE };
        for (int i = 0; i < 4; i++) uiAnim("status" + i, frame(1, DARK, -5, -5, 10, 10, icons[i], -4, -4, 8, 8));
        uiAnim("markHero", frame(1, WHITE, -1, -1, 3, 3));
        uiAnim("markOther", frame(1, RED, -1, -1, 3, 3));
        int[][] refresh = new int[4][];
        // Four frames of 2 ticks each; the yellow strip grows by 34 px per frame, from 34 to 136,
        // and the last frame covers the whole 136 px bar.
        for (int f = 0; f < 4; f++) refresh[f] = frame(2, GREY, -68, -12, 136, 24, YELLOW, -68, -12, 34 * (f + 1), 24);
        uiAnim("refresh", refresh);
        int[] slots = { GREY, -68, -12, 136, 24 };
        // Six dark 20 px squares on a 22 px pitch: x runs from -66 to 44, so the last one ends at
        // 64, inside the bar's -68..68.
        for (int i = 0; i < 6; i++) slots = cat(slots, new int[] { DARK, -66 + i * 22, -10, 20, 20 });
        uiAnim("slotbar", frame(1, slots));
        // Four 18 x 18 outlines around the centre: above, left, below and right.
        uiAnim("dpad", frame(1, cat(outlineRects(WHITE, -9, -27, 18, 18), outlineRects(WHITE, -27, -9, 18, 18),
            outlineRects(WHITE, -9, 9, 18, 18), outlineRects(WHITE, 9, -9, 18, 18))));
        uiAnim("toggle", frame(1, CELL, -10, -10, 20, 20, YELLOW, -4, -4, 8, 8));
    }

    // ------------------------------------------------------------------ UI forms (uiform.bin)
    static final int FORMS = 28;
    @SuppressWarnings("unchecked")
    static List<short[]>[] forms = new List[FORMS];

    /**
     * Forms 3, 4, 5, 7, 21 and 22 keep their rects as written. Every other form has its rects
     * stored 80 px further left and 48 px lower, so a page at (56, 54) is stored as (-24, 102).
     */
    static boolean shifted(int f) { return !(f == 3 || f == 4 || f == 5 || f == 7 || f == 21 || f == 22); }

    /**
     * Defines block (form f, part p) at screen rect x,y,w,h. anim < 0: not drawn. hl: drawEffect draws
     * an outline highlight. scroll: 0 line, 1 block, 2 plain. frame -1 = animated.
     */
    static void B(int f, int p, int x, int y, int w, int h, int anim, boolean hl, int scroll, int frame) {
        List<short[]> l = forms[f];
        while (l.size() <= p) l.add(empty(l.size()));
        short[] b = l.get(p);
        // b[2] is 0 for a drawn block and -1 for a hidden one; b[3] holds the anim id, and 0 when
        // hidden.
        b[2] = (short) (anim >= 0 ? 0 : -1);
        b[3] = (short) Math.max(anim, 0);
        b[4] = (short) frame;
        b[9] = (short) (shifted(f) ? x - 80 : x);
        b[10] = (short) (shifted(f) ? y + 48 : y);
        b[11] = (short) w;
        b[12] = (short) h;
        b[13] = (short) scroll;
        // A highlight sets b[15] to 0 and registers, in b[16], a HILITE outline sized to the
        // block.
        b[15] = (short) (hl ? 0 : -1);
        b[16] = (short) (hl ? O(HILITE, w, h) : 0);
    }

    /**
     * An undefined part: 18 shorts, holding its own index in b[0], a 1 x 1 rect, scroll 2, and -1
     * in b[2], b[14] and b[15].
     */
    static short[] empty(int p) {
        short[] b = new short[18];
        b[0] = (short) p; b[2] = -1; b[11] = 1; b[12] = 1; b[13] = 2; b[14] = -1; b[15] = -1;
        return b;
    }

    // shorthands: drawn panel, highlightable cell, drawn text field, invisible text rect
    static void pan(int f, int p, int c, int x, int y, int w, int h) { B(f, p, x, y, w, h, P(c, w, h), false, 2, 0); }
    static void cell(int f, int p, int x, int y, int w, int h) { B(f, p, x, y, w, h, P(CELL, w, h), true, 2, 0); }
    static void fld(int f, int p, int x, int y, int w, int h, int s) { B(f, p, x, y, w, h, P(FIELD, w, h), false, s, 0); }
    static void txt(int f, int p, int x, int y, int w, int h, int s) { B(f, p, x, y, w, h, -1, false, s, 0); }
    /**
     * Covers the whole content area, x 56..348 and y 54..204.
     */
    static void page(int f) { pan(f, 0, PANEL, 56, 54, 292, 150); }
    static void grid(int f, int first, int n, int cols, int x, int y, int size, int step) {
        // Cell i sits at column i % cols and row i / cols. In grid(2, 26, 12, 6, 60, 154, 22, 24),
        // part 37 (i = 11) lands at x 60 + 5 * 24 = 180 and y 154 + 24 = 178.
        for (int i = 0; i < n; i++) cell(f, first + i, x + (i % cols) * step, y + (i / cols) * step, size, size);
    }

    static void buildUi() {
        fixedAnims();
        // Every form starts with an empty part 0, so forms that never define part 0 still have
        // one.
        for (int f = 0; f < FORMS; f++) { forms[f] = new ArrayList<>(); forms[f].add(empty(0)); }
        // Screen: top bar/HUD (form 17) on top, menu tabs at the left (form 0), menu pages in the
        // content area x 56..348, y 54..204; on-screen buttons in the corners.

        // 0: main menu tab column (6 tabs, up/down)
        pan(0, 0, CELL, 0, 52, 54, 98);
        // Six tabs on a 16 px pitch, starting at y 54.
        for (int i = 0; i < 6; i++) B(0, 1 + i, 2, 54 + i * 16, 50, 15, P(FIELD, 50, 15), true, 2, 0);

        // 1: hero attributes
        page(1);
        pan(1, 2, FIELD, 60, 58, 70, 90);
        txt(1, 24, 60, 150, 70, 12, 2);
        txt(1, 28, 60, 164, 70, 12, 2);
        for (int i = 0; i < 3; i++) {
            fld(1, 25 + i, 136, 58 + i * 24, 100, 12, 2);
            pan(1, 49 + i, GREY, 136, 71 + i * 24, 103, 7);
        }
        for (int k = 0; k < 5; k++) {
            // Two columns 50 px apart and rows 20 px apart; k = 4 lands at (246, 98).
            int x = 246 + (k % 2) * 50, y = 58 + (k / 2) * 20;
            fld(1, 29 + k, x, y, 30, 14, 2);
            B(1, 43 + k, x + 32, y, 14, 14, P(GREEN, 14, 14), true, 2, 0);
        }
        // Nine fields in a 3 x 3 grid, 70 px across and 22 px down.
        for (int k = 0; k < 9; k++) fld(1, 34 + k, 136 + (k % 3) * 70, 132 + (k / 3) * 22, 66, 16, 2);

        // 2: equipment (7 slots as a paper doll, 4 categories, 6x2 list, stats with arrows)
        page(2);
        // Screen positions of the seven equipment slots, parts 15..21 in order.
        int[][] doll = { { 88, 82 }, { 62, 106 }, { 62, 58 }, { 88, 58 }, { 114, 58 }, { 114, 106 }, { 88, 106 } };
        for (int i = 0; i < 7; i++) cell(2, 15 + i, doll[i][0], doll[i][1], 22, 22);
        for (int k = 0; k < 4; k++) B(2, 22 + k, 60 + k * 26, 134, 24, 14, P(FIELD, 24, 14), true, 2, 0);
        grid(2, 26, 12, 6, 60, 154, 22, 24);
        for (int i = 0; i < 7; i++) {
            fld(2, 38 + i, 220, 58 + i * 16, 80, 14, 2);
            txt(2, 45 + i, 304, 58 + i * 16, 12, 14, 2);
        }
        txt(2, 52, 206, 154, 6, 46, 2);

        // 3/4: item action menus, relative to the list cell centre (2 options, popping upwards)
        for (int f = 3; f <= 4; f++) {
            pan(f, 0, CELL, -20, -60, 44, 40);
            for (int k = 0; k < 2; k++) B(f, 2 + k, -18, -58 + k * 18, 40, 16, P(f == 3 ? FIELD : LGREY, 40, 16), true, 2, 0);
        }
        // 5: unequip menu, relative to the equipment slot centre
        pan(5, 0, CELL, 12, -10, 44, 40);
        for (int k = 0; k < 2; k++) B(5, 2 + k, 14, -8 + k * 18, 40, 16, P(FIELD, 40, 16), true, 2, 0);
        // 7: pose sub-menu, relative to its anchor
        pan(7, 0, CELL, 0, -2, 44, 40);
        for (int k = 0; k < 2; k++) B(7, 2 + k, 2, k * 18, 40, 16, P(LGREY, 40, 16), true, 2, 0);

        // 6: companions (2 category tabs, 4 rows)
        page(6);
        for (int k = 0; k < 2; k++) B(6, 9 + k, 60 + k * 64, 58, 60, 14, P(FIELD, 60, 14), true, 2, 0);
        for (int i = 0; i < 4; i++) {
            cell(6, 11 + i, 60, 76 + i * 30, 22, 22);
            fld(6, 15 + i, 86, 76 + i * 30, 100, 12, 0);
            pan(6, 24 + i, GREY, 86, 90 + i * 30, 100, 6);
        }
        fld(6, 23, 194, 58, 150, 142, 1);

        // 8: pets (4 pet cells, 3 skill rows)
        page(8);
        pan(8, 2, FIELD, 60, 58, 40, 40);
        grid(8, 13, 4, 4, 106, 58, 24, 28);
        fld(8, 20, 106, 86, 50, 12, 2);
        fld(8, 21, 160, 86, 50, 12, 2);
        fld(8, 30, 214, 86, 40, 12, 2);
        pan(8, 34, GREY, 106, 100, 148, 6);
        for (int i = 0; i < 3; i++) {
            cell(8, 17 + i, 60, 110 + i * 30, 22, 22);
            fld(8, 23 + i, 86, 110 + i * 30, 100, 12, 0);
            pan(8, 35 + i, GREY, 86, 124 + i * 30, 100, 6);
        }
        fld(8, 29, 194, 110, 150, 90, 1);
        // 22: pet pop-up menu, relative to the pet cell centre; drawn with drawAnimAt, so offsets are baked in
        B(22, 1, -22, 14, 48, 76, A(CELL, -22, 14, 48, 76), false, 2, 0);
        for (int k = 0; k < 4; k++) B(22, 2 + k, -20, 16 + k * 18, 44, 16, A(FIELD, -20, 16 + k * 18, 44, 16), true, 2, 0);
        B(22, 6, -20, 16, 44, 16, A(LGREY, -20, 16, 44, 16), true, 2, 0);

        // 9: bestiary list (8 rows)
        page(9);
        for (int i = 0; i < 8; i++) {
            B(9, 13 + i, 60, 58 + i * 18, 200, 16, P(FIELD, 200, 16), true, 2, 0);
            txt(9, 21 + i, 60, 58 + i * 18, 200, 16, 0);
        }
        // 10: bestiary detail
        page(10);
        pan(10, 3, FIELD, 60, 58, 40, 40);
        fld(10, 12, 106, 58, 140, 14, 0);
        fld(10, 14, 250, 58, 90, 14, 2);
        fld(10, 13, 106, 76, 238, 14, 0);
        fld(10, 15, 106, 94, 238, 14, 0);
        fld(10, 16, 60, 112, 284, 88, 1);

        // 11: settings (parts 1..8 and 10 are drawn with drawAnimAt at 0,0: baked screen offsets)
        B(11, 1, 56, 54, 292, 150, A(PANEL, 56, 54, 292, 150), false, 2, 0);
        B(11, 2, 60, 56, 284, 2, A(CELL, 60, 56, 284, 2), false, 2, 0);
        B(11, 3, 60, 196, 284, 2, A(CELL, 60, 196, 284, 2), false, 2, 0);
        // Five settings rows, 26 px apart.
        for (int i = 0; i < 5; i++) B(11, 4 + i, 60, 60 + i * 26, 150, 20, A(FIELD, 60, 60 + i * 26, 150, 20), true, 2, 0);
        pan(11, 9, YELLOW, 216, 62, 16, 16);
        B(11, 10, 216, 140, 16, 16, A(GREEN, 216, 140, 16, 16), true, 2, 0);
        txt(11, 11, 216, 118, 100, 8, 2);
        txt(11, 12, 216, 92, 100, 8, 2);
        // 12: achievement list overlay, 13: achievement detail
        pan(12, 0, PANEL, 150, 56, 196, 146);
        for (int i = 0; i < 8; i++) {
            B(12, 13 + i, 154, 60 + i * 17, 188, 16, P(FIELD, 188, 16), true, 2, 0);
            txt(12, 21 + i, 154, 60 + i * 17, 188, 16, 0);
        }
        pan(13, 0, PANEL, 150, 56, 196, 146);
        fld(13, 9, 156, 60, 184, 16, 0);
        fld(13, 10, 156, 80, 184, 56, 1);
        fld(13, 11, 156, 140, 184, 56, 1);

        // 14: crafting (3 tabs, 6x2 recipes, product values, materials)
        page(14);
        for (int k = 0; k < 3; k++) B(14, 16 + k, 60 + k * 46, 58, 44, 14, P(FIELD, 44, 14), true, 2, 0);
        grid(14, 19, 12, 6, 60, 76, 22, 24);
        fld(14, 31, 208, 58, 136, 14, 0);
        for (int k = 0; k < 3; k++) fld(14, 32 + k, 208 + k * 44, 76, 42, 12, 2);
        fld(14, 37, 208, 90, 42, 12, 2);
        for (int m = 0; m < 4; m++) {
            pan(14, 10 + m, CELL, 208, 106 + m * 24, 22, 22);
            // Skipped for m == 2, because 35 + 2 is part 37, the field defined just above, and txt
            // would overwrite it.
            if (m != 2) txt(14, 35 + m, 312, 112 + m * 24, 32, 12, 2);
            fld(14, 39 + m, 232, 112 + m * 24, 78, 12, 0);
        }
        for (int m = 4; m < 6; m++) {
            // Two more material rows at the left, reusing parts 14, 15, 43 and 44.
            pan(14, 10 + m, CELL, 60, 130 + (m - 4) * 24, 22, 22);
            fld(14, 39 + m, 84, 136 + (m - 4) * 24, 110, 12, 0);
        }

        // 15: task list (2 tabs, 8 rows, detail box 31 drawn by code)
        page(15);
        for (int k = 0; k < 2; k++) B(15, 12 + k, 60 + k * 74, 58, 70, 14, P(FIELD, 70, 14), true, 2, 0);
        for (int i = 0; i < 8; i++) {
            B(15, 14 + i, 60, 76 + i * 16, 140, 15, P(FIELD, 140, 15), true, 2, 0);
            txt(15, 22 + i, 60, 76 + i * 16, 140, 15, 2);
        }
        txt(15, 31, 204, 58, 140, 142, 1);

        // 16: exchange list (7 rows; parts 1..4 and 34..40 drawn one by one)
        pan(16, 1, PANEL, 56, 54, 292, 150);
        pan(16, 2, CELL, 60, 58, 284, 14);
        pan(16, 3, FIELD, 60, 74, 284, 114);
        pan(16, 4, CELL, 60, 188, 284, 14);
        for (int i = 0; i < 7; i++) {
            txt(16, 12 + i, 62, 74 + i * 16, 16, 16, 2);
            txt(16, 19 + i, 82, 74 + i * 16, 150, 16, 0);
            txt(16, 26 + i, 236, 74 + i * 16, 96, 16, 2);
            pan(16, 34 + i, CELL, 62, 89 + i * 16, 270, 1);
        }
        txt(16, 33, 160, 188, 180, 14, 0);
        txt(16, 41, 336, 74, 6, 112, 2);

        // 17: top bar / HUD
        B(17, 2, 0, 0, 140, 32, P(NAVY, 140, 32), false, 2, 0);
        txt(17, 8, 2, 2, 20, 12, 2);
        txt(17, 19, 2, 16, 20, 14, 2);
        txt(17, 4, 24, 3, 112, 7, 2);
        txt(17, 5, 24, 11, 112, 7, 2);
        txt(17, 6, 24, 19, 112, 5, 2);
        txt(17, 7, 24, 25, 112, 5, 2);
        txt(17, 10, 0, 34, 140, 16, 2);
        B(17, 1, 146, 0, 136, 24, SLOTBAR, false, 2, 0);
        // The texts line up with the slot bar's squares: the bar's anchor is 146 + 68 = 214, and
        // square i starts at 214 - 66 + 22i = 148 + 22i.
        for (int i = 0; i < 6; i++) txt(17, 11 + i, 148 + i * 22, 2, 20, 20, 2);
        // The same rect as part 1, drawn with the four-frame REFRESH anim; frame -1 marks it as
        // animated.
        B(17, 20, 146, 0, 136, 24, REFRESH, false, 2, -1);
        B(17, 21, 284, 2, 20, 20, TOGGLE, false, 2, 0);
        txt(17, 17, 357, 2, 41, 30, 2);
        B(17, 3, 355, 0, 45, 34, O(LGREY, 45, 34), false, 2, 0);
        // Resources and gold in a column at the right edge, clear of the menu pages (x 56..348).
        pan(17, 30, NAVY, 350, 36, 50, 54);
        int[] resCol = { YELLOW, CYAN, GREEN, HILITE };
        for (int k = 0; k < 4; k++) {
            int x = 352, y = 39 + k * 13;
            pan(17, 22 + k, resCol[k], x, y, 8, 8);
            txt(17, 26 + k, x + 10, y - 2, 36, 12, 2);
        }
        txt(17, 18, 146, 28, 150, 26, 2);
        txt(17, 31, 148, 30, 14, 12, 2);
        txt(17, 32, 164, 30, 22, 12, 2);
        txt(17, 34, 188, 30, 104, 12, 0);
        txt(17, 33, 164, 44, 128, 7, 2);
        txt(17, 35, 125, 26, 150, 24, 2);
        txt(17, 36, 140, 34, 120, 7, 2);
        // The 54 x 54 pad's centre is (27, 177). Parts 42..45 are its 18 x 18 arrows: above at
        // (18, 150), left at (0, 168), below at (18, 186), right at (36, 168), matching the dpad
        // outlines.
        B(17, 37, 0, 150, 54, 54, DPAD, false, 2, 0);
        B(17, 38, 352, 142, 44, 44, O(WHITE, 44, 44), false, 2, 0);
        B(17, 39, 356, 100, 40, 36, O(WHITE, 40, 36), false, 2, 0);
        // The two soft buttons, 30 x 18 each, at the bottom corners; the right one reaches x 400
        // and y 225.
        B(17, 40, 0, 207, 30, 18, O(WHITE, 30, 18), false, 2, 0);
        B(17, 41, 370, 207, 30, 18, O(WHITE, 30, 18), false, 2, 0);
        txt(17, 42, 18, 150, 18, 18, 2);
        txt(17, 43, 0, 168, 18, 18, 2);
        txt(17, 44, 18, 186, 18, 18, 2);
        txt(17, 45, 36, 168, 18, 18, 2);

        // 18: shop (3 tabs, 6x2 goods), 19: quantity dialog
        page(18);
        for (int k = 0; k < 3; k++) B(18, 11 + k, 60 + k * 46, 58, 44, 14, P(FIELD, 44, 14), true, 2, 0);
        grid(18, 14, 12, 6, 60, 76, 22, 24);
        fld(18, 9, 208, 58, 64, 14, 2);
        fld(18, 8, 276, 58, 64, 14, 2);
        fld(18, 27, 208, 76, 136, 124, 1);
        pan(19, 0, PANEL, 130, 70, 140, 92);
        // An outline drawn over the same rect as panel part 0.
        B(19, 1, 130, 70, 140, 92, O(CELL, 140, 92), false, 2, 0);
        for (int k = 0; k < 4; k++) fld(19, 2 + k, 140, 74 + k * 20, 120, 16, 2);

        // 20: pet skill shop (6x2)
        page(20);
        grid(20, 11, 12, 6, 60, 76, 22, 24);
        fld(20, 8, 60, 128, 80, 14, 2);
        fld(20, 24, 208, 58, 136, 142, 1);

        // 21: shared sprites drawn at explicit points (rects unused)
        B(21, 2, 0, 0, 9, 9, CURSOR, false, 2, -1);
        B(21, 3, 0, 0, 4, 4, TRAIL, false, 2, 0);
        B(21, 4, 0, 0, 10, 10, LOCK, false, 2, 0);
        B(21, 5, 0, 0, 6, 6, UP, false, 2, 0);
        B(21, 6, 0, 0, 6, 6, DOWN, false, 2, 0);
        for (int i = 0; i < 4; i++) B(21, 7 + i, 0, 0, 10, 10, ICON0 + i, false, 2, 0);
        B(21, 11, 0, 0, 3, 3, MARK_HERO, false, 2, 0);
        B(21, 12, 0, 0, 3, 3, MARK_OTHER, false, 2, 0);

        // 23: pet storage (4 pets, 6x2 stored)
        page(23);
        grid(23, 15, 4, 4, 60, 58, 24, 28);
        grid(23, 19, 12, 6, 60, 100, 24, 26);
        fld(23, 31, 220, 58, 60, 14, 2);
        fld(23, 32, 284, 58, 56, 14, 2);
        pan(23, 35, GREY, 220, 78, 120, 6);

        // 25: title screen touch rects (soft keys)
        txt(25, 38, 0, 207, 30, 18, 2);
        // The same rects as HUD parts 40 and 41.
        txt(25, 39, 370, 207, 30, 18, 2);

        // 27: help menu
        pan(27, 0, PANEL, 110, 54, 180, 150);
        fld(27, 5, 120, 58, 160, 16, 2);
        for (int i = 0; i < 6; i++) fld(27, 6 + i, 120, 78 + i * 20, 160, 18, 0);
    }

    /**
     * Layout, in big-endian shorts: 0, the form count, then for each form its part count followed
     * by each block's 18 values. A form of n parts takes 2 + 36n bytes.
     */
    static byte[] uiformBytes() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeShort(0); // no names
        out.writeShort(FORMS);
        for (List<short[]> f : forms) {
            out.writeShort(f.size());
            for (short[] b : f) for (short s : b) out.writeShort(s);
        }
        return bo.toByteArray();
    }

    // ------------------------------------------------------------------ actor models (1..4)
    static final int[][] BODY = { {}, { 16, 30, BLUE }, { 20, 20, GREEN }, { 40, 40, PURPLE }, { 12, 12, YELLOW } };

    static List<Anim> actorAnims(int model) {
        List<Anim> list = new ArrayList<>();
        int bw = BODY[model][0], bh0 = BODY[model][1], col = BODY[model][2];
        // 12 states x 4 levels x 4 facings gives 192 anims per model, stored at index s * 16 + lv
        // * 4 + face.
        for (int s = 0; s < 12; s++) for (int lv = 0; lv < 4; lv++) for (int face = 0; face < 4; face++) {
            // Defaults: 2 frames of 6 ticks with no move; the switch overrides these for the
            // listed states.
            int n = 2, dur = 6, move = 0;
            switch (s) {
                case 1: n = 4; dur = 2; move = model == 1 ? 0 : 2; break;
                case 5: n = 5; dur = 2; break;
                case 6: n = 3; dur = 3; move = 2; break;
                case 8: n = 6; dur = 4; break;
                case 9: n = 4; dur = 2; move = model == 1 ? 6 : 3; break;
                case 10: n = 6; dur = 2; break;
                case 11: n = 4; dur = 2; break;
            }
            Anim a = new Anim();
            // Only state 1 gets a step of 3.
            a.step = s == 1 ? 3 : 0;
            for (int fr = 0; fr < n; fr++) {
                // The event flag is set on frame 2 of state 5, on frame 3 of state 10, and on
                // frames 1 and 3 of state 11 at level 2 or above.
                int ev = (s == 5 && fr == 2) || (s == 10 && fr == 3) || (s == 11 && lv >= 2 && (fr == 1 || fr == 3)) ? 1 : 0;
                // State 8 shrinks the body, with a floor of 2. For model 1 (height 30, 6 frames)
                // the heights are 30, 25, 20, 15, 10, 5.
                int bh = s == 8 ? Math.max(2, bh0 * (n - fr) / n) : bh0;
                int bob = (s == 0 || s == 1 || s == 9) && fr % 2 == 1 ? -1 : 0;
                int c = s == 8 ? GREY : s == 6 && fr % 2 == 0 ? RED : col;
                // The body's bottom edge sits at y 0, so the anchor marks its feet; the eye line
                // is a quarter of the way down.
                int top = -bh + bob, eye = top + bh / 4;
                int[] r = { c, -bw / 2, top, bw, bh };
                // One 4 x 4 nub per facing: left of the body, right of it, above the top, or
                // centred at eye height.
                int[][] nub = { { -bw / 2 - 4, eye }, { bw / 2, eye }, { -2, top - 4 }, { -2, eye } };
                r = cat(r, new int[] { DARK, nub[face][0], nub[face][1], 4, 4 });
                if (s == 5 || s == 10 || s == 11) {
                    // The weapon grows frame by frame. Model 1 (width 16) at level 0 in state 5
                    // has len 8 + 6 = 14, so reach over its 5 frames is 4, 5, 8, 11, 14.
                    int len = bw / 2 + 6 + lv * 4, reach = Math.max(4, len * (fr + 1) / n);
                    int wc = s == 5 ? WHITE : s == 10 ? CYAN : HILITE, mid = top + bh / 2 - 2;
                    int[][] wpn = { { -bw / 2 - reach, mid, reach, 4 }, { bw / 2, mid, reach, 4 },
                        { -2, top - reach, 4, reach }, { -2, -4, 4, reach } };
                    r = cat(r, new int[] { wc, wpn[face][0], wpn[face][1], wpn[face][2], wpn[face][3] });
                }
                int[] f = frame(dur, r);
                // Overwrites the zeros that frame() left in the event and move slots.
                f[1] = ev;
                f[2] = move;
                a.frames.add(f);
            }
            list.add(a);
        }
        return list;
    }

    /**
     * Layout: the sheet name as UTF, then the anim count; each anim has step and frame count; each
     * frame has a duration byte, an event byte, a move short and a part count, then 6 shorts per
     * part (sx, sy, w, h, dx, dy). writeByte keeps only the low 8 bits of a duration.
     */
    static byte[] modelBytes(Sheet sheet, List<Anim> anims) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeUTF(sheet.name);
        out.writeShort(anims.size());
        for (Anim a : anims) {
            out.writeShort(a.step);
            out.writeShort(a.frames.size());
            for (int[] f : a.frames) {
                List<int[]> parts = new ArrayList<>();
                for (int i = 3; i < f.length; i += 5) {
                    // Finds colour c's band cell in the sheet: on UI, RED (6) starts at (0, 192),
                    // and on ACT at (128, 64).
                    int c = f[i], sx = (c % sheet.cols) * sheet.cw, sy = (c / sheet.cols) * sheet.ch;
                    // split big rects into pieces that fit in one colour band
                    for (int y = 0; y < f[i + 4]; y += sheet.ch) for (int x = 0; x < f[i + 3]; x += sheet.cw)
                        parts.add(new int[] { sx, sy, Math.min(sheet.cw, f[i + 3] - x), Math.min(sheet.ch, f[i + 4] - y),
                            f[i + 1] + x, f[i + 2] + y });
                }
                // A rect bigger than a band cell is cut into cell-sized pieces. A 292 x 150 UI
                // panel gives widths 128, 128, 36 times heights 64, 64, 22, so 9 parts.
                out.writeByte(f[0]);
                out.writeByte(f[1]);
                out.writeShort(f[2]);
                out.writeShort(parts.size());
                for (int[] p : parts) for (int v : p) out.writeShort(v);
            }
        }
        return bo.toByteArray();
    }

    static byte[] modelsBytes() throws IOException {
        // Model 0 is the UI sheet; models 1..4 are the actors, on the ACT sheet.
        byte[][] models = new byte[5][];
        models[0] = modelBytes(UI, uiAnims);
        for (int m = 1; m <= 4; m++) models[m] = modelBytes(ACT, actorAnims(m));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeShort(models.length);
        // Writes five start offsets plus the end offset, all counted from the first model byte, so
        // the last one is the total length.
        int off = 0;
        for (byte[] m : models) { out.writeInt(off); off += m.length; }
        out.writeInt(off);
        for (byte[] m : models) out.write(m);
        return bo.toByteArray();
    }

    // ------------------------------------------------------------------ map.bin
    static final int MW = 60, MH = 40;
    // tile set cells: 0 grass, 1 path, 2 water, 3 wall, 4 rock, 5 flowers
    static final int GRASS = 0, PATH = 1, WATER = 2, WALL = 3, ROCK = 4, FLOWERS = 5, GRASS_M = 6;

    /**
     * Layout: an entry count byte, count + 1 int offsets counted from the first entry byte, then
     * the entries. The count byte limits a section to 255 entries.
     */
    static byte[] section(byte[]... entries) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeByte(entries.length);
        int off = 0;
        for (byte[] e : entries) { out.writeInt(off); off += e.length; }
        out.writeInt(off);
        for (byte[] e : entries) out.write(e);
        return bo.toByteArray();
    }

    static byte[] mapBytes() throws IOException {
        byte[] map = new byte[MW * MH], build = new byte[MW * MH], data = new byte[MW * MH];
        // Every cell of the build layer is -1.
        Arrays.fill(build, (byte) -1);
        int[][] rocks = { { 22, 28 }, { 46, 8 }, { 52, 30 }, { 14, 32 }, { 36, 16 }, { 20, 4 } };
        for (int y = 0; y < MH; y++) for (int x = 0; x < MW; x++) {
            // Base tile: FLOWERS where (7x + 13y) % 17 == 0, otherwise GRASS_M where (x + y) % 5
            // == 0, otherwise GRASS. Later rules override it in order (path, water, rock, wall),
            // so the border always wins; (0, 0) starts as flowers but ends as wall.
            int t = (x * 7 + y * 13) % 17 == 0 ? FLOWERS : (x + y) % 5 == 0 ? GRASS_M : GRASS, d = 0;
            if (y == 10 || x == 30) t = PATH;
            // Water fills the ellipse centred on (42, 26) with radii 7 and 5 tiles, and data is 1
            // there.
            double px = (x - 42) / 7.0, py = (y - 26) / 5.0;
            if (px * px + py * py <= 1) { t = WATER; d = 1; }
            // Each rock covers 3 x 2 tiles except its lower-right one: {22, 28} covers x 22..24, y
            // 28..29 without (24, 29), 5 tiles in all.
            for (int[] r : rocks) if (x >= r[0] && x < r[0] + 3 && y >= r[1] && y < r[1] + 2 && (x != r[0] + 2 || y != r[1] + 1)) { t = ROCK; d = 1; }
            if (x == 0 || y == 0 || x == MW - 1 || y == MH - 1) { t = WALL; d = 1; }
            map[y * MW + x] = (byte) t;
            data[y * MW + x] = (byte) d;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // Header: width and height in tiles, tile size 16 x 16, two zero indexes, then the tile,
        // build and data layers of 2400 bytes each.
        o.writeShort(MW); o.writeShort(MH); o.writeByte(16); o.writeByte(16);
        o.writeByte(0); o.writeByte(0); // layerIndex, buildIndex
        o.write(map); o.write(build); o.write(data);
        byte[] mapEntry = bo.toByteArray();

        bo = new ByteArrayOutputStream(); o = new DataOutputStream(bo);
        o.writeByte(1); o.writeShort(0); // one point: tile set 0
        o.writeShort(0);                 // its id list is empty
        o.writeByte(6);                  // tileRefs: (set, cell) pairs
        for (int i = 0; i < 6; i++) { o.writeByte(0); o.writeByte(i); }
        o.writeByte(7);                  // tileFrames: (ref, transform) pairs
        for (int i = 0; i < 6; i++) { o.writeByte(i); o.writeByte(0); }
        // As the seventh pair, this is frame index 6, the value GRASS_M written into the map
        // layer.
        o.writeByte(GRASS); o.writeByte(2); // mirrored grass
        byte[] dataEntry = bo.toByteArray();

        bo = new ByteArrayOutputStream(); o = new DataOutputStream(bo);
        o.writeByte(1); o.writeShort(0); o.writeShort(0);
        o.writeByte(0); o.writeByte(0);  // no build tiles
        byte[] buildEntry = bo.toByteArray();

        bo = new ByteArrayOutputStream(); o = new DataOutputStream(bo);
        // Six cells, one for each 16 px cell of tiles.png.
        o.writeUTF("tiles"); o.writeShort(6);
        byte[] tileSet = bo.toByteArray();

        bo = new ByteArrayOutputStream(); o = new DataOutputStream(bo);
        byte[] maps = section(mapEntry);
        o.writeByte(1); o.writeInt(0); o.writeInt(maps.length); // top table: read but unused by TileMap
        o.write(maps);
        o.write(section(dataEntry));
        o.write(section(buildEntry));
        o.writeInt(0); o.writeInt(tileSet.length); // Game.tileSetCount (1) + 1 offsets
        o.write(tileSet);
        return bo.toByteArray();
    }

    // ------------------------------------------------------------------ images
    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static void fill(BufferedImage im, int x, int y, int w, int h, int argb) {
        // Sets each pixel with setRGB, so the rect must lie inside the image.
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) im.setRGB(i, j, argb);
    }

    /**
     * Halves each channel and makes it opaque: 0x4C9A3C becomes 0x264D1E. The masks also drop any
     * alpha bits in the input.
     */
    static int darker(int rgb) { return 0xFF000000 | ((rgb >> 17 & 0x7F) << 16) | ((rgb >> 9 & 0x7F) << 8) | (rgb >> 1 & 0x7F); }

    static void save(BufferedImage im, String name) throws IOException {
        ImageIO.write(im, "png", new File(RES, "img/" + name + ".png"));
        System.out.println("img/" + name + ".png " + im.getWidth() + "x" + im.getHeight());
    }

    static BufferedImage bands(Sheet s) {
        // Rows are rounded up: 16 colours in 2 columns gives 8 rows, in 4 columns gives 4.
        BufferedImage im = img(s.cw * s.cols, s.ch * ((PAL.length + s.cols - 1) / s.cols));
        for (int c = 0; c < PAL.length; c++) fill(im, (c % s.cols) * s.cw, (c / s.cols) * s.ch, s.cw, s.ch, 0xFF000000 | PAL[c]);
        return im;
    }

    static void images() throws IOException {
        save(bands(UI), "ui");
        save(bands(ACT), "models");

        // One base colour per tile cell; cell 5 reuses the grass colour and gets yellow dots
        // below.
        int[] tileCol = { 0x4C9A3C, 0xB08850, 0x3070C0, 0x707070, 0x5A5048, 0x4C9A3C };
        BufferedImage t = img(16 * 6, 16);
        for (int k = 0; k < 6; k++) {
            fill(t, k * 16, 0, 16, 16, 0xFF000000 | tileCol[k]);
            int d = darker(tileCol[k]);
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
                // Each cell gets its own pattern of darker pixels: speckles, stripes, brick lines
                // or a rim.
                boolean on = switch (k) {
                    case 0 -> (x * 3 + y * 5) % 11 == 0;
                    case 1 -> (x + y * 3) % 7 == 0;
                    case 2 -> y % 5 == 0 && (x + y) % 8 < 4;
                    case 3 -> y % 8 == 7 || (x + (y / 8) * 8) % 16 == 0;
                    case 4 -> x == 0 || y == 0 || x == 15 || y == 15 || (x * y) % 9 == 4;
                    default -> (x * 3 + y * 5) % 11 == 0;
                };
                if (on) t.setRGB(k * 16 + x, y, d);
            }
            // Cell 5 starts at x 80 (5 x 16); its four 2 x 2 yellow dots set it apart from plain
            // grass.
            if (k == 5) for (int[] p : new int[][] { { 3, 4 }, { 10, 2 }, { 6, 11 }, { 12, 12 } }) fill(t, 80 + p[0], p[1], 2, 2, 0xFFF0E040);
        }
        save(t, "tiles");

        BufferedImage cloud = img(48, 72);
        for (int y = 0; y < 72; y++) for (int x = 0; x < 48; x++) {
            double dx = (x - 23.5) / 24, dy = (y - 35.5) / 36;
            // A translucent ellipse that fills the 48 x 72 image.
            if (dx * dx + dy * dy <= 1) cloud.setRGB(x, y, 0xA0E0E0E0);
        }
        save(cloud, "cloud");

        BufferedImage ff = img(24, 13);
        fill(ff, 4, 4, 4, 5, 0xFFFFF060); fill(ff, 5, 3, 2, 7, 0xFFFFF060);
        fill(ff, 17, 5, 2, 3, 0xC0E0D040);
        save(ff, "firefly");

        BufferedImage bar = img(45, 21);
        // Strips from the top: red in rows 0..5, blue in 6..11, yellow in 12..15, green in 16..20.
        fill(bar, 0, 0, 45, 6, 0xFFD02020); fill(bar, 0, 6, 45, 6, 0xFF2050E0);
        fill(bar, 0, 12, 45, 4, 0xFFE0C020); fill(bar, 0, 16, 45, 5, 0xFF30B040);
        save(bar, "bar");

        BufferedImage boss = img(75, 24);
        fill(boss, 0, 0, 75, 24, 0xFF301010);
        // A gold border on the top, bottom and left edges only.
        fill(boss, 0, 0, 75, 2, 0xFFD0A030); fill(boss, 0, 22, 75, 2, 0xFFD0A030); fill(boss, 0, 0, 2, 24, 0xFFD0A030);
        save(boss, "bossHp");

        BufferedImage arrow = img(9, 6);
        // Row y covers x from y to 8 - y, so rows narrow to a point; the top row and both slanted
        // edges are dark.
        for (int y = 0; y < 6; y++) for (int x = y; x < 9 - y; x++)
            arrow.setRGB(x, y, x == y || x == 8 - y || y == 0 ? 0xFF2C0C0C : 0xFFF6F3DF);
        save(arrow, "arrow");

        // 256 icons of 16 x 16 in a 16 x 16 grid.
        BufferedImage icons = img(256, 256);
        for (int k = 0; k < 256; k++) {
            int ix = (k % 16) * 16, iy = (k / 16) * 16;
            // The hue steps by 37/256 per icon; saturation alternates on every row, and brightness
            // every two rows.
            int rgb = Color.HSBtoRGB(((k * 37) % 256) / 256f, 0.45f + 0.3f * ((k / 16) % 2), 0.95f - 0.25f * ((k / 32) % 2));
            fill(icons, ix, iy, 16, 16, rgb | 0xFF000000);
            int d = darker(rgb);
            fill(icons, ix, iy, 16, 1, d); fill(icons, ix, iy + 15, 16, 1, d);
            fill(icons, ix, iy, 1, 16, d); fill(icons, ix + 15, iy, 1, 16, d);
            // Draws the 8 bits of k as a 4 x 2 dot grid, highest bit first. k = 5 sets bits b = 5
            // and 7, so dots appear in columns 1 and 3 of the second row.
            for (int b = 0; b < 8; b++) if ((k >> (7 - b) & 1) != 0) fill(icons, ix + 2 + (b % 4) * 3, iy + 5 + (b / 4) * 4, 3, 3, d);
        }
        save(icons, "icons");
    }
}
