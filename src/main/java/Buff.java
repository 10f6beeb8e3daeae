import javax.microedition.lcdui.Graphics;

/**
 * One status on an actor. values: [0] status id, [1] type (1 harmful), [2] ticks left
 * (-1 never ends), [3] level, [4] ticks to the next periodic effect.
 */
public final class Buff {
    public short[] values = new short[5];

    public Buff(byte id, byte level, short time) {
        values[0] = id;
        // Any icon bit in column 1 makes the status type 1. The periodic countdown starts at 20
        // ticks.
        values[1] = (short)(GameData.statusDefs[id][1] != 0 ? 1 : 0);
        values[2] = time;
        values[3] = level;
        values[4] = 20;
    }

    public final boolean isType(short type) {
        return values[1] == type;
    }

    public final short getTime() {
        return values[2];
    }

    /** The status icon centred on (x, y). */
    public final void draw(Graphics g, int x, int y) {
        Game.drawIcon(g, GameData.statusDefs[values[0]][0], (short)x, (short)y);
    }
}
