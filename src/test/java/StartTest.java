import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The game starts in the emulator, loads its resources and reaches the main menu. */
public class StartTest {
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        Emulator.startToMenu();
        assertEquals(5, Emulator.mode());
        assertEquals(4, Emulator.num("screenId"));
        assertNotNull(Emulator.get("strings"));
        assertEquals(177, ((String[]) Emulator.get("strings")).length);
    }
}
