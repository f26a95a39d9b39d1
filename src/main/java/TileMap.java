/*
 * Loads a column-major tile map from a bundled data resource, keeps a camera over it, answers
 * per-pixel tile-flag queries, and queues tiles, parallax strips and an animated sprite with
 * SpriteRenderer. Map size, tile size, view size and camera position are static, so every instance
 * and the static drawing helpers share one map and one camera. The constructor must run first to
 * set the view size. loadLevel then frees old buffers, reads the map file and places the camera,
 * after which render and the follow methods can rely on mapSize and tileData. While no map is
 * loaded, the walk, climb and safe queries answer true and the other queries answer false.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    // The two upper bits of a tile byte select the drawing transform.
    public static int getTileType(int tile)
    {
        // The mask keeps the result in 0..3 even for a sign-extended byte; e.g. tile 0x85 (133)
        // gives 133 >> 6 = 2.
        return (tile >> 6) & 0x03;
    }

    // The lower six bits of a tile byte index the tile image.
    public static int getTileIndex(int tile)
    {
        // The mask also strips sign extension, so a tile read as byte -59 (0xC5) gives index 5.
        return tile & 0x3f;
    }

    /**
     * Maps a signed byte into 0..255, e.g. -56 becomes 200, so map dimensions above 127 read
     * correctly.
     */
    static int toUnsigned(byte value)
    {
        int result = value;
        if(value < 0)
            result += 256;
        return result;
    }

    /**
     * No clamping happens here; the follow and shake methods clamp later.
     */
    public static void setCamera(int x,int y)
    {
        cameraX = x;
        cameraY = y;
    }

    public boolean hasOverlay(int x,int y)
    {
        if(overlayLayer == null)
            return false;
        return false;
    }

    /**
     * Runs every frame: while shakeTimer is positive it counts down and jolts the camera 2 pixels
     * up or down by frame parity, then always clamps cameraY to 0..map pixel height minus
     * viewHeight.
     */
    public void updateShake()
    {
        if(shakeTimer > 0)
        {
            shakeTimer--;
            cameraY = game.frameCount % 2 != 0 ? (int)(short)(cameraY - 2) : (int)(short)(cameraY + 2);
        }
        cameraY = (short)Math.max(cameraY, 0);
        cameraY = (short)Math.min(cameraY, mapSize[1]*TileMap.tileHeight - TileMap.viewHeight);
    }

    public void updatePosition()
    {
    }

    // Tiles are stored column by column; returns -1 outside the map.
    public byte getTileAt(int x,int y)
    {
        // Integer division truncates toward zero, so x = -5 gives col 0; the x >= 0 test is what
        // rejects it.
        int col = x / tileWidth;
        int row = y / tileHeight;
        if(x >= 0 && col < mapSize[0] && y >= 0 && row < mapSize[1])
        {
            // Column-major index: with 10 rows and 24-pixel tiles, point (50, 30) is col 2, row 1,
            // index 2*10+1 = 21.
            int index = col * mapSize[1] + row;
            return tileData[index];
        } else
        {
            // A stored 0xFF byte also reads as -1; drawTiles skips such cells, so callers treat
            // empty cells and off-map points alike.
            return -1;
        }
    }

    /**
     * Drops the map arrays so the collector can reclaim them before the next map is allocated.
     */
    public void releaseBuffers()
    {
        overlayLayer = null;
        tileData = null;
        collisionMap = null;
        System.gc();
    }

    public TileMap(int width,int height, GameMain gameMain)
    {
        level = 0;
        // anchorX and anchorY are the screen offsets at which the follow methods try to hold their
        // target.
        anchorX = 80;
        anchorY = 200;
        viewWidth = width;
        viewHeight = height;
        setCamera(0, 0);
        game = gameMain;
    }

    public void loadLevel(int levelId)
    {
        level = (byte)levelId;
        // The old map is released before loadMap allocates the new one.
        releaseBuffers();
        useMinBound = false;
        ignoreTrigger = false;
        switch(this.level)
        {
        default:
            // Level 3, for example, reads "map3.dat", which loadMap looks up under "/dat/".
            loadMap((new StringBuffer()).append("map").append(this.level).append(".dat").toString());
            SpriteRenderer.loadMapImages(tileNames, 1);
            // Puts the player anchorX pixels from the left edge, clamped to the map; e.g. a player
            // at x 50 gives -30, which clamps to 0.
            cameraX = game.player.posX - anchorX;
            cameraX = (short)Math.max(cameraX, 0);
            cameraX = (short)Math.min(cameraX, mapSize[0]*TileMap.tileWidth - TileMap.viewWidth);
            // The camera starts 320 pixels above the map's bottom edge; this value is not clamped
            // until a later follow or shake call.
            cameraY = mapSize[1]*TileMap.tileHeight - 320;
            return;
        }
    }

    public void render(Graphics g)
    {
        // Tiles are queued before the world layers, and the tile pass is skipped until a map is
        // loaded.
        if(tileData != null)
            drawTiles();
        drawWorld(g);
    }

    public void drawSprites(short sprites[][])
    {
        if(sprites == null)
            return;
        int imageId = 0;
        for(int index = 0; index < sprites.length; index++)
        {
            switch(sprites[index][2])
            {
            default:
                SpriteRenderer.addSpriteImage(imageId, sprites[index][0], sprites[index][1], 36, (byte)0, 11);
                break;
            }
        }
    }

    // Repeats an image horizontally, scrolled as a parallax layer relative to the camera.
    public static void drawScrollingLayer(int imageId,int y,int speed,int layer,boolean flag)
    {
        Image image = SpriteRenderer.getImage(imageId);
        int width = image.getWidth();
        int count = viewWidth / width + 2;
        // With speed 10 the strip's world x is cameraX/8. For example, cameraX 400 gives 50; with
        // width 100 the next loop advances it to 350, the last step within one width of the
        // camera.
        int startX = (cameraX * speed * 10) / 800;
        // The loop needs a positive image width to end.
        for(; cameraX - startX >= width; startX += width);
        // viewWidth/width + 2 copies cover the view plus a partial copy at each end.
        for(int n = 0; n < count; n++)
            SpriteRenderer.addSpriteImage(imageId, startX + n * width, y, 20, flag ? (byte)0 : (byte)1, layer);

    }

    public static void drawScrollingBackground(int imageId,int y,int speed,int layer)
    {
        Image image = SpriteRenderer.getImage(imageId);
        int width = image.getWidth();
        image.getHeight();
        // backgroundOffset is static, so every call shares it. It moves left by speed per call and
        // wraps by one width, e.g. width 64 and speed 3 take -63 to -66, then -2.
        backgroundOffset -= speed;
        if(backgroundOffset <= -width)
            backgroundOffset += width;
        for(int n = 0; n < 5; n++)
            SpriteRenderer.addSpriteImage(imageId, backgroundOffset + n * width + cameraX, y, 36, (byte)0, layer);

    }

    public void drawWorld(Graphics g)
    {
        g.setColor(0);
        // The black fill is drawn at the camera position in world coordinates.
        g.fillRect(cameraX, cameraY, 240, 220);
        if(!ignoreTrigger && game.spawnPending != true && GameCanvas.state == 11)
            drawPlayer(mapSize[0] * 24 - 40, mapSize[1] * 24 - 120);
        // Levels not listed here get no scrolling layer.
        switch(level)
        {
        case 0:
            drawScrollingLayer(1, cameraY, 10, 5, true);
            break;

        case 1:
            drawScrollingLayer(1, cameraY, 10, 5, true);
            break;

        case 3:
        case 8:
            drawScrollingLayer(60, cameraY, 10, 5, true);
            break;

        case 5:
            drawScrollingLayer(61, cameraY, 10, 5, true);
            break;
        }
    }

    public void followTarget(int x,int y,boolean flag)
    {
        // When flag is true the target is held viewWidth - anchorX from the left edge; otherwise
        // it is held anchorX from the left edge.
        if(flag)
        {
            if(Math.abs((x - (cameraX + viewWidth - anchorX))) <= scrollStep)
                cameraX = x - (viewWidth - anchorX);
            else
            {
                if(x - cameraX < viewWidth - anchorX)
                    cameraX -= scrollStep;
                if(x - cameraX > viewWidth - anchorX)
                    cameraX += scrollStep;
            }
        } else
        if(Math.abs((x - (cameraX + anchorX))) <= scrollStep)
            cameraX = x - anchorX;
        else
        {
            // Moves at most scrollStep per call, then snaps. With anchorX 80 and a target at 150,
            // cameraX goes 0, 20, 40, 60, and once within 20 of the target position it snaps to
            // 70.
            if(x - cameraX > anchorX)
                cameraX += scrollStep;
            if(x - cameraX < anchorX)
                cameraX -= scrollStep;
        }
        // minScrollX replaces 0 as the left bound only while useMinBound is set.
        if(useMinBound)
            cameraX = (short)Math.max(cameraX, minScrollX);
        else
            cameraX = (short)Math.max(cameraX, 0);
        cameraX = (short)Math.min(cameraX, mapSize[0]*TileMap.tileWidth - TileMap.viewWidth);
        // Vertical following happens only when GameMain.stage is at least 0, but the clamp below
        // runs regardless.
        if(GameMain.stage > -1)
            if(Math.abs((y - cameraY - anchorY)) > scrollStep)
            {
                if(y - cameraY - anchorY >= scrollStep)
                    cameraY += scrollStep;
                else
                    cameraY -= scrollStep;
            } else
            {
                cameraY = (short)(y - anchorY);
            }
        cameraY = (short)Math.max(cameraY, 0);
        cameraY = (short)Math.min(cameraY, mapSize[1]*TileMap.tileHeight - TileMap.viewHeight);
    }

    public void followX(int x,int y)
    {
        // Snaps within 10 pixels of anchorX, but steps toward viewWidth/2 - anchorX by scrollStep,
        // then clamps to 0..149.
        if(Math.abs((x - (cameraX + anchorX))) <= 10)
            cameraX = x - anchorX;
        else
        {
            if(x - cameraX > viewWidth / 2 - anchorX)
                cameraX += scrollStep;
            if(x - cameraX < viewWidth / 2 - anchorX)
                cameraX -= scrollStep;
        }
        cameraX = (short)Math.max(cameraX, 0);
        cameraX = (short)Math.min(cameraX, 149);
    }

    public void drawPlayer(int x,int y)
    {
        // Each row is a source rectangle: x, y, width, height.
        int frames[][] = {
            {
                0, 0, 29, 24
            }, {
                0, 24, 29, 24
            }
        };
        byte frameIndex[] = {
            0, 0, 1, 1
        };

        byte offsetX[] = {
            0, 0, 1, 1
        };
        byte offsetY[] = {
            0, 0, 0, 0
        };
        // tickCounter % 4 picks frames 0,0,1,1 and x offsets 0,0,1,1, so the frame and a 1-pixel
        // nudge change every two ticks.
        SpriteRenderer.addSpriteInts(0, x + offsetX[GameCanvas.tickCounter % 4], y + offsetY[GameCanvas.tickCounter % 4], frames[frameIndex[GameCanvas.tickCounter % 4]], 36, (byte)0, 15);
    }

    public boolean isWalkable(int x,int y)
    {
        if(tileData == null)
            return true;
        // Flag bit 15 set means passable; off-map points also count as passable.
        if(getTileAt(x, y) != -1 && !SpriteRenderer.getBit(tileFlags[getTileIndex(getTileAt(x, y))], (byte)15))
            return false;
        else
            return true;
    }

    public final boolean isClimbable(int x,int y)
    {
        if(tileData == null)
            return true;
        // Climbable tiles carry flag bit 14, and off-map points count as climbable.
        if(getTileAt(x, y) != -1 && !SpriteRenderer.getBit(tileFlags[getTileIndex(getTileAt(x, y))], (byte)14))
            return false;
        else
            return true;
    }

    public boolean isSafe(int x,int y)
    {
        if(tileData == null)
            return true;
        // Safe tiles carry flag bit 13, and off-map points count as safe.
        if(getTileAt(x, y) != -1 && !SpriteRenderer.getBit(tileFlags[getTileIndex(getTileAt(x, y))], (byte)13))
            return false;
        else
            return true;
    }

    public boolean isSlopeA(int x,int y)
    {
        if(tileData == null || getTileAt(x, y) == -1)
            return false;
        // Both slope kinds share flag bit 12 and differ only by the tile's transform type, 0 for
        // A and 1 for B.
        if(SpriteRenderer.getBit(tileFlags[getTileIndex(getTileAt(x, y))], (byte)12) && getTileType(getTileAt(x, y)) == 0)
            return true;
        else
            return false;
    }

    public boolean isSlopeB(int x,int y)
    {
        if(tileData == null || getTileAt(x, y) == -1)
            return false;
        if(SpriteRenderer.getBit(tileFlags[getTileIndex(getTileAt(x, y))], (byte)12) && getTileType(getTileAt(x, y)) == 1)
            return true;
        else
            return false;
    }

    public final boolean isTrigger(int x,int y)
    {
        if(tileData == null)
            return false;
        if(getTileAt(x, y) == -1)
            return false;
        // Trigger tiles carry flag bit 10; off-map points never trigger.
        if(SpriteRenderer.getBit(tileFlags[getTileIndex(getTileAt(x, y))], (byte)10))
            return true;
        else
            return false;
    }

    public final boolean isInteractive(int x,int y)
    {
        if(tileData == null)
            return false;
        byte tile = getTileAt(x, y);
        if(tile == -1)
            return false;
        // Interactive tiles carry flag bit 11.
        if(SpriteRenderer.getBit(tileFlags[getTileIndex(tile)], (byte)11))
            return true;
        else
            return false;
    }

    // Draws only the tiles covered by the current view.
    public void drawTiles()
    {
        // This is the index of the tile under the camera's top-left corner; e.g. cameraX 50,
        // cameraY 30, 24-pixel tiles and 10 rows give 2*10+1 = 21.
        int start = (cameraX / tileWidth) * mapSize[1] + cameraY / tileHeight;
        // The +2 covers partial tiles at both edges of the view.
        int cols = (viewWidth / tileWidth) + 2;
        int rows = (viewHeight / tileHeight) + 2;
        for(int col = 0; col < cols; col++)
        {
            int columnStart = start + col * mapSize[1];
            for(int cell = columnStart; cell < columnStart + rows; cell++)
            {
                // Cells past the array ends are skipped, and so are empty -1 cells.
                if(cell >= tileData.length || cell < 0 || tileData[cell] == -1)
                    continue;
                int tileIndex = getTileIndex(tileData[cell]);
                // The position is recomputed from the cell index, so rows that run past a column's
                // end draw at their true location in the next column.
                int drawX = (cell / mapSize[1]) * tileWidth;
                int drawY = (cell % mapSize[1]) * tileHeight;
                int transform = 0;
                switch(getTileType(tileData[cell]))
                {
                case 0:
                    transform = 0;
                    break;

                case 1:
                    transform = 1;
                    break;

                case 2:
                    transform = 2;
                    break;

                case 3:
                    transform = 3;
                    break;
                }
                // Tile images are addressed as 100 plus the tile index.
                SpriteRenderer.addSpriteRegion(100 + tileIndex, drawX, drawY, 0, 0, tileWidth, tileHeight, 20, (byte)transform, 10);
            }

        }

    }

    /**
     * File layout: column count and row count as unsigned bytes, then tile width and tile height
     * as signed bytes, then the column-major tile bytes, then a short entry count, then for each
     * entry a one-byte name length, the name bytes and a short of flags.
     */
    public void loadMap(String s)
    {
        tileData = null;
        tileFlags = null;
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/dat/").append(s).toString()));
        try
        {
            mapSize[0] = toUnsigned(datainputstream.readByte());
            mapSize[1] = toUnsigned(datainputstream.readByte());
            tileWidth = datainputstream.readByte();
            tileHeight = datainputstream.readByte();
            tileData = new byte[mapSize[0]*mapSize[1]];
            datainputstream.readFully(tileData);
            short count = datainputstream.readShort();
            tileNames = new String[count];
            tileFlags = new short[count];
            for(int n = 0; n < count; n++)
            {
                // The name length is a single signed byte read straight into the array size.
                byte nameBytes[] = new byte[datainputstream.readByte()];
                datainputstream.readFully(nameBytes);
                // The bytes are decoded with the platform default charset.
                tileNames[n] = new String(nameBytes);
                tileFlags[n] = datainputstream.readShort();
            }

        }
        catch(IOException ioexception)
        {
            // On a read error the map stays partly filled; loading does not retry or clear it.
            ioexception.printStackTrace();
        }
        finally
        {
            try
            {
                // The stream is closed whether or not reading succeeded.
                datainputstream.close();
            }
            catch(IOException ioexception) { }
        }
    }

    GameMain game;
    /**
     * Shared horizontal offset of drawScrollingBackground, kept within one image width.
     */
    static int backgroundOffset = 0;
    boolean useMinBound;
    boolean ignoreTrigger;
    int minScrollX;
    /**
     * Pixels the camera moves per follow step.
     */
    public static final byte scrollStep = 20;
    byte level;
    int anchorX;
    int anchorY;
    /**
     * Per-image flag bits, indexed by getTileIndex, that the is* queries test.
     */
    short tileFlags[];
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_ACTIVE = 1;
    public static final byte STATE_PAUSED = 2;
    public static final byte STATE_DONE = 3;
    public static final byte STATE_FAILED = 4;
    public static final byte STATE_WAIT = 5;
    /**
     * Frames of camera shake remaining.
     */
    static byte shakeTimer = 0;
    short overlayLayer[][];
    /**
     * [0] is the column count and [1] is the row count.
     */
    static int mapSize[] = new int[2];
    static int viewWidth;
    static int viewHeight;
    /**
     * The camera is the world-pixel position of the view's top-left corner.
     */
    static int cameraX;
    static int cameraY;
    static byte tileWidth;
    static byte tileHeight;
    short scrollLimit;
    short collisionMap[][];
    String tileNames[];
    int tileCount;
    /**
     * Column-major tile bytes, with a type in the top two bits and an image index in the low six
     * bits.
     */
    byte tileData[];

}
