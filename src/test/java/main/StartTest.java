package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import common.Globals;

/** Job 1: the first launch asks for sound, shows the logo, then the menu; later launches skip the question. */
public class StartTest extends GameTest {

    @Test
    public void firstLaunchAsksForSoundThenLogoThenMenu() throws Exception {
        waitFor("the sound question", () -> canvas.stateId == 70);
        assertTrue(Globals.firstLaunch);
        press(UP);
        press(UP);
        press(FIRE);
        // "on" runs Globals on its thread: sound on, the record written, the logo
        waitFor("the logo", () -> canvas.stateId == 64);
        assertTrue(Globals.soundEnabled);
        long shown = System.currentTimeMillis();
        waitFor("the menu", () -> canvas.stateId == 32);
        assertTrue(System.currentTimeMillis() - shown > 2500);
        waitFor("the band", () -> canvas.menu.active);
        assertTrue("menu music", Globals.isSlotUsed(1));

        Globals.applySettings(true);
        assertFalse("the record was stored", Globals.firstLaunch);
        assertEquals(64, new GameCanvas((common.MainMIDlet) midlet).stateId);
    }
}
