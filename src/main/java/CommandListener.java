/**
 * Callbacks a widget uses to report commands and key releases to its owner.
 */
public interface CommandListener
{
    public void onCommand(Widget sender, int commandId);
    public void onKeyRelease(Widget sender, int commandId);
}
