/**
 * Holds the level's world state in static fields and runs one frame of it. update() either pans
 * the camera along queued waypoints or runs the state machine: in state 0 it ticks every linked
 * actor, works out hover and attack targeting, builds one region's path tree, and then
 * updateState() checks the current objective chain for failure, completion or a move to the next
 * objective. Movement uses a region graph: buildPathTree() fills hop counts and first edges per
 * region, and chooseMoveDirection() turns them and the terrain table into one of eight directions.
 * Camera moves are queued through applyCameraInput() and applied, with clamping, by
 * applyCameraMomentum(). reset() must run after the level data is loaded and before the first
 * update(), and releaseLevel() drops it all again.
 */
public class GameWorld {

    static Actor[] projectileTemplates;
    static Actor hitMarker;
    static Actor unitSprite;
    static Actor icons;
    static Actor armorOverlay;
    static byte deathSpriteType;
    /**
     * Frames left to hold the camera at a waypoint it has reached. -1 means no hold is running,
     * and update() sets it to 10 on arrival.
     */
    static int holdFrames = -1;

    static final byte PLAYING = 0;
    static final byte WAITING = 1;
    static final byte LEVEL_FAILED = 3;
    public static final byte GAME_FINISHED = 2;

    /**
     * Scripted camera path: pathStep indexes waypointX and waypointY, and update() pans while
     * pathStep is below waypointCount, which addWaypoint() caps at 10.
     */
    public static int pathStep = 0;
    public static int targetIndex = -1;
    public static int waypointCount = 0;
    public static int[] waypointX = new int[10];
    public static int[] waypointY = new int[10];

    /**
     * Map size in pixels minus the 128 by 104 view, set in reset(). addWaypoint() uses them to
     * keep view centres on the map.
     */
    public static short viewWidth;
    public static short viewHeight;
    public static short cameraX;
    public static short cameraY;
    /**
     * Upper clamp for cameraX and cameraY in applyCameraMomentum(). The lower clamp is always 0.
     */
    public static short maxScrollX;
    public static short maxScrollY;

    /**
     * Entity registry indexed by slot. attributes[4] and attributes[5] of objective entities hold
     * slots in this array, and -1 ends a chain.
     */
    public static Actor[] entities;
    /**
     * Actor whose effect notifyNearby() spreads at the end of updateEntities(). It is cleared
     * after one use, and while it is non-null it holds off the no-units failure in updateState().
     */
    public static Actor pendingBlast;

    /**
     * Text for an objective, indexed by its attributes[3].
     */
    public static String[] stageTexts;


    public static int mapCols;
    public static int mapRows;
    public static int tileSize;
    public static int tileShift;

    /**
     * Regions as [left, top, right, bottom] boxes tested with containsPoint(). A point can lie in
     * two overlapping regions, and findRegionsAt() reports both.
     */
    static short[][] regions;
    static byte[] regionEdgeCount;
    /**
     * regionEdges[r] lists the edge indices touching region r, and regionEdgeCount[r] says how
     * many of them are valid.
     */
    static byte[][] regionEdges;
    /**
     * Indexed by edge. buildPathTree() skips closed edges, so changing one only takes effect in
     * trees built afterwards.
     */
    static boolean[] edgeOpen;
    /**
     * Point per edge that chooseMoveDirection() steers toward when the goal lies in another
     * region.
     */
    static short[] nodeX;
    static short[] nodeY;
    /**
     * The two ends of each edge as region indices. The neighbour across an edge is whichever end
     * differs from the current region.
     */
    static byte[] edgeA;
    static byte[] edgeB;
    static byte[] entryNode;

    /**
     * Head of the actor list that updateEntities() and notifyNearby() walk through listLinks[1].
     */
    public static Actor headEntity;
    /**
     * Actors whose hitBox makes a move target invalid in chooseMoveDirection(). Entries with the
     * high flag bits (mask -32768) set are ignored.
     */
    public static Actor obstacleList;
    /**
     * Current objective. Its attributes[4] starts the chain that updateState() checks,
     * attributes[5] names the next objective, and attributes[6] seeds delay.
     */
    public static Actor currentObjective;

    /**
     * [left, top, right, bottom] of the 128 by 104 view, refreshed at the end of every
     * applyCameraMomentum().
     */
    public static short[] cameraBounds = new short[4];
    public static short[] bonusCounts = new short[3];
    // scoreTotals[2]=总分
    public static short[] scoreTotals = new short[3];
    public static short totalHealth;

    /**
     * Set from the objective's attributes[6]. reset() stores -1, so the delay == 0 failure test in
     * updateState() cannot fire until an objective sets it.
     */
    public static int delay;
    public static long elapsedSeconds;
    /**
     * Time the objective's delay started, recorded only when that delay is positive.
     */
    public static long stateStartMillis;
    public static long startMillis;
    public static byte hostagesLeft;
    public static byte bombsLeft;

    /**
     * Values used by update(): 0 runs the simulation, 1 waits for the key press, 2 shows the
     * finished result and 3 the failed result.
     */
    public static int state;              // 逻辑状态
    public static int stateTicks;         // 状态帧计数
    public static boolean finished;        // 游戏是否已结束
    public static short savedCameraX;
    public static short savedCameraY;
    public static boolean objectiveLost;
    static boolean paused;

    /**
     * Shake state set by applyCameraInput() mode 1. The camera is pushed by shakeAmount for
     * shakeMax frames and pulled back for as many more, and shakeTicks counts both halves.
     */
    private static int shakeAmount;
    private static int shakeMax;
    private static int shakeTicks;
    /**
     * Scroll in pixels queued for the next applyCameraMomentum(), which adds it to the camera,
     * clamps the result and zeroes it.
     */
    private static int pendingScrollX;
    private static int pendingScrollY;
    /**
     * Glide distance still to cover, and the per-frame step taken from it. See applyCameraInput()
     * mode 2.
     */
    private static int offsetX;
    private static int offsetY;
    private static int stepX;
    private static int stepY;

    /**
     * Frames left in a glide. The glide block in applyCameraMomentum() runs while this is 0 or
     * more, so one extra frame applies the rounding remainder before it goes negative.
     */
    public static int stepsLeft;

    // 路径记录（按 [roomIdx] 索引）
    static byte[][] pathDirs;     // pathDirs[roomIdx][targetIdx] = 路径上的第一条边
    static byte[][] pathCosts;    // pathCosts[roomIdx][targetIdx] = 跳数（127 表示不可达）

    // BFS 用
    static byte[] queue;
    /**
     * Marks regions already queued in the current buildPathTree() run, so each is reached once and
     * gets its shortest hop count.
     */
    static boolean[] queued;
    /**
     * Regions whose trees are still to be built, taken in order by computeNextPath(). visited
     * marks which regions are already listed.
     */
    static byte[] order;
    static boolean[] visited;

