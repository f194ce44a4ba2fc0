import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** First start: logo, language menu, sound prompt, loading, main menu; the language is stored. */
public class StartTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("logo", () -> Emulator.mode() == 1);
        Emulator.waitFor("language menu", () -> Emulator.mode() == 3);
        Emulator.frames(3);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.num("languageChoice"));
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("sound prompt", () -> Emulator.mode() == 4);
        assertEquals(177, ((String[]) Emulator.get("strings")).length);
        Emulator.frames(3);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.is("soundOn"));
        Emulator.waitForMenu();
        // the settings section holds the language, stored one higher (0 = not chosen yet)
        RecordStore store = RecordStore.openRecordStore("sudoku", false);
        assertEquals(1, store.getRecord(1)[4]);
        store.closeRecordStore();
    }
}
