/*
 * Checks the game's rules on real stages: each case loads a stage from the stage list, then stops
 * the game's own loop so that only the test's calls to `Actor.updateAll` move anything. The
 * helpers `place`, `look`, `pickUp` and `fire` set up a moment of play by writing straight into
 * the shared static state of `Actor`, `GameScene` and `Globals`. Because of that shared state,
 * each case that plays loads its own stage first. The helpers `firstOfType` and `trigger` find
 * actors and triggers by type and fail the case if none exists.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import common.Globals;
import common.SpriteSet;

/** The rules that play rests on, checked on stages loaded by the game and then held still. */
public class RulesTest extends GameTest {

    @BeforeClass
    public static void menu() throws Exception {
        // Every stage here is reached through the menu's stage list, so the game is brought to the
        // menu once, before any case runs.
        toMenu();
    }

    /** Loads a stage through the stage list and stops the game's own loop, so steps are the test's. */
    static GameScene stage(int level) throws Exception {
        canvas.hidden = false;
        practice(level);
        // The canvas is visible while `practice` loads the stage and hidden afterwards, which per
        // the method's comment stops the game loop, so that later steps run only when a case calls
        // them.
        canvas.hidden = true;
        Thread.sleep(150);
        return canvas.logic;
    }

    /**
     * Scans the actor table in order and returns the first match; with none it fails the case
     * instead of returning null.
     */
    static Actor firstOfType(int type) {
        for (Actor a : Actor.actors) {
            if (a.type == type) {
                return a;
            }
        }
        throw new AssertionError("no actor of type " + type);
    }

    /**
     * Writes all three forms of the position together: pixels, fixed point with 10 fraction bits
     * (60 becomes 61440) and 26-pixel cells (y 447 is cell 17), so code that reads any one of them
     * sees the same spot.
     */
    static void place(Actor a, int x, int y) {
        a.posX = x;
        a.posY = y;
        a.fixedX = x << 10;
        a.fixedY = y << 10;
        a.cellX = x / 26;
        a.cellY = y / 26;
    }

    /** Centres the view on the player, as drawing the stage would: only what is seen acts. */
    static void look() {
        // The view's corner is the player's position less the centre offset, clamped at 0, so a
        // player nearer the left or top edge than the offset gets a view at 0.
        canvas.logic.viewX = Math.max(0, Actor.player.posX - Globals.centerX);
        canvas.logic.viewY = Math.max(0, Actor.player.posY - Globals.centerY);
    }

    @Test
    public void everyStageLoadsWithItsPlayerItsExitAndItsBoss() throws Exception {
        // Each of the 13 stages is loaded fresh and checked for a ready scene, the player first in
        // the actor table, at least 72 tile flags and a trigger of type 0 or 2 that ends the
        // stage.
        for (int level = 1; level <= 13; level++) {
            GameScene s = stage(level);
            String at = "stage " + level;
            assertTrue(at, (Boolean) field(s, "ready"));
            assertEquals(at, 0, Actor.actors[0].type);
            assertSame(at, Actor.player, Actor.actors[0]);
            assertTrue(at, Actor.tileFlags.length >= 72);
            boolean exit = false;
            for (int i = 0; i < s.triggerType.length; i++) {
                exit |= s.triggerType[i] == 0 || s.triggerType[i] == 2;
            }
            assertTrue(at + " has a way to its end", exit);
            // Only these five stages carry a boss, and its sprites go in sheet slot 4.
            boolean boss = level == 2 || level == 5 || level == 9 || level == 12 || level == 13;
            assertEquals(at, boss, Actor.boss != null);
            if (boss) {
                assertNotNull(at + " boss sheet", s.spriteSets[4].image);
            }
            for (Actor a : Actor.actors) {
                assertTrue(at, a.type <= 10);
            }
            assertEquals(at, level == 8, s.raining);
            if (level == 9) {
                // One tile row beyond the five playable ones; the limits 26 and 104 are one and
                // four 26-pixel cells.
                assertEquals("the strip's five rows", 5, s.tiles.length - 1);
                assertEquals(26, s.minY);
                assertEquals(104, s.maxY);
            }
        }
    }

