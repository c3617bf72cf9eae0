/*
 * Runs the poker client's top-level controller as a single shared instance. update performs one
 * step per call by switching on an integer state field: it loads resources while redrawing a
 * progress bar, and it moves the GameScreen scene between the menu, the lobby list and a table
 * view. Network callbacks (login results, table lists, join replies, disconnects) and dialog
 * commands through onCommand mostly just set that same field, and update acts on it at its next
 * call. Persistent data goes through saveRecord, which writes the application version tag in
 * front, and readRecord, which returns data only when that tag still matches. The resource loaders
 * open a loose file from the jar if present, otherwise the same path inside a packed archive.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main application controller (singleton). Drives the screen state machine for the poker client:
 * loading, login, lobby, online tables, offline games, high scores and statistics, and keeps the
 * persistent records (high scores, hand history, chat messages, tournament results).
 */
public final class PokerGameScreen extends BaseScreen implements CommandListener {
   /**
    * Both fonts are set in state 0 from one shared font sheet with image indexes 1 and 0.
    * drawProgressBar and the score screens use largeFont, so they cannot run before that load.
    */
   public static BitmapFont largeFont;
   public static BitmapFont smallFont;
   /**
    * Loaded once in state 0 from SharedTexts.dat. Every index used in this class has to exist in
    * that file, for example 12 to 28 for server messages and 34 to 53 for the default chat lines.
    */
   public static StringBuffer[] uiLabels;
   /**
    * Set by loadMenuScreen and set to null by unloadMenuResources, so it only exists while menu
    * resources are loaded. drawHighScores, drawStatsScreen and resumeOfflineGame all index into
    * it.
    */
   public static StringBuffer[] menuLabels;
   /**
    * Frame 0 is the background of the loading screen. unloadMenuResources clears it,
    * loadMenuScreen reloads it when it is null, and drawProgressBar falls back to a plain fill
    * while it is null.
    */
   public static ImageStrip iconGfx;
   private static PokerGameScreen instance;
   /**
    * Current step of the screen state machine. update reads it every call, while callbacks and
    * commands mostly only set it. -1 makes update return without doing anything.
    */
   private int state;
   private StringBuffer statusText;
   /**
    * setFullScreen sets it to 128 whatever its argument is. drawProgressBar uses it as the fill
    * height and for vertical centring.
    */
   private int screenHeight;
   private StringBuffer headerText;
   /**
    * Menu scene that owns the login, search and offline forms. It is rebuilt by loadMenuScreen and
    * set to null by unloadMenuResources while a table is showing, so menu-using calls need a
    * reload first.
    */
   private TableScreen menu;
   /**
    * Current table scene, online or offline, or null when no table is showing.
    * handleConfirmBoxCommand uses non-null to decide whether a disconnect means going back to the
    * menu.
    */
   private PokerGame tableUi;
   /**
    * Built in state 0 with only a right button labelled uiLabels[1]. Server message reason 14
    * swaps in two buttons, and handleErrorBoxCommand restores the single button when that offer is
    * declined.
    */
   private Button errorBox;
   /**
    * Shown after a lost connection. Its -6 answer starts the reconnect path through state 25, and
    * its -7 answer gives up.
    */
   private Button confirmBox;
   /**
    * URL received with server message reason 14, opened by command -7 on the error box in state
    * 34.
    */
   private String serverUrl;
   public ServerConnection connection;
   private LobbyScreen tableList;
   /**
    * Reset to false at the start of every showServerMessage and set to true only for reason 0.
    * State 10 reads it to skip the login form.
    */
   private boolean loginSucceeded;
   /**
    * Reused counter. During login, state 14 draws it as the bar and addTickDelay raises it by 10
    * each call. While joining a table, state 22 cycles it from 0 to 99.
    */
   private int progressValue;
   /**
    * Both balances come from the join reply read in onTableJoined. They feed the search form, and
    * the one matching playMoney feeds the new GameState in onTableData.
    */
   public int playBalance;
   public int realBalance;
   /**
    * Built in onTableData, handed to the new table scene in state 23, then cleared so the next
    * join builds its own.
    */
   private GameState gameState;
   /**
    * The join parameters are kept here by startTable so that the reconnect path in onTableJoined
    * can rejoin the same table with state 32.
    */
   private int tableId;
   public boolean playMoney;
   private int tableGameType;
   private int tableSeatCount;
   /**
    * Blind-level data from the join reply. blindData[0] and blindData[1] each hold one int per
    * level, and levelFlags holds one byte per level, all passed on to buildSearchForm.
    */
   private byte levelCount;
   private int[][] blindData;
   private byte[] levelFlags;
   /**
    * Last search parameters, stored by findTables so that state 24 and the reconnect path can send
    * the same search again.
    */
   private int searchMoneyType;
   private int searchLimitType;
   private int searchSeats;
   private int searchSmallBlind;
   private int searchBigBlind;
   private boolean showFullTables;
   public String loginName;
   public String loginPassword;
   /**
    * Tournament id and tier for the offline game. startTournament sets them, and states 35 and 36
    * and openTournament pass them to the Profile scene.
    */
   private int tournamentId;
   private int tournamentTier;
   private Button offlineDialog;
   /**
    * Rebuilt on every getVersionTag call, so it only ever holds the latest tag.
    */
   private static StringBuffer appVersion = null;
   private Sprite cardSprite;
   private ImageStrip tableGfx;
   /**
    * Chooses which best-score row drawHighScores shows. Command -6 in state 7 toggles it and
    * returns to state 6 to redraw.
    */
   private boolean onlineScoresShown = true;
   /**
    * Tab shown by drawStatsScreen, only ever 0 or 1. Command -6 in state 9 swaps it.
    */
   private int viewIndex;
   /**
    * Set by onDisconnect when the link drops in a lobby or search state. onTableJoined in state 31
    * then repeats the last search instead of rejoining a table.
    */
   public boolean resumeAfterLogin = false;
   /**
    * Shared card options. Index 1 chooses the rank-image layout in drawCard, and index 3 is sent
    * with every join request.
    */
   public static boolean[] cardFlags = {true, false, true, true, true, true, false, true};
   /**
    * Best-score tables indexed [row][rank], with five card indices per entry in bestHands, kept in
    * descending score order by recordResult. statistics[row] holds a game count in column 0, wins
    * in column 1 and per-phase counts in columns 2 to 6.
    */
   private int[][] bestScores = new int[2][5];
   private int[][][] bestHands = new int[2][5][5];
   private int[][] statistics = new int[2][7];
   /**
    * Twenty chat lines, allocated in the constructor and filled in state 0 by loadChatMessages.
    * saveChatMessages writes all twenty back.
    */
   public static StringBuffer[] chatMessages;

   /**
    * Creates the controller on first call. The constructor takes GameScreen's graphics and reads
    * the high-score record, so that work happens here once.
    */
   public static final PokerGameScreen getInstance() {
      if(instance == null) {
         instance = new PokerGameScreen();
      }

      return instance;
   }

   /**
    * Same as formatAmount without the ".00" on whole-dollar amounts.
    */
   public static final StringBuffer formatScore(int amount) {
      return formatAmount(amount, false);
   }

   /**
    * Formats a count of cents as dollars. Whole dollars have no decimals unless roundDollars is
    * set: 1200 gives "12", or "12.00" with the flag. Any other amount always gets two decimals, so
    * 1234 gives "12.34".
    */
   public static final StringBuffer formatAmount(int cents, boolean roundDollars) {
      StringBuffer buf = new StringBuffer(15);
      if(cents == 0) {
         buf.append('0');
         if(roundDollars) {
            buf.append('.');
            buf.append('0');
            buf.append('0');
         }
      } else if(cents % 100 == 0) {
         buf.append(cents / 100);
         if(roundDollars) {
            buf.append('.');
            buf.append('0');
            buf.append('0');
         }

      } else {
         // Pads amounts below one dollar to three digits so the decimal point can go two places
         // from the end: 5 becomes "005", then "0.05", and 50 becomes "0.50". A negative amount
         // puts its sign in front of the padded digits, so -5 becomes "-0.05".
         if(cents < 0) {
            buf.append('-');
            cents = -cents;
         }

         if(cents < 100) {
            buf.append('0');
         }

         if(cents < 10) {
            buf.append('0');
         }

         buf.append(cents);
         buf.insert(buf.length() - 2, '.');
      }

      return buf;
   }

   /**
    * Best scores are read before anything else so the statistics screens have data. chatMessages
    * is allocated here because loadChatMessages fills it in state 0. The controller registers
    * itself as the listener and starts in state 0, the loading step.
    */
   private PokerGameScreen() {
      super(GameScreen.getInstance().getGraphics());
      this.loadBestScores();
      chatMessages = new StringBuffer[20];
      super.listener = this;
      this.setFullScreen(true);
      this.state = 0;
   }

