/*
 * Keeps table entries sorted by sortKey and paints them as a 13-row window with a header, column
 * titles, a soft-key bar and scroll arrows. addItem, updateItemState and removeItem keep allItems
 * and visibleItems in step. With showAll false, full tables stay out of visibleItems, and a table
 * that drops below its seat count is put back in. onCommand turns keys into a scroll direction,
 * which update turns into selection and offset moves and a repaint. The soft and select keys open
 * a detail dialog or start the chosen table. setSprites must be called before any paint, because
 * paintList reads the shared strip.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrollable list of ListingEntry rows shown 13 at a time. Every item is kept in allItems, and the
 * rows on screen come from visibleItems; both are ordered by descending priority.
 */
public final class ListScreen extends BaseScreen implements CommandListener
{

	/**
	 * Shared by every ListScreen and read on each paint, so it stays null until setSprites runs
	 * and after clearSprites.
	 */
	private static ImageStrip sprites;

	public static final void setSprites(final ImageStrip strip)
	{
		sprites = strip;
	}

	public static final void clearSprites()
	{
		sprites = null;
	}

	/**
	 * emptyNotice exists only while visibleItems is empty: paintList creates it and later drops
	 * it. itemMenu is built on the first -6 press and then reused.
	 */
	private Button emptyNotice, itemMenu;

	private Vector allItems = new Vector(), visibleItems = new Vector();

	// variables de menu y scroll
	private int selectedIndex = 0, scrollOffset = 0;
	/**
	 * Set by requestRedraw so that update repaints once even when no scroll key is held.
	 */
	private boolean redrawRequested;

	/**
	 * Time of the last key press or scroll step; update repeats a step every 200 ms while a key
	 * stays down.
	 */
	private long lastKeyTime;

	// 1 baja la seleccion, -1 la sube
	private int scrollDirection;

	/**
	 * True just after a key press, so the first step happens at once instead of after 200 ms; each
	 * step clears it.
	 */
	private boolean scrolling = false;

	/**
	 * The entry captured when the info dialog opened, so later changes to the list do not change
	 * which table the dialog refers to.
	 */
	private ListingEntry selectedItem;

	private StringBuffer infoText = new StringBuffer();

	/**
	 * Read only when items are added or updated, so changing it does not refilter entries already
	 * held.
	 */
	public boolean showAll;

	public ListScreen()
	{
		super(GameScreen.getInstance().getGraphics());
		selectedIndex = 0;
		scrollOffset = 0;
		infoText = new StringBuffer();
		// Routes this screen's own key events into onCommand.
		listener = this;
	}

	private final void applySelected()
	{
		// selectedIndex must lie within visibleItems, because elementAt reads that row directly.
		final ListingEntry it = (ListingEntry) visibleItems.elementAt(selectedIndex);
		PokerGameScreen.getInstance().startTable(it.tableId, it.isFree, it.kind, it.seatCount);
	}

	public final void resetScroll()
	{
		scrolling = false;
		selectedIndex = 0;
		scrollOffset = 0;
		paintList();
	}

	public final void onCommand(final Widget c, final int k)
	{

		// Events from the two dialogs are handled here and then return, so their keys never reach
		// the list handling below.
		if (c == emptyNotice)
		{
			switch (k)
			{
				case -7:
					// On the empty notice, -7 empties both lists before sending the table action.
					clearItems();
					PokerGameScreen.getInstance().sendTableAction();
					break;
			}
			return;
		}
		else if (c == itemMenu)
		{
			switch (k)
			{
				case -7:
					// Closing the menu repaints the list that was under it.
					setDialog(null);
					paintList();
					break;
				case -6:
					setDialog(null);
					// Starts the table captured when the menu opened, not the row that is selected
					// now.
					PokerGameScreen.getInstance().startTable(selectedItem.tableId, selectedItem.isFree, selectedItem.kind, selectedItem.seatCount);
					break;
			}
			return;
		}

		switch (k)
		{
			case -7:
				PokerGameScreen.getInstance().sendTableAction();
				break;
				// mostrar opciones
			case -6:

				selectedItem = (ListingEntry) visibleItems.elementAt(selectedIndex);

				if (itemMenu == null)
				{
					itemMenu = new Button(1, 120, 174, 100, 5, 0, 0xFFFFFF, PokerGameScreen.smallFont, graphics);
					itemMenu.rightLabel = PokerGameScreen.menuLabels[39];
					itemMenu.leftLabel = PokerGameScreen.menuLabels[43];
					itemMenu.listener = this;
				}

				// infoText is a single shared buffer handed to itemMenu, and updateItemState later
				// rebuilds it in place.
				buildInfoText(selectedItem);

				itemMenu.setText(infoText);
				setDialog(itemMenu);
				break;
			case -5:
				applySelected();
				break;
			case -2:
				// A press only records direction and time; update does the actual move, and
				// onKeyRelease stops it.
				lastKeyTime = System.currentTimeMillis();
				scrollDirection = 1;
				scrolling = true;
				break;
			case -1:
				lastKeyTime = System.currentTimeMillis();
				scrollDirection = -1;
				scrolling = true;
				break;
		}
	}

