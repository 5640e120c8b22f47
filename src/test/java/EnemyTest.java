/*
 * Plays the first stage and watches three guards: the patrol moves, and the standing guard turns
 * one way and back. Then a guard that sees the squad chases and strikes until a squad unit dies
 * and is unlinked from the list that starts at Unit.head.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

public class EnemyTest extends GameTest {

    static int units() {
        return num("Unit", "unitCount");
    }

    /** Guard 20 faces west in room B's south; the squad walks into its sight. */
    @Test
    public void guardsPatrolTurnSpotTheSquadThenChaseAndStrikeUntilAUnitDies() {
        playStage(0, 0);
        Object patrol = entity(21), guard = entity(20), turning = entity(22);
        int patrolX = num(patrol, "posX");
        walkTo(150, 110);
        assertNotEquals("the patrol walks", patrolX, num(patrol, "posX"));
        // It turns every 61 frames, a little over 6 seconds at 10 frames a second.
        waitUntil("the standing guard turns from east to south", () -> num(turning, "direction") == 4, 7000);
        waitUntil("and back", () -> num(turning, "direction") == 2, 7000);
        walkTo(135, 150);
        aim(132, 188);
        press(SELECT);
        waitUntil("the guard spots the squad", () -> num(guard, "state2") != 0, 20000);
        // Full health is 200, so a lower value on either of the first two units in the list means
        // a hit landed.
        waitUntil("it strikes", () -> num(get("Unit", "head"), "health") < 200
                || num(of(get("Unit", "head"), "next"), "health") < 200, 20000);
        Object first = get("Unit", "head");
        waitUntil("a unit dies", () -> units() < 3, 30000);
        // A one-element array, so the lambda in the death-animation wait can read the unit found
        // by the loop.
        Object[] dead = { null };
        for (Object unit : new Object[] { entity(10), entity(11), entity(12) })
            if (num(unit, "health") <= 0)
                dead[0] = unit;
        for (Object unit = get("Unit", "head"); unit != null; unit = of(unit, "next"))
            assertNotSame("the dead leave the squad", dead[0], unit);
        // If the head died, the new head is the dead unit's next; otherwise the head is unchanged.
        assertEquals(first == dead[0] ? of(dead[0], "next") : first, get("Unit", "head"));
        waitUntil("the death animation", () -> num(dead[0], "phase") <= -76, 5000);
    }
}
