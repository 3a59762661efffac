import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real game inside MicroEmulator, headless, in the test JVM, and plays it the way a player does:
 * keys are held for more than one frame (the game polls the held key once every 1/8 s).
 * MicroEmulator runs one MIDlet per JVM, so each test class runs in a fork of its own.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;
    static MapGameCanvas canvas;

    private Game() {
    }

    /** Starts MicroEmulator with AppliMain as a phone does and waits for the game's canvas. */
    static MapGameCanvas start() {
        final Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "AppliMain"}));
        host.setDaemon(true);
        host.start();
        return awaitCanvas();
    }

    /** Waits until the current MIDlet shows a new game canvas. */
    static MapGameCanvas awaitCanvas() {
        final MapGameCanvas old = canvas;
        waitFor(() -> display() != null && display().getCurrent() instanceof MapGameCanvas
                && display().getCurrent() != old, 20);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (MapGameCanvas) Display.getDisplay(midlet).getCurrent();
        return canvas;
    }

    /** The emulator's side of the current MIDlet's display; null until the MIDlet has asked for its display. */
    static DisplayAccess display() {
        final MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    static void waitFor(final BooleanSupplier condition, final int seconds) {
        final long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + seconds + " s");
            }
            sleep(20);
        }
    }

    /** Once the game has seen no key for a frame: holds a key for three frames, lets go, waits two frames. */
    static void press(final int key) {
        waitFor(() -> canvas.keys == 0 && canvas.prevKeys == 0, 5);
        hold(key, 375);
        sleep(250);
    }

    static void hold(final int key, final int millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
    }

    /** Runs r on the game's thread between two frames. */
    static void between(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            r.run();
            done.countDown();
        });
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (final InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private field of the game, such as the loaded texts. */
    static Object field(final Object owner, final String name) {
        try {
            final Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Splash, language menu, first language, stage select. */
    static void toStageSelect() {
        waitFor(() -> canvas.st == -2, 10);
        press(FIRE);
        waitFor(() -> canvas.st == 1, 10);
    }

    /** The code that unlocks every stage, typed on stage select. */
    static void typeUnlockCode() {
        for (final int key : new int[] {'2', '4', '6', '3', '7', '9'}) {
            press(key);
        }
    }

    /** Start on stage select, then the intro of stage 1, into flight. */
    static void toFlight() {
        press(FIRE);
        waitFor(() -> canvas.st == 0, 40);
    }

    static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
