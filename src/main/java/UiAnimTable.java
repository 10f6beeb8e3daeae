/*
 * Loads the UI animation table from a binary resource into static arrays, then draws its entries
 * through model 0. The file holds a name section and then a frame section; load must run first,
 * since init sets up the renderer and cache that every draw method uses. Each entry is 18 shorts:
 * slot 2 is the sprite id that gates drawing, 3 the sprite index, 4 the palette, 9 to 12 the
 * rectangle (x, y, width, height), 13 to 16 scroll, sound, effect and extra ids. Draw methods
 * centre the sprite in that rectangle, or on a given point.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class UiAnimTable {
    public static short[][][] frames;
    public static String[] names;
    public static short[][] offsets;
    public static Models renderer;
    /**
     * Holds two shorts per model sprite and is used in place of a palette id when an entry's
     * palette is -1. It is allocated once and keeps its contents across later init calls.
     */
    private static short[][] cache;

    /**
     * Any exception is printed and swallowed, so arrays already read before a failure stay
     * assigned and no error reaches the caller.
     */
    public static final void load(String path) {
        DataInputStream stream = null;

        try {
            // Resource lookup is anchored on this class (a system class such as String finds no game
            // resources on Java 9 and later), and the path is absolute from the jar root.
            stream = new DataInputStream(UiAnimTable.class.getResourceAsStream(path));
            // Order matters, because the stream holds the names section first and the frames
            // section after it.
            readNames(stream);
            readFrames(stream);
            init();
            stream.close();
        } catch (Exception error) {
            error.printStackTrace();
        }

    }

    /**
     * Loads model 0 and makes it the shared renderer. The cache is sized from that model's size
     * only on the first call.
     */
    public static final void init() {
        Game.loadModel((short)0);
        renderer = Models.instances[0];
        if (cache == null) {
            cache = new short[renderer.size][2];
        }

    }

    /**
     * Format per name: a short count, that many shorts of offsets, then the UTF name. The offsets
     * come before their name string.
     */
    private static void readNames(DataInputStream stream) throws IOException {
        names = new String[stream.readShort()];
        offsets = new short[names.length][];

        for(int i = 0; i < names.length; ++i) {
            short count = stream.readShort();
            offsets[i] = new short[count];

            for(short j = 0; j < offsets[i].length; ++j) {
                offsets[i][j] = stream.readShort();
            }

            names[i] = stream.readUTF();
        }

    }

    /**
     * Format: a short group count, then for each group a short item count followed by 18 shorts
     * per item.
     */
    private static void readFrames(DataInputStream stream) throws IOException {
        frames = new short[stream.readShort()][][];

        for(int i = 0; i < frames.length; ++i) {
            short count = stream.readShort();
            frames[i] = new short[count][];

            for(short j = 0; j < frames[i].length; ++j) {
                frames[i][j] = new short[18];

                for(byte k = 0; k < 18; ++k) {
                    frames[i][j][k] = stream.readShort();
                }

                // all groups except these get their rectangle shifted by (80, -48)
                if (i != 3 && i != 4 && i != 5 && i != 7 && i != 22 && i != 21) {
                    short[] frame = frames[i][j];
                    frame[9] += 80;
                    frame[10] -= 48;
                }
            }
        }

    }

    public static final short getSpriteId(int group, int item) {
        return frames[group][item][2];
    }

    public static final short getSpriteIndex(int group, int item) {
        return frames[group][item][3];
    }

    public static final short getPaletteId(int group, int item) {
        return frames[group][item][4];
    }

    /**
     * Returns a fresh copy of slots 9 to 12, or null when item is past the group's end. A negative
     * item still throws.
     */
    public static final short[] getRect(int group, int item) {
        short[] rect = new short[4];
        if (item >= frames[group].length) {
            return null;
        } else {
            System.arraycopy(frames[group][item], 9, rect, 0, 4);
            return rect;
        }
    }

    public static final short getCenterX(int group, int item) {
        // The width is halved by shift, so x=10 with width 31 gives 10 + 15 = 25.
        return (short)(frames[group][item][9] + (frames[group][item][11] >> 1));
    }

    public static final short getLeft(int group, int item) {
        return frames[group][item][9];
    }

    public static final short getRight(int group, int item) {
        return (short)(frames[group][item][9] + frames[group][item][11]);
    }

    public static final short getCenterY(int group, int item) {
        return (short)(frames[group][item][10] + (frames[group][item][12] >> 1));
    }

    public static final short getTop(int group, int item) {
        return frames[group][item][10];
    }

    public static final short getBottom(int group, int item) {
        return (short)(frames[group][item][10] + frames[group][item][12]);
    }

    public static final short getSoundId(int group, int item) {
        return frames[group][item][14];
    }

    public static final short getScrollType(int group, int item) {
        return frames[group][item][13];
    }

    public static final short getEffectId(int group, int item) {
        return frames[group][item][15];
    }

    public static final short getExtraId(int group, int item) {
        return frames[group][item][16];
    }

    /**
     * Item -1 only prints a message. An entry whose sprite id is negative is skipped silently
     * here, so drawAnimPos never reaches its own message when called through this method.
     */
    public static final void drawAnimOffset(Graphics graphics, short group, short item, short x, short y) {
        if (item != -1) {
            if (getSpriteId(group, item) < 0) {
                ;
            } else {
                drawAnimPos(graphics, group, item, x, y);
            }
        } else {
            System.out.println("ui数据已经被逻辑删除");
        }
    }

    public static final void drawAnimFrame(Graphics graphics, short group, short item) {
        if (item != -1) {
            if (getSpriteId(group, item) < 0) {
                ;
            } else {
                drawAnim(graphics, group, item);
            }
        } else {
            System.out.println("ui数据已经被逻辑删除");
        }
    }

    /**
     * Draws every entry of the group at its stored rectangle, with no offset.
     */
    public static final void drawAllFrames(Graphics graphics, short group) {
        for(short item = 0; item < frames[group].length; ++item) {
            drawAnimFrame(graphics, group, item);
        }

    }

    /**
     * Draws every entry of the group shifted by the same x and y.
     */
    public static final void drawAnimRow(Graphics graphics, short group, short x, short y) {
        for(short item = 0; item < frames[group].length; ++item) {
            drawAnimOffset(graphics, group, item, x, y);
        }

    }

    public static final void drawAnimPos(Graphics graphics, int group, int item, short x, short y) {
        short spriteId = getSpriteId(group, item);
        short spriteIndex = getSpriteIndex(group, item);
        short paletteId = getPaletteId(group, item);
        if (spriteId < 0) {
            System.out.println("动画ID不存在");
        } else {
            short[] rect = getRect(group, item);
            // This uses a shift to halve the size, while drawAnimCheck uses division. They differ
            // for odd negative sizes: -3 >> 1 is -2, but -3 / 2 is -1.
            int drawX = x + rect[0] + (rect[2] >> 1);
            int drawY = y + rect[1] + (rect[3] >> 1);
            if (paletteId == -1) {
                // A palette of -1 makes the draw use this sprite's two-short cache entry instead
                // of a palette id.
                renderer.draw(graphics, spriteIndex, cache[spriteIndex], drawX, drawY, false);
            } else {
                renderer.draw(graphics, spriteIndex, paletteId, drawX, drawY, false);
            }

        }
    }

    /**
     * Same as drawAnimPos, but the rectangle is taken as screen coordinates with no offset.
     */
    public static final void drawAnim(Graphics graphics, int group, int item) {
        short spriteId = getSpriteId(group, item);
        short spriteIndex = getSpriteIndex(group, item);
        short paletteId = getPaletteId(group, item);
        if (spriteId < 0) {
            System.out.println("动画ID不存在");
        } else {
            short[] rect;
            int drawX = (rect = getRect(group, item))[0] + (rect[2] >> 1);
            int drawY = rect[1] + (rect[3] >> 1);
            if (paletteId == -1) {
                renderer.draw(graphics, spriteIndex, cache[spriteIndex], drawX, drawY, false);
            } else {
                renderer.draw(graphics, spriteIndex, paletteId, drawX, drawY, false);
            }

        }
    }

    public static final boolean drawAnimCheck(Graphics graphics, int group, int item, short x, short y) {
        short spriteId = getSpriteId(group, item);
        short spriteIndex = getSpriteIndex(group, item);
        short paletteId = getPaletteId(group, item);
        if (spriteId < 0) {
            System.out.println("动画ID不存在");
            return false;
        } else {
            short[] rect = getRect(group, item);
            int drawX = x + rect[0] + rect[2] / 2;
            int drawY = y + rect[1] + rect[3] / 2;
            if (paletteId == -1) {
                renderer.draw(graphics, spriteIndex, cache[spriteIndex], drawX, drawY, false);
            } else {
                renderer.draw(graphics, spriteIndex, paletteId, drawX, drawY, false);
            }

            // Reads the cache entry after the draw. It returns true only when both shorts are
            // zero, and false for a negative sprite id.
            return cache[spriteIndex][0] == 0 && cache[spriteIndex][1] == 0;
        }
    }

    /**
     * Gated by the effect id in slot 15 instead of the sprite id, and draws the sprite named by
     * slot 16 at the entry's rectangle centre plus the offset.
     */
    public static final void drawEffectAt(Graphics graphics, short group, int item, short x, short y) {
        short effectId = getEffectId(group, item);
        short extraId = getExtraId(group, item);
        short paletteId = getPaletteId(group, item);
        if (effectId < 0) {
            System.out.println("动画ID不存在");
        } else {
            short[] rect = getRect(group, item);
            int drawX = x + rect[0] + rect[2] / 2;
            int drawY = y + rect[1] + rect[3] / 2;
            if (paletteId == -1) {
                renderer.draw(graphics, extraId, cache[extraId], drawX, drawY, false);
            } else {
                renderer.draw(graphics, extraId, paletteId, drawX, drawY, false);
            }

        }
    }

    /**
     * The same as drawEffectAt, without an offset.
     */
    public static final void drawEffect(Graphics graphics, short group, int item) {
        short effectId = getEffectId(group, item);
        short extraId = getExtraId(group, item);
        short paletteId = getPaletteId(group, item);
        if (effectId < 0) {
            System.out.println("动画ID不存在");
        } else {
            short[] rect;
            int drawX = (rect = getRect(group, item))[0] + rect[2] / 2;
            int drawY = rect[1] + rect[3] / 2;
            if (paletteId == -1) {
                renderer.draw(graphics, extraId, cache[extraId], drawX, drawY, false);
            } else {
                renderer.draw(graphics, extraId, paletteId, drawX, drawY, false);
            }

        }
    }

    /**
     * Centres on the given box rather than on the entry's rectangle. A box of (20, 40, 10, 6)
     * draws at (25, 43).
     */
    public static final void drawAnimWithBox(Graphics graphics, int group, int item, short[] box) {
        drawAnimAt(graphics, group, item, (short)(box[0] + (box[2] >> 1)), (short)(box[1] + (box[3] >> 1)));
    }

    /**
     * Draws at exactly x and y, ignoring the entry's rectangle. A negative sprite id goes to the
     * debug output and nothing is drawn.
     */
    public static final void drawAnimAt(Graphics graphics, int group, int item, short x, short y) {
        short spriteId = getSpriteId(group, item);
        short spriteIndex = getSpriteIndex(group, item);
        short paletteId = getPaletteId(group, item);
        if (spriteId < 0) {
            Debug.print("UIdata.drawUIAni(),aniID < 0 ; 请检查是否选中框关联");
        } else {
            if (paletteId == -1) {
                renderer.draw(graphics, spriteIndex, cache[spriteIndex], x, y, false);
            } else {
                renderer.draw(graphics, spriteIndex, paletteId, x, y, false);
            }

        }
    }
}
