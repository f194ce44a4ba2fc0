/*
 * Runs the Sudoku canvas's resource loading, persistence and screen switching. loadScreen is
 * called once per loading step, with stateTimer choosing which font, sprite sheet, sound or puzzle
 * table to create; releaseResources nulls the same references so those steps rebuild them later.
 * writeState and readState pack settings, statistics and the saved game into one 735-byte array,
 * and saveRecord, hasSavedRecord and loadRecord move that array to and from the first record of
 * the "sudoku" record store. handleKey switches screens and seeds the cursor from the settings,
 * and computeLimit turns the current screen's keyMap entry into a count.
 */
import com.mbizglobal.MoMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SudokuCanvas extends GameCanvas implements Runnable {
  /**
   * Indexed [row][column], like cellNotes and grid; a value of 0 marks a cell with no fixed digit,
   * which writeState flags with bit 0x80.
   */
  public int cellValues[][];

  public int score = 0;

  public int cellNotes[][];

  public int emptyCount = 0;

  public int moves;

  public int level = 1;

  public short grid[][];

  public static int bonusCounts[] = { 0, 0, 0 };

  public int timer;

  /**
   * One byte per cell of the 9x9 board.
   */
  public byte cellBuffer[] = new byte[81];

  public int shakeFrame;

  public byte pendingAction = -1;

  public static int optionsIndex;

  public boolean hasHint2;

  public boolean cursorVisible;

  public boolean dirtyCells;

  public boolean running = true;

  public static int boardLeft = 10;

  public static int fps = 30;

  public static String strings[];

  public int stage;

  public static int gameMode;

  public static int difficulty;

  public int stateTimer;

  public static Graphics screenGraphics;

  public static Image boardImage;

  public static Graphics boardGraphics;

  public Image backgroundImage;

  public static int unlockMask;

  public int bestTimes[];

  public int attempts[];

  public int bestScores[];

  public int buttonHeight[];

  public int labelX[];

  public int labelY[];

  public int avgPercent[];

  public byte dirX;

  public byte blinkPhase;

  public static byte currentLanguage;

  public byte dirMode;

  public static SpriteSheet font;

  public static SpriteSheet smallFont;

  public static SpriteSheet font05;

  public static SpriteSheet boldFont;

  public static SpriteSheet checkIcon;

  public static Animator cursor;

  public static SpriteSheet babeSheet;

  public static Animator activeTheme;

  public static boolean hintsEnabled2;

  public static boolean canInteract;

  public static boolean active;

  public static boolean editMode;

  public static int errorCode;

  public static int language;

  public static int keyMap[];

  public static int screenId;

  public static int animFrame;

  public static int startLevel;

  public static int cursorPos;

  public static int difficultyIndex;

  public static boolean isFirstRun;

  public boolean dirty;

  public short puzzleCache[][];

  public short drawBoard[][];

  public static int hintX;

  public static int gridX;

  public static int expertCount;

  public int bestEval;

  /**
   * Pixel x of each of the nine columns, filled by the loading step at stateTimer -10; rowY holds
   * the matching y values.
   */
  public short columnX[];

  public short rowY[];

  public static int timeBank;

  public static long currentTime;

  public int hintCount;

  public int counters[];

  public int maxMoves;

  public int correctCount;

  public static int bitmapCache[];

  private static int cacheA[];

  private static int cacheB[];

  private static int boxMap[];

  private static int cacheD[];

  private static byte bitBuffer[];

  public static char charBuffer[];

  public static int animX[];

  public static int animY[];

  public static int animFrames[];

  public static int currentSoundId;

  private static Player musicPlayers[];

  /**
   * Each stateTimer value loads at most one resource and returns, so loading is spread over
   * several calls; the null checks mean a step only creates what releaseResources cleared or what
   * was never built.
   */
  public final void loadScreen() {
    switch (stateTimer) {
      case -20:
        loadTextPage(0);
        return;
      case -10:
        gridX = 9;
        expertCount = 10;
        for (int j = 0; j < 9; j++) {
          // One extra pixel is added after every third cell to separate the 3x3 boxes: with gridX
          // 9, column 0 sits at 9, column 3 at 9 + 36 + 1 = 46 and column 8 at 9 + 96 + 2 = 107.
          int k = j * 12 + (j / 3) * 1;
          columnX[j] = (short) (k + gridX);
          rowY[j] = (short) (k + expertCount);
        }

        if (checkIcon == null) {
          checkIcon = new SpriteSheet();
          checkIcon.loadFontResource("/icon");
          cursor = new Animator(checkIcon);
        }
        if (smallFont == null)
          try {
            smallFont = new SpriteSheet();
            // Language 0 selects the base font files; any other value selects the "_ru" variants,
            // the same rule used for boldFont and font05.
            if (language == 0)
              smallFont.loadFont("/font_02", false);
            else
              smallFont.loadFont("/font_02_ru", false);
            smallFont.resetImages(2);
            smallFont.setImageId(0, 0);
            smallFont.setImageId(1, 8);
            smallFont.loadImage(-1, 0, -1, -1);
            smallFont.lineGap = -1;
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        return;
      case 10:
        if (font == null) {
          loadFont(currentLanguage);
          return;
        }
        break;

      case 20:
        return;
      case 30:
        if (boldFont == null) {
          boldFont = new SpriteSheet();
          if (language == 0)
            boldFont.loadFont("/font_03", false);
          else
            boldFont.loadFont("/font_03_ru", false);
        }
        // Runs for both a new and an already loaded bold font, so its image ids are reset on every
        // pass through this step.
        if (null != boldFont) {
          boldFont.resetImages(2);
          boldFont.setImageId(1, 8);
          boldFont.setImageId(0, 11);
          boldFont.loadImage(-1, 0, -1, -1);
          return;
        }
        break;

      case 40:
        loadMusic();
        // -1 means no sound is current after the players are reloaded.
        currentSoundId = -1;
        return;
      case 50:
        if (font05 == null) {
          font05 = new SpriteSheet();
          if (language == 0)
            font05.loadFontResource("/font_05");
          else
            font05.loadFontResource("/font_05_ru");
          font05.lineGap = 0;
          return;
        }
        break;

      case 60:
        if (babeSheet == null) {
          babeSheet = new SpriteSheet();
          babeSheet.loadFontResource("/babe");
          activeTheme = new Animator(babeSheet);
          return;
        }
        break;

      case 70:
        return;
      case 80:
        if (puzzleCache == null) {
          // Both tables come from readPuzzleFile with different first arguments, 0 and 101;
          // drawBoard is only loaded together with puzzleCache.
          puzzleCache = readPuzzleFile(0, 0);
          drawBoard = readPuzzleFile(101, 0);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Nulling every shared resource makes the matching loadScreen steps, which test for null,
   * rebuild them on the next load; System.gc then asks the VM to reclaim the freed images and
   * players.
   */
  public final void releaseResources() {
    dirtyCells = false;
    strings = null;
    columnX = null;
    rowY = null;
    avgPercent = null;
    smallFont = null;
    font = null;
    checkIcon = null;
    boldFont = null;
    cursor = null;
    musicPlayers = null;
    currentSoundId = -1;
    font05 = null;
    babeSheet = null;
    activeTheme = null;
    bitmapCache = null;
    charBuffer = null;
    animX = null;
    animY = null;
    animFrames = null;
    keyMap = null;
    bitBuffer = null;
    cacheD = null;
    boxMap = null;
    cacheA = null;
    cacheB = null;
    boardImage = null;
    backgroundImage = null;
    boardGraphics = null;
    screenGraphics = null;
    System.gc();
  }

  /**
   * Writes i big-endian into four bytes starting at j and returns j + 4, so calls can be chained
   * to walk a layout.
   */
  public final int writeInt(byte abyte0[], int i, int j) {
    abyte0[j] = (byte) ((i & 0xff000000) >> 24);
    abyte0[j + 1] = (byte) ((i & 0xff0000) >> 16);
    abyte0[j + 2] = (byte) ((i & 0xff00) >> 8);
    abyte0[j + 3] = (byte) (i & 0xff);
    return j + 4;
  }

  /**
   * Each byte is masked after shifting to undo sign extension: bytes 00 00 01 F4 give 256 + 244 =
   * 500, even though F4 is -12 as a Java byte.
   */
  public final int readInt(byte abyte0[], int i) {
    return abyte0[i] << 24 & 0xff000000 | abyte0[i + 1] << 16 & 0xff0000 | abyte0[i + 2] << 8 & 0xff00
        | abyte0[i + 3] & 0xff;
  }

  // Record layout: settings in bytes 0..4, statistics from byte 5, the saved game from byte 149.
  public final void writeState(byte abyte0[], int i) {
    // Unless the host MIDlet reports game mode 1, only the settings section may be written.
    if (((MoMIDlet) GloftPSDK.g_mid).getGameMode() != 1 && i != 0) {
      return;
    }
    int j = 0;
    switch (i) {
      case 0:
        abyte0[0] = dirX;
        abyte0[0] &= 0xf;
        abyte0[1] = blinkPhase;
        abyte0[1] &= 0xf;
        // Byte 1 keeps blinkPhase in the low nibble, canInteract in bit 4 and hintsEnabled2 in bit
        // 5: both flags set give (1 + 2) << 4 = 0x30; readState tests 0x10 and 0x20.
        abyte0[1] |= (byte) ((canInteract ? 1 : 0) + (hintsEnabled2 ? 1 : 0) * 2 << 4);
        abyte0[2] = currentLanguage;
        abyte0[3] = dirMode;
        // language is stored offset by one.
        abyte0[4] = (byte) (language + 1);
        break;

      case 1:
        j = 5;
        if (difficulty >= 5) {
          // Five entries of seven ints take 140 bytes, so the statistics end at 5 + 140 = 145;
          // skipping them still leaves unlockMask at byte 145, the same place as when they are
          // written.
          j = 148 - 3;
        } else {
          for (int k = 0; k < 5; k++) {
            int l = writeInt(abyte0, bestTimes[k], j);
            int i1 = writeInt(abyte0, attempts[k], l);
            int j1 = writeInt(abyte0, bestScores[k], i1);
            int k1 = writeInt(abyte0, buttonHeight[k], j1);
            int l1 = writeInt(abyte0, labelX[k], k1);
            int i2 = writeInt(abyte0, labelY[k], l1);
            j = writeInt(abyte0, avgPercent[k], i2);
          }
        }
        j = writeInt(abyte0, unlockMask, j);
        break;

      case 2:
        // The saved-game flag follows whether any cells remain empty at save time.
        hasHint2 = emptyCount > 0;
        j = 149;
        abyte0[j] = (byte) emptyCount;
        j++;
        abyte0[j] = (byte) difficulty;
        j++;
        for (int l2 = 0; l2 < 9; l2++) {
          for (int j2 = 0; j2 < 9; j2++) {
            if (cellNotes[l2][j2] > 0) {
              // A stored byte is the cell's notes, with bit 0x80 set when the cell has no fixed
              // value; cells with no notes store 0, and the digit itself goes into the next two
              // bytes.
              abyte0[j] = (byte) (cellNotes[l2][j2] | (cellValues[l2][j2] > 0 ? 0 : 0x80));
            } else {
              abyte0[j] = 0;
            }
            j++;
            abyte0[j] = (byte) ((grid[l2][j2] & 0xff00) >> 8);
            j++;
            abyte0[j] = (byte) (grid[l2][j2] & 0xff);
            j++;
          }
        }

        // Time is saved in whole seconds; readState multiplies by 1000 to restore milliseconds.
        j = writeInt(abyte0, (int) (currentTime / 1000L), j);
        j = writeInt(abyte0, timeBank, j);
        j = writeInt(abyte0, hintCount, j);
        // The game section runs from byte 149: emptyCount, difficulty, 243 cell bytes to 393, then
        // ten ints from 394 to 441; the rest of the 735 bytes stays unused.
        for (int k2 = 0; k2 < 3; k2++) {
          j = writeInt(abyte0, counters[k2], j);
        }

        j = writeInt(abyte0, correctCount, j);
        j = writeInt(abyte0, score, j);
        j = writeInt(abyte0, maxMoves, j);
        for (int l3 = 0; l3 < 3; l3++) {
          j = writeInt(abyte0, bonusCounts[l3], j);
        }

        break;
      case 3:
        // Writing all sections fills a whole record, as loadRecord needs when it rebuilds a record
        // of the wrong size.
        writeState(abyte0, 1);
        writeState(abyte0, 0);
        writeState(abyte0, 2);
        break;
      default:
        break;
    }
  }

  public final void readState(byte abyte0[], int i) {
    int j = 0;
    switch (i) {
      case 0:
        dirX = (byte) (abyte0[0] & 0xf);
        blinkPhase = (byte) (abyte0[1] & 0xf);
        hintsEnabled2 = (abyte0[1] & 0x20) != 0;
        canInteract = (abyte0[1] & 0x10) != 0;
        currentLanguage = abyte0[2];
        dirMode = abyte0[3];
        language = abyte0[4];
        dirtyCells = true;
        // running holds only when blinkPhase is a multiple of 3.
        running = blinkPhase % 3 == 0;
        break;

      case 1:
        j = 5;
        for (int k = 0; k < 5; k++) {
          bestTimes[k] = readInt(abyte0, j);
          j += 4;
          attempts[k] = readInt(abyte0, j);
          j += 4;
          bestScores[k] = readInt(abyte0, j);
          j += 4;
          buttonHeight[k] = readInt(abyte0, j);
          j += 4;
          labelX[k] = readInt(abyte0, j);
          j += 4;
          labelY[k] = readInt(abyte0, j);
          j += 4;
          avgPercent[k] = readInt(abyte0, j);
          j += 4;
        }
        // The stored mask is ORed in, so bits already set in memory are never cleared by loading.
        unlockMask |= readInt(abyte0, j);
        break;

      case 2:
        j = 149;
        // Byte 149 is skipped here and only read into emptyCount after the board is rebuilt.
        bestEval = -10000;
        resetBoard();
        j++;
        difficulty = (int) abyte0[j];
        level = difficulty;
        j++;
        int ai[][] = new int[9][9];
        for (int l2 = 0; l2 < 9; l2++) {
          for (int j1 = 0; j1 < 9; j1++) {
            cellNotes[l2][j1] = 0xff & abyte0[j];
            j++;
            ai[l2][j1] = (0xff & abyte0[j]) << 8;
            j++;
            ai[l2][j1] |= 0xff & abyte0[j];
            j++;
            // Bit 0x80 clear means the byte is a fixed value: it becomes both cellValues and grid.
            // Set means notes, kept in the low five bits, and the cell has no fixed value.
            if ((cellNotes[l2][j1] & 0x80) == 0) {
              cellValues[l2][j1] = cellNotes[l2][j1];
              grid[l2][j1] = (short) cellValues[l2][j1];
            } else {
              cellNotes[l2][j1] &= 0x1f;
              cellValues[l2][j1] = 0;
            }
          }

        }

        for (int i2 = 0; i2 < 9; i2++) {
          for (int k1 = 0; k1 < 9; k1++) {
            // Only non-fixed cells holding 0 to 9 go through setCellValue; any other stored value
            // is copied straight into grid.
            if (cellValues[i2][k1] == 0 && ai[i2][k1] >= 0 && ai[i2][k1] < 10) {
              setCellValue(i2, k1, ai[i2][k1]);
            } else {
              grid[i2][k1] = (short) ai[i2][k1];
            }
          }

        }

        moves = 0;
        for (int j2 = 0; j2 < 9; j2++) {
          for (int l1 = 0; l1 < 9; l1++) {
            // moves ends as the number of cells whose grid value is 0 or less.
            if (grid[j2][l1] <= 0) {
              moves++;
            }
          }

        }

        emptyCount = 0xff & abyte0[149];
        currentTime = readInt(abyte0, j) * 1000;
        j += 4;
        timeBank = readInt(abyte0, j);
        j += 4;
        hintCount = readInt(abyte0, j);
        j += 4;
        for (int k2 = 0; k2 < 3; k2++) {
          counters[k2] = readInt(abyte0, j);
          j += 4;
        }

        correctCount = readInt(abyte0, j);
        j += 4;
        score = readInt(abyte0, j);
        j += 4;
        maxMoves = readInt(abyte0, j);
        j += 4;
        for (int l3 = 0; l3 < 3; l3++) {
          bonusCounts[l3] = readInt(abyte0, j);
          j += 4;
        }

        break;

      case 3:
        readState(abyte0, 1);
        readState(abyte0, 0);
        readState(abyte0, 2);
        break;
      default:
        break;
    }
  }

  public final void saveRecord(int i) {
    // The saved game is not stored for difficulties 5 and 6.
    if (i == 2 && (difficulty == 6 || difficulty == 5)) {
      return;
    }
    RecordStore recordstore = null;
    RecordEnumeration recordenumeration = null;
    byte abyte0[] = new byte[735];
    try {
      recordstore = RecordStore.openRecordStore("sudoku", true);
      recordenumeration = recordstore.enumerateRecords(null, null, false);
      // The store keeps a single record: the first one found is updated in place, so sections not
      // being written keep their bytes; otherwise a new 735-byte record is added, zeroed apart
      // from the section just written.
      if (recordenumeration.hasNextElement()) {
        int j = recordenumeration.nextRecordId();
        byte abyte1[] = recordstore.getRecord(j);
        writeState(abyte1, i);
        recordstore.setRecord(j, abyte1, 0, 735);
      } else {
        writeState(abyte0, i);
        recordstore.addRecord(abyte0, 0, 735);
      }
    } catch (Exception exception) {
    } finally {
      try {
        recordstore.closeRecordStore();
        recordenumeration.destroy();
      } catch (Exception exception1) {
        exception1.printStackTrace();
      }
    }
  }

  /**
   * Only ever sets hasHint2, when the saved emptyCount at byte 149 is non-zero; it never clears
   * the flag.
   */
  public final void hasSavedRecord() {
    RecordStore recordstore = null;
    RecordEnumeration recordenumeration = null;
    try {
      recordstore = RecordStore.openRecordStore("sudoku", true);
      recordenumeration = recordstore.enumerateRecords(null, null, false);
      if (recordenumeration.hasNextElement()) {
        int i = recordenumeration.nextRecordId();
        byte abyte0[] = recordstore.getRecord(i);
        if (abyte0[149] != 0) {
          hasHint2 = true;
        }
      }
    } catch (Exception exception) {
    } finally {
      try {
        recordstore.closeRecordStore();
        recordenumeration.destroy();
      } catch (Exception exception1) {
        exception1.printStackTrace();
      }
    }
  }

  public final void loadRecord(int i) {
    RecordStore recordstore = null;
    RecordEnumeration recordenumeration = null;
    try {
      recordstore = RecordStore.openRecordStore("sudoku", true);
      recordenumeration = recordstore.enumerateRecords(null, null, false);
      if (recordenumeration.hasNextElement()) {
        int j = recordenumeration.nextRecordId();
        byte abyte0[] = recordstore.getRecord(j);

        // A record of any other length is replaced by one built from the current in-memory state
        // rather than read.
        if (abyte0.length == 735) {
          readState(abyte0, i);
        } else {
          abyte0 = new byte[735];
          writeState(abyte0, 3);
          recordstore.setRecord(j, abyte0, 0, 735);
        }
      }
    } catch (Exception exception) {
    } finally {
      try {
        recordstore.closeRecordStore();
        recordenumeration.destroy();
      } catch (Exception exception1) {
        exception1.printStackTrace();
      }
    }
  }

  /**
   * strings is cleared by releaseResources, so this needs the text loaded first.
   */
  public final String getLabel(int i) {
    return strings[i];
  }

  public final void handleKey(int i) {
    boolean flag = isFirstRun;
    // The flag is true on screens 4, 71 and 26, and on 44 and 1 when gameMode is 5; leaving such a
    // screen for one without it plays sound 3 unless editMode is set.
    isFirstRun = i == 4 || (i == 44 || i == 1) && gameMode == 5 || i == 71 || i == 26;

    if (!isFirstRun && flag && !editMode) {
      playMusic(3);
    }
    startLevel = 0;
    if (i == 60) {
      // Several screens start the cursor on the current setting, so the saved choice is shown
      // selected.
      cursorPos = dirX;
    } else if (i == 74) {
      cursorPos = dirMode > 0 ? dirMode - 1 : 0;
    } else if (i == 62) {
      if (!editMode) {
        backgroundImage = null;
      }
      cursorPos = currentLanguage;
    } else if (i == 22) {
      errorCode = 0;
    } else if (i == 4 && hasHint2) {
      // On screen 4 with a saved game, startLevel is one less than the low byte of that screen's
      // keyMap entry.
      startLevel = (keyMap[4] & 0xff) - 1;
    } else if (i == 91) {
      cursorPos = hintsEnabled2 ? 0 : 1;
    } else if (i == 96) {
      cursorPos = canInteract ? 0 : 1;
    } else if (i == 1) {
      startLevel = maxInt(language, 0);
    } else if (i == 85) {
      if (!editMode) {
        backgroundImage = null;
      }
      cursorPos = blinkPhase;
      applyLayout(true);
    } else {
      cursorPos = 0;
    }
    cursorVisible = true;
    // The previous screen id is kept in animFrame before screenId changes, and dirty requests a
    // redraw.
    animFrame = screenId;
    screenId = i;
    dirty = true;
  }

  /**
   * The count is the low byte of the current screen's keyMap entry, lowered by one on screen 4
   * when there is no saved game, or when there is one and the host game mode is not 1, and on
   * screen 53 when active is false: an entry of 5 on screen 4 with no saved game gives 4.
   */
  public final int computeLimit() {
    difficultyIndex = keyMap[screenId] & 0xff;
    if (!hasHint2 && screenId == 4) {
      difficultyIndex--;
    }
    if (hasHint2 && screenId == 4 && ((MoMIDlet) GloftPSDK.g_mid).getGameMode() != 1) {
      difficultyIndex--;
    }
    if (!active && screenId == 53) {
      difficultyIndex--;
    }
    return difficultyIndex;
  }
}