    /**
     * Up to 10 points gathered by addClick(). updateEntities() empties them at the start of each
     * pass.
     */
    public static short[] clickX = new short[10];
    public static short[] clickY = new short[10];
    public static short clickCount = 0;

    /**
     * Offsets added to a direction, modulo 8, in chooseMoveDirection(): the straight direction
     * first, then its two neighbours, then the two beyond. turnLeftDirs tries +1 before -1, and
     * turnRightDirs the reverse.
     */
    static byte[] turnLeftDirs = { 0, 1, 7, 2, 6 };
    static byte[] turnRightDirs = { 0, 7, 1, 6, 2 };

    /**
     * Starts a level whose map, regions, entities, stageTexts, currentObjective and units are already
     * loaded. The path buffers are sized from regions, and currentObjective.attributes is read at the
     * end.
     */
    public static void reset() throws Exception {
        // 清空实体列表
        headEntity = null;
        // Clearing these keeps leftovers from the previous level out of the first updateEntities()
        // and updateState().
        obstacleList = null;
        pendingBlast = null;
        finished = false;
        delay = -1;
        objectiveLost = false;
        paused = false;
        stateTicks = 0;

        // 重置相机
        cameraX = 0;
        cameraY = 0;

        // 重置评分统计
        for (int i = 0; i < 3; i++) {
            bonusCounts[i] = 0;
            scoreTotals[i] = 0;
        }

        // 记录开始时间
        startMillis = System.currentTimeMillis();
        elapsedSeconds = 0;

        // 初始化光标
        Unit.cursor.layer = 99;
        Unit.cursor.linkIntoList();

        // 计算视口尺寸
        viewWidth = (short) (mapCols * tileSize - 128);
        // The 128 by 104 view is taken off the map size. For example, 20 columns of 16-pixel tiles
        // give viewWidth 320 - 128 = 192.
        viewHeight = (short) (mapRows * tileSize - 104);

        // 路径和点击队列重置
        targetIndex = -1;
        waypointCount = 0;
        pathStep = 0;

        // 初始化单位
        Unit.needsInit = true;

        // 重置所有实体
        for (int i = 0; i < entities.length; i++) {
            // Slots may be empty, so null entries are skipped.
            if (entities[i] != null) {
                entities[i].reset();
            }
        }
        // Mode 2 with amount 1 is a one-frame glide that centres the view on the first unit, and
        // the momentum call applies it at once, clamped to the scroll limits.
        applyCameraInput(Unit.head.posX, Unit.head.posY, 1, 2);
        applyCameraMomentum();

        // 光标居中于视口
        Unit.cursor.posX = (short) (cameraX + 64);
        // Half of the 128 by 104 view, so the cursor starts at the centre of the view the camera
        // has just moved to.
        Unit.cursor.posY = (short) (cameraY + 52);

        // 初始化路径规划缓冲区
        int len = regions.length;
        // Square tables of regions by regions, plus BFS scratch arrays with one entry per region.
        pathDirs = new byte[len][len];
        pathCosts = new byte[len][len];
        queue = new byte[len];
        queued = new boolean[len];
        order = new byte[len];
        visited = new boolean[len];

        // 构建 BFS 访问顺序
        orderCount = len;
        // Every region is queued for a tree build and marked visited, so buildPathTree() never
        // appends to order and orderCount stays at the region count. computeNextPath() then builds
        // one tree per frame in state 0.
        orderIndex = 0;
        for (byte i = 0; i < len; i++) {
            order[i] = i;
            visited[i] = true;
        }
        orderIndex = 0;

        // 显示目标文字
        GameCanvas.reportText = getObjectiveText();
        hostagesLeft = (byte) currentObjective.attributes[6];
        bombsLeft = (byte) currentObjective.attributes[7];
        objectiveCheckDue = false;
        // The level opens in state 1, where update() waits for the key press that switches to
        // state 0 and starts the simulation.
        state = WAITING;
        GameCanvas.subState = 4;
    }

    /**
     * Requests a re-check of the objective chain. updateState() clears it when it acts, and it
     * waits while GameCanvas.subState is 2.
     */
    public static boolean objectiveCheckDue;

    /**
     * Decides the next state after a simulation frame. Failure is checked first; otherwise, when
     * objectiveCheckDue is set, the objective chain is re-checked, which may advance currentObjective or
     * finish the game.
     */
    public static void updateState() {
        // With objectiveLost set, failure waits until GameCanvas.frameCount passes 15. An
        // objectiveCheckDue pass in the same call can still reassign state.
        if (objectiveLost && GameCanvas.frameCount > 15) {
            state = LEVEL_FAILED;
        }
        // && binds tighter than ||. The level fails either when no units remain, the head is in
        // phase -76 and nothing is pending, or when delay is 0 on its own.
        if (Unit.unitCount <= 0 && Unit.head.phase == -76 && pendingBlast == null || delay == 0) {
            state = LEVEL_FAILED;
            GameCanvas.frameCount = 0;
        } else if (objectiveCheckDue && GameCanvas.subState != 2) {
            objectiveCheckDue = false;
            state = WAITING;
            GameCanvas.frameCount = 0;
            // Walks the chain from currentObjective.attributes[4]. Any entity in phase 0 sends play
            // back to state 0; one in phase -1 stops the walk and fails the level unless objectiveLost.
            // If every entity has another phase, state stays 1 and the objective counts as met.
            short link = currentObjective.attributes[4];
            while (link >= 0 && entities[link] != null) {
                if (entities[link].phase == 0) {
                    state = PLAYING;
                } else if (entities[link].phase == -1) {
                    if (!objectiveLost) {
                        state = LEVEL_FAILED;
                        break;
                    }
                    state = PLAYING;
                    break;
                }
                link = entities[link].attributes[4];
            }
            // The text comes from the objective just checked, before currentObjective moves on below.
            GameCanvas.reportText = getObjectiveText();
            if (state == WAITING) {
                short next = currentObjective.attributes[5];
                // -1 in attributes[5] marks the last objective: the run is timed, scored and
                // ended.
                if (next == -1) {
                    state = GAME_FINISHED;
                    GameCanvas.resultType = 4;
                    finished = true;
                    GameCanvas.playSound(1, 0);
                    // Seconds are added to elapsedSeconds rather than assigned, and integer
                    // division drops the partial second.
                    elapsedSeconds += (System.currentTimeMillis() - startMillis) / 1000L;
                    computeScore();
                    return;
                }
                // Moves to the next objective, restarting its delay clock only when that delay is
                // positive.
                currentObjective = entities[next];
                delay = currentObjective.attributes[6];
                if (delay > 0) {
                    stateStartMillis = System.currentTimeMillis();
                }
                // subState 4 is set only when the finished objective has text. State stays 1
                // either way, so update() waits for the key press.
                if (GameCanvas.reportText != null) {
                    GameCanvas.subState = 4;
                    return;
                }
            }
        }
    }

