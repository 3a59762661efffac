/*
 * Plays one emulated game in name order, with each test starting where the previous one left it.
 * a_ flies stage 1 and runs out of fuel before scoring, so st goes back to 1 and hiScore stays 0.
 * b_ and c_ each reach the ending through toEnding. toEnding unlocks every stage, moves to Select
 * stage, wraps Left from stage 1 to stage 11, and waits for st 0 there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A fall that beats no high score, then the ending; in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {
    static MapGameCanvas game;

    @BeforeClass
    public static void start() {
        game = Game.start();
        Game.toStageSelect();
    }

    @Test
    public void a_outOfFuelWithoutAHighScoreEndsOnStageSelect() {
        Game.toFlight();
        // Set between frames so that the game's next frames see the low fuel and flg turns 1
        // within two seconds.
        Game.between(() -> game.fuel = 30);
        Game.waitFor(() -> game.flg == 1, 2);
        Game.waitFor(() -> game.st != 0, 20);
        assertEquals(1, game.st);
        assertEquals(0, game.hiScore);
    }

    /** Unlock code, then Select stage, Left from stage 1 to the last one: the ending. */
    static void toEnding() {
        Game.typeUnlockCode();
        // Each Game.press waits for a key-free frame, so every Left counts as a separate step
        // through sel.
        while (game.sel != 2) {
            Game.press(Game.LEFT);
        }
        Game.press(Game.FIRE);
        Game.press(Game.LEFT);
        assertEquals(11, game.cellX);
        Game.press(Game.FIRE);
        Game.waitFor(() -> game.stage == 11 && game.st == 0, 5);
    }

    @Test
    public void b_theShipFliesAcrossTheCreditsAndRightSoftSkips() {
        toEnding();
        final String[] text = (String[]) Game.field(game, "text");
        assertEquals(text[5], ((String[]) Game.field(game, "labels"))[1]);
        final int x = game.posX;
        Game.waitFor(() -> game.tick > 8, 3);
        assertTrue("flies right on its own", game.posX > x);
        // drawX should track -20 + tick / 4 within 1; for example, tick 12 gives -17.
        assertEquals(-20 + game.tick / 4, game.drawX, 1);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, game.st);
    }

    @Test
    public void c_aKeyAfterTheEndingTextLeaves() {
        toEnding();
        // Jumping tick to 750 skips most of the ending; the first FIRE, pressed before tick passes
        // 760, must be ignored.
        Game.between(() -> game.tick = 750);
        Game.press(Game.FIRE);
        assertEquals("not before the text", 0, game.st);
        Game.waitFor(() -> game.tick > 760, 3);
        Game.press(Game.FIRE);
        assertEquals(1, game.st);
    }
}
