import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs MobilePoker in MicroEmulator's headless 128x128 device (in-memory RMS, fresh per JVM) inside
 * the test JVM, once for all test classes, and drives it as a user would.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    /** Boots the emulator and MobilePoker on the first call. MIDlet-Version comes from -Dmidlet.version. */
    static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        File jad = File.createTempFile("mobilepoker", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Name: MobilePoker\nMIDlet-Vendor: MobilePoker\nMIDlet-Version: "
                    + System.getProperty("midlet.version") + "\nMIDlet-1: MobilePoker,,MobilePoker\n");
        }
        // --propertiesjad needs a plain path to an existing file (a URL is taken as missing).
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128",
                "MobilePoker", "--propertiesjad", jad.getAbsolutePath()});
        await(10000, () -> MobilePoker.getInstance() != null && current() == GameScreen.getInstance());
        started = true;
    }

    /** The Displayable the phone shows: GameScreen, or a TextBox / Form the program opened; null once the MIDlet has ended. */
    static Displayable current() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases each key (e.g. SOFT_LEFT, FIRE, '5') on GameScreen, one frame each. */
    static void press(int... keys) {
        GameScreen screen = GameScreen.getInstance();
        for (int key : keys) {
            if (current() != screen) {
                throw new AssertionError("GameScreen is not shown but " + current());
            }
            screen.keyPressed(key);
            await(5000, () -> screen.pressedKey == -666);
            screen.keyReleased(key);
            pause(150); // the loop takes the release in its next frame (one every 50 ms)
        }
    }

    /** Fires the command with this label on the shown TextBox or Form, as its soft key would. */
    static void command(String label) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display.commandAction(command, display.getCurrent());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + display.getCurrent());
    }

    /** Waits until the condition holds; fails the test after timeoutMillis. */
    static void await(long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            pause(10);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
