/*
 * Drives five kinds of field enemy, chosen by type 0 to 4, each as its own state machine over the
 * shared state number. In every kind, 12 means the death animation, and 11 is a hurt pause for the
 * kinds that use it. Each tick, update copies Game.now, runs the type's movement step, then tests
 * the hit box against the player and every type-0 bubble in Game.bubbles, and those tests may call
 * the damage methods. draw reads the same state, dir, angle and velocity fields to pick an
 * animation or frame from Game.creatureSprites, so the animation index a state draws must match
 * the one its update waits on with hasFinished. An enemy ends by setting alive false, either after
 * leaving the 0 to 15360 field or when its death animation finishes.
 */
package game;

import javax.microedition.lcdui.Graphics;

import z.playw.pang.Mid;

/**
 * type, state, alive, now, stateStart and nextTime are not declared here and come from Actor;
 * every state machine below reads and writes them.
 */
public final class Enemy extends Actor {

   /**
    * Facing passed to the sprite calls: most movement branches set 0 when moving toward larger x
    * and 2 toward smaller x.
    */
   private int dir;
   /**
    * Phase in degrees for MathUtil.sin and cos; it is never wrapped and is reduced with % 360 only
    * where a phase is compared.
    */
   private int angle;
   /**
    * Degrees added to angle per update; for type 2 its sign also picks the loop direction and the
    * frame table in drawTypeTwo.
    */
   private int anglestep;
   /**
    * Anchor of the current circular or elliptic path; x and y are recomputed from it each tick
    * rather than moved directly.
    */
   private int orix;
   private int oriy;
   /**
    * Full horizontal and vertical travel of the type-3 swoop, reached as sin(angle) rises to 1024
    * at 90 degrees.
    */
   private int swoopDx;
   private int swoopDy;
   /**
    * Velocity in world units per update; several paths also use only its sign to choose facing or
    * exit direction.
    */
   private int dx;
   private int dy;
   /**
    * Next x of the type-1 walker, kept as x + dx until the tile checks decide whether to take it.
    */
   private int targetX;
   /**
    * Damage count; each damage method compares it with its own limit (500, 10, 0 or 2) to decide
    * when dying starts.
    */
   private int hits;
   /**
    * Wall reflections during the type-3 bounce state 9; more than two are needed before it may
    * calm down.
    */
   private int bouncecount;
   /**
    * Score is added at the end of the death animation only when this is true; it starts false and
    * this class only ever sets it false, and type 4 ignores it.
    */
   public boolean scoreOnDeath;
   /**
    * State a type-2 enemy returns to when its hurt animation in state 11 ends.
    */
   private int old_status;
   /**
    * One flag shared by all enemies; this class only stores and returns it.
    */
   private static boolean active;
   // World position (x the centre, y the bottom), the sprite's box and the smaller hit box.
   public int x;
   public int y;
   public int spriteWidth;
   public int spriteHeight;
   public int hitWidth;
   public int hitHeight;

   /**
    * Sizes come from GameConfig.creatureSizes[type], and the hit box is a per-type fraction of the
    * sprite box, e.g. a 1536-wide type-1 sprite gets a 1024-wide hit box. Types 0 and 3 ignore the
    * given position because their state 0 picks one.
    */
   public Enemy(int type, int x, int y) {
      this.type = type;
      this.alive = true;
      this.state = 0;
      this.spriteWidth = GameConfig.creatureSizes[type][0];
      this.spriteHeight = GameConfig.creatureSizes[type][1];
      this.scoreOnDeath = false;
      switch(type) {
      case 0:
         this.hitWidth = this.spriteWidth >> 1;
         this.hitHeight = this.spriteHeight >> 1;
         break;
      case 1:
         this.hitWidth = this.spriteWidth * 2 / 3;
         this.hitHeight = this.spriteHeight * 2 / 3;
         this.x = x;
         this.y = y;
         break;
      case 2:
         this.hitWidth = this.spriteWidth >> 1;
         this.hitHeight = this.spriteHeight >> 1;
         this.x = x;
         this.y = y;
         break;
      case 3:
         this.hitWidth = this.spriteWidth >> 1;
         this.hitHeight = this.spriteHeight >> 1;
         break;
      case 4:
         this.hitWidth = this.spriteWidth;
         this.hitHeight = this.spriteHeight;
         this.x = x;
         this.y = y;
         break;
      default:
         // update, draw and the collision checks have no branch for other types, so such an enemy
         // never moves, draws or collides.
         System.out.println("!!!!!!!!Error creating enemy");
         this.hitWidth = this.spriteWidth >> 1;
         this.hitHeight = this.spriteHeight >> 1;
      }

      this.hits = 0;
   }

