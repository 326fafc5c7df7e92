import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite's frames, each a region of one image drawn at its own offset from the given point.
 * Entry format: the spriteImages index of the image (byte), the frame count (byte), then per
 * frame six shorts: source x, y, width, height and the offset x, y.
 */
final class Animation {
    Image image;

    SpriteSheet sheet;

    short[] frames;

    final void load() throws Exception {
        // The first byte indexes spriteImages and palette 0 is taken; PlayerEntity.draw swaps this
        // image for the boosted palette each time it draws.
        image = GameCanvas.spriteImages[GameCanvas.readByte()][0];
        frames = new short[GameCanvas.readByte() * 6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = GameCanvas.readShort();
        }
    }

    /**
     * A flipped frame is mirrored, and so is its offset, about x.
     */
    final void drawFrame(int frame, int x, int y, boolean flip) {
        int i = frame * 6;
        int width = frames[i + 2];
        Graphics g = GameCanvas.screenGraphics;
        // The clip is reset to the whole 176x220 screen so a clip left by earlier drawing cannot
        // cut the frame.
        g.setClip(0, 0, 176, 220);
        // Flipped, the offset is mirrored about x. For example, offset -4 and width 12 at x 100
        // cover 96-108 unflipped and 92-104 flipped.
        g.drawRegion(image, frames[i], frames[i + 1], width, frames[i + 3], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                flip ? x - frames[i + 4] - width : x + frames[i + 4], y + frames[i + 5], Graphics.TOP | Graphics.LEFT);
    }
}
