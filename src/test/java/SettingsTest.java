/*
 * Checks that settings survive a restart of the game inside one emulator. The test picks lang 2
 * with two Downs, turns sound off, unlocks every stage, sets a high score, then ends the MIDlet
 * with Right soft. The saved record 1 of store SR holds four ints in a fixed order: sound,
 * language, maxStage, high score. The launcher then starts the game again, and its new canvas must
 * read back the same four values.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.launcher.Launcher;

public class SettingsTest {

    @Test
    public void exitSavesSettingsAndTheNextStartReadsThemBack() throws Exception {
        final MapGameCanvas game = Game.start();
        Game.waitFor(() -> game.st == -2, 10);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> game.st == 1, 10);
        // Left moves from Start to Sound, and FIRE turns soundOn to 0.
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.typeUnlockCode();
        Game.between(() -> game.hiScore = 23450);
        // the emulator's MIDlet menu, shown when a MIDlet ends, lists the game to start it again
        Launcher.addMIDletEntry(new MIDletEntry("AppliMain", AppliMain.class));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5);

        // Passing false opens the store only if it already exists, so saving on exit must have
        // created it.
        final RecordStore rs = RecordStore.openRecordStore("SR", false);
        final DataInputStream saved = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals("sound", 0, saved.readInt());
        assertEquals("language", 2, saved.readInt());
        assertEquals("maxStage", 11, saved.readInt());
        assertEquals("high score", 23450, saved.readInt());

        final Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        // Selecting in the launcher's list starts the entry added above; awaitCanvas accepts only
        // a canvas other than the old one.
        launcher.commandAction(List.SELECT_COMMAND, Game.display().getCurrent());
        final MapGameCanvas next = Game.awaitCanvas();
        assertEquals(0, next.soundOn);
        assertEquals(2, Game.field(next, "lang"));
        assertEquals(11, next.maxStage);
        assertEquals(23450, next.hiScore);
    }
}
