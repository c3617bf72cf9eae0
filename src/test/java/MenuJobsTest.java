/*
 * These tests drive the main menu's jobs with simulated key presses on the emulator and check both
 * the state held in PokerGameScreen's statics and what lands in the record stores. mainMenu starts
 * the emulator and waits for the menu scene. open, built on focus, walks the highlighted row and
 * presses FIRE. type, formText and closeForm handle the native TextBox and Form screens that
 * temporarily replace the game canvas. pixel reads what the canvas paints. The GameScreen and
 * PokerGameScreen singletons and the record stores are shared between tests, so tests that read
 * counts compare them with a baseline taken in the same test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The main menu's own jobs, run from the menu tree with the phone's keys. */
public class MenuJobsTest
{
    /**
     * Row positions in the main menu list, counted from 0, passed to open.
     */
    static final int SETTINGS = 2, STATISTICS = 3, TELL_A_FRIEND = 4, HELP = 5;

    static TableScreen mainMenu() throws Exception
    {
        Emulator.start();
        Emulator.await(20000, () -> GameScreen.getInstance().scene instanceof TableScreen);
        // The cast relies on the wait above having seen a TableScreen.
        return (TableScreen) GameScreen.getInstance().scene;
    }

    static BaseScreen scene()
    {
        return GameScreen.getInstance().scene;
    }

    /** Moves the shown list's focus down to row index (focusIndex has no getter; it is drawn only as a row border). */
    static void focus(int index) throws Exception
    {
        Field focus = MenuScreen.class.getDeclaredField("focusIndex");
        focus.setAccessible(true);
        // The condition is read again after every press, and the loop stops after 30 presses, so
        // an unreachable row ends in the assertion below failing instead of looping forever.
        for (int i = 0; i < 30 && focus.getInt(scene()) != index; i++)
            Emulator.press(Emulator.DOWN);
        assertEquals(index, focus.getInt(scene()));
    }

    static void open(int index) throws Exception
    {
        focus(index);
        Emulator.press(Emulator.FIRE);
    }

    /** Fills the shown TextBox and confirms it. */
    static void type(String text)
    {
        // The TextBox replaces GameScreen on the display. Waiting for GameScreen to be current
        // again afterwards makes sure later key presses reach the game.
        Emulator.await(5000, () -> Emulator.current() instanceof TextBox);
        ((TextBox) Emulator.current()).setString(text);
        Emulator.command("OK");
        Emulator.await(5000, () -> Emulator.current() == GameScreen.getInstance());
    }

    static String formText()
    {
        Emulator.await(5000, () -> Emulator.current() instanceof Form);
        // The form's whole text is taken from its first item, which must be a StringItem.
        return ((StringItem) ((Form) Emulator.current()).get(0)).getText();
    }

    static void closeForm(BaseScreen back)
    {
        Emulator.command("Back");
        // Both conditions are needed: the display returns to GameScreen, and the scene returns to
        // the list the form was opened from.
        Emulator.await(5000, () -> Emulator.current() == GameScreen.getInstance() && scene() == back);
    }