    /**
     * Runs one frame. A pending waypoint path takes priority and only pans the camera; otherwise
     * the state machine runs.
     */
    public static void update() {
        if (pathStep < waypointCount) {
            GameCanvas.subState = 4;
            // The key press ends the path at once, redraws the HUD bars and puts back savedCameraX
            // and savedCameraY. State 3 is kept, so a failed level still reports failure.
            if (GameCanvas.consumeKey(262656, true)) {
                pathStep = 0;
                waypointCount = 0;
                GameCanvas.subState = 0;
                if (state != LEVEL_FAILED) {
                    state = PLAYING;
                }
                GameCanvas.bottomDirty = true;
                GameCanvas.flashGrenadesDirty = true;
                GameCanvas.grenadesDirty = true;
                for (Unit u = Unit.head; u != null; u = u.next) {
                    GameCanvas.onEvent(1, u.slot, (u.health << 16) + 200);
                }
                cameraX = savedCameraX;
                cameraY = savedCameraY;
                return;
            }
            // Offset from the current view centre (camera plus 64, 52) to the waypoint.
            int targetX = waypointX[pathStep] - 64 - cameraX;
            int targetY = waypointY[pathStep] - 52 - cameraY;
            int mx = targetX < 0 ? -targetX : targetX;
            int my = targetY < 0 ? -targetY : targetY;
            // Each axis moves half the remaining distance. For example, an offset of 100 by 30
            // becomes 50 by 15.
            if (mx > 1) {
                mx >>= 1;
            }
            if (my > 1) {
                my >>= 1;
            }
            // The larger axis is capped at 20 and the other is scaled to keep the ratio, so 50 by
            // 15 becomes 20 by 20 * 15 / 50 = 6.
            if (mx >= my) {
                if (mx > 20) {
                    my = 20 * my / mx;
                    mx = 20;
                }
            } else if (my > 20) {
                mx = 20 * mx / my;
                my = 20;
            }
            int dx = targetX < 0 ? -mx : mx;
            int dy = targetY < 0 ? -my : my;
            // On the last waypoint the step is doubled, and a component from -4 to 4 is set to 0.
            if (pathStep + 1 == waypointCount) {
                dx *= 2;
                dy *= 2;
                if (dx < 5 && dx > -5) {
                    dx = 0;
                }
                if (dy < 5 && dy > -5) {
                    dy = 0;
                }
            }
            // On arrival the camera holds. holdFrames starts at 10 and counts down one per frame,
            // so the move to the next waypoint comes on the 11th still frame.
            if (dx == 0 && dy == 0) {
                if (holdFrames < 0) {
                    holdFrames = 10;
                }
                if (holdFrames >= 0) {
                    if (holdFrames == 0) {
                        pathStep++;
                        // After the last waypoint the path is cleared and play resumes as with the
                        // key press, but the camera stays where the path left it.
                        if (pathStep >= waypointCount) {
                            pathStep = 0;
                            waypointCount = 0;
                            GameCanvas.subState = 0;
                            if (state != LEVEL_FAILED) {
                                state = PLAYING;
                            }
                            GameCanvas.bottomDirty = true;
                            GameCanvas.flashGrenadesDirty = true;
                            GameCanvas.grenadesDirty = true;
                            for (Unit u = Unit.head; u != null; u = u.next) {
                                GameCanvas.onEvent(1, u.slot, (u.health << 16) + 200);
                            }
                        }
                    }
                    holdFrames--;
                }
            } else {
                cameraX += dx;
                cameraY += dy;
            }
            return;
        }
        switch (state) {
            case PLAYING:
                applyCameraMomentum();
                // While stateTicks is above 20 it counts down, and entities update only on every
                // fifth tick, slowing the action. At 20 or below they update every frame.
                if (stateTicks > 20) {
                    stateTicks--;
                    if (stateTicks % 5 == 0) {
                        updateEntities();
                    }
                } else {
                    updateEntities();
                }
                // Builds one region's path tree per frame, then runs the objective and failure
                // checks.
                computeNextPath();
                updateState();
                break;
            case WAITING:
                // The key press leaves state 1 for state 0 and redraws the HUD. An objective with
                // flag 4096 is passed over at once, moving to attributes[5] without the chain
                // check.
                if (GameCanvas.consumeKey(262656, true)) {
                    state = PLAYING;
                    GameCanvas.subState = 0;
                    GameCanvas.bottomDirty = true;
                    GameCanvas.flashGrenadesDirty = true;
                    GameCanvas.grenadesDirty = true;
                    for (Unit u = Unit.head; u != null; u = u.next) {
                        GameCanvas.onEvent(1, u.slot, (u.health << 16) + 200);
                    }
                    if ((currentObjective.flags & 4096) != 0) {
                        short next = currentObjective.attributes[5];
                        currentObjective = entities[next];
                        delay = currentObjective.attributes[6];
                        if (delay > 0) {
                            stateStartMillis = System.currentTimeMillis();
                        }
                    }
                }
                applyCameraMomentum();
                break;
            // Both end states hold the result screen every frame: resultType 4 after finishing, 5
            // after failing.
            case GAME_FINISHED:
                GameCanvas.frameCount = 0;
                GameCanvas.subState = 3;
                GameCanvas.resultType = 4;
                break;
            case LEVEL_FAILED:
                GameCanvas.frameCount = 0;
                GameCanvas.subState = 3;
                GameCanvas.resultType = 5;
                break;
        }
    }

    /**
     * Text for the current objective, or null when its attributes[3] is negative. updateState()
     * sets subState 4 only when this is non-null.
     */
    public static String getObjectiveText() {
        if (currentObjective.attributes[3] < 0) {
            return null;
        }
        if (currentObjective != null) {
            return stageTexts[currentObjective.attributes[3]];
        }
        return null;
    }

