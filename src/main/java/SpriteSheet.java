import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Indexed-colour frames read from a .gli file and built into one Image per frame and palette.
 * Format: frame count (short), palette count and colours per palette (bytes), the palettes as
 * ARGB ints (colour 0 is clear), then per frame its width and height (bytes) and one colour index
 * byte per pixel, row by row.
 */
final class SpriteSheet {
    /** The pool the built images count against: 1 splash and tiles, 2 font, 0 sprites. */
    int mode;

    int[] frameWidths;

    static int[] shared;

    private int palette;
    private int[][] palettes;
    private byte[][] pixels;
    private Image[][] images;
    private static SpriteSheet[][] pools = new SpriteSheet[3][8];

    final void load() throws Exception {
        int count = GameCanvas.readShort();
        // Colours per palette are read as 0-255. Each colour is a full ARGB int, so its alpha
        // decides transparency.
        palettes = new int[GameCanvas.readByte()][GameCanvas.readByte() & 0xff];
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = GameCanvas.readInt();
            }
        }
        // Widths and heights are paired: [2f] is frame f's width and [2f + 1] its height, each
        // 0-255.
        frameWidths = new int[count * 2];
        pixels = new byte[count][];
        for (int f = 0; f < count; f++) {
            frameWidths[f * 2] = GameCanvas.readByte() & 0xff;
            frameWidths[f * 2 + 1] = GameCanvas.readByte() & 0xff;
            GameCanvas.readBytes(pixels[f] = new byte[frameWidths[f * 2] * frameWidths[f * 2 + 1]]);
        }
    }

    /**
     * Builds frames first to last (-1 for the last frame) in every palette and adds the sheet to
     * its pool, so setPoolSize(mode, 0) can free them.
     */
    final void buildImages(int first, int last) {
        if (last < 0) {
            last = pixels.length - 1;
        }
        if (images == null) {
            // The table is allocated once for every frame, so later calls can build the remaining
            // frames into it.
            images = new Image[palettes.length][pixels.length];
        }
        for (int f = first; f <= last; f++) {
            int size = pixels[f].length;
            // The buffer only grows and is shared by all sheets, so it fits the largest frame
            // built so far.
            if (shared == null || shared.length < size) {
                shared = new int[size];
            }
            for (int p = 0; p < palettes.length; p++) {
                for (int i = 0; i < size; i++) {
                    // The & 0xff keeps indices 128-255 from turning negative.
                    shared[i] = palettes[p][pixels[f][i] & 0xff];
                }
                // A frame with a zero side gets no image, and drawFrame skips a null image.
                if (size > 0) {
                    images[p][f] = Image.createRGBImage(shared, frameWidths[f * 2], frameWidths[f * 2 + 1], true);
                }
            }
        }
        SpriteSheet[] pool = pools[mode];
        int i = 0;
        // This finds the sheet's own slot or the first free one, so building again does not add it
        // twice. With all 8 slots taken, the sheet is left out and setPoolSize does not free it.
        for (; i < pool.length && pool[i] != null && pool[i] != this; i++) {}
        if (i < pool.length) {
            pool[i] = this;
        }
    }

    final void setPalette(int n) {
        palette = n;
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
        Image image = images[palette][frame];
        if (image != null) {
            g.drawRegion(image, 0, 0, frameWidths[frame * 2], frameWidths[frame * 2 + 1], transform, x, y, anchor);
        }
    }

    /**
     * Size 0 frees the built images of every sheet in the pool; other sizes keep what is built.
     */
    static final void setPoolSize(int pool, int size) {
        if (size == 0) {
            for (int i = 0; i < pools[pool].length; i++) {
                if (pools[pool][i] != null) {
                    pools[pool][i].images = null;
                    pools[pool][i] = null;
                }
            }
        }
    }
}
