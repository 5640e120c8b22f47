/*
 * Turns sound off in the main menu and backs out of the exit prompt with nothing stored. It then
 * exits and checks the SOUND, LEVEL and SCORE records. Finally it checks that a newly built
 * GameCanvas reads the sound setting back.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ExitTest extends GameTest {

    static byte[] record(String name) {
        return (byte[]) call(canvas(), "GameCanvas", "readRecord", name, 1);
    }

    @Test
    public void soundOffThenExitSavesAndTheNextStartReadsIt() throws Exception {
        toMenu();
        press(DOWN);
        press(SELECT);
        assertEquals(0, num("GameCanvas", "soundEnabled"));
        press(DOWN, 3);
        press(SELECT);
        waitScreen(10);
        // Screen 10 asks before exiting; the right soft key returns to the menu without saving.
        press(SOFT_RIGHT);
        waitScreen(2);
        assertNull("nothing saved yet", record("SOUND"));
        press(SELECT);
        waitScreen(10);
        press(SELECT);
        waitUntil("the scores are saved", () -> record("SCORE") != null, 5000);
        assertArrayEquals(new byte[] { 0 }, record("SOUND"));
        assertArrayEquals(new byte[7], record("LEVEL"));
        // Seven high scores of four bytes each.
        assertEquals(7 * 4, record("SCORE").length);
        set("GameCanvas", "soundEnabled", (byte) 1);
        // Setting sound on first means a 0 afterwards can only come from the constructor reading
        // the SOUND record.
        loader.loadClass("GameCanvas").getDeclaredConstructor().newInstance();
        assertEquals("read at the next start", 0, num("GameCanvas", "soundEnabled"));
    }
}
