/**
 * PokerGame 类是扑克游戏的核心类
 * 它负责处理游戏事件和状态更新，是整个游戏的中枢系统
 * 继承自BaseScreen，实现CommandListener接口用于处理玩家输入
 */
public abstract class PokerGame extends BaseScreen implements CommandListener {

    // 事件队列用于存储游戏事件，确保事件的有序处理
    private PooledObject[] eventQueue;

    // 当前事件队列中的事件数量
    private int queueSize;

    // 事件队列的头部索引，指向下一个要处理的事件
    private int queueHead;

    // 事件队列的尾部索引，指向下一个要添加事件的位置
    private int queueTail;

    // 游戏视图，负责管理所有游戏相关的UI组件
    public CardView tableView;

    // 座位视图，负责管理玩家座位信息和状态
    public HandView seatView;

    // 游戏控制面板，负责管理玩家操作按钮
    public ControlPanel controls;

    // 游戏状态对象，包含当前游戏的所有状态信息
    public GameState gameState;

    // 游戏消息数组，存储各种游戏提示信息
    public static StringBuffer[] messages;

    // 当前游戏阶段（1=已开始，2=离座后等待结束，3=立即结束）
    private int phase;

    // 进入等待阶段的时间戳
    private long phaseStartTime;

    // 需要跟注的金额
    private int callAmount;

    // 本局分池金额总和
    private long potTotal = 0;

    // 本局开始时当前玩家的筹码
    private long startingChips = 0;

    // 音效文件：警报、跟注、弃牌、获胜、过牌、加注、发牌
    private static final String[] soundFiles = {"alert.mid", "call.mid", "fold.mid", "win.mid", "check.mid", "raise.mid", "card.mid"};