   /**
    * Called between releasing one scene's resources and loading the next scene's.
    */
   public static final void collectGarbage() {
      System.gc();
   }

   /**
    * Switches full-screen mode on the GameScreen canvas. screenHeight becomes 128 whichever value
    * enabled has.
    */
   private void setFullScreen(boolean enabled) {
      Canvas gs = GameScreen.getInstance();
      this.screenHeight = 128;
      gs.setFullScreenMode(enabled);
   }

   /**
    * Performs one state-machine step per call. Loading states do all their work in a single call
    * and then move on to a waiting state. Waiting states such as 7, 9, 12, 27, 33 and 37 return at
    * once until a callback or command changes the state. The method is synchronized like the
    * callbacks, so a network reply cannot change the state in the middle of a step.
    */
   public final synchronized void update() {
      GameScreen gs = GameScreen.getInstance();
      switch(this.state) {
      case -1:
         return;
      case 0: {
         // Startup step. It shows the splash, loads the shared fonts and texts, builds both
         // dialogs and the menu, starts the connection thread, then shows the menu in state 1.
         long startTime = System.currentTimeMillis();
         iconGfx = loadGfx("IntroGfx.gfx");
         this.statusText = null;
         this.graphics.setColor(13158);
         this.graphics.fillRect(0, 0, 128, 128);
         iconGfx.currentFrame = 0;
         iconGfx.draw(0, 0, this.graphics);
         iconGfx.currentFrame = 3;
         // Frame 3 is centred on the 128 by 128 screen and frame 2 is centred along the bottom
         // edge, both drawn over frame 0 at the corner.
         iconGfx.draw((128 - iconGfx.getFrameWidth()) / 2, (128 - iconGfx.getFrameHeight()) / 2, this.graphics);
         iconGfx.currentFrame = 2;
         iconGfx.draw((128 - iconGfx.getFrameWidth()) / 2, 128 - iconGfx.getFrameHeight(), this.graphics);
         this.flushGraphics();
         CardView.initGrid();
         ImageStrip fontGfx = loadGfx("SharedFontGfx.gfx");
         largeFont = loadFont("SharedFont.fnt", fontGfx, 1);
         smallFont = loadFont("SharedFont.fnt", fontGfx, 0);
         uiLabels = loadTexts("SharedTexts.dat");
         // keep the splash screen visible for at least 2.5 seconds
         long remaining = 2500L - System.currentTimeMillis() + startTime;
         if(remaining > 0L) {
            try {
               Thread.sleep(remaining);
            } catch (Exception e) {
               ;
            }
         }

         // Has to follow the uiLabels load, because the default chat lines come from uiLabels[34]
         // to uiLabels[53].
         this.loadChatMessages();
         this.headerText = uiLabels[5];
         this.drawProgressBar(0);
         // Both dialogs share the same box geometry and colours. The error box has only a right
         // button, while the confirm box has both buttons and the reconnect question from
         // uiLabels[33].
         this.errorBox = new Button(1, 28, 126, 100, 5, 0, 16777215, smallFont, this.graphics);
         this.errorBox.leftLabel = null;
         this.errorBox.rightLabel = uiLabels[1];
         this.errorBox.listener = this;
         this.confirmBox = new Button(1, 28, 126, 100, 5, 0, 16777215, smallFont, this.graphics);
         this.confirmBox.setText(uiLabels[33]);
         this.confirmBox.leftLabel = uiLabels[2];
         this.confirmBox.rightLabel = uiLabels[3];
         this.confirmBox.listener = this;
         // The menu load covers 20 to 90 of the bar. Once the connection is started, the bar jumps
         // to 100.
         this.loadMenuScreen(20, 90);
         this.connection = new ServerConnection();
         this.connection.controller = this;
         // The connection thread starts here but connects only later, in state 11 or 26.
         this.connection.start();
         this.drawProgressBar(100);
         gs.setScene(this.menu);
         this.state = 1;
         return;
      }
      case 1:
         // Menu state. Any dialog left on the menu after its update is removed at once.
         this.menu.update();
         if(this.menu.dialog != null) {
            this.menu.setDialog(null);
            return;
         }
         break;
      case 3:
         // Teardown after a table. It releases table resources, reloads the menu from 10 to 100 on
         // the bar, schedules the connection to close and shows the menu.
         this.headerText = uiLabels[5];
         this.statusText = null;
         this.drawProgressBar(0);
         this.releaseScreenResources();
         this.tableUi = null;
         collectGarbage();
         this.drawProgressBar(10);
         this.loadMenuScreen(10, 100);
         this.connection.scheduleClose();
         this.state = 1;
         GameScreen.getInstance().setScene(this.menu);
         break;
      case 6:
         this.drawHighScores(this.onlineScoresShown);
         this.state = 7;
         return;
      case 7:
         return;
      case 8:
         this.drawStatsScreen(this.viewIndex);
         this.state = 9;
         return;
      case 9:
         return;
      case 10:
         // If a successful login is already recorded, it moves on to state 11, which connects.
         // Otherwise it shows the login form and stays in state 10.
         if(this.loginSucceeded) {
            this.state = 11;
            return;
         }

         gs.setScene(this.menu.loginForm);
         return;
      case 11:
      case 26:
         // State 11 is the first login. State 26 is the reconnect after the link dropped, and it
         // also tears down the table and reloads the menu before connecting. Each then waits in 12
         // or 27.
         this.statusText = uiLabels[0];
         if(this.state == 26) {
            this.releaseScreenResources();
            this.tableUi = null;
            collectGarbage();
            this.drawProgressBar(10);
            this.loadMenuScreen(10, 100);
            this.headerText = uiLabels[10];
            this.state = 27;
         } else {
            this.headerText = uiLabels[6];
            this.state = 12;
         }

         this.drawProgressBar(0);
         this.flushGraphics();
         // Both paths connect to the same socket. onConnectionRetry later moves 12 to 13 and 27 to
         // 28.
         this.connection.connect("socket://mobiletest.cardserver.example:5312");
         return;
      case 12:
      case 27:
         this.flushGraphics();
         return;
      case 13:
      case 28:
         // Sends the credentials and waits in 14 or 29. progressValue starts at 20, and
         // addTickDelay adds 10 per call while state 14 redraws it.
         this.drawProgressBar(10);
         this.progressValue = 20;
         if(this.state == 28) {
            this.state = 29;
         } else {
            this.state = 14;
         }

         this.connection.setCredentials(this.loginName, this.loginPassword, 0, "CLIENT_ID", 5);
         return;
      case 14:
         this.drawProgressBar(this.progressValue);
         return;
      case 15:
      case 30:
         // Reached after showServerMessage reason 0. It sends a heartbeat and waits in 17 or 31
         // for the reply that onTableJoined reads.
         this.drawProgressBar(70);
         if(this.state == 30) {
            this.state = 31;
         } else {
            this.state = 17;
         }

         this.connection.sendHeartbeat();
         return;
      case 16:
         return;
      case 19:
         // Waiting for search results from findTables. The bar stays at 10, and it is not redrawn
         // while a dialog is open on the scene.
         if(GameScreen.getInstance().scene.dialog != null) {
            return;
         }

         this.drawProgressBar(10);
         return;
      case 22:
         // Waiting for the join reply. The bar advances one step per call and wraps from 99 to 0,
         // unless a dialog is open.
         if(GameScreen.getInstance().scene.dialog != null) {
            return;
         }

         this.drawProgressBar(this.progressValue);
         this.progressValue = (this.progressValue + 1) % 100;
         return;
      case 23:
         // Swaps menu resources for table resources and builds the online table scene around the
         // GameState made in onTableData. State 2 means a table is showing.
         this.headerText = uiLabels[5];
         this.statusText = null;
         this.drawProgressBar(0);
         this.unloadMenuResources();
         collectGarbage();
         this.drawProgressBar(10);
         this.loadTableResources(10, 90);
         this.tableUi = new ServerConnection2();
         this.tableUi.bindGameState(this.gameState);
         this.gameState = null;
         this.drawProgressBar(100);
         this.state = 2;
         GameScreen.getInstance().setScene(this.tableUi);
         return;
      case 24:
         // Leaves a table for the menu and sends the last search again. findTables then sets state
         // 19.
         this.headerText = uiLabels[5];
         this.statusText = null;
         this.drawProgressBar(0);
         this.releaseScreenResources();
         this.tableUi = null;
         collectGarbage();
         this.drawProgressBar(10);
         this.loadMenuScreen(10, 100);
         this.findTables(this.searchMoneyType, this.searchLimitType, this.searchSeats, this.searchSmallBlind, this.searchBigBlind, this.showFullTables);
         return;
      case 33:
         return;
      case 35: {
         // Resumes a saved offline game. The GAMESTATE record is loaded into a fresh GameState,
         // and if that load throws IOException the constructor defaults remain. The Profile scene
         // restores its own saved data through loadGame before the state is bound.
         this.headerText = uiLabels[5];
         this.statusText = null;
         this.drawProgressBar(0);
         this.unloadMenuResources();
         collectGarbage();
         this.drawProgressBar(10);
         this.loadTableResources(10, 90);
         byte[] savedState = readRecord("GAMESTATE");
         StringBuffer[] profileTexts = loadTexts("OfflineTableTexts.dat");
         GameState offlineState = new GameState(profileTexts[4], 0, 1, 10, 100);

         try {
            offlineState.load(new DataInputStream(new ByteArrayInputStream(savedState)));
         } catch (IOException e) {
            ;
         }

         this.tableUi = new Profile(this.tournamentId, this.tournamentTier, profileTexts);
         ((Profile)this.tableUi).loadGame();
         this.tableUi.bindGameState(offlineState);
         this.drawProgressBar(100);
         this.state = 2;
         GameScreen.getInstance().setScene(this.tableUi);
         return;
      }
      case 36: {
         // Starts a new offline game. It works like state 35 but binds a fresh GameState and never
         // calls loadGame.
         this.headerText = uiLabels[5];
         this.statusText = null;
         this.drawProgressBar(0);
         this.unloadMenuResources();
         collectGarbage();
         this.drawProgressBar(10);
         this.loadTableResources(10, 90);
         StringBuffer[] profileTexts = loadTexts("OfflineTableTexts.dat");
         GameState newState = new GameState(profileTexts[4], 0, 1, 10, 100);
         this.tableUi = new Profile(this.tournamentId, this.tournamentTier, profileTexts);
         this.tableUi.bindGameState(newState);
         this.drawProgressBar(100);
         this.state = 2;
         GameScreen.getInstance().setScene(this.tableUi);
         return;
      }
      case 37:
         return;
      default:
         break;
      }

   }

