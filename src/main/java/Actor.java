/*
 * Map objects loaded from packed level data, linked into sorted lists, animated, moved against
 * terrain and triggered by events. loadData builds an actor from a prototypes row plus per-instance
 * bytes, reset links it, and activateLink and sendEvent pass numbered events along chains of
 * entity indices held in attributes. update and render run each frame, stepping animFrames,
 * applying behaviour keyed on kind and adding velocity. Much of the work goes through GameWorld
 * and GameCanvas statics, such as the camera, waypoint queue, score totals and entity tables.
 */
import javax.microedition.lcdui.Graphics;

public class Actor
{
   byte spriteType, state, frameIndex, frame;
   boolean animLooped;
    /**
     * Index 0 is the previous and index 1 the next actor, in GameWorld.obstacleList for kind 2 and
     * the headEntity list for all others.
     */
    Actor [] listLinks = new Actor[2];
    /**
     * linkIndex is this actor's slot in GameWorld.entities and GameCanvas.mapEntries; clones get
     * -1.
     */
    short linkIndex, kind, flags;
    short posX, posY;
    byte velX, velY;
    /**
     * Copy of the prototypes row from column 7 on; activateLink reads attributes[type] as a target
     * entity index, negative meaning none.
     */
    short [] attributes;
    short [] hitBox;
    byte requestedPhase, phase;
    byte direction;
    byte regionA, regionB;
    byte layer;
   short health;

   static byte[] spriteFrames[][], animFrames[][];
   static int spriteImageIndex [];
   static byte spriteModules [][];
   static final byte dirOffsetLarge [] = new byte [] { 0,3,4,3, 0,-3,-4,-3};
   static final byte dirOffsetSmall [] = new byte [] { 0,1,2,1, 0,-1,-2,-1};
   static final byte dirOffsetMedium [] = new byte [] { 0,2,3,2, 0,-2,-3,-2};

   public static short [][] prototypes;
   /**
    * Eight 45-degree steps clockwise from negative y at index 0, indexed like direction; index 8
    * is the zero vector.
    */
   final static public byte dirDx [] = new byte [] {0, 1, 1, 1, 0, -1, -1, -1, 0 };
   final static public byte dirDy [] = new byte [] {-1, -1, 0, 1, 1, 1, 0, -1, 0 };

   /**
    * Reads size bytes from offset: an optional state byte (loadFlags 0x40), an optional four-value
    * hit box (0x20), the position, then two-byte attribute overrides; missing parts come from the
    * prototypes row of typeId.
    */
   public void loadData (byte data[], int offset, int size, int typeId, int loadFlags)
   {
      spriteType = (byte) prototypes[typeId][1];
      int i;
      if ((loadFlags & 0x40) != 0)
      {
         state = data[offset++];
         size--;
      }
      else
      {
         state = (byte) prototypes[typeId][2];
      }
      hitBox = new short [4];
      if ((loadFlags & 0x20) != 0)
      {
         // Big-endian 16-bit read: bytes 0x01 0x2C give 300.
         hitBox[0] = (short) (( (data[offset++] & 0xff) << 8) | (data[offset++] & 0xff));
         hitBox[1] = (short) (( (data[offset++] & 0xff) << 8) | (data[offset++] & 0xff));
         hitBox[2] = (short) (( (data[offset++] & 0xff) << 8) | (data[offset++] & 0xff));
         hitBox[3] = (short) (( (data[offset++] & 0xff) << 8) | (data[offset++] & 0xff));
         size -= 8;
      }
      else
      {
         hitBox[0] = prototypes[typeId][3];
         hitBox[1] = prototypes[typeId][4];
         hitBox[2] = prototypes[typeId][5];
         hitBox[3] = prototypes[typeId][6];
      }
      posX = (short) (( (data[offset++] & 0xff) << 8) | (data[offset++] & 0xff));
      posY = (short) (( (data[offset++] & 0xff) << 8) | (data[offset++] & 0xff));
      size -= 4;
      i = prototypes[typeId].length - 7;
      attributes = new short[i];
      System.arraycopy (prototypes[typeId], 7, attributes, 0, i);
      // Each override takes two bytes: size 9 with only loadFlags 0x40 leaves 9-1-4=4 bytes, so
      // two overrides.
      int count = size >> 1;
      short b;
      // each override packs the attribute index in bits 11-14, the value in the low 11 bits and a sign in the top bit
      for (i = 0; i < count; i++)
      {
         b = (short) (( (data[offset++] & 0xff) << 8) | (data[offset++] & 0xff));
         // Example: 0x880A gives index (0x0800>>11)=1 and value 0x00A=10, and its set top bit
         // stores -10.
         int index = (b&0x7800) >>11;
         attributes[ index ] = (short) (b & 0x7ff);
         if( (b & ~0x7fff) != 0)
            attributes[index] = (short) -attributes[ index ];
      }
      // With bit 0x20 of the flags field clear, the hit box is shifted by the position into world
      // coordinates; activateLink sets flags before calling this.
      if( (flags & 0x20) == 0)
      {
         hitBox[0] += posX;
         hitBox[2] += posX;
         hitBox[1] += posY;
         hitBox[3] += posY;
      }
      kind = attributes[0];
   }

