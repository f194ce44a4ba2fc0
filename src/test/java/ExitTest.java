import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit asks first: No returns to the menu, Yes ends the run loop and the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Emulator.startToMenu();
        Emulator.press(Emulator.UP, 2);                   // Exit sits above Tutorial
        Emulator.press(Emulator.FIRE);
        assertEquals(15, Emulator.mode());
        Emulator.press(Emulator.SOFT2);
        assertEquals(5, Emulator.mode());
        assertEquals(7, Emulator.num("startLevel"));
        Emulator.press(Emulator.FIRE);
        assertEquals(15, Emulator.mode());
        Emulator.send(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", () -> Emulator.get("GloftPSDK", "instance") == null);
        assertEquals(-1, Emulator.mode());
        assertNull(Emulator.get("GloftPSDK", "gameCanvas"));
    }
}
