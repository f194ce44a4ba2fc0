/*
 * Checks the main menu, options, statistics and About in the unpaid mode by pressing keys in one
 * emulator that is started once for the whole class. Each test starts from the main menu (mode 5,
 * screen 4), so a test that ends deep in a sub-screen does not disturb the next one. What the game
 * saves is read back from record 1 of the "sudoku" record store. A test that turns on the paid
 * mode or fakes a saved game turns them off again before it presses more keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, options, statistics and About, driven by keys in the trial. */
public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.startToMenu();
    }

    @Before
    public void backToMainMenu() throws Exception {
        // Up to five back presses, each followed by 45 frames so that a screen transition can
        // finish; if the menu still has not returned, waitForMenu fails with a timeout that
        // reports the mode and screen.
        for (int i = 0; i < 5 && !(Emulator.mode() == 5 && Emulator.num("screenId") == 4); i++) {
            Emulator.press(Emulator.SOFT2);
            Emulator.frames(45);
        }
        Emulator.waitForMenu();
    }

    private static byte[] settings() throws Exception {
        // The false argument means the store is not created, so this throws if the game has never
        // saved; record 1 is the settings section, and the store is closed before the bytes are
        // returned.
        RecordStore store = RecordStore.openRecordStore("sudoku", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void mainMenuMovesWrapsAndHidesContinueInTheTrial() throws Exception {
        // computeLimit counts from zero, so 9 means ten items, and 7 in the paid mode means
        // Continue and one other entry count as shown.
        assertEquals(9, Emulator.call("computeLimit"));   // ten items, Continue hidden
        Emulator.set("hasHint2", true);                   // a saved game: hidden in the trial,
        assertEquals(9, Emulator.call("computeLimit"));
        Emulator.setPaid(true);                           // shown in the full version
        assertEquals(7, Emulator.call("computeLimit"));
        Emulator.setPaid(false);
        Emulator.set("hasHint2", false);
        // Remembers the current item so the wrap can be checked: UP gives (item + 8) % 9, so item
        // 3 goes to 2 and item 0 wraps to 8, a cycle of nine positions.
        long item = Emulator.num("startLevel");
        Emulator.press(Emulator.UP);
        assertEquals((item + 8) % 9, Emulator.num("startLevel"));
        Emulator.pick(106);                               // Tutorial: locked in the trial
        assertEquals(5, Emulator.mode());
        assertEquals(4, Emulator.num("screenId"));
        Emulator.pick(46);
        assertEquals(44, Emulator.num("screenId"));
        // Back from the options returns to the main menu with item 1 selected, not to the first
        // item.
        Emulator.press(Emulator.SOFT2);
        assertEquals(4, Emulator.num("screenId"));
        assertEquals(1, Emulator.num("startLevel"));
    }

    @Test
    public void optionsAreChosenSavedAndRestoredOnBack() throws Exception {
        Emulator.pick(46);
        Emulator.press(Emulator.DOWN);                    // Controls
        Emulator.press(Emulator.FIRE);
        assertEquals(60, Emulator.num("screenId"));
        // Two RIGHT presses move the choice to scheme 2; FIRE shows mode 14 before the options
        // screen returns, which the waitFor below covers.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(14, Emulator.mode());
        assertEquals(2, Emulator.num("controlScheme"));
        Emulator.waitFor("options", () -> Emulator.mode() == 5 && Emulator.num("screenId") == 44);
        // The control scheme is the first byte of the saved settings record.
        assertEquals(2, settings()[0]);                   // stored in the settings section
        Emulator.press(Emulator.DOWN);                    // Digit style: back restores the style
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("digit style", () -> Emulator.num("screenId") == 62 && Emulator.mode() == 5);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("preview", () -> Emulator.mode() == 5);
        Emulator.press(Emulator.SOFT2);
        assertEquals(0, Emulator.num("digitStyle"));
        assertEquals(44, Emulator.num("screenId"));
        Emulator.press(Emulator.DOWN, 2);                 // Guide lines on
        Emulator.press(Emulator.FIRE);
        assertEquals(91, Emulator.num("screenId"));
        boolean guides = Emulator.is("guideLinesOn");
        // The test flips whatever guide-line state it finds, so it passes from either starting
        // value.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(!guides, Emulator.is("guideLinesOn"));
        // Guide lines are bit 0x20 of the second settings byte, and that bit must match the field
        // right after the change.
        assertEquals(!guides, (settings()[1] & 0x20) != 0);
    }

    @Test
    public void lockedBackgroundIsRefused() throws Exception {
        Emulator.pick(46);
        Emulator.press(Emulator.UP, 2);                   // Background
        Emulator.press(Emulator.FIRE);
        assertEquals(71, Emulator.num("screenId"));
        Emulator.press(Emulator.DOWN);                    // Choose
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("background choice", () -> Emulator.num("screenId") == 74 && Emulator.mode() == 5);
        Emulator.press(Emulator.LEFT);                    // the last background: locked
        Emulator.waitFor("preview", () -> Emulator.num("selection") == 6);
        // A background is locked while its bit in unlockMask is clear; here 1 << 6 is 64 and the
        // masked result is 0.
        assertEquals(0, (1 << 6) & Emulator.num("unlockMask"));
        // FIRE on a locked background stays on the choice screen (74) and leaves fixedBackground
        // at 0.
        Emulator.press(Emulator.FIRE);
        assertEquals(74, Emulator.num("screenId"));
        assertEquals(0, Emulator.num("fixedBackground"));
    }

    @Test
    public void statisticsStepThroughTheDifficulties() throws Exception {
        Emulator.pick(66);
        assertEquals(36, Emulator.num("screenId"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.num("optionIndex"));
        Emulator.press(Emulator.LEFT, 2);
        // RIGHT from 0 gives 1, then LEFT twice goes 1 → 0 → 4, so the statistics cycle over five
        // difficulties with wraparound.
        assertEquals(4, Emulator.num("optionIndex"));
        Emulator.press(Emulator.SOFT2);
        assertEquals(4, Emulator.num("screenId"));
    }

    @Test
    public void aboutShowsTheCreditsAndBackReturns() throws Exception {
        Emulator.pick(59);
        assertEquals(16, Emulator.mode());
        // About replaces strings[0] with the credits text, which carries the version number; after
        // back, the normal table is in place again.
        assertTrue(((String[]) Emulator.get("strings"))[0].contains("5.7.1"));
        Emulator.frames(20);
        Emulator.press(Emulator.SOFT2);
        assertEquals(5, Emulator.mode());
        assertFalse(((String[]) Emulator.get("strings"))[0].contains("5.7.1"));
    }
}
