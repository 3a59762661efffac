/*
 * Pauses and opens the in-flight options on one game flying stage 1, in name order, with each test
 * starting from the state the last one left. The asserts tie flg 0 to flight, 4 to pause and 3 to
 * the options. The private labels field shows which soft-key pair is up. Left soft on the options
 * returns to the screen they were opened from: flight in c_, pause in d_. e_ quits from the
 * options to stage select.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause and the in-flight options; the methods run in name order on one game, in flight on stage 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static MapGameCanvas game;
    /**
     * The texts loaded for the chosen language; e_ expects text[3] as the right soft-key label on
     * stage select.
     */
    static String[] text;

    @BeforeClass
    public static void start() {
        game = Game.start();
        Game.toStageSelect();
        Game.toFlight();
        text = (String[]) Game.field(game, "text");
    }

    /**
     * Read again on each call, because the game replaces the labels whenever the screen changes.
     */
    static String[] labels() {
        return (String[]) Game.field(game, "labels");
    }

    @Test
    public void a_leftSoftPausesAndResumes() {
        assertArrayEquals(new String[] {"Pause", "Menu"}, labels());
        Game.press(Game.LEFT_SOFT);
        assertEquals(4, game.flg);
        assertArrayEquals(new String[] {"Resume", "Menu"}, labels());
        final int frame = game.frame;
        final int fuel = game.fuel;
        Game.sleep(500);
        // While flg is 4, neither the frame counter nor the fuel moves over half a second.
        assertEquals("time stands still", frame, game.frame);
        assertEquals(fuel, game.fuel);
        Game.press(Game.LEFT_SOFT);
        assertEquals(0, game.flg);
        assertArrayEquals(new String[] {"Pause", "Menu"}, labels());
    }

    @Test
    public void b_hidingTheCanvasPauses() {
        // Putting another Displayable in front of the canvas hides it, and the game is expected to
        // set flg 4 on its own.
        Game.between(() -> Display.getDisplay(Game.midlet).setCurrent(new Form("call")));
        Game.waitFor(() -> game.flg == 4, 5);
        Game.between(() -> Display.getDisplay(Game.midlet).setCurrent(game));
        // The canvas must be shown again before the press, or the key would not reach it.
        Game.waitFor(game::isShown, 5);
        Game.press(Game.LEFT_SOFT);
        assertEquals(0, game.flg);
    }

    @Test
    public void c_optionsToggleMapAndSound() {
        Game.press(Game.RIGHT_SOFT);
        assertEquals(3, game.flg);
        assertArrayEquals(new String[] {"Back", "Quit"}, labels());
        // The first option toggles showMap from 1 to 0; DOWN moves to the sound entry, and UP
        // comes back.
        Game.press(Game.FIRE);
        assertEquals(0, game.showMap);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(0, game.soundOn);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(1, game.showMap);
        Game.press(Game.LEFT_SOFT);
        assertEquals("back to flight", 0, game.flg);
    }

    @Test
    public void d_optionsFromPauseGoBackToPause() {
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(3, game.flg);
        Game.press(Game.LEFT_SOFT);
        assertEquals(4, game.flg);
        assertArrayEquals(new String[] {"Resume", "Menu"}, labels());
    }

    @Test
    public void e_rightSoftInOptionsQuitsToStageSelect() {
        Game.press(Game.RIGHT_SOFT);
        assertEquals(3, game.flg);
        // The second Right soft in the options is Quit and ends the flight.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, game.st);
        assertArrayEquals(new String[] {"", text[3]}, labels());
    }
}
