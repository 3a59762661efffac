/*
 * Checks MidiPlayer, which is read from the canvas's private soundPlayer field, on one game. a_
 * starts stage 1, sees track 0 playing, then turns sound off and expects that Player closed and
 * dropped. b_ plants a Player that reports CLOSED and throws from stop, and expects MidiPlayer to
 * replace it for track 2 without throwing. Each test calls selectTrack then play inside
 * Game.between, on the game's thread, so no frame runs between the two calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Music on one game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    static MapGameCanvas game;
    static MidiPlayer music;

    @BeforeClass
    public static void start() {
        game = Game.start();
        Game.toStageSelect();
        music = (MidiPlayer) Game.field(game, "soundPlayer");
    }

    @Test
    public void a_theSelectedTrackPlaysOnlyWhileSoundIsOn() {
        Game.press(Game.FIRE);
        // loading stage 1 selects track 0 and the next frame plays it
        Game.waitFor(() -> Game.field(music, "player") != null, 5);
        final Player player = (Player) Game.field(music, "player");
        assertEquals(Player.STARTED, player.getState());
        assertEquals(0, music.trackIndex);

        // With soundOn 0, selectTrack and play must close the running player and start nothing,
        // even though trackIndex changed.
        Game.between(() -> {
            game.soundOn = 0;
            music.trackIndex = 1;
            music.selectTrack();
            music.play();
        });
        assertEquals(Player.CLOSED, player.getState());
        assertNull("no track starts while sound is off", Game.field(music, "player"));
        // currentTrack goes back to -1, and player becomes null.
        assertEquals(-1, Game.field(music, "currentTrack"));
    }

    /** A track that played once is closed by the host at its end; MIDP's stop() then throws. */
    @Test
    public void b_aPlayerTheHostClosedIsLetGoWithoutStoppingIt() throws Exception {
        // The proxy answers only two methods: stop throws and getState returns CLOSED; any other
        // call returns null.
        final Player closed = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class<?>[] {Player.class}, (proxy, method, args) -> {
                    if (method.getName().equals("stop")) {
                        throw new IllegalStateException("closed");
                    }
                    return method.getName().equals("getState") ? Player.CLOSED : null;
                });
        final Field player = MidiPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        final Throwable[] thrown = {null};
        Game.between(() -> {
            try {
                // soundOn goes back to 1 because a_ left it at 0, and otherwise no track would
                // start.
                game.soundOn = 1;
                player.set(music, closed);
                music.trackIndex = 2;
                music.selectTrack();
                music.play();
            } catch (final Throwable e) {
                thrown[0] = e;
            }
        });
        assertNull("nothing leaves MidiPlayer", thrown[0]);
        assertNotNull("track 2 plays", Game.field(music, "player"));
        assertNotSame("the closed player is let go", closed, Game.field(music, "player"));
    }
}
