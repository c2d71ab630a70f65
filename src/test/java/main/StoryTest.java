/*
 * Plays one story game through the live loop: a new game, walking and firing, death and game over,
 * the stage's end, then quitting and continuing. The cases run in name order, a_ to e_, and each
 * starts where the last one left the game, so none can run alone. Play is driven by key presses
 * and holds, with waits on the game's state numbers.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import common.Globals;

/** Jobs 4, 7, 8 and 5: a story game from the menu, played, lost and won, then continued. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameTest {

    @BeforeClass
    public static void menu() throws Exception {
        // The first case opens its entries from the main menu, so the game is brought there once
        // beforehand.
        toMenu();
    }

    @Test
    public void a_newGameLoadsStageOne() throws Exception {
        open(0);
        // With no save yet, the first entry goes straight to difficulty (menu 5), and entry 1
        // there gives difficulty 1 with 2 lives.
        assertEquals("no progress yet: straight to the difficulty", 5, canvas.menu.menuIndex);
        open(1);
        waitFor("the loading screen", () -> canvas.stateId == 16);
        intoPlay(1);
        assertFalse(Globals.replayMode);
        assertEquals(1, Globals.difficulty);
        assertEquals(2, Actor.lives);
    }

    @Test
    public void b_playerWalksIsStoppedByWallsAndFires() throws Exception {
        Actor p = Actor.player;
        int y = p.posY;
        hold(UP, 300);
        assertTrue("walked up", p.posY < y);
        // Held long enough to reach the wall, which stops the player at x 32; stepping right
        // afterwards leaves room for the later cases.
        hold(LEFT, 2500);
        assertEquals("stopped by the wall", 32, p.posX);
        hold(RIGHT, 600);

        assertEquals(6, Actor.ammo[0]);
        press(FIRE);
        waitFor("a shot", () -> Actor.ammo[0] == 5);
        boolean flying = false;
        for (Actor s : Actor.shots) {
            flying |= s.alive && s.type == 0;
        }
        assertTrue(flying);
    }

    @Test
    public void c_deathRestartsAtTheCheckpointThenGameOverOffersRetry() throws Exception {
        // Cell (5,18) reaches the checkpoint after a short walk up. With 1 health, cell (8,16)
        // kills the player (state 34), taking lives from 2 to 1, and play restarts at the
        // checkpoint.
        putPlayer(5, 18);
        hold(UP, 400);
        assertEquals("the checkpoint is the trigger's centre", 156, Actor.spawnX);
        assertEquals(455, Actor.spawnY);

        Actor.player.health = 1;
        putPlayer(8, 16);
        waitFor("a death", () -> Actor.player.state == 34);
        assertEquals(1, Actor.lives);
        waitFor("the restart", () -> GameScene.state == 0 && Actor.player.alive);
        assertEquals(156, Actor.player.posX);
        assertEquals(455, Actor.player.posY);

        Actor.lives = 0;
        Actor.player.health = 1;
        putPlayer(8, 16);
        waitFor("game over", () -> GameScene.state == 7);
        // The game-over screen ignores fire for a while, so the case waits before pressing; a
        // retry restores 2 lives.
        Thread.sleep(4600);
        pressUntil("retry", FIRE, () -> GameScene.state != 7);
        intoPlay(1);
        assertEquals("lives reset", 2, Actor.lives);
    }

    @Test
    public void d_stageEndShowsResultsSavesAndGoesOn() throws Exception {
        putPlayer(6, 3);
        hold(UP, 300);
        waitFor("the closing dialogue", () -> GameScene.nextState == 6);
        pressUntil("the results", RIGHT_SOFT, () -> GameScene.state == 6);
        // The results take a while before a soft key moves on. Moving on saves the game at level
        // 2.
        Thread.sleep(3100);
        pressUntil("the next stage", RIGHT_SOFT, () -> GameScene.state != 6);
        assertEquals(2, Globals.level);
        assertTrue(Globals.hasSaveGame);
        waitFor("the intro of stage 2", () -> GameScene.state == 5 && canvas.logic.level == 2);
    }

    @Test
    public void e_continueStartsTheSavedStage() throws Exception {
        intoPlay(2);
        pressUntil("the pause menu", RIGHT_SOFT, () -> GameScene.state == 1);
        // The pause menu's index is a byte field, so it is compared against a boxed byte; index 2
        // is quit.
        pressUntil("quit", DOWN, () -> field(canvas.logic, "menuIndex").equals((byte) 2));
        pressUntil("the confirmation", FIRE, () -> GameScene.state == 16);
        pressUntil("the quit", FIRE, () -> canvas.stateId == 68);
        pressUntil("the menu", RIGHT_SOFT, () -> canvas.stateId == 32);
        waitFor("the menu at rest", () -> canvas.menu.active);

        // Set just before continuing, so the lives and score seen in play must come from these
        // saved values; with a save, the first entry now opens menu 1.
        Globals.savedLives = 1;
        Globals.score = 345;
        open(0);
        assertEquals(1, canvas.menu.menuIndex);
        open(0);
        intoPlay(2);
        assertEquals("saved lives", 1, Actor.lives);
        assertEquals("saved score", 345, Globals.score);
    }
}
