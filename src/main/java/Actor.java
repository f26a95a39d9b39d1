/**
 * Runs every character in a level as a per-tick state machine: the key-controlled type 0 and enemy
 * and boss types 1 to 9, with the type held in actorType. Each tick, update() commits the state
 * requested through setState and calls the type's animateTypeN method, which picks a sprite frame
 * (frameIndex2) and moves the actor. For enemies, update() then runs reactToTarget or
 * tryAttackTarget against GameMain.player. draw() calls loadFrames for the frame's draw shift and
 * size and hands the sprite to SpriteRenderer. Movement probes GameMain.viewport tiles through
 * applyMovement (type 0) or moveWithCollision (enemies); hits arrive through hitByEnemy and hitByPlayer, and
 * keys through onKeyPress and onKeyRelease.
 */
public final class Actor extends EntityState {
    /**
     * State codes passed to setState; each equals its numeric suffix, and KIND_8_ALT has the same
     * value as KIND_8. Many states are also requested with bare byte literals, for example 13
     * (entered at zero health), 15 (nothing drawn), 17 (idle pause) and 18 (wind-up before state
     * 8).
     */
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;
    public static final byte KIND_9 = 9;
    public static final byte KIND_8_ALT = 0x8;
    public static final byte KIND_12 = 12;
    public static final byte KIND_10 = 10;


    /**
     * Static, so it is shared by every actor; applyMovement sets it to true and the type 0 idle
     * state sets it to false.
     */
    public static boolean frameLoading = false;
    /**
     * Whether the type 0 jump, airborne and fall states drift horizontally. Jump keys and
     * direction presses set it, and releasing the held direction key clears it.
     */
    boolean moving = true;
    boolean noClip;                  // moves without tile collision
    /**
     * Set by the patrol code in both AI methods and cleared when they start an attack; neither
     * method attacks while it is false.
     */
    boolean engaged;
    /**
     * While true, onKeyPress ignores every key and the type 0 walk and run states stop moving. It
     * is set on death, for the skill menu and for boss specials, and cleared when those end or
     * while airborne (applyGravity).
     */
    boolean inputBlocked = false;
    /**
     * Scratch flag inside one applyMovement call. It is set when a downward step finds open space
     * outside the airborne states, or when an upward step hits a ceiling. Unless the feet end on a
     * slope, it becomes a switch to the fall state KIND_6, and the call always clears it.
     */
    boolean hitWall = false;
    /**
     * Read only by landHit: when true, landing from an airborne state kills the actor instead.
     */
    boolean canDie = false;
    /**
     * ready and active gate the enemy patrol animations and AI calls; loadFromArray resets both to
     * true.
     */
    boolean ready = true;
    boolean active = true;
    /**
     * Bosses (types 7 to 9) animate their patrol and run tryAttackTarget only while this is true.
     * loadFromArray clears it for them, and no code in this class sets it.
     */
    boolean armed = false;
    boolean flashing;
    /**
     * Facing recorded by the last left press (true) or right press (false). setState restores it
     * when an idle request is turned into walking because a direction key is still held.
     */
    boolean savedFacing;
    /**
     * True from a left or right press until the release of that key is matched in onKeyRelease.
     */
    boolean hasInput;
    /**
     * State requested by setState. update copies it into stateKind only at the start of the next
     * tick, so the animate branch already running finishes its tick unchanged.
     */
    public byte nextState;
    /**
     * Counts down once per update. While it is above zero, hitByEnemy and hitByPlayer ignore hits, and draw
     * shows the health bar for non-zero types. Types 4, 5 and 6 also set it after a stagger, and
     * type 6 stops patrolling while it is positive.
     */
    byte hurtCooldown;
    /**
     * effectTimer is the ticks left of the blinking overlay drawn in update; the parity of its
     * value picks one of the two effectFrames rows and a 0 or 2 pixel shift.
     */
    byte effectTimer = 0; byte baseJumpHeight = 20;
    byte invulnTimer = 0;
    /**
     * Sprite frame for this tick, also the row index into the frame tables and sprite arrays.
     * Types 0 and 8 use -1 as a blank frame that draw skips.
     */
    byte frameIndex2;
    /**
     * Set by applyMovement to -1 or 1 when the feet were snapped onto a slope tile of kind B or A,
     * and to 0 otherwise.
     */
    byte slopeDir = 0;
    byte loopLength;              // frame at which the combo attack ends
    /**
     * Scratch arrays that the animate methods rebuild every tick and update nulls first. offsetX
     * and offsetY hold the draw shift or movement step for the entry at extraA.
     */
    byte []offsetX = null;
    byte []offsetY = null;
    byte []frames = null;
    /**
     * Ticks an AI actor stays in the pause state 17 before patrolling again. It is first rolled
     * from 15 to 25 in loadFromArray, then rerolled to 5..10 by tryAttackTarget or 10..15 by
     * reactToTarget.
     */
    int swapDelay = 20;
    int pendingCount = 0;
    int selectedIndex = -1;
    int savedX; 
    int savedY;
    /**
     * Static, so each constructor call replaces it for all actors at once.
     */
    public static GameMain game;
    /**
     * Rows for type 8, indexed by frameIndex2; its 18 rows cover frames 0 to 17, the highest used
     * by animateType8. loadFramesType8 copies each row into frameCount, frameTimer, frameOffset
     * and frameAdjust, and draw uses the first two as the horizontal draw shift for one facing or
     * the other.
     */
    byte[][] frameTableType8 = {
			{4, 2, -1, 1}, {5, 2, 0, 1}, {4, 1, -2, 1}, {10, 9, -2, 1},
			{9, 5, 0, 1}, {14, 9, -1, 1}, {2, 2, 1, 1}, {2, 7, 4, 1},
			{2, 17, 10, -8}, {7, 22, 9, -5}, {6, 31, -1, -2},
			{13, 7, -12, 3}, {14, 7, 1, 1}, {13, 7, -19, 3},
			{14, 6, -13, 8}, {14, 8, -8, 1}, {22, 20, 18, 1},
			{22, 20, 25, 1}};
	/**
	 * Type 7 rows in the same layout; 21 rows cover frames 0 to 20 used by animateType7.
	 */
	byte[][] frameTableType7 = {
			{6, 7, -1, 1}, {5, 8, -2, 1}, {7, 6, 0, 1},
			{2, 11, 0, 1}, {1, 12, 1, 1}, {1, 12, -1, 1},
			{1, 12, -2, 1}, {2, 22, -4, 1}, {8, 17, 2, 1}, {7, 6, 0, 1},
			{10, 3, 0, 1}, {6, 7, 0, 1}, {17, 6, -2, 1}, {7, 9, 1, 1},
			{8, 4, 0, 1}, {2, 32, -3, 1}, {1, 34, 1, 1},
			{5, 19, -3, -5}, {19, 19, -24, 6}, {30, 6, -2, 1},
			{7, 19, 1, 1}};
	/**
	 * Type 9 rows; 20 rows cover frames 0 to 19 used by animateType9.
	 */
	byte[][] frameTableType9 = {
			{4, 3, -1, 1}, {2, 15, -19, 1}, {2, 17, -22, 1},
			{7, 5, -21, 1}, {2, 26, -17, 1}, {2, 22, -21, 1},
			{19, -2, -14, 1}, {15, -2, -16, 1}, {17, -1, -14, 1},
			{17, 5, -30, 3}, {2, 18, -24, 2}, {2, 18, -17, 1},
			{2, 18, -16, 1}, {2, 18, -15, 2}, {2, 11, -12, 1},
			{2, 14, -11, 1}, {2, 21, -11, 1}, {2, 25, -9, 1},
			{25, 21, -2, 1}, {24, 18, 0, 1}};
    /**
     * Type 0 rows, static and shared by all instances; 60 rows cover frame 59, the highest that
     * animateType0 uses (level-up state 14).
     */
    static byte[][] frameTableType0 = {
            {2, 3, 7, 0}, {2, 3, 6, 0}, {2, 3, 8, 0}, {2, 3, 5, 0},
            {2, 0, 2, 0}, {9, 1, 9, 0}, {2, 2, 1, 0}, {7, 7, 2, 2},
            {8, 7, 2, 0}, {4, -2, 7, 0}, {3, 6, 2, 0}, {2, 7, 3, 0},
            {2, 6, 3, 0}, {3, -2, 6, 0}, {2, -2, 9, 0}, {6, 2, 5, 0},
            {3, 3, 7, 0}, {5, 3, 4, 0}, {9, 2, 3, 0}, {9, 5, 2, 0},
            {9, 0, -4, 0}, {6, -1, 7, 0}, {2, 7, -8, 6}, {2, 9, -13, 6},
            {2, 13, 7, 0}, {2, 11, 7, 0}, {2, 14, 0, 0}, {-3, 15, 1, 0},
            {-3, 15, -2, 0}, {2, 13, 1, 0}, {-1, 10, -1, 0}, {-3, 15, -1, 0},
            {3, 3, 2, 0}, {2, 14, 4, 0}, {2, 13, 5, 0}, {2, -1, 8, 0},
            {4, -5, 8, 0}, {2, 14, -2, 0}, {2, 9, -4, 0}, {1, 0, 8, 0},
            {5, 3, 7, -1}, {4, 3, 7, -4}, {2, 6, 7, 0}, {2, 5, 5, 0},
            {2, 5, 7, 0}, {6, 3, -2, 0}, {5, 5, 11, 0}, {5, 5, 5, 0},
            {2, 7, 5, 0}, {13, -6, -1, 0}, {12, -3, -7, 0}, {2, 4, -6, 0},
            {4, 3, 4, 0}, {2, 15, -1, 0}, {2, 14, 4, 0}, {7, 8, -14, 0},
            {8, 2, 4, 0}, {4, 4, 6, 0}, {2, 11, 4, 0}, {3, 7, 3, 0}};
    /**
     * Type 1 rows; 13 rows cover frames 0 to 12.
     */
    static byte[][] frameTableType1 = {
            {0, 5, 5, 0}, {1, 4, 5, 0}, {0, 5, 4, 0}, {17, -2, 4, 0},
            {19, -2, -3, 4}, {17, -5, -10, 0}, {3, 2, 4, 0}, {3, 0, 3, 0},
            {0, 5, 4, 0}, {0, 5, 3, 0}, {5, 0, 5, 0}, {0, 21, 3, 0},
            {0, 21, 3, 0}};
    /**
     * Type 2 rows; 10 rows cover frames 0 to 9.
     */
    static byte[][] frameTableType2 = {
            {3, 2, 6, 0}, {5, 2, 5, 0}, {5, 2, 4, 0}, {5, 0, 5, 0},
            {5, 1, 4, 0}, {0, 22, 3, 0}, {5, 24, 3, 0}, {12, 2, 5, 0},
            {13, 12, 3, -8}, {10, 11, -18, 3}};
    /**
     * Type 5 rows; 6 rows cover frames 0 to 5.
     */
    static byte[][] frameTableType5 = {
            {1, -24, 5, 9}, {12, 12, 0, 0}, {9, -5, 5, 7}, {8, 3, -9, -3},
            {-9, 14, -1, 4}, {8, 10, 12, 12}};
    /**
     * Type 6 rows; 9 rows cover frames 0 to 8.
     */
    byte[][] frameTableType6 = {
            {4, 4, 7, 0}, {8, 4, 7, -4}, {8, 4, 7, -4}, {4, 4, 7, 0},
            {10, 21, -17, 0}, {10, 13, -9, 0}, {10, 6, -6, 0},
            {10, 4, -4, 0}, {10, 6, -6, 0}};

    /**
     * Two sprite descriptors passed to SpriteRenderer.addSpriteShorts by the blinking overlay in
     * update, chosen by effectTimer % 2.
     */
    short[][] effectFrames = {{0xa3, 0x02, 0x07, 0x07}, {0xa0, 0x09, 0x07, 0x07}};
    /**
     * Vertical speed of type 0 in the air; negative moves up. Each airborne applyMovement step
     * uses half of it, and applyGravity raises it by gravity per tick up to 30.
     */
    int verticalSpeed;
    int gravity = 4;
    /**
     * Double-tap window for the direction keys. A press from idle sets it to 4, and animateType0
     * counts it down. A further direction press while it is positive starts running (KIND_2).
     */
    int cooldown2;
	/**
	 * Last key codes pressed for left (slot 0), right (slot 1) and the '7' key (slot 2). -999
	 * marks an empty slot, so onKeyRelease can match a release to its press.
	 */
	int[] inputHistory = {-999, -999, -999};
    /**
     * Set by the up key while idle and cleared at the start of every key release.
     */
    boolean lookingDown = false;
    int health, maxHealth, mana, defense, dodgeChance, criticalChance, frameOffset, frameAdjust;
    boolean flagC;
    boolean needsRedraw;
    
    // Constructor
    public Actor(GameMain host) {
    	// Stores the host in the static field, so the last Actor built decides which GameMain all
    	// actors use.
    	game = host;
    }


    /**
     * Resets the actor's state and places it at the spawn point for the given index.
     */
    public void initType(int type) {
        // Common default state
        nextState = 0;
        stateKind = 0;
        extraA = 0;
        hurtCooldown = 0;
        effectTimer = 0;
        canDie = false;
        noClip = false;
        facingLeft = false;
        hasInput = false;
        actorType = 0;

        // Type-specific spawn position
        switch (type) {
            // Every spawn index starts at x 10 and differs only in y; an unknown index keeps the
            // previous position.
            case 0: posX = 10; posY = 215; break;
            case 1: posX = 10; posY = 288; break;
            case 2: posX = 10; posY = 287; break;
            case 3: posX = 10; posY = 172; break;
            case 4: posX = 10; posY = 291; break;
            case 5: posX = 10; posY = 291; break;
            case 6: posX = 10; posY = 335; break;
            case 7: posX = 10; posY = 215; break;
            case 8: posX = 10; posY = 263; break;
            default: break;
        }

        // Health and mana refill to maxHealth and maxMana. drawX and drawY, the drawing
        // position, are set to the spawn here (drawY 10 below posY) and recomputed by every
        // update.
        health = maxHealth;
        mana = maxMana;
        pathLength = posY;
        inputBlocked = false;
        drawX = posX;
        drawY = posY + 10;
    }

