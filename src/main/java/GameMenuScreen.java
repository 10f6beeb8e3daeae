/*
 * Runs the game's menu screens as one static state machine: updateScreen handles one frame of key
 * input and paintScreen draws the current screen, both dispatching on screenIds[screen] and, on
 * the main menu, on screenTabs[0][tabIndex]. The byte mode is the depth of the current selection,
 * and the update methods move the shared index bytes through moveIndex or navigateIndex and step
 * mode up or down. Each frame updateCursorTarget picks a cursor target for that depth, and
 * animateCursor eases the drawn cursor toward it. Static state such as player, items, entries and
 * scrollPage is set by enterScreen, openScreen and the init methods and read by both update and
 * paint code. paintTopBar draws the heads-up bar (bars, quick slots, buffs, minimap, target) from
 * barImage, which loadUi must load first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameMenuScreen extends BaseScreen {
    /**
     * mode is the depth of the current selection. It starts at 2, and openScreen resets it to 0.
     * tabIndex, itemIndex, slotIndex and subIndex are the cursors for successive levels and are
     * shared by every screen, so a new screen or tab reuses them; initTab zeroes itemIndex,
     * slotIndex, subIndex and optionIndex.
     */
    public static byte mode = 2, tabIndex, itemIndex, slotIndex, subIndex;
    /**
     * Cursors for the deeper levels of the equipment tab: optionIndex in mode 4, equipIndex in 5,
     * unequipOption in 6, quickPageIndex in 7 and quickSlotIndex in 8. The companion tab reuses
     * optionIndex for its quick-slot choice.
     */
    public static byte optionIndex, equipIndex, unequipOption, quickPageIndex, quickSlotIndex;

    /**
     * scrollPage is the zero-based page shown in a paged list, and pageCount is the number of
     * pages from setPageCount. List code finds an absolute entry as cell + scrollPage * page size,
     * and moveIndex keeps scrollPage within 0..pageCount-1.
     */
    private static byte scrollPage, pageCount;
    /**
     * Scratch rect in the form x, y, width, height, as returned by UiAnimTable.getRect. Paint
     * methods overwrite it freely, so it holds nothing between calls.
     */
    private static short[] partRect;
    /**
     * entries holds different data in each context: (stat index, rect id) pairs on the attribute
     * tab, stat deltas from previewEquip on the equipment tab, and recipe ids on the craft screen.
     * recipe holds the recipe that matches the craft cursor, or null past the end of the list.
     */
    private static short[] entries, recipe;
    /**
     * Scratch coordinates shared by the paint methods. paintTopBar also uses them as the minimap
     * source origin, and then as the map-to-screen offset for actor markers.
     */
    private static short drawX, drawY;
    private static int barWidth;
    private static String text;
    /**
     * Scratch index used to hold a proposed cursor value before it is compared with the current
     * one, and as the absolute-index loop variable in several paint loops. enterScreen and
     * resetScreenState clear it.
     */
    private static byte tmpIndex;

    /** 当前大界面 */
    public  static short screen;
    /** 各大界面编号，0=主菜单 */
    public static final short[] screenIds = { 0, 14, 27, 18, 23, 20, 16 };

    /** 各大界面的子页签 */
    public static final byte[][] screenTabs = {
        { 1, 2, 6, 8, 9, 11 },
        { 14, 14, 14 },
        { 15 },
        { 18, 18, 18 },
        { 23, 23, 23, 23 },
        { 20 },
        { 16 }
    };

    /**
     * Set to Game.hero by enterScreen and resetScreenState and cleared by exitScreen. Nearly every
     * update and paint method here dereferences it, so one of the first two must run before the
     * screen is used.
     */
    private static Hero player;
    /**
     * Animation state handed to the hero renderer in paintAttributes. resetAnimState zeroes it
     * when the attribute tab is entered or left.
     */
    private static short[] animState = new short[2];
    /**
     * One flag per main-menu tab, sized to screenTabs[0]. setTab fills it from SaveData.flags
     * starting at index 39. updateMain skips locked tabs while moving, and paintMain draws an
     * overlay on each locked one.
     */
    public  static boolean[] tabLocked;
    /**
     * Item list for the equipment tab's current category, rebuilt by ItemFactory.buildList
     * whenever the category changes or an item is used, equipped, consumed or unequipped.
     */
    public  static Item[] items = null;
    /**
     * List kind passed to ItemFactory.buildList for each of the four equipment categories, indexed
     * by itemIndex.
     */
    public  static final byte[] tabIds = { 8, 1, 12, 9 };
    /**
     * Text colours for the first line of drawTextPanel, indexed by the quality argument. Index 0
     * is never read, because quality 0 uses txtCol instead.
     */
    private static final int[] qualityColors = { 1776154, 2654471, 1640140, 7996148, 8417282, 9128962, 13841668, 14886943 };
    /**
     * Offset into player.companions for the four rows shown. paintCompanions sets it to 4 when
     * itemIndex is 0 and to 0 otherwise, and updateCompanions reads it.
     */
    private static byte firstCompanion = 0;
    /** 光标的目标位置、当前显示位置和上次到达的位置 */
    private static short[] targetPos = new short[2];
    /**
     * shownPos is where the cursor is drawn this frame, and animateCursor moves it toward
     * targetPos.
     */
    private static short[] shownPos = new short[2];
    /**
     * Written when the cursor reaches its target and when openScreen snaps the cursor into place.
     */
    private static short[] lastTarget = new short[2];
    /** 滚动文字的偏移，每帧按绘制顺序依次占用 */
    private static short[] scrollOffsets = new short[4];
    /**
     * Next free slot in scrollOffsets. paintScreen resets it to 0, and each scrolled text that
     * overflows its rect takes one slot and advances it. So the same text keeps the same slot from
     * frame to frame as long as the draw order does not change. The array has four slots, which
     * allows up to four overflowing texts per frame.
     */
    private static byte scrollSlot = 0;
    /**
     * Set when the quick-slot page changes. While it is set, paintTopBar plays frame 20 of form 17
     * instead of the quick slots, and it clears the flag once drawAnimCheck returns true.
     */
    public  static boolean refreshFlag = false;
    /**
     * Loaded on the first frame that shows a target with data[42] == 3, then kept.
     */
    public  static Image bossHpImage = null;
    /**
     * Strip image whose rows drawBar tiles into the health, mana, experience and stamina bars. It
     * is loaded by loadUi.
     */
    public  static Image barImage = null;
    /**
     * Set while a quick-slot picker is open (equipment mode 8, companion mode 4). paintScreen then
     * draws the top bar after the main-menu page instead of before it, so the bar with its quick
     * slots shows on top.
     */
    public  static boolean busy = false;

    private static final void resetAnimState(){ animState[0]=0; animState[1]=0; }

    /* ---------- init ---------- */
    static { tabLocked = new boolean[screenTabs[0].length]; }

    /* ---------- 静态生命周期 ---------- */

    public static final void loadUi () {
        // Loads the layout table behind every getRect, getCenterX and frame call in this class, so
        // this has to run before any paint method.
        UiAnimTable.load("/bin/uiform.bin");
        barImage = Util.loadImage("bar");
    }

    /**
     * Rounds up. For example, 25 entries with page size 12 give 2 full pages plus a remainder of
     * 1, so 3 pages, and 0 entries give 0 pages. scrollPage goes back to 0 so a shorter list never
     * keeps a page past its end.
     */
    public static final void setPageCount(int total, byte pageSize) {
        pageCount = (byte)(total / pageSize);      // 总页数
        if (total % pageSize != 0) pageCount++;
        scrollPage = 0;
    }

    /**
     * Draws a thumb whose height is the area's height divided by the page count, placed at
     * scrollPage. For example, an area 60 high with 3 pages gives a 20 px thumb, which sits 20 px
     * down on page 1. With fewer than two pages nothing is drawn.
     */
    private static final void drawScrollBar(Graphics g, short[] area) {
        if (pageCount < 2) return;
        short slotH = (byte)(area[3] / pageCount);
        g.setColor(0xFF0000);
        g.fillRect(area[0], area[1] + scrollPage * slotH, area[2], slotH);
    }

    public static final void enterScreen(byte screenIndex, byte tabIdx) {
        // The game switches to its menu state (screen 10) before the screen is opened, and player
        // is bound before openScreen, because the init methods read it.
        Game.gotoScreen((byte)10);
        player = Game.hero;
        openScreen(screenIndex, tabIdx);
        tmpIndex = 0;
        busy = false;
    }

    /**
     * Drops the hero reference. enterScreen or resetScreenState has to run again before the next
     * update or paint.
     */
    public static final void exitScreen() {
        player = null;
    }

    /**
     * Rebinds player and clears busy and tmpIndex, but keeps mode and every cursor, so the screen
     * resumes where it was.
     */
    public static final void resetScreenState(){
        busy = false;
        player = Game.hero;
        tmpIndex = 0;
    }


    /**
     * Aims the cursor every frame, even with no key down, so index changes from the last key press
     * keep pulling the cursor. When any key is down, every scrolling text restarts from offset 0
     * before the input is handled.
     */
    public static final void updateScreen() {
        updateCursorTarget();
        if (Input.keys == 0) return;
        resetTextScroll();
        switch (screenIds[screen]) {
            case 0:  updateMain();        break;
            case 14: updateCraft();        break;
            case 27: updateHelp();        break;
            case 16: updateExchange();  break;
            case 18: updateBuyWindow();   break;
            case 23: updatePetStorage();        break;
            case 20: updatePetSkillShop();       break;
        }
    }

    public static final void paintScreen(Graphics g) {
        // Scrolled texts claim offset slots in draw order starting from 0 on every frame.
        scrollSlot = 0;

        // The top bar is normally drawn under the page. While busy it is skipped here and drawn
        // after the main-menu page instead.
        if (!busy) paintTopBar(g);
        switch (screenIds[screen]) {
            case 0:
                paintMain(g); 
                if(busy) paintTopBar(g);  
                animateCursor(g);
                // The return-to-menu confirmation opened from the settings tab is drawn over
                // everything, including the cursor. Its keys are handled at the top of
                // updateSettings.
                if (confirmDialog){
                    Game.drawBackdrop(g, 0);
                    Message.drawTextLine(g, "确定返回主菜单吗？", 200, 113, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF); 
                    Message.drawTextLine(g, "确定", 0, 225, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF);
                    Message.drawTextLine(g, "返回", 400, 225, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF);
                }
            	break;
            case 14: 
                paintCraft(g); 
                animateCursor(g);
            	break;
            case 27: 
                paintHelp(g); 
                animateCursor(g);
            	break;
            case 16: 
                paintExchange(g); 
                animateCursor(g);
                break;
            case 18: 
                paintBuy(g); 
                // Mode 2 of the shop is the quantity dialog, which is drawn without the moving
                // cursor.
                if (2 != mode) animateCursor(g);
                break;
            case 23: 
                paintPetStorage(g); 
                animateCursor(g);
            	break;
            case 20: 
                paintPetSkillShop(g); 
                animateCursor(g);
            	break;
        }
    }

    /* ---------- 切换大界面 ---------- */
    public static final void openScreen(byte newScreen, byte initialTab) {
        // Every screen starts at depth 0 with its cursor snapped (shownPos and lastTarget set to
        // the target) so it does not slide in from the last screen. aimTab runs with the tabIndex
        // left from before, because the init calls below reset tabIndex afterwards. The next
        // updateScreen re-aims, and animateCursor covers the rest.
        screen = newScreen;
        mode = 0;
        aimTab();
        shownPos[0] = lastTarget[0]  = targetPos[0];
        shownPos[1] = lastTarget[1]  = targetPos[1];
        switch (screenIds[screen]) {
            case 0:  setTab(initialTab); break;
            case 14: initCraft();          break;
            case 27: initHelp();          break;
            case 16: initExchange();    break;
            case 18: initBuy();           break;
            case 23: initPetStorage();          break;
            case 20: initPetSkillShop();         break;
        }
    }

    /**
     * Runs on every tab entry. Tabs without a case here, such as 8 and 11, only get their cursors
     * reset.
     */
    public static final void initTab(short tab) {
        itemIndex = 0; slotIndex = 0;
        subIndex = 0;
        optionIndex = 0;
        switch (tab) {
            case 1:  initAttributes(); break;
            case 2:  initEquipList(); break;
            case 6:  initCompanions(); break;
            case 9:  initBestiary(); break;
            case 15: initTaskMenu(); break;
        }
    }
    /**
     * Frees a tab's data when it is left, before the next tab's initTab runs. Only tabs 1, 2 and 6
     * hold anything.
     */
    public static final void releaseTab(short tab) {
        subIndex = 0;
        optionIndex = 0;
        switch (tab) {
            case 1: clearAttributes(); break;
            case 2: releaseEquipList(); break;
            case 6: clearText(); break;
        }
    }

    /* ---------- 主菜单页签切换 ---------- */
    private static final void setTab(byte tabId) {
        // Sets the tab before its init runs, then reloads the lock flags, so a lock saved since
        // the last visit shows at once.
        tabIndex = tabId;
        initTab(screenTabs[0][tabIndex]);
        // tabLocked is read from the save every time the main screen opens.
        for (byte i = 0; i < tabLocked.length; i++)
            tabLocked[i] = SaveData.flags[39 + i] == 1;
    }

    /* ---------- 主框架主循环 ---------- */
    private static final void updateMain() {
        // At depth 0, key 8192 leaves to the previous game screen, and key 20480 or key 8 enters
        // the current tab at depth 1.
        if (mode == 0) {
            if (Input.isKeyDown(8192)) { Game.gotoScreen(Game.previousScreen); return; }
            if (Input.isKeyDown(20480) || Input.isKeyDown(8)) { mode = 1; return; }
            // 页签切换，跳过已标记的页签
            tmpIndex = moveIndex((byte)6, (byte)6, tabIndex, (byte)1, (byte)1);
            // The tab index wraps over six entries (edgeMask 1), so stepping forward from tab 5
            // gives tab 0. The while loop repeats the same key step past each locked tab, because
            // moveIndex reads the same held key again. The old tab is released before the new one
            // is initialised, since both share entries and the cursors.
            if (tabIndex != tmpIndex) {
                while (tabLocked[tmpIndex])
                    tmpIndex = moveIndex((byte)6, (byte)6, tmpIndex, (byte)1, (byte)1);
                releaseTab(screenTabs[0][tabIndex]);
                tabIndex = tmpIndex;
                initTab(screenTabs[0][tabIndex]);
            }
        } else {
            // At depth 1 and deeper, each tab runs its own state machine over mode.
            switch (screenTabs[0][tabIndex]) {
                case 1:  updateAttributes(); break;
                case 2:  updateEquipList();   break;
                case 6:  updateCompanions();         break;
                case 8:  updatePets();   break;
                case 9:  updateBestiary();        break;
                case 11: updateSettings();  break;
            }
        }
    }

    /* ---------- 主框架绘制 ---------- */
    private static final void paintMain(Graphics g) {
        // The tab's page is drawn first, then the form 0 frame over it, the highlight for the
        // current tab at part 1 + tabIndex, and a lock overlay on each locked tab's rect.
        byte i;
        switch (screenTabs[0][tabIndex]) {
            case 1: paintAttributes(g);  break;
            case 2: paintEquip(g);        break;
            case 6: paintCompanions(g);          break;
            case 8: paintPets(g);    break;
            case 9: paintBestiary(g);         break;
            case 11: paintSettings(g);    break;
        }

        UiAnimTable.drawAllFrames(g, (short)0);
        UiAnimTable.drawEffect(g, (short) 0, 1 + tabIndex);
        // 已标记的页签叠加提示
        for (i = (byte)(tabLocked.length - 1); i >= 0; i--) {
            if (tabLocked[i]) {
                UiAnimTable.drawAnimWithBox(g, 0x15, 4, UiAnimTable.getRect(0, i + 1));
            }
        }
    }

    /* ==========================================================================
       页签 1
       ========================================================================== */
    private static final void initAttributes() {
        // The first six pairs share three rect ids (25, 26, 27) two by two so that paintAttributes
        // can print current/max in one rect. The other nine pairs map one stat each to rects 34 to
        // 42.
        entries = null;
        // 成对存放：属性下标, 显示区域编号
        entries = new short[]{1, 25, 0, 25, 3, 26, 2, 26, 11, 27, 15, 27, 22, 34, 4, 35, 5, 36, 6, 37, 7, 38, 8, 39, 9, 40,
                10, 41, 14, 42};
        resetAnimState();
    }
    private static final void clearAttributes() { entries = null; resetAnimState(); }

    private static final void updateAttributes() {
        // Five attributes are laid out two to a row (keyMode 2), clamped (edgeMask 4). Going
        // before index 0, or key 8192, drops mode back to 0 (edgeMask 2). Key 20480 tries to spend
        // a point on stat 17 + itemIndex and shows hint 1/25 when spendStatPoint returns false.
        itemIndex = moveIndex((byte)5, (byte)2, itemIndex, (byte)2, (byte)6);
        if (Input.isKeyDown(20480) && !player.spendStatPoint((byte)(17 + itemIndex)))
            Game.showHint((byte)1, (byte)25);
    }

    private static final void paintAttributes(Graphics g) {
        byte j;
        UiAnimTable.drawAllFrames(g, (short)1);
        partRect = UiAnimTable.getRect(1, 2);
        // The hero is drawn centred in rect 2, with its feet 10 px above the rect's bottom edge.
        player.getRenderer().draw(g, Tables.animations[0][3],
            animState, partRect[0] + (partRect[2] >> 1), partRect[1] + partRect[3] - 10, true);
        // 属性文本
        for (j = 0; j < 5; j++){
            // Stats 17 to 21 go into rects 29 to 33, in the same order that updateAttributes
            // spends points on.
            Util.drawTextAligned(g, String.valueOf(player.stats[17 + j]), UiAnimTable.getRect(1, 29 + j), Graphics.LEFT | Graphics.VCENTER, (byte)2);
        }
        Util.drawTextAligned(g, String.valueOf(player.gold), UiAnimTable.getRect(1, 28), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
        Util.drawTextAligned(g, String.valueOf(player.stats[12]), UiAnimTable.getRect(1, 24), Graphics.HCENTER | Graphics.VCENTER, (byte)2);

        partRect = UiAnimTable.getRect(1, 49);
        g.setColor(16023691);
        // Each of the three bars is current * (rect width - 3) / max. For example, stats[0] 50 of
        // stats[1] 200 in an 83 px rect gives 50 * 80 / 200 = 20 px. The outline and the fill are
        // offset by one pixel from each other.
        barWidth = player.stats[0] * (partRect[2] - 3) / player.stats[1];
        g.drawRect(partRect[0] + 1, partRect[1] + 1, barWidth, partRect[3] - 3);
        g.setColor(13959956);
        g.fillRect(partRect[0] + 2, partRect[1] + 2, barWidth, partRect[3] - 3);
        partRect = UiAnimTable.getRect(1, 50);
        g.setColor(10088682);
        // Second bar: stats[2] against stats[3], with the same scaling as above.
        barWidth = player.stats[2] * (partRect[2] - 3) / player.stats[3];
        g.drawRect(partRect[0] + 1, partRect[1] + 1, barWidth, partRect[3] - 3);
        g.setColor(52921);
        g.fillRect(partRect[0] + 2, partRect[1] + 2, barWidth, partRect[3] - 3);
        partRect = UiAnimTable.getRect(1, 51);
        g.setColor(9755776);
        // Third bar: stats[15] against stats[11], with the same scaling.
        barWidth = player.stats[15] * (partRect[2] - 3) / player.stats[11];
        g.drawRect(partRect[0] + 1, partRect[1] + 1, barWidth, partRect[3] - 3);
        g.setColor(1751306);
        g.fillRect(partRect[0] + 2, partRect[1] + 2, barWidth, partRect[3] - 3);

        text = null;
        // Depth 0 shows plain values. Depth 1 shows the same values, marking the attributes that
        // the selected stat affects, and draws the spend highlight.
        switch (mode) {
            case 0:
                // The first 12 shorts (6 pairs) are read as 3 double pairs, each showing "value of
                // entries[k+2] / value of entries[k]" in the first pair's rect. The extra k+=2
                // inside skips the second pair. Example k=0 gives stats[0]/stats[1] in rect 25.
                // Later pairs show one value each.
                for (byte k = 0; k < entries.length; k += 2) {
                    if (k < 12) {
                        text = new StringBuffer().append(player.stats[entries[k + 2]])
                                                 .append("/")
                                                 .append(player.stats[entries[k]])
                                                 .toString();
                        Util.drawTextAligned(g, text, UiAnimTable.getRect(1, entries[k + 1]), Graphics.HCENTER | Graphics.TOP, (byte)2); k+=2;
                    }
                    else{
                        text = String.valueOf(player.stats[entries[k]]);
                        Util.drawTextAligned(g, text, UiAnimTable.getRect(1, entries[k + 1]), Graphics.LEFT | Graphics.VCENTER, (byte)2);
                    }
                }
                break;
            case 1:
                // reqs is scanned at even indexes only, so it is read as pairs whose first element
                // is a stat index to compare with entries[k].
                short[] reqs = player.getAttributeBonuses((byte)(17 + itemIndex));
                int r;
                // In the build view, an attribute named in the attribute bonus list is drawn in colour
                // 1 and all others in colour 2.
                for (byte k = 0; k < entries.length; k += 2) {
                    r = 2;
                    for (byte l = 0; l < reqs.length; l += 2)
                        if (entries[k] == reqs[l]) { r = 1; break; }
                    if (k < 12) {
                        text = new StringBuffer().append(player.stats[entries[k + 2]])
                                                 .append("/")
                                                 .append(player.stats[entries[k]])
                                                 .toString();
                        Util.drawTextAligned(g, text, UiAnimTable.getRect(1, entries[k + 1]), Graphics.HCENTER | Graphics.TOP, (byte)r); k+=2;
                    }
                    else {
                        text = String.valueOf(player.stats[entries[k]]);
                        Util.drawTextAligned(g, text, UiAnimTable.getRect(1, entries[k + 1]), Graphics.LEFT | Graphics.VCENTER, (byte)r);
                    }

                }
                // The highlight on the selected attribute is drawn only while player.stats[22] is
                // positive.
                if (player.stats[22] > 0) UiAnimTable.drawEffect(g, (short) 1, 43 + itemIndex);
                break;
        }
        text = null; partRect = null;
    }

    /* ==========================================================================
       页签 2：装备
       ========================================================================== */
    private static final void initEquipList() {
        // itemIndex is 0 here because initTab has just reset it, so the first category's list is
        // built. entries becomes twelve zeros, so paintEquip can read deltas at indexes 4 to 10
        // before any preview exists.
        items = ItemFactory.buildList(tabIds[itemIndex], player);
        setPageCount(items.length, (byte)12);
        entries = new short[12];
        tmpIndex = 0;
    }

    private static final void releaseEquipList() { items = null; entries = null; }

    /**
     * Equipment tab state machine. 1 = choose category, 2 = choose list cell, 3 = action menu on
     * the item, 4 = choose a target slot, 5 = browse equipped slots, 6 = unequip menu, 7 and 8 =
     * the two-level quick-slot pop-up (busy is set while 8 is open). Every item lookup is the absolute
     * index slotIndex + scrollPage * 12.
     */
    private static final void updateEquipList() {
        byte h;
        switch (mode) {
            case 1:
                // The four categories move left and right (keyMode 0), clamped. Stepping before 0,
                // or key 8192, drops back to mode 0. A category change rebuilds the list and
                // restarts paging at page 0.
                h = moveIndex((byte)4, (byte)4, itemIndex, (byte)0, (byte)6);
                if (itemIndex != h) { itemIndex = h;
                    items = ItemFactory.buildList(tabIds[itemIndex], player);
                    setPageCount(items.length, (byte)12);
                    return;
                }
                // Neither key 20480 nor key 2 is down: key 1 jumps to browsing the equipped slots
                // (mode 5) and forces category 1, which needs its list rebuilt. Otherwise nothing
                // happens. Key 20480 or key 2 enters the list at cell 0.
                if (!Input.isKeyDown(20480) && !Input.isKeyDown(2)) {
                    if (Input.isKeyDown(1)) {
                        mode = 5; equipIndex = 0; itemIndex = 1;
                        items = ItemFactory.buildList(tabIds[itemIndex], player);
                        setPageCount(items.length, (byte)12);
                        return;
                    }
                    break;
                }
                mode = 2; slotIndex = 0;
                return;
            case 2:
                // The action menu opens only on a cell that holds an item and only in categories 0
                // and 1. The index check comes first because cells past the end of the list are
                // reachable on the last page.
                if (Input.isKeyDown(20480) && slotIndex + scrollPage * 12 < items.length
                                          && items[slotIndex + scrollPage * 12] != null
                                          && itemIndex < 2){ mode = 3; subIndex = 0; return; }
                // The grid of 12 cells, 6 per row, pages with edgeMask 14. For example, from cell
                // 10 a row step down gives 16, which turns to the next page at cell 16 % 6 = 4.
                // From cell 3 on page 1 a row step up gives -3, which becomes page 0 at cell 12 -
                // 3 = 9.
                slotIndex = moveIndex((byte)12, (byte)6, slotIndex, (byte)2, (byte)14);
                return;
            case 3:
                // Two action entries stacked vertically, clamped. Key 8192 is handled below.
                subIndex = moveIndex((byte)2, (byte)2, subIndex, (byte)1, (byte)4);
                if (Input.isKeyDown(20480)) {
                    switch (subIndex) {
                        case 0:
                            // In category 0 the first action uses the item and rebuilds the list,
                            // because its count or presence may change. In category 1 the first
                            // action goes to choosing a target slot, starting at slot 0 with that
                            // slot's preview loaded.
                            if (itemIndex == 0) {
                                player.useItem(items[slotIndex + scrollPage * 12]);
                                items = ItemFactory.buildList(tabIds[itemIndex], player);
                                setPageCount(items.length, (byte)12);
                                mode = 2;
                                break;
                            }
                            if (itemIndex == 1) {
                                mode = 4; optionIndex = 0;
                                entries = player.previewEquip(items[slotIndex + scrollPage * 12], optionIndex);
                            }
                            break;
                        case 1:
                            // In category 0 the second action opens the quick-slot page menu at
                            // the hero's current page. In category 1 it consumes the whole stack
                            // (its count) and rebuilds the list.
                            if (itemIndex == 0) { quickPageIndex = player.quickSlotPage; mode = 7; break; }
                            if (itemIndex == 1) {
                                player.consumeItem(items[slotIndex + scrollPage * 12], items[slotIndex + scrollPage * 12].count);
                                items = ItemFactory.buildList(tabIds[itemIndex], player);
                                setPageCount(items.length, (byte)12);
                                mode = 2;
                            }
                            break;
                    }
                    return;
                }
                if (Input.isKeyDown(8192)) { mode = 2; return; }
                break;
            case 4:
                // Each move between slots reloads the preview for the new slot, so paintEquip
                // shows the stat changes for that slot. Confirming equips, rebuilds the list and
                // returns to cell 0.
                h = navigateIndex(optionIndex);
                if (optionIndex != h) { optionIndex = h;
                    entries = player.previewEquip(items[slotIndex + scrollPage * 12], optionIndex);
                    return;
                }
                if (Input.isKeyDown(20480)) {
                    player.equipItem(items[slotIndex + scrollPage * 12], optionIndex);
                    items = ItemFactory.buildList(tabIds[itemIndex], player);
                    setPageCount(items.length, (byte)12);
                    mode = 2; slotIndex = 0;
                    return;
                }
                if (Input.isKeyDown(8192)) { mode = 3; return; }
                break;
            case 5:
                // navigateIndex can itself set mode to 1 when key 2 is pressed on slot 6.
                // Confirming on an occupied slot opens the unequip menu, with a preview of that
                // slot being emptied (null item).
                equipIndex = navigateIndex(equipIndex);
                if (Input.isKeyDown(20480) && player.getItemInSlot(equipIndex) != null) {
                    mode = 6; unequipOption = 0;
                    entries = player.previewEquip(null, equipIndex);
                    return;
                }
                if (Input.isKeyDown(8192)) { mode = 1; return; }
                break;
            case 6:
                if (Input.isKeyDown(20480)) {
                    // Option 0 unequips and rebuilds the list. Any confirm, including one on the
                    // other option, returns to slot browsing with equipIndex kept. Key 8192
                    // returns to slot 0.
                    if(unequipOption==0){
                        player.unequipSlot(equipIndex);
                        items = ItemFactory.buildList(tabIds[itemIndex], player);
                        setPageCount(items.length, (byte)12);
                    }
                    mode = 5;
                    return;
                }
                if (Input.isKeyDown(8192)) {mode = 5; equipIndex = 0; return;}
                h = moveIndex((byte)2, (byte)2, unequipOption, (byte)1, (byte)4);
                if(h!=unequipOption){
                    unequipOption = h;
                    entries = player.previewEquip(null, equipIndex);
                    return;
                }
                break;
            case 7:
                if (Input.isKeyDown(8192)) {mode = 3;  return;}
                if (Input.isKeyDown(20480)) {mode = 8; busy = true;return; }
                // The page menu moves vertically between two entries, clamped. Key 20480 opens the
                // slot picker and sets busy so the top bar draws over the page.
                h = moveIndex((byte)2, (byte)2, quickPageIndex, (byte)1, (byte)4);
                if(h!=quickPageIndex){
                    quickPageIndex = h;
                    // Moving in the quick-slot page menu changes the hero's quick-slot page at once and plays the
                    // top-bar refresh animation.
                    player.quickSlotPage = quickPageIndex;
                    refreshFlag = true;
                    return;
                }
                break;
            case 8:
                if (Input.isKeyDown(8192)) {mode =7; busy = false; return;}
                // Saves the item's code in the chosen quick slot, then closes both pop-up levels.
                if (Input.isKeyDown(20480)) {player.setQuickSlot(quickPageIndex, quickSlotIndex, items[slotIndex + scrollPage * 12].id); mode = 3; busy = false; return;}
                // Six quick slots, two per row: keys 4 and 8 step by one, keys 1 and 2 by a row of
                // two, clamped.
                quickSlotIndex = moveIndex((byte)6, (byte)2, quickSlotIndex, (byte)2, (byte)4);
                break;
        }
    }

    private static final void paintEquip(Graphics g) {
        byte j;
        UiAnimTable.drawAllFrames(g, (short)2);
        // 装备属性
        for (byte i = 0; i < 7; i++) {
            j = (byte)(4 + i);
            // A preview value is shown only in mode 4, or in mode 6 on option 0, and only where
            // the delta is nonzero. It is coloured 1 for a gain and 0 for a loss and never shown
            // below 1. For example, stat 12 with a delta of -15 shows 1, with arrow frame 6 in
            // rect 45 + i.
            if((mode != 4 && (mode != 6 || unequipOption != 0)) || entries[j] == 0)
                Util.drawTextAligned(g, String.valueOf(player.stats[j]), UiAnimTable.getRect(2, 38 + i), Graphics.LEFT | Graphics.VCENTER, (byte)2);    
            else{
                Util.drawTextAligned(g, String.valueOf(Math.max(player.stats[j] + entries[j], 1)), UiAnimTable.getRect(2, 38 + i), Graphics.LEFT | Graphics.VCENTER, entries[j] > 0 ? (byte)1 : (byte)0);
                UiAnimTable.drawAnimWithBox(g, 0x15, entries[j] > 0 ? 5 : 6, UiAnimTable.getRect(2, 45 + i));
            }
        }
        if (mode >= 1) UiAnimTable.drawEffect(g, (short) 2, 22 + itemIndex);
        // 物品列表
        for (byte k = 0; k < 12 && (j = (byte)(k + scrollPage * 12)) < items.length; k++){
            drawX = UiAnimTable.getCenterX(2, 26 + k);
            drawY = UiAnimTable.getCenterY(2, 26 + k);
            Game.drawIcon(g, items[j].getIcon(), drawX, drawY);
            if (itemIndex != 1 && j < items.length) Util.drawTextAligned(g, String.valueOf(items[j].count), UiAnimTable.getRect(2, 26 + k), Graphics.RIGHT | Graphics.BOTTOM, (byte)3);
        }
        // 装备槽
        if (mode == 4) UiAnimTable.drawEffect(g, (short) 2, 15 + optionIndex);
        if (mode == 5) UiAnimTable.drawEffect(g, (short) 2, 15 + equipIndex);
        Item item = null;
        for (byte i = 0; i < 7; i++){
            drawX = UiAnimTable.getCenterX(2, 15 + i);
            drawY = UiAnimTable.getCenterY(2, 15 + i);
            if((item = player.getItemInSlot(i)) != null)Game.drawIcon(g, item.getIcon(), drawX, drawY);
        }

        // The unequip menu (form 5) is drawn centred on the chosen slot, with option 2 +
        // unequipOption highlighted.
        if (mode == 6) {
            drawX = UiAnimTable.getCenterX(2, 15 + equipIndex);
            drawY = UiAnimTable.getCenterY(2, 15 + equipIndex);
            UiAnimTable.drawAnimRow(g, (short)5, drawX, drawY);
            UiAnimTable.drawEffectAt(g, (short)5, 2 + unequipOption, drawX, drawY);
        }
        // The action menu is form 3 for category 0 and form 4 otherwise, centred on the list cell.
        // In modes 7 and 8 the page menu (form 7) is added, offset by the chosen action entry's
        // right and top, the same offset that aimQuickPage uses.
        if (mode == 3 || mode >= 7) {
            drawX = UiAnimTable.getCenterX(2, 26 + slotIndex);
            drawY = UiAnimTable.getCenterY(2, 26 + slotIndex);
            j = itemIndex == 0 ? (byte)3 : (byte)4;
            UiAnimTable.drawAnimRow(g, j, drawX, drawY);
            UiAnimTable.drawEffectAt(g, j, 2 + subIndex, drawX, drawY);
            if(mode >= 7){
                drawX += UiAnimTable.getRight(j, 2 + subIndex);
                drawY += UiAnimTable.getTop(j, 2 + subIndex);
                UiAnimTable.drawAnimRow(g, (short)7, drawX, drawY);
                UiAnimTable.drawEffectAt(g, (short)7, 2 + quickPageIndex, drawX, drawY);
            }
        }
        
        // In list mode, the cell highlight, the scroll bar and a tooltip for an occupied cell are
        // drawn. The item's getBits(983040) value is passed as the quality index into
        // qualityColors.
        if (mode == 2) {
            if (mode != 5 && mode != 6)
                UiAnimTable.drawEffect(g, (short) 2, 26 + slotIndex);
            drawScrollBar(g, UiAnimTable.getRect(2, 52));
            if(slotIndex + scrollPage * 12< items.length && items[slotIndex + scrollPage * 12] != null)
                drawTextPanel(g, items[slotIndex + scrollPage * 12].getTooltip(), items[slotIndex + scrollPage * 12].getBits(983040),
                    UiAnimTable.getCenterX(2, 26 + slotIndex), UiAnimTable.getTop(2, 26 + slotIndex), 0, 16184543, 2886668);
        }
    }

    /** 带箭头的圆角提示框，最后一行自动换行 */
    public static final void drawTextPanel(Graphics g, String[] lines, short quality,
            short cx, short topY, int txtCol, int fillCol, int borderCol) {

        // Width is the last line's measure plus 8. Height is one 12 px row per line plus w / 100
        // extra rows for wrapping, plus 8. For example, a last line that measures 192 gives w =
        // 200, so with 3 lines h = (3 + 2) * 12 + 8 = 68, and then w is capped to 100.
        short w = (short)(Message.measure(lines[lines.length - 1]) + 8);
        short h = (short)((lines.length + (w / 100)) * 12 + 8);
        w = w > 100 ? 100 : w;

        short x = (short)(cx - (w >> 1));
        // Keeps the panel within x 130 to 280. For example, cx 120 with w 100 gives x 70, which
        // becomes 130. cx 260 gives x 210, whose right edge at 310 pushes x back to 180. The arrow
        // stays at cx either way.
        if (x < 130) x = 130;
        else if (x + w > 280) x = (short)(280 - w);

        // The panel sits 6 px above topY, and the arrow image hangs from topY, bottom-anchored at
        // cx.
        short y = (short)(topY - h - 6);
        g.setColor(fillCol);
        g.fillRoundRect(x, y, w, h, 9, 9);
        g.setColor(borderCol);
        g.drawRoundRect(x, y, w, h, 9, 9);
        g.drawImage(Util.arrowImage, cx, topY, Graphics.HCENTER | Graphics.BOTTOM);

        // The first line takes its colour from qualityColors when quality is nonzero. Middle lines use
        // txtCol, and the last line wraps at the fixed colour below.
        Message.drawTextLine(g, lines[0], x + 4, y + 4, Graphics.TOP | Graphics.LEFT, quality == 0 ? txtCol : qualityColors[quality]);
        for (byte i = 1; i < lines.length - 1; i++)
            Message.drawTextLine(g, lines[i], x + 4, y + 4 + i * 12, Graphics.TOP | Graphics.LEFT, txtCol);

        // The last line is wrapped inside a rect starting 3 px in from the panel, at a y offset of
        // 4 + 12 per line above it, so it continues below the other lines.
        Util.drawWrappedText(g, lines[lines.length - 1],
            (short)(4 + (lines.length - 1) * 12),
            new short[]{ (short)(x + 3), y, w, h },
            0, 7571649);
    }

    /* ==========================================================================
       页签 6：技能
       ========================================================================== */
    private static final void initCompanions(){
        subIndex = 0;
        optionIndex = 0;
    }

    private static final void clearText() { text = null; }


    private static final void updateCompanions() {
        switch (mode) {
            // Two categories move left and right, clamped, and going past the start or key 8192
            // drops to mode 0. Key 20480 or key 2 enters the four companion rows at row 0.
            case 1:itemIndex = moveIndex((byte)2, (byte)2, itemIndex, (byte)0, (byte)6);
                if (Input.isKeyDown(20480) || Input.isKeyDown(2)) {mode = 2; slotIndex = 0;}
                break;
            // Rows move up and down, and going above row 0 or key 8192 drops back to mode 1. The
            // page menu opens at the hero's current quick-slot page.
            case 2:slotIndex = moveIndex((byte)4, (byte)4, slotIndex, (byte)1, (byte)6);
                // Companions with type 2 cannot open the quick-slot menu.
                if (Input.isKeyDown(20480) && player.companions[firstCompanion + slotIndex].getType() != 2) {mode = 3; subIndex = player.quickSlotPage;}
                break;
            case 3:
                if (Input.isKeyDown(8192)) {mode = 2; return;}
                else if (Input.isKeyDown(20480)) { mode = 4; busy = true;return;}
                else{
                    // Each page change writes the hero's quick-slot page at once and sets
                    // refreshFlag for the top-bar animation. Key 20480 opens the slot picker and
                    // sets busy.
                    tmpIndex = moveIndex((byte)2, (byte)2, subIndex, (byte)1, (byte)4);
                    if(tmpIndex!=subIndex){
                        subIndex = tmpIndex;
                        player.quickSlotPage = subIndex;
                        refreshFlag = true;
                    }
                }
                break;
            case 4:
                // Confirming stores the companion's absolute index (firstCompanion + slotIndex) in
                // slot optionIndex of page subIndex. It then returns to the companion rows, so it
                // skips the page menu. Left and right move across six slots, clamped.
                if (Input.isKeyDown(8192) || Input.isKeyDown(1)) {mode = 3; busy = false;}
                else if (Input.isKeyDown(20480)) { player.setQuickSlot(subIndex, optionIndex, firstCompanion + slotIndex); mode = 2; busy = false;}
                else optionIndex = moveIndex((byte) 6, (byte)6, optionIndex, (byte)0, (byte)4);

                break;
        }
    }

    private static final void paintCompanions(Graphics g) {
        // The first category shows companions 4 to 7 and the other shows 0 to 3. Selection code
        // reads firstCompanion from the last paint.
        firstCompanion = itemIndex == 0 ? (byte)4 : (byte)0;
        UiAnimTable.drawAllFrames(g, (short) 6);
        for (byte i = 0; i < 4; i++){
        	drawTextAt(g, player.companions[firstCompanion + i].getName(), 6, 15+ i, Graphics.HCENTER | Graphics.TOP, 2820724);
        	
        	if(player.companions[firstCompanion + i] != null){
                Game.drawIcon(g, player.companions[firstCompanion + i].getIcon(),  UiAnimTable.getCenterX(6, 11 + i), UiAnimTable.getCenterY(6, 11 + i));
                partRect = UiAnimTable.getRect(6, 24 + i);
                g.setColor(9486576);
                // Each row's bar is values[3] / getLimit(3) of the rect width minus 2. For
                // example, 30 of a limit of 60 in a 62 px rect fills 30 px.
                g.fillRect(partRect[0] + 1, partRect[1] + 1, (player.companions[firstCompanion + i].values[3] * (partRect[2]-2)/player.companions[firstCompanion + i].getLimit((byte)3)), partRect[3] - 3);
            }
            
        }
        
        // In modes 3 and 4 no case matches, so text keeps the info string set while in mode 2.
        switch(mode){
        	case 0:
        		text = "按确定键可进入界面，查看技能详细信息";
        		break;
            case 1:text = itemIndex == 0 ? "职业技能界面:按确定键可进入界面，查看技能详细信息职业技能界面" : "原生技能界面:按确定键可进入界面，查看技能详细信息";break;
        	case 2:text = player.companions[firstCompanion + slotIndex].getInfo(); break;
        }
        drawTextAt(g, text, 6, 23, Graphics.HCENTER | Graphics.TOP, 2820724);
        // Highlights build up with depth: the category from mode 1 and the row from mode 2. From
        // mode 3 on, the page menu (form 7) is drawn on the selected row.
        if(mode >= 1) UiAnimTable.drawEffect(g, (short)6, 9 + itemIndex);
        if(mode >= 2) UiAnimTable.drawEffect(g, (short)6, 11 + slotIndex);
        if(mode>=3){
        	drawX = UiAnimTable.getCenterX(6, 11 + slotIndex);
            drawY = UiAnimTable.getCenterY(6, 11 + slotIndex);
            UiAnimTable.drawAnimRow(g, (short)7, drawX, drawY);
            UiAnimTable.drawEffectAt(g, (short)7, 2 + subIndex, drawX, drawY);
        }
    }

    /* ==========================================================================
       页签 8：宠物
       ========================================================================== */
    private static final void updatePets() {
        switch (mode) {
            // The four pet slots move left and right, clamped, with back-out to mode 0. A slot
            // change returns before any other key is read. Key 20480 on a slot that has a pet
            // opens the action menu, and key 2 goes to the skill list.
            case 1: tmpIndex = moveIndex((byte)4, (byte)4, itemIndex, (byte)0, (byte)6);
                if (tmpIndex != itemIndex){ itemIndex = tmpIndex; return;}
                if (Input.isKeyDown(20480) && player.pets[itemIndex] != null) { mode = 3;subIndex = 0; }
                else if (Input.isKeyDown(2)) { mode = 2; slotIndex = 0; }
                break;
            case 2: if (Input.isKeyDown(20480) && player.pets[itemIndex] != null 
                                                && player.pets[itemIndex].skills[slotIndex] != null
                                                && player.pets[itemIndex].stats[18] > 0) {
                    // Raising a skill costs one point from stats[18]. It stops at level 12, where
                    // an achievement check runs instead.
                    if(player.pets[itemIndex].skills[slotIndex].values[2] < 12){
                        player.pets[itemIndex].skills[slotIndex].upgrade((byte)1);
                        player.pets[itemIndex].stats[18]--;
                        // When the upgraded pet is the active one, the skill is applied to the
                        // hero at once through useOn.
                        if(player.pets[itemIndex] == player.activePet) player.pets[itemIndex].skills[slotIndex].useOn(player);
                    }else Achievements.checkUnlock((byte)31);
                    
                }
                else slotIndex = moveIndex((byte)3, (byte)3, slotIndex, (byte)1, (byte)6);
                break;
            case 3:if (Input.isKeyDown(20480)) {
	                switch (subIndex) {
	                    case 0:
	                    	// Option 0 toggles: on the active pet's slot it calls switchPet(-1),
	                    	// otherwise it switches to this slot. Both return to the slot row.
	                    	if (itemIndex == player.activePetSlot) {
		                    	player.switchPet((byte)-1);
		                        mode = 1;
		                    }else{
		                    	player.switchPet(itemIndex);
		                        mode = 1;
		                    }
	                        break;
	                    case 1:
	                    	// 消耗一个 60 号道具，让宠物学会新技能
	                    	Item item;
	                    	// The item is looked up by the string form of itemIdFor(60), and the
	                    	// same key removes it once its count reaches 0. The pet learns a skill
	                    	// from Util.range(5, 20). Hint 1/2 shows when no such item is held.
	                    	if((item = (Item) player.items.get(String.valueOf(ItemFactory.itemIdFor((short)60)))) != null && item.count > 0){
	                    		item.count--;
		                    	player.pets[itemIndex].learnSkill(Util.range(5, 20));
		                    	if(item.count <= 0){
		                    		player.items.remove(String.valueOf(ItemFactory.itemIdFor((short)60)));
		                    	}
	                    	}
	                    	else{
	                    		Game.showHint((byte)1, (byte)2);
	                    	}
	                        break;
                        case 2: mode = 2; break;
	                    case 3:Game.showHint((byte)2, (byte)30); mode = 1; break;
	                }
            } else if (Input.isKeyDown(8192)) mode = 1;
            else subIndex = moveIndex((byte)4, (byte)4, subIndex, (byte)1, (byte)4);
            
            break;
        }
    }

    private static final void paintPets(Graphics g) {
        UiAnimTable.drawAllFrames(g, (short)8);
        for (byte i = 0; i < 4; i++)
            if (player.pets[i] != null) Game.drawIcon(g, player.pets[i].stats[15],  UiAnimTable.getCenterX(8, 13 + i), UiAnimTable.getCenterY(8, 13 + i));

        if (player.pets[itemIndex] != null){
            Util.drawTextAligned(g, String.valueOf(player.pets[itemIndex].stats[12]), UiAnimTable.getRect(8, 20), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
            Util.drawTextAligned(g, String.valueOf(player.pets[itemIndex].stats[19]), UiAnimTable.getRect(8, 21), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
            Util.drawTextAligned(g, String.valueOf(player.pets[itemIndex].stats[18]), UiAnimTable.getRect(8, 30), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
            partRect = UiAnimTable.getRect(8, 34);
            g.setColor(1751306);
            // The pet's bar is stats[16] / stats[11] of the rect width minus 2, scaled the same
            // way as the skill bars below.
            g.fillRect(partRect[0] + 1, partRect[1] + 1, (partRect[2]-2) * player.pets[itemIndex].stats[16]/player.pets[itemIndex].stats[11], partRect[3] - 2);
            for (byte i = 0; i < 3; i++){
                if(player.pets[itemIndex].skills[i] != null){
                    drawTextAt(g, player.pets[itemIndex].skills[i].getName(), 8, 23 + i, Graphics.HCENTER | Graphics.TOP, 2820724);
                    Game.drawIcon(g, player.pets[itemIndex].skills[i].getIcon(),  UiAnimTable.getCenterX(8, 17 + i), UiAnimTable.getCenterY(8, 17 + i));
                
                    partRect = UiAnimTable.getRect(8, 35 + i);
                    g.setColor(9486576);
                    g.fillRect(partRect[0] + 1, partRect[1] + 1, ((partRect[2]-2) * player.pets[itemIndex].skills[i].values[3]/player.pets[itemIndex].skills[i].getLimit((byte)3)), partRect[3] - 3);
                }
            }
            // The badge frame is the pet's stats[13] offset by 0x9f, the same base that
            // paintBestiary uses with 159.
            Game.drawBadge(g, player.pets[itemIndex].stats[13] + 0x9f,  UiAnimTable.getCenterX(8, 2), UiAnimTable.getCenterY(8, 2));
        }
        if (mode == 2) {
            UiAnimTable.drawEffect(g, (short)8, 17 + slotIndex);
            if(player.pets[itemIndex] != null && player.pets[itemIndex].skills[slotIndex] != null)
                drawTextAt(g, player.pets[itemIndex].skills[slotIndex].getInfo(), 8, 29, Graphics.HCENTER | Graphics.TOP, 2820724);
        }
            
        
        if(mode >= 1){
            UiAnimTable.drawEffect(g, (short)8, 13 + itemIndex);
            if(player.pets[itemIndex] != null && mode == 1)
                drawTextAt(g, TextConfig.kindNames[player.pets[itemIndex].stats[13]][0], 8, 29, Graphics.HCENTER | Graphics.TOP, 2820724);
        }
        
        // The action menu is form 22 drawn on the pet's slot. The active pet shows frame 6 in
        // place of frame 2 for option 0, and its option 0 highlight is effect 6. Every other
        // highlight is effect 2 + subIndex.
        if (mode == 3){
            drawX = UiAnimTable.getCenterX(8, 13 + itemIndex);
            drawY = UiAnimTable.getCenterY(8, 13 + itemIndex);
            UiAnimTable.drawAnimAt(g, 22, 1, drawX, drawY);
            UiAnimTable.drawAnimAt(g, 22, 3, drawX, drawY);
            UiAnimTable.drawAnimAt(g, 22, 4, drawX, drawY);
            UiAnimTable.drawAnimAt(g, 22, 5, drawX, drawY);
            if(itemIndex == player.activePetSlot) {
                UiAnimTable.drawAnimAt(g, 22, 6, drawX, drawY);
                if(subIndex == 0) UiAnimTable.drawEffectAt(g, (short) 22, 6 + subIndex, drawX, drawY);
                else UiAnimTable.drawEffectAt(g, (short) 22, 2 + subIndex, drawX, drawY);
            }
            else {
                UiAnimTable.drawAnimAt(g, 22, 2, drawX, drawY);
                UiAnimTable.drawEffectAt(g, (short) 22, 2 + subIndex, drawX, drawY);
            }
        }
            
    }

    /* ==========================================================================
       页签 9
       ========================================================================== */
    private static final void initBestiary() {
        // The bestiary is paged eight rows at a time.
        setPageCount(GameData.bestiaryCount, (byte)8);
    }

    private static final void updateBestiary() {
        switch (mode) {
            case 1:
                // Key 8192 or key 4 returns to mode 0. Key 20480 opens the detail page only when
                // the absolute row is a real entry. The cursor moves vertically and turns pages at
                // the ends (edgeMask 12), with no back-out.
                if (!Input.isKeyDown(8192) && !Input.isKeyDown(4)) {
                    if (Input.isKeyDown(20480) && itemIndex + scrollPage * 8 < GameData.bestiaryCount) { mode = 2; return; }
                    itemIndex = moveIndex((byte)8, (byte)8, itemIndex, (byte)1, (byte)12);
                    return;
                }
                mode = 0;
                return;
            case 2:
                if (Input.isKeyDown(8192)) mode = 1;
                break;
        }
    }

    private static final void paintBestiary(Graphics g) {
        switch (mode) {
            case 0:
            case 1:
                UiAnimTable.drawAllFrames(g, (short)9);
                UiAnimTable.drawEffect(g, (short)9, 13 + itemIndex);
                // tmpIndex is the absolute entry index, and the loop stops early on a short last
                // page.
                for (byte i = 0; i < 8 && (tmpIndex = (byte)(i + scrollPage * 8)) < GameData.bestiaryCount; i++)
                    drawTextAt(g, TextConfig.kindNames[GameData.bestiaryIds[tmpIndex]][0], 9, 21 + i, Graphics.HCENTER | Graphics.VCENTER, 2820724);
                return;
            case 2: {
                UiAnimTable.drawAllFrames(g, (short)10);
                // The kind id comes from bestiaryIds, but habitats and notes are indexed by list
                // position. The traits are joined with "/", and a kind with no traits shows a
                // fixed one-character string.
                byte id = GameData.bestiaryIds[itemIndex + scrollPage * 8];
                drawTextAt(g, TextConfig.kindNames[id][0], 10, 12, Graphics.HCENTER | Graphics.VCENTER, 2820724);
                String traits;
                if (TextConfig.traitIds[id].length == 0) {
                    traits = "\u65e0";
                } else {
                    traits = TextConfig.traitNames[TextConfig.traitIds[id][0]];
                    for (byte k = 1; k < TextConfig.traitIds[id].length; k++)
                        traits = traits + "/" + TextConfig.traitNames[TextConfig.traitIds[id][k]];
                }
                Util.drawTextAligned(g, String.valueOf(Game.hero.killCounts[id]), UiAnimTable.getRect(10, 14), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
                drawTextAt(g, traits, 10, 13, Graphics.HCENTER | Graphics.VCENTER, 2820724);
                drawTextAt(g, GameData.bestiaryHabitats[itemIndex + scrollPage * 8], 10, 15, Graphics.HCENTER | Graphics.VCENTER, 2820724);
                drawTextAt(g, GameData.bestiaryNotes[itemIndex + scrollPage * 8], 10, 16, Graphics.HCENTER | Graphics.TOP, 2820724);
                Game.drawBadge(g, 159 + id, UiAnimTable.getCenterX(10, 3), UiAnimTable.getCenterY(10, 3));
                break;
            }
        }
    }

    /* ==========================================================================
       页签 11：设置
       ========================================================================== */
    public  static boolean confirmDialog = false;

    private static final void updateSettings() {
        // While the confirmation is open, only its two keys are read: key 20480 goes to game
        // screen 1, key 8192 closes it, and the menu below sees no input.
        if (confirmDialog) {
            if (Input.isKeyDown(20480)) {
                Game.gotoScreen((byte)1);
                confirmDialog = false;
                return;
            }
            if (Input.isKeyDown(8192)) confirmDialog = false;
            return;
        }
        switch (mode) {
            case 1:
                // Row 0 opens the achievement list, rows 1 and 2 change music and effect volume in
                // steps of 20, row 3 toggles autoHeal with a matching hint, and row 4 opens the
                // confirmation. The compound assignment updates the Sound field before the setter
                // is called.
                switch (itemIndex) {
                    case 0:
                        if (Input.isKeyDown(20480)) {
                            setPageCount(Achievements.count, (byte)8);
                            mode = 2;
                            slotIndex = 0;
                        }
                        break;
                    case 1:
                        if (Input.isKeyDown(4)) Sound.setMusicVolume(Sound.musicVolume -= 20);
                        else if (Input.isKeyDown(8)) Sound.setMusicVolume(Sound.musicVolume += 20);
                        break;
                    case 2:
                        if (Input.isKeyDown(4)) Sound.setEffectVolume(Sound.effectVolume -= 20);
                        else if (Input.isKeyDown(8)) Sound.setEffectVolume(Sound.effectVolume += 20);
                        break;
                    case 3:
                        if (Input.isKeyDown(20480)) {
                            Game.hero.autoHeal = !Game.hero.autoHeal;
                            Game.showHint((byte)1, Game.hero.autoHeal ? (byte)11 : (byte)12);
                        }
                        break;
                    case 4:
                        if (Input.isKeyDown(20480)) confirmDialog = true;
                        break;
                }
                // The cursor moves after the row's action, so a key handled above can also move
                // the row. Rows are vertical, with back-out to mode 0.
                itemIndex = moveIndex((byte)5, (byte)5, itemIndex, (byte)1, (byte)6);
                return;
            case 2:
                if (Input.isKeyDown(8192)) { mode = 1; return; }
                // The achievement list pages eight at a time. Confirming on a real entry opens its
                // detail (mode 3), and key 8192 returns to the settings rows.
                if (Input.isKeyDown(20480) && slotIndex + scrollPage * 8 < Achievements.count) { mode = 3; return; }
                slotIndex = moveIndex((byte)8, (byte)8, slotIndex, (byte)1, (byte)12);
                return;
            case 3:
                if (Input.isKeyDown(8192)) mode = 2;
                break;
        }
    }

    private static final void paintSettings(Graphics g) {
        for (byte i = 1; i < 9; i++)
            UiAnimTable.drawAnimAt(g, 11, i, (short)0, (short)0);
        UiAnimTable.drawAnimFrame(g, (short)11, (short)9);
        // The autoHeal row shows its effect frame when autoHeal is off and its plain frame when
        // on.
        if (!Game.hero.autoHeal) UiAnimTable.drawEffect(g, (short)11, 10);
        else UiAnimTable.drawAnimAt(g, 11, 10, (short)0, (short)0);
        // 音量条
        partRect = UiAnimTable.getRect(11, 12);
        g.setColor(3735560);
        g.drawRect(partRect[0], partRect[1], partRect[2], partRect[3]);
        // Each volume bar fills volume / 100 of its rect. For example, volume 60 in a 50 px rect
        // fills 30 px.
        g.fillRect(partRect[0], partRect[1], partRect[2] * Sound.musicVolume / 100, partRect[3]);
        partRect = UiAnimTable.getRect(11, 11);
        g.drawRect(partRect[0], partRect[1], partRect[2], partRect[3]);
        g.fillRect(partRect[0], partRect[1], partRect[2] * Sound.effectVolume / 100, partRect[3]);
        switch (mode) {
            case 1:
                UiAnimTable.drawEffect(g, (short)11, 4 + itemIndex);
                return;
            case 2:
                UiAnimTable.drawAllFrames(g, (short)12);
                UiAnimTable.drawEffect(g, (short)12, 13 + slotIndex);
                // labels holds three strings per achievement: the name at index 3n and detail
                // lines at 3n + 1 and 3n + 2. Unlocked entries get a suffix on the name.
                for (byte i = 0; i < 8 && i + scrollPage * 8 < Achievements.count; i++)
                    drawTextAt(g, Achievements.labels[(i + scrollPage * 8) * 3]
                            + (Achievements.unlocked[i + scrollPage * 8] ? "(\u8fbe\u6210)" : ""), 12, 21 + i, Graphics.HCENTER | Graphics.VCENTER, 2820724);
                return;
            case 3:
                UiAnimTable.drawAllFrames(g, (short)13);
                drawTextAt(g, Achievements.labels[(slotIndex + scrollPage * 8) * 3], 13, 9, Graphics.HCENTER | Graphics.VCENTER, 2820724);
                drawTextAt(g, Achievements.labels[(slotIndex + scrollPage * 8) * 3 + 1], 13, 10, Graphics.HCENTER | Graphics.TOP, 2820724);
                drawTextAt(g, Achievements.labels[(slotIndex + scrollPage * 8) * 3 + 2], 13, 11, Graphics.HCENTER | Graphics.TOP, 2820724);
                break;
        }
    }

    /* ==========================================================================
       帮助菜单与任务
       ========================================================================== */

    // 名称
    public static final String[] tabNames = { "任务查看", "购买金币", "双倍经验", "购买素材", "乐堂礼包", "购买神器" };
    /**
     * Number of rows on the help screen, used as both the count and the wrap width when moving.
     */
    public static final byte     tabCount = (byte) tabNames.length;
    /**
     * One row per task: title, description and reward, as filled by loadTaskRows.
     */
    public static String[][] taskRows;
    /**
     * While true, the task list shows the detail panel, and only key 8192 is read, to close it.
     */
    public static boolean taskDetailOpen = false;

    private static final void initHelp() {
        tabIndex = 0;
    }

    /**
     * Depth 0 is a wrapping vertical list of tabNames, and key 8192 leaves to game screen 3. Row 0
     * opens the task viewer through initTab(15). Rows 1 to 5 call PayMenu.show with ids 2 to 6,
     * passing true only for row 2.
     */
    private static final void updateHelp() {
        switch (mode) {
            case 0:
                if (Input.isKeyDown(8192)) { Game.gotoScreen((byte)3); return; }
                if (Input.isKeyDown(20480)) {
                    switch (tabIndex) {
                        case 0:
                            mode = 1;
                            initTab(screenTabs[2][tabIndex]);
                            break;
                        case 1: PayMenu.show((byte)2, false); break;
                        case 2: PayMenu.show((byte)3, true);  break;
                        case 3: PayMenu.show((byte)4, false); break;
                        case 4: PayMenu.show((byte)5, false); break;
                        case 5: PayMenu.show((byte)6, false); break;
                    }
                    return;
                }
                tabIndex = moveIndex(tabCount, tabCount, tabIndex, (byte)1, (byte)1);
                return;
            default:
                // Deeper levels dispatch on screenTabs[2][tabIndex], and only 15 has a handler.
                switch (screenTabs[2][tabIndex]) {
                    case 15: updateTaskMenu(); break;
                }
                return;
        }
    }

    private static final void paintHelp(Graphics g) {
        switch (mode) {
            case 0:
                UiAnimTable.drawAllFrames(g, (short)27);
                drawTextAt(g, "\u5e2e\u52a9\u83dc\u5355", 27, 5, Graphics.HCENTER | Graphics.VCENTER, 2820724);
                // The selected row is drawn in 0xFF0000 and the others in the usual text colour.
                for (byte i = 0; i < tabNames.length; i++)
                    drawTextAt(g, tabNames[i], 27, 6 + i, Graphics.HCENTER | Graphics.VCENTER, i == tabIndex ? 0xFF0000 : 2820724);
                return;
            default:
                switch (screenTabs[2][tabIndex]) {
                    case 15: paintTaskMenu(g); break;
                }
                return;
        }
    }

    /**
     * itemIndex is 0 after initTab, so the active-task list loads first.
     */
    private static void initTaskMenu() {
        tabIndex = 0;
        loadTaskRows();
        setPageCount(taskRows.length, (byte)8);
    }

    private static final void updateTaskMenu() {
        switch (mode) {
            case 1:
                // Left and right switch between active and finished tasks, clamped, reloading the
                // rows and the paging on each change. Key 20480 or key 2 enters the row list.
                if (Input.isKeyDown(8192)) { mode = 0; return; }
                if (!Input.isKeyDown(20480) && !Input.isKeyDown(2)) {
                    tmpIndex = moveIndex((byte)2, (byte)2, itemIndex, (byte)0, (byte)4);
                    if (tmpIndex != itemIndex) {
                        itemIndex = tmpIndex;
                        loadTaskRows();
                        setPageCount(taskRows.length, (byte)8);
                    }
                    return;
                }
                mode = 2;
                slotIndex = 0;
                return;
            case 2:
                // The detail panel opens only on a real row, and Util.popupFrame is set to 1 when
                // it opens.
                if (taskDetailOpen) {
                    if (Input.isKeyDown(8192)) taskDetailOpen = false;
                    return;
                }
                if (Input.isKeyDown(8192)) { mode = 1; slotIndex = 0; return; }
                if (Input.isKeyDown(20480) && slotIndex + scrollPage * 8 < taskRows.length) {
                    taskDetailOpen = true;
                    Util.popupFrame = 1;
                    return;
                }
                // Rows move vertically, with back-out at the top of page 0 and page turns at both
                // ends.
                slotIndex = moveIndex((byte)8, (byte)8, slotIndex, (byte)1, (byte)12);
                break;
        }
    }

    private static final void paintTaskMenu(Graphics g) {
        UiAnimTable.drawAllFrames(g, (short)15);
        UiAnimTable.drawEffect(g, (short)15, 12 + itemIndex);
        // Titles are drawn in list mode too, so the rows stay visible while the list tabs are
        // chosen.
        for (byte i = 0; i < 8 && i + scrollPage * 8 < taskRows.length; i++)
            Util.drawText(g, taskRows[i + scrollPage * 8][0], UiAnimTable.getRect(15, 22 + i), Graphics.TOP | Graphics.LEFT, 2820724);
        switch (mode) {
            case 1:
                return;
            case 2:
                UiAnimTable.drawEffect(g, (short)15, 14 + slotIndex);
                partRect = UiAnimTable.getRect(15, 31);
                // The detail text is built only once Util.drawPanelBox returns true for the panel
                // rect. It uses the text markup tags understood by the scrolling text drawer.
                if (taskDetailOpen && Util.drawPanelBox(g, partRect, -251662403)) {
                    text = "[C=3]\u4efb\u52a1\u8bf4\u660e:[/C][/N]" + taskRows[scrollPage * 8 + slotIndex][1]
                            + "[/N][C=3]\u4efb\u52a1\u5956\u52b1:[/C][/N]" + taskRows[scrollPage * 8 + slotIndex][2];
                    drawScrollingBlock(g, text, partRect, 0, 2820724);
                }
                break;
        }
    }

    /** 每行：名称、说明、奖励 */
    public static final void loadTaskRows() {
        // itemIndex 0 loads the active task ids and anything else loads the finished ones. A task
        // whose state is 99 gets a suffix after its title.
        int[] ids = itemIndex == 0 ? SaveData.activeTaskIds() : SaveData.finishedTaskIds();
        taskRows = null;
        taskRows = new String[ids.length][3];
        for (int i = 0; i < ids.length; i++) {
            taskRows[i][0] = TaskTable.tasks[ids[i]].title;
            if (TaskTable.tasks[ids[i]].state == 99)
                taskRows[i][0] = taskRows[i][0] + "(\u672a\u63d0\u4ea4)";
            taskRows[i][1] = TaskTable.tasks[ids[i]].description;
            taskRows[i][2] = SaveData.taskReward(ids[i]);
        }
    }

    /* ==========================================================================
       商店：买入 / 卖出
       ========================================================================== */
    public static byte pageId=0;
    /**
     * Index 0 holds shop items, 1 shop equipment, and 2 the hero's own list for selling. Index 2
     * is built only when that tab is selected.
     */
    private static Item[][] shopLists = null; // 道具/装备/背包
    
    /**
     * Quantity in the dialog, reset to 1 each time it opens. Buying allows 1 to 100, and selling
     * allows up to the stack count.
     */
    private static short buyCount = 1;   // 当前购买/出售数量

    /* ---------- 进入商店 ---------- */

    private static final void initBuy() {
        // The two buy lists come from the current pageId, and paging starts with list 0.
        tabIndex = 0;
        itemIndex = 0;
        shopLists = new Item[3][];
        shopLists[0] = ItemFactory.buildItemList(pageId);
        shopLists[1] = ItemFactory.buildEquipList(pageId);
        setPageCount(shopLists[tabIndex].length, (byte)12);
    }
    private static final void releaseBuy() {
        shopLists[0] = null;
        shopLists[1] = null;
        shopLists[2] = null;
        shopLists = null;
    }

    private static final void updateBuyWindow() {
        switch (mode) {
            case 0:
                // Key 8192 releases all three lists before leaving. Moving to tab 2 rebuilds the
                // sell list each time, so it matches the current inventory.
                if (Input.isKeyDown(8192)) {
                    releaseBuy();
                    Game.gotoScreen(Game.previousScreen);
                    return;
                }
                tmpIndex = moveIndex((byte)3, (byte)3, tabIndex, (byte)0, (byte)4);
                if (tabIndex != tmpIndex) {
                    tabIndex = tmpIndex;
                    if(tabIndex == 2) {
                        shopLists[2] = null; 
                        shopLists[2] = ItemFactory.buildList((byte)0, player);
                    }
                    setPageCount(shopLists[tabIndex].length, (byte)12);
                }else if (Input.isKeyDown(20480) || Input.isKeyDown(2)){ mode = 1; itemIndex = 0; } 
                break;

            case 1:
                // The dialog opens only on a real item. Otherwise the 12-cell grid moves with page
                // turns and back-out to the tabs.
                if (Input.isKeyDown(20480) && shopLists[tabIndex] != null 
                                            && itemIndex + scrollPage * 12 < shopLists[tabIndex].length 
                                            && shopLists[tabIndex][itemIndex + scrollPage * 12] != null){
                    mode = 2; 
                    buyCount = 1; 
                }
                else itemIndex = moveIndex((byte)12, (byte)6, itemIndex, (byte)2, (byte)14);
                break;

            case 2:
                if (Input.isKeyDown(8192)){ mode = 1; return; }
                switch (tabIndex) {
                    case 0:
                    case 1:
                        if (Input.isKeyDown(20480)){
                            // The shop entry is copied, so the hero receives a new item and the
                            // list entry is not handed out.
                            Item item = ItemFactory.copyItem(shopLists[tabIndex][itemIndex + scrollPage * 12]);
                            // The total price is price * buyCount. When gold is short, hint 2/3
                            // shows and the dialog closes without buying.
                            if (player.gold < item.getPrice() * buyCount ){
                                Game.showHint((byte)2, (byte)3);
                                mode = 1;
                            } else{
                                player.addItem(item, buyCount);
                                player.gold -= item.getPrice()*buyCount;
                                mode = 1; 
                            }
                        }
                        // Keys 8 and 4 raise and lower the quantity within 1..100.
                        if (Input.isKeyDown(8) && buyCount < 100) { buyCount++; return;}
                        if (Input.isKeyDown(4) && buyCount > 1) { buyCount--; return;}
                        break;
                    case 2:
                        if (Input.isKeyDown(20480)) {
                            Item item;
                            // 带标记且类别为 1 的物品不能卖出
                            if ((item = shopLists[tabIndex][itemIndex + scrollPage * 12]).getBits(-268435456) != 0 && item.getUseType() == 1) break;
                            player.consumeItem(item, buyCount);
                            player.addGold(item.getPrice() * buyCount >> 1);
                            shopLists[2] = null;
                            shopLists[2] = ItemFactory.buildList((byte)0, player);
                            mode = 1;
                            return;
                        }
                        if (Input.isKeyDown(8)) {
                            // The sell quantity stops at the stack's count.
                            if (buyCount < shopLists[tabIndex][itemIndex + scrollPage * 12].count) { buyCount++; return; }
                            break;
                        }
                        if (Input.isKeyDown(4) && buyCount > 1) buyCount--;
                        break;
                }
                break;
        }
        
    }
    private static final void paintBuy(Graphics g){
        byte j;
        UiAnimTable.drawAllFrames(g, (short) 18);  // 主界面
        UiAnimTable.drawEffect(g, (short) 18, 11 + tabIndex);
        Util.drawTextAligned(g, String.valueOf(player.gold), UiAnimTable.getRect(18, 9), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
        if(shopLists[tabIndex] == null) return;

        if (mode == 1) {
            UiAnimTable.drawEffect(g, (short) 18, 14 + itemIndex);
            
            if (itemIndex + scrollPage * 12 < shopLists[tabIndex].length){
                short price = shopLists[tabIndex][itemIndex + scrollPage * 12].getPrice();
                // The sell tab shows half the price, matching what selling pays.
                Util.drawTextAligned(g, String.valueOf(tabIndex == 2 ? price >> 1 : price), UiAnimTable.getRect(18, 8), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
                drawTextAt(g, shopLists[tabIndex][itemIndex + scrollPage * 12].getDesc(), 18, 27, Graphics.HCENTER | Graphics.TOP, 2820724);
            }
        }
           
        for (byte i = 0; i < 12 && (j = (byte)(i + scrollPage * 12)) < shopLists[tabIndex].length; i++) {
            drawX = UiAnimTable.getCenterX(18, 14 + i); drawY = UiAnimTable.getCenterY(18, 14 + i);
            Game.drawIcon(g, shopLists[tabIndex][j].getIcon(), drawX, drawY);
            // Counts are drawn only on the sell tab and only for items whose getBits(-268435456)
            // is 1.
            if (tabIndex == 2 && shopLists[tabIndex][j].getBits(-268435456) == 1)
                Util.drawTextAligned(g, String.valueOf(shopLists[tabIndex][j].count), UiAnimTable.getRect(18, 14 + i), Graphics.HCENTER | Graphics.VCENTER, (byte)3);
        }

        if (mode == 2) {
            UiAnimTable.drawAllFrames(g, (short) 19);
            Util.drawText(g, tabIndex < 2 ? "买入" : "卖出", UiAnimTable.getRect(19, 2), Graphics.HCENTER | Graphics.BOTTOM, 2820724);
            Util.drawText(g, shopLists[tabIndex][itemIndex + scrollPage * 12].getName(), UiAnimTable.getRect(19, 3), Graphics.HCENTER | Graphics.BOTTOM, 2820724);
            
            Util.drawText(g, String.valueOf(buyCount), UiAnimTable.getRect(19, 4), Graphics.HCENTER | Graphics.BOTTOM, 2820724);
            // The dialog shows the total: price * buyCount when buying, or half of it when
            // selling.
            Util.drawText(g, tabIndex < 2 ? 
            					String.valueOf(shopLists[tabIndex][itemIndex + scrollPage * 12].getPrice() * buyCount):
            					String.valueOf(shopLists[tabIndex][itemIndex + scrollPage * 12].getPrice() * buyCount >> 1), UiAnimTable.getRect(19, 5), Graphics.HCENTER | Graphics.BOTTOM, 2820724);

        }
    }

    /* ==========================================================================
       宠物寄存
       ========================================================================== */
    private static final void initPetStorage() {
        tabIndex = 0;
        itemIndex = 0;
    }

    // ---------- 主循环 ----------
    private static final void updatePetStorage() {
        // Key 8192 leaves to the previous game screen from either mode.
        if (Input.isKeyDown(8192)) { Game.gotoScreen(Game.previousScreen); return; }
        switch (mode) {
            case 0:
                // Key 2 switches to the stored-pet grid. Key 20480 on a carried pet deposits it.
                // Otherwise left and right move over the four carried slots, clamped.
                if (Input.isKeyDown(2)) { itemIndex = 0; mode = 1; return; }
                else if (Input.isKeyDown(20480) && player.pets[tabIndex] != null) {
                    // The active pet cannot be deposited. Any other pet moves into storedPets
                    // and leaves its slot.
                    if(player.pets[tabIndex] != player.activePet){
                        player.storedPets.addElement(player.pets[tabIndex]);
                        player.removePet(tabIndex);
                    }else Game.showHint((byte)1, (byte)16);    
                    return;
                }
                else{
                    tmpIndex = moveIndex((byte)4, (byte)4, tabIndex, (byte)0, (byte)4);
                    if(tmpIndex != tabIndex){tabIndex = tmpIndex; return;}
                }
                break;
            case 1:
                // Withdrawing moves the pet back out of storedPets. It is removed before being
                // added.
                if (Input.isKeyDown(20480) && itemIndex < player.storedPets.size()){
                    Pet pet;
                    if ((pet = (Pet)player.storedPets.elementAt(itemIndex)) != null) {
                        player.storedPets.removeElement(pet);
                        player.addPet(pet);
                    }
                    return;
                }
                // The stored-pet grid has 6 per row, clamped, with back-out to mode 0 above the
                // first row and no paging.
                itemIndex = moveIndex((byte)12, (byte)6, itemIndex, (byte)2, (byte)6);
        }

    }
    private static final void paintPetStorage(Graphics g){
        Actor pet = null;
        UiAnimTable.drawAllFrames(g, (short) 23);
        
        for(byte i = 0; i < 4; i++){
            if(player.pets[i] == null) continue;
            Game.drawIcon(g, player.pets[i].stats[15],  UiAnimTable.getCenterX(23, 15 + i), UiAnimTable.getCenterY(23, 15 + i));
        }

        // The stored pet at index i is drawn in cell 19 + i, the same cell that aimItem targets
        // for itemIndex i.
        for(byte i = (byte)(player.storedPets.size() - 1); i >= 0; i--){
            if((pet = (Pet)(player.storedPets.elementAt(i))) == null) continue;
            Game.drawIcon(g, pet.stats[15],  UiAnimTable.getCenterX(23, 19 + i), UiAnimTable.getCenterY(23, 19 + i));
        }
        pet = null;
        // The details panel shows the carried pet under the cursor in mode 0 and the stored pet
        // under the cursor in mode 1, or nothing when the cell is empty.
        switch(mode){
            case 0: pet = player.pets[tabIndex]; break;
            case 1: 
                if(itemIndex < player.storedPets.size())pet = (Pet)player.storedPets.elementAt(itemIndex); break;
        }
        if(pet != null){
            Util.drawTextAligned(g, String.valueOf(pet.stats[12]), UiAnimTable.getRect(23, 31), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
            Util.drawTextAligned(g, String.valueOf(pet.stats[19]), UiAnimTable.getRect(23, 32), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
            partRect = UiAnimTable.getRect(23, 35);
            g.setColor(1751306);
            // The bar is stats[16] / stats[11] of the rect width minus 2, as on the pet tab.
            g.fillRect(partRect[0] + 1, partRect[1] + 1, (partRect[2] - 2) * pet.stats[16]/pet.stats[11], partRect[3] - 2);
        }
        
    }

    /* ==========================================================================
       合成
       ========================================================================== */
    private static final void initCraft() {
        // Craft tabs 0 to 2 show recipeLists[2] to recipeLists[4], each paged twelve at a time.
        tabIndex = 0;
        entries = null;
        entries = TextConfig.recipeLists[tabIndex + 2];
        setPageCount(entries.length, (byte)12);
    }

    private static final void releaseCraft() {
        entries = null;
        recipe = null;
    }

    private static final void updateCraft() {
        switch (mode) {
            case 0:
                if (Input.isKeyDown(8192)) {
                    releaseCraft();
                    Game.gotoScreen(Game.previousScreen);
                }
                // At depth 0, left and right change the tab, clamped, and each change reloads
                // entries and resets paging.
                if (!Input.isKeyDown(20480) && !Input.isKeyDown(2)) {
                    tmpIndex = moveIndex((byte)3, (byte)3, tabIndex, (byte)0, (byte)4);
                    if (tmpIndex != tabIndex) {
                        tabIndex = tmpIndex;
                        entries = TextConfig.recipeLists[tabIndex + 2];
                        setPageCount(entries.length, (byte)12);
                    }
                    break;
                }
                // Entering the recipe list always loads the first recipe of the page, to match
                // itemIndex 0. The cursor handler below keeps recipe matched to the cell.
                recipe = GameData.recipeOf(entries[scrollPage * 12]);
                mode = 1;
                itemIndex = 0;
                return;
            case 1:
                // Crafting uses the loaded recipe, which follows the cursor.
                if (Input.isKeyDown(20480) && scrollPage * 12 + itemIndex < entries.length) {
                    player.tryCraft(recipe);
                    return;
                }
                // The grid pages with back-out. When the cursor lands past the end on the last
                // page, recipe is set to null.
                tmpIndex = moveIndex((byte)12, (byte)6, itemIndex, (byte)2, (byte)14);
                if (tmpIndex != itemIndex) {
                    itemIndex = tmpIndex;
                    if ((tmpIndex = (byte)(itemIndex + scrollPage * 12)) < entries.length) {
                        recipe = GameData.recipeOf(entries[tmpIndex]);
                        return;
                    }
                    recipe = null;
                }
                break;
        }
    }

    private static final void paintCraft(Graphics g) {
        UiAnimTable.drawAllFrames(g, (short)14);
        UiAnimTable.drawEffect(g, (short)14, 16 + tabIndex);
        // tmpIndex is the absolute recipe index, and the loop stops at the end of the list.
        for (byte i = 0; i < 12 && (tmpIndex = (byte)(i + scrollPage * 12)) < entries.length; i++) {
            drawX = UiAnimTable.getCenterX(14, 19 + i);
            drawY = UiAnimTable.getCenterY(14, 19 + i);
            Game.drawIcon(g, ItemFactory.iconOf((short)0, entries[tmpIndex]), drawX, drawY);
        }
        switch (mode) {
            case 1:
                UiAnimTable.drawEffect(g, (short)14, 19 + itemIndex);
                if (itemIndex + scrollPage * 12 < entries.length) {
                    // Recipe index 0 is the product. Indexes 1 to 3 go to rects 32 to 34 and index
                    // 4 to rect 37. Each pair from index 5 on is (material, count): the pair at i
                    // uses icon rect 10 + (i - 5) / 2, count rect 35 + ... and name rect 39 + ...,
                    // so i = 7 lands on 11, 36 and 40.
                    drawTextAt(g, ItemFactory.productName((short)0, (byte)recipe[0]), 14, 31, Graphics.HCENTER | Graphics.TOP, 2820724);
                    // 配方：下标 1~4 为数值，其后每两项为材料编号和数量
                    for (byte i = 1; recipe != null && i < recipe.length; i++) {
                        if (i < 4) {
                            Util.drawTextAligned(g, String.valueOf(recipe[i]), UiAnimTable.getRect(14, 32 + i - 1), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
                        } else if (i == 4) {
                            Util.drawTextAligned(g, String.valueOf(recipe[i]), UiAnimTable.getRect(14, 37), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
                        } else {
                            drawX = UiAnimTable.getCenterX(14, 10 + (i - 5) / 2);
                            drawY = UiAnimTable.getCenterY(14, 10 + (i - 5) / 2);
                            Game.drawIcon(g, ItemFactory.iconOf((short)1, recipe[i]), drawX, drawY);
                            Util.drawTextAligned(g, String.valueOf(recipe[i + 1]), UiAnimTable.getRect(14, 35 + (i - 5) / 2), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
                            drawTextAt(g, ItemFactory.itemName((short)1, recipe[i]), 14, 39 + (i - 5) / 2, Graphics.HCENTER | Graphics.VCENTER, 2820724);
                            i++;
                        }
                    }
                }
                break;
        }
    }

    /* ==========================================================================
       兑换（消耗 30 号道具）
       ========================================================================== */
    private static final void initExchange() {
        // Rewards come from rewardLists[22], seven to a page.
        setPageCount(TextConfig.rewardLists[22].length, (byte)7);
        tabIndex = 0;
    }
    
    private static final void resetExchange() { tabIndex = 0; }

    private static final void updateExchange() {
        if (Input.isKeyDown(8192)) { resetExchange(); Game.gotoScreen(Game.previousScreen); return; }
        if (Input.isKeyDown(20480)) {
            // tmpIndex is the absolute reward index. Confirming on an empty row does nothing.
            tmpIndex = (byte)(tabIndex + scrollPage * 7);
            if (tmpIndex >= TextConfig.rewardLists[22].length) return;
            short rewardId = TextConfig.rewardLists[22][tmpIndex];
            // Exchange rates depend on the reward id. Below 20 it costs 1 of item 30 for 20
            // pieces. From 20 up it costs 2. Ids below 29 give 20 pieces, from 29 up 5 pieces.
            // paintExchange shows the same rates and must be kept in step.
            short cost = (short)(rewardId < 20 ? 1 : rewardId < 29 ? 2 : 2);
            short amount = (short)(rewardId < 20 ? 20 : rewardId < 29 ? 20 : 5);
            // The hero's count of item 30 is checked first. The reward is added before the cost is
            // consumed, then hint 1/21 shows. When the count is short, hint 2/20 shows.
            if (Game.hero.countItem((byte)30) >= cost) {
                player.addItem(ItemFactory.createItem((short)1, rewardId, (byte)0), amount);
                player.consumeItemOfType((byte)1, (short)30, cost);
                Game.showHint((byte)1, (byte)21);
            } else Game.showHint((byte)2, (byte)20);
        } else tabIndex = moveIndex((byte)7, (byte)7, tabIndex, (byte)1, (byte)12);
    }

    private static final void paintExchange(Graphics g) {
        UiAnimTable.drawAnimFrame(g, (short)16, (short)1);
        UiAnimTable.drawAnimFrame(g, (short)16, (short)2);
        UiAnimTable.drawAnimFrame(g, (short)16, (short)3);
        UiAnimTable.drawAnimFrame(g, (short)16, (short)4);
        drawScrollBar(g, UiAnimTable.getRect(16, 41));
        for (byte i = 0; i < 7 && (tmpIndex = (byte)(i + scrollPage * 7)) < TextConfig.rewardLists[22].length; i++) {
            drawX = UiAnimTable.getCenterX(16, 12 + i); drawY = UiAnimTable.getCenterY(16, 12 + i);
            short id = TextConfig.rewardLists[22][tmpIndex];
            Game.drawIcon(g, ItemFactory.iconOf((short)1, id), drawX, drawY);
            // The quantity text repeats the rates used in updateExchange.
            drawTextAt(g, ItemFactory.itemName((short)1, id) + "x" + (id < 20 ? 20 : id < 29 ? 20 : 5), 16, 19 + i, Graphics.HCENTER | Graphics.VCENTER, 0);
            // Each row has the reward icon, its name with the amount, a cost frame, and an item 30
            // icon 8 px inside the cost rect, followed by the cost.
            UiAnimTable.drawAnimFrame(g, (short)16, (short)(34 + i));
            drawX = (short)(UiAnimTable.getLeft(16, 26 + i) + 8); drawY = UiAnimTable.getCenterY(16, 26 + i);
            Game.drawIcon(g, ItemFactory.iconOf((short)1, (short)30), drawX, drawY);
            drawTextAt(g, "x" + (id < 20 ? 1 : id < 29 ? 2 : 2), 16, 26 + i, Graphics.RIGHT | Graphics.VCENTER, 0);
        }
        drawX = (short)(UiAnimTable.getLeft(16, 33) - 10); drawY = UiAnimTable.getCenterY(16, 33);
        Game.drawIcon(g, ItemFactory.iconOf((short)1, (short)30), drawX, drawY);
        // The footer shows the hero's current count of item 30 next to its icon.
        drawTextAt(g, ItemFactory.itemName((short)1, (short)30) + "剩余:" + Game.hero.countItem((byte)30) + "个", 16, 33, Graphics.LEFT | Graphics.VCENTER, 0);
    }

    /* ==========================================================================
       宠物技能学习
       ========================================================================== */

    private static final void initPetSkillShop() {
        // Skills come from shopTables[pageId], twelve to a page.
        setPageCount(TextConfig.shopTables[pageId].length, (byte)12);
        tabIndex = 0;
    }
    private static final void resetPetSkillShop() { tabIndex = 0;  }
    private static final void updatePetSkillShop() {
        if (Input.isKeyDown(8192)) {resetPetSkillShop(); Game.gotoScreen(Game.previousScreen); return;}
        if (Input.isKeyDown(20480)) {
            // Checks run in order: a real cell, an active pet (hint 1/13), enough gold (hint 2/3),
            // and learn succeeding (hint 1/14). Gold is taken and commit runs only after learn
            // returns true.
            tmpIndex = (byte)(scrollPage * 12 + tabIndex);
            if (tmpIndex >= TextConfig.shopTables[pageId].length) return;
            if (player.activePet == null){ Game.showHint((byte)1, (byte)13); return; }
            if (player.gold < ItemFactory.priceOf(TextConfig.shopTables[pageId][tmpIndex])) {Game.showHint((byte)2, (byte)3); return; }
            if (!player.activePet.learn((byte)(TextConfig.shopTables[pageId][tmpIndex]))){ Game.showHint((byte)1, (byte)14); return;}
            player.activePet.commit();
            player.addGold(-ItemFactory.priceOf(TextConfig.shopTables[pageId][tmpIndex]));
            Game.showHint((byte)1, (byte)15);
        } else tabIndex = moveIndex((byte)12, (byte)6, tabIndex, (byte)2, (byte)12);
    }

    private static final void paintPetSkillShop(Graphics g) {
        byte j;
        UiAnimTable.drawAllFrames(g, (short) 20);  // 主界面
        UiAnimTable.drawEffect(g, (short) 20, 11 + tabIndex);
        for (byte i = 0; i < 12 && (j = (byte)(i + scrollPage * 12)) < TextConfig.shopTables[pageId].length; i++) {
            Game.drawIcon(g, ItemFactory.shopIcon(TextConfig.shopTables[pageId][j]), UiAnimTable.getCenterX(20, 11 + i), UiAnimTable.getCenterY(20, 11 + i));

            // The price and the titled description are drawn only for the cell under the cursor.
            if (tabIndex == i){
                Util.drawTextAligned(g, String.valueOf(ItemFactory.priceOf(TextConfig.shopTables[pageId][j])), UiAnimTable.getRect(20, 8), Graphics.HCENTER | Graphics.VCENTER, (byte)2);
                drawTextAt(g, "[C=3]" + ItemFactory.titleOf(TextConfig.shopTables[pageId][j]) + "[/C][/N]" 
                                    + ItemFactory.descOf(TextConfig.shopTables[pageId][j]), 20, 24, Graphics.HCENTER | Graphics.TOP, 2820724);
            }
        }
    }


    /** 在 7 个装备槽之间按方向键跳转 */
    private static final byte navigateIndex(byte h) {
        // Fixed neighbour table for the seven equipment slots, one case per slot giving where each
        // key leads. A key with no entry for a slot leaves h unchanged. Key 2 on slot 6 sets mode
        // to 1 instead of moving, in whichever mode calls it.
        switch (h) {
            case 0:
                if (Input.isKeyDown(1)) h = 3;
                else if (Input.isKeyDown(2)) h = 6;
                else if (Input.isKeyDown(8)) h = 4;
                else if (Input.isKeyDown(4)) h = 2;
                break;
            case 1:
                if (Input.isKeyDown(1)) h = 2;
                else if (Input.isKeyDown(2) || Input.isKeyDown(8)) h = 6;
                break;
            case 2:
                if (Input.isKeyDown(1) || Input.isKeyDown(8)) h = 3;
                else if (Input.isKeyDown(2)) h = 1;
                break;
            case 3:
                if (Input.isKeyDown(8)) h = 4;
                else if (Input.isKeyDown(4)) h = 2;
                else if (Input.isKeyDown(2)) h = 0;
                break;
            case 4:
                if (Input.isKeyDown(4) || Input.isKeyDown(1)) h = 3;
                else if (Input.isKeyDown(2)) h = 5;
                break;
            case 5:
                if (Input.isKeyDown(4) || Input.isKeyDown(2)) h = 6;
                else if (Input.isKeyDown(1)) h = 4;
                break;
            case 6:
                if (Input.isKeyDown(8)) h = 5;
                else if (Input.isKeyDown(4)) h = 1;
                else if (Input.isKeyDown(1)) h = 0;
                else if (Input.isKeyDown(2)) mode = 1;
                break;
        }
        return h;
    }

    /**
     * Moves a list cursor by one key press and returns the new index. It may also change
     * scrollPage and, through the edgeMask rules, step mode back one level. keyMode chooses the
     * keys. 0 reads only 4/8 and 1 reads only 1/2, both by one step. 2 reads 4/8 by one and 1/2 by
     * a whole row of cols. 3 is 2 with the axes swapped.
     */
    private static final byte moveIndex(byte total, byte cols, byte idx, byte keyMode, byte edgeMask) {
        // step remembers how far this press moved, so the clamp below can undo a row step as a
        // whole.
        byte step = 1;
        switch (keyMode) {
            case 0:
                if (Input.isKeyDown(4)) idx--;
                else if (Input.isKeyDown(8))   idx++;
                break;
            case 1:
                if (Input.isKeyDown(1)) idx--;
                else if (Input.isKeyDown(2)) idx++;
                break;
            case 2:
                if (Input.isKeyDown(4)) idx--;
                else if (Input.isKeyDown(8)) idx++;
                else if (Input.isKeyDown(1)) { step = cols; idx -= step; }
                else if (Input.isKeyDown(2)) { step = cols; idx += step; }
                break;
            case 3:
                if (Input.isKeyDown(1)) idx--;
                else if (Input.isKeyDown(2)) idx++;
                else if (Input.isKeyDown(4)) { step = cols; idx -= step; }
                else if (Input.isKeyDown(8)) { step = cols; idx += step; }
                break;
        }

        // edgeMask：1=循环，2=越过开头或按返回键时退回上一层，8=翻页，4=限制在范围内
        if ((edgeMask & 1) != 0) idx = (byte)((idx + cols) % cols);
        else {
            if ((edgeMask & 2) != 0) {
                // Back-out: going before 0 drops mode by one unless paging is on and a previous
                // page exists. Key 8192 drops it too. The index is still fixed up below.
                if (idx < 0 && ((edgeMask & 8) == 0 || scrollPage <= 0)) mode--;
                else if (Input.isKeyDown(8192)) mode--;
            }

            // 翻页处理
            if ((edgeMask & 8) != 0) {
                // Turning back puts the cursor in the same column of the last row: with total 12,
                // -6 becomes 6. Turning forward keeps the column in the first row: 16 becomes 16 %
                // 6 = 4.
                if (idx < 0 && scrollPage > 0) {
                    scrollPage--;
                    idx = (byte)(total + idx);
                } else if (idx >= total && scrollPage < pageCount - 1) {
                    scrollPage++;
                    idx %= cols;
                }
            }

            // 首尾保护
            if ((edgeMask & 4) != 0) {
                // A negative index becomes 0, and one past total steps back by the same step. For
                // example, with total 12, cell 8 plus a row of 6 gives 14, which returns to 8.
                // total is the page size, so callers still check the absolute index against the
                // list length.
                byte clamped = idx < 0 ? 0 : idx;
                idx = clamped >= total ? (byte)(clamped - step) : clamped;
            }
        }
        
        return idx;
    }

    /* ---------- 光标目标位置，按当前层级计算 ---------- */
    private static void aimTab() {
        // At depth 0 the cursor sits on the current tab of the screen's own form. On the help
        // screen it sits at the right edge of the row.
        switch (screenIds[screen]) {
            case 0: targetPos[0] = UiAnimTable.getCenterX(0, 1 + tabIndex); targetPos[1] = UiAnimTable.getCenterY(0, 1 + tabIndex); break;
            case 14: targetPos[0] = UiAnimTable.getCenterX(14, 16 + tabIndex); targetPos[1] = UiAnimTable.getCenterY(14, 16 + tabIndex); break;
            case 27: targetPos[0] = UiAnimTable.getRight(27, 6 + tabIndex); targetPos[1] = UiAnimTable.getCenterY(27, 6 + tabIndex); break;
            case 16: targetPos[0] = UiAnimTable.getCenterX(16, 26 + tabIndex); targetPos[1] = UiAnimTable.getCenterY(16, 26 + tabIndex); break;
            case 18: targetPos[0] = UiAnimTable.getCenterX(18, 11 + tabIndex); targetPos[1] = UiAnimTable.getCenterY(18, 11 + tabIndex); break;
            case 23: targetPos[0] = UiAnimTable.getCenterX(23, 15 + tabIndex); targetPos[1] = UiAnimTable.getCenterY(23, 15 + tabIndex); break;
            case 20: targetPos[0] = UiAnimTable.getCenterX(20, 11 + tabIndex); targetPos[1] = UiAnimTable.getCenterY(20, 11 + tabIndex); break;
        }
    }
    private static void aimItem() {
        // Screens other than the main menu look up their own tab entry, so screen 1 aims with 14
        // and the shop with 18. A value with no case leaves targetPos as it was.
        switch (screenTabs[screen][tabIndex]) {
            case 1:targetPos[0] = UiAnimTable.getCenterX(1, 43 + itemIndex); targetPos[1] = UiAnimTable.getCenterY(1, 43 + itemIndex); break;
            case 2: targetPos[0] = UiAnimTable.getCenterX(2, 22 + itemIndex); targetPos[1] = UiAnimTable.getCenterY(2, 22 + itemIndex); break;
            case 6: targetPos[0] = UiAnimTable.getCenterX(6, 9 + itemIndex); targetPos[1] = UiAnimTable.getCenterY(6, 9 + itemIndex); break;
            case 8:targetPos[0] = UiAnimTable.getCenterX(8, 13 + itemIndex); targetPos[1] = UiAnimTable.getCenterY(8, 13 + itemIndex); break;
            case 9: targetPos[0] = UiAnimTable.getCenterX(9, 21 + itemIndex); targetPos[1] = UiAnimTable.getCenterY(9, 21 + itemIndex); break;
            case 11: targetPos[0] = UiAnimTable.getCenterX(11, 4 + itemIndex); targetPos[1] = UiAnimTable.getCenterY(11, 4 + itemIndex); break;
            case 14: targetPos[0] = UiAnimTable.getCenterX(14, 19 + itemIndex); targetPos[1] = UiAnimTable.getCenterY(14, 19 + itemIndex); break;
            case 15: targetPos[0] = UiAnimTable.getCenterX(15, 12 + itemIndex); targetPos[1] = UiAnimTable.getCenterY(15, 12 + itemIndex); break;
            case 18: targetPos[0] = UiAnimTable.getCenterX(18, 14 + itemIndex); targetPos[1] = UiAnimTable.getCenterY(18, 14 + itemIndex); break;
            case 23: targetPos[0] = UiAnimTable.getCenterX(23, 19 + itemIndex); targetPos[1] = UiAnimTable.getCenterY(23, 19 + itemIndex); break;
        }
    }
    private static void aimSlot() {
        switch (screenTabs[screen][tabIndex]) {
            case 1: break;
            case 2:targetPos[0] = UiAnimTable.getCenterX(2, 26 + slotIndex); targetPos[1] = UiAnimTable.getCenterY(2, 26 + slotIndex); break;
            case 6:targetPos[0] = UiAnimTable.getCenterX(6, 11 + slotIndex); targetPos[1] = UiAnimTable.getCenterY(6, 11 + slotIndex); break;
            case 8:targetPos[0] = UiAnimTable.getCenterX(8, 17 + slotIndex); targetPos[1] = UiAnimTable.getCenterY(8, 17 + slotIndex); break;
            // The bestiary detail page has no per-row cursor, so the cursor rests at the right
            // edge of row 21.
            case 9:targetPos[0] = UiAnimTable.getRight(9, 21); targetPos[1] = UiAnimTable.getCenterY(9, 21); break;
            // At depth 2, the settings tab is showing the achievement list of form 12, so the
            // cursor follows its rows.
            case 11:targetPos[0] = UiAnimTable.getCenterX(12, 13 + slotIndex); targetPos[1] = UiAnimTable.getCenterY(12, 13 + slotIndex); break;
            case 15:
                // While the task detail is open, the cursor moves to the panel's top-right corner.
                if(taskDetailOpen){targetPos[0] = UiAnimTable.getRight(15, 31); targetPos[1] = UiAnimTable.getTop(15, 31); }
                else{targetPos[0] = UiAnimTable.getCenterX(15, 22 + slotIndex); targetPos[1] = UiAnimTable.getCenterY(15, 22 + slotIndex); }
                break;
        }
    }
    private static void aimSub() {
        switch (screenTabs[screen][tabIndex]) {
            // Menu-relative targets are the entry centre in the menu's form plus the centre of the
            // cell the menu is drawn on, the same placement that paintEquip uses.
            case 2:short form = itemIndex == 0 ? (byte)3 : (byte)4;
                targetPos[0] = (short)(UiAnimTable.getCenterX(form, 2 + subIndex) + UiAnimTable.getCenterX(2, 26 + slotIndex));
                targetPos[1] = (short)(UiAnimTable.getCenterY(form, 2 + subIndex) + UiAnimTable.getCenterY(2, 26 + slotIndex));
                break;
            case 6:targetPos[0] = (short)(UiAnimTable.getCenterX(7, 2 + subIndex) + UiAnimTable.getCenterX(6, 11 + slotIndex));
                targetPos[1] = (short)(UiAnimTable.getCenterY(7, 2 + subIndex) + UiAnimTable.getCenterY(6, 11 + slotIndex));
                break;
            case 8:targetPos[0] = (short)(UiAnimTable.getCenterX(22, 2 + subIndex) + UiAnimTable.getCenterX(8, 13 + itemIndex));
                targetPos[1] = (short)(UiAnimTable.getCenterY(22, 2 + subIndex) + UiAnimTable.getCenterY(8, 13 + itemIndex));
                break;
             // The achievement detail has no choices, so the cursor rests at the bottom-right of
             // its title rect.
             case 11:targetPos[0] = UiAnimTable.getRight(13, 9); targetPos[1] = UiAnimTable.getBottom(13, 9); break;
        }
    }
    private static void aimOption() {
        switch (screenTabs[screen][tabIndex]) {
            case 2:targetPos[0] = UiAnimTable.getCenterX(2, 15 + optionIndex); targetPos[1] = UiAnimTable.getCenterY(2, 15 + optionIndex); break;
            case 6:targetPos[0] = UiAnimTable.getCenterX(17, 11 + optionIndex); targetPos[1] = UiAnimTable.getCenterY(17, 11 + optionIndex); break;
        }
    }
    private static void aimEquip() {
        switch (screenTabs[screen][tabIndex]) {
            case 2:targetPos[0] = UiAnimTable.getCenterX(2, 15 + equipIndex); targetPos[1] = UiAnimTable.getCenterY(2, 15 + equipIndex); break;
        }
    }
    private static void aimUnequipOption() {
        switch (screenTabs[screen][tabIndex]) {
            case 2:targetPos[0] = (short)(UiAnimTable.getCenterX(5, 2 + unequipOption) + UiAnimTable.getCenterX(2, 15 + equipIndex));
                targetPos[1] = (short)(UiAnimTable.getCenterY(5, 2 + unequipOption) + UiAnimTable.getCenterY(2, 15 + equipIndex));
                break;
        }
    }
    private static void aimQuickPage() {
        switch (screenTabs[screen][tabIndex]) {
            // The quick-slot page menu is drawn offset from the action-menu entry, so its target adds that
            // entry's right/top to the list cell centre.
            case 2:targetPos[0] = (short)(UiAnimTable.getCenterX(7, 2 + quickPageIndex) + UiAnimTable.getCenterX(2, 26 + slotIndex) + UiAnimTable.getRight(3, 2 + subIndex));
                targetPos[1] = (short)(UiAnimTable.getCenterY(7, 2 + quickPageIndex) + UiAnimTable.getCenterY(2, 26 + slotIndex) + UiAnimTable.getTop(3, 2 + subIndex));
                break;
        }
    }
    private static void aimQuickSlot() {
        switch (screenTabs[screen][tabIndex]) {
            case 2:targetPos[0] = UiAnimTable.getCenterX(17, 11 + quickSlotIndex); targetPos[1] = UiAnimTable.getCenterY(17, 11 + quickSlotIndex); break;
        }
    }

    private static void updateCursorTarget() {
        // Each depth has its own aiming rule. A screen or tab with no case in that rule keeps the
        // previous target.
        switch (mode) {
            case 0: aimTab(); break;
            case 1: aimItem(); break;
            case 2: aimSlot(); break;
            case 3: aimSub(); break;
            case 4: aimOption(); break;
            case 5: aimEquip(); break;
            case 6: aimUnequipOption(); break;
            case 7: aimQuickPage(); break;
            case 8: aimQuickSlot(); break;
        }
    }

    /** 光标每帧向目标移动一半距离 */
    private static void animateCursor(Graphics g) {
        // Each frame the cursor moves half the remaining distance. From 0 toward 40 it goes 20,
        // 30, 35, 37, 38, 39, then snaps to 40 once both gaps are under 2. While moving, frame 3
        // is drawn at the old position before the move.
        if (shownPos[0] != targetPos[0] || shownPos[1] != targetPos[1]) {
            short dx = (short)(targetPos[0] - shownPos[0]);
            short dy = (short)(targetPos[1] - shownPos[1]);
            UiAnimTable.drawAnimAt(g, 21, 3, shownPos[0], shownPos[1]);
            if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
                shownPos[0] = lastTarget[0] = targetPos[0];
                shownPos[1] = lastTarget[1] = targetPos[1];
            } else {
                shownPos[0] += dx >> 1;
                shownPos[1] += dy >> 1;
            }
        }
        UiAnimTable.drawAnimAt(g, 21, 2, shownPos[0], shownPos[1]);
    }

    /** 在界面区域内绘制文字，超出时按区域类型滚动 */
    public static final void drawTextAt(Graphics g, String s, int form, int part, int anchor, int color) {
        // Scroll type 0 scrolls one line sideways, type 1 scrolls a block upward, and any other
        // type draws static text.
        short[] rect = UiAnimTable.getRect(form, part);
        switch (UiAnimTable.getScrollType(form, part)) {
            case 0:
                drawScrollingLine(g, s, rect, anchor, color);
                return;
            case 1:
                drawScrollingBlock(g, s, rect, anchor, color);
                return;
            default:
                Util.drawText(g, s, rect, anchor, color);
                return;
        }
    }

    public static final void resetTextScroll() {
        // Called on every frame with a key down, so scrolling text restarts whenever the selection
        // may have changed.
        for (byte i = 0; i < scrollOffsets.length; i++) {
            scrollOffsets[i] = 0;
        }
    }

    /** 纵向滚动的多行文字 */
    public static final void drawScrollingBlock(Graphics g, String s, short[] rect, int anchor, int color) {
        // The text is drawn at the slot's offset, and the drawn height comes back. Only text
        // taller than the rect claims the slot: it rises 1 px per frame until -height, then
        // restarts at the rect height. For example, in a 40 px rect, 100 px of text runs from 0 to
        // -100, then from 40.
        int height = Util.drawScrolledText(g, s, scrollOffsets[scrollSlot], rect, color);
        if (rect[3] < height) {
            if (scrollOffsets[scrollSlot] > -height) {
                scrollOffsets[scrollSlot]--;
            } else {
                scrollOffsets[scrollSlot] = rect[3];
            }
            scrollSlot++;
            return;
        }
        // Text that fits has its slot set back to 0 and does not advance scrollSlot, so the next
        // text reuses that slot.
        scrollOffsets[scrollSlot] = 0;
    }

    /** 横向滚动的单行文字 */
    public static final void drawScrollingLine(Graphics g, String s, short[] rect, int anchor, int color) {
        // Text wider than the rect is drawn from half the rect width plus the slot's offset, moves
        // 1 px left per frame until -width, then restarts at the rect width. Text that fits is
        // drawn at offset 0 and leaves the slots alone.
        short width = Message.measure(s);
        if (rect[2] < width) {
            Util.drawClippedText(g, s, (short)(scrollOffsets[scrollSlot] + (rect[2] >> 1)), rect, anchor, color);
            if (scrollOffsets[scrollSlot] > -width) {
                scrollOffsets[scrollSlot]--;
            } else {
                scrollOffsets[scrollSlot] = rect[2];
            }
            scrollSlot++;
            return;
        }
        Util.drawClippedText(g, s, (short)0, rect, anchor, color);
    }

    /* ---------- 顶部状态栏 ---------- */
    public static final void paintTopBar(Graphics g) {
        // The whole bar is hidden while the hero's data[3] is 8.
        if (Game.hero.data[3] == 8) {
            return;
        }
        // Frame 2 is the bar's base. While refreshFlag is set, the refresh animation replaces
        // frame 1 and the quick slots until it finishes.
        UiAnimTable.drawAnim(g, 17, 2);
        if (refreshFlag) {
            if (UiAnimTable.drawAnimCheck(g, 17, 20, (short)0, (short)0)) {
                refreshFlag = false;
            }
        } else {
            UiAnimTable.drawAnim(g, 17, 1);
            // Quick slots 0 to 5 are drawn into rects 11 to 16. Frame 21 is added only while
            // Game.state is 3.
            for (byte i = 5; i >= 0; i--) {
                Game.hero.drawQuickSlot(g, i, UiAnimTable.getRect(17, 11 + i));
            }
            if (Game.state == 3) {
                UiAnimTable.drawAnim(g, 17, 21);
            }
        }
        partRect = UiAnimTable.getRect(17, 4);
        // Health and the stamina bar fill from the right edge. Mana and experience fill from the
        // left. Each is current/max of the rect width.
        int hp = partRect[2] * Game.hero.stats[0] / Game.hero.stats[1];
        drawBar(g, (byte)0, partRect[0] + partRect[2] - hp, partRect[1], hp);
        partRect = UiAnimTable.getRect(17, 5);
        int mp = partRect[2] * Game.hero.stats[2] / Game.hero.stats[3];
        drawBar(g, (byte)1, partRect[0], partRect[1], mp);
        partRect = UiAnimTable.getRect(17, 6);
        int stamina = partRect[2] * Game.hero.stats[23] / Game.hero.stats[24];
        drawBar(g, (byte)3, partRect[0] + partRect[2] - stamina, partRect[1], stamina);
        partRect = UiAnimTable.getRect(17, 7);
        int exp = partRect[2] * Game.hero.stats[15] / Game.hero.stats[11];
        drawBar(g, (byte)2, partRect[0], partRect[1], exp);
        // 状态图标从右往左排，放不下时换行
        drawX = (short)(UiAnimTable.getRight(17, 10) - 8);
        drawY = UiAnimTable.getCenterY(17, 10);
        for (byte i = (byte)(Game.hero.buffs.length - 1); i >= 0; i--) {
            Buff buff;
            if ((buff = Game.hero.buffs[i]) != null && buff.getTime() >= 0) {
                if (drawX < UiAnimTable.getLeft(17, 10)) {
                    drawX = (short)(UiAnimTable.getRight(17, 10) - 8);
                    drawY += 17;
                }
                buff.draw(g, drawX, drawY);
                drawX -= 17;
            }
        }
        // 小地图，以主角为中心并限制在地图范围内
        partRect = UiAnimTable.getRect(17, 17);
        int maxX;
        // The source x is the hero's data[8] >> 4 minus half the rect width, capped at the map
        // width minus the rect width. For example, data[8] 1600 gives 100, minus 31 for a 61 px
        // rect gives 69, which a 120 px map caps at 59. A map narrower than the rect, or a
        // negative value, gives 0.
        if ((maxX = TileMap.current.width - partRect[2]) >= 0 && (drawX = (short)((Game.hero.data[8] >> 4) - (partRect[2] + 1 >> 1))) >= 0) {
            if (drawX > maxX) {
                drawX = (short)maxX;
            }
        } else {
            drawX = 0;
        }
        int maxY;
        if ((maxY = TileMap.current.height - partRect[3]) >= 0 && (drawY = (short)((Game.hero.data[9] >> 4) - (partRect[3] + 1 >> 1))) >= 0) {
            if (drawY > maxY) {
                drawY = (short)maxY;
            }
        } else {
            drawY = 0;
        }
        if (Game.minimap != null) {
            g.drawRegion(Game.minimap, drawX, drawY, partRect[2], partRect[3], Sprite.TRANS_NONE, partRect[0], partRect[1], 0);
        } else {
            // Without a minimap image, a translucent rect fills the same area.
            Util.fillAlphaRect(g, partRect[0], partRect[1], partRect[2], partRect[3], -1610612736);
        }
        // After subtracting the rect origin, drawX and drawY turn an actor's data[8] >> 4 and
        // data[9] >> 4 into screen positions on the minimap.
        drawX -= partRect[0];
        drawY -= partRect[1];
        for (byte i = (byte)(Game.actorCount - 1); i >= 0; i--) {
            short id;
            // Actor id 0 is marked with frame 11. Other visible actors are marked with frame 12
            // only when hasAttribute(1) is true.
            if ((id = Game.visibleIds[i]) == 0) {
                UiAnimTable.drawAnimAt(g, 21, 11, (short)((Game.actors[id].data[8] >> 4) - drawX), (short)((Game.actors[id].data[9] >> 4) - drawY));
            } else if (Game.actors[id].hasAttribute(1)) {
                UiAnimTable.drawAnimAt(g, 21, 12, (short)((Game.actors[id].data[8] >> 4) - drawX), (short)((Game.actors[id].data[9] >> 4) - drawY));
            }
        }
        UiAnimTable.drawAnim(g, 17, 30);
        UiAnimTable.drawAnim(g, 17, 3);
        UiAnimTable.drawAnim(g, 17, 22);
        UiAnimTable.drawAnim(g, 17, 23);
        UiAnimTable.drawAnim(g, 17, 24);
        UiAnimTable.drawAnim(g, 17, 25);
        Util.drawTextAligned(g, String.valueOf(Game.hero.stats[12]), UiAnimTable.getRect(17, 8), Graphics.TOP | Graphics.LEFT, (byte)3);
        byte icon;
        // The hero's status picks frame 7 + icon, and a status of 0 draws nothing.
        if ((icon = statusIconIndex(Game.hero.status)) >= 0) {
            UiAnimTable.drawAnimWithBox(g, 21, 7 + icon, UiAnimTable.getRect(17, 19));
        }
        Util.drawTextAligned(g, String.valueOf(Game.hero.resources[0]), UiAnimTable.getRect(17, 26), Graphics.LEFT | Graphics.VCENTER, (byte)3);
        Util.drawTextAligned(g, String.valueOf(Game.hero.resources[1]), UiAnimTable.getRect(17, 27), Graphics.LEFT | Graphics.VCENTER, (byte)3);
        Util.drawTextAligned(g, String.valueOf(Game.hero.resources[2]), UiAnimTable.getRect(17, 28), Graphics.LEFT | Graphics.VCENTER, (byte)3);
        Util.drawTextAligned(g, String.valueOf(Game.hero.gold), UiAnimTable.getRect(17, 29), Graphics.LEFT | Graphics.VCENTER, (byte)3);
        // 当前目标
        if (Actor.targetId > 0) {
            Actor target;
            // Targets with data[42] == 3 get the large health frame, drawn twice with the second
            // copy mirrored. The return skips the normal target panel.
            if ((target = Game.actors[Actor.targetId]).data[42] == 3) {
                if (bossHpImage == null) {
                    bossHpImage = Util.loadImage("bossHp");
                }
                drawX = UiAnimTable.getCenterX(17, 35);
                drawY = UiAnimTable.getTop(17, 35);
                g.drawImage(bossHpImage, drawX, drawY, Graphics.RIGHT | Graphics.TOP);
                g.drawRegion(bossHpImage, 0, 0, 75, 24, Sprite.TRANS_MIRROR, drawX, drawY, 0);
                partRect = UiAnimTable.getRect(17, 36);
                // The boss bar is stats[0] / stats[1] of rect 36's width. For example, 300 of 1200
                // in a 120 px rect gives 30 px.
                int bossHp = partRect[2] * target.stats[0] / target.stats[1];
                drawBar(g, (byte)0, partRect[0], partRect[1], bossHp);
                return;
            }
            partRect = UiAnimTable.getRect(17, 18);
            Util.fillAlphaRect(g, partRect[0], partRect[1], partRect[2], partRect[3], -1610612736);
            partRect = UiAnimTable.getRect(17, 33);
            if (target.casting) {
                drawTextAt(g, TextConfig.kindNames[target.stats[13]][0], 17, 34, Graphics.HCENTER | Graphics.VCENTER, 16773135);
                // While the target is casting, the bar shows castProgress against stats[1] plus 1
                // px, so a cast that has just started is still visible.
                int progress = partRect[2] * target.castProgress / target.stats[1] + 1;
                drawBar(g, (byte)1, partRect[0], partRect[1], progress);
            } else {
                drawTextAt(g, TextConfig.kindNames[target.stats[13]][0], 17, 34, Graphics.HCENTER | Graphics.VCENTER, 0xFFFFFF);
                // The target's health bar is stats[0] / stats[1] of rect 33's width, and the name
                // is drawn in the non-casting colour.
                int targetHp = target.stats[0] * partRect[2] / target.stats[1];
                drawBar(g, (byte)0, partRect[0], partRect[1], targetHp);
            }
            // The clip is reset to the full 400 by 225 area before the level and status icon are
            // drawn.
            g.setClip(0, 0, 400, 225);
            Util.drawTextAligned(g, String.valueOf(target.stats[12]), UiAnimTable.getRect(17, 32), Graphics.HCENTER | Graphics.VCENTER, (byte)3);
            byte targetIcon;
            if ((targetIcon = statusIconIndex(target.status)) >= 0) {
                UiAnimTable.drawAnimWithBox(g, 21, 7 + targetIcon, UiAnimTable.getRect(17, 31));
            }
        }
    }

    public static final void paintHud(Graphics g) {
        // The five overlay frames 37 to 41 are drawn in game states 3, 4, 12 and 14, and in state
        // 10 only while the return confirmation is closed.
        if (Game.state == 3 || Game.state == 12 || Game.state == 10 && !confirmDialog || Game.state == 4 || Game.state == 14) {
            UiAnimTable.drawAnim(g, 17, 37);
            UiAnimTable.drawAnim(g, 17, 38);
            UiAnimTable.drawAnim(g, 17, 39);
            UiAnimTable.drawAnim(g, 17, 40);
            UiAnimTable.drawAnim(g, 17, 41);
        }
    }

    /** 用 bar 图中的一段平铺出指定宽度的条 */
    private static final void drawBar(Graphics g, byte type, int x, short y, int width) {
        // Tiles one row of barImage 45 px at a time, then draws the remainder. Types 0 to 3 read
        // rows starting at y 0, 6, 12 and 16, with heights 7, 7, 5 and 5. For example, width 100
        // draws pieces at 0 and 45, and then the last 10 px at 90.
        short drawn = 0;
        switch (type) {
            case 0:
                for (; drawn < width - 45; drawn += 45) {
                    g.drawRegion(barImage, 0, 0, 45, 7, Sprite.TRANS_NONE, x + drawn, y, 0);
                }
                g.drawRegion(barImage, 0, 0, width - drawn, 7, Sprite.TRANS_NONE, x + drawn, y, 0);
                return;
            case 1:
                for (; drawn < width - 45; drawn += 45) {
                    g.drawRegion(barImage, 0, 6, 45, 7, Sprite.TRANS_NONE, x + drawn, y, 0);
                }
                g.drawRegion(barImage, 0, 6, width - drawn, 7, Sprite.TRANS_NONE, x + drawn, y, 0);
                return;
            case 2:
                for (; drawn < width - 45; drawn += 45) {
                    g.drawRegion(barImage, 0, 12, 45, 5, Sprite.TRANS_NONE, x + drawn, y, 0);
                }
                g.drawRegion(barImage, 0, 12, width - drawn, 5, Sprite.TRANS_NONE, x + drawn, y, 0);
                return;
            case 3:
                for (; drawn < width - 45; drawn += 45) {
                    g.drawRegion(barImage, 0, 16, 45, 5, Sprite.TRANS_NONE, x + drawn, y, 0);
                }
                g.drawRegion(barImage, 0, 16, width - drawn, 5, Sprite.TRANS_NONE, x + drawn, y, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Maps a status to an icon offset: 0 gives -1 (no icon), 1 gives 0, 2 gives 1, 4 gives 2, and
     * every other value gives 3. Callers add 7 to get the frame in form 21.
     */
    private static final byte statusIconIndex(byte status) {
        switch (status) {
            case 0:
                return -1;
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            default:
                return 3;
        }
    }
}
