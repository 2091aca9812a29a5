/*
 * Loads a tile map from an INI-style definition, either from plain resources or from a packed
 * resource file, and draws it through a camera window. Both load paths read the keys NAME, SIZE,
 * TILESET, LAYER, EVENT and OBJECT, build tile sheets, tile layers and an object index, and pass
 * each record of the binary object file to the object listener. Only after all of that do they
 * replace the map's fields, reset tile animations and refresh the shared renderer. Each frame,
 * updateTiles advances animated frames by the clock, and draw paints through the renderer. Unless
 * the second layer is buffered, draw then paints layers 1 and up cell by cell, in passes ordered
 * by each frame's opacity value, and calls the draw listener around every pass. The tile size, the
 * buffering flag, the map directory and the renderer are static and shared by all instances, and
 * setObjectListener must be called before loading a map whose object file has records.
 */
package app.tilemap;

import RenroNex.Actor;
import RenroNex.ConfigReader;
import RenroNex.GameLayer;
import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;
import RenroNex.PackedResources;

import app.game.ScriptGameCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 管理方块地图 (Manages a tiled background.) Methods in this class may throw
 * an {@code IndexOutOfBoundsException} if the input index is out of range.
 */
public final class TileMap extends GameLayer
{

    /**
     * Directory part of the last map path passed to either load method; layer, event and object
     * file names are appended to it.
     */
    private static String mapDir;
    /**
     * One renderer shared by every TileMap; it is built on the first successful load and cleared
     * by unload, so the next load builds it again.
     */
    private static MapRenderer renderer;
    /** 是否BUFFER */
    public static boolean    bg2Buffered = false;
    /** 每行的像素点 */
    private static int       tileWidth;
    /** 每列的像素点 */
    private static int       tileHeight;

    /** 宽度，以图块为单位 (Width, in units of <i>tiles</i>.) */
    private int              widthInTiles;
    /** 高度，以图块为单位 (Height, in units of <i>tiles</i>.) */
    private int              heightInTiles;

    /**
     * Top-left pixel of the camera, kept inside the map by clampCamera.
     */
    private int              camX;
    private int              camY;
    private int              viewWidth;
    private int              viewHeight;

    /**
     * A tileset index stored here is one less than the 4-bit tileset number held in a layer cell,
     * because the number 0 marks an empty cell.
     */
    private TileSheet[]      tilesets;
    private TileLayer[]      layers;
    private ResourceEntry[]  objects;

    /**
     * Both listeners may be null while the map is drawn, but loading calls objectListener without
     * a null check whenever the object file has records.
     */
    private ScriptGameCanvas drawListener;
    private ScriptGameCanvas objectListener;

    /**
     * Reads the tile size and buffering flag once per class load from the config entry.
     */
    static
    {
        // 读取游戏配置
        String[] files = { "/config.ini" };
        // A one-entry empty array is the fallback when the packed entries can't be loaded, so
        // ConfigReader gets empty data and every default below applies.
        byte[][] fileData = new byte[1][0];
        byte[][] gameData = PackedResources.loadEntries(files);
        ConfigReader game;
        if (gameData != null)
        {
            fileData = gameData;
        }
        game = new ConfigReader(files[0], fileData[0]);
        // Buffering is on only for the exact value 1; any other value, or a missing key, leaves it
        // off.
        bg2Buffered = game.getInt("MAP_BUF_BG2", 0) == 1;
        // With no config, tiles are 16 by 16 pixels, so a map with a SIZE of 40,30 spans 640 by
        // 480 pixels.
        tileWidth = game.getInt("TILE_WIDTH", 16);
        tileHeight = game.getInt("TILE_HEIGHT", 16);
    }

    /**
     * Builds the shared renderer for the first loaded map and sizes its off-screen buffer to cover
     * the screen plus spare tiles for scrolling.
     */
    private static void initRenderer(TileMap map)
    {
        renderer = new MapRenderer(map);
        renderer.showSecondLayer = bg2Buffered;
        // Clips to the smaller of the screen and the map, so a map narrower than the screen is not
        // drawn past its edge.
        renderer.setClip(0, 0,
                Math.min(GameLoopCanvas.getScreenWidth(), map.getPixelWidth()),
                Math.min(GameLoopCanvas.getScreenHeight(),
                        map.getPixelHeight()));
        // 初始化图形渲染器
        MapRenderer g = renderer;
        int w = GameLoopCanvas.getScreenWidth();
        int h = GameLoopCanvas.getScreenHeight();

        // One spare column, plus one more when the screen width is not a whole number of tiles.
        // With a 240-pixel screen and 16-pixel tiles this gives 240/16+1 = 16 columns; with 250
        // pixels it gives 15+1+1 = 17.
        g.viewCols = w / g.layerTileWidth + 1;
        if (w % g.layerTileWidth != 0)
        {
            g.viewCols++;
        }
        g.viewRows = h / g.layerTileHeight + 1;
        if (h % g.layerTileHeight != 0)
        {
            g.viewRows++;
        }
        // The buffer size in pixels is the column and row count times the renderer's own tile
        // size, for example 16 × 16 = 256 pixels wide.
        g.tileWidth = g.viewCols * g.layerTileWidth;
        g.tileHeight = g.viewRows * g.layerTileHeight;

        // The image and its graphics are reused by refreshView, which clears and redraws them on
        // every load.
        g.tileImage = Actor.createImage(g.tileWidth, g.tileHeight);
        g.graphics = g.tileImage.getGraphics();
    }

