/*
 * Runs a keypad game for a 120 by 160 pixel MIDlet screen, keeping all of its state in static
 * fields of one class: lifecycle, resources, fonts, sprites, tile maps, menus, dialogs, store,
 * high scores and play. paintGame, updateGame, handleKeyEvent and handleSoftKey are the entry
 * points for drawing, ticking and input. Each of them routes first to an open dialog (dialogMode)
 * and otherwise by screen mode: 1 loading, 2 title scene, 3 play. Assets load on first use through
 * require* methods that turn a resource id into a slot, and staged loading jobs swap title and
 * level assets one step per frame. Two maps share one set of accessors through mapIndex (0 title,
 * 1 level), so the right map must be selected before map or object queries. Settings, progress and
 * scores persist in three record stores.
 */
package unnamed;

import platform.MidletBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field and method is static, so the running game is one global state shared by
 * drawing, ticking and key handling. The single instance exists for the MIDlet lifecycle and
 * becomes reachable through instance after initInstance.
 */
public final class CNM extends MIDlet {
    private static Random random = new Random();
    /**
     * Set by initInstance on the first startGame call; quit dereferences it, so it is null before
     * then.
     */
    public static CNM instance;
    /**
     * Created once by startGame and null before that, which is why pauseApp and destroyApp check
     * it before forwarding.
     */
    public static GameCanvas gameCanvas;
    /**
     * Which screen is painted, ticked and fed keys: 1 staged loading, 2 title scene, 3 gameplay.
     * Read through getGameMode and written through setGameMode.
     */
    private static int screenMode;
    public static int currentLevel;
    /**
     * Set only when showFinalEnding unlocks the bonus for the first time, so that after the ending
     * dialog continueLevelFlow opens the bonus text once instead of the title.
     */
    private static boolean finalEnding;
    /**
     * Which overlay is open: 0 none, 1 end-of-game message, 2 nickname entry, 3 plain dialog.
     * While it is non-zero the overlay takes keys and ticks in place of the screen below, and
     * handleDialogAction decides what follows when it closes.
     */
    private static int dialogMode;
    private static boolean soundActive;

    /**
     * One flag per sound id 49..63, stored at id minus 49. markSound sets a slot and unmarkSound
     * clears it; nothing in this class plays audio.
     */
    private static final int[] soundFlags = new int[15];
    /**
     * Three bands of nine for sprite slots 0..8: [i] holds the first four bytes of the resource (0
     * while unloaded), [9+i] the decoded width and [18+i] the decoded height.
     */
    private static int[] spriteInfo = new int[27];
    private static Image[] sprites = new Image[9];

    /**
     * Five bands of six for font slots 0..5 (resource ids 36..41): [i] kind, -1 for a system font,
     * -3 for a bitmap font, 0 while unset; [6+i] extra spacing between glyphs; [12+i] baseline;
     * [18+i] color for system fonts; [24+i] the image set that holds bitmap glyphs.
     */
    private static int[] fontInfo = new int[30];
    /**
     * Per bitmap font, the pixel width of each glyph frame; null means every glyph takes the full
     * image-set cell width.
     */
    private static final byte[][] fontWidths = new byte[6][];
    /**
     * Per bitmap font, maps character code minus 32 to a glyph frame, with -1 for characters that
     * have no glyph; null means that offset is itself the frame number.
     */
    private static final byte[][] fontGlyphIndex = new byte[6][];
    private static final Font[] fonts = new Font[6];
    // An entry "file:n" selects the n-th chunk of a packed resource file.
    private static final String[] resourcePaths = { "/a:3",
        "/a:2", "/a:1", "/b:6", "/c:2", "/d:2", "/e:2", "/f", "/b:2", "/b:3",
        "/b:4", "/g:10", "/g:8", "/g:12", "/g:0", "/g:16", "/g:2", "/g:14",
        "/g:4", "/g:18", "/g:22", "/g:6", "/g:20", "/b:5", "/g:11", "/g:9",
        "/g:13", "/g:1", "/g:17", "/g:3", "/g:15", "/g:5", "/g:19", "/g:23",
        "/g:7", "/g:21", "", "", "", "", "", "", "/a:0", "/c:0", "/c:1", "/d:0",
        "/d:1", "/e:0", "/e:1", "/sfx/Title.mid", "/sfx/Accept.mid",
        "/sfx/Toggle.mid", "/sfx/Bonus.mid", "/sfx/Bonus1.mid",
        "/sfx/Bonus2.mid", "/sfx/Bonus3.mid", "/sfx/Bounce.mid",
        "/sfx/Die.mid", "/sfx/GameOver.mid", "/sfx/GetReady.mid",
        "/sfx/Jump.mid", "/sfx/Kill.mid", "/sfx/LevelEnd.mid", "/sfx/Throw.mid", "/b:0",
        "/b:1" };
    /**
     * Tileset 0 is cut from its sprite as one column of 76 rows, so each tile is the full sprite
     * width and one seventy-sixth of its height.
     */
    public static final int[] TILE_ROWS = { 76 };
    public static final int[] TILE_COLUMNS = { 1 };
    private static byte[] glyphWidthData;
    private static byte[] glyphIndexData;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean bonusUnlocked;
    /**
     * Per animation slot (resource id minus 23), pairs of shorts: a sequence's length, then where
     * its frames start in animationFrames.
     */
    private static final short[][] animationSequences = new short[13][];
    /**
     * Per animation slot, the concatenated frame numbers that the sequence pairs index into.
     */
    private static final byte[][] animationFrames = new byte[13][];
    /**
     * Three bands of fifteen for image set slots 0..14 (resource ids 8..22): [i] the header int, 0
     * while unloaded; [15+i] the cell width and [30+i] the cell height from the set's header.
     */
    private static final int[] imageInfo = new int[45];
    /**
     * Four shorts per frame: width, height, then the x and y offsets of the frame's anchor point,
     * which drawFrame subtracts from the draw position.
     */
    private static final short[][] imageFrames = new short[15][];
    /**
     * One tag per block of frames read from the set; findFrameIndex uses the position of a tag to
     * pick its block.
     */
    private static final int[][] frameTags = new int[15][];
    private static final Image[][] frameImages = new Image[15][];
    /**
     * Tileset 0 only, laid out as [0] resource header, [1] columns, [2] rows, [3] tile width, [4]
     * tile height, [5] the sprite slot that holds the tiles.
     */
    private static final int[] tileInfo = new int[6];
    private static boolean musicActive;
    /**
     * Selects which of the two camera records the camera methods read and write; map 0 is paired
     * with slot 0 and map 1 with slot 1 wherever the map is switched.
     */
    private static int cameraSlot;
    /**
     * Camera centre per slot in world units, eased toward targetXs and targetYs by smoothCamera.
     */
    private static int[] cameraYs = new int[2];
    private static int[] cameraXs = new int[2];
    private static int[] targetXs = new int[2];
    private static int[] targetYs = new int[2];
    /**
     * Per slot, the object getCameraX and getCameraY clamp around, or null for none.
     */
    private static GameObject[] cameraTargets = new GameObject[2];

    /**
     * Key-code sequences for the three cheats, matched one key at a time against the raw key
     * passed to checkCheatCodes.
     */
    private static final int[][] CHEAT_CODES = { { 52, 54, 51, 54, 54, 51,
            51 }, { 53, 51, 56, 51, 53, 55 }, { 50, 52, 52, 57, 52, 54 } };
    private static final String[] CHEAT_NAMES = { "God Mode", "All Levels",
        "Win Level" };
    /**
     * Only the first two cheats toggle; the third acts once and keeps no state.
     */
    private static final boolean[] cheatOn = new boolean[2];
    /**
     * How many keys of each cheat sequence have matched so far; any key that breaks a sequence
     * resets its count to 0.
     */
    private static final int[] cheatProgress = new int[3];
    /**
     * The cheat whose banner drawCheatMessage shows; read only while cheatTimer is positive.
     */
    private static int cheatIndex = -1;
    private static int cheatTimer;
    /**
     * Which panel the title scene uses once the walker arrives: 1 title, 2 menu, 3 start new game,
     * 4 resume, 5 exit, 6 about, 7 text, 8 scores.
     */
    private static int subMode;
    public static GameObject player;
    /**
     * World x the title-scene walker heads for; panels stay hidden and keys are ignored until the
     * walker is within two tiles of it.
     */
    public static int scrollTarget;
    /**
     * 1 while a game is in progress. It decides whether Continue appears in the main menu and
     * whether play updates, drawing and keys run.
     */
    public static int gameState;
    /**
     * Within play: 0 playing, 1 level summary, 2 store.
     */
    public static int playState;
    public static int stage;
    /**
     * Highest level index begun. It is the only value written to the save record, and the level
     * menu offers levels 0 through this one.
     */
    private static int maxStage;
    /**
     * The player created by placeMapObjects from the level map's spawn cell; the title scene uses
     * player instead.
     */
    public static GameObject spawnedPlayer;
    /**
     * Remaining and total pickups per item id 6..11, stored at id minus 6 and counted while the
     * level map is placed; null outside a game.
     */
    public static int[] itemCounts;
    public static int[] itemTotals;
    public static int lives;
    public static int snails;
    public static int coins;
    public static int score;
    public static final int[] DEFAULT_SCORES = { 5000, 2500, 1000 };
    public static final String[] DEFAULT_NAMES = { "Ace", "Bolt", "Nova" };
    private static final int[] highScores = new int[3];
    private static final String[] highScoreNames = new String[3];
    /**
     * Staged loading: loadingType picks the job, loadIndex is the next step to run, loadCount is
     * the job's step count and loadTarget is the screen mode entered when the job ends.
     */
    private static int loadingType;
    private static int loadIndex;
    private static int loadCount;
    private static int loadTarget;
    /**
     * Set once a loading frame has been painted, so the work steps run only after the progress
     * text has been drawn.
     */
    private static boolean loadDone;
    private static final String[] MENU_ITEMS = { "Continue", "New Game", "Bonus",
        "Scores", "Help", "About", "Exit" };
    /**
     * Menu ids for MENU_ITEMS in order. activateMenuItem switches on the id rather than the
     * visible position, so hidden entries do not shift the actions.
     */
    private static final byte[] menuIdTable = { 0, 1, 2, 3, 4, 5, 6 };
    private static final String[] levelLabels = { "Level 1", "Level 2",
        "Level 3", "Level 4", "Level 5", "Level 6" };
    /**
     * Every level entry has id 7; activateMenuItem takes the level number from the selected
     * position instead.
     */
    private static final byte[] levelIds = { 7, 7, 7, 7, 7, 7 };
    /**
     * 0 main menu, 2 level select; drawMenu also has a title for 1.
     */
    public static int menuType;
    private static String[] menuLabels;
    private static byte[] menuIds;
    public static int menuIndex;
    /**
     * Animated position in 1/256 of a row. It trails menuIndex << 8 and scrollMenu closes the gap,
     * which drawMenu turns into sliding labels.
     */
    public static int menuScroll;
    public static final String[] ITEM_DESCRIPTIONS = {
        "This is a coin. Collect any coins you see so that you can spend them at the store later. Gold coins are worth much more, but are hard to find.",
        "The beetle rules the grasses. Jump on him twice to get rid of him for good.",
        "This flashing star is a token. You will need to collect 5 tokens on order to move on to the next level.",
        "These killer snails are your secret weapon. Use the 5 key to throw them at your enemies.",
        "This is a trampoline. You can you use it to get to places not reachable by any other means.",
        "These pesky birds will try to drop eggs on your head. To eliminate them jump on their back or throw a snail at them.",
        "You are entering the mean hedgehog territory. Jumping on him won't do any good, so you must use other means to eliminate him.",
        "Here is the store where you can spend the coins you have collected. Use the # to enter the store.",
        "Here the spider is master. You never know when and where he will descend down his web. Snails are your only line of defense.",
        "These round colorful balls are a reward for your hard work. You will find the ones worth most in the hardest to reach places.",
        "The strawberry is a life giving fruit. When battles with enemies have taken a toll on you, a strawberry will replenish your health.",
        "This is Jump Potion. Drink it and you will jump like never before. There are many places which you can not get to without it.",
        "This is a Power Potion. Ones you consume it, you will have the ability to rollover your enemies. Use the * to toggle the ability on/off.",
        "This is where the level ends. If you have collected all the Tokens you may go on. If not, you must go back and find the rest.",
        "Small creatures such as you most definitely don't swim.",
        "If you think there are places you can not get to, think again. Find a way, and you will be rewarded.",
        "Here is a little something green which will give you great speed. Unfortunately it works only for a limited time.",
        "If you eat this red piece of trash you'll be slower then a turtle. Thankfully it passes.",
        "You haven't been here yet. The creatures here are quite different so expect the unexpected.",
        "I know, you're probably sick and tired of walking around this swamp. By the way, does it realy look like a swamp?",
        "You're probably thinking why such a small creature is jumping and running around jungles, swamps and cliffs. Simple - for glory, beer and the girls.",
        "It's stupid, but you must enter the store while jumping." };
    /**
     * 0 for the title map, 1 for the level map. Each per-map array below holds both, and every map
     * accessor reads the one selected here.
     */
    public static int mapIndex;
    private static int[] mapWidths = new int[2];
    private static int[] mapHeights = new int[2];
    /**
     * Sprite slot of each map's background, set to 4 plus the background number in loadMap.
     */
    public static int[] mapResourceIds = new int[2];
    /**
     * Four bytes per distinct cell value: [0] tile to draw plus one (0 draws nothing), [1] flags,
     * [2] object type, [3] parameter.
     */
    private static byte[][] mapAttrs = new byte[2][];
    /**
     * One byte per cell, row-major, width times height; each byte selects a record in mapAttrs.
     */
    private static byte[][] mapTiles = new byte[2][];
    /**
     * Characters cycled by each keypad digit 0..9 during nickname entry; the first press gives the
     * first character of the group.
     */
    private static final String[] NAME_CHARS = { " 0", ".,1", "ABC2", "DEF3",
        "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    private static int nameMaxLength;
    private static StringBuffer nameBuffer;
    private static int nameCursor;
    /**
     * Ticks since the last digit key; past 12 the cursor moves on and commits the character under
     * it.
     */
    private static int nameIdleTicks;
    /**
     * Free-running tick count that drives the cursor blink.
     */
    private static int nameTicks;
    private static int tilesetIndex;
    private static int mapCols;
    private static int mapRows;
    private static byte[] mapCells;
    /**
     * The current map's attribute records; drawTileLayer reads byte 0 of each as the tile to draw.
     */
    private static byte[] tileLookup;
    private static int lineHeight;
    private static int scrollSpeed;
    private static String[] aboutLines;
    private static int aboutLine;
    private static int aboutScroll;
    private static int aboutTicks;
    /**
     * 0 single-page message, 2 paged dialog, 4 nickname entry; handleDialogSoftKey also checks for
     * 3.
     */
    private static int dialogKind;
    private static String dialogTitle;
    private static int dialogFont;
    private static String[] dialogLines;
    /**
     * Pages still to be shown. The page on screen has already been removed, and null means none
     * are left.
     */
    private static String[] dialogPages;
    private static String dialogLeftButton;
    private static String dialogRightButton;
    private static int scoreRowHeight;
    private static int scoreMode;
    private static final String[] STORE_ITEMS = { "Food", "Power",
        "Speed", "Life", "Jump", "Snail" };
    private static final byte[] storeKinds = { 0, 0, 0, 0, 0, 0 };
    private static final byte[] storeIds = { 0, 1, 2, 3, 4, 5 };
    public static int storeIndex;
    public static int storeScroll;
    private static int textLineHeight;
    private static int textScrollStep;
    private static String textTitle;
    private static String[] textLines;
    /**
     * Scroll offset in 1/256 pixels, clamped by scrollTextBy against the text height minus the
     * panel height.
     */
    private static int textScroll;
    /**
     * Up to eight short-lived texts drawn at world positions, kept in parallel arrays packed at
     * the front, with floatingCount live entries.
     */
    private static String[] floatingTexts;
    private static int floatingCount;
    private static int[] floatingTimers;
    private static int[] floatingY;
    private static int[] floatingX;
    /**
     * Fixed pool of 16 objects: the first projectileCount are live and the rest are parked for
     * reuse.
     */
    private static GameObject[] projectiles;
    private static int projectileCount;
    /**
     * Objects placed from item, level-end and type-129 cells. The array doubles when full, and
     * nearObjects holds the ones close to the player each tick.
     */
    private static GameObject[] activeObjects;
    private static int activeCount;
    private static GameObject[] nearObjects;
    private static int nearCount;
    /**
     * Objects from type-254 cells, grown like activeObjects; visibleObjects holds the ones near
     * the player each tick.
     */
    private static GameObject[] liveObjects;
    private static int liveCount;
    private static GameObject[] visibleObjects;
    private static int visibleCount;
    /**
     * Guards the one-time initInstance call in startGame.
     */
    private boolean initialized;

    /**
     * Publishes this MIDlet as instance, which quit needs in order to call destroyApp.
     */
    public void initInstance() {
        instance = this;
    }

    /**
     * Registers with MidletBridge before any lifecycle call arrives, so the bridge can route
     * startup and state changes to this object.
     */
    public CNM() {
        MidletBridge.midlet = this;
    }

    /**
     * Startup is handed to the bridge's lifecycle handler; the game itself is built in startGame.
     */
    public void startApp() {
        MidletBridge.lifecycle.onStart();
    }

    /**
     * Pausing also writes the save record, so progress survives if the application is stopped
     * while paused.
     */
    public final void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.pause();
        }

