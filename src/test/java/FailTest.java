/*
 * Two ordered tests that fail the first stage, one with a grenade at the hostage and one with the
 * countdown run out. Both reach the retry prompt (sub-state 5), where Yes reloads the stage and No
 * returns to the briefing.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FailTest extends GameTest {

    static void waitForTheRetryPrompt() {
        // Also accepts sub-state 5, since the failure message may have passed between two polls.
        waitUntil("任务失败", () -> subState() == 3 && num("GameCanvas", "resultType") == 5 || subState() == 5, 20000);
        waitUntil("重新尝试？", () -> subState() == 5, 5000);
        assertEquals(3, num("GameWorld", "state"));
    }

    @Test
    public void a_aGrenadeKillsTheHostageTheMissionFailsAndYesRetries() {
        playStage(0, 0);
        aim(90, 38);
        press('3');
        waitForTheRetryPrompt();
        press(SELECT);
        waitScreen(11);
        waitStory();
        // After the reload, the hostage at index 27 is back at phase 0.
        assertEquals(0, num(entity(27), "phase"));
        press(SELECT);
    }

    @Test
    public void b_theCountdownRunningOutFailsAndNoReturnsToTheBriefing() {
        set("GameWorld", "delay", 2);
        waitForTheRetryPrompt();
        press(DOWN);
        press(SELECT);
        waitScreen(4);
        assertEquals(0, num(canvas(), "stageIndex"));
    }
}
