/*
 * Drives the Tell-a-friend list through the emulator and checks both the popup text and the lines
 * the SMS stub appends to a temporary log file. Setup points the sms.log property at that file
 * before the main menu is built. Each test empties the file, calls send to fill the three fields
 * and press send, then reads the log back with sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tell a friend: the SMS list sends through the phone's sms:// connection (stubs/, logged to -Dsms.log). */
public class SmsTest
{
    /**
     * Shared by all tests and emptied at the start of each, so one test never sees another's
     * messages.
     */
    private static File log;

    @BeforeClass
    public static void logToTempFile() throws Exception
    {
        log = File.createTempFile("sms", ".log");
        log.deleteOnExit();
        // Set before the first mainMenu call so the stub writes into this file.
        System.setProperty("sms.log", log.getPath());
        MenuJobsTest.mainMenu(); // the texts the tests expect are loaded at start
    }

    /** Fills the three fields of the Tell-a-friend list, sends, and returns the popup's text. */
    private static String send(String name, String friend, String own) throws Exception
    {
        TableScreen menu = MenuJobsTest.mainMenu();
        MenuJobsTest.open(MenuJobsTest.TELL_A_FRIEND);
        BaseScreen list = MenuJobsTest.scene();
        MenuJobsTest.open(0);
        MenuJobsTest.type(name);
        MenuJobsTest.open(1);
        MenuJobsTest.type(friend);
        MenuJobsTest.open(2);
        MenuJobsTest.type(own);
        Emulator.press(Emulator.SOFT_LEFT);
        // The text is only read once the list shows its popup dialog.
        Emulator.await(5000, () -> list.dialog != null);
        // the popup's text is drawn in blank glyphs, so it is read from the Button
        Field text = Button.class.getDeclaredField("text");
        text.setAccessible(true);
        // Line breaks become spaces, so the popup compares as one line.
        String shown = text.get(list.dialog).toString().replace('\n', ' ');
        Emulator.press(Emulator.FIRE, Emulator.SOFT_RIGHT);
        // Closing the popup and leaving the list must bring back the same menu instance.
        assertSame(menu, MenuJobsTest.scene());
        return shown;
    }

    private static List<String> sent() throws Exception
    {
        return Files.readAllLines(log.toPath());
    }

    @Test
    public void sendsTheInvitationAndTheLinkToTheFriendsNumber() throws Exception
    {
        Files.write(log.toPath(), new byte[0]);
        assertEquals(PokerGameScreen.menuLabels[88].toString(), send("Ann", "+4912345", "+4900000"));
        // {0} takes the sender's name and {1} the own number. Two lines are logged in order, the
        // invitation and then the link, each as recipient, colon, space, text.
        String invitation = PokerGameScreen.menuLabels[93].toString().replace("{0}", "Ann").replace("{1}", "+4900000");
        assertEquals(Arrays.asList("+4912345: " + invitation,
                "+4912345: http://download.example/api/mobile/download.php"), sent());
    }

    @Test
    public void refusesANumberWithoutPlus() throws Exception
    {
        Files.write(log.toPath(), new byte[0]);
        // Without a leading plus the list shows label 91 and nothing reaches the stub.
        assertEquals(PokerGameScreen.menuLabels[91].toString(), send("Ann", "4912345", "+4900000"));
        assertEquals(Collections.emptyList(), sent());
    }

    @Test
    public void reportsASendThePhoneRefuses() throws Exception
    {
        Files.write(log.toPath(), new byte[0]);
        // A lone plus gets the label at index 89 and leaves the log empty.
        assertEquals(PokerGameScreen.menuLabels[89].toString(), send("Ann", "+", "+4900000"));
        assertEquals(Collections.emptyList(), sent());
    }
}
