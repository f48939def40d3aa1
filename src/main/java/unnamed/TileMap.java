/*
 * Holds one map's layered grid of 16-pixel tiles, its passability bits and its placed objects, and
 * draws it with the party and objects interleaved row by row. load reads the map resource into
 * mapData and, through readMapData and readObjects, fills in the layers, tile sheets, cells,
 * passability and objects. loadTilesets must then supply sheet images before render has tiles to
 * show. render keeps the tiles in a screen-sized buffer shared by all maps; it repaints that
 * buffer whole after loadTilesets or a jump of a full buffer size, and otherwise redraws only the
 * strips a scroll uncovers, with offsetX and offsetY marking where the buffer wraps. Sprites are
 * drawn after the tiles, and markBits records the cells they cover so that a tall layer-1 tile
 * reaching up over them is drawn again on top. The same map bytes also supply scripts through
 * loadScript, findPath searches passable cells, and serialize and deserialize save and restore
 * object state.
 */
package unnamed;

import game.GameScreen;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A map is usable once load and then loadTilesets have run: loadTilesets walks tilesets, which
 * only load creates, and render needs tileData, tilesets and markBits from load.
 */
public final class TileMap {
    /// <summary>
    /// The objects placed on the tile map
    /// </summary>
    public Companion[] objects = null;
    /**
     * Selects the resource /map/<mapId>.m2 that load reads, and is the first byte serialize
     * writes; it is -1 until the constructor sets it.
     */
    public int mapId = -1;
    /**
     * Filled from the string that opens the map file.
     */
    public String mapName = null;
    /// <summary>
    /// The number of tile layers
    /// </summary>
    private int layerCount = 1;
    /// <summary>
    /// The rows contained within the tile map
    /// </summary>
    private int rows = 0;
    /// <summary>
    /// The columns contained within the tile map
    /// </summary>
    private int cols = 0;
    /// <summary>
    /// The scrolling position X
    /// </summary>
    public int scrollX = 0;
    /// <summary>
    /// The scrolling position Y
    /// </summary>
    public int scrollY = 0;
    /**
     * Scroll position the buffer matched at the end of the last render; render takes scrollX -
     * lastScrollX and scrollY - lastScrollY as the step to draw incrementally.
     */
    private int lastScrollX = -999;
    private int lastScrollY = -999;
    /**
     * When true, the next render repaints the whole buffer; it starts true, and loadTilesets sets
     * it again so newly loaded images appear.
     */
    private boolean needsRedraw = true;
    /**
     * Buffer point shown at the top-left of the map area (centerX, centerY); render moves it by
     * each scroll step and wraps it between 0 and the buffer size, and a full repaint resets both
     * offsets to 0.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /// <summary>
    /// Off-screen buffer holding the rendered tiles
    /// </summary>
    private static Image buffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
    /**
     * Taken once from the shared buffer; drawWrapped draws the uncovered strips through it.
     */
    private Graphics bufferGraphics = buffer.getGraphics();
    /**
     * One bit per cell in row-major order, the same length as passability; render clears it each
     * frame and sets bits for the cells that sprites and redrawn tall tiles cover.
     */
    private byte[] markBits = null;
    /**
     * Set by load from the flag byte that follows the map name.
     */
    public boolean canSave = false;
    /// <summary>
    /// Tile set index and cell index of every cell, two bytes per cell and layer
    /// </summary>
    private byte[] tileData = null;
    /// <summary>
    /// The tile sets used by the map
    /// </summary>
    private Glyph[] tilesets = null;
    /// <summary>
    /// The raw map file data
    /// </summary>
    private byte[] mapData = null;
    /**
     * One bit per cell in row-major order, eight cells per byte; a set bit blocks the cell in
     * isPassable.
     */
    private byte[] passability = null;
    /**
     * Pixel offset that centres a map narrower or shorter than the screen, and 0 otherwise; for
     * example, a 176-pixel-wide screen with 8 columns (128 pixels) gives (176 - 128) / 2 = 24.
     */
    public int centerX = 0;
    public int centerY = 0;
    /**
     * Screen effect applied by render: 1 shakes, 2 fills, 0 means no effect. render alternates
     * effectFrames frames of the effect, in which the map is not drawn, with effectHoldFrames
     * frames of normal drawing, and repeats while effectType stays set; when effectHoldFrames is
     * 0, the effect plays only once.
     */
    public int effectType = 0;
    public int effectHoldFrames = 0;
    public int effectFrames = 0;
    private int effectHoldCount = 0;
    private int effectCount = 0;
    /**
     * Passed to GameUtil.randomMod for a shake, or to GameScreen.fillBackground for a fill.
     */
    public int effectParam = 0;

    /**
     * Only records the id; no data is read until load runs.
     */
    public TileMap(int id) {
        mapId = id;
    }

    /// <summary>
    /// Advances the players and the Tile map objects contained within
    /// </summary>
    public final void updateObjects() {
        //update player
        if (WorldScreen.instance.followParty) {
            // With followParty every party member advances; otherwise only the leader at index 0
            // does.
            for (int i = 0; i < WorldScreen.instance.party.length; i++) {
                WorldScreen.instance.party[i].advance();
            }
        } else {
            WorldScreen.instance.party[0].advance();
        }
        //update actor objects
        if (objects != null) {
            // Objects advance from last to first; advance is called on every element, so none may
            // be null.
            for (int i = objects.length - 1; i >= 0; i--) {
                objects[i].advance();
            }
        }
    }

