/*
 * MIDlet entry point. The constructor keeps a static reference to the instance, installs the poker
 * screen as the scene of the shared GameScreen and starts it; the platform then shows that screen
 * through startApp and stops it through destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MobilePoker extends MIDlet
{
    private static MobilePoker instance;
	public MobilePoker() 
	{	
        instance = this;		
		GameScreen.getInstance().setScene(PokerGameScreen.getInstance());
		GameScreen.getInstance().start();								
	}    
    
    public static final MobilePoker getInstance() 
    {
        return instance;
    }
	
	public final void exit()
	{		        
		// Stops the screen first; notifyDestroyed then tells the platform that the MIDlet has
		// ended.
		destroyApp(true);
        notifyDestroyed();    
	}

    public final void startApp()
    {
		Display.getDisplay(this).setCurrent(GameScreen.getInstance());        		
    }
    
    public final void pauseApp()
    {
    }
    
    public final void destroyApp(boolean unconditional) 
    {
		GameScreen.getInstance().stop();		
    }
}