   /**
    * Loads the menu assets and draws the bar at five points, a quarter of the range apart. With 20
    * and 90 the step is 70 / 4 = 17, so the bar shows 20, 37, 54, 71 and 88. With 10 and 100 it
    * shows 10, 32, 54, 76 and 98.
    */
   private void loadMenuScreen(int pctFrom, int pctTo) {
      // Reloaded here because unloadMenuResources clears it before a table is loaded.
      if (iconGfx == null) {
         iconGfx = loadGfx("IntroGfx.gfx");
      }
      int pctStep = (pctTo - pctFrom) / 4;
      int currentProgress = pctFrom;
      this.drawProgressBar(currentProgress);

      ImageStrip menuGfx = loadGfx("MenuGfx.gfx");

      currentProgress += pctStep;
      this.drawProgressBar(currentProgress);

      Sprite chipSprite = new Sprite(loadImage("chipanim.png"), 18, 18);

      currentProgress += pctStep;
      this.drawProgressBar(currentProgress);

      menuLabels = loadTexts("MenuTexts.dat");

      currentProgress += pctStep;
      this.drawProgressBar(currentProgress);

      // The lobby theme comes from the menu sheet and is cleared again in unloadMenuResources.
      LobbyScreen.setTheme(menuGfx);

      currentProgress += pctStep;
      this.drawProgressBar(currentProgress);

      InputStream is = null;
      is = openResource("LoginScreen.dat");
      DataInputStream loginStream = new DataInputStream(is);
      is = openResource("Menu.dat");
      DataInputStream menuStream = new DataInputStream(is);
      is = openResource("OfflineTableOptions.dat");
      DataInputStream optionsStream = new DataInputStream(is);

      // TableScreen takes the menu, offline options and login streams in that order, though they
      // were opened login first.
      this.menu = new TableScreen(menuStream, optionsStream, loginStream, menuGfx, chipSprite, menuLabels);
   }

   /**
    * Frees the menu-side resources before table assets load. Afterwards menu is null, so
    * menu-using calls need loadMenuScreen first.
    */
   private void unloadMenuResources() {
      LobbyScreen.clearTheme();
      menuLabels = null;
      iconGfx = null;
      this.tableList = null;
      this.menu = null;
   }

   /**
    * Loads the table assets with the bar advanced twelve times by (pctTo - pctFrom) / 13, then set
    * to pctTo. With 10 and 90 the step is 6, so the bar goes 16, 22 and on to 82, then jumps to
    * 90. Results go to static setters on CardView, PokerGame, HandView and ControlPanel, which
    * releaseScreenResources clears.
    */
   private void loadTableResources(int pctFrom, int pctTo) {
      int step = (pctTo - pctFrom) / 13;
      int progress = pctFrom;
      Image emptyTable = loadImage("emptytable.png");
      this.drawProgressBar(progress += step);
      ImageStrip avatarGfx = loadGfx("AvatarGfx.gfx");
      this.drawProgressBar(progress += step);
      ImageStrip haloGfx = loadGfx("HaloGfx.gfx");
      this.drawProgressBar(progress += step);
      ImageStrip tablePieces = loadGfx("TablePiecesGfx.gfx");
      this.drawProgressBar(progress += step);
      ImageStrip microFontGfx = loadGfx("MicroFontGfx.gfx");
      this.drawProgressBar(progress += step);
      // The three fonts come from the same file and sheet, with image indexes 0, 1 and 2.
      BitmapFont microSmallFont = loadFont("MicroFontBold.fnt", microFontGfx, 0);
      this.drawProgressBar(progress += step);
      BitmapFont microHighlightFont = loadFont("MicroFontBold.fnt", microFontGfx, 1);
      this.drawProgressBar(progress += step);
      BitmapFont microBigFont = loadFont("MicroFontBold.fnt", microFontGfx, 2);
      this.drawProgressBar(progress += step);
      Sprite cards = new Sprite(loadImage("cards.png"), 7, 7);
      this.drawProgressBar(progress += step);
      ImageStrip uiSprites = loadGfx("PanelGfx.gfx");
      this.drawProgressBar(progress += step);
      StringBuffer[] tableMessages = loadTexts("TableTexts.dat");
      this.drawProgressBar(progress += step);
      CardView.initResources(emptyTable, tablePieces, tableMessages, cards, avatarGfx, haloGfx, microSmallFont, microHighlightFont, microBigFont);
      PokerGame.setMessages(tableMessages);
      Image panelBg = loadImage("panelbackground.png");
      this.drawProgressBar(progress += step);
      HandView.init(panelBg, uiSprites, tablePieces, microHighlightFont, microBigFont, tableMessages, cards);
      // uiSprites is reused for the in-game menu sheet after HandView has received the panel
      // sheet.
      uiSprites = loadGfx("InGameMenuGfx.gfx");
      this.drawProgressBar(pctTo);
      ControlPanel.setResources(uiSprites, tableMessages);
   }

   /**
    * Clears the static table resources set by loadTableResources and releases the current table
    * scene. Each caller then sets tableUi to null itself.
    */
   private void releaseScreenResources() {
      HandView.release();
      CardView.releaseResources();
      ControlPanel.clearResources();
      PokerGame.clearMessages();
      if(this.tableUi != null) {
         this.tableUi.release();
      }

   }

   /**
    * Redraws the whole loading screen on each call: background, header above the bar, the bar, and
    * optional status text at the bottom right. The fill width is 106 * percent / 100 - 1, so 50
    * gives 52 pixels and 100 gives 105. 0 gives -1, which fillRect draws as nothing.
    */
   public final void drawProgressBar(int percent) {
      int offsetY = 0;
      this.graphics.clipRect(0, 0, 128, 128);
      this.graphics.setColor(13158);
      this.graphics.fillRect(0, 0, 128, this.screenHeight);
      if(iconGfx != null) {
         iconGfx.currentFrame = 0;
         iconGfx.draw(0, 0, this.graphics);
      } else {
         this.graphics.setColor(13158);
         this.graphics.fillRect(0, 0, 128, this.screenHeight);
      }

      // The header and bar together take two line heights plus 6 pixels, and that block is centred
      // vertically.
      offsetY = (this.screenHeight - (largeFont.getLineHeight() * 2 + 6)) / 2;
      int barY = offsetY + largeFont.getLineHeight() * 2;
      if(this.headerText != null) {
         largeFont.drawText(this.headerText, true, 64, offsetY, Graphics.TOP | Graphics.HCENTER, this.graphics);
      }

      int fillWidth = 106 * percent / 100 - 1;
      this.graphics.setColor(0);
      this.graphics.drawRect(10, barY, 108, 6);
      this.graphics.setColor(16777215);
      this.graphics.fillRect(11, barY + 1, 107, 5);
      this.graphics.setColor(6724044);
      this.graphics.fillRect(12, barY + 2, fillWidth, 3);
      if(this.statusText == null) {
         this.flushGraphics();
      } else {
         largeFont.drawText(this.statusText, true, 126, 126, Graphics.BOTTOM | Graphics.RIGHT, this.graphics);
         this.flushGraphics();
      }
   }

