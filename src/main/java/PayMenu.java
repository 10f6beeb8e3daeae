/*
 * Runs a modal purchase prompt held in static state. show opens an entry, update reads keys each
 * frame, and paint draws either the offer or a result line. An entry of -1 means closed. A
 * non-null result is shown until any key clears it and closes the menu. grant applies the goods
 * only when Billing.pay returns true.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The paid entries of the help menu. It shows what an entry buys and asks to confirm; the
 * purchase goes to the phone's payment service (Billing), and only a paid answer grants it.
 */
public final class PayMenu {
    public static byte entry = -1;
    private static boolean once = false;
    private static String result = null;
    /**
     * goods and prices are indexed by entry id; ids 0 and 1 have empty names and price 0.
     */
    private static final String[] goods = {"", "", "10000金币", "经验加倍（永久）", "全部资源各500", "兑换券5张", "金甲一件"};
    private static final short[] prices = {0, 0, 200, 400, 200, 100, 600};

    /** Opens entry id; once marks goods that can be bought only one time. */
    public static final void show(byte id, boolean onlyOnce) {
        entry = id;
        once = onlyOnce;
        // A one-time entry that is already unlocked opens straight into the message, so no payment
        // is offered.
        result = once && Upgrades.unlocked[id] ? "已经购买过了" : null;
    }

    public static final boolean isOpen() {
        return entry >= 0;
    }

    public static final void update() {
        if (result != null) {
            // While a message shows, any key closes the menu.
            if (Input.keys != 0) {
                result = null;
                entry = -1;
            }
            return;
        }
        // Back is tested first, so pressing back and confirm together closes the menu without
        // paying.
        if (Input.isKeyDown(0x2000)) {
            entry = -1;
        } else if (Input.isKeyDown(0x4000 | 0x1000)) {
            // The product code is "entry" followed by the id, for example "entry3", and the price
            // comes from the table.
            if (Billing.pay("entry" + entry, prices[entry])) {
                grant(entry);
                result = "购买成功：" + goods[entry];
            } else {
                result = "购买未完成，没有扣费，也没有获得物品";
            }
        }
    }

    private static void grant(byte id) {
        Hero hero = Game.hero;
        switch (id) {
            case 2: hero.addGold(10000); break;
            case 3:
                // Of all the ids, grant sets an unlocked flag only for 3; the stats are then
                // recomputed with that flag set.
                Upgrades.unlocked[3] = true;
                hero.recalcStats();
                break;
            case 4: hero.addResourceAll(500); break;
            // Five of class-1 kind 30 go to the hero; id 6 adds one class-0 kind 43.
            case 5: hero.addItem(ItemFactory.createItem((short)1, (short)30, (byte)0), (short)5); break;
            case 6: hero.addItem(ItemFactory.createItem((short)0, (short)43, (byte)0), (short)1); break;
        }
    }

    public static final void paint(Graphics g) {
        Game.drawBackdrop(g, 0);
        Util.fillAlphaRect(g, 80, 60, 240, 100, 0xe0203050);
        if (result != null) {
            Message.drawTextLine(g, result, 200, 110, Graphics.HCENTER | Graphics.VCENTER, 0xffffff);
            return;
        }
        // goods[entry] needs entry in 0..6, so paint is only for an open menu.
        Message.drawTextLine(g, goods[entry], 200, 85, Graphics.HCENTER | Graphics.VCENTER, 0xffff80);
        Message.drawTextLine(g, "价格：" + prices[entry] + "点，确定购买吗？", 200, 115, Graphics.HCENTER | Graphics.VCENTER, 0xffffff);
        Message.drawTextLine(g, "确定", 0, 225, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
        Message.drawTextLine(g, "返回", 400, 225, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
    }
}
