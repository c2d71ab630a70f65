/*
 * Changes the sound and language through the menus, sets progress and a high score, ends the
 * MIDlet and starts a new one, then checks that the values come back from the record store alone.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import common.Globals;
import common.MainMIDlet;

/** Job 13: the settings, the progress and the high scores survive a restart of the MIDlet. */
public class PersistenceTest extends GameTest {

    @Test
    public void storedRecordSurvivesARestart() throws Exception {
        toMenu();
        open(1);
        pressUntil("the sound entry", RIGHT, () -> canvas.menu.cursor == 1);
        pressUntil("sound on", FIRE, () -> Globals.soundEnabled);
        open(0);
        open(1);
        assertEquals(1, Globals.language);
        Globals.level = 5;
        Globals.savedLives = 2;
        Globals.score = 1234;
        // saveScore writes the whole record, so level, lives and score go with it; 7000 beats the
        // default top score of 5000 and takes row 0.
        Globals.saveScore("ZED", new int[] {7000}, false);

        canvas.exit();
        waitFor("the end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);

        // a new start: nothing of the old run is left but the record store
        Globals.soundEnabled = false;
        Globals.language = 0;
        Globals.level = 0;
        Globals.savedLives = 0;
        Globals.score = 0;
        Globals.highScores = null;
        MainMIDlet again = new MainMIDlet();
        // startApp is protected and MainMIDlet is in another package, so it is called by
        // reflection; the checks follow at once with no wait.
        java.lang.reflect.Method start = MainMIDlet.class.getDeclaredMethod("startApp");
        start.setAccessible(true);
        start.invoke(again);
        GameCanvas restarted = (GameCanvas) field(again, "canvas");
        assertEquals("no sound question", 64, restarted.stateId);
        assertFalse(Globals.firstLaunch);
        assertTrue(Globals.soundEnabled);
        assertEquals(1, Globals.language);
        assertEquals("Jugar", Globals.getText(23));
        assertEquals(5, Globals.level);
        assertEquals(2, Globals.savedLives);
        assertEquals(1234, Globals.score);
        assertEquals("ZED", Globals.highScores[0][0]);
        assertEquals("7000", Globals.highScores[0][1]);
    }
}
