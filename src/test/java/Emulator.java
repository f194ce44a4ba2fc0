import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import com.mbizglobal.MoMIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftPSDK once in MicroEmulator's headless host (one emulator per test JVM) and drives it
 * with key presses, as a player would.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    public static final int STAR = 42, POUND = 35;
    private static boolean started;

    private Emulator() {
    }

    /** Starts the MIDlet with a fresh home folder (and so an empty record store). */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        File home = Files.createTempDirectory("sudoku-home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--resizableDevice", "128", "160",
                "--logCallLocation", "false", "GloftPSDK"});
        waitFor("canvas thread", () -> GloftPSDK.threadStarted && SudokuCanvas.frameCount > 0);
    }

    /** Starts the game and answers its first screens: language (English), sound (off), main menu. */
    public static void startToMenu() throws Exception {
        start();
        waitFor("language or sound prompt", () -> SudokuCanvas.gameMode == 3 || SudokuCanvas.gameMode == 4);
        if (SudokuCanvas.gameMode == 3) {
            press(FIRE);
        }
        waitFor("sound prompt", () -> SudokuCanvas.gameMode == 4 && SudokuCanvas.strings != null);
        frames(3);
        press(SOFT2);
        waitForMenu();
    }

    public static void waitForMenu() throws Exception {
        waitFor("main menu", () -> SudokuCanvas.gameMode == 5 && SudokuCanvas.screenId == 4);
        frames(2);
    }

    /** Makes the billing stand-in answer "paid" (tests only), and rebuilds the table that depends on it. */
    public static void setPaid(boolean paid) throws Exception {
        Field mode = MoMIDlet.class.getDeclaredField("gameMode");
        mode.setAccessible(true);
        mode.setInt(GloftPSDK.instance, paid ? 1 : 0);
        GloftPSDK.initModeTable();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    public static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(20);
        display.keyReleased(key);
        frames(3);
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits until the game has drawn n more frames. */
    public static void frames(int n) throws Exception {
        long target = SudokuCanvas.frameCount + n;
        waitFor(n + " frames", () -> SudokuCanvas.frameCount >= target);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (mode " + SudokuCanvas.gameMode
                        + ", screen " + SudokuCanvas.screenId + ", state " + SudokuCanvas.state + ")");
            }
            Thread.sleep(10);
        }
    }

    public static SudokuCanvas canvas() {
        return (SudokuCanvas) GloftPSDK.gameCanvas;
    }
}
