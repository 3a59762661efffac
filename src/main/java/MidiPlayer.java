/*
 * Plays MIDI tracks kept in memory, one at a time, through a single Player. loadTracks reads up to
 * eight resource files into slots 0 to 7. selectTrack stops playback and copies the public
 * trackIndex into a pending track. play then starts that pending track unless the owner's soundOn
 * is 0. Either way the pending track is cleared to -1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {

	private byte[][] tracks;
	private Player player = null;
	private MapGameCanvas owner = null;
	private int currentTrack = -1;
	public  int	trackIndex = 0;
	public MidiPlayer(MapGameCanvas app){
		owner = app;
	}

	public final void selectTrack(){
		stop();
		currentTrack = trackIndex;
	}

	public final void play(){
		if (owner.soundOn == 0)
		{
			currentTrack = -1;
		}
		// A value of -1 means nothing is pending, so repeated play calls do not restart a track.
		if(currentTrack != -1){
			try{
				stop();
				player =  Manager.createPlayer(
								new ByteArrayInputStream(tracks[currentTrack]),
								"audio/midi");
				player.realize();
				// track 1 loops forever, the others play once
				player.setLoopCount(currentTrack == 1 ? -1 : 1);
				player.start();
				currentTrack = -1;
			} catch (MediaException e) {
				e.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

    public final void stop(){
		try {
			if(player != null){
				// The stop call is skipped on a closed player, but close still runs before the
				// field is nulled.
				if(player.getState() != Player.CLOSED){
					player.stop();
				}
				player.close();
				player = null;
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void loadTracks(){
		try {
			tracks = new byte[8][];

			for(int i=0; i<8; i++){
				byte[] data = readResource("/snd/" + i + ".mid");

				// A missing file leaves its slot null.
				if(data != null){
					tracks[i] = data;
				}
			}
		} catch(Exception e){
			System.out.println(e.toString());
		}
	}

	private byte[] readResource(String path){
        byte[] data = null;

        try{
			InputStream is = getClass().getResourceAsStream(path);
          	ByteArrayOutputStream os = new ByteArrayOutputStream();
     	    int c;

    	    // A missing resource gives a null stream, and the exception here makes the method
    	    // return null.
    	    while ((c = is.read()) >= 0){
    	        os.write(c);
    	    }
    	    data = os.toByteArray();
        } catch(Exception ex){
			// return null
        }
        return data;
	}
}
