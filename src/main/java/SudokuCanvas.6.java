/*
 * Runs the per-frame logic and drawing of a 9×9 sudoku board on a 128×160 screen. A small state
 * machine in `state` is advanced by updateState and switched by setState3, whose entry code runs
 * before the new value is stored and may return early, leaving the state unchanged or redirecting
 * it. Key bits in keyState and keyState2 move the cursor, pick digits and clear cells. Edits go
 * through setCell and saveCursor, while showSprite points the shared cursor animation at the
 * current cell and chooses the sound. The drawing methods repaint single 11×11 cells onto
 * boardGraphics from grid and cellValues, and paintFrame overlays timer, move count and scrolling
 * text on screenGraphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SudokuCanvas extends GameCanvas implements Runnable {

	/**
	 * A positive cellValues entry is drawn as tile type 1, and the input code refuses to change
	 * that cell; cellNotes holds the value resetCell copies back into a cell.
	 */
	public int cellValues[][], cellNotes[][], moves;
	/**
	 * A positive grid value is a digit drawn in the cell, a negative value makes the cell draw its
	 * notes through drawCandidates, and zero is empty.
	 */
	public short grid[][];

	/**
	 * Bit set over the 81 cells, indexed by y * 9 + x; three 32-bit words give 96 bits, enough for
	 * every cell.
	 */
	public static int bonusCounts[] = { 0, 0, 0 };
	/**
	 * Read only at even indices when pending entries are committed, two bytes per entry.
	 */
	public byte buffer[] = new byte[162];
	/**
	 * Number of pending entries in buffer that setState3(1) commits when leaving state 8.
	 */
	public int cursorRow;

	public byte cellBuffer[] = new byte[81];
	public int cursorCol;
	public static boolean hintsEnabled;

	public static final int palette[] = {
		16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
		6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
		14548992, 2398040, 1074326, 12044388 };

	public static long frameCount;
	public static int animFrame3;
	public boolean running = true;
	public static int baseInterval = 10;
	public static int longInterval = 30;
	public static String[] strings;
	public int menuIndex;
	public static int keyState;
	public static int keyState2;
	public static boolean stepAdvanced;
	public static int gameMode;
	public static int difficulty;
	public int level;
	public int currentState;
	public static Graphics screenGraphics;
	public static Image boardImage;
	public static Graphics boardGraphics;
	public Image backgroundImage;
	public static int layoutX;
	public static int layoutY;
	public static int layoutWidth;
	public byte dirX;
	public byte blinkPhase;
	public static SpriteSheet font;
	public static SpriteSheet smallFont;
	public static SpriteSheet boldFont;
	public static SpriteSheet checkIcon;
	public static Animator cursor;
	public static boolean active;
	public static boolean autoMode;
	public static boolean autoPlay;
	public static boolean hasSave;
	public static int originX;
	public static int originY;
	public static int cursorX;
	public static int cursorY;
	public int moveCount;
	public byte cursorDX;
	public byte cursorDY;
	public int bestEval;
	public byte pendingHint;
	/**
	 * Pixel origin of each column and row; cells are 11 pixels square.
	 */
	public short[] columnX;
	public short[] rowY;
	public static int state;
	public static int boxHeight;
	public static long currentTime;
	public int streak;
	public int[] comboCounts;
	public int startMoves;
	public int bonusCount;
	public boolean animating;
	public boolean cellChanged;
	public boolean autoNotes;
	public static int combo;
	public static int scrollMax;
	public int hintCount2;
	public int counter;
	public int lineCount;
	public int lineHeight;
	public int lineIndex;
	public int hintTimer;
	public static long blinkTick;
	/**
	 * Thickness of each of the ten grid lines, read by drawGrid.
	 */
	public static final int[] digitCounts;
	public boolean inputLocked;
	public long lastTimestamp;

	/**
	 * The value is written through setCell and then mirrored into cellValues, so a positive value
	 * also makes the cell refuse later edits.
	 */
	public final void resetCell(int x, int y) {
		setCell(x, y, (byte) cellNotes[x][y]);
		cellValues[x][y] = cellNotes[x][y];
	}

	/**
	 * Runs the entry work for state x and only then stores it; cases that return early either
	 * leave state unchanged or have already switched through a nested call, so callers cannot
	 * assume state == x afterwards.
	 */
	public final void setState3(int x) {
		switch (x) {
			case 1: { // enter state
				if (cellChanged) {
					cellChanged = false;
					animating = true;
				}

				// leaving state 8 commits the pending entries
				if (state == 8) {
					if (difficulty == 5 && currentState == 37 && grid[cursorX][cursorY] != 0) {
						advanceTutorial();
						setState3(10);
						return;
					}

					// The first byte of each buffer pair is appended to cellBuffer at cursorCol,
					// which advances once per entry.
					int count = cursorRow;

					for (int i = 0; i < count; i++)
					{
						cellBuffer[cursorCol++] = buffer[i * 2];
						removeError(i);
					}
				} else if ((state == 7 && gameMode != 8) || boxHeight == 1) {
					if (boxHeight == 1) {
						hintCount2 = 4;
					}
					drawStatus();
				}

				// Digit selection in state 3 starts from 5 each time state 1 is entered.
				pendingHint = 5;

				{
					boxHeight = cursorDY = cursorDX = 0;
				}
				break;
			}
			case 2: {
				// At these two steps of difficulty 5 the cursor snaps to cell (0,0) and the state
				// stays as it was.
				if (difficulty == 5 && (currentState == 33 || currentState == 32)) {
					cursorY = cursorX = 0;
					cursorDY = cursorDX = 0;
					return;
				}
				moveCount = 1;
				break;
			}
			case 3: {
				if (difficulty == 5 && currentState == 34) {
					keyState = 0;
					setState2(currentState - 1);
					setState3(10);
					return;
				}
				showSprite((dirX == 2) ? 8 : 9, true);
				break;
			}
			case 7: {
				cursorDY = cursorDX = 0;
				moveCount = 1;
				hintCount2 = 4;
				break;
			}
			// hintCount2 values 0 to 2 are stepped up and sent straight back to state 3. At 3 it
			// is set to 4 only for drawStatus, which picks its icon frame by that value, and then
			// restored.
			case 8: {
				blinkTick = 0L;
				if (hintCount2 <= 2) {
					hintCount2++;
					setState3(3);
					return;
				}
				if (hintCount2 == 3) {
					hintCount2 = 4;
					drawStatus();
					hintCount2 = 3;
				}
				break;
			}
			case 10:
				animFrame3 = 0;
				break;
			default:
				break;
		}
		state = x;
	}

	/**
	 * Records the cursor cell and its grid value and sets counter to 1, so paintFrame shows icon
	 * frame 72; nothing happens while hintCount2 is 1, 2 or 3.
	 */
	public final void saveCursor() {
		if (hintCount2 != 4 && hintCount2 != 0) {
			return;
		}
		counter = 1;
		lineCount = cursorX;
		lineHeight = cursorY;
		lineIndex = grid[cursorX][cursorY];
	}

	/**
	 * Some branches call updateState again after a transition so the same key press is handled by
	 * the new state.
	 */
	public final void updateState() {
		switch (state) {
			case 1: {
				showSprite(0, true);
				hintCount2 = 4;
				hasSave = true;
				if (autoPlay && (keyState & 0x40000) != 0) {
					if (cellValues[cursorX][cursorY] <= 0) {
						// hintCount2 was just set to 4, so this always yields 0.
						hintCount2 = (hintCount2 + 1) % 5;
						setState3(3);
						return;
					}
					showSprite(7, true);
					setState3(8);
					return;
				}
				// When dirX is 0 only the low four bits move the cursor; otherwise bits 256,
				// 16384, 1024 and 4096 move it too.
				int dirVal = dirX == 0 ? 1 : 0;
				// move the cursor, wrapping around the 9x9 grid
				if ((keyState2 & ((dirVal != 0 ? 0 : 256) | 1)) != 0) {
					cursorDY = -1;
					// Example: cursorY 0 gives (-1 + 9) % 9 = 8, and moving down from 8 gives 9 %
					// 9 = 0.
					cursorY = (--cursorY + 9) % 9;
				} else if ((keyState2 & ((dirVal != 0 ? 0 : 16384) | 2)) != 0) {
					cursorDY = 1;
					cursorY = ++cursorY % 9;
				} else if ((keyState2 & ((dirVal != 0 ? 0 : 1024) | 4)) != 0) {
					cursorDX = -1;
					cursorX = (--cursorX + 9) % 9;
				} else if ((keyState2 & ((dirVal != 0 ? 0 : 4096) | 8)) != 0) {
					cursorDX = 1;
					cursorX = ++cursorX % 9;
				}
				// 21775 is 15 plus the four extra move bits, so any move taken above starts the
				// slide.
				if ((keyState2 & (dirVal != 0 ? 15 : 21775)) != 0) {
					setState3(2);
					return;
				}
				if ((keyState & 0x10000) != 0) {
					if (difficulty == 5 && currentState == 34) {
						keyState = 0;
						setState2(currentState - 1);
						setState3(10);
						return;
					}

					// Only a cell with no positive cellValues entry is cleared; otherwise sprite 7
					// and its sound are shown.
					if (cellValues[cursorX][cursorY] <= 0) {
						saveCursor();
						showSprite(6, false);
						setCell(cursorX, cursorY, 0);
					} else {
						showSprite(7, true);
					}
					setState3(8);
					return;
				}
				if (dirVal != 0) {
					if ((keyState & 0x1ff80) != 0) {
						if (cellValues[cursorX][cursorY] > 0) {
							showSprite(7, true);
							setState3(8);
							return;
						}
						// only a single key may be pressed
						if ((keyState & (keyState - 1)) == 0) {
							setState3(3);
							updateState();
							return;
						}
					}
					break;
				}
				if ((keyState & 0x810) != 0) {
					// An empty cell, or one already matching cellValues, opens digit entry
					// directly; any other cell is recorded and cleared first.
					if ((grid[cursorX][cursorY] == 0 && cellValues[cursorX][cursorY] >= 0) ||
						grid[cursorX][cursorY] == cellValues[cursorX][cursorY]) {
						if (cellValues[cursorX][cursorY] > 0) {
							showSprite(7, true);
							setState3(8);
							return;
						}
						setState3(3);
						return;
					}
					saveCursor();
					setCell(cursorX, cursorY, 0);
					setState3(3);
					return;
				}
				break;
			}

			case 2: {
				// slide the cursor towards its target cell
				if (--moveCount == 0) {
					if (boxHeight != 3) {
						highlightPeers(cursorX, cursorY);
					}
					setState3(1);
				}
				cursor.setOrigin(columnX[cursorX] - cursorDX * 11 * moveCount,
					rowY[cursorY] - cursorDY * 11 * moveCount);
				return;
			}

			case 3: {
				if (boxHeight == 1 && (keyState & 0x100000) != 0) {
					setState3(1);
				}
				if ((keyState & 0x40000) != 0 && autoPlay) {
					hintCount2 = hintCount2 == 4 ? 0 : 4;
					if (hintCount2 == 4) {
						setState3(1);
						return;
					}
					showSprite((dirX == 2) ? 8 : 9, true);
					return;
				}

				// Reset on every frame spent in state 3.
				bestEval = -10000;

				if (dirX != 2) {
					if ((keyState & 0xff80) != 0) {
						byte digit;

						// A digit is written only for a single key bit and a positive result from
						// bitLengthOfKeys; the cell is cleared first when dirX is 0 or hintCount2
						// is below 4.
						if ((keyState & (keyState - 1)) == 0 && (digit = bitLengthOfKeys()) > 0) {
							saveCursor();
							if (dirX == 0 || hintCount2 != 4) {
								setCell(cursorX, cursorY, 0);
							}
							setCell(cursorX, cursorY, digit);
							showSprite(5, false);
							setState3(8);
							return;
						}
						break;
					}
					if ((keyState & 0x10000) != 0) {
						if (dirX == 0 || hintCount2 != 4) {
							saveCursor();
							showSprite(6, false);
							setCell(cursorX, cursorY, 0);
						}
						setState3(8);
						return;
					}
					break;
				}

				if ((keyState & 0x10000) != 0) {
					hintCount2 = 4;
					if (autoPlay) {
						setState3(1);
						drawStatus();
					}
				}

				if ((keyState & 0x404) != 0) {
					// Adding 9 modulo 10 steps back by one: 0 becomes 9, and stepping forward from
					// 9 gives 0.
					pendingHint += 9;
				}
				if ((keyState & 0x1008) != 0) {
					pendingHint++;
				}
				pendingHint %= 10;

				if ((keyState & 0x810) != 0) {
					// Confirming 0 while hintCount2 is 4 returns to state 1 without touching the
					// cell.
					if (pendingHint == 0 && hintCount2 >= 4) {
						setState3(1);
						return;
					}

					saveCursor();
					setCell(cursorX, cursorY, 0);
					setCell(cursorX, cursorY, pendingHint);
					showSprite(5, false);
					setState3(8);
					return;
				}
				break;
			}
			case 7: {
				if (boxHeight == 2) {
					blinkTick++;
					return;
				}
				// Each cell takes two frames: at moveCount 0 the cursor advances and moveCount
				// becomes 2, the decrement below leaves 1, and the next frame checks the cell. It
				// is restored from cellNotes only when grid already equals cellNotes and
				// cellValues is 0.
				if (moveCount == 1) {
					if (grid[cursorX][cursorY] == cellNotes[cursorX][cursorY] &&
						cellValues[cursorX][cursorY] == 0) {
						resetCell(cursorX, cursorY);
					}
				} else if (moveCount == 0) {
					// step through the cells row by row
					cursorX = ++cursorX % 9;
					// Past column 8 the cursor wraps to column 0 of the next row; reaching row 9
					// ends the sweep at (0,0).
					cursorY = cursorX == 0 ? cursorY + 1 : cursorY;
					cursorDX = 1;
					moveCount = 2;
					if (cursorY >= 9) {
						cursorY = 0;
						cursorX = 0;
						if (gameMode == 7) {
							showSprite(0, true);
							highlightRelated(0, 0, true);
						}
						// Moving from difficulty 7 to 8 zeroes the clock and run counters and
						// takes the current moves as startMoves.
						if (difficulty == 7) {
							difficulty = 8;
							active = true;
							animating = true;
							streak = 0;
							comboCounts[0] = 0;
							comboCounts[1] = 0;
							comboCounts[2] = 0;
							bonusCount = 0;
							currentTime = 0L;
							startMoves = moves;
							autoPlay = true;
							checkIcon.drawFrameParts(boardGraphics, 32, 76, 1);
						}
						setState3(1);
						if (gameMode == 7) {
							hasSave = true;
							autoMode = true;
							autoPlay = true;
							drawStatus();
						}
					}
				}
				moveCount--;
				return;
			}

			case 8:
				// Leaves once the cursor animation has finished with no pending entries, or at
				// once while hintCount2 is not 4, unless boxHeight is 2.
				if (((cursor.finished && cursorRow == 0) || hintCount2 != 4) && boxHeight != 2) {
					setState3(1);
					return;
				}
				// blinkTick is post-incremented only when no key was taken, so without input the
				// state ends when it reads 26, on the 27th frame after setState3(8) zeroed it.
				if ((keyState != 0 && currentState != 37) || blinkTick++ == 26L) {
					setState3(1);
					if (keyState != 0 && currentState != 37) {
						updateState();
						return;
					}
				}
				break;

			case 10:
				if (currentState != 3 && currentState != 12) {
					// Any key bit except 0x80000 moves on, but only once combo has reached
					// scrollMax.
					if (combo >= scrollMax && (keyState & ~0x80000) != 0) {
						combo = 0;
						keyState2 = 0;

						// Steps up to 47 go through setState2; beyond that currentState is only
						// incremented and play starts with all flags on.
						if (currentState < 47) {
							setState2(currentState + 1);
							inputLocked = false;
							animFrame3 = 0;
						} else {
							currentState++;

							setState3(1);

							autoMode = true;
							autoPlay = true;
							active = true;
							animating = true;

							drawStatus();
							checkIcon.drawFrameParts(boardGraphics, 32, 76, 1);
						}

						autoNotes = true;
						combo = 0;
					}
					break;
				}
				// currentTime counts milliseconds (drawInfo divides it by 1000), so steps 3 and 12
				// advance on their own 3 seconds after lastTimestamp.
				if ((currentTime - lastTimestamp) >= 3000L) {
					blinkTick = 0L;
					setState2(currentState + 1);
					inputLocked = false;
					animFrame3 = 0;
					stepAdvanced = true;
					return;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Tile type per cell: 1 for positive cellValues, 5 for a digit whose bonusCounts bit is set, 2
	 * for other digits, notes for negative grid and 0 for empty; a cell with grid 0 and negative
	 * cellValues is not redrawn.
	 */
	public final void drawBoard(boolean repaint) {
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				if (cellValues[x][y] > 0) {
					drawTile(boardGraphics, x, y, 1, repaint);
				} else if (grid[x][y] > 0) {
					// Example: x = 5, y = 3 gives index 32, word 1 bit 0; x = 4, y = 3 gives 31,
					// word 0 bit 31.
					if ((bonusCounts[(y * 9 + x) / 32] &
						(1 << ((y * 9 + x) % 32))) != 0 &&
						difficulty != 3) {

						drawTile(boardGraphics, x, y, 5, repaint);
					} else {
						drawTile(boardGraphics, x, y, 2, repaint);
					}
				} else if (grid[x][y] < 0) {
					drawCandidates(x, y);
				} else if (cellValues[x][y] == 0) {
					drawTile(boardGraphics, x, y, 0, repaint);
				}
			}
		}
	}

	/**
	 * While hintCount2 is below 4, animId 5 is dropped and 9 and 8 become 11 + hintCount2 and 15 +
	 * hintCount2, e.g. 13 and 17 when hintCount2 is 2.
	 */
	public final void showSprite(int animId, boolean visible) {
		if (hintCount2 < 4) {
			if (animId == 5) {
				return;
			}
			if (animId == 9) {
				animId = 11 + hintCount2;
			} else if (animId == 8) {
				animId = 15 + hintCount2;
			}
		}

		if (animId == 5) {
			playMusic((hintsEnabled && difficulty != 3) ? 5 : -1);
		} else if (animId == 7) {
			playMusic(4);
		} else if (animId == 6) {
			// Sprite 6 is shown only while hintCount2 is 4.
			if (hintCount2 != 4) {
				return;
			}
			playMusic(-1);
		}

		cursor.drawWhenDone = visible;
		cursor.setAnimation(animId);
		cursor.setOrigin(columnX[cursorX], rowY[cursorY]);
	}

	public final void updateSubState() {
		switch (boxHeight) {
			case 1: {
				hasSave = false;
				break;
			}
			case 2: {
				if (blinkTick == 20L) {
					highlightRelated(cursorX, cursorY, true);
					setState3(1);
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
	 * Draws the moves counter and, except in difficulty 7, the elapsed whole seconds, then
	 * reselects smallFont image 0 for later callers.
	 */
	public final void drawInfo() {
		screenGraphics.setClip(0, 0, 128, 160);

		smallFont.selectImage(8);

		// no timer in this mode
		if (difficulty != 7) {
			smallFont.drawText(screenGraphics, formatTime(currentTime / 1000L), 90, 1, 20);
		}

		smallFont.drawText(screenGraphics, strings[133] + ":" + moves, 7, 1, 20);
		smallFont.selectImage(0);
	}

	public final void drawStatus() {
		if (difficulty == 5 && currentState < 42) {
			return;
		}

		String s[] = new String[3];

		if (boardImage != null) {
			boardGraphics = boardImage.getGraphics();

			if (autoMode) {
				s[0] = "*:";
			}

			if (autoPlay) {
				s[1] = "#:";
			}

			s[2] = "0:";

			if (difficulty == 5 && currentState < 42) {
				s[2] = null;
			}
			drawLabels(s[0], s[1], s[2], true);

			// draw the icon next to each label
			for (int k = difficulty == 6 ? 2 : 0; k < 3; ++k) {
				if (s[k] != null) {
					if (s[k].equals("*:")) {
						checkIcon.drawFrameParts(boardGraphics, 68, 34, 154);
					} else if (s[k].equals("#:")) {
						// Icon frame 69 while hintCount2 is 4, 70 otherwise.
						int x0 = hintCount2 == 4 ? 69 : 70;
						checkIcon.drawFrameParts(boardGraphics, x0, -1 + (difficulty == 3 ? 30 : 57) + 12, 154);
					} else if (s[k].equals("0:")) {
						checkIcon.drawFrameParts(boardGraphics, 71, -4 + (difficulty == 3 ? 81 : 92) + 12, 154);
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
			boolean linesBoot) {
		boardGraphics.setClip(0, 153, 128, 8);
		boardGraphics.drawImage(backgroundImage, 0, 0, 20);
		boardGraphics.setClip(0, 0, 128, 160);

		if (left != null) {
			boldFont.drawText(boardGraphics, left, 22, 154, 20);
		}

		if (middle != null) {
			boldFont.drawText(boardGraphics, middle,
				(gameMode == 8 ? 61 + 3 : 26 + (difficulty == 3 ? 4 : 31)), 154, Graphics.TOP |
				((gameMode == 8 ? Graphics.HCENTER : Graphics.LEFT)));
		}

		if (right != null) {
			boldFont.drawText(boardGraphics, right, (difficulty == 3 ? 81 : 92), 154, 20);
		}

		if (linesBoot) {
			drawFooter(boardGraphics);
		}
	}

	public final void drawFooter(Graphics g) {
		g.setClip(0, 0, 128, 160);
		// Frame 35 at x 10 (128 / 2 - 54), y 158.
		checkIcon.drawFrameParts(g, 35, 128 / 2 - 54, 158);
	}

	public final void paintFrame() {
		screenGraphics.setClip(0, 0, 128, 160);

		// blinking marker
		if (currentState == 21 || (currentState >= 33 && currentState <= 34)) {
			// (frameCount & 15) > 7 switches between frames 33 and 34 every 8 frames; the marker
			// sits on cell (2,2) at step 21 and (0,0) at steps 33 and 34.
			checkIcon.drawFrameParts(screenGraphics, (frameCount & 0xFL) > 7L ? 33 : 34, columnX[currentState == 21 ? 2 : 0],
				rowY[currentState == 21 ? 2 : 0]);
		}
		if ((currentState == 34) || (currentState == 37)) {
			String s;
			int x;
			int width = 112;

			screenGraphics.setClip(8, 0, width, 160);

			if (currentState == 34) {
				s = strings[164];
				if (dirX == 1 || dirX == 2) {
					s = strings[165];
				}
			} else {
				s = strings[147];
			}

			boldFont.measureText(s);

			// scroll the text when it does not fit, else center it
			if (SpriteSheet.textWidth > width) {
				x = (8 + width) - (++animFrame3 >> 1) * 6 % (128 + SpriteSheet.textWidth);
			} else {
				x = 64 - (SpriteSheet.textWidth / 2);
			}

			boldFont.drawText(screenGraphics, s, x, 154, Graphics.TOP | Graphics.LEFT);

			screenGraphics.setClip(0, 0, 128, 160);
			drawFooter(boardGraphics);
		}

		switch (boxHeight) {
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

		// Timer and moves are hidden in state 9, while boxHeight is 1, and in difficulty 5 up to
		// step 47 unless gameMode is 8.
		if (state != 9 && (difficulty != 5 || gameMode == 8 || currentState > 47) && boxHeight != 1) {
			drawInfo();
		}

		if (counter != 0 && gameMode == 7 && boxHeight != 1 && state != 9) {
			// Frame 72 after saveCursor set counter to 1, otherwise 73.
			int m = counter == 1 ? 72 : 73;
			checkIcon.drawFrameParts(screenGraphics, m, 121, 20 * 6);
		}
	}

	/**
	 * While running every digit uses font image 8; otherwise highlighted cells use 8 and the rest
	 * 15.
	 */
	public final void drawCell(Graphics g, int x, int y, boolean hint) {
		if (running) {
			drawCellValue(g, x, y, 8);
			return;
		}

		drawCellValue(g, x, y, hint ? 8 : 15);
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
		int n1 = getNoteDigit(x, y, 0);
		int n2 = getNoteDigit(x, y, 1);
		int n3 = getNoteDigit(x, y, 2);
		int n4 = getNoteDigit(x, y, 3);

		short x0 = columnX[x];
		short y0 = rowY[y];

		boardGraphics.setColor(255 << 16);
		drawTile(boardGraphics, x, y, 0, false);
		// up to four notes in a 2x2 layout
		if (n1 != 0) {
			boldFont.drawText(boardGraphics, String.valueOf(n1), x0 + 2 + 1, y0, Graphics.TOP | Graphics.HCENTER);
		}
		if (n2 != 0) {
			boldFont.drawText(boardGraphics, String.valueOf(n2), x0 + 2 + 6, y0, Graphics.TOP | Graphics.HCENTER);
		}
		if (n3 != 0) {
			boldFont.drawText(boardGraphics, String.valueOf(n3), x0 + 2 + 1, y0 + 6, Graphics.TOP | Graphics.HCENTER);
		}
		if (n4 != 0) {
			boldFont.drawText(boardGraphics, String.valueOf(n4), x0 + 2 + 6, y0 + 6, Graphics.TOP | Graphics.HCENTER);
		}

		boardGraphics.setClip(0, 0, 128, 160);
	}

	public final void drawGrid(Graphics g) {
		// The caller's colour is saved and restored around the black bars.
		final int col = g.getColor();
		g.setColor(0x000000);

		int x = 7;
		int y = 8;

		// grid lines, each with its own thickness
		for (int i = 0; i < 9 + 1; i++) {
			g.fillRect(7, y, 113, digitCounts[i]); // horizontal bars
			g.fillRect(x, 8, digitCounts[i], 113); // vertical bars

			// Each step moves past one 11-pixel cell plus this line's thickness; the 113-pixel
			// bars span the grid only if the ten thicknesses total 14 (113 minus 9 × 11).
			x += 11 + digitCounts[i];
			y += 11 + digitCounts[i];
		}

		g.setColor(col);
	}

	public final void drawTile(Graphics g, int x, int y, int cellType, boolean hints) {
		// Difficulty 3 treats type 5 like type 2.
		if (difficulty == 3 && cellType == 5) {
			cellType = 2;
		}

		byte colorType = -1;

		if (!running) {
			switch (cellType) {
				case 0 :
				case 2 : {
					// Types 0 and 2 skip the fill on every third blinkPhase value, so the
					// background shows through.
					if (blinkPhase % 3 != 2) {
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
			g.drawImage(backgroundImage, 0, 0, 20);
		} else {
			g.setColor(color);
			g.fillRect(columnX[x], rowY[y], 11, 11);
		}

		if (grid[x][y] <= 0 || cellType == 0)
		{
			return;
		}

		// While running, the digit colour follows the tile type: 9 for type 1, 10 for type 5, 8
		// otherwise.
		if (running) {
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

		drawCell(g, x, y, hints);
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
		boolean b = (x == cursorX || y == cursorY ||
			(x / 3 == cursorX / 3 && y / 3 == cursorY / 3));

		if (difficulty == 4) { // diagonal sudoku
			b |= (x == y && cursorX == cursorY) ||
				((x + y) == 8 && (cursorX + cursorY) == 8);
		}

		drawTile(g, x, y, cellType, b);
	}

	/**
	 * The cursor cell is skipped in the row and column passes and drawn by the box pass. Box cell
	 * r is ((c / 3) * 3 + r % 3, (row / 3) * 3 + r / 3), so for cursor (4,7) and r = 5 it is
	 * (5,7).
	 */
	public final void highlightRelated(int cursorColumn, int cursorRow,
			boolean decurs) {
		if (running) {
			return;
		}

		boardGraphics.setClip(0, 0, 128, 160);

		for (int r = 0; r < 9; r++) {
			if (cursorColumn != r) {
				drawCell(boardGraphics, r, cursorRow, decurs);
			}

			if (cursorRow != r) {
				drawCell(boardGraphics, cursorColumn, r, decurs);
			}

			drawCell(boardGraphics,
				(cursorColumn / 3) * 3 + (r % 3),
				(cursorRow / 3) * 3 + (r / 3), decurs);

			// diagonal modes
			if (difficulty == 4) {
				// With decurs false both diagonals are redrawn wherever the cursor is, so an
				// earlier highlight is cleared.
				if (cursorColumn == cursorRow || !decurs) {
					drawCell(boardGraphics, r, r, decurs);
				}
				if ((cursorColumn + cursorRow) == 8 || !decurs) {
					drawCell(boardGraphics, r, 8 - r, decurs);
				}
			}
		}
	}

}
