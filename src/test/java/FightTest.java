import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends GameTest {

    /** Guard 20 stands in room B facing west; the squad walks into B and shoots it. */
    @Test
    public void a_holdingSelectOnAGuardShootsItDeadAndMarksTheHits() {
        playStage(0, 0);
        walkTo(150, 110);
        aim(150, 174);
        Object guard = entity(20);
        assertEquals(guard, get("Unit", "hovered"));
        keyDown(SELECT);
        for (int i = 0; i < 200 && num(guard, "state2") < 64; i++) {
            frames(1);
            assertEquals("no camera pan while shooting", 0, num("GameWorld", "waypointCount"));
        }
        keyUp(SELECT);
        assertEquals("hits marked at the cursor", num(cursor(), "posX"), ((short[]) get("GameWorld", "clickX"))[0]);
        assertEquals(num(cursor(), "posY"), ((short[]) get("GameWorld", "clickY"))[0]);
        waitUntil("the guard lies dead", () -> num(guard, "state2") == 65, 5000);
        assertEquals(num("GameWorld", "deathSpriteType"), num(guard, "spriteType"));
        assertEquals("lying dead (phase -128)", num(guard, "direction") >> 1, num(guard, "state"));
        assertEquals("a normal kill", 1, ((short[]) get("GameWorld", "bonusCounts"))[0]);
    }

    /**
     * Guard 21 patrols; aiming above its shoulders shoots its head. The one-frame shot waits for
     * the cursor to be well inside the band from 20 to 28 above the guard, so the guard's next
     * step cannot turn it into a body shot.
     */
    @Test
    public void b_aShotAboveTheShouldersIsAHeadshot() {
        Object guard = entity(21);
        for (int i = 0; i < 100 && num(guard, "state2") < 64; i++) {
            aim(num(guard, "posX"), num(guard, "posY") - 24);
            int above = num(guard, "posY") - num(cursor(), "posY");
            if (get("Unit", "hovered") == guard && num("Unit", "attackType") == 3 && above >= 22 && above <= 26)
                press(SELECT);
            else
                frames(1);
        }
        assertTrue(num(guard, "state2") >= 64);
        assertEquals("爆头！", 1, num("GameCanvas", "messageType"));
        assertEquals(1, ((short[]) get("GameWorld", "bonusCounts"))[2]);
    }

    /** Guard 22 turns between east and south, away from the squad; in knife mode the squad runs to it and stabs it. */
    @Test
    public void c_knifeModeChasesAndStabsSilently() {
        press('0');
        assertEquals(1, num("Unit", "mode"));
        Object guard = entity(22);
        aim(200, 176);
        assertEquals(guard, get("Unit", "hovered"));
        press(SELECT);
        assertTrue((Boolean) get("Unit", "moving"));
        waitUntil("the stab", () -> num(guard, "state2") >= 64, 20000);
        assertEquals("a silent kill", 1, ((short[]) get("GameWorld", "bonusCounts"))[1]);
        waitUntil("back to normal mode", () -> num("Unit", "mode") == 0, 2000);
    }
}
