/*
 * Runs a Sudoku game on a fixed 128x160 screen. It draws menus, dialogs and the board through
 * shared static Graphics and font objects, steps through a staged load sequence, and advances play
 * once per frame from static key bitmasks. Static fields hold state shared across screens, such as
 * keys, cursor, play state and menu position, while instance fields hold the board, solution and
 * per-game counters. Draw methods repaint the full layout only while redraw is set and repaint
 * animated parts every frame. setCell is the path every board edit takes; it keeps the
 * correct-entry count and the dirty flag that updateGame's idle autosave relies on.
 */
import com.mbizglobal.MoMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SudokuCanvas extends GameCanvas implements Runnable {
    public int[][] cells;
    public int cellCount = 0;
    public int[][] solution;
    public int hintCount = 0;
    public int startingBase;
    public int speed = 1;
    public short[][] board;
    public static int[] scores = {0, 0, 0};
    public int selectedItem;
    public byte selectedDigit = -1;
    /**
     * Packed 24-bit RGB values handed to Graphics.setColor, always picked by array index rather
     * than by value.
     */
    public static final int[] COLORS = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
            6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
            14548992, 2398040, 1074326, 12044388};
    public static long frameCount;
    public static int gameState;
    private static long lastTick = 0L;
    public boolean needsRefresh;
    public boolean drawHighlight;
    public boolean thickLine = true;
    public static int volume = 10;
    public static long lastActionTime;
    /**
     * Localised strings indexed by id; ids 102 and 103 are also compared by content in
     * drawSoftKeys to swap text for icon frames.
     */
    public static String[] texts;
    public static int previousKeys;
    public static int keys;
    public static int softKeyCode;
    public static boolean repaintNeeded;
    public static int tutorialFlag;
    public static int lastKeyCode;
    public static int gameMode;
    public int loadState;
    public int tutorialStep;
    public static Graphics gfx;
    public static Image boardImage;
    public static Graphics boardGfx;
    public Image backgroundImage;
    public static int unlockedMask;
    public static int achievementMask;
    public int[] gamesPlayed;
    public byte inputType;
    public byte highlightIndex;
    public static byte currentTheme;
    public byte forcedTheme;
    public static SpriteFont bigFont;
    public static SpriteFont font;
    public static SpriteFont smallFont;
    public static SpriteFont menuFont;
    public static SpriteFont icons;
    public static Animation cursorAnim;
    public static SpriteFont digits;
    public String tutorialText;
    public static boolean soundOn;
    public static boolean showTimer;
    public static boolean hintsAllowed;
    public static boolean modeSwitchAllowed;
    public static boolean firstFrame;
    public static boolean firstGame;
    public static int language;
    /**
     * Packed menu entries whose low byte is a text id; the items of a menu start at menuStart + 1
     * and wrap modulo menuSize.
     */
    public static int[] menuTable;
    public static int menuStart;
    public static int menuOffset;
    public static int menuIndex;
    public static int menuSize;
    public boolean compactLayout;
    public static boolean loadingShown;
    public static boolean showLoading;
    public String title;
    public String prompt;
    public String[] listLabels;
    public String[] listValues;
    public boolean redraw;
    public int screenId;
    public int selection;
    public int scrollAnim;
    public short[][] puzzle;
    public short[][] savedBoard;
    public static int cursorRow;
    public static int cursorCol;
    public byte markRow;
    public byte markCol;
    public int lastRow;
    public int lastCol;
    public int lastValue;
    public short[] markerX;
    public short[] markerY;
    public static int playState;
    public int backgroundIndex;
    public static int allowance;
    public static int stage;
    public static long playTime;
    public int mistakes;
    /**
     * One bit per board cell: cell index row*9+col maps to int index/32, bit index%32, so the 81
     * cells use filledMask[0] to filledMask[2].
     */
    public int[] filledMask;
    public int base;
    public int correctCount;
    public boolean gameStarted;
    public boolean boardChanged;
    /**
     * Each entry holds a text id in its low byte and an alternative text id in its second byte; -1
     * means the step shows no text.
     */
    public static final int[] TUTORIAL_STEPS;
    public boolean tutorialRepeat;
    public boolean resetScroll;
    public static int listScroll;
    public static int listScrollMax;
    public static boolean keepBackground;
    public boolean dirty;
    public int entryMode;
    public int touchState;
    public int touchRow;
    public int touchCol;
    public int touchValue;
    public static long pauseTime;
    public static int highlightColor;
    public long stepTime;
    /**
     * The solver arrays below are static and are dropped by resetGame so their memory can be
     * reclaimed before the next game.
     */
    private static int[] solverRows;
    private static int[] solverCols;
    private static int[] solverBoxes;
    private static int[] solverStack;
    private static byte[] solverData;
    private static boolean solved;
    public static long lastInputTime;

    public final void drawMenuScreen() {
        // Locked only on screen 74 when the selection's bit is missing from unlockedMask; for
        // example selection 3 with unlockedMask 0b101 tests bit 8 against 5, gets 0, and so is
        // locked.
        int locked = (1 << selection & unlockedMask) == 0 && screenId == 74 ? 1 : 0;
        int promptY = compactLayout ? 29 : 110;
        int spare = 0;
        if (redraw) {
            gfx.setClip(0, 0, 128, 160);
            if (screenId == 74 && locked == 0 || screenId == 85 || screenId == 62) {
                // On screen 74 a pending refresh discards the cached background so the image for
                // the newly selected entry is loaded below.
                if (screenId == 74 && needsRefresh) {
                    backgroundImage = null;
                }
                try {
                    if (backgroundImage == null) {
                        pickBackground();
                        // Screen 74 loads the image for the highlighted selection itself, while
                        // other screens use the index chosen by pickBackground.
                        backgroundImage = loadBackground(screenId != 74 ? backgroundIndex : selection);
                        repaintNeeded = true;
                    }
                    System.gc();
                    if (screenId == 62) {
                        // currentTheme is saved first and written back afterwards, so the preview
                        // applied by applyTheme leaves its value as it was.
                        byte theme = currentTheme;
                        if (needsRefresh) {
                            applyTheme((byte) selection);
                        }
                        currentTheme = theme;
                    }
                    Thread.yield();
                    gfx.setClip(0, 19, 128, 85);
                    gfx.drawImage(backgroundImage, 0, 0, 20);
                    gfx.setClip(0, 0, 128, 160);
                } catch (Exception e) {}
            } else if (screenId != 74) {
                gfx.setColor(COLORS[18]);
                gfx.setClip(0, 0, 128, 160);
                gfx.fillRect(0, 0, 128, 160);
            }
            if (screenId == 62) {
                drawSavedBoard();
            } else if (screenId == 85) {
                drawSavedBoard();
            } else if (listLabels != null) {
                if (listScrollMax > 0) {
                    // The listScrollMax > 0 test also guards the division below; screens 60 and 36
                    // widen the clip 3 pixels upward.
                    gfx.setClip(0, 44 - (screenId != 60 && screenId != 36 ? 0 : 3), 128, 56 + (screenId != 60 && screenId != 36 ? 0 : 3));
                    gfx.setColor(COLORS[16]);
                    gfx.drawLine(125, 44, 125, 96);
                    // The thumb offset maps listScroll from 0..listScrollMax onto 0..42 of the
                    // 52-pixel track; for example listScroll 10 of 20 gives 21, so the thumb
                    // starts at y 65.
                    gfx.drawRect(124, 44 + listScroll * 42 / listScrollMax, 2, 10);
                }
                for (int i = 0; i < listLabels.length; i++) {
                    // Screens 91 and 96 centre labels at x 64, other screens left-align them at x
                    // 9; screen 36 doubles the row pitch and puts each value on the line below its
                    // label, so for i = 1 the label sits at y 64 and the value at y 74.
                    font.drawText(gfx, listLabels[i], screenId != 91 && screenId != 96 ? 9 : 64, 44 - listScroll + (screenId == 36 ? i * 10 : 0) + i * 10,
                            (screenId != 91 && screenId != 96 ? 4 : 1) | 0x10);
                    if (listValues != null) {
                        font.drawString(gfx, listValues[i], 119, 44 - listScroll + (screenId == 36 ? (i + 1) * 10 : 0) + i * 10, 24);
                    }
                }
            }
            gfx.setClip(0, 0, 128, 160);
            // In the full layout the board is drawn into the middle band first, then the top and
            // bottom bands are overpainted so the board cannot spill into the title or soft-key
            // areas.
            if (!compactLayout) {
                gfx.setClip(0, 19, 128, 85);
                int offset = 0;
                drawBoard(gfx, screenId == 85 ? true : drawHighlight);
                if (selection == forcedTheme - 1 && screenId == 74) {
                    icons.drawFrame(gfx, 67, 123, 98);
                }
                gfx.setClip(0, 0, 128, 160);
                gfx.setColor(COLORS[18]);
                gfx.fillRect(0, 0, 128, 18);
                gfx.fillRect(0, 105, 128, 55);
                gfx.setColor(COLORS[16]);
                gfx.setColor(COLORS[16]);
                gfx.drawLine(0, 104, 129, 104);
            }
            gfx.setColor(COLORS[16]);
            gfx.drawLine(0, 18, 129, 18);
            font.drawString(gfx, title, 64, 9, 3);
            gfx.setColor(16777215);
            // The left key is hidden on screen 36 and on locked entries, so selecting is only
            // offered where it can act.
            drawSoftKeys(gfx, texts[103], screenId != 36 && locked == 0 ? texts[102] : null);
            repaintNeeded = true;
            redraw = false;
            needsRefresh = false;
        }
        // The locked overlay sits outside the redraw block so it repaints every frame; the modulo
        // test keeps the text visible for 16 of every 24 frames.
        if (screenId == 74 && locked != 0) {
            gfx.setColor(COLORS[18]);
            gfx.fillRect(0, 19, 128, 86);
            icons.drawFrame(gfx, 74, 58, 43);
            // blinking text
            if (frameCount % 24L > 7L) {
                font.drawText(gfx, texts[147 + selection], 64, 65, 17);
            }
        }
        if (prompt != null) {
            font.drawString(gfx, prompt, 64, promptY, 17);
        }
        if (prompt != null) {
            gfx.setColor(COLORS[18]);
            gfx.fillRect(0, promptY, 7, 7);
            gfx.fillRect(120, promptY, 7, 7);
            gfx.setClip(0, 0, 128, 160);
            // The cast binds to frameCount before the modulo, so frameCount % 4 / 2 yields 0, 0,
            // 1, 1 and the arrow frame alternates between 61 and 62 every two frames.
            icons.drawFrame(gfx, 61 + (int) frameCount % 4 / 2, 64, promptY);
        }
    }

    /**
     * Labels equal to texts[102] or texts[103] are drawn as icon frames 76 or 75 rather than as
     * text; the left key sits at x 10 and the right at x 126.
     */
    public final void drawSoftKeys(Graphics graphics, String rightLabel, String leftLabel) {
        font.setPalette(0);
        if (leftLabel != null) {
            if (leftLabel.equals(texts[102])) {
                icons.drawFrame(graphics, 76, 10, 159);
            } else if (leftLabel.equals(texts[103])) {
                icons.drawFrame(graphics, 75, 10, 159);
            } else {
                font.drawString(graphics, leftLabel, 2, 158, 36);
            }
        }
        if (rightLabel != null) {
            if (rightLabel.equals(texts[102])) {
                icons.drawFrame(graphics, 76, 126, 159);
                return;
            }
            if (rightLabel.equals(texts[103])) {
                icons.drawFrame(graphics, 75, 126, 159);
                return;
            }
            font.drawString(graphics, rightLabel, 126, 158, 40);
        }
    }

    public final void drawMainMenu() {
        // While loading is pending, only the loading text is drawn for one frame; loadingShown
        // records that it reached the screen.
        if (showLoading) {
            gfx.setColor(COLORS[18]);
            gfx.fillRect(0, 0, 128, 160);
            if (language == 1) {
                font.drawString(gfx, "JADRUJMA...", 2, 158, 36);
            } else {
                font.drawString(gfx, "LOADING...", 2, 158, 36);
            }
            showLoading = false;
            loadingShown = true;
            return;
        }
        // The cursor animation is set up only when a different one is active, so its frame state
        // is not restarted every call.
        if (cursorAnim.animationId != 10) {
            cursorAnim.setAnimation(10);
            cursorAnim.looping = true;
            cursorAnim.setPosition(64, 95);
        }
        updateInput();
        try {
            if (redraw && backgroundImage == null) {
                backgroundImage = Image.createImage("/splash.png");
                System.gc();
                repaintNeeded = true;
            }
        } catch (Exception e) {}
        if (menuFont.pendingChange != 0) {
            menuFont.setPalette(11);
            menuFont.setRegion(0, 0, -1, -1);
            menuFont.setStyle(1);
            repaintNeeded = true;
        }
        if (redraw) {
            gfx.setClip(0, 0, 128, 160);
            gfx.drawImage(backgroundImage, 0, 0, 20);
        } else {
            gfx.setClip(0, 0, 128, 160);
            gfx.drawImage(backgroundImage, 0, 0, 20);
        }
        gfx.setClip(0, 80, 128, 32);
        int target = menuIndex;
        // A scroll starts only when scrollAnim is 0, so holding a key does not stack offsets; bits
        // 0x101 start -6, bits 0x4002 start +6.
        if ((keys & 0x101) != 0 && scrollAnim == 0) {
            scrollAnim = -6;
        }
        if ((keys & 0x4002) != 0 && scrollAnim == 0) {
            scrollAnim = 6;
        }
        // The highlighted row switches to the neighbour only while the offset exceeds half a row,
        // which happens on the frame with magnitude 6.
        if (scrollAnim > 3) {
            target = menuIndex - 1;
        }
        if (scrollAnim < -3) {
            target = menuIndex + 1;
        }
        // Five rows, -2 to 2, are drawn at rest; a negative offset drops row -2 and a positive one
        // drops row 2, so only rows that can show inside the 32-pixel clip are painted.
        for (int row = scrollAnim < 0 ? -1 : -2; row < (scrollAnim > 0 ? 2 : 3); row++) {
            SpriteFont itemFont = row == target - menuIndex ? font : menuFont;
            if (row == target - menuIndex) {
                itemFont.setPalette(0);
            }
            Object unusedRef = null;
            // Adding menuSize keeps the modulo non-negative; for example with menuSize 5,
            // menuIndex 0 and row -2 the item is (3) % 5 = 3, the last entry.
            int textId = menuTable[menuStart + 1 + (row + menuSize + menuIndex) % menuSize] & 0xff;
            String label = texts[textId];
            // Item 136 of the menu at 44 gets the current sound state appended to its label.
            if (menuStart == 44 && textId == 136) {
                label = new StringBuffer().append(label).append(": ").append(soundOn ? texts[137] : texts[138]).toString();
            }
            int itemX = 64;
            int unusedOffset = 0;
            // Rows below the centre row are lifted by one pixel.
            int itemY = 95 + scrollAnim + row * 10 - (row > 0 ? 1 : 0);
            if (row == target - menuIndex && textId == 57 && (0x80 & unlockedMask) == 0 && language == 1) {
                itemX += 4;
            }
            itemFont.drawString(gfx, label, itemX, itemY, 3);
            if (row == target - menuIndex) {
                // measure stores the width in the static SpriteFont.measuredWidth, which places
                // the lock icon 10 pixels left of the centred label for items 57 and 58 when bits
                // 0x80 and 0x100 are not unlocked.
                if (textId == 57 && (0x80 & unlockedMask) == 0 || textId == 58 && (0x100 & unlockedMask) == 0) {
                    itemFont.measure(texts[textId]);
                    icons.drawFrame(gfx, 74, itemX - SpriteFont.measuredWidth / 2 - 10, -6 + itemY);
                }
                if (((MoMIDlet) GloftPSDK.midlet).getGameMode() != 1 && textId == 106) {
                    itemFont.measure(texts[textId]);
                    icons.drawFrame(gfx, 74, (128 - SpriteFont.measuredWidth >> 1) - 12, -6 + itemY);
                }
            }
        }
        font.setPalette(0);
        gfx.setClip(0, 0, 128, 160);
        cursorAnim.paint(0, 0, 0, true);
        // Integer division decays the offset 6 to 2 to 0, and -6 to -2 to 0, so a scroll animation
        // lasts two frames before new input is accepted.
        scrollAnim /= 3;
        // The menu at start 4 shows no right soft key.
        drawSoftKeys(gfx, menuStart == 4 ? null : texts[103], texts[102]);
        redraw = false;
    }

    /**
     * Uses the current backgroundImage, so it expects that image to be loaded already.
     */
    public final void drawDialog(String message, String leftLabel, String rightLabel, int panelStyle) {
        gfx.setClip(0, 0, 128, 160);
        gfx.drawImage(backgroundImage, 0, 0, 20);
        gfx.setColor(0);
        // darken the background with scan lines
        for (int y = 0; y <= 160; y += 2) {
            gfx.drawLine(0, y, 128, y);
        }
        drawPanel(84, 66, panelStyle);
        if (message != null) {
            font.drawText(gfx, message, 64, 89, 17);
        }
        if (leftLabel != null) {
            font.drawString(gfx, leftLabel, 2, 148, 36);
        }
        if (rightLabel != null) {
            font.drawString(gfx, rightLabel, 126, 148, 40);
        }
    }

    public final void drawSavedBoard() {
        Graphics g = gfx;
        // board is swapped for savedBoard so drawCell reads the saved grid; the swap must be
        // undone at the end or later drawing would show the saved game.
        short[][] currentBoard = this.board;
        this.board = savedBoard;
        g.setClip(0, 18, 128, 87);
        byte previousHighlight = this.highlightIndex;
        if (screenId == 85) {
            this.highlightIndex = (byte) selection;
            drawHighlight = true;
            thickLine = this.highlightIndex % 3 == 0;
        }
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                int cellState;
                // States: 1 for a given cell, 5 when the saved digit differs from the low five
                // bits of the puzzle entry, 2 when it matches, 0 when empty; for example saved 4
                // against low bits 7 gives 5.
                if (savedBoard[row][col] > 0) {
                    if (puzzle[row][col] > 0) {
                        cellState = 1;
                    } else if (savedBoard[row][col] != (puzzle[row][col] & 0x1f)) {
                        cellState = 5;
                    } else {
                        cellState = 2;
                    }
                } else {
                    cellState = 0;
                }
                drawCell(g, row, col, cellState, true);
            }
        }
        if (screenId == 85) {
            // The highlight taken from selection is only for this preview, so the previous index
            // and its line thickness are put back.
            this.highlightIndex = previousHighlight;
            drawHighlight = true;
            thickLine = this.highlightIndex % 3 == 0;
        }
        this.board = currentBoard;
    }

    public final void updateGame() {
        // Touch bit 0x100000 is acted on only with a pending touchState and only in play states 1,
        // 3 outside stage 1, or 8.
        if ((keys & 0x100000) != 0 && this.touchState != 0 && (playState == 1 || playState == 3 && stage != 1 || playState == 8)) {
            if (modeSwitchAllowed && entryMode != 4) {
                entryMode = 4;
                toggleEntryMode();
            }
            entryMode = 4;
            // The mark moves from the old cursor cell to the touched cell before the cursor is
            // reassigned.
            markCell(cursorRow, cursorCol, false);
            cursorRow = touchRow;
            cursorCol = touchCol;
            markCell(cursorRow, cursorCol, true);
            // The board value under the cursor is kept in touchValue while the earlier touchValue
            // is written to the cell, so two touches exchange values.
            int previousValue = this.touchValue;
            int previousState = this.touchState;
            this.touchValue = board[cursorRow][cursorCol];
            this.touchState = 1;
            if (previousValue >= 0) {
                setCell(touchRow, touchCol, previousValue);
            } else {
                setCell(touchRow, touchCol, 0);
                setCell(touchRow, touchCol, previousValue);
            }
            // A second consecutive touch moves touchState from 1 to 2.
            if (previousState == 1) {
                this.touchState = 2;
            }
            playSound(previousValue < 0 ? 1 : 8);
            refreshBoard(0, true);
        } else {
            if (playState == 10 && TUTORIAL_STEPS[tutorialStep] >= 0) {
                showTutorialText();
            }
            handleKeys();
            if (gameMode == 5) {
                updateTutorial();
            }
            handleTouch();
        }
        // Bit 0x40000 toggles entry mode only where the mode allows switching.
        if ((keys & 0x40000) != 0 && modeSwitchAllowed) {
            toggleEntryMode();
        }
        // States 9 and 10 freeze the timer and skip the completion check.
        if (playState != 9 && playState != 10) {
            updateTimer();
        }
        if (gameMode == 5 && playState == 10) {
            checkTutorial();
        }
        updateAnimations();
        if (playState != 9 && playState != 10 && (playState != 1 || tutorialFlag != 8)) {
            checkCompletion();
        }
        // Any held key resets the idle clock, so autosave only happens after input stops.
        if (keys != 0) {
            lastInputTime = playTime;
            return;
        }
        // save after more than five idle seconds
        if ((playTime - lastInputTime) / 1000L > 5L && dirty) {
            lastInputTime = playTime;
            save(2);
            dirty = false;
        }
    }

    public final void setTutorialStep(int step) {
        switch (step) {
            case 3:
                // Restores a 44x44 area around the first marker from boardImage, then flashes
                // cells 0,0 to 8,8 and notes the step start time.
                gfx.setClip(markerX[0] - 4, markerY[0] - 4, 44, 44);
                gfx.drawImage(boardImage, 0, 0, 20);
                gfx.setClip(0, 0, 128, 160);
                flashCells(0, 0, 8, 8, 0, false, highlightColor);
                stepTime = playTime;
                break;
            case 10:
            case 18:
                gfx.setClip(markerX[0] - 4, markerY[0] - 4, 121, 33);
                gfx.drawImage(boardImage, 0, 0, 20);
                gfx.setClip(0, 0, 128, 160);
                break;
            case 12:
                stepTime = playTime;
                break;
            // Steps 22, 26 and 29 enter fixed digits and draw them straight into the off-screen
            // board with state 2.
            case 22:
                setCell(2, 2, 1);
                drawCell(boardGfx, 2, 2, 2, false);
                break;
            case 26:
                setCell(1, 2, 2);
                drawCell(boardGfx, 1, 2, 2, false);
                break;
            case 29:
                setCell(0, 1, 9);
                drawCell(boardGfx, 0, 1, 2, false);
                break;
            case 34:
                refreshBoard(0, true);
                markCell(cursorRow, cursorCol, true);
                playSound(1);
                break;
            case 37:
                showMessage(null, null, null, true);
                playSound(1);
                break;
            case 39:
                // The first visit to 39 or 41 sets tutorialRepeat; a later visit redirects to 37
                // or 42 and returns, so tutorialStep is set by the inner call.
                if (tutorialRepeat) {
                    setTutorialStep(37);
                    return;
                }
                tutorialRepeat = true;
                break;
            case 40:
                // Reaching 40 straight from 39 sends the tutorial back to 37.
                if (this.tutorialStep == 39) {
                    setTutorialStep(37);
                    return;
                }
                break;
            case 41:
                if (tutorialRepeat) {
                    setTutorialStep(42);
                    return;
                }
                tutorialRepeat = true;
                break;
            case 43:
                showMessage(null, null, null, true);
                playSound(1);
                break;
            case 47:
                // The final step restarts the clock so the tutorial's time is not counted.
                playTime = 0L;
                break;
            default:
                break;
        }
        this.tutorialStep = step;
    }

    public final void updateTutorial() {
        // Only steps 0 to 47 have table entries, so later steps are ignored.
        if (tutorialStep > 47) {
            return;
        }
        // low byte: text id, second byte: alternative text id
        int entry = TUTORIAL_STEPS[tutorialStep];
        // For example an entry of 0x2A15 gives text 21 and alternative text 42.
        int textId = entry & 0xff;
        int altTextId = (entry & 0xff00) >> 8;
        if (entry == -1) {
            tutorialText = null;
        } else {
            tutorialText = texts[textId];
        }
        // A new text resets the list scroll once, only when resetScroll was armed, as step 38
        // does.
        if (null != tutorialText && resetScroll) {
            listScroll = 0;
            resetScroll = false;
        }
        switch (tutorialStep) {
            case 33:
            case 36:
                // With inputType 0, steps 33 and 36 show the alternative text.
                if (inputType == 0) {
                    tutorialText = texts[altTextId];
                }
                break;
            case 34:
                // Step 34 advances once the cursor sits on the top-left cell in play state 1.
                if (playState == 1 && cursorRow == 0 && cursorCol == 0) {
                    setTutorialStep(tutorialStep + 1);
                    playSound(10);
                }
                break;
            case 37:
                // Step 37 pins the cursor to the top-left cell and play state 1; when an entry is
                // made (state 10) a wrong digit leads to 38 and a correct one to 40.
                if (cursorRow != 0 || cursorCol != 0 || playState == 2) {
                    markCol = 0;
                    markRow = 0;
                    cursorCol = 0;
                    cursorRow = 0;
                    playState = 1;
                }
                if (playState == 10) {
                    if (board[cursorRow][cursorCol] != solution[cursorRow][cursorCol]) {
                        setTutorialStep(tutorialStep + 1);
                        break;
                    }
                    setTutorialStep(40);
                }
                break;
            case 38:
                // A key press while the digit is still wrong returns to 37 and re-arms the scroll
                // reset.
                if (keys != 0 && playState == 10 && board[cursorRow][cursorCol] != solution[cursorRow][cursorCol]) {
                    setTutorialStep(37);
                    resetScroll = true;
                }
                break;
            case 43:
                // Step 43 advances once the cursor leaves the top-left 3x3 box.
                if (playState == 1 && (cursorRow > 2 || cursorCol > 2)) {
                    setTutorialStep(tutorialStep + 1);
                    playSound(10);
                }
                break;
            default:
                break;
        }
        // Before step 44 any pending touch is dropped, so the touch branch of updateGame cannot
        // act during those steps.
        if (tutorialStep < 44) {
            touchState = 0;
        }
    }

    public final void pickBackground() {
        // keepBackground skips exactly one pick and then clears itself.
        if (keepBackground) {
            keepBackground = false;
            return;
        }
        if (firstGame && forcedTheme == 0) {
            backgroundIndex = 2;
            return;
        }
        // forcedTheme is one-based, with 0 meaning no forced background.
        if (forcedTheme > 0) {
            backgroundIndex = forcedTheme - 1;
            return;
        }
        int previous = backgroundIndex;
        backgroundIndex = random(7);
        // step to the next unlocked background that differs from the previous one
        while (backgroundIndex == previous || (1 << backgroundIndex & unlockedMask) == 0) {
            previous = backgroundIndex;
            backgroundIndex = (previous + 1) % 7;
        }
    }

    /**
     * Only loadState values 10, 20, 30, 50 and 90 do work; each call performs one step, and
     * exceptions are swallowed so loading always moves on.
     */
    public final void performLoadStep(boolean fresh) {
        try {
            System.gc();
            switch (loadState) {
                case 10:
                    resetGame();
                    playTime = 0L;
                    // A fresh start saves over the previous slot-2 game except in modes 5 and 6;
                    // otherwise that game is restored.
                    if (fresh) {
                        if (gameMode != 5 && gameMode != 6) {
                            save(2);
                        }
                        startMode(gameMode);
                        lastValue = -10000;
                        mistakes = 0;
                        filledMask[0] = 0;
                        filledMask[1] = 0;
                        filledMask[2] = 0;
                        correctCount = 0;
                        playTime = 0L;
                        base = startingBase;
                        // The allowance depends on mode: 20 in mode 1, 10 in mode 2, 0 in mode 3,
                        // 100 in mode 5 and 40 otherwise.
                        switch (gameMode) {
                            case 1:
                                allowance = 20;
                                break;
                            case 2:
                                allowance = 10;
                                break;
                            case 3:
                                allowance = 0;
                                break;
                            case 5:
                                allowance = 100;
                                break;
                            default:
                                allowance = 40;
                                break;
                        }
                        // Only modes 0 to 4 are counted in gamesPlayed, and the counts are saved
                        // straight away.
                        if (gameMode <= 4) {
                            gamesPlayed[gameMode]++;
                            save(3);
                        }
                    } else {
                        restore(2);
                    }
                    gameStarted = true;
                    selectedDigit = -1;
                    // Modes 3, 5, 6 and 7 hide the timer.
                    if (gameMode != 6 && gameMode != 3 && gameMode != 5 && gameMode != 7) {
                        showTimer = true;
                        break;
                    }
                    showTimer = false;
                    break;
                case 20:
                    digits.setRegion(0, 0, -1, -1);
                    break;
                case 30:
                    smallFont.setRegion(0, 0, -1, -1);
                    font.setRegion(0, 0, -1, -1);
                    menuFont.setPalette(8);
                    menuFont.setStyle(0);
                    break;
                case 50:
                    // The tutorial starts at the centre cell, the other modes at the top-left
                    // cell.
                    if (gameMode == 5) {
                        cursorCol = 4;
                        cursorRow = 4;
                    } else {
                        cursorCol = 0;
                        cursorRow = 0;
                    }
                    if (gameMode == 5) {
                        hintsAllowed = false;
                        modeSwitchAllowed = false;
                        playSound(10);
                    } else if (gameMode == 6) {
                        hintsAllowed = true;
                        modeSwitchAllowed = false;
                    } else if (gameMode == 3) {
                        hintsAllowed = false;
                        modeSwitchAllowed = true;
                    } else {
                        hintsAllowed = true;
                        modeSwitchAllowed = true;
                    }
                    pickBackground();
                    firstGame = false;
                    // The background is dropped so the next draw loads the one just picked.
                    backgroundImage = null;
                    System.gc();
                    break;
                case 90:
                    updateTimer();
                    playSound(1);
                    System.gc();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        // Set after the try so a failed step still records the time.
        lastActionTime = System.currentTimeMillis();
    }

    public final void resetGame() {
        tutorialRepeat = false;
        solved = false;
        firstFrame = true;
        touchState = 0;
        entryMode = 4;
        base = 0;
        allowance = 0;
        pauseTime = 0L;
        menuOffset = 0;
        // The off-screen board and its Graphics are released along with the solver data before the
        // explicit collection.
        boardGfx = null;
        screenId = -1;
        boardImage = null;
        markCol = 0;
        markRow = 0;
        stage = 0;
        solverRows = null;
        solverCols = null;
        solverBoxes = null;
        solverStack = null;
        solverData = null;
        clearBoard();
        System.gc();
    }

    public final void setCell(int row, int col, int value) {
        lastValue = value;
        lastRow = row;
        lastCol = col;
        // A negative value is written into the board before placement and before the check below
        // reads the cell.
        if (value < 0) {
            board[row][col] = (short) value;
        }
        // Only a value entry in mode 4 counts: a cell's first entry sets its bit, so a cell counts
        // once, and a wrong first entry also sets the bit, so fixing it later adds nothing; for
        // example row 8, col 8 is index 80, bit 16 of filledMask[2].
        if (entryMode == 4 && value != 0) {
            // one bit per cell, spread over the ints of filledMask
            int index = row * 9 + col;
            if (solution[row][col] == value && (filledMask[index / 32] & 1 << index % 32) == 0) {
                correctCount++;
            }
            filledMask[index / 32] |= 1 << index % 32;
        }
        // Notes are placed only outside mode 4 and only on cells whose value is 0 or negative;
        // otherwise the value is placed.
        if (entryMode != 4 && board[row][col] <= 0) {
            placeNote(row, col, value, entryMode);
        } else {
            placeValue(lastRow, lastCol, value);
        }
        // dirty arms the idle autosave in updateGame.
        dirty = true;
        boardChanged = true;
    }
}
