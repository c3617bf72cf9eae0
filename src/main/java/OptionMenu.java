/*
 * A slide-in options panel on the right of the screen, with one row for each enabled group of
 * choices: five groups online, three otherwise. advanceState opens or closes it. update slides it
 * 10 px per call, or handles held up and down keys while it is open, and paint draws it clipped to
 * its current position. onKey applies the selected row: resume or leave the table, toggle sound or
 * betting, switch the table view's screen, or go to the bid screen. setResources must run before
 * construction, because the constructor and paint read the static labels and icons.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionMenu
{

	private static StringBuffer[] labels;
	private static ImageStrip icons;

	/**
	 * Static, so each new menu overwrites them. They are the group-0 choice indices for the two
	 * actions. Online, index 0 matches defaultGroup and index 1 matches defaultOption.
	 * Otherwise the single choice 0 matches defaultOption, since defaultGroup is 1.
	 */
	private static int defaultGroup = 0, defaultOption = 1;

	public static final void setResources(final ImageStrip iconStrip, final StringBuffer[] labelText)
	{
		labels = labelText;
		icons = iconStrip;
	}

	public static final void clearResources()
	{
		icons = null;
		labels = null;
	}

	/**
	 * Each group is one row of the panel; its inner array holds the choices that left and right
	 * cycle through.
	 */
	private StringBuffer[][] optionGroups;
	/**
	 * Disabled groups are skipped by both navigation and paint; a checked group draws a tick icon.
	 */
	private boolean[] optionEnabled, optionChecked;
	private int selectedGroup;
	/**
	 * Holds the current choice index of each group, kept while the panel moves between rows.
	 */
	private int[] selectedIndex;
	private long lastTime;
	private int direction;
	private boolean moving;
	private BitmapFont textRenderer = PokerGameScreen.largeFont;
	private Graphics graphics;
	private GameCanvas owner;
	private NumberRenderer tableView;
	private BidScreen actionView;
	/**
	 * slideOffset is the panel's horizontal shift: 102, its width, is fully hidden and 0 is fully
	 * shown.
	 */
	private int groupCount, slideOffset;
	public boolean resume;
	private int state;
	private int textLeftPadding = 6;

	// estados
	// 0 --> inactivo
	// 1 --> activo
	// 2 --> appear anim
	// 3 --> disappear anim

	public OptionMenu(final GameCanvas owner, final NumberRenderer tableView, final BidScreen actionView, final Graphics graphics)
	{
		this.owner = owner;
		this.tableView = tableView;
		this.actionView = actionView;
		this.graphics = graphics;

		// Five groups online, three otherwise. Any use of index 3 or 4 of these arrays only
		// holds for the five-group layout.
		if (this.owner.isOnline())
		{
			optionGroups = new StringBuffer[][] { { labels[68], labels[69] }, { labels[61] },
					{ labels[63], labels[64], labels[65] }, { labels[60] }, { labels[66] } };
			defaultGroup = 0;
			defaultOption = 1;

			// Each layout opens on a set starting row: group 3 online, group 2 otherwise.
			selectedGroup = 3;
		}
		else
		{
			optionGroups = new StringBuffer[][] { { labels[67] }, { labels[61] },
					{ labels[63], labels[64], labels[65] } };
			defaultOption = 0;
			defaultGroup = 1;
			selectedGroup = 2;
		}

		selectedIndex = new int[optionGroups.length];
		optionEnabled = new boolean[optionGroups.length];
		optionChecked = new boolean[optionGroups.length];
		groupCount = 0;
		state = 0;
		// Every group starts enabled, on its first choice.
		for (int e = 0; e < optionGroups.length; e++)
		{
			selectedIndex[e] = 0;
			optionEnabled[e] = true;
			groupCount++;
		}

		direction = 0;
		moving = false;
		// Group 1 starts from cardFlags[0]. Group 3 starts checked and is passed to the owner at
		// once.
		optionChecked[1] = PokerGameScreen.cardFlags[0];
		if (this.owner.isOnline())
		{
			optionChecked[3] = true;
			this.owner.setBettingEnabled(optionChecked[3]);
		}
	}

	/**
	 * From state 0 it picks the starting row (group 4 if enabled, else 3 online, or 2 otherwise),
	 * hides the panel at offset 102 and starts the appear slide. An open or appearing panel starts
	 * closing. A closing one turns back to appearing from its current offset.
	 */
	public final void advanceState()
	{
		switch (state)
		{
			case 0:
				if (owner.isOnline())
				{
					if (optionEnabled[4])
					{
						selectedGroup = 4;
					}
					else
					{
						selectedGroup = 3;
					}
				}
				else
				{
					selectedGroup = 2;
				}
				direction = 0;
				moving = false;
				slideOffset = 102;
				state = 2;
				break;
			case 1:
				state = 3;
				break;
			case 2:
				state = 3;
				break;
			case 3:
				state = 2;
				break;
		}
	}

	public final boolean isOpen()
	{
		// Only a fully shown panel counts as open; isVisible also counts the appear slide, but not
		// the close slide.
		return state == 1 ? true : false;
	}

	public final boolean isVisible()
	{
		return state == 1 || state == 2 ? true : false;
	}

	/**
	 * Shows or hides the group 4 row. While hidden, navigation skips it and advanceState opens on
	 * group 3.
	 */
	public final void setOptionEnabled(final boolean val)
	{
		optionEnabled[4] = val;
	}

	/**
	 * The mode group's choice index 0 to 2 is used directly as the table view's screen id, and
	 * then the panel closes.
	 */
	private void applyChoice()
	{
		switch (selectedIndex[selectedGroup])
		{
			case 0:
				tableView.setScreen(0);
				break;
			case 1:
				tableView.setScreen(1);
				break;
			case 2:
				tableView.setScreen(2);
				break;
		}
		advanceState();
	}

	/**
	 * -2 moves the selection down and -1 up through update. -5 acts on the selected row. -4 and -3
	 * cycle the row's choice with wraparound: for example, with 3 choices, index 2 plus 1 becomes
	 * 0. Single-choice rows ignore -4 and -3.
	 */
	public final void onKey(final int code)
	{

		switch (code)
		{
			case -2:
				lastTime = System.currentTimeMillis();
				direction = 1;
				moving = true;
				break;
			case -1:
				lastTime = System.currentTimeMillis();
				direction = -1;
				moving = true;
				break;
			case -5:

				if (selectedGroup == 0)
				{
					// This choice always passes false to onResume and closes. If a bid is pending
					// and the auction is not over, it also posts the labels[104] message.
					if (selectedIndex[selectedGroup] == defaultGroup)
					{
						optionChecked[0] = true;
						resume = false;

						if (actionView.hasPendingBid() && !actionView.isAuctionOver())
						{
							owner.onResume(resume);
							// set message
							tableView.addMessage(labels[104]);
							advanceState();
						}
						else
						{
							owner.onResume(resume);
							advanceState();
						}
					}
					else if (selectedIndex[selectedGroup] == defaultOption)
					{
						optionChecked[0] = true;
						resume = true;
						if (owner.isOnline())
						{
							if (actionView.hasPendingBid() && !actionView.isAuctionOver())
							{
								// While a bid is pending this choice also passes false and shows
								// the message. Otherwise it requests a menu reload and leaves the
								// panel state as it is.
								owner.onResume(!resume);
								// set message
								tableView.addMessage(labels[104]);
								advanceState();
							}
							else
							{
								PokerGameScreen.getInstance().requestMenuReload();
							}
						}
						else
						{
							// Offline, the owner must be a BidHost or this cast throws.
							((BidHost) owner).startTable();
							advanceState();
						}
					}
				}
				else if (selectedGroup == 1)
				{
					// sound
					optionChecked[1] = !optionChecked[1];
					owner.setSoundEnabled(optionChecked[1]);
				}
				else if (selectedGroup == 2)
				{
					// mode
					applyChoice();
				}
				else if (selectedGroup == 3)
				{
					// Flips the betting toggle and passes the new value to the owner straight
					// away.
					optionChecked[3] = !optionChecked[3];

					owner.setBettingEnabled(optionChecked[3]);

				}
				else if (selectedGroup == 4)
				{
					// Acts only when the table view is not already on screen 3. Otherwise the tick
					// is set but the panel stays open and nothing else changes.
					optionChecked[4] = true;

					if (tableView.screenId != 3)
					{
						if (actionView.state == 4)
						{
							actionView.waiting = true;
						}

						tableView.setScreen(3);
						actionView.setState(9);

						advanceState();
					}
				}
				break;
			case -4:
				if (optionGroups[selectedGroup].length > 1)
				{
					selectedIndex[selectedGroup]++;
					if (selectedIndex[selectedGroup] > optionGroups[selectedGroup].length - 1)
					{
						selectedIndex[selectedGroup] = 0;
					}
				}

				break;
			case -3:
				if (optionGroups[selectedGroup].length > 1)
				{
					selectedIndex[selectedGroup]--;
					if (selectedIndex[selectedGroup] < 0)
					{
						selectedIndex[selectedGroup] = optionGroups[selectedGroup].length - 1;
					}
				}
				break;
		}

	}

	public final void onKeyReleased(final int k)
	{
		if (k == -2 || k == -1)
		{
			direction = 0;
			moving = false;
		}
	}

	public final void update()
	{
		switch (state)
		{
			case 1:
				// From a hidden offset of 102, eleven appear steps reach 0: 92, 82, down to 2,
				// then clamped to 0. Eleven close steps from 0 pass 102, reaching 110, and end in
				// state 0.
				scrollSelection();
				return;
			case 2:
				// slide hacia la izquierda
				slideOffset -= 10;
				slideOffset = Math.max(0, slideOffset);
				if (slideOffset == 0)
				{
					state = 1;
				}
				break;
			// Closing repaints both views each step, so the area the panel uncovers is
			// redrawn.
			case 3:
				// slide hacia la derecha
				actionView.requestPaint();
				tableView.invalidate();
				slideOffset += 10;
				if (slideOffset > 102)
				{
					state = 0;
				}
				break;
			case 0:
				return;
		}
	}

	/**
	 * Rows are stacked upward from group 0 at the bottom, so direction 1, from key -2, lowers the
	 * group index. Both ends wrap around. The skip loops end because only group 4 can be disabled
	 * here.
	 */
	private void scrollSelection()
	{
		final long now = System.currentTimeMillis();
		final long elapsed = now - lastTime;
		if (elapsed > 200 || moving)
		{
			lastTime = now;
			moving = false;
			if (direction == 1)
			{
				// movimiento abajo
				selectedGroup--;
				if (selectedGroup < 0)
				{
					selectedGroup = optionGroups.length - 1;
				}
				while (optionEnabled[selectedGroup] == false)
				{
					selectedGroup--;
					if (selectedGroup < 0)
					{
						selectedGroup = optionGroups.length - 1;
					}
				}
			}

			if (direction == -1)
			{
				// moviento arriba
				selectedGroup++;
				if (selectedGroup > optionGroups.length - 1)
				{
					selectedGroup = 0;
				}
				while (optionEnabled[selectedGroup] == false)
				{
					selectedGroup++;
					if (selectedGroup > optionGroups.length - 1)
					{
						selectedGroup = 0;
					}
				}
			}
		}

		// The mode row shows a tick only while it is selected and its choice equals the table
		// view's current screen; this is recomputed on every update while the panel is open.
		if (selectedGroup == 2)
		{
			if (selectedIndex[selectedGroup] == tableView.screenId)
			{
				optionChecked[2] = true;
			}
			else
			{
				optionChecked[2] = false;
			}
		}
		else
		{
			optionChecked[2] = false;
		}
	}

	public final void syncToggle()
	{
		// Sends the current betting toggle to the owner again.
		owner.setBettingEnabled(optionChecked[3]);
	}

	public final boolean isFirstOptionSelected()
	{
		// Either group 0 action sets this, and nothing in this class clears it.
		return optionChecked[0];
	}

	/**
	 * The group 4 check, where the menu has one, is always cleared. The rest resets only if the
	 * menu is open, closing it at once without the slide.
	 */
	public final void reset()
	{
		if (optionChecked.length > 4)
		{
			optionChecked[4] = false;
		}
		if (!isOpen())
		{
			return;
		}
		state = 0;
		selectedGroup = 2;
		groupCount = 0;
		direction = 0;
		moving = false;
	}

	public final void paint()
	{
		if (state == 1 || state == 2 || state == 3)
		{
			final int clipX = graphics.getClipX();
			final int clipY = graphics.getClipY();
			final int clipWidth = graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();

			// The panel is 102 px wide at x 75+slideOffset, with 20 px per group, and ends at y
			// 203. With five groups its top is at y 102. The saved clip is restored at the end.
			graphics.clipRect(75 + slideOffset, 202 - optionGroups.length * 20, 102, optionGroups.length * 20 + 1);

			graphics.setColor(0);
			graphics.fillRect(75 + slideOffset, 202 - optionGroups.length * 20, 102, optionGroups.length * 20 + 1);
			graphics.setColor(0xFFFFFF);
			graphics.drawRect(75 + slideOffset, 202 - optionGroups.length * 20, 101, optionGroups.length * 20);

			int row = -1;

			// row counts only enabled groups, so a hidden group 4 leaves no gap in the stack.
			for (int group = 0; group < optionGroups.length; group++)
			{
				if (optionEnabled[group])
				{
					row++;
					int top = (row + 1) * 20;
					if (group == selectedGroup)
					{
						graphics.setColor(0xFFFFFF);
						graphics.drawRect(75 + 2 + slideOffset, 202 - top + 2, 96, 16);
					}
					// choice
					if (optionChecked[group])
					{
						icons.currentFrame = 2;
						// Centres the icon vertically in the 20 px row; the tick frame sits at x
						// 151 plus the slide offset.
						int iconOffset = (20 / 2) - icons.getFrameHeight() / 2;
						icons.draw(75 + 76 + slideOffset, 202 - top + iconOffset, graphics);
					}
					if (optionGroups[group].length > 1)
					{
						if (group == selectedGroup)
						{
							// Arrow frames 0 and 1 flank the choice only on the selected row with
							// several choices.
							icons.currentFrame = 0;
							int iconOffset = (20 / 2) - icons.getFrameHeight() / 2;
							icons.draw(75 + textLeftPadding + 1 + slideOffset, 202 - top + iconOffset, graphics);
							icons.currentFrame = 1;
							icons.draw(176 - icons.getFrameWidth() - textLeftPadding + slideOffset, 202 - top + iconOffset, graphics);
						}
					}
					int textX = textLeftPadding + 76 + slideOffset;
					// solo aplica para la opcion seleccionada
					int anchor = Graphics.LEFT | Graphics.VCENTER;
					StringBuffer text = optionGroups[group][selectedIndex[group]];

					if (group == selectedGroup)
					{
						// nombre del mensaje seleccionado
						if (optionGroups[group].length > 1)
						{
							// A selected multi-choice row centres its text at x 126, between the
							// arrows; other rows are left-aligned at x 82.
							anchor = Graphics.HCENTER | Graphics.VCENTER;
							textX = 51 + 75 + slideOffset;
						}
					}
					else
					{
						// When not selected, the mode row shows labels[62] instead of its current
						// choice. Group 0 shows labels[67] with a separator line at the top of its
						// row.
						if (group == 2)
						{
							text = labels[62];
						}
						else if (group == 0)
						{
							graphics.drawLine(75 + slideOffset, 202 - top + 2, 75 + 102 + slideOffset, 202 - top + 2);
							text = labels[67];
						}
					}
					textRenderer.drawText(text, true, textX, 202 - top + 10, anchor, graphics);
				}
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
