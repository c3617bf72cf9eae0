import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrollable list of ListItem rows shown 13 at a time. Every item is kept in allItems, and the
 * rows on screen come from visibleItems; both are ordered by descending priority.
 */
public final class ListScreen extends GameCanvas2 implements CommandListener
{

	/**
	 * Shared by all instances. It must be set before any paint, because paintList and
	 * paintScrollArrows use it without a null check.
	 */
	private static Atlas mainCanvas;

	public static final void setCanvas(final Atlas c)
	{
		mainCanvas = c;
	}

	public static final void clearCanvas()
	{
		mainCanvas = null;
	}

	private IconSet listMenu, itemMenu;

	/**
	 * visibleItems holds the same objects as allItems, minus full items unless showAll is set.
	 */
	private Vector allItems = new Vector(), visibleItems = new Vector();

	// variables de menu y scroll
	private int selectedIndex = 0, scrollOffset = 0;
	private boolean redrawRequested;

	private long lastKeyTime;

	// 1 baja la seleccion, -1 la sube
	private int scrollDirection;

	private boolean scrolling = false;

	private ListItem selectedItem;

	private StringBuffer infoText = new StringBuffer();

	public boolean showAll;

	public ListScreen()
	{
		super(MainCanvas.instance().getGraphics());
		selectedIndex = 0;
		scrollOffset = 0;
		infoText = new StringBuffer();
		listener = this;
	}