    @Test
    public void directionBetweenSplitsTheCircleIntoEightSectors() {
        // Each case is {dx, dy, expected}: 0 up, 1 right, 2 down, 3 left, 4 to 7 the diagonals
        // clockwise from up-right; (0,0) gives 0. The boundary sits at a slope of one half: (10,5)
        // is diagonal 5, but (10,4) is right 1 and (4,10) is down 2.
        int[][] cases = {
            {0, -5, 0}, {5, 0, 1}, {0, 5, 2}, {-5, 0, 3}, {5, -5, 4}, {5, 5, 5}, {-5, 5, 6}, {-5, -5, 7},
            {0, 0, 0}, {10, 5, 5}, {10, 4, 1}, {10, -4, 1}, {-10, 4, 3}, {5, 10, 5}, {4, 10, 2}, {-1, -10, 0},
        };
        for (int[] c : cases) {
            assertEquals(c[0] + "," + c[1], c[2], Actor.directionBetween(c[0], c[1]));
        }
    }

    @Test
    public void scaleVectorAndIsqrt() {
        // `scaleVector` returns a vector of the given length in 10-bit fixed point: (3,4) scaled
        // to 5 is (3072, 4096). A zero vector stays zero, and (1,1) scaled to 1000 gives about 707
        // per axis. `isqrt` rounds down (15 gives 3) and takes longs up to 2^40.
        assertArrayEquals(new int[] {3 * 1024, 4 * 1024}, Globals.scaleVector(3, 4, 5));
        assertArrayEquals(new int[] {-78 * 1024, 0}, Globals.scaleVector(-10, 0, 78));
        assertArrayEquals(new int[] {0, 0}, Globals.scaleVector(0, 0, 78));
        int[] diagonal = Globals.scaleVector(1, 1, 1000);
        assertEquals(707 * 1024, diagonal[0], 1024);
        assertEquals(0, Globals.isqrt(0));
        assertEquals(3, Globals.isqrt(15));
        assertEquals(4, Globals.isqrt(16));
        assertEquals(1 << 20, Globals.isqrt(1L << 40));
    }

    @Test
    public void spriteSetTablesAndFramesCountingBackward() throws Exception {
        // Reads the real GFX0 sheet, so the width and height checks hold only for that resource's
        // tables.
        SpriteSet gfx = new SpriteSet("GFX0");
        assertEquals(8, gfx.frameWidth[24]);
        assertEquals(16, gfx.frameHeight[22]);
        // sequence 1 is frames 17, 18, 19 with a stored delay of 2: delay 3, span 9
        assertEquals("the last frame shows", 19, gfx.getFrame(1, 1));
        // Time counts down through the span: times 1 to 3 show frame 19, 4 to 6 frame 18, 7 to 9
        // frame 17. Times 0 and 10 wrap to 1's frame, and 18 (two whole spans) shows 17, as 9
        // does.
        assertEquals(gfx.getFrame(1, 1), gfx.getFrame(0, 1));
        assertEquals(17, gfx.getFrame(9, 1));
        assertEquals(19, gfx.getFrame(3, 1));
        assertEquals(18, gfx.getFrame(4, 1));
        assertEquals(17, gfx.getFrame(7, 1));
        assertEquals(19, gfx.getFrame(10, 1));
        assertEquals("a whole number of spans stays in the sequence", 17, gfx.getFrame(18, 1));

        // A missing resource leaves the image and the frame tables null instead of throwing.
        SpriteSet missing = new SpriteSet("NONE");
        assertNull(missing.image);
        assertNull(missing.frameWidth);
    }

    @Test
    public void wrapTextSplitsOnPortraitsAndLineBreaks() throws Exception {
        GameScene s = new GameScene(canvas);
        // `wrapText` is private, so it is reached by reflection.
        Method wrap = GameScene.class.getDeclaredMethod("wrapText", String.class);
        wrap.setAccessible(true);

        // "<1" opens a line with portrait 1, the two characters backslash and n break a line while
        // keeping the portrait, and "<0" opens a line with portrait 0, which gives three lines.
        wrap.invoke(s, "<1Hello\\nthere<0Me");
        assertEquals(3, field(s, "messageCount"));
        String[] lines = (String[]) field(s, "messageLines");
        int[] colours = (int[]) field(s, "messageColors");
        assertEquals("Hello", lines[0]);
        assertEquals("there", lines[1]);
        assertEquals("Me", lines[2]);
        assertEquals(1, colours[0]);
        assertEquals("a line break keeps the portrait", 1, colours[1]);
        assertEquals(0, colours[2]);

        wrap.invoke(s, "plain");
        assertEquals(1, field(s, "messageCount"));
        // Text with no portrait marker gets colour -1.
        assertEquals(-1, ((int[]) field(s, "messageColors"))[0]);
    }

