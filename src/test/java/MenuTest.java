/*
 * Presses real keys on the emulated canvas and checks GameCanvas fields by reflection. The logo
 * shows under gameState 1 and subState 1. The main menu is gameState 6, with cursorIndex running 0
 * to 4 and wrapping both ways. Help and about open as subStates 2 and 3, and the exit entry
 * destroys the MIDlet. Each test starts the MIDlet again through Emulator.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
    @Test
    public void startShowsLogoThenMainMenu() throws Exception
    {
        GameCanvas canvas = Emulator.start();
        Emulator.waitForState(1, 1);
        // logoCountdown must pass through 9 while the logo image is loaded, before the menu state
        // arrives.
        Emulator.waitFor(canvas, "logoCountdown", Byte.valueOf((byte) 9));
        assertNotNull(canvas.logoImage);
        Emulator.waitForState(6, 0);
        assertEquals(0, Emulator.num(canvas, "cursorIndex"));
    }

    @Test
    public void mainMenuCursorWrapsBothWays() throws Exception
    {
        GameCanvas canvas = Emulator.toMenu();
        Emulator.press(Emulator.LEFT);
        // LEFT from entry 0 wraps to entry 4, the last of five, and RIGHT from 4 wraps back to 0.
        assertEquals(4, Emulator.num(canvas, "cursorIndex"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.num(canvas, "cursorIndex"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.num(canvas, "cursorIndex"));
    }

    @Test
    public void helpAndAboutCloseWithEitherSoftKey() throws Exception
    {
        GameCanvas canvas = Emulator.toMenu();
        for (int entry = 2; entry <= 3; entry++)
        {
            for (int close : new int[] {Emulator.SOFT_LEFT, Emulator.SOFT_RIGHT})
            {
                while (Emulator.num(canvas, "cursorIndex") != entry) Emulator.press(Emulator.RIGHT);
                Emulator.press(Emulator.SOFT_LEFT);
                assertEquals(entry, Emulator.num(canvas, "subState"));
                Emulator.press(close);
                assertEquals(0, Emulator.num(canvas, "subState"));
            }
        }
    }

    @Test
    public void chooseLevelStaysWithinUnlockedLevelsAndGoesBack() throws Exception
    {
        // With only level 0 unlocked, UP and DOWN both leave selectedLevel at 0, and SOFT_RIGHT
        // returns to the main menu at subState 0.
        GameCanvas canvas = Emulator.toChooseLevel();
        assertEquals(1, Emulator.num(canvas, "subState"));
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.num(canvas, "selectedLevel"));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, Emulator.num(canvas, "selectedLevel"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(6, Emulator.num(canvas, "gameState"));
        assertEquals(0, Emulator.num(canvas, "subState"));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception
    {
        Emulator.toMenu();
        GameMIDlet midlet = Emulator.midlet;
        Emulator.press(Emulator.LEFT);
        // LEFT from entry 0 lands on the exit entry. This press skips Emulator.press and its wait
        // on keyPending; the test polls for up to 5 seconds until the MIDlet has no context.
        Emulator.canvas.keyPressed(Emulator.SOFT_LEFT);
        Emulator.canvas.keyReleased(Emulator.SOFT_LEFT);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) Thread.sleep(20);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