   /**
    * Builds a same-kind actor at (x, y) with the given flags and starting action, copying
    * attributes and hit box into fresh arrays; the hit box is not moved to the new position.
    */
   public Actor cloneWith (short x, short y, int newFlags, byte action)
   {
      Actor clone = new Actor ();
      clone.linkIndex = -1;
      clone.kind = kind;
      clone.flags = (short) newFlags;
      clone.spriteType = spriteType;
      clone.state = state;
      clone.setState (action);
      clone.direction = direction;
      clone.posX = x;
      clone.posY = y;
      clone.velX = velX;
      clone.velY = velY;
      int i = attributes.length;
      if( i > 0 )
      {
         clone.attributes = new short [i];
         System.arraycopy (attributes, 0, clone.attributes, 0, i);
      }
      clone.hitBox = new short [4];
      System.arraycopy (hitBox, 0, clone.hitBox, 0, 4);
      // reset does not link the clone because linkIndex is -1; spawnProjectile links it itself.
      clone.reset ();
      return clone;
   }


   public void reset ()
   {
      switch (kind)
      {
         case 7:
            // Layer 0 sorts ahead of every layer-1 actor in findInsertPoint.
            layer = 0;
            break;
         default:
            layer = 1;
            break;
      }
      requestedPhase = -1;
      health = 100;
      listLinks[0] = listLinks[1] = null;
      setState (state);
      updateRegions ();
      if ( (flags & 0x400) != 0 || kind == 3 || kind == 5)
      {
         phase = 0;
      }
      if (linkIndex != -1)
         linkIntoList ();
   }