    /**
     * Walks the actor list once per frame. It updates actors with flag 8, picks the actor under
     * the cursor and the attack type it allows, and unlinks actors marked for removal; then it
     * updates the units and spreads any pending effect.
     */
    public static void updateEntities() {
        clickCount = 0;
        Actor entity = headEntity;
        Unit.hovered = null;
        // Defaults restored each frame. A Chaser near the cursor's aim point can lower baseStep to
        // 3, and attackType rises to the best type found.
        Unit.baseStep = 6;
        Unit.attackType = 0;
        // foundType is not reset per actor. It is only read after a branch that assigns it.
        int foundType = Unit.attackType;

        while (entity != null) {
            if ((entity.flags & 8) != 0) {
                entity.update();
            }
            // Hover checks run only for actors with flag 512 whose high flag bits (mask -32768)
            // are clear, the same bits that mark an actor for removal below.
            if (((entity.flags & 512) != 0) && ((entity.flags & -32768) == 0)) {
                switch (entity.kind) {
                    case 1: {
                        Chaser chaser = (Chaser) entity;
                        // Once a type 4 target is found no Chaser can replace it, so the rest are
                        // skipped.
                        if (chaser.state2 == 65 || Unit.attackType >= 4) {
                            break;
                        }
                        Actor candidate = null;
                        // Cursor on the Chaser's box: if the line from the first unit to the
                        // cursor or to the Chaser is clear (isLineBlocked returns false), the type
                        // depends on reach; otherwise it is 0.
                        if (containsPoint(getBounds(entity), Unit.cursor.posX, Unit.cursor.posY)) {
                            candidate = entity;
                            if (!isLineBlocked(Unit.head.posX, Unit.head.posY, Unit.cursor.posX, Unit.cursor.posY, 2)
                                    || !isLineBlocked(Unit.head.posX, Unit.head.posY, entity.posX, entity.posY, 2)) {
                                // Reach is 27, or 20 when the Chaser faces the first unit. For
                                // example, facing direction 2 (+x) with the unit 10 pixels to its
                                // right gives a dot of 10 > 0 and reach 20. Inside reach gives
                                // type 4, the cursor more than 19 above the Chaser gives type 3,
                                // otherwise type 2.
                                int reach = 27;
                                if (isDirectionTowards(entity.direction, Unit.head.posX - entity.posX, Unit.head.posY - entity.posY)) {
                                    reach = 20;
                                }
                                if (entity.isNear(Unit.head.posX, Unit.head.posY, reach)) {
                                    foundType = 4;
                                } else if (Unit.cursor.posY < entity.posY - 19) {
                                    foundType = 3;
                                } else {
                                    foundType = 2;
                                }
                            } else {
                                foundType = 0;
                            }
                        } else if (Unit.cursor.isNear(entity.posX, entity.posY - 13, 8)) {
                            Unit.baseStep = 3;
                            candidate = entity;
                            if (!isLineBlocked(Unit.head.posX, Unit.head.posY, Unit.cursor.posX, Unit.cursor.posY, 2)) {
                                foundType = 1;
                            } else {
                                foundType = 0;
                            }
                        }
                        // Because of >=, ties go to the later Chaser. A lower type never replaces
                        // a higher one.
                        if (candidate != null && foundType >= Unit.attackType) {
                            Unit.hovered = candidate;
                            Unit.attackType = (byte) foundType;
                        }
                        break;
                    }
                    default:
                        // Other kinds are hovered only if nothing is hovered yet, they carry a bit
                        // of mask 1040, and the cursor lies in their hitBox read as absolute
                        // coordinates.
                        if (Unit.hovered == null && (entity.flags & 1040) != 0
                                && containsPoint(entity.hitBox, Unit.cursor.posX, Unit.cursor.posY)) {
                            Unit.hovered = entity;
                        }
                        break;
                }
            }

            // Removal: the next link is read before unlinking so the walk can go on. An actor with
            // linkIndex -1 is unlinked itself; otherwise the registry entry at its linkIndex is
            // unlinked and that slot cleared.
            if ((entity.flags & -32768) != 0) {
                Actor saved = entity;
                entity = saved.listLinks[1];
                if (saved.linkIndex == -1) {
                    saved.unlinkFromList();
                    continue;
                }
                entities[saved.linkIndex].unlinkFromList();
                entities[saved.linkIndex] = null;
                continue;
            }
            entity = entity.listLinks[1];
        }

        // The loop stops at the first unit that is not alive, so units after it are not updated
        // this frame.
        for (Unit u = Unit.head; u != null && u.isAlive(); u = u.next) {
            u.update();
        }
        // The pending effect fires once, after all actors and units have moved.
        if (pendingBlast != null) {
            notifyNearby(pendingBlast);
            pendingBlast = null;
        }
    }

    /**
     * Applies queued glide, shake and scroll to the camera once per frame, clamps it to 0 through
     * maxScroll, and refreshes cameraBounds.
     */
    public static void applyCameraMomentum() {
        // Glide: each frame moves by stepX and stepY and takes that from the remaining offset.
        // When stepsLeft reaches 0 the step becomes the leftover, which the next call applies
        // before stepsLeft goes to -1. For example, an offset of 10 over 3 frames moves 3, 3, 3,
        // then 1.
        if (stepsLeft >= 0) {
            pendingScrollX = pendingScrollX + stepX;
            pendingScrollY = pendingScrollY + stepY;
            offsetX -= stepX;
            offsetY -= stepY;
            stepsLeft--;
            if (stepsLeft == 0) {
                stepX = offsetX;
                stepY = offsetY;
            }
        }
        // Shake pushes by shakeAmount while shakeTicks is above shakeMax and pulls back
        // afterwards. With amount 3 and max 2, the four frames add +3, +3, -3, -3 and cancel,
        // unless the clamp cut one of them.
        if (shakeTicks > 0) {
            if (shakeTicks > shakeMax) {
                pendingScrollX = pendingScrollX + shakeAmount;
                pendingScrollY = pendingScrollY + shakeAmount;
            } else {
                pendingScrollX = pendingScrollX - shakeAmount;
                pendingScrollY = pendingScrollY - shakeAmount;
            }
            shakeTicks--;
        }
        // The add and clamp run only for a non-zero scroll, so a camera value set directly is not
        // re-clamped here.
        if (pendingScrollX != 0) {
            pendingScrollX = cameraX + pendingScrollX;
            if (pendingScrollX > maxScrollX) {
                pendingScrollX = maxScrollX;
            } else if (pendingScrollX < 0) {
                pendingScrollX = 0;
            }
            cameraX = (short) pendingScrollX;
            pendingScrollX = 0;
        }
        if (pendingScrollY != 0) {
            pendingScrollY = cameraY + pendingScrollY;
            if (pendingScrollY > maxScrollY) {
                pendingScrollY = maxScrollY;
            } else if (pendingScrollY < 0) {
                pendingScrollY = 0;
            }
            cameraY = (short) pendingScrollY;
            pendingScrollY = 0;
        }
        // Right and bottom are left plus 128 and top plus 104, the view size used throughout.
        cameraBounds[0] = cameraBounds[2] = cameraX;
        cameraBounds[1] = cameraBounds[3] = cameraY;
        cameraBounds[2] = (short) (cameraBounds[2] + 128);
        cameraBounds[3] = (short) (cameraBounds[3] + 104);
    }

