public class TileLayer {
    // A cell holds the tile number (1 and up, 0 for none) in bits 0-7, the flip and priority flags
    // from bit 8 and the extra value from bit 16.
    public int[] cells;
    public int width;
    public int height;
    public ImageSet[] images;
    public int imageIndex;
    public int tileWidth;
    public int tileHeight;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;

    /**
     * Cells are row-major, width*height of them, and start at 0, so a new layer shows no tile.
     * Tile sizes are in pixels.
     */
    public TileLayer(int width, int height, ImageSet[] images, int imageIndex, int tileWidth, int tileHeight) {
        this.width = width;
        this.height = height;
        this.images = images;
        this.imageIndex = imageIndex;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        cells = new int[width * height];
    }
}
