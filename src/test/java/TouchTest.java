/*
 * Drives the game through pointer presses instead of keys and checks that each tap changes the
 * same state a key would: the title's sound question and menu, the in-play quick slots, arrows,
 * slot pages and soft buttons, and the way a popup or the pause takes a tap. It also checks how
 * rects treat their edges.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Taps do in each state what the keys do. */
public class TouchTest {
    /**
     * Only a press is sent, with no release; the one emulated frame lets the game handle it before
     * the caller asserts.
     */
    private static void tap(int x, int y) {
        Game.canvas.pointerPressed(x, y);
        Emu.run(1);
    }

    /**
     * Taps the centre of an {x, y, w, h} rect; {0, 207, 30, 18} gives the point (15, 216).
     */
    private static void tap(short[] r) {
        tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    @Test
    public void tapsLeadThroughTheTitleIntoPlay() throws Exception {
        Emu.start();
        Emu.loop(false);
        Game.gotoScreen((byte)1);
        Game.menuState = 0;
        // With choice 1 set, the first tap on the same spot only selects choice 2, and the second
        // tap confirms it: menuState becomes -2 and the effect volume becomes 0.
        Settings.soundChoice = 1;
        tap(200, 147);
        assertEquals("the other choice is only chosen", 2, Settings.soundChoice);
        assertEquals(0, Game.menuState);
        tap(200, 147);
        assertEquals("the chosen one confirms", -2, Game.menuState);
        assertEquals(0, Sound.effectVolume);
        tap(5, 5);
        assertEquals(-1, Game.menuState);
        tap(200, 210);
        tap(200, 189);
        assertEquals("the second entry, settings", 14, Game.state);
        tap(150 + 75, 96);
        assertEquals("a tap on the music bar sets it there", 50, Sound.musicVolume);
        tap(UiAnimTable.getRect(17, 41));
        assertEquals("back to the title's list", -1, Game.menuState);
        tap(200, 167);
        tap(200, 189);
        assertEquals(3, Game.state);
        // Sets the effect volume back to a nonzero value after this test set it to 0.
        Sound.setEffectVolume(60);
    }

    @Test
    public void tapsInPlayUseSlotsPagesAndButtons() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        hero.setQuickSlot((byte)0, (byte)0, 0);
        hero.stats[0] = 10;
        tap(UiAnimTable.getRect(17, 11));
        assertEquals("the first slot's skill", 10, hero.data[3]);
        Emu.run(30);
        short[] right = UiAnimTable.getRect(17, 45);
        short x = hero.data[8];
        // Unlike tap, the press is held for 10 frames and only then released, and the hero must
        // cover more than 20 px along data[8].
        Game.canvas.pointerPressed(right[0] + right[2] / 2, right[1] + right[3] / 2);
        Emu.run(10);
        Game.canvas.pointerReleased(0, 0);
        assertTrue("a held arrow walks", hero.data[8] > x + 20);
        tap(UiAnimTable.getRect(17, 21));
        assertEquals(1, hero.quickSlotPage);
        GameMenuScreen.refreshFlag = false;
        tap(UiAnimTable.getRect(17, 41));
        assertEquals("the right soft button opens the menu", 10, Game.state);
        tap(UiAnimTable.getRect(17, 41));
        assertEquals(3, Game.state);
    }

    @Test
    public void aPopupOrThePauseSwallowsTaps() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        Game.showHint((byte)1, (byte)3);
        tap(UiAnimTable.getRect(17, 21));
        assertNull("closed by the tap", Game.popup);
        assertEquals("and nothing under it fired", 0, hero.quickSlotPage);
        Game.paused = true;
        tap(UiAnimTable.getRect(17, 21));
        assertTrue(Game.paused);
        assertEquals(0, hero.quickSlotPage);
        // (385, 215) lies inside the right soft button rect of form 17, part 41 (x 370..400, y
        // 207..225), and that tap ends the pause.
        tap(385, 215);
        assertFalse(Game.paused);
    }

    @Test
    public void rectsTakeBothEdgesAndTheFirstMatchWins() throws Exception {
        short[] left = {0, 207, 30, 18};
        // The right edge counts as inside: 0 + 30 = 30 passes, 31 does not.
        assertTrue(TouchInput.isInside(30, 225, left));
        assertFalse(TouchInput.isInside(31, 225, left));
        Emu.start();
        Emu.loop(false);
        Game.gotoScreen((byte)1);
        Game.menuState = 2;
        Game.subState = 1;
        Input.reset();
        TouchInput.handleTouch(150, 135);
        Input.poll();
        // (150, 135) lies on the edge two rects share, and keys == 1 shows that the earlier rect
        // is the one chosen.
        assertEquals("the shared edge of rects 5 and 6 goes to 5", 1, Input.keys);
    }
}