   /**
    * Fires the actor's effect by kind; mode true also opens the popup bar above the actor. Kinds
    * other than 3, 5, 7 and 22 return before setState.
    */
   public void triggerAction (boolean mode)
   {
      if (phase != 0 && kind != 0 && kind != 3)
         return;
      if ( (flags & 0x400) != 0)
         GameWorld.objectiveCheckDue = true;
      if (mode)
      {
         GameCanvas.barRemaining = 17;
         GameCanvas.barX = posX - GameCanvas.cameraX - 10;
         GameCanvas.barY = posY - GameCanvas.cameraY - 27;
         GameCanvas.subState = 2;
      }
      switch (kind)
      {
         case 3:
            if ( ( mode && phase == 0))
            {
               GameWorld.scoreTotals[0]++;
               GameWorld.hostagesLeft--;
               if ( (flags & 0x800) != 0)
                  activateLink ((byte)1, linkIndex);
               activateLink((byte)6, linkIndex);
               state += 4;
               phase = 1;
               GameCanvas.resultType = 0;
            }
            else
            {
                 int vector = 0;
                 resolveCollision(); resolveCollision();
                 // Adding 2 for states 10 and up, state becomes 8 or 9: state 3 gives 3&3=3,
                 // 8+(3>>1)=9; state 10 gives (10+2)&3=0, so 8.
                 if (state >= 10)
                    vector = state + 2 & 3;
                 else
                    vector = state & 3;
                 vector = 8 + (vector >> 1);
                 state = (byte) vector;
                 // The camera is saved, then waypoints queue this actor and Unit.head, so the view
                 // visits it and comes back.
                 if (!GameWorld.isInView (posX, posY))
                 {
                    GameWorld.savedCameraX = GameWorld.cameraX;
                    GameWorld.savedCameraY = GameWorld.cameraY;
                    GameWorld.addWaypoint (posX, posY);
                    GameWorld.addWaypoint (Unit.head.posX, Unit.head.posY);
                 }
                 if (attributes[7] >= 0)
                 {
                    GameWorld.objectiveLost = true;
                    phase = -1;
                 }
            }
            flags |= 8;
            break;
         case 5:
            if ( (mode))
            {
               health = 0;
               GameWorld.scoreTotals[1]++;
               GameWorld.bombsLeft--;
               state = 1;
               if ( (flags & 0x800) != 0)
                  activateLink((byte)1, linkIndex);
               activateLink((byte)6, linkIndex);
               GameCanvas.resultType = 1;
               phase = 1;
            }
            else if ( !mode)
            {
               phase = -1;
               flags &= ~0x200;
               if (!GameWorld.isInView (posX, posY))
               {
                  GameWorld.savedCameraX = GameWorld.cameraX;
                  GameWorld.savedCameraY = GameWorld.cameraY;
                  GameWorld.addWaypoint (posX, posY);
                  GameWorld.addWaypoint (Unit.head.posX, Unit.head.posY);
               }
               GameWorld.objectiveLost = true;
            }
            flags |= 8;
            break;
         case 7:
            if (!mode)
            {
               GameCanvas.barRemaining = -1;
               GameCanvas.subState = 0;
            }
            GameCanvas.playSound (3, 1);
            activateLink ((byte)1, linkIndex);
            activateLink ((byte)2, linkIndex);
            if (state == 0)
            {
               // Tiles are 8 pixels: posX 100, posY 60 fills columns 12 to 13 of row 7 with
               // attributes[5]; states 1 and 2 fill a column instead.
               GameWorld.fillTiles (posX - 4 >> 3, posY - 4 >> 3, posX + 4 >> 3, posY - 4 >> 3, attributes[5]);
            }
            else if (state == 1 || state == 2)
            {
               GameWorld.fillTiles (posX >> 3, posY - 4 >> 3, posX >> 3, posY + 4 >> 3, attributes[5]);
            }
            if (attributes[3] >= 0)
            {
               GameWorld.savedCameraX = GameWorld.cameraX;
               GameWorld.savedCameraY = GameWorld.cameraY;
               Actor a = GameWorld.entities[attributes[3]];
               GameWorld.addWaypoint (a.posX, a.posY);
               // The attributes[3] chain must end in a negative index for this loop to stop.
               while (a.attributes[3] >= 0)
               {
                  a = GameWorld.entities[a.attributes[3]];
                  GameWorld.addWaypoint (a.posX, a.posY);
               }
               GameWorld.addWaypoint (Unit.head.posX, Unit.head.posY);
            }
            phase = 1;
            state = 3;
            // The compound assignment narrows to short, so only bit 15 is set and flags turns
            // negative.
            flags |= 0xffff8000;
            break;
         case 22:
            if (mode)
            {
               Unit.grenades += 2;
               GameCanvas.resultType = 2;
               GameCanvas.onEvent(2, 2, 0);
               GameCanvas.subState = 3;
               GameCanvas.barRemaining = -1;
            }
            flags |= 0xffff8000;
            break;
         default:
            return;
      }
      setState (state);
   }