   public final void draw(Graphics g) {
      if (this.alive) {
         // Sprites are clipped to the field shrunk by a scaled 512 border on each side; the clip
         // is reset to the full screen afterwards so later drawing is not cut.
         g.setClip(GameConfig.fieldX + Actor.scale(512), GameConfig.fieldY + Actor.scale(512), GameConfig.fieldWidth - (Actor.scale(512) << 1), GameConfig.fieldHeight - (Actor.scale(512) << 1));
         // Debug overlay: sprite box, then hit box over it, then the hit count above it, each
         // placed from the centre-bottom anchor by subtracting half the width and the whole
         // height.
         if (Game.showGrid) {
            g.setColor(65280);
            g.fillRect(this.toScreenX(this.x) - (Actor.scale(this.spriteWidth) >> 1), this.toScreenY(this.y) - Actor.scale(this.spriteHeight), Actor.scale(this.spriteWidth), Actor.scale(this.spriteHeight));
            g.setColor(16776960);
            g.fillRect(this.toScreenX(this.x) - (Actor.scale(this.hitWidth) >> 1), this.toScreenY(this.y) - Actor.scale(this.hitHeight), Actor.scale(this.hitWidth), Actor.scale(this.hitHeight));
            g.setColor(16777215);
            g.drawString(this.hits + "", this.toScreenX(this.x), this.toScreenY(this.y) - Actor.scale(this.hitHeight), Graphics.BOTTOM | Graphics.HCENTER);
         }

         switch(this.type) {
         case 0:
            this.drawTypeZero(g, this.dir);
            break;
         case 1:
            this.drawTypeOne(g, this.dir);
            break;
         case 2:
            this.drawTypeTwo(g, this.dir);
            break;
         case 3:
            this.drawTypeThree(g, this.dir);
            break;
         case 4:
            this.drawTypeFour(g, this.dir);
         }

         g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
      }
   }

