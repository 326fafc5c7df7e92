import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas on the phone that PhoneRunner brings up, driven frame by frame: keys go in through keyPressed/keyReleased and each frame is painted.
 */
final class Phone {
    static GameCanvas canvas;
    static Image screen;
    static Graphics g;

    static {
        // The MIDlet exists before the canvas is made.
        CMidlet.instance = new CMidlet();
        canvas = new GameCanvas();
        // All pixel checks use this 176 by 220 screen.
        screen = Image.createImage(176, 220);
        g = screen.getGraphics();
    }

    /** Launches the game afresh, as start does: its first frame. */
    static void launch() {
        // Statics outlive each test, so launch resets what earlier tests changed. State 1 with
        // progress 0 starts loading again.
        GameCanvas.state = 1;
        GameCanvas.loadProgress = 0;
        GameCanvas.quitRequested = false;
        GameCanvas.showAllLevels = false;
        GameCanvas.clearKeys();
        frame();
    }

    /** Launches the game and answers the sound prompt (select: on, back: off), reaching the title. */
    static void boot(boolean sound) {
        launch();
        // Loading reaches 100 within 40 frames, so 100 frames is enough to bring up the sound
        // prompt.
        frames(100);
        press(sound ? -5 : -7);
    }

    static void frame() {
        // The clip and translation are reset so that one frame leaving them changed cannot shift
        // the next.
        g.setClip(0, 0, 176, 220);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        canvas.paint(g);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A key pressed and let go, then the frame that sees the press and the one that sees it go. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frame();
        frame();
    }

    static void keys(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** How many pixels of the last frame in the rectangle have the colour. */
    static int count(int x, int y, int w, int h, int rgb) {
        int[] pixels = new int[w * h];
        screen.getRGB(pixels, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            n += (pixels[i] & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }

    /** The first row of the last frame that holds the colour, or -1. */
    static int firstRow(int rgb) {
        for (int y = 0; y < 220; y++) {
            if (count(0, y, 176, 1, rgb) > 0) {
                return y;
            }
        }
        return -1;
    }

    /** Holds a key down for some frames, then lets it go. */
    static void hold(int keyCode, int count) {
        canvas.keyPressed(keyCode);
        frames(count);
        canvas.keyReleased(keyCode);
        frame();
    }

    /** Paints frames until the screen is the state, at most 300. */
    static void until(int state) {
        // The cap lets a state that never comes fail the asserts that follow instead of hanging.
        for (int i = 0; i < 300 && GameCanvas.state != state; i++) {
            frame();
        }
    }

    /** From the title: new game, mode, and the level loaded and playing. */
    static void newGame(int mode) {
        press('3');
        press(-5);
        // mode select starts on the saved mode
        while (GameCanvas.menuCursor != mode) {
            // The mode must be one the list offers, or this never stops.
            press(-2);
        }
        press(-5);
        until(10);
    }

    /** The record of the level's first object of the kind, or -1. */
    static int object(int kind, int nth) {
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            // A record starts with its kind: 0 for kind 0, otherwise 40 + kind. nth counts from
            // zero, down on each match.
            if (GameCanvas.objectData[GameCanvas.objectOffsets[i]] == (kind == 0 ? 0 : 40 + kind) && nth-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the player on an object's place, with the camera there, and plays a frame. */
    static void walkOnto(int object) {
        int record = GameCanvas.objectOffsets[object];
        // The player's position keeps 8 fraction bits, so an object at 10 puts the player at 2560.
        GameCanvas.player.posX = GameCanvas.objectData[record + 2] << 8;
        GameCanvas.player.posY = GameCanvas.objectData[record + 3] << 8;
        GameCanvas.setCameraTarget(GameCanvas.objectData[record + 2], GameCanvas.objectData[record + 3]);
        GameCanvas.updateCamera(false);
        frame();
    }
}