   /**
    * Delivers event type to entity attributes[type]. Type 1 creates and loads it from its
    * mapEntries row ([0] flags, [1] type id, [2] load flags, [3] offset, [4] size); type 6 calls a
    * Chaser's onEvent; other types go through sendEvent, which calls activateLink on the target,
    * so events run along chains.
    */
   public void activateLink (byte type, short linkIndex)
   {
      short target = attributes[type];
      if (target < 0)
         return;
      if (type == 1)
      {
         // Bit 0x4000 skips one spawn: it is cleared instead, so the next type-1 event creates the
         // entity.
         if ( (flags & 0x4000) == 0)
         {
            if (prototypes[GameCanvas.mapEntries[target][1]][7] == 1)
               GameWorld.entities[target] = new Chaser ();
            else
               GameWorld.entities[target] = new Actor ();
            GameWorld.entities[target].linkIndex = target;
            GameWorld.entities[target].flags = GameCanvas.mapEntries[target][0];
            GameWorld.entities[target].loadData (GameCanvas.dataBuffer, GameCanvas.mapEntries[target][3], GameCanvas.mapEntries[target][4], GameCanvas.mapEntries[target][1], GameCanvas.mapEntries[target][2]);
            GameWorld.entities[target].reset ();
            GameWorld.entities[target].linkIntoList ();
            // The new entity forwards the event to its own attributes[1] target, so a type-1 chain
            // spawns every entity along it.
            GameWorld.entities[target].sendEvent (type, linkIndex);
         }
         else
            flags &= ~0x4000;
      }
      else if (type == 6)
         ( (Chaser) GameWorld.entities[target]).onEvent (type, target, target);
      else
         GameWorld.entities[target].sendEvent (type, linkIndex);
   }

     /**
      * Type 2 marks each actor it reaches with bit 15 before passing it on.
      */
     public void sendEvent (byte type, short linkIndex)
      {
         if (type == 2)
            flags |= 0xffff8000;
         activateLink (type, linkIndex);
      }
   
   /**
    * Steps by velX/velY unless terrain of 2 or more lies 2 pixels beyond the step. Diagonal moves
    * test each axis alone, so the actor slides along walls; single-axis moves probe 2 pixels to
    * either side of the path and nudge the actor toward an open side.
    */
   public void moveWithCollision()
   {
      // goal: see if we can move along the desired velocity
      boolean canMove = true;
      int tx, ty;
      short x, y;
      x = posX;
      y = posY;
      if( velX != 0 )
      {
         if(  velY != 0 )
         {
            tx = posX + velX + (velX < 0 ? -2 : 2);
            ty = posY;
            if (GameWorld.terrainAt (tx, ty, true) < 2)
               posX += velX;
            tx = x;
            ty = posY + velY + (velY <0 ? -2 : 2);
            if( GameWorld.terrainAt (tx, ty, true) < 2)
               posY += velY;
         }
         else
         {
            tx = posX + velX + (velX < 0 ? -2 : 2);
            ty = posY - 2;
            if (GameWorld.terrainAt (tx, ty, true) >= 2)
               canMove = false;
            else
               posY -= 2;
            // Both probes clear moves posY -2 then +2, no net change; one blocked side leaves a
            // 2-pixel shift toward the open side and holds back the x step.
            ty = y + 2;
            if (GameWorld.terrainAt (tx, ty, true) >= 2)
               canMove = false;
            else
               posY += 2;
            if( canMove )
               posX += velX;
         }
      }
      else if( velY != 0 )
      {
         tx = posX - 2;
         ty = posY + velY + (velY <0 ? -2 : 2);
         if (GameWorld.terrainAt (tx, ty, true) >= 2)
            canMove = false;
         else // reposition ourselves
            posX -= 2;
         tx = x + 2;
         if (GameWorld.terrainAt (tx, ty, true) >= 2)
            canMove = false;
         else
            posX += 2;
         if( canMove )
            posY += velY;
      }
      byte[] regions = GameWorld.assignRegions (posX, posY, regionA, regionB);
      regionA = regions[0];
      regionB = regions[1];
   }
   
