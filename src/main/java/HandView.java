/*
 * Drives the local player's poker controls inside the 128 by 33 pixel area starting at row 95:
 * buy-in entry, action choices, raise-amount entry, chat selection and notices. The int state
 * picks the handler that handleKey and handleKeyRelease run and what paint draws; setState changes
 * it and prepares the data that state needs. Callers run init first, then the constructor, then
 * setModel. After that they call update repeatedly and paint after it. update advances the turn
 * clock, held-key repeats, title scrolling and the raise flash, and paint draws only when
 * needsPaint is set. Choices go to PokerGame through calls such as buyIn, bet, foldOrCall,
 * sendChat and answerPostBlind.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HandView {
    private PokerGame game;

    /**
     * Current view code read by handleKey, handleKeyRelease, update, paint and drawHeader.
     * setState is the usual way in, because it records previousState, marks the view dirty and
     * runs each state's setup; restoreState assigns it directly.
     */
    public int state;

    /**
     * 3 when the level panel last drew three choices, 2 when it drew two, and 0 after a choice has
     * been taken.
     */
    public int optionCount;

    /**
     * Time of the previous update call, used to get the frame length for title scrolling.
     */
    private long lastTick;
    /**
     * The static resources below are shared by all instances, set by init and cleared by release.
     */
    private static ImageStrip glyphSprites;
    private static ImageStrip iconSprites;
    private static BitmapFont textFont;
    private static BitmapFont numberFont;
    private static StringBuffer[] strings;
    private static Image backgroundImage;
    private static Sprite cardSprite;
    /**
     * Full turn time from game.getTurnTime. The timer bar is scaled against it, so it must be
     * above zero whenever the clock runs.
     */
    private long totalTime;

    /**
     * Milliseconds left on the turn clock, counted down by update in the timed states 4, 5, 7, 9
     * and 10.
     */
    private long remainingTime;
    /**
     * Time the turn clock last counted down. Raise scrolling also uses it to get the elapsed time
     * passed to accelerate.
     */
    private long lastFrameTime;

    /**
     * Length in pixels of the timer bar's fill, from 58 when full down to 0.
     */
    private int timerWidth;
    /**
     * Read once when the class is initialized, so PokerGameScreen.largeFont must already be set by
     * then. Later changes to that field are not seen here.
     */
    private static BitmapFont textRenderer = PokerGameScreen.largeFont;
    /**
     * Set by setState, key handlers and requestRedraw. Outside the animated states, update does
     * work only while this is set.
     */
    private boolean dirty;
    /**
     * Amount the player must add to call, as given to setLevelRange. 0 makes the panels show their
     * no-call variants.
     */
    private int callAmount;
    /**
     * Smallest raise allowed, from setLevelRange. Raise entry never goes below it except where the
     * seat's stack is smaller.
     */
    private int minRaise;

    private GameState model;

    /**
     * Buy-in amount being edited in state 3 and drawn by drawAmountPanel.
     */
    private int pendingAmount;
    /**
     * Text for state 11, rebuilt each time that state is entered.
     */
    private StringBuffer message;
    /**
     * Amount that key 1 bets in state 5, set by startValueEntry.
     */
    private int value;
    /**
     * Text for state 1, replaced by each showMessage call.
     */
    private StringBuffer notice;
    /**
     * True while '#' is held in state 3, which draws glyph frame 2 instead of frame 1.
     */
    private boolean highlighted;


    /**
     * True while the down or up key is held in state 3. update then repeats decreaseAmount or
     * increaseAmount.
     */
    private boolean downHeld = false;
    private boolean upHeld = false;

    private StringBuffer inputBuffer;
    /**
     * Graphics that all drawing goes to, fixed at construction.
     */
    private Graphics graphics;

    /**
     * Time of the last step or key press. update waits 250 ms (state 3) or 200 ms (state 7) from
     * it before repeating a step.
     */
    private long lastKeyTime;
    /**
     * Time an arrow key went down in state 3. The release compares against it to detect a tap.
     */
    private long pressTime;

    /**
     * Buy-in arrow step, chosen by setState(3) from the size of minBuyIn.
     */
    private int stepSize = 1;

    /**
     * False until the first digit of a buy-in entry. The first digit clears the preset amount.
     */
    private boolean digitEntered = false;
    /**
     * State that was active before the last real change made by setState. restoreState returns to
     * it.
     */
    private int previousState;

    /**
     * 1 while down is held in raise entry, -1 while up is held, 0 otherwise. It selects the scroll
     * branch in update and the pressed arrow glyphs.
     */
    private int direction;
    /**
     * Signed change per raise scroll step: minus blindStep going down, plus blindStep going up.
     */
    private int step;
    /**
     * Raise amount being edited in state 7.
     */
    private int amount;
    public StringBuffer amountText;
    /**
     * Set on an arrow press so the next update steps at once instead of waiting 200 ms.
     */
    private boolean scrolling;
    /**
     * False until the first digit or delete in raise entry. That first key clears the amount so
     * typing replaces it.
     */
    public boolean entryStarted = false;
    /**
     * Uppercased copy of the selected chat message, drawn by drawTitle.
     */
    private StringBuffer title;
    private int titleWidth;

    /**
     * Horizontal offset of the chat title inside its clip area. update moves it left when the
     * title is too wide to fit.
     */
    private int titleX;
    /**
     * Milliseconds of title scrolling not yet turned into pixel movement.
     */
    private long titleTime;

    /**
     * Set by update or requestPaint and cleared by paint, so each request gives one repaint.
     */
    private boolean needsPaint;

    /**
     * Index into PokerGameScreen.chatMessages of the message currently shown in chat.
     */
    private int chatIndex = 0;

    /**
     * Buy-in range line drawn above the amount box, built when state 3 is entered.
     */
    private StringBuffer summary;

    /**
     * True after confirming a raise changed the amount. update blinks the amount box until four
     * 100 ms periods pass.
     */
    public boolean flashing = false;


    /**
     * The next four fields drive raise acceleration. accelTotal is the multiplier on step,
     * accelStep is its growth per call, accelTicks counts calls toward the next growth and
     * holdTime is the hold time so far.
     */
    private int accelStep = 1;
    private int accelTotal = 1;
    private int accelTicks = 0;
    private int holdTime = 0;

    private int flashCount = 0;

    private long flashTime = 0;
    /**
     * Fill color of the raise amount box. It switches between 0 and 0x00ff0000 while flashing.
     */
    private int flashColor = 0x0;

    /**
     * When the clock runs out, a set flag is only cleared and the state stays. Chat (state 9) runs
     * its clock only while this is true.
     */
    public boolean waiting = false;

    /**
     * Must run before any instance is built, because the constructor's refreshChat measures with
     * textFont.
     */
    public static final void init(Image background, ImageStrip glyphs, ImageStrip icons, BitmapFont textFont, BitmapFont numberFont, StringBuffer[] labels, Sprite cards) {
        backgroundImage = background;
        glyphSprites = glyphs;
        iconSprites = icons;
        HandView.textFont = textFont;
        HandView.numberFont = numberFont;
        strings = labels;
        cardSprite = cards;
    }

    /**
     * Drops the shared resources. Instances must not draw or be built again until init runs again.
     */
    public static final void release() {
        backgroundImage = null;
        glyphSprites = null;
        iconSprites = null;
        textFont = null;
        numberFont = null;
        strings = null;
        cardSprite = null;
    }

    /**
     * model stays null until setModel. paint, update and most handlers read it, so setModel must
     * come before them.
     */
    public HandView(PokerGame game, Graphics g) {
        graphics = g;
        this.game = game;
        lastFrameTime = 0;
        totalTime = 0;
        notice = new StringBuffer(100);
        value = 0;
        message = new StringBuffer(100);
        inputBuffer = new StringBuffer(20);
        inputBuffer.setLength(0);
        chatIndex = 0;
        refreshChat();
    }

    /**
     * A seated player goes to state 0 if ready, otherwise to the notice. An unseated player sees
     * state 2 only when the minimum buy-in is affordable and isFull() is false, and state 11
     * otherwise.
     */
    public final void setModel(GameState gameState) {
        model = gameState;
        int seat = model.mySeat;
        if (seat != -1) {
            if (model.isSlotEnabled(seat)) {
                // state starts at 0, so on a first call setState(0) returns at its equality check
                // and leaves previousState as it was.
                setState(0);
            } else {
                showNotice();
            }
        } else if ((model.minBuyIn <= model.bankroll) && (!model.isFull())) {
            setState(2);
        } else {
            setState(11);
        }

        // Without a maximum (-1) the preset is the bankroll rounded down to hundreds: 1250 gives
        // 1200.
        pendingAmount = model.maxBuyIn;
        if (pendingAmount == -1) {
            pendingAmount = model.bankroll / 100 * 100;
        }
    }

    /**
     * Resets lastTick so the next update measures frame time from now instead of from an earlier
     * pause, and forces a redraw.
     */
    public final void resetClock() {
        dirty = true;
        lastTick = System.currentTimeMillis();
    }

    /**
     * Changes the view state, marks it dirty and runs the setup for the state entered.
     */
    public final void setState(int index) {
        int seatStack;

        dirty = true;


        // Repeating the current state only marks the view dirty. Setup such as the raise start
        // amount or the buy-in summary does not run again.
        if (state == index) {
            return;
        }

        previousState = state;
        state = index;

        switch (state) {
            default:
                break;
            case 2:

                break;
            case 11:
                // When neither condition below holds, message stays empty and state 11 draws
                // nothing.
                message.setLength(0);

                if (model.minBuyIn > model.bankroll) {
                    message.append(strings[20].toString());
                } else if (model.isFull()) {
                    message.append(strings[1].toString());
                }

                // wrapText is given the full 128 pixel panel width.
                textRenderer.wrapText(message, 128);
                break;
            case 0:
                // State 13 is left for 0 only when the seat is active. Otherwise state goes back
                // to 13, with previousState also 13.
                if ((previousState == 13) && (!isSeatActive())) {
                    state = previousState;
                }
                break;
            case 1:
                // State 1 never replaces 13, so a message during 13 only changes the notice text.
                if (previousState == 13) {
                    state = previousState;
                }
                break;
            case 7:
                // Entering raise entry clears any earlier flash and typed entry, so the first
                // digit starts a new number.
                seatStack = model.getStack(model.mySeat);
                flashColor = 0;
                entryStarted = false;
                // The starting amount is the smaller of minRaise and the seat's maximum bet.
                if (minRaise > seatStack) {
                    amount = seatStack;
                } else {
                    amount = minRaise;
                }

                amountText = PokerGameScreen.formatAmount(amount, true);
                flashing = false;

                break;
            case 10:
                break;
            case 3:
                // With a limit the line reads strings[2] ($min-$max). Without one it reads
                // strings[2] (strings[3] $min).
                boolean hasLimit = model.maxBuyIn != -1;
                summary = new StringBuffer();
                summary.append(strings[2]);
                summary.append(' ');
                summary.append('(');

                if (!hasLimit) {
                    summary.append(strings[3]);
                    summary.append(' ');
                }

                summary.append('$').append(PokerGameScreen.formatScore(model.minBuyIn));

                if (hasLimit) {
                    summary.append('-').append('$').append(PokerGameScreen.formatScore(model.maxBuyIn));
                }

                summary.append(')');

                highlighted = false;
                digitEntered = false;

                // The arrow step grows with the size of minBuyIn: 25000 gives steps of 10000, 500
                // gives 100, and anything under 1000 uses 100.
                int denominationRange = model.minBuyIn;

                if (denominationRange / 100000 >= 1) {
                    stepSize = 100000;
                } else if (denominationRange / 10000 >= 1) {
                    stepSize = 10000;
                } else if (denominationRange / 1000 >= 1) {
                    stepSize = 1000;
                } else {
                    stepSize = 100;
                }

                break;
        }
    }

    /**
     * True only when a seat is taken and the model reports that slot enabled.
     */
    public final boolean isSeatActive() {
        if (model.mySeat != -1) {
            return model.isSlotEnabled(model.mySeat);
        }

        return false;
    }

    public final boolean isSettled() {
        return model.isSettled();
    }

    /**
     * setState(1) runs first, but in state 13 the state stays 13; the notice is replaced either
     * way. The text is copied through toString, so later edits to the caller's buffer do not reach
     * it.
     */
    public final void showMessage(StringBuffer text) {
        setState(1);

        notice.setLength(0);
        notice.append(text.toString());
        textRenderer.wrapText(notice, 128);
    }

    /**
     * Opens the action choice with the call and minimum-raise amounts and restarts the turn clock.
     */
    public final void setLevelRange(int current, int minimum) {
        setState(4);
        callAmount = current;
        minRaise = minimum;
        resetTimer();
    }

    /**
     * Opens the fixed-amount prompt for val and restarts the turn clock.
     */
    public final void startValueEntry(int val) {
        setState(5);
        value = val;
        resetTimer();
    }

    /**
     * Restarts the turn clock with a full bar. update counts remainingTime down from totalTime.
     */
    private void resetTimer() {
        totalTime = game.getTurnTime();
        remainingTime = totalTime;
        lastFrameTime = System.currentTimeMillis();
        timerWidth = 58;
    }

    /**
     * Assigns directly, so none of setState's setup runs and dirty is not set. Callers such as
     * handleChatKey follow with requestRedraw.
     */
    public final void restoreState() {
        state = previousState;
    }

    public final void requestRedraw() {
        dirty = true;
    }

    /**
     * Maps 0 to 9 onto strings[69] to strings[78]; any other index gives null.
     */
    public final static StringBuffer handRankName(int index) {
        switch (index) {
        case 0:
            return strings[69];
        case 1:
            return strings[70];
        case 2:
            return strings[71];
        case 3:
            return strings[72];
        case 4:
            return strings[73];
        case 5:
            return strings[74];
        case 6:
            return strings[75];
        case 7:
            return strings[76];
        case 8:
            return strings[77];
        case 9:
            return strings[78];
        default:return null;
        }
    }

    /**
     * Sends the key to the current state's handler and returns whether it was used. It marks dirty
     * even for unused keys. States 0, 1, 2, 11 and 13 handle no keys here.
     */
    public final boolean handleKey(int key) {
        dirty = true;
        switch (state) {
        case 7:
            return handleRaiseKey(key);
        case 3:
            return handleAmountKey(key);
        case 9:
            return handleChatKey(key);
        case 8:
            return handleCancelKey(key);
        case 12:
            return handleBackKey(key);
        case 4:
            return handleLevelKey(key);
        case 10:
            return handleChoiceKey(key);
        case 5:
            return handleValueKey(key);
        case 6:
            return handleConfirmKey(key);
        case 14:
            // State 14 is entered only on offline paths that have already cast game to Profile.
            if (key == Canvas.KEY_NUM1) {

                ((Profile) game).fastForward();
                setState(0);
                return true;
            } else if (key == Canvas.KEY_NUM2) {
                setState(0);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Only raise entry and buy-in entry react to releases.
     */
    public final boolean handleKeyRelease(int key) {
        dirty = true;
        if (state == 7) {
            return handleRaiseRelease(key);
        }
        if (state == 3) {
            // Ends the highlight that the '#' press set.
            if (key == Canvas.KEY_POUND) {
                highlighted = false;
                return true;
            } else if (key == -1) {
                // A press shorter than 250 ms counts as a single tap step. Longer holds were
                // already stepped by update's repeats.
                if ((System.currentTimeMillis() - pressTime) < 250) {
                    increaseAmount();
                }
                upHeld = false;
                return true;
            } else if (key == -2) {
                if ((System.currentTimeMillis() - pressTime) < 250) {
                    decreaseAmount();
                }
                downHeld = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Handles state 8: -6 returns to 0 and sits the player in.
     */
    private boolean handleCancelKey(int key) {
        if (key == -6) {
            setState(0);
            game.sitIn();
            return true;
        }
        return false;
    }

    public final void showNotice() {

        setState(8);
    }

    private boolean handleAmountKey(int key) {
        // The first digit of each entry, 0 included (setState(3) clears digitEntered), clears the
        // amount shown, at first setModel's preset, so typing replaces it rather than extending it.
        if (!digitEntered) {
            if (((key == Canvas.KEY_NUM0) || (key == Canvas.KEY_NUM1) || (key == Canvas.KEY_NUM2) || (key == Canvas.KEY_NUM3) || (key == Canvas.KEY_NUM4)
                || (key == Canvas.KEY_NUM5) || (key == Canvas.KEY_NUM6) || (key == Canvas.KEY_NUM7)
                || (key == Canvas.KEY_NUM8) || (key == Canvas.KEY_NUM9))) {
                digitEntered = true;
                pendingAmount = 0;
            }
        }
        boolean handled = false;
        // digits are appended in units of 100
        switch (key) {
        // A 0 key at amount 0 leaves it 0, so leading zeros are ignored.
        case Canvas.KEY_NUM0:
            if (pendingAmount > 0) {
                pendingAmount *= 10;
            }

            digitEntered = true;
            handled = true;
            break;
        case Canvas.KEY_NUM1:
            // Each digit adds d tens and multiplies by 10, adding d hundreds to the end: typing 1
            // then 5 from 0 gives 100 and then 1500, and a further 0 gives 15000.
            pendingAmount += 10;
            pendingAmount *= 10;
            handled = true;
            break;
        case Canvas.KEY_NUM2:
            pendingAmount += 20;
            pendingAmount *= 10;
            handled = true;
            break;
        case Canvas.KEY_NUM3:
            pendingAmount += 30;
            pendingAmount *= 10;
            handled = true;
            break;
        case Canvas.KEY_NUM4:
            pendingAmount += 40;
            pendingAmount *= 10;
            handled = true;
            break;
        case Canvas.KEY_NUM5:
            pendingAmount += 50;
            pendingAmount *= 10;
            handled = true;
            break;
        case Canvas.KEY_NUM6:
            pendingAmount += 60;
            pendingAmount *= 10;
            handled = true;
            break;
        case Canvas.KEY_NUM7:
            pendingAmount += 70;
            pendingAmount *= 10;
            handled = true;
            break;
        case Canvas.KEY_NUM8:
            pendingAmount += 80;
            pendingAmount *= 10;
            handled = true;
            break;
        case Canvas.KEY_NUM9:
            pendingAmount += 90;
            pendingAmount *= 10;
            handled = true;
            break;
        case Canvas.KEY_POUND:
            if (pendingAmount > 0) {
                // Drops the last typed hundreds digit: 1500 / 1000 * 100 gives 100, and 150 gives
                // 100 as well.
                pendingAmount /= 1000;
                pendingAmount *= 100;
            }

            highlighted = true;
            handled = true;
            break;
        // -8 deletes like '#' but without the highlight.
        case -8:
            if (pendingAmount > 0) {
                pendingAmount /= 1000;
                pendingAmount *= 100;
            }

            handled = true;
            break;
        case -6:
            int minimum = model.minBuyIn;
            int maximum = model.maxBuyIn;

            // An amount under 100 or under minBuyIn is raised to the larger of the two and not
            // submitted, so the user sees the corrected value and must confirm again. An amount
            // over a set maxBet is clamped in the same way.
            if ((pendingAmount < 100) || (pendingAmount < minimum)) {
                pendingAmount = minimum;
                if (pendingAmount < 100) {
                    pendingAmount = 100;
                }
            } else if (model.maxBuyIn != -1) {
                if (pendingAmount > maximum) {
                    pendingAmount = maximum;
                } else {
                    // The view goes back to state 0 before the buy-in request is sent.
                    setState(0);

                    game.buyIn(pendingAmount);
                }
            } else {
                setState(0);

                game.buyIn(pendingAmount);
            }

            handled = true;
            break;
        case -2:
            // An arrow press only records timing. The step comes on a quick release or from
            // update's repeat after 250 ms.
            downHeld = true;
            lastKeyTime = System.currentTimeMillis();
            pressTime = lastKeyTime;

            handled = true;
            break;
        case -1:
            upHeld = true;
            lastKeyTime = System.currentTimeMillis();
            pressTime = lastKeyTime;

            handled = true;
        }

        // The bankroll rounded down to whole hundreds is the hard ceiling after every key: a bankroll of
        // 1250 caps the amount at 1200.
        int stackLimit = model.bankroll / 100 * 100;

        if (pendingAmount > stackLimit) {
            pendingAmount = stackLimit;
        }
        return handled;
    }

    private void increaseAmount() {
        int maxLimit = model.maxBuyIn;
        if (maxLimit == -1) {
            maxLimit = model.bankroll;
        }

        // Steps by stepSize toward maxBet, or toward the bankroll when there is no limit (-1). When
        // less than one step is left, it snaps to the limit. A step that lands below minBuyIn jumps
        // up to minBuyIn. With stack 1250, step 100 and amount 1200, it snaps to 1250 and the stack
        // clamp below then brings it back to 1200.
        if (pendingAmount <= (maxLimit - stepSize)) {
            pendingAmount += stepSize;
            if (pendingAmount < model.minBuyIn) {
                pendingAmount = model.minBuyIn;
            }
        } else if (pendingAmount < maxLimit) {
            pendingAmount = maxLimit;
        }

        int stackLimit = model.bankroll / 100 * 100;

        if (pendingAmount > stackLimit) {
            pendingAmount = stackLimit;
        }

        // Resetting lastKeyTime makes update() repeat this step only after another 250 ms while the
        // key stays held; a release measures a tap from pressTime.
        lastKeyTime = System.currentTimeMillis();
    }

    private void decreaseAmount() {
        // Never goes below minBuyIn: when a full step would, it snaps to minBuyIn. If it is already at
        // minBuyIn, nothing changes.
        if ((pendingAmount - stepSize) >= model.minBuyIn) {
            // With minBuyIn 500 and step 100, 800 becomes 700, 550 snaps to 500, and 500 stays
            // where it is.
            pendingAmount -= stepSize;

            // After the step down, the amount is also kept under maxBuyIn, or under the bankroll
            // when there is no maximum.
            int upperBound = model.maxBuyIn;
            if (upperBound == -1) {
                upperBound = model.bankroll;
            }

            if (pendingAmount > upperBound) {
                pendingAmount = upperBound;
            }
        } else if (pendingAmount > model.minBuyIn) {
            pendingAmount = model.minBuyIn;
        }

        int stackLimit = model.bankroll / 100 * 100;

        if (pendingAmount > stackLimit) {
            pendingAmount = stackLimit;
        }

        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Handles state 6: key 1 answers false and key 2 true. Both reset the game controls and move
     * to state 13.
     */
    private boolean handleConfirmKey(int key) {
        switch (key) {
        case Canvas.KEY_NUM1:
            game.answerPostBlind(false);
            game.resetControls();
            setState(13);
            return true;
        case Canvas.KEY_NUM2:
            game.answerPostBlind(true);
            game.resetControls();
            setState(13);
            return true;
        }
        return false;
    }

    /**
     * Handles state 5: key 1 bets the preset value and key 2 calls foldOrCall(1). Both return to
     * state 0.
     */
    private boolean handleValueKey(int key) {
        switch (key) {
        case Canvas.KEY_NUM1:
            game.bet(value);

            setState(0);
            return true;
        case Canvas.KEY_NUM2:
            game.foldOrCall(1);

            setState(0);
            return true;
        }
        return false;
    }

    private boolean handleLevelKey(int key) {
        // optionCount is 0 until drawLevelPanel has painted the options. Keys 1-3 are still
        // consumed before that but do nothing.
        int optionsShown = optionCount;

        switch (key) {
        case Canvas.KEY_NUM1:
            if (optionsShown > 0) {
                // With nothing to call, key 1 opens state 10 as a second prompt. handleChoiceKey
                // then sends foldOrCall(1) or returns here.
                if (callAmount == 0) {
                    setState(10);
                } else {
                    game.foldOrCall(1);

                    if (!game.isOnline()) {
                        // Offline, cardFlags[6] finishes entry at once. Otherwise more than
                        // one seat asks first through state 14.
                        if (PokerGameScreen.cardFlags[6]) {
                            ((Profile) game).fastForward();
                            setState(0);
                        } else if (((Profile) game).seatCount() > 1) {
                            setState(14);
                        } else {
                            setState(0);
                        }
                    } else {
                        setState(0);
                    }
                }
                optionCount = 0;
                waiting = false;
            }
            return true;
        case Canvas.KEY_NUM2:
            if (optionsShown > 0) {
                // Key 2 sends foldOrCall(2) whenever options have been drawn.
                game.foldOrCall(2);
                optionCount = 0;
                waiting = false;
                setState(0);
            }
            return true;
        case Canvas.KEY_NUM3:
            // Option 3 exists only when the panel drew three choices. With no raises left it
            // submits minRaise directly instead of opening amount entry.
            if (optionsShown > 2) {
                if (model.gameType == 0) {
                    game.bet(minRaise);
                    optionCount = 0;
                    waiting = false;
                    setState(0);
                } else {
                    setState(7);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handles state 7. Digits build the amount, '#' or -8 deletes, '*' picks the stack, the arrows
     * scroll, -6 confirms and -7 goes back.
     */
    private boolean handleRaiseKey(int key) {
        int maxBet;

        switch (key) {
        case -8:
        case Canvas.KEY_POUND:
            if (!entryStarted) {
                entryStarted = true;
                amount = 0;
            }

            // Drops the last digit: 1234 becomes 123. The first key of an entry clears the amount
            // to 0.
            amount /= 10;
            amountText = PokerGameScreen.formatAmount(amount, true);
            return true;
        case -7:
            // Goes back to the action choice without restarting the clock, because only
            // setLevelRange calls resetTimer.
            setState(4);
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
            if (!entryStarted) {
                entryStarted = true;
                amount = 0;
            }
            // Each digit shifts the amount one decimal place, then it is clamped to the stack.
            // With stack 500, typing 6, 0, 0 gives 6, 60 and 500.
            amount *= 10;

            switch (key) {
            case Canvas.KEY_NUM1:
                amount++;
                break;
            case Canvas.KEY_NUM2:
                amount += 2;
                break;
            case Canvas.KEY_NUM3:
                amount += 3;
                break;
            case Canvas.KEY_NUM4:
                amount += 4;
                break;
            case Canvas.KEY_NUM5:
                amount += 5;
                break;
            case Canvas.KEY_NUM6:
                amount += 6;
                break;
            case Canvas.KEY_NUM7:
                amount += 7;
                break;
            case Canvas.KEY_NUM8:
                amount += 8;
                break;
            case Canvas.KEY_NUM9:
                amount += 9;
                break;
            }

            maxBet = model.getStack(model.mySeat);

            if (amount > maxBet) {
                amount = maxBet;
            }
            amountText = PokerGameScreen.formatAmount(amount, true);
            return true;
        // The '*' key selects the seat's maximum bet directly.
        case Canvas.KEY_STAR:
            amount = model.getStack(model.mySeat);
            amountText = PokerGameScreen.formatAmount(amount, true);

            dirty = true;
            return true;
        case -6:
            maxBet = model.getStack(model.mySeat);

            if (minRaise > maxBet) {
                // When minRaise exceeds the seat's maximum, only the seat maximum is accepted.
                // Otherwise the amount is rounded down to a multiple of blindStep and raised to at
                // least minRaise. With blindStep 20, 130 becomes 120, and with minRaise 200 it
                // then becomes 200.
                if ((amount > maxBet) || (amount < maxBet)) {
                    amount = maxBet;
                    flashing = true;
                }
            } else {
                if ((amount % model.blindStep) != 0) {
                    amount -= (amount % model.blindStep);
                    flashing = true;
                }
                if (amount < minRaise) {
                    amount = minRaise;
                    flashing = true;
                }
            }

            // A correction shows the new amount, plays sound 0, starts the blink and clears
            // entryStarted, and sends no bet. Only a confirm that needs no correction bets and
            // returns to state 0.
            if (flashing) {
                amountText = PokerGameScreen.formatAmount(amount, true);
                game.playSound(0);
                flashCount = 0;
                flashTime = 0;
                entryStarted = false;
            } else {
                waiting = false;
                game.bet(amount);

                setState(0);
            }
            return true;
        // Down lowers the amount (negative step) and up raises it. The first move happens on
        // the next update() because scrolling is set.
        case -2:
            lastKeyTime = System.currentTimeMillis();
            direction = 1;

            scrolling = true;
            step = -model.blindStep;
            return true;
        case -1:
            lastKeyTime = System.currentTimeMillis();
            direction = -1;

            scrolling = true;
            step = model.blindStep;
            return true;
        }
        return false;
    }

    /**
     * Moves chatIndex left for -3 and right for any other key, wrapping at both ends, until it
     * reaches a non-empty message. From index 0 in a list of five, moving left gives 4. If it
     * comes back to the start, it stops there, so an empty list leaves the index unchanged.
     */
    private void cycleChat(int key) {
        boolean selected = false;
        int startIndex = chatIndex;
        while (!selected) {
            if (key == -3) {
                if (chatIndex < 1) {
                    chatIndex = PokerGameScreen.chatMessages.length - 1;
                } else {
                    chatIndex--;
                }
            } else if (chatIndex >= (PokerGameScreen.chatMessages.length - 1)) {
                chatIndex = 0;
            } else {
                chatIndex++;
            }

            if ((PokerGameScreen.chatMessages[chatIndex] != null) && (PokerGameScreen.chatMessages[chatIndex].length() > 0)) {
                selected = true;
            }
            if (startIndex == chatIndex) {
                selected = true;
            }
        }
    }

    /**
     * Handles state 9. -7 leaves chat and restores the earlier state and table page. -6 or -5
     * sends the selected message and also shows it locally, staying in chat. -3 or -4 selects
     * another message.
     */
    private boolean handleChatKey(int key) {
        switch (key) {
        case -7:
            game.controls.reset();
            game.tableView.restorePage();

            restoreState();
            requestRedraw();
            return true;
        case -6:
        case -5:
            game.sendChat(PokerGameScreen.chatMessages[chatIndex].toString());
            game.showMessage(PokerGameScreen.chatMessages[chatIndex]);
            return true;
        case -3:
        case -4:
            cycleChat(key);
            refreshChat();
            return true;
        }
        return false;
    }

    /**
     * Handles state 12: -6 confirms presence and returns to state 0.
     */
    private boolean handleBackKey(int key) {
        if (key == -6) {
            game.confirmPresence();
            setState(0);
            return true;
        }

        return false;
    }

    private void refreshChat() {
        // chatMessages[chatIndex] must be non-null here. Since the constructor calls this,
        // chatMessages[0] and textFont must already be set, so init() has to run first.
        title = new StringBuffer(PokerGameScreen.chatMessages[chatIndex].toString().toUpperCase());
        titleWidth = textFont.measureWidth(title, false);

        // A title wider than the 110 pixel area starts at offset 110, just off its right edge, and
        // update scrolls it left. A narrower one is centered: width 60 gives 55 - 30 = 25.
        if (titleWidth > 110) {
            titleX = 110;
        } else {
            titleX = 55 - (titleWidth / 2);
        }
    }

    /**
     * Handles state 10: key 1 calls foldOrCall(1) and routes like level key 1, and key 2 goes back
     * to state 4.
     */
    private boolean handleChoiceKey(int key) {
        switch (key) {
        case Canvas.KEY_NUM1:
            game.foldOrCall(1);
            optionCount = 0;
            if (!game.isOnline()) {
                if (PokerGameScreen.cardFlags[6]) {
                    ((Profile) game).fastForward();
                    setState(0);
                } else if (((Profile) game).seatCount() > 1) {
                    setState(14);
                } else {
                    setState(0);
                }
            } else {
                setState(0);
            }

            return true;
        case Canvas.KEY_NUM2:
            setState(4);

            return true;
        }
        return false;
    }

    /**
     * Releasing either arrow stops the scroll and resets acceleration, so the next hold starts
     * again with single steps.
     */
    private boolean handleRaiseRelease(int key) {
        if ((key == -2) || (key == -1)) {
            direction = 0;
            scrolling = false;
            accelTotal = 1;
            holdTime = 0;
            accelStep = 1;
            accelTotal = 1;
            accelTicks = 0;
            return true;
        }

        return false;
    }

    // the step multiplier grows the longer an arrow key is held
    private void accelerate(long elapsed) {
        // Once holdTime passes 250 ms, each call raises accelTotal by accelStep, and every third
        // call first raises accelStep. The amount steps then use multipliers 1, 2, 3, 5, 7, 9, 12,
        // 15, 18, 22 and so on.
        amount += (accelTotal * step);
        amountText = PokerGameScreen.formatAmount(amount, true);

        holdTime += elapsed;
        if (holdTime > 250) {
            accelTicks += 1;
            if (accelTicks == 3) {
                accelStep += 1;
                accelTicks = 0;
            }

            accelTotal += accelStep;
        }
    }

    public final void update() {

        long currentTime = System.currentTimeMillis();
        // At least 1 ms, so a repeated call within the same millisecond still counts.
        long frameTime = Math.max(1L, currentTime - lastTick);
        lastTick = currentTime;

        // These states animate or count down, so they repaint on every call even without a key.
        if ((state == 7) || (state == 4) || (state == 9) || (state == 5) || (state == 10) || (state == 3)) {
            dirty = true;
        }

        if (!dirty) {
            return;
        }
        dirty = false;
        needsPaint = true;

        switch (state) {
        case 10:
        case 9:
        case 7:
        case 4:
        case 5:
            long frameElapsed = currentTime - lastFrameTime;

            // The clock only runs online or when cardFlags[5] is set. In state 9 it also
            // needs waiting. On expiry, a waiting view just stops waiting; any other view returns
            // to state 0.
            if ((game.isOnline() || PokerGameScreen.cardFlags[5]) && ((state != 9) || waiting)) {
                remainingTime -= frameElapsed;

                if (remainingTime <= 0) {
                    if (waiting) {
                        waiting = false;
                    } else {
                        setState(0);

                        requestPaint();
                    }
                    // Returning here skips scrolling and flashing for this call.
                    return;
                }

                // scale the remaining time to the 58 pixel timer bar
                timerWidth = (int) (remainingTime * 10000 / totalTime) * 58 / 10000;
                lastFrameTime = currentTime;
            }

            if ((state == 9) && (titleWidth > 110)) {
                // titleTime keeps the time not yet worth a whole pixel for the next update.
                titleTime += frameTime;
                // At 50 pixels per second, 30 ms moves the title 1 pixel and keeps 10 ms. 100 ms
                // moves it 5 pixels and keeps 0.
                titleX -= (titleTime * 50 / 1000);
                titleTime %= 20;

                // Once the title has moved past its own width, it starts again from the right
                // edge.
                if (Math.abs(titleX) > titleWidth) {
                    titleX = 110;
                }
            }

            if (state == 7) {
                long clickElapsed = currentTime - lastKeyTime;

                if (flashing) {
                    flashTime += frameElapsed;

                    // Each 100 ms period switches the color, giving three switches. At the fourth
                    // the flash ends with the box back to 0.
                    if (flashTime > 100) {
                        flashCount++;

                        if (flashCount > 3) {
                            flashing = false;
                            flashColor = 0x0;
                        } else {
                            flashTime = 0;
                            if (flashColor == 0x0) {
                                flashColor = 0x00ff0000;
                            } else {
                                flashColor = 0x0;
                            }
                        }
                    }
                }

                // While an arrow is held, the amount steps every 200 ms, and at once on the first
                // update after the press.
                if ((clickElapsed > 200) || scrolling) {
                    lastKeyTime = currentTime;
                    scrolling = false;

                    if (direction == 1) {
                        // Lowering stops at minRaise and raising stops at the seat's maximum bet.
                        // Reaching either end snaps to it and ends the scroll until the key is
                        // pressed again.
                        if ((amount + step) < minRaise) {
                            direction = 0;
                            amount = minRaise;
                            step = -model.blindStep;
                            amountText = PokerGameScreen.formatAmount(amount, true);

                            return;
                        }

                        accelerate(frameElapsed);
                    } else if (direction == -1) {
                        int bettingLimit = model.getStack(model.mySeat);

                        if ((amount + step) > bettingLimit) {
                            direction = 0;
                            amount = bettingLimit;
                            step = model.blindStep;
                            amountText = PokerGameScreen.formatAmount(amount, true);
                            return;
                        }

                        accelerate(frameElapsed);
                    }
                }
                return;
            }
            break;
        case 3:
            // In buy-in entry a held arrow repeats every 250 ms, because increaseAmount and
            // decreaseAmount reset lastKeyTime.
            if (upHeld) {
                if ((System.currentTimeMillis() - lastKeyTime) > 250) {
                    increaseAmount();
                }
            }

            if (downHeld) {
                if ((System.currentTimeMillis() - lastKeyTime) > 250) {
                    decreaseAmount();
                }
            }
        }
    }

    public final void requestPaint() {
        needsPaint = true;
    }

    /**
     * Saves the caller's clip, limits drawing to the panel rectangle and restores the clip at the
     * end. The drawing order is fill, background image on page 0, softkey labels, cards, the
     * state's content, then the counter.
     */
    public final void paint() {
        if (!needsPaint) {
            return;
        }
        needsPaint = false;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        if (game.tableView.page == 0) {
            graphics.setColor(2360581);
        } else {
            graphics.setColor(13158);
        }

        graphics.clipRect(0, 95, 128, 33);
        graphics.fillRect(0, 95, 128, 33);
        if (game.tableView.page == 0) {
            graphics.drawImage(backgroundImage, 0, 95, Graphics.LEFT | Graphics.TOP);
        }

        drawHeader();

        // States 10 and 12 leave the card area empty.
        if ((state != 10) && (state != 12)) {
            drawCards(95);
        }

        switch (state) {
        default:
            break;
        case 0:

            break;
        case 11:
            drawText(message, 95);
            break;
        case 1:
            drawText(notice, 95);
            break;
        case 2:
            if (game.tableView.page != 2) {
                // The text is wrapped again on every paint of state 2.
                textRenderer.wrapText(strings[0], 128);
                drawText(strings[0], 95);
            }
            break;
        case 13:
            drawText(strings[21], 95);
            break;
        case 8:

            break;
        case 3:
            drawAmountPanel(95);
            break;
        case 4:
            drawLevelPanel(95);
            drawTimerBar(95);
            break;
        case 6:
            drawCaption(95, strings[7]);
            break;
        case 14:
            drawCaption(95, strings[19]);
            break;
        case 5:
            drawCaption(95, strings[4]);
            drawTimerBar(100);
            break;
        case 10:
            drawCaption(95, strings[18]);
            drawTimerBar(100);
            break;
        case 7:
            drawRaisePanel(95);
            drawTimerBar(95);
            break;
        case 9:
            drawTitle(95);
            if (waiting) {
                drawTimerBar(95);
            }
            break;

        case 12:
            textRenderer.wrapText(strings[102], 128);
            drawText(strings[102], 95);
        }

        // The counter is drawn only in states that leave room for it.
        if ((state != 2) && (state != 3) && (state != 9) && (state != 6) && (state != 11) && (state != 5)
            && (state != 10)) {
            drawCounter();
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws text centered on x 64, the middle of the 128 pixel panel.
     */
    private void drawText(StringBuffer text, int top) {
        textRenderer.drawText(text, false, 64, top, Graphics.HCENTER | Graphics.TOP, graphics);
    }

    /**
     * Shown only while baseTotal is positive. strings[12] is placed 8 pixels left of center on the
     * bottom line, then the number follows after a space.
     */
    private void drawCounter() {
        if (model.baseTotal > 0) {
            int x = (64 - textFont.measureWidth(strings[12], false) / 2) - 8;
            int y = 128 - textFont.getLineHeight() - 1;
            textFont.drawText(strings[12], false, x, y, Graphics.LEFT | Graphics.TOP, graphics);

            x += textFont.charWidth(' ', false);
            x += textFont.measureWidth(strings[12], false);

            CardView.drawNumber(model.baseTotal, false, x, y, textFont, graphics);
        }
    }

    /**
     * The right label depends on whether the controls are ready, and states 7 and 9 force
     * strings[81]. The left label depends on the state and is hidden while the controls are ready.
     */
    private void drawHeader() {
        BitmapFont font = PokerGameScreen.largeFont;

        StringBuffer right;
        if (game.controls.isReady()) {
            right = strings[95];
        } else {
            right = strings[94];
        }
        StringBuffer left = null;

        switch (state) {
        case 7:
        case 9:
            right = strings[81];
            break;
        }

        font.drawText(right, true, 126, 127, Graphics.RIGHT | Graphics.BOTTOM, graphics);

        switch (state) {
        case 2:
            if (game.tableView.page != 2) {
                left = strings[99];
            }
            break;
        case 8:
            left = strings[96];
            break;
        case 12:
            left = strings[103];
            break;
        case 9:
            left = strings[97];
            break;
        case 3:
            left = strings[98];
            break;
        case 7:
            if (callAmount == 0) {
                left = strings[80];
            } else {
                left = strings[79];
            }
            break;
        }

        if ((left != null) && (!game.controls.isReady())) {
            font.drawText(left, true, 2, 127, Graphics.LEFT | Graphics.BOTTOM, graphics);
        }
    }

    /**
     * Drawn under the same condition that lets update run the clock. The fill is 1 pixel high and
     * timerWidth wide, inside a 62 by 4 frame at x 33.
     */
    private void drawTimerBar(int top) {
        if (game.isOnline() || PokerGameScreen.cardFlags[5]) {
            graphics.setColor(16777215);
            graphics.fillRect(33, 19 + top, 62, 4);
            graphics.setColor(6724044);
            graphics.fillRect(35, 19 + top + 2, timerWidth, 1);
            graphics.setColor(0);

            graphics.drawRect(33, 19 + top, 62, 4);
        }
    }

    /**
     * Draws caption strings[93], then the scrolling title clipped to x 9 through 119, and arrow
     * frames 18 and 19 just outside that area on each side.
     */
    private void drawTitle(int top) {
        graphics.setColor(0);

        textFont.drawText(strings[93], false, 64, top + Math.max(0, 4 - textFont.lineHeight / 2), Graphics.HCENTER | Graphics.TOP, graphics);

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        int textPadding = 0;

        // The clip is added to the panel clip and undone at once, so the title cannot spill over
        // the arrows.
        graphics.clipRect(9 + textPadding, top + 8, (128 - 18) - (textPadding * 2), textFont.getLineHeight());
        textFont.drawText(title, false, 9 + titleX, top + 8, Graphics.LEFT | Graphics.TOP, graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        glyphSprites.currentFrame = 18;
        int arrowHeight = glyphSprites.getFrameHeight();
        int arrowWidth = glyphSprites.getFrameWidth();
        glyphSprites.draw(9 - arrowWidth, top + 8 + (textFont.getLineHeight() / 2) - (arrowHeight / 2), graphics);

        glyphSprites.currentFrame = 19;
        glyphSprites.draw(119, top + 8 + (textFont.getLineHeight() / 2) - (arrowHeight / 2), graphics);
    }

    /**
     * Draws the range summary, a 38 by 11 box holding pendingAmount, the up and down arrow glyphs
     * with strings[89], and the '#' glyph with strings[90]. The pieces are laid out so the group
     * centers on x 64.
     */
    private void drawAmountPanel(int top) {
        textRenderer.drawText(summary, false, 64, top + 0, Graphics.HCENTER | Graphics.TOP, graphics);

        glyphSprites.currentFrame = 14;
        int arrowWidth = glyphSprites.getFrameWidth();
        int arrowHeight = glyphSprites.getFrameHeight();
        glyphSprites.currentFrame = 1;
        int starWidth = glyphSprites.getFrameWidth();

        int panelStartX = 64 - (38 + starWidth + textFont.measureWidth(strings[90], false)) / 2 - 1;

        int arrowLeftX = panelStartX + 38 + 1;
        int starX = arrowLeftX + starWidth + 1;

        if (highlighted) {
            glyphSprites.currentFrame = 2;
        } else {
            glyphSprites.currentFrame = 1;
        }
        glyphSprites.draw(arrowLeftX + arrowWidth + 1, top + 12 - 1, graphics);

        // Like the raise panel, direction picks the pressed frames 14 and 15 or the plain frames
        // 16 and 17.
        if (direction == -1) {
            glyphSprites.currentFrame = 14;
        } else {
            glyphSprites.currentFrame = 16;
        }
        glyphSprites.draw(arrowLeftX, top + 12 - 1, graphics);

        if (direction == 1) {
            glyphSprites.currentFrame = 15;
        } else {
            glyphSprites.currentFrame = 17;
        }
        glyphSprites.draw(arrowLeftX, top + 12 + arrowHeight, graphics);

        graphics.setColor(0);
        graphics.fillRect(panelStartX, top + 12, 38, 11);

        graphics.setColor(16777215);
        graphics.drawRect(panelStartX, top + 12, 38 - 1, 11 - 1);

        textFont.drawText(strings[89], false, arrowLeftX + arrowWidth + 5 - 2, top + 12 + 2 - 2, Graphics.LEFT | Graphics.TOP, graphics);

        textFont.drawText(strings[90], false, starX + arrowWidth + 1, top + 12 + 2 + 0, Graphics.LEFT | Graphics.TOP, graphics);

        CardView.drawNumber(pendingAmount, false, panelStartX + 2, top + 12 + 3, textFont, graphics);
    }

    /**
     * Draws the centered caption and two glyph groups, at x 17 and x 71, under it.
     */
    private void drawCaption(int top, StringBuffer text) {
        textRenderer.drawText(text, false, 64, top, Graphics.HCENTER | Graphics.TOP, graphics);

        glyphSprites.currentFrame = 0;
        glyphSprites.draw(17, 11 + top, graphics);

        glyphSprites.currentFrame = 4;
        glyphSprites.draw(19, 13 + top, graphics);
        glyphSprites.currentFrame = 12;
        glyphSprites.draw(29, 12 + top, graphics);

        glyphSprites.currentFrame = 0;
        glyphSprites.draw(71, 11 + top, graphics);
        glyphSprites.currentFrame = 5;
        glyphSprites.draw(73, 13 + top, graphics);
        glyphSprites.currentFrame = 13;
        glyphSprites.draw(87, 12 + top, graphics);
    }

    private void drawLevelPanel(int top) {
        int seatLimit = model.getStack(model.mySeat);
        // Painting this panel is what sets optionCount. It is 3 when a third option is shown and 2
        // otherwise, and handleLevelKey ignores keys while it is 0.
        if ((minRaise > 0) && (callAmount < seatLimit)) {
            optionCount = 3;
        } else {
            optionCount = 2;
        }
        // Up to three boxes are drawn at x 2, 44 and 86. The middle and right boxes use different
        // caption frames when callAmount is 0.
        glyphSprites.currentFrame = 0;
        int boxHeight = glyphSprites.getFrameHeight();
        int halfBoxWidth = glyphSprites.getFrameWidth() / 2;
        glyphSprites.draw(2, 0 + top, graphics);
        glyphSprites.currentFrame = 4;
        glyphSprites.draw(4, 2 + top, graphics);
        glyphSprites.currentFrame = 7;
        int leftGroupWidth = glyphSprites.getFrameWidth();

        glyphSprites.draw(13, 1 + top, graphics);

        glyphSprites.currentFrame = 0;
        glyphSprites.draw(44, 0 + top, graphics);
        glyphSprites.currentFrame = 5;
        glyphSprites.draw(46, 2 + top, graphics);

        int captionOffset = 0;

        switch (callAmount) {
        case 0:
            glyphSprites.currentFrame = 8;
            captionOffset = 9;
            break;
        default:
            glyphSprites.currentFrame = 10;
            captionOffset = 13;
            break;
        }

        glyphSprites.draw(44 + captionOffset, 1 + top, graphics);

        // The call amount is written under the middle box. strings[17] replaces it when the call
        // reaches the seat's stack.
        if (callAmount > 0) {
            if (callAmount < seatLimit) {
                CardView.drawNumber(callAmount, true, 44 + halfBoxWidth - (leftGroupWidth / 2), top + 0 + boxHeight + 1, numberFont, graphics);
            } else {
                int labelWidth = numberFont.measureWidth(strings[17], true);

                numberFont.drawText(strings[17], true, 44 + halfBoxWidth - (labelWidth / 2), top + 0 + boxHeight + 1, Graphics.LEFT | Graphics.TOP, graphics);
            }
        }

        if ((minRaise > 0) && (callAmount < seatLimit)) {
            glyphSprites.currentFrame = 0;
            glyphSprites.draw(86, 0 + top, graphics);
            glyphSprites.currentFrame = 6;
            glyphSprites.draw(88, 2 + top, graphics);

            int rightCaptionOffset = 0;

            switch (callAmount) {
            case 0:
                glyphSprites.currentFrame = 9;
                rightCaptionOffset = 13;
                break;
            default:
                glyphSprites.currentFrame = 11;
                rightCaptionOffset = 11;
                break;
            }

            int rightGroupWidth = glyphSprites.getFrameWidth();

            glyphSprites.draw(86 + rightCaptionOffset, 1 + top, graphics);

            // The minimum raise is written under the right box, again as strings[17] once it
            // reaches the stack.
            if (minRaise < seatLimit) {
                CardView.drawNumber(minRaise, false, 86 + halfBoxWidth - (rightGroupWidth / 2), top + 0 + boxHeight + 1, numberFont, graphics);
            } else {
                int labelWidth = numberFont.measureWidth(strings[17], true);

                numberFont.drawText(strings[17], true, 86 + halfBoxWidth - (labelWidth / 2), top + 0 + boxHeight + 1, Graphics.LEFT | Graphics.TOP, graphics);
            }
        }
    }

    /**
     * Draws strings[84] when there is nothing to call and strings[82] otherwise. Below it is a 50
     * pixel amount box filled with flashColor and right-aligned at x 87, with up and down arrows
     * and strings[87] and strings[88] at x 91.
     */
    private void drawRaisePanel(int top) {
        int fontHeight = textFont.getLineHeight();

        StringBuffer label = strings[82];
        if (callAmount == 0) {
            label = strings[84];
        }

        textFont.drawText(label, false, 64, top, Graphics.HCENTER | Graphics.TOP, graphics);

        int yOffset = 1;
        yOffset += textFont.getLineHeight();

        graphics.setColor(flashColor);
        graphics.fillRect(39, yOffset + top, 50, fontHeight);
        graphics.setColor(16777215);

        graphics.drawRect(39, yOffset + top, 50, fontHeight);
        textFont.drawText(amountText, false, 87, yOffset + top + 1, Graphics.RIGHT | Graphics.TOP, graphics);

        yOffset += 4;

        if (direction == -1) {
            glyphSprites.currentFrame = 14;
        } else {
            glyphSprites.currentFrame = 16;
        }

        int arrowWidth = glyphSprites.getFrameWidth();
        int arrowHeight = glyphSprites.getFrameHeight();

        glyphSprites.draw(91, yOffset + top - arrowHeight - 1, graphics);

        if (direction == 1) {
            glyphSprites.currentFrame = 15;
        } else {
            glyphSprites.currentFrame = 17;
        }

        glyphSprites.draw(91, yOffset + top + 1, graphics);

        int leftPadding = 1;
        int labelX = 91 + leftPadding + arrowWidth + 2;
        textFont.drawText(strings[87], false, labelX, yOffset + top - arrowHeight - 1, Graphics.LEFT | Graphics.TOP, graphics);

        textFont.drawText(strings[88], false, labelX, yOffset + top + 1, Graphics.LEFT | Graphics.TOP, graphics);
    }

    private void drawCards(int top) {
        // In states 7 and 9 the cards move up one large-font line to leave room for their taller
        // controls.
        int startY = 114;

        if ((state == 7) || (state == 9)) {
            startY -= PokerGameScreen.largeFont.getLineHeight();
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        iconSprites.currentFrame = 1;
        int slotWidth = iconSprites.getFrameWidth() * 2;

        graphics.clipRect(0, startY, slotWidth, 13);
        // Two cards 12 px apart, clipped to two icon widths. A negative card means no card, and
        // that slot is skipped.
        for (int slot = 0; slot < 2; slot++) {
            int card;
            if ((card = model.getCard(model.mySeat, slot)) >= 0) {
                PokerGameScreen.getInstance().drawCard(iconSprites, cardSprite, card, slot != 0, 0 + (slot * 12), startY, graphics);
            }

        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