	  /**
	   * Builds an enemy from one spawn record: data[0] x, data[1] y, data[2] type into actorType,
	   * data[3] facing (non-zero sets facingLeft), data[4] patrol length patrolLength and data[5] the
	   * level. The patrol starts at the spawn x (patrolStartX). For example, level 3 gives
	   * maxHealth 120, maxMana 75, attackPower 24, defense 15, an experience reward of
	   * 12 and a patrolStep of 6 pixels.
	   */
	  public void loadFromArray(short[] data) {
	swapDelay = game.randomRange(15, 25);
	drawX = posX = data[0];
	drawY = posY = data[1];
	actorType = (byte)data[2];
	if (data[3]==0) {
		facingLeft = false;
	}
	else {
		facingLeft = true;
	}
	patrolLength = data[4];
	patrolStartX = (short)posX;
	pathLength = (short)posY;
	effectTimer = 0;
	invulnTimer = 0;
	ready = true;
	active = true;
	hasInput = false;
	level = data[5];
	maxHealth = 60 + level * 20;
	maxMana = 60 + level * 5;
	attackPower = level * 8;
	defense = level * 5;
	experience = 4 * level;
	patrolStep = 6;
	// Types 1 to 5 and any unlisted type start patrolling in KIND_1. Type 6 starts in state 8,
	// which is where animateType6 does its patrolling.
	switch (actorType) {
	case 1:
	case 2:
	case 3:
	case 4:
	case 5:
	case 6:
		if (actorType == 6) {
			this.setState(KIND_8);
			break;
		}
		this.setState(KIND_1);
		break;
	case 7:
	case 8:
	case 9:
		// Bosses (types 7 to 9) replace the stats with higher ones and start unarmed in the intro
		// state KIND_0. For example, level 3 gives maxHealth 530, attackPower 45, defense 24, a reward
		// of 18 and an 8-pixel patrol step. This branch returns early, so it repeats the health
		// refill and asset load itself.
		armed = false;
		this.setState(KIND_0);
		experience = 6 * level;
		maxHealth = 500 + level * 10;
		maxMana = 60 + level * 5;
		attackPower = level * 15;
		defense = level * 8;
		patrolStep = 8;
		health = maxHealth;
	    game.loadCharacterAssets(actorType);
		return;
	default:
		this.setState(KIND_1);
		break;
	}
	// Health is filled only here, after maxHealth is final, and then the game loads this type's
	// graphics.
	health = maxHealth;
    game.loadCharacterAssets(actorType);
	  }

	  /**
	   * Derives the stats from the level and the attribute points.
	   * With level 2 and the others at zero: maxHealth 200, maxMana 50, attackPower
	   * 36, defense 14, nextLevelExperience 20, dodgeChance 10
	   * and criticalChance 8.
	   */
	  public void recalculateStats() {
    maxHealth = 100 + level * 50 + 10 * constitution;
    maxMana = 30 + level * 10 + 5 * perception;
    attackPower = 30 + level * 3 + strength * 2 + agility / 2;
    defense = 10 + level * 2 + strength;
    nextLevelExperience = 5 * level * level;
    dodgeChance = 8 + level + agility / 2;
    criticalChance = 6 + level + luck / 3;}

    /**
     * Draws at drawX/drawY, which update has already set to the position plus this tick's
     * offsets, so draw relies on update having run first in the frame.
     */
    public void draw() {
    	// loadFrames indexes the type's table with frameIndex2; an out-of-range index throws, and
    	// the exception is caught and logged with the type and frame.
    	try {
    	loadFrames();}
    	catch(Exception e) {
    		System.out.println("type=" + actorType + "  curIndex=" + frameIndex2);
    	}
        // Non-zero types show a 40-pixel health bar ending 240 pixels right of cameraX while
        // hurtCooldown, set by each hit, is positive.
        if (hurtCooldown > 0 &&actorType != 0) {
        	drawHealthBar((TileMap.cameraX + 240) - 40, TileMap.cameraY);
        }
        // State 15 follows every death animation; from then on the actor draws nothing.
        if (stateKind == 15) {
        	return;
        }
        // Each type passes its own clip and frame arrays. Types 0 to 2 subtract frameTimer when
        // facingLeft and frameCount otherwise, and types 5 to 9 swap the two columns. Types 5 and 6
        // pass the flip flag inverted, and type 5 alone is drawn without the 10-pixel drop. Types
        // 3 and 4 draw byte sprite tables with no shift.
        switch (actorType) {
            case 0:
                int type = -1;
                // -1 is the blank frame used by several skill states; the test keeps roleFrames
                // from being indexed with -1.
                if (frameIndex2 != type) {
                	SpriteRenderer.drawPolygon((byte)18, drawX + (facingLeft ? -frameTimer : -frameCount), drawY + 10, facingLeft, game.roleClips, game.roleFrames[frameIndex2], 20);
                }
                break;
            case 1:
            	SpriteRenderer.drawPolygon((byte)15, drawX + (facingLeft ? -frameTimer : -frameCount), drawY + 10, facingLeft, game.nanxiaorenClips, game.nanxiaorenFrames[frameIndex2], 20);
                break;
            case 2:
            	SpriteRenderer.drawPolygon((byte)17, drawX + (facingLeft ? -frameTimer : -frameCount), drawY + 10, facingLeft, game.nvxiaorenClips, game.nvxiaorenFrames[frameIndex2], 20);
                break;
            case 3:
            	SpriteRenderer.addSpriteBytes(5, drawX, drawY + 10, GameMain.clipRects[frameIndex2], 36, ((!facingLeft) ? (byte) 0 : (byte) 1), 20);
                break;
            case 4:
            	SpriteRenderer.addSpriteShorts(23, drawX, drawY + 10, GameMain.iconRects[frameIndex2], 36, ((!facingLeft) ? (byte) 0 : (byte) 1), 20);
                break;
            case 5:
            	SpriteRenderer.drawPolygon((byte)22, drawX + (facingLeft ? -frameCount : -frameTimer), drawY, !facingLeft, game.wuyaClips, game.wuyaFrames[frameIndex2], 20);
                break;
            case 6:
            	SpriteRenderer.drawPolygon((byte)9, drawX + (facingLeft ? -frameCount : -frameTimer), drawY + 10, !facingLeft, game.maochongClips, game.maochongFrames[frameIndex2], 20);
                break;
            case 7:
            	SpriteRenderer.drawPolygon((byte)6, drawX + (facingLeft ? -frameCount : -frameTimer), drawY + 10, facingLeft, game.hongClips, game.hongFrames[frameIndex2], 20);
                break;
            case 8:
                int type1 = -1;
                if (frameIndex2 != type1) {
                	SpriteRenderer.drawPolygon((byte)4, drawX + (facingLeft ? -frameCount : -frameTimer), drawY + 10, facingLeft, game.dingciClips, game.dingciFrames[frameIndex2], 20);
                }
                break;
            case 9:
            	SpriteRenderer.drawPolygon((byte)25, drawX + (facingLeft ? -frameCount : -frameTimer), drawY + 10, facingLeft, game.yaClips, game.yaFrames[frameIndex2], 20);
                break;
            default:
                break;
        }
    }
    
    /**
     * Draws a full-width background, then a bar scaled to health on the next priority above it; 30
     * of 120 health gives 40*30/120 = 10 pixels.
     */
    public void drawHealthBar(int x, int y) {
    	SpriteRenderer.addShapeFilled((byte)1, x, y, 40, 5, true, 20, 0xe60e28, 1000);
        SpriteRenderer.addShapeFilled((byte)1, x, y, (40 * health / maxHealth), 5, true, 20, 0xf7e908, 1001);	
    }
    /**
     * Copies the row for frameIndex2 from the type's table and sets width and height, the size
     * that collision, centring and effect placement use. Types 3 and 4 take their size
     * from columns 2 and 3 of their sprite tables instead, and an unknown type changes nothing.
     */
    public void loadFrames() {
        switch (actorType) {
            case 0:
                loadFramesType0();
                break;
            case 1:
                loadFramesType1();
                break;
            case 2:
                loadFramesType2();
                break;
            case 3:
                loadFramesType3();
                break;
            case 4:
                loadFramesType4();
                break;
            case 5:
                loadFramesType5();
                break;
            case 6:
                loadFramesType6();
                break;
            case 7:
                loadFramesType7();
                break;
            case 8:
                loadFramesType8();
                break;
            case 9:
                loadFramesType9();
                break;
            default:
                break;
        }
    }

    /**
     * Boss type 8 has a fixed 14 by 35 size whatever the frame; the other loaders below likewise
     * pair their table with a fixed size.
     */
    public void loadFramesType8() {
        frameCount = frameTableType8[frameIndex2][0];
        frameTimer = frameTableType8[frameIndex2][1];
        frameOffset = frameTableType8[frameIndex2][2];
        frameAdjust = frameTableType8[frameIndex2][3];
        width = 14;
        height = 35;
    }
    public void loadFramesType7() {
        frameCount = frameTableType7[frameIndex2][0];
        frameTimer = frameTableType7[frameIndex2][1];
        frameOffset = frameTableType7[frameIndex2][2];
        frameAdjust = frameTableType7[frameIndex2][3];
        width = 15;
        height = 33;
    }
    public void loadFramesType9() {
        frameCount = frameTableType9[frameIndex2][0];
        frameTimer = frameTableType9[frameIndex2][1];
        frameOffset = frameTableType9[frameIndex2][2];
        frameAdjust = frameTableType9[frameIndex2][3];
        width = 14;
        height = 40;
    }


    /**
     * This is the only table loader that tolerates the blank frame -1. It keeps the previous shift
     * values but still sets the 21 by 31 size, which applyMovement reloads on every step.
     */
    public void loadFramesType0() {
		if (frameIndex2 != -1) {
			frameCount = frameTableType0[frameIndex2][0];
			frameTimer = frameTableType0[frameIndex2][1];
			frameOffset = frameTableType0[frameIndex2][2];
			frameAdjust = frameTableType0[frameIndex2][3];
		}
		width = 21;
		height = 31;
	}


    public void loadFramesType1() {
        frameCount = frameTableType1[frameIndex2][0];
        frameTimer = frameTableType1[frameIndex2][1];
        frameOffset = frameTableType1[frameIndex2][2];
        frameAdjust = frameTableType1[frameIndex2][3];
        width = 21;
        height = 25;
    }


    public void loadFramesType2() {
        frameCount = frameTableType2[frameIndex2][0];
        frameTimer = frameTableType2[frameIndex2][1];
        frameOffset = frameTableType2[frameIndex2][2];
        frameAdjust = frameTableType2[frameIndex2][3];
        width = 19;
        height = 32;
    }

    /**
     * Types 3 and 4 have no shift table; their size comes straight from the shared sprite tables.
     */
    public void loadFramesType3() {
        width = GameMain.clipRects[frameIndex2][2];
        height = GameMain.clipRects[frameIndex2][3];
    }

    public void loadFramesType4() {
        width = GameMain.iconRects[frameIndex2][2];
        height = GameMain.iconRects[frameIndex2][3];
    }


    public void loadFramesType5() {
        frameCount = frameTableType5[frameIndex2][0];
        frameTimer = frameTableType5[frameIndex2][1];
        frameOffset = frameTableType5[frameIndex2][2];
        frameAdjust = frameTableType5[frameIndex2][3];
        width = 43;
        height = 34;
    }


    public void loadFramesType6() {
        frameCount = frameTableType6[frameIndex2][0];
        frameTimer = frameTableType6[frameIndex2][1];
        frameOffset = frameTableType6[frameIndex2][2];
        frameAdjust = frameTableType6[frameIndex2][3];
        width = 21;
        height = 26;
    }


