import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's Headless host with the game's device descriptor and a memory
 * record store, and presses keys on its canvas. The host starts once per test JVM; each start()
 * after that starts the MIDlet again in the same host, so the record store is kept.
 */
final class Emulator
{
    static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    static GameMIDlet midlet;
    static GameCanvas canvas;

    static GameCanvas start() throws Exception
    {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (MIDletBridge.getMicroEmulator() == null)
        {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--device", "device/device.xml", "--appclassloader", "system", "GameMIDlet"});
        }
        else
        {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == old || !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet))
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("GameMIDlet did not start");
            Thread.sleep(20);
        }
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) get(midlet, "gameCanvas");
        return canvas;
    }

    /** Starts the game and waits for the main menu. */
    static GameCanvas toMenu() throws Exception
    {
        start();
        waitForState(6, 0);
        return canvas;
    }

    /** Starts the game and opens choose level, the main menu's second entry. */
    static GameCanvas toChooseLevel() throws Exception
    {
        toMenu();
        press(RIGHT);
        press(SOFT_LEFT);
        return canvas;
    }

    /** Saves a level with the game's saveLevel, starts the game again and opens choose level. */
    static GameCanvas chooseLevelAfterSaving(int level) throws Exception
    {
        toMenu().saveLevel((byte) level);
        return toChooseLevel();
    }

    /** A short press: pressed and released before the next frame, which handles it once. */
    static void press(int keyCode) throws Exception
    {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        waitFor(canvas, "keyPending", Boolean.FALSE);
        Thread.sleep(150);
    }

    /** Holds a key down, as a player does, until the condition holds. */
    static void holdUntil(int keyCode, Callable<Boolean> condition) throws Exception
    {
        canvas.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("held key " + keyCode + " too long");
            Thread.sleep(5);
        }
        canvas.keyReleased(keyCode);
        waitFor(canvas, "keyPending", Boolean.FALSE);
    }

    static void waitForState(int gameState, int subState) throws Exception
    {
        waitFor(canvas, "gameState", Integer.valueOf(gameState));
        waitFor(canvas, "subState", Integer.valueOf(subState));
    }

    static void waitFor(Object target, String field, Object value) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!value.equals(get(target, field)))
        {
            if (System.currentTimeMillis() > end) throw new AssertionError(field + " is " + get(target, field) + ", expected " + value);
            Thread.sleep(10);
        }
    }

    static Object get(Object target, String field) throws Exception
    {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    static int num(Object target, String field) throws Exception
    {
        return ((Number) get(target, field)).intValue();
    }
}
