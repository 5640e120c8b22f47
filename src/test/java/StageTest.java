/*
 * Plays the first stage's objectives in order, sharing one game across the tests. The steps are
 * two hostages, a door opened through the action menu and a locked one, two bombs, and then the
 * win. The win leads to results, the high-score table and the next briefing.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The first stage played through in order: each step needs the one before. In room B the squad
 * stops at (200, 80), beyond the sight of the patrolling guard.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends GameTest {

    /**
     * Indexes into GameWorld.entities for this stage's objectives, doors, dark area and first
     * hostage.
     */
    static final int GOAL_2 = 8, GOAL_3 = 9, DOOR_C = 15, DOOR_D = 16, DARK_C = 17, HOSTAGE_A = 27;

    static Object goal() {
        return get("GameWorld", "currentObjective");
    }

    @Test
    public void a_loadingShowsTheStoryThenSelectStartsPlay() {
        toMenu();
        // Three Selects: menu entry, first level, first stage, which starts loading (screen 11).
        press(SELECT, 3);
        waitScreen(11);
        waitUntil("the bar moves", () -> num("GameCanvas", "loadStep") > 8, 5000);
        waitStory();
        assertEquals("恐怖分子占领了旅馆。#救出人质，+再拆除炸弹。", get("GameCanvas", "reportText"));
        assertEquals(2, num("GameWorld", "hostagesLeft"));
        press(SELECT);
        assertEquals(0, subState());
        // The first objective is already passed when play starts, so the current one is GOAL_2.
        assertEquals("past the first objective", entity(GOAL_2), goal());
    }

    @Test
    public void b_aHostageIsRescuedWithItsMessageThenTheRemainingCount() {
        actOn(90, 38);
        messageThenCount(0, "hostagesLeft", 1);
        assertEquals(0, subState());
        // The rescued hostage moves from phase 0 to phase 1.
        assertEquals(1, num(entity(HOSTAGE_A), "phase"));
        assertEquals(entity(GOAL_2), goal());
    }

    @Test
    public void c_aDoorOpensThroughTheActionMenuAndALockedOneSaysSo() {
        walkTo(200, 80);
        aim(228, 48);
        press(SELECT);
        assertEquals("the action menu", 1, subState());
        // The first Select opens the action menu (sub-state 1), and the second takes its
        // highlighted entry, which opens the door.
        press(SELECT);
        waitUntil("the camera shows the room", () -> num("GameWorld", "waypointCount") > 0, 30000);
        byte[] tiles = (byte[]) get("GameCanvas", "mapTiles");
        // The map is 40 tiles wide, so row 5, column 28 is 5 * 40 + 28 = 228; both door tiles turn
        // to floor (1).
        assertEquals("the door's tiles are floor", 1, tiles[5 * 40 + 28]);
        assertEquals(1, tiles[6 * 40 + 28]);
        waitUntil("the camera comes back and play goes on",
                () -> subState() == 0 && num("GameWorld", "waypointCount") == 0, 30000);
        Object head = get("Unit", "head");
        assertEquals("back west to the squad", num(head, "posX") - 64, num("GameWorld", "cameraX"), 6);
        // The camera returns to 64 left and 52 above the head, within 6, and never above the top.
        assertEquals("and north", Math.max(num(head, "posY") - 52, 0), num("GameWorld", "cameraY"), 6);
        waitUntil("the door is gone", () -> entity(DOOR_C) == null, 2000);
        // Once the door opens, the dark area is no longer the head of the obstacle list.
        assertNotEquals("the darkness is gone", entity(DARK_C), get("GameWorld", "obstacleList"));
        walkTo(256, 90);
        aim(272, 108);
        press(SELECT);
        // The door at (272, 108) is still locked here, giving message 2 and no menu.
        assertEquals("门锁上了！", 2, num("GameCanvas", "messageType"));
        assertEquals(0, subState());
    }

    @Test
    public void d_theLastHostageShowsItsMessageAndCountThenTheNextObjectiveCountsDown() {
        actOn(256, 60);
        messageThenCount(0, "hostagesLeft", 0);
        waitUntil("the next story text", () -> subState() == 4, 5000);
        assertEquals("人质都已安全。#马上拆除炸弹！", get("GameCanvas", "reportText"));
        press(SELECT);
        assertEquals(entity(GOAL_3), goal());
        // The bomb objective starts a countdown of 90 that then falls.
        assertEquals(90, num("GameWorld", "delay"));
        waitUntil("the countdown runs", () -> num("GameWorld", "delay") < 90, 3000);
    }

    @Test
    public void e_aDoorShowsNoMissionMessageAndABombIsDefusedWithItsMessageAndCount() {
        aim(272, 108);
        press(SELECT);
        // The door that was locked now opens through the same two Selects, once the hostages are
        // out.
        press(SELECT);
        waitUntil("the door is gone", () -> entity(DOOR_D) == null, 30000);
        waitUntil("the bar ends", () -> subState() != 2, 5000);
        assertEquals("no mission message", 0, subState());
        walkTo(272, 136);
        actOn(280, 172);
        // Result type 1 is the defusal message, as 0 was the rescue's.
        messageThenCount(1, "bombsLeft", 1);
        assertEquals(0, subState());
    }

    @Test
    public void f_theLastBombShowsItsMessageAndCountThenWinsTheResultsTheRecordThenTheNextBriefing() {
        actOn(250, 180);
        messageThenCount(1, "bombsLeft", 0);
        waitUntil("任务完成", () -> subState() == 3 && num("GameCanvas", "resultType") == 4, 5000);
        // World state 2 is the won stage.
        assertEquals(2, num("GameWorld", "state"));
        press(SELECT);
        waitScreen(14);
        assertEquals(0, num(canvas(), "helpPage"));
        press(DOWN);
        assertEquals("the score page", 1, num(canvas(), "helpPage"));
        int score = ((short[]) get("GameWorld", "scoreTotals"))[2];
        assertTrue(score > 1000);
        press(SELECT);
        waitScreen(8);
        // The new score replaces the default 1000 in the first stage's slot, and Select then leads
        // to the next briefing.
        assertEquals(score, ((int[]) get("GameCanvas", "highScores"))[0]);
        press(SELECT);
        waitScreen(4);
        assertEquals(1, num(canvas(), "stageIndex"));
        assertEquals("the next stage unlocked", 1, ((byte[]) get("GameCanvas", "levelProgress"))[1]);
    }
}
