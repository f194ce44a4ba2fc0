import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftPSDK once in MicroEmulator's headless host (one emulator per test JVM) and drives it
 * with key presses, as a player would. The game runs in the emulator's own MIDlet class loader
 * (which serves its resources), so its state is read through reflection on that loader's classes.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    public static final int STAR = 42, POUND = 35;
    private static ClassLoader loader;

    private Emulator() {
    }

    /** Starts the MIDlet with a fresh home folder (and so an empty record store). */
    public static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        File home = Files.createTempDirectory("sudoku-home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "128", "160", "--logCallLocation", "false",
                "GloftPSDK"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("canvas thread", () -> num("frameCount") > 0);
    }

    /** Starts the game and answers its first screens: language (English), sound (off), main menu. */
    public static void startToMenu() throws Exception {
        startToMenu(false);
    }

    /** As startToMenu(), answering the sound prompt with the given choice. */
    public static void startToMenu(boolean sound) throws Exception {
        start();
        waitFor("language or sound prompt", () -> mode() == 3 || mode() == 4);
        if (mode() == 3) {
            press(FIRE);
        }
        waitFor("sound prompt", () -> mode() == 4);
        frames(3);
        pressUntil(sound ? SOFT1 : SOFT2, () -> mode() != 4);
        waitForMenu();
    }

    public static void waitForMenu() throws Exception {
        waitFor("main menu", () -> mode() == 5 && num("screenId") == 4 && is("loadingShown"));
        frames(3);
    }

    /** From the main menu's first item, starts an Easy game and waits until it is in play. */
    public static void newGame() throws Exception {
        pressUntil(FIRE, () -> num("screenId") == 26);
        pressUntil(FIRE, () -> mode() == 6);
        waitFor("game info", () -> mode() == 12);
        pressUntil(FIRE, () -> mode() == 7);
    }

    /** Makes the billing stand-in answer "paid" (tests only) and rebuilds the menu table that depends on it. */
    public static void setPaid(boolean paid) throws Exception {
        Field mode = type("com.mbizglobal.MoMIDlet").getDeclaredField("gameMode");
        mode.setAccessible(true);
        mode.setInt(get("GloftPSDK", "instance"), paid ? 1 : 0);
        type("GloftPSDK").getMethod("initModeTable").invoke(null);
    }

    /**
     * Presses a key and holds it for two frames, as a player's press lasts (the board cursor moves
     * only while a key is held at a frame), then lets the game run a frame.
     */
    public static void press(int key) throws Exception {
        ready();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        frames(2);
        display.keyReleased(key);
        frames(1);
    }

    /** Taps a key (pressed and released between two frames) once the game takes input. */
    public static void send(int key) throws Exception {
        ready();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(15);
        display.keyReleased(key);
    }

    /**
     * Presses the key until the condition holds: the game drops keys for two frames after it redraws
     * a menu or resumes (skippingFrames), so one press can go unseen.
     */
    public static void pressUntil(int key, Condition condition) throws Exception {
        for (int i = 0; i < 5 && !condition.holds(); i++) {
            press(key);
            frames(2);
        }
        waitFor("key " + key + " taken", condition);
    }

    /** On a menu screen, moves down until the selected item has the action (its text id), then confirms. */
    public static void pick(int action) throws Exception {
        for (int i = 0; i < 12 && item() != action; i++) {
            press(DOWN);
        }
        if (item() != action) {
            throw new AssertionError("no item " + action + " on screen " + num("screenId"));
        }
        press(FIRE);
    }

    private static int item() throws Exception {
        int[] table = (int[]) get("keyMap");
        return table[(int) (num("screenId") + num("startLevel") + 1)] & 0xff;
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Keys that arrive while the game skips frames after a screen change (skippingFrames) are dropped, so
     * input waits until a frame has been drawn with skippingFrames clear.
     */
    private static void ready() throws Exception {
        do {
            frames(1);
            afterPaint();
        } while (is("skippingFrames"));
    }

    /** Waits until the event thread, which paints the frames, has finished the current one. */
    private static void afterPaint() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        done.await();
    }

    /** Waits until the game has drawn n more frames. */
    public static void frames(int n) throws Exception {
        long target = num("frameCount") + n;
        waitFor(n + " frames", () -> num("frameCount") >= target);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (mode " + mode() + ", screen "
                        + num("screenId") + ", state " + num("state") + ")");
            }
            Thread.sleep(10);
        }
    }

    // ---- the game's state, read and written through the MIDlet's class loader ----

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    public static Object canvas() throws Exception {
        return get("GloftPSDK", "gameCanvas");
    }

    public static Object get(String className, String name) throws Exception {
        Field f = type(className).getField(name);
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas());
    }

    /** A field of SudokuCanvas, static or of the running canvas. */
    public static Object get(String name) throws Exception {
        return get("SudokuCanvas", name);
    }

    public static long num(String name) throws Exception {
        return ((Number) get(name)).longValue();
    }

    public static boolean is(String name) throws Exception {
        return (Boolean) get(name);
    }

    public static int mode() throws Exception {
        return (int) num("gameMode");
    }

    public static void set(String name, Object value) throws Exception {
        Field f = type("SudokuCanvas").getField(name);
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas(), value);
    }

    /** Calls a method of the running canvas on the caller's thread. */
    public static Object call(String name, Object... args) throws Exception {
        for (Method m : type("SudokuCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
