/*
 * Decodes an image from a stream into a grid of equal tiles and draws one tile at a time. The
 * constructor reads the image through the shared GameStorage.buffer, derives the tile size from
 * the column and row counts, and precomputes each tile's top-left corner. Every draw call goes
 * through drawClippedRegion(), which clips to the tile rectangle, draws the whole image shifted so
 * the chosen tile lands at the target point, and then restores the previous clip.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 瓦片表
 */
public final class TileSheet {
    private short[] srcX; // 减去的X数据组
    private short[] srcY; // 减去的Y数据组
    /**
     * Shared by all instances to save and restore the clip, so draw calls must not interleave
     * across threads.
     */
    private static int[] clipBuffer = new int[4]; // 裁剪数组buf
    private Image image;
    private int tileWidth; // 瓦片宽
    private int tileHeight; // 瓦片高

    /**
     * columns divides the width and rows the height, e.g. a 128x64 image with 8 and 4 gives 16x16
     * tiles; 0 throws.
     */
    public TileSheet(DataInputStream input, int sheetIndex, int columns, int rows) {
        image = readImage(input, -1);
        tileWidth = image.getWidth() / columns;
        tileHeight = image.getHeight() / rows;
        buildTileOffsets();
    }

    private static Image readImage(DataInputStream input, int length) {
        int readLength = 0;
        try {
            // The image is decoded from the shared GameStorage.buffer; a length of 0 or below
            // reads up to the end of the stream or the buffer size.
            int limit = length > 0 ? length : GameStorage.buffer.length;
            int n;
            // Reads in chunks until the limit is reached or read() returns 0 or -1, since one read
            // may return fewer bytes than asked.
            while (readLength < limit && (n = input.read(GameStorage.buffer, readLength, limit - readLength)) > 0) {
                readLength += n;
            }
        } catch (Exception e) {
            throw new RuntimeException();
        }
        // Each call overwrites the shared buffer, so the image must be decoded before another load
        // uses it.
        return Image.createImage(GameStorage.buffer, 0, readLength);
    }

    /**
     * 构建每一个块的 左、上的像素值
     */
    private void buildTileOffsets() {
        int sheetWidth = this.image.getWidth();
        int sheetHeight = this.image.getHeight();
        // Tiles are numbered row by row, e.g. 8 columns of 16x16 tiles put index 10 at row 1,
        // column 2, with corner (32, 16).
        int tilesX = sheetWidth / this.tileWidth;
        int tilesY = sheetHeight / this.tileHeight;
        this.srcX = new short[tilesX * tilesY];
        this.srcY = new short[tilesX * tilesY];
        int index = 0;

        for (int row = 0; row < tilesY; ++row) {
            for (int col = 0; col < tilesX; ++col) {
                this.srcX[index] = (short) (col * this.tileWidth);
                this.srcY[index] = (short) (row * this.tileHeight);
                ++index;
            }
        }
    }

    public final int getTileWidth() {
        return this.tileWidth;
    }

    public final void drawTile(Graphics graphics, int x, int y) {
        this.drawClippedRegion(graphics, 0, x, y, 0, 0, this.tileWidth, this.tileHeight);
    }

    public final void drawTileIndexed(Graphics graphics, int index, int x, int y) {
        this.drawClippedRegion(graphics, index, x, y, 0, 0, this.tileWidth, this.tileHeight);
    }

    public final void drawTileRegion(Graphics graphics, int x, int y, int offsetX, int offsetY, int width, int height) {
        this.drawClippedRegion(graphics, 0, x, y, 0, 0, width, height);
    }

    public final void drawClippedRegion(Graphics graphics, int index, int x, int y, int offsetX, int offsetY, int width, int height) {
        // With non-negative offsets the clip starts at x+offsetX, y+offsetY and never extends past
        // the tile's right or bottom edge.
        int clipX = Math.max(x, x + offsetX);
        int clipY = Math.max(y, y + offsetY);
        int clipWidth = Math.min(this.tileWidth - offsetX, width);
        int clipHeight = Math.min(this.tileHeight - offsetY, height);
        clipBuffer[0] = graphics.getClipX();
        clipBuffer[1] = graphics.getClipY();
        clipBuffer[2] = graphics.getClipWidth();
        clipBuffer[3] = graphics.getClipHeight();
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // setClip replaces the clip rather than intersecting it, so the saved rectangle is put
        // back after drawing.
        graphics.drawImage(this.image, x - this.srcX[index], y - this.srcY[index], 0);
        graphics.setClip(clipBuffer[0], clipBuffer[1], clipBuffer[2], clipBuffer[3]);
    }

    public final int getTileHeight() {
        return this.tileHeight;
    }
}
