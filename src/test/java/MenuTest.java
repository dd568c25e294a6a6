import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void startShowsLogoThenMainMenu() throws Exception
    {
        GameCanvas canvas = Emulator.start();
        Emulator.waitForState(1, 1);
        Emulator.waitFor(canvas, "logoCountdown", Byte.valueOf((byte) 9));
        assertNotNull(canvas.logoImage);
        Emulator.waitForState(6, 0);
        assertEquals(0, Emulator.num(canvas, "cursorIndex"));
    }
}
