/*
 * One client connection of the game-server stand-in (see GameServer): the login handshake, then the
 * encrypted messages of the options form, the lobby and one table at a time.
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class Session implements Runnable {

    /** Login refusal sent for an unknown user or a wrong password. */
    static final int WRONG_PASSWORD = 1;

    /** A server message: opcode, then the payload written through the chainable helpers. */
    static final class Packet {
        final int op;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(bytes);

        Packet(int op) { this.op = op; }

        Packet b(int v) { bytes.write(v); return this; }
        Packet z(boolean v) { return b(v ? 1 : 0); }
        Packet sh(int v) { return b(v >> 8).b(v); }
        Packet i(int v) { return sh(v >> 16).sh(v); }
        Packet l(long v) { return i((int) (v >> 32)).i((int) v); }

        Packet s(String v) {
            try {
                data.writeUTF(v);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        /** [op][int size][payload]; 0xF9 alone carries no size. */
        byte[] frame() {
            byte[] payload = bytes.toByteArray();
            Packet f = new Packet(0).b(op);
            if (op != 0xF9) f.i(payload.length);
            f.bytes.write(payload, 0, payload.length);
            return f.bytes.toByteArray();
        }
    }

    final GameServer server;
    private final Socket socket;
    GameServer.User user;
    String name;
    private DataInputStream in;
    private OutputStream out;
    private Object encoder;
    private volatile boolean loggedIn, inLobby;
    private volatile long keepAliveSent;
    /** The search's filters (-1 any): filterA money (1 play money = row flag, 0 real), filterB limit (row kind). */
    private int filterA = -1, filterB = -1, seats = -1, low = -1, high = -1;
    private Table table;

    Session(GameServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try {
            if (login()) serve();
        } catch (Exception e) {
            // the client closed the socket (it has no "bye" message) or sent something unreadable
        } finally {
            close();
        }
    }

    private boolean login() throws IOException, ReflectiveOperationException {
        DataInputStream plain = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new BufferedOutputStream(socket.getOutputStream());
        if (plain.readByte() != (byte) 0xFB) return false;
        plain.readUTF(); // client id
        plain.readByte(); // client type
        plain.readInt(); // version
        name = plain.readUTF();
        byte[] clientNonce = new byte[16], serverNonce = new byte[16], iv = new byte[16];
        plain.readFully(clientNonce);
        server.random.nextBytes(serverNonce);
        server.random.nextBytes(iv);
        out.write(0xA1);
        out.write(0);
        out.write(serverNonce);
        out.write(iv);
        out.flush();
        if (plain.readByte() != (byte) 0xFA) return false;
        byte[] password = new byte[plain.readInt()];
        plain.readFully(password);
        user = server.user(name);
        byte[] key = GameServer.sessionKey(user == null ? "" : user.password, clientNonce, serverNonce);
        Object decoder = GameServer.cipher(false, key, iv);
        for (int i = 0; i < password.length; i++) password[i] = GameServer.process(decoder, password[i]);
        byte[] expected = new byte[user == null ? 0 : user.password.length()];
        for (int i = 0; i < expected.length; i++) expected[i] = (byte) user.password.charAt(i);
        int code = user == null || !Arrays.equals(password, expected) ? WRONG_PASSWORD : user.refuse;
        out.write(0xFE);
        if (code == 0 && user.url != null) {
            out.write(14);
            new DataOutputStream(out).writeUTF(user.url);
            out.flush();
            return false;
        }
        out.write(code);
        out.flush();
        if (code != 0) return false;
        encoder = GameServer.cipher(true, key, iv);
        in = new DataInputStream(new InputStream() {
            public int read() throws IOException {
                int b = plain.read();
                return b < 0 ? -1 : GameServer.process(decoder, (byte) b) & 0xFF;
            }
        });
        loggedIn = true;
        if (user.dropAfter > 0 && !user.dropped) {
            user.dropped = true;
            server.timer.schedule(this::drop, user.dropAfter, TimeUnit.SECONDS);
        }
        return true;
    }

    private void serve() throws IOException {
        while (true) {
            int op = in.readUnsignedByte();
            switch (op) {
                case 0xDF: // options form
                    sendOptions();
                    break;
                case 0x65: // lobby list with the form's filters: limit (1 no limit), seats, blinds, money (1 play)
                    filterB = in.readByte();
                    seats = in.readByte();
                    low = in.readInt();
                    high = in.readInt();
                    filterA = in.readByte();
                    if (table != null) table.stop();
                    table = null;
                    inLobby = true;
                    sendList();
                    break;
                case 0xF4: // join a table
                    int id = in.readInt();
                    in.readBoolean();
                    in.readBoolean();
                    inLobby = false;
                    GameServer.TableInfo info = server.table(id);
                    if (info == null) {
                        send(new Packet(0x66).b(1));
                        break;
                    }
                    if (table != null) table.stop();
                    table = new Table(server, this, info);
                    send(table.snapshot(new Packet(0x66).b(0)));
                    break;
                case 0x9B: // ping: echoed; the first one says the table is on screen
                    send(new Packet(0x9A).l(in.readLong()));
                    if (table != null) table.start();
                    break;
                case 0xF8: // answer to the keep-alive
                    if (in.readLong() == keepAliveSent) keepAliveSent = 0;
                    break;
                case 0x9C: // a chat phrase: the client shows it at once; the server relays it (0x4A) to the
                    in.readUTF(); // other players at the table, and the stand-in seats no other client
                    break;
                case 0x67:
                    int seat = in.readByte();
                    if (table != null) table.requestSeat(seat);
                    break;
                case 0xE0:
                    long amount = in.readLong();
                    if (table != null) table.buyIn(amount);
                    break;
                case 0xF1: // leave the table
                    in.readBoolean();
                    if (table != null) table.leave();
                    break;
                case 0x08:
                    boolean autoPost = in.readBoolean();
                    if (table != null) table.setAutoPost(autoPost);
                    break;
                case 0x05: // back from sitting out
                    if (table != null) table.sitIn();
                    break;
                case 0x01: // check / call
                case 0x04: // fold / decline the blind
                case 0x02: // bet, raise or post the blind
                    int value = op == 0x02 ? in.readInt() : 0;
                    if (table != null) table.reply(op, value);
                    break;
                case 0x07: // answers to prompts this stand-in never sends
                    in.readBoolean();
                    break;
                case 0x68:
                case 0x69:
                    break;
                default:
                    throw new IOException("unknown opcode " + op);
            }
        }
    }

    private void sendOptions() {
        List<int[]> levels = new ArrayList<int[]>();
        synchronized (server) {
            for (GameServer.TableInfo t : server.tables) {
                // bits 8/4: money play/real; bits 1/2: no limit/limit (the form offers a level when all chosen bits are set)
                int flags = (t.flag ? 8 : 4) | (t.kind == 1 ? 1 : 2);
                int[] level = null;
                for (int[] l : levels) if (l[0] == t.sb && l[1] == t.bb) level = l;
                if (level == null) levels.add(level = new int[] {t.sb, t.bb, 0});
                level[2] |= flags;
            }
        }
        levels.sort((x, y) -> x[1] - y[1]);
        Packet p = new Packet(0xEF).i(user.balanceA).i(user.balanceB).b(0).b(levels.size());
        for (int[] l : levels) p.i(l[0]).i(l[1]).b(l[2]);
        send(p);
    }

    private boolean matches(GameServer.TableInfo t) {
        return (filterA == -1 || t.flag == (filterA == 1)) && (filterB == -1 || t.kind == filterB)
                && (seats == -1 || t.max == seats) && (low == -1 || t.sb == low) && (high == -1 || t.bb == high);
    }

    private static Packet row(Packet p, GameServer.TableInfo t) {
        return p.i(t.id).b(t.kind).z(t.flag).s(t.name).i(t.sb).i(t.bb).b(t.seated).b(t.max).i(t.hands)
                .i(t.hands == 0 ? 0 : t.flops * 100 / t.hands).l(t.hands == 0 ? 0 : t.potSum / t.hands);
    }

    private void sendList() {
        List<GameServer.TableInfo> rows = new ArrayList<GameServer.TableInfo>();
        synchronized (server) {
            for (GameServer.TableInfo t : server.tables) if (t.seated > 0 && matches(t)) rows.add(t);
            Packet p = new Packet(0xF7).sh(rows.size());
            for (GameServer.TableInfo t : rows) row(p, t);
            send(p);
        }
    }

    /** Called under the server lock after t.seated changed from before. */
    void lobbyChanged(GameServer.TableInfo t, int before) {
        if (!inLobby || !matches(t)) return;
        Packet p = new Packet(0x50);
        if (t.seated == 0) p.b(1).i(t.id).b(0).b(0);
        else if (before == 0) row(p.b(0).b(0).b(1), t);
        else p.b(0).b(1).i(t.id).b(t.seated).b(0);
        send(p);
    }

    /** A keep-alive is due every period: a client that has not echoed the previous one is dropped. */
    void keepAlive() {
        if (!loggedIn) return;
        if (keepAliveSent != 0) {
            drop();
            return;
        }
        keepAliveSent = System.currentTimeMillis();
        send(new Packet(0xF9).l(keepAliveSent));
    }

    /** Encrypts and writes one message; a failed write ends the connection. */
    synchronized void send(Packet p) {
        if (!loggedIn) return;
        byte[] frame = p.frame();
        for (int i = 0; i < frame.length; i++) frame[i] = GameServer.process(encoder, frame[i]);
        try {
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            loggedIn = false; // the reading thread then ends and closes the session
            closeQuietly(socket);
        }
    }

    void drop() {
        try {
            socket.setSoLinger(true, 0);
        } catch (IOException e) {
        }
        close();
    }

    void close() {
        loggedIn = false;
        inLobby = false;
        Table t = table;
        if (t != null) t.stop();
        closeQuietly(socket);
        server.sessions.remove(this);
    }

    static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
