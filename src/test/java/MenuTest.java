/*
 * Walks the menus of one emulated game, in name order, with shared state. a_ moves from the first
 * language to lang 1 and checks German texts, the soft-key labels and all 96 sprites. b_ toggles
 * soundOn and shows that Left and Right skip Select stage while maxStage allows none. c_ unlocks
 * every stage, which lets d_ reach sel 2, move cellX with wrap-around, cancel, and start stage 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Language menu and stage select; the methods run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static MapGameCanvas game;

    @BeforeClass
    public static void start() {
        game = Game.start();
        // -2 is the same st value Game.toStageSelect waits for before its first press.
        Game.waitFor(() -> game.st == -2, 10);
    }

    @Test
    public void a_languageChoiceLoadsTextsAndSprites() {
        Game.press(Game.DOWN);
        assertEquals(1, Game.field(game, "lang"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> game.st == 1, 10);
        final String[] text = (String[]) Game.field(game, "text");
        assertEquals("Zur\u00fcck", text[1]);
        assertEquals("Besonderer Dank", text[22]);
        // The first soft-key label is null here, and only the right one carries text.
        assertArrayEquals(new String[] {null, "Beenden"}, (String[]) Game.field(game, "labels"));
        for (int k = 0; k < 96; k++) {
            assertNotNull("sprite " + k, game.sprites[k]);
        }
    }

    @Test
    public void b_soundTogglesAndSelectStageIsSkippedWhileNothingIsCleared() {
        assertEquals(0, game.sel);
        // From sel 0, Left reaches sel 1, and each FIRE there flips soundOn between 0 and 1.
        Game.press(Game.LEFT);
        assertEquals(1, game.sel);
        Game.press(Game.FIRE);
        assertEquals(0, game.soundOn);
        Game.press(Game.FIRE);
        assertEquals(1, game.soundOn);
        Game.press(Game.LEFT);
        assertEquals("no stage cleared: from Sound on to Start", 0, game.sel);
        Game.press(Game.RIGHT);
        assertEquals("no stage cleared: from Start back to Sound", 1, game.sel);
        Game.press(Game.RIGHT);
        assertEquals(1, game.st);
    }

    @Test
    public void c_unlockCodeOpensEveryStage() {
        Game.typeUnlockCode();
        assertEquals(11, game.maxStage);
    }

    @Test
    public void d_selectStagePicksAndStartsAStage() {
        // Two Lefts now reach sel 2, since the unlock code raised maxStage to 11 in c_.
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals(2, game.sel);
        Game.press(Game.FIRE);
        assertEquals(1, game.cellX);
        Game.press(Game.LEFT);
        assertEquals("Left from stage 1 goes round to the last", 11, game.cellX);
        // Left soft leaves cellY at 0, and the next FIRE opens the stage choice again from the
        // cellX it left.
        Game.press(Game.LEFT_SOFT);
        assertEquals("left soft cancels", 0, game.cellY);
        Game.press(Game.FIRE);
        // Two Rights step cellX from 1 to 3, and FIRE then loads that stage.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(3, game.cellX);
        Game.press(Game.FIRE);
        Game.waitFor(() -> game.st == 3, 5);
        assertEquals(3, game.stage);
    }
}
