import javax.microedition.lcdui.Graphics;

/**
 * A screen that can hand its key events to a KeyDelegate instead of the Widget listener.
 */
public abstract class BaseScreen extends Widget {

    public KeyDelegate parent;

    public BaseScreen(Graphics g) {
        super(g);
    }

    /**
     * Passing null detaches the delegate, and keys go back to the listener. onAttach runs only for
     * a non-null delegate.
     */
    public final void setParent(KeyDelegate parent2) {
        parent = parent2;
        if (parent != null) {
            parent.onAttach();
        }
    }

    public void notifyKeyPressed(int key) {
        if (parent != null) {
            parent.handleKeyPressed(key);
        } else {
            super.notifyKeyPressed(key);
        }
    }

    public void notifyKeyReleased(int key) {
        if (parent != null) {
            parent.handleKeyReleased(key);
        } else {
            super.notifyKeyReleased(key);
        }
    }
}
