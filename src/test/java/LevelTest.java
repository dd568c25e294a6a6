/*
 * Drives GameScreen on its own, without GameCanvas, inside the emulator host that host() starts so
 * that Image and Graphics can be created. world() builds a new screen, loads image sets 0 to 6,
 * picks a world and steps with no key until allowInput is true. step(), run() and press() then
 * feed input commands one frame at a time. at(), stage(), held() and table() read the player
 * position and private fields by reflection. Each test starts from a freshly loaded world and
 * checks exact positions, energy, items and stages after fixed frame counts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays the shipped map files through GameScreen.update, with inputCommand set each frame as
 * GameCanvas.handleSceneInput sets it (2 -posX, 8 +posX, 4 -posY, 6 +posY, 5 act, 100 no key),
 * and draws every frame as GameCanvas.paint does.
 */
public class LevelTest
{
    static GameScreen s;

    @BeforeClass
    public static void host() throws Exception
    {
        // The host must be running before world() creates its first Image; the MIDlet it starts is
        // not touched by these tests.
        Emulator.start();
    }

    static void world(int w) throws Exception
    {
        // A new GameScreen on each call, drawing into an offscreen image of the canvas size used
        // by the tests, 176x208.
        s = new GameScreen(176, 208, Image.createImage(176, 208).getGraphics());
        for (int set = 0; set <= 6; set++) s.loadImageSet(set);
        s.worldIndex = (byte) w;
        step(100);
        // Waits out the world's opening transition, failing after 200 frames; one more empty step
        // follows before the test's own input.
        for (int i = 0; !(Boolean) Emulator.get(s, "allowInput"); i++)
        {
            assertTrue("transition ends", i < 200);
            step(100);
        }
        step(100);
    }

    static void step(int command) throws Exception
    {
        s.inputCommand = (byte) command;
        s.update();
        // Drawing is skipped for worldIndex 5 and up and once needsReset is set, which the level
        // exit tests reach.
        if (s.worldIndex < 5 && !s.needsReset) s.draw();
    }

    static void run(int command, int frames) throws Exception
    {
        for (int i = 0; i < frames; i++) step(command);
    }

    static void press() throws Exception
    {
        // Puts the act command between two idle frames, as a key pressed and released within one
        // frame would give.
        step(100);
        step(5);
        step(100);
    }

    /**
     * Takes posY before posX, the same order as the starts table, so at(88, 72) is world 0's
     * start.
     */
    static void at(int posY, int posX)
    {
        assertEquals("posY", posY, s.player.posY);
        assertEquals("posX", posX, s.player.posX);
    }

    static int stage() throws Exception
    {
        return Emulator.num(s, "activeStage");
    }

    static int[] held() throws Exception
    {
        return (int[]) Emulator.get(s, "heldItems");
    }

    static int[][] table(String name) throws Exception
    {
        return (int[][]) Emulator.get(s, name);
    }

    @Test
    public void allFiveMapsLoadWithTheirStartInStageZero() throws Exception
    {
        // Stage counts per world; the three per-stage map arrays and the three LookupTables arrays
        // must all have this many entries once world w is loaded.
        int[] stages = {25, 19, 20, 11, 11};
        int[][] starts = {{88, 72}, {84, 68}, {52, 44}, {152, 84}, {156, 100}};
        for (int w = 0; w < 5; w++)
        {
            world(w);
            for (String name : new String[] {"mapObjectData", "pickupData", "doorData"})
            {
                assertEquals(stages[w], ((short[][][]) Emulator.get(s, name)).length);
            }
            assertEquals(stages[w], LookupTables.actorTable.length);
            assertEquals(stages[w], LookupTables.shortTableB.length);
            assertEquals(stages[w], LookupTables.stageLayouts.length);
            assertEquals(0, stage());
            at(starts[w][0], starts[w][1]);
        }
    }

    @Test
    public void walkingStopsAtTheMapEdgesAndAtObjects() throws Exception
    {
        world(0);
        // From the start (88, 72), 25 frames of -posY stop at 8; the other legs stop at 300, so in
        // world 0 both axes run from 8 to 300.
        run(4, 25);
        at(8, 72);
        run(8, 80);
        at(8, 300);
        run(6, 80);
        at(300, 300);
        run(2, 80);
        at(300, 8);

        // Places the player next to objects by writing posX and posY, then checks where walking
        // stops: -posX from 300 stops at 272, and +posY from 8 at x 252 stops at 68.
        world(0);
        run(8, 60);
        at(88, 228);
        s.player.posX = 300;
        run(2, 20);
        at(88, 272);
        s.player.posY = 8;
        s.player.posX = 252;
        run(6, 30);
        at(68, 252);
        s.player.posY = 152;
        run(4, 30);
        at(108, 252);
    }

    @Test
    public void fiveSlotsHoldPickupsAndASixthStaysOnTheFloor() throws Exception
    {
        world(0);
        run(8, 20);
        press();
        run(6, 31);
        // Six act presses in all: the five slots fill with ids 0, 1, 4, 5, 6, and the sixth
        // pickup's row keeps 0 in column 1.
        for (int i = 0; i < 5; i++) press();
        assertArrayEquals(new int[] {0, 1, 4, 5, 6}, held());
        assertEquals(0, table("pickups")[5][1]);
    }

