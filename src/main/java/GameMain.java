/*
 * Runs one stage of a side-scrolling action game. It owns the player, the stage's enemy array,
 * three lists of int-array records (projectiles, attack zones and one-shot effects) and the sprite
 * clip tables shared by all stages. changeState runs one numbered setup step per call, such as
 * loading images and clip tables, resetting the record lists, building enemies or loading the map.
 * Each update ticks the enemies, moves projectile records, updates the player and camera, and
 * checks the right-edge exit. Each paint draws the map, HUD, actors and records, then runs the
 * collision checks, event and boss triggers and effect animations, so those advance once per
 * painted frame. Camera and map size are shared through static TileMap fields, and game state and
 * dialog counters through GameCanvas.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMain
{
   /**
    * Taken from GameCanvas.instance in the constructor; used for skill icons and the mapUnlocked
    * table.
    */
   static GameCanvas painter;

   /**
    * A 240 by 320 view whose static camera fields, cameraX and cameraY, are read by every
    * world-space draw and on-screen test in this class.
    */
   static TileMap viewport;

   /**
    * Static, so it survives stage loads; loadStage replaces only the enemies.
    */
   static Actor player;

   /**
    * Rebuilt by loadStage for each stage and replaced by a one-element array when a boss trigger
    * fires; every loop over it checks for null first. Index order matters: targetEnemy keeps the
    * last match, while the boss HUD and enemy shots read element 0.
    */
   Actor[] enemies;

   /**
    * Rows of six shorts, one per enemy, each handed to Actor.loadFromArray; set back to null once
    * the actors are built.
    */
   short[][] enemyData;

   static Random random = new Random();

   /**
    * Current stage number. It picks the enemy table in loadStage, the extra preloaded image in
    * changeState, and the exit and trigger rules. checkStageExit writes it only when leaving the
    * last stage.
    */
   static byte stage = 0;

   /**
    * Counts painted frames; paint increments it before drawing anything.
    */
   static int frameCount = 0;

   /**
    * While above zero, update skips updateEnemies and counts this down by one.
    */
   int cooldown;

   /**
    * Records of nine ints built by addTimedEffect. paint draws and culls them, and checkPlayerHits
    * tests them against the player.
    */
   static Vector enemyShots;

   /**
    * Same nine-int layout as enemyShots, but checkZoneTriggers tests these against enemies.
    */
   static Vector hitZones;

   /**
    * Read by drawEffectRecords; slots 0 and 1 give a position and slot 2 a value that is passed
    * on.
    */
   static Vector effectQueue;

   /**
    * Set by checkStageTrigger and cleared by startDialog; spawnWave acts only while it is set.
    */
   boolean spawnPending;

   boolean ready;

   public static final byte ANIM_IDLE = 1;

   public static final byte ANIM_RUN = 2;

   public static final byte ANIM_JUMP = 3;

   public static final byte ANIM_ATTACK = 5;

   public static final byte ANIM_HURT = 6;

   public static final byte ANIM_DEAD = 7;

   public static final byte ANIM_SPECIAL = 9;

   public static final byte ANIM_BLOCK = 10;

   public static final byte ANIM_SHOOT = 11;

   public static final byte ANIM_CHARGE = 12;

   public static final byte ANIM_FALL = 13;

   public static final byte ANIM_LAND = 14;

   public static final byte ANIM_GUARD = 15;

   public static final byte ANIM_FINISH = 16;

   public static final byte DIR_NONE = 0;

   public static final byte DIR_UP = 1;

   public static final byte DIR_DOWN = 2;

   public static final byte DIR_LEFT = 3;

   public static final byte DIR_RIGHT = 4;

   public static final byte SKILL_A = 8;

   public static final byte SKILL_B = 9;

   public static final byte SKILL_C = 5;

   public static final byte SKILL_D = 6;

   public static final byte SKILL_E = 7;

   /**
    * Seven-int records from addEffect. drawEffectQueue animates them one step per paint and
    * removes each when its sequence ends. Unlike the other lists, it is created here and only
    * emptied by changeState step 4.
    */
   public static Vector effects = new Vector();

   int[][] tiles = new int[2][6];

   static GameMain instance;

   /**
    * prevStage and nextStage are set when the player leaves a stage at its right edge: the stage
    * just left and the stage unlocked next.
    */
   byte prevStage;

   byte nextStage;

   /**
    * Index into enemies, chosen while the player is in state 33; stays -1 until then.
    */
   int targetIndex = -1;

   /**
    * targetFacing, targetX and targetY hold where, and facing which way, the player should stand
    * beside the targeted enemy; targetEnemy fills them in.
    */
   boolean targetFacing;

   int targetX = 0;

   int targetY = 0;

   boolean showIntro = false;

   boolean showMenu = false;

   /**
    * Source rectangles in image 24: drawHud draws row 0 and drawBossHud draws row 5.
    */
   byte[][] hudSprites = {{0, 0, 75, 25}, {0, 54, 40, 4}, {0, 58, 40, 4}, {0, 52, 34, 2}, {0, 62, 32, 1}, {0, 26, 75, 26}};

   /**
    * Recomputed every paint. drawBossHud overwrites it with the boss bar after drawHud has used
    * it.
    */
   int hpBarWidth = 100;

   int mpBarWidth = 100;

   int expBarWidth = 100;

   int reservedValue;

   /**
    * Clip and frame tables read from files under /dat/. Each pair stays null until first loaded
    * and is then kept for later stages, because the loaders check for null.
    */
   static byte[][] roleFrames;

   static byte[][] roleClips;

   static byte[][] shanguangClips;

   static byte[][] shanguangFrames;

   static byte[][] nanxiaorenClips;

   static byte[][] nanxiaorenFrames;

   static byte[][] nvxiaorenClips;

   static byte[][] nvxiaorenFrames;

   static byte[][] wuyaClips;

   static byte[][] wuyaFrames;

   static byte[][] maochongClips;

   static byte[][] maochongFrames;

   static byte[][] hongClips;

   static byte[][] hongFrames;

   static byte[][] dingciClips;

   static byte[][] dingciFrames;

   static byte[][] yaClips;

   static byte[][] yaFrames;

   static byte[][] clipRects = {{0, 0, 28, 38}, {28, 0, 26, 39}, {54, 0, 26, 39}, {80, 0, 31, 38}, {111, 0, 31, 38}, {0, 39, 30, 36}, {30, 39, 31, 34}, {61, 39, 30, 37}, {91, 39, 49, 38}, {0, 75, 29, 37}, {30, 75, 24, 42}, {55, 78, 26, 39}, {81, 82, 59, 35}};

   static short[][] iconRects = {{0, 0, 28, 29}, {28, 0, 34, 23}, {62, 0, 32, 29}, {94, 0, 27, 23}, {121, 0, 34, 26}, {155, 0, 26, 29}, {0, 29, 17, 16}, {17, 29, 18, 16}, {35, 29, 47, 14}, {82, 29, 25, 21}, {108, 29, 25, 22}};

   /**
    * Index of the first uncleared entry in stageCleared, picked by checkStageTrigger; set to -1
    * when the player exits a stage.
    */
   int currentStage;

   int reservedIndex;

   public static final byte FLAG_OFF = 0;

   public static final byte FLAG_ON = 1;

   short[][] eventTable = {new short[0]};

   /**
    * One flag per event trigger in checkStageTrigger; spawnWave sets entries 0 and 1 to 1.
    */
   byte[] stageCleared = {0, 0, 0, 0, 0};

   String[] messages = new String[0];

   int pendingIndex;

   byte[] flags = new byte[0];

   public GameMain()
   {
      // Registered before the viewport and player are built, since both receive this object.
      instance = this;
      painter = GameCanvas.instance;
      viewport = new TileMap(240, 320, this);
      player = new Actor(this);
   }

   public static void addEffect(int x, int y, byte type, int facing, int extra, int value)
   {
      // Layout: x, y, step counter (starting at 0), effect type, facing (0 draws flipped in most
      // types), extra, and value (the number that type 5 draws).
      int[] r = new int[7];
      r[0] = x;
      r[1] = y;
      r[2] = 0;
      r[3] = type;
      r[4] = facing;
      r[5] = extra;
      r[6] = value;
      effects.addElement(r);
   }

   public static void addTimedEffect( int x, int y, int kind, boolean left, int dist, int timer, int width, int height, int step, Vector list )
   {
      // Layout: x, y, kind, direction (-1 when left, 1 otherwise), distance, timer, hit-box width
      // and height, and step counter. The list is passed in, so the same record shape serves both
      // enemyShots and hitZones. moveEntries and updateEffects read the direction and step;
      // updateEffects overwrites the box slots for kinds 4 to 7.
      int[] r = new int[9];
      r[0] = x;
      r[1] = y;
      r[2] = kind;
      r[3] = left ? -1 : 1;
      r[4] = dist;
      r[5] = timer;
      r[6] = width;
      r[7] = height;
      r[8] = step;
      list.addElement(r);
   }

   public void changeState(int state)
   {
      // Each value is one setup step, and the caller decides the order. Step 4 has to run before
      // update or paint, because it creates the enemyShots and hitZones lists that they iterate.
      switch(state)
      {
         case 3 :
         {
            // The image cache is cleared on every call, but the clip tables and the listed images
            // load only while roleClips is still null.
            SpriteRenderer.clearAllImages();
            if (roleClips == null)
            {
               roleClips = this.loadClipData("roleclip.dat");
               roleFrames = this.loadFrameData("roleframe.dat");
               shanguangClips = this.loadClipData("shanguangclip.dat");
               shanguangFrames = this.loadFrameData("shanguangframe.dat");
               yaClips = this.loadClipData("yaclip.dat");
               yaFrames = this.loadFrameData("yaframe.dat");
               SpriteRenderer.getImage(51);
               SpriteRenderer.getImage(44);
               SpriteRenderer.getImage(63);
               SpriteRenderer.getImage(11);
               SpriteRenderer.getImage(26);
               SpriteRenderer.getImage(27);
               SpriteRenderer.getImage(19);
               SpriteRenderer.getImage(50);
               // Stage 5 also preloads image 39, the sheet drawWave uses; stage 2 preloads image
               // 38, the one drawSlash uses.
               switch (stage)
               {
                  case 5 :
                     SpriteRenderer.getImage(39);
                     break;
                  case 2 :
                  {
                     SpriteRenderer.getImage(38);
                     break;
                  }
               }

            }

            break;
         }
         case 4 :
         {
            showIntro = false;
            showMenu = false;
            // effects is emptied in place, while the two record lists get new Vector objects.
            effects.removeAllElements();
            enemyShots = new Vector();
            hitZones = new Vector();
            effectQueue = new Vector();
            break;
         }
         case 6 :
         {
            player.initType((int) stage);
            break;
         }
         case 7 :
         {
            loadStage(stage);
            spawnPending = false;
            player.needsRedraw = false;
            break;
         }
         case 8 :
         {
            viewport.loadLevel((int) stage);
            break;
         }
         case 9 :
         {
            player.update();
            break;
         }
      }
   }

   public void update()
   {
      // Enemies update only once cooldown is below 1, and the countdown runs after that check. A
      // cooldown of 3 therefore skips three updates (3 to 2, 2 to 1, 1 to 0), and the fourth
      // update runs the enemies.
      if (cooldown < 1)
      {
         this.updateEnemies();
      }

      if (cooldown > 0)
      {
         cooldown--;
      }

      // Only projectile positions move here; drawing, culling and collision of these lists happen
      // during paint.
      this.moveEntries(enemyShots);
      this.moveEntries(hitZones);
      player.update();
      // While lookingDown is set, the camera moves down 40 pixels on every update, before
      // followTarget runs.
      if (player.lookingDown)
      {
         int shift1 = TileMap.cameraY;
         TileMap.cameraY = shift1 + 20 * 2;
      }

      viewport.followTarget(player.posX, player.posY, player.facingLeft);
      // Runs after the camera update and may switch GameCanvas to state 12 once the player passes
      // the right edge.
      this.checkStageExit();
   }

   public void moveEntries(Vector entries)
   {
      // sign is 1 when slot 3 is -1, meaning left. Kinds 0 to 3 travel 15 pixels per call and kind
      // 6 travels 6; kind 8 also rises 6 and kind 9 drops 6. Each of these advances its step
      // counter in slot 8. Kinds 4, 5 and 7 are not moved here; updateEffects steps them with its
      // own tables. For example, a kind 0 record at x 100 facing left moves to 85.
      for (int index = entries.size() - 1; index >= 0; index--)
      {
         int[] rec = (int[]) entries.elementAt(index);
         int sign = rec[3] == -1 ? 1 : 0;
         switch (rec[2])
         {
            case 3 :
            {
               rec[0] += sign != 0 ? -15 : 15;
               rec[8]++;
               break;
            }
            case 2 :
            {
               rec[0] += sign != 0 ? -15 : 15;
               rec[8]++;
               break;
            }
            case 1 :
            {
               rec[0] += sign != 0 ? -15 : 15;
               rec[8]++;
               break;
            }
            case 0 :
            {
               rec[0] += sign != 0 ? -15 : 15;
               rec[8]++;
               break;
            }
            case 6 :
            {
               rec[0] += sign != 0 ? -6 : 6;
               rec[8]++;
               break;
            }
            case 8 :
            {
               rec[0] += sign != 0 ? -15 : 15;
               rec[1] -= 6;
               rec[8]++;
               break;
            }
            case 9 :
            {
               rec[0] += sign != 0 ? -15 : 15;
               rec[1] += 6;
               rec[8]++;
               break;
            }
         }
      }
   }

   public void clearGridFlag(int[][] grid)
   {
      if (grid == null)
      {
         return;
      }
   }

   public void resetTiles()
   {
      tiles = new int[0][];
   }

   public void checkStageExit()
   {
      // Acts only in game state 11, and not while a boss arena has set ignoreTrigger. Stages 0 to
      // 7 exit when posX passes the map width in pixels minus 30. The exit switches GameCanvas to
      // state 12, records the stage left, unlocks stage + 1 in mapUnlocked, advances mapIndex and
      // resets currentStage to -1. stage itself is not changed here for those stages.
      byte state = GameCanvas.state;
      if (state == 11 && !viewport.ignoreTrigger)
      {
         switch (stage)
         {
            case 0 :
            {
               int posX = player.posX;
               int limit = TileMap.mapSize[0];
               // The width product is cast to short before 30 is subtracted. For example, 120
               // tiles of 32 pixels give 3840, so the exit fires once posX exceeds 3810. A product
               // above 32767 would wrap negative.
               if (posX > (short) (limit * TileMap.tileWidth) - 30)
               {
                  GameCanvas.changeState((byte) 12);
                  prevStage = stage;
                  nextStage = 1;
                  painter.mapUnlocked[nextStage] = 1;
                  GameCanvas.mapIndex++;
                  currentStage = -1;
               }

               break;
            }
            case 1 :
            {
               int posX = player.posX;
               int limit = TileMap.mapSize[0];
               if (posX > (short) (limit * TileMap.tileWidth) - 30)
               {
                  GameCanvas.changeState((byte) 12);
                  prevStage = stage;
                  nextStage = 2;
                  painter.mapUnlocked[nextStage] = 1;
                  GameCanvas.mapIndex++;
                  currentStage = -1;
               }

               break;
            }
            case 2 :
            {
               int posX = player.posX;
               int limit = TileMap.mapSize[0];
               if (posX > (short) (limit * TileMap.tileWidth) - 30)
               {
                  GameCanvas.changeState((byte) 12);
                  prevStage = stage;
                  nextStage = 3;
                  painter.mapUnlocked[nextStage] = 1;
                  GameCanvas.mapIndex++;
                  currentStage = -1;
               }

               break;
            }
            case 3 :
            {
               int posX = player.posX;
               int limit = TileMap.mapSize[0];
               if (posX > (short) (limit * TileMap.tileWidth) - 30)
               {
                  GameCanvas.changeState((byte) 12);
                  prevStage = stage;
                  nextStage = 4;
                  painter.mapUnlocked[nextStage] = 1;
                  GameCanvas.mapIndex++;
                  currentStage = -1;
               }

               break;
            }
            case 4 :
            {
               int posX = player.posX;
               int limit = TileMap.mapSize[0];
               if (posX > (short) (limit * TileMap.tileWidth) - 30)
               {
                  GameCanvas.changeState((byte) 12);
                  prevStage = stage;
                  nextStage = 5;
                  painter.mapUnlocked[nextStage] = 1;
                  GameCanvas.mapIndex++;
                  currentStage = -1;
               }

               break;
            }
            case 5 :
            {
               int posX = player.posX;
               int limit = TileMap.mapSize[0];
               if (posX > (short) (limit * TileMap.tileWidth) - 30)
               {
                  GameCanvas.changeState((byte) 12);
                  prevStage = stage;
                  nextStage = 6;
                  painter.mapUnlocked[nextStage] = 1;
                  GameCanvas.mapIndex++;
                  currentStage = -1;
               }

               break;
            }
            case 6 :
            {
               int posX = player.posX;
               int limit = TileMap.mapSize[0];
               if (posX > (short) (limit * TileMap.tileWidth) - 30)
               {
                  GameCanvas.changeState((byte) 12);
                  prevStage = stage;
                  nextStage = 7;
                  painter.mapUnlocked[nextStage] = 1;
                  GameCanvas.mapIndex++;
                  currentStage = -1;
               }

               break;
            }
            case 7 :
            {
               int posX = player.posX;
               int limit = TileMap.mapSize[0];
               if (posX > (short) (limit * TileMap.tileWidth) - 30)
               {
                  GameCanvas.changeState((byte) 12);
                  prevStage = stage;
                  nextStage = 8;
                  painter.mapUnlocked[nextStage] = 1;
                  GameCanvas.mapIndex++;
                  currentStage = -1;
               }

               break;
            }
            case 8 :
            {
               int posX = player.posX;
               int limit = TileMap.mapSize[0];
               if (posX > (short) (limit * TileMap.tileWidth) - 30)
               {
                  // The last stage switches to state 12 and sets stage to 9 directly, without
                  // filling prevStage, nextStage or mapUnlocked.
                  GameCanvas.changeState((byte) 12);
                  stage = 9;
               }

               break;
            }
         }

         return;
      }
   }

   public void updateCollisions()
   {
      // Called from paint, not update. checkStageTrigger runs last, so when it replaces enemies
      // with a boss, the checks above act on the new array only from the next paint.
      this.checkEnemyAggro();
      this.checkZoneTriggers();
      this.checkPlayerHits();
      this.checkEnemyDamage();
      this.checkBossHits();
      this.targetEnemy();
      this.checkStageTrigger();
   }

   public void checkEnemyDamage()
   {
      if (enemies != null)
      {
         int count = enemies.length;
         for (int index = 0; index < count; index++)
         {
            // Applies to living enemies outside states 13 and 15, of types other than 2, 5, 6 and
            // 7, whose box overlaps a rectangle built from the camera and view size. While the
            // player is in state 20, each such enemy gets ready = false and effectTimer =
            // player.nextState. updateEnemies sets ready back to true once effectTimer is 0 or
            // below.
            if (enemies[index].health > 0 && enemies[index].stateKind != 15 && enemies[index].stateKind != 13 && enemies[index].actorType != 5 && enemies[index].actorType != 6 && enemies[index].actorType != 2 && enemies[index].actorType != 7)
            {
               int camX = TileMap.cameraX;
               int camY = TileMap.cameraY;
               int y2 = camY + TileMap.viewHeight;
               int x3 = TileMap.viewWidth;
               if (SpriteRenderer.rectsOverlap(camX, y2, x3, TileMap.viewHeight, enemies[index].posX, enemies[index].posY, enemies[index].width, enemies[index].height))
               {
                  switch(player.stateKind)
                  {
                     case 20 :
                     {
                        enemies[index].ready = false;
                        enemies[index].effectTimer = player.nextState;
                        break;
                     }
                  }

               }

            }

         }

      }

      return;
   }

   public void checkBossHits()
   {
      if (enemies != null)
      {
         int count = enemies.length;
         for (int index = 0; index < count; index++)
         {
            // No health or state filter applies here, and the rectangle is 10 pixels narrower and
            // shorter than the view. In player state 27, each overlapping enemy is set inactive
            // with invulnTimer 10; updateEnemies reactivates it once invulnTimer is 0 or below.
            int camX = TileMap.cameraX;
            int camY = TileMap.cameraY;
            int y2 = camY + TileMap.viewHeight;
            int y3 = TileMap.viewWidth - 10;
            if (SpriteRenderer.rectsOverlap(camX, y2, y3, TileMap.viewHeight - 10, enemies[index].posX, enemies[index].posY, enemies[index].width, enemies[index].height))
            {
               switch(player.stateKind)
               {
                  case 27 :
                  {
                     enemies[index].active = false;
                     enemies[index].invulnTimer = 10;
                     break;
                  }
               }

            }

         }

      }

      return;
   }

   public void targetEnemy()
   {
      if (enemies != null)
      {
         int count = enemies.length;
         for (int index = 0; index < count; index++)
         {
            // Only type 5 is excluded by type here, and the same shrunken view rectangle as
            // checkBossHits is used.
            if (enemies[index].health > 0 && enemies[index].stateKind != 15 && enemies[index].stateKind != 13 && enemies[index].actorType != 5)
            {
               int camX = TileMap.cameraX;
               int camY = TileMap.cameraY;
               int y2 = camY + TileMap.viewHeight;
               int y3 = TileMap.viewWidth - 10;
               if (SpriteRenderer.rectsOverlap(camX, y2, y3, TileMap.viewHeight - 10, enemies[index].posX, enemies[index].posY, enemies[index].width, enemies[index].height))
               {
                  switch(player.stateKind)
                  {
                     case 33 :
                     {
                        // In state 33 the last matching enemy in array order wins the target. The
                        // player is placed 20 pixels behind the enemy if that side is walkable,
                        // climbable and not a slope, or 40 pixels in front otherwise.
                        targetIndex = index;
                        if (enemies[targetIndex].facingLeft)
                        {
                           // Facing left, the probes test 24 and 20 pixels past the enemy's right
                           // edge, plus the edge itself, at both feet and head. For example, posX
                           // 500 and width 30 give targetX 550 when every probe passes; otherwise
                           // targetX is 460 with the player facing the other way.
                           if (viewport.isWalkable(enemies[targetIndex].posX + enemies[targetIndex].width + 24, enemies[targetIndex].posY) && viewport.isWalkable(enemies[targetIndex].posX + enemies[targetIndex].width + 24, enemies[targetIndex].posY - enemies[targetIndex].height) && !viewport.isSlopeB(enemies[targetIndex].posX + enemies[targetIndex].width + 20, enemies[targetIndex].posY) && !viewport.isSlopeB(enemies[targetIndex].posX + enemies[targetIndex].width + 20, enemies[targetIndex].posY - enemies[targetIndex].height) && viewport.isClimbable(enemies[targetIndex].posX + enemies[targetIndex].width, enemies[targetIndex].posY) && viewport.isClimbable(enemies[targetIndex].posX + enemies[targetIndex].width, enemies[targetIndex].posY - enemies[targetIndex].height))
                           {
                              targetX = enemies[targetIndex].posX + enemies[targetIndex].width + 20;
                              targetFacing = enemies[targetIndex].facingLeft;
                           }
                           else
                           {
                              targetFacing = !enemies[targetIndex].facingLeft;
                              targetX = enemies[targetIndex].posX - 40;
                           }

                        }
                        else if (viewport.isWalkable(enemies[targetIndex].posX - 36, enemies[targetIndex].posY) && viewport.isWalkable(enemies[targetIndex].posX - 36, enemies[targetIndex].posY - enemies[targetIndex].height) && !viewport.isSlopeA(enemies[targetIndex].posX - 36, enemies[targetIndex].posY) && !viewport.isSlopeA(enemies[targetIndex].posX - 36, enemies[targetIndex].posY - enemies[targetIndex].height) && viewport.isClimbable(enemies[targetIndex].posX - 24, enemies[targetIndex].posY) && viewport.isClimbable(enemies[targetIndex].posX - 24, enemies[targetIndex].posY - enemies[targetIndex].height))
                        {
                           // Facing right, the probes sit 36 and 24 pixels left of posX, and the
                           // player goes 40 pixels left. When a probe fails, the player goes 20
                           // pixels past the right edge instead: posX 500 and width 30 give 460 or
                           // 550.
                           targetX = enemies[targetIndex].posX - 40;
                           targetFacing = enemies[targetIndex].facingLeft;
                        }
                        else
                        {
                           targetFacing = !enemies[targetIndex].facingLeft;
                           targetX = enemies[targetIndex].posX + enemies[targetIndex].width + 20;
                        }

                        // targetY copies the enemy's posY whichever side is chosen.
                        targetY = enemies[targetIndex].posY;
                        break;
                     }
                  }

               }

            }

         }

      }

      return;
   }

   public void checkZoneTriggers()
   {
      if (enemies != null)
      {
         int count = enemies.length;
         for (int index = 0; index < count; index++)
         {
            // Living enemies outside states 12, 13 and 15 are tested against every zone, with the
            // enemy box lowered by 10 pixels.
            if (enemies[index].health > 0 && enemies[index].stateKind != 12 && enemies[index].stateKind != 15 && enemies[index].stateKind != 13)
            {
               for (int zoneIndex = 0; zoneIndex < hitZones.size(); zoneIndex++)
               {
                  int[] zone = (int[]) hitZones.elementAt(zoneIndex);
                  if (SpriteRenderer.rectsOverlap(zone[0], zone[1], zone[6], zone[7], enemies[index].posX, enemies[index].posY + 10, enemies[index].width, enemies[index].height))
                  {
                     // Zone kind picks the hit code: kind 0 gives code 4, kind 1 code 5, kind 2
                     // code 6, kinds 3, 8 and 9 code 1, and kind 4 code 3. Kinds 5 to 7 do nothing
                     // here. The zone is not removed, so it is tested again on each later call
                     // while it still overlaps.
                     switch(zone[2])
                     {
                        case 0 :
                        {
                           enemies[index].hitByPlayer(4, false);
                           break;
                        }
                        case 1 :
                        {
                           enemies[index].hitByPlayer(5, false);
                           break;
                        }
                        case 2 :
                        {
                           enemies[index].hitByPlayer(6, false);
                           break;
                        }
                        case 8 :
                        case 9 :
                        case 3 :
                        {
                           enemies[index].hitByPlayer(1, false);
                           break;
                        }
                        case 4 :
                        {
                           enemies[index].hitByPlayer(3, false);
                           break;
                        }
                     }

                  }

               }

            }

         }

      }

      return;
   }

   private void checkEnemyAggro()
   {
      if (enemies != null)
      {
         int count = enemies.length;
         for (int index = 0; index < count; index++)
         {
            // For each living enemy outside states 12, 13 and 15, at most one outcome applies,
            // tried in this order: the player's strike box hits it, the enemy's strike box hits
            // the player, or the two padded bodies touch.
            if (enemies[index].health > 0 && enemies[index].stateKind != 12 && enemies[index].stateKind != 15 && enemies[index].stateKind != 13)
            {
               if (this.threatens(enemies[index]))
               {
                  enemies[index].engaged = true;
                  // The second argument to hitByPlayer is true only for player frames 22, 7 and
                  // 33.
                  if (player.frameIndex2 == 22 || player.frameIndex2 == 7 || player.frameIndex2 == 33)
                  {
                     enemies[index].hitByPlayer(0, true);
                  }
                  else
                  {
                     enemies[index].hitByPlayer(0, false);
                  }

               }
               else if (this.isNearPlayer(enemies[index]))
               {
                  player.hitByEnemy(0, enemies[index].attackPower, player.defense);
               }
               else if (SpriteRenderer.rectsOverlap(player.drawX + (player.facingLeft ? -player.frameTimer : -player.frameCount), player.drawY + 10, player.width + player.frameCount + player.frameTimer, player.height, enemies[index].drawX + (enemies[index].facingLeft ? -enemies[index].frameTimer : -enemies[index].frameCount), enemies[index].drawY + 10, enemies[index].width + enemies[index].frameCount + enemies[index].frameTimer, enemies[index].height))
               {
                  // Body boxes start at drawX minus frameTimer when facing left, or minus
                  // frameCount when facing right, are widened by both and lowered by 10. For
                  // example, drawX 100 facing right with frameCount 4, frameTimer 6 and width 20
                  // gives x 96 and width 30. On contact, player state 21 hits the enemy with code
                  // 2, and enemy state 32 hurts the player with code 3.
                  if (player.stateKind == 21)
                  {
                     enemies[index].hitByPlayer(2, false);
                     enemies[index].engaged = true;
                  }
                  else if (enemies[index].stateKind == 32)
                  {
                     player.hitByEnemy(3, enemies[index].attackPower, player.defense);
                  }

               }

            }

         }

      }

      return;
   }

   public boolean threatens(Actor other)
   {
      // Four parallel tables: a player frame (frameIndex2), the strike-box offset facing right,
      // the offset facing left, and the strike width. Only entries whose frame equals the current
      // one are tested. For example, frame 24 facing right places a 17-pixel box 19 pixels right
      // of the padded body's left edge and tests it against the other actor's padded body. Neither
      // box gets the 10-pixel lowering used elsewhere.
      byte[] xs = {24, 19, 22, 7, 33};
      byte[] offsetsRight = {19, 19, 18, 14, 29};
      byte[] offsetsLeft = {0, 0, 0, 0, 0};
      byte[] widths = {17, 16, 12, 19, 10};
      for (int index = 0; index < xs.length; index++)
      {
         if (player.frameIndex2 == xs[index] && SpriteRenderer.rectsOverlap(player.drawX + (player.facingLeft ? -player.frameTimer : -player.frameCount) + (player.facingLeft ? offsetsLeft[index] : offsetsRight[index]), player.drawY, widths[index], player.height, other.drawX + (other.facingLeft ? -other.frameTimer : -other.frameCount), other.drawY, other.width + other.frameCount + other.frameTimer, other.height))
         {
            return true;
         }

      }

      return false;
   }

   public boolean isNearPlayer(Actor other)
   {
      byte[] xs = null;
      byte[] offsetsRight = null;
      byte[] offsetsLeft = null;
      byte[] widths = null;
      // Types 5 and 6 have no strike frames: they hurt only when their padded body touches the
      // player's while in state 8. Other types get per-type tables in the same layout as
      // threatens, keyed on the enemy's frameIndex2.
      if (other.actorType != 5 && other.actorType != 6)
      {
         switch (other.actorType)
         {
            case 1 :
            {
               xs = new byte[] {11, 12};
               offsetsRight = new byte[] {2, 27};
               offsetsLeft = new byte[] {0, 0};
               widths = new byte[] {40, 15};
               break;
            }
            case 2 :
            {
               xs = new byte[] {6, 5};
               offsetsRight = new byte[] {0, 36};
               offsetsLeft = new byte[] {0, 0};
               widths = new byte[] {48, 12};
               break;
            }
            case 3 :
            {
               xs = new byte[] {8};
               offsetsRight = new byte[] {32};
               offsetsLeft = new byte[] {0};
               widths = new byte[] {17};
               break;
            }
            case 4 :
            {
               xs = new byte[] {4};
               offsetsRight = new byte[] {23};
               offsetsLeft = new byte[] {0};
               widths = new byte[] {11};
               break;
            }
            case 7 :
            {
               xs = new byte[] {15};
               offsetsRight = new byte[] {22};
               offsetsLeft = new byte[] {0};
               widths = new byte[] {28};
               break;
            }
            case 9 :
            {
               xs = new byte[] {};
               offsetsRight = new byte[] {24, 24};
               offsetsLeft = new byte[] {0, 0};
               widths = new byte[] {18, 14};
               break;
            }
            case 8 :
            {
               xs = new byte[] {9, 10};
               offsetsRight = new byte[] {21, 28};
               offsetsLeft = new byte[] {0, 0};
               widths = new byte[] {22, 24};
               break;
            }
         }

      }
      else
      {
         if (!SpriteRenderer.rectsOverlap(player.drawX + (player.facingLeft ? -player.frameTimer : -player.frameCount), player.drawY + 10, player.width + player.frameCount + player.frameTimer, player.height, other.drawX + (other.facingLeft ? -other.frameTimer : -other.frameCount), other.drawY + 10, other.width + other.frameCount + other.frameTimer, other.height))
         {
            return false;
         }

         if (other.stateKind == 8)
         {
            return true;
         }

         return false;
      }

      // The strike offset follows the enemy's facing. For example, type 3 on frame 8 facing right
      // is a 17-pixel box 32 pixels into its padded body, tested against the player's padded body,
      // with both lowered by 10.
      for (int index = 0; index < xs.length; index++)
      {
         if (other.frameIndex2 == xs[index] && SpriteRenderer.rectsOverlap(other.drawX + (other.facingLeft ? -other.frameTimer : -other.frameCount) + (other.facingLeft ? offsetsLeft[index] : offsetsRight[index]), other.drawY + 10, widths[index], other.height, player.drawX + (player.facingLeft ? -player.frameTimer : -player.frameCount), player.drawY + 10, player.width + player.frameCount + player.frameTimer, player.height))
         {
            return true;
         }

      }

      return false;
   }

   private void checkPlayerHits()
   {
      // Walks from the end. Nothing is removed here, so a shot that keeps overlapping is tested
      // again on each paint. The player box is lowered by 10 and its height adjusted by
      // frameOffset and frameAdjust. Shot kinds 5 and 6 pass hit code 1 and kind 7 passes code 2,
      // both using enemies[0]'s attackPower; other kinds are ignored.
      for (int index = enemyShots.size() - 1; index >= 0; index--)
      {
         int[] shot = (int[]) enemyShots.elementAt(index);
         // Only the boss fires these shots, and in its arena it is enemies[0].
         if (SpriteRenderer.rectsOverlap(player.posX, player.posY + 10, player.width, player.height - 2 + player.frameOffset + player.frameAdjust, shot[0], shot[1], shot[6], shot[7]))
         {
            switch(shot[2])
            {
               case 6 :
               case 5 :
               {
                  player.hitByEnemy(1, enemies[0].attackPower, player.defense);
                  break;
               }
               case 7 :
               {
                  player.hitByEnemy(2, enemies[0].attackPower, player.defense);
                  break;
               }
            }

         }

      }

      return;
   }

   public void paint(Graphics g, boolean resized)
   {
      // The Graphics origin moves by minus the camera, so everything after this draws in world
      // coordinates; that is why the HUD adds cameraX and cameraY back.
      ++frameCount;
      int shiftX = -TileMap.cameraX;
      g.translate(shiftX, -TileMap.cameraY);
      // The map, HUD and skill icon are skipped while the intro or menu is showing. The boss bar
      // appears only while the boss arena's camera bound is active.
      if (!showMenu && !showIntro)
      {
         viewport.render(g);
         int hudX = TileMap.cameraX + 2;
         this.drawHud(g, hudX, TileMap.cameraY + 2);
         if (viewport.useMinBound)
         {
            this.drawBossHud(g, TileMap.cameraX + 160, TileMap.cameraY + 2);
         }
         this.drawBackground();
      }

      g.setColor(0);
      int fillX = TileMap.cameraX;
      g.fillRect(fillX, TileMap.cameraY, 240, 320);
      player.draw();
      this.drawEnemies(g);
      // From here on, paint also changes game state: shot and zone records animate and cull,
      // collisions resolve, triggers fire and one-shot effects step, once per painted frame.
      this.updateEffects(enemyShots);
      this.updateEffects(hitZones);
      this.updateCollisions();
      this.spawnWave();
      this.drawEffectQueue(g);
   }

   private void drawHud(Graphics g, int offsetX, int offsetY)
   {
      // Draws row 0 as the frame, then three bars cut from image 24 at source y 54, 52 and 62,
      // which are 40, 35 and 25 pixels wide at their full value.
      SpriteRenderer.addSpriteBytes(24, offsetX, offsetY, hudSprites[0], 20, (byte) 0, 100);
      // Bar widths scale to their sprite widths. For example, with health 30 and maxHealth 120, 40*30/120
      // gives 10 pixels. A maxHealth, maxMana or nextLevelExperience of 0 throws.
      hpBarWidth = 40 * player.health / player.maxHealth;
      SpriteRenderer.addSpriteRegion(24, offsetX + 27, offsetY + 2, 0, 54, hpBarWidth, 4, 16 | 4, (byte) 0, 103);
      mpBarWidth = 35 * player.mana / player.maxMana;
      SpriteRenderer.addSpriteRegion(24, offsetX + 26, offsetY + 13, 0, 52, mpBarWidth, 2, 16 | 4, (byte) 0, 103);
      expBarWidth = 25 * player.experience / player.nextLevelExperience;
      SpriteRenderer.addSpriteRegion(24, offsetX + 24, offsetY + 20, 0, 62, expBarWidth, 1, 16 | 4, (byte) 0, 103);
      // Below 10, a 0 digit is drawn first and the value 6 pixels to its right, so 7 shows as 0
      // followed by 7.
      if (player.skillPoints < 10)
      {
         GameCanvas.drawDigits((byte) 49, 0, offsetX + 18, offsetY + 24, 6, 20, 103);
         GameCanvas.drawDigits((byte) 49, player.skillPoints, offsetX + 18 + 6, offsetY + 24, 6, 20, 103);
      }
      else
      {
         GameCanvas.drawDigits((byte) 49, player.skillPoints, offsetX + 18, offsetY + 24, 6, 20, 103);
      }

   }

   private void drawBossHud(Graphics g, int offsetX, int offsetY)
   {
      SpriteRenderer.addSpriteBytes(24, offsetX, offsetY, hudSprites[5], 20, (byte) 0, 100);
      // Scales enemies[0] health to a 50-pixel bar: for example, 90 of 180 gives 25 pixels. This
      // overwrites the player's hpBarWidth computed earlier in the same paint. It relies on the
      // boss being at index 0, which checkStageTrigger sets up together with useMinBound.
      hpBarWidth = 50 * enemies[0].health / enemies[0].maxHealth;
      SpriteRenderer.addSpriteRegion(24, offsetX + 8, offsetY + 2, 0, 54, hpBarWidth, 4, 16 | 4, (byte) 0, 103);
   }

   private void drawBackground()
   {
      // selectedSkill 0 to 6 picks icon 1, 16, 4, 2, 3, 19 or 12, drawn 5 pixels from the left and
      // 25 above the view bottom; other values draw no skill icon. Icon 20 is then drawn at the
      // same spot on every call.
      switch (player.selectedSkill)
      {
         case 0 :
         {
            int iconX = TileMap.cameraX + 5;
            int baseY = TileMap.cameraY;
            painter.drawSkillIcon(iconX, baseY + TileMap.viewHeight - 25, 1, 100);
            break;
         }
         case 1 :
         {
            int iconX = TileMap.cameraX + 5;
            int baseY = TileMap.cameraY;
            painter.drawSkillIcon(iconX, baseY + TileMap.viewHeight - 25, 16, 100);
            break;
         }
         case 2 :
         {
            int iconX = TileMap.cameraX + 5;
            int baseY = TileMap.cameraY;
            painter.drawSkillIcon(iconX, baseY + TileMap.viewHeight - 25, 4, 100);
            break;
         }
         case 3 :
         {
            int iconX = TileMap.cameraX + 5;
            int baseY = TileMap.cameraY;
            painter.drawSkillIcon(iconX, baseY + TileMap.viewHeight - 25, 2, 100);
            break;
         }
         case 4 :
         {
            int iconX = TileMap.cameraX + 5;
            int baseY = TileMap.cameraY;
            painter.drawSkillIcon(iconX, baseY + TileMap.viewHeight - 25, 3, 100);
            break;
         }
         case 5 :
         {
            int iconX = TileMap.cameraX + 5;
            int baseY = TileMap.cameraY;
            painter.drawSkillIcon(iconX, baseY + TileMap.viewHeight - 25, 19, 100);
            break;
         }
         case 6 :
         {
            int iconX = TileMap.cameraX + 5;
            int baseY = TileMap.cameraY;
            painter.drawSkillIcon(iconX, baseY + TileMap.viewHeight - 25, 12, 100);
            break;
         }
      }

      int frameX = TileMap.cameraX + 5;
      int frameY = TileMap.cameraY;
      painter.drawSkillIcon(frameX, frameY + TileMap.viewHeight - 25, 20, 100);
   }

   public void drawEnemies(Graphics g)
   {
      if (enemies == null)
      {
         System.out.println("enemy = NULL !!!");
         return;
      }

      for (int index = 0; index < enemies.length; index++)
      {
         // Null entries and enemies in state 15 are skipped; state 15 is also excluded from the
         // collision checks.
         if (enemies[index] != null && enemies[index].stateKind != 15)
         {
            enemies[index].draw();
         }

      }

   }

   public void emptyDraw(int type, int x, int y, byte frame, boolean flip)
   {
   }

   public static void drawEffectRecords(Graphics g)
   {
      Object slot1 = null;
      int slotValue1 = 0;
      Object slot2 = null;
      int slotValue2 = 0;
      for (int index = 0; index < effectQueue.size(); index++)
      {
         int[] entry = (int[]) effectQueue.elementAt(index);
         GameCanvas.noop(entry[2], entry[0], entry[1], 19);
      }

   }

   public void drawWeapon(int x, int y, int frame, boolean flip)
   {
      // frame indexes an 11-row table of source rectangles in image 26, so only 0 to 10 are valid.
      // A larger value throws ArrayIndexOutOfBoundsException.
      SpriteRenderer.addSpriteShorts(26, x, y, (new short[][] {{0, 0, 48, 30}, {47, 0, 48, 50}, {142, 36, 57, 30}, {141, 0, 57, 35}, {0, 35, 43, 52}, {42, 50, 49, 31}, {95, 0, 46, 50}, {153, 64, 46, 57}, {107, 77, 45, 40}, {55, 86, 54, 23}, {4, 89, 51, 28}})[frame], 36, flip ? (byte) 1 : (byte) 0, 50);
   }

   public void drawSpear(int x, int y, int frame, boolean flip)
   {
      // Five rectangles in image 27; updateEffects kind 4 passes only frames 0 to 4.
      SpriteRenderer.addSpriteShorts(27, x, y, (new short[][] {{20, 1, 41, 12}, {67, 1, 50, 21}, {126, 1, 62, 42}, {10, 33, 59, 38}, {72, 26, 45, 45}})[frame], 36, flip ? (byte) 1 : (byte) 0, 50);
   }

   public short[] spriteSizeOne(int frame)
   {
      // Returns {width, height} for a drawWave frame. Frames 2, 4, 8, 10 and 14 are 53 by 51, the
      // other listed frames 51 by 53, and unlisted frames 0 by 0. updateEffects kind 7 stores the
      // result as the record's hit box.
      int width = 0;
      int height = 0;
      short[] size = new short[2];
      switch (frame)
      {
         case 0 :
         {
            width = 51;
            height = 53;
            break;
         }
         case 1 :
         {
            width = 51;
            height = 53;
            break;
         }
         case 2 :
         {
            width = 53;
            height = 51;
            break;
         }
         case 3 :
         {
            width = 51;
            height = 53;
            break;
         }
         case 4 :
         {
            width = 53;
            height = 51;
            break;
         }
         case 5 :
         {
            width = 51;
            height = 53;
            break;
         }
         case 6 :
         {
            width = 51;
            height = 53;
            break;
         }
         case 7 :
         {
            width = 51;
            height = 53;
            break;
         }
         case 8 :
         {
            width = 53;
            height = 51;
            break;
         }
         case 9 :
         {
            width = 51;
            height = 53;
            break;
         }
         case 10 :
         {
            width = 53;
            height = 51;
            break;
         }
         case 11 :
         {
            width = 51;
            height = 53;
            break;
         }
         case 12 :
         {
            width = 51;
            height = 53;
            break;
         }
         case 13 :
         {
            width = 51;
            height = 53;
            break;
         }
         case 14 :
         {
            width = 53;
            height = 51;
            break;
         }
         case 15 :
         {
            width = 51;
            height = 53;
            break;
         }
      }

      size[0] = (short) width;
      size[1] = (short) height;
      return size;
   }

   public short[] spriteSizeTwo(int frame)
   {
      int width = 0;
      int height = 0;
      short[] size = new short[2];
      switch (frame)
      {
         case 0 :
         {
            width = 39;
            height = 54;
            break;
         }
         case 1 :
         {
            width = 40;
            height = 53;
            break;
         }
         case 2 :
         {
            width = 39;
            height = 54;
            break;
         }
      }

      size[0] = (short) width;
      size[1] = (short) height;
      return size;
   }

   public short[] spriteSizeThree(int frame)
   {
      // Sizes for drawSlash frames. Frames 3 to 5 and any unlisted value, including the -1 used
      // for hidden steps in kind 5, give 0 by 0, so those steps carry a zero-size hit box.
      int width = 0;
      int height = 0;
      short[] size = new short[2];
      switch (frame)
      {
         case 0 :
         {
            width = 32;
            height = 32;
            break;
         }
         case 1 :
         {
            width = 23;
            height = 32;
            break;
         }
         case 2 :
         {
            width = 33;
            height = 32;
            break;
         }
         case 3 :
         {
            width = 0;
            height = 0;
            break;
         }
         case 4 :
         {
            width = 0;
            height = 0;
            break;
         }
         case 5 :
         {
            width = 0;
            height = 0;
            break;
         }
         case 6 :
         {
            width = 39;
            height = 54;
            break;
         }
      }

      size[0] = (short) width;
      size[1] = (short) height;
      return size;
   }

   public short[] spriteSizeFour(int frame)
   {
      // Sizes for drawSpear frames; updateEffects kind 4 reads entries 0 to 4. For example, frame
      // 2 gives 62 by 42.
      int width = 0;
      int height = 0;
      short[] size = new short[2];
      switch (frame)
      {
         case 0 :
         {
            width = 41;
            height = 12;
            break;
         }
         case 1 :
         {
            width = 50;
            height = 21;
            break;
         }
         case 2 :
         {
            width = 62;
            height = 42;
            break;
         }
         case 3 :
         {
            width = 59;
            height = 38;
            break;
         }
         case 4 :
         {
            width = 62;
            height = 42;
            break;
         }
         case 5 :
         {
            width = 59;
            height = 38;
            break;
         }
         case 6 :
         {
            width = 62;
            height = 42;
            break;
         }
         case 7 :
         {
            width = 59;
            height = 38;
            break;
         }
         case 8 :
         {
            width = 62;
            height = 42;
            break;
         }
         case 9 :
         {
            width = 59;
            height = 38;
            break;
         }
         case 10 :
         {
            width = 45;
            height = 45;
            break;
         }
         case 11 :
         {
            width = 45;
            height = 45;
            break;
         }
      }

      size[0] = (short) width;
      size[1] = (short) height;
      return size;
   }

   public void drawShield(int imageId, int x, int y, int frame, boolean flip)
   {
      // The caller picks the image and indexes a 12-row rectangle table by frame; updateEffects
      // passes images 28, 29, 30 and 33, each with its own frame sequence.
      SpriteRenderer.addSpriteShorts(imageId, x, y, (new short[][] {{2, 0, 18, 13}, {23, 0, 18, 14}, {0, 4, 29, 7}, {33, 4, 27, 7}, {0, 0, 32, 16}, {34, 0, 32, 16}, {67, 8, 29, 8}, {97, 10, 22, 6}, {120, 8, 29, 8}, {151, 11, 24, 5}, {1, 0, 8, 8}, {10, 1, 10, 9}})[frame], 36, flip ? (byte) 1 : (byte) 0, 50);
   }

   public void drawFireball(int imageId, int x, int y, int frame, boolean flip)
   {
      // Frame -1 draws nothing, which type 10 in drawEffectQueue uses for hidden layers.
      if (frame != -1)
      {
         SpriteRenderer.addSpriteShorts(imageId, x, y, (new short[][] {{1, 0, 37, 42}, {39, 0, 38, 41}, {81, 0, 37, 40}, {120, 0, 38, 41}, {163, 2, 7, 7}, {160, 9, 7, 7}, {2, 34, 33, 15}, {36, 3, 37, 46}, {76, 0, 43, 49}, {120, 4, 53, 45}, {173, 0, 66, 49}})[frame], 36, flip ? (byte) 1 : (byte) 0, 50);
      }

      return;
   }

   public void drawArrow(int x, int y, int frame, boolean flip)
   {
      // Unlike the other draw helpers, flip true passes mirror byte 0 and false passes 1.
      SpriteRenderer.addSpriteBytes(37, x, y, (new byte[][] {{0, 0, 22, 23}, {23, 0, 25, 25}, {48, 1, 21, 22}, {70, 4, 17, 18}})[frame], 36, flip ? (byte) 0 : (byte) 1, 50);
   }

   public void drawCoins(int x, int y, int frame)
   {
      byte[][] rects = {{0, 0, 34, 14}, {0, 14, 26, 12}, {0, 26, 20, 16}};
      // Frames 1 and 2 draw a mirrored pair, all 4 pixels up: the left piece unflipped 11 pixels
      // left of x, and the right piece flipped 20 or 24 pixels right of x. Frame 0 draws one piece
      // at x, y.
      switch (frame)
      {
         case 2 :
         {
            SpriteRenderer.addSpriteBytes(36, x - 11, y - 4, rects[2], 36, (byte) 0, 50);
            SpriteRenderer.addSpriteBytes(36, x + 24, y - 4, rects[2], 36, (byte) 1, 50);
            break;
         }
         case 1 :
         {
            SpriteRenderer.addSpriteBytes(36, x - 11, y - 4, rects[1], 36, (byte) 0, 50);
            SpriteRenderer.addSpriteBytes(36, x + 20, y - 4, rects[1], 36, (byte) 1, 50);
            break;
         }
         case 0 :
         {
            SpriteRenderer.addSpriteBytes(36, x, y, rects[0], 36, (byte) 0, 50);
            break;
         }
      }

   }

   public void drawSlash(int x, int y, int frame, boolean flip)
   {
      // Frame -1, used by updateEffects kind 5 for hidden steps, draws nothing.
      if (frame != -1)
      {
         SpriteRenderer.addSpriteShorts(38, x, y, (new short[][] {{1, 0, 50, 41}, {53, 1, 90, 21}, {145, 0, 33, 32}, {122, 28, 23, 32}, {124, 66, 32, 32}, {2, 44, 39, 54}, {42, 46, 39, 54}, {82, 46, 40, 53}})[frame], 36, flip ? (byte) 1 : (byte) 0, 50);
      }

   }

   public void drawWave(int x, int y, int frame, boolean flip)
   {
      // Four rectangles in image 39; frame -1 draws nothing.
      if (frame != -1)
      {
         SpriteRenderer.addSpriteShorts(39, x, y, (new short[][] {{0, 0, 51, 53}, {51, 0, 53, 51}, {104, 0, 51, 53}, {155, 0, 51, 53}})[frame], 36, flip ? (byte) 1 : (byte) 0, 50);
      }

   }

   public void drawEffectQueue(Graphics g)
   {
      // Steps each effect one frame per paint. Slot 2 counts the step and indexes the per-type
      // tables, and the record is removed once the counter reaches the table length.
      for (int index = 0; index < effects.size(); index++)
      {
         int[] r = (int[]) effects.elementAt(index);
         int imageId = -1;
         byte[] frameOrder = null;
         Object slot1 = null;
         Object slot2 = null;
         short[][] rects = null;
         byte[] offsetsY = null;
         byte[] offsetsX = null;
         Object slot3 = null;
         Object slot4 = null;
         Object slot5 = null;
         Object slot6 = null;
         byte[] flippedOffsetsX = null;
         Object slot7 = null;
         // flip is true when facing slot 4 is 0. The shared default branch uses the opposite
         // mapping, mirroring only when slot 4 is non-zero.
         boolean flip = r[4] == 0;
         switch(r[3])
         {
            case 1 :
            {
               byte[] frameSeq = new byte[] {0, 1, 2};
               this.drawCoins(r[0], r[1], frameSeq[r[2]]);
               // Every kind steps back the index after removing, so the next record is not skipped.
               if (++r[2] == frameSeq.length)
               {
                  effects.removeElementAt(index);
                  --index;
               }

               continue;
            }
            case 2 :
            {
               continue;
            }
            case 5 :
            {
               // Type 5 rises 6 pixels per paint and shows slot 6 as digits. Starting from y 200,
               // it is drawn at 194, 188, 182 and 176 and then removed.
               r[1] -= 6;
               GameCanvas.drawDigits((byte) 16, r[6], r[0], r[1], 15, 20, 30);
               if (++r[2] == 4)
               {
                  effects.removeElementAt(index);
                  --index;
               }

               continue;
            }
            case 6 :
            {
               // Type 6 is a nine-step swing drawing weapon frames 0 to 6. The facing picks one of
               // two x tables, while the y steps are shared.
               byte[] stepX;
               if (flip)
               {
                  stepX = new byte[] {-12, -10, -14, -14, -30, -30, -28, -28, -18};
               }
               else
               {
                  stepX = new byte[] {-10, -18, -14, -14, 8, 8, 0, 0, 0};
               }

               byte[] stepY = new byte[] {12, 12, 12, 12, 12, 8, 5, 5, 12};
               byte[] frameSeq = new byte[] {0, 1, 2, 2, 3, 4, 5, 5, 6};
               // The += writes the offset back into player.drawX and drawY, so each step moves the
               // player's hit point and the offsets add up over the sequence instead of being
               // taken from a fixed origin.
               this.drawWeapon(player.drawX += stepX[r[2]], player.drawY += stepY[r[2]], frameSeq[r[2]], flip);
               if (++r[2] == frameSeq.length)
               {
                  effects.removeElementAt(index);
                  --index;
               }

               continue;
            }
            case 7 :
            {
               // Type 7 is a five-step variant using weapon frames 7, 8 and 10.
               byte[] stepX;
               if (flip)
               {
                  stepX = new byte[] {-8, -8, -14, -14, -14};
               }
               else
               {
                  stepX = new byte[] {-4, -12, -20, -16, -16};
               }

               byte[] stepY = new byte[] {14, 12, 8, 12, 12};
               byte[] frameSeq = new byte[] {7, 8, 10, 10, 10};
               this.drawWeapon(player.drawX += stepX[r[2]], player.drawY += stepY[r[2]], frameSeq[r[2]], flip);
               if (++r[2] == frameSeq.length)
               {
                  effects.removeElementAt(index);
                  --index;
               }

               continue;
            }
            case 9 :
            {
               // Type 9 draws five polygon frames from the shanguang tables on image 19. Those
               // tables are loaded in changeState step 3, so this type needs that step to have
               // run.
               byte[] stepX;
               if (flip)
               {
                  stepX = new byte[] {-50, -40, -50, -66, -60};
               }
               else
               {
                  stepX = new byte[] {-24, -10, 0, -62, -42};
               }

               byte[] stepY = new byte[] {8, 26, 4, 40, 44};
               byte[] frameSeq = new byte[] {0, 1, 2, 3, 4};
               SpriteRenderer.drawPolygon( (byte) 19, player.drawX += stepX[r[2]], player.drawY += stepY[r[2]], flip, shanguangClips, shanguangFrames[frameSeq[r[2]]], 20);
               if (++r[2] == frameSeq.length)
               {
                  effects.removeElementAt(index);
                  --index;
               }

               continue;
            }
            case 10 :
            {
               // Type 10 runs 15 steps, layering three fireball sprites from images 31 and 32. The
               // second layer shows during steps 0 to 4 and 11 to 14, the first during steps 2 to
               // 10, and the third during steps 5 to 10.
               byte[] firstStepX;
               byte[] secondStepX;
               byte[] thirdStepX;
               if (flip)
               {
                  firstStepX = new byte[] {0, 0, -5, -5, -5, -5, -5, -5, -5, -5, -5, 0, 0, 0, 0};
                  secondStepX = new byte[] {-5, -5, -2, -8, -15, 0, 0, 0, 0, 0, 0, -5, -8, -12, -17};
                  thirdStepX = new byte[] {0, 0, 0, 0, 0, -5, -10, -10, -10, -10, -10, 0, 0, 0, 0};
               }
               else
               {
                  firstStepX = new byte[] {0, 0, -10, -10, -10, -10, -10, -10, -10, -10, -10, 0, 0, 0, 0};
                  secondStepX = new byte[] {-8, -8, -5, 0, -10, 0, 0, 0, 0, 0, 0, -8, -10, -10, -15};
                  thirdStepX = new byte[] {0, 0, 0, 0, 0, 30, 35, 35, 35, 35, 35, 0, 0, 0, 0};
               }

               byte[] firstStepY = new byte[] {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
               byte[] secondStepY = new byte[] {3, 3, 3, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0};
               byte[] thirdStepY = new byte[] {0, 0, 0, 0, 0, -32, -32, -32, -32, -32, -32, 0, 0, 0, 0};
               byte[] firstFrames = new byte[] {-1, -1, 0, 1, 2, 3, 3, 3, 3, 3, 3, -1, -1, -1, -1};
               byte[] secondFrames = new byte[] {6, 7, 8, 9, 10, -1, -1, -1, -1, -1, -1, 7, 8, 9, 10};
               byte[] thirdFrames = new byte[] {-1, -1, -1, -1, -1, 4, 5, 4, 5, 4, 5, -1, -1, -1, -1};
               // The three fireball layers run one after another on player.drawX/drawY, so the
               // second and third start from where the previous += left the point. A -1 frame
               // skips drawing but the offset still applies.
               this.drawFireball(31, player.drawX += firstStepX[r[2]], player.drawY += firstStepY[r[2]], firstFrames[r[2]], flip);
               this.drawFireball(32, player.drawX += secondStepX[r[2]], player.drawY += secondStepY[r[2]], secondFrames[r[2]], flip);
               this.drawFireball(31, player.drawX += thirdStepX[r[2]], player.drawY += thirdStepY[r[2]], thirdFrames[r[2]], flip);
               if (++r[2] == firstFrames.length)
               {
                  effects.removeElementAt(index);
                  --index;
               }

               continue;
            }
            case 11 :
            {
               // Type 11 applies its offsets to the record's own position without storing them,
               // and the arrow frame is the step itself, 0 to 3.
               byte[] stepX;
               if (flip)
               {
                  stepX = new byte[] {0, -2, -3, 7};
               }
               else
               {
                  stepX = new byte[] {0, 0, -3, -10};
               }

               byte[] stepY = new byte[] {0, 0, -5, -12};
               byte[] frameSeq = new byte[] {0, 1, 2, 3};
               this.drawArrow(r[0] + stepX[r[2]], r[1] + stepY[r[2]], r[2], flip);
               if (++r[2] == frameSeq.length)
               {
                  effects.removeElementAt(index);
                  --index;
               }

               continue;
            }
            case 12 :
            {
               // Type 12 draws each of six rectangles from image 35 twice, once unflipped and once
               // flipped one pixel to the left, forming a mirrored pair; its y steps are all 0.
               short[][] rectTable = new short[][] {{113, 35, 18, 17}, {110, 0, 21, 34}, {49, 0, 31, 54}, {80, 0, 30, 51}, {29, 0, 20, 56}, {0, 0, 29, 66}};
               byte[] frameSeq = {0, 1, 2, 3, 4, 5};
               byte[] stepY = {0, 0, 0, 0, 0, 0};
               SpriteRenderer.addSpriteShorts(35, r[0], r[1] + stepY[r[2]], rectTable[frameSeq[r[2]]], 36 + 4, (byte) 0, 20);
               SpriteRenderer.addSpriteShorts(35, r[0] - 1, r[1] + stepY[r[2]], rectTable[frameSeq[r[2]]], 36, (byte) 1, 20);
               if (++r[2] == frameSeq.length)
               {
                  effects.removeElementAt(index);
                  --index;
               }

               continue;
            }
            case 13 :
            {
               // Type 13 adds its steps into the record's own slots 0 and 1, so they accumulate
               // from the spawn point. With slot 4 non-zero and x 100, x becomes 64 on the first
               // paint and 74 on the second.
               byte[] stepX;
               if (flip)
               {
                  stepX = new byte[] {-48, 10, -10, -18, 6};
               }
               else
               {
                  stepX = new byte[] {-36, 10, 15, -64, 22};
               }

               byte[] stepY = new byte[] {20, 22, -24, 36, 2};
               byte[] frameSeq = new byte[] {0, 1, 2, 3, 4};
               r[0] += stepX[r[2]];
               r[1] += stepY[r[2]];
               SpriteRenderer.drawPolygon( (byte) 19, r[0], r[1], flip, shanguangClips, shanguangFrames[frameSeq[r[2]]], 20);
               if (++r[2] == frameSeq.length)
               {
                  effects.removeElementAt(index);
                  --index;
               }

               continue;
            }
            case 15 :
            {
               // Type 15 sets three 32 by 32 frames from image 55 with zero offsets, then reaches
               // the shared drawing code.
               rects = new short[][] {{0, 0, 32, 32}, {32, 0, 32, 32}, {64, 0, 32, 32}};
               frameOrder = new byte[] {0, 1, 2};
               offsetsX = new byte[] {0, 0, 0};
               flippedOffsetsX = new byte[] {0, 0, 0};
               offsetsY = new byte[] {0, 0, 0};
               imageId = 55;
            }
            // falls through to the shared drawing below
            default:
            {
               // Slot 4 chooses the x offset table, and the step indexes frameOrder to pick the
               // rectangle.
               SpriteRenderer.addSpriteShorts(imageId, r[0] + (r[4] == 0 ? offsetsX[r[2]] : flippedOffsetsX[r[2]]), r[1] + offsetsY[r[2]], rects[frameOrder[r[2]]], 32 | 4, r[4] == 0 ? (byte) 0 : (byte) 1, 50);
               if (++r[2] == frameOrder.length)
               {
                  effects.removeElementAt(index);
                  --index;
               }

               continue;
            }
            case 16 :
            {
               // Type 16 draws from image 56 relative to player.drawX and drawY without writing
               // back. The step indexes the rectangle and offset tables directly, and the
               // four-entry frameSeq only sets the length, so steps 0 to 3 run.
               short[][] rectTable = new short[][] {{0, 0, 25, 34}, {25, 0, 40, 53}, {65, 0, 51, 60}, {116, 0, 25, 58}, {0, 53, 60, 60}, {60, 60, 65, 65}};
               byte[] stepX = new byte[] {0, -15, -36, -39, -39, -41};
               byte[] stepY = new byte[] {0, 7, 9, 9, 11, 12};
               byte[] frameSeq = new byte[] {0, 1, 2, 3};
               SpriteRenderer.addSpriteShorts(56, player.drawX + stepX[r[2]] + 15, player.drawY + stepY[r[2]] + 10, rectTable[r[2]], 36 + 0, (byte) 0, r[2] > 3 ? 18 : 20);
               if (++r[2] == frameSeq.length)
               {
                  effects.removeElementAt(index);
                  --index;
               }

               continue;
            }
         }
      }

   }

   public void updateEffects(Vector items)
   {
      Object slot1 = null;
      Object slot2 = null;
      Object slot3 = null;
      Object slot4 = null;
      Object slot5 = null;
      int spareCount = 0;
      // Walks from the end so that removals do not shift unvisited records. A record counts as on
      // screen while x is at most cameraX + 280, x + width is at least cameraX - 40, and y lies
      // from cameraY - 40 to cameraY + 360. For example, with cameraX 1000, a 30-wide record at x
      // 940 stays, since 970 is not below 960.
      for (int index = items.size() - 1; index >= 0; index--)
      {
         int[] r = (int[]) items.elementAt(index);
         int posX = r[0];
         int rightBound = TileMap.cameraX + 240 + 40;
         if (r[0] <= rightBound)
         {
            posX = r[0] + r[6];
            int leftBound = TileMap.cameraX - 40;
            if (posX >= leftBound)
            {
               posX = r[1];
               int bottomBound = TileMap.cameraY + 320 + 40;
               if (posX <= bottomBound)
               {
                  posX = r[1];
                  int topBound = TileMap.cameraY - 40;
                  if (posX >= topBound)
                  {
                     boolean flip = r[3] == -1;
                     switch(r[2])
                     {
                        // Kinds 0 to 3, 8 and 9 loop their shield frames on slot 8, which
                        // moveEntries advances. For example, kind 2 at step 7 shows frame 6,
                        // because 7 mod 5 is 2 and frameSeq[2] is 6.
                        case 9 :
                        case 3 :
                        case 8 :
                        {
                           byte[] frameSeq = new byte[] {10, 11};
                           this.drawShield(33, r[0], r[1], frameSeq[r[8] % 2], flip);
                           break;
                        }
                        case 2 :
                        {
                           byte[] frameSeq = new byte[] {4, 5, 6, 7, 8};
                           this.drawShield(30, r[0], r[1], frameSeq[r[8] % 5], flip);
                           break;
                        }
                        case 1 :
                        {
                           byte[] frameSeq = new byte[] {2, 3};
                           this.drawShield(29, r[0], r[1], frameSeq[r[8] % 2], flip);
                           break;
                        }
                        case 0 :
                        {
                           byte[] frameSeq = new byte[] {1, 0};
                           this.drawShield(28, r[0], r[1], frameSeq[r[8] % 2], flip);
                           break;
                        }
                        case 7 :
                        {
                           // Kind 7 runs once through 19 steps and removes itself after the last
                           // one. It moves by its step tables and copies the drawn frame's size
                           // into slots 6 and 7 for collision. Slot 8 is advanced here because
                           // moveEntries does not move kind 7.
                           byte[] frameSeq = new byte[] {0, 2, 1, 0, 1, 2, 0, 2, 1, 0, 1, 2, 0, 2, 1, 0, 2, 1, 0};
                           short[] size = this.spriteSizeOne(frameSeq[r[8]]);
                           r[6] = size[0];
                           r[7] = size[1];
                           byte[] stepX;
                           if (flip)
                           {
                              stepX = new byte[] {-20, 0, 0, 0, 0, 0, -36, -36, -36, 24, 84, 24, 84, -36, -36, -36, 0, 0, 0};
                           }
                           else
                           {
                              stepX = new byte[] {-16, 0, 0, 0, 0, 0, 36, 36, 36, -24, -84, -24, -84, 36, 36, 36, 0, 0, 0};
                           }

                           byte[] stepY = new byte[] {-10, 0, 0, 0, 10, 10, 0, 0, 0, -48, -12, 12, 0, 48, 0, 0, 0, 0, 0};
                           r[0] += stepX[r[8]];
                           r[1] += stepY[r[8]];
                           this.drawWave(r[0], r[1], frameSeq[r[8]], flip);
                           if (++r[8] == frameSeq.length)
                           {
                              items.removeElementAt(index);
                           }
                           break;
                        }
                        case 6 :
                        {
                           // Kind 6 cycles three slash frames for as long as it stays on screen,
                           // with slot 8 advanced by moveEntries.
                           byte[] frameSeq = new byte[] {6, 7, 5};
                           short[] size = this.spriteSizeThree(frameSeq[r[8] % 3]);
                           r[6] = size[0];
                           r[7] = size[1];
                           this.drawSlash(r[0], r[1], frameSeq[r[8] % 3], flip);
                           break;
                        }
                        case 5 :
                        {
                           // Kind 5 plays seven steps once. Steps 3 and 4 use -1, drawing nothing
                           // and taking a zero-size box, and only x moves.
                           byte[] frameSeq = new byte[] {4, 3, 2, -1, -1, 1, 5};
                           short[] size = this.spriteSizeThree(frameSeq[r[8]]);
                           r[6] = size[0];
                           r[7] = size[1];
                           byte[] stepX;
                           if (flip)
                           {
                              stepX = new byte[] {-14, 5, -4, 0, 0, -24, -12};
                           }
                           else
                           {
                              stepX = new byte[] {-22, 4, -4, 0, 0, -24, 48};
                           }

                           r[0] += stepX[r[8]];
                           this.drawSlash(r[0], r[1], frameSeq[r[8]], flip);
                           if (++r[8] == frameSeq.length)
                           {
                              items.removeElementAt(index);
                           }
                           break;
                        }
                        case 4 :
                        {
                           // Kind 4 plays twelve spear steps once, shaking between frames 2 and 3
                           // before settling on 4. When not flipped, only the first two steps move
                           // x.
                           byte[] frameSeq = new byte[] {0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 4, 4};
                           short[] size = this.spriteSizeFour(frameSeq[r[8]]);
                           r[6] = size[0];
                           r[7] = size[1];
                           byte[] stepX;
                           if (flip)
                           {
                              stepX = new byte[] {-48, -8, -13, 2, -2, 2, -2, 2, -2, 2, 16, 0};
                           }
                           else
                           {
                              stepX = new byte[] {28, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                           }

                           byte[] stepY = new byte[] {-4, 8, 11, -2, 2, -2, 2, -2, 2, -2, 0, 0};
                           r[0] += stepX[r[8]];
                           r[1] += stepY[r[8]];
                           this.drawSpear(r[0], r[1], frameSeq[r[8]], flip);
                           if (++r[8] == frameSeq.length)
                           {
                              items.removeElementAt(index);
                           }
                        }
                     }

                     continue;
                  }
               }
            }
         }

         // off-screen records are dropped, except kind 7
         if (r[2] != 7)
         {
            items.removeElementAt(index);
         }
      }

   }

   public void drawTiles(int x, int y, int sub, byte[][] details, boolean flip)
   {
      Object region = null;
      switch (sub)
      {
         default:
            return;
      }
   }

   private void drawSpecial(int x, int y, int sub, boolean flip)
   {
   }

   public void updateEnemies()
   {
      if (enemies == null)
      {
      }
      else
      {
         for (int index = 0; index < enemies.length; index++)
         {
            // Restores the flags cleared by checkEnemyDamage and checkBossHits before each enemy's
            // own update, once their timers are 0 or below.
            if (enemies[index].effectTimer <= 0)
            {
               enemies[index].ready = true;
            }

            if (enemies[index].invulnTimer <= 0)
            {
               enemies[index].active = true;
            }

            enemies[index].update();
         }

      }

   }

   public void applyGridFlag(int[][] flags)
   {
      if (flags == null)
      {
         return;
      }
   }

   public byte[][] loadClipData(String filename)
   {
      // Reads /dat/<filename>: a big-endian short count, then four signed bytes per clip. For
      // example, a file starting 00 03 yields three rows from the next 12 bytes. An IOException
      // mid-read prints a trace and returns the rows read so far, with the rest left at zero;
      // other exceptions are swallowed by the outer handler.
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(filename).toString()));
      byte[][] clips = null;
      try
      {
         short count = 0;
         try
         {
            count = stream.readShort();
            clips = new byte[count][4];
            for (int index = 0; index < count; index++)
            {
               clips[index][0] = stream.readByte();
               clips[index][1] = stream.readByte();
               clips[index][2] = stream.readByte();
               clips[index][3] = stream.readByte();
            }

            stream.close();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      catch (Exception ignored)
      {
      }

      return clips;
   }

   public byte[][] loadFrameData(String filename)
   {
      byte count = 0;
      // Format: a signed count byte; then, for each frame, a length byte n followed by 5n bytes;
      // then count pairs of bytes. The pairs are read into a local array, and only the frame rows
      // are returned. For example, count 2 with a first length of 3 gives a 15-byte first row. Any
      // exception, including a count above 127 read as negative, is swallowed, returning null or a
      // partly filled array.
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(filename).toString()));
      Object[] parts = new Object[2];
      byte[][] frames = null;
      try
      {
         count = 0;
         count = stream.readByte();
         frames = new byte[count][];
         for (int index = 0; index < frames.length; index++)
         {
            frames[index] = new byte[stream.readByte() * 5];
            for (int j = 0; j < frames[index].length; j++)
            {
               frames[index][j] = stream.readByte();
            }

         }

         parts[0] = frames;
         byte[][] extra = new byte[count][2];
         for (int index = 0; index < extra.length; index++)
         {
            extra[index][0] = stream.readByte();
            extra[index][1] = stream.readByte();
         }

         parts[1] = extra;
         stream.close();
      }
      catch (Exception ignored)
      {
      }

      return frames;
   }

   public int randomRange(int min, int max)
   {
      // Any bound of 1 or less returns 1, and a max not above min returns max. Otherwise the shift
      // clears the sign bit, so the result lies from min up to max - 1: for example, (5, 10) gives
      // a value mod 5 plus 5, in 5 to 9.
      if (min <= 1 || max <= 1)
      {
         return 1;
      }

      if (max <= min)
      {
         return max;
      }

      return (random.nextInt() >>> 1) % (max - min) + min;
   }

   public int randomInt(int max)
   {
      // The result lies from 0 to max - 1; max 0 throws ArithmeticException.
      return (random.nextInt() >>> 1) % max;
   }

   public static boolean chance(int percent)
   {
      // percent is clamped to 1 to 99, so chance(0) still succeeds 1 time in 100 and chance(100)
      // 99 times in 100.
      if (percent > 99)
      {
         percent = 99;
      }

      if (percent < 1)
      {
         percent = 1;
      }

      return (random.nextInt() >>> 1) % 100 < percent;
   }

   public void loadCharacterAssets(int index)
   {
      // Loads the clip and frame pair for index 1, 2, 5, 6, 7, 8 or 9 the first time it is asked
      // for, keyed on the clip table being null. Index 9 shares the ya tables that changeState
      // step 3 may already have loaded. Other indices load nothing.
      switch (index)
      {
         case 1 :
         {
            if (nanxiaorenClips == null)
            {
               nanxiaorenClips = this.loadClipData("nanxiaorenclip.dat");
               nanxiaorenFrames = this.loadFrameData("nanxiaorenframe.dat");
            }

            break;
         }
         case 2 :
         {
            if (nvxiaorenClips == null)
            {
               nvxiaorenClips = this.loadClipData("nvxiaorenclip.dat");
               nvxiaorenFrames = this.loadFrameData("nvxiaorenframe.dat");
            }
            break;
         }
         case 5 :
         {
            if (wuyaClips == null)
            {
               wuyaClips = this.loadClipData("wuyaclip.dat");
               wuyaFrames = this.loadFrameData("wuyaframe.dat");
            }

            break;
         }
         case 6 :
         {
            if (maochongClips == null)
            {
               maochongClips = this.loadClipData("maochongclip.dat");
               maochongFrames = this.loadFrameData("maochongframe.dat");
            }

            break;
         }
         case 7 :
         {
            if (hongClips == null)
            {
               hongClips = this.loadClipData("hongclip.dat");
               hongFrames = this.loadFrameData("hongframe.dat");
            }

            break;
         }
         case 8 :
         {
            if (dingciClips == null)
            {
               dingciClips = this.loadClipData("dingciclip.dat");
               dingciFrames = this.loadFrameData("dingciframe.dat");
            }

            break;
         }
         case 9 :
         {
            if (yaClips == null)
            {
               yaClips = this.loadClipData("yaclip.dat");
               yaFrames = this.loadFrameData("yaframe.dat");
            }
            break;
         }
      }

   }

   public void loadStage(int stageId)
   {
      // Clears the enemies first, so an unknown stage id leaves enemies null and logs a message;
      // the loops over enemies check for that. Each six-short row becomes one Actor through
      // loadFromArray, in table order, so row 0 becomes enemies[0].
      this.enemies = null;
      this.enemyData = null;
      switch (stageId)
      {
         case 0 :
         {
            this.enemyData = new short[][] {{100, 215, 2, 0, 200, 5}, {230, 215, 1, 0, 200, 6}, {300, 167, 5, 0, 130, 5}, {640, 119, 5, 0, 130, 5}, {1500, 215, 5, 0, 100, 5}, {3250, 143, 5, 0, 130, 5}, {2940, 47, 5, 0, 130, 5}, {440, 215, 4, 0, 200, 6}, {520, 383, 2, 0, 200, 6}, {730, 383, 4, 0, 200, 6}, {840, 383, 3, 0, 200, 6}, {1020, 191, 2, 0, 200, 5}, {1180, 191, 4, 0, 200, 5}, {1340, 383, 1, 0, 200, 5}, {1500, 383, 4, 0, 200, 5}, {1778, 311, 2, 0, 200, 5}, {1900, 239, 4, 0, 200, 5}, {2160, 215, 1, 0, 200, 5}, {2320, 215, 2, 0, 200, 5}, {2450, 287, 4, 0, 200, 5}, {2710, 263, 3, 0, 200, 5}, {2820, 191, 1, 0, 200, 5}, {2580, 383, 3, 0, 200, 5}, {2790, 383, 2, 0, 200, 5}, {3000, 383, 1, 0, 200, 5}, {3210, 383, 3, 0, 200, 5}, {3080, 143, 1, 0, 200, 5}, {3460, 215, 3, 0, 200, 5}, {3610, 287, 3, 0, 200, 6}, {3720, 287, 1, 0, 200, 8}};
            break;
         }
         case 1 :
         {
            this.enemyData = new short[][] {{100, 287, 1, 0, 150, 10}, {320, 215, 2, 0, 100, 10}, {490, 239, 4, 0, 60, 10}, {620, 287, 3, 0, 200, 10}, {860, 191, 4, 0, 100, 10}, {1100, 287, 1, 0, 150, 10}, {1350, 191, 2, 0, 150, 10}, {1610, 263, 1, 0, 150, 10}, {1810, 287, 1, 0, 200, 12}};
            break;
         }
         case 2 :
         {
            this.enemyData = new short[][] {{230, 239, 1, 0, 150, 15}, {670, 215, 2, 0, 150, 15}, {810, 215, 4, 0, 150, 15}, {1020, 287, 3, 0, 150, 15}, {1200, 287, 4, 0, 150, 15}, {1430, 191, 3, 0, 150, 15}, {1660, 287, 4, 0, 150, 15}, {1920, 167, 2, 0, 150, 15}, {2120, 239, 4, 0, 150, 15}, {2330, 239, 1, 0, 150, 15}};
            break;
         }
         case 3 :
         {
            this.enemyData = new short[][] {{90, 167, 1, 0, 150, 20}, {80, 311, 4, 0, 150, 20}, {250, 287, 2, 0, 150, 20}, {660, 311, 4, 0, 150, 20}, {580, 95, 3, 0, 150, 20}, {930, 95, 1, 0, 150, 20}, {1060, 311, 2, 0, 150, 20}, {1050, 191, 4, 0, 150, 20}, {1250, 191, 3, 0, 150, 20}, {1240, 311, 4, 0, 150, 20}, {1650, 95, 2, 0, 150, 20}, {1630, 311, 3, 0, 150, 20}, {1700, 215, 4, 0, 150, 20}, {1950, 287, 4, 0, 150, 20}, {1960, 71, 1, 0, 150, 20}, {2150, 143, 4, 0, 150, 20}, {2150, 215, 1, 0, 150, 20}, {2150, 287, 2, 0, 150, 20}, {2300, 287, 3, 0, 150, 22}};
            break;
         }
         case 4 :
         {
            this.enemyData = new short[][] {{80, 215, 3, 0, 150, 25}, {110, 143, 1, 0, 150, 25}, {80, 335, 2, 0, 150, 25}, {240, 311, 4, 0, 150, 25}, {550, 287, 4, 0, 150, 25}, {660, 167, 1, 0, 150, 25}, {660, 335, 4, 0, 150, 25}, {850, 335, 4, 0, 150, 25}, {1000, 335, 2, 0, 150, 25}, {920, 143, 3, 0, 150, 25}, {1070, 215, 1, 0, 150, 25}, {1200, 335, 4, 0, 150, 25}, {1350, 335, 4, 0, 150, 25}, {1620, 335, 2, 0, 150, 25}, {1670, 263, 1, 0, 150, 25}, {1750, 335, 4, 0, 150, 25}, {1950, 287, 1, 0, 150, 25}, {1880, 95, 2, 0, 150, 25}, {2220, 311, 1, 0, 150, 25}, {2310, 239, 3, 0, 150, 27}};
            break;
         }
         case 5 :
         {
            this.enemyData = new short[][] {{90, 287, 1, 0, 150, 30}, {420, 191, 3, 0, 150, 30}, {710, 287, 2, 0, 150, 30}, {970, 119, 4, 0, 150, 30}, {1280, 287, 4, 0, 150, 30}, {1570, 239, 1, 0, 150, 30}, {1930, 263, 4, 0, 150, 30}, {2220, 191, 2, 0, 150, 30}, {2410, 287, 1, 0, 150, 30}, {2720, 263, 4, 0, 150, 30}, {3080, 191, 2, 0, 150, 30}};
            break;
         }
         case 6 :
         {
            this.enemyData = new short[][] {{100, 335, 1, 0, 150, 35}, {180, 143, 4, 0, 150, 35}, {330, 143, 2, 0, 150, 35}, {470, 239, 4, 0, 150, 35}, {10, 431, 3, 0, 150, 35}, {500, 431, 4, 0, 150, 35}, {650, 431, 2, 0, 150, 35}, {830, 431, 1, 0, 150, 35}, {1000, 431, 4, 0, 150, 35}, {860, 359, 3, 0, 150, 35}, {1000, 359, 4, 0, 150, 35}, {780, 119, 4, 0, 150, 35}, {750, 191, 2, 0, 150, 35}, {880, 191, 4, 0, 150, 35}, {720, 263, 3, 0, 150, 35}, {880, 287, 4, 0, 150, 35}, {1080, 119, 2, 0, 150, 35}, {1110, 191, 4, 0, 150, 35}, {1280, 191, 3, 0, 150, 35}, {1180, 431, 3, 0, 150, 35}, {1400, 431, 2, 0, 150, 35}, {1600, 431, 4, 0, 150, 35}, {1570, 95, 4, 0, 150, 35}, {1510, 167, 1, 0, 150, 35}, {1510, 239, 2, 0, 150, 35}, {1510, 311, 4, 0, 150, 35}, {1830, 167, 3, 0, 150, 35}, {1780, 431, 1, 0, 150, 35}, {1830, 359, 2, 0, 150, 35}, {1960, 431, 4, 0, 150, 35}, {2200, 431, 1, 0, 150, 35}, {2400, 431, 2, 0, 150, 35}, {2340, 359, 4, 0, 150, 35}, {2480, 359, 4, 0, 150, 35}, {2060, 335, 2, 0, 150, 35}, {2060, 263, 4, 0, 150, 35}, {2040, 191, 3, 0, 150, 35}, {2360, 287, 2, 0, 150, 37}};
            break;
         }
         case 7 :
         {
            this.enemyData = new short[][] {{110, 215, 1, 0, 150, 40}, {30, 119, 2, 0, 150, 40}, {400, 119, 3, 0, 150, 40}, {510, 239, 4, 0, 150, 40}, {10, 311, 4, 0, 150, 40}, {420, 311, 3, 0, 150, 40}, {600, 311, 4, 0, 150, 40}, {610, 119, 3, 0, 150, 40}, {820, 311, 4, 0, 150, 40}, {1000, 311, 4, 0, 150, 40}, {850, 239, 1, 0, 150, 40}, {750, 143, 2, 0, 150, 40}, {870, 167, 1, 0, 150, 40}, {1200, 95, 4, 0, 150, 40}, {1300, 167, 3, 0, 150, 40}, {1200, 311, 4, 0, 150, 40}, {1400, 311, 4, 0, 150, 40}, {1550, 287, 1, 0, 150, 40}, {1810, 311, 2, 0, 150, 42}};
            break;
         }
         case 8 :
         {
            this.enemyData = new short[][] {{210, 263, 1, 0, 150, 50}, {560, 167, 2, 0, 150, 50}, {700, 167, 4, 0, 150, 50}, {920, 263, 1, 0, 150, 50}, {1000, 191, 4, 0, 150, 50}, {1100, 263, 1, 0, 150, 50}, {1260, 263, 3, 0, 150, 50}, {1400, 263, 4, 0, 150, 50}, {1160, 119, 3, 0, 150, 50}, {1550, 167, 1, 0, 150, 50}};
            break;
         }
      }

      if (this.enemyData != null)
      {
         this.enemies = new Actor[this.enemyData.length];
         for (int index = 0; index < this.enemyData.length; index++)
         {
            this.enemies[index] = new Actor(this);
            this.enemies[index].loadFromArray(this.enemyData[index]);
         }

      }
      else
      {
         System.out.println("Load Enemy Data Fail");
      }

      this.enemyData = null;
   }

   public int unusedIndex()
   {
      int index = -1;
      byte current = stage;
      return index;
   }

   public void checkStageTrigger()
   {
      // Once the boss arena is active this returns at once, so each boss trigger fires one time.
      if (viewport.useMinBound)
      {
         return;
      }

      // currentStage becomes the first index whose flag is still 0; if all five are set, it keeps
      // its previous value. Triggers are therefore taken in order, and triggers 2 to 4 wait until
      // spawnWave has marked 0 and 1.
      for (int index = 0; index < stageCleared.length; index++)
      {
         if (stageCleared[index] == 0)
         {
            currentStage = index;
            break;
         }

      }

      switch(currentStage)
      {
         case 0 :
         {
            // Triggers 0 and 1 belong to stage 0 and only raise spawnPending while the player is
            // past the given x with posY above the given y. This repeats each paint until
            // spawnWave marks them cleared.
            if (stage == 0 && player.posX > 100 && player.posY > 191)
            {
               spawnPending = true;
            }
            break;
         }
         case 1 :
         {
            if (stage == 0 && player.posX > 1570 && player.posY > 359)
            {
               spawnPending = true;
            }

            break;
         }
         case 2 :
         {
            if (stage == 2)
            {
               int posX = player.posX;
               int limit = TileMap.mapSize[0];
               // The stage 2 boss trigger fires within 240 pixels of the right edge. For example,
               // 100 tiles of 32 pixels give 3200, so posX must pass 2960; minScrollX then becomes
               // 2960 and the boss row gets x 3170. ignoreTrigger then stops checkStageExit, and
               // the new one-element array makes the boss enemies[0].
               if (posX > limit * TileMap.tileWidth - 240 && player.posY > 215)
               {
                  viewport.useMinBound = true;
                  viewport.ignoreTrigger = true;
                  int boundTiles = TileMap.mapSize[0];
                  viewport.minScrollX = boundTiles * TileMap.tileWidth - 240;
                  spawnPending = true;
                  short[][] data = new short[1][];
                  short[] entry = new short[6];
                  int spawnTiles = TileMap.mapSize[0];
                  entry[0] = (short) (spawnTiles * TileMap.tileWidth - 30);
                  entry[1] = 239;
                  entry[2] = 7;
                  entry[3] = 10;
                  entry[4] = 180;
                  entry[5] = 10;
                  data[0] = entry;
                  this.enemyData = data;
                  this.enemies = new Actor[this.enemyData.length];
                  for (int index = 0; index < this.enemyData.length; index++)
                  {
                     this.enemies[index] = new Actor(this);
                     this.enemies[index].loadFromArray(this.enemyData[index]);
                  }

                  spawnPending = true;
               }
            }

            break;
         }
         case 3 :
         {
            if (stage == 5)
            {
               int posX = player.posX;
               int limit = TileMap.mapSize[0];
               // Stage 5 uses the same arena setup, with a y threshold of 263 and its own boss
               // row.
               if (posX > limit * TileMap.tileWidth - 240 && player.posY > 263)
               {
                  viewport.useMinBound = true;
                  viewport.ignoreTrigger = true;
                  int boundTiles = TileMap.mapSize[0];
                  viewport.minScrollX = boundTiles * TileMap.tileWidth - 240;
                  spawnPending = true;
                  short[][] data = new short[1][];
                  short[] entry = new short[6];
                  int spawnTiles = TileMap.mapSize[0];
                  entry[0] = (short) (spawnTiles * TileMap.tileWidth - 30);
                  entry[1] = 287;
                  entry[2] = 8;
                  entry[3] = 30;
                  entry[4] = 180;
                  entry[5] = 20;
                  data[0] = entry;
                  this.enemyData = data;
                  this.enemies = new Actor[this.enemyData.length];
                  for (int index = 0; index < this.enemyData.length; index++)
                  {
                     this.enemies[index] = new Actor(this);
                     this.enemies[index].loadFromArray(this.enemyData[index]);
                  }

                  spawnPending = true;
               }
            }

            break;
         }
         case 4 :
         {
            if (stage == 8)
            {
               int posX = player.posX;
               int limit = TileMap.mapSize[0];
               // Stage 8 repeats the setup with a y threshold of 143.
               if (posX > limit * TileMap.tileWidth - 240 && player.posY > 143)
               {
                  viewport.useMinBound = true;
                  viewport.ignoreTrigger = true;
                  int boundTiles = TileMap.mapSize[0];
                  viewport.minScrollX = boundTiles * TileMap.tileWidth - 240;
                  spawnPending = true;
                  short[][] data = new short[1][];
                  short[] entry = new short[6];
                  int spawnTiles = TileMap.mapSize[0];
                  entry[0] = (short) (spawnTiles * TileMap.tileWidth - 30);
                  entry[1] = 167;
                  entry[2] = 9;
                  entry[3] = 1;
                  entry[4] = 180;
                  entry[5] = 30;
                  data[0] = entry;
                  this.enemyData = data;
                  this.enemies = new Actor[this.enemyData.length];
                  for (int index = 0; index < this.enemyData.length; index++)
                  {
                     this.enemies[index] = new Actor(this);
                     this.enemies[index].loadFromArray(this.enemyData[index]);
                  }

                  spawnPending = true;
               }
            }

            break;
         }
      }

      return;
   }

   /**
    * The first two triggers are marked cleared right away. The boss triggers start their dialog
    * once the player is within 104 pixels of the right edge; startDialog clears spawnPending, so
    * each dialog opens once.
    */
   public void spawnWave()
   {
      if (!spawnPending)
      {
         return;
      }

      switch(currentStage)
      {
         case 0 :
         {
            // Marking the flag before the dialog lets the next checkStageTrigger move currentStage
            // on to the following trigger.
            stageCleared[currentStage] = 1;
            this.startDialog(0);
            break;
         }
         case 1 :
         {
            stageCleared[currentStage] = 1;
            this.startDialog(1);
            break;
         }
         case 2 :
         {
            int posX = player.posX;
            int limit = TileMap.mapSize[0];
            // With a 3200-pixel map, the dialog waits until posX passes 3096.
            if (posX > limit * TileMap.tileWidth - 104)
            {
               this.startDialog(2);
            }
            break;
         }
         case 3 :
         {
            int posX = player.posX;
            int limit = TileMap.mapSize[0];
            if (posX > limit * TileMap.tileWidth - 104)
            {
               this.startDialog(3);
            }

            break;
         }
         case 4 :
         {
            int posX = player.posX;
            int limit = TileMap.mapSize[0];
            if (posX > limit * TileMap.tileWidth - 104)
            {
               this.startDialog(4);
            }

            break;
         }
      }
   }

   public boolean findPendingSlot()
   {
      for (int index = 0; index < flags.length; index++)
      {
         if (flags[index] != 1)
         {
            pendingIndex = index;
            break;
         }

      }

      return false;
   }

   public boolean isSlotDone()
   {
      if (flags[pendingIndex] != 0)
      {
         return false;
      }
      else
      {
         return false;
      }
   }

   public void onHide()
   {
   }

   public boolean isGameOver()
   {
      return false;
   }

   public void startDialog(int chapter)
   {
      spawnPending = false;
      player.setState((byte) 0);
      GameCanvas.frameCounter = 0;
      GameCanvas.state = GameCanvas.STATE_DIALOG;
      GameCanvas.dialogChapter = (byte) chapter;
      GameCanvas.dialogIndex = 0;
      GameCanvas.dialogLine = 0;
   }

}