	private final void applySelected()
	{
		// Needs a non-empty visibleItems and selectedIndex inside it, or elementAt throws.
		final ListItem it = (ListItem) visibleItems.elementAt(selectedIndex);
		App.instance().openItem(it.id, it.ready, it.address, it.capacity);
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

		// While the empty-list notice is the source, only -7 is handled, and the items are cleared
		// before leaving.
		if (c == listMenu)
		{
			switch (k)
			{
				case -7:
					clearItems();
					App.instance().showMainMenu();
					break;
			}
			return;
		}
		else if (c == itemMenu)
		{
			switch (k)
			{
				case -7:
					setActiveWidget(null);
					paintList();
					break;
				case -6:
					setActiveWidget(null);
					applySelected();
					break;
			}
			return;
		}

		switch (k)
		{
			case -7:
				App.instance().showMainMenu();
				break;
				// mostrar opciones
			case -6:

				selectedItem = (ListItem) visibleItems.elementAt(selectedIndex);

				if (itemMenu == null)
				{
					itemMenu = new IconSet(1, 120, 174, 100, 5, 0, 0xFFFFFF, App.messages, graphics);
					itemMenu.rightLabel = App.texts[39];
					itemMenu.leftLabel = App.texts[43];
					itemMenu.listener = this;
				}

				// infoText is one reused buffer, so updateItemState can rebuild it while the panel
				// is open.
				buildInfoText(selectedItem);

				itemMenu.setText(infoText);
				setActiveWidget(itemMenu);
				break;
			case -5:
				applySelected();
				break;
			case -2:
				// Setting scrolling lets the next tick move at once; a held key then repeats only
				// after more than 200 ms.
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

	private void buildInfoText(final ListItem it)
	{
		infoText.setLength(0);
		infoText.append(it.name);
		infoText.append(' ');
		infoText.append(it.tag);
		infoText.append(' ');
		infoText.append(it.ready ? App.texts[6] : App.texts[7]);

		infoText.append('\n');

		infoText.append(App.texts[12]);
		infoText.append(' ');
		infoText.append(it.count);
		infoText.append('/');
		infoText.append(it.capacity);

		infoText.append('\n');

		infoText.append(App.texts[9]);
		infoText.append(' ');
		infoText.append(it.level);

		infoText.append('\n');

		infoText.append(App.texts[10]);
		infoText.append(" $");
		infoText.append(App.formatMoney((int) it.balance));

		infoText.append('\n');

		infoText.append(App.texts[11]);
		infoText.append(' ');
		infoText.append(it.percent);

		infoText.append('%');
	}

	public final void onKeyReleased(final Widget c, final int k)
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
	 * Runs only while a direction is held or a redraw was requested.
	 */
	public final void tick()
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
						// Example: moving from index 12 to 13 with offset 0 gives 13 - 0 >= 13, so
						// the offset becomes 1 and rows 1 to 13 are shown.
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

	private void paintList()
	{

		final Messages smallI = App.messages;
		final Messages mm = App.smallMessages;

		// height() follows the current frame, so frame 0 is selected to size the header band.
		mainCanvas.frame = 0;
		int top = mainCanvas.height();

		MainCanvas.drawTiled(mainCanvas, 0, 0, 176, mainCanvas.height(), graphics);
		mm.drawString(App.texts[15], true, 88, top / 2, Graphics.HCENTER | Graphics.VCENTER, graphics);

		// TITULOS LISTA
		graphics.setColor(0x3366);
		graphics.fillRect(0, top, 176, 16);
		graphics.setColor(0);
		graphics.drawLine(0, top + 16, 176, top + 16);
		mm.drawString(App.texts[0], false, 1, top + 2, Graphics.TOP | Graphics.LEFT, graphics);
		mm.drawString(App.texts[1], false, 80, top + 2, Graphics.TOP | Graphics.LEFT, graphics);
		mm.drawString(App.texts[2], false, 90, top + 2, Graphics.TOP | Graphics.LEFT, graphics);
		mm.drawString(App.texts[3], false, 150, top + 2, Graphics.TOP | Graphics.LEFT, graphics);
		final int rowsTop = 16 + top + 1;

		final int maxLines = 13;

		final int lineHeight = smallI.lineHeight() + 2;

		final int[] colors = { 0xFFFFFF, 0xE5E5E5 };

		for (int row = 0; row < maxLines; row++)
		{
			// The highlight is drawn even when the list is empty, on row 0.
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
			if (listMenu != null)
			{
				// liberar el aviso de lista vacia
				listMenu = null;
				setActiveWidget(null);
			}
			for (int e = scrollOffset; e < Math.min(scrollOffset + maxLines, visibleItems.size()); e++)
			{
				final ListItem it = (ListItem) visibleItems.elementAt(e);
				// The clip is saved so the name can be cut to the 75 px first column and then
				// restored for the other columns.
				final int clipX = graphics.getClipX();
				final int clipY = graphics.getClipY();
				final int clipW = graphics.getClipWidth();
				final int clipH = graphics.getClipHeight();
				graphics.clipRect(1, rowsTop + lineHeight * (e - scrollOffset), 75, lineHeight);
				smallI.drawString(it.name, it.ready, 1, rowsTop + lineHeight * (e - scrollOffset) + 1,
						Graphics.TOP | Graphics.LEFT, graphics);

				graphics.setClip(clipX, clipY, clipW, clipH);

				smallI.drawString(it.ready ? App.texts[4] : App.texts[5], false, 80, rowsTop
						+ lineHeight * (e - scrollOffset) + 1, Graphics.TOP | Graphics.LEFT, graphics);

				final StringBuffer cap = new StringBuffer(5);
				cap.append(it.count);
				cap.append('/');
				cap.append(it.capacity);
				smallI.drawString(cap, false, 91, rowsTop + lineHeight * (e - scrollOffset) + 1,
						Graphics.TOP | Graphics.LEFT, graphics);

				smallI.drawString(it.tag, false, 175, rowsTop + lineHeight * (e - scrollOffset) + 1,
						Graphics.TOP | Graphics.RIGHT, graphics);

			}
		}
		else
		{
			// mostrar que no hay items
			if (listMenu == null)
			{
				// Created once while the list is empty; the first paint that finds items drops it.
				listMenu = new IconSet(1, 120, 174, 100, 5, 0, 0xFFFFFF, smallI, graphics);
				listMenu.setText(App.texts[8]);
				listMenu.rightLabel = App.texts[39];
				listMenu.listener = this;
				setActiveWidget(listMenu);
			}
		}

		// SOFT KEYS
		MainCanvas.drawTiled(mainCanvas, 0, 220 - top, 176, top, graphics);
		mm.drawString(App.texts[39], true, 174, 206, Graphics.TOP | Graphics.RIGHT, graphics);
		mm.drawString(App.texts[42], true, 2, 206, Graphics.TOP | Graphics.LEFT, graphics);
		paintScrollArrows();

	}

	public final void addItem(final ListItem itemDesactivo)
	{
		insertSorted(itemDesactivo, allItems);

		// Same as showAll || !isFull(). The item stays in allItems either way, so it can come back
		// into view when it frees up.
		if (showAll || (!showAll && !itemDesactivo.isFull()))
		{
			insertSorted(itemDesactivo, visibleItems);
		}
	}

	/**
	 * Inserts before the first element with lower priority, so equal priorities keep arrival
	 * order. Example: 5,3,3,1 plus a new 3 gives 5,3,3,3(new),1.
	 */
	private void insertSorted(final ListItem item, final Vector list)
	{
		synchronized (list)
		{
			boolean inserted = false;
			for (int i = 0; i < list.size(); i++)
			{
				final ListItem other = (ListItem) list.elementAt(i);
				if (other.priority < item.priority)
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

		// Both lists are cleared under the allItems lock only; the other list methods lock each
		// list separately.
		synchronized (allItems)
		{
			allItems.removeAllElements();
			visibleItems.removeAllElements();
		}
		if (MainCanvas.instance().activeScreen == this)
		{
			paintList();
		}
	}

	/**
	 * Updates the first item with this id and moves it out of or back into visibleItems when it
	 * crosses capacity. Unknown ids are ignored.
	 */
	public final void updateItemState(final int id, final byte num)
	{
		boolean gotUpdate = false;
		boolean isFull = false;
		boolean wasFull = false;
		ListItem it2 = null;
		synchronized (allItems)
		{
			for (int i = 0; i < allItems.size() && gotUpdate == false; i++)
			{
				final ListItem it = (ListItem) allItems.elementAt(i);
				if (it.id == id)
				{
					// True whenever the new count equals capacity, even if it already did;
					// removing an absent item does nothing.
					if (num == it.capacity)
					{
						// se llenó
						isFull = true;
					}

					// Set only on a change from full to below capacity, which is when a hidden
					// item must return.
					if (it.count == it.capacity && num < it.capacity)
					{
						// ahora está libre
						wasFull = true;
					}

					it.count = num;
					gotUpdate = true;
					it2 = it;

					// Keeps an open info panel current for the item it shows.
					if (activeWidget == itemMenu && selectedItem != null && it2.id == selectedItem.id)
					{
						// actualizar
						buildInfoText(it2);
						itemMenu.setText(infoText);
					}
				}
			}
		}

		if (gotUpdate)
		{
			if (isFull && !showAll)
			{
				removeItemFrom(it2.id, visibleItems);
			}

			if (wasFull && !showAll)
			{
				it2.markChanged();
				insertSorted(it2, visibleItems);
			}
		}

	}

	public final void removeItem(final int id)
	{
		removeItemFrom(id, allItems);
		removeItemFrom(id, visibleItems);

		if (activeWidget == itemMenu && selectedItem != null && id == selectedItem.id)
		{
			setActiveWidget(null);
		}
	}

	/**
	 * Removes only the first element with this id.
	 */
	private void removeItemFrom(final int id, final Vector list)
	{
		synchronized (list)
		{
			boolean exit = false;
			for (int i = 0; i < list.size() && exit == false; i++)
			{
				final ListItem it = (ListItem) list.elementAt(i);
				if (it.id == id)
				{
					list.removeElementAt(i);
					exit = true;
				}
			}
		}
	}

	/**
	 * Arrow frames step through three equal bands of the scroll range, sized from allItems.
	 * Example: 25 items give step (25-13)/3 = 4. Offsets under 4 use frames 1 and 6, offsets 4 to
	 * 7 use 2 and 5, and higher offsets use 3 and 4. With fewer than 16 items the step is 0, so
	 * only the last band is used.
	 */
	private void paintScrollArrows()
	{
		// flechas
		final int step = (allItems.size() - 13) / 3;
		// height() and width() depend on the frame: frame 0 gives the bar height, frame 1 the
		// arrow size.
		mainCanvas.frame = 0;
		final int barHeight = mainCanvas.height();
		mainCanvas.frame = 1;
		final int arrowHeight = mainCanvas.height();
		int arrowWidth = mainCanvas.width();
		// hacia arriba
		if (scrollOffset > 0)
		{
			if (scrollOffset < step)
			{
				mainCanvas.frame = 1;
			}
			else if (scrollOffset < 2 * step)
			{
				mainCanvas.frame = 2;
			}
			else
			{
				mainCanvas.frame = 3;
			}
			mainCanvas.draw(88 - arrowWidth / 2, 220 - barHeight + arrowHeight - 2, graphics);
		}
		// hacia abajo
		if (scrollOffset < allItems.size() - 13)
		{
			if (scrollOffset < step)
			{
				mainCanvas.frame = 6;
			}
			else if (scrollOffset < 2 * step)
			{
				mainCanvas.frame = 5;
			}
			else
			{
				mainCanvas.frame = 4;
			}
			mainCanvas.draw(88 - arrowWidth / 2, 220 - arrowHeight - 2, graphics);
		}
	}
}
