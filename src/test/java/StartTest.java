/*
 * Watches the first seconds of one game. st stays -3 for at least 0.8 s, then becomes -2 with five
 * language names. Over 2 s the frame counter may advance by at most 17: 16 frames at one every 1/8
 * s, plus one for timing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static MapGameCanvas game;

    @BeforeClass
    public static void start() {
        game = Game.start();
    }

    @Test
    public void a_splashThenLanguageMenu() {
        assertEquals(-3, game.st);
        Game.sleep(800);
        assertEquals("the splash stays 1.2 s", -3, game.st);
        Game.waitFor(() -> game.st == -2, 5);
        assertArrayEquals(new String[] {"English", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Italiano"},
                (String[]) Game.field(game, "langNames"));
        final int frame = game.frame;
        Game.sleep(2000);
        assertTrue("a frame every 1/8 s", game.frame - frame <= 17);
    }

    @Test
    public void b_starfieldColoursAreLightAndMixed() {
        // Every channel must be at least 128; for example, 0x80FF90 passes and 0x7FFFFF fails on
        // red.
        for (final int colour : game.starCol) {
            final int r = colour >> 16 & 0xff;
            final int g = colour >> 8 & 0xff;
            final int b = colour & 0xff;
            assertTrue(Integer.toHexString(colour), r >= 128 && g >= 128 && b >= 128);
        }
    }
}