   /**
    * Returns "v" followed by the MIDlet-Version property. saveRecord writes this tag and
    * readRecord compares it, so records written under another version read as missing.
    */
   public static final StringBuffer getVersionTag() {
      appVersion = new StringBuffer("v");

      try {
         appVersion.append(MobilePoker.getInstance().getAppProperty("MIDlet-Version"));
      } catch (NullPointerException e) {
         ;
      }

      return appVersion;
   }

   /**
    * State 3, with this controller made the scene so that its update performs the teardown.
    */
   public final void requestMenuReload() {
      this.state = 3;
      GameScreen.getInstance().setScene(this);
   }

   /**
    * Drops the current table and starts a fresh offline tournament with the same id and tier. The
    * startTournament step also deletes the saved game.
    */
   public final void openTournament() {
      this.releaseScreenResources();
      this.tableUi = null;
      collectGarbage();
      this.startTournament(this.tournamentId, this.tournamentTier);
   }

   public final void showLobby() {
      this.state = 10;
      GameScreen.getInstance().setScene(this);
   }

   /**
    * State 25, set by the confirm box, selects the reconnect path 26. Any other state starts a
    * first login through 11.
    */
   public final void retryLogin() {
      if(this.state == 25) {
         this.state = 26;
      } else {
         this.state = 11;
      }

      GameScreen.getInstance().setScene(this);
   }

   /**
    * Stores the search so that state 24 and reconnect can repeat it, sends it, and waits in state
    * 19 until onLobbyData shows the result.
    */
   public final void findTables(int moneyType, int limitType, int seats, int smallBlind, int bigBlind, boolean showFullTables) {
      this.searchMoneyType = moneyType;
      this.searchLimitType = limitType;
      this.searchSeats = seats;
      this.searchSmallBlind = smallBlind;
      this.searchBigBlind = bigBlind;
      this.showFullTables = showFullTables;
      this.headerText = uiLabels[7];
      this.state = 19;
      this.connection.sendTableSearch(moneyType, limitType, seats, smallBlind, bigBlind);
      GameScreen.getInstance().setScene(this);
   }

   public final void showRecoveredSession() {
      this.state = 24;
      GameScreen.getInstance().setScene(this);
   }

   /**
    * Stores the table parameters for a possible rejoin. In state 32, the reconnect path, the state
    * is kept and a different header is shown. Otherwise it waits in 22. The join request carries
    * cardFlags[3].
    */
   public final void startTable(int tableId, boolean playMoney, int gameType, int seatCount) {
      this.tableId = tableId;
      this.playMoney = playMoney;
      this.tableGameType = gameType;
      this.tableSeatCount = seatCount;
      this.progressValue = 0;
      if(this.state == 32) {
         this.headerText = uiLabels[11];
      } else {
         this.headerText = uiLabels[8];
         this.state = 22;
      }

      this.connection.sendJoinTable(tableId, cardFlags[3]);
      GameScreen.getInstance().setScene(this);
   }

   /**
    * Offers to resume only when both the game record and the state record exist and match the
    * version. The offer is a two-button dialog in state 37, otherwise the offline form opens
    * straight away.
    */
   public final void resumeOfflineGame() {
      byte[] offlineGame = readRecord("OFFLINEPOKERGAME");
      byte[] gameState = readRecord("GAMESTATE");
      if(offlineGame != null && gameState != null) {
         this.offlineDialog = new Button(1, 28, 126, 100, 5, 0, 16777215, smallFont, this.graphics);
         this.offlineDialog.setText(menuLabels[124]);
         this.offlineDialog.leftLabel = menuLabels[125];
         this.offlineDialog.rightLabel = menuLabels[126];
         this.offlineDialog.listener = this;
         this.state = 37;
         this.setDialog(this.offlineDialog);
         GameScreen.getInstance().setScene(this);
      } else {
         GameScreen.getInstance().setScene(this.menu.offlineForm);
      }

   }

   /**
    * Deletes the saved offline game first, so a later resumeOfflineGame no longer offers it. The
    * second argument is stored as tournamentTier. State 36 builds the new game.
    */
   public final void startTournament(int tournamentId, int avgStackMultiplier) {
      try {
         RecordStore.deleteRecordStore("OFFLINEPOKERGAME");
      } catch (Exception e) {
         ;
      }

      this.tournamentId = tournamentId;
      this.tournamentTier = avgStackMultiplier;
      this.state = 36;
      GameScreen.getInstance().setScene(this);
   }

   /**
    * Back to the menu in state 1. Status text is cleared, and the connection is scheduled to close
    * unless the state was 5.
    */
   public final void returnToLobby() {
      this.setFullScreen(true);
      this.statusText = null;
      if(this.state != 5) {
         this.connection.scheduleClose();
      }

      this.state = 1;
      GameScreen.getInstance().setScene(this.menu);
   }

   /**
    * Rebuilds the search form from the balances and blind levels last read in onTableJoined, then
    * shows it in state 18.
    */
   public final void sendTableAction() {
      this.menu.buildSearchForm(this.playBalance, this.realBalance, this.levelCount, this.blindData, this.levelFlags);
      this.state = 18;
      GameScreen.getInstance().setScene(this.menu.searchForm);
   }

   /**
    * Only the frame sheet and card sprite the score screens need. The -7 command in state 7 drops
    * them again.
    */
   private void loadCardResources() {
      this.tableGfx = loadGfx("TablePiecesGfx.gfx");
      this.cardSprite = new Sprite(loadImage("cards.png"), 7, 7);
   }

   private void unloadCardResources() {
      this.tableGfx = null;
      this.cardSprite = null;
   }

   /**
    * Opens the high-score view on the online row. State 6 draws it and state 7 waits for a
    * command.
    */
   public final void showStatistics() {
      this.loadCardResources();
      this.onlineScoresShown = true;
      this.state = 6;
      GameScreen.getInstance().setScene(this);
   }

   /**
    * Draws up to five best hands from the chosen row. Ranks with a score of 0 or less are skipped,
    * and rows stay packed from y 25 down, each one card height plus 2 below the last. Cards are
    * centred on x 64 with one-pixel gaps. The left footer label changes with the view.
    */
   private void drawHighScores(boolean online) {
      int statsIndex = online ? 1 : 0;
      this.graphics.clipRect(0, 0, 128, 128);
      this.graphics.setColor(13158);
      this.graphics.fillRect(0, 0, 128, 128);
      StringBuffer footerText = menuLabels[47];
      StringBuffer headerText = menuLabels[111];
      if(online) {
         headerText = menuLabels[110];
         footerText = menuLabels[48];
      }

      largeFont.drawText(headerText, true, 64, 10, Graphics.VCENTER | Graphics.HCENTER, this.graphics);
      this.tableGfx.currentFrame = 0;
      int cardWidth = this.tableGfx.getFrameWidth();
      // Five frames wide plus four one-pixel gaps.
      int rowWidth = cardWidth * 5 + 4;
      int y = 25;
      int rowHeight = this.tableGfx.getFrameHeight() + 2;
      StringBuffer labelBuf = new StringBuffer();

      for(int row = 0; row < 5; ++row) {
         if(this.bestScores[statsIndex][row] > 0) {
            labelBuf.setLength(0);
            labelBuf.append(row + 1);
            labelBuf.append('.');
            // The rank number sits 12 pixels left of the row and 7 pixels below its top.
            largeFont.drawText(labelBuf, true, 64 - rowWidth / 2 - 12, y + 7, Graphics.TOP | Graphics.LEFT, this.graphics);

            for(int card = 0; card < 5; ++card) {
               int x = 64 - rowWidth / 2 + card * cardWidth + card * 1;
               this.drawCard(this.tableGfx, this.cardSprite, this.bestHands[statsIndex][row][card], false, x, y, this.graphics);
            }

            y += rowHeight;
         }
      }

      int footerY = 128 - largeFont.lineHeight / 2 - 2;
      largeFont.drawText(footerText, true, 2, footerY, Graphics.VCENTER | Graphics.LEFT, this.graphics);
      largeFont.drawText(menuLabels[39], true, 126, footerY, Graphics.VCENTER | Graphics.RIGHT, this.graphics);
   }

   /**
    * Opens tab 0 of the statistics. State 8 draws it and state 9 waits for a command.
    */
   public final void showMessageScreen() {
      this.viewIndex = 0;
      this.state = 8;
      GameScreen.getInstance().setScene(this);
   }

