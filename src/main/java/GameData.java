/** The game's tables: actor templates, kinds, statuses, items, skills, shops and texts. */
public final class GameData {
    /** Game.texts: 0, 1 title; 2.. tutorial prompts and the keys each waits for. */
    public static final String[] texts = {
        "勇者之路", "按5键或确定键开始",
        "用方向键2、4、6、8走动", "2468",
        "按5键攻击：在连击的时机内再次按5键可以打出连击，按住5键不放可以使出旋风斩", "5",
        "按右软键打开菜单", "b",
        "教学完成，去打败怪物吧！",
        "勇者之路 1.0  一个手机动作角色扮演游戏",
    };

    /** The title's help pages and key guide. */
    public static final String[] helpPages = {
        "走到怪物面前按5键攻击，连续按5键可以连击，按住5键使出旋风斩。[/N]击败怪物获得经验、资源、金币和物品。",
        "右软键打开菜单：属性、装备、技能、宠物、图鉴和设置。[/N]左软键打开帮助：任务和商城。",
        "把技能和物品放到快捷栏，用1、3、7、9、*、#键使用；0键切换快捷栏。[/N]走到镇民面前按5键可以打开商店等界面。",
    };
    public static final String[] keyGuide = {"2 4 6 8：移动（连按两次并按住：跑）", "5：攻击", "1 3 7 9 * #：快捷栏", "0：切换快捷栏", "左软键：帮助  右软键：菜单"};

    /** Per template: 0 hero, 1 monster, 2 drop, 3 pet, 60 crate, 101 / 102 / 104 script actors, 103 town people. */
    public static final short[] scriptTypes = {1, 1, 2, 3, 102, 101, 104, 60, 103, 103, 103, 103, 0, 103};

    /** Attribute bits a template starts with: 1 minimap mark, 4 solid, 8 can be hit, 16 updated. */
    public static final int[] templateFlags = {1 | 4 | 8 | 16, 1 | 4 | 8 | 16, 16, 0, 16, 16, 16, 4 | 8 | 16, 4 | 8, 4 | 8, 4 | 8, 4 | 8, 0, 4 | 8};

    public static final short[][] templates = new short[14][];

    /** (template, x, y) of the actors of the start map; their ids follow this order from 1. */
    public static final short[][] mapActors = {
        {0, 320, 240}, {0, 420, 300}, {0, 560, 200}, {0, 480, 420}, {1, 820, 500},
        {4, 200, 176}, {5, 0, 0}, {6, 0, 0}, {7, 260, 260},
        {8, 120, 96}, {9, 168, 96}, {10, 216, 96}, {11, 264, 96}, {13, 312, 96},
        {0, 260, 560}, {0, 640, 130},
    };

    /** Scripts: the owner actor's id, then the ids of the actors of each step. */
    public static final short[][] scripts = {{6, 7, 8}};

    /** Base stats by kind: hp, max hp, mp, max mp, attack, defence, magic attack, magic defence, critical %, dodge, hit, experience, level, kind, step. */
    public static final short[][] kinds = {
        {120, 120, 40, 40, 20, 8, 15, 6, 10, 5, 90, 20, 0, 0, 3},
        {40, 40, 0, 0, 30, 5, 0, 5, 5, 10, 80, 10, 0, 1, 2},
        {150, 150, 0, 0, 40, 10, 0, 10, 10, 10, 90, 40, 0, 2, 2},
        {30, 30, 0, 0, 15, 5, 0, 5, 5, 5, 80, 20, 0, 3, 3},
        {10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0},
    };

    /** Immunity bits by kind; a monster with any counters attackers whose weapon lacks them. */
    public static final short[][] immunities = {{}, {}, {1}, {}, {}};

    /** Statuses: icon, icon bit (0 good), ticks, stat, stat change per level, hp per 20 ticks per level, action flags. */
    public static final short[][] statusDefs = new short[40][];
    /** Effects by id: kind (0 own status, 1 heal, 2 cure the status of the value), unused, 1 puts the status of the same id on the enemies hit. */
    public static final short[][] effectDefs = new short[40][];

    /** Items by kind: class, icon, price, use type, look, weapon flag bit, stat, value, stat, value, status, value. */
    public static final short[][] itemDefs = new short[64][];
    public static final String[][] itemTexts = new String[64][];
    public static final String[] statNames = {"生命", "生命上限", "魔法", "魔法上限", "攻击", "防御", "法攻", "法防", "暴击", "闪避", "命中", "经验"};

