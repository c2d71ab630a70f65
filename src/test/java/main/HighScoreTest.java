/*
 * Drives one run from the menu through the boss of stage 13 to the name entry, the score table and
 * the credits, then opens the table again from the menu. Each step waits on the canvas or scene
 * state it should reach, and reads the scene's private inTransition flag where no public state
 * shows the boss's words.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import common.Globals;

/** Job 10: winning the last stage asks for a name, enters it in the table, shows the credits. */
public class HighScoreTest extends GameTest {

    @Test
    public void lastStageWonEntersTheNameThenTheTableThenTheCredits() throws Exception {
        // Set after the host has started, these stand for stored progress, so entry 0 of the menu
        // and then of its submenu lead to stage 13.
        Globals.level = 13;
        Globals.savedLives = 3;
        Globals.score = 9000;
        toMenu();
        open(0);
        open(0);
        intoPlay(13);

        putPlayer(6, 12);
        hold(UP, 300);
        waitFor("the boss's intro", () -> Actor.boss.active && GameScene.state == 0);
        pressUntil("the boss's words skipped", RIGHT_SOFT, () -> !(Boolean) field(canvas.logic, "inTransition"));
        // One hit left on the boss and full health on the player let FIRE end the fight, which
        // counts as over once the boss's type leaves 4.
        Actor.boss.health = 1;
        Actor.player.health = 100;
        putPlayer(8, 5);
        pressUntil("the boss down", FIRE, () -> Actor.boss.type != 4);
        waitFor("the closing words", () -> (Boolean) field(canvas.logic, "inTransition"));
        pressUntil("the results", RIGHT_SOFT, () -> GameScene.state == 6);
        Thread.sleep(3100);
        pressUntil("the name entry", RIGHT_SOFT, () -> canvas.stateId == 67);

        press(UP);
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        press(LEFT_SOFT);
        waitFor("the table", () -> canvas.stateId == 68);
        // The new row heads the table and the old first row, ANA, moves down one.
        assertEquals("!B    ", Globals.highScores[0][0]);
        assertEquals("10000", Globals.highScores[0][1]);
        assertEquals("ANA", Globals.highScores[1][0]);

        pressUntil("the credits", RIGHT_SOFT, () -> canvas.stateId == 66);
        assertFalse(Globals.newRecord);
        pressUntil("the menu", RIGHT_SOFT, () -> canvas.stateId == 32);
        waitFor("the menu at rest", () -> canvas.menu.active);
        open(2);
        assertEquals("the table from the menu", 68, canvas.stateId);
    }
}
