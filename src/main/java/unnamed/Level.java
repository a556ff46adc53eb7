/*
 * Loads a level from two byte resources picked by index. The first gives the map size, a tile-kind
 * table and one byte per cell; the second gives spawn points, one debug path and a list of
 * six-byte records split into exits and route markers. The constructor loads both, then initLayout
 * derives the pixel size, the fixed-point scroll bounds and the static visible-row, visible-column
 * and tile counts shared by all instances. Each frame, centerOn sets scrollX/scrollY and
 * cameraX/cameraY for draw and drawRoutes, and also ticks the pick-ups and the two-frame
 * animation. updateTile tests a fixed-point point against the grid and leaves its result in
 * blocked, tileDirection and the four neighbour fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds one level's tile map, route and exit markers, spawn points and up to six random pick-up
 * slots. Positions are kept in fixed point with 10 fractional bits, so world pixels are value >>
 * 10, and one tile is 24 pixels.
 */
public final class Level {
    /**
     * Resource id read by loadTiles for the map size, kind table and cells; set only by
     * applyLevelConfig.
     */
    private int headerResId;
    /**
     * Resource id read by loadSpawns for spawns, the path and the exit and route records.
     */
    private int pathResId;
    /**
     * draw adds a cell's value to this to pick the image, and never draws a cell whose value is 0.
     */
    private int tileSpriteBase = -1; // 美术素材开始的id
    public int mapWidth = 0; // 地图宽度tile数
    public int mapHeight = 0; // 地图高度tile数
    /**
     * One kind per tile value. tileAt maps each cell through this table, so every cell byte must
     * be below its length.
     */
    public int[] tileTypes; // 地形类型表
    public int[] tiles = null; // 地形映射表 tiles[x+y*mapWidth] => 地形类型 = tileTypes[tiles[x+y*mapWidth]]
    /**
     * Whole pixels, always cameraX >> 10 after centerOn. Tile, exit and route drawing subtract
     * these.
     */
    public int scrollX; // 滚屏左上角x
    public int scrollY; // 滚屏左上角y
    /**
     * Fixed point. Pick-up and debug-path drawing subtract this before shifting down to pixels.
     */
    public int cameraX; // 实际滚屏点x
    public int cameraY; // 实际滚屏点y
    public int pixelWidth; // 地图像素宽度
    public int pixelHeight; // 地图像素高度
    /**
     * Holds the whole map width in fixed point, not the width minus the screen; centerOn subtracts
     * the screen width itself when clamping.
     */
    public int maxScrollX;
    public int maxScrollY;
    /**
     * Static, so each new Level overwrites these for every instance. The two extra rows and
     * columns cover partly visible tiles at both edges.
     */
    public static int visibleRows; // 地图显示tile行数
    public static int visibleCols; // 地图显示tile列数
    public static int tileCount; // tile数量
    /**
     * Per slot, [0] is x and [1] is y in fixed point at a tile centre. Only these two columns are
     * read or written in this class.
     */
    private int[][] pickupPositions; // 道具位置表
    /**
     * Kept equal to the number of slots whose type is not -1, by updatePickups and removePickup.
     */
    public int pickupCount; // 道具数量
    /**
     * -1 marks an empty slot. Any other value is 0..3 and picks the column of pickupEffects.
     */
    private int[] pickupTypes; // 道具类型表
    /**
     * Sums dt since the last placement and is reset only when a pick-up is placed. With six
     * pick-ups it keeps growing, so a freed slot is refilled on the next tick.
     */
    private int spawnTimer;
    /**
     * Indexed [slot][pickupTypes[slot]]. Only the first six rows are reachable, because pickupTypes
     * has six entries.
     */
    private Effect[][] pickupEffects; // 每个道具位的效果

    /**
     * Whole pixels from the record's 16-bit values, not tile centres in fixed point like spawns
     * and paths. drawSprites subtracts scrollX from them directly.
     */
    public int[] routeXs;
    public int[] routeYs;

    /**
     * The record's id byte. drawSprites draws image 410 + id for each entry.
     */
    public int[] routeIds;

    /**
     * Whole pixels, built the same way as the route arrays.
     */
    public int[] exitXs;
    public int[] exitYs;

