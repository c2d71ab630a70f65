/*
 * Plays a practice stage and checks the pause menu's entries, then pauses from outside in three
 * ways: the host's pauseApp, another Displayable shown over the canvas, and both again while the
 * menu music plays. The helpers read Globals' private player slots and the scene's private
 * pause-menu cursor by reflection.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import common.Globals;

/** Jobs 9 and 12: the pause menu, and hiding the game behind a call. */
public class PauseTest extends GameTest {

    static void select(int item) throws InterruptedException {
        // The cursor is a byte field, so the item is boxed as a Byte; a boxed Integer would never
        // equal it.
        pressUntil("item " + item, DOWN, () -> field(canvas.logic, "menuIndex").equals((byte) item));
    }

    static boolean silent() {
        for (Player p : (Player[]) field(Globals.class, "players")) {
            // Empty slots count as silent; only a loaded slot in the STARTED state breaks the
            // silence.
            if (p != null && p.getState() == Player.STARTED) return false;
        }
        return true;
    }

    static int music() {
        return ((Player[]) field(Globals.class, "players"))[1].getState();
    }

    @Test
    public void pauseMenuResumesSwitchesSoundHelpsAndConfirmsQuitting() throws Exception {
        toMenu();
        practice(1);
        pressUntil("the pause menu", RIGHT_SOFT, () -> GameScene.state == 1);
        select(1);
        pressUntil("sound on", FIRE, () -> Globals.soundEnabled);
        assertEquals(1, GameScene.state);
        select(3);
        pressUntil("the help text", FIRE, () -> GameScene.state == 14);
        pressUntil("the pause menu again", RIGHT_SOFT, () -> GameScene.state == 1);
        select(2);
        pressUntil("the confirmation", FIRE, () -> GameScene.state == 16);
        pressUntil("no", RIGHT_SOFT, () -> GameScene.state == 1);
        select(0);
        pressUntil("play", FIRE, () -> GameScene.state == 0);

        // a shot sounds, then the window host minimizes and restores: play pauses into the pause
        // menu, silent, and keys are answered again once it is shown
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        // The asserts follow pauseApp with no wait, so the pause and the silence must take effect
        // within that call.
        press(FIRE);
        host.pauseApp();
        assertEquals(1, GameScene.state);
        assertTrue(silent());
        host.startApp();
        // Moving the cursor to item 1 and round to 0 with DOWN shows that keys are answered again
        // after startApp.
        select(1);
        select(0);
        pressUntil("play", FIRE, () -> GameScene.state == 0);

        // a call: play pauses into the pause menu, and goes on from there once shown again
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        waitFor("the pause", () -> canvas.hidden);
        assertEquals(1, GameScene.state);
        Display.getDisplay(midlet).setCurrent(canvas);
        waitFor("the game shown", () -> !canvas.hidden);
        pressUntil("play", FIRE, () -> GameScene.state == 0);

        pressUntil("the pause menu", RIGHT_SOFT, () -> GameScene.state == 1);
        select(2);
        pressUntil("the confirmation", FIRE, () -> GameScene.state == 16);
        // After a practice stage, confirming the quit lands in the main menu, whose music plays in
        // slot 1; hiding the canvas stops it, showing it restarts it, and the host's pause and
        // start do the same.
        pressUntil("the quit, to the menu after a practice stage", FIRE, () -> canvas.stateId == 32);
        waitFor("the menu music", () -> music() == Player.STARTED);
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        waitFor("the music stopped", () -> music() != Player.STARTED);
        Display.getDisplay(midlet).setCurrent(canvas);
        waitFor("the menu music again", () -> music() == Player.STARTED);
        host.pauseApp();
        assertNotEquals(Player.STARTED, music());
        host.startApp();
        waitFor("the menu music after a restore", () -> music() == Player.STARTED);
    }
}
