/*
 * Controls a squad of player units that share one cursor. Instances with flag bit 8 chain into a
 * doubly linked list. Its head reads input each frame, keeps the cursor inside the camera view and
 * turns clicks into move or attack orders through beginMove. Followers trail the unit ahead of
 * them, then spread into a formation around a point behind the head. Static fields hold what every
 * member shares (cursor, marker, mode, reserves, current target and point), and update drives each
 * unit through the order states kept in orderState.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Actor {

    /**
     * Makes the next squad-flagged unit linked become the head and reset all shared static state;
     * that call clears it.
     */
    static boolean needsInit;
    /**
     * The cursor is shared by the whole squad; marker is a temporary clone of it whose phase
     * counts up from -60. hovered is only read or cleared in this class.
     */
    static Actor cursor, hovered, lastHovered, marker;

    /**
     * mode is 0 for normal clicks and 1 for target mode; dragX and dragY are cursor acceleration
     * terms kept within -2..2; attackType picks damage rules in attack and the cursor look in
     * updateCursor.
     */
    static byte mode, pendingOrder, dragX, dragY, attackType;
    /**
     * actionPending is recomputed by the head every frame and read in every unit's update; moving
     * marks a chase of moveTarget started in target mode.
     */
    static boolean ready, actionPending, moving, inputEnabled;
    /**
     * First unit of the squad list; only it runs handleInput and leads movement.
     */
    static Unit head;

    /**
     * Actor the current order is aimed at; may be null after a plain ground move.
     */
    static Actor moveTarget;

    /**
     * grenades and flashGrenades are squad-wide counts spent by fire with actions 2 and 3; unitCount
     * counts living members; slotCounter hands out bar slots and only grows until the next reset.
     */
    static byte grenades, flashGrenades, unitCount, slotCounter;

    /**
     * Formation slot for a follower: x, y, then the two cell bytes from assignRegions, written by
     * layoutFollowers.
     */
    short[] formationSlot = new short[4];
    byte variant;
    /**
     * Damage dealt by attack unless attackType overrides it.
     */
    short attackDamage;
    Unit next, prev;
    byte slot;
    Actor sprite;

    public static final byte[] pulseTable = {0,  54,  54,  54,   0, -49, -49, -49};
    public static final byte[]  jumpTable = {-45, -45, 0, +23, +23, +23,   0, -45};
    public static byte baseStep = 6;
    static boolean skipInput = false;
    /**
     * cooldown counts down in the head's settled branch before moveTarget.triggerAction;
     * cooldownReset is its start value.
     */
    public static short cooldownReset, cooldown;

    /**
     * Order state: 1 heading to the order, 2 walking to a formation slot, 3 settled.
     */
    byte orderState;
    /**
     * Copy of the move type from setOrderAll; bit 0x40 requests a one-time arrival action in
     * update.
     */
    int orders;
    /**
     * Order destination and its cell, shared by the squad; formationDir is the facing the formation
     * is laid out around.
     */
    private static int targetX, targetY;
    private static byte formationDir;
    private static byte[] targetCell = new byte[2];

    public void linkIntoList() {
        // Only actors with flag bit 8 join the squad list; the others use the Actor list.
        if ((flags & 8) == 0) {
            super.linkIntoList();
            return;
        }
        if (!needsInit) {
            // Appending at the tail keeps members in join order, so each follower trails its prev.
            Unit last = head;
            while (last.next != null)
                last = last.next;
            last.next = this;
            prev = last;
            next = null;
        } else {
            needsInit = false;
            head = this;
            moveTarget = null;
            next = null;
            prev = null;
            cursor.phase = 6;
            cursor.setState(cursor.phase);
            // Puts the cursor at the middle of the 128 by 104 area that handleInput clamps it to.
            cursor.posX = (short) (GameWorld.cameraX + 64);
            cursor.posY = (short) (GameWorld.cameraY + 52);
            dragX = dragY = mode = 0;
            inputEnabled = true;
            marker = hovered = lastHovered = null;
            pendingOrder = 0;
            ready = true;
            actionPending = moving = false;
            flashGrenades = grenades = unitCount = slotCounter = 0;
            GameCanvas.onEvent(0, 0, 0);
        }
        // slotCounter is not lowered on death, so a slot is never handed out twice before the next
        // reset.
        slot = slotCounter;
        slotCounter++;
        unitCount++;
        // Each joining unit adds to both reserves, e.g. three units in special mode start with 6
        // of each.
        if (GameCanvas.specialMode) {
            grenades += 2;
            flashGrenades += 2;
        } else {
            grenades++;
            flashGrenades++;
        }
        health = 200;
        setVariant((byte) 0);
        // Clears the low three bits of state to get the base phase, e.g. state 13 gives phase 8.
        phase = (byte) (state & ~7);
        direction = GameWorld.directionOf(cursor.posX - posX, cursor.posY - posY);
        advanceState(phase, direction);
        // Each unit owns a second actor; update keeps its position, direction and phase in step
        // with the unit, and render draws it after the body.
        sprite = GameWorld.unitSprite.cloneWith(posX, posY, 0, GameWorld.unitSprite.state);
        sprite.phase = 0;
        sprite.advanceState(sprite.phase, direction);
        // Bar values pack current health in the high 16 bits and the maximum 200 in the low bits:
        // a fresh unit sends 200*65536+200 = 13107400.
        GameCanvas.onEvent(2, 2, grenades);
        GameCanvas.onEvent(2, 3, flashGrenades);
        GameCanvas.onEvent(3, slot, (health << 16) + 200);
    }

    public void unlinkFromList() {
        // A lone head is never removed, so head stays non-null for handleInput and beginMove.
        if (head.next == null)
            return;
        if (this == head)
            head = head.next;
        if (next != null)
            next.prev = prev;
        if (prev != null)
            prev.next = next;
    }

    private void setVariant(byte variant) {
        // Out-of-range variants fall back to 0, keeping the projectileTemplates index within 0..3.
        if (variant >= 0 && variant < 4)
            this.variant = variant;
        else
            this.variant = 0;
        attackDamage = GameWorld.projectileTemplates[this.variant].attributes[2];
    }

    private void attack(Actor target) {
        // No new attack while the phase-16 attack animation is showing.
        if (target == null || phase == 16)
            return;

        // attackType 0 does nothing; 4 is the blow update uses on reaching a chased target, with
        // 612 damage and animation 32; the others animate with 16.
        short amount = attackDamage;
        int range = 13, parity = GameCanvas.frameCount & 3;
        if (attackType == 0) {
            return;
        } else if (attackType == 4) {
            amount = 17 * 36;
            requestedPhase = 32;
            range = 19;
        } else {
            requestedPhase = 16;
        }
        // frameCount & 3 gates types 1 and 2: type 1 hits one frame in four and type 2 the other
        // three. On gated frames onHit still runs with 0 damage and the animation still plays.
        // Type 3 always deals 356.
        if (attackType == 1 && parity != 0) {
            amount = 0;
        } else if (attackType == 2 && parity == 0) {
            amount = 0;
        } else if (attackType == 3) {
            amount = 89 * 4;
            range = 19;
        }
        GameWorld.addClick(cursor.posX, cursor.posY);
        target.onHit(this, amount);
    }

    public void onHit(Actor attacker, int damage) {
        // Dead units ignore further hits, so unitCount drops only once per death.
        if (health <= 0)
            return;
        health -= damage;
        if (health <= 0) {
            health = 0;
            GameCanvas.playSound(4, 1);
            // Phase -80 is the death animation; update runs resolveCollision during it and
            // switches to -76 when it loops.
            requestedPhase = -80;
            unitCount--;
            // The dead unit leaves the squad and joins the Actor list through super, so it is
            // still updated and drawn but no longer counted or led.
            unlinkFromList();
            super.linkIntoList();
            if (unitCount == 0) {
                GameWorld.stateTicks = 250;
            }
            // Bar action 3 on death and 1 on a survived hit, with health packed as in
            // linkIntoList.
            GameCanvas.onEvent(3, slot, (health << 16) + 200);
        } else {
            requestedPhase = 40;
            GameWorld.addClick(posX, (short) (posY - 20));
            GameCanvas.onEvent(1, slot, (health << 16) + 200);
        }
    }

    public boolean isAlive() {
        if (health > 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Runs each frame from the head's update: moves the cursor, handles the action key by mode,
     * then scrolls the camera.
     */
    public static void handleInput() {

        cursor.advanceFrame();
        if (marker != null) {
            marker.advanceFrame();
            // The marker lives 59 frames: counted up from -60, it is dropped on reaching -1.
            if (++marker.phase >= -1)
                marker = null;

        }

        int dx = 0, dy = 0;

        // Each key moves 4 plus a drag term that grows by one per held frame up to 2, so holding
        // left steps 5, then 6. With left and right both held dx ends at 4 because the right test
        // runs later.
        if (GameCanvas.consumeKey(260, false)) {
            dx = -4;
            if (dragX > -2)
                dragX--;
        }
        if (GameCanvas.consumeKey(1032, false)) {
            dx = 4;
            if (dragX < 2)
                dragX++;
        }
        if (GameCanvas.consumeKey(65, false)) {
            dy = -4;
            if (dragY > -2)
                dragY--;
        }
        if (GameCanvas.consumeKey(4098, false)) {
            dy = 4;
            if (dragY < 2)
                dragY++;
        }
        // skipInput makes one frame move by the bare 4 without applying or resetting the drag.
        if (!skipInput) {
            if (dx == 0) {
                dragX = 0;
            } else {
                dx += dragX;
            }
            if (dy == 0) {
                dragY = 0;
            } else {
                dy += dragY;
            }
        } else {
            skipInput = false;
        }

        // From here dx and dy are the proposed absolute position, or both 0 when no key moved the
        // cursor.
        if (dx != 0 || dy != 0) {
            dx += cursor.posX;
            dy += cursor.posY;
        }

        // A move is taken only if the new point is in cameraBounds. Otherwise a cursor left
        // outside, e.g. after the camera scrolled, is clamped to the 128 by 104 view at cameraX,
        // cameraY.
        if (GameWorld.containsPoint(GameWorld.cameraBounds, dx, dy) && (dx != 0 || dy != 0)) {
            cursor.posX = (short) dx;
            cursor.posY = (short) dy;
        } else if (!GameWorld.containsPoint(GameWorld.cameraBounds, cursor.posX, cursor.posY)) {
            if (cursor.posX < GameWorld.cameraX)
                cursor.posX = GameWorld.cameraX;
            else if (cursor.posX > GameWorld.cameraX + 128)
                cursor.posX = (short) (GameWorld.cameraX + 128);
            if (cursor.posY < GameWorld.cameraY)
                cursor.posY = GameWorld.cameraY;
            else if (cursor.posY > GameWorld.cameraY + 104)
                cursor.posY = (short) (GameWorld.cameraY + 104);
        }

        // Kind 1 actors are the attack targets; hovering one changes what the action key does.
        boolean hovering = hovered != null && hovered.kind == 1;
        actionPending = false;
        switch (mode) {
        case 0: // default mode
            updateCursor(hovered, false);
            if (hovering) {
                // actionPending was cleared just above, so the attack request lasts this frame
                // only.
                if (GameCanvas.consumeKey(262656, false))
                    actionPending = true;
            } else {
                if (GameCanvas.consumeKey(262656, true)) {
                    // Kind 7 actors start no move: a negative attributes[6], or a linked entity
                    // not in phase 0, sets subState 1; a linked entity in phase 0 shows message 2
                    // for 10 ticks.
                    if (hovered == null || hovered.kind != 7) {
                        // With nothing hovered moveTypeFor gives type 1, a move to the cursor
                        // point.
                        beginMove(moveTypeFor(hovered), hovered, cursor.posX, cursor.posY);
                    } else if (hovered.attributes[6] < 0) {
                        GameCanvas.subState = 1;
                    } else if (GameWorld.entities[hovered.attributes[6]].phase == 0) {
                        GameCanvas.cooldown = 10;
                        GameCanvas.messageType = 2;
                    } else {
                        GameCanvas.subState = 1;
                    }
                }
            }
            // Key 16 toggles between default and target mode.
            if (GameCanvas.consumeKey(16, true)) {
                cursor.phase = 9;
                mode = 1;
            }
            break;
        case 1: // target mode
            if (hovered != null) {
                if (hovered.kind != 1)
                    updateCursor(hovered, false);
            } else
                cursor.phase = 9;
            // Clicking a kind 1 actor here starts a type 1 move to its position. If beginMove
            // accepts it, update keeps up the chase until the target dies or the mode changes.
            if (hovering) {
                cursor.phase = 12;
                if (GameCanvas.consumeKey(262656, false) && beginMove(1, hovered, hovered.posX, hovered.posY)) {
                    moveTarget = hovered;
                    moving = true;
                }
            } else {
                if (GameCanvas.consumeKey(262656, true)) {
                    if (hovered == null || hovered.kind != 7) {
                        beginMove(moveTypeFor(hovered), hovered, cursor.posX, cursor.posY);
                    } else if (hovered.attributes[6] < 0) {
                        GameCanvas.subState = 1;
                    } else if (GameWorld.entities[hovered.attributes[6]].phase == 0) {
                        GameCanvas.cooldown = 10;
                        GameCanvas.messageType = 2;
                    } else {
                        GameCanvas.subState = 1;
                    }
                }
            }
            if (GameCanvas.consumeKey(16, true)) {
                marker = null;
                mode = 0;
                updateCursor(hovered, false);
            }
            break;
        }
        // Applies the chosen phase only when it changed.
        if (cursor.phase != cursor.state) {
            cursor.setState(cursor.phase);
        }

        // While stepsLeft is negative the camera aims at the head–cursor midpoint. Vertically the
        // midpoint is used while the head is more than 24 below the midpoint minus 52; otherwise
        // head.posY + 28 puts that line exactly 24 above the head. Head 100, cursor 20: midpoint
        // 60, and 100 > 32 keeps the midpoint.
        if (GameWorld.stepsLeft < 0) {
            if (head.posY > ((head.posY + cursor.posY) >> 1) - 52 + 24) 
                GameWorld.applyCameraInput((head.posX + cursor.posX) >> 1, (head.posY + cursor.posY) >> 1, 2, 2);
            else 
                GameWorld.applyCameraInput((head.posX + cursor.posX) >> 1, head.posY - 24 + 52, 2, 2);

        }
    }

    /**
     * Chooses the cursor phase for the actor under it. A marker is shown when check is set, or in
     * target mode over a kind 1 actor; it is reused if present, else cloned from the cursor, and
     * phase -60 starts its countdown. Kinds without a case leave the cursor phase unchanged.
     */
    public static void updateCursor(Actor target, boolean check) {
        if (target == null) {
            if (check) {
                if (marker != null) {
                    marker.posX = cursor.posX;
                    marker.posY = cursor.posY;
                } else {
                    marker = cursor.cloneWith(cursor.posX, cursor.posY, 520, (byte) 7);
                }
                marker.phase = -60;
            } else
                cursor.phase = 6;
        } else if (target.kind == 1) {
            switch (attackType) {
            case 1:
                cursor.phase = 10;
                break;
            case 2:
                cursor.phase = 2;
                break;
            case 3:
                cursor.phase = 3;
                break;
            case 4:
                cursor.phase = 9;
                break;
            default:
                cursor.phase = 13;
                break;
            }
            if (mode == 1) {
                if (marker != null) {
                    marker.posX = cursor.posX;
                    marker.posY = cursor.posY;
                    marker.setState((byte) 12);
                } else
                    marker = cursor.cloneWith(cursor.posX, cursor.posY, 520, (byte) 12);
                marker.phase = -60;
            }
        } else {
            int code = -1;
            switch (target.kind) {
            case 0:
                cursor.phase = 15;
                break;
            case 3:
                cursor.phase = 8;
                break;
            case 5:
                cursor.phase = 4;
                code = 5;
                break;
            case 7:
                cursor.phase = 0;
                code = 1;
                break;
            case 22:
                cursor.phase = 14;
                break;
            case 24:
                cursor.phase = 0;
                break;
            }
            if (check && code >= 0) {
                if (marker != null) {
                    marker.posX = cursor.posX;
                    marker.posY = cursor.posY;
                    marker.setState((byte) code);
                } else
                    marker = cursor.cloneWith(cursor.posX, cursor.posY, 520, (byte) code);
                marker.phase = -60;
            }
        }
    }


    private void layoutFollowers() {

        // calculate group formation info
        byte count = unitCount;
        int idx = 1;
        // The formation centre is 6 steps behind the head, opposite its facing; its cell is cached
        // in targetCell for the slot lookups.
        targetX = head.posX - dirDx[head.direction] * 6;
        targetY = head.posY - dirDy[head.direction] * 6;
        byte[] cellInfo = GameWorld.assignRegions(targetX, targetY, head.regionA, head.regionB);
        targetCell[0] = cellInfo[0];
        targetCell[1] = cellInfo[1];
        Unit follower = head.next;
        while (follower != null) {
            // Followers are spread from formationDir by idx*(6-count) steps: two units give 4; three
            // give 3 and 6, the second pulled back to 5; four give 2, 4 and 6.
            byte dir = wrapDirection(formationDir, idx * (6 - count));
            if (count == 3 && idx == 2)
                dir = wrapDirection(dir, -1);
            int x = targetX + dirDx[dir] * 6;
            int y = targetY + dirDy[dir] * 6;
            // A slot with no route direction is replaced by the centre point.
            if (GameWorld.chooseMoveDirection(this, x, y, targetCell[0], targetCell[1], false) < 0) {
                x = targetX;
                y = targetY;
            }

            follower.formationSlot[0] = (short) x;
            follower.formationSlot[1] = (short) y;
            byte[] followerInfo = GameWorld.assignRegions(x, y, targetCell[0], targetCell[1]);
            follower.formationSlot[2] = followerInfo[0];
            follower.formationSlot[3] = followerInfo[1];
            // The follower now walks to its slot in update's state 2.
            follower.orderState = 2;

            follower = follower.next;
            idx++;
        }

        // This unit is settled; marker phase -1 makes handleInput drop the marker next frame.
        orderState = 3;
        if (marker != null)
            marker.phase = -1;
    }

    public void fire(byte action, boolean check) {
        // Nothing is fired while the world has a pendingBlast.
        if (GameWorld.pendingBlast != null)
            return;

        byte index = -1;
        // Without check the shot always proceeds; with check it proceeds only when isLineBlocked
        // returns false, and otherwise message 0 is shown for 10 ticks.
        if (!GameWorld.isLineBlocked(posX, posY, cursor.posX, cursor.posY, 2) && check || !check) {
            // The reserve is decremented first and the remaining count goes to the bar, so
            // grenades 3 fires with index 2; an empty reserve leaves index -1 and nothing fires.
            if (action == 2 && grenades > 0) {
                grenades--;
                index = grenades;
            } else if (action == 3 && flashGrenades > 0) {
                flashGrenades--;
                index = flashGrenades;
            }
            if (index >= 0) {
                GameCanvas.onEvent(2, action, index);
                super.spawnProjectile(direction, cursor.posX, cursor.posY, kind, action, false);
                // Animation 24 is applied through requestedPhase on the next update.
                requestedPhase = 24;
            }
        } else {
            GameCanvas.cooldown = 10;
            GameCanvas.messageType = 0;
        }
    }


    public void update() {
        // Only the head reads input, and only while inputEnabled; the others act on the static
        // state it leaves.
        boolean isHead = this == head;
        if (isHead && inputEnabled) {
            handleInput();
        }
        // On the frame requestedPhase differs from phase, unit and sprite switch and
        // the frame ends; on the next it matches and is cleared.
        if (requestedPhase != -1) {
            if (phase != requestedPhase) {
                phase = requestedPhase;
                advanceState(phase, direction);
                if (phase == 40) {
                    sprite.phase = 24;
                    sprite.direction = direction;
                    sprite.advanceState(sprite.phase, sprite.direction);
                } else if (phase == 16) {
                    sprite.phase = 0;
                    sprite.direction = direction;
                    sprite.advanceState(sprite.phase, sprite.direction);
                } else
                    sprite.advanceFrame();
                return;
            }
            requestedPhase = -1;
        }
        advanceFrame();
        sprite.advanceFrame();
        // Phases 16 and above and -80 and below block movement until their animation loops.
        if (phase >= 16 || phase <= -80) {
            if (!animLooped) {
                if (phase == -80) {
                    resolveCollision();
                }
                return;
            }
            // After death the unit switches to phase -76, sets flag 0x40 and toggles bit 8, the
            // bit linkIntoList reads to choose the squad list.
            if (phase == -80) {

                phase = -76;
                advanceState(phase, direction);
                flags |= 0x40;
                flags ^= 8;

                return;
            }
        }


        // Since actionPending is static, every member attacks the hovered actor in the same frame.
        if (actionPending) {
            attack(hovered);
        }
        if (GameCanvas.consumeKey(8320, true)) {
            fire((byte) 2, true);
        } else if (GameCanvas.consumeKey(2080, true)) {
            fire((byte) 3, true);
        }
        // A just-requested attack or shot takes the rest of this frame.
        if (requestedPhase != -1)
            return;

        byte moveDirNew = -1; // direction of move by path
        // A chase ends when target mode is left or the target is null, no longer kind 1 or dead.
        if (moving && (mode != 1 || moveTarget == null || moveTarget.kind != 1 || !moveTarget.isAlive())) {

            moveTarget = null;
            moving = false;
            mode = 0;
        }

        if (orderState == 1) {
            // In state 1 a follower closes up on the unit ahead only beyond 12, forming a chain
            // behind the head.
            if (prev != null) {
                if (!isNear(prev.posX, prev.posY, 12)) {
                    moveDirNew = GameWorld.chooseMoveDirection(this, prev.posX, prev.posY, prev.regionA, prev.regionB, true);
                }
            } else {
                if (moving) {
                    // attackType is static, so setting it to 4 also affects later attacks and the
                    // cursor.
                    if (isNear(moveTarget.posX, moveTarget.posY, 12)) {
                        attackType = 4;
                        attack(moveTarget);
                        layoutFollowers();
                        return;
                    } else {
                        moveDirNew = GameWorld.chooseMoveDirection(this, moveTarget.posX, moveTarget.posY, moveTarget.regionA, moveTarget.regionB, true);
                    }
                } else if (isNear(targetX, targetY, 6) || (moveDirNew = GameWorld.chooseMoveDirection(this, targetX, targetY, targetCell[0], targetCell[1], false)) < 0) {
                    // Reached when within 6 of the target point or with no route direction; in the
                    // first case the short-circuit leaves moveDirNew at -1, so the head stops.
                    layoutFollowers();
                }
            }
        } else if (orderState == 2) {
            if (isNear(formationSlot[0], formationSlot[1], 6) || (moveDirNew = GameWorld.chooseMoveDirection(this, formationSlot[0], formationSlot[1], formationSlot[2], formationSlot[3], true)) < 0) {
                orderState = 3;
            }
        } else if (orderState == 3 && isHead && moveTarget != null && !moving) {
            // Move types 97, 81 and 67 carry bit 0x40, type 1 does not; it is cleared on all units
            // once handled, so this block runs once per order.
            if ((orders & 0x40) != 0) {
                if (moveTarget.kind == 5) {
                    cooldownReset = 10;
                } else {
                    cooldownReset = 0;
                    if ((orders & 8) != 0) {
                        cursor.posX = (short) (targetX + dirDx[formationDir] * 50);
                        cursor.posY = (short) (targetY + dirDy[formationDir] * 50);
                        direction = GameWorld.directionOf(cursor.posX - posX, cursor.posY - posY);
                        fire((byte) 2, false);
                    } else if ((orders & 4) != 0) {
                        cursor.posX = (short) (targetX + dirDx[formationDir] * 50);
                        cursor.posY = (short) (targetY + dirDy[formationDir] * 50);
                        direction = GameWorld.directionOf(cursor.posX - posX, cursor.posY - posY);
                        fire((byte) 3, false);
                    }
                }

                cooldown = cooldownReset;
                setOrderAll(orders & ~0x40, (byte) 3);
            }

            // A start of 0 fires the action this same frame; a start of 10 fires on the 11th
            // decrement.
            if (--cooldown < 0) {
                moveTarget.triggerAction(true);
                moveTarget = null;
            }
        }
        // The body faces the cursor, while the sprite faces the move direction when moving.
        direction = GameWorld.directionOf(cursor.posX - posX, cursor.posY - posY);
        if (moveDirNew >= 0) {
            sprite.direction = moveDirNew;
            sprite.phase = 8;
            // velY reads dirOffsetLarge six entries further on, mod 8, so one table serves both axes:
            // direction 3 uses entries 3 and 1.
            velX = dirOffsetLarge[moveDirNew];
            velY = dirOffsetLarge[(moveDirNew + 6) % 8];
            phase = 0;
        } else {
            sprite.direction = direction;
            sprite.phase = 0;
            velX = 0;
            velY = 0;
            phase = 8;
        }
        // A chasing head instead faces its target and plays phase 32.
        if (moving && isHead) {
            direction = GameWorld.directionOf(moveTarget.posX - posX, moveTarget.posY - posY);
            state = -1;
            advanceState((byte) 32, direction);
        } else
            advanceState(phase, direction);
        sprite.advanceState(sprite.phase, sprite.direction);
        // Only moving units run moveWithCollision; the sprite then copies the position and the head
        // scrolls the camera by the same velocity.
        if (velX != 0 || velY != 0) {
            moveWithCollision();
            sprite.posX = posX;
            sprite.posY = posY;
            if (isHead)
                GameWorld.applyCameraInput(velX, velY, 0, 0);
        }
    }

    public void render(Graphics graphics) {
        GameCanvas.drawSprite(graphics, this);
        // The sprite is hidden only for a dead unit in phase -80 or -76.
        if (health > 0 || (phase != -76 && phase != -80)) {
            GameCanvas.drawSprite(graphics, sprite);
        }
    }


    /**
     * Gives every squad member the same order bits and orderState.
     */
    private static void setOrderAll(int orders, byte phase) {
        for (Unit unit = head; unit != null; unit = unit.next) {
            unit.orders = orders;
            unit.orderState = phase;
        }
    }

    /**
     * Returns 97 for kind 3, 81 for kind 5, 67 for kind 7, otherwise 1.
     */
    private static int moveTypeFor(Actor target) {
        if (target != null) {
            switch (target.kind) {
            case 3:
                return 97;
            case 5:
                return 81;
            case 7:
                return 67;
            default:
                break;
            }
        }
        return 1;
    }

    /**
     * Records a squad order and sets every member to state 1; returns false, changing no orders,
     * when refused.
     */
    public static boolean beginMove(int moveType, Actor target, int x, int y) {
        if (moveType == 1) {
            // Type 1 goes to the given point and is refused if terrain there is non-zero or
            // chooseMoveDirection returns -1 for the head.
            if (GameWorld.terrainAt(x, y, true) != 0) {
                GameCanvas.cooldown = 10;
                GameCanvas.messageType = 0;
                return false;
            }
            byte[] cell = GameWorld.assignRegions(x, y, -1, -1);
            if (GameWorld.chooseMoveDirection(head, x, y, cell[0], cell[1], true) == -1) {
                GameCanvas.cooldown = 10;
                GameCanvas.messageType = 0;
                return false;
            }
            targetX = x;
            targetY = y;
            formationDir = head.direction;
        } else {
            if (target == null || target == moveTarget)
                return false;
            // Other types aim 16 out from the target along its attributes[5] facing, with the
            // formation oriented by that facing rotated 4 through wrapDirection.
            formationDir = (byte) target.attributes[5];
            targetX = target.posX + dirDx[formationDir] * 16;
            targetY = target.posY + dirDy[formationDir] * 16;
            formationDir = wrapDirection(formationDir, 4);
        }

        // moveTarget is set even for type 1, where it may be null.
        updateCursor(target, true);
        moveTarget = target;
        cooldown = 0;
        setOrderAll(moveType, (byte) 1);

        // The cell is looked up again from the final target point and cached for route choice in
        // update.
        byte[] cell = GameWorld.assignRegions(targetX, targetY, -1, -1);
        targetCell[0] = cell[0];
        targetCell[1] = cell[1];
        return true;
    }
}