   /**
    * Tab 0 or 1 selects the statistics row. The title is wrapped to 128 pixels, then the game
    * count and six percentage lines follow, each line being its column as a share of column 0. Any
    * other tab draws only the default footer.
    */
   private void drawStatsScreen(int tab) {
      this.graphics.clipRect(0, 0, 128, 128);
      this.graphics.setColor(13158);
      this.graphics.fillRect(0, 0, 128, 128);
      StringBuffer footerLabel = menuLabels[49];
      StringBuffer displayBuf = new StringBuffer();
      int lines = 0;
      switch(tab) {
      case 0:
         lines = largeFont.wrapText(menuLabels[112], 128);
         displayBuf.append(menuLabels[112]);
         footerLabel = menuLabels[50];
         break;
      case 1:
         lines = largeFont.wrapText(menuLabels[113], 128);
         displayBuf.append(menuLabels[113]);
         footerLabel = menuLabels[49];
         break;
      default:
         break;
      }

      // y is half the wrapped height, so a two-line title is centred on one line height from the
      // top.
      largeFont.drawText(displayBuf, true, 64, lines * largeFont.getLineHeight() / 2, Graphics.VCENTER | Graphics.HCENTER, this.graphics);
      int yPos = 30;
      int total = 0;
      int yDelta = largeFont.getLineHeight() + 2;
      if(tab == 0 || tab == 1) {
         total = this.statistics[tab][0];
         displayBuf.setLength(0);
         displayBuf.append(menuLabels[115]);
         displayBuf.append(' ');
         displayBuf.append(total);
         largeFont.drawText(displayBuf, false, 64, yPos, Graphics.VCENTER | Graphics.HCENTER, this.graphics);
         this.drawStatLine(menuLabels[116], yPos += yDelta, this.statistics[tab][1], total);
         this.drawStatLine(menuLabels[117], yPos += yDelta, this.statistics[tab][2], total);
         this.drawStatLine(menuLabels[118], yPos += yDelta, this.statistics[tab][3], total);
         this.drawStatLine(menuLabels[119], yPos += yDelta, this.statistics[tab][4], total);
         this.drawStatLine(menuLabels[120], yPos += yDelta, this.statistics[tab][5], total);
         this.drawStatLine(menuLabels[121], yPos += yDelta, this.statistics[tab][6], total);
      }

      int footerY = 128 - largeFont.lineHeight / 2 - 2;
      if(footerLabel != null) {
         largeFont.drawText(footerLabel, true, 2, footerY, Graphics.VCENTER | Graphics.LEFT, this.graphics);
      }

      largeFont.drawText(menuLabels[39], true, 126, footerY, Graphics.VCENTER | Graphics.RIGHT, this.graphics);
   }

   // draws "label N%" where N is count as a percentage of total
   private void drawStatLine(StringBuffer label, int yPos, int count, int total) {
      StringBuffer sb = new StringBuffer();
      int percent = 0;
      if(total > 0) {
         // Percentage of count over total, with the scaling by 100000 and then 1000 dividing out to
         // truncation. 3 of 7 gives 300000 / 7 = 42857, then / 1000 = 42 %. A zero total gives 0 %
         // rather than dividing by zero, and count above about 21474 overflows the multiply.
         percent = count * 100000 / total / 1000;
      }

      sb.setLength(0);
      sb.append(label);
      sb.append(' ');
      sb.append(percent);
      sb.append('%');
      largeFont.drawText(sb, false, 64, yPos, Graphics.VCENTER | Graphics.HCENTER, this.graphics);
   }

   /**
    * First, -7 in any reconnect state 27 to 32 drops back to the menu, and the per-widget dispatch
    * below still runs afterwards. For this screen, states 7 and 9 handle -7 (leave) and -6 (switch
    * view, then redraw through state 6 or 8), and other states go to handleBackCommand. Each
    * dialog has its own handler.
    */
   public final synchronized void onCommand(Widget w, int cmd) {
      if((this.state == 27 || this.state == 28 || this.state == 29 || this.state == 30 || this.state == 31 || this.state == 32) && cmd == -7) {
         this.state = 1;
         GameScreen.getInstance().setScene(this.menu);
      }

      if(w == this) {
         if(this.state == 7) {
            switch(cmd) {
            case -7:
               this.unloadCardResources();
               this.state = 1;
               GameScreen.getInstance().setScene(this.menu.backScreen);
               break;
            case -6:
               this.onlineScoresShown = !this.onlineScoresShown;
               this.state = 6;
               break;
            default:
               break;
            }
            return;
         }

         if(this.state == 9) {
            switch(cmd) {
            case -7:
               this.state = 1;
               GameScreen.getInstance().setScene(this.menu.backScreen);
               break;
            case -6:
               switch(this.viewIndex) {
               case 0:
                  this.viewIndex = 1;
                  break;
               case 1:
                  this.viewIndex = 0;
                  break;
               default:
                  break;
               }

               this.state = 8;
               break;
            default:
               break;
            }
            return;
         }

         this.handleBackCommand(cmd);
      } else if(w == this.errorBox) {
         this.handleErrorBoxCommand(cmd);
      } else if(w == this.confirmBox) {
         this.handleConfirmBoxCommand(cmd);
      } else if(w == this.offlineDialog) {
         this.handleOfflineCommand(cmd);
      }

   }

   /**
    * Only -7 counts. While connecting, searching, joining or after a disconnect, it returns to the
    * menu, and other states ignore it.
    */
   private void handleBackCommand(int cmd) {
      if(cmd != -7) {
         return;
      }
      switch(this.state) {
      case 12:
      case 13:
      case 14:
      case 15:
      case 17:
      case 19:
      case 20:
      case 21:
      case 22:
      case 33:
         this.returnToLobby();
         break;
      default:
         break;
      }
   }

   /**
    * In most states -7 dismisses the box and returns to the menu. In 22, after a failed join, it
    * reopens the search form instead. In 34 it opens the server URL and exits. -6 only counts in
    * 34, where it declines, restores the single-button labels and returns to the menu.
    */
   private void handleErrorBoxCommand(int cmd) {
      BaseScreen scene = GameScreen.getInstance().scene;
      if(cmd == -7) {
         switch(this.state) {
         case 0:
         case 1:
         case 5:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 33:
            scene.setDialog(null);
            this.returnToLobby();
            break;
         case 22:
            scene.setDialog(null);
            this.sendTableAction();
            break;
         case 34:
            scene.setDialog(null);
            this.openUrl(this.serverUrl, true);
            break;
         default:
            break;
         }
      } else if(cmd == -6 && this.state == 34) {
         scene.setDialog(null);
         this.errorBox.leftLabel = null;
         this.errorBox.rightLabel = uiLabels[1];
         this.returnToLobby();
      }

   }

   /**
    * At a table, -7 reloads the menu. Otherwise it dismisses the box and sets GameScreen's
    * pressedKey to -7. -6 sets state 25 so that retryLogin takes the reconnect path.
    */
   private void handleConfirmBoxCommand(int cmd) {
      switch(cmd) {
      case -7:
         if(this.tableUi != null) {
            this.setDialog(null);
            this.requestMenuReload();
            return;
         }
         this.setDialog(null);
         GameScreen.getInstance().pressedKey = -7;
         break;
      case -6:
         this.setDialog(null);
         this.state = 25;
         this.retryLogin();
         return;
      default:
         break;
      }

   }

   /**
    * -7 discards the saved game and shows the offline form. -6 sets state 35 so the next update
    * resumes the saved game.
    */
   private void handleOfflineCommand(int cmd) {
      switch(cmd) {
      case -7:
         this.setDialog(null);

         try {
            RecordStore.deleteRecordStore("OFFLINEPOKERGAME");
         } catch (Exception e) {
            ;
         }

         GameScreen.getInstance().setScene(this.menu.offlineForm);
         break;
      case -6:
         this.setDialog(null);
         this.state = 35;
         return;
      default:
         break;
      }

   }

   public final void onKeyRelease(Widget w, int cmd) {
   }

   /**
    * Moves from a connected state to sending credentials: 27 to 28 on the reconnect path, anything
    * else to 13.
    */
   public final synchronized void onConnectionRetry() {
      this.setFullScreen(true);
      if(this.state == 27) {
         this.state = 28;
         return;
      }
      this.state = 13;
   }

   /**
    * delay is ignored. Each call advances the login bar by 10.
    */
   public final synchronized void addTickDelay(int delay) {
      this.progressValue += 10;
   }