   public void updateRegions ()
   {
      byte[] regions = GameWorld.findRegionsAt (posX, posY);
         regionA = regions[0];
         regionB = regions[1];
   }

   public static byte wrapDirection (byte a, int offset)
   {
      // Wraps into 0..7: direction 1 with offset -2 gives -1 & 7 = 7.
      return (byte) ( (a + offset) & 7);
   }

   /**
    * Box test, not a circle: both axis distances must be at most dot, inclusive.
    */
   public boolean isNear (int x, int y, int dot)
   {
      int deltaX = posX>x?posX-x:x-posX;
      if( deltaX > dot )
         return false;
      int deltaY = posY>y?posY-y:y-posY;
      if( deltaY > dot )
         return false;
      return true;
   }
   
   /**
    * Returns the first actor from headEntity with a higher layer or a larger posY than this one,
    * the node to insert in front of, or null at the end.
    */
   Actor findInsertPoint ()
   {
      Actor e = GameWorld.headEntity;
      while( e != null )
      {
         if (layer < e.layer ||
             posY < e.posY )
         {
            break;
         }
         e = e.listLinks[ 1 ];
      }
      return e;
   }
   
   /**
    * Kind 2 goes on the front of obstacleList; others are inserted in front of findInsertPoint's
    * node, only when they have no links and are not already the head.
    */
   public void linkIntoList ()
   {
      if( kind == 2 )
      {
         if( listLinks[0] == null && listLinks[1] == null &&
             this != GameWorld.obstacleList)
         {
            listLinks[0] = null;
            listLinks[1] = GameWorld.obstacleList;
            if( GameWorld.obstacleList != null )
               GameWorld.obstacleList.listLinks[0] = this;
         }
         GameWorld.obstacleList = this;
         return;
      }      
      if( listLinks[0] == null && listLinks[1] == null &&
          this != GameWorld.headEntity)
      {
         Actor prv = findInsertPoint ();
         if( prv == null )
         {
            GameWorld.headEntity = this;
         }
         else
         {
            listLinks[0] = prv.listLinks[ 0 ];
            listLinks[1] = prv;
            if( prv.listLinks[0] != null )
               prv.listLinks[0].listLinks[1] = this;
            else
               GameWorld.headEntity = this;
            prv.listLinks[0] = this;
         }
      }
   }
   
   /**
    * Clears the links after splicing the neighbours together, so linkIntoList can insert the actor
    * again, for example at a new sort position.
    */
   public void unlinkFromList ()
   {
      Actor prv = listLinks[0], nxt = listLinks[1];
      listLinks [0] = listLinks [1] = null;
      if( nxt != null )
         nxt.listLinks[0] = prv;
      if( prv != null )
         prv.listLinks[1] = nxt;
      else if( kind == 2)
         GameWorld.obstacleList = nxt;
      else
         GameWorld.headEntity = nxt;
   }

   public boolean isAlive ()
   {
      if ( (health) > 0)
         return true;
      return false;
   }

   /**
    * A set bit 0x400 in type makes the hit do nothing. Kinds 3 and 5 lose health and fire
    * triggerAction(false) on reaching zero, a kind 5 actor then spawning a clone of template 2 at
    * its own position.
    */
   public void onHit (Actor src, int type)
   {
      if ( (type & 0x400) != 0)
         return;
      switch (kind)
      {
         case 3:
            GameWorld.addClick (posX, (short) (posY - 20));
            health -= type;
            if (health <= 0)
               triggerAction (false);
            break;
         case 5:
            // Shifting by 5 scales damage: strength 1 costs 32 health.
            health -= type << 5;
            if (health <= 0)
            {
               triggerAction (false);
               spawnProjectile (direction, posX, posY, kind, (byte) 2, true).attributes[6] = kind;
            }
            break;
      }
   }