    /**
     * Queues camera movement for applyCameraMomentum(). Mode 0 adds a nudge of (dx, dy); mode 1
     * starts a shake of size dx lasting 2 * dy frames; mode 2 starts a glide that centres the view
     * on point (dx, dy) over amount frames. Only mode 2 reads amount.
     */
    public static void applyCameraInput(int dx, int dy, int amount, int mode) {
        switch (mode) {
            case 0:
                pendingScrollX += dx;
                pendingScrollY += dy;
                break;
            case 1:
                shakeAmount = (short) dx;
                shakeMax = (short) dy;
                shakeTicks = (short) (shakeMax << 1);
                break;
            case 2:
                // An amount of 0 or less is ignored, which keeps the division below from dividing
                // by zero. Integer division leaves a remainder in offsetX: 10 / 3 gives a step of
                // 3 and 1 left for the final frame.
                if (amount > 0) {
                    offsetX = dx - cameraX - 64;
                    offsetY = dy - cameraY - 52;
                    stepsLeft = amount;
                    stepX = offsetX / stepsLeft;
                    stepY = offsetY / stepsLeft;
                }
        }
    }

    /**
     * Stores a point for this frame. Calls past the tenth are dropped.
     */
    public static void addClick(short x, short y) {
        if (clickCount < 10) {
            clickX[clickCount] = x;
            clickY[clickCount] = y;
            clickCount++;
        }
    }

    /**
     * order[orderIndex] up to order[orderCount - 1] are the regions still waiting for
     * buildPathTree().
     */
    static int orderCount;
    static int orderIndex;

    /**
     * Spreads the path-table work over frames, one tree per call until the queue is empty.
     */
    private static void computeNextPath() {
        if (orderIndex < orderCount) {
            buildPathTree(order[orderIndex]);
            orderIndex++;
        }
    }

    /**
     * Breadth-first search over passable edges from region start. It fills row start of pathCosts
     * with hop counts and of pathDirs with the first edge to take. Regions not reached keep cost
     * 127 and edge -1, and start itself has cost 0.
     */
    private static void buildPathTree(int start) {
        for (byte end = 0; end < regions.length; end++) {
            queued[end] = false;
            pathDirs[start][end] = -1; // unreachable
            if (start == end) {
                pathCosts[start][end] = 0;
            } else {
                pathCosts[start][end] = 127;
            }
        }
        short head = 0;
        short tail = 0;
        // start is marked so that no edge leading back to it is queued.
        queued[start] = true;
        visited[start] = true;
        // Direct neighbours get cost 1 and the connecting edge as their first step. A neighbour
        // not yet listed in order is appended so its own tree is built later.
        for (byte ei = 0; ei < regionEdgeCount[start]; ei++) {
            byte edge = regionEdges[start][ei];
            if (edgeOpen[edge]) {
                byte target;
                if (edgeA[edge] != start) {
                    target = edgeA[edge];
                } else {
                    target = edgeB[edge];
                }
                queue[tail++] = target;
                queued[target] = true;
                pathCosts[start][target] = 1;
                pathDirs[start][target] = edge;
                if (!visited[target]) {
                    order[orderCount++] = target;
                    visited[target] = true;
                }
            }
        }
        // Each later region inherits the first edge of the region it was reached from, and the
        // cost grows by one per hop. For example, start 0 to region 1 via edge 4, then on to
        // region 2, gives pathCosts[0][2] = 2 and pathDirs[0][2] = 4.
        while (head < tail) {
            byte node = queue[head++];
            for (byte ei = 0; ei < regionEdgeCount[node]; ei++) {
                byte edge = regionEdges[node][ei];
                if (edgeOpen[edge]) {
                    byte target;
                    if (edgeA[edge] != node) {
                        target = edgeA[edge];
                    } else {
                        target = edgeB[edge];
                    }
                    if (!queued[target]) {
                        queue[tail++] = target;
                        queued[target] = true;
                        pathCosts[start][target] = (byte) (pathCosts[start][node] + 1);
                        pathDirs[start][target] = pathDirs[start][node];
                    }
                }
            }
        }
    }

    /**
     * Returns a direction 0 to 7 for unit to step toward (targetX, targetY), or -1 when it should
     * not move. unit.regionA and unit.regionB are the unit's regions and preferNode and altNode the
     * goal regions; a negative value means not set.
     */
    public static byte chooseMoveDirection(Actor unit, int targetX, int targetY, int preferNode, int altNode, boolean bothHalves) {
        if (unit.regionA < 0) {
            return -1;
        }
        short bestScore = 127;
        short bestDirection = -1;
        short bestAltTarget = -1;
        // A target inside any live obstacle's hitBox is refused outright.
        for (Actor obj = obstacleList; obj != null; obj = obj.listLinks[1]) {
            if ((obj.flags & -32768) == 0) {
                short[] bounds = obj.hitBox;
                if (containsPoint(bounds, targetX, targetY)) {
                    return -1;
                }
            }
        }
        // Picks the lowest cost over both unit regions and both goal regions. Only a strictly
        // lower cost wins, so ties keep the earlier pair: regionA before regionB, preferNode before
        // altNode.
        if (unit.regionA >= 0) {
            if (preferNode >= 0) {
                short s = pathCosts[unit.regionA][preferNode];
                if (s < bestScore) {
                    bestScore = s;
                    bestDirection = pathDirs[unit.regionA][preferNode];
                    bestAltTarget = unit.regionA;
                }
            }
            if (altNode >= 0) {
                short s = pathCosts[unit.regionA][altNode];
                if (s < bestScore) {
                    bestScore = s;
                    bestDirection = pathDirs[unit.regionA][altNode];
                    bestAltTarget = unit.regionA;
                }
            }
        }
        if (unit.regionB >= 0) {
            if (preferNode >= 0) {
                short s = pathCosts[unit.regionB][preferNode];
                if (s < bestScore) {
                    bestScore = s;
                    bestDirection = pathDirs[unit.regionB][preferNode];
                    bestAltTarget = unit.regionB;
                }
            }
            if (altNode >= 0) {
                short s = pathCosts[unit.regionB][altNode];
                if (s < bestScore) {
                    bestScore = s;
                    bestDirection = pathDirs[unit.regionB][altNode];
                    bestAltTarget = unit.regionB;
                }
            }
        }
        // Cost 127 everywhere means there is no path.
        if (bestScore == 127) {
            return -1;
        }
        short curX = unit.posX;
        short curY = unit.posY;
        // Cost 0 means unit and goal share a region, so the unit heads straight for the target.
        // Otherwise it heads for the node point of the first edge on the path.
        if (bestScore > 0) {
            targetX = nodeX[bestDirection];
            targetY = nodeY[bestDirection];
        }
        int dx = targetX - curX;
        int dy = targetY - curY;
        byte dir = directionOf(dx, dy);
        // A destination off the map is refused.
        short destTileX = (short) (targetX >> tileShift);
        short destTileY = (short) (targetY >> tileShift);
        if (destTileX < 0) {
            return -1;
        }
        if (destTileX > mapCols - 1) {
            return -1;
        }
        if (destTileY < 0) {
            return -1;
        }
        if (destTileY > mapRows - 1) {
            return -1;
        }
        short curTileX = (short) (curX >> tileShift);
        short curTileY = (short) (curY >> tileShift);
        // Inside the current tile the straight direction is returned. A destination tile with a
        // terrain cost above 0 is refused.
        if (destTileX != curTileX || destTileY != curTileY) {
            if (terrainCost[terrainSet][GameCanvas.mapTiles[destTileY * mapCols + destTileX] & 63] > 0) {
                return -1;
            }
        } else {
            return dir;
        }
        byte[] rotation;
        // dir + 2 is one quarter turn on in dirOffsets order. If the target leans that way,
        // turnLeftDirs tries dir + 1 first; otherwise turnRightDirs tries dir - 1 first.
        if (isDirectionTowards((byte) ((dir + 2) & 7), dx, dy)) {
            rotation = turnLeftDirs;
        } else {
            rotation = turnRightDirs;
        }
        // While a non-looping animation is in its first five frames, the unit keeps its current
        // facing instead of turning.
        if (!unit.animLooped) {
            if (unit.kind == 0) {
                if (((Unit) unit).sprite.frameIndex < 5) {
                    return ((Unit) unit).sprite.direction;
                }
            } else if (unit.kind == 1 && unit.frameIndex < 5) {
                return unit.direction;
            }
        }
        boolean blocked = false;
        // Samples the tile one step along each candidate; a cost above 1 means blocked.
        for (int i = 0; i < rotation.length; i++) {
            byte waypoint = (byte) (dir + rotation[i]);
            byte wpIdx = (byte) (waypoint & 7);
            short sampleX = (short) (curTileX + Actor.dirDx[wpIdx]);
            short sampleY = (short) (curTileY + Actor.dirDy[wpIdx]);
            if (i == 0) {
                blocked = terrainAt(sampleX, sampleY, false) > 1;
                // Even directions run along an axis and go straight when clear.
                if ((dir & 1) == 0 && !blocked) {
                    return dir;
                }
            } else {
                // For i = 1 and 2 (one step to either side), a free tile returns that side when
                // the straight way is blocked, but the straight dir when it is clear. So a clear
                // diagonal is taken only when a neighbouring side is free as well: dir 1 needs
                // direction 2 or 0 free. For i = 3 and 4 the quarter turn is returned, and -1 if
                // none is free.
                if (terrainAt(sampleX, sampleY, false) <= 1) {
                    if (i < 3) {
                        if (blocked) {
                            return wpIdx;
                        }
                        return dir;
                    }
                    return wpIdx;
                }
            }
        }
        return -1;
    }

