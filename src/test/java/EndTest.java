/*
 * Plays the second level's last stage and rescues its one hostage. It checks that the win shows
 * the closing thanks (sub-state 6) and then the results screen (14).
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EndTest extends GameTest {

    /** The second level's last stage is the seventh block of /levels: a room, a unit, a hostage. */
    @Test
    public void winningTheLastStageShowsTheThanksThenTheResults() {
        toMenu();
        byte[] progress = (byte[]) get("GameCanvas", "levelProgress");
        // Writing the progress bytes before entering level select lets Right reach the second
        // level and lets the stage cursor reach index 2 without playing the earlier stages.
        progress[0] = 1;
        progress[2] = 2;
        press(SELECT);
        waitScreen(3);
        press(RIGHT);
        press(SELECT);
        waitScreen(4);
        press(RIGHT, 2);
        assertEquals(2, num(canvas(), "stageIndex"));
        press(SELECT);
        waitStory();
        assertEquals(16, num("GameCanvas", "mapWidth"));
        assertEquals(5, ((Object[]) get("GameWorld", "entities")).length);
        assertEquals("任务 3：#救出人质。", get("GameCanvas", "reportText"));
        press(SELECT);
        actOn(96, 68);
        messageThenCount(0, "hostagesLeft", 0);
        // Result type 4 is the mission-complete message shown after the last hostage.
        waitUntil("任务完成", () -> subState() == 3 && num("GameCanvas", "resultType") == 4, 5000);
        press(SELECT);
        assertEquals("the closing thanks", 6, subState());
        press(SELECT);
        waitScreen(14);
    }
}
