/*
 * Runs a 128x128 phone game as a frame-driven state machine. The thread started by launchCanvas
 * calls updateState once per frame. updateState latches key input and moves screenState and
 * subState; a blocking repaint then lets paint draw the screen those values select. Platform key
 * events are OR-ed into bit masks, and updateState reads each mask once per frame through
 * consumeKey. Static tables are loaded in small per-frame steps and shared with GameWorld, Unit
 * and Actor: shared sprites come from loadAssetStep, the level list from loadConfig, and one
 * stage's tiles and entities from loadLevelStep. Sound setting, level progress and high scores
 * live in record stores, read in the constructor and loadScores and written by saveAll when the
 * loop ends.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布 - 处理用户输入和绘图
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * When true, renderWorld paints the whole 128x104 play area white after everything else in the
     * scene. It is reset to false each time a level finishes loading.
     */
    public static boolean flashWhite;
    /**
     * Choice made in the in-game action menu (subState 1): 0 means nothing chosen yet, and 1 to 4
     * are set by keys. drawMenuButtons blinks gateOptions[selectedItem - 1].
     */
    int selectedItem = 0;
    /**
     * Anchor points of the four gate option labels, indexed like gateOptions and drawn
     * centred-top: the first at top, two side by side, and cancel at the bottom.
     */
    int[] optionX = { 66, 37, 93, 66 };
    int[] optionY = { 21, 43, 43, 75 };
    /**
     * Frame countdown with two uses. In the action menu it is set to 5 after a choice and counted
     * down before play resumes. While playing, renderWorld decrements it each paint and shows the
     * messageType text until it reaches 0.
     */
    public static int cooldown;
    /**
     * Incremented at the end of every updateState and wrapped to 0 past 20000. Blinking
     * (frameCount % 2, % 6 < 3) and splash timings read it, so states that time themselves reset
     * it on entry.
     */
    public static int frameCount;
    /**
     * Main menu index. Up/down wraps it within 0..mainMenuItems.length-2. The help and score
     * screens also use it to pick their title from mainMenuItems.
     */
    int menuCursor;
    int pauseCursor;
    /**
     * Level currently chosen or played; it indexes levelNames, stageScripts, stageIds and
     * levelProgress[levelIndex + 1].
     */
    int levelIndex;
    int stageIndex;
    /**
     * Seven persisted bytes (record store "LEVEL"). Index 0 caps the level choice in the campaign.
     * Index levelIndex+1 holds the highest unlocked stage of that level. Index 3 is also the level
     * cap in special mode. Index 6 equal to 1 turns special mode on when the main menu opens.
     */
    public static byte[] levelProgress;
    /**
     * Briefing lines for the current level, produced by splitStageText. They are dropped when
     * stage loading starts, to free memory.
     */
    String[] stageLines = null;
    /**
     * First briefing line shown. It moves in whole pages of pageSize, so it stays a multiple of 6.
     */
    static int scrollOffset;
    static int pageSize = 6;
    /**
     * Top-level screen: 17 splash, 0 title picture, 1 asset loading, 2 main menu, 3 level select,
     * 4 briefing, 5 pause, 7 help, 8 high scores, 10 exit confirmation, 11 stage loading, 12 in
     * game, 14 results, 15 special-mode notice.
     */
    public static int screenState;
    /**
     * Phase within screen 12: 0 play, 1 action menu, 2 progress bar, 3 mission message, 4 story
     * text, 5 retry prompt, 6 closing thanks. Screen 10 reads -1 as "exit asked from the main
     * menu", which means there is no level to release.
     */
    public static int subState;
    public static boolean specialMode;
    /**
     * Upper bound for cycling levelIndex on screen 3 and stageIndex on screen 4. It is copied from
     * levelProgress whenever either screen is entered.
     */
    byte unlockedStages = 0;
    static Image loadingImage = null;
    static Image titleImage = null;
    /**
     * Per squad slot (0..3): true when that slot's HUD health bar must be redrawn. onEvent sets it
     * and drawHud clears it after drawing.
     */
    public static boolean[] barDirty = new boolean[4];
    public static boolean flashGrenadesDirty;
    public static boolean grenadesDirty;
    public static boolean bottomDirty;
    /**
     * Health value shown by each slot's HUD bar. drawHud treats 200 as a full 11-pixel bar and
     * clamps negatives to 0.
     */
    public static short[] barValues = new short[4];
    public static int barX;
    public static int barY;
    /**
     * Pixels still filled in the success bar. drawProgressBar shrinks it by one per paint, and a
     * value below 0 ends subState 2 in updateState. It is set to -1 when a level starts.
     */
    public static int barRemaining;
    /**
     * Page index reused by three screens: help text (0..5), the high-score table (level 0 or 1)
     * and the results screen (0 stats, 1 score).
     */
    byte helpPage;
    /**
     * Selects the timed in-game message drawn by renderWorld while cooldown > 0: 0 to
     * uiStrings[0], 1 to uiStrings[6], 2 to uiStrings[7]. Any other value draws nothing.
     */
    public static byte messageType = -1;
    /**
     * Index into missionMessages shown in subState 3, or -1 for none. Values 0 and 1 get a
     * two-step display with the remaining count, and values above 4 get the taller box.
     */
    public static byte resultType;
    /**
     * Story text for subState 4. '#' ends the first line and an optional '+' ends the second.
     */
    public static String reportText;
    /**
     * Yes/no choice of the retry and exit prompts. On the main menu it is reused as "tune already
     * started": entering screen 2 with it false plays clip 2 once.
     */
    boolean yesSelected = true;
    /**
     * Copies of GameWorld's camera taken at the start of renderWorld, so tiles, sprites and the
     * minimap use the same offset for the whole frame.
     */
    public static int cameraX;
    public static int cameraY;
    static int spareCounter = 0;
    long startTime = System.currentTimeMillis();
    int idleTicks = 0;
    boolean firstRun = true;
    long frameStartMs = 0L;
    long pauseStartMs = 0L;
    long freeMemoryKb = Runtime.getRuntime().totalMemory() / 1024L;
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Font boldLargeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font boldMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    
    /** 缓存的地图区域 */
    int cachedTileX;
    int cachedTileXEnd;
    /**
     * Inclusive tile row range held in the ring buffer, kept the same way as the column range.
     */
    int cachedTileY;
    int cachedTileYEnd;
    /**
     * Forces drawTileMap to refill the whole buffer on its next call; set when a level finishes
     * loading.
     */
    boolean needsFullRedraw = true;
    
    /**
     * Ring buffer of viewBufferWidth x viewBufferHeight pixels holding the tiles around the
     * camera. It is created once, the first time a level finishes loading.
     */
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    /**
     * Set by hideNotify; while true, run yields instead of updating and painting.
     */
    boolean isHidden = false;
    private boolean running = true;
    /**
     * Timestamp taken at the previous frame, used by run to decide whether to sleep.
     */
    long lastFrameTime;
    /**
     * Keys treated as down this frame. consumeKey reads and clears bits here.
     */
    static int keysHeld = 0;
    /**
     * Keys pressed or auto-repeated since the last latchKeys. The key callbacks set these bits,
     * and latchKeys merges and clears them.
     */
    static int keysPressed = 0;
    /**
     * Keys released since the last latch. It keeps a bit one extra frame when a key was pressed
     * and released within a single frame.
     */
    static int keysReleased = 0;
    static int keysLatched = 0;
    static byte unusedByte = 0;
    /**
     * 0 off, 1 on. It also indexes onOffLabels, and is persisted in record store "SOUND".
     */
    private static byte soundEnabled = 1;
    /**
     * Raw clip data for playSound, one entry per id 0..10. An entry stays null if its part failed
     * to load.
     */
    static byte[][] soundClips = null;
    static int soundClipCount;
    /**
     * The one Sound object reused for every clip via init, so at most one clip plays at a time.
     */
    static Sound currentSound = null;
    /**
     * Total stage count over all levels. It sizes highScores and is summed while loadConfig runs.
     */
    static byte totalStages;
    static short[] levelCodes;
    static String[] levelNames;
    static String[] stageScripts;
    /**
     * Stage ids per level. Only the array lengths are used here, as per-level stage counts and to
     * flatten (level, stage) into one score index.
     */
    static short[][] stageIds;
    static String[][] stageNames;
    static String[][] stageResources;
    static byte[][] stageBytes;
    /**
     * Sprite sheet images loaded by loadAssetStep. Actor.spriteImageIndex maps a sprite type to its entry
     * here.
     */
    static Image[] spriteImages;
    static Image tileSheet;
    /**
     * Stream left open between frames while a step loader walks one resource. Each step continues
     * exactly where the previous frame stopped.
     */
    public static InputStream resourceStream;
    /**
     * Reused for two counts read in turn by loadAssetStep: first the sprite definitions, then the
     * images.
     */
    public static int imageCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    /**
     * log2 of tileSize, computed in loadLevelStep. Shifting by it converts tile counts to pixels.
     */
    public static int tileShift;
    public static int sheetColumns;
    /**
     * Ring buffer size: 128 + 2*tileSize rounded down to a multiple of tileSize (104 + 2*tileSize
     * for the height). For 16-pixel tiles this gives 160x128.
     */
    public static int viewBufferWidth;
    public static int viewBufferHeight;
    /**
     * One byte per tile, row-major, mapWidth*mapHeight long. The low 6 bits index the tile sheet,
     * bit 64 mirrors horizontally and bit 128 vertically. The value -1 is drawn as a black empty
     * tile.
     */
    public static byte[] mapTiles;
    static boolean unusedFlag = false;
    /**
     * Progress 0..100 shared by loadAssetStep and loadLevelStep. Each loader jumps it to fixed
     * thresholds, it is also the loading bar width in pixels, and 100 means done.
     */
    public static int loadStep = 0;
    public static int loadIndex = 0;
    static int scratchLength;
    /**
     * Per map entry, for objects created later: {flags, prototype id, type flags, offset into
     * dataBuffer, byte length}.
     */
    public static short[][] mapEntries;
    /**
     * Packed raw data of all deferred map objects, sized exactly to what was read.
     */
    public static byte[] dataBuffer;
    /**
     * 5000-byte staging area used while a level loads. The deferred object data of one level must
     * fit in it.
     */
    static byte[] scratchBuffer;
    /**
     * Best score per stage, indexed by the flattened stage number (all stages of earlier levels
     * plus stageIndex). Persisted little-endian in record store "SCORE".
     */
    static int[] highScores;
    int[] weaponCosts = { 1, 1, 1, 2, 2, 4, 8 };
    static boolean colorToggle = false;
    String[] mainMenuItems = { "战役", "声音", "帮助", "排行榜", "退出", "特别模式" };
    String[] pauseMenuItems = { "返回游戏", "重新开始", "主菜单", "声音", "退出" };
    String[] missionMessages = { "救出人质", "拆除炸弹", "你得到两颗手雷", "新的队员", "任务完成",
            "任务失败", "剩余人质", "剩余人质", "重新尝试？", "剩余炸弹", "剩余炸弹" };
    String[] gateOptions = { "开门", "开门 & #闪光弹", "开门 & #手雷", "取消" };
    /**
     * Suffixes appended to the sound menu entry, indexed by soundEnabled.
     */
    String[] onOffLabels = { "：关", "：开" };
    String[] reportTitles = { "任务", "战果报告" };
    String[] uiStrings = { "地点无法锁定", "是", "否", "载入中...", "按5跳过", "你确定吗？", "爆头！",
            "门锁上了！", "按任意键", "最高分" };

    /**
     * 绘制选中的选项（居中）
     */
    void drawSelectedOption(Graphics gfx, String[] items, boolean useMenuCursor) {
        gfx.setClip(0, 0, 128, 128);
        gfx.setColor(16777215);
        gfx.setFont(boldSmallFont);
        int index;
        int yPos;
        if (useMenuCursor) {
            index = menuCursor;
            yPos = 100;
        } else {
            index = pauseCursor;
            yPos = 85;
        }
        // Compares by text, so the sound entry of either menu matches: mainMenuItems[1] and
        // pauseMenuItems[3] hold the same string. It then gets the on/off suffix.
        if (items[index].equals(pauseMenuItems[3])) {
            gfx.drawString(items[index] + onOffLabels[soundEnabled], 64, yPos, 17);
        } else {
            gfx.drawString(items[index], 64, yPos, 17);
        }
        gfx.setColor(16777215);
        drawBlinkingArrows(gfx, yPos);
    }

    /**
     * 绘制闪烁箭头
     */
    void drawBlinkingArrows(Graphics gfx, int yPos) {
        // Visible during 3 of every 6 frames, for example frames 0-2 shown and 3-5 hidden.
        if (frameCount % 6 < 3) {
            gfx.drawString("<", 10, yPos, 20);
            gfx.drawString(">", 118, yPos, 24);
        }
    }

    /**
     * 绘制底部左右角的图标
     */
    static void drawSideArrows(Graphics gfx, boolean left, boolean right) {
        // Each corner icon is a small window into the icons' sprite image. The left clip at
        // x=1,y=122 with the image drawn at (-56,81) shows image pixels from (57,41).
        if (left) {
            gfx.setClip(1, 122, 5, 6);
            gfx.drawImage(spriteImages[GameWorld.icons.spriteType], -56, 81, 20);
        }
        if (right) {
            gfx.setClip(121, 122, 6, 6);
            gfx.drawImage(spriteImages[GameWorld.icons.spriteType], 88, 81, 20);
        }
    }

    /**
     * 绘制滚动文本
     */
    void drawScrollableList(Graphics gfx, String[] items, int xPos, int anchor) {
        gfx.setClip(0, 0, 128, 128);
        gfx.setFont(smallFont);
        DirectGraphics dg = DirectUtils.getDirectGraphics(gfx);
        if (scrollOffset != 0) {
            dg.fillTriangle(64, 23, 62, 26, 66, 26, -1);
        }
        if (scrollOffset + pageSize < items.length) {
            dg.fillTriangle(64, 111, 62, 108, 66, 108, -1);
        }
        for (int i = 0; i < pageSize; i++) {
            int itemIndex = scrollOffset + i;
            if (itemIndex >= items.length) break;
            gfx.setColor(16777215);
            // 含有 '%' 的行改为显示程序版本号
            if (items[itemIndex].indexOf('%') == -1) {
                gfx.drawString(items[itemIndex], xPos, 29 + i * 13, anchor);
            } else {
                // The version comes from the MIDlet-Version application property. It is drawn 2
                // pixels lower than ordinary text.
                gfx.drawString("" + CMIDlet.instance.getAppProperty("MIDlet-Version"), xPos, 31 + i * 13, anchor);
            }
        }
    }

    /**
     * 绘制条纹矩形
     */
    void fillStripedRect(Graphics gfx, int y1, int y2, int x1, int x2, int color1, int color2) {
        for (int y = y1; y < y2; y++) {
            if (y % 2 == 0) {
                gfx.setColor(color1);
            } else {
                gfx.setColor(color2);
            }
            gfx.drawLine(x1, y, x2, y);
        }
    }

    /**
     * 绘制标题栏
     */
    void drawTitleBar(Graphics gfx, String title, boolean showArrows, int barWidth) {
        fillStripedRect(gfx, 0, 128, 0, 128, 743021, 15954);
        gfx.setColor(5789801);
        gfx.drawRect(9, 13, 110, 102);
        fillStripedRect(gfx, 14, 115, 10, 118, 3421513, 2039862);
        gfx.setColor(5789801);
        gfx.drawRect(64 - barWidth / 2, 6, barWidth, 14);
        gfx.setColor(2039606);
        gfx.fillRect(64 - barWidth / 2 + 1, 7, barWidth - 1, 13);
        gfx.setColor(16777215);
        gfx.setFont(smallFont);
        gfx.drawString(title, 64, 8, 17);
        // Only the right-hand corner icon is drawn here; callers add the left one when they need
        // it.
        if (showArrows) {
            drawSideArrows(gfx, false, true);
        }
    }
    
    /**
     * 更新游戏状态 - 每帧调用
     * 这是游戏逻辑的核心
     */
    public void updateState() {
        try {
            // Must run first: it turns the key events collected since the last frame into
            // keysHeld, which every consumeKey below reads.
            latchKeys();
            switch (screenState) {
                case 0:
                    // The title picture stays for 21 frames, then is released before the asset
                    // loading starts.
                    if (frameCount > 20) {
                        screenState = 1;
                        loadStep = 0;
                        titleImage = null;
                    }
                    break;
                case 1:
                    // One loadAssetStep per frame keeps the loading bar moving. At 100, sounds and
                    // the level list with stored scores are loaded, then the main menu opens.
                    if (loadStep < 100) {
                        loadAssetStep();
                    } else {
                        Chaser.initialTarget = -2;
                        loadStep = 0;
                        loadSoundClips();
                        // False makes the main menu play its tune once on entry.
                        yesSelected = false;
                        loadConfig(true);
                        screenState = 2;
                    }
                    break;
                case 2:
                    if (!yesSelected) {
                        playSound(2, 1);
                        // The special-mode flag follows the stored progress byte each time the
                        // menu opens.
                        if (levelProgress[6] == 1) {
                            specialMode = true;
                        } else {
                            specialMode = false;
                        }
                        yesSelected = true;
                    }
                    // Mask 328192 = centre soft key | left soft key | '5', the "select" keys used
                    // on every menu.
                    if (consumeKey(328192, true)) {
                        playSound(9, 1);
                        switch (menuCursor) {
                            case 0:
                                // The campaign always plays without special mode, capped by the
                                // stored level progress.
                                specialMode = false;
                                screenState = 3;
                                levelIndex = 0;
                                scrollOffset = 0;
                                frameCount = 0;
                                unlockedStages = levelProgress[0];
                                break;
                            case 1:
                                toggleSound();
                                break;
                            case 2:
                                scrollOffset = 0;
                                screenState = 7;
                                break;
                            case 3:
                                // Marks the score table as opened from the menu. Screen 8 then
                                // allows going back instead of continuing to the next stage.
                                GameWorld.state = 1;
                                screenState = 8;
                                helpPage = 0;
                                break;
                            case 4:
                                // -1 tells screen 10 that no level is loaded, so exiting need not
                                // release one and cancelling returns to this menu.
                                subState = -1;
                                screenState = 10;
                                break;
                            case 6:
                                screenState = 15;
                                break;
                        }
                    } else if (consumeKey(325, true)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = mainMenuItems.length - 2;
                        }
                    } else if (consumeKey(5130, true)) {
                        menuCursor++;
                        if (menuCursor > mainMenuItems.length - 2) {
                            menuCursor = 0;
                        }
                    }
                    // Drops every key not consumed above, so presses on this screen never carry
                    // over into the next one.
                    keysHeld = 0;
                    break;
                case 3:
                    // Level select: select opens the briefing, left (arrow or '4', mask 260) and
                    // right (arrow or '6', mask 1032) cycle 0..unlockedStages, and the right soft
                    // key (131072) goes back.
                    if (consumeKey(328192, true)) {
                        playSound(9, 1);
                        stageLines = splitStageText(levelIndex);
                        stageIndex = 0;
                        stopSound();
                        scrollOffset = 0;
                        screenState = 4;
                        // From here unlockedStages is the stage cap of the chosen level instead of
                        // the level cap.
                        unlockedStages = levelProgress[levelIndex + 1];
                    } else if (consumeKey(260, true)) {
                        playSound(8, 1);
                        if (levelIndex == 0) {
                            levelIndex = unlockedStages;
                        } else {
                            levelIndex--;
                        }
                    } else if (consumeKey(1032, true)) {
                        playSound(8, 1);
                        if (levelIndex == unlockedStages) {
                            levelIndex = 0;
                        } else {
                            levelIndex++;
                        }
                    } else if (consumeKey(131072, true)) {
                        playSound(9, 1);
                        screenState = 2;
                        yesSelected = false;
                    }
                    break;
                case 4:
                    // Select starts loading the stage. The briefing lines are dropped first so
                    // their memory is free for the level data.
                    if (consumeKey(328192, true)) {
                        playSound(9, 1);
                        screenState = 11;
                        stageLines = null;
                        System.gc();
                    } else if (consumeKey(260, true)) {
                        playSound(8, 1);
                        if (stageIndex == 0) {
                            stageIndex = unlockedStages;
                        } else {
                            stageIndex--;
                        }
                    } else if (consumeKey(1032, true)) {
                        playSound(8, 1);
                        if (stageIndex == unlockedStages) {
                            stageIndex = 0;
                        } else {
                            stageIndex++;
                        }
                    } else if (consumeKey(65, true)) {
                        playSound(8, 1);
                        if (scrollOffset > 0) {
                            scrollOffset -= pageSize;
                        }
                    } else if (consumeKey(4098, true)) {
                        playSound(8, 1);
                        if (scrollOffset + pageSize < stageLines.length) {
                            scrollOffset += pageSize;
                        }
                    } else if (consumeKey(131072, true)) {
                        playSound(9, 1);
                        screenState = 3;
                        // Going back restores the level cap that matches the current mode.
                        if (!specialMode) {
                            unlockedStages = levelProgress[0];
                        } else {
                            unlockedStages = levelProgress[3];
                        }
                    }
                    break;
                case 5:
                    if (consumeKey(328192, true)) {
                        // Pause menu actions. Resume restarts the play clock, because pausing
                        // already added the elapsed seconds to GameWorld.elapsedSeconds.
                        switch (pauseCursor) {
                            case 0:
                                screenState = 12;
                                GameWorld.startMillis = System.currentTimeMillis();
                                // The dirty flags and per-unit events force the whole HUD,
                                // including every health bar, to be drawn again after the menu
                                // covered it.
                                bottomDirty = true;
                                flashGrenadesDirty = true;
                                grenadesDirty = true;
                                for (Unit unit = Unit.head; unit != null; unit = unit.next) {
                                    // onEvent keeps only the high 16 bits of the third argument,
                                    // so each unit's health becomes the value of its bar.
                                    onEvent(1, unit.slot, (unit.health << 16) + 200);
                                }
                                break;
                            case 1:
                                // Restart and main menu both release the level and reload the
                                // level list, because unloadLevelData dropped those arrays when
                                // the level started. Passing false keeps the in-memory high
                                // scores.
                                GameWorld.releaseLevel();
                                System.gc();
                                loadConfig(false);
                                screenState = 11;
                                break;
                            case 2:
                                GameWorld.releaseLevel();
                                System.gc();
                                loadConfig(false);
                                screenState = 2;
                                yesSelected = false;
                                menuCursor = 0;
                                break;
                            case 3:
                                toggleSound();
                                break;
                            case 4:
                                // subState is still the in-game phase (not -1), so screen 10 will
                                // release the level on exit or return here on cancel.
                                screenState = 10;
                                break;
                        }
                    } else if (consumeKey(325, true)) {
                        pauseCursor--;
                        if (pauseCursor < 0) {
                            pauseCursor = pauseMenuItems.length - 1;
                        }
                    } else if (consumeKey(5130, true)) {
                        pauseCursor++;
                        if (pauseCursor > pauseMenuItems.length - 1) {
                            pauseCursor = 0;
                        }
                    } else if (consumeKey(131072, true)) {
                        screenState = 12;
                        GameWorld.startMillis = System.currentTimeMillis();
                        bottomDirty = true;
                        flashGrenadesDirty = true;
                        grenadesDirty = true;
                        for (Unit unit = Unit.head; unit != null; unit = unit.next) {
                            onEvent(1, unit.slot, (unit.health << 16) + 200);
                        }
                    }
                    break;
                case 7:
                    // Help pages 0..5 step with up/down and stop at both ends; back returns to the
                    // main menu.
                    if (consumeKey(131072, true)) {
                        helpPage = 0;
                        screenState = 2;
                        yesSelected = false;
                    } else if (consumeKey(65, true)) {
                        if (helpPage > 0) {
                            helpPage--;
                        }
                    } else if (consumeKey(4098, true)) {
                        if (helpPage < 5) {
                            helpPage++;
                        }
                    }
                    break;
                case 8:
                    // On the score table, back works only when it was opened from the menu.
                    // GameWorld.state 2 means it was reached after a new record, and then select
                    // continues the campaign.
                    if (consumeKey(131072, true)) {
                        if (GameWorld.state != GameWorld.GAME_FINISHED) {
                            screenState = 2;
                            yesSelected = false;
                        }
                    } else if (consumeKey(328192, true)) {
                        if (GameWorld.state == GameWorld.GAME_FINISHED) {
                            scrollOffset = 0;
                            // Continues to the next stage; after a level's last stage it moves to
                            // the first stage of the next level, and after the last level it
                            // returns to the main menu.
                            stageIndex++;
                            if (stageIndex < stageIds[levelIndex].length) {
                                stageLines = splitStageText(levelIndex);
                                screenState = 4;
                                unlockedStages = levelProgress[levelIndex + 1];
                            } else {
                                levelIndex++;
                                if (levelIndex < stageIds.length) {
                                    stageIndex = 0;
                                    stageLines = splitStageText(levelIndex);
                                    screenState = 4;
                                    unlockedStages = levelProgress[levelIndex + 1];
                                } else {
                                    levelIndex = 0;
                                    stageIndex = 0;
                                    menuCursor = 0;
                                    screenState = 2;
                                    yesSelected = false;
                                }
                            }
                        }
                    } else if (consumeKey(65, true)) {
                        helpPage = 0;
                    } else if (consumeKey(4098, true)) {
                        helpPage = 1;
                    }
                    break;
                case 10:
                    // Select quits through the MIDlet, releasing the level first if one is loaded.
                    if (consumeKey(328192, true)) {
                        if (subState != -1) {
                            GameWorld.releaseLevel();
                            System.gc();
                        }
                        CMIDlet.instance.destroyApp(true);
                    } else if (consumeKey(131072, true)) {
                        // Cancel returns to wherever the exit was asked from: the main menu or the
                        // pause menu.
                        if (subState == -1) {
                            screenState = 2;
                            yesSelected = false;
                        } else {
                            screenState = 5;
                            bottomDirty = true;
                            flashGrenadesDirty = true;
                            grenadesDirty = true;
                            for (Unit unit = Unit.head; unit != null; unit = unit.next) {
                                onEvent(1, unit.slot, (unit.health << 16) + 200);
                            }
                        }
                    }
                    break;
                case 11:
                    // One loading step per frame, so the loading bar updates between steps.
                    loadLevelStep(levelIndex, stageIndex);
                    if (loadStep == 100) {
                        loadStep = 0;
                        // The level list is no longer needed in game and is freed. Every path that
                        // leaves the game calls loadConfig(false) before using it again.
                        unloadLevelData();
                        flashWhite = false;
                        bottomDirty = true;
                        barRemaining = -1;
                        needsFullRedraw = true;
                        cooldown = 0;
                        resultType = -1;
                        helpPage = 0;
                        // One world update before the first frame, so the first paint already has
                        // positioned entities and camera.
                        GameWorld.update();
                        // The ring buffer is made only once and then kept for later levels.
                        if (offscreenImage == null) {
                            offscreenImage = Image.createImage(viewBufferWidth, viewBufferHeight);
                            offscreenGraphics = offscreenImage.getGraphics();
                        }
                        screenState = 12;
                    }
                    break;
                case 12:
                    if (subState == 0) {
                        GameWorld.update();
                    } else if (subState == 1) {
                        if (cooldown > 0) {
                            cooldown--;
                            if (cooldown == 0) {
                                subState = 0;
                                selectedItem = 0;
                            }
                        } else {
                            // Up/'2' or select picks option 1. Left/'4' picks option 2 and
                            // right/'6' picks option 3, each only if its reserve is above 0, and
                            // each adds a bit to the move mask. Down/'8' picks option 4, which
                            // cancels without a move.
                            int mask = 66;
                            int extra = 0;
                            if (consumeKey(65, true)) {
                                selectedItem = 1;
                            } else if (consumeKey(260, true) && Unit.flashGrenades > 0) {
                                selectedItem = 2;
                                mask |= 4;
                            } else if (consumeKey(1032, true) && Unit.grenades > 0) {
                                selectedItem = 3;
                                mask |= 8;
                            } else if (consumeKey(4098, true)) {
                                selectedItem = 4;
                            } else if (consumeKey(328192, true)) {
                                selectedItem = 1;
                            }
                            if (selectedItem > 0) {
                                cooldown = 5;
                                if (selectedItem < 4) {
                                    Unit.beginMove(mask, Unit.hovered, 0, 0);
                                }
                            }
                        }
                    } else if (subState == 2) {
                        // Waits for drawProgressBar to empty the bar, then shows a pending mission
                        // message or returns to play.
                        if (barRemaining < 0) {
                            if (resultType >= 0) {
                                if (resultType > 3) {
                                    frameCount = 0;
                                }
                                subState = 3;
                            } else {
                                subState = 0;
                            }
                            GameWorld.updateEntities();
                        }
                    } else if (subState == 3) {
                        // A failed mission plays clip 0 and opens the retry prompt.
                        if (GameWorld.state == GameWorld.LEVEL_FAILED) {
                            playSound(0, 0);
                            subState = 5;
                        }
                        if (consumeKey(328192, true)) {
                            // Mission won (GameWorld.state 2): the first press marks it finished
                            // and resumes play. The next press releases the level and shows
                            // results, or the closing thanks after levelIndex 1, stageIndex 2.
                            if (GameWorld.state == GameWorld.GAME_FINISHED) {
                                if (GameWorld.finished) {
                                    GameWorld.releaseLevel();
                                    loadConfig(false);
                                    if (levelIndex == 1 && stageIndex == 2) {
                                        subState = 6;
                                    } else {
                                        screenState = 14;
                                    }
                                } else {
                                    GameWorld.finished = true;
                                    subState = 0;
                                }
                            } else if (resultType <= 1) {
                                if (GameWorld.finished) {
                                    GameWorld.finished = false;
                                    resultType = -1;
                                    subState = 0;
                                    GameWorld.state = GameWorld.PLAYING;
                                } else {
                                    GameWorld.finished = true;
                                }
                            } else {
                                resultType = -1;
                                subState = 0;
                            }
                        }
                    } else if (subState == 4) {
                        GameWorld.update();
                    } else if (subState == 5) {
                        // Mask 5455 is every direction key, so any direction toggles yes/no.
                        if (consumeKey(5455, true)) {
                            yesSelected = !yesSelected;
                        } else if (consumeKey(328192, true)) {
                            stopSound();
                            GameWorld.releaseLevel();
                            System.gc();
                            loadConfig(false);
                            // Yes reloads the same stage from scratch. No, or back, returns to the
                            // stage's briefing.
                            if (yesSelected) {
                                screenState = 11;
                            } else {
                                scrollOffset = 0;
                                stageLines = splitStageText(levelIndex);
                                screenState = 4;
                                unlockedStages = levelProgress[levelIndex + 1];
                            }
                        } else if (consumeKey(131072, true)) {
                            stopSound();
                            GameWorld.releaseLevel();
                            System.gc();
                            loadConfig(false);
                            stageLines = splitStageText(levelIndex);
                            scrollOffset = 0;
                            screenState = 4;
                            unlockedStages = levelProgress[levelIndex + 1];
                        }
                    } else if (subState == 6) {
                        if (consumeKey(328192, true)) {
                            screenState = 14;
                        }
                    }
                    // The left soft key pauses from any phase, adding the seconds since
                    // startMillis to the stage time.
                    if (consumeKey(65536, true)) {
                        GameWorld.elapsedSeconds += (System.currentTimeMillis() - GameWorld.startMillis) / 1000L;
                        screenState = 5;
                        pauseCursor = 0;
                    }
                    break;
                case 14:
                    // Results: select records progress and score, then continues. Up and down flip
                    // between the two result pages.
                    if (consumeKey(328192, true)) {
                        stopSound();
                        helpPage = 0;
                        System.gc();
                        if (!specialMode) {
                            // Unlocks the next stage only when this stage was the highest unlocked
                            // one. Example: levelIndex 0, stageIndex 1 with levelProgress[1] == 1
                            // raises it to 2. Finishing a level's last stage sets levelProgress[0]
                            // to 1, which unlocks levelIndex 1 on the level select.
                            if (stageIndex + 1 < stageIds[levelIndex].length) {
                                if (levelProgress[levelIndex + 1] == stageIndex) {
                                    levelProgress[levelIndex + 1]++;
                                }
                            } else {
                                levelProgress[0] = 1;
                            }
                        }
                        // A new high score shows the score table first. Screen 8 then continues
                        // the campaign, because GameWorld.state is still 2.
                        if (recordScore(GameWorld.scoreTotals[2], levelIndex, stageIndex, specialMode)) {
                            screenState = 8;
                        } else {
                            scrollOffset = 0;
                            stageIndex++;
                            if (stageIndex < stageIds[levelIndex].length) {
                                stageLines = splitStageText(levelIndex);
                                screenState = 4;
                                unlockedStages = levelProgress[levelIndex + 1];
                            } else {
                                levelIndex++;
                                if (levelIndex < stageIds.length) {
                                    stageIndex = 0;
                                    stageLines = splitStageText(levelIndex);
                                    screenState = 4;
                                    unlockedStages = levelProgress[levelIndex + 1];
                                } else {
                                    levelIndex = 0;
                                    stageIndex = 0;
                                    menuCursor = 0;
                                    screenState = 2;
                                    yesSelected = false;
                                }
                            }
                        }
                    } else if (consumeKey(65, true)) {
                        helpPage = 0;
                    } else if (consumeKey(4098, true)) {
                        helpPage = 1;
                    }
                    break;
                case 15:
                    // The special-mode notice leads into the level select capped by
                    // levelProgress[3].
                    if (consumeKey(328192, true)) {
                        playSound(9, 1);
                        levelIndex = 0;
                        scrollOffset = 0;
                        frameCount = 0;
                        unlockedStages = levelProgress[3];
                        screenState = 3;
                    } else if (consumeKey(131072, true)) {
                        playSound(9, 1);
                        screenState = 2;
                        yesSelected = false;
                    }
                    break;
                case 17:
                    // The first splash picture is created on the first frame of this state. After
                    // 41 frames it is dropped and the title picture is loaded for screen 0.
                    if (loadingImage == null) {
                        loadingImage = Image.createImage("/m");
                    }
                    if (frameCount > 40) {
                        screenState = 0;
                        frameCount = 0;
                        loadingImage = null;
                        if (titleImage == null) {
                            titleImage = Image.createImage("/b");
                        }
                    }
                    break;
            }
            frameCount++;
            // Wrapping keeps the counter small. Blinking only needs frameCount modulo 2 or 6, and
            // timed states reset it on entry.
            if (frameCount > 20000) {
                frameCount = 0;
            }
        } catch (Exception e) {
            // A failing frame is only printed. screenState and loadStep stay unchanged, so the
            // same step runs again next frame.
            e.printStackTrace();
        }
    }
    
    /**
     * 游戏事件处理
     */
    public static void onEvent(int event, int param1, int param2) {
        switch (event) {
            case 1:
            case 3:
                barDirty[param1] = true;
                barValues[param1] = (short)(param2 >> 16 & 65535);
                break;
            case 2:
                // param1 3 marks the flashGrenades figure and param1 2 the grenades figure; other
                // values do nothing.
                if (param1 == 3) {
                    flashGrenadesDirty = true;
                } else if (param1 == 2) {
                    grenadesDirty = true;
                }
                break;
        }
    }

    /**
     * 绘制雷达框架
     */
    void drawRadarFrame(Graphics gfx) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(gfx);
        gfx.setClip(0, 0, 128, 104);
        int[] polyX = { 61, 67, 99, 116, 116, 99, 67, 61, 29, 12, 12, 29 };
        int[] polyY = { 3, 3, 18, 49, 55, 86, 101, 101, 86, 55, 49, 18 };
        dg.fillPolygon(polyX, 0, polyY, 0, 12, -11447454);
        dg.drawPolygon(polyX, 0, polyY, 0, 12, -8092272);
        gfx.setColor(8684944);
        gfx.drawLine(99, 18, 29, 86);
        gfx.drawLine(29, 18, 99, 86);
        gfx.drawLine(30, 17, 36, 23);
        gfx.drawLine(30, 18, 36, 24);
        gfx.drawLine(28, 19, 34, 25);
        gfx.drawLine(29, 19, 35, 25);
        gfx.drawLine(28, 85, 34, 79);
        gfx.drawLine(29, 85, 35, 79);
        gfx.drawLine(30, 87, 36, 81);
        gfx.drawLine(30, 86, 36, 80);
        gfx.drawLine(98, 17, 92, 23);
        gfx.drawLine(98, 18, 92, 24);
        gfx.drawLine(100, 19, 94, 25);
        gfx.drawLine(99, 19, 93, 25);
        gfx.drawLine(100, 85, 94, 79);
        gfx.drawLine(99, 85, 93, 79);
        gfx.drawLine(98, 87, 92, 81);
        gfx.drawLine(98, 86, 92, 80);
        int[] diamondX = { 64, 73, 64, 55 };
        int[] diamondY = { 43, 52, 61, 52 };
        dg.fillPolygon(diamondX, 0, diamondY, 0, 4, -8092272);
        // Each diamond vertex moves 2 pixels inward, so the second, darker fill leaves a 2-pixel
        // rim of the first colour.
        diamondX[1] -= 2;
        diamondX[3] += 2;
        diamondY[0] += 2;
        diamondY[2] -= 2;
        dg.fillPolygon(diamondX, 0, diamondY, 0, 4, -15395559);
        gfx.setClip(62, 49, 6, 6);
        gfx.drawImage(spriteImages[GameWorld.icons.spriteType], 6, 20, 20);
        // Restores the play-area clip so the labels drawn next are not confined to the 6x6 icon
        // window.
        gfx.setClip(0, 0, 128, 104);
    }

    /**
     * 绘制按钮标签
     */
    void drawButtonLabel(Graphics gfx, int index, int color) {
        // Options 1 and 2 disappear when their reserve is empty. updateState's key guards use the
        // same test, so hidden options can't be picked.
        if (index == 1 && Unit.flashGrenades == 0 || index == 2 && Unit.grenades == 0) {
            return;
        }
        gfx.setColor(color);
        // '#' 表示换行
        int separatorIdx = gateOptions[index].indexOf('#');
        if (separatorIdx == -1) {
            gfx.drawString(gateOptions[index], optionX[index], optionY[index], 17);
        } else {
            gfx.drawSubstring(gateOptions[index], 0, separatorIdx, optionX[index], optionY[index], 17);
            // The text after '#' is drawn 13 pixels below the first part.
            gfx.drawSubstring(gateOptions[index], separatorIdx + 1, gateOptions[index].length() - separatorIdx - 1, optionX[index], optionY[index] + 13, 17);
        }
    }

    /**
     * 绘制菜单按钮
     */
    void drawMenuButtons(Graphics gfx, int selected) {
        // All four labels are drawn in one colour. The chosen label (selected is 1-based, 0 for
        // none) is redrawn in a darker colour on even frames, so it blinks.
        drawRadarFrame(gfx);
        gfx.setFont(smallFont);
        for (int i = 0; i < 4; i++) {
            drawButtonLabel(gfx, i, 11203839);
        }
        if (selected > 0 && frameCount % 2 == 0) {
            drawButtonLabel(gfx, selected - 1, 5329762);
        }
    }

    /**
     * 绘制HUD状态栏
     */
    void drawHud(Graphics gfx) {
        int barX;
        Image spriteImg = spriteImages[GameWorld.icons.spriteType];
        if (bottomDirty) {
            gfx.setClip(0, 104, 128, 24);
            fillStripedRect(gfx, 104, 128, 0, 128, 5790067, 2632003);
            gfx.setClip(32, 105, 12, 13);
            gfx.drawImage(spriteImg, 3, 105, 20);
            gfx.setClip(51, 105, 10, 13);
            gfx.drawImage(spriteImg, 10, 105, 20);
            barX = 71;
            // Four bar frames start at x=71 and are 14 pixels apart, one per squad slot.
            for (int i = 0; i < 4; i++) {
                gfx.setColor(13750747);
                gfx.setClip(barX, 106, 13, 5);
                gfx.drawRoundRect(barX, 106, 12, 4, 2, 2);
                gfx.setClip(barX + 1, 112, 11, 14);
                gfx.drawImage(spriteImg, barX + 1 - 18, 112, 20);
                barX += 14;
            }
            bottomDirty = false;
        }
        if (grenadesDirty) {
            gfx.setClip(44, 117, 7, 10);
            fillStripedRect(gfx, 117, 128, 44, 51, 5790067, 2632003);
            gfx.setFont(smallFont);
            gfx.setColor(16777215);
            gfx.drawString(Integer.toString(Unit.grenades), 44, 117, 20);
            grenadesDirty = false;
        }
        if (flashGrenadesDirty) {
            gfx.setClip(63, 117, 7, 10);
            fillStripedRect(gfx, 117, 128, 63, 70, 5790067, 2632003);
            gfx.setFont(smallFont);
            gfx.setColor(16777215);
            gfx.drawString(Integer.toString(Unit.flashGrenades), 63, 117, 20);
            flashGrenadesDirty = false;
        }
        barX = 72;
        // The bars fill from x=72, 86, 100 and 114. The width is barValues * 11 / 200, so a value
        // of 100 fills 5 pixels. A value at or below 0 is clamped and shows the other icon cell of
        // the sprite image.
        for (int i = 0; i < 4; i++) {
            if (barDirty[i]) {
                if (barValues[i] <= 0) {
                    barValues[i] = 0;
                    gfx.setClip(barX + 1, 113, 9, 12);
                    gfx.drawImage(spriteImg, barX + 1, 113, 20);
                } else {
                    gfx.setClip(barX + 1, 113, 9, 12);
                    gfx.drawImage(spriteImg, barX + 1 - 9, 113, 20);
                }
                gfx.setClip(barX, 107, 12, 4);
                gfx.setColor(5790067);
                gfx.fillRect(barX, 107, 11, 3);
                gfx.setColor(65329);
                gfx.fillRect(barX, 107, barValues[i] * 11 / 200, 3);
                // Cleared so the next paint leaves this bar alone until onEvent marks it again.
                barDirty[i] = false;
            }
            barX += 14;
        }
    }

    /**
     * 绘制小地图
     */
    static void drawMinimap(Graphics gfx) {
        int screenX;
        int screenY;
        gfx.setClip(0, 96, 32, 32);
        gfx.setColor(0);
        gfx.fillArc(2, 98, 28, 28, 0, 360);
        Actor player = Unit.head;
        if (player != null) {
            gfx.setColor(65280);
            // The player dot is drawn for the first unit of Unit's list only, one pixel higher
            // than other actors.
            gfx.fillRect((player.posX - cameraX) * 20 / 128 + 6, 123 - (20 - (player.posY - cameraY) * 20 / 128), 2, 2);
        }
        short[] viewport = {6, 102, 25, 120};
        boolean alert = false;
        for (Actor actor = GameWorld.headEntity; actor != null; actor = actor.listLinks[1]) {
            screenX = (actor.posX - cameraX) * 20 / 128 + 6;
            screenY = 124 - (20 - (actor.posY - cameraY) * 20 / 128);
            // Only actors that GameWorld.containsPoint places inside the box {6, 102, 25, 120} are
            // drawn, which keeps dots inside the circle.
            if (GameWorld.containsPoint(viewport, screenX, screenY)) {
                // Kind 1 actors are drawn as a red heading line plus a short crossbar. Example:
                // direction step (1, 0) gives a 2-pixel line to the right and a crossbar from (0,
                // -1) to (0, +1).
                if (actor.kind == 1) {
                    Chaser chaser = (Chaser)actor;
                    gfx.setColor(16711680);
                    // A live chaser with nonzero state2 blinks on odd frames and raises the alert.
                    if (chaser.state2 != 0 && chaser.isAlive()) {
                        alert = true;
                    }
                    if (chaser.state2 == 0 || chaser.state2 != 0 && frameCount % 2 != 0 && chaser.isAlive()) {
                        int dirIdx = actor.direction;
                        int dx = Actor.dirDx[dirIdx] << 1;
                        int dy = Actor.dirDy[dirIdx] << 1;
                        gfx.drawLine(screenX, screenY, screenX + dx, screenY + dy);
                        // 与朝向垂直的短线
                        int perpX = dy >> 1;
                        int perpY = -(dx >> 1);
                        gfx.drawLine(screenX + perpX, screenY + perpY, screenX - perpX, screenY - perpY);
                    }
                } else if (actor.kind == 3) {
                    gfx.setColor(16776960);
                    gfx.fillRect(screenX, screenY, 2, 2);
                }
            }
        }
        // Runs after the scan, so any number of alerted chasers give one alert per paint: the
        // marker is cleared and the cursor is set to state 6.
        if (alert) {
            Unit.marker = null;
            Unit.cursor.setState((byte)6);
        }
        gfx.setColor(5790067);
        gfx.drawArc(0, 96, 32, 32, 0, 360);
        gfx.drawArc(0, 96, 31, 31, 0, 360);
        gfx.drawArc(1, 97, 30, 30, 0, 360);
        // Rows 96..104 get stripes whose length grows upward: row 104 ends at x=4 and row 96 at
        // x=12. This draws the slanted edge where the radar meets the HUD bar.
        for (int row = 104; row >= 96; row--) {
            if (row % 2 == 0) {
                gfx.setColor(5790067);
            } else {
                gfx.setColor(2632003);
            }
            gfx.drawLine(0, row, 104 - row + 4, row);
        }
        gfx.setColor(16777215);
        gfx.drawArc(2, 98, 28, 28, 0, 360);
        drawSideArrows(gfx, true, false);
    }

    /**
     * 绘制进度条
     */
    public static void drawProgressBar(Graphics gfx, int y, int x, int percent, boolean showSuccess) {
        gfx.setColor(13750747);
        gfx.drawRoundRect(x, y, 18, 5, 4, 4);
        gfx.setColor(8947848);
        gfx.fillRect(x + 1, y + 1, 17, 4);
        if (showSuccess) {
            gfx.setColor(65329);
            if (barRemaining >= 0) {
                gfx.fillRect(x + 1, y + 1, barRemaining--, 4);
            }
        } else {
            gfx.setColor(65280);
            gfx.fillRect(x + 1, y + 1, percent * 17 / 100, 4);
        }
    }

    /**
     * 绘制游戏画面
     */
    public void paint(Graphics gfx) {
        try {
            switch (screenState) {
                case 0:
                    // Drawn only for the first 25 frames; updateState leaves this state after 21.
                    if (frameCount < 25) {
                        gfx.setClip(0, 0, 128, 128);
                        gfx.setColor(16777215);
                        gfx.fillRect(0, 0, 128, 128);
                        gfx.drawImage(titleImage, 0, 0, 20);
                        gfx.setFont(boldSmallFont);
                        gfx.setColor(255, 128, 0);
                        gfx.drawString("样例移动", 64, 55, 17);
                        gfx.drawString("代理发行", 64, 70, 17);
                        gfx.drawString("示例工作室(EXAMPLE)", 64, 98, 17);
                        gfx.drawString("出版发行", 64, 113, 17);
                    }
                    break;
                case 1:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.setClip(0, 0, 128, 128);
                    gfx.setFont(boldLargeFont);
                    gfx.setColor(16777215);
                    gfx.drawString("彩虹六号", 62, 5, 17);
                    if (!colorToggle) {
                        gfx.setColor(245, 43, 43);
                    } else {
                        gfx.setColor(245, 43, 43);
                    }
                    gfx.drawString("3", 97, 5, 20);
                    gfx.setColor(136, 166, 202);
                    gfx.setFont(boldSmallFont);
                    gfx.drawString("雷霆行动", 62, 30, 17);
                    gfx.setColor(16777215);
                    gfx.setFont(smallFont);
                    gfx.drawString("© 示例工作室 2004", 64, 116, 17);
                    // loadStep doubles as the bar width: 0..100 pixels inside the 104-pixel frame.
                    // When loading is done the corner icon is drawn instead.
                    if (loadStep < 100) {
                        gfx.setColor(743021);
                        gfx.drawRect(12, 85, 104, 10);
                        gfx.fillRect(14, 87, loadStep, 7);
                    } else {
                        drawSideArrows(gfx, true, false);
                    }
                    break;
                case 2:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.setClip(0, 0, 128, 128);
                    gfx.setFont(boldLargeFont);
                    gfx.setColor(16777215);
                    gfx.drawString("彩虹六号", 62, 5, 17);
                    gfx.setColor(245, 43, 43);
                    gfx.drawString("3", 97, 5, 20);
                    gfx.setColor(136, 166, 202);
                    gfx.setFont(boldSmallFont);
                    gfx.drawString("雷霆行动", 62, 30, 17);
                    drawSelectedOption(gfx, mainMenuItems, true);
                    gfx.drawString("© 示例工作室 2004", 64, 116, 17);
                    drawSideArrows(gfx, true, false);
                    break;
                case 3:
                    gfx.setClip(0, 0, 128, 128);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.setFont(boldLargeFont);
                    gfx.setColor(16777215);
                    gfx.drawString("彩虹六号", 62, 5, 17);
                    gfx.setColor(245, 43, 43);
                    gfx.drawString("3", 97, 5, 20);
                    gfx.setColor(136, 166, 202);
                    gfx.setFont(boldSmallFont);
                    gfx.drawString("雷霆行动", 62, 30, 17);
                    gfx.setFont(smallFont);
                    gfx.setColor(16777215);
                    gfx.drawString(levelNames[levelIndex], 64, 100, 17);
                    drawBlinkingArrows(gfx, 101);
                    gfx.drawString("© 示例工作室 2004", 64, 116, 17);
                    drawSideArrows(gfx, true, true);
                    break;
                case 4:
                    drawTitleBar(gfx, levelNames[levelIndex], false, 90);
                    gfx.setClip(0, 0, 128, 128);
                    gfx.setFont(smallFont);
                    gfx.drawString(reportTitles[0] + " " + (stageIndex + 1), 64, 115, 17);
                    drawScrollableList(gfx, stageLines, 15, 20);
                    drawBlinkingArrows(gfx, 116);
                    drawSideArrows(gfx, true, true);
                    break;
                case 5:
                    if (subState == 4) {
                        // Story text (subState 4) is shown without the radar; other phases keep it
                        // under the pause menu.
                        renderWorld(gfx, false);
                    } else {
                        renderWorld(gfx, true);
                    }
                    drawSelectedOption(gfx, pauseMenuItems, false);
                    drawSideArrows(gfx, true, true);
                    break;
                case 7:
                    drawTitleBar(gfx, mainMenuItems[menuCursor], true, 70);
                    drawHelpText(gfx);
                    break;
                case 8:
                    if (GameWorld.state != GameWorld.GAME_FINISHED) {
                        drawTitleBar(gfx, mainMenuItems[menuCursor], true, 70);
                    } else {
                        drawTitleBar(gfx, uiStrings[9], false, 70);
                        drawSideArrows(gfx, true, false);
                    }
                    // The table lists one row per stage of level helpPage, 14 pixels apart. The
                    // second page reads highScores from index 4 on.
                    int scoreIdx = 0;
                    int yOffset = 0;
                    gfx.setClip(0, 0, 128, 128);
                    gfx.setColor(16777215);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(gfx);
                    if (helpPage == 0) {
                        dg.fillTriangle(64, 111, 62, 108, 66, 108, -1);
                    } else {
                        dg.fillTriangle(64, 23, 62, 25, 66, 25, -1);
                        scoreIdx = 4;
                    }
                    gfx.drawString(levelNames[helpPage], 64, 30, 17);
                    for (int i = 0; i < stageIds[helpPage].length; i++) {
                        gfx.drawString(reportTitles[0] + " " + (i + 1), 15, 45 + yOffset, 20);
                        gfx.drawString(highScores[scoreIdx] + "", 113, 45 + yOffset, 24);
                        scoreIdx++;
                        yOffset += 14;
                    }
                    break;
                case 10:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.setColor(16777215);
                    gfx.setFont(boldSmallFont);
                    gfx.drawString(uiStrings[5], 64, 59, 17);
                    // Yes is anchored bottom-left and no bottom-right, above the soft keys that
                    // answer them in updateState.
                    gfx.drawString(uiStrings[1], 0, 128, 36);
                    gfx.drawString(uiStrings[2], 128, 128, 40);
                    break;
                case 11:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.setColor(743021);
                    gfx.drawRect(12, 75, 104, 10);
                    gfx.fillRect(14, 77, loadStep, 7);
                    gfx.setColor(16777215);
                    gfx.drawString(uiStrings[3], 64, 50, 17);
                    break;
                case 12:
                    if (subState == 0) {
                        renderWorld(gfx, true);
                    }
                    // The action menu and progress bar are drawn on their own, without repainting
                    // the world behind them.
                    if (subState == 1) {
                        gfx.setClip(0, 0, 128, 104);
                        drawMenuButtons(gfx, selectedItem);
                    } else if (subState == 2) {
                        drawProgressBar(gfx, barY, barX, 0, true);
                    } else if (subState == 3) {
                        renderWorld(gfx, true);
                        // For messages 0 and 1 the second step shows the remaining count. When the
                        // count is above 1, the entry after the singular one is used (7 instead of
                        // 6, 10 instead of 9).
                        if (resultType == 0) {
                            if (!GameWorld.finished) {
                                drawMissionBox(gfx, resultType, 18);
                            } else {
                                drawMissionBox(gfx, (byte) -1, 18);
                                gfx.setColor(16777215);
                                gfx.setFont(smallFont);
                                if (GameWorld.hostagesLeft > 1) {
                                    gfx.drawString(missionMessages[7] + " " + GameWorld.hostagesLeft, 64, 47, 17);
                                } else {
                                    gfx.drawString(missionMessages[6] + " " + GameWorld.hostagesLeft, 64, 47, 17);
                                }
                            }
                        } else if (resultType == 1) {
                            if (!GameWorld.finished) {
                                drawMissionBox(gfx, resultType, 18);
                            } else {
                                drawMissionBox(gfx, (byte) -1, 18);
                                gfx.setColor(16777215);
                                gfx.setFont(smallFont);
                                if (GameWorld.bombsLeft > 1) {
                                    gfx.drawString(missionMessages[10] + " " + GameWorld.bombsLeft, 64, 47, 17);
                                } else {
                                    gfx.drawString(missionMessages[9] + " " + GameWorld.bombsLeft, 64, 47, 17);
                                }
                            }
                        } else if (resultType <= 4) {
                            drawMissionBox(gfx, resultType, 18);
                        } else {
                            drawMissionBox(gfx, resultType, 39);
                        }
                    } else if (subState == 4) {
                        // Letterboxes the world: black bars over the top 20 and bottom 30 rows
                        // with a separator line, the skip hint at the top, and the story text at
                        // the bottom.
                        renderWorld(gfx, false);
                        gfx.setClip(0, 0, 128, 128);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 128, 20);
                        gfx.fillRect(0, 98, 128, 30);
                        gfx.setColor(6783386);
                        gfx.drawLine(0, 18, 128, 18);
                        gfx.drawLine(0, 100, 128, 100);
                        gfx.setFont(smallFont);
                        gfx.setColor(16777215);
                        gfx.drawString(uiStrings[4], 64, 4, 17);
                        if (GameWorld.state == GameWorld.WAITING) {
                            // '#' 分隔第一行，'+' 分隔第三行
                            int poundIdx1 = reportText.indexOf('#');
                            if (poundIdx1 == -1) {
                                gfx.drawString(reportText, 64, 110, 17);
                            } else if (poundIdx1 == reportText.length() - 1) {
                                gfx.drawSubstring(reportText, 0, poundIdx1, 64, 110, 17);
                            } else {
                                int plusIdx = reportText.indexOf('+');
                                if (plusIdx == -1) {
                                    gfx.drawSubstring(reportText, 0, poundIdx1, 64, 103, 17);
                                    gfx.drawSubstring(reportText, poundIdx1 + 1, reportText.length() - poundIdx1 - 1, 64, 116, 17);
                                } else {
                                    gfx.setColor(0);
                                    gfx.fillRect(0, 88, 128, 40);
                                    gfx.setColor(6783386);
                                    gfx.drawLine(0, 90, 128, 90);
                                    gfx.setColor(16777215);
                                    gfx.drawSubstring(reportText, 0, poundIdx1, 64, 93, 17);
                                    gfx.drawSubstring(reportText, poundIdx1 + 1, plusIdx - poundIdx1 - 1, 64, 104, 17);
                                    gfx.drawSubstring(reportText, plusIdx + 1, reportText.length() - plusIdx - 1, 64, 115, 17);
                                }
                            }
                        }
                    } else if (subState == 5) {
                        drawMissionBox(gfx, resultType, 39);
                        gfx.setColor(16777215);
                        gfx.setFont(smallFont);
                        gfx.drawString(missionMessages[8], 64, 60, 17);
                        // The selected answer blinks on even frames while the other stays steady.
                        if (yesSelected) {
                            if (frameCount % 2 == 0) {
                                gfx.drawString(uiStrings[1], 5, 69, 20);
                            }
                            gfx.drawString(uiStrings[2], 121, 69, 24);
                        } else {
                            if (frameCount % 2 == 0) {
                                gfx.drawString(uiStrings[2], 121, 69, 24);
                            }
                            gfx.drawString(uiStrings[1], 5, 69, 20);
                        }
                    } else if (subState == 6) {
                        drawThanksText(gfx);
                    }
                    break;
                case 14:
                    drawResultScreen(gfx);
                    drawSideArrows(gfx, true, false);
                    break;
                case 15:
                    drawSpecialModeText(gfx);
                    break;
                case 17:
                    gfx.setClip(0, 0, 128, 128);
                    gfx.setColor(16777215);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.drawImage(loadingImage, 64, 40, 17);
                    gfx.setColor(255, 0, 0);
                    gfx.setFont(smallFont);
                    if (frameCount <= 20) {
                        // Reveals the tagline left to right over the first 20 frames. The clip
                        // width is 128 * frameCount / 20, so frame 10 shows 64 pixels.
                        gfx.setClip(0, 108, 128 * frameCount / 20, 20);
                    }
                    gfx.drawString("移动互连 无限可能", 64, 108, 17);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 绘制精灵和标签
     */
    void drawSpritesAndLabels(Graphics gfx) {
        int labelCount = 0;
        int[] labelX = new int[3];
        int[] labelY = new int[3];
        int[] labelText = new int[3];
        for (Actor actor = GameWorld.headEntity; actor != null; actor = actor.listLinks[1]) {
            if ((actor.flags & 512) != 0) {
                actor.render(gfx);
                if (actor.kind == 3 && actor.attributes[7] >= 0) {
                    labelX[labelCount] = actor.posX;
                    labelY[labelCount] = actor.posY;
                    labelText[labelCount] = actor.attributes[7];
                    ++labelCount;
                }
            }
        }
        // Walks the obstacle list. Entries with the top flag bit set (-32768) are unlinked; the
        // next link is read first so the walk continues. The others are filled black over their
        // hitBox {x1, y1, x2, y2} when GameWorld.intersectsView reports them in view.
        Actor obstacle = GameWorld.obstacleList;
        while (obstacle != null) {
            if ((obstacle.flags & -32768) != 0) {
                Actor removed = obstacle;
                obstacle = obstacle.listLinks[1];
                removed.unlinkFromList();
                removed = null;
            } else {
                short[] box = obstacle.hitBox;
                if (GameWorld.intersectsView(box)) {
                    gfx.setClip(0, 0, 128, 104);
                    gfx.setColor(0);
                    gfx.fillRect(box[0] - cameraX, box[1] - cameraY, box[2] - box[0], box[3] - box[1]);
                }
                obstacle = obstacle.listLinks[1];
            }
        }
        // Labels are drawn last, above sprites and obstacles. Each box is centred on the actor
        // horizontally, its top 31 pixels above posY, as wide as the text and 12 pixels tall.
        for (int i = 0; i < labelCount; ++i) {
            gfx.setClip(0, 0, 128, 104);
            gfx.setFont(smallFont);
            int textWidth = smallFont.stringWidth(GameWorld.stageTexts[labelText[i]]);
            int boxX = labelX[i] - GameWorld.cameraX - (textWidth >> 1);
            int boxY = labelY[i] - GameWorld.cameraY - 20 - 11;
            gfx.setColor(153);
            gfx.fillRect(boxX, boxY, textWidth, 12);
            gfx.setColor(16777215);
            gfx.drawString(GameWorld.stageTexts[labelText[i]], boxX + 1, boxY + 1, 20);
        }
    }

    /**
     * 在记录的点击位置绘制选中标记
     */
    void drawHitMarkers(Graphics gfx) {
        gfx.setClip(0, 0, 128, 104);
        for (int i = 0; i < GameWorld.clickCount; ++i) {
            GameWorld.hitMarker.posX = GameWorld.clickX[i];
            GameWorld.hitMarker.posY = GameWorld.clickY[i];
            drawSprite(gfx, GameWorld.hitMarker);
        }
    }

    /**
     * 渲染游戏世界
     */
    public void renderWorld(Graphics gfx, boolean showMinimap) {
        cameraX = GameWorld.cameraX;
        cameraY = GameWorld.cameraY;
        drawTileMap(gfx);
        drawSpritesAndLabels(gfx);
        Unit unit = Unit.head;
        while (unit != null) {
            unit.render(gfx);
            unit = unit.next;
        }
        drawHitMarkers(gfx);
        // The message timer counts down on paints here, so a message lasts cooldown frames.
        if (cooldown > 0) {
            --cooldown;
            gfx.setClip(0, 0, 128, 104);
            gfx.setColor(65280);
            gfx.setFont(boldSmallFont);
            switch (messageType) {
                case 0: {
                    gfx.drawString(uiStrings[0], 118, 89, 24);
                    break;
                }
                case 1: {
                    gfx.drawString(uiStrings[6], 118, 89, 24);
                    break;
                }
                case 2: {
                    gfx.drawString(uiStrings[7], 118, 89, 24);
                    break;
                }
            }
        }
        Unit.cursor.render(gfx);
        if (Unit.marker != null) {
            drawSprite(gfx, Unit.marker);
        }
        if (flashWhite) {
            gfx.setClip(0, 0, 128, 104);
            gfx.setColor(16777215);
            gfx.fillRect(0, 0, 128, 104);
        }
        drawHud(gfx);
        // Countdown shown only in game, formatted m:ss: 65 becomes "1:05". It drops by one second
        // once more than 1000 ms of wall time have passed since the last drop.
        if (GameWorld.delay > 0 && screenState == 12) {
            gfx.setClip(0, 0, 128, 104);
            gfx.setColor(16777215);
            gfx.setFont(smallFont);
            if (GameWorld.delay % 60 >= 10) {
                gfx.drawString(GameWorld.delay / 60 + ":" + GameWorld.delay % 60, 64, 0, 17);
            } else {
                gfx.drawString(GameWorld.delay / 60 + ":0" + GameWorld.delay % 60, 64, 0, 17);
            }
            if (System.currentTimeMillis() - GameWorld.stateStartMillis > 1000L) {
                --GameWorld.delay;
                GameWorld.stateStartMillis = System.currentTimeMillis();
            }
        }
        if (showMinimap) {
            drawMinimap(gfx);
        }
    }

    /**
     * 绘制任务状态框
     */
    void drawMissionBox(Graphics gfx, byte messageIndex, int height) {
        gfx.setClip(0, 0, 128, 128);
        this.fillStripedRect(gfx, 42, 42 + height, 0, 128, 5591667, 3223892);
        if (messageIndex >= 0) {
            gfx.setFont(smallFont);
            gfx.setColor(16777215);
            gfx.drawString(missionMessages[messageIndex], 64, 47, 17);
        }
    }

    /**
     * 绘制精灵：逐块绘制当前帧的各个模块，并处理翻转与裁剪
     */
    public static void drawSprite(Graphics gfx, Actor actor) {
        int baseX = actor.posX - cameraX;
        int baseY = actor.posY - cameraY;
        byte[] parts = Actor.spriteFrames[actor.spriteType][actor.frame];
        byte[] modules = Actor.spriteModules[actor.spriteType];
        Image image = spriteImages[Actor.spriteImageIndex[actor.spriteType]];
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        for (int part = 0; part < parts.length; part += 4) {
            int moduleOffset = (parts[part] & 255) << 2;
            int flip = parts[part + 1] & 255;
            int srcX = modules[moduleOffset] & 255;
            int srcY = modules[moduleOffset + 1] & 255;
            int srcWidth = modules[moduleOffset + 2] & 255;
            int srcHeight = modules[moduleOffset + 3] & 255;
            int destX;
            // Actor flag 1 mirrors the whole sprite horizontally: each part's offset is negated
            // and its horizontal flip bit toggled. Flag 2 does the same vertically.
            if ((actor.flags & 1) != 0) {
                destX = baseX - parts[part + 2];
                flip ^= 1;
            } else {
                destX = baseX + parts[part + 2];
            }

            int destY;
            if ((actor.flags & 2) != 0) {
                destY = baseY - parts[part + 3];
                flip ^= 2;
            } else {
                destY = baseY + parts[part + 3];
            }

            int clipWidth;
            int clipHeight;
            // Flip bit 4 swaps width and height for placement and clipping. Without it, a flipped
            // part is shifted left or up by its own size so it still covers the mirrored area.
            if ((flip & 4) != 0) {
                if ((flip & 1) == 0) {
                    destX -= srcHeight;
                }

                if ((flip & 2) != 0) {
                    destY -= srcWidth;
                }

                clipWidth = srcHeight;
                clipHeight = srcWidth;
            } else {
                if ((flip & 1) != 0) {
                    destX -= srcWidth;
                }

                if ((flip & 2) != 0) {
                    destY -= srcHeight;
                }

                clipWidth = srcWidth;
                clipHeight = srcHeight;
            }

            DirectGraphics dg = DirectUtils.getDirectGraphics(gfx);
            int transform;
            switch (flip) {
                case 1: {
                    transform = DirectGraphics.FLIP_HORIZONTAL;
                    break;
                }
                case 2: {
                    transform = DirectGraphics.FLIP_VERTICAL;
                    break;
                }
                case 3: {
                    transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
                    break;
                }
                default: {
                    transform = 0;
                    break;
                }
            }

            // Modules reaching past the sheet edge are trimmed to the sheet.
            if (srcX + srcWidth > imageWidth) {
                srcWidth = imageWidth - srcX;
            }

            if (srcY + srcHeight > imageHeight) {
                srcHeight = imageHeight - srcY;
            }

            // Skips parts that end up empty or lie wholly outside the 128x104 play area.
            if (srcWidth > 0 && srcHeight > 0 && destY + clipHeight >= 0 && destY < 104 && destX + clipWidth >= 0 && destX < 128) {
                // Bottom overlap is cut at row 104 so sprites never draw over the HUD bar.
                if (destY + clipHeight > 104) {
                    clipHeight = 104 - destY;
                }

                int offsetX;
                // DirectGraphics flips the whole sheet, so the module's source position is
                // mirrored too. Example: a 64-wide sheet with a module at x=8, 16 wide, flipped
                // horizontally gives offsetX = 40, and drawing at destX - 40 puts the mirrored
                // module at destX.
                if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) {
                    offsetX = imageWidth - srcX - srcWidth;
                } else {
                    offsetX = srcX;
                }

                int offsetY;
                if ((transform & DirectGraphics.FLIP_VERTICAL) != 0) {
                    offsetY = imageHeight - srcY - srcHeight;
                } else {
                    offsetY = srcY;
                }

                gfx.setClip(destX, destY, clipWidth, clipHeight);
                dg.drawImage(image, destX - offsetX, destY - offsetY, 20, transform);
            }
        }

    }

    /**
     * 绘制瓦片地图：只重绘新露出的行列，再把环形缓冲区拼到屏幕上
     */
    void drawTileMap(Graphics gfx) {
        int tileX = cameraX / tileSize;
        int tileXEnd = tileX + 128 / tileSize + 1;
        int tileY = cameraY / tileSize;
        int tileYEnd = tileY + 104 / tileSize + 1;
        if (needsFullRedraw) {
            needsFullRedraw = false;
            drawTileRegion(offscreenGraphics, tileX, tileY, tileXEnd, tileYEnd);
            cachedTileX = tileX;
            cachedTileY = tileY;
            cachedTileXEnd = tileXEnd;
            cachedTileYEnd = tileYEnd;
        }

        if (cachedTileX != tileX) {
            int fromX;
            int toX;
            // Moving right draws the columns after the old end up to the new end. Moving left
            // draws from the new start to just before the old start.
            if (cachedTileX < tileX) {
                fromX = cachedTileXEnd + 1;
                toX = tileXEnd;
            } else {
                fromX = tileX;
                toX = cachedTileX - 1;
            }

            // Column strips use the new row range, and row strips use the new column range.
            // Columns are done first, so a diagonal move leaves no gap.
            drawTileRegion(offscreenGraphics, fromX, tileY, toX, tileYEnd);
            cachedTileX = tileX;
            cachedTileXEnd = tileXEnd;
        }

        if (cachedTileY != tileY) {
            int fromY;
            int toY;
            if (cachedTileY < tileY) {
                fromY = cachedTileYEnd + 1;
                toY = tileYEnd;
            } else {
                fromY = tileY;
                toY = cachedTileY - 1;
            }

            drawTileRegion(offscreenGraphics, tileX, fromY, tileXEnd, toY);
            cachedTileY = tileY;
            cachedTileYEnd = tileYEnd;
        }

        // Copies the visible 128x104 window out of the buffer. Where the window wraps past the
        // buffer edge it is split into two or four pieces. Example: buffer width 160, cameraX 100:
        // startX 100, endX 68, so buffer x 100..159 goes to screen 0..59 and buffer x 0..67 to
        // screen 60..127.
        int startX = cameraX % viewBufferWidth;
        int startY = cameraY % viewBufferHeight;
        int endX = (cameraX + 128) % viewBufferWidth;
        int endY = (cameraY + 104) % viewBufferHeight;
        if (endX > startX) {
            if (endY > startY) {
                drawScrolledRegion(gfx, startX, startY, 128, 104, 0, 0);
            } else {
                drawScrolledRegion(gfx, startX, startY, 128, 104 - endY, 0, 0);
                drawScrolledRegion(gfx, startX, 0, 128, endY, 0, 104 - endY);
            }
        } else if (endY > startY) {
            drawScrolledRegion(gfx, startX, startY, 128 - endX, 104, 0, 0);
            drawScrolledRegion(gfx, 0, startY, endX, 104, 128 - endX, 0);
        } else {
            drawScrolledRegion(gfx, startX, startY, 128 - endX, 104 - endY, 0, 0);
            drawScrolledRegion(gfx, startX, 0, 128 - endX, endY, 0, 104 - endY);
            drawScrolledRegion(gfx, 0, startY, endX, 104 - endY, 128 - endX, 0);
            drawScrolledRegion(gfx, 0, 0, endX, endY, 128 - endX, 104 - endY);
        }

    }

    /**
     * 在离屏缓冲区中重绘单个瓦片
     */
    public static void drawTile(int tileX, int tileY, int tileValue) {
        int bufferX = tileX * tileSize % viewBufferWidth;
        int bufferY = tileY * tileSize % viewBufferHeight;
        int tileIndex = tileValue & 63;
        int sheetY = tileIndex / sheetColumns * tileSize;
        int sheetX = tileIndex % sheetColumns * tileSize;
        int offsetX = sheetX;
        int offsetY = sheetY;
        DirectGraphics dg = DirectUtils.getDirectGraphics(offscreenGraphics);
        int transform = 0;
        if ((tileValue & 64) != 0) {
            transform |= DirectGraphics.FLIP_HORIZONTAL;
            // With the sheet mirrored as a whole, the tile's source position is mirrored as well,
            // so that the wanted tile lands in the clip.
            offsetX = tileSheet.getWidth() - tileSize - sheetX;
        }

        if ((tileValue & 128) != 0) {
            transform |= DirectGraphics.FLIP_VERTICAL;
            offsetY = tileSheet.getHeight() - tileSize - sheetY;
        }

        offscreenGraphics.setClip(bufferX, bufferY, tileSize, tileSize);
        dg.drawImage(tileSheet, bufferX - offsetX, bufferY - offsetY, Graphics.LEFT | Graphics.TOP, transform);
    }

    /**
     * 绘制瓦片区域
     */
    void drawTileRegion(Graphics gfx, int fromX, int fromY, int toX, int toY) {
        int startX = fromX * tileSize % viewBufferWidth;
        int bufferY = fromY * tileSize % viewBufferHeight;
        for (int row = fromY; row <= toY; ++row) {
            int bufferX = startX;

            for (int col = fromX; col <= toX; ++col) {
                int mapIndex;
                if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
                    mapIndex = row * mapWidth + col;
                } else {
                    mapIndex = -1;
                }

                gfx.setClip(bufferX, bufferY, tileSize, tileSize);
                byte tile;
                if (mapIndex >= 0 && (tile = mapTiles[mapIndex]) != -1) {
                    int tileIndex = tile & 63;
                    int sheetY = tileIndex / sheetColumns * tileSize;
                    int sheetX = tileIndex % sheetColumns * tileSize;
                    int offsetX = sheetX;
                    int offsetY = sheetY;
                    DirectGraphics dg = DirectUtils.getDirectGraphics(gfx);
                    int transform = 0;
                    if ((tile & 64) != 0) {
                        transform |= DirectGraphics.FLIP_HORIZONTAL;
                        offsetX = tileSheet.getWidth() - tileSize - sheetX;
                    }

                    if ((tile & 128) != 0) {
                        transform |= DirectGraphics.FLIP_VERTICAL;
                        offsetY = tileSheet.getHeight() - tileSize - sheetY;
                    }

                    gfx.setClip(bufferX, bufferY, tileSize, tileSize);
                    dg.drawImage(tileSheet, bufferX - offsetX, bufferY - offsetY, Graphics.LEFT | Graphics.TOP, transform);
                } else {
                    gfx.setColor(0);
                    gfx.fillRect(bufferX, bufferY, tileSize, tileSize);
                }

                bufferX += tileSize;
                if (bufferX >= viewBufferWidth) {
                    bufferX -= viewBufferWidth;
                }
            }

            bufferY += tileSize;
            if (bufferY >= viewBufferHeight) {
                bufferY -= viewBufferHeight;
            }
        }

    }

    /**
     * 把离屏缓冲区的一块绘制到屏幕
     */
    void drawScrolledRegion(Graphics gfx, int srcX, int srcY, int width, int height, int destX, int destY) {
        gfx.setClip(destX, destY, width, height);
        gfx.drawImage(offscreenImage, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 构造函数
     */
    public GameCanvas() {
        byte[] soundRecord = readRecord("SOUND", 1);
        if (soundRecord == null) {
            soundEnabled = 1;
        } else {
            soundEnabled = soundRecord[0];
        }

        levelProgress = readRecord("LEVEL", 1);
        if (levelProgress == null) {
            levelProgress = new byte[7];
            for (int i = 0; i < 7; ++i) {
                levelProgress[i] = 0;
            }
        }
    }

    /**
     * 隐藏时调用
     */
    protected void hideNotify() {
        isHidden = true;
    }

    /**
     * 显示时调用
     */
    protected void showNotify() {
        // Coming back while in game opens the pause menu instead of resuming play at once.
        isHidden = false;
        if (screenState == 12) {
            screenState = 5;
            pauseCursor = 0;
        }

    }

    /**
     * 启动画布
     */
    void launchCanvas() {
        System.gc();
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        frameCount = 0;
        screenState = 17;
        new Thread(this).start();
    }

    /**
     * 保存所有数据
     */
    void saveAll() {
        releaseSound(-1);
        byte[] soundRecord = new byte[1];
        soundRecord[0] = soundEnabled;
        saveScores();
        writeRecord("SOUND", 1, soundRecord, 0, 1);
        writeRecord("LEVEL", 1, levelProgress, 0, 7);
    }

    /**
     * 运行游戏循环
     */
    public void run() {
        try {
            while (running) {
                if (isHidden) {
                    Thread.yield();
                } else {
                    updateState();
                    repaint();
                    serviceRepaints();
                    long now = System.currentTimeMillis();
                    if (now - lastFrameTime < 100L) {
                        Thread.sleep(100L - (now - lastFrameTime));
                    }

                    lastFrameTime = System.currentTimeMillis();
                }
            }

            // Saving happens only when the loop ends normally. An exception inside the loop skips
            // it.
            saveAll();
        } catch (Exception e) {
        }

    }

    /**
     * 按键按下事件
     */
    protected void keyPressed(int keyCode) {
        keysPressed |= keyCodeToMask(keyCode);
    }

    /**
     * 按键重复事件
     */
    protected void keyRepeated(int keyCode) {
        // Auto-repeat counts as a fresh press, so holding a direction keeps moving menu cursors.
        keysPressed |= keyCodeToMask(keyCode);
    }

    /**
     * 按键释放事件
     */
    protected void keyReleased(int keyCode) {
        keysReleased |= keyCodeToMask(keyCode);
    }

    /**
     * 锁存按键状态
     */
    void latchKeys() {
        int pressedAndReleased = keysPressed & keysReleased;
        keysHeld |= keysPressed | keysLatched;
        keysHeld &= ~keysReleased;
        keysHeld |= pressedAndReleased;
        keysPressed = 0;
        keysReleased = pressedAndReleased;
    }

    /**
     * 消耗按键
     */
    public static boolean consumeKey(int mask, boolean consume) {
        boolean held = (keysHeld & mask) != 0;
        if (held && consume) {
            keysHeld &= ~mask;
        }

        return held;
    }

    /**
     * 将按键码转换为掩码
     */
    int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -7: {
                return 131072;
            }
            case -6: {
                return 65536;
            }
            case -5: {
                return 262144;
            }
            case -4: {
                return 8;
            }
            case -3: {
                return 4;
            }
            case -2: {
                return 2;
            }
            case -1: {
                return 1;
            }
            case KEY_POUND: {
                return 32768;
            }
            case KEY_STAR: {
                return 16384;
            }
            case KEY_NUM0: {
                return 16;
            }
            case KEY_NUM1: {
                return 32;
            }
            case KEY_NUM2: {
                return 64;
            }
            case KEY_NUM3: {
                return 128;
            }
            case KEY_NUM4: {
                return 256;
            }
            case KEY_NUM5: {
                return 512;
            }
            case KEY_NUM6: {
                return 1024;
            }
            case KEY_NUM7: {
                return 2048;
            }
            case KEY_NUM8: {
                return 4096;
            }
            case KEY_NUM9: {
                return 8192;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * 读取小端序无符号整数（指定字节数）
     */
    static int readLittleEndian(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; --i) {
            value = (value << 8) + data[i + offset];
            if (data[i + offset] < 0) {
                value += 256;
            }
        }

        return value;
    }

    /**
     * 读取资源部分
     */
    public static byte[] readResourcePart(String path, int index, byte[] buffer, int offset, int count) {
        try {
            byte[] header = new byte[4];
            byte[] offsets = new byte[80];
            InputStream stream = path.getClass().getResourceAsStream(path);
            stream.read(header);
            stream.read(offsets, 0, 4 * readLittleEndian(header, 0, 4));
            int start = readLittleEndian(offsets, 4 * index, 4);
            stream.skip(start);
            int size = readLittleEndian(offsets, 4 * (index + 1), 4) - start;
            if (buffer == null) {
                buffer = new byte[size];
            }

            int read = stream.read(buffer, offset, size);
            stream.close();
            stream = null;
            if (read == size) {
                return buffer;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * 加载音效
     */
    static void loadSoundClips() {
        soundClipCount = 11;
        soundClips = new byte[soundClipCount][];
        for (int i = 0; i < soundClipCount; ++i) {
            soundClips[i] = readResourcePart("/s", i, null, 0, 1);
        }
    }

    /**
     * 切换声音
     */
    void toggleSound() {
        // Turning sound off also stops any clip that is playing.
        soundEnabled = (byte) (soundEnabled == 0 ? 1 : 0);
        if (soundEnabled == 0) {
            stopSound();
        }

    }

    /**
     * 释放声音
     */
    void releaseSound(int id) {
        if (currentSound != null) {
            currentSound.release();
            currentSound = null;
        }

    }

    /**
     * 播放声音
     */
    public static void playSound(int clip, int loops) {
        if (soundEnabled == 0) {
            return;
        }

        if (clip == -1) {
            if (currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING) {
                currentSound.stop();
            }
        } else {
            if (soundClips == null || soundClips[clip] == null) {
                return;
            }

            if (currentSound == null) {
                currentSound = new Sound(soundClips[clip], 1);
                currentSound.play(loops);
            } else {
                // A clip that has already ended is not stopped again.
                if (currentSound.getState() == Sound.SOUND_PLAYING) {
                    currentSound.stop();
                }

                currentSound.init(soundClips[clip], 1);
                currentSound.play(loops);
            }
        }

    }

    /**
     * 停止声音
     */
    public static void stopSound() {
        if (currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING) {
            currentSound.stop();
        }

    }

    /**
     * 读取数字
     */
    public static int readNumber(InputStream in, int type) throws Exception {
        DataInputStream data = new DataInputStream(in);
        if (type == 0) {
            return data.readByte();
        } else if (type == 1) {
            return data.readShort();
        } else if (type == 2) {
            return data.readInt();
        } else {
            return type == 3 ? data.readUnsignedByte() : data.readUnsignedShort();
        }
    }

    /**
     * 读取字节数组
     */
    public static byte[] readByteArray(InputStream in, int lengthType) throws Exception {
        // Reads a length in the given number type, then that many bytes.
        return readBytes(in, readNumber(in, lengthType));
    }

    /**
     * 读取字节
     */
    public static byte[] readBytes(InputStream in, int length) throws Exception {
        byte[] bytes = new byte[length];
        in.read(bytes);
        return bytes;
    }

    /**
     * 读取UTF-8字符串（跳过前两个字节）
     */
    public static String readUtf8String(InputStream in, int lengthType) throws Exception {
        byte[] raw = readByteArray(in, lengthType);
        byte[] text = new byte[raw.length];
        int src = 2;
        int length = 0;
        while (src < raw.length) {
            text[length++] = raw[src++];
        }

        return new String(text, 0, length, "UTF-8");
    }

    /**
     * 加载配置文件
     */
    public void loadConfig(boolean loadHighScores) throws Exception {
        InputStream stream = "/config".getClass().getResourceAsStream("/config");
        readNumber(stream, 1);
        int levelCount = readNumber(stream, 1);
        levelCodes = new short[levelCount];
        levelNames = new String[levelCount];
        stageScripts = new String[levelCount];
        stageIds = new short[levelCount][];
        stageBytes = new byte[levelCount][];
        stageNames = new String[levelCount][];
        stageResources = new String[levelCount][];
        totalStages = 0;
        for (int level = 0; level < levelCount; ++level) {
            levelCodes[level] = (short) readNumber(stream, 1);
            levelNames[level] = readUtf8String(stream, 1);
            stageScripts[level] = readUtf8String(stream, 1);
            int stageCount = readNumber(stream, 1);
            totalStages += stageCount;
            stageIds[level] = new short[stageCount];
            stageNames[level] = new String[stageCount];
            stageResources[level] = new String[stageCount];
            for (int stage = 0; stage < stageCount; ++stage) {
                stageIds[level][stage] = (short) readNumber(stream, 1);
                stageNames[level][stage] = readUtf8String(stream, 1);
                stageResources[level][stage] = "/" + readUtf8String(stream, 1);
            }
        }
        stream.close();

        // The first two level names are replaced with fixed text after reading.
        levelNames[0] = "阿尔卑斯山村";
        levelNames[1] = "孤岛豪宅";
        // Scores are read from storage only on the first load; later reloads keep the in-memory
        // scores, new records included.
        if (loadHighScores) {
            loadScores(totalStages);
        }
    }

    /**
     * 加载原型数据
     */
    public static void loadProto() throws Exception {
        InputStream stream = "/proto".getClass().getResourceAsStream("/proto");
        int protoCount = readNumber(stream, 0);
        Actor.prototypes = new short[protoCount][];
        for (int i = 0; i < protoCount; ++i) {
            int valueCount = readNumber(stream, 0);
            Actor.prototypes[i] = new short[valueCount];
            for (int j = 0; j < valueCount; ++j) {
                Actor.prototypes[i][j] = (short) readNumber(stream, 1);
            }
        }
        stream.close();

    }

    /**
     * 卸载关卡数据
     */
    public static void unloadLevelData() throws Exception {
        levelCodes = null;
        levelNames = null;
        stageScripts = null;
        stageIds = null;
        stageNames = null;
        stageResources = null;
        stageBytes = null;
        System.gc();
    }

    /**
     * 加载资源步骤
     */
    public static void loadAssetStep() throws Exception {
        if (loadStep < 7) {
            ++loadStep;
        } else {
            int index;
            if (loadStep < 10) {
                loadProto();
                resourceStream = "/common".getClass().getResourceAsStream("/common");
                GameWorld.projectileTemplates = new Actor[4];
                int count = readNumber(resourceStream, 1);
                for (index = 0; index < count; ++index) {
                    int dataLength = readNumber(resourceStream, 0);
                    int protoId = readNumber(resourceStream, 0);
                    int typeFlags = readNumber(resourceStream, 0);
                    short flags;
                    // The record length includes the prototype id and type flag bytes. When the
                    // type flags are negative (top bit set), an explicit flags short follows and
                    // its 2 bytes are subtracted too; otherwise the prototype's default flags
                    // apply.
                    dataLength -= 2;
                    if ((typeFlags & -128) != 0) {
                        flags = (short) readNumber(resourceStream, 1);
                        dataLength -= 2;
                    } else {
                        flags = Actor.prototypes[protoId][0];
                    }

                    byte[] data = new byte[dataLength];
                    resourceStream.read(data, 0, dataLength);
                    Actor actor = new Actor();
                    actor.linkIndex = -1;
                    actor.flags = flags;
                    actor.loadData(data, 0, dataLength, protoId, typeFlags);
                    data = null;
                    short kind = actor.kind;
                    // Shared actors are sorted by kind into fixed global roles. Kind 15 fills
                    // projectileTemplates slots 0..3 by attributes[1], and higher slots are ignored.
                    if (kind == 14) {
                        GameWorld.hitMarker = actor;
                    } else if (kind == 16) {
                        Unit.cursor = actor;
                    } else if (kind == 17) {
                        GameWorld.unitSprite = actor;
                    } else if (kind == 18) {
                        GameWorld.icons = actor;
                    } else if (kind == 20) {
                        GameWorld.armorOverlay = actor;
                    } else if (kind == 21) {
                        GameWorld.deathSpriteType = actor.spriteType;
                    } else if (kind == 15) {
                        short slot = actor.attributes[1];
                        if (slot < 4) {
                            GameWorld.projectileTemplates[slot] = actor;
                        }
                    }
                }

                // Prototype stats are freed once the shared actors are built.
                Actor.prototypes = null;
                System.gc();
                loadStep = 10;
            } else if (loadStep < 12) {
                System.gc();
                imageCount = readNumber(resourceStream, 1);
                Actor.spriteImageIndex = new int[imageCount];
                Actor.spriteModules = new byte[imageCount][];
                Actor.spriteFrames = new byte[imageCount][][];
                Actor.animFrames = new byte[imageCount][][];
                loadStep = 12;
                loadIndex = 0;
            } else if (loadStep < 40) {
                // Per sprite definition: an ignored short; the image index stored in
                // Actor.spriteImageIndex; a module count and 4 bytes per module; a frame count with 4 bytes
                // per part per frame; and animations as byte-length arrays.
                for (index = 0; index < imageCount; ++index) {
                    readNumber(resourceStream, 1);
                    Actor.spriteImageIndex[index] = readNumber(resourceStream, 1);
                    int moduleCount = readNumber(resourceStream, 0);
                    Actor.spriteModules[index] = readBytes(resourceStream, moduleCount * 4);
                    int frameCount = readNumber(resourceStream, 0);
                    Actor.spriteFrames[index] = new byte[frameCount][];
                    for (int frame = 0; frame < frameCount; ++frame) {
                        int partCount = readNumber(resourceStream, 0);
                        Actor.spriteFrames[index][frame] = readBytes(resourceStream, partCount * 4);
                    }

                    int animCount = readNumber(resourceStream, 0);
                    Actor.animFrames[index] = new byte[animCount][];
                    for (int anim = 0; anim < animCount; ++anim) {
                        Actor.animFrames[index][anim] = readByteArray(resourceStream, 0);
                    }
                }

                loadStep = 40;
            } else if (loadStep < 41) {
                System.gc();
                imageCount = readNumber(resourceStream, 1);
                spriteImages = new Image[imageCount];
                loadStep = 41;
            } else if (loadStep < 99) {
                for (index = 0; index < imageCount; ++index) {
                    // Each image is stored as an unsigned 16-bit length followed by its encoded
                    // bytes.
                    byte[] imageData = readByteArray(resourceStream, 2);
                    spriteImages[index] = Image.createImage(imageData, 0, imageData.length);
                }

                loadStep = 99;
            } else {
                loadStep = 100;
                resourceStream.close();
                resourceStream = null;
            }
        }
    }

    /**
     * 按 '#' 拆分阶段文本
     */
    String[] splitStageText(int level) {
        String script = stageScripts[level];
        int lineCount = 0;
        int pos = 0;
        int length = script.length();
        while (pos < length) {
            pos = script.indexOf('#', pos);
            if (pos != -1) {
                ++lineCount;
                ++pos;
            }
        }

        String[] lines = new String[lineCount];
        int lineStart = 0;
        pos = 0;
        int line = 0;
        while (pos < length) {
            pos = script.indexOf('#', pos);
            if (pos != -1) {
                lines[line] = script.substring(lineStart, pos);
                ++pos;
                lineStart = pos;
                ++line;
            }
        }

        return lines;
    }

    /**
     * 加载关卡步骤
     */
    public static void loadLevelStep(int level, int stage) throws Exception {
        if (loadStep < 8) {
            ++loadStep;
        } else {
            if (loadStep < 10) {
                System.gc();
                GameWorld.terrainSet = level;
                resourceStream = "/levels".getClass().getResourceAsStream("/levels");
                int stageOffset = 0;
                // Stage blocks are stored in campaign order. Example: when level 0 has 4 stages,
                // level 1 stage 2 skips 6 blocks.
                for (int i = 0; i < level; ++i) {
                    stageOffset += stageIds[i].length;
                }

                int skipCount = stageOffset + stage;
                // The header and each block size are 4-byte big-endian values. Skipping a block's
                // size moves to the next block's size field.
                int header = (resourceStream.read() << 24) + (resourceStream.read() << 16) + (resourceStream.read() << 8) + resourceStream.read();

                for (int i = 0; i < skipCount; ++i) {
                    int blockSize = (resourceStream.read() << 24) + (resourceStream.read() << 16) + (resourceStream.read() << 8) + resourceStream.read();
                    resourceStream.skip(blockSize);
                }

                int levelSize = (resourceStream.read() << 24) + (resourceStream.read() << 16) + (resourceStream.read() << 8) + resourceStream.read();
                loadStep = 10;
            } else if (loadStep < 15) {
                System.gc();
                // A leading byte of 1 means the tile sheet image is embedded. Otherwise a resource
                // name follows and the image is read from that resource.
                boolean embedded = readNumber(resourceStream, 0) == 1;
                byte[] imageData;
                if (embedded) {
                    imageData = readByteArray(resourceStream, 2);
                } else {
                    String path = "/" + readUtf8String(resourceStream, 1);
                    InputStream imageStream = path.getClass().getResourceAsStream(path);
                    imageData = readByteArray(imageStream, 2);
                    imageStream.close();
                    imageStream = null;
                }

                tileSheet = Image.createImage(imageData, 0, imageData.length);
                loadStep = 15;
            } else if (loadStep < 32) {
                System.gc();
                mapWidth = readNumber(resourceStream, 1);
                mapHeight = readNumber(resourceStream, 1);
                tileSize = readNumber(resourceStream, 1);
                readNumber(resourceStream, 1);
                tileShift = 0;
                // Counts shifts until 1 << tileShift equals tileSize, so tileSize must be a power
                // of two.
                for (int shift = 1; shift != tileSize; shift <<= 1) {
                    ++tileShift;
                }

                // In Java & binds looser than +, so this rounds 128 + 2*tileSize down to a
                // multiple of tileSize. 16-pixel tiles give 160 wide and 128 high; 8-pixel tiles
                // give 144 by 120.
                viewBufferWidth = 128 + tileSize * 2 & ~(tileSize - 1);
                viewBufferHeight = 104 + tileSize * 2 & ~(tileSize - 1);
                System.gc();
                sheetColumns = tileSheet.getWidth() >> tileShift;
                // The camera may scroll to the map's pixel size minus the 128x104 view.
                GameWorld.maxScrollX = (short) ((mapWidth << tileShift) - 128);
                GameWorld.maxScrollY = (short) ((mapHeight << tileShift) - 104);
                GameWorld.mapCols = mapWidth;
                GameWorld.mapRows = mapHeight;
                GameWorld.tileSize = tileSize;
                GameWorld.tileShift = tileShift;
                loadStep = 32;
            } else if (loadStep < 50) {
                System.gc();
                int tileCount = mapWidth * mapHeight;
                mapTiles = readBytes(resourceStream, tileCount);
                loadStep = 50;
                System.gc();
            } else if (loadStep < 86) {
                loadProto();
                // Header counts: entries, regions, nodes, an ignored short, and the largest entry
                // index that can be a node, which sizes entryNode.
                int entryCount = readNumber(resourceStream, 1);
                GameWorld.entities = new Actor[entryCount];
                int regionCount = readNumber(resourceStream, 1);
                int nodeCount = readNumber(resourceStream, 1);
                readNumber(resourceStream, 1);
                int maxEntryIndex = readNumber(resourceStream, 1);
                GameWorld.regions = new short[regionCount][4];
                GameWorld.regionEdgeCount = new byte[regionCount];
                GameWorld.regionEdges = new byte[regionCount][];
                GameWorld.edgeOpen = new boolean[nodeCount];
                GameWorld.nodeX = new short[nodeCount];
                GameWorld.nodeY = new short[nodeCount];
                GameWorld.edgeA = new byte[nodeCount];
                GameWorld.edgeB = new byte[nodeCount];
                GameWorld.entryNode = new byte[maxEntryIndex + 1];
                byte regionIndex = 0;
                byte nodeIndex = 0;
                mapEntries = new short[entryCount][5];
                scratchBuffer = new byte[5000];
                scratchLength = 0;

                for (int entry = 0; entry < entryCount; ++entry) {
                    int length = readNumber(resourceStream, 0);
                    // Negative lengths mark graph records instead of objects. -128 is a region
                    // with its edge count and bounding box {x1, y1, x2, y2}. Any other negative
                    // value is a node with a position and the two regions it joins; -127 also
                    // flags the node. entryNode maps the entry index to its node index.
                    if (length < 0) {
                        if (length == -128) {
                            int edgeCount = readNumber(resourceStream, 0);
                            GameWorld.regionEdges[regionIndex] = new byte[edgeCount];
                            GameWorld.regions[regionIndex][0] = (short) readNumber(resourceStream, 1);
                            GameWorld.regions[regionIndex][1] = (short) readNumber(resourceStream, 1);
                            GameWorld.regions[regionIndex][2] = (short) readNumber(resourceStream, 1);
                            GameWorld.regions[regionIndex][3] = (short) readNumber(resourceStream, 1);
                            ++regionIndex;
                        } else {
                            GameWorld.nodeX[nodeIndex] = (short) readNumber(resourceStream, 1);
                            GameWorld.nodeY[nodeIndex] = (short) readNumber(resourceStream, 1);
                            GameWorld.edgeA[nodeIndex] = (byte) readNumber(resourceStream, 0);
                            GameWorld.edgeB[nodeIndex] = (byte) readNumber(resourceStream, 0);
                            if (length == -127) {
                                GameWorld.edgeOpen[nodeIndex] = true;
                            }

                            GameWorld.entryNode[entry] = nodeIndex;
                            ++nodeIndex;
                        }

                        GameWorld.entities[entry] = null;
                    } else {
                        int protoId = readNumber(resourceStream, 0);
                        int typeFlags = readNumber(resourceStream, 0);
                        // As with shared actors, the length includes the id and flag bytes, minus
                        // 2 more when explicit flags follow.
                        length -= 2;
                        short flags;
                        if ((typeFlags & -128) != 0) {
                            flags = (short) readNumber(resourceStream, 1);
                            length -= 2;
                        } else {
                            flags = Actor.prototypes[protoId][0];
                        }

                        // Objects with flag 8192 are not built now: their raw bytes are appended
                        // to scratchBuffer and located through mapEntries.
                        if ((flags & 8192) != 0) {
                            // 延迟创建的对象：只保存原始数据
                            mapEntries[entry][0] = flags;
                            mapEntries[entry][1] = (short) protoId;
                            mapEntries[entry][2] = (short) typeFlags;
                            mapEntries[entry][3] = (short) scratchLength;
                            mapEntries[entry][4] = (short) length;
                            resourceStream.read(scratchBuffer, scratchLength, length);
                            scratchLength += length;
                        } else {
                            byte[] data = new byte[length];
                            resourceStream.read(data, 0, length);
                            // Prototype entry 7 chooses the class: 0 Unit, 1 Chaser, anything else
                            // plain Actor.
                            if (Actor.prototypes[protoId][7] == 0) {
                                GameWorld.entities[entry] = new Unit();
                            } else if (Actor.prototypes[protoId][7] == 1) {
                                GameWorld.entities[entry] = new Chaser();
                            } else {
                                GameWorld.entities[entry] = new Actor();
                            }

                            GameWorld.entities[entry].linkIndex = (short) entry;
                            GameWorld.entities[entry].flags = flags;
                            GameWorld.entities[entry].loadData(data, 0, length, protoId, typeFlags);
                            data = null;
                            // A kind 10 object with flag 4096 becomes GameWorld.currentObjective. If
                            // several match, the last one read wins.
                            if (GameWorld.entities[entry].kind == 10 && (GameWorld.entities[entry].flags & 4096) != 0) {
                                GameWorld.currentObjective = GameWorld.entities[entry];
                            }
                        }
                    }
                }

                // Copies only the used part of the 5000-byte staging area, then frees it.
                dataBuffer = new byte[scratchLength];
                System.arraycopy(scratchBuffer, 0, dataBuffer, 0, scratchLength);
                scratchBuffer = null;
                System.gc();

                // Fills each region's node list, using regionEdgeCount as the fill counter. Every
                // node is appended to both regions it joins, so each region's stored edge count
                // must equal the number of nodes that touch it. Example: a node joining regions 0
                // and 2 is added to both lists.
                for (byte node = 0; node < nodeCount; ++node) {
                    byte regionA = GameWorld.edgeA[node];
                    GameWorld.regionEdges[regionA][GameWorld.regionEdgeCount[regionA]] = node;
                    ++GameWorld.regionEdgeCount[regionA];
                    byte regionB = GameWorld.edgeB[node];
                    GameWorld.regionEdges[regionB][GameWorld.regionEdgeCount[regionB]] = node;
                    ++GameWorld.regionEdgeCount[regionB];
                }

                loadStep = 86;
            } else if (loadStep < 95) {
                // Label texts that drawSpritesAndLabels shows above kind 3 actors, indexed by
                // attributes[7].
                int nameCount = readNumber(resourceStream, 1);
                GameWorld.stageTexts = new String[nameCount];
                for (int i = 0; i < nameCount; ++i) {
                    GameWorld.stageTexts[i] = readUtf8String(resourceStream, 1);
                }

                resourceStream.close();
                resourceStream = null;
                System.gc();
                loadStep = 95;
            } else if (loadStep < 99) {
                GameWorld.reset();
                loadStep = 100;
            }
        }
    }

    /**
     * 读取小端序整数
     */
    static int readLittleEndianInt(byte[] data, int offset) {
        // Assembles a 32-bit int from four bytes, least significant first: {1, 0, 0, 0} gives 1.
        return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset] & 255;
    }

    /**
     * 从存储中加载高分
     */
    void loadScores(int count) {
        // Reads count little-endian ints from record store "SCORE". If the record is missing or
        // shorter than count * 4 bytes, every score becomes 1000; for 8 stages, 32 bytes are
        // needed.
        byte[] record = readRecord("SCORE", 1);
        highScores = new int[count];
        int offset = 0;
        boolean useDefaults = record == null || record.length < count * 4;
        for (int i = 0; i < highScores.length; ++i) {
            if (useDefaults) {
                highScores[i] = 1000;
            } else {
                highScores[i] = readLittleEndianInt(record, offset);
                offset += 4;
            }
        }

    }

    /**
     * 保存高分到存储
     */
    void saveScores() {
        // Writes the inverse of readLittleEndianInt: byte i*4 holds the lowest 8 bits of score i.
        if (highScores == null) {
            return;
        }

        byte[] record = new byte[highScores.length * 4];
        for (int i = 0; i < highScores.length; ++i) {
            int offset = i << 2;
            record[offset] = (byte) (highScores[i] & 255);
            record[offset + 1] = (byte) ((highScores[i] & 0xff00) >> 8);
            record[offset + 2] = (byte) ((highScores[i] & 16711680) >> 16);
            record[offset + 3] = (byte) ((highScores[i] & -16777216) >> 24);
        }

        writeRecord("SCORE", 1, record, 0, record.length);
    }

    /**
     * 记录分数，刷新最高分时返回 true
     */
    boolean recordScore(int score, int level, int stage, boolean special) {
        if (special) {
            return false;
        } else {
            for (int i = 0; i < level; ++i) {
                stage += stageIds[i].length;
            }

            if (highScores[stage] > score) {
                return false;
            } else {
                highScores[stage] = score;
                return true;
            }
        }
    }

    /**
     * 写入记录
     */
    void writeRecord(String name, int recordId, byte[] data, int offset, int length) {
        // Opens or creates the store and appends empty records until recordId exists; record ids
        // start at 1 and setRecord needs an existing id. Any failure is ignored.
        if (name != null && recordId > 0) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                if (store.getNumRecords() < recordId) {
                    while (store.addRecord(null, 0, 0) < recordId) {
                    }
                }

                store.setRecord(recordId, data, offset, length);
                store.closeRecordStore();
                store = null;
            } catch (Exception e) {
            }

        }
    }

    /**
     * 读取记录
     */
    byte[] readRecord(String name, int recordId) {
        // Checks the store list first, so a store that was never written returns null without
        // being created. A failing read also returns null.
        if (name != null && recordId > 0) {
            String[] stores = RecordStore.listRecordStores();
            boolean found = false;
            if (stores != null) {
                for (int i = 0; i < stores.length; ++i) {
                    if (stores[i].compareTo(name) == 0) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                return null;
            } else {
                byte[] data = null;

                try {
                    RecordStore store = RecordStore.openRecordStore(name, false);
                    data = store.getRecord(recordId);
                    store.closeRecordStore();
                    store = null;
                } catch (Exception e) {
                }

                return data;
            }
        } else {
            return null;
        }
    }

    /**
     * 绘制帮助文本
     */
    void drawHelpText(Graphics gfx) {
        // Six help pages, selected by helpPage 0..5. The triangles show whether a page exists
        // above or below.
        gfx.setClip(0, 0, 128, 128);
        DirectGraphics dg = DirectUtils.getDirectGraphics(gfx);
        switch (helpPage) {
            case 0: {
                gfx.drawString("-游戏简介-", 64, 28, 17);
                gfx.drawString("恐怖分子又在行动", 64, 41, 17);
                gfx.drawString("了，彩虹反恐特警", 64, 54, 17);
                gfx.drawString("队将要和他们展开", 64, 67, 17);
                gfx.drawString("较量。合理的策略", 64, 80, 17);
                gfx.drawString("，迅速的行动，隐", 64, 93, 17);
                dg.fillTriangle(64, 111, 62, 108, 66, 108, -1);
                break;
            }
            case 1: {
                gfx.drawString("秘的潜入，精确的", 64, 28, 17);
                gfx.drawString("打击，相信特警队", 64, 41, 17);
                gfx.drawString("在你的领导下一定", 64, 54, 17);
                gfx.drawString("不负众望！", 64, 67, 17);
                dg.fillTriangle(64, 23, 62, 25, 66, 25, -1);
                dg.fillTriangle(64, 111, 62, 108, 66, 108, -1);
                break;
            }
            case 2: {
                gfx.drawString("-游戏规则-", 64, 28, 17);
                gfx.drawString("完成关卡指定的任", 64, 41, 17);
                gfx.drawString("务。", 64, 54, 17);
                gfx.drawString("", 64, 67, 17);
                gfx.drawString("-操作方法-", 64, 80, 17);
                gfx.drawString("移动光标", 64, 93, 17);
                dg.fillTriangle(64, 23, 62, 25, 66, 25, -1);
                dg.fillTriangle(64, 111, 62, 108, 66, 108, -1);
                break;
            }
            case 3: {
                gfx.drawString("方向键或2,4,6,8", 64, 28, 17);
                gfx.drawString("开门,开火或行动", 64, 41, 17);
                gfx.drawString("5", 64, 54, 17);
                gfx.drawString("扔手雷", 64, 67, 17);
                gfx.drawString("3 或 9", 64, 80, 17);
                gfx.drawString("扔闪光弹", 64, 93, 17);
                dg.fillTriangle(64, 23, 62, 25, 66, 25, -1);
                dg.fillTriangle(64, 111, 62, 108, 66, 108, -1);
                break;
            }
            case 4: {
                gfx.drawString("1 或 7", 64, 28, 17);
                gfx.drawString("使用匕首", 64, 41, 17);
                gfx.drawString("0", 64, 54, 17);
                gfx.drawString("", 64, 67, 17);
                gfx.drawString("-客服电话-", 64, 80, 17);
                gfx.drawString("010-55500000", 64, 93, 17);
                dg.fillTriangle(64, 23, 62, 25, 66, 25, -1);
                dg.fillTriangle(64, 111, 62, 108, 66, 108, -1);
                break;
            }
            case 5: {
                gfx.drawString("-客服网址-", 64, 28, 17);
                gfx.drawString("http://www.", 64, 41, 17);
                gfx.drawString("service.example", 64, 54, 17);
                gfx.drawString("-客服email-", 64, 67, 17);
                gfx.drawString("help@", 64, 80, 17);
                gfx.drawString("service.example", 64, 93, 17);
                dg.fillTriangle(64, 23, 62, 25, 66, 25, -1);
            }
        }

    }

    /**
     * 绘制感谢文本
     */
    void drawThanksText(Graphics gfx) {
        // Closing text shown in subState 6 after the last story stage.
        drawTitleBar(gfx, "祝贺你！", false, 105);
        gfx.drawString("谢谢，队员们，你", 64, 28, 17);
        gfx.drawString("们用勇气和实力粉", 64, 41, 17);
        gfx.drawString("碎了恐怖分子的威", 64, 54, 17);
        gfx.drawString("胁。", 64, 67, 17);
    }

    /**
     * 绘制特殊模式文本
     */
    void drawSpecialModeText(Graphics gfx) {
        drawTitleBar(gfx, "特别", false, 70);
        gfx.drawString("特别模式中", 64, 40, 17);
        gfx.drawString("只能使用匕首", 64, 52, 17);
        gfx.drawString("和手雷,", 64, 64, 17);
        gfx.drawString("不能射击!", 64, 76, 17);
        gfx.drawString(" ", 64, 88, 17);
        drawSideArrows(gfx, true, true);
    }

    /**
     * 绘制结果屏幕
     */
    void drawResultScreen(Graphics gfx) {
        gfx.setClip(0, 0, 128, 128);
        drawTitleBar(gfx, reportTitles[1], false, 70);
        DirectGraphics dg = DirectUtils.getDirectGraphics(gfx);
        if (helpPage != 0) {
            gfx.setColor(64767);
            gfx.setFont(boldSmallFont);
            gfx.drawString("行动队", 15, 30, 20);
            int stageOffset = 0;
            for (int i = 0; i < levelIndex; ++i) {
                stageOffset += stageIds[i].length;
            }

            // Same flattening as recordScore. The screen is drawn before select runs recordScore,
            // so "previous best" still shows the old record.
            int scoreIndex = stageOffset + stageIndex;
            if (!specialMode) {
                gfx.drawString("此前最高得分:" + highScores[scoreIndex], 15, 76, 20);
                gfx.drawString("你的分数:" + GameWorld.scoreTotals[2], 15, 90, 20);
            }

            gfx.setColor(11908533);
            gfx.setFont(smallFont);
            gfx.drawLine(13, 42, 117, 42);
            gfx.drawString("生存人数", 17, 45, 20);
            gfx.drawString("剩余体力", 17, 59, 20);
            gfx.drawString(Unit.unitCount + "", 116, 45, 24);
            gfx.drawString(GameWorld.totalHealth + "", 116, 59, 24);
            dg.fillTriangle(64, 23, 62, 26, 66, 26, -1);
        } else {
            gfx.setColor(64767);
            gfx.setFont(boldSmallFont);
            gfx.drawString("过关时间", 15, 25, 20);
            gfx.drawString("杀敌数", 15, 38, 20);
            if (GameWorld.scoreTotals[0] > 0) {
                if (GameWorld.scoreTotals[0] > 1) {
                    gfx.drawString(missionMessages[0], 15, 93, 20);
                } else {
                    gfx.drawString(missionMessages[0], 15, 93, 20);
                }
            } else if (GameWorld.scoreTotals[1] > 0) {
                if (GameWorld.scoreTotals[1] > 1) {
                    gfx.drawString(missionMessages[1], 15, 93, 20);
                } else {
                    gfx.drawString(missionMessages[1], 15, 93, 20);
                }
            }

            gfx.setColor(11908533);
            gfx.setFont(smallFont);
            // The stage time is shown as m:ss, with a leading zero added below 10 seconds: 125
            // seconds becomes "2:05".
            if (GameWorld.elapsedSeconds % 60L < 10L) {
                gfx.drawString(GameWorld.elapsedSeconds / 60L + ":0" + GameWorld.elapsedSeconds % 60L, 116, 25, 24);
            } else {
                gfx.drawString(GameWorld.elapsedSeconds / 60L + ":" + GameWorld.elapsedSeconds % 60L, 116, 25, 24);
            }

            // The total kill count is the sum of the three kill types listed below it.
            gfx.drawString(GameWorld.bonusCounts[0] + GameWorld.bonusCounts[1] + GameWorld.bonusCounts[2] + "", 116, 38, 24);
            gfx.drawLine(13, 51, 117, 51);
            gfx.drawString("普通", 17, 53, 20);
            if (GameWorld.bonusCounts[1] > 1) {
                gfx.drawString("暗杀", 17, 67, 20);
            } else {
                gfx.drawString("暗杀", 17, 67, 20);
            }

            if (GameWorld.bonusCounts[2] > 1) {
                gfx.drawString("爆头", 17, 81, 20);
            } else {
                gfx.drawString("爆头", 17, 81, 20);
            }

            gfx.drawString(GameWorld.bonusCounts[0] + "", 116, 53, 24);
            gfx.drawString(GameWorld.bonusCounts[1] + "", 116, 67, 24);
            gfx.drawString(GameWorld.bonusCounts[2] + "", 116, 81, 24);
            if (GameWorld.scoreTotals[0] > 0) {
                gfx.drawString(GameWorld.scoreTotals[0] + "", 116, 93, 24);
            } else if (GameWorld.scoreTotals[1] > 0) {
                gfx.drawString(GameWorld.scoreTotals[1] + "", 116, 93, 24);
            }

            dg.fillTriangle(64, 110, 62, 107, 66, 107, -1);
        }

    }
}