    /**
     * Fixed-point tile centres. In trial mode the arrays are still sized but stay zero.
     */
    public int[] spawnXs; // 出生点
    public int[] spawnYs;
    public int spawnCount;
    /**
     * Only row 0 is built. Each pair of consecutive points forms one rectangle in the debug
     * overlay. These stay null in trial mode.
     */
    public int[][] pathXs;
    public int[][] pathYs;
    /**
     * Holds the first path's point count, or 0 when the resource lists no path.
     */
    public int[] pathLengths; // 路径
    /**
     * The count read from the resource, not the number of paths kept.
     */
    public int pathCount; // 路径数量

    /**
     * Id bytes of type-0 records, drawn as 410 + id by draw.
     */
    public int[] exitIds;
    /**
     * Counted up from its default of 0 inside loadSpawns, which runs once per Level.
     */
    public int exitCount;
    public int routeCount;
    /**
     * Per-instance timer, but it advances the shared static animFrame.
     */
    private int animTimer;

    /**
     * Alternates between 0 and 1. Being static, every live Level that runs centerOn advances it.
     */
    private static int animFrame;

    // tile解析状态
    public int tileDirection;
    /**
     * Result of the last updateTile call, also returned by it.
     */
    public boolean blocked;
    /**
     * These hold the kinds of the four neighbour cells and are set only when the tested cell's
     * kind is 0. A neighbour off the map reads as 0.
     */
    public int northTile; // 北边tile
    public int southTile; // 南边tile
    public int westTile; // 西边tile
    public int eastTile; // 东边tile

    /**
     * The parameter input is not read here. All data comes from the resources chosen by levelIndex.
     */
    public Level(int levelIndex, Input input) {
        // -1 stands for no direction, as updateTile also sets for free points.
        this.tileDirection = -1;

        // Loads both resources and sets the layout before the pick-up arrays are built.
        applyLevelConfig(levelIndex);

        // Initialize pick-up slots (6 slots)
        this.pickupPositions = new int[6][6];
        // Only the first two columns of each row are used.
        this.pickupTypes = new int[6];
        this.pickupCount = 0;

        for (int i = 0; i < 6; i++) {
            // Without this, Java's default of 0 would mark every slot as holding a type-0 pick-up.
            this.pickupTypes[i] = -1;
        }

        // Pick-up placement starts counting from level start.
        this.spawnTimer = 0;

        // Initialize pick-up effects (8 x 4 variants)
        this.pickupEffects = new Effect[][]{
            {new Effect(20, 1), new Effect(20, 0), new Effect(20, 2), new Effect(20, 3)},
            {new Effect(20, 1), new Effect(20, 0), new Effect(20, 2), new Effect(20, 3)},
            {new Effect(20, 1), new Effect(20, 0), new Effect(20, 2), new Effect(20, 3)},
            {new Effect(20, 1), new Effect(20, 0), new Effect(20, 2), new Effect(20, 3)},
            {new Effect(20, 1), new Effect(20, 0), new Effect(20, 2), new Effect(20, 3)},
            {new Effect(20, 1), new Effect(20, 0), new Effect(20, 2), new Effect(20, 3)},
            {new Effect(20, 1), new Effect(20, 0), new Effect(20, 2), new Effect(20, 3)},
            {new Effect(20, 1), new Effect(20, 0), new Effect(20, 2), new Effect(20, 3)}
        };
    }

    /**
     * Sets both resource ids and the sprite base for indices 0..6, then loads. Any other index
     * leaves both ids at 0 and tileSpriteBase at -1, and the loads still run with resource 0.
     */
    private void applyLevelConfig(int levelIndex) {
        switch (levelIndex) {
            case 0:
                this.headerResId = 92;
                this.pathResId = 93;
                this.tileSpriteBase = 296;
                break;
            case 1:
                this.headerResId = 80;
                this.pathResId = 81;
                this.tileSpriteBase = 152;
                break;
            case 2:
                this.headerResId = 96;
                this.pathResId = 97;
                this.tileSpriteBase = 296;
                break;
            case 3:
                this.headerResId = 82;
                this.pathResId = 83;
                this.tileSpriteBase = 152;
                break;
            case 4:
                this.headerResId = 86;
                this.pathResId = 87;
                this.tileSpriteBase = 152;
                break;
            case 5:
                this.headerResId = 84;
                this.pathResId = 85;
                this.tileSpriteBase = 152;
                break;
            case 6:
                this.headerResId = 94;
                this.pathResId = 95;
                this.tileSpriteBase = 296;
                break;
        }

        // Load tile data and spawn data from resources
        loadTiles();
        // The second resource does not depend on the map data. initLayout must come after
        // loadTiles, since it uses mapWidth and mapHeight.
        loadSpawns();

        // Initialize camera and map dimensions
        initLayout();
    }

