/*
 * Draws a poker table view into a 128×95 area and runs its small animations. Shared images and
 * fonts are set once by initResources, and the slot-to-pot grid by initGrid; both must happen
 * before any instance paints. Each tick, update() advances scrolling, the cursor, chip moves,
 * popups, the ticker and list scrolling. paint() then redraws the static layer into the off-screen
 * buffer only when it is dirty, blits it, and draws the moving parts on top. Page 0 is the wide
 * scrolling table, page 1 a compact table, page 2 a log list and page 3 a chat list; key presses
 * and releases are routed by mode and page.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CardView {

	/**
	 * Off-screen image, backdrop-wide and 95 tall, holding the static table layer that
	 * renderBuffer draws. It is static, so every instance shares one buffer.
	 */
	private static Image buffer, backdrop;

	private static ImageStrip iconSprites;

	private static StringBuffer[] labels;

	private static Sprite cardSprite;

	private static ImageStrip avatarSprites, haloSprites;

	private static BitmapFont smallFont, highlightFont, bigFont;

	private Graphics graphics;

	private PokerGame host;

	/**
	 * Mode 1 lets the move keys act on the model's selected slot and makes the selection blink
	 * every 250 ms. handleKey sets mode 2 on confirm, which shows the selection steadily. Mode 0
	 * draws no selection.
	 */
	public int mode;

	private GameState model;

	/**
	 * dirty asks paint to rebuild the buffer. tickerDirty is set when the page changes or the ticker
	 * text changes or scrolls, and it gates the ticker overlay.
	 */
	private boolean dirty, tickerDirty;

	public int page;

	private int savedPage;

	private long lastTime;

	private boolean blinkOn;

	private long blinkTime;

	/**
	 * Start times per slot in milliseconds; 0 means never started, so the 4000 ms and 6000 ms
	 * windows in paint and drawCells are long past.
	 */
	private long[] flashStart = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private long[] winStart = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private int[] winAmount = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Chip denominations in ascending order; index plus 16 is the icon frame for that chip, and
	 * drawCoins uses index 8 (one past the end) for the single compact-page chip.
	 */
	private static final int[] chipValues = { 1, 5, 25, 100, 500, 2500, 10000, 50000 };

	private long elapsed = 0;

	private boolean toggle = true;

	public static final int[] slotX = { -2, 23, 52, 81, 106, 106, 81, 52, 23, -2 }, slotY = { 20, 13, 13, 13, 20, 50, 58, 58, 58, 50 };

	private int slide, scrollX, targetX;

	private boolean followTarget, scrollEnabled;

	/**
	 * Cursor targets for pages 0 and 1, indexed by model.dealerSeat.
	 */
	private static final int[] pathX = { 29, 43, 96, 122, 137, 129, 101, 71, 46, 29 }, pathY = { 42, 33, 25, 31, 41, 56, 62, 62, 57, 51 };

	private static final int[] pathX2 = { 21, 25, 54, 83, 103, 103, 80, 54, 25, 21 }, pathY2 = { 36, 28, 28, 28, 42, 50, 61, 61, 61, 53 };

	/**
	 * -1 means the cursor has not been placed yet; updatePath then snaps to the target instead of
	 * easing.
	 */
	private int curX = -1, curY = -1, curX2 = -1, curY2 = -1;

	private StringBuffer tickerLine = new StringBuffer();

	/**
	 * Starts at the right edge (128) so ticker text enters from off-screen right.
	 */
	private int tickerX = 128;

	/**
	 * Starting points of each slot's chip path on page 0 (anchorX/Y) and page 1 (anchorX2/Y2);
	 * initGrid runs each path toward the pot.
	 */
	private static final int[] anchorX = { 21, 44, 89, 122, 145, 135, 109, 79, 50, 22 }, anchorY = { 40, 26, 25, 25, 40, 63, 64, 64, 64, 54 };

	private static final int[] anchorX2 = { 8, 39, 68, 97, 109, 109, 94, 68, 39, 8 }, anchorY2 = { 40, 27, 27, 28, 41, 50, 60, 59, 59, 49 };

	/**
	 * Built by initGrid as [slot][column]; paint indexes them, so initGrid must run first.
	 */
	private static int[][] gridX, gridY, gridX2, gridY2;

	/**
	 * column runs 0..6 along the grid path. moveState is +1 while chips travel toward the pot, -1
	 * while they travel back to the slots, and 0 when idle.
	 */
	private int column, moveState;

	private int[] slotState = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public static final int[] avatarX = { 1, 36, 74, 105, 144, 138, 103, 74, 44, 1 }, avatarY = { 9, 1, 0, 1, 10, 57, 74, 76, 71, 58 };

	public static final int[] haloX = { 1, 36, 74, 105, 144, 138, 103, 74, 44, 1 }, haloY = { 9, 1, 0, 1, 10, 57, 74, 76, 71, 58 };

	private static final int[] markerX = { 0, 37, 72, 105, 142, 138, 107, 74, 44, 1 }, markerY = { 2, 0, 0, 0, 2, 85, 88, 88, 88, 85 };

	public static final int[] iconX = { 2, 30, 59, 88, 116, 116, 88, 59, 30, 2 }, iconY = { 23, 15, 15, 15, 23, 60, 70, 70, 70, 60 };

	private static final int[] altMarkerX = { -1, 17, 49, 80, 103, 103, 80, 49, 17, -1 }, altMarkerY = { 2, 0, 0, 0, 7, 78, 87, 87, 87, 78 };

	private static final int[] cellX = { 27, 51, 76, 109, 133, 137, 116, 86, 57, 29 }, cellY = { 30, 25, 25, 25, 29, 52, 60, 60, 61, 58 };

	private static final int[] cellItemX = { 1, 40, 75, 107, 145, 145, 107, 75, 45, 3 }, cellItemY = { 15, 7, 7, 7, 15, 66, 71, 71, 71, 65 };

	private static final int[] pageOneCellX = { 14, 32, 61, 90, 107, 104, 87, 61, 32, 15 }, pageOneCellY = { 33, 28, 28, 28, 34, 57, 61, 61, 61, 57 };

	private static final int[] pageOneItemX = { 0, 24, 51, 78, 104, 104, 78, 51, 24, 0 }, pageOneItemY = { 15, 7, 7, 7, 14, 61, 71, 71, 71, 61 };

	private static final int[] popupX = { 1, 39, 75, 107, 146, 147, 111, 75, 45, 0 }, popupY = { 0, 0, 0, 0, 0, 45, 62, 62, 62, 43 };

	private int[] popupValue;

	private long[] popupAge;

	private StringBuffer[] logLines;

	/**
	 * logTop is the first visible line, logVisible how many lines fit in 95 px, and logMaxTop the
	 * largest valid logTop. logDirection is the scroll step (-1, 0, +1) while a key is held.
	 */
	private int logCount, logVisible, logTop, logMaxTop, logDirection;

	private boolean logScrollPending;

	private long logTimer;

	private StringBuffer[] chatLines;

	private int chatCount, chatVisible, chatTop, chatMaxTop, chatDirection;

	private boolean chatScrollPending;

	private long chatTimer;

	/**
	 * Covers every decimal place of a positive int, so drawNumber can walk from the 10^9 digit
	 * down.
	 */
	private static final int[] powersOfTen = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

	/**
	 * The buffer's width comes from the backdrop and its height is fixed at 95, matching the view
	 * height.
	 */
	public static final void initResources(Image gameBackdrop, ImageStrip gameIcons, StringBuffer[] gameLabels, Sprite gameCards, ImageStrip gameAvatars, ImageStrip gameHalos,
			BitmapFont gameSmallFont, BitmapFont gameHighlightFont, BitmapFont gameBigFont) {
		buffer = Image.createImage(gameBackdrop.getWidth(), 95);
		backdrop = gameBackdrop;
		iconSprites = gameIcons;
		labels = gameLabels;
		cardSprite = gameCards;
		avatarSprites = gameAvatars;
		haloSprites = gameHalos;
		smallFont = gameSmallFont;
		highlightFont = gameHighlightFont;
		bigFont = gameBigFont;
	}

	/**
	 * Drops the static references; initResources must run again before another instance paints.
	 */
	public final static void releaseResources() {
		buffer = backdrop = null;
		iconSprites = null;
		labels = null;
		avatarSprites = haloSprites = null;
		cardSprite = null;
		smallFont = highlightFont = bigFont = null;
	}

	/**
	 * initLog and initChat read PokerGameScreen.largeFont's line height, so that font must already
	 * be loaded.
	 */
	public CardView(PokerGame pokerGame, Graphics g) {
		host = pokerGame;
		page = 0;
		savedPage = page;
		graphics = g;
		initArrays();
		initLog();
		initChat();
	}

	/**
	 * Chooses the starting mode from the model. A set mySeat forces mode 0; otherwise mode 1
	 * is used while minBuyIn has not passed stack. Scrolling follows the target instantly
	 * unless cardFlags[7] is set, and auto-scroll is turned back on.
	 */
	public final void setModel(GameState gState) {
		model = gState;
		if (model.mySeat != -1) {
			mode = 0;
		} else if (model.minBuyIn <= model.bankroll) {
			mode = 1;
		} else {
			mode = 0;
		}
		followTarget = !PokerGameScreen.cardFlags[7];
		scrollEnabled = true;
	}

	/**
	 * Remembers the previous page for restorePage and forces a buffer rebuild, because each page
	 * draws a different static layer. Setting the current page again does nothing.
	 */
	public final void setPage(int p) {
		if (p == page) {
			return;
		}
		savedPage = page;
		page = p;
		dirty = true;
		tickerDirty = true;
	}

	public final void restorePage() {
		page = savedPage;
		dirty = true;
	}

	public final void startTimer() {
		dirty = true;
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Advances every animation by the real time since the last call, so startTimer should run
	 * first to set lastTime. The order matters: scrolling and the cursor move before updateMove
	 * may finish a chip move and call the model.
	 */
	public final void update() {
		long time = System.currentTimeMillis();
		// Clamped to at least 1 ms so time-based steps always move forward, even when two calls
		// land in the same millisecond.
		long delta = Math.max(1, time - lastTime);
		lastTime = time;
		updateScroll();
		updatePath();
		updateMove();
		if (PokerGameScreen.cardFlags[2]) {
			scrollTicker(delta);
		}
		updatePopups(delta);
		scrollLogTick(delta);
		scrollChatTick(delta);
		elapsed += delta;
		// Every 2 s the cell labels switch between names and scores; dirty is set because the
		// labels live in the buffer.
		if (elapsed > 2000) {
			toggle = !toggle;
			elapsed = 0;
			dirty = true;
		}
	}

	public final void startFlash(int slot) {
		flashStart[slot] = System.currentTimeMillis();
	}

	public final void startWin(int slot) {
		winStart[slot] = System.currentTimeMillis();
	}

	public final void setWinAmount(int slot, int value) {
		winAmount[slot] = value;
	}

	public final void invalidate() {
		dirty = true;
	}

	/**
	 * Rebuilds the buffer first if needed, then draws the page. The caller's clip is saved,
	 * narrowed to 128×95, and restored at the end, so no drawing leaks outside the view.
	 */
	public final void paint() {
		if (dirty) {
			dirty = false;
			renderBuffer();
		}
		final int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
		graphics.clipRect(0, 0, 128, 95);
		switch (page) {
		case 0:
			graphics.setColor(13158);
			graphics.fillRect(0, 0, 128, 95);
			// On page 0 the buffer is wider than the screen and is shifted left by scrollX. Every
			// overlay on this page subtracts scrollX in the same way so it stays lined up.
			graphics.drawImage(buffer, -scrollX, 0, Graphics.LEFT | Graphics.TOP);
			drawCursor(graphics);
			// While chips return, each slot's pending score rides its own grid path, with column
			// counting down from 6 to 0. Otherwise the net total sits at (42,41), the point every
			// grid path heads toward.
			if (moveState == -1) {
				for (int i = 0; i < 10; i++) {
					if (model.getPendingScore(i) > 0) {
						drawStack(model.getPendingScore(i), gridX[i][column] - scrollX, gridY[i][column], false, graphics);
					}
				}
			} else {
				if (model.getNetTotal() > 0) {
					drawStack(model.getNetTotal(), 42 - scrollX, 41, true, graphics);
				}
			}
			for (int i = 0; i < 10; i++) {
				if (model.isClassicMode()) {
					drawCoins(gridX[i][column] - scrollX, gridY[i][column], 4, model.getSlotValue(i), graphics);
				} else {
					drawPile(gridX[i][column] - scrollX, gridY[i][column], 4, i, graphics);
				}
			}
			drawPopups(graphics);
			// For 4 s after startFlash, a slot with a positive value is shown in the big font, but
			// only if that value is at least the top value or the slot's score is 0.
			for (int i = 0; i < 10; i++) {
				if (flashStart[i] + 4000 > System.currentTimeMillis() && model.getSlotValue(i) > 0
						&& (model.getSlotValue(i) >= model.getTopValue() || model.getStack(i) == 0)) {
					drawNumber(model.getSlotValue(i), true, cellX[i] - scrollX, cellY[i], bigFont, graphics);
				}
			}
			if (mode == 1 || mode == 2) {
				drawSelection(0, graphics);
			}
			break;
		case 1:
			graphics.setColor(13158);
			graphics.fillRect(0, 0, 128, 95);
			graphics.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			drawCursor(graphics);
			if (moveState == -1) {
				for (int i = 0; i < 10; i++) {
					if (model.getPendingScore(i) > 0) {
						drawStack(model.getPendingScore(i), gridX2[i][column], gridY2[i][column], false, graphics);
					}
				}
			} else {
				if (model.getNetTotal() > 0) {
					drawStack(model.getNetTotal(), 21, 43, true, graphics);
				}
			}
			for (int i = 0; i < 10; i++) {
				if (model.isClassicMode()) {
					drawCoins(gridX2[i][column], gridY2[i][column], 5, model.getSlotValue(i), graphics);
				} else {
					drawPile(gridX2[i][column], gridY2[i][column], 5, i, graphics);
				}
			}
			drawPopups(graphics);
			for (int i = 0; i < 10; i++) {
				if (flashStart[i] + 4000 > System.currentTimeMillis() && model.getSlotValue(i) > 0
						&& (model.getSlotValue(i) >= model.getTopValue() || model.getStack(i) == 0)) {
					// On page 1, slots 6 to 9 get their flash number 13 px lower.
					int offsetY = i > 5 ? 13 : 0;
					drawNumber(model.getSlotValue(i), true, gridX2[i][0], gridY2[i][0] + offsetY, bigFont, graphics);
				}
			}
			if (mode == 1 || mode == 2) {
				drawSelection(1, graphics);
			}
			break;
		case 2:
			drawLogPanel(graphics);
			break;
		case 3:
			drawChatPanel(graphics);
			break;
		}
		// The ticker strip covers only the table pages, and only while the ticker option
		// (cardFlags[2]) is on.
		if (PokerGameScreen.cardFlags[2] && tickerDirty && page != 2 && page != 3) {
			drawNotice(graphics);
		}
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * In mode 1, unless the log is shown, and while the model is not full and has no nickname
	 * slot, the first six key codes drive the selection. Any other code returns false there
	 * without reaching the page handlers. In all other cases the key falls through to the page
	 * handler.
	 */
	public final boolean handleKey(int code) {
		if (mode == 1 && page != 2) {
			if (!model.isFull() && model.mySeat < 0) {
				switch (code) {
				case -1:
					if (model.moveUp()) {
						blinkOn = true;
					}
					return true;
				case -2:
					if (model.moveDown()) {
						blinkOn = true;
					}
					return true;
				case -3:
					if (model.moveLeftHalf()) {
						blinkOn = true;
					}
					return true;
				case -4:
					if (model.moveRightHalf()) {
						blinkOn = true;
					}
					return true;
				case -5:
				case -6:
					// Confirming fixes the selection: mode 2 stops the blink, and the host is
					// given the selected slot through takeSeat after setSeatState(0).
					final int slot = model.selectedSlot;
					mode = 2;
					host.setSeatState(0);
					host.takeSeat(slot);
					return true;
				default:
					return false;
				}
			}
		}
		switch (page) {
		case 0:
			return handleSlideKey(code);
		case 2:
			return handleLogKey(code);
		case 3:
			return handleChatKey(code);
		default:
			return false;
		}
	}

	/**
	 * Ignored while a manual slide is in progress, so a held key keeps control of the scroll.
	 */
	public final void setScrollEnabled(boolean enabled) {
		if (slide == 0) {
			scrollEnabled = enabled;
		}
	}

	/**
	 * A held left or right key slides the table 10 px per tick, and it turns off auto-scroll so
	 * updateScroll stops retargeting. Auto-scroll comes back only through setScrollEnabled,
	 * startReturn or setModel.
	 */
	private boolean handleSlideKey(int code) {
		switch (code) {
		case -3:
			slide = -10;
			scrollEnabled = false;
			return true;
		case -4:
			slide = 10;
			scrollEnabled = false;
			return true;
		default:
			return false;
		}
	}

	/**
	 * On the table pages any release stops the slide. On the list pages only the up or down
	 * release stops list scrolling.
	 */
	public final void onKeyReleased(int code) {
		switch (page) {
		default:
			if (slide != 0) {
				slide = 0;
			}
			break;
		case 2:
			releaseLogKey(code);
			break;
		case 3:
			releaseChatKey(code);
			break;
		}
	}

	/**
	 * Builds the static layer. The order sets the layering: avatars or slot icons first, then link
	 * cards, then cell labels, with the hand on top. Page 0 also paints its background color under
	 * the backdrop in case the image has transparent parts.
	 */
	private void renderBuffer() {
		final Graphics g = buffer.getGraphics();
		switch (page) {
		case 0:
			g.setColor(2360581);
			g.fillRect(0, 0, backdrop.getWidth(), 95);
			g.drawImage(backdrop, 0, 0, Graphics.LEFT | Graphics.TOP);
			drawAvatars(g);
			drawItems(g);
			drawCells(g);
			drawHand(g);
			break;
		case 1:
			drawHeader(g);
			drawSlots(g);
			drawItems(g);
			drawCells(g);
			drawHand(g);
			break;
		}
	}

	/**
	 * Draws page 1's fixed frame: ten slot frames, then a 70 px bar between two end caps at y 26,
	 * filled with the background color and edged top and bottom with white lines.
	 */
	private void drawHeader(Graphics g) {
		g.setColor(13158);
		g.fillRect(0, 0, 128, 95);
		iconSprites.currentFrame = 31;
		for (int i = 0; i < 10; i++) {
			iconSprites.draw(slotX[i], slotY[i], g);
		}
		iconSprites.currentFrame = 29;
		iconSprites.draw(5, 26, g);
		final int barLeft = 5 + iconSprites.getFrameWidth(), barRight = barLeft + 70, barTop = 26, barBottom = 26 + iconSprites.getFrameHeight();
		g.fillRect(barLeft, barTop, 70, iconSprites.getFrameHeight());
		g.setColor(16777215);
		g.drawLine(barLeft, barTop, barRight - 1, barTop);
		g.drawLine(barLeft, barBottom - 1, barRight - 1, barBottom - 1);
		iconSprites.currentFrame = 30;
		iconSprites.draw(barRight, 26, g);
	}

	/**
	 * Only takes effect when no manual slide is active. With followTarget set the view jumps at
	 * once; otherwise updateScroll eases toward the target.
	 */
	private void setScrollTarget(int x) {
		if (slide == 0) {
			targetX = x;
			if (followTarget) {
				scrollX = targetX;
			}
		}
	}

	/**
	 * Chooses a target, then moves scrollX at most 10 px per tick, clamped to 0..backdrop width −
	 * 128. Slots 4 to 6 pin the view to the right end and slots 0, 1 and 9 to the left. Slots 2,
	 * 3, 7 and 8 leave the target unchanged, and so does -1 when there is no nickname slot. During
	 * a return the view is forced to slot 0's side.
	 */
	private void updateScroll() {
		final int scrollMax = backdrop.getWidth() - 128;
		if (slide != 0) {
			targetX += slide;
			targetX = Math.max(0, targetX);
			targetX = Math.min(scrollMax, targetX);
		} else if (scrollEnabled) {
			int slot = 0;
			if (mode == 0) {
				slot = model.findNextSlot();
			} else if (mode == 1) {
				slot = model.selectedSlot;
			}
			if (slot < 0) {
				slot = model.mySeat;
			}
			if (moveState == -1) {
				slot = 0;
			}
			if (slot >= 4 && slot <= 6) {
				setScrollTarget(scrollMax);
			} else if (slot < 2 || slot > 8) {
				setScrollTarget(0);
			}
		}
		// Example: with scrollX 0 and target 35 the steps are 10, 20, 30, and then the 5 px gap is
		// under 10, so the view snaps to 35.
		final int diff = targetX - scrollX;
		if (Math.abs(diff) < 10) {
			scrollX = targetX;
		} else {
			if (diff < 0) {
				scrollX -= 10;
			} else if (diff > 0) {
				scrollX += 10;
			}
		}
		scrollX = Math.max(0, scrollX);
		scrollX = Math.min(scrollMax, scrollX);
	}

	/**
	 * Eases both page cursors toward the targets of model.dealerSeat at 6 px per axis per tick,
	 * snapping once within 6. Nothing moves while dealerSeat is -1.
	 */
	private void updatePath() {
		final int slot = model.dealerSeat;
		if (slot == -1) {
			return;
		}
		final int tx = pathX[slot], ty = pathY[slot], tx2 = pathX2[slot], ty2 = pathY2[slot];
		if (curX != -1 && curY != -1 && curX2 != -1 && curY2 != -1) {
			final int dx = tx - curX, dy = ty - curY, dx2 = tx2 - curX2, dy2 = ty2 - curY2;
			if (Math.abs(dx) < 6) {
				curX = tx;
			} else if (dx < 0) {
				curX -= 6;
			} else {
				curX += 6;
			}
			if (Math.abs(dy) < 6) {
				curY = ty;
			} else if (dy < 0) {
				curY -= 6;
			} else {
				curY += 6;
			}
			if (Math.abs(dx2) < 6) {
				curX2 = tx2;
			} else if (dx2 < 0) {
				curX2 -= 6;
			} else {
				curX2 += 6;
			}
			if (Math.abs(dy2) < 6) {
				curY2 = ty2;
			} else if (dy2 < 0) {
				curY2 -= 6;
			} else {
				curY2 += 6;
			}
		} else {
			curX = tx;
			curY = ty;
			curX2 = tx2;
			curY2 = ty2;
		}
	}

	private void drawCursor(Graphics g) {
		int cursorX = curX - scrollX, cursorY = curY;
		iconSprites.currentFrame = 7;
		if (page == 1) {
			cursorX = curX2;
			cursorY = curY2;
			iconSprites.currentFrame = 8;
		}
		// Nothing is drawn until updatePath has placed the cursor, because curY starts at -1.
		if (cursorY > 0) {
			iconSprites.draw(cursorX, cursorY, g);
		}
	}

	private void drawNotice(Graphics g) {
		if (tickerLine.length() > 0) {
			final BitmapFont lineFont = PokerGameScreen.largeFont;
			g.setColor(13158);
			g.fillRect(0, 37 + lineFont.getLineHeight() + 2, 128, lineFont.lineHeight + 2);
			g.setColor(16777215);
			g.drawRect(-1, 37 + lineFont.getLineHeight() + 2, 130, lineFont.lineHeight + 1);
			lineFont.drawText(tickerLine, false, tickerX, 37 + lineFont.getLineHeight() + 3, Graphics.LEFT | Graphics.TOP, g);
		}
	}

	/**
	 * Adds text only while the ticker option is on. If text is already showing, the line is first
	 * padded with spaces until its end reaches the right edge, then " *** " is added, so the new
	 * part enters from off-screen instead of appearing mid-strip.
	 */
	public final void showMessage(StringBuffer text) {
		if (PokerGameScreen.cardFlags[2]) {
			if (tickerLine.length() > 0) {
				while (tickerX + PokerGameScreen.largeFont.measureWidth(tickerLine, false) < 128) {
					tickerLine.append(' ');
				}
				tickerLine.append(" *** ");
			}
			tickerLine.append(text);
			tickerDirty = true;
		}
	}

	/**
	 * Scrolls at 80 px per second using integer math, so a 12 ms tick gives 960/1000 = 0 px and a
	 * 50 ms tick gives 4 px. Once the whole line has passed the left edge, the position resets to
	 * 128 and the text is cleared.
	 */
	private void scrollTicker(long delta) {
		if (tickerLine.length() > 0) {
			tickerDirty = true;
			tickerX -= delta * 80 / 1000;
			if (tickerX <= -PokerGameScreen.largeFont.measureWidth(tickerLine, false)) {
				tickerX = 128;
				tickerLine.setLength(0);
			}
		}
	}

	public final boolean isMoving() {
		if (moveState != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Splits each slot's path from its anchor to the pot point (42,41), or (21,43) on page 1, into
	 * sevenths held in thousandths to keep the fraction. Example: anchorX[0]=21 gives a step of
	 * 21·1000/7 = 3000, so the columns are 21, 24, … 39. Column 6 is therefore one step short of
	 * the pot, not on it.
	 */
	public final static void initGrid() {
		gridX = new int[10][7];
		gridY = new int[10][7];
		gridX2 = new int[10][7];
		gridY2 = new int[10][7];
		for (int i = 0; i < 10; i++) {
			final int x = (42 - anchorX[i]) * 1000 / 7, y = (41 - anchorY[i]) * 1000 / 7, x2 = (21 - anchorX2[i]) * 1000 / 7, y2 = (43 - anchorY2[i]) * 1000 / 7;
			for (int j = 0; j < 7; j++) {
				gridX[i][j] = anchorX[i] + (j * x / 1000);
				gridY[i][j] = anchorY[i] + (j * y / 1000);
				gridX2[i][j] = anchorX2[i] + (j * x2 / 1000);
				gridY2[i][j] = anchorY2[i] + (j * y2 / 1000);
			}
		}
	}

	/**
	 * Marks slots holding a value and starts the move toward the pot. updateMove then moves one
	 * column per tick, and after reaching column 6 it calls model.collectValues.
	 */
	public final void startMove() {
		moveState = 1;
		for (int i = 0; i < 10; i++) {
			if (model.getSlotValue(i) > 0) {
				slotState[i] = 1;
			}
		}
	}

	/**
	 * Starts the trip back from column 6. After six ticks column 0 is reached and
	 * model.applyPendingScores runs; auto-scroll is also turned back on.
	 */
	public final void startReturn(int slot) {
		moveState = -1;
		column = 6;
		slotState[slot] = -1;
		scrollEnabled = true;
	}

	/**
	 * Steps column by moveState and clamps it to 0..6. When an active move reaches either end, the
	 * model is updated once, and then the state, the per-slot marks and the column go back to 0.
	 * With moveState 0 the column never changes.
	 */
	private void updateMove() {
		column += moveState;
		column = Math.min(column, 6);
		column = Math.max(column, 0);
		if (moveState != 0 && (column == 0 || column == 6)) {
			if (moveState == 1) {
				model.collectValues();
			} else {
				model.applyPendingScores();
			}
			moveState = 0;
			for (int i = 0; i < 10; i++) {
				slotState[i] = 0;
			}
			column = 0;
		}
	}

	private void drawStack(int score, int x, int y, boolean showScore, Graphics g) {
		BitmapFont font = highlightFont;
		drawCoins(x, y, 4, score, g);
		if (score > 0 && showScore) {
			int tx = 53 - scrollX;
			if (page == 1) {
				tx = 31;
			}
			font.drawText(labels[10], false, tx, 53, Graphics.LEFT | Graphics.TOP, g);
			tx = tx + highlightFont.charWidth(' ', false);
			drawNumber(score, true, tx + highlightFont.measureWidth(labels[10], false), 53, font, g);
		}
	}

	/**
	 * Draws a slot's bet as chips of one denomination: the largest step not above half the bet
	 * unit. Stacks hold 2 chips, or 4 once phase is past 3, and there are at most four stacks, two
	 * per row. Example: betUnit 200 gives a unit of 100 (frame 19), so value 450 gives 4 chips,
	 * split into two stacks of 2 when phase is 2. Page 1 shows a single chip of frame 24 at 5 px
	 * spacing.
	 */
	private void drawPile(int x, int y, int spacing, int slot, Graphics g) {
		int stack = 0, stepRow = 0;
		final int phase = model.phase;
		final int unit = model.blindStep / 2;
		int value = model.getSlotValue(slot);
		int stepCol = spacing, limit;
		int units = value / unit;
		boolean detail = page == 0;
		int chipIndex = chipValues.length;
		if (detail) {
			// largest chip denomination not above the unit
			for (int i = chipValues.length - 1; i >= 0; i--) {
				if (unit >= chipValues[i]) {
					chipIndex = i;
					i = -1;
				}
			}
		}
		limit = 2;
		if (phase > 3) {
			limit = 4;
		}
		if (units > limit * 4) {
			units = limit * 4;
		}
		if (!detail && units > 1) {
			units = 1;
			limit = 1;
			stepCol = 5;
		}
		for (int i = 0; i < units; i++) {
			stack = i / limit;
			stepRow = i % limit;
			iconSprites.currentFrame = chipIndex + 16;
			iconSprites.draw(x + (stack % 2 * stepCol), y + (stack / 2 * stepCol) - stepRow, g);
		}
	}

	/**
	 * Breaks a value into chips greedily, largest denomination first, and draws each chip one
	 * pixel higher than the one below it. On page 1 only the extra count 8 is filled, so one frame
	 * 24 icon is drawn and the loop ends after it. Zero or negative values draw nothing.
	 */
	private void drawCoins(int x, int y, int spacing, int value, Graphics g) {
		if (value <= 0) {
			return;
		}
		final int col = 2, row = 3;
		int stack = 0, stepRow = 0;
		int stepCol = spacing;
		final int[] chipCounts = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		int remaining = value, tally = 0, top = chipValues.length;
		boolean detail = page == 0;
		if (detail) {
			// Example: 730 becomes 1×500, 2×100, 1×25 and 1×5. These are drawn in that order, so
			// the first stack holds 500, 100, 100 and the second holds 25 and 5.
			for (int i = chipValues.length - 1; i >= 0; i--) {
				chipCounts[i] = remaining / chipValues[i];
				remaining %= chipValues[i];
			}
		} else {
			chipCounts[chipValues.length] = 1;
			stepCol = 5;
		}
		// chips are stacked three high, two stacks per row, at most twelve chips
		while (top >= 0) {
			for (int i = 0; i < chipCounts[top]; i++) {
				stack = tally / row;
				if (detail) {
					stepRow = tally % row;
				}
				iconSprites.currentFrame = top + 16;
				iconSprites.draw(x + (stack % col * stepCol), y + (stack / col * stepCol) - stepRow, g);
				// Reaching twelve chips ends both loops at once: top becomes 0, which the decrement
				// below turns into -1, and i jumps to the count of that denomination, ending the inner loop.
				if (++tally == 12) {
					top = 0;
					i = chipCounts[top];
				}
			}
			top--;
			if (!detail) {
				top = -1;
			}
		}
	}

	/**
	 * Page 0 layer: an avatar for every occupied slot, plus its halo sprite on the slot
	 * findNextSlot returns when that slot is enabled and phase is at least 2.
	 */
	private void drawAvatars(Graphics g) {
		for (int i = 0; i < 10; i++) {
			if (model.isSlotOccupied(i)) {
				avatarSprites.currentFrame = i;
				avatarSprites.draw(avatarX[i], avatarY[i], g);
				if (model.findNextSlot() == i && model.isSlotEnabled(i) && model.phase >= 2) {
					haloSprites.currentFrame = i;
					haloSprites.draw(haloX[i], haloY[i], g);
				}
			}
		}
	}

	/**
	 * Page 1 layer: occupied slots use frame 4, enabled ones frame 5, and the next slot frame 6
	 * once phase is at least 2.
	 */
	private void drawSlots(Graphics g) {
		for (int i = 0; i < 10; i++) {
			if (model.isSlotOccupied(i)) {
				iconSprites.currentFrame = 4;
				if (model.isSlotEnabled(i)) {
					if (model.findNextSlot() == i && model.phase >= 2) {
						iconSprites.currentFrame = 6;
					} else {
						iconSprites.currentFrame = 5;
					}
				}
				iconSprites.draw(iconX[i], iconY[i], g);
			}
		}
	}

	/**
	 * Labels each occupied slot. The font marks its state: small for disabled, highlight for
	 * enabled, and big for the next slot once phase is at least 2.
	 */
	private void drawCells(Graphics g) {
		int[] mx = markerX, my = markerY;
		if (page == 1) {
			mx = altMarkerX;
			my = altMarkerY;
		}
		for (int i = 0; i < 10; i++) {
			if (model.isSlotOccupied(i)) {
				BitmapFont font = smallFont;
				if (model.isSlotEnabled(i)) {
					font = highlightFont;
					if (model.findNextSlot() == i && model.phase >= 2) {
						font = bigFont;
					}
				}
				// For 6 s after startWin the label alternates each second between a text label and
				// the win amount. dirty is set so the buffer is rebuilt every frame while this
				// runs.
				if (winStart[i] + 6000 > System.currentTimeMillis()) {
					dirty = true;
					if ((System.currentTimeMillis() - winStart[i]) / 1000 % 2 == 0) {
						if (i == model.mySeat && !host.isOnline()) {
							bigFont.drawText(labels[23], false, mx[i], my[i], Graphics.LEFT | Graphics.TOP, g);
						} else {
							bigFont.drawText(labels[22], false, mx[i], my[i], Graphics.LEFT | Graphics.TOP, g);
						}
					} else {
						drawNumber(winAmount[i], true, mx[i], my[i], bigFont, g);
					}
				} else {
					// Outside a win, toggle alternates between the upper-case name and the score.
					// Label 17 replaces the score for marked slots and for enabled slots whose
					// score is 0.
					if (toggle) {
						font.drawText(model.getSlotNameUpper(i), false, mx[i], my[i], Graphics.LEFT | Graphics.TOP, g);
					} else {
						final int slotTotal = model.getStack(i);
						if ((slotTotal == 0 && model.isSlotEnabled(i)) || model.isSlotMarked(i)) {
							font.drawText(labels[17], false, mx[i], my[i], Graphics.LEFT | Graphics.TOP, g);
						} else {
							drawNumber(slotTotal, true, mx[i], my[i], font, g);
						}
					}
				}
			}
		}
	}

	/**
	 * Drawn straight on screen over the buffer, so layout 0 subtracts scrollX. blinkOn flips every
	 * 250 ms in mode 1, and a key that moves the selection sets it to visible at once.
	 */
	private void drawSelection(int layout, Graphics g) {
		final int slot = model.selectedSlot;
		long time;
		if (slot != -1) {
			if (mode == 1) {
				time = System.currentTimeMillis();
				if (time - blinkTime > 250) {
					blinkTime = time;
					blinkOn = !blinkOn;
				}
			} else {
				blinkOn = true;
			}
			if (blinkOn) {
				if (layout == 0) {
					avatarSprites.currentFrame = slot;
					avatarSprites.draw(avatarX[slot] - scrollX, avatarY[slot], g);
					haloSprites.currentFrame = slot;
					haloSprites.draw(haloX[slot] - scrollX, haloY[slot], g);
				} else if (layout == 1) {
					iconSprites.currentFrame = 6;
					iconSprites.draw(iconX[slot], iconY[slot], g);
				}
			}
		}
	}

	/**
	 * Draws up to five reserve cards 14 px apart at y 37, starting at x 53 (or 31 on page 1).
	 * Negative entries are skipped without leaving a gap.
	 */
	private void drawHand(Graphics g) {
		int drawX = 53;
		if (page == 1) {
			drawX = 31;
		}
		for (int i = 0; i < 5; i++) {
			final int card = model.getBoardCard(i);
			if (card >= 0) {
				PokerGameScreen.getInstance().drawCard(iconSprites, cardSprite, card, false, drawX, 37, g);
				drawX += 14;
			}
		}
	}

	/**
	 * Each enabled slot has two link positions. A value of -1 draws a placeholder icon; a card
	 * value draws the card, with the second card shifted 12 px right and 4 px down and passed true
	 * as drawCard's fourth argument. Values below -1 draw nothing.
	 */
	private void drawItems(Graphics g) {
		int[] px = cellX, py = cellY;
		int[] dx = cellItemX, dy = cellItemY;
		int dirX = 5, dirY = 2;
		if (page == 1) {
			px = pageOneCellX;
			py = pageOneCellY;
			dx = pageOneItemX;
			dy = pageOneItemY;
			dirX = 0;
			dirY = 0;
		}
		for (int i = 0; i < 10; i++) {
			if (model.isSlotOccupied(i) && model.isSlotEnabled(i)) {
				for (int j = 0; j < 2; j++) {
					final int card = model.getCard(i, j);
					int drawX, drawY;
					if (card == -1) {
						drawX = px[i] + (j * dirX);
						drawY = py[i] + (j * dirY);
						if (page == 0) {
							iconSprites.currentFrame = 2;
						} else {
							iconSprites.currentFrame = 3;
						}
						iconSprites.draw(drawX, drawY, g);
					} else if (card >= 0) {
						drawX = dx[i] + (j * 12);
						drawY = dy[i] + (j * 4);
						PokerGameScreen.getInstance().drawCard(iconSprites, cardSprite, card, j != 0, drawX, drawY, g);
					}
				}
			}
		}
	}

	/**
	 * Draws each active popup as a frame 9 bubble with frame 10 + value centered inside it. On
	 * page 1 the bubble sits above the slot icon and is kept inside the 128 px width.
	 */
	private void drawPopups(Graphics g) {
		iconSprites.currentFrame = 9;
		final int frameWidth = iconSprites.getFrameWidth();
		for (int i = 0; i < popupValue.length; i++) {
			if (popupValue[i] != -1) {
				iconSprites.currentFrame = 9;
				int drawX = popupX[i] - scrollX;
				int drawY = popupY[i];
				if (page == 1) {
					drawX = iconX[i] + (10 - frameWidth) / 2;
					drawX = Math.max(0, Math.min(drawX, 128 - frameWidth));
					drawY = iconY[i] - iconSprites.getFrameHeight() - 4;
				}
				iconSprites.draw(drawX, drawY, g);
				iconSprites.currentFrame = 10 + popupValue[i];
				drawX += (frameWidth - iconSprites.getFrameWidth()) / 2;
				iconSprites.draw(drawX, drawY + 2, g);
			}
		}
	}

	/**
	 * The popup shows until updatePopups has counted 1500 ms for it; calling again restarts the
	 * count.
	 */
	public final void setSeatAnim(int slot, int value) {
		popupValue[slot] = value;
		popupAge[slot] = 0;
	}

	private void updatePopups(long delta) {
		for (int i = 0; i < popupAge.length; i++) {
			if (popupValue[i] != -1) {
				popupAge[i] += delta;
				if (popupAge[i] > 1500) {
					popupAge[i] = 0;
					popupValue[i] = -1;
				}
			}
		}
	}

	private void initArrays() {
		popupValue = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		popupAge = new long[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	private void initLog() {
		logDirection = 0;
		logLines = new StringBuffer[32];
		logCount = 0;
		logMaxTop = 0;
		logVisible = 95 / PokerGameScreen.largeFont.getLineHeight();
	}

	/**
	 * Adds one line to a fixed 32-line list. If the view was at the bottom it keeps following;
	 * otherwise it stays on the same lines. When the list is full the oldest line is shifted out,
	 * and logTop drops by one so the visible text does not jump.
	 */
	private void pushLog(StringBuffer entry) {
		final boolean keepBottom = logTop == logMaxTop;
		if (logCount == logLines.length) {
			for (int i = 0; i < logLines.length - 1; i++) {
				logLines[i] = logLines[i + 1];
			}
			logLines[logLines.length - 1] = entry;
			if (!keepBottom) {
				logTop--;
			}
		} else {
			logLines[logCount++] = entry;
			if (keepBottom) {
				logTop++;
			}
		}
		// Example: 95/13 gives 7 visible lines when the line height is 13, so 20 lines allow
		// logTop 0..13.
		logMaxTop = Math.max(0, logCount - logVisible);
		logTop = Math.max(0, logTop);
		logTop = Math.min(logTop, logMaxTop);
	}

	/**
	 * Wraps to 110 px and pushes each line between newlines as a separate entry. The last piece is
	 * always pushed, so text ending in a newline, or empty text, adds one empty line.
	 */
	public final void addLog(StringBuffer text) {
		PokerGameScreen.largeFont.wrapText(text, 110);
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				final StringBuffer line = new StringBuffer(i - start);
				for (int j = start; j < i; j++) {
					line.append(text.charAt(j));
				}
				pushLog(line);
				start = i + 1;
			}
		}
		final StringBuffer line = new StringBuffer(text.length() - start);
		for (int i = start; i < text.length(); i++) {
			line.append(text.charAt(i));
		}
		pushLog(line);
	}

	/**
	 * The first step happens on the next tick through logScrollPending; after that, holding the
	 * key repeats a step every 200 ms in scrollLogTick.
	 */
	private boolean handleLogKey(int code) {
		switch (code) {
		case -1:
			logDirection = -1;
			logScrollPending = true;
			return true;
		case -2:
			logDirection = 1;
			logScrollPending = true;
			return true;
		default:
			return false;
		}
	}

	private void releaseLogKey(int code) {
		if (code == -2 || code == -1) {
			logDirection = 0;
		}
	}

	private void scrollLogTick(long delta) {
		if (logDirection != 0) {
			logTimer += delta;
			if (logTimer > 200 || logScrollPending) {
				logScrollPending = false;
				logTimer = 0;
				logTop += logDirection;
				logTop = Math.max(0, logTop);
				logTop = Math.min(logTop, logMaxTop);
			}
		}
	}

	/**
	 * Draws lines from logTop down; lines below 95 px are cut off by paint's clip. A scrollbar
	 * sits at x 121.
	 */
	private void drawLogPanel(Graphics g) {
		final BitmapFont lineFont = PokerGameScreen.largeFont;
		final int startX = 0;
		int drawX = startX, drawY = 0;
		g.setColor(13158);
		g.fillRect(0, 0, 128, 95);
		drawX = startX;
		drawY = 0;
		for (int i = logTop; i < logCount; i++) {
			lineFont.drawText(logLines[i], false, drawX + 5, drawY, Graphics.LEFT | Graphics.TOP, graphics);
			drawY += lineFont.getLineHeight();
		}
		final int barX = 121, barY = 3, barW = 5, barH = 89;
		int thumbIndent = barY, thumbHeight = barH;
		// The thumb size follows visible/total and its offset follows logTop/logMaxTop. Example:
		// with 20 lines and 7 visible the thumb is 7·89/20 = 31 px; at logTop 13 of 13 the offset
		// is 58, so the thumb ends at y 92, the bar's bottom.
		if (logMaxTop > 0) {
			thumbHeight = logVisible * barH / logCount;
			thumbIndent = barY + (barH - thumbHeight) * logTop / logMaxTop;
		}
		g.setColor(0);
		g.drawRect(barX - 1, barY - 2, barW + 1, barH + 3);
		g.setColor(16777215);
		g.fillRect(barX, barY - 1, barW, barH + 2);
		g.setColor(6724044);
		g.fillRect(barX + 1, thumbIndent, barW - 2, thumbHeight);
	}

	/**
	 * Same list logic as pushLog, applied to the chat lines.
	 */
	private void pushChat(StringBuffer entry) {
		final boolean keepBottom = chatTop == chatMaxTop;
		if (chatCount == chatLines.length) {
			for (int i = 0; i < chatLines.length - 1; i++) {
				chatLines[i] = chatLines[i + 1];
			}
			chatLines[chatLines.length - 1] = entry;
			if (!keepBottom) {
				chatTop--;
			}
		} else {
			chatLines[chatCount++] = entry;
			if (keepBottom) {
				chatTop++;
			}
		}
		chatMaxTop = Math.max(0, chatCount - chatVisible);
		chatTop = Math.max(0, chatTop);
		chatTop = Math.min(chatTop, chatMaxTop);
	}

	/**
	 * Same line splitting as addLog, feeding the chat list.
	 */
	public final void showChat(StringBuffer text) {
		PokerGameScreen.largeFont.wrapText(text, 110);
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				final StringBuffer line = new StringBuffer(i - start);
				for (int j = start; j < i; j++) {
					line.append(text.charAt(j));
				}
				pushChat(line);
				start = i + 1;
			}
		}
		final StringBuffer line = new StringBuffer(text.length() - start);
		for (int i = start; i < text.length(); i++) {
			line.append(text.charAt(i));
		}
		pushChat(line);
	}

	private boolean handleChatKey(int code) {
		switch (code) {
		case -1:
			chatDirection = -1;
			chatScrollPending = true;
			return true;
		case -2:
			chatDirection = 1;
			chatScrollPending = true;
			return true;
		default:
			return false;
		}
	}

	private void releaseChatKey(int code) {
		if (code == -2 || code == -1) {
			chatDirection = 0;
		}
	}

	/**
	 * Same 200 ms key repeat as scrollLogTick, for the chat list.
	 */
	private void scrollChatTick(long delta) {
		if (chatDirection != 0) {
			chatTimer += delta;
			if (chatTimer > 200 || chatScrollPending) {
				chatScrollPending = false;
				chatTimer = 0;
				chatTop += chatDirection;
				chatTop = Math.max(0, chatTop);
				chatTop = Math.min(chatTop, chatMaxTop);
			}
		}
	}

	private void initChat() {
		chatDirection = 0;
		chatLines = new StringBuffer[32];
		chatCount = 0;
		chatMaxTop = 0;
		chatVisible = 95 / PokerGameScreen.largeFont.getLineHeight();
	}

	/**
	 * Same layout and scrollbar math as drawLogPanel, using the chat fields.
	 */
	private void drawChatPanel(Graphics g) {
		final BitmapFont lineFont = PokerGameScreen.largeFont;
		final int startX = 0;
		int drawX = startX, drawY = 0;
		g.setColor(13158);
		g.fillRect(0, 0, 128, 95);
		drawX = startX;
		drawY = 0;
		for (int i = chatTop; i < chatCount; i++) {
			lineFont.drawText(chatLines[i], false, drawX + 5, drawY, Graphics.LEFT | Graphics.TOP, graphics);
			drawY += lineFont.getLineHeight();
		}
		final int barX = 121, barY = 3, barW = 5, barH = 89;
		int thumbIndent = barY, thumbHeight = barH;
		if (chatMaxTop > 0) {
			thumbHeight = chatVisible * barH / chatCount;
			thumbIndent = barY + (barH - thumbHeight) * chatTop / chatMaxTop;
		}
		g.setColor(0);
		g.drawRect(barX - 1, barY - 2, barW + 1, barH + 3);
		g.setColor(16777215);
		g.fillRect(barX, barY - 1, barW, barH + 2);
		g.setColor(6724044);
		g.fillRect(barX + 1, thumbIndent, barW - 2, thumbHeight);
	}

	// value is in hundredths; with wrap set, amounts of 1000000 and more are shortened with 'K'
	public final static void drawNumber(int value, boolean wrap, int drawX, int drawY, BitmapFont font, Graphics g) {
		int left = value / 100;
		int right = value % 100, cursor = 0;
		// Example: 12345 draws "$123.45" and 12300 draws "$123". With wrap set, 1234500 has 12345
		// whole units, so digits are drawn down to the thousands place and then "$12K"; the cents
		// are dropped.
		boolean truncate = wrap && value >= 1000000;
		cursor += font.drawChar('$', drawX + cursor, drawY, g);
		boolean found = false;
		for (int i = powersOfTen.length - 1; i >= 0; i--) {
			final int digit = left / powersOfTen[i];
			left %= powersOfTen[i];
			// Leading zeros are skipped, but i == 0 always turns drawing on, so a zero amount
			// still shows one digit.
			if (!found && digit != 0 || i == 0) {
				found = true;
			}
			if (found) {
				cursor += font.drawChar((char) (digit + 48), drawX + cursor, drawY, g);
				cursor += font.charSpacing;
			}
			// Checked after the digit is drawn, so the 10^3 digit is the last one shown before
			// 'K'.
			if (truncate && i < 4) {
				break;
			}
		}
		if (truncate) {
			font.drawChar('K', drawX + cursor, drawY, g);
		} else if (right != 0) {
			cursor += font.drawChar('.', drawX + cursor, drawY, g);
			cursor += font.charSpacing;
			cursor += font.drawChar((char) (right / 10 + 48), drawX + cursor, drawY, g);
			cursor += font.charSpacing;
			font.drawChar((char) (right % 10 + 48), drawX + cursor, drawY, g);
		}
	}
}
