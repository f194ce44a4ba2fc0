/*
 * Runs the menu layer of a Sudoku game canvas. It turns one key press per tick into movement, a
 * screen action or navigation, and it builds the text shown on info screens. Each screen is
 * described by a packed int table (status). The header at the screen index holds the parent screen
 * and item; the entries that follow hold an action, a next screen, a parameter and an option list.
 * tick reads that table through the static screenId, startLevel and cursorPos, then calls advance
 * or handleKey to move between screens. enterScreen fills keyText, footerString, menuItems and
 * scrollMax. Methods report redraw needs by setting dirtyCells and backdropDirty rather than
 * painting.
 */
import com.mbizglobal.MoMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A GameCanvas whose public and static fields are shared state. The methods below change that
 * state, and other methods of the class read it.
 */
public final class SudokuCanvas extends GameCanvas implements Runnable {
    /**
     * Player digits indexed [column][row]; the hint code treats a value above zero as a filled
     * cell.
     */
    public int[][] cellValues;
    public int[][] cellNotes;
    public int score = 0;
    public int boardMode;
    public int level = 1;
    /**
     * Read in place of cellValues when boardMode is not zero, for example when the hint code looks
     * for an empty cell.
     */
    public short[][] grid;
    public static int[] bonusCounts = {0, 0, 0};
    public int frame;
    public byte lastChoice = -1;
    public static final int[] palette = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
            6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
            14548992, 2398040, 1074326, 12044388};
    /**
     * Set back to zero when a hint screen key is handled or a hint is refused.
     */
    public static int messageTimer;
    public boolean hasSavedGame;
    public boolean inputChanged;
    public boolean layoutChanged;
    public boolean running = true;
    public static int spacing = 10;
    /**
     * Loaded on demand by tick when null and indexed by fixed text ids throughout.
     */
    public static String[] strings;
    public int menuTop;
    public int loadState;
    /**
     * Key bit mask for the current tick; tick acts only when at most one bit is set.
     */
    public static int keyState;
    /**
     * Second key mask, read only to scroll long texts by changing combo.
     */
    public static int keyState2;
    public static int gameMode;
    public static int difficulty;
    public int stateTimer;
    public static Graphics boardGraphics;
    public Image backgroundImage;
    public static int unlockMask;
    public int[] bestTimes;
    public int[] attempts;
    public int[] bestScores;
    public int[] buttonHeight;
    public int[] labelX;
    public int[] labelY;
    public int[] avgPercent;
    public byte dirX;
    public byte blinkPhase;
    public static byte currentLanguage;
    public byte dirMode;
    public static ImageSet images;
    public static BoardCursor cursor;
    public static boolean eraseFlag;
    public static boolean soundOn;
    public static boolean hintsEnabled2;
    public static boolean canInteract;
    public static boolean autoMode;
    public static boolean autoPlay;
    public static boolean hasSave;
    public static boolean editMode;
    public static int errorCode;
    public static int language;
    public static boolean boldText;
    /**
     * Screen table. Header word at a screen index: bits 8-15 are the parent screen and bits 16 and
     * up are the parent item, and a header of zero means the screen has no entries. The entry
     * words come after the header, and the top byte of an entry indexes an option list whose first
     * word is the option count.
     */
    public static int[] status;
    /**
     * Index of the current screen's header in status; its entries start at screenId + 1.
     */
    public static int screenId;
    public static int animFrame;
    /**
     * Selected entry within the current screen, kept in 0..itemCount-1 by modular stepping.
     */
    public static int startLevel;
    /**
     * Selected option within the current entry's option list, wrapped modulo that list's count.
     */
    public static int cursorPos;
    public static int itemCount;
    public boolean animating;
    public static boolean loadingShown;
    public String keyText;
    public String footerString;
    public String[] menuItems;
    public String[] infoLines;
    public boolean dirtyCells;
    public boolean backdropDirty;
    /**
     * Screen and sub-page last built by enterScreen; setting currentScreen to -1 forces the next
     * call to rebuild.
     */
    public int currentScreen;
    public int currentSub;
    public static int cursorX;
    public static int cursorY;
    public int moveCount;
    public short[] columnX;
    public short[] rowY;
    public static int state;
    public int themeIndex;
    /**
     * Hint currency; a hint is bought only if paying its cost leaves this at zero or more.
     */
    public static int hintPoints;
    /**
     * Hint type chosen on screen 22, equal to the selected item plus one (1 to 3).
     */
    public static int boxHeight;
    public int hintCount;
    public boolean restartPending;
    public boolean startAnimation;
    /**
     * Scroll offset for long texts, moved in steps of 20 and reset to zero whenever a screen is
     * built.
     */
    public static int combo;
    /**
     * Upper limit for combo; zero disables scrolling.
     */
    public static int scrollMax;
    public static boolean resumePending;
    public int hintCount2;
    public int counter;
    public String errorMessage;
    public int hintTimer;
    public static long elapsedTime;
    public boolean inputLocked;
    public static int currentSoundId;

    /**
     * Handles at most one key per call for the current menu screen. Option keys cycle cursorPos,
     * item keys cycle startLevel, and scroll keys move combo. The confirm mask runs the per-screen
     * action and then goes to the entry's next screen, and the back mask undoes previews and
     * returns to the parent. Nothing happens until loadingShown is set.
     */
    public final void tick() {
        if (!loadingShown) {
            return;
        }
        // Text is loaded on the first tick that needs it, so every later strings[...] lookup
        // depends on this step.
        if (strings == null) {
            loadState = -1;
            loadTextPage(0);
            initTextLayout();
        }
        computeLimit();
        // react only when exactly one key bit is set
        if (itemCount != 0 && (keyState & keyState - 1) == 0) {
            int optionList;
            // The entry's top byte points to an option list. If the top byte is 5, for example,
            // the count is status[5]. A zero or negative top byte means the entry has no options.
            int optionCount = (optionList = status[screenId + startLevel + 1] >> 24) > 0 ? status[optionList] : 0;
            if (screenId == 22 && (keyState & 0x4103) != 0) {
                messageTimer = 0;
                inputLocked = false;
            }
            // Only keys that can change the view mark it for redraw: option keys when options
            // exist, item keys otherwise.
            if (optionCount > 0 && (keyState & 0x140c) != 0 || optionCount == 0 && itemCount > 0 && (keyState & 0x4103) != 0) {
                dirtyCells = true;
                inputChanged = true;
            }
            if (optionCount > 0) {
                if ((keyState & 0x404) != 0) {
                    // Adding optionCount - 1 steps back without going negative; with 3 options, 0
                    // becomes 2.
                    cursorPos = (cursorPos + optionCount - 1) % optionCount;
                    // On these preview screens, changing the option restarts state 14 with a zero
                    // timer so the new choice is shown at once.
                    if (screenId == 74 || screenId == 62 || screenId == 85) {
                        stateTimer = 0;
                        setState(14);
                    }
                } else if ((keyState & 0x1008) != 0) {
                    cursorPos = (cursorPos + 1) % optionCount;
                    if (screenId == 74 || screenId == 62 || screenId == 85) {
                        stateTimer = 0;
                        setState(14);
                    }
                }
            }
            // Scrolling uses keyState2 and is independent of item selection; each step moves 20
            // units.
            if (scrollMax > 0) {
                if ((keyState2 & 0x101) != 0 && combo > 0) {
                    combo -= 20;
                    dirtyCells = true;
                }
                if ((keyState2 & 0x4002) != 0 && combo < scrollMax) {
                    combo += 20;
                    dirtyCells = true;
                }
            }
            if ((keyState & 0x101) != 0) {
                // On screen 15 some items are skipped by difficulty. With difficulty 5, stepping
                // back from item 3 lands on 1 and then wraps to 0, so items 1 and 2 are hidden.
                // With difficulty 6, item 3 steps to 1, hiding item 2.
                if (screenId == 15) {
                    if (startLevel == 3 && difficulty == 5) {
                        startLevel -= 2;
                    } else if (startLevel == 3 && difficulty == 6 || !hasSavedGame && screenId == 4 && startLevel == 0) {
                        startLevel--;
                    }
                }
                // Same wrap as the option cursor; with 4 items, item 0 steps back to 3.
                startLevel = (startLevel + itemCount - 1) % itemCount;
                errorCode = 0;
            } else if ((keyState & 0x4002) != 0) {
                if (screenId == 15) {
                    // Forward mirror of the skip above. With difficulty 5, item 0 becomes 2 and
                    // then 3; with difficulty 6, item 1 becomes 2 and then 3.
                    if (startLevel == 0 && difficulty == 5) {
                        startLevel += 2;
                    } else if (startLevel == 1 && difficulty == 6 || !hasSavedGame && screenId == 4 && startLevel == itemCount - 2) {
                        startLevel++;
                    }
                }
                startLevel = (startLevel + 1) % itemCount;
                errorCode = 0;
            }
            if ((keyState & 0x80810) != 0) {
                // A screen with an empty header has no entries to act on, so confirm goes to the
                // screen held in animFrame.
                if (status[screenId] == 0) {
                    handleKey(animFrame);
                    return;
                }
                // entry layout: bits 0-7 action, 8-15 next screen, 16-23 parameter
                int nextScreen = (status[screenId + startLevel + 1] & 0xff00) >> 8;
                int param = (status[screenId + startLevel + 1] & 0xff0000) >> 16;
                int action = status[screenId + startLevel + 1] & 0xff;
                switch (screenId) {
                    // Language screen: the item index is the language. Settings are saved and
                    // texts reloaded only when it changes.
                    case 1:
                        if (startLevel != language) {
                            language = startLevel;
                            saveRecord(0);
                            loadTextPage(0);
                            refreshTexts();
                        }
                        break;
                    case 4:
                        // Actions 65 and 106 do not break, so the later action checks still run,
                        // but none of them match these codes.
                        if (action == 65) {
                            difficulty = 1;
                            setState(11);
                            resumePending = true;
                        }
                        if (action == 106 && ((MoMIDlet) GloftPSDK.midlet).getGameMode() == 1) {
                            difficulty = 5;
                            setState(6);
                            startAnimation = true;
                            combo = 0;
                        }
                        if (action == 66) {
                            currentScreen = -1;
                            break;
                        }
                        if (action == 59) {
                            setState(16);
                            break;
                        }
                        if (action == 50) {
                            setState(15);
                            break;
                        }
                        // Each portal action stops music and sets sdkActive before handing control
                        // to the portal.
                        if (action == 49) {
                            stopMusic();
                            GloftPSDK.sdkActive = true;
                            GloftPSDK.portal.show(7);
                            break;
                        }
                        if (action == 47) {
                            stopMusic();
                            GloftPSDK.sdkActive = true;
                            GloftPSDK.portal.start();
                            break;
                        }
                        if (action == 48) {
                            stopMusic();
                            GloftPSDK.sdkActive = true;
                            GloftPSDK.portal.show(2);
                        }
                        break;
                    case 15:
                        if (action == 63) {
                            setState(7);
                            combo = 0;
                            break;
                        }
                        // Actions 42, 131 and 143 open state 13, but 131 does so only when
                        // getGameMode() returns 1. Action 136 toggles sound and releases the
                        // playing track.
                        if (action != 42 && action != 131 && action != 143) {
                            if (action == 136) {
                                soundOn = !soundOn;
                                dirtyCells = true;
                                releaseMusic(currentSoundId);
                            }
                            break;
                        }
                        if (((MoMIDlet) GloftPSDK.midlet).getGameMode() != 1 && action == 131) {
                            break;
                        }
                        combo = 0;
                        setState(13);
                        break;
                    case 22:
                        {
                            // Hint purchase. Item 0 costs 2, item 1 costs 4 and item 2 costs 10. A
                            // refused purchase sets errorCode (-1 for a filled cell with item 0,
                            // -2 for too few points) and returns without charging.
                            combo = 0;
                            int cost = startLevel == 2 ? 10 : (startLevel + 1) * 2;
                            if (hintPoints - cost >= 0) {
                                if (startLevel == 0 && cellValues[cursorX][cursorY] > 0) {
                                    errorCode = -1;
                                    inputLocked = false;
                                    messageTimer = 0;
                                    return;
                                }
                                hintPoints -= cost;
                                hintCount++;
                                boxHeight = startLevel + 1;
                                // Type 2 fills a random empty cell. The scan starts at a random
                                // index and walks forward, wrapping from 80 to 0. Cell 40, for
                                // example, maps to column 4 and row 4. Clearing and resetting the
                                // cell before moving the cursor sprite lets the later state show
                                // the answer there.
                                if (boxHeight == 2) {
                                    elapsedTime = 0L;
                                    highlightRelated(cursorX, cursorY, false);
                                    int cell;
                                    for (cell = randomBelow(81); (boardMode == 0 ? cellValues[cell % 9][cell / 9]
                                            : (int) grid[cell % 9][cell / 9]) > 0; cell = (cell + 1) % 81) {
                                        // walk to the next empty cell
                                    }
                                    hintCount2 = 4;
                                    cursorX = cell % 9;
                                    cursorY = cell / 9;
                                    setCell(cursorX, cursorY, 0);
                                    resetCell(cursorX, cursorY);
                                    cursor.setOrigin(columnX[cursorX], rowY[cursorY]);
                                    setState3(7);
                                    showSprite(0, true);
                                } else {
                                    // Types 1 and 3 start a 40-tick hint timer instead.
                                    hintTimer = 40;
                                }
                                // Type 1 spells out the candidate digits for the cursor cell and
                                // returns early. Candidates are read at indices 1 to 9, so the
                                // array must have at least ten slots.
                                if (boxHeight == 1) {
                                    byte[] candidates = getCandidates(cursorX, cursorY);
                                    errorMessage = "";
                                    int nonZero = 0;
                                    for (int digit = 1; digit <= 9; digit++) {
                                        if (candidates[digit] != 0) {
                                            nonZero++;
                                        }
                                    }
                                    // With no candidates, the message starts with the cell's note
                                    // value instead of a digit list.
                                    if (nonZero == 0) {
                                        errorMessage = new StringBuffer().append(errorMessage).append(cellNotes[cursorX][cursorY]).toString();
                                    } else {
                                        int listed = 0;
                                        for (int digit = 1; digit <= 9; digit++) {
                                            if (candidates[digit] != 0) {
                                                // Before the last of several digits a joining word,
                                                // strings[135], is inserted, and with three or more
                                                // it goes after a "^^" break. Candidates 3, 5 and 7
                                                // give "3, 5^^" + strings[135] + " 7", while 4 and 9
                                                // give "4 " + strings[135] + " 9".
                                                if (++listed == nonZero && nonZero > 1) {
                                                    if (nonZero > 2) {
                                                        errorMessage = new StringBuffer().append(errorMessage).append("^^").toString();
                                                        errorMessage = new StringBuffer().append(errorMessage).append(strings[135]).toString();
                                                    } else {
                                                        errorMessage = new StringBuffer().append(errorMessage).append(" ").append(strings[135]).toString();
                                                    }
                                                }
                                                if (listed == 1) {
                                                    errorMessage = new StringBuffer().append(errorMessage).append(digit).toString();
                                                } else {
                                                    errorMessage = new StringBuffer().append(errorMessage).append(listed == nonZero ? " " : ", ").append(digit).toString();
                                                }
                                            }
                                        }
                                    }
                                    // The closing text differs between one candidate
                                    // (strings[161]) and several (strings[80]).
                                    if (nonZero > 1) {
                                        errorMessage = new StringBuffer().append(errorMessage).append(strings[80]).toString();
                                    } else {
                                        errorMessage = new StringBuffer().append(errorMessage).append(strings[161]).toString();
                                    }
                                    hintCount2 = 4;
                                    showSprite(dirX == 2 ? 8 : 9, true);
                                    setState3(3);
                                    playMusic(2);
                                    setState(7);
                                    return;
                                }
                                // Type 3 rewinds the board. The cursor returns to the corner, the
                                // move count and save/auto flags are cleared, and the board is
                                // redrawn.
                                counter = 0;
                                if (boxHeight == 3) {
                                    moveCount = 0;
                                    highlightRelated(cursorX, cursorY, false);
                                    cursorY = 0;
                                    cursorX = 0;
                                    hasSave = false;
                                    autoMode = false;
                                    autoPlay = false;
                                    setState3(7);
                                    renderBoard();
                                }
                                // Type 1 has already returned, so this plays track 3 for type 2
                                // and track 4 for type 3.
                                if (boxHeight > 0) {
                                    playMusic(2 + boxHeight - 1);
                                }
                                setState(7);
                                break;
                            }
                            errorCode = -2;
                            inputLocked = false;
                            messageTimer = 0;
                            return;
                        }
                    case 26:
                        // The entry's parameter byte (bits 16-23) becomes the difficulty.
                        difficulty = param;
                        setState(6);
                        combo = 0;
                        break;
                    case 44:
                    case 53:
                        // Clearing currentScreen forces the next enterScreen call to rebuild even
                        // if the screen is unchanged. Action 63 does not break, so the later
                        // action checks still run.
                        currentScreen = -1;
                        if (action == 63) {
                            setState(7);
                            combo = 0;
                        }
                        if (action != 67 && action != 128) {
                            if (action == 136) {
                                soundOn = !soundOn;
                                dirtyCells = true;
                                releaseMusic(currentSoundId);
                            }
                        } else {
                            stateTimer = 1;
                            setState(14);
                        }
                        if (state == 3 && dirX == 0 && hintCount2 == 4) {
                            setState3(1);
                        }
                        break;
                    case 60:
                        {
                            // The chosen option becomes dirX, and the sprite depends on it while
                            // state is 3. Option 0 returns to state-3 phase 1 when hintCount2 is
                            // 4, and otherwise shows sprite 9. Option 1 also shows 9, and option 2
                            // shows 8.
                            dirX = (byte) cursorPos;
                            advance();
                            int spriteId = 0;
                            if (state == 3) {
                                switch (dirX) {
                                    case 0:
                                        if (state == 3) {
                                            if (hintCount2 == 4) {
                                                setState3(1);
                                                break;
                                            }
                                            spriteId = 9;
                                        }
                                        break;
                                    case 1:
                                        spriteId = 9;
                                        break;
                                    case 2:
                                        spriteId = 8;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            showSprite(spriteId, true);
                            stateTimer = 100;
                            setState(14);
                            break;
                        }
                    case 62:
                        // In edit mode the board is redrawn at once so the chosen style shows,
                        // keeping the related-cell highlight unless state is 10.
                        currentLanguage = (byte) cursorPos;
                        if (editMode) {
                            drawBoard(false);
                            if (state != 10) {
                                highlightRelated(cursorX, cursorY, true);
                            }
                        }
                        advance();
                        stateTimer = 100;
                        setState(14);
                        break;
                    case 71:
                        // Item 0 clears dirMode, saves and leaves; any other item replays state 14
                        // with a one-tick timer.
                        if (startLevel == 0) {
                            dirMode = 0;
                            saveRecord(0);
                            advance();
                            break;
                        }
                        stateTimer = 1;
                        setState(14);
                        break;
                    case 74:
                        // A theme applies only when bit currentSub of unlockMask is set. dirMode
                        // counts from 1 and themeIndex from 0.
                        if ((1 << currentSub & unlockMask) != 0) {
                            dirMode = (byte) (cursorPos + 1);
                            themeIndex = dirMode - 1;
                            advance();
                            stateTimer = 100;
                            setState(14);
                            eraseFlag = true;
                        }
                        break;
                    case 85:
                        blinkPhase = (byte) cursorPos;
                        layoutChanged = true;
                        // Layout options at multiples of 3 use the three-image layout; all others
                        // use the two-image one.
                        running = blinkPhase % 3 == 0;
                        applyLayout(running);
                        advance();
                        stateTimer = 100;
                        setState(14);
                        break;
                    case 91:
                        // In both toggles option 0 means on; the choice is saved before leaving.
                        hintsEnabled2 = cursorPos == 0;
                        saveRecord(0);
                        advance();
                        stateTimer = 100;
                        setState(14);
                        break;
                    case 96:
                        canInteract = cursorPos == 0;
                        if (canInteract) {
                            restartPending = true;
                        }
                        saveRecord(0);
                        advance();
                        stateTimer = 100;
                        setState(14);
                        break;
                    default:
                        break;
                }
                // This runs only for cases that do not return. A next screen of 1 sets gameMode 3
                // instead of navigating.
                if (nextScreen != 0) {
                    if (nextScreen == 1) {
                        gameMode = 3;
                        return;
                    }
                    handleKey(nextScreen);
                    return;
                }
            } else if ((keyState & 0x100000) != 0) {
                if (screenId == 62 && currentLanguage != cursorPos) {
                    applyStyle(currentLanguage);
                }
                if (screenId == 74 || (screenId == 85 || screenId == 62) && !editMode) {
                    backgroundImage = null;
                }
                if (screenId == 85) {
                    applyLayout(running);
                }
                if (screenId == 62 || screenId == 60 || screenId == 74 || screenId == 85 || screenId == 36 ||
                        screenId == 91 || screenId == 96) {
                    releaseMusic(currentSoundId);
                }
                advance();
            }
        }
    }

    /**
     * Reloads the image set for one of two layouts: three slots holding ids 8, 9 and 10, or two
     * slots holding 8 and 15. boldText is true only while loadImage runs.
     */
    public final void applyLayout(boolean layout) {
        if (layout) {
            images.resetImages(3);
            images.setImageId(0, 8);
            images.setImageId(1, 9);
            images.setImageId(2, 10);
        } else {
            images.resetImages(2);
            images.setImageId(1, 15);
            images.setImageId(0, 8);
        }
        boldText = true;
        images.loadImage(-1, 0, -1, -1);
        boldText = false;
    }

    /**
     * Leaves the current screen. Screen 1 goes to 44, and screen 44 goes to 4 or 15 depending on
     * whether gameMode is 5. Screens 15 and 22 return to game state 7. Any other screen goes to
     * the parent stored in its header. The final flags always force a full redraw.
     */
    public final void advance() {
        // The board graphics are dropped after these info and preview screens, except when
        // gameMode is 10.
        if (gameMode != 10 && (screenId == 36 || screenId == 60 || screenId == 62)) {
            boardGraphics = null;
        }
        if (screenId == 44) {
            handleKey(gameMode == 5 ? 4 : 15);
            // The item is set after handleKey, so it overrides whatever selection the new screen
            // started with.
            startLevel = gameMode == 5 ? 1 : 3;
        }
        if (screenId == 1) {
            handleKey(44);
        } else if (screenId != 15 && screenId != 22) {
            // return to the parent screen stored in the entry
            if (status[screenId] >> 8 != 0) {
                int parent;
                // A header of 0x00022C00, for example, gives parent 44 and item 2. In edit mode
                // parent 44 is replaced by 53.
                if ((parent = status[screenId] >> 8 & 0xff) == 44 && editMode) {
                    parent = 53;
                }
                int parentItem = status[screenId] >> 16;
                handleKey(parent);
                startLevel = parentItem;
            }
        } else {
            setState(7);
            animFrame = 0;
        }
        dirtyCells = true;
        backdropDirty = true;
    }

    /**
     * Formats seconds as zero-padded minutes and seconds; 125 becomes "02:05". From 1000 minutes
     * on it returns "999+", except on screen 36, which shows the full minutes.
     */
    public final String formatTime(long totalSeconds) {
        int minutes = (int) (totalSeconds / (long) 60);
        int seconds = (int) (totalSeconds % (long) 60);
        if (minutes >= 1000 && screenId != 36) {
            return "999+";
        }
        String s = minutes < 10 ? "0" : "";
        s = new StringBuffer().append(s).append(minutes).append(":").toString();
        s = new StringBuffer().append(s).append(seconds < 10 ? "0" : "").toString();
        return new StringBuffer().append(s).append(seconds).toString();
    }

    /**
     * Builds the texts and scroll limit for a screen and sub-page, and does nothing if both are
     * unchanged. Passing -1 clears the current screen without building anything.
     */
    public final void enterScreen(int screen, int sub) {
        if (currentScreen == screen && sub == currentSub) {
            return;
        }
        if (screen != -1) {
            // Only the text and statistics screens are marked as animating.
            animating = screen == 60 || screen == 36 || screen == 91 || screen == 96;
            switch (screen) {
            case 60:
                keyText = strings[127];
                footerString = strings[110 + sub];
                if (sub == 0) {
                    menuItems = new String[]{strings[60]};
                } else if (sub == 1) {
                    menuItems = new String[]{strings[61]};
                } else if (sub == 2) {
                    menuItems = new String[]{strings[62]};
                }
                combo = 0;
                // a line ends after each "^^" pair
                int lines = 1;
                int caretRun = 0;
                for (int pos = 0; pos < menuItems[0].length(); pos++) {
                    if (caretRun == 2) {
                        lines += 1;
                    }
                    if (menuItems[0].charAt(pos) == '^') {
                        caretRun = caretRun == 0 ? 1 : 2;
                    } else {
                        caretRun = 0;
                    }
                }
                // Six lines fit. Extra lines are rounded up to an even count at 10 units each: 9
                // lines give 40, and 8 lines give 20.
                if (lines > 6) {
                    scrollMax = 10 * (lines - 6 + (lines - 6) % 2);
                } else {
                    scrollMax = 0;
                }
                break;
            case 62:
                keyText = strings[125];
                // The footer adds a letter from the sub-page: sub 0 gives 'A', sub 1 gives 'B'.
                footerString = new StringBuffer().append(strings[84]).append(' ').append((char) (65 + sub)).toString();
                menuItems = null;
                scrollMax = 0;
                combo = 0;
                break;
            case 74:
                keyText = strings[105];
                footerString = new StringBuffer().append(strings[144]).append(" ").append(sub + 1).toString();
                menuItems = null;
                scrollMax = 0;
                combo = 0;
                break;
            case 85:
                keyText = strings[126];
                footerString = new StringBuffer().append(strings[129]).append(" ").append(sub + 1).toString();
                menuItems = null;
                scrollMax = 0;
                combo = 0;
                break;
            case 36:
                // Statistics page for one mode, with seven labels and seven values. The average
                // divides labelX by attempts and shows zero when there are no attempts. A best
                // score of zero shows strings[108] instead of a time. With 14 rows, scrollMax is
                // always 80.
                infoLines = new String[7];
                keyText = strings[66];
                footerString = strings[54 + sub];
                menuItems = new String[]{strings[114], strings[115], strings[116], strings[117], strings[118],
                        strings[119], strings[120]};
                infoLines[0] = formatTime(buttonHeight[sub]);
                infoLines[1] = new StringBuffer().append(bestTimes[sub]).append("").toString();
                infoLines[2] = new StringBuffer().append(attempts[sub]).append("").toString();
                int value = attempts[sub] > 0 ? labelX[sub] / attempts[sub] : 0;
                infoLines[3] = formatTime(value);
                infoLines[4] = new StringBuffer().append(labelY[sub]).append("").toString();
                if ((value = bestScores[sub]) == 0) {
                    infoLines[5] = strings[108];
                } else {
                    infoLines[5] = formatTime(value);
                }
                infoLines[6] = new StringBuffer().append(avgPercent[sub]).append("%").toString();
                if ((value = menuItems.length + infoLines.length) > 6) {
                    scrollMax = 10 * (value - 6);
                } else {
                    scrollMax = 0;
                }
                combo = 0;
                break;
            case 91:
            case 96:
                keyText = screen == 96 ? strings[170] : strings[166];
                footerString = sub == 0 ? strings[137] : strings[138];
                // The text index is the action byte of the first entry of the current screenId,
                // not of the screen being built.
                menuItems = new String[]{
                        strings[status[screenId + 1] & 255]
                };
                combo = 0;
                int textLines = 1;
                int carets = 0;
                for (int pos = 0; pos < menuItems[0].length(); pos++) {
                    if (carets == 2) {
                        textLines += 1;
                    }
                    if (menuItems[0].charAt(pos) == '^') {
                        carets = carets == 0 ? 1 : 2;
                    } else {
                        carets = 0;
                    }
                }
                if (textLines > 6) {
                    scrollMax = 10 * (textLines - 6 + (textLines - 6) % 2);
                } else {
                    scrollMax = 0;
                }
                break;
            default:
                break;
            }
        }
        // infoLines is kept only for the statistics screen, so other screens never show stale
        // values.
        if (screen != 36) {
            infoLines = null;
        }
        // The screen is recorded even when it is -1, which is how callers force the next call to
        // rebuild.
        currentScreen = screen;
        currentSub = sub;
        dirtyCells = true;
        backdropDirty = true;
    }
}