        saveGame();
    }

    /**
     * The canvas is stopped before saving, then the bridge is asked for state 4; the unconditional
     * flag is not read.
     */
    public final void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            gameCanvas.stop();
        }

        saveGame();
        MidletBridge.changeState(4);
    }

    /**
     * The first call builds everything in order: settings and high scores from storage, saved
     * progress, then the main menu with Continue preselected only when a game is active, then the
     * start-up loading job, which is queued before the canvas starts ticking. Later calls only
     * show the existing canvas again and resume it.
     */
    public void startGame() {
        if (!initialized) {
            initialized = true;
            initInstance();
        }

        if (gameCanvas == null) {
            loadSettings();
            loadHighScoresRecord();
            loadGame();
            setMenuType(0);
            selectMenuId(isGameActive() ? 0 : 1);
            startLoading(2, 0);
            gameCanvas = new GameCanvas();
            MidletBridge.setCurrent(Display.getDisplay(this), gameCanvas);
            gameCanvas.start();
        } else {
            MidletBridge.setCurrent(Display.getDisplay(this), gameCanvas);
            gameCanvas.resume();
        }
    }

    /**
     * Goes through the same stop-and-save path as a platform destroy, then asks the bridge for
     * state 4 again.
     */
    public static final void quit() {
        instance.destroyApp(false);
        MidletBridge.changeState(4);
    }

    /**
     * nextInt modulo the span lies in -(span-1)..span-1, and the absolute value then lies in
     * 0..span-1, so the result is in [min, max). Example: randomRange(0, 100) takes nextInt % 100
     * in -99..99 and returns 0..99. A span of 0 throws ArithmeticException from the modulo.
     */
    public static final int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min));
    }

    public static final boolean randomBoolean() {
        return (random.nextInt() & 1) == 1;
    }

    /**
     * True with the given chance: it draws 0..99 and tests below percent, so 0 is never true and
     * 100 or more is always true.
     */
    public static final boolean randomPercent(int percent) {
        return randomRange(0, 100) < percent;
    }

    public static final int getGameMode() {
        return screenMode;
    }

    public static final void setGameMode(int mode) {
        screenMode = mode;
    }

    private static final void setDialogMode(int mode) {
        dialogMode = mode;
    }

    private static final void clearDialogMode() {
        dialogMode = 0;
    }

    /**
     * Runs when an overlay closes and branches on dialogMode. Mode 1 follows the end of a game:
     * the title scene is raised behind either the score entry or whatever comes next. Mode 2
     * stores the entered nickname with the score and opens the score table in mode 1, whose Back
     * leads to continueLevelFlow. Mode 3 only closes. The key argument is not read.
     */
    public static final void handleDialogAction(int key) {
        if (dialogMode == 1) {
            int points;
            // The slot is worked out before showTitleScene and the dialog reset. A score that
            // qualifies moves to name entry, and any other continues the flow.
            int slot = findScoreSlot(points = score);
            showTitleScene(0);
            clearDialogMode();

            if (slot >= 0) {
                promptScoreEntry(points);
            } else {
                continueLevelFlow();
            }
        } else if (dialogMode == 2) {
            addHighScore(score, getNameString());
            clearDialogMode();
            showScores(1);
        } else if (dialogMode == 3) {
            clearDialogMode();
        }
    }

    /**
     * A paged dialog that closes when its pages run out; the third argument is not read.
     */
    public static final void showDialog(String title, String text, int unused) {
        setupDialog(title, text);
        setDialogMode(3);
    }

    /**
     * Each load helper queues a staged job as startLoading(target mode, job type). Job 3 here
     * returns to the menu and ends in title mode 2.
     */
    public static final void loadMenu() {
        startLoading(2, 3);
    }

    /**
     * Stores the level picked in the level menu and sends the walker to the map's right end, where
     * updateTitleScene queues the new-game load.
     */
    public static final void selectLevel(int level) {
        currentLevel = level;
        walkToNewGame();
    }

    /**
     * Job 1 releases title assets, loads level assets and starts a new game at currentLevel,
     * ending in play mode 3.
     */
    public static final void loadNewGame() {
        startLoading(3, 1);
    }

    /**
     * Job 4 swaps level assets and begins the stage after the current one.
     */
    public static final void loadNextLevel() {
        startLoading(3, 4);
    }

    /**
     * Job 5 only restarts the current stage; the level assets stay loaded.
     */
    public static final void loadRestart() {
        startLoading(3, 5);
    }

    public static final void continueGame() {
        walkToResume();
    }

    /**
     * Job 2 swaps title assets for level assets without starting a level, so the game kept in
     * memory goes on where it was.
     */
    public static final void loadResume() {
        startLoading(3, 2);
    }

    public static final void exitGame() {
        walkToExit();
    }

    /**
     * Level assets are released first, then a single-page message opens with dialogMode 1.
     * Clearing the level state marks the game inactive, so Continue leaves the menu.
     */
    public static final void showGameOver() {
        releaseLevelAssets();
        finalEnding = false;
        setupMessage("The End", "Sorry, try again.");
        setDialogMode(1);
        clearLevelState();
    }

    /**
     * Reaching the end of the last level unlocks the bonus entry and saves that at once. The
     * ending text is split into pages at each '@', so Next steps through the lines one by one
     * before handleDialogAction runs.
     */
    public static final void showFinalEnding() {
        releaseLevelAssets();

        if (!bonusUnlocked) {
            bonusUnlocked = true;
            finalEnding = true;
            saveSettingsRecord();
        }

        setupDialog(
                "The End",
                "Schizoo!@I\'m here babe.@I was so lonely...@I fought like a lion!@My hero!@Yes, it is me...@And they lived happy ever after...");
        setDialogMode(1);
        clearLevelState();
    }

    public static final void showMainMenu() {
        showMenuScreen(0);
    }

    public static final void showLevelMenu() {
        showMenuScreen(2);
    }

    /**
     * Sets the walker's target to the title position, switches to the title panel and marks the
     * title sound.
     */
    public static final void showTitle() {
        showTitleScene(1);
        walkToTitle();
        markSound(49);
    }

    public static final void showHelpText() {
        openHelpText();
    }

    public static final void showBonusText() {
        openBonusText();
    }

    public static final void showAbout() {
        openAbout();
    }

    /**
     * The title scene is raised first in case play was on screen. Mode 1 makes Back continue the
     * end-of-game flow; mode 0 returns to the main menu.
     */
    public static final void showScores(int mode) {
        showTitleScene(8);
        openScoreScreen(mode);
    }

    /**
     * After the final ending has unlocked the bonus, the bonus text is shown once; every other
     * time the title is shown.
     */
    public static final void continueLevelFlow() {
        if (finalEnding) {
            finalEnding = false;
            showBonusText();
        } else {
            showTitle();
        }
    }

    public static final void showTitleScene(int mode) {
        // This does nothing if the title scene is already shown, so its map is not reloaded.
        if (getGameMode() != 2) {
            startTitleScene(mode);
            setGameMode(2);
        }
    }

    public static final void promptScoreEntry(int points) {
        showScoreEntry(points);
    }

    /**
     * The nickname is limited to six characters, and the formatted text shows the score above the
     * prompt.
     */
    public static final void showScoreEntry(int points) {
        setupNameEntry("Bravo!", formatString(
                        "Points: %1\nEnter nickname:",
                        new String[] { Integer.toString(points) }), 6);
        setDialogMode(2);
    }

    /**
     * Only modes 1, 2 and 3 draw anything; any other mode leaves the frame as it is.
     */
    public static final void drawScreen(Graphics graphics, int mode) {
        switch (mode) {
            case 1:
                drawLoading(graphics);
                break;
            case 2:
                drawTitleScene(graphics);
                break;
            case 3:
                drawPlay(graphics);
                break;
        }
    }

    /**
     * The order matters: first the screen, then any open overlay, then the cheat banner, which
     * blanks the whole screen while it lasts.
     */
    public static final void paintGame(Graphics graphics) {
        drawScreen(graphics, getGameMode());
        if (dialogMode != 0) {
            drawDialog(graphics);
        }
        drawCheatMessage(graphics);
    }

    /**
     * Cheat sequences see every key, even while an overlay is open, before the key goes to the
     * overlay or the screen.
     */
    public static final void handleKeyEvent(int key) {
        checkCheatCodes(key);

        if (dialogMode != 0) {
            handleDialogKey(key);
        } else {
            switch (getGameMode()) {
                case 2:
                    handleTitleSceneKey(key);
                    break;
                case 3:
                    handlePlayKey(key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An open overlay freezes the screen below it; only the overlay's own tick runs.
     */
    public static final void updateGame() {
        if (dialogMode != 0) {
            tickDialog();
        } else {
            switch (getGameMode()) {
                case 1:
                    updateLoading();
                    break;
                case 2:
                    updateTitleScene();
                    break;
                case 3:
                    updatePlay();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Soft keys follow the same overlay-first routing as handleKeyEvent; the loading screen
     * ignores them.
     */
    public static final void handleSoftKey(int key) {
        if (dialogMode != 0) {
            handleDialogSoftKey(key);
        } else {
            switch (getGameMode()) {
                case 2:
                    handleTitleSceneSoftKey(key);
                    break;
                case 3:
                    handlePlaySoftKey(key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The old store is removed entirely first, record 1 and then the store itself, and any failure
     * there is ignored because the store may not exist yet. A new store is then created with a
     * single record holding maxStage, which loadGame reads back as record 1.
     */
    public static final void saveGame() {
        try {
            RecordStore store = null;

            try {
                (store = RecordStore.openRecordStore("SaveGameStore", false))
                        .deleteRecord(1);
                store.closeRecordStore();
            } catch (Exception error) {
                try {
                    store.closeRecordStore();
                } catch (Exception error2) {
                }
            }

            RecordStore.deleteRecordStore("SaveGameStore");
        } catch (Exception error) {
        }

        RecordStore store = null;

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream stream;
            writeMaxStage(stream = new DataOutputStream(byteStream));
            stream.close();
            byte[] bytes = byteStream.toByteArray();
            (store = RecordStore.openRecordStore("SaveGameStore", true))
                    .addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception error) {
            try {
                store.closeRecordStore();
            } catch (Exception error2) {
            }
        }
    }

    /**
     * Reads maxStage from record 1. When the store or the record is missing, maxStage keeps its
     * current value, which is 0 on a first start.
     */
    private static final void loadGame() {
        RecordStore store = null;

        try {
            byte[] record = (store = RecordStore.openRecordStore("SaveGameStore",
                    false)).getRecord(1);
            DataInputStream stream;
            readMaxStage(stream = new DataInputStream(
                    new ByteArrayInputStream(record)));
            stream.close();
            store.closeRecordStore();
        } catch (Exception error) {
            try {
                store.closeRecordStore();
            } catch (Exception error2) {
            }
        }
    }

    /**
     * Any index outside 0..14 ends in the swallowed exception. The id argument is not stored.
     */
    public static final void setSoundFlag(int index, int id) {
        try {
            soundFlags[index] = 1;
        } catch (Exception error) {
        }
    }

    public static final void clearSoundFlag(int index) {
        soundFlags[index] = 0;
    }

    public static final void setSoundActive(boolean value) {
        soundActive = value;
    }

    public static final int markSound(int id) {
        // Ids 49 and up map to soundFlags slots 0..14. A slot is set only while it is 0, so
        // repeated calls leave it set.
        int index = id - 49;

        if (soundFlags[index] == 0) {
            setSoundFlag(index, id);
        }

        return index;
    }

    public static final void unmarkSound(int id) {
        clearSoundFlag(id - 49);
    }

    /**
     * Decodes the bytes into the slot and caches the image's size in spriteInfo, so size queries
     * need no call on the image.
     */
    private static final void setSpriteImage(int index, byte[] data, int offset, int length) {
        sprites[index] = createImageFromBytes(data,
                offset, length);
        spriteInfo[9 + index] = sprites[index].getWidth();
        spriteInfo[18 + index] = sprites[index].getHeight();
    }

    /**
     * The first four bytes are kept as the slot's header. Only the two image signatures are
     * decoded, and the resource is then read again in full because the stream has already used up
     * those bytes. Any error leaves the slot as it was.
     */
    private static final void loadSprite(int index, int resourceId) {
        try {
            InputStream stream = openResourceStream(resourceId);
            spriteInfo[0 + index] = readInt32(stream);

            // PNG or JPEG signature
            if (spriteInfo[0 + index] == -1991225785
                    || spriteInfo[0 + index] == -2555936) {
                stream.close();
                byte[] data = readResourceBytes(resourceId);
                setSpriteImage(index, data, 0, data.length);
            }
        } catch (Exception error) {
        }
    }

    /**
     * The sprite slot and the resource id are the same number, and that number is returned.
     */
    public static final int loadSpriteImage(int id) {
        loadSprite(id, id);
        return id;
    }

    /**
     * Resets the slot so that requireSprite loads it again on next use; -1 is ignored.
     */
    public static final void unloadSprite(int index) {
        if (index != -1) {
            spriteInfo[0 + index] = 0;
            sprites[index] = null;
        }
    }

    public static final int getSpriteWidth(int index) {
        return spriteInfo[9 + index];
    }

    public static final int getSpriteHeight(int index) {
        return spriteInfo[18 + index];
    }

    public static final Image getSpriteImage(int index) {
        return sprites[index];
    }

    /**
     * A decoded sprite is drawn whole with the given anchor. Anything else goes through
     * drawSpriteRegion, which draws only when the header is one of the accepted values.
     */
    public static final void drawSprite(int index, Graphics graphics, int x, int y, int anchor) {
        if (spriteInfo[0 + index] == -1991225785
                || spriteInfo[0 + index] == -2555936
                || spriteInfo[0 + index] == -1) {
            graphics.drawImage(getSpriteImage(index), x, y, anchor);
        } else {
            drawSpriteRegion(index, graphics, 0, 0, spriteInfo[9 + index],
                    spriteInfo[18 + index], 0, x, y, anchor);
        }
    }

    /**
     * Anchor bits are resolved by hand into a top-left position, because the clipped draw below
     * always uses TOP|LEFT. Example: with a 40-pixel-wide sprite and HCENTER at x 60, drawing
     * starts at x 40. The transform argument is not read.
     */
    public static final void drawSpriteRegion(int index, Graphics graphics,
                                              int srcX, int srcY, int srcW, int srcH, int transform, int x,
                                              int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= spriteInfo[9 + index];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= spriteInfo[9 + index] >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= spriteInfo[18 + index];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= spriteInfo[18 + index] >> 1;
        }

        if (spriteInfo[0 + index] == -1
                || spriteInfo[0 + index] == -1991225785
                || spriteInfo[0 + index] == -2555936) {
            drawImageClipped(graphics, getSpriteImage(index), srcX, srcY, srcW,
                    srcH, x, y);
        }
    }

    /**
     * Loads the sprite only on first use, which a zero header marks; the id is also the slot
     * number.
     */
    public static final int requireSprite(int id) {
        int index = id;
        if (spriteInfo[0 + index] == 0) {
            loadSprite(index, id);
        }
        return index;
    }

    public static final void releaseSprite(int id) {
        unloadSprite(id);
    }

    /**
     * The caller's clip is saved before the draw and restored after it. clipRect intersects with
     * the clip already set, so the source region is also cut by any clip the caller had.
     */
    public static final void drawImageClipped(Graphics graphics, Image image, int x,
                                              int y, int w, int h, int clipX, int clipY) {
        int clipX0 = graphics.getClipX();
        int clipY0 = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(clipX, clipY, w, h);
        // The image is shifted so that its (x, y) pixel lands on (clipX, clipY). The clip then
        // hides everything outside w by h.
        graphics.drawImage(image, clipX - x, clipY - y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX0, clipY0, clipWidth, clipHeight);
    }

    public static final void fillRectColor(Graphics graphics, int x, int y, int w,
                                           int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Sets up a system-font slot: kind -1, the given color, and the font's own baseline.
     */
    public static final void initFont(int id, int face, int style, int size,
                                      int color) {
        fonts[id] = Font.getFont(face, style, size);
        fontInfo[18 + id] = color;
        fontInfo[0 + id] = -1;
        fontInfo[12 + id] = fonts[id].getBaselinePosition();
    }

    /**
     * Sets up a bitmap-font slot from an image set whose frames are the glyphs. The kind becomes
     * -3 only after the image set has been loaded.
     */
    public static final void initFontData(int id, int imageSetId, int spacing,
                                          int baseline, byte[] widths, byte[] glyphs) {
        fontInfo[6 + id] = spacing;
        fontInfo[12 + id] = baseline;
        fontWidths[id] = widths;
        fontGlyphIndex[id] = glyphs;
        fontInfo[24 + id] = loadImageSetId(imageSetId);
        fontInfo[0 + id] = -3;
    }

    /**
     * The slot is set up through initFontSlot only when openResourceStream returns null for the
     * id; when a stream opens, it is closed and the slot stays unset. Exceptions are swallowed.
     */
    private static final void loadFont(int id, int resourceId) {
        try {
            InputStream stream;

            if ((stream = openResourceStream(resourceId)) != null) {
                stream.close();
            } else {
                initFontSlot(id, resourceId);
            }
        } catch (Exception error) {
        }
    }

    /**
     * A bitmap cell is the cell size given in its image set's header.
     */
    private static final int fontCellWidth(int id) {
        return getImageWidth(fontInfo[24 + id]);
    }

    private static final int fontCellHeight(int id) {
        return getImageHeight(fontInfo[24 + id]);
    }

    /**
     * System fonts measure themselves, and fixed-width bitmap fonts use length times cell width.
     * Proportional bitmap fonts add every glyph's width plus the spacing between neighbours: for
     * "AB" with widths 5 and 6 and spacing 1 the result is 1 + 5 + 6 = 12. A character without a
     * glyph adds 0.
     */
    public static final int getStringWidth(int id, String text) {
        if (fontInfo[0 + id] == -1) {
            return fonts[id].stringWidth(text);
        } else if (fontWidths[id] == null) {
            return text.length() * fontCellWidth(id);
        } else {
            int width = (text.length() - 1) * fontInfo[6 + id];
            int index = text.length();

            while (--index >= 0) {
                width += getCharWidth(id, text.charAt(index));
            }

            return width;
        }
    }

    public static final int getCharWidth(int id, char ch) {
        if (fontInfo[0 + id] == -1) {
            return fonts[id].charWidth(ch);
        } else if (fontWidths[id] == null) {
            return fontCellWidth(id);
        } else {
            int glyph;

            if ((glyph = getGlyphIndex(id, ch)) != -1) {
                return fontWidths[id][glyph];
            } else {
                return 0;
            }
        }
    }

    /**
     * Bitmap fonts use the cell height of their image set.
     */
    public static final int getFontHeight(int id) {
        if (fontInfo[0 + id] == -1) {
            return fonts[id].getHeight();
        } else {
            return fontCellHeight(id);
        }
    }

    public static final int getFontBaseline(int id) {
        return fontInfo[12 + id];
    }

    /**
     * Characters below code 32 never map to a glyph. With a glyph table, codes past its end map to
     * -1; without one, the offset from 32 is used directly as the frame number.
     */
    private static final int getGlyphIndex(int id, char ch) {
        int index = ch - 32;

        if (fontGlyphIndex[id] != null) {
            if (index >= 0 && index < fontGlyphIndex[id].length) {
                return fontGlyphIndex[id][index];
            } else {
                return -1;
            }
        } else if (index >= 0) {
            return index;
        } else {
            return -1;
        }
    }

    public static final void drawText(int id, Graphics graphics,
                                      String text, int x, int y, int anchor) {
        if (fontInfo[0 + id] == -1) {
            // Graphics.drawString does not accept VCENTER, so the code shifts y up by half the
            // font height and swaps that bit for TOP.
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= getFontHeight(id) >> 1;
                anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            }

            graphics.setFont(fonts[id]);
            graphics.setColor(fontInfo[18 + id]);
            graphics.drawString(text, x, y, anchor);
        } else {
            // Bitmap fonts resolve the anchor by hand. RIGHT and HCENTER use the measured string
            // width; BOTTOM, BASELINE and VCENTER shift y in that order of priority.
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= getStringWidth(id, text);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= getStringWidth(id, text) >> 1;
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= getFontHeight(id);
            } else if ((anchor & Graphics.BASELINE) != 0) {
                y -= getFontBaseline(id);
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= getFontHeight(id) >> 1;
            }

            // Each drawn glyph moves x by the spacing plus its width, or plus the cell width for
            // fixed fonts; a character without a glyph is skipped and does not move x.
            int length = text.length();

            for (int i = 0; i < length; ++i) {
                int glyph;

                if ((glyph = getGlyphIndex(id, text.charAt(i))) != -1) {
                    drawFrame(fontInfo[24 + id], graphics, glyph, x, y);
                    int advance = x + fontInfo[6 + id];

                    if (fontWidths[id] == null) {
                        x = advance + fontCellWidth(id);
                    } else {
                        x = advance + fontWidths[id][glyph];
                    }
                }
            }
        }
    }

    /**
     * Font resource ids 36..41 map to slots 0..5. The slot is set up on first use and the slot
     * number is returned.
     */
    public static final int requireFont(int id) {
        int index = id - 36;
        if (fontInfo[0 + index] == 0) {
            loadFont(index, id);
        }
        return index;
    }

    /**
     * Big-endian, so the first byte read is the highest. At end of stream read returns -1, which
     * the mask turns into 255, so no exception is raised there.
     */
    public static final int readInt32(InputStream stream) {
        try {
            return (stream.read() & 255) << 24
                    | (stream.read() & 255) << 16 | (stream.read() & 255) << 8
                    | stream.read() & 255;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public static final Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Clears the low 8 bits, rounding down to a multiple of 256: 300 gives 256 and -1 gives -256.
     * The menu and store use it to find row boundaries in their 1/256 scroll units.
     */
    public static final int floorTo256(int value) {
        return value & -256;
    }

    /**
     * Paths start with '/', so Class.getResourceAsStream resolves them from the root of the
     * application's resources rather than from a package.
     */
    private static final InputStream openResource(String path) {
        return resourcePaths.getClass().getResourceAsStream(path);
    }

    /**
     * A packed file starts with a table of 4-byte entries, each an unsigned-short offset from the
     * file start followed by an unsigned-short length. For index 2 the code skips 8 bytes, reads
     * the entry (leaving it at byte 12), skips offset minus 12 bytes and reads length bytes.
     */
    private static final byte[] readResourceChunk(String path, int index)
            throws IOException {
        DataInputStream stream;
        (stream = new DataInputStream(openResource(path))).skip(index << 2);
        int offset = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        stream.skip(offset - (index << 2) - 4);
        byte[] bytes = new byte[length];
        stream.readFully(bytes);
        stream.close();
        return bytes;
    }

    /**
     * A plain path is returned as the live resource stream, which the caller has to close.
     */
    public static final InputStream openResourceStream(int id) {
        String path;

        // A path containing ':' names a chunk of a packed file, and that chunk is returned from
        // memory as a stream.
        if ((path = resourcePaths[id]).indexOf(':') != -1) {
            return new ByteArrayInputStream(
                    readResourceBytes(id));
        } else {
            return openResource(path);
        }
    }

    /**
     * A chunk path is split at ':' into a file name and an index. A plain file is copied into
     * memory 256 bytes at a time until read returns 0 or less. Any failure returns null.
     */
    public static final byte[] readResourceBytes(int id) {
        try {
            String path;

            if ((path = resourcePaths[id]).indexOf(':') != -1) {
                return readResourceChunk(path.substring(0, path.indexOf(':')),
                        Integer.parseInt(path.substring(path.indexOf(':') + 1)));
            } else {
                InputStream stream = openResourceStream(id);
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                int read;

                while ((read = stream.read(buffer, 0, buffer.length)) > 0) {
                    byteStream.write(buffer, 0, read);
                }

                stream.close();
                return byteStream.toByteArray();
            }
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Both bitmap fonts share one width table (resource 65) and one glyph index table (resource
     * 64), which are read only once.
     */
    private static final void loadGlyphTables() {
        if (glyphWidthData == null) {
            glyphWidthData = readResourceBytes(65);
            glyphIndexData = readResourceBytes(64);
        }
    }

    /**
     * Ids 36 and 37 become bitmap fonts on image sets 8 and 9, with spacing 1 and baseline 11. Ids
     * 38..41 are small plain proportional system fonts that differ only in color. Any other id
     * sets nothing.
     */
    public static final void initFontSlot(int id, int resourceId) {
        if (resourceId == 36) {
            loadGlyphTables();
            initFontData(id, 8, 1, 11, glyphWidthData, glyphIndexData);
        } else if (resourceId == 37) {
            loadGlyphTables();
            initFontData(id, 9, 1, 11, glyphWidthData, glyphIndexData);
        } else if (resourceId == 39) {
            initFont(id, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 16777215);
        } else if (resourceId == 38) {
            initFont(id, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0);
        } else if (resourceId == 40) {
            initFont(id, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 13250560);
        } else if (resourceId == 41) {
            initFont(id, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 30464);
        }
    }

    /**
     * The defaults are set first, so a missing record leaves sound and music on and the bonus
     * locked. The record holds one byte per flag, and non-zero means on.
     */
    public static final void loadSettings() {
        soundEnabled = true;
        musicEnabled = true;
        bonusUnlocked = false;
        RecordStore store = null;

        try {
            byte[] record = (store = RecordStore.openRecordStore("SettingsStore",
                    false)).getRecord(1);
            store.closeRecordStore();
            soundEnabled = record[0] != 0;
            musicEnabled = record[1] != 0;
            bonusUnlocked = record[2] != 0;
        } catch (Exception error) {
            try {
                store.closeRecordStore();
            } catch (Exception error2) {
            }
        }

        setSoundActive(soundEnabled);
        setMusicActive(musicEnabled);
    }

    /**
     * Record 1 is overwritten when it exists and added otherwise, so the store keeps a single
     * three-byte record.
     */
    public static final void saveSettingsRecord() {
        RecordStore store = null;

        try {
            byte[] bytes = {(byte) (soundEnabled ? 1 : 0),
                    (byte) (musicEnabled ? 1 : 0),
                    (byte) (bonusUnlocked ? 1 : 0)};

            if ((store = RecordStore.openRecordStore("SettingsStore", true))
                    .getNumRecords() >= 1) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }

            store.closeRecordStore();
        } catch (Exception error) {
            try {
                store.closeRecordStore();
            } catch (Exception error2) {
            }
        }
    }

    private static final void readAnimation(int index, InputStream stream)
            throws IOException {
        DataInputStream dataStream = new DataInputStream(stream);
        // The header gives the number of sequences, with two shorts each (a length and an offset
        // into the frame list), followed by the frame list's length.
        animationSequences[index] = new short[dataStream.readUnsignedShort() << 1];
        animationFrames[index] = new byte[dataStream.readUnsignedShort()];

        for (int i = 0; i < animationSequences[index].length; ++i) {
            animationSequences[index][i] = (short) dataStream.readUnsignedShort();
        }

        dataStream.readFully(animationFrames[index]);
    }

    /**
     * A read error leaves whatever arrays had already been assigned to the slot.
     */
    private static final void loadAnimation(int index, int resourceId) {
        try {
            InputStream stream = openResourceStream(resourceId);
            readAnimation(index, stream);
            stream.close();
        } catch (Exception error) {
        }
    }

    public static final void unloadAnimation(int index) {
        animationSequences[index] = null;
        animationFrames[index] = null;
    }

    public static final int getSequenceLength(int index, int sequence) {
        // Sequences are pairs: [2n] is the sequence length and [2n+1] is the start of its frames
        // in animationFrames.
        return animationSequences[index][sequence << 1];
    }

    /**
     * Example: if sequence 1 has the pair (4, 10), frame 2 of it is animationFrames[index][12].
     */
    public static final int getFrameIndex(int index, int sequence, int frame) {
        return animationFrames[index][animationSequences[index][(sequence << 1) + 1]
                + frame];
    }

    public static final int requireAnimation(int id) {
        // Animation table ids start at 23, so ids 23..35 use slots 0..12.
        int index = id - 23;
        if (animationSequences[index] == null) {
            loadAnimation(index, id);
        }
        return index;
    }

    public static final void releaseAnimation(int id) {
        unloadAnimation(id - 23);
    }

    /**
     * Appends one block of count frames to the set. When the set already has frames, the image,
     * short and tag arrays are grown by copying. The block's tag is read first, then for each
     * frame two signed offset bytes, a length-prefixed image, and the decoded width and height.
     */
    private static final void readFrames(int index, DataInputStream stream,
                                         int count) {
        try {
            int oldCount = frameImages[index] != null ? frameImages[index].length : 0;
            int oldShorts = imageFrames[index] != null ? imageFrames[index].length : 0;
            int oldTags = frameTags[index] != null ? frameTags[index].length : 0;

            if (frameImages[index] == null) {
                frameImages[index] = new Image[count];
                imageFrames[index] = new short[count << 2];
                frameTags[index] = new int[1];
            } else {
                Image[] images = new Image[oldCount + count];
                System.arraycopy(frameImages[index], 0, images, 0, oldCount);
                frameImages[index] = images;
                short[] shorts = new short[oldShorts + (count << 2)];
                System.arraycopy(imageFrames[index], 0, shorts, 0, oldShorts);
                imageFrames[index] = shorts;
                int[] tags = new int[oldTags + 1];
                System.arraycopy(frameTags[index], 0, tags, 0, oldTags);
                frameTags[index] = tags;
            }

            frameTags[index][oldTags] = stream.readInt();

            for (int i = 0; i < count; ++i) {
                imageFrames[index][oldShorts + (i << 2) + 2] = stream.readByte();
                imageFrames[index][oldShorts + (i << 2) + 3] = stream.readByte();
                byte[] bytes = new byte[stream.readInt()];
                stream.readFully(bytes);
                frameImages[index][oldCount + i] = createImageFromBytes(
                        bytes, 0, bytes.length);
                imageFrames[index][oldShorts + (i << 2) + 0] = (short) frameImages[index][oldCount + i]
                        .getWidth();
                imageFrames[index][oldShorts + (i << 2) + 1] = (short) frameImages[index][oldCount + i]
                        .getHeight();
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * The header gives the frames per block and the cell size. Blocks follow for as long as the
     * next int equals the marker; reading past the end throws, and loadImageSetData catches that,
     * keeping the frames already read.
     */
    private static final void readImageSet(int index, InputStream stream)
            throws IOException {
        DataInputStream dataStream;
        int count = (dataStream = new DataInputStream(stream)).readUnsignedShort();

        imageInfo[15 + index] = dataStream.readUnsignedShort();
        imageInfo[30 + index] = dataStream.readUnsignedShort();

        // each marked block holds one tagged group of frames
        while (dataStream.readInt() == 1178878292) {
            readFrames(index, dataStream, count);
        }
    }

    /**
     * The header int is stored before it is checked, so a resource with a different header still
     * counts as loaded and requireImageSet does not retry it.
     */
    private static final void loadImageSetData(int index, int resourceId) {
        try {
            InputStream stream = openResourceStream(resourceId);
            imageInfo[0 + index] = readInt32(stream);

            if (imageInfo[0 + index] == 1397772851) {
                readImageSet(index, stream);
                stream.close();
            }
        } catch (Exception error) {
        }
    }

    /**
     * Image set resource ids start at 8, so id 8 is slot 0. This loads every time it is called,
     * unlike requireImageSet.
     */
    public static final int loadImageSetId(int id) {
        int index;
        loadImageSetData(index = id - 8, id);
        return index;
    }

    public static final void clearImageSet(int index) {
        imageInfo[0 + index] = 0;
        imageFrames[index] = null;
        frameImages[index] = null;
        frameTags[index] = null;
    }

    /**
     * The frame's anchor offsets are subtracted, so (x, y) is where the anchor lands rather than
     * the image's top-left corner.
     */
    public static final void drawFrame(int index, Graphics graphics,
                                       int frame, int x, int y) {
        int drawX = x - imageFrames[index][(frame << 2) + 2];
        int drawY = y - imageFrames[index][(frame << 2) + 3];
        graphics.drawImage(frameImages[index][frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Every block holds the same number of frames, so the block with the matching tag starts at
     * start + block * framesPerBlock. Example: 30 frames in 3 blocks, tag found in block 2, start
     * 4: 4 + 2 * 30 / 3 = 24. An unknown tag leaves the frame in the first block.
     */
    private static final int findFrameIndex(int index, int start, int tag) {
        int length = frameTags[index].length;

        while (--length >= 0) {
            if (frameTags[index][length] == tag) {
                return start + length * frameImages[index].length
                        / frameTags[index].length;
            }
        }

        return start;
    }

    /**
     * A non-zero tag is turned into the frame in the tagged block and then drawn through the tag-0
     * path.
     */
    public static final void drawFrameTag(int index, Graphics graphics,
                                          int frame, int x, int y, int tag) {
        if (tag != 0) {
            drawFrameTag(index, graphics, findFrameIndex(index, frame, tag),
                    x, y, 0);
        } else {
            int drawX = x - imageFrames[index][(frame << 2) + 2];
            int drawY = y - imageFrames[index][(frame << 2) + 3];
            graphics.drawImage(frameImages[index][frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final int getFrameWidth(int index, int frame) {
        return imageFrames[index][(frame << 2) + 0];
    }

    public static final int getFrameHeight(int index, int frame) {
        return imageFrames[index][(frame << 2) + 1];
    }

    public static final int getFrameOffsetX(int index, int frame) {
        return imageFrames[index][(frame << 2) + 2];
    }

    public static final int getFrameOffsetY(int index, int frame) {
        return imageFrames[index][(frame << 2) + 3];
    }

    public static final int getImageWidth(int index) {
        return imageInfo[15 + index];
    }

    public static final int getImageHeight(int index) {
        return imageInfo[30 + index];
    }

    /**
     * Loads on first use, which a zero header marks, and returns the slot, id minus 8.
     */
    public static final int requireImageSet(int id) {
        int index = id - 8;
        if (imageInfo[0 + index] == 0) {
            loadImageSetData(index, id);
        }
        return index;
    }

    public static final void releaseImageSet(int id) {
        clearImageSet(id - 8);
    }

    /**
     * Tile size is the sprite size divided by the grid. Example: a sprite 16 wide and 1216 high,
     * cut as 1 column by 76 rows, gives 16 by 16 tiles.
     */
    private static final void setTileInfo(int index, int spriteId,
                                          int cols, int rows) {
        tileInfo[5 + index] = spriteId;
        tileInfo[1 + index] = cols;
        tileInfo[2 + index] = rows;
        tileInfo[3 + index] = getSpriteWidth(spriteId) / cols;
        tileInfo[4 + index] = getSpriteHeight(spriteId) / rows;
    }

    /**
     * The header int is kept in tileInfo[0] so that requireTileInfo does not reload; the sprite is
     * then loaded into the slot that has the resource's own id.
     */
    private static final void loadTileInfo(int index, int resourceId) {
        try {
            InputStream stream = openResourceStream(resourceId);
            tileInfo[0 + index] = readInt32(stream);
            stream.close();
            setTileInfo(index, loadSpriteImage(resourceId),
                    TILE_COLUMNS[index], TILE_ROWS[index]);
        } catch (Exception error) {
        }
    }

    public static final int getTileWidth(int index) {
        return tileInfo[3 + index];
    }

    public static final int getTileHeight(int index) {
        return tileInfo[4 + index];
    }

    /**
     * Tiles are numbered row by row across the grid; with one column, tile t is taken from y = t *
     * tile height.
     */
    public static final void drawTile(int index, Graphics graphics,
                                      int tile, int x, int y) {
        int srcX = tile % tileInfo[1 + index] * tileInfo[3 + index];
        int srcY = tile / tileInfo[1 + index] * tileInfo[4 + index];
        drawSpriteRegion(tileInfo[5 + index], graphics, srcX, srcY,
                tileInfo[3 + index], tileInfo[4 + index], 0, x, y, 0);
    }

    /**
     * Tileset resource id 7 is slot 0.
     */
    public static final int requireTileInfo(int id) {
        int index = id - 7;
        if (tileInfo[0 + index] == 0) {
            loadTileInfo(index, id);
        }
        return index;
    }

    /**
     * Maps value into [min, max), wrapping in both directions. Java's % keeps the sign of the
     * dividend, so a result below min gets one span added. Example: wrapIndex(-1, 0, 3) computes
     * -1 and returns 2; wrapIndex(4, 0, 3) returns 1. Menus and the store rely on this to let
     * indexes run past either end.
     */
    public static final int wrapIndex(int value, int min, int max) {
        int wrapped;
        return (wrapped = min + (value - min) % (max - min)) >= min ? wrapped
                : wrapped + (max - min);
    }

    public static final int clampValue(int value, int min, int max) {
        if (value < min) {
            return min;
        } else {
            return value > max ? max : value;
        }
    }

    /**
     * The array has one slot per separator plus one. A trailing separator, or an empty text,
     * leaves the last slot null: splitting "a|b|" on '|' gives {"a", "b", null}. Code that draws
     * these lines has to allow null entries.
     */
    public static final String[] splitString(String text, char separator) {
        int count = 1;
        int length = text.length();

        while (--length >= 0) {
            if (text.charAt(length) == separator) {
                ++count;
            }
        }

        String[] parts = new String[count];
        int start = 0;
        int partIndex = 0;

        while (start < text.length()) {
            int found;

            if ((found = text.indexOf(separator, start)) == -1) {
                parts[partIndex] = text.substring(start);
                break;
            }

            parts[partIndex] = text.substring(start, found);
            start = found + 1;
            ++partIndex;
        }

        return parts;
    }

    /**
     * Greedy word wrap of a single line. spaceWidth comes out as the extra spacing a bitmap font
     * puts between two glyphs, so the gap before a word is a space's width plus that spacing on
     * each side. Example: spacing 1 and space width 3 give a gap of 5; with maxWidth 80, a 40-wide
     * line and a 36-wide word total 81, so the word starts a new line. Tabs come out as single
     * spaces.
     */
    private static final String wrapText(String text, int font, int maxWidth) {
        StringBuffer buffer = new StringBuffer(text.length());
        int spaceWidth = getStringWidth(font, "  ")
                - 2 * getCharWidth(font, ' ');
        int lineWidth = 0;
        int wordEnd;

        for (int wordStart = 0; wordStart <= text.length(); wordStart = wordEnd + 1) {
            if ((wordEnd = indexOfAny(text, " \t", wordStart)) == -1) {
                wordEnd = text.length();
            }

            String word = text.substring(wordStart, wordEnd);
            int wordWidth = getStringWidth(font, word);
            int gap = lineWidth > 0 ? getCharWidth(font, ' ')
                    + 2 * spaceWidth : 0;

            if (lineWidth + gap + wordWidth > maxWidth) {
                buffer.append('\n');
                lineWidth = 0;
            }

            if (lineWidth > 0) {
                buffer.append(' ');
                lineWidth += gap;
            }

            buffer.append(word);
            lineWidth += wordWidth;
        }

        return buffer.toString();
    }

    /**
     * Each segment between '\n' or '@' is wrapped on its own and the separator is copied back, so
     * page marks survive the wrap.
     */
    public static final String wrapLines(String text, int font, int maxWidth) {
        StringBuffer buffer = new StringBuffer(text.length());
        int lineEnd;

        for (int lineStart = 0; lineStart <= text.length(); lineStart = lineEnd + 1) {
            if ((lineEnd = indexOfAny(text, "\n@", lineStart)) == -1) {
                lineEnd = text.length();
            }

            buffer.append(wrapText(text.substring(lineStart, lineEnd),
                    font, maxWidth));
            if (lineEnd < text.length()) {
                buffer.append(text.charAt(lineEnd));
            }
        }

        return buffer.toString();
    }

    // Marks page breaks with '@' so that each page fits into maxHeight.
    public static final String wrapLinesToHeight(String text, int font,
                                                 int maxWidth, int maxHeight) {
        // Example: row height 12 and maxHeight 60. used starts at 12 and grows by 12 at each break
        // until it reaches 60; at the fifth break 60 + 12 is over 60, so that break becomes '@'
        // and used restarts at 12, giving five lines per page. An existing '@' restarts the count
        // as well.
        StringBuffer buffer = new StringBuffer(wrapLines(text, font, maxWidth));
        int rowHeight;
        int used = rowHeight = getFontHeight(font);
        int markEnd;

        for (int markStart = 0; markStart <= buffer.capacity(); markStart = markEnd + 1) {
            if ((markEnd = indexOfAny(buffer.toString(), "\n@", markStart)) == -1) {
                markEnd = buffer.capacity();
            }

            if (used + rowHeight > maxHeight) {
                if (markEnd != buffer.capacity()) {
                    if (buffer.charAt(markEnd) != '@') {
                        buffer.setCharAt(markEnd, '@');
                    }
                }

                used = rowHeight;
            } else {
                if (markEnd != buffer.capacity()) {
                    if (buffer.charAt(markEnd) == '@') {
                        used = 0;
                    }
                }

                used += rowHeight;
            }
        }

        return buffer.toString();
    }

    /**
     * Returns the smallest index at or after from of any listed character, or -1 when none of them
     * occurs.
     */
    public static final int indexOfAny(String text, String chars, int from) {
        int end = text.length();
        int charIndex = chars.length();

        while (--charIndex >= 0) {
            int found;

            if ((found = text.indexOf(chars.charAt(charIndex), from)) >= 0) {
                end = Math.min(found, end);
            }
        }

        return end < text.length() ? end : -1;
    }

    /**
     * The first match is replaced and only the rest of the text is processed again, so inserted
     * replacement text is never scanned.
     */
    public static final String replaceAll(String text, String target,
                                          String replacement) {
        int found;
        if ((found = text.indexOf(target)) < 0) {
            return text;
        } else {
            return new StringBuffer()
                    .append(text.substring(0, found))
                    .append(replacement)
                    .append(replaceAll(
                            text.substring(found + target.length()), target,
                            replacement)).toString();
        }
    }

    /**
     * The ranges are closed, so ranges that only touch count as overlapping: [0, 10] and [10, 20]
     * do.
     */
    public static final boolean rangesOverlap1D(int start1, int end1,
                                                int start2, int end2) {
        return start2 >= start1 && start2 <= end1 || start1 >= start2
                && start1 <= end2;
    }

    /**
     * The end is start plus size, so boxes that only share an edge count as overlapping.
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                             int x2, int y2, int w2, int h2) {
        return rangesOverlap1D(x1, x1 + w1, x2, x2 + w2)
                && rangesOverlap1D(y1, y1 + h1, y2, y2 + h2);
    }

    public static final boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    /**
     * Text as long as width or longer comes back unpadded. Example: padLeft("7", 3, '0') gives
     * "007".
     */
    public static final String padLeft(String text, int width, char pad) {
        StringBuffer buffer = new StringBuffer(width);

        for (int count = width - text.length(); --count >= 0; buffer
                .append(pad)) {
        }

        return buffer.append(text).toString();
    }

    // Replaces %1, %2, ... with the arguments and %% with %.
    public static final String formatString(String format, String[] args) {
        // "%%" is replaced before the arguments, so "Loading: %1%%" becomes "Loading: %1%" and
        // then "Loading: 40%". Arguments are replaced from the last one down, so "%10" would be
        // replaced before "%1" could take its prefix.
        String result = replaceAll(format, "%%", "%");
        int length = args.length;

        while (--length >= 0) {
            result = replaceAll(result, new StringBuffer().append("%")
                    .append(Integer.toString(length + 1)).toString(), args[length]);
        }

        return result;
    }

    public static final void setMusicActive(boolean value) {
        musicActive = value;
    }

    public static final void setCameraSlot(int slot) {
        cameraSlot = slot;
    }

    /**
     * Writes into the current camera slot, so setCameraSlot has to come first.
     */
    public static final void setCameraTarget(GameObject target) {
        cameraTargets[cameraSlot] = target;
    }

    /**
     * Centres the view on the camera x (60 is half the 120-pixel width) and keeps it between the
     * target's right edge minus 105 and its left edge plus 105. It then clamps to the map, whose
     * right limit is map width * 16 - 120; for example, a 40-tile map allows 0..520.
     */
    public static final int getCameraX() {
        int x = toScreenX(cameraXs[cameraSlot]) - 60;
        if (cameraTargets[cameraSlot] != null) {
            x = clampValue(
                    x,
                    toScreenX(cameraTargets[cameraSlot].posX
                            + cameraTargets[cameraSlot].width) - 105,
                    toScreenX(cameraTargets[cameraSlot].posX) + 105);
        }

        return clampValue(x, 0, getMapWidth() * 16 - 120);
    }

    /**
     * Works like getCameraX for the 160-pixel height: centred by 80, target bounds of 140 and a
     * map limit of height * 16 - 160.
     */
    public static final int getCameraY() {
        int y = toScreenY(cameraYs[cameraSlot]) - 80;
        if (cameraTargets[cameraSlot] != null) {
            y = clampValue(
                    y,
                    toScreenY(cameraTargets[cameraSlot].posY
                            + cameraTargets[cameraSlot].height) - 140,
                    toScreenY(cameraTargets[cameraSlot].posY) + 140);
        }

        return clampValue(y, 0, getMapHeight() * 16 - 160);
    }

    public static final void setCameraGoal(int x, int y) {
        targetXs[cameraSlot] = x;
        targetYs[cameraSlot] = y;
    }

    public static final void setCameraPos(int x, int y) {
        cameraXs[cameraSlot] = x;
        cameraYs[cameraSlot] = y;
    }

    /**
     * Each call closes a sixth of the gap. Example: a gap of 600 moves 100 and leaves 500. Integer
     * division stops the motion once the gap is under 6 units.
     */
    public static final void smoothCamera() {
        cameraXs[cameraSlot] += (targetXs[cameraSlot] - cameraXs[cameraSlot]) / 6;
        cameraYs[cameraSlot] += (targetYs[cameraSlot] - cameraYs[cameraSlot]) / 6;
    }

    /**
     * Each cheat tracks its own progress, so one key can advance several sequences, and a key that
     * breaks a sequence resets it. On completion the first two cheats toggle. The third fires only
     * during play (mode 3) and otherwise shows no banner. A banner lasts 12 painted frames.
     */
    public static final void checkCheatCodes(int key) {
        int i = 3;

        while (--i >= 0) {
            if (CHEAT_CODES[i][cheatProgress[i]] == key) {
                if (++cheatProgress[i] == CHEAT_CODES[i].length) {
                    cheatProgress[i] = 0;

                    if (i < 2) {
                        toggleCheat(i);
                    } else if (!applyWinCheat(i)) {
                        continue;
                    }

                    cheatIndex = i;
                    cheatTimer = 12;
                }
            } else {
                cheatProgress[i] = 0;
            }
        }
    }

    /**
     * cheatTimer counts paints, not updates.
     */
    public static final void drawCheatMessage(Graphics graphics) {
        if (cheatTimer > 0) {
            --cheatTimer;
            // The full 120x160 screen is blanked so the banner appears alone.
            fillRectColor(graphics, 0, 0, 120, 160, 0);
            StringBuffer buffer = new StringBuffer(CHEAT_NAMES[cheatIndex]);

            if (cheatIndex < 2) {
                buffer.append(' ').append(cheatOn[cheatIndex] ? "On" : "Off");
            }

            drawText(requireFont(39), graphics, buffer.toString(), 60, 80,
                    Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    public static final boolean isCheatOn(int index) {
        return cheatOn[index];
    }

    /**
     * Completes the current level as though its end had been reached.
     */
    private static final boolean applyWinCheat(int index) {
        if (index == 2 && getGameMode() == 3) {
            finishLevel();
            return true;
        } else {
            return false;
        }
    }

    private static final void toggleCheat(int index) {
        cheatOn[index] = !cheatOn[index];
    }

    /**
     * Map 0 and camera slot 0 are selected before anything loads. The level map's background is
     * released, the title map (resource 42) replaces whatever map 0 held, and a new walker is
     * placed. Mode 1 starts it at tile (7, 8) with the title position as target; other modes start
     * it at (17, 9) with the panel position 4352, tile 17, as target.
     */
    public static final void startTitleScene(int mode) {
        setMapIndex(0);
        setCameraSlot(0);
        releaseSprite(mapResourceIds[1]);
        loadMap(42, 0);
        player = new GameObject();

        if (mode == 1) {
            scrollTarget = 1792;
            player.respawnAt(7, 8);
        } else {
            scrollTarget = 4352;
            player.respawnAt(17, 9);
        }

        setSubMode(mode);
    }

    /**
     * Map 0 is selected first, so unloadMap releases the title map rather than the level.
     */
    public static final void releaseTitleMap() {
        setMapIndex(0);
        unloadMap();
    }

    /**
     * Leaving the title releases the logo, and entering the title releases the panel frame, which
     * the title does not draw; both load again through requireSprite when next drawn.
     */
    private static final void setSubMode(int mode) {
        clearSubMode();
        subMode = mode;
        if (mode == 1) {
            releaseFrameSprite();
        }
    }

    /**
     * 512 world units are two tiles.
     */
    private static final boolean isPlayerFarFromTarget() {
        return Math.abs(player.posX - scrollTarget) > 512;
    }

    /**
     * The map and walker are always drawn; the panel for subMode appears only when the walker is
     * within two tiles of scrollTarget.
     */
    public static final void drawTitleScene(Graphics graphics) {
        drawMapView(graphics, getCameraX(), getCameraY());
        if (!isPlayerFarFromTarget()) {
            switch (subMode) {
                case 1:
                    drawTitle(graphics);
                    break;
                case 2:
                    drawMenu(graphics);
                    break;
                case 6:
                    drawAbout(graphics);
                    break;
                case 7:
                    drawTextScreen(graphics);
                    break;
                case 8:
                    drawScoreTable(graphics);
                    break;
            }
        }
    }

    /**
     * The camera eases toward the walker while it walks to scrollTarget. On arrival, subModes 3, 4
     * and 5 start the new-game load, the resume load or quit, and 6 and 7 advance their scrolling.
     */
    public static final void updateTitleScene() {
        setCameraGoal(player.getCenterX(), player.posY);
        smoothCamera();
        player.walkToTarget();
        if (!isPlayerFarFromTarget()) {
            switch (subMode) {
                case 2:
                    updateMenu();
                    break;
                case 3:
                    loadNewGame();
                    break;
                case 4:
                    loadResume();
                    break;
                case 5:
                    quit();
                    break;
                case 6:
                    updateAboutScroll();
                    break;
                case 7:
                    scrollTextScreen();
                    break;
            }
        }
    }

    /**
     * Keys are ignored while the walker is still travelling.
     */
    public static final void handleTitleSceneKey(int key) {
        if (!isPlayerFarFromTarget()) {
            switch (subMode) {
                case 1:
                    handleTitleKey(key);
                    break;
                case 2:
                    handleMenuKey(key);
                    break;
            }
        }
    }

    /**
     * Soft keys are ignored while the walker is still travelling; each panel then handles its own.
     */
    public static final void handleTitleSceneSoftKey(int key) {
        if (!isPlayerFarFromTarget()) {
            switch (subMode) {
                case 1:
                    handleTitleSoftKey(key);
                    break;
                case 2:
                    handleMenuSoftKey(key);
                    break;
                case 6:
                    handleAboutKey(key);
                    break;
                case 7:
                    handleTextScreenKey(key);
                    break;
                case 8:
                    handleScoresKey(key);
                    break;
            }
        }
    }

    private static final void clearSubMode() {
        switch (subMode) {
            case 1:
                releaseLogoSprite();
                break;
        }
    }

    /**
     * The title position is tile 7.
     */
    public static final void walkToTitle() {
        scrollTarget = 1792;
        setSubMode(1);
    }

    public static final void showMenuScreen(int mode) {
        scrollTarget = 4352;
        setMenuType(mode);
        setSubMode(2);
    }

    /**
     * The walker heads for the last column, (width - 1) << 8, and updateTitleScene queues the
     * new-game load when it arrives.
     */
    public static final void walkToNewGame() {
        scrollTarget = getMapWidth() - 1 << 8;
        setSubMode(3);
    }

    public static final void walkToResume() {
        scrollTarget = getMapWidth() - 1 << 8;
        setSubMode(4);
    }

    /**
     * The walker heads for x 0, and quit runs when it arrives.
     */
    public static final void walkToExit() {
        scrollTarget = 0;
        setSubMode(5);
    }

    /**
     * Text screens use the same panel position, 4352, as the menu.
     */
    public static final void openHelpText() {
        scrollTarget = 4352;
        setupTextScreen("Help",
                "You must conquer the jungle, swamps and cliffs to save your one and only. Good Luck!\nCharacter controls:\n2 (up) - jump;\n1, 3 - diagonal jump left, right;\n8 (down) - jump down;\n4 (left), 6 (right) - move left, right;\n5 (action) - throw snail;\n* - roll (toggle);\n\nInfo, store:\n# - enter store;\n2 (up), 8 (down) - browse items;\n5 (action) - select item;");
        setSubMode(7);
    }

    public static final void openBonusText() {
        scrollTarget = 4352;
        setupTextScreen("Bonus",
                "Congratulations! You have finished Mr. Schizoo.\nNow you can download free ringtone and wallpaper with Mr. Schizoo. Connect with the URL below using WAP browser in phone:\n\nWallpaper:\nwww.distributor.example/ schizoo/ schizoo4.gif\n\nRingtone:\nwww.distributor.example/ schizoo/ schizoo.mid");
        setSubMode(7);
    }

    public static final void openAbout() {
        scrollTarget = 4352;
        loadCredits();
        setSubMode(6);
    }

    public static final void openScoreScreen(int mode) {
        scrollTarget = 4352;
        initScoreList(mode);
        setSubMode(8);
    }

    /**
     * The level menu offers maxStage + 1 levels, or all six while the all-levels cheat is on.
     */
    public static final int getUnlockedStages() {
        return isCheatOn(1) ? 6 : maxStage + 1;
    }

    public static final void incrementLives() {
        // Lives are capped at 9, snails at 99 and coins at 999, so the HUD fields never need more
        // digits.
        lives = Math.min(lives + 1, 9);
    }

    /**
     * A loss with lives left restarts the stage; a loss at 0 takes lives to -1 and ends the game.
     * Example: starting from 3 lives, the fourth loss ends it.
     */
    public static final void decrementLives() {
        if (--lives >= 0) {
            loadRestart();
        } else {
            showGameOver();
        }
    }

    public static final void addSnails(int amount) {
        snails = Math.min(snails + amount, 99);
    }

    public static final void useSnail() {
        snails = Math.max(snails - 1, 0);
    }

    public static final void addCoins(int amount) {
        coins = Math.min(coins + amount, 999);
    }

    /**
     * When the balance is short nothing changes and false is returned; an exact balance is spent
     * down to 0.
     */
    public static final boolean spendCoins(int amount) {
        if (coins < amount) {
            return false;
        } else {
            coins -= amount;
            return true;
        }
    }

    public static final void addScore(int amount) {
        score += amount;
    }

    public static final boolean isGameActive() {
        return gameState == 1;
    }

    private static final void setGameState(int state) {
        gameState = state;
    }

    public static final void setPlayState(int state) {
        playState = state;
    }

    /**
     * A new game resets score to 0, lives to 3 and snails and coins to 0, then begins the chosen
     * level.
     */
    public static final void startNewGame(int level) {
        clearLevelState();
        score = 0;
        lives = 3;
        snails = 0;
        coins = 0;
        beginLevel(level);
    }

    /**
     * A restart keeps score and lives but loses snails and coins.
     */
    public static final void restartLevel() {
        clearLevelState();
        snails = 0;
        coins = 0;
        beginLevel(stage);
    }

    /**
     * Raises maxStage if needed and loads map 43 + level with background level >> 1, so levels 0
     * and 1 share one, 2 and 3 the next, and so on. The camera is placed on the spawned player
     * without easing, and the game is marked active in play state 0. loadMap has to run before
     * spawnedPlayer is used, since placeMapObjects creates it.
     */
    private static final void beginLevel(int level) {
        stage = level;

        if (level > maxStage) {
            maxStage = level;
        }

        setMapIndex(1);
        setCameraSlot(1);
        loadMap(43 + level, level >> 1);
        setCameraPos(spawnedPlayer.getCenterX(),
                spawnedPlayer.getCenterY());
        markSound(59);
        spawnedPlayer.setHitPoints(5);
        setPlayState(0);
        setGameState(1);
    }

    public static final void nextLevel() {
        clearLevelState();
        beginLevel(stage + 1);
    }

    public static final void clearLevelState() {
        setGameState(0);
        itemCounts = null;
        itemTotals = null;
    }

    /**
     * Order per tick while playing: refresh the near and visible lists around the player, update
     * visible objects, animate near ones, age floating texts, collect overlapping pickups, tick
     * the player, then move projectiles.
     */
    public static final void updatePlayerInteractions() {
        if (playState == 0) {
            findNearObjects();
            findVisibleObjects();
            updateVisibleObjects();
            updateNearObjects();
            updateMessages();
            collideNearObjects(spawnedPlayer);
            spawnedPlayer.tick();
            updateProjectiles();
        }
    }

    /**
     * The save format is a single int, and readMaxStage reads the same layout back.
     */
    public static final void writeMaxStage(DataOutputStream stream) {
        try {
            stream.writeInt(maxStage);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public static final void readMaxStage(DataInputStream stream) {
        try {
            maxStage = stream.readInt();
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * While playing, the key's mask goes to the player; on the summary only a mask of exactly 16
     * continues; in the store the key browses or buys.
     */
    public static final void handleKeyAction(int key) {
        if (playState == 0) {
            spawnedPlayer.onEvent(GameCanvas.getKeyMask(key));
        } else if (playState == 1) {
            if (GameCanvas.getKeyMask(key) == 16) {
                loadNextLevel();
            }
        } else if (playState == 2) {
            handleStoreAction(key);
        }
    }

    /**
     * In play state 0 any soft key leaves for the menu through the menu load job; on the summary,
     * key 1, the button drawn as Next, continues.
     */
    public static final void handleSoftKeyAction(int key) {
        if (playState == 2) {
            handleStoreSoftKey(key);
        } else if (playState == 1) {
            if (key == 1) {
                loadNextLevel();
            }
        } else {
            loadMenu();
        }
    }

    /**
     * Levels run 0..5. Finishing any but the last shows the summary, and the last one leads to the
     * ending.
     */
    public static final void finishLevel() {
        markSound(62);
        if (stage + 1 < 6) {
            setPlayState(1);
        } else {
            showFinalEnding();
        }
    }

    public static final void openStore() {
        resetStoreIndex();
        setPlayState(2);
    }

    public static final void closeStoreMenu() {
        setPlayState(0);
    }

    /**
     * Item ids 6..11 use slots 0..5.
     */
    public static final void decrementItem(int id) {
        itemCounts[id - 6]--;
    }

    public static final void incrementItem(int id) {
        itemCounts[id - 6]++;
        itemTotals[id - 6]++;
    }

    public static final int getItemCount(int id) {
        return itemCounts[id - 6];
    }

    public static final int getItemTotal(int id) {
        return itemTotals[id - 6];
    }

    public static final int getScore(int slot) {
        return highScores[slot];
    }

    public static final String getHighScoreName(int slot) {
        return highScoreNames[slot];
    }

    /**
     * Returns the first slot whose score is strictly lower, so a tie ranks below the existing
     * entry. Example: with 5000, 2500, 1000, a score of 3000 gives slot 1 and 1000 gives -1.
     */
    public static final int findScoreSlot(int points) {
        for (int i = 0; i < 3; ++i) {
            if (points > highScores[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Entries from slot downward move one place and the last falls off, then the table is saved at
     * once. Example: inserting 3000 at slot 1 into 5000, 2500, 1000 gives 5000, 3000, 2500.
     */
    private static final void insertHighScore(int points, String name,
                                              int slot) {
        int i = 3;

        while (--i > slot) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScores[i] = highScores[i - 1];
        }

        highScoreNames[slot] = name;
        highScores[slot] = points;
        saveHighScores();
    }

    public static final void addHighScore(int points, String name) {
        int slot;
        if ((slot = findScoreSlot(points)) != -1) {
            insertHighScore(points, name, slot);
        }
    }

    /**
     * The record holds three pairs of UTF name and int score. If anything fails, the defaults are
     * copied over all three entries, including any already read.
     */
    public static final void loadHighScoresRecord() {
        boolean loaded = false;
        RecordStore store = null;

        try {
            byte[] record = (store = RecordStore.openRecordStore(
                    "HighScoresStore", false)).getRecord(1);
            DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream(record, 0, record.length));

            for (int i = 0; i < 3; ++i) {
                highScoreNames[i] = stream.readUTF();
                highScores[i] = stream.readInt();
            }

            stream.close();
            store.closeRecordStore();
            loaded = true;
        } catch (Exception error) {
            try {
                store.closeRecordStore();
            } catch (Exception error2) {
            }
        }

        if (!loaded) {
            System.arraycopy(DEFAULT_SCORES, 0, highScores, 0, 3);
            System.arraycopy(DEFAULT_NAMES, 0, highScoreNames, 0, 3);
        }
    }

    /**
     * Writes the whole table to record 1, adding it when the store is empty. On failure the store
     * is deleted, so the next load falls back to the defaults.
     */
    public static final void saveHighScores() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("HighScoresStore", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(byteStream);

            for (int i = 0; i < 3; ++i) {
                stream.writeUTF(highScoreNames[i]);
                stream.writeInt(highScores[i]);
            }

            stream.close();
            byte[] bytes = byteStream.toByteArray();

            if (store.getNumRecords() >= 1) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }

            store.closeRecordStore();
        } catch (Exception error) {
            try {
                store.closeRecordStore();
            } catch (Exception error2) {
            }

            try {
                RecordStore.deleteRecordStore("HighScoresStore");
            } catch (Exception error2) {
            }
        }
    }

    /**
     * The first call runs at once with index -1, which every job ignores except to report its step
     * count; loadIndex then becomes 0.
     */
    public static final void startLoading(int target, int type) {
        loadingType = type;
        loadIndex = -1;
        loadTarget = target;
        loadDone = false;
        setGameMode(1);
        advanceLoading();
    }

    /**
     * Runs the step at loadIndex and moves past it; when the index reaches the job's count, the
     * target mode takes over. Example: the new-game job reports 4, so after the -1 call later
     * updates run steps 0, 1, 2 and 3, and after step 3 loadIndex is 4 and play mode 3 begins.
     */
    private static final void advanceLoading() {
        loadCount = runLoadStep(loadIndex++);
        if (loadIndex >= loadCount) {
            setGameMode(loadTarget);
        }
    }

    /**
     * The percentage is steps done over total steps. Painting sets loadDone, so the later steps
     * wait until this text has been drawn once.
     */
    public static final void drawLoading(Graphics graphics) {
        fillRectColor(graphics, 0, 0, 120, 160, 0);
        int percent = loadCount > 0 ? loadIndex * 100 / loadCount : 0;
        drawText(requireFont(39), graphics,
                formatString("Loading: %1%%",
                        new String[]{Integer.toString(percent)}), 60, 80, Graphics.BASELINE | Graphics.HCENTER);
        loadDone = true;
    }

    public static final void updateLoading() {
        if (loadDone) {
            advanceLoading();
        }
    }

    // Runs one step of the current loading job and returns the number of steps.
    private static final int runLoadStep(int step) {
        // Job types: 0 start-up, 1 new game, 2 resume, 3 back to the menu, 4 next level, 5
        // restart. An unknown type reports 0 steps and ends at once.
        if (loadingType == 0) {
            return runStartJob(step);
        } else if (loadingType == 1) {
            return runNewGameJob(step);
        } else if (loadingType == 2) {
            return runResumeJob(step);
        } else if (loadingType == 3) {
            return runMenuJob(step);
        } else if (loadingType == 4) {
            return runNextLevelJob(step);
        } else if (loadingType == 5) {
            return runRestartJob(step);
        } else {
            return 0;
        }
    }

    /**
     * Start-up job: the tileset, then the six fonts over two steps, then the menu sounds with
     * image set 10 and animation 23, then the panel frame and the title assets, and finally the
     * title itself. Steps -1 and 0 do nothing.
     */
    private static final int runStartJob(int step) {
        if (step == 1) {
            requireTileInfo(7);
        } else if (step == 2) {
            requireFont(38);
            requireFont(39);
            requireFont(40);
            requireFont(41);
            requireFont(36);
        } else if (step == 3) {
            requireFont(37);
        } else if (step == 4) {
            markSound(50);
            markSound(51);
            requireImageSet(10);
            requireAnimation(23);
        } else if (step == 5) {
            requireSprite(3);
        } else if (step == 6) {
            loadTitleAssets();
        } else if (step == 7) {
            showTitle();
        }

        return 8;
    }

    /**
     * Title assets are released before the level assets load, and startNewGame comes last because
     * it needs the level map.
     */
    private static final int runNewGameJob(int step) {
        if (step == 1) {
            releaseTitleAssets();
        } else if (step == 2) {
            loadLevelAssets();
        } else if (step == 3) {
            startNewGame(currentLevel);
        }

        return 4;
    }

    private static final int runNextLevelJob(int step) {
        if (step == 1) {
            releaseLevelAssets();
        } else if (step == 2) {
            loadLevelAssets();
        } else if (step == 3) {
            nextLevel();
        }

        return 4;
    }

    /**
     * Only restartLevel runs, since the level's assets are already in memory.
     */
    private static final int runRestartJob(int step) {
        if (step == 1) {
            restartLevel();
        }

        return 2;
    }

    /**
     * Assets are swapped but no level is started: the level map and objects of the game in
     * progress are used again, and the job ends in play mode 3.
     */
    private static final int runResumeJob(int step) {
        if (step == 1) {
            releaseTitleAssets();
        } else if (step == 2) {
            loadLevelAssets();
        }

        return 3;
    }

    /**
     * Going back to the menu rebuilds the title scene and the main menu, preselects Continue while
     * a game is active (New Game otherwise), and saves progress.
     */
    private static final int runMenuJob(int step) {
        if (step == 1) {
            releaseLevelAssets();
        } else if (step == 2) {
            loadTitleAssets();
        } else if (step == 3) {
            startTitleScene(2);
            setMenuType(0);
            selectMenuId(isGameActive() ? 0 : 1);
            saveGame();
            showMenuScreen(0);
        }

        return 4;
    }

    /**
     * Map 1 and camera slot 1 are selected first, so the calls that follow act on the level.
     */
    private static final void loadLevelAssets() {
        setMapIndex(1);
        setCameraSlot(1);

        // Sound ids 52-63, animation tables 33-35 and image sets 20-22 are the level assets.
        // releaseLevelAssets releases a wider range of them.
        for (int i = 52; i <= 63; ++i) {
            markSound(i);
        }

        for (int i = 33; i <= 35; ++i) {
            requireAnimation(i);
        }

        for (int i = 20; i <= 22; ++i) {
            requireImageSet(i);
        }
    }

    /**
     * The background sprites 4, 5 and 6 are released as well, including the one the title map
     * uses; loadTitleAssets requests sprite 4 again.
     */
    public static final void releaseLevelAssets() {
        releaseSprite(4);
        releaseSprite(5);
        releaseSprite(6);

        for (int i = 52; i <= 63; ++i) {
            unmarkSound(i);
        }

        for (int i = 24; i <= 35; ++i) {
            releaseAnimation(i);
        }

        for (int i = 11; i <= 22; ++i) {
            releaseImageSet(i);
        }
    }

    /**
     * Loads the two logo sprites used by the credits, the title sound, and sprite 4, which is the
     * title map's background.
     */
    private static final void loadTitleAssets() {
        requireSprite(1);
        requireSprite(2);
        markSound(49);
        requireSprite(4);
    }

    /**
     * Releases the text and credits data, the logo sprites, the title sound and map 0.
     */
    private static final void releaseTitleAssets() {
        clearTextScreen();
        clearAboutLines();
        releaseSprite(0);
        releaseSprite(1);
        releaseSprite(2);
        unmarkSound(49);
        releaseTitleMap();
    }

    /**
     * Main menu: Continue is kept only while a game is active and Bonus only once unlocked, and
     * the array shrinks by one for each hidden entry. Level menu: the first getUnlockedStages
     * labels. The previous selection is restored by id.
     */
    private static final void rebuildMenuList() {
        int selectedId = getMenuId(menuIndex);

        if (menuType == 0) {
            int length = MENU_ITEMS.length;

            if (!isGameActive()) {
                --length;
            }

            if (!bonusUnlocked) {
                --length;
            }

            menuLabels = new String[length];
            menuIds = new byte[length];
            int out = 0;

            for (int i = 0; i < MENU_ITEMS.length; ++i) {
                if (menuIdTable[i] == 0 ? isGameActive() : menuIdTable[i] != 2 || bonusUnlocked) {
                    menuLabels[out] = MENU_ITEMS[i];
                    menuIds[out] = menuIdTable[i];
                    ++out;
                }
            }
        } else if (menuType == 2) {
            menuLabels = new String[getUnlockedStages()];
            System.arraycopy(levelLabels, 0, menuLabels, 0,
                    menuLabels.length);
            menuIds = levelIds;
        }

        selectMenuId(selectedId);
    }

    /**
     * Changing type resets the selection to the top. The list is rebuilt either way, so it
     * reflects the current game and unlock state.
     */
    public static final void setMenuType(int type) {
        if (menuType != type) {
            setMenuSelection(0);
            menuType = type;
        }

        rebuildMenuList();
    }

    /**
     * 1 while menuScroll is behind the selection, -1 while it is ahead, 0 when settled.
     */
    public static final int getMenuScrollDir() {
        int diff;
        return (diff = menuScroll - (menuIndex << 8)) < 0 ? 1 : (diff > 0 ? -1 : 0);
    }

    public static final int getMenuCount() {
        return menuLabels.length;
    }

    /**
     * The index is wrapped, so -1 gives the last label.
     */
    public static final String getMenuLabel(int index) {
        return menuLabels != null ? menuLabels[wrapIndex(index, 0, getMenuCount())]
                : null;
    }

    private static final int getMenuId(int index) {
        return menuIds != null ? menuIds[wrapIndex(index, 0, getMenuCount())]
                : -1;
    }

    private static final void setMenuSelection(int index) {
        menuIndex = index;
        menuScroll = menuIndex << 8;
    }

    /**
     * Searches from the end down to index 1; when no entry after the first has the id, the
     * selection falls back to index 0.
     */
    public static final void selectMenuId(int id) {
        int length = menuIds.length;

        while (--length > 0) {
            if (menuIds[length] == id) {
                setMenuSelection(length);
                return;
            }
        }

        setMenuSelection(0);
    }

    /**
     * menuIndex is not wrapped here, and the sound plays only when the menu is not already
     * sliding.
     */
    public static final void selectNextItem() {
        if (getMenuCount() > 1) {
            if (getMenuScrollDir() == 0) {
                markSound(51);
            }

            ++menuIndex;
        }
    }

    public static final void selectPrevItem() {
        if (getMenuCount() > 1) {
            if (getMenuScrollDir() == 0) {
                markSound(51);
            }

            --menuIndex;
        }
    }

    /**
     * Dispatches on the id of the wrapped selection. Level entries pass their wrapped position as
     * the level number.
     */
    public static final void activateMenuItem() {
        switch (getMenuId(menuIndex)) {
            case 0:
                markSound(50);
                continueGame();
                break;
            case 1:
                markSound(50);
                setMenuType(2);
                break;
            case 2:
                markSound(50);
                showBonusText();
                break;
            case 3:
                markSound(50);
                showScores(0);
                break;
            case 4:
                markSound(50);
                showHelpText();
                break;
            case 5:
                markSound(50);
                showAbout();
                break;
            case 6:
                exitGame();
                break;
            case 7:
                markSound(50);
                selectLevel(wrapIndex(menuIndex, 0, getMenuCount()));
                break;
        }
    }

    /**
     * Moves menuScroll by 42 units per tick toward menuIndex << 8 and snaps once it is within 42.
     * Example: from 0 to 256 it goes 42, 84, 126, 168, 210, 252, then 294 falls in 256..298 and
     * snaps to 256, seven ticks in all.
     */
    public static final void scrollMenu() {
        if (getMenuScrollDir() != 0) {
            boolean done = false;

            if (getMenuScrollDir() == 1) {
                done = inRange(menuScroll += 42, menuIndex << 8,
                        (menuIndex << 8) + 42);
            } else if (getMenuScrollDir() == -1) {
                done = inRange(menuScroll -= 42, (menuIndex << 8)
                        - 42, menuIndex << 8);
            }

            if (done) {
                menuScroll = menuIndex << 8;
            }
        }
    }

    public static final void updateMenu() {
        scrollMenu();
    }

    /**
     * Ignored while sliding. Key 0 activates; the other soft key goes back, from the main menu to
     * the title and from the level menu to the main menu with New Game selected.
     */
    public static final void handleMenuSoftKey(int key) {
        if (getMenuScrollDir() == 0) {
            if (key == 0) {
                activateMenuItem();
            } else if (menuType == 0) {
                showTitle();
            } else if (menuType == 2) {
                setMenuType(0);
                selectMenuId(1);
            }
        }
    }

    /**
     * Mask bits in 5 move back and bits in 10 move forward; fire (16) activates only when the menu
     * is settled.
     */
    public static final void handleMenuKey(int key) {
        int action = GameCanvas.getKeyMask(key);

        if ((action & 16) != 0 && getMenuScrollDir() == 0) {
            activateMenuItem();
        }

        if ((action & 5) != 0) {
            selectPrevItem();
        }

        if ((action & 10) != 0) {
            selectNextItem();
        }
    }

    /**
     * Each label is drawn in its own clip, the left one in 0..clipX and the right one in
     * clipX..panel width, so moving clipX slides one label over the other. The selected row uses
     * font 36.
     */
    private static final void drawMenuRow(Graphics graphics, boolean selected,
                                          int y, int clipX, String leftLabel, String rightLabel) {
        int font = requireFont(selected ? 36 : 37);

        if (clipX > 0) {
            graphics.setClip(0, 0, clipX, 160);
            drawText(font, graphics, leftLabel, getPanelWidth() / 2, y, Graphics.HCENTER | Graphics.VCENTER);
        }

        graphics.setClip(clipX, 0, getPanelWidth() - clipX, 160);
        drawText(font, graphics, rightLabel, getPanelWidth() / 2, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static final void drawMenu(Graphics graphics) {
        if (menuType == 2) {
            drawPanel(graphics, "Level");
        } else if (menuType == 0) {
            drawPanel(graphics, "Menu");
        } else if (menuType == 1) {
            drawPanel(graphics, "Options");
        }

        int right;
        int left;
        int offset;

        // left and right are the rows on each side of the slide, and offset is how far through it
        // the scroll is, out of 256. Example: moving forward at menuScroll 84 gives left 0, right
        // 1 and offset 256 - 84 = 172, so clipX = 80 * 172 >> 8 = 53. When settled both are the
        // same row and offset is 0.
        switch (getMenuScrollDir()) {
            case -1:
                left = (right = menuScroll - 1 >> 8) + 1;
                offset = menuScroll - floorTo256(menuScroll - 1);
                break;
            case 1:
                right = (left = menuScroll >> 8) + 1;
                offset = floorTo256(menuScroll + 256 + 1) - menuScroll;
                break;
            default:
                left = right = menuScroll >> 8;
                offset = 0;
                break;
        }

        int clipX = getPanelWidth() * offset >> 8;
        int centerY = getPanelHeight() / 2;

        // The neighbour rows use clips shifted 14 pixels in opposite directions, so the three rows
        // do not switch at the same point.
        if (getMenuCount() > 1) {
            drawMenuRow(graphics, false, centerY - 14, clipX + 14,
                    getMenuLabel(left - 1), getMenuLabel(right - 1));
        }

        drawMenuRow(graphics, true, centerY, clipX, getMenuLabel(left),
                getMenuLabel(right));

        if (getMenuCount() > 1) {
            drawMenuRow(graphics, false, centerY + 14, clipX - 14,
                    getMenuLabel(left + 1), getMenuLabel(right + 1));
        }

        endPanel(graphics);
        drawSoftKey(graphics, "Select", 4);
        drawSoftKey(graphics, "Back", 8);
    }

    /**
     * 1 while storeScroll is behind the selection, -1 while it is ahead, 0 when settled.
     */
    public static final int getStoreDirection() {
        int diff;
        return (diff = storeScroll - (storeIndex << 8)) < 0 ? 1 : (diff > 0 ? -1 : 0);
    }

    public static final int getStoreItemCount() {
        return STORE_ITEMS.length;
    }

    public static final int getStoreItemFrame(int index) {
        return GameObject.ITEM_FRAMES[getStoreItemIndex(index)];
    }

    /**
     * Indexes are wrapped into the six items, so browsing can run past either end.
     */
    private static final byte getStoreItemIndex(int index) {
        return storeIds[wrapIndex(index, 0, getStoreItemCount())];
    }

    public static final String getStoreItemCost(int index) {
        return Integer.toString(GameObject.getPrice(getStoreItemIndex(index)));
    }

    public static final String getStoreItemName(int index) {
        return STORE_ITEMS != null ? STORE_ITEMS[wrapIndex(index, 0, getStoreItemCount())]
                : null;
    }

    private static final int getStoreItemKind(int index) {
        return storeKinds != null ? storeKinds[wrapIndex(index, 0, getStoreItemCount())]
                : -1;
    }

    private static final void setStoreIndex(int index) {
        storeIndex = index;
        storeScroll = storeIndex << 8;
    }

    public static final void selectNextStoreItem() {
        if (getStoreItemCount() > 1) {
            if (getStoreDirection() == 0) {
                markSound(51);
            }

            ++storeIndex;
        }
    }

    public static final void selectPrevStoreItem() {
        if (getStoreItemCount() > 1) {
            if (getStoreDirection() == 0) {
                markSound(51);
            }

            --storeIndex;
        }
    }

    /**
     * Every item kind is 0, so every item goes through the purchase path. A paid item is applied
     * to the player through a throwaway object of that kind at (0, 0).
     */
    public static final void buyStoreItem() {
        switch (getStoreItemKind(storeIndex)) {
            case 0: {
                markSound(50);
                byte kind;

                // When the item's price cannot be afforded, sound 57 is marked instead of applying
                // the item.
                if (spendCoins(GameObject
                        .getPrice(kind = getStoreItemIndex(storeIndex)))) {
                    GameObject item;
                    (item = new GameObject())
                            .initWithState(0, 0, kind, 0);
                    spawnedPlayer.applyEffect(item);
                    return;
                }

                markSound(57);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The same 42-unit slide as scrollMenu.
     */
    public static final void scrollStore() {
        if (getStoreDirection() != 0) {
            boolean done = false;

            if (getStoreDirection() == 1) {
                done = inRange(storeScroll += 42, storeIndex << 8,
                        (storeIndex << 8) + 42);
            } else if (getStoreDirection() == -1) {
                done = inRange(storeScroll -= 42, (storeIndex << 8)
                        - 42, storeIndex << 8);
            }

            if (done) {
                storeScroll = storeIndex << 8;
            }
        }
    }

    private static final void drawStoreRow(Graphics graphics, boolean selected,
                                           int y, int clipX, int leftFrame, String leftName,
                                           String leftCost, int rightFrame, String rightName, String rightCost) {
        int font = requireFont(selected ? 41 : 40);
        int icons = requireImageSet(20);

        if (clipX > 0) {
            graphics.setClip(0, 0, clipX, 160);
            drawFrame(icons, graphics, leftFrame, 0,
                    y - (getImageHeight(icons) >> 1));
            drawText(font, graphics, leftName, getImageWidth(icons) + 2, y, Graphics.LEFT | Graphics.VCENTER);
            drawText(font, graphics, leftCost, getPanelWidth(), y, Graphics.RIGHT | Graphics.VCENTER);
        }

        graphics.setClip(clipX, 0, getPanelWidth() - clipX, 160);
        drawFrame(icons, graphics, rightFrame, 0,
                y - (getImageHeight(icons) >> 1));
        drawText(font, graphics, rightName, getImageWidth(icons) + 2, y, Graphics.LEFT | Graphics.VCENTER);
        drawText(font, graphics, rightCost, getPanelWidth(), y, Graphics.RIGHT | Graphics.VCENTER);
    }

    /**
     * The same sliding rows as drawMenu, with icons, names and prices; the header shows coins
     * padded to three digits, for example 007.
     */
    public static final void drawStore(Graphics graphics) {
        drawPanel(graphics, formatString("Coins: %1",
                new String[]{padLeft(Integer.toString(coins), 3, '0')}));
        int right;
        int left;
        int offset;

        switch (getStoreDirection()) {
            case -1:
                left = (right = storeScroll - 1 >> 8) + 1;
                offset = storeScroll - floorTo256(storeScroll - 1);
                break;
            case 1:
                right = (left = storeScroll >> 8) + 1;
                offset = floorTo256(storeScroll + 256 + 1) - storeScroll;
                break;
            default:
                left = right = storeScroll >> 8;
                offset = 0;
                break;
        }

        int clipX = getPanelWidth() * offset >> 8;
        int centerY = getPanelHeight() / 2;

        if (getStoreItemCount() > 1) {
            drawStoreRow(graphics, false, centerY - 14, clipX + 14,
                    getStoreItemFrame(left - 1), getStoreItemName(left - 1), getStoreItemCost(left - 1),
                    getStoreItemFrame(right - 1), getStoreItemName(right - 1), getStoreItemCost(right - 1));
        }

        drawStoreRow(graphics, true, centerY, clipX + 14,
                getStoreItemFrame(left), getStoreItemName(left), getStoreItemCost(left),
                getStoreItemFrame(right), getStoreItemName(right), getStoreItemCost(right));

        if (getStoreItemCount() > 1) {
            drawStoreRow(graphics, false, centerY + 14, clipX + 14,
                    getStoreItemFrame(left + 1), getStoreItemName(left + 1), getStoreItemCost(left + 1),
                    getStoreItemFrame(right + 1), getStoreItemName(right + 1), getStoreItemCost(right + 1));
        }

        endPanel(graphics);
        drawSoftKey(graphics, "Buy", 4);
        drawSoftKey(graphics, "Back", 8);
    }

    /**
     * Ignored while sliding; key 0 buys and the other key closes the store.
     */
    public static final void handleStoreSoftKey(int key) {
        if (getStoreDirection() == 0) {
            if (key == 0) {
                buyStoreItem();
                return;
            }

            closeStoreMenu();
        }
    }

    public static final void handleStoreAction(int key) {
        int action = GameCanvas.getKeyMask(key);

        if ((action & 16) != 0 && getStoreDirection() == 0) {
            buyStoreItem();
        }

        if ((action & 5) != 0) {
            selectPrevStoreItem();
        }

        if ((action & 10) != 0) {
            selectNextStoreItem();
        }
    }

    public static final void resetStoreIndex() {
        setStoreIndex(0);
    }

    /**
     * The text is wrapped to the 80-pixel panel and split into lines. The hold-scroll step is line
     * height * 256 * 83 / 600 in 1/256 pixels: for a 12-pixel font that is 424, about 1.66 pixels
     * per tick.
     */
    public static final void setupTextScreen(String title, String text) {
        textTitle = title;
        textLines = splitString(wrapLines(text, requireFont(38), getPanelWidth()), '\n');
        textScroll = 0;
        textLineHeight = getFontHeight(requireFont(38));
        textScrollStep = textLineHeight * 256 * 83 / 600;
    }

    /**
     * Scrolls while bit 2 or bit 1 of the canvas key state is held, in opposite directions.
     */
    public static final void scrollTextScreen() {
        if ((GameCanvas.keyState & 2) != 0) {
            scrollTextBy(textScrollStep);
        }

        if ((GameCanvas.keyState & 1) != 0) {
            scrollTextBy(-textScrollStep);
        }
    }

    /**
     * Key 0 pages down one panel height (60 pixels) until the last page and then leaves; the other
     * key leaves at once.
     */
    public static final void handleTextScreenKey(int key) {
        if (key == 0) {
            if (textScroll < getTextHeight() - (getPanelHeight() << 8)) {
                scrollTextBy(getPanelHeight() << 8);
            } else {
                showMainMenu();
            }
        } else {
            showMainMenu();
        }
    }

    /**
     * The Next button appears only when the text is taller than the panel.
     */
    public static final void drawTextScreen(Graphics graphics) {
        drawPanel(graphics, textTitle);
        // textScroll is in 1/256 pixels. Only lines from the first partly visible one down to
        // the panel bottom are drawn.
        int line = textScroll / textLineHeight >> 8;
        int y = -(textScroll >> 8) + line * textLineHeight;

        for (int i = line; i < textLines.length && y < getPanelHeight(); ++i, y += textLineHeight) {
            drawText(requireFont(38), graphics, textLines[i], 0, y, Graphics.TOP | Graphics.LEFT);
        }

        endPanel(graphics);
        if (getTextHeight() > getPanelHeight() << 8) {
            drawSoftKey(graphics, "Next", 4);
        }

        drawSoftKey(graphics, "Back", 8);
    }

    private static final void scrollTextBy(int delta) {
        textScroll = clampValue(textScroll + delta, 0,
                getTextHeight() - (getPanelHeight() << 8));
    }

    private static final int getTextHeight() {
        return textLines.length * textLineHeight << 8;
    }

    public static final void clearTextScreen() {
        textTitle = null;
        textLines = null;
    }

    /**
     * Confirming on the title continues a game in progress or opens the level menu for a new one;
     * the other key opens the main menu.
     */
    public static final void handleTitleSoftKey(int key) {
        if (key == 0) {
            if (isGameActive()) {
                continueGame();
            } else {
                showLevelMenu();
            }
        } else {
            showMainMenu();
        }
    }

    public static final void drawTitle(Graphics graphics) {
        drawSprite(requireSprite(0), graphics, 60, 53, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKey(graphics, isGameActive() ? "Next" : "Start", 4);
        drawSoftKey(graphics, "Menu", 8);
    }

    /**
     * Any key with the fire bit acts as key 0 and any other as the menu key.
     */
    public static final void handleTitleKey(int key) {
        handleTitleSoftKey((GameCanvas.getKeyMask(key) & 16) != 0 ? 0 : 1);
    }

    public static final void releaseFrameSprite() {
        releaseSprite(3);
    }

    public static final void releaseLogoSprite() {
        releaseSprite(0);
    }

    public static final void initMessages() {
        floatingTexts = new String[8];
        floatingCount = 0;
        floatingTimers = new int[8];
        floatingY = new int[8];
        floatingX = new int[8];
    }

    public static final void clearMessages() {
        floatingTexts = null;
        floatingTimers = null;
        floatingY = null;
        floatingX = null;
    }

    /**
     * Texts beyond eight are dropped; each one lasts six updates.
     */
    public static final void addMessage(int x, int y, String text) {
        if (floatingCount < floatingTexts.length) {
            floatingTexts[floatingCount] = text;
            floatingTimers[floatingCount] = 6;
            floatingX[floatingCount] = x;
            floatingY[floatingCount] = y;
            ++floatingCount;
        }
    }

    public static final void drawMessages(Graphics graphics) {
        int font = requireFont(37);
        int i = floatingCount;

        while (--i >= 0) {
            drawText(font, graphics, floatingTexts[i], toScreenX(floatingX[i]),
                    toScreenY(floatingY[i]) - getFontHeight(font), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Going from the end lets an expired entry be replaced by the last live one, which has already
     * been aged this tick.
     */
    public static final void updateMessages() {
        int i = floatingCount;

        while (--i >= 0) {
            if (--floatingTimers[i] == 0) {
                floatingTexts[i] = floatingTexts[--floatingCount];
                floatingTimers[i] = floatingTimers[floatingCount];
                floatingX[i] = floatingX[floatingCount];
                floatingY[i] = floatingY[floatingCount];
                floatingTexts[floatingCount] = null;
            }
        }
    }

    /**
     * All 16 objects are created up front, and spawning reuses them.
     */
    public static final void initProjectiles() {
        projectiles = new GameObject[16];
        projectileCount = 0;
        int length = projectiles.length;

        while (--length >= 0) {
            projectiles[length] = new GameObject();
        }
    }

    public static final void clearProjectiles() {
        projectiles = null;
    }

    /**
     * When all 16 are live, the spawn is dropped.
     */
    public static final void spawnProjectile(int x, int y, byte type, int a, int b) {
        if (projectileCount < projectiles.length) {
            projectiles[projectileCount++].spawn(x, y, type, a, b);
        }
    }

    /**
     * The live list is compacted by swapping, and updateProjectiles walks from the end, so an
     * object removed during its own update does not make another one get skipped.
     */
    public static final void removeProjectile(GameObject object) {
        int i = projectileCount;

        while (--i >= 0) {
            if (projectiles[i] == object) {
                // keep the pooled object behind the live ones for reuse
                projectiles[i] = projectiles[--projectileCount];
                projectiles[projectileCount] = object;
                break;
            }
        }
    }

    /**
     * Only projectiles near the player are drawn.
     */
    public static final void drawProjectiles(Graphics graphics) {
        int i = projectileCount;
        GameObject object;

        while (--i >= 0) {
            if ((object = projectiles[i]).isNearPlayer()) {
                object.draw(graphics);
            }
        }
    }

    public static final void updateProjectiles() {
        int i = projectileCount;

        while (--i >= 0) {
            projectiles[i].update();
        }
    }

    public static final void initActiveObjects() {
        activeObjects = new GameObject[64];
        activeCount = 0;
    }

    public static final void clearActiveObjects() {
        activeObjects = null;
        nearObjects = null;
    }

    /**
     * Capacity doubles when full; removeActiveObject compacts the gaps.
     */
    public static final void addActiveObject(GameObject object) {
        if (activeCount == activeObjects.length) {
            GameObject[] grown = new GameObject[activeObjects.length << 1];
            System.arraycopy(activeObjects, 0, grown, 0, activeObjects.length);
            activeObjects = grown;
        }

        activeObjects[activeCount++] = object;
    }

    /**
     * An object in state 12 is removed instead of updated.
     */
    public static final void updateActiveObject(GameObject object) {
        if (object.state == 12) {
            removeActiveObject(object);
        } else {
            object.updateState();
        }
    }

    /**
     * The last live object fills the gap, so the order is not kept.
     */
    public static final void removeActiveObject(GameObject object) {
        int i = activeCount;

        while (--i >= 0) {
            if (activeObjects[i] == object) {
                activeObjects[i] = activeObjects[--activeCount];
                activeObjects[activeCount] = null;
                break;
            }
        }
    }

    /**
     * Removes the first level-end sign (type 15) found, searching from the end.
     */
    public static final void removeLevelEndSign() {
        int i = activeCount;

        while (--i >= 0) {
            if (activeObjects[i].type == 15) {
                activeObjects[i] = activeObjects[--activeCount];
                activeObjects[activeCount] = null;
                break;
            }
        }
    }

    /**
     * The list is reallocated only when the object count changes. An object counts as near when
     * its centre is within 1792 units (seven tiles) horizontally and 2560 units (ten tiles)
     * vertically of the player's centre.
     */
    public static final void findNearObjects() {
        if (nearObjects == null || nearObjects.length != activeCount) {
            nearObjects = new GameObject[activeCount];
        }

        int playerX = spawnedPlayer.getCenterX();
        int playerY = spawnedPlayer.getCenterY();
        nearCount = 0;
        int i = activeCount;

        while (--i >= 0) {
            GameObject object = activeObjects[i];
            if (Math.abs(playerX - (object.posX + (object.width >> 1))) <= 1792
                    && Math.abs(playerY
                    - (object.posY + (object.height >> 1))) <= 2560) {
                nearObjects[nearCount++] = object;
            }
        }
    }

    public static final void drawNearObjects(Graphics graphics) {
        int i = nearCount;

        while (--i >= 0) {
            nearObjects[i].draw(graphics);
        }
    }

    public static final void updateNearObjects() {
        int i = nearCount;

        while (--i >= 0) {
            nearObjects[i].nextFrame();
        }
    }

    /**
     * Each near object that overlaps the given one is passed to its collect call.
     */
    public static final void collideNearObjects(GameObject object) {
        int i = nearCount;

        while (--i >= 0) {
            if (object.overlaps(nearObjects[i])) {
                object.collect(nearObjects[i]);
            }
        }
    }

    public static final void initLiveObjects() {
        liveObjects = new GameObject[64];
        liveCount = 0;
    }

    public static final void clearLiveObjects() {
        liveObjects = null;
        visibleObjects = null;
    }

    public static final void addLiveObject(GameObject object) {
        if (liveCount == liveObjects.length) {
            GameObject[] grown = new GameObject[liveObjects.length << 1];
            System.arraycopy(liveObjects, 0, grown, 0, liveObjects.length);
            liveObjects = grown;
        }

        liveObjects[liveCount++] = object;
    }

    /**
     * Reuses the list the same way as findNearObjects; each object's isNearPoint decides whether
     * it is close enough.
     */
    public static final void findVisibleObjects() {
        if (visibleObjects == null || visibleObjects.length != liveCount) {
            visibleObjects = new GameObject[liveCount];
        }

        int playerX = spawnedPlayer.getCenterX();
        int playerY = spawnedPlayer.getCenterY();
        visibleCount = 0;
        int i = liveCount;

        while (--i >= 0) {
            if (liveObjects[i].isNearPoint(playerX, playerY)) {
                visibleObjects[visibleCount++] = liveObjects[i];
            }
        }
    }

    public static final void drawVisibleObjects(Graphics graphics) {
        int i = visibleCount;

        while (--i >= 0) {
            visibleObjects[i].drawWithExtras(graphics);
        }
    }

    public static final void updateVisibleObjects() {
        int i = visibleCount;

        while (--i >= 0) {
            visibleObjects[i].updateState();
        }
    }

    /**
     * Each visible object that overlaps the given one is passed to its interact call.
     */
    public static final void interactVisibleObjects(GameObject object) {
        int i = visibleCount;
        GameObject other;

        while (--i >= 0) {
            if ((other = visibleObjects[i]).overlaps(object)) {
                object.interact(other);
            }
        }
    }

    /**
     * Type 12 objects and those without hit flag 1 are skipped. An object in state 7 kills
     * overlapping ones that have flag 8, and any state other than 2 or 7 takes the other's damage.
     * Example landing: bottom 1000, tolerance 64 and the other's top at 980 (not below 936) give
     * pushY = -20.
     */
    public static final boolean checkObjectHit(GameObject object, int tolerance) {
        boolean hit = false;
        int bottom = object.posY + object.height;
        int i = visibleCount;
        GameObject other;

        while (--i >= 0) {
            if ((other = visibleObjects[i]).type != 12
                    && (other.hitFlags & 1) != 0 && object.overlaps(other)) {
                if (object.state == 2) {
                    // While falling (state 2), a hit counts only when the other's top is at or
                    // below this object's bottom minus tolerance. That is a landing from above.
                    // pushY is the (non-positive) correction that puts it on top.
                    if (other.getHitTop() >= bottom - tolerance
                            && (other.hitFlags & 4) != 0) {
                        GameObject.pushY = other.getHitTop()
                                - bottom;
                        hit = true;
                        other.takeHit();
                    }
                } else if (object.state == 7) {
                    if ((other.hitFlags & 8) != 0) {
                        other.die();
                    }
                } else {
                    object.takeDamage(other.getDamage());
                }
            }
        }

        return hit;
    }

    /**
     * Switching map also rebinds the tile layer to that map's cells when they are loaded, so
     * drawing and tile queries follow mapIndex.
     */
    public static final void setMapIndex(int index) {
        mapIndex = index;
        if (mapTiles[mapIndex] != null) {
            setTileLayer(mapWidths[mapIndex], mapHeights[mapIndex], 7,
                    mapTiles[mapIndex], mapAttrs[mapIndex], 120, 160);
        }
    }

    /**
     * Loads into the current mapIndex: the old map is unloaded, the background sprite is loaded,
     * and the cells and attributes are read and bound to the tile layer. For the level map, the
     * object pools, message list and item counters are rebuilt, objects are placed, and the near
     * and visible lists are filled so the first frame has them.
     */
    public static final void loadMap(int resourceId, int background) {
        unloadMap();
        mapResourceIds[mapIndex] = 4 + background;
        requireSprite(mapResourceIds[mapIndex]);
        readMap(resourceId);
        setTileLayer(mapWidths[mapIndex], mapHeights[mapIndex], 7,
                mapTiles[mapIndex], mapAttrs[mapIndex], 120, 160);

        if (mapIndex == 1) {
            initProjectiles();
            initActiveObjects();
            initMessages();
            initLiveObjects();
            itemCounts = new int[6];
            itemTotals = new int[6];
            placeMapObjects();
            findNearObjects();
            findVisibleObjects();
        }
    }

    /**
     * Releases the current map's background and data; for the level map it also drops every object
     * list and the messages.
     */
    public static final void unloadMap() {
        clearTileLayer();
        releaseSprite(mapResourceIds[mapIndex]);
        mapAttrs[mapIndex] = null;
        mapTiles[mapIndex] = null;

        if (mapIndex == 1) {
            clearProjectiles();
            clearActiveObjects();
            clearMessages();
            clearLiveObjects();
        }
    }

    /**
     * Layout: width and height as unsigned shorts, width * height cell bytes, the number of
     * attribute records, then four bytes per record. A read failure leaves the arrays partly
     * filled.
     */
    private static final void readMap(int resourceId) {
        try {
            DataInputStream stream = new DataInputStream(openResourceStream(resourceId));
            mapWidths[mapIndex] = stream.readUnsignedShort();
            mapHeights[mapIndex] = stream.readUnsignedShort();
            stream.readFully(mapTiles[mapIndex] = new byte[mapWidths[mapIndex] * mapHeights[mapIndex]]);
            int attrCount = stream.readUnsignedShort();
            stream.readFully(mapAttrs[mapIndex] = new byte[4 * attrCount]);
            stream.close();
        } catch (Exception error) {
        }
    }

    // Creates the player, enemies and items marked in the map cells.
    private static final void placeMapObjects() {
        // Type and parameter come from the cell's attribute record, so every cell with the same
        // byte spawns the same thing.
        for (int row = 0; row < getMapHeight(); row++) {
            for (int col = 0; col < getMapWidth(); col++) {
                int type;
                int param = (type = getTileType(col, row)) != 0 ? getTileParam(col, row) : 0;

                // Types: 255 player spawn, 254 live object of kind param, 253 item of kind param
                // (kinds 6..11 count toward the summary), 129 object of kind 12 with param, 128
                // level-end sign placed one row above its cell.
                if (type == 255) {
                    spawnedPlayer = new GameObject();
                    spawnedPlayer.respawnAt(col, row);
                } else if (type == 254) {
                    GameObject object;
                    (object = new GameObject()).init(col, row, (byte) param);
                    addLiveObject(object);
                } else if (type == 253) {
                    if (param >= 6 && param <= 11) {
                        incrementItem(param);
                    }

                    GameObject object;
                    (object = new GameObject()).initWithState(col, row, (byte) param, 0);
                    addActiveObject(object);
                } else if (type == 129) {
                    GameObject object;
                    (object = new GameObject()).initWithState(col, row, (byte) 12, param);
                    addActiveObject(object);
                } else if (type == 128) {
                    GameObject object;
                    (object = new GameObject()).initWithState(col, row - 1, (byte) 15, 0);
                    addActiveObject(object);
                }
            }
        }
    }

    /**
     * The background repeats across the 120-pixel screen and does not scroll.
     */
    private static final void drawBackground(Graphics graphics) {
        int background = requireSprite(mapResourceIds[mapIndex]);

        for (int x = 0; x < 120; x += getSpriteWidth(background)) {
            drawSprite(background, graphics, x, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Tiles and objects are drawn with the graphics shifted by the view, and the shift is undone
     * at the end so the HUD and panels draw in screen pixels.
     */
    public static final void drawMapView(Graphics graphics, int viewX, int viewY) {
        drawBackground(graphics);
        graphics.translate(-viewX, -viewY);
        drawTiles(graphics);

        if (mapIndex == 1) {
            drawVisibleObjects(graphics);
            drawNearObjects(graphics);
            drawMessages(graphics);

            if (spawnedPlayer != null) {
                spawnedPlayer.drawIfVisible(graphics);
            }

            drawProjectiles(graphics);
        } else if (mapIndex == 0) {
            player.drawIfVisible(graphics);
        }

        graphics.translate(viewX, viewY);
    }

    /**
     * Each cell byte selects a four-byte record in mapAttrs, and byte 1 of it is the flags.
     */
    public static final int getTileFlags(int col, int row) {
        return mapAttrs[mapIndex][((mapTiles[mapIndex][mapWidths[mapIndex] * row + col] & 0xff) << 2) + 1] & 0xff;
    }

    public static final int getTileType(int col, int row) {
        return mapAttrs[mapIndex][((mapTiles[mapIndex][mapWidths[mapIndex] * row + col] & 0xff) << 2) + 2] & 0xff;
    }

    // The cell byte itself; 133 is the store's cell.
    public static final int getTileId(int col, int row) {
        return mapTiles[mapIndex][mapWidths[mapIndex] * row + col] & 0xff;
    }

    // Whether the cell at the player's feet is a level end (type 128). Stepping into one with every
    // token collected finishes the level.
    public static final boolean updateAtLevelEnd(int col, int row, boolean was) {
        boolean atLevelEnd = getTileType(col, row) == 128;

        if (atLevelEnd && !was && getItemCount(11) == 0) {
            finishLevel();
        }

        return atLevelEnd;
    }

    /**
     * Byte 3 of the cell's record.
     */
    public static final int getTileParam(int col, int row) {
        return mapAttrs[mapIndex][((mapTiles[mapIndex][mapWidths[mapIndex] * row + col] & 0xff) << 2) + 3] & 0xff;
    }

    public static final int getMapWidth() {
        return mapWidths[mapIndex];
    }

    public static final int getMapHeight() {
        return mapHeights[mapIndex];
    }

    // World units are 256 per 16-pixel tile.
    public static final int toFixed(int pixels) {
        // Example: 30 pixels is 30 * 256 / 16 = 480 units.
        return (pixels << 8) / 16;
    }

    /**
     * Example: 4352 units is 4352 * 16 >> 8 = 272 pixels.
     */
    public static final int toScreenX(int value) {
        return value * 16 >> 8;
    }

    public static final int toScreenY(int value) {
        return value * 16 >> 8;
    }

    /**
     * Starts with an empty name and the cursor at 0.
     */
    public static final void startNameEntry(int maxLength) {
        nameMaxLength = maxLength;
        nameBuffer = new StringBuffer();
        nameCursor = 0;
        nameIdleTicks = 0;
    }

    public static final StringBuffer getNameBuffer() {
        return nameBuffer;
    }

    public static final int getNameCursor() {
        return nameCursor;
    }

    // Phone-style text entry: repeated presses cycle through the key's letters.
    private static final void typeNameKey(int key) {
        int digit = key - Canvas.KEY_NUM0;

        // At the end of the name, the key's first character is appended without moving the cursor,
        // so the next press of the same key cycles it. On a character that is in the key's group,
        // the next character of the group replaces it, wrapping round. Otherwise a new character
        // is appended and the cursor moves on. Example: pressing the ABC key twice gives B.
        if (nameCursor >= nameBuffer.length()) {
            if (nameBuffer.length() < nameMaxLength) {
                nameBuffer.append(NAME_CHARS[digit].charAt(0));
                return;
            }
        } else {
            for (int i = 0; i < NAME_CHARS[digit].length(); i++) {
                if (NAME_CHARS[digit].charAt(i) == nameBuffer.charAt(nameCursor)) {
                    nameBuffer.setCharAt(nameCursor, NAME_CHARS[digit].charAt(
                            wrapIndex(i + 1, 0, NAME_CHARS[digit].length())));
                    return;
                }
            }

            if (nameBuffer.length() < nameMaxLength) {
                nameBuffer.append(NAME_CHARS[digit].charAt(0));
            }

            advanceNameCursor();
        }
    }

    /**
     * Removes the character under the cursor and everything after it; at the end of the name the
     * cursor first steps back one. Example: ABC with the cursor at 3 becomes AB with the cursor at
     * 2.
     */
    public static final void deleteNameChar() {
        if (nameCursor >= nameBuffer.length()) {
            nameCursor = Math.max(nameCursor - 1, 0);
        }

        nameBuffer.setLength(nameCursor);
    }

    /**
     * Only digit keys edit, and each one resets the idle count.
     */
    public static final void handleNameKey(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            typeNameKey(key);
            nameIdleTicks = 0;
        }
    }

    /**
     * After more than 12 idle ticks the cursor moves past the current character, so the next press
     * starts a new one.
     */
    public static final void tickNameEntry() {
        nameTicks++;
        if (++nameIdleTicks > 12) {
            advanceNameCursor();
        }
    }

    private static final void advanceNameCursor() {
        if (nameCursor < nameBuffer.length()) {
            nameCursor++;
        }
    }

    /**
     * Bit 2 of the tick count flips every four ticks, which blinks the cursor.
     */
    public static final boolean isCursorVisible() {
        return (nameTicks >> 2 & 1) != 0;
    }

    /**
     * The view size arguments are not stored; drawTiles takes the view from the clip instead.
     */
    public static final void setTileLayer(int cols, int rows, int tilesetId, byte[] cells,
                                          byte[] lookup, int viewWidth, int viewHeight) {
        mapCols = cols;
        mapRows = rows;
        tilesetIndex = requireTileInfo(tilesetId);
        mapCells = cells;
        tileLookup = lookup;
    }

    public static final void clearTileLayer() {
        mapCells = null;
        tileLookup = null;
    }

    /**
     * Only tiles inside the view are visited, with columns and rows cut to both the view and the
     * map. Example: 16-pixel tiles, view x 40 and width 120 give columns 2..9. A record tile of 0
     * draws nothing; any other draws that number minus one.
     */
    private static final void drawTileLayer(Graphics graphics, int x, int y, int viewX,
                                            int viewY, int viewW, int viewH) {
        int tileW = getTileWidth(tilesetIndex);
        int tileH = getTileHeight(tilesetIndex);
        int firstCol = Math.max(viewX / tileW, 0);
        int lastCol = Math.min((viewX + viewW - 1) / tileW, mapCols - 1);
        int firstRow = Math.max(viewY / tileH, 0);
        int lastRow = Math.min((viewY + viewH - 1) / tileH, mapRows - 1);
        int drawY = y + (firstRow * tileH - viewY);
        int row = firstRow;

        while (row <= lastRow) {
            int drawX = x + (firstCol * tileW - viewX);
            int cell = row * mapCols + firstCol;
            int col = firstCol;

            while (col <= lastCol) {
                int tile;

                if ((tile = tileLookup[(mapCells[cell] & 0xff) << 2] & 0xff) != 0) {
                    drawTile(tilesetIndex, graphics, tile - 1, drawX, drawY);
                }

                cell++;
                col++;
                drawX += tileW;
            }

            row++;
            drawY += tileH;
        }
    }

    /**
     * The clip rectangle is used as both the screen position and the world view, so the graphics
     * must already be translated by the camera.
     */
    public static final void drawTiles(Graphics graphics) {
        drawTileLayer(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipX(),
                graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    /**
     * Centres the panel frame horizontally on the 120-pixel screen.
     */
    private static final int getPanelX() {
        return (120 - getPanelFrameWidth()) / 2;
    }

    /**
     * Centres the frame vertically in the area above the soft-key bar, leaving one more pixel for
     * the bar's margin.
     */
    private static final int getPanelY() {
        return (160 - getPanelFrameHeight() - 1 - getSoftKeyHeight()) / 2;
    }

    /**
     * Leaves the graphics translated to the panel's 80 by 60 content area with a matching clip;
     * every call has to be followed by endPanel.
     */
    public static final void drawPanel(Graphics graphics, String title) {
        graphics.translate(getPanelX(), getPanelY());
        int frame;
        drawSprite(frame = requireSprite(3), graphics, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawText(requireFont(36), graphics, title, getSpriteWidth(frame) / 2, 22, Graphics.BASELINE | Graphics.HCENTER);
        graphics.translate(getPanelOffsetX(), getPanelOffsetY());
        graphics.setClip(0, 0, getPanelWidth(), getPanelHeight());
    }

    /**
     * Undoes both translations from drawPanel and restores the full-screen clip.
     */
    public static final void endPanel(Graphics graphics) {
        graphics.translate(-getPanelX(), -getPanelY());
        graphics.translate(-getPanelOffsetX(), -getPanelOffsetY());
        graphics.setClip(0, 0, 120, 160);
    }

    public static final int getPanelFrameWidth() {
        return getSpriteWidth(requireSprite(3));
    }

    public static final int getPanelFrameHeight() {
        return getSpriteHeight(requireSprite(3));
    }

    public static final int getPanelOffsetX() {
        return 16;
    }

    public static final int getPanelOffsetY() {
        return 32;
    }

    public static final int getPanelWidth() {
        return 80;
    }

    public static final int getPanelHeight() {
        return 60;
    }

    /**
     * The bar is the bitmap font's height plus a two-pixel margin.
     */
    public static final int getSoftKeyHeight() {
        return getFontHeight(requireFont(36)) + 2;
    }

    /**
     * The label box is two pixels wider than the text, inset two pixels from the side edge and one
     * from the bottom, with the text centred in it.
     */
    private static final void drawSoftKeyAt(Graphics graphics, String label, int x, int y, int anchor) {
        int font;
        int width = getStringWidth(font = requireFont(36), label) + 2;

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= 2 + width;
        } else {
            x += 2;
        }

        int height = getSoftKeyHeight();

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= 1 + height;
        }

        graphics.setColor(16772608);
        graphics.fillRoundRect(x, y, width, height, 2, 2);
        drawText(font, graphics, label, x + x + width >> 1, y + y + height >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Sides 4 and 8 are the two buttons: soft key 0 triggers the button drawn for side 4 and the
     * other soft key the one drawn for side 8.
     */
    public static final void drawSoftKey(Graphics graphics, String label, int side) {
        // the left and right soft keys are drawn on swapped sides
        if (side == 8) {
            side = 4;
        } else if (side == 4) {
            side = 8;
        }

        if (side == 8) {
            drawSoftKeyAt(graphics, label, 120, 160, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }

        if (side == 4) {
            drawSoftKeyAt(graphics, label, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * The credit text is wrapped to the panel and split into lines, and two marker lines stand for
     * logos. The scroll speed uses the same formula as the text screen's step.
     */
    public static final void loadCredits() {
        aboutLines = splitString(wrapLines("Mr. Schizoo\n1.3.3\n\nLicense:\n\n<%mee%>\n\nDistributor:\n\n<%jabler%>\n\nDevelopment:\n\nSample Games Studio\n\nGame Engine:\n\nGEM Sapphire\nSample Games Studio\n\nGame Design:\nAlan Reed\n\nCharacter:\nBella Stone\nCarl Hayes\n\nTechnology:\nDana Frost\n\nGame Programming:\nEric Vance\n\nGraphics:\nFiona Wells\n\nSound:\nGus Marlow\n\nTesting:\nHank Price\nIris Cole\n\nExtra Help:\nJack Moore\n",
                requireFont(38), getPanelWidth()), '\n');
        aboutScroll = 0;
        aboutLine = 0;
        aboutTicks = 0;
        lineHeight = getFontHeight(requireFont(38));
        scrollSpeed = lineHeight * 256 * 83 / 600;
    }

    /**
     * Scrolling starts after a 24-tick pause.
     */
    public static final void updateAboutScroll() {
        if (++aboutTicks > 24) {
            aboutScroll += scrollSpeed;
        }
    }

    public static final void handleAboutKey(int key) {
        if (key == 1) {
            showMainMenu();
        }
    }

    public static final void drawAbout(Graphics graphics) {
        drawPanel(graphics, "About");
        int y = -(aboutScroll >> 8);
        int line = aboutLine;

        while (y < getPanelHeight()) {
            // The modulo makes the lines repeat from the top without end.
            String text = aboutLines[line % aboutLines.length];
            int height = lineHeight;

            // Null lines, such as the one after the trailing newline, draw nothing but keep their
            // height; marker lines draw logo sprite 2 or 1 and take its height.
            if (text != null) {
                if (!text.equals("<%jabler%>") && !text.equals("<%mee%>")) {
                    drawText(requireFont(38), graphics, text, getPanelWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    int logo;
                    drawSprite(logo = requireSprite(text.equals("<%jabler%>") ? 2 : 1), graphics,
                            getPanelWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                    height = getSpriteHeight(logo);
                }
            }

            // A line that has scrolled fully above the panel becomes the new first line, and its
            // height is taken off aboutScroll, so the offset stays within one line.
            if ((y += height) < 0) {
                aboutLine++;
                aboutScroll -= height << 8;
            }

            line++;
        }

        endPanel(graphics);
        drawSoftKey(graphics, "Back", 8);
    }

    public static final void clearAboutLines() {
        aboutLines = null;
    }

    /**
     * A single page with only an Ok button; the text is wrapped to the panel.
     */
    public static final void setupMessage(String title, String text) {
        dialogKind = 0;
        dialogFont = requireFont(38);
        dialogTitle = title;
        dialogLines = splitString(wrapLines(text, dialogFont, getPanelWidth()), '\n');
        dialogLeftButton = null;
        dialogRightButton = "Ok";
    }

    /**
     * The text is split into pages at '@' after it has been fitted to the panel. The first page
     * goes on screen and is removed from the queue.
     */
    public static final void setupDialog(String title, String text) {
        dialogFont = requireFont(38);
        dialogPages = splitString(wrapLinesToHeight(text, dialogFont, getPanelWidth(), getPanelHeight()), '@');
        setupMessage(title, getFirstPage());
        dialogKind = 2;
        dialogRightButton = "Next";
        dropFirstPage();
    }

    /**
     * Name entry replaces the buttons with Delete and Save.
     */
    public static final void setupNameEntry(String title, String text, int maxLength) {
        setupMessage(title, text);
        dialogKind = 4;
        startNameEntry(maxLength);
        dialogLeftButton = "Delete";
        dialogRightButton = "Save";
    }

    public static final void drawDialog(Graphics graphics) {
        drawPanel(graphics, dialogTitle);
        int y = 0;
        int line = 0;

        while (line < dialogLines.length) {
            drawText(dialogFont, graphics, dialogLines[line], getPanelWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
            line++;
            y += getFontHeight(dialogFont);
        }

        // The name is centred under the text. The cursor box covers the character at the cursor,
        // or a space's width at the end of the name.
        if (dialogKind == 4) {
            String name = getNameBuffer().toString();
            int nameWidth = getStringWidth(dialogFont, name);
            int nameX = (getPanelWidth() - nameWidth) / 2;
            drawText(dialogFont, graphics, name, nameX, y, Graphics.TOP | Graphics.LEFT);
            int cursor = getNameCursor();
            int cursorWidth = getCharWidth(dialogFont, cursor < name.length() ? name.charAt(cursor) : ' ') + 1;
            int cursorX = nameX + getStringWidth(dialogFont, name.substring(0, cursor));

            if (isCursorVisible()) {
                fillRectColor(graphics, cursorX, y, cursorWidth, getFontHeight(dialogFont), 11534365);
            }
        }

        endPanel(graphics);

        if (dialogLeftButton != null) {
            drawSoftKey(graphics, dialogLeftButton, 4);
        }

        if (dialogRightButton != null) {
            drawSoftKey(graphics, dialogRightButton, 8);
        }
    }

    public static final void tickDialog() {
        if (dialogKind == 4) {
            tickNameEntry();
        }
    }

    public static final String getNameString() {
        return getNameBuffer().toString();
    }

    /**
     * During name entry every key goes to the editor; otherwise fire confirms.
     */
    public static final void handleDialogKey(int key) {
        if (dialogKind == 4) {
            handleNameKey(key);
            return;
        }

        if (GameCanvas.getKeyMask(key) == 16) {
            confirmDialog();
        }
    }

    /**
     * A paged dialog shows its next page until none are left, then closes through
     * handleDialogAction.
     */
    private static final void confirmDialog() {
        if (dialogKind == 4) {
            handleDialogAction(0);
            return;
        }

        if (dialogKind == 0) {
            handleDialogAction(0);
            return;
        }

        if (dialogKind == 2) {
            if (getFirstPage() == null) {
                handleDialogAction(0);
                return;
            }

            dialogLines = splitString(getFirstPage(), '\n');
            dropFirstPage();
        }
    }

    /**
     * Key 0 deletes during name entry; the other key confirms, which saves during name entry.
     */
    public static final void handleDialogSoftKey(int key) {
        if (key == 0) {
            if (dialogKind == 4) {
                deleteNameChar();
                return;
            }

            if (dialogKind == 3) {
                handleDialogAction(0);
                return;
            }
        } else {
            if (dialogKind == 3) {
                handleDialogAction(1);
                return;
            }

            confirmDialog();
        }
    }

    private static final String getFirstPage() {
        if (dialogPages != null && dialogPages.length > 0) {
            return dialogPages[0];
        }

        return null;
    }

    /**
     * Drops the page now on screen; with one page or none left, the queue becomes null.
     */
    public static final void dropFirstPage() {
        if (dialogPages != null) {
            if (dialogPages.length <= 1) {
                dialogPages = null;
                return;
            }

            String[] rest = new String[dialogPages.length - 1];
            System.arraycopy(dialogPages, 1, rest, 0, rest.length);
            dialogPages = rest;
        }
    }

    /**
     * Lives and remaining tokens on the left; the snail count as two digits and the score as five
     * on the right, all in screen pixels.
     */
    private static final void drawHud(Graphics graphics) {
        int font = requireFont(37);
        int icons;
        drawFrame(icons = requireImageSet(20), graphics, GameObject.ITEM_FRAMES[3], 5, 5);
        drawText(font, graphics, Integer.toString(lives), 21, 5, Graphics.TOP | Graphics.LEFT);
        drawFrame(icons, graphics, GameObject.ITEM_FRAMES[11], 5, 21);
        drawText(font, graphics, Integer.toString(getItemCount(11)), 21, 21, Graphics.TOP | Graphics.LEFT);
        int digitsWidth = getStringWidth(font, "00");
        drawText(font, graphics, padLeft(Integer.toString(snails), 2, '0'), 115 - digitsWidth, 21, Graphics.TOP | Graphics.LEFT);
        drawFrame(icons, graphics, GameObject.ITEM_FRAMES[14], 115 - digitsWidth - getImageWidth(icons), 21);
        drawText(font, graphics, padLeft(Integer.toString(score), 5, '0'), 115, 5, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * In the store only the store is drawn, without the map.
     */
    public static final void drawPlay(Graphics graphics) {
        if (gameState == 1) {
            if (playState == 0) {
                drawMapView(graphics, getCameraX(), getCameraY());
                drawHud(graphics);
                return;
            }

            if (playState == 1) {
                drawMapView(graphics, getCameraX(), getCameraY());
                drawLevelSummary(graphics);
                return;
            }

            if (playState == 2) {
                drawStore(graphics);
            }
        }
    }

    /**
     * The camera aims 30 pixels (480 units) ahead of the player in the direction it faces and
     * keeps the player as its clamp target.
     */
    public static final void followPlayer() {
        int centerX = spawnedPlayer.getCenterX();
        int goalX;

        if (spawnedPlayer.facingLeft) {
            goalX = centerX - toFixed(30);
        } else {
            goalX = centerX + toFixed(30);
        }

        setCameraGoal(goalX, spawnedPlayer.posY);
        setCameraTarget(spawnedPlayer);
        smoothCamera();
    }

    /**
     * Only play state 0 moves the world; the summary stays still and the store only slides.
     */
    public static final void updatePlay() {
        if (gameState == 1) {
            if (playState == 0) {
                followPlayer();
                updatePlayerInteractions();
                return;
            }

            if (playState == 2) {
                scrollStore();
            }
        }
    }

    public static final void handlePlayKey(int key) {
        if (gameState == 1) {
            handleKeyAction(key);
        }
    }

    public static final void handlePlaySoftKey(int key) {
        if (gameState == 1) {
            handleSoftKeyAction(key);
        }
    }

    /**
     * Six item kinds are shown in two columns 60 pixels apart and three rows; a kind shows OK!
     * when none remain and remaining:total otherwise.
     */
    private static void drawLevelSummary(Graphics graphics) {
        int font = requireFont(36);
        int icons = requireImageSet(20);
        int i = -1;

        while (++i <= 5) {
            int item = 6 + i;
            drawFrame(icons, graphics, GameObject.ITEM_FRAMES[item], (i & 1) * 60 + 8,
                    32 + (i >> 1) * (getImageHeight(icons) + 2));
            drawText(font, graphics,
                    getItemCount(item) == 0 ? "OK!"
                    : formatString("%1:%2", new String[]{Integer.toString(getItemCount(item)),
                            Integer.toString(getItemTotal(item))}),
                    (i & 1) * 60 + 8 + getImageWidth(icons) + 2,
                    32 + (i >> 1) * (getImageHeight(icons) + 2) + (getImageHeight(icons) >> 1), Graphics.VCENTER);
        }

        drawSoftKey(graphics, "Next", 8);
    }

    /**
     * The row height is the font's height.
     */
    public static final void initScoreList(int mode) {
        scoreMode = mode;
        scoreRowHeight = getFontHeight(requireFont(38));
    }

    /**
     * Key 0 does nothing; the other key returns to the main menu or continues the end-of-game
     * flow.
     */
    public static final void handleScoresKey(int key) {
        if (key != 0) {
            if (scoreMode == 0) {
                showMainMenu();
                return;
            }

            continueLevelFlow();
        }
    }

    public static final void drawScoreTable(Graphics graphics) {
        drawPanel(graphics, "Scores");
        int font = requireFont(38);
        int y = 0;

        for (int i = 0; i < 3; i++) {
            String name = getHighScoreName(i);
            drawText(font, graphics, name, 0, y, Graphics.TOP | Graphics.LEFT);
            int nameWidth = getStringWidth(font, name);
            int space = getPanelWidth() - nameWidth;
            StringBuffer buffer;
            (buffer = new StringBuffer()).append("  ").append(Integer.toString(getScore(i)));

            // Dots are inserted after the first space until the text fills the room beside the
            // name, which makes a dot leader with the score right-aligned.
            while (getStringWidth(font, buffer.toString()) < space) {
                buffer.insert(1, '.');
            }

            drawText(font, graphics, buffer.toString(), getPanelWidth(), y, Graphics.TOP | Graphics.RIGHT);
            y += scoreRowHeight;
        }

        endPanel(graphics);
        drawSoftKey(graphics, "Back", 8);
    }

    /**
     * Casts any Throwable to an inferred unchecked type, so checked exceptions pass out of methods
     * that do not declare them. It always throws; the return type lets callers write throw
     * rethrow(error), so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(
            Throwable thrown) throws T {
        throw (T) thrown;
    }
}
