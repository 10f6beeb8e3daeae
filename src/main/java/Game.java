/*
 * Runs the game on one canvas: run loops tick, repaint and serviceRepaints, then sleeps out the
 * rest of the frame. tick polls input, then lets pause, a popup and the pay menu take the frame in
 * that order before it dispatches on state, and paintGame draws by the same state with the
 * overlays on top. Actors live in a 64-slot array with the hero in slot 0. updateField runs
 * scripts, updates and removes actors, picks up drops, re-sorts the draw order and moves the
 * camera. Script steps are slot indices that runScripts walks one at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The engine: the 400 x 225 canvas, its loop, the game states and the actors on the map.
 * States: 1 title, 3 play, 4 the hero is down, 7 a dialogue has ended, 10 the game menu.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Target length of a frame in milliseconds; run sleeps whatever is left of it, but never less
     * than 5 ms.
     */
    public static final int FRAME_MS = 60;

    /**
     * 0 makes run call init once; paintGame draws only the black fill in this state.
     */
    public static byte state = 0;
    public static byte previousScreen = 0;
    public static byte menuState = -2;
    public static byte subState = 0;
    /**
     * {x, y, w, h} of the help and achievement panel; its page arrows sit 19 pixels below the
     * bottom edge.
     */
    public static short[] panelRect = {100, 48, 200, 116};
    public static boolean paused = false;
    public static byte popupType = 0;
    public static String popup = null;
    public static short[] popupRect = {0, 80, 400, 64};
    private static String notice = null;
    /**
     * Ticks the notice stays up; it counts down on every tick, paused or not.
     */
    private static short noticeTimer = 0;

    public static Hero hero = null;
    /**
     * Slot 0 is the hero; addActor hands out the first free slot from 1 and writes the slot number
     * into data[1].
     */
    public static Actor[] actors = new Actor[64];
    /**
     * Slot numbers of the live actors, largest feet y first; only the first actorCount entries
     * count.
     */
    public static short[] visibleIds = new short[64];
    public static int actorCount = 0;
    /**
     * newGame stores the map's pixel width and height in [2] and [3].
     */
    public static int[] mapRect = new int[4];
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static final int tileSetCount = 1;
    public static Image minimap = null;

    public static String[] texts = GameData.texts;
    public static short[] scriptTypes = GameData.scriptTypes;
    public static short[] dropTypes = {2};
    public static byte dropIndex = 0;
    public static Effects effects = new Effects();
    public static Image effectSheet = null;
    public static Image iconSheet = null;

    public static Actor activeActor = null;
    public static short[] activeScript = null;
    public static int activeStep = -1;
    public static Dialogue activeDialogue = null;
    public static byte tutorialStep = 0;

    public static Game canvas = null;
    private static long lastTime = 0;
    public volatile boolean running = true;
    /**
     * The key bits the last tap pressed, so that pointerReleased can release exactly those bits.
     */
    private int touchBits = 0;

    public Game() {
        setFullScreenMode(true);
        canvas = this;
    }

    /** Loads what every screen needs and shows the title. */
    public static final void init() {
        iconSheet = Util.loadImage("icons");
        GameMenuScreen.loadUi();
        TileMap.init();
        TileMap.tiles = new Tile[tileSetCount];
        Achievements.unlocked = new boolean[42];
        Achievements.labels = GameData.achievementTexts;
        // Each achievement takes three text entries, and the name is at i * 3, so 42 entries give
        // a count of 14.
        Achievements.count = (short)(GameData.achievementTexts.length / 3);
        // The title opens on the sound prompt.
        menuState = 0;
        state = 1;
    }

    /** A new hero on the start map with its monsters and script actors. */
    public static final void newGame() {
        // Empties every slot so nothing from an earlier game survives, the old hero included.
        for (int i = 0; i < actors.length; i++) actors[i] = null;
        activeActor = null;
        activeScript = null;
        activeDialogue = null;
        tutorialStep = 0;
        Actor.targetId = 0;
        // The map must be loaded before its size is read and the minimap is built from it.
        TileMap.current.loadMap((byte)0);
        mapRect[2] = TileMap.getPixelWidth();
        mapRect[3] = TileMap.getPixelHeight();
        buildMinimap();
        CloudFireflyEffect.setLayerOn((byte)0);
        CloudFireflyEffect.setLayerOn((byte)1);
        hero = new Hero();
        hero.resetStats();
        hero.grantStartingItems();
        hero.killCounts = new byte[GameData.kinds.length];
        // 4 makes the hero solid to actorAt, 8 lets canStrike hit it (startDying clears it), and
        // 16 marks it for updates.
        hero.addAttribute(4 | 8 | 16);
        actors[0] = hero;
        hero.data[1] = 0;
        Hero.remainingLives = 3;
        // Each row is {template, x, y}. posX and posY are set again because initActor copied them
        // from the template before the position changed.
        for (int i = 0; i < GameData.mapActors.length; i++) {
            short[] p = GameData.mapActors[i];
            Actor a = spawnActor(p[0]);
            a.setPosition(p[1], p[2]);
            a.posX = p[1];
            a.posY = p[2];
        }
        // Sorted once here so that the first paintField already has a draw order.
        sortActors();
        gotoScreen((byte)3);
    }

    /**
     * One pixel per tile: grey where the data layer is set, green elsewhere.
     */
    private static void buildMinimap() {
        TileMap m = TileMap.current;
        minimap = Image.createImage(m.width, m.height);
        Graphics g = minimap.getGraphics();
        for (int y = 0; y < m.height; y++) {
            for (int x = 0; x < m.width; x++) {
                g.setColor(m.dataLayer[y * m.width + x] != 0 ? 0x505050 : 0x2e7d32);
                g.fillRect(x, y, 1, 1);
            }
        }
    }

    /** Creates an actor of a template, of the class its script type asks for, and puts it on the map. */
    public static final Actor spawnActor(short template) {
        Actor a;
        // Script type 1 gives a MonsterTurn and 101, 102 and 104 give a Dialogue; any other type,
        // such as the town people's 103, stays a plain Actor.
        switch (scriptTypes[template]) {
            case 1: a = new MonsterTurn(); break;
            case 101: case 102: case 104: a = new Dialogue(); break;
            default: a = new Actor(); break;
        }
        // The template must be loaded before initActor, which reads the position and model from
        // data; the flags and stats follow, then reset, and addActor comes last.
        a.loadTemplate((byte)template);
        a.initActor();
        a.addAttribute(GameData.templateFlags[template]);
        // A kind in data[33] overwrites stats 0 to 14 with level-1 values. At level 1, (level - 1)
        // is 0, so each entry equals the kind's value, except [11], which doubles, [12] = 1 and
        // [13] = kind.
        if (a.data[33] != 0) System.arraycopy(a.getBaseStats((short)1, a.data[33]), 0, a.stats, 0, 15);
        a.reset();
        addActor(a);
        return a;
    }

    public static final void addActor(Actor a) {
        // Starts at 1 because slot 0 belongs to the hero.
        for (short i = 1; i < actors.length; i++) {
            if (actors[i] == null) {
                actors[i] = a;
                a.data[1] = i;
                return;
            }
        }
    }

    public static final void loadModel(short id) {
        // Models are cached per id, so each one is loaded only once.
        if (Models.instances[id] == null) Models.instances[id] = Models.load(id);
    }

    /** The other solid actor whose feet cover (x, y), if any; one that self already stands on lets it go. */
    public static final Actor actorAt(Actor self, short x, short y) {
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            // Counts only solid (4), unfinished (128), non-dying actors whose feet lie within 16 x
            // and 10 y of the point. The last test skips an actor that already overlaps self: with
            // self at (100,100) and the other at (110,105), dx 10 and dy 5 mean overlap, so the
            // other never blocks and the two can part.
            if (a != null && a != self && a.hasAttribute(4) && !a.hasAttribute(128) && a.data[3] != 8
                    && Math.abs(a.data[8] - x) < 16 && Math.abs(a.data[9] - y) < 10
                    && (Math.abs(a.data[8] - self.data[8]) >= 16 || Math.abs(a.data[9] - self.data[9]) >= 10)) {
                return a;
            }
        }
        return null;
    }

    /** visibleIds run from the largest y down; the first index whose actor stands at y or above. */
    public static final int findSortedIndex(short y, short[] ids, int count) {
        // A linear scan over the descending list: with ys [200, 150, 100] and y = 150 it returns
        // 1.
        int i = 0;
        while (i < count && actors[ids[i]].data[9] > y) i++;
        return i;
    }

    /**
     * Insertion sort in slot order that shifts entries with a smaller y to the right, so the list
     * ends up in descending y and ties keep slot order.
     */
    private static void sortActors() {
        actorCount = 0;
        for (short i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a == null || a.hasAttribute(128)) continue;
            int j = actorCount++;
            while (j > 0 && actors[visibleIds[j - 1]].data[9] < a.data[9]) {
                visibleIds[j] = visibleIds[j - 1];
                j--;
            }
            visibleIds[j] = i;
        }
    }

    public static final int levelBonus() {
        return 0;
    }

    /** The script whose first entry is the id of the actor that owns it. */
    public static final short[] findScript(int ownerId) {
        // The first script with a matching owner wins; null when there is none.
        for (int i = 0; i < GameData.scripts.length; i++) {
            if (GameData.scripts[i][0] == ownerId) return GameData.scripts[i];
        }
        return null;
    }

    public static final void gotoScreen(byte newState) {
        // Records the state being left.
        previousScreen = state;
        state = newState;
        // Entering the title always lands on the main list.
        if (newState == 1) menuState = -1;
    }

    /** Type 0 is a notice that fades; 1 a message any key closes; 2 one the soft keys close. */
    public static final void showHint(byte type, byte id) {
        // A type-0 notice uses its own slot and blocks nothing. Any other type sets popup, and
        // tick then takes no other input until the popup is closed.
        if (type == 0) {
            notice = GameData.hints[id];
            noticeTimer = 40;
            return;
        }
        popupType = type;
        popup = GameData.hints[id];
    }

    /** A number over the hero in the colour of its kind. */
    public static final void showText(String text, byte color) {
        effects.showNumber(text, color, hero.data[8], (short)(hero.data[9] - 44));
    }

    public static final void drawIcon(Graphics g, int id, short x, short y) {
        if (iconSheet == null || id < 0) return;
        // The sheet is 16 icons wide with 16-pixel cells. Id 37 gives column 5, row 2, which is
        // source (80, 32), drawn centred on (x, y).
        id &= 255;
        g.drawRegion(iconSheet, (id & 15) << 4, (id >> 4) << 4, 16, 16, Sprite.TRANS_NONE, x - 8, y - 8, 0);
    }

    public static final void drawBadge(Graphics g, int id, short x, short y) {
        g.setColor(0xffffff);
        g.drawRect(x - 11, y - 11, 21, 21);
        drawIcon(g, id, x, y);
    }

    public static final void drawBackdrop(Graphics g, int level) {
        Util.fillAlphaRect(g, 0, 0, 400, 225, 0xa0000000);
    }

    /** One frame of the current state. */
    public static final void tick() {
        Input.poll();
        // Milliseconds since the previous tick. On the first tick lastTime is 0, so the gap is
        // huge.
        long now = System.currentTimeMillis();
        long played = now - lastTime;
        lastTime = now;
        if (noticeTimer > 0) noticeTimer--;
        // While paused, only key 0x2000 acts, and nothing else updates.
        if (paused) {
            if (Input.isKeyDown(0x2000)) paused = false;
            return;
        }
        // The 1000 ms cap keeps long gaps, such as the first tick or a return from hide, out of
        // the play-time total of achievement 0, which counts only during play and the game menu.
        if (played < 1000 && (state == 3 || state == 10)) Achievements.addProgress((byte)0, (int)played);
        // A type-1 popup closes on any held key; a type-2 popup closes only on 0x1000, 0x2000 or
        // 0x4000.
        if (popup != null) {
            if (popupType == 1 ? Input.keys != 0 : Input.isKeyDown(0x1000 | 0x2000 | 0x4000)) {
                popup = null;
                popupType = 0;
            }
            return;
        }
        // An open pay menu takes the frame before the state does.
        if (PayMenu.isOpen()) {
            PayMenu.update();
            return;
        }
        switch (state) {
            case 1:
                updateTitle();
                break;
            case 3:
                updateField();
                break;
            case 4:
                effects.update();
                // With lives left the hero revives; otherwise the game goes to the title with
                // menuState 8. menuState is set after gotoScreen because gotoScreen(1) resets it
                // to -1.
                if (Input.isKeyDown(0x4000 | 0x1000)) {
                    if (Hero.remainingLives > 0) {
                        hero.revive();
                        gotoScreen((byte)3);
                    } else {
                        gotoScreen((byte)1);
                        menuState = 8;
                    }
                }
                break;
            case 7:
                // A dialogue that has ended hands back to play on the next tick.
                gotoScreen((byte)3);
                break;
            case 10:
                GameMenuScreen.updateScreen();
                break;
            case 14:
                Settings.update();
                break;
        }
    }

    private static void updateField() {
        // Scripts run before the actors, so a step started here is seen by this tick's updates.
        runScripts();
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a == null) continue;
            // Finished actors other than the hero are removed here, and a target id that pointed
            // at the slot is cleared.
            if (a.hasAttribute(128) && a != hero) {
                actors[i] = null;
                if (Actor.targetId == i) Actor.targetId = 0;
                continue;
            }
            // Only actors with attribute 16 are updated; the hero is always updated.
            if (a.hasAttribute(16) || a == hero) a.update();
            // Once an update leaves play, for example when the hero goes down, the rest of the
            // actors, the sort and the camera wait for a later tick.
            if (state != 3) return;
        }
        pickUpDrops();
        sortActors();
        // Centres the hero in the 400 x 225 view and clamps the view to the map. With the hero at
        // x 150 on a 1000-pixel map, min(-50, 600) is -50, so max gives 0. A map narrower than the
        // view also gives 0.
        cameraX = Math.max(0, Math.min(hero.data[8] - 200, TileMap.getPixelWidth() - 400));
        cameraY = Math.max(0, Math.min(hero.data[9] - 112, TileMap.getPixelHeight() - 225));
        effects.update();
    }

    /** A drop the hero stands on goes into the bag. */
    private static void pickUpDrops() {
        // Any actor of script type 2 within 16 pixels of the hero on both axes is a drop. Its
        // stats[0] picks the item, and the slot is emptied at once instead of going through
        // attribute 128.
        for (int i = 1; i < actors.length; i++) {
            Actor a = actors[i];
            if (a != null && scriptTypes[a.data[0]] == 2 && Math.abs(a.data[8] - hero.data[8]) < 16
                    && Math.abs(a.data[9] - hero.data[9]) < 16) {
                hero.addItem(ItemFactory.createItem((short)1, a.stats[0], (byte)0), (short)1);
                hero.showText((byte)3, ItemFactory.itemName((short)1, a.stats[0]));
                actors[i] = null;
            }
        }
    }

    /** Script actors take over when the hero walks in; the running script's steps go in turn. */
    private static void runScripts() {
        // With no script running, each type-102 Dialogue is executed in slot order; the search
        // stops at the first one that leaves activeScript set.
        if (activeScript == null) {
            for (int i = 1; i < actors.length; i++) {
                if (actors[i] instanceof Dialogue && scriptTypes[actors[i].data[0]] == 102) {
                    ((Dialogue)actors[i]).execute();
                    if (activeScript != null) break;
                }
            }
            return;
        }
        // The script waits while a dialogue is on the screen.
        if (activeDialogue != null) return;
        // Entry 0 of a script is its owner's id and the later entries are actor slots. A Dialogue
        // step holds the script until its execute returns true; other steps pass on the next tick.
        if (activeStep >= 1) {
            Actor step = actors[activeScript[activeStep]];
            if (step instanceof Dialogue && !((Dialogue)step).execute()) return;
        }
        // A step below 1 starts at entry 1. For {owner, 5, 7} the steps go 1, 2, then 3, which
        // reaches the length, so the owner is finished and the script cleared.
        activeStep = activeStep < 1 ? 1 : activeStep + 1;
        if (activeStep >= activeScript.length) {
            activeActor.finish();
            activeScript = null;
            return;
        }
        Actor next = actors[activeScript[activeStep]];
        // A type-101 Dialogue is started when its step comes up.
        if (next instanceof Dialogue && scriptTypes[next.data[0]] == 101) ((Dialogue)next).start();
    }

    public static final void paintGame(Graphics g) {
        // Each frame starts from a clipped, black screen.
        g.setClip(0, 0, 400, 225);
        g.setColor(0);
        g.fillRect(0, 0, 400, 225);
        switch (state) {
            case 0:
                return;
            case 1:
                paintTitle(g);
                break;
            case 10:
                paintField(g);
                GameMenuScreen.paintScreen(g);
                GameMenuScreen.paintHud(g);
                break;
            case 14:
                Settings.paint(g);
                GameMenuScreen.paintHud(g);
                break;
            // Play, the hero-down screen and state 7 all draw the field with the HUD and any
            // dialogue.
            default:
                paintField(g);
                GameMenuScreen.paintTopBar(g);
                GameMenuScreen.paintHud(g);
                if (activeDialogue != null) activeDialogue.paint(g);
                if (state == 4) {
                    drawBackdrop(g, 0);
                    Message.drawTextLine(g, Hero.remainingLives > 0 ? "按确定键复活（剩余" + Hero.remainingLives + "次）" : "按确定键返回标题",
                            200, 113, Graphics.HCENTER | Graphics.VCENTER, 0xffffff);
                }
                break;
        }
        // The overlays are drawn in order (pay menu, notice, popup, pause), so pause ends up on
        // top.
        if (PayMenu.isOpen()) PayMenu.paint(g);
        if (noticeTimer > 0) Message.drawTextLine(g, notice, 200, 70, Graphics.HCENTER | Graphics.TOP, 0xffff80);
        if (popup != null) {
            Util.fillAlphaRect(g, popupRect[0], popupRect[1], popupRect[2], popupRect[3], 0xd0202040);
            Message.drawTextLine(g, popup, 200, popupRect[1] + 24, Graphics.HCENTER | Graphics.VCENTER, 0xffffff);
            if (popupType == 2) {
                Message.drawTextLine(g, "确定", 4, popupRect[1] + popupRect[3] - 4, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
                Message.drawTextLine(g, "返回", 396, popupRect[1] + popupRect[3] - 4, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
            }
        }
        if (paused) {
            drawBackdrop(g, 0);
            Message.drawTextLine(g, "暂停", 200, 113, Graphics.HCENTER | Graphics.VCENTER, 0xffffff);
            Message.drawTextLine(g, "继续", 396, 221, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
        }
    }

    /** The title's main list; its entries lead to the sub-screens (menuState) in this order. */
    private static final String[] titleEntries = {"开始游戏", "游戏设置", "游戏帮助", "按键说明", "成就", "关于游戏", "退出游戏"};
    /**
     * Runs parallel to titleEntries: 3 starts a new game, 14 opens the settings state, and the
     * other values become menuState.
     */
    private static final byte[] titleTargets = {3, 14, 6, 4, 7, 5, 2};
    private static byte titleIndex = 0;
    private static byte panelPage = 0;

    /**
     * Title sub-screens: 0 the sound prompt (Settings.soundChoice), -2 press a key, -1 the main list,
     * 2 leave the game (subState), 4 the keys, 5 about, 6 help pages, 7 achievement pages,
     * 8 game over. The soft keys go back to the main list.
     */
    private static void updateTitle() {
        switch (menuState) {
            case 0:
                // 3 - x swaps 1 and 2.
                if (Input.isKeyDown(1 | 2)) Settings.soundChoice = (byte)(3 - Settings.soundChoice);
                if (Input.isKeyDown(0x4000 | 0x1000)) {
                    Sound.setEffectVolume(Settings.soundChoice == 1 ? 60 : 0);
                    Sound.setMusicVolume(Settings.soundChoice == 1 ? 60 : 0);
                }
                // Confirming sets both volumes first; 0x10 skips the prompt and leaves them as
                // they are.
                if (Input.isKeyDown(0x4000 | 0x1000 | 0x10)) menuState = -2;
                return;
            case -2:
                if (Input.keys != 0) menuState = -1;
                return;
            case -1:
                // Adding length - 1 keeps the modulo from going negative, so going up from 0 wraps
                // to 6.
                if (Input.isKeyDown(1)) titleIndex = (byte)((titleIndex + titleEntries.length - 1) % titleEntries.length);
                if (Input.isKeyDown(2)) titleIndex = (byte)((titleIndex + 1) % titleEntries.length);
                if (!Input.isKeyDown(0x4000 | 0x1000)) return;
                if (titleTargets[titleIndex] == 3) {
                    newGame();
                } else if (titleTargets[titleIndex] == 14) {
                    gotoScreen((byte)14);
                } else {
                    menuState = titleTargets[titleIndex];
                    subState = 0;
                    panelPage = 0;
                }
                return;
            case 2:
                if (Input.isKeyDown(1 | 2)) subState ^= 1;
                // && binds tighter than ||, so 0x1000 quits at once while 0x4000 quits only with
                // subState 0 chosen; otherwise 0x2000 or 0x4000 goes back to the list.
                if (Input.isKeyDown(0x1000) || Input.isKeyDown(0x4000) && subState == 0) {
                    GameMidlet.instance.notifyDestroyed();
                } else if (Input.isKeyDown(0x2000 | 0x4000)) {
                    menuState = -1;
                }
                return;
            case 6:
            case 7:
                // Eight achievements per page, rounded up: a count of 14 gives 21 / 8 = 2 pages.
                int pages = menuState == 6 ? GameData.helpPages.length : (Achievements.count + 7) / 8;
                if (Input.isKeyDown(4) && panelPage > 0) panelPage--;
                if (Input.isKeyDown(8) && panelPage < pages - 1) panelPage++;
                if (Input.isKeyDown(0x2000)) menuState = -1;
                return;
            default:
                if (Input.isKeyDown(0x1000 | 0x2000 | 0x4000)) menuState = -1;
                return;
        }
    }

    private static void paintTitle(Graphics g) {
        g.setColor(0x1a237e);
        g.fillRect(0, 0, 400, 225);
        int center = Graphics.HCENTER | Graphics.VCENTER;
        Message.drawTextLine(g, GameData.texts[0], 200, 30, center, 0xffffff);
        switch (menuState) {
            case 0:
                Message.drawTextLine(g, "按0键跳过", 2, 1, Graphics.LEFT | Graphics.TOP, 0xc0c0c0);
                paintChoice(g, rect(128, 55, 145, 51), "开启声音", Settings.soundChoice == 1);
                paintChoice(g, rect(128, 122, 145, 51), "关闭声音", Settings.soundChoice == 2);
                return;
            case -2:
                Message.drawTextLine(g, GameData.texts[1], 200, 150, center, 0xffff80);
                return;
            case -1:
                int n = titleEntries.length;
                // A three-line scroller showing the previous, the current and the next entry,
                // wrapping the same way as the keys.
                Message.drawTextLine(g, "▲ " + titleEntries[(titleIndex + n - 1) % n], 200, 167, center, 0xa0a0ff);
                Message.drawTextLine(g, titleEntries[titleIndex], 200, 189, center, 0xffff00);
                Message.drawTextLine(g, "▼ " + titleEntries[(titleIndex + 1) % n], 200, 211, center, 0xa0a0ff);
                return;
            case 2:
                Message.drawTextLine(g, "确定退出游戏吗？", 200, 90, center, 0xffffff);
                paintChoice(g, rect(150, 113, 100, 22), "退出游戏", subState == 0);
                paintChoice(g, rect(150, 135, 100, 22), "返回", subState == 1);
                break;
            case 4:
                UiAnimTable.drawAllFrames(g, (short)25);
                for (int i = 0; i < GameData.keyGuide.length; i++) {
                    Message.drawTextLine(g, GameData.keyGuide[i], 200, 60 + i * 16, center, 0xffffff);
                }
                return;
            case 6:
            case 7:
                Util.fillAlphaRect(g, panelRect[0], panelRect[1], panelRect[2], panelRect[3], 0xc0000000);
                String text = "";
                if (menuState == 6) {
                    text = GameData.helpPages[panelPage];
                } else {
                    // Lists the eight names on the current page and marks the unlocked ones.
                    for (int i = panelPage * 8; i < panelPage * 8 + 8 && i < Achievements.count; i++) {
                        text += Achievements.labels[i * 3] + (Achievements.unlocked[i] ? "（达成）" : "") + "[/N]";
                    }
                }
                Util.drawScrolledText(g, text, (short)4, panelRect, 0xffffff);
                int arrowY = panelRect[1] + panelRect[3] + 19;
                Message.drawTextLine(g, "◀", panelRect[0] + 22, arrowY, center, 0xffff00);
                Message.drawTextLine(g, "▶", panelRect[0] + panelRect[2] - 22, arrowY, center, 0xffff00);
                break;
            case 5:
                Message.drawTextLine(g, GameData.texts[9], 200, 113, center, 0xffffff);
                break;
            case 8:
                Message.drawTextLine(g, "游戏结束", 200, 113, center, 0xff8080);
                break;
        }
        Message.drawTextLine(g, "确定", 0, 225, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
        Message.drawTextLine(g, "返回", 400, 225, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
    }

    private static short[] rect(int x, int y, int w, int h) {
        return new short[]{(short)x, (short)y, (short)w, (short)h};
    }

    private static void paintChoice(Graphics g, short[] r, String text, boolean chosen) {
        g.setColor(chosen ? 0xffff00 : 0x8080c0);
        g.drawRect(r[0], r[1], r[2], r[3]);
        Message.drawTextLine(g, text, r[0] + (r[2] >> 1), r[1] + (r[3] >> 1), Graphics.HCENTER | Graphics.VCENTER, chosen ? 0xffff00 : 0xffffff);
    }

    private static void paintField(Graphics g) {
        TileMap.render(g, cameraX, cameraY);
        // Walks the list from the end, smallest y first, so actors lower on the screen are drawn
        // over those behind them.
        for (int i = actorCount - 1; i >= 0; i--) {
            Actor a = actors[visibleIds[i]];
            if (a != null && !a.hasAttribute(128)) a.paint(g, a.data[8] - cameraX, a.data[9] - cameraY);
        }
        effects.paint(g);
        // Effects go above the actors, and the cloud and firefly layers go above both.
        CloudFireflyEffect.drawLayers(g);
    }

    protected void paint(Graphics g) {
        paintGame(g);
    }

    protected void keyPressed(int keyCode) {
        Input.keyDown(Input.bitOf(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Input.keyUp(Input.bitOf(keyCode));
    }

    /** What a tap pressed stays held until the pointer is lifted, so a held arrow walks. */
    protected void pointerPressed(int x, int y) {
        // Cleared first, so touchBits holds only the bits this tap set; they stay down until the
        // pointer is lifted.
        Input.lastPress = 0;
        TouchInput.handleTouch(x, y);
        touchBits = Input.lastPress;
        Input.keyDown(touchBits);
    }

    protected void pointerReleased(int x, int y) {
        Input.keyUp(touchBits);
    }

    protected void hideNotify() {
        // Only play pauses when the canvas is hidden.
        if (state == 3) paused = true;
    }

    public void run() {
        // init runs on the loop's own thread, the first time only.
        if (state == 0) init();
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // A 40 ms tick leaves 20 ms of sleep; a frame that runs over still sleeps 5 ms.
            long left = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 5 ? left : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                return;
            }
        }
    }
}
