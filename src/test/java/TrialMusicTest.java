/*
 * Drives the trial build through the emulator with sound on, after replacing every music player
 * with a reflection proxy that records starts and stops by track number. The class setup runs
 * once, so the tests share the proxies, the started list and the playing and stops arrays.
 * NAME_ASCENDING ordering runs job4, then job5, then the save test, and each test starts from the
 * screen the previous one left. The proxy handler and takeStarted both lock the started list, so a
 * snapshot-and-clear never interleaves with a recorded call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The trial (the billing stand-in as shipped, never set to paid here), with sound on and recording players. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialMusicTest {
    /** Tracks started, in order, and the tracks playing now. */
    private static final List<Integer> started = new ArrayList<Integer>();
    /**
     * Indexed by track number, so this assumes the game has at most six players.
     */
    private static final boolean[] playing = new boolean[6];
    /**
     * Stop calls per track; a test reads the count before an action and waits for it to rise.
     */
    private static final int[] stops = new int[6];

    @BeforeClass
    public static void trialWithSound() throws Exception {
        // Reaches the main menu first, so the players array exists before it is patched.
        Emulator.startToMenu(true);
        Field f = Emulator.type("SudokuCanvas").getDeclaredField("musicPlayers");
        f.setAccessible(true);
        // The field is static, hence get(null); the array is filled in place, so the game's own
        // references see the proxies.
        Player[] players = (Player[]) f.get(null);
        for (int i = 0; i < players.length; i++) {
            // Each lambda needs its own effectively final copy of the loop index.
            final int track = i;
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                    (proxy, m, args) -> {
                        synchronized (started) {
                            if (m.getName().equals("start")) {
                                started.add(track);
                                playing[track] = true;
                            } else if (m.getName().equals("stop")) {
                                playing[track] = false;
                                stops[track]++;
                            } else if (m.getName().equals("getState")) {
                                return playing[track] ? Player.STARTED : Player.PREFETCHED;
                            }
                        }
                        // Proxy unboxes return values for primitive return types, so returning
                        // null from a long method such as getMediaTime would throw; other calls
                        // get null.
                        return m.getReturnType() == long.class ? (Object) 0L : null;
                    });
        }
    }

    /**
     * Hands back only the tracks started since the previous call, so a check can't see earlier
     * starts.
     */
    private static List<Integer> takeStarted() {
        synchronized (started) {
            List<Integer> list = new ArrayList<Integer>(started);
            started.clear();
            return list;
        }
    }

    @Test
    public void job4TrialCountdownAndPortalItems() throws Exception {
        Emulator.waitFor("menu music", () -> playing[1]);
        // the portal items (main menu items 4 to 6) stop the music, go to the stand-in and come back
        for (int item = 4; item <= 6; item++) {
            final int i = item;
            Emulator.pressUntil(Emulator.DOWN, () -> Emulator.num("startLevel") == i);
            // The count is taken before FIRE, so only a fresh stop of the menu track ends the
            // wait.
            int stopped = stops[1];
            Emulator.pressUntil(Emulator.FIRE, () -> stops[1] > stopped);
            assertEquals(5, Emulator.mode());
            assertEquals(4, Emulator.num("screenId"));
            assertFalse((Boolean) Emulator.get("GloftPSDK", "paused"));
        }
        Emulator.pressUntil(Emulator.DOWN, () -> Emulator.num("startLevel") == 0);
        Emulator.newGame();
        // Shortens the countdown so the trial end comes quickly; the assertions below expect it
        // restored to 120000.
        Emulator.set("timer3", 1000L);
        Emulator.waitFor("trial end", () -> Emulator.mode() != 7);
        assertEquals(5, Emulator.mode());
        assertEquals(4, Emulator.num("screenId"));
        assertEquals(120000L, Emulator.num("timer3"));
        assertFalse((Boolean) Emulator.get("GloftPSDK", "paused"));
        assertTrue(Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent() == Emulator.canvas());
    }

    @Test
    public void job5MusicOnlyWithSoundOn() throws Exception {
        Emulator.waitForMenu();
        Emulator.pressUntil(Emulator.UP, () -> Emulator.num("startLevel") == 0);
        // Clears earlier starts so the first entry after newGame is the game-start track.
        takeStarted();
        Emulator.newGame();
        assertEquals("game start", 3, (int) takeStarted().get(0));
        short[][] grid = (short[][]) Emulator.get("grid");
        int[][] solution = (int[][]) Emulator.get("solutionGrid");
        int cell = 80;
        // Scans backwards from cell 80 (column 8, row 8) to the last empty cell; grid is indexed
        // [column][row], so cell 79 means column 7, row 8.
        while (grid[cell % 9][cell / 9] != 0) {
            cell--;
        }
        // the candidates hint needs an empty cell under the cursor
        Emulator.set("cursorX", cell % 9);
        Emulator.set("cursorY", cell / 9);
        for (int type = 0; type < 3; type++) {
            final int t = type;
            Emulator.pressUntil(Emulator.STAR, () -> Emulator.mode() == 10);
            Emulator.pressUntil(Emulator.DOWN, () -> Emulator.num("startLevel") == t);
            Emulator.pressUntil(Emulator.FIRE, () -> Emulator.mode() == 7);
            // Hint types 0, 1 and 2 are expected to start tracks 2, 3 and 4.
            Emulator.waitFor("hint track " + (t + 2), () -> started.contains(2 + t));
            Emulator.pressUntil(Emulator.SOFT2, () -> Emulator.num("activeHint") == 0 && Emulator.num("state") == 1);
            takeStarted();
        }
        Emulator.set("soundOn", false);
        // Scans again so the cursor sits on a cell that is still empty.
        while (grid[cell % 9][cell / 9] != 0) {
            cell--;
        }
        Emulator.set("cursorX", cell % 9);
        Emulator.set("cursorY", cell / 9);
        Emulator.pressUntil(Emulator.STAR, () -> Emulator.mode() == 10);
        // No DOWN press, so the hint type is whatever startLevel already holds.
        Emulator.pressUntil(Emulator.FIRE, () -> Emulator.mode() == 7);
        Emulator.pressUntil(Emulator.SOFT2, () -> Emulator.num("activeHint") == 0 && Emulator.num("state") == 1);
        assertEquals("sound off: no hint track", new ArrayList<Integer>(), takeStarted());
        Emulator.set("soundOn", true);
        // the last digit wins the game (win track), a first Easy win unlocks a background (unlock track)
        final int last = cell;
        for (int i = 0; i < 81; i++) {
            // Fills every cell from the solution except the chosen one, leaving a single digit to
            // win with.
            grid[i % 9][i / 9] = i == last ? 0 : (short) solution[i % 9][i / 9];
        }
        Emulator.set("unsolvedCount", 1);
        // 48 plus the digit is the numeric key code, so digit 7 presses key 55, the '7' key.
        Emulator.pressUntil(48 + solution[last % 9][last / 9], () -> Emulator.mode() == 8);
        Emulator.waitFor("win track", () -> started.contains(0));
        Emulator.pressUntil(Emulator.FIRE, () -> Emulator.mode() == 9);
        Emulator.pressUntil(Emulator.FIRE, () -> Emulator.mode() == 18);
        Emulator.waitFor("unlock track", () -> started.contains(2));
    }

    @Test
    public void trialSavesOnlySettingsAndHidesContinueAndTutorial() throws Exception {
        byte[] record = new byte[735];
        // In the trial, sections 3, 2 and 1 write nothing, which leaves the buffer all zero.
        Emulator.call("writeState", record, 3);
        Emulator.call("writeState", record, 2);
        Emulator.call("writeState", record, 1);
        assertArrayEquals(new byte[735], record);
        Emulator.call("writeState", record, 0);
        assertEquals("language stored plus one", 1, record[4]);
        Emulator.set("hasHint2", true);
        Emulator.set("screenId", 4);
        assertEquals("Continue hidden", 9, ((Number) Emulator.call("computeLimit")).intValue());
    }
}