    /**
     * True when (dx, dy) points at least partly along direction dir. It sums dx and dy signed by
     * the direction's offsets. For example, dir 1 (1, -1) with dx 5, dy 3 gives 5 - 3 = 2 > 0,
     * true; dx 2, dy 3 gives -1, false.
     */
    public static boolean isDirectionTowards(int dir, int dx, int dy) {
        int dot = 0;
        if (dirOffsets[dir][0] < 0) {
            dot -= dx;
        } else if (dirOffsets[dir][0] > 0) {
            dot += dx;
        }
        if (dirOffsets[dir][1] < 0) {
            dot -= dy;
        } else if (dirOffsets[dir][1] > 0) {
            dot += dy;
        }
        return dot > 0;
    }

    /**
     * Step per direction index. 0 is (0, -1) and each index moves on to the next of the eight
     * neighbours, so (dir + 4) & 7 is the opposite direction.
     */
    static final byte[][] dirOffsets = {
        { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }
    };

    /**
     * Maps a vector to the nearest of the eight dirOffsets directions. Vectors along an axis are
     * handled directly, and (0, 0) gives 0.
     */
    public static byte directionOf(int dx, int dy) {
        int ratio;
        if (dx == 0) {
            if (dy > 0) {
                ratio = 4;
            } else {
                ratio = 0;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                ratio = 2;
            } else {
                ratio = 6;
            }
        } else {
            int ady = dy > 0 ? dy : -dy;
            int adx = dx > 0 ? dx : -dx;
            // ratio is |dy| * 256 / |dx|. Below 106 counts as horizontal, below 618 as diagonal,
            // and the rest as vertical. For example, (10, 5) gives 1280 / 10 = 128, a diagonal,
            // and dx > 0, dy > 0 picks 3; (10, 3) gives 76, horizontal, so 2.
            ratio = (ady << 8) / adx;
            if (ratio < 106) {
                if (dx > 0) {
                    ratio = 2;
                } else {
                    ratio = 6;
                }
            } else if (ratio < 618) {
                if (dx > 0) {
                    if (dy > 0) {
                        ratio = 3;
                    } else {
                        ratio = 1;
                    }
                } else if (dy < 0) {
                    ratio = 7;
                } else {
                    ratio = 5;
                }
            } else if (dy > 0) {
                ratio = 4;
            } else {
                ratio = 0;
            }
        }
        return (byte) ratio;
    }

    /**
     * Shared result of findRegionsAt() and assignRegions(): two region indices, with -1 for none.
     * Every call overwrites it, so callers must copy any values they keep.
     */
    static byte[] regionPair = new byte[2];

    /**
     * Scans regions in index order and records the first two whose boxes contain (x, y).
     */
    public static byte[] findRegionsAt(int x, int y) {
        int found = 0;
        regionPair[1] = -1;
        regionPair[0] = regionPair[1];
        for (byte i = 0; i < regions.length; i++) {
            if (containsPoint(regions[i], x, y)) {
                if (found == 0) {
                    regionPair[0] = i;
                    found = 1;
                } else if (found == 1) {
                    regionPair[1] = i;
                    break;
                }
            }
        }
        return regionPair;
    }

    /**
     * Updates a known pair of regions for a point that has moved, checking only nearby regions
     * instead of scanning all of them. Returns regionPair.
     */
    public static byte[] assignRegions(int x, int y, int first, int second) {
        regionPair[0] = (byte) first;
        regionPair[1] = (byte) second;
        // With two regions, the second is dropped if the point has left it. If the point has left
        // only the first, the second becomes the first.
        if (second >= 0) {
            if (!containsPoint(regions[second], x, y)) {
                regionPair[1] = -1;
            } else if (!containsPoint(regions[first], x, y)) {
                regionPair[0] = (byte) second;
                regionPair[1] = -1;
            }
        } else if (first >= 0) {
            for (short ei = 0; ei < regionEdgeCount[first]; ei++) {
                byte adj;
                if (first != edgeA[regionEdges[first][ei]]) {
                    adj = edgeA[regionEdges[first][ei]];
                } else {
                    adj = edgeB[regionEdges[first][ei]];
                }
                if (containsPoint(regions[adj], x, y)) {
                    if (containsPoint(regions[first], x, y)) {
                        regionPair[1] = adj;
                    } else {
                        regionPair[0] = adj;
                    }
                    break;
                }
            }
        } else {
            findRegionsAt(x, y);
        }
        return regionPair;
    }

