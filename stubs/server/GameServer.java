/*
 * Stand-in for the game server (the real one cannot be had; never packed into the MIDlet). It speaks
 * the client's protocol as ServerConnection, PokerGameScreen and ServerConnection2 read and write it:
 * login handshake with the program's own Md5Hasher and StreamCipher, table options, the lobby list and
 * its updates, keep-alive, and tables (server/Table) where its own seats play against the user.
 *
 * java -cp <target/classes + bcprov + microemu jars> server.GameServer [port [users file]]
 * listens on the loopback port 5312 (users from stubs/server/users.txt). Console commands: "drop"
 * cuts every connection (to try the client's reconnect path), "quit" stops the server.
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GameServer {

    /** A lobby row; seated counts the server's own players plus a seated user. */
    static final class TableInfo {
        int id, kind, sb, bb, seated, max, viewers, hands, flops;
        boolean flag;
        String name;
        long potSum;
    }

    /** A line of the users file: name password balanceA balanceB [url=U | refuse=N | drop=S]. */
    static final class User {
        String name, password, url;
        int balanceA, balanceB, refuse, dropAfter;
        boolean dropped;
    }

    /** Milliseconds between table messages (the client shows one table event per frame). */
    public int pace = 400;
    /** Milliseconds between moves of the server's players from table to table (0x50 updates). */
    public int lobbyPeriod = 8000;
    /** Milliseconds between keep-alives (0xF9); a client that has not answered the last one is dropped. */
    public int keepAlivePeriod = 20000;

    final Random random = new Random();
    final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    final List<TableInfo> tables = new ArrayList<TableInfo>();
    private final Map<String, User> users = new HashMap<String, User>();
    /** The table a player left and the one he sits at until he goes back. */
    private TableInfo[] moved;
    private final int port;
    private ServerSocket listener;
    ScheduledExecutorService timer;

    public GameServer(int port, File usersFile) throws IOException {
        this.port = port;
        for (String line : Files.readAllLines(usersFile.toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 4 || f[0].startsWith("#")) continue;
            User u = new User();
            u.name = f[0]; u.password = f[1];
            u.balanceA = Integer.parseInt(f[2]); u.balanceB = Integer.parseInt(f[3]);
            String option = f.length > 4 ? f[4] : "";
            if (option.startsWith("url=")) u.url = option.substring(4);
            if (option.startsWith("refuse=")) u.refuse = Integer.parseInt(option.substring(7));
            if (option.startsWith("drop=")) u.dropAfter = Integer.parseInt(option.substring(5));
            users.put(u.name, u);
        }
        // id, kind (1 = no limit, 0 = fixed limit), flag (play money, paid from balance A), name, blinds, seated, seats
        addTable(1, 1, true, "Ace", 5, 10, 3, 10);
        addTable(2, 1, true, "Birch", 25, 50, 6, 10);
        addTable(3, 0, true, "Cedar", 10, 20, 2, 5);
        addTable(4, 1, false, "Dune", 50, 100, 3, 5);
        addTable(5, 0, false, "Elm", 100, 200, 5, 5);
        addTable(6, 1, false, "Fern", 5, 10, 1, 2);
        addTable(7, 1, true, "Grove", 50, 100, 4, 10);
    }

    private void addTable(int id, int kind, boolean flag, String name, int sb, int bb, int seated, int max) {
        TableInfo t = new TableInfo();
        t.id = id; t.kind = kind; t.flag = flag; t.name = name;
        t.sb = sb; t.bb = bb; t.seated = seated; t.max = max;
        tables.add(t);
    }

    public void start() throws IOException {
        try {
            loadProgramClasses();
        } catch (ReflectiveOperationException e) {
            throw new IOException("program classes (Md5Hasher, StreamCipher, PokerGame) not on the class path", e);
        }
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        timer = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "server-timer");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::keepAlive, keepAlivePeriod, keepAlivePeriod, TimeUnit.MILLISECONDS);
        timer.scheduleAtFixedRate(this::moveOnePlayer, lobbyPeriod, lobbyPeriod, TimeUnit.MILLISECONDS);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    Session s = new Session(this, socket);
                    sessions.add(s);
                    Thread t = new Thread(s, "session");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // listener closed by stop()
            }
        }, "server-accept").start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void stop() {
        Session.closeQuietly(listener);
        timer.shutdownNow();
        for (Session s : sessions) s.close();
    }

    /** Cuts every connection with a reset, as a lost link would. */
    public void dropConnections() {
        for (Session s : sessions) s.drop();
    }

    User user(String name) {
        synchronized (users) {
            return users.get(name);
        }
    }

    /** Balance A pays for tables whose row flag is set, balance B for the others. */
    boolean debit(User u, boolean flagA, int amount) {
        synchronized (users) {
            int balance = flagA ? u.balanceA : u.balanceB;
            if (amount > balance) return false;
            credit(u, flagA, -amount);
            return true;
        }
    }

    void credit(User u, boolean flagA, int amount) {
        synchronized (users) {
            if (flagA) u.balanceA += amount;
            else u.balanceB += amount;
        }
    }

    synchronized TableInfo table(int id) {
        for (TableInfo t : tables) if (t.id == id) return t;
        return null;
    }

    /** Changes a row's seated count and tells every client whose open lobby list shows the row. */
    synchronized void changeSeated(TableInfo t, int delta) {
        int before = t.seated;
        t.seated += delta;
        for (Session s : sessions) s.lobbyChanged(t, before);
    }

    synchronized void changeViewers(TableInfo t, int delta) {
        t.viewers += delta;
    }

    synchronized void recordHand(TableInfo t, boolean flop, int pot) {
        t.hands++;
        if (flop) t.flops++;
        t.potSum += pot;
    }

    /**
     * One of the server's players leaves a table nobody watches and sits at another, and in the next
     * period goes back, so no table strays more than one player from its start: the full table stays
     * full, and a table left empty drops out of the lobby until the player comes back.
     */
    private synchronized void moveOnePlayer() {
        if (moved != null) {
            if (moved[0].viewers > 0 || moved[1].viewers > 0) return;
            changeSeated(moved[1], -1);
            changeSeated(moved[0], 1);
            moved = null;
            return;
        }
        List<TableInfo> from = new ArrayList<TableInfo>(), to = new ArrayList<TableInfo>();
        for (TableInfo t : tables) {
            if (t.viewers > 0) continue;
            if (t.seated > 0 && t.seated < t.max) from.add(t);
            if (t.seated < t.max - 1) to.add(t);
        }
        if (from.isEmpty()) return;
        TableInfo src = from.get(random.nextInt(from.size()));
        to.remove(src);
        if (to.isEmpty()) return;
        moved = new TableInfo[] {src, to.get(random.nextInt(to.size()))};
        changeSeated(moved[0], -1);
        changeSeated(moved[1], 1);
    }

    private void keepAlive() {
        for (Session s : sessions) s.keepAlive();
    }

    // The program's classes sit in the default package, which a named package cannot import.
    private static Method digest, hmac, process, evaluate;
    private static Class<?> cipherClass;

    static synchronized void loadProgramClasses() throws ReflectiveOperationException {
        if (cipherClass != null) return;
        Class<?> hasher = Class.forName("Md5Hasher");
        digest = hasher.getMethod("digest", byte[].class, byte[].class, int.class);
        hmac = hasher.getMethod("hmacDigest", byte[].class, byte[].class, byte[].class, int.class);
        cipherClass = Class.forName("StreamCipher");
        process = cipherClass.getMethod("process", byte.class);
        evaluate = Class.forName("PokerGame", false, hasher.getClassLoader()).getMethod("evaluateHand", int[].class, int[].class, int.class);
    }

    /** K = HMAC-MD5(MD5(P), clientNonce) || HMAC-MD5(MD5(P), serverNonce), as ServerConnection derives it. */
    static byte[] sessionKey(String password, byte[] clientNonce, byte[] serverNonce) throws ReflectiveOperationException {
        byte[] p = new byte[password.length()];
        for (int i = 0; i < p.length; i++) p[i] = (byte) password.charAt(i);
        Object hasher = digest.getDeclaringClass().getConstructor().newInstance();
        byte[] md5 = new byte[32], key = new byte[32];
        digest.invoke(hasher, p, md5, 0);
        hmac.invoke(hasher, md5, clientNonce, key, 0);
        hmac.invoke(hasher, md5, serverNonce, key, 16);
        return key;
    }

    static Object cipher(boolean encrypt, byte[] key, byte[] iv) throws ReflectiveOperationException {
        return cipherClass.getConstructor(boolean.class, byte[].class, byte[].class).newInstance(encrypt, key, iv);
    }

    static byte process(Object cipher, byte b) {
        try {
            return (Byte) process.invoke(cipher, b);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The program's own ranking of two hole cards and five board cards. */
    static int evaluate(int[] hole, int[] board) {
        try {
            return (Integer) evaluate.invoke(null, hole, board, 5);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 5312,
                new File(args.length > 1 ? args[1] : "stubs/server/users.txt"));
        server.start();
        System.out.println("Game server stand-in on 127.0.0.1:" + server.getPort() + " (console: drop, quit)");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.trim().equals("drop")) server.dropConnections();
            if (line.trim().equals("quit")) {
                server.stop();
                return;
            }
        }
    }
}
