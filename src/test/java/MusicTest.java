import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

    @Test
    public void theSelectedTrackPlaysOnlyWhileSoundIsOn() {
        final MapGameCanvas game = Game.start();
        Game.toStageSelect();
        final MidiPlayer music = (MidiPlayer) Game.field(game, "soundPlayer");
        Game.press(Game.FIRE);
        // loading stage 1 selects track 0 and the next frame plays it
        Game.waitFor(() -> Game.field(music, "player") != null, 5);
        final Player player = (Player) Game.field(music, "player");
        assertEquals(Player.STARTED, player.getState());
        assertEquals(0, music.trackIndex);

        Game.between(() -> {
            game.soundOn = 0;
            music.trackIndex = 1;
            music.selectTrack();
            music.play();
        });
        assertEquals(Player.CLOSED, player.getState());
        assertNull("no track starts while sound is off", Game.field(music, "player"));
        assertEquals(-1, Game.field(music, "currentTrack"));
    }
}
