import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Filled with one image loaded from /j3.png whenever a new game starts or a save is loaded.
     */
    public static Image[] bgImages;
    /**
     * Created by initResources; the status, page and load screens (states 10, 17 and 18) forward
     * keys to it and act on the codes it returns.
     */
    public static UiManager uiPanel;
    /**
     * nextInt() can return negative values, so every use below negates the remainder or takes its
     * absolute value before using it as a count or an index.
     */
    public Random random = new Random(); // 随机数生成器
    /**
     * Set by hideNotify on the map or in battle. While it is set, paint shows only a resume box
     * and handleKey ignores keys; paint clears it once any key is seen.
     */
    public boolean paused = false; // 暂停标志
    /**
     * Absolute time in milliseconds at which the current frame may end; run sets it before the
     * update, so both update and paint time count toward frameDelay.
     */
    public long frameDeadline; // 帧计时器
    public Image[] logoImages; // Logo图片数组
    public Image[] menuImages;
    public static Image[] faceImages = new Image[2]; // 对白头像
    public String errorMessage;
    public int debugPos = 0;
    /**
     * Per-piece counters for the title sequence: drawLogoIntro moves entries 0 to 7 by 16 or 25
     * per paint, and changeState(9) resets entry 7 to 160.
     */
    public int[] animOffsets = new int[8]; // 动画偏移
    public boolean loading;
    /**
     * While loading is true, paint shows only a red bar 24 pixels wide per unit of progress, so 7
     * units fill 168 of the 172-pixel frame.
     */
    public int loadProgress; // 加载进度
    /**
     * Minimum frame length in milliseconds, changed per state: 30 at start, 100 for the map and
     * scripts, 50 for the main menu, 15 for help, and 10 during camera pans.
     */
    public int frameDelay;
    /**
     * Direction of the last camera step made by moveCamera: 2 right, 4 left, 3 down, 1 up, 0
     * still. Several script commands reset it to 0.
     */
    public static int moveDirection;
    /**
     * Pixels the camera moved along moveDirection in the last moveCamera call; the value is never
     * negative.
     */
    public static int moveDistance;
    public static final short[] levelIndexTable = {
            -1, 27, 29, 30, 33, 36, 39, 44, 45, 48,
            51, 62, 66, 82, 85, 91, 93, 96, 99, 104,
            110, 115, 121, 129, 131, 135, 149, 149, 151, 153};
    /**
     * Last value from a MenuPanel handleKey call: 0 means nothing has been chosen yet; any other
     * value is the 1-based item picked.
     */
    public int menuResult; // 菜单结果
    /**
     * Index into party of the unit the player controls. The camera follows it, encounters are
     * checked around it, and dialog lines whose speaker number equals it use the left box.
     */
    public static int selectedUnit = 1; // 选中的单位
    /**
     * Enemy kind used for random encounters. It is set by the script 'B' command and by saved
     * games; a 'B' value of 255 also removes the roaming map enemies.
     */
    public static int encounterKind = 16;
    /**
     * Level given to random-encounter enemies through setLevel; the 'B' command sets it together
     * with encounterKind.
     */
    public static int encounterLevel = 8;
    /**
     * Speaker names, indexed by the two-digit number at the start of each dialog line; loadDialog
     * prefixes every line with one of them.
     */
    public static final String[] unitNames = {"西奥", "雷司", "琳", "年轻人", "艾伦",
            "凯封", "莫伦", "艾玛", "？？", "卫兵", "达拉",
            "玛娜", "士兵长", "士兵", "比古", "拉美莉斯",
            "修提娜", "比古女王", "西堤斯", "哈伦", "邪灵",
            "幽火", "将领", "石碑"};
    /**
     * Player skills, indexed by school and then slot. Field 0 is a two-character prefix followed
     * by the name; field 1 is a cost-type digit followed by the cost ("105" means type 1, cost 5);
     * field 2 is a damage or heal percentage; field 3 becomes stateTimer, which drawActor uses as
     * the animation row; field 4 becomes selectValue; field 5 is the proficiency needed to unlock
     * the skill; field 6 is the target-mode digit; field 7 is a description.
     */
    public static final String[][][] skillTable = {{{"00重力斩", "105", "150", "6", "3", "00", "0",
            "将全身的力量压入剑中达到必杀一击的效果。"},
            {"01幻影斩", "110", "200", "7", "4", "10", "1",
            "在重力下压的过程中，以绝快的速度分化身影攻击全场中的敌人"}},
            {{"10光能弹", "205", "150", "9", "8", "3", "0",
            "通过阳光之力将能量经全身一周后打向敌人！"},
            {"11光之力", "210", "200", "11", "9", "10", "6",
            "以太阳烙印集日光，经全身后攻向敌人全体！"}}};
    /**
     * Enemy skills, indexed by enemy kind minus 12 and then by skillCode % 100. Field 2 is an
     * effect id passed to applyEffect (0 means none), field 3 the animation row, and field 4 the
     * damage percentage. Kinds with an empty entry have no such skills.
     */
    public static final String[][][] skillInfoTable = {new String[0][], new String[0][], new String[0][], new String[0][],
            {{"", "80", "0", "5", "100"}}, {{"", "30", "1", "1", "100"}}, new String[0][], new String[0][],
            new String[0][], {{"攻击2", "40", "2", "7", "100"}}, {{"", "30", "1", "1", "100"}}, new String[0][],
            {{"攻击2", "40", "2", "1", "100"}}, new String[0][], new String[0][]};
    public boolean arrived;
    /**
     * Battle rewards built at victory. For n enemies, entries 0 to n-1 hold each enemy's dropped
     * item index or -1, entry n holds the total experience, and entry n+1 the gold won.
     */
    public static int[] battleRewards; // 战斗获得的物品
    public static Image[] battleImages;
    /**
     * Enemies roaming the map. A grid cell value v of -32 or lower, other than -128, means enemy
     * -v-32 stands there; for example, -35 is element 3.
     */
    public static Vector enemyList = new Vector(); // 敌人列表
    /**
     * Slot of the acting unit, in playerIdx on player turns or in enemies on enemy turns, after
     * pickNextActor's 100 or 200 prefix has been removed.
     */
    public static int selectedIndex; // 选中索引
    /**
     * Slot of the unit being acted on: an index into enemies for player attacks, and an index into
     * playerIdx for enemy attacks and support skills.
     */
    public static int targetIndex; // 目标索引
    /**
     * Maps battle slots to party indexes; initBattle creates a single slot holding party member 0.
     */
    public static int[] playerIdx; // 玩家索引数组
    public BattleUnit[] enemies; // 敌人数组
    /**
     * Battle sub-state: 0 turn start, 1 command menu, 2 enemy picks a target, 3 player acts, 4
     * target cursor, 5 enemy acts, 6 victory, 7 defeat, 8 skill list, 9 escape failed, 10 cost too
     * high, 11 item list, 12 item in use, 13 leaving battle.
     */
    public int battleState;
    /**
     * Counts paints while the no-items notice (state 110) is shown; once it passes 2, the screen
     * returns to returnState.
     */
    public int noItemTicks;
    /**
     * 255 marks a random encounter, whose enemies come from encounterKind and which returns to map
     * walking afterwards. Any other value indexes battleFormations, and the battle returns to the
     * script.
     */
    public static int formationId;
    /**
     * Target mode of the current action: 0 one enemy, 1 all enemies, 2 one ally, 3 all allies.
     * Even modes need a target picked with the cursor; 4 is used only to list fallen allies.
     */
    public static int attackMode; // 攻击模式
    public static int menuCursor;
    /**
     * Slot indexes, stored as Integer, that the target cursor cycles through; menuCursor points
     * into this list.
     */
    public static Vector menuOptions;
    /**
     * Fixed enemy groups indexed by formationId, four bytes per enemy: kind, level, then the x and y
     * screen position, used as given. {19, 12, 20, 80} is one kind-19 enemy at level 12 placed at
     * (20, 80).
     */
    public static final byte[][] battleFormations = {{19, 12, 20, 80}, {13, 13, 60, 70, 13, 13, 40, 120},
            {13, 13, 60, 50, 12, 15, 40, 85, 13, 13, 60, 120}, {13, 15, 80, 90},
            {13, 15, 60, 50, 21, 30, 40, 85, 13, 15, 60, 120}, {17, 17, 60, 70, 17, 17, 40, 120},
            {17, 20, 60, 50, 17, 20, 40, 85, 17, 20, 60, 120}, {17, 20, 60, 50, 17, 20, 40, 85, 17, 20, 60, 120},
            {17, 20, 60, 50, 16, 25, 40, 85, 17, 20, 60, 120}, {20, 24, 40, 93}, {20, 24, 40, 93}, {20, 24, 40, 93},
            {18, 25, 40, 93}};
    /**
     * Hero start offset from the screen centre. initBattle adds 43 to x, so on the 176x208 screen
     * the hero starts at (188, 24), off the right edge, and the battle intro slides it in.
     */
    public static int[][] playerBattlePos = {{57, -80}};
    /**
     * Enemy offsets from the screen centre; slot 0 is the middle position used for a lone or
     * central enemy.
     */
    public static int[][] enemyBattlePos = {{-48, -10}, {-19, -39}, {-23, 20}, {-62, 27}, {-55, -50}};
    /**
     * Transition run in state 11: 0 resumes the script, 1 wipes into battle, 2 wipes out of
     * battle, 3 and 5 wait while units walk (5 also moves the camera), 4 waits on a shaded screen,
     * 6 shows story text.
     */
    public static int transitionMode = 0; // 过场模式
    /**
     * Top-level state read by updateState, paint and handleKey. Besides the screens named in the
     * switches, it takes 4587 while changeState sets up, 5656 while loadSceneImages runs, 10000
     * after a move command, 110 for the no-items notice, and 50000 for the load-error screen.
     */
    public static int screenState = 0;
    public int letterboxHeight;
    public static long startTime = 0L;
    public static long saveStamp = 0L;
    /**
     * Drawn centred on the about screen, 19 pixels apart, starting 35 pixels from the top.
     */
    public static final String[] creditLines = {"示例公司", "中国地区发行商", "www.publisher.example",
            "000-00000000-000", "support@publisher.example"};
    /**
     * Story texts for the 'Y' text transition. '/r' marks a line break; texts 0 to 2 scroll
     * upward, and later ones are drawn as one centred line.
     */
    public static String[] storyTexts = {"     当三国战争如火如荼的时候，西域之地也悄然欲动。一段异域之恋，一段毁家灭国之恨，爱情和仇恨究竟谁才能主导命运，让我们静听玫瑰和剑带来的那段美丽而动人的故事！/r",
            " ",
            "               制作人员/r /r                 策划/r                 李明/r /r                 美工/r                 王芳/r                张伟东/r /r                 程序/r                陈国强/r                 杨军/r /r                 测试/r                黄丽华/r               示例游戏/r               谢谢使用 /r",
            "西奥安葬了酋长爷爷",
            "莫仑和凯封回到家中", "过了很久......"};
    /**
     * Help screen text; changeState(15) splits it into lines at each '/r' and wherever a line
     * grows wider than the screen minus 50 pixels.
     */
    public static String helpText = "游戏介绍:/r    当三国战争如火如荼的时候，西域之地也悄然欲动。一段异域之恋，一段毁家灭国之恨，爱情和仇恨究竟谁才能主导命运，让我们静听玫瑰和剑带来的那段美丽而动人的故事！/r操作：/r方向键或数字2，4，6，8键：移动/r数字键5：调查与对话/r右软键：打开菜单与确定/r菜单操作：/r右软键：确定/r左软键：返回/r";
    /**
     * Start of the dialog text shown in the box; each confirm press moves it to textEnd until the
     * whole line has been shown.
     */
    public int textOffset; // 对白文本偏移
    /**
     * Text position reached by the last drawDialogBox call; handleKey compares it with the line
     * length to decide whether to show another page.
     */
    public int textEnd; // 对白文本结束位置
    public int scriptIndex; // 当前对白行
    /**
     * Lines of the current dialog with the speaker name already prefixed; dialogSpeakers holds the
     * matching speaker numbers at the same indexes.
     */
    public String[] dialogLines; // 对白行
    public static int dialogId; // 对白ID
    public byte[] dialogSpeakers; // 对白说话人
    /**
     * Cleared when the main menu's exit item is chosen; the run loop then stops and asks the
     * MIDlet to be destroyed.
     */
    public boolean running;
    /**
     * Game key code set by keyPressed: 3 up, 4 down, 1 left, 2 right, 5 confirm, 6 back, 11 and 13
     * for number keys 1 and 3, 15 for confirm on the map, 1024 for any other key. 0 means no key.
     * It is cleared on key release and by most handlers once used.
     */
    public static int pendingKey = 0; // 待处理按键
    /**
     * Letterbox effect mode: 6 starts the bars, 5 grows them to 20 pixels, 4 shrinks them away, 7
     * waits until no enemy remains on the grid, and 0 is off.
     */
    public static int letterboxMode = 0;
    /**
     * Set to 176x208 by the constructor rather than read from the canvas.
     */
    public static int screenWidth; // 画布宽度
    public static int screenHeight; // 画布高度
    public boolean loadedFromSave; // 是否从存档加载
    /**
     * Battle state restored when the target cursor is cancelled; also the screen state returned to
     * after the no-items notice.
     */
    public static int returnState; // 返回状态
    /**
     * Battle state entered when the target cursor is confirmed.
     */
    public static int confirmState; // 确认后的状态
    /**
     * Shared counter whose meaning depends on the state: the wipe angle, the animation row in
     * battle, the intro timer, the item index for the gain/lose popup, the state to enter after
     * story text, and more. The condition tests 'N', 'H', 'M' and 'Z' also overwrite it.
     */
    public static int stateTimer; // 状态计时器
    /**
     * Shared value whose meaning depends on the state, such as a wait length, a story text index,
     * a level-up slot or an item count; several condition tests overwrite it too.
     */
    public static int selectValue; // 选择值
    /**
     * Shared counter; in battle, 1000 means a skill has just reached the next unlock threshold,
     * and the turn loop waits for the confirm key.
     */
    public static int counter;
    public static int tempIdx;
    public static int tempMode;
    public static int tempField;
    public static int skillCode; // 技能代码
    public static TileMap tileMap;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int lastCamX;
    public static int lastCamY;
    public static int minX;
    public static int minY;
    public static int maxX;
    public static int maxY;
    public static int currentLevel; // 当前关卡
    public static MenuPanel mainMenu;
    public static MenuPanel battleMenu;
    public static MenuPanel dialogMenu;
    public final String[] mainMenuItems; // 主菜单项
    public final String[] battleMenuItems; // 战斗菜单项
    /**
     * Counts paints of the loading bar since loadSceneImages started; each paint reveals 4 more
     * pixels. In state 0, the value 0 means the title image is shown.
     */
    public static int introFrame = 0;
    /**
     * Units indexed by id, 40 slots. Unit 0 is the hero and starts each battle, enterLevel touches
     * unit 24, and units with ids below 3 get fixed levels when a script creates them.
     */
    public static BattleUnit[] party; // 战斗单位数组
    /**
     * Entry n holds image n loaded from /n.png; scene loading clears entries 0 to 26 and loads
     * only its own group.
     */
    public static Image[] imageCache = new Image[28]; // 图片缓存
    /**
     * Shown in state 0 until changeState(9) drops it.
     */
    public static Image titleImage; // 标题图片
    /**
     * Frames counted by processScript since the script was reset; the 'T' test compares against
     * it.
     */
    public static int scriptTicks; // 脚本计时
    /**
     * Script lines, each kept with its closing '#': conditions come before '@' and commands after
     * it.
     */
    public static String[] scriptLines; // 脚本行
    public static String currentLine; // 当前行
    /**
     * One byte per script line. State 5 adds 1 when a line's commands finish, the 'E' test reads
     * the bytes, the 'W' command and dialog choices write them, and saves store them.
     */
    public static byte[] flags; // 标志数组
    /**
     * Result of the last test in evalCondition. It stays set between calls and is the value
     * evalCondition returns.
     */
    public static boolean conditionResult; // 条件结果
    /**
     * Script line now executing; its flag is increased when its commands end, and dialog choices
     * write to it.
     */
    public static int currentScriptPos; // 当前脚本位置
    /**
     * Next line processScript tests. Scanning resumes here each frame and wraps to levelStartLine,
     * so lines take turns in order rather than the first matching line always winning.
     */
    public static int scriptPtr; // 脚本指针
    public static int levelStartLine; // 关卡起始行
    public static int levelEndLine; // 关卡结束行
    /**
     * Holds level numbers as Byte; when the current level is among them, enterLevel sets
     * party[24].status[4] to 1.
     */
    public static Vector markedLevels = new Vector();
    public static GameCanvas instance;
    public int inputCount; // 输入计数
    public static int gold;
    /**
     * Script lines passed over while flags[58] is non-zero and flags[19] is zero.
     */
    public static byte[] skipScriptIds; // 要跳过的脚本ID数组
    /**
     * Battle-screen sprite parts: image index, source x, source y, width, height, and an optional
     * sixth transform value for drawRegion (0 when absent).
     */
    public static short[][] spriteFrames;
    /**
     * Animations for drawSpriteFrame: arrays indexed [animation][sequence][frame], each holding
     * triples {part row, dx, dy}, with offsets measured from the drawing centre.
     */
    public static short[][][][] animFrames;
    public String[][] onLoadScripts;
    public String[][] onEnterScripts;
    /**
     * While true, moveCamera returns at once and leaves the camera untouched; the 'V' command sets
     * it.
     */
    public boolean cameraLocked; // 镜头是否锁定
    /**
     * Title and menu parts, in the same layout as spriteFrames, drawn from menuImages.
     */
    public short[][] spriteTable; // 精灵表
    /**
     * Title animations in the animFrames layout without the sequence level; rows 0 to 6 are the
     * pieces drawn on the main menu.
     */
    public short[][][] animTable; // 动画表
    /**
     * Image numbers loaded per scene by loadSceneImages: group 0 for level 1, group 1 for levels 2
     * to 5, group 2 above that. Group 3 is rebuilt by releaseSceneImages so the map images can be
     * restored after a battle.
     */
    public static byte[][] imageGroups; // 图片分组数组
    /**
     * Loading-bar images that exist only while loadSceneImages runs; fadeSheet is drawn over a
     * recoloured copy held in fadeSheetAlt.
     */
    public Image fadeSheet;
    public Image fadeSheetAlt;

    static {
        byte[][] cellSizes = {{15, 15}, {30, 10}, {30, 30}, {30, 30}, {30, 30}, {30, 30}, {30, 30}, {30, 30}, {30, 30},
                {30, 30}, {30, 30}, {30, 30}, {30, 30}, {30, 30}, {30, 30}, {30, 30}, {30, 30}};
        skipScriptIds = new byte[]{2, 7, 8, 9, 10, 56};
        spriteFrames = new short[][]{{0, 29, 47, 31, 31}, {0, 103, 0, 42, 28}, {0, 88, 2, 15, 12}, {0, 103, 0, 42, 28, 4},
                {0, 88, 2, 15, 12, 4}, {0, 61, 27, 87, 22}, {0, 61, 27, 87, 22, 4}, {0, 93, 17, 4, 10},
                {0, 93, 17, 4, 10, 4}, {0, 119, 71, 2, 6}, {0, 126, 71, 2, 6}, {0, 137, 71, 2, 6},
                {0, 71, 50, 47, 27, 1}, {0, 61, 69, 10, 8, 1}, {0, 61, 69, 10, 8, 3}, {0, 71, 50, 47, 27, 3}};
        animFrames = new short[][][][]{{{{0, -1, -90, 1, -33, -91, 2, -61, -97, 3, 33, -91, 4, 61, -96, 5, -44, 94, 6, 43, 94,
                7, -42, 51, 8, 11, 51, 7, -42, 65, 7, -42, 78, 8, 11, 78, 8, 11, 65, 9, -41, 51, 10, -41, 65, 11, -41,
                78}}}, {{{12, 12, -62, 13, 13, -24, 14, 20, -71, 15, 39, -52}}}};
        // Group 3 starts empty and is filled by releaseSceneImages when a battle begins.
        imageGroups = new byte[][]{{12, 0, 1, 2, 4, 23}, {1, 3, 2, 5, 6, 23}, {12, 0, 1, 2, 23}, new byte[0]};
    }

    /**
     * 构造函数，初始化游戏画布
     */
    public GameCanvas() {
        int[][] startPoints = {{97, 36, 47, 100}, {117, 69, 83, 120}, {126, 120, 123, 127, 128}};
        int[][] endPoints = {{125, 234, 239, 130}, {106, 252, 253, 115}, {138, 197, 200, 197, 138}};
        this.loading = false;
        this.frameDelay = 30; // 帧延迟
        this.loadedFromSave = false;
        // Order matters: handleMainMenu maps results 1 to 5 to new game, load, help, about and
        // exit.
        mainMenuItems = new String[]{"新游戏", "继续", "帮助", "关于", "退出"};
        String[] pauseMenuItems = {"继续", "状态", "物品", "系统"};
        UiManager.pauseItems = pauseMenuItems;
        UiManager.systemItems = new String[]{"储存", "主菜单", "返回"};
        // Order matters: handleBattleMenu maps 1 to attack, 2 flee, 3 items, 4 defend, 5 skills of
        // school 1, and 6 skills of school 0.
        battleMenuItems = new String[]{"攻", "逃", "物", "防", "技", "剑"};
        inputCount = 1;
        // Per-level script lines that enterLevel runs after the map is built, indexed by level
        // minus 1; each has a condition, '@', then commands, in the same syntax as scriptLines.
        onLoadScripts = new String[][]{{"E250&H000a0@L11&L13&A04101d204&A0b200a00b&A010f05201#",
                "E0cf&E0d0@L07&A081016008&A071216007#", "E3af&E130@L0e&A08100f012#", "E140@A100916017#",
                "E14f@A100916117#", "E3af&E130&E150@A112012017#", "E3af&E130&E15f@A112012117#"},
                {"E0c0|E0c1@L07&L13&A0a030700a#"}, new String[0], {"E0b0|E0df@L07&A070707107#"},
                {"E0b0|E0df@L07&A080307108#"}, new String[0], {"E0b0&E290@L08&A011715013#"}, new String[0],
                {"E11f&E440@L0a&A040216214#", "E12f&E450@L0a&A040216214#", "E300@A100916017#", "E30f@A100916117#"},
                {"E11f&E440@L0a&A040b03214#", "E12f&E450@L0a&A040216214#", "E330&E3af&E130@A112012017#",
                "E33f&E3af&E130@A112012117#"},
                {"E11f&E440@L0a&A042511014#", "E12f&E450@L0a&A040216014#", "E3b0@A100916017#", "E3bf@A100916117#",
                "E3af&E130&E3c0@A112511017#", "E3af&E130&E3cf@A112511117#"}, {"E00f@L07&A071606009&A081806009#"}};
        // Per-level lines that enterLevel runs before the map is built, after marking the level
        // visited; an 'X' command here can set that mark back to 0, which makes enterLevel load
        // extra enemy images.
        onEnterScripts = new String[][]{{"E25f&E0c0@X000&B0d0a#", "E39f&E3a0@X000&B1110#", "E13f@X000&B1112#",
                "E130&E3af@X000&B0f14#"}, new String[0], new String[0], new String[0], new String[0],
                {"E390@X050&B0e0a#", "E39f&E3a0@X050&B1110#", "E13f@X050&B1112#", "E130&E3af@X050&B0f14#"},
                {"E390@X060&B0e0a#", "E39f&E3a0@X060&B1110#", "E13f@X060&B1112#", "E130&E3af@X060&B0f14#"},
                new String[0],
                {"E390@X080&B0d0a#", "E39f&E3a0@X080&B1110#", "E13f@X080&B1112#", "E130&E3af@X080&B0f14#"},
                {"E390@X090&B0d0a#", "E39f&E3a0@X090&B1110#", "E13f@X090&B1112#", "E130&E3af@X090&B0f14#"},
                {"E390@X0a0&B0d0a#", "E39f&E3a0@X0a0&B1110#", "E13f@X0a0&B1112#", "E130&E3af@X0a0&B0f14#"},
                new String[0]};
        cameraLocked = false;
        spriteTable = new short[][]{{0, 91, 65, 33, 31}, {0, 8, 74, 57, 24, 4}, {0, 7, 123, 24, 24, 4}, {0, 68, 70, 22, 27, 4},
                {0, 64, 96, 73, 41, 4}, {0, 108, 137, 27, 10, 4}, {0, 58, 138, 36, 9, 4}, {0, 94, 137, 6, 10, 4},
                {0, 94, 137, 6, 10}, {0, 58, 138, 36, 9}, {0, 108, 137, 27, 10}, {0, 64, 96, 73, 41},
                {0, 68, 70, 22, 27}, {0, 7, 123, 26, 24}, {0, 0, 94, 10, 29}, {0, 8, 74, 57, 24}, {0, 0, 94, 10, 30, 4},
                {0, 30, 40, 56, 30}, {0, 52, 70, 11, 2}, {0, 2, 64, 23, 23}, {0, 2, 64, 23, 23, 4}, {0, 95, 48, 35, 15},
                {0, 95, 48, 31, 1}, {0, 0, 0, 137, 40}, {0, 124, 72, 13, 38, 1}, {0, 16, 111, 47, 13},
                {0, 1, 41, 29, 22}, {0, 1, 41, 29, 22, 4}, {1, 0, 0, 124, 117}};
        animTable = new short[][][]{{{0, -1, 0}},
                {{1, 47, -68, 2, 67, -20, 3, 60, 5, 4, 39, 39, 5, 49, 75, 6, 64, 66, 7, 43, 65, 8, -42, 65, 9, -66, 66,
                10, -50, 75, 11, -39, 39, 12, -59, 5, 13, -65, -20, 14, -79, -46, 15, -48, -68, 16, 79, -44}},
                {{17, -1, -16, 18, -2, 0, 19, -71, -23, 20, 69, -23}},
                {{21, 1, 7, 22, 88, 14, 22, -32, 0, 22, -44, 0, 22, 34, 14, 22, 64, 14}}, {{23, 0, 1, 24, -48, -12}},
                {{25, 0, 0}}, {{26, 14, 0, 27, -15, 0}}, {{28, 0, 0}}};
        instance = this;
        screenWidth = 176;
        screenHeight = 208;
        this.setFullScreenMode(true);

        // Started last, so every table above is filled before the first frame runs.
        new Thread(this).start();
    }

    /**
     * 游戏主循环
     */
    public final void run() {
        this.running = true;
        screenState = 0;

        while (this.running) {
            // The deadline is taken before the update, so the frame's work time counts toward
            // frameDelay.
            this.frameDeadline = System.currentTimeMillis() + this.frameDelay;
            this.updateState();
            // running may be cleared on the event thread by the exit menu item; painting is
            // skipped then.
            if (this.running) {
                this.repaint();
                // serviceRepaints waits until paint has finished, so a frame's paint never
                // overlaps the next update.
                this.serviceRepaints();
            }

            Thread.yield();

            // Spins until the deadline, so each frame lasts at least frameDelay milliseconds; time
            // lost to a slow frame is not made up later.
            while (System.currentTimeMillis() < this.frameDeadline) {
            }
        }

        guangMing.midlet.destroyApp(false);
    }

    /**
     * 更新游戏状态，状态改变时在同一帧内继续处理
     */
    private void updateState() {
        // Runs the current state's update and repeats while the update changes the state, so a new
        // state gets its first update in the same frame; for example, state 0 loads resources,
        // switches to 9, and the loop runs state 9 at once.
        boolean stateChanged = true;

        while (stateChanged) {
            stateChanged = false;
            int oldState = screenState;
            switch (screenState) {
                case 0: // 初始化资源并改为显示主菜单
                    this.initResources();
                    this.changeState(9);
                    break;
                case 2:
                    this.updateMapWalking();
                    break;
                case 3:
                case 19: // 对白中更新正在行走的角色
                    // While dialog or a choice menu is up, only units in action 2 (set by the 'J'
                    // walk command) keep moving; the player cannot steer.
                    for (int i = 0; i < party.length; i++) {
                        if (party[i] != null && party[i].status[1] == 2) {
                            party[i].update(0, TileMap.tileW, TileMap.tileH);
                        }
                    }
                    break;
                case 4:
                    // 镜头到达目标位置后继续执行脚本
                    if (this.arrived) {
                        this.frameDelay = 100;
                        screenState = 5;
                        break;
                    }

                    for (int i = 0; i < party.length; i++) {
                        if (party[i] != null) {
                            party[i].update(0, TileMap.tileW, TileMap.tileH);
                        }
                    }

                    // Each call steps the camera up to 5 pixels toward targetX and targetY.
                    this.moveCamera(cameraX, cameraY);

                    // 检查是否到达目标
                    if (cameraX == targetX && cameraY == targetY) {
                        this.arrived = true;
                    }
                    break;
                case 5: // 执行脚本
                    // True means the line's commands reached '#' while still in state 5. Otherwise
                    // a command switched state, and the rest waits in currentLine until state 5
                    // returns.
                    if (this.runCurrentLine()) {
                        flags[currentScriptPos]++;
                        screenState = 2;
                    }
                    break;
                case 8:
                    this.updateBattleLoop();
                    break;
                case 10: { // 状态界面
                    int stateOption;
                    // -2 closes the status screen back to the map and reloads the scene images of
                    // group 3; -3 leaves for the main menu. Both drop the cursor and panel images
                    // first.
                    if ((stateOption = uiPanel.handleKey(pendingKey)) == -2) {
                        UiManager.cursorImage = null;
                        UiManager.panelImages[3] = null;
                        UiManager.panelImages[2] = null;
                        this.loadSceneImages(3);
                        this.changeState(2);
                    } else if (stateOption == -3) { // 选择 "主菜单"
                        UiManager.cursorImage = null;
                        UiManager.panelImages[3] = null;
                        UiManager.panelImages[2] = null;
                        this.changeState(9);
                    }
                    pendingKey = 0; // 清除按键状态
                    break;
                }
                case 11:
                    this.updateTransition();
                    break;
                case 12: // 新游戏加载
                    startNewGame();
                    break;
                case 14:
                    // 如果滚动时间到，跳转至主菜单界面
                    if (stateTimer <= -113) {
                        this.changeState(9);
                    }
                    break;
                case 15: // 帮助界面
                    if (pendingKey == 4) {
                        // Scroll limit is the total text height minus a 186-pixel view; each key
                        // step moves 3 pixels.
                        if (guangMing.scrollY < guangMing.lineStarts.size() * guangMing.lineHeight - 186) {
                            guangMing.scrollY += 3;
                        }
                    } else if (pendingKey == 3) {
                        if (guangMing.scrollY > 0) {
                            guangMing.scrollY -= 3;
                        }
                    } else if (pendingKey == 6) {
                        this.changeState(9);
                    }

                    guangMing.firstLine = guangMing.scrollY / guangMing.lineHeight;
                    break;
                case 16: // 关于界面
                    if (pendingKey == 6) {
                        // Set directly rather than through changeState, so the existing main menu
                        // object and its cursor are kept.
                        screenState = 9;
                    }
                    break;
                case 10000:
                    // Reached after the 'M' command; changeState clears pendingKey before the
                    // script continues.
                    this.changeState(5);
                    break;
                default:
                    break;
            }
            if (oldState != screenState) {
                stateChanged = true;
            }
        }
    }

    /**
     * 地图行走：执行脚本、移动角色并检查是否遇敌
     */
    private void updateMapWalking() {
        // Scripts act first each frame. If a line matched, the state is now 5 and nothing moves
        // this frame.
        this.processScript();

        if (screenState != 2) {
            return;
        }

        for (int i = 0; i < party.length; i++) {
            if (party[i] != null) {
                party[i].update(pendingKey, TileMap.tileW, TileMap.tileH);
            }
        }
        for (int i = 0; i < enemyList.size(); i++) {
            // Only enemies whose action is below 14 roam; setAction(14) marks a defeated unit and
            // setAction(15) one that has started an encounter.
            if (((BattleUnit) enemyList.elementAt(i)).status[1] < 14) {
                ((BattleUnit) enemyList.elementAt(i)).roam(TileMap.tileW, TileMap.tileH);
            }
        }

        this.updateCursorPos();

        this.moveCamera(cameraX, cameraY);

        // 选中角色所在的格子
        int mapX = party[selectedUnit].status[2] / TileMap.tileW;
        int mapY = party[selectedUnit].status[3] / TileMap.tileH;

        // 检查周围九格内是否有相邻的敌人
        for (int rowOffset = -1; rowOffset < 2; rowOffset++) {
            for (int colOffset = -1; colOffset < 2; colOffset++) {
                int cellX = mapX + rowOffset;
                int cellY = mapY + colOffset;
                if (cellX < 0 || cellX > TileMap.cols - 1 || cellY < 0 || cellY > TileMap.rows - 1) {
                    continue;
                }
                // Values above -32 hold no enemy, and -128 marks a cleared enemy tile. Otherwise
                // -v-32 is the enemy's index in enemyList, and the fight starts only if that enemy
                // is adjacent to the controlled unit.
                if (TileMap.grid[cellY][cellX] > -32 || TileMap.grid[cellY][cellX] == -128
                        || !BattleUnit.isAdjacent((BattleUnit) enemyList.elementAt(-TileMap.grid[cellY][cellX] - 32),
                                party[selectedUnit])) {
                    continue;
                }
                // 进入战斗
                ((BattleUnit) enemyList.elementAt(-TileMap.grid[cellY][cellX] - 32)).setAction(15, -1);
                // Level 12 marks the tile -128, which both the encounter check and drawMap's
                // enemy count skip; other levels free the tile with -1.
                if (currentLevel == 12) {
                    TileMap.grid[cellY][cellX] = -128;
                } else {
                    TileMap.grid[cellY][cellX] = -1;
                }
                // 255 makes initBattle roll random enemies and makes leaving the battle return to
                // map walking.
                formationId = 255;
                this.changeState(8);
                return;
            }
        }
    }

    /**
     * Draws the current frame. Besides drawing, it clears paused on a key and advances several
     * timers (introFrame, the main-menu timer, the defeat lines, the letterbox bars), so those run
     * at the paint rate.
     */
    public final void paint(Graphics g) {
        guangMing.graphics = g;
        // Resets the clip on every paint, because the loading bar narrows it.
        g.setClip(0, 0, screenWidth, screenHeight);
        // While paused, only the resume box is drawn; the first key seen here resumes play and is
        // consumed.
        if (paused) {
            guangMing.drawFrame(g, screenWidth - 127 >> 1, screenHeight - 103 >> 1, 126, 43, 2);
            g.setColor(0);
            g.drawString("按任意键继续", 90, 82, Graphics.BOTTOM | Graphics.HCENTER);
            if (pendingKey != 0) {
                paused = false;
                pendingKey = 0;
            }
            return;
        }
        if (loading) {
            // The frame is drawn only at step 1; each step then draws a red bar 24 pixels wider.
            if (loadProgress == 1) {
                guangMing.drawFrame(g, 2, 59, screenWidth - 4, 10, 3);
            }
            g.setColor(16711680);
            g.fillRect(4, 61, loadProgress * 24, 8);
            return;
        }
        switch (screenState) {
            case 0:
                if (titleImage == null) {
                    return;
                }
                if (introFrame == 0) {
                    g.drawImage(titleImage, 0, 0, 0);
                    return;
                }
                break;
            case 2:
            case 4:
            case 5:
                drawMap(g);
                return;
            case 3:
                drawMap(g);
                // Lines spoken by the controlled unit use the left box (style 5) with face 0;
                // other lines use the right box, and speaker 2 also shows face 1.
                if (dialogSpeakers[scriptIndex] == selectedUnit) {
                    drawDialogBox(g, dialogLines[scriptIndex], 0, screenHeight - 47, 126, 43, 5);
                    g.drawImage(faceImages[0], 18, 120, 0);
                    return;
                }
                drawDialogBox(g, dialogLines[scriptIndex], screenWidth - 134, screenHeight - 47, 126, 43, 6);
                if (dialogSpeakers[scriptIndex] == 2) {
                    g.drawImage(faceImages[1], 38, 120, 0);
                    return;
                }
                break;
            case 8:
                drawBattleScene(g);
                return;
            case 19: // 对白中的选项菜单
                drawMap(g);
                dialogMenu.paint(g, 3);
                return;
            case 9: // 主菜单
                g.drawImage(logoImages[0], 0, 0, 0);
                // Title pieces are rows 0 to 6 of animTable, drawn from menuImages at fixed
                // points.
                drawTitleFrame(g, menuImages, 88, 104, 1, 0, animTable);
                drawTitleFrame(g, menuImages, 88, 40, 2, 0, animTable);
                drawTitleFrame(g, menuImages, 66, 94, 3, 0, animTable);
                drawTitleFrame(g, menuImages, 88, 70, 4, 0, animTable);
                drawTitleFrame(g, menuImages, 88, 117, 5, 0, animTable);
                drawTitleFrame(g, menuImages, 88, 176, 6, 0, animTable);
                drawTitleFrame(g, menuImages, 88, 144, 0, 0, animTable);
                // Cycles from 0 to 26 while the main menu is shown.
                stateTimer++;
                if (stateTimer > 26) {
                    stateTimer = 0;
                }
                mainMenu.paint(g, 4);
                return;
            case 10:
            case 17:
            case 18:
                uiPanel.paint(g);
                return;
            case 11:
                // Modes 2 to 5 paint the map behind the effect; mode 6 fills the screen black
                // instead.
                if (transitionMode >= 2 && transitionMode != 6) {
                    drawMap(g);
                }
                if (transitionMode != 1 && transitionMode != 2) {
                    if (transitionMode == 4) {
                        guangMing.shadeArea(0, 0, screenWidth, screenHeight);
                        return;
                    }
                    if (transitionMode == 6) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        if (selectValue < 3) {
                            guangMing.drawScrollText(g, storyTexts[selectValue], 20, 0, screenHeight + 30, 1);
                            return;
                        }
                        g.setColor(16777215);
                        g.setFont(guangMing.font);
                        g.drawString(storyTexts[selectValue], screenWidth >>> 1, screenHeight >>> 1,
                                Graphics.BASELINE | Graphics.HCENTER);
                        return;
                    }
                    break;
                }
                // 进出战斗的扇形过渡
                g.setColor(0);
                // Ten sectors start every 36 degrees and each spans stateTimer degrees, so 18
                // covers half the screen and 36 all of it. The 290-pixel circle, centred near the
                // middle of the screen, reaches every corner.
                for (int i = 0; i < 360; i += 36) {
                    g.fillArc(-57, -31, 290, 290, i, stateTimer);
                }
                return;
            case 12:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.drawString("请稍候......", screenWidth >>> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            case 13:
            case 20: { // 获得或失去物品
                drawMap(g);
                guangMing.drawFrame(g, screenWidth - 127 >> 1, screenHeight - 103 >> 1, 126, 43, 2);
                g.setFont(guangMing.font);
                g.setColor(0);
                String title;
                if (screenState == 13) {
                    title = "获得";
                } else {
                    title = "失去";
                }
                g.drawString(title, screenWidth / 2, (screenHeight - 103 >> 1) + 17,
                        Graphics.BASELINE | Graphics.HCENTER);
                String itemName;
                // stateTimer holds the item index set by the 'G' or 'Q' command, and 255 shows the
                // gold label instead. substring(2) drops the two-character prefix of item names.
                if (stateTimer != 255) {
                    itemName = BattleUnit.itemInfo[stateTimer][0].substring(2);
                } else {
                    itemName = "金钱";
                }
                String signed;
                if (screenState == 13) {
                    signed = new StringBuffer().append(itemName).append("+").toString();
                } else {
                    signed = new StringBuffer().append(itemName).append("-").toString();
                }
                String text = new StringBuffer().append(signed).append(selectValue).toString();
                g.drawString(text, screenWidth / 2, (screenHeight - 69 >> 1) + 17,
                        Graphics.BASELINE | Graphics.HCENTER);
                return;
            }
            case 14:
                drawLogoIntro(g);
                return;
            case 15:
                g.setColor(5712905);
                g.fillRect(0, 0, screenWidth, screenHeight);
                guangMing.drawText(g, helpText, 0, 0, screenWidth, screenHeight - 25);
                return;
            case 16:
                g.setColor(5712905);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawCredits(g);
                return;
            case 110:
                noItemTicks++;
                // Draws the notice while noItemTicks is at most 2; once it passes 2, the key is
                // cleared and returnState is restored.
                if (noItemTicks < 3 && noItemTicks > 1 && pendingKey == 0 || noItemTicks <= 2) {
                    guangMing.drawFrame(g, 2, 54, screenWidth - 60, 20, 3);
                    g.setColor(0);
                    g.setFont(guangMing.font);
                    g.drawString("无物品", screenWidth / 2 - 47, screenHeight / 2 - 5, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                pendingKey = 0;
                screenState = returnState;
                return;
            case 5656: // 加载进度条
                // Each paint reveals 4 more pixels of the four fadeSheet tiles over the recoloured
                // fadeSheetAlt, so the 27 repaints requested by loadSceneImages reveal at least
                // 108 pixels.
                introFrame++;
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                for (int i = 0; i < 4; i++) {
                    g.drawImage(fadeSheetAlt, 38 + i * fadeSheet.getWidth(), 90, 0);
                }
                g.setClip(38, 90, 4 * introFrame, 29);
                for (int i = 0; i < 4; i++) {
                    g.drawImage(fadeSheet, 38 + i * fadeSheet.getWidth(), 90, 0);
                }
                break;
            case 50000:
                g.setColor(0);
                g.fillRect(0, 0, 100, 100);
                g.setColor(16777215);
                // Shown when loadActionsAndTitle fails to load the menu images.
                g.drawString(new StringBuffer().append("error:").append(this.errorMessage).toString(), 0, 0, 0);
                g.drawString(new StringBuffer().append("thePos").append(debugPos).toString(), 0, 20, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Turns a device key code into a game key code in pendingKey and handles it at once on the
     * event thread, so menu choices and state changes can happen between game frames.
     */
    public final void keyPressed(int keyCode) {
        inputCount++;
        // The absolute value lets devices that report negative codes for direction and soft keys
        // share one table; the number keys come as the KEY_NUM codes.
        switch (Math.abs(keyCode)) {
            case 1:
            case KEY_NUM2:
                pendingKey = 3;
                break;
            case 2:
            case 3:
            case KEY_NUM4:
                pendingKey = 1;
                break;
            case 4:
            case 5:
            case KEY_NUM6:
                pendingKey = 2;
                break;
            case 6:
            case KEY_NUM8:
                pendingKey = 4;
                break;
            case 7:
            case 21:
                pendingKey = 6;
                break;
            case 20:
            case 22:
            case KEY_NUM5:
                pendingKey = 5;
                break;
            case KEY_NUM1:
                pendingKey = 11;
                break;
            case KEY_NUM3:
                pendingKey = 13;
                break;
            default:
                break;
        }
        // On the map, keys KEY_NUM5 and 20 become 15, a code scripts can test with 'K';
        // handleKey's status-screen check there then sees 5 only from key 22.
        if (screenState == 2 && (keyCode == KEY_NUM5 || keyCode == 20)) {
            pendingKey = 15;
        }
        // Unmapped keys still count as pressed, so checks for "any key" react to them.
        if (pendingKey == 0) {
            pendingKey = 1024;
        }
        handleKey();
    }

    public final void keyReleased(int keyCode) {
        // A key counts only while it is held: updates see a direction only until it is released.
        pendingKey = 0;
    }

    /**
     * Draws only battle slot 0, matching initBattle's single party slot.
     */
    private void drawParty(Graphics g) {
        drawActor(g, 0);
    }

    /**
     * Draws one party member in battle and advances its animation. Here stateTimer is the row of
     * guangMing.actionFrames used for the unit's kind; it comes from the skill, or is 5 for a
     * normal attack.
     */
    private void drawActor(Graphics g, int idx) {
        BattleUnit actor = party[playerIdx[idx]];
        // A cast (action 9) that has reached its last frame moves on to the attack action 7 with
        // the next animation row.
        if (actor.status[1] == 9 && actor.frame >= guangMing.actionFrames[actor.status[0]][stateTimer].length - 1) {
            actor.setAction(7, -1);
            stateTimer++;
        }
        int endX;
        int endY;
        // 攻击时冲向目标
        if (actor.status[1] == 7 && skillCode % 100 != 1) {
            endX = enemies[targetIndex].drawX + 40;
            endY = enemies[targetIndex].drawY - 10;
        } else {
            endX = actor.drawX;
            endY = actor.drawY;
        }
        if (actor.status[1] == 7) {
            // Advances one frame per paint; after the row's last frame the unit returns to idle
            // (6), which updateBattleLoop waits for before ending the turn.
            actor.frame++;
            if (actor.frame > guangMing.actionFrames[actor.status[0]][stateTimer].length - 1) {
                actor.setAction(6, -1);
            }
        }

        // 全体技能在每个敌人身上绘制
        if (skillCode % 100 == 1 && actor.status[1] == 7) {
            for (int m = 0; m < enemies.length; m++) {
                if (enemies[m].status[1] < 14) {
                    endX = enemies[m].drawX + 40;
                    endY = enemies[m].drawY - 10;
                    actor.draw(g, endX, endY);
                }
            }
        } else {
            actor.draw(g, endX, endY);
        }
        actor.drawStatus(g, 0);
        // Draws the cursor over the ally picked for a support skill, or over the acting member
        // while the command menu is open.
        if (battleState == 4 && attackMode == 2) {
            if (idx == ((Integer) menuOptions.elementAt(menuCursor)).intValue()) {
                TileMap.drawRegion(g, UiManager.cursorImage, 0, 0, UiManager.cursorImage.getWidth(),
                        UiManager.cursorImage.getHeight(), endX - 12, endY, 0, 4);
                return;
            }
        } else if (battleState == 1 && selectedIndex == idx) {
            TileMap.drawRegion(g, UiManager.cursorImage, 0, 0, UiManager.cursorImage.getWidth(),
                    UiManager.cursorImage.getHeight(), endX - 12, endY, 0, 4);
        }
    }

    /**
     * 绘制敌人
     * @param g 图形对象
     */
    private void drawEnemies(Graphics g) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].status[1] == 9
                    && enemies[i].frame >= guangMing.actionFrames[enemies[i].status[0]][stateTimer].length - 1) {
                enemies[i].setAction(7, -1);
                stateTimer++;
            }
            // The attacking enemy (selectedIndex) advances one frame every third paint: frameTick
            // cycles through 0, 1, 2, then -1, and the frame steps each time it reaches 0.
            if (enemies[i].status[1] == 7) {
                enemies[selectedIndex].frameTick++;
                if (enemies[selectedIndex].frameTick == 0) {
                    enemies[selectedIndex].frame++;
                } else if (enemies[selectedIndex].frameTick == 2) {
                    enemies[selectedIndex].frameTick = -1;
                }
                if (enemies[selectedIndex].frame > guangMing.actionFrames[enemies[selectedIndex].status[0]][stateTimer].length - 1) {
                    enemies[selectedIndex].setAction(6, -1);
                }
            }
            int x;
            int y;
            if (enemies[i].status[1] == 7) {
                int offsetX = 0;
                // Enemy kinds below 16 stop 25 pixels left of their target; other kinds are drawn
                // on top of it.
                if (enemies[i].status[0] < 16) {
                    offsetX = -25;
                }
                x = party[playerIdx[targetIndex]].drawX + offsetX;
                y = party[playerIdx[targetIndex]].drawY;
            } else {
                x = enemies[i].drawX;
                y = enemies[i].drawY;
            }

            enemies[i].draw(g, x, y);
            if (battleState == 4 && attackMode == 0 && i == ((Integer) menuOptions.elementAt(menuCursor)).intValue()) {
                TileMap.drawRegion(g, UiManager.cursorImage, 0, 0, UiManager.cursorImage.getWidth(),
                        UiManager.cursorImage.getHeight(), x + 12, y - 20, 0, 4);
            }

            // Health-bar geometry comes from hpBarRects, indexed by kind minus 12. The red part is
            // the width scaled by current over maximum health; for example, 30 of 60 on a 20-pixel
            // bar fills 10.
            if (enemies[i].status[1] != 7 && enemies[i].status[1] < 14) {
                // 血条
                g.setColor(0);
                int barX = enemies[i].drawX + BattleUnit.hpBarRects[enemies[i].status[0] - 12][0];
                int barY = enemies[i].drawY + BattleUnit.hpBarRects[enemies[i].status[0] - 12][1];
                byte width = BattleUnit.hpBarRects[enemies[i].status[0] - 12][2];
                byte height = BattleUnit.hpBarRects[enemies[i].status[0] - 12][3];
                g.fillRect(barX, barY, width, height);
                g.setColor(16711680);
                g.fillRect(barX, barY, enemies[i].attrs[0] * width / enemies[i].attrs[1], height);
            }
        }
    }

    /**
     * 绘制战斗场景
     * @param g 图形对象
     */
    private void drawBattleScene(Graphics g) {
        // During the intro (state 0 with stateTimer at 10 or more) the background is drawn only on
        // every fourth timer value, so it flickers in.
        if (stateTimer < 10 || stateTimer % 4 == 0 || battleState != 0) {
            g.drawImage(TileMap.battleBg, 0, 0, 0);
        }
        g.setColor(9523492);
        // Command panel across the bottom 63 pixels, with coloured stripes at the edges.
        g.fillRect(0, 145, screenWidth, 63);
        g.setColor(13996364);
        g.drawLine(0, 145, screenWidth, 145);
        g.setColor(14522191);
        g.fillRect(0, 145, 3, 63);
        g.fillRect(screenWidth - 4, 145, 3, 63);
        g.setColor(6764832);
        g.fillRect(3, 145, 3, 63);
        drawSpriteFrame(g, battleImages, screenWidth >>> 1, (screenHeight >>> 1) - 4, 0, 0, 0, animFrames, spriteFrames);
        g.setColor(0);
        g.setFont(guangMing.font);
        g.drawString("返回", 52, 189, 0);
        g.drawString("确定", 97, 189, 0);
        switch (battleState) {
            case 0:
            case 13:
                drawEnemies(g);
                drawParty(g);
                // counter 1000 means the loop is waiting for confirm after a skill unlock; nothing
                // extra is drawn.
                if (counter == 1000) {
                    g.setFont(guangMing.font);
                    return;
                }
                break;
            case 1:
                drawEnemies(g);
                drawParty(g);
                drawSpriteFrame(g, battleImages, screenWidth >>> 1, screenHeight >>> 1, 1, 0, 0, animFrames, spriteFrames);
                battleMenu.paint(g, 2);
                return;
            case 2:
                drawParty(g);
                drawEnemies(g);
                return;
            case 5:
                drawParty(g);
                drawEnemies(g);
                return;
            case 6: { // 战斗胜利
                drawEnemies(g);
                drawParty(g);
                guangMing.shadeArea(0, 0, screenWidth, screenHeight - 70);
                g.setColor(11688213);
                g.drawRect(0, 0, screenWidth, screenHeight - 70);
                g.setColor(14388538);
                g.drawRect(1, 1, screenWidth - 2, screenHeight - 72);
                g.setColor(16777215);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString("战斗胜利", 88, 20, Graphics.BASELINE | Graphics.HCENTER);
                g.setFont(guangMing.font);
                g.setColor(16777215);
                g.drawString("获得经验", 30, 40, 0);
                g.drawString(new StringBuffer().append("").append(battleRewards[enemies.length]).toString(), 98, 40, 0);
                g.drawString("获得金钱", 30, 60, 0);
                g.drawString(new StringBuffer().append("").append(battleRewards[enemies.length + 1]).toString(), 98, 60, 0);
                g.drawString("获得物品", 30, 80, 0);
                int drawY = 80;
                // Every entry except the last two is a drop slot, where -1 means the enemy dropped
                // nothing; each item is drawn on its own line, 20 pixels further down.
                for (int i = 0; i < battleRewards.length - 2; i++) {
                    if (battleRewards[i] != -1) {
                        g.drawString(BattleUnit.itemInfo[battleRewards[i]][0].substring(2), 98, drawY, 0);
                        drawY += 20;
                    }
                }
                // selectValue starts at -1 and each confirm press steps it. A notice shows for the
                // slot it names when that member is standing, its attrs[9] is 0, and its party
                // index is below 3.
                if (selectValue != -1) {
                    for (int i = 0; i < playerIdx.length; i++) {
                        if (party[playerIdx[i]].status[1] < 14 && party[playerIdx[i]].attrs[9] == 0 && i == selectValue) {
                            counter = playerIdx[i];
                            break;
                        }
                    }
                    if (counter < 3) {
                        guangMing.drawFrame(g, 44, 40, 95, 46, 1);
                        drawLabel(g, "西奥升级", 68, 58, 0);
                        return;
                    }
                }
                break;
            }
            case 7: // 战斗失败
                drawEnemies(g);
                drawParty(g);
                // White lines grow 8 pixels per paint from opposite sides until stateTimer reaches
                // 123; then the defeat label shows.
                if (stateTimer < 123) {
                    stateTimer += 8;
                } else {
                    g.setColor(7830391);
                    g.fillRect(52, 40, 74, 20);
                    g.setColor(16777215);
                    g.drawString("战斗失败", 60, 43, 0);
                }
                g.setColor(16777215);
                g.drawLine(0, 40, stateTimer, 40);
                g.drawLine(screenWidth - stateTimer, 60, screenWidth, 60);
                return;
            case 8:
            case 11:
                drawEnemies(g);
                drawParty(g);
                mainMenu.paint(g, 3);
                return;
            case 9:
                drawEnemies(g);
                drawParty(g);
                guangMing.drawFrame(g, 44, 40, 95, 46, 1);
                drawLabel(g, "逃跑失败", 68, 58, 0);
                return;
            case 10:
                drawEnemies(g);
                drawParty(g);
                guangMing.drawFrame(g, 44, 40, 95, 46, 1);
                drawLabel(g, "法力不足", 68, 58, 0);
                return;
            default:
                drawEnemies(g);
                drawParty(g);
                break;
        }
    }

    private static void drawLabel(Graphics g, String s, int x, int y, int color) {
        g.setFont(guangMing.font);
        g.setColor(color);
        g.drawString(s, x, y, 0);
    }

    /**
     * 绘制地图以及上下黑边效果
     */
    private void drawMap(Graphics g) {
        // The map is drawn first; the letterbox effect is drawn over it.
        tileMap.render(g, cameraX, cameraY, imageCache);
        // Mode 7 counts enemy tiles on every paint and turns the effect off once none remain.
        if (letterboxMode == 7) {
            int enemyCount = 0;
            for (int i = 0; i < TileMap.rows; i++) {
                for (int j = 0; j < TileMap.cols; j++) {
                    if (TileMap.grid[i][j] < -31 && TileMap.grid[i][j] != -128) {
                        enemyCount++;
                    }
                }
            }
            g.setColor(0);
            if (enemyCount == 0) {
                letterboxMode = 0;
            }
            return;
        }
        if (letterboxMode == 6) {
            letterboxHeight = 0;
            letterboxMode = 5;
            return;
        }
        // Mode 5 grows the bars 4 pixels per paint up to 20 and holds them there. Mode 4 shrinks
        // them 4 pixels per paint and switches off at exactly 0, which works because mode 5 leaves
        // a multiple of 4.
        if (letterboxMode == 5) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, letterboxHeight);
            g.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
            if (letterboxHeight < 20) {
                letterboxHeight += 4;
                return;
            }
        } else if (letterboxMode == 4) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, letterboxHeight);
            g.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
            letterboxHeight -= 4;
            if (letterboxHeight == 0) {
                letterboxMode = 0;
            }
        }
    }

    private void drawLogoIntro(Graphics g) {
        // stateTimer starts at 10 and falls 3 per paint to -113, about 41 paints. Above 0 the logo
        // sits under a 20-pixel band; below 0 it slides up with the timer, and the title pieces
        // appear in turn as the timer passes -40, -50, -60, -70 and -80.
        if (stateTimer > -113) {
            stateTimer -= 3;
        }
        if (stateTimer > 0) {
            g.setColor(16318445);
            g.fillRect(0, 0, screenWidth, 20);
            g.drawImage(logoImages[0], 0, 20, 0);
            return;
        }
        if (stateTimer > -20) {
            g.setColor(16318445);
            g.fillRect(0, stateTimer, screenWidth, 20);
        }
        g.drawImage(logoImages[0], 0, 20 + stateTimer, 0);
        if (stateTimer <= -30 && (stateTimer >= -80 || stateTimer <= -110)) {
            if (stateTimer <= -40 && stateTimer >= -109) {
                if (stateTimer > -70) {
                    animOffsets[7] -= 16;
                }
            } else {
                animOffsets[7] = 160;
            }
        } else {
            animOffsets[7] += 16;
        }

        if (stateTimer > -30) {
            animOffsets[0] += 25;
        } else if (stateTimer <= -40 && stateTimer > -70) {
            animOffsets[0] -= 25;
        }

        if (stateTimer < -40) {
            if (stateTimer > -70) {
                animOffsets[2] += 25;
            }
            drawTitleFrame(g, menuImages, 88, 104, 1, 0, animTable);
        }

        if (stateTimer < -50) {
            if (stateTimer > -80) {
                animOffsets[3] += 25;
            }
            drawTitleFrame(g, menuImages, 88, 40, 2, 0, animTable);
        }

        if (stateTimer < -60) {
            if (stateTimer > -90) {
                animOffsets[4] += 25;
            }
            drawTitleFrame(g, menuImages, 66, 94, 3, 0, animTable);
        }

        if (stateTimer < -70) {
            if (stateTimer > -100) {
                animOffsets[5] += 25;
            }
            drawTitleFrame(g, menuImages, 88, 70, 4, 0, animTable);
            drawTitleFrame(g, menuImages, 88, 117, 5, 0, animTable);
        }

        if (stateTimer < -80) {
            if (stateTimer > -110) {
                animOffsets[6] += 25;
            }
            drawTitleFrame(g, menuImages, 88, 176, 6, 0, animTable);
        }

        if (stateTimer > -30) {
            animOffsets[1] += 25;
        }
        drawTitleFrame(g, menuImages, 88, 144, 0, 0, animTable);
    }

    /**
     * Draws one page of a dialog line starting at textOffset and records in textEnd where the page
     * stopped. Lines hold up to 8 characters and break early at '#', which is skipped. For
     * "AB#CDEFGHIJKL" starting at 0, the lines are "AB", "CDEFGHIJ", "KL", then empty lines until
     * the box height is filled.
     */
    private void drawDialogBox(Graphics g, String text, int x, int y, int width, int height, int boxStyle) {
        // The left box (style 5) moves 9 pixels right, other boxes 7 pixels left, and all boxes
        // move 10 pixels up.
        if (boxStyle == 5) {
            x += 9;
        } else {
            x -= 7;
        }

        y -= 10;
        guangMing.drawFrame(g, x, y, width, height, boxStyle);
        g.setColor(0);
        g.setFont(guangMing.font);
        int offset = textOffset;
        int offsetY = y + 3;

        do {
            String textSegment; // 本行显示的文字
            int lineLength;

            // 每行最多 8 个字，遇到 '#' 换行
            if ((lineLength = text.indexOf('#', offset) - offset) < 0 || lineLength > 8) {
                lineLength = 8;
            }

            if (text.length() > offset + lineLength) {
                textSegment = text.substring(offset, offset + lineLength);
                offset += lineLength;
                if (lineLength < 8) {
                    ++offset;
                }
            } else {
                textSegment = text.substring(offset, text.length());
                offset = text.length();
            }

            g.drawString(textSegment, x + 4, offsetY, Graphics.TOP | Graphics.LEFT);
        } while ((offsetY += guangMing.font.getHeight()) < y + height - guangMing.font.getHeight() + 7);

        textEnd = offset;
    }

    /**
     * 初始化资源
     */
    private void initResources() {
        // Loads the action data and the title and menu images, then builds a fresh UI manager.
        this.loadActionsAndTitle();
        uiPanel = null;
        uiPanel = new UiManager();
    }

    /**
     * 开始新游戏
     */
    private void startNewGame() {
        // Paints the "please wait" screen of state 12 before the slow loading below.
        this.repaint();
        this.serviceRepaints();
        bgImages = new Image[1];
        try {
            bgImages[0] = Image.createImage("/j3.png");
        } catch (IOException e) {
        }

        startTime = System.currentTimeMillis(); // 记录游戏开始时间
        party = null;
        tileMap = null;
        markedLevels = null;
        markedLevels = new Vector();
        // 40 unit slots, indexed by the ids scripts use.
        party = new BattleUnit[40];
        currentLevel = 1;
        loadedFromSave = false;
        BattleUnit.itemCounts = null;
        // A fresh array resets every item count to zero.
        BattleUnit.itemCounts = new byte[BattleUnit.itemInfo.length];

        for (int i = 0; i < UiManager.switches.length; i++) {
            UiManager.switches[i] = 0;
        }
        letterboxMode = 0;
        gold = 1500; // 初始金额 1500
        // Because loadedFromSave is false, this clears all flags and sets the script range for
        // level 1.
        loadScript();
        this.frameDelay = 100;
        // In state 2, processScript runs on the next update and picks the first level 1 line whose
        // condition holds.
        this.changeState(2);
    }

    /**
     * 从保存的游戏数据加载游戏
     * @param saveData 保存的游戏数据
     */
    public final void loadSaveGame(byte[] saveData) {
        // Save layout, read in order: a long stamp, a level byte, two ints (encounterKind and
        // encounterLevel), the flag bytes, one byte per item, a gold int, then three units, each
        // as an id byte, eight ints, attrs.length ints and three slot ints. The writer must use
        // the same order.
        unloadImages();

        bgImages = new Image[1];
        try {
            bgImages[0] = Image.createImage("/j3.png");
        } catch (IOException e) {
        }

        startTime = System.currentTimeMillis();
        ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
        DataInputStream dis = new DataInputStream(bais);
        // Any read error stops loading at that field; everything read before it is kept.
        try {
            party = null;
            party = new BattleUnit[40];
            BattleUnit.itemCounts = new byte[BattleUnit.itemInfo.length];
            saveStamp = dis.readLong();
            currentLevel = dis.readByte();
            encounterKind = dis.readInt();
            encounterLevel = dis.readInt();
            // Set before loadScript so the flags are kept instead of cleared; they are then filled
            // from the save.
            loadedFromSave = true;
            loadScript();
            dis.read(flags);
            // Builds the map and runs the level's entry and load scripts now, before items, gold
            // and units are read, so those scripts see the saved flags but an empty inventory and
            // party.
            this.enterLevel(currentLevel);
            for (int i = 0; i < BattleUnit.itemCounts.length; i++) {
                BattleUnit.itemCounts[i] = dis.readByte();
            }
            gold = dis.readInt();
            for (int i = 0; i < 3; i++) {
                int[] unitData = new int[7];
                byte unitId = dis.readByte();
                party[unitId] = new BattleUnit();
                for (int j = 0; j < 8; j++) {
                    // The eighth int overwrites unitData[5], so only seven values reach init.
                    if (j == 7) {
                        unitData[5] = dis.readInt();
                    } else {
                        unitData[j] = dis.readInt();
                    }
                }
                party[unitId].init(unitData, unitId);
                // Sets the level first; the saved values then replace every attribute.
                party[unitId].setLevel(9, 0);
                for (int k = 0; k < party[unitId].attrs.length; k++) {
                    party[unitId].attrs[k] = dis.readInt();
                }
                party[unitId].slot0 = dis.readInt();
                party[unitId].slot1 = dis.readInt();
                party[unitId].slot2 = dis.readInt();
            }
        } catch (IOException ex) {
        }
        try {
            dis.close();
            bais.close();
        } catch (IOException ex) {
        }
        // Control goes to unit 0, so the save must contain a unit with id 0, or the camera setup
        // below fails.
        selectedUnit = 0;
        this.frameDelay = 100;
        cameraX = targetX = party[selectedUnit].status[2];
        cameraY = targetY = party[selectedUnit].status[3];
        this.moveCamera(cameraX, cameraY);
        // Set directly, so changeState's setup is skipped and pendingKey is not cleared.
        screenState = 2;
        letterboxMode = 0;
    }

    /**
     * 加载脚本，每条以 '#' 结尾
     */
    private void loadScript() {
        // Reads the script resource byte by byte into 160 lines, ending a line after each '#',
        // then sets the script range for currentLevel. Each byte becomes one char, so the resource
        // must be single-byte text with lines packed back to back.
        String file = "/script1.txt";
        InputStream is = file.getClass().getResourceAsStream(file);
        scriptLines = new String[160];

        for (int i = 0; i < 160; i++) {
            scriptLines[i] = "";
        }
        int i = 0;

        try {
            byte ch;

            while ((ch = (byte) is.read()) != -1) {
                scriptLines[i] = new StringBuffer().append(scriptLines[i]).append((char) ch).toString();

                if (ch == '#') {
                    ++i;
                }
            }
            is.close();
        } catch (Exception e) {
        }

        // A new game clears every flag and the condition state; a loaded game keeps the array for
        // loadSaveGame to fill.
        if (!loadedFromSave) {
            if (flags == null) {
                flags = new byte[160];
            }
            for (int j = 0; j < 160; j++) {
                flags[j] = 0;
            }
            conditionResult = false;
            currentLine = null;
            scriptTicks = 0;
        } else if (flags == null) {
            flags = new byte[160];
        }
        levelStartLine = levelIndexTable[currentLevel - 1] + 1;
        levelEndLine = levelIndexTable[currentLevel];
        scriptPtr = levelStartLine;
    }

    /**
     * 处理脚本（每帧调用一次），找到第一条满足条件的脚本
     */
    private void processScript() {
        // Counts frames for the 'T' test.
        ++scriptTicks;
        // 第9关到第11关额外检查共用的 63~69 号脚本
        if (currentLevel > 8 && currentLevel < 12 && scriptPtr > 62) {
            for (int i = scriptPtr; i < 70; ++i) {
                if (this.evalCondition(scriptLines[i])) {
                    currentScriptPos = i;
                    scriptPtr = i + 1;

                    if (scriptPtr == 70) {
                        scriptPtr = levelStartLine;
                    }
                    screenState = 5;
                    currentLine = scriptLines[i];
                    int charIdx;

                    // The line must contain '@'; everything after it, with a '#' appended, becomes
                    // the command text for state 5.
                    for (charIdx = 0; currentLine.charAt(charIdx) != '@'; ++charIdx) {
                    }

                    currentLine = currentLine.substring(charIdx + 1, currentLine.length());
                    currentLine = new StringBuffer().append(currentLine).append("#").toString();
                    return;
                }

                if (i == 69) {
                    scriptPtr = levelStartLine;
                }
            }
        }
        for (int i = scriptPtr; i < levelEndLine + 1; ++i) {
            if (this.evalCondition(scriptLines[i])) {

                // While flags[58] is non-zero and flags[19] is zero, matched lines listed in
                // skipScriptIds are treated as not matching.
                if (flags[58] != 0 && flags[19] == 0) {
                    int j;

                    for (j = 0; j < skipScriptIds.length && i != skipScriptIds[j]; ++j) {
                    }

                    if (j < skipScriptIds.length) {
                        if (i == levelEndLine) {
                            scriptPtr = levelStartLine;
                            if (currentLevel > 8 && currentLevel < 12) {
                                scriptPtr = 63;
                            }
                        }
                        continue;
                    }
                }

                currentScriptPos = i;
                scriptPtr = i + 1;
                // After the last line the scan wraps to the level start, or to 67 in levels 9 to
                // 11 so their shared block resumes there.
                if (scriptPtr == levelEndLine + 1) {
                    scriptPtr = levelStartLine;
                    if (currentLevel > 8 && currentLevel < 12) {
                        scriptPtr = 67;
                    }
                }

                screenState = 5;
                currentLine = scriptLines[i];
                int charIdx;

                for (charIdx = 0; currentLine.charAt(charIdx) != '@'; ++charIdx) {
                }

                currentLine = currentLine.substring(charIdx + 1, currentLine.length());
                currentLine = new StringBuffer().append(currentLine).append("#").toString();
                return;
            }

            if (i == levelEndLine) {
                scriptPtr = levelStartLine;
                if (currentLevel > 8 && currentLevel < 12) {
                    scriptPtr = 67;
                }
            }
        }
    }

    /**
     * 评估脚本行 '@' 之前的条件部分
     * @param condition 条件字符串
     * @return 条件是否满足
     */
    private boolean evalCondition(String condition) {
        // Reads tests left to right up to '@', without precedence. '|' returns true at once if the
        // result so far is true; '&' returns false at once if it is false; otherwise each test
        // replaces the result. "E050|E061@" is true whenever flag 5 is 0, whatever flag 6 holds.
        // The tests 'N', 'H', 'M' and 'Z' also overwrite the shared stateTimer, selectValue or
        // counter fields.
        String currentCondition = condition;
        char operator;
        while ((operator = currentCondition.charAt(0)) != '@') {
            if (operator == '|') {
                if (conditionResult) {
                    return true;
                }
                currentCondition = currentCondition.substring(1, currentCondition.length());
                continue;
            }
            if (operator == '&') {
                if (conditionResult) {
                    currentCondition = currentCondition.substring(1, currentCondition.length());
                    continue;
                }
                return false;
            }
            // 'T' compares hex digits 2 to 8 with scriptTicks and skips 9 characters.
            if (operator == 'T') { // 计时
                if (parseHex(currentCondition, 2, 8) == scriptTicks) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                currentCondition = currentCondition.substring(9, currentCondition.length());
                continue;
            }
            // 'E' takes a two-digit flag index and a one-digit value; the value f means any value
            // above zero, so "E05f" is true when flags[5] > 0.
            if (operator == 'E') { // 标志值
                int index = parseHex(currentCondition, 1, 2);
                int flagVal;
                if ((flagVal = parseHex(currentCondition, 3, 3)) == 15 && flags[index] > 0) {
                    conditionResult = true;
                } else if (flags[index] == flagVal) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                currentCondition = currentCondition.substring(4, currentCondition.length());
                continue;
            }
            // 'K' compares two hex digits with pendingKey; for example, "K05" tests for confirm.
            if (operator == 'K') { // 按键
                int keyValue = parseHex(currentCondition, 1, 2);
                if (pendingKey == keyValue) {
                    conditionResult = true;
                    currentCondition = currentCondition.substring(3, currentCondition.length());
                    continue;
                }
                conditionResult = false;
                currentCondition = currentCondition.substring(3, currentCondition.length());
                continue;
            }
            // 'C' mode 1 tests whether two units are adjacent. Modes 0, 2 and 3 test a unit's box
            // against a rectangle, given in pixels (three digits per value) for mode 0 and in
            // tiles (two digits per value) otherwise; mode 3 negates the result.
            if (operator == 'C') { // 位置
                int areaMode;
                if ((areaMode = parseHex(currentCondition, 1, 1)) != 1) {
                    int unitIdx = parseHex(currentCondition, 2, 3);
                    // The unit's box spans 8 pixels across and 3 down from (x-4, y-3).
                    int x = party[unitIdx].status[2] - 4;
                    int y = party[unitIdx].status[3] - 3;
                    int x0;
                    int y0;
                    int x1;
                    int y1;
                    if (areaMode == 0) {
                        x0 = parseHex(currentCondition, 4, 6);
                        y0 = parseHex(currentCondition, 7, 9);
                        x1 = parseHex(currentCondition, 10, 12);
                        y1 = parseHex(currentCondition, 13, 15);
                        currentCondition = currentCondition.substring(16, currentCondition.length());
                    } else {
                        // Tile rectangles cover the whole end tile: with 16-pixel tiles, tiles 1
                        // to 2 give x from 16 to 48.
                        x0 = parseHex(currentCondition, 4, 5) * TileMap.tileW;
                        y0 = parseHex(currentCondition, 6, 7) * TileMap.tileH;
                        x1 = parseHex(currentCondition, 8, 9) * TileMap.tileW + TileMap.tileW;
                        y1 = parseHex(currentCondition, 10, 11) * TileMap.tileH + TileMap.tileH;
                        currentCondition = currentCondition.substring(12, currentCondition.length());
                    }
                    if (x <= x1 && x + 8 >= x0 && y <= y1 && y + 3 >= y0) {
                        conditionResult = true;
                    } else {
                        conditionResult = false;
                    }
                    if (areaMode == 3) {
                        conditionResult = !conditionResult;
                    }
                    continue;
                }
                // 两个单位相邻
                int unitA = parseHex(currentCondition, 2, 3);
                int unitB = parseHex(currentCondition, 4, 5);
                // False when either unit is missing or in action 3.
                if (party[unitB] != null && party[unitA] != null && party[unitB].status[1] != 3
                        && party[unitA].status[1] != 3) {
                    if (BattleUnit.isAdjacent(party[unitA], party[unitB])) {
                        conditionResult = true;
                    } else {
                        conditionResult = false;
                    }
                } else {
                    conditionResult = false;
                }
                currentCondition = currentCondition.substring(6, currentCondition.length());
                continue;
            }
            // 'N' reads a switch index and an expected digit into stateTimer: 1 tests that the
            // switch equals 1, and 0 that it does not.
            if (operator == 'N') { // 开关
                int index = parseHex(currentCondition, 1, 1);
                stateTimer = parseHex(currentCondition, 2, 2);
                if (UiManager.switches[index] == 1) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                if (stateTimer == 0) {
                    conditionResult = !conditionResult;
                }
                currentCondition = currentCondition.substring(3, currentCondition.length());
                continue;
            }
            // 'H' reads an item index, a two-digit count and a mode: mode 1 tests that at least
            // that many are held, any other mode that fewer are held.
            if (operator == 'H') { // 物品数量
                stateTimer = parseHex(currentCondition, 1, 2);
                if (stateTimer != 255) {
                    selectValue = parseHex(currentCondition, 3, 4);
                    counter = parseHex(currentCondition, 5, 5);
                    if (counter == 1) {
                        if (BattleUnit.itemCounts[stateTimer] >= selectValue) {
                            conditionResult = true;
                        } else {
                            conditionResult = false;
                        }
                    } else if (BattleUnit.itemCounts[stateTimer] < selectValue) {
                        conditionResult = true;
                    } else {
                        conditionResult = false;
                    }
                    currentCondition = currentCondition.substring(6, currentCondition.length());
                }
                continue;
            }
            // 'M' tests whether a party slot is filled; a 0 digit negates the result.
            if (operator == 'M') { // 单位是否存在
                stateTimer = parseHex(currentCondition, 1, 2);
                selectValue = parseHex(currentCondition, 3, 3);
                if (party[stateTimer] != null) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                if (selectValue == 0) {
                    conditionResult = !conditionResult;
                }
                currentCondition = currentCondition.substring(4, currentCondition.length());
                continue;
            }
            // 'Z' compares one of the hero's three slots, chosen by a digit, with a two-digit
            // value.
            if (operator == 'Z') {
                stateTimer = parseHex(currentCondition, 1, 1);
                selectValue = parseHex(currentCondition, 2, 3);
                conditionResult = false;
                if (stateTimer == 0) {
                    if (party[0].slot0 == selectValue) {
                        conditionResult = true;
                    }
                } else if (stateTimer == 1) {
                    if (party[0].slot1 == selectValue) {
                        conditionResult = true;
                    }
                } else if (stateTimer == 2 && party[0].slot2 == selectValue) {
                    conditionResult = true;
                }
                currentCondition = currentCondition.substring(4, currentCondition.length());
            }
        }

        return conditionResult;
    }

    /**
     * 镜头目标设为选中单位的坐标
     */
    private static void updateCursorPos() {
        // Only sets the target; moveCamera then walks the camera toward it.
        targetX = party[selectedUnit].status[2];
        targetY = party[selectedUnit].status[3];
    }

    /**
     * 更新过场动作
     */
    private void updateTransition() {
        // Mode 0 hands control straight back to the script.
        if (transitionMode == 0) {
            screenState = 5;
            return;
        }
        if (transitionMode == 1) {
            // Starting from 6 and adding 3 per frame, the timer passes 36 after 11 frames; the
            // wipe then covers the screen and the battle starts.
            stateTimer += 3;
            if (stateTimer > 36) {
                this.changeState(8);
                return;
            }
        } else if (transitionMode == 2) {
            // Starting from 21 and subtracting 3 per frame, the timer drops below 1 after 7
            // frames; random encounters then return to the map and scripted ones to the script.
            stateTimer -= 3;
            if (stateTimer < 1) {
                if (formationId == 255) {
                    this.changeState(2);
                    return;
                }
                this.changeState(5);
                return;
            }
        } else if (transitionMode != 3 && transitionMode != 5) {
            if (transitionMode == 4) {
                // Holds the shaded screen until stateTimer, rising 10 per frame, passes
                // selectValue.
                stateTimer += 10;
                if (stateTimer > selectValue) {
                    this.changeState(5);
                    return;
                }
            } else if (transitionMode == 6) { // 开场及结尾文字
                // Texts 0 to 2 scroll 2 pixels per frame and end after their last line; text 0 can
                // also be skipped with any key. Later texts hold for 17 frames. stateTimer holds
                // the state to enter afterwards.
                if (selectValue < 3) {
                    guangMing.scrollY += 2;
                    guangMing.firstLine = guangMing.scrollY / guangMing.lineHeight;
                    if (selectValue == 0 && pendingKey != 0 || guangMing.firstLine > guangMing.lineStarts.size()) {
                        this.changeState(stateTimer);
                        return;
                    }
                } else {
                    ++counter;
                    if (counter > 16) {
                        this.changeState(stateTimer);
                    }
                }
            }
        } else {
            // Modes 3 and 5 let units 0 to 29 move for selectValue + 1 frames; mode 5 also
            // moves the camera after the controlled unit.
            for (int i = 0; i < 30; ++i) {
                if (party[i] != null) {
                    party[i].update(0, TileMap.tileW, TileMap.tileH);
                }
            }

            ++stateTimer;

            if (stateTimer > selectValue) {
                this.changeState(5);
                return;
            }
            if (transitionMode == 5) {
                updateCursorPos();
                this.moveCamera(cameraX, cameraY);
                return;
            }
        }
    }

    /**
     * 绘制精灵帧
     * @param g 画笔
     * @param images 图片数组
     * @param x x坐标（中心点）
     * @param y y坐标（中心点）
     * @param animId 动画ID
     * @param seqIdx 序列索引
     * @param frameIdx 帧索引
     * @param animDefs 动画定义表
     * @param spriteDefs 精灵定义表
     */
    public static void drawSpriteFrame(Graphics g, Image[] images, int x, int y, int animId, int seqIdx, int frameIdx,
            short[][][][] animDefs, short[][] spriteDefs) {
        // Each frame is a list of triples {part, dx, dy}, and each part is centred on (x + dx, y +
        // dy). For example, the triple {12, 12, -62} draws spriteFrames row 12 (47x27, transform
        // 1) with its top-left corner at (x - 11, y - 75).
        int partCount;
        if ((partCount = animDefs[animId][seqIdx][frameIdx].length / 3) == 0) {
            partCount = 1;
        }
        for (int i = 0; i < partCount; i++) {
            short dx = animDefs[animId][seqIdx][frameIdx][i * 3 + 1];
            short dy = animDefs[animId][seqIdx][frameIdx][i * 3 + 2];
            short spriteId = animDefs[animId][seqIdx][frameIdx][i * 3];
            TileMap.drawRegion(g, images[spriteDefs[spriteId][0]], spriteDefs[spriteId][1], spriteDefs[spriteId][2],
                    spriteDefs[spriteId][3], spriteDefs[spriteId][4],
                    x + dx - spriteDefs[animDefs[animId][seqIdx][frameIdx][i * 3]][3] / 2,
                    y + dy - spriteDefs[animDefs[animId][seqIdx][frameIdx][i * 3]][4] / 2, 0,
                    spriteDefs[spriteId].length == 6 ? spriteDefs[spriteId][5] : 0);
        }
    }

    /**
     * 初始化战斗：布置我方与敌方单位并创建战斗菜单
     */
    private void initBattle() {
        try {
            UiManager.cursorImage = Image.createImage("/cursor.png");
        } catch (IOException e) {
        }
        playerIdx = new int[1];
        playerIdx[0] = 0;
        // The hero starts right of the screen; the intro in updateBattleLoop moves it in.
        party[0].setPosition(playerBattlePos[0][0] + 43 + (screenWidth >>> 1), playerBattlePos[0][1] + (screenHeight >>> 1));
        party[0].enterBattle();
        party[0].setAction(-1, -1);
        if (formationId == 255) { // 随机遇敌
            int count;
            // nextInt() % 3 lies in -2..2; dropping the sign and adding 1 gives 1 to 3 enemies.
            if ((count = random.nextInt() % 3) < 0) {
                count = -count;
            }
            count++;
            enemies = new BattleUnit[count];
            for (int i = 0; i < count; i++) {
                random.nextInt();
                enemies[i] = new BattleUnit();
                enemies[i].initEnemy(encounterKind, -1);
                enemies[i].setLevel(encounterLevel, 0);
            }
            if (enemies.length == 1) {
                enemies[0].setPosition(enemyBattlePos[0][0] + (screenWidth >>> 1), enemyBattlePos[0][1] + (screenHeight >>> 1));
            } else if (enemies.length == 2) {
                int slot;
                // With two enemies, a slot from 0 to 3 picks the layout. For 1 or 2, enemy 0 takes
                // the centre and enemy 1 place 2 or 3; otherwise enemy 1 takes the centre and
                // enemy 0 place 1 or 4.
                if ((slot = Math.abs(random.nextInt() % 4)) != 1 && slot != 2) {
                    enemies[1].setPosition(enemyBattlePos[0][0] + (screenWidth >>> 1), enemyBattlePos[0][1] + (screenHeight >>> 1));
                    enemies[0].setPosition(enemyBattlePos[slot + 1][0] + (screenWidth >>> 1),
                            enemyBattlePos[slot + 1][1] + (screenHeight >>> 1));
                } else {
                    enemies[0].setPosition(enemyBattlePos[0][0] + (screenWidth >>> 1), enemyBattlePos[0][1] + (screenHeight >>> 1));
                    enemies[1].setPosition(enemyBattlePos[slot + 1][0] + (screenWidth >>> 1),
                            enemyBattlePos[slot + 1][1] + (screenHeight >>> 1));
                }
            } else if (enemies.length == 3) {
                // With three enemies, enemy 1 takes the centre, and enemies 0 and 2 take places 1
                // and 2, or places 4 and 3.
                enemies[1].setPosition(enemyBattlePos[0][0] + (screenWidth >>> 1), enemyBattlePos[0][1] + (screenHeight >>> 1));
                int slot;
                if ((random.nextInt() & 1) == 0) {
                    slot = 1;
                } else {
                    slot = 4;
                }
                enemies[0].setPosition(enemyBattlePos[slot][0] + (screenWidth >>> 1), enemyBattlePos[slot][1] + (screenHeight >>> 1));
                if (slot == 1) {
                    slot++;
                } else {
                    slot--;
                }
                enemies[2].setPosition(enemyBattlePos[slot][0] + (screenWidth >>> 1), enemyBattlePos[slot][1] + (screenHeight >>> 1));
            }
        } else { // 固定阵容，每 4 个字节为一个敌人
            // Four bytes per enemy: kind, level, x, y.
            int count = battleFormations[formationId].length >>> 2;
            enemies = new BattleUnit[count];
            for (int i = 0; i < count; i++) {
                byte kind = battleFormations[formationId][i * 4];
                enemies[i] = new BattleUnit();
                enemies[i].initEnemy(kind, 6);
                enemies[i].setLevel(battleFormations[formationId][i * 4 + 1], 0);
                enemies[i].setPosition(battleFormations[formationId][i * 4 + 2], battleFormations[formationId][i * 4 + 3]);
            }
        }
        // Drops map images not needed in battle and lists every image loaded on entry in
        // imageGroups[3]; loadSceneImages(3) reloads that list when the battle ends.
        releaseSceneImages(1);
        battleImages = new Image[2];
        try {
            imageCache[24] = Image.createImage("/24.png");
            battleImages[0] = Image.createImage("/fu0.png");
            battleImages[1] = Image.createImage("/m.png");
        } catch (IOException e) {
        }
        battleMenu = new MenuPanel("战斗菜单", battleMenuItems, null, 2);
        battleMenu.setBounds(10, screenHeight - 40, screenWidth - 20, 40);
        battleMenu.setKeys(1, 2, 5, 6);
        battleMenu.style = 2;
        // 44 is the neutral skill code, also set at the end of each turn.
        skillCode = 44;
    }

    /**
     * 按速度累积决定下一个行动的单位
     * @return 100+序号为我方，200+序号为敌方
     */
    private int pickNextActor() {
        // Each round adds every standing unit's speed (attrs[6]) to its gauge, and the first unit
        // to reach 700 in a round acts, party checked first; speed 35 needs 20 rounds. The party
        // keeps any overflow above 700, while enemies restart from 0. Party members gain speed
        // only when the effect scan ends at index 3, that is, when none of their first three
        // effects has type 2. Speeds of 700 or more never qualify, and after 1000 rounds party
        // slot 0 is returned.
        int found = 0;
        int fastest = 700;
        int actor = 0;
        int rounds = 0;
        while (found == 0) {
            if (++rounds > 1000) {
                return 100;
            }
            for (int i = 0; i < playerIdx.length; i++) {
                if (party[playerIdx[i]].status[1] <= 13) {
                    int e;
                    for (e = 0; e < party[playerIdx[i]].effects.length && party[playerIdx[i]].effects[e][0] != 2; e++) {
                    }
                    if (e == 3) {
                        party[playerIdx[i]].attrs[12] += party[playerIdx[i]].attrs[6];
                        if (party[playerIdx[i]].attrs[12] >= 700 && party[playerIdx[i]].attrs[6] < fastest && found == 0) {
                            fastest = party[playerIdx[i]].attrs[6];
                            party[playerIdx[i]].attrs[12] = party[playerIdx[i]].attrs[12] - 700;
                            actor = 100 + i;
                            found = 1;
                        }
                    }
                }
            }
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].status[1] <= 13) {
                    enemies[i].attrs[14] += enemies[i].attrs[6];
                    if (enemies[i].attrs[14] >= 700 && enemies[i].attrs[6] < fastest && found == 0) {
                        enemies[i].attrs[14] = 0;
                        actor = 200 + i;
                        found = 1;
                    }
                }
            }
        }
        return actor;
    }

    /**
     * 更新战斗循环，状态改变时在同一帧内继续处理
     */
    private void updateBattleLoop() {
        // Runs the battle step and repeats while battleState changes, like updateState does for
        // screenState.
        boolean repeat = true;
        while (repeat) {
            int oldBattleState = battleState;
            if (battleState == 0) {
                // changeState(8) sets stateTimer to 21, so the battle is built on the first battle
                // frame.
                if (stateTimer == 21) {
                    this.initBattle();
                }
                stateTimer--;
                // Below 10 the intro is over. After each turn setBattleState(0) leaves stateTimer
                // at -1, so the next actor is picked at once.
                if (stateTimer < 10) {
                    if (counter == 1000) {
                        if (pendingKey == 5) {
                            counter = 0;
                        }
                    } else {
                        selectedIndex = pickNextActor();
                        if (selectedIndex / 100 == 1) {
                            battleState = 1;
                        } else {
                            // Enemy turns wait one frame in state 2 before choosing a target.
                            battleState = 2;
                            stateTimer = 0;
                        }
                        selectedIndex %= 100;
                    }
                } else if (stateTimer > 10) {
                    // Intro: for timers 20 down to 11 the hero slides left and down; at 20 it
                    // moves 9 pixels left and 5 down. At 10 every unit turns idle.
                    party[0].drawX -= stateTimer - 15 < 0 ? 1 : stateTimer - 11;
                    party[0].drawY += (30 - stateTimer) / 2;
                } else if (stateTimer == 10) {
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].setAction(6, -1);
                    }
                    party[0].setAction(6, -1);
                }
            } else if (battleState == 3) {
                // The turn ends once the attacker is idle again and the target is idle or has
                // finished dodging (-2).
                if (attackMode == 0) {
                    this.applyPlayerAttack(targetIndex);
                    if (party[playerIdx[selectedIndex]].status[1] == 6
                            && (enemies[targetIndex].status[1] == 6 || enemies[targetIndex].status[1] == -2)) {
                        this.setBattleState(0);
                    }
                } else if (attackMode == 1) {
                    for (int i = 0; i < enemies.length; i++) {
                        this.applyPlayerAttack(i);
                    }
                    int i;
                    // All-enemy attacks end once every enemy is idle, dodging or down and the
                    // attacker is idle.
                    for (i = 0; i < enemies.length && (enemies[i].status[1] == 6 || enemies[i].status[1] == -2
                            || enemies[i].status[1] >= 14); i++) {
                    }
                    if (i == enemies.length && party[playerIdx[selectedIndex]].status[1] == 6) {
                        this.setBattleState(0);
                    }
                } else if (attackMode == 2) {
                    applySupportAttack(targetIndex);
                    if (party[playerIdx[selectedIndex]].status[1] == 6 && party[playerIdx[targetIndex]].status[1] == 6) {
                        this.setBattleState(0);
                    }
                } else if (attackMode == 3) {
                    for (int i = 0; i < playerIdx.length; i++) {
                        applySupportAttack(i);
                    }
                    int i;
                    for (i = 0; i < playerIdx.length && (party[playerIdx[i]].status[1] == 6
                            || party[playerIdx[i]].status[1] >= 14); i++) {
                    }
                    if (i == playerIdx.length && party[playerIdx[selectedIndex]].status[1] == 6) {
                        this.setBattleState(0);
                    }
                }
            } else if (battleState == 5) { // 敌人攻击
                // Damage is dealt once, on the frame before the hit frame listed for the enemy kind
                // and skill: enemy frames last three paints, and only the first has frameTick 0.
                byte hitFrame = BattleUnit.enemyHitFrames[enemies[selectedIndex].status[0] - 12][skillCode / 100][skillCode % 100];
                if (enemies[selectedIndex].frame == hitFrame - 1 && enemies[selectedIndex].status[1] == 7
                        && enemies[selectedIndex].frameTick == 0) {
                    if (party[playerIdx[targetIndex]].status[1] != -3) {
                        party[playerIdx[targetIndex]].setAction(8, -1);
                    }
                    int base;
                    // Base damage is attack minus the target's defence, at least 1. Skills scale
                    // it by their percentage. Otherwise a dodge gives 0, a critical doubles it,
                    // and in every other case up to base/5 - 1 is added or subtracted; base 20
                    // becomes 17 to 23.
                    if ((base = enemies[selectedIndex].attrs[4] - party[playerIdx[targetIndex]].defenseValue()) <= 0) {
                        base = 1;
                    }
                    int damage;
                    if (skillCode / 100 == 1) {
                        damage = base * Integer.parseInt(skillInfoTable[enemies[selectedIndex].status[0] - 12][skillCode % 100][4]) / 100;
                    } else if (BattleUnit.chance(party[playerIdx[targetIndex]].attrs[7])) { // 闪避
                        party[playerIdx[targetIndex]].setAction(-2, -1);
                        damage = 0;
                    } else if (BattleUnit.chance(enemies[selectedIndex].attrs[8])) { // 双倍攻击
                        damage = base * 2;
                    } else {
                        damage = base + random.nextInt() % (base / 5 > 0 ? base / 5 : 1);
                    }

                    // A defending target skipped the hit action above, so its action is still -3
                    // here and it takes half damage.
                    if (party[playerIdx[targetIndex]].status[1] == -3) { // 防御时伤害减半
                        damage /= 2;
                    }

                    party[playerIdx[targetIndex]].changeStat(0, 0, damage);
                }
                if (enemies[selectedIndex].status[1] == 6 && party[playerIdx[targetIndex]].status[1] == -2) {
                    party[playerIdx[targetIndex]].setAction(6, -1);
                }
                if ((party[playerIdx[targetIndex]].status[1] == 6 || party[playerIdx[targetIndex]].status[1] == -3)
                        && enemies[selectedIndex].status[1] == 6) {
                    this.setBattleState(0);
                }
            } else if (battleState == 2) { // 敌人随机选择目标
                // The first frame only sets the timer, and the target is chosen on the next one.
                // Targets are drawn at random until a standing member comes up, so at least one
                // must be standing.
                if (stateTimer != 0) {
                    int target;
                    do {
                        if ((target = random.nextInt() % playerIdx.length) < 0) {
                            target = -target;
                        }
                    } while (party[playerIdx[target]].status[1] >= 14);
                    targetIndex = target;
                    setBattleState(5);
                } else {
                    stateTimer = 1;
                }
            } else if (battleState == 9) {
                // The escape-failed notice lasts 20 frames.
                selectValue++;
                if (selectValue == 20) {
                    this.setBattleState(0);
                }
            } else if (battleState == 13) { // 离开战斗
                // Leaving battle: rebuilds the map buffers, frees the battle images, writes a
                // marker into the grid, and reloads the images listed in imageGroups[3].
                for (int i = 0; i < playerIdx.length; i++) {
                    party[playerIdx[i]].setAction(0, -1);
                }

                transitionMode = 2;
                tileMap.dirty = true;
                TileMap.createBuffers(TileMap.bufCols + 1, TileMap.bufRows + 1);
                UiManager.cursorImage = null;
                for (int i = 0; i < battleImages.length; i++) {
                    battleImages[i] = null;
                }

                imageCache[24] = null;
                enemies = null;
                playerIdx = null;
                // The grid tile under the controlled unit, found using 16-pixel tiles, gets
                // -status[0]-2.
                TileMap.grid[party[selectedUnit].status[3] / 16][party[selectedUnit].status[2] / 16] = (byte) (-party[selectedUnit].status[0] - 2);
                this.loadSceneImages(3);
                tileMap.dirty = true;
                // Random encounters return to map walking; scripted battles resume the script line
                // that started them.
                if (formationId == 255) {
                    this.changeState(2);
                } else {
                    this.changeState(5);
                }
            } else if (battleState == 12) {
                // Item use ends when the target is idle again.
                if (party[stateTimer].status[1] == 6) {
                    this.setBattleState(0);
                }
            } else if (battleState == 7 && pendingKey == 5) { // 我方全灭
                UiManager.cursorImage = null;
                for (int i = 0; i < battleImages.length; i++) {
                    battleImages[i] = null;
                }
                this.changeState(9);
            }

            if (battleState == oldBattleState) {
                repeat = false;
            }
        }
    }

    /**
     * 应用玩家攻击
     * @param targetIdx 目标索引
     */
    private void applyPlayerAttack(int targetIdx) {
        // Damage lands on the attacker's hit frame from BattleUnit.hitFrames (row 0 for a normal
        // attack, school + 1 for a skill), and only against a target that is not already hit,
        // dodging or down.
        if (party[playerIdx[selectedIndex]].status[1] == 7
                && party[playerIdx[selectedIndex]].frame == BattleUnit.hitFrames[playerIdx[selectedIndex]][skillCode == -1 ? 0 : skillCode / 100 + 1][skillCode == -1 ? 0 : skillCode % 100]
                && enemies[targetIdx].status[1] != 8 && enemies[targetIdx].status[1] != -2 && enemies[targetIdx].status[1] < 14) {
            enemies[targetIdx].setAction(8, -1); // 受击
            int enemyDmg;
            // Base damage is attack minus the enemy's defence (attrs[5]), at least 1.
            if ((enemyDmg = party[playerIdx[selectedIndex]].attackValue() - enemies[targetIdx].attrs[5]) <= 0) {
                enemyDmg = 1;
            }
            // School 1 skills scale the base by field 2, then add a quarter of the proficiency
            // above the previous skill's threshold, capped at the next threshold or 350. Base 20
            // at 150% with proficiency 12 and a next threshold of 10 gives 30 + 10/4 = 32.
            if (skillCode / 100 > 0) { // 技能伤害
                int skillDmg = enemyDmg * Integer.parseInt(skillTable[skillCode / 100][skillCode % 100][2]) / 100;

                if (skillCode == 104 && playerIdx[selectedIndex] == 0) {
                    enemyDmg = skillDmg + party[playerIdx[selectedIndex]].attrs[16] / 3;
                } else {
                    int prevThreshold = 0;
                    int nextThreshold;
                    if (skillCode % 100 < 1) {
                        nextThreshold = Integer.parseInt(skillTable[skillCode / 100][skillCode % 100 + 1][5]);
                    } else {
                        nextThreshold = 350;
                    }

                    if (skillCode % 100 > 0) {
                        prevThreshold = Integer.parseInt(skillTable[skillCode / 100][skillCode % 100 - 1][5]);
                    }

                    if (nextThreshold > party[playerIdx[selectedIndex]].attrs[16]) {
                        enemyDmg = skillDmg + (party[playerIdx[selectedIndex]].attrs[16] - prevThreshold) / 4;
                    } else {
                        enemyDmg = skillDmg + (nextThreshold - prevThreshold) / 4;
                    }
                }
            }

            // Everything except school 1 skills can be dodged; only normal attacks get criticals
            // and random variation.
            if (skillCode / 100 != 1 && BattleUnit.chance(enemies[targetIdx].attrs[7])) { // 闪避
                enemyDmg = 0;
                enemies[targetIdx].setAction(-2, -1);
            } else if (skillCode == -1 && BattleUnit.chance(party[playerIdx[selectedIndex]].attrs[8])) { // 双倍攻击
                enemyDmg *= 2;
            } else if (skillCode == -1) {
                enemyDmg += random.nextInt() % (enemyDmg / 5 > 0 ? enemyDmg / 5 : 1);
            }

            enemies[targetIdx].changeStat(0, 0, enemyDmg);
        }
    }

    /**
     * 对我方单位施放技能
     * @param targetIdx 目标索引
     */
    private static void applySupportAttack(int targetIdx) {
        // At the caster's hit frame, calls changeStat(0, 1, ...) on the target with its attrs[1]
        // times field 2 of the skill; fallen members qualify only for skill code 105.
        if (party[playerIdx[selectedIndex]].frame == BattleUnit.hitFrames[playerIdx[selectedIndex]][skillCode / 100][skillCode % 100]
                && party[playerIdx[targetIdx]].status[1] != 8
                && (party[playerIdx[targetIdx]].status[1] < 14 || skillCode == 105)) {
            party[playerIdx[targetIdx]].setAction(8, -1);
            party[playerIdx[targetIdx]].changeStat(0, 1,
                    party[playerIdx[targetIdx]].attrs[1] * Integer.parseInt(skillTable[playerIdx[selectedIndex]][skillCode % 100][2]));
        }
    }

    /**
     * 执行脚本块
     * @param scripts 脚本数组
     * @param index 脚本索引
     */
    private void runScriptBlock(String[][] scripts, int index) {
        // Every line whose condition holds runs, not just the first; any state changes its
        // commands make stay in effect.
        for (int i = 0; i < scripts[index].length; i++) {
            if (evalCondition(scripts[index][i])) {
                executeCommand(scripts[index][i].substring(scripts[index][i].indexOf('@') + 1, scripts[index][i].length()), 0);
            }
        }
    }

    /**
     * 执行指令
     * @param command 指令字符串
     * @param mode 执行模式
     * @return 是否执行到 '#'
     */
    private boolean executeCommand(String command, int mode) {
        // Runs the commands of a script line in mode 0. A command runs in this call only if it is
        // the first one or follows '&'; at any other command the remainder is stored in
        // currentLine and false is returned, so state 5 runs it next frame. True is returned only
        // when '#' is reached while the state is still 5; if a command switched state, the tail
        // waits in currentLine until state 5 returns.
        char cmd;
        if (mode / 1000 == 0) {
            if (command.charAt(0) == '#') {
                return true;
            }
            boolean chained = true; // 上一条是 '&' 才继续执行
            while ((cmd = command.charAt(0)) != '#') {
                if (cmd != '&' && !chained) {
                    currentLine = command;
                    return false;
                }
                chained = false;
                switch (cmd) {
                    case '&':
                        command = command.substring(1, command.length());
                        chained = true;
                        break;
                    case 'A': // 创建或放置单位
                        // 'A' fields: unit id (ff for the controlled unit), tile x, tile y, a
                        // one-digit value, and a two-digit kind. A new unit is placed at the tile
                        // centre, so "A020304105" puts unit 2 of kind 5 at pixel (56, 72). An
                        // existing unit is relocated using the same fields.
                        tempIdx = parseHex(command, 1, 2);
                        if (tempIdx == 255) {
                            tempIdx = selectedUnit;
                        }
                        if (party[tempIdx] == null) {
                            int[] unitData = new int[7];
                            unitData[0] = parseHex(command, 8, 9);
                            unitData[1] = 0;
                            unitData[2] = (parseHex(command, 3, 4) << 4) + 8;
                            unitData[3] = (parseHex(command, 5, 6) << 4) + 8;
                            unitData[4] = parseHex(command, 7, 7);
                            unitData[5] = tempIdx;
                            unitData[6] = 0;
                            party[tempIdx] = new BattleUnit();
                            party[tempIdx].init(unitData, 0);
                            // Units 0 to 2 get levels 10, 13 and 16 when created.
                            if (tempIdx < 3) {
                                party[tempIdx].setLevel(10 + tempIdx * 3, 0);
                            }
                        } else {
                            int[] placeData = new int[5];
                            placeData[0] = parseHex(command, 3, 4);
                            placeData[1] = parseHex(command, 5, 6);
                            placeData[2] = parseHex(command, 7, 7);
                            placeData[3] = parseHex(command, 8, 9);
                            placeData[4] = parseHex(command, 1, 2);
                            party[tempIdx].relocate(placeData);
                        }
                        command = command.substring(10, command.length());
                        break;
                    case 'B': // 设置地图敌人种类和等级
                        // 'B' sets the random-encounter kind and level and gives every roaming
                        // enemy the new kind; ff removes them all.
                        encounterKind = parseHex(command, 1, 2);
                        encounterLevel = parseHex(command, 3, 4);
                        command = command.substring(5, command.length());
                        for (int i = 0; i < enemyList.size(); i++) {
                            ((BattleUnit) enemyList.elementAt(i)).status[0] = encounterKind;
                        }
                        if (encounterKind == 255) {
                            enemyList.removeAllElements();
                        }
                        break;
                    // 'C' writes one digit to one of UiManager's switches.
                    case 'C': { // 设置开关
                        int switchIdx = parseHex(command, 1, 1);
                        stateTimer = parseHex(command, 2, 2);
                        UiManager.switches[switchIdx] = (byte) stateTimer;
                        command = command.substring(3, command.length());
                        break;
                    }
                    case 'D': // 对白
                        // 'D' opens dialog n in state 3; the rest of the line runs after the last
                        // page.
                        dialogId = parseHex(command, 1, 2);
                        command = command.substring(3, command.length());
                        this.loadDialog(dialogId);
                        textOffset = 0;
                        scriptIndex = 0;
                        pendingKey = 0;
                        moveDirection = 0;
                        screenState = 3;
                        break;
                    case 'E': // 移除单位
                        // 'E' clears the unit's grid tile; unit 0 keeps its slot in party.
                        tempIdx = parseHex(command, 1, 2);
                        TileMap.grid[party[tempIdx].status[3] / TileMap.tileH][party[tempIdx].status[2] / TileMap.tileW] = -1;
                        if (tempIdx > 0) {
                            party[tempIdx] = null;
                        }
                        command = command.substring(3, command.length());
                        break;
                    case 'F': // 进入战斗
                        // 'F' starts the fixed battle battleFormations[n].
                        formationId = parseHex(command, 1, 2);
                        transitionMode = 1;
                        this.changeState(8);
                        command = command.substring(3, command.length());
                        break;
                    case 'G':
                    case 'Q': // 获得或失去物品、金钱
                        // 'G' adds and 'Q' removes an item index with a two-digit count, clamped
                        // to 0..99; with index ff they change gold by a three-digit amount
                        // instead. A popup then waits for a key before the script continues.
                        // "G0503" adds 3 of item 5.
                        stateTimer = parseHex(command, 1, 2);
                        if (stateTimer != 255) {
                            selectValue = parseHex(command, 3, 4);
                            if (cmd == 'G') {
                                BattleUnit.itemCounts[stateTimer] += selectValue;
                                if (BattleUnit.itemCounts[stateTimer] > 99) {
                                    BattleUnit.itemCounts[stateTimer] = 99;
                                }
                                // Holding 10 or more of item 0 sets switch 0.
                                if (BattleUnit.itemCounts[0] >= 10) {
                                    UiManager.switches[0] = 1;
                                }
                            } else {
                                BattleUnit.itemCounts[stateTimer] -= selectValue;
                                if (BattleUnit.itemCounts[stateTimer] < 0) {
                                    BattleUnit.itemCounts[stateTimer] = 0;
                                }
                            }
                            command = command.substring(5, command.length());
                        } else {
                            selectValue = parseHex(command, 3, 5);
                            if (cmd == 'G') {
                                gold += selectValue;
                            } else {
                                gold -= selectValue;
                            }
                            command = command.substring(6, command.length());
                        }
                        if (cmd == 'G') {
                            changeState(13);
                        } else {
                            changeState(20);
                        }
                        break;
                    case 'H': // 切换操作的单位
                        // 'H' hands control to another unit.
                        tempIdx = parseHex(command, 1, 2);
                        selectedUnit = tempIdx;
                        command = command.substring(3, command.length());
                        break;
                    case 'I':
                        letterboxMode = parseHex(command, 1, 1);
                        command = command.substring(2, command.length());
                        break;
                    case 'J':
                        // 'J' makes a unit walk, setting a target, a digit and a move mode.
                        selectValue = parseHex(command, 1, 2);
                        party[selectValue].setAction(2, -1);
                        party[selectValue].status[4] = parseHex(command, 3, 4);
                        party[selectValue].status[5] = parseHex(command, 5, 5);
                        party[selectValue].moveMode = parseHex(command, 6, 6);
                        command = command.substring(7, command.length());
                        break;
                    case 'L': // 加载图片
                        // 'L' loads image n from "/n.png", with n written in decimal, so "L11"
                        // loads /17.png; an image already loaded is kept.
                        tempIdx = parseHex(command, 1, 2);
                        try {
                            if (imageCache[tempIdx] == null) {
                                imageCache[tempIdx] = Image.createImage(new StringBuffer().append("/").append(tempIdx).append(".png").toString());
                            }
                        } catch (IOException e) {
                        }
                        command = command.substring(3, command.length());
                        break;
                    case 'M': // 单位移动
                        // 'M' sets a unit's destination tile: mode 0 is absolute (y ff means -1),
                        // mode 1 relative with y counted upward, mode 3 relative. The state jumps
                        // to 10000, so the script carries on next frame without waiting for the
                        // walk.
                        tempMode = parseHex(command, 1, 1);
                        tempIdx = parseHex(command, 2, 3);
                        if (tempMode == 1) {
                            party[tempIdx].status[5] = party[tempIdx].status[2] / TileMap.tileW + parseHex(command, 4, 5);
                            party[tempIdx].status[6] = party[tempIdx].status[3] / TileMap.tileH - parseHex(command, 6, 7);
                        } else if (tempMode == 0) {
                            party[tempIdx].status[5] = parseHex(command, 4, 5);
                            party[tempIdx].status[6] = parseHex(command, 6, 7);
                            if (party[tempIdx].status[6] == 255) {
                                party[tempIdx].status[6] = -1;
                            }
                        } else if (tempMode == 3) {
                            party[tempIdx].status[5] = party[tempIdx].status[2] / TileMap.tileW + parseHex(command, 4, 5);
                            party[tempIdx].status[6] = party[tempIdx].status[3] / TileMap.tileH + parseHex(command, 6, 7);
                        }
                        party[tempIdx].setAction(3, -1);
                        screenState = 10000;
                        command = command.substring(8, command.length());
                        break;
                    case 'O': // 释放图片
                        tempIdx = parseHex(command, 1, 2);
                        imageCache[tempIdx] = null;
                        command = command.substring(3, command.length());
                        break;
                    case 'P': // 移动镜头
                        // 'P' pans the camera to a tile centre (mode 0) or a unit (mode 1),
                        // clamped inside the map, using 10 ms frames in state 4 until it arrives.
                        stateTimer = parseHex(command, 1, 1);
                        if (stateTimer == 0) {
                            targetX = parseHex(command, 2, 3) * TileMap.tileW + (TileMap.tileW >>> 1);
                            targetY = parseHex(command, 4, 5) * TileMap.tileH + (TileMap.tileH >>> 1);
                            command = command.substring(6, command.length());
                        } else if (stateTimer == 1) {
                            tempIdx = parseHex(command, 2, 3);
                            targetX = party[tempIdx].status[2];
                            targetY = party[tempIdx].status[3];
                            command = command.substring(4, command.length());
                        }
                        if (targetX < TileMap.viewHalfW) {
                            targetX = TileMap.viewHalfW; // 不要移出边界
                        }
                        if (targetY < TileMap.viewHalfH) {
                            targetY = TileMap.viewHalfH;
                        }
                        if (targetX > maxX) {
                            targetX = maxX;
                        }
                        if (targetY > maxY) {
                            targetY = maxY;
                        }
                        this.frameDelay = 10;
                        moveDirection = 0;
                        this.changeState(4);
                        arrived = false;
                        break;
                    case 'R': // 切换关卡
                        // 'R' switches level, resetting the script range and building the new map.
                        currentLevel = parseHex(command, 1, 2);
                        command = command.substring(3, command.length());
                        levelStartLine = levelIndexTable[currentLevel - 1] + 1;
                        levelEndLine = levelIndexTable[currentLevel];
                        this.enterLevel(currentLevel);
                        scriptPtr = levelStartLine;
                        break;
                    case 'S': { // 镜头直接定位
                        // 'S' snaps the camera to a tile centre without panning.
                        int mapX = parseHex(command, 1, 2);
                        int mapY = parseHex(command, 3, 4);
                        tileMap.dirty = true;
                        targetX = cameraX = (mapX << 4) + 8;
                        targetY = cameraY = (mapY << 4) + 8;
                        this.moveCamera(cameraX, cameraY);
                        command = command.substring(5, command.length());
                        break;
                    }
                    case 'U':
                        // 'U' opens UI page n in state 17; a return code of 1 from the panel
                        // resumes the script.
                        stateTimer = parseHex(command, 1, 1);
                        this.changeState(17);
                        command = command.substring(2, command.length());
                        break;
                    case 'V': // 锁定镜头
                        selectValue = parseHex(command, 1, 1);
                        if (selectValue == 0) {
                            cameraLocked = true;
                        } else {
                            cameraLocked = false;
                        }
                        command = command.substring(2, command.length());
                        break;
                    case 'W': // 设置标志
                        // 'W' sets a flag; "W050" writes 0 to flags[5].
                        tempField = parseHex(command, 1, 2);
                        selectValue = parseHex(command, 3, 3);
                        flags[tempField] = (byte) selectValue;
                        command = command.substring(4, command.length());
                        break;
                    case 'X':
                        // 'X' writes a digit to TileMap.visited.
                        counter = parseHex(command, 1, 2);
                        tempIdx = parseHex(command, 3, 3);
                        TileMap.visited[counter] = (byte) tempIdx;
                        command = command.substring(4, command.length());
                        break;
                    case 'Y': // 过场
                        // 'Y' starts a transition in state 11, with a two-digit value in
                        // selectValue. For story text, selectValue picks the text and stateTimer
                        // the state that follows: 9 (main menu) after text 2, otherwise 5.
                        transitionMode = parseHex(command, 1, 2);
                        selectValue = parseHex(command, 3, 4);
                        stateTimer = 0;
                        if (transitionMode == 6) {
                            if (selectValue != 2) {
                                stateTimer = 5;
                            } else {
                                stateTimer = 9;
                            }
                        }
                        moveDirection = 0;
                        command = command.substring(5, command.length());
                        changeState(11);
                        break;
                    case 'Z': // 设置单位属性
                        // 'Z' sets attrs[k] of a unit to a two-digit value, where ff means -1.
                        tempIdx = parseHex(command, 1, 2);
                        tempMode = parseHex(command, 3, 4);
                        party[tempIdx].attrs[tempMode] = parseHex(command, 5, 6);
                        if (party[tempIdx].attrs[tempMode] == 255) {
                            party[tempIdx].attrs[tempMode] = -1;
                        }
                        command = command.substring(7, command.length());
                        break;
                    default:
                        return false;
                }
            }

            if (command.charAt(0) == '#' && screenState == 5) {
                return true;
            }
            currentLine = command;
            return false;
        }
        if (mode / 1000 == 1) {
            while ((cmd = command.charAt(0)) != '#') {
                switch (cmd) {
                    case 'V':
                        tempIdx = mode % 100;
                        tempMode = mode % 1000 / 100;
                        tempField = parseHex(command, 1, 2);
                        if (tempMode == 0) {
                            party[tempIdx].changeStat(tempField, parseHex(command, 3, 3), parseHex(command, 4, 5));
                            continue;
                        }
                        if (tempMode == 1) {
                            enemies[tempIdx].changeStat(tempField, parseHex(command, 3, 3), parseHex(command, 4, 5));
                        }
                        continue;
                    default:
                        continue;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * 运行当前行
     * @return 是否执行完毕
     */
    private boolean runCurrentLine() {
        return executeCommand(currentLine, 0);
    }

    /**
     * 解析16进制字符串 A～F必须小写
     * @param str 字符串
     * @param start 开始位置
     * @param end 结束位置
     * @return 解析后的整数值
     */
    private static int parseHex(String str, int start, int end) {
        // Reads the characters from start to end inclusive as hex digits, most significant first.
        // Letters must be lowercase because 'A' yields -22. For example, "E3af" read from 1 to 2
        // gives (3 << 4) + 10 = 58.
        int result = 0;

        for (int i = start; i < end + 1; ++i) {
            int digit;
            if ((digit = str.charAt(i) - 48) > 16) {
                digit = str.charAt(i) - 97 + 10;
            }
            if (i != end) {
                digit <<= 4 * (end - i);
            }

            result += digit;
        }

        return result;
    }

    /**
     * 进入关卡
     * @param levelId 关卡ID
     */
    private void enterLevel(int levelId) {
        // Scene group 0 for level 1, group 1 for levels 2 to 5, group 2 above that.
        stateTimer = 1;
        if (currentLevel == 1) {
            stateTimer = 0;
        } else if (currentLevel > 5) {
            stateTimer = 2;
        }

        this.loadSceneImages(stateTimer);
        // The level is marked visited before the entry scripts run, so an 'X' command there can
        // reset the mark; if it reads 0 afterwards, the images for the current encounterKind are
        // loaded.
        TileMap.visited[currentLevel - 1] = 1;
        this.runScriptBlock(onEnterScripts, currentLevel - 1);
        if (TileMap.visited[currentLevel - 1] == 0) {
            try {
                switch (encounterKind) {
                    case 13:
                        imageCache[11] = Image.createImage("/11.png");
                        imageCache[26] = Image.createImage("/26.png");
                        break;
                    case 14:
                        imageCache[9] = Image.createImage("/9.png");
                        break;
                    case 15:
                        imageCache[20] = Image.createImage("/20.png");
                        break;
                    case 17:
                        imageCache[25] = Image.createImage("/25.png");
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
            }
        }

        // Levels 28 and 29 reuse the maps of levels 6 and 7.
        if (levelId == 28) {
            levelId = 6;
        } else if (levelId == 29) {
            levelId = 7;
        }

        tileMap = null;
        TileMap.layers = null;
        tileMap = new TileMap(levelId - 1);
        // Level 20 sets two tiles to 3 while flags[108] is 0.
        if (levelId == 20 && flags[108] == 0) {
            TileMap.grid[37][23] = 3;
            TileMap.grid[37][22] = 3;
        }

        // Camera limits keep half a view away from each map edge.
        minX = TileMap.viewHalfW;
        minY = TileMap.viewHalfH;
        maxX = TileMap.cols * TileMap.tileW - minX;
        maxY = TileMap.rows * TileMap.tileH - minY;
        for (int i = 0; i < markedLevels.size(); i++) {
            if (((Byte) markedLevels.elementAt(i)).byteValue() == currentLevel) {
                party[24].status[4] = 1;
                break;
            }
        }
        // Load scripts run last, after the map and the limits exist.
        this.runScriptBlock(onLoadScripts, currentLevel - 1);
    }

    /**
     * 移动摄像机镜头，每次最多移动 5 像素
     * @param camX x坐标
     * @param camY y坐标
     */
    private void moveCamera(int camX, int camY) {
        // Steps the camera up to 5 pixels toward targetX; only when x did not change does it step
        // up to 5 pixels toward targetY, clamping to the map limits. From (100, 100) toward (112,
        // 90), x goes 105, 110, 112, then y goes 95, 90.
        if (cameraLocked) {
            return;
        }

        cameraX = camX;
        cameraY = camY;

        if (cameraX < targetX) {
            cameraX += 5;
            if (cameraX > targetX) {
                cameraX = targetX;
            }
        } else if (cameraX > targetX) {
            cameraX -= 5;
            if (cameraX < targetX) {
                cameraX = targetX;
            }
        }

        if (cameraX < minX) {
            cameraX = minX;
        } else if (cameraX > maxX) {
            cameraX = maxX;
        }

        // 水平方向到位后才移动垂直方向
        if (camX == cameraX) {
            if (cameraY < targetY) {
                cameraY += 5;
                if (cameraY > targetY) {
                    cameraY = targetY;
                }
            } else if (cameraY > targetY) {
                cameraY -= 5;
                if (cameraY < targetY) {
                    cameraY = targetY;
                }
            }
        }

        if (cameraY < minY) {
            cameraY = minY;
        } else if (cameraY > maxY) {
            cameraY = maxY;
        }

        // A map no larger than the screen is centred instead.
        if (TileMap.mapWidth <= screenWidth) {
            cameraX = TileMap.mapWidth >>> 1;
        }
        if (TileMap.mapHeight <= screenHeight) {
            cameraY = TileMap.mapHeight >>> 1;
        }
        // Records the direction and distance of this step; a horizontal move takes priority when
        // both axes changed.
        if (lastCamX != cameraX) {
            if (lastCamX < cameraX) {
                moveDirection = 2;
            } else {
                moveDirection = 4;
            }

            moveDistance = cameraX - lastCamX;
            if (moveDistance < 0) {
                moveDistance = -moveDistance;
            }
        } else if (lastCamY != cameraY) {
            if (lastCamY < cameraY) {
                moveDirection = 3;
            } else {
                moveDirection = 1;
            }
            moveDistance = cameraY - lastCamY;
            if (moveDistance < 0) {
                moveDistance = -moveDistance;
            }
        } else {
            moveDirection = 0;
        }
        lastCamX = cameraX;
        lastCamY = cameraY;
    }

    /**
     * 处理主菜单
     */
    private void handleMainMenu() {
        // Runs on the event thread. Item 1 (new game) first plays story text 0, whose end switches
        // to state 12 and startNewGame.
        menuResult = mainMenu.handleKey(pendingKey);
        pendingKey = 0;
        if (menuResult == 1) {
            unloadImages();
            this.frameDelay = 100;
            selectValue = 0;
            transitionMode = 6;
            this.changeState(11);
            return;
        }
        if (menuResult == 2) {
            this.changeState(18);
            return;
        }
        if (menuResult == 3) {
            this.changeState(15);
            return;
        }
        if (menuResult == 4) {
            this.changeState(16);
            return;
        }
        if (menuResult == 5) {
            // Exit: the run loop finishes its current frame and ends.
            running = false;
        }
    }

    private void buildEnemyMenu() {
        // Lists only standing enemies, so the cursor never lands on a fallen one.
        menuOptions = new Vector();

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].status[1] < 14) {
                menuOptions.addElement(new Integer(i));
            }
        }

        menuCursor = 0;
    }

    private static void buildTargetList(int attackType) {
        // Type 4 lists fallen members, types below 4 list standing ones, and any other type lists
        // none.
        menuOptions = new Vector();
        for (int i = 0; i < playerIdx.length; i++) {
            if (party[playerIdx[i]].status[1] > 13 && attackType == 4 || party[playerIdx[i]].status[1] < 14 && attackType < 4) {
                menuOptions.addElement(new Integer(i));
            }
        }

        menuCursor = 0;
    }

    /**
     * 处理战斗菜单
     */
    private void handleBattleMenu() {
        menuResult = battleMenu.handleKey(pendingKey);

        if (menuResult != 0) {
            pendingKey = 0;
        }

        if (menuResult == 1) { // 攻击
            buildEnemyMenu();
            skillCode = -1; // 普通攻击没有技能代码
            // With one enemy standing the attack starts at once; otherwise the cursor opens, where
            // confirm goes to state 3 and cancel returns here.
            if (menuOptions.size() == 1) {
                targetIndex = ((Integer) menuOptions.elementAt(0)).intValue();
                setBattleState(3);
            } else {
                returnState = battleState;
                battleState = 4;
                confirmState = 3;
            }
            attackMode = 0;
            return;
        }
        if (menuResult == 2) { // 逃跑
            // Escape succeeds half the time in random encounters and never in fixed battles.
            if ((random.nextInt() & 1) == 1 && formationId == 255) {
                setBattleState(13);
            } else {
                setBattleState(9);
                selectValue = 0;
            }
            return;
        }
        if (menuResult == 3) {
            setBattleState(11);
            return;
        }
        if (menuResult == 4) { // 防御
            // Defending sets action -3, which halves the next hit, and ends the turn.
            party[playerIdx[selectedIndex]].setAction(-3, -1);
            setBattleState(0);
            return;
        }
        if (menuResult == 5) {
            // tempIdx picks the skill school that state 8 lists.
            tempIdx = 1;
            setBattleState(8);
            return;
        }
        if (menuResult == 6) {
            tempIdx = 0;
            setBattleState(8);
        }
    }

    /**
     * Used for the item list (battle state 11). Once an item is chosen, it opens the ally cursor,
     * whose confirm goes to state 12 to use the item; back returns to the command menu.
     */
    private void handleItemMenu() {
        if (mainMenu.handleKey(pendingKey) != 0) {
            if (mainMenu.values[mainMenu.selected - 1] >>> 24 == 6) {
                attackMode = 4;
            } else {
                attackMode = 2;
            }

            buildTargetList(attackMode);
            attackMode = 2;
            if (menuOptions.size() > 0) {
                returnState = battleState;
                battleState = 4;
                confirmState = 12;
            }
        }
        if (pendingKey == 6) {
            setBattleState(1); // 取消
        }
    }

    /**
     * Used for the skill list (battle state 8).
     */
    private void handleSkillMenu() {
        int result;
        if ((result = mainMenu.handleKey(pendingKey)) != 0) {
            // Menu values are (school + 1) * 100 + slot; this turns them into skillCode school *
            // 100 + slot, so 201 becomes 101.
            skillCode = (mainMenu.values[result - 1] / 100 - 1) * 100 + mainMenu.values[result - 1] % 100;
            int cost = Integer.parseInt(skillTable[skillCode / 100][skillCode % 100][1].substring(1));
            // School 0 skills check the cost against attrs[2], school 1 skills against attrs[13];
            // too little shows the notice of state 10.
            if (mainMenu.values[result - 1] / 100 == 1 && cost > party[playerIdx[selectedIndex]].attrs[2]) {
                this.setBattleState(10); // 法力不足
            } else if (mainMenu.values[result - 1] / 100 == 2 && cost > party[playerIdx[selectedIndex]].attrs[13]) {
                this.setBattleState(10);
            } else {
                // Field 6 gives the target mode: even modes open a cursor (0 over enemies, 2 over
                // allies), odd modes act on all targets at once.
                attackMode = parseHex(skillTable[playerIdx[selectedIndex]][skillCode % 100][6], 0, 0);
                if (attackMode % 2 == 0) { // 需要选择目标
                    if (attackMode < 2) {
                        buildEnemyMenu();
                    } else {
                        buildTargetList(attackMode);
                    }
                    if (menuOptions.size() > 0) {
                        returnState = battleState;
                        battleState = 4;
                        confirmState = 3;
                    }
                } else {
                    this.setBattleState(3);
                }
            }
        }

        if (pendingKey == 6) {
            this.setBattleState(1);
        }
    }

    private void navigateMenu() {
        // Confirm goes to confirmState and cancel to returnState; up or left steps back and down
        // or right forward, both wrapping around.
        if (pendingKey == 5) { // 确定
            this.setBattleState(confirmState);
            pendingKey = 0;
        }
        if (pendingKey == 6) { // 取消
            this.setBattleState(returnState);
            return;
        }
        if (pendingKey != 3 && pendingKey != 1) {
            if (pendingKey == 4 || pendingKey == 2) {
                ++menuCursor;
                if (menuCursor > menuOptions.size() - 1) {
                    menuCursor = 0;
                }
            }
        } else {
            --menuCursor;
            if (menuCursor < 0) {
                menuCursor = menuOptions.size() - 1;
                return;
            }
        }
    }

    /**
     * 处理按键
     */
    private void handleKey() {
        // Runs on the event thread for each key press; keys are ignored while paused.
        if (paused) {
            return;
        }
        switch (screenState) {
            case 2:
                // 黑边效果进行中时不能打开状态界面
                if (pendingKey == 5 && (letterboxMode <= 4 || letterboxMode > 6)) {
                    changeState(10);
                    pendingKey = 0;
                    return;
                }
                break;
            case 3:
                if (pendingKey == 5) {
                    // If this page showed the whole line, moves to the next line; after the last
                    // line it returns to the script, and a line containing '*' opens the choice
                    // menu. Otherwise the next page starts at textEnd.
                    if (textEnd >= dialogLines[scriptIndex].length()) {
                        ++scriptIndex;
                        textOffset = 0;
                        if (scriptIndex >= dialogLines.length) {
                            screenState = 5;
                            pendingKey = 0;
                            return;
                        }
                        if (dialogLines[scriptIndex].indexOf('*') != -1) {
                            changeState(19);
                        }
                    } else {
                        textOffset = textEnd;
                    }
                }
                pendingKey = 0;
                return;
            case 8:
                switch (battleState) {
                    case 1:
                        handleBattleMenu();
                        pendingKey = 0;
                        break;
                    case 4:
                        this.navigateMenu();
                        pendingKey = 0;
                        break;
                    case 6:
                        // Each confirm steps selectValue through the members eligible for the
                        // level-up notice; past the last one, or when none are eligible, the
                        // battle ends.
                        if (pendingKey == 5) {
                            stateTimer = 0;
                            for (int i = 0; i < playerIdx.length; i++) {
                                if (party[playerIdx[i]].status[1] < 14 && party[playerIdx[i]].attrs[9] == 0) {
                                    stateTimer++;
                                }
                            }

                            if (stateTimer != 0) {
                                ++selectValue;
                            }

                            if (selectValue > stateTimer - 1 || stateTimer == 0) {
                                this.setBattleState(13);
                            }
                        }
                        pendingKey = 0;
                        break;
                    case 7:
                        if (pendingKey != 0) {
                            changeState(9);
                        }
                        pendingKey = 0;
                        break;
                    case 8:
                        this.handleSkillMenu();
                        pendingKey = 0;
                        break;
                    case 9:
                        setBattleState(0);
                        pendingKey = 0;
                        break;
                    case 10:
                        if (pendingKey != 0) {
                            setBattleState(1);
                        }
                        pendingKey = 0;
                        break;
                    case 11:
                        this.handleItemMenu();
                        pendingKey = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                this.handleMainMenu();
                pendingKey = 0;
                return;
            case 13:
            case 20:
                if (pendingKey != 0) {
                    changeState(5);
                }
                pendingKey = 0;
                return;
            case 14:
                if (pendingKey == 5) {
                    this.changeState(9);
                }
                pendingKey = 0;
                break;
            case 17:
                if (uiPanel.handleKey(pendingKey) == 1) {
                    UiManager.panelImages[3] = null;
                    UiManager.panelImages[2] = null;
                    this.changeState(5);
                }
                pendingKey = 0;
                return;
            case 18: {
                if (uiPanel.handleKey(pendingKey) == 1) {
                    UiManager.panelImages[3] = null;
                    UiManager.panelImages[2] = null;
                    this.changeState(9);
                }
                pendingKey = 0;
                return;
            }
            case 19: { // 对白中的选项菜单
                menuResult = dialogMenu.handleKey(pendingKey);
                int choice = 1;
                // The correct choice depends on the dialog: 2 for dialogs 64 and 76, 3 for dialog
                // 91, 1 otherwise. The correct choice stores 13 in the line's flag and any other
                // choice stores 0, for later 'E' tests.
                if (dialogId == 64) {
                    choice = 2;
                } else if (dialogId == 91) {
                    choice = 3;
                } else if (dialogId == 76) {
                    choice = 2;
                }

                if (menuResult == choice) {
                    this.changeState(5);
                    flags[currentScriptPos] = 13;
                } else if (menuResult != 0) {
                    this.changeState(5);
                    flags[currentScriptPos] = 0;
                }
                pendingKey = 0;
                return;
            }
            default:
                break;
        }
    }

    /**
     * 替换 PNG 文件中的调色板并重新计算其校验值
     */
    private static Image createPaletteImage(String path, int size, int paletteOffset, int[] palette) {
        // Loads a PNG of the given size, writes new 24-bit RGB entries at paletteOffset in its
        // PLTE data, and recomputes that chunk's CRC, which covers the 4 type bytes before the
        // data and is stored big-endian right after it. paletteOffset must point at palette data
        // exactly 3 times palette.length bytes long; 32 colours give 96 bytes and a CRC over 100.
        InputStream is = "".getClass().getResourceAsStream(path);
        byte[] data = new byte[size];
        try {
            is.read(data, 0, data.length);
            is.close();
        } catch (IOException e) {
        }
        for (int i = 0; i < palette.length; i++) {
            data[i * 3 + paletteOffset] = (byte) (palette[i] >> 16 & 0xff);
            data[i * 3 + paletteOffset + 1] = (byte) (palette[i] >> 8 & 0xff);
            data[i * 3 + paletteOffset + 2] = (byte) (palette[i] & 0xff);
        }
        int crc = Crc.compute(data, paletteOffset - 4, 3 * palette.length + 4);
        data[paletteOffset + 3 * palette.length + 0] = (byte) (crc >> 24);
        data[paletteOffset + 3 * palette.length + 1] = (byte) (crc >> 16);
        data[paletteOffset + 3 * palette.length + 2] = (byte) (crc >> 8);
        data[paletteOffset + 3 * palette.length + 3] = (byte) crc;
        return Image.createImage(data, 0, data.length);
    }

    // 读取动作数据以及标题、Logo 图片
    private void loadActionsAndTitle() {
        // Action frames are read only once. The file holds a byte count of kinds, then per kind a
        // byte count of rows, per row a byte count of frames, and per frame a byte count of
        // big-endian shorts.
        try {
            if (guangMing.actionFrames == null) {
                InputStream filein = "".getClass().getResourceAsStream("/0.map");
                DataInputStream dis = new DataInputStream(filein);
                guangMing.actionFrames = new short[dis.read()][][][];
                for (int i = 0; i < guangMing.actionFrames.length; i++) {
                    guangMing.actionFrames[i] = new short[dis.read()][][];
                    for (int j = 0; j < guangMing.actionFrames[i].length; j++) {
                        guangMing.actionFrames[i][j] = new short[dis.read()][];
                        for (int k = 0; k < guangMing.actionFrames[i][j].length; k++) {
                            guangMing.actionFrames[i][j][k] = new short[dis.read()];
                            for (int l = 0; l < guangMing.actionFrames[i][j][k].length; l++) {
                                guangMing.actionFrames[i][j][k][l] = dis.readShort();
                            }
                        }
                    }
                }
                filein.close();
                // The title shows in state 0 while the rest loads.
                titleImage = Image.createImage("/mig.png");
                repaint();
                serviceRepaints();
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("").append(e.getMessage()).toString());
        }

        try {
            logoImages = new Image[1];
            logoImages[0] = Image.createImage("/logo.png");
            menuImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                // Only f0 is loaded; menuImages[1] stays null.
                if (i != 1) {
                    menuImages[i] = Image.createImage(new StringBuffer().append("/f").append(i).append(".png").toString());
                }
            }
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("erro loadPic:").append(e.getMessage()).toString());
            // Missing menu images switch to the error screen.
            screenState = 50000;
            return;
        }
    }

    private void unloadImages() {
        // Drops the title images before a game starts; changeState(9) reloads them through
        // loadActionsAndTitle when menuImages is null.
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = null;
        }
        menuImages = null;
        logoImages[0] = null;
    }

    /**
     * 绘制标题帧
     * @param g 图形对象
     * @param images 图片数组
     * @param x x坐标
     * @param y y坐标
     * @param animId 动画ID
     * @param frameIdx 帧索引
     * @param animDefs 动画定义表
     */
    private void drawTitleFrame(Graphics g, Image[] images, int x, int y, int animId, int frameIdx, short[][][] animDefs) {
        // Works like drawSpriteFrame but over spriteTable, with animId picking the animTable
        // row; each part is centred on its offset from (x, y).
        int partCount = animDefs[animId][frameIdx].length / 3;

        for (int i = 0; i < partCount; i++) {
            short part = animDefs[animId][frameIdx][i * 3];
            short width = spriteTable[part][3];
            short height = spriteTable[part][4];
            int drawX = x + animDefs[animId][frameIdx][i * 3 + 1] - width / 2;
            int drawY = y + animDefs[animId][frameIdx][i * 3 + 2] - height / 2;
            TileMap.drawRegion(g, images[spriteTable[part][0]], spriteTable[part][1], spriteTable[part][2],
                    width, height, drawX, drawY, 0,
                    spriteTable[part].length > 5 ? spriteTable[part][5] : 0);
        }
    }

    /**
     * 释放不再需要的图片，并把仍保留的图片编号记入第 3 组
     */
    public static void releaseSceneImages(int n) {
        // With n equal to 1, loaded images 8 to 15, 20, 22, 25 and 26 are kept; other loaded
        // images are dropped, except 23. Every image loaded on entry, kept or not, is listed in
        // imageGroups[3] in ascending order so it can be reloaded later.
        int count = 0;
        byte[] matches = new byte[imageCache.length];

        for (int i = 0; i < imageCache.length; i++) {
            if (n == 1 && imageCache[i] != null && (i > 7 && i < 16 || i == 20 || i == 22 || i == 26 || i == 25)) {
                ++count;
                matches[i] = 1;
            } else if (imageCache[i] != null) {
                if (i != 23) {
                    imageCache[i] = null;
                }

                ++count;
                matches[i] = 1;
            }
        }

        imageGroups[3] = new byte[count];
        int pos = 0;

        for (int i = 0; i < matches.length; i++) {
            if (matches[i] == 1) {
                imageGroups[3][pos] = (byte) i;
                ++pos;
            }
        }
    }

    /**
     * 加载场景图片
     * @param sceneId 场景ID
     */
    private void loadSceneImages(int sceneId) {
        try {
            // Builds the loading-bar pair: a recoloured copy and the plain image.
            fadeSheetAlt = createPaletteImage("/i.png", 551, 94, new int[]{11645361, 7829367, 13619151, 14869218, 9408399,
                    2565927, 8355711, 8553090, 6842472, 1315860, 9408399, 10329501, 7105644, 9276813, 4144959, 9013641,
                    10526880, 10790052, 5723991, 11250603, 7303023, 8882055, 11119017, 8355711, 9934743, 7368816, 7566195,
                    10855845, 8289918, 5131854, 12237498, 16777215});
            fadeSheet = Image.createImage("/i.png");
        } catch (IOException err) {
        }

        int savedState = screenState;
        // While the images load, paint shows the loading bar; the previous state is restored at
        // the end without going through changeState.
        screenState = 5656; // 显示加载进度
        introFrame = 0;

        // Clears images 0 to 26; entry 27 is kept.
        for (int j = 0; j < 27; j++) {
            imageCache[j] = null;
        }

        // Loads the group's images in number order and repaints after each number, giving 27
        // paints that grow the bar.
        for (int i = 0; i < 27; i++) {
            for (int j = 0; j < imageGroups[sceneId].length; j++) {
                if (imageGroups[sceneId][j] == i) {
                    try {
                        imageCache[i] = Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
                    } catch (IOException ex) {
                    }
                }
            }
            repaint();
            serviceRepaints();
        }

        if (currentScriptPos == 58 || flags[58] != 0 && flags[19] < 2) {
            imageCache[0] = null;
            imageCache[0] = createPaletteImage("/0.png", 4241, 41, new int[]{16777215, 7025762, 3636047, 15917049, 5218151,
                    6228489, 6499886, 7798799, 13983647, 7342796, 7546910, 8359547, 13770293, 15808353, 8394785, 10128127,
                    7536645, 8726843, 7094622, 8849947, 10888307, 9399934, 3871270, 12295082, 6619143, 7208975, 5060935,
                    1968667, 14042023, 14104758, 2118708, 8141166});
            imageCache[2] = null;
            imageCache[2] = createPaletteImage("/2.png", 3368, 41, new int[]{16777215, 11849228, 5580301, 9186576, 2169088,
                    3946804, 2308404, 12990736, 6827811, 3758608, 14033210, 6313301, 10854555, 9699436, 6492253, 6259467});
        }

        // 对白头像
        if (faceImages[0] == null) {
            for (int i = 0; i < faceImages.length; i++) {
                try {
                    faceImages[i] = Image.createImage(new StringBuffer().append("/h").append(i).append(".png").toString());
                } catch (IOException ex) {
                }
            }
        }

        fadeSheetAlt = null;
        fadeSheet = null;

        screenState = savedState;
    }

    /**
     * 加载对话数据，各段以 '|' 分隔，每行以两位说话人编号开头
     * @param dialId 对话ID
     */
    private void loadDialog(int dialId) {
        // Dialog n starts after the (n+1)th '|' in the resource and ends at the next one. Each
        // line is two ASCII digits for the speaker followed by UTF-8 text up to the next digit or
        // '|', so dialog text cannot contain ASCII digits; multi-byte UTF-8 bytes never fall in
        // that range.
        InputStream is = "/dialog.txt".getClass().getResourceAsStream("/dialog.txt");
        int separatorCount = -1;
        byte[] speakerDigits = new byte[2];
        Vector lines = new Vector();
        Vector speakers = new Vector();
        try {
            do {
                if ((byte) is.read() == '|') {
                    separatorCount++;
                }
            } while (separatorCount != dialId);

            int more = 1;
            int readBoth = 1;
            while (more != 0) {
                if (readBoth != 0) {
                    // The first speaker number needs two bytes; later ones already had their first
                    // digit consumed when it ended the previous text.
                    is.read(speakerDigits);
                } else {
                    speakerDigits[1] = (byte) is.read();
                }

                int speaker = parseHex(new String(speakerDigits), 0, 1);
                speakers.addElement(new Integer(speaker));

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while (true) {
                    byte ch;
                    if ((ch = (byte) is.read()) >= '0' && ch <= '9') { // 下一行的说话人编号
                        readBoth = 0;
                        speakerDigits[0] = ch;
                        break;
                    }
                    if (ch == '|') { // '|' 本段结束
                        more = 0;
                        break;
                    }
                    bos.write(ch);
                }

                byte[] textBytes = bos.toByteArray();
                bos.close();
                String text = new String(textBytes, "UTF-8");
                // Prefixes the speaker's name and a full-width colon.
                lines.addElement(new StringBuffer().append(unitNames[speaker]).append("：").append(text).toString());
            }
            is.close();
        } catch (Exception e) {
        }

        try {
            dialogLines = null;
            dialogLines = new String[lines.size()];
            for (int i = 0; i < dialogLines.length; i++) {
                dialogLines[i] = (String) lines.elementAt(i);
            }
        } catch (Exception e) {
        }
        dialogSpeakers = new byte[speakers.size()];
        for (int j = 0; j < dialogSpeakers.length; j++) {
            dialogSpeakers[j] = (byte) ((Integer) speakers.elementAt(j)).intValue();
        }
    }

    /**
     * 切换画面状态并初始化该状态所需的数据
     */
    private void changeState(int state) {
        // Placeholder while the new state is prepared, so paint and handleKey on the event thread
        // see an unhandled state in the meantime.
        screenState = 4587;
        // Main menu: rebuilds the menu, drops every cached image, and reloads the title images if
        // a game had released them.
        if (state == 9) { // 主菜单
            mainMenu = new MenuPanel("主菜单", mainMenuItems, null, 4);
            mainMenu.setBounds(88, 176, 57, 20);
            mainMenu.setKeys(1, 2, 5, 6);
            mainMenu.style = 2;
            animOffsets[7] = 160;
            frameDelay = 50;
            stateTimer = -1;
            titleImage = null;
            for (int i = 0; i < imageCache.length; i++) {
                imageCache[i] = null;
            }

            if (menuImages == null) {
                loadActionsAndTitle();
            }
        } else if (state == 15) { // 帮助，计算每一行的起始位置
            this.frameDelay = 15;
            guangMing.scrollY = 0;
            guangMing.lineStarts = new Vector();
            guangMing.lineStarts.addElement(new Integer(0));
            int i = 0;
            // Splits the help text into lines: a new line starts after each '/r' and wherever the
            // text since the last break grows wider than the screen minus 50 pixels, 126 pixels on
            // this screen.
            for (int j = 0; j < helpText.length(); j++) {
                if (helpText.charAt(j) == '/' && helpText.charAt(j + 1) == 'r') {
                    guangMing.lineStarts.addElement(new Integer(j + 2));
                    ++j;
                    i = j + 1;
                } else if (guangMing.font.stringWidth(helpText.substring(i, j)) > screenWidth - 50) {
                    guangMing.lineStarts.addElement(new Integer(j));
                    i = j;
                }
            }
            guangMing.firstLine = 0;
        } else if (state == 14) {
            stateTimer = 10;
        } else if (state == 11) {
            // Sets each transition's starting timer: 6 for the wipe in, 21 for the wipe out.
            if (transitionMode == 1) {
                stateTimer = 6;
            } else if (transitionMode == 2) {
                stateTimer = 21;
            } else if (transitionMode == 3) {
                moveDirection = 0;
            } else if (transitionMode == 6) {
                // Intro text 0 sets stateTimer to 12, so when it ends updateTransition switches
                // to state 12 and a new game starts.
                if (selectValue == 0) {
                    stateTimer = 12;
                }
                if (selectValue < 3) {
                    String line = storyTexts[selectValue];
                    this.frameDelay = 100;
                    // Scrolling starts one screen height below the top, so the text rises from the
                    // bottom.
                    guangMing.scrollY = -screenHeight;
                    guangMing.lineStarts = new Vector();
                    guangMing.lineStarts.addElement(new Integer(0));
                    int i = 0;
                    for (int j = 0; j < line.length(); j++) {
                        if (line.charAt(j) == '/' && line.charAt(j + 1) == 'r') {
                            guangMing.lineStarts.addElement(new Integer(j + 2));
                            j++;
                            i = j + 1;
                        } else if (guangMing.font.stringWidth(line.substring(i, j)) > screenWidth - 50) {
                            guangMing.lineStarts.addElement(new Integer(j));
                            i = j;
                        }
                    }
                    guangMing.firstLine = guangMing.scrollY / guangMing.lineHeight;
                } else {
                    counter = 0;
                }
            }
        } else if (state == 8) { // 战斗状态
            // Shrinks the map buffers for battle, recreates their graphics after a gc, and renders
            // the battle background from a level-specific map position into battleBg.
            tileMap.dirty = true;
            TileMap.createBuffers(TileMap.bufCols + 1, TileMap.bufRows - 4);
            TileMap.mapGraphics = null;
            TileMap.battleBgGraphics = null;
            System.gc();
            TileMap.mapGraphics = TileMap.mapImage.getGraphics();
            TileMap.battleBgGraphics = TileMap.battleBg.getGraphics();
            screenState = state;

            // 战斗背景取自地图上的位置
            int bgSrcX = 19;
            int bgSrcY = 20;
            switch (currentLevel) {
                case 1:
                    bgSrcX = 328;
                    bgSrcY = 376;
                    break;
                case 6:
                    bgSrcX = 360;
                    bgSrcY = 104;
                    break;
                case 7:
                    bgSrcX = 360;
                    bgSrcY = 104;
                    break;
                case 8:
                    bgSrcX = 232;
                    bgSrcY = 280;
                    break;
                case 9:
                    bgSrcX = 88;
                    bgSrcY = 200;
                    break;
                case 10:
                    bgSrcX = 264;
                    bgSrcY = 200;
                    break;
                case 11:
                    bgSrcX = 200;
                    bgSrcY = 344;
                    break;
                default:
                    break;
            }

            tileMap.render(TileMap.battleBgGraphics, bgSrcX, bgSrcY, imageCache);

            battleState = 0;
            tileMap.dirty = true;
            // 21 makes updateBattleLoop build the battle on its first frame and then play the
            // intro.
            stateTimer = 21;
        } else if (state == 10) {
            uiPanel.open(0);
        } else if (state == 17) {
            UiManager.page = stateTimer;
            uiPanel.open(8);
        } else if (state == 18) {
            uiPanel.open(-1);
        } else if (state == 19) { // 对白选项，选项数为 '*' 个数加一
            // One choice per '*' plus one, so two '*' give three choices, stacked upward from the
            // bottom.
            int n = 0;
            int choiceCount = 1;
            while ((n = dialogLines[scriptIndex].indexOf('*', n + 1)) != -1) {
                ++choiceCount;
            }
            String[] dialogLabels = new String[choiceCount];
            for (int i = 0; i < choiceCount; i++) {
                dialogLabels[i] = new StringBuffer().append("选择").append(i + 1).toString();
            }

            dialogMenu = new MenuPanel("对话选择菜单", dialogLabels, null, 1);
            dialogMenu.setBounds(35, screenHeight - 24 - 25 * choiceCount, 50, 20);
            dialogMenu.setKeys(3, 4, 5, 6);
            dialogMenu.style = 2;
        } else if (state == 13 || state == 20) {
            moveDirection = 0;
            pendingKey = 0;
        }
        // Clears any key so the press that caused the change does not act again in the new state.
        pendingKey = 0;

        screenState = state;
    }

    // 设置战斗状态
    private void setBattleState(int state) {
        // The new state is stored first, so a nested call made below leaves its own state in
        // battleState.
        battleState = state;
        switch (state) {
            // Turn end: members end their turn and go idle unless defending, and members at 0
            // health fall. If all have fallen, the battle is lost, except for formationId 4, which
            // leaves the battle instead.
            case 0: { // 回合结束，检查胜负
                for (int i = 0; i < playerIdx.length; i++) {
                    party[playerIdx[i]].endTurn();
                    if (party[playerIdx[i]].status[1] != -3) {
                        party[playerIdx[i]].setAction(6, -1);
                    }
                    if (party[playerIdx[i]].attrs[0] <= 0) {
                        party[playerIdx[i]].setAction(14, -1);
                    }
                }

                int i;
                for (i = 0; i < playerIdx.length && party[playerIdx[i]].status[1] >= 14; i++) {
                }
                if (i == playerIdx.length) {
                    if (formationId == 4) {
                        this.setBattleState(13);
                    } else {
                        this.setBattleState(7);
                    }
                }

                // Enemies at 0 health fall unless already in action 15. If all are down, victory
                // is set, and it overrides a defeat set just before.
                for (int j = 0; j < enemies.length; j++) {
                    if (enemies[j].attrs[0] <= 0) {
                        if (enemies[j].status[1] != 15) {
                            enemies[j].setAction(14, -1);
                        }
                    } else {
                        enemies[j].endTurn();
                        enemies[j].setAction(6, -1);
                    }
                }

                int j;
                for (j = 0; j < enemies.length && enemies[j].status[1] >= 14; j++) {
                }
                if (j == enemies.length) {
                    this.setBattleState(6);
                }
                // Written after any nested victory or defeat call, so those states also start with
                // stateTimer at -1.
                stateTimer = -1;
                skillCode = 44;
                return;
            }
            case 3: // 我方行动
                // Even modes take the target from the cursor; odd (all-target) modes ignore it.
                if (attackMode % 2 == 0) {
                    targetIndex = ((Integer) menuOptions.elementAt(menuCursor)).intValue();
                }

                if (skillCode != -1) {
                    String costInfo = skillTable[skillCode / 100][skillCode % 100][1];
                    // Pays the cost through changeStat: type 1 on stat 2, type 2 on stat 13; for
                    // "105" stat 2 gets 5.
                    int costType = parseHex(costInfo, 0, 0);
                    int cost = Integer.parseInt(costInfo.substring(1));
                    if (costType == 1) {
                        party[playerIdx[selectedIndex]].changeStat(2, 0, cost);
                    } else if (costType == 2) {
                        party[playerIdx[selectedIndex]].changeStat(13, 0, cost);
                    }

                    // Field 3 becomes the animation row and field 4 becomes selectValue.
                    stateTimer = Integer.parseInt(skillTable[skillCode / 100][skillCode % 100][3]);
                    selectValue = Integer.parseInt(skillTable[skillCode / 100][skillCode % 100][4]);

                    // 技能熟练度
                    if (skillCode / 100 == 0) {
                        if (skillCode % 100 < skillTable[skillCode / 100].length - 1
                                && Integer.parseInt(skillTable[skillCode / 100][skillCode % 100 + 1][5]) > party[playerIdx[selectedIndex]].attrs[14]) {
                            party[playerIdx[selectedIndex]].attrs[14]++;
                            if (party[playerIdx[selectedIndex]].attrs[14] == Integer.parseInt(skillTable[skillCode / 100][skillCode % 100 + 1][5])) {
                                counter = 1000;
                            }
                        } else if (350 > party[playerIdx[selectedIndex]].attrs[14]) {
                            party[playerIdx[selectedIndex]].attrs[14]++;
                        }
                    } else if (skillCode / 100 == 1) {
                        if (skillCode % 100 < skillTable[skillCode / 100].length - 1
                                && Integer.parseInt(skillTable[skillCode / 100][skillCode % 100 + 1][5]) > party[playerIdx[selectedIndex]].attrs[16]) {
                            party[playerIdx[selectedIndex]].attrs[16]++;
                            if (party[playerIdx[selectedIndex]].attrs[16] == Integer.parseInt(skillTable[skillCode / 100][skillCode % 100 + 1][5])) {
                                counter = 1000;
                            }
                        } else if (350 > party[playerIdx[selectedIndex]].attrs[16]) {
                            party[playerIdx[selectedIndex]].attrs[16]++;
                        }
                    }

                    // Single-target school 0 skills attack directly (action 7); all-target and
                    // school 1 skills cast first (action 9).
                    if (skillCode % 100 != 1 && skillCode / 100 != 1) {
                        party[playerIdx[selectedIndex]].setAction(7, -1);
                    } else {
                        party[playerIdx[selectedIndex]].setAction(9, -1);
                    }
                    return;
                }
                // Normal attacks use animation row 5.
                stateTimer = 5;
                party[playerIdx[selectedIndex]].setAction(7, -1);
                return;
            case 5: // 敌人行动
                // School 1 enemy skills cast and apply their effect to the target immediately,
                // before any damage.
                skillCode = enemies[selectedIndex].pickSkill();
                if (skillCode / 100 == 1) {
                    enemies[selectedIndex].setAction(9, -1);
                    stateTimer = Integer.parseInt(skillInfoTable[enemies[selectedIndex].status[0] - 12][skillCode % 100][3]);
                    int effect = Integer.parseInt(skillInfoTable[enemies[selectedIndex].status[0] - 12][skillCode % 100][2]);
                    if (effect != 0) {
                        party[playerIdx[targetIndex]].applyEffect(effect);
                    }
                    selectValue = 16;
                    return;
                }
                // Kinds 16, 18, 19 and 21 use the cast action for plain attacks. The animation row
                // is 3 by default, 5 for kinds above 19, and 1 for kinds 18 and 19.
                if (enemies[selectedIndex].status[0] != 16 && enemies[selectedIndex].status[0] != 18
                        && enemies[selectedIndex].status[0] != 19 && enemies[selectedIndex].status[0] != 21) {
                    enemies[selectedIndex].setAction(7, -1);
                } else {
                    enemies[selectedIndex].setAction(9, -1);
                }

                stateTimer = 3;
                if (enemies[selectedIndex].status[0] > 19) {
                    stateTimer += 2;
                } else if (enemies[selectedIndex].status[0] > 17) {
                    stateTimer -= 2;
                }

                selectValue = 16;
                return;
            case 6: { // 战斗胜利，结算经验、金钱与掉落物品
                selectValue = -1;
                int totalExp = 0;
                battleRewards = new int[enemies.length + 2];

                for (int i = 0; i < enemies.length; i++) {
                    battleRewards[i] = -1;
                    // Gold drops with chance attrs[10] and amount attrs[11]. An item drops with
                    // chance attrs[12] and is picked evenly among items whose itemProps[j][1]
                    // equals attrs[13] with bit 4 set; with three such items, a roll of -5 gives
                    // index 2, the third.
                    if (BattleUnit.chance(enemies[i].attrs[10])) {
                        battleRewards[enemies.length + 1] += enemies[i].attrs[11];
                        gold += enemies[i].attrs[11];
                    }
                    if (BattleUnit.chance(enemies[i].attrs[12])) {
                        counter = 0;
                        for (int j = 0; j < BattleUnit.itemProps.length; j++) {
                            if (BattleUnit.itemProps[j][1] == enemies[i].attrs[13] && (BattleUnit.itemProps[j][3] & 4) != 0) {
                                counter++;
                            }
                        }

                        counter = random.nextInt() % counter;
                        if (counter < 0) {
                            counter = -counter;
                        }

                        tempIdx = 0;
                        for (int j = 0; j < BattleUnit.itemProps.length; j++) {
                            if (BattleUnit.itemProps[j][1] == enemies[i].attrs[13] && (BattleUnit.itemProps[j][3] & 4) != 0) {
                                if (tempIdx == counter) {
                                    counter = j;
                                    break;
                                }
                                tempIdx++;
                            }
                        }
                        battleRewards[i] = counter;
                        if (BattleUnit.itemCounts[counter] < 99) {
                            BattleUnit.itemCounts[counter]++;
                        }
                        if (counter == 0 && BattleUnit.itemCounts[counter] >= 10) {
                            UiManager.switches[0] = 1;
                        }
                    }
                    totalExp += enemies[i].attrs[9];
                }

                battleRewards[enemies.length] = totalExp;
                // The total experience goes to every standing member, each of whom may then level
                // up.
                for (int i = 0; i < playerIdx.length; i++) {
                    if (party[playerIdx[i]].status[1] < 14) {
                        party[playerIdx[i]].attrs[9] += totalExp;
                        party[playerIdx[i]].checkLevelUp();
                    }
                }
                break;
            }
            case 7:
                stateTimer = 0;
                break;
            case 8: { // 技能菜单
                Vector skills = new Vector();
                Vector skillIndices = new Vector();
                // Lists the skills unlocked in school tempIdx, judged by attrs[14] for school 0
                // and attrs[11] for school 1; menu values are (school + 1) * 100 + slot.
                for (int i = 0; i < skillTable[tempIdx].length; i++) {
                    if (tempIdx == 0) {
                        if (Integer.parseInt(skillTable[tempIdx][i][5]) <= party[playerIdx[selectedIndex]].attrs[14]) {
                            skills.addElement(skillTable[tempIdx][i][0]);
                            skillIndices.addElement(new Integer((tempIdx + 1) * 100 + i));
                        }
                    } else if (Integer.parseInt(skillTable[tempIdx][i][5]) <= party[playerIdx[selectedIndex]].attrs[11]) {
                        skills.addElement(skillTable[tempIdx][i][0]);
                        skillIndices.addElement(new Integer((tempIdx + 1) * 100 + i));
                    }
                }

                String[] skillNames = new String[skills.size()];
                int[] indices = new int[skills.size()];
                for (int i = 0; i < skillNames.length; i++) {
                    skillNames[i] = (String) skills.elementAt(i);
                    indices[i] = ((Integer) skillIndices.elementAt(i)).intValue();
                }

                mainMenu = new MenuPanel("法术菜单", skillNames, indices, 0);
                mainMenu.setKeys(3, 4, 5, 6);
                mainMenu.style = 2;
                mainMenu.fitItems();
                return;
            }
            case 11: { // 物品菜单
                Vector items = new Vector();
                // Lists held items whose itemProps[i][0] is 4 or 5; menu values are item indexes.
                for (int i = 0; i < BattleUnit.itemCounts.length; i++) {
                    if (BattleUnit.itemCounts[i] != 0 && BattleUnit.itemProps[i][0] > 3 && BattleUnit.itemProps[i][0] < 6) {
                        items.addElement(new Integer(i));
                    }
                }

                String[] itemNames = new String[items.size()];
                int[] itemIndices = new int[items.size()];

                for (int i = 0; i < itemNames.length; i++) {
                    itemIndices[i] = ((Integer) items.elementAt(i)).intValue();
                    itemNames[i] = BattleUnit.itemInfo[itemIndices[i]][0];
                }

                mainMenu = new MenuPanel("物品菜单", itemNames, null, 0);
                mainMenu.setKeys(3, 4, 5, 6);
                mainMenu.values = itemIndices;
                mainMenu.style = 2;
                mainMenu.fitItems();
                return;
            }
            case 12: { // 使用物品
                int itemIndex = mainMenu.values[mainMenu.selected - 1];
                // Uses one item on the member under the cursor, applying each triple in
                // itemEffects as a stat and an amount.
                BattleUnit.itemCounts[itemIndex]--;

                stateTimer = playerIdx[((Integer) menuOptions.elementAt(menuCursor)).intValue()];
                for (int i = 0; i < BattleUnit.itemEffects[itemIndex].length; i += 3) {
                    party[stateTimer].changeStat(BattleUnit.itemEffects[itemIndex][i], 1, BattleUnit.itemEffects[itemIndex][i + 2]);
                }
                party[stateTimer].setAction(12, -1);
                return;
            }
            default:
                break;
        }
    }

    private static void drawCredits(Graphics g) {
        int y = 35;
        g.setFont(guangMing.font);
        g.setColor(16777215);
        g.drawString("返回", 10, screenHeight - guangMing.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < creditLines.length; i++) {
            g.setColor(-1);
            g.drawString(creditLines[i], screenWidth / 2, y, Graphics.BASELINE | Graphics.HCENTER);
            y += 19;
        }
    }

    public final void showNotify() {
        // Drops any key that was held when the app was hidden.
        pendingKey = 0;
    }

    public final void hideNotify() {
        // Pauses on the map or during battle, but not on the victory screen.
        if (screenState == 2 || screenState == 8 && battleState != 6) {
            paused = true;
        }
    }
}