    /** The hero's eight skills. */
    public static final int[] heroSkills = {0, 1, 2, 3, 4, 5, 6, 7};
    /** Skills: kind, row, type, icon, cooldown, mp, practice per level, price, power, then (effect, value) pairs. */
    public static final short[][] skillDefs = new short[21][];
    public static final String[][] skillTexts = new String[21][];
    private static final short[][] namedSkills = {
        {0, 0, 0, 100, 60, 20, 5, 100, 0, 30, 40},
        {0, 1, 0, 101, 100, 15, 5, 100, 0, 21, 1},
        {1, 3, 0, 102, 40, 10, 5, 100, 256},
        {0, 2, 0, 103, 80, 10, 5, 100, 0, 33, 25},
        {0, 0, 2, 104, 0, 0, 5, 100, 0, 22, 1},
        {1, 3, 0, 105, 60, 25, 5, 100, 384},
        {0, 1, 0, 106, 120, 20, 5, 100, 0, 24, 1},
        {0, 0, 2, 107, 0, 0, 5, 100, 0, 23, 1},
        {0, 0, 2, 108, 0, 0, 5, 150, 0, 26, 1},
        {0, 0, 2, 109, 0, 0, 5, 200, 0, 27, 1},
    };
    private static final String[][] namedSkillTexts = {
        {"治疗术", "恢复生命"}, {"减速术", "使前方的敌人减速"}, {"重击", "威力强大的一击"}, {"清醒", "晕眩时也能使用，解除晕眩"},
        {"坚韧", "被动：提高防御"}, {"旋风斩", "更强的一击"}, {"毒刃", "使前方的敌人中毒"}, {"迅捷", "被动：提高命中"},
        {"宠物·守护", "宠物技能：提高主人防御"}, {"宠物·灵巧", "宠物技能：提高主人命中"},
    };

    /** Pet number to its template. */
    public static final byte[] petTemplates = {3};

    public static final short[][] shopItems = {{0, 1, 4, 5, 8, 10, 30, 60}};
    public static final short[][] shopEquips = {{9, 19, 29, 40, 50}};
    /** Recipes: product, three resources, gold, then (ingredient kind, count) pairs. */
    public static final short[][] recipes = {
        {41, 50, 30, 20, 200, 20, 2},
        {42, 80, 50, 40, 500, 20, 3, 21, 1},
        {43, 100, 100, 100, 800, 21, 2},
    };

    public static final byte bestiaryCount = 3;
    public static final byte[] bestiaryIds = {1, 2, 3};
    public static final String[] bestiaryHabitats = {"新手草原", "草原深处", "森林"};
    public static final String[] bestiaryNotes = {"软软的史莱姆，会在草原上游荡。", "守护草原的石像首领，会连续攻击并反击。", "小狐狸，可以孵化成宠物。"};

    public static final String[] hints = {
        "", "宠物栏已满", "没有宠物技能书", "金币不足", "资源不足", "材料不足", "合成成功", "该物品无法使用",
        "魔法不足", "", "", "自动回复已开启", "自动回复已关闭", "没有出战的宠物", "宠物无法学习该技能",
        "宠物学会了新技能", "出战中的宠物不能寄存", "升级了！按右软键分配属性点", "技能升级了", "技能冷却中",
        "兑换券不足", "兑换成功", "该装备只能装备一件", "", "已达到最高等级", "没有剩余属性点",
        "", "", "", "", "该功能暂未开放",
    };

    /** Banners of the screen layer of Effects, by id. */
    public static final String[] effectTexts = {"", "", "", "", "", "", "", "达成成就！", "升级！"};

    /** Three texts an achievement: name, what it asks, reward. */
    public static final String[] achievementTexts = new String[42 * 3];

    /** Short row of the given (column, value) pairs. */
    private static short[] row(int length, int[] pairs) {
        short[] r = new short[length];
        for (int i = 0; i < pairs.length; i += 2) r[pairs[i]] = (short)pairs[i + 1];
        return r;
    }

    public static final short[] recipeOf(short product) {
        for (int i = 0; i < recipes.length; i++) {
            if (recipes[i][0] == product) return recipes[i];
        }
        return null;
    }

