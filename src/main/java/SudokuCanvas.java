/*
 * Runs a Sudoku board: it reads puzzle records from bundled resources, scrambles them by a puzzle
 * number, reveals extra cells according to level, and tracks the player's digits, notes and
 * clashes. initGrids must run first to allocate the boards. loadPuzzle then fills cellNotes with
 * the solution and cellValues and grid with the starting position. setCellValue is the edit path:
 * it keeps emptyCount and moves current, flags clashing cells in the bonusCounts bit set and the
 * buffer error list, and queues touched cells in cellBuffer. Level 4 adds both diagonals as extra
 * units in every check.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class SudokuCanvas extends GameCanvas implements Runnable {

	/**
	 * Givens of the current puzzle plus cells revealed by loadPuzzle; 0 marks a cell the player
	 * must fill, and setCellValue zeroes an entry when it wipes a cell.
	 */
	public int[][] cellValues;
	/**
	 * Puzzle number: below 129600 for ordinary levels, where the last two decimal digits pick the
	 * record and the rest drives applyRandomSymmetry; level 4 stores 129600 plus its record index.
	 */
	public int score = 0;
	/**
	 * loadPuzzle fills this with the full solution, so setCellValue compares against it to decide
	 * whether a placed digit is correct.
	 */
	public int[][] cellNotes;
	/**
	 * Count of cells whose grid entry does not equal the solution; setCellValue lowers it when the
	 * right digit goes in and raises it when a right digit is replaced.
	 */
	public int emptyCount = 0;
	/**
	 * Count of cells without a positive digit in grid, kept in step by setCellValue and
	 * updateNote.
	 */
	public int moves;
	public int level = 1;
	/**
	 * The player's board: a positive entry is a placed digit, zero is blank, and a negative entry
	 * packs notes as decimal digits (see updateNote).
	 */
	public short[][] grid;
	// Bit set of the 81 cells that are currently in conflict
	public static int[] bonusCounts = { 0x0, 0x0, 0x0 };
	/**
	 * Error list of up to 81 pairs: byte 2n holds a cell index (col*9+row) and byte 2n+1 is set to
	 * 26 by addError; cursorRow holds the pair count.
	 */
	public byte[] buffer = new byte[162];
	/**
	 * Used as the number of pairs in buffer, not as a board coordinate.
	 */
	public int cursorRow;
	/**
	 * Queue of cell indices (row + col*9) touched by the latest edits; cursorCol is its length.
	 */
	public byte[] cellBuffer = new byte[81];
	/**
	 * Length of cellBuffer; setCellValue resets it to 1 when it wipes a cell.
	 */
	public int cursorCol;
	/**
	 * Scale factors for the four note positions packed into a negative grid entry.
	 */
	public static final int[] powersOfTen = { 1, 10, 100, 1000 };
	/**
	 * Set true by setCellValue when a placed digit clashed with a peer, false otherwise.
	 */
	public static boolean hintsEnabled;
	/**
	 * Cell chosen by findHintCell as row*9+col, or -1 when there is no blank cell.
	 */
	public byte pendingAction = -1;
	/**
	 * Smallest candidate count seen by findHintCell; it stays 90 when no blank cell was scored.
	 */
	public byte hintScore;

	public static final int[] palette = { 0xFFFFFF, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505,
			8355711, 0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329,
			1074035, 11912580, 14548992, 2398040, 1074326, 12044388 };

	public static long frameCount;
	public static int animFrame3;
	private static long startTime = 0L;

	private static boolean paused = false;
	public boolean hasHint2;
	public boolean cursorVisible;
	public boolean dirtyCells;
	public boolean running = true;
	public static long durationLimit = 120000L;
	public static int stepCount = 10;
	public static int stepLimit = 30;
	public static long timeMark;
	public static long elapsedTime;
	public static long lastTime;
	public static long pauseTime;
	public static boolean timerStarted = false;
	public static boolean optionEnabled;
	private int[][] cellMarks;
	public static String[] texts;
	public static String[] langCodes;
	public int posX;
	public int posY;
	public static int screenX;
	public static int screenY;
	public static int offsetX;
	public static int offsetY;
	public static boolean menuOpen;
	private int menuIndex;
	public static int menuTop;
	public static int menuHeight;
	public static int menuStep;
	public int boardLeft;
	public int boardTop;
	public static Graphics bufferGraphics;
	public static Image bufferImage;
	public static Graphics backGraphics;
	public Image boardImage;
	public Image digitsImage;
	public static int cellSize;
	public static int fontHeight;
	public static int fontWidth;
	public int[] rowOffsets;
	public int[] colOffsets;
	public int[] digitWidths;
	public int[] digitHeights;
	public int[] glyphX;
	public int[] glyphY;
	public int[] glyphWidths;
	public byte selectedDigit;
	public byte noteDigit;
	public static byte inputMode;
	public byte editMode;
	public static ImageStrip titleStrip;
	public static ImageStrip logoStrip;
	public static ImageStrip digitStrip;
	public static ImageStrip noteStrip;
	public static ImageStrip cursorStrip;
	public static TextPanel menuPanel;
	public static ImageStrip iconStrip;
	public static TextPanel dialogPanel;
	public String titleText;
	public String messageText;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean firePressed;
	public static boolean starPressed;
	public static boolean poundPressed;
	public static boolean leftSoftPressed;
	public static boolean rightSoftPressed;
	public static boolean clearPressed;
	public static int pointerX;
	public static int pointerY;
	public static long pressTime;
	public static long releaseTime;
	public static boolean dragging;
	public static final int[] keyActions;
	public static int[] layoutData;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogLines;
	public static boolean showTimer;
	public boolean showNotes;
	public static boolean vibrationOn;
	public static boolean autoNotes;
	public String timeText;
	public String levelText;
	public String[] menuItems;
	public String[] helpLines;
	public boolean solved;
	public boolean gameOver;
	public int scrollPos;
	public int scrollMax;
	public int scrollStep;
	public short[][] savedGrid;
	public short[][] undoGrid;
	public static int screenWidth;
	public static int screenHeight;
	public static int halfWidth;
	public static int halfHeight;
	public int helpPage;
	public byte markX;
	public byte markY;
	public int animStep;
	public int animX;
	public int animY;
	public byte animDigit;
	public short[] undoCells;
	public short[] undoValues;
	public static int undoCount;
	public int undoIndex;
	public static int bestTime;
	public static int gamesWon;
	public static long totalTime;
	public int frameTick;
	public int[] highlight;
	public int highlightRow;
	public int highlightCol;
	public boolean highlightOn;
	public boolean blinkOn;
	public static final int[] textIndexMap;
	public boolean keyRepeat;
	public boolean keyHeld;
	public static int heldKey;
	public static int repeatDelay;
	public static boolean touchEnabled;
	public boolean confirmShown;
	public int popupX;
	public int popupY;
	public int popupWidth;
	public int popupHeight;
	public int popupSelection;
	public String popupText;
	public int popupTimer;
	public static long lastKeyTime;
	public static final int[] levelWeights;
	public static int alignLeft;
	public static int alignCenter;
	public static int alignRight;
	public static int fontStyle;
	public static int stateTitle;
	public static int stateMenu;
	public static int stateGame;
	public static int stateOptions;
	public static int stateHelp;
	public static int stateRecords;
	public boolean menuDirty;
	public static int[] colorScheme;
	public static ImageStrip backgroundStrip;
	public static ImageStrip frameStrip;
	public static boolean resourcesLoaded;
	public static int soundMode;
	public static int soundOff;
	public static int soundClick;
	public static int soundWin;
	public static int soundError;
	public long startMillis;
	private static int[] charOffsets;
	private static int[] charWidths;
	private static int[] charRows;
	private static int[] charCodes;
	private static byte[] fontData;
	private static int fontHeightPx;
	private static int fontSpacing;
	private static boolean fontLoaded;
	public static boolean firstRun;
	public static char[] charBuffer;
	public static int[] recordTimes;
	public static int[] recordLevels;
	public static int[] recordDates;
	public static int recordCount;
	public static int recordIndex;
	public boolean newRecord;
	public boolean recordShown;
	public static long gameStartTime;
	public static long gamePauseTime;
	public int[] lineBreaks;
	public static int textX;
	public static int textY;
	public static int textWidth;
	private static Player[] players;
	public static Random random;

	static {
		boolean[] initialFlags = { false, false, false, false };
		langCodes = new String[]{"en", "ru"};
		screenX = 0;
		screenY = 0;
		offsetX = 0;
		offsetY = 0;
		menuStep = 1;
		cellSize = 15;
		inputMode = 0;
		leftPressed = false;
		dragging = false;
		keyActions = new int[]{5, 0, 0, 0, 1, 0, 2, 0, 3, 0};
		layoutData = new int[]{0, 2, 173, 174, 10, 6701, 11310, 9282, 59, 49, 47, 48, 50, 106, 65, 6, 63, 143, 131,
				13614, 136, 42, 3, 51, 52, 53, 1029, 54, 65591, 131128, 196665, 262202, 3, 60, 61, 62, 132097,
				637534274, 5, 54, 55, 56, 57, 58, 66568, 431, 15428, 15939, 21888, 23462, 24746, 18268, 136, 200454,
				63, 15428, 15939, 21888, 23462, 24746, 76801, 536871039, 142337, 1073741949, 6, 84, 84, 84, 84, 84,
				84, 404482, 93, 19038, 83713, 1275068521, 7, 1, 1, 1, 1, 1, 1, 1, 0, 207873, 1459617918, 3, 129, 129,
				129, 273409, 1560281259, 2, 137, 138, 338945, 1560281260, 0, 0};
		showTimer = true;
		vibrationOn = true;
		autoNotes = false;
		textIndexMap = new int[]{0, 1, 2, -1, 3, 4, 5, 6, 7, 8, 9, 10, -1, 11, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20,
				21, 22, 23, 24, 25, 26, 27, 28, 29, 10014, -1, 31, 10272, -1, 41, 148, 33, 148, 34, -1, 35, 36, 37, 38};
		touchEnabled = false;
		levelWeights = new int[]{2, 1, 1, 2, 1, 1, 2, 1, 1, 2};
		alignLeft = 0;
		alignCenter = 1;
		alignRight = 2;
		fontStyle = 1;
		stateTitle = 0;
		stateMenu = 1;
		stateGame = 2;
		stateOptions = 3;
		stateHelp = 4;
		stateRecords = 5;
		colorScheme = new int[]{12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159, 15576159,
				14927682, 14869595, 10919935, 16050276, 14536535};
		backgroundStrip = null;
		frameStrip = null;
		resourcesLoaded = false;
		soundMode = 0;
		soundOff = 0;
		soundClick = 1;
		soundWin = 2;
		soundError = 3;
		fontLoaded = false;
		firstRun = true;
		players = new Player[6];
		random = new Random();
	}

	/**
	 * Allocates the three 9x9 boards and clears the conflict bits; loadPuzzle writes into these
	 * arrays without allocating them, so this must run first.
	 */
	public final void initGrids() {
		System.gc();
		cellValues = new int[9][9];
		cellNotes = new int[9][9];
		grid = new short[9][9];
		int[] bonusA = bonusCounts;
		int[] bonusB = bonusCounts;
		bonusCounts[2] = 0;
		bonusB[1] = 0;
		bonusA[0] = 0;
	}

	/**
	 * Sets or clears one cell's conflict bit: index col*9+row picks word index/32 and bit
	 * index%32, e.g. row 4, col 5 gives 49, word 1, bit 17. Clearing ANDs with the complement that
	 * XOR with all ones produces.
	 */
	public static final void setFixedBit(int row, int col, boolean set) {
		int index = col * 9 + row;
		if (set) {
			bonusCounts[index / 32] |= 1 << index % 32;
			return;
		}
		bonusCounts[(index / 32)] &= (1 << index % 32 ^ 0xFFFFFFFF);
	}

	// Reads one 81-byte puzzle record; negative bytes mark cells hidden from the player
	public final short[][] readPuzzleFile(int index, int source) {
		try {
			short[][] cells = new short[9][9];
			int offset = 0;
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
					cells[col][row] = (short) data[row * 9 + col];
				}
			}
			return cells;
		} catch (Exception e) {
			return (short[][]) null;
		}
	}

	/**
	 * Levels 6 and up load nothing and leave all 81 cells counted as empty; a failed load is
	 * caught and printed.
	 */
	public final void loadPuzzle(int level) {

		this.level = level;
		moves = 81;
		this.emptyCount = 81;
		if (level >= 6)
			return;
		score = 0;
		try {
			int index;
			// Level 4 takes a record from randomBelow(50) in the alternate file and sets score
			// above the regular range; level 5 always uses record 100 with score 0; other levels
			// draw a puzzle number whose last two digits choose the record.
			if (level == 4) {
				index = randomBelow(50);
				score = 129600 + index;
			} else if (level == 5) {
				index = 100;
			} else {
				score = randomBelow(129600);
				index = score % 100;
			}

			short[][] v = readPuzzleFile(index, level == 4 ? 1 : 0);

			emptyCount = 0;
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					cellNotes[col][row] = v[col][row];
					// A non-negative byte is a given; a negative byte is a hidden cell whose low
					// five bits hold its solution digit, e.g. -27 & 31 = 5.
					if (cellNotes[col][row] >= 0) {
						cellValues[col][row] = cellNotes[col][row];
					} else {
						cellNotes[col][row] &= 31;
						cellValues[col][row] = 0;
						emptyCount++;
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
					grid[col][row] = (short) (byte) cellValues[col][row];
				}
			}

			// Levels 2 and 3 reveal three extra cells; levels 0 and 1 reveal enough to bring the
			// givens near 43 or 33. For example, 26 givens on level 1 gives a count of 7 minus
			// randomBelow(3).
			if (this.level == 0 || this.level == 1 || this.level == 2 || this.level == 3) {
				int count;
				int row = 0;
				if (this.level == 2 || this.level == 3) {
					count = 3;
				} else {
					count = ((this.level == 1 ? 33 : 43) - (81 - this.emptyCount) - randomBelow(3));
				}
				// Reveal extra random cells from the solution
				for (int k = 0; k < count; k++) {
					// Draws flat indices until it hits a cell with no value; index n maps to
					// [n/9][n%9].
					do {
						row = randomBelow(81);
					} while (cellValues[row / 9][row % 9] != 0);
					cellValues[row / 9][row % 9] = cellNotes[row / 9][row % 9];
					grid[row / 9][row % 9] = (short) (byte) cellValues[row / 9][row % 9];
				}
				this.emptyCount -= count;
			}
			// After loading, every non-given cell is both unsolved and unfilled, so the two
			// counters start equal.
			moves = this.emptyCount;
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Derives band, stack, row and column swaps from the puzzle number
	public final void applyRandomSymmetry() {
		int rest;
		int rowBand = (rest = score / 100) % 6;
		swapRowBands(0, rowBand % 3);
		if (rowBand / 2 == 1) {
			swapRowBands(1, 2);
		}
		int rest2;
		int stack = (rest2 = rest / 6) % 6;
		swapColumnStacks(0, stack % 3);
		if (stack / 3 == 1) {
			swapColumnStacks(1, 2);
		}
		int rest3;
		int band;
		int useRows = (band = (rest3 = rest2 / 6) % 6) < 3 ? 1 : 0;
		int group = band < 3 ? band : band - 3;
		int rest4;
		int sub = (rest4 = rest3 / 6) % 6;
		if (useRows != 0) {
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
		tmp = cellValues[rowA];
		cellValues[rowA] = cellValues[rowB];
		cellValues[rowB] = tmp;
		tmp = cellNotes[rowA];
		cellNotes[rowA] = cellNotes[rowB];
		cellNotes[rowB] = tmp;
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
			t = cellValues[row][colA];
			cellValues[row][colA] = cellValues[row][colB];
			cellValues[row][colB] = t;
			t = cellNotes[row][colA];
			cellNotes[row][colA] = cellNotes[row][colB];
			cellNotes[row][colB] = t;
		}
	}

	/**
	 * Swaps the three first-index lines of block i with those of block j, e.g. i=0, j=2 swaps 0
	 * with 6, 1 with 7 and 2 with 8.
	 */
	public final void swapRowBands(int i, int j) {
		if (i == j) {
			return;
		}
		for (int k = 0; k < 3; k++) {
			swapRows(i * 3 + k, j * 3 + k);
		}
	}

	public final void swapColumnStacks(int i, int j) {
		if (i == j) {
			return;
		}
		for (int k = 0; k < 3; k++) {
			swapColumns(i * 3 + k, j * 3 + k);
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
				} else if (grid[8 - k][k] > 0 && row == 8 - col && row != 8 - k) {
					allowed[grid[8 - k][k]] = 0;
				}
			}
		}
		// Index 0 is forced back to 1, so clearing the cell is always allowed.
		allowed[0] = 1;
		return allowed;
	}

	// Notes are kept as a negative number, one decimal digit per note position
	public final void updateNote(int row, int col, int k, int newk) {
		// Replaces the note at position newk with k: adding the old digit times 10^newk removes
		// it, then subtracting k writes the new one. Example: -35 holds 5 at position 0 and 3 at
		// position 1; updateNote(r,c,7,0) reads 5, goes to -30, then -37. A placed digit 5 reads
		// as -5, becomes 0 and then -7, so a digit turns into notes and moves goes back up.
		int digit = getNoteDigit(row, col, newk);
		if (grid[row][col] > 0) {
			moves += 1;
		}
		if (digit != k) {
			grid[row][col] += digit * powersOfTen[newk];
		}
		grid[row][col] -= k * powersOfTen[newk];
	}

	public final int getNoteDigit(int i, int j, int k) {
		// Negating the entry gives the packed notes, e.g. -35 with k=1 gives 35/10 = 3, then 3%10
		// = 3.
		int value = -grid[i][j];
		if (k > 0) {
			value /= powersOfTen[k];
		}
		return value % 10;
	}

	public final void setCellValue(int row, int col, int value) {
		// Wiping a cell that holds notes, or whose cellValues entry is negative, skips all
		// conflict work and restarts the redraw queue with just that cell.
		if ((value == 0) && ((grid[row][col] < 0) || (cellValues[row][col] < 0))) {
			grid[row][col] = 0;
			cellValues[row][col] = 0;
			cellBuffer[0] = ((byte) (row + col * 9));
			cursorCol = 1;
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
		// emptyCount tracks correctness against the solution, while moves tracks whether the cell
		// holds any positive digit.
		if (value == cellNotes[row][col]) {
			emptyCount -= 1;
		} else if (grid[row][col] == cellNotes[row][col]) {
			emptyCount += 1;
		}
		if ((value > 0) && (grid[row][col] <= 0)) {
			moves -= 1;
		} else if ((value <= 0) && (grid[row][col] > 0)) {
			moves += 1;
		}
		// When clearing, value2 is the digit being removed, read before grid is zeroed so the cell
		// does not match itself in the scan; when placing, the cell still holds its old
		// non-positive entry during the scan.
		boolean selfOnly = value == 0;
		int value2 = value == 0 ? grid[row][col] : value;
		if (value == 0) {
			grid[row][col] = 0;
		}
		int flag = 0;
		// Every peer holding value2 goes to checkConflicts: on a place it is flagged, on a clear
		// it is rechecked and may be unflagged. flag records whether any peer matched.
		for (int k = 0; k < 9; k++) {
			int row2 = 3 * (row / 3) + k % 3;
			int col2 = 3 * (col / 3) + k / 3;
			if (grid[k][col] == value2) {
				checkConflicts(k, col, selfOnly);
				flag = 1;
			}
			if (grid[row][k] == value2) {
				checkConflicts(row, k, selfOnly);
				flag = 1;
			}
			if ((grid[row2][col2] == value2) && (row2 != row) && (col2 != col)) {
				checkConflicts(row2, col2, selfOnly);
				flag = 1;
			}
			// On level 4 the main diagonal and the anti-diagonal count as units when the cell lies
			// on them.
			if (level == 4) {
				if ((row == col) && (grid[k][k] == value2)) {
					checkConflicts(k, k, selfOnly);
					flag = 1;
				}
				if ((8 - row == col) && (grid[(8 - k)][k] == value2)) {
					checkConflicts(8 - k, k, selfOnly);
					flag = 1;
				}
			}
		}
		grid[row][col] = ((short) (byte) value);
		// A clash marks this cell in both the bit set and the error list; otherwise the cell is
		// only queued for redraw.
		if ((flag != 0) && (!selfOnly)) {
			hintsEnabled = true;
			addError(row, col);
			setFixedBit(row, col, true);
		} else {
			cellBuffer[(this.cursorCol++)] = ((byte) (row + col * 9));
			hintsEnabled = false;
		}
		// A cleared cell loses its own conflict bit and all of its error list entries.
		if (selfOnly) {
			setFixedBit(row, col, false);
			for (int slot = 0; slot < cursorRow; slot++) {
				if (row + col * 9 == buffer[(slot * 2)]) {
					removeError(slot);
				}
			}
		}
	}

	/**
	 * With flag false the cell is simply marked as clashing. With flag true the loop looks for
	 * another equal cell in the row, column, box and, on level 4, the diagonals; it breaks on the
	 * first match, so only k reaching 9 clears the bit. Either way the cell is queued for redraw
	 * and its error list entries are dropped.
	 */
	public final void checkConflicts(int row, int col, boolean flag) {
		if (flag) {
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
				setFixedBit(row, col, false);
			}
			cellBuffer[(this.cursorCol++)] = ((byte) (row + col * 9));
			for (int slot = 0; slot < cursorRow; slot++) {
				if (row + col * 9 == buffer[(slot * 2)]) {
					removeError(slot);
				}
			}
			return;
		}
		setFixedBit(row, col, true);
		addError(row, col);
	}

	/**
	 * A cell index already in the list only has its second byte set back to 26, so no cell appears
	 * twice.
	 */
	public final void addError(int row, int col) {
		if (cursorRow <= 81) {
			int index = col * 9 + row;
			for (int slot = 0; slot < cursorRow; slot++) {
				if (buffer[(slot * 2)] == index) {
					buffer[(slot * 2 + 1)] = 26;
					return;
				}
			}
			buffer[(cursorRow * 2)] = ((byte) index);
			buffer[(cursorRow * 2 + 1)] = 26;
			cursorRow += 1;
		}
	}

	/**
	 * Copies the last pair into the freed slot, so the call takes constant time but does not keep
	 * order.
	 */
	public final void removeError(int slot) {
		cursorRow -= 1;
		buffer[(slot * 2)] = buffer[(cursorRow * 2)];
		buffer[(slot * 2 + 1)] = buffer[(cursorRow * 2 + 1)];
	}

	/**
	 * Zeroes all boards when they exist, clears the conflict bits and empties the redraw queue,
	 * error list and both counters; before initGrids has run, only the counters and bits are
	 * reset.
	 */
	public final void resetBoard() {
		if (cellValues != null) {
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					cellNotes[row][col] = 0;
					cellValues[row][col] = 0;
					grid[row][col] = 0;
				}
			}
		}
		int[] bonusA = bonusCounts;
		int[] bonusB = bonusCounts;
		bonusCounts[2] = 0;
		bonusB[1] = 0;
		bonusA[0] = 0;
		cursorCol = 0;
		cursorRow = 0;
		emptyCount = 0;
		moves = 0;
	}

	// Picks the empty cell with the fewest candidates
	public final void findHintCell() {
		// Only cells whose grid entry is exactly 0 are scored by candidateCount; digits and notes
		// get 90, which never beats the starting hintScore. The strict < keeps the first cell in
		// scan order on ties, and costs is local and discarded.
		byte[][] costs = new byte[9][9];
		pendingAction = -1;
		hintScore = 90;
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				if (grid[row][col] == 0) {
					costs[row][col] = candidateCount(row, col);
					if (costs[row][col] < hintScore) {
						hintScore = costs[row][col];
						pendingAction = (byte) (row * 9 + col);
					}
				} else {
					costs[row][col] = 90;
				}
			}
		}

	}

}
