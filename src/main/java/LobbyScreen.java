import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Lobby screen listing the tables and their seats
public final class LobbyScreen extends BaseScreen implements CommandListener
{
    private static ImageStrip theme;
    public static final void setTheme(ImageStrip imageStrip)
    {
        theme = imageStrip;
    }
    public static final void clearTheme()
    {
        theme = null;
    }

    private Button menuButton;
    private Button actionButton;
    private ListingEntry selectedSeat;           
    
    private Vector allSeats = new Vector();
    private Vector visibleSeats = new Vector();
    private int cursor = 0;
    private int scrollOffset = 0;
    private boolean repaintPending;
    private long lastScrollTime;
    private int scrollDirection;
    private boolean scrolling = false;
    
    private StringBuffer detailText = new StringBuffer();
    public boolean showAll;
	
	public LobbyScreen()
	{		
		super(GameScreen.getInstance().getGraphics());
        listener = this;		
	}		
	
	private void sendSelectedSeat()
	{
		ListingEntry entry = (ListingEntry)visibleSeats.elementAt(cursor);
        PokerGameScreen.getInstance().startTable(entry.itemId, entry.isFree, entry.kind, entry.targetState);                    				
	}
    
    public final void reset()
    {
        scrolling = false;
        cursor = 0;
        scrollOffset = 0;
        paintList(); 
    }
	   	
    public final void onCommand(Widget sender, int commandId) 
	{   
        if (sender == menuButton)
        {
            if (commandId == -7)
            {                     
                clearSeats();
                PokerGameScreen.getInstance().sendTableAction();                                                                                    
            }
            
            return;
        }
        
        if (sender == actionButton)
        {
            switch (commandId)
            {
                case -6: //Join table button, for the seat whose details are shown
                    setDialog(null);  
                    PokerGameScreen.getInstance().startTable(selectedSeat.itemId, selectedSeat.isFree, selectedSeat.kind, selectedSeat.targetState);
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
                
            case -6:
                ListingEntry entry = (ListingEntry)visibleSeats.elementAt(cursor);
                selectedSeat = entry;
                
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
            
            case -5:
                sendSelectedSeat();
                break;
            
            case -7:
                PokerGameScreen.getInstance().sendTableAction();                
                break;                                
        }        
	}	
    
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
        detailText.append(entry.currentState);
        detailText.append('/');
        detailText.append(entry.targetState);
                    
        detailText.append('\n');
        detailText.append(PokerGameScreen.menuLabels[9]);
        detailText.append(' ');
        detailText.append(entry.quantity);            
                    
        detailText.append('\n');
        detailText.append(PokerGameScreen.menuLabels[10]);
        detailText.append(" $");
        detailText.append(PokerGameScreen.formatScore((int)entry.timestamp));
        
        detailText.append('\n');
        detailText.append(PokerGameScreen.menuLabels[11]);
        detailText.append(' ');        
        detailText.append(entry.maxQuantity);
        detailText.append('%');
    }
    
    public final void onKeyRelease(Widget sender, int commandId) 
    {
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
        if (scrollDirection == 0 && !repaintPending)
            return;
            
        repaintPending = false;

        {
            long now = System.currentTimeMillis();
            long delta = now - lastScrollTime;
            if (delta > 200 || scrolling)
            {
                lastScrollTime = now;
                scrolling = false;
                 
                if (scrollDirection == 1 && cursor < visibleSeats.size() - 1)
                {   
                    cursor++;
                    
                    if (cursor - scrollOffset >= 6)
                        scrollOffset++;
                }
                
                if (scrollDirection == -1 && cursor > 0)
                {
                    cursor--;    
                    
                    if (cursor < scrollOffset && scrollOffset > 0)
                        scrollOffset--;                 
                }
            }            
        }


        paintList();
	}