	/**
	 * Builds four lines of text for the info dialog, for example "3/9" for 3 players at 9 seats.
	 * averagePot is cast to int before formatting, so any fraction is dropped.
	 */
	private void buildInfoText(final ListingEntry it)
	{
		infoText.setLength(0);
		infoText.append(it.name);
		infoText.append(' ');
		infoText.append(it.label);
		infoText.append(' ');
		infoText.append(it.isFree ? PokerGameScreen.menuLabels[6] : PokerGameScreen.menuLabels[7]);

		infoText.append('\n');

		infoText.append(PokerGameScreen.menuLabels[12]);
		infoText.append(' ');
		infoText.append(it.playerCount);
		infoText.append('/');
		infoText.append(it.seatCount);

		infoText.append('\n');

		infoText.append(PokerGameScreen.menuLabels[9]);
		infoText.append(' ');
		infoText.append(it.handsPerHour);

		infoText.append('\n');

		infoText.append(PokerGameScreen.menuLabels[10]);
		infoText.append(" $");
		infoText.append(PokerGameScreen.formatScore((int) it.averagePot));

		infoText.append('\n');

		infoText.append(PokerGameScreen.menuLabels[11]);
		infoText.append(' ');
		infoText.append(it.flopPercent);

		infoText.append('%');
	}

	public final void onKeyRelease(final Widget c, final int k)
	{
		if (k == -2 || k == -1)
		{
			scrollDirection = 0;
			scrolling = false;
		}
	}

	public final void requestRedraw()
	{
		redrawRequested = true;
	}

	/**
	 * Example: with selectedIndex 12 and scrollOffset 0, a down step gives 13, and 13-0 >= 13
	 * raises the offset to 1, so the selection stays on the bottom row. Going up from index 5 at
	 * offset 5 gives 4, and 4 < 5 lowers the offset to 4. A redraw request with no direction
	 * simply repaints.
	 */
	public final void update()
	{
		if (scrollDirection != 0 || redrawRequested)
		{
			redrawRequested = false;
			final long now = System.currentTimeMillis();
			final long elapsed = now - lastKeyTime;
			if (elapsed > 200 || scrolling)
			{
				lastKeyTime = now;
				scrolling = false;

				if (scrollDirection == 1 && selectedIndex < visibleItems.size() - 1)
				{
					selectedIndex++;
					// 13 lineas visibles
					if (selectedIndex - scrollOffset >= 13)
					{
						scrollOffset++;
					}
				}

				if (scrollDirection == -1 && selectedIndex > 0)
				{
					selectedIndex--;
					if (selectedIndex < scrollOffset && scrollOffset > 0)
					{
						scrollOffset--;
					}
				}
			}

			paintList();
		}
	}

