/*
 * Runs the application lifecycle on MoMIDlet. The constructor records the platform code, builds
 * the MScreen and the SudokuCanvas, and stores itself in instance. startApp fetches the Display
 * and shows the first screen only once. Events and commands go straight to the MScreen. When
 * control returns through resumeToMIDlet, the canvas thread starts on first use, keyMap is
 * refilled for the platform and game mode, and the canvas is made current.
 */
import com.mbizglobal.MoMIDlet;
import com.mbizglobal.ui.MScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public class GloftPSDK extends MoMIDlet {
    public static GloftPSDK instance;
    public static SudokuCanvas gameCanvas = null;
    public static Display display = null;
    public static MScreen screen = null;
    public static boolean started = false;
    public static boolean threadStarted = false;
    public static int platform;
    public static boolean paused = false;
    /**
     * First keyMap index written by the mode switch in initModeTable; with 4, modes -1 and 0 fill
     * keyMap[4..14] and mode 1 fills keyMap[4..11].
     */
    public static int dataOffset = 4;

    public GloftPSDK() {
        platform = MoMIDlet.getPlatform();
        screen = new MScreen(this);
        gameCanvas = new SudokuCanvas();
        instance = this;
    }

    public final void startApp() {
        display = Display.getDisplay(this);
        // The started flag makes a later startApp, such as after a pause, keep the current screen
        // instead of showing the first one again.
        if (!started) {
            started = true;
            screen.showFirstScreen();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            gameCanvas = null;
        }
    }

    public static final void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // From here on instance is null, so a later quit or initModeTable call would throw a
        // NullPointerException.
        instance = null;
    }

    public final void eventAction(int event, String param) {
        screen.eventAction(event, param);
    }

    public final synchronized void commandAction(Command command) {
        screen.commandAction(command);
    }

    public final void resumeToMIDlet() {
        // The thread is created once and kept across resumes; new Thread(gameCanvas) requires
        // SudokuCanvas to be a Runnable.
        if (!threadStarted) {
            new Thread(gameCanvas).start();
            threadStarted = true;
        }

        initModeTable();

        paused = false;
        display.setCurrent(gameCanvas);
    }

    public static final void initModeTable() {
        // Platform 7 leaves keyMap[44..52] as they were; every other platform overwrites them with
        // fixed values.
        if (platform != 7) {
            SudokuCanvas.keyMap[44] = 7;
            SudokuCanvas.keyMap[45] = 15428;
            SudokuCanvas.keyMap[46] = 15939;
            SudokuCanvas.keyMap[47] = 21888;
            SudokuCanvas.keyMap[48] = 23462;
            SudokuCanvas.keyMap[49] = 24746;
            SudokuCanvas.keyMap[50] = 18268;
            SudokuCanvas.keyMap[51] = 136;
            SudokuCanvas.keyMap[52] = 431;
        }

        // Modes -1 and 0 write the same eleven values at dataOffset. Mode 1 writes eight, with a
        // different first value and three fewer in the middle, so keyMap[dataOffset+8..+10] keep
        // their earlier contents. Any other mode writes nothing here.
        switch (((MoMIDlet) instance).getGameMode()) {
            case -1:
                SudokuCanvas.keyMap[dataOffset] = 10;
                SudokuCanvas.keyMap[dataOffset + 1] = 6701;
                SudokuCanvas.keyMap[dataOffset + 2] = 11310;
                SudokuCanvas.keyMap[dataOffset + 3] = 9282;
                SudokuCanvas.keyMap[dataOffset + 4] = 59;
                SudokuCanvas.keyMap[dataOffset + 5] = 49;
                SudokuCanvas.keyMap[dataOffset + 6] = 47;
                SudokuCanvas.keyMap[dataOffset + 7] = 48;
                SudokuCanvas.keyMap[dataOffset + 8] = 50;
                SudokuCanvas.keyMap[dataOffset + 9] = 106;
                SudokuCanvas.keyMap[dataOffset + 10] = 65;
                return;
            case 0:
                SudokuCanvas.keyMap[dataOffset] = 10;
                SudokuCanvas.keyMap[dataOffset + 1] = 6701;
                SudokuCanvas.keyMap[dataOffset + 2] = 11310;
                SudokuCanvas.keyMap[dataOffset + 3] = 9282;
                SudokuCanvas.keyMap[dataOffset + 4] = 59;
                SudokuCanvas.keyMap[dataOffset + 5] = 49;
                SudokuCanvas.keyMap[dataOffset + 6] = 47;
                SudokuCanvas.keyMap[dataOffset + 7] = 48;
                SudokuCanvas.keyMap[dataOffset + 8] = 50;
                SudokuCanvas.keyMap[dataOffset + 9] = 106;
                SudokuCanvas.keyMap[dataOffset + 10] = 65;
                return;
            case 1:
                SudokuCanvas.keyMap[dataOffset] = 7;
                SudokuCanvas.keyMap[dataOffset + 1] = 6701;
                SudokuCanvas.keyMap[dataOffset + 2] = 11310;
                SudokuCanvas.keyMap[dataOffset + 3] = 9282;
                SudokuCanvas.keyMap[dataOffset + 4] = 59;
                SudokuCanvas.keyMap[dataOffset + 5] = 50;
                SudokuCanvas.keyMap[dataOffset + 6] = 106;
                SudokuCanvas.keyMap[dataOffset + 7] = 65;
        }
    }
}
