import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The offline tournament against the computer players (Profile), played with the phone's keys.
 * Each test starts at the main menu and leaves the table again. What the table shows is read from
 * its GameState; saved games set up by a test are written in the layouts of Profile.saveGame and
 * GameState.save and entered through "Play offline" and its continue question, as a player would.
 */
public class OfflineTest
{
    private static final int PLAY_OFFLINE = 1;
    private static final int OPTIONS = 7;
    private static final int SPEED = 1;
    private static final int FAST = 1;

    @Before
    public void atMainMenu() throws Exception
    {
        Emulator.start();
        Emulator.await(20000, () -> GameScreen.getInstance().scene instanceof TableScreen);
    }

    /** Saved games left by a test are thrown away, so that "Play offline" opens the options again. */
    @After
    public void withoutSavedGame() throws Exception
    {
        if (PokerGameScreen.readRecord("OFFLINEPOKERGAME") != null) {
            RecordStore.deleteRecordStore("OFFLINEPOKERGAME");
        }
    }

    @Test
    public void aTournamentIsDealtAndAHandPlayedWithKeysEndsInItsPotAward()
    {
        playOffline();
        if (GameScreen.getInstance().scene.dialog != null) {
            Emulator.press(Emulator.SOFT_RIGHT); // a saved game from before: not continued
        }
        MenuScreen options = (MenuScreen) GameScreen.getInstance().scene;
        assertEquals(OPTIONS, options.id);
        focus(options, SPEED);
        if (((MenuScreen[]) field(options, "children"))[SPEED].selectedIndex != FAST) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.SOFT_LEFT); // Start
        Emulator.await(20000, () -> GameScreen.getInstance().scene instanceof Profile);
        Profile game = (Profile) GameScreen.getInstance().scene;
        GameState table = game.gameState;
        Emulator.press(Emulator.FIRE); // sit at the seat the cursor shows

        // nine computer players join, the dealer is drawn and the first level's notice shows
        Emulator.await(40000, () -> game.dialog != null && table.dealerSeat >= 0);
        assertEquals(0, table.mySeat);
        for (int seat = 0; seat < 10; seat++) {
            assertTrue(table.isSlotOccupied(seat));
            assertEquals(100000, table.getStack(seat));
        }
        assertEquals(1000, table.bigBlind);
        Emulator.press(Emulator.SOFT_LEFT);
        int dealer = table.dealerSeat;
        Emulator.await(5000, () -> table.getSlotValue((dealer + 1) % 10) == 500 && table.getSlotValue((dealer + 2) % 10) == 1000);
        Emulator.await(5000, () -> table.myCards[1] >= 0);

        // raise with the amount keys: a raise by one big blind more than the least one
        awaitTurn(game);
        while (game.seatView.optionCount != 3) { // no raise offered: fold and wait for the next hand
            Emulator.press('1');
            awaitTurn(game);
        }
        int bet = table.getSlotValue(0);
        int stack = table.getStack(0);
        int raise = table.getTopValue() - bet + 2 * table.bigBlind;
        Emulator.press('3');
        for (char digit : Integer.toString(raise).toCharArray()) {
            Emulator.press(digit);
        }
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.await(3000, () -> table.getStack(0) == stack - raise);
        assertEquals(bet + raise, table.getSlotValue(0));

