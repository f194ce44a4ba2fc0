/*
 * Draws a Sudoku game on a 128x160 J2ME GameCanvas: the 9x9 board, the cursor, dialog boxes with
 * scrolling, a number-pad animation and a language menu. The board is cached in the off-screen
 * boardImage, drawn through boardGraphics. drawNormalBoard rebuilds that image only when it is
 * missing or dirtyFlag is set. Otherwise it repaints only queued and blinking cells into it and
 * then copies it to screenGraphics. Cursor, dialogs and soft keys are then drawn over it. The
 * methods share static state (keyState, animFrame3, combo, scrollMax, cursorX/cursorY) instead of
 * passing arguments. animFrame3 is the per-frame counter: drawMessage increments it on every call,
 * and a value of 0 marks the first frame of a dialog.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Most state is public and much of it static; the draw methods read it every frame instead of
 * taking it as parameters.
 */
public final class SudokuCanvas extends GameCanvas implements Runnable {
    public int[][] cellValues;
    public int[][] cellNotes;
    public int option;
    public int step = 1;
    public short[][] grid;
    /**
     * Used as a 96-bit set with one bit per cell index (0..80): word index/32, bit index%32. For
     * example, cell 40 is word 1, bit 8.
     */
    public static int[] bonusCounts = {0, 0, 0};
    /**
     * Holds pairs of (cell index, countdown) for blinking cells, two bytes per cell, which is
     * enough for all 81.
     */
    public byte[] buffer = new byte[162];
    /**
     * Number of live pairs at the front of buffer, as read by drawNormalBoard.
     */
    public int cursorRow;
    /**
     * Cell indices (row*9+column as decoded by %9 and /9) queued to be repainted on the next
     * incremental board update; cursorCol counts them.
     */
    public byte[] cellBuffer = new byte[81];
    public int cursorCol;
    /**
     * -1 means nothing pending; otherwise drawNormalBoard decodes it as column pendingAction/9 and
     * row pendingAction%9.
     */
    public byte pendingAction = -1;