   /**
    * State 1 walks (animation 0), 3 winds up (2), 4 runs (1) and 12 dies (3). The wind-up and
    * death are timed from stateStart so they start at their first frame and match the hasFinished
    * checks in updateTypeFour, while the others use absolute time.
    */
   private void drawTypeFour(Graphics g, int dir) {
      switch(this.state) {
      case 1:
         Game.creatureSprites[this.type].drawAnimated(g, 0, this.now, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
         break;
      case 3:
         Game.creatureSprites[this.type].drawAnimated(g, 2, this.now - this.stateStart, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
         break;
      case 4:
         Game.creatureSprites[this.type].drawAnimated(g, 1, this.now, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
         break;
      case 12:
         Game.creatureSprites[this.type].drawAnimated(g, 3, this.now - this.stateStart, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
      }

   }

   /**
    * State 1 plays the appearance animation 3 and state 12 the death animation 4, both timed from
    * stateStart to match updateTypeThree. The flying states share animation 0, the hover state 8
    * uses 1 and the exit run in state 4 uses 2, while 0, 5 and 10 draw nothing.
    */
   private void drawTypeThree(Graphics g, int dir) {
      switch(this.state) {
      case 0:
      case 5:
      case 10:
      default:
         break;
      case 1:
         Game.creatureSprites[this.type].drawAnimated(g, 3, this.now - this.stateStart, this.toScreenX(this.x), this.toScreenY(this.y), dir, false);
         break;
      case 4:
         Game.creatureSprites[this.type].drawAnimated(g, 2, this.now, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
         break;
      case 2:
      case 3:
      case 6:
      case 7:
      case 9:
      case 11:
         Game.creatureSprites[this.type].drawAnimated(g, 0, this.now, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
         break;
      case 8:
         Game.creatureSprites[this.type].drawAnimated(g, 1, this.now, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
         break;
      case 12:
         Game.creatureSprites[this.type].drawAnimated(g, 4, this.now - this.stateStart, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
      }

   }

   /**
    * Only the flying states 3 to 5, hurt 11 and death 12 draw; in state 0 the enemy has no
    * position yet.
    */
   private void drawTypeZero(Graphics g, int dir) {
      switch(this.state) {
      case 0:
      case 1:
      case 2:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      default:
         break;
      case 3:
      case 4:
      case 5:
         Game.creatureSprites[this.type].drawAnimated(g, 0, this.now, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
         break;
      case 11:
         Game.creatureSprites[this.type].drawAnimated(g, 1, this.now - this.stateStart, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
         break;
      case 12:
         Game.creatureSprites[this.type].drawAnimated(g, 2, this.now - this.stateStart, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
      }

   }

   private void drawTypeOne(Graphics g, int dir) {
      // flickers while the hit cooldown is running
      if (this.nextTime <= this.now || !isBlinkVisible(50, this.now)) {
         switch(this.state) {
         case 0:
         case 1:
         default:
            break;
         case 2:
         case 3:
         case 4:
            Game.creatureSprites[this.type].drawAnimated(g, 0, this.now, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
            break;
         case 12:
            Game.creatureSprites[this.type].drawAnimated(g, 1, this.now - this.stateStart, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
         }

      }
   }

   /**
    * Straight flight uses still frames: frame 4 while dy > 0, frame 1 otherwise, with mirror flag
    * 2 when dx > 0.
    */
   private void drawTypeTwo(Graphics g, int dir) {
      switch(this.state) {
      case 0:
      case 1:
      case 2:
      default:
         break;
      case 3:
         if (this.dy > 0) {
            if (this.dx > 0) {
               Game.creatureSprites[this.type].drawFrame(g, 4, this.toScreenX(this.x), this.toScreenY(this.y), 2);
            } else {
               Game.creatureSprites[this.type].drawFrame(g, 4, this.toScreenX(this.x), this.toScreenY(this.y), 0);
            }
         } else if (this.dx > 0) {
            Game.creatureSprites[this.type].drawFrame(g, 1, this.toScreenX(this.x), this.toScreenY(this.y), 2);
         } else {
            Game.creatureSprites[this.type].drawFrame(g, 1, this.toScreenX(this.x), this.toScreenY(this.y), 0);
         }
         break;
      case 4:
         if (this.dy > 0) {
            if (this.dx > 0) {
               Game.creatureSprites[this.type].drawFrame(g, 4, this.toScreenX(this.x), this.toScreenY(this.y), 2);
            } else {
               Game.creatureSprites[this.type].drawFrame(g, 4, this.toScreenX(this.x), this.toScreenY(this.y), 0);
            }
         } else if (this.dx > 0) {
            Game.creatureSprites[this.type].drawFrame(g, 1, this.toScreenX(this.x), this.toScreenY(this.y), 2);
         } else {
            Game.creatureSprites[this.type].drawFrame(g, 1, this.toScreenX(this.x), this.toScreenY(this.y), 0);
         }
         break;
      case 5:
         int realangle = this.angle % 360;
         // nearest 30-degree sector of the loop
         int sector = (realangle + 15) / 30;
         int frame = 0;
         int mirrored = 0;
         // Example: angle 300 gives sector (300 + 15) / 30 = 10, so a loop with positive anglestep
         // draws frame 1 mirrored.
         if (this.anglestep > 0) {
            switch(sector) {
            case 0:
               frame = 2;
               break;
            case 1:
               frame = 4;
               break;
            case 2:
               frame = 4;
               break;
            case 3:
               frame = 0;
               break;
            case 4:
               frame = 4;
               break;
            case 5:
               frame = 5;
               break;
            case 6:
               frame = 6;
               break;
            case 7:
               frame = 5;
               mirrored = 2;
               break;
            case 8:
               frame = 4;
               mirrored = 2;
               break;
            case 9:
               frame = 0;
               mirrored = 2;
               break;
            case 10:
               frame = 1;
               mirrored = 2;
               break;
            case 11:
               frame = 2;
               mirrored = 2;
               break;
            case 12:
               frame = 3;
            }
         } else {
            // With negative anglestep the angle runs from 270 down past -90, and % keeps the sign.
            // From -45 down the sector is negative, no case matches, and frame 0 is drawn
            // unmirrored.
            switch(sector) {
            case 0:
               frame = 4;
               break;
            case 1:
               frame = 6;
               break;
            case 2:
               frame = 5;
               mirrored = 2;
               break;
            case 3:
               frame = 4;
               mirrored = 2;
               break;
            case 4:
               frame = 0;
               mirrored = 2;
               break;
            case 5:
               frame = 2;
               mirrored = 2;
               break;
            case 6:
               frame = 3;
               break;
            case 7:
               frame = 2;
               break;
            case 8:
               frame = 1;
               break;
            case 9:
               frame = 0;
               break;
            case 10:
               frame = 4;
            }
         }
         Game.creatureSprites[this.type].drawFrame(g, frame, this.toScreenX(this.x), this.toScreenY(this.y), mirrored);
         break;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
         break;
      case 11:
         Game.creatureSprites[this.type].drawAnimated(g, 0, this.now - this.stateStart, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
         break;
      case 12:
         Game.creatureSprites[this.type].drawAnimated(g, 1, this.now - this.stateStart, this.toScreenX(this.x), this.toScreenY(this.y), dir, true);
      }

   }

   /**
    * Movement runs before the contact and ball checks, so collisions use this tick's position; a
    * state those checks set takes effect in the next update.
    */
   public final void update() {
      if (this.alive) {
         this.now = Game.now;
         switch(this.type) {
         case 0:
            this.updateTypeZero();
            break;
         case 1:
            this.updateTypeOne();
            break;
         case 2:
            this.updateTypeTwo();
            break;
         case 3:
            this.updateTypeThree();
            break;
         case 4:
            this.updateTypeFour();
         }

         this.checkPlayerContact();
         this.checkBallHits();
      }
   }

   private void updateTypeFour() {
      switch(this.state) {
      case 0:
         // Walks toward the far half: left of the centre 7680 it heads right at 96 per tick.
         if (this.x < 7680) {
            this.dx = 96;
            this.dir = 2;
         } else {
            this.dx = -96;
            this.dir = 0;
         }

         // The walk lasts 2000 plus Util.randomInt(0, 2000) on the Game.now clock before the
         // wind-up starts.
         this.nextTime = this.now + 2000L + Util.randomInt(0, 2000);
         this.state = 1;
         break;
      case 1:
         this.x += this.dx;
         if (this.now > this.nextTime) {
            this.stateStart = this.now;
            this.state = 3;
         }
         break;
      case 2:
      default:
         break;
      case 3:
         // After the wind-up animation it runs at four times the walking speed, 384 instead of 96,
         // in the same direction.
         if (Game.creatureSprites[this.type].hasFinished(2, this.now - this.stateStart)) {
            if (this.dx < 0) {
               this.dx = -384;
            } else {
               this.dx = 384;
            }

            this.state = 4;
         }
         break;
      case 4:
         this.x += this.dx;
         // It is removed only when wholly past the edge it moves toward: the box's left edge
         // beyond 15360 with dx > 0, or its right edge below 0 with dx < 0. No score is given.
         if (this.x - (this.spriteWidth >> 1) <= 15360 || this.dx <= 0) {
            if (this.x + (this.spriteWidth >> 1) >= 0 || this.dx >= 0) {
               break;
            }
         }

         this.alive = false;
         break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
         break;
      case 12:
         if (Game.creatureSprites[this.type].hasFinished(3, this.now - this.stateStart)) {
            // Type 4 always scores on death, without checking scoreOnDeath.
            Game.score += GameConfig.creaturePoints[this.type];
            Game.addEffect(this.x, this.y, GameConfig.creaturePoints[this.type], 1);
            this.alive = false;
         }
      }

   }

   /**
    * Skipped entirely while Game.player.reversed is set. Both boxes come from centre-bottom
    * anchors, with left at x - width/2 and top at y - height.
    */
   private void checkPlayerContact() {
      if (!Game.player.reversed) {
         boolean collide = false;
         int myx = this.x - (this.hitWidth >> 1);
         int myy = this.y - this.hitHeight;
         int px = Game.player.getBodyX() - (Game.player.hitWidth >> 1);
         int py = Game.player.getBodyY() - Game.player.hitHeight;
         if (MathUtil.rectsOverlap(px, py, Game.player.hitWidth, Game.player.hitHeight, myx, myy, this.hitWidth, this.hitHeight)) {
            collide = true;
         }

         // The extra sensor box above the player's body is checked only when the player is on a
         // ladder.
         if (!collide && Game.player.atLadder) {
            px = Game.player.getBodyX() - (Game.player.sensorWidth >> 1);
            py = Game.player.getBodyY() - Game.player.hitHeight - Game.player.sensorHeight;
            if (MathUtil.rectsOverlap(px, py, Game.player.sensorWidth, Game.player.sensorHeight, myx, myy, this.hitWidth, this.hitHeight)) {
               collide = true;
            }
         }

         // Contact damage clears scoreOnDeath, so enemies destroyed by touching the player give
         // no score when their death animation ends.
         if (collide) {
            // Types 0 and 4 are unaffected by contact. Each damage method returns true only when
            // it changed the enemy, so event 16 fires once per accepted hit, not on every
            // overlapping tick.
            switch(this.type) {
            case 0:
               break;
            case 1:
               if (this.applyTimedDamage(1)) {
                  this.scoreOnDeath = false;
                  Game.player.addEvent(16, GameConfig.rewardTable[16], 0);
               }
               break;
            case 2:
               if (this.tryFinish()) {
                  this.scoreOnDeath = false;
                  Game.player.addEvent(16, GameConfig.rewardTable[16], 0);
               }
               break;
            case 3:
               if (this.tryEnrage(false)) {
                  this.scoreOnDeath = false;
                  Game.player.addEvent(16, GameConfig.rewardTable[16], 0);
               }
            }

         }
      }
   }

   /**
    * Only bubbles of type 0 interact, each tested as a square of side 2r around its centre. Type 0
    * uses its hit box, types 1 and 3 the larger sprite box, and types 2 and 4 are never hit here.
    */
   private void checkBallHits() {
      for (int i = 0; i < Game.bubbles.size(); ++i) {
         Bonus ball = (Bonus) Game.bubbles.elementAt(i);
         int r = ball.getRadius();
         if (ball.type == 0) {
            switch(this.type) {
            case 0:
               if (MathUtil.rectsOverlap(this.x - (this.hitWidth >> 1), this.y - this.hitHeight, this.hitWidth, this.hitHeight, ball.x - r, ball.y - r, r << 1, r << 1)
                  && this.applyDamage(1)) {
                  this.scoreOnDeath = false;
                  // A ball that lands a hit is activated with (now, 1, 2); a rejected hit, e.g.
                  // during a cooldown, leaves the ball untouched.
                  ball.activate(this.now, 1, 2);
               }
               break;
            case 1:
               if (MathUtil.rectsOverlap(this.x - (this.spriteWidth >> 1), this.y - this.spriteHeight, this.spriteWidth, this.spriteHeight, ball.x - r, ball.y - r, r << 1, r << 1)
                  && this.applyTimedDamage(1)) {
                  this.scoreOnDeath = false;
                  ball.activate(this.now, 1, 2);
               }
               break;
            case 3:
               if (MathUtil.rectsOverlap(this.x - (this.spriteWidth >> 1), this.y - this.spriteHeight, this.spriteWidth, this.spriteHeight, ball.x - r, ball.y - r, r << 1, r << 1)
                  && this.tryEnrage(false)) {
                  this.scoreOnDeath = false;
                  ball.activate(this.now, 1, 2);
               }
            }
         }
      }

   }

   /**
    * Ignored during the hurt (11) and dying (12) animations, so a ball overlapping for many ticks
    * counts once per hurt cycle. Each accepted hit restarts the animation clock, and with amount 1
    * the 500th hit goes to 12 instead of 11.
    */
   public final boolean applyDamage(int amount) {
      if (this.state != 12 && this.state != 11) {
         this.hits += amount;
         this.stateStart = this.now;
         this.state = this.hits >= 500 ? 12 : 11;
         return true;
      } else {
         return false;
      }
   }

   /**
    * At most one hit counts per 1000 of Game.now time. Example: at now 5000 with nextTime 4500 and
    * hits 9, hits becomes 10, nextTime 6000 and dying starts. A call inside the cooldown returns
    * false unless hits has reached 10.
    */
   public final boolean applyTimedDamage(int amount) {
      boolean hit = false;
      if (this.state == 12) {
         return false;
      } else {
         if (this.now > this.nextTime) {
            this.nextTime = this.now + 1000L;
            this.hits += amount;
            hit = true;
         }

         if (this.hits >= 10) {
            this.stateStart = this.now;
            this.state = 12;
            hit = true;
         }

         return hit;
      }
   }

   /**
    * With hits at 0 or more, as the constructor sets it, one call starts the death animation and
    * later calls return false. A negative hits instead counts up by one and pauses in state 11,
    * saving the current state in old_status for updateTypeTwo to restore.
    */
   public final boolean tryFinish() {
      if (this.state == 12) {
         return false;
      } else if (this.hits >= 0) {
         this.stateStart = this.now;
         this.state = 12;
         return true;
      } else {
         ++this.hits;
         this.stateStart = this.now;
         this.old_status = this.state;
         this.state = 11;
         return false;
      }
   }

   public final boolean tryEnrage(boolean byShot) {
      if (this.state == 12) {
         return false;
      } else if ((this.state != 9 && this.state != 8 || !byShot) && (this.state == 9 || this.state == 8)) {
         return false;
      } else {
         // The second accepted hit kills it; the first starts the bounce state 9 anchored at the
         // current spot, with nextTime holding it there at least 1500.
         ++this.hits;
         if (this.hits >= 2) {
            this.stateStart = this.now;
            this.state = 12;
            return true;
         } else {
            // randomSign is read here as a sign, so dx and dy each come out as plus or minus 512,
            // or 0 if it can return 0.
            this.dx = Actor.randomSign() * 512;
            this.dy = Actor.randomSign() * 512;
            this.angle = 0;
            this.anglestep = 10;
            this.orix = this.x;
            this.oriy = this.y;
            this.bouncecount = 0;
            this.nextTime = Game.now + 1500L;
            this.state = 9;
            return true;
         }
      }
   }

   /**
    * Starts the death animation from any state except 12 and returns whether it did; unlike the
    * other damage methods it ignores hits.
    */
   public final boolean kill() {
      if (this.state == 12) {
         return false;
      } else {
         this.stateStart = this.now;
         this.state = 12;
         return true;
      }
   }

   // sin/cos results are fixed point, scaled by 1024
   private void updateTypeThree() {
      switch(this.state) {
      case 0:
         // Appears at a random x that keeps the sprite width plus 640 + 512 from each wall, with
         // its bottom 1.5 sprite heights down.
         this.x = Util.randomInt(this.spriteWidth + 640 + 512, 15360 - this.spriteWidth - 640 - 512);
         this.y = 3 * (this.spriteHeight >> 1);
         this.dir = Actor.randomSign() > 0 ? 0 : 2;
         this.stateStart = this.now;
         this.state = 1;
         break;
      case 1:
         // After the appearance animation, the descending loop starts exactly at the current
         // point. At angle 270, sin(450) is 1024, so oriy = y - 640 and state 2's first y comes
         // back to y, while cos(270) = 0 keeps x at orix.
         if (Game.creatureSprites[this.type].hasFinished(3, this.now - this.stateStart)) {
            this.dx = 128;
            this.dy = 128;
            this.anglestep = 10;
            this.angle = 270;
            this.orix = this.x;
            int siny = MathUtil.abs(MathUtil.sin(this.angle + 180));
            this.oriy = this.y - (siny * 640 >> 10);
            this.state = 2;
         }
         break;
      case 2: {
         // Circles with horizontal radius 1280 and a 640 bounce from |sin| while oriy sinks by up
         // to 128 per tick. Once oriy passes 9600 it stops at the next phase near 180, the left
         // end where x = orix - 1280, and hovers in state 6 for 3000.
         this.x = this.orix + (MathUtil.cos(this.angle) * 1280 >> 10);
         int siny = MathUtil.abs(MathUtil.sin(this.angle + 180));
         this.y = this.oriy + (siny * 640 >> 10);
         this.oriy += siny * 128 >> 10;
         this.angle += this.anglestep;
         if (this.oriy > 9600) {
            int rang = this.angle % 360;
            if (rang >= 180 - this.anglestep && rang <= 180 + this.anglestep) {
               this.angle = 90;
               this.state = 6;
               this.orix = this.x;
               this.oriy = this.y;
               this.nextTime = Game.now + 3000L;
            }
         }
         break;
      }
      case 3:
         this.angle += this.anglestep;
         this.x = this.orix + (MathUtil.sin(this.angle) * this.swoopDx >> 10);
         this.y = this.oriy + (MathUtil.sin(this.angle) * this.swoopDy >> 10);
         this.dir = this.orix < this.x ? 0 : 2;
         // angle steps by 5 from 0, so this fires at 95 where sin is just under 1024; the enemy
         // turns and hovers on the tighter 96 by 192 ellipse for 3000.
         if (this.angle > 90) {
            this.dir = this.dir == 2 ? 0 : 2;
            this.angle = 0;
            this.anglestep = 10;
            this.orix = this.x;
            this.oriy = this.y;
            this.nextTime = Game.now + 3000L;
            this.state = 7;
         }
         break;
      case 4:
         this.x += this.dx;
         // Same exit rule as type 4: gone only when wholly past the edge it heads toward, with no
         // score.
         if (this.x - (this.spriteWidth >> 1) <= 15360 || this.dx <= 0) {
            if (this.x + (this.spriteWidth >> 1) >= 0 || this.dx >= 0) {
               break;
            }
         }

         this.alive = false;
         break;
      // A hurt state is passed straight to the bounce state 9 on the next update.
      case 11:
         this.state = 9;
         break;
      case 6:
         this.angle += this.anglestep;
         this.x = this.orix + (MathUtil.cos(this.angle) * 320 >> 10);
         this.y = this.oriy + (MathUtil.sin(this.angle) * 160 >> 10);
         if (Game.now > this.nextTime) {
            this.state = 3;
            this.angle = 0;
            this.anglestep = 5;
            this.orix = this.x;
            this.oriy = this.y;
            // Swoops 6144 toward the centre side and up to about y 3200. Example: from x 10000, y
            // 8000 the travel is -6144 and -4800.
            if (this.x > 7680) {
               this.swoopDx = -6144;
               this.swoopDy = -(this.y - 3200);
            } else {
               this.swoopDx = 6144;
               this.swoopDy = -(this.y - 3200);
            }
         } else {
            int rang = this.angle % 360;
            // angle only grows here, so rang is never negative and the facing flips once per turn,
            // when angle is a multiple of 360.
            if (rang >= 0 - this.anglestep && rang <= 0) {
               this.dir = this.dir == 2 ? 0 : 2;
            }
         }
         break;
      case 7:
         this.angle += this.anglestep;
         this.x = this.orix + (MathUtil.cos(this.angle) * 96 >> 10);
         this.y = this.oriy + (MathUtil.sin(this.angle) * 192 >> 10);
         if (Game.now > this.nextTime) {
            // After the short hover it leaves sideways at 384 in a random direction.
            this.dx = Actor.randomSign() * 384;
            this.dir = this.dx > 0 ? 0 : 2;
            this.state = 4;
         } else {
            int rang = this.angle % 360;
            if (rang >= 0 - this.anglestep && rang <= 0) {
               this.dir = this.dir == 2 ? 0 : 2;
            }
         }
         break;
      case 8:
         this.angle += this.anglestep;
         this.x = this.orix + (MathUtil.cos(this.angle) * 96 >> 10);
         // The vertical radius is doubled here, to 384.
         this.y = this.oriy + (MathUtil.sin(this.angle) * 192 << 1 >> 10);
         if (Game.now > this.nextTime) {
            int rang = this.angle % 360;
            // It waits for the top of the ellipse, at phase near 270 where sin is -1024. It then
            // restarts the descending loop if x is at least half the sprite plus 1152 from each
            // wall, and otherwise leaves.
            if (rang >= 270 - this.anglestep && rang <= 270 + this.anglestep) {
               if (this.x >= (this.spriteWidth >> 1) + 640 + 512 && this.x <= 15360 - ((this.spriteWidth >> 1) + 640 + 512)) {
                  this.dx = 128;
                  this.dy = 128;
                  this.angle = 270;
                  this.anglestep = 10;
                  this.orix = this.x;
                  int siny = MathUtil.abs(MathUtil.sin(this.angle + 180));
                  this.oriy = this.y - (siny * 640 >> 10);
                  this.state = 2;
               } else {
                  this.dx = Actor.randomSign() * 384;
                  this.dir = this.dx > 0 ? 0 : 2;
                  this.state = 4;
               }
            }
         }
         break;
      case 9:
         // It calms into state 8 only after more than two wall bounces, at least 1500 since the
         // hit, and with y between two sprite heights plus 512 and 9600.
         if (this.bouncecount > 2 && this.y < 9600 && this.y > (this.spriteHeight << 1) + 512 && Game.now > this.nextTime) {
            this.angle = 0;
            this.anglestep = 10;
            this.orix = this.x;
            this.oriy = this.y;
            this.nextTime = Game.now + 3000L;
            this.state = 8;
         } else {
            this.dir = this.dx > 0 ? 0 : 2;
            // The anchor drifts 512 per axis per tick while the body spins around it at radius
            // 320, 40 degrees per tick.
            this.angle += 40;
            this.orix += this.dx;
            this.oriy += this.dy;
            this.x = this.orix + (MathUtil.cos(this.angle) * 320 >> 10);
            this.y = this.oriy + (MathUtil.sin(this.angle) * 320 >> 10);
            // Velocity flips only while moving toward the crossed wall, so a body still outside
            // after flipping moves back instead of flipping again.
            if (this.x + (this.spriteWidth >> 1) > 14848 && this.dx > 0 || this.x - (this.spriteWidth >> 1) < 512 && this.dx < 0) {
               this.dx = -this.dx;
               ++this.bouncecount;
            }

            if (this.y > 14336 && this.dy > 0) {
               this.dy = -this.dy;
               ++this.bouncecount;
            } else if (this.y - this.spriteHeight < 512 && this.dy < 0) {
               this.dy = -this.dy;
               ++this.bouncecount;
            }
         }
         break;
      case 12:
         if (Game.creatureSprites[this.type].hasFinished(4, this.now - this.stateStart)) {
            if (this.scoreOnDeath) {
               Game.score += GameConfig.creaturePoints[this.type];
               Game.addEffect(this.x, this.y, GameConfig.creaturePoints[this.type], 1);
            }

            this.alive = false;
         }
      }

   }

   private void updateTypeOne() {
      switch(this.state) {
      case 0:
         this.dx = 0;
         this.dy = 128;
         this.state = 2;
         break;
      case 1:
      default:
         break;
      case 2:
         this.y += this.dy;
         // Floor is probed only once y passes 512, along the bottom row every 512 from the left
         // edge plus once at the right edge. Example: a 1536-wide sprite with dx 0 probes left,
         // left + 512, left + 1024 and left + 1536.
         if (this.y > 512) {
            int probeW = this.spriteWidth - MathUtil.abs(this.dx >> 5);
            boolean collide = false;
            TileMap map = Game.sceneData.getLayer(0);
            int left = this.x - (probeW >> 1);
            int my = this.y;

            for (int col = 0; col < probeW / 512; ++col) {
               byte terrain = map.tileAt(left + col * 512, my);
               if (map.isSolid(terrain)) {
                  collide = true;
                  break;
               }
            }

            if (!collide) {
               byte terrain = map.tileAt(left + probeW, my);
               if (map.isSolid(terrain)) {
                  collide = true;
               }
            }

            if (collide) {
               // With randomSign giving the sign, it leaves the landing walking 128 per tick in a
               // random direction.
               this.dx = Actor.randomSign() * 128;
               // Snaps y down to a multiple of 512, e.g. 2688 becomes 2560, so the bottom sits on
               // a 512 boundary.
               this.y = this.y / 512 * 512;
               this.state = 3;
            }
         }
         break;
      case 3:
         // walkable stays true only when every probed tile on the bottom row is 0; then the step
         // is taken and the enemy goes back to falling in state 2.
         boolean walkable = true;
         int probeW = this.spriteWidth - MathUtil.abs(this.dx >> 5);
         this.targetX = this.x + this.dx;
         TileMap map = Game.sceneData.getLayer(0);
         int my = this.x - (probeW >> 1);
         int fixy = this.y;

         for (int col = 0; col <= probeW / 512; ++col) {
            byte terrain = map.tileAt(my + col * 512, fixy);
            if (terrain != 0) {
               walkable = false;
               break;
            }
         }

         if (walkable) {
            byte terrain = map.tileAt(my + probeW, fixy);
            if (terrain != 0) {
               walkable = false;
            }
         }

         // Otherwise the tiles at y - 1 at the left and right sprite edges decide: it steps if the
         // one on its side of travel is passable, else it turns around.
         int edge = this.x - (this.spriteWidth >> 1);
         my = this.y - 1;
         byte terrain = map.tileAt(edge, my);
         byte terrainRight = map.tileAt(edge + this.spriteWidth, my);
         if (walkable) {
            this.x = this.targetX;
            this.state = 2;
         } else if (this.dx > 0 && TileMap.isPassable(terrainRight) || this.dx < 0 && TileMap.isPassable(terrain)) {
            this.x = this.targetX;
         } else {
            this.dx = -this.dx;
         }

         this.dir = this.dx > 0 ? 0 : 2;
         // Unlike the other types, it is removed past either edge whatever its direction, with no
         // score.
         if (this.x - (this.spriteWidth >> 1) <= 15360 && this.x + (this.spriteWidth >> 1) >= 0) {
            break;
         }

         this.alive = false;
         break;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
         break;
      case 12:
         if (Game.creatureSprites[this.type].hasFinished(1, this.now - this.stateStart)) {
            if (this.scoreOnDeath) {
               Game.score += GameConfig.creaturePoints[this.type];
               Game.addEffect(this.x, this.y, GameConfig.creaturePoints[this.type], 1);
            }

            this.alive = false;
         }
      }

   }

   private void updateTypeZero() {
      switch(this.state) {
      case 0:
         // Enters from just outside one side, at x -spriteWidth or 15360 + spriteWidth, crossing
         // at 128 per tick; any randomSign value other than 1 picks the right side.
         if (Actor.randomSign() == 1) {
            this.x = -this.spriteWidth;
            this.dx = 128;
            this.dir = 0;
         } else {
            this.x = 15360 + this.spriteWidth;
            this.dx = -128;
            this.dir = 2;
         }

         this.angle = 0;
         this.anglestep = 16;
         // The wave's centre line is a random y between 512 + spriteHeight and 6186.
         this.oriy = Util.randomInt(512 + this.spriteHeight, 6186);
         this.state = 3;
         break;
      case 1:
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      default:
         break;
      case 3:
         this.angle += this.anglestep;
         // Sine wave of amplitude 320 at 16 degrees per tick, one period about every 22.5 ticks.
         this.y = this.oriy + (MathUtil.sin(this.angle) * 320 >> 10);
         this.x += this.dx;
         if ((this.x - (this.spriteWidth >> 1) <= 15360 || this.dx <= 0) && (this.x + (this.spriteWidth >> 1) >= 0 || this.dx >= 0)) {
            break;
         }

         this.alive = false;
         break;
      case 11:
         // After the hurt animation it resumes the wave from its current phase.
         if (Game.creatureSprites[this.type].hasFinished(1, this.now - this.stateStart)) {
            this.state = 3;
         }
         break;
      case 12:
         if (Game.creatureSprites[this.type].hasFinished(2, this.now - this.stateStart)) {
            if (this.scoreOnDeath) {
               Game.score += GameConfig.creaturePoints[this.type];
               Game.addEffect(this.x, this.y, GameConfig.creaturePoints[this.type], 1);
            }

            this.alive = false;
         }
      }

   }

   private void updateTypeTwo() {
      switch(this.state) {
      case 0:
         // x < 0 means it was placed left of the field, so it flies right; dy aims toward mid
         // height, down when y is at most 7424 and up otherwise.
         if (this.x < 0) {
            this.dx = 448;
         } else {
            this.dx = -448;
         }

         if (this.y > 7424) {
            this.dy = -192;
         } else {
            this.dy = 192;
         }

         this.state = 3;
         break;
      case 1:
      case 2:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      default:
         break;
      case 3:
         this.x += this.dx;
         this.y += this.dy;
         // On crossing the centre 7680 it starts a loop, with positive anglestep when moving right
         // and negative when moving left.
         if (this.dx > 0) {
            if (this.x > 7680) {
               this.state = 5;
               this.dx = -this.dx;
               this.angle = 270;
               this.anglestep = 25;
               this.orix = this.x;
               this.oriy = this.y;
            }
         } else if (this.x < 7680) {
            this.state = 5;
            this.dx = -this.dx;
            this.angle = 270;
            this.anglestep = -25;
            this.orix = this.x;
            this.oriy = this.y;
         }
         break;
      case 4:
         this.x += this.dx;
         this.y += this.dy;
         if (this.x - (this.spriteWidth >> 1) <= 15360 && this.x + (this.spriteWidth >> 1) >= 0) {
            break;
         }

         this.alive = false;
         break;
      case 5:
         // one full loop, then leave the screen
         this.angle += this.anglestep;
         if (this.anglestep > 0) {
            if (this.angle <= 630) {
               // Circle of radius 1280 centred 1280 above the entry point: at angle 270, sin is
               // -1024 and cos 0, so the first position equals orix, oriy. It runs until angle
               // passes 630 or -90, one turn either way.
               this.x = this.orix + (MathUtil.cos(this.angle) * 1280 >> 10);
               this.y = this.oriy - (MathUtil.sin(this.angle) * 1280 >> 10) - 1280;
               break;
            }

            // It leaves at 448 in its original direction with dy reversed. The position is
            // recomputed at the overshot angle, e.g. 645 after 620, so it ends on the circle just
            // past the entry point.
            this.state = 4;
            this.dx = 448;
         } else {
            if (this.angle >= -90) {
               this.x = this.orix + (MathUtil.cos(this.angle) * 1280 >> 10);
               this.y = this.oriy - (MathUtil.sin(this.angle) * 1280 >> 10) - 1280;
               break;
            }

            this.state = 4;
            this.dx = -448;
         }

         this.dy = -this.dy;
         this.x = this.orix;
         this.y = this.oriy;
         this.x = this.orix + (MathUtil.cos(this.angle) * 1280 >> 10);
         this.y = this.oriy - (MathUtil.sin(this.angle) * 1280 >> 10) - 1280;
         break;
      case 11:
         // After the hurt animation it resumes the state saved by tryFinish.
         if (Game.creatureSprites[this.type].hasFinished(0, this.now - this.stateStart)) {
            this.state = this.old_status;
         }
         break;
      case 12:
         if (Game.creatureSprites[this.type].hasFinished(1, this.now - this.stateStart)) {
            if (this.scoreOnDeath) {
               Game.score += GameConfig.creaturePoints[this.type];
               Game.addEffect(this.x, this.y, GameConfig.creaturePoints[this.type], 1);
            }

            this.alive = false;
         }
      }

   }

   public final int getType() {
      return this.type;
   }

   /** Centre x of the enemy's box. */
   public final int getX() {
      return this.x;
   }

   /** Bottom y of the enemy's box. */
   public final int getY() {
      return this.y;
   }

   /**
    * True from the start of the death animation; alive stays true until that animation ends and
    * update clears it.
    */
   public final boolean isDead() {
      return this.state == 12;
   }

   public static void setActive(boolean value) {
      active = value;
   }

   public static boolean isActive() {
      return active;
   }
}
