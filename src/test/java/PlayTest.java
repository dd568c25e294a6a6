/*
 * Plays through GameCanvas with real key presses. startFromMenu takes the main menu's first entry,
 * passes gameState 8 then 10, and waits for state 3 with the level initialised, returning the live
 * GameScreen. Tests then read or write that scene's fields to reach pause, game over, level exits
 * and the congratulations. Tests that change the saved level set it back to 0 in finally, because
 * the host and its record store last for the whole JVM and other tests expect level 0.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Play as GameCanvas joins it: menus, loading, intro, the scene and its events. */
public class PlayTest
{
    static GameScreen startFromMenu() throws Exception
    {
        GameCanvas canvas = Emulator.toMenu();
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(8, Emulator.num(canvas, "gameState"));
        Emulator.waitForState(10, 0);
        Emulator.waitForState(3, 0);
        Emulator.waitFor(canvas.scene, "needsLevelInit", Boolean.FALSE);
        return canvas.scene;
    }

    @Test
    public void startLoadsThenShowsIntroThenPlaysWorldZero() throws Exception
    {
        GameScreen scene = startFromMenu();
        assertEquals(0, scene.worldIndex);
        assertEquals(88, scene.player.posY);
        assertEquals(72, scene.player.posX);
    }

    @Test
    public void pauseMenuContinuesOpensHelpAndGoesBackToTheMenu() throws Exception
    {
        GameScreen scene = startFromMenu();
        GameCanvas canvas = Emulator.canvas;
        // Pause is gameState 7 with the cursor at 8, its first entry, and choosing that entry
        // returns to the same scene object.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(7, Emulator.num(canvas, "gameState"));
        assertEquals(8, Emulator.num(canvas, "cursorIndex"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(3, Emulator.num(canvas, "gameState"));
        assertSame(scene, canvas.scene);

        Emulator.press(Emulator.SOFT_LEFT);
        // UP from 8 gives 10, which opens help as subState 2; a further UP picks the entry that
        // returns to gameState 6 and clears canvas.scene.
        Emulator.press(Emulator.UP);
        assertEquals(10, Emulator.num(canvas, "cursorIndex"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(2, Emulator.num(canvas, "subState"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, Emulator.num(canvas, "subState"));
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(6, Emulator.num(canvas, "gameState"));
        assertNull(canvas.scene);
    }

    @Test
    public void noEnergyShowsGameOverThenTheMainMenu() throws Exception
    {
        GameScreen scene = startFromMenu();
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.SOFT_LEFT);
        // Pauses and continues once, then empties energy; game over (state 4) must follow, then
        // the main menu with the cursor at 0 and no scene.
        scene.player.energy = 0;
        Emulator.waitForState(4, 0);
        Emulator.waitFor(Emulator.canvas, "gameState", Integer.valueOf(6));
        assertEquals(0, Emulator.num(Emulator.canvas, "subState"));
        assertEquals(0, Emulator.num(Emulator.canvas, "cursorIndex"));
        assertNull(Emulator.canvas.scene);
    }

    /** Walks out through level 1's exit with its key, as the chest in stage 1 gives it. */
    static void leaveLevelOne(GameScreen scene) throws Exception
    {
        ((int[]) Emulator.get(scene, "heldItems"))[0] = 3;
        // Holding UP lowers posX here, down to 24, the column of the exit door; the key in slot 0
        // is used by FIRE, and UP stays held until the canvas leaves play state 3.
        Emulator.holdUntil(Emulator.UP, () -> scene.player.posX <= 24);
        Emulator.press(Emulator.FIRE);
        Emulator.holdUntil(Emulator.UP, () -> Emulator.num(Emulator.canvas, "gameState") != 3);
    }

    @Test
    public void levelOnesExitLeadsToLevelTwoAndUnlocksIt() throws Exception
    {
        GameScreen scene = startFromMenu();
        GameCanvas canvas = Emulator.canvas;
        try
        {
            leaveLevelOne(scene);
            // Leaving level 1 goes to state 10 with level 1 selected and unlocked, and the first
            // record's first byte is 1; world 1 then starts at posY 84.
            assertEquals(10, Emulator.num(canvas, "gameState"));
            assertEquals(1, Emulator.num(canvas, "selectedLevel"));
            assertEquals(1, Emulator.num(canvas, "unlockedLevel"));
            RecordStore store = RecordStore.openRecordStore("guiwu", false);
            assertEquals(1, store.getRecord(1)[0]);
            store.closeRecordStore();
            Emulator.waitForState(3, 0);
            Emulator.waitFor(scene, "needsLevelInit", Boolean.FALSE);
            assertEquals(1, scene.worldIndex);
            assertEquals(84, scene.player.posY);
        }
        finally
        {
            // Resets the saved level to 0 whatever the outcome, since the record store survives
            // MIDlet restarts in this JVM.
            canvas.saveLevel((byte) 0);
        }
    }

    @Test
    public void clearingLevelOneAgainKeepsTheLevelSavedBefore() throws Exception
    {
        try
        {
            // With level 2 saved, clearing level 1 selects level 1 but leaves unlockedLevel and
            // the stored byte at 2, so the saved level is not lowered.
            GameCanvas canvas = Emulator.chooseLevelAfterSaving(2);
            Emulator.press(Emulator.SOFT_LEFT);
            Emulator.waitForState(3, 1);
            Emulator.waitFor(canvas.scene, "needsLevelInit", Boolean.FALSE);
            leaveLevelOne(canvas.scene);
            assertEquals(1, Emulator.num(canvas, "selectedLevel"));
            assertEquals(2, Emulator.num(canvas, "unlockedLevel"));
            RecordStore store = RecordStore.openRecordStore("guiwu", false);
            assertEquals(2, store.getRecord(1)[0]);
            store.closeRecordStore();
        }
        finally
        {
            Emulator.canvas.saveLevel((byte) 0);
        }
    }

    @Test
    public void leavingLevelFiveShowsCongratulationsThenTheMainMenu() throws Exception
    {
        try
        {
            GameCanvas canvas = Emulator.chooseLevelAfterSaving(4);
            // DOWN stops at the highest saved level, so four presses select level 4, world 4,
            // which starts at posY 156; holding RIGHT then UP reaches the exit, and gameState 5
            // shows the congratulations before the main menu.
            for (int i = 0; i < 4; i++) Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.SOFT_LEFT);
            Emulator.waitForState(3, 1);
            GameScreen scene = canvas.scene;
            Emulator.waitFor(scene, "needsLevelInit", Boolean.FALSE);
            assertEquals(4, scene.worldIndex);
            assertEquals(156, scene.player.posY);
            Emulator.holdUntil(Emulator.RIGHT, () -> scene.player.posY >= 252);
            Emulator.holdUntil(Emulator.UP, () -> Emulator.num(canvas, "gameState") != 3);
            assertEquals(5, Emulator.num(canvas, "gameState"));
            Emulator.waitForState(6, 0);
            assertNull(canvas.scene);
        }
        finally
        {
            Emulator.canvas.saveLevel((byte) 0);
        }
    }
}
