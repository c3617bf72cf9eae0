/*
 * Overlay menu drawn over the card and hand views, with up to five rows of options taken from a
 * shared static string table. It moves through four states: 0 hidden, 2 sliding in, 1 open and 3
 * sliding out. advanceState switches between them, update moves slideOffset by 9 pixels per call,
 * and render draws only in states 1 to 3. onKey moves the highlight, cycles multi-option rows and
 * applies the current row's action through the PokerGame, CardView and HandView given to the
 * constructor. setResources must run before any panel is built, since the constructor reads the
 * string table.
 */
import javax.microedition.lcdui.Graphics;

public final class ControlPanel
{
	private BitmapFont textRenderer;
	/**
	 * Icon sheet and string table shared by all panels; setResources sets them and clearResources
	 * drops them.
	 */
	private static ImageStrip iconSheet;
	private static StringBuffer[] strings;
	private StringBuffer[][] rowOptions;
	private boolean[] rowEnabled;
	private boolean[] rowFlags;
	private int currentRow;
	private int[] rowSelection;
	private long lastTickTime;
	/**
	 * Option index in row 0 that counts as yes, and the one that counts as no. They are static, so
	 * the most recently constructed panel decides them for every instance.
	 */
	private static int yesIndex;
	private static int noIndex;
	private PokerGame game;
	private CardView tableView;
	private HandView seatView;
	private Graphics graphics;
	private int enabledCount;
	public boolean leaveNow;
	private int scrollDirection;
	private boolean scrollPending;
	/**
	 * Horizontal shift added to every drawn x. At 92, the panel width, the panel sits fully off to
	 * the right; at 0 it is in place.
	 */
	private int slideOffset;
	private int state;
	private int arrowPadding = 6;

	static
	{
		yesIndex = 0;
		noIndex = 1;
	}

	public static final void setResources(ImageStrip sheet, StringBuffer[] texts)
	{
		strings = texts;
		iconSheet = sheet;
	}

	public static final void clearResources()
	{
		iconSheet = null;
		strings = null;
	}

	public ControlPanel(PokerGame pokerGame, CardView cardView, HandView handView, Graphics targetGraphics)
	{
		textRenderer = PokerGameScreen.largeFont;
		game = pokerGame;
		tableView = cardView;
		seatView = handView;
		graphics = targetGraphics;
		// An online game gets five rows and starts on row 3; otherwise there are three rows and it
		// starts on row 2. The online row 0 has two choices, with yes at index 0. The other layout
		// has a single choice at index 0 that is treated as no, so confirming row 0 there always
		// takes the no branch in onKey.
		if (game.isOnline())
		{
			rowOptions = new StringBuffer[][] {
				{
					strings[67],
					strings[68]
				},
				{strings[60]},
				{
					strings[62],
					strings[63],
					strings[64]
				},
				{strings[59]},
				{strings[65]}
			};
			yesIndex = 0;
			noIndex = 1;
			currentRow = 3;
		}
		else
		{
			rowOptions = new StringBuffer[][] {
				{strings[66]},
				{strings[60]},
				{
					strings[62],
					strings[63],
					strings[64]
				}
			};
			noIndex = 0;
			yesIndex = 1;
			currentRow = 2;
		}
		rowSelection = new int[rowOptions.length];
		rowEnabled = new boolean[rowOptions.length];
		rowFlags = new boolean[rowOptions.length];
		enabledCount = 0;
		state = 0;
		// Every row starts enabled with its first option selected; only row 4 is ever disabled,
		// through setEnabled.
		for (int row = 0; row < rowOptions.length; row++)
		{
			rowSelection[row] = 0;
			rowEnabled[row] = true;
			enabledCount++;
		}
		scrollDirection = 0;
		scrollPending = false;
		// Row 1's flag starts from the shared card flag. Online, row 3 starts on and is
		// passed to the game at once, so the two agree.
		rowFlags[1] = PokerGameScreen.cardFlags[0];
		if (game.isOnline())
		{
			rowFlags[3] = true;
			game.setAutoBlinds(rowFlags[3]);
		}
	}