    /**
     * Entities with flag 32 store hitBox relative to their position, so a new absolute copy is
     * made. Otherwise hitBox is already absolute and is returned itself, so callers must not write
     * to the result.
     */
    public static short[] getBounds(Actor entity) {
        short[] bounds;
        if ((entity.flags & 32) != 0) {
            bounds = new short[4];
            System.arraycopy(entity.hitBox, 0, bounds, 0, 4);
            bounds[0] += entity.posX;
            bounds[2] += entity.posX;
            bounds[1] += entity.posY;
            bounds[3] += entity.posY;
        } else {
            bounds = entity.hitBox;
        }
        return bounds;
    }

    /**
     * Box layout is [left, top, right, bottom], inclusive on every edge.
     */
    public static boolean containsPoint(short[] bounds, int x, int y) {
        if (x < bounds[0]) {
            return false;
        }
        if (x > bounds[2]) {
            return false;
        }
        if (y < bounds[1]) {
            return false;
        }
        if (y > bounds[3]) {
            return false;
        }
        return true;
    }

    /**
     * Overlap test against GameCanvas.cameraX, GameCanvas.cameraY and the 128 by 104 view, not
     * against this class's camera fields.
     */
    public static boolean intersectsView(short[] bounds) {
        if (bounds[0] > GameCanvas.cameraX + 128) {
            return false;
        }
        if (bounds[2] < GameCanvas.cameraX) {
            return false;
        }
        if (bounds[1] > GameCanvas.cameraY + 104) {
            return false;
        }
        if (bounds[3] < GameCanvas.cameraY) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive point test against this class's cameraX, cameraY and the 128 by 104 view.
     */
    public static boolean isInView(int x, int y) {
        if (x < cameraX) {
            return false;
        }
        if (x > cameraX + 128) {
            return false;
        }
        if (y < cameraY) {
            return false;
        }
        if (y > cameraY + 104) {
            return false;
        }
        return true;
    }

    // 沿线任一采样点的地形代价超过 maxCost 时返回 true（视线被阻挡）
    public static boolean isLineBlocked(int x1, int y1, int x2, int y2, int maxCost) {
        // A true result means blocked: some sample's terrain cost exceeds maxCost, and points off
        // the map cost 4.
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The step count N is twice the longer axis span in tiles, plus one, and points advance in
        // fixed point with 12 fractional bits. A span of 3 tiles across and 1 down gives N = 7.
        int interpolationSteps = Math.max(Math.abs(dx) >> tileShift, Math.abs(dy) >> tileShift) << 1;
        interpolationSteps++;
        int px = x1 << 12;
        int py = y1 << 12;
        int stepX = (dx << 12) / interpolationSteps;
        int stepY = (dy << 12) / interpolationSteps;
        // The start point and the first step are never tested. The loop then tests steps 2 through
        // N, the last landing on (x2, y2) up to rounding, so N = 7 gives six samples.
        px = px + stepX;
        py = py + stepY;
        for (int i = 0; i < interpolationSteps - 1; i++) {
            px = px + stepX;
            py = py + stepY;
            if (terrainAt(px >> 12, py >> 12, true) > maxCost) {
                return true;
            }
        }
        return false;
    }

    /**
     * Row-major index into GameCanvas.mapTiles, or -1 when the tile is off the map.
     */
    public static int tileIndex(int x, int y) {
        if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
            return y * mapCols + x;
        }
        return -1;
    }

