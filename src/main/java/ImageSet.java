import javax.microedition.lcdui.Image;

public class ImageSet {
    // One Image a set, built from one palette index a pixel.
    public Image[] images;
    /**
     * One palette index a pixel, width*height of them in rows; only the low 4 bits pick a colour.
     */
    public byte[] pixels;
    public int width;
    public int height;
    public int paletteIndex;
}
