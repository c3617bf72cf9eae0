/*
 * Keeps every table reported to it in allTables and the subset it shows in visibleTables, both in
 * descending sortKey order, and paints up to six rows of the shown list with a cursor, scroll
 * arrows, a title bar and a soft-key bar. Table data arrives through addTable, setPlayerCount,
 * removeTable and clearTables, and key commands through onCommand and onKeyRelease. update is
 * called repeatedly and turns held scroll keys into cursor moves and repaints. Both vectors hold
 * the same entry objects, so a count changed through allTables also shows in the visible list.
 * Details and the empty-list notice are shown as Button dialogs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Lobby screen listing the tables and their seats
public final class LobbyScreen extends BaseScreen implements CommandListener
{
    /**
     * One strip is shared by every instance: frame 0 is tiled for the top and bottom bars, frames
     * 1 to 3 are drawn for the up arrow and frames 4 to 6 for the down arrow.
     */
    private static ImageStrip theme;
    public static final void setTheme(ImageStrip imageStrip)
    {
        theme = imageStrip;
    }
    /**
     * paintList reads theme without checking it, so a theme must be set before the lobby is
     * painted.
     */
    public static final void clearTheme()
    {
        theme = null;
    }

    private Button menuButton;
    private Button actionButton;
    /**
     * The table whose details the action dialog shows, kept so that joining and count updates
     * target that table rather than the cursor row.
     */
    private ListingEntry selectedTable;           
    
    private Vector allTables = new Vector();
    private Vector visibleTables = new Vector();
    /**
     * cursor indexes visibleTables, and scrollOffset is the index shown in the top row of the
     * six-row window.
     */
    private int cursor = 0;
    private int scrollOffset = 0;
    /**
     * Set by requestRedraw and consumed by the next update.
     */
    private boolean repaintPending;
    /**
     * scrollDirection is 1 while a key that moves down the list is held, -1 while one that moves
     * up is held, and 0 otherwise. scrolling makes the next update move at once instead of waiting
     * out the 200 ms repeat.
     */
    private long lastScrollTime;
    private int scrollDirection;
    private boolean scrolling = false;
    
    /**
     * Reused for each detail text; the button copies it in setText.
     */
    private StringBuffer detailText = new StringBuffer();
    /**
     * When false, tables whose isFull returns true are left out of visibleTables.
     */
    public boolean showAll;
	
	public LobbyScreen()
	{		
		// Draws through the shared GameScreen graphics and receives its own key commands.
		super(GameScreen.getInstance().getGraphics());
        listener = this;		
	}		
	
	private void joinSelectedTable()
	{
		// Joins the table under the cursor directly, without showing the details dialog.
		ListingEntry entry = (ListingEntry)visibleTables.elementAt(cursor);
        PokerGameScreen.getInstance().startTable(entry.tableId, entry.isFree, entry.kind, entry.seatCount);                    				
	}
    
    public final void reset()
    {
        // Cancels any pending immediate move and returns to the top of the list.
        scrolling = false;
        cursor = 0;
        scrollOffset = 0;
        paintList(); 
    }
	   	
    public final void onCommand(Widget sender, int commandId) 
	{   
        // The empty-list notice reacts only to -7, which clears both lists before sendTableAction;
        // any other command from it does nothing.
        if (sender == menuButton)
        {
            if (commandId == -7)
            {                     
                clearTables();
                PokerGameScreen.getInstance().sendTableAction();                                                                                    
            }
            
            return;
        }
        
        // In the details dialog, -6 joins selectedTable, not the cursor row.
        if (sender == actionButton)
        {
            switch (commandId)
            {
                case -6: //Join table button, for the table whose details are shown
                    setDialog(null);  
                    PokerGameScreen.getInstance().startTable(selectedTable.tableId, selectedTable.isFree, selectedTable.kind, selectedTable.seatCount);
                    break;
                    
                case -7: //Cancel button
                    setDialog(null);    
                    paintList();
                    break;
            }           
            
            return;
        }
                
        switch (commandId)
        {                
            // -2 and -1 only start scrolling toward later or earlier rows. The move itself happens
            // in update, and onKeyRelease stops it.
            case -2:
                lastScrollTime = System.currentTimeMillis();
                scrollDirection = 1;
                scrolling = true;
                break;
            
            case -1:    
                lastScrollTime = System.currentTimeMillis();
                scrollDirection = -1;
                scrolling = true;
                break;               
                
            // Opens the details dialog for the cursor row. The button is created once and reused,
            // and its text is rebuilt each time.
            case -6:
                ListingEntry entry = (ListingEntry)visibleTables.elementAt(cursor);
                selectedTable = entry;
                
                if (actionButton == null)
                {
                    actionButton = new Button(1, 28, 126, 100, 5, 0x000000, 0xffffff, PokerGameScreen.smallFont, graphics);
                    actionButton.rightLabel = PokerGameScreen.menuLabels[39];
                    actionButton.leftLabel = PokerGameScreen.menuLabels[43];
                    actionButton.listener = this;
                }
                
               fillDetailText(entry);                                
               actionButton.setText(detailText);
                                 
               setDialog(actionButton);                
                
                break;
            
            // -5 joins the cursor table without showing its details first.
            case -5:
                joinSelectedTable();
                break;
            
            case -7:
                PokerGameScreen.getInstance().sendTableAction();                
                break;                                
        }        
	}	
    
    /**
     * Builds the details as separate lines: the name, the label and one of two words chosen by
     * isFree; then players/seats; then hands per hour; then the average pot after a dollar sign;
     * and last the flop percentage.
     */
    private void fillDetailText(ListingEntry entry)
    {
        detailText.setLength(0);
        detailText.append(entry.name);
        detailText.append(' ');
        detailText.append(entry.label);    
            
        detailText.append(' ');            
        detailText.append(entry.isFree ? PokerGameScreen.menuLabels[6] : PokerGameScreen.menuLabels[7]);
                        
        detailText.append('\n');
        detailText.append(PokerGameScreen.menuLabels[12]);
        detailText.append(' ');
        detailText.append(entry.playerCount);
        detailText.append('/');
        detailText.append(entry.seatCount);
                    
        detailText.append('\n');
        detailText.append(PokerGameScreen.menuLabels[9]);
        detailText.append(' ');
        detailText.append(entry.handsPerHour);            
                    
        detailText.append('\n');
        detailText.append(PokerGameScreen.menuLabels[10]);
        detailText.append(" $");
        // The average pot is cast to int before formatting, so any fraction is dropped.
        detailText.append(PokerGameScreen.formatScore((int)entry.averagePot));
        
        detailText.append('\n');
        detailText.append(PokerGameScreen.menuLabels[11]);
        detailText.append(' ');        
        detailText.append(entry.flopPercent);
        detailText.append('%');
    }
    
    public final void onKeyRelease(Widget sender, int commandId) 
    {
        // Only releasing one of the two scroll keys stops scrolling.
        if (commandId != -2 && commandId != -1)
            return;
            
        scrollDirection = 0;
        scrolling = false;
    }
    
    public final void requestRedraw()
    {
        repaintPending = true;
    }

	public final void update()
	{ 
        // When no key is held and no redraw was requested there is nothing to do, so the screen is
        // not repainted on every tick.
        if (scrollDirection == 0 && !repaintPending)
            return;
            
        repaintPending = false;

        {
            long now = System.currentTimeMillis();
            long delta = now - lastScrollTime;
            // A held key moves one row each time more than 200 ms has passed. The first move after
            // a press happens at once because scrolling is still true, so holding a key for one
            // second gives that move plus about four more.
            if (delta > 200 || scrolling)
            {
                lastScrollTime = now;
                scrolling = false;
                 
                // Moving down stops at the last entry, and the window follows the cursor. With
                // offset 0, a cursor going from 5 to 6 gives 6 - 0 >= 6, so the offset becomes 1
                // and the cursor sits in the bottom row.
                if (scrollDirection == 1 && cursor < visibleTables.size() - 1)
                {   
                    cursor++;
                    
                    if (cursor - scrollOffset >= 6)
                        scrollOffset++;
                }
                
                if (scrollDirection == -1 && cursor > 0)
                {
                    cursor--;    
                    
                    // Moving up past the top row pulls the window up by one row.
                    if (cursor < scrollOffset && scrollOffset > 0)
                        scrollOffset--;                 
                }
            }            
        }


        // Repaints every time update gets this far, even when no row moved.
        paintList();
	}

    private void paintList()
    {        
        BitmapFont smallFont = PokerGameScreen.smallFont;
        BitmapFont headerFont = PokerGameScreen.largeFont;
        
        // title bar
        theme.currentFrame = 0;
        // The bar height comes from frame 0 and sets where the column headers and the list begin.
        int headerHeight = theme.getFrameHeight();
        GameScreen.drawTiled(theme, 0, 0, 128, theme.getFrameHeight(), graphics);
        headerFont.drawText(PokerGameScreen.menuLabels[15], true, 64, headerHeight / 2, Graphics.HCENTER | Graphics.VCENTER, graphics);
        
        // column headers
        graphics.setColor(0x003366);
        graphics.fillRect(0, headerHeight, 128, 14);
        graphics.setColor(0x000000);
        graphics.drawLine(0, headerHeight + 14, 128, headerHeight + 14);
        headerFont.drawText(PokerGameScreen.menuLabels[0], false, 1, headerHeight + 2, Graphics.TOP | Graphics.LEFT, graphics);
        headerFont.drawText(PokerGameScreen.menuLabels[1], false, 53, headerHeight + 2, Graphics.TOP | Graphics.LEFT, graphics);
        headerFont.drawText(PokerGameScreen.menuLabels[2], false, 61, headerHeight + 2, Graphics.TOP | Graphics.LEFT, graphics);
        headerFont.drawText(PokerGameScreen.menuLabels[3], false, 102, headerHeight + 2, Graphics.TOP | Graphics.LEFT, graphics);
        
        // row backgrounds, the selected row highlighted
        int listTop = 14 + headerHeight + 1;
        int rowHeight = smallFont.getLineHeight() + 2;
        int[] rowColors = {0xffffff, 0xe5e5e5};
        
        // All six row backgrounds are painted even when there are fewer tables. The highlight
        // lands on row cursor - scrollOffset, and the other rows alternate between white and grey.
        for (int row = 0; row < 6; row++)
        {
            if (row == cursor - scrollOffset)
                graphics.setColor(0x6699cc);
            else
                graphics.setColor(rowColors[row % 2]);
            
            graphics.fillRect(0, listTop + row * rowHeight, 128, rowHeight);
        }
        
        if (visibleTables.size() > 0)
        {
            // Once tables exist, the empty-list notice is removed.
            if (menuButton != null)
            {
                menuButton = null;
                setDialog(null);
            }
            
            // Draws at most six entries starting at scrollOffset; with 4 tables and offset 0 the
            // loop stops after index 3.
            for (int index = scrollOffset; index < Math.min(scrollOffset + 6, visibleTables.size()); index++)
            {
                ListingEntry entry = (ListingEntry)visibleTables.elementAt(index);
                int rowY = listTop + rowHeight * (index - scrollOffset);
                
                // the name is clipped to its column
                int clipX = graphics.getClipX();
                // clipRect only narrows the current clip, so the old clip is saved here and
                // restored after the name is drawn.
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // Names are cut to the 51 pixels before the kind column at x 53.
                graphics.clipRect(1, rowY, 51, rowHeight);
                smallFont.drawText(entry.name, entry.isFree, 1, rowY + 1, Graphics.TOP | Graphics.LEFT, graphics);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                
                StringBuffer kindText;
                if (entry.isFree)
                    kindText = PokerGameScreen.menuLabels[4];
                else
                    kindText = PokerGameScreen.menuLabels[5];
                smallFont.drawText(kindText, false, 53, rowY + 1, Graphics.TOP | Graphics.LEFT, graphics);
                
                StringBuffer seatsText = new StringBuffer(5);
                seatsText.append(entry.playerCount);
                seatsText.append('/');
                seatsText.append(entry.seatCount);
                smallFont.drawText(seatsText, false, 61, rowY + 1, Graphics.TOP | Graphics.LEFT, graphics);
                
                // The label is right-aligned at the right screen edge.
                smallFont.drawText(entry.label, false, 128, rowY + 1, Graphics.TOP | Graphics.RIGHT, graphics);
            }
        }
        else if (menuButton == null)
        {
            // When there are no tables, the notice dialog is created once and stays until a later
            // paint finds tables.
            menuButton = new Button(1, 28, 126, 100, 5, 0x000000, 0xffffff, smallFont, graphics);
            menuButton.setText(PokerGameScreen.menuLabels[8]);
            menuButton.rightLabel = PokerGameScreen.menuLabels[39];
            menuButton.listener = this;
            setDialog(menuButton);
        }
        
        // bottom bar with the soft key labels
        GameScreen.drawTiled(theme, 0, 128 - headerHeight, 128, headerHeight, graphics);
        // The soft-key labels go at the right and left edges at y 114.
        headerFont.drawText(PokerGameScreen.menuLabels[39], true, 126, 114, Graphics.TOP | Graphics.RIGHT, graphics);
        headerFont.drawText(PokerGameScreen.menuLabels[42], true, 2, 114, Graphics.TOP | Graphics.LEFT, graphics);
        
        paintScrollArrows();
    }

    /**
     * Every table goes into allTables. The visible list gets it when all tables are shown or when
     * it is not full.
     */
    public final void addTable(ListingEntry entry)
    {    
        insertSorted(entry, allTables);
                
        if (showAll || (!showAll && !entry.isFull()))
            insertSorted(entry, visibleTables);
    }
    
    /**
     * Keeps descending sortKey order by inserting before the first entry with a smaller key, so an
     * equal key goes after the entries already present: keys 9,5,2 plus a new 5 give 9,5,5,2. If
     * no entry has a smaller key, the new one is appended. Only the vector being changed is
     * locked.
     */
    private void insertSorted(ListingEntry entry, Vector tables)
    {
        synchronized (tables)
        {
            boolean inserted = false;
                    
            for (int i = 0; i < tables.size(); i++)
            {
                ListingEntry old = (ListingEntry)tables.elementAt(i);
                
                if (old.sortKey < entry.sortKey)
                {
                    tables.insertElementAt(entry, i);
                    inserted = true;
                    break;           
                }                
            }
            
            if (!inserted)
                tables.addElement(entry);
        }            
    }
        
    public final void clearTables()
    {
        // Only allTables is locked while both vectors are emptied.
        synchronized (allTables)
        {
            allTables.removeAllElements();
            visibleTables.removeAllElements();       
        }        
        
        // Repaints only while the lobby is the current scene.
        if (GameScreen.getInstance().scene == this)
            paintList();
    }
    
    /**
     * Updates the count on the first allTables entry with this id. The visible list holds the same
     * object, so its row changes too.
     */
    public final void setPlayerCount(int tableId, byte playerCount)
    {
        boolean updated = false;
        boolean becameFull = false;
        boolean reopened = false;
        ListingEntry entry = null;
        
        synchronized (allTables)
        {
            for (int i = 0; i < allTables.size() && !updated; i++)
            {                
                ListingEntry current = (ListingEntry)allTables.elementAt(i);
                
                if (current.tableId == tableId)
                {
                    // becameFull is set whenever the new count equals seatCount, even if the table
                    // was already full; in that case the later removal finds nothing to remove.
                    if (playerCount == current.seatCount)
                        becameFull = true;
                        
                    // reopened means a full table has dropped below its seat count.
                    if (current.playerCount == current.seatCount && playerCount < current.seatCount)
                        reopened = true;
                        
                    current.playerCount = playerCount;
                    updated = true;
                    entry = current;
                    
                    // Refreshes the open details dialog if it shows this table.
                    if (dialog == actionButton && selectedTable != null && current.tableId == selectedTable.tableId)
                    {
                        fillDetailText(current);
                        actionButton.setText(detailText);
                    }
                }
            }
        }
        
        if (updated)
        {
            // The visible list is changed after the allTables lock is released; removeTableFrom
            // and insertSorted lock visibleTables themselves.
            if (becameFull && !showAll)
                removeTableFrom(entry.tableId, visibleTables); 
            
            if (reopened && !showAll)
            {
                // The sort key is recomputed before the reopened table goes back into the visible
                // list.
                entry.computeSortKey();
                insertSorted(entry, visibleTables);
            }  
        }                                                                                  
    }
    
    /**
     * Drops the table from both lists and closes its details dialog if that dialog is open.
     */
    public final void removeTable(int tableId)
    {                
        removeTableFrom(tableId, allTables);
        removeTableFrom(tableId, visibleTables);
        
        if (dialog == actionButton && selectedTable != null && tableId == selectedTable.tableId)
            setDialog(null);                  
    }
    
    private void removeTableFrom(int tableId, Vector tables)
    {
        synchronized (tables)
        {        		
            boolean removed = false;
            
            // Only the first entry with this id is removed.
            for (int i = 0; i < tables.size() && !removed; i++)
            {   
                ListingEntry entry = (ListingEntry)tables.elementAt(i);
                
                if (entry.tableId == tableId)
                {	                    
                    tables.removeElementAt(i);
                    removed = true;               
                }
            }    

            // the cursor stays on a row that still exists
            if (tables == visibleTables && cursor >= tables.size() && cursor > 0)
            {
                // With 3 visible tables and the cursor at 2, removing one leaves a size of 2, so
                // the cursor becomes 1. If that row is above the window, the window moves up one
                // row.
                cursor--;

                if (cursor < scrollOffset)
                    scrollOffset--;
            }
        }        
    }
    
    private void paintScrollArrows()
    {
        // the scroll range is split into thirds, each with its own arrow frame
        int hiddenRows = visibleTables.size() - 6;
        // With 15 tables there are 9 hidden rows and thirds of 3: offsets 1 and 2 use up frame 1,
        // offsets 3 to 5 frame 2, and offsets 6 to 9 frame 3. With fewer than 3 hidden rows the
        // count is 0, so the last frame of each arrow is always used.
        int scrollPosCount = hiddenRows / 3;
        
        theme.currentFrame = 0;
        // barHeight comes from frame 0, and arrowHeight and arrowWidth from frame 1, so every
        // arrow frame is placed as if it had frame 1's size.
        int barHeight = theme.getFrameHeight();
        theme.currentFrame = 1;
        int arrowHeight = theme.getFrameHeight();
        
        int arrowWidth = theme.getFrameWidth();
        //up arrow
        if (scrollOffset > 0)
        {
            if (scrollOffset < scrollPosCount)
                theme.currentFrame = 1;
            else if (scrollOffset < scrollPosCount << 1)
                theme.currentFrame = 2;
            else
                theme.currentFrame = 3;                        
                    
            // Both arrows are centred on x 64.
            theme.draw(64 - arrowWidth / 2, 128 - barHeight + arrowHeight - 2, graphics);
        }
                    
        //down arrow
        if (scrollOffset < visibleTables.size() - 6)
        {                    
            // The down-arrow frames run the other way: offsets in the first third use frame 6, the
            // middle third frame 5 and the rest frame 4. The arrow is shown while rows remain
            // below the window.
            if (scrollOffset < scrollPosCount)
                theme.currentFrame = 0x06;
            else if (scrollOffset < scrollPosCount << 1)
                theme.currentFrame = 0x05;
            else
                theme.currentFrame = 0x04;
            theme.draw(64 - arrowWidth / 2, 128 - arrowHeight - 2, graphics);
        }        
    }
}
