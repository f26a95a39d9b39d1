/*
 * Loads the MIDI tracks named in trackNames from /mid/ into looping players when an instance is
 * built, and keeps them in a static array that the static methods share. play stops every track
 * and then starts the chosen one from its beginning, unless muted is non-zero. The stop methods
 * halt one track, all but one, or all of them, and closeAll releases the players.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer 
{
	static String[] trackNames = new String[]{"menu.mid","shanjiao.mid","cunzi.mid","shulin.mid","dongxue.mid"};
	/**
	 * Same index as trackNames; constructing a second MidiPlayer overwrites these slots without
	 * closing the earlier players.
	 */
	private static Player[] players = new Player[trackNames.length];
	/**
	 * Any non-zero value turns play into a no-op; the stop and close methods ignore it.
	 */
	static int muted = 0;
	static int playingTrack = 0;

	public MidiPlayer()
	{
		// A track that fails to load leaves its slot null; play, the stop methods and closeAll skip it.
		for(int x = 0 ; x < players.length ; x++ )
		{
			InputStream inStream = getClass().getResourceAsStream("/mid/" + trackNames[x]);
			try
			{
				players[x] = Manager.createPlayer(inStream,"audio/midi");
				players[x].realize();
				players[x].prefetch();
				// A loop count of -1 repeats the track until it is stopped.
				players[x].setLoopCount(-1);
			}catch(Exception ex){
				ex.printStackTrace();
				try
				{
					inStream.close();
				}catch(Exception e){}
			}
		}
	}

	public static void play(int type)
	{
		if(muted == 0)
		{
			stopAll();
			// A null slot or an out-of-range index ends in the Exception handler, so play never
			// throws.
			try
			{
				if(players[type].getState() != Player.STARTED)
				{
					// Rewinding makes each play start the track from the top instead of resuming
					// where stop left it.
					players[type].setMediaTime(0);
					players[type].start();
				}
			}catch(MediaException e){
			}catch (Exception e){
			}
		}
	}

	public final static void stopTrack(int type)
	{
		try
		{
			if(players[type] != null)
				players[type].stop();
		}catch(MediaException e){}
	}

	public final static void stopOthers(int index)
	{
		for(int x = 0 ; x < players.length ; x++ )
	 	{
			if(x != index && players[x] != null)
			{
				try
				{
					players[x].stop();
				}catch(MediaException e){}
			}
	 	}
	}

	public final static void stopAll()
	{
		for(int i = 0; i < players.length; i++) 
		{
			try
			{
				if(players[i] != null)
					players[i].stop();
			}catch (MediaException e){}
		}
	}
	
	public final static void closeAll()
	{
		for(int i = 0; i < players.length; i++) 
		{
			if(players[i] != null)
				players[i].close();
		}
	}
}
