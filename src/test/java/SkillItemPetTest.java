/*
 * Checks quick slots, items, equipment, statuses and pets on a new game with the loop stopped,
 * with asserts read straight from the hero's arrays. Quick slots are filled with
 * setQuickSlot(page, slot, value) and fired with the digit keys 49, 51 and 55 for slots 0, 1 and 2
 * of page 0, and 48 turns the page. Class 1 kind 0 items serve as the potion that restores 100 hp,
 * and kind 10 as the pet item. Timed effects such as cooldowns and statuses are checked by running
 * a fixed number of frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Quick slots with skills and items, equipment, statuses and pets. */
public class SkillItemPetTest {
    @Test
    public void aHealSkillOnAQuickSlotHealsAndCoolsDown() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        // Slot 0 of page 0 holds 0. With hp at 10, key 49 puts the hero in state 10, heals, spends
        // mp and starts the cooldown in companions[0].values[5].
        hero.setQuickSlot((byte)0, (byte)0, 0);
        hero.stats[0] = 10;
        int mp = hero.stats[2];
        Emu.press(49);
        assertEquals("skill state", 10, hero.data[3]);
        assertTrue("healed", hero.stats[0] > 10);
        assertTrue("mp spent", hero.stats[2] < mp);
        assertTrue("cooling down", hero.companions[0].values[5] > 0);
        // After 30 frames the cooldown is still running, so a second press changes nothing, and
        // 100 more frames bring it to 0.
        Emu.run(30);
        int hp = hero.stats[0];
        Emu.press(49);
        assertEquals("not again while cooling down", hp, hero.stats[0]);
        Emu.run(100);
        assertEquals(0, hero.companions[0].values[5]);
    }

    @Test
    public void aDamageSkillHitsTheMonsterInFront() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        // Slot 1 holds 2. Key 51, with the slime 20 pixels ahead facing 1 and on turn 0, must land
        // a hit within 14 frames.
        hero.setQuickSlot((byte)0, (byte)1, 2);
        hero.setFacing((short)1);
        MonsterTurn m = (MonsterTurn)Game.actors[1];
        m.setPosition((short)(hero.data[8] + 20), hero.data[9]);
        m.setFacing((short)1);
        m.startTurn((short)0);
        Emu.press(51);
        Emu.run(14);
        assertTrue(m.stats[0] < m.stats[1]);
    }

    @Test
    public void potionsOnAQuickSlotAndTheSlotClearsOnTheLast() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        // Two potions are added, and the slot holds their id from itemIdFor.
        hero.addItem(ItemFactory.createItem((short)1, (short)0, (byte)0), (short)2);
        int id = ItemFactory.itemIdFor((short)0);
        hero.setQuickSlot((byte)0, (byte)2, id);
        hero.stats[0] = 10;
        Emu.press(55);
        assertEquals(110, hero.stats[0]);
        assertEquals(1, hero.getItemById(id).count);
        // The second press uses the last potion, which removes the item and sets the slot to -1.
        Emu.press(55);
        assertNull(hero.getItemById(id));
        assertEquals(-1, hero.quickSlots[0][2]);
        // Key 48 moves to page 1 and also sets GameMenuScreen.refreshFlag.
        Emu.press(48);
        assertEquals("key 0 turns the page", 1, hero.quickSlotPage);
        assertTrue(GameMenuScreen.refreshFlag);
    }

    @Test
    public void belowHalfHealthAPotionIsUsedByItself() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        hero.addItem(ItemFactory.createItem((short)1, (short)0, (byte)0), (short)2);
        // Losing half the maximum minus 10 keeps hp 10 above half, so both potions stay. Losing 20
        // more puts hp below half, and one potion adds 100 at once.
        hero.changeHp((short)-(hero.stats[1] / 2 - 10));
        assertEquals("above half, kept", 2, hero.getItemById(ItemFactory.itemIdFor((short)0)).count);
        int hp = hero.stats[0];
        hero.changeHp((short)-20);
        assertEquals(hp - 20 + 100, hero.stats[0]);
        assertEquals(1, hero.getItemById(ItemFactory.itemIdFor((short)0)).count);
        // With autoHeal off, no potion is used however far hp falls.
        hero.autoHeal = false;
        hero.changeHp((short)-100);
        assertEquals("not with auto-heal off", 1, hero.getItemById(ItemFactory.itemIdFor((short)0)).count);
    }

    @Test
    public void consumablesStackAndAreTakenWhole() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        // 3 and 2 of kind 4 stack to 5. consumeItem refuses 6 and leaves the count at 5, while
        // taking all 5 removes the item.
        hero.addItem(ItemFactory.createItem((short)1, (short)4, (byte)0), (short)3);
        hero.addItem(ItemFactory.createItem((short)1, (short)4, (byte)0), (short)2);
        Item potion = hero.getItemById(ItemFactory.itemIdFor((short)4));
        assertEquals(5, potion.count);
        assertFalse("not more than held", hero.consumeItem(potion, (short)6));
        assertEquals(5, potion.count);
        assertTrue(hero.consumeItem(potion, (short)5));
        assertNull(hero.getItemById(ItemFactory.itemIdFor((short)4)));
        // Two swords of class 0 stay separate entries, so buildList(1) for the hero has two of
        // them.
        Item sword = ItemFactory.createItem((short)0, (short)50, (byte)0);
        hero.addItem(sword, (short)2);
        assertEquals("equipment does not stack", 2, ItemFactory.buildList((byte)1, hero).length);
    }

    @Test
    public void equipmentChangesTheStats() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        Item armour = ItemFactory.createItem((short)0, (short)43, (byte)0);
        hero.addItem(armour, (short)1);
        int defence = hero.stats[5];
        // previewEquip returns the stats that slot 1 would give without applying them. equipItem
        // then adds preview[5] to stats[5] and marks the armour equipped, and unequipSlot clears
        // that mark.
        short[] preview = hero.previewEquip(armour, (byte)1);
        assertEquals("the preview leaves the stats", defence, hero.stats[5]);
        hero.equipItem(armour, (byte)1);
        assertEquals(defence + preview[5], hero.stats[5]);
        assertTrue(armour.equipped);
        hero.unequipSlot((byte)1);
        assertFalse(armour.equipped);
    }

    @Test
    public void poisonHurtsShowsItsIconAndRunsOut() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        hero.autoHeal = false;
        // autoHeal is off so that no potion restores hp. Status 24 sets status bit 1, costs hp
        // within 25 frames and has run out after 300 more. Applied again, it is cured at once by
        // an item of kind 8.
        hero.addStatus((byte)24, (byte)1, (short)1);
        assertEquals("poison icon bit", 1, hero.status);
        int hp = hero.stats[0];
        Emu.run(25);
        assertTrue(hero.stats[0] < hp);
        Emu.run(300);
        assertEquals(0, hero.status);
        hero.addStatus((byte)24, (byte)1, (short)1);
        hero.addItem(ItemFactory.createItem((short)1, (short)8, (byte)0), (short)1);
        assertTrue(hero.useItemById(ItemFactory.itemIdFor((short)8)));
        assertEquals("cured", 0, hero.status);
    }

    @Test
    public void aMonstersStatusChangesItsStatOnceAndRunsOut() throws Exception {
        Emu.newGame();
        MonsterTurn m = (MonsterTurn)Game.actors[1];
        int dodge = m.stats[9];
        // Statuses 21 and 22 together lower stats[9] by 5 only once, and status reads 2. After 210
        // frames both are gone and stats[9] is back to its old value.
        m.addStatus((byte)21, (byte)1, (short)1);
        m.addStatus((byte)22, (byte)1, (short)1);
        assertEquals("slowed once, not again with the next status", dodge - 5, m.stats[9]);
        assertEquals(2, m.status);
        Emu.run(210);
        assertEquals(dodge, m.stats[9]);
        assertEquals(0, m.status);
    }

    @Test
    public void aPetHatchesFollowsAndLearns() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        // Removing pet 0 with no pet out leaves activePet null. Item kind 10 then fills slot 0,
        // and switchPet brings the pet out as Game.actors[data[1]].
        hero.removePet((byte)0);
        assertNull("an empty slot freed with no pet out", hero.activePet);
        hero.addItem(ItemFactory.createItem((short)1, (short)10, (byte)0), (short)1);
        assertTrue(hero.useItemById(ItemFactory.itemIdFor((short)10)));
        assertNotNull(hero.pets[0]);
        hero.switchPet((byte)0);
        Pet pet = hero.activePet;
        assertSame(pet, Game.actors[pet.data[1]]);
        short x = hero.data[8];
        // Six frames to the right must move the hero away from the pet, which is summoned on the
        // hero's spot.
        Emu.hold(-4, 6);
        assertTrue("the pet summoned on the hero lets it walk off", hero.data[8] > x);
        // A pet placed 100 pixels away must come back to within 90 pixels in 40 frames.
        pet.setPosition((short)(hero.data[8] + 100), hero.data[9]);
        Emu.run(40);
        assertTrue("follows", Math.abs(pet.data[8] - hero.data[8]) < 90);
        MonsterTurn m = (MonsterTurn)Game.actors[1];
        // The slime is put 60 pixels from the pet, with data[42] at 0, and must be hit within 200
        // frames. Then 500 experience must raise the pet's level and give it points in stats[18].
        m.setPosition((short)(pet.data[8] + 60), pet.data[9]);
        m.data[42] = 0;
        for (int i = 0; i < 200 && m.stats[0] == m.stats[1]; i++) Emu.run(1);
        assertTrue("the pet goes for a monster near by and hits it", m.stats[0] < m.stats[1]);
        int level = pet.stats[12];
        pet.addExperience((short)500);
        assertTrue(pet.stats[12] > level);
        assertTrue(pet.stats[18] > 0);
    }
}
