/*
 * Base for drawable screens: each holds the Graphics it paints with and an optional listener that
 * receives its key presses and releases. Subclasses supply update and may override onShow.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class Widget {

    public Graphics graphics;
    public CommandListener listener;

    public Widget(Graphics g) {
        graphics = g;
    }

    public void onShow() {
    }

    public abstract void update();

    public final void flushGraphics() {
        ((GameCanvas) GameScreen.getInstance()).flushGraphics();
    }

    public void notifyKeyPressed(int key) {
        if (listener != null) {
            listener.onCommand(this, key);
        }
    }

    public void notifyKeyReleased(int key) {
        if (listener != null) {
            listener.onKeyRelease(this, key);
        }
    }
}