    /**
     * Loads a map from plain resources, and returns false with a console message when a required
     * key, file or record is missing.
     */
    private boolean loadMapFile(String filePath)
    {
        // A slash at index 0 or no slash at all gives an empty directory. Otherwise the directory
        // excludes the slash: "/maps/town.ini" gives "/maps", so the names read below must carry
        // their own leading separator.
        int last = filePath.lastIndexOf('/');
        mapDir = null;
        if (last < 1)
        {
            mapDir = "";
        }
        else
        {
            mapDir = filePath.substring(0, last);
        }

        // 打开地图配置
        ConfigReader mapIni = new ConfigReader();
        if (!mapIni.load(filePath))
        {
            System.out.println("不能打开地图文件:" + filePath);
            return false;
        }

        // 地图名称
        if (mapIni.getString("NAME", null) == null)
        {
            System.out.println("找不到地图名称字段:" + filePath);
            return false;
        }

        // 尺寸
        String sizeValue = mapIni.getString("SIZE", null);

        if (sizeValue == null)
        {
            System.out.println("找不到地图大小字段:" + filePath);
            return false;
        }

        // The SIZE value is width,height in tiles. A single value such as "40" leaves the height
        // at 0, and a non-numeric part throws NumberFormatException, which is not caught here.
        String[] sizeParts = GameUtils.split(sizeValue, ',');
        if (sizeParts == null)
        {
            System.out.println("解析地图大小字段出错:" + filePath);
            return false;
        }
        int globalWidth = Integer.parseInt(sizeParts[0]);
        int globalHeight = 0;
        if (sizeParts.length > 1)
        {
            globalHeight = Integer.parseInt(sizeParts[1]);
        }

        // 图块集
        String tilesetValue = mapIni.getString("TILESET", null);
        if (tilesetValue == null)
        {
            System.out.println("找不到图块集字段:" + filePath);
            return false;
        }

        String[] tilesetParts = GameUtils.split(tilesetValue, ',');
        if (tilesetParts == null)
        {
            System.out.println("解析图块集字段出错:" + filePath);
            return false;
        }
        // Sheets and layers are collected into temporary arrays so that an early return leaves the
        // previous map's fields untouched.
        TileSheet[] doneTilesets = new TileSheet[tilesetParts.length];

        // 图层
        String layersText = mapIni.getString("LAYER", null);
        if (layersText == null)
        {
            System.out.println("找不到图层字段:" + filePath);
            return false;
        }
        String[] layerFileNames = GameUtils.split(layersText, ',');
        if (layerFileNames == null)
        {
            System.out.println("解析图层字段出错:" + filePath);
            return false;
        }
        TileLayer[] tempLayers = new TileLayer[layerFileNames.length];

        // 事件
        String eventFile = mapIni.getString("EVENT", null);
        if (eventFile == null)
        {
            System.out.println("找不到事件字段:" + filePath);
            return false;
        }

        // 对象
        String objectsFile = mapIni.getString("OBJECT", null);
        if (objectsFile == null)
        {
            System.out.println("找不到事件字段:" + filePath);
            return false;
        }

        // 打开表单集
        TileSheet sheet;
        for (int r = 0; r < tilesetParts.length; r += 1)
        {
            // Plain-resource sheets are looked up under "/tilesets" with the listed name appended
            // directly, for example "/tilesets" + "/town".
            sheet = TileSheet.loadFromResource(
                    new StringBuffer().append("/tilesets")
                            .append(tilesetParts[r]).toString());
            if (sheet == null)
            {
                System.out.println("不能加载图块集:" + filePath + "," + "/tilesets"
                        + tilesetParts[r]);
                return false;
            }
            doneTilesets[r] = sheet;
        }

        // 打开图层
        TileLayer layer;
        for (int r = 0; r < layerFileNames.length; r += 1)
        {
            // Each layer file name is appended to mapDir with no separator added.
            layer = TileLayer.load(
                    new StringBuffer().append(mapDir).append(layerFileNames[r])
                            .toString());
            if (layer == null)
            {
                System.out.println(
                        "不能加载图层:" + filePath + "," + mapDir + layerFileNames[r]);
                return false;
            }
            tempLayers[r] = layer;
        }

        // 加载对象索引
        ResourceEntry[] objects = ResourceEntry
                .loadIndex(new StringBuffer().append(mapDir).append(eventFile)
                        .toString());

        // 加载对象文件
        InputStream objectInput = ScriptGameCanvas.openRes(
                "".getClass(), new StringBuffer().append(mapDir)
                        .append(objectsFile).toString());
        // When the object file can't be opened, object loading is skipped and the map still loads.
        if (objectInput != null)
        {
            try
            {
                // A wrong magic number or a version other than 1 makes the load fail; the finally
                // block still closes the stream.
                if (GameUtils.readInt(objectInput, 0) != 0x424F424A) // BOBJ (Magic Number)
                {
                    return false;
                }
                if (GameUtils.readUnsignedByte(objectInput) != 1) // 目前版本
                {
                    return false;
                }
                // Each record is a category byte, a reserved byte, x and y as unsigned shorts, a
                // string and a trailing int. All of them must be read in this order to keep the
                // stream aligned, even the values that are thrown away.
                int count = GameUtils.readUnsignedShort(objectInput, 1);
                for (int i = 0; i < count; i++)
                {
                    int category = GameUtils.readUnsignedByte(objectInput);
                    GameUtils.readUnsignedByte(objectInput); // 保留数值
                    int x = GameUtils.readUnsignedShort(objectInput, 1);
                    int y = GameUtils.readUnsignedShort(objectInput, 1);
                    String file = GameUtils.readString(objectInput, 0);
                    GameUtils.readInt(objectInput, 1); // 编号索引
                    // Objects are handed to the listener as they are read, so records read before
                    // a later failure have already been passed on.
                    objectListener.addObject(category, x, y, file);
                }
            }
            catch (IOException e)
            {
                System.out.println(new StringBuffer().append("对象加载出错:")
                        .append(filePath).append(",").append(mapDir)
                        .append(objectsFile).toString());
                return false;
            }
            finally
            {
                try
                {
                    objectInput.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
        }

        // The new map is committed only here, after every sheet, layer and object record has
        // loaded.
        tilesets = doneTilesets;
        layers = tempLayers;
        this.objects = objects;

        widthInTiles = globalWidth;
        heightInTiles = globalHeight;
        // The pixel size uses the static config tile size, not the sizes of the individual sheets
        // or layers.
        pixelWidth = globalWidth * tileWidth;
        pixelHeight = globalHeight * tileHeight;

        resetTiles();
        // The renderer is built only once and then reused by later maps; refreshView below resets
        // its clip to the new map's size.
        if (renderer == null)
        {
            initRenderer(this);
        }
        refreshView(this);
        return true;
    }

    /**
     * Resets the renderer to the current map, clears its buffer and redraws the tiles that start
     * at the renderer's offset.
     */
    private static void refreshView(TileMap map)
    {
        renderer.setClip(0, 0,
                Math.min(GameLoopCanvas.getScreenWidth(), map.getPixelWidth()),
                Math.min(GameLoopCanvas.getScreenHeight(),
                        map.getPixelHeight()));
        // Runs before the buffer is cleared and the tiles are drawn, so the drawing uses whatever
        // state the refresh sets.
        renderer.refresh();

        // 清空图形缓存
        MapRenderer g = renderer;

        // 0xFF000000 is opaque black in ARGB, so cells the redraw leaves empty show as black.
        g.graphics.setColor(0xFF000000);
        g.graphics.fillRect(0, 0, g.tileImage.getWidth(),
                g.tileImage.getHeight());
        // Converts the renderer's pixel offset to the first tile. With an offset of 40 and
        // 16-pixel tiles, tx0 = 2, and the redraw covers columns 2 to 2 + viewCols.
        int tx0 = g.offsetX / g.layerTileWidth;
        int ty0 = g.offsetY / g.layerTileHeight;
        g.drawTiles(tx0, ty0, tx0 + g.viewCols, ty0 + g.viewRows);
    }

    /**
     * Holds the value set by the most recent load call on any instance, or null before the first
     * load.
     */
    public static String getMapDir()
    {
        return mapDir;
    }

    /**
     * Sets the camera to (x, y), pulled back so that the view stays inside the map and never goes
     * below zero.
     */
    private void clampCamera(int x, int y)
    {

        // 设置视区 X
        if (x < 0)
        {
            camX = 0;
        }
        else if (x + viewWidth > pixelWidth)
        {
            // For example, with a 320-pixel map, a 240-pixel view and x = 100, the view would end
            // at 340, so camX becomes 80. With a 160-pixel map the result is -80, which is raised
            // to 0.
            camX = pixelWidth - viewWidth;
            if (camX < 0)
            {
                camX = 0;
            }
        }
        else
        {
            camX = x;
        }

        // 设置视区 Y
        if (y < 0)
        {
            camY = 0;
        }
        else if (y + viewHeight > pixelHeight)
        {
            camY = pixelHeight - viewHeight;
            if (camY < 0)
            {
                camY = 0;
            }
        }
        else
        {
            camY = y;
        }
    }

    /**
     * Restarts every animated frame and resets each sheet's order table to identity before a new
     * map is shown.
     */
    private void resetTiles()
    {
        for (int i = 0; i < tilesets.length; i++)
        {
            TileSheet sheet = tilesets[i];
            for (int j = 0; j < sheet.frames.length; j++)
            {
                // 动画图块复位
                if (sheet.frames[j].getLength() != 0)
                {
                    // A lastTick of -1 makes the next updateTiles call treat the frame as just
                    // started.
                    sheet.frames[j].frameIndex = 0;
                    sheet.frames[j].lastTick = -1;
                }
                // Every entry, animated or not, maps back to itself here; for animated frames,
                // updateTiles then overwrites it.
                sheet.order[j] = j;
            }
        }
    }

    /**
     * 返回图层上给定坐标的图块 (Returns the tile occupying a given tile coordinate on the
     * given layer.)
     * 
     * <p>
     * The return value is a {@code TileFrame} object and <i>not</i> an index
     * value.
     * 
     * @param layer
     *            the layer index
     * @param tileX
     *            the <i>tile x</i> coordinate
     * @param tileY
     *            the <i>tile y</i> coordinate
     */
    public final TileFrame getTile(int layer, int tileX, int tileY)
    {

        // 索引(index) >= 0 && 索引(index) <= table.length
        if ((layer < 0) || (layer > layers.length))
        {
            // Cell layout used here and in draw: bits 12–15 hold the tileset number (0 means
            // empty), bits 9–11 a row and bits 0–8 a 1-based frame number.
            throw new IndexOutOfBoundsException();
        }

        TileLayer l = layers[layer];

        // For example, cell 0x2A05 gives tileset number 2 and so sheet index 1, row (0x2A05 >> 9)
        // & 7 = 5, and frame (0x2A05 & 0x1FF) - 1 = 4.
        int tileSheetIndex = ((l.getCell(tileX, tileY) >> 12) & 0xf) - 1;

        // 存在图块集索引
        if (tileSheetIndex >= 0)
        {
            // 获取表单
            TileSheet sheet = getTileset(tileSheetIndex);
            // Null is returned for a missing sheet, for a frame number of 0 and for an empty cell
            // alike, so callers can't tell these cases apart.
            if (sheet == null)
            {
                return null;
            }

            // 获取帧索引
            int frameIndex = (l.getCell(tileX, tileY) & 0x1ff) - 1;

            // 存在帧索引
            if (frameIndex >= 0)
            {

                // 获取并返回帧
                return sheet.getFrame(frameIndex);
            }
        }

        // 否则返回空值
        return null;
    }

    /**
     * 设置显示窗口 (Sets the camera position and a destination of size
     * (width, height).)
     * 
     * @param x
     *            the camera <i>x</i> coordinate
     * @param y
     *            the camera <i>y</i> coordinate
     * @param width
     *            the destination <i>width</i>
     * @param height
     *            the destination <i>height</i>
     */
    public final void setViewport(int x, int y, int width, int height)
    {

        // 更新宽度
        if (width < 0)
        {
            // Sizes are set before the camera is clamped, because clampCamera measures against
            // viewWidth and viewHeight.
            viewWidth = 0;
        }
        else
        {
            viewWidth = width;
        }

        // 更新高度
        if (height < 0)
        {
            viewHeight = 0;
        }
        else
        {
            viewHeight = height;
        }

        // 设置摄像机位置 (clamped with the new view size)
        clampCamera(x, y);
    }

    /**
     * 绘制地图 (Renders the map onto the screen.)
     * 
     * @param g
     *            the destination graphics
     */
    public final void draw(GraphicsWrapper g)
    {
        // 坐标点
        int x = this.x;
        int y = this.y;
        ScriptGameCanvas drawListener = this.drawListener;
        // First and last visible tile columns and rows, both inclusive. With camX = 0, a 240-pixel
        // view and 16-pixel tiles, c1 = 0 and c2 = 15.
        int c1 = camX / tileWidth;
        int r1 = camY / tileHeight;
        int c2 = (camX + viewWidth) / tileWidth;
        int r2 = (camY + viewHeight) / tileHeight;

        // 绘制范围
        c1 = Math.min(widthInTiles - 1, Math.max(0, c1));
        // Clamping keeps the indices inside the map, so a view wider than the map stops at column
        // widthInTiles - 1.
        c2 = Math.min(widthInTiles - 1, Math.max(0, c2));
        r1 = Math.min(heightInTiles - 1, Math.max(0, r1));
        r2 = Math.min(heightInTiles - 1, Math.max(0, r2));

        // 获取剪切区域
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // 计算图块位置
        int tileX = x + c1 * tileWidth - camX;
        int tileY = y + r1 * tileHeight - camY;
        g.clipRect(x, y, viewWidth, viewHeight);

        // ----------BUF----------
        if (bg2Buffered)
        {
            // In buffered mode the renderer draws with its second layer on, and the per-layer cell
            // loop below is skipped. The listener gets a single call with the fixed values 100,
            // 100, 100.
            if (renderer != null)
            {
                renderer.showSecondLayer = true;
                renderer.setOffset(camX, camY);
                // 更新位置
                renderer.updateView();
                // 第一层
                renderer.drawWrapped(g);
                g.resetClip();
            }

            if (drawListener != null)
            {
                drawListener.drawLayer(g, 100, 100, 100, this);
            }
            // ----------BUF----------
        }
        else
        {
            if (renderer != null)
            {
                // In unbuffered mode the renderer draws only its first layer; the clip is then
                // restored and narrowed again because the renderer may have changed it.
                renderer.showSecondLayer = false;
                renderer.setOffset(camX, camY);
                // 更新位置
                renderer.updateView();
                // 第一层
                renderer.drawWrapped(g);
                // The tile layers below stay inside the viewport.
                g.setClip(clipX, clipY, clipW, clipH);
                // Layer 0 is never visited by the loop below, which starts at index 1.
                g.clipRect(x, y, viewWidth, viewHeight);
            }

            int lotw;
            int loth;
            int layerLast;
            int tilesetNum;
            int tilesetRow;
            int frameNum;
            int fadeLast;
            int fadeTick;
            TileSheet sheet;
            TileFrame frame;
            // 便于底层执行
            int layerTick = 0;
            // Each layer is drawn in passes. A pass draws only frames whose opacity value equals
            // layerTick and records the smallest larger value as the next pass. For example,
            // values 0, 3 and 7 give passes at 0, 3 and 7. The listener is called with (-1, 0),
            // then (0, 3), then (3, 7), and finally (7, -1) after the loop.
            if (layers != null)
            {

                // 绘制图块逐层处理
                for (int layer = 1; layer < layers.length; layer += 1)
                {
                    // 当前层
                    TileLayer l = getLayer(layer);
                    // Tiles advance by the layer's own tile size, while the first tile position
                    // above uses the static config size.
                    lotw = l.tileWidth;
                    loth = l.tileHeight;
                    // layerLast starts at -1 so the listener's first call for a layer shows that
                    // no pass has run yet.
                    layerLast = -1;
                    layerTick = 0;

                    // 绘制发现的和后来的图块
                    do
                    {

                        // 底层绘制
                        if (drawListener != null)
                        {
                            // Called before each pass with the previous and current pass values,
                            // so the listener can draw between groups of tiles.
                            drawListener.drawLayer(g, layer, layerLast,
                                    layerTick, this);
                        }

                        // -1 means no larger opacity value has been seen yet; if it is still -1
                        // after the pass, the layer is finished.
                        fadeTick = -1;
                        tileY = y + r1 * tileHeight - camY;
                        // 由上到下
                        for (int row = r1; row <= r2; row += 1)
                        {
                            // 由左到右
                            tileX = x + c1 * tileWidth - camX;
                            for (int col = c1; col <= c2; col += 1)
                            {
                                // The cell is read for every visible position on every pass, so a
                                // layer with many distinct opacity values costs one full scan of
                                // the view per value.
                                int cell = l.getCell(col, row);
                                tilesetNum = (cell >> 12) & 0xf;
                                // 必须渲染非空值
                                if (tilesetNum != 0)
                                {

                                    // 获取图块集
                                    sheet = getTileset(tilesetNum - 1);

                                    // 获取帧序号
                                    if (sheet != null)
                                    {
                                        // The frame number is 1-based in the cell, so 0 becomes -1
                                        // here; the sheet is then asked for that index.
                                        frameNum = (cell & 0x1ff) - 1;
                                        // The 3-bit row (0–7) is passed to the sheet's draw call
                                        // along with the frame.
                                        tilesetRow = (cell >> 9) & 7;
                                        frame = sheet.getFrame(frameNum);

                                        // 绘制帧
                                        if (frame != null)
                                        {
                                            // Frames are grouped into passes by this value, so two
                                            // tiles with different values on the same layer are
                                            // drawn in separate passes.
                                            fadeLast = frame.getOpacity();

                                            // 尝试渲染
                                            if (fadeLast == layerTick)
                                            {
                                                // Only tiles whose value matches the current pass
                                                // are drawn; tiles with lower values were drawn in
                                                // earlier passes and are skipped.
                                                sheet.draw(g, tileX, tileY,
                                                        frameNum, tilesetRow);
                                            }

                                            else if (fadeLast > layerTick)
                                            {

                                                // 记录下一次要绘制的最小值
                                                if ((fadeTick == -1)
                                                        || ((fadeTick
                                                                > fadeLast)))
                                                {
                                                    // Keeps the minimum of the larger values, so passes
                                                    // run in ascending order and no value is skipped.
                                                    fadeTick = fadeLast;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Column and row steps run even for empty cells, so every tile
                                // keeps its grid position.
                                tileX += lotw;
                            }
                            tileY += loth;
                        }

                        // The finished pass becomes layerLast, and the next pass value, or -1,
                        // becomes layerTick for the loop test.
                        layerLast = layerTick;
                        layerTick = fadeTick;

                        // 绘制后来者
                        // 直到没有
                    }
                    while (fadeTick != -1);

                    // 事件后
                    if (drawListener != null)
                    {
                        // One closing call per layer with -1 as the current pass, made after all
                        // of the layer's tiles are drawn.
                        drawListener.drawLayer(g, layer, layerLast, -1, this);
                    }
                }
            }
        }

        // 底层绘制 (the final pass, once a frame in both modes)
        if (drawListener != null)
        {
            // This final call is made once per draw in both modes, after all layers, and before
            // the caller's clip is restored.
            drawListener.drawLayer(g, -1, -1, -1, this);
        }
        // 重设剪切区域
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * 设定对象监听器
     * @param objectListener
     *            the destination <i>objectListener</i> ScriptGameCanvas
     */
    public final void setObjectListener(ScriptGameCanvas objectListener)
    {
        // Must be set before loading a map whose object file has records, because the loaders call
        // it without a null check.
        this.objectListener = objectListener;
    }

    /**
     * 加载地图 (Loads a map from a resource package; if the package can't be
     * opened, the map is loaded from plain resources.)
     * 
     * @param filePath
     *            the map definition file
     * @param pkgName
     *            the resource package name
     * @return {@code true} if the map was loaded
     */
    public final boolean loadMap(String filePath, String pkgName)
    {
        // ----------校验--------------
        if (ScriptGameCanvas.checkTamper0())
        {
            // Loading stops with false when ScriptGameCanvas.checkTamper0() returns true, and
            // nothing is changed.
            return false;
        }

        // 打开资源
        PackedResources sp = null;
        try
        {
            // A failure to open the package is printed and then handled like a missing package.
            sp = PackedResources.open(pkgName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Without a package name or an opened package, the plain-resource loader is used instead.
        if (pkgName == null || sp == null)
        {
            return loadMapFile(filePath);
        }
        // Same directory rule as in loadMapFile: "/maps/town.ini" gives "/maps", and a slash at
        // index 0 gives "".
        int last = filePath.lastIndexOf('/');
        mapDir = null;
        if (last < 1)
        {
            mapDir = "";
        }
        else
        {
            mapDir = filePath.substring(0, last);
        }

        // 打开地图配置
        ConfigReader mapIni = new ConfigReader();
        byte[] iniData = null;
        try
        {
            // A failed read leaves iniData null, and whether load then fails depends on
            // ConfigReader.
            iniData = sp.read(filePath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (!mapIni.load(iniData))
        {
            System.out.println("不能打开地图文件:" + filePath);
            return false;
        }

        // 地图名称
        if (mapIni.getString("NAME", null) == null)
        {
            System.out.println("找不到地图名称字段:" + filePath);
            return false;
        }

        // 尺寸
        String sizeValue = mapIni.getString("SIZE", null);
        if (sizeValue == null)
        {
            System.out.println("找不到地图大小字段:" + filePath);
            return false;
        }

        String[] sizeParts = GameUtils.split(sizeValue, ',');
        if (sizeParts == null)
        {
            System.out.println("解析地图大小字段出错:" + filePath);
            return false;
        }
        // As in the plain loader, a missing height becomes 0, and bad numbers throw
        // NumberFormatException, which is not caught here.
        int globalWidth = Integer.parseInt(sizeParts[0]);
        int globalHeight = 0;
        if (sizeParts.length > 1)
        {
            globalHeight = Integer.parseInt(sizeParts[1]);
        }

        // 图块集
        String tilesetValue = mapIni.getString("TILESET", null);
        if (tilesetValue == null)
        {
            System.out.println("找不到图块集字段:" + filePath);
            return false;
        }

        String[] tilesetParts = GameUtils.split(tilesetValue, ',');
        if (tilesetParts == null)
        {
            System.out.println("解析图块集字段出错:" + filePath);
            return false;
        }

        // ----------PACK-1------------
        // 图层
        String layersText = mapIni.getString("LAYER", null);
        if (layersText == null)
        {
            System.out.println("找不到图层字段:" + filePath);
            return false;
        }
        String[] layerFileNames = GameUtils.split(layersText, ',');
        if (layerFileNames == null)
        {
            System.out.println("解析图层字段出错:" + filePath);
            return false;
        }
        // ----------PACK-1------------

        // ----------PACK-2------------
        // 事件
        String eventFile = mapIni.getString("EVENT", null);
        if (eventFile == null)
        {
            System.out.println("找不到事件字段:" + filePath);
            return false;
        }
        // ----------PACK-2------------

        // ----------PACK-3------------
        // 对象
        String objectsFile = mapIni.getString("OBJECT", null);
        if (objectsFile == null)
        {
            System.out.println("找不到事件字段:" + filePath);
            return false;
        }
        // ----------PACK-3------------

        // ----------批量加载------------
        // 每个图块集占两项（数据和图片），之后是图层、事件、对象
        String[] paths = new String[tilesetParts.length * 2 + layerFileNames.length + 1
                + 1];
        // All entries are read in one batch, in a fixed order. With 2 tilesets and 3 layers the
        // array has 2*2+3+2 = 9 slots: slots 0–3 hold the data and image pairs of the sheets, 4–6
        // the layers, 7 the event index and 8 the object file.
        for (int i = 0; i < tilesetParts.length; i++)
        {
            paths[i * 2] = "tilesets" + tilesetParts[i];
            paths[i * 2 + 1] = paths[i * 2] + ".png";
        }
        for (int i = 0; i < layerFileNames.length; i++)
        {
            // Packed sheet paths have no leading slash, unlike the "/tilesets" prefix of the plain
            // loader, while layer paths still come from mapDir plus the listed name.
            paths[i + tilesetParts.length * 2] = mapDir + layerFileNames[i];
        }
        paths[(tilesetParts.length * 2 + layerFileNames.length)] = mapDir
                + eventFile;
        paths[(tilesetParts.length * 2 + layerFileNames.length + 1)] = mapDir
                + objectsFile;
        byte[][] imapData = null;
        try
        {
            // Any failure in the batch read aborts the whole load before any sheet or layer is
            // built.
            imapData = sp.readAll(paths);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        // ----------批量加载------------

        // 打开表单集
        TileSheet sheet;
        TileSheet[] doneTilesets = new TileSheet[tilesetParts.length];
        for (int r = 0; r < tilesetParts.length; r += 1)
        {
            // r << 1 is r * 2, so sheet r reads its data from slot 2r and its image from slot 2r +
            // 1.
            sheet = TileSheet.loadFromBytes(imapData[r << 1],
                    imapData[(r << 1) + 1]);
            if (sheet == null)
            {
                System.out.println("不能加载图块集:" + filePath + "," + mapDir
                        + tilesetParts[r]);
                return false;
            }
            doneTilesets[r] = sheet;
        }

        // 打开图层
        TileLayer layer;
        TileLayer[] tempLayers = new TileLayer[layerFileNames.length];
        for (int r = 0; r < layerFileNames.length; r += 1)
        {
            // Layer r is read from the slot just after all the sheet pairs.
            layer = TileLayer
                    .parse(imapData[r + tilesetParts.length * 2]);
            if (layer == null)
            {
                System.out.println(
                        "不能加载图层:" + filePath + "," + mapDir + layerFileNames[r]);
                return false;
            }
            tempLayers[r] = layer;
        }

        // 加载对象索引
        ResourceEntry[] objects = ResourceEntry
                .parseIndex(imapData[tilesetParts.length * 2
                        + layerFileNames.length]);

        // 加载对象文件
        InputStream objectInput = new ByteArrayInputStream(imapData[tilesetParts.length * 2
                + layerFileNames.length + 1]);

        // Same object-file format and checks as in the plain loader, read here from the in-memory
        // bytes.
        try
        {
            if (GameUtils.readInt(objectInput, 0) != 0x424F424A) // BOBJ (Magic Number)
            {
                return false;
            }
            if (GameUtils.readUnsignedByte(objectInput) != 1) // 目前版本
            {
                return false;
            }
            int count = GameUtils.readUnsignedShort(objectInput, 1);
            for (int i = 0; i < count; i++)
            {
                int category = GameUtils.readUnsignedByte(objectInput);
                GameUtils.readUnsignedByte(objectInput); // 保留数值
                int x = GameUtils.readUnsignedShort(objectInput, 1);
                int y = GameUtils.readUnsignedShort(objectInput, 1);
                String file = GameUtils.readString(objectInput, 0);
                GameUtils.readInt(objectInput, 1); // 编号索引
                // As in the plain loader, objects reach the listener before the map is committed,
                // even if a later record fails.
                objectListener.addObject(category, x, y, file);
            }
        }
        catch (IOException e)
        {
            System.out.println(new StringBuffer().append("对象加载出错:")
                    .append(filePath).append(",").append(mapDir)
                    .append(objectsFile).toString());
            return false;
        }
        finally
        {
            try
            {
                objectInput.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }

        // The map fields change only after every resource has parsed, so any early return leaves
        // the previous map in place.
        tilesets = doneTilesets;
        layers = tempLayers;
        this.objects = objects;

        widthInTiles = globalWidth;
        heightInTiles = globalHeight;
        pixelWidth = globalWidth * tileWidth;
        pixelHeight = globalHeight * tileHeight;

        resetTiles();
        // The shared renderer is built only when missing; unload clears it, so the first load
        // after an unload builds a new one.
        if (renderer == null)
        {
            initRenderer(this);
        }
        refreshView(this);
        return true;

    }

    /**
     * 设定事件监听器
     * @param drawListener
     *            the destination <i>drawListener</i> ScriptGameCanvas
     */
    public final void setDrawListener(ScriptGameCanvas drawListener)
    {
        // May be null; draw then skips every listener call.
        this.drawListener = drawListener;
    }

    /**
     * 检索给定类别和索引的参考对象
     */
    public final ResourceEntry getObject(int category, int index)
    {

        // 向后的顺序
        for (int i = objects.length - 1; i >= 0; i -= 1)
        {
            // 基于返回值相匹配
            ResourceEntry obj = (i < 0 || i > objects.length) ? null
                    : objects[i];
            // Searching from the end means that when two entries share a category and index, the
            // one listed later wins. The result is null when nothing matches.
            if ((obj.category == category) && (obj.index == index))
            {
                return obj;
            }
        }
        return null;
    }

    /**
     * 获取图层
     *
     * @param layer
     *            the layer index
     * @throws IndexOutOfBoundsException
     *             if the index is out of range ({@code index <
     *             0 || index >= getLayerCount()})
     */
    public final TileLayer getLayer(int layer)
    {

        // 索引(index) >= 0 && 索引(index) <= table.length
        if ((layer < 0) || (layer > layers.length))
        {
            // Holds the layer count of the most recently loaded map.
            throw new IndexOutOfBoundsException();
        }
        return layers[layer];
    }

    /**
     * 获取图块集
     *
     * @param tileset
     *            the tile-set index
     */
    public final TileSheet getTileset(int tileset)
    {
        // Returns null when no map is loaded or the index is past the end; callers in this class
        // pass only non-negative indices.
        return (tilesets == null || (tileset > (tilesets.length - 1))) ? null
                : tilesets[tileset];
    }

    /**
     * 移动摄像机
     * 
     * @param dx
     *            the <i>x</i> distance to move
     * @param dy
     *            the <i>y</i> distance to move
     */
    public final void moveCamera(int dx, int dy)
    {

        // 设置摄像机位置
        clampCamera(camX + dx, camY + dy);
    }

    /**
     * 获取图层数目
     */
    public final int getLayerCount()
    {
        // Throws NullPointerException if no map has been loaded yet, because layers is still null.
        return layers.length;
    }

    /**
     * 更新帧/动画时间
     * 
     * @see #draw(GraphicsWrapper)
     */
    public final void updateTiles()
    {
        // Drives tile animation from GameUtils.currentTime(); non-animated frames, those whose
        // length is 0, are left alone.
        if (tilesets != null)
        {
            // 处理图块集
            for (int i = 0; i < tilesets.length; i += 1)
            {
                // 得到图块集
                TileSheet sheet = tilesets[i];
                // 缓存帧

                TileFrame frame;

                // 处理来自同一图块集中的帧
                for (int j = 0; j < sheet.frames.length; j += 1)
                {

                    // 得到帧
                    frame = sheet.frames[j];

                    // 该帧是一个动画图块
                    if (frame.getLength() != 0)
                    {

                        // 开始动画
                        if (frame.lastTick == -1)
                        {
                            // The first call after a reset starts the animation: it schedules the
                            // next step at now + frame.getY() and stores frame.getX() in the
                            // sheet's order table.
                            frame.frameIndex = 0;
                            int id = frame.getX();
                            int dr = frame.getY();
                            frame.lastTick = GameUtils.currentTime() + dr;
                            // 缓存索引/固定值
                            sheet.order[j] = id;
                        }

                        // 执行动画
                        else if (GameUtils.currentTime() >= frame.lastTick)
                        {
                            // Advances and wraps the frame index; with a length of 3, index 2
                            // steps to (2 + 1) % 3 = 0.
                            frame.frameIndex = (frame.frameIndex + 1)
                                    % frame.getLength();
                            int id = frame.getX();
                            int dr = frame.getY();
                            frame.lastTick = GameUtils.currentTime() + dr;
                            // 缓存索引/固定值
                            sheet.order[j] = id;
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取地图宽度(以图块为单位) (Gets the map's width (in "tiles").)
     * 
     * @return 地图宽度，以图块为单位
     * @see #getPixelWidth()
     */
    public final int getWidthInTiles()
    {
        // The tile count from the SIZE key of the last loaded map.
        return widthInTiles;
    }

    /**
     * 获取地图高度(以图块为单位) (Gets the map's height (in "tiles").)
     * 
     * @return 地图高度，以图块为单位
     * @see #getPixelHeight()
     */
    public final int getHeightInTiles()
    {
        return heightInTiles;
    }

    /**
     * 获取x轴偏移 (Gets the left-most pixel of the viewing window.)
     */
    public final int getCamX()
    {
        // Always within 0 and pixelWidth - viewWidth, or exactly 0 when the view is wider than the
        // map.
        return camX;
    }

    /**
     * 获取y轴偏移 (Gets the top-most pixel of the viewing window.)
     */
    public final int getCamY()
    {
        return camY;
    }

    /**
     * 卸载在内存中的数据。
     */
    public final void unload()
    {
        // ----------校验--------------
        if (ScriptGameCanvas.checkTamper1())
        {
            // Nothing is released when ScriptGameCanvas.checkTamper1() returns true.
            return;
        }
        // ----------校验--------------
        renderer = null;
        // Only the sheet images are dropped; the tilesets array itself stays in place, so the next
        // load must replace it before drawing.
        if (tilesets != null)
        {
            // 图块集图片
            int tileSheetCount = tilesets.length;
            for (int i = 0; i < tileSheetCount; i++)
            {
                // Sheets of this map stay in place but lose their images.
                tilesets[i].image = null;
            }
        }
    }
}
