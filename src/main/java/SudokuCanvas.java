import com.mbizglobal.MoMIDlet;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SudokuCanvas extends GameCanvas implements Runnable {

	/*
	 * Runs a Sudoku board: it reads puzzle records from bundled resources, scrambles them by a
	 * puzzle number, reveals extra cells according to level, and tracks the player's digits, notes
	 * and clashes. initGrids must run first to allocate the boards. loadPuzzle then fills
	 * solutionGrid with the solution and givens and grid with the starting position. setCellValue
	 * is the edit path: it keeps unsolvedCount and blankCount current, flags clashing cells in the
	 * conflictBits bit set and the errorList, and queues touched cells in redrawQueue. Level 4 adds
	 * both diagonals as extra units in every check.
	 */

	/**
	 * Givens of the current puzzle plus cells revealed by loadPuzzle; 0 marks a cell the player
	 * must fill, and setCellValue zeroes an entry when it wipes a cell.
	 */
	public int[][] givens;
	/**
	 * Puzzle number: below 129600 for ordinary levels, where the last two decimal digits pick the
	 * record and the rest drives applyRandomSymmetry; level 4 stores 129600 plus its record index.
	 */
	public int puzzleNumber = 0;
	/**
	 * loadPuzzle fills this with the full solution, so setCellValue compares against it to decide
	 * whether a placed digit is correct.
	 */
	public int[][] solutionGrid;
	/**
	 * Count of cells whose grid entry does not equal the solution; setCellValue lowers it when the
	 * right digit goes in and raises it when a right digit is replaced.
	 */
	public int unsolvedCount = 0;
	/**
	 * Count of cells without a positive digit in grid, kept in step by setCellValue and
	 * updateNote.
	 */
	public int blankCount;
	public int level = 1;
	/**
	 * The player's board: a positive entry is a placed digit, zero is blank, and a negative entry
	 * packs notes as decimal digits (see updateNote).
	 */
	public short[][] grid;
	// Bit set of the 81 cells that are currently in conflict
	public static int[] conflictBits = { 0x0, 0x0, 0x0 };
	/**
	 * Error list of up to 81 pairs: byte 2n holds a cell index (col*9+row) and byte 2n+1 is set to
	 * 26 by addError; errorListLength holds the pair count.
	 */
	public byte[] errorList = new byte[162];
	/**
	 * Number of pairs in errorList.
	 */
	public int errorListLength;
	/**
	 * Queue of cell indices (row + col*9) touched by the latest edits; redrawQueueLength is its
	 * length.
	 */
	public byte[] redrawQueue = new byte[81];
	/**
	 * Length of redrawQueue; setCellValue resets it to 1 when it wipes a cell.
	 */
	public int redrawQueueLength;
	/**
	 * Scale factors for the four note positions packed into a negative grid entry.
	 */
	public static final int[] powersOfTen = { 1, 10, 100, 1000 };
	/**
	 * Set true by setCellValue when a placed digit clashed with a peer, false otherwise.
	 */
	public static boolean lastEntryClashed;
	/**
	 * Cell chosen by findHintCell as row*9+col, or -1 when there is no blank cell.
	 */
	public byte hintCell = -1;
	/**
	 * Smallest candidate count seen by findHintCell; it stays 90 when no blank cell was scored.
	 */
	public byte hintScore;

	public static final int[] palette = { 0xFFFFFF, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505,
			8355711, 0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329,
			1074035, 11912580, 14548992, 2398040, 1074326, 12044388 };

	public static long frameCount;
	public static int messageFrame;
	private static long logoCounter = 0L;

	private static boolean rebuildBoardImage = false;
	public boolean hasHint2;
	public boolean needsRefresh;
	public boolean layoutChanged;
	public boolean colorCodedDigits = true;
	public static long timer3 = 120000L;
	public static int stepCount = 10;
	public static int stepLimit = 30;
	public static long frameStartTime;
	public static long lastTickTime;
	public static long lastPaintTime;
	public static long pauseDuration;
	public static boolean hasPainted = false;
	public static boolean reserve1;
	private int[][] hintCosts;
	public static String[] strings;
	public static String[] langCodes;
	public int loadedTextPage;
	public int loadedTextLanguage;
	public static int previousHeldKeys;
	public static int keyState;
	public static int heldKeys;
	public static int releasedKeys;
	public static boolean skippingFrames;
	private int skippedFrames;
	public static int gameMode;
	public static int previousMode;
	public static int difficulty;
	public int stateTimer;
	public int tutorialStep;
	public static Graphics screenGraphics;
	public static Image boardImage;
	public static Graphics boardGraphics;
	public Image backgroundImage;
	public Image badgeImage;
	public static int unlockMask;
	public static int unlockedBackground;
	public static int unlockedLevel;
	public int[] gamesStarted;
	public int[] gamesSolved;
	public int[] fastestTimes;
	public int[] totalTimes;
	public int[] solveTimeSums;
	public int[] hintsUsed;
	public int[] avgPercent;
	public byte controlScheme;
	public byte boardLayout;
	public static byte digitStyle;
	public byte fixedBackground;
	public static SpriteSheet font;
	public static SpriteSheet smallFont;
	public static SpriteSheet dialogFont;
	public static SpriteSheet boldFont;
	public static SpriteSheet iconSheet;
	public static Animator cursor;
	public static SpriteSheet characterSheet;
	public static Animator characterAnimator;
	public String message;
	public String dialogText;
	public static boolean redrawMenu;
	public static boolean soundOn;
	public static boolean guideLinesOn;
	public static boolean autoHintOn;
	public static boolean autoHintAvailable;
	public static boolean hintKeyEnabled;
	public static boolean notesKeyEnabled;
	public static boolean canPause;
	public static boolean firstLaunch;
	public static boolean inGame;
	public static int errorCode;
	public static int language;
	public static long elapsedMs;
	public static long musicStartTime;
	public static boolean useDigitStyleImage;
	public static final int[] unlockRules;
	public static int[] keyMap;
	public static int screenId;
	public static int previousScreen;
	public static int startLevel;
	public static int optionIndex;
	public static int difficultyIndex;
	public static boolean splashMenu;
	public boolean compactLayout;
	public static boolean loadingShown;
	public static boolean showLoading;
	public String titleText;
	public String optionText;
	public String[] bodyTexts;
	public String[] infoLines;
	public boolean dirty;
	public boolean backdropDirty;
	public int currentScreen;
	public int selection;
	public int scrollAnim;
	public short[][] previewPuzzle;
	public short[][] previewBoard;
	public static int cursorX;
	public static int cursorY;
	public static int gridX;
	public static int gridY;
	public int stepFrames;
	public byte cursorDX;
	public byte cursorDY;
	public int lastRow;
	public int lastCol;
	public int lastSetValue;
	public byte selectedDigit;
	public short[] columnX;
	public short[] rowY;
	public static int state;
	public int backgroundIndex;
	public static int hintPoints;
	public static int activeHint;
	public static long playTime;
	public int hintCount;
	public int[] filledMask;
	public int startBlankCount;
	public int correctCount;
	public boolean hintCellDirty;
	public boolean cellChanged;
	public static final int[] TUTORIAL_STEPS;
	public boolean tutorialRepeat;
	public boolean resetScroll;
	public static int scrollOffset;
	public static int scrollMax;
	public static boolean keepBackground;
	public boolean unsavedChanges;
	public int entrySlot;
	public int undoState;
	public int undoRow;
	public int undoCol;
	public int undoValue;
	public String candidateText;
	public int hintTimer;
	public static long blinkTick;
	public static final int[] gridLineWidths;
	public static int faceBonus;
	public static int faceNormal;
	public static int faceHint;
	public static int tutorialFace;
	public static int infoPanelId;
	public static int menuPanelId;
	public static int messagePanelId;
	public static int confirmPanelId;
	public static int tutorialPanelId;
	public static int tutorialTopPanelId;
	public boolean dialogReady;
	public static int[] guideColors;
	public static SpriteSheet russianFont;
	public static SpriteSheet englishFont;
	public static boolean startupLanguageScreen;
	public static int languageChoice;
	public static int overlaySolution;
	public static int overlaySolutionOutlined;
	public static int overlayScanOutlined;
	public static int overlayScan;
	public long stepTime;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleFallSpeed;
	private static int[] particleDrift;
	private static byte[] particleSpare;
	private static int windX;
	private static int windFrames;
	private static boolean snowReady;
	public static boolean snowMoving;
	public static char[] letterChars;
	public static int[] letterTargetX;
	public static int[] letterY;
	public static int[] letterX;
	public static int letterCount;
	public static int leadLetterIndex;
	public boolean creditsStarted;
	public boolean pageLaidOut;
	public static long lastInputTime;
	public static long frameTimer;
	public int[] lineBounds;
	public static int creditsPage;
	public static int creditsPageCount;
	public static int currentSoundId;
	private static Player[] musicPlayers;
	public static Random random;

	static {
		langCodes = new String[]{"en", "ru"};
		previousHeldKeys = 0;
		keyState = 0;
		heldKeys = 0;
		releasedKeys = 0;
		difficulty = 1;
		unlockMask = 15;
		digitStyle = 0;
		guideLinesOn = false;
		useDigitStyleImage = false;
		unlockRules = new int[]{5, 0, 0, 0, 1, 0, 2, 0, 3, 0};
		keyMap = new int[]{0, 2, 173, 174, 10, 6701, 11310, 9282, 59, 49, 47, 48, 50, 106, 65, 6, 63, 143, 131,
				13614, 136, 42, 3, 51, 52, 53, 1029, 54, 65591, 131128, 196665, 262202, 3, 60, 61, 62, 132097,
				637534274, 5, 54, 55, 56, 57, 58, 66568, 431, 15428, 15939, 21888, 23462, 24746, 18268, 136, 200454,
				63, 15428, 15939, 21888, 23462, 24746, 76801, 536871039, 142337, 1073741949, 6, 84, 84, 84, 84, 84,
				84, 404482, 93, 19038, 83713, 1275068521, 7, 1, 1, 1, 1, 1, 1, 1, 0, 207873, 1459617918, 3, 129, 129,
				129, 273409, 1560281259, 2, 137, 138, 338945, 1560281260, 0, 0};
		splashMenu = true;
		loadingShown = true;
		showLoading = false;
		TUTORIAL_STEPS = new int[]{0, 1, 2, -1, 3, 4, 5, 6, 7, 8, 9, 10, -1, 11, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20,
				21, 22, 23, 24, 25, 26, 27, 28, 29, 10014, -1, 31, 10272, -1, 41, 148, 33, 148, 34, -1, 35, 36, 37, 38};
		keepBackground = false;
		gridLineWidths = new int[]{2, 1, 1, 2, 1, 1, 2, 1, 1, 2};
		faceBonus = 0;
		faceNormal = 1;
		faceHint = 2;
		tutorialFace = 1;
		infoPanelId = 0;
		menuPanelId = 1;
		messagePanelId = 2;
		confirmPanelId = 3;
		tutorialPanelId = 4;
		tutorialTopPanelId = 5;
		guideColors = new int[]{12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159, 15576159,
				14927682, 14869595, 10919935, 16050276, 14536535};
		russianFont = null;
		englishFont = null;
		startupLanguageScreen = false;
		languageChoice = 0;
		overlaySolution = 0;
		overlaySolutionOutlined = 1;
		overlayScanOutlined = 2;
		overlayScan = 3;
		snowReady = false;
		snowMoving = true;
		musicPlayers = new Player[6];
		random = new Random();
	}

	/**
	 * Allocates the three 9x9 boards and clears the conflict bits; loadPuzzle writes into these
	 * arrays without allocating them, so this must run first.
	 */
	public final void initGrids() {
		System.gc();
		givens = new int[9][9];
		solutionGrid = new int[9][9];
		grid = new short[9][9];
		conflictBits[2] = 0;
		conflictBits[1] = 0;
		conflictBits[0] = 0;
	}

	/**
	 * Sets or clears one cell's conflict bit: index col*9+row picks word index/32 and bit
	 * index%32, e.g. row 4, col 5 gives 49, word 1, bit 17. Clearing ANDs with the complement that
	 * XOR with all ones produces.
	 */
	public static final void setConflictBit(int row, int col, boolean set) {
		int index = col * 9 + row;
		if (set) {
			conflictBits[index / 32] |= 1 << index % 32;
			return;
		}
		conflictBits[index / 32] &= (1 << index % 32 ^ 0xFFFFFFFF);
	}

	// Reads one 81-byte puzzle record; negative bytes mark cells hidden from the player
	public final short[][] readPuzzleFile(int index, int source) {
		try {
			short[][] cells = new short[9][9];
			InputStream in;
			// loadPuzzle passes source 1 only for level 4; any other value reads the regular file.
			if (source == 1) {
				in = getClass().getResourceAsStream("/x.dat");
			} else {
				in = getClass().getResourceAsStream("/sol9.dat");
			}
			byte[] data = new byte[81];
			// Records are fixed 81-byte blocks, so record n starts at byte n*81.
			in.skip(index * 81);
			in.read(data, 0, 81);
			in.close();
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					// The byte at offset row*9+col is stored at cells[col][row]: the first index
					// is the position within each nine-byte group and the second index is the
					// group.
					cells[col][row] = data[row * 9 + col];
				}
			}
			return cells;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Levels 6 and up load nothing and leave all 81 cells counted as empty; a failed load is
	 * caught and printed.
	 */
	public final void loadPuzzle(int level) {

		this.level = level;
		blankCount = 81;
		this.unsolvedCount = 81;
		if (level >= 6)
			return;
		puzzleNumber = 0;
		try {
			int index;
			// Level 4 takes a record from randomBelow(50) in the alternate file and sets
			// puzzleNumber above the regular range; level 5 always uses record 100 with
			// puzzleNumber 0; other levels draw a puzzle number whose last two digits choose the
			// record.
			if (level == 4) {
				index = randomBelow(50);
				puzzleNumber = 129600 + index;
			} else if (level == 5) {
				index = 100;
			} else {
				puzzleNumber = randomBelow(129600);
				index = puzzleNumber % 100;
			}

			short[][] record = readPuzzleFile(index, level == 4 ? 1 : 0);

			unsolvedCount = 0;
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					solutionGrid[col][row] = record[col][row];
					// A non-negative byte is a given; a negative byte is a hidden cell whose low
					// five bits hold its solution digit, e.g. -27 & 31 = 5.
					if (solutionGrid[col][row] >= 0) {
						givens[col][row] = solutionGrid[col][row];
					} else {
						solutionGrid[col][row] &= 31;
						givens[col][row] = 0;
						unsolvedCount++;
					}
				}
			}

			// Level 4 and 5 boards keep their stored layout; the others are scrambled, and grid is
			// copied only afterwards so that it matches the scrambled layout.
			if (level != 4 && level != 5) {
				applyRandomSymmetry();
			}

			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					grid[col][row] = (short) (byte) givens[col][row];
				}
			}

			// Levels 2 and 3 reveal three extra cells; levels 0 and 1 reveal enough to bring the
			// givens near 43 or 33. For example, 26 givens on level 1 gives a count of 7 minus
			// randomBelow(3).
			if (this.level == 0 || this.level == 1 || this.level == 2 || this.level == 3) {
				int count;
				int cell = 0;
				if (this.level == 2 || this.level == 3) {
					count = 3;
				} else {
					count = ((this.level == 1 ? 33 : 43) - (81 - this.unsolvedCount) - randomBelow(3));
				}
				// Reveal extra random cells from the solution
				for (int k = 0; k < count; k++) {
					// Draws flat indices until it hits a cell with no value; index n maps to
					// [n/9][n%9].
					do {
						cell = randomBelow(81);
					} while (givens[cell / 9][cell % 9] != 0);
					givens[cell / 9][cell % 9] = solutionGrid[cell / 9][cell % 9];
					grid[cell / 9][cell % 9] = (short) (byte) givens[cell / 9][cell % 9];
				}
				this.unsolvedCount -= count;
			}
			// After loading, every non-given cell is both unsolved and unfilled, so the two
			// counters start equal.
			blankCount = this.unsolvedCount;
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Derives band, stack, row and column swaps from the puzzle number
	public final void applyRandomSymmetry() {
		int rest = puzzleNumber / 100;
		int rowBand = rest % 6;
		swapRowBands(0, rowBand % 3);
		if (rowBand / 3 == 1) {
			swapRowBands(1, 2);
		}
		int rest2 = rest / 6;
		int stack = rest2 % 6;
		swapColumnStacks(0, stack % 3);
		if (stack / 3 == 1) {
			swapColumnStacks(1, 2);
		}
		int rest3 = rest2 / 6;
		int lineChoice = rest3 % 6;
		boolean useRows = lineChoice < 3;
		int group = lineChoice < 3 ? lineChoice : lineChoice - 3;
		int sub = rest3 / 6 % 6;
		if (useRows) {
			swapRows(group * 3 + 0, group * 3 + sub % 3);
			if (sub / 3 == 1) {
				swapRows(group * 3 + 1, group * 3 + 2);
			}
		} else {
			swapColumns(group * 3 + 0, group * 3 + sub % 3);
			if (sub / 3 == 1) {
				swapColumns(group * 3 + 1, group * 3 + 2);
			}
		}
	}

	/**
	 * Swaps whole first-index arrays of both boards by reference and leaves grid untouched; equal
	 * indices return early.
	 */
	public final void swapRows(int rowA, int rowB) {
		int[] tmp;

		if (rowA == rowB) {
			return;
		}
		tmp = givens[rowA];
		givens[rowA] = givens[rowB];
		givens[rowB] = tmp;
		tmp = solutionGrid[rowA];
		solutionGrid[rowA] = solutionGrid[rowB];
		solutionGrid[rowB] = tmp;
	}

	/**
	 * Swaps second-index entries one by one in both boards, because along this axis there are no
	 * whole arrays to exchange.
	 */
	public final void swapColumns(int colA, int colB) {
		int t;

		if (colA == colB) {
			return;
		}
		for (int row = 0; row < 9; row++) {
			t = givens[row][colA];
			givens[row][colA] = givens[row][colB];
			givens[row][colB] = t;
			t = solutionGrid[row][colA];
			solutionGrid[row][colA] = solutionGrid[row][colB];
			solutionGrid[row][colB] = t;
		}
	}

	/**
	 * Swaps the three first-index lines of block bandA with those of block bandB, e.g. bandA=0,
	 * bandB=2 swaps 0 with 6, 1 with 7 and 2 with 8.
	 */
	public final void swapRowBands(int bandA, int bandB) {
		if (bandA == bandB) {
			return;
		}
		for (int k = 0; k < 3; k++) {
			swapRows(bandA * 3 + k, bandB * 3 + k);
		}
	}

	public final void swapColumnStacks(int stackA, int stackB) {
		if (stackA == stackB) {
			return;
		}
		for (int k = 0; k < 3; k++) {
			swapColumns(stackA * 3 + k, stackB * 3 + k);
		}
	}

	// Flags, per digit, whether it can still be placed at the given cell
	public final byte[] allowedDigits(int row, int col) {
		byte[] allowed = new byte[10];
		for (int digit = 0; digit < 10; digit++) {
			allowed[digit] = 1;
		}
		// The box origin rounds down to a multiple of three, e.g. row 7 gives 6; box cells are
		// then reached through k%3 and k/3.
		int boxRow = row / 3 * 3;
		int boxCol = col / 3 * 3;
		for (int k = 0; k < 9; k++) {
			if (grid[k][col] > 0 && k != row) {
				allowed[grid[k][col]] = 0;
			}
			if (grid[row][k] > 0 && k != col) {
				allowed[grid[row][k]] = 0;
			}
			if (grid[boxRow + k % 3][boxCol + k / 3] > 0 && boxRow + k % 3 != row && boxCol + k / 3 != col) {
				allowed[grid[boxRow + k % 3][boxCol + k / 3]] = 0;
			}
			if (level == 4) {
				if (grid[k][k] > 0 && row == col && k != row) {
					allowed[grid[k][k]] = 0;
				}
				if (grid[8 - k][k] > 0 && row == 8 - col && row != 8 - k) {
					allowed[grid[8 - k][k]] = 0;
				}
			}
		}
		// Index 0 is forced back to 1, so clearing the cell is always allowed.
		allowed[0] = 1;
		return allowed;
	}

	// Notes are kept as a negative number, one decimal digit per note position
	public final void updateNote(int row, int col, int note, int position) {
		// Replaces the note at the given position with note: adding the old digit times
		// 10^position removes it, then subtracting note writes the new one. Example: -35 holds 5
		// at position 0 and 3 at position 1; updateNote(r,c,7,0) reads 5, goes to -30, then -37.
		// A placed digit 5 reads as -5, becomes 0 and then -7, so a digit turns into notes and
		// blankCount goes back up.
		int oldDigit = getNoteDigit(row, col, position);
		if (grid[row][col] > 0) {
			blankCount += 1;
		}
		if (oldDigit != note) {
			grid[row][col] += oldDigit * powersOfTen[position];
			grid[row][col] -= note * powersOfTen[position];
		}
	}

	public final int getNoteDigit(int row, int col, int position) {
		// Negating the entry gives the packed notes, e.g. -35 with position 1 gives 35/10 = 3, then
		// 3%10 = 3.
		int value = -grid[row][col];
		if (position > 0) {
			value /= powersOfTen[position];
		}
		return value % 10;
	}

	public final void setCellValue(int row, int col, int value) {
		// Wiping a cell that holds notes, or whose givens entry is negative, skips all
		// conflict work and restarts the redraw queue with just that cell.
		if ((value == 0) && ((grid[row][col] < 0) || (givens[row][col] < 0))) {
			grid[row][col] = 0;
			givens[row][col] = 0;
			redrawQueue[0] = ((byte) (row + col * 9));
			redrawQueueLength = 1;
			return;
		}
		if (value == grid[row][col]) {
			return;
		}
		// A digit over a digit runs as a clear followed by a place, so the conflict bookkeeping
		// runs once for the old digit and once for the new one.
		if ((value > 0) && (grid[row][col] > 0)) {
			setCellValue(row, col, 0);
			setCellValue(row, col, value);
			return;
		}
		// unsolvedCount tracks correctness against the solution, while blankCount tracks whether
		// the cell holds any positive digit.
		if (value == solutionGrid[row][col]) {
			unsolvedCount -= 1;
		} else if (grid[row][col] == solutionGrid[row][col]) {
			unsolvedCount += 1;
		}
		if ((value > 0) && (grid[row][col] <= 0)) {
			blankCount -= 1;
		} else if ((value <= 0) && (grid[row][col] > 0)) {
			blankCount += 1;
		}
		// When clearing, matchDigit is the digit being removed, read before grid is zeroed so the
		// cell does not match itself in the scan; when placing, the cell still holds its old
		// non-positive entry during the scan.
		boolean selfOnly = value == 0;
		int matchDigit = value == 0 ? grid[row][col] : value;
		if (value == 0) {
			grid[row][col] = 0;
		}
		boolean matched = false;
		// Every peer holding matchDigit goes to checkConflicts: on a place it is flagged, on a
		// clear it is rechecked and may be unflagged. matched records whether any peer matched.
		for (int k = 0; k < 9; k++) {
			int boxRow = 3 * (row / 3) + k % 3;
			int boxCol = 3 * (col / 3) + k / 3;
			if (grid[k][col] == matchDigit) {
				checkConflicts(k, col, selfOnly);
				matched = true;
			}
			if (grid[row][k] == matchDigit) {
				checkConflicts(row, k, selfOnly);
				matched = true;
			}
			if ((grid[boxRow][boxCol] == matchDigit) && (boxRow != row) && (boxCol != col)) {
				checkConflicts(boxRow, boxCol, selfOnly);
				matched = true;
			}
			// On level 4 the main diagonal and the anti-diagonal count as units when the cell lies
			// on them.
			if (level == 4) {
				if ((row == col) && (grid[k][k] == matchDigit)) {
					checkConflicts(k, k, selfOnly);
					matched = true;
				}
				if ((8 - row == col) && (grid[(8 - k)][k] == matchDigit)) {
					checkConflicts(8 - k, k, selfOnly);
					matched = true;
				}
			}
		}
		grid[row][col] = ((short) (byte) value);
		// A clash marks this cell in both the bit set and the error list; otherwise the cell is
		// only queued for redraw.
		if (matched && (!selfOnly)) {
			lastEntryClashed = true;
			addError(row, col);
			setConflictBit(row, col, true);
		} else {
			redrawQueue[(this.redrawQueueLength++)] = ((byte) (row + col * 9));
			lastEntryClashed = false;
		}
		// A cleared cell loses its own conflict bit and all of its error list entries.
		if (selfOnly) {
			setConflictBit(row, col, false);
			for (int slot = 0; slot < errorListLength; slot++) {
				if (row + col * 9 == errorList[(slot * 2)]) {
					removeError(slot);
				}
			}
		}
	}

	/**
	 * With recheck false the cell is simply marked as clashing. With recheck true the loop looks
	 * for another equal cell in the row, column, box and, on level 4, the diagonals; it breaks on
	 * the first match, so only k reaching 9 clears the bit. Either way the cell is queued for
	 * redraw and its error list entries are dropped.
	 */
	public final void checkConflicts(int row, int col, boolean recheck) {
		if (recheck) {
			int k;
			for (k = 0; k < 9; k++) {
				int boxRow = 3 * (row / 3) + k % 3;
				int boxCol = 3 * (col / 3) + k / 3;
				if (grid[k][col] != grid[row][col] || row == k) {
					if (grid[row][k] != grid[row][col] || col == k) {
						if (grid[boxRow][boxCol] != grid[row][col] || boxRow == row || boxCol == col) {
							if (level != 4) {
								continue;
							}
							if ((row != col || grid[k][k] != grid[row][col] || row == k)
									&& (row + col != 8 || grid[k][8 - k] != grid[row][col] || row == k)) {
								continue;
							}
						}
					}
				}
				break;
			}
			if (k == 9) {
				setConflictBit(row, col, false);
			}
			redrawQueue[(this.redrawQueueLength++)] = ((byte) (row + col * 9));
			for (int slot = 0; slot < errorListLength; slot++) {
				if (row + col * 9 == errorList[(slot * 2)]) {
					removeError(slot);
				}
			}
			return;
		}
		setConflictBit(row, col, true);
		addError(row, col);
	}

	/**
	 * A cell index already in the list only has its second byte set back to 26, so no cell appears
	 * twice.
	 */
	public final void addError(int row, int col) {
		if (errorListLength <= 81) {
			int index = col * 9 + row;
			for (int slot = 0; slot < errorListLength; slot++) {
				if (errorList[(slot * 2)] == index) {
					errorList[(slot * 2 + 1)] = 26;
					return;
				}
			}
			errorList[(errorListLength * 2)] = ((byte) index);
			errorList[(errorListLength * 2 + 1)] = 26;
			errorListLength += 1;
		}
	}

	/**
	 * Copies the last pair into the freed slot, so the call takes constant time but does not keep
	 * order.
	 */
	public final void removeError(int slot) {
		errorListLength -= 1;
		errorList[(slot * 2)] = errorList[(errorListLength * 2)];
		errorList[(slot * 2 + 1)] = errorList[(errorListLength * 2 + 1)];
	}

	/**
	 * Zeroes all boards when they exist, clears the conflict bits and empties the redraw queue,
	 * error list and both counters; before initGrids has run, only the counters and bits are
	 * reset.
	 */
	public final void resetBoard() {
		if (givens != null) {
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					solutionGrid[row][col] = 0;
					givens[row][col] = 0;
					grid[row][col] = 0;
				}
			}
		}
		conflictBits[2] = 0;
		conflictBits[1] = 0;
		conflictBits[0] = 0;
		redrawQueueLength = 0;
		errorListLength = 0;
		unsolvedCount = 0;
		blankCount = 0;
	}

	// Picks the empty cell with the fewest candidates
	public final void findHintCell() {
		// Only cells whose grid entry is exactly 0 are scored by cellScore; digits and notes
		// get 90, which never beats the starting hintScore. The strict < keeps the first cell in
		// scan order on ties, and costs is local and discarded.
		byte[][] costs = new byte[9][9];
		hintCell = -1;
		hintScore = 90;
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				if (grid[row][col] == 0) {
					costs[row][col] = cellScore(row, col);
					if (costs[row][col] < hintScore) {
						hintScore = costs[row][col];
						hintCell = (byte) (row * 9 + col);
					}
				} else {
					costs[row][col] = 90;
				}
			}
		}

	}

	/*
	 * Runs a game canvas on its own thread: run() loops about every 100 ms, bumping a frame counter
	 * and forcing a synchronous repaint, while paint() turns buffered key bits into per-frame presses
	 * and then drives processState() and handleSoftKeys(). The platform key callbacks only write bit
	 * masks into static fields, which handleKeyPress() reads once per frame. hideNotify() and
	 * showNotify() suspend and resume drawing, clear held keys and shift the play clock so the time
	 * away is not counted. The class also loads per-language text pages, fonts and backgrounds, and
	 * scores grid cells by how many digits remain open to them.
	 */

	// Scores a cell from the digits still open to it and the filled cells in its row, column and box
	private byte cellScore(int x, int y) {
		// Indexed by digit 1 to 9; index 0 stays unused because only cells holding a value above
		// zero are recorded.
		byte[] used = new byte[10];
		int rowCount = 0;
		int colCount = 0;
		int boxCount = 0;
		int boxX = x / 3 * 3;
		int boxY = y / 3 * 3;
		for (int n = 0; n < 9; n++) {
			// Skips the cell itself and any cell whose fixed bit is set but has no mark, so such
			// cells neither block digits nor add to the counts.
			if (grid[n][y] > 0 && n != x && !isConflictingEntry(n, y)) {
				used[grid[n][y]] = 1;
				rowCount++;
			}
			if (grid[x][n] > 0 && n != y && !isConflictingEntry(x, n)) {
				used[grid[x][n]] = 1;
				colCount++;
			}
			if (grid[boxX + n % 3][boxY + n / 3] > 0 && (boxX + n % 3 != x || boxY + n / 3 != y)
					&& !isConflictingEntry(boxX + n % 3, boxY + n / 3)) {
				used[grid[boxX + n % 3][boxY + n / 3]] = 1;
				boxCount++;
			}
			// Diagonal cells only mark digits as used; they never add to the row, column or box
			// counts.
			if (level == 4) {	// Diagonals count as well
				if (grid[n][n] > 0 && x == y && n != x && !isConflictingEntry(n, n)) {
					used[grid[n][n]] = 1;
				}
				if (grid[8 - n][n] > 0 && x == 8 - y && x != 8 - n && !isConflictingEntry(8 - n, n)) {
					used[grid[8 - n][n]] = 1;
				}
			}
		}
		// Score is 9 plus 9 for each digit still open, minus the largest of the three counts, so
		// it stays within 1 to 90 and fits a byte. Example: 6 open digits, row 2, column 3, box 1
		// gives 9 + 54 - 3 = 60.
		byte total = 9;
		for (int n = 1; n < 10; n++) {
			if (used[n] == 0) {
				total += 9;
			}
		}
		if (rowCount < colCount) {
			rowCount = colCount;
		}
		if (rowCount < boxCount) {
			rowCount = boxCount;
		}
		return (byte) (total - rowCount);
	}
	
	public final boolean isConflictingEntry(int x, int y) {
		// Cells are numbered 0 to 80 row by row and spread over three 32-bit words; x=4, y=8 gives
		// 76, which is word 2, bit 12.
		int bit = y * 9 + x;
		if ((conflictBits[bit / 32] & 1 << bit % 32) != 0 && givens[x][y] == 0) {
			return true;
		}
		return false;
	}
	
	public SudokuCanvas() {
		// Passing false keeps keyPressed and the other key callbacks active, and those callbacks
		// are the only input path here.
		super(false);
		
		hintCosts = new int[][] {{128, 512, 512, 512, 512}, {2048, 2048, 2048, 4096, 4096, 4096}, {32768, 32768, 8192}};
		
		loadedTextPage = -1;
		loadedTextLanguage= -2;
		
		stateTimer = 0;
		
		gamesStarted = new int[5];
		gamesSolved = new int[5];
		fastestTimes = new int[5];
		totalTimes = new int[5];
		solveTimeSums = new int[5];
		hintsUsed = new int[5];
		avgPercent = new int[5];
		
		controlScheme = 0;
		boardLayout = 0;
		fixedBackground = 0;
		
		titleText = new String();
		optionText = new String();
		dirty = true; // Repaint flag
		
		currentScreen = -1;
		selection = -1;
		
		columnX = new short[9];
		rowY = new short[9];
		
		hintCount = 0;	// Used hints
		filledMask = new int[] {0, 0, 0};
		startBlankCount = 0;
		correctCount = 0;
		hintCellDirty = false;
		cellChanged = false;
		undoState = 0;
		
		lineBounds = new int[20];
		
		setFullScreenMode(true);
		loadRecord(0);
		loadRecord(1);
		stateTimer = -20;
		// The stored language is shifted down by one, so a stored 0 becomes -1 and marks it unset;
		// loadTextPage later treats -1 as 0.
		language--;
		firstLaunch = (language < 0);
		checkSavedGame();
		initGrids();
	}
	
	public final void run() {
		Display.getDisplay(GloftPSDK.instance).setCurrent(this);
		
		frameStartTime = System.currentTimeMillis();
		gameMode = 1;
		logoCounter = 0L;
		
		try { 
			while(gameMode != -1) {
				// Play time builds up in playTime from the previous frame's start, and only
				// while in states 7 or 16 with no hold and the canvas not hidden.
				if((gameMode == 7 || gameMode == 16) && activeHint == 0 && !reserve1) {
					playTime += System.currentTimeMillis() - frameStartTime;
				}
				frameStartTime = System.currentTimeMillis();	// Measure time
				frameCount++;
				repaint();
				serviceRepaints();	// Force painting immediately
				if(((MoMIDlet) GloftPSDK.instance).getGameMode() != 1 && gameMode == 7 && !reserve1) {
					long alarmCounter2 = System.currentTimeMillis() - lastTickTime;
					lastTickTime = System.currentTimeMillis();
					// Only intervals between 0 and 1000 ms exclusive are subtracted, so a long gap
					// such as a suspension does not use up the countdown.
					if(alarmCounter2 < 1000L && alarmCounter2 > 0L) {
						timer3 -= alarmCounter2;
					}
					// When the two-minute countdown runs out it is reset, music stops, the game
					// pauses and moves to state 5.
					if(timer3 <= 0L) {
						timer3 = 120000L;
						stopMusic();
						GloftPSDK.paused = true;
						GloftPSDK.screen.start();
						setState(5);
						handleKey(4);
					}
				}
				try {
					// Busy-waits with yields until 100 ms have passed since the frame began,
					// holding the loop to about ten frames a second.
					while(System.currentTimeMillis() - frameStartTime < 100L) {
						Thread.yield();
					}
				} catch(Exception exception) {}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Resources are released only on a normal exit with state -1; after an exception the loop
		// ends but quit() is still called.
		if (gameMode == -1) {
			releaseResources();
			Display.getDisplay(GloftPSDK.instance).setCurrent(null);
		}
		GloftPSDK.quit();
	}
	
	public final void paint(Graphics graphics) {	// Paint on screen
		pauseDuration = System.currentTimeMillis() - lastPaintTime;
		// A gap of more than 2000 ms between paints in states above 4, except 6, is handled as a
		// missed suspend, running the hide and show steps here; showNotify clears reserve1 again,
		// so this paint goes on.
		if((pauseDuration > 2000L) && (gameMode > 4) && (gameMode != 6) && hasPainted) {
			hideNotify();
			showNotify();
		}
		lastPaintTime = System.currentTimeMillis();
		hasPainted = true;
		if(reserve1) {
			return;
		}
		screenGraphics = graphics;
		handleKeyPress();
		// After a resume, skippingFrames skips the first frame; handleKeyPress copies the held keys
		// into previousHeldKeys meanwhile, so keys held across the resume do not count as new
		// presses.
		if(skippingFrames) {
			return;
		}
		processState();
		handleSoftKeys();
	}
	
	public final void hideNotify() {
		hasPainted = false;
		// Setting the canvas that is already shown makes the emulator send a late hide after the
		// show; the canvas is still shown then, so that hide (like paint's own call) suspends
		// nothing.
		reserve1 = !isShown();
		// Clears key masks so a key held while hidden does not fire when drawing resumes.
		keyState = 0;
		heldKeys = 0;
		if(soundOn && currentSoundId >= 0) {
			releaseMusic(currentSoundId);
		}
	}
	
	public final void showNotify() {
		hasPainted = false;
		dirty = true;
		backdropDirty = true;
		reserve1 = false;
		messageFrame = 0;
		skippingFrames = true;
		if(gameMode == 14 && stateTimer > 1) {
			redrawMenu = true;
		}
		frameStartTime = System.currentTimeMillis();
		if((gameMode == 7 || gameMode == 16) && activeHint == 0) {
			// Takes the last measured paint gap back off the play clock, so time spent hidden is
			// not counted.
			playTime -= pauseDuration;
		}
		keyState = 0;
		heldKeys = 0;
		// Resuming mid-game with a saved record, or in state 19 with an unfinished level, goes to
		// state 10.
		if(gameMode == 7 && canPause || gameMode == 19 && inGame) {
			handleKey(15);
			setState(10);
		}
	}
	
	public static final void clearTextCache() {	// Free memory
		if (strings != null) {
			for (int i = strings.length - 1; i >= 0; i--) {
				strings[i] = null;
			}
			strings = null;
			System.gc();
			Thread.yield();
		}
	}
	
	public final int loadTextPage(int id) {	// Load game string resources according to language
		// The page id and language of the last load are kept in loadedTextPage and
		// loadedTextLanguage; their starting values of -1 and -2 can never match a real load, so
		// the first call always reads.
		if (this.loadedTextPage == id && loadedTextLanguage == language) {	// Prevent reloading data
			return -1;
		}
		this.loadedTextPage = id;
		loadedTextLanguage = language;
		try {
			strings = null;
			System.gc();
			if(language == -1) {
				language = 0;
			}
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().
				append("/t_").append(langCodes[language]).append(id).append(".dat").toString()));
			clearTextCache();
			int count = dis.read() & 0xff;
			strings = new String[count];
			for(int i = 0; i < count; i++) {
				strings[i] = dis.readUTF();
			}
			dis.close();
		} catch(Exception exception) {}	// Suppress any kind of errors
		int hashPos; // Modify version string
		if(id == 1 && ((hashPos = strings[0].indexOf("#")) >= 0)) {
			strings[0] = new StringBuffer().append(strings[0].substring(0, hashPos)).append(
					"5.7.1").append(strings[0].substring(hashPos + 1)).toString();
		}
		return 0;
	}
	
	public final void loadFonts() {	// Load fonts according to language
		// The old sheets are dropped and collected before new ones are built, so two sets are not
		// held in memory together.
		smallFont = null;
		boldFont = null;
		dialogFont = null;
		System.gc();
		smallFont = new SpriteSheet();
		// Language 0 uses the base font files; every other language uses the _ru set.
		if(language == 0) {
			smallFont.loadFont("/font_02", false);
		} else {
			smallFont.loadFont("/font_02_ru", false);
		}
		smallFont.resetImages(2);
		smallFont.setImageId(0, 0);
		smallFont.setImageId(1, 8);
		smallFont.loadImage(-1, 0, -1, -1);
		smallFont.lineGap = -1;
		boldFont = new SpriteSheet();
		if(language == 0) {
			boldFont.loadFont("/font_03", false);
		} else {
			boldFont.loadFont("/font_03_ru", false);
		}
		if(null != boldFont) {
			boldFont.resetImages(2);
			boldFont.setImageId(1, 8);
			boldFont.setImageId(0, 11);
			boldFont.loadImage(-1, 0, -1, -1);
		}
		dialogFont = new SpriteSheet();
		if (language == 0) {
			dialogFont.loadFontResource("/font_05");
		} else {
			dialogFont.loadFontResource("/font_05_ru");
		}
		dialogFont.lineGap = 0;
	}
	
	public final Image loadBackground(int bgType) {
		Image image = null;
		try {
			// Type 2 is drawn in code as a 128x160 white image and returns before lastPaintTime is
			// reset.
			if(bgType == 2) {	// Plain white background
				Graphics graphics;
				image = Image.createImage(128, 160);
				graphics = image.getGraphics();
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 128, 160);
				return image;
			} else if(bgType > 2) {
				// Types 0, 1, 3 and 4 map to bg_1, bg_2, bg_3 and bg_4. A failed load returns
				// null.
				bgType--;	// Type 2 has no image file
			}
			image = Image.createImage(new StringBuffer().append("/bg_").append(bgType + 1).append(".png").toString());
		} catch(Exception e) {}
		// Resetting the paint timestamp keeps the load time from tripping the 2000 ms pause check
		// in paint.
		lastPaintTime = System.currentTimeMillis();
		return image;
	}
	
	// Input handling

	public final void keyPressed(int keyCode) {
		// A new press replaces the whole mask with just this key, while repeats add to it.
		heldKeys = keyToMask(keyCode);
	}
	
	public final void keyRepeated(int keyCode) {
		heldKeys |= keyToMask(keyCode);	// Several keys can be held at the same time
	}
	
	public final void keyReleased(int keyCode) {
		// Any release marks every held key as released: the next handleKeyPress works out keyState
		// and then clears the whole mask.
		releasedKeys = heldKeys;
	}
	
	private void handleKeyPress() {
		if (skippingFrames) {
			previousHeldKeys = heldKeys;
			if(skippedFrames < 1) {
				skippedFrames++;
			} else {
				skippedFrames = 0;
				skippingFrames = false;
			}
		}
		// Example: with 0x10 held last frame and 0x18 now, keyState is 0x08.
		keyState = (~previousHeldKeys & heldKeys);	// Keys newly pressed since the last frame
		if(releasedKeys != 0) {
			heldKeys = 0;
		}
		releasedKeys = 0;
		previousHeldKeys = heldKeys;
	}
	
	private void handleSoftKeys() {
		// Soft keys are released right after they have been handled
		if((heldKeys & 0x80000) != 0) {	// Left soft key
			// Feeding soft keys through keyReleased clears them on the next frame, so each one
			// counts as a single press.
			keyReleased(-6);
		}
		if((heldKeys & 0x100000) != 0) {	// Right soft key
			keyReleased(-7);
		}
	}
	
	private int keyToMask(int keyCode) {	// Translate a key code to its bit in the key buffer
		// The MIDP codes 48 to 57 are the digit keys; 1 to 9 map to bits 7 to 15, 0 maps to bit
		// 16, star (42) to bit 17 and pound (35) to bit 18.
		switch (keyCode) {
		case -7:
			return 1048576;
		case -6:
			return 524288;
		case -5:
			return 16;
		case -4:
			return 8;
		case -3:
			return 4;
		case -2:
			return 2;
		case -1:
			return 1;
		case KEY_POUND:
			return 262144;
		case KEY_STAR:
			return 131072;
		case KEY_NUM0:
			return 65536;
		case KEY_NUM1:
			return 128;
		case KEY_NUM2:
			return 256;
		case KEY_NUM3:
			return 512;
		case KEY_NUM4:
			return 1024;
		case KEY_NUM5:
			return 2048;
		case KEY_NUM6:
			return 4096;
		case KEY_NUM7:
			return 8192;
		case KEY_NUM8:
			return 16384;
		case KEY_NUM9:
			return 32768;
		default:
			return 0;
		}
	}
	
	public final byte pressedDigit() {	// Position of the highest newly pressed number key
		byte numKeys = 0;
		// Keeps the bits for keys 1 to 9 and shifts key 1 down to bit 0, then counts the bit
		// length. Key 5 gives 2048 / 128 = 16, which is five shifts and returns 5. No digit gives
		// 0, and several digits give the highest one.
		for(int tempKeys = (keyState & 0xff80) / 128; tempKeys != 0; tempKeys >>= 1) {
			numKeys++;
		}
		return numKeys;
	}

  /*
   * Runs the Sudoku canvas's resource loading, persistence and screen switching. loadResourceStep is
   * called once per loading step, with stateTimer choosing which font, sprite sheet, sound or puzzle
   * table to create; releaseResources nulls the same references so those steps rebuild them later.
   * writeState and readState pack settings, statistics and the saved game into one 735-byte array,
   * and saveRecord, checkSavedGame and loadRecord move that array to and from the first record of
   * the "sudoku" record store. handleKey switches screens and seeds the cursor from the settings,
   * and computeLimit turns the current screen's keyMap entry into a count.
   */

  /**
   * Each stateTimer value loads at most one resource and returns, so loading is spread over
   * several calls; the null checks mean a step only creates what releaseResources cleared or what
   * was never built.
   */
  public final void loadResourceStep() {
    switch (stateTimer) {
      case -20:
        loadTextPage(0);
        return;
      case -10:
        gridX = 9;
        gridY = 10;
        for (int j = 0; j < 9; j++) {
          // One extra pixel is added after every third cell to separate the 3x3 boxes: with gridX
          // 9, column 0 sits at 9, column 3 at 9 + 36 + 1 = 46 and column 8 at 9 + 96 + 2 = 107.
          int offset = j * 12 + (j / 3) * 1;
          columnX[j] = (short) (offset + gridX);
          rowY[j] = (short) (offset + gridY);
        }

        if (iconSheet == null) {
          iconSheet = new SpriteSheet();
          iconSheet.loadFontResource("/icon");
          cursor = new Animator(iconSheet);
        }
        if (smallFont == null)
          try {
            smallFont = new SpriteSheet();
            // Language 0 selects the base font files; any other value selects the "_ru" variants,
            // the same rule used for boldFont and dialogFont.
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
          loadFont(digitStyle);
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
        if (dialogFont == null) {
          dialogFont = new SpriteSheet();
          if (language == 0)
            dialogFont.loadFontResource("/font_05");
          else
            dialogFont.loadFontResource("/font_05_ru");
          dialogFont.lineGap = 0;
          return;
        }
        break;

      case 60:
        if (characterSheet == null) {
          characterSheet = new SpriteSheet();
          characterSheet.loadFontResource("/babe");
          characterAnimator = new Animator(characterSheet);
          return;
        }
        break;

      case 70:
        return;
      case 80:
        if (previewPuzzle == null) {
          // Both tables come from readPuzzleFile with different first arguments, 0 and 101;
          // drawBoard is only loaded together with previewPuzzle.
          previewPuzzle = readPuzzleFile(0, 0);
          previewBoard = readPuzzleFile(101, 0);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Nulling every shared resource makes the matching loadResourceStep steps, which test for null,
   * rebuild them on the next load; System.gc then asks the VM to reclaim the freed images and
   * players.
   */
  public final void releaseResources() {
    layoutChanged = false;
    strings = null;
    columnX = null;
    rowY = null;
    avgPercent = null;
    smallFont = null;
    font = null;
    iconSheet = null;
    boldFont = null;
    cursor = null;
    musicPlayers = null;
    currentSoundId = -1;
    dialogFont = null;
    characterSheet = null;
    characterAnimator = null;
    guideColors = null;
    letterChars = null;
    letterTargetX = null;
    letterY = null;
    letterX = null;
    keyMap = null;
    particleSpare = null;
    particleDrift = null;
    particleFallSpeed = null;
    particleX = null;
    particleY = null;
    boardImage = null;
    backgroundImage = null;
    boardGraphics = null;
    screenGraphics = null;
    System.gc();
  }

  /**
   * Writes value big-endian into four bytes starting at offset and returns offset + 4, so calls
   * can be chained to walk a layout.
   */
  public final int writeInt(byte data[], int value, int offset) {
    data[offset] = (byte) ((value & 0xff000000) >> 24);
    data[offset + 1] = (byte) ((value & 0xff0000) >> 16);
    data[offset + 2] = (byte) ((value & 0xff00) >> 8);
    data[offset + 3] = (byte) (value & 0xff);
    return offset + 4;
  }

  /**
   * Each byte is masked after shifting to undo sign extension: bytes 00 00 01 F4 give 256 + 244 =
   * 500, even though F4 is -12 as a Java byte.
   */
  public final int readInt(byte data[], int offset) {
    return data[offset] << 24 & 0xff000000 | data[offset + 1] << 16 & 0xff0000
        | data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 0xff;
  }

  // Record layout: settings in bytes 0..4, statistics from byte 5, the saved game from byte 149.
  public final void writeState(byte data[], int i) {
    // Unless the host MIDlet reports game mode 1, only the settings section may be written.
    if (((MoMIDlet) GloftPSDK.instance).getGameMode() != 1 && i != 0) {
      return;
    }
    int offset = 0;
    switch (i) {
      case 0:
        data[0] = controlScheme;
        data[0] &= 0xf;
        data[1] = boardLayout;
        data[1] &= 0xf;
        // Byte 1 keeps boardLayout in the low nibble, autoHintOn in bit 4 and guideLinesOn in bit
        // 5: both flags set give (1 + 2) << 4 = 0x30; readState tests 0x10 and 0x20.
        data[1] |= (autoHintOn ? 1 : 0) + (guideLinesOn ? 1 : 0) * 2 << 4;
        data[2] = digitStyle;
        data[3] = fixedBackground;
        // language is stored offset by one.
        data[4] = (byte) (language + 1);
        break;

      case 1:
        offset = 5;
        if (difficulty >= 5) {
          // Five entries of seven ints take 140 bytes, so the statistics end at 5 + 140 = 145;
          // skipping them still leaves unlockMask at byte 145, the same place as when they are
          // written.
          offset = 148 - 3;
        } else {
          for (int k = 0; k < 5; k++) {
            offset = writeInt(data, gamesStarted[k], offset);
            offset = writeInt(data, gamesSolved[k], offset);
            offset = writeInt(data, fastestTimes[k], offset);
            offset = writeInt(data, totalTimes[k], offset);
            offset = writeInt(data, solveTimeSums[k], offset);
            offset = writeInt(data, hintsUsed[k], offset);
            offset = writeInt(data, avgPercent[k], offset);
          }
        }
        offset = writeInt(data, unlockMask, offset);
        break;

      case 2:
        // The saved-game flag follows whether any cells remain empty at save time.
        hasHint2 = unsolvedCount > 0;
        offset = 149;
        data[offset] = (byte) unsolvedCount;
        offset++;
        data[offset] = (byte) difficulty;
        offset++;
        for (int row = 0; row < 9; row++) {
          for (int col = 0; col < 9; col++) {
            if (solutionGrid[row][col] > 0) {
              // A stored byte is the cell's notes, with bit 0x80 set when the cell has no fixed
              // value; cells with no notes store 0, and the digit itself goes into the next two
              // bytes.
              data[offset] = (byte) (solutionGrid[row][col] | (givens[row][col] > 0 ? 0 : 0x80));
            } else {
              data[offset] = 0;
            }
            offset++;
            data[offset] = (byte) ((grid[row][col] & 0xff00) >> 8);
            offset++;
            data[offset] = (byte) (grid[row][col] & 0xff);
            offset++;
          }
        }

        // Time is saved in whole seconds; readState multiplies by 1000 to restore milliseconds.
        offset = writeInt(data, (int) (playTime / 1000L), offset);
        offset = writeInt(data, hintPoints, offset);
        offset = writeInt(data, hintCount, offset);
        // The game section runs from byte 149: unsolvedCount, difficulty, 243 cell bytes to 393, then
        // ten ints from 394 to 441; the rest of the 735 bytes stays unused.
        for (int k = 0; k < 3; k++) {
          offset = writeInt(data, filledMask[k], offset);
        }

        offset = writeInt(data, correctCount, offset);
        offset = writeInt(data, puzzleNumber, offset);
        offset = writeInt(data, startBlankCount, offset);
        for (int k = 0; k < 3; k++) {
          offset = writeInt(data, conflictBits[k], offset);
        }

        break;
      case 3:
        // Writing all sections fills a whole record, as loadRecord needs when it rebuilds a record
        // of the wrong size.
        writeState(data, 1);
        writeState(data, 0);
        writeState(data, 2);
        break;
      default:
        break;
    }
  }

  public final void readState(byte data[], int section) {
    int offset = 0;
    switch (section) {
      case 0:
        controlScheme = (byte) (data[0] & 0xf);
        boardLayout = (byte) (data[1] & 0xf);
        guideLinesOn = (data[1] & 0x20) != 0;
        autoHintOn = (data[1] & 0x10) != 0;
        digitStyle = data[2];
        fixedBackground = data[3];
        language = data[4];
        layoutChanged = true;
        // colorCodedDigits holds only when boardLayout is a multiple of 3.
        colorCodedDigits = boardLayout % 3 == 0;
        break;

      case 1:
        offset = 5;
        for (int k = 0; k < 5; k++) {
          gamesStarted[k] = readInt(data, offset);
          offset += 4;
          gamesSolved[k] = readInt(data, offset);
          offset += 4;
          fastestTimes[k] = readInt(data, offset);
          offset += 4;
          totalTimes[k] = readInt(data, offset);
          offset += 4;
          solveTimeSums[k] = readInt(data, offset);
          offset += 4;
          hintsUsed[k] = readInt(data, offset);
          offset += 4;
          avgPercent[k] = readInt(data, offset);
          offset += 4;
        }
        // The stored mask is ORed in, so bits already set in memory are never cleared by loading.
        unlockMask |= readInt(data, offset);
        break;

      case 2:
        offset = 149;
        // Byte 149 is skipped here and only read into unsolvedCount after the board is rebuilt.
        lastSetValue = -10000;
        resetBoard();
        offset++;
        difficulty = data[offset];
        level = difficulty;
        offset++;
        int savedGrid[][] = new int[9][9];
        for (int row = 0; row < 9; row++) {
          for (int col = 0; col < 9; col++) {
            solutionGrid[row][col] = 0xff & data[offset];
            offset++;
            savedGrid[row][col] = (0xff & data[offset]) << 8;
            offset++;
            savedGrid[row][col] |= 0xff & data[offset];
            offset++;
            // Bit 0x80 clear means the byte is a fixed value: it becomes both givens and grid.
            // Set means notes, kept in the low five bits, and the cell has no fixed value.
            if ((solutionGrid[row][col] & 0x80) == 0) {
              givens[row][col] = solutionGrid[row][col];
              grid[row][col] = (short) givens[row][col];
            } else {
              solutionGrid[row][col] &= 0x1f;
              givens[row][col] = 0;
            }
          }

        }

        for (int row = 0; row < 9; row++) {
          for (int col = 0; col < 9; col++) {
            // Only non-fixed cells holding 0 to 9 go through setCellValue; any other stored value
            // is copied straight into grid.
            if (givens[row][col] == 0 && savedGrid[row][col] >= 0 && savedGrid[row][col] < 10) {
              setCellValue(row, col, savedGrid[row][col]);
            } else {
              grid[row][col] = (short) savedGrid[row][col];
            }
          }

        }

        blankCount = 0;
        for (int row = 0; row < 9; row++) {
          for (int col = 0; col < 9; col++) {
            // blankCount ends as the number of cells whose grid value is 0 or less.
            if (grid[row][col] <= 0) {
              blankCount++;
            }
          }

        }

        unsolvedCount = 0xff & data[149];
        playTime = readInt(data, offset) * 1000;
        offset += 4;
        hintPoints = readInt(data, offset);
        offset += 4;
        hintCount = readInt(data, offset);
        offset += 4;
        for (int k = 0; k < 3; k++) {
          filledMask[k] = readInt(data, offset);
          offset += 4;
        }

        correctCount = readInt(data, offset);
        offset += 4;
        puzzleNumber = readInt(data, offset);
        offset += 4;
        startBlankCount = readInt(data, offset);
        offset += 4;
        for (int k = 0; k < 3; k++) {
          conflictBits[k] = readInt(data, offset);
          offset += 4;
        }

        break;

      case 3:
        readState(data, 1);
        readState(data, 0);
        readState(data, 2);
        break;
      default:
        break;
    }
  }

  public final void saveRecord(int section) {
    // The saved game is not stored for difficulties 5 and 6.
    if (section == 2 && (difficulty == 6 || difficulty == 5)) {
      return;
    }
    RecordStore store = null;
    RecordEnumeration records = null;
    byte data[] = new byte[735];
    try {
      store = RecordStore.openRecordStore("sudoku", true);
      records = store.enumerateRecords(null, null, false);
      // The store keeps a single record: the first one found is updated in place, so sections not
      // being written keep their bytes; otherwise a new 735-byte record is added, zeroed apart
      // from the section just written.
      if (records.hasNextElement()) {
        int recordId = records.nextRecordId();
        byte record[] = store.getRecord(recordId);
        writeState(record, section);
        store.setRecord(recordId, record, 0, 735);
      } else {
        writeState(data, section);
        store.addRecord(data, 0, 735);
      }
    } catch (Exception e) {
    } finally {
      try {
        store.closeRecordStore();
        records.destroy();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Only ever sets hasHint2, when the saved unsolvedCount at byte 149 is non-zero; it never clears
   * the flag.
   */
  public final void checkSavedGame() {
    RecordStore store = null;
    RecordEnumeration records = null;
    try {
      store = RecordStore.openRecordStore("sudoku", true);
      records = store.enumerateRecords(null, null, false);
      if (records.hasNextElement()) {
        int recordId = records.nextRecordId();
        byte data[] = store.getRecord(recordId);
        if (data[149] != 0) {
          hasHint2 = true;
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        store.closeRecordStore();
        records.destroy();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public final void loadRecord(int section) {
    RecordStore store = null;
    RecordEnumeration records = null;
    try {
      store = RecordStore.openRecordStore("sudoku", true);
      records = store.enumerateRecords(null, null, false);
      if (records.hasNextElement()) {
        int recordId = records.nextRecordId();
        byte data[] = store.getRecord(recordId);

        // A record of any other length is replaced by one built from the current in-memory state
        // rather than read.
        if (data.length == 735) {
          readState(data, section);
        } else {
          data = new byte[735];
          writeState(data, 3);
          store.setRecord(recordId, data, 0, 735);
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        store.closeRecordStore();
        records.destroy();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * strings is cleared by releaseResources, so this needs the text loaded first.
   */
  public final String getLabel(int index) {
    return strings[index];
  }

  public final void handleKey(int screen) {
    boolean wasInMainMenu = splashMenu;
    // The flag is true on screens 4, 71 and 26, and on 44 and 1 when gameMode is 5; leaving such a
    // screen for one without it plays sound 3 unless inGame is set.
    splashMenu = screen == 4 || (screen == 44 || screen == 1) && gameMode == 5 || screen == 71
        || screen == 26;

    if (!splashMenu && wasInMainMenu && !inGame) {
      playMusic(3);
    }
    startLevel = 0;
    if (screen == 60) {
      // Several screens start the cursor on the current setting, so the saved choice is shown
      // selected.
      optionIndex = controlScheme;
    } else if (screen == 74) {
      optionIndex = fixedBackground > 0 ? fixedBackground - 1 : 0;
    } else if (screen == 62) {
      if (!inGame) {
        backgroundImage = null;
      }
      optionIndex = digitStyle;
    } else if (screen == 22) {
      errorCode = 0;
    } else if (screen == 4 && hasHint2) {
      // On screen 4 with a saved game, startLevel is one less than the low byte of that screen's
      // keyMap entry.
      startLevel = (keyMap[4] & 0xff) - 1;
    } else if (screen == 91) {
      optionIndex = guideLinesOn ? 0 : 1;
    } else if (screen == 96) {
      optionIndex = autoHintOn ? 0 : 1;
    } else if (screen == 1) {
      startLevel = maxInt(language, 0);
    } else if (screen == 85) {
      if (!inGame) {
        backgroundImage = null;
      }
      optionIndex = boardLayout;
      applyLayout(true);
    } else {
      optionIndex = 0;
    }
    needsRefresh = true;
    // The previous screen id is kept in previousScreen before screenId changes, and dirty requests a
    // redraw.
    previousScreen = screenId;
    screenId = screen;
    dirty = true;
  }

  /**
   * The count is the low byte of the current screen's keyMap entry, lowered by one on screen 4
   * when there is no saved game, or when there is one and the host game mode is not 1, and on
   * screen 53 when autoHintAvailable is false: an entry of 5 on screen 4 with no saved game gives 4.
   */
  public final int computeLimit() {
    difficultyIndex = keyMap[screenId] & 0xff;
    if (!hasHint2 && screenId == 4) {
      difficultyIndex--;
    }
    if (hasHint2 && screenId == 4 && ((MoMIDlet) GloftPSDK.instance).getGameMode() != 1) {
      difficultyIndex--;
    }
    if (!autoHintAvailable && screenId == 53) {
      difficultyIndex--;
    }
    return difficultyIndex;
  }

    /*
     * Runs the menu layer of a Sudoku game canvas. It turns one key press per updateMenu call into
     * movement, a screen action or navigation, and it builds the text shown on info screens. Each
     * screen is described by a packed int table (status). The header at the screen index holds the
     * parent screen and item; the entries that follow hold an action, a next screen, a parameter
     * and an option list. updateMenu reads that table through the static screenId, startLevel and
     * optionIndex, then calls leaveScreen or handleKey to move between screens. enterScreen fills
     * titleText, optionText, bodyTexts and scrollMax. Methods report redraw needs by setting dirty
     * and backdropDirty rather than painting.
     */

    /**
     * Handles at most one key per call for the current menu screen. Option keys cycle optionIndex,
     * item keys cycle startLevel, and scroll keys move scrollOffset. The confirm mask runs the
     * per-screen action and then goes to the entry's next screen, and the back mask undoes previews
     * and returns to the parent. Nothing happens until loadingShown is set.
     */
    public final void updateMenu() {
        if (!loadingShown) {
            return;
        }
        // Text is loaded on the first tick that needs it, so every later strings[...] lookup
        // depends on this step.
        if (strings == null) {
            loadedTextLanguage = -1;
            loadTextPage(0);
            loadFonts();
        }
        computeLimit();
        // react only when exactly one key bit is set
        if (difficultyIndex != 0 && (keyState & keyState - 1) == 0) {
            int optionList;
            // The entry's top byte points to an option list. If the top byte is 5, for example,
            // the count is keyMap[5]. A zero or negative top byte means the entry has no options.
            int optionCount = (optionList = keyMap[screenId + startLevel + 1] >> 24) > 0 ? keyMap[optionList] : 0;
            if (screenId == 22 && (keyState & 0x4103) != 0) {
                messageFrame = 0;
                dialogReady = false;
            }
            // Only keys that can change the view mark it for redraw: option keys when options
            // exist, item keys otherwise.
            if (optionCount > 0 && (keyState & 0x140c) != 0 || optionCount == 0 && difficultyIndex > 0 && (keyState & 0x4103) != 0) {
                dirty = true;
                needsRefresh = true;
            }
            if (optionCount > 0) {
                if ((keyState & 0x404) != 0) {
                    // Adding optionCount - 1 steps back without going negative; with 3 options, 0
                    // becomes 2.
                    optionIndex = (optionIndex + optionCount - 1) % optionCount;
                    // On these preview screens, changing the option restarts state 14 with a zero
                    // timer so the new choice is shown at once.
                    if (screenId == 74 || screenId == 62 || screenId == 85) {
                        stateTimer = 0;
                        setState(14);
                    }
                } else if ((keyState & 0x1008) != 0) {
                    optionIndex = (optionIndex + 1) % optionCount;
                    if (screenId == 74 || screenId == 62 || screenId == 85) {
                        stateTimer = 0;
                        setState(14);
                    }
                }
            }
            // Scrolling uses heldKeys and is independent of item selection; each step moves 20
            // units.
            if (scrollMax > 0) {
                if ((heldKeys & 0x101) != 0 && scrollOffset > 0) {
                    scrollOffset -= 20;
                    dirty = true;
                }
                if ((heldKeys & 0x4002) != 0 && scrollOffset < scrollMax) {
                    scrollOffset += 20;
                    dirty = true;
                }
            }
            if ((keyState & 0x101) != 0) {
                // On screen 15 some items are skipped by difficulty. With difficulty 5, stepping
                // back from item 3 lands on 1 and then wraps to 0, so items 1 and 2 are hidden.
                // With difficulty 6, item 3 steps to 1, hiding item 2.
                if (screenId == 15) {
                    if (startLevel == 3 && difficulty == 5) {
                        startLevel -= 2;
                    } else if (startLevel == 3 && difficulty == 6 || !hasHint2 && screenId == 4 && startLevel == 0) {
                        startLevel--;
                    }
                }
                // Same wrap as the option cursor; with 4 items, item 0 steps back to 3.
                startLevel = (startLevel + difficultyIndex - 1) % difficultyIndex;
                errorCode = 0;
            } else if ((keyState & 0x4002) != 0) {
                if (screenId == 15) {
                    // Forward mirror of the skip above. With difficulty 5, item 0 becomes 2 and
                    // then 3; with difficulty 6, item 1 becomes 2 and then 3.
                    if (startLevel == 0 && difficulty == 5) {
                        startLevel += 2;
                    } else if (startLevel == 1 && difficulty == 6 || !hasHint2 && screenId == 4 && startLevel == difficultyIndex - 2) {
                        startLevel++;
                    }
                }
                startLevel = (startLevel + 1) % difficultyIndex;
                errorCode = 0;
            }
            if ((keyState & 0x80810) != 0) {
                // A screen with an empty header has no entries to act on, so confirm goes to the
                // screen held in previousScreen.
                if (keyMap[screenId] == 0) {
                    handleKey(previousScreen);
                    return;
                }
                // entry layout: bits 0-7 action, 8-15 next screen, 16-23 parameter
                int nextScreen = (keyMap[screenId + startLevel + 1] & 0xff00) >> 8;
                int param = (keyMap[screenId + startLevel + 1] & 0xff0000) >> 16;
                int action = keyMap[screenId + startLevel + 1] & 0xff;
                switch (screenId) {
                    // Language screen: the item index is the language. Settings are saved and
                    // texts reloaded only when it changes.
                    case 1:
                        if (startLevel != language) {
                            language = startLevel;
                            saveRecord(0);
                            loadTextPage(0);
                            loadFonts();
                        }
                        break;
                    case 4:
                        // Actions 65 and 106 do not break, so the later action checks still run,
                        // but none of them match these codes.
                        if (action == 65) {
                            difficulty = 1;
                            setState(11);
                            keepBackground = true;
                        }
                        if (action == 106 && ((MoMIDlet) GloftPSDK.instance).getGameMode() == 1) {
                            difficulty = 5;
                            setState(6);
                            resetScroll = true;
                            scrollOffset = 0;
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
                        // Each portal action stops music and sets paused before handing control
                        // to the portal.
                        if (action == 49) {
                            stopMusic();
                            GloftPSDK.paused = true;
                            GloftPSDK.screen.show(7);
                            break;
                        }
                        if (action == 47) {
                            stopMusic();
                            GloftPSDK.paused = true;
                            GloftPSDK.screen.start();
                            break;
                        }
                        if (action == 48) {
                            stopMusic();
                            GloftPSDK.paused = true;
                            GloftPSDK.screen.show(2);
                        }
                        break;
                    case 15:
                        if (action == 63) {
                            setState(7);
                            scrollOffset = 0;
                            break;
                        }
                        // Actions 42, 131 and 143 open state 13, but 131 does so only when
                        // getGameMode() returns 1. Action 136 toggles sound and releases the
                        // playing track.
                        if (action != 42 && action != 131 && action != 143) {
                            if (action == 136) {
                                soundOn = !soundOn;
                                dirty = true;
                                releaseMusic(currentSoundId);
                            }
                            break;
                        }
                        if (((MoMIDlet) GloftPSDK.instance).getGameMode() != 1 && action == 131) {
                            break;
                        }
                        scrollOffset = 0;
                        setState(13);
                        break;
                    case 22:
                        {
                            // Hint purchase. Item 0 costs 2, item 1 costs 4 and item 2 costs 10. A
                            // refused purchase sets errorCode (-1 for a filled cell with item 0,
                            // -2 for too few points) and returns without charging.
                            scrollOffset = 0;
                            int cost = startLevel == 2 ? 10 : (startLevel + 1) * 2;
                            if (hintPoints - cost >= 0) {
                                if (startLevel == 0 && givens[cursorX][cursorY] > 0) {
                                    errorCode = -1;
                                    dialogReady = false;
                                    messageFrame = 0;
                                    return;
                                }
                                hintPoints -= cost;
                                hintCount++;
                                activeHint = startLevel + 1;
                                // Type 2 fills a random empty cell. The scan starts at a random
                                // index and walks forward, wrapping from 80 to 0. Cell 40, for
                                // example, maps to column 4 and row 4. Clearing and resetting the
                                // cell before moving the cursor sprite lets the later state show
                                // the answer there.
                                if (activeHint == 2) {
                                    blinkTick = 0L;
                                    highlightRelated(cursorX, cursorY, false);
                                    int cell;
                                    for (cell = randomBelow(81); (blankCount == 0 ? givens[cell % 9][cell / 9]
                                            : grid[cell % 9][cell / 9]) > 0; cell = (cell + 1) % 81) {
                                        // walk to the next empty cell
                                    }
                                    entrySlot = 4;
                                    cursorX = cell % 9;
                                    cursorY = cell / 9;
                                    setCell(cursorX, cursorY, 0);
                                    resetCell(cursorX, cursorY);
                                    cursor.setOrigin(columnX[cursorX], rowY[cursorY]);
                                    setPlayState(7);
                                    showSprite(0, true);
                                } else {
                                    // Types 1 and 3 start a 40-tick hint timer instead.
                                    hintTimer = 40;
                                }
                                // Type 1 spells out the candidate digits for the cursor cell and
                                // returns early. Candidates are read at indices 1 to 9, so the
                                // array must have at least ten slots.
                                if (activeHint == 1) {
                                    byte[] candidates = allowedDigits(cursorX, cursorY);
                                    candidateText = "";
                                    int nonZero = 0;
                                    for (int digit = 1; digit <= 9; digit++) {
                                        if (candidates[digit] != 0) {
                                            nonZero++;
                                        }
                                    }
                                    // With no candidates, the message starts with the cell's note
                                    // value instead of a digit list.
                                    if (nonZero == 0) {
                                        candidateText = new StringBuffer().append(candidateText).append(solutionGrid[cursorX][cursorY]).toString();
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
                                                        candidateText = new StringBuffer().append(candidateText).append("^^").toString();
                                                        candidateText = new StringBuffer().append(candidateText).append(strings[135]).toString();
                                                    } else {
                                                        candidateText = new StringBuffer().append(candidateText).append(" ").append(strings[135]).toString();
                                                    }
                                                }
                                                if (listed == 1) {
                                                    candidateText = new StringBuffer().append(candidateText).append(digit).toString();
                                                } else {
                                                    candidateText = new StringBuffer().append(candidateText).append(listed == nonZero ? " " : ", ").append(digit).toString();
                                                }
                                            }
                                        }
                                    }
                                    // The closing text differs between one candidate
                                    // (strings[161]) and several (strings[80]).
                                    if (nonZero > 1) {
                                        candidateText = new StringBuffer().append(candidateText).append(strings[80]).toString();
                                    } else {
                                        candidateText = new StringBuffer().append(candidateText).append(strings[161]).toString();
                                    }
                                    entrySlot = 4;
                                    showSprite(controlScheme == 2 ? 8 : 9, true);
                                    setPlayState(3);
                                    playMusic(2);
                                    setState(7);
                                    return;
                                }
                                // Type 3 rewinds the board. The cursor returns to the corner, the
                                // move count and save/auto flags are cleared, and the board is
                                // redrawn.
                                undoState = 0;
                                if (activeHint == 3) {
                                    stepFrames = 0;
                                    highlightRelated(cursorX, cursorY, false);
                                    cursorY = 0;
                                    cursorX = 0;
                                    canPause = false;
                                    hintKeyEnabled = false;
                                    notesKeyEnabled = false;
                                    setPlayState(7);
                                    drawNormalBoard();
                                }
                                // Type 1 has already returned, so this plays track 3 for type 2
                                // and track 4 for type 3.
                                if (activeHint > 0) {
                                    playMusic(2 + activeHint - 1);
                                }
                                setState(7);
                                break;
                            }
                            errorCode = -2;
                            dialogReady = false;
                            messageFrame = 0;
                            return;
                        }
                    case 26:
                        // The entry's parameter byte (bits 16-23) becomes the difficulty.
                        difficulty = param;
                        setState(6);
                        scrollOffset = 0;
                        break;
                    case 44:
                    case 53:
                        // Clearing currentScreen forces the next enterScreen call to rebuild even
                        // if the screen is unchanged. Action 63 does not break, so the later
                        // action checks still run.
                        currentScreen = -1;
                        if (action == 63) {
                            setState(7);
                            scrollOffset = 0;
                        }
                        if (action != 67 && action != 128) {
                            if (action == 136) {
                                soundOn = !soundOn;
                                dirty = true;
                                releaseMusic(currentSoundId);
                            }
                        } else {
                            stateTimer = 1;
                            setState(14);
                        }
                        if (state == 3 && controlScheme == 0 && entrySlot == 4) {
                            setPlayState(1);
                        }
                        break;
                    case 60:
                        {
                            // The chosen option becomes controlScheme, and the sprite depends on it
                            // while state is 3. Option 0 returns to state-3 phase 1 when entrySlot
                            // is 4, and otherwise shows sprite 9. Option 1 also shows 9, and option
                            // 2 shows 8.
                            controlScheme = (byte) optionIndex;
                            leaveScreen();
                            int spriteId = 0;
                            if (state == 3) {
                                switch (controlScheme) {
                                    case 0:
                                        if (state == 3) {
                                            if (entrySlot == 4) {
                                                setPlayState(1);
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
                        digitStyle = (byte) optionIndex;
                        if (inGame) {
                            drawBoard(false);
                            if (state != 10) {
                                highlightRelated(cursorX, cursorY, true);
                            }
                        }
                        leaveScreen();
                        stateTimer = 100;
                        setState(14);
                        break;
                    case 71:
                        // Item 0 clears fixedBackground, saves and leaves; any other item replays
                        // state 14 with a one-tick timer.
                        if (startLevel == 0) {
                            fixedBackground = 0;
                            saveRecord(0);
                            leaveScreen();
                            break;
                        }
                        stateTimer = 1;
                        setState(14);
                        break;
                    case 74:
                        // A theme applies only when bit selection of unlockMask is set.
                        // fixedBackground counts from 1 and backgroundIndex from 0.
                        if ((1 << selection & unlockMask) != 0) {
                            fixedBackground = (byte) (optionIndex + 1);
                            backgroundIndex = fixedBackground - 1;
                            leaveScreen();
                            stateTimer = 100;
                            setState(14);
                            redrawMenu = true;
                        }
                        break;
                    case 85:
                        boardLayout = (byte) optionIndex;
                        layoutChanged = true;
                        // Layout options at multiples of 3 use the three-image layout; all others
                        // use the two-image one.
                        colorCodedDigits = boardLayout % 3 == 0;
                        applyLayout(colorCodedDigits);
                        leaveScreen();
                        stateTimer = 100;
                        setState(14);
                        break;
                    case 91:
                        // In both toggles option 0 means on; the choice is saved before leaving.
                        guideLinesOn = optionIndex == 0;
                        saveRecord(0);
                        leaveScreen();
                        stateTimer = 100;
                        setState(14);
                        break;
                    case 96:
                        autoHintOn = optionIndex == 0;
                        if (autoHintOn) {
                            hintCellDirty = true;
                        }
                        saveRecord(0);
                        leaveScreen();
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
                if (screenId == 62 && digitStyle != optionIndex) {
                    loadFont(digitStyle);
                }
                if (screenId == 74 || (screenId == 85 || screenId == 62) && !inGame) {
                    backgroundImage = null;
                }
                if (screenId == 85) {
                    applyLayout(colorCodedDigits);
                }
                if (screenId == 62 || screenId == 60 || screenId == 74 || screenId == 85 || screenId == 36 ||
                        screenId == 91 || screenId == 96) {
                    releaseMusic(currentSoundId);
                }
                leaveScreen();
            }
        }
    }

    /**
     * Reloads the image set for one of two layouts: three slots holding ids 8, 9 and 10, or two
     * slots holding 8 and 15. useDigitStyleImage is true only while loadImage runs.
     */
    public final void applyLayout(boolean threeImages) {
        if (threeImages) {
            font.resetImages(3);
            font.setImageId(0, 8);
            font.setImageId(1, 9);
            font.setImageId(2, 10);
        } else {
            font.resetImages(2);
            font.setImageId(1, 15);
            font.setImageId(0, 8);
        }
        useDigitStyleImage = true;
        font.loadImage(-1, 0, -1, -1);
        useDigitStyleImage = false;
    }

    /**
     * Leaves the current screen. Screen 1 goes to 44, and screen 44 goes to 4 or 15 depending on
     * whether gameMode is 5. Screens 15 and 22 return to game state 7. Any other screen goes to
     * the parent stored in its header. The final flags always force a full redraw.
     */
    public final void leaveScreen() {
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
            if (keyMap[screenId] >> 8 != 0) {
                int parent;
                // A header of 0x00022C00, for example, gives parent 44 and item 2. In edit mode
                // parent 44 is replaced by 53.
                if ((parent = keyMap[screenId] >> 8 & 0xff) == 44 && inGame) {
                    parent = 53;
                }
                int parentItem = keyMap[screenId] >> 16;
                handleKey(parent);
                startLevel = parentItem;
            }
        } else {
            setState(7);
            previousScreen = 0;
        }
        dirty = true;
        backdropDirty = true;
    }

    /**
     * Formats seconds as zero-padded minutes and seconds; 125 becomes "02:05". From 1000 minutes
     * on it returns "999+", except on screen 36, which shows the full minutes.
     */
    public final String formatTime(long totalSeconds) {
        int minutes = (int) (totalSeconds / 60);
        int seconds = (int) (totalSeconds % 60);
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
        if (currentScreen == screen && sub == selection) {
            return;
        }
        if (screen != -1) {
            // Only the text and statistics screens use the compact layout.
            compactLayout = screen == 60 || screen == 36 || screen == 91 || screen == 96;
            switch (screen) {
            case 60:
                titleText = strings[127];
                optionText = strings[110 + sub];
                if (sub == 0) {
                    bodyTexts = new String[]{strings[60]};
                } else if (sub == 1) {
                    bodyTexts = new String[]{strings[61]};
                } else if (sub == 2) {
                    bodyTexts = new String[]{strings[62]};
                }
                scrollOffset = 0;
                // a line ends after each "^^" pair
                int lines = 1;
                int caretRun = 0;
                for (int pos = 0; pos < bodyTexts[0].length(); pos++) {
                    if (caretRun == 2) {
                        lines += 1;
                    }
                    if (bodyTexts[0].charAt(pos) == '^') {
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
                titleText = strings[125];
                // The footer adds a letter from the sub-page: sub 0 gives 'A', sub 1 gives 'B'.
                optionText = new StringBuffer().append(strings[84]).append(' ').append((char) ('A' + sub)).toString();
                bodyTexts = null;
                scrollMax = 0;
                scrollOffset = 0;
                break;
            case 74:
                titleText = strings[105];
                optionText = new StringBuffer().append(strings[144]).append(" ").append(sub + 1).toString();
                bodyTexts = null;
                scrollMax = 0;
                scrollOffset = 0;
                break;
            case 85:
                titleText = strings[126];
                optionText = new StringBuffer().append(strings[129]).append(" ").append(sub + 1).toString();
                bodyTexts = null;
                scrollMax = 0;
                scrollOffset = 0;
                break;
            case 36:
                // Statistics page for one mode, with seven labels and seven values. The average
                // divides solveTimeSums by gamesSolved and shows zero when there are none. A fastest
                // time of zero shows strings[108] instead of a time. With 14 rows, scrollMax is
                // always 80.
                infoLines = new String[7];
                titleText = strings[66];
                optionText = strings[54 + sub];
                bodyTexts = new String[]{strings[114], strings[115], strings[116], strings[117], strings[118],
                        strings[119], strings[120]};
                infoLines[0] = formatTime(totalTimes[sub]);
                infoLines[1] = new StringBuffer().append(gamesStarted[sub]).append("").toString();
                infoLines[2] = new StringBuffer().append(gamesSolved[sub]).append("").toString();
                int value = gamesSolved[sub] > 0 ? solveTimeSums[sub] / gamesSolved[sub] : 0;
                infoLines[3] = formatTime(value);
                infoLines[4] = new StringBuffer().append(hintsUsed[sub]).append("").toString();
                if ((value = fastestTimes[sub]) == 0) {
                    infoLines[5] = strings[108];
                } else {
                    infoLines[5] = formatTime(value);
                }
                infoLines[6] = new StringBuffer().append(avgPercent[sub]).append("%").toString();
                if ((value = bodyTexts.length + infoLines.length) > 6) {
                    scrollMax = 10 * (value - 6);
                } else {
                    scrollMax = 0;
                }
                scrollOffset = 0;
                break;
            case 91:
            case 96:
                titleText = screen == 96 ? strings[170] : strings[166];
                optionText = sub == 0 ? strings[137] : strings[138];
                // The text index is the action byte of the first entry of the current screenId,
                // not of the screen being built.
                bodyTexts = new String[]{
                        strings[keyMap[screenId + 1] & 255]
                };
                scrollOffset = 0;
                int textLines = 1;
                int carets = 0;
                for (int pos = 0; pos < bodyTexts[0].length(); pos++) {
                    if (carets == 2) {
                        textLines += 1;
                    }
                    if (bodyTexts[0].charAt(pos) == '^') {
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
        selection = sub;
        dirty = true;
        backdropDirty = true;
    }

    /*
     * Runs a Sudoku game on a fixed 128x160 screen. It draws menus, dialogs and the board through
     * shared static Graphics and font objects, steps through a staged load sequence, and advances play
     * once per frame from static key bitmasks. Static fields hold state shared across screens, such as
     * keys, cursor, play state and menu position, while instance fields hold the board, solution and
     * per-game counters. Draw methods repaint the full layout only while redraw is set and repaint
     * animated parts every frame. setCell is the path every board edit takes; it keeps the
     * correct-entry count and the dirty flag that updateGame's idle autosave relies on.
     */

    public final void drawMenuScreen() {
        // Locked only on screen 74 when the selection's bit is missing from unlockMask; for
        // example selection 3 with unlockMask 0b101 tests bit 8 against 5, gets 0, and so is
        // locked.
        int locked = (1 << selection & unlockMask) == 0 && currentScreen == 74 ? 1 : 0;
        int promptY = compactLayout ? 29 : 110;
        if (dirty) {
            screenGraphics.setClip(0, 0, 128, 160);
            if (currentScreen == 74 && locked == 0 || currentScreen == 85 || currentScreen == 62) {
                // On screen 74 a pending refresh discards the cached background so the image for
                // the newly selected entry is loaded below.
                if (currentScreen == 74 && needsRefresh) {
                    backgroundImage = null;
                }
                try {
                    if (backgroundImage == null) {
                        pickBackground();
                        // Screen 74 loads the image for the highlighted selection itself, while
                        // other screens use the index chosen by pickBackground.
                        backgroundImage = loadBackground(currentScreen != 74 ? backgroundIndex : selection);
                        skippingFrames = true;
                    }
                    System.gc();
                    if (currentScreen == 62) {
                        // digitStyle is saved first and written back afterwards, so the preview
                        // applied by loadFont leaves its value as it was.
                        byte theme = digitStyle;
                        if (needsRefresh) {
                            loadFont((byte) selection);
                        }
                        digitStyle = theme;
                    }
                    Thread.yield();
                    screenGraphics.setClip(0, 19, 128, 85);
                    screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setClip(0, 0, 128, 160);
                } catch (Exception e) {}
            } else if (currentScreen != 74) {
                screenGraphics.setColor(palette[18]);
                screenGraphics.setClip(0, 0, 128, 160);
                screenGraphics.fillRect(0, 0, 128, 160);
            }
            if (currentScreen == 62) {
                drawPreviewBoard();
            } else if (currentScreen == 85) {
                drawPreviewBoard();
            } else if (bodyTexts != null) {
                if (scrollMax > 0) {
                    // The scrollMax > 0 test also guards the division below; screens 60 and 36
                    // widen the clip 3 pixels upward.
                    screenGraphics.setClip(0, 44 - (currentScreen != 60 && currentScreen != 36 ? 0 : 3), 128, 56 + (currentScreen != 60 && currentScreen != 36 ? 0 : 3));
                    screenGraphics.setColor(palette[16]);
                    screenGraphics.drawLine(125, 44, 125, 96);
                    // The thumb offset maps scrollOffset from 0..scrollMax onto 0..42 of the
                    // 52-pixel track; for example scrollOffset 10 of 20 gives 21, so the thumb
                    // starts at y 65.
                    screenGraphics.drawRect(124, 44 + scrollOffset * 42 / scrollMax, 2, 10);
                }
                for (int i = 0; i < bodyTexts.length; i++) {
                    // Screens 91 and 96 centre labels at x 64, other screens left-align them at x
                    // 9; screen 36 doubles the row pitch and puts each value on the line below its
                    // label, so for i = 1 the label sits at y 64 and the value at y 74.
                    smallFont.drawText(screenGraphics, bodyTexts[i], currentScreen != 91 && currentScreen != 96 ? 9 : 64, 44 - scrollOffset + (currentScreen == 36 ? i * 10 : 0) + i * 10,
                            (currentScreen != 91 && currentScreen != 96 ? Graphics.LEFT : Graphics.HCENTER) | Graphics.TOP);
                    if (infoLines != null) {
                        smallFont.drawText(screenGraphics, infoLines[i], 119, 44 - scrollOffset + (currentScreen == 36 ? (i + 1) * 10 : 0) + i * 10, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            screenGraphics.setClip(0, 0, 128, 160);
            // In the full layout the board is drawn into the middle band first, then the top and
            // bottom bands are overpainted so the board cannot spill into the title or soft-key
            // areas.
            if (!compactLayout) {
                screenGraphics.setClip(0, 19, 128, 85);
                drawGrid(screenGraphics, currentScreen == 85 ? true : layoutChanged);
                if (selection == fixedBackground - 1 && currentScreen == 74) {
                    iconSheet.drawFrameParts(screenGraphics, 67, 123, 98);
                }
                screenGraphics.setClip(0, 0, 128, 160);
                screenGraphics.setColor(palette[18]);
                screenGraphics.fillRect(0, 0, 128, 18);
                screenGraphics.fillRect(0, 105, 128, 55);
                screenGraphics.setColor(palette[16]);
                screenGraphics.setColor(palette[16]);
                screenGraphics.drawLine(0, 104, 129, 104);
            }
            screenGraphics.setColor(palette[16]);
            screenGraphics.drawLine(0, 18, 129, 18);
            smallFont.drawText(screenGraphics, titleText, 64, 9, Graphics.HCENTER | Graphics.VCENTER);
            screenGraphics.setColor(16777215);
            // The left key is hidden on screen 36 and on locked entries, so selecting is only
            // offered where it can act.
            drawSoftKeys(screenGraphics, strings[103], currentScreen != 36 && locked == 0 ? strings[102] : null);
            skippingFrames = true;
            dirty = false;
            needsRefresh = false;
        }
        // The locked overlay sits outside the redraw block so it repaints every frame; the modulo
        // test keeps the text visible for 16 of every 24 frames.
        if (currentScreen == 74 && locked != 0) {
            screenGraphics.setColor(palette[18]);
            screenGraphics.fillRect(0, 19, 128, 86);
            iconSheet.drawFrameParts(screenGraphics, 74, 58, 43);
            // blinking text
            if (frameCount % 24L > 7L) {
                smallFont.drawText(screenGraphics, strings[147 + selection], 64, 65, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (optionText != null) {
            smallFont.drawText(screenGraphics, optionText, 64, promptY, Graphics.HCENTER | Graphics.TOP);
        }
        if (optionText != null) {
            screenGraphics.setColor(palette[18]);
            screenGraphics.fillRect(0, promptY, 7, 7);
            screenGraphics.fillRect(120, promptY, 7, 7);
            screenGraphics.setClip(0, 0, 128, 160);
            // The cast binds to frameCount before the modulo, so frameCount % 4 / 2 yields 0, 0,
            // 1, 1 and the arrow frame alternates between 61 and 62 every two frames.
            iconSheet.drawFrameParts(screenGraphics, 61 + (int) frameCount % 4 / 2, 64, promptY);
        }
    }

    /**
     * Labels equal to strings[102] or strings[103] are drawn as icon frames 76 or 75 rather than as
     * text; the left key sits at x 10 and the right at x 126.
     */
    public final void drawSoftKeys(Graphics graphics, String rightLabel, String leftLabel) {
        smallFont.selectImage(0);
        if (leftLabel != null) {
            if (leftLabel.equals(strings[102])) {
                iconSheet.drawFrameParts(graphics, 76, 10, 159);
            } else if (leftLabel.equals(strings[103])) {
                iconSheet.drawFrameParts(graphics, 75, 10, 159);
            } else {
                smallFont.drawText(graphics, leftLabel, 2, 158, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (rightLabel != null) {
            if (rightLabel.equals(strings[102])) {
                iconSheet.drawFrameParts(graphics, 76, 126, 159);
                return;
            }
            if (rightLabel.equals(strings[103])) {
                iconSheet.drawFrameParts(graphics, 75, 126, 159);
                return;
            }
            smallFont.drawText(graphics, rightLabel, 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void drawMainMenu() {
        // While loading is pending, only the loading text is drawn for one frame; loadingShown
        // records that it reached the screen.
        if (showLoading) {
            screenGraphics.setColor(palette[18]);
            screenGraphics.fillRect(0, 0, 128, 160);
            if (language == 1) {
                smallFont.drawText(screenGraphics, "JADRUJMA...", 2, 158, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                smallFont.drawText(screenGraphics, "LOADING...", 2, 158, Graphics.BOTTOM | Graphics.LEFT);
            }
            showLoading = false;
            loadingShown = true;
            return;
        }
        // The cursor animation is set up only when a different one is active, so its frame state
        // is not restarted every call.
        if (cursor.animIndex != 10) {
            cursor.setAnimation(10);
            cursor.drawWhenDone = true;
            cursor.setOrigin(64, 95);
        }
        try {
            if (dirty && backgroundImage == null) {
                backgroundImage = Image.createImage("/splash.png");
                System.gc();
                skippingFrames = true;
            }
        } catch (Exception e) {}
        if (boldFont.currentImage != 0) {
            boldFont.selectImage(11);
            boldFont.loadImage(0, 0, -1, -1);
            boldFont.releaseImage(1);
            skippingFrames = true;
        }
        if (dirty) {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        screenGraphics.setClip(0, 80, 128, 32);
        int target = startLevel;
        // A scroll starts only when scrollAnim is 0, so holding a key does not stack offsets; bits
        // 0x101 start -6, bits 0x4002 start +6.
        if ((keyState & 0x101) != 0 && scrollAnim == 0) {
            scrollAnim = -6;
        }
        if ((keyState & 0x4002) != 0 && scrollAnim == 0) {
            scrollAnim = 6;
        }
        // The highlighted row switches to the neighbour only while the offset exceeds half a row,
        // which happens on the frame with magnitude 6.
        if (scrollAnim > 3) {
            target = startLevel - 1;
        }
        if (scrollAnim < -3) {
            target = startLevel + 1;
        }
        // Five rows, -2 to 2, are drawn at rest; a negative offset drops row -2 and a positive one
        // drops row 2, so only rows that can show inside the 32-pixel clip are painted.
        for (int row = scrollAnim < 0 ? -1 : -2; row < (scrollAnim > 0 ? 2 : 3); row++) {
            SpriteSheet itemFont = row == target - startLevel ? smallFont : boldFont;
            if (row == target - startLevel) {
                itemFont.selectImage(0);
            }
            // Adding difficultyIndex keeps the modulo non-negative; for example with difficultyIndex 5,
            // startLevel 0 and row -2 the item is (3) % 5 = 3, the last entry.
            int textId = keyMap[screenId + 1 + (row + difficultyIndex + startLevel) % difficultyIndex] & 0xff;
            String label = strings[textId];
            // Item 136 of the menu at 44 gets the current sound state appended to its label.
            if (screenId == 44 && textId == 136) {
                label = new StringBuffer().append(label).append(": ").append(soundOn ? strings[137] : strings[138]).toString();
            }
            int itemX = 64;
            // Rows below the centre row are lifted by one pixel.
            int itemY = 95 + scrollAnim + row * 10 - (row > 0 ? 1 : 0);
            if (row == target - startLevel && textId == 57 && (0x80 & unlockMask) == 0 && language == 1) {
                itemX += 4;
            }
            itemFont.drawText(screenGraphics, label, itemX, itemY, Graphics.HCENTER | Graphics.VCENTER);
            if (row == target - startLevel) {
                // measureText stores the width in the static SpriteSheet.textWidth, which places
                // the lock icon 10 pixels left of the centred label for items 57 and 58 when bits
                // 0x80 and 0x100 are not unlocked.
                if (textId == 57 && (0x80 & unlockMask) == 0 || textId == 58 && (0x100 & unlockMask) == 0) {
                    itemFont.measureText(strings[textId]);
                    iconSheet.drawFrameParts(screenGraphics, 74, itemX - SpriteSheet.textWidth / 2 - 10, -6 + itemY);
                }
                if (((MoMIDlet) GloftPSDK.instance).getGameMode() != 1 && textId == 106) {
                    itemFont.measureText(strings[textId]);
                    iconSheet.drawFrameParts(screenGraphics, 74, (128 - SpriteSheet.textWidth >> 1) - 12, -6 + itemY);
                }
            }
        }
        smallFont.selectImage(0);
        screenGraphics.setClip(0, 0, 128, 160);
        cursor.draw(0, 0, 0, true);
        // Integer division decays the offset 6 to 2 to 0, and -6 to -2 to 0, so a scroll animation
        // lasts two frames before new input is accepted.
        scrollAnim /= 3;
        // The menu on screen 4 shows no right soft key.
        drawSoftKeys(screenGraphics, screenId == 4 ? null : strings[103], strings[102]);
        dirty = false;
    }

    /**
     * Uses the current backgroundImage, so it expects that image to be loaded already.
     */
    public final void drawDialog(String message, String leftLabel, String rightLabel, int panelStyle) {
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setColor(0);
        // darken the background with scan lines
        for (int y = 0; y <= 160; y += 2) {
            screenGraphics.drawLine(0, y, 128, y);
        }
        drawBand(84, 66, panelStyle);
        if (message != null) {
            smallFont.drawText(screenGraphics, message, 64, 89, Graphics.HCENTER | Graphics.TOP);
        }
        if (leftLabel != null) {
            smallFont.drawText(screenGraphics, leftLabel, 2, 148, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel != null) {
            smallFont.drawText(screenGraphics, rightLabel, 126, 148, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void drawPreviewBoard() {
        Graphics g = screenGraphics;
        // board is swapped for previewBoard so drawCell reads the saved grid; the swap must be
        // undone at the end or later drawing would show the saved game.
        short[][] currentBoard = this.grid;
        this.grid = previewBoard;
        g.setClip(0, 18, 128, 87);
        byte previousHighlight = this.boardLayout;
        if (currentScreen == 85) {
            this.boardLayout = (byte) selection;
            layoutChanged = true;
            colorCodedDigits = this.boardLayout % 3 == 0;
        }
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                int cellState;
                // States: 1 for a given cell, 5 when the saved digit differs from the low five
                // bits of the puzzle entry, 2 when it matches, 0 when empty; for example saved 4
                // against low bits 7 gives 5.
                if (previewBoard[row][col] > 0) {
                    if (previewPuzzle[row][col] > 0) {
                        cellState = 1;
                    } else if (previewBoard[row][col] != (previewPuzzle[row][col] & 0x1f)) {
                        cellState = 5;
                    } else {
                        cellState = 2;
                    }
                } else {
                    cellState = 0;
                }
                drawTile(g, row, col, cellState, true);
            }
        }
        if (currentScreen == 85) {
            // The highlight taken from selection is only for this preview, so the previous index
            // and its line thickness are put back.
            this.boardLayout = previousHighlight;
            layoutChanged = true;
            colorCodedDigits = this.boardLayout % 3 == 0;
        }
        this.grid = currentBoard;
    }

    public final void updateGame() {
        // The right soft key (bit 0x100000) is acted on only with a pending undoState and only in
        // play states 1, 3 outside stage 1, or 8.
        if ((keyState & 0x100000) != 0 && this.undoState != 0 && (state == 1 || state == 3 && activeHint != 1 || state == 8)) {
            if (notesKeyEnabled && entrySlot != 4) {
                entrySlot = 4;
                drawStatus();
            }
            entrySlot = 4;
            // The mark moves from the old cursor cell to the touched cell before the cursor is
            // reassigned.
            highlightRelated(cursorX, cursorY, false);
            cursorX = undoRow;
            cursorY = undoCol;
            highlightRelated(cursorX, cursorY, true);
            // The board value under the cursor is kept in undoValue while the earlier undoValue
            // is written to the cell, so two touches exchange values.
            int previousValue = this.undoValue;
            int previousState = this.undoState;
            this.undoValue = grid[cursorX][cursorY];
            this.undoState = 1;
            if (previousValue >= 0) {
                setCell(undoRow, undoCol, previousValue);
            } else {
                setCell(undoRow, undoCol, 0);
                setCell(undoRow, undoCol, previousValue);
            }
            // A second consecutive touch moves undoState from 1 to 2.
            if (previousState == 1) {
                this.undoState = 2;
            }
            setPlayState(previousValue < 0 ? 1 : 8);
            refreshBoard(0, true);
        } else {
            if (state == 10 && TUTORIAL_STEPS[tutorialStep] >= 0) {
                scrollDialog();
            }
            updateState();
            if (difficulty == 5) {
                updateTutorial();
            }
            updateActiveHint();
        }
        // Bit 0x40000 toggles entry mode only where the mode allows switching.
        if ((keyState & 0x40000) != 0 && notesKeyEnabled) {
            drawStatus();
        }
        drawPlayFrame();
        // Any held key resets the idle clock, so autosave only happens after input stops.
        if (keyState != 0) {
            lastInputTime = playTime;
            return;
        }
        // save after more than five idle seconds
        if ((playTime - lastInputTime) / 1000L > 5L && unsavedChanges) {
            lastInputTime = playTime;
            saveRecord(2);
            unsavedChanges = false;
        }
    }

    /**
     * Draws one frame of play: the board image with its changed cells, the cursor, the timer and
     * tutorial markers, and in the tutorial the step's overlay and dialog.
     */
    public final void drawPlayFrame() {
        drawNormalBoard();
        drawCursor();
        paintFrame();
        if (difficulty == 5) {
            drawTutorialOverlay();
        }
    }

    /** Has the next drawNormalBoard rebuild the whole board image after cells were set by code. */
    public final void refreshBoard(int firstCell, boolean rebuild) {
        rebuildBoardImage = rebuild;
    }

    /**
     * Tutorial step 37 ends when a digit is entered in the top-left cell: a wrong digit leads to
     * step 38, the right one to step 40.
     */
    public final void advanceTutorial() {
        setTutorialStep(grid[cursorX][cursorY] != solutionGrid[cursorX][cursorY] ? tutorialStep + 1 : 40);
    }

    public final void setTutorialStep(int step) {
        switch (step) {
            case 3:
                // Restores a 44x44 area around the first marker from boardImage, then flashes
                // cells 0,0 to 8,8 and notes the step start time.
                screenGraphics.setClip(columnX[0] - 4, rowY[0] - 4, 44, 44);
                screenGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(0, 0, 128, 160);
                paintTiles(0, 0, 8, 8, 0, false, overlaySolution);
                stepTime = playTime;
                break;
            case 10:
            case 18:
                screenGraphics.setClip(columnX[0] - 4, rowY[0] - 4, 121, 33);
                screenGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(0, 0, 128, 160);
                break;
            case 12:
                stepTime = playTime;
                break;
            // Steps 22, 26 and 29 enter fixed digits and draw them straight into the off-screen
            // board with state 2.
            case 22:
                setCell(2, 2, 1);
                drawTile(boardGraphics, 2, 2, 2, false);
                break;
            case 26:
                setCell(1, 2, 2);
                drawTile(boardGraphics, 1, 2, 2, false);
                break;
            case 29:
                setCell(0, 1, 9);
                drawTile(boardGraphics, 0, 1, 2, false);
                break;
            case 34:
                refreshBoard(0, true);
                highlightRelated(cursorX, cursorY, true);
                setPlayState(1);
                break;
            case 37:
                drawLabels(null, null, null, true);
                setPlayState(1);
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
                drawLabels(null, null, null, true);
                setPlayState(1);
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
            dialogText = null;
        } else {
            dialogText = strings[textId];
        }
        // A new text resets the list scroll once, only when resetScroll was armed, as step 38
        // does.
        if (null != dialogText && resetScroll) {
            scrollOffset = 0;
            resetScroll = false;
        }
        switch (tutorialStep) {
            case 33:
            case 36:
                // With controlScheme 0, steps 33 and 36 show the alternative text.
                if (controlScheme == 0) {
                    dialogText = strings[altTextId];
                }
                break;
            case 34:
                // Step 34 advances once the cursor sits on the top-left cell in play state 1.
                if (state == 1 && cursorX == 0 && cursorY == 0) {
                    setTutorialStep(tutorialStep + 1);
                    setPlayState(10);
                }
                break;
            case 37:
                // Step 37 pins the cursor to the top-left cell and play state 1; when an entry is
                // made (state 10) a wrong digit leads to 38 and a correct one to 40.
                if (cursorX != 0 || cursorY != 0 || state == 2) {
                    cursorDY = 0;
                    cursorDX = 0;
                    cursorY = 0;
                    cursorX = 0;
                    state = 1;
                }
                if (state == 10) {
                    if (grid[cursorX][cursorY] != solutionGrid[cursorX][cursorY]) {
                        setTutorialStep(tutorialStep + 1);
                        break;
                    }
                    setTutorialStep(40);
                }
                break;
            case 38:
                // A key press while the digit is still wrong returns to 37 and re-arms the scroll
                // reset.
                if (keyState != 0 && state == 10 && grid[cursorX][cursorY] != solutionGrid[cursorX][cursorY]) {
                    setTutorialStep(37);
                    resetScroll = true;
                }
                break;
            case 43:
                // Step 43 advances once the cursor leaves the top-left 3x3 box.
                if (state == 1 && (cursorX > 2 || cursorY > 2)) {
                    setTutorialStep(tutorialStep + 1);
                    setPlayState(10);
                }
                break;
            default:
                break;
        }
        // Before step 44 any pending touch is dropped, so the touch branch of updateGame cannot
        // act during those steps.
        if (tutorialStep < 44) {
            undoState = 0;
        }
    }

    public final void pickBackground() {
        // keepBackground skips exactly one pick and then clears itself.
        if (keepBackground) {
            keepBackground = false;
            return;
        }
        if (firstLaunch && fixedBackground == 0) {
            backgroundIndex = 2;
            return;
        }
        // fixedBackground is one-based, with 0 meaning no forced background.
        if (fixedBackground > 0) {
            backgroundIndex = fixedBackground - 1;
            return;
        }
        int previous = backgroundIndex;
        backgroundIndex = randomBelow(7);
        // step to the next unlocked background that differs from the previous one
        while (backgroundIndex == previous || (1 << backgroundIndex & unlockMask) == 0) {
            previous = backgroundIndex;
            backgroundIndex = (previous + 1) % 7;
        }
    }

    /**
     * Only stateTimer values 10, 20, 30, 50 and 90 do work; each call performs one step, and
     * exceptions are swallowed so loading always moves on.
     */
    public final void performLoadStep(boolean fresh) {
        try {
            System.gc();
            switch (stateTimer) {
                case 10:
                    resetGame();
                    playTime = 0L;
                    // A fresh start saves over the previous slot-2 game except in modes 5 and 6;
                    // otherwise that game is restored.
                    if (fresh) {
                        if (difficulty != 5 && difficulty != 6) {
                            saveRecord(2);
                        }
                        loadPuzzle(difficulty);
                        lastSetValue = -10000;
                        hintCount = 0;
                        filledMask[0] = 0;
                        filledMask[1] = 0;
                        filledMask[2] = 0;
                        correctCount = 0;
                        playTime = 0L;
                        startBlankCount = blankCount;
                        // The hintPoints depends on mode: 20 in mode 1, 10 in mode 2, 0 in mode 3,
                        // 100 in mode 5 and 40 otherwise.
                        switch (difficulty) {
                            case 1:
                                hintPoints = 20;
                                break;
                            case 2:
                                hintPoints = 10;
                                break;
                            case 3:
                                hintPoints = 0;
                                break;
                            case 5:
                                hintPoints = 100;
                                break;
                            default:
                                hintPoints = 40;
                                break;
                        }
                        // Only modes 0 to 4 are counted in gamesStarted, and the counts are saved
                        // straight away.
                        if (difficulty <= 4) {
                            gamesStarted[difficulty]++;
                            saveRecord(3);
                        }
                    } else {
                        loadRecord(2);
                    }
                    hintCellDirty = true;
                    hintCell = -1;
                    // Difficulties 3, 5, 6 and 7 offer no auto hint.
                    if (difficulty != 6 && difficulty != 3 && difficulty != 5 && difficulty != 7) {
                        autoHintAvailable = true;
                        break;
                    }
                    autoHintAvailable = false;
                    break;
                case 20:
                    characterSheet.loadImage(0, 0, -1, -1);
                    break;
                case 30:
                    dialogFont.loadImage(0, 0, -1, -1);
                    smallFont.loadImage(0, 0, -1, -1);
                    boldFont.selectImage(8);
                    boldFont.releaseImage(0);
                    break;
                case 50:
                    // The tutorial starts at the centre cell, the other modes at the top-left
                    // cell.
                    if (difficulty == 5) {
                        cursorY = 4;
                        cursorX = 4;
                    } else {
                        cursorY = 0;
                        cursorX = 0;
                    }
                    if (difficulty == 5) {
                        hintKeyEnabled = false;
                        notesKeyEnabled = false;
                        setPlayState(10);
                    } else if (difficulty == 6) {
                        hintKeyEnabled = true;
                        notesKeyEnabled = false;
                    } else if (difficulty == 3) {
                        hintKeyEnabled = false;
                        notesKeyEnabled = true;
                    } else {
                        hintKeyEnabled = true;
                        notesKeyEnabled = true;
                    }
                    pickBackground();
                    firstLaunch = false;
                    // The background is dropped so the next draw loads the one just picked.
                    backgroundImage = null;
                    System.gc();
                    break;
                case 90:
                    drawNormalBoard();
                    setPlayState(1);
                    System.gc();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        // Set after the try so a failed step still records the time.
        lastPaintTime = System.currentTimeMillis();
    }

    public final void resetGame() {
        tutorialRepeat = false;
        snowReady = false;
        canPause = true;
        undoState = 0;
        entrySlot = 4;
        startBlankCount = 0;
        hintPoints = 0;
        blinkTick = 0L;
        previousScreen = 0;
        // The off-screen board and its Graphics are released along with the solver data before the
        // explicit collection.
        boardGraphics = null;
        currentScreen = -1;
        boardImage = null;
        cursorDY = 0;
        cursorDX = 0;
        activeHint = 0;
        particleX = null;
        particleY = null;
        particleFallSpeed = null;
        particleDrift = null;
        particleSpare = null;
        resetBoard();
        System.gc();
    }

    public final void setCell(int row, int col, int value) {
        lastSetValue = value;
        lastRow = row;
        lastCol = col;
        // A negative value is written into the board before placement and before the check below
        // reads the cell.
        if (value < 0) {
            grid[row][col] = (short) value;
        }
        // Only a value entry in mode 4 counts: a cell's first entry sets its bit, so a cell counts
        // once, and a wrong first entry also sets the bit, so fixing it later adds nothing; for
        // example row 8, col 8 is index 80, bit 16 of filledMask[2].
        if (entrySlot == 4 && value != 0) {
            // one bit per cell, spread over the ints of filledMask
            int index = row * 9 + col;
            if (solutionGrid[row][col] == value && (filledMask[index / 32] & 1 << index % 32) == 0) {
                correctCount++;
            }
            filledMask[index / 32] |= 1 << index % 32;
        }
        // Notes are placed only outside mode 4 and only on cells whose value is 0 or negative;
        // otherwise the value is placed.
        if (entrySlot != 4 && grid[row][col] <= 0) {
            updateNote(row, col, value, entrySlot);
        } else {
            setCellValue(lastRow, lastCol, value);
        }
        // unsavedChanges arms the idle autosave in updateGame.
        unsavedChanges = true;
        cellChanged = true;
    }

	/*
	 * Runs the per-frame logic and drawing of a 9×9 sudoku board on a 128×160 screen. A small state
	 * machine in `state` is advanced by updateState and switched by setPlayState, whose entry code
	 * runs before the new value is stored and may return early, leaving the state unchanged or
	 * redirecting it. Key bits in keyState and heldKeys move the cursor, pick digits and clear
	 * cells. Edits go through setCell and saveUndo, while showSprite points the shared cursor
	 * animation at the current cell and chooses the sound. The drawing methods repaint single 11×11
	 * cells onto boardGraphics from grid and givens, and paintFrame overlays timer, move count and
	 * scrolling text on screenGraphics.
	 */

	/**
	 * The value is written through setCell and then mirrored into givens, so a positive value
	 * also makes the cell refuse later edits.
	 */
	public final void resetCell(int x, int y) {
		setCell(x, y, (byte) solutionGrid[x][y]);
		givens[x][y] = solutionGrid[x][y];
	}

	/**
	 * Runs the entry work for newState and only then stores it; cases that return early either
	 * leave state unchanged or have already switched through a nested call, so callers cannot
	 * assume state == newState afterwards.
	 */
	public final void setPlayState(int newState) {
		switch (newState) {
			case 1: { // enter state
				if (cellChanged) {
					cellChanged = false;
					hintCellDirty = true;
				}

				// leaving state 8 commits the pending entries
				if (state == 8) {
					if (difficulty == 5 && tutorialStep == 37 && grid[cursorX][cursorY] != 0) {
						advanceTutorial();
						setPlayState(10);
						return;
					}

					// The first byte of each errorList pair is appended to redrawQueue at
					// redrawQueueLength, which advances once per entry.
					int count = errorListLength;

					for (int i = 0; i < count; i++)
					{
						redrawQueue[redrawQueueLength++] = errorList[i * 2];
						removeError(i);
					}
				} else if ((state == 7 && gameMode != 8) || activeHint == 1) {
					if (activeHint == 1) {
						entrySlot = 4;
					}
					drawStatus();
				}

				// Digit selection in state 3 starts from 5 each time state 1 is entered.
				selectedDigit = 5;

				{
					activeHint = cursorDY = cursorDX = 0;
				}
				break;
			}
			case 2: {
				// At these two steps of difficulty 5 the cursor snaps to cell (0,0) and the state
				// stays as it was.
				if (difficulty == 5 && (tutorialStep == 33 || tutorialStep == 32)) {
					cursorY = cursorX = 0;
					cursorDY = cursorDX = 0;
					return;
				}
				stepFrames = 1;
				break;
			}
			case 3: {
				if (difficulty == 5 && tutorialStep == 34) {
					keyState = 0;
					setTutorialStep(tutorialStep - 1);
					setPlayState(10);
					return;
				}
				showSprite((controlScheme == 2) ? 8 : 9, true);
				break;
			}
			case 7: {
				cursorDY = cursorDX = 0;
				stepFrames = 1;
				entrySlot = 4;
				break;
			}
			// entrySlot values 0 to 2 are stepped up and sent straight back to state 3. At 3 it
			// is set to 4 only for drawStatus, which picks its icon frame by that value, and then
			// restored.
			case 8: {
				blinkTick = 0L;
				if (entrySlot <= 2) {
					entrySlot++;
					setPlayState(3);
					return;
				}
				if (entrySlot == 3) {
					entrySlot = 4;
					drawStatus();
					entrySlot = 3;
				}
				break;
			}
			case 10:
				messageFrame = 0;
				break;
			default:
				break;
		}
		state = newState;
	}

	/**
	 * Records the cursor cell and its grid value and sets undoState to 1, so paintFrame shows icon
	 * frame 72; nothing happens while entrySlot is 1, 2 or 3.
	 */
	public final void saveUndo() {
		if (entrySlot != 4 && entrySlot != 0) {
			return;
		}
		undoState = 1;
		undoRow = cursorX;
		undoCol = cursorY;
		undoValue = grid[cursorX][cursorY];
	}

	/**
	 * Some branches call updateState again after a transition so the same key press is handled by
	 * the new state.
	 */
	public final void updateState() {
		switch (state) {
			case 1: {
				showSprite(0, true);
				entrySlot = 4;
				canPause = true;
				if (notesKeyEnabled && (keyState & 0x40000) != 0) {
					if (givens[cursorX][cursorY] <= 0) {
						// entrySlot was just set to 4, so this always yields 0.
						entrySlot = (entrySlot + 1) % 5;
						setPlayState(3);
						return;
					}
					showSprite(7, true);
					setPlayState(8);
					return;
				}
				// When controlScheme is 0 only the low four bits move the cursor; otherwise bits 256,
				// 16384, 1024 and 4096 move it too.
				int lowBitsOnly = controlScheme == 0 ? 1 : 0;
				// move the cursor, wrapping around the 9x9 grid
				if ((heldKeys & ((lowBitsOnly != 0 ? 0 : 256) | 1)) != 0) {
					cursorDY = -1;
					// Example: cursorY 0 gives (-1 + 9) % 9 = 8, and moving down from 8 gives 9 %
					// 9 = 0.
					cursorY = (--cursorY + 9) % 9;
				} else if ((heldKeys & ((lowBitsOnly != 0 ? 0 : 16384) | 2)) != 0) {
					cursorDY = 1;
					cursorY = ++cursorY % 9;
				} else if ((heldKeys & ((lowBitsOnly != 0 ? 0 : 1024) | 4)) != 0) {
					cursorDX = -1;
					cursorX = (--cursorX + 9) % 9;
				} else if ((heldKeys & ((lowBitsOnly != 0 ? 0 : 4096) | 8)) != 0) {
					cursorDX = 1;
					cursorX = ++cursorX % 9;
				}
				// 21775 is 15 plus the four extra move bits, so any move taken above starts the
				// slide.
				if ((heldKeys & (lowBitsOnly != 0 ? 15 : 21775)) != 0) {
					setPlayState(2);
					return;
				}
				if ((keyState & 0x10000) != 0) {
					if (difficulty == 5 && tutorialStep == 34) {
						keyState = 0;
						setTutorialStep(tutorialStep - 1);
						setPlayState(10);
						return;
					}

					// Only a cell with no positive givens entry is cleared; otherwise sprite 7
					// and its sound are shown.
					if (givens[cursorX][cursorY] <= 0) {
						saveUndo();
						showSprite(6, false);
						setCell(cursorX, cursorY, 0);
					} else {
						showSprite(7, true);
					}
					setPlayState(8);
					return;
				}
				if (lowBitsOnly != 0) {
					if ((keyState & 0x1ff80) != 0) {
						if (givens[cursorX][cursorY] > 0) {
							showSprite(7, true);
							setPlayState(8);
							return;
						}
						// only a single key may be pressed
						if ((keyState & (keyState - 1)) == 0) {
							setPlayState(3);
							updateState();
							return;
						}
					}
					break;
				}
				if ((keyState & 0x810) != 0) {
					// An empty cell, or one already matching givens, opens digit entry
					// directly; any other cell is recorded and cleared first.
					if ((grid[cursorX][cursorY] == 0 && givens[cursorX][cursorY] >= 0) ||
						grid[cursorX][cursorY] == givens[cursorX][cursorY]) {
						if (givens[cursorX][cursorY] > 0) {
							showSprite(7, true);
							setPlayState(8);
							return;
						}
						setPlayState(3);
						return;
					}
					saveUndo();
					setCell(cursorX, cursorY, 0);
					setPlayState(3);
					return;
				}
				break;
			}

			case 2: {
				// slide the cursor towards its target cell
				if (--stepFrames == 0) {
					if (activeHint != 3) {
						redrawShiftedCells(cursorX, cursorY);
					}
					setPlayState(1);
				}
				cursor.setOrigin(columnX[cursorX] - cursorDX * 11 * stepFrames,
					rowY[cursorY] - cursorDY * 11 * stepFrames);
				return;
			}

			case 3: {
				if (activeHint == 1 && (keyState & 0x100000) != 0) {
					setPlayState(1);
				}
				if ((keyState & 0x40000) != 0 && notesKeyEnabled) {
					entrySlot = entrySlot == 4 ? 0 : 4;
					if (entrySlot == 4) {
						setPlayState(1);
						return;
					}
					showSprite((controlScheme == 2) ? 8 : 9, true);
					return;
				}

				// Reset on every frame spent in state 3.
				lastSetValue = -10000;

				if (controlScheme != 2) {
					if ((keyState & 0xff80) != 0) {
						byte digit;

						// A digit is written only for a single key bit and a positive result from
						// pressedDigit; the cell is cleared first when controlScheme is 0 or
						// entrySlot is below 4.
						if ((keyState & (keyState - 1)) == 0 && (digit = pressedDigit()) > 0) {
							saveUndo();
							if (controlScheme == 0 || entrySlot != 4) {
								setCell(cursorX, cursorY, 0);
							}
							setCell(cursorX, cursorY, digit);
							showSprite(5, false);
							setPlayState(8);
							return;
						}
						break;
					}
					if ((keyState & 0x10000) != 0) {
						if (controlScheme == 0 || entrySlot != 4) {
							saveUndo();
							showSprite(6, false);
							setCell(cursorX, cursorY, 0);
						}
						setPlayState(8);
						return;
					}
					break;
				}

				if ((keyState & 0x10000) != 0) {
					entrySlot = 4;
					if (notesKeyEnabled) {
						setPlayState(1);
						drawStatus();
					}
				}

				if ((keyState & 0x404) != 0) {
					// Adding 9 modulo 10 steps back by one: 0 becomes 9, and stepping forward from
					// 9 gives 0.
					selectedDigit += 9;
				}
				if ((keyState & 0x1008) != 0) {
					selectedDigit++;
				}
				selectedDigit %= 10;

				if ((keyState & 0x810) != 0) {
					// Confirming 0 while entrySlot is 4 returns to state 1 without touching the
					// cell.
					if (selectedDigit == 0 && entrySlot >= 4) {
						setPlayState(1);
						return;
					}

					saveUndo();
					setCell(cursorX, cursorY, 0);
					setCell(cursorX, cursorY, selectedDigit);
					showSprite(5, false);
					setPlayState(8);
					return;
				}
				break;
			}
			case 7: {
				if (activeHint == 2) {
					blinkTick++;
					return;
				}
				// Each cell takes two frames: at stepFrames 0 the cursor advances and stepFrames
				// becomes 2, the decrement below leaves 1, and the next frame checks the cell. It
				// is restored from solutionGrid only when grid already equals solutionGrid and
				// givens is 0.
				if (stepFrames == 1) {
					if (grid[cursorX][cursorY] == solutionGrid[cursorX][cursorY] &&
						givens[cursorX][cursorY] == 0) {
						resetCell(cursorX, cursorY);
					}
				} else if (stepFrames == 0) {
					// step through the cells row by row
					cursorX = ++cursorX % 9;
					// Past column 8 the cursor wraps to column 0 of the next row; reaching row 9
					// ends the sweep at (0,0).
					cursorY = cursorX == 0 ? cursorY + 1 : cursorY;
					cursorDX = 1;
					stepFrames = 2;
					if (cursorY >= 9) {
						cursorY = 0;
						cursorX = 0;
						if (gameMode == 7) {
							showSprite(0, true);
							highlightRelated(0, 0, true);
						}
						// Moving from difficulty 7 to 8 zeroes the clock and run counters and
						// takes the current blankCount as startBlankCount.
						if (difficulty == 7) {
							difficulty = 8;
							autoHintAvailable = true;
							hintCellDirty = true;
							hintCount = 0;
							filledMask[0] = 0;
							filledMask[1] = 0;
							filledMask[2] = 0;
							correctCount = 0;
							playTime = 0L;
							startBlankCount = blankCount;
							notesKeyEnabled = true;
							iconSheet.drawFrameParts(boardGraphics, 32, 76, 1);
						}
						setPlayState(1);
						if (gameMode == 7) {
							canPause = true;
							hintKeyEnabled = true;
							notesKeyEnabled = true;
							drawStatus();
						}
					}
				}
				stepFrames--;
				return;
			}

			case 8:
				// Leaves once the cursor animation has finished with no pending entries, or at
				// once while entrySlot is not 4, unless activeHint is 2.
				if (((cursor.finished && errorListLength == 0) || entrySlot != 4) && activeHint != 2) {
					setPlayState(1);
					return;
				}
				// blinkTick is post-incremented only when no key was taken, so without input the
				// state ends when it reads 26, on the 27th frame after setPlayState(8) zeroed it.
				if ((keyState != 0 && tutorialStep != 37) || blinkTick++ == 26L) {
					setPlayState(1);
					if (keyState != 0 && tutorialStep != 37) {
						updateState();
						return;
					}
				}
				break;

			case 10:
				if (tutorialStep != 3 && tutorialStep != 12) {
					// Any key bit except 0x80000 moves on, but only once scrollOffset has reached
					// scrollMax.
					if (scrollOffset >= scrollMax && (keyState & ~0x80000) != 0) {
						scrollOffset = 0;
						heldKeys = 0;

						// Steps up to 47 go through setState2; beyond that tutorialStep is only
						// incremented and play starts with all flags on.
						if (tutorialStep < 47) {
							setTutorialStep(tutorialStep + 1);
							dialogReady = false;
							messageFrame = 0;
						} else {
							tutorialStep++;

							setPlayState(1);

							hintKeyEnabled = true;
							notesKeyEnabled = true;
							autoHintAvailable = true;
							hintCellDirty = true;

							drawStatus();
							iconSheet.drawFrameParts(boardGraphics, 32, 76, 1);
						}

						resetScroll = true;
						scrollOffset = 0;
					}
					break;
				}
				// playTime counts milliseconds (drawInfo divides it by 1000), so steps 3 and 12
				// advance on their own 3 seconds after stepTime.
				if ((playTime - stepTime) >= 3000L) {
					blinkTick = 0L;
					setTutorialStep(tutorialStep + 1);
					dialogReady = false;
					messageFrame = 0;
					skippingFrames = true;
					return;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Tile type per cell: 1 for positive givens, 5 for a digit whose conflictBits bit is set, 2
	 * for other digits, notes for negative grid and 0 for empty; a cell with grid 0 and negative
	 * givens is not redrawn.
	 */
	public final void drawBoard(boolean repaint) {
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				if (givens[x][y] > 0) {
					drawTile(boardGraphics, x, y, 1, repaint);
				} else if (grid[x][y] > 0) {
					// Example: x = 5, y = 3 gives index 32, word 1 bit 0; x = 4, y = 3 gives 31,
					// word 0 bit 31.
					if ((conflictBits[(y * 9 + x) / 32] &
						(1 << ((y * 9 + x) % 32))) != 0 &&
						difficulty != 3) {

						drawTile(boardGraphics, x, y, 5, repaint);
					} else {
						drawTile(boardGraphics, x, y, 2, repaint);
					}
				} else if (grid[x][y] < 0) {
					drawCandidates(x, y);
				} else if (givens[x][y] == 0) {
					drawTile(boardGraphics, x, y, 0, repaint);
				}
			}
		}
	}

	/**
	 * While entrySlot is below 4, animId 5 is dropped and 9 and 8 become 11 + entrySlot and 15 +
	 * entrySlot, e.g. 13 and 17 when entrySlot is 2.
	 */
	public final void showSprite(int animId, boolean visible) {
		if (entrySlot < 4) {
			if (animId == 5) {
				return;
			}
			if (animId == 9) {
				animId = 11 + entrySlot;
			} else if (animId == 8) {
				animId = 15 + entrySlot;
			}
		}

		if (animId == 5) {
			playMusic((lastEntryClashed && difficulty != 3) ? 5 : -1);
		} else if (animId == 7) {
			playMusic(4);
		} else if (animId == 6) {
			// Sprite 6 is shown only while entrySlot is 4.
			if (entrySlot != 4) {
				return;
			}
			playMusic(-1);
		}

		cursor.drawWhenDone = visible;
		cursor.setAnimation(animId);
		cursor.setOrigin(columnX[cursorX], rowY[cursorY]);
	}

	public final void updateActiveHint() {
		switch (activeHint) {
			case 1: {
				canPause = false;
				break;
			}
			case 2: {
				if (blinkTick == 20L) {
					highlightRelated(cursorX, cursorY, true);
					setPlayState(1);
					return;
				}
				break;
			}
			case 3: {
				// The reset happens on the call that finds 0, so one cycle is 41 calls; paintFrame
				// draws the message at 39 and wipes it at 20.
				if (hintTimer-- == 0) {
					hintTimer = 40;
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Draws the blankCount counter and, except in difficulty 7, the elapsed whole seconds, then
	 * reselects smallFont image 0 for later callers.
	 */
	public final void drawInfo() {
		screenGraphics.setClip(0, 0, 128, 160);

		smallFont.selectImage(8);

		// no timer in this mode
		if (difficulty != 7) {
			smallFont.drawText(screenGraphics, formatTime(playTime / 1000L), 90, 1, Graphics.TOP | Graphics.LEFT);
		}

		smallFont.drawText(screenGraphics, strings[133] + ":" + blankCount, 7, 1, Graphics.TOP | Graphics.LEFT);
		smallFont.selectImage(0);
	}

	public final void drawStatus() {
		if (difficulty == 5 && tutorialStep < 42) {
			return;
		}

		String labels[] = new String[3];

		if (boardImage != null) {
			boardGraphics = boardImage.getGraphics();

			if (hintKeyEnabled) {
				labels[0] = "*:";
			}

			if (notesKeyEnabled) {
				labels[1] = "#:";
			}

			labels[2] = "0:";

			if (difficulty == 5 && tutorialStep < 42) {
				labels[2] = null;
			}
			drawLabels(labels[0], labels[1], labels[2], true);

			// draw the icon next to each label
			for (int k = difficulty == 6 ? 2 : 0; k < 3; ++k) {
				if (labels[k] != null) {
					if (labels[k].equals("*:")) {
						iconSheet.drawFrameParts(boardGraphics, 68, 34, 154);
					} else if (labels[k].equals("#:")) {
						// Icon frame 69 while entrySlot is 4, 70 otherwise.
						int frame = entrySlot == 4 ? 69 : 70;
						iconSheet.drawFrameParts(boardGraphics, frame, -1 + (difficulty == 3 ? 30 : 57) + 12, 154);
					} else if (labels[k].equals("0:")) {
						iconSheet.drawFrameParts(boardGraphics, 71, -4 + (difficulty == 3 ? 81 : 92) + 12, 154);
					}
				}
			}
		}
	}

	/**
	 * Repaints the 8-pixel strip from y 153 with the background, then draws up to three labels on
	 * it; the middle label is centred at x 64 when gameMode is 8.
	 */
	public final void drawLabels(String left, String middle, String right,
			boolean withFooter) {
		boardGraphics.setClip(0, 153, 128, 8);
		boardGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		boardGraphics.setClip(0, 0, 128, 160);

		if (left != null) {
			boldFont.drawText(boardGraphics, left, 22, 154, Graphics.TOP | Graphics.LEFT);
		}

		if (middle != null) {
			boldFont.drawText(boardGraphics, middle,
				(gameMode == 8 ? 61 + 3 : 26 + (difficulty == 3 ? 4 : 31)), 154, Graphics.TOP |
				((gameMode == 8 ? Graphics.HCENTER : Graphics.LEFT)));
		}

		if (right != null) {
			boldFont.drawText(boardGraphics, right, (difficulty == 3 ? 81 : 92), 154, Graphics.TOP | Graphics.LEFT);
		}

		if (withFooter) {
			drawFooter(boardGraphics);
		}
	}

	public final void drawFooter(Graphics g) {
		g.setClip(0, 0, 128, 160);
		// Frame 35 at x 10 (128 / 2 - 54), y 158.
		iconSheet.drawFrameParts(g, 35, 128 / 2 - 54, 158);
	}

	public final void paintFrame() {
		screenGraphics.setClip(0, 0, 128, 160);

		// blinking marker
		if (tutorialStep == 21 || (tutorialStep >= 33 && tutorialStep <= 34)) {
			// (frameCount & 15) > 7 switches between frames 33 and 34 every 8 frames; the marker
			// sits on cell (2,2) at step 21 and (0,0) at steps 33 and 34.
			iconSheet.drawFrameParts(screenGraphics, (frameCount & 0xFL) > 7L ? 33 : 34, columnX[tutorialStep == 21 ? 2 : 0],
				rowY[tutorialStep == 21 ? 2 : 0]);
		}
		if ((tutorialStep == 34) || (tutorialStep == 37)) {
			String text;
			int x;
			int width = 112;

			screenGraphics.setClip(8, 0, width, 160);

			if (tutorialStep == 34) {
				text = strings[164];
				if (controlScheme == 1 || controlScheme == 2) {
					text = strings[165];
				}
			} else {
				text = strings[147];
			}

			boldFont.measureText(text);

			// scroll the text when it does not fit, else center it
			if (SpriteSheet.textWidth > width) {
				x = (8 + width) - (++messageFrame >> 1) * 6 % (128 + SpriteSheet.textWidth);
			} else {
				x = 64 - (SpriteSheet.textWidth / 2);
			}

			boldFont.drawText(screenGraphics, text, x, 154, Graphics.TOP | Graphics.LEFT);

			screenGraphics.setClip(0, 0, 128, 160);
			drawFooter(boardGraphics);
		}

		switch (activeHint) {
			case 3 : {
				if (hintTimer == 39) {
					boardGraphics.setClip(0, 0, 128, 160);
					drawLabels(null, null, null, false);
					boldFont.drawText(boardGraphics, strings[64], 11, 154, Graphics.TOP | Graphics.LEFT);
					break;
				}
				if (hintTimer == 20) {
					drawLabels(null, null, null, false);
				}
				break;
			}
			default : {
				break;
			}
		}

		// Timer and moves are hidden in state 9, while activeHint is 1, and in difficulty 5 up to
		// step 47 unless gameMode is 8.
		if (state != 9 && (difficulty != 5 || gameMode == 8 || tutorialStep > 47) && activeHint != 1) {
			drawInfo();
		}

		if (undoState != 0 && gameMode == 7 && activeHint != 1 && state != 9) {
			// Frame 72 after saveUndo set counter to 1, otherwise 73.
			int frame = undoState == 1 ? 72 : 73;
			iconSheet.drawFrameParts(screenGraphics, frame, 121, 20 * 6);
		}
	}

	/**
	 * With colorCodedDigits every digit uses font image 8; otherwise highlighted cells use 8 and
	 * the rest 15.
	 */
	public final void drawCell(Graphics g, int x, int y, boolean highlighted) {
		if (colorCodedDigits) {
			drawCellValue(g, x, y, 8);
			return;
		}

		drawCellValue(g, x, y, highlighted ? 8 : 15);
	}

	public final void drawCellValue(Graphics g, int x, int y, int fontClr) {
		font.selectImage(fontClr);

		// The font image stays selected even when no digit is drawn.
		if (grid[x][y] <= 0) {
			return;
		}
		// Centred in the 11-pixel cell at columnX + 6, rowY + 5.
		font.drawText(g, String.valueOf(grid[x][y]), 1 + columnX[x] + 5, rowY[y] + 5,
			Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * drawTile first clips to the cell, so the notes, drawn at offsets 3 and 8 across and 0 and 6
	 * down with zeros skipped, stay inside it until the clip is reset at the end.
	 */
	public final void drawCandidates(int x, int y) {
		int note1 = getNoteDigit(x, y, 0);
		int note2 = getNoteDigit(x, y, 1);
		int note3 = getNoteDigit(x, y, 2);
		int note4 = getNoteDigit(x, y, 3);

		short x0 = columnX[x];
		short y0 = rowY[y];

		boardGraphics.setColor(255 << 16);
		drawTile(boardGraphics, x, y, 0, false);
		// up to four notes in a 2x2 layout
		if (note1 != 0) {
			boldFont.drawText(boardGraphics, String.valueOf(note1), x0 + 2 + 1, y0, Graphics.TOP | Graphics.HCENTER);
		}
		if (note2 != 0) {
			boldFont.drawText(boardGraphics, String.valueOf(note2), x0 + 2 + 6, y0, Graphics.TOP | Graphics.HCENTER);
		}
		if (note3 != 0) {
			boldFont.drawText(boardGraphics, String.valueOf(note3), x0 + 2 + 1, y0 + 6, Graphics.TOP | Graphics.HCENTER);
		}
		if (note4 != 0) {
			boldFont.drawText(boardGraphics, String.valueOf(note4), x0 + 2 + 6, y0 + 6, Graphics.TOP | Graphics.HCENTER);
		}

		boardGraphics.setClip(0, 0, 128, 160);
	}

	public final void drawGrid(Graphics g) {
		// The caller's colour is saved and restored around the black bars.
		final int savedColor = g.getColor();
		g.setColor(0x000000);

		int x = 7;
		int y = 8;

		// grid lines, each with its own thickness
		for (int i = 0; i < 9 + 1; i++) {
			g.fillRect(7, y, 113, gridLineWidths[i]); // horizontal bars
			g.fillRect(x, 8, gridLineWidths[i], 113); // vertical bars

			// Each step moves past one 11-pixel cell plus this line's thickness; the 113-pixel
			// bars span the grid only if the ten thicknesses total 14 (113 minus 9 × 11).
			x += 11 + gridLineWidths[i];
			y += 11 + gridLineWidths[i];
		}

		g.setColor(savedColor);
	}

	public final void drawTile(Graphics g, int x, int y, int cellType, boolean highlighted) {
		// Difficulty 3 treats type 5 like type 2.
		if (difficulty == 3 && cellType == 5) {
			cellType = 2;
		}

		byte colorType = -1;

		if (!colorCodedDigits) {
			switch (cellType) {
				case 0 :
				case 2 : {
					// Types 0 and 2 skip the fill on every third boardLayout value, so the
					// background shows through.
					if (boardLayout % 3 != 2) {
						colorType = 0;
					}
					break;
				}
				case 1 : {
					colorType = 13;
					break;
				}
				case 3 : {
					colorType = 5;
					break;
				}
				case 4 : {
					colorType = 6;
					break;
				}
				case 5 : {
					colorType = 1;
					break;
				}
				default : {
					break;
				}
			}
		}

		int color = -2030043137;
		if (colorType != -1) {
			color = palette[colorType];
		}

		// The clip limits the full-screen background image to this one cell.
		g.setClip(columnX[x], rowY[y], 11, 11);

		if (colorType == -1) { // restore the background
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(color);
			g.fillRect(columnX[x], rowY[y], 11, 11);
		}

		if (grid[x][y] <= 0 || cellType == 0)
		{
			return;
		}

		// With colorCodedDigits, the digit colour follows the tile type: 9 for type 1, 10 for type
		// 5, 8 otherwise.
		if (colorCodedDigits) {
			int fontClr = 8;

			switch (cellType) {
				case 1 : {
					fontClr = 9;
					break;
				}
				case 5 : {
					fontClr = 10;
					break;
				}
				default : {
					break;
				}
			}
			drawCellValue(g, x, y, fontClr);
			return;
		}

		drawCell(g, x, y, highlighted);
	}

	/**
	 * Cells sharing the cursor's row, column or 3×3 box are drawn with the hint flag; in
	 * difficulty 4 a diagonal counts too when the cursor lies on it, e.g. cursor (2,6) lights
	 * every (x, 8 - x).
	 */
	public final void drawCellHighlighted(Graphics g, int x, int y, int cellType) {
		if (grid[x][y] < 0) {
			drawCandidates(x, y);
			return;
		}

		// same row, column or box as the cursor
		boolean related = (x == cursorX || y == cursorY ||
			(x / 3 == cursorX / 3 && y / 3 == cursorY / 3));

		if (difficulty == 4) { // diagonal sudoku
			related |= (x == y && cursorX == cursorY) ||
				((x + y) == 8 && (cursorX + cursorY) == 8);
		}

		drawTile(g, x, y, cellType, related);
	}

	/**
	 * The cursor cell is skipped in the row and column passes and drawn by the box pass. Box cell
	 * r is ((c / 3) * 3 + r % 3, (row / 3) * 3 + r / 3), so for cursor (4,7) and r = 5 it is
	 * (5,7).
	 */
	public final void highlightRelated(int cursorColumn, int cursorRow,
			boolean highlighted) {
		if (colorCodedDigits) {
			return;
		}

		boardGraphics.setClip(0, 0, 128, 160);

		for (int r = 0; r < 9; r++) {
			if (cursorColumn != r) {
				drawCell(boardGraphics, r, cursorRow, highlighted);
			}

			if (cursorRow != r) {
				drawCell(boardGraphics, cursorColumn, r, highlighted);
			}

			drawCell(boardGraphics,
				(cursorColumn / 3) * 3 + (r % 3),
				(cursorRow / 3) * 3 + (r / 3), highlighted);

			// diagonal modes
			if (difficulty == 4) {
				// With highlighted false both diagonals are redrawn wherever the cursor is, so an
				// earlier highlight is cleared.
				if (cursorColumn == cursorRow || !highlighted) {
					drawCell(boardGraphics, r, r, highlighted);
				}
				if ((cursorColumn + cursorRow) == 8 || !highlighted) {
					drawCell(boardGraphics, r, 8 - r, highlighted);
				}
			}
		}
	}

    /*
     * Draws a Sudoku game on a 128x160 J2ME GameCanvas: the 9x9 board, the cursor, dialog boxes
     * with scrolling, a number-pad animation and a language menu. The board is cached in the
     * off-screen boardImage, drawn through boardGraphics. drawNormalBoard rebuilds that image only
     * when it is missing or rebuildBoardImage is set. Otherwise it repaints only queued and
     * blinking cells into it and then copies it to screenGraphics. Cursor, dialogs and soft keys
     * are then drawn over it. The methods share static state (keyState, messageFrame, scrollOffset,
     * scrollMax, cursorX/cursorY) instead of passing arguments. messageFrame is the per-frame
     * counter: drawMessage increments it on every call, and a value of 0 marks the first frame of a
     * dialog.
     */

    // Redraws the cells of the row, column and box that a shift by the cursor direction moved.
    public final void redrawShiftedCells(int col, int row) {
        // No cells are redrawn at all while colorCodedDigits is set.
        if (colorCodedDigits) {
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
                drawCell(boardGraphics, k, row, true);
                drawCell(boardGraphics, k, fromRow, false);
            }
            if (cursorDX != 0 && (k < boxRow || k >= boxRow + 3)) {
                drawCell(boardGraphics, col, k, true);
                drawCell(boardGraphics, fromCol, k, false);
            }
            // Both whole boxes are repainted only when the shift crossed a box border; the cursor
            // cell itself is skipped in the new box.
            if (boxCol != fromBoxCol || boxRow != fromBoxRow) {
                int x1 = boxCol + k % 3;
                int y1 = boxRow + k / 3;
                int x2 = fromBoxCol + k % 3;
                int y2 = fromBoxRow + k / 3;
                if (x1 != col || y1 != row) {
                    drawCell(boardGraphics, x1, y1, true);
                }
                if (x2 != col && y2 != row) {
                    drawCell(boardGraphics, x2, y2, false);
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
                    drawCell(boardGraphics, k, k, onMain);
                }
                if (k != col && 8 - k != row && (k / 3 != col / 3 || (8 - k) / 3 != row / 3)) {
                    drawCell(boardGraphics, k, 8 - k, onAnti);
                }
                // The centre cell lies on both diagonals, so it is repainted as highlighted
                // whenever the cursor is on either one.
                if (onMain || onAnti) {
                    drawCell(boardGraphics, 4, 4, true);
                }
            }
        }
    }

    public final void scrollDialog() {
        // The first key press after the lock is released only sets dialogReady and is consumed, so
        // it does not also scroll.
        if (!dialogReady && keyState != 0) {
            keyState = 0;
            dialogReady = true;
        }
        if (scrollMax > 0) {
            // Each press moves 28 px (two 14 px lines). Since scrollMax is always a multiple of
            // 28, scrollOffset lands exactly on 0 or scrollMax.
            if ((keyState & 0x101) != 0 && scrollOffset > 0) {
                scrollOffset -= 28;
            }
            if ((keyState & 0x4812) != 0 && scrollOffset < scrollMax) {
                scrollOffset += 28;
                // Clearing keyState at the bottom stops the same press from acting again once the
                // end is reached.
                if (scrollOffset >= scrollMax) {
                    keyState = 0;
                }
            }
        }
    }

    public final void drawLoadingScreen() {
        screenGraphics.setColor(palette[18]);
        screenGraphics.fillRect(0, 0, 128, 160);

        screenGraphics.setColor(2205126);

        // stateTimer drives a short animation. At 10 and at 90 the font's image 0 is reloaded with
        // a different image id, in bold.
        if (stateTimer == 10) {
            font.setImageId(0, 0);
            useDigitStyleImage = true;
            font.loadImage(0, 0, -1, -1);
            useDigitStyleImage = false;
        }

        // Draws the nine pad squares in the middle 3x3 block, using columns 3..5 and rows 3..5.
        for (int k = 0 ; k < 9 ; ++ k) {
            int x = columnX[3 + k % 3];
            int y = rowY[3 + k / 3];

            screenGraphics.fillRect(x, y, 11, 11);
        }

        drawSoftKeys(screenGraphics, null, strings[109]);

        // One digit is shown per 10 ticks: stateTimer 35 reveals digits 1, 2 and 3. The anchor is
        // HCENTER|VCENTER, and the +6/+5 offsets centre the digit in the 11 px square.
        if (stateTimer > 0) {
            for (int k = 1 ; k <= stateTimer / 10 ; ++ k) {
                screenGraphics.setColor(palette[16]);
                screenGraphics.fillRect(columnX[3 + (k - 1) % 3], rowY[3 + (k - 1) / 3], 11, 11);
                font.selectImage(0);
                font.drawText(screenGraphics, String.valueOf(k), columnX[3 + (k - 1) % 3] + 1 + 4 + 1, rowY[3 + (k - 1) / 3] + 4 + 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if (stateTimer == 90) {
            font.setImageId(0, 8);
            useDigitStyleImage = true;
            font.loadImage(0, 0, -1, -1);
            useDigitStyleImage = false;
        }
    }

    /**
     * The fill lies strictly between the two lines: y=96 and height=54 fill rows 97..149, with lines
     * drawn at 96 and 150.
     */
    public final void drawBand(int y, int height, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, y + 1, 128, height - 1);

        screenGraphics.setColor(palette[0]);
        screenGraphics.drawLine(0, y, 128, y);
        screenGraphics.drawLine(0, y + height, 128, y + height);
    }

    public final void drawMessage(Image back, String text, int face, int panelId) {
        int lines = 1;
        if (this.dialogText == null) {
            scrollOffset = 0;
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

        int textHeight = 42;
        // The info panel moves to the top of the screen when the cursor is in rows 4..8, so it
        // does not cover the cursor. Otherwise it sits near the bottom.
        int bandY = panelId == infoPanelId && cursorY > 3 ? 2 : 96;
        int themeY = (panelId == infoPanelId && cursorY > 3 ? 55 : 149) + (panelId >= tutorialPanelId ? 3 : 0);
        int textY = panelId == infoPanelId && cursorY > 3 ? 6 : 100;
        int boxY = panelId == tutorialPanelId ? 84 : 8;
        int boxX = panelId == tutorialTopPanelId ? 7 : 4;
        int boxWidth = panelId != tutorialPanelId && panelId != tutorialTopPanelId ? 120 : 97;
        // The dialog box origin (boxX, boxY) and width depend on the panel. The hint
        // panel is at (0,97) and the alt-icon panel at (28,7), both 97 wide. Other panels are at
        // (4,8) and 120 wide.
        if (panelId == tutorialPanelId) {
            boxX = 0;
            boxY = 97;
        } else if (panelId == tutorialTopPanelId) {
            boxX = 28;
            boxY = 7;
        }

        int textComplete = 0;
        // Text is revealed five characters per frame; a 23-character text is complete at
        // messageFrame 5, because 25 >= 23.
        if (dialogText != null)
            textComplete = messageFrame * 5 >= dialogText.length() ? 1 : 0;

        // The backdrop, bars and theme animation are drawn only on the first frame, and later
        // frames draw on top of them. The info panel redraws its bars every frame.
        if (messageFrame == 0 && back != null)
            screenGraphics.drawImage(back, 0, 0, Graphics.LEFT | Graphics.TOP);

        if (panelId == infoPanelId || messageFrame == 0 && panelId >= tutorialPanelId) {
            drawHudBars(panelId == infoPanelId && cursorY > 3 ? 2 : 0);

            if (panelId == infoPanelId) {
                screenGraphics.setClip(0, 153, 128, 7);
                screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                boldFont.drawText(screenGraphics, strings[162], 3, 154, Graphics.LEFT | Graphics.TOP);

                screenGraphics.setClip(0, 0, 128, 160);

                drawSoftKeys(screenGraphics, strings[103], null);
            }

        } else if (messageFrame == 0)
            drawHudBars(1);

        if (messageFrame == 0) {
            if (panelId < tutorialPanelId) {
                if (panelId == infoPanelId)
                    characterAnimator.setAnimation(1 + face * 2);
                else
                    characterAnimator.setAnimation(0 + face * 2);
            } else {
                characterAnimator.setAnimation(2);
            }
            characterAnimator.setOrigin(127, themeY);
            characterAnimator.drawWhenDone = true;
        }

        // Dialogs in gameMode 9 and 12 get a band 8 px taller that starts 8 px higher, and the
        // text shifts up with it.
        if ((messageFrame == 0 || panelId == infoPanelId) && panelId < confirmPanelId && text != null) {
            drawBand(bandY - (gameMode == 12 || gameMode == 9 ? 8 : 0), 54 + (gameMode == 12 || gameMode == 9 ? 8 : 0), 2205126);

            if (panelId == menuPanelId) {
                screenGraphics.setColor(palette[16]);
                screenGraphics.fillRect(0, 108 + startLevel * 10, 116, 10);
            }

            smallFont.selectImage(0);
            smallFont.drawText(screenGraphics, text, 4, textY - (gameMode == 12 || gameMode == 9 ? 8 : 0), Graphics.LEFT | Graphics.TOP);

            if (gameMode == 12 && difficulty <= 4) {
                smallFont.selectImage(8);
                smallFont.drawText(screenGraphics, getLabel(70) + ":^^^^" + getLabel(72) + ":^^^^" + getLabel(74) + ":^^", 4, 92, Graphics.LEFT | Graphics.TOP);
                smallFont.selectImage(0);
            }
        }

        if (dialogText != null) {
            int extraHeight = language == 1 && panelId == menuPanelId ? 16 : 0;
            screenGraphics.setColor(16777215);
            // The box height is 56, or 72 for the menu panel in language 1, matching the extra 16
            // px of extraHeight.
            screenGraphics.fillRoundRect(boxX + 1, boxY + 1, boxWidth, textHeight + 14 + extraHeight, 8, 8);
            screenGraphics.setColor(0);
            screenGraphics.drawRoundRect(boxX, boxY, boxWidth, textHeight + 14 + extraHeight, 8, 8);

            if (panelId == tutorialPanelId)
                iconSheet.drawFrameParts(screenGraphics, 43, boxX + 97, boxY + 8 + 12);
            else
                iconSheet.drawFrameParts(screenGraphics, 66, boxX + (panelId == tutorialTopPanelId ? 70 : 100) - 4, boxY + 52 + extraHeight - 8 + 12);

            // A key press while text is still appearing completes it at once: messageFrame jumps to
            // length/5, and the full text is forced.
            if (dialogText != null && dialogReady && ((messageFrame * 5) < dialogText.length())) {
                messageFrame = dialogText.length() / 5;
                textComplete = 1;
            }

            if (textComplete != 0) {
                dialogReady = true;
            }
            if (scrollMax > 0) {
                // Scroll bar thumb position is scrollOffset*42/scrollMax: scrollOffset 28 with
                // scrollMax 56 puts it 21 px down the track.
                screenGraphics.setClip(boxX, boxY + 12 - 8 - 4, boxWidth, 42);
                screenGraphics.setColor(4345690);
                screenGraphics.drawLine(boxX + boxWidth - 3, boxY + 12 - 8, boxX + boxWidth - 3, boxY + 12 - 8 + 46);
                screenGraphics.drawRect(boxX + boxWidth - 4, boxY + 12 - 8 + (scrollOffset * 42) / scrollMax, 2, 4);
            }

            // The clip set above keeps the text scrolled by scrollOffset inside the box.
            dialogFont.drawText(screenGraphics, textComplete != 0 ? dialogText : dialogText.substring(0, messageFrame * 5), boxX + 8 - 4, boxY + 12 - 8 - scrollOffset, Graphics.LEFT | Graphics.TOP);
            screenGraphics.setClip(0, 0, 128, 160);

            // The theme switches to its second animation on the frame where the reveal finishes.
            if (messageFrame == (dialogText.length() / 5)) {
                characterAnimator.setAnimation(1 + face * 2);
                characterAnimator.setOrigin(127, themeY);
                characterAnimator.drawWhenDone = true;
            }

            // The continue marker blinks on for 8 frames and off for 8, and only once all text is
            // shown and scrolled to the bottom.
            if ((textComplete != 0) && ((messageFrame & 15) > 7) && scrollOffset >= scrollMax)
                iconSheet.drawFrameParts(screenGraphics, 3, boxX + (panelId != tutorialPanelId && panelId != tutorialTopPanelId ? 108 : 82), boxY + 26);
        }

        // Incremented on every call, so callers must reset messageFrame to 0 to restart a dialog.
        messageFrame = messageFrame + 1;
        characterAnimator.draw(0, 0, 0, true);
    }

    public final void drawFrame(Graphics g) {
        try {
            // The background is loaded only while it is null, so a change of level needs it
            // cleared first. A load failure is ignored.
            if (backgroundImage == null)
                backgroundImage = loadBackground(backgroundIndex);
        } catch (Exception e) {
        }
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        drawGrid(g, this.layoutChanged);
    }

    public final void drawNormalBoard() {
        // There are two paths. A full rebuild of boardImage runs when it is absent or
        // rebuildBoardImage is set. Otherwise only changed cells are repainted, then the image is
        // copied to the screen.
        if (boardImage != null && !rebuildBoardImage) {

            if (activeHint == 3 && state == 7) {
                boolean highlightRow = gameMode == 8;

                // In state 7 the cursor cell is drawn as style 1 with its fixed bit cleared when
                // its grid value equals solutionGrid. Otherwise, if it holds a value, it is drawn as
                // style 5 with the fixed bit set.
                if (grid[cursorX][cursorY] == solutionGrid[cursorX][cursorY]) {
                    drawTile(boardGraphics, cursorX, cursorY, 1, highlightRow);
                    setConflictBit(cursorX, cursorY, false);
                } else if (grid[cursorX][cursorY] > 0) {
                    drawTile(boardGraphics, cursorX, cursorY, 5, false);
                    setConflictBit(cursorX, cursorY, true);
                }
            }

            for (int k = 0; k < redrawQueueLength; ++k) {

                int x = redrawQueue[k] % 9;
                int y = redrawQueue[k] / 9;

                int cellType = 2;

                // Queued cells default to style 2. They use style 1 when givens holds a digit,
                // and style 5 when their conflictBits bit is set (except on difficulty 3).
                if (givens[x][y] > 0)
                    cellType = 1;
                else if (difficulty != 3 && (conflictBits[redrawQueue[k] / 32] & (1 << (redrawQueue[k] % 32))) != 0)
                    cellType = 5;

                drawCellHighlighted(boardGraphics, x, y, cellType);
            }
            redrawQueueLength = 0;

            // -10000 marks "no candidate hint"; resetting it afterwards makes each hint draw
            // happen once.
            if (lastSetValue != -10000 && (entrySlot != 4 || lastSetValue < 0)) {
                drawCandidates(lastRow, lastCol);
                if (entrySlot == 3 && state == 8)
                    entrySlot = 4;
            }
            lastSetValue = -10000;

            int count = this.errorListLength;

            for (int n = 0; n < count; ++n) {

                // Difficulty 3 zeroes the countdown, so every blinking entry expires in the same
                // frame without animating.
                if (difficulty == 3)
                    errorList[n * 2 + 1] = 0;
                else {
                    // blink

                    int phase = errorList[n * 2 + 1] % 7;
                    int x = errorList[n * 2] % 9;
                    int y = errorList[n * 2] / 9;

                    // As the countdown falls, phase cycles 6..0 and the style runs 2,3,4,5,4,3,2
                    // (phase<4 gives 2+phase, otherwise 5-(phase-3)). With colorCodedDigits, the
                    // style is 0 or 5 only.
                    if (colorCodedDigits)
                        drawTile(boardGraphics, x, y, (phase < 4 ? 0 : 5), true);
                    else
                        drawTile(boardGraphics, x, y, (phase < 4 ? 2 + phase : 5 - (phase - 3)), true);

                    -- errorList[n * 2 + 1];
                }

                // An expired entry is queued in redrawQueue so the next update repaints the cell in
                // its normal style, then the entry is removed.
                if (errorList[n * 2 + 1] == 0) {
                    redrawQueue[redrawQueueLength++] = errorList[n * 2];
                    removeError(n);
                }
            }

            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            byte[] candidates = allowedDigits(cursorX, cursorY);

            int candidateCount = 0;
            // Counts non-empty candidates for the cursor cell, stopping at 4. Fewer than 3 adds an
            // extra blank line before the info text.
            for (int k = 0; k < 9 && candidateCount <= 3; ++ k)
                if (candidates[k] != 0)
                    ++ candidateCount;

            if (activeHint == 1) {
                dialogText = null;
                drawMessage(boardImage, (candidateCount < 3 ? "^^" : "^") + getLabel(79) + candidateText, faceHint, infoPanelId);
            }

            if (hintCellDirty && autoHintOn && autoHintAvailable) {
                findHintCell();
                hintCellDirty = false;
            }

            // Outlines the pending cell twice, inset by 1 and 2 px. The cursor cell is skipped
            // unless state is not 8 and entrySlot is 4.
            if (hintCell != -1 && autoHintOn && activeHint == 0 && autoHintAvailable) {

                int pendingX = hintCell / 9;
                int pendingY = hintCell % 9;
                if (pendingX != cursorX || pendingY != cursorY || state != 8 && entrySlot == 4) {
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.setColor(11392743);
                    screenGraphics.drawRect(columnX[pendingX] + 1, rowY[pendingY] + 1, 9 - 1, 9 - 1);
                    screenGraphics.drawRect(columnX[pendingX] + 2, rowY[pendingY] + 2, 9 - 3, 9 - 3);
                }
            }

        } else {
            try {
                rebuildBoardImage = false;
                if (boardImage == null)
                    boardImage = Image.createImage(128, 160);
                boardGraphics = boardImage.getGraphics();

                drawFrame(boardGraphics);

                // On the full rebuild, the icon is drawn unless difficulty is 5 or 7, and related
                // cells are highlighted except in state 10 with difficulty 5.
                if (difficulty != 5 && difficulty != 7)
                    iconSheet.drawFrameParts(boardGraphics, 32, 76, 1);

                drawBoard(false);

                if (state != 10 || difficulty != 5)
                    highlightRelated(cursorX, cursorY, true);

                boardGraphics.setClip(0, 0, 128, 160);
            }
            catch (Exception e) {}
        }
    }

    public final void drawCursorFrame(int x, int y) {
        if (!guideLinesOn)
            return;

        // Two nested rectangles outline the cursor's whole column (from gridY down) and
        // whole row (from gridX across).
        screenGraphics.setColor(guideColors[backgroundIndex]);

        screenGraphics.drawRect(x - 2, gridY - 1, 14, 110);
        screenGraphics.drawRect(x - 1, gridY - 2, 12, 112);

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

        // The cell is blanked when it holds a value (unless entrySlot is 4) or during the "on"
        // part of the blink: 4 ticks of every 7 while blinkTick is positive.
        if (entrySlot != 4 && grid[cursorX][cursorY] > 0 || activeHint == 2 && blinkTick % 7L < 4L && blinkTick > 0L) {

            if (boardLayout == 0) {
                screenGraphics.setClip(x, y, 11, 11);
                screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(x, y, 11, 11);
            }
        } else if (activeHint == 2)
            drawTile(screenGraphics, cursorX, cursorY, 1, true);

        // Mode 3 copies the board area around the cell shifted by one pixel, giving a pressed
        // look, then draws the digit over it.
        if (activeHint == 3) {
            screenGraphics.setClip(x - 2, y - 2, 13, 13);
            screenGraphics.drawImage(boardImage, -1, -1, Graphics.LEFT | Graphics.TOP);
            screenGraphics.setClip(0, 0, 128, 160);

            font.selectImage(8);
            if (grid[cursorX][cursorY] > 0)
                font.drawText(screenGraphics, String.valueOf(grid[cursorX][cursorY]), x + 5 - 1 + 1, y + 5 - 1, Graphics.HCENTER | Graphics.VCENTER);

        } else {
            screenGraphics.setClip(0, 0, 128, 160);
            if (activeHint != 1) drawCursorFrame(cursor.originX, cursor.originY);
            if (activeHint != 2) cursor.draw(0, 0, 0, true);

            if (state == 2) {
                // In state 2 an arrow frame shows the move direction: 2 for right, 4 for left, 3
                // for down and 1 for up.
                if (cursorDX != 0) iconSheet.drawFrameParts(screenGraphics, 2 + ((cursorDX > 0) ? 0 : 2), cursor.originX, cursor.originY);
                if (cursorDY != 0) iconSheet.drawFrameParts(screenGraphics, 2 + ((cursorDY > 0) ? 1 : -1), cursor.originX, cursor.originY);
            }
        }

        // The clip is left at the 111x111 grid for whatever draws next, unless the bonus value is
        // drawn.
        screenGraphics.setClip(gridX, gridY, 111, 111);
        if (controlScheme == 2 && state == 3 && selectedDigit != 0) {
            screenGraphics.setClip(0, 0, 128, 160);
            boldFont.drawText(screenGraphics, String.valueOf(selectedDigit), x + 11, y - 6, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void drawHintMenu() {
        message = "";
        // The text is built only on the first frame. Later calls pass an empty message, which
        // drawMessage draws only on the first frame or for the info panel.
        if (messageFrame == 0) {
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
            message = strings[74] + ": " + hintPoints + "^^" + message + getLabel(73) + ": " + (startLevel == 2 ? 10 : (startLevel + 1) * 2);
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
        // The bar is at y 65 for choice 0 and 77 for choice 1, each just behind its label, which
        // is drawn at 68 or 80.
        screenGraphics.fillRect(0, 65 + languageChoice * 12, 128, 12);
        if (englishFont == null) {
            // the font is loaded for its own language
            int savedLanguage = language;
            language = 0;
            englishFont = new SpriteSheet();
            englishFont.loadFont("/font_02", true);
            englishFont.resetImages(2);
            englishFont.setImageId(0, 0);
            englishFont.setImageId(1, 8);
            englishFont.loadImage(-1, 0, -1, -1);
            englishFont.lineGap = -1;
            language = savedLanguage;
        }
        englishFont.drawText(screenGraphics, "ENGLISH", 64, 68, Graphics.HCENTER | Graphics.TOP);
        if (russianFont == null) {
            int savedLanguage = language;
            language = 1;
            russianFont = new SpriteSheet();
            russianFont.loadFont("/font_02_ru", true);
            russianFont.resetImages(2);
            russianFont.setImageId(0, 0);
            russianFont.setImageId(1, 8);
            russianFont.loadImage(-1, 0, -1, -1);
            russianFont.lineGap = -1;
            language = savedLanguage;
        }
        russianFont.drawText(screenGraphics, "RUSSMKL", 64, 80, Graphics.HCENTER | Graphics.TOP);
        drawSoftKeys(screenGraphics, null, strings[102]);
        dirty = false;
    }

    /*
     * Drives a 128 by 160 puzzle game on a MIDP game canvas as a state machine. processState runs
     * one frame of whichever mode gameMode holds, drawing to the shared screenGraphics and reacting
     * to the key bits left in keyState. setState does per-mode entry work and then switches modes.
     * Because setState copies the old mode into previousMode before storing the new one,
     * short-lived modes such as the banner (14) and the confirmation dialog (13) can return to the
     * mode that opened them. Puzzle data lives in the 9 by 9 givens and grid arrays, and
     * setState(9) folds each finished puzzle into per-difficulty statistic arrays before saving.
     * loadFont picks one of six font files from a digit style.
     */

    // Runs one frame of the current game state.
    private void processState() {
    // Any exception raised while handling a mode is caught at the bottom and dropped, so a failing
    // frame simply ends.
    try
    {
        switch (gameMode) {
            case 1: {
                loadResourceStep();
                logoCounter += 1L;
                try {
                    SudokuCanvas.screenGraphics.setColor(0);
                    SudokuCanvas.screenGraphics.fillRect(0, 0, 128, 160);
                    if (backgroundImage == null) {
                        // Loaded on first use and kept in backgroundImage; later, setState(5)
                        // drops it unless the previous mode was 14, 15 or 17.
                        backgroundImage = Image.createImage("/gameloft.png");
                    }
                    SudokuCanvas.screenGraphics.drawImage(backgroundImage, 64 , 80, Graphics.VCENTER | Graphics.HCENTER);
                    
                    if (logoCounter > 66L) {
                        stateTimer = -10;
                        // Goes to language selection (mode 3) with startupLanguageScreen raised so
                        // that mode 3 continues to the sound prompt; in every other case it jumps
                        // straight to mode 4.
                        if (language >= 0 && GloftPSDK.platform == 7 && firstLaunch) {
                            startupLanguageScreen = true;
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
                    ex.printStackTrace();
                    ex.getMessage();
                    return;
                }
            }
            
            case 2: {
                // Loading runs for 10 frames, since stateTimer climbs 0, 10, ... 100 before the
                // menu opens.
                if (stateTimer < 100) {
                    loadResourceStep();
                    drawLoadingScreen();
                    stateTimer += 10;
                    return;
                }
                setState(5);
                return;
            }
            
            case 3: {
                if (startupLanguageScreen) {
                    loadResourceStep();
                    stateTimer = 0;
                }
                // The 0x80810 mask is the set of key bits that every mode here tests for
                // confirming.
                if ((keyState & 0x80810) != 0x0) {
                    SudokuCanvas.russianFont = null;
                    SudokuCanvas.englishFont = null;
                    SudokuCanvas.smallFont = null;
                    if (startupLanguageScreen) {
                        startupLanguageScreen = false;
                        setState(4);
                    }
                    else {
                        // Writes gameMode directly instead of calling setState, so previousMode keeps
                        // its old value and the entry work of setState(5) is skipped.
                        gameMode = 5;
                    }
                    // Takes the chosen language from languageChoice and then saves, reloads resources and
                    // reinitialises text, in that order, so the later steps see the new value.
                    language = SudokuCanvas.languageChoice;
                    saveRecord(0);
                    loadTextPage(0);
                    loadFonts();
                    return;
                }
                drawLanguageMenu();
                return;
            }
            
            case 4: {
                loadResourceStep();
                stateTimer = 0;
                SudokuCanvas.screenGraphics.setColor(SudokuCanvas.palette[18]);
                SudokuCanvas.screenGraphics.setClip(0, 0, 128, 160);
                SudokuCanvas.screenGraphics.fillRect(0, 0, 128, 160);
                SudokuCanvas.smallFont.drawMultilineText(SudokuCanvas.screenGraphics, SudokuCanvas.strings[122], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                drawSoftKeys(SudokuCanvas.screenGraphics, SudokuCanvas.strings[82], SudokuCanvas.strings[81]);
                // Either soft key leaves the prompt, but only the confirm bits turn sound on; this
                // mode never clears soundOn.
                if ((keyState & 0x180810) != 0x0) {
                    if ((keyState & 0x80810) != 0x0) {
                        SudokuCanvas.soundOn = true;
                    }
                    currentSoundId = -1;
                    heldKeys = 0;
                    keyState = 0;
                    // Releases board graphics and the bold font around the switch into loading
                    // mode 2, and then asks for a collection.
                    SudokuCanvas.boardGraphics = null;
                    handleKey(4);
                    setState(2);
                    SudokuCanvas.boldFont = null;
                    System.gc();
                    return;
                }
                break;
            }
            
            case 5: {
                // Frees the board image the first time the menu runs after a game; later frames
                // find it null and skip this.
                if (SudokuCanvas.boardImage != null) {
                    SudokuCanvas.boardImage = null;
                    System.gc();
                }
                updateMenu();
                // updateMenu may already have moved to another mode, in which case the menu must
                // not be drawn over it.
                if (gameMode != 5) {
                    break;
                }
                if (splashMenu) {
                    drawMainMenu();
                    SudokuCanvas.elapsedMs = System.currentTimeMillis() - SudokuCanvas.musicStartTime;
                    // Restarts music track 1 once 18 seconds have passed since the last start, or
                    // at once when isPlayerReady(1) reports false.
                    if (SudokuCanvas.elapsedMs < 18000L && isPlayerReady(1)) {
                        break;
                    }
                    playMusic(1);
                    SudokuCanvas.musicStartTime = System.currentTimeMillis();
                    break;
                }
                else {
                    enterScreen(screenId, optionIndex);
                    drawMenuScreen();
                    break;
                }
            }
            
            case 6:
            case 11: {
                inGame = true;
                if (stateTimer < 100) {
                    drawLoadingScreen();
                    // startGame runs on every one of the 10 loading frames, with a flag that tells
                    // mode 6 apart from mode 11.
                    performLoadStep(gameMode == 6);
                    stateTimer += 10;
                    return;
                }
                level = difficulty;
                // Routing: mode 11 goes straight to play unless difficulty 4 is selected;
                // otherwise difficulty 5 plays with sub-state 10, and the rest first show the info
                // screen (mode 12).
                if (gameMode != 6 && difficulty != 4) {
                    setState(7);
                    return;
                }
                if (difficulty == 5) {
                    setState(7);
                    setPlayState(10);
                    return;
                }
                setState(12);
                break;
            }
            
            case 7: {
                // Exact comparison, so this fires only when 0x80000 is the sole key bit set;
                // updateGame still runs in the same frame.
                if (SudokuCanvas.keyState == 524288 && SudokuCanvas.canPause) {
                    previousScreen = 0;
                    handleKey(15);
                    setState(10);
                }
                updateGame();
                // This check does not exclude the pause check below; if both fire, the later
                // setState decides the mode.
                if (unsolvedCount == 0) {
                    setState(8);
                }
                if (SudokuCanvas.hintKeyEnabled && activeHint != 1 && (SudokuCanvas.keyState & 0x20000) != 0x0 && (activeHint != 3 || state != 7)) {
                    handleKey(22);
                    setState(10);
                    return;
                }
                break;
            }
            
            case 8: {
                hintCell = -1;
                // While the finishing animation runs (state 7), only updateGame is called; when it
                // settles to state 1, music 0 starts and the blink clock is reset.
                if (state == 7) {
                    updateGame();
                    if (state == 1) {
                        playMusic(0);
                        SudokuCanvas.blinkTick = 0L;
                    }
                    return;
                }
                if (state == 1) {
                    SudokuCanvas.screenGraphics.setClip(0, 0, 128, 160);
                    SudokuCanvas.screenGraphics.drawImage(SudokuCanvas.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (difficulty != 6) {
                        drawSnow(SudokuCanvas.screenGraphics);
                        if (badgeImage == null) {
                            try {
                                badgeImage = Image.createImage("/40.png");
                            }
                            catch (Exception ex) {}
                        }
                        // Masking with 5 gives 0, 1, 4 or 5, so the badge shows only on frames
                        // with bit 2 set, for example frames 4 to 7 of every 8.
                        if ((SudokuCanvas.frameCount & 0x5L) > 2L) {
                            SudokuCanvas.screenGraphics.drawImage(badgeImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    drawInfo();
                    boolean hidePrompt = false;
                    // Bit 3 of frameCount alternates the prompt every 8 frames: with the bit set
                    // the labels are cleared, and without it strings[98] is shown.
                    if ((SudokuCanvas.frameCount & 0xFL) > 7L) {
                        hidePrompt = true;
                    }
                    if (hidePrompt) {
                        drawLabels(null, null, null, false);
                    }
                    else {
                        drawLabels(null, SudokuCanvas.strings[98], null, false);
                    }
                    // Only the 0x810 bits advance here, not the full confirm mask that other modes
                    // use.
                    if ((SudokuCanvas.keyState & 0x810) != 0x0) {
                        snowReady = false;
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
                    if (difficulty != 6) {
                        scrollDialog();
                        drawMessage(backgroundImage, message, SudokuCanvas.faceBonus, SudokuCanvas.messagePanelId);
                        if (message != null) {
                            // The labels are joined with "^^" markers; language 0 gets one extra
                            // marker before the last label.
                            String labels = SudokuCanvas.strings[85] + "^^" + "^^" + SudokuCanvas.strings[118] + "^^";
                            if (language == 0) {
                                labels += "^^";
                            }
                            labels = labels + SudokuCanvas.strings[120];
                            SudokuCanvas.smallFont.selectImage(8);
                            SudokuCanvas.smallFont.drawText(SudokuCanvas.screenGraphics, labels, 4, 92, Graphics.LEFT | Graphics.TOP);
                            SudokuCanvas.smallFont.selectImage(0);
                        }
                        drawSoftKeys(SudokuCanvas.screenGraphics, null, SudokuCanvas.strings[102]);
                    }
                }
                catch (Exception ex) {}
                if ((SudokuCanvas.keyState & 0x80810) == 0x0 && difficulty != 6) {
                    return;
                }
                setState(18);
                return;
            }
            
            case 10: {
                // For screen 22 at difficulty 3, a text box is shown instead of the pause menu,
                // and any key returns to play.
                if (screenId == 22 && difficulty == 3) {
                    scrollDialog();
                    dialogText = SudokuCanvas.strings[121];
                    drawMessage(SudokuCanvas.boardImage, null, SudokuCanvas.faceHint, SudokuCanvas.messagePanelId);
                    if (SudokuCanvas.keyState != 0) {
                        setState(7);
                        return;
                    }
                    return;
                }
                else {
                    updateMenu();
                    if (gameMode != 10) {
                        break;
                    }
                    if (screenId == 22) {
                        drawHintMenu();
                    }
                    else if (screenId != 91 && screenId != 96 && screenId != 60 && screenId != 62 && screenId != 85) {
                        drawMenuBox();
                    }
                    else {
                        enterScreen(screenId, optionIndex);
                        drawMenuScreen();
                    }
                    // Leaving mode 10 during updateMenu triggers two collections and resets
                    // messageFrame.
                    if (gameMode != 10) {
                        System.gc();
                        System.gc();
                        messageFrame = 0;
                    }
                    break;
                }
            }
            
            case 12: {
                scrollDialog();
                drawMessage(SudokuCanvas.boardImage, message, SudokuCanvas.faceNormal, SudokuCanvas.messagePanelId);
                drawSoftKeys(SudokuCanvas.screenGraphics, null, SudokuCanvas.strings[102]);
                if ((keyState & 0x80810) != 0x0) {
                    // previousMode holds the mode that opened this screen; coming from 11 loads
                    // record 2, and any other origin restarts the play timer at zero.
                    if (previousMode == 11) {
                        loadRecord(2);
                    }
                    else {
                        playTime = 0L;
                    }
                    setState(7);
                    return;
                }
                break;
            }
            
            case 13: {
                // Coming from mode 18 always counts as a new-game confirmation, whatever the
                // keyMap entry holds.
                final boolean special = keyMap[screenId + startLevel + 1] == 131 || previousMode == 18;
                final boolean b = keyMap[screenId + startLevel + 1] == 143;
                int textIndex;
                if (special) {
                    textIndex = 132;
                }
                else if (b) {
                    textIndex = 150;
                }
                else {
                    textIndex = 169;
                }
                scrollDialog();
                dialogText = SudokuCanvas.strings[textIndex];
                // From mode 18 the dialog is drawn over backgroundImage; otherwise it is drawn
                // over the board image.
                drawMessage((previousMode == 18) ? backgroundImage : SudokuCanvas.boardImage, null, SudokuCanvas.faceHint, SudokuCanvas.confirmPanelId);
                drawSoftKeys(SudokuCanvas.screenGraphics, SudokuCanvas.strings[82], SudokuCanvas.strings[81]);
                if ((keyState & 0x80810) != 0x0) {
                    undoState = 0;
                    SudokuCanvas.scrollOffset = 0;
                    heldKeys = 0;
                    // Quit to menu: setState(5) followed by setState(14) leaves previousMode at 5,
                    // and stateTimer 1 makes mode 14 a one-frame banner that returns to the menu;
                    // the save in setState(14) is skipped because stateTimer is not 100.
                    if (keyMap[screenId + startLevel + 1] == 42) {
                        saveRecord(2);
                        resetGame();
                        handleKey(4);
                        setState(5);
                        stateTimer = 1;
                        setState(14);
                        if (difficulty >= 7) {
                            startLevel = 2;
                        }
                        releaseMusic(1);
                        SudokuCanvas.timer3 = 120000L;
                        return;
                    }
                    if (special) {
                        setState(6);
                        return;
                    }
                    if (b) {
                        hintCellDirty = true;
                        entrySlot = 4;
                        blankCount = 0;
                        unsolvedCount = 0;
                        // Restarts the puzzle in place by copying the starting values back into
                        // grid and recounting the empty cells, so blankCount starts equal to
                        // unsolvedCount.
                        for (int i = 0; i < 9; ++i) {
                            for (int j = 0; j < 9; ++j) {
                                if (givens[j][i] == 0) {
                                    ++unsolvedCount;
                                }
                                // The byte cast keeps values 0 to 9 unchanged; any value outside
                                // -128..127 would wrap before it is widened to short.
                                grid[j][i] = (byte)givens[j][i];
                            }
                        }
                        conflictBits[2] = (conflictBits[1] = (conflictBits[0] = 0));
                        redrawQueueLength = 0;
                        errorListLength = 0;
                        blankCount = unsolvedCount;
                        drawBoard(false);
                        // Clears every cell mark and then re-marks the cells related to the saved
                        // cursor position before play resumes with sub-state 1.
                        highlightRelated(SudokuCanvas.cursorX, SudokuCanvas.cursorY, true);
                        setState(7);
                        setPlayState(1);
                        entrySlot = 4;
                        drawStatus();
                        return;
                    }
                }
                else if ((keyState & 0x100000) != 0x0) {
                    SudokuCanvas.scrollOffset = 0;
                    heldKeys = 0;
                    if (previousMode == 18) {
                        setState(5);
                        handleKey(4);
                        stateTimer = 1;
                        setState(14);
                        if (difficulty >= 7) {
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
                // 105 down; in both cases the banner hands back to previousMode after this single
                // frame.
                if (stateTimer <= 1) {
                    final int clipTop = (stateTimer == 1) ? 0 : 105;
                    SudokuCanvas.screenGraphics.setClip(0, clipTop, 128, 160 - clipTop);
                    SudokuCanvas.screenGraphics.setColor(SudokuCanvas.palette[18]);
                    SudokuCanvas.screenGraphics.fillRect(0, 0, 128, 160);
                    SudokuCanvas.smallFont.drawText(SudokuCanvas.screenGraphics, SudokuCanvas.strings[123], 64, 110, Graphics.HCENTER | Graphics.TOP);
                    stateTimer = 0;
                    setState(SudokuCanvas.previousMode);
                    SudokuCanvas.skippingFrames = true;
                }
                else {
                    if (SudokuCanvas.redrawMenu) {
                        needsRefresh = false;
                        drawMenuScreen();
                    }
                    // Later frames repaint only the bottom band, and the board is redrawn first
                    // only when redrawMenu asks for it.
                    SudokuCanvas.screenGraphics.setClip(0, 105, 128, 53 + 2);
                    String str = SudokuCanvas.strings[124];
                    // Splits strings[124] at the first '#': the part after it is used when
                    // previousScreen is 60 or 74, and the part before it otherwise.
                    final int hashPos = str.indexOf('#');
                    if (hashPos >= 0) {
                        if (previousScreen == 60 || previousScreen == 74) {
                            str = str.substring(hashPos + 1);
                        }
                        else {
                            str = str.substring(0, hashPos);
                        }
                    }
                    SudokuCanvas.screenGraphics.setColor(SudokuCanvas.palette[18]);
                    SudokuCanvas.screenGraphics.fillRect(0, 107, 128, 53);
                    // The text is visible on frames where stateTimer % 15 is 8 to 14, that is 7
                    // frames out of every 15.
                    if (stateTimer % 15 > 7) {
                        SudokuCanvas.smallFont.drawText(SudokuCanvas.screenGraphics, str, 64, 110, Graphics.HCENTER | Graphics.TOP);
                    }
                    ++stateTimer;
                    // After the counter passes 140 the banner ends: outside edit mode the
                    // background image is released, and currentScreen -1 forces the next screen to
                    // rebuild.
                    if (stateTimer > 140) {
                        if (previousScreen == 85 && inGame) {
                            rebuildBoardImage = true;
                            drawNormalBoard();
                        }
                        if (!inGame) {
                            backgroundImage = null;
                        }
                        currentScreen = -1;
                        setState(previousMode);
                        stateTimer = 0;
                        SudokuCanvas.skippingFrames = true;
                    }
                }
                // Restores the full clip and clears redrawMenu, so the next frame starts from a
                // known drawing state.
                SudokuCanvas.screenGraphics.setClip(0, 0, 128, 160);
                SudokuCanvas.redrawMenu = false;
                return;
            }
            
            case 15: {
                SudokuCanvas.elapsedMs = System.currentTimeMillis() - SudokuCanvas.musicStartTime;
                if (SudokuCanvas.elapsedMs >= 18000L || !isPlayerReady(1)) {
                    playMusic(1);
                    SudokuCanvas.musicStartTime = System.currentTimeMillis();
                }
                drawDialog(SudokuCanvas.strings[167], SudokuCanvas.strings[102], SudokuCanvas.strings[103], SudokuCanvas.palette[18]);
                if ((keyState & 0x80810) != 0x0) {
                    saveRecord(3);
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
                loadTextPage(1);
                drawCredits();
                SudokuCanvas.iconSheet.drawFrameParts(SudokuCanvas.screenGraphics, 75, 126, 159);
                if ((keyState & 0x100000) != 0x0) {
                    // The about screen's animation buffers are released before returning to the
                    // menu.
                    SudokuCanvas.letterChars = null;
                    SudokuCanvas.letterTargetX = null;
                    SudokuCanvas.letterY = null;
                    SudokuCanvas.letterX = null;
                    System.gc();
                    loadTextPage(0);
                    releaseMusic(1);
                    setState(5);
                    return;
                }
                break;
            }
            
            case 17: {
                SudokuCanvas.elapsedMs = System.currentTimeMillis() - SudokuCanvas.musicStartTime;
                if (SudokuCanvas.elapsedMs >= 18000L || !isPlayerReady(1)) {
                    playMusic(1);
                    SudokuCanvas.musicStartTime = System.currentTimeMillis();
                }
                String leftLabel = null;
                String rightLabel = null;
                String notice = null;
                // locked means the chosen difficulty is still locked, while this.dirty below is
                // the redraw flag.
                boolean locked = false;
                if (difficulty == 3 && (unlockMask & 0x80) == 0x0) {
                    locked = true;
                    notice = SudokuCanvas.strings[154];
                    leftLabel = SudokuCanvas.strings[102];
                }
                else if (difficulty == 4 && (unlockMask & 0x100) == 0x0) {
                    locked = true;
                    notice = SudokuCanvas.strings[155];
                    leftLabel = SudokuCanvas.strings[102];
                }
                else if (hasHint2) {
                    notice = SudokuCanvas.strings[156];
                    leftLabel = SudokuCanvas.strings[102];
                    rightLabel = SudokuCanvas.strings[103];
                }
                if (this.dirty) {
                    drawDialog(notice, leftLabel, rightLabel, SudokuCanvas.palette[18]);
                    this.dirty = false;
                }
                // A locked difficulty sends either key back to the menu; otherwise confirming
                // clears hasHint2 and enters mode 6, whose guard does not redirect again because
                // gameMode is now 17, not 5.
                if ((keyState & 0x80810) != 0x0) {
                    if (locked) {
                        setState(5);
                    }
                    else {
                        hasHint2 = false;
                        setState(6);
                    }
                }
                else if ((keyState & 0x100000) != 0x0 && !locked) {
                    setState(5);
                    return;
                }
                break;
            }
            
            case 18: {
                // Notices are shown one at a time, the error notice first, each until the confirm
                // key clears its counter; the board is reset and saved only when both counters are
                // 0.
                if (unlockedBackground != 0 || unlockedLevel != 0) {
                    SudokuCanvas.screenGraphics.setClip(0, 0, 128, 160);
                    SudokuCanvas.screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawBand(28, 60, 2205126);
                    if (unlockedBackground > 0) {
                        SudokuCanvas.smallFont.drawMultilineText(SudokuCanvas.screenGraphics, SudokuCanvas.strings[157] + ":^^^^" + SudokuCanvas.strings[144] + " " + unlockedBackground, 64, 36, Graphics.HCENTER | Graphics.TOP);
                        if ((keyState & 0x80810) != 0x0) {
                            unlockedBackground = 0;
                            if (unlockedLevel > 0) {
                                playMusic(2);
                            }
                        }
                    }
                    else {
                        // strings[57] is used when exactly one item is reported, and strings[58]
                        // for any other count.
                        SudokuCanvas.smallFont.drawMultilineText(SudokuCanvas.screenGraphics, SudokuCanvas.strings[158] + ":^^^^" + ((unlockedLevel == 1) ? SudokuCanvas.strings[57] : SudokuCanvas.strings[58]), 64, 36, Graphics.HCENTER | Graphics.TOP);
                        if ((keyState & 0x80810) != 0x0) {
                            unlockedLevel = 0;
                        }
                    }
                    drawSnow(SudokuCanvas.screenGraphics);
                    drawHudBars(1);
                    drawSoftKeys(SudokuCanvas.screenGraphics, null, SudokuCanvas.strings[102]);
                    return;
                }
                resetGame();
                saveRecord(2);
                if (difficulty == 5) {
                    setState(5);
                    stateTimer = 1;
                    setState(14);
                    handleKey(4);
                    if (difficulty >= 7) {
                        startLevel = 2;
                    }
                }
                else {
                    // All difficulties other than 5 continue to the confirmation dialog, which
                    // sees previousMode 18 and treats confirm as a new game.
                    setState(13);
                }
                return;
            }
            
            default:
                return;
        }
    }
    catch (Exception ex) {}
    }
    
    /**
     * Runs entry work for newState, mostly based on the still-current gameMode, and then records
     * the old mode in previousMode and stores the new one; a case that returns early skips that final
     * bookkeeping.
     */
    public final void setState(final int newState) {
        switch (newState) {
            case 5:
                inGame = false;
                dirty = true;
                skippingFrames = true;
                SudokuCanvas.smallFont.selectImage(0);
                if (gameMode != 15 && gameMode != 14 && gameMode != 17) {
                    backgroundImage = null;
                }
                if (gameMode == 16) {
                    splashMenu = true;
                }
                break;
            case 6:
                // From the menu, a pending hint or a locked difficulty 3 or 4 redirects to notice
                // mode 17; the nested call records previousMode 5, and this call returns at once.
                // Otherwise control falls through into case 11.
                if (gameMode == 5 && ((hasHint2 && difficulty <= 4) || (difficulty == 3 && (unlockMask & 0x80) == 0x0) || (difficulty == 4 && (unlockMask & 0x100) == 0x0))) {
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
                tutorialStep = 0;
                break;
            case 7:
                splashMenu = false;
                screenId = -1;
                drawStatus();
                scrollOffset = 0;
                resetScroll = true;
                break;
            case 8:
                notesKeyEnabled = false;
                tutorialStep = 0;
                entrySlot = 4;
                // Difficulty 6 marks every cell and skips the finishing animation (sub-state 1);
                // the others unmark the cursor's related cells and start sub-state 7, which mode 8
                // waits on.
                if (difficulty == 6) {
                    drawBoard(true);
                    setPlayState(1);
                }
                else {
                    highlightRelated(SudokuCanvas.cursorX, SudokuCanvas.cursorY, false);
                    activeHint = 3;
                    setPlayState(7);
                }
                SudokuCanvas.cursorY = 0;
                SudokuCanvas.cursorX = 0;
                drawLabels(null, null, null, false);
                break;
            case 9:
                // Completion time in whole seconds; for example, 95400 ms becomes 95.
                final int seconds = (int)(SudokuCanvas.playTime / 1000L);
                for (int i = 0; i < SudokuCanvas.unlockRules.length / 2; ++i) {
                    boolean achieved = false;
                    if (difficulty == SudokuCanvas.unlockRules[2 * i] && (seconds < SudokuCanvas.unlockRules[2 * i + 1] * 60 || SudokuCanvas.unlockRules[2 * i + 1] == 0)) {
                        achieved = true;
                    }
                    // Pair i sets bit i + 4, so pair 0 sets 0x10 and pair 3 sets 0x80; a bit that
                    // is already set raises no notice again.
                    if (achieved && (SudokuCanvas.unlockMask & 1 << i + 5 - 1) == 0x0) {
                        SudokuCanvas.unlockMask |= 1 << i + 5 - 1;
                        // The last two pairs report through unlockedLevel as i - 2 and all others
                        // through unlockedBackground as i + 5, and a later match overwrites an
                        // earlier value.
                        if (i < SudokuCanvas.unlockRules.length / 2 - 2) {
                            unlockedBackground = i + 5;
                        }
                        else {
                            unlockedLevel = i + 5 - 7;
                        }
                    }
                }
                if (difficulty <= 4) {
                    // Stores the lowest time, or the first time when this difficulty has no
                    // solved games recorded yet.
                    if (seconds < this.fastestTimes[difficulty] || this.gamesSolved[difficulty] == 0) {
                        this.fastestTimes[difficulty] = seconds;
                    }
                    // Both time totals receive the same seconds value; the third total adds the
                    // hints used.
                    this.totalTimes[difficulty] += seconds;
                    this.solveTimeSums[difficulty] += seconds;
                    ++this.gamesSolved[difficulty];
                    this.hintsUsed[difficulty] += this.hintCount;
                    // Running average of the accuracy: with an old average of 80, a second attempt
                    // and a new score of 60, the result is (80 * 1 + 60) / 2 = 70.
                    if (this.startBlankCount != 0) {
                        this.avgPercent[difficulty] = (this.avgPercent[difficulty] * (this.gamesSolved[difficulty] - 1) + this.correctCount * 100 / this.startBlankCount) / this.gamesSolved[difficulty];
                    }
                    this.hasHint2 = false;
                    this.unsolvedCount = 0;
                    // Builds the result text of time, action count and accuracy percentage
                    // separated by "^^" markers, with space padding before the numbers in language
                    // 1.
                    this.message = "^^";
                    this.message = this.message + formatTime(SudokuCanvas.playTime / 1000L) + "^^^^";
                    String pad = "";
                    if (language == 1) {
                        pad = "            ";
                    }
                    this.message = this.message + pad + this.hintCount + "^^^^";
                    if (language == 1) {
                        pad = "         ";
                    }
                    this.message = this.message + pad + (this.startBlankCount != 0 ? this.correctCount * 100 / this.startBlankCount : 0) + "%";
                    // Picks one of five texts starting at label 86 to follow label 78.
                    this.dialogText = getLabel(78) + getLabel(86 + randomBelow(5));
                }
                else {
                    // Difficulties above 4 show no statistics, only strings[146].
                    this.message = null;
                    this.dialogText = SudokuCanvas.strings[146];
                }
                // Saves after the statistics and unlock bits have been updated, so both are
                // stored.
                saveRecord(1);
                break;
            case 10:
                dirty = true;
                backdropDirty = true;
                break;
            case 12:
                splashMenu = false;
                screenId = -1;
                if (difficulty == 4) {
                    scrollOffset = 0;
                    dialogText = SudokuCanvas.strings[130];
                }
                else {
                    // Inserts puzzleNumber after the first colon: "PUZZLE:" becomes "PUZZLE: 120";
                    // with no colon, indexOf gives -1 and the number goes in front.
                    final int colon = SudokuCanvas.strings[69].indexOf(":");
                    dialogText = SudokuCanvas.strings[69].substring(0, colon + 1) + " " + this.puzzleNumber + SudokuCanvas.strings[69].substring(colon + 1);
                }
                this.message = getLabel(70) + ":^^" + getLabel(54 + difficulty) + "^^" + getLabel(72) + ":^^" + (81 - this.startBlankCount) + "^^" + getLabel(74) + ":^^" + SudokuCanvas.hintPoints;
                break;
            case 14:
                // With difficultyIndex 14 the call returns here and gameMode does not change at
                // all.
                if (difficulty == 14) {
                    return;
                }
                // Saves and releases music only when the banner starts right after a completed
                // 100-step loading count.
                if (stateTimer == 100) {
                    saveRecord(0);
                    releaseMusic(1);
                    break;
                }
                break;
            case 16:
                creditsStarted = false;
                pageLaidOut = false;
                splashMenu = false;
                playMusic(3);
                break;
            case 17:
                dirty = true;
                break;
            case 18:
                splashMenu = false;
                if (unlockedBackground != 0 || unlockedLevel != 0) {
                    playMusic(2);
                    break;
                }
                break;
            default:
                break;
        }
        // Bookkeeping common to all states that did not return early.
        dialogReady = false;
        messageFrame = 0;
        // The previous mode must be captured before gameMode is overwritten, or returning modes
        // would go back to themselves.
        previousMode = gameMode;
        gameMode = newState;
        // Mode 10 keeps scrollOffset and scrollMax, so the pause menu can preserve them; every
        // other mode resets both.
        if (newState != 10) {
            scrollOffset = 0;
            SudokuCanvas.scrollMax = 0;
        }
    }
    
    /**
     * Replaces the main font with the file for the given digit style, then reapplies font settings
     * using the colorCodedDigits flag.
     */
    public final void loadFont(final byte style) {
        SudokuCanvas.digitStyle = style;
        SudokuCanvas.font = null;
        (SudokuCanvas.font = new SpriteSheet()).loadFont("/font_01_0" + ((SudokuCanvas.digitStyle + 6 - 1) % 6 + 1), false);
        applyLayout(colorCodedDigits);
    }

  /*
   * Draws the screens of a 128x160 game canvas and plays its MIDI music. It draws an option panel,
   * overlays that highlight rows, columns and the top-left 3x3 box of a 9x9 grid, a text sequence
   * whose letters slide into place, and header and footer bars. Its methods share state through
   * fields: givens, solutionGrid and grid hold per-cell numbers, columnX and rowY hold each
   * cell's pixel origin, and frameCount drives the blinking. All drawing goes through the static
   * screenGraphics. loadMusic must fill musicPlayers before playMusic has anything to start.
   */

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
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Clips to the grid area: from 2 pixels before cell 0 to past cell 8, whose 11-pixel width
        // plus a 4-pixel margin makes up the size.
        screenGraphics.setClip(columnX[0] - 2, rowY[0] - 2, columnX[8] + 11 + 4 - columnX[0], rowY[8] + 11 + 4 - rowY[0]);
        screenGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }


      computeLimit();
      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.setColor(palette[18]);
      screenGraphics.fillRect(9, 18, 108, 94);
      screenGraphics.setColor(palette[16]);
      screenGraphics.drawRect(9, 18, 108, 94);
      screenGraphics.drawRect(10, 19, 106, 92);
      screenGraphics.drawLine(10, 32, 116, 32);
      int titleIndex = 43;
      // The title comes from strings[43], unless screenId is 53 (strings[46]) or 1 (strings[176]).
      if (screenId == 53) {
        titleIndex = 46;
      } else if (screenId == 1) {
        titleIndex = 176;
      }
      smallFont.drawText(screenGraphics, strings[titleIndex], 64, 23, Graphics.HCENTER | Graphics.TOP);
      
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
          smallFont.drawText(screenGraphics, label, 64, 39 + item * 12, Graphics.HCENTER | Graphics.TOP);
          if ((((MoMIDlet)GloftPSDK.instance).getGameMode() != 1) && (label.equals(strings[131])))
          {
            // measuring sets SpriteSheet.textWidth, used to place the icon
            smallFont.measureText(label);

            // The left edge of the centred label is (128 - width) >> 1. The icon goes 12 pixels
            // left of that and 2 pixels above the text row.
            iconSheet.drawFrameParts(screenGraphics, 74, (128 - SpriteSheet.textWidth >> 1) - 12, 39 + item * 12 - 2);
          }
        }
      }
      if (backdropDirty)
      {
        screenGraphics.setClip(0, 0, 128, 160);
        if (inGame)
        {
           String headerText;
         // During a game the header shows strings[106] when difficulty is 5, and the puzzle
         // number otherwise.
         if (difficulty == 5) {
          headerText = strings[106];
          } else {
          headerText = new StringBuffer().append(strings[149]).append(": ").append(this.puzzleNumber).toString();
          }
          boldFont.drawText(screenGraphics, headerText, 64, 2, Graphics.HCENTER | Graphics.TOP);
        }
        drawSoftKeys(screenGraphics, strings[103], strings[102]);
        backdropDirty = false;
      }
      dirty = false;
    }
  }

  /**
   * Highlights cells in the range x minX..maxX, y minY..maxY, depending on how tileLevel compares
   * with the static overlaySolutionOutlined, overlaySolution, overlayScanOutlined and overlayScan.
   * When fade is true, the drawing blinks with frameCount.
   */
  public final void paintTiles(int minX, int minY, int maxX, int maxY, int value, boolean fade, int tileLevel)
  {
    if (tileLevel > overlaySolutionOutlined) {
      drawSelectionBox(0, 0, 2, 2, 16711680);
    }

    if ((tileLevel > overlaySolution) && (tileLevel != overlayScan)) {
      drawSelectionBox(minX, minY, maxX, maxY, tileLevel == overlaySolutionOutlined ? 16711680 : 65280);
    }
    for (int x = minX; x <= maxX; x++) {
      for (int y = minY; y <= maxY; y++) {
        if (tileLevel <= overlaySolutionOutlined)
        {
          // When fading, the cell shows style 0 on frames 2 and 3 of every four. On the other
          // frames the note value replaces the cell value for one draw, and the cell value is
          // restored straight after so that later draws show the real value.
          if (((frameCount & 3L) > 1L) && (fade))
          {
            drawTile(screenGraphics, x, y, 0, true);
          }
          else {
            grid[x][y] = (byte)solutionGrid[x][y];
            drawTile(screenGraphics, x, y, givens[x][y] > 0 ? 1 : 2, true);

            grid[x][y] = (byte)givens[x][y];
          }
        } else if ((tileLevel >= overlayScanOutlined) && ((x >= 3) || (y >= 3)) && (givens[x][y] == value)) {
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
        if ((tileLevel >= overlayScanOutlined) && (x >= minX) && (x <= maxX) && (y >= minY) && (y <= maxY) && (grid[x][y] == 0) && (solutionGrid[x][y] != value))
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
   * the full board, and state 12 also redraws every cell at the overlaySolution level.
   */
  public final void drawTutorialOverlay()
  {

    if ((tutorialStep == 3) || (tutorialStep == 12)) {
      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (tutorialStep == 12) {
        paintTiles(0, 0, 8, 8, 0, false, overlaySolution);
      }
      screenGraphics.setClip(0, 0, 128, 160);
      drawHudBars(0);
    }

    // States 16 to 36 always outline the top-left 3x3 box.
    if ((tutorialStep > 15) && (tutorialStep <= 36)) {
      drawSelectionBox(0, 0, 2, 2, 16711680);
    }
    if (state == 10) {
      switch (tutorialStep) {
      case 8:
        paintTiles(0, 0, 8, 0, 0, true, overlaySolutionOutlined);
        break;
      case 9:
        paintTiles(0, 0, 0, 8, 0, true, overlaySolutionOutlined);
        break;
      case 10:
        paintTiles(0, 0, 2, 2, 0, true, overlaySolutionOutlined);
        break;
      case 15:
        // Blinks the box outline on a 16-frame cycle: for 8 frames the board image is redrawn over
        // the box, and for the other 8 the outline is drawn.
        if ((frameCount & 0xF) > 7L) {
          screenGraphics.setClip(columnX[0] - 2, rowY[0] - 2, columnX[3], rowY[3]);
          screenGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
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
        paintTiles(0, 0, 8, 1, 1, true, overlayScanOutlined);
        break;
      case 20:
        paintTiles(1, 0, 1, 8, 1, true, overlayScanOutlined);
        break;
      case 21:
        paintTiles(0, 0, 8, 1, 1, true, overlayScan);
        paintTiles(1, 0, 1, 8, 1, true, overlayScan);
        break;
      case 22:
        paintTiles(0, 0, 8, 1, 1, false, overlayScan);
        paintTiles(1, 0, 1, 8, 1, false, overlayScan);
        if (messageFrame == 0) {
          screenGraphics.setClip(0, 0, 128, 160);
          screenGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          drawHudBars(0);

          messageFrame = 1000;
        }
        drawTile(screenGraphics, 2, 2, (frameCount & 0xF) > 7L ? 2 : 0, true);
        break;
      case 25:
        paintTiles(0, 0, 0, 8, 2, true, overlayScanOutlined);
        break;
      case 26:
        paintTiles(0, 0, 0, 8, 2, false, overlayScan);
        drawTile(screenGraphics, 1, 2, (frameCount & 0xF) > 7L ? 2 : 0, true);
        break;
      case 28:
        paintTiles(0, 0, 8, 0, 9, true, overlayScanOutlined);
        break;
      case 29:
        screenGraphics.setClip(columnX[0] - 2, rowY[0] - 2, 121, 33);
        screenGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setClip(0, 0, 128, 160);

        paintTiles(0, 0, 8, 0, 9, false, overlayScan);
        drawTile(screenGraphics, 0, 1, (frameCount & 0xF) > 7L ? 2 : 0, true);
      }

    }

    if ((tutorialStep != 3) && (tutorialStep != 12) && (dialogText != null))
    {
      // The hint message uses tutorialTopPanelId in states 9, 20, 25 and 26, and tutorialPanelId in
      // all other states. States 3 and 12 never show it.
      drawMessage(boardImage, null, tutorialFace, ((tutorialStep != 9) && (tutorialStep != 20) && (tutorialStep != 25) && (tutorialStep != 26) ? tutorialPanelId : tutorialTopPanelId));
    }
  }

  /**
   * Draws one cell showing value, then restores grid, then draws an X from pixel 1 to pixel 9
   * inside the cell. The X is drawn every frame when blink is false, and on two of every four
   * frames when blink is true.
   */
  public final void drawMarkedTile(int x, int y, int value, boolean blink)
  {
    grid[x][y] = (byte)value;
    drawTile(screenGraphics, x, y, givens[x][y] > 0 ? 1 : 2, true);

    grid[x][y] = (byte)givens[x][y];

    if (((frameCount & 3L) > 1L) || (!blink)) {
      short left = columnX[x];
      short top = rowY[y];
      screenGraphics.setColor(16711680);
      screenGraphics.drawLine(left + 9, top + 1, left + 1, top + 9);
      screenGraphics.drawLine(left + 1, top + 1, left + 9, top + 9);
    }
  }

  /**
   * The first call only allocates and seeds 50 particles, and it returns without drawing. Later
   * calls move the particles only while snowMoving is set, and redraw each one as a 5x5 square in a
   * random colour.
   */
  private static void drawSnow(Graphics graphics)
  {
    Random random = new Random();
    if (!snowReady)
    {
      particleX = new int[50];
      particleY = new int[50];
      particleFallSpeed = new int[50];
      particleDrift = new int[50];
      particleSpare = new byte[50];

      for (int i = 0; i < 50; i++) {
        particleX[i] = (random.nextInt() % 100 * 128 / 100);
        particleY[i] = (random.nextInt() % 100 * -60 / 100);
        particleFallSpeed[i] = (3 + randomBelow(100) * 3 / 100);
        particleDrift[i] = (1 + random.nextInt() % 100 * 4 / 100);
        particleDrift[i] = (random.nextInt() % 2);
        particleSpare[i] = ((byte)(random.nextInt() % 2));
      }

      snowReady = true;

      return;
    }
    if (snowMoving) {
      // windFrames counts down the frames until the drift changes. The new drift, windX, is redrawn
      // until it is nonzero, so it is always -1 or 1.
      if (windFrames > 1) {
        windFrames -= 1;
      } else {
        windFrames = (2 + random.nextInt() % 8);
        windX = random.nextInt() % 2;

        while (windX == 0) {
          windX = random.nextInt() % 2;
        }
      }
    }

    for (int i = 0; i < 50; i++) {
      if (snowMoving) {
        particleX[i] += particleDrift[i] + windX;
        // The modulo wraps each particle's y value at the 160-pixel screen height.
        particleY[i] = ((particleY[i] + particleFallSpeed[i]) % 160);
      }
      graphics.setColor(randomBelow(255), randomBelow(255), randomBelow(255));
      graphics.fillRect(particleX[i], particleY[i], 5, 5);
    }
  }

  /**
   * Shows a sequence of 14 text pages from strings[0..13], one page per 40-frame frameTimer
   * countdown. creditsPage starts at -1, so the first step shows page 0.
   */
  public final void drawCredits() {
    int index;
    if (!creditsStarted) {
      creditsPage = -1;
      creditsPageCount = 14;
      creditsStarted = true;
      frameTimer = 0L;
    }
    if (frameTimer == 0L) {
      frameTimer = 40L;
      creditsPage += 1;
      // Clearing pageLaidOut makes layoutScrollText lay out the new page again on its next call.
      pageLaidOut = false;
      if (creditsPage % creditsPageCount == 0) {
        frameTimer = 40L;
      }
    }
    index = creditsPage % creditsPageCount;
    String line = strings[index];

    if (index == 0) {
      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.setColor(palette[18]);
      screenGraphics.fillRect(0, 0, 128, 160);
      smallFont.drawMultilineText(screenGraphics, line, 64, 11, Graphics.HCENTER | Graphics.TOP);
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
    int lineStart = 0;
    int wordIndex = 0;
    int farthest = 0;

    int dir = reverse ? -1 : 1;
    
    if (!pageLaidOut)
    {
      letterChars = new char[200];
      letterTargetX = new int[200];
      letterY = new int[200];
      letterX = new int[200];
      
      wordIndex = 0;
      this.lineBounds[0] = 0;
      int k = 0;

      // '^' separates lines; record the start and end of each line's text
      while (k < body.length()) {
        char c = body.charAt(k);
        if (c == '^') {
          // A run of '^' characters counts as one line break, so empty lines add no entry to
          // lineBounds. They still move y.
          if (body.charAt(k - 1) != '^') {
            this.lineBounds[++wordIndex] = k; }
          if (body.charAt(k + 1) != '^') {
            this.lineBounds[++wordIndex] = (k + 1); }
          if (reverse) {
            // In reverse mode, y moves up one line height per '^', so the last line ends up at the
            // given y.
            y -= (smallFont.lineGap + (smallFont.height[0] & 0xFF));
          }

        }

        k++;
      }
      this.lineBounds[++wordIndex] = body.length();
      


      letterCount = 0;
      wordIndex = 0;

      for (k = 0; k < body.length(); k++) {
        char c = body.charAt(k);
        if (c == '^') {
          y += smallFont.lineGap + (smallFont.height[0] & 0xFF);
          lineStart = k + 1;
          if (body.charAt(k + 1) != '^')
            wordIndex++;
        }
        else if (c != ' ') {
          smallFont.measureText(body.substring(this.lineBounds[(2 * wordIndex)], this.lineBounds[(2 * wordIndex + 1)]));
          int lineWidth = SpriteSheet.textWidth;
          smallFont.measureText(body.substring(lineStart, k));
          // Forward letters sit at x plus the width of the line's text before them. Reverse
          // letters are moved left by the full line width, which right-aligns the line at x.
          letterTargetX[letterCount] = (x + (reverse ? SpriteSheet.textWidth - lineWidth : SpriteSheet.textWidth));

          letterY[letterCount] = y;
          letterChars[letterCount] = c;

          // Each letter starts 156, 312 or 468 pixels beyond its target, in the direction of
          // motion.
          letterX[letterCount] = (dir * 78 * 2 * (1 + randomBelow(3)) + letterTargetX[letterCount]);

          // leadLetterIndex records the letter that starts farthest away, so it is the last one to
          // settle.
          if ((letterX[letterCount] - farthest) * dir > 0) {
            farthest = letterX[letterCount];
            leadLetterIndex = letterCount;
          }
          letterCount += 1;
        }
      }
      pageLaidOut = true;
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
    // frameTimer counts down only once the lead letter has settled. Until then, lastInputTime keeps
    // being reset to playTime.
    if ((letterX[leadLetterIndex] - letterTargetX[leadLetterIndex] + (shift << 1)) * dir <= 0) {
      frameTimer -= 1L;
    } else
      lastInputTime = playTime;
    for (int k = 0; k < letterCount; k++)
    {

      int px = reverse ? minInt(letterX[k], letterTargetX[k]) : maxInt(letterX[k], letterTargetX[k]);

      // letters still moving show a random digit
      String label = (letterX[k] - letterTargetX[k] + (shift << 1)) * dir > 0 ? String.valueOf(randomBelow(10)) : String.valueOf(letterChars[k]);

      smallFont.drawText(screenGraphics, label, px, letterY[k], Graphics.TOP | Graphics.LEFT);
      letterX[k] = (reverse ? minInt(letterX[k] - shift, letterTargetX[k] - (shift << 1)) : maxInt(letterX[k] - shift, letterTargetX[k] - (shift << 1)));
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
    if ((canPause) && (gameMode == 7))
      drawFooter(screenGraphics);
  }

  /**
   * The flag is ignored; the whole job is done by drawGrid.
   */
  public final void drawGrid(Graphics graphics, boolean flag) {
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
      input.close();
    }
    catch (Exception ex) {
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
    catch (Exception ex) {
    }
  }

  public final void stopMusic() {
    if (musicPlayers == null) {
      return;
    }
    for (int i = 0; i < musicPlayers.length; i++){
      if (musicPlayers[i] != null)
        try { musicPlayers[i].stop(); musicPlayers[i].deallocate();
        } catch (Exception ex) {
        }
    }
  }

  public final void releaseMusic(int index) {
    try {
      if ((index < 0) || (musicPlayers[index] == null)) return;
      stopMusic();
    }
    catch (Exception ex) {
    }
  }

  public final boolean isPlayerReady(int index) {
    try {
      // True only while the track is playing. A null or out-of-range index falls into the catch
      // and returns false.
      if (musicPlayers[index].getState() != Player.STARTED) return false; return true;
    }
    catch (Exception ex) {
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
