import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * Online play from the main menu against the game-server stand-in (stubs/server) on port 5312, where
 * stubs/hosts points the program's host name. The last test ends the MIDlet; each test class runs in a
 * JVM of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
    /** Rows of the options form. */
    static final int MONEY = 0, SEATS = 1, LIMIT = 2, STAKE = 3, FULL_TABLES = 4;

    static server.GameServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new server.GameServer(5312, new File("stubs/server/users.txt"));
        server.pace = 60;
        server.lobbyPeriod = 250;
        server.keepAlivePeriod = 1500;
        server.start();
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    static PokerGameScreen game()
    {
        return PokerGameScreen.getInstance();
    }

    static BaseScreen scene()
    {
        return GameScreen.getInstance().scene;
    }

    /** A private field, where nothing drawn shows it (the fonts' glyphs are blank). */
    static Object field(Object owner, String name)
    {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            }
            catch (ReflectiveOperationException e)
            {
                // declared higher up
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The text of the box over the scene (drawn in blank glyphs, so read from the Button). */
    static String dialogText() throws Exception
    {
        Emulator.await(20000, () -> scene().dialog != null);
        return field(scene().dialog, "text").toString().replace('\n', ' ');
    }

    /** Play online from the main menu, logging in on the login list when it is shown. */
    static TableScreen optionsForm(String user, String password) throws Exception
    {
        TableScreen menu = MenuJobsTest.mainMenu();
        MenuJobsTest.open(0);
        Emulator.await(10000, () -> scene() == menu.loginForm || scene() == menu.searchForm && menu.searchForm != null);
        if (scene() == menu.loginForm)
        {
            MenuJobsTest.open(0);
            MenuJobsTest.type(user);
            MenuJobsTest.open(1);
            MenuJobsTest.type(password);
            MenuJobsTest.open(2);
        }
        return menu;
    }

    static TableScreen optionsForm() throws Exception
    {
        TableScreen menu = optionsForm("alice", "secret");
        Emulator.await(10000, () -> menu.searchForm != null && scene() == menu.searchForm);
        return menu;
    }

    /** Sets a choice row of the options form to the option at index. */
    static void choose(int row, int index) throws Exception
    {
        MenuScreen choice = ((MenuScreen[]) field(scene(), "children"))[row];
        MenuJobsTest.focus(row);
        for (int i = 0; i < 6 && choice.selectedIndex != index; i++)
            Emulator.press(Emulator.RIGHT);
        assertEquals(index, choice.selectedIndex);
    }

    /** Searches with the form's choices (money, seats, limit, stake, full tables) and returns the lobby. */
    static LobbyScreen search(int money, int seats, int limit, int stake, int full) throws Exception
    {
        choose(MONEY, money);
        choose(SEATS, seats);
        choose(LIMIT, limit);
        choose(STAKE, stake);
        choose(FULL_TABLES, full);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.await(10000, () -> scene() instanceof LobbyScreen);
        return (LobbyScreen) scene();
    }

    @SuppressWarnings("unchecked")
    static List<ListingEntry> rows(LobbyScreen lobby)
    {
        Vector<ListingEntry> rows = (Vector<ListingEntry>) field(lobby, "visibleTables");
        synchronized (rows)
        {
            return new ArrayList<ListingEntry>(rows);
        }
    }

    /** From the lobby or the options form back to the main menu. */
    static void backToMenu() throws Exception
    {
        if (scene() instanceof LobbyScreen)
            Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(5000, () -> scene() instanceof MenuScreen);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(5000, () -> scene() instanceof TableScreen);
    }

    @Test
    public void a_logInIsRefusedWithItsMessageThenAcceptedAndTheNameIsKept() throws Exception
    {
        TableScreen menu = optionsForm("alice", "wrong");
        assertEquals(PokerGameScreen.uiLabels[12].toString(), dialogText());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(5000, () -> scene() == menu);

        optionsForm("alice", "secret");
        Emulator.await(10000, () -> menu.searchForm != null && scene() == menu.searchForm);
        assertEquals("alice", new DataInputStream(new ByteArrayInputStream(PokerGameScreen.readRecord("USERNAME"))).readUTF());
        backToMenu();

        // leaving a table reloads the menu as a start does; the login list then holds the name
        game().requestMenuReload();
        Emulator.await(10000, () -> scene() instanceof TableScreen && scene() != menu);
        TableScreen next = (TableScreen) scene();
        GameScreen.getInstance().setScene(next.loginForm);
        MenuJobsTest.open(0);
        Emulator.await(5000, () -> Emulator.current() instanceof TextBox);
        assertEquals("alice", ((TextBox) Emulator.current()).getString());
        Emulator.command("Cancel");
        Emulator.await(5000, () -> Emulator.current() == GameScreen.getInstance());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(5000, () -> scene() == next);
    }

    @Test
    public void b_theOptionsFormOffersTheServersStakesAndSearchesWithItsFilters() throws Exception
    {
        optionsForm();
        // real money, fixed limit: the one stake the server offers for these (0xEF) is 1-2; full tables shown
        LobbyScreen lobby = search(2, 0, 1, 1, 0);
        List<ListingEntry> rows = rows(lobby);
        assertEquals(1, rows.size());
        assertEquals("Elm $1-2", rows.get(0).name + " " + rows.get(0).label);
        assertTrue(rows.get(0).isFull());
        backToMenu();
    }

    @Test
    public void b_theStakeShownAfterTheMoneyChangedIsTheOneTheNextStartShows() throws Exception
    {
        TableScreen menu = optionsForm();
        MenuScreen[] rows = (MenuScreen[]) field(scene(), "children");
        choose(MONEY, 0);
        choose(LIMIT, 0);
        choose(STAKE, 2);
        choose(MONEY, 1); // the stakes for play money replace the list, its first shown
        assertEquals(0, rows[STAKE].selectedIndex);
        backToMenu(); // the form's choices are saved

        // a new start reads them: the list for play money, with its first stake
        game().requestMenuReload();
        Emulator.await(10000, () -> scene() instanceof TableScreen && scene() != menu);
        optionsForm();
        MenuScreen[] restored = (MenuScreen[]) field(scene(), "children");
        assertEquals(1, restored[MONEY].selectedIndex);
        assertEquals(0, restored[STAKE].selectedIndex);
        backToMenu();
    }

    @Test
    public void c_theLobbyListsSortsScrollsShowsDetailsUpdatesAndHidesFullTables() throws Exception
    {
        optionsForm();
        LobbyScreen lobby = search(0, 0, 0, 0, 1);
        List<ListingEntry> rows = rows(lobby);
        assertTrue(rows.size() >= 5);
        for (int i = 0; i < rows.size(); i++)
        {
            assertTrue(rows.get(i).playerCount < rows.get(i).seatCount);
            assertTrue(i == 0 || rows.get(i - 1).sortKey >= rows.get(i).sortKey);
        }
        assertTrue(rows.get(0).isFree);
        assertFalse(rows.get(rows.size() - 1).isFree);

        Emulator.press(Emulator.DOWN, Emulator.SOFT_LEFT);
        String details = dialogText();
        assertTrue(details, details.startsWith(rows.get(1).name + " " + rows.get(1).label));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(lobby.dialog);

        // the server's players move between tables; the open list follows (0x50)
        String before = rows.toString();
        Emulator.await(5000, () -> !rows(lobby).toString().equals(before));

        // real money tables of 10 seats: none
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(5000, () -> scene() instanceof MenuScreen);
        search(2, 3, 0, 0, 1);
        assertEquals(PokerGameScreen.menuLabels[8].toString(), dialogText());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(5000, () -> scene() instanceof MenuScreen);
        backToMenu();
    }

    static void row(DataOutputStream out, int id, int kind, boolean free, String name, int low, int high, int seated, int seats)
            throws Exception
    {
        out.writeInt(id);
        out.writeByte(kind);
        out.writeBoolean(free);
        out.writeUTF(name);
        out.writeInt(low);
        out.writeInt(high);
        out.writeByte(seated);
        out.writeByte(seats);
        out.writeInt(0);
        out.writeInt(0);
        out.writeLong(0);
    }

    static List<Integer> ids(LobbyScreen lobby)
    {
        List<Integer> ids = new ArrayList<Integer>();
        for (ListingEntry row : rows(lobby))
            ids.add(row.tableId);
        return ids;
    }

    @Test
    public void d_aLobbyUpdateRemovesChangesAndAddsRows() throws Exception
    {
        optionsForm();
        LobbyScreen lobby = search(0, 0, 0, 0, 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(2);
        row(out, 900, 1, true, "Zed", 5, 10, 2, 5);
        row(out, 901, 0, false, "Yew", 2000, 4000, 4, 5);
        assertTrue(game().onLobbyUpdate(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        List<Integer> ids = ids(lobby);
        assertEquals(ids.size() - 1, ids.indexOf(901)); // real money, highest stakes: last
        assertFalse(rows(lobby).get(ids.indexOf(900) + 1).isFree); // last of the play money rows

        bytes.reset();
        out.writeByte(1);
        out.writeInt(900);
        out.writeByte(1);
        out.writeInt(901);
        out.writeByte(5);
        out.writeByte(0);
        game().onLobbyUpdate(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertFalse(ids(lobby).contains(900));
        assertFalse(ids(lobby).contains(901)); // full: hidden

        bytes.reset();
        out.writeByte(0);
        out.writeByte(1);
        out.writeInt(901);
        out.writeByte(3);
        out.writeByte(0);
        game().onLobbyUpdate(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        ids = ids(lobby);
        assertEquals(ids.size() - 1, ids.indexOf(901));
        assertEquals(3, rows(lobby).get(ids.size() - 1).playerCount);
        backToMenu();
    }

    static DataInputStream removal(int id) throws Exception
    {
        return new DataInputStream(new ByteArrayInputStream(bytes((byte) 1, id, (byte) 0, (byte) 0)));
    }

    @Test
    public void d_aLobbyUpdateUnderTheCursorLeavesTheCursorOnARowAndJoinOnTheSeatShown() throws Exception
    {
        optionsForm();
        // play money, ten seats, no limit, full tables shown: three rows
        LobbyScreen lobby = search(1, 3, 2, 0, 0);
        List<ListingEntry> rows = rows(lobby);
        assertEquals(3, rows.size());

        // the last row goes while the cursor is on it: the cursor moves up to the new last row
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(2, field(lobby, "cursor"));
        game().onLobbyUpdate(removal(rows.get(2).tableId));
        Emulator.press(Emulator.SOFT_LEFT);
        String details = dialogText();
        assertTrue(details, details.startsWith(rows.get(1).name + " " + rows.get(1).label));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(5000, () -> scene() instanceof MenuScreen);

        // a row above goes while a seat's details are shown: Join joins that seat
        LobbyScreen again = search(1, 3, 2, 0, 0);
        List<ListingEntry> listed = rows(again);
        Emulator.press(Emulator.DOWN, Emulator.SOFT_LEFT);
        details = dialogText();
        assertTrue(details, details.startsWith(listed.get(1).name + " " + listed.get(1).label));
        game().onLobbyUpdate(removal(listed.get(0).tableId));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.await(10000, () -> scene() instanceof ServerConnection2);
        assertEquals(listed.get(1).tableId, field(field(serverTable(), "info"), "id"));

        menuRow((ServerConnection2) scene(), 0);
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        Emulator.await(10000, () -> scene() instanceof TableScreen);
    }

    /** Highlights a row of the in-game menu (4 chat, 3 auto blinds, 2 view, 1 sound, 0 sit out / leave), opening it first. */
    static void menuRow(PokerGame table, int row) throws Exception
    {
        if (!table.controls.isOpen())
            Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(5000, () -> table.controls.isOpen());
        for (int i = 0; i < 6 && !field(table.controls, "currentRow").equals(row); i++)
            Emulator.press(Emulator.DOWN);
        assertEquals(row, field(table.controls, "currentRow"));
    }

    /** The stand-in's table open for the user (to compare the client's table with). */
    static Object serverTable()
    {
        for (Object session : (List<?>) field(server, "sessions"))
            if (field(session, "table") != null)
                return field(session, "table");
        throw new AssertionError("no table open");
    }

    static int[] clientStacks(GameState state)
    {
        int[] stacks = new int[10];
        for (int s = 0; s < 10; s++)
            stacks[s] = state.getStack(s);
        return stacks;
    }

    /** Joins the first table of a search for play money, ten seats, no limit; returns it once shown. */
    static ServerConnection2 joinATable() throws Exception
    {
        optionsForm();
        search(1, 3, 2, 0, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.await(10000, () -> scene() instanceof ServerConnection2);
        return (ServerConnection2) scene();
    }

    @Test
    public void e_joinSitBuyInPlayChatAndSitOut() throws Exception
    {
        ServerConnection2 table = joinATable();
        GameState state = table.gameState;
        Emulator.await(5000, () -> table.seatView.state == 2); // choosing a seat
        menuRow(table, 3); // auto blinds off (0x08): the server will ask for the blind
        Emulator.press(Emulator.FIRE, Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.await(5000, () -> table.seatView.state == 3); // seat granted (0xF1): buy-in
        int bankroll = state.bankroll;
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.await(5000, () -> state.getStack(state.mySeat) > 0); // accepted (0xF0)
        assertEquals(bankroll, state.bankroll + state.getStack(state.mySeat));

        Emulator.await(30000, () -> table.seatView.state == 5); // a newcomer posts the big blind (0x4B)
        Emulator.press('1');

        // raise, call (check), fold, as the prompts come; the table's chips agree with the server's
        String[] keys = {"3", "2", "1"};
        for (int turn = 0; turn < 3; turn++)
        {
            Emulator.await(30000, () -> table.seatView.state == 4 && table.seatView.optionCount > 0);
            assertEquals(Arrays.toString((int[]) field(serverTable(), "stack")), Arrays.toString(clientStacks(state)));
            Emulator.press(keys[turn].charAt(0));
            if (table.seatView.state == 7)
                Emulator.press(Emulator.SOFT_LEFT);
            if (table.seatView.state == 10)
                Emulator.press('1');
        }

        // a chat phrase goes out (0x9C) and shows once: the server relays it to the others only
        menuRow(table, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.await(5000, () -> table.seatView.state == 9);
        Emulator.press(Emulator.FIRE, Emulator.SOFT_RIGHT);
        String line = "alice: " + PokerGameScreen.chatMessages[(Integer) field(table.seatView, "chatIndex")];
        StringBuffer[] chatLines = (StringBuffer[]) field(table.tableView, "chatLines");
        Emulator.await(5000, () -> Arrays.stream(chatLines).anyMatch(chat -> chat != null && chat.toString().equals(line)));
        Thread.sleep(1000);
        assertEquals(1, Arrays.stream(chatLines).filter(chat -> chat != null && chat.toString().equals(line)).count());

        // sit out: the server lets the seat go after the hand (0x42) and the lobby comes back
        menuRow(table, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.await(40000, () -> scene() instanceof LobbyScreen);
        backToMenu();
    }

    static byte[] bytes(Object... values) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object v : values)
        {
            if (v instanceof Byte)
                out.writeByte((Byte) v);
            else if (v instanceof Short)
                out.writeShort((Short) v);
            else if (v instanceof Integer)
                out.writeInt((Integer) v);
            else if (v instanceof Long)
                out.writeLong((Long) v);
            else if (v instanceof Boolean)
                out.writeBoolean((Boolean) v);
            else
                out.writeUTF((String) v);
        }
        return bytes.toByteArray();
    }

    static ServerConnection2 probe;

    /** Copies of the events readPacket queues for one message, which must be read to its end. */
    static List<PooledObject> events(int op, Object... payload) throws Exception
    {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes(payload));
        assertTrue(probe.readPacket(op, new DataInputStream(in)));
        assertEquals(0, in.available());
        return drain();
    }

    static String cards(List<PooledObject> dealt)
    {
        StringBuilder seats = new StringBuilder();
        for (PooledObject e : dealt)
            seats.append(e.seat).append('/').append(e.card).append(' ');
        return seats.toString();
    }

    static List<PooledObject> drain()
    {
        List<PooledObject> copies = new ArrayList<PooledObject>();
        for (PooledObject e; (e = probe.dequeue()) != null; PooledObject.recycle(e))
        {
            PooledObject c = new PooledObject(e.tag);
            c.result = e.result;
            c.seat = e.seat;
            c.card = e.card;
            c.handRank = e.handRank;
            c.amount = e.amount;
            c.handNumber = e.handNumber;
            c.callAmount = e.callAmount;
            c.minRaise = e.minRaise;
            c.text = e.text;
            c.playerName = e.playerName;
            copies.add(c);
        }
        return copies;
    }

    static String tags(List<PooledObject> events)
    {
        StringBuilder tags = new StringBuilder();
        for (PooledObject e : events)
            tags.append(e.tag).append(' ');
        return tags.toString().trim();
    }

    @Test
    public void f_tableMessagesBecomeTheEventsTheTableHandles() throws Exception
    {
        joinATable(); // a table's resources are loaded: a second table screen reads the test's bytes
        probe = new ServerConnection2();
        // the snapshot (0x66): own name, hand, big blind, buy-in range, chip unit, dealer, stage, pot, seats, cards
        Object[] snapshot = {"alice", "16", 10, 200, 1000, 5, (byte) 7, (byte) 0, 0};
        List<Object> seats = new ArrayList<Object>(Arrays.asList(snapshot));
        for (int s = 0; s < 10; s++)
            if (s == 1 || s == 3 || s == 8)
                seats.addAll(Arrays.asList((byte) 1, s == 3 ? "alice" : "P" + s, 500 + s, 0));
            else
                seats.add((byte) 0);
        seats.add((byte) 0);
        probe.gameState = new GameState(new DataInputStream(new ByteArrayInputStream(bytes(seats.toArray()))), 9000, 1, 10);
        GameState state = probe.gameState;
        assertEquals(3, state.mySeat);
        assertEquals(10, state.bigBlind);
        assertEquals(200, state.minBuyIn);
        assertEquals(1000, state.maxBuyIn);
        assertEquals(5, state.blindStep);
        assertEquals(7, state.dealerSeat);
        assertEquals(508, state.getStack(8));

        // the deal (0x53) goes twice round from the seat after the dealer; only the own seat gets cards
        List<PooledObject> deal = events(83, (short) (1 << 1 | 1 << 3 | 1 << 8), (byte) 12, (byte) 25);
        int[][] expected = {{8, -1}, {1, -1}, {3, 12}, {8, -1}, {1, -1}, {3, 25}};
        assertEquals("9 9 9 9 9 9", tags(deal));
        for (int i = 0; i < 6; i++)
            assertEquals(expected[i][0] + "/" + expected[i][1], deal.get(i).seat + "/" + deal.get(i).card);
        // two deals to a full table before a frame drains them: all 40 events come out, in order
        String fullDeal = cards(events(83, (short) 0x3FF, (byte) 12, (byte) 25));
        for (int d = 0; d < 2; d++)
            assertTrue(probe.readPacket(83, new DataInputStream(new ByteArrayInputStream(bytes((short) 0x3FF, (byte) 12, (byte) 25)))));
        assertEquals(fullDeal + fullDeal, cards(drain()));

        // board cards (0x3E, seat -1) come alone; shown hands of two seats add the showdown banner
        assertEquals("9 9 9", tags(events(62, (byte) 3, (byte) 5, (byte) -1, (byte) 6, (byte) -1, (byte) 7, (byte) -1)));
        List<PooledObject> shown = events(62, (byte) 2, (byte) 10, (byte) 1, (byte) 11, (byte) 3);
        assertEquals("9 9 29", tags(shown));
        assertEquals(11, shown.get(1).card);
        assertEquals(3, shown.get(1).seat);

        PooledObject bet = events(60, 20, (byte) 4).get(0);
        assertEquals("8 4 20", bet.tag + " " + bet.seat + " " + bet.amount);
        assertEquals(-1, events(68, (byte) 4, false).get(0).amount); // call
        assertEquals(0, events(68, (byte) 4, true).get(0).amount);
        PooledObject prompt = events(64, 10, 20).get(0);
        assertEquals("11 10 20", prompt.tag + " " + prompt.callAmount + " " + prompt.minRaise);
        List<PooledObject> awards = events(67, (byte) 2, 300, (byte) 1, (byte) 4, 100, (byte) 3, (byte) -1);
        assertEquals("14 14", tags(awards));
        assertEquals("300 1 4", awards.get(0).amount + " " + awards.get(0).seat + " " + awards.get(0).handRank);
        assertEquals("100 3 -1", awards.get(1).amount + " " + awards.get(1).seat + " " + awards.get(1).handRank);
        assertEquals(17, events(58, "17").get(0).handNumber);
        assertEquals("17", game().loadHandHistory()[0]); // the own seat plays: the hand is kept
        PooledObject chat = events(74, (byte) 1, "hi").get(0);
        assertEquals("18 1 hi", chat.tag + " " + chat.seat + " " + chat.text);
        PooledObject joins = events(76, (byte) 5, "Zoe", 0).get(0);
        assertEquals("20 5 Zoe", joins.tag + " " + joins.seat + " " + joins.playerName);
        assertEquals("13", tags(events(66, (byte) 5)));
        assertEquals("19", tags(events(75, 10, (byte) 3)));
        assertEquals("25", tags(events(84, (byte) 3, 700)));
        assertEquals("27", tags(events(86, 5, (byte) 3)));
        assertEquals("21", tags(events(78, (short) 7)));
        assertEquals("10", tags(events(63, "text")));
        int[][] single = {{56, 4}, {57, 5}, {70, 16}, {71, 17}, {82, 23}, {69, 24}};
        for (int[] m : single)
            assertEquals(String.valueOf(m[1]), tags(events(m[0], (byte) 2)));
        assertEquals("7 22 26 28", tags(events(59)) + " " + tags(events(79)) + " " + tags(events(85)) + " " + tags(events(87)));
        assertEquals("12", tags(events(65, 0)));
        assertFalse(probe.readPacket(61, new DataInputStream(new ByteArrayInputStream(new byte[0]))));

        // the ping's echo (0x9A) gives the latency taken off the 22 s action timer
        events(-102, System.currentTimeMillis() - 300);
        assertTrue(probe.getTurnTime() <= 21700 && probe.getTurnTime() > 21000);

        // answers the connection hands over: seat granted (0xF1) with the buy-in range, buy-in refused (0xCE)
        probe.onSeatReply(0, 400, 2000);
        assertEquals(0, drain().get(0).result);
        assertEquals(400 + "-" + 2000, state.minBuyIn + "-" + state.maxBuyIn);
        probe.onBuyInReply(-1, 0);
        PooledObject refused = drain().get(0);
        assertEquals("2 1", refused.tag + " " + refused.result);
        probe = null;

        // leave the table watched: at once, back to the menu
        ServerConnection2 table = (ServerConnection2) scene();
        menuRow(table, 0);
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        Emulator.await(10000, () -> scene() instanceof TableScreen);
    }

    /**
     * Cuts the link. The client finds out when it writes next: here at the latest when the user
     * picks a seat (a key the reconnect box ignores).
     */
    static void dropAtTheTable() throws Exception
    {
        server.dropConnections();
        Emulator.press(Emulator.FIRE);
        Emulator.await(5000, () -> scene() == game() && game().dialog != null); // reconnect?
    }

    @Test
    public void h_aLostLinkAtTheTableOffersToReconnectToTheSameTable() throws Exception
    {
        ServerConnection2 table = joinATable();
        Object id = field(field(serverTable(), "info"), "id");
        dropAtTheTable();
        Emulator.press(Emulator.SOFT_LEFT); // yes: log in again and rejoin (states 26 to 32)
        Emulator.await(15000, () -> scene() instanceof ServerConnection2 && scene() != table);
        assertEquals(id, field(field(serverTable(), "info"), "id"));

        dropAtTheTable();
        Emulator.press(Emulator.SOFT_RIGHT); // no: back to the menu, the box gone
        Emulator.await(10000, () -> scene() instanceof TableScreen);
        assertNull(game().dialog);
    }

    /**
     * Cuts the link. In the lobby the client finds out only when it writes: when it has just
     * answered a keep-alive, else when the user searches again.
     */
    static void dropInTheLobby() throws Exception
    {
        server.dropConnections();
        Thread.sleep(200);
        if (game().dialog == null)
        {
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.await(5000, () -> scene() instanceof MenuScreen);
            Emulator.press(Emulator.SOFT_LEFT);
        }
        Emulator.await(5000, () -> scene() == game() && game().dialog != null); // reconnect?
    }

    @Test
    public void i_aLostLinkInTheLobbyOffersToReconnectAndSearchAgain() throws Exception
    {
        optionsForm();
        LobbyScreen lobby = search(1, 0, 0, 0, 0);
        int rows = rows(lobby).size();
        dropInTheLobby();
        Emulator.press(Emulator.SOFT_LEFT); // yes: log in again and replay the search
        Emulator.await(15000, () -> scene() instanceof LobbyScreen && scene() != lobby);
        assertEquals(rows, rows((LobbyScreen) scene()).size());

        dropInTheLobby();
        Emulator.press(Emulator.SOFT_RIGHT); // no
        Emulator.await(5000, () -> scene() instanceof TableScreen);
    }

    @Test
    public void g_anIdleLobbyStaysConnected() throws Exception
    {
        optionsForm();
        search(0, 0, 0, 0, 0);
        // the stand-in drops a client that misses a keep-alive (0xF9, answered 0xF8)
        Thread.sleep(3 * server.keepAlivePeriod);
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.SOFT_LEFT);
        Emulator.await(5000, () -> scene() instanceof LobbyScreen);
        backToMenu();
    }

    @Test
    public void ib_aLinkLostDuringTheLogInReplyIsReportedAndTheNextLogInWorks() throws Exception
    {
        // in the stand-in's place (once its listening socket is released), a server that answers the
        // first login message (0xFB) with part of its reply (0xA1) and closes the link
        server.stop();
        Emulator.await(5000, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("server-accept")));
        TableScreen menu = MenuJobsTest.mainMenu();
        try (ServerSocket halfServer = new ServerSocket(5312, 50, InetAddress.getLoopbackAddress()))
        {
            Thread reply = new Thread(() -> {
                try (Socket link = halfServer.accept())
                {
                    DataInputStream in = new DataInputStream(link.getInputStream());
                    in.readByte();
                    in.readUTF();
                    in.readByte();
                    in.readInt();
                    in.readUTF();
                    in.readFully(new byte[16]);
                    link.getOutputStream().write(new byte[] {(byte) 0xA1, 0, 1, 2, 3, 4, 5});
                    link.getOutputStream().flush();
                }
                catch (IOException e)
                {
                    throw new AssertionError(e);
                }
            });
            reply.start();
            GameScreen.getInstance().setScene(menu.loginForm); // the login list
            MenuJobsTest.open(0);
            MenuJobsTest.type("alice");
            MenuJobsTest.open(1);
            MenuJobsTest.type("secret");
            MenuJobsTest.open(2);
            reply.join(10000);
            assertEquals(PokerGameScreen.uiLabels[29].toString(), dialogText());
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(5000, () -> scene() == menu);

        startServer();
        optionsForm();
        backToMenu();
    }

    @Test
    public void j_anUpdateCodeOffersItsAddress() throws Exception
    {
        TableScreen menu = MenuJobsTest.mainMenu();
        GameScreen.getInstance().setScene(menu.loginForm); // the login list, as Play online before a log-in
        MenuJobsTest.open(0);
        MenuJobsTest.type("update");
        MenuJobsTest.open(1);
        MenuJobsTest.type("secret");
        MenuJobsTest.open(2);
        assertEquals(PokerGameScreen.uiLabels[25].toString(), dialogText());
        assertEquals("http://download.example/update", field(game(), "serverUrl"));
        Button box = (Button) scene().dialog;
        assertSame(PokerGameScreen.uiLabels[2], box.rightLabel); // yes: open it
        Emulator.press(Emulator.SOFT_LEFT); // no
        Emulator.await(5000, () -> scene() == menu);

        // a later refusal shows its message with the plain OK key again; Play online then offers the login list
        optionsForm("alice", "wrong");
        assertEquals(PokerGameScreen.uiLabels[12].toString(), dialogText());
        assertSame(PokerGameScreen.uiLabels[1], ((Button) scene().dialog).rightLabel);
        assertNull(((Button) scene().dialog).leftLabel);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await(5000, () -> scene() == menu);

        // Yes hands the address to the phone, then ends the MIDlet (so this is the class's last step)
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        optionsForm("update", "secret");
        assertEquals(PokerGameScreen.uiLabels[25].toString(), dialogText());
        GameScreen.getInstance().keyPressed(Emulator.SOFT_RIGHT);
        Emulator.await(5000, () -> messages.stream().anyMatch(m -> m.endsWith(": http://download.example/update")));
        Emulator.await(5000, () -> Emulator.current() != GameScreen.getInstance());
    }
}
