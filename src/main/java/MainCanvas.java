/*
 * Draws the screens of a 128x160 game canvas and plays its MIDI music. It draws an option panel,
 * overlays that highlight rows, columns and the top-left 3x3 box of a 9x9 grid, a text sequence
 * whose letters slide into place, and header and footer bars. Its methods share state through
 * fields: cellValues, cellNotes and cellIndex hold per-cell numbers, columnX and rowY hold each
 * cell's pixel origin, and frameCount drives the blinking. All drawing goes through the static
 * screenGraphics. loadMusic must fill musicPlayers before playMusic has anything to start.
 */
import com.mbizglobal.MoMIDlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MainCanvas extends GameCanvas implements Runnable
{
  /**
   * Per-cell values on a 9x9 grid, indexed [x][y] with 0..8. A value above 0 makes paintTiles and
   * drawMarkedTile draw the cell in style 1 instead of style 2.
   */
  public int[][] cellValues;
  public int score = 0;
  /**
   * Second per-cell value. paintTiles shows it briefly in place of the cell's own value, and the
   * box loop compares it with the highlighted value.
   */
  public int[][] cellNotes;
  public int counter = 0;
  public int multiplier = 1;
  /**
   * The value drawTile shows for each cell. paintTiles and drawMarkedTile overwrite it just for
   * one draw call, then restore it from cellValues.
   */
  public short[][] cellIndex;
  public byte[] cellBytes = new byte[81];
  /**
   * Colours as 0xRRGGBB ints for Graphics.setColor. Index 18 fills panels and bars, and index 16
   * draws borders and the highlighted menu row.
   */
  public static final int[] palette = { 16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
      6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
      14548992, 2398040, 1074326, 12044388 };
  /**
   * Frame counter read for blinking: (frameCount & 3) > 1 holds on two of every four frames, and
   * (frameCount & 0xF) > 7 on eight of every sixteen.
   */
  public static long frameCount;
  /**
   * Latch for state 22: set to 1000 after the one-off board redraw, so the redraw happens only
   * while it is 0.
   */
  public static int animFrame3;
  public boolean running = true;
  public static int fps = 30;
  public static String[] strings;
  public int timer;
  public int cursorY2;
  public static int gameMode;
  public static int difficulty;
  public int stateTimer;
  public int currentState;
  public static Graphics screenGraphics;
  public static Image boardImage;
  public Image backgroundImage;
  public static SpriteSheet font;
  public static SpriteSheet smallFont;
  public static SpriteSheet boldFont;
  public static SpriteSheet checkIcon;
  public static Animator cursor;
  public String message;
  public String dialogText;
  public static boolean soundOn;
  public static boolean hasSave;
  public static boolean editMode;
  /**
   * Byte table masked with 0xFF to give string indices for menu labels. It is read at screenId +
   * row + 1.
   */
  public static int[] keyMap;
  public static int screenId;
  public static int startLevel;
  public static int difficultyIndex;
  /**
   * When set, drawMenuBox redraws the panel and then clears it. backdropDirty adds the background,
   * board, header and soft keys.
   */
  public boolean dirty;
  public boolean backdropDirty;
  public int currentScreen;
  public int currentSub;
  public int dragEndX;
  public static int cursorX;
  public static int cursorY;
  /**
   * Left pixel of each grid column. drawSelectionBox and drawMarkedTile treat each cell as 11
   * pixels wide from this origin.
   */
  public short[] columnX;
  public short[] rowY;
  public static int state;
  public static long currentTime;
  public static int hintIconIndex;
  public static int hintPanelId;
  public static int altIconId;
  public static int dirDown;
  public static int activeLevel;
  public static int dirRight;
  public static int dirNone;
  private static int[] cacheA;
  private static int[] cacheB;
  private static int[] boxMap;
  private static int[] cacheD;
  /**
   * Despite its type, this holds per-particle values in -1..1 that are drawn from random.nextInt()
   * % 2.
   */
  private static byte[] bitBuffer;
  private static int prevX;
  private static int prevY;
  private static boolean isRunning;
  public static boolean vibrateOn;
  public static char[] charBuffer;
  public static int[] animX;
  public static int[] animY;
  public static int[] animFrames;
  public static int letterCount;
  public static int leadLetterIndex;
  public boolean gameOverShown;
  public boolean helpShown2;
  public static long idleSince;
  public static long frameTimer;
  /**
   * Line bounds for the scrolling text: entries 2w and 2w+1 are the start and end offsets of line
   * w in the text body.
   */
  public int[] history;
  public static int scrollStep;
  public static int scrollPeriod;
  public static int currentSoundId;
  /**
   * One player per MIDI chunk, filled by loadMusic. Its slots must already exist, because loading
   * writes into them.
   */
  private static Player[] musicPlayers;
  public static Random random;

  /**
   * Does nothing unless dirty is set. The panel spans x 9..117 and y 18..112, with the title at y
   * 23 and menu rows every 12 pixels from y 36.
   */
  public final void drawMenuBox()
  {
    if (dirty)
    {
      if (backdropDirty)
      {
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        // Clips to the grid area: from 2 pixels before cell 0 to past cell 8, whose 11-pixel width
        // plus a 4-pixel margin makes up the size.
        screenGraphics.setClip(columnX[0] - 2, rowY[0] - 2, columnX[8] + 11 + 4 - columnX[0], rowY[8] + 11 + 4 - rowY[0]);
        screenGraphics.drawImage(boardImage, 0, 0, 20);
      }


      computeLimit();
      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.setColor(palette[18]);
      screenGraphics.fillRect(9, 18, 108, 94);
      screenGraphics.setColor(palette[16]);
      screenGraphics.drawRect(9, 18, 108, 94);
      screenGraphics.drawRect(10, 19, 106, 92);
      screenGraphics.drawLine(10, 32, 116, 32);
      int pad = 0;
      int titleIndex = 43;
      // The title comes from strings[43], unless screenId is 53 (strings[46]) or 1 (strings[176]).
      if (screenId == 53) {
        titleIndex = 46;
      } else if (screenId == 1) {
        titleIndex = 176;
      }
      smallFont.drawText(screenGraphics, strings[titleIndex], 64, 23, 17);
      
      for (int item = 0; item < difficultyIndex; item++)
      {
        int row = item;
        // On screen 15, some entries are skipped for some difficulties. With difficulty 5, item 1
        // shows row 3, so rows 1 and 2 are hidden. With difficulty 6, item 2 shows row 3, so row 2
        // is hidden. Rows from 6 upward are never drawn.
        if (screenId == 15) {
          if ((item >= 1) && (difficulty == 5)) {
            row = item + 2;
          } else if ((item >= 2) && (difficulty == 6)) {
            row = item + 1;
          }
        }
        if (row < 6) {
          String label = strings[(keyMap[screenId + row + 1] & 0xFF)];
          // The sound entry gets its current state appended, taken from strings[137] or
          // strings[138] depending on soundOn.
          if (label.equals(strings[136])) {
            label = new StringBuffer().append(label).append(": ").append(soundOn ? strings[137] : strings[138]).toString();
          }
          if (startLevel == row) {
            screenGraphics.setColor(palette[16]);
            screenGraphics.fillRect(10, 36 + item * 12, 108, 12);
          }
          smallFont.drawText(screenGraphics, label, 64, 39 + item * 12, 17);
          if ((((MoMIDlet)GloftPSDK.instance).getGameMode() != 1) && (label.equals(strings[131])))
          {
            // measuring sets SpriteSheet.textWidth, used to place the icon
            smallFont.measureText(label);

            // The left edge of the centred label is (128 - width) >> 1. The icon goes 12 pixels
            // left of that and 2 pixels above the text row.
            checkIcon.drawFrameParts(screenGraphics, 74, (128 - SpriteSheet.textWidth >> 1) - 12, 39 + item * 12 - 2);
          }
        }
      }
      if (backdropDirty)
      {
        screenGraphics.setClip(0, 0, 128, 160);
        if (editMode)
        {
           String scoreStr;
         // In edit mode the header shows strings[106] when difficulty is 5, and a score line
         // otherwise.
         if (difficulty == 5) {
          scoreStr = strings[106];
          } else {
          scoreStr = new StringBuffer().append(strings[149]).append(": ").append(this.score).toString();
          }
          boldFont.drawText(screenGraphics, scoreStr, 64, 2, 17);
        }
        drawSoftKeys(screenGraphics, strings[103], strings[102]);
        backdropDirty = false;
      }
      dirty = false;
    }
  }

  /**
   * Highlights cells in the range x minX..maxX, y minY..maxY, depending on how tileLevel compares
   * with the static activeLevel, dirDown, dirRight and dirNone. When fade is true, the drawing
   * blinks with frameCount.
   */
  public final void paintTiles(int minX, int minY, int maxX, int maxY, int value, boolean fade, int tileLevel)
  {
    if (tileLevel > activeLevel) {
      drawSelectionBox(0, 0, 2, 2, 16711680);
    }

    if ((tileLevel > dirDown) && (tileLevel != dirNone)) {
      drawSelectionBox(minX, minY, maxX, maxY, tileLevel == activeLevel ? 16711680 : 65280);
    }
    for (int x = minX; x <= maxX; x++) {
      for (int y = minY; y <= maxY; y++) {
        if (tileLevel <= activeLevel)
        {
          // When fading, the cell shows style 0 on frames 2 and 3 of every four. On the other
          // frames the note value replaces the cell value for one draw, and the cell value is
          // restored straight after so that later draws show the real value.
          if (((frameCount & 3L) > 1L) && (fade))
          {
            drawTile(screenGraphics, x, y, 0, true);
          }
          else {
            cellIndex[x][y] = (short)(byte)cellNotes[x][y];
            drawTile(screenGraphics, x, y, cellValues[x][y] > 0 ? 1 : 2, true);

            cellIndex[x][y] = (short)(byte)cellValues[x][y];
          }
        } else if ((tileLevel >= dirRight) && ((x >= 3) || (y >= 3)) && (cellValues[x][y] == value)) {
          // Cells outside the top-left 3x3 box that hold the given value are highlighted. They
          // blink to style 0 on frames 0 and 1 when fade is true.
          drawTile(screenGraphics, x, y, (((frameCount & 3L) <= 1L) && (fade)) ? 0 : 1, true);
        }
      }
    }
    for (int x = 0; x < 3; x++) {
      for (int y = 0; y < 3; y++) {
        // In the top-left box, in-range cells that show 0 and whose note differs from value get
        // drawn with value and crossed out by drawMarkedTile.
        if ((tileLevel >= dirRight) && (x >= minX) && (x <= maxX) && (y >= minY) && (y <= maxY) && (cellIndex[x][y] == 0) && (cellNotes[x][y] != value))
          if (fade)
            drawMarkedTile(x, y, value, true); else
            drawMarkedTile(x, y, value, false); }
    }
  }

  /**
   * Outlines a block of cells with a rectangle and a rounded rectangle 1 pixel outside it. Each
   * cell adds 11 pixels, each gap between cells 1 pixel, and each 3-cell group 1 more pixel. For
   * columns 0..2 the width is 33+2+0 = 35. For columns 0..8 it is 99+8+2 = 109.
   */
  public final void drawSelectionBox(int minX, int minY, int maxX, int maxY, int color)
  {
    short left = columnX[minX];
    short top = rowY[minY];
    int w = 11 * (maxX - minX + 1) + 1 * (maxX - minX) + 1 * ((maxX - minX) / 3);

    int h = 11 * (maxY - minY + 1) + 1 * (maxY - minY) + 1 * ((maxY - minY) / 3);

    screenGraphics.setColor(color);
    screenGraphics.drawRect(left - 1, top - 1, w + 1, h + 1);
    screenGraphics.drawRoundRect(left - 2, top - 2, w + 3, h + 3, 2, 2);
  }

  /**
   * Adds the overlay for the current tutorial step on top of the board. States 3 and 12 repaint
   * the full board, and state 12 also redraws every cell at the dirDown level.
   */
  public final void drawPhaseOverlay()
  {

    if ((currentState == 3) || (currentState == 12)) {
      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.drawImage(boardImage, 0, 0, 20);
      if (currentState == 12) {
        paintTiles(0, 0, 8, 8, 0, false, dirDown);
      }
      screenGraphics.setClip(0, 0, 128, 160);
      drawHudBars(0);
    }

    // States 16 to 36 always outline the top-left 3x3 box.
    if ((currentState > 15) && (currentState <= 36)) {
      drawSelectionBox(0, 0, 2, 2, 16711680);
    }
    if (state == 10) {
      switch (currentState) {
      case 8:
        paintTiles(0, 0, 8, 0, 0, true, activeLevel);
        break;
      case 9:
        paintTiles(0, 0, 0, 8, 0, true, activeLevel);
        break;
      case 10:
        paintTiles(0, 0, 2, 2, 0, true, activeLevel);
        break;
      case 15:
        // Blinks the box outline on a 16-frame cycle: for 8 frames the board image is redrawn over
        // the box, and for the other 8 the outline is drawn.
        if ((frameCount & 0xF) > 7L) {
          screenGraphics.setClip(columnX[0] - 2, rowY[0] - 2, columnX[3], rowY[3]);
          screenGraphics.drawImage(boardImage, 0, 0, 20);
          screenGraphics.setClip(0, 0, 128, 160);
        } else {
          drawSelectionBox(0, 0, 2, 2, 16711680);
        }
        break;
      case 16:
      case 17:
      case 18:
      case 23:
      case 24:
      case 27:
      default:
        break;
      case 19:
        paintTiles(0, 0, 8, 1, 1, true, dirRight);
        break;
      case 20:
        paintTiles(1, 0, 1, 8, 1, true, dirRight);
        break;
      case 21:
        paintTiles(0, 0, 8, 1, 1, true, dirNone);
        paintTiles(1, 0, 1, 8, 1, true, dirNone);
        break;
      case 22:
        paintTiles(0, 0, 8, 1, 1, false, dirNone);
        paintTiles(1, 0, 1, 8, 1, false, dirNone);
        if (animFrame3 == 0) {
          screenGraphics.setClip(0, 0, 128, 160);
          screenGraphics.drawImage(boardImage, 0, 0, 20);
          drawHudBars(0);

          animFrame3 = 1000;
        }
        drawTile(screenGraphics, 2, 2, (frameCount & 0xF) > 7L ? 2 : 0, true);
        break;
      case 25:
        paintTiles(0, 0, 0, 8, 2, true, dirRight);
        break;
      case 26:
        paintTiles(0, 0, 0, 8, 2, false, dirNone);
        drawTile(screenGraphics, 1, 2, (frameCount & 0xF) > 7L ? 2 : 0, true);
        break;
      case 28:
        paintTiles(0, 0, 8, 0, 9, true, dirRight);
        break;
      case 29:
        screenGraphics.setClip(columnX[0] - 2, rowY[0] - 2, 121, 33);
        screenGraphics.drawImage(boardImage, 0, 0, 20);
        screenGraphics.setClip(0, 0, 128, 160);

        paintTiles(0, 0, 8, 0, 9, false, dirNone);
        drawTile(screenGraphics, 0, 1, (frameCount & 0xF) > 7L ? 2 : 0, true);
      }

    }

    if ((currentState != 3) && (currentState != 12) && (dialogText != null))
    {
      // The hint message uses altIconId in states 9, 20, 25 and 26, and hintPanelId in all other
      // states. States 3 and 12 never show it.
      drawMessage(boardImage, null, hintIconIndex, ((currentState != 9) && (currentState != 20) && (currentState != 25) && (currentState != 26) ? hintPanelId : altIconId));
    }
  }

  /**
   * Draws one cell showing value, then restores cellIndex, then draws an X from pixel 1 to pixel 9
   * inside the cell. The X is drawn every frame when flag is false, and on two of every four
   * frames when flag is true.
   */
  public final void drawMarkedTile(int x, int y, int value, boolean flag)
  {
    cellIndex[x][y] = (short)(byte)value;
    drawTile(screenGraphics, x, y, cellValues[x][y] > 0 ? 1 : 2, true);

    cellIndex[x][y] = (short)(byte)cellValues[x][y];

    if (((frameCount & 3L) > 1L) || (!flag)) {
      short left = columnX[x];
      short top = rowY[y];
      screenGraphics.setColor(16711680);
      screenGraphics.drawLine(left + 9, top + 1, left + 1, top + 9);
      screenGraphics.drawLine(left + 1, top + 1, left + 9, top + 9);
    }
  }

  /**
   * The first call only allocates and seeds 50 particles, and it returns without drawing. Later
   * calls move the particles only while vibrateOn is set, and redraw each one as a 5x5 square in a
   * random colour.
   */
  private static void drawSnow(Graphics graphics)
  {
    Random random = new Random();
    if (!isRunning)
    {
      cacheA = new int[50];
      cacheB = new int[50];
      boxMap = new int[50];
      cacheD = new int[50];
      bitBuffer = new byte[50];

      for (int i = 0; i < 50; i++) {
        cacheA[i] = (random.nextInt() % 100 * 128 / 100);
        cacheB[i] = (random.nextInt() % 100 * -60 / 100);
        boxMap[i] = (3 + randomBelow(100) * 3 / 100);
        cacheD[i] = (1 + random.nextInt() % 100 * 4 / 100);
        cacheD[i] = (random.nextInt() % 2);
        bitBuffer[i] = ((byte)(random.nextInt() % 2));
      }

      isRunning = true;

      return;
    }
    if (vibrateOn) {
      // prevY counts down the frames until the drift changes. The new drift, prevX, is redrawn
      // until it is nonzero, so it is always -1 or 1.
      if (prevY > 1) {
        prevY -= 1;
      } else {
        prevY = (2 + random.nextInt() % 8);
        prevX = random.nextInt() % 2;

        while (prevX == 0) {
          prevX = random.nextInt() % 2;
        }
      }
    }

    for (int i = 0; i < 50; i++) {
      if (vibrateOn) {
        cacheA[i] += cacheD[i] + prevX;
        // The modulo wraps each particle's y value at the 160-pixel screen height.
        cacheB[i] = ((cacheB[i] + boxMap[i]) % 160);
      }
      graphics.setColor(randomBelow(255), randomBelow(255), randomBelow(255));
      graphics.fillRect(cacheA[i], cacheB[i], 5, 5);
    }
  }

  /**
   * Shows a sequence of 14 text pages from strings[0..13], one page per 40-frame frameTimer
   * countdown. scrollStep starts at -1, so the first step shows page 0.
   */
  public final void drawIntroCredits() {
    int index;
    if (!gameOverShown) {
      scrollStep = -1;
      scrollPeriod = 14;
      gameOverShown = true;
      frameTimer = 0L;
    }
    if (frameTimer == 0L) {
      frameTimer = 40L;
      scrollStep += 1;
      // Clearing helpShown2 makes layoutScrollText lay out the new page again on its next call.
      helpShown2 = false;
      if (scrollStep % scrollPeriod == 0) {
        frameTimer = 40L;
      }
    }
    index = scrollStep % scrollPeriod;
    String line = strings[index + 0];

    if (index == 0) {
      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.setColor(palette[18]);
      screenGraphics.fillRect(0, 0, 128, 160);
      smallFont.drawMultilineText(screenGraphics, line, 64, 11, 17);
      frameTimer -= 1L;
    } else {
      boolean even = (index & 0x1) == 0;
      // Page 0 is a static text page. The other pages alternate sides: even pages are
      // right-aligned at x 125 with their last line at y 130, and odd pages start at x 3, y 11.
      layoutScrollText(line, even ? 125 : 3, even ? 130 : 11, even);
    }
  }

  /**
   * On the first call for a page, this computes a target position and a random start position for
   * every non-space letter. Later calls clear the screen and animate the letters with
   * drawScrollText. The last character of text is dropped, and '^' breaks lines.
   */
  public final void layoutScrollText(String text, int x, int y, boolean reverse)
  {
    String body = text.substring(0, text.length() - 1);
    int wordStart = 0;
    int wordIndex = 0;
    int best = 0;

    int dir = reverse ? -1 : 1;
    
    if (!helpShown2)
    {
      charBuffer = new char[200];
      animX = new int[200];
      animY = new int[200];
      animFrames = new int[200];
      
      wordIndex = 0;
      this.history[0] = 0;
      int k = 0;

      // '^' separates lines; record the start and end of each line's text
      while (k < body.length()) {
        char c = body.charAt(k);
        if (c == '^') {
          // A run of '^' characters counts as one line break, so empty lines add no entry to
          // history. They still move y.
          if (body.charAt(k - 1) != '^') {
            this.history[++wordIndex] = k; }
          if (body.charAt(k + 1) != '^') {
            this.history[++wordIndex] = (k + 1); }
          if (reverse) {
            // In reverse mode, y moves up one line height per '^', so the last line ends up at the
            // given y.
            y -= (smallFont.lineGap + (smallFont.height[0] & 0xFF));
          }

        }

        k++;
      }
      this.history[++wordIndex] = body.length();
      


      letterCount = 0;
      wordIndex = 0;

      for (k = 0; k < body.length(); k++) {
        char c = body.charAt(k);
        if (c == '^') {
          y += smallFont.lineGap + (smallFont.height[0] & 0xFF);
          wordStart = k + 1;
          if (body.charAt(k + 1) != '^')
            wordIndex++;
        }
        else if (c != ' ') {
          smallFont.measureText(body.substring(this.history[(2 * wordIndex)], this.history[(2 * wordIndex + 1)]));
          int before = SpriteSheet.textWidth;
          smallFont.measureText(body.substring(wordStart, k));
          // Forward letters sit at x plus the width of the line's text before them. Reverse
          // letters are moved left by the full line width, which right-aligns the line at x.
          animX[letterCount] = (x + (reverse ? SpriteSheet.textWidth - before : SpriteSheet.textWidth));

          animY[letterCount] = y;
          charBuffer[letterCount] = c;

          // Each letter starts 156, 312 or 468 pixels beyond its target, in the direction of
          // motion.
          animFrames[letterCount] = (dir * 78 * 2 * (1 + randomBelow(3)) + animX[letterCount]);

          // leadLetterIndex records the letter that starts farthest away, so it is the last one to
          // settle.
          if ((animFrames[letterCount] - best) * dir > 0) {
            best = animFrames[letterCount];
            leadLetterIndex = letterCount;
          }
          letterCount += 1;
        }
      }
      helpShown2 = true;
    }
    else
    {
      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.setColor(palette[18]);
      screenGraphics.fillRect(0, 0, 128, 160);
      drawScrollText(body, x, y, reverse);
    }
  }

  /**
   * Each frame moves every letter 70 pixels toward its target. Its counter then keeps going to 140
   * pixels past the target, and the letter shows a random digit until the counter gets there. With
   * a start offset of 156, the letter is drawn at +156, +86 and +16, then at the target as a digit
   * for two frames, and then as its own character.
   */
  public final void drawScrollText(String text, int x, int y, boolean reverse) {
    int shift = reverse ? -70 : 70;
    int dir = reverse ? -1 : 1;
    // frameTimer counts down only once the lead letter has settled. Until then, idleSince keeps
    // being reset to currentTime.
    if ((animFrames[leadLetterIndex] - animX[leadLetterIndex] + (shift << 1)) * dir <= 0) {
      frameTimer -= 1L;
    } else
      idleSince = currentTime;
    for (int k = 0; k < letterCount; k++)
    {

      int px = reverse ? minInt(animFrames[k], animX[k]) : maxInt(animFrames[k], animX[k]);

      // letters still moving show a random digit
      String label = (animFrames[k] - animX[k] + (shift << 1)) * dir > 0 ? String.valueOf(randomBelow(10)) : String.valueOf(charBuffer[k]);

      smallFont.drawText(screenGraphics, label, px, animY[k], 20);
      animFrames[k] = (reverse ? minInt(animFrames[k] - shift, animX[k] - (shift << 1)) : maxInt(animFrames[k] - shift, animX[k] - (shift << 1)));
    }
  }

  /**
   * Draws the top bar in every mode. Mode 0 adds a 7-pixel bottom bar, and mode 1 adds a 10-pixel
   * bottom bar. Any other mode draws only the top bar.
   */
  public final void drawHudBars(int mode)
  {
    if (mode == 0) {
      screenGraphics.setColor(palette[18]);
      screenGraphics.fillRect(0, 0, 128, 7);
      screenGraphics.fillRect(0, 153, 128, 7);
      screenGraphics.setColor(16777215);
      screenGraphics.drawLine(0, 7, 128, 7);
      screenGraphics.drawLine(0, 153, 128, 153);
    } else {
      screenGraphics.setColor(palette[18]);
      screenGraphics.fillRect(0, 0, 128, 7);
      if (mode == 1) {
        screenGraphics.fillRect(0, 150, 128, 10);
      }
      screenGraphics.setColor(16777215);
      screenGraphics.drawLine(0, 7, 128, 7);
      if (mode == 1) {
        screenGraphics.drawLine(0, 150, 128, 150);
      }
    }
    if ((hasSave) && (gameMode == 7))
      drawFooter(screenGraphics);
  }

  /**
   * The flag is ignored; the whole job is done by drawGrid.
   */
  public final void drawFrame(Graphics graphics, boolean flag) {
    drawGrid(graphics);
  }

  public final void loadMusic() {
    try {
      // layout: 16-bit entry count, then 32-bit little-endian offsets, then the MIDI chunks
      InputStream input = getClass().getResourceAsStream("/sound.dat");
      byte[] header = new byte[2];
      input.read(header);
      int count = (header[0] & 0xFF) | ((header[1] & 0xFF) << 8);
      int[] offsets = new int[count];
      byte[] entry = new byte[4];
      for (int i = 0; i < count; i++) {
        input.read(entry);
        offsets[i] = (entry[0] & 0xFF) | ((entry[1] & 0xFF) << 8) | ((entry[2] & 0xFF) << 16) | ((entry[3] & 0xFF) << 24);
      }
      
      for (int i = 1; i < count; i++) {
        // Each chunk's size is the difference between two neighbouring offsets, so count offsets
        // give count - 1 players, stored at index i - 1. Any exception stops the loading and keeps
        // the players created before it.
        byte[] chunk = new byte[offsets[i] - offsets[(i-1)]];
        input.read(chunk);
        ByteArrayInputStream chunkStream = new ByteArrayInputStream(chunk);
        musicPlayers[(i-1)] = Manager.createPlayer(chunkStream, "audio/midi");
        musicPlayers[(i-1)].realize();
        musicPlayers[(i-1)].prefetch();
        chunkStream.close();
      }
    }
    catch (Exception _ex) {
    }
    System.gc();
  }

  public final void playMusic(int index) {
    try {
      // No music starts while GloftPSDK.paused is set, except on platform 1. It also stays off
      // when sound is off or the index is negative.
      if ((GloftPSDK.paused) && (MoMIDlet.getPlatform() != 1)) return;
      if ((!soundOn) || (index < 0)) return;
            
      // Stops and deallocates every player whenever the current one exists, so only one track
      // plays at a time.
      releaseMusic(currentSoundId);
      if (musicPlayers[index] != null) {
        musicPlayers[index].start();
        currentSoundId = index;
      }
    }
    catch (Exception _ex) {
    }
  }

  public final void stopMusic() {
    if (musicPlayers == null) {
      return;
    }
    for (int i = 0; i < musicPlayers.length; i++){
      if (musicPlayers[i] != null)
        try { musicPlayers[i].stop(); musicPlayers[i].deallocate();
        } catch (Exception _ex) {
        }
    }
  }

  public final void releaseMusic(int index) {
    try {
      if ((index < 0) || (musicPlayers[index] == null)) return;
      stopMusic();
    }
    catch (Exception _ex) {
    }
  }

  public final boolean isPlayerReady(int index) {
    try {
      // State 400 is Player.STARTED, so this is true only while the track is playing. A null or
      // out-of-range index falls into the catch and returns false.
      if (musicPlayers[index].getState() != 400) return false; return true;
    }
    catch (Exception _ex) {
    }
    return false;
  }

  /**
   * Makes the shared value non-negative, then takes it modulo bound, giving 0..bound-1. For
   * example, -7 with bound 3 gives 7 % 3 = 1.
   */
  public static final int randomBelow(int bound)
  {
    int value = random.nextInt();
    if (value < 0)
    {
      value = -value;
    }

    return value % bound;
  }

  public static final int minInt(int first, int second) {
    return first <= second ? first : second;
  }

  public static final int maxInt(int first, int second) {
    return first >= second ? first : second;
  }
}
