import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FightTest extends GameTest {

    /** Guard 20 stands in room B facing west; the squad walks into B and shoots it. */
    @Test
    public void holdingSelectOnAGuardShootsItDeadAndMarksTheHits() {
        playStage(0, 0);
        walkTo(150, 110);
        aim(140, 180);
        Object guard = entity(20);
        assertEquals(guard, get("Unit", "hovered"));
        keyDown(SELECT);
        boolean marked = false;
        for (int i = 0; i < 200 && num(guard, "state2") < 64; i++) {
            frames(1);
            marked |= num("GameWorld", "clickCount") > 0;
            assertEquals("no camera pan while shooting", 0, num("GameWorld", "waypointCount"));
        }
        keyUp(SELECT);
        assertTrue("hits marked", marked);
        waitUntil("the guard lies dead", () -> num(guard, "state2") == 65, 5000);
        assertEquals(num("GameWorld", "direction"), num(guard, "spriteType"));
        assertEquals("dead, facing west", 0 + (6 >> 1), num(guard, "state"));
        assertEquals("a normal kill", 1, ((short[]) get("GameWorld", "bonusCounts"))[0]);
    }
}
