/*
 * Three ordered tests in the first stage: cursor keys and the HUD counters, a walk into room B
 * with the camera and followers, then targets the game refuses.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveTest extends GameTest {

    @Test
    public void a_theCursorMovesWithTheKeysAndTheHudShowsTheSquad() {
        playStage(0, 0);
        int x = num(cursor(), "posX"), y = num(cursor(), "posY");
        press(RIGHT);
        // Each short press moves the cursor 5 pixels.
        assertEquals(x + 5, num(cursor(), "posX"));
        press(DOWN);
        assertEquals(y + 5, num(cursor(), "posY"));
        assertArrayEquals("three full health bars", new short[] { 200, 200, 200, 0 }, (short[]) get("GameCanvas", "barValues"));
        assertEquals("grenades", 3, num("Unit", "grenades"));
        assertEquals("flashes", 3, num("Unit", "flashGrenades"));
    }

    @Test
    public void b_theSquadWalksIntoTheNextRoomTheViewFollowsAndFollowersFormUp() {
        int cameraX = num("GameWorld", "cameraX");
        walkTo(150, 60);
        Object head = get("Unit", "head");
        // The head may be counted in room B through either of its two region fields.
        assertTrue("in room B", num(head, "regionA") == 1 || num(head, "regionB") == 1);
        assertTrue("the view follows", num("GameWorld", "cameraX") > cameraX + 50);
        for (Object u = of(head, "next"); u != null; u = of(u, "next")) {
            // A copy that the lambda can capture, since the loop variable changes.
            Object unit = u;
            waitUntil("a follower takes its place", () -> num(unit, "orderState") == 3, 10000);
            // Each follower settles within 24 pixels of the head on each axis.
            assertTrue(Math.abs(num(unit, "posX") - num(head, "posX")) < 24);
            assertTrue(Math.abs(num(unit, "posY") - num(head, "posY")) < 24);
        }
    }

    @Test
    public void c_aWallOrTheDarkRoomCannotBeTargeted() {
        aim(124, 40);
        press(SELECT);
        assertEquals("地点无法锁定", 0, num("GameCanvas", "messageType"));
        assertTrue(num("GameCanvas", "cooldown") > 0);
        // Waiting for the cooldown to reach 0 makes the next cooldown check show a new refusal
        // rather than the old one.
        waitUntil("the message ends", () -> num("GameCanvas", "cooldown") == 0, 5000);
        aim(260, 90);
        press(SELECT);
        assertEquals(0, num("GameCanvas", "messageType"));
        assertTrue(num("GameCanvas", "cooldown") > 0);
        // Order state 3 means the squad is settled, so the refused target started no move.
        assertEquals("the squad stays", 3, num(get("Unit", "head"), "orderState"));
    }
}