        // at a later turn fold (confirming it when a check is free) and skip the rest of the hand
        int[] before = new int[10];
        Emulator.await(60000, () -> {
            if (pendingSum(table) > 0) {
                return true;
            }
            if (game.seatView.state == 4 && game.seatView.optionCount > 0) {
                Emulator.press('1');
                if (game.seatView.state == 10) {
                    Emulator.press('1');
                }
                if (game.seatView.state == 14) {
                    Emulator.press('1');
                }
            }
            for (int seat = 0; seat < 10; seat++) {
                before[seat] = table.getStack(seat);
            }
            return false;
        });
        Emulator.await(5000, () -> stackSum(table) == 1000000);
        int pot = 1000000;
        for (int seat = 0; seat < 10; seat++) {
            pot -= before[seat];
        }
        assertEquals(pot, pendingSum(table));
        for (int seat = 0; seat < 10; seat++) {
            assertEquals(before[seat] + table.getPendingScore(seat), table.getStack(seat));
        }
        leaveTable(game);
    }

    @Test
    public void aNewLevelRaisesTheBlindsAndALeftTableIsContinuedAsItWas() throws IOException
    {
        // hand 10 is over: the next hand starts level 2
        int[] chips = {100000, 100000, 100000, 100000, 0, 0, 0, 0, 0, 0};
        saveGame(0, 0, 10, 3, 0, 1, 4, chips, new int[10], new int[10][], new int[0], new boolean[10], new boolean[10]);
        Profile game = continueSavedGame();
        GameState table = game.gameState;
        Emulator.await(5000, () -> game.dialog != null);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.await(5000, () -> table.getStack(0) == 99000 && table.getStack(1) == 98000);
        assertEquals(2000, table.bigBlind);
        awaitTurn(game);

        // the in-game menu: the compact view, the log, sound off
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(3000, () -> game.controls.isOpen());
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        assertEquals(1, game.tableView.page);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(3000, () -> game.controls.isOpen());
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        assertEquals(2, game.tableView.page);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(3000, () -> game.controls.isOpen());
        boolean sound = game.midiPlayer.soundEnabled;
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(!sound, game.midiPlayer.soundEnabled);

        // leave at this turn; "Play offline" continues the same table at the same turn
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.await(20000, () -> GameScreen.getInstance().scene instanceof TableScreen);
        Profile resumed = continueSavedGame();
        assertNotSame(game, resumed);
        GameState again = resumed.gameState;
        awaitTurn(resumed);
        assertEquals(table.dealerSeat, again.dealerSeat);
        assertEquals(table.phase, again.phase);
        assertEquals(table.bigBlind, again.bigBlind);
        assertArrayEquals(table.myCards, again.myCards);
        assertArrayEquals(table.boardCards, again.boardCards);
        for (int seat = 0; seat < 10; seat++) {
            assertEquals(String.valueOf(table.getPlayerName(seat)), String.valueOf(again.getPlayerName(seat)));
            assertEquals(table.getStack(seat), again.getStack(seat));
            assertEquals(table.getSlotValue(seat), again.getSlotValue(seat));
        }

        // call: the stack pays what the highest bet asks
        int toCall = again.getTopValue() - again.getSlotValue(0);
        int stack = again.getStack(0);
        Emulator.press('2');
        Emulator.await(3000, () -> again.getStack(0) == stack - toCall && again.lastSlot == 0);

        // leave again; this time the saved game is not continued but thrown away
        leaveTable(resumed);
        playOffline();
        Emulator.await(3000, () -> GameScreen.getInstance().scene.dialog != null);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(OPTIONS, ((MenuScreen) GameScreen.getInstance().scene).id);
        assertNull(PokerGameScreen.readRecord("OFFLINEPOKERGAME"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(3000, () -> GameScreen.getInstance().scene instanceof TableScreen);
    }

    @Test
    public void foldingWhenACheckIsFreeIsAskedFirstAndTheRestOfTheHandCanBeSkipped() throws IOException
    {
        // on the flop 7h 8d Kc the player acts first with nothing to call
        int[] chips = {99000, 99000, 99000, 99000, 0, 0, 0, 0, 0, 0};
        int[] paid = {1000, 1000, 1000, 1000, 0, 0, 0, 0, 0, 0};
        int[][] hole = {{0, 14}, {12, 25}, {3, 29}, {10, 49}};
        boolean[] inHand = {true, true, true, true, false, false, false, false, false, false};
        saveGame(0, 3, 5, 3, 0, 1, 4, chips, paid, hole, new int[] {18, 32, 50}, inHand, new boolean[10]);
        Profile game = continueSavedGame();
        GameState table = game.gameState;
        awaitTurn(game);
        Emulator.press('1');
        assertEquals(10, game.seatView.state);
        Emulator.press('2'); // not folded after all
        assertEquals(4, game.seatView.state);
        Emulator.press('1', '1');
        Emulator.await(3000, () -> table.getCard(0, 0) == -2 && table.lastSlot == 0);
        assertEquals(99000, table.getStack(0));
        if (game.seatView.state == 14) {
            Emulator.press('1'); // skip the rest of the hand
        }
        Emulator.await(20000, () -> pendingSum(table) > 0 && stackSum(table) == 400000);
        leaveTable(game);
    }

    @Test
    public void anAllInSeatWinsOnlyWhatItCoveredAndTheRestGoesToTheNextBestHand() throws IOException
    {
        // showdown on As Ks 7h 7d 2c: Ben is all in for 100 with four sevens, Carl (aces full) and
        // Dora (two pair) put in 300 each
        int[] chips = {90000, 0, 60000, 60000, 0, 0, 0, 0, 0, 0};
        int[] paid = {0, 10000, 30000, 30000, 0, 0, 0, 0, 0, 0};
        int[][] hole = {null, {5, 44}, {51, 25}, {24, 27}};
        boolean[] inHand = {false, false, true, true, false, false, false, false, false, false};
        boolean[] allIn = {false, true, false, false, false, false, false, false, false, false};
        saveGame(0, 6, 5, 3, 0, 1, 4, chips, paid, hole, new int[] {12, 11, 18, 31, 39}, inHand, allIn);
        Profile game = continueSavedGame();
        GameState table = game.gameState;
        CardView view = game.tableView;
        Emulator.await(20000, () -> pendingSum(table) == 70000 && stackSum(table) == 280000);
        assertEquals(30000, table.getStack(1));
        assertEquals(100000, table.getStack(2));
        assertEquals(60000, table.getStack(3));
        String log = log(view);
        assertTrue(log, log.contains(BitmapFont.format(PokerGame.messages[27], new StringBuffer[] {
            table.getPlayerName(1), PokerGameScreen.formatScore(30000), HandView.handRankName(7)}).toString()));
        assertTrue(log, log.contains(BitmapFont.format(PokerGame.messages[27], new StringBuffer[] {
            table.getPlayerName(2), PokerGameScreen.formatScore(40000), HandView.handRankName(6)}).toString()));
        leaveTable(game);
    }

    @Test
    public void theLastEliminationEndsTheTournamentWithThePlaceAndTheBestHandKept() throws IOException
    {
        // heads-up, both all in on Ts Js Qs 2h 3d: the player's straight flush loses to Ben's royal flush
        int[] paid = {500000, 500000, 0, 0, 0, 0, 0, 0, 0, 0};
        int[][] hole = {{6, 7}, {12, 11}};
        int[] board = {8, 9, 10, 13, 27};
        boolean[] allIn = {true, true, false, false, false, false, false, false, false, false};
        saveGame(3, 6, 5, 1, 1, 0, 2, new int[10], paid, hole, board, new boolean[10], allIn);
        Profile game = continueSavedGame();
        CardView view = game.tableView;
        Emulator.await(20000, () -> game.dialog != null);
        assertEquals(1000000, game.gameState.getStack(1));
        StringBuffer[] texts = (StringBuffer[]) field(game, "texts");
        String log = log(view);
        assertTrue(log, log.contains(BitmapFont.format(PokerGame.messages[27], new StringBuffer[] {
            game.gameState.getPlayerName(1), PokerGameScreen.formatScore(1000000), HandView.handRankName(9)}).toString()));
        assertTrue(log, log.contains(BitmapFont.format(texts[2], new StringBuffer[] {texts[4], new StringBuffer("2")}).toString()));
        assertTrue(log, log.contains(BitmapFont.format(texts[5], new StringBuffer[] {game.gameState.getPlayerName(1)}).toString()));
        assertEquals(2, PokerGameScreen.readRecord("TOURNAMENTSTATS")[3]);

        // the player's hand is among the best offline hands, with its five cards
        int score = PokerGame.evaluateHand(hole[0], board, 5);
        DataInputStream best = new DataInputStream(new ByteArrayInputStream(PokerGameScreen.readRecord("HIGHSCORES")));
        boolean kept = false;
        for (int row = 0; row < 5; row++) {
            int rowScore = best.readInt();
            int[] cards = new int[5];
            for (int i = 0; i < 5; i++) {
                cards[i] = best.readInt();
            }
            Arrays.sort(cards);
            kept |= rowScore == score && Arrays.equals(new int[] {6, 7, 8, 9, 10}, cards);
        }
        assertTrue(kept);
        Emulator.press(Emulator.SOFT_RIGHT); // the end prompt: back to the menu
        Emulator.await(20000, () -> GameScreen.getInstance().scene instanceof TableScreen);
    }

    /** Chooses "Play offline" in the main menu. */
    private static void playOffline()
    {
        focus((MenuScreen) GameScreen.getInstance().scene, PLAY_OFFLINE);
        Emulator.press(Emulator.FIRE);
    }

    /** Moves a menu list's highlight down to the given row. */
    private static void focus(MenuScreen list, int row)
    {
        int rows = ((MenuScreen[]) field(list, "children")).length;
        for (int i = (Integer) field(list, "focusIndex"); i != row; i = (i + 1) % rows) {
            Emulator.press(Emulator.DOWN);
        }
    }

    /** "Play offline" with a saved game, answered Yes. */
    private static Profile continueSavedGame()
    {
        playOffline();
        Emulator.await(3000, () -> GameScreen.getInstance().scene.dialog != null);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.await(20000, () -> GameScreen.getInstance().scene instanceof Profile);
        return (Profile) GameScreen.getInstance().scene;
    }

    private static void awaitTurn(Profile game)
    {
        Emulator.await(40000, () -> game.seatView.state == 4 && game.seatView.optionCount > 0);
    }

    /** The in-game menu's first row, Leave table; the game is saved at the next betting round. */
    private static void leaveTable(Profile game)
    {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(3000, () -> game.controls.isOpen());
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.await(20000, () -> GameScreen.getInstance().scene instanceof TableScreen);
    }

    private static int stackSum(GameState table)
    {
        int sum = 0;
        for (int seat = 0; seat < 10; seat++) {
            sum += table.getStack(seat);
        }
        return sum;
    }

    private static int pendingSum(GameState table)
    {
        int sum = 0;
        for (int seat = 0; seat < 10; seat++) {
            sum += table.getPendingScore(seat);
        }
        return sum;
    }

    /** The table log (CardView's log page) as one line; its glyphs are blank, so it is read here. */
    private static String log(CardView view)
    {
        StringBuffer[] lines = (StringBuffer[]) field(view, "logLines");
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < (Integer) field(view, "logCount"); i++) {
            all.append(lines[i]).append(' ');
        }
        return all.toString().replaceAll("\\s+", " ");
    }

    private static Object field(Object owner, String name)
    {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * Saves an offline game of seats 0 to seats-1 (seat 0 the player, "You"; the others named as
     * Profile names them) in Profile.saveGame's and GameState.save's layouts, at fast speed, in
     * level 1 with the pot already gathered. Board places and hole cards not given stay empty (-2);
     * the computer players' cards are face down on the table.
     */
    private static void saveGame(int variant, int street, int hand, int dealer, int smallBlind, int bigBlind, int seats,
            int[] chips, int[] paid, int[][] hole, int[] board, boolean[] inHand, boolean[] allIn) throws IOException
    {
        String[] names = {"You", "Ben", "Carl", "Dora", "Erik", "Fay"};
        int pot = 0;
        for (int seat = 0; seat < 10; seat++) {
            pot += paid[seat];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(variant);
        out.writeByte(1);
        out.writeByte(3);
        out.writeShort(hand);
        out.writeByte(street);
        out.writeByte(1);
        out.writeByte(seats);
        out.writeByte(dealer);
        out.writeByte(smallBlind);
        out.writeByte(bigBlind);
        out.writeShort(flags(inHand));
        out.writeShort(flags(allIn));
        for (int i = 0; i < 5; i++) {
            out.writeByte(i < board.length ? board[i] : -2);
        }
        for (int seat = 0; seat < 10; seat++) {
            boolean dealt = seat < hole.length && hole[seat] != null;
            out.writeByte(dealt ? hole[seat][0] : -2);
            out.writeByte(dealt ? hole[seat][1] : -2);
            out.writeInt(chips[seat]);
            out.writeInt(chips[seat] + paid[seat]);
            out.writeInt(0);
            out.writeInt(paid[seat]);
            out.writeInt(0);
        }
        out.writeInt(0);
        out.writeInt(pot);
        out.writeInt(1000);
        out.writeByte(-1);
        out.writeByte(0);
        out.writeShort(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(0);
        out.writeInt(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(0);
        PokerGameScreen.saveRecord("OFFLINEPOKERGAME", bytes.toByteArray());

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeUTF(names[0]);
        out.writeUTF(Integer.toString(hand));
        out.writeInt(1000);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(100);
        out.writeByte(dealer);
        out.writeByte(street == 6 ? 5 : 0);
        out.writeInt(pot);
        ByteArrayOutputStream links = new ByteArrayOutputStream();
        int linkCount = 0;
        for (int seat = 0; seat < 10; seat++) {
            out.writeByte(seat < seats ? 1 : 0);
            if (seat < seats) {
                out.writeUTF(names[seat]);
                out.writeInt(chips[seat]);
                out.writeInt(0);
                if (seat < hole.length && hole[seat] != null) {
                    for (int side = 0; side < 2; side++) {
                        links.write(seat == 0 ? hole[seat][side] : -1);
                        links.write(seat);
                        linkCount++;
                    }
                }
            }
        }
        for (int i = 0; i < board.length; i++) {
            links.write(board[i]);
            links.write(-1);
            linkCount++;
        }
        out.writeByte(linkCount);
        out.write(links.toByteArray());
        PokerGameScreen.saveRecord("GAMESTATE", bytes.toByteArray());
    }

    /** Ten flags packed as Profile.saveGame packs them, seat 0 in the highest bit. */
    private static int flags(boolean[] set)
    {
        int packed = 0;
        for (int seat = 0; seat < 10; seat++) {
            packed = packed << 1 | (set[seat] ? 1 : 0);
        }
        return packed;
    }
}
