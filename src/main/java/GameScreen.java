/*
 * Drives a 128 by 160 puzzle game on a MIDP game canvas as a state machine. processState runs one
 * frame of whichever mode gameMode holds, drawing to the shared screenGraphics and reacting to the
 * key bits left in keyState. setState does per-mode entry work and then switches modes. Because
 * setState copies the old mode into heldKey before storing the new one, short-lived modes such as
 * the banner (14) and the confirmation dialog (13) can return to the mode that opened them. Puzzle
 * data lives in the 9 by 9 cellValues and grid arrays, and setState(9) folds each finished puzzle
 * into per-difficulty statistic arrays before saving. loadFont picks one of six font files from a
 * language index.
 */
import com.mbizglobal.MoMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Starting values of the 9 by 9 board, indexed [j][i]; the restart path in mode 13 copies them
     * into grid and counts the zeros as empty cells.
     */
    public int[][] cellValues;
    public int score = 0;
    public int[][] cellNotes;
    /**
     * Count of unfilled cells; when it reaches 0 during play (mode 7), processState switches to
     * the win sequence (mode 8).
     */
    public int emptyCount = 0;
    public int moves;
    public int difficulty = 1;
    /**
     * Working board that the restart path rebuilds from cellValues, passing each value through a
     * byte cast first.
     */
    public short[][] grid;
    /**
     * Three counters that the restart path in mode 13 always clears together.
     */
    public static int[] bonusCounts = { 0, 0, 0 };
    public int cursorRow;
    public int cursorCol;
    public static boolean hintsEnabled;
    /**
     * Mode 8 sets this back to -1 on every frame it runs.
     */
    public byte pendingAction = -1;
    /**
     * RGB colours passed to setColor; entry 18 is the fill that the language, banner, dialog and
     * sound-prompt screens use as their background.
     */
    public static final int[] palette = { 16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580, 14548992, 2398040, 1074326, 12044388 };
    public static long frameCount;
    public static int animFrame3;
    /**
     * Frames the first mode has shown; it is incremented before the test, so the mode moves on
     * during the 67th frame, when the counter first exceeds 66.
     */
    private static long logoCounter = 0L;
    private static boolean restoreRequested = false;
    public boolean hasHint2;
    public boolean cursorVisible;
    public boolean running = true;
    /**
     * Milliseconds value that is reset to 120000 whenever mode 13 quits to the menu.
     */
    public static long timeLeft = 120000L;
    public static int boardLeft = 10;
    public static int fps = 30;
    public static String[] strings;
    public int frameIndex;
    public int blinkFrame;
    public static int lastKeyCode;
    public static int keyState;
    public static int keyState2;
    public static int repeatCount;
    public static boolean keyLock;
    /**
     * Mode that processState dispatches on; setState changes it everywhere except mode 3, which
     * writes 5 into it directly.
     */
    public static int gameMode;
    /**
     * Mode that was active before the last setState call, used by modes 12, 13 and 14 to know
     * where they came from or where to return.
     */
    public static int heldKey;
    public static int difficultyIndex;
    /**
     * Per-mode frame counter: loading modes step it by 10 up to 100, and mode 14 treats a value of
     * 1 or less as a one-frame banner and larger values as its blink clock.
     */
    public int stateTimer;
    public int timer;
    public static Graphics screenGraphics;
    public static Image boardImage;
    public static Graphics boardGraphics;
    public Image backgroundImage;
    public Image badgeImage;
    /**
     * Bit set of unlocks written by setState(9); bits 0x80 and 0x100 are tested to lock
     * difficulties 3 and 4.
     */
    public static int unlockMask;
    /**
     * Pending unlock notices shown by mode 18; each is cleared when the player confirms it.
     */
    public static int errorCount;
    public static int checkCount;
    /**
     * The statistic arrays below are indexed by difficultyIndex and are only updated for indices 0
     * to 4.
     */
    public int[] attempts;
    public int[] bestScores;
    public int[] buttonHeight;
    public int[] cumulativeTime;
    public int[] totalActions;
    public int[] avgPercent;
    public static byte currentLanguage;
    public static SpriteSheet font;
    public static SpriteSheet smallFont;
    public static SpriteSheet boldFont;
    public static SpriteSheet checkIcon;
    public static Animator cursor;
    public String message;
    public String dialogText;
    public static boolean eraseFlag;
    public static boolean soundOn;
    public static boolean autoMode;
    public static boolean autoPlay;
    public static boolean hasSave;
    public static boolean isSolved;
    public static boolean editMode;
    public static int language;
    public static long elapsedMs;
    public static long lastReleaseTime;
    /**
     * Read as pairs (difficulty, minute limit) by setState(9); a limit of 0 matches any completion
     * time.
     */
    public static final int[] keyActions;
    /**
     * Mode 13 reads the entry at screenId + startLevel + 1; the values 42, 131 and 143 select
     * quit, new game and restart.
     */
    public static int[] keyMap;
    public static int screenId;
    public static int animFrame;
    public static int startLevel;
    public static int cursorPos;
    public static int menuIndex;
    public static boolean isFirstRun;
    /**
     * One-shot redraw flag: setState(17) and setState(5) raise it, and mode 17 draws its dialog
     * once and then clears it.
     */
    public boolean dirty;
    public boolean backdropDirty;
    public int currentScreen;
    public int dragEndX;
    public static int cursorX;
    public static int cursorY;
    public int moveCount;
    /**
     * Sub-state of the win sequence: while it is 7, mode 8 keeps calling updateGame, and once it
     * is 1 the result screen is drawn.
     */
    public static int state;
    public static int mistakeCount;
    public static int boxHeight;
    /**
     * Play time in milliseconds; setState(9) divides it by 1000 to get the seconds it records.
     */
    public static long currentTime;
    public int actionCount;
    /**
     * Divisor for the accuracy percentage in setState(9); setState(12) displays 81 minus this
     * value, so for example 51 shows 30.
     */
    public int maxMoves;
    public int correctCount;
    public boolean animating;
    public boolean autoNotes;
    public static int combo;
    public static int scrollMax;
    public int hintCount2;
    public int counter;
    public static long blinkTick;
    public static int scoreX;
    public static int scoreX2;
    public static int messageX;
    public static int stateHelp;
    public static int listPanelLimit;
    public boolean inputLocked;
    public static SpriteSheet bigFont;
    public static SpriteSheet englishFont;
    public static boolean hasHint;
    public static int dirUp;
    private static boolean isRunning;
    public static char[] charBuffer;
    public static int[] animX;
    public static int[] animY;
    public static int[] animFrames;
    public boolean gameOverShown;
    public boolean helpShown2;
    public static int currentSoundId;
    
    // Runs one frame of the current game state.
    private void processState() {
    // Any exception raised while handling a mode is caught at the bottom and dropped, so a failing
    // frame simply ends.
    try
    {
        switch (gameMode) {
            case 1: {
                loadScreen();
                logoCounter += 1L;
                try {
                    GameScreen.screenGraphics.setColor(0);
                    GameScreen.screenGraphics.fillRect(0, 0, 128, 160);
                    if (backgroundImage == null) {
                        // Loaded on first use and kept in backgroundImage; later, setState(5)
                        // drops it unless the previous mode was 14, 15 or 17.
                        backgroundImage = Image.createImage("/gameloft.png");
                    }
                    GameScreen.screenGraphics.drawImage(backgroundImage, 64 , 80, Graphics.VCENTER | Graphics.HCENTER);
                    
                    if (logoCounter > 66L) {
                        stateTimer = -10;
                        // Goes to language selection (mode 3) with hasHint raised so that mode 3
                        // continues to the sound prompt; in every other case it jumps straight to
                        // mode 4.
                        if (language >= 0 && GloftPSDK.platform == 7 && isSolved) {
                            hasHint = true;
                            setState(3);
                            return;
                        }
                        setState(4);
                        return;
                    }
                    else {
                        stateTimer = -15;
                        return;
                    }
                }
                catch (Exception ex) {
                    // The message is read and discarded; an image load failure only ends this
                    // frame, and the logo is retried on the next one.
                    Exception obj = ex;
                    ex.printStackTrace();
                    ((Throwable)obj).getMessage();
                    return;
                }
            }
            
            case 2: {
                // Loading runs for 10 frames, since stateTimer climbs 0, 10, ... 100 before the
                // menu opens.
                if (stateTimer < 100) {
                    loadScreen();
                    drawNumberPad();
                    stateTimer += 10;
                    return;
                }
                setState(5);
                return;
            }
            
            case 3: {
                if (hasHint) {
                    loadScreen();
                    stateTimer = 0;
                }
                // The 0x80810 mask is the set of key bits that every mode here tests for
                // confirming.
                if ((keyState & 0x80810) != 0x0) {
                    GameScreen.bigFont = null;
                    GameScreen.englishFont = null;
                    GameScreen.smallFont = null;
                    if (hasHint) {
                        hasHint = false;
                        setState(4);
                    }
                    else {
                        // Writes gameMode directly instead of calling setState, so heldKey keeps
                        // its old value and the entry work of setState(5) is skipped.
                        gameMode = 5;
                    }
                    // Takes the chosen language from dirUp and then saves, reloads resources and
                    // reinitialises text, in that order, so the later steps see the new value.
                    language = GameScreen.dirUp;
                    saveData(0);
                    switchResources(0);
                    initLanguage();
                    return;
                }
                drawMenu();
                return;
            }
            
            case 4: {
                loadScreen();
                stateTimer = 0;
                GameScreen.screenGraphics.setColor(GameScreen.palette[18]);
                GameScreen.screenGraphics.setClip(0, 0, 128, 160);
                GameScreen.screenGraphics.fillRect(0, 0, 128, 160);
                GameScreen.smallFont.drawMultilineText(GameScreen.screenGraphics, GameScreen.strings[122], 64, 80, 3);
                drawSoftKeys(GameScreen.screenGraphics, GameScreen.strings[82], GameScreen.strings[81]);
                // Either soft key leaves the prompt, but only the confirm bits turn sound on; this
                // mode never clears soundOn.
                if ((keyState & 0x180810) != 0x0) {
                    if ((keyState & 0x80810) != 0x0) {
                        GameScreen.soundOn = true;
                    }
                    currentSoundId = -1;
                    keyState2 = 0;
                    keyState = 0;
                    // Releases board graphics and the bold font around the switch into loading
                    // mode 2, and then asks for a collection.
                    GameScreen.boardGraphics = null;
                    openScreen(4);
                    setState(2);
                    GameScreen.boldFont = null;
                    System.gc();
                    return;
                }
                break;
            }
            
            case 5: {
                // Frees the board image the first time the menu runs after a game; later frames
                // find it null and skip this.
                if (GameScreen.boardImage != null) {
                    GameScreen.boardImage = null;
                    System.gc();
                }
                tick();
                // tick may already have moved to another mode, in which case the menu must not be
                // drawn over it.
                if (gameMode != 5) {
                    break;
                }
                if (isFirstRun) {
                    drawMenu2();
                    GameScreen.elapsedMs = System.currentTimeMillis() - GameScreen.lastReleaseTime;
                    // Restarts music track 1 once 18 seconds have passed since the last start, or
                    // at once when isPlayerReady(1) reports false.
                    if (GameScreen.elapsedMs < 18000L && isPlayerReady(1)) {
                        break;
                    }
                    playMusic(1);
                    GameScreen.lastReleaseTime = System.currentTimeMillis();
                    break;
                }
                else {
                    enterScreen(screenId, cursorPos);
                    drawScreen();
                    break;
                }
            }
            
            case 6:
            case 11: {
                editMode = true;
                if (stateTimer < 100) {
                    drawNumberPad();
                    // startGame runs on every one of the 10 loading frames, with a flag that tells
                    // mode 6 apart from mode 11.
                    startGame(gameMode == 6);
                    stateTimer += 10;
                    return;
                }
                difficulty = difficultyIndex;
                // Routing: mode 11 goes straight to play unless difficulty 4 is selected;
                // otherwise difficulty 5 plays with sub-state 10, and the rest first show the info
                // screen (mode 12).
                if (gameMode != 6 && difficultyIndex != 4) {
                    setState(7);
                    return;
                }
                if (difficultyIndex == 5) {
                    setState(7);
                    setState3(10);
                    return;
                }
                setState(12);
                break;
            }
            
            case 7: {
                // Exact comparison, so this fires only when 0x80000 is the sole key bit set;
                // updateGame still runs in the same frame.
                if (GameScreen.keyState == 524288 && GameScreen.hasSave) {
                    animFrame = 0;
                    openScreen(15);
                    setState(10);
                }
                updateGame();
                // This check does not exclude the pause check below; if both fire, the later
                // setState decides the mode.
                if (emptyCount == 0) {
                    setState(8);
                }
                if (GameScreen.autoMode && boxHeight != 1 && (GameScreen.keyState & 0x20000) != 0x0 && (boxHeight != 3 || state != 7)) {
                    openScreen(22);
                    setState(10);
                    return;
                }
                break;
            }
            
            case 8: {
                pendingAction = -1;
                // While the finishing animation runs (state 7), only updateGame is called; when it
                // settles to state 1, music 0 starts and the blink clock is reset.
                if (state == 7) {
                    updateGame();
                    if (state == 1) {
                        playMusic(0);
                        GameScreen.blinkTick = 0L;
                    }
                    return;
                }
                if (state == 1) {
                    GameScreen.screenGraphics.setClip(0, 0, 128, 160);
                    GameScreen.screenGraphics.drawImage(GameScreen.boardImage, 0, 0, 20);
                    if (difficultyIndex != 6) {
                        drawSnow(GameScreen.screenGraphics);
                        if (badgeImage == null) {
                            try {
                                badgeImage = Image.createImage("/40.png");
                            }
                            catch (Exception ex2) {}
                        }
                        // Masking with 5 gives 0, 1, 4 or 5, so the badge shows only on frames
                        // with bit 2 set, for example frames 4 to 7 of every 8.
                        if ((GameScreen.frameCount & 0x5L) > 2L) {
                            GameScreen.screenGraphics.drawImage(badgeImage, 64, 80, 3);
                        }
                    }
                    drawInfo();
                    int n = 0;
                    // Bit 3 of frameCount alternates the prompt every 8 frames: with the bit set
                    // the labels are cleared, and without it strings[98] is shown.
                    if ((GameScreen.frameCount & 0xFL) > 7L) {
                        n = 1;
                    }
                    if (n != 0) {
                        drawLabels(null, null, null, false);
                    }
                    else {
                        drawLabels(null, GameScreen.strings[98], null, false);
                    }
                    // Only the 0x810 bits advance here, not the full confirm mask that other modes
                    // use.
                    if ((GameScreen.keyState & 0x810) != 0x0) {
                        isRunning = false;
                        badgeImage = null;
                        System.gc();
                        setState(9);
                        return;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            
            case 9: {
                try {
                    // Difficulty 6 skips the results drawing, and the test below then leaves for
                    // mode 18 on the first frame without waiting for a key.
                    if (difficultyIndex != 6) {
                        updateScroll();
                        drawMessage(backgroundImage, message, GameScreen.scoreX, GameScreen.stateHelp);
                        if (message != null) {
                            // The labels are joined with "^^" markers; language 0 gets one extra
                            // marker before the last label.
                            String s = GameScreen.strings[85] + "^^" + "^^" + GameScreen.strings[118] + "^^";
                            if (language == 0) {
                                s += "^^";
                            }
                            final String string = s + GameScreen.strings[120];
                            GameScreen.smallFont.selectImage(8);
                            GameScreen.smallFont.drawText(GameScreen.screenGraphics, string, 4, 92, 4 | 16);
                            GameScreen.smallFont.selectImage(0);
                        }
                        drawSoftKeys(GameScreen.screenGraphics, null, GameScreen.strings[102]);
                    }
                }
                catch (Exception ex3) {}
                if ((GameScreen.keyState & 0x80810) == 0x0 && difficultyIndex != 6) {
                    return;
                }
                setState(18);
                return;
            }
            
            case 10: {
                // For screen 22 at difficulty 3, a text box is shown instead of the pause menu,
                // and any key returns to play.
                if (screenId == 22 && difficultyIndex == 3) {
                    updateScroll();
                    dialogText = GameScreen.strings[121];
                    drawMessage(GameScreen.boardImage, null, GameScreen.messageX, GameScreen.stateHelp);
                    if (GameScreen.keyState != 0) {
                        setState(7);
                        return;
                    }
                    return;
                }
                else {
                    tick();
                    if (gameMode != 10) {
                        break;
                    }
                    if (screenId == 22) {
                        showStatus();
                    }
                    else if (screenId != 91 && screenId != 96 && screenId != 60 && screenId != 62 && screenId != 85) {
                        drawMenuBox();
                    }
                    else {
                        enterScreen(screenId, cursorPos);
                        drawScreen();
                    }
                    // Leaving mode 10 during tick triggers two collections and resets animFrame3.
                    if (gameMode != 10) {
                        System.gc();
                        System.gc();
                        animFrame3 = 0;
                    }
                    break;
                }
            }
            
            case 12: {
                updateScroll();
                drawMessage(GameScreen.boardImage, message, GameScreen.scoreX2, GameScreen.stateHelp);
                drawSoftKeys(GameScreen.screenGraphics, null, GameScreen.strings[102]);
                if ((keyState & 0x80810) != 0x0) {
                    // heldKey holds the mode that opened this screen; coming from 11 loads record
                    // 2, and any other origin restarts the play timer at zero.
                    if (heldKey == 11) {
                        loadRecord(2);
                    }
                    else {
                        currentTime = 0L;
                    }
                    setState(7);
                    return;
                }
                break;
            }
            
            case 13: {
                // Coming from mode 18 always counts as a new-game confirmation, whatever the
                // keyMap entry holds.
                final boolean special = keyMap[screenId + startLevel + 1] == 131 || heldKey == 18;
                final boolean b = keyMap[screenId + startLevel + 1] == 143;
                int n2;
                if (special) {
                    n2 = 132;
                }
                else if (b) {
                    n2 = 150;
                }
                else {
                    n2 = 169;
                }
                updateScroll();
                dialogText = GameScreen.strings[n2];
                // From mode 18 the dialog is drawn over backgroundImage; otherwise it is drawn
                // over the board image.
                drawMessage((heldKey == 18) ? backgroundImage : GameScreen.boardImage, null, GameScreen.messageX, GameScreen.listPanelLimit);
                drawSoftKeys(GameScreen.screenGraphics, GameScreen.strings[82], GameScreen.strings[81]);
                if ((keyState & 0x80810) != 0x0) {
                    counter = 0;
                    GameScreen.combo = 0;
                    keyState2 = 0;
                    // Quit to menu: setState(5) followed by setState(14) leaves heldKey at 5, and
                    // stateTimer 1 makes mode 14 a one-frame banner that returns to the menu; the
                    // save in setState(14) is skipped because stateTimer is not 100.
                    if (keyMap[screenId + startLevel + 1] == 42) {
                        saveData(2);
                        resetGame();
                        openScreen(4);
                        setState(5);
                        stateTimer = 1;
                        setState(14);
                        if (difficultyIndex >= 7) {
                            startLevel = 2;
                        }
                        releaseMusic(1);
                        GameScreen.timeLeft = 120000L;
                        return;
                    }
                    if (special) {
                        setState(6);
                        return;
                    }
                    if (b) {
                        animating = true;
                        hintCount2 = 4;
                        moves = 0;
                        emptyCount = 0;
                        // Restarts the puzzle in place by copying the starting values back into
                        // grid and recounting the empty cells, so moves starts equal to
                        // emptyCount.
                        for (int i = 0; i < 9; ++i) {
                            for (int j = 0; j < 9; ++j) {
                                if (cellValues[j][i] == 0) {
                                    ++emptyCount;
                                }
                                // The byte cast keeps values 0 to 9 unchanged; any value outside
                                // -128..127 would wrap before it is widened to short.
                                grid[j][i] = (short)(byte)cellValues[j][i];
                            }
                        }
                        bonusCounts[2] = (bonusCounts[1] = (bonusCounts[0] = 0));
                        cursorCol = 0;
                        cursorRow = 0;
                        moves = emptyCount;
                        setCellsAll(false);
                        // Clears every cell mark and then re-marks the cells related to the saved
                        // cursor position before play resumes with sub-state 1.
                        highlightRelated(GameScreen.cursorX, GameScreen.cursorY, true);
                        setState(7);
                        setState3(1);
                        hintCount2 = 4;
                        drawStatus();
                        return;
                    }
                }
                else if ((keyState & 0x100000) != 0x0) {
                    GameScreen.combo = 0;
                    keyState2 = 0;
                    if (heldKey == 18) {
                        setState(5);
                        openScreen(4);
                        stateTimer = 1;
                        setState(14);
                        if (difficultyIndex >= 7) {
                            startLevel = 2;
                        }
                        return;
                    }
                    setState(10);
                    return;
                }
                break;
            }
            
            case 14: {
                // With stateTimer 1 the whole screen is repainted, and with 0 only the band from y
                // 105 down; in both cases the banner hands back to heldKey after this single
                // frame.
                if (stateTimer <= 1) {
                    final int n3 = (stateTimer == 1) ? 0 : 105;
                    GameScreen.screenGraphics.setClip(0, n3, 128, 160 - n3);
                    GameScreen.screenGraphics.setColor(GameScreen.palette[18]);
                    GameScreen.screenGraphics.fillRect(0, 0, 128, 160);
                    GameScreen.smallFont.drawText(GameScreen.screenGraphics, GameScreen.strings[123], 64, 110, 1 | 16);
                    stateTimer = 0;
                    setState(GameScreen.heldKey);
                    GameScreen.keyLock = true;
                }
                else {
                    if (GameScreen.eraseFlag) {
                        cursorVisible = false;
                        drawScreen();
                    }
                    // Later frames repaint only the bottom band, and the board is redrawn first
                    // only when eraseFlag asks for it.
                    GameScreen.screenGraphics.setClip(0, 105, 128, 53 + 2);
                    String str = GameScreen.strings[124];
                    // Splits strings[124] at the first '#': the part after it is used when
                    // animFrame is 60 or 74, and the part before it otherwise.
                    final int index = str.indexOf(35);
                    if (index >= 0) {
                        if (animFrame == 60 || animFrame == 74) {
                            str = str.substring(index + 1);
                        }
                        else {
                            str = str.substring(0, index);
                        }
                    }
                    GameScreen.screenGraphics.setColor(GameScreen.palette[18]);
                    GameScreen.screenGraphics.fillRect(0, 107, 128, 53);
                    // The text is visible on frames where stateTimer % 15 is 8 to 14, that is 7
                    // frames out of every 15.
                    if (stateTimer % 15 > 7) {
                        GameScreen.smallFont.drawText(GameScreen.screenGraphics, str, 64, 110, 1 | 16);
                    }
                    ++stateTimer;
                    // After the counter passes 140 the banner ends: outside edit mode the
                    // background image is released, and currentScreen -1 forces the next screen to
                    // rebuild.
                    if (stateTimer > 140) {
                        if (animFrame == 85 && editMode) {
                            restoreRequested = true;
                            renderBoard();
                        }
                        if (!editMode) {
                            backgroundImage = null;
                        }
                        currentScreen = -1;
                        setState(heldKey);
                        stateTimer = 0;
                        GameScreen.keyLock = true;
                    }
                }
                // Restores the full clip and clears eraseFlag, so the next frame starts from a
                // known drawing state.
                GameScreen.screenGraphics.setClip(0, 0, 128, 160);
                GameScreen.eraseFlag = false;
                return;
            }
            
            case 15: {
                GameScreen.elapsedMs = System.currentTimeMillis() - GameScreen.lastReleaseTime;
                if (GameScreen.elapsedMs >= 18000L || !isPlayerReady(1)) {
                    playMusic(1);
                    GameScreen.lastReleaseTime = System.currentTimeMillis();
                }
                drawDialog(GameScreen.strings[167], GameScreen.strings[102], GameScreen.strings[103], GameScreen.palette[18]);
                if ((keyState & 0x80810) != 0x0) {
                    saveData(3);
                    // Mode -1 has no case in processState, so once it is set, frames fall through
                    // to the default branch and draw nothing.
                    setState(-1);
                }
                if ((keyState & 0x100000) != 0x0) {
                    // The start level chosen on cancel depends on the game mode the host MIDlet
                    // reports: 4 when it reports 1, and 7 otherwise.
                    if (((MoMIDlet)GloftPSDK.instance).getGameMode() == 1) {
                        startLevel = 4;
                    }
                    else {
                        startLevel = 7;
                    }
                    setState(5);
                }
                return;
            }
            
            case 16: {
                switchResources(1);
                drawAbout();
                GameScreen.checkIcon.drawFrameParts(GameScreen.screenGraphics, 75, 126, 159);
                if ((keyState & 0x100000) != 0x0) {
                    // The about screen's animation buffers are released before returning to the
                    // menu.
                    GameScreen.charBuffer = null;
                    GameScreen.animX = null;
                    GameScreen.animY = null;
                    GameScreen.animFrames = null;
                    System.gc();
                    switchResources(0);
                    releaseMusic(1);
                    setState(5);
                    return;
                }
                break;
            }
            
            case 17: {
                GameScreen.elapsedMs = System.currentTimeMillis() - GameScreen.lastReleaseTime;
                if (GameScreen.elapsedMs >= 18000L || !isPlayerReady(1)) {
                    playMusic(1);
                    GameScreen.lastReleaseTime = System.currentTimeMillis();
                }
                String s = null;
                String s1 = null;
                String s2 = null;
                // This local flag shadows the field of the same name; here it means a difficulty
                // is still locked, while this.dirty below is the redraw flag.
                boolean dirty = false;
                if (difficultyIndex == 3 && (unlockMask & 0x80) == 0x0) {
                    dirty = true;
                    s2 = GameScreen.strings[154];
                    s = GameScreen.strings[102];
                }
                else if (difficultyIndex == 4 && (unlockMask & 0x100) == 0x0) {
                    dirty = true;
                    s2 = GameScreen.strings[155];
                    s = GameScreen.strings[102];
                }
                else if (hasHint2) {
                    s2 = GameScreen.strings[156];
                    s = GameScreen.strings[102];
                    s1 = GameScreen.strings[103];
                }
                if (this.dirty) {
                    drawDialog(s2, s, s1, GameScreen.palette[18]);
                    this.dirty = false;
                }
                // A locked difficulty sends either key back to the menu; otherwise confirming
                // clears hasHint2 and enters mode 6, whose guard does not redirect again because
                // gameMode is now 17, not 5.
                if ((keyState & 0x80810) != 0x0) {
                    if (dirty) {
                        setState(5);
                    }
                    else {
                        hasHint2 = false;
                        setState(6);
                    }
                }
                else if ((keyState & 0x100000) != 0x0 && !dirty) {
                    setState(5);
                    return;
                }
                break;
            }
            
            case 18: {
                // Notices are shown one at a time, the error notice first, each until the confirm
                // key clears its counter; the board is reset and saved only when both counters are
                // 0.
                if (errorCount != 0 || checkCount != 0) {
                    GameScreen.screenGraphics.setClip(0, 0, 128, 160);
                    GameScreen.screenGraphics.drawImage(backgroundImage, 0, 0, 20);
                    drawBand(28, 60, 2205126);
                    if (errorCount > 0) {
                        GameScreen.smallFont.drawMultilineText(GameScreen.screenGraphics, GameScreen.strings[157] + ":^^^^" + GameScreen.strings[144] + " " + errorCount, 64, 36, 1 | 16);
                        if ((keyState & 0x80810) != 0x0) {
                            errorCount = 0;
                            if (checkCount > 0) {
                                playMusic(2);
                            }
                        }
                    }
                    else {
                        // strings[57] is used when exactly one item is reported, and strings[58]
                        // for any other count.
                        GameScreen.smallFont.drawMultilineText(GameScreen.screenGraphics, GameScreen.strings[158] + ":^^^^" + ((checkCount == 1) ? GameScreen.strings[57] : GameScreen.strings[58]), 64, 36, 1 | 16);
                        if ((keyState & 0x80810) != 0x0) {
                            checkCount = 0;
                        }
                    }
                    drawSnow(GameScreen.screenGraphics);
                    drawHudBars(1);
                    drawSoftKeys(GameScreen.screenGraphics, null, GameScreen.strings[102]);
                    return;
                }
                resetGame();
                saveData(2);
                if (difficultyIndex == 5) {
                    setState(5);
                    stateTimer = 1;
                    setState(14);
                    openScreen(4);
                    if (difficultyIndex >= 7) {
                        startLevel = 2;
                    }
                }
                else {
                    // All difficulties other than 5 continue to the confirmation dialog, which
                    // sees heldKey 18 and treats confirm as a new game.
                    setState(13);
                }
                return;
            }
            
            default:
                return;
        }
    }
    catch (Exception ex4) {}
    }
    
    /**
     * Runs entry work for newState, mostly based on the still-current gameMode, and then records
     * the old mode in heldKey and stores the new one; a case that returns early skips that final
     * bookkeeping.
     */
    public final void setState(final int newState) {
        switch (newState) {
            case 5:
                editMode = false;
                dirty = true;
                keyLock = true;
                GameScreen.smallFont.selectImage(0);
                if (gameMode != 15 && gameMode != 14 && gameMode != 17) {
                    backgroundImage = null;
                }
                if (gameMode == 16) {
                    isFirstRun = true;
                }
                break;
            case 6:
                // From the menu, a pending hint or a locked difficulty 3 or 4 redirects to notice
                // mode 17; the nested call records heldKey 5, and this call returns at once.
                // Otherwise control falls through into case 11.
                if (gameMode == 5 && ((hasHint2 && difficultyIndex <= 4) || (difficultyIndex == 3 && (unlockMask & 0x80) == 0x0) || (difficultyIndex == 4 && (unlockMask & 0x100) == 0x0))) {
                    setState(17);
                    return;
                }
            // Shared entry for both loading modes: music 3 plays unless screen 15 is open, and
            // both timers restart at 0.
            case 11:
                if (screenId != 15) {
                    playMusic(3);
                }
                stateTimer = 0;
                timer = 0;
                break;
            case 7:
                isFirstRun = false;
                screenId = -1;
                drawStatus();
                combo = 0;
                autoNotes = true;
                break;
            case 8:
                autoPlay = false;
                timer = 0;
                hintCount2 = 4;
                // Difficulty 6 marks every cell and skips the finishing animation (sub-state 1);
                // the others unmark the cursor's related cells and start sub-state 7, which mode 8
                // waits on.
                if (difficultyIndex == 6) {
                    setCellsAll(true);
                    setState3(1);
                }
                else {
                    highlightRelated(GameScreen.cursorX, GameScreen.cursorY, false);
                    boxHeight = 3;
                    setState3(7);
                }
                GameScreen.cursorY = 0;
                GameScreen.cursorX = 0;
                drawLabels(null, null, null, false);
                break;
            case 9:
                // Completion time in whole seconds; for example, 95400 ms becomes 95.
                final int n = (int)(GameScreen.currentTime / 1000L);
                for (int i = 0; i < GameScreen.keyActions.length / 2; ++i) {
                    int n2 = 0;
                    if (difficultyIndex == GameScreen.keyActions[2 * i] && (n < GameScreen.keyActions[2 * i + 1] * 60 || GameScreen.keyActions[2 * i + 1] == 0)) {
                        n2 = 1;
                    }
                    // Pair i sets bit i + 4, so pair 0 sets 0x10 and pair 3 sets 0x80; a bit that
                    // is already set raises no notice again.
                    if (n2 != 0 && (GameScreen.unlockMask & 1 << i + 5 - 1) == 0x0) {
                        GameScreen.unlockMask |= 1 << i + 5 - 1;
                        // The last two pairs report through checkCount as i - 2 and all others
                        // through errorCount as i + 5, and a later match overwrites an earlier
                        // value.
                        if (i < GameScreen.keyActions.length / 2 - 2) {
                            errorCount = i + 5;
                        }
                        else {
                            checkCount = i + 5 - 7;
                        }
                    }
                }
                if (difficultyIndex <= 4) {
                    // Stores the lowest time, or the first time when this difficulty has no
                    // attempts recorded yet.
                    if (n < this.bestScores[difficultyIndex] || this.attempts[difficultyIndex] == 0) {
                        this.bestScores[difficultyIndex] = n;
                    }
                    final int[] buttonHeight = this.buttonHeight;
                    final int difficulty2 = difficultyIndex;
                    // Both totals receive the same seconds value.
                    buttonHeight[difficulty2] += n;
                    final int[] cumulativeTime = this.cumulativeTime;
                    final int difficulty3 = difficultyIndex;
                    cumulativeTime[difficulty3] += n;
                    final int[] attempts = this.attempts;
                    final int difficulty4 = difficultyIndex;
                    ++attempts[difficulty4];
                    final int[] totalActions = this.totalActions;
                    final int difficulty5 = difficultyIndex;
                    totalActions[difficulty5] += this.actionCount;
                    // Running average of the accuracy: with an old average of 80, a second attempt
                    // and a new score of 60, the result is (80 * 1 + 60) / 2 = 70.
                    if (this.maxMoves != 0) {
                        final int[] avgPercent = this.avgPercent;
                        final int difficulty6 = difficultyIndex;
                        int[] array2;
                        final int[] array = array2 = avgPercent;
                        final int difficulty7 = difficultyIndex;
                        array2[difficulty6] = (array[difficulty7] * (this.attempts[difficulty7] - 1) + this.correctCount * 100 / this.maxMoves) / this.attempts[difficultyIndex];
                    }
                    this.hasHint2 = false;
                    this.emptyCount = 0;
                    // Builds the result text of time, action count and accuracy percentage
                    // separated by "^^" markers, with space padding before the numbers in language
                    // 1.
                    this.message = "^^";
                    this.message = this.message + formatTime(GameScreen.currentTime / 1000L) + "^^^^";
                    String s = "";
                    if (language == 1) {
                        s = "            ";
                    }
                    this.message = this.message + s + this.actionCount + "^^^^";
                    if (language == 1) {
                        s = "         ";
                    }
                    this.message = this.message + s + this.correctCount * 100 / this.maxMoves + "%";
                    // Picks one of five texts starting at label 86 to follow label 78.
                    this.dialogText = getLabel(78) + getLabel(86 + randomBelow(5));
                }
                else {
                    // Difficulties above 4 show no statistics, only strings[146].
                    this.message = null;
                    this.dialogText = GameScreen.strings[146];
                }
                // Saves after the statistics and unlock bits have been updated, so both are
                // stored.
                saveData(1);
                break;
            case 10:
                dirty = true;
                backdropDirty = true;
                break;
            case 12:
                isFirstRun = false;
                screenId = -1;
                if (difficultyIndex == 4) {
                    combo = 0;
                    dialogText = GameScreen.strings[130];
                }
                else {
                    // Inserts the score after the first colon: "Score: pts" becomes "Score: 120
                    // pts"; with no colon, indexOf gives -1 and the score goes in front.
                    final int index = GameScreen.strings[69].indexOf(":");
                    dialogText = GameScreen.strings[69].substring(0, index + 1) + " " + this.score + GameScreen.strings[69].substring(index + 1);
                }
                this.message = getLabel(70) + ":^^" + getLabel(54 + difficultyIndex) + "^^" + getLabel(72) + ":^^" + (81 - this.maxMoves) + "^^" + getLabel(74) + ":^^" + GameScreen.mistakeCount;
                break;
            case 14:
                // With difficultyIndex 14 the call returns here and gameMode does not change at
                // all.
                if (difficultyIndex == 14) {
                    return;
                }
                // Saves and releases music only when the banner starts right after a completed
                // 100-step loading count.
                if (stateTimer == 100) {
                    saveData(0);
                    releaseMusic(1);
                    break;
                }
                break;
            case 16:
                gameOverShown = false;
                helpShown2 = false;
                isFirstRun = false;
                playMusic(3);
                break;
            case 17:
                dirty = true;
                break;
            case 18:
                isFirstRun = false;
                if (errorCount != 0 || checkCount != 0) {
                    playMusic(2);
                    break;
                }
                break;
            default:
                break;
        }
        // Bookkeeping common to all states that did not return early.
        inputLocked = false;
        animFrame3 = 0;
        // The previous mode must be captured before gameMode is overwritten, or returning modes
        // would go back to themselves.
        heldKey = gameMode;
        gameMode = newState;
        // Mode 10 keeps combo and scrollMax, so the pause menu can preserve them; every other mode
        // resets both.
        if (newState != 10) {
            combo = 0;
            GameScreen.scrollMax = 0;
        }
    }
    
    /**
     * Replaces the main font with the file for the given language, then reapplies font settings
     * using the running flag.
     */
    public final void loadFont(final byte currentLanguage) {
        GameScreen.currentLanguage = currentLanguage;
        GameScreen.font = null;
        (GameScreen.font = new SpriteSheet()).loadFont("/font_01_0" + ((GameScreen.currentLanguage + 6 - 1) % 6 + 1), false);
        applyFontSettings(running);
    }
}