    static {
        // Monsters: side 1, model, facing, notice range 19/20, reach 25/26, tiers 27..30, no
        // skills 31/32, kind 33, level 34, drops 35..38, resources 39..41, behaviour 42.
        int[] slime = {2, 1, 5, -1, 6, 2, 15, 3, 19, 90, 20, 40, 25, 12, 26, 22, 27, 60, 28, 90, 29, 100, 30, 100,
            31, -1, 32, -1, 33, 1, 34, 58, 35, 0, 36, 40, 37, 20, 38, 60, 39, 3, 40, 5, 41, 2, 42, 1, 44, 1};
        templates[0] = row(45, slime);
        templates[1] = row(45, slime);
        int[] boss = {6, 3, 19, 120, 20, 60, 25, 20, 26, 34, 27, 40, 28, 70, 29, 90, 30, 100, 31, 21, 33, 2, 34, 63,
            35, 10, 36, 120, 37, 60, 38, 120, 39, 30, 40, 50, 41, 20, 42, 3, 44, 2};
        for (int i = 0; i < boss.length; i += 2) templates[1][boss[i]] = (short)boss[i + 1];
        templates[2] = row(45, new int[]{2, 2, 5, -1, 6, 4, 15, 3});
        templates[3] = row(45, new int[]{6, 4, 15, 3, 33, 3});
        // Script actors: the tutorial area (102), its prompts (101) and its end (104). The
        // prompts are (text, keys text, 0) from 19; 16 is 0 so keys also reach the game.
        templates[4] = row(45, new int[]{5, -1, 10, 40, 11, 40, 15, 3});
        templates[5] = row(45, new int[]{5, -1, 15, 3, 16, 0, 17, 3, 18, 8, 19, 2, 20, 3, 22, 4, 23, 5, 25, 6, 26, 7});
        templates[6] = row(45, new int[]{5, -1, 15, 3});
        templates[7] = row(45, new int[]{2, 1, 5, -1, 6, 2, 15, 3, 33, 1});
        templates[12] = row(45, new int[]{2, 0, 5, -1, 6, 1, 8, 168, 9, 176, 15, 3});
        // Town people open a screen of GameMenuScreen when the hero strikes them: [12] the
        // screen, [13] its pageId, [33] their kind (for the name).
        int[] screens = {1, 6, 3, 4, 0, 5};
        for (int t = 8; t <= 13; t++) {
            if (t != 12) templates[t] = row(45, new int[]{2, 1, 5, -1, 6, 1, 15, 3, 12, screens[t - 8], 33, 4});
        }

        for (int i = 0; i < skillDefs.length; i++) {
            skillDefs[i] = i < namedSkills.length ? namedSkills[i] : new short[]{0, 0, 2, (short)(100 + i), 0, 0, 5, 200, 0, 26, 1};
            skillTexts[i] = i < namedSkills.length ? namedSkillTexts[i] : new String[]{"宠物·坚甲" + i, "宠物技能：提高主人防御"};
        }
        for (int i = 0; i < statusDefs.length; i++) {
            statusDefs[i] = new short[]{(short)(64 + i), 0, 300, 5, 2, 0, 0};
            effectDefs[i] = new short[]{0, 0, 0};
        }
        statusDefs[20] = new short[]{84, 0, -1, 4, 4, 0, 0};
        statusDefs[21] = new short[]{85, 2, 200, 9, -5, 0, 0};
        statusDefs[22] = new short[]{86, 0, -1, 5, 3, 0, 0};
        statusDefs[23] = new short[]{87, 0, -1, 10, 3, 0, 0};
        statusDefs[24] = new short[]{88, 1, 300, 0, 0, -4, 0};
        statusDefs[25] = new short[]{89, 4, 60, 0, 0, 0, 16};
        statusDefs[26] = new short[]{90, 0, -1, 5, 3, 0, 0};
        statusDefs[27] = new short[]{91, 0, -1, 10, 3, 0, 0};
        statusDefs[35] = new short[]{99, 0, -1, 8, 2, 0, 0};
        effectDefs[30] = new short[]{1, 0, 0};
        effectDefs[21] = new short[]{0, 0, 1};
        effectDefs[24] = new short[]{0, 0, 1};
        effectDefs[25] = new short[]{0, 0, 1};
        effectDefs[33] = new short[]{2, 0, 0};

        for (int i = 0; i < itemDefs.length; i++) {
            itemDefs[i] = new short[]{1, (short)(128 + i), 10, 2, 0, -1, -1, 0, -1, 0, -1, 0};
            itemTexts[i] = new String[]{"材料" + i, "合成用的材料"};
        }
        String[][] named = {
            {"0", "小红药", "恢复100生命"}, {"1", "中红药", "恢复300生命"}, {"2", "大红药", "恢复800生命"}, {"3", "特效红药", "恢复2000生命"},
            {"4", "小蓝药", "恢复50魔法"}, {"5", "中蓝药", "恢复150魔法"}, {"6", "大蓝药", "恢复400魔法"}, {"7", "特效蓝药", "恢复1000魔法"},
            {"8", "醒神草", "解除减速和中毒"}, {"9", "皮帽", "防御+5"}, {"10", "pet0", "孵化一只小狐狸"},
            {"19", "铜戒指", "暴击+3"}, {"20", "铁矿", "合成用的材料"}, {"21", "灵石", "合成用的材料"},
            {"29", "布鞋", "闪避+3"}, {"30", "兑换券", "可在兑换处换取材料"}, {"40", "皮甲", "防御+8"},
            {"41", "铁甲", "防御+15"}, {"42", "银甲", "防御+25"}, {"43", "金甲", "防御+40"},
            {"50", "铁剑", "攻击+12"}, {"60", "宠物技能书", "让宠物学会新技能"},
        };
        for (int i = 0; i < named.length; i++) itemTexts[Integer.parseInt(named[i][0])] = new String[]{named[i][1], named[i][2]};
        int[][] defs = {
            {0, 1, 0, 20, 0, 0, -1, 0, 100, -1, 0, -1, 0}, {1, 1, 1, 50, 0, 0, -1, 0, 300, -1, 0, -1, 0},
            {2, 1, 2, 120, 0, 0, -1, 0, 800, -1, 0, -1, 0}, {3, 1, 3, 300, 0, 0, -1, 0, 2000, -1, 0, -1, 0},
            {4, 1, 4, 20, 0, 0, -1, 2, 50, -1, 0, -1, 0}, {5, 1, 5, 50, 0, 0, -1, 2, 150, -1, 0, -1, 0},
            {6, 1, 6, 120, 0, 0, -1, 2, 400, -1, 0, -1, 0}, {7, 1, 7, 300, 0, 0, -1, 2, 1000, -1, 0, -1, 0},
            {8, 1, 8, 30, 0, 0, -1, -1, 0, -1, 0, 24, -1}, {9, 0, 9, 80, 0, 0, -1, 5, 5, -1, 0, -1, 0},
            {10, 1, 10, 150, 0, 0, -1, -1, 0, -1, 0, -1, 0}, {19, 0, 19, 120, 0, 0, -1, 8, 3, -1, 0, -1, 0},
            {29, 0, 29, 100, 0, 0, -1, 9, 3, -1, 0, -1, 0}, {30, 1, 30, 100, 1, 0, -1, -1, 0, -1, 0, -1, 0},
            {40, 0, 40, 150, 0, 11, -1, 5, 8, -1, 0, -1, 0}, {41, 0, 41, 300, 0, 12, -1, 5, 15, -1, 0, -1, 0},
            {42, 0, 42, 600, 0, 13, -1, 5, 25, -1, 0, -1, 0}, {43, 0, 43, 1000, 0, 14, -1, 5, 40, -1, 0, -1, 0},
            {50, 0, 50, 200, 0, 21, 2, 4, 12, -1, 0, -1, 0}, {60, 1, 60, 120, 1, 0, -1, -1, 0, -1, 0, -1, 0},
        };
        for (int i = 0; i < defs.length; i++) {
            short[] d = new short[12];
            for (int j = 0; j < 12; j++) d[j] = (short)defs[i][j + 1];
            itemDefs[defs[i][0]] = d;
        }

        String[] names = {"游戏时间2小时", "游戏时间5小时", "游戏时间10小时", "游戏时间30小时"};
        for (int i = 0; i < 42; i++) {
            achievementTexts[i * 3] = i < 4 ? names[i] : i >= 20 && i < 24 ? "击败" + new int[]{100, 800, 3000, 10000}[i - 20] + "只怪物" : "成就" + i;
            achievementTexts[i * 3 + 1] = i == 41 ? "等级恰好达到99级" : i == 32 ? "金币达到10万" : i == 33 ? "金币达到100万" : achievementTexts[i * 3];
            achievementTexts[i * 3 + 2] = "奖励：资源与金币";
        }
    }
}