    /**
     * Example: a 40x30 map gives 960x720 pixels and maxScrollX 983040. On a 240x320 screen,
     * visibleRows is 320/24 + 2 = 15 and visibleCols is 240/24 + 2 = 12.
     */
    private void initLayout() {
        // Initialize camera at origin
        this.scrollX = 0;
        this.scrollY = 0;
        this.cameraX = 0;
        this.cameraY = 0;

        // 1 tile = 24 pixels
        this.pixelWidth = this.mapWidth * 24;
        this.pixelHeight = this.mapHeight * 24;

        // Scroll bounds in fixed point (<< 10)
        this.maxScrollX = this.pixelWidth << 10;
        // Shifting a pixel size left by 10 matches the fixed point used by cameraX and cameraY.
        this.maxScrollY = this.pixelHeight << 10;

        // Calculate visible area in tiles
        Level.visibleRows = (Screen.getScreenHeight() / 24) + 2;
        Level.visibleCols = (Screen.getScreenWidth() / 24) + 2;

        // Calculate total tile count
        Level.tileCount = this.mapWidth * this.mapHeight;
    }

    /**
     * Format: eight skipped bytes, then width, height and type count, then per type one kind byte
     * followed by nine skipped bytes, then width*height cell bytes row by row. Each value is one
     * unsigned byte, so a side is at most 255 tiles and there are at most 255 types. On an
     * IOException the trace is printed and the fields keep whatever was read, so tiles can stay
     * null.
     */
    private void loadTiles() {
        try {
            byte[] data = Resources.loadBytes(this.headerResId);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                dataInputStream.skip(4L);
                dataInputStream.skip(4L);
                this.mapWidth = dataInputStream.readUnsignedByte();
                this.mapHeight = dataInputStream.readUnsignedByte();
                // This count sizes tileTypes, and cell bytes index into it.
                int typeCount = dataInputStream.readUnsignedByte();
                this.tileTypes = new int[typeCount];
                for (int i = 0; i < typeCount; i++) {
                    this.tileTypes[i] = dataInputStream.readUnsignedByte();
                    dataInputStream.skip(1L);
                    dataInputStream.skip(8L);
                }
                // Row-major, matching tileAt and draw, which use x + y * mapWidth.
                this.tiles = new int[this.mapWidth * this.mapHeight];
                for (int i = 0; i < this.mapHeight; i++) {
                    for (int j = 0; j < this.mapWidth; j++) {
                        this.tiles[j + i * this.mapWidth] = dataInputStream.readUnsignedByte();
                    }
                }
            } finally {
                // Both streams are closed even when a read throws, before the catch below prints
                // it.
                dataInputStream.close();
                byteArrayInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first part, spawns and one path, is only kept outside trial mode. A trial-mode read
     * skips its bytes, so the later skip(12) and route records are read from the same offset.
     */
    private void loadSpawns() {
        try {
            // Both branches below leave the stream at the same offset, so the record list that
            // follows is parsed the same way in and out of trial mode.
            byte[] data = Resources.loadBytes(this.pathResId);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                // 得到出生点数量
                this.spawnCount = (dataInputStream.readUnsignedByte() + (dataInputStream.readUnsignedByte() << 8)) / 3;

                this.spawnXs = new int[this.spawnCount];
                this.spawnYs = new int[this.spawnCount];
                if (!Game.isTrialMode()) {
                    for (int i = 0; i < this.spawnCount; i++) {
                        dataInputStream.skip(1L);
                        // Turns a tile coordinate into a fixed-point tile centre. Tile 5 gives
                        // (5*24 + 12) << 10 = 132 << 10 = 135168.
                        this.spawnXs[i] = (dataInputStream.readUnsignedByte() * 24 + 12) << 10;
                        this.spawnYs[i] = (dataInputStream.readUnsignedByte() * 24 + 12) << 10;
                    }

                    this.pathCount = dataInputStream.readUnsignedByte();
                    // Only the first path's length is kept. With pathCount 0 it stays 0, and the
                    // point arrays below are empty.
                    this.pathLengths = new int[1];

                    if (this.pathCount > 0) {
                        this.pathLengths[0] = dataInputStream.readUnsignedByte(); // 得到点数
                        // The other paths' length bytes are skipped, so the next bytes read are
                        // the first path's points, two per point.
                        dataInputStream.skip(this.pathCount - 1); // 只读取一条路径
                    }
                    this.pathXs = new int[1][this.pathLengths[0]];
                    this.pathYs = new int[1][this.pathLengths[0]];
                    for (int i = 0; i < this.pathLengths[0]; i++) {
                        this.pathXs[0][i] = (dataInputStream.readUnsignedByte() * 24 + 12) << 10;
                        this.pathYs[0][i] = (dataInputStream.readUnsignedByte() * 24 + 12) << 10;
                    }
                } else {
                    // Skips three bytes per spawn. The path skip then matches the full-mode read:
                    // paths - 1 length bytes plus two bytes per point of the first path. With no
                    // paths, only the count byte is consumed, as in full mode.
                    dataInputStream.skip(this.spawnCount * 3);
                    int paths = dataInputStream.readUnsignedByte();
                    if (paths > 0) {
                        dataInputStream.skip(paths - 1 + dataInputStream.readUnsignedByte() * 2);
                    }
                }

                // 读取线数量
                dataInputStream.skip(12L);
                int groupSize = 6;
                // Two-byte little-endian byte length of the record list. Integer division drops a
                // trailing partial record. Example: 0x24 0x00 is 36 bytes, or six records.
                int totalLen = dataInputStream.readUnsignedByte() + (dataInputStream.readUnsignedByte() << 8);
                int recordCount = totalLen / groupSize;

                // 读取后，将listdata根据位数拆分
                int[] rawData = new int[totalLen];
                // Every record is read first, so the exit count is known before the arrays are
                // sized.
                for (int i = 0; i < recordCount; i++) {
                    int index = i * groupSize;
                    rawData[index + 0] = dataInputStream.readUnsignedByte(); // 路线id
                    rawData[index + 1] = dataInputStream.readUnsignedByte(); // 类型
                    rawData[index + 2] = dataInputStream.readUnsignedByte(); // 坐标
                    rawData[index + 3] = dataInputStream.readUnsignedByte(); // 坐标
                    rawData[index + 4] = dataInputStream.readUnsignedByte(); // 坐标
                    rawData[index + 5] = dataInputStream.readUnsignedByte(); // 坐标
                }
                // 类型0是出口，
                // 其他类型是路线点
                for (int i = 0; i < recordCount; i++) {
                    int index = i * groupSize;
                    if (rawData[index + 1] == 0) {
                        // Type 0 is the only exit type, so every other record becomes a route
                        // point.
                        this.exitCount++;
                    }
                }
                // The two counts always add up to recordCount. The second pass below keeps the
                // file order within each group.
                this.routeCount = recordCount - this.exitCount;
                this.routeIds = new int[this.routeCount];
                this.routeXs = new int[this.routeCount];
                this.routeYs = new int[this.routeCount];
                this.exitIds = new int[this.exitCount];
                this.exitXs = new int[this.exitCount];
                this.exitYs = new int[this.exitCount];
                int exitIdx = 0;
                int routeIdx = 0;
                for (int i = 0; i < recordCount; i++) {
                    int index = i * groupSize;
                    if (rawData[index + 1] == 0) {
                        this.exitIds[exitIdx] = rawData[index];
                        // x and y are 16-bit little-endian values kept as whole pixels, without
                        // tile scaling or << 10. Example: bytes 0x2C 0x01 give 44 + 256 = 300.
                        this.exitXs[exitIdx] = rawData[index + 2] + (rawData[index + 3] << 8);
                        this.exitYs[exitIdx] = rawData[index + 4] + (rawData[index + 5] << 8);
                        exitIdx++;
                    } else {
                        this.routeIds[routeIdx] = rawData[index];
                        this.routeXs[routeIdx] = rawData[index + 2] + (rawData[index + 3] << 8);
                        this.routeYs[routeIdx] = rawData[index + 4] + (rawData[index + 5] << 8);
                        routeIdx++;
                    }
                }
            } finally {
                dataInputStream.close();
                byteArrayInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws image 410 + id for each entry, centred on its whole-pixel point and shifted by scroll.
     * It skips an image only when it lies fully off screen. Ids 12..19 switch to images 480..487
     * while animFrame is 1, but the size is still measured from 410 + id.
     */
    private final void drawSprites(Canvas canvas, int[] ids, int[] xs, int[] ys) {
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            int w = Canvas.imageWidth(410 + id);
            int h = Canvas.imageHeight(410 + id);
            int x = xs[i] - (w >> 1);
            int y = ys[i] - (h >> 1);
            x -= this.scrollX;
            y -= this.scrollY;
            // Example: with w 16, a sprite at x -15 still shows one column, while one at x -16 is
            // skipped.
            if (x > -w && x < Screen.getScreenWidth() && y > -h && y < Screen.getScreenHeight()) {
                if (id >= 12 && id < 20) {
                    if (Level.animFrame == 0) {
                        canvas.drawImage(410 + id, x, y, 20);
                    } else {
                        canvas.drawImage(480 + (id - 12), x, y, 20);
                    }
                } else {
                    canvas.drawImage(410 + id, x, y, 20);
                }
            }
        }
    }

    /**
     * In the draw call, the subtraction binds tighter than >>, so the camera is removed in fixed
     * point before the value is shifted down to screen pixels.
     */
    private void drawPickups(Canvas canvas) {
        for (int i = 0; i < this.pickupTypes.length; i++) {
            if (this.pickupTypes[i] != -1) {
                this.pickupEffects[i][this.pickupTypes[i]].draw(canvas, this.pickupPositions[i][0] - this.cameraX >> 10,
                                                        this.pickupPositions[i][1] - this.cameraY >> 10);
            }
        }
    }

    /**
     * Draws the visible tile window, then exits, then pick-ups, and outside trial mode with
     * Tables.mode 2, a debug overlay of the first path. Route markers are drawn only by
     * drawRoutes.
     */
    public final void draw(Canvas canvas) {
        int tileX = this.scrollX / 24;
        int tileY = this.scrollY / 24;
        // Example: scrollX 50 gives tileX 2 and drawX 48 - 50 = -2, so the first column starts two
        // pixels left of the screen.
        int drawX = tileX * 24 - this.scrollX;
        int drawY = tileY * 24 - this.scrollY;
        int rowStartX = drawX;
        int startRow = tileY;
        // centerOn never sets scroll below 0, so this clamp only matters if scrollX or scrollY is
        // set elsewhere.
        if (startRow < 0) {
            startRow = 0;
        }

        int startCol = tileX;
        if (startCol < 0) {
            startCol = 0;
        }

        int row = startRow;
        while (row < startRow + visibleRows) {
            int col = startCol;
            while (col < startCol + visibleCols) {
                int index = row * this.mapWidth + col;
                // Indices at or past tileCount are not read and do not advance drawX.
                if (index < tileCount) {
                    int tile = this.tiles[index];
                    // Cell value 0 is left undrawn, so the background shows through.
                    if (tile != 0) {
                        if (drawX < Screen.getScreenWidth() && drawY < Screen.getScreenHeight()) {
                            canvas.drawImage(this.tileSpriteBase + tile, drawX, drawY, 20);
                        }
                    }

                    drawX += 24;
                }
                col++;
            }

            drawY += 24;
            // Each row starts again at the first column's partial offset.
            drawX = rowStartX;
            row++;
        }

        drawSprites(canvas, this.exitIds, this.exitXs, this.exitYs);

        // Draw pick-up effects
        drawPickups(canvas);

        // This guard is needed: in trial mode pathLengths and pathXs are never allocated, so the
        // overlay would fail.
        if (!Game.isTrialMode()) {
            if (Tables.mode == 2) {
                canvas.color = 0xFF0000;
                canvas.style = 1;

                // Each pair of points is treated as opposite corners of a filled rectangle.
                // Example: corners (100,40) and (160,80) give w 60, h 40 and centre (130,60), so
                // fillRect starts at (100,40).
                for (int i = 0; i < this.pathLengths[0] >> 1; i++) {

                    int w = MathUtil.abs(this.pathXs[0][2 * i] - this.pathXs[0][2 * i + 1]) >> 10;
                    int h = MathUtil.abs(this.pathYs[0][2 * i] - this.pathYs[0][2 * i + 1]) >> 10;

                    int cx = ((this.pathXs[0][2 * i] + this.pathXs[0][2 * i + 1]) >> 1) - this.cameraX >> 10;
                    int cy = ((this.pathYs[0][2 * i] + this.pathYs[0][2 * i + 1]) >> 1) - this.cameraY >> 10;

                    canvas.fillRect(cx - w / 2, cy - h / 2, w, h);
                }
                for (int i = 0; i < this.pathLengths[0]; i = i + 2) {

                    int x1 = this.pathXs[0][i] - this.cameraX >> 10;
                    int y1 = this.pathYs[0][i] - this.cameraY >> 10;
                    int x2 = this.pathXs[0][i + 1] - this.cameraX >> 10;
                    int y2 = this.pathYs[0][i + 1] - this.cameraY >> 10;

                    canvas.strokeColor = 0xFF0000;
                    canvas.style = 2;
                    canvas.fillRect(MathUtil.min(x1, x2), MathUtil.min(y1, y2), MathUtil.abs(x1 - x2),
                                    MathUtil.abs(y1 - y2));

                    canvas.color = 0xFF0000;
                    canvas.style = 1;

                    canvas.fillRect((x1 + x2 >> 1) - 5, (y1 + y2 >> 1) - 5, 10, 10);

                    // Links each pair's centre to the next pair's, with the last pair wrapping to
                    // the first. Example: with 6 points, i = 4 gives n = 0.
                    int n = (i + 2) % this.pathLengths[0];

                    int x21 = this.pathXs[0][n] - this.cameraX >> 10;
                    int y21 = this.pathYs[0][n] - this.cameraY >> 10;
                    int x22 = this.pathXs[0][n + 1] - this.cameraX >> 10;
                    int y22 = this.pathYs[0][n + 1] - this.cameraY >> 10;

                    canvas.drawLine(x1 + x2 >> 1, y1 + y2 >> 1, x21 + x22 >> 1, y21 + y22 >> 1);

                    // Labels each rectangle with its pair number, i / 2.
                    canvas.drawString(Integer.toString(i >> 1), x1 + x2 >> 1, y1 + y2 >> 1, 20);
                }
            }
        }
    }

    /**
     * Uses the same id-to-image mapping, centring and culling as the exits in draw.
     */
    public final void drawRoutes(Canvas canvas) {
        drawSprites(canvas, this.routeIds, this.routeXs, this.routeYs);
    }

    /**
     * Despite the name, (x, y) is the fixed-point point to centre on. The camera is clamped to [0,
     * max - screen] on each axis. This method also ticks pick-ups and the animation.
     */
    public final void centerOn(int x, int y, int dt) {
        // The cameraX terms cancel, leaving x minus half the screen width in fixed point. Example:
        // on a 240-wide screen, x = 500 << 10 gives targetX = 380 << 10.
        int targetX = (this.cameraX + x) - (this.cameraX + (Screen.getScreenWidth() << 10 >> 1));
        int targetY = (this.cameraY + y) - (this.cameraY + (Screen.getScreenHeight() << 10 >> 1));

        if (targetX < 0) {
            this.cameraX = 0;
        } else if (targetX + (Screen.getScreenWidth() << 10) < this.maxScrollX) {
            this.cameraX = targetX;
        } else {
            this.cameraX = this.maxScrollX - (Screen.getScreenWidth() << 10);
        }
        if (targetY < 0) {
            this.cameraY = 0;
        } else if (targetY + (Screen.getScreenHeight() << 10) < this.maxScrollY) {
            this.cameraY = targetY;
        } else {
            this.cameraY = this.maxScrollY - (Screen.getScreenHeight() << 10);
        }
        // draw and drawSprites read these whole-pixel copies.
        this.scrollX = this.cameraX >> 10;
        this.scrollY = this.cameraY >> 10;
        // Pick-ups and animation advance here, so they tick only when the camera is updated.
        updatePickups(dt);
        advanceAnimation(dt);
    }

    /**
     * The call that reaches 3000 or more does not flip the frame. The next call flips it and adds
     * no dt, so each frame shows for at least 3000 plus one extra tick.
     */
    private final void advanceAnimation(int dt) {
        if (this.animTimer < 3000) {
            this.animTimer += dt;
        } else {
            this.animTimer = 0;
            animFrame = (animFrame + 1) % 2;
        }
    }

    /**
     * Maps the fixed-point point to a cell and tests it by the cell's kind. Kind 1 is free; kinds
     * 2..5 are blocked with the table's direction; kinds above 5 are split by an edge line; kind
     * 0, also returned off the map, is blocked with a direction taken from its neighbours. When no
     * neighbour pattern matches, tileDirection keeps its old value.
     */
    public final boolean updateTile(int x, int y) {
        // Example: x = 100 << 10 gives pixel 100 and column 4.
        int cx = (x >> 10) / 24;
        int cy = (y >> 10) / 24;
        int type = tileAt(cx, cy);
        if (type == 0) {
            this.blocked = true;
            // tileAt already returns 0 off the map, so these edge tests give the same result it
            // would.
            if (cy == 0) {
                this.northTile = 0;
            } else {
                this.northTile = tileAt(cx, cy - 1);
            }

            if (cy == this.mapHeight - 1) {
                this.southTile = 0;
            } else {
                this.southTile = tileAt(cx, cy + 1);
            }

            if (cx == 0) {
                this.westTile = 0;
            } else {
                this.westTile = tileAt(cx - 1, cy);
            }

            if (cx == this.mapWidth - 1) {
                this.eastTile = 0;
            } else {
                this.eastTile = tileAt(cx + 1, cy);
            }
            if (this.northTile == 0) {
                if (this.southTile == 3 && this.eastTile == 26 || this.southTile == 26 && this.eastTile == 4
                    || this.southTile == 3 && this.eastTile == 4 || this.southTile == 19 && this.eastTile == 4
                    || this.southTile == 3 && this.eastTile == 18) {
                    // The >> 1 averages two table entries. Example: 1000 and 3000 give 2000.
                    this.tileDirection = (Tables.levelSettings[this.southTile][0] + Tables.levelSettings[this.eastTile][0]) >> 1;
                } else if (this.southTile == 26 && this.eastTile == 26 || this.southTile == 19 && this.eastTile == 18
                    || this.southTile == 27 && this.westTile == 27 || this.southTile == 20 && this.westTile == 21) {
                        this.tileDirection = Tables.levelSettings[this.southTile][0];
                    } else if (this.southTile == 5 && this.westTile == 27 || this.southTile == 27 && this.westTile == 4
                               || this.southTile == 5 && this.westTile == 4 || this.southTile == 20 && this.westTile == 4
                               || this.southTile == 5 && this.westTile == 21) {
                        this.tileDirection = (Tables.levelSettings[this.southTile][0] + Tables.levelSettings[this.westTile][0]) >> 1;
                    }
            } else if (this.northTile == 3 && this.eastTile == 29 || this.northTile == 3 && this.eastTile == 2
                       || this.northTile == 3 && this.eastTile == 22) {
                // The constant 360 * 1024 takes the place of the north tile's table entry in the
                // average.
                this.tileDirection = (Tables.levelSettings[this.eastTile][0] + 360 * 1024) >> 1;
            } else if (this.northTile == 29 && this.eastTile == 2 || this.northTile == 23 && this.eastTile == 2) {
                this.tileDirection = (Tables.levelSettings[this.northTile][0] + Tables.levelSettings[this.eastTile][0]) >> 1;
            } else if (this.northTile == 29 && this.eastTile == 29 || this.northTile == 23 && this.eastTile == 22
                       || this.northTile == 28 && this.westTile == 28 || this.northTile == 24 && this.westTile == 25) {
                this.tileDirection = Tables.levelSettings[this.northTile][0];
            } else if (this.northTile == 28 && this.westTile == 2 || this.northTile == 5 && this.westTile == 28
                       || this.northTile == 5 && this.westTile == 2 || this.northTile == 24 && this.westTile == 2
                       || this.northTile == 5 && this.westTile == 25) {
                this.tileDirection = (Tables.levelSettings[this.northTile][0] + Tables.levelSettings[this.westTile][0]) >> 1;
            }
        } else if (type == 1) {
            this.tileDirection = -1;
            this.blocked = false;
        } else if (type <= 5) {
            this.blocked = true;
            this.tileDirection = Tables.levelSettings[type][0];
        } else {
            // Which side of the tile's edge line the point lies on
            int normalX = Tables.levelSettings[type][1];
            int normalY = Tables.levelSettings[type][2];
            int originX = (cx * 24) << 10;
            int originY = (cy * 24) << 10;
            // The fixedMul calls scale columns 3 and 4 by the tile size, 24 * 1024, giving the
            // edge point's offset from the cell's top-left corner.
            int deltaX = MathUtil.fixedMul(Tables.levelSettings[type][3], 24 * 1024);
            int deltaY = MathUtil.fixedMul(Tables.levelSettings[type][4], 24 * 1024);
            originX += deltaX;
            originY += deltaY;
            // The offsets from the edge point, scaled by the edge normal, are summed. A negative sum
            // puts the point on the blocked side.
            int distX = MathUtil.fixedMul(x - originX, normalX);
            int distY = MathUtil.fixedMul(y - originY, normalY);
            int signedDistance = distX + distY;
            if (signedDistance < 0) {
                this.blocked = true;
                this.tileDirection = Tables.levelSettings[type][0];
            } else {
                this.blocked = false;
                this.tileDirection = -1;
            }
        }
        return this.blocked;
    }

    public static int tileKind(int tile) {
        return tile != 0 && tile != 2 && tile != 6 ? 1 : 0;
    }

    /**
     * Coordinates off the map return kind 0, so lookups past the edges never index the arrays.
     * Example: on a 40-wide map, tileAt(40, 0) is 0.
     */
    private int tileAt(int x, int y) {
        if (x > this.mapWidth - 1 || x < 0 || y > this.mapHeight - 1 || y < 0) {
            return 0;
        }
        int index = x + y * this.mapWidth;
        return this.tileTypes[this.tiles[index]];
    }

    public static int isSpecialTile(int tile) {
        return tile == 1 || tile == 2 || tile == 3 || tile == 8 ? 1 : 0;
    }

    /**
     * Updates every occupied slot's effect, then outside trial mode places at most one new pick-up
     * per call.
     */
    private final void updatePickups(int dt) {
        for (int i = 0; i < this.pickupTypes.length; i++) {
            if (this.pickupTypes[i] != -1) {
                this.pickupEffects[i][this.pickupTypes[i]].update(dt);
            }
        }

        if (!Game.isTrialMode()) {
            this.spawnTimer += dt;
            // Every 14 s, when fewer than six pick-ups exist, a random type 0..3 is placed at the
            // centre of a random tile of type 1. The search loops forever if the map has no type-1
            // tile.
            if (this.spawnTimer > 14000) {
                if (this.pickupCount < 6) {
                    // The type picks one of the four effect columns in the slot's row.
                    int pickupType = RandomUtil.nextNonNegative() % 4;
                    int x;
                    int y;
                    do {
                        x = RandomUtil.nextNonNegative() % this.mapWidth;
                        y = RandomUtil.nextNonNegative() % this.mapHeight;
                    } while (tileAt(x, y) != 1);
                    int i;
                    // A free slot must exist here, which follows from pickupCount < 6 as long as
                    // removePickup is only called on occupied slots.
                    for (i = 0; this.pickupTypes[i] != -1; i++) {
                    }
                    this.pickupTypes[i] = pickupType;
                    // Addition binds tighter than <<, so this is the fixed-point tile centre.
                    // Example: tile (3, 7) gives (84 << 10, 180 << 10).
                    this.pickupPositions[i][0] = x * 24 + 12 << 10;
                    this.pickupPositions[i][1] = y * 24 + 12 << 10;
                    this.pickupCount++;
                    this.spawnTimer = 0;
                    // The slot's type and position are set before its effect starts.
                    this.pickupEffects[i][pickupType].start(true);
                }
            }
        }
    }

    /**
     * A return value of -1 marks an empty slot. The index must be 0..5.
     */
    public final int getPickupType(int i) {
        return this.pickupTypes[i];
    }

    /**
     * Fixed-point x at the pick-up's tile centre. It keeps its old value after the slot is
     * removed.
     */
    public final int getPickupX(int i) {
        return this.pickupPositions[i][0];
    }

    public final int getPickupY(int i) {
        return this.pickupPositions[i][1];
    }

    /**
     * The slot must be occupied. On an empty slot, pickupTypes[i] is -1 and the lookup throws.
     */
    public final void removePickup(int i) {
        // The type is still needed here to find the effect, so the reset must come before the slot
        // is cleared.
        this.pickupEffects[i][this.pickupTypes[i]].reset();
        this.pickupTypes[i] = -1;
        this.pickupCount--;
    }
}