    // 音效文件对应的MIME类型
    private static final String[] soundTypes = {"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};

    // 当前玩家弃牌时所处的牌局阶段，-1表示未弃牌
    private int foldStage = -1;

    //玩家是否在本局赢得筹码，初始状态设置为否
    private boolean wonHand = false;

    // 本局是否收到过当前玩家的分池事件 默认否
    private boolean heroAwarded = false;

    /**
     * 初始化事件队列队列
     */
    private void initQueue() {
        // The ring buffer holds all 50 events of PooledObject's pool, so no pending event is
        // overwritten. queueSize, not the head/tail comparison, tells empty from full.
        eventQueue = new PooledObject[50];
        // All three counters start at zero, so dequeue returns null until the first enqueue. Head
        // and tail then each advance modulo the array length of 50.
        queueHead = queueTail = queueSize = 0;
    }

    /**
     * 将事件加入队列
     *
     * @param event 要处理的事件
     */
    public final synchronized void enqueue(PooledObject event) {
        // enqueue and dequeue are both synchronized on this object, so a call from one thread
        // cannot interleave its index and count updates with a dequeue from another thread.
        this.eventQueue[this.queueTail] = event; // 添加事件到尾部
        // Example with length 50: a tail of 49 becomes (49+1)%50 = 0, so the next event goes into
        // the first slot.
        this.queueTail = (this.queueTail + 1) % this.eventQueue.length; // 更新尾部索引（环形队列）
        this.queueSize++; // 增加队列计数
    }

    /**
     * 从队列中获取下一个事件
     *
     * @return 下一个需要处理的事件，如果队列为空返回null
     */
    public final synchronized PooledObject dequeue() {
        // Emptiness is judged by queueSize alone, because after 50 enqueues head and tail are
        // equal, just as they are when nothing is queued.
        if (this.queueSize == 0) // 检查队列是否为空
            return null; // 队列为空返回null
        PooledObject event = this.eventQueue[this.queueHead]; // 获取头部事件
        // Nulling the slot drops the queue's reference, so the event is held only by the caller,
        // which recycles it into PooledObject's pool after handling.
        this.eventQueue[this.queueHead] = null; // 清空位置便于回收
        this.queueHead = (this.queueHead + 1) % this.eventQueue.length; // 更新头部索引（环形队列）
        this.queueSize--; // 减少队列计数
        return event; // 返回获取的事件
    }

    /**
     * 设置所有游戏消息
     *
     * @param messages 包含所有游戏消息的数组
     */
    public static final void setMessages(StringBuffer[] messages) {
        // The array is static, so every PokerGame instance shares it. handleEvent reads it at
        // fixed indexes from 24 to 58, so it has to be set before events are handled.
        PokerGame.messages = messages;
    }

    /**
     * 清除所有游戏消息
     */
    public static final void clearMessages() {
        // After this call, any handleEvent branch that reads messages would throw a
        // NullPointerException, so it belongs after play has stopped.
        messages = null; // 释放消息资源
    }

    /**
     * The steps run in order. The object pool is set up before the queue that carries pooled
     * events, and the views are built last because ControlPanel takes both other views. gameState
     * and midiPlayer stay null until bindGameState, so that call must come before update, event
     * handling or playSound.
     */
    public PokerGame() {
        // 调用父类构造函数初始化图形上下文
        super(GameScreen.getInstance().getGraphics());

        // 初始化对象池
        PooledObject.initPool();

        // 初始化事件队列
        initQueue();

        // 设置当前为游戏画面
        super.listener = this;
        // Phase 0 is neither 2 nor 3, so update does not finish the game until the player's own
        // leave event moves the phase on.
        this.phase = 0;

        // 初始化游戏视图组件
        this.tableView = new CardView(this, GameScreen.getInstance().getGraphics());
        this.seatView = new HandView(this, GameScreen.getInstance().getGraphics());
        this.controls = new ControlPanel(this, this.tableView, this.seatView, GameScreen.getInstance().getGraphics());
    }

    /**
     * 绑定游戏状态对象
     * @param state 游戏状态对象
     */
    public void bindGameState(GameState state) {
        // 将传入的state参数赋值给类的gameState成员变量
        this.gameState = state;

        // 调用seatView的setGameState方法，将游戏状态传递给座位视图组件
        this.seatView.setModel(state);

        // 调用tableView的setGameState方法，将游戏状态传递给牌桌视图组件
        this.tableView.setModel(state);

        // 获取当前玩家的座位索引
        int idx = state.mySeat;

        // 记录当前玩家的起始筹码
        this.startingChips = state.getStack(idx);

        // 创建SoundPlayer对象，传入音效文件和音效类型等参数
        this.midiPlayer = new SoundPlayer(soundFiles, soundTypes, 100);

        // 启动midiPlayer音频播放器
        this.midiPlayer.start();

        // 根据cardFlags数组第1个标志位的值，设置midiPlayer是否启用
        this.midiPlayer.soundEnabled = PokerGameScreen.cardFlags[0];

        // 检查是否为联网牌局
        if (isOnline()) {
            // 联网牌局，禁用控制面板
            this.controls.setEnabled(false);
        }
    }

    /**
     * 设置声音开关状态
     * @param enabled true为启用声音，false为静音
     */
    public final void setSoundEnabled(boolean enabled) {
        // midiPlayer is created in bindGameState, so this only works after that call.
        this.midiPlayer.soundEnabled = enabled;
    }

    /**
     * 清空事件队列并重置界面
     */
    public final void drainQueue() {
        // update handles at most one event per frame and waits for table animations. This loop
        // instead empties the queue in one pass without checking isMoving, and recycles each event
        // after handleEvent returns.
        for (PooledObject event = dequeue(); event != null; event = dequeue()) {
            handleEvent(event);
            PooledObject.recycle(event);
        }
        // The table timer and seat clock are restarted once, after every queued event has been
        // applied.
        this.tableView.startTimer();
        this.seatView.resetClock();
    }

    /**
     * 更新游戏状态
     */
    public void update() {
        // 检查游戏阶段控制
        if (this.phase == 3) {
            // 阶段3：游戏结束，执行清理和切换
            finishGame();
        } else if (this.phase == 2) {
            // 阶段2：等待状态，超过3秒后执行清理和切换
            if (System.currentTimeMillis() - this.phaseStartTime > 3000L) {
                // Example: with phaseStartTime 10000 and a current time of 13001, the difference
                // is 3001 > 3000, so finishGame runs. At exactly 3000 the check waits one more
                // frame.
                finishGame();
            }
        }

        // 处理事件队列
        // 注释说明：确保当前没有动画进行，并且还有事件需要处理
        PooledObject event;
        // isMoving is tested before dequeue, so no event is taken off the queue while an animation
        // runs. Events are applied one per frame, and each event's animation plays before the next
        // event changes the state.
        if (!this.tableView.isMoving() && (event = dequeue()) != null) {
            // 处理获取到的事件
            handleEvent(event);
            // 回收事件对象到对象池
            PooledObject.recycle(event);
            // 触发下一个发牌动画
            this.tableView.invalidate();
        }

        // 更新各个游戏组件的状态
        // 注释说明：更新动画帧和各种视觉元素
        this.tableView.update();        // 更新牌桌视图
        // Each view updates before it paints, and the control panel renders only after both views
        // have painted.
        this.seatView.update();     // 更新座位视图动画
        this.controls.update();                // 更新控制面板
        this.tableView.paint();      // 更新牌桌覆盖层
        this.seatView.paint();        // 更新座位视图计时器

        // 重绘控制面板
        this.controls.render();
    }

    /**
     * 释放游戏资源，清理内存
     */
    public final void release() {

        //释放游戏视图组件引用
        this.tableView = null;

        //释放座位视图组件引用
        this.seatView = null;

        //释放控制面板组件引用
        this.controls = null;

        //释放midi播放器引用
        if (this.midiPlayer != null)
            this.midiPlayer.release();
        // The player is released before its reference is cleared. The three view fields are nulled
        // too, so update, handleEvent and onCommand must not be called after release.
        this.midiPlayer = null;
    }

    /**
     * 显示玩家消息
     * @param buffer 消息内容
     */
    public final void showMessage(StringBuffer buffer) {

        //记录当前对话座位名
        StringBuffer chatLine;

        //处理聊天信息
        (chatLine = new StringBuffer(this.gameState.getPlayerName(this.gameState.mySeat).toString())).append(':');
        // The result reads "name: text", with the name taken from the player's own seat,
        // gameState.mySeat.
        chatLine.append(' ');
        chatLine.append(buffer);

        //显示聊天信息
        this.tableView.showChat(chatLine);
    }

    /**
     * 设置座位状态
     * @param state 新的座位状态
     */
    public final void setSeatState(int state) {
        this.seatView.setState(state);
    }

    /**
     * 更新筹码信息并保存游戏状态
     */
    private void updateChips() {
        // The stored value is the bankroll added to the player's current stack. Play-money games store
        // it in playBalance and other games in realBalance.
        int chips = this.gameState.bankroll + this.gameState.getStack(this.gameState.mySeat);
        // Example: a bankroll of 500 and a current stack of 1200 store 1700, in playBalance or
        // realBalance depending on the playMoney flag.
        if (PokerGameScreen.getInstance().playMoney) {
            PokerGameScreen.getInstance().playBalance = chips;
        } else {
            PokerGameScreen.getInstance().realBalance = chips;
        }
    }

    /**
     * 完成游戏，清理状态并返回主菜单
     */
    private void finishGame() {
        // When leave now was chosen, the table is left through the menu reload, and chips
        // are not saved here.
        if (this.controls.leaveNow) {
            // onReset is the subclass hook. It runs before the menu reload is requested.
            onReset();
            PokerGameScreen.getInstance().requestMenuReload();
            return;
        }
        // Chips are saved before showRecoveredSession is called.
        updateChips();
        PokerGameScreen.getInstance().showRecoveredSession();
    }

    /**
     * Each event starts with an empty log line and logPending 0. Branches append text, and the
     * check after the switch decides whether that text reaches the table log.
     */
    private void handleEvent(PooledObject event) {
        this.logBuffer.setLength(0);
        this.logPending = 0;
        // Branches are chosen by event.tag. Tags with no case, such as 3 and 24, change nothing
        // and log nothing.
        switch (event.tag) {
            case 1:
                // Event 1 with result 0 seats the pending player. Any other result either reports a
                // full table or reopens seat selection.
                if (event.result == 0) {
                    // On success the pending selectedSlot becomes the player's seat. Online games
                    // move the seat view to state 3, and tableView.mode goes back to 0.
                    this.gameState.setNameSlot(this.gameState.selectedSlot);
                    if (isOnline())
                        this.seatView.setState(3);
                    this.tableView.mode = 0;
                    break;
                }
                // tableView.mode 1 goes with seat view state 2 here and in tag 13. A full table
                // leaves the player in state 11 instead.
                if (this.gameState.isFull()) {
                    this.seatView.setState(11);
                    break;
                }
                this.gameState.selectNextSlot();
                this.seatView.setState(2);
                this.tableView.mode = 1;
                break;
            case 2:
                // Tag 2: result 0 credits event.amount through gameState.buyIn. Any other result
                // sets seat view state 3 without touching chips.
                if (event.result == 0) {
                    this.gameState.buyIn(event.amount);
                    break;
                }
                this.seatView.setState(3);
                break;
            case 4:
                // Controls are re-enabled only when the event is for the player's own seat and the
                // game is online.
                if (event.seat == this.gameState.mySeat) {
                    // When a logged message concerns the player's own seat, messages[28] is passed
                    // in place of the name. Other seats use getPlayerName.
                    this.logBuffer.append(BitmapFont.format(messages[31], new StringBuffer[]{messages[28]}));
                    if (isOnline()) {
                        this.controls.setEnabled(true);
                    }
                } else {
                    this.logBuffer.append(BitmapFont.format(messages[30], new StringBuffer[]{this.gameState.getPlayerName(event.seat)}));
                }
                // The seat is marked active whichever branch ran. Tag 23 reverses this with false.
                this.gameState.setActive(event.seat, true);
                break;
            case 5:
                // Tag 5 records the dealer seat and logs nothing.
                this.gameState.dealerSeat = event.seat;
                break;
            case 6:
                // Tag 6 starts a hand. A pending leave in phase 2 becomes phase 3, so the next
                // update finishes the game without waiting out the rest of the 3-second delay.
                if (this.phase == 2)
                    this.phase = 3;
                // These per-hand flags are reset so that values from the previous hand cannot
                // reach reportResult. startingChips is captured before startGame runs, giving the
                // baseline that tag 14 compares against.
                this.heroAwarded = false;
                this.wonHand = false;
                this.foldStage = -1;
                this.resultsSent = false;
                this.startingChips = this.gameState.getStack(this.gameState.mySeat);
                this.potTotal = 0L;
                this.gameState.startGame(event.handNumber);
                this.logBuffer.append("---");
                this.logBuffer.append(messages[34]);
                this.logBuffer.append(' ');
                this.logBuffer.append(event.handNumber);
                // logPending 1 forces the hand header into the table log even when cardFlags[4] is
                // off.
                this.logPending = 1;
                break;
            case 7:
                int seatState;
                // The seat view returns to state 0 on each stage change, except in the listed
                // states 3, 11, 2, 6, 8, 9, 12 and 14, which keep their screen.
                if ((seatState = this.seatView.state) != 3 && seatState != 11 && seatState != 2 && seatState != 6 && seatState != 8 && seatState != 9 && seatState != 12 && seatState != 14)
                    this.seatView.setState(0);
                // advancePhase runs before the stage is read, so the switch sees the new stage.
                // Stages 3, 4 and 5 each log and show their own message; a stage above 5 logs only
                // the "---" separator.
                this.gameState.advancePhase();
                int stage;
                if ((stage = this.gameState.phase) >= 3) {
                    this.logBuffer.append("---");
                    switch (stage) {
                        case 3:
                            this.logBuffer.append(messages[35]);
                            this.tableView.showMessage(messages[35]);
                            break;
                        case 4:
                            this.logBuffer.append(messages[36]);
                            this.tableView.showMessage(messages[36]);
                            break;
                        case 5:
                            this.logBuffer.append(messages[37]);
                            this.tableView.showMessage(messages[37]);
                            break;
                    }
                }
                break;
            case 8:
                byte seat = event.seat;
                int amount = event.amount;
                // Tag 8 places a bet. Before stage 2 it only logs one of messages 55 to 58, chosen
                // by getTopValue being 0 and by whose seat it is, then places the bet with no
                // sound and no seat animation.
                this.tableView.startFlash(seat);
                if (this.gameState.phase < 2) {
                    if (this.gameState.getTopValue() == 0) {
                        if (seat == this.gameState.mySeat) {
                            this.logBuffer.append(BitmapFont.format(messages[55], new StringBuffer[]{messages[28]}));
                        } else {
                            this.logBuffer.append(BitmapFont.format(messages[56], new StringBuffer[]{this.gameState.getPlayerName(seat)}));
                        }
                    } else if (seat == this.gameState.mySeat) {
                        this.logBuffer.append(BitmapFont.format(messages[57], new StringBuffer[]{messages[28]}));
                    } else {
                        this.logBuffer.append(BitmapFont.format(messages[58], new StringBuffer[]{this.gameState.getPlayerName(seat)}));
                    }
                    this.gameState.placeBet(seat, amount);
                    break;
                }
                // From stage 2 on, a getTopValue of 0 picks messages 45/46 and animation 5;
                // otherwise it picks 47/48 and animation 3. Both paths then place the bet and play
                // sound 5.
                StringBuffer betMessage = null;
                if (this.gameState.getTopValue() == 0) {
                    if (seat == this.gameState.mySeat) {
                        betMessage = messages[45];
                    } else {
                        betMessage = messages[46];
                    }
                    this.tableView.setSeatAnim(seat, 5);
                } else {
                    if (seat == this.gameState.mySeat) {
                        betMessage = messages[47];
                    } else {
                        betMessage = messages[48];
                    }
                    this.tableView.setSeatAnim(seat, 3);
                }
                // The bet is placed before the stack check below, so a seat that puts in its last
                // chips reads a stack of 0. The message then switches to 51/52 with animation 2,
                // replacing the earlier choice.
                this.gameState.placeBet(seat, amount);
                playSound(5);
                StringBuffer[] betArgs = null;
                if (this.gameState.getStack(seat) == 0) {
                    if (seat == this.gameState.mySeat) {
                        betMessage = messages[51];
                    } else {
                        betMessage = messages[52];
                    }
                    this.tableView.setSeatAnim(seat, 2);
                }
                if (seat == this.gameState.mySeat) {
                    // Both argument arrays carry the formatted event amount as the second
                    // argument, whichever message was picked.
                    betArgs = new StringBuffer[]{messages[28], PokerGameScreen.formatScore(amount)};
                } else {
                    betArgs = new StringBuffer[]{this.gameState.getPlayerName(seat), PokerGameScreen.formatScore(amount)};
                }
                this.logBuffer.append(BitmapFont.format(betMessage, betArgs));
                this.tableView.setScrollEnabled(true);
                break;
            case 9:
                // Tag 9 adds one card to a seat and plays sound 6, which is card.mid in
                // soundFiles.
                playSound(6);
                this.gameState.addCard(event.card, event.seat);
                this.seatView.requestPaint();
                break;
            case 10:
                // Tag 10 logs the event's text unchanged. logPending stays 0, so the text shows
                // only when cardFlags[4] is set.
                this.logBuffer.append(event.text);
                break;
            case 11:
                // An open page 3 is closed first, as in tags 19, 23 and 28, so the control panel
                // is reset before new input is asked for.
                if (this.tableView.page == 3) {
                    this.controls.reset();
                    this.tableView.restorePage();
                }
                playSound(0);
                // callAmount and event.minRaise set the value range the seat view offers for this
                // turn, and sound 0 (alert.mid) plays.
                this.callAmount = event.callAmount;
                this.seatView.setLevelRange(this.callAmount, event.minRaise);
                this.tableView.setScrollEnabled(true);
                break;
            case 12:
                // Tag 12 starts a table move. Until isMoving turns false, update dequeues nothing.
                this.tableView.startMove();
                break;
            case 13:
                // Tag 13 vacates a seat. For another player's seat the slot is cleared. If the
                // player is waiting at a full table (state 11), has a bankroll above minBuyIn and
                // the table is no longer full, the freed seat is offered at once.
                if ((seat = event.seat) != this.gameState.mySeat) {
                    this.logBuffer.append(this.gameState.getPlayerName(seat));
                    this.logBuffer.append(' ');
                    this.logBuffer.append(messages[38]);
                    this.gameState.clearSlot(seat);
                    if (this.seatView.state == 11 && this.gameState.minBuyIn < this.gameState.bankroll && !this.gameState.isFull()) {
                        this.gameState.selectedSlot = seat;
                        this.seatView.setState(2);
                        this.tableView.mode = 1;
                    }
                    this.tableView.invalidate();
                    this.seatView.requestPaint();
                    // The same isSettled check as in tag 23 decides whether cards and board are
                    // cleared.
                    if (this.gameState.isSettled()) {
                        this.gameState.resetCards();
                        this.gameState.clearBoard();
                    }
                    break;
                }
                // The player's own leave: online, phase 2 starts the 3-second wait in update;
                // offline, onReset runs and the menu reloads at once.
                if (isOnline()) {
                    this.phase = 2;
                    this.phaseStartTime = System.currentTimeMillis();
                    break;
                }
                onReset();
                PokerGameScreen.getInstance().requestMenuReload();
                break;
            case 14:
                seat = event.seat;
                byte handRank = event.handRank;
                amount = event.amount;
                // Tag 14 awards a pot. Each award is added to the seat's pending score and to
                // potTotal, so several side-pot events can arrive before the total reaches
                // getNetTotal.
                this.gameState.addPendingScoreAt(seat, amount);
                this.potTotal += amount;
                if (seat == this.gameState.mySeat)
                    this.heroAwarded = true;
                // Example: with getNetTotal 600 and awards of 400 then 200, the first leaves
                // potTotal at 400 and nothing is finalized. The second makes it 600 and this block
                // runs.
                if (this.potTotal >= this.gameState.getNetTotal()) {
                    // The player won if still in the hand, having been awarded chips this hand, and
                    // stack plus bet plus extraChips now exceeds the stack at the start of the
                    // hand.
                    if (this.gameState.isSlotEnabled(this.gameState.mySeat) && this.startingChips < this.gameState.getStack(this.gameState.mySeat) + this.gameState
                            .getPendingScore(this.gameState.mySeat) + this.gameState.baseTotal && this.heroAwarded) {
                        // Worked example: startingChips 1000, stack 700, pending score 500 and
                        // baseTotal 0 give 1000 < 1200. With the seat enabled and heroAwarded set,
                        // wonHand becomes true and sound 3 (win.mid) plays.
                        this.wonHand = true;
                        playSound(3);
                    }
                    // resultsSent limits reportResult to one call per hand. Tag 17 may already
                    // have reported a fold, and later awards can pass the potTotal check again.
                    if (!this.resultsSent) {
                        reportResult();
                        this.resultsSent = true;
                    }
                    // Seats 0 to 9 are scanned. Each seat with a positive pending score gets the
                    // return and win animations and its amount shown.
                    for (int seatIdx = 0; seatIdx < 10; seatIdx++) {
                        if (this.gameState.getPendingScore(seatIdx) > 0) {
                            this.tableView.startReturn(seatIdx);
                            this.tableView.startWin(seatIdx);
                            this.tableView.setWinAmount(seatIdx, this.gameState.getPendingScore(seatIdx));
                        }
                    }
                }
                // handRank -1 means the award carries no hand label. Otherwise handRankName(handRank) is
                // added to the text.
                if (handRank == -1) {
                    if (seat == this.gameState.mySeat) {
                        this.logBuffer.append(BitmapFont.format(messages[24], new StringBuffer[]{messages[28],
                                PokerGameScreen.formatScore(amount)}));
                    } else {
                        this.logBuffer.append(BitmapFont.format(messages[25], new StringBuffer[]{this.gameState.getPlayerName(seat),
                                PokerGameScreen.formatScore(amount)}));
                    }
                } else if (seat == this.gameState.mySeat) {
                    this.logBuffer.append(BitmapFont.format(messages[26], new StringBuffer[]{messages[28],
                            PokerGameScreen.formatScore(amount), HandView.handRankName(handRank)}));
                } else {
                    this.logBuffer.append(BitmapFont.format(messages[27], new StringBuffer[]{this.gameState.getPlayerName(seat),
                            PokerGameScreen.formatScore(amount), HandView.handRankName(handRank)}));
                }
                this.logPending = 1;
                // The result text is shown on both views unless the seat view is in one of the
                // listed states. It reaches the table log either way, because logPending is 1.
                if ((seatState = this.seatView.state) != 2 && seatState != 3 && seatState != 6 && seatState != 8 && seatState != 11 && seatState != 9 && seatState != 12) {
                    this.tableView.showMessage(this.logBuffer);
                    this.seatView.showMessage(this.logBuffer);
                }
                this.tableView.setScrollEnabled(true);
                break;
            case 15:
                seat = event.seat;
                amount = event.amount;
                this.tableView.startFlash(seat);
                StringBuffer callMessage = null;
                StringBuffer[] callArgs = null;
                // Tag 15 with amount -1 goes through fillSlot and sound 1 (call.mid). A stack of 0
                // afterwards gives messages 49/50 and animation 2; otherwise it gives 43/44 and
                // animation 4.
                if (amount == -1) {
                    if (seat == this.gameState.mySeat) {
                        callArgs = new StringBuffer[]{messages[28]};
                    } else {
                        callArgs = new StringBuffer[]{this.gameState.getPlayerName(seat)};
                    }
                    this.gameState.fillSlot(seat);
                    playSound(1);
                    if (this.gameState.getStack(seat) == 0) {
                        if (seat == this.gameState.mySeat) {
                            callMessage = messages[49];
                        } else {
                            callMessage = messages[50];
                        }
                        this.tableView.setSeatAnim(seat, 2);
                    } else {
                        if (seat == this.gameState.mySeat) {
                            callMessage = messages[43];
                        } else {
                            callMessage = messages[44];
                        }
                        this.tableView.setSeatAnim(seat, 4);
                    }
                    this.logBuffer.append(BitmapFont.format(callMessage, callArgs));
                    this.tableView.setScrollEnabled(true);
                    break;
                }
                // Any other amount goes through markSlot. A positive slot value afterwards logs
                // messages 51/52 with that value; otherwise it logs 53/54 with the name only. Both
                // use animation 2.
                this.gameState.markSlot(seat);
                if (this.gameState.getSlotValue(seat) > 0) {
                    if (seat == this.gameState.mySeat) {
                        callMessage = messages[51];
                        callArgs = new StringBuffer[]{messages[28], PokerGameScreen.formatScore(this.gameState.getSlotValue(seat))};
                    } else {
                        callMessage = messages[52];
                        callArgs = new StringBuffer[]{this.gameState.getPlayerName(seat), PokerGameScreen.formatScore(this.gameState.getSlotValue(seat))};
                    }
                } else if (seat == this.gameState.mySeat) {
                    callMessage = messages[53];
                    callArgs = new StringBuffer[]{messages[28]};
                } else {
                    callMessage = messages[54];
                    callArgs = new StringBuffer[]{this.gameState.getPlayerName(seat)};
                }
                this.logBuffer.append(BitmapFont.format(callMessage, callArgs));
                this.tableView.setSeatAnim(seat, 2);
                this.tableView.setScrollEnabled(true);
                break;
            case 16:
                seat = event.seat;
                this.tableView.startFlash(seat);
                // Tag 16 marks the seat through touchSlot, plays sound 4 (check.mid) and uses seat
                // animation 1.
                this.gameState.touchSlot(seat);
                playSound(4);
                if (seat == this.gameState.mySeat) {
                    this.logBuffer.append(BitmapFont.format(messages[39], new StringBuffer[]{messages[28]}));
                } else {
                    this.logBuffer.append(BitmapFont.format(messages[40], new StringBuffer[]{this.gameState.getPlayerName(seat)}));
                }
                this.tableView.setSeatAnim(seat, 1);
                this.tableView.setScrollEnabled(true);
                break;
            case 17:
                if ((seat = event.seat) == this.gameState.mySeat) {
                    // A fold by the player records the current stage as foldStage before the result
                    // is reported. reportResult reads it.
                    this.foldStage = this.gameState.phase;
                    reportResult();
                    this.resultsSent = true;
                }
                this.tableView.startFlash(seat);
                // setLastSlot, sound 2 and animation 0 apply to every seat sending tag 17, the
                // player's own included.
                this.gameState.setLastSlot(seat);
                playSound(2);
                if (seat == this.gameState.mySeat) {
                    this.logBuffer.append(BitmapFont.format(messages[41], new StringBuffer[]{messages[28]}));
                } else {
                    this.logBuffer.append(BitmapFont.format(messages[42], new StringBuffer[]{this.gameState.getPlayerName(seat)}));
                }
                this.tableView.setSeatAnim(seat, 0);
                this.tableView.setScrollEnabled(true);
                break;
            case 18:
                StringBuffer chatLine;
                (chatLine = new StringBuffer()).append(this.gameState.getPlayerName(event.seat));
                chatLine.append(':');
                chatLine.append(' ');
                chatLine.append(event.text);
                this.tableView.showChat(chatLine);
                break;
            case 19:
                // Tag 19 acts only on the player's own seat. After closing page 3 it starts value
                // entry with event.amount; events for other seats are ignored.
                if (this.gameState.mySeat == event.seat) {
                    if (this.tableView.page == 3) {
                        this.controls.reset();
                        this.tableView.restorePage();
                    }
                    this.seatView.startValueEntry(event.amount);
                }
                break;
            case 20:
                seat = event.seat;
                StringBuffer name = new StringBuffer(event.playerName);
                // The selectedSlot check runs before the name is stored, so a seat taken by
                // someone else while the player was choosing moves the selection on. If no slot
                // remains, selectedSlot is -1 and the view switches to state 11.
                if (this.seatView.state == 2 && this.gameState.selectedSlot == seat)
                    this.gameState.selectNextSlot();
                this.gameState.setSlotName(seat, name);
                if (this.seatView.state == 2 && this.gameState.selectedSlot == -1)
                    this.seatView.setState(11);
                this.logBuffer.append(name);
                this.logBuffer.append(' ');
                this.logBuffer.append(messages[29]);
                this.seatView.requestPaint();
                break;
            case 21:
                // Tag 21 sets baseTotal, which tag 14 adds to the stack and pending score when
                // deciding wonHand.
                this.gameState.baseTotal = event.amount;
                break;
            case 22:
                this.seatView.setState(6);
                break;
            case 23:
                byte seatIdx = event.seat;
                // Only the player's own seat, with the controls not confirmed, clears its cards
                // here. With an empty stack, online play clears board and cards, restores buy-ins
                // and shows state 3, while offline play shows state 0. With chips left, a notice
                // is shown.
                if (!this.controls.isConfirmed() && seatIdx == this.gameState.mySeat) {
                    this.gameState.clearCardsOf(seatIdx);
                    if (this.tableView.page == 3) {
                        this.tableView.restorePage();
                        this.controls.reset();
                    }
                    if (this.gameState.getStack(seatIdx) == 0) {
                        if (isOnline()) {
                            this.gameState.clearBoard();
                            this.gameState.resetCards();
                            this.gameState.restoreBuyIns();
                            this.seatView.setState(3);
                        } else {
                            this.seatView.setState(0);
                        }
                    } else {
                        this.seatView.showNotice();
                    }
                }
                // Whatever the branch above did, the seat is marked inactive and the event is
                // logged for it.
                this.gameState.setActive(seatIdx, false);
                if (seatIdx == this.gameState.mySeat) {
                    this.logBuffer.append(BitmapFont.format(messages[32], new StringBuffer[]{messages[28]}));
                } else {
                    this.logBuffer.append(BitmapFont.format(messages[33], new StringBuffer[]{this.gameState.getPlayerName(seatIdx)}));
                }
                if (this.gameState.isSettled()) {
                    this.gameState.resetCards();
                    this.gameState.clearBoard();
                }
                break;
            case 25:
                // Tag 25 sets a seat's score directly. Tag 27 passes an amount for a seat to
                // consumeScore.
                this.gameState.setSlotScore(event.seat, event.amount);
                break;
            case 26:
                // Only when findNextSlot returns the player's own seat is the table cleared and
                // sound 0 played.
                if (this.gameState.findNextSlot() == this.gameState.mySeat) {
                    clearTable();
                    playSound(0);
                }
                break;
            case 27:
                amount = event.amount;
                seatIdx = event.seat;
                this.gameState.consumeScore(seatIdx, amount);
                break;
            case 28:
                if (this.tableView.page == 3) {
                    this.controls.reset();
                    this.tableView.restorePage();
                }
                // Tag 28 closes page 3 if it is open and switches the seat view to state 12.
                this.seatView.setState(12);
                break;
            case 29:
                this.tableView.showMessage(new StringBuffer(event.text));
                break;
        }
        // Non-empty text reaches tableView.addLog when cardFlags[4] is set, and otherwise only
        // when a branch set logPending to 1 (tags 6 and 14).
        if (this.logBuffer.length() > 0 && (PokerGameScreen.cardFlags[4] || this.logPending == 1))
            this.tableView.addLog(this.logBuffer);
    }

    /**
     * 设置游戏状态
     * @param started 游戏是否已开始
     * 注释说明：将游戏阶段标记为进行中
     */
    public void markStarted(boolean started) {
        // Phase 1 is neither 2 nor 3, so update treats it like phase 0. Only the player's own
        // leave in tag 13 moves the game toward finishing.
        this.phase = 1;
    }

    /**
     * 以指定金额买入
     * @param amount 买入金额
     */
    public abstract void buyIn(int amount);

    /**
     * 请求坐到指定座位
     * @param seat 座位编号
     */
    public abstract void takeSeat(int seat);

    /**
     * 从暂离状态回到牌局
     */
    public abstract void sitIn();

    /**
     * 发送聊天短语
     * @param message 聊天内容
     */
    public abstract void sendChat(String message);

    /**
     * 下注或加注
     * @param amount 金额
     */
    public abstract void bet(int amount);

    /**
     * 弃牌，或跟注/过牌
     * @param choice 1为弃牌，其他为跟注或过牌
     */
    public abstract void foldOrCall(int choice);

    /**
     * 离开牌桌返回菜单前调用的回调
     * 注释说明：子类可以重写此方法进行特殊处理
     */
    public void onReset() {
    }

    /**
     * 检查是否为联网牌局
     * @return true如果是联网牌局，否则false
     */
    public abstract boolean isOnline();

    /**
     * 获取每次行动的时限
     * @return 行动时限（毫秒）
     */
    public abstract long getTurnTime();

    /**
     * 清空桌面
     */
    public abstract void clearTable();

    /**
     * 回答“你还在吗？”，表示玩家仍在
     */
    public abstract void confirmPresence();

    /**
     * 设置自动下盲注开关
     * @param enabled true开启，false关闭
     */
    public abstract void setAutoBlinds(boolean enabled);

    /**
     * 回答是否现在下盲注
     * @param enabled true启用，false禁用
     */
    public abstract void answerPostBlind(boolean enabled);

    /**
     * 重置控制面板
     */
    public final void resetControls() {
        this.controls.reset();
    }

    /**
     * 命令处理函数
     * @param cmd     命令对象
     * @param command 命令代码
     */
    public void onCommand(Widget cmd, int command) {
        // Command -7 first advances the control panel unless the seat view is in state 7 or 9, and
        // the same command is still dispatched below. An open panel takes every key; otherwise the
        // seat view gets first chance, and the table view gets the key only when handleKey returns
        // false.
        if (command == -7 && this.seatView.state != 7 && this.seatView.state != 9)
            this.controls.advanceState();
        if (this.controls.isOpen()) {
            this.controls.onKey(command);
            return;
        }
        if (!this.seatView.handleKey(command))
            this.tableView.handleKey(command);
    }

    /**
     * 键释放事件处理
     * @param cmd     命令对象
     * @param command 命令代码
     */
    public final void onKeyRelease(Widget cmd, int command) {
        // Key releases follow the same routing as onCommand, but without the -7 case.
        if (this.controls.isOpen()) {
            this.controls.onKeyUp(command);
            return;
        }
        if (!this.seatView.handleKeyRelease(command))
            this.tableView.onKeyReleased(command);
    }

    /**
     * 播放指定声音
     * @param sound 声音编号
     */
    public final void playSound(int sound) {
        // The number indexes soundFiles: 0 alert, 1 call, 2 fold, 3 win, 4 check, 5 raise, 6 card.
        this.midiPlayer.play(sound);
    }

    /* 状态区 */

    public StringBuffer logBuffer = new StringBuffer(100);

    /**
     * A handleEvent branch sets this to 1 to force its text into the table log. It is reset to 0
     * at the start of every event.
     */
    public int logPending;

    /**
     * True once reportResult has run for the current hand. Tag 6 clears it, and tags 14 and 17 set
     * it.
     */
    public boolean resultsSent = false;

    /**
     * 音乐播放器实例
     */
    public SoundPlayer midiPlayer;

    /* 内部组件区 */

    /**
     * 扫描手牌并记录到结果系统
     * 在分池或当前玩家弃牌时调用，用于记录玩家的手牌和成绩
     */
    private void reportResult() {
        // A showdown is recorded only when both hole cards are known (not -2) and at least 3 board
        // cards are known.
        int[] holeCards = this.gameState.myCards;
        int showdown = 1;
        for (int idx = 0; idx < 2; idx++) {
            if (holeCards[idx] == -2)
                showdown = 0;
        }
        int[] communityCards = this.gameState.boardCards;
        int known = 0;
        for (int k = 0; k < 5; k++) {
            if (communityCards[k] != -2)
                known++;
        }
        if (known < 3)
            showdown = 0;
        if (showdown != 0) {
            // gameState.phase is passed as the count of revealed board cards, so inside
            // evaluateHand the board positions from that index on become placeholders.
            int rank = evaluateHand(holeCards, communityCards, this.gameState.phase);
            byte[] best = pickBestFive(holeCards, communityCards, rank);
            PokerGameScreen.getInstance().recordResult(true, rank, best, isOnline(), this.wonHand, this.foldStage);
        } else if (this.gameState.isSlotEnabled(this.gameState.mySeat)) {
            PokerGameScreen.getInstance().recordResult(false, 0, null, isOnline(), this.wonHand, this.foldStage);
        }
    }

    /**
     * 评估7张牌的实际牌力，返回排名
     *
     * @param hole      2张手牌，-2表示未发出
     * @param board     5张公共牌，-2表示未公开
     * @param boardCount 已公开的公共牌数量（3=翻牌，4=转牌，5=河牌）
     * @return 组合排名值 (handType << 20) | (rank1 << 16) | (rank2 << 12) | (rank3 << 8) | (rank4 << 4) | rank5
     *
     * 牌型值：0=高牌，1=一对，2=两对，3=三条，4=顺子，5=同花，6=葫芦，7=四条，8=同花顺，9=皇家同花顺
     * 算法思路：
     * 1. 未公开的公共牌用不参与统计的占位值代替
     * 2. 没有任何花色达到5张时，按面值统计四条、顺子、三条/葫芦、对子和高牌
     * 3. 否则在张数最多的花色中检查同花顺，没有则为同花
     */
    public static final int evaluateHand(int[] hole, int[] board, int boardCount) {
        // 组合数组，7张手牌（5张公共牌 + 2张手牌）
        int[] cards = new int[7];
        // 计算花色和面值的临时变量
        int[] rankCount = new int[13];
        // Cards 0 to 51 have suit card/13 and rank card%13. suitCount has a fifth entry for the
        // placeholders 54 to 58, each of which divides to 4.
        int[] countOfCount = new int[5];
        int[] suitCount = new int[5];
        int[] runLength = new int[13];
        // 填充卡牌数组
        // 前boardCount个位置为公共牌，后面为未发出的牌
        for (int idx = 0; idx < 5; idx++)
            cards[idx] = board[idx];
        // Example: boardCount 3 keeps board[0..2] and puts 57 and 58 in positions 3 and 4, so
        // unrevealed cards add nothing to suits 0 to 3 or to any rank.
        for (int idx = boardCount; idx < 5; idx++)
            cards[idx] = 54 + idx;
        cards[5] = hole[0];
        cards[6] = hole[1];

        // 清空临时数组
        for (int idx = 0; idx < 13; idx++)
            rankCount[idx] = 0;
        for (int idx = 0; idx < 5; idx++)
            countOfCount[idx] = 0;
        for (int idx = 0; idx < 4; idx++)
            suitCount[idx] = 0;
        // 统计每种花色的牌数（占位牌计入第5个位置）
        for (int idx = 0; idx < 7; idx++)
            suitCount[cards[idx] / 13] += 1;
        int result;
        // 检查是否没有同花（没有任何花色达到5张）
        if (suitCount[0] <= 4 && suitCount[1] <= 4 && suitCount[2] <= 4 && suitCount[3] <= 4) {
            // ===== 没有同花的情况 =====
            // 统计每个面值的牌数
            for (int r = 0; r < 7; r++) {
                if (cards[r] < 52)
                    rankCount[cards[r] % 13] += 1;
            }
            // 统计每个牌数的牌型统计
            // countOfCount[1] = 单牌数量，countOfCount[2] = 对子数量，countOfCount[3] = 三条数量，countOfCount[4] = 四条数量
            for (int r = 0; r < 13; r++)
                countOfCount[rankCount[r]] += 1;
            if (countOfCount[4] > 0) {
                // ===== 四条 =====
                // 获取四条面值
                int quad;
                // The loop body is empty; it stops at the first rank holding 4 cards.
                for (quad = 0; quad < 13 && rankCount[quad] < 4; quad++);
                // 编码：牌型7，四条面值写四次，最后是踢脚牌
                int value = 7340032 + quad * 69904;
                // 避免重复选择同一个四条牌
                rankCount[quad] = 0;
                int hi;
                // 获取另一张牌（高位优先）
                for (hi = 12; hi >= 0 && rankCount[hi] == 0; hi--);
                value += hi;
                result = value;
            } else {
                // ===== 顺子 (Straight) =====
                int run = 0;
                int best = 0;
                // 检查每个面值，看是否形成顺子
                for (int r = 0; r < 13; r++) {
                    // runLength[r] counts the present lower neighbours in a row ending at r, with
                    // rank 12 read as the neighbour below rank 0. A value of 4 means five ranks in
                    // a row. Example: ranks 12, 0, 1, 2, 3 give runLength[3] = 4.
                    if (rankCount[r] > 0 && rankCount[(r+12)%13] > 0)
                        run++;
                    else
                        run = 0;
                    runLength[r] = run;
                    if (run > best)
                        best = run;
                }
                // best > 3 needs five ranks in a row. hi is the highest rank whose runLength
                // reaches 4, stored at bits 16 under type 4 (4194304 is 4<<20).
                if (best > 3) {
                    // 有顺子
                    int hi;
                    // 获取顺子的最高牌
                    for (hi = 12; hi >= 0 && runLength[hi] < 4; hi--);
                    // 编码：牌型4，顺子最高牌
                    result = 4194304 + (hi << 16);
                } else {
                    // ===== 三条 / 葫芦 (Full House) =====
                    if (countOfCount[3] > 0) {
                        int trip;
                        for (trip = 12; trip >= 0 && rankCount[trip] < 3; trip--);
                        // 编码：牌型3，三条面值写三次
                        int value = 3145728 + trip * 69888;
                        // 踢脚牌的位移
                        int shift = 4;
                        // 移除三条面值
                        rankCount[trip] = 0;
                        // The highest other rank with two or more cards, which can be a second
                        // trip, makes type 6: adding 3<<20 again gives 6<<20, and r*17 (0x11)
                        // writes that rank at bits 4 and 0. shift then becomes -4, ending this
                        // loop and skipping the kicker loop.
                        for (int r = 12; r >= 0 && shift >= 0; r--) {
                            // 另有两张以上同面值的牌则组成葫芦
                            if (rankCount[r] > 1) {
                                // 牌型升为6，并写入对子面值
                                value += 3145728 + r * 17;
                                // 葫芦不再需要踢脚牌
                                shift -= 8;
                                rankCount[r] = 0;
                            }
                        }
                        // With no pair, the two highest single ranks fill bits 4 and 0. Example:
                        // trips of 7 with singles 11, 9 and 2 give 0x3777B9.
                        for (int r = 12; r >= 0 && shift >= 0; r--) {
                            // 剩余单牌作为踢脚牌
                            if (rankCount[r] > 0) {
                                value += r << shift;
                                // 逐渐右移4位
                                shift -= 4;
                            }
                        }
                        result = value;
                    } else {
                        if (countOfCount[2] > 0) {
                            // ===== 一对 / 两对 (Two Pairs) =====
                            // 每个对子使牌型加1，并把面值写两次
                            int shift = 16;
                            int value = 0;
                            for (int r = 12; r >= 0 && shift > 0; r--) {
                                if (rankCount[r] == 2) {
                                    value += 1048576 + (r << shift);
                                    shift -= 4;
                                    value += r << shift;
                                    shift -= 4;
                                    rankCount[r] = 0;
                                }
                            }
                            // One pair leaves three kickers at bits 8, 4 and 0; two pairs leave
                            // one kicker at bit 0. Example: pairs of 10 and 4 with highest other
                            // rank 12 give 0x2AA44C.
                            for (int r = 12; r >= 0 && shift >= 0; r--) {
                                if (rankCount[r] > 0) {
                                    // 写入踢脚牌面值
                                    value += r << shift;
                                    // 逐渐右移4位
                                    shift -= 4;
                                }
                            }
                            result = value;
                        } else {
                            // ===== 高牌 =====
                            int value = 0;
                            int shift = 16;
                            // The five highest distinct ranks fill bits 16 down to 0 under type 0.
                            for (int r = 12; r >= 0 && shift >= 0; r--) {
                                if (rankCount[r] > 0) {
                                    value += r << shift;
                                    shift -= 4;
                                }
                            }
                            result = value;
                        }
                    }
                }
            }
        } else {
            // ===== 有同花的情况 =====
            int maxSuit = 0;
            int suit = 0;
            // 找出张数最多的花色
            for (int s = 0; s < 4; s++) {
                // The strict > keeps the first suit on equal counts. Only a suit with five or more
                // cards reaches this branch, so the chosen suit is the flush suit.
                if (suitCount[s] > maxSuit) {
                    maxSuit = suitCount[s];
                    suit = s;
                }
            }
            // 标记该花色中出现的面值
            for (int idx = 0; idx < 7; idx++) {
                // rankCount is still all zero here, so each entry becomes a 0/1 flag for a rank in
                // the flush suit. Placeholders divide to 4 and never match.
                if (cards[idx] / 13 == suit)
                    rankCount[cards[idx] % 13] = 1; // 只关心是否有牌，不关心数量
            }
            // 检查同花顺
            int run = 0;
            int best = 0;
            for (int r = 0; r < 13; r++) {
                if (rankCount[r] > 0 && rankCount[(r+12)%13] > 0) {
                    run++;
                } else {
                    run = 0;
                }
                runLength[r] = run;
                if (run > best) {
                    best = run;
                }
            }
            // The run test is the same as for a plain straight, applied to flush ranks only. A top
            // rank of 12 gives the fixed value 9<<20 with no rank bits; any other top rank gives
            // type 8 with that rank at bits 16.
            if (best > 3) {
                int hi;
                for (hi = 12; hi >= 0 && runLength[hi] < 4; hi--);
                if (hi == 12) {
                    // ===== 皇家同花顺 (Royal Flush) =====
                    result = 9437184;
                } else {
                    // ===== 同花顺 (Straight Flush) =====
                    result = 8388608 + (hi << 16);
                }
            } else {
                // ===== 同花 (Flush) =====
                result = 5242880;
                // The five highest flush ranks go into bits 16 to 0 under type 5 (5242880 is
                // 5<<20). With six or seven suited cards, the lowest are dropped once shift passes
                // 0.
                int shift = 16;
                for (int r = 12; r >= 0 && shift >= 0; r--) {
                    if (rankCount[r] > 0) {
                        result += r << shift;
                        shift -= 4;
                    }
                }
            }
        }
        // Ranks fit in the nibbles below bit 20, so a higher hand type always gives a larger value
        // whatever the ranks.
        return result;
    }

    /**
     * 从评估结果中选出最佳的5张牌，用于结果记录
     *
     * @param hole  2张手牌
     * @param board 5张公共牌
     * @param rank  评估后的排名值
     * @return 最佳的5张牌
     *
     * 算法思路：
     * 1. 根据排名值确定牌型类型（牌型值 = rank >> 20）
     * 2. 对于不同的牌型，从rank中提取对应的牌面信息
     * 3. 按牌面大小排序，选出5张最佳牌
     * 4. 注意：rank中的牌面信息已经按大到小排序
     */
    public static final byte[] pickBestFive(int[] hole, int[] board, int rank) {
        // The hole cards are the last two entries of all, as in evaluateHand, but no placeholders
        // are used here, so board positions are read as given.
        byte[] best = new byte[5];
        // 组合数组，7张手牌（5张公共牌 + 2张手牌）
        int[] all = new int[7];
        // 临时数组，记录每花色的牌数（最多可能有4种花色）
        int[] suitTotal = new int[4];
        int bestSuit = 0;
        // 填充卡牌数组
        for (int idx = 0; idx < 5; idx++)
            all[idx] = board[idx];
        all[5] = hole[0];
        all[6] = hole[1];
        // 按面值降序排列
        for (int p = 0; p < 6; p++) {
            for (int q = p + 1; q < 7; q++) {
                if (all[p] % 13 < all[q] % 13) {
                    int tmp = all[p]; all[p] = all[q]; all[q] = tmp;
                }
            }
        }
        // 统计每花色的牌数
        for (int idx = 0; idx < 7; idx++)
            suitTotal[all[idx] / 13] += 1;
        // 找出张数最多的花色
        int maxCount = 0;
        // bestSuit is the suit with the most cards, the first one on ties, which is the flush suit
        // whenever rank encodes a flush type.
        for (int s = 0; s < 4; s++) {
            if (suitTotal[s] > maxCount) {
                maxCount = suitTotal[s];
                bestSuit = s;
            }
        }
        // 从编码中提取主要等级信息
        int startRank = rank >> 16 & 0xF;
        // 根据牌型类型（高4位）选择不同的选牌策略
        switch (rank >> 20) {
            case 4:
                // 顺子 (Straight)
                // 从最高顺子面值开始，逐个选取ranks
                int count = 0;
                // The scan takes a card of startRank, then looks for the next lower rank, wrapping
                // from 0 to 12. A second pass is needed after the wrap: with top rank 3, one pass
                // picks 3, 2, 1 and 0, but the 12, sorted ahead of them, is only found on the next
                // pass.
                while (count < 5) {
                    for (int k = 0; k < 7; k++) {
                        if (all[k] % 13 == startRank && count < 5) {
                            best[count++] = (byte)all[k];
                            startRank = (startRank + 12) % 13;
                        }
                    }
                }
                break;
            case 5:
                // 同花 (Flush)
            case 9:
                // 皇家同花顺 (Royal Flush)
                // 只选择最大同花色的牌
                int cnt1 = 0;
                // Types 5 and 9 take the first five cards of bestSuit, which are its highest five
                // because all is sorted.
                for (int k = 0; k < 7; k++) {
                    if (all[k] / 13 == bestSuit && cnt1 < 5)
                        best[cnt1++] = (byte)all[k];
                }
                break;
            case 8:
                // 同花顺 (Straight Flush) - 次选，不是皇家同花顺
                count = 0;
                // This works like the straight case, but only bestSuit cards count, so an off-suit
                // card of the needed rank is skipped.
                while (count < 5) {
                    for (int k = 0; k < 7; k++) {
                        if (all[k] / 13 == bestSuit && all[k] % 13 == startRank && count < 5) {
                            best[count++] = (byte)all[k];
                            startRank = (startRank + 12) % 13;
                        }
                    }
                }
                break;
            default:
                // 其他情况，从rank中提取5张牌面信息
                // 使用shift策略，从最高位开始提取
                count = 0;
                int shift = 12;
                // After each pick, startRank becomes the next rank nibble, at bits 12, 8, 4 and 0
                // in turn. Example: two pairs of 10 and 4 with kicker 12 pick both 10s and both 4s
                // in one pass, then the 12 on the next pass, since it sorts before them.
                while (count < 5) {
                    for (int k = 0; k < 7; k++) {
                        if (all[k] % 13 == startRank && count < 5) {
                            best[count++] = (byte)all[k];
                            startRank = (rank >> shift) & 0xF;
                            shift -= 4;
                        }
                    }
                }
                break;
        }
        return best;
    }
}