    /**
     * Cost of the tile at (x, y) from the active terrainCost row, indexed by the tile byte's low 6
     * bits. With inPixels the coordinates are first shifted down to tiles. Off-map tiles cost 4,
     * which exceeds every limit this class uses (0, 1 and 2).
     */
    public static byte terrainAt(int x, int y, boolean inPixels) {
        if (inPixels) {
            x = x >> tileShift;
            y = y >> tileShift;
        }
        if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
            return terrainCost[terrainSet][GameCanvas.mapTiles[y * mapCols + x] & 63];
        }
        return 4;
    }

    /**
     * Copies into each tile of the inclusive rectangle its neighbour in the fillMode direction and
     * redraws it: 0 takes the row below, 2 the tile to the left, 4 the row above, 6 the tile to
     * the right. (x1, y1) must be on the map, since idx is used as returned.
     */
    public static void fillTiles(int x1, int y1, int x2, int y2, int fillMode) {
        int idx = tileIndex(x1, y1);
        int col = x1;
        int tv = 0;
        while (y1 <= y2) {
            int ci = idx;
            for (int cx = col; cx <= x2; cx++) {
                switch (fillMode) {
                    case 0:
                        tv = ci + mapCols;
                        break;
                    case 2:
                        tv = ci - 1;
                        break;
                    case 4:
                        tv = ci - mapCols;
                        break;
                    case 6:
                        tv = ci + 1;
                        break;
                }
                // Tiles are rewritten top to bottom and left to right. Modes 0 and 6 read sources
                // not yet changed and shift the content by one tile; modes 2 and 4 read tiles
                // already changed in this pass and repeat the edge column or row across the
                // rectangle.
                GameCanvas.mapTiles[ci] = GameCanvas.mapTiles[tv];
                GameCanvas.drawTile(cx, y1, GameCanvas.mapTiles[ci]);
                ci++;
            }
            idx += mapCols;
            y1++;
        }
    }

    /**
     * Queues a view-centre point for update() to pan to; points after the tenth are dropped. x is
     * clamped to 64 through viewWidth + 63 and y to 52 through viewHeight + 51, so the implied
     * camera stays within 0 through viewWidth - 1. For example, with viewWidth 192, x = 300
     * becomes 255, a camera x of 191.
     */
    public static void addWaypoint(int x, int y) {
        if (waypointCount < 10) {
            if (x < 64) {
                x = 64;
            } else if (x >= viewWidth + 64) {
                x = viewWidth + 64 - 1;
            }
            waypointX[waypointCount] = x;
            if (y < 52) {
                y = 52;
            } else if (y >= viewHeight + 52) {
                y = viewHeight + 52 - 1;
            }
            waypointY[waypointCount] = y;
            waypointCount++;
        }
    }

    /**
     * Spreads an effect from source to nearby actors of kinds 3, 1 and 5 and, when
     * source.attributes[6] is non-zero, to living units. attributes[3] is the radius. The event
     * passed to onHit is 1024 when attributes[1] is 3, and otherwise attributes[2] with bit 2048
     * set.
     */
    public static void notifyNearby(Actor source) {
        short range = source.attributes[3];
        short eventId = source.attributes[2];
        short srcX = source.posX;
        short srcY = source.posY;
        if (source.attributes[1] == 3) {
            eventId = 1024;
        } else {
            eventId = (short) (eventId | 2048);
        }
        Actor target = headEntity;
        GameCanvas.playSound(5, 1);
        for (; target != null; target = target.listLinks[1]) {
            // Actors whose kind equals source.attributes[6] are skipped.
            if (source.attributes[6] != target.kind) {
                if (target.kind == 3 || target.kind == 1 || target.kind == 5) {
                    int hx = target.posX - srcX;
                    if (hx < 0) {
                        hx = -hx;
                    }
                    int hy = target.posY - srcY;
                    // Targets below the source are measured as if 19 pixels higher; targets above
                    // it are not adjusted.
                    if (hy > 0) {
                        hy -= 19;
                    }
                    if (hy < 0) {
                        hy = -hy;
                    }
                    int hMin = hx > hy ? hy : hx;
                    // Approximates distance without a square root as the larger axis plus 5/16 of
                    // the smaller. For example, hx 30 and hy 40 give 70 - 15 - 7 + 1 = 49, close
                    // to the true 50.
                    int totalDist = (hx + hy) - (hMin >> 1) - (hMin >> 2) + (hMin >> 4);
                    if (totalDist < range) {
                        // A hit needs the target inside the radius, no blocking terrain on the
                        // line, and a living target.
                        if (!isLineBlocked(srcX, srcY, target.posX, target.posY, 2)) {
                            if (target.isAlive()) {
                                target.onHit(source, eventId);
                            }
                        }
                    }
                    // Every Chaser within 75 gets event 6, whatever the radius or line of sight.
                    if (totalDist < 75 && target.kind == 1) {
                        Chaser cp = (Chaser) target;
                        cp.onEvent(6, target.linkIndex, target.linkIndex);
                    }
                }
            }
        }
        if (source.attributes[6] != 0) {
            // As in updateEntities(), the unit loop ends at the first unit that is not alive.
            for (Unit unit = Unit.head; unit != null && unit.isAlive(); unit = unit.next) {
                int hx = unit.posX - srcX;
                if (hx < 0) {
                    hx = -hx;
                }
                int hy = unit.posY - srcY;
                if (hy > 0) {
                    hy -= 19;
                }
                if (hy < 0) {
                    hy = -hy;
                }
                int hMin = hx > hy ? hy : hx;
                int totalDist = (hx + hy) - (hMin >> 1) - (hMin >> 2) + (hMin >> 4);
                if (totalDist < range) {
                    if (!isLineBlocked(srcX, srcY, unit.posX, unit.posY, 2)) {
                        if (unit.isAlive()) {
                            unit.onHit(source, eventId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops every per-level reference so the data can be collected, and zeroes the path and click
     * counters. entities and GameCanvas.mapEntries must be non-null, and mapEntries at least as
     * long as entities, because one loop indexes both. reset() needs new level data before it can
     * run again.
     */
    public static void releaseLevel() {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null) {
                entities[i] = null;
            }
            GameCanvas.mapEntries[i] = null;
        }
        GameCanvas.dataBuffer = null;
        GameCanvas.mapEntries = null;
        entities = null;
        pendingBlast = null;
        stageTexts = null;
        regions = null;
        regionEdgeCount = null;
        regionEdges = null;
        edgeOpen = null;
        nodeX = null;
        nodeY = null;
        edgeA = null;
        edgeB = null;
        entryNode = null;
        obstacleList = null;
        headEntity = null;
        // The cursor itself stays, so only its list links are cut.
        Unit.cursor.listLinks[0] = null;
        Unit.cursor.listLinks[1] = null;
        currentObjective = null;
        pathDirs = null;
        pathCosts = null;
        order = null;
        visited = null;
        queued = null;
        queue = null;
        pathStep = 0;
        waypointCount = 0;
        clickCount = 0;
        Unit.marker = null;
        Unit.head = null;
        Unit.moveTarget = null;
        Unit.hovered = null;
        Unit.moveTarget = null;
        // trimToSize() also releases the Vector's spare capacity.
        Chaser.deadChasers.removeAllElements();
        Chaser.deadChasers.trimToSize();
        GameCanvas.offscreenImage = null;
        GameCanvas.offscreenGraphics = null;
    }

    /**
     * Puts the final score in scoreTotals[2]: minus elapsed seconds, plus 100 per bonusCounts[0]
     * and [2], 50 per bonusCounts[1], 1000 per unit counted in Unit.unitCount, 10 per health point
     * left and 1000 per scoreTotals[0], floored at 0. Each partial sum is cast to short. For
     * example, 120 s, bonuses 2, 1, 0, 3 units with 250 health and scoreTotals[0] of 1 give -120 +
     * 250 + 3000 + 2500 + 1000 = 6630.
     */
    public static void computeScore() {
        totalHealth = 0;
        Unit unit = Unit.head;
        while (unit != null) {
            // Sums the health of every unit in the list, alive or not.
            totalHealth = (short) (totalHealth + unit.health);
            unit = unit.next;
        }
        scoreTotals[2] = (short) (-(int) elapsedSeconds);
        GameWorld.scoreTotals[2] = (short) (GameWorld.scoreTotals[2]
                + (GameWorld.bonusCounts[0] * 100 + GameWorld.bonusCounts[1] * 50 + GameWorld.bonusCounts[2] * 100));
        GameWorld.scoreTotals[2] = (short) (GameWorld.scoreTotals[2]
                + (Unit.unitCount * 1000 + GameWorld.totalHealth * 10));
        GameWorld.scoreTotals[2] = (short) (GameWorld.scoreTotals[2] + GameWorld.scoreTotals[0] * 1000);
        if (GameWorld.scoreTotals[2] < 0) {
            GameWorld.scoreTotals[2] = 0;
        }
    }

    /**
     * Cost per tile type, one row per terrainSet, indexed by a tile's low 6 bits. Callers treat a
     * cost above 0 as a blocked destination, above 1 as a blocked step and above 2 as blocked
     * sight.
     */
    public static final byte[][] terrainCost = {
    /* set 0 */{ 4, 0, 0, 4, 4, 4, 2, 4, 2, 2, 2, 4, 4, 4, 2, 0, 4, 4, 4, 2, 4, 4, 4, 0, 4, 0, 4, 4, 2, 2, 4, 4, 2, 0,
            4, 2, 4, 4, 2, 2 },
            /* set 1 */{ 4, 0, 2, 0, 2, 4, 2, 4, 0, 0, 4, 2, 4, 2, 0, 4, 2, 2, 0, 2, 0, 0, 2, 2, 4, 4, 2, 0, 2, 2, 4, 0, 0, 2, 0, 2,
                    2, 2, 0, 4 } };
    /**
     * Row of terrainCost in use; terrainAt() and chooseMoveDirection() both read it.
     */
    public static int terrainSet;
}
