/**
 * Canvas for the poker table.
 * Dispatches queued game events to the table, action and options views.
 *
 * Handles the event queue, game state transitions, timeout handling,
 * sound effects and hand evaluation (best 5 cards of 7).
 */
public abstract class GameCanvas extends BaseScreen 
						implements CommandListener {
	
	// event queue (ring buffer)
	private PooledObject[] eventQueue;
	private int queueSize;
	private int queueHead, queueTail;
	
	// sub-view composition
	public NumberRenderer tableView;
	public BidScreen actionView;
	public OptionMenu optionMenu;
	
	public GameState gameState;
	public static StringBuffer[] messages;
	
	// current state
	private int phase;
	private long phaseStartTime;
	private int callAmount;
	
	// log line built while processing an event
	public StringBuffer logBuffer = new StringBuffer(100);
	public int logPending;
	public boolean handReported = false;
	private long totalBet = 0;
	private long startingChips = 0;
	private static final int STATE_DEAL = 0;
	private static final int STATE_DRAW = 1;
	private static final int STATE_SHOW = 2;
	private static final int STATE_DONE = 3;
	private static final long TIMEOUT_MS = 3000;
	
	// sound effect indices
	private static final int SND_ALERT = 0;
	private static final int SND_CALL = 1;
	private static final int SND_FOLD = 2;
	private static final int SND_WIN = 3;
	private static final int SND_CHECK = 4;
	private static final int SND_RAISE = 5;
	private static final int SND_CARD = 6;
	
	// MIDI resource files
	private static final String[] SOUND_FILES = {
		"alert.mid",    // 0
		"call.mid",     // 1
		"fold.mid",     // 2
		"win.mid",      // 3
		"check.mid",    // 4
		"raise.mid",    // 5
		"card.mid",     // 6
	};
	
	/**
	 * Parallel to SOUND_FILES, one type per sound index.
	 */
	private static final String[] MIME_TYPES = {
		"audio/midi",
		"audio/midi",
		"audio/midi",
		"audio/midi",
		"audio/midi",
		"audio/midi",
		"audio/midi",
	};
	
	// sound
	public SoundPlayer midi;
	
	// hand result tracking
	private int foldRound = -1;
	private boolean bonusPending = false;
	private boolean heroActed = false;
	
	// event queue init
	private void initQueue() {
		// Room for all 50 events of PooledObject's pool, so no pending event is overwritten. Head
		// and tail wrap modulo the length.
		eventQueue = new PooledObject[50];
		queueSize = 0;
		queueHead = 0;
		queueTail = 0;
	}
	
	/**
	 * Synchronized so the updates to tail and size don't interleave with dequeue.
	 */
	public final synchronized void enqueue(PooledObject e) {
		eventQueue[queueTail] = e;
		// For example, a tail of 49 wraps to 0.
		queueTail = (queueTail + 1) % eventQueue.length;
		queueSize++;
	}

	public final synchronized PooledObject dequeue() {
		// An empty queue returns null, which is what ends the drain loops.
		if (queueSize == 0) return null;
		PooledObject e = eventQueue[queueHead];
		// Clearing the slot drops the queue's reference to the dequeued event.
		eventQueue[queueHead] = null;
		queueHead = (queueHead + 1) % eventQueue.length;
		queueSize--;
		return e;
	}
	
	// static game state (used by views)
	public static final void setMessages(StringBuffer[] msgs) {
		messages = msgs;
	}
	
	public static final void clearMessages() {
		messages = null;
	}
	
	// constructor
	public GameCanvas() {
		super(GameScreen.getInstance().getGraphics());
		PooledObject.initPool();
		initQueue();
		listener = this;
		phase = STATE_DEAL;
		
		// create table view
		tableView = new NumberRenderer(this, GameScreen.getInstance().getGraphics());
		
		// create action view
		actionView = new BidScreen(this, GameScreen.getInstance().getGraphics());
		
		// create options view
		optionMenu = new OptionMenu(this, tableView, actionView, GameScreen.getInstance().getGraphics());
		
	}
	
	// attach to game state and setup
	public void attach(GameState gameState) {
		this.gameState = gameState;
		
		// wire up sub-views
		actionView.setGameState(gameState);
		tableView.setGameState(gameState);
		
		// track starting chips
		startingChips = gameState.getStack(gameState.mySeat);
		
		// init sound effects
		midi = new SoundPlayer(SOUND_FILES, MIME_TYPES, 100);
		midi.start();
		
		// restore saved sound preference
		midi.soundEnabled = PokerGameScreen.cardFlags[0];
		
		if (isOnline()) {
			// The options toggle starts disabled when attaching online.
			optionMenu.setOptionEnabled(false);
		}
	}
	
	// audio control
	public final void setSoundEnabled(boolean enable) {
		midi.soundEnabled = enable;
	}
	
	// process all queued events
	public final void drainEvents() {
		PooledObject evt;
		for (evt = dequeue(); evt != null; evt = dequeue()) {
			processEvent(evt);
			// The event is recycled right after processing and must not be kept past this point.
			PooledObject.recycle(evt);
		}
		tableView.resetTiming();
		actionView.startTimer();
	}
	
	// main game loop
	public void update() {
		
		// check for timeout
		if (phase == STATE_DONE ||
			(phase == STATE_SHOW &&
			 System.currentTimeMillis() - phaseStartTime > TIMEOUT_MS)) {
			// STATE_DONE resolves at once, while STATE_SHOW waits for TIMEOUT_MS. For example, it
			// fires on the first frame more than 3000 ms after phaseStartTime, and only once.
			phase = STATE_DRAW;
			resolveTimeout();
		}
		
		// process one event per frame for animations
		if (!tableView.isSliding()) {
			PooledObject evt;
			if ((evt = dequeue()) != null) {
				processEvent(evt);
				PooledObject.recycle(evt);
				tableView.invalidate();
			}
		}
		
		// update all sub views
		tableView.update();
		actionView.update();
		optionMenu.update();
		
		tableView.paint();
		
		actionView.paint();
		optionMenu.paint();
	}
	
	public final void dispose() {
		tableView = null;
		actionView = null;
		optionMenu = null;
		if (midi != null)
			midi.release();
		midi = null;
	}
	
	// post a message to the table display
	public final void postMessage(StringBuffer text) {
		// Produces "name: text" using our own seat's name.
		StringBuffer msg;
		(msg = new StringBuffer(gameState.getPlayerName(gameState.mySeat).toString()))
			.append(':');
		msg.append(' ');
		msg.append(text);
		tableView.addLine(msg);
	}
	
	// show a specific phase
	public final void showActionPhase(int state) {
		actionView.setState(state);
	}
	
	private void recordChipCount() {
		// The reported count is bankroll plus the chips at our seat. In offline mode it is kept as
		// pending instead.
		int chips = gameState.bankroll + gameState.getStack(gameState.mySeat);
		if (PokerGameScreen.getInstance().playMoney) {
			PokerGameScreen.getInstance().playBalance = chips;
		} else {
			PokerGameScreen.getInstance().realBalance = chips;
		}
	}
	
	private void resolveTimeout() {
		// With the options view active a timeout disconnects. Otherwise the chip count is recorded
		// before the timeout is sent.
		if (optionMenu.resume) {
			onIdle();
			PokerGameScreen.getInstance().requestMenuReload();
		} else {
			recordChipCount();
			PokerGameScreen.getInstance().showRecoveredSession();
		}
	}
	
	private void processEvent(PooledObject e) {
		
		// The log line is rebuilt per event and is shown at the end if it is non-empty.
		logBuffer.setLength(0);
		logPending = 0;
		
		switch (e.tag) {
			case 1:
			
				if (e.result == 0) {
					gameState.setNameSlot(gameState.selectedSlot);
					
					if (isOnline()) {
						actionView.setState(3);
					}
					tableView.phase = 0;
				} else if (gameState.isFull()) {
					actionView.setState(11);
				} else {
					gameState.selectNextSlot();
					actionView.setState(2);
					tableView.phase = 1;
				}
				break;
			
			case 2:
				if (e.result == 0) {
					gameState.buyIn(e.amount);
				} else {
					actionView.setState(3);
				}
				break;
			
			case 4:
				if (e.seat == gameState.mySeat) {
					logBuffer.append(BitmapFont.format(GameCanvas.messages[32], new StringBuffer[] {
						GameCanvas.messages[29]
					}));
					if (isOnline()) {
						optionMenu.setOptionEnabled(true);
					}
				} else {
					logBuffer.append(BitmapFont.format(GameCanvas.messages[31], new StringBuffer[] {
						gameState.getPlayerName(e.seat)
					}));
				}
				gameState.setActive(e.seat, true);
				break;
			
			case 8:
				{
					byte seat = e.seat;
					int amount = e.amount;
					
					// show the seat's bet
					tableView.showBet(seat);
					
					if (gameState.phase < 2)
					{
						if (gameState.getTopValue() == 0) {
							if (seat == gameState.mySeat) {
								logBuffer.append(BitmapFont.format(GameCanvas.messages[56], new StringBuffer[] {
									GameCanvas.messages[29]
								}));
							} else {
								logBuffer.append(BitmapFont.format(GameCanvas.messages[57], new StringBuffer[] {
									gameState.getPlayerName(seat)
								}));
							}
						} else {
							if (seat == gameState.mySeat) {
								logBuffer.append(BitmapFont.format(GameCanvas.messages[58], new StringBuffer[] {
									GameCanvas.messages[29]
								}));
							} else {
								logBuffer.append(BitmapFont.format(GameCanvas.messages[59], new StringBuffer[] {
									gameState.getPlayerName(seat)
								}));
							}
						}
						gameState.placeBet(seat, amount);
					} else {
						StringBuffer msg = null;
						if (gameState.getTopValue() == 0) {
							if (seat == gameState.mySeat) {
								msg = GameCanvas.messages[46];
							} else {
								msg = GameCanvas.messages[47];
							}
							tableView.setPopup(seat, 5);
						} else {
							if (seat == gameState.mySeat) {
								msg = GameCanvas.messages[48];
							} else {
								msg = GameCanvas.messages[49];
							}
							tableView.setPopup(seat, 3);
						}
					
						gameState.placeBet(seat, amount);
					
						queueSound(SND_RAISE);
					
						// no chips left after the bet
						if (gameState.getStack(seat) == 0) {
							if (seat == gameState.mySeat) {
								msg = GameCanvas.messages[52];
							} else {
								msg = GameCanvas.messages[53];
							}
							tableView.setPopup(seat, 2);
						}
					
						StringBuffer[] args = null;
						if (seat == gameState.mySeat) {
							args = new StringBuffer[] {
								GameCanvas.messages[29],
								PokerGameScreen.formatScore(amount)
							};
						} else {
							args = new StringBuffer[] {
								gameState.getPlayerName(seat),
								PokerGameScreen.formatScore(amount)
							};
						}
						logBuffer.append(BitmapFont.format(msg, args));
						
						tableView.setAutoScroll(true);
					}
				}
				break;
			
			case 9:
				// deal card to the seat
				queueSound(SND_CARD);
				gameState.addCard(e.card, e.seat);
				actionView.requestPaint();
				break;
			
			case 10:
				{
					logBuffer.append(e.text);
				}
				break;
			
			case 11:
				// stop the active animation
				if (tableView.screenId == 3) {
					optionMenu.reset();
					tableView.restorePreviousScreen();
				}
				
				queueSound(SND_ALERT);
				
				callAmount = e.callAmount;
				
				actionView.setLimits(callAmount, e.minRaise);
				
				tableView.setAutoScroll(true);
				break;
			
			case 12:
				tableView.beginSlideForward();
				break;
			
			case 13:
				{
				byte seat = e.seat;
				if (seat != gameState.mySeat) {
					// another seat left
					logBuffer.append(gameState.getPlayerName(seat));
					logBuffer.append(' ');
					logBuffer.append(GameCanvas.messages[39]);
					
					gameState.clearSlot(seat);
					
					if (actionView.state == 11 &&
						gameState.minBuyIn < gameState.bankroll &&
						!gameState.isFull()) {
						gameState.selectedSlot = seat;
						actionView.setState(2);
						tableView.phase = 1;
					}
					
					tableView.invalidate();
					actionView.requestPaint();
					
					if (gameState.isSettled()) {
						gameState.resetCards();
						gameState.clearBoard();
					}
				} else {
					// our own seat
					if (isOnline()) {
						// Our seat leaving online starts the show timer, which update
						// resolves after TIMEOUT_MS.
						phase = STATE_SHOW;
						phaseStartTime = System.currentTimeMillis();
					} else {
						onIdle();
						PokerGameScreen.getInstance().requestMenuReload();
					}
				}
				break;
			}
			
			case 5:
				gameState.dealerSeat = e.seat;
				break;
			
			case 6:
				{
				int hand = e.handNumber;
				
				// a pending timeout fires once the next hand starts
				if (phase == STATE_SHOW) phase = STATE_DONE;
				
				heroActed = false;
				bonusPending = false;
				foldRound = -1;
				handReported = false;
				// Baseline chips and totalBet reset per hand, since case 14 compares against them.
				startingChips = gameState.getStack(gameState.mySeat);
				totalBet = 0;
				
				gameState.startGame(hand);
				
				logBuffer.append("---");
				logBuffer.append(GameCanvas.messages[35]);
				logBuffer.append(' ');
				logBuffer.append(e.handNumber);
				logPending = 1;
				}
				break;
				
			case 7:
				{
				int state = actionView.state;
				
					// reset to idle between rounds unless in one of these states
					if (state != 3 &&
						state != 11 &&
						state != 2 &&
						state != 6 &&
						state != 8 &&
						state != 9 &&
						state != 12 &&
						state != 14) {
						actionView.setState(0);
					}
					
					// update local round
					gameState.advancePhase();
					
					// log new board stages
					int newRound = gameState.phase;
					if (newRound >= 3) {
						logBuffer.append("---");
						switch (newRound) {
							case 3:
								logBuffer.append(GameCanvas.messages[36]);
								tableView.addMessage(GameCanvas.messages[36]);
								break;
							case 4:
								logBuffer.append(GameCanvas.messages[37]);
								tableView.addMessage(GameCanvas.messages[37]);
								break;
							case 5:
								logBuffer.append(GameCanvas.messages[38]);
								tableView.addMessage(GameCanvas.messages[38]);
								break;
						}
					}
				}
				break;
			
			case 14:
				{
					byte seat = e.seat;
					int bet = e.amount;
					byte handRank = e.handRank;
					
					// update bet on the table
					gameState.addPendingScoreAt(seat, bet);
					// totalBet accumulates over the whole hand until the next case 6.
					totalBet += bet;
					
					if (seat == gameState.mySeat) {
						heroActed = true;
					}
					
				// total bets cover the required total
				if (totalBet >= gameState.getNetTotal()) {
					// The bonus needs our seat in the hand, an action from us this hand, and chips
					// plus pot plus bonus above the starting chips.
					if (gameState.isSlotEnabled(gameState.mySeat) &&
					startingChips < gameState.getStack(gameState.mySeat) + gameState.getPendingScore(gameState.mySeat) + gameState.baseTotal &&
					heroActed) {
							bonusPending = true;
							queueSound(SND_WIN);
					}
					
					// report hand only once
					if (!handReported) {
						// The hand is reported at most once per hand. Case 17 also sets the flag
						// when we fold.
						reportHand();
						handReported = true;
					}
					
					for (int i = 0; i < 10; i++) {
						if (gameState.getPendingScore(i) > 0) {
							tableView.beginSlideBackward(i);
							tableView.startFlash(i);
							tableView.setWinAmount(i, gameState.getPendingScore(i));
						}
					}
				}
					
					if (handRank == -1) {
						if (seat == gameState.mySeat) {
							logBuffer.append(BitmapFont.format(GameCanvas.messages[25], new StringBuffer[] {
								GameCanvas.messages[29],
								PokerGameScreen.formatScore(bet)
							}));
						} else {
							logBuffer.append(BitmapFont.format(GameCanvas.messages[26], new StringBuffer[] {
								gameState.getPlayerName(seat),
								PokerGameScreen.formatScore(bet)
							}));
						}
					} else {
						if (seat == gameState.mySeat) {
							logBuffer.append(BitmapFont.format(GameCanvas.messages[27], new StringBuffer[] {
								GameCanvas.messages[29],
								PokerGameScreen.formatScore(bet),
								BidScreen.handRankName(handRank)
							}));
						} else {
							logBuffer.append(BitmapFont.format(GameCanvas.messages[28], new StringBuffer[] {
								gameState.getPlayerName(seat),
								PokerGameScreen.formatScore(bet),
								BidScreen.handRankName(handRank)
							}));
						}
					}
					logPending = 1;
					
					// don't display while in one of these action states
					int actionState = actionView.state;
					if (actionState != 2 &&
						actionState != 3 &&
						actionState != 6 &&
						actionState != 8 &&
						actionState != 11 &&
						actionState != 9 &&
						actionState != 12) {
						tableView.addMessage(logBuffer);
						actionView.showMessage(logBuffer);
					}
					
					tableView.setAutoScroll(true);
				}
					break;
			
			case 15:
				{
					byte seat = e.seat;
					int amount = e.amount;
					
					// show the seat's bet
					tableView.showBet(seat);
					
					if (amount == -1) {
						StringBuffer[] name;
						if (seat == gameState.mySeat) {
							name = new StringBuffer[] { GameCanvas.messages[29] };
						} else {
							name = new StringBuffer[] { gameState.getPlayerName(seat) };
						}
						
						// seat leaves the hand
						gameState.fillSlot(seat);
						
						queueSound(SND_CALL);
						
						StringBuffer msg = null;
						
						if (gameState.getStack(seat) == 0) {
							if (seat == gameState.mySeat) {
								msg = GameCanvas.messages[50];
							} else {
								msg = GameCanvas.messages[51];
							}
							tableView.setPopup(seat, 2);
						} else {
							if (seat == gameState.mySeat) {
								msg = GameCanvas.messages[44];
							} else {
								msg = GameCanvas.messages[45];
							}
							tableView.setPopup(seat, 4);
						}
						
						logBuffer.append(BitmapFont.format(msg, name));
					} else {					
						gameState.markSlot(seat);
						
						StringBuffer msg = null;
						StringBuffer[] msgName = null;
						
						if (gameState.getSlotValue(seat) > 0) {
							if (seat == gameState.mySeat) {
								msg = GameCanvas.messages[52];
								msgName = new StringBuffer[] {
									GameCanvas.messages[29],
									PokerGameScreen.formatScore(gameState.getSlotValue(seat))
								};
							} else {
								msg = GameCanvas.messages[53];
								msgName = new StringBuffer[] {
									gameState.getPlayerName(seat),
									PokerGameScreen.formatScore(gameState.getSlotValue(seat))
								};
							}
						} else {
							if (seat == gameState.mySeat) {
								msg = GameCanvas.messages[54];
								msgName = new StringBuffer[] {
									GameCanvas.messages[29]
								};
							} else {
								msg = GameCanvas.messages[55];
								msgName = new StringBuffer[] {
									gameState.getPlayerName(seat)
								};
							}
						}
						
						logBuffer.append(BitmapFont.format(msg, msgName));
						
						tableView.setPopup(seat, 2);
					}
					
					tableView.setAutoScroll(true);
				}
				break;
			
			case 16:
				{
				byte seat = e.seat;
				
				// show the seat's bet
				tableView.showBet(seat);
				
				gameState.touchSlot(seat);
				
				queueSound(SND_CHECK);
				
				if (seat == gameState.mySeat) {
					logBuffer.append(BitmapFont.format(GameCanvas.messages[40], new StringBuffer[] {
						GameCanvas.messages[29]
					}));
				} else {
					logBuffer.append(BitmapFont.format(GameCanvas.messages[41], new StringBuffer[] {
						gameState.getPlayerName(seat)
					}));
				}
				
				tableView.setPopup(seat, 1);
				
				tableView.setAutoScroll(true);
				}
				break;
			
			case 17:
				{
				byte foldSeat = e.seat;
				
				if (foldSeat == gameState.mySeat) {
					// we folded: remember the round and report the hand, unless case 14 already did
					foldRound = gameState.phase;
					if (!handReported) {
						reportHand();
					}
					handReported = true; // prevent duplicate report
				}
				
				// show the seat's bet
				tableView.showBet(foldSeat);
				
				// set hand inactive
				gameState.setLastSlot(foldSeat);
				
				queueSound(SND_FOLD);
				
				if (foldSeat == gameState.mySeat) {
					logBuffer.append(BitmapFont.format(GameCanvas.messages[42], new StringBuffer[] {
						GameCanvas.messages[29]
					}));
				} else {
					logBuffer.append(BitmapFont.format(GameCanvas.messages[43], new StringBuffer[] {
						gameState.getPlayerName(foldSeat)
					}));
				}
				
				tableView.setPopup(foldSeat, 0);
				
				tableView.setAutoScroll(true);
				
				}
				break;
			
			case 18:
				{
					StringBuffer chatMsg;
					(chatMsg = new StringBuffer())
						.append(gameState.getPlayerName(e.seat));
					chatMsg.append(':');
					chatMsg.append(' ');
					chatMsg.append(e.text);
					tableView.addLine(chatMsg);
				}
				break;
			
			case 19:
				if (gameState.mySeat == e.seat) {
					// stop the active animation
					if (tableView.screenId == 3) {
						optionMenu.reset();
						tableView.restorePreviousScreen();
					}
					actionView.selectIndex(e.amount);
				}
				break;
			
			case 20:
				{
					byte seat = e.seat;
					StringBuffer name;
					
					name = new StringBuffer(e.playerName);
					
					if (actionView.state == 2 &&
					    gameState.selectedSlot == seat) {
						// Advancing the turn happens first, so the -1 check below sees the updated
						// pending seat.
						gameState.selectNextSlot();
					}
					
					gameState.setSlotName(seat, name);
					
					if (actionView.state == 2 &&
					    gameState.selectedSlot == -1) {
						actionView.setState(11);
					}
					
					logBuffer.append(name);
					logBuffer.append(' ');
					logBuffer.append(GameCanvas.messages[30]);
					
					actionView.requestPaint();
				}
				break;
			
			case 21:
				// sync bonus amount
				gameState.baseTotal = e.amount;
				break;
			
			case 22:
				actionView.setState(6);
				break;
			
			case 23:
				{
					byte winner = e.seat;
					
					if (!optionMenu.isFirstOptionSelected() && winner == gameState.mySeat) {
						gameState.clearCardsOf(winner);
						
						// stop the active animation
						if (tableView.screenId == 3) {
							tableView.restorePreviousScreen();
							optionMenu.reset();
						}
						
						if (gameState.getStack(winner) == 0) {
							if (isOnline()) {
								gameState.clearBoard();
								gameState.resetCards();
								gameState.restoreBuyIns();
								actionView.setState(3);
							} else {
								actionView.setState(0);
							}
						} else {
							actionView.showHint();
						}
					}
					
					gameState.setActive(winner, false);
					
					if (winner == gameState.mySeat) {
						logBuffer.append(BitmapFont.format(GameCanvas.messages[33], new StringBuffer[] {
							GameCanvas.messages[29]
						}));
					} else {
						logBuffer.append(BitmapFont.format(GameCanvas.messages[34], new StringBuffer[] {
							gameState.getPlayerName(winner)
						}));
					}
					
				if (gameState.isSettled()) {
					gameState.resetCards();
					gameState.clearBoard();
				}
				}
				break;
			
			case 25:
				gameState.setSlotScore(e.seat, e.amount);
				break;
			
			case 26:
				if (gameState.findNextSlot() == gameState.mySeat) {
					showNewHand();
					queueSound(SND_ALERT);
				}
				break;
			
			case 27:
				{
					gameState.consumeScore(e.seat, e.amount);
				}
				break;
			
			case 28:
				// stop the active animation
				if (tableView.screenId == 3) {
					optionMenu.reset();
					tableView.restorePreviousScreen();
				}
				actionView.setState(12);
				break;
			
			case 29:
				tableView.addMessage(new StringBuffer(e.text));
				break;
		}
		
		// Shown when option 4 is set or the event marked its line as pending.
		if (logBuffer.length() > 0 &&
			(PokerGameScreen.cardFlags[4] || logPending == 1)) {
			tableView.appendLog(logBuffer);
		}
	}
	
	public void onIdle() {}
	
	// abstract methods implemented by platform subclass
	public abstract boolean isOnline();
	public abstract long getTurnTime();
	public void onResume(boolean resume) {
		phase = STATE_DRAW;
	}
	public abstract void buyIn(int amount);
	public abstract void showChipsAt(int seat);
	public abstract void confirmPresence();
	public abstract void showStatus(String msg);
	public abstract void sendAmount(int amount);
	public abstract void sendAction(int action);
	public abstract void showNewHand();
	public abstract void hideControls();
	public abstract void setBettingEnabled(boolean enable);
	public abstract void setChoice(boolean enable);
	
	// sync audio options toggle with current sound state
	public final void sendChoice() {
		optionMenu.syncToggle();
	}
	
	// dispatch key events to the options menu, action view or table view
	
	public void handleKeyPressed(final Widget e, final int keyCode) {
			
		// This check runs before the open check, so if the -7 leaves the menu open it is also
		// delivered to it.
		if (keyCode == -7 &&
			actionView.state != 7 &&
			actionView.state != 9) {
			
			optionMenu.advanceState();
		}
		
		// an open options menu consumes the key
		if (optionMenu.isOpen()) {
			optionMenu.onKey(keyCode);
			return;
		}
		
		if (!actionView.dispatchKey(keyCode))
			tableView.handleKey(keyCode);
	}
	
	// route key release to the options menu, action view or table view
	public final void handleKeyReleased(final Widget e, final int keyCode) {
			
		if (optionMenu.isOpen()) {
			optionMenu.onKeyReleased(keyCode);
			return;
		}
		
		if (!actionView.handleKeyUp(keyCode))
			tableView.handleKeyRelease(keyCode);
	}
	
	// queue a sound effect by index
	public final void queueSound(final int index) {
		midi.play(index);
	}
	
	/**
	 * Report hand to server if we have both hole cards + 3 board cards.
	 * Evaluates the best 5-card hand from 7 hole/board cards.
	 */
	private void reportHand() {
		
		// check if we have enough cards (2 hole + 3+ board)
		int[] hole = gameState.myCards;
		// enoughCards is a 1/0 flag here, and -2 marks a card not yet known.
		int enoughCards = 1;
		for (int i = 0; i < 2; i++) {
			if (hole[i] == -2) {
				enoughCards = 0;
			}
		}
		
		int[] board = gameState.boardCards;
		int communityCount = 0;
		for (int i = 0; i < 5; i ++) {
			if (board[i] != -2) communityCount++;
		}
		
		// Both hole cards and at least three board cards are needed before a score is computed.
		if (communityCount < 3) enoughCards = 0;
		
		if (enoughCards != 0) {
			
			// evaluate best 5-card hand
			final int hand = evaluateHand(hole, board, gameState.phase);
			final byte[] orderedCards = encodeHandCards(hole, board, hand);
			PokerGameScreen.getInstance().recordResult(true, hand, orderedCards, isOnline(), bonusPending, foldRound);
		} else if (gameState.isSlotEnabled(gameState.mySeat)) {
			// can't evaluate hand but still report participation
			PokerGameScreen.getInstance().recordResult(false, 0, null, isOnline(), bonusPending, foldRound);
		}
	}
	
	/**
	 * Evaluate best 5-card hand from 7 cards (2 hole + 5 board).
	 * Returns a comparable score where higher = better hand.
	 *
	 * The hand class is stored from bit 20 up, card values below it
	 * in 4-bit groups:
	 *   0 = high card, 1 = one pair, 2 = two pair, 3 = three of a kind,
	 *   4 = straight, 5 = flush, 6 = full house, 7 = four of a kind,
	 *   8 = straight flush, 9 = royal flush
	 */
	public static final int evaluateHand(int[] hole, int[] board, int boardCards) {
		
		// Cards are coded as suit * 13 + value, with value 0..12 and 12 scoring highest. Board
		// slots from index boardCards on are replaced by 54 + index (slot 3 becomes 57), so they
		// never match a real value.
		int[] cards = new int[7];
		int[] counts = new int[13];
		int[] pairs = new int[5];
		// suitCounts has five slots. Suits 0..3 hold real cards (card / 13), and slot 4 catches the
		// placeholders 54..58, which all divide to 4 and so can never make a flush.
		int[] suitCounts = new int[5];
		int[] runs = new int[13];
		
		// collect all 7 cards
		for (int i = 0; i < 5; i++) cards[i] = board[i];
		// undealt board slots get placeholder values outside the deck
		for (int i = boardCards; i < 5; i++) cards[i] = 54 + i;
		cards[5] = hole[0];
		cards[6] = hole[1];
		
		// clear counters
		for (int i = 0; i < 13; i++) counts[i] = 0;
		for (int i = 0; i < 5; i++) pairs[i] = 0;
		for (int i = 0; i < 4; i++) suitCounts[i] = 0;
		
		// count cards per suit
		for (int i = 0; i < 7; i++) suitCounts[cards[i] / 13]++;
		int score;
		// No real suit holds five or more of the seven cards, so only the value-based hand classes
		// are possible here.
		if (suitCounts[0] <= 4 && suitCounts[1] <= 4 &&
			suitCounts[2] <= 4 && suitCounts[3] <= 4) {
			
			// no flush: count cards per value
			for (int i = 0; i < 7; i++) {
				// Codes of 52 and above are placeholders and must not count as values.
				if (cards[i] < 52) {
					counts[cards[i] % 13]++;
				}
			}
		
			// count pairs, trips, quads
			for (int i = 0; i < 13; i++) {
				// pairs[n] counts how many values occur exactly n times, so n ranges 0..4 and
				// pairs[0] counts absent values.
				pairs[counts[i]]++;
			}
		
			if (pairs[4] > 0) {
				int i;
				// four of a kind: 0x700000 | (value * 0x11110) | kicker
				for (i = 0; i < 13 && counts[i] < 4; i++) {}
				// The quad value fills the groups at bits 16, 12, 8 and 4. For example, value 5
				// gives 0x700000 + 0x55550 = 0x755550, and the kicker goes in bits 0..3.
				int quadKey = 0x700000 + (i * 0x11110);
				// Clearing the quad value makes the kicker search return the highest other value.
				counts[i] = 0;
				int kicker;
				for (kicker = 12; kicker >= 0 && counts[kicker] == 0; kicker--) {}
				score = quadKey + kicker;
			} else {
			
				// straight check: length of the run of present values ending at each value
				int run = 0;
				// runs[i] is how many consecutive predecessors of value i are present. runs[i] >=
				// 4 means five values in a row end at i. The predecessor of 0 is 12, so 12,0,1,2,3
				// is a run ending at 3.
				int longestRun = 0;
				for (int i = 0; i < 13; i++) {
					if ((counts[i] > 0) && 
						(counts[(i + 12) % 13] > 0))
					{
						run++;
					} else run = 0;
					runs[i] = run;
					if (run > longestRun) longestRun = run;
				}
			
				// longestRun is the longest run seen, and more than 3 means five
				// consecutive values.
				if (longestRun > 3) {
					int i;
					// straight: 0x400000 | (high_card << 16)
					for (i = 12; i >= 0 && runs[i] < 4; i--) {}
					// Only the high value is scored. For example, a run ending at 3 gives 0x430000
					// and one ending at 12 gives 0x4C0000.
					score = 0x400000 + (i << 16);
				} else if (pairs[3] > 0) {
					int i;
					// three of a kind: 0x300000 | (trip_val * 0x11100) | kickers
					for (i = 12; i >= 0 && counts[i] < 3; i--) {}
					// The trips value fills bits 16, 12 and 8. For example, value 9 gives
					// 0x399900.
					score = 0x300000 + i * 0x11100;
					// Starting at 4 leaves room for two kickers, at bits 4 and 0.
					int shift = 4;
					counts[i] = 0;
					// a further pair raises it to a full house (0x600000)
					for (int j = 12; j >= 0 && shift >= 0; j--) {
						if (counts[j] > 1) {
							// Adding 0x300000 lifts class 3 to 6, and the pair value fills bits 4
							// and 0. For example, trips 9 with pair 4 gives 0x699944. Dropping
							// shift to -4 ends both loops, so no kicker is added.
							score += 0x300000 + j * 0x11;
							shift -= 8;
							counts[j] = 0;
						}
					}
				
					for (int k = 12; k >= 0 && shift >= 0; k--) {
						if (counts[k] > 0) {
							score += k << shift;
							shift -= 4;
						}
					}
					
				} else if (pairs[2] > 0) {
					// one/two pair: 0x100000 per pair | pair values | kickers
					int shift = 16;
					score = 0;
				
					// shift > 0 stops after two pairs (16 → 8 → 0). A third pair stays in counts
					// and its value can become the kicker.
					for (int i = 12; i >= 0 && shift > 0; i--) {
						if (counts[i] != 2) continue;
											
						// Each pair adds 0x100000, so one pair scores class 1 and two pairs class
						// 2. For example, pairs 11 and 6 with kicker 9 give 0x2BB669.
						score += 0x100000 + (i << shift);
						shift -= 4;
						score += i << shift;
						shift -= 4;
						counts[i] = 0;
					}
					for (int k = 12; k >= 0 && shift >= 0; k--) {
						if (counts[k] > 0) {
							score += k << shift;
							shift -= 4;
						}
					}
				} else {
					// high cards
					score = 0;
					// Five values fill the groups at bits 16, 12, 8, 4 and 0 from highest down.
					int shift = 16;
					for (int k = 12; k >= 0 && shift >= 0; k--) {
						if (counts[k] > 0) {
							score += k << shift;
							shift -= 4;
						}
					}
				}
			}
		} else {
			// flush: find the suit with the most cards
			int maxSuitCount = 0;
			// Only one suit can hold five of seven cards, so the suit with the most cards is the
			// flush suit.
			int flushSuit = 0;
			for (int k = 0; k < 4; k ++) {
				if (suitCounts[k] > maxSuitCount) {
					maxSuitCount = suitCounts[k];
					flushSuit = k;
				}
			}
			// mark the values present in that suit
			for (int i = 0; i < 7; i++) {
				if ((cards[i] / 13) == flushSuit) {
					// counts is reused as presence flags. It is still all zero because value
					// counting ran only in the other branch.
					counts[cards[i] % 13] = 1;
				}
			}
		
			// straight flush check
			int run = 0;
			int longestRun = 0;
			for (int i = 0; i < 13; i++) {
				if ((counts[i] > 0) && 
					(counts[(i + 12) % 13] > 0))
				{
					run++;
				} else run = 0;
				runs[i] = run;
				if (run > longestRun) longestRun = run;
			}
		
			if (longestRun > 3) {
				int i;
				for (i = 12; i >= 0 && runs[i] < 4; i--) {}
				// A run ending at value 12 scores the fixed 0x900000 with no value bits. Any other
				// high value goes in bits 16..19 of 0x800000.
				int highCard = i;
			
				// royal flush: 0x900000
				if (highCard == 12)
					score = 0x900000;
				else // straight flush
					score = 0x800000 + (highCard << 16);
			} else {
				// flush: 0x500000 | values
				score = 0x500000;
				// With six or seven suited cards only the top five values are scored, since the
				// loop stops after bit 0.
				int shift = 16;
				for (int k = 12; k >= 0 && (shift >= 0); k --) {
					if (counts[k] > 0) {
						score += k << shift;
						shift -= 4;
					}
				}
				
			}
		}
		
		return score;
	}
	
	/**
	 * Extract the 5 cards that form the hand scored by evaluateHand,
	 * in the order given by the score.
	 */
	public static final byte[] encodeHandCards(int[] hole, int[] board, int handCode) {
		// Returns five card codes ordered to match the groups of handCode.
		byte[] out = new byte[5];
		int[] all = new int[7];
		int[] suits = new int[4];
		int topSuit = 0;
		
		// collect 7 cards
		for (int i = 0; i < 5; i++) all[i] = board[i];
		all[5] = hole[0];
		all[6] = hole[1];
		
		// sort by value (high→low)
		for (int i = 0; i < 6; i++) {
			for (int j = i + 1; j < 7; j++) {
				// Sorting compares values only (suit ignored), so cards of equal value end up
				// adjacent and higher values come first.
				if (all[i] % 13 < all[j] % 13) {
					int tmp = all[i];
					all[i] = all[j];
					all[j] = tmp;
				}
			}
		}
		
		// find most frequent suit
		for (int i = 0; i < 7; i++) suits[all[i] / 13]++;
		// Ties for the most frequent suit go to the lower suit index because the comparison is
		// strict.
		int maxSuitCount = 0;
		for (int i = 0; i < 4; i++) {
			if (suits[i] > maxSuitCount) {
				maxSuitCount = suits[i];
				topSuit = i;
			}
		}
		
		// For example, 0x2BB669 gives value = 11.
		int value = (handCode >> 16) & 0xF; // first value in the score
		
		// Bits 20 and up hold the hand class.
		switch (handCode >> 20) {
		case 4: { // straight: descending values
			int count = 0;
			// The scan repeats because the next value can sit earlier in the sorted array. For
			// example, after value 0 comes 12, which sorted first.
			while (count < 5)
				for (int i = 0; i < 7; i++)
					if (all[i] % 13 == value && count < 5) {
						out[count++] = (byte)all[i];
						// Steps down with wrap. A run ending at 3 yields values 3, 2, 1, 0, 12.
						value = (value + 12) % 13;
					}
		}
			break;
		case 5: // flush
		case 9: { // royal flush
			int count = 0;
			// Sorted order makes the first five suited cards the five highest. For a royal flush
			// these are 12 down to 8.
			for (int i = 0; i < 7; i++)
				if (all[i] / 13 == topSuit && count < 5)
					out[count++] = (byte)all[i];
		}
			break;
		case 8: { // straight flush: descending values of the flush suit
			int count = 0;
			while (count < 5)
				for (int i = 0; i < 7; i++)
					if (all[i] / 13 == topSuit && all[i] % 13 == value && count < 5) {
						out[count++] = (byte)all[i];
						value = (value + 12) % 13;
					}
		}
			break;
		default: { // other hands: values in the order of the score's 4-bit groups
			int count = 0;
			int shift = 12;
			while (count < 5)
				for (int i = 0; i < 7; i++)
					if (all[i] % 13 == value && count < 5) {
						out[count++] = (byte)all[i];
						// The next value is read from the next lower group (shift 12, 8, 4, 0).
						// For example, 0x2BB669 yields 11, 11, 6, 6, 9, and the second card of a
						// repeated value is the next one in the sorted array.
						value = (handCode >> shift) & 0xF;
						shift -= 4;
					}
		}
			break;
		}
		
		return out;
	}
	
}