    public static final int[] palette = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
            6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
            14548992, 2398040, 1074326, 12044388};

    public static long lastTime;
    public static int animFrame3;
    private static boolean dirtyFlag = false;
    public boolean dirtyCells;
    public boolean running = true;
    public static int intervalShort = 10;
    public static int intervalLong = 30;
    public static String[] strings;
    public int frameCount;
    public static int keyState;
    public static int gameMode;
    public static int difficulty;
    public int stateTimer;
    public static Graphics screenGraphics;
    public static Image boardImage;
    public static Graphics boardGraphics;
    public Image background;
    public byte pendingHint;
    public byte blinkPhase;
    public static SpriteSheet font;
    public static SpriteSheet smallFont;
    public static SpriteSheet font05;
    public static SpriteSheet boldFont;
    public static SpriteSheet checkIcon;
    public static AnimatedSprite cursor;
    public static AnimatedSprite activeTheme;
    public String message;
    public String dialogText;
    public static boolean hintsEnabled2;
    public static boolean canInteract;
    public static boolean active;
    public static int errorCode;
    public static int language;
    public static boolean boldText;
    public static int[] keyMap;
    public static int screenId;
    public static int menuTop;
    public static int startLevel;
    public static int menuCount;
    public static int menuOffset;
    public boolean redraw;
    public static int cursorX;
    public static int cursorY;
    public static int gridX;
    public static int expertCount;
    public byte cursorDX;
    public byte cursorDY;
    public int hintX;
    public int hintY;
    public int bestEval;
    public byte bonusValue;
    /**
     * Pixel origins of each column and row; cells are drawn 11 px wide, so a cell spans
     * columnX[c]..columnX[c]+10.
     */
    public short[] columnX;
    public short[] rowY;
    public static int state;
    public int level;
    public static int totalScore;
    public static int boxHeight;
    public boolean animating;
    /**
     * Vertical scroll offset of the dialog text in pixels, kept between 0 and scrollMax in steps
     * of 28.
     */
    public static int combo;
    public static int scrollMax;
    public int hintCount2;
    public String errorMessage;
    public static long blinkTick;
    public static int faceBonus;
    public static int faceNormal;
    public static int faceHint;
    public static int infoPanelId;
    public static int menuPanelId;
    public static int listPanelLimit;
    public static int hintPanelId;
    public static int altIconId;
    public boolean inputLocked;
    public static int[] bitmapCache;
    public static SpriteSheet russianFont;
    public static SpriteSheet englishFont;
    public static int languageChoice;

    // Redraws the cells of the row, column and box that a shift by the cursor direction moved.
    public final void redrawShiftedCells(int col, int row) {
        // No cells are redrawn at all while running is set.
        if (running) {
            return;
        }
        if (cursorDX == 0 && cursorDY == 0) {
            return;
        }
        // The source line wraps around the board: col 0 with cursorDX 1 gives (0+9-1)%9 = 8.
        int fromCol = (col + 9 - cursorDX) % 9;
        int fromRow = (row + 9 - cursorDY) % 9;
        int boxCol = col / 3 * 3;
        int boxRow = row / 3 * 3;
        int fromBoxCol = fromCol / 3 * 3;
        int fromBoxRow = fromRow / 3 * 3;
        boardGraphics.setClip(0, 0, 128, 160);
        // The new lines are passed true and the lines being left are passed false. Cells inside
        // the current box column or row are skipped here; the box pass below covers them.
        for (int k = 0; k < 9; k++) {
            if (cursorDY != 0 && (k < boxCol || k >= boxCol + 3)) {
                redrawCell(boardGraphics, k, row, true);
                redrawCell(boardGraphics, k, fromRow, false);
            }
            if (cursorDX != 0 && (k < boxRow || k >= boxRow + 3)) {
                redrawCell(boardGraphics, col, k, true);
                redrawCell(boardGraphics, fromCol, k, false);
            }
            // Both whole boxes are repainted only when the shift crossed a box border; the cursor
            // cell itself is skipped in the new box.
            if (boxCol != fromBoxCol || boxRow != fromBoxRow) {
                int x1 = boxCol + k % 3;
                int y1 = boxRow + k / 3;
                int x2 = fromBoxCol + k % 3;
                int y2 = fromBoxRow + k / 3;
                if (x1 != col || y1 != row) {
                    redrawCell(boardGraphics, x1, y1, true);
                }
                if (x2 != col && y2 != row) {
                    redrawCell(boardGraphics, x2, y2, false);
                }
            }
        }
        // Difficulty 4 adds the two diagonals. Diagonal cells that share the cursor's column, row
        // or box are skipped, since the passes above already handle them.
        if (difficulty == 4) {
            boolean onMain = col == row;
            boolean onAnti = col + row == 8;
            for (int k = 0; k < 9; k++) {
                if (k != col && k != row && (k / 3 != col / 3 || k / 3 != row / 3)) {
                    redrawCell(boardGraphics, k, k, onMain);
                }
                if (k != col && 8 - k != row && (k / 3 != col / 3 || (8 - k) / 3 != row / 3)) {
                    redrawCell(boardGraphics, k, 8 - k, onAnti);
                }
                // The centre cell lies on both diagonals, so it is repainted as highlighted
                // whenever the cursor is on either one.
                if (onMain || onAnti) {
                    redrawCell(boardGraphics, 4, 4, true);
                }
            }
        }
    }

    public final void scrollDialog() {
        // The first key press after the lock is released only sets inputLocked and is consumed, so
        // it does not also scroll.
        if (!inputLocked && keyState != 0) {
            keyState = 0;
            inputLocked = true;
        }
        if (scrollMax > 0) {
            // Each press moves 28 px (two 14 px lines). Since scrollMax is always a multiple of
            // 28, combo lands exactly on 0 or scrollMax.
            if ((keyState & 0x101) != 0 && combo > 0) {
                combo -= 28;
            }
            if ((keyState & 0x4812) != 0 && combo < scrollMax) {
                combo += 28;
                // Clearing keyState at the bottom stops the same press from acting again once the
                // end is reached.
                if (combo >= scrollMax) {
                    keyState = 0;
                }
            }
        }
    }

    public final void drawNumberPad() {
        screenGraphics.setColor(palette[18]);
        screenGraphics.fillRect(0, 0, 128, 160);

        screenGraphics.setColor(2205126);

        // stateTimer drives a short animation. At 10 and at 90 the font's image 0 is reloaded with
        // a different image id, in bold.
        if (stateTimer == 10) {
            font.setImageId(0, 0);
            boldText = true;
            font.loadImage(0, 0, -1, -1);
            boldText = false;
        }

        // Draws the nine pad squares in the middle 3x3 block, using columns 3..5 and rows 3..5.
        for (int k = 0 ; k < 9 ; ++ k) {
            int x = columnX[3 + k % 3];
            int y = rowY[3 + k / 3];

            screenGraphics.fillRect(x, y, 11, 11);
        }

        drawSoftKeys(screenGraphics, null, strings[109]);

        // One digit is shown per 10 ticks: stateTimer 35 reveals digits 1, 2 and 3. Anchor 3 is
        // HCENTER|VCENTER, and the +6/+5 offsets centre the digit in the 11 px square.
        if (stateTimer > 0) {
            for (int k = 1 ; k <= stateTimer / 10 ; ++ k) {
                screenGraphics.setColor(palette[16]);
                screenGraphics.fillRect(columnX[3 + (k - 1) % 3], rowY[3 + (k - 1) / 3], 11, 11);
                font.selectImage(0);
                font.drawText(screenGraphics, String.valueOf(k), columnX[3 + (k - 1) % 3] + 1 + 4 + 1, rowY[3 + (k - 1) / 3] + 4 + 1, 3);
            }
        }

        if (stateTimer == 90) {
            font.setImageId(0, 8);
            boldText = true;
            font.loadImage(0, 0, -1, -1);
            boldText = false;
        }
    }

    /**
     * The fill lies strictly between the two lines: y=96 and l=54 fill rows 97..149, with lines
     * drawn at 96 and 150.
     */
    public final void drawBand(int y, int l, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, y + 1, 128, l - 1);

        screenGraphics.setColor(palette[0]);
        screenGraphics.drawLine(0, y, 128, y);
        screenGraphics.drawLine(0, y + l, 128, y + l);
    }

    public final void drawMessage(Image back, String text, int rightHandIcon, int panelId) {
        int lines = 1;
        if (this.dialogText == null) {
            combo = 0;
            scrollMax = 0;
        } else {
            // every "^^" in the dialog text starts a new line
            String body = this.dialogText;
            // A line is counted on the character after a "^^", so a trailing "^^" adds nothing:
            // "A^^B^^C" gives 3 lines and "A^^" gives 1.
            int carets = 0;
            for (int k = 0; k < body.length(); k++) {
                if (carets == 2) {
                    carets = 0;
                    lines++;
                }
                if (body.charAt(k) == '^') {
                    if (carets == 0) {
                        carets = 1;
                    } else {
                        carets = 2;
                    }
                } else {
                    carets = 0;
                }
            }
            // Up to three lines fit without scrolling. Beyond that, scrollMax = 28*(lines/2-1): 4
            // or 5 lines give 28, and 6 lines give 56.
            if (lines > 3) {
                scrollMax = 14 * ((lines / 2 - 1) * 2);
            } else {
                scrollMax = 0;
            }
            if (language == 1 && panelId == menuPanelId) {
                scrollMax = 0;
            }
        }
        screenGraphics.setClip(0, 0, 128, 160);

        int l = 42;
        // The info panel moves to the top of the screen when the cursor is in rows 4..8, so it
        // does not cover the cursor. Otherwise it sits near the bottom.
        int a = panelId == infoPanelId && cursorY > 3 ? 2 : 96;
        int baseY = panelId == infoPanelId && cursorY > 3 ? 55 : 149;
        int b = baseY + (panelId >= hintPanelId ? 3 : 0);
        int d = panelId == infoPanelId && cursorY > 3 ? 6 : 100;
        int emptyRow = panelId == hintPanelId ? 84 : 8;
        int emptyRow2 = panelId == altIconId ? 7 : 4;
        int imageWidth = panelId != hintPanelId && panelId != altIconId ? 120 : 97;
        // The dialog box origin (emptyRow2, emptyRow) and width depend on the panel. The hint
        // panel is at (0,97) and the alt-icon panel at (28,7), both 97 wide. Other panels are at
        // (4,8) and 120 wide.
        if (panelId == hintPanelId) {
            emptyRow2 = 0;
            emptyRow = 97;
        } else if (panelId == altIconId) {
            emptyRow2 = 28;
            emptyRow = 7;
        }

        int animFrameLimit5 = 0;
        // Text is revealed five characters per frame; a 23-character text is complete at
        // animFrame3 5, because 25 >= 23.
        if (dialogText != null)
            animFrameLimit5 = animFrame3 * 5 >= dialogText.length() ? 1 : 0;

        // The backdrop, bars and theme animation are drawn only on the first frame, and later
        // frames draw on top of them. The info panel redraws its bars every frame.
        if (animFrame3 == 0 && back != null)
            screenGraphics.drawImage(back, 0, 0, Graphics.LEFT | Graphics.TOP);

        if (panelId == infoPanelId || animFrame3 == 0 && panelId >= hintPanelId) {
            drawHudBars(panelId == infoPanelId && cursorY > 3 ? 2 : 0);

            if (panelId == infoPanelId) {
                screenGraphics.setClip(0, 153, 128, 7);
                screenGraphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

                boldFont.drawText(screenGraphics, strings[162], 3, 154, Graphics.LEFT | Graphics.TOP);

                screenGraphics.setClip(0, 0, 128, 160);

                drawSoftKeys(screenGraphics, strings[103], null);
            }

        } else if (animFrame3 == 0)
            drawHudBars(1);

        if (animFrame3 == 0) {
            if (panelId < hintPanelId) {
                if (panelId == infoPanelId)
                    activeTheme.setAnimation(1 + rightHandIcon * 2);
                else
                    activeTheme.setAnimation(0 + rightHandIcon * 2);
            } else {
                activeTheme.setAnimation(2);
            }
            activeTheme.setOrigin(127, b);
            activeTheme.drawWhenDone = true;
        }

        // Dialogs in gameMode 9 and 12 get a band 8 px taller that starts 8 px higher, and the
        // text shifts up with it.
        if ((animFrame3 == 0 || panelId == infoPanelId) && panelId < listPanelLimit && text != null) {
            drawBand(a - (gameMode == 12 || gameMode == 9 ? 8 : 0), 54 + (gameMode == 12 || gameMode == 9 ? 8 : 0), 2205126);

            if (panelId == menuPanelId) {
                screenGraphics.setColor(palette[16]);
                screenGraphics.fillRect(0, 108 + startLevel * 10, 116, 10);
            }

            smallFont.selectImage(0);
            smallFont.drawText(screenGraphics, text, 4, d - (gameMode == 12 || gameMode == 9 ? 8 : 0), Graphics.LEFT | Graphics.TOP);

            if (gameMode == 12 && difficulty <= 4) {
                smallFont.selectImage(8);
                smallFont.drawText(screenGraphics, getLabel(70) + ":^^^^" + getLabel(72) + ":^^^^" + getLabel(74) + ":^^", 4, 92, Graphics.LEFT | Graphics.TOP);
                smallFont.selectImage(0);
            }
        }

        if (dialogText != null) {
            int s = language == 1 && panelId == menuPanelId ? 16 : 0;
            screenGraphics.setColor(16777215);
            // The box height is 56, or 72 for the menu panel in language 1, matching the extra 16
            // px of s.
            screenGraphics.fillRoundRect(emptyRow2 + 1, emptyRow + 1, imageWidth, l + 14 + s, 8, 8);
            screenGraphics.setColor(0);
            screenGraphics.drawRoundRect(emptyRow2, emptyRow, imageWidth, l + 14 + s, 8, 8);

            if (panelId == hintPanelId)
                checkIcon.drawFrameParts(screenGraphics, 43, emptyRow2 + 97, emptyRow + 8 + 12);
            else
                checkIcon.drawFrameParts(screenGraphics, 66, emptyRow2 + (panelId == altIconId ? 70 : 100) - 4, emptyRow + 52 + s - 8 + 12);

            // A key press while text is still appearing completes it at once: animFrame3 jumps to
            // length/5, and the full text is forced.
            if (dialogText != null && inputLocked && ((animFrame3 * 5) < dialogText.length())) {
                animFrame3 = dialogText.length() / 5;
                animFrameLimit5 = 1;
            }

            inputLocked = true;
            if (scrollMax > 0) {
                // Scroll bar thumb position is combo*42/scrollMax: combo 28 with scrollMax 56 puts
                // it 21 px down the track.
                screenGraphics.setClip(emptyRow2, emptyRow + 12 - 8 - 4, imageWidth, 42);
                screenGraphics.setColor(4345690);
                screenGraphics.drawLine(emptyRow2 + imageWidth - 3, emptyRow + 12 - 8, emptyRow2 + imageWidth - 3, emptyRow + 12 - 8 + 46);
                screenGraphics.drawRect(emptyRow2 + imageWidth - 4, emptyRow + 12 - 8 + (combo * 42) / scrollMax, 2, 4);
            }

            // The clip set above keeps the text scrolled by combo inside the box.
            font05.drawText(screenGraphics, animFrameLimit5 != 0 ? dialogText : dialogText.substring(0, animFrame3 * 5), emptyRow2 + 8 - 4, emptyRow + 12 - 8 - combo, Graphics.LEFT | Graphics.TOP);
            screenGraphics.setClip(0, 0, 128, 160);

            // The theme switches to its second animation on the frame where the reveal finishes.
            if (animFrame3 == (dialogText.length() / 5)) {
                activeTheme.setAnimation(1 + rightHandIcon * 2);
                activeTheme.setOrigin(127, b);
                activeTheme.drawWhenDone = true;
            }

            // The continue marker blinks on for 8 frames and off for 8, and only once all text is
            // shown and scrolled to the bottom.
            if ((animFrameLimit5 != 0) && ((animFrame3 & 15) > 7) && combo >= scrollMax)
                checkIcon.drawFrameParts(screenGraphics, 3, emptyRow2 + (panelId != hintPanelId && panelId != altIconId ? 108 : 82), emptyRow + 26);
        }

        // Incremented on every call, so callers must reset animFrame3 to 0 to restart a dialog.
        animFrame3 = animFrame3 + 1;
        activeTheme.draw(0, 0, 0, true);
    }

    public final void drawFrame(Graphics g) {
        try {
            // The background is loaded only while it is null, so a change of level needs it
            // cleared first. A load failure is ignored.
            if (background == null)
                background = loadBackground(level);
        } catch (Exception e) {
        }
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        drawGrid(g, this.dirtyCells);
    }

    public final void drawNormalBoard() {
        // There are two paths. A full rebuild of boardImage runs when it is absent or dirtyFlag is
        // set. Otherwise only changed cells are repainted, then the image is copied to the screen.
        if (boardImage != null && !dirtyFlag) {

            if (boxHeight == 3 && state == 7) {
                boolean highlightRow = gameMode == 8;

                // In state 7 the cursor cell is drawn as style 1 with its fixed bit cleared when
                // its grid value equals cellNotes. Otherwise, if it holds a value, it is drawn as
                // style 5 with the fixed bit set.
                if (grid[cursorX][cursorY] == cellNotes[cursorX][cursorY]) {
                    drawTile(boardGraphics, cursorX, cursorY, 1, highlightRow);
                    setFixedBit(cursorX, cursorY, false);
                } else if (grid[cursorX][cursorY] > 0) {
                    drawTile(boardGraphics, cursorX, cursorY, 5, false);
                    setFixedBit(cursorX, cursorY, true);
                }
            }

            for (int k = 0; k < cursorCol; ++k) {

                int x = cellBuffer[k] % 9;
                int y = cellBuffer[k] / 9;

                int c = 2;

                // Queued cells default to style 2. They use style 1 when cellValues holds a digit,
                // and style 5 when their bonusCounts bit is set (except on difficulty 3).
                if (cellValues[x][y] > 0)
                    c = 1;
                else if (difficulty != 3 && (bonusCounts[cellBuffer[k] / 32] & (1 << (cellBuffer[k] % 32))) != 0)
                    c = 5;

                drawCellHighlighted(boardGraphics, x, y, c);
            }
            cursorCol = 0;

            // -10000 marks "no candidate hint"; resetting it afterwards makes each hint draw
            // happen once.
            if (bestEval != -10000 && (hintCount2 != 4 || bestEval < 0)) {
                drawCandidates(hintX, hintY);
                if (hintCount2 == 3 && state == 8)
                    hintCount2 = 4;
            }
            bestEval = -10000;

            int count = this.cursorRow;

            for (int n = 0; n < count; ++n) {

                // Difficulty 3 zeroes the countdown, so every blinking entry expires in the same
                // frame without animating.
                if (difficulty == 3)
                    buffer[n * 2 + 1] = 0;
                else {
                    // blink

                    int d = buffer[n * 2 + 1] % 7;
                    int x = buffer[n * 2] % 9;
                    int y = buffer[n * 2] / 9;

                    // As the countdown falls, d cycles 6..0 and the style runs 2,3,4,5,4,3,2 (d<4
                    // gives 2+d, otherwise 5-(d-3)). While running, the style is 0 or 5 only.
                    if (running)
                        drawTile(boardGraphics, x, y, (d < 4 ? 0 : 5), true);
                    else
                        drawTile(boardGraphics, x, y, (d < 4 ? 2 + d : 5 - (d - 3)), true);

                    -- buffer[n * 2 + 1];
                }

                // An expired entry is queued in cellBuffer so the next update repaints the cell in
                // its normal style, then the entry is removed.
                if (buffer[n * 2 + 1] == 0) {
                    cellBuffer[cursorCol++] = buffer[n * 2];
                    removeError(n);
                }
            }

            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            byte[] list = getCandidates(cursorX, cursorY);
            Object marker = null;

            int x = 0;
            // Counts non-empty candidates for the cursor cell, stopping at 4. Fewer than 3 adds an
            // extra blank line before the info text.
            for (int k = 0; k < 9 && x <= 3; ++ k)
                if (list[k] != 0)
                    ++ x;

            if (boxHeight == 1) {
                dialogText = null;
                drawMessage(boardImage, (x < 3 ? "^^" : "^") + getLabel(79) + errorMessage, faceHint, infoPanelId);
            }

            if (animating && canInteract && active) {
                findHintCell();
                animating = false;
            }

            // Outlines the pending cell twice, inset by 1 and 2 px. The cursor cell is skipped
            // unless state is not 8 and hintCount2 is 4.
            if (pendingAction != -1 && canInteract && boxHeight == 0 && active) {

                int c = pendingAction / 9;
                int y = pendingAction % 9;
                if (c != cursorX || y != cursorY || state != 8 && hintCount2 == 4) {
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.setColor(11392743);
                    screenGraphics.drawRect(columnX[c] + 1, rowY[y] + 1, 9 - 1, 9 - 1);
                    screenGraphics.drawRect(columnX[c] + 2, rowY[y] + 2, 9 - 3, 9 - 3);
                }
            }

        } else {
            try {
                dirtyFlag = false;
                if (boardImage == null)
                    boardImage = Image.createImage(128, 160);
                boardGraphics = boardImage.getGraphics();

                drawFrame(boardGraphics);

                // On the full rebuild, the icon is drawn unless difficulty is 5 or 7, and related
                // cells are highlighted except in state 10 with difficulty 5.
                if (difficulty != 5 && difficulty != 7)
                    checkIcon.drawFrameParts(boardGraphics, 32, 76, 1);

                drawBoard(false);

                if (state != 10 || difficulty != 5)
                    highlightRelated(cursorX, cursorY, true);

                boardGraphics.setClip(0, 0, 128, 160);
            }
            catch (Exception e) {}
        }
    }

    public final void drawCursorFrame(int x, int y) {
        if (!hintsEnabled2)
            return;

        // Two nested rectangles outline the cursor's whole column (from expertCount down) and
        // whole row (from gridX across).
        screenGraphics.setColor(bitmapCache[level]);

        screenGraphics.drawRect(x - 2, expertCount - 1, 14, 110);
        screenGraphics.drawRect(x - 1, expertCount - 2, 12, 112);

        screenGraphics.drawRect(gridX - 1, y - 2, 110, 14);
        screenGraphics.drawRect(gridX - 2, y - 1, 112, 12);

        // On difficulty 4, a cursor on a diagonal also outlines every cell of that diagonal; the
        // centre cell gets both.
        if (difficulty == 4 && (cursorX == cursorY || cursorX + cursorY == 8)) {

            for (int i = 0 ; i < 9 ; ++ i) {

                if (cursorX == cursorY) {
                    screenGraphics.drawRect(columnX[i] - 2, rowY[i] - 2, 14, 14);
                    screenGraphics.drawRect(columnX[i] - 1, rowY[i] - 1, 12, 12);
                }

                if (cursorX + cursorY == 8) {
                    screenGraphics.drawRect(columnX[i] - 2, rowY[8 - i] - 2, 14, 14);
                    screenGraphics.drawRect(columnX[i] - 1, rowY[8 - i] - 1, 12, 12);
                }
            }
        }
    }

    public final void drawCursor() {

        short x = columnX[cursorX];
        short y = rowY[cursorY];

        // The cell is blanked when it holds a value (unless hintCount2 is 4) or during the "on"
        // part of the blink: 4 ticks of every 7 while blinkTick is positive.
        if (hintCount2 != 4 && grid[cursorX][cursorY] > 0 || boxHeight == 2 && blinkTick % 7L < 4L && blinkTick > 0L) {

            if (blinkPhase == 0) {
                screenGraphics.setClip(x, y, 11, 11);
                screenGraphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(x, y, 11, 11);
            }
        } else if (boxHeight == 2)
            drawTile(screenGraphics, cursorX, cursorY, 1, true);

        // Mode 3 copies the board area around the cell shifted by one pixel, giving a pressed
        // look, then draws the digit over it.
        if (boxHeight == 3) {
            screenGraphics.setClip(x - 2, y - 2, 13, 13);
            screenGraphics.drawImage(boardImage, -1, -1, Graphics.LEFT | Graphics.TOP);
            screenGraphics.setClip(0, 0, 128, 160);

            font.selectImage(8);
            if (grid[cursorX][cursorY] > 0)
                font.drawText(screenGraphics, String.valueOf(grid[cursorX][cursorY]), x + 5 - 1 + 1, y + 5 - 1, 3);

        } else {
            screenGraphics.setClip(0, 0, 128, 160);
            if (boxHeight != 1) drawCursorFrame(cursor.originX, cursor.originY);
            if (boxHeight != 2) cursor.draw(0, 0, 0, true);

            if (state == 2) {
                // In state 2 an arrow frame shows the move direction: 2 for right, 4 for left, 3
                // for down and 1 for up.
                if (cursorDX != 0) checkIcon.drawFrameParts(screenGraphics, 2 + ((cursorDX > 0) ? 0 : 2), cursor.originX, cursor.originY);
                if (cursorDY != 0) checkIcon.drawFrameParts(screenGraphics, 2 + ((cursorDY > 0) ? 1 : -1), cursor.originX, cursor.originY);
            }
        }

        // The clip is left at the 111x111 grid for whatever draws next, unless the bonus value is
        // drawn.
        screenGraphics.setClip(gridX, expertCount, 111, 111);
        if (pendingHint == 2 && state == 3 && bonusValue != 0) {
            screenGraphics.setClip(0, 0, 128, 160);
            boldFont.drawText(screenGraphics, String.valueOf(bonusValue), x + 11, y - 6, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void showStatus() {
        message = "";
        // The text is built only on the first frame. Later calls pass an empty message, which
        // drawMessage draws only on the first frame or for the info panel.
        if (animFrame3 == 0) {
            // The low byte of keyMap[screenId] is a count, and the label ids follow it: a count of
            // 2 reads keyMap[screenId+1] and keyMap[screenId+2].
            for (int i = 0; i < (keyMap[screenId] & 0xFF); ++ i)
                message = message + getLabel(keyMap[screenId + i + 1] & 0xFF) + "^^";
            if (errorCode == -1)
                dialogText = strings[134];
            else if (errorCode == -2)
                dialogText = strings[139];
            else
                dialogText = getLabel(75 + startLevel);
            // The trailing number maps startLevel 0, 1, 2 to 2, 4, 10.
            message = strings[74] + ": " + totalScore + "^^" + message + getLabel(73) + ": " + (startLevel == 2 ? 10 : (startLevel + 1) * 2);
        }
        drawMessage(boardImage, message, screenId == 22 ? faceBonus : faceNormal, menuPanelId);
        drawSoftKeys(screenGraphics, strings[103], strings[102]);
    }

    public final void drawLanguageMenu() {
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(palette[18]);
        screenGraphics.fillRect(0, 0, 128, 160);
        screenGraphics.setColor(palette[16]);
        screenGraphics.drawLine(0, 18, 128, 18);
        smallFont.drawText(screenGraphics, strings[176], 5, 9, Graphics.LEFT | Graphics.TOP);
        // Up and down both step the choice, and it wraps around between 0 and 1.
        if ((keyState & 0x101) != 0) {
            languageChoice++;
        }
        if ((keyState & 0x4002) != 0) {
            languageChoice--;
        }
        if (languageChoice < 0) {
            languageChoice = 1;
        }
        if (languageChoice > 1) {
            languageChoice = 0;
        }
        int offset = 0;
        // The bar is at y 65 for choice 0 and 77 for choice 1, each just behind its label, which
        // is drawn at 68 or 80.
        screenGraphics.fillRect(0, 65 + languageChoice * 12, 128, 12);
        if (englishFont == null) {
            // the font is loaded for its own language
            int savedLanguage = language;
            language = 0;
            englishFont = new SpriteSheet();
            englishFont.load("/font_02", true);
            englishFont.setStyle(2);
            englishFont.setImageId(0, 0);
            englishFont.setImageId(1, 8);
            englishFont.loadImage(-1, 0, -1, -1);
            englishFont.spacing = -1;
            language = savedLanguage;
        }
        englishFont.drawText(screenGraphics, "ENGLISH", 64, 68, Graphics.HCENTER | Graphics.TOP);
        if (russianFont == null) {
            int savedLanguage = language;
            language = 1;
            russianFont = new SpriteSheet();
            russianFont.load("/font_02_ru", true);
            russianFont.setStyle(2);
            russianFont.setImageId(0, 0);
            russianFont.setImageId(1, 8);
            russianFont.loadImage(-1, 0, -1, -1);
            russianFont.spacing = -1;
            language = savedLanguage;
        }
        russianFont.drawText(screenGraphics, "RUSSMKL", 64, 80, Graphics.HCENTER | Graphics.TOP);
        drawSoftKeys(screenGraphics, null, strings[102]);
        redraw = false;
    }
}
