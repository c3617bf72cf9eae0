import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Thread
{
  private Player[] players;
  private boolean running = true;
  public boolean soundEnabled = true;
  private int pendingIndex = -1;
  
  private int currentIndex = -1;

  public SoundPlayer(String[] resourceNames, String[] contentTypes, int volume)
  {
    int count = resourceNames.length;
    this.players = new Player[count];

    try
    {
      for (int index = 0; index < count; index++) {
    	// Each resource is read from its own fresh stream of the pack file, because a stream is
    	// closed after its player is built.
    	InputStream resourceStream = getClass().getResourceAsStream("/res.pak");
        InputStream stream = new ResourceStream(resourceStream, resourceNames[index]);
        this.players[index] = Manager.createPlayer(stream, contentTypes[index]);
        this.players[index].realize();
        VolumeControl localVolumeControl;
        if ((localVolumeControl = (VolumeControl)((Controllable) this.players[index]).getControl("VolumeControl")) != null)
        {
          localVolumeControl.setLevel(volume);
        }
        this.players[index].prefetch();
        stream.close();
        System.gc();
      }
    }
    catch (Exception localException1)
    {
    }
  }

  public final void run()
  {
	while (this.running)
    {
      if (this.pendingIndex >= 0) {
	      try {
	          if (this.currentIndex >= 0) {
	            // 300 is Player.PREFETCHED, so only a started player is stopped.
	            if (this.players[this.currentIndex].getState() != 300) {
	            	this.players[this.currentIndex].stop();
	            }
	            // Switching clips frees the old player's resources and prefetches the new one;
	            // replaying the same clip just restarts it.
	            if (this.currentIndex != this.pendingIndex) {
	            	this.players[this.currentIndex].deallocate();
	            	this.players[this.pendingIndex].prefetch();
	            }
	          }
	          this.players[this.pendingIndex].setLoopCount(1);
	          this.players[this.pendingIndex].start();
	          this.currentIndex = this.pendingIndex;
	        }
	        catch (Exception localException)
	        {
	        }

        // Cleared even when playback throws, so a failing clip is not retried every loop.
        this.pendingIndex = -1;
      }
      try{
    	  // Requests are polled every 100 ms, and a later play call overwrites one not yet picked
    	  // up.
    	  Thread.sleep(100L);
      }
      catch (InterruptedException localInterruptedException)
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
      catch (Exception localException2)
      {
      }
      this.players[i] = null;
    }
  }

  public final void play(int index)
  {
    if (this.soundEnabled) { 
    	this.pendingIndex = index;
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
