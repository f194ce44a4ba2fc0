/*
 * Runs the paid mode in one shared emulator and checks saving and Continue, suspend and resume,
 * the tutorial, and the layout of the save record. The tests run in name order and share state:
 * job2 expects the game that job1 continued to still be in play, and job3 first leaves whatever
 * mode it finds for the main menu. Grids are indexed [x][y]. game() joins everything Continue must
 * bring back into one string, so a single equality checks the whole restore.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Full version (the billing stand-in set to paid by this test only): save and continue, suspend and resume, tutorial. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTutorialTest {
    @BeforeClass
    public static void paid() throws Exception {
        Emulator.startToMenu();
        Emulator.setPaid(true);
    }

    private static short[][] grid() throws Exception {
        return (short[][]) Emulator.get("grid");
    }

    private static int[][] solution() throws Exception {
        return (int[][]) Emulator.get("solutionGrid");
    }

    /** The game state that Continue must bring back. */
    private static String game() throws Exception {
        StringBuilder b = new StringBuilder(java.util.Arrays.deepToString(grid()));
        b.append(java.util.Arrays.deepToString((Object[]) Emulator.get("givens")));
        b.append(java.util.Arrays.deepToString(solution()));
        for (String f : new String[] {"hintPoints", "hintCount", "correctCount", "puzzleNumber", "startBlankCount", "unsolvedCount", "difficulty"}) {
            b.append(' ').append(f).append('=').append(Emulator.get(f));
        }
        b.append(java.util.Arrays.toString((int[]) Emulator.get("filledMask")));
        return b.append(java.util.Arrays.toString((int[]) Emulator.get("conflictBits"))).toString();
    }

    private static int[] emptyCell() throws Exception {
        // Scans column by column and moves the cursor by setting its fields, so the next key acts
        // on the cell that was found.
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (grid()[x][y] == 0) {
                    Emulator.set("cursorX", x);
                    Emulator.set("cursorY", y);
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no empty cell");
    }

    @Test
    public void job1SaveAndContinueRestoreTheGame() throws Exception {
        Emulator.newGame();
        int[] c = emptyCell();
        // A digit that is surely wrong: solution % 9 + 1, so 9 becomes 1 and 4 becomes 5.
        int wrong = solution()[c[0]][c[1]] % 9 + 1;
        Emulator.pressUntil(48 + wrong, () -> grid()[c[0]][c[1]] == wrong);
        Emulator.waitFor("entry done", () -> Emulator.num("state") == 1);
        int[] n = emptyCell();
        // # opens notes (sub-state 3), '3' stores note 3 as -3, and # returns to sub-state 1.
        Emulator.pressUntil(Emulator.POUND, () -> Emulator.num("state") == 3);
        Emulator.pressUntil(51, () -> grid()[n[0]][n[1]] == -3);
        Emulator.pressUntil(Emulator.POUND, () -> Emulator.num("state") == 1);
        // five idle seconds in play save the game
        Emulator.set("lastInputTime", Emulator.num("playTime") - 7000L);
        Emulator.waitFor("idle save", () -> !Emulator.is("unsavedChanges"));
        // Changed after the idle save, so only the save made on leaving to the menu can carry 31.
        Emulator.set("hintPoints", 31);
        // going to the main menu saves it too: pause menu, last item, confirm
        Emulator.pressUntil(Emulator.SOFT1, () -> Emulator.mode() == 10);
        Emulator.pressUntil(Emulator.UP, () -> Emulator.num("startLevel") == 5);
        Emulator.pressUntil(Emulator.FIRE, () -> Emulator.mode() == 13);
        String saved = game();
        // The play time cut to whole seconds, for example 12345 ms becomes 12000; after Continue
        // the clock must be less than a second past it.
        long clock = Emulator.num("playTime") / 1000 * 1000;
        Emulator.pressUntil(Emulator.FIRE, () -> Emulator.mode() != 13);
        Emulator.waitForMenu();
        // as after a restart: nothing in memory, the record read by the constructor's check
        for (String f : new String[] {"grid", "givens", "solutionGrid"}) {
            Emulator.set(f, f.equals("grid") ? (Object) new short[9][9] : new int[9][9]);
        }
        Emulator.set("hasHint2", false);
        Emulator.call("checkSavedGame");
        Emulator.call("handleKey", 4);
        // startLevel 6 is the Continue item offered after the saved record is found.
        assertEquals("Continue offered and selected", 6, Emulator.num("startLevel"));
        Emulator.pressUntil(Emulator.FIRE, () -> Emulator.mode() == 11);
        Emulator.waitFor("play", () -> Emulator.mode() == 7);
        assertEquals(saved, game());
        assertTrue(Emulator.num("playTime") - clock < 1000);
    }

    @Test
    public void job2SuspendAndResume() throws Exception {
        Emulator.waitFor("play", () -> Emulator.mode() == 7 && Emulator.num("state") == 1);
        Display display = Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet());
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The key stays held while the canvas is hidden, to check that resuming drops it.
        keys.keyPressed(Emulator.RIGHT);
        long clock = Emulator.num("playTime");
        display.setCurrent(new Form("away"));
        Emulator.waitFor("hidden", () -> Emulator.is("reserve1"));
        // 2.5 seconds away must add less than 500 ms to playTime, and the game comes back in the
        // pause menu.
        Thread.sleep(2500);
        display.setCurrent((Displayable) Emulator.canvas());
        Emulator.waitFor("pause menu", () -> Emulator.mode() == 10);
        assertEquals(15, Emulator.num("screenId"));
        assertEquals("held key dropped", 0, Emulator.num("heldKeys"));
        assertTrue("away time not counted", Emulator.num("playTime") - clock < 500);
        keys.keyReleased(Emulator.RIGHT);
        Emulator.pressUntil(Emulator.FIRE, () -> Emulator.mode() == 7);
    }

    @Test
    public void job3TutorialToFreePlay() throws Exception {
        // job2 leaves a game in play, so this returns to the main menu through the pause menu's
        // last item and its confirmation.
        if (Emulator.mode() != 5) {
            Emulator.pressUntil(Emulator.SOFT1, () -> Emulator.mode() == 10);
            Emulator.pressUntil(Emulator.UP, () -> Emulator.num("startLevel") == 5);
            Emulator.pressUntil(Emulator.FIRE, () -> Emulator.mode() == 13);
            Emulator.pressUntil(Emulator.FIRE, () -> Emulator.mode() != 13);
            Emulator.waitForMenu();
        }
        // Bit 0x10 starts clear and must be set once the tutorial's puzzle is won.
        assertEquals(0, Emulator.num("unlockMask") & 0x10);
        Emulator.pressUntil(Emulator.UP, () -> Emulator.num("startLevel") == 5);
        Emulator.pressUntil(Emulator.FIRE, () -> Emulator.mode() == 6);
        Emulator.waitFor("tutorial", () -> Emulator.mode() == 7 && Emulator.num("state") == 10);
        String[] strings = (String[]) Emulator.get("strings");
        int[] steps = (int[]) Emulator.get("TUTORIAL_STEPS");
        boolean wrongShown = false;
        while (Emulator.num("tutorialStep") < 48) {
            int step = (int) Emulator.num("tutorialStep");
            long state = Emulator.num("state");
            if (state == 10 && steps[step] >= 0) {
                // A step entry packs two string indices, the low byte and the bits from 8 up, and
                // either may be the current text; for example 0x0305 would mean string 5 or string
                // 3. A negative entry has no text to wait for.
                Emulator.waitFor("text of step " + step, () -> strings[steps[step] & 0xff].equals(Emulator.get("dialogText"))
                        || strings[steps[step] >> 8].equals(Emulator.get("dialogText")));
            }
            if (step == 30) {
                // The example cells (2,2)=1, (1,2)=2 and (0,1)=9 give 1 + 2*10 + 9*100 = 921.
                assertEquals("example cells", 1 + 2 * 10 + 9 * 100, grid()[2][2] + grid()[1][2] * 10 + grid()[0][1] * 100);
            }
            if ((step == 34 || step == 43) && state == 1) {
                // Steps 34 and 43 wait for cursor moves, so the key is held 150 ms, long enough to
                // span several frames.
                int key = step == 43 ? Emulator.DOWN : Emulator.num("cursorX") > 0 ? Emulator.LEFT : Emulator.UP;
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
                Thread.sleep(150);
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            } else if (step == 37 && state == 1) {
                int answer = solution()[0][0];
                // The first answer is wrong (answer % 9 + 1) until step 38 has shown strings[41],
                // after which the right digit is typed.
                Emulator.press(48 + (wrongShown ? answer : answer % 9 + 1));
                Emulator.waitFor("answer taken", () -> Emulator.num("tutorialStep") != 37 || Emulator.num("state") == 10);
            } else {
                wrongShown |= step == 38 && strings[41].equals(Emulator.get("dialogText"));
                Emulator.press(Emulator.FIRE);
            }
            Emulator.frames(1);
        }
        assertTrue("a wrong digit says so", wrongShown);
        assertEquals(1, Emulator.num("state"));
        assertTrue(Emulator.is("notesKeyEnabled"));
        // finishing the puzzle unlocks background 5
        int[] c = emptyCell();
        // Every cell except one is filled with its solution and the count is set to 1, so a single
        // correct key wins.
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                grid()[x][y] = x == c[0] && y == c[1] ? 0 : (short) solution()[x][y];
            }
        }
        Emulator.set("unsolvedCount", 1);
        Emulator.pressUntil(48 + solution()[c[0]][c[1]], () -> Emulator.mode() == 8);
        Emulator.waitFor("won", () -> Emulator.num("state") == 1);
        Emulator.pressUntil(Emulator.FIRE, () -> Emulator.mode() == 9);
        assertEquals(0x10, Emulator.num("unlockMask") & 0x10);
    }

    @Test
    public void recordSectionsStayApart() throws Exception {
        byte[] record = new byte[735];
        // Section 2 written into an empty 735-byte buffer leaves the first 149 bytes zero;
        // sections 1 and 0 written afterwards must leave bytes 149 to 734 as they were, and bytes
        // from 442 on stay zero.
        Emulator.call("writeState", record, 2);
        assertArrayEquals("section 2 starts at byte 149", new byte[149], java.util.Arrays.copyOf(record, 149));
        byte[] copy = java.util.Arrays.copyOfRange(record, 149, 735);
        Emulator.call("writeState", record, 1);
        Emulator.call("writeState", record, 0);
        assertArrayEquals("sections 0 and 1 leave the game alone", copy, java.util.Arrays.copyOfRange(record, 149, 735));
        assertArrayEquals("the game section ends at byte 442", new byte[735 - 442], java.util.Arrays.copyOfRange(record, 442, 735));
    }
}
