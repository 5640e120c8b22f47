/*
 * Checks the first stage's world rules against the running game: path tables between rooms, how a
 * move direction is chosen, what blocks a line, what a hit costs, and the score. The one static
 * setup starts stage 0 and runs six frames before any test. Each test then reads GameWorld's
 * static fields through get or calls its methods through world.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the first stage rests on, called in the running MIDlet: rooms A 0, B 1, C 2, D 3. */
public class WorldTest extends GameTest {

    @BeforeClass
    public static void inTheFirstStage() {
        playStage(0, 0);
        frames(6);
    }

    static Object world(String method, Object... args) {
        return call(null, "GameWorld", method, args);
    }

    @Test
    public void pathTreesCountHopsAndKeepTheFirstNode() {
        // Both tables are indexed [from room][to room]: costs holds the hop count and nodes the
        // index of the first node on the way.
        byte[][] costs = (byte[][]) get("GameWorld", "pathCosts"), nodes = (byte[][]) get("GameWorld", "pathDirs");
        assertEquals(0, costs[1][1]);
        assertEquals(1, costs[0][1]);
        assertEquals("A to C through B", 2, costs[0][2]);
        assertEquals("by node AB", 0, nodes[0][2]);
        assertEquals("D to A through C and B", 3, costs[3][0]);
        assertEquals("by node CD", 2, nodes[3][0]);
    }

    @Test
    public void aMoveHeadsForTheNodeOfAnotherRoomOrStraightForTheTarget() {
        Object head = get("Unit", "head");
        // The target lies in room B, so the head, starting in A, turns towards node AB rather than
        // straight at the target.
        assertEquals("south-east, to the doorway at 124,100", (byte) 3, world("chooseMoveDirection", head, 150, 60, 1, -1, false));
        assertEquals("north, within room A", (byte) 0, world("chooseMoveDirection", head, 40, 20, 0, -1, false));
        assertEquals("a wall is no destination", (byte) -1, world("chooseMoveDirection", head, 124, 30, 0, 1, false));
        assertEquals("nor is the dark room", (byte) -1, world("chooseMoveDirection", head, 260, 60, 2, -1, false));
    }

    @Test
    public void wallsBlockSightAndLowCoverOnlyBlocksMoving() {
        // The first line runs along y 60 across the wall column at x 120..127, which is open only
        // near the doorway, so it is blocked.
        assertTrue((Boolean) world("isLineBlocked", 40, 60, 150, 60, 2));
        assertFalse((Boolean) world("isLineBlocked", 40, 60, 90, 38, 2));
        // The last argument picks the test: with 2 the cover tiles let the line through, and with
        // 1 they stop it.
        assertFalse("seen over cover", (Boolean) world("isLineBlocked", 20, 150, 80, 150, 2));
        assertTrue("no step through cover", (Boolean) world("isLineBlocked", 20, 150, 80, 150, 1));
    }

    @Test
    public void aHitCostsAHostageOrABombHealthOnce() {
        Object hostage = entity(27), bomb = entity(14), head = get("Unit", "head");
        // The hostage starts at 100 health, so a hit of strength 10 leaves 90.
        call(hostage, "Actor", "onHit", head, 10);
        assertEquals(90, num(hostage, "health"));
        call(bomb, "Actor", "onHit", head, 1);
        assertEquals("strength 1 costs 32", 68, num(bomb, "health"));
    }

    @Test
    public void theScoreAddsKillsSurvivorsHealthAndRescuesLessTheSeconds() {
        short[] bonus = (short[]) get("GameWorld", "bonusCounts"), totals = (short[]) get("GameWorld", "scoreTotals");
        set("GameWorld", "elapsedSeconds", 120L);
        bonus[0] = 2;
        bonus[1] = 1;
        totals[0] = 1;
        world("computeScore");
        assertEquals(600, num("GameWorld", "totalHealth"));
        // 120 seconds cost 120 points, and the total health of 600 is worth ten times that, so the
        // expected total is 10130.
        assertEquals(-120 + 250 + 3 * 1000 + 600 * 10 + 1000, totals[2]);
        set("GameWorld", "elapsedSeconds", 30000L);
        world("computeScore");
        // 30000 seconds would drive the sum negative, so it is held at 0.
        assertEquals("never below 0", 0, totals[2]);
    }
}
