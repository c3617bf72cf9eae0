import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends outgoing messages as an opcode byte followed by fields on the shared connection stream.
 * Decodes incoming commands into pooled objects that are queued for the game to process.
 */
public final class ServerConnection2 extends PokerGame {

	private long latency, lastPingTime = 0L;	
	
	public final void update() {
		super.update();
		
		// Each ping carries its send time. The reply (-102) echoes it back so latency can be
		// measured without a clock shared with the server.
		final long now = System.currentTimeMillis();
		// send a timestamped ping at most every 15 seconds
		if (now - lastPingTime > 15000L) {
			// Every write holds the connection lock so that the bytes of one message never
			// interleave with another thread's message.
			synchronized (PokerGameScreen.getInstance().connection.lock) {
				try {
					final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
					dos.writeByte(-101);
					dos.writeLong(now);
					dos.flush();
					// This is set only after a successful flush, so a failed write is retried on
					// the next update instead of waiting another 15 seconds.
					lastPingTime = now;
				} catch (final IOException e) {
				}
			}
		}
	}

	/**
	 * Returns true when the command was recognised and its payload fully read, and false for any
	 * other command. Each case must read exactly the bytes its command carries, or every later
	 * command on the stream is misread.
	 */
	public final boolean readPacket(final int cmd, final DataInputStream dis) throws IOException {
		switch (cmd) {
		case 78:
			final PooledObject o = PooledObject.obtain(21);
			o.offsetA = dis.readShort();
			enqueue(o);
			return true;
		case 79:
			final PooledObject o2 = PooledObject.obtain(22);
			enqueue(o2);
			return true;
		case 63:
			final PooledObject o3 = PooledObject.obtain(10);
			o3.nameA = dis.readUTF();
			enqueue(o3);
			return true;
		case 71:
			final PooledObject o4 = PooledObject.obtain(17);
			o4.state = dis.readByte();
			enqueue(o4);
			return true;
		case 76:
			final PooledObject o5 = PooledObject.obtain(20);
			o5.state = dis.readByte();
			o5.nameB = dis.readUTF();
			o5.offsetA = dis.readInt();
			enqueue(o5);
			return true;
		case 75:
			final PooledObject o6 = PooledObject.obtain(19);
			o6.offsetA = dis.readInt();
			o6.state = dis.readByte();
			enqueue(o6);
			return true;
		case 74:
			final PooledObject o7 = PooledObject.obtain(18);
			o7.state = dis.readByte();
			o7.nameA = dis.readUTF();
			enqueue(o7);
			return true;
		case 70:
			final PooledObject o8 = PooledObject.obtain(16);
			o8.state = dis.readByte();
			enqueue(o8);
			return true;
		case 60:
			final PooledObject o10 = PooledObject.obtain(8);
			o10.offsetA = dis.readInt();
			o10.state = dis.readByte();
			enqueue(o10);
			return true;
		case 83:
			// Bit n of the mask marks seat n as dealt in. Two passes around the ten seats,
			// starting after the first seat, emit one object per dealt seat per card round.
			final short statuses = dis.readShort();
			int[] holeCards = null;
			int seat = gameState.dealerSeat;
			for (int round = 0; round < 2; round++) {
				for (int step = 0; step < 10; step++) {
					// Seats wrap modulo 10. For example, with a first seat of 8 the order is 9, 0,
					// 1, ..., 8.
					seat = (seat + 1) % 10;
					if ((statuses & 1 << seat) != 0) {
						final PooledObject seatObject = PooledObject.obtain(9);
						seatObject.state = (byte) seat;
						
						if (seat == gameState.mySeat) {
							// the two bytes for the hero seat are read on its first match
							if (holeCards == null)
								holeCards = (new int[] {
									dis.readByte(), dis.readByte()
								});
							// The first round uses the first byte and the second round the second.
							// Both bytes arrive once, before any later seat's data.
							seatObject.phase = (byte) holeCards[round];
						} else {
							// Other seats get -1 because their cards are not sent.
							seatObject.phase = (byte) -1;
						}
						
						enqueue(seatObject);
					}
				}
			}
			return true;
		case 67:
			// A count of zero or below emits nothing. Each entry is a 4-byte int followed by two
			// bytes.
			final byte cards = dis.readByte();
			for (int i = 0; i < cards; i++) {
				final PooledObject object = PooledObject.obtain(14);
				object.offsetA = dis.readInt();
				object.state = dis.readByte();
				object.level = dis.readByte();
				enqueue(object);
			}
			return true;
		case 69:
			final PooledObject o18 = PooledObject.obtain(24);
			o18.state = dis.readByte();
			enqueue(o18);
			return true;
		case 66:
			final PooledObject o19 = PooledObject.obtain(13);
			o19.state = dis.readByte();
			enqueue(o19);
			return true;
		case 64:
			final PooledObject o20 = PooledObject.obtain(11);
			o20.offsetC = dis.readInt();
			o20.count = dis.readInt();
			enqueue(o20);
			return true;
		case 84:
			final PooledObject o21 = PooledObject.obtain(25);
			o21.state = dis.readByte();
			o21.offsetA = dis.readInt();
			enqueue(o21);	
			return true;
		case 86:
			final PooledObject o22 = PooledObject.obtain(27);
			o22.offsetA = dis.readInt();
			o22.state = dis.readByte();
			enqueue(o22);
			return true;
		case 68:
			final PooledObject o23 = PooledObject.obtain(15);
			o23.state = dis.readByte();
			// The boolean is mapped to 0 for true and -1 for false.
			if (dis.readBoolean()) {
				o23.offsetA = 0;
			} else {
				o23.offsetA = -1;
			}
			enqueue(o23);
			return true;
		case 82:
			final PooledObject o24 = PooledObject.obtain(23);
			o24.state = dis.readByte();
			enqueue(o24);
			return true;
		case 85:
			final PooledObject o25 = PooledObject.obtain(26);
			enqueue(o25);
			return true;
		case 87:
			final PooledObject o26 = PooledObject.obtain(28);
			enqueue(o26);
			return true;
		case 62:
			// Each entry is two bytes, phase then state.
			final byte size = dis.readByte();
			byte stuff = 0;
			for (int i = 0; i < size; i++) {
				final PooledObject object = PooledObject.obtain(9);
				object.phase = dis.readByte();
				object.state = dis.readByte();
				enqueue(object);
				if(i == 0) {
					stuff = object.state;
				} else if (i == 1) {
					// An extra message object is queued when the first two entries have different
					// states. Single-entry lists never reach this branch.
					if(stuff != object.state && size > 1) {
						final PooledObject object1 = PooledObject.obtain(29);
						object1.nameA = (PokerGame.messages[106]).toString();
						enqueue(object1);
					}
				}
			}
			return true;
		case 58:

			final PooledObject o44 = PooledObject.obtain(6);
			// The value arrives as text, so a non-numeric string throws NumberFormatException out
			// of this method.
			o44.offsetB = Integer.parseInt(dis.readUTF());
			if(gameState.isSlotEnabled(gameState.mySeat)) {
				PokerGameScreen.getInstance().addHandHistory("" + o44.offsetB);
			}
			enqueue(o44);
			return true;
		case 59:
			final PooledObject o11 = PooledObject.obtain(7);
			enqueue(o11);
			return true;
		case 57:
			final byte board = dis.readByte();
			final PooledObject o45 = PooledObject.obtain(5);
			o45.state = board;
			enqueue(o45);
			return true;
		case 56:
			final PooledObject o9 = PooledObject.obtain(4);
			o9.state = dis.readByte();
			enqueue(o9);
			return true;
		case 65:
			final PooledObject o46 = PooledObject.obtain(12);
			o46.offsetA = dis.readInt();
			enqueue(o46);
			return true;
		case -102:
			// Round-trip time is this client's clock minus the echoed send time of the ping.
			latency = System.currentTimeMillis() - dis.readLong();
			return true;
		}
		return false;
	}


