/*
 * Plays one looping MIDI resource at a time through a shared instance; volume 0 means no player
 * exists. play releases any current player, records the path and loop count, and builds a player
 * only when volume is above 0. setVolume adjusts the live volume control if there is one.
 * Otherwise it starts the recorded track when rising from 0, or releases the player while keeping
 * the path.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
	 private static MusicPlayer instance;
	 public String trackPath;
	 private Player player;
	 private VolumeControl volumeControl;
	 private int loopCount;
	  int volume = 100;
	 
	public static final MusicPlayer getInstance()
	  {			
		  if (instance == null)
		    {
		      instance = new MusicPlayer();
		    }
		    return instance;
		}
	public final void setVolume(int level)
	  {
	    if (level != 0)
	    {
	      boolean wasSilent = this.volume == 0;
	      this.volume = level;
	      if (this.volumeControl != null) {
	        this.volumeControl.setLevel(level);
	        return;
	      }
	      if (wasSilent) {
	        if (this.trackPath != null) {
	          play(this.trackPath, this.loopCount);
	        }
	        return;
	      }
	    } else {
	      // release clears trackPath, so the path is saved here and restored for a later setVolume
	      // to replay.
	      String fileToRestore = this.trackPath;
	      this.volume = 0;
	      release();
	      this.trackPath = fileToRestore;
	    }
	  }
	
	public final void play(String path, int loops)
	  {
	    if (this.player != null) {
	      release();
	    }
	    this.trackPath = path;
	    this.loopCount = loops;
	    if (this.volume > 0) {
	      try {
	        this.player = Manager.createPlayer(getClass().getResourceAsStream(this.trackPath), "audio/midi");
	        // 100 and 200 are the MMAPI UNREALIZED and REALIZED states, so the player is realized
	        // and then prefetched before start.
	        if (this.player.getState() == 100) {
	          this.player.realize();
	        }
	        if (this.player.getState() == 200) {
	          this.player.prefetch();
	        }
	        this.volumeControl = ((VolumeControl) this.player.getControl("VolumeControl"));
	        this.volumeControl.setLevel(this.volume);
	        this.player.setLoopCount(this.loopCount);
	        this.player.start();
	      }
	      catch (Exception e)
	      {
	      }
	    }
	  }
	public final void release()
	  {
	    try
	    {
	      if (this.player != null) {
	        // A STARTED (400) player is stopped, then deallocated once PREFETCHED (300), before
	        // closing.
	        if (this.player.getState() == 400) {
	          this.player.stop();
	        }
	        if (this.player.getState() == 300) {
	          this.player.deallocate();
	        }
	        this.player.close();
	        this.player = null;
	        this.volumeControl = null;
	      }
	    }
	    catch (Exception e)
	    {
	    }
	    this.trackPath = null;
	  }

}
