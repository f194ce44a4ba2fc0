/*
 * Runs a game canvas on its own thread: run() loops about every 100 ms, bumping a frame counter
 * and forcing a synchronous repaint, while paint() turns buffered key bits into per-frame presses
 * and then drives processState() and handleSoftKeys(). The platform key callbacks only write bit
 * masks into static fields, which handleKeyPress() reads once per frame. hideNotify() and
 * showNotify() suspend and resume drawing, clear held keys and shift the play clock so the time
 * away is not counted. The class also loads per-language text pages, fonts and backgrounds, and
 * scores grid cells by how many digits remain open to them.
 */
import com.mbizglobal.MoMIDlet;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SudokuCanvas extends GameCanvas implements Runnable {
	public int[][] cellMarks;
	public int selection;
	public int gameType = 1;
	public short[][] grid;
	public static int[] fixedCellBits = {0, 0, 0};
	public byte[] cellData = new byte[162];
	public int currentLevel;
	public int currentPuzzle;
	public static boolean optionFlag;
	public byte selectedDigit = -1;
	public static final int[] COLORS = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
			6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
			14548992, 2398040, 1074326, 12044388};
	public static long elapsedTime;
	public static int idleTicks;
	private static long alarmCounter = 0L;
	private static boolean startupDone = false;
	public static long timer3 = 120000L;
	public static int baseSpeed = 10;
	public static int baseDelay = 30;
	public static long timeFromAlarm;
	public static long lastTickTime;
	public static long elapstime;
	public static long pauseDuration;
	public static boolean hasPainted = false;
	public static boolean reserve1;
	private int[][] hintCosts;
	public static String[] textCache;
	public static String[] langCodes;
	public int timer;
	public int cursorY2;
	public static int keysPressed;
	public static int downKeys;
	public static int releasedKeys2;
	public static int hasLongPressed;
	public static boolean keyUp;
	private int alarmCounter2;
	public static int state;
	public int stateTimer;
	public static Graphics graphics2;
	public int[] bestTimes;
	public int[] attempts;
	public int[] bestScores;
	public int[] percentBests;
	public int[] lastRatings;
	public int[] lastPercents;
	public int[] lastPScores;
	public byte dirX;
	public byte blinkPhase;
	public byte dirMode;
	public static SpriteSheet textArial;
	public static SpriteSheet textArialReg;
	public static SpriteSheet textArialBold;
	public static boolean dirtyFlag;
	public static boolean reserve;
	public static boolean hasSavedRecord;
	public static boolean languageUnset;
	public static boolean hasUnfinishedLevel;
	public static int language;
	public static int optionIndex;
	public String keyText;
	public String footerString;
	public boolean dirty;
	public boolean backdropDirty;
	public int currentScreen;
	public int currentSub;
	public static int animFrame;
	public static int animStep;
	public int selectedCell;
	public short[] columnX;
	public short[] rowY;
	public static int timerHold;
	public static long timeFromAlarm2;
	public int hintCount;
	public int[] numbersLeft;
	public int maxMoves;
	public int correctCount;
	public boolean isFilled;
	public boolean cellChanged;
	public int timeBonus;
	public int[] undoBuffer;
	public static int currentSound;
	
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
			if (grid[n][y] > 0 && n != x && !isFlaggedEmpty(n, y)) {
				used[grid[n][y]] = 1;
				rowCount++;
			}
			if (grid[x][n] > 0 && n != y && !isFlaggedEmpty(x, n)) {
				used[grid[x][n]] = 1;
				colCount++;
			}
			if (grid[boxX + n % 3][boxY + n / 3] > 0 && (boxX + n % 3 != x || boxY + n / 3 != y)
					&& !isFlaggedEmpty(boxX + n % 3, boxY + n / 3)) {
				used[grid[boxX + n % 3][boxY + n / 3]] = 1;
				boxCount++;
			}
			// Diagonal cells only mark digits as used; they never add to the row, column or box
			// counts.
			if (gameType == 4) {	// Diagonals count as well
				if (grid[n][n] > 0 && x == y && n != x && !isFlaggedEmpty(n, n)) {
					used[grid[n][n]] = 1;
				} else if (grid[8 - n][n] > 0 && x == 8 - y && x != 8 - n && !isFlaggedEmpty(8 - n, n)) {
					used[grid[8 - n][n]] = 1;
				}
			}
		}
		// Score is 9 plus 9 for each digit still open, minus the largest of the three counts, so
		// it stays within 1 to 90 and fits a byte. Example: 6 open digits, row 2, column 3, box 1
		// gives 9 + 54 - 3 = 60.
		byte score = 9;
		for (int n = 1; n < 10; n++) {
			if (used[n] == 0) {
				score += 9;
			}
		}
		if (rowCount < colCount) {
			rowCount = colCount;
		}
		if (rowCount < boxCount) {
			rowCount = boxCount;
		}
		return (byte) (score - rowCount);
	}
	
	public final boolean isFlaggedEmpty(int x, int y) {
		// Cells are numbered 0 to 80 row by row and spread over three 32-bit words; x=4, y=8 gives
		// 76, which is word 2, bit 12.
		int bit = y * 9 + x;
		if ((fixedCellBits[bit / 32] & 1 << bit % 32) != 0 && cellMarks[x][y] == 0) {
			return true;
		}
		return false;
	}
	
	public SudokuCanvas() {
		// Passing false keeps keyPressed and the other key callbacks active, and those callbacks
		// are the only input path here.
		super(false);
		new Object();
		
		hintCosts = new int[][] {{128, 512, 512, 512, 512}, {2048, 2048, 2048, 4096, 4096, 4096}, {32768, 32768, 8192}};
		
		timer = -1;
		cursorY2= -2;
		
		stateTimer = 0;
		
		bestTimes = new int[5];
		attempts = new int[5];
		bestScores = new int[5];
		percentBests = new int[5];
		lastRatings = new int[5];
		lastPercents = new int[5];
		lastPScores = new int[5];
		
		dirX = 0;
		blinkPhase = 0;
		dirMode = 0;
		
		keyText = new String();
		footerString = new String();
		dirty = true; // Repaint flag
		
		currentScreen = -1;
		currentSub = -1;
		
		columnX = new short[9];
		rowY = new short[9];
		
		hintCount = 0;	// Used hints
		numbersLeft = new int[] {0, 0, 0};
		maxMoves = 0;
		correctCount = 0;
		isFilled = false;
		cellChanged = false;
		timeBonus = 0;
		
		undoBuffer = new int[20];
		
		setFullScreenMode(true);
		loadRecord(0);
		loadRecord(1);
		stateTimer = -20;
		// The stored language is shifted down by one, so a stored 0 becomes -1 and marks it unset;
		// loadTextPage later treats -1 as 0.
		language--;
		languageUnset = (language < 0);
		hasSave();
		initGrids();
	}
	
	public final void run() {
		Display.getDisplay(GloftPSDK.instance).setCurrent(this);
		
		timeFromAlarm = System.currentTimeMillis();
		state = 1;
		alarmCounter = 0L;
		
		try { 
			while(state != -1) {
				// Play time builds up in timeFromAlarm2 from the previous frame's start, and only
				// while in states 7 or 16 with no hold and the canvas not hidden.
				if((state == 7 || state == 16) && timerHold == 0 && !reserve1) {
					timeFromAlarm2 += System.currentTimeMillis() - timeFromAlarm;
				}
				timeFromAlarm = System.currentTimeMillis();	// Measure time
				elapsedTime++;
				repaint();
				serviceRepaints();	// Force painting immediately
				if(((MoMIDlet) GloftPSDK.instance).getGameMode() != 1 && state == 7 && !reserve1) {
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
					while(System.currentTimeMillis() - timeFromAlarm < 100L) {
						Thread.yield();
					}
				} catch(Exception exception) {}
			}
		} catch(Exception exception1) {
			exception1.printStackTrace();
		}
		// Resources are released only on a normal exit with state -1; after an exception the loop
		// ends but quit() is still called.
		if (state == -1) {
			releaseResources();
			Display.getDisplay(GloftPSDK.instance).setCurrent(null);
		}
		GloftPSDK.quit();
	}
	
	public final void paint(Graphics graphics) {	// Paint on screen
		pauseDuration = System.currentTimeMillis() - elapstime;
		// A gap of more than 2000 ms between paints in states above 4, except 6, is handled as a
		// missed suspend, running the hide and show steps here; showNotify clears reserve1 again,
		// so this paint goes on.
		if((pauseDuration > 2000L) && (state > 4) && (state != 6) && hasPainted) {
			hideNotify();
			showNotify();
		}
		elapstime = System.currentTimeMillis();
		hasPainted = true;
		if(reserve1) {
			return;
		}
		graphics2 = graphics;
		handleKeyPress();
		// After a resume, keyUp skips the first frame; handleKeyPress copies the held keys into
		// keysPressed meanwhile, so keys held across the resume do not count as new presses.
		if(keyUp) {
			return;
		}
		processState();
		handleSoftKeys();
	}
	
	public final void hideNotify() {
		hasPainted = false;
		reserve1 = true;
		// Clears key masks so a key held while hidden does not fire when drawing resumes.
		downKeys = 0;
		releasedKeys2 = 0;
		if(reserve && currentSound >= 0) {
			releaseMusic(currentSound);
		}
	}
	
	public final void showNotify() {
		hasPainted = false;
		dirty = true;
		backdropDirty = true;
		reserve1 = false;
		idleTicks = 0;
		keyUp = true;
		if(state == 14 && stateTimer > 1) {
			dirtyFlag = true;
		}
		timeFromAlarm = System.currentTimeMillis();
		if((state == 7 || state == 16) && timerHold == 0) {
			// Takes the last measured paint gap back off the play clock, so time spent hidden is
			// not counted.
			timeFromAlarm2 -= pauseDuration;
		}
		downKeys = 0;
		releasedKeys2 = 0;
		// Resuming mid-game with a saved record, or in state 19 with an unfinished level, goes to
		// state 10.
		if(state == 7 && hasSavedRecord || state == 19 && hasUnfinishedLevel) {
			handleKey(15);
			setState(10);
		}
	}
	
	public static final void clearTextCache() {	// Free memory
		if (textCache != null) {
			for (int i = textCache.length - 1; i >= 0; i--) {
				textCache[i] = null;
			}
			textCache = null;
			System.gc();
			Thread.yield();
		}
	}
	
	public final int loadTextPage(int id) {	// Load game string resources according to language
		// The page id and language of the last load are kept in timer and cursorY2; their starting
		// values of -1 and -2 can never match a real load, so the first call always reads.
		if (this.timer == id && cursorY2 == language) {	// Prevent reloading data
			return -1;
		}
		this.timer = id;
		cursorY2 = language;
		try {
			textCache = null;
			System.gc();
			if(language == -1) {
				language = 0;
			}
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().
				append("/t_").append(langCodes[language]).append(id).append(".dat").toString()));
			clearTextCache();
			int m = dis.read() & 0xff;
			textCache = new String[m];
			for(int i = 0; i < m; i++) {
				textCache[i] = dis.readUTF();
			}
			dis.close();
		} catch(Exception exception) {}	// Suppress any kind of errors
		int indexOfJ; // Modify version string
		if(id == 1 && ((indexOfJ = textCache[0].indexOf("#")) >= 0)) {
			textCache[0] = new StringBuffer().append(textCache[0].substring(0, indexOfJ)).append(
					"5.7.1").append(textCache[0].substring(indexOfJ + 1)).toString();
		}
		return 0;
	}
	
	public final void loadFonts() {	// Load fonts according to language
		// The old sheets are dropped and collected before new ones are built, so two sets are not
		// held in memory together.
		textArial = null;
		textArialBold = null;
		textArialReg = null;
		System.gc();
		textArial = new SpriteSheet();
		// Language 0 uses the base font files; every other language uses the _ru set.
		if(language == 0) {
			textArial.loadFont("/font_02", false);
		} else {
			textArial.loadFont("/font_02_ru", false);
		}
		textArial.resetImages(2);
		textArial.setImageId(0, 0);
		textArial.setImageId(1, 8);
		textArial.loadImage(-1, 0, -1, -1);
		textArial.lineGap = -1;
		textArialBold = new SpriteSheet();
		if(language == 0) {
			textArialBold.loadFont("/font_03", false);
		} else {
			textArialBold.loadFont("/font_03_ru", false);
		}
		if(null != textArialBold) {
			textArialBold.resetImages(2);
			textArialBold.setImageId(1, 8);
			textArialBold.setImageId(0, 11);
			textArialBold.loadImage(-1, 0, -1, -1);
		}
		textArialReg = new SpriteSheet();
		if (language == 0) {
			textArialReg.loadFontResource("/font_05");
		} else {
			textArialReg.loadFontResource("/font_05_ru");
		}
		textArialReg.lineGap = 0;
	}
	
	public final Image loadBackground(int bgType) {
		Image image = null;
		try {
			// Type 2 is drawn in code as a 128x160 white image and returns before elapstime is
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
		elapstime = System.currentTimeMillis();
		return image;
	}
	
	// Input handling

	public final void keyPressed(int keyCode) {
		// A new press replaces the whole mask with just this key, while repeats add to it.
		releasedKeys2 = keyToMask(keyCode);
	}
	
	public final void keyRepeated(int keyCode) {
		releasedKeys2 |= keyToMask(keyCode);	// Several keys can be held at the same time
	}
	
	public final void keyReleased(int keyCode) {
		// Any release marks every held key as released: the next handleKeyPress works out downKeys
		// and then clears the whole mask.
		hasLongPressed = releasedKeys2;
	}
	
	private void handleKeyPress() {
		if (keyUp) {
			keysPressed = releasedKeys2;
			if(alarmCounter2 < 1) {
				alarmCounter2++;
			} else {
				alarmCounter2 = 0;
				keyUp = false;
			}
		}
		// Example: with 0x10 held last frame and 0x18 now, downKeys is 0x08.
		downKeys = (~keysPressed & releasedKeys2);	// Keys newly pressed since the last frame
		if(hasLongPressed != 0) {
			releasedKeys2 = 0;
		}
		hasLongPressed = 0;
		keysPressed = releasedKeys2;
	}
	
	private void handleSoftKeys() {
		// Soft keys are released right after they have been handled
		if((releasedKeys2 & 0x80000) != 0) {	// Left soft key
			// Feeding soft keys through keyReleased clears them on the next frame, so each one
			// counts as a single press.
			keyReleased(-6);
		}
		if((releasedKeys2 & 0x100000) != 0) {	// Right soft key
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
		case 35:
			return 262144;
		case 42:
			return 131072;
		case 48:
			return 65536;
		case 49:
			return 128;
		case 50:
			return 256;
		case 51:
			return 512;
		case 52:
			return 1024;
		case 53:
			return 2048;
		case 54:
			return 4096;
		case 55:
			return 8192;
		case 56:
			return 16384;
		case 57:
			return 32768;
		default:
			return 0;
		}
	}
	
	public final byte bitLengthOfKeys() {	// Position of the highest newly pressed number key
		byte numKeys = 0;
		// Keeps the bits for keys 1 to 9 and shifts key 1 down to bit 0, then counts the bit
		// length. Key 5 gives 2048 / 128 = 16, which is five shifts and returns 5. No digit gives
		// 0, and several digits give the highest one.
		for(int tempKeys = (downKeys & 0xff80) / 128; tempKeys != 0; tempKeys >>= 1) {
			numKeys++;
		}
		return numKeys;
	}
	
}