	/**
	 * Repaints the whole screen each time, in a 176 by 220 layout.
	 */
	private void paintList()
	{

		final BitmapFont smallFont = PokerGameScreen.smallFont;
		final BitmapFont largeFont = PokerGameScreen.largeFont;

		// getFrameHeight() follows the current frame, so frame 0 is selected to size the header band.
		sprites.currentFrame = 0;
		int top = sprites.getFrameHeight();

		GameScreen.drawTiled(sprites, 0, 0, 176, sprites.getFrameHeight(), graphics);
		largeFont.drawText(PokerGameScreen.menuLabels[15], true, 88, top / 2, Graphics.HCENTER | Graphics.VCENTER, graphics);

		// TITULOS LISTA
		graphics.setColor(0x3366);
		// The column title bar is 16 px high, and rowsTop starts one pixel below its bottom line.
		graphics.fillRect(0, top, 176, 16);
		graphics.setColor(0);
		graphics.drawLine(0, top + 16, 176, top + 16);
		largeFont.drawText(PokerGameScreen.menuLabels[0], false, 1, top + 2, Graphics.TOP | Graphics.LEFT, graphics);
		largeFont.drawText(PokerGameScreen.menuLabels[1], false, 80, top + 2, Graphics.TOP | Graphics.LEFT, graphics);
		largeFont.drawText(PokerGameScreen.menuLabels[2], false, 90, top + 2, Graphics.TOP | Graphics.LEFT, graphics);
		largeFont.drawText(PokerGameScreen.menuLabels[3], false, 150, top + 2, Graphics.TOP | Graphics.LEFT, graphics);
		final int rowsTop = 16 + top + 1;

		final int maxLines = 13;

		final int lineHeight = smallFont.getLineHeight() + 2;

		final int[] colors = { 0xFFFFFF, 0xE5E5E5 };

		// All 13 row backgrounds are painted even when there are fewer items. The selected row is
		// highlighted, and the others alternate between two colours.
		for (int row = 0; row < maxLines; row++)
		{
			if (row == selectedIndex - scrollOffset)
			{
				graphics.setColor(0x6699CC);
			}
			else
			{
				graphics.setColor(colors[row % 2]);
			}
			graphics.fillRect(0, rowsTop + row * lineHeight, 176, lineHeight);
		}

		if (visibleItems.size() > 0)
		{
			// Once any item is visible, the empty notice is dropped and its dialog closed.
			if (emptyNotice != null)
			{
				// liberar el aviso de lista vacia
				emptyNotice = null;
				setDialog(null);
			}
			// Draws entries from scrollOffset up to min(scrollOffset+13, size)-1; for example 20
			// items at offset 7 give entries 7 to 19.
			for (int e = scrollOffset; e < Math.min(scrollOffset + maxLines, visibleItems.size()); e++)
			{
				final ListingEntry it = (ListingEntry) visibleItems.elementAt(e);
				final int clipX = graphics.getClipX();
				final int clipY = graphics.getClipY();
				final int clipW = graphics.getClipWidth();
				final int clipH = graphics.getClipHeight();
				// Clips the name to a 75 px column so that long names do not run into the type
				// column; the saved clip is restored right after.
				graphics.clipRect(1, rowsTop + lineHeight * (e - scrollOffset), 75, lineHeight);
				smallFont.drawText(it.name, it.isFree, 1, rowsTop + lineHeight * (e - scrollOffset) + 1,
						Graphics.TOP | Graphics.LEFT, graphics);

				graphics.setClip(clipX, clipY, clipW, clipH);

				smallFont.drawText(it.isFree ? PokerGameScreen.menuLabels[4] : PokerGameScreen.menuLabels[5], false, 80, rowsTop
						+ lineHeight * (e - scrollOffset) + 1, Graphics.TOP | Graphics.LEFT, graphics);

				final StringBuffer cap = new StringBuffer(5);
				cap.append(it.playerCount);
				cap.append('/');
				cap.append(it.seatCount);
				smallFont.drawText(cap, false, 91, rowsTop + lineHeight * (e - scrollOffset) + 1,
						Graphics.TOP | Graphics.LEFT, graphics);

				// The label is right-aligned against x 175.
				smallFont.drawText(it.label, false, 175, rowsTop + lineHeight * (e - scrollOffset) + 1,
						Graphics.TOP | Graphics.RIGHT, graphics);

			}
		}
		else
		{
			// mostrar que no hay items
			if (emptyNotice == null)
			{
				emptyNotice = new Button(1, 120, 174, 100, 5, 0, 0xFFFFFF, smallFont, graphics);
				emptyNotice.setText(PokerGameScreen.menuLabels[8]);
				emptyNotice.rightLabel = PokerGameScreen.menuLabels[39];
				emptyNotice.listener = this;
				setDialog(emptyNotice);
			}
		}

		// SOFT KEYS
		GameScreen.drawTiled(sprites, 0, 220 - top, 176, top, graphics);
		largeFont.drawText(PokerGameScreen.menuLabels[39], true, 174, 206, Graphics.TOP | Graphics.RIGHT, graphics);
		largeFont.drawText(PokerGameScreen.menuLabels[42], true, 2, 206, Graphics.TOP | Graphics.LEFT, graphics);
		paintScrollArrows();

	}

	public final void addItem(final ListingEntry item)
	{
		insertSorted(item, allItems);

		// This condition reduces to showAll || !item.isFull(). allItems gets every entry.
		if (showAll || (!showAll && !item.isFull()))
		{
			insertSorted(item, visibleItems);
		}
	}

	/**
	 * Inserts before the first entry with a lower sortKey, so equal keys keep their arrival order.
	 * Example: keys 9,5,2 with a new 5 become 9,5,5(new),2. An empty list, or a key lower than all
	 * others, appends at the end.
	 */
	private void insertSorted(final ListingEntry item, final Vector list)
	{
		synchronized (list)
		{
			boolean inserted = false;
			for (int i = 0; i < list.size(); i++)
			{
				final ListingEntry other = (ListingEntry) list.elementAt(i);
				if (other.sortKey < item.sortKey)
				{
					list.insertElementAt(item, i);
					inserted = true;
					break;
				}
			}
			if (inserted == false)
			{
				list.addElement(item);
			}
		}
	}

