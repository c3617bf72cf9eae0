/*
 * Draws a ten-seat card table and its text screens onto an MIDP Graphics, and advances the
 * animations that drive the drawing. The wide backdrop, seats, names, cards and board are drawn
 * into a cached offscreen image only when needsRedraw is set. paint then blits that image and
 * overlays chips, pot, popups, the selection and the scrolling message. update is called once per
 * frame and moves scroll, marker, chip slides, message and popup timers forward. setResources and
 * buildChipTables must run before painting, PokerGameScreen.largeFont must be set before construction,
 * and setGameState must be called before update, paint or handleKey, since all of them read
 * gameState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//game table interface
public final class NumberRenderer {

	/**
	 * Static layer cache, as wide as the backdrop and 171 px tall, so the table screen can scroll
	 * it by currentScroll without redrawing.
	 */
	private static Image offscreen;
	private static Image backdrop;
	/**
	 * These statics are shared by every instance and are set only through setResources;
	 * releaseResources nulls them, so nothing may be drawn after that until setResources runs
	 * again.
	 */
	private static ImageStrip spriteSheet;
	private static StringBuffer[] labels;
	private static Sprite cardFaceSprite;
	private static ImageStrip playerSprites;
	private static ImageStrip highlightSprites;
	private static BitmapFont normalFont;
	private static BitmapFont activeFont;
	private static BitmapFont selectedFont;

	private Graphics graphics;
	private GameCanvas controller;

	/**
	 * 0 is animation, 1 is seat selection with a blinking cursor, and 2 is after a selection has
	 * been confirmed in handleKey.
	 */
	public int phase;
	private GameState gameState;
	/**
	 * Set by setScreen, resetTiming, invalidate and by drawNames during a flash; paint clears it
	 * and rebuilds the offscreen layer.
	 */
	private boolean needsRedraw;
	/**
	 * Gates the ticker overlay in paint; setScreen, addMessage and scrollMessage set it.
	 */
	private boolean messageChanged;
	/**
	 * 0 is the scrolling table, 1 the compact header layout, 2 the log and 3 the info text; each
	 * method switches its coordinate tables on this value.
	 */
	public int screenId;
	private int previousScreen;
	private long lastTime;

	/**
	 * Selection blink state, toggled in drawSelection at most every 250 ms; blinkTime holds the
	 * last toggle.
	 */
	private boolean blinkOn;
	private long blinkTime;

	//player
	private long[] betShowTimes = new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Time of the last startFlash per seat; drawNames alternates a label and winAmounts under
	 * the name for 6000 ms after it.
	 */
	private long[] flashStartTimes = new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Win amount shown during the flash on the odd seconds.
	 */
	private int[] winAmounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Chip values; a denomination's index plus 0x10 is the sprite frame used for it in
	 * drawCoinStack and drawCountIcons.
	 */
	private static final int[] denominations = new int[]{1, 5, 25, 100, 500, 2500, 10000, 50000};
	/**
	 * Per-seat positions, indexed by seat 0 to 9, where drawHeader stamps frame 31 on the compact
	 * layout.
	 */
	public static final int[] headerX = new int[]{1, 11, 56, 94, 144, 157, 137, 95, 58, 19};
	public static final int[] headerY = new int[]{71, 37, 24, 24, 35, 71, 118, 124, 124, 117};
	/**
	 * Nonzero only while a horizontal key is held on the table screen; updateScroll adds it to
	 * targetScroll each frame.
	 */
	private int scrollStep;
	/**
	 * Pixel offset of the backdrop; it approaches targetScroll by 10 px per update and stays
	 * within 0 and backdrop width minus 176.
	 */
	private int currentScroll;
	private int targetScroll;
	/**
	 * When true, setScrollTarget jumps currentScroll straight to the target instead of easing.
	 */
	private boolean snapScroll;
	/**
	 * Lets updateScroll follow the active seat; cleared by manual scrolling and restored by
	 * setGameState, beginSlideBackward or setAutoScroll.
	 */
	private boolean autoScroll;

	/**
	 * Marker destinations per seat: markerTargetX and Y are the x and y on the table screen, while
	 * the Header pair is used as the x and y on the header screen by drawIndicator.
	 */
	private static final int[] markerTargetX = new int[]{61, 77, 95, 169, 175, 190, 176, 157, 108, 66};
	private static final int[] markerTargetY = new int[]{78, 63, 58, 58, 63, 90, 107, 110, 110, 100};
	private static final int[] markerTargetHeaderX = new int[]{30, 42, 63, 101, 130, 137, 124, 101, 63, 39};
	private static final int[] markerTargetHeaderY = new int[]{88, 60, 59, 59, 60, 74, 99, 101, 101, 97};
	/**
	 * -1 means the marker has not been placed yet, so updateMarker snaps instead of easing.
	 */
	private int markerX = -1;
	private int markerY = -1;
	private int markerHeaderX = -1;
	private int markerHeaderY = -1;

	//message
	private StringBuffer message = new StringBuffer();
	/**
	 * Ticker x position; 176 is the right edge, so new text starts just off screen.
	 */
	private int messageX = 176;

	/**
	 * Start points of each seat's chip slide on the table screen; buildChipTables interpolates
	 * them toward the pot at 73, 87.
	 */
	private static final int[] originX = new int[]{48, 73, 95, 139, 176, 201, 177, 157, 109, 55};
	private static final int[] originY = new int[]{78, 54, 50, 50, 54, 95, 119, 122, 122, 106};
	/**
	 * Same starting points for the header screen, interpolated toward 39, 76.
	 */
	private static final int[] originHeaderX = new int[]{30, 42, 73, 111, 138, 138, 132, 111, 73, 43};
	private static final int[] originHeaderY = new int[]{71, 53, 52, 52, 63, 82, 97, 111, 111, 106};
	/**
	 * Interpolated chip positions indexed [seat][frame], with frames 0 to 6; built once by
	 * buildChipTables.
	 */
	private static int[][] chipX;
	private static int[][] chipY;
	private static int[][] chipHeaderX;
	private static int[][] chipHeaderY;
	/**
	 * Current slide frame from 0 to 6; slideDirection is 1 while collecting, -1 while paying out
	 * and 0 when idle.
	 */
	private int slideFrame;
	private int slideDirection;
	private int[] slotStates = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	//players
	public static final int[] playerX = new int[]{3, 35, 89, 135, 183, 209, 184, 133, 86, 28};
	/**
	 * Player sprite positions on the wide table image; drawSelection subtracts currentScroll when it
	 * redraws them over the blit.
	 */
	public static final int[] playerY = new int[]{63, 13, 1, 5, 14, 65, 123, 135, 131, 111};
	public static final int[] highlightX = new int[]{3, 35, 89, 135, 183, 209, 184, 133, 86, 28};
	public static final int[] highlightY = new int[]{63, 13, 1, 5, 14, 65, 123, 135, 131, 111};
	/**
	 * Name and stack text positions on the table screen; the Alt arrays give the header-screen
	 * equivalents.
	 */
	private static final int[] nameX = new int[]{3, 26, 87, 135, 197, 215, 206, 138, 88, 17};
	private static final int[] nameY = new int[]{54, 6, 1, 1, 5, 56, 150, 155, 155, 145};
	public static final int[] iconX = new int[]{4, 14, 59, 97, 147, 160, 140, 98, 61, 22};
	public static final int[] iconY = new int[]{74, 40, 27, 27, 38, 74, 121, 127, 127, 120};
	private static final int[] nameAltX = new int[]{0, 1, 41, 86, 131, 138, 133, 91, 45, 2};
	private static final int[] nameAltY = new int[]{98, 17, 1, 6, 13, 89, 152, 145, 153, 139};

	/**
	 * Face-down card positions; the faceUp arrays place face-up cards through PokerGameScreen.drawCard.
	 */
	private static final int[] slotX = new int[]{48, 61, 106, 150, 186, 197, 187, 141, 92, 66};
	private static final int[] slotY = new int[]{87, 61, 51, 51, 62, 77, 104, 115, 114, 110};
	private static final int[] faceUpX = new int[]{8, 40, 94, 140, 188, 219, 194, 143, 96, 38};
	private static final int[] faceUpY = new int[]{73, 23, 17, 18, 24, 90, 126, 131, 131, 116};
	private static final int[] slotAltX = new int[]{22, 30, 61, 99, 135, 145, 132, 99, 61, 31};
	private static final int[] slotAltY = new int[]{75, 54, 46, 46, 50, 75, 105, 109, 109, 104};
	private static final int[] faceUpAltX = new int[]{0, 4, 52, 91, 139, 148, 132, 91, 52, 14};
	private static final int[] faceUpAltY = new int[]{76, 34, 22, 22, 29, 67, 120, 123, 123, 116};

	/**
	 * Popup bubble positions on the table screen, shifted by currentScroll in drawPopups.
	 */
	private static final int[] popupX = new int[]{2, 35, 90, 138, 200, 230, 211, 141, 91, 31};
	private static final int[] popupY = new int[]{52, 3, 0, 0, 2, 59, 114, 127, 124, 112};
	/**
	 * -1 means no popup for that seat; any other value selects sprite frame 10 plus the value.
	 */
	private int[] popupValues;
	private long[] popupElapsed;

	/**
	 * Fixed capacity of 32 wrapped lines; older lines are shifted out once full.
	 */
	private StringBuffer[] logLines;
	private int logCount;
	private int logPageSize;
	private long logScrollTime;
	private int logScrollDir;
	/**
	 * Index of the first visible line; logMaxTop is the largest index that still fills a page.
	 */
	private int logTop;
	private int logMaxTop;
	/**
	 * Makes the first step of a key press happen on the next update without waiting 200 ms.
	 */
	private boolean logScrollPending;
	/**
	 * Info screen state, kept separately but handled exactly like the log.
	 */
	private StringBuffer[] infoLines;
	private int infoCount;
	private int infoPageSize;
	private long infoScrollTime;
	private int infoScrollDir;
	private int infoTop;
	private int infoMaxTop;
	private boolean infoScrollPending;

	/**
	 * Covers every int digit place up to 10^9 for drawNumber.
	 */
	private static final int[] powersOfTen = new int[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};

	/**
	 * The offscreen buffer is created here at the backdrop's width, so a backdrop change needs
	 * another call.
	 */
	public static final void setResources(Image backdropImage, ImageStrip spriteSheetAtlas, StringBuffer[] labelText, Sprite cardFaces, ImageStrip players, ImageStrip highlights, BitmapFont normal, BitmapFont active, BitmapFont selected) {
		offscreen = Image.createImage(backdropImage.getWidth(), 171);
		backdrop = backdropImage;
		spriteSheet = spriteSheetAtlas;
		labels = labelText;
		playerSprites = players;
		highlightSprites = highlights;
		cardFaceSprite = cardFaces;
		normalFont = normal;
		activeFont = active;
		selectedFont = selected;
	}

	/**
	 * Drops the shared references; any instance painting afterwards would dereference null.
	 */
	public static final void releaseResources() {
		offscreen = null;
		backdrop = null;
		spriteSheet = null;
		labels = null;
		playerSprites = null;
		highlightSprites = null;
		cardFaceSprite = null;
		normalFont = null;
		activeFont = null;
		selectedFont = null;
	}

	/**
	 * Starts on the table screen; initLog and initInfo read PokerGameScreen.largeFont to size their
	 * pages.
	 */
	public NumberRenderer(GameCanvas controller, Graphics g) {
		this.controller = controller;
		screenId = 0; //TABLE_SCREEN;
		previousScreen = screenId;
		graphics = g;

		initArrays();
		initLog();
		initInfo();
	}

	/**
	 * A pending seat forces animation; otherwise input is taken only once step has not passed
	 * inputStep.
	 */
	public final void setGameState(GameState gameState) {
		this.gameState = gameState;
		if (this.gameState.mySeat != -1) {
			phase = 0; //PHASE_ANIM;
		}
		else if (this.gameState.minBuyIn <= this.gameState.bankroll) {
			phase = 1; //PHASE_INPUT;
		}
		else {
			phase = 0; //PHASE_ANIM;
		}

		// PokerGameScreen.cardFlags[7] false means scrolling jumps rather than eases.
		snapScroll = PokerGameScreen.cardFlags[7] == false;
		autoScroll = true;
	}

	/**
	 * Repeat calls for the current screen are ignored, so previousScreen always holds a different
	 * screen.
	 */
	public final void setScreen(int screen) {
		if ((screen == screenId)) {
			return;
		}
		previousScreen = screenId;
		screenId = screen;
		needsRedraw = true;
		messageChanged = true;
	}

	/**
	 * Unlike setScreen, this does not set needsRedraw, so the cached layer stays as it was.
	 */
	public final void restorePreviousScreen() {
		screenId = previousScreen;
	}

	/**
	 * Restarting lastTime keeps the first elapsed value after a pause from becoming a large jump
	 * in the ticker and timers.
	 */
	public final void resetTiming() {
		needsRedraw = true;
		lastTime = System.currentTimeMillis();
	}

	public final void update() {
		long now = System.currentTimeMillis();
		// Clamped to at least 1 ms so time-based steps always move forward.
		long elapsed = Math.max(1, now - lastTime);
		lastTime = now;

		// Scroll, marker and slide advance a fixed amount per call, so their speed follows the
		// frame rate; the message and timers scale by elapsed ms.
		updateScroll();
		updateMarker();
		advanceSlide();
		if (PokerGameScreen.cardFlags[2]) {
			scrollMessage(elapsed);
		}

		updatePopupTimers(elapsed);
		updateLogScroll(elapsed);
		updateInfoScroll(elapsed);
	}

	/**
	 * Shows the seat's bet amount in paint for 4000 ms.
	 */
	public final void showBet(int index) {
		betShowTimes[index] = System.currentTimeMillis();
	}

	public final void startFlash(int index) {
		flashStartTimes[index] = System.currentTimeMillis();
	}

	public final void setWinAmount(int index, int value) {
		winAmounts[index] = value;
	}

	public final void invalidate() {
		needsRedraw = true;
	}

	/**
	 * Must follow update each frame; if needsRedraw is set, the static layer is rebuilt before the
	 * overlays are composed.
	 */
	public final void paint() {
		if (needsRedraw) {
			needsRedraw = false;
			renderStaticLayer();
		}

		// The caller's clip is saved and restored at the end, so clipping to the 176 by 171 view
		// affects only this paint.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(0, 0, 176, 171);

		switch (screenId) {
			// The compact layout is not scrolled, so the offscreen image is blitted at 0, 0.
			case 1: //HEADER_SCREEN
				graphics.setColor(0x3366);
				graphics.fillRect(0, 0, 176, 171);
				graphics.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawIndicator(graphics);
				// During a payout slide each seat's winnings move from the pot along the slide
				// table; otherwise the pot sits at the centre.
				if (slideDirection == -1) {
					for (int i = 0; i < 10; ++i) {
						if (gameState.getPendingScore(i) > 0) {
							drawChipsWithLabel(gameState.getPendingScore(i), chipHeaderX[i][slideFrame], chipHeaderY[i][slideFrame], false, graphics);
						}
					}
				}
				else if (gameState.getNetTotal() > 0) {
					drawChipsWithLabel(gameState.getNetTotal(), 39, 76, true, graphics);
				}

				for (int i = 0; i < 10; ++i) {
					// Either real chip stacks or count icons are drawn at the frame position of
					// the current slide.
					if (gameState.isClassicMode()) {
						drawCoinStack(chipHeaderX[i][slideFrame], chipHeaderY[i][slideFrame], 5, gameState.getSlotValue(i), graphics);
					}
					else {
						drawCountIcons(chipHeaderX[i][slideFrame], chipHeaderY[i][slideFrame], 5, i, graphics);
					}
				}

				drawPopups(graphics);
				for (int i = 0; i < 10; ++i) {
					// The amount is shown only while the 4000 ms window is open, the bet is
					// positive, and it meets the call amount or the seat has no stack left.
					if (((betShowTimes[i] + 4000) > System.currentTimeMillis()) && (gameState.getSlotValue(i) > 0) && ((gameState.getSlotValue(i) >= gameState.getTopValue()) || (gameState.getStack(i) == 0))) {
						// Seats 6 to 9 get the label 13 px lower.
						int offsetY = i > 5 ? 13 : 0;
						drawNumber(gameState.getSlotValue(i), true, chipHeaderX[i][0], chipHeaderY[i][0] + offsetY, selectedFont, graphics);
					}
				}
				// The selection is drawn last so it sits above chips and popups.
				if (phase == 1 || phase == 2) {
					drawSelection(1, graphics);
				}
				break;

			case 0: //TABLE_SCREEN
				graphics.setColor(0x3366);
				graphics.fillRect(0, 0, 176, 171);
				// Negative x shifts the wide static layer left; the anchor puts it at the top-left.
				graphics.drawImage(offscreen, -currentScroll, 0, Graphics.TOP | Graphics.LEFT);
				drawIndicator(graphics);
				if (slideDirection == -1) {
					for (int i = 0; i < 10; ++i) {
						if (gameState.getPendingScore(i) > 0) {
							drawChipsWithLabel(gameState.getPendingScore(i), chipX[i][slideFrame] - currentScroll, chipY[i][slideFrame], false, graphics);
						}
					}
				}
				else if (gameState.getNetTotal() > 0) {
					drawChipsWithLabel(gameState.getNetTotal(), 73 - currentScroll, 87, true, graphics);
				}

				for (int i = 0; i < 10; ++i) {
					if (gameState.isClassicMode()) {
						drawCoinStack(chipX[i][slideFrame] - currentScroll, chipY[i][slideFrame], 6, gameState.getSlotValue(i), graphics);
					}
					else {
						drawCountIcons(chipX[i][slideFrame] - currentScroll, chipY[i][slideFrame], 6, i, graphics);
					}
				}

				drawPopups(graphics);
				for (int i = 0; i < 10; ++i) {
					if (((betShowTimes[i] + 4000) > System.currentTimeMillis()) && (gameState.getSlotValue(i) > 0) && ((gameState.getSlotValue(i) >= gameState.getTopValue()) || (gameState.getStack(i) == 0))) {
						drawNumber(gameState.getSlotValue(i), true, slotX[i] - currentScroll, slotY[i], selectedFont, graphics);
					}
				}
				if (phase == 1 || phase == 2) {
					drawSelection(0, graphics);
				}
				break;

			case 2: //LOG_SCREEN
				drawLog(graphics);
				break;

			case 3: //INFO_SCREEN
				drawInfo(graphics);
				break;

		}

		// The ticker is drawn over the table screens only, never over the log or info text.
		if (PokerGameScreen.cardFlags[2]) {
			if (messageChanged) {
				if (screenId != 2) { //LOG_SCREEN
					if (screenId != 3) { //INFO_SCREEN
						drawMessage(graphics);
					}
				}
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Returns true when the key was consumed. During input the arrows move the seat selection and
	 * confirm keys commit it; otherwise keys go to the active screen.
	 */
	public final boolean handleKey(int key) {
		// Input is refused while the log is open, while gameState reports busy, or while a seat is
		// pending.
		if (phase == 1 && screenId != 2 && !gameState.isFull() && gameState.mySeat < 0) {
			switch (key) {
				case -1:
					if (gameState.moveUp()) {
						// Forcing the blink on makes the new selection visible at once.
						blinkOn = true;
					}
					return true;

				case -2:
					if (gameState.moveDown()) {
						blinkOn = true;
					}
					return true;

				case -3:
					if (gameState.moveLeftHalf()) {
						blinkOn = true;
					}
					return true;

				case -4:
					if (gameState.moveRightHalf()) {
						blinkOn = true;
					}
					return true;

				case -5:
				case -6:
					// The selected seat is read before the phase change and passed to the
					// controller.
					int seat = gameState.selectedSlot;
					phase = 2;
					controller.showActionPhase(0);
					controller.showChipsAt(seat);
					return true;

				default:
					return false;
			}
		}
		// The header screen has no key handling here, so keys there return false.
		switch (screenId) {
			case 0: //TABLE_SCREEN
				return handleScrollKey(key);
			case 2: //LOG_SCREEN
				return handleLogKey(key);
			case 3: //INFO_SCREEN
				return handleInfoKey(key);
		}

		return false;
	}

	/**
	 * Ignored while a scroll key is held, so releasing the key leaves the manual position in
	 * place.
	 */
	public final void setAutoScroll(boolean enabled) {
		if (scrollStep == 0) {
			autoScroll = enabled;
		}
	}

	/**
	 * Holding left or right scrolls by 10 px per update and turns off following the active seat.
	 */
	private boolean handleScrollKey(int key) {
		switch (key) {
			case -3:
				scrollStep = -10;
				autoScroll = false;
				return true;

			case -4:
				scrollStep = 10;
				autoScroll = false;
				return true;
		}
		return false;
	}

	/**
	 * Releasing any key on a table screen stops manual scrolling; on text screens only the
	 * vertical keys stop scrolling.
	 */
	public final void handleKeyRelease(int key) {
		switch (screenId) {
			case 2: //LOG_SCREEN
				releaseLogKey(key);
				break;
			case 3: //INFO_SCREEN
				releaseInfoKey(key);
				break;
			default:
				if (scrollStep != 0) {
					scrollStep = 0;
				}
				break;
		}
	}

	/**
	 * Only screens 0 and 1 have a static layer; the text screens draw everything in paint.
	 */
	private void renderStaticLayer() {
		Graphics graphics = offscreen.getGraphics();
		switch (screenId) {
			case 0: //TABLE_SCREEN
				graphics.setColor(0x240505);
				graphics.fillRect(0, 0, backdrop.getWidth(), 171);
				graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawPlayers(graphics);
				drawHoleCards(graphics);
				drawNames(graphics);
				drawBoard(graphics);
				break;
			case 1: //HEADER_SCREEN
				drawHeader(graphics);
				drawIcons(graphics);
				drawHoleCards(graphics);
				drawNames(graphics);
				drawBoard(graphics);
				break;
		}
	}

	/**
	 * Builds the header background: seat markers, then a bar of a left cap, an 83 px filled middle
	 * with white top and bottom lines, and a right cap.
	 */
	private void drawHeader(Graphics graphics) {
		graphics.setColor(0x3366);
		graphics.fillRect(0, 0, 176, 176);
		spriteSheet.currentFrame = 31;
		for (int i = 0; i < 10; i++) {
			spriteSheet.draw(headerX[i], headerY[i], graphics);
		}

		spriteSheet.currentFrame = 29;
		spriteSheet.draw(20, 44, graphics);
		// The middle starts where the left cap ends, and the right cap is drawn where the middle
		// ends.
		int left = 20 + spriteSheet.getFrameWidth();
		int right = left + 83;
		int bottom = 44 + spriteSheet.getFrameHeight();

		graphics.fillRect(left, 44, 83, spriteSheet.getFrameHeight());
		graphics.setColor(0xffffff);
		graphics.drawLine(left, 44, right - 1, 44);
		graphics.drawLine(left, bottom - 1, right - 1, bottom - 1);
		spriteSheet.currentFrame = 30;
		spriteSheet.draw(right, 44, graphics);
	}

	/**
	 * No effect while a scroll key is held, so automatic following never overrides a manual
	 * scroll.
	 */
	private void setScrollTarget(int target) {
		if (scrollStep == 0) {
			targetScroll = target;
			if (snapScroll) {
				currentScroll = target;
			}
		}
	}

	private void updateScroll() {
		// How far the backdrop can scroll; the view is 176 px wide.
		int maxScroll = backdrop.getWidth() - 176;
		if (scrollStep != 0) {
			targetScroll += scrollStep;
			targetScroll = Math.max(0, targetScroll);
			targetScroll = Math.min(maxScroll, targetScroll);
		} else if (autoScroll) {
			// The followed seat is the seat acting in animation or the selected seat in input,
			// falling back to the pending seat when negative.
			int wanted = 0;
			if (phase == 0) {
				wanted = gameState.findNextSlot();
			} else if (phase == 1) {
				wanted = gameState.selectedSlot;
			}
			if (wanted < 0) {
				wanted = gameState.mySeat;
			}
			// During a payout the view follows seat 0, which scrolls to the left end.
			if (slideDirection == -1) {
				wanted = 0;
			}
			// seats 4..6 sit on the right part of the wide backdrop
			if ((wanted >= 4) && (wanted <= 6)) {
				setScrollTarget(maxScroll);
			} else if ((wanted < 2) || (wanted > 8)) {
				// Seats 0, 1 and 9 need the left end; seats 2, 3, 7 and 8 leave the target
				// unchanged, since either end shows them.
				setScrollTarget(0);
			}

		}

		// Eases 10 px per update. For example, going from 0 to 35 passes through 10, 20 and 30,
		// then snaps to 35 because the remaining 5 is under 10.
		int delta = targetScroll - currentScroll;
		if (Math.abs(delta) < 10) {
			currentScroll = targetScroll;
		} else if (delta < 0) {
			currentScroll -= 10;
		} else if (delta > 0) {
			currentScroll += 10;
		}

		// Clamping again guards against a target set by snapScroll beyond the range.
		currentScroll = Math.max(0, currentScroll);
		currentScroll = Math.min(maxScroll, currentScroll);
	}

	/**
	 * Moves the marker toward the dealer seat; with no dealer seat, the last position is
	 * kept.
	 */
	private void updateMarker() {
		int slot;
		if ((slot = gameState.dealerSeat) == -1) {
			return;
		}

		int x = markerTargetX[slot];
		int y = markerTargetY[slot];
		int hx = markerTargetHeaderX[slot];
		int hy = markerTargetHeaderY[slot];

		// Each coordinate eases 6 px per update independently, snapping when within 6.
		if ((markerX != -1) && (markerY != -1) && (markerHeaderX != -1) && (markerHeaderY != -1)) {
			int dx = x - markerX;
			int dy = y - markerY;
			int dhx = hx - markerHeaderX;
			int dhy = hy - markerHeaderY;
			if (Math.abs(dx) < 6) {
				markerX = x;
			} else if (dx < 0) {
				markerX -= 6;
			} else {
				markerX += 6;
			}

			if (Math.abs(dy) < 6) {
				markerY = y;
			} else if (dy < 0) {
				markerY -= 6;
			} else {
				markerY += 6;
			}

			if (Math.abs(dhx) < 6) {
				markerHeaderX = hx;
			} else if (dhx < 0) {
				markerHeaderX -= 6;
			} else {
				markerHeaderX += 6;
			}

			if (Math.abs(dhy) < 6) {
				markerHeaderY = hy;
				return;
			}
			if (dhy < 0) {
				markerHeaderY -= 6;
			} else {
				markerHeaderY += 6;
			}

			return;
		}

		// On first placement the marker appears directly at its target.
		markerX = x;
		markerY = y;
		markerHeaderX = hx;
		markerHeaderY = hy;
	}

	/**
	 * On the header screen the header pair gives an unscrolled position with a different
	 * frame.
	 */
	private void drawIndicator(Graphics graphics) {
		int x = markerX - currentScroll;
		int y = markerY;
		spriteSheet.currentFrame = 7;
		if (screenId == 1) {
			x = markerHeaderX;
			y = markerHeaderY;
			spriteSheet.currentFrame = 8;
		}
		// Nothing is drawn before the marker is placed, since the unplaced value is -1.
		if (y > 0) {
			spriteSheet.draw(x, y, graphics);
		}
	}

	/**
	 * The ticker band sits one line below y 76 and spans the full width, with a white frame drawn
	 * 1 px beyond each side.
	 */
	private void drawMessage(Graphics graphics) {
		if (message.length() > 0) {
			BitmapFont font = PokerGameScreen.largeFont;

			graphics.setColor(0x3366);
			graphics.fillRect(0, (76 + font.getLineHeight()) + 2, 176, font.lineHeight + 2);
			graphics.setColor(0xffffff);
			graphics.drawRect(-1, (76 + font.getLineHeight()) + 2, 178, font.lineHeight + 1);
			font.drawText(message, false, messageX, (76 + font.getLineHeight()) + 3, Graphics.TOP | Graphics.LEFT, graphics);
		}
	}

	/**
	 * Only when the ticker option is on. If text is still scrolling, spaces are appended until its
	 * end is past the right edge, so the new text follows with a " *** " separator instead of
	 * appearing mid-screen.
	 */
	public final void addMessage(StringBuffer message) {
		if (PokerGameScreen.cardFlags[2]) {
			if (this.message.length() > 0) {
				while ((messageX + PokerGameScreen.largeFont.measureWidth(this.message, false)) < 176) {
					this.message.append(' ');
				}

				this.message.append(" *** ");
			}

			this.message.append(message);
			messageChanged = true;
		}
	}

	/**
	 * Moves 80 px per second: 50 ms elapsed gives 4 px. Once the whole text has left the left
	 * edge, the ticker resets to x 176 and empties.
	 */
	private void scrollMessage(long elapsed) {
		if (message.length() > 0) {
			messageChanged = true;
			messageX = (int) (messageX - (elapsed * 80L) / 1000L);
			if (messageX <= -(PokerGameScreen.largeFont.measureWidth(message, false))) {
				messageX = 176;
				message.setLength(0);
			}
		}
	}

	public final boolean isSliding() {
		if (slideDirection != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Must run before the first paint of screens 0 or 1.
	 */
	public static final void buildChipTables() {
		chipX = new int[10][7];
		chipY = new int[10][7];
		chipHeaderX = new int[10][7];
		chipHeaderY = new int[10][7];
		for (int i = 0; i < 10; ++i) {
			// Per-frame step in thousandths of a pixel over seven steps. Seat 0 on the table: (73
			// - 48) * 1000 / 7 = 3571.
			int dx = ((73 - originX[i]) * 1000) / 7;
			int dy = ((87 - originY[i]) * 1000) / 7;
			int dxHeader = ((39 - originHeaderX[i]) * 1000) / 7;
			int dyHeader = ((76 - originHeaderY[i]) * 1000) / 7;

			for (int f = 0; f < 7; ++f) {
				// Frame 6 of seat 0 is 48 + 21426 / 1000 = 69, so the last frame stops 6/7 of the
				// way to the pot.
				chipX[i][f] = originX[i] + ((f * dx) / 1000);
				chipY[i][f] = originY[i] + ((f * dy) / 1000);
				chipHeaderX[i][f] = originHeaderX[i] + ((f * dxHeader) / 1000);
				chipHeaderY[i][f] = originHeaderY[i] + ((f * dyHeader) / 1000);
			}
		}
	}

	/**
	 * Marks every seat with a positive bet and lets advanceSlide run frames 1 to 6, then
	 * finishCollect.
	 */
	public final void beginSlideForward() {
		slideDirection = 1;
		for (int i = 0; i < 10; ++i) {
			if (gameState.getSlotValue(i) > 0) {
				slotStates[i] = 1;
			}
		}
	}

	/**
	 * Starts at frame 6 and runs down to 0, then finishPayout; autoScroll is restored so the view
	 * can return to the left.
	 */
	public final void beginSlideBackward(int slot) {
		slideDirection = -1;
		slideFrame = 6;
		slotStates[slot] = -1;
		autoScroll = true;
	}

	/**
	 * The frame is clamped to 0..6. Reaching either end ends the slide, fires the matching
	 * gameState callback once, and resets every seat's state and the frame.
	 */
	private void advanceSlide() {
		slideFrame += slideDirection;
		slideFrame = Math.min(slideFrame, 6);
		slideFrame = Math.max(slideFrame, 0);
		if (slideDirection != 0 && (slideFrame == 0 || slideFrame == 6)) {
			if (slideDirection == 1) {
				gameState.collectValues();
			} else {
				gameState.applyPendingScores();
			}
			slideDirection = 0;
			for (int i = 0; i < 10; ++i) {
				slotStates[i] = 0;
			}
			slideFrame = 0;
		}
	}

	/**
	 * With labelled set, labels[10] is drawn next to the stack with the amount after it; the
	 * header screen uses fixed, unscrolled coordinates.
	 */
	private void drawChipsWithLabel(int value, int x, int y, boolean labelled, Graphics graphics) {
		BitmapFont font = activeFont;
		drawCoinStack(x, y, 6, value, graphics);

		if (value > 0 && labelled) {
			int labelX = 85 - currentScroll;
			int labelY = 94;
			if (screenId == 1) {
				labelX = 51;
				labelY = 87;
			}
			font.drawText(labels[10], false, labelX, labelY, Graphics.TOP | Graphics.LEFT, graphics);
			// The number starts one space width after the label's end.
			int textX = labelX + activeFont.charWidth(' ', false);
			drawNumber(value, true, textX + activeFont.measureWidth(labels[10], false), labelY, font, graphics);
		}
	}

	/**
	 * Icons show a bet in units of half betUnit. For example, betUnit 200 and a bet of 450 give
	 * four icons of the 100 chip in two 2-high piles.
	 */
	private void drawCountIcons(int x, int y, int step, int slot, Graphics graphics) {
		int stage = gameState.phase;
		int iconValue = gameState.blindStep / 2;
		int count = gameState.getSlotValue(slot) / iconValue;
		int denom = denominations.length;
		boolean fancy = screenId == 0;
		if (fancy) {
			// On the table screen the icon uses the largest denomination not above half betUnit;
			// elsewhere denom stays 8, giving one generic frame.
			for (int i = denominations.length - 1; i >= 0; --i) {
				if (iconValue >= denominations[i]) {
					denom = i;
					i = -1;
				}
			}
		}

		// Piles are 2 high, or 4 high once stage exceeds 3, with at most four piles.
		int rowLimit = 2;
		if (stage > 3) {
			rowLimit = 4;
		}
		if (count > rowLimit * 4) {
			count = rowLimit * 4;
		}
		// Outside the table screen at most one icon is drawn, at a 5 px step.
		if (!fancy && count > 1) {
			count = 1;
			rowLimit = 1;
			step = 5;
		}
		// Each pile rises 1 px per icon; piles fill a 2 by 2 grid: right, then down, then right.
		for (int i = 0; i < count; ++i) {
			int row = i / rowLimit;
			int col = i % rowLimit;

			spriteSheet.currentFrame = denom + 0x10;
			spriteSheet.draw(x + (row % 2) * step, y + (row / 2) * step - col, graphics);
		}
	}

	/**
	 * Non-positive values draw nothing.
	 */
	private void drawCoinStack(int x, int y, int step, int value, Graphics graphics) {
		if (value <= 0) {
			return;
		}
		int[] counts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		int remaining = value;
		int denom = denominations.length;
		int drawn = 0;
		boolean fancy = screenId == 0;
		if (fancy) {
			// Greedy split, largest first. For example, 630 becomes one each of 500, 100, 25 and
			// 5, drawn in that order.
			for (int i = denominations.length - 1; i >= 0; --i) {
				counts[i] = remaining / denominations[i];
				remaining %= denominations[i];
			}
		} else {
			// Other screens draw one generic chip, from frame 0x10 plus 8, at a 5 px step.
			counts[denominations.length] = 1;
			step = 5;
		}

		// largest denomination first, at most 12 chips
		while (denom >= 0) {
			// Chips go into piles of three rising 1 px each, in a 2 by 2 grid; the twelfth chip
			// ends both loops.
			int rowLimit = 3;
			for (int i = 0; i < counts[denom]; ++i) {
				int row = drawn / rowLimit;
				int col = 0;
				if (fancy) {
					col = drawn % rowLimit;
				}

				spriteSheet.currentFrame = denom + 0x10;
				spriteSheet.draw(x + (row % 2) * step, y + (row / 2) * step - col, graphics);
				if (++drawn == rowLimit * 4) {
					i = counts[denom];
					denom = 0;
				}
			}
			// Outside the table screen the loop ends after the single chip.
			if (--denom >= 0) {
				if (!fancy) {
					denom = -1;
				}
			}
		}
	}

	/**
	 * A player is drawn for each occupied seat; the highlight is added only for the current seat
	 * while in the hand and stage is at least 2.
	 */
	private void drawPlayers(Graphics graphics) {
		for (int i = 0; i < 10; i++) {
			if (gameState.isSlotOccupied(i)) {
				playerSprites.currentFrame = i;
				playerSprites.draw(playerX[i], playerY[i], graphics);
				if (gameState.findNextSlot() == i && gameState.isSlotEnabled(i)) {
					if (gameState.phase >= 2) {
						highlightSprites.currentFrame = i;
						highlightSprites.draw(highlightX[i], highlightY[i], graphics);
					}
				}
			}
		}
	}

	/**
	 * Frame 4 is a seated player out of the hand, 5 is in the hand, and 6 is the current seat from
	 * stage 2 on.
	 */
	private void drawIcons(Graphics graphics) {
		for (int i = 0; i < 10; i++) {
			if (gameState.isSlotOccupied(i)) {
				spriteSheet.currentFrame = 4;
				if (gameState.isSlotEnabled(i)) {
					if (gameState.findNextSlot() == i && gameState.phase >= 2) {
						spriteSheet.currentFrame = 6;
					} else {
						spriteSheet.currentFrame = 5;
					}
				}
				spriteSheet.draw(iconX[i], iconY[i], graphics);
			}
		}
	}

	/**
	 * Font choice follows the same rules as the seat icons. The line under each name shows a
	 * flash, a status label or the stack.
	 */
	private void drawNames(Graphics graphics) {
		int[] tx = nameX;
		int[] ty = nameY;
		if (screenId == 1) {
			tx = nameAltX;
			ty = nameAltY;
		}

		for (int i = 0; i < 10; i++) {
			if (gameState.isSlotOccupied(i)) {
				BitmapFont font = normalFont;
				if (gameState.isSlotEnabled(i)) {
					font = activeFont;
					if (gameState.findNextSlot() == i && gameState.phase >= 2) {
						font = selectedFont;
					}
				}

				font.drawText(gameState.getPlayerName(i), false, tx[i], ty[i], Graphics.TOP | Graphics.LEFT, graphics);
				// During the 6000 ms flash, even seconds show labels[23] or labels[24] and odd
				// seconds show the win amount.
				if ((flashStartTimes[i] + 6000L) > System.currentTimeMillis()) {
					// Keeps the static layer rebuilding every paint so the flash can alternate.
					needsRedraw = true;
					if (((System.currentTimeMillis() - flashStartTimes[i]) / 1000L) % 2L == 0L) {
						if (i != gameState.mySeat || controller.isOnline()) {
							selectedFont.drawText(labels[23], false, tx[i], ty[i] + selectedFont.getLineHeight(), Graphics.TOP | Graphics.LEFT, graphics);
						} else {
							selectedFont.drawText(labels[24], false, tx[i], ty[i] + selectedFont.getLineHeight(), Graphics.TOP | Graphics.LEFT, graphics);
						}
					} else {
						drawNumber(winAmounts[i], true, tx[i], ty[i] + selectedFont.getLineHeight(), selectedFont, graphics);
					}
				} else {
					int stack;
					// Parsed as (stack is 0 and in hand) or hasStatusLabel; either case shows
					// labels[17] instead of an amount.
					if ((stack = gameState.getStack(i)) == 0 && gameState.isSlotEnabled(i) || gameState.isSlotMarked(i)) {
						font.drawText(labels[17], false, tx[i], ty[i] + font.getLineHeight(), Graphics.TOP | Graphics.LEFT, graphics);
					} else {
						drawNumber(stack, true, tx[i], ty[i] + font.getLineHeight(), font, graphics);
					}
				}
			}
		}
	}

	/**
	 * Does nothing when no seat is selected. It blinks every 250 ms in phase 1 and stays lit in
	 * phase 2.
	 */
	private void drawSelection(int screen, Graphics graphics) {
		int seat;
		if ((seat = gameState.selectedSlot) == -1) {
			return;
		}
		if (phase == 1) {
			long now;
			if (((now = System.currentTimeMillis()) - blinkTime) > 250L) {
				blinkTime = now;
				blinkOn = !blinkOn;
			}
		} else {
			blinkOn = true;
		}

		if (!blinkOn) {
			return;
		}
		// 0 redraws the seat's player and highlight over the table; 1 draws the active icon on the
		// header.
		if (screen == 0) {
			playerSprites.currentFrame = seat;
			playerSprites.draw(playerX[seat] - currentScroll, playerY[seat], graphics);
			highlightSprites.currentFrame = seat;
			highlightSprites.draw(highlightX[seat] - currentScroll, highlightY[seat], graphics);
		} else if (screen == 1) {
			spriteSheet.currentFrame = 6;
			spriteSheet.draw(iconX[seat], iconY[seat], graphics);
		}

	}

	/**
	 * Each of two hole cards is drawn per seat in the hand. -1 is drawn face down with a small
	 * offset, a non-negative value face up, and other negatives are skipped.
	 */
	private void drawHoleCards(Graphics graphics) {
		int[] sx = slotX;
		int[] sy = slotY;
		int[] cx = faceUpX;
		int[] cy = faceUpY;
		int step = 5;
		if (screenId == 1) {
			sx = slotAltX;
			sy = slotAltY;
			cx = faceUpAltX;
			cy = faceUpAltY;
			step = 3;
		}

		for (int i = 0; i < 10; i++) {
			if (gameState.isSlotOccupied(i)) {
				if (gameState.isSlotEnabled(i)) {
					for (int j = 0; j < 2; j++) {
						int card;
						if ((card = gameState.getCard(i, j)) == -1) {
							int x = sx[i] + (j * step);
							int y = sy[i] + (j * 2);
							if (screenId == 0) {
								spriteSheet.currentFrame = 2;
							} else {
								spriteSheet.currentFrame = 3;
							}
							spriteSheet.draw(x, y, graphics);
						} else if (card >= 0) {
							int x = cx[i] + (j * 12);
							int y = cy[i] + (j * 4);

							PokerGameScreen.getInstance().drawCard(spriteSheet, cardFaceSprite, card, j != 0, x, y, graphics);
						}
					}
				}
			}
		}
	}

	/**
	 * Only non-negative board cards are drawn, packed 16 px apart from the left, so gaps in the
	 * board leave no holes.
	 */
	private void drawBoard(Graphics graphics) {
		int x = 85;
		int y = 76;
		if (screenId == 1) {
			x = 51;
			y = 69;
		}
		for (int i = 0; i < 5; i++) {
			int card;
			if ((card = gameState.getBoardCard(i)) >= 0) {
				PokerGameScreen.getInstance().drawCard(spriteSheet, cardFaceSprite, card, false, x, y, graphics);
				x += 16;
			}
		}
	}

	/**
	 * All popups start hidden.
	 */
	private void initArrays() {
		popupValues = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		popupElapsed = new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	}

	/**
	 * A popup disappears once its accumulated time passes 1500 ms.
	 */
	private void updatePopupTimers(long elapsedMs) {
		for (int i = 0; i < popupElapsed.length; i++) {
			if (popupValues[i] != -1) {
				popupElapsed[i] += elapsedMs;

				if (popupElapsed[i] > 1500L) {
					popupElapsed[i] = 0L;
					popupValues[i] = -1;
				}
			}
		}
	}

	/**
	 * Draws the bubble at frame 9, then the value's frame centred within the bubble's width and 3
	 * px down.
	 */
	private void drawPopups(Graphics graphics) {
		spriteSheet.currentFrame = 9;
		int bubbleWidth = spriteSheet.getFrameWidth();
		for (int i = 0; i < popupValues.length; i++) {
			if (popupValues[i] != -1) {
				spriteSheet.currentFrame = 9;
				int x = popupX[i] - currentScroll;
				int y = popupY[i];

				if (screenId == 1) {
					// On the header, the bubble is centred over the 13 px seat icon, kept on
					// screen, and placed 4 px above it.
					x = Math.max(0, Math.min(iconX[i] + ((13 - bubbleWidth) / 2), 176 - bubbleWidth));
					y = iconY[i] - spriteSheet.getFrameHeight() - 4;
				}

				spriteSheet.draw(x, y, graphics);
				spriteSheet.currentFrame = 10 + popupValues[i];
				int tx = (bubbleWidth - spriteSheet.getFrameWidth()) / 2;
				spriteSheet.draw(x + tx, y + 3, graphics);
			}
		}
	}

	/**
	 * Restarts the 1500 ms window even if a popup is already showing.
	 */
	public final void setPopup(int index, int value) {
		popupValues[index] = value;
		popupElapsed[index] = 0L;
	}

	private void initLog() {
		logScrollDir = 0;
		logLines = new StringBuffer[32];
		logCount = 0;
		logMaxTop = 0;
		// Whole lines per 171 px page; with a 17 px line height this is 10.
		logPageSize = 171 / PokerGameScreen.largeFont.getLineHeight();
	}

	/**
	 * A view resting on the last page follows new lines; any other view keeps showing the same
	 * lines.
	 */
	private void addLogLine(StringBuffer line) {
		boolean atBottom = logTop == logMaxTop;
		// When full, the oldest line is dropped and the view shifts up one to stay on the same
		// text.
		if (logCount == 32) {
			for (int i = 0; i < 31; i++) {
				logLines[i] = logLines[i + 1];
			}
			logLines[31] = line;
			if (!atBottom) {
				logTop--;
			}
		} else {
			// Below capacity the top advances with each line, then clamping holds it at logMaxTop.
			// For example, 11 lines on a 10-line page give top 1.
			logLines[logCount++] = line;
			if (atBottom) {
				logTop++;
			}
		}

		logMaxTop = Math.max(0, logCount - logPageSize);
		logTop = Math.max(0, logTop);
		logTop = Math.min(logTop, logMaxTop);
	}

	/**
	 * Calls wrap with a width of 158 px, then stores each newline-separated segment as a separate
	 * line.
	 */
	public final void appendLog(StringBuffer text) {
		PokerGameScreen.largeFont.wrapText(text, 158);
		int start = 0;

		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				StringBuffer line = new StringBuffer(i - start);

				for (int j = start; j < i; j++) {
					line.append(text.charAt(j));
				}

				addLogLine(line);
				start = i + 1;
			}
		}

		// The last segment is always added, so text ending in a newline adds an empty line.
		int length = text.length();
		StringBuffer line = new StringBuffer(length - start);
		for (int i = start; i < length; i++) {
			line.append(text.charAt(i));
		}
		addLogLine(line);
	}

	/**
	 * Up and down set the scroll direction; the pending flag makes the first step happen
	 * immediately.
	 */
	private boolean handleLogKey(int key) {
		switch (key) {
			case -1:
				logScrollDir = -1;
				logScrollPending = true;
				return true;

			case -2:
				logScrollDir = 1;
				logScrollPending = true;
				return true;

		}
		return false;
	}

	private void releaseLogKey(int key) {
		if (key == -1 || key == -2) {
			logScrollDir = 0;
		}
	}

	/**
	 * After the first step, a held key repeats once more than 200 ms have accumulated.
	 */
	private void updateLogScroll(long elapsedMs) {
		if (logScrollDir != 0) {
			logScrollTime += elapsedMs;
			if ((logScrollTime > 200L) || logScrollPending) {
				logScrollPending = false;
				logScrollTime = 0L;
				logTop += logScrollDir;
				logTop = Math.max(0, logTop);
				logTop = Math.min(logTop, logMaxTop);
			}

		}
	}

	/**
	 * Draws from logTop until the lines run out, relying on the clip set in paint to hide lines
	 * below the view.
	 */
	private void drawLog(Graphics graphics) {
		BitmapFont font = PokerGameScreen.largeFont;
		int y = 0;
		graphics.setColor(0x3366);
		graphics.fillRect(0, 0, 176, 171);
		y = 0;
		for (int i = logTop; i < logCount; i++) {
			font.drawText(logLines[i], false, 5, y, Graphics.TOP | Graphics.LEFT, this.graphics);
			y += font.getLineHeight();
		}

		int barY = 3;
		int barH = 165;
		// Thumb size and position scale with the page and the top line. For example, 10 lines per
		// page of 32 gives a height of 51, and top 11 of 22 gives y 3 + 114 * 11 / 22 = 60.
		if (logMaxTop > 0) {
			barH = (logPageSize * 165) / logCount;
			barY = 3 + (((165 - barH) * logTop) / logMaxTop);
		}
		graphics.setColor(0x0);
		graphics.drawRect(168, 1, 6, 168);
		graphics.setColor(0xffffff);
		graphics.fillRect(169, 2, 5, 167);
		graphics.setColor(0x6699cc);
		graphics.fillRect(170, barY, 3, barH);
	}

	/**
	 * Same sizing as the log.
	 */
	private void initInfo() {
		infoScrollDir = 0;
		infoLines = new StringBuffer[32];
		infoCount = 0;
		infoMaxTop = 0;
		infoPageSize = 171 / PokerGameScreen.largeFont.getLineHeight();
	}

	/**
	 * Same follow-the-bottom and drop-oldest rules as addLogLine.
	 */
	private void addInfoLine(StringBuffer line) {
		boolean atBottom = infoTop == infoMaxTop;
		if (infoCount == 32) {
			for (int i = 0; i < 31; i++) {
				infoLines[i] = infoLines[i + 1];
			}

			infoLines[31] = line;
			if (!atBottom) {
				infoTop--;
			}
		} else {
			infoLines[infoCount++] = line;
			if (atBottom) {
				infoTop++;
			}

		}

		infoMaxTop = Math.max(0, infoCount - infoPageSize);
		infoTop = Math.max(0, infoTop);
		infoTop = Math.min(infoTop, infoMaxTop);
	}

	/**
	 * Wraps and splits exactly like appendLog.
	 */
	public final void addLine(StringBuffer text) {
		PokerGameScreen.largeFont.wrapText(text, 158);
		int start = 0;

		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				StringBuffer line = new StringBuffer(i - start);

				for (int j = start; j < i; j++) {
					line.append(text.charAt(j));
				}

				addInfoLine(line);
				start = i + 1;
			}
		}

		int length = text.length();
		StringBuffer line = new StringBuffer(length - start);

		for (int i = start; i < length; i++) {
			line.append(text.charAt(i));
		}

		addInfoLine(line);
	}

	private boolean handleInfoKey(int key) {
		switch (key) {
			case -1:
				infoScrollDir = -1;
				infoScrollPending = true;
				return true;

			case -2:
				infoScrollDir = 1;
				infoScrollPending = true;
				return true;

		}
		return false;
	}

	private void releaseInfoKey(int key) {
		if (key == -1 || key == -2) {
			infoScrollDir = 0;
		}
	}

	/**
	 * Same repeat timing as the log.
	 */
	private void updateInfoScroll(long elapsedMs) {
		if (infoScrollDir != 0) {
			infoScrollTime += elapsedMs;
			if ((infoScrollTime > 200L) || infoScrollPending) {
				infoScrollPending = false;
				infoScrollTime = 0L;
				infoTop += infoScrollDir;
				infoTop = Math.max(0, infoTop);
				infoTop = Math.min(infoTop, infoMaxTop);
			}

		}
	}

	/**
	 * Same layout and scrollbar as drawLog.
	 */
	private void drawInfo(Graphics graphics) {
		BitmapFont font = PokerGameScreen.largeFont;
		int y = 0;
		graphics.setColor(0x3366);
		graphics.fillRect(0, 0, 176, 171);
		y = 0;
		for (int i = infoTop; i < infoCount; i++) {
			font.drawText(infoLines[i], false, 5, y, Graphics.TOP | Graphics.LEFT, this.graphics);
			y += font.getLineHeight();
		}

		int barY = 3;
		int barH = 165;
		if (infoMaxTop > 0) {
			barH = (infoPageSize * 165) / infoCount;
			barY = 3 + (((165 - barH) * infoTop) / infoMaxTop);
		}

		graphics.setColor(0x0);
		graphics.drawRect(168, 1, 6, 168);
		graphics.setColor(0xffffff);
		graphics.fillRect(169, 2, 5, 167);
		graphics.setColor(0x6699cc);
		graphics.fillRect(170, barY, 3, barH);
	}

	// value is in cents; large amounts are shortened to thousands with a 'K'
	public static final void drawNumber(int value, boolean abbreviate, int x, int y, BitmapFont font, Graphics graphics) {
		// The dollar sign comes first, and each drawChar returns the width used to advance x.
		x += font.drawChar('$', x, y, graphics);
		int remaining = value / 100;
		// Abbreviation starts at 1,000,000 cents, which is 10,000 whole units.
		boolean abbrev = abbreviate && value >= 1000000;
		boolean started = false;

		for (int i = powersOfTen.length - 1; i >= 0; --i) {
			int digit = remaining / powersOfTen[i];
			remaining %= powersOfTen[i];

			// Leading zeros are skipped, but the units digit is always printed, so 0 shows as
			// "$0".
			if (!started && digit != 0 || i == 0) {
				started = true;
			}

			if (started) {
				x += font.drawChar((char) (digit + 48), x, y, graphics) + font.charSpacing;
			}

			// The break after the thousands digit keeps only the thousands. For example, 2,500,000
			// cents prints "$25K".
			if (abbrev && i < 4) {
				break;
			}

		}
		// Cents show as two digits only when nonzero. For example, 123456 prints "$1234.56" and
		// 5000 prints "$50".
		int cents = value % 100;
		if (abbrev) {
			font.drawChar('K', x, y, graphics);
		} else if (cents != 0) {
			x += font.drawChar('.', x, y, graphics) + font.charSpacing;
			x += font.drawChar((char) ((cents / 10) + 48), x, y, graphics) + font.charSpacing;
			font.drawChar((char) ((cents % 10) + 48), x, y, graphics);
		}
	}
}
