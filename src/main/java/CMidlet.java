import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the canvas is created and shown once, and start runs its thread.
 */
public final class CMidlet
        extends MIDlet {
    static CMidlet instance;

    protected final void startApp() {
        // The phone calls startApp again after a pause; the running canvas handles that itself
        // through showNotify.
        if (instance != null) {
            return;
        }
        // Set before the canvas exists, so a second startApp returns at once.
        instance = this;
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    /**
     * Pausing is handled by the canvas, which opens its pause menu from hideNotify and showNotify.
     */
    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
