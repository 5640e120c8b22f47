/*
 * Runs an actor that idles or patrols, spots units from the Unit list, alerts linked actors,
 * chases and attacks, and plays a death sequence. update drives a state machine held in state2: 0
 * idle or patrol, 1 alerting, 3 chasing, 64 dying, 65 dead. While idle it calls findTarget and
 * scoreTarget, and while chasing it calls chase and engage; onHit and onEvent change the state
 * from outside. The static dx, dy, absDx, absDy, targetSlot, sightRange and attackRange are
 * scratch values shared by every instance, and update sets the two ranges each tick before
 * scoreTarget and chase read them. Killed actors join deadChasers, so a body in sight raises an
 * alert.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Chaser extends Actor {
   /**
    * Actors killed in onHit. findTarget scores them only when no live unit qualifies, so a body
    * seen by an idle actor starts an alert.
    */
   public static Vector deadChasers = new Vector(3);
   public static int defaultTarget = -2;
   public static int noTarget = -1;
   public static int initialTarget;
   /**
    * Direction sequences (values 0 to 7) for waypoint patrols, one row per variant taken from bits
    * 4 to 6 of attributes[7]. Each step shifts the anchor by attributes[10] on x and
    * attributes[11] on y.
    */
   public static final byte[][] patrolPattern = new byte[][]{{3, 7}, {2, 6, 4, 0}, {4, 0, 6, 2, 0, 4, 2, 6}, {2, 4, 6, 0}, {4, 2, 0, 6}, {2, 4, 0, 6}, {4, 2, 6, 0}};
   /**
    * 0 idle or patrol, 1 alerting, 3 chasing, 64 dying, 65 dead. At 64 and above update skips all
    * targeting and movement decisions.
    */
   public byte state2;
   /**
    * Index into GameWorld.entities of the current target, or -1 for none.
    */
   short targetId;
   byte patrolStep;
   /**
    * Ticks left of the spin set by onHit; while it is positive the actor stands and rotates.
    */
   byte turnTimer;
   /**
    * In patrol: positive means pause ticks left, 0 means take the next waypoint, negative means
    * walking to the anchor. In state 1 it is the alert countdown.
    */
   byte waitTimer;
   /**
    * Counts down to the next strike in engage; chase holds it at 50 while the actor is moving.
    */
   byte attackCooldown;
   static int dx;
   static int dy;
   static int absDx;
   static int absDy;
   static int targetSlot;
   static int sightRange;
   static int attackRange;
   /**
    * Patrol waypoint; chase and engage move it to the current position.
    */
   short anchorX;
   short anchorY;
   byte health2;
   /**
    * Counts how often the looped dead animation was found out of view.
    */
   byte outOfViewCount;
   /**
    * Cycles 0, 1, 2 so that weak attacks land once in three.
    */
   byte bumpCount = 0;
   /**
    * Turn amounts added to direction per step in behaviour type 3, one row per variant.
    */
   public static final byte[][] sideSteps = new byte[][]{{2, -2}, {2, -2, -2, 2}, {2, 2, 2, 2}};

   public void reset() {
      super.reset();
      // The spawn state packs the phase in its upper bits and the direction in its low three, e.g.
      // state 19 gives phase 16 and direction 3.
      this.phase = (byte)(this.state & -8);
      this.direction = (byte)(this.state - this.phase);
      // With bit 128 in the phase, the stored direction is doubled, so 3 becomes 6.
      if ((this.phase & 128) != 0) {
         this.direction <<= 1;
      }

      this.anchorX = this.posX;
      this.anchorY = this.posY;
      this.state2 = 0;
      this.targetId = -1;
      this.health2 = 100;
      this.outOfViewCount = 0;
      // Actors with bit 16 of attributes[9] (treated as armored in onHit) carry armorOverlay, which
      // is placed on them at once.
      if ((this.attributes[9] & 16) != 0) {
         setPosition(GameWorld.armorOverlay, this.state, GameCanvas.frameCount, this.posX, this.posY);
      }

   }

   public void update() {
      if (this.state2 >= 64) {
         if (this.state2 == 65) {
            if (this.animLooped) {
               if (!GameWorld.isInView(this.posX, this.posY)) {
                  ++this.outOfViewCount;
               } else {
                  this.outOfViewCount = 0;
               }

               // After more than 100 such checks the actor sets bit 15 of flags.
               if (this.outOfViewCount > 100) {
                  this.flags |= -32768;
               }
            }
         } else if (this.state2 == 64) {
            if (this.animLooped) {
               this.state2 = 65;
               this.phase = Byte.MIN_VALUE;
               this.advanceState(this.phase, this.direction);
               this.flags |= 64;
            } else {
               this.resolveCollision();
            }
         }
      } else {
         // A queued animation overrides all AI and the early return skips movement. Most play for
         // one tick, but 40 (the flinch set by onHit) holds until its animation loops.
         if (this.requestedPhase >= 0) {
            if (this.phase != this.requestedPhase) {
               this.phase = this.requestedPhase;
               this.advanceState(this.phase, this.direction);
            }

            this.advanceFrame();
            if (this.requestedPhase != 40) {
               this.requestedPhase = -1;
            } else if (this.animLooped) {
               this.requestedPhase = -1;
            }

            return;
         }

         // Spin: every fourth tick it turns one step, forward or back by linkIndex parity, so 100
         // ticks give 25 turns.
         if (this.turnTimer > 0) {
            this.phase = 8;
            if ((this.turnTimer & 3) == 0) {
               this.direction += (this.linkIndex & 1) != 0 ? 1 : 7;
               this.direction &= 7;
            }

            --this.turnTimer;
         } else {
            int behaviorFlags = this.attributes[9];
            // The ranges are recomputed every tick because they are statics shared across
            // instances. Flag 32 adds a quarter: 90 becomes 112 and 62 becomes 77.
            sightRange = 90;
            if ((behaviorFlags & 16) != 0) {
               attackRange = 30;
            } else if ((behaviorFlags & -129) == 0 && (behaviorFlags & 128) != 0) {
               attackRange = 10;
            } else if ((behaviorFlags & 256) != 0) {
               attackRange = 10;
            } else {
               attackRange = 62;
            }

            if ((behaviorFlags & 32) != 0) {
               attackRange += attackRange >> 2;
               sightRange += sightRange >> 2;
            }

            switch(this.state2) {
            case 0:
               // Behaviour type 4 never looks for targets.
               int behaviorType = this.attributes[7] & 15;
               if (behaviorType != 4) {
                  Actor target = this.findTarget();
                  if (target != null) {
                     // A body from deadChasers is not kind 0, so the alert is aimed at the lead
                     // unit instead.
                     if (target.kind != 0) {
                        target = Unit.head;
                     }

                     if (target.kind == 0) {
                        this.targetId = target.linkIndex;
                     } else {
                        this.targetId = Unit.head.linkIndex;
                     }

                     GameCanvas.playSound(10, 1);
                     // onEvent 6 puts this actor in state 1 and passes the alert down the chain.
                     this.onEvent(6, this.linkIndex, this.linkIndex);
                     break;
                  }
               }

               int variant = (this.attributes[7] & 112) >> 4;
               // Type 2 walks a waypoint cycle: pick a direction, shift the anchor, walk until
               // within 5 of it, then wait 35 ticks.
               if (behaviorType == 2) {
                  if (this.waitTimer > 0) {
                     --this.waitTimer;
                  } else if (this.waitTimer == 0) {
                     byte dir = patrolPattern[variant][this.patrolStep];
                     ++this.patrolStep;
                     if (this.patrolStep >= patrolPattern[variant].length) {
                        this.patrolStep = 0;
                     }

                     if (Actor.dirDx[dir] < 0) {
                        this.anchorX -= this.attributes[10];
                     } else if (Actor.dirDx[dir] > 0) {
                        this.anchorX += this.attributes[10];
                     }

                     if (Actor.dirDy[dir] < 0) {
                        this.anchorY -= this.attributes[11];
                     } else if (Actor.dirDy[dir] > 0) {
                        this.anchorY += this.attributes[11];
                     }

                     this.phase = 8;
                     this.waitTimer = -1;
                  } else if (this.isNear(this.anchorX, this.anchorY, 5)) {
                     this.phase = 8;
                     this.waitTimer = 35;
                  } else {
                     this.direction = GameWorld.directionOf(this.anchorX - this.posX, this.anchorY - this.posY);
                     this.phase = 0;
                  }
               } else if (behaviorType == 3) {
                  // Type 3 stands, counting waitTimer up, and turns in place by the sideSteps
                  // row when it exceeds 60.
                  if (this.waitTimer > 60) {
                     this.waitTimer = 0;
                     this.direction += sideSteps[variant][this.patrolStep];
                     this.direction &= 7;
                     ++this.patrolStep;
                     if (this.patrolStep >= sideSteps[variant].length) {
                        this.patrolStep = 0;
                     }
                  } else {
                     ++this.waitTimer;
                     this.phase = 8;
                  }
               } else {
                  this.phase = 8;
               }
               break;
            case 1:
               // Stands facing the target. waitTimer starts at 3, so the chase begins on the
               // fourth tick (2, 1, 0, -1).
               this.phase = 8;
               this.direction = GameWorld.directionOf(GameWorld.entities[this.targetId].posX - this.posX, GameWorld.entities[this.targetId].posY - this.posY);
               --this.waitTimer;
               if (this.waitTimer < 0) {
                  this.state2 = 3;
               }
               break;
            case 2:
            default:
               break;
            case 3:
               this.chase();
            }
         }
      }

      this.advanceState(this.phase, this.direction);
      this.advanceFrame();
      // Phase 28 runs and phase 0 walks. The y speed reads the same table with the direction
      // turned six steps, (direction + 6) % 8.
      if (this.phase == 28) {
         this.velX = Actor.dirOffsetMedium[this.direction];
         this.velY = Actor.dirOffsetMedium[(this.direction + 6) % 8];
      } else if (this.phase == 0) {
         this.velX = Actor.dirOffsetSmall[this.direction];
         this.velY = Actor.dirOffsetSmall[(this.direction + 6) % 8];
      } else {
         this.velX = 0;
         this.velY = 0;
      }

      // Obstacles are only checked when the actor is moving.
      if (this.velX != 0 || this.velY != 0) {
         this.moveWithCollision();
      }

   }

   public boolean isAlive() {
      return this.health2 > 0;
   }

   public void render(Graphics g) {
      GameCanvas.drawSprite(g, this);
      // Bodies get only the sprite, with no overlays.
      if (this.isAlive()) {
         boolean draw = true;
         if ((this.attributes[9] & 16) != 0) {
            // armorOverlay is repositioned only when screenState is 12 and subState is not 4;
            // otherwise it is drawn where it was last placed.
            if (GameCanvas.subState != 4 && GameCanvas.screenState == 12) {
               setPosition(GameWorld.armorOverlay, this.state, GameCanvas.frameCount, this.posX, this.posY);
            }

            GameWorld.armorOverlay.render(g);
         }

         // Picks the icon drawn 29 pixels above the actor. Chasing actors keep waitTimer at -1 and
         // take the second branch, so icon 3 shows only during the alert countdown.
         if (this.turnTimer > 0) {
            setPosition(GameWorld.icons, 5, GameCanvas.frameCount, this.posX, this.posY - 23 - 6);
         } else if (this.state2 == 0 || this.waitTimer < 0) {
            if ((this.attributes[7] & 15) == 4) {
               setPosition(GameWorld.icons, 8, GameCanvas.frameCount, this.posX, this.posY - 23 - 6);
            } else if (this.attributes[5] >= 0 && (this.attributes[9] & 256) == 0) {
               setPosition(GameWorld.icons, 6, GameCanvas.frameCount, this.posX, this.posY - 23 - 6);
            } else if ((this.attributes[9] & 256) == 0) {
               // An idle actor with a negative attributes[5] and no bit 256 shows no icon.
               draw = false;
            } else if (this.state2 == 3) {
               setPosition(GameWorld.icons, 9, GameCanvas.frameCount, this.posX, this.posY - 23 - 6);
            } else {
               setPosition(GameWorld.icons, 10, GameCanvas.frameCount, this.posX, this.posY - 23 - 6);
            }
         } else {
            setPosition(GameWorld.icons, 3, GameCanvas.frameCount, this.posX, this.posY - 23 - 6);
         }

         if (draw) {
            GameWorld.icons.render(g);
         }

         // The health bar appears only outside state 0 and without bit 256, clipped to a 128 by
         // 104 area.
         if (this.state2 != 0 && (this.attributes[9] & 256) == 0) {
            g.setClip(0, 0, 128, 104);
            GameCanvas.drawProgressBar(g, this.posY - GameCanvas.cameraY - 29, this.posX - GameCanvas.cameraX - 11, this.health2, false);
         }
      }

   }

   Actor findTarget() {
      Actor best = null;
      // 10000 serves both as the first distance limit and as the "none found" score.
      int bestScore = 10000;

      for(Actor u = Unit.head; u != null; u = ((Unit)u).next) {
         if (u.isAlive()) {
            // Passing bestScore as the limit lets scoreTarget reject farther units early.
            int score = this.scoreTarget(u, bestScore);
            if (score >= 0 && score < bestScore) {
               bestScore = score;
               best = u;
            }
         }
      }

      if (best == null) {
         // In this fallback the first body that qualifies wins, with no distance comparison.
         for(int i = 0; i < deadChasers.size(); ++i) {
            Actor u = (Actor)deadChasers.elementAt(i);
            int score = this.scoreTarget(u, 10000);
            if (score >= 0) {
               return u;
            }
         }
      }

      return best;
   }

   int scoreTarget(Actor target, int limit) {
      dx = target.posX - this.posX;
      absDx = dx > 0 ? dx : -dx;
      dy = target.posY - this.posY;
      absDy = dy > 0 ? dy : -dy;
      // Integer approximation of the Euclidean distance
      int minAxis = absDx > absDy ? absDy : absDx;
      // Computes max + 5/16 of min: dx 30 and dy 40 give 70 - 15 - 7 + 1 = 49, against a true 50.
      int estimate = absDx + absDy - (minAxis >> 1) - (minAxis >> 2) + (minAxis >> 4);
      // Returns -1 for a rejected target, testing the limit before sightRange.
      if (limit < estimate) {
         return -1;
      } else if (estimate > sightRange) {
         return -1;
      } else if (!GameWorld.isDirectionTowards(this.direction + 1 & 7, dx, dy)) {
         return -1;
      } else if (!GameWorld.isDirectionTowards(this.direction + 7 & 7, dx, dy)) {
         return -1;
      } else {
         // Tests the line from 13 pixels above both positions: it returns -1 when isLineBlocked
         // returns true, otherwise the estimate.
         return GameWorld.isLineBlocked(this.posX, this.posY - 13, target.posX, target.posY - 13, 2) ? -1 : estimate;
      }
   }

   void chase() {
      Actor target = null;
      // onEvent writes 35 to attributes[7] when alerting, so this is false for any actor alerted
      // that way.
      boolean boundedChase = this.attributes[7] == 1;
      if (this.targetId >= 0) {
         target = GameWorld.entities[this.targetId];
      }

      // A non-negative attributes[5] names a fixed entity that overrides targetId whenever that
      // entity exists.
      targetSlot = this.attributes[5];
      if (targetSlot >= 0 && GameWorld.entities[targetSlot] != null) {
         target = GameWorld.entities[targetSlot];
      }

      if (target == null) {
         target = Unit.head;
      } else if (!target.isAlive()) {
         target = Unit.head;
      }

      boolean lostTarget = false;
      if (target == null) {
         lostTarget = true;
      } else if (!target.isAlive()) {
         lostTarget = true;
      } else {
         dx = target.posX - this.posX;
         dy = target.posY - this.posY;
         absDx = dx >= 0 ? dx : -dx;
         absDy = dy >= 0 ? dy : -dy;
         // A bounded chase gives up when either axis exceeds sightRange, which is a square test
         // rather than a distance.
         if (boundedChase && (absDx > sightRange || absDy > sightRange)) {
            lostTarget = true;
         }
      }

      if (lostTarget) {
         this.targetId = -1;
         this.phase = 8;
         this.state2 = 0;
      } else {
         boolean tracking = false;
         boolean blocked = true;
         // Within attackRange on both axes the actor engages, unless isLineBlocked at level 2
         // returns true, in which case it keeps moving. Farther away it always moves.
         if (absDx <= attackRange && absDy <= attackRange) {
            if (GameWorld.isLineBlocked(this.posX, this.posY, target.posX, target.posY, 2)) {
               tracking = true;
               blocked = false;
            }
         } else {
            tracking = true;
         }

         // blocked picks the steering: when true it heads straight at the target with directionOf,
         // otherwise it asks chooseMoveDirection.
         if (blocked && GameWorld.isLineBlocked(this.posX, this.posY, target.posX, target.posY, 1)) {
            blocked = false;
         }

         if (!tracking) {
            this.engage(target);
         } else {
            // Keeping the cooldown at 50 means engage clamps it down to the attack speed on entry.
            this.attackCooldown = 50;
            if (boundedChase) {
               this.phase = 8;
            } else {
               this.anchorX = this.posX;
               this.anchorY = this.posY;
               this.phase = 28;
               if (blocked) {
                  this.direction = GameWorld.directionOf(dx, dy);
               } else {
                  byte dir = GameWorld.chooseMoveDirection(this, target.posX, target.posY, target.regionA, target.regionB, false);
                  if (dir < 0) {
                     this.phase = 8;
                  } else {
                     this.direction = dir;
                  }
               }
            }
         }
      }
   }

   public void forwardEvent(int eventType, int senderLink, int arg) {
      // attributes[eventType] holds the link of the next actor to notify. senderLink is passed on
      // unchanged, so the chain stops at -1, a missing entity, or the original sender.
      short targetLink = this.attributes[eventType];
      if (targetLink >= 0 && targetLink != senderLink && GameWorld.entities[targetLink] != null) {
         ((Chaser)GameWorld.entities[targetLink]).onEvent(eventType, senderLink, arg);
      }

   }

   public void onEvent(int eventType, int senderLink, int arg) {
      switch(eventType) {
      case 6:
         // Only live idle actors switch to alerting. Writing 35 to attributes[7] also makes later
         // idle behaviour type 3 with variant 2.
         if (this.isAlive() && this.state2 == 0) {
            this.attributes[7] = 35;
            if (this.targetId < 0) {
               this.targetId = Unit.head.linkIndex;
            }

            this.state2 = 1;
            this.waitTimer = 3;
            this.attackCooldown = 50;
         }

         // The event is forwarded even when this actor was already alerted or dead, so the chain
         // continues past it.
         this.forwardEvent(eventType, senderLink, arg);
      default:
      }
   }

   public void onHit(Actor attacker, int flags) {
      if (this.isAlive()) {
         // Hits with flag 512 do not raise an alert.
         if ((flags & 512) == 0) {
            if (attacker.kind == 0) {
               this.targetId = attacker.linkIndex;
            } else {
               this.targetId = Unit.head.linkIndex;
            }

            GameCanvas.playSound(10, 1);
            this.onEvent(6, this.linkIndex, this.linkIndex);
         }

         // Flag 1024 starts a 100-tick spin and deals no damage.
         if ((flags & 1024) != 0) {
            this.turnTimer = 100;
         } else {
            // Bit 256 of attributes[9] fires one projectile on the first hit and is then cleared.
            if ((this.attributes[9] & 256) != 0) {
               spawnProjectile(this.direction, this.posX, this.posY, (short)-1, (byte)2, true);
               this.attributes[9] &= -257;
            }

            int damage = flags & 255;
            if (damage != 0) {
               boolean armored = (this.attributes[9] & 16) != 0;
               // When bits 8 to 14 are all clear, damage is doubled in state 0 or 1, quartered if
               // armored, and at least 1. E.g. 25 on an idle armored actor gives 50 then 12; 1 on
               // a chasing armored actor gives 0, raised to 1.
               if ((flags & 32512) == 0) {
                  if (this.state2 == 1 || this.state2 == 0) {
                     damage <<= 1;
                  }

                  if (armored) {
                     damage >>= 2;
                  }

                  if (damage < 1) {
                     damage = 1;
                  }
               }

               this.health2 = (byte)(this.health2 - damage);
               if (!this.isAlive()) {
                  GameCanvas.playSound(4, 1);
                  this.state2 = 64;
                  if (this.state2 == 2) {
                     this.attributes[8] = 0;
                  }

                  // The bonusCounts slot depends on flags 256 and 512, and the death phase depends
                  // on flag 512 and armor.
                  if ((flags & 256) != 0) {
                     GameWorld.bonusCounts[2]++;
                     GameCanvas.cooldown = 10;
                     GameCanvas.messageType = 1;
                  }

                  if ((flags & 512) != 0) {
                     GameWorld.bonusCounts[1]++;
                     if (armored) {
                        this.phase = -120;
                     } else {
                        this.phase = -124;
                     }
                  } else {
                     GameWorld.bonusCounts[0]++;
                     if (armored) {
                        this.phase = -112;
                     } else {
                        this.phase = -116;
                     }
                  }

                  this.spriteType = GameWorld.deathSpriteType;
                  this.state = -1;
                  this.advanceState(this.phase, this.direction);
                  // Added to the list so that other actors can spot the body.
                  deadChasers.addElement(this);
               } else if (!armored || this.health2 <= 25) {
                  this.requestedPhase = 40;
               }
            }
         }
      }
   }

   boolean engage(Actor target) {
      // targetSlot holds a copy of attributes[9], so the projectile check below still sees bit 256
      // after it is cleared.
      targetSlot = this.attributes[9];
      byte attackState;
      int attackDamage;
      int attackSpeed;
      int attackType;
      // Attack choice: bit 256 gives a one-shot ranged attack whose cooldown of 0 makes it fire on
      // this call; within 8 a close strike; armored a heavy strike; otherwise a weak one.
      if ((targetSlot & 256) != 0) {
         attackState = -104;
         attackDamage = 120;
         attackSpeed = 20;
         attackType = 2;
         this.attackCooldown = 0;
         this.attributes[9] &= -257;
      } else if (this.isNear(target.posX, target.posY, 8)) {
         attackState = -92;
         attackDamage = 50;
         attackSpeed = 10;
         attackType = 4;
      } else if ((targetSlot & 16) != 0) {
         attackState = 16;
         attackDamage = 50;
         attackSpeed = 12;
         attackType = 5;
      } else {
         attackState = 16;
         attackDamage = 25;
         attackSpeed = 5;
         attackType = 0;
      }

      --this.attackCooldown;
      // While the attack animation is still running it is left to finish.
      if (this.phase == attackState && !this.animLooped) {
         return true;
      } else {
         this.direction = GameWorld.directionOf(target.posX - this.posX, target.posY - this.posY);
         // The cooldown of 50 from chase drops to 49 and is clamped to the speed, e.g. 5. A strike
         // happens when it goes below 0, so speed 5 strikes on the seventh call and then every
         // sixth.
         if (this.attackCooldown > attackSpeed) {
            this.attackCooldown = (byte)attackSpeed;
         }

         if (this.attackCooldown < 0) {
            this.phase = attackState;
            if (attackType == 2) {
               if ((targetSlot & 256) != 0) {
                  spawnProjectile(this.direction, this.posX, this.posY, (short)-1, (byte)2, true);
               }
            } else if (attackType == 0) {
               // Weak attacks only land on every third strike
               if (this.bumpCount == 0) {
                  // attackDamage is passed as the flags, so it arrives as the damage in the low 8
                  // bits of onHit.
                  target.onHit(this, attackDamage);
               }

               ++this.bumpCount;
               if (this.bumpCount >= 3) {
                  this.bumpCount = 0;
               }
            } else {
               target.onHit(this, attackDamage);
            }

            this.attackCooldown = (byte)attackSpeed;
            this.anchorX = this.posX;
            this.anchorY = this.posY;
            return true;
         } else {
            // Between strikes the actor stands and returns false.
            this.phase = 8;
            return false;
         }
      }
   }

   /**
    * Picks the frame from animFrames[spriteType][phase] at key modulo its length, so passing
    * frameCount cycles the frames; 4 frames and key 10 give index 2. Coordinates are truncated to
    * short.
    */
   public static void setPosition(Actor actor, int phase, int key, int x, int y) {
      int seed = key;
      // Shift negative keys into the positive range before taking the modulo
      if (key < 0) {
         seed = key + 575769600;
      }

      int index = seed % Actor.animFrames[actor.spriteType][phase].length;
      actor.frame = Actor.animFrames[actor.spriteType][phase][index];
      actor.posX = (short)x;
      actor.posY = (short)y;
   }

   static {
      // initialTarget starts equal to defaultTarget, -2.
      initialTarget = defaultTarget;
   }
}
