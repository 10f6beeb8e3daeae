import static org.junit.Assert.*;

import org.junit.Test;

/** The title, then fire starts a new game on the field. */
public class StartTest {
    @Test
    public void fireOnTheTitleStartsTheField() throws Exception {
        Emu.start();
        Emu.loop(true);
        Game.gotoScreen((byte)1);
        // Fire is pressed only once the title has reached state 1, so the press lands on the
        // title.
        Emu.waitFor(() -> Game.state == 1);
        Game.canvas.keyPressed(-5);
        Emu.waitFor(() -> Game.state == 3);
        Game.canvas.keyReleased(-5);
        assertEquals(12, Game.hero.data[0]);
        assertTrue("map loaded", TileMap.current.pixelWidth > 400 && TileMap.current.pixelHeight > 225);
        int monsters = 0;
        for (int i = 0; i < Game.actors.length; i++) {
            if (Game.actors[i] instanceof MonsterTurn) monsters++;
        }
        assertTrue(monsters >= 2);
        Thread.sleep(4 * Game.FRAME_MS);
        // The top bar's HP bar (form 17, part 4) is drawn from the red strip of the bar image.
        short[] hp = UiAnimTable.getRect(17, 4);
        // Reads 2 px in from the rect's right end and 2 px below its top, where the red strip
        // should show.
        int color = Emu.pixel(Emu.frame(), hp[0] + hp[2] - 2, hp[1] + 2);
        assertTrue("hp bar drawn, got " + Integer.toHexString(color), (color >> 16 & 0xff) > 0x80);
    }
}