   /**
    * Reason 0 is a successful login: it goes to 15 or 30 and saves the user name. Reasons 1 to 16
    * show uiLabels[reason + 11] and any other reason shows uiLabels[28], all in the error box with
    * the form fields cleared. Reason 14 also keeps the URL from data and offers it with two
    * buttons.
    */
   public final synchronized void showServerMessage(int reason, String data) {
      this.loginSucceeded = false;
      StringBuffer message;
      switch(reason) {
      case 0:
         this.loginSucceeded = true;
         if(this.state == 29) {
            this.state = 30;
         } else {
            this.state = 15;
         }

         this.menu.saveUsername();
         return;
      case 1:
         message = uiLabels[12];
         break;
      case 2:
         message = uiLabels[13];
         break;
      case 3:
         message = uiLabels[14];
         break;
      case 4:
         message = uiLabels[15];
         break;
      case 5:
         message = uiLabels[16];
         break;
      case 6:
         message = uiLabels[17];
         break;
      case 7:
         message = uiLabels[18];
         break;
      case 8:
         message = uiLabels[19];
         break;
      case 9:
         message = uiLabels[20];
         break;
      case 10:
         message = uiLabels[21];
         break;
      case 11:
         message = uiLabels[22];
         break;
      case 12:
         message = uiLabels[23];
         break;
      case 13:
         message = uiLabels[24];
         break;
      case 14:
         message = uiLabels[25];
         this.serverUrl = data;
         this.errorBox.rightLabel = uiLabels[2];
         this.errorBox.leftLabel = uiLabels[3];
         this.state = 34;
         break;
      case 15:
         message = uiLabels[26];
         break;
      case 16:
         message = uiLabels[27];
         break;
      default:
         message = uiLabels[28];
         break;
      }

      // State 34 is kept for reason 14 so that handleErrorBoxCommand can offer the URL. Every
      // other error waits in 16.
      if(reason != 14) {
         this.state = 16;
      }

      this.menu.clearFields();
      this.setFullScreen(true);
      this.errorBox.setText(message);
      GameScreen.getInstance().scene.setDialog(this.errorBox);
   }

   /**
    * Returns false without reading anything unless this controller is the current scene. It reads
    * two balances, one skipped byte and a level count, then for each level two ints and a flag
    * byte. The search form is rebuilt from these values.
    */
   public final synchronized boolean onTableJoined(DataInputStream in) throws IOException {
      if(GameScreen.getInstance().scene != this) {
         return false;
      }
      this.playBalance = in.readInt();
      this.realBalance = in.readInt();
      in.readByte();  // unused
      this.levelCount = in.readByte();
      // levelCount comes from one signed byte, so a value above 127 arrives negative, and
      // creating the arrays then throws NegativeArraySizeException.
      this.blindData = new int[2][this.levelCount];
      this.levelFlags = new byte[this.levelCount];

      for(int i = 0; i < this.levelCount; ++i) {
         this.blindData[0][i] = in.readInt();
         this.blindData[1][i] = in.readInt();
         this.levelFlags[i] = in.readByte();
      }

      this.drawProgressBar(100);
      this.menu.buildSearchForm(this.playBalance, this.realBalance, this.levelCount, this.blindData, this.levelFlags);
      // State 31 is the reconnect path: it either returns to the table it was joining or replays
      // the last findTables with the saved search parameters.
      if(this.state == 31) {
         if(!this.resumeAfterLogin) {
            // State 32 makes startTable keep the state and use the rejoin header.
            this.state = 32;
            this.startTable(this.tableId, this.playMoney, this.tableGameType, this.tableSeatCount);
         } else {
            // -1 stops update from acting while findTables sets state 19.
            this.state = -1;
            this.findTables(this.searchMoneyType, this.searchLimitType, this.searchSeats, this.searchSmallBlind, this.searchBigBlind, this.showFullTables);
         }

         return true;
      }
      // First login path: show the search form in state 18.
      this.state = 18;
      this.setFullScreen(true);
      GameScreen.getInstance().setScene(this.menu.searchForm);
      return true;
   }

   /**
    * Returns false unless this controller is the scene. Result 0 builds the GameState from the
    * stream and moves to 23. Any other result shows uiLabels[55] and leaves the state as it was,
    * so in state 22 the -7 answer reopens the search form.
    */
   public final synchronized boolean onTableData(int result, DataInputStream in) throws IOException {
      if(GameScreen.getInstance().scene != this) {
         return false;
      }
      if (result == 0) {
         if(this.state == 32) {
            this.setFullScreen(true);
         }

         // The first argument is playBalance when playMoney is set and realBalance otherwise.
         this.gameState = new GameState(in, this.playMoney ? this.playBalance : this.realBalance, this.tableGameType, this.tableSeatCount);
         this.state = 23;
      } else {
         StringBuffer message = uiLabels[55];
         this.setFullScreen(true);
         this.errorBox.setText(message);
         GameScreen.getInstance().scene.setDialog(this.errorBox);
      }
      return true;
   }

   /**
    * Forwards to the online table scene, so tableUi must be that kind of scene when this is
    * called.
    */
   public final synchronized void onSeatReply(int result, long minBuyIn, long maxBuyIn) {
      ((ServerConnection2)this.tableUi).onSeatReply(result, minBuyIn, maxBuyIn);
   }

   /**
    * Forwards to the online table scene with amount narrowed to int.
    */
   public final synchronized void onBuyInReply(int result, long amount) {
      ((ServerConnection2)this.tableUi).onBuyInReply(result, (int)amount);
   }

   /**
    * Returns false unless this controller is the scene. It reads a short count and that many
    * listings, moving the bar from 10 by i * (90000 / count) / 1000: four tables give 10, 32, 55
    * and 77. A count of 0 or less adds nothing. The list is shown in state 21.
    */
   public final synchronized boolean onLobbyData(DataInputStream in) throws IOException {
      if(GameScreen.getInstance().scene != this) {
         return false;
      }
      this.tableList = new LobbyScreen();
      this.state = 20;
      this.tableList.clearTables();
      this.tableList.showAll = this.showFullTables;
      short count;
      if((count = in.readShort()) > 0) {
         this.statusText = null;
         int step = 90000 / count;

         for(int i = 0; i < count; ++i) {
            // Each listing is read as int, byte, boolean, UTF, int, int, byte, byte, int, int,
            // long, in that order. onLobbyUpdate reads added tables with the same layout.
            this.tableList.addTable(new ListingEntry(in.readInt(), in.readByte(), in.readBoolean(), in.readUTF(), in.readInt(), in.readInt(), in.readByte(), in.readByte(), in.readInt(), in.readInt(), in.readLong()));
            this.drawProgressBar(10 + i * step / 1000);
         }
      }

      this.state = 21;
      this.tableList.reset();
      GameScreen.getInstance().setScene(this.tableList);
      return true;
   }

   public final synchronized boolean onLobbyUpdate(DataInputStream in) throws IOException {
      // Only applies while the list is showing (state 21). The stream holds three sections in
      // order: removals by id, player-count changes, and added listings, each preceded by a signed
      // byte count.
      if(this.state == 21) {
         byte removalCount = in.readByte();

         for(int i = 0; i < removalCount; ++i) {
            this.tableList.removeTable(in.readInt());
         }

         byte stateUpdateCount = in.readByte();

         for(int i = 0; i < stateUpdateCount; ++i) {
            int seatId = in.readInt();
            byte seatState = in.readByte();
            this.tableList.setPlayerCount(seatId, seatState);
         }

         byte addCount = in.readByte();

         for(int i = 0; i < addCount; ++i) {
            this.tableList.addTable(new ListingEntry(in.readInt(), in.readByte(), in.readBoolean(), in.readUTF(), in.readInt(), in.readInt(), in.readByte(), in.readByte(), in.readInt(), in.readInt(), in.readLong()));
         }

         // Redraws only when at least one section had entries.
         if(removalCount > 0 || stateUpdateCount > 0 || addCount > 0) {
            this.tableList.requestRedraw();
         }

         return true;
      }
      return false;
   }

   /**
    * Only while the table scene is current. The packet is handed to it unread, and its result is
    * returned.
    */
   public final synchronized boolean onTournamentData(int packetType, DataInputStream in) throws IOException {
      if(GameScreen.getInstance().scene != this.tableUi) {
         return false;
      }
      return ((ServerConnection2)this.tableUi).readPacket(packetType, in);
   }

   /**
    * At a table (state 2) it resets the table and seat views and asks about reconnecting. In lobby
    * or search states it also sets resumeAfterLogin, so the reconnect repeats the search. While
    * joining or reconnecting it just asks. Elsewhere it shows a reason-based message and waits in
    * 33.
    */
   public final synchronized void onDisconnect(int reason) {
      this.setFullScreen(true);
      this.resumeAfterLogin = false;
      switch(this.state) {
      case 2:
         this.tableUi.tableView.mode = 0;
         this.tableUi.seatView.setState(0);
         GameScreen.getInstance().setScene(this);
         this.setDialog(this.confirmBox);
         return;
      case 19:
      case 20:
      case 21:
      case 24:
         this.resumeAfterLogin = true;
         GameScreen.getInstance().setScene(this);
         this.setDialog(this.confirmBox);
         return;
      case 22:
      case 23:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
         this.setDialog(this.confirmBox);
         return;
      default:
         StringBuffer message = uiLabels[29];
         switch(reason) {
         case 3:
            message = uiLabels[31];
            break;
         case 6:
            message = uiLabels[30];
            break;
         case 7:
            message = uiLabels[32];
            break;
         default:
            break;
         }

         this.errorBox.setText(message);
         GameScreen.getInstance().scene.setDialog(this.errorBox);
         // State 33 lets -7 on the error box or the back command return to the menu.
         this.state = 33;
         return;
      }
   }

