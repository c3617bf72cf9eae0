/*
 * Draws a bordered, filled text box with centred, wrapped text and optional labels in its two
 * bottom corners. setText copies and wraps the text once, and update repaints the whole box
 * through the graphics context given to the constructor each time it is called.
 */
import javax.microedition.lcdui.Graphics;

public final class Button extends Widget
{        
    /**
     * The button owns this buffer and setText copies into it, so a caller may reuse its own buffer
     * afterwards.
     */
    private StringBuffer text;
    public StringBuffer leftLabel;
    public StringBuffer rightLabel;
    private int originX;
    private int originY;
    private int boxWidth;
    private int boxHeight;
    private int padding;
    private int borderColor;
    private int fillColor;
    private BitmapFont font;
    
    public Button(int x0, int y0, int width, int height, int padding, int borderColor, int fillColor, BitmapFont font, Graphics g)
    {
        super(g);
        this.originX = x0;
        this.originY = y0;
        this.boxWidth = width;
        this.boxHeight = height;     
        this.padding = padding; 
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.font = font;
        text = new StringBuffer(); 
    }
    
    public final void setText(StringBuffer text)
    {
        this.text.setLength(0);
        this.text.append(text);  
        
        // The wrap width leaves out the padding on both sides, so a 126-wide box with padding 5
        // wraps at 116.
        font.wrapText(this.text, boxWidth - 2 * padding);                          
    }
    
    public final void update()
    {                                                
        graphics.setColor(borderColor);
	    // drawRect covers width+1 by height+1 pixels, so the border spans exactly boxWidth columns
	    // and boxHeight+1 rows.
	    graphics.drawRect(originX, originY, boxWidth - 1, boxHeight);				
		
		graphics.setColor(fillColor);
		// The fill starts one pixel in and stops one short of the right and bottom border lines,
		// so the border stays visible.
		graphics.fillRect(originX + 1, originY + 1, boxWidth - 2, boxHeight - 1);         
        
        font.drawText(text, false, originX + (boxWidth / 2), originY + (boxHeight / 2), Graphics.HCENTER | Graphics.VCENTER, graphics);
        
        // Both labels share a baseline that sits padding above the box bottom: a box at y 28 with
        // height 100 and padding 5 puts it at 123.
        int bottom = originY + boxHeight - padding;
        
        // The labels are public fields, and a null label is not drawn.
        if (leftLabel != null)
            font.drawText(leftLabel, true, originX + padding, bottom, Graphics.LEFT | Graphics.BOTTOM, graphics);
        
        if (rightLabel != null)
        {
            int right = originX + boxWidth - padding;
            font.drawText(rightLabel, true, right, bottom, Graphics.RIGHT | Graphics.BOTTOM, graphics);
        }        
    }
}
