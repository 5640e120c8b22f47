/*
 * Three ordered tests in the first stage: a grenade pickup, a flash grenade that sets a guard
 * spinning, then a grenade blast that kills it.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThrowTest extends GameTest {

    static final int PICKUP = 18, GUARD = 22;

    @Test
    public void a_thePickupGivesTwoGrenades() {
        playStage(0, 0);
        assertEquals(3, num("Unit", "grenades"));
        // The pickup at (60, 96) raises grenades from 3 to 5.
        aim(60, 96);
        press(SELECT);
        waitUntil("你得到两颗手雷", () -> subState() == 3 && num("GameCanvas", "resultType") == 2, 20000);
        assertEquals(5, num("Unit", "grenades"));
        press(SELECT);
        assertEquals(0, subState());
        waitUntil("the pickup is gone", () -> entity(PICKUP) == null, 2000);
    }

    @Test
    public void b_aFlashSpinsTheGuardsNearIt() {
        walkTo(150, 110);
        aim(200, 176);
        // Key 1 throws a flash grenade at the cursor, taking flashes from 3 to 2.
        press('1');
        assertEquals(2, num("Unit", "flashGrenades"));
        waitUntil("the guard spins", () -> num(entity(GUARD), "turnTimer") > 0, 5000);
        assertTrue((Boolean) get("GameCanvas", "flashWhite"));
    }

    @Test
    public void c_aGrenadeBlastKillsTheGuardsNearIt() {
        // The previous test's flash must be over, with no blast pending, before the next throw.
        waitUntil("the flash is over", () -> get("GameWorld", "pendingBlast") == null
                && !(Boolean) get("GameCanvas", "flashWhite"), 5000);
        // Key 9 throws a grenade: 5 after the pickup, less 1, leaves 4.
        press('9');
        assertEquals(4, num("Unit", "grenades"));
        waitUntil("the blast kills", () -> num(entity(GUARD), "state2") >= 64, 5000);
    }
}
