/*
 * Keeps a deferred draw list in parallel static arrays: each add method writes one entry into the
 * slot at spriteCursor and appends that slot to spriteOrder, and drawSprite later renders one slot
 * according to its spriteType. Named images are loaded lazily from /images/ into imageCache, while
 * map tiles are loaded in sets into mapImages and addressed by ids of 100 and above. The shape and
 * image adders first cull against a 240 by 320 view shifted by TileMap.cameraX and cameraY;
 * addText does not. spriteCount is only ever incremented here, so it must be reset before it
 * reaches MAX_SPRITES, or recordSpriteSlot throws ArrayIndexOutOfBoundsException.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer 
{
	/**
	 * Capacity of every parallel array; spriteCursor wraps at this value but spriteCount does not.
	 */
	public static final int MAX_SPRITES = 300;
	/**
	 * Slot the next add call writes; it only wraps back to 0 after slot 299 and is never reset
	 * here.
	 */
	static int spriteCursor = 0;
	/**
	 * Slot indices in the order they were added; only entries 0 to spriteCount-1 are current.
	 */
	public static int[] spriteOrder = new int[MAX_SPRITES];
	public static short spriteCount = 0;
	/**
	 * Source rectangle inside an image for image entries; spriteX to spriteH below hold the
	 * position and size of shapes and lines.
	 */
	static short[] spriteOffsetX = new short[MAX_SPRITES];
	static short[] spriteOffsetY = new short[MAX_SPRITES];
	static short[] spriteWidth = new short[MAX_SPRITES];
	static short[] spriteHeight = new short[MAX_SPRITES];
	static short[] spriteX = new short[MAX_SPRITES];
	static short[] spriteY = new short[MAX_SPRITES];
	static short[] spriteW = new short[MAX_SPRITES];
	static short[] spriteH = new short[MAX_SPRITES];
	/**
	 * Corner arc sizes for round rectangles, or start angle and arc angle for arcs, in the order
	 * drawRoundRect and drawArc take them.
	 */
	static short[] spriteArcW = new short[MAX_SPRITES];
	static short[] spriteArcH = new short[MAX_SPRITES];
	static short[] spriteLayer = new short[MAX_SPRITES];
	static short[] spriteImageId = new short[MAX_SPRITES];
	static int[] spriteAnchor = new int[MAX_SPRITES];
	static int[] spriteColor = new int[MAX_SPRITES];
	/**
	 * TYPE code per image entry, which drawRegion turns into a Sprite transform.
	 */
	static byte[] spriteTransform = new byte[MAX_SPRITES];
	static byte[] spriteType = new byte[MAX_SPRITES];
	static boolean[] spriteFilled = new boolean[MAX_SPRITES];
	static String[] spriteText = new String[MAX_SPRITES];

	/**
	 * Flip and rotation modes read by getImageVariant and drawRegion.
	 */
	public static final byte TYPE_LEFT = 0;
	public static final byte TYPE_RIGHT = 1;
	public static final byte TYPE_UP = 2;
	public static final byte TYPE_DOWN = 3;
	/**
	 * Up to 10 map tile sets, each replaced as a whole by loadMapImages.
	 */
	private static Image[][] mapImages = new Image[10][];
	
	/**
	 * Values select the branch in drawSprite: 0 round rectangle, 1 rectangle, 2 arc, 3 line, 4
	 * text, 5 image region.
	 */
	public static final byte KIND_NONE = 0;
	public static final byte KIND_HERO = KIND_NONE + 1;
	public static final byte KIND_ENEMY = KIND_HERO + 1;
	public static final byte KIND_ITEM = KIND_ENEMY + 1;
	public static final byte KIND_EFFECT = KIND_ITEM + 1;
	public static final byte KIND_UI = KIND_EFFECT + 1;

	public static final int ANIM_FRAMES = 20;
	public static final int ANIM_SPEED = 5;
	/**
	 * 20 frames at 5 ticks each gives 100.
	 */
	public static final int ANIM_LIMIT = ANIM_FRAMES * ANIM_SPEED;

	/**
	 * Each name loads from /images/<name>.png, and its position must match the IMG_ constant
	 * below; for example IMG_BG is 1 and loads "bg".
	 */
	public static final String[] imageNames = new String[]
	{
		"aim","bg","cloud","cp","dingci","eren",
		"hong","logo","logobg","maochong",
		"menu","menubg","menuzhishi","menuzi",
		"monternet","nanxiaoren","number","nvxiaoren",
		"role","shanguang","siwang","sp","wuya",
		"xieren","xietiao","ya","qianniao",
		"haohuoqiu","huodun","shuidun","tudun",
		"seyou","yan","feibiao","up","up2","dust","dust2",
		"hongbisha","dingcibisha","charact","charact2",
		"charact3","charact4","roletouxiang","number2",
		"hand","add","inforbg","number3","skillicon",
		"roletexiao","npctouxiang","box","button","hit",
		"miss","map","arraw","menuhf","bg2","bg3","rim",
		"roletouxiang2"
	};

	/**
	 * Filled by getImage; a null slot means the image is not loaded yet or its load failed.
	 */
	private static Image[] imageCache = new Image[imageNames.length];
	
	public static final byte IMG_AIM = 0;
	public static final byte IMG_BG = IMG_AIM + 1;
	public static final byte IMG_CLOUD = IMG_BG + 1;
	public static final byte IMG_CP = IMG_CLOUD + 1;
	public static final byte IMG_DINGCI = IMG_CP + 1;
	public static final byte IMG_EREN = IMG_DINGCI + 1;
	public static final byte IMG_HONG = IMG_EREN + 1;
	public static final byte IMG_LOGO = IMG_HONG + 1;
	public static final byte IMG_LOGOBG = IMG_LOGO + 1;
	public static final byte IMG_MAOCHONG = IMG_LOGOBG + 1;
	public static final byte IMG_MENU = IMG_MAOCHONG + 1;
	public static final byte IMG_MENUBG = IMG_MENU + 1;
	public static final byte IMG_MENUZHISHI = IMG_MENUBG + 1;
	public static final byte IMG_MENUZI = IMG_MENUZHISHI + 1;
	public static final byte IMG_MONTERNET = IMG_MENUZI + 1;
	public static final byte IMG_NANXIAOREN = IMG_MONTERNET + 1;
	public static final byte IMG_NUMBER = IMG_NANXIAOREN + 1;
	public static final byte IMG_NVXIAOREN = IMG_NUMBER + 1;
	public static final byte IMG_ROLE = IMG_NVXIAOREN + 1;
	public static final byte IMG_SHANGUANG = IMG_ROLE + 1;
	public static final byte IMG_SIWANG = IMG_SHANGUANG + 1;
	public static final byte IMG_SP = IMG_SIWANG + 1;
	public static final byte IMG_WUYA = IMG_SP + 1;
	public static final byte IMG_XIEREN = IMG_WUYA + 1;
	public static final byte IMG_XIETIAO = IMG_XIEREN + 1;
	public static final byte IMG_YA = IMG_XIETIAO + 1;
	public static final byte IMG_QIANNIAO = IMG_YA + 1;
	public static final byte IMG_HAOHUOQIU = IMG_QIANNIAO + 1;
	public static final byte IMG_HUODUN = IMG_HAOHUOQIU + 1;
	public static final byte IMG_SHUIDUN = IMG_HUODUN + 1;
	public static final byte IMG_TUDUN = IMG_SHUIDUN + 1;
	public static final byte IMG_SEYOU = IMG_TUDUN + 1;
	public static final byte IMG_YAN = IMG_SEYOU + 1;
	public static final byte IMG_FEIBIAO = IMG_YAN + 1;
	public static final byte IMG_UP = IMG_FEIBIAO + 1;
	public static final byte IMG_UP2 = IMG_UP + 1;
	public static final byte IMG_DUST = IMG_UP2 + 1;
	public static final byte IMG_DUST2 = IMG_DUST + 1;
	public static final byte IMG_HONGBISHA = IMG_DUST2 + 1;
	public static final byte IMG_DINGCIBISHA = IMG_HONGBISHA + 1;
	public static final byte IMG_CHARACT = IMG_DINGCIBISHA + 1;
	public static final byte IMG_CHARACT2 = IMG_CHARACT + 1;
	public static final byte IMG_CHARACT3 = IMG_CHARACT2 + 1;
	public static final byte IMG_CHARACT4 = IMG_CHARACT3 + 1;
	public static final byte IMG_ROLETOUXIANG = IMG_CHARACT4 + 1;
	public static final byte IMG_NUMBER2 = IMG_ROLETOUXIANG + 1;
	public static final byte IMG_HAND = IMG_NUMBER2 + 1;
	public static final byte IMG_ADD = IMG_HAND + 1;
	public static final byte IMG_INFORBG = IMG_ADD + 1;
	public static final byte IMG_NUMBER3 = IMG_INFORBG + 1;
	public static final byte IMG_SKILLICON = IMG_NUMBER3 + 1;
	public static final byte IMG_ROLETEXIAO = IMG_SKILLICON + 1;
	public static final byte IMG_NPCTOUXIANG = IMG_ROLETEXIAO + 1;
	public static final byte IMG_BOX = IMG_NPCTOUXIANG + 1;
	public static final byte IMG_BUTTON = IMG_BOX + 1;
	public static final byte IMG_HIT = IMG_BUTTON + 1;
	public static final byte IMG_MISS = IMG_HIT + 1;
	public static final byte IMG_MAP = IMG_MISS + 1;
	public static final byte IMG_ARRAW = IMG_MAP + 1;
	public static final byte IMG_MENUHF = IMG_ARRAW + 1;
	public static final byte IMG_BG2 = IMG_MENUHF + 1;
	public static final byte IMG_BG3 = IMG_BG2 + 1;
	public static final byte IMG_RIM = IMG_BG3 + 1;
	public static final byte IMG_ROLETOUXIANG2 = IMG_RIM + 1;

	public static final byte ALIGN_BOTTOM_RIGHT = 15;
	public static final byte ALIGN_BOTTOM_LEFT = 14;
	public static final byte ALIGN_TOP_RIGHT = 13;
	public static final byte ALIGN_TOP_LEFT = 12;
	public static final byte ALIGN_CENTER = 11;
	public static final byte ALIGN_BASELINE = 10;

	/**
	 * The anchor argument picks a culling rule against a 240 by 320 view offset by the camera; any
	 * other anchor is always visible.
	 */
	public static final boolean isVisible(int x, int y, int w, int h, int anchor)
	{

		switch(anchor)
		{

		case Graphics.TOP | Graphics.LEFT:
			// Culls on screen position: with w 32, a sprite at screen x -31 is kept and one at -32
			// is dropped.
			if(x - TileMap.cameraX > -w && x - TileMap.cameraX < 240 && y - TileMap.cameraY > -h && y - TileMap.cameraY < 320)
			return true;
		break;

		case Graphics.BOTTOM | Graphics.LEFT:
			// Here y is the bottom edge, so the sprite spans y-h to y and is kept while the screen
			// y lies between 0 and 320+h.
			if(x - TileMap.cameraX > -w && x - TileMap.cameraX < 240 && y - TileMap.cameraY > 0 && y - TileMap.cameraY < 320 + h)
			return true;
		break;

		default:
			return true;
		}
		return false;
	}

	// queue the current slot for drawing and advance the ring buffer cursor
	private static void recordSpriteSlot()
	{
		// Throws once spriteCount reaches MAX_SPRITES, because spriteOrder has no room past index
		// 299.
		spriteOrder[spriteCount++]=spriteCursor;
		if(++spriteCursor==MAX_SPRITES)spriteCursor=0;
	}

	/**
	 * Returns null instead of throwing when the resource is missing or cannot be decoded; getImage
	 * caches that null, so every later getImage call tries the load again.
	 */
	public static Image loadImage(String pkg)
	{
		try 
		{
			return Image.createImage("/images/" + pkg + ".png");
		} catch (Exception e1) 
		{
			e1.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces set imgIndex with a fresh array, and a tile that throws IOException stays null; the
	 * return value is always null, so tiles are read back through getMapImage.
	 */
	public static Image[] loadMapImages(String[] str, int imgIndex)
	{
		mapImages[imgIndex] = null;
		mapImages[imgIndex] = new Image[str.length];
		for(int x = 0 ; x < str.length ; x++)
		{
			try
			{
				mapImages[imgIndex][x] = Image.createImage("/images/map/" + str[x] + ".png");
			} catch (IOException ex) {}
		}
		return null;
	}

	public static Image getImage(int imgIndex)
	{
			Image img = imageCache[imgIndex];
		if (img == null) 
		{
			imageCache[imgIndex] = loadImage(imageNames[imgIndex]);
			img = imageCache[imgIndex];
		}
			return img;
		}

	/**
	 * The transformed image is made from the cached plain image on each call; the cache slot
	 * keeps the plain image for getImage.
	 */
	public static Image getImageVariant(int imgKey, int modeType)
	{
		Image img = getImage(imgKey);
		if (img != null) 
		{
			// TYPE_RIGHT mirrors horizontally, TYPE_UP flips vertically and TYPE_DOWN rotates 180
			// degrees, each as a new Image.
			switch (modeType) 
			{
			case TYPE_LEFT:
				return img;
			case TYPE_RIGHT:
				return flipImage(img);
			case TYPE_UP:
				return rotateImage(img);
			case TYPE_DOWN:
				return invertImage(img);
			}
		}
		// Reached when the load failed, giving null, or when modeType is not a TYPE code, giving
		// the plain image.
		return imageCache[imgKey];
	}

    // ids of 100 and above address map tiles: set = id / 100, tile = id % 100
    public static Image getMapImage(int imgId, int modeType)
	{
		// For example, id 305 selects set 3 and tile 5.
		int imgIndex = imgId / 100;
		int imgKey = imgId % 100;
		return mapImages[imgIndex][imgKey];
    }

	public static Image flipImage(Image src) {
		// Mirror around the vertical axis, giving a left-right flip.
		return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(), Sprite.TRANS_MIRROR);
	}

	public static Image rotateImage(Image src) {
		// Mirroring plus a 180-degree rotation gives an upside-down copy.
		return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(), Sprite.TRANS_MIRROR_ROT180);
	}

	public static Image invertImage(Image src) {
		// A 180-degree rotation flips both axes at once.
		return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(), Sprite.TRANS_ROT180);
	}
 
	/**
	 * The text's anchor is kept in spriteAnchor and its colour in spriteColor, the fields drawSprite
	 * reads for text.
	 */
	public static void addText(byte drawType,String str,int x, int y,int alignType, int fontColor, int z)
	{
		// Unlike the other adders this never culls, and drawType must be KIND_EFFECT for
		// drawSprite to draw the entry as text.
		spriteText[spriteCursor]=str;
		spriteType[spriteCursor]=drawType;
		spriteX[spriteCursor]=(short)x;
		spriteY[spriteCursor]=(short)y;
		spriteAnchor[spriteCursor]=alignType;
		spriteColor[spriteCursor]=fontColor;
		spriteLayer[spriteCursor]=(short)z;
		recordSpriteSlot();
	}
	
	/**
	 * The cull treats angleA and angleB as width and height, the same way drawSprite uses them;
	 * radiusA and radiusB fill the arc fields, read as corner arcs for KIND_NONE or as angles for
	 * KIND_ENEMY.
	 */
	public static void addShapeFull(byte drawType,int x, int y,int angleA,int angleB, int radiusA, int radiusB,boolean filled,int alignType,int fillColor,int z)
	{
		if(isVisible(x,y,angleA,angleB,alignType))
		{
			spriteType[spriteCursor]=drawType;
			spriteX[spriteCursor]=(short)x;
			spriteY[spriteCursor]=(short)y;
			spriteW[spriteCursor]=(short)angleA;
			spriteH[spriteCursor]=(short)angleB;
			spriteArcW[spriteCursor]=(short)radiusA;
			spriteArcH[spriteCursor]=(short)radiusB;
			spriteFilled[spriteCursor]=filled;
			spriteAnchor[spriteCursor]=alignType;
			spriteColor[spriteCursor]=fillColor;
			spriteLayer[spriteCursor]=(short)z;
			recordSpriteSlot();
		}
	}
	
	/**
	 * The arc fields keep whatever the slot held before, so this suits KIND_HERO rectangles, which
	 * never read them.
	 */
	public static void addShapeFilled(byte drawType,int x, int y,int angleA,int angleB,boolean filled,int alignType,int fillColor,int z)
	{
		if(isVisible(x,y,angleA,angleB,alignType))
		{
		spriteType[spriteCursor]=drawType;
		spriteX[spriteCursor]=(short)x;
		spriteY[spriteCursor]=(short)y;
		spriteW[spriteCursor]=(short)angleA;
		spriteH[spriteCursor]=(short)angleB;
		spriteAnchor[spriteCursor]=alignType;
		spriteColor[spriteCursor]=fillColor;
		spriteFilled[spriteCursor]=filled;
		spriteLayer[spriteCursor]=(short)z;
		recordSpriteSlot();
		}
	}
	
	/**
	 * Sets neither spriteFilled nor the arc fields; for KIND_ITEM lines, angleA and angleB are the
	 * end point, although the cull still treats them as a size.
	 */
	public static void addShape(byte drawType,int x, int y,int angleA,int angleB,int alignType,int fillColor,int z)
	{
		if(isVisible(x,y,angleA,angleB,alignType))
		{
			spriteType[spriteCursor]=drawType;
			spriteX[spriteCursor]=(short)x;
			spriteY[spriteCursor]=(short)y;
			spriteW[spriteCursor]=(short)angleA;
			spriteH[spriteCursor]=(short)angleB;
			spriteAnchor[spriteCursor]=alignType;
			spriteColor[spriteCursor]=fillColor;
			spriteLayer[spriteCursor]=(short)z;
			recordSpriteSlot();
		}
    }

	public static void addSpriteRegion(int imgId, int x, int y,int offX, int offY, int w, int h, int alignType, byte origin, int z)
	{
		if(isVisible(x,y,w,h, alignType))
		{
			spriteImageId[spriteCursor]=(short)imgId;
			spriteX[spriteCursor]=(short)x;
			spriteY[spriteCursor]=(short)y;
			spriteOffsetX[spriteCursor]=(short)offX;
			spriteOffsetY[spriteCursor]=(short)offY;
			spriteWidth[spriteCursor]=(short)w;
			spriteHeight[spriteCursor]=(short)h;
			spriteAnchor[spriteCursor]=alignType;
			spriteTransform[spriteCursor]=origin;
			spriteLayer[spriteCursor]=(short)z;
			// Tagging the entry KIND_UI makes drawSprite route it to drawRegion.
			spriteType[spriteCursor]=KIND_UI;
			recordSpriteSlot();
		}
    }

	public static void addSpriteImage(int imgId,int x, int y, int alignType, byte origin, int z)
	{
		// Loads the image on first use, and a failed load makes getWidth throw
		// NullPointerException; the whole image becomes the source region.
		if(isVisible(x,y,getImage(imgId).getWidth(),getImage(imgId).getHeight(), alignType))
		{
			spriteImageId[spriteCursor]=(short)imgId;
			spriteX[spriteCursor]=(short)x;
			spriteY[spriteCursor]=(short)y;
			spriteOffsetX[spriteCursor]=0;
			spriteOffsetY[spriteCursor]=0;
			spriteWidth[spriteCursor]=(short)getImage(imgId).getWidth();
			spriteHeight[spriteCursor]=(short)getImage(imgId).getHeight();
			spriteAnchor[spriteCursor]=alignType;
			spriteTransform[spriteCursor]=origin;
			spriteLayer[spriteCursor]=(short)z;
			spriteType[spriteCursor]=KIND_UI;
			recordSpriteSlot();
		}
    }

	/**
	 * frame holds source x, source y, width and height at indices 0 to 3, sign-extended, so a
	 * stored 0xC8 reads as -56, whereas drawPolygon converts its bytes with toUnsigned.
	 */
	public static void addSpriteBytes(int imgId,int x, int y, byte[] frame, int alignType, byte origin, int z)
	{
		if(isVisible(x,y,frame[2],frame[3], alignType))
		{
			spriteImageId[spriteCursor]=(short)imgId;
			spriteX[spriteCursor]=(short)x;
			spriteY[spriteCursor]=(short)y;
			spriteOffsetX[spriteCursor]=(short)frame[0];
			spriteOffsetY[spriteCursor]=(short)frame[1];
			spriteWidth[spriteCursor]=(short)frame[2];
			spriteHeight[spriteCursor]=(short)frame[3];
			spriteAnchor[spriteCursor]=alignType;
			spriteTransform[spriteCursor]=origin;
			spriteLayer[spriteCursor]=(short)z;
			spriteType[spriteCursor]=KIND_UI;
			recordSpriteSlot();
		}
    }

	/**
	 * Same frame layout as addSpriteBytes, taken from shorts.
	 */
	public static void addSpriteShorts(int imgId,int x, int y, short[] frame, int alignType, byte origin, int z)
	{
		if(isVisible(x,y,frame[2],frame[3], alignType))
		{
			spriteImageId[spriteCursor]=(short)imgId;
			spriteX[spriteCursor]=(short)x;
			spriteY[spriteCursor]=(short)y;
			spriteOffsetX[spriteCursor]=(short)frame[0];
			spriteOffsetY[spriteCursor]=(short)frame[1];
			spriteWidth[spriteCursor]=(short)frame[2];
			spriteHeight[spriteCursor]=(short)frame[3];
			spriteAnchor[spriteCursor]=alignType;
			spriteTransform[spriteCursor]=origin;
			spriteLayer[spriteCursor]=(short)z;
			spriteType[spriteCursor]=KIND_UI;
			recordSpriteSlot();
		}
    }

	/**
	 * Same frame layout, and each int is cut to a short, so values beyond the short range wrap.
	 */
	public static void addSpriteInts(int imgId,int x, int y, int[] frame, int alignType, byte origin, int z)
	{
		if(isVisible(x,y,frame[2],frame[3], alignType))
		{
			spriteImageId[spriteCursor]=(short)imgId;
			spriteX[spriteCursor]=(short)x;
			spriteY[spriteCursor]=(short)y;
			spriteOffsetX[spriteCursor]=(short)frame[0];
			spriteOffsetY[spriteCursor]=(short)frame[1];
			spriteWidth[spriteCursor]=(short)frame[2];
			spriteHeight[spriteCursor]=(short)frame[3];
			spriteAnchor[spriteCursor]=alignType;
			spriteTransform[spriteCursor]=origin;
			spriteLayer[spriteCursor]=(short)z;
			spriteType[spriteCursor]=KIND_UI;
			recordSpriteSlot();
		}
    }

	/**
	 * Draws one slot, chosen by an index taken from spriteOrder, in the way its spriteType
	 * selects.
	 */
	public static void drawSprite(Graphics g, int idx)
	{
		switch(spriteType[idx])
		{
			  
		case KIND_NONE:
		{
			int offY = spriteY[idx];
			// For anchors other than TOP|LEFT, y is the bottom edge, so y 100 with height 20 draws
			// from 80; the anchor itself never reaches Graphics.
			if(spriteAnchor[idx] != (Graphics.TOP | Graphics.LEFT))offY = spriteY[idx] - spriteH[idx];
			g.setColor(spriteColor[idx]);
			if(spriteFilled[idx])
			{
				g.fillRoundRect(spriteX[idx],offY,spriteW[idx],spriteH[idx],spriteArcW[idx],spriteArcH[idx]);
			}else
			{
				g.drawRoundRect(spriteX[idx],offY,spriteW[idx],spriteH[idx],spriteArcW[idx],spriteArcH[idx]);
			}
		}
		break;

		case KIND_HERO:
		{
			int offY = spriteY[idx];
			if(spriteAnchor[idx] != (Graphics.TOP | Graphics.LEFT))offY = spriteY[idx] - spriteH[idx];
			g.setColor(spriteColor[idx]);
			if(spriteFilled[idx])
			{
				g.fillRect(spriteX[idx],offY,spriteW[idx],spriteH[idx]);
			}else
			{
				g.drawRect(spriteX[idx],offY,spriteW[idx],spriteH[idx]);
			}
		}
		break;

		case KIND_ENEMY:
		{
			int offY = spriteY[idx];
			if(spriteAnchor[idx] != (Graphics.TOP | Graphics.LEFT))offY = spriteY[idx] - spriteH[idx];
			g.setColor(spriteColor[idx]);
			if(spriteFilled[idx])
			{
				g.fillArc(spriteX[idx],offY,spriteW[idx],spriteH[idx],spriteArcW[idx],spriteArcH[idx]);
			}else
			{
				g.drawArc(spriteX[idx],offY,spriteW[idx],spriteH[idx],spriteArcW[idx],spriteArcH[idx]);
			}
		}
		break;

		case KIND_ITEM:
			g.setColor(spriteColor[idx]);
			// For lines, spriteW and spriteH hold the end point rather than a size.
			g.drawLine(spriteX[idx],spriteY[idx],spriteW[idx],spriteH[idx]);
		break;
	  
		case KIND_EFFECT:
			drawText(g,spriteText[idx],spriteX[idx],spriteY[idx],spriteAnchor[idx],spriteColor[idx]);
			// Clearing the slot drops the String reference once the text is drawn.
			spriteText[idx] = null;
		break;
	  
		case KIND_UI:
			drawRegion(g,spriteImageId[idx],spriteX[idx],spriteY[idx],spriteOffsetX[idx],spriteOffsetY[idx],spriteWidth[idx],spriteHeight[idx],spriteAnchor[idx],spriteTransform[idx]);
		break;
		}
    }

	public static void drawText(Graphics g,String str,int x,int y,int alignType,int fontColor)
	{
		g.setColor(fontColor);
		g.drawString(str,x,y,alignType);
	}

	/**
	 * Ids of 100 and above are map tiles and lower ids are named images; the same cull runs again
	 * before drawing.
	 */
	public static void drawRegion (Graphics gc,int imgId,int x, int y, int offsetX, int offsetY, int tileWidth, int tileHeight,int alignType, int transform)
	{
		Image img = null;
		if(imgId >= 100){
			img = getMapImage(imgId, 0);
		}else{
			img = getImage(imgId);
		}
		if(isVisible(x,y,tileWidth,tileHeight,alignType))
		{
			// map the flip mode to the matching Sprite transform
			int newTransform = 0;
			// Matches the MIDP Sprite values: TYPE_RIGHT becomes 2 (TRANS_MIRROR), TYPE_UP becomes
			// 1 (TRANS_MIRROR_ROT180), TYPE_DOWN stays 3 (TRANS_ROT180), and anything else gives 0
			// (TRANS_NONE).
			switch (transform) 
			{
			case TYPE_RIGHT:
				newTransform = TYPE_UP;
				break;
			case TYPE_UP:
				newTransform = TYPE_RIGHT;
				break;
			case TYPE_DOWN:
				newTransform = TYPE_DOWN;
				break;
			}
		// Clamps the region to the image: with image width 64, offset 48 and width 32, the width
		// becomes 16.
		if(offsetX + tileWidth >= img.getWidth()) tileWidth = img.getWidth() - offsetX;
		if(offsetY + tileHeight >= img.getHeight()) tileHeight = img.getHeight() - offsetY;
		// Skips regions that start outside the image or end up empty after clamping, which
		// Graphics.drawRegion would reject.
		if(tileWidth <= 0 || tileHeight <= 0 || offsetX < 0 || offsetY < 0) return;
		gc.drawRegion(img, offsetX, offsetY, tileWidth, tileHeight, newTransform, x, y, alignType);
		}
	}

	/**
	 * Dropping the reference makes the next getImage call load the file again.
	 */
	public static void clearImage(int imgId) 
	{
		imageCache[imgId] = null;
	}

	public static void clearAllImages() 
	{
		for (int i = 0; i < imageCache.length; i++) 
		{
			clearImage(i);
		}
	}

	/**
	 * moduleData holds five bytes per part: polygonData index, x, y, mirrored x and transform;
	 * with onReverse set, the mirrored x is used and the transform is XORed with 1, which swaps
	 * TYPE_LEFT with TYPE_RIGHT and TYPE_UP with TYPE_DOWN. drawType is passed on as the image id.
	 */
	public static void drawPolygon(byte drawType,int offsetX, int offsetY, boolean onReverse, byte[][] polygonData, byte[] moduleData, int z)
	{
		for (int i = 0; i < moduleData.length; i += 5) 
		{
			int polygonNum = toUnsigned(moduleData[i]);
			// polygonData bytes 0 and 1 arrive in addSpriteRegion as the source offset and bytes 2
			// and 3 as the size, all read unsigned.
			int blockW = toUnsigned(polygonData[polygonNum][0]);
			int blockH = toUnsigned(polygonData[polygonNum][1]);
			int blockX = toUnsigned(polygonData[polygonNum][2]);
			int blockY = toUnsigned(polygonData[polygonNum][3]);
			if(onReverse)
			{
				addSpriteRegion(drawType,offsetX + moduleData[i + 3], offsetY + moduleData[i + 2], blockW, blockH, blockX, blockY,Graphics.BOTTOM | Graphics.LEFT,(byte)(moduleData[i+4] ^ 1), z);
			}else
			{
				addSpriteRegion(drawType,offsetX + moduleData[i + 1], offsetY + moduleData[i + 2], blockW, blockH, blockX, blockY, Graphics.BOTTOM | Graphics.LEFT,moduleData[i+4], z);
			}
		}
	}

	/**
	 * Tests bit bit2 of bit1: bit1 5 (binary 101) with bit2 2 gives true.
	 */
	public static boolean getBit(short bit1, byte bit2)
	{
		return ((bit1 >> bit2 & 0x0001) == 1);
	}

	 /**
	  * Maps a signed byte to 0 to 255, so -1 becomes 255.
	  */
	 public static int toUnsigned(byte value)
	{
		int result = value;
		if (value < 0)result += 256;
		return result;
	}
	
	/**
	 * y1 and y2 come in as bottom edges and are turned into top edges; touching edges count as
	 * overlap, so boxes at x 0 and x 10, both 10 wide, overlap.
	 */
	public static boolean rectsOverlap(int x1, int y1, int a1, int b1,int x2, int y2, int a2, int b2) 
	{
		y1 -= b1;
		y2 -= b2;

		return (x1 <= x2+a2) && (x2 <= x1+a1) && (y1 <= y2+b2) && (y2 <= y1+b1);
	}
}
