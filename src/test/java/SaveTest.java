import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest
{
    @Test
    public void levelSavedByOneStartIsOfferedByTheNext() throws Exception
    {
        GameCanvas canvas = Emulator.toMenu();
        try
        {
            canvas.saveLevel((byte) 2);
            canvas = Emulator.toMenu();
            Emulator.press(Emulator.RIGHT);
            Emulator.press(Emulator.SOFT_LEFT);
            for (int i = 0; i < 4; i++) Emulator.press(Emulator.DOWN);
            assertEquals(2, Emulator.num(canvas, "selectedLevel"));
        }
        finally
        {
            canvas.saveLevel((byte) 0);
        }
    }
}
