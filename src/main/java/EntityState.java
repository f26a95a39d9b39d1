/**
 * Abstract base that keeps one game entity's data in public fields, next to byte codes for state
 * kinds, directions and actions; it has no methods, so every read and update goes straight to the
 * fields.
 */
public abstract class EntityState
{
    
    
    /**
     * State codes run 0 to 3 and reuse the values of the direction codes below, so a byte alone
     * does not tell which set it comes from.
     */
    public static final byte STATE_IDLE =0;
    
    public static final byte STATE_MOVE =STATE_IDLE + 1;
    
    public static final byte STATE_ATTACK =STATE_MOVE + 1;
    
    public static final byte STATE_DEAD =STATE_ATTACK + 1;

    public static final byte DIR_NONE =0;
    public static final byte DIR_LEFT =DIR_NONE + 1;
    public static final byte DIR_RIGHT =DIR_LEFT + 1;
    public static final byte DIR_UP =DIR_RIGHT + 1;
    public static final byte DIR_DOWN =DIR_UP + 1;
    
    /**
     * Action codes continue after DIR_DOWN, so they never collide with directions: ACT_A is 5 and
     * ACT_AC is 33.
     */
    public static final byte ACT_A=DIR_DOWN+1;
	public static final byte ACT_B=ACT_A+1;
	public static final byte ACT_C=ACT_B+1;
	public static final byte ACT_D=ACT_C+1;
	public static final byte ACT_E=ACT_D+1;
	public static final byte ACT_F=ACT_E+1;
	public static final byte ACT_G=ACT_F+1;
	public static final byte ACT_H=ACT_G+1;
	public static final byte ACT_I=ACT_H+1;
	public static final byte ACT_J=ACT_I+1;
	/**
	 * Values do not follow the alphabet: ACT_U to ACT_X take 15 to 18 right after ACT_J at 14, and
	 * ACT_K is 19.
	 */
	public static final byte ACT_U=ACT_J+1;
	public static final byte ACT_V=ACT_U+1;
	public static final byte ACT_W=ACT_V+1;
	public static final byte ACT_X=ACT_W+1;
	public static final byte ACT_K=ACT_X+1;
	public static final byte ACT_L=ACT_K+1;
	public static final byte ACT_M=ACT_L+1;
	public static final byte ACT_N=ACT_M+1;
	public static final byte ACT_O=ACT_N+1;
	public static final byte ACT_P=ACT_O+1;
	public static final byte ACT_Q=ACT_P+1;
	public static final byte ACT_R=ACT_Q+1;
	public static final byte ACT_S=ACT_R+1;
	public static final byte ACT_T=ACT_S+1;
	public static final byte ACT_Y=ACT_T+1;
	public static final byte ACT_Z=ACT_Y+1;
	public static final byte ACT_AA=ACT_Z+1;
	public static final byte ACT_AB=ACT_AA+1;
	public static final byte ACT_AC=ACT_AB+1;

	public byte stateKind;
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int hitW;
	public int drawX;
	public int drawY;
	public int frameCount;
	public int frameTimer;
	public int hp;
	public int maxHp;
	/**
	 * Level, attributePoints and the five attributes below start non-zero; every other field
	 * begins at zero, false or the zero byte.
	 */
	public int level = 1;
	public int damage;
	public int attackPower;
	public int maxMana;
	public int facing;
	public int animId;
	public int animTick;
	public int lifeTime;
	public int groupId;
	public int spawnX;
	public int spawnY;
	public int targetId;
	public int experience;
	public int nextLevelExperience;
	public int selectedSkill;
	public int flagB;
	public int attributePoints=5;
	public int strength=6;
	public int constitution=4;
	public int agility=3;
	public int perception=5;
	public int luck=2;
	public int skillPoints;
	public boolean facingLeft;
	public byte patrolStep;
	public int extraA;
	public byte actorType;
	public short patrolStartX;
	public int pathLength;
	public short patrolLength;
	
}
