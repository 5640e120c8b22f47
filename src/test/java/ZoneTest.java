/*
 * Drives stage 0 through its trigger zone. The squad walks to the south of room A, aims and
 * presses select, and the guard at entry 26 gets built. The test checks that this guard and the
 * turning guard at 22 are alerted, and that the camera gets two waypoints and pans to y 104. A
 * second select then returns sub-state 0 and clears the waypoints.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ZoneTest extends GameTest {

    /**
     * Entry indices of the full stage's turning guard and of the guard built later.
     */
    static final int GUARD_TURN = 22, GUARD_LATER = 26;

    /** The south of room A is a trigger zone. */
    @Test
    public void enteringTheZoneBuildsAGuardAlertsItsChainAndShowsIt() {
        playStage(0, 0);
        assertNull(entity(GUARD_LATER));
        walkTo(60, 120);
        aim(60, 160);
        press(SELECT);
        waitUntil("the guard is built", () -> entity(GUARD_LATER) != null, 20000);
        assertEquals("alerted", 1, num(entity(GUARD_LATER), "state2"));
        assertEquals("the alert goes down the chain", 1, num(entity(GUARD_TURN), "state2"));
        assertEquals("the camera goes to the guard and back", 2, num("GameWorld", "waypointCount"));
        waitUntil("the camera pans", () -> subState() == 4, 2000);
        waitUntil("the camera reaches the guard", () -> num("GameWorld", "cameraY") == 104, 5000);
        press(SELECT);
        assertEquals(0, subState());
        assertEquals(0, num("GameWorld", "waypointCount"));
    }
}
