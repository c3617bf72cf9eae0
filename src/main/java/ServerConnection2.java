/*
 * Network play for the poker game: incoming commands are decoded by readPacket into pooled event
 * objects that are queued with enqueue, and player actions are written back as a command byte plus
 * payload on the shared connection of PokerGameScreen. Every direct write takes the connection's
 * lock and wraps the connection in a DataOutputStream. update sends a timestamped ping every 15
 * seconds, and the echoed reply sets latency, which in turn shortens getTurnTime. The seat and
 * buy-in replies are turned into queued events with a result of 0 or 1.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ServerConnection2 extends PokerGame {

	/**
	 * latency is set only when a -102 packet echoes a ping timestamp. lastPingTime starts at 0, so
	 * the first update sends a ping at once.
	 */
	private long latency, lastPingTime = 0L;	
	
	public final void update() {
		super.update();
		
		final long now = System.currentTimeMillis();
		// send a timestamped ping at most every 15 seconds
		if (now - lastPingTime > 15000L) {
			// Holding the connection lock keeps the command byte and its payload together, apart
			// from other writes that take the same lock.
			synchronized (PokerGameScreen.getInstance().connection.lock) {
				try {
					final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
					dos.writeByte(-101);
					dos.writeLong(now);
					dos.flush();
					// The timestamp advances only after a successful flush. After an IOException
					// the next update tries again instead of waiting 15 seconds.
					lastPingTime = now;
				} catch (final IOException e) {
				}
			}
		}
	}

	/**
	 * Returns true when cmd is handled here, and false without reading from dis otherwise. Each
	 * case must read exactly its fields in wire order, or the bytes that follow on the stream
	 * would be read at the wrong place.
	 */
	public final boolean readPacket(final int cmd, final DataInputStream dis) throws IOException {
		switch (cmd) {
		case 78:
			final PooledObject baseTotalEvent = PooledObject.obtain(21);
			baseTotalEvent.amount = dis.readShort();
			enqueue(baseTotalEvent);
			return true;
		case 79:
			enqueue(PooledObject.obtain(22));
			return true;
		case 63:
			final PooledObject logEvent = PooledObject.obtain(10);
			logEvent.text = dis.readUTF();
			enqueue(logEvent);
			return true;
		case 71:
			final PooledObject foldEvent = PooledObject.obtain(17);
			foldEvent.seat = dis.readByte();
			enqueue(foldEvent);
			return true;
		case 76:
			final PooledObject joinEvent = PooledObject.obtain(20);
			joinEvent.seat = dis.readByte();
			joinEvent.playerName = dis.readUTF();
			joinEvent.amount = dis.readInt();
			enqueue(joinEvent);
			return true;
		case 75:
			final PooledObject blindEvent = PooledObject.obtain(19);
			blindEvent.amount = dis.readInt();
			blindEvent.seat = dis.readByte();
			enqueue(blindEvent);
			return true;
		case 74:
			final PooledObject chatEvent = PooledObject.obtain(18);
			chatEvent.seat = dis.readByte();
			chatEvent.text = dis.readUTF();
			enqueue(chatEvent);
			return true;
		case 70:
			final PooledObject checkEvent = PooledObject.obtain(16);
			checkEvent.seat = dis.readByte();
			enqueue(checkEvent);
			return true;
		case 60:
			final PooledObject betEvent = PooledObject.obtain(8);
			betEvent.amount = dis.readInt();
			betEvent.seat = dis.readByte();
			enqueue(betEvent);
			return true;
		case 83:
			// statuses is a bitmask over seats 0 to 9. Two rounds walk the table starting left of
			// the dealer and queue one card event per set bit. For example, with dealer 8 and
			// seats 1 and 9 set, events go to seats 9, 1, 9, 1.
			final short statuses = dis.readShort();
			int[] holeCards = null;
			int seat = gameState.dealerSeat;
			for (int round = 0; round < 2; round++) {
				for (int step = 0; step < 10; step++) {
					seat = (seat + 1) % 10;
					if ((statuses & 1 << seat) != 0) {
						final PooledObject cardEvent = PooledObject.obtain(9);
						cardEvent.seat = (byte) seat;
						
						// The hero's two card bytes sit in the stream at the point of its first
						// turn, so they are read once. holeCards[round] then gives the first card
						// in round 0 and the second in round 1.
						if (seat == gameState.mySeat) {
							// the two bytes for the hero seat are read on its first match
							if (holeCards == null)
								holeCards = (new int[] {
									dis.readByte(), dis.readByte()
								});
							cardEvent.card = (byte) holeCards[round];
						} else {
							// Seats other than the hero carry -1 in place of a card value.
							cardEvent.card = (byte) -1;
						}
						
						enqueue(cardEvent);
					}
				}
			}
			return true;
		case 67:
			// awardCount is a signed byte, so a zero or negative count queues no award. Each award
			// is read as an int amount, then a seat byte, then a hand-rank byte.
			final byte awardCount = dis.readByte();
			for (int i = 0; i < awardCount; i++) {
				final PooledObject awardEvent = PooledObject.obtain(14);
				awardEvent.amount = dis.readInt();
				awardEvent.seat = dis.readByte();
				awardEvent.handRank = dis.readByte();
				enqueue(awardEvent);
			}
			return true;
		case 69:
			final PooledObject ignoredEvent = PooledObject.obtain(24);
			ignoredEvent.seat = dis.readByte();
			enqueue(ignoredEvent);
			return true;
		case 66:
			final PooledObject leaveEvent = PooledObject.obtain(13);
			leaveEvent.seat = dis.readByte();
			enqueue(leaveEvent);
			return true;
		case 64:
			final PooledObject promptEvent = PooledObject.obtain(11);
			promptEvent.callAmount = dis.readInt();
			promptEvent.minRaise = dis.readInt();
			enqueue(promptEvent);
			return true;
		case 84:
			final PooledObject stackEvent = PooledObject.obtain(25);
			stackEvent.seat = dis.readByte();
			stackEvent.amount = dis.readInt();
			enqueue(stackEvent);	
			return true;
		case 86:
			final PooledObject potChipsEvent = PooledObject.obtain(27);
			potChipsEvent.amount = dis.readInt();
			potChipsEvent.seat = dis.readByte();
			enqueue(potChipsEvent);
			return true;
		case 68:
			final PooledObject callEvent = PooledObject.obtain(15);
			callEvent.seat = dis.readByte();
			// The boolean is carried in amount: true becomes 0 and false becomes -1.
			if (dis.readBoolean()) {
				callEvent.amount = 0;
			} else {
				callEvent.amount = -1;
			}
			enqueue(callEvent);
			return true;
		case 82:
			final PooledObject sitOutEvent = PooledObject.obtain(23);
			sitOutEvent.seat = dis.readByte();
			enqueue(sitOutEvent);
			return true;
		case 85:
			enqueue(PooledObject.obtain(26));
			return true;
		case 87:
			enqueue(PooledObject.obtain(28));
			return true;
		case 62:
			// Each entry is two bytes, card then seat.
			final byte size = dis.readByte();
			byte firstSeat = 0;
			for (int i = 0; i < size; i++) {
				final PooledObject cardEvent = PooledObject.obtain(9);
				cardEvent.card = dis.readByte();
				cardEvent.seat = dis.readByte();
				enqueue(cardEvent);
				if(i == 0) {
					firstSeat = cardEvent.seat;
				} else if (i == 1) {
					// An extra message object is queued when the first two entries have different
					// seats. Single-entry lists never reach this branch.
					if(firstSeat != cardEvent.seat && size > 1) {
						final PooledObject messageEvent = PooledObject.obtain(29);
						messageEvent.text = (PokerGame.messages[106]).toString();
						enqueue(messageEvent);
					}
				}
			}
			return true;
		case 58:

			final PooledObject handEvent = PooledObject.obtain(6);
			// The hand number arrives as UTF text. Text that is not a number throws
			// NumberFormatException, which is not an IOException. It is recorded in the hand
			// history only when the player's own seat slot is enabled.
			handEvent.handNumber = Integer.parseInt(dis.readUTF());
			if(gameState.isSlotEnabled(gameState.mySeat)) {
				PokerGameScreen.getInstance().addHandHistory("" + handEvent.handNumber);
			}
			enqueue(handEvent);
			return true;
		case 59:
			enqueue(PooledObject.obtain(7));
			return true;
		case 57:
			final byte dealerSeat = dis.readByte();
			final PooledObject dealerEvent = PooledObject.obtain(5);
			dealerEvent.seat = dealerSeat;
			enqueue(dealerEvent);
			return true;
		case 56:
			final PooledObject activeEvent = PooledObject.obtain(4);
			activeEvent.seat = dis.readByte();
			enqueue(activeEvent);
			return true;
		case 65:
			final PooledObject potEvent = PooledObject.obtain(12);
			potEvent.amount = dis.readInt();
			enqueue(potEvent);
			return true;
		case -102:
			// latency is the round trip of the ping. For example, a ping stamped 1000 that is read
			// back at 1240 gives 240 ms.
			latency = System.currentTimeMillis() - dis.readLong();
			return true;
		}
		return false;
	}


	public final void onSeatReply(final int result, final long minBuyIn, final long maxBuyIn) {
		PooledObject event = PooledObject.obtain(1);
		// Any nonzero result is collapsed to 1.
		if (result == 0) {
			event.result = 0;
		} else {
			event.result = 1;
		}
		// Only the low 32 bits of each limit are kept.
		gameState.setMinBuyIn((int) minBuyIn);
		gameState.setMaxBuyIn((int) maxBuyIn);
		enqueue(event);
	}

	/**
	 * Same 0 or 1 collapse as onSeatReply. The granted amount travels with the event.
	 */
	public final void onBuyInReply(final int result, final int amount) {
		PooledObject event = PooledObject.obtain(2);
		if (result == 0) {
			event.result = 0;
		} else {
			event.result = 1;
		}
		event.amount = amount;
		enqueue(event);
	}

	public final boolean isOnline() {
		return true;
	}

	public final void markStarted(final boolean started) {
		super.markStarted(started);
		// Local state is updated through the superclass before the flag is sent to the server.
		PokerGameScreen.getInstance().connection.sendFlag(started);
	}


	public final long getTurnTime() {
		// The turn time is shortened by the measured round trip. With latency 240 it is 21760 ms,
		// and before any ping reply it is the full 22000 ms.
		return 22000L - latency;
	}


	public final void buyIn(final int amount) {
		PokerGameScreen.getInstance().connection.sendBuyIn(amount);
	}


	public final void takeSeat(final int seat) {
		PokerGameScreen.getInstance().connection.sendSeatRequest(seat);
	}

	public final void sitIn() {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				// Sitting in is a single command byte with no payload.
				dos.writeByte(5);
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}

	public final void sendChat(final String s) {
		PokerGameScreen.getInstance().connection.sendChat(s);
	}

	public final void bet(final int amount) {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				// Command 2 is followed by a four-byte amount.
				dos.writeByte(2);
				dos.writeInt(amount);
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}

	public final void foldOrCall(final int choice) {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				// choice 1 sends command 4 and choice 2 sends command 1. Any other choice writes
				// nothing but still flushes.
				switch (choice) {
				case 1:
					dos.writeByte(4);
					break;
				case 2:
					dos.writeByte(1);
				}
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}

	public final void clearTable() {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				// A single command byte, 104, with no payload.
				dos.writeByte(104);
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}

	public final void confirmPresence() {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				// A single command byte, 105, with no payload.
				dos.writeByte(105);
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}

	public final void setAutoBlinds(final boolean enabled) {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				dos.writeByte(8);
				// The flag follows command 8 as one boolean byte.
				dos.writeBoolean(enabled);
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}

	public final void answerPostBlind(final boolean enabled) {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				// The same layout as setAutoBlinds, but with command 7.
				dos.writeByte(7);
				dos.writeBoolean(enabled);
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}
}