    private void paintList()
    {        
        BitmapFont smallFont = PokerGameScreen.smallFont;
        BitmapFont headerFont = PokerGameScreen.largeFont;
        
        // title bar
        theme.currentFrame = 0;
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
        
        for (int row = 0; row < 6; row++)
        {
            if (row == cursor - scrollOffset)
                graphics.setColor(0x6699cc);
            else
                graphics.setColor(rowColors[row % 2]);
            
            graphics.fillRect(0, listTop + row * rowHeight, 128, rowHeight);
        }
        
        if (visibleSeats.size() > 0)
        {
            if (menuButton != null)
            {
                menuButton = null;
                setDialog(null);
            }
            
            for (int index = scrollOffset; index < Math.min(scrollOffset + 6, visibleSeats.size()); index++)
            {
                ListingEntry entry = (ListingEntry)visibleSeats.elementAt(index);
                int rowY = listTop + rowHeight * (index - scrollOffset);
                
                // the name is clipped to its column
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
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
                seatsText.append(entry.currentState);
                seatsText.append('/');
                seatsText.append(entry.targetState);
                smallFont.drawText(seatsText, false, 61, rowY + 1, Graphics.TOP | Graphics.LEFT, graphics);
                
                smallFont.drawText(entry.label, false, 128, rowY + 1, Graphics.TOP | Graphics.RIGHT, graphics);
            }
        }
        else if (menuButton == null)
        {
            menuButton = new Button(1, 28, 126, 100, 5, 0x000000, 0xffffff, smallFont, graphics);
            menuButton.setText(PokerGameScreen.menuLabels[8]);
            menuButton.rightLabel = PokerGameScreen.menuLabels[39];
            menuButton.listener = this;
            setDialog(menuButton);
        }
        
        // bottom bar with the soft key labels
        GameScreen.drawTiled(theme, 0, 128 - headerHeight, 128, headerHeight, graphics);
        headerFont.drawText(PokerGameScreen.menuLabels[39], true, 126, 114, Graphics.TOP | Graphics.RIGHT, graphics);
        headerFont.drawText(PokerGameScreen.menuLabels[42], true, 2, 114, Graphics.TOP | Graphics.LEFT, graphics);
        
        paintScrollArrows();
    }

    public final void addSeat(ListingEntry entry)
    {    
        insertSorted(entry, allSeats);
                
        if (showAll || (!showAll && !entry.isAtTarget()))
            insertSorted(entry, visibleSeats);
    }
    
    private void insertSorted(ListingEntry entry, Vector seats)
    {
        synchronized (seats)
        {
            boolean inserted = false;
                    
            for (int i = 0; i < seats.size(); i++)
            {
                ListingEntry old = (ListingEntry)seats.elementAt(i);
                
                if (old.sortKey < entry.sortKey)
                {
                    seats.insertElementAt(entry, i);
                    inserted = true;
                    break;           
                }                
            }
            
            if (!inserted)
                seats.addElement(entry);
        }            
    }
        
    public final void clearSeats()
    {
        synchronized (allSeats)
        {
            allSeats.removeAllElements();
            visibleSeats.removeAllElements();       
        }        
        
        if (GameScreen.getInstance().scene == this)
            paintList();
    }
    
    public final void setSeatState(int itemId, byte state)
    {
        boolean updated = false;
        boolean becameFull = false;
        boolean reopened = false;
        ListingEntry entry = null;
        
        synchronized (allSeats)
        {
            for (int i = 0; i < allSeats.size() && !updated; i++)
            {                
                ListingEntry current = (ListingEntry)allSeats.elementAt(i);
                
                if (current.itemId == itemId)
                {
                    if (state == current.targetState)
                        becameFull = true;
                        
                    if (current.currentState == current.targetState && state < current.targetState)
                        reopened = true;
                        
                    current.currentState = state;
                    updated = true;
                    entry = current;
                    
                    if (parent == actionButton && selectedSeat != null && current.itemId == selectedSeat.itemId)
                    {
                        fillDetailText(current);
                        actionButton.setText(detailText);
                    }
                }
            }
        }
        
        if (updated)
        {
            if (becameFull && !showAll)
                removeSeatFrom(entry.itemId, visibleSeats); 
            
            if (reopened && !showAll)
            {
                entry.computeSortKey();
                insertSorted(entry, visibleSeats);
            }  
        }                                                                                  
    }
    
    public final void removeSeat(int itemId)
    {                
        removeSeatFrom(itemId, allSeats);
        removeSeatFrom(itemId, visibleSeats);
        
        if (parent == actionButton && selectedSeat != null && itemId == selectedSeat.itemId)
            setDialog(null);                  
    }
    
    private void removeSeatFrom(int itemId, Vector seats)
    {
        synchronized (seats)
        {        		
            boolean removed = false;
            
            for (int i = 0; i < seats.size() && !removed; i++)
            {   
                ListingEntry entry = (ListingEntry)seats.elementAt(i);
                
                if (entry.itemId == itemId)
                {	                    
                    seats.removeElementAt(i);
                    removed = true;               
                }
            }    

            // the cursor stays on a row that still exists
            if (seats == visibleSeats && cursor >= seats.size() && cursor > 0)
            {
                cursor--;

                if (cursor < scrollOffset)
                    scrollOffset--;
            }
        }        
    }
    
    private void paintScrollArrows()
    {
        // the scroll range is split into thirds, each with its own arrow frame
        int seats = visibleSeats.size() - 6;
        int scrollPosCount = seats / 3;
        
        theme.currentFrame = 0;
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
                    
            theme.draw(64 - arrowWidth / 2, 128 - barHeight + arrowHeight - 2, graphics);
        }
                    
        //down arrow
        if (scrollOffset < visibleSeats.size() - 6)
        {                    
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
