/*
 * Plays puzzles through key presses in one shared emulator, checking the new-game flow, the three
 * control schemes, hints, the pause menu, winning and statistics. The tests share one game state
 * and run in name order, so each job test must leave the main menu showing; the last test calls
 * canvas methods directly instead of pressing keys. The boards are read through reflection as
 * board[x][y]: a positive grid value is an entered digit, 0 is empty, and a negative value packs
 * notes as decimal digits. Menus are navigated by text id through Emulator.pick, and every key on
 * the board waits until the board is ready for input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 5: puzzles played with key presses, from the new-game menu to the statistics. Each job
 * test starts at the main menu and returns there; the puzzle's solution is read from solutionGrid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.startToMenu();
    }

    static int at(String board, int x, int y) throws Exception {
        // java.lang.reflect.Array lets one reader serve both the short[][] grid and the int[][]
        // givens and solutionGrid.
        return ((Number) Array.get(Array.get(Emulator.get(board), x), y)).intValue();
    }

    static int state() throws Exception {
        return (int) Emulator.num("state");
    }

    static int[] bits() throws Exception {
        // conflictBits keeps one bit per cell in three ints: cell (x, y) has index y*9+x, in word
        // index/32 at bit index%32, so (0, 8) is index 72, word 2, bit 8.
        return ((int[]) Emulator.get("conflictBits")).clone();
    }

    /** Waits for the mode; in a dialog (modes 9, 12, 13) also for its whole text, as a key before that only completes it. */
    static void waitMode(int mode) throws Exception {
        boolean dialog = mode == 9 || mode == 12 || mode == 13;
        Emulator.waitFor("mode " + mode, () -> Emulator.mode() == mode && (!dialog || Emulator.is("dialogReady")));
        Emulator.frames(2);
    }

    /** A key in play, given when the board waits for one (sub-state 1, or 3 for a digit or note). */
    static void play(int key) throws Exception {
        // Outside play (mode not 7) it does not wait, so the same helper can also press keys that
        // open menus over the board.
        Emulator.waitFor("board input", () -> Emulator.mode() != 7 || state() == 1 || state() == 3);
        Emulator.press(key);
    }

    /** Main menu (or the level menu) → New game → the level (screen 26). */
    static void chooseLevel(int level) throws Exception {
        if (Emulator.num("screenId") == 4) {
            // Item 45 on the main menu opens the level menu, screen 26; when already there, this
            // step is skipped.
            Emulator.pick(45);
        }
        assertEquals(26, Emulator.num("screenId"));
        // Level items have text ids 54 plus the level, so level 0 is 54 and level 4 is 58.
        Emulator.pick(54 + level);
    }

    static void newGame(int level) throws Exception {
        chooseLevel(level);
        waitMode(12);
        Emulator.press(Emulator.FIRE);
        waitMode(7);
        Emulator.waitFor("play", () -> state() == 1);
    }

    static void moveTo(int x, int y) throws Exception {
        // At most nine steps per axis, each going the short direction by comparison only; the
        // assert packs x*10+y, so a miss at target (3, 7) shows up as a number other than 37.
        for (int i = 0; i < 9 && Emulator.num("cursorX") != x; i++) {
            play(Emulator.num("cursorX") < x ? Emulator.RIGHT : Emulator.LEFT);
        }
        for (int i = 0; i < 9 && Emulator.num("cursorY") != y; i++) {
            play(Emulator.num("cursorY") < y ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals(x * 10 + y, Emulator.num("cursorX") * 10 + Emulator.num("cursorY"));
    }

    /** The first given cell, or the first cell the player has left empty, in reading order. */
    static int[] cell(boolean given) throws Exception {
        for (int i = 0; i < 81; i++) {
            // Index i runs in reading order (i % 9 is the column, i / 9 the row); when looking for
            // an empty cell, a non-given cell must also still be 0 in grid.
            if ((at("givens", i % 9, i / 9) > 0) == given && (given || at("grid", i % 9, i / 9) == 0)) {
                return new int[] {i % 9, i / 9};
            }
        }
        throw new AssertionError("no such cell");
    }

    /** Pause menu (left soft key, screen 15) → the item with the action. */
    static void pause(int action) throws Exception {
        play(Emulator.SOFT1);
        waitMode(10);
        assertEquals(15, Emulator.num("screenId"));
        Emulator.pick(action);
    }

    static void toMenu() throws Exception {
        // Item 42 on the pause menu leads to a confirm dialog (mode 13), and FIRE confirms it.
        pause(42);
        waitMode(13);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu();
    }

    static void hint(int item) throws Exception {
        // The star key opens the hint menu (screen 22), whose items have ids 51 plus the hint
        // index.
        play(Emulator.STAR);
        waitMode(10);
        assertEquals(22, Emulator.num("screenId"));
        Emulator.pick(51 + item);
    }

    /** Pause menu → Options (53) → Controls (60) → mode m, then back to play. */
    static void controls(int m) throws Exception {
        pause(46);
        waitMode(10);
        Emulator.pick(68);
        assertEquals(60, Emulator.num("screenId"));
        // Steps through the control schemes with RIGHT until the shown option is m; after FIRE the
        // options menu returns, and two backs leave it and the pause menu.
        while (Emulator.num("optionIndex") != m) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        waitMode(10);
        Emulator.press(Emulator.SOFT2);
        Emulator.press(Emulator.SOFT2);
        waitMode(7);
        assertEquals(m, Emulator.num("controlScheme"));
    }

    @Test
    public void job1NewGameLevelsLocksAndInfo() throws Exception {
        // Levels 3 and 4 are locked in a new run: each shows mode 17, and FIRE returns to the menu
        // (mode 5).
        for (int level = 3; level <= 4; level++) {
            chooseLevel(level);
            waitMode(17);
            Emulator.press(Emulator.FIRE);
            waitMode(5);
        }
        chooseLevel(0);
        waitMode(12);
        assertTrue(((String) Emulator.get("dialogText")).contains(" " + Emulator.num("puzzleNumber")));
        // The info text shows the count of givens between ^^ marks, for example 81 - 45 blanks =
        // 36 as ^^36^^.
        assertTrue(((String) Emulator.get("message")).contains("^^" + (81 - Emulator.num("startBlankCount")) + "^^"));
        Emulator.press(Emulator.FIRE);
        waitMode(7);
        assertEquals(1, state());
        assertTrue(Emulator.num("unsolvedCount") > 30);
        // Every cell starts as its given, and every given agrees with the solution.
        for (int i = 0; i < 81; i++) {
            int given = at("givens", i % 9, i / 9);
            assertEquals(given, at("grid", i % 9, i / 9));
            assertTrue(given == 0 || given == at("solutionGrid", i % 9, i / 9));
        }
        toMenu();
    }

    @Test
    public void job2InputInTheThreeControlModes() throws Exception {
        newGame(0);
        play(Emulator.LEFT);
        play(Emulator.UP);
        // 88 is x*10+y for (8, 8), the corner reached by one LEFT and one UP.
        assertEquals(88, Emulator.num("cursorX") * 10 + Emulator.num("cursorY"));
        int[] g = cell(true);
        moveTo(g[0], g[1]);
        // Key 48 is '0', so 48+d types digit d; g % 9 + 1 picks a digit other than the given (9 →
        // 1, 4 → 5), and neither that digit nor '0' may change a given cell.
        play(48 + at("grid", g[0], g[1]) % 9 + 1);
        play(48);
        assertEquals(at("givens", g[0], g[1]), at("grid", g[0], g[1]));
        int[] e = cell(false);
        int sol = at("solutionGrid", e[0], e[1]);
        moveTo(e[0], e[1]);
        int clash = 0;
        // Scans the empty cell's row for its first given, which is then typed as a digit that must
        // clash.
        for (int x = 0; clash == 0; x++) {
            clash = at("givens", x, e[1]);
        }
        play(48 + clash);
        // The clash sets the empty cell's conflict bit; clearing it with '0' must clear every
        // conflict bit.
        assertNotEquals(0, bits()[(e[1] * 9 + e[0]) / 32] & 1 << (e[1] * 9 + e[0]) % 32);
        play(48);
        assertEquals(0, at("grid", e[0], e[1]));
        assertEquals(0, bits()[0] | bits()[1] | bits()[2]);
        play(Emulator.POUND);
        play(49);
        play(50);
        // Each note fills the next decimal place, so notes 1 and then 2 give -(1 + 2*10) = -21.
        assertEquals(-21, at("grid", e[0], e[1]));
        play(Emulator.POUND);
        // After the second # the slot is 4, and the next digit goes in as a value, as the check of
        // sol shows.
        assertEquals(4, Emulator.num("entrySlot"));
        play(48 + sol);
        assertEquals(sol, at("grid", e[0], e[1]));
        for (int m = 1; m <= 2; m++) {
            controls(m);
            int x = (int) Emulator.num("cursorX");
            // In schemes 1 and 2 the '6' key moves the cursor right, wrapping at column 8 to 0.
            play(54);
            assertEquals((x + 1) % 9, Emulator.num("cursorX"));
            e = cell(false);
            sol = at("solutionGrid", e[0], e[1]);
            moveTo(e[0], e[1]);
            play(Emulator.FIRE);
            // FIRE on an empty cell opens digit choice, sub-state 3.
            assertEquals(3, state());
            if (m == 1) {
                play(48 + sol);
            } else {
                // Scheme 2 picks by stepping with '6' (sol + 5) % 10 times and confirming with
                // '5'; for sol 3 that is eight presses.
                for (int i = 0; i < (sol + 5) % 10; i++) {
                    play(54);
                }
                play(53);
            }
            assertEquals(sol, at("grid", e[0], e[1]));
        }
        // Scheme 0 is restored so later tests type digits directly.
        controls(0);
        toMenu();
    }

    @Test
    public void job3HintsCostsAndRefusals() throws Exception {
        newGame(1);
        assertEquals(20, Emulator.num("hintPoints"));
        play(Emulator.STAR); // the hint's text appears five letters a frame
        Emulator.waitFor("hint text", () -> Emulator.mode() == 10 && Emulator.num("messageFrame") >= 2);
        // Text appears five letters per frame, so after frame 2 fewer than all the letters are
        // shown.
        assertTrue(Emulator.num("messageFrame") * 5 < ((String) Emulator.get("dialogText")).length());
        Emulator.press(Emulator.SOFT2);
        waitMode(7);
        int[] g = cell(true);
        moveTo(g[0], g[1]);
        hint(0);
        // A hint on a given cell is refused with errorCode -1 and costs nothing: the points stay
        // at 20 until the next hint brings them to 18.
        assertEquals(-1, Emulator.num("errorCode"));
        Emulator.press(Emulator.SOFT2);
        waitMode(7);
        int[] e = cell(false);
        moveTo(e[0], e[1]);
        hint(0);
        // The costs are traced by the points: hint 0 costs 2 (20 → 18) and lists the cell's
        // candidates, hint 1 costs 4 (→ 14) and fills one cell, and hint 2 costs 10 (→ 4).
        assertEquals(18, Emulator.num("hintPoints"));
        assertTrue(((String) Emulator.get("candidateText")).contains("" + at("solutionGrid", e[0], e[1])));
        play(Emulator.SOFT2);
        long empty = Emulator.num("unsolvedCount");
        hint(1);
        assertEquals(14, Emulator.num("hintPoints"));
        assertEquals(empty - 1, Emulator.num("unsolvedCount"));
        hint(2);
        assertEquals(4, Emulator.num("hintPoints"));
        assertEquals(3, Emulator.num("activeHint"));
        hint(2); // after the check has swept the board
        // A repeat of hint 2 once the check is done is refused with errorCode -2 and no charge.
        assertEquals(-2, Emulator.num("errorCode"));
        assertEquals(4, Emulator.num("hintPoints"));
        Emulator.press(Emulator.SOFT2);
        waitMode(7);
        toMenu();
        // Opening every level bit lets level 3 start; there the star key opens no hint menu, so
        // the mode stays 7. The mask is then reset to 15 so that job5's check of bits 0x1f0 starts
        // clear.
        Emulator.set("unlockMask", 0x1ff);
        newGame(3);
        play(Emulator.STAR);
        Emulator.frames(3);
        assertEquals(7, Emulator.mode());
        toMenu();
        Emulator.set("unlockMask", 15);
    }

    @Test
    public void job4PauseMenu() throws Exception {
        newGame(0);
        int[] e = cell(false);
        moveTo(e[0], e[1]);
        play(48 + at("solutionGrid", e[0], e[1]));
        // Item 63 resumes play, and item 136 toggles sound while the pause menu stays open.
        pause(63);
        waitMode(7);
        boolean sound = Emulator.is("soundOn");
        pause(136);
        assertEquals(!sound, Emulator.is("soundOn"));
        Emulator.pick(46);
        assertEquals(53, Emulator.num("screenId"));
        Emulator.press(Emulator.SOFT2);
        Emulator.pick(131);
        assertEquals(10, Emulator.mode());
        // Item 143 asks for confirmation and, once confirmed, returns to play with the entered
        // digit gone.
        Emulator.pick(143);
        waitMode(13);
        Emulator.press(Emulator.FIRE);
        waitMode(7);
        assertEquals(0, at("grid", e[0], e[1]));
        toMenu();
        assertEquals(4, Emulator.num("screenId"));
        // In the unpaid mode, leaving a game keeps no saved game; after setPaid(true) the same
        // steps set hasHint2, and item 65 continues with the entered digit in place.
        assertFalse(Emulator.is("hasHint2"));
        Emulator.setPaid(true);
        newGame(0);
        e = cell(false);
        moveTo(e[0], e[1]);
        play(48 + at("solutionGrid", e[0], e[1]));
        toMenu();
        assertTrue(Emulator.is("hasHint2"));
        Emulator.pick(65);
        waitMode(7);
        assertEquals(at("solutionGrid", e[0], e[1]), at("grid", e[0], e[1]));
        toMenu();
        chooseLevel(0);
        // With a saved game, starting a level first shows mode 17, then the info dialog.
        waitMode(17);
        Emulator.press(Emulator.FIRE);
        waitMode(12);
        Emulator.press(Emulator.FIRE);
        waitMode(7);
        toMenu();
        Emulator.setPaid(false);
        Emulator.set("hasHint2", false); // the free version has no saved game to continue
    }

    @Test
    public void job5WinResultsAndStatistics() throws Exception {
        newGame(0);
        // Fills rows in a snake order, reversing every other row, so each cursor move stays short.
        for (int y = 0; y < 9; y++) {
            for (int i = 0; i < 9; i++) {
                int x = y % 2 == 0 ? i : 8 - i;
                if (at("grid", x, y) != at("solutionGrid", x, y)) {
                    moveTo(x, y);
                    play(48 + at("solutionGrid", x, y));
                }
            }
        }
        waitMode(8);
        Emulator.waitFor("win sequence", () -> state() == 1);
        Emulator.press(Emulator.FIRE);
        waitMode(9);
        assertTrue(((String) Emulator.get("message")).endsWith("100%"));
        Emulator.press(Emulator.FIRE);
        waitMode(18);
        // Winning level 0 unlocks background 6, and among bits 0x1f0 only 0x20 ends up set.
        assertEquals(6, Emulator.num("unlockedBackground"));
        assertEquals(0x20, Emulator.num("unlockMask") & 0x1f0);
        Emulator.press(Emulator.FIRE);
        waitMode(13);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitForMenu();
        Emulator.pick(66);
        assertEquals(36, Emulator.num("screenId"));
        Emulator.frames(2);
        // The statistics screen's third line shows one game after this win.
        assertEquals("1", ((String[]) Emulator.get("infoLines"))[2]);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitForMenu();
    }

    @Test
    public void rulesConflictsAndNotes() throws Exception {
        Emulator.call("resetBoard");
        Emulator.set("level", 0);
        Emulator.call("setCellValue", 0, 0, 5);
        Emulator.call("setCellValue", 0, 8, 5);
        Emulator.call("setCellValue", 8, 8, 5);
        // Three 5s at (0,0), (0,8) and (8,8) clash by column and by row: index 0 sets word 0 bit
        // 0, index 72 sets word 2 bit 8, and index 80 sets word 2 bit 16, for a total of 1 + (1<<8
        // | 1<<16).
        assertEquals(1 + (1 << 8 | 1 << 16), bits()[0] + (bits()[2] & (1 << 8 | 1 << 16)));
        Emulator.call("setCellValue", 0, 8, 0);
        assertEquals(0, bits()[0] | bits()[1] | bits()[2]);
        Emulator.call("setCellValue", 4, 4, 5);
        // At level 0, a 5 at (4,4) (index 40, word 1 bit 8) clashes with nothing.
        assertEquals(0, bits()[1]);
        Emulator.call("setCellValue", 4, 4, 0);
        Emulator.set("level", 4);
        Emulator.call("setCellValue", 4, 4, 5);
        // At level 4 the diagonals count as well, so (4,4) and (8,8) are flagged against (0,0).
        assertEquals(1 << 8, bits()[1]);
        assertEquals(1 << 16, bits()[2]);
        Emulator.call("setCellValue", 0, 0, 1);
        Emulator.call("setCellValue", 8, 0, 2);
        // (0,0) on one diagonal and (8,0) on the other both pass through (4,4), so digits 1 and 2
        // are not allowed there.
        byte[] allowed = (byte[]) Emulator.call("allowedDigits", 4, 4); // both diagonals
        assertEquals(0, allowed[1] + allowed[2]);
        Emulator.call("resetBoard");
        for (int slot = 0; slot < 4; slot++) {
            Emulator.set("entrySlot", slot);
            Emulator.call("setCell", 2, 3, slot + 6);
        }
        // Slots 0 to 3 hold notes 6 to 9 in the ones through thousands places, giving -9876; slot
        // 2 reads back as 8.
        assertEquals(-9876, at("grid", 2, 3));
        assertEquals(8, Emulator.call("getNoteDigit", 2, 3, 2));
        Emulator.set("entrySlot", 0);
        Emulator.call("setCell", 2, 3, 4);
        // A new note in slot 0 replaces only the ones digit (6 → 4), and repeating the same note
        // leaves the value unchanged.
        assertEquals(-9874, at("grid", 2, 3));
        Emulator.call("setCell", 2, 3, 4); // the same note again
        assertEquals(-9874, at("grid", 2, 3));
        Emulator.call("resetBoard");
        Emulator.set("level", 1);
        Emulator.set("entrySlot", 4);
        Object digits = Emulator.get("font"); // the board digits' font draws '0' as well
        assertTrue((Integer) digits.getClass().getMethod("measureText", String.class).invoke(digits, "10") > 0);
    }
}