    /**
     * One simulation tick, in an order that matters. First the offsets and draw position are
     * cleared so the animate code can add this tick's offsets. Then the pending state is
     * committed, the timers tick, and the type's animation and AI run. Last, the position is
     * added, so drawX/drawY end as posX/posY plus offsets.
     */
    public void update() {		
        offsetX = null;
        offsetY = null;
        frames = null;
        drawX = 0;
        drawY = 0;

        // A new state always starts here at extraA 0. setState's own reset is not enough, because
        // some animate code advances extraA after calling setState in the same tick (state 11
        // does).
        if (nextState != stateKind) {
            extraA = 0;
            stateKind = nextState;
        }

        if (hurtCooldown > 0) {
            hurtCooldown--;
        }

        // While the blink timer runs on a living actor, one overlay sprite is added per tick at
        // the actor's top centre. It alternates between the two effectFrames rows and a 0 or 2
        // pixel drop.
        if (effectTimer > 0 && health > 0) {
            effectTimer--;
            SpriteRenderer.addSpriteShorts(31, posX + width / 2, posY - height + 2 * (effectTimer % 2), effectFrames[effectTimer % 2], 36, ((facingLeft) ? (byte) 1 : (byte) 0), 1000);
        }

        if (invulnTimer > 0) {
            invulnTimer--;
        }
        

        // Each type animates before its AI runs, so an AI state change takes effect next tick.
        // Types 1 to 5 use reactToTarget with ranges 40 or 24; types 2 and 5 skip the ready test.
        // Bosses use tryAttackTarget only while armed, and types 0 and 6 have no AI call here.
        switch (actorType) {
            case 0:
                animateType0();
                break;
            case 1:
                animateType1();
                if ((ready) && (active)) {
                    reactToTarget(this, GameMain.player, 40);
                }
                break;
            case 2:
                animateType2();
                if ((active)) {
                    reactToTarget(this, GameMain.player, 40);
                }
                break;
            case 3:
                animateType3();
                if ((ready) && (active)) {
                    reactToTarget(this, GameMain.player, 40);
                }
                break;
            case 4:
                animateType4();
                if ((ready) && (active)) {
                    reactToTarget(this, GameMain.player, 24);
                }
                break;
            case 5:
                animateType5();
                if ((active)) {
                    reactToTarget(this, GameMain.player, 24);
                }
                break;
            case 6:
                animateType6();
                break;
            case 7:
                animateType7();
                if (active && armed ) {
                    tryAttackTarget(this, GameMain.player, 48);
                }
                break;
            case 8:
                animateType8();
                if ((ready) && (active)  && armed) {
                    tryAttackTarget(this, GameMain.player, 24);
                }
                break;
            case 9:
                animateType9();
                if ((ready) && (active) && (armed)) {
                    tryAttackTarget(this, GameMain.player, 24);
                }
                break;
            default:
                break;
        }

        drawX += posX;
        drawY += posY;
    }
    /**
     * Gravity for the jump speed: +4 per call, capped at 30. A jump starting at -26 reads -22, -18
     * and so on, reaching 2 after seven calls. It also re-enables input on every airborne tick.
     */
    public void applyGravity() {
        verticalSpeed += gravity;
		if (verticalSpeed > 30) {
			verticalSpeed = 30;
		}
		inputBlocked = false;
	}

    /**
     * Boss type 9. Most states play a fixed frame list indexed by extraA and call setState once
     * extraA reaches its length. Patrol (1) and pause (17) loop with extraA modulo the list, and
     * tryAttackTarget advances extraA and ends them.
     */
    public void animateType9() {
        switch (stateKind) {
            case 0:
                frames = new byte[] {1, 2, 1, 2};
                frameIndex2 = frames[extraA];
                if (++extraA == frames.length) {
                    setState(KIND_1);
                }
                break;
            case 1:
                if (this.ready && this.active && armed) {
            		// The assignment inside the condition always yields a non-null array, so the
            		// branch always runs; the same pattern recurs throughout the animate methods.
            		if ((frames = new byte[] {3, 4, 5, 3, 4, 5}) != null) {
            			if (this.facingLeft) {
            				offsetX = new byte[]{-5, -15, -15, -5, -15, -15};
            			} else {
            				offsetX = new byte[]{5, 15, 15, 5, 15, 15};
            			}
            			// Patrol frames lean the sprite 5 or 15 pixels toward the facing side
            			// (negative x when facingLeft) without moving posX.
            			drawX += offsetX[extraA % 6];
            			frameIndex2 = frames[extraA % 6];
            		}
                }
                break;
            // Attack: the lunge only shifts the drawn sprite (drawX/drawY), not posX.
            // moveWithCollision(0, 1) still checks the ground, and the boss then pauses in state
            // 17.
            case 8:
        		if((frames = new byte[] { 15, 14, 17, 16}) != null) {
        			if(facingLeft) {
        				offsetX = new byte[] {0, 2, -10, -2};
        			}else {
        				offsetX = new byte[] {0, -2, 10, 4};
        			}
        			offsetY = new byte[] {0, 0, 0, 0};
        			drawX += offsetX[extraA];
        			drawY += offsetY[extraA];
        			frameIndex2 =frames[extraA];
        		}
        		moveWithCollision(0, 1);
        		if(++extraA == frames.length) {
        			this.setState((byte) 17);
        		}
                break;
            // Stagger: the boss is nudged 1 pixel per tick opposite its facing for three ticks. It
            // then has a 30% chance to counter with its special (state 27, setting showIntro) and
            // otherwise restarts from the intro state KIND_0.
            case 12:
        		game.showIntro = false;
    			if ((frames = new byte[] { 7, 8, 9}) != null) {
    				moveWithCollision(facingLeft ? 1 : -1, 1);
    				frameIndex2 = frames[extraA];
    			}
        		if(++extraA == frames.length) {
        			if(GameMain.chance(30)) {
        				game.showIntro = true;
        				this.setState((byte) 27);
        			}else {
        				this.setState(KIND_0);
        			}
        		}
                break;
            // Death: after six frames the boss removes itself (state 15), clears showIntro, its
            // inputBlocked and the viewport's ignoreTrigger, and marks the current stage as
            // cleared.
            case 13:
            	if (((frames = new byte[] {7, 7, 8, 8, 9, 9}) != null)) {
    				frameIndex2 = frames[extraA];
    			}
            	if(++extraA == frames.length) {
            		this.onStateEnd();
            		this.setState((byte) 15);
            		game.showIntro = false;
            		inputBlocked = false;
            		GameMain.viewport.ignoreTrigger = false;
            		game.stageCleared[game.currentStage] = 1;
            	}
                break;
            case 17:
            	if (((frames = new byte[] {1, 1, 2, 2}) != null)) {
    				frameIndex2 = frames[extraA % 4];
    			}
                break;
            case 18:
        		if (((frames = new byte[] { 1,1,1,1}) != null)) {
    				frameIndex2 = frames[extraA];
    			}
            	if(++extraA == frames.length) {
            		this.setState(KIND_8);
            	}
                break;
            // Special wind-up: the first frame spawns effect 0xd at the boss with its facing.
            // After six frames, showIntro and inputBlocked (set when the special began) are
            // cleared and the dash state 32 starts.
            case 27:
        		if (((frames = new byte[] { 1,1,1,1,1,1}) != null)) {
    				frameIndex2 = frames[extraA];
    			}
            	if(extraA == 0) {
            		game.addEffect(posX, posY, (byte) 0xd, facingLeft ? 0 : 1, 0, 0);
            	}
            	if(++extraA == frames.length) {
            		game.showIntro = false;
            		inputBlocked = false;
            		setState((byte) 32);
            	}
                break;
            // Dash: moveWithCollision steps grow from 10 to 20 pixels toward the facing side, 180
            // pixels over 15 frames if nothing blocks. A blocked step turns the boss around
            // instead of moving it.
            case 32:
        		if (((frames = new byte[] { 11, 12, 13, 18, 19 ,18,19 ,18,19 ,18,19 ,18,19 ,18,19}) != null)) {
        			if(facingLeft) {
        				offsetX = new byte[] {0, 0, 0, -10, -10, -12, -12, -14, -14, -16, -16, -18, -18, -20, -20};
        			}else {
        				offsetX = new byte[] {0, 0, 0, 10, 10, 12, 12, 14, 14, 16, 16, 18, 18, 20, 20};
        			}
        			this.moveWithCollision(offsetX[extraA], 1);
    				frameIndex2 = frames[extraA];
    			}
            	if(++extraA == frames.length) {
            		game.showIntro = false;
            		setState((byte) 17);
            	}
                break;
            default:
                break;
        }
    }

    /**
     * Boss type 8, in the same scheme as animateType9: 0 intro, 1 patrol, 8 attack, 12 stagger, 13
     * death, 17 pause, 18 wind-up, 27 special wind-up, then the slam state 31.
     */
    public void animateType8() {
        switch (stateKind) {
            case 0:
        		if((frames = new byte [] {0, 1, 0, 2}) != null) {
        			frameIndex2 = frames[extraA];
        		}
        		if(++extraA == frames.length) {
        			this.setState(KIND_1);
        		}
        		break;
            case 1:
                if (this.ready && this.active && armed) {
                	if ((frames = new byte[] { 3, 4, 5, 4}) != null) {
            			// Unlike types 7 and 9, this patrol animation itself steps 8 pixels
            			// forward each tick, on top of the patrolStep-sized step that tryAttackTarget
            			// takes.
            			moveWithCollision((facingLeft ? -8 : 8), 1);
            			frameIndex2 = frames[extraA % 4];
            		}
                }
                break;
            case 8:
        		if((frames = new byte[] { 7, 8, 8, 9, 10}) != null) {
        			if(facingLeft) {
        				offsetX = new byte[] {-10, -20, -20, -20, -30};
        			}else {
        				offsetX = new byte[] {10, 20, 20, 20, 30};
        			}
        			// The lunge pushes the drawn sprite 10 to 30 pixels forward and lifts it 5
        			// then 10 pixels before dipping below its base; posX is unchanged.
        			offsetY = new byte[] {0, -5, -10, 10, 5};
        			drawX += offsetX[extraA];
        			drawY += offsetY[extraA];
        			frameIndex2 =frames[extraA];
        		}
        		moveWithCollision(0, 1);
        		if(++extraA == frames.length) {
        			this.setState((byte) 17);
        		}
                break;
            case 12:
        		game.showIntro = false;
    			// Stagger plays the frames in reverse while nudging backward, with the same 30%
    			// special counter as type 9.
    			if ((frames = new byte[] { 14, 13, 12, 11}) != null) {
    				moveWithCollision(facingLeft ? 1 : -1, 1);
    				frameIndex2 = frames[extraA];
    			}
        		if(++extraA == frames.length) {
        			if(GameMain.chance(30)) {
        				game.showIntro = true;
        				this.setState((byte) 27);
        			}else {
        				this.setState(KIND_0);
        			}
        		}
                break;
            case 13:
            	if (((frames = new byte[] {14, 14, 13, 13, 12, 12, 11, 11}) != null)) {
    				frameIndex2 = frames[extraA];
    			}
            	if(++extraA == frames.length) {
            		this.onStateEnd();
            		this.setState((byte) 15);
            		game.showIntro = false;
            		inputBlocked = false;
            		GameMain.viewport.ignoreTrigger = false;
            		game.stageCleared[game.currentStage] = 1;
            	}
                break;
            case 17:
            	if (((frames = new byte[] {0, 1, 0, 2}) != null)) {
    				frameIndex2 = frames[extraA % 4];
    			}
                break;
            case 18:
        		if (((frames = new byte[] { 6, 6}) != null)) {
    				frameIndex2 = frames[extraA];
    			}
            	if(++extraA == frames.length) {
            		this.setState(KIND_8);
            	}
                break;
            case 27:
        		if (((frames = new byte[] { 1,1,1,1,1,1}) != null)) {
    				frameIndex2 = frames[extraA];
    			}
            	if(extraA == 0) {
            		game.addEffect(posX, posY, (byte) 0xd, facingLeft ? 0 : 1, 0, 0);
            	}
            	if(++extraA == frames.length) {
            		game.showIntro = false;
            		inputBlocked = false;
            		setState((byte) 31);
            	}
                break;
            // Slam special: most frames are blank (-1), and the sprite rises up to 15 pixels on
            // entries 6 to 8. Entry 9 adds a timed effect of kind 7 to GameMain.enemyShots, and
            // after 25 frames the boss pauses in state 17.
            case 31:
        		if ((frames = new byte[]{-1, 17, -1, 16, 17, 17, 17, 17, 16, -1, -1, -1, -1, -1,
    				-1, -1, -1, -1, -1, -1, -1, -1, -1,
    				-1, -1}) != null) {
    				offsetY = new byte[]{0, 0, 0, 0, 0, 0, -10, -15, -15, 0, 0, 0, 0, 0,
    					0, 0, 0, 0, 0, 0, 0, 0, 0,
    					0, 0};
    			}
        		if(extraA == 0) {
        		}
        		if(extraA == 9) {
        			game.addTimedEffect(posX, posY, 0x7, facingLeft, 0, 0, 0, 0, 0, GameMain.enemyShots);
        		}
        		drawY += offsetY[extraA];
    			frameIndex2 = frames[extraA];
            	if(++extraA == frames.length) {
            		game.showIntro = false;
            		setState((byte) 17);
            	}
                break;
            default:
                break;
        }
    }