	public final void sendPosition(final int b, final long arg1, final long arg2) {
		PooledObject o = PooledObject.obtain(1);
		if (b == 0) {
			o.mode = 0;
		} else {
			o.mode = 1;
		}
		// Only the low 32 bits of each coordinate are kept.
		gameState.setMinBuyIn((int) arg1);
		gameState.setMaxBuyIn((int) arg2);
		enqueue(o);
	}

	public final void sendStatus(final int b, final int arg) {
		PooledObject o = PooledObject.obtain(2);
		if (b == 0) {
			o.mode = 0;
		} else {
			o.mode = 1;
		}
		o.offsetA = arg;
		enqueue(o);
	}

	public final boolean isSeated() {
		return true;
	}

	public final void markStarted(final boolean seat) {
		super.markStarted(seat);
		PokerGameScreen.getInstance().connection.sendFlag(seat);
	}


	/**
	 * The 22-second allowance shrinks by the last measured round-trip time. For example, with 300
	 * ms latency it returns 21700.
	 */
	public final long getCallAmount() {
		return 22000L - latency;
	}


	public final void showSeatAmount(final int seat) {
		PokerGameScreen.getInstance().connection.sendTimestamp((long) seat);
	}


	public final void setLimit(final int u) {
		PokerGameScreen.getInstance().connection.sendCommand(u);
	}

	public final void refreshLayout() {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				dos.writeByte(5);
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}

	public final void showStatus(final String s) {
		PokerGameScreen.getInstance().connection.sendChat(s);
	}

	public final void showDealer(final int w) {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				dos.writeByte(2);
				dos.writeInt(w);
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}

	public final void highlightSeat(final int seat) {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				// Values other than 1 and 2 write no opcode, and the flush then sends nothing.
				switch (seat) {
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
				dos.writeByte(104);
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}

	public final void flashScreen() {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				dos.writeByte(105);
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}

	public final void setControlsEnabled(final boolean y) {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				dos.writeByte(8);
				dos.writeBoolean(y);
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}

	public final void setDealerButton(final boolean y) {
		synchronized (PokerGameScreen.getInstance().connection.lock) {
			try {
				final DataOutputStream dos = new DataOutputStream(PokerGameScreen.getInstance().connection);
				dos.writeByte(7);
				dos.writeBoolean(y);
				dos.flush();
			} catch (final IOException e) {
			}
		}
	}
}
