/*
 * Checks the main menu's five entries, the help pages and the high-score pages, starting each test
 * at the menu.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest extends GameTest {

    @Before
    public void atTheMenu() {
        toMenu();
    }

    static int menuCursor() {
        return num(canvas(), "menuCursor");
    }

    static int page() {
        return num(canvas(), "helpPage");
    }

    @Test
    public void upAndDownCycleTheFiveEntries() {
        assertEquals(0, menuCursor());
        press(UP);
        // Up from the first entry wraps to the fifth.
        assertEquals("special mode stays out of reach", 4, menuCursor());
        press(DOWN);
        assertEquals(0, menuCursor());
        // Five Downs go round the five entries back to the first.
        press(DOWN, 5);
        assertEquals(0, menuCursor());
    }

    @Test
    public void helpShowsSixPages() {
        press(DOWN, 2);
        press(SELECT);
        waitScreen(7);
        press(UP);
        assertEquals(0, page());
        // Up on page 0 stays at 0, and seven Downs stop at the last page, 5.
        press(DOWN, 7);
        assertEquals(5, page());
        press(UP);
        assertEquals(4, page());
        press(SOFT_RIGHT);
        waitScreen(2);
        // Leaving help resets the page to 0.
        assertEquals(0, page());
        // Brings the menu cursor back to the first entry, since the next test in this JVM starts
        // at the same menu state.
        press(UP, 2);
    }

    @Test
    public void highScoresShowATablePerLevel() {
        press(DOWN, 3);
        press(SELECT);
        waitScreen(8);
        assertEquals(0, page());
        int[] scores = (int[]) get("GameCanvas", "highScores");
        assertEquals(7, scores.length);
        // The seven default scores are each 1000.
        for (int s : scores)
            assertEquals(1000, s);
        press(DOWN);
        assertEquals(1, page());
        press(UP);
        assertEquals(0, page());
        press(SOFT_RIGHT);
        waitScreen(2);
        // Returns the cursor from the fourth entry to the first for the next test.
        press(UP, 3);
    }
}
