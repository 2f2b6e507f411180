/*
 * Runs the game as one canvas. update() is called once per frame and switches on the inherited
 * state code, covering loading and splash steps, table-driven menus, level loading, play, results,
 * story dialogs and an online score client. Menus come from the static menus byte table, which
 * handleMenu walks through the menuPath and menuCursor stacks. Level loading and teardown go
 * through runCommand one step per frame from case 14, which then enters pendingAction. Progress
 * lives in unlocked, bestScores, playerStats and levelData, and saveProgress writes all of it to
 * one record. Text is looked up by number with getText and drawn one glyph at a time.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen
        extends CanvasBase {

    /**
     * The state that case 14 enters once loadingStep counts up to 0. A value of -1 means none is
     * set, and case 14 then switches to state -1, which releases the engine.
     */
    static int pendingAction = -1;

    /**
     * Map width and height. runCommand step 2 reads them with readShort from the first two words
     * of the last layer group it reads, and collisionMap is that group's second entry.
     */
    static int mapColumns;

    static int mapRows;
    static byte[] collisionMap;
    /**
     * Emptied together with spriteCache when a level starts loading (runCommand step 1), on
     * teardown in clearCaches, and on the exit screen.
     */
    static Hashtable imageCache = new Hashtable();
    /**
     * Maps an Integer id, taken from element 1 of each definition, to its short[] definition.
     * spriteTable holds the same arrays in load order, spriteCount of them, in the 250 slots that
     * runCommand step 1 allocates.
     */
    static Hashtable spriteCache = new Hashtable();
    static short[][] spriteTable;
    static int spriteCount;
    /**
     * Next id for the three extra definitions that runCommand step 3 appends. It restarts at 8192
     * each time that step runs, so the ids are 8192, 8193 and 8194.
     */
    static int nextId;

    /**
     * Selects the level. In the level list, level = world * 3 + cursor row, so world 2 row 3 gives
     * level 9. Level 9 is the only fourth entry and lives in menus row 31.
     */
    static int world;
    static int level;
    /**
     * transitionDir 1 or 2 runs an effect and 0 means none. transitionType 0 fades with fadeAlpha,
     * 1 moves an iris whose radius is transitionPos, and 2 slides stripes whose offset is
     * transitionPos.
     */
    private static int transitionDir;
    private static int transitionType;
    private static int transitionPos;

    private static int fadeAlpha;
    /**
     * Entries 2 and 3 of pack /1, read once in the second start-up stage of state 0.
     */
    public static byte[] levelBytes;
    private static byte[] levelExtraBytes;
    /**
     * Reused in turn for the sound prompt, the intro background, the splash of state 4 and the
     * exit screen. Each user sets it to null when done, so the next one loads its own image.
     */
    private static Image splashImage;
    private static Image backgroundImage;
    /**
     * Shared UI sheet from pack /16 entry 3, also kept in sprites[3]. runCommand(-5) unloads every
     * slot except 3, so the sheet survives level teardown. Code that catches a drawing error sets
     * this to null and calls loadSpriteSheet to reload it.
     */
    public static Sprite spriteSheet;
    private static Sprite uiSprites;

    /**
     * frameTime is set to 83 ms on every update and timeAccumulator changes only there.
     * elapsedFrames therefore comes out as 1 on every frame, as traced in update.
     */
    private static int elapsedFrames;
    static int frameStep;
    static int frameTime;

    private static int timeAccumulator;
    /**
     * The held key seen last frame and when it started or last repeated. update moves keyTime
     * forward every 300 ms while the same key stays held.
     */
    private static int lastKey;
    private static long keyTime;
    private static long messageTime;
    private static boolean firstRun;
    /**
     * Saved as byte 4 and reset to false by resetSave. For level 9 the level list draws frame 33
     * or 34 of the sheet according to it, in place of the score icons.
     */
    static boolean soundEnabled;

    /**
     * Per-level records of levelStride shorts each. Slot 0 is a start index from 0 to recordLimit
     * and defaults to recordLimit; slots 1 to 6 hold three value pairs. The results screen counts
     * recordLimit minus slot 0 and scores 100 for each.
     */
    public static short[] levelData;
    public static short levelCount = 12;

    /**
     * Nonzero when a level may be chosen from the level list. resetSave unlocks only level 0, and
     * finishing level n writes 1 to index n + 1.
     */
    private static byte[] unlocked = new byte[levelCount];

    /**
     * Five saved bytes. resetSave sets them all to 0 except index 1, which becomes 3, and running
     * out of lives in state 16 also puts index 1 back to 3.
     */
    public static byte[] playerStats = new byte[5];

    private static byte[] flags = new byte[SaveLayout.flagCount];

    /**
     * Best total per level, replaced on the results screen only when the new total is higher. It
     * is saved as two bytes, low byte first.
     */
    private static short[] bestScores = new short[levelCount];

    /**
     * Number of value pairs in each level record and the default start index. Because of this
     * value the save holds 1 + 3 * 4 = 13 bytes per level.
     */
    public static short recordLimit = 3;
    /**
     * Equals 1 + 2 * recordLimit, that is 7 shorts per level, so levelData holds 12 * 7 = 84
     * entries.
     */
    public static short levelStride = 7;
    /**
     * When false, menu entries of type 20 are hidden and left out of the main menu's row spacing.
     * Level 11 in world 2 and the credits then also skip the quit screen.
     */
    private static boolean showLinks = true;
    private static boolean spareFlag = false;
    /**
     * playSound does nothing while this is false; the sound menus and the start-up prompt set it.
     * currentSound is the track last started on channel 0, and is -1 after stopSound.
     */
    private static boolean musicOn;
    private static int currentSound = -1;

    /**
     * Set by pauseGame while a dialog panel shows. drawTextPanel resumes engine channel 0 once on
     * its next call and then clears the flag.
     */
    private static boolean resumeSound = false;

    /**
     * Text id of the left soft-key label drawn by drawHints. Any value below 0 draws nothing.
     * rightHint works the same way for the right label.
     */
    private int leftHint;

    private int rightHint;

    private static int menuTop = Layout.titleY;

    /**
     * Row pitch of the menu being drawn. handleMenu recomputes it on every draw: 20 in the level
     * list, 168 divided by the visible entries in the main menu, and 23 elsewhere.
     */
    private static int lineSpacing = 23;

    /**
     * Loaded on first need at the main menu root when links are shown, and kept after that.
     */
    private static Image menuImage = null;

    /**
     * Index into two parallel stacks of depth 10. menuPath holds the menus row shown at each
     * depth, and menuCursor holds the highlighted child at that depth.
     */
    private static int menuDepth = 0;

    private static int[] menuPath;

    private static int[] menuCursor;

    /**
     * Key codes, as returned by getKey, that must arrive in this order while handleMenu runs. The
     * fourth one toggles cheatActive, which lifts every level lock in the level list. Any other
     * key restarts the count at 0.
     */
    private static int[] cheatCode = {7, 15, 13, 9};

    private static int cheatIndex;
    private static boolean cheatActive;
    /**
     * Row 16 of the menus table, kept in its own field so it can be placed in the table.
     */
    private static byte[] soundMenu = {34, 13, 13, 1, 3, 11, 12};
    /**
     * Menu table; each row is laid out as follows. [0] is the state entered when the row is chosen
     * and [1] is its label text id. [2] is the title text id, where zero or less means no title.
     * [3] and [4] are soft-key hint ids, and [4] = -1 forbids going back. Indices of child rows
     * follow from [5].
     */
    private static byte[][] menus;
    /**
     * Dialog scripts made of (text id, side) pairs, read by drawTextPanel. Side 0 puts the
     * portrait left and the text right; side 1 does the reverse.
     */
    private static int[] introWorld1;
    private static int[] introWorld2;
    private static int[] introWorld3;
    private static int[] introWorld4;
    static final int[] outroScript;
    /**
     * Any positive value blacks out one frame at the end of update, then the value returns to 0.
     * drawOffscreen copies the buffer only while it is 0.
     */
    private static byte fadeFrames;
    /**
     * Full-screen buffer for menu drawing. offscreenGraphics normally draws into it, but
     * openPauseMenu points offscreenGraphics at the canvas, so pause menus draw straight to the
     * screen.
     */
    static Image offscreen;
    private static Graphics offscreenGraphics;
    /**
     * Where handleMenu places the two animated cursor sprites around the highlighted row. In the
     * level list they sit at the ends of the title instead.
     */
    private static int cursorLeft;
    private static int cursorRight;
    private static int cursorY;
    private static boolean redrawMenu;
    private static int[] levelTable;
    private static int menuTimer;
    /**
     * True while a menu is drawn over the suspended level. Leaving it through state 26 or the back
     * key in state 31 resumes engine channel 0.
     */
    static boolean inPauseMenu;
    /**
     * Set when a screen must be redrawn. handleMenu and several static screens clear it after
     * drawing.
     */
    static boolean dirty;
    /**
     * Step counter for case 14. From 0 it runs runCommand steps 0 to 9, one per frame, and
     * finishes at 10. From -10 it runs teardown, where -5, -3, -2 and -1 free resources, and on
     * reaching 0 it enters pendingAction.
     */
    static int loadingStep;
    private static int saveVersion;
    private boolean hintShown;
    /**
     * Starts true on each new instance and is set true again by resetSave. While true, state 2
     * takes the sound-choice path instead of going to the title.
     */
    private boolean firstLaunch = true;
    /**
     * Deadline for the splash of state 4, taken from millis().
     */
    private long splashEnd;
    /**
     * Score stored by saveCheckpoint and written back to Actor.stats[2] by restoreCheckpoint when
     * the player respawns.
     */
    private static int savedScore;
    private static int[] spareInts;
    private static Image logoImage;
    private static int logoFrames;
    /**
     * Help page being shown, 7 wrapped lines per page.
     */
    private static int page;
    private static int[] lineYs;
    private static String helpText;
    /**
     * About-screen scroll in pixels. drawAboutScreen wraps it back to 0 once the text has passed.
     */
    private static int scrollY;
    private static int aboutLines;
    private static String aboutText;
    private static String aboutSource;
    /**
     * Vertical position of the story text. It starts at 100 when the text is built and falls by 2
     * each frame.
     */
    private static int dialogY;
    /**
     * Story text that drawDialog shows. 104 starts a new game; any other id leads to the credits.
     */
    static int dialogTextId;
    private static String dialogText;
    private static boolean showCredits;
    /**
     * Sub-step inside states 0 and 52. State 0 resets it to 0 when it finishes.
     */
    private static int loadStep;
    /**
     * MIDI player for the intro music. It is created in start-up stage 1, started during the intro
     * animation, and stopped and closed in stage 4.
     */
    private static Player bgmPlayer;
    /**
     * Intro animation progress. introFrame is the frame shown, and introDelay counts that frame's
     * remaining updates down to 0.
     */
    private static int introFrame;
    private static int introDelay;
    private static Sprite introAnim;
    /**
     * Game time when lives ran out. State 16 waits 1000 ms of game time after it.
     */
    static long gameOverTime;
    /**
     * Results screen phase. 0 paints the backdrop and heading, 1 draws the rows, and 2 scrolls in
     * the total and commits it.
     */
    private static int resultStep;
    private static int totalScore;
    /**
     * Grows by 8 each frame the results are not paused. It moves the total and its rules up from
     * below the screen.
     */
    private static int resultScroll;
    private static boolean resultPaused;
    /**
     * Set by openPauseMenu(17). The results screen then unlocks the next level and saves once the
     * scroll has finished.
     */
    public static boolean unlockNextLevel;
    private static boolean resultDone;
    /**
     * True while the in-level text panel is up. While it is set, play stops the player and plays
     * its animation 3, and the pause key is ignored.
     */
    static boolean showingDialog;
    /**
     * Bit mask read by drawStatusBar. Bit 8 repaints the whole bar, bit 2 the health row and bit 1
     * the score box. Any of the low four bits makes play redraw the bar, after which the mask is
     * cleared.
     */
    static byte hudDirty;
    static boolean showResults;

    /**
     * Script shown by drawTextPanel. dialogIndex is the even index of the pair on screen,
     * dialogLine is its text with '^' turned into newlines, and dialogPage is the two-line page.
     */
    static int[] dialogScript;
    private static int dialogIndex;
    private static String dialogLine;
    private static byte dialogPage;
    private static Image titleImage;
    private static byte[] soundFlags;
    /**
     * Sprite slots. There are 22 during start-up, replaced by 57 in runCommand step 0. Slots 0 to
     * 21 come from pack /16 according to loadedSprites, and slots 50 to 56 hold level tile sheets.
     */
    static Sprite[] sprites;

    private static boolean spritesLoaded;
    /**
     * Callers set this before wrapping text, but the wrap and draw helpers switch it back to
     * smallFont. The caller's choice only receives the line spacing.
     */
    private static Sprite currentFont;

    private static int[] fontColors;
    private static Sprite smallFont;

    private static Sprite largeFont;
    /**
     * Draws characters above U+00FF, which the sprite fonts skip; each such character takes 14 px.
     */
    private static BitmapFont bitmapFont;
    /**
     * String table from pack /18. stringBytes holds all text, and stringOffsets[n - 1] is where
     * string n starts. The last offset is set to the total length so the final string has an end.
     */
    private static short[] stringOffsets;
    private static byte[] stringBytes;
    /**
     * Width and height of the last text measured by drawAnchoredString. Height starts at 14 and
     * grows by 14 + lineGap per newline.
     */
    private static int textWidth;
    private static int textHeight;

    /**
     * Extra pixels between 14 px text lines. fontSpacing is handed to the fonts as their line
     * spacing.
     */
    private static int lineGap;
    private static int fontSpacing;

    /**
     * Online client. It is created on first use by screen 1, or by choice 0 on screen 2.
     */
    private static OnlineClient online;
    /**
     * Text ids of the two options on online screen 2, chosen by onlineChoice.
     */
    private final int[] onlineOptions = {89, 90};

    /**
     * Text ids for the online menu. drawOnlineMenu sets onlineMenuSize to 3 when it draws, so only
     * the first three are shown and reachable.
     */
    private static int[] onlineMenu;
    private static int onlineMenuSize;

    /**
     * Values listed on rank-select screen 32. rankCount is the length of the list.
     */
    private static int[] rankList;
    private static int rankCount;

    /**
     * When true, readTextInput clears its area before drawing. It is set after any key and after
     * text is returned.
     */
    private boolean inputDirty = true;

    /**
     * Letter shown after inputText but not yet part of it. '\0' means none.
     */
    private char pendingChar = '\0';

    private String inputText = "";

    private int lastDigit = 0;

    private byte charIndex = 0;

    /**
     * Time of the last multi-tap press. A press of the same key more than 1000 ms later starts a
     * new letter instead of cycling.
     */
    private long lastKeyTime = 0L;
    private static char[][] keyChars;
    private int onlineCursor = 0;

    /**
     * Online screen id and its sub-step, both set by setScreenAction. Screen -1 returns to play.
     */
    private static int onlineScreen;
    private static int onlineStep;

    private static int onlineChoice;

    private static int rankCursor;
    /**
     * Last key read by getKey in several handlers. It is shared so a handler can set it before the
     * next screen reads it.
     */
    private static int pressedKey;

    /**
     * Status of a finished request. online.getStatus() returns -1 while the reply is still
     * pending.
     */
    private static int onlineResult;
    /**
     * Position of the current press. It is set to -1000 on release and at the end of every update,
     * so a press is seen for one frame; -1000 in both coordinates means no pointer.
     */
    private static int pointerX;

    private static int pointerY;

    /**
     * Where the current press began. It is kept until release, so a drag can be measured from it
     * and the in-play button keeps its pressed look.
     */
    private static int pressX;

    private static int pressY;

    /**
     * Last x of a drag, or -1000 when there is none. In play it lets a drag past the player switch
     * walking direction.
     */
    private static int dragX;

    private static Engine touchButton;
    private static boolean touchHeld;
    /**
     * State at the end of the previous update. The in-play button is drawn only when state has not
     * changed since then.
     */
    private static int lastState;
    private static int[] touchMargins;
    private static int[] touchMarginsClimb;
    /**
     * Wrapped lines stored as (start, end) index pairs into wrappedText. lineBreakCount counts
     * shorts, so the number of lines is lineBreakCount / 2; 400 shorts hold 200 lines.
     */
    private static short[] lineBreaks;
    private static int lineBreakCount;
    /**
     * Text last wrapped into lineBreaks. Both wrap methods skip wrapping when called again with
     * the same text.
     */
    private static String wrappedText;
    /**
     * Delimiter positions from tokenize, with -1 first and the text length last. Its 175 slots
     * allow up to 173 delimiters.
     */
    private static int[] tokenPositions;
    private static int[] tokenScratch;
    /**
     * A value of -1 draws whole lines. A value of 0 or more limits drawing to that many characters
     * from the first line shown, and grows by one per draw until everything fits.
     */
    private static int typewriterPos;
    /**
     * Frames left for each HUD popup, in eight slots. showPopup starts them and drawStatusBar
     * counts them down.
     */
    private static int[] popupTimers;

    private static int[] popupFrames;
    /**
     * Status bar fill colour, chosen per world when a level finishes loading.
     */
    private static int hudColor;
    private static int[] digits;
    /**
     * Bit i set means runCommand step 5 loads sprites[i]. Step 1 resets this to 9218, which sets
     * bits 1, 10 and 13, and loadTriggers adds the bit of each sprite that a definition uses.
     */
    private static long loadedSprites;
    /**
     * Level restart snapshot, written by saveCheckpoint and read by restoreCheckpoint.
     * checkpointSize is 84 + 20 = 104 ints.
     */
    private static int[] checkpoint;

    private static int checkpointSize;

    /**
     * Starts track index on engine channel 0 while music is on. If that index is current and still
     * playing, nothing changes. If it is current but has stopped, it is played again without
     * calling stopSound. Any other index stops all sounds first.
     */
    public static void playSound(int channel, int index) {
        int thread = 0;
        if (musicOn) {
            stopCurrent:
            {
                if (currentSound == index) {
                    try {
                        // the same track that is still playing is left running
                        if (!Engine.isPlaying(0)) {
                            break stopCurrent;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached for a different track, or when the isPlaying check throws. This clears
                // currentSound before the new track is recorded.
                stopSound();
            }
        }
        if (musicOn) {
            // The track plays with the fixed arguments 1, 100 and 0, and is recorded as current so
            // the next call can tell whether it is still running.
            Engine.play(thread, index, 1, 100, 0);
            System.out.println(" play sound ch " + thread + " index " + index);
            if (thread == 0) {
                currentSound = index;
            }
        }
    }

    /**
     * Runs when the canvas is paused. It stops all sounds, suspends channel 0 and marks menus and
     * the HUD for a full repaint. While a dialog panel shows, resumeSound makes the next
     * drawTextPanel resume channel 0.
     */
    protected final void pauseGame() {
        Engine.stopAllSounds();
        try {
            // Any exception from suspending is ignored, so the flags below are still set.
            Engine.suspend(0);
        } catch (Exception ignored) {
        }
        paused = true;
        dirty = true;
        redrawMenu = true;
        if (showingDialog) {
            hudDirty = 15;
            resumeSound = true;
        }
        Engine.tick();

    }

    /**
     * Channel 0 resumes here only outside the pause menu. Inside it, channel 0 resumes when the
     * pause menu closes, through state 26 or the back key in state 31.
     */
    protected final void resumeGame() {
        super.resumeGame();
        if (!inPauseMenu) {
            Engine.resume(0);
        }
    }

    private static void stopSound() {
        Engine.stopAllSounds();
        currentSound = -1;
        System.out.println(" stop sound");
    }

    /**
     * Draws the left label at the bottom-left and the right label at the bottom-right, both at y
     * 318. The anchors are 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM).
     */
    private void drawHints() {
        if (leftHint > -1) {
            drawText(0, getText(leftHint), 0, 318, 36);
        }
        if (rightHint > -1) {
            drawText(0, getText(rightHint), Screen.width, 318, 40);
        }
        if (leftHint == -2) {
            setColor(16777215);
        }
        if (rightHint == -2) {
            setColor(16777215);
        }
    }

    private void setHints(int left, int right) {
        leftHint = left;
        rightHint = right;
    }

    /**
     * Loads the sheet only when spriteSheet is null, so callers that hit a drawing error set it to
     * null first to force a reload. It opens and closes pack /16 itself.
     */
    static void loadSpriteSheet() {
        if (spriteSheet == null) {
            openPack("/16");
            spriteSheet = new Sprite();
            spriteSheet.load(readEntry(3), 0);
            if (sprites != null) {
                sprites[3] = spriteSheet;
            }

            closePack();
        }
    }

    /**
     * Prepares menu drawing. It sets up a black offscreen buffer, font caches, and empty path and
     * cursor stacks of depth 10 at depth 0. The background, shared sheet and UI sprites are each
     * loaded only if missing.
     */
    private static void resetMenuState() {
        clearOffscreen(false);
        buildFontCaches();

        menuCursor = new int[10];
        menuPath = new int[10];

        menuDepth = 0;

        if (backgroundImage == null) {
            openPack("/15");
            byte[] fileData = readEntry(2);
            backgroundImage = Image.createImage(fileData, 0, fileData.length);
            closePack();
        }

        loadSpriteSheet();

        if (uiSprites == null) {
            openPack("/16");
            uiSprites = new Sprite();
            uiSprites.load(readEntry(20), 0);
            closePack();
        }

        // Default records when none exist. Each pass writes seven slots, because six
        // post-increments plus the loop's own step move s from 0 to 7. Level 0 gets {3, 0, 0, 0,
        // 0, 0, 0} and level 1 starts at index 7.
        if (levelData == null) {
            levelData = new short[levelCount * levelStride];

            for (int s = 0; s < levelCount * levelStride; s++) {
                levelData[(s++)] = recordLimit;

                levelData[(s++)] = 0;

                levelData[(s++)] = 0;

                levelData[(s++)] = 0;

                levelData[(s++)] = 0;

                levelData[(s++)] = 0;

                levelData[s] = 0;
            }
        }

        dirty = true;
    }

    /**
     * Creates the screen-size buffer once, then paints it black over its whole area. Resetting
     * fadeFrames lets drawOffscreen copy it again.
     */
    static void clearOffscreen(boolean fill) {
        fadeFrames = 0;
        if (offscreen == null) {
            offscreen = Image.createImage(Screen.width, Screen.height);
        }

        offscreenGraphics = offscreen.getGraphics();
        offscreenGraphics.setColor(0);
        offscreenGraphics.setClip(0, 0, offscreen.getWidth(), offscreen.getHeight());
        offscreenGraphics.fillRect(0, 0, Screen.width, Screen.height);
    }

    /**
     * Clears the canvas to black, then copies the buffer to the top-left only while no fade frame
     * is pending.
     */
    private static void drawOffscreen() {
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, Screen.width, Screen.height);
        if (fadeFrames == 0) {
            canvasGraphics.drawImage(offscreen, 0, 0, 20);
        }
    }

    /**
     * Draws the menu row on top of menuPath into the buffer, handles pointer taps and keys for it,
     * and returns state. After entering a child, state holds that child's type. In state 13 (the
     * level list) the row used is menuPath plus world, so rows 29, 30 and 31 show worlds 0, 1 and
     * 2.
     */
    private int handleMenu() {
        boolean scroll = true;
        int yPos = 0;
        int worldLeftX = 0;
        int worldRightX = 0;
        int worldArrowY = 0;
        int arrowUpY = 0;
        int arrowDownY = 0;
        int arrowX = 0;

        // skip entries that are hidden in the current configuration
        while ((menus[menus[menuPath[menuDepth] + (state == 13 ? world : 0)][(5 + menuCursor[menuDepth])]][0] == 3)
                || ((menus[menus[menuPath[menuDepth] + (state == 13 ? world : 0)][(5 + menuCursor[menuDepth])]][0] == 10) && (firstRun))
                || (menus[menus[menuPath[menuDepth] + (state == 13 ? world : 0)][(5 + menuCursor[menuDepth])]][0] == 21)
                || ((!showLinks) && (menus[menus[menuPath[menuDepth] + (state == 13 ? world : 0)][(5 + menuCursor[menuDepth])]][0] == 20))) {
            // Steps past a hidden entry, wrapping from the last child (row length − 5 − 1) back to
            // 0.
            menuCursor[menuDepth] += 1;

            if (menuCursor[menuDepth] > menus[menuPath[menuDepth]].length - 5 - 1) {
                menuCursor[menuDepth] = 0;
            }

            dirty = true;
        }

        // scroll is always true and dirty is forced on, so the block below redraws the whole menu
        // every frame.
        dirty = true;

        if ((scroll) || (needsRepaint) || ((inPauseMenu) && (dirty))) {
            // A repaint request also moves the cursor back to the first entry.
            if (needsRepaint) {
                menuCursor[menuDepth] = 0;
            }

            // The pause menu has no background image. On a full redraw the area is cleared and the
            // pause frame painted; otherwise the previous drawing stays under the new text.
            if ((inPauseMenu) && ((redrawMenu) || (needsRepaint))) {
                offscreenGraphics.setClip(0, 0, Screen.width, Screen.height);
                offscreenGraphics.setColor(0);
                offscreenGraphics.fillRect(0, 0, Screen.width, Screen.height);
            }

            setColor(14666147);

            if (inPauseMenu) {
                if ((redrawMenu) || (needsRepaint)) {
                    spriteSheet.paintFrame(offscreenGraphics, 32, Screen.centerX, Screen.centerY, 0);
                }

            } else {
                offscreenGraphics.drawImage(backgroundImage, 0, 0, 20);
            }

            byte title = menus[menuPath[menuDepth]][2];

            int listOffsetY = 0;

            if (title > 0) {
                if (title != 58) {
                    String text = getText(title + (state == 13 ? world : 0));
                    String line = "";
                    int lineY = (inPauseMenu ? 70 : menuTop) + (state == 13 ? 20 : 14);
                    for (int q = 0; q < text.length(); q++) {
                        if (text.charAt(q) == '^') {
                            drawTextOn(offscreenGraphics, 0, line, Screen.centerX, lineY, 17);
                            lineY += 20;
                            line = "";
                        } else {
                            line = line + text.charAt(q);
                        }
                    }
                    drawTextOn(offscreenGraphics, 0, line, Screen.centerX, lineY, 17);
                }
                // listOffsetY shifts the entry list. It moves up 50 or 20 in the pause menu, down
                // 40 for title 32, and down 20 for any other title.
                if (inPauseMenu) {
                    if (title == 58) {
                        listOffsetY -= 50;
                    } else {
                        listOffsetY -= 20;
                    }
                } else if (title == 32) {
                    listOffsetY += 40;
                } else {
                    listOffsetY += 20;
                }
            }

            int entryCount = menus[menuPath[menuDepth] + (state == 13 ? world : 0)].length - 5;

            // Sets the row pitch. The main menu divides 168 px among its visible entries: its 8
            // children minus the hidden one give 7, so 24 px. Without links there are 6 (28 px),
            // and on a first run one fewer again.
            if (state == 13) {
                lineSpacing = 20;
            } else if (state == 8) {
                entryCount--;
                if (!showLinks) {
                    entryCount--;
                }
                if (firstRun) {
                    entryCount--;
                }
                lineSpacing = 168 / entryCount;
            } else {
                lineSpacing = 23;
            }

            if (state == 13) {
                if (unlocked[(world * 3)] < 0) {
                    world -= 1;
                }

                // The cursors sit at the ends of the title, estimated at 14 px per character. A
                // 10-character title spans 140 px, so they go 70 px either side of the centre.
                currentFont.measure(getText(title + (state == 13 ? world : 0)), null);
                int titleWidth = textWidthFor(0, getText(title + (state == 13 ? world : 0)).length());

                cursorLeft = (Screen.centerX - titleWidth / 2);
                cursorRight = (Screen.centerX + titleWidth / 2);

                listOffsetY += 16;

                // A failed draw is treated as a lost sheet. The sheet is reloaded and the draw
                // retried once.
                try {
                    spriteSheet.paintAnim(offscreenGraphics, 17 + world, 0, Screen.width >> 1, 142, 0);
                } catch (Exception e) {
                    spriteSheet = null;
                    loadSpriteSheet();
                    spriteSheet.paintAnim(offscreenGraphics, 17 + world, 0, Screen.width >> 1, 142, 0);
                }
                spriteSheet.paintAnim(offscreenGraphics, 27, 0, Screen.width >> 1, 168, 0);

                // The world arrows show once unlocked[3], the first level of world 1, is set, or
                // with the cheat on. Their positions are kept so that taps on them can press key
                // codes -3 and -4 below.
                if ((cheatActive) || (unlocked[3] != 0)) {
                    spriteSheet.paintAnim(offscreenGraphics, 21, 0, cursorLeft, 158, 17);
                    spriteSheet.paintAnim(offscreenGraphics, 20, 0, cursorRight, 158, 17);

                    worldLeftX = cursorLeft;
                    worldRightX = cursorRight;
                    worldArrowY = 158;
                }

                if ((cheatActive) || (unlocked[(world * 4 + 1)] != 0)) {
                    spriteSheet.paintAnim(offscreenGraphics, 22, 0, Screen.width >> 1, 179, 17);
                    spriteSheet.paintAnim(offscreenGraphics, 23, 0, Screen.width >> 1, 154 + 5 * lineSpacing + 15, 17);
                }

                yPos += 10;

                arrowUpY = 179;
                arrowDownY = 154 + 5 * lineSpacing + 15;
                arrowX = Screen.width >> 1;

                // level follows the highlighted row. For example, world 1 with the cursor on row 2
                // gives level 5.
                level = (world * 3 + menuCursor[menuDepth]);

                // Levels other than 9 show the best score and recordLimit icons at x = centre −
                // 26, centre and centre + 26. Level 9 shows the sound frame instead.
                if (level != 9) {
                    drawTextOn(offscreenGraphics, 3, String.valueOf(bestScores[level]), 170, 154 + (menus[menuPath[menuDepth] + (state == 13 ? world : 0)].length - 5) * lineSpacing + listOffsetY, 20);

                    for (int s = 0; s < recordLimit; s++) {
                        // The first recordLimit − slot 0 icons use animation 25 and the rest use
                        // 26. With slot 0 at 1, two icons use 25 and one uses 26.
                        if (s < recordLimit - levelData[(level * levelStride)]) {
                            spriteSheet.paintAnim(offscreenGraphics, 25, 0, (Screen.width >> 1) + (s - 1) * 26, 154 + 7 * lineSpacing - 10, 0);
                        } else {
                            spriteSheet.paintAnim(offscreenGraphics, 26, 0, (Screen.width >> 1) + (s - 1) * 26, 154 + 7 * lineSpacing - 10, 0);
                        }
                    }
                } else {
                    spriteSheet.paintFrame(offscreenGraphics, 33 + (soundEnabled ? 1 : 0), 170, 154 + 7 * lineSpacing - 10 - 4, 0);
                }
            }

            // Menus with exactly two entries are pushed 30 px lower, or 50 px in the pause menu.
            if (menus[menuPath[menuDepth]].length - 5 == 2) {
                listOffsetY += 30;
                if (inPauseMenu) {
                    listOffsetY += 20;
                }
            }

            // Draws each visible entry on its own row. Hidden entries take no room, because yPos
            // only grows for entries that are drawn.
            for (int q = 0; q < menus[(menuPath[menuDepth] + (state == 13 ? world : 0))].length - 5; q++) {
                byte[] entry;

                entry = menus[menus[menuPath[menuDepth] + (state == 13 ? world : 0)][(5 + q)]];
                if ((entry[0] != 3) && ((entry[0] != 10) || (!firstRun))
                        && (entry[0] != 21) && ((showLinks) || (entry[0] != 20))) {
                    int rowY = (listOffsetY + 140 + yPos);

                    // Colour 3 marks the highlighted entry and 1 the others. A link entry uses 5,
                    // and a locked level uses 4.
                    int color = menuCursor[menuDepth] == q ? 3 : 1;

                    if ((showLinks) && (entry[0] == 20)) {
                        color = menuCursor[menuDepth] == q ? 3 : 5;
                    }

                    if ((!cheatActive) && (state == 13) && (unlocked[(world * 3 + q)] == 0)) {
                        color = 4;
                    }

                    int labelId = entry[1];
                    // In the level list, labels come from 43 + world * 3 + row rather than from
                    // the child row, so world 2 row 3 uses text 52.
                    if (state == 13) {
                        labelId = 43 + world * 3 + q;
                    }
                    String add = "";
                    // Label 13 gets the music setting appended: text 18 when music is on, 19 when
                    // it is off.
                    if (labelId == 13) {
                        add = ":" + getText(musicOn ? 18 : 19);
                    }

                    drawTextOn(offscreenGraphics, color, getText(labelId) + add, Screen.centerX, rowY, 17);

                    // The highlighted row places the cursor sprites 10 px beyond the label's
                    // estimated width in the pause menu, 15 px elsewhere. Outside the pause menu,
                    // other rows sit half a font row lower.
                    if (menuCursor[menuDepth] == q) {
                        cursorY = rowY + 4;

                        if (inPauseMenu) {
                            int labelWidth = textWidthFor(0, (getText(labelId) + add).length());
                            cursorLeft = (Screen.centerX - labelWidth / 2 - 10);
                            cursorRight = (Screen.centerX + labelWidth / 2 + 10);
                        } else {
                            int labelWidth = textWidthFor(0, (getText(labelId) + add).length());
                            cursorLeft = (Screen.centerX - labelWidth / 2 - 15);
                            cursorRight = (Screen.centerX + labelWidth / 2 + 15);
                        }

                    } else {
                        if (!inPauseMenu) {
                            rowY += Sprite.rowHeight() >> 1;
                        }
                    }

                    if (inPauseMenu) {
                        rowY += (Sprite.rowHeight() >> 1) - 3;
                    }

                    // Tapping a row selects it unless it is a locked level. Tapping the row
                    // already selected presses and releases key code -5, and clearKeyStates then
                    // copies the pending key states.
                    if ((isPointerInside(40, rowY - 15, 140, 30)) && ((cheatActive) || (state != 13) || (unlocked[(world * 3 + q)] != 0))) {
                        if (menuCursor[menuDepth] == q) {
                            KEYPRESSED(-5);
                            KEYRELEASED(-5);
                            clearKeyStates();
                        } else {
                            menuCursor[menuDepth] = q;
                        }

                    }

                    // Taps on the arrow areas become presses of key codes -3, -4, -1 and -2.
                    // Outside the level list the stored arrow positions stay 0.
                    if (isPointerInside(worldLeftX - 16, worldArrowY - 16, 16, 16)) {
                        KEYPRESSED(-3);
                        KEYRELEASED(-3);
                    }

                    if (isPointerInside(worldRightX, worldArrowY - 16, 16, 16)) {
                        KEYPRESSED(-4);
                        KEYRELEASED(-4);
                    }

                    if (isPointerInside(arrowX - 8, arrowUpY - 16, 16, 16)) {
                        KEYPRESSED(-1);
                        KEYRELEASED(-1);
                    }

                    if (isPointerInside(arrowX - 8, arrowDownY, 16, 16)) {
                        KEYPRESSED(-2);
                        KEYRELEASED(-2);
                    }

                    yPos += lineSpacing;
                }
            }

            dirty = false;
            redrawMenu = false;
        }

        if (!inPauseMenu) {
            drawOffscreen();
        }

        if ((!inPauseMenu) && (menuPath[menuDepth] == 0) && (showLinks)) {
            try {
                if (menuImage == null) {
                    menuImage = Image.createImage("/n.png");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The soft-key labels come from the row's hint fields [3] and [4].
        setHints(menus[menuPath[menuDepth]][3], menus[menuPath[menuDepth]][4]);

        drawHints();

        // The animated cursors are drawn on the canvas after the buffer has been copied. The level
        // list uses its arrows instead.
        if ((!inPauseMenu) && (state != 13)) {
            spriteSheet.paintAnim(canvasGraphics, 15, frames % spriteSheet.animLength(15), cursorLeft + 2, cursorY, 0);
            spriteSheet.paintAnim(canvasGraphics, 15, frames % spriteSheet.animLength(15), cursorRight - 2, cursorY, 0);
        }
        pressedKey = getKey();
        if (pressedKey >= 0) {
            // Each key is checked against the next code of the cheat sequence before it is handled
            // as a menu key.
            if (pressedKey == cheatCode[cheatIndex]) {
                cheatIndex += 1;
                if (cheatIndex == cheatCode.length) {
                    cheatActive = !cheatActive;
                    cheatIndex = 0;
                }
            } else {
                cheatIndex = 0;
            }
            // Keys 18 and 5 enter the highlighted child. state becomes the child's type and,
            // except for type 20, the child is pushed, so its own entries show on the next frame.
            if (((pressedKey == 18) || (pressedKey == 5)) && (menuDepth < 10)) {
                byte childRow = menus[menuPath[menuDepth] + (state == 13 ? world : 0)][(5 + menuCursor[menuDepth])];

                state = menus[menus[menuPath[menuDepth] + (state == 13 ? world : 0)][(5 + menuCursor[menuDepth])]][0];

                if (state != 20) {
                    menuDepth += 1;
                    menuPath[menuDepth] = childRow;

                    menuCursor[menuDepth] = 0;
                }
                // Entering the level list starts on world 0.
                if (state == 10) {
                    world = 0;
                }

                redrawMenu = true;
            } else if (pressedKey == 19) {
                if ((menuDepth > 0) && (menus[menuPath[menuDepth]][4] != -1)) {
                    menuDepth -= 1;
                    int previousState = state;
                    state = menus[menuPath[menuDepth]][0];
                    redrawMenu = true;

                    // Leaving the level list for the main menu restarts menu track 4.
                    if ((previousState == 13) && (state == 8)) {
                        playSound(0, 4);
                    }

                } else if ((inPauseMenu) && (state == 31)) {
                    state = 15;
                    hudDirty = 15;
                    inPauseMenu = false;
                    offscreen = null;
                    Engine.resume(0);
                }
            }

            // Key 1 moves up with wrap-around and keeps moving past hidden entries and, in the
            // level list, past locked levels.
            if (pressedKey == 1) {
                menuCursor[menuDepth] -= 1;
                if (menuCursor[menuDepth] < 0) {
                    menuCursor[menuDepth] = (menus[(menuPath[menuDepth] + (state == 13 ? world : 0))].length - 5 - 1);
                }
                while ((menus[menus[(menuPath[menuDepth] + (state == 13 ? world : 0))][(5 + menuCursor[menuDepth])]][0] == 3)
                        || ((menus[menus[(menuPath[menuDepth] + (state == 13 ? world : 0))][(5 + menuCursor[menuDepth])]][0] == 10) && (firstRun))
                        || (menus[menus[(menuPath[menuDepth] + (state == 13 ? world : 0))][(5 + menuCursor[menuDepth])]][0] == 21)
                        || ((!showLinks) && (menus[menus[(menuPath[menuDepth] + (state == 13 ? world : 0))][(5 + menuCursor[menuDepth])]][0] == 20))
                        || ((!cheatActive) && (state == 13) && (unlocked[(world * 3 + menuCursor[menuDepth])] == 0))) {
                    menuCursor[menuDepth] -= 1;
                    if (menuCursor[menuDepth] < 0) {
                        menuCursor[menuDepth] = (menus[(menuPath[menuDepth] + (state == 13 ? world : 0))].length - 5 - 1);
                    }
                }
            } else if (pressedKey == 2) {
                // Key 2 moves down with wrap-around. A locked level sends the cursor back to the
                // first row instead of skipping ahead.
                menuCursor[menuDepth] += 1;

                if (menuCursor[menuDepth] > menus[(menuPath[menuDepth] + (state == 13 ? world : 0))].length - 5 - 1) {
                    menuCursor[menuDepth] = 0;
                }
                if ((!cheatActive) && (state == 13) && (unlocked[(world * 3 + menuCursor[menuDepth])] == 0)) {
                    menuCursor[menuDepth] = 0;
                }
            }

            // In the level list, keys 3 and 4 change world, wrapping between 0 and 2. Going left
            // also steps back past worlds whose first level is locked; going right onto a locked
            // world lands on world 0. Both put level and the cursor on the world's first level.
            if (state == 13) {
                if (pressedKey == 3) {
                    world -= 1;
                    if (world < 0) {
                        world = 2;
                    }

                    while ((!cheatActive) && (state == 13) && (unlocked[(world * 3)] == 0)) {
                        world -= 1;
                    }

                    level = (world * 3);
                    menuCursor[menuDepth] = 0;
                } else if (pressedKey == 4) {
                    world += 1;
                    if (world > 2) {
                        world = 0;
                    }
                    if ((!cheatActive) && (state == 13) && (unlocked[(world * 3)] == 0)) {
                        world = 0;
                    }
                    level = (world * 3);
                    menuCursor[menuDepth] = 0;
                }
            }

            // The key is used up here: clearKeys stops the next frame from seeing it again.
            dirty = true;

            clearKeys();
        }

        return state;
    }

    /**
     * Runs one frame: timing, touch mapping, the handler for the current state, a one-frame black
     * fade, the engine tick and the in-play button. A Throwable from the handlers ends the try
     * block silently; the touch mapping and button drawing after it still run.
     */
    final void update() {
        try {
            // frameTime is fixed at 83 ms, so each frame yields exactly one whole frame and no
            // remainder: 0 + 83 = 83, (83 + 20) / 83 = 1, and 83 − 83 = 0.
            frameDelay = 83;
            frameTime = 83;
            timeAccumulator += frameTime;
            elapsedFrames = (timeAccumulator + 20) / 83;
            timeAccumulator -= elapsedFrames * 83;

            frameStep = (toFixed(66) / 1000);
            // A newly held key records its start time. While the same key stays held, keyTime
            // moves forward every 300 ms.
            if (lastKey == heldKey) {
                if (currentTime - keyTime > 300L) {
                    keyTime = currentTime;
                }
            } else if (heldKey != -1) {
                lastKey = heldKey;
                keyTime = currentTime;
            }
            // Soft-key corners and tap-to-confirm zones are mapped before the handler runs. The
            // in-play zones are mapped by handleTouch(true) after it, so those presses are read on
            // the next frame.
            handleTouch(false);
            switch (state) {
                case -1:
                    Engine.release();
                    break;
                case 0:
                    // Stage 0 paints the sound prompt once, clipped to the top 240 px.
                    if (loadStep == 0) {
                        if (splashImage == null) {
                            splashImage = Image.createImage("/sound.png");
                        }
                        canvasGraphics.setClip(0, 0, Screen.width, Screen.height);
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, Screen.width, Screen.height);
                        canvasGraphics.setClip(0, 0, Screen.width, 240);
                        canvasGraphics.drawImage(splashImage, Screen.centerX, Screen.centerY, 3);

                        loadStep += 1;
                    } else if (loadStep == 1) {
                        bgmPlayer = Manager.createPlayer("is".getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
                        bgmPlayer.realize();
                        bgmPlayer.prefetch();
                        canvasGraphics.setClip(0, 0, Screen.width, 240);

                        canvasGraphics.drawImage(splashImage, Screen.centerX, Screen.centerY, 3);
                        openPack("/16");
                        introAnim = new Sprite();
                        introAnim.load(readEntry(21), 0);
                        closePack();
                        introAnim.buildCache(0, 0, -1, -1);
                        introAnim.freeRawData();
                        loadFonts();

                        loadPackIndex("/0");
                        preloadPack("/1", 0, 1);
                        openPack("/1");
                        levelBytes = readEntry(2);
                        levelExtraBytes = readEntry(3);
                        closePack();
                        soundFlags = new byte[1];
                        soundFlags[0] = 0;
                        if (sprites == null) {
                            sprites = new Sprite[22];
                        }
                        // Two sprite buffers of 10 and 40 entries during start-up. runCommand step
                        // 0 clears them and resizes the second to 30.
                        Sprite.setBufferCount(2);
                        Sprite.setBufferSize(0, 10);
                        Sprite.setBufferSize(1, 40);

                        fontColors = new int[2];
                        fontColors[0] = 16711680;
                        fontColors[1] = 65280;

                        smallFont = new Sprite();
                        largeFont = new Sprite();

                        // Both string fonts share the character map stored as object 0 of pack /2.
                        openPack("/2");
                        short[] charMap = readObject(0);
                        smallFont.load(readEntry(1), 0);
                        largeFont.load(readEntry(2), 0);
                        closePack();
                        smallFont.setCharMap(charMap);
                        largeFont.setCharMap(charMap);
                        buildFontCaches();
                        currentFont = smallFont;
                        loadProgress();
                        if (!firstLaunch) {
                            firstLaunch = musicOn;
                            musicOn = false;
                        }

                        loadStep += 1;
                    } else if (loadStep == 2) {
                        canvasGraphics.setClip(0, 0, Screen.width, Screen.height);
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, Screen.width, Screen.height);
                        canvasGraphics.drawImage(splashImage, Screen.centerX, Screen.centerY, 3);

                        if (getKey() == 18) {
                            loadStep += 1;
                            musicOn = true;
                            splashImage = Image.createImage("/bg.png");
                        } else if (getKey() == 19) {
                            loadStep += 1;
                            musicOn = false;
                            splashImage = Image.createImage("/bg.png");
                        }
                    } else if (loadStep == 3) {
                        canvasGraphics.setClip(0, 0, Screen.width, Screen.height);
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, Screen.width, Screen.height);
                        if (introFrame < introAnim.animLength(0)) {
                            canvasGraphics.drawImage(splashImage, Screen.centerX, Screen.centerY, 3);
                            if (introDelay == 0) {
                                introDelay = introAnim.frameDuration(0, introFrame);
                            }

                            introDelay -= 1;
                            if ((introFrame == 0) && (introDelay == 0) && (musicOn)) {
                                try {
                                    bgmPlayer.start();
                                } catch (Throwable e) {
                                }
                            }

                            introAnim.paintAnimEx(canvasGraphics, 0, introFrame, Screen.centerX, Screen.centerY, 0, 0, 0);

                            if (introDelay == 0) {
                                introFrame += 1;
                            }
                        } else {
                            loadStep += 1;
                        }
                    } else if (loadStep == 4) {
                        splashImage = null;
                        introAnim = null;

                        state = 2;
                        dirty = true;
                        runCommand(11);
                        try {
                            bgmPlayer.stop();
                            bgmPlayer.close();
                        } catch (Throwable e) {
                        }
                        bgmPlayer = null;

                        loadStep = 0;
                    }
                    break;
                // Logo sequence timed in frames. The first image shows from frame 1 and the second
                // from frame 30, then state 4 starts at frame 80. A missing image is ignored and
                // the previous one stays.
                case 1:
                    logoFrames += 1;

                    if (logoFrames == 1) {
                        try {
                            logoImage = Image.createImage("/net");
                        } catch (Throwable ex) {
                        }
                    }

                    if (logoFrames == 30) {
                        try {
                            logoImage = Image.createImage("/wsht");
                        } catch (Throwable ex) {
                        }
                    }

                    canvasGraphics.setColor(16777215);

                    canvasGraphics.fillRect(0, 0, Screen.width, Screen.height);
                    canvasGraphics.drawImage(logoImage, Screen.centerX, Screen.centerY, 3);

                    if (logoFrames == 80) {
                        state = 4;
                    }

                    break;
                // Sends a first launch to the sound-choice path (state 6) and any later start to
                // the title (state 7). It also loads the string table, which happens only once.
                case 2:
                    loadingStep = 0;
                    if (firstLaunch) {
                        resetMenuState();
                        menuPath[menuDepth] = 8;
                        state = 6;
                    } else {
                        state = 7;
                    }

                    loadStrings();
                    dirty = true;
                    break;
                // Shows the splash from pack /15 entry 0 for 3 seconds, then continues like the
                // end of state 0.
                case 4:
                    logoImage = null;
                    if (splashImage == null) {
                        openPack("/15");
                        byte[] fileData = readEntry(0);
                        splashImage = Image.createImage(fileData, 0, fileData.length);
                        closePack();

                        dirty = true;
                        splashEnd = (millis() + 3000L);
                    } else if ((dirty) || (needsRepaint)) {
                        setColor(-1);
                        fillScreenRect(0, 0, Screen.width, Screen.height);
                        canvasGraphics.drawImage(splashImage, Screen.centerX, Screen.centerY, 3);

                        dirty = false;
                    }

                    // Capping the deadline at now + 3000 stops the splash from lasting longer than
                    // 3 s if the clock moves backwards.
                    splashEnd = Math.min(splashEnd, millis() + 3000L);

                    if (millis() > splashEnd) {
                        splashImage = null;
                        state = 2;
                        dirty = true;
                        runCommand(11);
                    }
                    break;
                // Applies the music setting by playing menu track 4 or stopping sound. On a first
                // launch it goes to the title; otherwise it pops back to the menu it came from.
                // Either way firstLaunch is cleared.
                case 6:
                    if (musicOn) {
                        playSound(0, 4);

                        if (firstLaunch) {
                            state = 7;
                        } else {
                            menuDepth -= 1;
                            state = menus[menuPath[menuDepth]][0];
                        }

                        firstLaunch = false;
                    } else {
                        stopSound();

                        if (firstLaunch) {
                            state = 7;
                        } else {
                            menuDepth -= 1;
                            state = menus[menuPath[menuDepth]][0];
                        }

                        firstLaunch = false;
                    }
                    break;
                // Title screen. Prompt text 147 blinks and shows while frames % 10 is 6 to 9. Key
                // 5 goes to state 28, which builds the main menu.
                case 7:
                    if (titleImage == null) {
                        openPack("/15");
                        byte[] fileData = readEntry(1);
                        titleImage = Image.createImage(fileData, 0, fileData.length);
                        closePack();
                    }

                    setColor(0);

                    fillScreenRect(0, 0, Screen.width, Screen.height);

                    drawImage(backgroundImage, 0, 0, 20);

                    drawImage(titleImage, 10, Layout.logoY, 20);

                    if (frames % 10 > 5) {
                        drawWrappedTextCentered(getText(147), Screen.centerX, 300, 33, 0, Screen.width - 20, 0, 5, 5);
                    }

                    if (getKey() == 5) {
                        state = 28;
                        titleImage = null;
                    }
                    break;
                // Main menu. Type 20 asks the platform to open an external request, then ends the
                // game through state -1. Type 21 tears the level down and stops (state 39).
                case 8:
                    switch (handleMenu()) {
                        case 20:
                            try {
                                GloftCAOF.instance.platformRequest("http://games.example");
                            } catch (Throwable ex) {
                            }

                            state = -1;
                            break;

                        case 21:
                            leaveLevel();
                            state = 39;
                            break;

                        default:
                            break;
                    }
                    break;
                // New game. On a first run the story (text 104) plays at once; otherwise a confirm
                // menu opens.
                case 9:
                    if (firstRun) {
                        world = 0;
                        level = 0;

                        showingDialog = true;
                        dialogScript = introWorld1;
                        dialogTextId = 104;
                        state = 51;
                    } else {
                        switch (handleMenu()) {
                            // Both 29 and 30 are reached after pushing two rows, the confirm row
                            // and the choice. Going back therefore lowers menuDepth by 2.
                            case 29:
                                menuDepth -= 2;

                                state = menus[menuPath[menuDepth]][0];
                                break;

                            // Confirming wipes the save, which sets firstRun, and sets state 9
                            // again. The next frame then takes the first-run branch and starts the
                            // story.
                            case 30:
                                Actor.bonusCollected = false;
                                Actor.bonusCount = 0;
                                showingDialog = true;
                                dialogScript = introWorld1;
                                resetSave();
                                world = 0;
                                level = 0;
                                menuPath[menuDepth] = 29;
                                menuDepth += 1;
                                // An earlier menu can have left a row here; row 0 leads to the story.
                                menuPath[menuDepth] = 0;

                                state = menus[menuPath[menuDepth]][0];

                                if (menus[menuPath[menuDepth]][0] == 8) {
                                    state = 9;
                                }

                                break;

                            default:
                                break;
                        }

                    }

                    hudColor = 7070719;

                    break;

                // Opens the level list. The row's first child becomes the base row (29 for row
                // 35), and handleMenu adds world to it.
                case 10:
                    state = 13;
                    menuPath[menuDepth] = menus[menuPath[menuDepth]][5];
                    menuCursor[menuDepth] = 0;
                    stopSound();
                    break;
                case 12:
                    switch (handleMenu()) {
                        case 13:
                            world = (menus[menuPath[menuDepth]][1] - 54);
                            level = (world * 4);
                            break;
                        default:
                            break;
                    }
                    break;

                // Level list. playSound keeps track 5 running without restarting it each frame.
                // Choosing a level (state 14) starts loading; the first level of each world (0, 3,
                // 6 or 9) queues that world's intro script.
                case 13:
                    playSound(0, 5);

                    switch (handleMenu()) {
                        case 14:
                            Actor.bonusCollected = false;
                            Actor.bonusCount = 0;

                            if (level == 0) {
                                showingDialog = true;
                                dialogScript = introWorld1;
                                dialogIndex = 0;
                            } else if (level == 3) {
                                showingDialog = true;
                                dialogScript = introWorld2;
                                dialogIndex = 0;
                            } else if (level == 6) {
                                showingDialog = true;
                                dialogScript = introWorld3;
                                dialogIndex = 0;
                            } else if (level == 9) {
                                showingDialog = true;
                                dialogScript = introWorld4;
                                dialogIndex = 0;
                            }

                            // The menu background is dropped before the level loads.
                            backgroundImage = null;

                            break;
                        default:
                            break;
                    }
                    break;
                // Loading and teardown, running one runCommand step per frame and drawing
                // progress.
                case 14: {
                    loadingStep = runCommand(loadingStep);
                    // A positive step shows a level card with the world and level names and a bar
                    // 160 * step / 10 px wide. Step 5 draws 80 px and 50%.
                    if (loadingStep > 0) {
                        setColor(0);
                        fillScreenRect(0, 0, Screen.width, Screen.height);
                        drawWrappedText(getText(world + 54), Screen.centerX, 50, 17, 0, 220, 0, 3);
                        spriteSheet.paintFrame(canvasGraphics, 31, Screen.centerX, 70, 3);
                        drawWrappedText(getText(level + 43), Screen.centerX, 80, 17, 0, 220, 0, 4);

                        spriteSheet.paintFrame(canvasGraphics, 17, 80, 110, 0);
                        spriteSheet.paintFrame(canvasGraphics, 18, Screen.centerX - spriteSheet.frameWidth(18) / 2, 120, 0);
                        drawNumber(playerStats[1] - 1, 145, 118, 2, 0);

                        drawText(0, getText(20), Screen.centerX, Layout.barY - 25, 3);
                        setColor(16711680);

                        fillScreenRect(Layout.barX, Layout.barY, 160 * loadingStep / 10, 2);
                        drawText(0, loadingStep * 10 + "%", Screen.centerX, Layout.barY - 10, 3);

                        dirty = false;
                    } else if ((dirty) || (needsRepaint)) {
                        setColor(0);
                        fillScreenRect(0, 0, Screen.width, Screen.height);
                        drawText(0, getText(20), Screen.centerX, Screen.centerY, 3);
                        setColor(16711680);

                        fillScreenRect(Layout.barX, Layout.barY, 160 * (10 + loadingStep) / 10, 2);
                        drawText(0, (10 + loadingStep) * 10 + "%", Screen.centerX, Layout.barY - 10, 3);
                    }

                    // Step 10 ends loading. It applies any saved checkpoint, sets up the level,
                    // takes a new checkpoint at the start position, and starts play music: track 6
                    // + world, or track 9 for level 9.
                    if (loadingStep == 10) {
                        restoreCheckpoint();

                        Actor.initLevel(true);
                        saveCheckpoint(-1);

                        dirty = true;

                        state = 15;

                        backgroundImage = null;

                        offscreen = null;
                        Actor.background = null;

                        hudDirty = 15;

                        // Status bar colour per world. Worlds above 1 share the last colour.
                        if (world == 0) {
                            hudColor = 7070719;
                        } else if (world == 1) {
                            hudColor = 16760694;
                        } else {
                            hudColor = 1536948;
                        }

                        dirty = true;
                        int track = 6 + world;
                        if (level == 9) {
                            track = 9;
                        }
                        playSound(0, track);
                    } else if (loadingStep == 0) {
                        if (pendingAction != -1) {
                            // The results screen needs sprite 10 cached from pack /16 and a fresh
                            // black buffer before it starts.
                            if (pendingAction == 17) {
                                openPack("/16");
                                loadSprite(10, 10, true, false);
                                closePack();
                                buildFontCaches();
                                offscreen = null;

                                clearOffscreen(false);
                                showResults = true;
                            }
                            state = pendingAction;

                            pendingAction = -1;
                            if (state == 17) {
                                playSound(0, 3);
                            }
                        } else {
                            state = -1;
                        }

                        refreshScreen();
                    }
                    break;
                }
                // One frame of play. It updates, draws the world 32 px down below the status bar,
                // then the status bar, the bottom strip animation, the dialog panel and any
                // transition overlay.
                case 15:
                    try {
                        Actor.hudChanges = 0;
                        Actor.drawFlags = 0;

                        Timers.update();

                        if (showingDialog) {
                            Actor.player.stopMoving();
                            Actor.player.setAnimation(0, 3);
                        }
                        updatePlay();
                        translate(0, 32);
                        drawWorld();

                        translate(0, -32);
                        // The bar redraws only when one of the low four hudDirty bits is set. The
                        // mask is then cleared, so a part changes only when code sets its bit
                        // again.
                        if ((hudDirty & 0xF) != 0 && Actor.player != null) {
                            drawStatusBar();
                            hudDirty = 0;
                        }
                        canvasGraphics.setClip(0, Screen.height - 10, Screen.height, 10);

                        if (state == 15) {
                            spriteSheet.paintAnim(canvasGraphics, 13, frames % spriteSheet.animLength(13), 0, Screen.height - 10, 0);
                        }

                        if (showingDialog) {
                            drawTextPanel();
                        }

                        setClip(0, 0, Screen.width, Screen.height);

                        canvasGraphics.setColor(16777215);
                        // Overlays draw only while a transition runs (direction 1 or 2). This
                        // break leaves the state switch.
                        if ((transitionDir != 1) && (transitionDir != 2)) {
                            break;
                        }
                        switch (transitionType) {
                            case 0:
                                // A fade covers the whole screen with black at fadeAlpha opacity.
                                if (fadeAlpha > 0) {
                                    canvasGraphics.drawImage(createOverlay(Screen.width, Screen.height, 0, fadeAlpha), 0, 0, 0);
                                }
                                break;
                            // The iris is centred on the player's screen position, measured from
                            // the top of its bounds.
                            case 1: {
                                Actor player = Actor.player;
                                int fx = toPixels(player.posX - Actor.cameraX);
                                int fy = toPixels(player.posY + player.bounds[1] - Actor.cameraY);
                                drawIris(canvasGraphics, fx, fy, transitionPos);
                                break;
                            }
                            case 2:
                                drawStripes(canvasGraphics, 1);
                                break;
                            default:
                                break;
                        }

                        break;
                    } catch (Throwable t1) {
                        break;
                    }
                case 16:
                    // Out of lives: text 24 shows for one second of game time, then lives return
                    // to 3 and the game goes back to the menus.
                    if (playerStats[1] <= 0) {
                        fillScreenRect(0, 0, Screen.width, Screen.height);
                        drawText(0, getText(24), Screen.centerX, Screen.centerY, 33);

                        if (gameTime - gameOverTime > 1000L) {
                            playerStats[1] = 3;

                            Actor.stats[1] = 3;

                            saveLives();
                            // Gems taken in the lost level go back to what the save holds.
                            loadLevelRecords();
                            quitToMenu();
                        }
                        break;
                    }
                    // With lives left, the level is torn down and reloaded, and the kept
                    // checkpoint places the player.
                    reloadLevel();
                    break;
                // Results screen. drawResultRows refills rowScores on every frame that draws the
                // rows, and the total is their sum.
                case 17: {
                    int[] rowScores = new int[3];
                    switch (resultStep) {
                        // Step 0 paints the backdrop frame into the buffer, copies it to the
                        // screen, and writes heading 124 into the buffer for the following frames.
                        case 0:
                            offscreenGraphics.fillRect(0, 0, Screen.width, Screen.height);
                            try {
                                spriteSheet.paintFrame(offscreenGraphics, 32, Screen.centerX, Screen.centerY, 0);
                            } catch (Throwable t) {
                                spriteSheet = null;
                                loadSpriteSheet();
                                spriteSheet.paintFrame(offscreenGraphics, 32, Screen.centerX, Screen.centerY, 0);
                            }
                            canvasGraphics.drawImage(offscreen, 0, 0, 0);

                            currentFont.setPalette(1);
                            resultPaused = true;
                            drawTextOn(offscreenGraphics, 1, getText(124), Screen.centerX, Layout.resultsY, 1);

                            resultStep += 1;
                            resultPaused = false;
                            resultScroll = 0;
                            break;
                        // resultStep is raised before the call, so drawResultRows already sees
                        // step 2 and draws the rows into the buffer for the scrolling phase.
                        case 1: {
                            canvasGraphics.drawImage(offscreen, 0, 0, 0);
                            boolean rowsPaused = false;
                            resultStep += 1;
                            try {
                                rowsPaused = drawResultRows(Layout.resultsY, rowScores, 1);
                            } catch (Throwable t) {
                                t.printStackTrace();

                                System.out.println("DRAW RESULT");
                            }
                            if (rowsPaused) {
                                resultScroll = 0;
                                resultPaused = false;
                            }
                            break;
                        }
                        case 2:
                            canvasGraphics.drawImage(offscreen, 0, 0, 0);
                            if (showResults) {
                                try {
                                    drawResultRows(Layout.resultsY, rowScores, 1);

                                    // While the lines are still moving they go to the canvas each
                                    // frame. Once resultDone is set, the next frame draws them
                                    // into the buffer, and that frame commits the result.
                                    Graphics g = resultDone ? offscreenGraphics : canvasGraphics;

                                    // Each line rises from below the screen and stops at its
                                    // place: the single rule at resultsY + 110, the double rule 2
                                    // px lower, and the total 20 px below that. The double rule
                                    // starts 10 px lower and the total 30 px lower, so they arrive
                                    // later.
                                    int restY = Layout.resultsY + 110;
                                    g.setColor(16777215);

                                    int lineY;
                                    if ((lineY = Screen.areaHeight - resultScroll) <= restY) {
                                        lineY = restY;
                                    }
                                    g.drawLine(35, lineY, 205, lineY);
                                    restY += 2;

                                    int doubleLineY;
                                    if ((doubleLineY = Screen.areaHeight - resultScroll + 10) <= restY) {
                                        doubleLineY = restY;
                                    }
                                    g.drawLine(35, doubleLineY, 205, doubleLineY);
                                    g.drawLine(35, doubleLineY + 1, 205, doubleLineY + 1);
                                    restY += 20;

                                    int totalY;
                                    if ((totalY = Screen.areaHeight + 30 - resultScroll) <= restY) {
                                        totalY = restY;
                                    }

                                    totalScore = (rowScores[0] + rowScores[1] + rowScores[2]);
                                    drawTextOn(g, 1, getText(126) + "  =  " + totalScore, Screen.centerX, totalY, 17);

                                    // The scroll counts as done when a point 60 px below the
                                    // screen bottom would reach the total's line. At 8 px a frame
                                    // that takes about (areaHeight + 60 − resultsY − 132) / 8
                                    // frames.
                                    if (Screen.areaHeight + 60 - resultScroll <= restY) {
                                        resultDone = true;
                                        if (g == offscreenGraphics) {
                                            showResults = false;
                                            canvasGraphics.drawImage(offscreen, 0, 0, 0);

                                            // The best score is replaced only when beaten, and the
                                            // counters of this run are cleared before saving.
                                            if (totalScore > bestScores[level]) {
                                                bestScores[level] = ((short) totalScore);
                                            }
                                            // Finishing unlocks the next level index. saveProgress
                                            // writes scores, unlocks and records together.
                                            unlocked[(1 + level)] = 1;

                                            Actor.bonusCount = 0;
                                            Actor.bonusCollected = false;
                                            Actor.enemiesBeaten = 0;

                                            saveProgress();
                                        }

                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();

                                    System.out.println("DRAW RESULT");
                                }

                            }

                            if ((unlockNextLevel) && (!showResults)) {
                                unlocked[level + 1] = 1;
                                saveProgress();
                                unlockNextLevel = false;
                            }
                            break;
                        default:
                            break;
                    }
                    // Keys wait for the frame that commits the results above.
                    if ((resultDone) && (!showResults)) {
                        // Hint ids 5 and 9 label the two soft keys once the results are final.
                        setHints(5, 9);
                        try {
                            drawHints();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        pressedKey = getKey();
                        if ((pressedKey >= 0) && ((pressedKey == 18) || (pressedKey == 5) || (pressedKey == 19))) {
                            // A key pressed before step 2 jumps straight to the scroll; pressed in
                            // step 2 it leaves the screen.
                            if (resultStep != 2) {
                                resultStep = 2;

                                resultScroll = 0;
                                resultPaused = false;
                                break;
                            }
                            resultScroll = 0;
                            resultPaused = false;

                            resultStep = 0;
                            resultDone = false;
                            // Keys 18 and 5 go on to the next level, and the world advances after
                            // levels 2 and 5. A new level of 11 in world 2 with links on shows the
                            // quit screen. Otherwise the checkpoint is dropped and loading
                            // restarts at step 0, with a world intro before levels 3, 6 and 9.
                            if ((pressedKey == 18) || (pressedKey == 5)) {
                                if ((level == 2) || (level == 5)) {
                                    world += 1;
                                }

                                level += 1;

                                leaveLevel();

                                if ((level == 11) && (world == 2) && (showLinks)) {
                                    showQuitScreen();
                                    break;
                                }

                                loadingStep = 0;
                                checkpoint = null;
                                state = 14;
                                if (level == 3) {
                                    showingDialog = true;
                                    dialogScript = introWorld2;
                                    dialogIndex = 0;
                                } else if (level == 6) {
                                    showingDialog = true;
                                    dialogScript = introWorld3;
                                    dialogIndex = 0;
                                } else if (level == 9) {
                                    showingDialog = true;
                                    dialogScript = introWorld4;
                                    dialogIndex = 0;
                                }

                                clearKeys();
                            } else if (pressedKey == 19) {
                                loadSpriteSheet();

                                state = 8;

                                resetMenuState();

                                playSound(0, 4);

                                clearKeys();
                            }
                        }
                    }

                    if (!resultPaused) {
                        resultScroll += 8;
                    }
                    break;
                }
                // Sound menu. Both choices flip musicOn, pop the chosen row, and start or stop
                // menu track 4 to match.
                case 18:
                    switch (handleMenu()) {
                        case 34:
                            musicOn = (!musicOn);
                            state = 18;
                            menuDepth -= 1;

                            if (!musicOn) {
                                stopSound();
                            } else {
                                playSound(0, 4);
                            }
                            break;

                        case 49:
                            musicOn = (!musicOn);
                            state = 18;

                            if (!musicOn) {
                                stopSound();
                            } else {
                                playSound(0, 4);
                            }
                            menuDepth -= 1;
                            break;

                        default:
                            break;
                    }
                    break;
                // Tears the level down and stops.
                case 19:
                    leaveLevel();

                    state = 39;
                    break;
                // Online screens, each a small step machine. Step 0 sends a signed pipe-separated
                // request and sets status -100, step 1 polls and parses until getStatus is no
                // longer -1, step 2 routes on the result, and step 3 waits for key 5. drawOnline
                // draws the screen afterwards.
                case 21: {
                    onlineScreens:
                    switch (onlineScreen) {
                        case -1:
                            state = 15;
                            break;
                        // Choice screen. keyStates 3 and 4 move between the two options and 5
                        // confirms. Option 0 creates the client if needed, then goes to the menu
                        // (3) when logged in or to login (20) otherwise. Option 1, or keys 18 and
                        // 9 after cancelling the request, return to play.
                        case 2:
                            if (keyStates[3] > 0) {
                                if (onlineChoice > 0) {
                                    onlineChoice--;
                                }
                                break;
                            }
                            if (keyStates[4] > 0) {
                                if (onlineChoice < 1) {
                                    onlineChoice++;
                                }
                                break;
                            }
                            if (keyStates[5] > 0) {
                                switch (onlineChoice) {
                                    case 0:
                                        if (online == null) {
                                            online = new OnlineClient(context);
                                        }
                                        if (online.loggedIn) {
                                            setScreenAction(3);
                                            break;
                                        }
                                        setScreenAction(20);
                                        break;
                                    case 1:
                                        onlineScreen = -1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (keyStates[18] <= 0 && keyStates[9] <= 0) {
                                break;
                            }
                            online.connection.cancel();
                            onlineScreen = -1;
                            break;
                        // Online menu. Key 18 cancels and goes back to screen 2, keys 1 and 2 move
                        // the cursor within onlineMenuSize, and key 5 opens the chosen entry.
                        case 3:
                            if (keyStates[18] > 0) {
                                online.connection.cancel();
                                setScreenAction(2);
                                break;
                            }
                            if (keyStates[1] > 0) {
                                if (onlineCursor > 0) {
                                    onlineCursor--;
                                }
                                break;
                            }
                            if (keyStates[2] > 0) {
                                if (onlineCursor < onlineMenuSize - 1) {
                                    onlineCursor++;
                                }
                                break;
                            }
                            if (keyStates[5] > 0) {
                                switch (onlineCursor) {
                                    case 0:
                                        setScreenAction(21);
                                        break;
                                    case 1:
                                        setScreenAction(23);
                                        break;
                                    case 2:
                                        setScreenAction(24);
                                        break;
                                    case 3:
                                        setScreenAction(32);
                                        break;
                                    case 4:
                                        setScreenAction(26);
                                        break;
                                    case 5:
                                        onlineScreen = -1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 20:
                            switch (onlineStep) {
                                case 0: {
                                    // The request alternates tags and values: f with 11, then i, n
                                    // and u with the game id, user name and user id.
                                    String request = online.sign("f|11|i|" + OnlineClient.gameId + "|n|" + online.userName
                                            + "|u|" + online.userId + "|");
                                    online.status = -100;
                                    online.connection.send(online.url, request);
                                    onlineStep = 1;
                                    break;
                                }
                                // Key 18 cancels and forgets the credentials. A complete reply
                                // must start with f and then 11. Field 3 is e for an error, with
                                // the code in field 4, or s for success, with the user name in
                                // field 5.
                                case 1: {
                                    if (keyStates[18] > 0) {
                                        online.connection.cancel();
                                        online.setUserName("");
                                        online.setPassword("");
                                        setScreenAction(2);
                                    }
                                    OnlineClient client = online;
                                    String kind;
                                    String result;
                                    if (!client.connection.isBusy() && !client.connection.failed && client.connection.response != null
                                            && OnlineClient.field(client.connection.response, 0).compareTo("f") == 0
                                            && (kind = OnlineClient.field(client.connection.response, 1)) != null
                                            && Integer.parseInt(kind) == 11
                                            && (result = OnlineClient.field(client.connection.response, 3)) != null) {
                                        if (result.compareTo("e") == 0) {
                                            client.status = Integer.parseInt(OnlineClient.field(client.connection.response, 4));
                                            // Status 3 whose field 5 is d and whose field 6
                                            // matches the given text becomes -2, which step 2
                                            // routes to screen 40. Status 5 takes the user name
                                            // from field 6.
                                            if (client.status == 3) {
                                                String detail;
                                                if ((detail = OnlineClient.field(client.connection.response, 5)) != null
                                                        && detail.compareTo("d") == 0
                                                        && OnlineClient.field(client.connection.response, 6).compareTo("5 M7 error, contact Online Team") == 0) {
                                                    client.status = -2;
                                                }
                                            } else if (client.status == 5) {
                                                client.userName = OnlineClient.field(client.connection.response, 6);
                                            }
                                        } else if (result.compareTo("s") == 0) {
                                            client.status = 0;
                                            client.userName = OnlineClient.field(client.connection.response, 5);
                                            client.loggedIn = true;
                                        }
                                    }
                                    if ((onlineResult = online.getStatus()) != -1) {
                                        online.connection.close();
                                        onlineStep = 2;
                                    }
                                    break;
                                }
                                // Routes on the result. -2 goes to screen 40 and 0 to step 3. 2, 3
                                // or 25 clear the credentials and ask again on screen 30. 5 keeps
                                // the returned name as input text and opens screen 31. Anything
                                // else shows error screen 41 with the status.
                                case 2:
                                    switch (onlineResult) {
                                        case -2:
                                            setScreenAction(40);
                                            break;
                                        case 0:
                                            onlineStep = 3;
                                            break;
                                        case 2:
                                        case 3:
                                        case 25:
                                            online.setUserName("");
                                            online.setPassword("");
                                            setScreenAction(30);
                                            pressedKey = -1;
                                            break;
                                        case 5:
                                            inputText = online.userName;
                                            online.setUserName("");
                                            setScreenAction(31);
                                            pressedKey = 0;
                                            break;
                                        default:
                                            setScreenAction(41);
                                            break;
                                    }
                                    break;
                                case 3:
                                    if (keyStates[5] > 0) {
                                        setScreenAction(3);
                                        break;
                                    }
                                    if (keyStates[18] > 0) {
                                        setScreenAction(2);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Own rank. Steps 0 and 1 leave the inner switch and run the reply
                        // handling below, so step 0 also checks for a reply on the frame it sends.
                        // Steps 2 and 3 leave the outer switch directly.
                        case 21: {
                            switch (onlineStep) {
                                case 0: {
                                    online.connection.cancel();
                                    // The request carries level 0, type 1 and size 500 as the l, t
                                    // and s pairs. rank is preset to -666666 until a reply gives a
                                    // value.
                                    String request = online.sign("f|0|i|" + OnlineClient.gameId + "|u|" + online.userId
                                            + "|l|" + 0 + "|t|" + 1 + "|s|" + 500 + '|');
                                    online.status = -100;
                                    online.rank = -666666;
                                    online.connection.send(online.url, request);
                                    onlineStep = 1;
                                    break;
                                }
                                case 1:
                                    break;
                                case 2:
                                    switch (onlineResult) {
                                        case -2:
                                            setScreenAction(40);
                                            break;
                                        case 0:
                                            onlineStep = 3;
                                            break;
                                        default:
                                            setScreenAction(41);
                                            break;
                                    }
                                    break onlineScreens;
                                case 3:
                                    if (keyStates[5] > 0) {
                                        setScreenAction(3);
                                    }
                                    break onlineScreens;
                                default:
                                    break onlineScreens;
                            }
                            if (keyStates[5] > 0) {
                                online.connection.cancel();
                                setScreenAction(3);
                            }
                            OnlineClient client = online;
                            // A success reply holds the rank after an r tag. When field 4 is l, a
                            // level pair comes first, the tag moves to field 6 and the rank from
                            // field 5 to field 7.
                            if (!client.connection.isBusy() && !client.connection.failed && client.connection.response != null
                                    && OnlineClient.field(client.connection.response, 0).compareTo("f") == 0
                                    && Integer.parseInt(OnlineClient.field(client.connection.response, 1)) == 0) {
                                String result;
                                if ((result = OnlineClient.field(client.connection.response, 3)).compareTo("e") == 0) {
                                    client.status = Integer.parseInt(OnlineClient.field(client.connection.response, 4));
                                } else if (result.compareTo("s") == 0) {
                                    client.status = 0;
                                    // the rank follows the tag, which may be preceded by a level entry
                                    int fieldIndex = 5;
                                    String tag;
                                    if ((tag = OnlineClient.field(client.connection.response, 4)).compareTo("l") == 0) {
                                        fieldIndex = 7;
                                        tag = OnlineClient.field(client.connection.response, 6);
                                    }
                                    if (tag.compareTo("r") == 0) {
                                        client.rank = Integer.parseInt(OnlineClient.field(client.connection.response, fieldIndex));
                                    }
                                }
                            }
                            if ((onlineResult = online.getStatus()) != -1) {
                                online.connection.close();
                                onlineStep = 2;
                            }
                            break;
                        }
                        // Top scores, with p 10, t 1 and l 0. clearScores empties the list and
                        // requestType is set to 2 before sending; parseScores fills the list while
                        // polling.
                        case 23:
                            switch (onlineStep) {
                                case 0: {
                                    online.connection.cancel();
                                    String request = online.sign("f|12|i|" + OnlineClient.gameId + "|u|" + online.userId + "|p|" + 10
                                            + "|" + "t|" + 1 + "|" + "l|" + 0 + "|");
                                    online.clearScores();
                                    online.status = -100;
                                    online.requestType = 2;
                                    online.connection.send(online.url, request);
                                    onlineStep = 1;
                                    break;
                                }
                                case 1:
                                    if (keyStates[18] > 0) {
                                        online.connection.cancel();
                                        setScreenAction(3);
                                    }
                                    online.parseScores();
                                    if ((onlineResult = online.getStatus()) != -1) {
                                        online.connection.close();
                                        onlineStep = 2;
                                    }
                                    break;
                                case 2:
                                    switch (onlineResult) {
                                        case -2:
                                            setScreenAction(40);
                                            break;
                                        case 0:
                                            onlineStep = 3;
                                            break;
                                        default:
                                            setScreenAction(41);
                                            break;
                                    }
                                    break;
                                case 3:
                                    if (keyStates[5] > 0) {
                                        setScreenAction(3);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Rankings follow the same flow as top scores, with request 13, p 3 and
                        // parseRankings.
                        case 24:
                            switch (onlineStep) {
                                case 0: {
                                    online.connection.cancel();
                                    String request = online.sign("f|13|i|" + OnlineClient.gameId + "|u|" + online.userId + "|p|" + 3
                                            + "|" + "t|" + 1 + "|" + "l|" + 0 + "|");
                                    online.clearScores();
                                    online.status = -100;
                                    online.requestType = 2;
                                    online.connection.send(online.url, request);
                                    onlineStep = 1;
                                    break;
                                }
                                case 1:
                                    if (keyStates[18] > 0) {
                                        online.connection.cancel();
                                        setScreenAction(3);
                                    }
                                    online.parseRankings();
                                    if ((onlineResult = online.getStatus()) != -1) {
                                        online.connection.close();
                                        onlineStep = 2;
                                    }
                                    break;
                                case 2:
                                    switch (onlineResult) {
                                        case -2:
                                            setScreenAction(40);
                                            break;
                                        case 0:
                                            onlineStep = 3;
                                            break;
                                        default:
                                            setScreenAction(41);
                                            break;
                                    }
                                    break;
                                case 3:
                                    if (keyStates[5] > 0) {
                                        setScreenAction(3);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Screens 25 and 26 send no request. Status is set to -3 and the same
                        // polling and routing follow.
                        case 25:
                        case 26:
                            switch (onlineStep) {
                                case 0:
                                    online.connection.cancel();
                                    online.status = -3;
                                    onlineStep = 1;
                                    break;
                                case 1:
                                    if (keyStates[18] > 0) {
                                        online.connection.cancel();
                                        setScreenAction(3);
                                    }
                                    online.status = -3;
                                    if ((onlineResult = online.getStatus()) != -1) {
                                        online.connection.close();
                                        onlineStep = 2;
                                    }
                                    break;
                                case 2:
                                    switch (onlineResult) {
                                        case -2:
                                            setScreenAction(40);
                                            break;
                                        case 0:
                                            onlineStep = 3;
                                            break;
                                        default:
                                            setScreenAction(41);
                                            break;
                                    }
                                    break;
                                case 3:
                                    if (keyStates[5] > 0) {
                                        setScreenAction(3);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Rank select. Keys 1 and 2 move rankCursor within rankCount, and key 5
                        // goes to screen 25.
                        case 32:
                            if (keyStates[1] > 0) {
                                if (rankCursor > 0) {
                                    rankCursor--;
                                }
                                break;
                            }
                            if (keyStates[2] > 0) {
                                if (rankCursor < rankCount - 1) {
                                    rankCursor++;
                                }
                                break;
                            }
                            if (keyStates[5] > 0) {
                                setScreenAction(25);
                                break;
                            }
                            if (keyStates[5] > 0) {
                                setScreenAction(3);
                            }
                            break;
                        // Error screens 40 and 41 wait for key 5 in confirmBack.
                        case 40:
                            confirmBack();
                            break;
                        case 41:
                            confirmBack();
                            break;
                        default:
                            break;
                    }
                    drawOnline(canvasGraphics);
                    break;
                }
                // Help, shown only while the row allows going back.
                case 22:
                    if ((menuDepth > 0) && (menus[menuPath[menuDepth]][4] != -1)) {
                        drawHelpText();
                    }
                    break;

                case 23:
                    if ((menuDepth > 0) && (menus[menuPath[menuDepth]][4] != -1)) {
                        drawAboutScreen();
                    } else if (level == 10) {
                        menuDepth = 1;
                        menuPath = new int[10];
                        menuPath[menuDepth] = 5;
                    }
                    break;

                // Exit confirm. 29 goes back two levels and 30 goes to the exit screen (52).
                case 24:
                    switch (handleMenu()) {
                        case 29:
                            menuDepth -= 2;

                            state = menus[menuPath[menuDepth]][0];
                            break;

                        case 30:
                            state = 52;
                            break;

                        default:
                            break;
                    }
                    break;

                // Erase confirm. 30 wipes the save and records messageTime before going back two
                // levels.
                case 25:
                    switch (handleMenu()) {
                        case 29:
                            menuDepth -= 2;

                            state = menus[menuPath[menuDepth]][0];
                            break;

                        case 30:
                            resetSave();

                            menuDepth -= 2;
                            messageTime = gameTime;

                            state = menus[menuPath[menuDepth]][0];
                            break;

                        default:
                            break;
                    }
                    break;

                // Closes the pause menu. Play resumes with a full HUD redraw, and the buffer is
                // dropped.
                case 26:
                    state = 15;
                    hudDirty = 15;
                    inPauseMenu = false;
                    offscreen = null;
                    Engine.resume(0);
                    break;

                // Restart confirm. 30 puts the level records back to what the save holds: defaults
                // first, then loadLevelRecords, whose failure is ignored. The level is reloaded,
                // and the world intro shows again for levels 0, 3, 6 and 9.
                case 27:
                    switch (handleMenu()) {
                        case 29:
                            menuDepth -= 2;

                            state = menus[menuPath[menuDepth]][0];
                            break;

                        case 30:
                            Actor.bonusCollected = false;
                            Actor.bonusCount = 0;
                            checkpoint = null;
                            levelData = new short[levelCount * levelStride];
                            for (int s = 0; s < levelCount * levelStride; s++) {
                                levelData[(s++)] = recordLimit;

                                levelData[(s++)] = 0;

                                levelData[(s++)] = 0;

                                levelData[(s++)] = 0;

                                levelData[(s++)] = 0;

                                levelData[(s++)] = 0;

                                levelData[s] = 0;
                            }

                            try {
                                loadLevelRecords();
                            } catch (Throwable ex) {
                            }

                            reloadLevel();

                            if (level == 0) {
                                showingDialog = true;

                                dialogScript = introWorld1;
                                dialogIndex = 0;
                            } else if (level == 3) {
                                showingDialog = true;
                                dialogScript = introWorld2;
                                dialogIndex = 0;
                            } else if (level == 6) {
                                showingDialog = true;
                                dialogScript = introWorld3;
                                dialogIndex = 0;
                            } else if (level == 9) {
                                showingDialog = true;
                                dialogScript = introWorld4;
                                dialogIndex = 0;
                            }

                            break;

                        default:
                            break;
                    }
                    break;
                // Rebuilds the menus once loading finishes. It opens the pause root row 13 when
                // paused, the about screen after the story ending, and otherwise the main menu
                // with track 4.
                case 28:
                    resetMenuState();

                    loadStrings();

                    if (inPauseMenu) {
                        menuPath[menuDepth] = 13;

                        state = 31;
                    } else if (showCredits) {
                        state = 23;
                    } else {
                        state = 8;

                        playSound(0, 4);
                    }

                    dirty = true;
                    break;
                // Pause menu. 15 resumes channel 0, and 34 flips music and pops the row, playing
                // track 0 when music is turned on.
                case 31:
                    switch (handleMenu()) {
                        case 15:
                            Engine.resume(0);
                            break;
                        case 34:
                            musicOn = (!musicOn);
                            state = 31;
                            menuDepth -= 1;

                            if (!musicOn) {
                                stopSound();
                            } else {
                                playSound(0, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 32:
                    handleMenu();
                    break;
                case 33:
                    drawQuitConfirm();
                    break;
                // Sound prompt menu. 29 turns music off; 30 turns it on and plays track 0. Both go
                // back two levels.
                case 34:
                    switch (handleMenu()) {
                        case 29:
                            stopSound();

                            musicOn = false;

                            menuDepth -= 2;
                            state = menus[menuPath[menuDepth]][0];
                            break;

                        case 30:
                            musicOn = true;

                            playSound(0, 0);

                            menuDepth -= 2;
                            state = menus[menuPath[menuDepth]][0];
                            break;

                        default:
                            break;
                    }
                    break;
                // Stopped state. Sound is turned off and the buffer freed on each frame.
                case 39:
                    stopSound();
                    offscreen = null;
                    break;
                // Quit screen. Text 142 is drawn in the large-font call centred at y 106, and key
                // 18 tears the level down and stops.
                case 44: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, Screen.width, Screen.height);

                    currentFont = largeFont;
                    drawWrappedText(getText(142), Screen.centerX, 106, 17, 1, Screen.width, 0, 10);
                    currentFont = smallFont;
                    setHints(7, -1);
                    drawHints();

                    int key = getKey();
                    if (key >= 0) {
                        switch (key) {
                            case 18:
                                leaveLevel();

                                state = 39;

                                currentFont = smallFont;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                // Shows message 27 over the menu background for one second of game time, then
                // returns to the current row's state.
                case 50:
                    offscreenGraphics.drawImage(backgroundImage, 0, 0, 20);

                    drawTextOn(offscreenGraphics, 0, getText(27), Screen.centerX, Screen.centerY, 1);

                    drawOffscreen();

                    if (gameTime - messageTime > 1000L) {
                        state = menus[menuPath[menuDepth]][0];
                    }

                    break;
                case 51:
                    drawDialog();
                    break;
                // Exit screen. Stage 0 drops every sprite, image and cache and stops sound before
                // loading the exit image. Stage 1 waits for key 18, which also asks the platform
                // to open an external request, or key 19; either key ends the game.
                case 52:
                    if (loadStep == 0) {
                        if (sprites != null) {
                            for (int s = 0; s < sprites.length; s++) {
                                try {
                                    sprites[s] = null;
                                } catch (Throwable ex) {
                                }
                            }
                        }

                        backgroundImage = null;

                        offscreen = null;

                        try {
                            spriteCache.clear();
                            imageCache.clear();
                        } catch (Throwable t) {
                        }

                        stopSound();

                        if (splashImage == null) {
                            splashImage = Image.createImage("/ex.png");
                        }

                        loadStep += 1;
                    } else if (loadStep == 1) {
                        canvasGraphics.setClip(0, 0, Screen.width, Screen.height);
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, Screen.width, Screen.height);
                        canvasGraphics.drawImage(splashImage, Screen.centerX, Screen.centerY, 3);

                        if (getKey() == 18) {
                            try {
                                GloftCAOF.instance.platformRequest("http://games.example");
                            } catch (Throwable ex) {
                            }

                            state = -1;
                        } else if (getKey() == 19) {
                            state = -1;
                        }
                    }
                    break;
                default:
                    break;
            }
            // A positive fadeFrames blacks out one frame. It steps to 2, the screen is filled, and
            // it returns to 0 with a full HUD redraw.
            if (fadeFrames > 0) {
                fadeFrames += 1;

                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, Screen.width, Screen.height);
                if (fadeFrames > 1) {
                    fadeFrames = 0;
                    hudDirty = 15;
                }
            }
            Engine.tick();

            // A garbage collection is requested every 50 frames.
            if (frames % 50 == 0) {
                System.gc();
            }
        } catch (Throwable ignored) {
        }

        handleTouch(true);
        // In play, with no dialog and the state unchanged since last frame, the bottom button is
        // drawn. It uses frame 5 when the pointer, or the start of the press, is inside its 120 ×
        // 20 box, and frame 4 otherwise, with label text 11 on top.
        if (!showingDialog) {
            if ((state == 15) && (lastState == state)) {
                smallFont.setPalette(1);

                if (!isPointerInside(Screen.width - 120 >> 1, Screen.height - 23, 120, 20)) {
                    int buttonX = Screen.width - 120 >> 1;
                    int buttonY = Screen.height - 23;

                    if (!(pressX > buttonX && pressY > buttonY && pressX < buttonX + 120 && pressY < buttonY + 20)) {
                        uiSprites.paintFrame(canvasGraphics, 4, Screen.width >> 1, Screen.height - 23, 17);

                        smallFont.setPalette(0);
                    } else {
                        uiSprites.paintFrame(canvasGraphics, 5, Screen.width >> 1, Screen.height - 23, 17);
                    }
                } else {
                    uiSprites.paintFrame(canvasGraphics, 5, Screen.width >> 1, Screen.height - 23, 17);
                }

                drawText(3, getText(11), (Screen.width >> 1) - 5, Screen.height - 23 + 10 + smallFont.lineHeight() - 2, 17);
            }

            lastState = state;
        }

        // Pointer data lasts one frame. These values read as no pointer until the next press.
        pointerX = -1000;
        pointerY = -1000;
        dragX = -1000;
    }

    /**
     * Help screen. Text 151 has its '^' turned into newlines, is wrapped, and shows 7 lines per
     * page, with the page count rounded up: 16 lines give 3 pages. Key 18 pages forward and wraps
     * to the first page; key 19 goes back when the row allows it.
     */
    private void drawHelpText() {
        if (inPauseMenu) {
            if (redrawMenu) {
                canvasGraphics.setClip(0, 0, Screen.width, Screen.height);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, Screen.width, Screen.height);

                spriteSheet.paintFrame(canvasGraphics, 32, Screen.centerX, Screen.centerY, 0);

                redrawMenu = false;
            }
        } else {
            canvasGraphics.drawImage(backgroundImage, 0, 0, 0);
        }

        byte title = menus[menuPath[menuDepth]][2];
        int lineCount = lineBreakCount >> 1;
        int pages = lineCount / 7 + (lineCount % 7 > 0 ? 1 : 0);

        currentFont = smallFont;

        smallFont.setPalette(0);

        if (title > 0) {
            drawText(0, getText(title), Screen.centerX, (inPauseMenu ? 60 : menuTop) + 4, 17);
        }

        // A single page hides the left hint, because paging then always lands on page 0.
        if (pages == 1) {
            setHints(-1, menus[menuPath[menuDepth]][4]);
        } else {
            setHints(menus[menuPath[menuDepth]][3], menus[menuPath[menuDepth]][4]);
        }

        drawHints();

        int yDraw = 160;

        if (inPauseMenu) {
            yDraw = Layout.pausedTextY;
        }

        if (helpText == null) {
            helpText = "";

            String text = getText(151);
            for (int q = 0; q < text.length(); q++) {
                if (text.charAt(q) == '^') {
                    helpText = helpText + "\n";
                } else {
                    helpText = helpText + text.charAt(q);
                }
            }
        }
        currentFont = largeFont;
        drawWrappedText(helpText, 121, yDraw, 1, 2, Layout.textWidth, page * 7, 7);

        if (pages != 1) {
            drawText(2, page + 1 + "/" + pages, inPauseMenu ? 63 : Screen.centerX, inPauseMenu ? Layout.pageYPaused : Layout.pageY, 17);
        }

        int key = getKey();
        if (key >= 0) {
            switch (key) {
                case 18:
                    page += 1;
                    if (page * 7 >= lineBreakCount >> 1) {
                        page = 0;
                    }
                    break;
                case 19:
                    if ((menuDepth > 0) && (menus[menuPath[menuDepth]][4] != -1)) {
                        menuDepth -= 1;

                        state = menus[menuPath[menuDepth]][0];

                        currentFont = smallFont;

                        page = 0;
                    }
                    break;
                default:
                    break;
            }

            // Any key forces the pause backdrop to be repainted on the next call.
            redrawMenu = true;
        }

    }

    /**
     * About screen. It shows text 41 split at '^', with X.X.X replaced by the MIDlet-Version
     * application property, or 1.0.0 if reading it throws. The text scrolls upward through a clip
     * below the title.
     */
    private void drawAboutScreen() {
        canvasGraphics.drawImage(backgroundImage, 0, 0, 0);

        byte title = menus[menuPath[menuDepth]][2];

        if (title > 0) {
            currentFont = smallFont;

            smallFont.setPalette(0);
            drawText(0, getText(title), Screen.centerX, (inPauseMenu ? 70 : menuTop) + 12, 17);
        }

        if ((showCredits) && (showLinks)) {
            setHints(-1, 5);
        } else {
            setHints(menus[menuPath[menuDepth]][3], menus[menuPath[menuDepth]][4]);
        }

        drawHints();

        aboutSource = getText(41);

        System.out.println(" get about string");

        canvasGraphics.setClip(0, menuTop + 35, Screen.areaWidth, Screen.areaHeight - menuTop - 25);

        if (aboutText == null) {
            aboutText = "";
            aboutLines = 0;
            for (int q = 0; q < aboutSource.length(); q++) {
                if (aboutSource.charAt(q) == '^') {
                    aboutText = (aboutText + "\n");
                    aboutLines += 1;
                } else {
                    aboutText = (aboutText + aboutSource.charAt(q));
                }
            }

            int index = aboutText.indexOf("X.X.X");
            if (index >= 0) {
                try {
                    aboutText = aboutText.substring(0, index)
                            + GloftCAOF.instance.getAppProperty("MIDlet-Version")
                            + aboutText.substring(index + 5);
                } catch (Exception ex) {
                    aboutText = aboutText.substring(0, index) + "1.0.0"
                            + aboutText.substring(index + 5);
                }
            }
        }

        canvasGraphics.setClip(0, menuTop + 35, Screen.areaWidth, Screen.areaHeight - menuTop - 25);
        currentFont = largeFont;

        // lineHeight is 17 (14 + lineGap 3), and lines is the number of rows that fit below the
        // title plus 2. The scroll wraps once the text and that many rows have passed.
        int lineHeight = 14 + lineGap;

        int lines = (Screen.height - menuTop - 35) / lineHeight + 2;

        if (scrollY > (aboutLines + lines + 2) * lineHeight) {
            scrollY = 0;
        }

        drawWrappedTextCentered(aboutText, Screen.centerX, Screen.height - (scrollY > lineHeight * lines ? lineHeight * lines + scrollY % lineHeight : scrollY) - 25, 1, 2, Screen.areaWidth, Math.max(0, (scrollY - lineHeight * lines) / lineHeight), lines, 0);

        // Holding key 2 scrolls 4 px a frame, holding key 1 stops the scroll, and otherwise it
        // moves 1 px. Holding key 5 adds 2 px more.
        if (isKeyDown(2)) {
            scrollY += 4;
        } else if (!isKeyDown(1)) {
            scrollY += 1;
        }
        int key = getKey();
        if (key >= 0) {
            switch (key) {
                // Key 19 leaves. After the story ending with links on it goes to the quit screen;
                // otherwise it goes back one level. The cached text is dropped so the next visit
                // rebuilds it.
                case 19:
                    if ((showCredits) && (showLinks)) {
                        showQuitScreen();

                        currentFont = smallFont;
                    } else {
                        if ((menuDepth > 0) && (menus[menuPath[menuDepth]][4] != -1)) {
                            menuDepth -= 1;

                            state = menus[menuPath[menuDepth]][0];

                            currentFont = smallFont;

                            scrollY = 0;
                        }

                        if (showCredits) {
                            playSound(0, 4);
                        }
                    }
                    aboutText = null;

                    aboutSource = null;

                    showCredits = false;

                    dirty = true;
                    break;
                default:
                    break;
            }

        }

        if (getHeldKey() == 5) {
            scrollY += 2;
        }
        canvasGraphics.setClip(0, 0, Screen.areaWidth, Screen.areaHeight);
    }

    /**
     * Wraps text into lineBreaks and draws lines startIndex to startIndex + maxLines − 1 centred
     * on the screen, with gap extra pixels between lines. Lines starting with '<' or '(' use
     * colour 0 or 2, drop that character and the last two, and store their y in lineYs. Returns
     * true once the last wrapped line has been reached.
     */
    private static boolean drawWrappedTextCentered(String s, int px, int py, int anchor, int color, int maxLineWidth, int startIndex, int maxLines, int gap) {
        if (s == null) {
            return true;
        }

        currentFont.setLineSpacing(fontSpacing);

        currentFont = smallFont;

        // The text is trimmed and upper-cased, and both wrapping and drawing use that copy.
        String text = s.trim().toUpperCase();

        Sprite font = currentFont;

        // Wrapping runs only when the text differs from the last text wrapped by either method.
        // Widths come from smallFont: characters 32 to 93 take their glyph width plus spacing, and
        // characters above 93 take 14 px.
        if (!text.equals(wrappedText)) {
            if (text != null) {
                wrappedText = text;

                String upper = text.trim().toUpperCase();

                char[] token = {'\n', '^'};

                int lines = tokenize(upper, 0, upper.length(), token, tokenPositions);

                int endPos = 0;

                for (int q = 0; q < lines; q++) {
                    if (tokenPositions[(q + 1)] - tokenPositions[q] == 0) {
                        lineBreaks[endPos] = -2;

                        lineBreaks[(endPos + 1)] = -2;

                        endPos += 2;
                    } else {
                        int lineWidth = 0;
                        int lineStart = tokenPositions[q] + 1;
                        int lineEnd = lineStart;

                        for (int i = tokenPositions[q] + 1; i < tokenPositions[(q + 1)]; i++) {
                            char checker = upper.charAt(i);

                            int newWidth = 0;
                            if (checker <= '\u00ff') {
                                if (checker >= ' ') {
                                    if (checker - 32 <= 61) {
                                        newWidth = lineWidth + font.charWidth(checker - 32) + font.charSpacing();
                                    } else {
                                        newWidth = lineWidth + 14;
                                    }
                                }
                            } else {
                                newWidth = lineWidth + 14;
                            }

                            // When a character would pass maxLineWidth, the line so far is
                            // recorded, and the same character is measured again (i--) as the
                            // start of the next line. The segment's final character closes the
                            // last line.
                            if (newWidth > maxLineWidth) {
                                lineWidth = 0;

                                lineBreaks[endPos] = (short) lineStart;

                                lineBreaks[(endPos + 1)] = (short) lineEnd;

                                lineStart = lineEnd;

                                endPos += 2;

                                i--;
                            } else {
                                lineEnd++;

                                lineWidth = newWidth;

                                if (i == tokenPositions[(q + 1)] - 1) {
                                    lineBreaks[endPos] = (short) lineStart;

                                    lineBreaks[(endPos + 1)] = (short) lineEnd;

                                    endPos += 2;
                                }

                            }

                        }
                    }
                }
                lineBreakCount = endPos;
            }
        }

        if (lineBreakCount <= 0) {
            return true;
        }

        int lineHeight = 14 + lineGap;

        if ((anchor & Graphics.VCENTER) != 0) {
            // Vertical centring moves up by half the total height. Four lines (lineBreakCount 8)
            // of 17 px move up 17 * 8 / 2 / 2 = 34.
            py -= lineHeight * lineBreakCount / 2 / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            py -= lineHeight * lineBreakCount / 2;
        }

        short min = lineBreaks[(startIndex << 1)];

        // k is the index of the last pair to draw, limited to the final pair.
        int k = Math.min((startIndex + maxLines - 1 << 1), lineBreakCount - 2);

        int cutShort = 0;
        int marked = 0;
        for (int i = startIndex << 1; i <= k; i += 2) {
            int valMax;
            if ((valMax = lineBreaks[(i + 1)]) > lineBreaks[lineBreakCount - 1]) {
                valMax = lineBreaks[lineBreakCount - 1] - 1;
            }

            // With the typewriter on, drawing stops typewriterPos characters after the first
            // line's start, and the line that reaches that point ends the loop.
            if ((typewriterPos >= 0) && (valMax - min > typewriterPos)) {
                valMax = min + typewriterPos;

                cutShort = 1;
            }

            int valMin = lineBreaks[i];
            int lineColor;
            char lead;
            // lines starting with '<' or '(' use a highlight colour
            if ((lead = text.charAt(valMin)) == '<') {
                lineColor = 0;
                valMin++;
                valMax -= 2;
                lineYs[marked++ % 3] = py;
            } else if (lead == '(') {
                lineColor = 2;
                valMin++;
                valMax -= 2;
                lineYs[marked++ % 3] = py;
            } else {
                lineColor = color;
            }

            drawTextRange(lineColor, text, Screen.centerX, py, anchor, valMin, valMax);

            if (cutShort != 0) {
                break;
            }

            py += lineHeight + gap;
        }

        // The typewriter reveals one more character per call while it still cuts a line short, and
        // switches off (-1) once everything fits. The pause menu leaves it unchanged.
        if ((!inPauseMenu) && (typewriterPos >= 0)) {
            if (cutShort != 0) {
                typewriterPos += 1;
            } else {
                typewriterPos = -1;
            }
        }

        // Clears any substring limit left on the sprite font by earlier drawing.
        Sprite.setSubstring(-1, -1);

        if (startIndex + maxLines >= lineBreakCount / 2) {
            return true;
        }
        return false;
    }

    /**
     * Story screen. Text dialogTextId is held at y 12 while dialogY falls from 100 to 12, which
     * takes 44 frames, then scrolls up 2 px a frame. Key 19, or dialogY falling below -300 after
     * 201 frames, ends it.
     */
    private void drawDialog() {
        currentFont = largeFont;
        if (dialogText == null) {
            dialogText = "";

            dialogY = 100;

            String text = getText(dialogTextId);
            for (int q = 0; q < text.length(); q++) {
                if (text.charAt(q) == '^') {
                    dialogText = (dialogText + "\n");
                } else {
                    dialogText = (dialogText + text.charAt(q));
                }
            }
        }

        dialogY -= 2;

        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, Screen.width, Screen.height);

        canvasGraphics.setClip(0, 0, Screen.width, Screen.height - 20);
        drawWrappedText(dialogText, Screen.centerX, dialogY > 12 ? 12 : dialogY, 1, 1, Screen.width - 10, 0, 200);

        currentFont = smallFont;

        canvasGraphics.setClip(0, 0, Screen.width, Screen.height);
        try {
            setHints(-1, 6);
            drawHints();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int key = getKey();
        if ((key == 19) || (dialogY < -300)) {
            // The opening story (104) pushes row 29 on the menu stack, clears firstRun and writes
            // it into byte 3 of the saved record, then goes straight to loading (state 14).
            if (dialogTextId == 104) {
                menuDepth += 1;
                menuPath[menuDepth] = 29;

                menuDepth += 1;

                firstRun = false;

                try {
                    try {
                        byte[] data = loadRecord("SampleApp");
                        data[3] = ((byte) (firstRun ? 1 : 0));
                        saveRecord("SampleApp", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                state = 14;
            } else {
                showCredits = true;

                resetMenuState();

                menuCursor[(menuDepth++)] = 0;

                state = 23;
            }

            dialogText = null;
        }
    }

    /**
     * Draws three result rows at 29 px steps below top + 13 and stores each value times its
     * multiplier in rowScores. Row 0 is score plus 50 per enemy beaten, capped at 999, times 10.
     * Row 1 is the level's record count times 100, and row 2 is bonusCount times 200. Score 120
     * with 3 enemies gives 270 × 10 = 2700.
     */
    private static boolean drawResultRows(int top, int[] rowScores, int lang) {
        int[] rowIcons = {0, 2, 3};

        // The second row is recordLimit minus slot 0 of the level's record, the same count
        // handleMenu shows as icons.
        int[] bonus = {Actor.stats[2] + Actor.enemiesBeaten * 50,
                recordLimit - levelData[(level * levelStride)], Actor.bonusCount};

        bonus[0] = (bonus[0] > 999 ? 999 : bonus[0]);

        int[] multiplier = {10, 100, 200};

        int startY = top + 13;

        for (int q = 0; q < 3; q++) {
            int y = startY + 29 * (q + 1);

            // In step 1 the canvas is the target, and reaching the third row sets resultPaused. In
            // other steps the rows go into the buffer.
            if (resultStep == 1 && q == 2) {
                resultPaused = true;
            }
            sprites[10].paintAnim(resultStep == 1 ? canvasGraphics : offscreenGraphics, rowIcons[q], 0, Layout.scoreColumns[0], y, 0);

            y -= 10;

            drawTextOn(resultStep == 1 ? canvasGraphics : offscreenGraphics, 1, String.valueOf(bonus[q]), Layout.scoreColumns[1], y, 20);

            drawTextOn(resultStep == 1 ? canvasGraphics : offscreenGraphics, 1, "X", Layout.scoreColumns[2], y, 20);

            drawTextOn(resultStep == 1 ? canvasGraphics : offscreenGraphics, 1, String.valueOf(multiplier[q]), Layout.scoreColumns[3], y, 20);

            drawTextOn(resultStep == 1 ? canvasGraphics : offscreenGraphics, 1, "=", Layout.scoreColumns[4], y, 20);

            rowScores[q] = (bonus[q] * multiplier[q]);
            drawTextOn(resultStep == 1 ? canvasGraphics : offscreenGraphics, 1, String.valueOf(rowScores[q]), Layout.scoreColumns[5], y, 24);
        }

        return resultPaused;
    }

    /**
     * Restart-from-scratch confirm. 29 goes back two levels. 30 empties sprite slots 50 to 56 and
     * 0 to 21, frees the map layers, resets the level records to defaults, reloads saved progress
     * and returns to the menus.
     */
    private void drawQuitConfirm() {
        switch (handleMenu()) {
            case 29:
                freeFontCaches();

                menuDepth -= 2;

                state = menus[menuPath[menuDepth]][0];
                break;

            case 30:
                for (int i = 0; i < 7; i++) {
                    sprites[(i + 50)] = null;
                }

                for (int i = 0; i < 22; i++) {
                    sprites[i] = null;
                }

                runCommand(-2);
                Actor.bonusCollected = false;
                Actor.bonusCount = 0;
                checkpoint = null;
                levelData = new short[levelCount * levelStride];
                for (int s = 0; s < levelCount * levelStride; s++) {
                    levelData[(s++)] = recordLimit;

                    levelData[(s++)] = 0;

                    levelData[(s++)] = 0;

                    levelData[(s++)] = 0;

                    levelData[(s++)] = 0;

                    levelData[(s++)] = 0;

                    levelData[s] = 0;
                }

                loadProgress();

                quitToMenu();
                return;

            default:
                break;
        }
    }

    /**
     * Frees what a level holds: font caches, the menu background, actor graphics and definitions
     * (-3), every sprite except the sheet (-5), the map layers (-2), and then the actor lists.
     * These commands run directly here, not step by step through case 14.
     */
    static void leaveLevel() {
        freeFontCaches();

        inPauseMenu = false;

        backgroundImage = null;

        hudDirty = 15;

        try {

            GloftCAOF.screen.runCommand(-3);

            GloftCAOF.screen.runCommand(-5);

            GloftCAOF.screen.runCommand(-2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        clearCaches();
    }

    /**
     * Reloads the current level from step 0 after placing the player at its definition's start.
     * The checkpoint is kept, so restoreCheckpoint at step 10 moves the player to it.
     */
    private static void reloadLevel() {
        leaveLevel();

        loadingStep = 0;

        Actor.player.setPosition(toFixed(Actor.player.definition[2]), toFixed(Actor.player.definition[3]));

        Actor.snapCamera(Actor.player, true);

        state = 14;

        clearKeys();
    }

    /**
     * Runs the teardown sequence from -10, then shows the quit screen (44).
     */
    private static void showQuitScreen() {
        inPauseMenu = false;

        state = 14;

        loadingStep = -10;

        pendingAction = 44;
    }

    /**
     * Ends a level without the results screen by unlocking and saving the next level index. When
     * level becomes 10 in world 2, ending text 105 plays; otherwise the checkpoint is dropped and
     * the menus are rebuilt. Both go through the teardown sequence first.
     */
    static void completeLevel() {
        inPauseMenu = false;

        unlocked[(++level)] = 1;

        saveProgress();
        if ((level == 10) && (world == 2)) {
            dialogTextId = 105;

            inPauseMenu = false;

            state = 14;

            loadingStep = -10;

            pendingAction = 51;
            return;
        }

        checkpoint = null;

        state = 14;

        loadingStep = -10;

        pendingAction = 28;
    }

    /**
     * Tears the level down, rebuilds the font caches and menu state, and runs the teardown
     * sequence into state 28, which shows the main menu.
     */
    private static void quitToMenu() {
        leaveLevel();

        offscreen = null;

        buildFontCaches();

        inPauseMenu = false;
        hudDirty = 15;

        state = 14;

        loadingStep = -10;

        pendingAction = 28;

        resetMenuState();
    }

    /**
     * In-level text panel over the bottom 55 px. It shows the current script line two wrapped
     * lines per page, with the portrait on the side the script names. Key 18 pages forward, moves
     * to the next pair when the page runs out, and ends the script after its last pair. Key 19
     * ends it at once.
     */
    private void drawTextPanel() {
        if (resumeSound) {
            Engine.resume(0);
            resumeSound = false;
        }

        canvasGraphics.setColor(0);
        canvasGraphics.setClip(0, Screen.height - 50 - 5, Screen.width, 50 + 5);
        canvasGraphics.fillRect(0, Screen.height - 50 - 5, Screen.width, 50 + 5);

        if (dialogLine == null) {
            String text = getText(dialogScript[dialogIndex]);
            dialogLine = "";
            for (int q = 0; q < text.length(); q++) {
                if (text.charAt(q) == '^') {
                    dialogLine = (dialogLine + "\n");
                } else {
                    dialogLine = (dialogLine + text.charAt(q));
                }
            }
        }

        // the second value of each script entry tells on which side the speaker stands
        if (dialogScript[dialogIndex + 1] == 0) {
            currentFont = largeFont;
            drawWrappedText(dialogLine, Screen.width - 195, Screen.height - 50, 0, 1, 180, dialogPage << 1, 2);

            currentFont = smallFont;
            spriteSheet.paintFrame(canvasGraphics, 17, 5, Screen.height - 50, 0);
        }

        if (dialogScript[dialogIndex + 1] == 1) {
            currentFont = largeFont;
            drawWrappedText(dialogLine, 8, Screen.height - 50, 0, 1, 180, dialogPage << 1, 2);

            currentFont = smallFont;
            spriteSheet.paintFrame(canvasGraphics, 28, Screen.width - 5, Screen.height - 50, 0);
        }

        setHints(5, 6);
        try {
            canvasGraphics.setClip(0, Screen.height - 50, Screen.width, 50);
            drawHints();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int key = getKey();
        if (key == 18) {
            dialogPage += 1;

            int parity = lineBreakCount / 2 % 2;

            boolean lastPage = parity == 0 ? (dialogPage << 1 >= lineBreakCount / 2) : (dialogPage << 1 > lineBreakCount / 2);

            if (lastPage) {
                dialogPage = 0;

                dialogIndex += 2;

                dialogLine = null;
            }

            // dialogIndex steps by 2, so reaching the length means every pair has been shown.
            if (dialogIndex == dialogScript.length) {
                dialogPage = 0;
                dialogIndex = 0;
                showingDialog = false;

                dialogScript = null;
                dialogLine = null;
            }
        } else if (key == 19) {
            dialogIndex = 0;
            dialogPage = 0;
            showingDialog = false;

            dialogScript = null;
            dialogLine = null;
        }
    }

    /**
     * Writes the whole save as one record. Bytes 0 to 4 hold the version, music, volume, firstRun
     * and soundEnabled, and 5 to 16 hold the unlock flags. Best scores follow at scoreOffset, low
     * byte first, then the five stats and 13 bytes per level record. Failures are printed.
     */
    private static void saveProgress() {
        try {
            byte[] data = new byte[SaveLayout.recordSize];
            data[0] = ((byte) saveVersion);
            data[1] = ((byte) (musicOn ? 1 : 0));
            data[2] = ((byte) Engine.volume);
            data[3] = ((byte) (firstRun ? 1 : 0));
            data[4] = ((byte) (soundEnabled ? 1 : 0));

            for (int i = 0; i < levelCount; i++) {
                data[(i + 5)] = unlocked[i];
            }
            for (int i = 0, at = 0; i < levelCount; i++) {
                // Each score takes two bytes; 300 is stored as 44 then 1.
                data[(SaveLayout.scoreOffset + at)] = ((byte) bestScores[i]);
                data[(SaveLayout.scoreOffset + at + 1)] = ((byte) (bestScores[i] >> 8 & 0xFF));

                at += 2;
            }

            for (int i = 0; i < 5; i++) {
                data[(SaveLayout.statsOffset + i)] = playerStats[i];
            }

            // each level record: a start index followed by little-endian value pairs
            for (int i = 0; i < levelCount; i++) {
                // 13 = 1 start byte + 3 pairs × 4 bytes, the most a record can need, reached when
                // the start index is 0.
                int at = SaveLayout.levelOffset + i * 13;

                int base = i * levelStride;

                int start = levelData[base];
                data[at] = ((byte) start);
                // Pair j covers levelData slots base + 2j + 1 and + 2, so j = 0 to 2 covers
                // slots 1 to 6. Only pairs from the stored start index upward are written, packed
                // from the byte after the start byte. A start of 3 writes no pairs at all.
                for (int j = start; j < recordLimit; j++) {
                    int pos = base + (j << 1);
                    data[(++at)] = ((byte) levelData[(++pos)]);
                    data[(++at)] = ((byte) (levelData[(pos)] >> 8 & 0xFF));
                    data[(++at)] = ((byte) levelData[(++pos)]);
                    data[(++at)] = ((byte) (levelData[(pos)] >> 8 & 0xFF));
                }

            }

            saveRecord("SampleApp", data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the saved record and rewrites only its lives byte, leaving the rest as it was.
     */
    static void saveLives() {
        try {
            byte[] data = loadRecord("SampleApp");
            data[(SaveLayout.statsOffset + 1)] = ((byte) Actor.stats[1]);
            saveRecord("SampleApp", data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the record that saveProgress writes. Default level records are created first if none
     * exist, because the per-level loop writes into levelData. With no record at all, resetSave
     * writes fresh defaults.
     */
    private void loadProgress() {
        try {
            byte[] buffer = loadRecord("SampleApp");
            if (levelData == null) {
                levelData = new short[levelCount * levelStride];

                for (int s = 0; s < levelCount * levelStride; s++) {
                    levelData[(s++)] = recordLimit;

                    levelData[(s++)] = 0;

                    levelData[(s++)] = 0;

                    levelData[(s++)] = 0;

                    levelData[(s++)] = 0;

                    levelData[(s++)] = 0;

                    levelData[s] = 0;
                }
            }

            if (buffer == null) {
                resetSave();
                return;
            }

            saveVersion = buffer[0];
            firstRun = (buffer[3] > 0);
            soundEnabled = (buffer[4] > 0);

            for (int i = 0; i < 5; i++) {
                playerStats[i] = buffer[(SaveLayout.statsOffset + i)];
            }

            for (int i = 0, at = 0; i < levelCount; i++) {
                // Each score is read low byte then high byte with the high byte's sign kept: bytes
                // 44 and 1 give 300, and bytes 0 and -1 give -256.
                bestScores[i] = ((short) (buffer[(SaveLayout.scoreOffset + at)] & 0xFF | buffer[(SaveLayout.scoreOffset + at + 1)] << 8));

                at += 2;
            }

            for (int i = 0; i < levelCount; i++) {
                unlocked[i] = buffer[(i + 5)];
            }

            for (int i = 0; i < levelCount; i++) {
                int at = SaveLayout.levelOffset + i * 13;

                int base = i * levelStride;

                // The start byte is read first because it decides how many pairs follow, exactly
                // as saveProgress wrote them. Each value is read low byte then high byte; Java
                // evaluates the two ++at left to right, so that order is fixed. The short cast
                // restores the sign of the high byte.
                int start = buffer[at];
                levelData[base] = (short) start;
                for (int j = start; j < recordLimit; j++) {
                    int pos = base + (j << 1);
                    levelData[(++pos)] = ((short) (buffer[(++at)] & 0xFF | buffer[(++at)] << 8));
                    levelData[(++pos)] = ((short) (buffer[(++at)] & 0xFF | buffer[(++at)] << 8));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same per-level read as loadProgress, without its checks, so it needs an existing record and
     * allocated levelData. It puts the level records back to their saved values.
     */
    private static void loadLevelRecords() {
        byte[] buffer = loadRecord("SampleApp");

        for (int i = 0; i < levelCount; i++) {
            int at = SaveLayout.levelOffset + i * 13;

            int base = i * levelStride;

            int start = buffer[at];
            levelData[base] = (short) start;
            for (int j = start; j < recordLimit; j++) {
                int pos = base + (j << 1);
                levelData[(++pos)] = ((short) (buffer[(++at)] & 0xFF | buffer[(++at)] << 8));
                levelData[(++pos)] = ((short) (buffer[(++at)] & 0xFF | buffer[(++at)] << 8));
            }
        }
    }

    /**
     * Sets fresh game defaults: first run and first launch, only level 0 unlocked, scores and
     * stats zero except 3 in stats index 1, flags cleared, default level records and volume 100.
     * The result is saved at once.
     */
    private void resetSave() {
        firstRun = true;

        soundEnabled = false;

        hintShown = false;

        saveVersion = 0;

        unlocked[0] = 1;

        for (int q = 1; q < levelCount; q++) {
            unlocked[q] = 0;
        }
        for (int q = 0; q < levelCount; q++) {
            bestScores[q] = 0;
        }
        for (int q = 0; q < 5; q++) {
            playerStats[q] = 0;
        }
        playerStats[1] = 3;

        for (int q = 0; q < SaveLayout.flagCount; q++) {
            flags[q] = 0;
        }
        levelData = new short[levelCount * levelStride];
        for (int s = 0; s < levelCount * levelStride; s++) {
            levelData[(s++)] = recordLimit;

            levelData[(s++)] = 0;

            levelData[(s++)] = 0;

            levelData[(s++)] = 0;

            levelData[(s++)] = 0;

            levelData[(s++)] = 0;

            levelData[s] = 0;
        }

        firstLaunch = true;

        Engine.setVolume(100);
        try {
            saveProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the cached palettes of both string fonts (0 and 1 for the small font, 0 to 2 for
     * the large one). buildFontCaches rebuilds the same set.
     */
    private static void freeFontCaches() {
        smallFont.freeCache(0, -1);
        smallFont.freeCache(1, -1);

        largeFont.freeCache(0, -1);
        largeFont.freeCache(1, -1);
        largeFont.freeCache(2, -1);

        System.gc();
    }

    private static void buildFontCaches() {
        smallFont.buildCache(0, 0, -1, -1);
        smallFont.buildCache(1, 0, -1, -1);

        largeFont.buildCache(0, 0, -1, -1);
        largeFont.buildCache(1, 0, -1, -1);
        largeFont.buildCache(2, 0, -1, -1);
    }

    private static void drawText(int colour, String text, int x, int y, int flags) {
        drawTextRange(colour, text, x, y, flags, -1, -1);
    }

    /**
     * Draws text, or only the part from start to end when neither is -1, with smallFont in the
     * given palette. BitmapFont.color gets the matching ARGB value for wide characters.
     */
    private static void drawTextRange(int colour, String text, int x, int y, int flags, int start, int end) {
        String finalText;

        if ((start != -1) && (end != -1)) {
            finalText = text.substring(start, end);
        } else {
            finalText = text;
        }

        currentFont = smallFont;
        smallFont.setLineSpacing(fontSpacing);
        currentFont.setPalette(colour);

        BitmapFont.color = paletteColor(colour);

        drawAnchoredString(canvasGraphics, null, finalText, x, y, flags);
    }

    /**
     * Loads the bitmap font for wide characters from resource /FL12. A failure is printed and
     * leaves bitmapFont unloaded.
     */
    private static void loadFonts() {
        InputStream is = null;
        try {
            is = "".getClass().getResourceAsStream("/FL12");
            bitmapFont = new BitmapFont();
            bitmapFont.load(is);
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Loads the string table only once. Entry 1 starts with a 16-bit little-endian count, followed
     * by count − 1 offsets, and the last offset is set to the text length. A count of 3 reads two
     * offsets.
     */
    private static void loadStrings() {
        if ((stringBytes != null) && (stringOffsets != null)) {
            return;
        }

        openPack("/18");

        stringOffsets = null;
        stringBytes = null;

        byte[] data = readEntry(0);
        stringBytes = new byte[data.length];
        System.arraycopy(data, 0, stringBytes, 0, data.length);

        data = readEntry(1);

        int index = 0;

        int stringCount = data[(index++)] & 0xFF;
        stringCount = stringCount + ((data[(index++)] & 0xFF) << 8);

        stringOffsets = new short[stringCount];

        for (int s = 0; s < stringCount - 1; s++) {
            stringOffsets[s] = (short) ((data[(index++)] & 0xFF) + ((data[(index++)] & 0xFF) << 8));
        }

        stringOffsets[(stringCount - 1)] = (short) stringBytes.length;

        closePack();
    }

    /**
     * Returns string textNo, numbered from 1, decoded as UTF-8 from its offset up to one byte
     * before the next offset, so the byte after each string is dropped: offsets 40 and 52 give 11
     * bytes. Any failure, such as an id outside the table, returns an empty string.
     */
    private static String getText(int textNo) {
        try {
            return new String(stringBytes, stringOffsets[(textNo - 1)] & 0xFFFF, (stringOffsets[textNo] & 0xFFFF) - (stringOffsets[(textNo - 1)] & 0xFFFF) - 1, "UTF-8");
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Applies Graphics anchors by hand and draws the text. Width is the widest line: characters 33
     * to 93 count glyph width plus spacing, those above 93 count 14 px, spaces count spacing only.
     * RIGHT shifts left by the width and HCENTER by half. BOTTOM shifts up 14 and VCENTER 7,
     * whatever the line count.
     */
    private static void drawAnchoredString(Graphics g, Sprite font, String text, int x, int y, int anchor) {
        int length = text.length();

        // Text anchored only by LEFT and TOP is drawn without being measured.
        if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
            textWidth = 0;

            textHeight = 14;

            int textLenPix = 0;

            for (int z = 0; z < length; z++) {
                char charCh = text.charAt(z);

                if (charCh > ' ') {
                    // '%' and the "\n" escape take no room
                    if ((charCh != '%') && ((charCh != '\\') || ((text.charAt(z + 1) & 0xFF) != 110))) {
                        if (charCh > '\u00ff') {
                            textLenPix += 14;
                        } else if (charCh - 32 <= 61) {
                            textLenPix += smallFont.charWidth(charCh - 32) + smallFont.charSpacing();
                        } else {
                            textLenPix += 14;
                        }
                    }
                } else if (charCh == ' ') {
                    textLenPix += smallFont.charSpacing();
                } else if (charCh == '\n') {
                    if (textLenPix > textWidth) {
                        textWidth = textLenPix;
                    }

                    textLenPix = 0;

                    textHeight += 14 + lineGap;
                }
            }

            if (textLenPix > textWidth) {
                textWidth = textLenPix;
            }

            if ((anchor & Graphics.RIGHT) != 0) {
                x -= textWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= (textWidth >> 1);
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= 14;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= 7;
            }
        }

        drawStringAt(g, text, x, y);
    }

    /**
     * Draws text left to right from x, y. Characters above U+00FF use bitmapFont, 4 px higher and
     * 14 px wide; others are drawn one letter at a time with smallFont and spaces advance by
     * spaceWidth. '^' or a newline returns to x one line (14 + lineGap) lower. Sprite.lastTextX
     * gets the final pen position.
     */
    private static void drawStringAt(Graphics g, String text, int x, int y) {
        int xr = x;
        int yr = y;

        int textLen = text.length();
        for (int z = 0; z < textLen; z++) {
            char charCh = text.charAt(z);

            if (charCh > '\u00ff') {
                g.setColor(-1);

                bitmapFont.drawChar(g, charCh, xr, yr - 4);

                xr += 14;
            } else if (charCh > ' ') {
                String letter = "";
                try {
                    letter = text.substring(z, z + 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Sprite.setSubstring(-1, -1);

                smallFont.drawString(g, letter, xr, yr, 6);

                if (charCh - 32 <= 61) {
                    xr += smallFont.charWidth(charCh - 32) + smallFont.charSpacing();
                } else {
                    xr += 14;
                }
            } else if (charCh == ' ') {
                xr += smallFont.spaceWidth();
            } else if ((charCh == '^') || (charCh == '\n')) {
                xr = x;
                yr += lineGap + 14;
            }
        }
        Sprite.lastTextX = xr;
    }

    /**
     * Maps palettes 1 to 5 to ARGB colours for the bitmap font. Palettes 1 and 2 share one value,
     * and any other index gets the default.
     */
    private static int paletteColor(int palette) {
        int color = -8287604;
        switch (palette) {
            case 1:
                color = -15831873;
                break;

            case 2:
                color = -15831873;
                break;

            case 3:
                color = -1374140;
                break;

            case 4:
                color = -13434846;
                break;

            case 5:
                color = -65536;
                break;

            default:
                break;
        }

        return color;
    }

    /**
     * Same as drawText but onto the given Graphics, such as the menu buffer.
     */
    private static void drawTextOn(Graphics graphics, int type, String text, int posX, int posY, int anchor) {
        currentFont = smallFont;

        smallFont.setPalette(type);

        BitmapFont.color = paletteColor(type);

        drawAnchoredString(graphics, null, text, posX, posY, anchor);
    }

    /**
     * Loads slot idx from entry resIdx of the pack the caller has open, only if the slot is empty.
     * With createFiltered set, palette 0 is cached, and the raw data is freed unless clicking is
     * set.
     */
    static void loadSprite(int idx, int resIdx, boolean createFiltered, boolean clicking) {
        if (sprites[idx] == null) {
            sprites[idx] = new Sprite();
            sprites[idx].load(readEntry(resIdx), 0);

            sprites[idx].rawData = null;

            if (createFiltered) {
                sprites[idx].buildCache(0, 0, -1, -1);
                if (!clicking) {
                    sprites[idx].freeRawData();
                }
            }
        }
    }

    /**
     * Performs one loading or teardown step by number and returns the next step (callback + 1).
     * Case 14 calls it with loadingStep each frame, while other callers run single steps directly.
     * Step 12 returns 10, the end of loading.
     */
    private int runCommand(int callback) {
        switch (callback) {
            case -12:
                Engine.reset(0);
                break;

            case -11:
                for (int s = 0; s < 10; s++) {
                    Engine.unloadSound(s);
                }

                Engine.release();
                break;

            case -5:
                // Unloads every sprite but slot 3, the shared sheet.
                for (int i = 0; i < sprites.length; i++) {
                    if ((sprites[i] != null) && (i != 3)) {
                        sprites[i].unload();
                        sprites[i] = null;
                    }

                }

                break;

            case -3:
                Actor.unloadGraphics();

                spriteCache.clear();

                spriteTable = null;
                break;

            case -2:
                for (int i = 0; i < 3; i++) {
                    Engine.freeLayer(i);
                }

                collisionMap = null;
                break;

            case -1:
                clearCaches();

                checkpoint = null;
                break;

            // Step 0 resets the engine, clears the sprite buffers and gives the level a fresh set
            // of 57 slots.
            case 0:
                Engine.reset(0);

                Sprite.clearBuffer(0);
                Sprite.clearBuffer(1);

                Sprite.setBufferSize(0, 10);
                Sprite.setBufferSize(1, 30);

                sprites = new Sprite[57];

                dirty = true;
                break;

            // Step 1 empties the caches and starts a definition table of 250 slots, with only the
            // sprites of loadedSprites' starting bits marked.
            case 1:
                offscreen = null;

                backgroundImage = null;

                spriteTable = new short[250][];

                spriteCache.clear();

                imageCache.clear();

                spriteCount = 0;

                loadedSprites = 9218L;

                Actor.effectCount = 0;

                loadStrings();
                break;

            // Step 2 loads tile sheets world * 2 + 1 and + 2 into slots 51 and 52 for world 0, up
            // to 55 and 56 for world 2. It then opens level pack "/" + (3 + level), pack /3 for
            // level 0, and leaves it open for step 3.
            case 2: {
                freeFontCaches();
                openPack("/19");
                for (int i = 1; i < 3; i++) {
                    int sheet;
                    if ((sheet = (world << 1) + i) != -1) {
                        loadSprite(sheet + 50, sheet, false, true);
                    }
                }
                closePack();

                openPack("/" + Integer.toString(3 + level));
                Engine.setViewport(Screen.width, 288, 16, 16);

                byte[] layerA = null;
                byte[] layerB = null;
                // Each group of three entries is a layer. Groups 0 and 1 become engine layers 0
                // and 1 with their tile sheet, flipped when the sheet number is odd. Group 2 is
                // only read, for the map fields below.
                for (int i = 0; i < 3; i++) {
                    int sheet = (world << 1) + i + 1;
                    if (i == 2) {
                        sheet = 0;
                    }
                    int flip = 0;
                    if (sheet % 2 == 1) {
                        flip = 1;
                    }

                    int entry = i * 3;
                    layerA = readEntry(entry);
                    layerB = readEntry(entry + 1);
                    byte[] layerC = readEntry(entry + 2);
                    if (i < 2) {
                        Engine.initLayer(i, layerA, layerB, layerC, sprites[sheet + 50], 0, 16, flip, flip);
                        Engine.setLayerPosition(i, 0, 0);
                    }
                }

                // mapColumns, mapRows and collisionMap come from the last group read, i = 2.
                mapColumns = readShort(layerA, 0);
                mapRows = readShort(layerA, 2);
                collisionMap = layerB;
                break;
            }

            // Step 3 reads definitions from entry 9 of the pack opened in step 2 and computes path
            // bounds. It then adds three definitions of types 200 to 202, with ids from 8192 and
            // element 4 set to 16, before the actors are set up.
            case 3:
                loadTriggers(9);
                computeBounds();

                nextId = 8192;
                for (int i = 0; i < 3; i++) {
                    short[] trigger = new short[7];
                    trigger[1] = (short) nextId++;
                    trigger[0] = (short) (i + 200);
                    trigger[4] = 16;
                    spriteCache.put(new Integer(trigger[1]), trigger);
                    spriteTable[spriteCount++] = trigger;
                }

                Actor.setupLevel();
                break;

            // Step 5 loads every sprite 0 to 21 whose bit is set. Slot 3 reuses the shared sheet,
            // 12 caches palettes 0 and 1, and 13 caches palette 0. The rest keep raw data with
            // flag 1, and slot 0 also caches palette 0. Slot 6 then gets three palettes from pack
            // /13.
            case 5:
                openPack("/16");
                for (int i = 0; i < 22; i++) {
                    if ((loadedSprites & 1L << i) != 0L) {
                        if ((i == 3) && (spriteSheet != null)) {
                            sprites[i] = spriteSheet;
                        } else if (i == 12) {
                            loadSprite(i, i, true, true);
                            sprites[i].buildCache(1, 0, -1, -1);
                            sprites[i].freeRawData();
                        } else if (i == 13) {
                            loadSprite(i, i, true, false);
                        } else {
                            loadSprite(i, i, false, true);
                            sprites[i].setFlags(1);
                            if (i == 0) {
                                sprites[i].buildCache(0, 0, -1, -1);
                            }
                        }
                    }
                }
                closePack();

                if (spriteSheet == null) {
                    spriteSheet = sprites[3];
                }

                if (sprites[6] != null) {
                    openPack("/13");
                    for (int i = 0; i < 3; i++) {
                        sprites[6].setPaletteData(i, readEntry(i));
                    }
                    closePack();
                }
                break;

            // Step 7 caches the two tile sheets loaded raw in step 2 and frees their raw data.
            case 7:
                for (int i = 1; i < 3; i++) {
                    int sheet;
                    if ((sheet = (world << 1) + i) != -1) {
                        sprites[sheet + 50].buildCache(0, 0, -1, -1);
                        sprites[sheet + 50].freeRawData();
                        System.gc();
                    }
                }
                break;

            case 8:
                scrollTo(0, 0);
                break;

            // Loads the sound bank: ten sounds from /14 at volume 100. Start-up calls it directly;
            // the loading sequence stops at 10 and never reaches it.
            case 11:
                Engine.allocSounds(10);
                Engine.setVolume(100);
                for (int i = 0; i < 10; i++) {
                    Engine.loadSound("/14", i);
                }
                break;

            case 12:
                callback = 9;
                break;

            default:
                break;
        }

        System.gc();

        return ++callback;
    }

    /**
     * Reads definition lists from entry 9. Each list is a count byte followed by that many shorts
     * read with readShort. Each list is stored in spriteCache under its element 1 and appended to
     * spriteTable, and the bit of the sprite it uses is added to loadedSprites.
     */
    private static void loadTriggers(int loadIdx) {
        byte[] triggersData = readEntry(9);

        int length = triggersData.length;

        short off = 0;

        while (off < length) {
            int count = triggersData[off++] & 0xFF;

            short[] triggers = new short[count];

            for (int i = 0; i < count; i++) {
                triggers[i] = readShort(triggersData, off);

                off += 2;
            }
            spriteCache.put(new Integer(triggers[1]), triggers);

            spriteTable[(spriteCount++)] = triggers;
            int sheet = Actor.spriteIndexOf(triggers);

            loadedSprites |= Actor.spriteMask(sheet);
        }
    }

    /**
     * For definitions of type 18 or 64, follows the chain of linked points from the first point
     * (element 9 or 8), where each point's element 6 names the next. It stores the bounding box:
     * minimum x and y in elements 2 and 3, width and height in 12 and 13. Points (10, 5), (30, 5),
     * (30, 25) give 10, 5, 20, 20.
     */
    private static void computeBounds() {
        for (int s = 0; s < spriteCount; s++) {
            short[] def = spriteTable[s];

            short firstPoint = -1;

            if (def[0] == 18) {
                firstPoint = def[9];
            } else if (def[0] == 64) {
                firstPoint = def[8];
            }

            if ((firstPoint > 0)) {
                short[] point = null;

                short pointId = firstPoint;

                int minX = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;

                int minY = Integer.MAX_VALUE;
                int maxY = Integer.MIN_VALUE;

                // follow the chain of linked points until it loops back
                while (pointId > 0) {
                    point = Actor.findDef(pointId);

                    minX = Math.min(minX, point[2]);

                    minY = Math.min(minY, point[3]);

                    maxX = Math.max(maxX, point[2]);

                    maxY = Math.max(maxY, point[3]);

                    if (pointId == -1) {
                        break;
                    }
                    pointId = point[6];

                    if (pointId == firstPoint) {
                        break;
                    }
                }
                def[2] = ((short) minX);

                def[3] = ((short) minY);
                if (def[0] == 18) {
                    def[12] = ((short) (maxX - minX));

                    def[13] = ((short) (maxY - minY));
                } else if (def[0] == 64) {
                    def[12] = ((short) (maxX - minX));

                    def[13] = ((short) (maxY - minY));
                }
            }
        }
    }

    /**
     * Records the press for one frame and as the drag origin.
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;

        pressX = x;
        pressY = y;

        dragX = x;
    }

    protected final void pointerDragged(int x, int y) {
        dragX = x;
    }

    /**
     * Clears all pointer data and the keys that taps pressed.
     */
    protected final void pointerReleased(int x, int y) {
        pointerX = -1000;
        pointerY = -1000;
        pressX = -1000;
        pressY = -1000;
        dragX = -1000;

        clearKeys();
    }

    /**
     * Tests the pointer against a box of w × h starting at x, y, with edges excluded, so a press
     * exactly at x is outside.
     */
    private static boolean isPointerInside(int x, int y, int w, int h) {
        return isPointerInRect(x, y, (x + w), (y + h));
    }

    private static boolean isPointerInRect(int a, int b, int c, int d) {
        if ((pointerX > a) && (pointerY > b) && (pointerX < c) && (pointerY < d)) {
            return true;
        }

        return false;
    }

    private static boolean isPointerInWorldRect(int a, int b, int c, int d) {
        // The world is drawn 32 px lower, below the status bar.
        return isPointerInRect(toPixels((a - Actor.cameraX)),
                toPixels((b - Actor.cameraY)) + 32,
                toPixels((c - Actor.cameraX)),
                toPixels((d - Actor.cameraY)) + 32);
    }

    /**
     * Turns pointer positions into key presses. With pre true it maps the in-play zones around the
     * player; with pre false it maps the soft-key corners for the current state and full-screen
     * taps on some screens.
     */
    private void handleTouch(boolean pre) {
        if (pre) {
            if (state == 15) {
                if (isPointerInside(Screen.width - 120 >> 1, Screen.height - 23, 120, 20)) {
                    KEYPRESSED(-5);
                }

                // A climbing player gets the climbing layout. Its margins swap the vertical
                // extents, and the free corners move from above the player to below.
                boolean moveMode = Actor.player.hasFlag(Actor.CLIMBING);

                // The first zone that matches wins. The player box presses -5, the sides -4 and
                // -3, above -1 and below -2. Then come the free corners: 49 and 51 above when not
                // climbing, 55 and 57 below when climbing.
                int[] touchRect = Actor.player.getTouchRect(moveMode ? touchMarginsClimb : touchMargins);
                // The zones end at the button's top, which lies 32 px higher in the world than on
                // the screen (isPointerInWorldRect).
                if (isPointerInWorldRect(touchRect[0], touchRect[1], touchRect[2], touchRect[3])) {
                    KEYPRESSED(-5);

                    touchHeld = false;
                } else if (((!moveMode) && (isPointerInWorldRect(touchRect[2], touchRect[1], toFixed(Screen.width) + Actor.cameraX, toFixed(Screen.height - 23 - 32) + Actor.cameraY)))
                        || ((moveMode) && (isPointerInWorldRect(touchRect[2], Actor.cameraY, toFixed(Screen.width) + Actor.cameraX, touchRect[3])))) {
                    KEYPRESSED(-4);
                } else if (((!moveMode) && (isPointerInWorldRect(Actor.cameraX, touchRect[1], touchRect[0], toFixed(Screen.height - 23 - 32) + Actor.cameraY)))
                        || ((moveMode) && (isPointerInWorldRect(Actor.cameraX, Actor.cameraY, touchRect[0], touchRect[3])))) {
                    KEYPRESSED(-3);
                } else if (isPointerInWorldRect(touchRect[0], Actor.cameraY, touchRect[2], touchRect[1])) {
                    KEYPRESSED(-1);
                } else if (isPointerInWorldRect(touchRect[0], touchRect[3], touchRect[2], toFixed(Screen.height - 23 - 32) + Actor.cameraY)) {
                    KEYPRESSED(-2);
                } else if ((!moveMode) && (isPointerInWorldRect(Actor.cameraX, Actor.cameraY, touchRect[0], touchRect[1]))) {
                    KEYPRESSED(49);
                } else if ((!moveMode) && (isPointerInWorldRect(touchRect[2], Actor.cameraY, toFixed(Screen.width) + Actor.cameraX, touchRect[1]))) {
                    KEYPRESSED(51);
                } else if ((moveMode) && (isPointerInWorldRect(Actor.cameraX, touchRect[3], touchRect[0], toFixed(Screen.height - 23 - 32) + Actor.cameraY))) {
                    KEYPRESSED(55);
                } else if ((moveMode) && (isPointerInWorldRect(touchRect[2], touchRect[3], toFixed(Screen.width) + Actor.cameraX, toFixed(Screen.height - 23 - 32) + Actor.cameraY))) {
                    KEYPRESSED(57);
                } else if ((Actor.player.moveState == Actor.WALKING) && (dragX - pressX > 0) && (dragX > toPixels(touchRect[2] - Actor.cameraX))) {
                    KEYRELEASED(-3);
                    KEYPRESSED(-4);
                } else if ((Actor.player.moveState == Actor.WALKING) && (dragX != -1000) && (dragX - pressX < 0) && (dragX < toPixels(touchRect[0] - Actor.cameraX))) {
                    KEYRELEASED(-4);
                    KEYPRESSED(-3);
                }

                if ((isPointerDown())) {
                    clearKeyStates();
                }
            }
            return;
        }

        // Left and right soft-key boxes at the bottom corners send -6 and -7. The boxes differ in
        // states 0 and 52, and the stopped state 39 skips them.
        if (state != 39) {
            if (state == 15) {
                if (isPointerInside(0, 297, 30, 23)) {
                    KEYPRESSED(-6);
                    KEYRELEASED(-6);
                }
                if (isPointerInside(210, 297, 30, 23)) {
                    KEYPRESSED(-7);
                    KEYRELEASED(-7);
                }
            } else if (state == 0) {
                if (isPointerInside(4, 297, 34, 18)) {
                    KEYPRESSED(-6);
                    KEYRELEASED(-6);
                }
                if (isPointerInside(202, 297, 34, 18)) {
                    KEYPRESSED(-7);
                    KEYRELEASED(-7);
                }
            } else if (state == 52) {
                if (isPointerInside(16, 287, 36, 20)) {
                    KEYPRESSED(-6);
                    KEYRELEASED(-6);
                }
                if (isPointerInside(188, 287, 36, 20)) {
                    KEYPRESSED(-7);
                    KEYRELEASED(-7);
                }
            } else {
                if (isPointerInside(0, 297, 30, 23)) {
                    KEYPRESSED(-6);
                    KEYRELEASED(-6);
                }
                if (isPointerInside(210, 297, 30, 23)) {
                    KEYPRESSED(-7);
                    KEYRELEASED(-7);
                }
            }
        }
        // A tap anywhere confirms with -5 in states 7, 14 and 17, and only presses it in 11 and
        // 16. Play (15) returns before clearKeyStates.
        switch (state) {
            case 6:
                if ((touchButton == null) && (uiSprites != null)) {
                    touchButton = new Engine(uiSprites, -1000, -1000);
                }

                break;
            case 7:
            case 14:
            case 17:
                if (isPointerInRect(0, 0, Screen.width, Screen.height)) {
                    KEYPRESSED(-5);
                    KEYRELEASED(-5);
                }
                break;
            case 11:
                if (isPointerInRect(0, 0, Screen.width, Screen.height)) {
                    KEYPRESSED(-5);
                }
                break;
            case 15:
                return;
            case 16:
                if (isPointerInRect(0, 0, Screen.width, Screen.height)) {
                    KEYPRESSED(-5);
                }
                break;
            default:
                break;
        }

        if ((isPointerDown())) {
            clearKeyStates();
        }
    }

    private static boolean isPointerDown() {
        if ((pointerX == -1000) && (pointerY == -1000)) {
            return false;
        }

        return true;
    }

    /**
     * Copies each negative pending state of the 20 keys into keyStates and leaves the others
     * unchanged.
     */
    private static void clearKeyStates() {
        for (int i = 0; i < 20; i++) {
            if (pendingKeyStates[i] < 0) {
                keyStates[i] = pendingKeyStates[i];
            }
        }
    }

    /**
     * Switches the online screen, restarts it at step 0, and clears keys so the key that chose it
     * is not read again.
     */
    private static void setScreenAction(int screenAction) {
        onlineScreen = screenAction;
        onlineStep = 0;

        clearKeys();
    }

    /**
     * Multi-tap text entry drawn on g. It returns null while editing, the typed text when key 19
     * submits it, and an empty string when deleting with nothing left. maxDigits caps the length.
     * keyStates 18 cancels back to screen 2.
     */
    private String readTextInput(String text, String title, boolean num, int nS, int lookOff, int maxDigits, Graphics g) {
        try {
            String result = null;

            if (keyStates[18] > 0) {
                setScreenAction(2);
                inputText = "";
                pendingChar = '\0';
            }

            if (inputDirty) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            }

            g.setColor(208, 80, 80);

            drawText(0, text, 3, 10, 20);

            drawText(0, title, 3, 20, 20);

            inputDirty = getKey() >= 0;

            if (('\0' != pendingChar) && (maxDigits > inputText.length())) {
                drawText(0, inputText + pendingChar, 3, 50, 20);
            } else {
                drawText(0, inputText, 3, 50, 20);
            }
            // Key 19 submits once more than 2 characters are typed, adding the pending letter if
            // it still fits.
            if ((keyStates[19] > 0) && (2 < inputText.length())) {
                if (('\0' != pendingChar) && (maxDigits > inputText.length())) {
                    inputText += pendingChar;
                }

                result = inputText;

                inputDirty = true;
                inputText = "";
                pendingChar = '\0';
            }
            pressedKey = getKey();
            if (pressedKey >= 0) {
                // Codes 6 to 15 are digit keys 0 to 9. In num mode the digit itself, the last
                // entry, is appended at once. Otherwise a new key commits the pending letter and
                // starts at its first; the same key within 1000 ms cycles, so key 2 twice leaves B
                // pending, and key 3 then appends B.
                if ((pressedKey >= 6) && (pressedKey <= 15)) {
                    pressedKey -= 6;
                    if (num) {
                        if ((pressedKey != lastDigit) && ('\0' != pendingChar) && (maxDigits > inputText.length())) {
                            inputText += pendingChar;
                        }

                        charIndex = ((byte) (keyChars[pressedKey].length - 1));
                        pendingChar = keyChars[pressedKey][charIndex];

                        lastKeyTime = System.currentTimeMillis();

                        lastDigit = pressedKey;

                        if (('\0' != pendingChar) && (maxDigits > inputText.length())) {
                            inputText += pendingChar;
                        }

                        pendingChar = '\0';

                        charIndex = 0;
                    } else if (pressedKey != lastDigit) {
                        if (('\0' != pendingChar) && (maxDigits > inputText.length())) {
                            inputText += pendingChar;
                        }

                        charIndex = 0;

                        pendingChar = keyChars[pressedKey][charIndex];

                        lastKeyTime = System.currentTimeMillis();

                        lastDigit = pressedKey;
                    } else if (System.currentTimeMillis() - lastKeyTime > 1000L) {
                        if (('\0' != pendingChar) && (maxDigits > inputText.length())) {
                            inputText += pendingChar;
                        }

                        charIndex = 0;

                        pendingChar = keyChars[pressedKey][charIndex];

                        lastKeyTime = System.currentTimeMillis();

                        lastDigit = pressedKey;
                    } else {
                        // repeated presses cycle through the letters on the key
                        charIndex = ((byte) ((charIndex + 1) % keyChars[pressedKey].length));
                        pendingChar = keyChars[pressedKey][charIndex];

                        lastKeyTime = System.currentTimeMillis();

                        lastDigit = pressedKey;
                    }
                } else if (keyStates[16] > 0) {
                    if (inputText.length() > 0) {
                        pendingChar = inputText.charAt(inputText.length() - 1);

                        inputText = inputText.substring(0,
                                inputText.length() - 1);
                    } else if (pendingChar != '\0') {
                        pendingChar = '\0';
                    } else {
                        result = "";
                    }

                }

                pressedKey = 0;
            }
            return result;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Draws the current online screen. While screens 20 to 26 wait for a reply (step not 3) only
     * the waiting text shows. Screen 1 creates a client and starts a login, and screens 30 and 31
     * run text entry and store what was typed.
     */
    private void drawOnline(Graphics g) {
        try {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

            g.setColor(208, 80, 80);

            if ((onlineScreen >= 20) && (onlineScreen <= 26) && (onlineStep != 3)) {
                drawText(0, getText(100), g.getClipWidth() / 2, g.getClipHeight() / 2, 17);

                drawText(0, getText(68), 1, g.getClipHeight() - 1, 36);
                return;
            }
            switch (onlineScreen) {
                case 1:
                    online = new OnlineClient(context);
                    setScreenAction(20);
                    break;

                case 2: {
                    drawText(0, getText(65), g.getClipWidth() / 2, g.getClipHeight() / 4, 17);

                    g.setColor(192, 176, 0);

                    String choiceLabel = getText(onlineOptions[onlineChoice]);
                    if (onlineChoice > 0) {
                        choiceLabel = "<- " + choiceLabel;
                    }
                    if (onlineChoice < 1) {
                        choiceLabel += " ->";
                    }

                    drawText(0, choiceLabel, g.getClipWidth() / 2, g.getClipHeight() / 2, 17);

                    drawText(0, getText(66), g.getClipWidth() / 2, g.getClipHeight() - 1, 33);

                    break;
                }

                case 3:
                    drawOnlineMenu(g);
                    break;

                case 20:
                    if (online.loggedIn) {
                        drawText(0, getText(95) + " " + online.userName, g.getClipWidth() / 2, g.getClipHeight() / 2, 17);

                        drawText(0, getText(66), g.getClipWidth() / 2, g.getClipHeight() / 2 + 10, 17);

                        drawText(0, getText(68), 1, g.getClipHeight() - 1, 36);
                    }
                    break;

                case 21:
                    drawText(0, getText(66), g.getClipWidth() / 2, g.getClipHeight() - 1, 33);

                    drawText(0, getText(101) + ": " + online.rank, 10, g.getClipHeight() >> 1, 0);
                    break;

                case 23:
                    drawScores(g);
                    break;

                case 24:
                    drawRankings(g);
                    break;

                case 25:
                    drawText(0, getText(66), g.getClipWidth() / 2, g.getClipHeight() - 1, 33);

                    drawText(0, getText(96), 5, g.getClipHeight() >> 1, 0);
                    break;

                case 26:
                    drawText(0, getText(66), g.getClipWidth() / 2, g.getClipHeight() - 1, 33);

                    drawText(0, getText(97), 5, g.getClipHeight() >> 1, 0);
                    break;

                // Asks for a name of up to 15 letters first. Once a name is set it asks for a
                // numeric password of up to 10 digits, then logs in again.
                case 30: {
                    String entered;
                    if (online.userName.length() == 0) {
                        if ((entered = readTextInput(getText(87), getText(88), false, 2, 0, 15, g)) != null) {
                            if (entered.length() > 0) {
                                lastKeyTime = 0L;
                                lastDigit = 0;
                                charIndex = 0;
                                pendingChar = '\0';

                                online.setUserName(entered);
                            }
                        }

                    } else if ((entered = readTextInput(getText(91), getText(92), true, 2, 0, 10, g)) != null) {
                        if (entered.length() > 0) {
                            lastKeyTime = 0L;
                            lastDigit = 0;
                            charIndex = 0;
                            pendingChar = '\0';

                            online.setPassword(entered);

                            setScreenAction(20);
                        }
                    }

                    drawText(0, getText(93), g.getClipWidth() / 2, (g.getClipHeight() << 1) / 3, 1);

                    drawText(0, getText(68), 1, g.getClipHeight() - 1, 36);

                    drawText(0, getText(67), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
                    break;
                }

                // Asks only for a new name, then logs in again.
                case 31: {
                    String entered;
                    if ((online.userName.length() == 0)
                            && ((entered = readTextInput(getText(94), getText(88), false, 2, 0, 15, g)) != null)
                            && (entered.length() > 0)) {
                        lastKeyTime = 0L;
                        lastDigit = 0;
                        charIndex = 0;
                        pendingChar = '\0';

                        online.setUserName(entered);

                        setScreenAction(20);
                    }

                    drawText(0, getText(68), 1, g.getClipHeight() - 1, 36);

                    drawText(0, getText(67), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);

                    break;
                }

                case 32:
                    drawRankSelect(g);
                    break;

                case 40:
                    g.setColor(0);
                    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

                    g.setColor(13652048);

                    drawText(0, getText(98), 10, g.getClipHeight() >> 1, 0);

                    drawText(0, getText(67), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
                    break;

                case 41:
                    g.setColor(0);
                    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

                    g.setColor(13652048);

                    drawText(0, getText(99) + ":" + online.getStatus(), 10, g.getClipHeight() >> 1, 0);

                    drawText(0, getText(67), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);

                    return;

                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the first three menu texts at 15 px steps from y 30, with the selected one followed by
     * *.
     */
    private void drawOnlineMenu(Graphics graphics) {
        drawText(0, getText(86), graphics.getClipWidth() / 2, 10, 17);

        onlineMenuSize = 3;
        for (int s = 0; s < onlineMenuSize; s++) {
            String template = getText(onlineMenu[s]);

            if (onlineCursor == s) {
                template += "*";
            }

            drawText(0, template, graphics.getClipWidth() / 2, 30 + s * 15, 17);
        }

        drawText(0, getText(68), 1, graphics.getClipHeight() - 1, 36);
    }

    /**
     * Draws one line per score: rank, name, value and any detail numbers, from y 30 at 14 px
     * steps. The player's own rank, when positive, goes at y 20.
     */
    private static void drawScores(Graphics g) {
        drawText(0, getText(66), g.getClipWidth() / 2, g.getClipHeight() - 1, 33);

        for (int i = 0; i < online.scoreCount(); i++) {
            String text = "" + online.scoreRank(i) + ": "
                    + online.scoreName(i) + " " + online.scoreValue(i);

            int[] details = online.scoreDetails(i);
            if (details != null) {
                for (int s = 0; s < details.length; s++) {
                    text = text + " " + details[s];
                }
            }

            drawText(0, text, 30, 30 + i * 14, 0);
        }
        if (online.ownRank > 0) {
            String text = getText(102) + ":" + online.ownRank
                    + " " + online.ownScore;

            int[] details = online.ownDetails;
            if (details != null) {
                for (int s = 0; s < details.length; s++) {
                    text = text + " " + details[s];
                }
            }

            drawText(0, text, 0, 20, 0);
        }
    }

    /**
     * Same lines as drawScores, coloured differently when the name equals the user's. An empty
     * list shows text 103.
     */
    private static void drawRankings(Graphics g) {
        drawText(0, getText(66), g.getClipWidth() / 2, g.getClipHeight() - 1, 33);

        if (online.scoreCount() <= 0) {
            drawText(0, getText(103), 30, 50, 0);

            return;
        }
        for (int i = 0; i < online.scoreCount(); i++) {
            String text = "" + online.scoreRank(i) + ": "
                    + online.scoreName(i) + " " + online.scoreValue(i);

            int[] details = online.scoreDetails(i);
            if (details != null) {
                for (int s = 0; s < details.length; s++) {
                    text = text + " " + details[s];
                }
            }

            if (online.scoreName(i).compareTo(online.userName) == 0) {
                g.setColor(192, 176, 0);
            } else {
                g.setColor(208, 80, 80);
            }

            drawText(0, text, 30, 30 + i * 14, 0);
        }
    }

    /**
     * Lists the values from the highest number down, with entry i at y 20 + (rankCount − i) * 10.
     * Cursor 0 highlights the top row, i = rankCount.
     */
    private static void drawRankSelect(Graphics g) {
        for (int i = rankCount; i > 0; i--) {
            if (rankCount - rankCursor == i) {
                g.setColor(13696768);
            } else {
                g.setColor(13652048);
            }

            drawText(0, "" + i + " - "
                    + rankList[(i - 1)], g.getClipWidth() / 2, 20 + (rankCount - i) * 10, 17);
        }

        g.setColor(13652048);

        drawText(0, getText(68), 1, g.getClipHeight() - 1, 36);

        drawText(0, getText(67), g.getClipWidth() - 1, g.getClipHeight() - 1, 40);
    }

    /**
     * Key 5 leaves an error screen for the online menu when logged in, and for the first choice
     * screen otherwise.
     */
    private static void confirmBack() {
        if (keyStates[5] > 0) {
            // A key still held must not act on the next screen too.
            clearKeys();
            if (online.loggedIn) {
                onlineScreen = 3;
                return;
            }

            onlineScreen = 2;
        }
    }

    GameScreen(MIDlet main, Display display) {
        super(main, display);
    }

    /**
     * Paints the map and the actors into the top 288 px, in play only.
     */
    private static void drawWorld() {
        try {
            if (state != 15) {
                return;
            }
            setClip(0, 0, Screen.width, 288);

            Actor.paintWorld(0);

            Actor.paintActors(-1, 0);
        } catch (Exception localException) {
        }
    }

    /**
     * Works like drawWrappedTextCentered but draws at px in one colour, with no gap and no line
     * markers. It shares the same lineBreaks cache, so alternating between two texts wraps again
     * on every call.
     */
    private static boolean drawWrappedText(String text, int px, int py, int anchor, int colour, int maxLineWidth, int startIndex, int maxLines) {
        if (text == null) {
            return true;
        }

        currentFont.setLineSpacing(fontSpacing);

        currentFont = smallFont;

        // Widths come from smallFont whichever font the caller selected; the caller's font only
        // receives the line spacing.
        text = text.trim().toUpperCase();

        Sprite font = currentFont;

        if (!text.equals(wrappedText)) {
            if (text != null) {
                wrappedText = text;

                String upper = text.trim().toUpperCase();

                char[] delimiters = {'\n', '^'};

                int lines = tokenize(upper, 0, upper.length(), delimiters, tokenPositions);

                int endPos = 0;

                for (int i = 0; i < lines; i++) {
                    if (tokenPositions[(i + 1)] - tokenPositions[i] == 0) {
                        lineBreaks[endPos] = -2;

                        lineBreaks[(endPos + 1)] = -2;

                        endPos += 2;
                    } else {
                        int lineWidth = 0;
                        int lineStart = tokenPositions[i] + 1;
                        int eachLine = lineStart;

                        for (int j = tokenPositions[i] + 1; j < tokenPositions[(i + 1)]; j++) {
                            char ch = upper.charAt(j);

                            int newWidth = 0;
                            if (ch <= '\u00ff') {
                                if (ch >= ' ') {
                                    if (ch - 32 <= 61) {
                                        newWidth = lineWidth + font.charWidth(ch - 32) + font.charSpacing();
                                    } else {
                                        newWidth = lineWidth + 14;
                                    }
                                }
                            } else {
                                newWidth = lineWidth + 14;
                            }

                            if (newWidth > maxLineWidth) {
                                lineWidth = 0;

                                lineBreaks[endPos] = (short) lineStart;

                                lineBreaks[(endPos + 1)] = (short) eachLine;

                                lineStart = eachLine;

                                endPos += 2;

                                j--;
                            } else {
                                eachLine++;

                                lineWidth = newWidth;

                                if (j == tokenPositions[(i + 1)] - 1) {
                                    lineBreaks[endPos] = (short) lineStart;

                                    lineBreaks[(endPos + 1)] = (short) eachLine;

                                    endPos += 2;
                                }

                            }

                        }
                    }
                }
                lineBreakCount = endPos;
            }
        }

        if (lineBreakCount <= 0) {
            return true;
        }

        int lineHeight = 14 + lineGap;

        if ((anchor & Graphics.VCENTER) != 0) {
            py -= lineHeight * lineBreakCount / 2 / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            py -= lineHeight * lineBreakCount / 2;
        }

        short min = lineBreaks[(startIndex << 1)];

        int k = Math.min((startIndex + maxLines - 1 << 1), lineBreakCount - 1);

        int cutShort = 0;
        for (int j = startIndex << 1; j <= k; j += 2) {
            int end;
            if ((end = lineBreaks[(j + 1)]) > lineBreaks[lineBreakCount - 1]) {
                end = lineBreaks[(lineBreakCount - 1)];
            }

            if ((typewriterPos >= 0) && (end - min > typewriterPos)) {
                end = min + typewriterPos;

                cutShort = 1;
            }

            drawTextRange(colour, text, px, py, anchor, lineBreaks[(j)], end);

            if (cutShort != 0) {
                break;
            }

            py += lineHeight;
        }

        if ((typewriterPos >= 0)) {
            if (cutShort != 0) {
                typewriterPos += 1;
            } else {
                typewriterPos = -1;
            }
        }

        if (startIndex + maxLines >= lineBreakCount / 2) {
            return true;
        }
        return false;
    }

    /**
     * Stores -1, then every delimiter position, then endPos, and returns the number of segments.
     * "AB^C" gives {-1, 2, 4} and returns 2. Segment q runs from buffer[q] + 1 to buffer[q + 1] −
     * 1.
     */
    private static int tokenize(String strData, int startPos, int endPos, char[] token, int[] buffer) {
        int index = 0;

        buffer[0] = -1;

        int tokenLen = token.length;
        for (int i = 0; i < endPos; i++) {
            for (int j = tokenLen - 1; j >= 0; j--) {
                if (strData.charAt(i) == token[j]) {
                    index++;

                    buffer[index] = i;

                    break;
                }
            }
        }

        index++;

        buffer[index] = endPos;

        return index;
    }

    /**
     * Estimates width at a flat 14 px per character, so 6 characters give 84.
     */
    private static int textWidthFor(int index, int charCount) {
        return charCount * 14;
    }

    /**
     * Starts HUD popup i for 24 frames, 48 for popups 2 and 4, and for popup 6 as long as
     * animation 2 of sprite 13. Indices past the timer array are ignored.
     */
    static void showPopup(int i) {
        if (i < popupTimers.length) {
            popupFrames[i] = 0;

            popupTimers[i] = 24;

            if (i == 6) {
                popupTimers[i] = sprites[13].animLength(2);
            } else if (i == 2) {
                popupTimers[i] = 48;
            } else if (i == 4) {
                popupTimers[i] = 48;
            }

        }
    }

    /**
     * Draws the 32 px status bar according to the dirty bits, always repaints the lives box, then
     * draws the active popups. An error is printed and the sheet reloaded, so the next redraw has
     * it.
     */
    private static void drawStatusBar() {
        try {
            int x;
            int y;
            if ((hudDirty & 8) != 0) {
                if (spriteSheet == null) {
                    loadSpriteSheet();
                }
                canvasGraphics.setClip(0, 0, Screen.areaWidth, 32);
                canvasGraphics.setColor(hudColor);
                canvasGraphics.fillRect(0, 0, Screen.areaWidth, 32);

                spriteSheet.paintFrame(canvasGraphics, 17, 0, 0, 0);

                spriteSheet.paintFrame(canvasGraphics, 18, 30 + 4, 7, 0);

                spriteSheet.paintAnim(canvasGraphics, 14, frames % spriteSheet.animLength(14), Layout.hudIconX, 5, 0);

                spriteSheet.paintFrame(canvasGraphics, 18, Layout.hudScoreX, 10, 0);
            }

            canvasGraphics.setClip(46, 0, 40, 20);
            canvasGraphics.setColor(hudColor);
            canvasGraphics.fillRect(46, 0, 40, 20);

            // Lives show as stats[1] − 1 in two digits, so 3 shows as 02.
            drawNumber(Actor.stats[1] - 1, 50, 2, 2, 0);

            if ((hudDirty & 2) != 0) {
                canvasGraphics.setClip(29, 22, 52, 10);
                canvasGraphics.setColor(hudColor);
                canvasGraphics.fillRect(29, 22, 52, 10);

                // Five empty health marks are drawn first, then filled ones up to health, which is
                // capped at 5 here.
                for (int s = 0; s < 5; s++) {
                    spriteSheet.paintAnim(canvasGraphics, 1, 0, 30 + s * 10, 22, 0);
                }

                if (Actor.player.health > 5) {
                    Actor.player.health = 5;
                }
                for (int s = 0; s < Actor.player.health; s++) {
                    spriteSheet.paintAnimEx(canvasGraphics, 0, 0, 30 + s * 10, 22, 0, 0, 0);
                }

            }

            if ((hudDirty & 1) != 0) {
                canvasGraphics.setClip(Layout.scoreBoxX, 0, 40, 30);
                canvasGraphics.setColor(hudColor);
                canvasGraphics.fillRect(Layout.scoreBoxX, 0, 40, 30);

                drawNumber(Actor.stats[2], Layout.hudScoreX + 12 + 3, 7, 2, 0);
            }

            // Popup timers only count down on frames that redraw the bar, which happens while
            // hudDirty has a bit set.
            // The popups lie outside the boxes the clip was set to above.
            canvasGraphics.setClip(0, 0, Screen.areaWidth, Screen.areaHeight);
            if (popupTimers[3] > 0) {
                popupTimers[3] -= 1;

                sprites[10].paintFrame(canvasGraphics, 6, 16, 42, 0);
            }

            if (popupTimers[4] > 0) {
                popupTimers[4] -= 1;

                x = frames % sprites[10].animLength(7);
                y = Layout.popupX;

                int yT = Layout.popupY;

                sprites[10].paintAnim(canvasGraphics, 7, x, y, yT, 0);

                y += 20;

                yT -= 14;

                spriteSheet.paintFrame(canvasGraphics, 18, y, yT, 0);

                y += 20;

                yT -= 5;
                // Popup 4's count switches the sheet to palette 1 when it is zero or below, then
                // back to 0.
                if (Actor.stats[4] <= 0) {
                    spriteSheet.setPalette(1);
                }
                drawNumber(Actor.stats[4], y, yT, 2, 0);

                spriteSheet.setPalette(0);
            }

            if (popupTimers[2] > 0) {
                popupTimers[2] -= 1;

                x = frames % sprites[10].animLength(2);
                y = Layout.popupX;

                int yT = Layout.popupY;

                sprites[10].paintAnim(canvasGraphics, 2, x, y, yT, 0);

                y += 20;

                yT -= 14;

                spriteSheet.paintFrame(canvasGraphics, 18, y, yT, 0);

                y += 20;

                yT -= 5;

                drawNumber(Actor.stats[3], y, yT, 2, 0);
            }

            if (popupTimers[6] > 0) {
                // Popup 6 plays its animation forward as the timer falls, showing frame animLength
                // − timer at three x positions on the bottom edge.
                x = sprites[13].animFrame(2, sprites[13].animLength(2) - popupTimers[6]);
                sprites[13].paintFrame(canvasGraphics, x, 16, Screen.areaHeight, 0);
                sprites[13].paintFrame(canvasGraphics, x, 60, Screen.areaHeight, 0);
                sprites[13].paintFrame(canvasGraphics, x, 90, Screen.areaHeight, 0);

                popupTimers[6] -= 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            spriteSheet = null;
            loadSpriteSheet();
        }
    }

    /**
     * Draws value zero-padded to digitCount digits using sheet frames 0 to 9. Negative values draw
     * as 0, and extra high digits are dropped: 123 in two digits draws 23. VCENTER and HCENTER are
     * applied from the module sizes.
     */
    static void drawNumber(int value, int x, int y, int digitCount, int anchor) {
        int digit = digitCount - 1;
        for (int s = 0; s < digitCount; s++) {
            digits[s] = 0;
        }
        int rem = value;
        if (value < 0) {
            rem = 0;
        }
        do {
            digits[(digit--)] = (rem % 10);
        } while (((rem /= 10) > 0) && (digit >= 0));

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (spriteSheet.moduleHeight(0, 0) >> 1);
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            int totalWidth = 0;
            for (int s = 0; s < digitCount; s++) {
                totalWidth += spriteSheet.moduleWidth(digits[s], 0);
            }
            x -= (totalWidth >> 1);
        }

        for (int s = 0; s < digitCount; s++) {
            spriteSheet.paintFrame(canvasGraphics, digits[s], x, y, 0);

            x += spriteSheet.moduleWidth(digits[s], 0);
        }
    }

    /**
     * Advances a running transition and returns until it finishes, so actors do not move
     * meanwhile. On the finishing frame it ends the transition and updates the actors. Then key
     * 18, or a repaint request outside the pause menu, opens the pause menu unless a dialog shows.
     */
    private void updatePlay() {
        try {
            if (transitionDir != 0) {
                int transitionDone = 0;

                if ((transitionDir == 2) || (transitionDir == 1)) {
                    switch (transitionType) {
                        case 0:
                            // Fade direction 2 raises alpha until it is clamped at 255, and
                            // direction 1 lowers it until it is clamped at 0.
                            if (transitionDir == 2) {
                                fadeAlpha += toPixels(fixedMul(Constants.fadeSpeed, frameStep));
                                if (fadeAlpha >= 255) {
                                    fadeAlpha = 255;

                                    transitionDone = 1;
                                }

                            } else if (transitionDir == 1) {
                                fadeAlpha -= toPixels(fixedMul(Constants.fadeSpeed, frameStep));
                                if (fadeAlpha <= 0) {
                                    fadeAlpha = 0;

                                    transitionDone = 1;
                                }

                            }

                            break;

                        // An iris closing (2) shrinks by 32 px a frame until at or below -32. One
                        // opening (1) grows until 1.5 × centerY, which is 240 for centerY 160.
                        case 1:
                            if (transitionDir == 2) {
                                if (transitionPos > -32) {
                                    transitionPos -= 32;
                                } else {
                                    transitionDone = 1;
                                }

                            } else if (transitionDir == 1) {
                                if (transitionPos < Screen.centerY + (Screen.centerY >> 1)) {
                                    transitionPos += 32;
                                } else {
                                    transitionDone = 1;
                                }

                            }

                            break;

                        // Stripes move 10 px a frame, clamped to 0 and Screen.width.
                        case 2:
                            if (transitionDir == 2) {
                                if (transitionPos > 0) {
                                    transitionPos -= 10;
                                    if (transitionPos < 0) {
                                        transitionPos = 0;
                                    }

                                } else {
                                    transitionDone = 1;
                                }
                            } else if (transitionDir == 1) {
                                if (transitionPos < Screen.width) {
                                    transitionPos += 10;
                                    if (transitionPos > Screen.width) {
                                        transitionPos = Screen.width;
                                    }

                                } else {
                                    transitionDone = 1;
                                }
                            }

                            break;

                        default:
                            break;
                    }
                }

                if (transitionDone == 0) {
                    return;
                }
                startTransition(0, 0);
            }

            Actor.updateAll();

            pressedKey = getKey();

            if ((!showingDialog) && ((pressedKey == 18) || ((needsRepaint) && (!inPauseMenu)))) {
                openPauseMenu(31);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opens a menu over the level. Menus draw straight onto the canvas, the stacks restart at root
     * row 13, state becomes targetLevel, and channel 0 is suspended. A target of 17 also marks the
     * next level for unlocking after the results.
     */
    static void openPauseMenu(int targetLevel) {
        offscreenGraphics = canvasGraphics;
        inPauseMenu = true;

        state = targetLevel;

        if (targetLevel == 17) {
            unlockNextLevel = true;
        }
        menuCursor = new int[10];
        menuPath = new int[10];

        menuDepth = 0;

        menuPath[menuDepth] = 13;

        dirty = true;
        redrawMenu = true;

        Engine.suspend(0);
    }

    /**
     * Starting an iris close sets the radius to 1.5 × centerY so it shrinks from there. Direction
     * 0 stops any transition.
     */
    static void startTransition(int direction, int type) {
        transitionDir = direction;
        transitionType = type;
        if ((direction == 2) && (type == 1)) {
            transitionPos = (Screen.centerY + (Screen.centerY >> 1));
        }
    }

    /**
     * Even rows are covered from the left up to transitionPos, and odd rows from the right by the
     * same amount. At 0 the screen stays clear; at Screen.width it is fully covered.
     */
    private static void drawStripes(Graphics g, int where) {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0);

        for (int y = 0; y < Screen.height + 1; y++) {
            if (y % 2 == 0) {
                g.fillRect(transitionPos - Screen.width, y, Screen.width, 1);
            } else {
                g.fillRect(Screen.width - transitionPos, y, Screen.width, 1);
            }

        }
    }

    /**
     * Blacks out everything outside a circle of radius r around cx, cy. It draws rings from r to r
     * × 277 / 256, repeated one pixel left and right, then triangles in the corners of the square
     * and rectangles beyond it. For r 100 the rings run from 100 to 108 and the corner legs are
     * 58.
     */
    private static void drawIris(Graphics graphics, int cx, int cy, int radius) {
        int minRad = Math.max(radius, 0);

        int cornerLeg = minRad * 150 >> 8;

        graphics.setColor(-16777216);

        for (int s = minRad; s < minRad * 277 >> 8; s++) {
            graphics.drawArc(cx - s, cy - s, s * 2, s * 2, 0, 360);
        }

        for (int s = minRad; s <= minRad * 277 >> 8; s++) {
            graphics.drawArc(cx - s - 1, cy - s, s * 2, s * 2, 0, 360);
        }

        for (int s = minRad; s <= minRad * 277 >> 8; s++) {
            graphics.drawArc(cx - s + 1, cy - s, s * 2, s * 2, 0, 360);
        }

        graphics.fillTriangle(cx + minRad - cornerLeg, cy - minRad, cx + minRad, cy - minRad, cx + minRad, cy - minRad + cornerLeg);

        graphics.fillTriangle(cx + minRad - cornerLeg, cy + minRad, cx + minRad, cy + minRad, cx + minRad, cy + minRad - cornerLeg);

        graphics.fillTriangle(cx - minRad + cornerLeg, cy + minRad, cx - minRad, cy + minRad, cx - minRad, cy + minRad - cornerLeg);

        graphics.fillTriangle(cx - minRad + cornerLeg, cy - minRad, cx - minRad, cy - minRad, cx - minRad, cy - minRad + cornerLeg);

        if (cy - minRad > 0) {
            graphics.fillRect(0, 0, Screen.width, cy - minRad);
        }
        if (cx - minRad > 0) {
            graphics.fillRect(0, 0, cx - minRad, Screen.height);
        }
        if (Screen.width - cx + minRad > 0) {
            graphics.fillRect(cx + minRad, 0, Screen.width - cx + minRad, Screen.height);
        }

        if (Screen.height - cy + minRad > 0) {
            graphics.fillRect(0, cy + minRad, Screen.width, Screen.height - cy + minRad);
        }
    }

    /**
     * Drops every actor list and definition cache a level built, and resets their counts.
     */
    private static void clearCaches() {
        Actor.actors = null;

        Actor.activeActors = null;

        Actor.triggers = null;

        Actor.platforms = null;
        Actor.companion = null;

        Actor.projectiles = null;

        Actor.effects = null;

        Actor.enemies = null;

        Actor.actorCount = 0;

        spriteCache.clear();

        imageCache.clear();

        spriteTable = null;

        spriteCount = 0;

        Actor.triggerCount = 0;

        Actor.background = null;

        Actor.collisionMap = null;

        System.gc();
    }

    protected final void cleanup() {
        super.cleanup();
    }

    /**
     * Writes a snapshot: the 84 level-record values (or a lone -1 when there are none), then the
     * player's id, pixel x and y (y plus bounds[3] under flag 2) and bonus flag. The companion and
     * the actor Actor.spawn(actorId, false) returns follow, as id, target, x and y, with -1 when
     * missing. At most 96 of the 104 ints are used.
     */
    static void saveCheckpoint(int actorId) {
        if (checkpoint == null) {
            checkpoint = new int[checkpointSize];
        }

        int pos = 0;

        if (levelData == null) {
            checkpoint[(pos++)] = -1;
        } else {
            for (int q = 0; q < levelCount * levelStride; q++) {
                checkpoint[(pos++)] = levelData[q];
            }
        }

        if (Actor.player == null) {
            checkpoint[(pos++)] = -1;
        } else {
            checkpoint[(pos++)] = Actor.player.id;

            if (Actor.player.hasFlag(2)) {
                checkpoint[(pos++)] = toPixels(Actor.player.posX);

                checkpoint[(pos++)] = toPixels(Actor.player.posY + Actor.player.bounds[3]);
            } else {
                checkpoint[(pos++)] = toPixels(Actor.player.posX);

                checkpoint[(pos++)] = toPixels(Actor.player.posY);
            }

            savedScore = Actor.stats[2];

            checkpoint[(pos++)] = (Actor.bonusCollected ? 1 : 0);
        }

        if (Actor.companion == null) {
            checkpoint[(pos++)] = -1;
        } else {
            checkpoint[(pos++)] = Actor.companion.id;

            checkpoint[(pos++)] = Actor.companion.target;

            checkpoint[(pos++)] = toPixels(Actor.companion.posX);

            checkpoint[(pos++)] = toPixels(Actor.companion.posY);
        }

        Actor actor;
        if ((actor = Actor.spawn(actorId, false)) == null) {
            checkpoint[pos] = -1;
        } else {
            checkpoint[(pos++)] = actorId;

            checkpoint[(pos++)] = actor.target;

            checkpoint[(pos++)] = toPixels(actor.posX);

            checkpoint[pos] = toPixels(actor.posY);
        }
    }

    /**
     * Reads the snapshot back in the order saveCheckpoint wrote it. The player's definition is
     * moved to the saved spot and respawned with its score and bonus, the companion is spawned or
     * placed, and then the extra actor follows.
     */
    private static void restoreCheckpoint() {
        if (checkpoint != null) {
            int pos = 0;

            for (int q = 0; q < levelCount * levelStride; q++) {
                levelData[q] = ((short) checkpoint[(pos++)]);
            }

            short[] def = Actor.findDef(checkpoint[(pos++)]);
            if (def != null) {
                def[2] = ((short) checkpoint[(pos++)]);

                def[3] = ((short) checkpoint[(pos++)]);

                Actor.player = Actor.spawn(def[1], true);
                if (Actor.player != null) {
                    Actor.player.setPosition(toFixed(def[2]), toFixed(def[3]));

                    Actor.snapCamera(Actor.player, true);

                    Actor.stats[2] = savedScore;

                    Actor.bonusCount = (Actor.bonusCollected = checkpoint[(pos++)] > 0) ? 1 : 0;
                }

            }

            int eID;
            short[] companionDef = Actor.findDef(eID = checkpoint[(pos++)]);

            if (eID != -1) {
                int tgID = checkpoint[(pos++)];
                int tX = toFixed(checkpoint[(pos++)]);

                int tY = toFixed(checkpoint[(pos++)]);

                if (Actor.companion == null) {
                    Actor.companion = Actor.createCompanion();
                }
                if (Actor.companion != null) {
                    if (tgID != -1) {
                        companionDef[13] = ((short) tgID);

                        Actor.companion = Actor.spawn(companionDef[1], true);
                    }

                    Actor.companion.target = tgID;

                    Actor.snapCamera(Actor.player, true);

                    Actor.companion.setPosition(tX, tY);

                    Actor.companion.activate();
                }

            }

            eID = checkpoint[(pos++)];
            if (eID != -1) {
                int tgID = checkpoint[(pos++)];
                int tX = toFixed(checkpoint[(pos++)]);

                int tY = toFixed(checkpoint[pos]);

                Actor actor;
                if ((actor = Actor.spawn(eID, true)) != null) {
                    actor.target = tgID;
                    actor.setPosition(tX, tY);
                }

            }
        }
    }

    /**
     * Draws animation 3 of sprite 13 at a world position converted to screen pixels, keeping only
     * the centring bits of corner.
     */
    static void drawEffect(int col, int row, int frame, int tX, int tY, int corner) {
        sprites[13].paintAnim(canvasGraphics, 3, frame, toPixels((tX - Actor.cameraX)), toPixels((tY - Actor.cameraY)), corner & (Graphics.HCENTER | Graphics.VCENTER));
    }

    /**
     * Builds a w × h image of one colour with alpha in the top byte of each ARGB pixel, so alpha
     * 128 on colour 0 gives 0x80000000 everywhere.
     */
    private static Image createOverlay(int w, int h, int color, int alpha) {
        int[] colorData = new int[w * h];

        for (int i = 0; i < colorData.length; i++) {
            colorData[i] = (alpha << 24 | color);
        }
        return Image.createRGBImage(colorData, w, h, true);
    }

    static {
        // Rows used by the code above: 0 is the main menu, 8 is set by state 2 on a first launch,
        // 13 is the pause root, 16 is soundMenu, 29 to 31 are the level lists of worlds 0 to 2, 32
        // is the new-game confirm, and 35 is the level-list entry whose first child, 29, is the
        // base row.
        menus = (new byte[][]{{8, 28, -1, 1, -1, 32, 35, 6, 3,
                2, 4, 5, 7}, {13, 42, 42, 1, 3, 23, 24, 25, 26,
                27}, {18, 32, 32, 1, 3, 16, 9, 10}, {21, 31}, {22,
                33, 33, 5, 3}, {23, 35, 35, -1, 3}, {20, 30}, {24,
                37, 23, 1, 3, 11, 12}, {6, 13, 12, 1, -1, 11, 12}, {
                3, 0}, {25, 57, 27, 1, 3, 11, 12}, {29, 8}, {30,
                7}, {31, 58, 58, 1, 3, 33, 34, 16, 4, 15, 7}, {32,
                32, 32, 1, 3, 16}, {33, 28, 63, 1, 3, 11, 12}, soundMenu,
                {35, 19}, {36, 15}, {37, 16}, {38, 17}, {15, 42}, {
                16, 24}, {14, 43}, {14, 44}, {14, 45}, {14, 46}, {
                14, 47}, {12, 53, 53, 1, 3, 29, 30, 31}, {13, 53,
                54, 1, 3, 23, 24, 25}, {13, 53, 55, 1, 3, 23, 24,
                25}, {13, 53, 56, 1, 3, 23, 24, 25, 26}, {9, 29, 27,
                1, 3, 11, 12}, {26, 61}, {27, 62, 25, 1, 3, 11, 12},
                {10, 60, -1, -1, -1, 29, -1}, {49, 14, -1, -1, -1,
                -1}});
        // Each script is a run of (text id, side) pairs. drawTextPanel ends the script when
        // dialogIndex reaches the length, so every script must have an even length.
        introWorld1 = new int[]{106, 0, 107, 0, 108, 0};

        introWorld2 = new int[]{109, 0, 110, 1, 111, 0, 112, 1};

        introWorld3 = new int[]{113, 0, 114, 1, 115, 0, 116, 1, 117,
                0};

        introWorld4 = new int[]{118, 1, 119, 1, 120, 0, 121, 1};

        outroScript = new int[]{122, 1, 123, 1};

        fadeFrames = 0;

        redrawMenu = false;
        levelTable = new int[]{1, 2, 3, 4, 5, 6, 7, 7};

        menuTimer = 0;

        dirty = false;

        saveVersion = 0;

        spareInts = null;

        logoImage = null;

        logoFrames = 0;

        lineYs = new int[]{0, 0, 0};

        loadStep = 0;

        introFrame = 0;

        introDelay = 0;

        unlockNextLevel = false;

        resultDone = false;

        hudDirty = 15;

        showResults = false;

        dialogLine = null;

        dialogPage = 0;

        spritesLoaded = false;

        textWidth = 0;
        textHeight = 0;

        lineGap = 3;
        fontSpacing = 1;

        online = null;

        // Seven menu texts, of which drawOnlineMenu shows the first three.
        onlineMenuSize = (onlineMenu = new int[]{69, 70, 71, 72, 73, 74, 75}).length;

        rankCount = (rankList = new int[]{76, 77, 78, 79, 80, 81, 82, 83, 84, 85}).length;

        // Indexed by digit 0 to 9, as converted from key codes 6 to 15 in readTextInput.
        keyChars = (new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C',
                '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P',
                'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X',
                'Y', 'Z', '9'}});

        onlineScreen = 1;
        onlineStep = 0;

        onlineChoice = 0;

        rankCursor = 0;

        pressedKey = -1;

        onlineResult = -1;

        pointerX = 0;
        pointerY = 0;

        pressX = 0;
        pressY = 0;

        dragX = 0;

        touchHeld = false;

        // Margins in fixed point, {-20, -10, 20, 40}. The climbing copy takes entries 0, 3, 2 and
        // minus 1, which is {-20, 40, 20, 10}.
        touchMargins = new int[]{toFixed(-20), toFixed(-10), toFixed(20), toFixed(40)};

        touchMarginsClimb = new int[]{touchMargins[0], touchMargins[3], touchMargins[2], -touchMargins[1]};

        lineBreaks = new short[400];

        tokenPositions = new int[175];

        tokenScratch = new int[2];

        typewriterPos = -1;

        popupTimers = new int[8];

        popupFrames = new int[8];

        hudColor = 0;

        digits = new int[16];

        loadedSprites = 1L;

        // 84 level-record values plus room for the player, companion and actor fields.
        checkpointSize = levelCount * levelStride + 20;
    }
}
