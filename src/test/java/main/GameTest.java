package main;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import common.Globals;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once for each test class (Surefire gives
 * each class a JVM of its own), and drives the canvas with keys as a player does.
 */
public abstract class GameTest {

    static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, FIRE = Canvas.KEY_NUM5,
            RIGHT = Canvas.KEY_NUM6, DOWN = Canvas.KEY_NUM8, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;
    static GameCanvas canvas;

    @BeforeClass
    public static void startHost() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "common.MainMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (canvas state " + canvas.stateId
                        + ", scene state " + GameScene.state + ")");
            }
            Thread.sleep(10);
        }
    }

    static void press(int key) throws InterruptedException {
        // held for a frame or two, as a finger does: some screens read the key while painting
        canvas.keyPressed(key);
        Thread.sleep(80);
        canvas.keyReleased(key);
        Thread.sleep(20);
    }

    static void hold(int key, int ms) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
    }

    /** Presses the key again until it takes: the menus ignore keys while they slide. */
    static void pressUntil(String what, int key, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("key " + key + " never gave " + what + " (canvas state " + canvas.stateId
                        + ", scene state " + GameScene.state + ")");
            }
            press(key);
            Thread.sleep(40);
        }
    }

    /** The first launch with sound off, through the logo, to the main menu. */
    static void toMenu() throws InterruptedException {
        waitFor("the sound question", () -> canvas.stateId == 70);
        press(DOWN);
        press(FIRE);
        waitFor("the main menu", () -> canvas.stateId == 32 && canvas.menu != null && canvas.menu.active);
    }

    /** Moves the menu's cursor right to an entry, then opens it. */
    static void open(int entry) throws InterruptedException {
        pressUntil("entry " + entry, RIGHT, () -> canvas.menu.cursor == entry);
        int menu = canvas.menu.menuIndex;
        pressUntil("the entry to open", FIRE, () -> canvas.stateId != 32 || canvas.menu.menuIndex != menu);
    }

    /** A private field of the game (static when target is its class), for what it shows nowhere else. */
    static Object field(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a stage's intro, dismisses it and waits for play. */
    static void intoPlay(int level) throws InterruptedException {
        waitFor("the intro of stage " + level, () -> canvas.logic != null && GameScene.state == 5
                && canvas.logic.level == level);
        pressUntil("the stage to load", RIGHT_SOFT, () -> GameScene.state != 5);
        waitFor("play", () -> GameScene.state == 0 && Actor.player != null && Actor.player.alive);
    }

    /** Starts a stage as the stage list does. */
    static void practice(int level) throws InterruptedException {
        Globals.replayMode = true;
        Globals.levelIndex = level;
        canvas.setState(128);
        intoPlay(level);
    }

    /** Puts the player at the centre of a cell, feet down, as the stage data places actors. */
    static void putPlayer(int cellX, int cellY) {
        Actor p = Actor.player;
        p.posX = cellX * 26 + 13;
        p.posY = cellY * 26 + 21;
        p.fixedX = p.posX << 10;
        p.fixedY = p.posY << 10;
        p.cellX = cellX;
        p.cellY = cellY;
    }
}
