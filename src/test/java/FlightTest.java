import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Flight on stage 1, its rules, clearing it, and running out of fuel on stage 2; in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlightTest {
    static MapGameCanvas game;
    static final int W = 16; // stage 1 is 16 x 14 tiles, ship starts at tile (1, 4), goal at (10, 9)

    @BeforeClass
    public static void start() {
        game = Game.start();
        Game.toStageSelect();
    }

    /** Between two frames: the ship at a point of the map (in map units, 12 a tile) at rest, tile code at (x, y). */
    static void place(final int qx, final int qy, final int x, final int y, final int code) {
        Game.between(() -> put(qx, qy, x, y, code));
    }

    static void put(final int qx, final int qy, final int x, final int y, final int code) {
        game.posX = qx * 2;
        game.posY = qy * 2;
        game.vx = 0;
        game.vy = 0;
        game.mapData[y * W + x] = (byte) code;
    }

    @Test
    public void a_startFliesStageOneThroughIntroAndWipe() {
        Game.press(Game.FIRE);
        Game.waitFor(() -> game.st == 3, 5);
        assertEquals(1, game.stage);
        assertEquals(1402, game.fuel);
        Game.waitFor(() -> game.st == 4, 30);
        Game.waitFor(() -> game.st == 0, 15);
        assertEquals(15, game.drawFlags);
        assertEquals("start column 1", 24, game.posX);
        assertEquals("start row 4", 96, game.posY);

        Game.display().keyPressed(Game.RIGHT);
        Game.sleep(1000);
        assertTrue(game.vx > 0);
        assertTrue(game.posX > 24);
        assertTrue("fuel drains", game.fuel < 1402);
        Game.waitFor(() -> game.vx == 180, 10);
        final int[] last = {game.posX};
        final boolean[] wrapped = {false};
        Game.waitFor(() -> {
            final int x = game.posX;
            wrapped[0] |= x < last[0];
            last[0] = x;
            assertTrue("speed cap", game.vx * game.vx + game.vy * game.vy <= 180 * 180);
            assertTrue(x >= 0 && x < 2 * W * 12);
            return wrapped[0];
        }, 10);
        Game.display().keyReleased(Game.RIGHT);
        assertEquals("the three stars of row 4 picked up on the way", 3, game.stars);
    }

    @Test
    public void b_tileRules() {
        // a fuel tile fills the tank, up to 1402, and disappears
        final int[] at = new int[3];
        Game.between(() -> {
            put(60, 12, 5, 1, 1);
            game.fuel = 500;
            at[0] = game.frame;
        });
        Game.waitFor(() -> game.mapData[W + 5] == 0, 2);
        Game.between(() -> {
            at[1] = game.frame;
            at[2] = game.fuel;
        });
        assertEquals(500 + 467 - 2 * (at[1] - at[0]), at[2]);
        Game.between(() -> {
            put(60, 12, 5, 1, 1);
            game.fuel = 1300;
        });
        Game.waitFor(() -> game.mapData[W + 5] == 0, 2);
        assertTrue(game.fuel > 1390 && game.fuel <= 1400);

        // a star counts and pops
        Game.between(() -> game.stars = 0);
        place(60, 12, 5, 1, 12);
        Game.waitFor(() -> game.stars == 1, 2);
        assertTrue(game.mapData[W + 5] == 96 || game.popTime[0] > 0);
        Game.waitFor(() -> game.mapData[W + 5] == 0, 3);

        // a fourth star while three pops are still up counts too, and the game goes on
        Game.between(() -> {
            put(60, 12, 5, 1, 12);
            game.stars = 0;
            game.popTime[0] = game.popTime[1] = game.popTime[2] = 12;
        });
        Game.waitFor(() -> game.stars == 1, 2);
        Game.waitFor(() -> game.mapData[W + 5] == 0 && game.popTime[0] == 0, 3);

        // a block stops the ship
        place(24, 12, 5, 1, 5);
        Game.between(() -> game.vx = 60);
        Game.waitFor(() -> game.vx == 0, 2);
        assertEquals("against the block's left side", 2 * (60 + 2 - 20 + 3), game.posX);
        place(24, 12, 5, 1, 0);

        // the goal stays shut below the stars needed: the ship rests on its pad
        place(120, 80, 5, 1, 0);
        Game.hold(Game.DOWN, 500);
        Game.waitFor(() -> game.vy == 0, 3);
        Game.sleep(500);
        assertEquals(0, game.flg);
        assertEquals("on the pad", 2 * (9 * 12 + 14 - 20 + 3), game.posY);
    }

    @Test
    public void c_landingWithTheStarsClearsTheStage() {
        Game.between(() -> game.stars = 3);
        Game.hold(Game.DOWN, 250);
        Game.waitFor(() -> game.flg == 2, 3);
        final int fuel = game.fuel;
        Game.waitFor(() -> game.st == 5, 10);
        assertEquals("3 stars, all of them, and the fuel", 3 * 1000 + 10000 + fuel / 23 * 50, game.score);
        assertEquals(2, game.maxStage);
        Game.waitFor(() -> game.st == 3, 15);
        assertEquals(2, game.stage);
    }

    @Test
    public void d_outOfFuelTheShipFallsAndABeatenHighScoreIsShown() {
        final int score = game.score;
        Game.waitFor(() -> game.st == 0, 40);
        Game.between(() -> game.fuel = 30);
        Game.waitFor(() -> game.flg == 1, 2);
        Game.waitFor(() -> game.st != 0, 20);
        assertEquals(6, game.st);
        assertEquals(score, game.hiScore);
        Game.press(Game.FIRE);
        assertEquals(1, game.st);
    }
}