    /**
     * Returns the index of the first trigger of the given type, failing the case if there is none.
     */
    static int trigger(GameScene s, int type) {
        for (int i = 0; i < s.triggerType.length; i++) {
            if (s.triggerType[i] == type) {
                return i;
            }
        }
        throw new AssertionError("no trigger of type " + type);
    }

    @Test
    public void triggersFireOnceOrReArmByType() throws Exception {
        GameScene s = stage(1);
        int checkpoint = trigger(s, 1), hint = trigger(s, 6);

        // Cell row 17 lies inside the stage 1 checkpoint. `checkTriggers` returns false here
        // because play goes on, and the spawn point becomes the trigger's centre (156, 455).
        place(Actor.player, 60, 17 * 26 + 5);
        assertFalse(s.checkTriggers());
        assertTrue("a checkpoint stays fired", s.triggered[checkpoint]);
        assertEquals(156, Actor.spawnX);
        assertEquals(455, Actor.spawnY);

        place(Actor.player, 60, 6 * 26 + 5);
        assertFalse(s.checkTriggers());
        assertTrue(s.showHint);
        assertFalse("a hint arrow re-arms", s.triggered[hint]);

        // A dialogue trigger returns true because it takes over play, and a second check with the
        // player still inside returns false, since it stays marked as fired.
        place(Actor.player, 60, 11 * 26 + 5);
        assertTrue("a dialogue takes over", s.checkTriggers());
        assertTrue(s.triggered[trigger(s, 4)]);
        assertFalse("it fires once", s.checkTriggers());

        Actor.resetLevel();
        assertTrue("a restart keeps checkpoints", s.triggered[checkpoint]);
        assertFalse("and re-arms the rest", s.triggered[trigger(s, 4)]);

        s = stage(4);
        // Object 0 is expected to be stage 4's herd spawner.
        int spawner = 0;
        place(Actor.player, 60, 8 * 26 + 5);
        assertFalse(s.checkTriggers());
        assertFalse("a stampede re-arms", s.triggered[trigger(s, 5)]);
        assertTrue("and starts the herd", s.objReady[spawner]);
        assertEquals(3000, field(s, "stateTimer"));
        assertTrue("with its warning", s.showMessage);

        s = stage(3);
        place(Actor.player, 60, 2 * 26 + 5);
        assertTrue(s.checkTriggers());
        // Stage 3's exit at cell row 2 sets state 6, the results, inside the same call.
        assertEquals("an exit with a target ends the stage at once", 6, GameScene.state);
    }

    @Test
    public void enemyStraightBelowIsFiledAsDown() throws Exception {
        stage(1);
        Actor p = Actor.player;
        Actor enemy = firstOfType(1);
        place(p, 8 * 26 + 13, 12 * 26 + 21);
        // The enemy is placed 30 pixels straight below the player, so it is filed in slot 2 (down)
        // and slot 0 stays empty. Asking for up still returns it, so `findNearest` looks past its
        // own empty slot.
        place(enemy, p.posX, p.posY + 30);
        // Without `look()`, the enemy could lie outside the view and would not act.
        look();
        Actor.updateAll(1);
        assertSame(enemy, Actor.nearestByDir[2]);
        assertNull(Actor.nearestByDir[0]);
        assertSame(enemy, Actor.findNearest(0));
    }

    /** Walks the player a step onto a pick-up of the given kind. */
    static void pickUp(int kind) {
        Actor p = Actor.player;
        // Reuses the first pick-up slot: it is revived, given the kind as its sprite and put 6
        // pixels to the player's right. Key bit 4 is held for one 20-unit update so the player
        // steps onto it, then released so later updates stand still.
        Actor item = Actor.pickups[0];
        item.alive = true;
        item.sprite = (short) kind;
        place(item, p.posX + 6, p.posY);
        GameScene.keys = 4;
        Actor.updateAll(20);
        GameScene.keys = 0;
        assertFalse("picked up kind " + kind, item.alive);
    }

