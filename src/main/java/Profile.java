/*
 * Runs an offline ten-seat hold'em tournament in which one seat belongs to the local player and
 * the rest are computer opponents. update() is a timed state machine: state 1 seats the opponents,
 * state 2 deals one card per seat to choose the dealer, state 3 plays hands street by street,
 * state 4 names the last seat with chips, state 5 leaves it idle, and state 6 pauses while a
 * blind-level notice is open. Every visible change is handed to the inherited game logic as a
 * pooled message through enqueue. Opponent moves come from decideAction, which turns hand,
 * position and pot figures into raise and call percentages, while the local player's choices
 * arrive through bet and foldOrCall. saveGame and loadGame write and read the whole hand
 * state in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class Profile extends PokerGame {
	/**
	 * Static, so shared by every instance; the constructor fills it from texts[9] to texts[18],
	 * and seat i is announced with entry i when it is seated.
	 */
	private static StringBuffer[] playerNames = new StringBuffer[10];

	/**
	 * Phase run by update(): 0 idle, 1 seating opponents, 2 drawing for the dealer, 3 playing
	 * hands, 4 announcing the winner, 5 idle after the tournament ends or is saved, 6 waiting on
	 * the blind-level notice.
	 */
	private int state;
	/**
	 * Selects the opponents' styles in setStrategy (0 to 3) and is passed with the finishing place
	 * to recordTournamentPlace.
	 */
	private int variant;
	/**
	 * 0 selects the longer delay of each pair passed to setWaitTime; any other value selects the
	 * shorter one.
	 */
	private int speed;
	private boolean showTimeout;
	private int startingStack;
	private Random random;
	/**
	 * update() acts in states 1 to 4 only once now passes nextActionTime; timeoutTime, when
	 * non-zero, fires one warning message during the local player's turn and is then cleared.
	 */
	private long nextActionTime;
	private long now;
	private long timeoutTime;

	/**
	 * A card is an int from 0 to 51 with rank card % 13 (index into rankChars, 0 for a two up to
	 * 12 for an ace) and suit card / 13; -2 marks an empty place. Undealt cards sit in
	 * deck[0..deckSize-1].
	 */
	private byte[] deck = new byte[52];
	private int deckSize;

	/**
	 * Indexed by level; level rises to 1 before the first deal, so index 0 is never played.
	 * Amounts are shown divided by 100, so level 1 reads as 5-10.
	 */
	private static final int[] bigBlinds =
	    {0, 1000, 2000, 3000, 5000, 7000, 10000, 20000, 30000, 50000, 100000};
	private static final int[] smallBlinds =
	    {0, 500, 1000, 1500, 2500, 3500, 5000, 10000, 15000, 25000, 50000};

	/**
	 * Incremented in resetHand; each value divisible by 10 (0, 10, 20...) seen at the start of
	 * a hand raises the level, up to 10.
	 */
	private int handNumber;
	/**
	 * 0 sets up a hand, 1 posts blinds and deals hole cards, 2 is pre-flop betting, 3 to 5 are
	 * betting with that many board cards, 6 is the showdown. The evaluation helpers pass it as the
	 * number of board cards.
	 */
	private int street;
	private int level;
	/**
	 * Seats still in the tournament: starts at 10, drops once per eliminated seat and is the place
	 * that seat receives; at 1 the tournament ends.
	 */
	private int playersLeft;
	private int dealer;
	private int smallBlindSeat;
	private int bigBlindSeat;
	/**
	 * A seat that can still act is inHand; when its chips reach zero it moves to allIn, still
	 * contesting the pot but skipped for turns.
	 */
	private boolean[] inHand = new boolean[10];
	private boolean[] allIn = new boolean[10];
	private int[] communityCards = new int[5];
	private int[][] holeCards = new int[10][2];
	/**
	 * startChips snapshots chips when each hand starts and orders eliminations in announceEliminations.
	 */
	private int[] chips = new int[10];
	private int[] startChips = new int[10];

	/**
	 * bets covers the current street only and is cleared between streets; totalContributed covers
	 * the whole hand and feeds the side-pot caps.
	 */
	private int[] bets = new int[10];
	private int[] totalContributed = new int[10];
	/**
	 * Highest bet on this street; 0 means no one has bet yet, which changes how decideAction maps
	 * its actions.
	 */
	private int currentBet;
	private int pot;
	/**
	 * Seat that acted last; -1 at a street's start makes the dealer the reference, so action
	 * begins at the dealer's left.
	 */
	private int lastActor;
	/**
	 * Big blind on pre-flop and flop, doubled on turn and river; bets at or under it count as
	 * unraised in decideAction, and it is the minimum raise shown to the player.
	 */
	private int raiseLimit;
	/**
	 * Seat whose turn is pending, or -1 when update() must choose the next one.
	 */
	private int actingSeat;
	/**
	 * Set by placeBet to the seat of the latest bet or raise (previousBettor keeps the one before),
	 * and to the dealer's left after the deal; the showdown reveals from here.
	 */
	private int lastBettor;

	/**
	 * Cleared for every seat by clearActed whenever a new street starts.
	 */
	private boolean[] hasActed = new boolean[10];

	private int[] handScore = new int[10];
	/**
	 * Highest score shown so far by a seat that is not all in, and what that seat put in; weaker
	 * hands that risked no more may muck.
	 */
	private int bestScore;
	private int bestScoreChips;
	private boolean[] showdownDone = new boolean[10];

	/**
	 * One-button dialog for a new blind level; its command resumes the hand in onCommand.
	 */
	private Button notice;
	/**
	 * When set, setWaitTime ignores the requested delay and waits 50 ms.
	 */
	private boolean skipWait;

	/**
	 * Nine groups from strongest to weakest. An entry ending in s matches only two cards of one
	 * suit, one without matches either, and a hand found in no group gets rank 10 from
	 * startingHandRank.
	 */
	private static final String[] startingHandGroups = {
	    "AA,KK", "QQ,JJ,AK", "TT,99,88,77", "AQs,AJs,ATs,KQs,KJs", "66,55,44,33,22",
	    "A9s,A8s,A7s,A6s,A5s,A4s,A3s,A2s,QJs,JTs,T9s,98s,J9s,QTs", "AQ,AJ,AT,KQ,KTs",
	    "KJ,KT,A9,A8,A7,A6,A5,A4,A3,A2,QJ,QT,K9s",
	    "J6,T6,96,J5,T5,95,85,75,J4,T4,94,84,74,64,54,J3,T3,93,83,73,63,53,43,J2,T2,92,82,76,62,52,42,32"};

	private static final char[] rankChars = {'2', '3', '4', '5', '6', '7',
	                                         '8', '9', 'T', 'J', 'Q', 'K', 'A'};

	/**
	 * Written by placeBet as the amount a payment exceeds the previous currentBet; saved and
	 * loaded with the rest.
	 */
	private int lastRaise;
	/**
	 * Per-seat style from setStrategy: 0 ignores the computed chances, 1 follows them with random
	 * shifts, 2 follows them as they are.
	 */
	private int[] strategies = new int[10];

	// [hand group][pot ratio bucket][late position][raise %, call %]
	private static final int[][][][] strategyTableA = {
	    {{{90, 10}, {95, 5}}, {{90, 10}, {95, 5}}, {{100, 0}, {100, 0}}},
	    {{{95, 5}, {100, 0}}, {{100, 0}, {100, 0}}, {{100, 0}, {100, 0}}},
	    {{{50, 50}, {90, 10}}, {{95, 5}, {100, 0}}, {{100, 0}, {100, 0}}},
	    {{{80, 20}, {95, 5}}, {{90, 10}, {100, 0}}, {{100, 0}, {100, 0}}},
	    {{{10, 90}, {50, 50}}, {{70, 30}, {80, 20}}, {{100, 0}, {100, 0}}},
	    {{{30, 70}, {70, 30}}, {{30, 50}, {90, 0}}, {{60, 0}, {100, 0}}},
	    {{{30, 70}, {70, 30}}, {{30, 50}, {40, 0}}, {{0, 0}, {20, 0}}},
	    {{{80, 20}, {100, 0}}, {{100, 0}, {100, 0}}, {{100, 0}, {100, 0}}},
	    {{{0, 0}, {20, 0}}, {{20, 0}, {40, 0}}, {{40, 0}, {100, 0}}},
	    {{{0, 0}, {1, 0}}, {{0, 0}, {3, 0}}, {{0, 0}, {0, 0}}},
	    {{{0, 0}, {0, 0}}, {{0, 0}, {5, 0}}, {{0, 0}, {10, 0}}}};

	/**
	 * Same layout as strategyTableA; read pre-flop when chips beyond the blinds are in the pot but
	 * currentBet is still no more than raiseLimit, with pot-ratio cut-offs of 5 and 10 instead of
	 * 3 and 10.
	 */
	private static final int[][][][] strategyTableB = {
	    {{{90, 10}, {95, 5}}, {{90, 10}, {95, 5}}, {{100, 0}, {100, 0}}},
	    {{{95, 5}, {100, 0}}, {{100, 0}, {100, 0}}, {{100, 0}, {100, 0}}},
	    {{{50, 50}, {90, 10}}, {{95, 5}, {100, 0}}, {{100, 0}, {100, 0}}},
	    {{{80, 20}, {95, 5}}, {{90, 10}, {100, 0}}, {{100, 0}, {100, 0}}},
	    {{{10, 90}, {10, 90}}, {{0, 100}, {20, 80}}, {{100, 0}, {100, 0}}},
	    {{{10, 90}, {10, 90}}, {{0, 80}, {20, 80}}, {{50, 0}, {50, 0}}},
	    {{{0, 100}, {0, 100}}, {{0, 80}, {0, 100}}, {{0, 0}, {0, 0}}},
	    {{{80, 20}, {100, 0}}, {{100, 0}, {100, 0}}, {{100, 0}, {100, 0}}},
	    {{{100, 0}, {100, 0}}, {{0, 0}, {40, 0}}, {{0, 0}, {40, 0}}},
	    {{{0, 0}, {0, 0}}, {{0, 0}, {0, 0}}, {{0, 0}, {0, 0}}},
	    {{{0, 0}, {0, 0}}, {{0, 0}, {0, 0}}, {{0, 0}, {0, 0}}}};

	/**
	 * Counts pre-flop raises over a live bet; reset per hand in resetHand, not per street.
	 */
	private int raiseCountThisRound;
	private int lastRaiserSeat;
	private int previousBettor;
	/**
	 * Pot as it stood before the last payment that opened betting or did not raise; decideAction
	 * reads it as money already in the middle.
	 */
	private int potBeforeBet;
	private StringBuffer[] texts;
	private Button prompt;
	/**
	 * Marks seats given to a player, so the random seating in state 1 never picks one twice.
	 */
	private boolean[] seatTaken = new boolean[10];
	private boolean hasView = false;
	/**
	 * Set in state 2 so the dealer-draw message is enqueued only once.
	 */
	public boolean drawAnnounced = false;

	/**
	 * Builds the two dialog buttons with this instance as listener, copies seat names, empties
	 * every hole card and assigns opponent styles; play starts only when takeSeat moves the state
	 * to 1.
	 */
	public Profile(int variant, int speed, StringBuffer[] texts) {
		showTimeout = PokerGameScreen.cardFlags[5];
		this.variant = variant;
		this.speed = speed;
		this.texts = texts;
		this.startingStack = 100000;
		// Seeded from the clock, so every tournament deals and decides differently.
		this.random = new Random(System.currentTimeMillis());

		this.prompt = new Button(1, 28, 126, 100, 5, 0, 16777215,
		                         PokerGameScreen.smallFont, graphics);
		this.prompt.rightLabel = PokerGameScreen.uiLabels[3];
		this.prompt.leftLabel = PokerGameScreen.uiLabels[2];
		this.prompt.listener = this;
		this.notice = new Button(1, 28, 126, 100, 5, 0, 16777215,
		                         PokerGameScreen.smallFont, graphics);
		this.notice.leftLabel = PokerGameScreen.uiLabels[1];
		this.notice.rightLabel = null;
		this.notice.listener = this;

		playerNames[0] = this.texts[9];
		playerNames[1] = this.texts[10];
		playerNames[2] = this.texts[11];
		playerNames[3] = this.texts[12];
		playerNames[4] = this.texts[13];
		playerNames[5] = this.texts[14];
		playerNames[6] = this.texts[15];
		playerNames[7] = this.texts[16];
		playerNames[8] = this.texts[17];
		playerNames[9] = this.texts[18];

		// The dealer draw in state 2 looks for the first seat whose first card is still -2, and
		// loadGame strikes only cards other than -2, so empty must be -2 here.
		for (int i = 0; i < 10; ++i) {
			this.holeCards[i][0] = -2;
			this.holeCards[i][1] = -2;
		}

		setStrategy();
		this.state = 0;
	}

	public final void bindGameState(GameState gameState) {
		super.bindGameState(gameState);
	}

	public final void enableView() {
		this.hasView = true;
	}

	/**
	 * Saves before resetting; saveGame also moves to state 5 whether or not anything was written.
	 */
	public final void onReset() {
		saveGame();
	}

	/**
	 * Only a tournament in state 3 is written, under the record name OFFLINEPOKERGAME; nothing is
	 * tagged, so loadGame must read in exactly this order. Cards and seats use writeByte, so -2
	 * and -1 return as the same signed bytes. An IOException leaves the record unwritten with no
	 * notice, and the state becomes 5 in every case.
	 */
	public final void saveGame() {
		if (this.state == 3) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			try {
				out.writeByte(this.variant);
				out.writeByte(this.speed);
				out.writeByte(this.state);
				out.writeShort(this.handNumber);
				out.writeByte(this.street);
				out.writeByte(this.level);
				out.writeByte(this.playersLeft);
				out.writeByte(this.dealer);

				out.writeByte(this.smallBlindSeat);
				out.writeByte(this.bigBlindSeat);

				// Each boolean array is packed into one short by writeFlags and read back by
				// readFlags.
				writeFlags(out, this.inHand);
				writeFlags(out, this.allIn);

				for (int i = 0; i < 5; ++i) {
					out.writeByte(this.communityCards[i]);
				}

				for (int i = 0; i < 10; ++i) {
					out.writeByte(this.holeCards[i][0]);
					out.writeByte(this.holeCards[i][1]);
					out.writeInt(this.chips[i]);
					out.writeInt(this.startChips[i]);
					out.writeInt(this.bets[i]);
					out.writeInt(this.totalContributed[i]);
					out.writeInt(this.handScore[i]);
				}

				out.writeInt(this.currentBet);
				out.writeInt(this.pot);
				out.writeInt(this.raiseLimit);
				out.writeByte(this.lastActor);
				out.writeByte(this.lastBettor);

				writeFlags(out, this.hasActed);

				out.writeInt(this.bestScore);

				out.writeInt(this.bestScoreChips);

				writeFlags(out, this.showdownDone);

				out.writeInt(this.lastRaise);
				out.writeByte(this.raiseCountThisRound);
				out.writeByte(this.lastRaiserSeat);
				out.writeByte(this.previousBettor);
				out.writeInt(this.potBeforeBet);
				// The hand record is stored first, then the inherited game state is saved through
				// gameState.
				PokerGameScreen.saveRecord("OFFLINEPOKERGAME", bytes.toByteArray());
				gameState.save();
			} catch (IOException e) {
				;
			}
		}

		this.state = 5;
	}

	/**
	 * Reads fields in saveGame's order, rebuilds the opponents' styles from the restored variant,
	 * then rebuilds the undealt deck. The record is deleted afterwards in every case, so a saved
	 * tournament can be resumed only once. actingSeat -1 and nextActionTime now make the next
	 * update choose the seat to act afresh.
	 */
	public final void loadGame() {
		byte[] data = PokerGameScreen.readRecord("OFFLINEPOKERGAME");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

		try {
			this.variant = in.readByte();
			this.speed = in.readByte();
			this.state = in.readByte();
			this.handNumber = in.readShort();
			this.street = in.readByte();
			this.level = in.readByte();
			this.playersLeft = in.readByte();
			this.dealer = in.readByte();

			this.smallBlindSeat = in.readByte();
			this.bigBlindSeat = in.readByte();

			readFlags(in, this.inHand);
			readFlags(in, this.allIn);

			for (int i = 0; i < 5; ++i) {
				this.communityCards[i] = in.readByte();
			}

			for (int i = 0; i < 10; ++i) {
				this.holeCards[i][0] = in.readByte();
				this.holeCards[i][1] = in.readByte();
				this.chips[i] = in.readInt();
				this.startChips[i] = in.readInt();
				this.bets[i] = in.readInt();
				this.totalContributed[i] = in.readInt();
				this.handScore[i] = in.readInt();
			}

			this.currentBet = in.readInt();
			this.pot = in.readInt();
			this.raiseLimit = in.readInt();
			this.lastActor = in.readByte();
			this.lastBettor = in.readByte();

			readFlags(in, this.hasActed);

			this.bestScore = in.readInt();

			this.bestScoreChips = in.readInt();

			readFlags(in, this.showdownDone);

			this.lastRaise = in.readInt();
			this.raiseCountThisRound = in.readByte();
			this.lastRaiserSeat = in.readByte();
			this.previousBettor = in.readByte();
			this.potBeforeBet = in.readInt();
			setStrategy();
			// fillDeck leaves card c at deck[c], which lets the loops below strike a dealt card
			// by using it as an index.
			fillDeck();

			// remove the cards already on the table from the deck
			for (int i = 0; i < 10; ++i) {
				if (this.holeCards[i][0] != -2) {
					this.deck[this.holeCards[i][0]] = -2;
				}

				if (this.holeCards[i][1] != -2) {
					this.deck[this.holeCards[i][1]] = -2;
				}
			}

			for (int i = 0; i < 5; ++i) {
				if (this.communityCards[i] != -2) {
					this.deck[this.communityCards[i]] = -2;
				}
			}

			// Packs the remaining card ids to the front in ascending order; after ten seats got
			// two cards and a three-card flop, 29 remain.
			this.deckSize = 0;

			for (int i = 0; i < 52; ++i) {
				if (this.deck[i] != -2) {
					this.deck[this.deckSize++] = this.deck[i];
				}
			}

			this.actingSeat = -1;
			this.nextActionTime = System.currentTimeMillis();
		} catch (IOException e) {
			;
		}

		try {
			RecordStore.deleteRecordStore("OFFLINEPOKERGAME");
		} catch (Exception e) {
			;
		}
	}

	// packs ten flags into the low bits of a short
	private void writeFlags(DataOutputStream out, boolean[] flags)
	    throws IOException {
		// Seat 0 lands in the highest of the ten bits and seat 9 in bit 0; with only seats 0 and 9
		// set the short is 513.
		int packed = 0;

		for (int i = 0; i < 10; ++i) {
			packed = packed << 1 | (flags[i] ? 1 : 0);
		}

		out.writeShort(packed);
	}

	/**
	 * Takes bits from the lowest upward into seats 9 down to 0, undoing writeFlags' order.
	 */
	private void readFlags(DataInputStream in, boolean[] flags)
	    throws IOException {
		int packed = in.readShort();

		for (int i = 9; i >= 0; --i) {
			flags[i] = (packed & 1) > 0;
			packed >>= 1;
		}
	}

	/**
	 * Stays set until street 0 of the next hand or the next showdown step clears it.
	 */
	public final void fastForward() {
		this.skipWait = true;
	}

	/**
	 * All-in seats are not counted, since inHand is false for them.
	 */
	public final int seatCount() {
		int count = 0;

		for (int i = 0; i < 10; ++i) {
			if (this.inHand[i]) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Variant 2 alternates styles, giving even seats style 1 and odd seats style 2; a variant
	 * outside 0 to 3 leaves strategies as they were.
	 */
	public final void setStrategy() {
		if (this.variant == 0) {
			for (int i = 0; i < 10; ++i) {
				this.strategies[i] = 0;
			}
		} else if (this.variant == 1) {
			for (int i = 0; i < 10; ++i) {
				this.strategies[i] = 1;
			}
		} else if (this.variant == 2) {
			for (int i = 0; i < 10; ++i) {
				if ((i & 1) == 0) {
					this.strategies[i] = 1;
				} else {
					this.strategies[i] = 2;
				}
			}
		} else if (this.variant == 3) {
			for (int i = 0; i < 10; ++i) {
				this.strategies[i] = 2;
			}
		}
	}

	/**
	 * Counts seats with chips or all in this hand; five or fewer counts as short-handed, which
	 * loosens several pre-flop and flop choices.
	 */
	private boolean isShortHanded() {
		int count = 0;

		for (int i = 0; i < 10; ++i) {
			if (this.chips[i] > 0 || this.allIn[i]) {
				++count;
			}
		}

		if (count <= 5) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * On the river percent is 0..99, and anything over 50 folds to 50..59, so the bet is 40 to 99
	 * percent of the pot with the low end favoured; earlier it is 80 to 119 percent. The result is
	 * rounded to the nearest 1000, e.g. pot 7300 at 80 percent gives 5840, then (5840 + 500) /
	 * 1000 * 1000 = 6000.
	 */
	private int randomBetAmount() {
		int amount;
		if (this.street == 5) {
			// Masking to the low 28 bits keeps the value non-negative, so the remainder lies in
			// 0..99.
			int percent = (this.random.nextInt() & 268435455) % 100;
			if (percent > 50) {
				percent = 50 + percent % 10;
			}

			amount = this.pot * (40 + percent) / 100;
		} else {
			amount = this.pot * (80 + (this.random.nextInt() & 268435455) % 40) / 100;
		}

		return 1000 * ((amount + 500) / 1000);
	}

	/**
	 * True when either hole card matches the highest rank among board cards dealt so far; empty
	 * board places are skipped. With no board card highest stays 0, so a hole two would match.
	 */
	private boolean pairsBoard(int[] hole) {
		int highest = 0;

		for (int i = 0; i < this.street; ++i) {
			if (this.communityCards[i] >= 0
			    && this.communityCards[i] % 13 > highest) {
				highest = this.communityCards[i] % 13;
			}
		}

		if (highest != hole[0] % 13 && highest != hole[1] % 13) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True only for a hole pair ranked above every dealt board card.
	 */
	private boolean isOverPair(int[] hole) {
		int highest = 0;

		for (int i = 0; i < this.street; ++i) {
			if (this.communityCards[i] >= 0
			    && this.communityCards[i] % 13 > highest) {
				highest = this.communityCards[i] % 13;
			}
		}

		if (hole[0] % 13 == hole[1] % 13 && highest < hole[0] % 13) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sorts hole and board ranks high to low, then slides a four-card window and is true only
	 * where all three neighbouring comparisons match, that is four equal ranks; hole K K with a
	 * flop of K K 5 gives equal 3 at i = 0.
	 */
	public final boolean hasFourOfAKind(int[] hole) {
		boolean found = false;
		int[] ranks = new int[7];
		ranks[0] = hole[0] % 13;
		ranks[1] = hole[1] % 13;

		for (int i = 0; i < this.street; ++i) {
			ranks[i + 2] = this.communityCards[i] % 13;
		}

		for (int i = 0; i < this.street + 1; ++i) {
			for (int j = i + 1; j < this.street + 2; ++j) {
				if (ranks[i] < ranks[j]) {
					int swap = ranks[i];
					ranks[i] = ranks[j];
					ranks[j] = swap;
				}
			}
		}

		for (int i = 0; i < this.street - 1; ++i) {
			int equal = 0;

			for (int j = i; j < i + 3; ++j) {
				if (ranks[j] == ranks[j + 1]) {
					++equal;
				}
			}

			found = found || equal == 3;
		}

		return found;
	}

	/**
	 * Index 1 + rank holds each rank, so index 13 is the ace. The three loops report a five-rank
	 * window whose 2nd, 3rd or 4th rank is missing while the other four are present; hole 5 and 7
	 * with a board of 8, 9, K match the first loop at i = 5.
	 */
	public final boolean hasInsideStraightDraw(int[] hole) {
		boolean found = false;
		// index 0 is the ace played low
		boolean[] present = new boolean[14];
		present[1 + hole[0] % 13] = true;
		present[1 + hole[1] % 13] = true;

		for (int i = 0; i < this.street; ++i) {
			present[1 + this.communityCards[i] % 13] = true;
		}

		// Copying the ace down lets A-2-3-4-5 windows be tested.
		present[0] = present[13];

		for (int i = 1; i <= 10; ++i) {
			if (!present[i] && present[i - 1] && present[i + 1] && present[i + 2]
			    && present[i + 3]) {
				found = true;
			}
		}

		for (int i = 2; i <= 11; ++i) {
			if (!present[i] && present[i - 2] && present[i - 1] && present[i + 1]
			    && present[i + 2]) {
				found = true;
			}
		}

		for (int i = 3; i <= 12; ++i) {
			if (!present[i] && present[i - 3] && present[i - 2] && present[i - 1]
			    && present[i + 1]) {
				found = true;
			}
		}

		return found;
	}

	/**
	 * True only when some suit has exactly four cards; five of one suit gives false.
	 */
	public final boolean hasFlushDraw(int[] hole) {
		int[] suits = new int[4];
		++suits[hole[0] / 13];
		++suits[hole[1] / 13];

		for (int i = 0; i < this.street; ++i) {
			++suits[this.communityCards[i] / 13];
		}

		if (suits[0] != 4 && suits[1] != 4 && suits[2] != 4 && suits[3] != 4) {
			return false;
		}

		return true;
	}

	/**
	 * True when both hole cards outrank the highest board card; hasOvercard below needs only one.
	 */
	public final boolean beatsBoardHigh(int[] hole) {
		int highest = 0;

		for (int i = 0; i < this.street; ++i) {
			if (this.communityCards[i] % 13 > highest) {
				highest = this.communityCards[i] % 13;
			}
		}

		if (hole[0] % 13 <= highest || hole[1] % 13 <= highest) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean hasOvercard(int[] hole) {
		int highest = 0;

		for (int i = 0; i < this.street; ++i) {
			if (this.communityCards[i] % 13 > highest) {
				highest = this.communityCards[i] % 13;
			}
		}

		if (hole[0] % 13 > highest || hole[1] % 13 > highest) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns 2 for a hole pair, -1 when no rank appears exactly twice, 0 when that pair is only
	 * on the board and 1 when a hole card is part of it. With two pairs present pairRank keeps the
	 * higher one.
	 */
	public final int holePairStatus(int[] hole) {
		int[] counts = new int[13];
		if (hole[0] % 13 == hole[1] % 13) {
			return 2;
		}

		counts[hole[0] % 13]++;
		counts[hole[1] % 13]++;

		for (int i = 0; i < this.street; ++i) {
			counts[this.communityCards[i] % 13]++;
		}

		int pairRank = -1;

		for (int i = 0; i < 13; ++i) {
			if (counts[i] == 2) {
				pairRank = i;
			}
		}

		if (pairRank < 0) {
			return -1;
		}

		if (hole[0] % 13 != pairRank && hole[1] % 13 != pairRank) {
			return 0;
		}

		return 1;
	}

	/**
	 * Scans the groups in order for the two rank letters written high then low; a suited entry is
	 * passed over by continue when the suits differ, so the hand can still match a later entry.
	 * Ace-king offsuit: 'A' then 'K' is first found in "QQ,JJ,AK", group index 1, so the result is
	 * 2.
	 */
	private int startingHandRank(int[] hole) {
		int group = 0;
		boolean found = false;
		char high;
		char low;
		if (hole[0] % 13 < hole[1] % 13) {
			high = rankChars[hole[1] % 13];
			low = rankChars[hole[0] % 13];
		} else {
			high = rankChars[hole[0] % 13];
			low = rankChars[hole[1] % 13];
		}

		while (group < startingHandGroups.length && !found) {
			for (int i = 0; i < startingHandGroups[group].length() - 1; ++i) {
				if (startingHandGroups[group].charAt(i) == high
				    && startingHandGroups[group].charAt(i + 1) == low) {
					if (startingHandGroups[group].length() > i + 2
					    && startingHandGroups[group].charAt(i + 2) == 's') {
						if (hole[0] / 13 != hole[1] / 13) {
							continue;
						}
					}

					found = true;
					// Ends the inner scan once matched; found then stops the group from advancing.
					i = startingHandGroups[group].length();
				}
			}

			if (!found) {
				++group;
			}
		}

		return group + 1;
	}

	/**
	 * Scores draws and made hands after the flop. With four to a flush the base is 9 plus one
	 * bonus, e.g. a board pair gives 9 + 5 = 14; without, the first matching test alone sets the
	 * value. The flush branch accepts any pair (status 0 or more), the other only one using a hole
	 * card.
	 */
	private int handStrength(int[] hole) {
		int strength = 0;
		int pairStatus = this.holePairStatus(hole);
		if (this.hasFlushDraw(hole)) {
			strength += 9;
			if (this.hasFourOfAKind(hole)) {
				strength += 6;
			} else if (this.hasInsideStraightDraw(hole)) {
				strength += 3;
			} else if (pairStatus >= 0) {
				strength += 5;
			} else if (this.beatsBoardHigh(hole)) {
				strength += 4;
			} else if (this.hasOvercard(hole)) {
				++strength;
			}
		} else if (this.hasFourOfAKind(hole)) {
			strength = 8;
		} else if (this.hasInsideStraightDraw(hole)) {
			strength = 4;
		} else if (pairStatus >= 1) {
			strength = 5;
		} else if (this.beatsBoardHigh(hole)) {
			strength = 4;
		} else if (this.hasOvercard(hole)) {
			strength = 3;
		} else if (pairStatus == 2) {
			strength = 2;
		}

		return strength;
	}

	// lower result means a stronger made hand
	private int holdingClass(int[] hole, int strength) {
		int flushRank = 0;
		int result = 10;
		// Starts at 10 and lets later tests overwrite earlier ones: the four-of-a-suit test first,
		// then one branch chosen by the category in the evaluator's score >> 20, whose lower
		// nibbles (bits 16, 12, 8, 4, 0) are compared with the hole ranks. Strength 7 or more
		// finally caps the result at 6.
		int score = PokerGame.evaluateHand(hole, this.communityCards, this.street);
		int category = score >> 20;
		int[] suits = new int[4];

		for (int i = 0; i < this.street; ++i) {
			suits[this.communityCards[i] / 13]++;
		}

		suits[hole[0] / 13]++;
		suits[hole[1] / 13]++;

		int flushSuit = -1;

		// Only a suit with exactly four cards counts, so one hole card of it is a single card
		// short.
		for (int i = 0; i < 4; ++i) {
			if (suits[i] == 4) {
				flushSuit = i;
			}
		}

		if (flushSuit >= 0) {
			int suited = 0;
			if (hole[0] / 13 == flushSuit) {
				++suited;
				flushRank = hole[0] % 13;
			}

			if (hole[1] / 13 == flushSuit) {
				++suited;
				flushRank = hole[1] % 13;
			}

			// Both hole cards of that suit give 1; one gives 3 if its rank matches the score's top
			// two nibbles, 7 for the next two, 8 for the lowest and 10 otherwise.
			if (suited == 2) {
				result = 1;
			} else if (suited == 1) {
				if (flushRank != ((score >> 16) & 15) && flushRank != ((score >> 12) & 15)) {
					if (flushRank != ((score >> 8) & 15) && flushRank != ((score >> 4) & 15)) {
						if (flushRank == (score & 15)) {
							result = 8;
						}
					} else {
						result = 7;
					}
				} else {
					result = 3;
				}
			}
		}

		// Counts hole ranks equal to the top nibble: both give 1, one gives 3, none keeps the
		// earlier result.
		if (category == 3) {
			int matching = 0;
			if (hole[0] % 13 == ((score >> 16) & 15)) {
				++matching;
			}

			if (hole[1] % 13 == ((score >> 16) & 15)) {
				++matching;
			}

			if (matching == 2) {
				result = 1;
			} else if (matching == 1) {
				result = 3;
			}
		}

		// Two unequal hole ranks both within four ranks below the top nibble give 1; one of them
		// in that span gives 3.
		if (category == 4) {
			if (hole[0] % 13 != hole[1] % 13
			    && hole[0] % 13 <= ((score >> 16) & 15)
			    && hole[0] % 13 >= ((score >> 16) & 15) - 4
			    && hole[1] % 13 <= ((score >> 16) & 15)
			    && hole[1] % 13 >= ((score >> 16) & 15) - 4) {
				result = 1;
			} else if (hole[0] % 13 <= ((score >> 16) & 15)
			           && hole[0] % 13 >= ((score >> 16) & 15) - 4
			           || hole[1] % 13 <= ((score >> 16) & 15)
			           && hole[1] % 13 >= ((score >> 16) & 15) - 4) {
				result = 3;
			}
		}

		// Tried in order: a strong draw with a hole card in the pair gives 4, an over-pair 5, a
		// hole card matching the top board rank 7, any other paired hole card 8.
		if (category == 1) {
			if (strength >= 7 && this.holePairStatus(hole) >= 1) {
				result = 4;
			} else if (this.isOverPair(hole)) {
				result = 5;
			} else if (this.pairsBoard(hole)) {
				result = 7;
			} else if (this.holePairStatus(hole) == 1) {
				result = 8;
			} else if (hole[0] % 13 == hole[1] % 13) {
				// A pocket pair below every board card gets 9; any pocket pair at or above the
				// lowest board card keeps the earlier result.
				int lowest = 12;

				for (int i = 0; i < this.street; ++i) {
					if (this.communityCards[i] % 13 < lowest) {
						lowest = this.communityCards[i] % 13;
					}
				}

				if (lowest > hole[0] % 13) {
					result = 9;
				}
			}
		} else if (category == 2) {
			// Counts hole cards matching either of the top two nibbles: two matches give 2, one
			// gives 8.
			int matching = 0;

			for (int i = 0; i < 2; ++i) {
				if (hole[i] % 13 == ((score >> 16) & 15)) {
					++matching;
				}

				if (hole[i] % 13 == ((score >> 12) & 15)) {
					++matching;
				}
			}

			if (matching == 2) {
				result = 2;
			} else if (matching == 1) {
				result = 8;
			}
		}

		if (strength >= 7 && result > 6) {
			result = 6;
		}

		return result;
	}

	/**
	 * Works in two stages: first raiseChance and callChance (percent) come from the street's
	 * rules, then a roll from 0 to 99 and the seat's style pick an action carried out through
	 * placeBet, checkSeat or foldSeat, each of which clears actingSeat. Pre-flop uses the
	 * starting-hand group, position and pot size; later streets use handStrength, holdingClass and
	 * pot odds.
	 */
	private void decideAction(int seat) {
		int raiseChance = 0;
		int callChance = 0;
		if (this.street == 2) {
			// Counts seats in the hand from the next seat round to the dealer; fewer than five
			// gives late = 1, the second column of the tables.
			int playersAfter = 0;
			int pos = seat;

			while (pos != this.dealer) {
				pos = (pos + 1) % 10;
				if (this.inHand[pos]) {
					++playersAfter;
				}
			}

			// Pot as a percent of this seat's stack: blinds of 1500 against 100000 chips give 1,
			// the lowest bucket.
			int potRatio = 100 * this.pot / this.chips[seat];
			int group = this.startingHandRank(this.holeCards[seat]);
			// Unopened pot: only the blinds have put money in, so table A applies.
			if (this.currentBet <= this.raiseLimit
			    && this.pot == this.bets[this.bigBlindSeat] + this.bets[this.smallBlindSeat]) {
				int bucket;
				if (potRatio < 3) {
					bucket = 0;
				} else if (potRatio < 10) {
					bucket = 1;
				} else {
					bucket = 2;
				}

				int late;
				if (playersAfter < 5) {
					late = 1;
				} else {
					late = 0;
				}

				raiseChance = strategyTableA[group][bucket][late][0];
				callChance = strategyTableA[group][bucket][late][1];
			} else if (this.currentBet <= this.raiseLimit) {
				int bucket;
				if (potRatio < 5) {
					bucket = 0;
				} else if (potRatio < 10) {
					bucket = 1;
				} else {
					bucket = 2;
				}

				int late;
				if (playersAfter < 5) {
					late = 1;
				} else {
					late = 0;
				}

				raiseChance = strategyTableB[group][bucket][late][0];
				callChance = strategyTableB[group][bucket][late][1];
			} else {
				boolean shortHanded = this.isShortHanded();
				int callers = 0;
				int stackRatio;
				int odds;
				// Effective stack is the smaller of this seat's and the last aggressor's; 90000
				// effective against currentBet 3000 gives 100 * 93000 / 3000 = 3100, so odds = 100
				// * (currentBet + potBeforeBet) / currentBet.
				if ((stackRatio = 100 * (Math.min(this.chips[this.lastBettor], this.chips[seat]) + this.currentBet)
				    / this.currentBet) >= 200) {
					odds = 100 * (this.currentBet + this.potBeforeBet) / this.currentBet;
				} else {
					odds = 100
					    * (Math.min(this.chips[this.lastBettor], this.chips[seat]) + this.currentBet + this.potBeforeBet)
					    / (Math.min(this.chips[this.lastBettor], this.chips[seat]) + this.currentBet);
				}

				// Counts seats, folded or not, whose street bet equals currentBet, leaving out the
				// last aggressor.
				for (int i = 0; i < 10; ++i) {
					if (this.bets[i] == this.currentBet && i != this.lastBettor) {
						++callers;
					}
				}

				// At odds above 200 the blinds always call, other seats call only with groups 1 to
				// 6, 8 or 9.
				if (odds > 200) {
					if (seat != this.bigBlindSeat && seat != this.smallBlindSeat) {
						if (group <= 6 || group == 8 || group == 9) {
							raiseChance = 0;
							callChance = 100;
						}
					} else {
						raiseChance = 0;
						callChance = 100;
					}
				} else if (odds < 120 && !shortHanded && stackRatio < 1000
				           && (group >= 5 || group <= 2)) {
					if (group >= 5) {
						raiseChance = 0;
						callChance = 0;
					} else {
						raiseChance = 0;
						callChance = 100;
					}
				} else {
					switch (group) {
					case 1:
						if (this.chips[seat] - this.currentBet < this.potBeforeBet
						    + this.currentBet * (2 + callers)) {
							raiseChance = 100;
							callChance = 20;
						} else {
							raiseChance = 100;
						}
						break;
					case 2:
						if (this.raiseCountThisRound >= 2
						    && this.chips[this.previousBettor] < 10 * this.potBeforeBet
						    && this.chips[this.lastBettor] < 10 * this.potBeforeBet && !shortHanded) {
							raiseChance = 70;
							callChance = 0;
						} else {
							raiseChance = 100;
						}
						break;
					case 3:
					case 4:
						if (this.raiseCountThisRound < 2) {
							if (this.chips[seat] < 10 * this.potBeforeBet) {
								raiseChance = 100;
							} else if (stackRatio > 1000 && !shortHanded) {
								raiseChance = 10;
								callChance = 90;
							} else if (stackRatio > 1000 && shortHanded) {
								raiseChance = 60;
								callChance = 40;
							} else if (odds > 100) {
								// Shrinks as the price worsens: odds 300 gives 20000 / 200 = 100,
								// odds 500 gives 50.
								raiseChance = 20000 / (odds - 100);
							}
						} else if (this.chips[seat] < 10 * this.potBeforeBet) {
							raiseChance = 100;
						} else if (this.chips[this.previousBettor] < 10 * this.potBeforeBet
						           && this.chips[this.lastBettor] < 10 * this.potBeforeBet) {
							if (shortHanded) {
								raiseChance = 60;
								callChance = 0;
							} else {
								raiseChance = 10;
								callChance = 0;
							}
						} else if (shortHanded) {
							raiseChance = 100;
						} else {
							raiseChance = 10;
							callChance = 0;
						}
						break;
					case 5:
					case 6:
						if (this.raiseCountThisRound < 2) {
							if (!shortHanded) {
								if (stackRatio > 1000) {
									if (odds > 130) {
										raiseChance = 5;
										callChance = 95;
									} else {
										raiseChance = 0;
										callChance = 50;
									}
								} else if (odds > 140) {
									raiseChance = 0;
									callChance = 40;
								} else {
									raiseChance = 0;
									callChance = 10;
								}
							}
						} else {
							raiseChance = 0;
							callChance = 0;
						}
						break;
					case 7:
						if (odds > 140 && stackRatio > 1000) {
							raiseChance = 0;
							callChance = 100;
						} else {
							raiseChance = 0;
							callChance = 0;
						}
						break;
					case 8:
						if (this.chips[seat] < 10 * this.raiseLimit) {
							raiseChance = 100;
						} else if (this.raiseCountThisRound < 2) {
							if (this.chips[this.lastBettor] < 10 * this.raiseLimit) {
								raiseChance = 0;
								callChance = 100;
							} else if (shortHanded) {
								if (stackRatio < 1000) {
									raiseChance = 100;
								} else {
									raiseChance = 50;
									callChance = 50;
								}
							} else if (odds > 100) {
								// Odds 130 gives 3000 / 30 = 100 percent; odds 400 gives 10.
								raiseChance = 3000 / (odds - 100);
								callChance = 0;
							}
						} else if (!shortHanded) {
							raiseChance = 0;
							callChance = 0;
						} else {
							raiseChance = 20;
							callChance = 0;
						}
						break;
					case 9:
						if (!shortHanded) {
							raiseChance = 0;
							callChance = 0;
						} else if (odds > 100) {
							raiseChance = 3000 / (odds - 100);
							callChance = 0;
						}
						break;
					case 10:
					case 11:
						raiseChance = 0;
						callChance = 0;
						break;
					default:
						break;
					}
				}
			}
		} else {
			int odds = 0;
			int stackRatio = 0;
			int strength = this.handStrength(this.holeCards[seat]);
			if (this.currentBet > 0) {
				// On the flop with the effective stack under 1.5 bets, odds compare stack plus
				// potBeforeBet with stack plus bet; otherwise odds = 100 * (currentBet + pot) /
				// currentBet, e.g. bet 2000 into 6000 gives 400. With no bet both stay 0.
				if ((stackRatio = 100 * Math.min(this.chips[this.lastBettor], this.chips[seat]) / this.currentBet) < 150
				    && this.street == 3) {
					odds = 100
					    * (Math.min(this.chips[this.lastBettor], this.chips[seat]) + this.potBeforeBet)
					    / (Math.min(this.chips[this.lastBettor], this.chips[seat]) + this.currentBet);
				} else {
					odds = 100 * (this.currentBet + this.pot) / this.currentBet;
				}
			}

			int opponents = 0;
			int acted = 0;

			// opponents excludes this seat, acted does not, so acted == 0 means no live seat has
			// acted yet on this street.
			for (int i = 0; i < 10; ++i) {
				if (this.inHand[i] || this.allIn[i]) {
					if (i != seat) {
						++opponents;
					}

					if (this.hasActed[i]) {
						++acted;
					}
				}
			}

			int holding = this.holdingClass(this.holeCards[seat], strength);
			if (this.street == 3) {
				// A call bigger than the stack with holding 8 or better forces a raise, strength
				// above 10 always raises, and otherwise a draw calls when odds reach 10000 / (4 *
				// strength); strength 9 needs odds of 277 or more.
				if (this.potBeforeBet > this.chips[seat] && holding <= 8) {
					raiseChance = 100;
				} else if (strength > 10) {
					raiseChance = 100;
				} else if (strength > 0 && odds >= 10000 / (4 * strength)) {
					raiseChance = 0;
					callChance = 100;
				} else if (acted == 0) {
					if (seat == this.lastRaiserSeat) {
						if (holding <= 3) {
							raiseChance = 60;
							callChance = 40;
						} else if (holding <= 9) {
							raiseChance = 90;
							callChance = 10;
						} else {
							// Falls with more opponents: three give 10 + 25 = 35 percent raise, 65
							// call.
							raiseChance = 10 + 100 / (1 + opponents);
							callChance = 100 - raiseChance;
						}
					} else if (holding <= 3) {
						raiseChance = 30;
						callChance = 70;
					} else if (holding != 4 && holding != 6) {
						if (holding != 5 && holding != 7) {
							if (holding < 10) {
								raiseChance = 10 + 100 / (1 + opponents);
								callChance = 100 - raiseChance;
							} else {
								// One opponent gives 100 / 2 - 30 = 20; three or more push it to
								// zero or below, which the clamp after the streets turns into 0.
								raiseChance = 100 / (1 + opponents) - 30;
								callChance = 100 - raiseChance;
							}
						} else {
							raiseChance = 50;
							callChance = 50;
						}
					} else {
						raiseChance = 90;
						callChance = 10;
					}
				} else if (this.currentBet <= this.raiseLimit) {
					if (seat == this.lastRaiserSeat) {
						if (holding <= 8) {
							raiseChance = 90;
							callChance = 10;
						} else if (holding == 9) {
							raiseChance = 20;
							callChance = 80;
						} else {
							raiseChance = 10 + 100 / (1 + opponents);
							callChance = 100 - raiseChance;
						}
					} else if (holding <= 3) {
						raiseChance = 100;
					} else if (holding != 4 && holding != 6) {
						if (holding != 5 && holding != 7) {
							if (holding <= 9) {
								raiseChance = 10 + 100 / (1 + opponents);
								callChance = 100 - raiseChance;
							} else {
								raiseChance = 100 / (1 + opponents) - 20;
								callChance = 100 - raiseChance;
							}
						} else {
							raiseChance = 50;
							callChance = 50;
						}
					} else {
						raiseChance = 80;
						callChance = 20;
					}
				} else {
					switch (holding) {
					case 1:
					case 2:
					case 3:
						raiseChance = 80;
						callChance = 20;
						break;
					case 4:
						raiseChance = 100;
						break;
					case 5:
						raiseChance = 100;
						break;
					case 6:
						if (odds > 200) {
							if (stackRatio > 400) {
								raiseChance = 50;
								callChance = 50;
							} else {
								raiseChance = 20;
								callChance = 80;
							}
						} else if (stackRatio > 400) {
							raiseChance = 0;
							callChance = 50;
						} else {
							raiseChance = 0;
							callChance = 0;
						}
						break;
					case 7:
						raiseChance = 30;
						callChance = 70;
						break;
					case 8:
						if (stackRatio > 800) {
							raiseChance = 10;
							callChance = 80;
						} else {
							raiseChance = 5;
							callChance = 20;
						}
						break;
					case 9:
						raiseChance = 5;
						callChance = 0;
						break;
					case 10:
						raiseChance = 0;
						callChance = 10;
						break;
					default:
						break;
					}
				}
			} else if (this.street == 4) {
				// Turn: the evaluator category and the board's suits and ranks let a scary board
				// weaken holdings before the usual rules run.
				int[] suits = new int[4];
				int[] ranks = new int[14];
				int category = PokerGame.evaluateHand(this.holeCards[seat],
				                                      this.communityCards, this.street) >> 20;

				for (int i = 0; i < this.street; ++i) {
					suits[this.communityCards[i] / 13]++;
					ranks[1 + this.communityCards[i] % 13]++;
				}

				ranks[0] = ranks[13];
				int maxSuited = 0;

				for (int i = 0; i < 4; ++i) {
					if (suits[i] > maxSuited) {
						maxSuited = suits[i];
					}
				}

				// four suited cards on the board
				if (maxSuited == 4) {
					// Four board cards of one suit push middling holdings 4 to 8 down to 9;
					// category 3 becomes holding 6 with strength 10 and category 2 holding 8 with
					// strength 4.
					if (holding >= 4 && holding <= 8) {
						holding = 9;
					}

					if (category == 3) {
						holding = 6;
						strength = 10;
					} else if (category == 2) {
						holding = 8;
						strength = 4;
					}
				}

				// four cards in a row on the board
				for (int i = 0; i < 11; ++i) {
					// Index 0 mirrors aces, so A-2-3-4 counts too. Strength is capped at 9 so the
					// later raise test (strength above 12) cannot fire on such a board.
					if (ranks[i] > 0 && ranks[i + 1] > 0 && ranks[i + 2] > 0
					    && ranks[i + 3] > 0) {
						if (holding >= 5 && holding <= 8) {
							holding = 9;
						}

						if (category == 3) {
							holding = 6;
							strength = 10;
						} else if (category == 2) {
							holding = 8;
							strength = 4;
						}

						if (strength >= 9) {
							strength = 9;
						}
					}
				}

				// Same shape as the flop with a tighter call threshold of 4600 / strength:
				// strength 9 needs odds 511, strength 14 needs 328.
				if (this.potBeforeBet > this.chips[seat] && holding <= 7) {
					raiseChance = 100;
				} else if (strength > 12) {
					raiseChance = 100;
				} else if (strength > 0 && odds >= 4600 / strength) {
					raiseChance = 0;
					callChance = 100;
				} else if (acted == 0) {
					if (seat == this.lastRaiserSeat) {
						if (holding <= 3) {
							raiseChance = 80;
							callChance = 20;
						} else if (holding <= 7) {
							raiseChance = 50;
							callChance = 50;
						} else if (holding <= 9) {
							raiseChance = 20;
							callChance = 80;
						} else {
							raiseChance = 100 / opponents - 30;
							callChance = 100 - raiseChance;
						}
					} else if (holding <= 3) {
						raiseChance = 60;
						callChance = 40;
					} else if (holding != 4 && holding != 6) {
						if (holding != 5 && holding != 7) {
							if (holding < 10) {
								raiseChance = 100 / opponents - 30;
								callChance = 100 - raiseChance;
							} else {
								raiseChance = 100 / opponents - 50;
								callChance = 100 - raiseChance;
							}
						} else {
							raiseChance = 50;
							callChance = 50;
						}
					} else {
						raiseChance = 20;
						callChance = 80;
					}
				} else if (this.currentBet <= this.raiseLimit) {
					if (seat == this.lastRaiserSeat) {
						if (holding <= 3) {
							raiseChance = 90;
							callChance = 10;
						} else if (holding != 4 && holding != 6) {
							if (holding != 5 && holding != 7) {
								if (holding <= 9) {
									raiseChance = 100 / opponents - 20;
									callChance = 100 - raiseChance;
								} else {
									raiseChance = 100 / opponents - 20;
									callChance = 100 - raiseChance;
								}
							} else {
								raiseChance = 70;
								callChance = 30;
							}
						} else {
							raiseChance = 20;
							callChance = 80;
						}
					} else if (holding <= 3) {
						raiseChance = 100;
					} else if (holding != 4 && holding != 6) {
						if (holding != 5 && holding != 7) {
							if (holding <= 9) {
								raiseChance = 100 / opponents + 10;
								callChance = 100 - raiseChance;
							} else {
								raiseChance = 100 / opponents - 30;
								callChance = 100 - raiseChance;
							}
						} else {
							raiseChance = 50;
							callChance = 50;
						}
					} else {
						raiseChance = 10;
						callChance = 90;
					}
				} else {
					switch (holding) {
					case 1:
					case 2:
					case 3:
						raiseChance = 90;
						callChance = 10;
						break;
					case 4:
						raiseChance = 100;
						break;
					case 5:
						raiseChance = 50;
						callChance = 50;
						break;
					case 6:
						if (odds > 200) {
							if (stackRatio > 400) {
								raiseChance = 50;
								callChance = 50;
							} else {
								raiseChance = 20;
								callChance = 80;
							}
						} else if (stackRatio > 400) {
							raiseChance = 0;
							callChance = 50;
						} else {
							raiseChance = 0;
							callChance = 0;
						}
						break;
					case 7:
						raiseChance = 30;
						callChance = 70;
						break;
					case 8:
						if (stackRatio > 800) {
							raiseChance = 10;
							callChance = 80;
						} else {
							raiseChance = 5;
							callChance = 20;
						}
						break;
					case 9:
						raiseChance = 0;
						callChance = 0;
						break;
					case 10:
						raiseChance = 5;
						callChance = 0;
						break;
					default:
						break;
					}
				}
			} else if (this.street == 5) {
				// River: the same board tests, but no strength-based shortcuts follow, only
				// holding class and the acted, raiseLimit and bet checks.
				int[] suits = new int[4];
				int[] ranks = new int[14];
				int category = PokerGame.evaluateHand(this.holeCards[seat],
				                                      this.communityCards, this.street) >> 20;

				for (int i = 0; i < this.street; ++i) {
					suits[this.communityCards[i] / 13]++;
					ranks[1 + this.communityCards[i] % 13]++;
				}

				ranks[0] = ranks[13];
				int maxSuited = 0;

				for (int i = 0; i < 4; ++i) {
					if (suits[i] > maxSuited) {
						maxSuited = suits[i];
					}
				}

				if (maxSuited == 4) {
					if (holding >= 4 && holding <= 8) {
						holding = 9;
					}

					if (category == 3) {
						holding = 8;
					} else if (category == 2) {
						holding = 9;
					}
				}

				for (int i = 0; i < 11; ++i) {
					if (ranks[i] > 0 && ranks[i + 1] > 0
					    && ranks[i + 2] > 0 && ranks[i + 3] > 0) {
						if (holding >= 5 && holding <= 8) {
							holding = 9;
						}

						if (category == 3) {
							holding = 8;
						} else if (category == 2) {
							holding = 9;
						}
					}
				}

				// Holding 4 is treated as the weakest class, and 6 splits into 7 when a hole card
				// matches the top board rank, otherwise 8.
				if (holding == 4) {
					holding = 10;
				}

				if (holding == 6) {
					if (this.pairsBoard(this.holeCards[seat])) {
						holding = 7;
					} else {
						holding = 8;
					}
				}

				if (acted == 0) {
					if (seat == this.lastRaiserSeat) {
						if (holding <= 3) {
							raiseChance = 95;
							callChance = 5;
						} else if (holding != 5 && holding != 7) {
							if (holding <= 9) {
								raiseChance = 100 / (1 + opponents) - 30;
								callChance = 100 - raiseChance;
							} else {
								raiseChance = 100 / (1 + opponents) - 30;
								callChance = 100 - raiseChance;
							}
						} else {
							raiseChance = 50;
							callChance = 50;
						}
					} else if (holding <= 3) {
						raiseChance = 60;
						callChance = 40;
					} else if (holding != 5 && holding != 7) {
						if (holding <= 9) {
							raiseChance = 100 / (1 + opponents) - 30;
							callChance = 100 - raiseChance;
						} else {
							raiseChance = 100 / (1 + opponents) - 30;
							callChance = 100 - raiseChance;
						}
					} else {
						raiseChance = 50;
						callChance = 50;
					}
				} else if (this.currentBet <= this.raiseLimit) {
					if (seat == this.lastRaiserSeat) {
						if (holding <= 3) {
							raiseChance = 100;
							callChance = 0;
						} else if (holding != 5 && holding != 7) {
							if (holding <= 9) {
								raiseChance = 100 / (1 + opponents) - 30;
								callChance = 100 - raiseChance;
							} else {
								raiseChance = 100 / (1 + opponents) - 30;
								callChance = 100 - raiseChance;
							}
						} else {
							raiseChance = 70;
							callChance = 30;
						}
					} else if (holding <= 3) {
						raiseChance = 100;
						callChance = 0;
					} else if (holding != 5 && holding != 7) {
						if (holding <= 9) {
							raiseChance = 100 / (1 + opponents) - 30;
							callChance = 100 - raiseChance;
						} else {
							raiseChance = 100 / (1 + opponents) - 30;
							callChance = 100 - raiseChance;
						}
					} else {
						raiseChance = 40;
						callChance = 60;
					}
				} else {
					switch (holding) {
					case 1:
					case 2:
					case 3:
						raiseChance = 100;
						callChance = 0;
						break;
					case 5:
						// Facing a big bet these divide a small constant by odds - 100, so odds
						// 110 gives 30 / 10 = 3 percent raise and any odds above 130 give 0.
						if (odds > 100) {
							raiseChance = 30 / (odds - 100);
						}

						callChance = 100 - raiseChance;
						break;
					case 7:
						if (odds > 100) {
							callChance = 100 / (odds - 100);
						}

						raiseChance = 0;
						break;
					case 8:
						if (odds > 100) {
							callChance = 50 / (odds - 100);
						}

						raiseChance = 0;
						break;
					case 9:
						if (odds > 100) {
							callChance = 20 / (odds - 100);
						}

						raiseChance = 0;
						break;
					case 10:
						if (odds > 100) {
							callChance = 13 / (odds - 100);
						}

						raiseChance = 0;
						break;
					default:
						break;
					}
				}
			}
		}

		// The formulas above can leave the 0..100 range, e.g. 100 / (1 + opponents) - 30 turns
		// negative, so both chances are clamped.
		if (raiseChance > 100) {
			raiseChance = 100;
		} else if (raiseChance < 0) {
			raiseChance = 0;
		}

		if (callChance > 100) {
			callChance = 100;
		} else if (callChance < 0) {
			callChance = 0;
		}

		// action: 1 fold or check, 2 call, 3 raise, 4 all in
		int roll = (this.random.nextInt() & 268435455) % 100;
		int action;
		// Style 0 ignores the chances: facing a bet it raises on 0..9, folds on 10..69 and calls
		// the rest, except that a call needing the whole stack happens only on 80..99; with
		// nothing to call it raises on 0..19 and checks otherwise.
		if (this.strategies[seat] == 0) {
			if (this.bets[seat] < this.currentBet) {
				if (roll < 10) {
					action = 3;
				} else if (roll < 70) {
					action = 1;
				} else if (this.currentBet - this.bets[seat] >= this.chips[seat]) {
					if (roll >= 80) {
						action = 2;
					} else {
						action = 1;
					}
				} else {
					action = 2;
				}
			} else if (roll < 20) {
				action = 3;
			} else {
				action = 1;
			}
		} else {
			// Raise below raiseChance, call on the next callChance values, otherwise fold or
			// check; 30 and 50 give raise on 0..29, call on 30..79, fold on 80..99.
			if (roll < raiseChance) {
				action = 3;
			} else if (roll < raiseChance + callChance) {
				action = 2;
			} else {
				action = 1;
			}

			// Style 1 takes a second roll and shifts the choice: facing a bet a raise becomes a
			// call 40 percent of the time, a call becomes a raise on 0..14 or a fold on 15..29,
			// and a fold becomes a call on 0..29 or a raise on 30..34.
			if (this.strategies[seat] == 1) {
				int variation = (this.random.nextInt() & 268435455) % 100;
				if (this.bets[seat] < this.currentBet) {
					if (action == 3 && variation < 40) {
						action = 2;
					} else if (action == 2) {
						if (variation < 15) {
							action = 3;
						} else if (variation < 30) {
							action = 1;
						}
					} else if (action == 1) {
						if (variation < 30) {
							action = 2;
						} else if (variation < 35) {
							action = 3;
						}
					}
				} else if ((action == 2 || action == 1) && variation < 10) {
					action = 3;
				} else if (action == 3 && variation < 40) {
					action = 2;
				}
			}
		}

		// With nothing bet yet a raise opens with randomBetAmount alone, and fold or call both
		// become a check.
		if (this.currentBet == 0) {
			if (action != 1 && action != 2) {
				this.placeBet(seat, this.randomBetAmount());
			} else {
				this.checkSeat(seat);
			}
		} else if (action == 1) {
			if (this.currentBet > this.bets[seat]) {
				this.foldSeat(seat);
			} else {
				this.checkSeat(seat);
			}
		} else if (action == 2) {
			if (this.currentBet > this.bets[seat]) {
				this.placeBet(seat, this.currentBet - this.bets[seat]);
			} else {
				this.checkSeat(seat);
			}
		} else if (action == 3) {
			// Call plus a pot-sized amount; anything over 70 percent of the stack becomes all in.
			// Chips 50000, 2000 to call and 8000 extra give 10000, under 35000, so 10000 is bet.
			int amount = this.currentBet - this.bets[seat] + this.randomBetAmount();
			if (amount > 7 * this.chips[seat] / 10) {
				amount = this.chips[seat];
			}

			this.placeBet(seat, amount);
		} else if (action == 4) {
			this.placeBet(seat, this.chips[seat]);
		}
	}

	/**
	 * Puts card c at deck[c] for all 52 cards; loadGame relies on this layout.
	 */
	private void fillDeck() {
		for (byte card = 0; card < 52; ++card) {
			this.deck[card] = card;
		}

		this.deckSize = 52;
	}

	/**
	 * Swaps the last undealt card into the drawn slot: with 52 left and index 10, card 10 is
	 * returned and the former last card moves to slot 10.
	 */
	private byte drawCard() {
		int i = (this.random.nextInt() & 268435455) % this.deckSize;
		byte card = this.deck[i];
		this.deck[i] = this.deck[--this.deckSize];
		return card;
	}

	/**
	 * Clears hasActed for every seat; called after the blinds and before each new street.
	 */
	private void clearActed() {
		for (int i = 0; i < 10; ++i) {
			this.hasActed[i] = false;
		}
	}

	/**
	 * Runs after eliminations lowered playersLeft. The big blind moves to the next seat with chips;
	 * with three or more left the dealer takes the old small blind's seat and the small blind the
	 * old big blind's. With two left the dealer becomes the new big blind when the old dealer
	 * busted holding neither blind, otherwise the next funded seat after the big blind, which also
	 * posts the small blind.
	 */
	private void rotateBlinds() {
		int oldBigBlind = this.bigBlindSeat;
		this.bigBlindSeat = (this.bigBlindSeat + 1) % 10;

		while (this.chips[this.bigBlindSeat] == 0) {
			this.bigBlindSeat = (this.bigBlindSeat + 1) % 10;
		}

		if (this.playersLeft >= 3) {
			this.dealer = this.smallBlindSeat;
			this.smallBlindSeat = oldBigBlind;
		} else {
			if (this.chips[this.dealer] == 0 && this.dealer != this.smallBlindSeat
			    && this.dealer != oldBigBlind) {
				this.dealer = this.bigBlindSeat;
				this.smallBlindSeat = oldBigBlind;
			} else {
				this.dealer = (this.bigBlindSeat + 1) % 10;

				while (this.chips[this.dealer] == 0) {
					this.dealer = (this.dealer + 1) % 10;
				}

				this.smallBlindSeat = this.dealer;
			}
		}
	}

	/**
	 * Resets everything per hand: seats with chips start inHand, so busted seats get no cards,
	 * stacks are snapshotted into startChips and a full deck is restored.
	 */
	private void resetHand() {
		for (int i = 0; i < 10; ++i) {
			this.bets[i] = 0;
			this.totalContributed[i] = 0;
			this.inHand[i] = this.chips[i] > 0;
			this.allIn[i] = false;
			this.showdownDone[i] = false;
			this.handScore[i] = 0;
			this.startChips[i] = this.chips[i];
		}

		this.currentBet = 0;
		this.pot = 0;
		this.fillDeck();
		this.bestScore = 0;
		this.bestScoreChips = 0;
		this.gameState.bigBlind = bigBlinds[this.level];
		this.raiseCountThisRound = 0;
		++this.handNumber;
	}

	private void setWaitTime(int delay) {
		if (this.skipWait) {
			this.nextActionTime = this.now + 50L;
		} else {
			this.nextActionTime = this.now + delay;
		}
	}

	/**
	 * Called repeatedly; after the inherited update it reads the clock once into now and runs one
	 * step of the current phase, so each timed step happens on the first call past nextActionTime.
	 */
	public final void update() {
		switch (this.street) {
		// While a betting street is open and a view exists, a type 13 message carrying the local
		// seat is enqueued on every call.
		case 2:
		case 3:
		case 4:
		case 5:
			if (this.hasView) {
				PooledObject message = PooledObject.obtain(13);
				message.seat = (byte) this.gameState.mySeat;
				this.enqueue(message);
			}
			break;
		default:
			break;
		}

		super.update();
		this.now = System.currentTimeMillis();
		switch (this.state) {
		case 0:
			if (this.hasView) {
				PokerGameScreen.getInstance().requestMenuReload();
			}

			this.drawAnnounced = false;
			return;
		case 1:
			if (this.hasView) {
				PokerGameScreen.getInstance().requestMenuReload();
			}

			// Once every slot is filled the dealer draw starts with a fresh deck after a pause.
			if (this.gameState.isFull()) {
				this.tableView.showMessage(this.texts[0]);
				if (this.speed == 0) {
					this.setWaitTime(4000);
				} else {
					this.setWaitTime(2000);
				}

				this.fillDeck();
				this.state = 2;
				return;
			}

			if (this.now >= this.nextActionTime) {
				// seat a computer player at a random free place
				int seat = -1;
				// continue jumps to the loop test, which ends it because seat is no longer
				// negative; a taken or occupied seat is reset to -1 and another number tried.
				while (seat < 0) {
					seat = (this.random.nextInt() & 268435455) % 10;
					if (!this.seatTaken[seat] && !this.gameState.isSlotOccupied(seat)) {
						continue;
					}
					seat = -1;
				}

				this.seatTaken[seat] = true;
				PooledObject nameMessage = PooledObject.obtain(20);
				nameMessage.seat = (byte) seat;
				nameMessage.playerName = playerNames[seat].toString();
				this.enqueue(nameMessage);
				PooledObject stackMessage = PooledObject.obtain(25);
				stackMessage.seat = (byte) seat;
				stackMessage.amount = this.startingStack;
				this.enqueue(stackMessage);
				PooledObject joinMessage = PooledObject.obtain(4);
				joinMessage.seat = (byte) seat;
				this.enqueue(joinMessage);
				this.setWaitTime(1000);
				return;
			}
			break;
		case 2: {
			if (this.hasView) {
				PokerGameScreen.getInstance().requestMenuReload();
			}

			// deal one card to each seat to choose the dealer
			if (this.holeCards[9][0] == -2) {
				if (!this.drawAnnounced) {
					this.drawAnnounced = true;
					PooledObject message = PooledObject.obtain(29);
					message.text = PokerGame.messages[106].toString();
					this.enqueue(message);
				}

				if (this.now > this.nextActionTime) {
					int seat;
					for (seat = 0; this.holeCards[seat][0] != -2; ++seat) {
					}

					this.holeCards[seat][0] = this.drawCard();
					PooledObject message = PooledObject.obtain(9);
					message.card = (byte) this.holeCards[seat][0];
					message.seat = (byte) seat;
					this.enqueue(message);
					this.setWaitTime(300);
					return;
				}
				break;
			}

			// Compares rank first and suit second as rank * 4 + suit: card 25 (rank 12, suit 1)
			// scores 49 and loses to card 51 at 51.
			int best = -1;
			this.dealer = -1;
			for (int i = 0; i < 10; ++i) {
				int card = this.holeCards[i][0];
				if (best < card % 13 * 4 + card / 13) {
					best = card % 13 * 4 + card / 13;
					this.dealer = i;
				}
			}

			PooledObject message = PooledObject.obtain(5);
			message.seat = (byte) this.dealer;
			this.enqueue(message);
			// Blinds sit on the two seats left of the dealer; stacks are reset, so the draw's
			// state does not carry into play.
			this.smallBlindSeat = (this.dealer + 1) % 10;
			this.bigBlindSeat = (this.smallBlindSeat + 1) % 10;
			for (int i = 0; i < 10; ++i) {
				this.chips[i] = this.startingStack;
			}

			this.street = 0;
			this.handNumber = 0;
			this.level = 0;
			this.playersLeft = 10;
			this.state = 3;
			return;
		}
		case 3:
			if (this.nextActionTime < this.now) {
				switch (this.street) {
				case 0: {
					this.skipWait = false;
					if (this.speed == 0) {
						this.setWaitTime(1000);
					} else {
						this.setWaitTime(500);
					}

					boolean levelUp = false;
					// handNumber is checked before resetHand increments it, so the first hand
					// of a tournament raises level 0 to 1 and shows the notice.
					if (this.handNumber % 10 == 0 && this.level < 10) {
						++this.level;
						levelUp = true;
						StringBuffer title = new StringBuffer();
						title.append(this.texts[1]);
						title.append(' ');
						title.append(this.level);
						title.append(", $");
						title.append(smallBlinds[this.level] / 100);
						title.append('-');
						title.append(bigBlinds[this.level] / 100);
						StringBuffer[] amounts = {
						    PokerGameScreen.formatScore(smallBlinds[this.level]),
						    PokerGameScreen.formatScore(bigBlinds[this.level])};
						this.notice.setText(BitmapFont.format(this.texts[19], amounts));
						GameScreen.getInstance().scene.setDialog(this.notice);
						PooledObject message = PooledObject.obtain(29);
						message.text = title.toString();
						this.enqueue(message);
						// State 6 stops update until the notice's command in onCommand restores
						// state 3 and starts street 1.
						this.state = 6;
					}

					for (int i = 0; i < 10; ++i) {
						this.holeCards[i][0] = -2;
						this.holeCards[i][1] = -2;
					}

					for (int i = 0; i < 5; ++i) {
						this.communityCards[i] = -2;
					}

					this.resetHand();

					if (!levelUp) {
						PooledObject message = PooledObject.obtain(6);
						message.handNumber = this.handNumber;
						this.enqueue(message);
						this.street = 1;
						this.enqueue(PooledObject.obtain(7));
					}
					break;
				}
				case 1: {
					// placeBet caps each blind at the seat's chips; currentBet is then forced to
					// the full big blind even if that seat was short.
					if (this.inHand[this.smallBlindSeat]) {
						this.placeBet(this.smallBlindSeat, smallBlinds[this.level]);
					}

					if (this.inHand[this.bigBlindSeat]) {
						this.placeBet(this.bigBlindSeat, bigBlinds[this.level]);
					}

					this.currentBet = bigBlinds[this.level];
					this.street = 2;
					this.enqueue(PooledObject.obtain(7));
					// The blinds' placeBet calls marked them as acted, so hasActed is cleared to
					// give them a turn.
					this.clearActed();
					int seat = this.dealer;

					// Two rounds clockwise from the dealer's left; only the local seat's cards are
					// sent face up, the others as -1.
					for (int card = 0; card < 2; ++card) {
						for (int i = 0; i < 10; ++i) {
							seat = (seat + 1) % 10;
							if (this.inHand[seat] || this.allIn[seat]) {
								this.holeCards[seat][card] = this.drawCard();
								PooledObject message = PooledObject.obtain(9);
								if (seat == this.gameState.mySeat) {
									message.card = (byte) this.holeCards[seat][card];
								} else {
									message.card = -1;
								}

								message.seat = (byte) seat;
								this.enqueue(message);
							}
						}
					}

					// placeBet moved lastBettor to the blind seats, so it is reset to the dealer's
					// left for the pre-flop.
					this.lastBettor = (this.dealer + 1) % 10;
					if (this.speed == 0) {
						this.setWaitTime(5000);
					} else {
						this.setWaitTime(2500);
					}
					break;
				}
				case 2:
				case 3:
				case 4:
				case 5: {
					this.raiseLimit = bigBlinds[this.level];
					if (this.street >= 4) {
						this.raiseLimit += this.raiseLimit;
					}

					// A pending seat whose wait expired without an action: the local player is
					// checked if level and folded otherwise, an opponent runs decideAction.
					if (this.actingSeat >= 0) {
						if (this.actingSeat == this.gameState.mySeat) {
							if (this.bets[this.actingSeat] == this.currentBet) {
								this.checkSeat(this.actingSeat);
							} else {
								this.foldSeat(this.actingSeat);
							}
						} else {
							this.decideAction(this.actingSeat);
						}
						break;
					}

					int players = 0;
					int active = 0;

					for (int i = 0; i < 10; ++i) {
						if (this.allIn[i] || this.inHand[i]) {
							++players;
							if (this.inHand[i]) {
								++active;
							}
						}
					}

					if (this.lastActor < 0) {
						this.lastActor = this.dealer;
					}

					this.actingSeat = (this.lastActor + 1) % 10;

					int skipped;
					// Passes seats not in the hand and seats that already acted and match the bet;
					// after ten steps nobody is due.
					for (skipped = 0; (!this.inHand[this.actingSeat]
					     || this.hasActed[this.actingSeat] && this.bets[this.actingSeat] == this.currentBet)
					     && skipped < 10; ++skipped) {
						this.actingSeat = (this.actingSeat + 1) % 10;
					}

					// Betting continues only while two seats can act, or a bet is outstanding and
					// two seats including all-in ones remain.
					if (skipped < 10 && (active >= 2 || this.currentBet != 0 && players >= 2)) {
						// The local player's prompt carries the amount to call and the minimum
						// raise: currentBet 3000, own bet 1000, raiseLimit 1000 give 2000 and
						// 3000.
						if (this.actingSeat == this.gameState.mySeat) {
							int toCall = this.currentBet - this.bets[this.actingSeat];
							int minRaise = toCall + this.raiseLimit;
							PooledObject message = PooledObject.obtain(11);
							message.callAmount = toCall;
							message.minRaise = minRaise;
							this.enqueue(message);
							// With the timeout shown the turn lasts 25 seconds with a warning at
							// 15; otherwise the wait is long enough that only an action ends it.
							if (this.showTimeout) {
								this.setWaitTime(25000);
								this.timeoutTime = this.now + 15000L;
							} else {
								this.setWaitTime(10000000);
							}
						} else if (this.speed == 0) {
							this.setWaitTime(2000 + (this.random.nextInt() & 511));
						} else {
							this.setWaitTime(600);
						}
						break;
					}

					// Only one seat, in or all in, is left, so it takes the pot without a
					// showdown.
					if (players == 1) {
						PooledObject message = PooledObject.obtain(12);
						message.amount = this.pot;
						this.enqueue(message);
						this.awardUncontestedPot();
						this.announceEliminations();
						if (this.speed == 0) {
							this.setWaitTime(5000);
						} else {
							this.setWaitTime(3000);
						}
						break;
					}

					// Street closed: bets reset, the next street's board cards are dealt, and at
					// street 6 no type 7 message is sent.
					++this.street;
					this.clearActed();

					for (int i = 0; i < 10; ++i) {
						this.bets[i] = 0;
					}

					this.currentBet = 0;
					this.lastActor = -1;
					this.actingSeat = -1;
					PooledObject potMessage = PooledObject.obtain(12);
					potMessage.amount = this.pot;
					this.enqueue(potMessage);
					if (this.street != 6) {
						this.enqueue(PooledObject.obtain(7));
					}

					if (this.street == 3) {
						for (int i = 0; i < 3; ++i) {
							this.communityCards[i] = this.drawCard();
							PooledObject message = PooledObject.obtain(9);
							message.card = (byte) this.communityCards[i];
							message.seat = -1;
							this.enqueue(message);
						}
					} else if (this.street == 4) {
						this.communityCards[3] = this.drawCard();
						PooledObject message = PooledObject.obtain(9);
						message.card = (byte) this.communityCards[3];
						message.seat = -1;
						this.enqueue(message);
					} else if (this.street == 5) {
						this.communityCards[4] = this.drawCard();
						PooledObject message = PooledObject.obtain(9);
						message.card = (byte) this.communityCards[4];
						message.seat = -1;
						this.enqueue(message);
					}

					if (this.speed == 0) {
						this.setWaitTime(3000);
					} else {
						this.setWaitTime(1500);
					}
					break;
				}
				case 6: {
					this.skipWait = false;
					int checked = 0;
					int seat;
					// From lastBettor, finds the next seat that is in or all in and not yet
					// handled, one per timed step.
					for (seat = this.lastBettor;
					     (!this.inHand[seat] && !this.allIn[seat] || this.showdownDone[seat]) && checked < 10;
					     seat = (seat + 1) % 10, ++checked) {
					}

					if (checked < 10) {
						this.handScore[seat] = PokerGame.evaluateHand(this.holeCards[seat],
						                                              this.communityCards, this.street);
						// A hand that scores below the best shown and put in no more than that
						// seat is mucked unseen; one that put in more, or scores higher, is shown
						// since it can still win part of the pot.
						if (this.handScore[seat] < this.bestScore
						    && this.totalContributed[seat] <= this.bestScoreChips) {
							this.foldSeat(seat);
							this.showdownDone[seat] = true;
						} else {
							this.recordShowdown(seat);
						}

						if (this.speed == 0) {
							this.setWaitTime(3000);
						} else {
							this.setWaitTime(1500);
						}
						break;
					}

					// Every seat is handled, so the pot is split and eliminations announced.
					this.distributeSidePots();
					this.announceEliminations();
					if (this.speed == 0) {
						this.setWaitTime(5000);
					} else {
						this.setWaitTime(3000);
					}
					break;
				}
				default:
					break;
				}
				return;
			}

			// Fires the warning once, since timeoutTime is cleared before enqueueing.
			if (this.timeoutTime != 0L && this.timeoutTime < this.now) {
				this.timeoutTime = 0L;
				this.enqueue(PooledObject.obtain(26));
				return;
			}
			break;
		case 4:
			if (this.nextActionTime < this.now) {
				int winner;
				// The first seat with chips is the only one left, since state 4 follows playersLeft
				// reaching 1.
				for (winner = 0; this.chips[winner] == 0; ++winner) {
				}

				StringBuffer text;
				if (winner == this.gameState.mySeat) {
					text = BitmapFont.format(this.texts[6], new StringBuffer[]{this.texts[4]});
					PokerGameScreen.recordTournamentPlace(1, this.variant);
				} else {
					text = BitmapFont.format(this.texts[5], new StringBuffer[]{this.gameState.getPlayerName(winner)});
				}

				this.tableView.showMessage(text);
				this.tableView.addLog(text);
				if (winner == this.gameState.mySeat) {
					this.prompt.setText(this.texts[8]);
				} else {
					this.prompt.setText(this.texts[7]);
				}

				GameScreen.getInstance().scene.setDialog(this.prompt);
				this.state = 5;
			}
			break;
		case 6:
			return;
		default:
			break;
		}
	}

	/**
	 * Pays the smaller of amount and chips. A payment bringing the bet exactly to currentBet is
	 * announced as a call; anything else, blinds and short all-ins included, as a bet, and makes
	 * this seat lastBettor. Raises over a live bet leave potBeforeBet and count pre-flop in
	 * raiseCountThisRound; every other payment stores the pot before payment in potBeforeBet. A seat
	 * left with no chips moves from inHand to allIn.
	 */
	private void placeBet(int seat, int amount) {
		int paid;
		if (amount < this.chips[seat]) {
			paid = amount;
		} else {
			paid = this.chips[seat];
		}

		PooledObject message;
		if (amount + this.bets[seat] == this.currentBet) {
			message = PooledObject.obtain(15);
			message.seat = (byte) seat;
			message.amount = -1;
			this.enqueue(message);
		} else {
			this.previousBettor = this.lastBettor;
			this.lastBettor = seat;
			message = PooledObject.obtain(8);
			message.amount = paid;
			message.seat = (byte) seat;
			this.enqueue(message);
		}

		if (this.bets[seat] + paid > this.currentBet) {
			this.lastRaise = this.bets[seat] + paid - this.currentBet;
			if (this.street >= 2 && this.currentBet > 0) {
				if (this.street == 2) {
					++this.raiseCountThisRound;
					this.lastRaiserSeat = seat;
				}
			} else {
				this.potBeforeBet = this.pot;
			}
		} else {
			this.potBeforeBet = this.pot;
		}

		this.bets[seat] += paid;
		this.pot += paid;
		// currentBet only grows; a short all-in below it leaves it alone.
		if (this.bets[seat] > this.currentBet) {
			this.currentBet = this.bets[seat];
		}

		this.totalContributed[seat] += paid;
		this.chips[seat] -= paid;
		if (this.chips[seat] == 0) {
			message = PooledObject.obtain(24);
			message.seat = (byte) seat;
			this.enqueue(message);
			this.inHand[seat] = false;
			this.allIn[seat] = true;
		}

		this.lastActor = seat;
		this.actingSeat = -1;
		this.hasActed[seat] = true;
	}

	private void checkSeat(int seat) {
		PooledObject message = PooledObject.obtain(16);
		message.seat = (byte) seat;
		this.enqueue(message);
		this.lastActor = seat;
		this.actingSeat = -1;
		this.hasActed[seat] = true;
	}

	/**
	 * bets and totalContributed stay as they were, so folded money still counts in the side-pot
	 * caps.
	 */
	private void foldSeat(int seat) {
		PooledObject message = PooledObject.obtain(17);
		message.seat = (byte) seat;
		this.enqueue(message);
		this.inHand[seat] = false;
		this.lastActor = seat;
		this.actingSeat = -1;
		this.hasActed[seat] = true;
	}

	/**
	 * All-in seats never set bestScore, so later hands are not mucked against a score that may win
	 * only part of the pot.
	 */
	private void recordShowdown(int seat) {
		this.showdownDone[seat] = true;
		if (this.handScore[seat] > this.bestScore && !this.allIn[seat]) {
			this.bestScore = this.handScore[seat];
			this.bestScoreChips = this.totalContributed[seat];
		}

		PooledObject message = PooledObject.obtain(9);
		message.card = (byte) this.holeCards[seat][0];
		message.seat = (byte) seat;
		this.enqueue(message);
		message = PooledObject.obtain(9);
		message.card = (byte) this.holeCards[seat][1];
		message.seat = (byte) seat;
		this.enqueue(message);
	}

	/**
	 * Called only when exactly one seat is in or all in, which the search loop needs to stop.
	 */
	private void awardUncontestedPot() {
		int seat;
		for (seat = 0; !this.inHand[seat] && !this.allIn[seat]; seat = (seat + 1) % 10) {
		}

		this.chips[seat] += this.pot;
		PooledObject message = PooledObject.obtain(14);
		message.amount = this.pot;
		message.seat = (byte) seat;
		message.handRank = -1;
		this.enqueue(message);
	}

	/**
	 * Pays the pot out in rounds: the best shown score (ties split) wins up to its cap, every cap
	 * is reduced by that share, exhausted seats drop out and the next best takes what is left.
	 * Shares are split in whole multiples of gameState.blindStep, with leftover units going to the
	 * first ranked winner.
	 */
	private void distributeSidePots() {
		int unit = this.gameState.blindStep;
		int[] caps = new int[10];
		int[] winnings = new int[10];
		int[][] ranking = new int[10][2];

		// the most each seat can win from every other seat
		for (int i = 0; i < 10; ++i) {
			// Includes the seat's own stake: with contributions 10000, 4000 and 10000 the caps are
			// 24000, 12000 and 24000.
			caps[i] = 0;

			for (int j = 0; j < 10; ++j) {
				if (this.totalContributed[i] < this.totalContributed[j]) {
					caps[i] += this.totalContributed[i];
				} else {
					caps[i] += this.totalContributed[j];
				}
			}
		}

		int remaining = this.pot;
		// Ranking starts at the dealer's left; seats not shown score 0 and win only if nothing
		// else remains.
		int seat = (this.dealer + 1) % 10;

		for (int i = 0; i < 10; ++i) {
			if (this.showdownDone[seat]) {
				ranking[i][0] = this.handScore[seat];
			} else {
				ranking[i][0] = 0;
			}

			ranking[i][1] = seat;
			seat = (seat + 1) % 10;
		}

		int share;
		for (; remaining > 0; remaining -= share) {
			for (int i = 0; i < 9; ++i) {
				for (int j = i + 1; j < 10; ++j) {
					if (ranking[i][0] < ranking[j][0]) {
						int swap = ranking[i][0];
						ranking[i][0] = ranking[j][0];
						ranking[j][0] = swap;
						swap = ranking[i][1];
						ranking[i][1] = ranking[j][1];
						ranking[j][1] = swap;
					}
				}
			}

			int top = ranking[0][0];
			int winners = 0;
			share = remaining;

			// Tied top scores all win, and the share is the smallest cap among them; pot 24000
			// with the 4000 seat best gives a share of 12000, and the remaining 12000 goes to the
			// next best.
			for (; winners < 10 && ranking[winners][0] == top; ++winners) {
				if (caps[ranking[winners][1]] < share) {
					share = caps[ranking[winners][1]];
				}
			}

			int leftover = share;

			for (int i = 0; i < winners; ++i) {
				// Two winners sharing 5000 with a unit of 1000 get 2000 each, and the leftover
				// 1000 goes to ranking[0].
				winnings[ranking[i][1]] += unit * (share / (winners * unit));
				leftover -= unit * (share / (winners * unit));
			}

			for (; leftover > 0; leftover -= unit) {
				winnings[ranking[0][1]] += unit;
			}

			// Every seat gives up the share; a cap at or below zero sets its score to 0 for later
			// rounds.
			for (int i = 0; i < 10; ++i) {
				caps[ranking[i][1]] -= share;
				if (caps[ranking[i][1]] <= 0) {
					ranking[i][0] = 0;
				}
			}
		}

		seat = (this.dealer + 1) % 10;

		for (int i = 0; i < 10; ++i) {
			if (winnings[seat] > 0) {
				this.chips[seat] += winnings[seat];
				PooledObject message = PooledObject.obtain(14);
				message.amount = winnings[seat];
				message.seat = (byte) seat;
				message.handRank = (byte) (this.handScore[seat] >> 20);
				this.enqueue(message);
			}

			seat = (seat + 1) % 10;
		}
	}

	/**
	 * Handles each occupied, enabled seat with no chips in ascending order of startChips, so among
	 * seats busted in one hand the smaller starting stack gets the worse place. Each takes
	 * playersLeft as its place before playersLeft drops: with playersLeft 6 and seats that started with
	 * 3000 and 8000 out, they place 6th and 5th and 4 remain.
	 */
	private void announceEliminations() {
		boolean playerOut = false;
		int[][] order = new int[10][2];
		StringBuffer summary = new StringBuffer();

		for (int i = 0; i < 10; ++i) {
			order[i][0] = this.startChips[i];
			order[i][1] = i;
		}

		for (int i = 0; i < 9; ++i) {
			for (int j = i + 1; j < 10; ++j) {
				if (order[i][0] > order[j][0]) {
					int swap = order[i][0];
					order[i][0] = order[j][0];
					order[j][0] = swap;
					swap = order[i][1];
					order[i][1] = order[j][1];
					order[j][1] = swap;
				}
			}
		}

		for (int i = 0; i < 10; ++i) {
			if (this.chips[order[i][1]] == 0
			    && this.gameState.isSlotOccupied(order[i][1])
			    && this.gameState.isSlotEnabled(order[i][1])) {
				StringBuffer place = new StringBuffer(2);
				place.append(this.playersLeft);
				StringBuffer line;
				if (order[i][1] == this.gameState.mySeat) {
					line = BitmapFont.format(this.texts[2], new StringBuffer[]{this.texts[4], place});
					PokerGameScreen.recordTournamentPlace(this.playersLeft, this.variant);
				} else {
					line = BitmapFont.format(this.texts[3],
					                         new StringBuffer[]{this.gameState.getPlayerName(order[i][1]), place});
				}

				summary.append(line);
				summary.append('.');
				summary.append(' ');
				this.tableView.addLog(line);
				PooledObject message = PooledObject.obtain(23);
				message.seat = (byte) order[i][1];
				this.enqueue(message);
				if (order[i][1] == this.gameState.mySeat) {
					playerOut = true;
				} else {
					message = PooledObject.obtain(13);
					message.seat = (byte) order[i][1];
					this.enqueue(message);
				}

				--this.playersLeft;
			}
		}

		// Blinds rotate only if a game remains; if the local player is out the tournament stops at
		// state 5 with the prompt, otherwise street 0 deals the next hand.
		if (this.playersLeft > 1) {
			this.rotateBlinds();
			PooledObject message = PooledObject.obtain(5);
			message.seat = (byte) this.dealer;
			this.enqueue(message);
			if (playerOut) {
				this.state = 5;
				this.prompt.setText(this.texts[7]);
				GameScreen.getInstance().scene.setDialog(this.prompt);
			} else {
				this.street = 0;
			}
		} else {
			this.state = 4;
		}

		if (summary.length() > 0) {
			this.tableView.showMessage(summary);
		}
	}

	/**
	 * Seats the local player and starts the opponent seating two seconds later.
	 */
	public final void takeSeat(int seat) {
		PooledObject message = PooledObject.obtain(1);
		message.result = 0;
		this.enqueue(message);
		this.seatTaken[seat] = true;
		message = PooledObject.obtain(2);
		message.result = 0;
		message.amount = this.startingStack;
		this.enqueue(message);
		message = PooledObject.obtain(4);
		message.seat = (byte) seat;
		this.enqueue(message);
		this.nextActionTime = System.currentTimeMillis() + 2000L;
		this.state = 1;
	}

	/**
	 * Carries out the local player's bet or raise only on their turn; nextActionTime 0 makes the
	 * next update pick the following seat at once.
	 */
	public final void bet(int amount) {
		if (this.gameState.mySeat == this.actingSeat) {
			this.placeBet(this.actingSeat, amount);
			this.nextActionTime = 0L;
			this.timeoutTime = 0L;
		}
	}

	/**
	 * Choice 1 folds; any other choice calls when behind and checks when level.
	 */
	public final void foldOrCall(int choice) {
		if (this.gameState.mySeat == this.actingSeat) {
			if (choice == 1) {
				this.foldSeat(this.actingSeat);
			} else if (this.currentBet > this.bets[this.actingSeat]) {
				this.placeBet(this.actingSeat, this.currentBet - this.bets[this.actingSeat]);
			} else {
				this.checkSeat(this.actingSeat);
			}

			this.nextActionTime = 0L;
			this.timeoutTime = 0L;
		}
	}

	public final void clearTable() {
	}

	public final void setAutoBlinds(boolean enabled) {
	}

	public final void confirmPresence() {
	}

	public final boolean isOnline() {
		return false;
	}

	public final long getTurnTime() {
		return 22000L;
	}

	public final void buyIn(int seat) {
	}

	public final void sitIn() {
	}

	public final void sendChat(String str) {
	}

	public final void answerPostBlind(boolean enabled) {
	}

	/**
	 * Key -6 and -7 on the end prompt both close it, one opening the tournament screen and the
	 * other reloading the menu; -6 on the level notice resumes play at street 1, and other sources
	 * go to the inherited handler.
	 */
	public final void onCommand(Widget source, int key) {
		if (source == this.prompt) {
			if (key == -6) {
				super.setDialog(null);
				PokerGameScreen.getInstance().openTournament();
				return;
			}

			if (key == -7) {
				super.setDialog(null);
				PokerGameScreen.getInstance().requestMenuReload();
				return;
			}
		} else {
			if (source == this.notice && key == -6) {
				super.setDialog(null);
				this.state = 3;
				PooledObject message = PooledObject.obtain(6);
				message.handNumber = this.handNumber;
				this.enqueue(message);
				this.street = 1;
				this.enqueue(PooledObject.obtain(7));
				return;
			}

			super.onCommand(source, key);
		}
	}
}