   /**
    * Clones GameWorld.projectileTemplates[proj] with flags 0x208, stores src in attributes[6] and links
    * it. method true places it on this actor; otherwise it starts 19 pixels higher, aimed at (px,
    * py) and bent perpendicular to path.
    */
   public Actor spawnProjectile (byte path, short px, short py, short src, byte proj, boolean method)
   {
      GameCanvas.playSound (6, 1);
      Actor projectile = null;
      if (method)
      {
         projectile = GameWorld.projectileTemplates[proj].cloneWith (posX, posY, 0x208, (byte) 1);
         projectile.phase = -1;
      }
      else
      {
         projectile = GameWorld.projectileTemplates[proj].cloneWith (posX, (short) (posY - 19), 0x208, (byte) 1);
         byte side;
         if (path <= 4 && path != 0)
            side = wrapDirection (path, -2);
         else
            side = wrapDirection (path, 2);
         // Flight lasts 8 frames when the target is over 80 pixels away on either axis, 6
         // otherwise.
         if (!isNear (px, py, 80))
            projectile.phase = 8;
         else
            projectile.phase = 6;
         // Distance over frames plus four perpendicular steps: an actor at (100,119) aiming at
         // (160,100) with path 2 gets phase 6, side 0, velX 60/6=10 and velY 0+(-1<<2)=-4.
         projectile.velX = (byte) ( ( (px - projectile.posX) / (projectile.phase) + (dirDx[side] << 2)));
         projectile.velY = (byte) ( ( (py - projectile.posY) / (projectile.phase) + (dirDy[side] << 2)));
         projectile.direction = path;
      }
      projectile.attributes[6] = src;
      if (proj == 3)
         projectile.flags &= ~0x200;
      projectile.linkIntoList ();
      return projectile;
   }

   public void setState (byte a)
   {
      if (state < 0)
         return;
      animLooped = false;
      state = a;
      frameIndex = 0;
      frame = animFrames[spriteType][state][frameIndex];
   }

   /**
    * Sets state to a+b, or when a has bit 7 set, its low seven bits plus half of b: (byte)0x82
    * with b 5 gives 2+2=4. The animation restarts only on change.
    */
   public void advanceState (byte a, byte b)
   {
      byte tx = state;
      if ( (a & ~0x7f) != 0)
         state = (byte) ( (a & 0x7f) + (b >> 1));
      else
         state = (byte) (a + b);
      if (tx != state)
         setState (state);
   }

   /**
    * A negative frame means no animation. Past the last entry the index wraps to 0 and animLooped
    * stays set until the next setState.
    */
   public void advanceFrame ()
   {
      if (frame < 0)
         return;
      frameIndex++;
      if (frameIndex >= animFrames[spriteType][state].length)
      {
         frameIndex = 0;
         animLooped = true;
      }
      frame = animFrames[spriteType][state][frameIndex];
   }