    /**
     * Boss type 7, in the same scheme, with three differences: the patrol needs only active and
     * armed (not ready), a stagger counters with the special 20% of the time and otherwise winds
     * up (18), and the special ends in state 30.
     */
    public void animateType7() {
        switch (stateKind) {
            case 0:
        		if((frames = new byte [] {5, 4, 5,4}) != null) {
        			frameIndex2 = frames[extraA];
        		}
        		if(++extraA == frames.length) {
        			this.setState(KIND_1);
        		}
        		break;
            case 1:
                if (this.active && armed) {
                	if ((frames = new byte[] {6, 9, 10, 11}) != null) {
            			frameIndex2 = frames[extraA % 4];
            		}
                }
                break;
            case 8:
        		// Lunge: on the last two frames the drawn sprite moves 35 pixels forward while
        		// posX stays put.
        		if ((frames = new byte[] {6, 12,14,15, 15}) != null) {
        			if(facingLeft) {
        				offsetX = new byte[] {0, 0, -5,-35, -35};
        			}else {
        				offsetX = new byte[] {0, 0, 5, 35, 35};
        			}
        			drawX += offsetX[extraA];
        			frameIndex2 = frames[extraA];
        		}
        		moveWithCollision(0, 1);
        		if(++extraA == frames.length) {
        			this.setState((byte) 17);
        		}
                break;
            case 12:
        		game.showIntro = false;
    			if ((frames = new byte[] {8, 17,18}) != null) {
    				moveWithCollision(facingLeft ? 1 : -1, 1);
    				frameIndex2 = frames[extraA];
    			}
        		if(++extraA == frames.length) {
        			if(GameMain.chance(20)) {
        				game.showIntro = true;
        				this.setState((byte) 27);
        			}else {
        				this.setState((byte) 18);
        			}
        		}
                break;
            case 13:
            	if (((frames = new byte[] {8,8,17,17,18,18}) != null)) {
    				frameIndex2 = frames[extraA];
    			}
            	if(++extraA == frames.length) {
            		this.onStateEnd();
            		this.setState((byte) 15);
            		game.showIntro = false;
            		inputBlocked = false;
            		GameMain.viewport.ignoreTrigger = false;
            		game.stageCleared[game.currentStage] = 1;
            	}
                break;
            case 17:
            	if (((frames = new byte[] {5, 5,4,4}) != null)) {
    				frameIndex2 = frames[extraA % 4];
    			}
                break;
            case 18:
        		if (((frames = new byte[] { 6, 6}) != null)) {
    				frameIndex2 = frames[extraA];
    			}
            	if(++extraA == frames.length) {
            		this.setState(KIND_8);
            	}
                break;
            case 27:
        		if (((frames = new byte[] { 13,13,13,13,13,13}) != null)) {
    				frameIndex2 = frames[extraA];
    			}
            	if(extraA == 0) {
            		game.addEffect(posX, posY, (byte) 0xd, facingLeft ? 0 : 1, 0, 0);
            	}
            	if(++extraA == frames.length) {
            		game.showIntro = false;
            		inputBlocked = false;
            		setState((byte) 30);
            	}
                break;
            case 29:
        		if (((frames = new byte[] {1,0,1,2,3,5,4,5,4}) != null)) {
    				frameIndex2 = frames[extraA];
    			}
            	if(++extraA == frames.length) {
            		this.setState(KIND_1);
            	}
                break;
            // Special: the first frame adds effect 5 (20 pixels further right when facing right)
            // and entry 7 adds effect 6, both to GameMain.enemyShots. The sprite shifts back and
            // forth by the offsets, then the boss pauses.
            case 30:
        		if ((frames = new byte[]{13, 13, 13, 20, 19, 16, 16, 16, 16, 16, 16, 16}) != null) {
    				if(facingLeft) {
    					offsetX = new byte[] { 0, 0, 0, -10, 24, -28, -28, -28, -28, -28, -28, -28,};
    				}else {
    					offsetX = new byte[] { 0, 0, 0, 10, -24, 28, 28, 28, 28, 28, 28, 28,};
    				}
    				if(extraA == 0) {
    					game.addTimedEffect(facingLeft ? posX : posX + 20, posY + 10, 0x5, facingLeft, 0, 0, 0, 0, 0, GameMain.enemyShots);
    				}
    				if(extraA == 7) {
    					game.addTimedEffect(facingLeft? posX-49 : posX+22, posY+10, 0x6, facingLeft, 0, 0, 0, 0, 0, GameMain.enemyShots);
    				}
    				drawX += offsetX[extraA];
    				frameIndex2 = frames[extraA]; 
    			}
            	if(++extraA == frames.length) {
            		game.showIntro = false;
            		this.setState((byte) 17);
            	}
                break;
            default:
                break;
        }
    }

