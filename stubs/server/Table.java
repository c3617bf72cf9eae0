/*
 * A table of the game-server stand-in (see GameServer), opened for one client: Texas hold'em with a
 * shuffled deck, where the server's own players check or call and the user acts on the client's
 * prompts. Stacks, bets, side pots and awards follow from the actions; hands are ranked by the
 * program's PokerGame.evaluateHand. Runs after the client's first ping from the table screen.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

final class Table implements Runnable {

    private static final String[] NAMES = {"Alma", "Boris", "Chen", "Dana", "Emil", "Fay", "Gus", "Hana",
            "Ivo", "Jade", "Kurt", "Lena", "Milo", "Nora"};
    private static final int FOLD = 0x04, CALL = 0x01, RAISE = 0x02;

    private final GameServer server;
    private final Session session;
    final GameServer.TableInfo info;
    private final int sb, bb, minBuyIn, maxBuyIn;
    private final String[] names = new String[10];
    private final int[] stack = new int[10], bet = new int[10], paid = new int[10], board = new int[5];
    private final boolean[] active = new boolean[10], inHand = new boolean[10], folded = new boolean[10];
    private final int[][] hole = new int[10][2];
    private int dealer = -1, handNo, boardCount, currentBet, lastRaise, raises;
    private int hero = -1, awaiting, reply, replyAmount;
    private boolean heroWantsIn, autoPost = true, leaving, running, started, stopped;

    /** Thrown out of a pause once the table is stopped, to unwind the hand. */
    private static final class Stopped extends RuntimeException {
    }

    Table(GameServer server, Session session, GameServer.TableInfo info) {
        this.server = server;
        this.session = session;
        this.info = info;
        sb = info.sb;
        bb = info.bb;
        minBuyIn = 20 * bb;
        maxBuyIn = info.kind == 1 ? 100 * bb : -1;
        List<Integer> seats = new ArrayList<Integer>();
        for (int i = 0; i < info.max; i++) seats.add(i * 10 / info.max);
        Collections.shuffle(seats, server.random);
        synchronized (server) {
            server.changeViewers(info, 1);
            for (int i = 0; i < info.seated && i < seats.size(); i++) seatPlayer(seats.get(i));
        }
        dealer = next(-1, true);
    }

    private void seatPlayer(int s) {
        List<String> free = new ArrayList<String>(Arrays.asList(NAMES));
        free.removeAll(Arrays.asList(names));
        names[s] = free.get(server.random.nextInt(free.size()));
        int top = maxBuyIn == -1 ? 50 * bb : maxBuyIn;
        stack[s] = (minBuyIn + server.random.nextInt(top - minBuyIn + 1)) / sb * sb;
        active[s] = true;
    }

    /** The 0x66 body after the status byte, in GameState.load's order; no hand runs yet. */
    synchronized Session.Packet snapshot(Session.Packet p) {
        p.s(session.name).s(Integer.toString(handNo)).i(bb).i(minBuyIn).i(maxBuyIn).i(sb).b(dealer).b(0).i(0);
        for (int s = 0; s < 10; s++) {
            if (names[s] == null) p.b(0);
            else p.b(active[s] ? 1 : 2).s(names[s]).i(stack[s]).i(0);
        }
        return p.b(0);
    }

    synchronized void start() {
        if (started) return;
        started = running = true;
        Thread t = new Thread(this, "table-" + info.id);
        t.setDaemon(true);
        t.start();
    }

    /** Ends the table: the user's chips go back to the balance they came from. */
    synchronized void stop() {
        running = false;
        notifyAll();
        if (stopped) return;
        stopped = true;
        releaseHero();
        server.changeViewers(info, -1);
    }

    private void releaseHero() {
        if (hero < 0) return;
        server.credit(session.user, info.flag, stack[hero]);
        names[hero] = null;
        stack[hero] = 0;
        active[hero] = false;
        hero = -1;
        server.changeSeated(info, -1);
    }

    // ---- requests from the client (session thread) ----

    synchronized void requestSeat(int s) {
        int seated = 0;
        for (String n : names) if (n != null) seated++;
        boolean ok = hero < 0 && s >= 0 && s < 10 && names[s] == null && seated < info.max;
        if (ok) {
            hero = s;
            names[s] = session.name;
            stack[s] = 0;
            server.changeSeated(info, 1);
        }
        session.send(new Session.Packet(0xF1).b(ok ? 0 : 1).l(minBuyIn).l(maxBuyIn));
    }

    synchronized void buyIn(long amount) {
        boolean ok = hero >= 0 && stack[hero] == 0 && amount >= minBuyIn && (maxBuyIn == -1 || amount <= maxBuyIn)
                && server.debit(session.user, info.flag, (int) amount);
        if (ok) {
            stack[hero] = (int) amount;
            heroWantsIn = true;
            session.send(new Session.Packet(0xF0));
        } else {
            session.send(new Session.Packet(0xCE).i(info.flag ? session.user.balanceA : session.user.balanceB));
        }
    }

    synchronized void leave() {
        leaving = true;
        notifyAll();
    }

    synchronized void setAutoPost(boolean on) {
        autoPost = on;
    }

    synchronized void sitIn() {
        if (hero >= 0 && stack[hero] > 0) heroWantsIn = true;
    }

    /** An action (0x01, 0x04, 0x02 amount) counts only while a prompt waits for it. */
    synchronized void reply(int op, int amount) {
        if (awaiting == 0 || (awaiting == 0x4B && op == CALL)) return;
        reply = op;
        replyAmount = amount;
        notifyAll();
    }

    // ---- the table thread ----

    public void run() {
        synchronized (this) {
            try {
                while (running) {
                    if (leaving && hero >= 0) leaveNow();
                    if (countReady() < 2) pause(2);
                    else {
                        playHand();
                        pause(5);
                    }
                }
            } catch (Stopped e) {
                // stopped by the session
            }
        }
    }

    private void pause(int paces) {
        long end = System.currentTimeMillis() + (long) paces * server.pace;
        for (long left; running && (left = end - System.currentTimeMillis()) > 0; ) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                running = false;
            }
        }
        if (!running) throw new Stopped();
    }

    private void emit(Session.Packet p) {
        session.send(p);
        pause(1);
    }

    private void emit(int op, int seat) {
        emit(new Session.Packet(op).b(seat));
    }

    private void leaveNow() {
        emit(0x42, hero);
        releaseHero();
        running = false;
    }

    private int countReady() {
        int n = 0;
        for (int s = 0; s < 10; s++) {
            if (names[s] != null && stack[s] > 0 && (active[s] || s == hero && heroWantsIn)) n++;
        }
        return n;
    }

    /** The next seat after s that is in the hand (or, with seated, just occupied). */
    private int next(int s, boolean seated) {
        for (int i = 1; i <= 10; i++) {
            int t = (s + i + 10) % 10;
            if (seated ? names[t] != null : inHand[t]) return t;
        }
        return -1;
    }

    private boolean contender(int s) {
        return inHand[s] && !folded[s];
    }

    private boolean canAct(int s) {
        return contender(s) && stack[s] > 0;
    }

    private int count(boolean acting) {
        int n = 0;
        for (int s = 0; s < 10; s++) if (acting ? canAct(s) : contender(s)) n++;
        return n;
    }

    private void put(int s, int amount) {
        stack[s] -= amount;
        bet[s] += amount;
        paid[s] += amount;
    }

    private void playHand() {
        boolean entering = hero >= 0 && heroWantsIn && stack[hero] > 0 && !active[hero];
        if (entering) {
            active[hero] = true;
            emit(0x38, hero);
        }
        Arrays.fill(paid, 0);
        Arrays.fill(bet, 0);
        Arrays.fill(folded, false);
        boardCount = 0;
        for (int s = 0; s < 10; s++) inHand[s] = names[s] != null && active[s] && stack[s] > 0;
        handNo++;
        emit(new Session.Packet(0x3A).s(Integer.toString(handNo)));
        dealer = next(dealer, false);
        emit(0x39, dealer);
        emit(new Session.Packet(0x3B));
        int smallSeat = count(false) == 2 ? dealer : next(dealer, false), bigSeat = next(smallSeat, false);
        postBlind(smallSeat, sb);
        postBlind(bigSeat, bb);
        // a player who sits in posts the big blind in his first hand wherever he sits
        if (entering && hero != smallSeat && hero != bigSeat) postBlind(hero, bb);
        if (count(false) > 1) {
            emit(new Session.Packet(0x3B));
            deal();
            currentBet = bb;
            lastRaise = bb;
            raises = 1;
            bettingRound(next(bigSeat, false), 2);
            for (int street = 3; street <= 5 && count(false) > 1; street++) {
                collect();
                emit(new Session.Packet(0x3B));
                Session.Packet cards = new Session.Packet(0x3E).b(street == 3 ? 3 : 1);
                for (int end = street == 3 ? 3 : boardCount + 1; boardCount < end; boardCount++) {
                    cards.b(board[boardCount]).b(-1);
                }
                emit(cards);
                currentBet = 0;
                lastRaise = bb;
                raises = 0;
                if (count(true) > 1) bettingRound(next(dealer, false), street);
            }
        }
        finish();
    }

    /** Posts a blind; the user is asked (0x4B) unless automatic posting is on, and a refusal sits out. */
    private void postBlind(int s, int amount) {
        if (s == hero && !autoPost && ask(0x4B, new Session.Packet(0x4B).i(amount).b(s), 25000) != RAISE) {
            inHand[s] = false;
            active[s] = false;
            heroWantsIn = false;
            emit(0x52, s);
            return;
        }
        amount = Math.min(amount, stack[s]);
        put(s, amount);
        emit(new Session.Packet(0x3C).i(amount).b(s));
    }

    private void deal() {
        List<Integer> deck = new ArrayList<Integer>();
        for (int c = 0; c < 52; c++) deck.add(c);
        Collections.shuffle(deck, server.random);
        int top = 0, mask = 0;
        for (int round = 0; round < 2; round++) {
            for (int s = next(dealer, false), i = 0; i < count(false); s = next(s, false), i++) {
                hole[s][round] = deck.get(top++);
                mask |= 1 << s;
            }
        }
        for (int i = 0; i < 5; i++) board[i] = deck.get(top++);
        Session.Packet p = new Session.Packet(0x53).sh(mask);
        if (hero >= 0 && inHand[hero]) p.b(hole[hero][0]).b(hole[hero][1]);
        emit(p);
    }

    private void bettingRound(int s, int street) {
        boolean[] acted = new boolean[10];
        for (int guard = 0; guard < 1000; guard++, s = (s + 1) % 10) {
            boolean open = false;
            for (int t = 0; t < 10; t++) open |= canAct(t) && (!acted[t] || bet[t] < currentBet);
            if (count(false) < 2 || !open) return;
            if (!canAct(s) || acted[s] && bet[s] >= currentBet) continue;
            if (bet[s] >= currentBet && count(true) == 1) return;
            act(s, street);
            acted[s] = true;
        }
    }

    /**
     * One turn: the user answers the 0x40 prompt (amount to call, least raise) and folds once he asked
     * to leave; the server's own players check or call.
     */
    private void act(int s, int street) {
        int toCall = Math.min(currentBet - bet[s], stack[s]), minRaise = 0;
        if (count(true) > 1 && toCall < stack[s]) {
            if (info.kind == 1) minRaise = Math.max(currentBet + lastRaise, bb) - bet[s];
            else if (raises < 4) minRaise = currentBet + (street <= 3 ? bb : 2 * bb) - bet[s];
        }
        int action = CALL, amount = 0;
        if (s == hero) {
            action = leaving ? FOLD : ask(0x40, new Session.Packet(0x40).i(toCall).i(minRaise), 25000);
            amount = replyAmount;
            if (action == 0) action = toCall == 0 && !leaving ? CALL : FOLD;
            if (action == RAISE && minRaise == 0) action = CALL;
        }
        if (action == FOLD) {
            folded[s] = true;
            emit(0x47, s);
        } else if (action == RAISE) {
            if (info.kind == 0 || amount < minRaise) amount = minRaise;
            amount = Math.min(amount, stack[s]);
            put(s, amount);
            if (bet[s] > currentBet) {
                lastRaise = Math.max(lastRaise, bet[s] - currentBet);
                currentBet = bet[s];
                raises++;
            }
            emit(new Session.Packet(0x3C).i(amount).b(s));
        } else if (toCall == 0) {
            emit(0x46, s);
        } else {
            put(s, toCall);
            emit(new Session.Packet(0x44).b(s).z(false));
        }
    }

    /** Sends a prompt to the user and waits for the answer; 0 when none came in time or he is leaving. */
    private int ask(int kind, Session.Packet prompt, long timeout) {
        awaiting = kind;
        reply = 0;
        session.send(prompt);
        long end = System.currentTimeMillis() + timeout;
        for (long left; running && reply == 0 && !leaving && (left = end - System.currentTimeMillis()) > 0; ) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                running = false;
            }
        }
        awaiting = 0;
        if (!running) throw new Stopped();
        return reply;
    }

    /** Bets go to the pot (0x41 carries the pot). */
    private void collect() {
        int pot = 0;
        for (int s = 0; s < 10; s++) pot += paid[s];
        Arrays.fill(bet, 0);
        emit(new Session.Packet(0x41).i(pot));
        pause(2);
    }

    /** Showdown and awards: one pot per all-in level, each to the best hand among those who paid it. */
    private void finish() {
        collect();
        boolean showdown = count(false) > 1;
        int[] score = new int[10];
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 1; i <= 10; i++) if (contender((dealer + i) % 10)) order.add((dealer + i) % 10);
        if (showdown) {
            Session.Packet cards = new Session.Packet(0x3E).b(2 * order.size());
            for (int round = 0; round < 2; round++) for (int s : order) cards.b(hole[s][round]).b(s);
            emit(cards);
            for (int s : order) score[s] = GameServer.evaluate(hole[s], board);
        }
        TreeSet<Integer> levelSet = new TreeSet<Integer>();
        for (int s : order) levelSet.add(paid[s]);
        Integer[] levels = levelSet.toArray(new Integer[0]);
        int total = 0, prev = 0;
        Session.Packet awards = new Session.Packet(0x43);
        List<int[]> entries = new ArrayList<int[]>();
        for (int k = 0; k < levels.length; k++) {
            int level = levels[k], amount = 0;
            for (int s = 0; s < 10; s++) {
                amount += Math.max(0, Math.min(paid[s], level) - prev);
                if (k == levels.length - 1) amount += Math.max(0, paid[s] - level);
            }
            List<Integer> winners = new ArrayList<Integer>();
            for (int s : order) {
                if (paid[s] < level) continue;
                if (!winners.isEmpty() && score[s] > score[winners.get(0)]) winners.clear();
                if (winners.isEmpty() || score[s] == score[winners.get(0)]) winners.add(s);
            }
            for (int w = 0; w < winners.size(); w++) {
                int share = amount / winners.size() + (w == 0 ? amount % winners.size() : 0), s = winners.get(w);
                stack[s] += share;
                entries.add(new int[] {share, s, showdown ? score[s] >> 20 : -1});
            }
            total += amount;
            prev = level;
        }
        awards.b(entries.size());
        for (int[] e : entries) awards.i(e[0]).b(e[1]).b(e[2]);
        emit(awards);
        server.recordHand(info, boardCount >= 3, total);
        pause(8);
        for (int s = 0; s < 10; s++) {
            if (names[s] == null || stack[s] > 0 || !active[s]) continue;
            if (s == hero) {
                active[s] = false;
                heroWantsIn = false;
                emit(0x52, s);
            } else {
                emit(0x42, s);
                names[s] = null;
                seatPlayer(s);
                emit(new Session.Packet(0x4C).b(s).s(names[s]).i(0));
                emit(new Session.Packet(0x54).b(s).i(stack[s]));
                emit(0x38, s);
            }
        }
        if (leaving && hero >= 0) leaveNow();
    }
}
