/*
 * Drives the game menu, the help menu and PayMenu through key presses with the loop stopped, and
 * calls GameMenuScreen's private moveIndex and navigateIndex by reflection. Most tests open a tab
 * through tab(), then press key sequences and check the hero, the menu's static fields, the popup
 * or the game state. The menu indices are static GameMenuScreen fields, so each sequence depends
 * on where the presses before it left them. SaveData.flags, GameData.bestiaryHabitats, Billing and
 * Upgrades are changed by some tests and put back in finally blocks.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game menu (right soft key), the help menu and PayMenu (left). */
public class MenuTest {
    /**
     * Each code is pressed for one frame and released before the next one.
     */
    private static void keys(int... codes) {
        for (int code : codes) Emu.press(code);
    }

    /** A new game, then the game menu entered on the tab with the given index. */
    private static Hero tab(int index, Item... bag) throws Exception {
        // Items whose 0xf0000000 bits read 1 are added three at a time and the rest one each. Then
        // -7 opens the menu, each -2 moves one tab down and -5 enters the tab.
        Emu.newGame();
        for (Item item : bag) Game.hero.addItem(item, (short)(item.getBits(0xf0000000) == 1 ? 3 : 1));
        keys(-7);
        for (int i = 0; i < index; i++) keys(-2);
        keys(-5);
        return Game.hero;
    }

    private static Item item(int cls, int kind) {
        return ItemFactory.createItem((short)cls, (short)kind, (byte)0);
    }

