/*
 * Each test starts a new game, puts the hero next to one of the town people at actor indexes
 * 10..14, and strikes that person to open their screen (state 10). The test then presses key codes
 * through the emulator and checks gold, resources, items, pets and the hint shown in Game.popup.
 * Tests that change shared tables restore them in a finally block.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The town screens: craft, exchange, shop, pet deposit, pet skill shop. */
public class TownTest {
    /**
     * Presses each code in order through Emu.press.
     */
    private static void keys(int... codes) {
        for (int code : codes) Emu.press(code);
    }

    /** A new game, then the hero strikes town person id (10..14) and its screen opens. */
    private static Hero visit(int id) throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        Actor person = Game.actors[id];
        // The hero stands 20 px before the person on the same row, and both face direction 1, so
        // the fire press lands a hit.
        hero.setPosition((short)(person.data[8] - 20), person.data[9]);
        hero.setFacing((short)1);
        person.setFacing((short)1); // so the blow never misses
        Emu.press(-5);
        Emu.run(8);
        assertEquals(10, Game.state);
        return hero;
    }

    private static void give(Hero hero, int kind, int count) {
        // Adds count items of the given kind, each built with type 1 and level 0.
        hero.addItem(ItemFactory.createItem((short)1, (short)kind, (byte)0), (short)count);
    }

    /** The kind of the one piece of equipment not worn. */
    private static int loose(Hero hero) {
        // The mask keeps bits 20..27 of the first entry of list 1, and the tests read those bits
        // as the item kind.
        return ItemFactory.buildList((byte)1, hero)[0].getBits(0x0ff00000);
    }

    @Test
    public void craftingTakesTheCostsAndMakesTheProduct() throws Exception {
        Hero hero = visit(10);
        hero.gold = 1000;
        hero.addResourceAll(200);
        give(hero, 20, 5);
        give(hero, 21, 1);
        // The asserts show what recipe 42 costs: gold drops from 1000 to 500, resource 0 from 200
        // to 120, item 20 from 5 to 2, and item 21 from 1 to 0.
        keys(-4, -5, -5);
        assertEquals(42, loose(hero));
        assertEquals(500, hero.gold);
        assertEquals(200 - 80, hero.resources[0]);
        assertEquals(2, hero.countItem((byte)20));
        assertEquals("the last one is taken out", 0, hero.countItem((byte)21));
        // A second attempt fails with hint 5, because the only item 21 was used up.
        keys(-5, -5);
        assertEquals("no more materials", GameData.hints[5], Game.popup);
        keys(-5, -7, -7);
        assertEquals(3, Game.state);
    }

    @Test
    public void backOnTheSecondRecipePageTheFirstCellOfThatPageIsCrafted() throws Exception {
        short[] recipes = TextConfig.recipeLists[2];
        // Twelve copies of 41 fill the first 6x2 page, so 42 becomes the thirteenth entry, the
        // first cell of the second page.
        TextConfig.recipeLists[2] = new short[]{41, 41, 41, 41, 41, 41, 41, 41, 41, 41, 41, 41, 42};
        try {
            Hero hero = visit(10);
            hero.gold = 1000;
            hero.addResourceAll(200);
            give(hero, 20, 5);
            give(hero, 21, 1);
            keys(-5, -2, -2, -7, -5, -5);
            assertEquals(42, loose(hero));
        } finally {
            TextConfig.recipeLists[2] = recipes;
        }
    }

    @Test
    public void tryCraftChecksEverythingBeforeTakingAnything() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        hero.gold = 1000;
        hero.addResourceAll(100);
        give(hero, 20, 5);
        // Item 21 is missing, so the craft is refused and nothing is taken: gold, resource 1 and
        // item 20 keep their values.
        assertFalse("item 21 is missing", hero.tryCraft(GameData.recipeOf((short)42)));
        assertEquals(1000, hero.gold);
        assertEquals(100, hero.resources[1]);
        assertEquals(5, hero.countItem((byte)20));
        // This hand-made recipe for 41 ends in 2000, more than the 1000 gold held, and it is
        // refused.
        assertFalse("too little gold", hero.tryCraft(new short[]{41, 0, 0, 0, 2000}));
        assertTrue(hero.tryCraft(GameData.recipeOf((short)41)));
    }

    @Test
    public void theExchangeGivesMaterialsForTokensAtTheRatesShown() throws Exception {
        // Item 30 serves as the token. Row 0 trades 1 token for 20 of item 11, row 1 trades 2 for
        // 20 of item 20, and row 2 trades 2 for 5 of item 35, so the tokens go 5, 4, 2, 0.
        Hero hero = visit(11);
        keys(-5);
        assertEquals("no tokens", GameData.hints[20], Game.popup);
        give(hero, 30, 5);
        keys(-5, -5);
        assertEquals("below 20: one token for 20", 4, hero.countItem((byte)30));
        assertEquals(20, hero.countItem((byte)11));
        keys(-5, -2, -5);
        assertEquals("20 up: two tokens for 20", 2, hero.countItem((byte)30));
        assertEquals(20, hero.countItem((byte)20));
        keys(-5, -2, -2, -5);
        assertEquals("29 up: two tokens for 5", 0, hero.countItem((byte)30));
        assertEquals(5, hero.countItem((byte)35));
    }

    @Test
    public void theShopSellsWithinOneToAHundredAndBuysAtHalfPrice() throws Exception {
        Hero hero = visit(12);
        hero.gold = 100;
        keys(-5, -5);
        // 110 presses go past 100, but the quantity stays at 100, and 100 potions at 20 each cost
        // more than the 100 gold held.
        for (int i = 0; i < 110; i++) keys(-4);
        keys(-5);
        assertEquals("100 potions cost more than held", GameData.hints[3], Game.popup);
        assertEquals(100, hero.gold);
        keys(-5, -5, -4, -4, -5);
        // Three potions at 20 each: 100 - 60 = 40 gold.
        assertEquals("three at 20", 40, hero.gold);
        assertEquals(3, hero.countItem((byte)0));
        hero.gold = 120;
        // With 120 gold, buying the cap for 80 leaves 40.
        keys(-7, -4, -5, -5, -5);
        assertEquals("a cap for 80", 9, loose(hero));
        keys(-7, -4);
        Item[] bag = ItemFactory.buildList((byte)0, hero);
        int slot = 0;
        while (bag[slot].getBits(0x0ff00000) != 0) slot++;
        keys(-5);
        for (int i = 0; i < slot; i++) keys(-4);
        keys(-5, -4, -4, -4, -5);
        // Three presses ask for more than the 3 potions held, but only 3 are sold, at 10 each: 40
        // + 30 = 70.
        assertEquals("three sold at half of 20, no more than held", 70, hero.gold);
        assertEquals(0, hero.countItem((byte)0));
    }

    @Test
    public void aPetThatIsNotOutIsDepositedAndTakenBack() throws Exception {
        Hero hero = visit(13);
        give(hero, 10, 2);
        // Two uses of item 10 give the hero two pets; pet 0 is sent out, and pet 1 learns skill 8
        // so the test can check the skill survives storage.
        hero.useItemById(ItemFactory.itemIdFor((short)10));
        hero.useItemById(ItemFactory.itemIdFor((short)10));
        hero.switchPet((byte)0);
        Pet other = hero.pets[1];
        other.learnSkill(8);
        keys(-5);
        assertEquals("the pet that is out stays", GameData.hints[16], Game.popup);
        keys(-5, -4, -5);
        assertNull(hero.pets[1]);
        assertSame(other, hero.storedPets.elementAt(0));
        // The same object comes back into slot 1, storage is left empty, and its skill is still
        // there.
        keys(-2, -5);
        assertSame(other, hero.pets[1]);
        assertEquals(0, hero.storedPets.size());
        assertNotNull("taken back whole", other.skills[0]);
    }

    @Test
    public void theActivePetLearnsASkillForGold() throws Exception {
        Hero hero = visit(14);
        // With no pet out, hint 13 is shown.
        keys(-5);
        assertEquals(GameData.hints[13], Game.popup);
        give(hero, 10, 1);
        hero.useItemById(ItemFactory.itemIdFor((short)10));
        hero.switchPet((byte)0);
        hero.gold = 100;
        // 100 gold is less than the price of skill 8, so hint 3 is shown.
        keys(-5, -5);
        assertEquals(GameData.hints[3], Game.popup);
        hero.gold = 1000;
        int defence = hero.stats[5];
        keys(-5, -5);
        assertEquals(8, hero.activePet.skills[0].values[4]);
        assertEquals(1000 - ItemFactory.priceOf((short)8), hero.gold);
        assertTrue("the skill works on the hero at once", hero.stats[5] > defence);
        // Buying the same skill again shows hint 14 and takes no more gold.
        keys(-5, -5);
        assertEquals("known already", GameData.hints[14], Game.popup);
        assertEquals(1000 - ItemFactory.priceOf((short)8), hero.gold);
    }
}