   // requests the URL, then exits when the platform request requires it or when forceExit is set
   public final void openUrl(String url, boolean forceExit) {
      byte exitFlag = 0;

      try {
         // platformRequest is always called first. The app then exits when forceExit is set, or when
         // platformRequest returns true, meaning the platform needs the MIDlet to close before it
         // opens the URL.
         if(MobilePoker.getInstance().platformRequest(url) || forceExit) {
            ++exitFlag;
         }

         if(exitFlag != 0) {
            MobilePoker.getInstance().destroyApp(true);
            MobilePoker.getInstance().notifyDestroyed();
         }
      } catch (Exception e) {
         // Any exception from the request or the shutdown shows uiLabels[54] in the error box,
         // reset to its single button with this controller as listener.
         this.errorBox.setText(uiLabels[54]);
         this.errorBox.leftLabel = null;
         this.errorBox.rightLabel = uiLabels[1];
         this.errorBox.listener = this;
         GameScreen.getInstance().scene.setDialog(this.errorBox);
      }
   }

   /**
    * Record layout: for each of 2 rows and 5 ranks, a score int followed by five card ints, then 2
    * by 7 statistics ints, 74 ints in all. recordResult writes the same order. A missing or
    * older-version record leaves every entry at 0.
    */
   private void loadBestScores() {
      try {
         byte[] recordData;
         if((recordData = readRecord("HIGHSCORES")) != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
            DataInputStream dis = new DataInputStream(bais);

            for(int row = 0; row < 2; ++row) {
               for(int col = 0; col < 5; ++col) {
                  this.bestScores[row][col] = dis.readInt();

                  for(int card = 0; card < 5; ++card) {
                     this.bestHands[row][col][card] = dis.readInt();
                  }
               }
            }

            for(int row = 0; row < 2; ++row) {
               for(int col = 0; col < 7; ++col) {
                  this.statistics[row][col] = dis.readInt();
               }
            }
         }

      } catch (IOException e) {
         ;
      }
   }

   public final void clearBestScores() {
      try {
         RecordStore.deleteRecordStore("HIGHSCORES");

         for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 5; ++j) {
               this.bestScores[i][j] = 0;

               for(int k = 0; k < 5; ++k) {
                  this.bestHands[i][j][k] = 0;
               }
            }
         }

