/*
 * Plays stages from the stage list with saved progress at stage 3 and one life, checking that
 * practice starts with 3 lives, saves no progress, and ends in the practice-end text after the
 * furthest stage or in the menu after an earlier one.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import common.Globals;

/** Job 6: a stage from the list, with 3 lives and nothing saved; the text after the furthest one. */
public class PracticeTest extends GameTest {

    static void toTheExit() throws InterruptedException {
        // Reaching the exit from cell (6,3) with UP held is relied on for both stage 1 and stage
        // 3.
        putPlayer(6, 3);
        hold(UP, 300);
    }

    @Test
    public void practiceStagesSaveNothingAndEndInTheMenuOrTheText() throws Exception {
        Globals.level = 3;
        Globals.savedLives = 1;
        toMenu();
        open(0);
        open(2);
        assertEquals(6, canvas.menu.menuIndex);
        open(2);
        intoPlay(3);
        assertTrue(Globals.replayMode);
        assertEquals(3, Actor.lives);

        toTheExit();
        waitFor("the practice-end text", () -> canvas.stateId == 69);
        assertEquals("nothing saved", 3, Globals.level);
        pressUntil("the menu", RIGHT_SOFT, () -> canvas.stateId == 32);

        waitFor("the menu at rest", () -> canvas.menu.active);
        open(0);
        open(2);
        open(0);
        intoPlay(1);
        toTheExit();
        waitFor("the closing dialogue", () -> GameScene.nextState == 6);
        pressUntil("the menu after a stage short of the furthest", RIGHT_SOFT, () -> canvas.stateId == 32);
        assertEquals(3, Globals.level);
    }
}
