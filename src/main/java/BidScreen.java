/*
 * Runs the bottom action panel of a poker table screen, a 176 px wide band from y 171 to 220. It
 * shows buy-in entry, a choice of up to three options, raise amount entry, a chat picker or a text
 * message, chosen by the int field state. Table data comes in through setGameState and setLimits.
 * Key presses go to dispatchKey and releases to handleKeyUp, and the results leave through
 * GameCanvas calls such as sendAction, sendAmount and buyIn. Key handlers and setState set dirty;
 * update consumes it to run countdowns and key repeats and sets repaintNeeded; paint draws only
 * while repaintNeeded is set. Fonts, images and messages are static and shared by every instance,
 * so init must run before any instance is built.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BidScreen {

    /**
     * Receives every outgoing action. Some paths cast it to BidHost, so in those states the canvas
     * must implement BidHost or the cast throws ClassCastException.
     */
    private GameCanvas canvas;
    private GameState gameState;
    /**
     * Time of the last press or automatic step. It decides tap versus hold within 250 ms in state
     * 3 and the 200 ms repeat in state 7.
     */
    private long lastKeyTime;
    /**
     * In state 7 this is 1 while the decrease key repeats, -1 while the increase key repeats and 0
     * when idle. The drawing code picks arrow frames from it.
     */
    private int direction;
    /**
     * Set on a press in state 7 so the next update takes a step at once instead of waiting 200 ms.
     */
    private boolean repeating;
    public int optionCount;
    /**
     * Buy-in amount for state 3. The digit keys build it in hundreds, and every key caps it at
     * bankroll rounded down to hundreds.
     */
    private int enteredAmount;
    /**
     * True while KEY_POUND is held in state 3. It only chooses the icon frame that drawStatus
     * draws.
     */
    private boolean useHundreds;
    /**
     * Left offset of the chat text inside the 60 px window that drawChat opens at x 58.
     */
    private int chatX;
    /**
     * When set, a countdown expiry only clears this flag instead of leaving the state. In state 9
     * the countdown and its bar run only while it is set.
     */
    public boolean waiting;
    /**
     * Panel mode, 0 to 14. setState runs entry steps for it; restoreState does not.
     */
    public int state;
    /**
     * Countdown for states 4, 5, 7, 9 and 10. resetTimer loads remainingTime and totalTime from
     * canvas.getTurnTime, and update subtracts the time since lastTickTime on each call.
     */
    private long lastTickTime;
    private long totalTime;
    private long remainingTime;
    private StringBuffer statusText;
    /**
     * State before the last change made by setState; restoreState returns to it.
     */
    private int previousState;
    private StringBuffer messageText;
    /**
     * Set by keys and state changes. update clears it and sets repaintNeeded for paint.
     */
    private boolean dirty;
    private boolean repaintNeeded;
    private Graphics graphics;
    /**
     * Filled width of the countdown bar, 94 px when full.
     */
    private int progressWidth;
    private StringBuffer toastText;
    /**
     * Value sent by KEY_NUM1 in state 5.
     */
    private int selectedIndex;
    private StringBuffer nameBuffer;
    /**
     * Index into PokerGameScreen.chatMessages of the chat line on show.
     */
    private int chatIndex;
    private boolean decreaseHeld;
    private boolean increaseHeld;
    /**
     * Amount per step of the hold keys in state 3, chosen from the size of minBuyIn when state 3
     * is entered.
     */
    private int stepSize;
    /**
     * False until the first digit of a state 3 entry, which then replaces the proposed amount.
     */
    private boolean digitEntered;
    /**
     * In state 7, false until the first digit or clear key wipes the proposed amount to 0.
     */
    public boolean clearedEntry;
    /**
     * Set when the confirm key in state 7 had to correct bidAmount. While it is set the box blinks
     * and confirm does not send.
     */
    public boolean valueChanged;
    public StringBuffer displayText;
    /**
     * Acceleration of held keys in state 7; advanceValue explains how these four fields grow.
     */
    private int accelStep;
    private int accelMultiplier;
    private int accelCounter;
    private int holdTime;
    /**
     * Blink of the amount box after a correction: the toggles so far, the milliseconds since the
     * last toggle and the current fill colour.
     */
    private int repeatCount;
    private long blinkTime;
    private int blinkColor;
    /**
     * Time of the previous update call, used for the chat scroll speed.
     */
    private long lastFrameTime;
    /**
     * callAmount and minRaise come from setLimits. bidAmount is the amount being entered in state
     * 7.
     */
    private int callAmount;
    private int minRaise;
    private int bidAmount;
    /**
     * Signed step for held keys in state 7: minus blindStep to count down, plus blindStep to count
     * up.
     */
    private int stepDelta;

    /**
     * Upper-case copy of the current chat line and its pixel width, cached by updateChat.
     */
    private StringBuffer upperChat;
    private int chatWidth;

    /**
     * Shared by all instances; set by init and cleared by release.
     */
    private static Image bannerImage;
    private static ImageStrip iconFont;
    private static ImageStrip indicatorIcons;
    private static BitmapFont textFont;
    private static BitmapFont numberFont;
    private static StringBuffer[] messages;
    /**
     * Copies the reference in largeFont once, when the class initialises; a later assignment to
     * largeFont is not seen here.
     */
    private static BitmapFont messageFont = PokerGameScreen.largeFont;
    private static Sprite cursorSprite;

    /**
     * gameState stays null until setGameState runs, and most methods read it.
     */
    public BidScreen(GameCanvas gameCanvas, Graphics g) {
        this.decreaseHeld = false;
        this.increaseHeld = false;
        this.stepSize = 1;
        this.digitEntered = false;
        this.clearedEntry = false;
        this.valueChanged = false;
        this.accelStep = 1;
        this.accelMultiplier = 1;
        this.accelCounter = 0;
        this.holdTime = 0;
        this.repeatCount = 0;
        this.blinkTime = 0L;
        this.blinkColor = 0;
        this.waiting = false;
        
        this.graphics = g;
        this.canvas = gameCanvas;
        this.lastTickTime = 0L;
        this.totalTime = 0L;
        this.toastText = new StringBuffer(100);
        this.selectedIndex = 0;
        this.messageText = new StringBuffer(100);
        this.nameBuffer = new StringBuffer(20);
        this.nameBuffer.setLength(0);
        this.chatIndex = 0;
        // updateChat measures with textFont, so init must already have run, and
        // PokerGameScreen.chatMessages[0] must not be null or construction throws.
        this.updateChat();
    }

    /**
     * Chooses the starting state from seat and funds. A seated player goes to 0 if the slot is
     * enabled, and to 8 through showHint otherwise. A player without a seat goes to 2 or 11.
     */
    public final void setGameState(GameState gameState) {
        this.gameState = gameState;

        int seat;
        // A mySeat of -1 means the player holds no seat. In that case bidding is offered only
        // if funds cover minBid and the auction is not blocked.
        if ((seat = this.gameState.mySeat) != -1) {

            if (this.gameState.isSlotEnabled(seat)) {
                this.setState(0);
            } else {
                this.showHint();
            }

        } else if (this.gameState.minBuyIn <= this.gameState.bankroll && !this.gameState.isFull()) {
            this.setState(2);
        } else {
            this.setState(11);
        }

        // The proposed buy-in starts at maxBuyIn, or, when there is no maximum (-1), at bankroll
        // rounded down to hundreds: a bankroll of 1234 gives 1200.
        this.enteredAmount = this.gameState.maxBuyIn;
        if (this.enteredAmount == -1) {
            this.enteredAmount = this.gameState.bankroll / 100 * 100;
        }

    }

    public final void startTimer() {
        this.dirty = true;
        this.blinkTime = System.currentTimeMillis();
    }

    /**
     * Every call marks the panel dirty, but asking for the current state again skips the entry
     * steps below. Some cases refuse the change and put the old state back.
     */
    public final void setState(int newState) {
        this.dirty = true;
        if (this.state == newState) {
            return;
        }

        this.previousState = this.state;
        this.state = newState;
        switch (this.state) {
        case 0:
            // Leaving state 13 for 0 is refused unless hasPendingBid is true. The state stays 13,
            // and previousState is now 13 as well, so restoreState also yields 13.
            if (this.previousState == 13 && !this.hasPendingBid()) {
                this.state = this.previousState;
                return;
            }
            break;
        case 1:
            // A message cannot replace state 13. showMessage still fills toastText, but only state
            // 1 draws it.
            if (this.previousState == 13) {
                this.state = this.previousState;
                return;
            }
            break;
        case 2:
            return;
        case 3:
            // maxBuyIn -1 means no upper limit. The text then shows messages[3] before the minimum
            // instead of a "-$max" range.
            boolean hasMaxBid = this.gameState.maxBuyIn != -1;

            this.statusText = new StringBuffer();
            this.statusText.append(messages[2]);
            this.statusText.append(' ');
            this.statusText.append('(');

            if (!hasMaxBid) {
                this.statusText.append(messages[3]);
                this.statusText.append(' ');
            }

            this.statusText.append('$');
            this.statusText.append(PokerGameScreen.formatScore(this.gameState.minBuyIn));
            
            if (hasMaxBid) {
                this.statusText.append('-');
                this.statusText.append('$');
                this.statusText.append(PokerGameScreen.formatScore(this.gameState.maxBuyIn));
            }

            this.statusText.append(')');
            this.useHundreds = false;
            this.digitEntered = false;
            
            // stepSize follows the size of minBuyIn: 2500 gives 1000, 50000 gives 10000, and
            // anything under 1000, zero or negative included, gives 100.
            int minBid;
            if ((minBid = this.gameState.minBuyIn) / 100000 >= 1) {
                this.stepSize = 100000;
                return;
            }

            if (minBid / 10000 >= 1) {
                this.stepSize = 10000;
                return;
            }

            if (minBid / 1000 >= 1) {
                this.stepSize = 1000;
                return;
            }

            this.stepSize = 100;
            return;
        case 4:
            return;
        case 5:
            return;
        case 6:
            return;
        case 7:
            int stack = this.gameState.getStack(this.gameState.mySeat);
            // Clearing the blink and correction flags lets a new entry start plain.
            this.blinkColor = 0;
            this.clearedEntry = false;
            // The amount entry starts at the minimum raise, minRaise, or at the whole stack when
            // that is smaller.
            if (this.minRaise > stack) {
                this.bidAmount = stack;
            } else {
                this.bidAmount = this.minRaise;
            }

            this.displayText = PokerGameScreen.formatAmount(this.bidAmount, true);
            this.valueChanged = false;
            break;
        case 11:
            // If neither condition holds, messageText stays empty.
            this.messageText.setLength(0);
            if (this.gameState.minBuyIn > this.gameState.bankroll) {
                this.messageText.append(messages[20].toString());
            } else if (this.gameState.isFull()) {
                this.messageText.append(messages[1].toString());
            }

            // Wrapped to the panel width of 176 px before it is drawn.
            BidScreen.messageFont.wrapText(this.messageText, 176);
            return;
        }

    }

    /**
     * True only for a seated player whose slot isSlotEnabled reports as enabled. With mySeat -1 it
     * returns false without asking gameState.
     */
    public final boolean hasPendingBid() {
        if (this.gameState.mySeat != -1) {
            return this.gameState.isSlotEnabled(this.gameState.mySeat);
        } else {
            return false;
        }
    }

    public final boolean isAuctionOver() {
        return this.gameState.isSettled();
    }

    /**
     * Copies the text of msg through toString, so later edits to msg do not change the toast. If
     * state 13 refuses state 1, the text is stored but not drawn.
     */
    public final void showMessage(StringBuffer msg) {
        this.setState(1);
        this.toastText.setLength(0);
        this.toastText.append(msg.toString());
        BidScreen.messageFont.wrapText(this.toastText, 176);
    }

    /**
     * Enters state 4, stores the limits that drawAmount, handleEditKey and state 7 read, and
     * restarts the countdown. If the panel is already in state 4, only the limits and the timer
     * change.
     */
    public final void setLimits(int callAmount, int minRaise) {
        this.setState(4);
        this.callAmount = callAmount;
        this.minRaise = minRaise;
        this.resetTimer();
    }

    /**
     * Enters state 5 with the index that KEY_NUM1 will send, and restarts the countdown.
     */
    public final void selectIndex(int index) {
        this.setState(5);
        this.selectedIndex = index;
        this.resetTimer();
    }

    /**
     * totalTime keeps the starting value as the divisor for the bar in update. A turn time of 0
     * expires on the next update before any division happens.
     */
    private void resetTimer() {
        this.remainingTime = this.canvas.getTurnTime();
        this.totalTime = this.remainingTime;
        this.lastTickTime = System.currentTimeMillis();
        this.progressWidth = 94;
    }

    /**
     * Unlike setState, this runs no entry steps and does not set dirty.
     */
    public final void restoreState() {
        this.state = this.previousState;
    }

    public final void requestRedraw() {
        this.dirty = true;
    }

    // Messages 70 to 79 belong to the indices 0 to 9.
    public static final StringBuffer handRankName(int index) {
        switch (index) {
        case 0:
            return messages[70];
        case 1:
            return messages[71];
        case 2:
            return messages[72];
        case 3:
            return messages[73];
        case 4:
            return messages[74];
        case 5:
            return messages[75];
        case 6:
            return messages[76];
        case 7:
            return messages[77];
        case 8:
            return messages[78];
        case 9:
            return messages[79];
        // Any other index returns null.
        default:
            return null;
        }
    }

    /**
     * Routes a press to the handler of the current state; false means the key was not used. States
     * 0, 1, 2, 11 and 13, and any unknown state, take no keys.
     */
    public final boolean dispatchKey(int keyCode) {
        this.dirty = true;

        switch (this.state) {
        case 0:
        case 1:
        case 2:
        case 11:
        case 13:
        default:
            return false;
        case 3:
            return this.handleBidKey(keyCode);
        case 4:
            return this.handleEditKey(keyCode);
        case 5:
            return this.handleSelectKey(keyCode);
        case 6:
            return this.handleConfirmKey(keyCode);
        case 7:
            return this.handleAmountKey(keyCode);
        case 8:
            return this.handleCancelKey(keyCode);
        case 9:
            return this.handleChatKey(keyCode);
        case 10:
            return this.handleDoneKey(keyCode);
        case 12:
            return this.handleDismissKey(keyCode);
        case 14:
            // KEY_NUM1 leaves the table and KEY_NUM2 stays; both return to state 0.
            if (keyCode == Canvas.KEY_NUM1) {
                ((BidHost) this.canvas).leaveTable();
                this.setState(0);
                return true;
            } else if (keyCode == Canvas.KEY_NUM2) {
                this.setState(0);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Handles key releases. Only states 3 and 7 react.
     */
    public final boolean handleKeyUp(int keyCode) {
        this.dirty = true;
        
        if (this.state == 7) {
            return this.handleReset(keyCode);
        }
        
        if (this.state == 3) {
            if (keyCode == Canvas.KEY_POUND) {
                this.useHundreds = false;
                return true;
            } else if (keyCode == -1) {
                // A release within 250 ms of lastKeyTime counts as a tap and takes one step;
                // longer holds are stepped by update. Each automatic step also resets lastKeyTime,
                // so a release within 250 ms of one adds another step.
                if (System.currentTimeMillis() - this.lastKeyTime < 250L) {
                    this.increaseValue();
                }
                
                this.increaseHeld = false;
                return true;
            } else if (keyCode == -2) {
                if (System.currentTimeMillis() - this.lastKeyTime < 250L) {
                    this.decreaseValue();
                }
                
                this.decreaseHeld = false;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Used in state 8, entered through showHint: key -6 returns to state 0 and calls
     * canvas.confirmPresence.
     */
    private boolean handleCancelKey(int keyCode) {
        if (keyCode == -6) {
            this.setState(0);
            this.canvas.confirmPresence();
            return true;
        } else {
            return false;
        }
    }

    public final void showHint() {
        this.setState(8);
    }

    /**
     * Edits enteredAmount in state 3 and returns true for the keys it uses. Digits work in
     * hundreds: key d turns n into (n + 10d) * 10, which is 10n + 100d. Typing 5 and then 2 gives
     * 500 and then 5200.
     */
    private boolean handleBidKey(int keyCode) {
        // The first digit of an entry, '0' included, replaces the proposed amount instead of being
        // added to it.
        if (!this.digitEntered && (keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9)) {
            this.digitEntered = true;
            this.enteredAmount = 0;
        }

        boolean isValid = false;
        int limit;

        switch (keyCode) {
        // Keys -8 and KEY_POUND drop the last typed digit: 5200 / 1000 * 100 = 500.
        case -8:
            if (this.enteredAmount > 0) {
                this.enteredAmount /= 1000;
                this.enteredAmount *= 100;
            }
            isValid = true;
            break;
        // A value under 100 or under minBuyIn is raised to minBuyIn, and at least to 100. A value
        // above a set maxBuyIn is lowered to it. In both cases nothing is sent and a second press
        // is needed; only an amount already in range calls buyIn.
        case -6:
            final int minBid = this.gameState.minBuyIn;
            final int maxBid = this.gameState.maxBuyIn;
            if (this.enteredAmount < 100 || this.enteredAmount < minBid) {
                this.enteredAmount = minBid;
                if (this.enteredAmount < 100) {
                    this.enteredAmount = 100;
                }
            } else if (this.gameState.maxBuyIn == -1 || this.enteredAmount <= maxBid) {
                this.setState(0);
                this.canvas.buyIn(this.enteredAmount);
            } else {
                this.enteredAmount = maxBid;
            }
            isValid = true;
            break;
        // Keys -2 and -1 only mark the key as held. The step comes on release in handleKeyUp or by
        // repeat in update.
        case -2:
            this.decreaseHeld = true;
            this.lastKeyTime = System.currentTimeMillis();
            isValid = true;
            break;
        case -1:
            this.increaseHeld = true;
            this.lastKeyTime = System.currentTimeMillis();
            isValid = true;
            break;
        case Canvas.KEY_POUND:
            if (this.enteredAmount > 0) {
                this.enteredAmount /= 1000;
                this.enteredAmount *= 100;
            }
            this.useHundreds = true;
            isValid = true;
            break;
        // 0 appends a zero only to a non-zero amount, so leading zeros leave it at 0.
        case Canvas.KEY_NUM0:
            if (this.enteredAmount > 0) {
                this.enteredAmount *= 10;
            }
            this.digitEntered = true;
            isValid = true;
            break;
        case Canvas.KEY_NUM1:
            this.enteredAmount += 10;
            this.enteredAmount *= 10;
            isValid = true;
            break;
        case Canvas.KEY_NUM2:
            this.enteredAmount += 20;
            this.enteredAmount *= 10;
            isValid = true;
            break;
        case Canvas.KEY_NUM3:
            this.enteredAmount += 30;
            this.enteredAmount *= 10;
            isValid = true;
            break;
        case Canvas.KEY_NUM4:
            this.enteredAmount += 40;
            this.enteredAmount *= 10;
            isValid = true;
            break;
        case Canvas.KEY_NUM5:
            this.enteredAmount += 50;
            this.enteredAmount *= 10;
            isValid = true;
            break;
        case Canvas.KEY_NUM6:
            this.enteredAmount += 60;
            this.enteredAmount *= 10;
            isValid = true;
            break;
        case Canvas.KEY_NUM7:
            this.enteredAmount += 70;
            this.enteredAmount *= 10;
            isValid = true;
            break;
        case Canvas.KEY_NUM8:
            this.enteredAmount += 80;
            this.enteredAmount *= 10;
            isValid = true;
            break;
        case Canvas.KEY_NUM9:
            this.enteredAmount += 90;
            this.enteredAmount *= 10;
            isValid = true;
            break;
        }

        // After every key the amount is capped at bankroll rounded down to hundreds. With a
        // bankroll of 1234, an entry of 5200 becomes 1200.
        limit = this.gameState.bankroll / 100 * 100;
        if (this.enteredAmount > limit) {
            this.enteredAmount = limit;
        }

        return isValid;
    }

    /**
     * Steps up by stepSize toward cap, which is maxBuyIn, or bankroll when there is no maximum.
     * Near the cap it snaps to it: with step 1000 and cap 5000, 4500 becomes 5000 and 3000 becomes
     * 4000. A result below minBuyIn is raised to it.
     */
    private void increaseValue() {
        int cap;
        if ((cap = this.gameState.maxBuyIn) == -1) {
            cap = this.gameState.bankroll;
        }

        if (this.enteredAmount > cap - this.stepSize) {
            if (this.enteredAmount < cap) {
                this.enteredAmount = cap;
            }
        } else {
            this.enteredAmount += this.stepSize;
            if (this.enteredAmount < this.gameState.minBuyIn) {
                this.enteredAmount = this.gameState.minBuyIn;
            }
        }

        // Stamping lastKeyTime holds off the next automatic step in update for 250 ms.
        final int limit = this.gameState.bankroll / 100 * 100;
        if (this.enteredAmount > limit) {
            this.enteredAmount = limit;
        }
        this.lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Mirrors increaseValue downward. With minBuyIn 2000 and step 1000, 2500 snaps to 2000 and
     * 2000 stays. The upper cap and the bankroll cap still apply afterwards.
     */
    private void decreaseValue() {
        if (this.enteredAmount - this.stepSize < this.gameState.minBuyIn) {
            if (this.enteredAmount > this.gameState.minBuyIn) {
                this.enteredAmount = this.gameState.minBuyIn;
            }
        } else {
            this.enteredAmount -= this.stepSize;
            int cap;
            if ((cap = this.gameState.maxBuyIn) == -1) {
                cap = this.gameState.bankroll;
            }

            if (this.enteredAmount > cap) {
                this.enteredAmount = cap;
            }
        }

        final int limit = this.gameState.bankroll / 100 * 100;
        if (this.enteredAmount > limit) {
            this.enteredAmount = limit;
        }
        this.lastKeyTime = System.currentTimeMillis();
    }

    /**
     * State 6: KEY_NUM1 sets the choice to false and KEY_NUM2 to true; sendChoice then sends it.
     * Both move to state 13. setState keeps state 13 against a change to 1, and against a change
     * to 0 while hasPendingBid is false.
     */
    private boolean handleConfirmKey(int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_NUM1:
            this.canvas.setChoice(false);
            this.canvas.sendChoice();
            this.setState(13);
            return true;
        case Canvas.KEY_NUM2:
            this.canvas.setChoice(true);
            this.canvas.sendChoice();
            this.setState(13);
            return true;
        default:
            return false;
        }
    }

    /**
     * State 5: KEY_NUM1 sends selectedIndex through sendAmount and KEY_NUM2 sends action 1. Both
     * return to state 0.
     */
    private boolean handleSelectKey(int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_NUM1:
            this.canvas.sendAmount(this.selectedIndex);
            this.setState(0);
            return true;
        case Canvas.KEY_NUM2:
            this.canvas.sendAction(1);
            this.setState(0);
            return true;
        default:
            return false;
        }
    }

    /**
     * State 4. Keys 1 to 3 return true even when optionCount blocks them, so the press is used up
     * either way.
     */
    private boolean handleEditKey(int keyCode) {
        int optionCount = this.optionCount;
        switch (keyCode) {
        case Canvas.KEY_NUM1:
            if (optionCount > 0) {
                // When callAmount is 0, this key first asks for confirmation in state 10.
                if (this.callAmount == 0) {
                    this.setState(10);
                } else {
                    this.canvas.sendAction(1);
                    // After the action, an offline game leaves the table if cardFlags[6] is set.
                    // Otherwise, with more than one player, it asks in state 14 whether to leave.
                    if (this.canvas.isOnline()) {
                        this.setState(0);
                    } else if (PokerGameScreen.cardFlags[6]) {
                        ((BidHost) this.canvas).leaveTable();
                        this.setState(0);
                    } else if (((BidHost) this.canvas).getPlayerCount() > 1) {
                        this.setState(14);
                    } else {
                        this.setState(0);
                    }
                }

                // This also runs when state 10 is entered. Going back to state 4 repaints, and
                // drawAmount sets optionCount again.
                this.optionCount = 0;
                this.waiting = false;
            }

            return true;
        case Canvas.KEY_NUM2:
            if (optionCount > 0) {
                this.canvas.sendAction(2);
                this.optionCount = 0;
                this.waiting = false;
                this.setState(0);
            }

            return true;
        case Canvas.KEY_NUM3:
            // '3' needs optionCount above 2, meaning the raise option was drawn. With gameType 0,
            // the fixed amount minRaise is sent at once. Otherwise the amount entry of state 7
            // opens.
            if (optionCount > 2) {
                if (this.gameState.gameType == 0) {
                    this.canvas.sendAmount(this.minRaise);
                    this.optionCount = 0;
                    this.waiting = false;
                    this.setState(0);
                } else {
                    this.setState(7);
                }
            }

            return true;
        default:
            return false;
        }
    }

    /**
     * State 7: builds bidAmount from digits, held keys and shortcuts, and sends it on -6 only if
     * no correction was needed.
     */
    private boolean handleAmountKey(int keyCode) {

        switch (keyCode) {
        case -8:
        case Canvas.KEY_POUND:
            // The first use wipes the proposed amount. Each use then drops one decimal digit, so
            // 1234 becomes 123.
            if (!this.clearedEntry) {
                this.clearedEntry = true;
                this.bidAmount = 0;
            }
            
            this.bidAmount /= 10;
            this.displayText = PokerGameScreen.formatAmount(this.bidAmount, true);
            
            return true;
            
        // Returns to the option choice in state 4 without sending.
        case -7:
            this.setState(4);
            
            return true;
            
        case -6:
            final int max = this.gameState.getStack(this.gameState.mySeat);
            // When minRaise is above the stack, the only allowed amount is the whole stack.
            if (this.minRaise > max) {
                
                if (this.bidAmount > max || this.bidAmount < max) {
                    this.bidAmount = max;
                    this.valueChanged = true;
                }
            } else {
                
                // blindStep must be non-zero here, or the modulo throws ArithmeticException.
                // Rounding down happens before the minimum check. With blindStep 50 and minRaise
                // 200, 330 becomes 300, and 130 becomes 100 and then 200.
                if (this.bidAmount % this.gameState.blindStep != 0) {
                    this.bidAmount -= this.bidAmount % this.gameState.blindStep;
                    this.valueChanged = true;
                }
                
                if (this.bidAmount < this.minRaise) {
                    this.bidAmount = this.minRaise;
                    this.valueChanged = true;
                }
            }
            
            // A correction redraws the value, plays sound 0 and restarts the blink instead of
            // sending, so the player sees the adjusted amount first. Only update clears
            // valueChanged, after four 100 ms blink steps. A press during the blink therefore
            // blinks again instead of sending.
            if (this.valueChanged) {
                this.displayText = PokerGameScreen.formatAmount(this.bidAmount, true);
                this.canvas.queueSound(0);
                this.repeatCount = 0;
                this.blinkTime = 0L;
                this.clearedEntry = false;
            } else {
                this.waiting = false;
                this.canvas.sendAmount(this.bidAmount);
                this.setState(0);
            }
            
            return true;
                       
        // Keys -2 and -1 start a held repeat. direction and stepDelta tell update which way to
        // count, and repeating makes the first step happen on the next update.
        case -2:
            this.lastKeyTime = System.currentTimeMillis();
            this.direction = 1;
            this.repeating = true;
            this.stepDelta = -this.gameState.blindStep;
            
            return true;
                        
        case -1:
            this.lastKeyTime = System.currentTimeMillis();
            this.direction = -1;
            this.repeating = true;
            this.stepDelta = this.gameState.blindStep;
            
            return true;
            
        // Sets the amount to the whole stack.
        case Canvas.KEY_STAR:
            this.bidAmount = this.gameState.getStack(this.gameState.mySeat);
            this.displayText = PokerGameScreen.formatAmount(this.bidAmount, true);
            this.dirty = true;
            
            return true;        
            
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
            // The first digit wipes the proposed amount, and later digits append in decimal, so 1
            // then 5 gives 15. The result is capped at the stack: with a stack of 750, typing 8,
            // 0, 0 gives 8, 80 and then 750.
            if (!this.clearedEntry) {
                this.clearedEntry = true;
                this.bidAmount = 0;
            }
            this.bidAmount *= 10;
            switch (keyCode) {
                case Canvas.KEY_NUM1:
                    ++this.bidAmount;
                    break;
                case Canvas.KEY_NUM2:
                    this.bidAmount += 2;
                    break;
                case Canvas.KEY_NUM3:
                    this.bidAmount += 3;
                    break;
                case Canvas.KEY_NUM4:
                    this.bidAmount += 4;
                    break;
                case Canvas.KEY_NUM5:
                    this.bidAmount += 5;
                    break;
                case Canvas.KEY_NUM6:
                    this.bidAmount += 6;
                    break;
                case Canvas.KEY_NUM7:
                    this.bidAmount += 7;
                    break;
                case Canvas.KEY_NUM8:
                    this.bidAmount += 8;
                    break;
                case Canvas.KEY_NUM9:
                    this.bidAmount += 9;
                    break;
            }
            final int cap = this.gameState.getStack(this.gameState.mySeat);
            if (this.bidAmount > cap) {
                this.bidAmount = cap;
            }
            this.displayText = PokerGameScreen.formatAmount(this.bidAmount, true);
            
            return true;

        default:
            return false;
        }
    }

    /**
     * Moves chatIndex one entry left for -3 and right for any other key, wrapping at both ends and
     * skipping null or empty entries. With 5 entries, -3 from index 0 goes to 4. If the walk comes
     * back to the start it stops there, so with no other non-empty entry the index stays
     * unchanged.
     */
    private void cycleChat(int keyCode) {
        boolean done = false;
        final int startIndex = this.chatIndex;
        while (!done) {
            if (keyCode == -3) {
                if (this.chatIndex < 1) {
                    this.chatIndex = PokerGameScreen.chatMessages.length - 1;
                } else {
                    --this.chatIndex;
                }
            } else if (this.chatIndex >= PokerGameScreen.chatMessages.length - 1) {
                this.chatIndex = 0;
            } else {
                ++this.chatIndex;
            }
            if (PokerGameScreen.chatMessages[this.chatIndex] != null && PokerGameScreen.chatMessages[this.chatIndex].length() > 0) {
                done = true;
            }
            if (startIndex == this.chatIndex) {
                done = true;
            }
        }
    }

    /**
     * State 9, the chat picker.
     */
    private boolean handleChatKey(int keyCode) {

        switch (keyCode) {
        
        // Closes chat: resets the option menu, invalidates the table view and returns to the state
        // before chat without entry steps.
        case -7:
            this.canvas.optionMenu.reset();
            this.canvas.tableView.invalidate();
            this.restoreState();
            this.requestRedraw();
            return true; 
            
        // Shows and posts the current line. The panel stays in chat, so more lines can be sent.
        case -6:
        case -5:
            this.canvas.showStatus(PokerGameScreen.chatMessages[this.chatIndex].toString());
            this.canvas.postMessage(PokerGameScreen.chatMessages[this.chatIndex]);

            return true;
            
        case -4:
        case -3:
            this.cycleChat(keyCode);
            this.updateChat();
            return true;
        
        default:
            return false;
        }
    }

    /**
     * State 12: -6 hides the canvas controls and returns to state 0.
     */
    private boolean handleDismissKey(int keyCode) {
        if (keyCode == -6) {
            this.canvas.hideControls();
            this.setState(0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Caches an upper-case copy of the current chat line and its width for drawChat and the scroll
     * in update. Runs on construction and after each chat move.
     */
    private void updateChat() {
        upperChat = new StringBuffer(PokerGameScreen.chatMessages[this.chatIndex].toString().toUpperCase());

        this.chatWidth = BidScreen.textFont.measureWidth(upperChat, true);

        // A message that fits the 60 px window is centred, so a width of 40 gives an offset of 10.
        // A wider message starts at the right edge so update() can scroll it in.
        if (this.chatWidth > 60) {
            this.chatX = 60;
        } else {
            this.chatX = 30 - this.chatWidth / 2;
        }
    }

    /**
     * State 10, reached from state 4 by KEY_NUM1 while callAmount is 0. KEY_NUM1 sends action 1
     * and then picks the next state as handleEditKey does; KEY_NUM2 goes back to state 4.
     */
    private boolean handleDoneKey(int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_NUM1:
            this.canvas.sendAction(1);
            this.optionCount = 0;
            if (this.canvas.isOnline()) {
                this.setState(0);
            } else if (PokerGameScreen.cardFlags[6]) {
                ((BidHost) this.canvas).leaveTable();
                this.setState(0);
            } else if (((BidHost) this.canvas).getPlayerCount() > 1) {
                this.setState(14);
            } else {
                this.setState(0);
            }
            return true;
        case Canvas.KEY_NUM2:
            this.setState(4);
            return true;
        default:
            return false;
        }
    }

    /**
     * Releasing -1 or -2 in state 7 stops the repeat and resets the acceleration to one blindStep
     * per step. accelCounter is not reset, so a later hold continues its count of three from where
     * this one stopped.
     */
    private boolean handleReset(int keyCode) {
        switch (keyCode) {
        case -1:
        case -2:
            this.direction = 0;
            this.repeating = false;
            this.accelMultiplier = 1;
            this.holdTime = 0;
            this.accelStep = 1;
            this.accelMultiplier = 1;
            return true;
        default:
            return false;
        }
    }

    /**
     * Steps speed up once more than 250 ms of hold time has built up. Each step raises the
     * multiplier by accelStep, and accelStep grows by one every third step. From a fresh counter
     * the multipliers run 2, 3, 5, 7, 9, 12 times blindStep. The step just taken uses the multiplier
     * from before the increase.
     */
    private void advanceValue(long delta) {
        this.bidAmount += this.accelMultiplier * this.stepDelta;
        this.displayText = PokerGameScreen.formatAmount(this.bidAmount, true);
        // holdTime adds the time since the previous update tick. Once a hold passes 250 ms in
        // total, every later step of it speeds up.
        this.holdTime += delta;
        if (this.holdTime > 250) {
            ++this.accelCounter;
            if (this.accelCounter == 3) {
                ++this.accelStep;
                this.accelCounter = 0;
            }
            this.accelMultiplier += this.accelStep;
        }
    }

    /**
     * Advances the time-based behaviour once per call and decides whether paint has work to do.
     */
    public final void update() {
        final long currentTimeMillis = System.currentTimeMillis();
        // Clamped to at least 1 ms, so a repeated or backward clock reading never gives a zero or
        // negative frame time.
        final long frameTime = Math.max(1L, currentTimeMillis - this.lastFrameTime);
        this.lastFrameTime = currentTimeMillis;
        
        // These states change over time, so they are redrawn on every call; other states only
        // after dirty is set.
        if (this.state == 7 || this.state == 4 || this.state == 9 || this.state == 5 || this.state == 10 || this.state == 3) {
            this.dirty = true;
        }
        
        if (!this.dirty) {
            return;
        }       
        this.dirty = false;
        this.repaintNeeded = true;
        
        switch (this.state) {
        case 3:
            // While -1 or -2 is held in state 3, a step is taken once 250 ms have passed since the
            // last one, and each step resets lastKeyTime.
            if (this.increaseHeld && System.currentTimeMillis() - this.lastKeyTime > 250L) {
                this.increaseValue();
            }
            if (this.decreaseHeld && System.currentTimeMillis() - this.lastKeyTime > 250L) {
                this.decreaseValue();
            }
            return;
        case 4:
        case 5:
        case 7:
        case 9:
        case 10:
            // delta is the time since the previous tick of these states, or since resetTimer for
            // the first tick.
            final long delta = currentTimeMillis - this.lastTickTime;
            this.lastTickTime = currentTimeMillis;
            // The countdown runs only online or when cardFlags[5] is set. In state 9 it
            // runs only while waiting is set.
            if ((this.canvas.isOnline() || PokerGameScreen.cardFlags[5]) && (this.state != 9 || this.waiting)) {
                this.remainingTime -= delta;
                // On expiry with waiting set, only waiting is cleared. Outside state 9 the next
                // call finds the time still used up and returns to state 0. In state 9 the
                // countdown then stops and the chat stays open.
                if (this.remainingTime <= 0L) {
                    if (this.waiting) {
                        this.waiting = false;
                        return;
                    }
                    this.setState(0);
                    this.requestPaint();
                    return;
                }
                else {

                    // The bar width scales the remaining time to 94 px. With 5000 of 20000 ms
                    // left, the ratio is 2500 / 10000, and 2500 * 94 / 10000 gives 23 px.
                    this.progressWidth = (int) (this.remainingTime * 10000L / this.totalTime) * 94 / 10000;
                }
            }
            if (this.state == 9 && this.chatWidth > 60) {
                // The message scrolls left at 50 px per second. A 20 ms frame moves it 1 px, and
                // frames shorter than 20 ms move it 0.
                this.chatX -= frameTime * 50L / 1000L;
                // Once the text has moved further left than its own width, it starts again at the
                // right edge of the window.
                if (Math.abs(this.chatX) > this.chatWidth) {
                    this.chatX = 60;
                }
            }
            if (this.state == 7) {
                final long sinceKey = currentTimeMillis - this.lastKeyTime;
                if (this.valueChanged) {
                    // A correction blinks the box. Every 100 ms blinkColor toggles between 0 and
                    // 16711680, three times; the fourth interval ends the blink with blinkColor 0
                    // and clears valueChanged.
                    this.blinkTime += delta;
                    if (this.blinkTime > 100L) {
                        ++this.repeatCount;
                        if (this.repeatCount > 3) {
                            this.valueChanged = false;
                            this.blinkColor = 0;
                        }
                        else {
                            this.blinkTime = 0L;
                            if (this.blinkColor == 0) {
                                this.blinkColor = 16711680;
                            }
                            else {
                                this.blinkColor = 0;
                            }
                        }
                    }
                }
                // Held keys step every 200 ms, or at once after a press. With direction 0 this
                // only refreshes lastKeyTime.
                if (sinceKey > 200L || this.repeating) {
                    this.lastKeyTime = currentTimeMillis;
                    this.repeating = false;
                    if (this.direction == 1) {
                        // Counting down stops at minRaise and counting up stops at the stack. On
                        // reaching a limit the value is set to it and direction goes to 0, which
                        // ends the repeat until the next press.
                        if (this.bidAmount + this.stepDelta < this.minRaise) {
                            this.direction = 0;
                            this.bidAmount = this.minRaise;
                            this.stepDelta = -this.gameState.blindStep;
                            this.displayText = PokerGameScreen.formatAmount(this.bidAmount, true);
                        }
                        else {
                            this.advanceValue(delta);
                        }
                    }
                    else if (this.direction == -1) {
                        final int stack = this.gameState.getStack(this.gameState.mySeat);
                        if (this.bidAmount + this.stepDelta > stack) {
                            this.direction = 0;
                            this.bidAmount = stack;
                            this.stepDelta = this.gameState.blindStep;
                            this.displayText = PokerGameScreen.formatAmount(this.bidAmount, true);
                        }
                        else {
                            this.advanceValue(delta);
                        }
                    }
                }
                break;
            }
            break;
        }
    }

    /**
     * Asks for a repaint without setting dirty, so the per-state work in update does not run for
     * it.
     */
    public final void requestPaint() {
        this.repaintNeeded = true;
    }

    /**
     * Draws the panel only when repaintNeeded is set, and clears it. All drawing is clipped to the
     * band, and the caller's clip is restored at the end.
     */
    public final void paint() {
        if (!this.repaintNeeded) {
            return;
        }
        
        this.repaintNeeded = false;
        
        final int height = 49;
        final int y = 171;
        
        final int clipX = this.graphics.getClipX();
        final int clipY = this.graphics.getClipY();
        final int clipWidth = this.graphics.getClipWidth();
        final int clipHeight = this.graphics.getClipHeight();
        
       // The fill colour and the banner image both depend on whether tableView.screenId is 0.
       if (this.canvas.tableView.screenId == 0) {
            this.graphics.setColor(2360581);
        } else {
            this.graphics.setColor(13158);
        }
       
        // clipRect intersects with the current clip, so nothing below is drawn outside x 0 to 176
        // and y 171 to 220.
        this.graphics.clipRect(0, y, 176, height);
        this.graphics.fillRect(0, y, 176, height);
        
        // check whether to display the banner background
        if (this.canvas.tableView.screenId == 0) {
            this.graphics.drawImage(BidScreen.bannerImage, 0, y, Graphics.TOP | Graphics.LEFT);
        }
        
        this.drawSoftKeys();
        
        // States 10 and 12 leave out the card icons.
        if (this.state != 10 && this.state != 12) {
            this.drawIcons(y);
        }
        
        switch (this.state) {
        case 1:
            this.drawText(this.toastText, y);
            break;
        case 13:
            this.drawText(BidScreen.messages[21], y);
            break;
        case 5:
            this.drawTitle(171, BidScreen.messages[4]);
            // States 5 and 10 draw the bar at 176, 5 px lower than the other states.
            this.drawProgress(176);
            break;
        case 2:
            if (this.canvas.tableView.screenId != 2) {
                BidScreen.messageFont.wrapText(BidScreen.messages[0], 176);
                this.drawText(BidScreen.messages[0], y);
            }
            break;
        case 12:
            BidScreen.messageFont.wrapText(BidScreen.messages[22], 176);
            this.drawText(BidScreen.messages[22], y);
            break;
        case 11:
            this.drawText(this.messageText, y);
            break;
        case 3:
            this.drawStatus(y);
            break;
        case 4:
            this.drawAmount(y);
            this.drawProgress(y);
            break;
        case 6:
            this.drawTitle(y, BidScreen.messages[7]);
            break;
        case 7:
            this.drawValue(y);
            this.drawProgress(y);
            break;
        case 9:
            this.drawChat(y);
            if (this.waiting) {
                this.drawProgress(y);
            }
            break;
        case 14:
            this.drawTitle(y, BidScreen.messages[19]);
            break;
        case 10:
            this.drawTitle(y, BidScreen.messages[18]);
            this.drawProgress(176);
            break;
        case 0:
        default:
            break;
        }
        // The balance line is drawn in states 0, 1, 4, 7, 8, 12, 13 and 14, and in any unknown
        // state.
        if (this.state != 2 && this.state != 3 && this.state != 9 && this.state != 6 && this.state != 11 && this.state != 5 && this.state != 10) {
            this.drawBalance();
        }
        this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Centres the text at x 88, the middle of the 176 px panel, from y downward.
     */
    private void drawText(StringBuffer text, int y) {
        BidScreen.messageFont.drawText(text, false, 88, y, Graphics.TOP | Graphics.HCENTER, this.graphics); 
    }

    /**
     * Shows messages[12], then baseTotal one space width further on, on the last text line above y
     * 220; nothing is drawn when baseTotal is 0 or less. The label starts 8 px left of where it
     * would be centred alone, so a 40 px label starts at x 60.
     */
    private void drawBalance() {
        if (this.gameState.baseTotal > 0) {
            final int width = BidScreen.textFont.measureWidth(BidScreen.messages[12], false);
            final int left = 88 - width / 2 - 8;
            final int y0 = 220 - BidScreen.textFont.getLineHeight() - 1;
            BidScreen.textFont.drawText(BidScreen.messages[12], false, left, y0, Graphics.TOP | Graphics.LEFT, this.graphics);
            final int spaceWidth = BidScreen.textFont.charWidth(' ', false);
            final int x = left + spaceWidth;
            
            NumberRenderer.drawNumber(this.gameState.baseTotal, false, x + BidScreen.textFont.measureWidth(BidScreen.messages[12], false), y0, BidScreen.textFont, this.graphics);
        }
    }

    /**
     * Right label: messages[96] while the option menu is visible, otherwise messages[95], but
     * always messages[82] in states 7 and 9. Left label by state; states without a case get none.
     * Both labels sit on y 219, 2 px from their side.
     */
    private void drawSoftKeys() {
        final BitmapFont font = PokerGameScreen.largeFont;
        final int width = 174;
        final int bottom = 219;
        StringBuffer rightLabel = null;
        if (canvas.optionMenu.isVisible()) {
            rightLabel = messages[96];
        } else {
            rightLabel = messages[95];
        }
        switch (state) {
            case 7:
                rightLabel = messages[82];
                break;
            case 9:
                rightLabel = messages[82];
                break;
        }
        
        font.drawText(rightLabel, true, width, bottom, Graphics.BOTTOM | Graphics.RIGHT, this.graphics);
        
        StringBuffer leftLabel = null;
        switch (this.state) {
        case 3:
            leftLabel = BidScreen.messages[99];
            break;
        case 7:
            if (this.callAmount == 0) {
                leftLabel = BidScreen.messages[81];
            } else {
                leftLabel = BidScreen.messages[80];
            }
            break;
        case 8:
            leftLabel = BidScreen.messages[97];
            break;
        case 9:
            leftLabel = BidScreen.messages[98];
            break;
        case 12:
            leftLabel = BidScreen.messages[101];
            break;
        case 2:
            if (canvas.tableView.screenId != 2) {
                leftLabel = messages[100];
            }
            break;
        }
        // The left label is hidden while optionMenu is visible.
        if (leftLabel != null && !this.canvas.optionMenu.isVisible()) {

            font.drawText(leftLabel, true, 2, bottom, Graphics.BOTTOM | Graphics.LEFT, this.graphics);
        }
    }

    /**
     * Drawn only under the same condition that runs the countdown in update. The 98 px frame at x
     * 38 leaves 2 px borders around the 94 px fill that progressWidth measures.
     */
    private void drawProgress(int y) {
        if (this.canvas.isOnline() || PokerGameScreen.cardFlags[5]) {
            
            this.graphics.setColor(16777215);
            this.graphics.fillRect(38, 33 + y, 98, 6);
            this.graphics.setColor(6724044);
            this.graphics.fillRect(40, 33 + y + 2, this.progressWidth, 3);
            this.graphics.setColor(0);
            this.graphics.drawRect(38, 33 + y, 98, 6);
        }
    }

    /**
     * Draws the title, then the chat line inside a 60 px window from x 58 to 118, offset by chatX,
     * between arrow frames 18 and 19. The window is a nested clip, and the band clip from paint is
     * restored right after it.
     */
    private void drawChat(int y) {
        this.graphics.setColor(0);

        // Centres a short font in the top 14 px. With lineHeight 10 the title starts 2 px down;
        // with 14 or more it starts at y.
        BidScreen.textFont.drawText(BidScreen.messages[94], false, 88, y + Math.max(0, 7 - BidScreen.textFont.lineHeight / 2), Graphics.TOP | Graphics.HCENTER, this.graphics);

        int clipX = this.graphics.getClipX();
        int clipY = this.graphics.getClipY();
        int clipWidth = this.graphics.getClipWidth();
        final int clipHeight = this.graphics.getClipHeight();
        
        // clip to indicate a scrolling region
        this.graphics.clipRect(58, y + 15, 60, BidScreen.textFont.getLineHeight());
        BidScreen.textFont.drawText(this.upperChat, true, 58 + this.chatX, y + 15, Graphics.TOP | Graphics.LEFT, this.graphics);
        
        this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        
        BidScreen.iconFont.currentFrame = 18;
        final int arrowHeight = BidScreen.iconFont.getFrameHeight();
        final int arrowWidth = BidScreen.iconFont.getFrameWidth();
        BidScreen.iconFont.draw(58 - arrowWidth, y + 15 + BidScreen.textFont.getLineHeight() / 2 - arrowHeight / 2, this.graphics);
        
        BidScreen.iconFont.currentFrame = 19;
        BidScreen.iconFont.draw(118, y + 15 + BidScreen.textFont.getLineHeight() / 2 - arrowHeight / 2, this.graphics);
    }

    /**
     * Layout for state 3: statusText centred at the top, then a 54 px amount box followed by key
     * icons and labels, the whole row centred on x 88. Icon frame 2 replaces frame 1 while
     * useHundreds is set.
     */
    private void drawStatus(int y) {

        BidScreen.messageFont.drawText(this.statusText, false, 88, y + 5, Graphics.TOP | Graphics.HCENTER, this.graphics); 

        BidScreen.iconFont.currentFrame = 14;
        final int arrowWidth = BidScreen.iconFont.getFrameWidth();
        final int arrowHeight = BidScreen.iconFont.getFrameHeight();
        BidScreen.iconFont.currentFrame = 1;
        final int keyWidth = BidScreen.iconFont.getFrameWidth();
        final int boxWidth = 54;
        final int width = keyWidth + boxWidth + BidScreen.textFont.measureWidth(BidScreen.messages[91], false);
        // The row width is the key icon, the box and the messages[91] label together, and the box
        // starts at the left end of the row.
        final int boxX = 88 - width / 2 - 1;
        final int left = boxX + boxWidth + 1;
        final int middle = left + keyWidth + 1;
        
        if (this.useHundreds) {
            BidScreen.iconFont.currentFrame = 2;
        } else {
            BidScreen.iconFont.currentFrame = 1;
        }
        
        BidScreen.iconFont.draw(left + arrowWidth + 1, y + 19 - 1, this.graphics);
        
        if (this.direction == -1) {
            BidScreen.iconFont.currentFrame = 14;
        }
        else {
            BidScreen.iconFont.currentFrame = 16;
        }
        BidScreen.iconFont.draw(left, y + 19 - 1, this.graphics);
        if (this.direction == 1) {
            BidScreen.iconFont.currentFrame = 15;
        }
        else {
            BidScreen.iconFont.currentFrame = 17;
        }
        BidScreen.iconFont.draw(left, y + 19 + arrowHeight, this.graphics);
        this.graphics.setColor(0);
        this.graphics.fillRect(boxX, y + 19, boxWidth, 12);
        this.graphics.setColor(16777215);
        this.graphics.drawRect(boxX, y + 19, boxWidth - 1, 11);

        BidScreen.textFont.drawText(BidScreen.messages[90], false, left + arrowWidth + 5 + 0, y + 19 + 2 + 0, Graphics.TOP | Graphics.LEFT, this.graphics);
        BidScreen.textFont.drawText(BidScreen.messages[91], false, middle + arrowWidth + 0, y + 19 + 2 + 0, Graphics.TOP | Graphics.LEFT, this.graphics);
        
        // enteredAmount is drawn 2 px inside the box.
        NumberRenderer.drawNumber(this.enteredAmount, false, boxX + 2, y + 19 + 3, BidScreen.textFont, this.graphics);
    }

    /**
     * Draws msg centred at y, with two icon groups at x 29 and 98. States 5, 6, 10 and 14 use it,
     * and each of them answers KEY_NUM1 and KEY_NUM2.
     */
    private void drawTitle(int y, StringBuffer msg) {
        BidScreen.messageFont.drawText(msg, false, 88, y, Graphics.TOP | Graphics.HCENTER, this.graphics); 

        BidScreen.iconFont.currentFrame = 0;
        BidScreen.iconFont.draw(29, 12 + y, this.graphics);
        BidScreen.iconFont.currentFrame = 4;
        BidScreen.iconFont.draw(34, 17 + y, this.graphics);
        BidScreen.iconFont.currentFrame = 12;
        BidScreen.iconFont.draw(43, 16 + y, this.graphics);
        BidScreen.iconFont.currentFrame = 0;
        BidScreen.iconFont.draw(98, 12 + y, this.graphics);
        BidScreen.iconFont.currentFrame = 5;
        BidScreen.iconFont.draw(103, 17 + y, this.graphics);
        BidScreen.iconFont.currentFrame = 13;
        BidScreen.iconFont.draw(116, 16 + y, this.graphics);
    }
    
    /**
     * Painting sets optionCount, which handleEditKey reads: 3 when the raise option is shown, 2
     * otherwise. While it is 0, as it is after an action, the edit keys do nothing until the next
     * paint.
     */
    private void drawAmount(int y) {
        final int max = this.gameState.getStack(this.gameState.mySeat);
        // The third group, at x 122, is drawn only when minRaise is above 0 and callAmount is
        // below the stack. The same test sets optionCount to 3.
        if (this.minRaise > 0 && this.callAmount < max) {
            this.optionCount = 3;
        } else {
            this.optionCount = 2;
        }
        BidScreen.iconFont.currentFrame = 0;
        final int iconHeight = BidScreen.iconFont.getFrameHeight();
        final int halfWidth = BidScreen.iconFont.getFrameWidth() / 2;
        BidScreen.iconFont.draw(4, 0 + y, this.graphics);
        BidScreen.iconFont.currentFrame = 4;
        BidScreen.iconFont.draw(9, 5 + y, this.graphics);
        BidScreen.iconFont.currentFrame = 7;
        final int labelWidth = BidScreen.iconFont.getFrameWidth();
        BidScreen.iconFont.draw(17, 4 + y, this.graphics);
        BidScreen.iconFont.currentFrame = 0;
        BidScreen.iconFont.draw(63, 0 + y, this.graphics);
        BidScreen.iconFont.currentFrame = 5;
        BidScreen.iconFont.draw(68, 5 + y, this.graphics);
        int labelOffset = 17;
        // With callAmount 0 the middle group uses frame 8 at offset 14 and shows no number;
        // otherwise it uses frame 10 at offset 17.
        if (this.callAmount == 0) {
            BidScreen.iconFont.currentFrame = 8;
            labelOffset = 14;
        } else {
            BidScreen.iconFont.currentFrame = 10;
        }
        BidScreen.iconFont.draw(63 + labelOffset, 4 + y, this.graphics);
        if (this.callAmount > 0) {
            // An amount that reaches the stack is shown as messages[17] instead of a number. The
            // raise group does the same with minRaise.
            if (this.callAmount < max) {
                NumberRenderer.drawNumber(this.callAmount, true, 63 + halfWidth - labelWidth / 2, y + 0 + iconHeight + 1, BidScreen.numberFont, this.graphics);
            } else {
                final int textWidth = BidScreen.numberFont.measureWidth(BidScreen.messages[17], true);
                BidScreen.numberFont.drawText(BidScreen.messages[17], true, 63 + halfWidth - textWidth / 2, y + 0 + iconHeight + 1, Graphics.TOP | Graphics.LEFT, this.graphics); 
            }
        }
        if (this.minRaise > 0 && this.callAmount < max) {
            BidScreen.iconFont.currentFrame = 0;
            BidScreen.iconFont.draw(122, 0 + y, this.graphics);
            BidScreen.iconFont.currentFrame = 6;
            BidScreen.iconFont.draw(127, 5 + y, this.graphics);
            int raiseOffset = 14;
            if (this.callAmount == 0) {
                BidScreen.iconFont.currentFrame = 9;
                raiseOffset = 18;
            } else {
                BidScreen.iconFont.currentFrame = 11;
            }
            final int raiseWidth = BidScreen.iconFont.getFrameWidth();
            BidScreen.iconFont.draw(122 + raiseOffset, 4 + y, this.graphics);
            if (this.minRaise < max) {
                NumberRenderer.drawNumber(this.minRaise, false, 122 + halfWidth - raiseWidth / 2, y + 0 + iconHeight + 1, BidScreen.numberFont, this.graphics);
            } else {
                final int textWidth = BidScreen.numberFont.measureWidth(BidScreen.messages[17], true);
                BidScreen.numberFont.drawText(BidScreen.messages[17], true, 122 + halfWidth - textWidth / 2, y + 0 + iconHeight + 1, Graphics.TOP | Graphics.LEFT, this.graphics); 
            }
        }
    }

    /**
     * State 7 shows the prompt, messages[85] when callAmount is 0 and messages[83] otherwise.
     * Below it a 50 px box filled with blinkColor holds displayText, right-aligned 2 px inside the
     * box edge, with two arrow frames and the labels messages[88] and messages[89] at x 115.
     */
    private void drawValue(int y) {
        final int lineHeight = BidScreen.textFont.getLineHeight();
        StringBuffer msg = BidScreen.messages[83];
        if (this.callAmount == 0) {
            msg = BidScreen.messages[85];
        }

        BidScreen.textFont.drawText(msg, true, 88, y, Graphics.TOP | Graphics.HCENTER, this.graphics);
        final int boxY = BidScreen.textFont.getLineHeight() + 1;
        this.graphics.setColor(this.blinkColor);
        this.graphics.fillRect(63, boxY + y, 50, lineHeight);
        this.graphics.setColor(16777215);
        this.graphics.drawRect(63, boxY + y, 50, lineHeight);

        BidScreen.textFont.drawText(this.displayText, false, 111, boxY + y + 1, Graphics.TOP | Graphics.RIGHT, this.graphics);
        
        final int arrowY = boxY + 5;
        // Frame 14 replaces 16 while counting up (direction -1), and frame 15 replaces 17 while
        // counting down.
        if (this.direction == -1) {
            BidScreen.iconFont.currentFrame = 14;
        } else {
            BidScreen.iconFont.currentFrame = 16;
        } 

        final int arrowWidth = BidScreen.iconFont.getFrameWidth();
        final int arrowHeight = BidScreen.iconFont.getFrameHeight();
        BidScreen.iconFont.draw(115, arrowY + y - arrowHeight - 1, this.graphics);
        
        if (this.direction == 1) {
            BidScreen.iconFont.currentFrame = 15;
        } else {
            BidScreen.iconFont.currentFrame = 17;
        }
        
        BidScreen.iconFont.draw(115, arrowY + y + 1, this.graphics);
        
        final int x = 115 + (arrowWidth + 3);

        BidScreen.textFont.drawText(BidScreen.messages[88], false, x, arrowY + y - arrowHeight - 1, Graphics.TOP | Graphics.LEFT, this.graphics);
        BidScreen.textFont.drawText(BidScreen.messages[89], false, x, arrowY + y + 1, Graphics.TOP | Graphics.LEFT, this.graphics);
    }
    /**
     * Draws up to two cards of mySeat at x 0 and 12 from y 204, one largeFont line higher in
     * states 7 and 9. A negative card value leaves its slot empty.
     */
    private void drawIcons(int y) {

        int iconY = 204;
        if (this.state == 7 || this.state == 9) {
            iconY -= PokerGameScreen.largeFont.getLineHeight();
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Frame 1 is selected so the clip width uses its width: two frames wide and 15 px high,
        // restored after the loop.
        indicatorIcons.currentFrame = 1;
        graphics.clipRect(0, iconY, indicatorIcons.getFrameWidth() * 2, 15);
        
        for (int slot = 0; slot < 2; ++slot) {
            final int card;
            if ((card = gameState.getCard(gameState.mySeat, slot)) >= 0) {
                PokerGameScreen.getInstance().drawCard(indicatorIcons, cursorSprite, card, slot != 0, 0 + slot * 12, iconY, graphics);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Must run before any BidScreen is built, because the constructor calls updateChat, which
     * measures with textFont. After release, constructing or painting fails until init runs again.
     * messageFont is not set here; it takes PokerGameScreen.largeFont when the class loads.
     */
    public static final void init(Image bg, ImageStrip icons, ImageStrip indicators, BitmapFont text, BitmapFont numbers, StringBuffer[] msgs, Sprite cursor) {
        BidScreen.bannerImage = bg;
        BidScreen.iconFont = icons;
        BidScreen.indicatorIcons = indicators;
        BidScreen.textFont = text;
        BidScreen.numberFont = numbers;
        BidScreen.messages = msgs;
        BidScreen.cursorSprite = cursor;
    }

    /**
     * Only the shared static resources are dropped. messageFont and each instance's own buffers
     * keep their values.
     */
    public static final void release() {
        BidScreen.bannerImage = null;
        BidScreen.iconFont = null;
        BidScreen.indicatorIcons = null;
        BidScreen.textFont = null;
        BidScreen.numberFont = null;
        BidScreen.messages = null;
        BidScreen.cursorSprite = null;
    }

}