    @Test
    public void energyPickupsAddUpToTwentyFour() throws Exception
    {
        world(0);
        // From 10 the first pickup gives 13 and sets its row's column 1 to 1; the second part goes
        // through door 2 into stage 2 and starts from 20.
        s.player.energy = 10;
        s.player.posY = 40;
        s.player.posX = 192;
        press();
        assertEquals(13, s.player.energy);
        assertEquals(1, table("pickups")[6][1]);

        held()[0] = 4;
        s.player.posY = 212;
        s.player.posX = 200;
        run(6, 18);
        press();
        step(6);
        step(100);
        assertEquals(2, stage());
        s.player.energy = 20;
        run(8, 10);
        run(6, 10);
        press();
        assertEquals(24, s.player.energy);
    }

    @Test
    public void aKeyOpensOnlyTheDoorOfItsIndexAndTheDoorLeadsToItsTarget() throws Exception
    {
        world(0);
        // Key 4 at door 0, reached at (88, 24), leaves doors[0][0] at 1 and keeps the key; at door
        // 2 the row goes to 0, the slot empties to -1, and the next step enters stage 2 at (77,
        // 60).
        held()[0] = 4;
        run(2, 12);
        at(88, 24);
        press();
        assertEquals(1, table("doors")[0][0]);
        assertEquals(4, held()[0]);

        s.player.posY = 212;
        s.player.posX = 200;
        run(6, 18);
        at(284, 200);
        press();
        assertEquals(0, table("doors")[2][0]);
        assertEquals(-1, held()[0]);
        step(6);
        step(100);
        assertEquals(2, stage());
        at(77, 60);
    }

    @Test
    public void aFallingObjectFallsWhenApproachedAndCostsFour() throws Exception
    {
        world(0);
        run(4, 12);
        for (int i = 0; i < 30; i++) step(8);
        // The object costs 4 of the starting 24 energy, and its column 19 in stage 1's table
        // becomes 2.
        assertEquals(20, s.player.energy);
        assertEquals(2, table("mapObjects")[1][19]);
    }

    @Test
    public void anEnemyTouchCostsTwoThenTenFramesOfBlinkingProtect() throws Exception
    {
        world(0);
        run(6, 16);
        run(8, 37);
        // Energy starts at 24; the loop waits up to 80 idle frames for the enemy's touch, which
        // leaves 22. In the next nine frames the player must be hidden at least once and lose no
        // more energy, and blinkTimer is 0 after them.
        for (int i = 0; s.player.energy == 24; i++)
        {
            assertTrue("the enemy rises within its cycle", i < 80);
            step(100);
        }
        assertEquals(22, s.player.energy);
        boolean blinked = false;
        for (int i = 0; i < 9; i++)
        {
            step(100);
            blinked |= !s.player.shown;
        }
        assertTrue(blinked);
        assertEquals(22, s.player.energy);
        assertEquals(0, s.player.blinkTimer);
    }

    @Test
    public void levelOneIsClearedThroughAltarChestAndExit() throws Exception
    {
        // A scripted route through world 0: three pickups give ids 0, 1, 2, stage 1 uses them, and
        // the final act press at the exit sets needsReset with worldIndex 1.
        world(0);
        run(8, 20);
        press();
        run(6, 31);
        press();
        press();
        run(8, 12);
        run(6, 18);
        press();
        run(6, 1);
        step(100);
        run(8, 10);
        press();
        assertArrayEquals(new int[] {0, 1, 2, -1, -1}, held());
        run(2, 19);
        step(100);
        run(4, 15);
        run(2, 44);
        step(100);
        assertEquals(1, stage());

        // the altar takes the three items and the table it holds slides away
        run(4, 48);
        run(8, 10);
        run(6, 12);
        press();
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, held());
        run(100, 16);
        assertEquals(240, table("mapObjects")[1][2]);

        // the chest opens on the first press and gives its key on the next
        run(8, 40);
        run(6, 30);
        run(2, 30);
        press();
        assertEquals(1, table("mapObjects")[2][19]);
        assertEquals(-1, held()[0]);
        press();
        assertEquals(3, held()[0]);

        run(6, 10);
        run(2, 28);
        run(6, 6);
        step(100);
        assertEquals(0, stage());
        run(4, 28);
        run(2, 9);
        press();
        run(2, 1);
        assertTrue(s.needsReset);
        assertEquals(1, s.worldIndex);
    }

    @Test
    public void levelsTwoToFiveLeadToTheNextWorld() throws Exception
    {
        // Each route is a list of {command, frames} legs from world w's start; the inner loop
        // stops once needsReset is set, so a leg may end early, and the world must then be w + 1.
        int[][][] routes = {{{8, 23}, {6, 40}}, {{6, 37}, {2, 10}}, {{6, 25}}, {{6, 24}, {2, 25}}};
        for (int w = 1; w <= 4; w++)
        {
            world(w);
            // Worlds 1 to 4 must load at least one actor.
            assertTrue(s.actors.length > 0);
            for (int[] leg : routes[w - 1])
            {
                for (int i = 0; i < leg[1] && !s.needsReset; i++) step(leg[0]);
            }
            assertTrue(s.needsReset);
            assertEquals(w + 1, s.worldIndex);
        }
    }
}