    /**
     * Type 0 states: 0 idle, 1 walk, 2 run, 3 jump rise, 4 airborne, 5 landing, 6 fall, 8 combo, 9
     * air attack, 10 run attack, 11 rising at a trigger tile, 12 hit, 13 death, 14 level up, 19
     * basic skill, 20 to 26 menu skills, 27 and 28 skill menu, 33 teleport. applyMovement can
     * itself switch to falling or call landHit.
     */
    public void animateType0() {
        if (cooldown2 > 0) {
            cooldown2--;
        }
        // Outside the death state, zero health starts the death animation. Dropping more than 40
        // pixels below the map's last row switches the canvas to state 12 at once; for a 15-row
        // map the limit is 15*24 + 40 = 400.
        if (stateKind != 13) {
            if (health <= 0) {
                inputBlocked = true;
                health = 0;
                setState((byte) 13);
            }
            if (posY > TileMap.mapSize[1] * 24 + 40) {
                inputBlocked = true;
                health = 0;
                GameCanvas.changeState((byte) 12);
            }
        }

        switch (stateKind) {
        	// Idle loops 8 frames. The 5-pixel downward probe each tick turns a lost floor into a
        	// fall via hitWall; in noClip mode no probe is made.
        	case 0:
        		frameLoading = false;
        		if ((frames = new byte [] {0, 0, 1, 1, 2, 2, 3, 3}) != null) {
        			frameIndex2 = frames[extraA];
        		}
        		frameLoading = false;
        		if (noClip) {
        			applyMovement(0,0);
        		}
        		else {
        			applyMovement(0, 5);
        		}
        		//when the frame array is over, reset it
        		if (++extraA == frames.length) {
        			extraA = 0;
        		}
        		break;
            // Walking moves 8 pixels per tick with a 1-pixel bob, and the 10-pixel downward part
            // keeps the feet on floors and slopes. After 16 ticks extraA exceeds 15 and walking
            // becomes running.
            case 1:
                if (!inputBlocked) {
                	if ((frames = new byte [] {26, 27,28, 29, 30, 31}) != null) {
			            //the walking frame
			            frameIndex2 = frames[extraA % frames.length];
			            offsetY = new byte [] {-1,0,0,-1,0,0};
						if (facingLeft) {
			            	applyMovement(-8 , 10);
			            } else {
			            	applyMovement(8 , 10);
            			}
		                drawY += offsetY[extraA % frames.length];
		                if (++extraA > 15) {
			                setState(KIND_2);
			            }
                	}
                }
                break;
        	// Running first checks 5 pixels past the leading edge for a trigger tile and switches
        	// to state 11 if one is found. It moves 16 pixels per tick in two collision-checked
        	// 8-pixel steps, adding dust effects on frames 0 and 2.
        	case 2:
        		if (!inputBlocked) {
        			if (GameMain.viewport.isTrigger(posX + (this.facingLeft ? -5 : width + 5), posY)) {
        				setState((byte) 11);
        			}
        		if (((frames = new byte [] {37, 38, 37, 38}) != null)) {
	        		if (this.facingLeft) {
	        			applyMovement(-8, 1);
	        			applyMovement(-8, 1);
	        		} else {
	        			applyMovement(8, 1);
	        			applyMovement(8, 1);
	        		}
	        		frameIndex2 = frames[extraA];
	        		if (extraA == 0 || extraA == 2) {
	        			game.addEffect(posX + (facingLeft ? 15 : -15), posY + 10, (byte) 0xb, ((facingLeft) ? 0 : 1), 0, 0);
	        		}
        		}
        		if(++extraA >= frames.length) {
	        		extraA = 0;
	        	}
    		}
        	break;
            // Jump rise: tick 0 lifts 1 pixel. Later ticks move twice by half of verticalSpeed while
            // applyGravity adds gravity, and horizontal drift is 4 pixels per step only when moving.
            // From -26, verticalSpeed reaches 2 on the seventh tick and the jump hands over to state
            // 4.
            case 3:
            	if ((frames = new byte[] {4, 17, 17,17, 17,17, 17}) != null     ) 
            		{
	                if (extraA == 0) {
	                	frameIndex2 = 4;
	                } else {
	                    frameIndex2 = 17;
	                }
	                if (extraA == 1) {
	                    game.addEffect(posX + (facingLeft ? -8 : -8), posY + 13, (byte) 1, 0, 0, 0);
	                }
	                if (facingLeft) {
	                    applyMovement((moving ? -4 : 0), extraA == 0 ? -1 : verticalSpeed / 2);
	                    applyMovement((moving ? -4 : 0), extraA == 0 ? -1 : verticalSpeed / 2);
	                } else {
	                    applyMovement((moving ? 4 : 0), extraA == 0 ? -1 : verticalSpeed / 2);
	                    applyMovement((moving ? 4 : 0), extraA == 0 ? -1 : verticalSpeed / 2);
	                }
	                applyGravity();
	                ++extraA;
	                if (verticalSpeed >= 0) {
	                    setState(KIND_4);
	                }
            	}
                break;
            // Airborne continues the same physics with no exit of its own; the floor contact in
            // applyMovement calls landHit, which picks landing or walking.
            case 4:
            	//jumping
            	frameIndex2 = 13;
            	if (facingLeft) {
            		applyMovement((moving ? -4 : 0), verticalSpeed / 2);
            		applyMovement((moving ? -4 : 0), verticalSpeed / 2);
            	} else {
            		applyMovement((moving ? 4 : 0), verticalSpeed / 2);
            		applyMovement((moving ? 4 : 0), verticalSpeed / 2);
            	}
            	applyGravity();
            	++extraA;
                break;
        	// Landing lasts one tick: it goes straight to walking if a direction key is held,
        	// otherwise to idle.
        	case 5:
        		{
            		frameIndex2 = 4;
            		if (hasInput) {
            			setState(KIND_1);
            		} else {
            			setState(KIND_0);}
            	}
        		break;
            // Falling starts at speed 10 (5 per half step) and accelerates through applyGravity.
            // Without horizontal drift it makes a single full-speed step instead of two half
            // steps.
            case 6:
            	if (extraA == 0) {
                    verticalSpeed = 10;
                }
             	frameIndex2 = 13;
            	if (moving) {
            		if (facingLeft) {
            			applyMovement(-3, verticalSpeed / 2);
            			applyMovement(-3, verticalSpeed / 2);
            		} else {
            			applyMovement(3, verticalSpeed / 2);
            			applyMovement(3, verticalSpeed / 2);
            		}
            	} else {
            		applyMovement(0, verticalSpeed);
            	}
            	applyGravity();
            	break;
            case 7:
            	frames = new byte[] {4, 4, 6, 6};
            	frameIndex2 = frames[extraA % 4];
            	++extraA;
            	break;
            // Combo: each tick shows one entry (entries 8 and 9 raised 15 and 20 pixels), advances
            // extraA, and ends when extraA reaches loopLength. The first press sets 3, and presses
            // during the combo raise it to 7 and then 15. With only 12 entries, 15 lets the whole
            // list play and frames.length ends it.
            case 8:
            	if ((frames = new byte[] { 24, 25, 0, 18, 19, 20, 0, 21, 21, 22, 23, 4 }) != null) {
            		offsetY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, -15, -20, 0, 0, 0};
            		drawY += offsetY[extraA];
                    frameIndex2 = frames[extraA];
                    ++extraA;
    
                if (extraA == loopLength) {
                        setState(KIND_0);
                    }	
                if (extraA == frames.length) {
                    setState(KIND_0);
                }
                // The 1-pixel downward probe keeps the floor checked under the attacking actor.
                applyMovement(0, 1);
            	}
                break;
            // Air attack plays four frames while the jump physics continue, then returns to the
            // airborne state.
            case 9:
            	frames = new byte[]{5, 7, 7, 8};
            	applyMovement((facingLeft ? 0  : 0), verticalSpeed / 2);
            	applyMovement((facingLeft ? 0  : 0), verticalSpeed / 2);
               	applyGravity();
            	frameIndex2 = frames[extraA];
                if (++extraA == frames.length) {
                    setState(KIND_4);
                }
            	break;
            // Run attack slides 5 pixels forward per tick for five frames, then idles.
            case 10:
                frames = new byte[]{32, 33, 33, 33, 34};
                frameIndex2 = frames[extraA];
                applyMovement(facingLeft ? -5 : 5, 1);
                if (++extraA == frames.length) {
                    setState(KIND_0);
                }
                break;
        	// Shows frame 39 first, then alternates 40 and 41 while rising 10 pixels per tick;
        	// drawX is set, not added, to a 5-pixel shift toward the wall. Once the point 5 pixels
        	// past the leading edge is walkable, it jumps off with verticalSpeed -20 and no drift.
        	// Otherwise a guide arrow is drawn, with its third argument alternating between 0 and
        	// 1.
        	case 11:
            if (extraA == 0) {
                frameIndex2 = 39;
            } else {
                if ((frames = new byte[]{40, 41}) != null) {
                    frameIndex2 = frames[extraA % 2];
                    applyMovement(0, -10);
                }
            }
            drawX = facingLeft ? -5 : 5;

            if (GameMain.viewport.isWalkable(posX + (facingLeft ? -5 : width + 5), posY)) {
                setState(KIND_3);
                moving = false;
                verticalSpeed = -20;
                game.addEffect(posX, posY + 10, (byte) 0xb, facingLeft ? 0 : 1, 0, 0);
            } else if (extraA % 2 == 0) {
            	game.drawArrow(facingLeft ? posX: posX + 5, posY + 20, 0, facingLeft);
            } else {
                 game.drawArrow(facingLeft ? posX: posX + 5, posY + 20, 1, facingLeft);
            }
            extraA++;
            break;
        // Hit knockback: three ticks of 5 pixels opposite the facing with a 2-4-2 pixel lift, then
        // idle with input re-enabled.
        case 12:
            frameIndex2 = 56;
            offsetY = new byte[]{-2, -4, -2};
            drawY += offsetY[extraA];
            applyMovement((facingLeft ? 5 : -5), 0);
            if (++extraA == offsetY.length) {
                setState(KIND_0);
                inputBlocked = false;
            }
            break;
        // Death raises GameMIDlet.frameDelay to 300 and pushes the body 10 pixels backward per
        // tick along a small arc. On the last frame it draws that frame itself, switches the
        // canvas to state 12 and sets the delay back to 100.
        case 13:
            if ((frames = new byte[] {49 ,49 ,49, 50, 55}) != null) {
            	offsetY = new byte [] {0, -8, -10, -8, 0};
            	frameIndex2 = frames[extraA];
            	GameMIDlet.frameDelay = 300;
            	applyMovement((facingLeft ? 10 : -10), 1);
            	drawY += offsetY[extraA];
            	if (++extraA == frames.length) {
            		drawX += posX;
                    drawY += posY;
                    SpriteRenderer.drawPolygon((byte) 0x12, drawX  , drawY  + 10, facingLeft, game.roleClips, game.roleFrames[frameIndex2], 20);
            		GameCanvas.changeState((byte) 12);
            		GameMIDlet.frameDelay = 100;
            	}
            }
            break;
        // Level up: the first tick adds effect 12; later ticks draw an image that rises 2 pixels
        // per tick. Input is re-enabled at the end.
        case 14:
            frames = new byte[]{59, 45, 46, 47, 47, 47, 47};
            frameIndex2 = frames[extraA];
            if (extraA == 0) {
                game.addEffect(posX + width / 2, posY + 15, (byte) 12, 0, 0, 0);
            } else {
                SpriteRenderer.addSpriteImage(34, posX - 8, posY - 20 - 2 * extraA, 36, (byte) 0, 21);
            }
            if (++extraA == frames.length) {
                setState(KIND_0);
                inputBlocked = false;
            }
            break;
        // Basic skill (selectedSkill 0): on entry 2 it adds timed effect 3 to GameMain.hitZones 24 pixels
        // in front. It also adds effect 8 when skill level 1 is 3 or more, and effect 9 when it is
        // 5 or more. The jump physics keep running, so it also works in the air.
        case 19:
            frames = new byte[]{9, 10, 12, 11, 12};
            frameIndex2 = frames[extraA];
            if (extraA == 2) {
                game.addTimedEffect(facingLeft ? posX - 24 : posX + 24, posY, 3, facingLeft, 0, 0, 0, 0, 0, GameMain.hitZones);
                if (GameCanvas.skillLevels[1] >= 3) {
                    game.addTimedEffect(facingLeft ? posX - 24 : posX + 24, posY, 8, facingLeft, 0, 0, 0, 0, 0, GameMain.hitZones);
                }
                if (GameCanvas.skillLevels[1] >= 5) {
                    game.addTimedEffect(facingLeft ? posX - 24 : posX + 24, posY, 9, facingLeft, 0, 0, 0, 0, 0, GameMain.hitZones);
                }
            }
            applyMovement((facingLeft ? 0 : 0), verticalSpeed / 2);
            applyMovement((facingLeft ? 0 : 0), verticalSpeed / 2);
            applyGravity();
            if (++extraA == frames.length) {
                setState(KIND_0);
            }
            break;
        // Menu skill 1: mostly blank frames (-1), with effect 10 added on entry 1.
        case 20:
            frames = new byte[]{35, 36, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 36, 0, 1};
            frameIndex2 = frames[extraA];
            if (extraA == 1) {
                game.addEffect(posX, posY, (byte) 10, facingLeft ? 0 : 1, 0, 0);
            }
            if (++extraA == frames.length) {
                setState(KIND_0);
                inputBlocked = false;
            }
            break;
        // Menu skill 2: moves forward by the listed steps, repeating entry 5 four times, for 113
        // pixels if nothing blocks (12+6+80+12+3). It rises 12 pixels on entry 2 and hands over to
        // state 22. During states 21 and 22, applyMovement treats slopes as walls.
        case 21:
            frames = new byte[]{51, 52, 53, 53, -1, 54, 54, 54, -1};
            frameIndex2 = frames[extraA];
            offsetX = new byte[]{0, 0, 12, 6, 0, 20, 12, 3, 0};
            applyMovement(facingLeft ? -offsetX[extraA] : offsetX[extraA], 0);
            if (extraA == 5) {
                applyMovement(facingLeft ? -offsetX[extraA] : offsetX[extraA], 0);
                applyMovement(facingLeft ? -offsetX[extraA] : offsetX[extraA], 0);
                applyMovement(facingLeft ? -offsetX[extraA] : offsetX[extraA], 0);
            }
            if (extraA == 2) {
                applyMovement(0, -12);
            }
            if (extraA == 0) {
                game.addEffect(posX + (facingLeft ? -offsetX[extraA] : offsetX[extraA]), posY, (byte) 6, facingLeft ? 0 : 1, 0, 0);
            }
            if (++extraA == frames.length) {
                setState((byte) 22);
            }
            break;
        // Second half of skill 2: its first tick lowers the actor by the 12 pixels raised in state
        // 21 and adds effect 7 at the draw position; then it idles with input re-enabled.
        case 22:
            if (facingLeft) {
                offsetX = new byte[]{0, 0, -4, 0, 0};
            } else {
                offsetX = new byte[]{0, 0, 8, 0, 0};
            }
            offsetY = new byte[]{0, 0, 0, 0, 0};
            frames = new byte[]{-1, -1, 3, 1, 1};
            frameIndex2 = frames[extraA];
            applyMovement(facingLeft ? -offsetX[extraA] : offsetX[extraA], offsetY[extraA]);
            if (extraA == 0) {
                applyMovement(0, 12);
                game.addEffect(drawX, drawY, (byte) 7, facingLeft ? 0 : 1, 0, 0);
            }
            if (++extraA == frames.length) {
                setState(KIND_0);
                inputBlocked = false;
            }
            break;
        // Menu skill 3: timed effect 4 is added to GameMain.hitZones at the actor on entry 2,
        // followed by a long hold frame before idling.
        case 23:
            frames = new byte[]{57, 56, 58, 58, 58, 58, 58, 58, 58, 58, 58, 58, 58, 58, 0, 0};
            frameIndex2 = frames[extraA];
            if (extraA == 2) {
                game.addTimedEffect(posX, posY, 4, facingLeft, 0, 0, 0, 0, 0, GameMain.hitZones);
            }
            if (++extraA == frames.length) {
                setState(KIND_0);
                inputBlocked = false;
            }
            break;
        // Menu skills 4 to 6 (states 24, 25, 26) share one animation. They differ only in the
        // timed effect kind (0, 1, 2) added on entry 1 and its height (2, 0, 10 pixels below
        // posY).
        case 24:
            if ((frames = new byte[]{9, 10, 12, 11, 12}) != null) {
            	frameIndex2 = frames[extraA];
            	if (extraA == 1) {
            		game.addTimedEffect(facingLeft ? posX : posX + 24, posY + 2, 0, facingLeft, 0, 0, 0, 0, 0, GameMain.hitZones);
            	}
            	if (++extraA == frames.length) {
                    setState(KIND_0);
                    inputBlocked = false;
                }
            }
            break;
        case 25:
            if ((frames = new byte[]{9, 10, 12, 11, 12}) != null) {
            	frameIndex2 = frames[extraA];
            	if (extraA == 1) {
            		game.addTimedEffect(facingLeft ? posX : posX + 24, posY, 1, facingLeft, 0, 0, 0, 0, 0, GameMain.hitZones);
            	}
            	if (++extraA == frames.length) {
                    setState(KIND_0);
                    inputBlocked = false;
                }
            }
            break;
        case 26:
            if ((frames = new byte[]{9, 10, 12, 11, 12}) != null) {
            	frameIndex2 = frames[extraA];
            	if (extraA == 1) {
            		game.addTimedEffect(facingLeft ? posX : posX + 24, posY + 10, 2, facingLeft, 0, 0, 0, 0, 0, GameMain.hitZones);
            	}
            	if (++extraA == frames.length) {
                    setState(KIND_0);
                    inputBlocked = false;
                }
            }
            break;
        // Skill menu opening: effect 9 on the first tick, six frames, then state 28.
        case 27:
            if ((frames = new byte[]{42, 43, 44, 42, 43, 44 }) != null) {
            	frameIndex2 = frames[extraA];
            	if (extraA == 0) {
            		game.addEffect(posX, posY, (byte) 0x9, facingLeft ? 0 : 1, 0, 0);
            	}
            	if (++extraA == frames.length) {
                    setState((byte) 28);
                }
            }
            break;
        // Shows the menu background and image for ten ticks, then closes the menu. selectedSkill, cycled
        // with the '7' key, picks the skill state: 1 → 20, 2 → 21, 3 → 23, 4 → 24, 5 → 25, 6 → 26.
        case 28:
            if ((frames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}) != null) {
            	TileMap.drawScrollingBackground(51, TileMap.cameraY + 160, 100, 19);
            	SpriteRenderer.addSpriteImage(44, TileMap.cameraX + 60, TileMap.cameraY + 60, 20, (byte) 1, 19);
            	if (++extraA == frames.length) {
            		game.showMenu = false;
            		// start the skill selected in the menu
            		switch (selectedSkill) {
            		case 1:
            			setState((byte) 20);
            			break;
            		case 2:
            			setState((byte) 21);
            			break;
            		case 3:
            			setState((byte) 23);
            			break;
            		case 4:
            			setState((byte) 24);
            			break;
            		case 5:
            			setState((byte) 25);
            			break;
            		case 6:
            			setState((byte) 26);
            			break;
            		default:
            			break;
            		}                    
            	}
            }
            break;
        // Teleport: effect 7 on the first tick and a 6-pixel step on entry 2. onKeyPress clears
        // the target before entering, so the move on entry 1 happens only if the game has stored a
        // target by then.
        case 33:
            offsetX = new byte [] {0,0,6,0,0};
            frames = new byte[]{-1, -1, 3, 1, 1};
            frameIndex2 = frames[extraA];
            applyMovement(facingLeft ? -offsetX[extraA] : offsetX[extraA], 0);
            if (extraA == 0) {
            game.addEffect(drawX, drawY, (byte) 0x7, facingLeft ? 0 : 1, 0, 0);
        	}
            // jump to the stored target position on the second frame
            if (extraA == 1 && game.targetIndex != -1) {
            	facingLeft = game.targetFacing;
            	posX = game.targetX;
            	posY = game.targetY;
            }
            if (++extraA == frames.length) {
            	setState(KIND_0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Enemy type 1: 0 intro, 1 patrol (looping; reactToTarget advances extraA), 8 attack, 12
     * stagger, 13 death then removal, 16 knockback hop, 17 pause, 18 wind-up into attack state 8.
     */
    public void animateType1() {
        switch (stateKind) {
            case 0:
            	if ((frames = new byte[]{0,1,0,2}) != null) {
            		frameIndex2 = frames[extraA];
            	}
        		if (++extraA == frames.length) {
        			setState(KIND_1);
        		}
                break;
            case 1:
                if ((ready) && (active)) {
                	if ((frames = new byte[] {6, 7, 8, 9}) != null) {
                	frameIndex2 = frames[extraA % 4];
                	}
                }
                break;
            case 8:
        			frames = new byte[]{10, 11, 12, 12};
        		frameIndex2 = frames[extraA];
        		moveWithCollision(0, 1);
        		if (++extraA == frames.length) {
        			setState((byte) 17);
        		}
                break;
            case 12:
            	frames = new byte[]{3, 3};
            	moveWithCollision(facingLeft ? 1 : -1, 1);
            	frameIndex2 = frames[extraA];
            	if (++extraA == frames.length) {
            		setState(KIND_0);
            	}
                break;
            case 13:
                frames = new byte[]{4, 4, 5, 5};
                frameIndex2 = frames[extraA];
                if (++extraA == frames.length) {
                	onStateEnd();
                	setState((byte) 15);
                }
                break;
            // Knockback hop: for five ticks the sprite arcs up to 6 pixels and moves 4 pixels per
            // tick opposite its facing. drawY is assigned rather than added; that still
            // yields posY plus the offset, because update zeroed it and adds posY afterwards.
            case 16:
            	frames = new byte [] {3, 3, 3, 3, 3};
            	frameIndex2 = frames[extraA];
            	offsetY = new byte [] {0, -3, -6, -3, 0};
            	moveWithCollision(facingLeft ? 4 : -4, 1);
            	drawY = offsetY[extraA];
            	if (++extraA == frames.length) {
                    setState(KIND_0);
                }
            	break;
            case 17:
                frames = new byte[]{0,1,0,2};
                frameIndex2 = frames[extraA % 4];
                break;
            case 18:
        			frames = new byte[]{0,0,0,0};
                frameIndex2 = frames[extraA];
                if (++extraA == frames.length) {
                    setState(KIND_8);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Enemy type 2: the same state set as type 1, with no movement in its attack and stagger
     * states.
     */
    public void animateType2() {
        switch (stateKind) {
            case 0:
            	{if ((frames = new byte[]{2,0,2,1}) != null) {
            		frameIndex2 = frames[extraA];
            	}
        		if (++extraA == frames.length) {
        			setState(KIND_1);
        		}}
                break;
            case 1:
            	{if ((frames = new byte[]{2,0,2,1}) != null) {
            		frameIndex2 = frames[extraA % 4];
            	}}
                break;
            case 8:
            	frames = new byte [] {3, 4, 6, 5};
            	frameIndex2 = frames[extraA];
            	if (++extraA == frames.length) {
            		setState((byte) 17);
            	}
                break;
            case 12:
            	frames = new byte [] {7, 7};
            	frameIndex2 = frames[extraA];
            	if (++extraA == frames.length) {
            		setState(KIND_0);
            	}
                break;
            case 13:
            	frames = new byte[] {8, 8, 9, 9};
            	frameIndex2 = frames[extraA];
            	if (++extraA == frames.length) {
                	onStateEnd();
                	setState((byte) 15);
                }
            	break;
            case 16:
            	frames = new byte [] {7, 7, 7 , 7, 7};
            	offsetY = new byte [] {0, -3, -6, -3, 0};
            	frameIndex2 = frames[extraA];
            	moveWithCollision(facingLeft ? 4 : -4, 1);
            	drawY = offsetY[extraA];
            	if (++extraA == frames.length) {
                    setState(KIND_0);
                }
            	break;
            case 17:
            	frames = new byte [] {2,0,2,1};
            	frameIndex2 = frames[extraA % 4];
                break;
            case 18:
            	frames = new byte [] {0, 0, 0,0};
            	frameIndex2 = frames[extraA];
            	if (++extraA == frames.length) {
            		setState(KIND_8);
            	}
                break;
            default:
                break;
        }
    }
    /**
     * Enemy type 3: the same state set; its patrol frame 6 and its attack lean the drawn sprite
     * only when facingLeft.
     */
    public void animateType3() {
        switch (stateKind) {
            case 0:{if ((frames = new byte[]{0,0,0,0}) != null) {
            	frameIndex2 = frames[extraA];
            }
    		if (++extraA == frames.length) {
    			setState(KIND_1);
    		}
    		break;
            }
            case 1:
            	if ((ready) && (active)) {
            		if ((frames = new byte[] {5, 9, 2, 3, 4, 1}) != null) {
            			if (this.facingLeft) {
            				offsetX = new byte[]{0, 0, 0, 0, 0, 5};
            			} else {
            				offsetX = new byte[]{0, 0, 0, 0, 0, -5};
            			}
            			drawX += offsetX[extraA % 6];
            			frameIndex2 = frames[extraA % 6];
            		}
                }
                break;
            // Attack: the drawn sprite moves 20 pixels forward on entries 2 and 3, and only when
            // facingLeft.
            case 8:
        		if ((frames = new byte[]{10, 10, 8, 8, 10}) != null) {
        			if (this.facingLeft) {
        				offsetX = new byte[]{0, 0, -20, -20, 0};
        			} else {
        				offsetX = new byte[]{0, 0, 0, 0, 0};
        			}
        			drawX += offsetX[extraA];
        			frameIndex2 = frames[extraA];
        			if (++extraA == frames.length) {
        				setState((byte) 17);
        			}
        		}
                break;
            case 12:
            	frames = new byte[] {7, 7};
            	frameIndex2 = frames[extraA];
            	if (++extraA == frames.length) {
            		setState(KIND_0);
            	}
                break;
            // Death drops the drawn sprite 5 then 15 pixels below posY before removal.
            case 13:
            	frames = new byte[] {6, 6, 12, 12};
            	offsetY = new byte[] {5,5, 15, 15};
            	drawY += offsetY[extraA];
            	frameIndex2 = frames[extraA];
            	if (++extraA == frames.length) { 
            		this.onStateEnd();
                    setState((byte) 15);
                }
            	break;
            case 16:
            	frames = new byte [] {7, 7, 7, 7, 7};
            	offsetY = new byte [] {0, -3, -6, -3, 0};
            	frameIndex2 = frames[extraA];
            	moveWithCollision(facingLeft ? 4 : -4, 1);
            	drawY = offsetY[extraA];
            	if (++extraA == frames.length) {
                    setState(KIND_0);
                }
            	break;
            case 17:{frames = new byte[]{0,0,0,0};
                frameIndex2 = frames[extraA % 4];
                break;
            }
            case 18:
        		frames = new byte[]{0,0,0,0};
                frameIndex2 = frames[extraA];
                if (++extraA == frames.length) {
                    setState(KIND_8);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Enemy type 4: the same state set as type 1.
     */
    public void animateType4() {
        switch (stateKind) {
            case 0:
            	if((frames = new byte [] {9, 10, 9, 10, 9, 10}) != null) {
            		frameIndex2 = frames[extraA];
            	}
        		if (++extraA == frames.length) {
        			setState(KIND_1);
        		}
        		break;	
            case 1:
            	if ((ready) && (active)) {
            		if ((frames = new byte [] {6, 7, 6,7}) != null) {
            			frameIndex2 = frames[extraA % 4];
            		}
            	}
                break;
            case 8:
        		if ((frames = new byte[] {5, 5, 4, 4, 5}) != null) {
        			if (this.facingLeft) {
        				offsetX = new byte[]{0, 0, -8, -8, 0};
        			} else {
        				offsetX = new byte[]{0, 0, 2, 2, 0};
        			}
        			drawX += offsetX[extraA];
        			frameIndex2 = frames[extraA];
        			if (++extraA == frames.length) {
        				setState((byte) 17);
        			}
        		}
                break;
            // After the stagger it idles with hurtCooldown 2, so further hits are ignored for
            // two more ticks.
            case 12:
            	frames = new byte [] {0, 0};
            	frameIndex2 = frames[extraA];
            	if (++extraA == frames.length) {
            		setState(KIND_0);
            		hurtCooldown = 2;
            	}
                break;
            case 13:
            	frames = new byte [] {0, 1, 2, 8};
            	frameIndex2 = frames[extraA];
            	if (++extraA == frames.length) {
            		this.onStateEnd();
                    setState((byte) 15);
                }
            	break;
            case 16:
            	frames = new byte [] {0, 0, 0, 0, 0};
            	offsetY = new byte [] {0, -3, -6, -3, 0};
            	frameIndex2 = frames[extraA];
            	moveWithCollision(facingLeft ? 4 : -4, 1);
            	drawY = offsetY[extraA];
            	if (++extraA == frames.length) {
                    setState(KIND_0);
                }
            	break;
            case 17:
            	frames = new byte [] {9, 10, 9, 10};
            	frameIndex2 = frames[extraA % 4];
                break;
            case 18:
        		frames = new byte [] {9,9,9,9};
        		frameIndex2 = frames[extraA];
                if (++extraA == frames.length) {
                    setState(KIND_8);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Type 6 has no AI call in update; it patrols inside its attack state 8. It walks 2 pixels per
     * tick and turns when x leaves patrolStartX .. patrolStartX + patrolLength. extraA advances only while
     * it moves, and a positive hurtCooldown freezes it.
     */
    public void animateType6() {
        switch (stateKind) {
            case 8:
            	if ((hurtCooldown <= 0) && (active)) {
            		if ((frames = new byte[] {4, 5, 6, 7, 6, 5}) != null) {
            			moveWithCollision(facingLeft ? -2 : 2, 1);
            			frameIndex2 = frames[extraA % 6];
            			if (posX > patrolStartX + patrolLength) {
                            facingLeft = true;
                        }
            			if (posX < patrolStartX) {
                            facingLeft = false;
                        }
            			++extraA;
            		}
                }
                break;
            // After a stagger it resumes patrolling with hurtCooldown 4, so it stands still for
            // four ticks and ignores hits meanwhile.
            case 12:
            	frames = new byte[] {8,6,8,6};
            	frameIndex2 = frames[extraA];
            	if (++extraA == frames.length) {
            		setState(KIND_8);
            		hurtCooldown = 4;
            	}
               	break;
        	case 13:
        		frames = new byte[] {0,1,2,3};
        		frameIndex2 = frames[extraA];
        		if (++extraA == frames.length) {
        			this.onStateEnd();
        			setState((byte) 15);
        		}
            	break;
            default:
                break;
        }
    }
    /**
     * Type 5 flies: moveWithCollision returns at once for it, and reactToTarget moves its posX
     * directly, so terrain never stops it.
     */
    public void animateType5() {
        switch (stateKind) {
            case 1:
        		if ((frames = new byte[]{2,1,3}) != null) {
        			frameIndex2 = frames[extraA%3];
        		}
        		break;
            // Swoop: posX and posY themselves move. It goes 4, 8, 12, then 16 pixels per tick
            // toward the facing side, 168 pixels in all. Vertically it drops 24 and climbs back
            // 24, ending at its starting height.
            case 8:
        		frames = new byte[] {4,4,4,4,4,4,4,4,4,4,4,4};
        		if (facingLeft) {
        			offsetX = new byte[] {-4,-8,-12,-16,-16,-16,-16,-16,-16,-16,-16,-16};
        		} else {
        			offsetX = new byte[] {4,8,12,16,16,16,16,16,16,16,16,16};
        		}
        		offsetY = new byte[] {12,4,4,4, 0, 0, 0, 0, -4, -4, -4, -12};
        		posX += offsetX[extraA];
        		posY += offsetY[extraA];
        		frameIndex2 = frames[extraA];
        		if (++extraA == frames.length) {
        			setState((byte) 17);
        		}
        		break;
            case 12:
        		frames = new byte [] {5,5};
        		frameIndex2 = frames[extraA];
        		if (++extraA == frames.length) {
        			setState((byte) 17);
        			hurtCooldown = 2;
        		}
                break;
            // Death: the sprite is drawn 12, 24, 36, 48 and 60 pixels below posY on successive
            // ticks, then the actor is removed without onStateEnd.
            case 13:
            	if ((frames = new byte[] {0, 0, 0, 0, 0}) != null) {
            		offsetY = new byte[]{12,24,36,48,60};
            		drawY += offsetY[extraA];
            		frameIndex2 = frames[extraA];
            		if (++extraA == frames.length) {
            			setState((byte) 15);
                	}
            	}
            	break;
            // Knockback: moveWithCollision does nothing for type 5, so this only shows the hit
            // frame for five ticks before resuming the patrol.
            case 16:{frames = new byte[] {5,5,5,5,5};
            frameIndex2 = frames[extraA];
            moveWithCollision(facingLeft ? 4 : -4, 0);
            if (++extraA == frames.length) {
                setState(KIND_1);
            }
            break;
        }
            case 17:
            	frames = new byte[]{2, 1, 3};
            	frameIndex2 = frames[extraA%3];
                break;
            case 18:
        		frames = new byte[]{2,2};
        		frameIndex2 = frames[extraA];
                if (++extraA == frames.length) {
                    setState(KIND_8);
                }
                break;
            default:
                break;
            }
    }

    /**
     * Enemy ground movement. The probe point is dx pixels left of posX when moving left; otherwise
     * it is dx + width + 12 pixels right of posX, including when dx is 0. In the example posY 100,
     * dy 1, the snap below gives 101/24*24 - 1 = 95.
     */
    public void moveWithCollision(int dx, int dy) {
        // Type 5 is never moved or turned by terrain.
        if (actorType == 5) {
            return;
        }
        int probeX = posX + (dx < 0 ? dx : dx + width + 12);

        // If the probe's foot point is isClimbable, or either slope test matches at foot or head
        // height, the actor does not move horizontally. Its y snaps to one pixel above the
        // 24-pixel row line and its facing flips.
        if ((GameMain.viewport.isClimbable(probeX, posY + dy)
                || GameMain.viewport.isSlopeB(probeX, posY + dy)
                || GameMain.viewport.isSlopeA(probeX, posY + dy)
                || GameMain.viewport.isSlopeB(probeX, posY + dy - height)            	
                || GameMain.viewport.isSlopeA(probeX, posY + dy - height))) {
        	
        	posY = (short) ((posY + dy) / 24 * 24 - 1);
            if (facingLeft) {
                facingLeft = false;
            } else {
                facingLeft = true;
            }
        } else {

            // Otherwise it moves only if the probe point 12 pixels above the feet is walkable, and
            // turns around when it is not.
            if (GameMain.viewport.isWalkable(probeX, posY - 12)) {
                posX += dx;
            } else if (facingLeft) {
                facingLeft = false;
            } else {
                facingLeft = true;
            }

            // In canvas state 11 the result is clamped to the level. x is at least cameraX + 12
            // (with useMinBound) or 0, and at most mapSize[0]*24 - width; y is at least 10.
            if (GameCanvas.state == 11) {
    			if (GameMain.viewport.useMinBound) {
    				posX = (short) Math.max((TileMap.cameraX + 12), posX);
    			} else {
    				posX = (short) Math.max(0, posX);
    			}
    			posX = (short) (Math.min(posX, (TileMap.mapSize[0] * 24  - width)));
    			posY = (short) Math.max(10, posY);
    		}
        }
    }

    /**
     * Type 0 movement with tile collision, one (dx, dy) step per call. The frame data is reloaded
     * first, so width and height (above the feet, posY) match the current frame
     * in every probe.
     */
    public void applyMovement(int dx, int dy) {
		frameLoading = true;
		loadFrames();
		// noClip moves freely and applies dy only in state 1. In canvas state 11 it clamps x from
		// cameraX (or 0) to 240 - width, and y from height + 30 to 310.
		if (noClip) {
			posX += dx;
			if (stateKind == 1) {
			posY += dy;
			}
			if (GameCanvas.state == 11) {
	
				if (GameMain.viewport.useMinBound) {
					posX = (short) Math.max((TileMap.cameraX), posX);
				} else {
					posX = (short) Math.max(0, posX);
				}
				posX = (short) (Math.min(posX, (240 - width)));
	
				posY = (short) Math.max(height + 30, posY);
				posY = (short) Math.min(posY, 310);
			}
			return;
		}
	
		// offset from posX of the edge that leads the movement
		int pX = dx + (dx < 0 ? 0 : dx == 0 ? (facingLeft ? 0 : width) : width);
	
		// Both the feet and the head at the leading edge must be walkable; when blocked, the actor
		// is placed flush against the tile. If tileWidth is 24: posX 50 stepping -8 probes 42 and
		// ends at 42/24*24 + 24 = 48, and posX 50 with width 21 stepping +8 probes 79 and ends at
		// 79/24*24 - 21 - 1 = 50.
		if (dx != 0) {
			// during states 21 and 22 slopes also block horizontal movement
			if (stateKind != 21 && stateKind != 22) {
				if (GameMain.viewport.isWalkable(posX + pX, posY) && GameMain.viewport.isWalkable(posX + pX, posY - height)) {
					posX += dx;
				} else if (dx < 0) {
					posX = (short) ((posX + pX) / TileMap.tileWidth * TileMap.tileWidth + TileMap.tileWidth);
				} else {
					posX = (short) ((posX + pX) / TileMap.tileWidth * TileMap.tileWidth - width - 1);
				}
			} else if (GameMain.viewport.isWalkable(posX + pX, posY) && GameMain.viewport.isWalkable(posX + pX, posY - height)
					&& !GameMain.viewport.isSlopeB(posX + pX, posY) && !GameMain.viewport.isSlopeB(posX + pX, posY - height)
					&& !GameMain.viewport.isSlopeA(posX + pX, posY) && !GameMain.viewport.isSlopeA(posX + pX, posY - height)) {
				posX += dx;
			} else if (dx < 0) {
				posX = (short) ((posX + pX) / TileMap.tileWidth * TileMap.tileWidth + TileMap.tileWidth);
			} else {
				posX = (short) ((posX + pX) / TileMap.tileWidth * TileMap.tileWidth - width - 1);
			}
		}
	
		// Downward: an overlay tile sets posY to viewport.tileCount and lands. Otherwise, if both
		// foot points 5 pixels inside each edge are isClimbable, the actor keeps descending unless
		// the centre is isInteractive, which lands it. Any other case lands it at (posY +
		// dy)/tileHeight*tileHeight - 1, one pixel above the row line.
		if (dy > 0) {
			if (GameMain.viewport.hasOverlay(posX, posY + dy)) {
				posY = GameMain.viewport.tileCount;
				this.landHit();
			} else {
				if (GameMain.viewport.isClimbable(posX + 5, posY + dy) && GameMain.viewport.isClimbable(posX + width - 5, posY + dy)) {
					if (GameMain.viewport.isInteractive(posX + width / 2, this.posY + dy)) {
						this.landHit();
						posY = (short) ((posY + dy) / TileMap.tileHeight * TileMap.tileHeight - 1);
					} else {
						// Outside the listed airborne, skill and death states, descending into
						// open space sets hitWall, which becomes the fall state unless a slope
						// catches the feet.
						posY += dy;
						if (stateKind != KIND_6 && stateKind != KIND_4
								&& stateKind != KIND_12
								&& stateKind != 13
								&& stateKind != 19 && stateKind != 9) {
							hitWall = true;
						}
					}
				} else {
					this.landHit();
					posY = (short) ((posY + dy) / TileMap.tileHeight * TileMap.tileHeight - 1);
				}
			}
		} else if (dy < 0) {
			// Upward: both top corners at posY + dy - height must pass isSafe. Otherwise the head is
			// placed just under the blocking tile, and hitWall makes the actor fall.
			if (GameMain.viewport.isSafe(posX, posY + dy - height) && GameMain.viewport.isSafe(posX + width, posY + dy - height)) {
				posY += dy;
			} else {
				posY = (short) ((posY + dy - height) / TileMap.tileHeight * TileMap.tileHeight + TileMap.tileHeight + height);
				hitWall = true;
			}
		}
	
		// A slope under the centre of the feet on a downward step sets y along the diagonal. With
		// posY 100 and a centre x of 250 (250 % 24 = 10), slope B gives 96 + 24 - 10 - 1 = 109 and
		// slope A gives 96 + 10 - 1 = 105. So B rises toward larger x and A descends.
		if (GameMain.viewport.isSlopeB(posX + width / 2, this.posY) && dy > 0) {
			this.landHit();
			posY = (short) (posY / 24 * 24 + 24
					- (posX + width / 2) % 24 - 1);
			slopeDir = -1;
		} else if (GameMain.viewport.isSlopeA(posX + width / 2, this.posY) && dy > 0) {
			this.landHit();
			posY = (short) (posY / 24 * 24
					+ (posX + width / 2) % 24 - 1);
			slopeDir = 1;
		} else {
			slopeDir = 0;
			if (hitWall) {
				setState(KIND_6);
			}
		}
		// hitWall never outlives a call. The level clamp that follows matches moveWithCollision's,
		// except that the left bound is cameraX without the 12-pixel margin.
		hitWall = false;
		if (GameCanvas.state == 11) {
			if (GameMain.viewport.useMinBound) {
				posX = (short) Math.max((TileMap.cameraX), posX);
			} else {
				posX = (short) Math.max(0, posX);
			}
			posX = (short) (Math.min(posX, (TileMap.mapSize[0] * 24 - width)));
			posY = (short) Math.max(10, posY);
		}
	}

    /**
     * Moves the actor one step toward the target point; returns true once it
     * arrives there or after 30 steps.
     */
    public static boolean stepToward(Actor actor, int targetX, int targetY, int stepX, int stepY) {
        // Each axis moves by its step, or snaps to the target once within one step; x from 0
        // toward 25 with step 10 goes 10, 20, 25. The call limit is counted in extraA, which
        // update resets when the state changes, so the 30 calls run from the current state's
        // start.
        if (Math.abs(actor.posX - targetX) > stepX) {
            if (actor.posX < targetX) {
                actor.posX += stepX;
            } else {
                actor.posX -= stepX;
            }
        } else {
            actor.posX = targetX;
        }
        if (Math.abs(actor.posY - targetY) > stepY) {
            if (actor.posY < targetY) {
                actor.posY += stepY;
            } else {
                actor.posY -= stepY;
            }
        } else {
            actor.posY = targetY;
        }
        if (actor.posX == targetX && actor.posY == targetY) {
            return true;
        }
        if (++actor.extraA >= 30) {
            return true;
        }
        return false;
    }

    /**
     * Damage dealt to this actor, ignored during hurtCooldown and in the death, removal, skill
     * and skill-menu states. dmg is baseDamage minus targetDefense, randomised by dmgType. For 30: type 0
     * draws between 36 and 40, type 1 scales that by 3/2 (54 to 60), and types 2 and 3 use 33 to
     * 33 times 3/2 = 49.
     */
    public void hitByEnemy(int dmgType, int baseDamage, int targetDefense) {
    	  if (hurtCooldown > 0) {
    	      return;
    	    	}
        if (stateKind == 15
                || stateKind == 13
                || stateKind == 27
                || stateKind == 28
                || stateKind == 21
                || stateKind == 20 
                || stateKind == 23) {
            return;
        }
        int dmg = baseDamage - targetDefense;
        switch (dmgType) {
            case 0:
                dmg = game.randomRange(dmg + dmg / 5, dmg + dmg / 3);
                break;
            case 1:
            	dmg = game.randomRange(dmg + dmg / 5, dmg + dmg / 3) * 3 / 2;
            	break;
           case 2:
            	dmg = game.randomRange(dmg + dmg / 10, dmg + dmg / 8) * 3 / 2;
            	break;
           case 3:
        	   	dmg = game.randomRange(dmg + dmg / 10, dmg + dmg / 8) * 3 / 2;
        	   	break;
           default:
               break;
        }
        // The cooldown is set before the dodge roll, so even a dodged hit gives 10 ticks of
        // immunity; any result below 1 becomes 1.
        hurtCooldown = 10;
        if (dmg < 1) {
        	dmg = 1;
        }
        if (dmg < 1) {
            dmg = 1;
        }
        // A hit at zero health only restarts the death state. Otherwise dodgeChance is the percent
        // chance to dodge (effect 0x10). A landed hit shows the number, subtracts it, adds a spark
        // and starts the hit state 12.
        if (health <= 0) {
            setState((byte) 13);
        } else if (GameMain.chance(dodgeChance)) {
            game.addEffect(posX + width, posY + 10, (byte) 0x10, 0, 0, 0);
        } else {
            game.addEffect(posX, posY - height, (byte) 0x5, 0, 0, dmg);
            health -= dmg;
            game.addEffect(posX + (facingLeft ? 7 : 10), posY - 7, (byte) 0xf, ((facingLeft) ? 1 : 0), 0, 0);
            setState(KIND_12);
        }
    }


    /**
     * Damage dealt to this actor from GameMain.player. It is ignored during cooldown, death,
     * removal, the boss specials (27, 30, 31, 32) and a running stagger (12). The base is
     * player.attackPower minus this actor's defense, and with criticalChance percent chance the attackPower
     * counts twice. attackPower 36 against defense 15 gives 21, or 57 on that roll.
     */
    public void hitByPlayer(int dmgType, boolean b) {
    	  if (hurtCooldown > 0) {
    	      return;
    	    	}
        if (stateKind == 15
                || stateKind == 13
                || stateKind == 27
                || stateKind == 31
                || stateKind == 30
                || stateKind == 32
                || stateKind == 12) {
            return;
        }
        int dmg = GameMain.player.attackPower - defense;
        if (GameMain.chance(criticalChance)) {
            dmg = GameMain.player.attackPower * 2 - defense;
        }
        // Types 2 and 3 also scale with the player's skill level in slots 2 and 3: +20% per level
        // from 1 to 4, doubled at 5, so 50 at level 3 becomes 50 + 150/5 = 80. Types 3 to 6 draw
        // from a wider range starting at a fifth of the base.
        switch (dmgType) {
        case 0:
            dmg = game.randomRange(dmg + dmg / 5, dmg + dmg / 3) * 1;
            break;
        case 1:
        	dmg = game.randomRange(dmg + dmg / 5, dmg + dmg / 3) * 3 / 2;
        	break;
       case 2:
        	dmg = game.randomRange(dmg + dmg / 5, dmg + dmg / 3) * 2;
        	switch(GameCanvas.skillLevels[2]) {
        	case 1:
        		dmg = dmg + dmg * 1 /5;
        		break;
        	case 2:
        		dmg = dmg + dmg * 2 /5;
        		break;
        	case 3:
        		dmg = dmg + dmg * 3 /5;
        		break;
        	case 4:
        		dmg = dmg + dmg * 4 /5;
        		break;
        	case 5:
        		dmg = dmg * 2;
        		break;
        	default:
        		break;
        	}
        	break;
       case 3:
    	   	dmg = game.randomRange(dmg / 5, dmg + dmg / 3) * 2;
    	   	switch(GameCanvas.skillLevels[3]) {
        	case 1:
        		dmg = dmg + dmg * 1 /5;
        		break;
        	case 2:
        		dmg = dmg + dmg * 2 /5;
        		break;
        	case 3:
        		dmg = dmg + dmg * 3 /5;
        		break;
        	case 4:
        		dmg = dmg + dmg * 4 /5;
        		break;
        	case 5:
        		dmg = dmg * 2;
        		break;
        	default:
        		break;
        	}
    	   	break;
        case 4:
        	dmg = game.randomRange(dmg / 5, dmg + dmg / 3) * 3 / 2;
        	break;
        case 5:
        	dmg = game.randomRange(dmg / 5, dmg + dmg / 3) * 3 / 2;
        	break;
        case 6:
        	dmg = game.randomRange(dmg / 5, dmg + dmg / 3) * 3 / 2;
        	break;
        default:
        	break;
    	}
        if (dmg < 1) {
            dmg = 1;
        }
        // Four ticks of immunity follow. At zero health the death state starts and the player
        // receives this actor's experience reward.
        game.addEffect(posX, posY - height, (byte) 0x5, 0, 0, dmg);
        health -= dmg;
        hurtCooldown = 4;
        if (health <= 0) {
            setState((byte) 13);
            awardExperience(GameMain.player);
        } else {
            // With b, ordinary types take the knockback hop (16), while types 6 to 9 only stagger
            // (12). Without b, an enemy in its attack state 8 is not interrupted.
            if (b) {
                if (actorType != 6 && actorType != 7 && actorType != 8 && actorType != 9) {
                    setState((byte) 16);
                } else {
                    setState(KIND_12);
                }
            } else if (stateKind != KIND_8) {
                setState(KIND_12);
            }
            game.addEffect(posX + (facingLeft ? 7 : 10), posY - 7, (byte) 0xf, ((facingLeft) ? 1 : 0), 0, 0);
        }
    }


    public void setPaused(boolean b) {
    }


    public void resetInput() {
    }
    /**
     * Requests a state for the next update and restarts the frame counter. A request for idle
     * while a direction key is held becomes walking with the held key's facing, unless the actor
     * is already walking. That way landings, hit recovery and finished attacks resume walking
     * directly.
     */
    public void setState(byte state) {
        if (state == KIND_0 && stateKind != KIND_1 && hasInput) {
            facingLeft = savedFacing;
            nextState = KIND_1;
            extraA = 0;
        } else {
            extraA = 0;
            nextState = state;
        }
    }


    /**
     * Adds this actor's experience, its reward, to the receiver's experience and levels
     * up once when that reaches nextLevelExperience. At level 2 the threshold is 20: two level-3 rewards of 12
     * make 24, leaving 4 after the level-up. At most one level is gained per call.
     */
    public void awardExperience(Actor actor) {
        actor.experience += experience;
        if (actor.experience >= actor.nextLevelExperience) {
            actor.attributePoints += 5;
            ++actor.level; // level up
            if (actor.level >= 10) {
            	++actor.skillPoints;
            }
            actor.experience -= actor.nextLevelExperience;
            // Stats are recalculated before the refill, so health and mana fill to the new maxima;
            // the level-up display state 14 follows.
            GameMain.player.recalculateStats();
            actor.health = actor.maxHealth; // full heal on level up
            actor.mana = actor.maxMana;
            actor.setState((byte) 14);
        }
    }

    /** Handle landing on ground (for jumping/falling entities) */
    private void landHit() {
        // Only the airborne states (air attack 9, fall 6, airborne 4, hit 12) land. canDie turns
        // the landing into death at zero health. Otherwise it shows the landing frame, picks
        // walking if a direction key is held or the one-tick landing state 5, and adds dust under
        // the feet.
        if ((stateKind == KIND_9 || stateKind == KIND_6 || stateKind == KIND_4
                || stateKind == KIND_12) ) {
            if (canDie) {
                setState((byte) 13);
                health = 0;
            } else {
                frameIndex2 = 4;
                if (hasInput) {
                    setState(KIND_1);
                } else {
                    setState(KIND_5);
                    
                }
                game.addEffect(posX - 8, posY + 25, (byte) 1, 0, 0, 0);}
        }
    }
    public void onStateEnd() {
    }


    /**
     * Key handling, ignored while inputBlocked or game.ready is true. Codes: -5/'5' attack, -4/'6'
     * right, -3/'4' left, -2/'8' up, -1/'2' jump, '1' and '3' jump with the first and second
     * facing, '0' teleport, '7' skill selection, '9' cast.
     */
    public void onKeyPress(int keyCode) {
    	if (inputBlocked) {
    		return;
    	}
    	if (game.ready) {
    		return;
    	}
        
    	switch (keyCode) {
        	case -5:
        	case '5':
        		// In the jump states this starts the air attack, and from idle or walking the
        		// combo with loopLength 3. Pressing again during the combo extends it to 7 and
        		// then 15, and while running it starts the run attack.
        		if (stateKind == KIND_3 || stateKind == KIND_4) {
        			setState(KIND_9);
        		}
        		else if (stateKind == KIND_0 || stateKind == KIND_1) {
        			setState(KIND_8);
        			loopLength = 3;
        		}
        		else if (stateKind == KIND_8 && loopLength == 3) {
        			loopLength = 7;
        		}
        		else if (stateKind == KIND_8 && loopLength == 7) {
        			loopLength = 15;
        		}
        		else if (stateKind == KIND_2) {
       		      setState(KIND_10);
        		}
    	        break;
    	        
        	// Right is recorded in slot 1 for onKeyRelease. A press within 4 ticks of an earlier
        	// one from idle starts running. From idle it faces right, walks and opens that window;
        	// in the jump and fall states it steers right.
        	case -4:
        	case '6':
        		inputHistory[1] = keyCode;
        		hasInput = true;
            	savedFacing = false;
    			if (cooldown2 > 0) {
    				setState(KIND_2);
    			} else
            	if (stateKind == KIND_0) {
            		facingLeft = false;
            		setState(KIND_1);
            		hitW = 1;
            		cooldown2 = 4;
            	} else if (stateKind == KIND_3 || stateKind == KIND_4 || stateKind == KIND_6) {
            		facingLeft = false;
            		moving = true;
            	}
            	break;
            	
        	// Left mirrors right in slot 0, except that starting to walk in noClip mode keeps the
        	// current facing.
        	case -3:
        	case '4':
        		inputHistory[0] = keyCode;
        		hasInput = true;
            	savedFacing = true;
    			if (cooldown2 > 0) {
    				setState(KIND_2);
    			} else
        		if (stateKind == KIND_0) {
        			if (!noClip){
        				facingLeft = true;
        			}
        			setState(KIND_1);
        			hitW = 0;
        			cooldown2 = 4;
            	} else if (stateKind == KIND_3 || stateKind == KIND_4 || stateKind == KIND_6) {
            		facingLeft = true;
            		moving = true;
 	            }
        		break;
            
        	case -2:
        	case '8':
        		if (stateKind == KIND_0) {
            	lookingDown = true;
        	}
        	break;
         
            // Jumping from walking or running keeps horizontal drift, and from idle goes straight
            // up. The starting speed of -26 gives seven rising ticks (see applyGravity).
            case -1:
            case '2':
		        if (stateKind == KIND_0 || stateKind == KIND_1 || stateKind == KIND_2) {
				    if (stateKind == KIND_1 || stateKind == KIND_2) {
					    moving = true;
				    } else {moving = false;}
				    verticalSpeed = -26;
				    setState(KIND_3);
		        }
		    	break;	
		    
            // Teleport costs 20 mana and needs idle, walking or running. The stored target is
            // cleared first, so state 33 moves the actor only if a new one is supplied.
            case '0':
        	if ((stateKind == KIND_0 || stateKind == KIND_1 || stateKind == KIND_2)
        			&& mana >= 20) {
        		game.targetIndex = -1;
        		game.targetX = 0;
        		game.targetY = 0;
        		setState((byte) 33);
        		mana -= 20;
        	}
        	break;
            case '1':
                if (stateKind == KIND_0 || stateKind == KIND_1) {
            	    moving = true;
            	    facingLeft = true;
            	    verticalSpeed = -26;
            	    setState(KIND_3);
                }
		        break;

            case '3':
		        if (stateKind == KIND_0 || stateKind == KIND_1) {
            	    moving = true;
            	    facingLeft = false;
            	    verticalSpeed = -26;
            	    setState(KIND_3);
		        }
		        break;
		        
            // Cycles the skill selector selectedSkill through 0..6. The key is kept in slot 2 so that
            // onKeyRelease swallows its release.
            case '7':
            	inputHistory[2] = keyCode;
            	selectedSkill++;
            	if (selectedSkill>6) {
            		selectedSkill = 0;
            	}        
            	break;
            // Casting costs 20 mana. From idle, selection 0 runs the basic skill (19), and any
            // other selection blocks input and opens the skill menu (27, then 28). In the jump
            // states only selection 0 can be cast.
            case '9':
        		if (stateKind == KIND_0) {
        			if (mana >= 20) {
        				if (selectedSkill == 0) {
        					setState((byte) 19);
        					mana -= 20;
        				} else {
        					inputBlocked = true;
        					game.showMenu = true;
        					setState((byte) 27);
        					mana -= 20;
        				}
        			}
        		} else if ((stateKind == KIND_3 || stateKind == KIND_4) && mana >= 20 && selectedSkill == 0) {
        			setState((byte) 19);
        			mana -= 20;
        		}
            	break;
            default:
                break;
        }

    }


	/**
	 * Releasing the key stored in slot 2 does nothing more. Releasing the stored left or right key
	 * clears hasInput and drift. Any other release then stops walking, running or a pending walk:
	 * idle is requested and a 1-pixel downward probe re-seats the actor on the floor.
	 */
	public void onKeyRelease(int keyCode) {
		lookingDown = false;
		
		if (game.ready) {
			return;
		}
		
		if (inputHistory[2] == keyCode) {
			inputHistory[2] = -999;
			return;
		}
		if (inputHistory[0] == keyCode) {
			hasInput = false;
	        inputHistory[0] = -999;
			moving = false;
		}
		if (inputHistory[1] == keyCode) {
			hasInput = false;
	        inputHistory[1] = -999;
			moving = false;
		}
		if (stateKind == KIND_1 || nextState == KIND_1 || stateKind == KIND_7 || stateKind == KIND_2) {
				setState(KIND_0);
				applyMovement( 0, 1);
			}
	}


	
  /**
   * Boss AI, run only for types 7 to 9 while armed. In patrol (state 1), every 20 ticks there is a
   * 50% chance to pause in state 17. The player counts only when its centre is within patrolStartX -
   * patrolLength .. patrolStartX + patrolLength + 30, less than 30 pixels away vertically, and only while
   * engaged.
   */
  public void tryAttackTarget(EntityState attacker, EntityState target, int swingRange) {
      if (health <= 0) {
          return;
      }
      int attackerCenterX = attacker.posX + attacker.width / 2;
      int targetCenterX = target.posX + target.width / 2;

      switch (attacker.stateKind) {
          case 1:
              if (++extraA == 20) {
                  extraA = 0;
                  if (GameMain.chance(50)) {
                      setState((byte) 17);
                  }
              }
              checkTarget: {
              if ((targetCenterX <= attacker.patrolStartX + attacker.patrolLength + 30) && (targetCenterX >= attacker.patrolStartX - attacker.patrolLength)) {
                  if ((Math.abs(target.posY - attacker.posY) < 30) && engaged) {
                      // Within swingRange, a 70% roll makes the boss face the player. With 70% it
                      // then starts its special (27, setting game.showIntro and its own
                      // inputBlocked), otherwise it restarts patrol. Equal centres skip to the
                      // patrol code.
                      if (Math.abs(attackerCenterX - targetCenterX) < swingRange && GameMain.chance(70 )) {
                          if (attackerCenterX > targetCenterX) {
                              facingLeft = true;
                              if (GameMain.chance(70)) {
                                      game.showIntro = true;
                                      inputBlocked = true;
                                      setState((byte) 27);
                              } else {
                                      setState(KIND_1);
                              }
                              engaged = false;
                              return;
                          } 
                          if (attackerCenterX < targetCenterX) {
                              facingLeft = false;
                              if (GameMain.chance(70)) {
                                      game.showIntro = true;
                                      inputBlocked = true;
                                      setState((byte) 27);
                              } else {
                                      setState(KIND_1);
                              }
                              engaged = false;
                              return;
                          }
                          break checkTarget;
                      }
                      // Reached when the swingRange test fails. Closer than 24 pixels, an 80% roll
                      // makes the boss face the player and usually (80%) wind up a normal attack
                      // (18), otherwise start the special.
                      if (Math.abs(attackerCenterX - targetCenterX) < 24 && GameMain.chance(80 )) {
                          if (attackerCenterX > targetCenterX) {
                              facingLeft = true;
                              if (GameMain.chance(80)) {
                                      setState((byte) 18);
                              } else {
                                      game.showIntro = true;
                                      inputBlocked = true;
                                      setState((byte) 27);
                              }
                              engaged = false;
                              return;
                          } 
                          if (attackerCenterX < targetCenterX) {
                              facingLeft = false;
                              if (GameMain.chance(80)) {
                                      setState((byte) 18);
                              } else {
                                      game.showIntro = true;
                                      inputBlocked = true;
                                      setState((byte) 27);
                              }
                              engaged = false;
                              return;
                          }
                      }
                  }
              }
              }
              // walk back and forth along the patrol path
              if (attacker.facingLeft) {
                  // The patrol spans patrolStartX - patrolLength .. patrolStartX, measured at the centre, in
                  // steps of patrolStep pixels (8 for bosses). Turning at either end sets engaged.
                  if (attackerCenterX < patrolStartX - patrolLength) {
                      engaged = true;
                      attacker.facingLeft = false;
                  } else {
                      moveWithCollision(-attacker.patrolStep, 1);
                  }
              } else {
                  if (attackerCenterX > patrolStartX) {
                      engaged = true;
                      attacker.facingLeft = true;
                  } else {
                      moveWithCollision(attacker.patrolStep, 1);
                  }
              }
              break;
          // The pause keeps the boss facing the player; after swapDelay ticks patrol resumes and
          // the delay is rerolled to 5..10.
          case 17:
              if (attacker.posX < target.posX) {
                  facingLeft = false;
              } else {
                  facingLeft = true;
              }
              if (++extraA == swapDelay) {
                  setState(KIND_1);
                  swapDelay = game.randomRange(5, 10);
              }
              break;
          default:
              break;
      }
  }
  /**
   * Patrols along the path and reacts when the target comes within triggerRange.
   */
  public void reactToTarget(EntityState attacker, EntityState target, int triggerRange) {
      if (health <= 0) {
          return;
      }
      int attackerCenterX = attacker.posX + attacker.width / 2;
      int targetCenterX = target.posX + target.width / 2;

      switch (attacker.stateKind) {
          case 1:
              if (++extraA == 20) {
                  extraA = 0;
                  if (GameMain.chance(50)) {
                      setState((byte) 17);
                  }
              }
              // An ordinary enemy reacts only when the player's centre is inside patrolStartX ..
              // patrolStartX + patrolLength, within 60 pixels vertically, engaged, and closer than
              // triggerRange horizontally. It then faces the player and winds up (18), which leads
              // to attack state 8.
              if ((targetCenterX <= attacker.patrolStartX + attacker.patrolLength) && (targetCenterX >= attacker.patrolStartX)) {
                  if ((Math.abs(target.posY - attacker.posY) < 60) && engaged) {
                      if (Math.abs(attackerCenterX - targetCenterX) < triggerRange) {
                          if (attackerCenterX < targetCenterX) {
                              facingLeft = false;
                              setState((byte) 18);
                              engaged = false;
                              return;
                          } 
                          if (attackerCenterX > targetCenterX) {
                              facingLeft = true;
                              engaged = false;
                              setState((byte) 18);
                              return;
                          }
                      }
                  }
              }
              // walk back and forth along the patrol path
              if (attacker.facingLeft) {
                  // Facing left, it patrols in patrolStep-pixel steps (6 for level-built enemies) and
                  // turns at patrolStartX, setting engaged. Type 5 moves posX directly, ignoring
                  // terrain.
                  if (attackerCenterX < patrolStartX) {
                      attacker.facingLeft = false;
                      engaged = true;
                  } else {
                	  if (attacker.actorType == 5) {
                		  posX += -attacker.patrolStep;
                	  } else {
                		  moveWithCollision(-attacker.patrolStep, 1);   		  
                	  }

                  }
              } else {
            	  // Facing right, engaged is set on every tick, and the enemy turns once its
            	  // centre passes patrolStartX + patrolLength.
            	  engaged = true;
                  if (attackerCenterX > patrolStartX + patrolLength) {
                      attacker.facingLeft = true;
                  } else {
                	  if (attacker.actorType == 5) {
                		  posX += attacker.patrolStep;
                	  } else {
                		  moveWithCollision(attacker.patrolStep, 1);   		  
                	  }
                  }
              }
              break;
          // After swapDelay ticks the pause ends: patrol resumes, the facing flips half the time,
          // and the delay is rerolled to 10..15.
          case 17:
              if (++extraA == swapDelay) {
                  setState(KIND_1);
                  if (GameMain.chance(50)) {
                  facingLeft = !(facingLeft);
                  }
                  swapDelay = game.randomRange(10, 15);
              }
              break;
          default:
              break;
      }
  }
}
