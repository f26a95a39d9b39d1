/*
 * Runs the whole game screen as one state machine. The byte `state` chooses which screen paint
 * draws and how keyPressed treats each key, and changeState saves the old state and resets the
 * shared frameCounter timer. Most drawing is queued in SpriteRenderer with a layer number; at the
 * end of every paint the queue is insertion-sorted by layer and drawn. Screens time themselves
 * with frameCounter and move on by themselves: splash images, sound prompt, loading bar, menu,
 * story, map selection, stage loading and play. Player stats, skill levels and unlocked maps
 * change on the stat and skill pages, and saveGame and loadGame store them in one fixed byte
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {

	/**
	 * Used for all text in this class and, in drawScrollText, to estimate the width of the
	 * scrolling text.
	 */
	protected static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Logical screen size used by every layout calculation and by fillScreen, instead of the
	 * canvas's reported size.
	 */
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;

	/**
	 * Negative key codes are the navigation and soft keys as keyPressed receives them; the
	 * switches compare against these values directly.
	 */
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_FIRE = -5;

	/**
	 * Number-key codes equal the character codes of '0'..'9', '*' and '#', which is how the
	 * platform reports keypad keys.
	 */
	public static final byte KEY_NUM0 = 48;
	public static final byte KEY_NUM1 = 49;
	public static final byte KEY_NUM2 = 50;
	public static final byte KEY_NUM3 = 51;
	public static final byte KEY_NUM4 = 52;
	public static final byte KEY_NUM5 = 53;
	public static final byte KEY_NUM6 = 54;
	public static final byte KEY_NUM7 = 55;
	public static final byte KEY_NUM8 = 56;
	public static final byte KEY_NUM9 = 57;
	public static final byte KEY_STAR = 42;
	public static final byte KEY_POUND = 35;

	/**
	 * paint and keyPressed switch on these values, mostly written as bare numbers, so each screen
	 * is bound to the number and not to the name. Renumbering a constant would send its name to a
	 * different screen.
	 */
	protected static final byte STATE_SPLASH = -5;
	protected static final byte STATE_LOGO = -4;
	protected static final byte STATE_TITLE = -3;
	protected static final byte STATE_OPTIONS = -2;
	protected static final byte STATE_LOADING = -1;
	protected static final byte STATE_MENU = 0;
	protected static final byte STATE_ENDING = 18;
	protected static final byte STATE_NEW_GAME = 1;
	protected static final byte STATE_CONTINUE = 2;
	protected static final byte STATE_STAT_PAGE = 3;
	protected static final byte STATE_SKILL_PAGE = 4;
	protected static final byte STATE_ITEM_PAGE = 5;
	protected static final byte STATE_MAP = 6;
	protected static final byte STATE_PROFILE = 7;
	protected static final byte STATE_BATTLE = 8;
	protected static final byte STATE_PAUSE = 9;
	protected static final byte STATE_DIALOG = 10;
	protected static final byte STATE_PLAY = 11;
	protected static final byte STATE_SHOP = 12;
	protected static final byte STATE_SETTINGS = 13;
	protected static final byte STATE_ABOUT = 14;
	protected static final byte STATE_HELP = 15;
	protected static final byte STATE_GUIDE = 16;
	protected static final byte STATE_SAVE = 17;
	protected static final byte STATE_INGAME_MENU = 19;
	protected static final byte STATE_CREDITS = 20;
	protected static final byte STATE_GAME_OVER = 21;

	/**
	 * lastState is overwritten by every changeState and also set by paint and drawMainMenu while
	 * in states 0, 11 and 19. The sub-pages use it as the state to return to on the right soft
	 * key.
	 */
	static byte state = STATE_SPLASH;
	static byte lastState = STATE_SPLASH;
	/**
	 * Per-state counter that changeState resets to 0. Depending on the screen it counts animation
	 * frames, holds the intro page number, the continue-menu row, or the dialog scroll step.
	 */
	static int frameCounter = 0;
	/**
	 * Cursor shared by the main menu, in-game menu, attribute list and skill grid; code that
	 * switches between these screens resets it to 0 so it never carries an index out of range into
	 * the next one.
	 */
	static int selectedIndex = 0;
	/**
	 * Incremented once per paint and never reset; tickCounter / 2 % 2 and tickCounter % 2 drive
	 * the blinking cursors.
	 */
	public static int tickCounter = 0;
	/**
	 * Chosen on the sound prompt and toggled on the options page; every music start checks it
	 * first.
	 */
	boolean soundOn;
	static MidiPlayer soundManager = new MidiPlayer();
	static GameCanvas instance;
	GameMain game;
	/**
	 * Order matters: drawStatRow finds a label here and uses its index i to cut row i * 11 from
	 * label image 42, so this order must match that image.
	 */
	String[] statNames = new String[]{
		"L\u1ef1c L\u01b0\u1ee3ng", "Th\u1ec3 Ch\u1ea5t", "M\u1eabn Ti\u1ec7p", "C\u1ea3m Tri", "H\u1ea1nh V\u1eadn",
		"\u0110\u1eb3ng C\u1ea5p", "Kinh Nghi\u1ec7m", "Sinh M\u1ec7nh", "Ma Ph\u00e1p", "C\u00f4ng K\u00edch",
		"Thi\u1ec3m T\u1ef5", "T\u1ea5t S\u00e1t", "Ph\u00f2ng Ng\u1ef1"
	};
	/**
	 * Has two meanings. On the attribute page it requests a one-frame pressed-button overlay after
	 * a point is spent and is cleared once drawn; on the skill page it means the cursor is inside
	 * the skill grid rather than on the page tabs.
	 */
	boolean pendingRedraw;
	/**
	 * Indexed by selectedIndex 0..4 on the attribute page, in the same order as the labels in
	 * drawAttributes.
	 */
	String[] attributeDescriptions = new String[]{
		"1 \u0111i\u1ec3m Th\u1ec3 Ch\u1ea5t b\u1eb1ng 10 \u0111i\u1ec3m Sinh M\u1ec7nh",
		"L\u1ef1c L\u01b0\u1ee3ng quy\u1ebft \u0111\u1ecbnh l\u1ef1c C\u00f4ng K\u00edch,\u0111\u1ed3ng th\u1eddi \u1ea3nh h\u01b0\u1edfng s\u1ee9c Ph\u00f2ng Ng\u1ef1",
		"1 \u0111i\u1ec3m C\u1ea3m Tri b\u1eb1ng 5 \u0111i\u1ec3m Ma Ph\u00e1p",
		"M\u1eabn Ti\u1ec7p \u1ea3nh h\u01b0\u1edfng \u0111\u1ebfn t\u1ed1c \u0111\u1ed9 C\u00f4ng K\u00edch v\u00e0 N\u00e9 Tr\u00e1nh",
		"H\u1ea1nh V\u1eadn \u1ea3nh h\u01b0\u1edfng \u0111\u1ebfn t\u1ec9 l\u1ec7 B\u1ea1o K\u00edch"
	};
	/**
	 * Current pen position of the ticker text; resetTextPos puts it just past the right edge, and
	 * drawScrollText moves it left.
	 */
	static int textX;
	static int textY;
	int columns = 3;
	/**
	 * Indexed by skill id, the value stored in skillSlots, not by grid cell; ids without text have
	 * an empty entry.
	 */
	String[] skillDescriptions = new String[]{
		"",
		"Th\u1ee7 L\u00fd Ti\u00eau: Ti\u00eau c\u00f3 \u0111\u1ed9c,\u00e1m kh\u00ed c\u00f4ng k\u00edch t\u1ea7m xa. M\u1ed7i c\u1ea5p t\u0103ng 20% s\u00e1t th\u01b0\u01a1ng.",
		"H\u1ecfa C\u1ea7u Chi Thu\u1eadt: D\u00f9ng ma ph\u00e1p ph\u00e1t c\u00f4ng 1 h\u1ecfa c\u1ea7u l\u1edbn,c\u00f4ng th\u1ee7 t\u0103ng g\u1ea5p \u0111\u00f4i,m\u1ed7i c\u1ea5p t\u0103ng 20% s\u00e1t th\u01b0\u01a1ng.",
		"",
		"Thi\u00ean \u0110i\u1ec3u: T\u1eadp trung s\u1ee9c m\u1ea1nh tinh th\u1ea7n v\u00e0o b\u00e0n tay,d\u00f9ng c\u00f4ng k\u00edch h\u1ec7 L\u00f4i t\u1ea5n c\u00f4ng \u0111\u1ed1i ph\u01b0\u01a1ng,m\u1ed7i c\u1ea5p t\u0103ng 20% s\u00e1t th\u01b0\u01a1ng.",
		"C\u01b0\u1eddng H\u00f3a Th\u1ec3 Ch\u1ea5t: T\u0103ng th\u00eam Th\u1ec3 Ch\u1ea5t c\u01a1 b\u1ea3n cho b\u1ea3n th\u00e2n,m\u1ed7i c\u1ea5p t\u0103ng 2 \u0111i\u1ec3m.",
		"C\u01b0\u1eddng H\u00f3a L\u1ef1c L\u01b0\u1ee3ng: T\u0103ng th\u00eam L\u1ef1c L\u01b0\u1ee3ng c\u01a1 b\u1ea3n cho b\u1ea3n th\u00e2n,m\u1ed7i c\u1ea5p t\u0103ng 2 \u0111i\u1ec3m.",
		"C\u01b0\u1eddng H\u00f3a C\u1ea3m Tri: T\u0103ng th\u00eam C\u1ea3m Tri c\u01a1 b\u1ea3n cho b\u1ea3n th\u00e2n,m\u1ed7i c\u1ea5p t\u0103ng 2 \u0111i\u1ec3m.",
		"C\u01b0\u1eddng H\u00f3a M\u1eabn Ti\u1ec7p: T\u0103ng th\u00eam M\u1eabn Ti\u1ec7p c\u01a1 b\u1ea3n cho b\u1ea3n th\u00e2n,m\u1ed7i c\u1ea5p t\u0103ng 2 \u0111i\u1ec3m.",
		"C\u01b0\u1eddng H\u00f3a H\u1ea1nh V\u1eadn: T\u0103ng th\u00eam H\u1ea1nh V\u1eadn c\u01a1 b\u1ea3n cho b\u1ea3n th\u00e2n,m\u1ed7i c\u1ea5p t\u0103ng 2 \u0111i\u1ec3m.",
		"",
		"",
		"",
		"",
		"",
		"",
		"S\u1eafc D\u1ee5 Thu\u1eadt: Thu\u1eadt c\u01a1 b\u1ea3n Nh\u1eabn Gi\u1ea3,m\u00ea ho\u1eb7c \u0111\u1ed1i ph\u01b0\u01a1ng 2s. M\u1ed7i c\u1ea5p hi\u1ec7u qu\u1ea3 t\u0103ng 0,5s.",
		"",
		"",
		""
	};
	// Skill id per grid cell; -1 marks an empty cell
	byte[] skillSlots = new byte[]{
		0x01, -1, 0x10, 0x04, -1, 0x02, 0x05, -1, 0x06, 0x07, -1, 0x08, -1, 0x09, -1
	};
	/**
	 * Level of each skill, indexed by skill id. The skill page caps it at 5, and it doubles as the
	 * column index into digit image 49 (level * 6). It is written to and read from the save
	 * record.
	 */
	static byte[] skillLevels = new byte[]{
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};
	private static final String[] aboutLines = new String[]{
		"Vi\u1ec7t ho\u00e1: Translator", "\u0110i\u1ec7n tho\u1ea1i v\u00e0 email:", "0900000000", "translator@mail.example", "\u00a9 studio.example 2010"
	};
	/**
	 * Shown 11 per page by drawIntroPage; with 28 entries that makes 3 pages, the last holding
	 * entries 22..27.
	 */
	static final String[] introLines = new String[]{
		"*Gi\u1edbi Thi\u1ec7u:", "\u0110\u00e2y l\u00e0 m\u1ed9t th\u1ebf gi\u1edbi", "nh\u1eabn gi\u1ea3 v\u1edbi c\u00e1c cu\u1ed9c", "chi\u1ebfn \u0111\u1ea5u ly k\u1ef3", "h\u1ea5p d\u1eabn.", "T\u1ed1t nghi\u1ec7p tr\u01b0\u1eddng", "\u0111\u00e0o t\u1ea1o nh\u1eabn gi\u1ea3", "l\u00e0 \u01b0\u1edbc m\u01a1", "c\u1ee7a r\u1ea5t nhi\u1ec1u", "thanh thi\u1ebfu ni\u00ean.", " ", "*H\u01b0\u1edbng D\u1eabn:", " Ph\u00edm 4/6: Di chuy\u1ec3n", " Ph\u00edm 2: Nh\u1ea3y", " Ph\u00edm 8: Nh\u00ecn xu\u1ed1ng d\u01b0\u1edbi", " Ph\u00edm 5: C\u00f4ng k\u00edch", " Ph\u00edm 7: \u0110\u1ed5i k\u1ef9 n\u0103ng", " Ph\u00edm 9: S\u1eed d\u1ee5ng k\u1ef9 n\u0103ng", "Ph\u00edm 0: Bi\u1ebfn m\u1ea5t", "Ph\u00edm m\u1ec1m tr\u00e1i: Menu", "Ph\u00edm m\u1ec1m ph\u1ea3i: Nh\u00e2n v\u1eadt", " ", "Mong nh\u1eadn \u0111\u01b0\u1ee3c", "s\u1ef1 \u1ee7ng h\u1ed9", "c\u1ee7a c\u00e1c b\u1ea1n", "\u0111\u1ec3 nh\u00f3m Studio", "l\u00e0m vi\u1ec7c t\u1ed1t h\u01a1n.", "Xin c\u1ea3m \u01a1n!"
	};
	private int pageCount;
	int spareCounter = 0;
	/**
	 * Only its length, 6, is used here, to wrap the in-game menu cursor.
	 */
	String[] menuItems = new String[]{
		"Ti\u1ebfp t\u1ee5c", "V\u1ec1 menu", "H\u01b0\u1edbng d\u1eabn", "Th\u00f4ng tin", "\u00c2m thanh", "Tho\u00e1t"
	};
	/**
	 * Set when a map is entered from the map screen.
	 */
	boolean mapReady;
	/**
	 * State to resume when the game returns from being hidden; paused keeps a second hide from
	 * overwriting it with the pause state itself.
	 */
	byte previousState;
	boolean paused;
	/**
	 * True only after the last stage; drawStory and the story key handler use it to show the
	 * closing text and go to state 20. drawMainMenu clears it each frame.
	 */
	boolean gameCompleted;
	/**
	 * True while drawDialog is scrolling to the next line; a fire key press in state 10 sets it.
	 */
	boolean dialogActive;
	/**
	 * dialogLine is the wrapped line shown inside the current entry; dialogChapter and dialogIndex
	 * pick the entry in dialogSpeakers and dialogLines.
	 */
	static int dialogLine;
	static byte dialogChapter;
	static byte dialogIndex;
	static final int classId = 1;
	static final int expCap = 8;
	static final byte DEFAULT_SLOT = 1;
	/**
	 * Parallel to dialogLines: [chapter][entry] gives the portrait kind passed to drawIcon for
	 * that entry. loadDialogData replaces both arrays together.
	 */
	byte[][] dialogSpeakers = new byte[][]{
		{
			0x04
		}, {
			0x04
		}, {
			0x00, 0x01, 0x00, 0x01
		}, {
			0x01, 0x03, 0x01, 0x03
		}, {
			0x02, 0x01, 0x02
		}
	};
	/**
	 * Entry text is not broken into lines; drawDialog wraps it every 8 characters, so the spacing
	 * inside the strings controls where the line breaks fall.
	 */
	String[][] dialogLines = new String[][]{
		{
			"L\u1ed7 Kh\u1ea3i:L\u00e0 nh\u1eabn gi\u1ea3     \u0111\u1ea7u ti\u00eanl\u00e0m quenv\u1edbi c\u00e1c k\u1ef9 n\u0103ng t\u1ea5n c\u00f4ngPh\u00edm 5: T\u1ea5n c\u00f4ngPh\u00edm 7: \u0110\u1ed5i k\u1ef9  n\u0103ng    Ph\u00edm 9: S\u1eed d\u1ee5ng k\u1ef9 n\u0103ng Ph\u00edm 0: Bi\u1ebfn m\u1ea5t"
		}, {
			"L\u1ed7 Kh\u1ea3i:Cao nh\u1ec9?Nh\u1ea5n    li\u00ean t\u1ee5ctr\u00e1i hayph\u1ea3i hail\u1ea7n c\u00f3  th\u1ec3 ch\u1ea1ynhanh   qua ch\u1ed7 n\u00e0y"
		}, {
			"Th\u1ee7 C\u00fac:B\u1ea1n l\u00e0  nh\u1eabn gi\u1ea3M\u1ed9c Di\u1ec7pch\u00fang tah\u00e3y ch\u01a1im\u1ed9t tr\u00f2 ch\u01a1i!", "M.Nh\u00e2n: Ch\u01a1i c\u00e1ig\u00ec,t\u00f4i  s\u1eb5n s\u00e0ng", "Th\u1ee7 C\u00fac:\u0110\u00e1nh m\u1ed9ttr\u1eadn v\u1edbit\u00f4i!", "M.Nh\u00e2n: Sau \u0111\u00f3  t\u00f4i s\u1ebd  \u0111\u01b0\u1ee3c \u0111i qua!"
		}, {
			"M.Nh\u00e2n: L\u1ee3n \u00e0...", "\u0110inh T\u1ee9:Kh\u00f4ng   ph\u1ea3i l\u00e0 con l\u1ee3n!T\u00f4i m\u1eadp nh\u01b0ng   r\u1ea5t \u0111\u00e1ngy\u00eau,d\u00e1m x\u00fac ph\u1ea1mt\u00f4i!", "M.Nh\u00e2n: Sao sao?", "\u0110inh T\u1ee9:C\u1ea9n th\u1eadnkhi n\u00f3i chuy\u1ec7n! T\u00f4i     kh\u00f4ng   ph\u1ea3i l\u00e0 con l\u1ee3n!"
		}, {
			"Nha:    Hay hay!B\u1ea1n c\u00f3  th\u1ec3 \u0111\u00e1nhb\u1ea1i t\u00f4i,b\u1ea1n s\u1ebd  \u0111\u1ee7 \u0111i\u1ec1u ki\u1ec7n tr\u1edfth\u00e0nh   nh\u1eabn gi\u1ea3", "M.Nh\u00e2n: S\u1edbm mu\u1ed9nt\u00f4i c\u0169ngth\u00e0nh   nh\u1eabn gi\u1ea3m\u00e0 th\u00f4i!B\u01b0\u1edbc v\u00f4!", "Nha:    \u0110\u01b0\u1ee3c!   T\u00f4i xem b\u1ea1n l\u00e0m \u0111\u01b0\u1ee3c c\u00e1ig\u00ec n\u00e0o!"
		}
	};
	static boolean wasLoaded;
	byte scrollSpeed;
	/**
	 * Transition grid geometry: 240 / 8 gives 30-pixel cells, and 320 / 30 + 1 gives 11 rows, so
	 * the squares reach past the bottom edge.
	 */
	byte columnCount = 8;
	byte threshold = 1;
	byte gridStep = 3;
	int cellSize = SCREEN_WIDTH / columnCount;
	int rowCount = SCREEN_HEIGHT / cellSize + 1;
	/**
	 * One growing half-size per row; row i+1 starts growing once row i passes threshold, which
	 * makes the cover sweep downward.
	 */
	int[] ringRadius = new int[rowCount];
	/**
	 * With the numbers above, 11 * 1 + 15 + 2 = 28. The transition ends when row 0 reaches this,
	 * by which time the last row, about ten frames behind, has passed half a cell and is fully
	 * covered.
	 */
	int ringEnd = rowCount * threshold + cellSize / 2 + 2;
	final String[] mapNames = new String[]{
		"C\u1ea7u H\u1ea3i Bi\u00ean", "S\u01a1n L\u1ed9", "S\u01a1n \u0110\u1ed9ng", "B\u00ecnh Nguy\u00ean 1", "B\u00ecnh Nguy\u00ean 2",
		"B\u00ecnh Nguy\u00ean 3", "\u0110\u01b0\u1eddng L\u00e0ng", "L\u00e0ng M\u1ed9c Di\u1ec7p", "T\u1ed5ng \u0110\u00e0 H\u1ecfa \u1ea2nh"
	};
	/**
	 * 1 marks a map the player may enter, 0 a locked one; starts with only the first open and is
	 * saved with the game.
	 */
	byte[] mapUnlocked = new byte[]{
		0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};
	/**
	 * Maps a map-screen position to the stage number given to game.stage.
	 */
	final byte[] mapIndexes = new byte[]{
		0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08
	};
	/**
	 * Screen x, y per map for the location marker (drawn 40 pixels lower) and for the viewport to
	 * follow; the array length bounds mapIndex.
	 */
	static final short[][] mapPositions = new short[][]{
		{
			0x0014, 0x0046
		}, {
			0x0055, 0x0037
		}, {
			0x0073, 0x004b
		}, {
			0x0091, 0x0055
		}, {
			0x00b4, 0x0041
		}, {
			0x00dc, 0x005a
		}, {
			0x0104, 0x004b
		}, {
			0x0139, 0x0055
		}, {
			0x0139, 0x0032
		}
	};
	static int mapIndex = 0;
	RecordStore recordStore;

	/**
	 * Goes full screen and publishes this as the static instance before creating GameMain, so that
	 * anything GameMain reaches through instance during construction finds the canvas.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		instance = this;
		game = new GameMain();
	}

	/**
	 * Each splash kind stays on screen for 20 frames on white, then a synthetic key press moves
	 * the splash sequence on through keyPressed.
	 */
	private void drawSplashImage(Graphics graphics, int kind) {
		Image image = null;
		switch (kind) {
			case STATE_SPLASH:
				image = SpriteRenderer.getImage(14);
				break;
			case STATE_LOGO:
				image = SpriteRenderer.getImage(3);
				break;
			case STATE_TITLE:
				image = SpriteRenderer.getImage(21);
				break;
			default:
				break;
		}
		if (++frameCounter <= 20) {
			fillScreen(graphics, 0xffffff);
			graphics.drawImage(image, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			// Any key moves on to the next splash screen
			keyPressed(100);
		}
	}

	/**
	 * Two one-pixel lines, dark over light, form an engraved rule; h is passed as the draw layer.
	 */
	public void drawSeparator(int x, int y, int w, int h) {
		SpriteRenderer.addShape((byte) 3, x, y, x + w, y, 20, 0x685121, h);
		SpriteRenderer.addShape((byte) 3, x, y + 1, x + w, y + 1, 20, 0xE5D7B3, h);
	}

	public void drawBackdrop() {
		SpriteRenderer.addSpriteImage(11, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 0);
	}

	// Negative values -1..-3 draw the special glyphs that follow the digits 0-9 in the strip
	public static void drawNumber(byte kind, int value, int x, int y, int w, int h, int spacing, int align, int layer) {
		if (value == -1) {
			SpriteRenderer.addSpriteRegion(kind, x, y, 10 * w, 0, w, h, align, (byte) 0, layer);
			return;
		}
		if (value == -2) {
			SpriteRenderer.addSpriteRegion(kind, x, y, 11 * w, 0, w, h, align, (byte) 0, layer);
			return;
		}
		if (value == -3) {
			SpriteRenderer.addSpriteRegion(kind, x, y, 12 * w, 0, w, h, align, (byte) 0, layer);
			return;
		}
		// Digits are collected least significant first and drawn in reverse. For 305 the array
		// fills with 5, 0, 3, and the strip columns 3, 0 and 5 (times w) are drawn at x, x +
		// spacing and x + 2 * spacing. A value of 0 still draws one digit, because the loop runs
		// before it tests.
		int digitCount = 0;
		int[] values = new int[10];
		do {
			values[digitCount] = value % 10;
			value /= 10;
			digitCount++;
		} while (value > 0);
		for (int i = 0; i < digitCount; i++) {
			SpriteRenderer.addSpriteRegion(kind, x + i * spacing, y, values[digitCount - 1 - i] * w, 0, w, h, align, (byte) 0, layer);
		}
	}

	/**
	 * Five rows 30 pixels apart; the values are read from the player on every call, so they follow
	 * changes at once.
	 */
	public void drawAttributes(int x, int y) {
		String[] labels = new String[]{
			"Th\u1ec3 Ch\u1ea5t", "L\u1ef1c L\u01b0\u1ee3ng", "C\u1ea3m Tri", "M\u1eabn Ti\u1ec7p", "H\u1ea1nh V\u1eadn"
		};
		int[] values = new int[5];
		values[0] = game.player.constitution;
		values[1] = game.player.strength;
		values[2] = game.player.perception;
		values[3] = game.player.agility;
		values[4] = game.player.luck;
		for (int i = 0; i < labels.length; i++) {
			drawStatRow(x, y + 30 * i, labels[i], values[i], 100);
			// A plus sign next to every row while unspent points remain.
			if (game.player.attributePoints != 0) {
				SpriteRenderer.addSpriteRegion(47, x + 55, y + 30 * i + 1, 0, 0, 12, 14, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
			}
			if (i == selectedIndex) {
				// Arrow cursor that shifts one pixel every two ticks.
				SpriteRenderer.addSpriteImage(46, x - 17 + (tickCounter / 2 % 2 == 0 ? 0 : 1), y + 30 * i, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
				// Overlays the pressed form of the plus sign for the one frame after a point is
				// spent; clearing the flag here keeps the flash to a single frame.
				if (game.player.attributePoints != 0 && pendingRedraw) {
					SpriteRenderer.addSpriteRegion(47, x + 55, y + 30 * selectedIndex + 1, 0, 14, 12, 14, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
					pendingRedraw = false;
				}
			}
		}
	}

	public void drawStatList(int x, int y) {
		String[] labels = new String[]{
			"Sinh M\u1ec7nh", "Thi\u1ec3m T\u1ef5", "Ma Ph\u00e1p", "T\u1ea5t S\u00e1t", "C\u00f4ng K\u00edch", "Ph\u00f2ng Ng\u1ef1"
		};
		int[] values = new int[6];
		values[0] = game.player.maxHealth;
		values[1] = game.player.dodgeChance;
		values[2] = game.player.maxMana;
		values[3] = game.player.criticalChance;
		values[4] = game.player.attackPower;
		values[5] = game.player.defense;
		for (int i = 0; i < labels.length; i++) {
			// i % 2 * SCREEN_WIDTH / 2 evaluates to 0 or 120, so the six stats fill a 2-column by
			// 3-row grid, 30 pixels per row.
			drawStatRow(x + i % 2 * SCREEN_WIDTH / 2, y + i / 2 * 30, labels[i], values[i], 100);
		}
	}

	/**
	 * Draws the label image row that matches label, then a separator glyph (-1) and the value. A
	 * label not in statNames draws nothing.
	 */
	public void drawStatRow(int x, int y, String label, int value, int alpha) {
		for (int i = 0; i < statNames.length; i++) {
			if (label.equals(statNames[i])) {
				SpriteRenderer.addSpriteRegion(42, x, y, 0, i * 11, 23, 11, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, alpha);
				drawNumber((byte) 45, -1, x + 26, y, 7, 11, 7, Graphics.BOTTOM | Graphics.LEFT, 100);
				drawNumber((byte) 45, value, x + 30, y, 7, 11, 7, Graphics.BOTTOM | Graphics.LEFT, 100);
				return;
			}
		}
	}

	/**
	 * Draws value and max split by the -3 glyph. For 42 of 100, countDigits(42) is 2, so value
	 * starts at x + 31, the glyph at x + 26 + 14 + 5 = x + 45, and max at x + 52.
	 */
	public void drawStatRowDetailed(int x, int y, String label, int value, int max, int alpha) {
		for (int i = 0; i < statNames.length; i++) {
			if (label.equals(statNames[i])) {
				SpriteRenderer.addSpriteRegion(42, x, y, 0, i * 11, 23, 11, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, alpha);
				drawNumber((byte) 45, -1, x + 26, y, 7, 11, 7, Graphics.BOTTOM | Graphics.LEFT, 100);
				drawNumber((byte) 45, value, x + 26 + 5, y, 7, 11, 7, Graphics.BOTTOM | Graphics.LEFT, 100);
				drawNumber((byte) 45, -3, x + 26 + countDigits(value) * 7 + 5, y, 7, 11, 7, Graphics.BOTTOM | Graphics.LEFT, 100);
				drawNumber((byte) 45, max, x + 26 + countDigits(value) * 7 + 7 + 5, y, 7, 11, 7, Graphics.BOTTOM | Graphics.LEFT, 100);
				return;
			}
		}
	}

	public void drawTabs(int x, int y, int alpha, String label) {
		String[] labels = new String[]{
			"Trang b\u1ecb th\u0103ng c\u1ea5p", "L\u1ef1a ch\u1ecdn k\u1ef9 n\u0103ng", "T\u00e0i n\u0103ng", "K\u1ef9 n\u0103ng 2", "Thu\u1ed9c t\u00ednh nh\u00e2n v\u1eadt"
		};
		// An unmatched label falls back to tab 0.
		int index = 0;
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equals(label)) {
				index = i;
				break;
			}
		}
		SpriteRenderer.addSpriteRegion(40, x, y, 0, 0, 57, 20, Graphics.TOP | Graphics.HCENTER, (byte) 0, alpha);
		SpriteRenderer.addSpriteRegion(40, x - 35, y, 57, 0, 9, 20, Graphics.TOP | Graphics.HCENTER, (byte) 0, alpha);
		SpriteRenderer.addSpriteRegion(40, x + 35, y, 57, 0, 9, 20, Graphics.TOP | Graphics.HCENTER, (byte) 1, alpha);
		// Tab 2 has a shorter caption in the sheet, so a narrower 25x12 region is cut from a
		// different offset.
		if (index == 2) {
			SpriteRenderer.addSpriteRegion(41, x, y + 4, 7, index * 13, 25, 12, Graphics.TOP | Graphics.HCENTER, (byte) 0, alpha);
			return;
		}
		SpriteRenderer.addSpriteRegion(41, x + 1, y + 4, 0, index * 13, 51, 13, Graphics.TOP | Graphics.HCENTER, (byte) 0, alpha);
	}

	/**
	 * Attribute page. The vertical positions add fixed offsets to y, and the ticker shows the
	 * description of the attribute under the cursor.
	 */
	public void drawStatsPage(int x, int y) {
		drawBackdrop();
		drawTabs(x + 120, y + 3, 100, "Thu\u1ed9c t\u00ednh nh\u00e2n v\u1eadt");
		drawSeparator(x + 12, y + 25, 210, 120);
		SpriteRenderer.addSpriteImage(63, x + 8 + 20, y + 26, 20, (byte) 0, 0);
		drawAttributes(x + 95 + 55, y + 40);
		drawStatRow(x + 8 + 20, y + 110 + 20, "\u0110\u1eb3ng C\u1ea5p", game.player.level, 100);
		drawStatRowDetailed(x + 8 + 20, y + 125 + 35, "Kinh Nghi\u1ec7m", game.player.experience, game.player.nextLevelExperience, 100);
		drawSeparator(x + 12, y + 126 + 40, 210, 120);
		drawStatList(x + 8 + 20, y + 140 + 45);
		drawSeparator(x + 12, y + 175 + 80, 210, 120);
		SpriteRenderer.addSpriteImage(43, x + 120, y + SCREEN_HEIGHT - 30, 33, (byte) 0, 100);
		drawNumber((byte) 45, game.player.attributePoints, x + 120 + 34, y + SCREEN_HEIGHT - 30, 7, 11, 7, Graphics.BOTTOM | Graphics.LEFT, 100);
		SpriteRenderer.addSpriteImage(48, x, y + SCREEN_HEIGHT - 4, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 110);
		drawScrollText(attributeDescriptions[selectedIndex]);
	}

	/**
	 * The icon sheet holds 5 icons of 20x20 per row. Skill 16 comes from x = 16 % 5 * 20 = 20, y =
	 * 16 / 5 * 20 = 60, and id 20 is used as the grid cursor frame.
	 */
	public void drawSkillIcon(int x, int y, int skill, int alpha) {
		SpriteRenderer.addSpriteRegion(50, x, y, skill % 5 * 20, skill / 5 * 20, 20, 20, 20, (byte) 0, alpha);
	}

	/**
	 * Restarts the ticker just off the right edge in world coordinates, so text enters from the
	 * right.
	 */
	public static void resetTextPos() {
		textX = TileMap.cameraX + SCREEN_WIDTH;
		textY = TileMap.cameraY + SCREEN_HEIGHT - 4;
	}

	// Ticker text scrolling right to left along the bottom of the screen
	public static void drawScrollText(String text) {
		Font font = defaultFont;
		// Width is estimated as one wide glyph times (length + 3), which lets the text scroll
		// fully out before it restarts.
		int n = text.length() + 3;
		int width = font.charWidth('\u5b57') * n;
		SpriteRenderer.addText((byte) 4, text, textX, textY + 2, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 1002);
		// Four pixels per frame; the restart test compares against the camera, so the ticker keeps
		// pace if the camera moves.
		textX -= 4;
		if (textX < TileMap.cameraX - width) {
			resetTextPos();
		}
	}

	public void drawSkillsPage(int x, int y) {
		drawBackdrop();
		drawTabs(x + 120, y + 3, 100, "T\u00e0i n\u0103ng");
		SpriteRenderer.addSpriteImage(43, x + 120, y + SCREEN_HEIGHT - 30, 33, (byte) 0, 110);
		drawNumber((byte) 45, game.player.skillPoints, x + 120 + 34, y + SCREEN_HEIGHT - 30, 7, 11, 7, Graphics.BOTTOM | Graphics.LEFT, 100);
		SpriteRenderer.addSpriteImage(48, x, y + SCREEN_HEIGHT - 4, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 110);
		// Cell i is drawn at column i % 3 (80 px apart) and row i / 3 (50 px apart); empty cells
		// get neither icon nor level digit.
		for (int i = 0; i < skillSlots.length; i++) {
			if (skillSlots[i] != -1) {
				drawSkillIcon(x + 35 + i % columns * 80, y + 33 + i / columns * 50, skillSlots[i], 120);
				SpriteRenderer.addSpriteRegion(49, x + 35 + i % columns * 80 + 14, y + 33 + i / columns * 50 + 13, skillLevels[skillSlots[i]] * 6, 0, 6, 7, 20, (byte) 0, 130);
			}
		}
		// The cursor and description appear only while focus is inside the grid.
		if (pendingRedraw) {
			drawSkillIcon(x + 35 + selectedIndex % columns * 80, y + 33 + selectedIndex / columns * 50, 20, 121);
			drawScrollText(skillDescriptions[skillSlots[selectedIndex]]);
		}
	}

	// Moves through the slot grid in the given direction, skipping empty (-1) cells; stays put at the edge
	public static int nextSelectable(int current, int direction, int max, byte[] slots) {
		// Direction 0 and 1 step a whole row (max cells), 2 and 3 one cell. The loop keeps
		// stepping over empty cells and returns the first filled one, or current if it runs off
		// the grid.
		int next = current;
		int delta = 0;
		while (true) {
			switch (direction) {
				case 0:
					delta = -max;
					break;
				case 1:
					delta = max;
					break;
				case 2:
					delta = -1;
					break;
				case 3:
					delta = 1;
					break;
			}
			// Moving back needs next >= |delta|. Up from cell 4 with max 3 reaches the empty cell
			// 1, cannot go further, and returns 4 unchanged.
			if (delta < 0) {
				if (next > Math.abs(delta) - 1) {
					next += delta;
					if (slots[next] != -1) {
						return next;
					}
				} else {
					return current;
				}
			} else if (next >= slots.length - delta) {
				return current;
			} else {
				next += delta;
				if (slots[next] != -1) {
					return next;
				}
			}
		}
	}

	/**
	 * Exit screen: shows two lines, then ends the application after 30 frames.
	 */
	private void drawThanks(Graphics graphics) {
		TileMap.setCamera(0, 0);
		String[] lines = new String[]{
			"C\u1ea3m \u01a1n b\u1ea1n \u0111\u00e3 \u1ee7ng h\u1ed9!", "\u00a9 studio.example 2010"
		};
		graphics.setFont(defaultFont);
		for (int i = 0; i < lines.length; i++) {
			SpriteRenderer.addText((byte) 4, lines[i], SCREEN_WIDTH / 2, 40 + i * 25, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
		}
		if (++frameCounter > 30) {
			GameMIDlet.exit();
		}
	}

	private void drawGameComplete() {
		frameCounter++;
		// Text rises 5 pixels per frame from the bottom and is held at -20 once it gets there;
		// after 100 frames the screen hands over to state 18, which returns to the menu.
		int y = SCREEN_HEIGHT - frameCounter * 5;
		if (y < -20) {
			y = -20;
		}
		if (frameCounter <= 100) {
			String[] lines = new String[]{
				"B\u1ea1n \u0111\u00e3 ho\u00e0n th\u00e0nh tr\u00f2 ch\u01a1i!", "", "", "T\u1ea3i tr\u00f2 ch\u01a1i kh\u00e1c t\u1ea1i:", "http://sms.studio.example"
			};
			for (int i = 0; i < lines.length; i++) {
				SpriteRenderer.addText((byte) 4, lines[i], SCREEN_WIDTH / 2, y + i * 20, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 0);
			}
		} else {
			changeState(STATE_ENDING);
		}
	}

	private void drawAbout(Graphics graphics, int x, int y) {
		fillScreen(graphics, 0);
		graphics.setFont(defaultFont);
		drawWindow(TileMap.cameraX, TileMap.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, 1, 0x997776);
		SpriteRenderer.addText((byte) 4, "H\u1ecfa \u1ea2nh", x + SCREEN_WIDTH / 2, y + 4, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
		graphics.setFont(defaultFont);
		for (int i = 0; i < aboutLines.length; i++) {
			SpriteRenderer.addText((byte) 4, aboutLines[i], x + SCREEN_WIDTH / 2, y + 30 + i * 25, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
		}
		SpriteRenderer.addText((byte) 4, "Tr\u1edf l\u1ea1i", SCREEN_WIDTH - 1 + TileMap.cameraX, SCREEN_HEIGHT - 1 + TileMap.cameraY, Graphics.RIGHT | Graphics.BOTTOM, 0xf0f0ff, 111);
	}

	private void drawIntroPage(Graphics graphics) {
		fillScreen(graphics, 0);
		drawWindow(TileMap.cameraX, TileMap.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, 1, 0x997776);
		// Intro pager. pageCount is (lines - 1) / 11 + 1, and frameCounter holds the current page.
		int perPage = 11;
		pageCount = (introLines.length - 1) / 11 + 1;
		// Brings an out-of-range page back into 0..pageCount-1, for instance page 3 of 3 becomes
		// 0.
		if (frameCounter >= pageCount || frameCounter < 0) {
			frameCounter = (frameCounter + pageCount) % pageCount;
		}
		int start = frameCounter * 11;
		graphics.setFont(defaultFont);
		for (int i = 0; i < 11 && start + i < introLines.length; i++) {
			SpriteRenderer.addText((byte) 4, introLines[start + i], TileMap.cameraX + SCREEN_WIDTH / 2, 20 + i * 25 + TileMap.cameraY, Graphics.TOP | Graphics.HCENTER, 0xf0f0ff, 111);
		}
		// The arrows show only where another page exists in that direction.
		if (frameCounter != 0) {
			SpriteRenderer.addText((byte) 4, "<<", SCREEN_WIDTH / 2 - 1 + TileMap.cameraX, SCREEN_HEIGHT - 5 + TileMap.cameraY, Graphics.RIGHT | Graphics.BOTTOM, 0xf0f0ff, 111);
		}
		if (frameCounter != pageCount - 1) {
			SpriteRenderer.addText((byte) 4, ">>", SCREEN_WIDTH / 2 + 1 + TileMap.cameraX, SCREEN_HEIGHT - 5 + TileMap.cameraY, Graphics.LEFT | Graphics.BOTTOM, 0xf0f0ff, 111);
		}
		SpriteRenderer.addText((byte) 4, "Tr\u1edf l\u1ea1i", SCREEN_WIDTH - 1 + TileMap.cameraX, SCREEN_HEIGHT - 1 + TileMap.cameraY, Graphics.RIGHT | Graphics.BOTTOM, 0xf0f0ff, 111);
	}

	/**
	 * Options page: only the sound setting, shown as on or off from soundOn.
	 */
	private void drawOptionsPage(Graphics graphics) {
		fillScreen(graphics, 0);
		SpriteRenderer.addText((byte) 4, "Thi\u1ebfp l\u1eadp", SCREEN_WIDTH / 2 + 1 + TileMap.cameraX, 30 + TileMap.cameraY, Graphics.TOP | Graphics.HCENTER, 0xf0f0ff, 1);
		SpriteRenderer.addText((byte) 4, "\u00c2m thanh", SCREEN_WIDTH / 2 + 1 + TileMap.cameraX - 20, 110 + TileMap.cameraY, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
		SpriteRenderer.addText((byte) 4, soundOn ? "M\u1edf" : "T\u1eaft", SCREEN_WIDTH / 2 + 1 + TileMap.cameraX + 30, 110 + TileMap.cameraY, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
		SpriteRenderer.addText((byte) 4, "Tr\u1edf l\u1ea1i", SCREEN_WIDTH - 1 + TileMap.cameraX, SCREEN_HEIGHT - 1 + TileMap.cameraY, Graphics.RIGHT | Graphics.BOTTOM, 0xf0f0ff, 111);
	}

	/**
	 * Every frame: advance tickCounter, let the current state queue or draw its content, then
	 * flush the sprite queue. States that work in world coordinates translate the Graphics by the
	 * camera first, so queued positions include cameraX/cameraY.
	 */
	protected void paint(Graphics graphics) {
		tickCounter++;
		graphics.setFont(defaultFont);
		switch (state) {
			case STATE_SPLASH:
				drawSplashImage(graphics, STATE_SPLASH);
				break;
			case STATE_LOGO:
				drawSplashImage(graphics, STATE_LOGO);
				break;
			case STATE_TITLE:
				drawSplashImage(graphics, STATE_TITLE);
				break;
			case STATE_OPTIONS:
				drawSoundConfirm(graphics);
				break;
			case STATE_LOADING:
				drawLoading(graphics);
				break;
			case STATE_MENU:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				drawBackground();
				drawMainMenu(graphics, TileMap.cameraX, TileMap.cameraY);
				break;
			// States 2, 3 and 4 are the intro, about and options pages opened from either menu.
			case 2:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(graphics, 0);
				drawIntroPage(graphics);
				break;
			// drawAbout draws the same full black fill again itself.
			case 3:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(graphics, 0);
				drawAbout(graphics, TileMap.cameraX, TileMap.cameraY);
				break;
			case 4:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(graphics, 0);
				drawOptionsPage(graphics);
				break;
			// State 5 has no camera translation; it is the exit screen.
			case 5:
				fillScreen(graphics, 0);
				drawThanks(graphics);
				break;
			// State 6 loads the chosen stage step by step.
			case 6:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				drawLoadingBar(graphics);
				break;
			case 7:
				drawStory(graphics);
				break;
			// State 8 is the map screen; the viewport follows the selected map's marker position.
			case 8:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(graphics, 0);
				drawMapPreview(TileMap.cameraX, TileMap.cameraY + 40);
				TileMap tileMap = game.viewport;
				tileMap.followX(mapPositions[mapIndex][0], mapPositions[mapIndex][1]);
				break;
			// State 9 animates the player once more over the newly loaded stage while drawBurst
			// runs.
			case 9:
				game.player.update();
				game.paint(graphics, false);
				drawBurst(graphics);
				break;
			// State 10 renders the scene without updating it; the dialog box is drawn after the
			// flush.
			case 10:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				game.viewport.render(graphics);
				game.player.draw();
				game.drawEnemies(graphics);
				break;
			// State 11 is normal play: update, then draw.
			case 11:
				lastState = 11;
				game.update();
				game.paint(graphics, true);
				break;
			// State 12 runs the square-grid transition at the end of a stage.
			case 12:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				drawTransition(graphics);
				break;
			// State 13 is the continue menu shown after a defeat.
			case 13:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(graphics, 0);
				drawContinueMenu(graphics);
				break;
			// State 14 keeps the game running for 20 frames before the transition.
			case 14:
				game.update();
				game.paint(graphics, true);
				advanceDialog();
				break;
			case 15:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(graphics, 0);
				drawStatsPage(TileMap.cameraX, TileMap.cameraY);
				break;
			// There is no case 16, so that state would draw nothing but the queue.
			case 17:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(graphics, 0);
				drawSkillsPage(TileMap.cameraX, TileMap.cameraY);
				break;
			case 18:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				drawEnding(graphics);
				break;
			case 19:
				lastState = 19;
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				game.viewport.render(graphics);
				drawMainMenu(graphics, TileMap.cameraX, TileMap.cameraY);
				break;
			// State 20 is the completion text; the camera is reset to the origin before
			// translating.
			case 20:
				TileMap.setCamera(0, 0);
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(graphics, 0);
				drawGameComplete();
				break;
			// State 21 is the pause screen that hideNotify switches to.
			case 21:
				graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(graphics, 0);
				SpriteRenderer.addText((byte) 4, "T\u1ea1m d\u1eebng", TileMap.cameraX + SCREEN_WIDTH / 2, TileMap.cameraY + SCREEN_HEIGHT / 2 - 10, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
				SpriteRenderer.addText((byte) 4, "B\u1ea5m ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", TileMap.cameraX + SCREEN_WIDTH / 2, TileMap.cameraY + SCREEN_HEIGHT / 2 + 20, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
				break;
			default:
				break;
		}
		// Draws everything queued above in layer order and empties the queue, so nothing queued
		// this frame carries over to the next.
		flushSprites(graphics);
		// The dialog box is drawn straight to the Graphics after the flush, which puts it above
		// every queued sprite.
		if (state == 10) {
			drawDialog(graphics, TileMap.cameraX, TileMap.cameraY);
		}
	}

	/**
	 * spriteOrder holds queue indexes; sorting reorders those indexes instead of the sprite data.
	 */
	private void flushSprites(Graphics graphics) {
		sortSprites();
		for (int i = 0; i < SpriteRenderer.spriteCount; i++) {
			SpriteRenderer.drawSprite(graphics, SpriteRenderer.spriteOrder[i]);
		}
		SpriteRenderer.spriteCount = 0;
	}

	// Insertion sort of the queued sprites by layer
	private void sortSprites() {
		int unused = 0;
		for (int i = 1; i < SpriteRenderer.spriteCount; i++) {
			// Only an entry that is lower than the one before it is moved, so an already sorted
			// queue costs one comparison per entry.
			if (SpriteRenderer.spriteLayer[SpriteRenderer.spriteOrder[i]] < SpriteRenderer.spriteLayer[SpriteRenderer.spriteOrder[i - 1]]) {
				int current = SpriteRenderer.spriteOrder[i];
				int j = i - 1;
				do {
					SpriteRenderer.spriteOrder[j + 1] = SpriteRenderer.spriteOrder[j];
				} while (--j >= 0 && SpriteRenderer.spriteLayer[current] < SpriteRenderer.spriteLayer[SpriteRenderer.spriteOrder[j]]);
				SpriteRenderer.spriteOrder[j + 1] = current;
			}
		}
	}

	private void drawPlayerIcon(Graphics graphics, int x, int y) {
		drawMenuEntry(x + 120, y + SCREEN_HEIGHT / 2 - 15, (new byte[]{
			0x7, 0x6, 0x2, 0x3, 0x4, 0x5
		})[selectedIndex], 1000);
	}

	/**
	 * Dispatches on the current state; each state reads only the keys it cares about and ignores
	 * the rest.
	 */
	public void keyPressed(int key) {
		switch (state) {
			// The three splash states move on with any key, in the order -5, -3, -4, then -2 (the
			// sound prompt).
			case STATE_SPLASH:
				changeState(STATE_TITLE);
				break;
			case STATE_LOGO:
				changeState(STATE_OPTIONS);
				break;
			case STATE_TITLE:
				changeState(STATE_LOGO);
				break;
			// Right soft key starts without sound, left soft, fire or 5 with sound; both continue
			// to the loading screen.
			case STATE_OPTIONS:
				switch (key) {
					case KEY_SOFT_RIGHT:
						soundOn = false;
						changeState(STATE_LOADING);
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_NUM5:
						soundOn = true;
						changeState(STATE_LOADING);
						break;
				}
				break;
			// Main menu: fire acts on the highlighted row, up and down wrap around its six rows.
			case STATE_MENU:
				switch (key) {
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_NUM5:
						switch (selectedIndex) {
							// New game: opens the story screen, then resets all progress.
							case 0:
								soundManager.stopAll();
								changeState(STATE_PROFILE);
								resetGame();
								break;
							case 1:
								soundManager.stopAll();
								// loadGame itself chooses the next state: the map screen if a save
								// exists, otherwise the menu again.
								loadGame();
								break;
							case 2:
								soundManager.stopAll();
								changeState(STATE_CONTINUE);
								break;
							case 3:
								soundManager.stopAll();
								changeState(STATE_STAT_PAGE);
								break;
							case 4:
								soundManager.stopAll();
								changeState(STATE_SKILL_PAGE);
								break;
							case 5:
								soundManager.stopAll();
								changeState(STATE_ITEM_PAGE);
								break;
						}
						break;
					case KEY_DOWN:
					case KEY_NUM8:
						if (selectedIndex < 5) {
							selectedIndex++;
						} else {
							selectedIndex = 0;
						}
						break;
					case KEY_UP:
					case KEY_NUM2:
						if (selectedIndex > 0) {
							selectedIndex--;
						} else {
							selectedIndex = 5;
						}
						break;
				}
				break;
			// Intro pages. Returning restarts the music that entering stopped, either the menu
			// track or the stage track for the in-game menu.
			case 2:
				switch (key) {
					case KEY_SOFT_RIGHT:
						if (soundOn) {
							switch (lastState) {
								case 0:
									soundManager.play(0);
									break;
								case 19:
									playStageMusic();
									break;
							}
						}
						frameCounter = 0;
						changeState(lastState);
						break;
					// Paging stops at the first and last page, unlike the wrap in drawIntroPage.
					case KEY_RIGHT:
					case KEY_NUM6:
						if (frameCounter < pageCount - 1) {
							frameCounter++;
						}
						break;
					case KEY_LEFT:
					case KEY_NUM4:
						if (frameCounter > 0) {
							frameCounter--;
						}
						break;
				}
				break;
			case 3:
				switch (key) {
					case KEY_SOFT_RIGHT:
						if (soundOn) {
							switch (lastState) {
								case 0:
									soundManager.play(0);
									break;
								case 19:
									playStageMusic();
									break;
							}
						}
						changeState(lastState);
						break;
				}
				break;
			case 4:
				switch (key) {
					case KEY_SOFT_RIGHT:
						if (soundOn) {
							switch (lastState) {
								case 0:
									soundManager.play(0);
									break;
								case 19:
									playStageMusic();
									break;
							}
						}
						changeState(lastState);
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_NUM5:
						soundOn = !soundOn;
						break;
				}
				break;
			// Story screen. drawStory also sends a left soft key when its text has scrolled off.
			case 7:
				switch (key) {
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_NUM5:
						if (gameCompleted) {
							changeState(STATE_CREDITS);
						} else {
							changeState(STATE_BATTLE);
						}
						break;
				}
				break;
			// Map screen: fire enters a map only if it is unlocked, and sets currentStage to -1
			// before loading.
			case 8:
				switch (key) {
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_NUM5:
						if (mapUnlocked[mapIndex] == 1) {
							mapReady = true;
							game.stage = mapIndexes[mapIndex];
							game.currentStage = -1;
							changeState(STATE_MAP);
						}
						break;
					case KEY_RIGHT:
					case KEY_NUM6:
						// Left and right stop at the ends instead of wrapping.
						if (mapIndex < mapPositions.length - 1) {
							mapIndex++;
						}
						break;
					case KEY_LEFT:
					case KEY_NUM4:
						if (mapIndex > 0) {
							mapIndex--;
						}
						break;
				}
				break;
			// Dialog: fire starts the scroll to the next line, and presses during a scroll are
			// ignored.
			case 10:
				switch (key) {
					case KEY_FIRE:
					case KEY_NUM5:
						if (!dialogActive) {
							dialogActive = true;
							frameCounter = 0;
						}
						break;
				}
				break;
			case 11:
				// The player gets every key before the soft keys are checked, so a soft key press
				// also reaches the player.
				game.player.onKeyPress(key);
				switch (key) {
					case KEY_SOFT_RIGHT:
						// Queued effects are dropped before leaving play for the attribute page
						// (15) or the in-game menu (19).
						game.effects.removeAllElements();
						changeState(STATE_HELP);
						selectedIndex = 0;
						resetTextPos();
						break;
					case KEY_SOFT_LEFT:
						game.effects.removeAllElements();
						changeState(STATE_INGAME_MENU);
						selectedIndex = 0;
						break;
				}
				break;
			// Continue menu after defeat: row 0 goes back to the map screen, row 1 to the ending
			// and then the menu; up and down wrap between the two rows.
			case 13:
				switch (key) {
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_NUM5:
						// Images are released before either choice.
						SpriteRenderer.clearAllImages();
						switch (frameCounter) {
							case 0:
								soundManager.stopAll();
								TileMap tileMap = game.viewport;
								tileMap.followX(mapPositions[mapIndex][0], mapPositions[mapIndex][1]);
								changeState(STATE_BATTLE);
								break;
							case 1:
								soundManager.stopAll();
								changeState(STATE_ENDING);
								if (soundOn) {
									soundManager.play(0);
								}
								break;
						}
						frameCounter = 0;
						break;
					case KEY_DOWN:
					case KEY_NUM8:
						if (frameCounter < 1) {
							frameCounter++;
						} else {
							frameCounter = 0;
						}
						break;
					case KEY_UP:
					case KEY_NUM2:
						if (frameCounter > 0) {
							frameCounter--;
						} else {
							frameCounter = 1;
						}
						break;
				}
				break;
			// Attribute page (15). Left or right switches to the skill page (17), and the right
			// soft key returns to play.
			case 15:
				switch (key) {
					case KEY_SOFT_RIGHT:
						changeState(STATE_PLAY);
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_NUM5:
						// attributePoints is the pool of unspent points shown on this page. One point
						// is spent per press, and recalculateStats then derives the values from
						// the raised attribute.
						if (game.player.attributePoints > 0) {
							game.player.attributePoints--;
							switch (selectedIndex) {
								case 0:
									game.player.constitution++;
									game.player.recalculateStats();
									break;
								case 1:
									game.player.strength++;
									game.player.recalculateStats();
									break;
								case 2:
									game.player.perception++;
									game.player.recalculateStats();
									break;
								case 3:
									game.player.agility++;
									game.player.recalculateStats();
									break;
								case 4:
									game.player.luck++;
									game.player.recalculateStats();
									break;
							}
							pendingRedraw = true;
						}
						break;
					case KEY_LEFT:
					case KEY_NUM4:
					case KEY_RIGHT:
					case KEY_NUM6:
						changeState(STATE_SAVE);
						resetTextPos();
						selectedIndex = 0;
						break;
					case KEY_UP:
					case KEY_NUM2:
						// Up and down wrap over the five attributes and restart the ticker for the
						// new description.
						selectedIndex = selectedIndex - 1 < 0 ? 4 : selectedIndex - 1;
						resetTextPos();
						break;
					case KEY_DOWN:
					case KEY_NUM8:
						selectedIndex = selectedIndex + 1 > 4 ? 0 : selectedIndex + 1;
						resetTextPos();
						break;
				}
				break;
			// Skill page (17). When pendingRedraw is false the tabs have focus; when it is true
			// the cursor is in the grid.
			case 17:
				switch (key) {
					case KEY_SOFT_RIGHT:
						changeState(STATE_PLAY);
						break;
					case KEY_FIRE:
					case KEY_NUM5:
						// A level costs one skill point and stops at 5; the level is counted per
						// skill id, the stat bonus per grid cell.
						if (game.player.skillPoints > 0 && skillLevels[skillSlots[selectedIndex]] < 5) {
							game.player.skillPoints--;
							skillLevels[skillSlots[selectedIndex]]++;
							// Grid cells 6, 8, 9, 11 and 13 add 2 to a base attribute and
							// recalculate; other cells only raise the level.
							switch (selectedIndex) {
								case 2:
									game.player.criticalChance += 5;
									// Each level in skill cell 2 adds 5 to criticalChance directly,
									// without recalculating stats.
									break;
								case 6:
									game.player.constitution += 2;
									game.player.recalculateStats();
									break;
								case 8:
									game.player.strength += 2;
									game.player.recalculateStats();
									break;
								case 9:
									game.player.perception += 2;
									game.player.recalculateStats();
									break;
								case 11:
									game.player.agility += 2;
									game.player.recalculateStats();
									break;
								case 13:
									game.player.luck += 2;
									game.player.recalculateStats();
									break;
							}
						}
						break;
					case KEY_RIGHT:
					case KEY_NUM6:
						// With the tabs focused, left or right goes back to the attribute page;
						// inside the grid they move to the next filled cell.
						if (!pendingRedraw) {
							changeState(STATE_HELP);
						} else {
							selectedIndex = nextSelectable(selectedIndex, 3, 3, skillSlots);
						}
						resetTextPos();
						break;
					case KEY_LEFT:
					case KEY_NUM4:
						if (!pendingRedraw) {
							changeState(STATE_HELP);
						} else {
							selectedIndex = nextSelectable(selectedIndex, 2, 3, skillSlots);
						}
						resetTextPos();
						break;
					case KEY_UP:
					case KEY_NUM2:
						// Up from the top row (cells 0..2) moves focus out of the grid to the
						// tabs.
						if (selectedIndex < 3) {
							pendingRedraw = false;
						} else {
							selectedIndex = nextSelectable(selectedIndex, 0, 3, skillSlots);
						}
						resetTextPos();
						break;
					case KEY_DOWN:
					case KEY_NUM8:
						// Down from the tabs enters the grid at cell 0, which is filled.
						if (!pendingRedraw) {
							pendingRedraw = true;
							selectedIndex = 0;
						} else {
							selectedIndex = nextSelectable(selectedIndex, 1, 3, skillSlots);
						}
						resetTextPos();
						break;
				}
				break;
			// In-game menu: like the main menu except row 0 resumes play and row 1 goes to the
			// menu through the ending screen.
			case 19:
				switch (key) {
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_NUM5:
						switch (selectedIndex) {
							case 0:
								changeState(STATE_PLAY);
								break;
							case 1:
								soundManager.stopAll();
								changeState(STATE_ENDING);
								if (soundOn) {
									soundManager.play(0);
								}
								break;
							case 2:
								soundManager.stopAll();
								changeState(STATE_CONTINUE);
								break;
							case 3:
								soundManager.stopAll();
								changeState(STATE_STAT_PAGE);
								break;
							case 4:
								soundManager.stopAll();
								changeState(STATE_SKILL_PAGE);
								break;
							case 5:
								soundManager.stopAll();
								changeState(STATE_ITEM_PAGE);
								break;
						}
						// The cursor is reset whatever the choice, so the next screen starts at
						// its first row.
						selectedIndex = 0;
						break;
					case KEY_DOWN:
					case KEY_NUM8:
						if (selectedIndex < menuItems.length - 1) {
							selectedIndex++;
						} else {
							selectedIndex = 0;
						}
						break;
					case KEY_UP:
					case KEY_NUM2:
						if (selectedIndex > 0) {
							selectedIndex--;
						} else {
							selectedIndex = menuItems.length - 1;
						}
						break;
				}
				break;
			// Any key ends the pause: music for the resumed screen restarts, and the state is
			// restored directly rather than through changeState.
			case STATE_GAME_OVER:
				switch (previousState) {
					case 0:
						if (soundOn) {
							soundManager.play(0);
						}
						break;
					case 11:
					case 15:
					case 17:
					case 19:
						playStageMusic();
						break;
				}
				// Assigning state directly keeps frameCounter and lastState, so the interrupted
				// screen continues where it stopped.
				state = previousState;
				paused = false;
				break;
		}
	}

	/**
	 * Releases matter only in play, where the player tracks held keys.
	 */
	public void keyReleased(int key) {
		if (state == 11) {
			game.player.onKeyRelease(key);
		}
	}

	public void showNotify() {
		soundManager.stopAll();
	}

	/**
	 * When the canvas is hidden, music stops and the pause screen is forced. previousState is
	 * saved only on the first hide, so repeated hides keep the real screen to return to.
	 */
	public void hideNotify() {
		soundManager.stopAll();
		if (!paused) {
			previousState = state;
		}
		paused = true;
		state = STATE_GAME_OVER;
	}

	public static void noop(int a, int b, int c, int d) {
	}

	/**
	 * Fills in world coordinates, so it covers the visible screen both with and without the camera
	 * translation.
	 */
	public void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(TileMap.cameraX, TileMap.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Every screen switch through here restarts the per-state counter and remembers the state
	 * being left.
	 */
	public static void changeState(byte newState) {
		frameCounter = 0;
		lastState = state;
		state = newState;
	}

	public void drawSoundConfirm(Graphics graphics) {
		fillScreen(graphics, 0);
		SpriteRenderer.addText((byte) 4, "M\u1edf \u00e2m thanh?", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 50);
		SpriteRenderer.addText((byte) 4, "M\u1edf", 10, SCREEN_HEIGHT - 5, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 50);
		SpriteRenderer.addText((byte) 4, "T\u1eaft", SCREEN_WIDTH - 10, SCREEN_HEIGHT - 5, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 50);
	}

	/**
	 * Bar width grows by 24 pixels per frame; at frame 10 it hands over to state 18 and, if
	 * enabled, the menu music.
	 */
	public void drawLoading(Graphics graphics) {
		fillScreen(graphics, 0);
		SpriteRenderer.addText((byte) 4, "\u0110ang t\u1ea3i ", SCREEN_WIDTH / 2, 150, Graphics.TOP | Graphics.HCENTER, 0xffffff, 10);
		SpriteRenderer.addShapeFilled((byte) 1, 0, 170, frameCounter * SCREEN_WIDTH / 10, 2, true, 20, 0xff0000, 10);
		frameCounter++;
		switch (frameCounter) {
			case 10:
				changeState(STATE_ENDING);
				if (soundOn) {
					soundManager.play(0);
				}
				break;
		}
	}

	/**
	 * Runs one stage-loading step per frame, passing the step number 0..10 to game.changeState.
	 * After the eleventh step it places the camera and starts play.
	 */
	private void drawLoadingBar(Graphics graphics) {
		fillScreen(graphics, 0);
		String text = new StringBuffer().append("\u0110ang t\u1ea3i ").append(frameCounter).toString();
		SpriteRenderer.addText((byte) 4, text, SCREEN_WIDTH / 2 + TileMap.cameraX, SCREEN_HEIGHT / 2 + TileMap.cameraY - 15, Graphics.TOP | Graphics.HCENTER, 0xffffff, 10);
		SpriteRenderer.addShapeFilled((byte) 1, TileMap.cameraX + 0, TileMap.cameraY + SCREEN_HEIGHT / 2 + 10, frameCounter * SCREEN_WIDTH / 10, 2, true, 20, 0xff0000, 10);
		game.changeState(frameCounter);
		if (++frameCounter >= 11) {
			// Put the camera near the player, clamped to the map
			TileMap tileMap = game.viewport;
			// Camera top is 200 pixels above the player, then limited to 0 and to the map height
			// minus the screen height. A player at y 150 gives -50, which becomes 0.
			tileMap.cameraY = (short) (game.player.posY - 200);
			tileMap = game.viewport;
			tileMap.cameraY = (short) Math.max(tileMap.cameraY, 0);
			tileMap = game.viewport;
			tileMap.cameraY = (short) Math.min(tileMap.cameraY, tileMap.mapSize[1] * tileMap.tileHeight - SCREEN_HEIGHT);
			// State 9 plays the reveal animation before play begins.
			changeState(STATE_PAUSE);
			playStageMusic();
		}
	}

	/**
	 * Shows the background and one image for 20 frames, then the main menu.
	 */
	public void drawEnding(Graphics graphics) {
		if (++frameCounter >= 20) {
			changeState(STATE_MENU);
		} else {
			drawBackground();
			SpriteRenderer.addSpriteImage(7, TileMap.viewWidth - 160, TileMap.viewHeight - 20, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
		}
	}

	/**
	 * Shared by the main menu (state 0) and in-game menu (state 19), which differ in the entry
	 * images for rows 0 and 1.
	 */
	public void drawMainMenu(Graphics graphics, int x, int y) {
		gameCompleted = false;
		byte[] slots = null;
		// In state 0 the stage is reset to 0 and the camera to the origin on every frame the menu
		// is shown.
		switch (state) {
			case STATE_MENU:
				game.stage = 0;
				TileMap.setCamera(0, 0);
				lastState = 0;
				slots = new byte[]{
					0x00, 0x01, 0x02, 0x03, 0x04, 0x05
				};
				break;
			case 19:
				lastState = 19;
				slots = new byte[]{
					0x07, 0x06, 0x02, 0x03, 0x04, 0x05
				};
				break;
		}
		int rowHeight = 15;
		// The menu panel unrolls row by row before the entries appear
		if (frameCounter >= 126 / rowHeight) {
			SpriteRenderer.addSpriteImage(10, x + SCREEN_WIDTH / 2, y + 75, Graphics.TOP | Graphics.HCENTER, (byte) 0, 100);
			SpriteRenderer.addSpriteImage(59, x + SCREEN_WIDTH / 2, y + 75 + 132, Graphics.TOP | Graphics.HCENTER, (byte) 0, 100);
			for (int i = 0; i < slots.length; i++) {
				drawMenuEntry(x + SCREEN_WIDTH / 2, y + 100 + i * 17, slots[i], 102);
			}
			// Cursor rows are 17 pixels apart to match the entries drawn above.
			SpriteRenderer.addSpriteImage(12, x + SCREEN_WIDTH / 2, y + 102 + selectedIndex * 17, Graphics.TOP | Graphics.HCENTER, (byte) 0, 101);
		} else {
			SpriteRenderer.addSpriteRegion(10, x + SCREEN_WIDTH / 2, y + 75, 0, 0, 73, 17 + rowHeight * frameCounter, Graphics.TOP | Graphics.HCENTER, (byte) 0, 100);
			SpriteRenderer.addSpriteRegion(10, x + SCREEN_WIDTH / 2, y + 75 + 17 + rowHeight * frameCounter, 0, 137, 73, rowHeight, Graphics.TOP | Graphics.HCENTER, (byte) 0, 100);
			SpriteRenderer.addSpriteImage(59, x + SCREEN_WIDTH / 2, y + 75 + 17 + rowHeight * frameCounter, Graphics.TOP | Graphics.HCENTER, (byte) 0, 100);
		}
		frameCounter++;
	}

	private void drawBackground() {
		SpriteRenderer.addSpriteImage(8, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 0);
	}

	public void drawMenuEntry(int x, int y, int row, int layer) {
		SpriteRenderer.addSpriteRegion(13, x, y, 0, row * 13, 43, 13, Graphics.TOP | Graphics.HCENTER, (byte) 0, layer);
	}

	/**
	 * Reveal after loading: for 10 frames four shapes, one per 90-degree start angle, are queued
	 * on layer 3000 over everything, with a value that drops by 9 each frame (90 at frame 0, 9 at
	 * frame 9). After that, play begins.
	 */
	private void drawBurst(Graphics graphics) {
		if (frameCounter < 10) {
			for (int i = 0; i < 4; i++) {
				SpriteRenderer.addShapeFull((byte) 2, TileMap.cameraX - 200 + SCREEN_WIDTH / 2, TileMap.cameraY - 200 + SCREEN_HEIGHT / 2, 400, 400, 90 * i, (10 - frameCounter) * 9, true, 20, 0, 3000);
			}
		} else {
			changeState(STATE_PLAY);
		}
		frameCounter++;
	}

	/**
	 * Credits-style scroller: the text moves up 2 pixels per frame, and black bars 30 pixels high
	 * mask the top and bottom edges.
	 */
	public void drawStory(Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.setColor(0xffffff);
		String text;
		if (gameCompleted) {
			text = "B\u1ea1n l\u00e0   m\u1ed9t nh\u1eabn gi\u1ea3 c\u00f3   tr\u00ecnh \u0111\u1ed9,h\u00e3y ti\u1ebfp t\u1ee5c n\u1ed7   l\u1ef1c!";
		} else {
			text = "\u0110\u00e2y l\u00e0   th\u1ebf gi\u1edbi nh\u1eabn gi\u1ea3 v\u1edbi c\u00e1c  cu\u1ed9c \u0111\u1ea5u ly k\u1ef3    h\u1ea5p d\u1eabn. T\u1ed1t      nghi\u1ec7p   tr\u01b0\u1eddng   \u0111\u00e0o t\u1ea1o  nh\u1eabn gi\u1ea3 l\u00e0 \u01b0\u1edbc m\u01a1c\u1ee7a nhi\u1ec1ung\u01b0\u1eddi.";
		}
		// Wrapped every 9 characters; spaces inside the strings pad each chunk to look like whole
		// words.
		Vector lines = wrapText(text, 9);
		// True while any line is still below the screen top. With 10 lines (250 pixels) the text
		// leaves after frameCounter passes 550, about 275 frames.
		if (SCREEN_HEIGHT - 20 - frameCounter + lines.size() * 25 > 0) {
			for (int i = 0; i < lines.size(); i++) {
				graphics.drawString((String) lines.elementAt(i), SCREEN_WIDTH / 2, SCREEN_HEIGHT - 10 - frameCounter + i * 25, Graphics.TOP | Graphics.HCENTER);
			}
			frameCounter += 2;
		} else {
			// When the scroll ends, a left soft key is sent so the story's key handler chooses the
			// next screen.
			keyPressed(KEY_SOFT_LEFT);
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, SCREEN_WIDTH, 30);
		graphics.fillRect(0, SCREEN_HEIGHT - 30, SCREEN_WIDTH, 30);
	}

	/**
	 * Same digit layout as drawNumber, but with a fixed glyph height of 19, spacing equal to glyph
	 * width, and no special glyphs.
	 */
	public static void drawDigits(byte kind, int value, int x, int y, int glyphW, int align, int layer) {
		int glyphH = 19;
		int spacing = glyphW;
		int digitCount = 0;
		int[] values = new int[10];
		do {
			values[digitCount] = value % 10;
			value /= 10;
			digitCount++;
		} while (value > 0);
		for (int i = 0; i < digitCount; i++) {
			SpriteRenderer.addSpriteRegion(kind, x + i * spacing, y, values[digitCount - 1 - i] * glyphW, 0, glyphW, glyphH, align, (byte) 0, layer);
		}
	}

	/**
	 * Speaker portraits for kinds 0..4, each cut from image 52 and drawn at once rather than
	 * queued; other kinds draw nothing.
	 */
	public void drawIcon(Graphics graphics, int x, int y, int kind) {
		switch (kind) {
			case 0:
				SpriteRenderer.drawRegion(graphics, 52, x, y, 246, 0, 50, 70, Graphics.BOTTOM | Graphics.LEFT, 0);
				break;
			case 1:
				SpriteRenderer.drawRegion(graphics, 52, x, y, 0, 0, 65, 69, Graphics.BOTTOM | Graphics.LEFT, 0);
				break;
			case 2:
				SpriteRenderer.drawRegion(graphics, 52, x, y, 175, 10, 71, 59, Graphics.BOTTOM | Graphics.LEFT, 0);
				break;
			case 3:
				SpriteRenderer.drawRegion(graphics, 52, x, y, 374, 2, 67, 67, Graphics.BOTTOM | Graphics.LEFT, 0);
				break;
			case 4:
				SpriteRenderer.drawRegion(graphics, 52, x, y, 66, 0, 59, 70, Graphics.BOTTOM | Graphics.LEFT, 0);
				break;
		}
	}

	/**
	 * Drawn after the queue flush. While idle it shows one wrapped line. While dialogActive it
	 * scrolls the next line in over 4 frames, then advances dialogLine, moves to the next entry,
	 * or ends the dialog after the last line of the last entry.
	 */
	public void drawDialog(Graphics graphics, int x, int y) {
		graphics.drawImage(SpriteRenderer.getImage(53), x, y + SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
		drawIcon(graphics, x + 2, y + SCREEN_HEIGHT - 47, dialogSpeakers[dialogChapter][dialogIndex]);
		// The continue arrow switches between its two frames every two ticks.
		SpriteRenderer.drawRegion(graphics, 54, x + SCREEN_WIDTH - 10, y + SCREEN_HEIGHT - 5, tickCounter / 2 % 2 == 0 ? 14 : 0, 0, 14, 12, Graphics.BOTTOM | Graphics.RIGHT, 0);
		graphics.setColor(0);
		graphics.setFont(defaultFont);
		// With 8-character chunks, a 30-character entry becomes 4 lines: 8, 8, 8 and 6 characters.
		Vector lines = wrapText(dialogLines[dialogChapter][dialogIndex], 8);
		int size = lines.size();
		if (dialogActive) {
			// Scroll the next line up into the one-line text box
			graphics.setClip(x, y + SCREEN_HEIGHT - 40, SCREEN_WIDTH, 20);
			// The current and next lines are drawn 20 pixels apart and moved up 5 pixels per
			// frame, so after 4 frames the next line fills the box.
			for (int line = dialogLine; line < dialogLine + 1 + 1; line++) {
				if (line <= size - 1) {
					graphics.drawString((String) lines.elementAt(line), x + 13, y + SCREEN_HEIGHT - 37 + (line - dialogLine) * 20 - frameCounter * 5, 20);
				}
			}
			// The end checks run before the scroll step. With nothing left to scroll in, the
			// dialog moves to the next entry or closes instead of scrolling an empty line.
			if (dialogIndex >= dialogLines[dialogChapter].length - 1) {
				if (dialogLine + 1 > size - 1) {
					endDialog();
					dialogActive = false;
					return;
				}
			} else if (dialogLine + 1 >= size) {
				dialogIndex++;
				dialogLine = 0;
				frameCounter = 0;
				dialogActive = false;
				return;
			}
			frameCounter++;
			// When the scroll finishes, the same end checks run again before the shown line
			// advances by one.
			if (frameCounter >= 4) {
				dialogActive = false;
				if (dialogIndex >= dialogLines[dialogChapter].length - 1) {
					if (dialogLine + 1 > size - 1) {
						endDialog();
						dialogActive = false;
						frameCounter = 0;
						return;
					}
				} else if (dialogLine + 1 >= size) {
					dialogIndex++;
					dialogLine = 0;
					frameCounter = 0;
					dialogActive = false;
					return;
				}
				dialogLine++;
				dialogActive = false;
			}
			return;
		}
		for (int line = dialogLine; line < dialogLine + 1; line++) {
			if (line <= size - 1) {
				graphics.drawString((String) lines.elementAt(line), x + 13, y + SCREEN_HEIGHT - 37 + (line - dialogLine) * 20, 20);
			}
		}
	}

	// Grid of growing squares that covers the screen, then leads on to the next state
	private void drawTransition(Graphics graphics) {
		// Each row draws a square of side min(2 * radius, 30), centred in its cell. Row 0 starts
		// first and each later row lags about one frame, so the black cover sweeps down the
		// screen.
		if (ringRadius[0] < ringEnd) {
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < columnCount; j++) {
					SpriteRenderer.addShapeFilled((byte) 1, TileMap.cameraX + cellSize / 2 + j * cellSize - (ringRadius[i] > cellSize / 2 ? cellSize / 2 : ringRadius[i]), TileMap.cameraY + cellSize / 2 + i * cellSize - (ringRadius[i] > cellSize / 2 ? cellSize / 2 : ringRadius[i]), ringRadius[i] * 2 > cellSize ? cellSize : ringRadius[i] * 2, ringRadius[i] * 2 > cellSize ? cellSize : ringRadius[i] * 2, true, 20, 0, 500);
				}
			}
		} else {
			// The radii are cleared so that the next transition starts from nothing.
			for (int i = 0; i < rowCount; i++) {
				ringRadius[i] = 0;
			}
			TileMap.setCamera(0, 0);
			// After the cover, the next screen depends on the player. Zero or less hp leads to
			// state 13. Stage 9 leads to the ending story, with gameCompleted set. Otherwise the next
			// stage is saved and the map screen opens.
			if (game.player.health <= 0) {
				SpriteRenderer.clearAllImages();
				changeState(STATE_SETTINGS);
			} else if (game.stage == 9) {
				changeState(STATE_PROFILE);
				gameCompleted = true;
			} else {
				// Going on to the next stage saves progress before the map screen opens, so the
				// save already holds the new stage.
				game.stage = game.nextStage;
				saveGame();
				SpriteRenderer.clearAllImages();
				changeState(STATE_BATTLE);
				TileMap tileMap2 = game.viewport;
				tileMap2.followX(mapPositions[mapIndex][0], mapPositions[mapIndex][1]);
			}
		}
		frameCounter++;
		// Row 0 grows every frame. In the same pass, each row passing threshold 1 makes the next
		// one grow, so row i begins about i + 1 frames after row 0.
		ringRadius[0]++;
		for (int i = 0; i < ringRadius.length - 1; i++) {
			if (ringRadius[i] > threshold) {
				ringRadius[i + 1]++;
			}
		}
	}

	/**
	 * Both rows are drawn directly; the blinking cursor sits on row frameCounter (0 or 1), 30
	 * pixels apart.
	 */
	public void drawContinueMenu(Graphics graphics) {
		SpriteRenderer.drawText(graphics, "Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", SCREEN_WIDTH / 2 + TileMap.cameraX, 50 + TileMap.cameraY, 17, 0xffffff);
		SpriteRenderer.drawText(graphics, "M\u1edf", SCREEN_WIDTH / 2 + TileMap.cameraX, 80 + TileMap.cameraY, 17, 0xffffff);
		SpriteRenderer.drawText(graphics, "T\u1eaft", SCREEN_WIDTH / 2 + TileMap.cameraX, 110 + TileMap.cameraY, 17, 0xffffff);
		byte[][] frames = new byte[][]{
			{
				0, 0, 10, 12
			}, {
				10, 0, 10, 12
			}
		};
		SpriteRenderer.addSpriteBytes(20, 50 + TileMap.cameraX, 80 + 30 * frameCounter + TileMap.cameraY, frames[tickCounter % 2], 20, (byte) 1, 10);
	}

	/**
	 * State 14 keeps updating and drawing the game for 20 frames, then starts the transition
	 * (state 12).
	 */
	public void advanceDialog() {
		// Only when hitW is 0 or 1: flagC is cleared and the player is put into state 1.
		if (game.player.hitW == 1 || game.player.hitW == 0) {
			game.player.flagC = false;
			game.player.setState((byte) 1);
		}
		if (++frameCounter == 20) {
			changeState(STATE_SHOP);
		}
	}

	/**
	 * Closes a dialog by returning to play, clearing game.ready and setting armed on every enemy
	 * if there are any.
	 */
	public void endDialog() {
		changeState(STATE_PLAY);
		game.ready = false;
		if (game.enemies != null) {
			for (int i = 0; i < game.enemies.length; i++) {
				game.enemies[i].armed = true;
			}
		}
	}

	/**
	 * Resets the player's selected skill to 0 every frame the map screen is shown.
	 */
	public void drawMapPreview(int x, int y) {
		game.player.selectedSkill = 0;
		SpriteRenderer.addSpriteImage(57, 0, y, 20, (byte) 0, 5);
		SpriteRenderer.addSpriteImage(53, x, y + 140, 20, (byte) 0, 10);
		String name = mapNames[mapIndex];
		// Locked maps keep their name and add a marker that they are not yet open; fire on them is
		// refused in keyPressed.
		if (mapUnlocked[mapIndex] == 0) {
			name = new StringBuffer().append(mapNames[mapIndex]).append("(Ch\u01b0a m\u1edf)").toString();
		}
		SpriteRenderer.addText((byte) 4, name, x + SCREEN_WIDTH / 2, y + 150, 17, 0, 1000);
		SpriteRenderer.addSpriteImage(58, mapPositions[mapIndex][0], mapPositions[mapIndex][1] + 40, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
		SpriteRenderer.addText((byte) 4, "V\u00e0o", x + 2, y + SCREEN_HEIGHT - 40, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 1000);
	}

	// Splits text into chunks of at most width characters
	public Vector wrapText(String text, int width) {
		// Cuts every width characters without looking for word boundaries; an empty string gives
		// an empty Vector.
		Vector lines = new Vector();
		int count = 0;
		while (!text.equals("")) {
			if (text.length() > width) {
				lines.addElement(text.substring(0, width));
				text = text.substring(width);
			} else {
				lines.addElement(text);
				text = "";
			}
		}
		return lines;
	}

	/**
	 * Stage track by stage number: 0-1, 2, 3-5 and 6-8 share four tracks, and other stages start
	 * nothing.
	 */
	public void playStageMusic() {
		if (!soundOn) {
			return;
		}
		switch (game.stage) {
			case 0:
			case 1:
				soundManager.play(1);
				break;
			case 2:
				soundManager.play(4);
				break;
			case 3:
			case 4:
			case 5:
				soundManager.play(3);
				break;
			case 6:
			case 7:
			case 8:
				soundManager.play(2);
				break;
		}
	}

	/**
	 * Starting values for a new game. The arrays are replaced rather than cleared, so the save
	 * layout takes its lengths from these literals: 5 cleared flags, 20 skill levels and 9 map
	 * flags.
	 */
	public void resetGame() {
		game.stage = 0;
		game.nextStage = 0;
		game.player.level = 1;
		game.player.attributePoints = 5;
		game.player.strength = 6;
		game.player.constitution = 4;
		game.player.agility = 3;
		game.player.perception = 5;
		game.player.luck = 2;
		game.player.skillPoints = 0;
		game.player.flagC = false;
		game.currentStage = 0;
		game.stageCleared = new byte[]{
			0, 0, 0, 0, 0
		};
		skillLevels = new byte[]{
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
		};
		mapUnlocked = new byte[]{
			0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
		};
		mapIndex = 0;
		selectedIndex = 0;
		// Derived stats are rebuilt from the new base attributes.
		game.player.recalculateStats();
	}

	/**
	 * Replaces the built-in dialog tables with a resource. On a read error the error is only
	 * printed, and the tables stay null or partly filled.
	 */
	public void loadDialogData() {
		InputStream resourceAsStream = getClass().getResourceAsStream("/dat/dialog.dat");
		DataInputStream stream = new DataInputStream(resourceAsStream);
		dialogSpeakers = null;
		dialogLines = null;
		try {
			int index = 0;
			// Layout: a short chapter count; per chapter an unsigned entry count; per entry a
			// speaker byte, a short byte length and that many UTF-8 bytes.
			short chapterCount = stream.readShort();
			dialogSpeakers = new byte[chapterCount][];
			dialogLines = new String[chapterCount][];
			for (int chapter = 0; chapter < chapterCount; chapter++) {
				int lineCount = SpriteRenderer.toUnsigned(stream.readByte());
				dialogSpeakers[chapter] = new byte[lineCount];
				dialogLines[chapter] = new String[lineCount];
				for (int line = 0; line < lineCount; line++) {
					dialogSpeakers[chapter][line] = stream.readByte();
					byte[] data = new byte[stream.readShort()];
					stream.read(data);
					dialogLines[chapter][line] = new String(data, "UTF-8");
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the whole save into record 1 of the store. The field order below is the file format
	 * and must match loadGame read for read.
	 */
	public void saveGame() {
		openRecordStore();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Stage numbers are written as single bytes, so only their low 8 bits are kept.
			out.writeByte(game.stage);
			out.writeByte(game.nextStage);
			out.writeInt(game.player.level);
			out.writeInt(game.player.experience);
			out.writeInt(game.player.nextLevelExperience);
			out.writeInt(game.player.attributePoints);
			out.writeInt(game.player.strength);
			out.writeInt(game.player.constitution);
			out.writeInt(game.player.agility);
			out.writeInt(game.player.perception);
			out.writeInt(game.player.luck);
			out.writeInt(game.player.skillPoints);
			out.writeInt(game.currentStage);
			// Arrays are written without length prefixes. With the reset sizes the record is 2 +
			// 11 * 4 + 5 + 20 + 9 = 80 bytes.
			out.write(game.stageCleared);
			out.write(skillLevels);
			out.write(mapUnlocked);
			byte[] data = bytes.toByteArray();
			bytes.close();
			out.close();
			try {
				// Overwrites record 1; if that fails, for example because the store has no record
				// yet, the data is added as a new record instead.
				recordStore.setRecord(DEFAULT_SLOT, data, 0, data.length);
			} catch (Exception e) {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads record 1 back in saveGame's order, recalculates stats and opens the map screen. An
	 * empty store returns to the main menu, and a read error closes the store and stays on the
	 * current screen.
	 */
	public void loadGame() {
		openRecordStore();
		try {
			if (recordStore.getNumRecords() < 1) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception ignored) {
				}
				changeState(STATE_MENU);
				return;
			}
			ByteArrayInputStream bytes = new ByteArrayInputStream(recordStore.getRecord(DEFAULT_SLOT));
			DataInputStream in = new DataInputStream(bytes);
			// readByte gives the stored stage numbers back as signed bytes.
			game.stage = in.readByte();
			game.nextStage = in.readByte();
			game.player.level = in.readInt();
			game.player.experience = in.readInt();
			game.player.nextLevelExperience = in.readInt();
			game.player.attributePoints = in.readInt();
			game.player.strength = in.readInt();
			game.player.constitution = in.readInt();
			game.player.agility = in.readInt();
			game.player.perception = in.readInt();
			game.player.luck = in.readInt();
			game.player.skillPoints = in.readInt();
			game.currentStage = in.readInt();
			// The byte arrays are filled in place, so their current lengths decide how many bytes
			// each one takes from the record.
			in.read(game.stageCleared);
			in.read(skillLevels);
			in.read(mapUnlocked);
			bytes.close();
			in.close();
			recordStore.closeRecordStore();
			game.player.recalculateStats();
			changeState(STATE_BATTLE);
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
			e.printStackTrace();
		}
	}

	/**
	 * Opens the store by name, creating it when missing. A failure is swallowed, leaving
	 * recordStore with whatever value it had before.
	 */
	private void openRecordStore() {
		try {
			recordStore = RecordStore.openRecordStore("kbz", true);
		} catch (Exception e) {
		}
	}

	/**
	 * Counts decimal digits, at least 1: 0 gives 1 and 1234 gives 4.
	 */
	public int countDigits(int value) {
		int count = 0;
		do {
			value /= 10;
			count++;
		} while (value > 0);
		return count;
	}

	// Framed panel: filled body, corner sprites and a four-line border on each side
	public static void drawWindow(int x, int y, int w, int h, int layer, int color) {
		// The body is filled 4 pixels inside the frame, one layer below the border, so the border
		// lines and corners draw over its edge.
		SpriteRenderer.addShapeFilled((byte) 1, x + 4, y + 4, w - 8, h - 8, true, 20, color, layer - 1);
		// One corner image, placed at the four corners with transform 0..3 and anchors to match.
		SpriteRenderer.addSpriteImage(62, x, y, 20, (byte) 0, layer);
		SpriteRenderer.addSpriteImage(62, x + w, y, 24, (byte) 1, layer);
		SpriteRenderer.addSpriteImage(62, x, y + h, 36, (byte) 2, layer);
		SpriteRenderer.addSpriteImage(62, x + w, y + h, 40, (byte) 3, layer);
		// Each edge is four one-pixel lines (dark, bright, darker, dark), leaving 13 pixels at
		// each end for the corner images.
		SpriteRenderer.addShape((byte) 3, x + 13, y, x + w - 13, y, 20, 0, layer);
		SpriteRenderer.addShape((byte) 3, x + 13, y + 1, x + w - 13, y + 1, 20, 0xffdd00, layer);
		SpriteRenderer.addShape((byte) 3, x + 13, y + 2, x + w - 13, y + 2, 20, 0xc36e00, layer);
		SpriteRenderer.addShape((byte) 3, x + 13, y + 3, x + w - 13, y + 3, 20, 0, layer);
		SpriteRenderer.addShape((byte) 3, x + w - 4, y + 13, x + w - 4, y + h - 13, 20, 0, layer);
		SpriteRenderer.addShape((byte) 3, x + 1 + w - 4, y + 13, x + 1 + w - 4, y + h - 13, 20, 0xffdd00, layer);
		SpriteRenderer.addShape((byte) 3, x + 2 + w - 4, y + 13, x + 2 + w - 4, y + h - 13, 20, 0xc36e00, layer);
		SpriteRenderer.addShape((byte) 3, x + 3 + w - 4, y + 13, x + 3 + w - 4, y + h - 13, 20, 0, layer);
		SpriteRenderer.addShape((byte) 3, x, y + 13, x, y + h - 13, 20, 0, layer);
		SpriteRenderer.addShape((byte) 3, x + 1, y + 13, x + 1, y + h - 13, 20, 0xffdd00, layer);
		SpriteRenderer.addShape((byte) 3, x + 2, y + 13, x + 2, y + h - 13, 20, 0xc36e00, layer);
		SpriteRenderer.addShape((byte) 3, x + 3, y + 13, x + 3, y + h - 13, 20, 0, layer);
		SpriteRenderer.addShape((byte) 3, x + 13, y + h - 4, x + w - 13, y + h - 4, 20, 0, layer);
		SpriteRenderer.addShape((byte) 3, x + 13, y + h - 3, x + w - 13, y + h - 3, 20, 0xc36e00, layer);
		SpriteRenderer.addShape((byte) 3, x + 13, y + h - 2, x + w - 13, y + h - 2, 20, 0xffdd00, layer);
		SpriteRenderer.addShape((byte) 3, x + 13, y + h - 1, x + w - 13, y + h - 1, 20, 0, layer);
	}

}
