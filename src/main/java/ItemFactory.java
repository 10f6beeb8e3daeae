/*
 * Creates items from a class, kind and quality, copies them, and builds item arrays for the bag
 * tabs and shop pages. It also reads icons, names and skill-shop fields from the GameData tables,
 * indexed by kind or skill id. Bag lists filter the hero's items Vector and keep its order. Shop
 * lists create new quality-0 items, one per kind on the page.
 */
import java.util.Enumeration;
import java.util.Vector;

/** Makes items and companions, and the item lists of the screens. */
public final class ItemFactory {
    public static final Item createItem(short cls, short kind, byte quality) {
        return new Item(cls, kind, quality);
    }

    public static final Item copyItem(Item item) {
        // Reads the three fields packed under these masks (class in the top four bits, kind in the
        // next eight, quality in the next four) and builds a new item from them. Count is then
        // copied across; every other field stays as the constructor sets it.
        Item copy = new Item(item.getBits(0xf0000000), item.getBits(0x0ff00000), item.getBits(0x000f0000));
        copy.count = item.count;
        return copy;
    }

    /** The bag key of the consumable of a kind. */
    public static final int itemIdFor(short kind) {
        // Class 1 goes in the top nibble and kind in bits 20..27, so kind must fit in 0..255. For
        // example, kind 30 gives 0x10000000 | 0x01E00000 = 0x11E00000, with the quality bits left
        // zero.
        return (1 << 28) | (kind << 20);
    }

    public static final Companion[] createCompanions(short owner) {
        // One Companion is made per entry of GameData.heroSkills, in the same order; owner plays
        // no part.
        Companion[] list = new Companion[GameData.heroSkills.length];
        for (int i = 0; i < list.length; i++) list[i] = new Companion(GameData.heroSkills[i]);
        return list;
    }

    /**
     * The hero's items of a bag tab: 0 everything, 8 usable consumables, 1 equipment not worn,
     * 12 materials, 9 quest items.
     */
    public static final Item[] buildList(byte tab, Hero hero) {
        Vector list = new Vector();
        Enumeration e = hero.items.elements();
        while (e.hasMoreElements()) {
            Item item = (Item)e.nextElement();
            int cls = item.getBits(0xf0000000);
            boolean take;
            switch (tab) {
                // Tab 0 takes every item of any class that is not equipped.
                case 0: take = !item.equipped; break;
                case 1: take = cls == 0 && !item.equipped; break;
                case 8: take = cls == 1 && item.getUseType() == 0; break;
                case 12: take = cls == 1 && item.getUseType() == 2; break;
                // The default covers tab 9 and any other tab value: class-1 items with use type 1.
                default: take = cls == 1 && item.getUseType() == 1; break;
            }
            if (take) list.addElement(item);
        }
        Item[] items = new Item[list.size()];
        // An empty bag or an empty tab gives a zero-length array, never null.
        list.copyInto(items);
        return items;
    }

    public static final Item[] buildItemList(byte page) {
        return build((short)1, GameData.shopItems[page]);
    }

    public static final Item[] buildEquipList(byte page) {
        return build((short)0, GameData.shopEquips[page]);
    }

    private static Item[] build(short cls, short[] kinds) {
        Item[] items = new Item[kinds.length];
        // Each shop entry is a fresh item of quality 0.
        for (int i = 0; i < kinds.length; i++) items[i] = createItem(cls, kinds[i], (byte)0);
        return items;
    }

    public static final short iconOf(short cls, short kind) {
        // The result depends on kind alone; cls is not read.
        return GameData.itemDefs[kind][1];
    }

    public static final String itemName(short cls, short kind) {
        return GameData.itemTexts[kind][0];
    }

    public static final String productName(short cls, short kind) {
        return GameData.itemTexts[kind][0];
    }

    /** Pet skill shop entries are skill ids. */
    public static final short priceOf(short skill) {
        // Column 7 of the skill row is taken as the price.
        return GameData.skillDefs[skill][7];
    }

    public static final short shopIcon(short skill) {
        return GameData.skillDefs[skill][3];
    }

    public static final String titleOf(short skill) {
        return GameData.skillTexts[skill][0];
    }

    public static final String descOf(short skill) {
        return GameData.skillTexts[skill][1];
    }
}