	public final void clearItems()
	{

		// Both lists are emptied under the allItems lock. The repaint happens only while this
		// screen is the current scene.
		synchronized (allItems)
		{
			allItems.removeAllElements();
			visibleItems.removeAllElements();
		}
		if (GameScreen.getInstance().scene == this)
		{
			paintList();
		}
	}

	/**
	 * Updates the first entry with this id to num players. Example with 6 seats: from 6 players to
	 * 5 sets wasFull and puts the entry back into visibleItems, and num 6 sets isFull and removes
	 * it. With showAll true, visibleItems is left alone.
	 */
	public final void updateItemState(final int id, final byte num)
	{
		boolean gotUpdate = false;
		boolean isFull = false;
		boolean wasFull = false;
		ListingEntry updated = null;
		synchronized (allItems)
		{
			for (int i = 0; i < allItems.size() && gotUpdate == false; i++)
			{
				final ListingEntry it = (ListingEntry) allItems.elementAt(i);
				if (it.tableId == id)
				{
					if (num == it.seatCount)
					{
						// se llenó
						isFull = true;
					}

					if (it.playerCount == it.seatCount && num < it.seatCount)
					{
						// ahora está libre
						wasFull = true;
					}

					it.playerCount = num;
					gotUpdate = true;
					updated = it;

					// If the open info dialog shows this table, its text is rebuilt in place.
					if (dialog == itemMenu && selectedItem != null && updated.tableId == selectedItem.tableId)
					{
						// actualizar
						buildInfoText(updated);
						itemMenu.setText(infoText);
					}
				}
			}
		}

		if (gotUpdate)
		{
			if (isFull && !showAll)
			{
				removeItemFrom(updated.tableId, visibleItems);
			}

			if (wasFull && !showAll)
			{
				// The sort key is recomputed after the count change, so the entry is reinserted at
				// its new position.
				updated.computeSortKey();
				insertSorted(updated, visibleItems);
			}
		}

	}

	public final void removeItem(final int id)
	{
		removeItemFrom(id, allItems);
		removeItemFrom(id, visibleItems);

		// The info dialog is closed if it shows the removed table.
		if (dialog == itemMenu && selectedItem != null && id == selectedItem.tableId)
		{
			setDialog(null);
		}
	}

	private void removeItemFrom(final int id, final Vector list)
	{
		synchronized (list)
		{
			boolean exit = false;
			// Stops at the first entry with a matching id, so at most one entry is removed per
			// call.
			for (int i = 0; i < list.size() && exit == false; i++)
			{
				final ListingEntry it = (ListingEntry) list.elementAt(i);
				if (it.tableId == id)
				{
					list.removeElementAt(i);
					exit = true;
				}
			}
			// A selection on the removed last row moves up to the new last row.
			if (list == visibleItems && selectedIndex > 0 && selectedIndex >= list.size())
			{
				selectedIndex--;
			}
		}
	}

	/**
	 * Arrow frames step through three equal bands of the scroll range, sized from visibleItems.
	 * Example: 25 items give step (25-13)/3 = 4. Offsets under 4 use frames 1 and 6, offsets 4 to
	 * 7 use 2 and 5, and higher offsets use 3 and 4. With fewer than 16 items the step is 0, so
	 * only the last band is used.
	 */
	private void paintScrollArrows()
	{
		// flechas
		final int step = (visibleItems.size() - 13) / 3;
		// getFrameHeight() and getFrameWidth() depend on the frame: frame 0 gives the bar height, frame 1 the
		// arrow size.
		sprites.currentFrame = 0;
		final int barHeight = sprites.getFrameHeight();
		sprites.currentFrame = 1;
		final int arrowHeight = sprites.getFrameHeight();
		int arrowWidth = sprites.getFrameWidth();
		// hacia arriba
		if (scrollOffset > 0)
		{
			if (scrollOffset < step)
			{
				sprites.currentFrame = 1;
			}
			else if (scrollOffset < 2 * step)
			{
				sprites.currentFrame = 2;
			}
			else
			{
				sprites.currentFrame = 3;
			}
			// Both arrows are centred at x 88 within the bottom bar: the up arrow sits near the
			// bar's top and the down arrow near its bottom.
			sprites.draw(88 - arrowWidth / 2, 220 - barHeight + arrowHeight - 2, graphics);
		}
		// hacia abajo
		if (scrollOffset < visibleItems.size() - 13)
		{
			if (scrollOffset < step)
			{
				sprites.currentFrame = 6;
			}
			else if (scrollOffset < 2 * step)
			{
				sprites.currentFrame = 5;
			}
			else
			{
				sprites.currentFrame = 4;
			}
			sprites.draw(88 - arrowWidth / 2, 220 - arrowHeight - 2, graphics);
		}
	}
}