    /** The pixels at the middle of top bar parts (form 17). */
    private static int[] topBar(int... parts) {
        // Paints one frame into a fresh 400 x 225 image and samples each part at its centre,
        // reading the rectangle from UiAnimTable.getRect as x, y, width and height.
        Image screen = Image.createImage(400, 225);
        Game.paintGame(screen.getGraphics());
        int[] p = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            short[] r = UiAnimTable.getRect(17, parts[i]);
            p[i] = Emu.pixel(screen, r[0] + r[2] / 2, r[1] + r[3] / 2);
        }
        return p;
    }

    /**
     * Reads a private static byte field of GameMenuScreen.
     */
    private static int field(String name) throws Exception {
        Field f = GameMenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getByte(null);
    }

    /**
     * Invokes a private static GameMenuScreen method whose parameters are all bytes. Input.keys
     * holds the given mask during the call and is cleared afterwards, even if the call throws.
     */
    private static byte call(String name, int keys, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) { types[i] = byte.class; values[i] = (byte)args[i]; }
        Method m = GameMenuScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        Input.keys = keys;
        try { return (Byte)m.invoke(null, values); } finally { Input.keys = 0; }
    }

    @Test
    public void theRightSoftKeyOpensTheMenuAndAttributesTakeFreePoints() throws Exception {
        Hero hero = tab(0);
        // One free point in stats[22] buys one point of stats[17]. Pressing again with no points
        // left shows hint 25.
        hero.stats[22] = 1;
        int strength = hero.stats[17];
        keys(-5);
        assertEquals(strength + 1, hero.stats[17]);
        keys(-5);
        assertEquals("none left", GameData.hints[25], Game.popup);
        // After the menu is left and opened again, the list starts at entry 0 once more.
        keys(-5, -4, -4, -4, -4, -7, -2);
        assertEquals("from the first entry", 0, GameMenuScreen.itemIndex);
        // While flag 40 is set, moving down from tab 0 skips tab 1 and lands on tab 2. The flag is
        // cleared in finally.
        SaveData.flags[40] = 1;
        try {
            keys(-7, -7, -2);
            assertEquals("flagged tab 1 skipped", 2, GameMenuScreen.tabIndex);
        } finally {
            SaveData.flags[40] = 0;
        }
        keys(-7);
        assertEquals(3, Game.state);
    }

    @Test
    public void equipmentIsUsedPutOnASlotEquippedAndTakenOff() throws Exception {
        Item armour = item(0, 43);
        // Tab 1 opens with a potion and armour in the bag. With hp at 10, three fire presses drink
        // the potion, which adds 100.
        Hero hero = tab(1, item(1, 0), armour);
        hero.stats[0] = 10;
        keys(-5, -5, -5);
        assertEquals("a potion drunk", 110, hero.stats[0]);
        // The potion onto the second slot of page 0.
        keys(-5, -2, -5, -5, -4, -5);
        assertEquals(ItemFactory.itemIdFor((short)0), hero.quickSlots[0][1]);
        // The armour, previewed on slot 0 then on slot 4.
        keys(-7, -7, -4, -5, -5, -5, -4);
        assertEquals(4, GameMenuScreen.optionIndex);
        int defence = hero.stats[5];
        short[] preview = hero.previewEquip(armour, (byte)4);
        assertEquals("a preview only", defence, hero.stats[5]);
        keys(-5);
        assertEquals(defence + preview[5], hero.stats[5]);
        // Back in the slot list, these keys take the armour off slot 4. The last sequence then
        // throws it out of the bag.
        keys(-7, -1, -4, -5, -5);
        assertNull("taken off", hero.getItemInSlot((byte)4));
        keys(-7, -2, -5, -2, -5);
        assertNull("thrown away", hero.getItemById(armour.id));
    }

    @Test
    public void aSkillGoesOnAQuickSlot() throws Exception {
        Hero hero = tab(2);
        // The same keys that placed the potion now put 5 on slot 1 of page 0.
        keys(-5, -2, -5, -5, -4, -5);
        assertEquals(5, hero.quickSlots[0][1]);
    }

    @Test
    public void petsAreSummonedDismissedTaughtAndRaised() throws Exception {
        Hero hero = tab(3, item(1, 10));
        // Using item kind 10 puts a pet in slot 0 before the tab is used, and two fire presses
        // summon it, making activePetSlot 0.
        hero.useItemById(ItemFactory.itemIdFor((short)10));
        keys(-5, -5);
        assertEquals("summoned", 0, hero.activePetSlot);
        keys(-7, -7);
        Emu.run(10);
        keys(-7, -2, -2, -2, -5, -5, -5);
        assertEquals("dismissed", -1, hero.activePetSlot);
        Pet pet = hero.pets[0];
        // With no item of kind 60 in the bag, the teach entry answers with hint 2. Once one is
        // added, two fire presses fill skills[0] and use the item up.
        keys(-5, -2, -5);
        assertEquals(GameData.hints[2], Game.popup);
        hero.addItem(item(1, 60), (short)1);
        keys(-5, -5);
        assertNotNull(pet.skills[0]);
        assertEquals(0, hero.countItem((byte)60));
        pet.stats[18] = 1;
        // One point in the pet's stats[18] raises skills[0].values[2] to 2 and spends the point.
        keys(-2, -5, -5);
        assertEquals(2, pet.skills[0].values[2]);
        assertEquals(0, pet.stats[18]);
    }

    @Test
    public void theBestiaryAndTheSettings() throws Exception {
        // Both volumes start at 60, so a left press gives 40 and a right press gives 80, steps of
        // 20. The effect volume is set back to 60 at the end.
        Sound.setMusicVolume(60);
        Sound.setEffectVolume(60);
        Hero hero = tab(4);
        // Three kills of kind 2 make the boss's page open in the bestiary.
        hero.killCounts[2] = 3;
        keys(-2, -5);
        assertEquals("the boss's page", 2, GameMenuScreen.mode);
        keys(-7, -7, -2, -5, -5, -2, -5);
        assertEquals("achievement", 3, GameMenuScreen.mode);
        keys(-7, -7, -2, -3);
        assertEquals(40, Sound.musicVolume);
        keys(-4, -2, -4);
        assertEquals(80, Sound.effectVolume);
        keys(-2, -5, -5);
        assertFalse(hero.autoHeal);
        // -7 at this entry leaves the game in state 10. Two fire presses instead end at the title,
        // state 1.
        keys(-2, -5, -7);
        assertEquals("only closes", 10, Game.state);
        keys(-5, -5);
        assertEquals("the title", 1, Game.state);
        Sound.setEffectVolume(60);
    }

    @Test
    public void aTextTooLongForItsFieldScrollsWhileNoKeyIsPressed() throws Exception {
        String habitat = GameData.bestiaryHabitats[1];
        // The habitat text becomes a four-character string repeated 20 times, far wider than its
        // field, and is restored in finally.
        GameData.bestiaryHabitats[1] = "\u8349\u539f\u6df1\u5904".repeat(20);
        try {
            tab(4).killCounts[2] = 3;
            keys(-2, -5);
            // Ten frames with no key down must move scrollOffsets[0] to -10 or lower.
            Emu.run(10);
            Field f = GameMenuScreen.class.getDeclaredField("scrollOffsets");
            f.setAccessible(true);
            short offset = ((short[])f.get(null))[0];
            assertTrue("behind a name that fits, moved " + offset, offset <= -10);
        } finally {
            GameData.bestiaryHabitats[1] = habitat;
        }
    }

    @Test
    public void theTopBarShowsStaminaExperienceAndTheTarget() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        Game.activeDialogue = null;
        // Parts 6, 7, 19 and 33 are sampled before and after stamina is filled, experience is set
        // one short of stats[11], status is set to 1 and target to 1. Each sampled pixel must
        // change.
        int[] parts = {6, 7, 19, 33};
        int[] before = topBar(parts);
        hero.stats[23] = hero.stats[24];
        hero.stats[15] = (short)(hero.stats[11] - 1);
        hero.status = 1;
        Actor.targetId = 1;
        int[] after = topBar(parts);
        hero.status = 0;
        Actor.targetId = 0;
        for (int i = 0; i < parts.length; i++) assertNotEquals("part " + parts[i], before[i], after[i]);
    }

    @Test
    public void theHelpMenuListsTasksAndPayMenuGrantsOnlyWhenPaid() throws Exception {
        Emu.newGame();
        // Four kills of kind 1 finish a task. The help menu, opened with the left soft key -6,
        // lists one active row, and one step right lists two finished rows.
        Game.hero.killCounts[1] = 4;
        keys(-6, -5);
        assertEquals("active", 1, GameMenuScreen.taskRows.length);
        keys(-4);
        assertEquals("finished", 2, GameMenuScreen.taskRows.length);
        keys(-5, -5);
        assertTrue(GameMenuScreen.taskDetailOpen);
        // These keys leave the task detail and reach PayMenu entry 3. While Billing answers
        // unpaid, buying leaves Upgrades.unlocked[3] false and shows a message that fire closes.
        keys(-7, -7, -7, -2, -2, -5);
        assertEquals("double experience", 3, PayMenu.entry);
        keys(-5);
        assertFalse("refused", Upgrades.unlocked[3]);
        assertTrue("and told so", PayMenu.isOpen());
        keys(-5);
        assertFalse(PayMenu.isOpen());
        // Once Billing answers paid, the purchase unlocks entry 3 and adding 10 experience leaves
        // stats[15] at 20. Both are reset in finally.
        Billing.answerPaid(true);
        try {
            keys(-5, -5, -5);
            assertTrue(Upgrades.unlocked[3]);
            Game.hero.addExperience((short)10);
            assertEquals(20, Game.hero.stats[15]);
            keys(-5);
            assertEquals("bought once only", 3, PayMenu.entry);
            keys(-5, -7);
            assertEquals(3, Game.state);
        } finally {
            Billing.answerPaid(false);
            Upgrades.unlocked[3] = false;
        }
    }

    @Test
    public void moveIndexWrapsClampsPagesAndStepsBack() throws Exception {
        // keys; total, cols, index, key mode, edge mask
        assertEquals("wraps", 0, call("moveIndex", 2, 6, 6, 5, 1, 1));
        assertEquals("clamps", 0, call("moveIndex", 4, 12, 6, 0, 2, 4));
        assertEquals("row past end", 8, call("moveIndex", 2, 12, 6, 8, 2, 4));
        // 20 entries at 8 a page make 3 pages. Keys 2 past index 7 returns 0 on page 1, and on the
        // last page, 2, the index stays at 7. Keys 1 at index 0 goes back to page 1 at index 7.
        GameMenuScreen.setPageCount(20, (byte)8);
        assertEquals(3, field("pageCount"));
        assertEquals(0, call("moveIndex", 2, 8, 8, 7, 1, 12));
        assertEquals("next page", 1, field("scrollPage"));
        call("moveIndex", 2, 8, 8, 7, 1, 12);
        assertEquals(7, call("moveIndex", 2, 8, 8, 7, 1, 12));
        assertEquals("last page", 2, field("scrollPage"));
        assertEquals(7, call("moveIndex", 1, 8, 8, 0, 1, 12));
        assertEquals(1, field("scrollPage"));
        // In mode 2, key 0x2000 acts as back and sets the mode to 1.
        GameMenuScreen.mode = 2;
        call("moveIndex", 0x2000, 8, 8, 3, 1, 14);
        assertEquals("back key", 1, GameMenuScreen.mode);
        // 24 entries at 12 a page make 2 pages and reset scrollPage to 0, and no entries make 0
        // pages.
        GameMenuScreen.setPageCount(24, (byte)12);
        assertEquals(2, field("pageCount"));
        assertEquals(0, field("scrollPage"));
        GameMenuScreen.setPageCount(0, (byte)12);
        assertEquals(0, field("pageCount"));
    }

    @Test
    public void navigateIndexWalksTheEquipmentSlots() throws Exception {
        // From slot 0, keys 1, 2, 8 and 4 reach slots 3, 6, 4 and 2, and key 4 from slot 6 reaches
        // 1. In mode 5, key 2 at slot 6 stays put and sets the mode to 1.
        assertEquals(3, call("navigateIndex", 1, 0));
        assertEquals(6, call("navigateIndex", 2, 0));
        assertEquals(4, call("navigateIndex", 8, 0));
        assertEquals(2, call("navigateIndex", 4, 0));
        assertEquals(1, call("navigateIndex", 4, 6));
        GameMenuScreen.mode = 5;
        assertEquals(6, call("navigateIndex", 2, 6));
        assertEquals("leaves", 1, GameMenuScreen.mode);
    }
}
