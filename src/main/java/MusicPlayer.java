/*
 * Loads ten MIDI resources into byte arrays once, at construction, using a fixed byte count for
 * each. playTrack builds a new Player from one track's bytes in slot 0 and closes the previous one
 * first, so only one track sounds at a time. playTrack does nothing when settings[0] is 0 or the
 * track is not 2, 4, 7 or 9. stopTrack stops that player but keeps it open until the next
 * playTrack replaces it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
  private PlayerListener listener;
  private Player[] players;
  private String[][] trackResources = {{ "/start.mid" , "audio/midi"}
				  	,{ "/start2.mid", "audio/midi"}
					,{ "/title.mid" , "audio/midi"}
					,{ "/crash.mid" , "audio/midi"}
					,{ "/goal.mid"  , "audio/midi"}
					,{ "/horn.mid"  , "audio/midi"}
					,{ "/jump.mid"  , "audio/midi"}
					,{ "/lose.mid"  , "audio/midi"}
					,{ "/eat.mid"   , "audio/midi"}
					,{ "/game.mid"  , "audio/midi"}
					};
  private byte[][] trackData = new byte[trackResources.length][];
  /**
   * Each entry is the exact read length for the resource at the same index. readFully throws if
   * the resource is shorter, leaving the rest of that array zero. If the resource is longer, only
   * this many bytes are kept.
   */
  private int[] trackSizes = { 113
  			      ,113
  			      ,15438
  			      ,224
  			      ,724
			      ,155
  			      ,179
  			      ,727
  			      ,212
  			      ,27990
  			     };
  
  public MusicPlayer()
  {
    listener = new PlayerListener()
    {
      public void playerUpdate(Player p, String event, Object eventData) { }
    };
    
    players = new Player[ trackResources.length ];
    for(int i = 0; i < players.length; i++)
    {  
      try
      {
        InputStream is = getClass().getResourceAsStream(trackResources[i][0]);
        trackData[i] = new byte[ trackSizes[i] ];
        // The whole track is read, however many reads that takes; a missing resource leaves that
        // slot's data unreadable, and the error is swallowed.
        new DataInputStream(is).readFully(trackData[i]);
        is.close();
      } catch ( Exception e ) { }
    }
  }
  
  public void playTrack(int track, int looping)
  {
    if(ScooterGameCanvas.settings[0] == 0 )
      return;
    if(track != 2&&track != 9&&track != 4&&track != 7)
      return;
    stopTrack();
    try
    {
      if(track < trackData.length)
      {
	// The old player is closed before it is replaced, so its resources are released rather than
	// left with the discarded object.
	if(players[0]!=null)
	  players[0].close();
	players[0] = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), "audio/midi");
        players[0].prefetch();
	players[0].addPlayerListener(listener);
        ((VolumeControl)players[0].getControl("VolumeControl")).setLevel(60);
        players[0].start();
      }
    } catch ( Exception e ) { }
  }

  /**
   * The player is only stopped here, not closed, so playTrack can still close it later.
   */
  public void stopTrack()
  {
    if(players[0] != null)
    {
      try{ players[0].stop(); }
      catch(Exception e) { }
    }
  }
  
}
