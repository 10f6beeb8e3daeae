/*
 * Drives the start map's tutorial dialogue through Emu with the game loop stopped, so each press
 * or run advances an exact number of frames and the asserts see the state between them. The tests
 * check how the dialogue advances on keys and then releases the active dialogue, script and actor.
 * They also check how Dialogue.parseFlags turns a key digit into a key mask, how Input.poll holds
 * keys back while the dialogue asks it to, and that a dialogue actor outside its area starts only
 * when forced.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The tutorial dialogue on the start map. */
public class DialogueTest {
    @Test
    public void theTutorialRunsWhenTheHeroIsInItsArea() throws Exception {
        Emu.newGame();
        Dialogue d = Game.activeDialogue;
        assertNotNull("the tutorial took over", d);
        assertEquals(0, d.current);
        // Keys 50, 52 and 54 are the digit keys 2, 4 and 6. Pressing only these leaves entry 0
        // waiting, because the entry needs its whole set; 56, digit 8, completes it.
        for (int key : new int[] {50, 52, 54}) Emu.press(key);
        assertEquals("waits for every key it names", 0, d.current);
        Emu.press(56);
        assertEquals(1, d.current);
        Emu.press(53);
        assertEquals(2, d.current);
        // -7 is the right soft key. The same press that ends the dialogue also reaches the game,
        // putting it in state 10, and a second -7 brings the state back to 3.
        Emu.press(-7);
        assertEquals("the right soft key went on to the game too", 10, Game.state);
        Emu.press(-7);
        assertEquals(3, Game.state);
        // After 25 frames the closing text has finished and the dialogue and its script are
        // cleared, but the active actor is cleared only after 5 more frames.
        Emu.run(25);
        assertNull("ended after the closing text", Game.activeDialogue);
        assertNull(Game.activeScript);
        Emu.run(5);
        assertNull(Game.activeActor);
        assertEquals(3, Game.state);
    }

    @Test
    public void aLevelUpAtTheMenuStepHintsAtThePointsAndCriticalsStayAChance() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        assertTrue("critical % " + hero.stats[8], hero.stats[8] > 0 && hero.stats[8] < 100);
        // Game.notice is private, so it is read and cleared through reflection. Clearing it first
        // means a non-null value afterwards can only come from levelUp.
        java.lang.reflect.Field notice = Game.class.getDeclaredField("notice");
        notice.setAccessible(true);
        notice.set(null, null);
        hero.levelUp((short)1);
        assertNull("no hint at the first step", notice.get(null));
        // These five keys walk the tutorial on to its third entry, tutorialStep 3. Only from there
        // does a level-up set hint 17.
        for (int key : new int[] {50, 52, 54, 56, 53}) Emu.press(key);
        assertEquals("the third entry asks for the right soft key", 3, Game.tutorialStep);
        hero.levelUp((short)1);
        assertEquals(GameData.hints[17], notice.get(null));
    }

    @Test
    public void parseFlagsReadsTheKeyDigits() {
        // Worked cases: digit 3 gives 1|2|4|8 = 15, digit 5 gives 0x4000 and digit 7 gives 0x2000,
        // while 8 has no key and gives 0.
        assertEquals(1 | 2 | 4 | 8, Dialogue.parseFlags(3));
        assertEquals(0x4000, Dialogue.parseFlags(5));
        assertEquals(0x2000, Dialogue.parseFlags(7));
        assertEquals("a text with no key gives nothing", 0, Dialogue.parseFlags(2 + 6));
    }

    @Test
    public void keysPassOnlyWhenTheDialogueLetsThem() throws Exception {
        Emu.newGame();
        Dialogue d = Game.activeDialogue;
        // With data[16] at 1 the dialogue filters input: 0x4000 is dropped by Input.poll, while 2,
        // a key its entry accepts, gets through. With data[16] back at 0, 0x4000 passes as well.
        d.data[16] = 1;
        Input.press(0x4000);
        Input.poll();
        assertEquals("held back", 0, Input.keys);
        Input.press(2);
        Input.poll();
        assertEquals("a key of the entry goes through", 2, Input.keys);
        d.data[16] = 0;
        Input.press(0x4000);
        Input.poll();
        assertEquals(0x4000, Input.keys);
    }

    @Test
    public void aForcedDialogueRunsAnywhere() throws Exception {
        Emu.newGame();
        // One frame is run first, then actors[6] is used directly as a Dialogue. Clearing
        // activeActor and activeScript lets the asserts show whether execute started anything.
        Emu.run(1);
        Dialogue area = (Dialogue)Game.actors[6];
        Game.activeActor = null;
        Game.activeScript = null;
        // At (600, 300) the hero is outside the dialogue's area, so execute does nothing until
        // forced is set. After that, execute makes the dialogue the active actor.
        Game.hero.setPosition((short)600, (short)300);
        area.execute();
        assertNull("not in its area", Game.activeScript);
        area.forced = true;
        area.execute();
        assertSame(area, Game.activeActor);
    }
}
