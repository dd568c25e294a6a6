/*
 * Checks that a level saved by one MIDlet start is offered by the next: DOWN stops at saved level
 * 2, then resets it to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest
{
    @Test
    public void levelSavedByOneStartIsOfferedByTheNext() throws Exception
    {
        try
        {
            GameCanvas canvas = Emulator.chooseLevelAfterSaving(2);
            for (int i = 0; i < 4; i++) Emulator.press(Emulator.DOWN);
            assertEquals(2, Emulator.num(canvas, "selectedLevel"));
        }
        finally
        {
            Emulator.canvas.saveLevel((byte) 0);
        }
    }
}