         for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 7; ++j) {
               this.statistics[i][j] = 0;
            }
         }

      } catch (Exception e) {
         ;
      }
   }

   /**
    * Updates the best-hands table and the per-mode counters, then writes the whole high-score
    * record again. showdown chooses whether score is tried as a best score, online picks the table
    * row and whether counters change, won counts toward statistics column 1, and phase picks
    * one of columns 2 to 6.
    */
   public final void recordResult(boolean showdown, int score, byte[] bestCards, boolean online, boolean won, int phase) {
      int scoreRow = online?1:0;
      // The statistics row comes from playMoney: row 0 when it is set, row 1 otherwise. The
      // best-score row comes from online.
      int statsRow = this.playMoney?0:1;

      if(showdown) {
         // shift lower scores down until the insertion slot is found
         int i;
         // Insertion sort into a list of five kept in descending order. Starting at i = 5, each
         // entry lower than score moves down one slot, and the entry that drops off the end is
         // lost. Example: with scores 90 70 50 30 10 and score 60, the 10 falls off, 50 and 30
         // move down, and i stops at 2, so the list becomes 90 70 60 50 30.
         for(i = 5; i > 0 && this.bestScores[scoreRow][i - 1] < score; --i) {
            if(i < 5) {
               this.bestScores[scoreRow][i] = this.bestScores[scoreRow][i - 1];

               for(int k = 0; k < 5; ++k) {
                  this.bestHands[scoreRow][i][k] = this.bestHands[scoreRow][i - 1][k];
               }
            }
         }

         // i is still 5 only when score is no higher than every stored score, and then nothing is
         // inserted. Equal scores stay above the new one.
         if(i < 5) {
            this.bestScores[scoreRow][i] = score;

            for(int k = 0; k < 5; ++k) {
               // bestCards must hold at least five card indices. The bytes are widened with
               // their sign, so a negative value is stored as a negative card and drawCard skips
               // it.
               this.bestHands[scoreRow][i][k] = bestCards[k];
            }
         }
      }

      // Counters change only for online results. The best-score tables are updated above whatever
      // online is.
      if(online) {
         ++this.statistics[statsRow][0];
         if(won) {
            ++this.statistics[statsRow][1];
         }

         switch(phase) {
         case 2:
            ++this.statistics[statsRow][2];
            break;
         case 3:
            ++this.statistics[statsRow][3];
            break;
         case 4:
            ++this.statistics[statsRow][4];
            break;
         case 5:
            ++this.statistics[statsRow][5];
            break;
         default:
            // Any phase outside 2 to 5 counts in the last column.
            ++this.statistics[statsRow][6];
            break;
         }
      }

      // The whole record is rewritten on every call, even when neither tables nor counters
      // changed.
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);

         for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 5; ++j) {
               dos.writeInt(this.bestScores[i][j]);

               for(int k = 0; k < 5; ++k) {
                  dos.writeInt(this.bestHands[i][j][k]);
               }
            }
         }

         for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 7; ++j) {
               dos.writeInt(this.statistics[i][j]);
            }
         }

         saveRecord("HIGHSCORES", baos.toByteArray());
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Always returns a 20-slot array. Slots stay null when the record is missing, and after a
    * failed read every later slot stays null too.
    */
   public final String[] loadHandHistory() {
      String[] handHistory = new String[20];
      byte[] recordData;
      if((recordData = readRecord("HAND_HISTORY")) != null) {
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));

         for(int i = 0; i < 20; ++i) {
            try {
               handHistory[i] = dis.readUTF();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      return handHistory;
   }

   /**
    * Newest entry first: the new entry is written, then the first 19 old slots, so the twentieth
    * drops off. Empty slots are written as "-", so loadHandHistory always finds 20 strings.
    */
   public final void addHandHistory(String entry) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      String[] handHistory = this.loadHandHistory();
      if(handHistory == null) {
         handHistory = new String[20];
      }

      try {
         dos.writeUTF(entry);

         for(int i = 0; i < 19; ++i) {
            if(handHistory[i] != null) {
               dos.writeUTF(handHistory[i]);
            } else {
               dos.writeUTF("-");
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      saveRecord("HAND_HISTORY", baos.toByteArray());
   }

   /**
    * Reads 20 saved lines. With no record, or one from another version, the defaults are
    * uiLabels[34] to uiLabels[53] in order.
    */
   private void loadChatMessages() {
      byte[] recordData;
      if((recordData = readRecord("CHAT_MESSAGES")) != null) {
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));

         for(int i = 0; i < 20; ++i) {
            try {
               chatMessages[i] = new StringBuffer(dis.readUTF());
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      } else {
         chatMessages[0] = uiLabels[34];
         chatMessages[1] = uiLabels[35];
         chatMessages[2] = uiLabels[36];
         chatMessages[3] = uiLabels[37];
         chatMessages[4] = uiLabels[38];
         chatMessages[5] = uiLabels[39];
         chatMessages[6] = uiLabels[40];
         chatMessages[7] = uiLabels[41];
         chatMessages[8] = uiLabels[42];
         chatMessages[9] = uiLabels[43];
         chatMessages[10] = uiLabels[44];
         chatMessages[11] = uiLabels[45];
         chatMessages[12] = uiLabels[46];
         chatMessages[13] = uiLabels[47];
         chatMessages[14] = uiLabels[48];
         chatMessages[15] = uiLabels[49];
         chatMessages[16] = uiLabels[50];
         chatMessages[17] = uiLabels[51];
         chatMessages[18] = uiLabels[52];
         chatMessages[19] = uiLabels[53];
      }
   }

   /**
    * Always writes 20 strings, with null lines as empty strings, so loadChatMessages reads the
    * same count back.
    */
   public final void saveChatMessages() {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         for(int i = 0; i < 20; ++i) {
            if(chatMessages[i] != null) {
               dos.writeUTF(chatMessages[i].toString());
            } else {
               dos.writeUTF("");
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      saveRecord("CHAT_MESSAGES", baos.toByteArray());
   }

   /**
    * cardIndex runs from 0 to 51, with rank = index % 13 and suit = index / 13. It draws the card
    * frame (frame 1 if flipped), then a rank image and a suit pip from the sprite. With
    * cardFlags[1] set, each suit has its own rank row and pip 52 + suit. Otherwise suits 0 and 3
    * share row 39 and suits 1 and 2 share row 26. Index 27 is suit 2 rank 1, giving frame 27 and
    * pip 54 either way.
    */
   public final void drawCard(ImageStrip backSheet, Sprite outlineSprite, int cardIndex, boolean flipped, int x, int y, Graphics g) {
      // A negative index draws nothing, not even the card frame.
      if (cardIndex < 0) return;
      boolean useFaces = cardFlags[1];
      if (flipped) {
         backSheet.currentFrame = 1;
      } else {
         backSheet.currentFrame = 0;
      }
      backSheet.draw(x, y, g);
      int rank = cardIndex % 13;
      int suit = cardIndex / 13;
      int innerFrame = cardIndex;
      int pipFrame = 52 + suit;
      if (!useFaces) {
         switch (suit) {
         case 0:
            innerFrame = 39 + rank;
            pipFrame = 56;
            break;
         case 1:
            innerFrame = 26 + rank;
            pipFrame = 57;
            break;
         case 2:
            innerFrame = 26 + rank;
            pipFrame = 54;
            break;
         case 3:
            innerFrame = 39 + rank;
            pipFrame = 55;
            break;
         default:
            break;
         }
      } else {
         switch (suit) {
         case 0:
            innerFrame = rank;
            pipFrame = 52;
            break;
         case 1:
            innerFrame = 13 + rank;
            pipFrame = 53;
            break;
         case 2:
            innerFrame = 26 + rank;
            pipFrame = 54;
            break;
         case 3:
            innerFrame = 39 + rank;
            pipFrame = 55;
            break;
         default:
            break;
         }
      }
      outlineSprite.setFrame(innerFrame);
      // Flipped moves both images one pixel right.
      if (flipped) {
         outlineSprite.setRefPixelPosition(x + 2, y + 1);
      } else {
         outlineSprite.setRefPixelPosition(x + 1, y + 1);
      }
      outlineSprite.paint(g);
      outlineSprite.setFrame(pipFrame);
      outlineSprite.setRefPixelPosition(x + (flipped ? 1 : 0) + 5, y + 7);
      outlineSprite.paint(g);
   }

   /**
    * Four slots, one best finishing place each, where 0 means no result yet. A stored 3 and a new
    * 1 give 1, and a stored 0 always takes the new place. incomingSlot has to be 0 to 3.
    */
   public static final void recordTournamentPlace(int finishPos, int incomingSlot) {
      byte[] recordData = readRecord("TOURNAMENTSTATS");
      byte[] slotData = new byte[4];
      if(recordData != null) {
         try {
            ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
            DataInputStream dis = new DataInputStream(bais);

            for(int i = 0; i < 4; ++i) {
               slotData[i] = dis.readByte();
            }

            dis.close();
            bais.close();
         } catch (IOException e) {
            ;
         }
      } else {
         for(int k = 0; k < 4; ++k) {
            slotData[k] = 0;
         }
      }

      // keep the best (lowest non-zero) finishing position per slot
      if(slotData[incomingSlot] > finishPos || slotData[incomingSlot] == 0) {
         slotData[incomingSlot] = (byte)finishPos;
      }

      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);

         for(int k = 0; k < 4; ++k) {
            dos.write(slotData[k]);
         }

         saveRecord("TOURNAMENTSTATS", baos.toByteArray());
         baos.close();
         dos.close();
      } catch (IOException e) {
         ;
      }

   }

   // records are stored prefixed with the application version tag
   public static final void saveRecord(String storeName, byte[] data) {
      try {
         RecordStore.deleteRecordStore(storeName);
      } catch (RecordStoreNotFoundException e) {
         ;
      } catch (RecordStoreException e) {
         return;
      }

      RecordStore store = null;

      try {
         String version = getVersionTag().toString();
         ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length + version.length());
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeUTF(version);
         dos.write(data);
         data = baos.toByteArray();
         store = RecordStore.openRecordStore(storeName, true);
         store.addRecord(data, 0, data.length);
      } catch (Exception e) {
         ;
      } finally {
         if(store != null) {
            closeStore(store);
         }

      }

   }

   /**
    * Each open of a store needs its own close, so it closes repeatedly until the store reports it
    * is not open, however many opens are pending.
    */
   private static void closeStore(RecordStore store) {
      try {
         while(true) {
            store.closeRecordStore();
         }
      } catch (RecordStoreNotOpenException e) {
         ;
      } catch (RecordStoreException e) {
         ;
      }
   }

   // returns null when the record is missing or was written by another application version
   public static final byte[] readRecord(String storeName) {
      RecordStore store = null;
      RecordEnumeration records = null;

      try {
         store = RecordStore.openRecordStore(storeName, false);
         records = store.enumerateRecords(null, null, false);
         byte[] raw = records.nextRecord();
         ByteArrayInputStream bais = new ByteArrayInputStream(raw);
         DataInputStream dis = new DataInputStream(bais);
         String version = dis.readUTF();
         // For a ByteArrayInputStream, available is exactly the bytes left after the tag.
         byte[] data = new byte[dis.available()];
         if(!version.equals(getVersionTag().toString())) {
            return null;
         }

         dis.read(data);
         return data;
      } catch (RecordStoreNotFoundException e) {
         return null;
      } catch (Exception e) {
         return null;
      } finally {
         if(store != null) {
            closeStore(store);
         }

         if(records != null) {
            records.destroy();
         }

      }

   }

   /**
    * The three asset loaders share one pattern: open through openResource, turn an IOException
    * into a RuntimeException naming the path, and close the stream either way.
    */
   public static final ImageStrip loadGfx(String path) {
      InputStream stream = null;

      try {
         stream = openResource(path);
         return new ImageStrip(new DataInputStream(stream));
      } catch (IOException e) {
         throw new RuntimeException(new StringBuffer().append("loadGFX(): ").append(path).toString());
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
               ;
            }
         }

      }
   }

   public static final Image loadImage(String path) {
      InputStream stream = null;

      try {
         stream = openResource(path);
         return Image.createImage(stream);
      } catch (IOException e) {
         throw new RuntimeException(new StringBuffer().append("loadImage(): ").append(path).toString());
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
               ;
            }
         }

      }
   }

   public static final BitmapFont loadFont(String path, ImageStrip imgStrip, int imageIndex) {
      InputStream stream = null;

      try {
         stream = openResource(path);
         return new BitmapFont(stream, imgStrip, imageIndex);
      } catch (IOException e) {
         throw new RuntimeException(new StringBuffer().append("loadFont(): ").append(path).toString());
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
               ;
            }
         }

      }
   }

   // text file: count, then per entry a length and that many chars; "\n" escapes become newlines
   public static final StringBuffer[] loadTexts(String path) {
      InputStream stream = null;

      try {
         stream = openResource(path);
         DataInputStream dis = new DataInputStream(stream);
         short count = dis.readShort();
         StringBuffer[] texts = new StringBuffer[count];

         for(int i = 0; i < count; ++i) {
            short length = dis.readShort();
            texts[i] = new StringBuffer(length);

            for(int j = 0; j < length; ++j) {
               char ch;
               // A backslash that is not the last char forms a two-char escape counted against
               // length. The stored chars a, \, n, b with length 4 give "a", a newline, then "b".
               // Any other escaped char is kept without its backslash, and a trailing backslash
               // stays as it is.
               if((ch = dis.readChar()) == '\\' && j < length - 1) {
                  char escaped = dis.readChar();
                  ++j;
                  if(escaped == 'n') {
                     texts[i].append('\n');
                  } else {
                     texts[i].append(escaped);
                  }
               } else {
                  texts[i].append(ch);
               }
            }
         }

         return texts;
      } catch (IOException e) {
         throw new RuntimeException(new StringBuffer().append("loadTexts(): ").append(path).toString());
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
               ;
            }
         }

      }
   }

   // loose resource first, otherwise from the packed resource archive
   private static InputStream openResource(String path) {
      InputStream looseStream = null;
      InputStream pakStream = null;

      try {
         // Looks the path up from the jar root through the class of instance, so it only works
         // once getInstance has completed.
         if((looseStream = instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString())) != null) {
            return looseStream;
         }

         pakStream = instance.getClass().getResourceAsStream("/res.pak");
         // Looks the same path up inside res.pak. An IOException from that lookup becomes a
         // RuntimeException naming the path.
         return new ResourceStream(pakStream, path);
      } catch (IOException e) {
         throw new RuntimeException(new StringBuffer().append("getResource(): ").append(path).toString());
      }
   }
}
