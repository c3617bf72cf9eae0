import javax.microedition.lcdui.Graphics;

/**
 * A screen that can hand its key events to a dialog Widget instead of the Widget listener.
 */
public abstract class BaseScreen extends Widget {

    public Widget dialog;

    public BaseScreen(Graphics g) {
        super(g);
    }

    /**
     * Passing null detaches the delegate, and keys go back to the listener. onShow runs only for
     * a non-null delegate.
     */
    public final void setDialog(Widget dialog) {
        this.dialog = dialog;
        if (this.dialog != null) {
            this.dialog.onShow();
        }
    }

    public void notifyKeyPressed(int key) {
        if (dialog != null) {
            dialog.notifyKeyPressed(key);
        } else {
            super.notifyKeyPressed(key);
        }
    }

    public void notifyKeyReleased(int key) {
        if (dialog != null) {
            dialog.notifyKeyReleased(key);
        } else {
            super.notifyKeyReleased(key);
        }
    }
}