    static int pixel(int x, int y)
    {
        // The canvas is painted into an off-screen 128 by 128 image, so a pixel can be read
        // without the real display.
        Image shot = Image.createImage(128, 128);
        GameScreen.getInstance().paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte so the value compares with 0xRRGGBB constants such as
        // 0x003366.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void switchSetsItsFlagAndTheNextStartRestoresIt() throws Exception
    {
        TableScreen menu = mainMenu();
        // Row 6 of the settings list switches cardFlags[6]. Its starting value is kept so the test
        // can put it back at the end.
        boolean fastFold = PokerGameScreen.cardFlags[6];
        open(SETTINGS);
        focus(6);
        Emulator.press(Emulator.RIGHT);
        assertEquals(!fastFold, PokerGameScreen.cardFlags[6]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(menu, scene());

        // Resetting the flag in memory leaves loadSettings only the stored value to restore it
        // from.
        PokerGameScreen.cardFlags[6] = fastFold; // a new start begins with the default flags
        menu.loadSettings();
        assertEquals(!fastFold, PokerGameScreen.cardFlags[6]);

        open(SETTINGS);
        focus(6);
        // LEFT switches the flag back, so later tests start with the value this test found.
        Emulator.press(Emulator.LEFT, Emulator.SOFT_RIGHT);
        assertEquals(fastFold, PokerGameScreen.cardFlags[6]);
    }

    @Test
    public void editedChatPhraseIsSaved() throws Exception
    {
        TableScreen menu = mainMenu();
        open(SETTINGS);
        // Settings row 8 opens the list of chat phrases, and its row 0 opens the first phrase in a
        // TextBox.
        open(8);
        open(0);
        type("See you later");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("See you later", PokerGameScreen.chatMessages[0].toString());
        byte[] saved = PokerGameScreen.readRecord("CHAT_MESSAGES");
        // The record starts with the first phrase written as a modified-UTF string, so readUTF
        // reads it back.
        assertEquals("See you later", new DataInputStream(new ByteArrayInputStream(saved)).readUTF());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(menu, scene());
    }

    @Test
    public void bestHandsShowsTheRecordedHandInItsTable() throws Exception
    {
        TableScreen menu = mainMenu();
        PokerGameScreen game = PokerGameScreen.getInstance();
        // Clearing first makes the recorded hand the first row of the table.
        game.clearBestScores();
        game.recordResult(true, 900, new byte[] {0, 14, 28, 42, 12}, true, true, 2);
        open(STATISTICS);
        open(0);
        // the first card base (white) of row 1 on the 0x003366 screen
        Emulator.await(5000, () -> scene() == game && pixel(33, 26) == 0xffffff);
        Emulator.press(Emulator.SOFT_LEFT);
        // After SOFT_LEFT the same pixel shows the background colour, so the card is no longer
        // drawn there.
        Emulator.await(5000, () -> pixel(33, 26) == 0x003366);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(menu.backScreen, scene());
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void winStatisticsCountTheHandsAndOpenBothTabs() throws Exception
    {
        TableScreen menu = mainMenu();
        PokerGameScreen game = PokerGameScreen.getInstance();
        // One result is recorded first so that HIGHSCORES exists before the baseline is read. The
        // second call must then add 1 to columns 0, 1 and 3.
        game.recordResult(false, 0, null, true, true, 3);
        int hands = statistic(0), won = statistic(1), foldedOnFlop = statistic(3);
        game.recordResult(false, 0, null, true, true, 3);
        assertEquals(hands + 1, statistic(0));
        assertEquals(won + 1, statistic(1));
        assertEquals(foldedOnFlop + 1, statistic(3));
        open(STATISTICS);
        open(1);
        Emulator.await(5000, () -> scene() == game && pixel(64, 64) == 0x003366);
        Emulator.press(Emulator.SOFT_LEFT, Emulator.SOFT_RIGHT);
        assertSame(menu.backScreen, scene());
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** A column of the counts row recordResult writes to (row 0 when playMoney, else row 1) in HIGHSCORES. */
    private static int statistic(int column) throws Exception
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(PokerGameScreen.readRecord("HIGHSCORES")));
        // 2 * 5 * 6 ints skip two tables of 5 rows, each a score and five cards. Then 7 more ints
        // skip the play-money row when real money is used. For example, real money and column 3
        // give (60 + 7 + 3) * 4 = 280 bytes.
        in.skipBytes((2 * 5 * 6 + (PokerGameScreen.getInstance().playMoney ? 0 : 7) + column) * 4);
        return in.readInt();
    }

    @Test
    public void tournamentResultsShowTheBestPlacePerLevel() throws Exception
    {
        TableScreen menu = mainMenu();
        PokerGameScreen.recordTournamentPlace(1, 2);
        open(STATISTICS);
        open(2);
        assertTrue(formText().contains(PokerGameScreen.menuLabels[73] + ": 1\n"));
        closeForm(menu.backScreen);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void handHistoryListsTheSavedHands() throws Exception
    {
        TableScreen menu = mainMenu();
        try
        {
            // The store may not exist yet; the exception is ignored so the list starts empty
            // either way.
            RecordStore.deleteRecordStore("HAND_HISTORY");
        }
        catch (Exception none)
        {
        }
        open(STATISTICS);
        open(3);
        // With no saved hands, the form shows only the menuLabels[96] text.
        assertEquals(PokerGameScreen.menuLabels[96].toString(), formText());
        closeForm(menu.backScreen);
        PokerGameScreen.getInstance().addHandHistory("4711");
        // The statistics list still highlights row 3, so FIRE reopens the history with the hand
        // just added.
        Emulator.press(Emulator.FIRE);
        assertTrue(formText().contains("\n1. 4711\n"));
        closeForm(menu.backScreen);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void clearScoresAsksAndClearsOnlyOnOk() throws Exception
    {
        TableScreen menu = mainMenu();
        PokerGameScreen game = PokerGameScreen.getInstance();
        game.recordResult(true, 900, new byte[] {0, 1, 2, 3, 4}, true, true, 2);
        open(STATISTICS);
        open(4);
        assertNotNull(menu.backScreen.dialog);
        // SOFT_RIGHT answers the question with No: the dialog closes and the scores record stays.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(menu.backScreen.dialog);
        assertNotNull(PokerGameScreen.readRecord("HIGHSCORES"));

        // FIRE asks again, because row 4 is still highlighted, and SOFT_LEFT confirms, which
        // deletes the record.
        Emulator.press(Emulator.FIRE, Emulator.SOFT_LEFT);
        assertNull(menu.backScreen.dialog);
        assertNull(PokerGameScreen.readRecord("HIGHSCORES"));
        game.recordResult(false, 0, null, false, false, 0); // writes the tables held in memory
        // All-zero bytes show that the tables in memory were cleared too, not only the stored
        // record.
        for (byte b : PokerGameScreen.readRecord("HIGHSCORES"))
            assertEquals(0, b);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void helpFormOpensAndGoesBack() throws Exception
    {
        TableScreen menu = mainMenu();
        open(HELP);
        formText();
        assertEquals("Help", ((Form) Emulator.current()).getTitle());
        closeForm(menu);
    }

    @Test
    public void newAccountHandsTheSignUpAddressToThePhone() throws Exception
    {
        TableScreen menu = mainMenu();
        List<String> messages = new CopyOnWriteArrayList<>();
        // Messages the emulator shows are collected, so the address handed to the phone can be
        // read here.
        Message.addListener((level, title, text, error) -> messages.add(text));
        GameScreen.getInstance().setScene(menu.loginForm); // as Play online does before the first log-in
        // Row 3 of the login list is the new-account job.
        open(3);
        Emulator.await(5000, () -> messages.stream().anyMatch(m -> m.contains("action=signup")));
        // MicroEmulator answers false (no need to close), so the MIDlet keeps running
        assertSame(GameScreen.getInstance(), Emulator.current());
        assertNull(menu.loginForm.dialog);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(menu, scene());
    }
}
