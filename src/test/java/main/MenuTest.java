/*
 * Walks the main menu in one host started for the class: entries wrap round, submenus open and
 * close, the options switch sound and language, the help and about texts scroll, speed up, pause
 * and close, and quitting stores the record. The methods run in name order and each begins where
 * the one before left the menu, so quitting, which ends the MIDlet, is named to run last.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import common.Globals;

/** Jobs 2, 3 and 11: the main menu, the options and the scrolling texts; quitting last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest {

    @BeforeClass
    public static void menu() throws Exception {
        toMenu();
    }

    /**
     * Presses the right soft key until the menu index changes, since the menus ignore keys while
     * they slide.
     */
    static void back() throws InterruptedException {
        int menu = canvas.menu.menuIndex;
        pressUntil("the parent menu", RIGHT_SOFT, () -> canvas.menu.menuIndex != menu);
    }

    @Test
    public void a_entriesCycleAndMenusOpenAndGoBack() throws Exception {
        // From the first of five entries LEFT wraps to the last, and RIGHT from there wraps back
        // to the first.
        pressUntil("the last entry", LEFT, () -> canvas.menu.cursor == 4);
        pressUntil("the first entry", RIGHT, () -> canvas.menu.cursor == 0);
        pressUntil("Play", LEFT_SOFT, () -> canvas.menu.menuIndex == 5);
        back();
        assertEquals(0, canvas.menu.menuIndex);
        assertEquals(0, canvas.menu.cursor);
    }

    @Test
    public void b_optionsSwitchSoundAndLanguage() throws Exception {
        open(1);
        assertEquals(2, canvas.menu.menuIndex);
        assertFalse(Globals.soundEnabled);
        pressUntil("the sound entry", RIGHT, () -> canvas.menu.cursor == 1);
        // The sound question left sound off; turning it on loads slot 1 and turning it off frees
        // it again.
        pressUntil("sound on", FIRE, () -> Globals.soundEnabled);
        assertTrue("menu music", Globals.isSlotUsed(1));
        pressUntil("sound off", FIRE, () -> !Globals.soundEnabled);
        assertFalse(Globals.isSlotUsed(1));

        String play = Globals.getText(23);
        open(0);
        assertEquals(3, canvas.menu.menuIndex);
        // Entry 1 of the language list loads the other texts, so text 23 reads Jugar; the list
        // then returns to the options.
        open(1);
        assertEquals(1, Globals.language);
        assertEquals("Jugar", Globals.getText(23));
        assertNotEquals(play, Globals.getText(23));
        waitFor("the options again", () -> canvas.menu.menuIndex == 2);
        pressUntil("English", FIRE, () -> canvas.menu.menuIndex == 3);
        open(0);
        assertEquals(play, Globals.getText(23));
        back();
    }

    /**
     * Compares the text's progress over 300 ms at rest with its progress over the next 300 ms with
     * FIRE held, then checks that the left soft key freezes it and that the right soft key leaves
     * for the menu.
     */
    static void textScreen(int entry, int state) throws Exception {
        open(entry);
        assertEquals(state, canvas.stateId);
        Thread.sleep(300);
        int slow = (Integer) field(canvas, "textProgress");
        canvas.keyPressed(FIRE);
        Thread.sleep(300);
        int fast = (Integer) field(canvas, "textProgress") - slow;
        canvas.keyReleased(FIRE);
        assertTrue("FIRE speeds the text up", fast > slow);
        press(LEFT_SOFT);
        int paused = (Integer) field(canvas, "textProgress");
        Thread.sleep(300);
        assertEquals("-50 pauses it", paused, field(canvas, "textProgress"));
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        waitFor("the menu after the text", () -> canvas.stateId == 32);
        waitFor("the menu at rest", () -> canvas.menu.active);
    }

    @Test
    public void c_helpAndAboutScrollAndSkip() throws Exception {
        textScreen(3, 65);
        textScreen(4, 66);
    }

    @Test
    public void z_quitAsksThenSavesAndEnds() throws Exception {
        // Back from the main menu asks whether to quit (menu 4), and its first entry returns to
        // the main menu.
        back();
        assertEquals(4, canvas.menu.menuIndex);
        open(0);
        assertEquals("No returns", 0, canvas.menu.menuIndex);
        back();
        // Sound is set on just before Yes, so reading it back on from the reloaded record shows
        // the save on the way out.
        Globals.soundEnabled = true;
        pressUntil("Yes", RIGHT, () -> canvas.menu.cursor == 1);
        pressUntil("the end", FIRE, () -> canvas.exiting);
        Globals.soundEnabled = false;
        Globals.applySettings(true);
        assertTrue("saved on the way out", Globals.soundEnabled);
        assertFalse(Globals.firstLaunch);
    }
}
