/*
 * Holds a ten-slot table. Each slot has a name, a remaining amount, a value put in this round, an
 * active flag and two cards; the table also keeps five board cards, a running total and
 * minimum and maximum buy-ins. load and save use the same binary layout, stored through
 * PokerGameScreen.saveRecord under "GAMESTATE", and load also stores the nickname under
 * "NICKNAME". The move methods walk selectedSlot over free slots, treating 0 to 4 and 5 to 9 as
 * two facing halves. placeBet, fillSlot and consumeScore move amounts between remaining,
 * values and the total, while findNextSlot uses lastSlot, slotTouched and phase to choose the next
 * slot.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameState
{
	public int mySeat;
	public int dealerSeat;
	/**
	 * Copy of the two cards of the nickname's own slot, kept up to date by addCard and cleared by
	 * resetCards; -2 means empty.
	 */
	public int[] myCards;
	public int lastSlot;
	/**
	 * Cards not tied to any slot; -2 marks a free position.
	 */
	public int[] boardCards;
	public int bigBlindSeat;
	public int selectedSlot;
	/**
	 * Slot with the highest value. Updates use a strict comparison, so a tie keeps the earlier
	 * slot.
	 */
	private int bestIndex;
	private int totalScore;
	public int baseTotal;
	public int phase;
	/**
	 * Slots acted on in the current phase; advancePhase clears them.
	 */
	private boolean[] slotTouched;
	public int blindStep;
	public int gameType;
	/**
	 * Number of occupied slots at which the table counts as full.
	 */
	private int requiredFilled;
	private StringBuffer[] slotNames;
	private StringBuffer[] slotNamesUpper;
	private StringBuffer nickname;
	private boolean[] slotActive;
	/**
	 * Amount each slot still holds; placeBet and fillSlot move it into slotValues.
	 */
	private int[] slotRemaining;
	/**
	 * Two cards per slot. -2 means empty, and -1 is a placeholder that addCard may overwrite with
	 * a real card.
	 */
	private int[][] slotCards;
	/**
	 * Amount each slot has put in this round; collectValues sweeps it into totalScore.
	 */
	private int[] slotValues;
	private boolean[] slotMarked;
	private int[] pendingScores;
	public int bankroll;
	public int bigBlind;
	public int minBuyIn;
	public int maxBuyIn;
	/**
	 * One-level undo values for setMinBuyIn and setMaxBuyIn, which restoreBuyIns puts back.
	 */
	private int savedMinBuyIn;
	private int savedMaxBuyIn;
	private int handNumber;

	/**
	 * Builds empty tables and then fills them from a saved stream; blindStep comes from the stream,
	 * not from a parameter.
	 */
	public GameState(DataInputStream stream, int points, int type, int required) throws IOException
	{
		mySeat = -1;
		dealerSeat = -1;
		myCards = new int[2];
		lastSlot = -1;
		boardCards = new int[5];
		bigBlindSeat = -1;
		slotNames = new StringBuffer[10];
		slotNamesUpper = new StringBuffer[10];
		slotActive = new boolean[10];
		slotRemaining = new int[10];
		slotCards = new int[10][2];
		slotValues = new int[10];
		slotMarked = new boolean[10];
		bestIndex = 0;
		totalScore = 0;
		baseTotal = 0;
		phase = 0;
		slotTouched = new boolean[10];
		gameType = -1;
		pendingScores = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		};
		bankroll = points;
		gameType = type;
		requiredFilled = required;
		load(stream);
	}

	/**
	 * Starts a fresh state with no slots occupied and all cards and board cards empty.
	 */
	public GameState(StringBuffer name, int points, int type, int required, int limitValue)
	{
		mySeat = -1;
		dealerSeat = -1;
		myCards = new int[2];
		lastSlot = -1;
		boardCards = new int[5];
		bigBlindSeat = -1;
		slotNames = new StringBuffer[10];
		slotNamesUpper = new StringBuffer[10];
		slotActive = new boolean[10];
		slotRemaining = new int[10];
		slotCards = new int[10][2];
		slotValues = new int[10];
		slotMarked = new boolean[10];
		bestIndex = 0;
		totalScore = 0;
		baseTotal = 0;
		phase = 0;
		slotTouched = new boolean[10];
		gameType = -1;
		pendingScores = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		};
		nickname = name;
		bankroll = points;
		gameType = type;
		requiredFilled = required;
		blindStep = limitValue;
		resetCards();
		clearBoard();
	}

	/**
	 * Reads fields in exactly the order save writes them. The hand number is stored as a decimal
	 * string, so a non-numeric one makes load throw NumberFormatException.
	 */
	public final void load(DataInputStream stream) throws IOException
	{
		nickname = new StringBuffer(stream.readUTF());
		handNumber = Integer.parseInt(stream.readUTF());
		bigBlind = stream.readInt();
		minBuyIn = stream.readInt();
		maxBuyIn = stream.readInt();
		blindStep = stream.readInt();
		dealerSeat = stream.readByte();
		phase = stream.readByte();
		totalScore = stream.readInt();
		savedMinBuyIn = minBuyIn;
		savedMaxBuyIn = maxBuyIn;
		for (int slot = 0; slot < 10; slot++)
		{
			byte flag;
			// 0 = empty slot, 1 = active player, anything else = inactive player
			if ((flag = stream.readByte()) != 0)
			{
				slotNames[slot] = new StringBuffer(12);
				slotNames[slot].append(stream.readUTF());
				slotNamesUpper[slot] = new StringBuffer(slotNames[slot].toString().toUpperCase());
				slotRemaining[slot] = stream.readInt();
				slotValues[slot] = stream.readInt();
				if (slotValues[slot] > slotValues[bestIndex])
				{
					bestIndex = slot;
				}
				slotActive[slot] = flag == 1;
				// The nickname's slot is found by comparing names; mySeat stays -1 if no
				// saved name matches.
				if (slotNames[slot].toString().equals(nickname.toString()))
				{
					mySeat = slot;
				}
			}
		}
		resetCards();
		clearBoard();
		// Each entry is a (card, slot) byte pair. Java evaluates arguments left to right, so the
		// first byte read is the card. Cards are replayed through addCard, so side order and
		// myCards are rebuilt the same way as during play.
		byte cardCount = stream.readByte();
		for (int i = 0; i < cardCount; i++)
		{
			addCard(stream.readByte(), stream.readByte());
		}
		// Starting from -1, selectNextSlot settles on the first free slot from 0 upward, or on -1
		// if the table is full.
		selectedSlot = -1;
		selectNextSlot();
		// A failure to store the nickname record is printed and ignored, and load still completes.
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(nickname.toString());
			PokerGameScreen.saveRecord("NICKNAME", bytes.toByteArray());
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Writes the layout load expects. First come the header values, then one flag byte per slot (0
	 * empty, 1 active, 2 inactive), followed by name, remaining and value for each occupied slot.
	 * Last come a count and the collected card pairs. Each pair takes two entries in the vector
	 * but is counted once, which matches the loop in load. IO errors are printed and nothing is
	 * stored.
	 */
	public final void save()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeUTF(nickname.toString());
			out.writeUTF(new StringBuffer().append("").append(handNumber).toString());
			out.writeInt(bigBlind);
			out.writeInt(minBuyIn);
			out.writeInt(maxBuyIn);
			out.writeInt(blindStep);
			out.writeByte(dealerSeat);
			out.writeByte(phase);
			out.writeInt(totalScore);
			// pairs of (card, slot); slot -1 marks a board card
			Vector cards = new Vector();
			int cardCount = 0;
			for (int slot = 0; slot < 10; slot++)
			{
				byte flag = 0;
				if (isSlotOccupied(slot))
				{
					if (isSlotEnabled(slot))
					{
						flag = 1;
					}
					else
					{
						flag = 2;
					}
				}
				out.writeByte(flag);
				if (flag != 0)
				{
					out.writeUTF(slotNames[slot].toString());
					out.writeInt(slotRemaining[slot]);
					out.writeInt(slotValues[slot]);
					for (int side = 0; side < 2; side++)
					{
						int card = 0;
						if ((card = getCard(slot, side)) != -2)
						{
							cards.addElement(new Integer(card));
							cards.addElement(new Integer(slot));
							cardCount++;
						}
					}
				}
			}
			for (int index = 0; index < 5; index++)
			{
				int card = 0;
				if ((card = getBoardCard(index)) != -2)
				{
					cards.addElement(new Integer(card));
					cards.addElement(new Integer(-1));
					cardCount++;
				}
			}
			// writeByte keeps only the low 8 bits, so each card, slot and the count must fit in a
			// signed byte to read back unchanged.
			out.writeByte(cardCount);
			for (int index = 0; index < cards.size(); index++)
			{
				out.writeByte(((Integer) cards.elementAt(index)).intValue());
			}
			PokerGameScreen.saveRecord("GAMESTATE", bytes.toByteArray());
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Steps forward to the next unoccupied slot, wrapping 9 to 0. For example, from 8 with 9 and 0
	 * occupied it lands on 1. A full table sets the selection to -1 instead.
	 */
	public final void selectNextSlot()
	{
		if (!isFull())
		{
			selectedSlot += 1;
			if (selectedSlot >= 10)
			{
				selectedSlot = 0;
			}
			while (isSlotOccupied(selectedSlot))
			{
				selectedSlot += 1;
				if (selectedSlot >= 10)
				{
					selectedSlot = 0;
				}
			}
			return;
		}
		selectedSlot = -1;
	}

	/**
	 * Mirror of selectNextSlot: steps backward, wrapping 0 to 9.
	 */
	public final void selectPrevSlot()
	{
		if (!isFull())
		{
			selectedSlot -= 1;
			if (selectedSlot < 0)
			{
				selectedSlot = 9;
			}
			while (isSlotOccupied(selectedSlot))
			{
				selectedSlot -= 1;
				if (selectedSlot < 0)
				{
					selectedSlot = 9;
				}
			}
			return;
		}
		selectedSlot = -1;
	}

	/**
	 * In slots 0 to 4, moving right means a higher index; in 5 to 9 it means a lower one, so the
	 * two halves run in opposite directions. Returns false only when the table is full.
	 */
	public final boolean moveRightHalf()
	{
		if (!isFull())
		{
			if (selectedSlot < 5)
			{
				selectNextSlot();
				return true;
			}
			if (selectedSlot >= 5)
			{
				selectPrevSlot();
				return true;
			}
			return false;
		}
		selectedSlot = -1;
		return false;
	}

	/**
	 * Opposite of moveRightHalf: a lower index in 0 to 4 and a higher one in 5 to 9.
	 */
	public final boolean moveLeftHalf()
	{
		if (!isFull())
		{
			if (selectedSlot < 5)
			{
				selectPrevSlot();
				return true;
			}
			if (selectedSlot > 4)
			{
				selectNextSlot();
				return true;
			}
			return false;
		}
		selectedSlot = -1;
		return false;
	}

	public final boolean moveUp()
	{
		if (!isFull())
		{
			// from slots 5..9 jump to the first free slot among 4..0
			switch (selectedSlot)
			{
				// Each case falls through to the next when its target is occupied. For example,
				// from 7 with slot 2 taken it tries 1 and then 0. If none is free, or the
				// selection is in 0 to 4, it returns false and the selection is unchanged.
				case 5 :
					if (!isSlotOccupied(4))
					{
						selectedSlot = 4;
						return true;
					}
				case 6 :
					if (!isSlotOccupied(3))
					{
						selectedSlot = 3;
						return true;
					}
				case 7 :
					if (!isSlotOccupied(2))
					{
						selectedSlot = 2;
						return true;
					}
				case 8 :
					if (!isSlotOccupied(1))
					{
						selectedSlot = 1;
						return true;
					}
				case 9 :
					if (!isSlotOccupied(0))
					{
						selectedSlot = 0;
						return true;
					}
				default :
					return false;
			}
		}
		selectedSlot = -1;
		return false;
	}

	public final boolean moveDown()
	{
		if (!isFull())
		{
			// from slots 0..4 jump to the first free slot among 9..5
			switch (selectedSlot)
			{
				// Same fall-through as moveUp; for example, from 2 it tries 7, then 6, then 5.
				case 0 :
					if (!isSlotOccupied(9))
					{
						selectedSlot = 9;
						return true;
					}
				case 1 :
					if (!isSlotOccupied(8))
					{
						selectedSlot = 8;
						return true;
					}
				case 2 :
					if (!isSlotOccupied(7))
					{
						selectedSlot = 7;
						return true;
					}
				case 3 :
					if (!isSlotOccupied(6))
					{
						selectedSlot = 6;
						return true;
					}
				case 4 :
					if (!isSlotOccupied(5))
					{
						selectedSlot = 5;
						return true;
					}
				default :
					return false;
			}
		}
		selectedSlot = -1;
		return false;
	}

	/**
	 * Full means exactly requiredFilled slots are occupied.
	 */
	public final boolean isFull()
	{
		int occupied;
		int slot;
		slot = occupied = 0;
		while (slot < 10)
		{
			if (isSlotOccupied(slot))
			{
				occupied++;
			}
			slot++;
		}
		if (occupied == requiredFilled)
		{
			return true;
		}
		return false;
	}

	public final boolean isClassicMode()
	{
		if (gameType == 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * The slot holds the nickname StringBuffer object itself, so later changes to nickname also
	 * show in slotNames.
	 */
	public final void setNameSlot(int slot)
	{
		mySeat = slot;
		slotNames[slot] = nickname;
		slotNamesUpper[slot] = new StringBuffer(nickname.toString().toUpperCase());
	}

	/**
	 * Moves amount from the bankroll into the nickname's own slot. mySeat
	 * must already be set, since -1 would be out of bounds.
	 */
	public final void buyIn(int amount)
	{
		slotRemaining[mySeat] += amount;
		bankroll -= amount;
	}

	public final void setActive(int slot, boolean active)
	{
		slotActive[slot] = active;
	}

	/**
	 * True when fewer than two slots are active, for example when one active slot is left.
	 */
	public final boolean isSettled()
	{
		int activeCount = 0;
		for (int slot = 0; slot < 10; slot++)
		{
			if (slotActive[slot])
			{
				activeCount++;
			}
		}
		if (activeCount < 2)
		{
			return true;
		}
		return false;
	}

	/**
	 * Clears cards, board cards, totals, phase and each slot's value, mark and pending score for a
	 * new round. Names, remaining amounts and active flags are kept.
	 */
	public final void startGame(int hand)
	{
		resetCards();
		clearBoard();
		handNumber = hand;
		totalScore = 0;
		baseTotal = 0;
		phase = 0;
		bestIndex = 0;
		for (int slot = 0; slot < 10; slot++)
		{
			slotValues[slot] = 0;
			slotMarked[slot] = false;
			pendingScores[slot] = 0;
		}
	}

	public final int getNetTotal()
	{
		return totalScore - baseTotal;
	}

	public final int getSlotValue(int slot)
	{
		return slotValues[slot];
	}

	public final int getTopValue()
	{
		return slotValues[bestIndex];
	}

	/**
	 * Keeps only one previous value. Starting from 3, setMinBuyIn(5) then setMinBuyIn(7) saves 5, so
	 * restoreBuyIns goes back to 5, not 3.
	 */
	public final void setMinBuyIn(int amount)
	{
		savedMinBuyIn = minBuyIn;
		minBuyIn = amount;
	}

	public final void setMaxBuyIn(int amount)
	{
		savedMaxBuyIn = maxBuyIn;
		maxBuyIn = amount;
	}

	public final void restoreBuyIns()
	{
		maxBuyIn = savedMaxBuyIn;
		minBuyIn = savedMinBuyIn;
	}

	/**
	 * A slot is occupied exactly when it has a name; clearSlot removes the name.
	 */
	public final boolean isSlotOccupied(int slot)
	{
		if (slotNames[slot] != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Accepts -1 and reports it as not enabled, so an unset slot index can be passed.
	 */
	public final boolean isSlotEnabled(int slot)
	{
		if (slot == -1)
		{
			return false;
		}
		return slotActive[slot];
	}

	public final StringBuffer getPlayerName(int slot)
	{
		return slotNames[slot];
	}

	public final StringBuffer getSlotNameUpper(int slot)
	{
		return slotNamesUpper[slot];
	}

	public final int getStack(int slot)
	{
		if (slot == -1)
		{
			return 0;
		}
		return slotRemaining[slot];
	}

	public final void setSlotScore(int slot, int score)
	{
		slotRemaining[slot] = score;
	}

	/**
	 * A negative slot reports -2, the same value as an empty card.
	 */
	public final int getCard(int slot, int side)
	{
		if (slot < 0)
		{
			return -2;
		}
		return slotCards[slot][side];
	}

	public final int getBoardCard(int index)
	{
		return boardCards[index];
	}

	/**
	 * Moves amount from the slot's remaining into its value, records the slot as lastSlot and
	 * touched, and makes it bestIndex if it now leads. In phase 1, an amount equal to bigBlind
	 * also records the slot as bigBlindSeat, which advancePhase uses when phase 2 begins.
	 */
	public final void placeBet(int slot, int amount)
	{
		if ((phase == 1) && (amount == bigBlind))
		{
			bigBlindSeat = slot;
		}
		slotRemaining[slot] -= amount;
		slotValues[slot] += amount;
		if (slotValues[slot] > slotValues[bestIndex])
		{
			bestIndex = slot;
		}
		lastSlot = slot;
		slotTouched[slot] = true;
	}

	/**
	 * Sends amount straight from the slot to the total, bypassing slotValues and bestIndex.
	 */
	public final void consumeScore(int slot, int amount)
	{
		slotRemaining[slot] -= amount;
		totalScore += amount;
	}

	/**
	 * A newly named slot starts with 0 remaining and inactive. Filling the last required slot also
	 * sets the selection to -1.
	 */
	public final void setSlotName(int slot, StringBuffer name)
	{
		slotNames[slot] = name;
		slotNamesUpper[slot] = new StringBuffer(name.toString().toUpperCase());
		slotRemaining[slot] = 0;
		slotActive[slot] = false;
		if (isFull())
		{
			selectedSlot = -1;
			return;
		}
	}

	/**
	 * A slot of -1 is ignored, so an unset index adds nothing.
	 */
	public final void addPendingScoreAt(int slot, int amount)
	{
		if (slot == -1)
		{
			return;
		}
		pendingScores[slot] += amount;
	}

	public final int getPendingScore(int slot)
	{
		if (slot == -1)
		{
			return 0;
		}
		return pendingScores[slot];
	}

	/**
	 * Slot -1 puts the card in the first free board position. Otherwise side 0 takes the card if
	 * it is empty, or if it holds the -1 placeholder and the new card is not -1. Failing that,
	 * side 1 takes it if empty or holding -1. For example, on an empty slot, addCard(-1, s) then
	 * addCard(7, s) leaves side 0 at 7 and side 1 empty. Once both sides hold real cards, further
	 * calls change nothing. Cards of the nickname's slot are copied into myCards.
	 */
	public final void addCard(int card, int slot)
	{
		if (slot == -1)
		{
			// store in the first free board position
			int index;
			for (index = 0; boardCards[index] != -2; index++);
			boardCards[index] = card;
			return;
		}
		if ((slotCards[slot][0] == -2) || ((slotCards[slot][0] == -1) && (card != -1)))
		{
			slotCards[slot][0] = card;
			if (slot == mySeat)
			{
				myCards[0] = card;
				return;
			}
		}
		else if ((slotCards[slot][1] == -2) || (slotCards[slot][1] == -1))
		{
			slotCards[slot][1] = card;
			if (slot == mySeat)
			{
				myCards[1] = card;
				return;
			}
		}
	}

	/**
	 * Also clears myCards, which clearCardsOf and setLastSlot leave alone.
	 */
	public final void resetCards()
	{
		for (int slot = 0; slot < 10; slot++)
		{
			for (int side = 0; side < 2; side++)
			{
				slotCards[slot][side] = -2;
				myCards[side] = -2;
			}
		}
	}

	public final void clearBoard()
	{
		for (int index = 0; index < 5; index++)
		{
			boardCards[index] = -2;
		}
	}

	public final void clearCardsOf(int slot)
	{
		for (int side = 0; side < 2; side++)
		{
			slotCards[slot][side] = -2;
		}
	}

	public final void markSlot(int slot)
	{
		slotMarked[slot] = true;
	}

	public final boolean isSlotMarked(int slot)
	{
		return slotMarked[slot];
	}

	public final void setLastSlot(int slot)
	{
		for (int side = 0; side < 2; side++)
		{
			slotCards[slot][side] = -2;
		}
		lastSlot = slot;
		slotTouched[slot] = true;
	}

	/**
	 * Frees the slot; its value, cards and mark are not touched here.
	 */
	public final void clearSlot(int slot)
	{
		slotActive[slot] = false;
		slotNames[slot] = null;
		slotNamesUpper[slot] = null;
		slotRemaining[slot] = 0;
	}

	/**
	 * Raises the slot's value to match the best slot's, or to bigBlind in phase 2 while the
	 * best is still below it, limited by what the slot has left. For example, with best 50, slot
	 * value 20 and remaining 10, the needed 30 exceeds 10, so the value becomes 30 and remaining
	 * 0.
	 */
	public final void fillSlot(int slot)
	{
		int amount = 0;
		if ((phase == 2) && (slotValues[bestIndex] < bigBlind))
		{
			amount = bigBlind - slotValues[slot];
		}
		else
		{
			amount = slotValues[bestIndex] - slotValues[slot];
		}
		if (amount <= slotRemaining[slot])
		{
			slotValues[slot] += amount;
			slotRemaining[slot] -= amount;
		}
		else
		{
			slotValues[slot] += slotRemaining[slot];
			slotRemaining[slot] = 0;
		}
		lastSlot = slot;
		slotTouched[slot] = true;
	}

	public final void touchSlot(int slot)
	{
		lastSlot = slot;
		slotTouched[slot] = true;
	}

	/**
	 * Sweeps every value into the total unless, in phase 0 or 1, the best slot has nothing
	 * remaining and was the last to act; in that case the values stay where they are. bestIndex
	 * goes back to 0 either way.
	 */
	public final void collectValues()
	{
		if ((phase > 1) || (slotRemaining[bestIndex] != 0) || (bestIndex != lastSlot))
		{
			for (int slot = 0; slot < 10; slot++)
			{
				totalScore += slotValues[slot];
				slotValues[slot] = 0;
			}
		}
		bestIndex = 0;
	}

	/**
	 * Sets the total back to baseTotal and adds each slot's pending score to its remaining amount.
	 * If fewer than two slots are active, cards and board cards are cleared too. pendingScores itself
	 * is not reset here.
	 */
	public final void applyPendingScores()
	{
		totalScore = baseTotal;
		for (int slot = 0; slot < 10; slot++)
		{
			slotRemaining[slot] += pendingScores[slot];
		}
		if (isSettled())
		{
			resetCards();
			clearBoard();
		}
	}

	/**
	 * A -1 placeholder counts as a filled side; only -2 makes a slot incomplete.
	 */
	private boolean isSlotComplete(int slot)
	{
		if (!slotActive[slot])
		{
			return false;
		}
		if ((slotCards[slot][0] != -2) && (slotCards[slot][1] != -2))
		{
			return true;
		}
		return false;
	}

	/**
	 * Clears the touched marks. Entering phase 2 makes bigBlindSeat the last slot, and any later phase
	 * uses dealerSeat, so findNextSlot starts after that slot; entering phase 1 keeps lastSlot.
	 */
	public final void advancePhase()
	{
		phase += 1;
		for (int slot = 0; slot < 10; slot++)
		{
			slotTouched[slot] = false;
		}
		if (phase > 2)
		{
			lastSlot = dealerSeat;
			return;
		}
		if (phase == 2)
		{
			lastSlot = bigBlindSeat;
			return;
		}
	}

	/**
	 * Searches forward from the slot after lastSlot, wrapping 9 to 0, for an active slot with both
	 * cards set. It skips slots already touched this phase whose positive value equals the best
	 * value; for example, lastSlot 8 checks 9, 0, 1 and so on. It returns -1 after ten misses, or
	 * when the found slot was touched and both its value and the best are 0. An unset lastSlot
	 * also gives -1.
	 */
	public final int findNextSlot()
	{
		int result = -1;
		if (lastSlot != -1)
		{
			int slot = lastSlot;
			int steps = 0;
			slot++;
			slot %= 10;
			while ((steps < 10) && ((!isSlotComplete(slot)) || ((slotTouched[slot]) && (slotValues[slot] > 0) && (slotValues[slot] == slotValues[bestIndex]))))
			{
				slot++;
				slot %= 10;
				steps++;
			}
			if (steps == 10)
			{
				slot = -1;
			}
			else if ((slotValues[slot] == 0) && (slotValues[bestIndex] == 0) && (slotTouched[slot]))
			{
				slot = -1;
			}
			result = slot;
		}
		return result;
	}
}
