import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenLanguageMenu() {
        final MapGameCanvas game = Game.start();
        assertEquals(-3, game.st);
        Game.sleep(800);
        assertEquals("the splash stays 1.2 s", -3, game.st);
        Game.waitFor(() -> game.st == -2, 5);
        assertArrayEquals(new String[] {"English", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Italiano"},
                (String[]) Game.field(game, "mt"));
        final int frame = game.frame;
        Game.sleep(2000);
        assertTrue("a frame every 1/8 s", game.frame - frame <= 17);
    }
}
