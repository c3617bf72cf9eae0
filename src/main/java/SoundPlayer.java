import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Thread
{
  private Player[] players;
  private volatile boolean running = true;
  public boolean soundEnabled = true;
  private volatile int pendingIndex = -1;
  
  private int currentIndex = -1;

  public SoundPlayer(String[] resourceNames, String[] contentTypes, int volume)
  {
    int count = resourceNames.length;
    this.players = new Player[count];

    for (int index = 0; index < count; index++) {
      InputStream resourceStream = null;
      try
      {
    	// Each resource is read from its own fresh stream of the pack file, because a stream is
    	// closed after its player is built.
    	resourceStream = getClass().getResourceAsStream("/res.pak");
        InputStream stream = new ResourceStream(resourceStream, resourceNames[index]);
        this.players[index] = Manager.createPlayer(stream, contentTypes[index]);
        this.players[index].realize();
        VolumeControl volumeControl;
        if ((volumeControl = (VolumeControl)this.players[index].getControl("VolumeControl")) != null)
        {
          volumeControl.setLevel(volume);
        }
        this.players[index].prefetch();
        stream.close();
        System.gc();
      }
      catch (Exception ex)
      {
        // A sound that fails leaves only its own player unbuilt; its pack file stream is closed.
        try { if (resourceStream != null) resourceStream.close(); } catch (Exception e) { }
      }
    }
  }

  public final void run()
  {
	while (this.running)
    {
      if (this.pendingIndex >= 0) {
        // The request is taken and cleared at once, so a play call made while it is handled is
        // kept for the next loop; a failing clip is not retried.
        final int index;
        synchronized (this) {
          index = this.pendingIndex;
          this.pendingIndex = -1;
        }
	      try {
	          if (this.currentIndex >= 0) {
	            // Only a started player is stopped.
	            if (this.players[this.currentIndex].getState() != Player.PREFETCHED) {
	            	this.players[this.currentIndex].stop();
	            }
	            // Switching clips frees the old player's resources and prefetches the new one;
	            // replaying the same clip restarts it from the beginning.
	            if (this.currentIndex != index) {
	            	this.players[this.currentIndex].deallocate();
	            	this.players[index].prefetch();
	            } else {
	            	this.players[index].setMediaTime(0L);
	            }
	          }
	          this.players[index].setLoopCount(1);
	          this.players[index].start();
	          this.currentIndex = index;
	        }
	        catch (Exception e)
	        {
	        }
      }
      try{
    	  // Requests are polled every 100 ms, and a later play call overwrites one not yet picked
    	  // up.
    	  Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
      }
    }
	
    for (int i = 0; i < this.players.length; i++)
    {
      try
      {
        if (this.players[i] != null) {
        	this.players[i].close();
        }
      }
      catch (Exception e)
      {
      }
      this.players[i] = null;
    }
  }

  public final void play(int index)
  {
    if (this.soundEnabled) { 
    	synchronized (this) {
    		this.pendingIndex = index;
    	}
    }

  }

  public final void release()
  {
    if (this.players != null)
    {
      for (int i = 0; i < this.players.length; i++)
      {
        if (this.players[i] != null)
        {
          this.players[i].close();
          this.players[i] = null;
        }
      }
    }
    // The loop exits within one sleep; players are closed here and again by run.
    this.running = false;
  }
}