	/**
	 * Opening from hidden picks row 4 if it is enabled, else row 3, or row 2 in the three-row
	 * layout, and starts the panel 92 pixels to the right. A call during either slide reverses it,
	 * so the panel goes back the way it came.
	 */
	public final void advanceState()
	{
		switch (state)
		{
			case 0 :
				if (game.isOnline())
				{
					if (rowEnabled[4])
					{
						currentRow = 4;
					}
					else
					{
						currentRow = 3;
					}
				}
				else
				{
					currentRow = 2;
				}
				scrollDirection = 0;
				scrollPending = false;
				slideOffset = 92;
				state = 2;
				return;
			case 1 :
				state = 3;
				return;
			case 2 :
				state = 3;
				return;
			case 3 :
				state = 2;
				return;
			default :
				return;
		}
	}

	public final boolean isOpen()
	{
		if (state == 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * True while open or sliding in, so callers treat the panel as active from the moment it
	 * starts to appear.
	 */
	public final boolean isReady()
	{
		if ((state != 1) && (state != 2))
		{
			return false;
		}
		return true;
	}

	/**
	 * rowEnabled has a fifth entry only in the online layout, so this call is valid only for an
	 * online game.
	 */
	public final void setEnabled(boolean enabled)
	{
		rowEnabled[4] = enabled;
	}

	/**
	 * Called only for row 2. It switches the card view to the page matching the chosen option (0
	 * to 2), then starts closing the panel.
	 */
	private void applySelection()
	{
		switch (rowSelection[currentRow])
		{
			case 0 :
				tableView.setPage(0);
				break;
			case 1 :
				tableView.setPage(1);
				break;
			case 2 :
				tableView.setPage(2);
				break;
			default :
				break;
		}
		advanceState();
	}

	public final void onKey(int keyCode)
	{
		switch (keyCode)
		{
			// Confirm key (-5) acts on the highlighted row. For row 0, both choices set the
			// confirmed flag. The yes choice always starts the game with false and closes the
			// panel; it adds the log line only when the seat is active and the hand is not settled.
			case -5 :
				switch (currentRow)
				{
					case 0 :
						if (rowSelection[currentRow] == yesIndex)
						{
							rowFlags[0] = true;
							leaveNow = false;
							if ((!seatView.isSeatActive()) || (seatView.isSettled()))
							{
								game.markStarted(leaveNow);
								advanceState();
								return;
							}
							game.markStarted(leaveNow);
							tableView.showMessage(strings[104]);
							advanceState();
							return;
						}
						// Online, the no choice reloads the menu and leaves the panel open if
						// the seat is not active or the hand is settled; otherwise it starts the game
						// with false, logs and closes. Offline, game must be a Profile, or
						// the cast throws ClassCastException.
						if (rowSelection[currentRow] == noIndex)
						{
							rowFlags[0] = true;
							leaveNow = true;
							if (game.isOnline())
							{
								if ((!seatView.isSeatActive()) || (seatView.isSettled()))
								{
									PokerGameScreen.getInstance().requestMenuReload();
									return;
								}
								game.markStarted(!leaveNow);
								tableView.showMessage(strings[104]);
								advanceState();
								return;
							}
							((Profile) game).enableView();
							advanceState();
						}
						return;
					// Rows 1 and 3 are on/off toggles, and each new value goes straight to the
					// game.
					case 1 :
						rowFlags[1] = !rowFlags[1];
						game.setSoundEnabled(rowFlags[1]);
						return;
					case 2 :
						applySelection();
						return;
					case 3 :
						rowFlags[3] = !rowFlags[3];
						game.setAutoBlinds(rowFlags[3]);
						return;
					// Row 4 acts only when the card view is not already on page 3. Its flag is set
					// either way, and reset clears it again.
					case 4 :
						rowFlags[4] = true;
						if (tableView.page != 3)
						{
							if (seatView.state == 4)
							{
								seatView.waiting = true;
							}
							tableView.setPage(3);
							seatView.setState(9);
							advanceState();
							return;
						}
						return;
					default :
						return;
				}
			// -4 steps forward and -3 steps back through a multi-option row, with wraparound. For
			// example, with three options, stepping past index 2 returns to 0. Single-option rows
			// ignore both keys.
			case -4 :
				if (rowOptions[currentRow].length > 1)
				{
					rowSelection[currentRow] += 1;
					if (rowSelection[currentRow] > rowOptions[currentRow].length - 1)
					{
						rowSelection[currentRow] = 0;
						return;
					}
				}
				else
				{
					return;
				}
				break;
			case -3 :
				if (rowOptions[currentRow].length > 1)
				{
					rowSelection[currentRow] -= 1;
					if (rowSelection[currentRow] < 0)
					{
						rowSelection[currentRow] = rowOptions[currentRow].length - 1;
						return;
					}
				}
				else
				{
					return;
				}
				break;
			// Both scroll keys only record a direction and mark a step as pending. scrollRows
			// makes the move on the next update, then repeats it every 200 ms while the key is
			// held.
			case -2 :
				lastTickTime = System.currentTimeMillis();
				scrollDirection = 1;
				scrollPending = true;
				return;
			case -1 :
				lastTickTime = System.currentTimeMillis();
				scrollDirection = -1;
				scrollPending = true;
				return;
		}
	}

	public final void onKeyUp(int keyCode)
	{
		if ((keyCode == -2) || (keyCode == -1))
		{
			scrollDirection = 0;
			scrollPending = false;
		}
	}

	public final void update()
	{
		switch (state)
		{
			case 0 :
				return;
			case 1 :
				scrollRows();
				return;
			// While sliding in, 92 drops by 9 per call and is clamped at 0. The panel reaches its
			// place on the 11th update (92 - 90 = 2, then 0) and becomes open.
			case 2 :
				slideOffset -= 9;
				slideOffset = Math.max(0, slideOffset);
				if (slideOffset == 0)
				{
					state = 1;
				}
				break;
			// While sliding out, both views are asked to redraw on every step. After 11 steps the
			// offset passes 92 (at 99) and the panel is hidden; advanceState sets it back to 92
			// the next time the panel opens.
			case 3 :
				seatView.requestPaint();
				tableView.invalidate();
				slideOffset += 9;
				if (slideOffset > 92)
				{
					state = 0;
					return;
				}
				break;
		}
	}

	/**
	 * Runs on every update while open. A step happens at once after a key press, then whenever
	 * more than 200 ms have passed, but the row only moves while a direction is held.
	 */
	private void scrollRows()
	{
		long now = System.currentTimeMillis();
		long elapsed = now - lastTickTime;
		if ((elapsed > 200L) || (scrollPending))
		{
			lastTickTime = now;
			scrollPending = false;
			// Direction 1 moves to lower indices, which render draws lower on screen. It wraps
			// from 0 to the last row and skips disabled rows; direction -1 does the reverse.
			if (scrollDirection == 1)
			{
				currentRow -= 1;
				if (currentRow < 0)
				{
					currentRow = rowOptions.length - 1;
				}
				while (!rowEnabled[currentRow])
				{
					currentRow -= 1;
					if (currentRow < 0)
					{
						currentRow = rowOptions.length - 1;
					}
				}
			}
			if (scrollDirection == -1)
			{
				currentRow += 1;
				if (currentRow > rowOptions.length - 1)
				{
					currentRow = 0;
				}
				while (!rowEnabled[currentRow])
				{
					currentRow += 1;
					if (currentRow > rowOptions.length - 1)
					{
						currentRow = 0;
					}
				}
			}
		}
		// Row 2's flag shows whether its chosen option is the page the card view already shows; it
		// can only be lit while row 2 is highlighted.
		if (currentRow == 2)
		{
			if (rowSelection[currentRow] == tableView.page)
			{
				rowFlags[2] = true;
				return;
			}
			rowFlags[2] = false;
			return;
		}
		rowFlags[2] = false;
	}

	/**
	 * Passes row 3's flag to the game's setAutoBlinds again.
	 */
	public final void syncAutoBlinds()
	{
		game.setAutoBlinds(rowFlags[3]);
	}

	public final boolean isConfirmed()
	{
		return rowFlags[0];
	}

	/**
	 * Row 4's flag is always cleared. Only an open panel is snapped straight to hidden, with no
	 * slide, and its highlight returned to row 2.
	 */
	public final void reset()
	{
		rowFlags[4] = false;
		if (!isOpen())
		{
			return;
		}
		state = 0;
		currentRow = 2;
		enabledCount = 0;
		scrollDirection = 0;
		scrollPending = false;
	}

	/**
	 * Saves the clip, limits drawing to the panel, fills it black (0) with a white (16777215)
	 * border, and restores the clip afterwards. The box is 92 wide, with its bottom at y 110 and a
	 * 16-pixel band per row. For example, five rows give menuY 30 and height 81.
	 */
	public final void render()
	{
		if ((state == 1) || (state == 2) || (state == 3))
		{
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			int menuX = 37 + slideOffset;
			int menuY = 110 - rowOptions.length * 16;
			int menuHeight = rowOptions.length * 16 + 1;
			graphics.clipRect(menuX, menuY, 92, menuHeight);
			graphics.setColor(0);
			graphics.fillRect(menuX, menuY, 92, menuHeight);
			graphics.setColor(16777215);
			graphics.drawRect(menuX, menuY, 91, menuHeight - 1);
			int shownRows = 0;
			for (int row = 0; row < rowOptions.length; row++)
			{
				if (rowEnabled[row])
				{
					// visible rows are stacked upwards from y = 110
					int rowOffset = (shownRows + 1) * 16;
					// The first visible row gets offset 16 and covers y 94 to 110; the next covers
					// 78 to 94.
					if (row == currentRow)
					{
						graphics.setColor(16777215);
						graphics.drawRect(menuX + 2, 110 - rowOffset + 2, 86, 12);
					}
					// Frame 2 marks every flagged row on the right. Frames 0 and 1 sit on either
					// side of the highlighted row when it has choices, centred vertically in its
					// band.
					if (rowFlags[row])
					{
						iconSheet.currentFrame = 2;
						int iconY = 8 - iconSheet.getFrameHeight() / 2;
						iconSheet.draw(103 + slideOffset, 110 - rowOffset + iconY, graphics);
					}
					if ((rowOptions[row].length > 1) && (row == currentRow))
					{
						iconSheet.currentFrame = 0;
						int iconY = 8 - iconSheet.getFrameHeight() / 2;
						iconSheet.draw(38 + arrowPadding + slideOffset, 110 - rowOffset + iconY, graphics);
						iconSheet.currentFrame = 1;
						iconSheet.draw(128 - iconSheet.getFrameWidth() - arrowPadding + slideOffset, 110 - rowOffset + iconY, graphics);
					}
					int anchor = Graphics.VCENTER | Graphics.LEFT;
					int textX = 38 + arrowPadding + slideOffset;
					BitmapFont font = textRenderer;
					StringBuffer text = rowOptions[row][rowSelection[row]];
					// The highlighted multi-option row draws its text from x 83, the middle of the
					// 92-wide box that starts at 37. Other rows start their text at 44, which is
					// 38 plus the arrow padding.
					if (row == currentRow)
					{
						if (rowOptions[row].length > 1)
						{
							anchor = Graphics.VCENTER | Graphics.HCENTER;
							textX = 83 + slideOffset;
						}
					}
					else if (row == 2)
					{
						// When not highlighted, row 2 shows a fixed label instead of its chosen
						// option.
						text = strings[61];
					}
					else if (row == 0)
					{
						// When not highlighted, row 0 gets a line across the top of its band and a
						// fixed label.
						graphics.drawLine(menuX, 110 - rowOffset + 2, menuX + 92, 110 - rowOffset + 2);
						text = strings[66];
					}
					font.drawText(text, true, textX, 110 - rowOffset + 8, anchor, graphics);
					shownRows++;
				}
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
