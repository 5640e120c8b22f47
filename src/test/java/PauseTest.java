/*
 * Pauses play with the left soft key (screen 5) and works the pause menu: resume, sound toggle,
 * the exit prompt and back, and restarting the stage. It then checks that hiding and showing the
 * canvas pauses again, and quits to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PauseTest extends GameTest {

    static int cursorAt() {
        return num(canvas(), "pauseCursor");
    }

    @Test
    public void theLeftSoftKeyPausesAndTheMenuActs() {
        playStage(0, 0);
        press(SOFT_LEFT);
        waitScreen(5);
        press(SELECT);
        waitScreen(12);
        press(SOFT_LEFT);
        waitScreen(5);
        press(DOWN, 3);
        press(SELECT);
        assertEquals("sound off", 0, num("GameCanvas", "soundEnabled"));
        press(SELECT);
        assertEquals(1, num("GameCanvas", "soundEnabled"));
        press(DOWN);
        press(SELECT);
        waitScreen(10);
        press(SOFT_RIGHT);
        waitScreen(5);
        press(DOWN);
        assertEquals(0, cursorAt());
        press(DOWN);
        press(SELECT);
        waitScreen(11);
        waitStory();
        // Calling hideNotify then showNotify, as the platform does when the application leaves and
        // regains the display.
        call(canvas(), "GameCanvas", "hideNotify");
        call(canvas(), "GameCanvas", "showNotify");
        assertEquals("coming back pauses", 5, screen());
        press(DOWN, 2);
        press(SELECT);
        waitScreen(2);
    }
}