    @Test
    public void pickUpsGiveWeaponsHealthCoinsAndLives() throws Exception {
        Globals.replayMode = false;
        stage(1);
        // Cleared again after loading, so whatever loading the stage sets, the pick-ups below run
        // with replay off.
        Globals.replayMode = false;
        Actor p = Actor.player;
        place(p, 5 * 26 + 13, 22 * 26 + 21);

        // Kind 1 gives the shotgun (weapon 1, 8 rounds) and kind 0 the rifle (weapon 2, 10). Kind
        // 3 adds one health, kind 5 adds 100 coins and 100 score, kind 4 raises the maximum by 2
        // and fills health, kind 2 starts rapid fire for half the maximum, and kind 6 adds a life.
        pickUp(1);
        assertEquals("shotgun", 1, p.kind);
        assertEquals(8, Actor.ammo[1]);
        pickUp(0);
        assertEquals("rifle", 2, p.kind);
        assertEquals(10, Actor.ammo[2]);
        p.health = 3;
        pickUp(3);
        assertEquals(4, p.health);
        int score = Globals.score, coins = GameScene.coins;
        pickUp(5);
        assertEquals(coins + 100, GameScene.coins);
        assertEquals(score + 100, Globals.score);
        short max = p.maxHealth;
        pickUp(4);
        assertEquals(max + 2, p.maxHealth);
        assertEquals(p.maxHealth, p.health);
        pickUp(2);
        assertTrue(Actor.rapidFire);
        assertEquals(p.maxHealth >> 1, Actor.rapidCount);
        int lives = Actor.lives;
        pickUp(6);
        assertEquals(lives + 1, Actor.lives);
    }

    static void fire() {
        // Clearing the cooldown lets each call shoot. Key bit 16 is fire and is left held after
        // the one update.
        Actor.player.cooldown = 0;
        GameScene.keys = 16;
        Actor.updateAll(1);
    }

    @Test
    public void roundsRunOutThenReloadAndEmptyWeaponsDropDown() throws Exception {
        stage(1);
        // The pistol's six rounds count down from 5 to 0. At zero `firing` marks a reload, and the
        // next press refills to 6 instead of shooting.
        for (int i = 5; i >= 0; i--) {
            fire();
            assertEquals(i, Actor.ammo[0]);
        }
        assertTrue("a reload is due", Actor.firing);
        fire();
        assertFalse(Actor.firing);
        assertEquals("reloaded", 6, Actor.ammo[0]);

        Actor.player.kind = 2;
        // With both the rifle and the shotgun empty, firing drops the player to weapon 0.
        Actor.ammo[2] = 0;
        Actor.ammo[1] = 0;
        fire();
        assertEquals("an empty rifle falls back past an empty shotgun", 0, Actor.player.kind);
    }

    @Test
    public void shotCrateDropsItsItemAndShotBarrelBlowsUp() throws Exception {
        stage(1);
        Actor p = Actor.player;
        Actor crate = firstOfType(6);
        place(p, crate.posX - 40, crate.posY);
        look();
        // Each round aims at the crate, shoots, then runs a 20-unit update so the shot can travel;
        // 100 rounds bound the loop.
        for (int i = 0; i < 100 && crate.alive; i++) {
            Actor.target = crate;
            fire();
            Actor.updateAll(20);
        }
        assertFalse(crate.alive);
        boolean dropped = false;
        for (Actor item : Actor.pickups) {
            // A crate's `speed` holds its item kind offset by 11, so the dropped item's sprite is
            // `speed - 11`.
            dropped |= item.alive && item.sprite == crate.speed - 11;
        }
        assertTrue("the crate's coins", dropped);

        Actor barrel = firstOfType(5);
        Actor enemy = firstOfType(1);
        // An enemy 20 pixels from the barrel with 3 health must die from the blast alone, since
        // the player shoots from 50 pixels below the barrel.
        place(enemy, barrel.posX + 20, barrel.posY);
        enemy.health = 3;
        place(p, barrel.posX, barrel.posY + 50);
        look();
        for (int i = 0; i < 100 && !barrel.charging; i++) {
            Actor.target = barrel;
            fire();
            Actor.updateAll(20);
        }
        assertTrue(barrel.charging);
        // Once hit, the barrel is `charging`; up to 50 more updates let the blast run out.
        for (int i = 0; i < 50 && barrel.alive; i++) {
            Actor.updateAll(20);
        }
        assertFalse("the blast is over", barrel.alive);
        assertFalse("and took the enemy beside it", enemy.alive);
    }
}
