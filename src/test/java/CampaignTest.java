/*
 * Walks the campaign menus: level select (screen 3), then the briefing (screen 4) with its
 * scrolling text. It backs out with the right soft key, goes in again, and passes through loading
 * (screen 11) into the stage (screen 12).
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CampaignTest extends GameTest {

    @Test
    public void levelSelectThenBriefingThenStageLoading() {
        toMenu();
        press(SELECT);
        waitScreen(3);
        press(RIGHT);
        assertEquals("only the first level is unlocked", 0, num(canvas(), "levelIndex"));
        press(SELECT);
        waitScreen(4);
        assertEquals(8, ((String[]) of(canvas(), "stageLines")).length);
        press(DOWN);
        // The first Down scrolls the eight briefing lines to offset 6, and a second Down leaves it
        // there, so 6 is the furthest scroll.
        assertEquals(6, num("GameCanvas", "scrollOffset"));
        press(DOWN);
        assertEquals(6, num("GameCanvas", "scrollOffset"));
        press(UP);
        assertEquals(0, num("GameCanvas", "scrollOffset"));
        press(RIGHT);
        assertEquals("only the first stage is unlocked", 0, num(canvas(), "stageIndex"));
        press(SOFT_RIGHT);
        waitScreen(3);
        press(SELECT);
        waitScreen(4);
        press(SELECT);
        waitScreen(11);
        waitScreen(12);
    }
}