   public void update ()
   {
      advanceFrame ();
      switch (kind)
      {
         case 3:
         case 5:
            if (animLooped)
            {
               flags &= ~0x8;
               flags &= ~0x410;
            }
            break;
         case 11:
            if (Unit.head == null)
               return;
            // Kind 11 acts only while bit 0x10 or 0x400 is set, firing when Unit.head stands
            // inside the hit box.
            if ( (flags & 0x410) == 0)
               break;
            if (GameWorld.containsPoint (hitBox, Unit.head.posX, Unit.head.posY))
            {
               activateLink ((byte)1, linkIndex);
               activateLink ((byte)6, linkIndex);
               if (attributes[2] >= 0)
                  GameWorld.entities[attributes[2]].triggerAction (false);
               if ( (flags & 0x400) != 0)
               {
                  phase = 1;
                  GameWorld.objectiveCheckDue = true;
                  flags &= ~0x400;
               }
               if (attributes[3] >= 0)
               {
                  GameWorld.savedCameraX = GameWorld.cameraX;
                  GameWorld.savedCameraY = GameWorld.cameraY;
                  Actor a = GameWorld.entities[attributes[3]];
                  GameWorld.addWaypoint (a.posX, a.posY);
                  while (a.attributes[3] >= 0)
                  {
                     a = GameWorld.entities[a.attributes[3]];
                     GameWorld.addWaypoint (a.posX, a.posY);
                  }
                  GameWorld.addWaypoint (Unit.head.posX, Unit.head.posY);
               }
               flags |= 0xffff8000;
            }
            break;
         case 15:
            if (state == 0)
            {
               if (animLooped)
               {
                  flags |= 0xffff8000;
                  GameCanvas.flashWhite = false;
               }
               return;
            }
            int t = attributes[1];
            if (t != 2 && t != 3)
               break;
            // phase counts flight frames; below zero the actor stops and, if no pendingBlast
            // exists, takes that role in state 0, type 3 also starting the white flash.
            if ( (--phase) < 0)
            {
               velX = 0;
               velY = 0;
               if (GameWorld.pendingBlast == null)
               {
                  setState ( (byte) 0);
                  GameWorld.pendingBlast = this;
                  if (t == 3)
                     GameCanvas.flashWhite = true;
               }
               break;
            }
            // Each frame removes one perpendicular step added by spawnProjectile, curving the
            // path: path 2 raises velY by 1 per frame.
            int dir;
            if (direction <= 4 && direction != 0)
               dir = wrapDirection (direction, -2);
            else
               dir = wrapDirection (direction, 2);
            velX -= dirDx[dir];
            velY -= dirDy[dir];
            break;
         default:
            break;
      }
      if (velX != 0 || velY != 0)
      {
         posX += velX;
         posY += velY;
      }
   }

   public void render (Graphics g)
   {
      if (kind == 5)
         advanceFrame ();
      GameCanvas.drawSprite (g, this);
      if (kind == 15 && state == 0 && attributes[1] == 2)
      {
         // Draws a red ring around the actor whose radius grows 10 pixels per frame index:
         // frameIndex 3 gives radius 30 in a 60-pixel box.
         g.setClip (0, 0, 128, 104);
         g.setColor (0xff0000);
         int a = frameIndex * 10;
         if (a > 0)
            g.drawArc (posX - GameWorld.cameraX - a, posY - GameWorld.cameraY - a, a << 1, a << 1, 0, 360);
      }
      else if (kind == 3 && phase == 0 && health < 100 && health > 0 && state < 4)
      {
         GameCanvas.drawProgressBar (g, posY - GameCanvas.cameraY - 24,
                                     posX - GameCanvas.cameraX - 15,
                                     health, false);
      }
   }

   /**
    * Probes 8 and 16 pixels out in each of the four axis directions; each probe hitting terrain
    * above 0 pushes the actor 2 pixels away. A wall to the right at both distances gives dx 4, so
    * posX drops by 4.
    */
   void resolveCollision ()
   {
      int dx = 0, dy = 0, ox, oy;
      for (int i = 0; i < 7; i += 2)
      {
         ox = dirDx[i] * 8;
         oy = dirDy[i] * 8;
         if (GameWorld.terrainAt (posX + (ox), posY + (oy), true) > 0)
         {
            dx += dirDx[i] + dirDx[i];
            dy += dirDy[i] + dirDy[i];
         }
         if (GameWorld.terrainAt (posX + (ox + ox), posY + (oy + oy), true) > 0)
         {
            dx += dirDx[i] + dirDx[i];
            dy += dirDy[i] + dirDy[i];
         }
      }
      posX -= dx;
      posY -= dy;
   }

}