    /// <summary>
    /// Render the Tile map layers into the specified Graphics object
    /// </summary>
    /// <param name="g">The destination Graphics object to render to</param>
    public final void render(Graphics g) {
        boolean skipRender = false;
        if (effectType != 0) {
            // Worked cycle with effectFrames 3 and effectHoldFrames 2: frames 1 to 3 apply the
            // effect, frames 4 and 5 draw the map, and frame 5 resets effectCount, so frame 6
            // starts the effect again.
            if (effectCount < effectFrames) {
                effectCount++;
                // Effects draw on the screen's Graphics, whatever g was passed in.
                g = GameScreen.screenGraphics;
                switch (effectType) {
                    case 1: //shake
                        // Undoing the current translation first keeps shake offsets from piling up
                        // across frames; the new translation stays on the screen Graphics after
                        // this call.
                        g.translate(-g.getTranslateX(), -g.getTranslateY());
                        g.translate(GameUtil.randomMod(effectParam), GameUtil.randomMod(effectParam));
                        break;
                    case 2: //fill color
                        GameScreen.fillBackground(g, effectParam);
                        break;
                }
                // When the effect frames run out, the hold count restarts, so the map is drawn for
                // effectHoldFrames frames.
                if (effectCount >= effectFrames) {
                    effectHoldCount = 0;
                }
                skipRender = true;
            } else if (effectHoldCount < effectHoldFrames) {
                effectHoldCount++;
                if (effectHoldCount >= effectHoldFrames) {
                    effectCount = 0;
                }
            } else {
                skipRender = false;
            }
        }
        // Effect frames end here without drawing the map; hold frames and frames with no effect
        // carry on.
        if (skipRender) return;
        // A hidden map fills the target through fillBackground with value 0 and skips tiles and
        // sprites.
        if (Resources.mapHidden) {
            GameScreen.fillBackground(g, 0);
            return;
        }
        try {
            if (buffer == null) {
                return;
            }
            int buffWidth = buffer.getWidth(), buffHeight = buffer.getHeight();
            // Pixels scrolled since the last frame; needsRedraw starts true, so the first frame
            // repaints in full whatever this delta is.
            int deltaX = scrollX - lastScrollX, deltaY = scrollY - lastScrollY;
            // A step of a whole buffer width or height shares no pixels with the old buffer
            // contents, so the buffer is repainted rather than patched.
            if (needsRedraw || Math.abs(deltaX) >= buffWidth || Math.abs(deltaY) >= buffHeight) {
                Graphics bufferG = buffer.getGraphics();
                bufferG.setColor(0);
                bufferG.fillRect(0, 0, buffWidth, buffHeight);
                // Tile y positions carry +16 in drawTiles, as do the sprite and tall-tile
                // positions below, so all of the drawing lines up.
                drawTiles(bufferG, scrollX, scrollY, buffWidth, buffHeight, 0, 0);

                // A full repaint puts map point (scrollX, scrollY) at buffer (0, 0), so no wrap
                // offset remains.
                offsetX = 0;
                offsetY = 0;
                // The map area starts at (centerX, centerY), which is non-zero only for maps
                // smaller than the screen.
                g.drawImage(buffer, centerX, centerY, Graphics.LEFT | Graphics.TOP);
                needsRedraw = false;
            } else {
                // the buffer wraps around; only the newly exposed strips are redrawn
                int newOffsetY = 0;
                int scrapX = 0;
                int restoreScrollX = scrollX;
                int restoreScrollY = scrollY;

                // A rightward step that crosses the buffer's right edge is split in two. For
                // example, buffWidth 176, offsetX 170 and deltaX 10 give firstPartX 6, which
                // scrollStep draws at offsetX 176 with scrollX moved back 4; offsetX then wraps to
                // 0, and drawWrapped below draws scrapX 4, ending at offsetX 4.
                if (deltaX > 0 && offsetX + deltaX > buffWidth) {
                    int firstPartX = buffWidth - offsetX;
                    offsetX = buffWidth;
                    scrollX -= deltaX - firstPartX;
                    int dy = scrollStep(deltaY, buffHeight, firstPartX);
                    newOffsetY += dy;
                    scrapX += deltaX - firstPartX;
                    offsetX = 0;
                } else if (deltaX < 0 && offsetX + deltaX < 0) {
                    int firstPartX = -offsetX;
                    offsetX = 0;
                    scrollX -= deltaX - firstPartX;
                    int dy = scrollStep(deltaY, buffHeight, firstPartX);
                    newOffsetY += dy;
                    scrapX += deltaX - firstPartX;
                    offsetX = buffWidth;
                } else {
                    // No edge is crossed, so the offset moves by the whole step, and scrollStep
                    // draws the deltaX-wide column together with the vertical strip; offsetX may
                    // end exactly at buffWidth, which the blit below places like 0.
                    offsetX += deltaX;
                    int dy = scrollStep(deltaY, buffHeight, deltaX);
                    newOffsetY += dy;
                }
                // Applies the remainder that lay past the edge; scrapX is 0 unless an edge was
                // crossed.
                offsetX += scrapX;
                offsetY += newOffsetY;

                // The split steps and scrollStep shift scrollX and scrollY to the point where an
                // edge was met; restoring them lets drawWrapped draw the remainder strips for the
                // real position.
                scrollX = restoreScrollX;
                scrollY = restoreScrollY;

                // Draws the strips for the parts of the step that lay past a buffer edge; with no
                // crossing, both scraps are 0 and nothing is drawn.
                drawWrapped(buffer, offsetX, offsetY, scrapX, newOffsetY, scrollX, scrollY);

                // Clearing the whole screen first leaves black around a map smaller than the
                // screen.
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // The buffer is blitted in four parts split at (offsetX, offsetY). As the anchors
                // show, the part right of and below that point goes to the top-left of the map
                // area at (centerX, centerY), and the parts before it wrap round to the right and
                // bottom.
                GameUtil.drawImageRegion(g, buffer, 0, 0, offsetX, offsetY, 0, GameScreen.screenWidth + centerX, GameScreen.screenHeight + centerY, Graphics.BOTTOM | Graphics.RIGHT);
                GameUtil.drawImageRegion(g, buffer, offsetX, 0, GameScreen.screenWidth - offsetX, offsetY, 0, centerX, GameScreen.screenHeight + centerY, Graphics.LEFT | Graphics.BOTTOM);
                GameUtil.drawImageRegion(g, buffer, 0, offsetY, offsetX, GameScreen.screenHeight - offsetY, 0, GameScreen.screenWidth + centerX, centerY, Graphics.RIGHT | Graphics.TOP);
                GameUtil.drawImageRegion(g, buffer, offsetX, offsetY, GameScreen.screenWidth - offsetX, GameScreen.screenHeight - offsetY, 0, centerX, centerY, Graphics.LEFT | Graphics.TOP);
            }
            // Stored after the restore, so the next frame's delta is measured from the real
            // position.
            lastScrollX = scrollX;
            lastScrollY = scrollY;

            int clipWidth = GameScreen.screenWidth;
            int clipHeight = GameScreen.screenHeight;
            byte[] marks = markBits;
            // Marks are cleared every frame; sprites mark cells as their rows are drawn, and tall
            // tiles in later rows read those marks.
            for (int i = 0; i < marks.length; i++) {
                marks[i] = 0;
            }
            int startTileCol = Math.max(0, scrollX / 16);
            int startTileRow = Math.max(0, scrollY / 16);
            int endTileCol = Math.min(cols, startTileCol + clipWidth / 16 + 1);
            // The row range runs 5 rows past the screen height, so sprites and tall tiles just
            // below the bottom edge are still drawn; for example, a 208-pixel screen at scrollY 40
            // covers rows 2 to 19, capped at rows.
            int endTileRow = Math.min(rows, startTileRow + clipHeight / 16 + 5);
            // Points at layer 1 (two bytes per cell, per layer). Only that layer's tall tiles are
            // redrawn over sprites; a map with a single layer has none.
            int offset = 2 * rows * cols;
            // Rows are drawn top to bottom; each row draws its tall tiles first, then objects,
            // then party members, so later rows cover earlier ones.
            for (int ty = startTileRow, y = (ty << 4) - scrollY + 16 + centerY; ty < endTileRow; ty++, y += 16) {
                // layerCount > 1 sits in the column loop's condition, so single-layer maps skip
                // the tall-tile pass but still draw sprites for every row.
                for (int tx = startTileCol, x = (tx << 4) - scrollX + centerX; layerCount > 1 && tx < endTileCol; tx++, x += 16) {
                    // tileData holds two bytes per cell (sheet index, then cell index), row-major
                    // within a layer, with the layers one after another; for example, with 20
                    // columns, cell (3, 2) of layer 1 starts at 2*rows*20 + (2*20 + 3)*2.
                    int cellOffset = offset + (ty * cols + tx << 1);
                    int gfx = GameUtil.toUnsignedByte(tileData[cellOffset]);
                    byte cel = tileData[cellOffset + 1];
                    // Sheet index 255 marks an empty cell (readMapData stores -1 there); indexes
                    // beyond tilesets are skipped as well.
                    if (gfx == 255 || gfx >= tilesets.length) {
                        continue;
                    }
                    Glyph sheet = tilesets[gfx];
                    // Only sheets taller than one tile that have a loaded image take part.
                    if (sheet.cellHeight > 16 && sheet.image != null) {
                        // a tall tile is drawn again when something was drawn over a tile it covers
                        boolean drawTall = false;
                        // Checks one row above the tile for each extra 16 pixels of its height: a
                        // 48-pixel cell checks ty-1 and ty-2, and a 32-pixel cell checks only
                        // ty-1.
                        for (int h = sheet.cellHeight, delta = 1; h > 16; h -= 16, delta++) {
                            int toy = ty - delta, tox = tx;
                            boolean marked = false;
                            if (tox >= 0 && tox < cols && toy >= 0 && toy < rows) {
                                // The cell index row*cols+col picks a bit, eight cells per byte:
                                // with 20 columns, cell (3, 2) is index 43, which is byte 5, bit
                                // 3.
                                int byteIndex = (toy * cols + tox) / 8;
                                int bitIndex = (toy * cols + tox) % 8;
                                if (byteIndex >= 0 && byteIndex < markBits.length) {
                                    marked = (markBits[byteIndex] & 1 << bitIndex) != 0;
                                }
                            }
                            if (marked) {
                                drawTall = true;
                                break;
                            }
                        }
                        if (drawTall) {
                            int cellShift = 0;
                            // sheet.data holds three-byte entries; the entry whose first byte
                            // equals this cell gives, in its third byte, a shift added to the cell
                            // number, and readMapData stores 0 there.
                            if (sheet.data != null && sheet.data.length >= 3) {
                                for (int i = 0; i < sheet.data.length; i += 3) {
                                    if (sheet.data[i] == cel) {
                                        cellShift = sheet.data[i + 2];
                                        break;
                                    }
                                }
                            }
                            sheet.drawCell(g, cel + cellShift, 1, x, y);
                            // Marks the tall tile's own cell, so a tall tile in a lower row that
                            // reaches up here is also redrawn over this one.
                            markTile(tx, ty);
                        }
                    }
                }
                Companion obj = null;
                if (objects != null) {
                    // Only objects standing in this row are drawn, from last to first; invisible
                    // objects and those with no frame are skipped.
                    for (int i = objects.length - 1; i >= 0; i--) {
                        obj = objects[i];
                        if (obj == null) continue;
                        if (!obj.visible) continue;
                        if (obj.getFrame() == null) continue;
                        if (obj.getTileY() != ty) {
                            continue;
                        }
                        // Sprites are placed 8 pixels right of and 16 pixels below their map
                        // position, then offset by the scroll and the centring, like the tiles.
                        obj.draw(g, obj.x - scrollX + 8 + centerX, obj.y - scrollY + 16 + centerY);
                        // Marks the sprite's column and the column on each side, so tall tiles
                        // reaching over any of those cells are redrawn above it.
                        markTile(obj.getTileX(), ty);
                        markTile(obj.getTileX() - 1, ty);
                        markTile(obj.getTileX() + 1, ty);
                    }
                }
                if (WorldScreen.instance.party != null) {
                    // With followParty the whole party is drawn, from the last member back to the
                    // leader; otherwise only the leader is drawn.
                    int start = WorldScreen.instance.followParty ? WorldScreen.instance.party.length - 1 : 0;
                    for (int i = start; i >= 0; i--) {
                        Player2 player = WorldScreen.instance.party[i];
                        if (player == null) continue;
                        if (player.getTileY() != ty) continue;
                        player.draw(g, player.x - scrollX + 8 + centerX, player.y - scrollY + 16 + centerY);
                        markTile(player.getTileX(), ty);
                        markTile(player.getTileX() - 1, ty);
                        markTile(player.getTileX() + 1, ty);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends this frame's drawing without any report.
            return;
        }
    }

    private void markTile(int x, int y) {
        // Cells outside the map are ignored, so callers may pass the column beside a sprite
        // standing at a map edge.
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            return;
        }
        int byteIndex = (y * cols + x) / 8;
        int bitIndex = (y * cols + x) % 8;
        if (byteIndex >= 0 && byteIndex < markBits.length) {
            markBits[byteIndex] |= 1 << bitIndex;
        }
    }

    /**
     * Handles the vertical part of a scroll step the same way render handles the horizontal part.
     * It returns the overflow past the buffer edge, which render adds to offsetY. It temporarily
     * changes the field scrollY; render restores it.
     */
    private int scrollStep(int deltaY, int bufferHeight, int dx) {
        // overflow stays 0 unless the vertical step crosses a buffer edge.
        int overflow = 0;
        // Example with bufferHeight 208, offsetY 204 and deltaY 10: firstPart 4 is drawn ending at
        // row 208 with scrollY moved back 6, then offsetY wraps to 0 and 6 is returned.
        if (deltaY > 0 && offsetY + deltaY > bufferHeight) {
            int firstPart = bufferHeight - offsetY;
            offsetY = bufferHeight;
            scrollY -= deltaY - firstPart;
            // dx is passed along, so the horizontal strip for this step is drawn in the same
            // drawWrapped call as the vertical strip.
            drawWrapped(buffer, offsetX, offsetY, dx, firstPart, scrollX, scrollY);
            offsetY = 0;
            overflow += deltaY - firstPart;
        } else if (deltaY < 0 && offsetY + deltaY < 0) {
            int firstPart = -offsetY;
            offsetY = 0;
            scrollY -= deltaY - firstPart;
            drawWrapped(buffer, offsetX, offsetY, dx, firstPart, scrollX, scrollY);
            offsetY = bufferHeight;
            overflow += deltaY - firstPart;
        } else {
            // No edge is crossed, so the full deltaY strip is drawn at the moved offset.
            offsetY += deltaY;
            drawWrapped(buffer, offsetX, offsetY, dx, deltaY, scrollX, scrollY);
        }
        return overflow;
    }

    /**
     * Repaints the buffer strips a scroll uncovered: a column xscrap pixels wide that ends
     * (rightward) or starts (leftward) at offsetX, and a row yscrap pixels tall placed the same
     * way at offsetY. The sign gives the direction and 0 means no strip; scrollX and scrollY are
     * the map position of the view's top-left after the step.
     */
    private void drawWrapped(Image src, int offsetX, int offsetY, int xscrap, int yscrap, int scrollX, int scrollY) {
        int width = src.getWidth();
        int height = src.getHeight();
        if (xscrap != 0) {
            if (xscrap > 0) {
                bufferGraphics.setColor(0);
                // Each strip is cleared to black first, so the cells drawTiles skips leave no
                // stale pixels behind.
                bufferGraphics.fillRect(offsetX - xscrap, 0, xscrap, height);
                // For a rightward scroll the new column sits at the far right of the visible map,
                // width - xscrap pixels past scrollX.
                int gx = scrollX + width - xscrap, gy = scrollY;
                // The column is split at offsetY because the buffer wraps there: buffer rows from
                // offsetY to the bottom hold map rows starting at gy, and buffer rows 0 to offsetY
                // hold the map starting at gy + height - offsetY.
                drawTiles(bufferGraphics, gx, gy, xscrap, height - offsetY, offsetX - xscrap, offsetY);
                drawTiles(bufferGraphics, gx, gy + height - offsetY, xscrap, offsetY, offsetX - xscrap, 0);
            } else {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(offsetX, 0, -xscrap, height);
                // A leftward column is the view's left edge, so it starts at scrollX itself and is
                // drawn at offsetX.
                int gx = scrollX, gy = scrollY;
                drawTiles(bufferGraphics, gx, gy, -xscrap, height - offsetY, offsetX, offsetY);
                drawTiles(bufferGraphics, gx, gy + height - offsetY, -xscrap, offsetY, offsetX, 0);
            }
        }

        if (yscrap != 0) {
            if (yscrap > 0) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, offsetY - yscrap, width, yscrap);
                // For a downward scroll the new rows sit at the bottom of the view, height - yscrap
                // pixels below scrollY.
                int gx = scrollX, gy = scrollY + height - yscrap;
                // The row is split at offsetX: buffer columns from offsetX to the right edge show
                // the map from scrollX, and columns 0 to offsetX show the map from scrollX + width
                // - offsetX.
                drawTiles(bufferGraphics, gx, gy, width - offsetX, yscrap, offsetX, offsetY - yscrap);
                drawTiles(bufferGraphics, scrollX + width - offsetX, gy, offsetX, yscrap, 0, offsetY - yscrap);
            } else {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, offsetY, width, -yscrap);
                // An upward row is the view's top, so it starts at scrollY and is drawn at
                // offsetY.
                int gx = scrollX, gy = scrollY;
                drawTiles(bufferGraphics, gx, gy, width - offsetX, -yscrap, offsetX, offsetY);
                drawTiles(bufferGraphics, gx + width - offsetX, gy, offsetX, -yscrap, 0, offsetY);
            }
        }
    }

    /// <summary>
    /// Draws all Tile map layers within the specified viewing area
    /// </summary>
    /// <param name="g">The destination Graphics object to render to</param>
    /// <param name="scrollPosX">The position of the Tile map in X</param>
    /// <param name="scrollPosY">The position of the Tile map in Y</param>
    /// <param name="width">The viewing area width </param>
    /// <param name="height">The viewing area height</param>
    /// <param name="renderPosX">The screen render position X</param>
    /// <param name="renderPosY">The screen render position Y</param>
    private void drawTiles(Graphics g, int scrollPosX, int scrollPosY, int width, int height, int renderPosX, int renderPosY) {
        // Zero-sized parts arise when an offset sits at 0 or at the buffer edge; they draw
        // nothing.
        if (width == 0 || height == 0) return;
        // The caller's clip is saved here and restored at the end; the clip limits drawing to the
        // target rectangle, so cells that overlap its edges are cut.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(renderPosX, renderPosY, width, height);

        // Example: scrollPosX 37 gives startTileCol 2, whose tile is drawn at renderPosX + 32 -
        // 37, which is 5 pixels left of the area and is clipped.
        int startTileCol = scrollPosX / 16;
        int startTileRow = scrollPosY / 16;
        int yStartOffset = 0, xStartOffset = 0;
        yStartOffset = renderPosY + 16;
        xStartOffset = renderPosX;

        // Rows are walked 96 pixels (six tiles) past the bottom of the area, while columns stop at
        // its right edge; cells outside the map are skipped.
        int endy = scrollPosY + height + 16 * 6;
        int endx = scrollPosX + width;

        for (int layer = 0; layer < layerCount; layer++) {
            // Layers are drawn in order, so each later layer lies over the earlier ones.
            int offset = (layer << 1) * cols * rows;
            for (int ty = startTileRow << 4; ty < endy; ty += 16) {
                for (int tx = startTileCol << 4; tx < endx; tx += 16) {
                    int c = tx / 16;
                    int r = ty / 16;
                    if (c < 0 || c >= cols || r < 0 || r >= rows) {
                        continue;
                    }
                    int cellOffset = offset + (r * cols + c << 1);
                    int gfx = GameUtil.toUnsignedByte(tileData[cellOffset]);
                    byte cel = tileData[cellOffset + 1];
                    if (gfx == 255 || gfx >= tilesets.length) {
                        continue;
                    }
                    Glyph sheet = tilesets[gfx];
                    sheet.drawCell(g, cel, 1, tx - scrollPosX + xStartOffset, ty - scrollPosY + yStartOffset);
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /// <summary>
    /// Centers the Tile map on the specified actor
    /// </summary>
    /// <param name="actor">The specified actor</param>
    public final void centerOn(Actor actor) {
        // A null actor leaves the scroll unchanged.
        if (actor == null) {
            return;
        }
        // Puts the actor at the screen centre, clamped through clamp against the map width
        // minus the screen width.
        scrollX = GameUtil.clamp(actor.x + 8 - GameScreen.centerX, (cols << 4) - GameScreen.screenWidth);
        // Example: actor.y 160 with a screen centre of 104 gives 160 - 8 - 104 = 48 before
        // clamping; x uses +8 where y uses -8.
        scrollY = GameUtil.clamp(actor.y - 8 - GameScreen.centerY, (rows << 4) - GameScreen.screenHeight);
    }

    public final void followTarget() {
        // Only camera mode 1 moves the view here; any other mode leaves scrollX and scrollY as
        // they are.
        switch (Resources.cameraMode) {
            case 1:
                centerOn(Resources.cameraTarget);
                break;
        }
    }

    /**
     * Pixel width
     */
    public final int pixelWidth() {
        // Tiles are 16 pixels square, so 20 columns give 320.
        return cols << 4;
    }

    /**
     * Pixel height
     */
    public final int pixelHeight() {
        return rows << 4;
    }

    public final void tickObjects() {
        Companion obj = null;
        // Every object wanders before any object or the party advances; wander is called on each
        // element, so none may be null.
        if (objects != null && objects.length != 0) {
            for (int i = 0; i < objects.length; i++) {
                obj = objects[i];
                obj.wander();
            }
        }
        updateObjects();
    }

    /**
     * Reads the map name and the save flag, skips the script block, then reads the tiles and the
     * objects. On failure the stack trace is printed, and fields already read keep their new
     * values.
     */
    public final void load() {
        DataInputStream in = null;
        ByteArrayInputStream mapIn = null;
        try {
            // The raw file is read once and kept, because loadScript later reads scripts from the
            // same bytes.
            if (mapData == null) {
                mapData = GameUtil.readResource("/map/" + mapId + ".m2");
            }
            // A missing resource leaves the map empty.
            if (mapData == null) {
                return;
            }
            mapIn = new ByteArrayInputStream(mapData);
            in = new DataInputStream(mapIn);
            mapName = in.readUTF();

            // Only a flag byte of 1 allows saving on this map.
            canSave = in.readByte() == 1;

            // The first int is the length of the block that is skipped. loadScript later reads the
            // script table from the same place by skipping these 8 bytes.
            int blockLength = in.readInt();
            // The second int is read and ignored; the skip then moves past the script block to the
            // tile data.
            in.readInt();
            in.skip(blockLength);

            readMapData(in);

            objects = readObjects(in);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            GameUtil.closeInput(mapIn);
            GameUtil.closeInput(in);
        }
    }

    /**
     * Loads all tile sets that are contained within the tile map data
     */
    public final void loadTilesets() {
        // Makes up to three passes using /m0.pak, /m1.pak and /m2.pak in turn, and each pass tries
        // only the sheets whose image is still missing. Loading falls back to files under /map/
        // when PackedResources.get returns null. The loop stops at the first pass that finds no
        // sheet missing: if pass 0 loads every image, pass 1 finds nothing to load and ends the
        // loop.
        boolean loaded = false;
        PackedResources pack = null;
        for (int i = 0; i < 3; i++) {
            pack = PackedResources.get("/m" + i + ".pak");
            loaded = true;
            for (int j = 0; j < tilesets.length; j++) {
                if (tilesets[j].image == null) {
                    loaded = false;
                    Glyph sheet = tilesets[j];
                    String name = sheet.name;
                    String palette = sheet.palette;
                    TileMap owner = sheet.owner;
                    Image img = null;
                    if (name != null && name.length() != 0) {
                        Image shared = null;
                        // Another sheet of the owner map with the same name, a loaded image and
                        // the same palette (or with neither having one) lends its image, so each
                        // image is loaded once.
                        boolean alreadyLoaded = owner.tilesets != null && name != null && name.trim().length() != 0;
                        if (alreadyLoaded) {
                            for (int i2 = 0; i2 < owner.tilesets.length; i2++) {
                                if (owner.tilesets[i2] != null && owner.tilesets[i2].name != null) {
                                    if (owner.tilesets[i2].image != null) {
                                        if (owner.tilesets[i2].name.equals(name)) {
                                            String t1 = palette;
                                            String t2 = owner.tilesets[i2].palette;
                                            if ((t1 == null || t1.trim().length() == 0) && (t2 == null || t2.trim().length() == 0) || (t1 != null && t2 != null && t2.equals(t1))) {
                                                shared = owner.tilesets[i2].image;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (shared != null) {
                            img = shared;
                        } else if (palette != null && palette.trim().length() != 0) {
                            if (pack != null) {
                                byte[] imgData = pack.getBytes(name + ".png");
                                if (imgData == null) {
                                    img = null;
                                } else {
                                    // Recolouring works on a copy, so the pack's array is left as
                                    // it was; the palette comes from /map/<palette>.pl.
                                    byte[] copy = new byte[imgData.length];
                                    System.arraycopy(imgData, 0, copy, 0, imgData.length);
                                    img = GameUtil.createRecoloredImage(copy, GameUtil.readResource("/map/" + palette + ".pl"));
                                }
                            } else {
                                img = GameUtil.loadRecoloredImage("/map/" + name + ".png", "/map/" + palette + ".pl");
                            }
                        } else {
                            // A sheet without a palette takes its image unchanged, from the pack
                            // or from /map/.
                            img = pack != null ? pack.getImage(name + ".png") : GameUtil.loadImage("/map/" + name + ".png");
                        }
                    }
                    // A sheet with no name ends up with a null image and is tried again on the
                    // next pass.
                    sheet.image = img;
                    if (sheet.image != null) {
                        // High-nibble flag values 1 and 4 lay the sheet out vertically, so the
                        // column count comes from the image height.
                        int highNibble = sheet.flags >> 4 & 0xF;
                        if (highNibble != 1 && highNibble != 4) {
                            sheet.columns = sheet.image.getWidth() / 16;
                            sheet.image.getHeight();
                        } else {
                            sheet.columns = sheet.image.getHeight() / 16;
                            sheet.image.getWidth();
                        }
                    }
                }
            }
            if (loaded) {
                break;
            }
        }
        // Forces a full buffer repaint so the new images appear.
        needsRedraw = true;
    }

    /// <summary>
    /// Loads the tile map encoded data from the specified data stream
    /// </summary>
    /// <param name="reader">The data stream to load from</param>
    private void readMapData(DataInputStream reader) throws IOException {
        //load layers
        layerCount = reader.readByte();

        //read tile map columns and rows
        cols = GameUtil.toUnsignedByte(reader.readByte());
        // The map is read in this order: a layer count byte, the column and row counts as unsigned
        // bytes (so at most 255 each), the tile sheet records, one byte per cell per layer, then
        // the passability bits.
        rows = GameUtil.toUnsignedByte(reader.readByte());

        //update center coordinates
        centerX = Math.max(0, (GameScreen.screenWidth - (cols << 4)) / 2);
        centerY = Math.max(0, (GameScreen.screenHeight - (rows << 4)) / 2);

        //read tile sets
        tilesets = new Glyph[GameUtil.toUnsignedByte(reader.readByte())];
        // frameOffset sums the frameCount of every sheet read so far.
        int frameOffset = 0;
        int lowNibble;
        for (int i = 0; i < tilesets.length; i++) {
            tilesets[i] = new Glyph(this);
            // firstFrame is this tileset's first global frame index. Cells in the map data are
            // numbered across all tilesets in order.
            tilesets[i].firstFrame = frameOffset;
            Glyph sheet = tilesets[i];
            sheet.name = reader.readUTF();
            sheet.frameCount = GameUtil.toUnsignedByte(reader.readByte());
            sheet.cellWidth = reader.readShort();
            sheet.cellHeight = reader.readShort();
            sheet.flags = reader.readByte();
            // The low nibble chooses one of the two mirrored variants (1 or 2) or plain rotation,
            // and the high nibble chooses the rotation; for example, flags 0x21 give TRANS_MIRROR
            // and 0x10 gives TRANS_ROT90.
            lowNibble = sheet.flags & 0xF;
            int highNibble = sheet.flags >> 4 & 0xF;
            switch (lowNibble) {
                case 1:
                    int transform = 0;
                    switch (highNibble) {
                        case 1:
                            transform = Sprite.TRANS_MIRROR_ROT270;
                            break;
                        case 2:
                            transform = Sprite.TRANS_MIRROR;
                            break;
                        case 4:
                            transform = Sprite.TRANS_MIRROR_ROT90;
                            break;
                        default:
                            transform = Sprite.TRANS_MIRROR_ROT180;
                            break;
                    }
                    sheet.transform = transform;
                    break;
                case 2:
                    transform = 0;
                    switch (highNibble) {
                        case 1:
                            transform = Sprite.TRANS_MIRROR_ROT90;
                            break;
                        case 2:
                            transform = Sprite.TRANS_MIRROR_ROT180;
                            break;
                        case 4:
                            transform = Sprite.TRANS_MIRROR_ROT270;
                            break;
                        default:
                            transform = Sprite.TRANS_MIRROR;
                            break;
                    }
                    sheet.transform = transform;
                    break;
                default:
                    transform = 0;
                    switch (highNibble) {
                        case 1:
                            transform = Sprite.TRANS_ROT90;
                            break;
                        case 2:
                            transform = Sprite.TRANS_ROT180;
                            break;
                        case 4:
                            transform = Sprite.TRANS_ROT270;
                            break;
                        default:
                            transform = Sprite.TRANS_NONE;
                            break;
                    }
                    sheet.transform = transform;
                    break;
            }
            sheet.palette = reader.readUTF();

            //read cell lookup entries, three bytes each
            int entryCount = GameUtil.toUnsignedByte(reader.readByte());
            // Each entry takes two bytes from the stream; the third byte kept in memory is set to
            // 0 and is the cell shift render adds for tall tiles.
            if (entryCount > 0) {
                sheet.data = new byte[entryCount * 3];
                for (int j = 0; j < entryCount; j++) {
                    sheet.data[j * 3] = reader.readByte();
                    sheet.data[j * 3 + 1] = reader.readByte();
                    sheet.data[j * 3 + 2] = 0;
                }
            }
            frameOffset += tilesets[i].frameCount;
        }

        //read map data (tile set index and cel index)
        tileData = new byte[((rows * cols) << 1) * layerCount];
        byte[] data = null;
        // Each layer's cells start at layer*rows*cols*2 in tileData, matching the offsets render
        // and drawTiles compute.
        for (int layer = 0, index = 0; layer < layerCount; layer++) {
            index = (layer * rows * cols) << 1;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    byte b = reader.readByte();
                    boolean found = false;
                    // A byte of 255, or one outside every sheet's frame range, is stored as -1,
                    // -1, which reads back as 255 and is skipped when drawing.
                    if (GameUtil.toUnsignedByte(b) != 255) {
                        for (int k = 0; k < tilesets.length; k++) {
                            // Example: sheets with 40 and 30 frames get firstFrame 0 and 40, so a
                            // map byte of 45 becomes sheet 1, cell 5.
                            if (GameUtil.toUnsignedByte(b) >= tilesets[k].firstFrame && GameUtil.toUnsignedByte(b) < tilesets[k].firstFrame + tilesets[k].frameCount) {
                                int cell = GameUtil.toUnsignedByte(b) - tilesets[k].firstFrame;
                                data = new byte[]{(byte) k, GameUtil.toSignedByte(cell)};
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        data = new byte[]{-1, -1};
                    }
                    tileData[index + (row * cols + col << 1)] = data[0];
                    tileData[index + (row * cols + col << 1) + 1] = data[1];
                }
            }
        }

        //read map passability data
        passability = new byte[(rows * cols / 8) + (((rows * cols) % 8 != 0) ? 1 : 0)];
        for (int i = 0; i < passability.length; i++) {
            passability[i] = reader.readByte();
        }
        // Sized to match passability, so both use the same mapping from cell to bit.
        markBits = new byte[passability.length];
    }

    /// <summary>
    /// Reads the object data from the specified data stream
    /// </summary>
    /// <param name="reader">The data stream to read from</param>
    /// <returns>The objects read from the stream, or null if there are none</returns>
    private static Companion[] readObjects(DataInputStream reader) throws IOException {
        // An empty remainder means the map has no object block.
        if (reader.available() == 0) {
            return null;
        }
        // A count of zero or below also gives null, the same as having no objects.
        short count = reader.readShort();
        if (count <= 0) {
            return null;
        }
        Companion[] objects = new Companion[count];
        for (int i = 0; i < count; i++) {
            objects[i] = new Companion();
            // Each object reads its own record from the stream in turn, so the records are taken
            // in array order.
            objects[i].load(reader);
        }
        return objects;
    }

    /**
     * Checks whether the tile adjacent to the specified actor is passable
     */
    public final boolean canEnter(Actor actor) {
        if (actor == null) return false;
        // Checks the cell that getAdjacentTile reports as [column, row].
        int[] pos = actor.getAdjacentTile();
        return isPassable(pos[0], pos[1]);
    }

    /**
     * Checks whether the specified tile position is passable
     */
    public final boolean isPassable(int col, int row) {
        // Cells outside the map are never passable, which also keeps findPath inside the map.
        if (col < 0 || row < 0 || row >= rows || col >= cols) {
            return false;
        }
        // Any object on the cell blocks it unless the object's fixed flag is set; its active and
        // visible flags do not matter here.
        Companion obj = findObject(col, row, false);
        if (obj != null && !obj.fixed) {
            return false;
        }
        int byteIndex = (row * cols + col) / 8;
        int bitIndex = (row * cols + col) % 8;
        if (byteIndex >= 0 && byteIndex < passability.length) {
            // A clear bit means passable.
            return (passability[byteIndex] & (1 << bitIndex)) == 0;
        } else {
            return true;
        }
    }

    /**
     * Returns the actor at the specified tile position
     */
    public final Companion objectAt(int col, int row) {
        return findObject(col, row, false);
    }

    /**
     * Returns the actor at the specified position
     */
    public final Companion findObject(int col, int row, boolean visible) {
        // Returns the first object in array order that stands on the cell; with visible set, only
        // objects whose active flag is set count. Elements must be non-null.
        if (objects != null && objects.length > 0) {
            Companion a = null;
            for (int i = 0; i < objects.length; i++) {
                a = objects[i];
                if (a.getTileX() == col && a.getTileY() == row
                        && (!visible || a.active)) {
                    return a;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Forces the visible tile map actors to set their frames
     */
    public final void refreshObjects() {
        if (objects == null) {
            return;
        }
        Companion a = null;
        for (int i = 0; i < objects.length; i++) {
            a = objects[i];
            // && binds tighter than ||, so this reads as visible, or boxType 2 and active; those
            // objects reload their sheet and restore the animation kept in the saved fields.
            if (a.visible || (a.boxType == 2) && a.active) {
                a.loadSheet();
                a.setFrame(a.savedAnimId, a.savedFrameIndex, a.savedLoops, a.savedMirrored);
            }
        }
    }

    /**
     * Returns the map object with the specified tag
     */
    public final Companion findById(int tag) {
        // The tag lookup goes through WorldScreen.findActor over this map's objects, and the
        // result is cast back to Companion.
        Actor object = WorldScreen.findActor(objects, tag);
        if (object != null) {
            return (Companion) object;
        } else {
            return null;
        }
    }

    /**
     * Returns the first player or the map object with the specified tag
     */
    public final Player2 findSprite(int tag) {
        // The empty branch drops through to the object lookup when there is no world or party;
        // otherwise the leader is returned if its tag matches.
        if (WorldScreen.instance == null || WorldScreen.instance.party == null) {
        } else if (WorldScreen.instance.party[0].tag == tag) {
            return WorldScreen.instance.party[0];
        }
        return findById(tag);
    }

    /**
     * Builds a walking path between two points
     * 
     * @return  Return path
     */
    public final byte[] findPath(int fromCol, int fromRow, int toCol, int toRow) {
        // The same start and goal give null rather than an empty path.
        if (fromCol == toCol && fromRow == toRow) {
            return null;
        }
        Vector openNodes = new Vector();
        Vector closedNodes = new Vector();
        // Nodes are int arrays {column, row, cost, direction}; direction is the step that reached
        // the node (0 left, 1 right, 2 up, 3 down), and 4 marks the start, which is closed at
        // once.
        int[] currentNode = new int[]{
                    fromCol, fromRow, GameUtil.manhattanDistance(fromCol, fromRow, toCol, toRow), 4
                };
        closedNodes.addElement(currentNode);

        // Each round opens the current node's passable, unseen neighbours, then closes the open
        // node with the lowest cost. When no open node is left, null is returned; this includes a
        // goal cell that isPassable rejects.
        while (true) {
            int currentTileX = currentNode[0], currentTileY = currentNode[1];
            //adjacent nodes
            addNeighbor(currentTileX, currentTileY - 1, fromCol, fromRow, toCol, toRow, openNodes, closedNodes, 2);
            addNeighbor(currentTileX, currentTileY + 1, fromCol, fromRow, toCol, toRow, openNodes, closedNodes, 3);
            addNeighbor(currentTileX - 1, currentTileY, fromCol, fromRow, toCol, toRow, openNodes, closedNodes, 0);
            addNeighbor(currentTileX + 1, currentTileY, fromCol, fromRow, toCol, toRow, openNodes, closedNodes, 1);

            currentNode = lowestCost(openNodes);
            if (currentNode == null) {
                return null;
            }
            openNodes.removeElement(currentNode);
            closedNodes.addElement(currentNode);

            // The goal is detected when it is closed, not when it is first opened.
            if (currentNode[0] == toCol && currentNode[1] == toRow) {
                return buildPath(closedNodes, currentNode, fromCol, fromRow);
            }
        }
    }

    /**
     * Adds a cell to the open list at most once: cells that are blocked, already open or already
     * closed are ignored. A node therefore keeps the direction from whichever node first reached
     * it, and buildPath follows those directions back.
     */
    private void addNeighbor(int x, int y, int fromCol, int fromRow, int toCol, int toRow,
                             Vector openNodes, Vector closedNodes, int direction) {
        if (!isPassable(x, y)) return;

        int[] node = findNode(x, y, openNodes);
        if (node != null) return;

        node = findNode(x, y, closedNodes);
        if (node != null) return;

        node = new int[4];
        node[0] = x;
        node[1] = y;
        // Cost is the Manhattan distance to the start plus the distance to the goal; for example,
        // searching from (0,0) to (4,0), cell (1,1) costs 2 + 4 = 6.
        node[2] = GameUtil.manhattanDistance(x, y, fromCol, fromRow)
                + GameUtil.manhattanDistance(x, y, toCol, toRow);
        node[3] = direction;

        openNodes.addElement(node);
    }


    /**
     * Linear scan; among equal costs the earliest added node wins, because only a strictly lower
     * cost replaces it.
     */
    private static int[] lowestCost(Vector openNodes) {
        if (openNodes.size() == 0) {
            return null;
        }
        int[] lowest = (int[]) openNodes.elementAt(0);
        int[] node = null;
        for (int i = 1; i < openNodes.size(); i++) {
            node = (int[]) openNodes.elementAt(i);
            if (node[2] < lowest[2]) {
                lowest = node;
            }
        }
        return lowest;
    }

    /**
     * Walks back from the goal through the closed list using neighborAt and the stored directions,
     * collecting Actor.opposite of each direction code, then reverses the list so the array runs
     * from the first step to the last. Example: from start (0,0) to goal (2,0) through (1,0), both
     * nodes with direction 1, the result has two entries, each Actor.opposite(1).
     */
    private byte[] buildPath(Vector closedNodes, int[] finalNode, int fromCol, int fromRow) {
        if (finalNode == null || (finalNode[0] == fromCol && finalNode[1] == fromRow)) {
            return null;
        }
        int[] start = neighborAt(finalNode[0], finalNode[1], finalNode[3]);
        int[] node = null;
        Vector moveDirs = new Vector();
        moveDirs.addElement(new Integer(Actor.opposite(finalNode[3])));
        while (start[0] != fromCol || start[1] != fromRow) {
            node = findNode(start[0], start[1], closedNodes);
            // A predecessor that is absent from the closed list gives null.
            if (node == null) return null;

            start = neighborAt(node[0], node[1], node[3]);
            moveDirs.addElement(new Integer(Actor.opposite(node[3])));
        }
        byte[] path = new byte[moveDirs.size()];
        for (int i = 0; i < path.length; i++) {
            path[i] = ((Integer) moveDirs.elementAt(path.length - 1 - i)).byteValue();
        }
        return path;
    }

    /**
     * Linear search by cell, returning the first match or null.
     */
    private static int[] findNode(int x, int y, Vector searchList) {
        int[] node = null;
        for (int i = 0; i < searchList.size(); i++) {
            node = (int[]) searchList.elementAt(i);
            if (node[0] == x && node[1] == y) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns the tile from which a node with the specified direction was reached
     */
    private static int[] neighborAt(int x, int y, int dir) {
        // Direction 4, and any other code, gives null.
        switch (dir) {
            case 0:
                return new int[]{x + 1, y};
            case 1:
                return new int[]{x - 1, y};
            case 2:
                return new int[]{x, y + 1};
            case 3:
                return new int[]{x, y - 1};
        }
        return null;
    }

    /**
     * Loads the script with the specified id from the map data
     */
    public final ScriptStep loadScript(int id, WorldScreen world) {
        ScriptStep step = null;
        DataInputStream in = null;
        ByteArrayInputStream fin = null;
        try {
            if (mapData == null) return null;
            fin = new ByteArrayInputStream(mapData);
            in = new DataInputStream(fin);
            in.readUTF();
            in.readByte();//flags
            // Skips the two ints that load reads before its own skip.
            in.skip(8);
            int total = GameUtil.toUnsignedByte(in.readByte());
            if (total <= 0) return null;
            int offset = 0;
            boolean found = false;
            // The script block holds a count byte, a table of (id byte, length int) entries, then
            // the script bodies in table order. The loop reads the whole table and sums the
            // lengths before the first matching id, so the skip lands on that body; for example,
            // entries (3, 100), (7, 40), (9, 60) with id 9 give offset 140. A later duplicate id
            // is ignored.
            for (int i = 0, length = 0, scriptId = 0; i < total; i++) {
                scriptId = in.readByte();
                length = in.readInt();
                if (!found) {
                    if (id == scriptId) {
                        found = true;
                    } else {
                        offset += length;
                    }
                }
            }
            if (!found) return null;
            in.skip(offset);
            step = ScriptStep.read(in, null);
            // The world is stored in the static ScriptStep.world after the script is read.
            ScriptStep.world = world;
        } catch (IOException ex) {
            // A read failure prints the trace, and the method returns null.
            ex.printStackTrace();
        } finally {
            GameUtil.closeInput(in);
            GameUtil.closeInput(fin);
        }
        return step;
    }

    /**
     * Eases the view towards the specified position
     */
    public final void easeViewTo(int targetX, int targetY) {
        // The new scroll position is whatever GameUtil.easePoint returns for the current position
        // and the target.
        int[] pos = GameUtil.easePoint(scrollX, scrollY, targetX, targetY);
        scrollX = pos[0];
        scrollY = pos[1];
    }

    /**
     * Eases the view of the tile map
     */
    public final void easeViewAxes(int targetX, int targetY, int speed) {
        // Each axis moves through GameUtil.moveToward at the given speed, and only while it
        // differs from its target.
        if (targetX != scrollX) {
            scrollX = GameUtil.moveToward(scrollX, targetX, speed);
        }

        if (targetY != scrollY) {
            scrollY = GameUtil.moveToward(scrollY, targetY, speed);
        }
    }

    /**
     * Serialize the map data to bytes
     * 
     * @return  Return data
     */
    public final byte[] serialize() {
        // Writes the map id as a byte, an object count byte, then each object's tag as a short
        // followed by its saveState bytes; deserialize reads this layout back.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(byteStream);
        try {
            int count = 0;
            writer.writeByte(GameUtil.toSignedByte(mapId));

            if (objects != null) {
                count = objects.length;
            }

            writer.writeByte((byte) count);
            if (count > 0) {
                for (int i = 0; i < objects.length; i++) {
                    Companion obj = objects[i];
                    writer.writeShort(obj.tag);
                    writer.write(obj.saveState());
                }
            }
            // A write failure prints the trace and returns null.
            return byteStream.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            GameUtil.closeOutput(byteStream);
            GameUtil.closeOutput(writer);
        }
    }

    /**
     * Restores the object states written by serialize
     */
    public final void deserialize(byte[] data) {
        // Null input is ignored.
        if (data == null) {
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream reader = new DataInputStream(byteStream);
        try {
            int id = 0;
            // The map id byte is read but not used.
            id = reader.readByte();
            int count = GameUtil.toUnsignedShort(reader.readByte());
            if (count < 0) {
                return;
            }
            Companion obj = null;
            int flags = 0;
            for (int i = 0; i < count; i++) {
                // After each tag, deserialize reads x and y as tile shorts, a flag byte, facing,
                // animation id, group id, animation name, frame index, the mirrored flag and the
                // card id, in that order.
                id = reader.readShort();
                // A record whose tag matches no object is read into a scratch object, so the
                // records after it stay in line.
                obj = findById(id);
                if (obj == null) obj = new Companion();
                try {
                    // Tile coordinates become pixels: a stored 5 gives x = 80.
                    obj.x = reader.readShort() << 4;
                    obj.y = reader.readShort() << 4;
                    flags = reader.readByte();
                    obj.visible = (flags & 4) != 0;//Bit2
                    obj.fixed = (flags & 2) != 0;//Bit1
                    obj.active = (flags & 1) != 0;//Bit0
                    obj.setFacing(reader.readByte());
                    obj.savedAnimId = reader.readByte();
                    obj.groupId = reader.readByte();
                    obj.setAnimName(reader.readUTF());
                    obj.savedFrameIndex = reader.readByte();
                    obj.savedMirrored = reader.readBoolean();
                    obj.cardId = reader.readByte();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // A failed record prints its trace, and the loop goes on to the next record.
                    continue;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            GameUtil.closeInput(byteStream);
            GameUtil.closeInput(reader);
        }
    }

    /**
     * Remove all images from memory
     */
    public final void unloadImages() {
        if (tilesets != null) {
            for (int i = tilesets.length - 1; i >= 0; i--) {
                // Only the image references are cleared; the sheet data stays, so loadTilesets can
                // load the images again.
                tilesets[i].image = null;
            }
        }
    }

    /**
     * Remove remnant memory objects
     */
    public final void leaveObjects() {
        if (objects != null) {
            for (int i = objects.length - 1; i >= 0; i--) {
                // clearSheet is called on each object from last to first, so no element may be
                // null.
                objects[i].clearSheet();
            }
        }
    }
}
