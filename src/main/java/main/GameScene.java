/*
 * Runs one play session of a tile-based game on a 26-pixel cell grid. It loads a stage from the
 * "/MAPZ" resource, moves the camera, runs triggers and actor spawners, and draws the world, HUD,
 * dialogs, menus and screen transitions. A static state byte selects the work: tick() advances the
 * logic for the current state, render() draws it, and setState() stores the old state in prevState
 * before doing the entry work for the new one. Many screens end by entering nextState, which is
 * chosen before a fade or confirm screen starts. pressKey() and releaseKey() fill the shared keys
 * bit set, which tick() and render() both read and often clear. State 13 calls loadStage() once
 * per tick until the sprites exist and state 5 is entered, and state 5 calls loadLevel() when keys
 * equals 128.
 */
package main;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import common.Globals;
import common.SpriteSet;

public final class GameScene
{
    /**
     * Width of one portrait cell in the FACE image. loadStage() sets it to a quarter of the image
     * width and faceH to half its height, so the image is read as a 4 by 2 grid that
     * drawDialogBox() indexes with col & 3 and col >> 2.
     */
    private static int	faceW				= 0x0;

    private static int	faceH				= 0x0;
    /**
     * Canvas that owns this scene. tick() hands it the next screen code from state 12, and
     * render() asks it to paint the floor, HUD and soft key labels.
     */
    public GameCanvas		host;
    /**
     * Current state. Only setState() changes it, and it copies the old value into prevState first.
     */
    public static byte	state;
    /**
     * State to enter when the current fade or confirm screen ends. drawTransition() with
     * enterNext, tick() in state 15 and the fire key in state 16 each pass it to setState().
     */
    public static byte	nextState;
    /**
     * State before the last setState() call; soft key 128 on the confirm screen (state 16) goes
     * back to it.
     */
    public static byte	prevState;
    /**
     * Twelve per-set frame offsets made by createSprites(); drawPickups() adds entry 11 to each
     * pick-up's frame.
     */
    public int[]		frameOffsets;
    public int[]		frameValues;
    /**
     * While true, render() in state 0 calls drawMessage() each frame. drawMessage() clears it once
     * the text has slid past the left edge.
     */
    public boolean		showMessage;
    private int			messageX;
    private int			messageWidth;
    public boolean		showHint;
    /**
     * Counts down by the tick delta in state 0. resetLevelState() starts it at -10000. A type 5
     * trigger sets it back to 3000 and shows message 3 only when it is at or below -7000.
     */
    private int			stateTimer;
    private int			hintDirection;
    /**
     * Set when drawTransition() finishes its bars, and cleared by setState() on entering states 3,
     * 4 and 15. drawDialogCurtain() draws nothing while it is false.
     */
    private boolean		fadeDone;
    /**
     * True while a dialog or the walk to the boss runs in state 0. During that time tick() skips
     * actor updates, and render() hides the status bar and steps through phase.
     */
    private boolean		inTransition;
    /**
     * Sub-step while inTransition is set in state 0: 0 shows the dialog box, 1 closes the curtain,
     * 2 opens it, 3 walks the player to the boss. States 3 and 15 use 1 for the closing fade and 2
     * for the opening one.
     */
    private short		phase;
    /**
     * Milliseconds since the current phase began. render() adds frameTime while inTransition is
     * set, and drawDialogCurtain() finishes at 750.
     */
    private short		phaseTimer;
    /**
     * When true, drawWorld() steers the camera toward the player. When false, it eases toward
     * focusX and focusY instead.
     */
    public boolean		followPlayer;
    /**
     * Set while the player aims (kind 2) and kept until the camera is back within 4 pixels of the
     * player. Until then the camera eases toward the player instead of jumping to it.
     */
    public boolean		cameraSnap;
    /**
     * Delta of the last tick() call, in milliseconds. Text scrolling, the rain, the lightning
     * timer and the walk to the boss all advance by it during render().
     */
    private static int	dt					= 1;
    /**
     * Bit set of input. Bits 1 up, 2 down, 4 right and 8 left are the directions, and 16 is fire.
     * Bit 32 is toggled by key -50. Key -51 replaces everything with 128, so keys == 128 is tested
     * as a lone confirm press.
     */
    public static short	keys;
    /**
     * Set by drawResults() once the result lines reach their final places at 3000 ms; tick()
     * clears it when it leaves the results.
     */
    public static boolean	finished;
    /**
     * Current stage number, taken from Globals.levelIndex and raised by one when the results are
     * confirmed. Loading and drawing check it for single stages such as 2, 5, 8, 9, 12 and 13.
     */
    public int			level;
    public static int	nextLifeScore;
    /**
     * Amount gathered in the current stage. It is shown on the results screen, and it is taken off
     * Globals.score when the stage is retried from state 7.
     */
    public static int	coins;
    /**
     * Text index of the first dialog of each stage, filled in the constructor. Trigger types 0 and
     * 2 open the text one or two entries before levelStarts[level], and type 4 counts forward from
     * levelStarts[level - 1].
     */
    public static int[]	levelStarts;
    /**
     * Stage name, text 65 + level - 1. drawTitle() sets it and drawMenu() shows it again.
     */
    private String		title;
    /**
     * Text for the sliding message, the next dialog or a scrolled text box. For dialogs,
     * wrapText() splits it into messageLines, with one colour per line in messageColors, and
     * messageIndex is the line being shown.
     */
    private String		messageText;
    private int			messageCount;
    private int			messageIndex;
    private int[]		messageColors;
    private String[]	messageLines;
    /**
     * Map points in a 176 by 220 layout. drawTitle() scales them to the canvas, joins point i to
     * point i + 1 for each stage below level, and puts a crosshair on each of those points.
     */
    private static final short[]	BANNER_X	= { 42, 42, 66, 87, 108, 123, 98, 96, 129, 148, 141, 137, 111, 111 };
    private static final short[]	BANNER_Y	= { 96, 96, 86, 129, 123, 107, 100, 79, 76, 119, 136, 154, 147, 147 };
    /**
     * Third header byte of the stage data; the background image is loaded as "GND" + groundId.
     */
    private int			groundId			= 10079283;
    /**
     * loadingImage is drawn in state 13, mapImage on the stage title in state 5, groundImage as
     * the repeating background and faceImage for dialog portraits.
     */
    private Image		loadingImage;
    private Image		mapImage;
    private Image		groundImage;
    private Image		faceImage;
    /**
     * When true, the fades and the state 7 menu draw the player sprite over the black bars.
     */
    private boolean		showPlayer;
    /**
     * Milliseconds spent in the current screen, added by updateTimer(). Blinking, fades, the
     * results slide, hint timeout and the state 7 delay all read it.
     */
    private int			stateElapsed;
    private int			frameTime;
    /**
     * Previous clock read of updateTimer(). Setting it to 0 makes the next frame count as the 80
     * ms cap.
     */
    private long		lastTime;
    private long		currentTime;
    /**
     * Three labels. drawStatus() shows slot 0 under the lives icon and slot 2 at the top right.
     * drawTitle() shows slots 0 and 1 as the bottom left and bottom right labels.
     */
    public String[]		hudText;
    /**
     * Text 1, drawn instead of the ammo icons while Actor.firing is set.
     */
    public String		ammoText;
    public StringBuffer	textBuffer;
    private SpriteSet	groundSet;
    /**
     * Keeps the set loaded as "GRND", so assignSprites() can put it back into groundSet after
     * stage 9 swapped it out.
     */
    private SpriteSet	groundSetAlt;
    public SpriteSet	blngSprites;
    public SpriteSet	gfxSprites;
    private SpriteSet	bilySprites;
    /**
     * Sprite sets indexed by actor type. drawDead() and drawRowSprites() pick the set with e.type,
     * so every drawn type needs a non-null entry.
     */
    public SpriteSet[]	spriteSets;
    public SpriteSet	buffSprites;
    /**
     * Set chosen per stage by assignSprites() for slot 4. It stays null on stages that match none
     * of its cases, because unloadLevel() clears it first.
     */
    public SpriteSet	extraSprites;
    /**
     * World point the camera centres on. updateCamera() turns it into viewX and viewY.
     */
    private int			camTargetX;
    private int			camTargetY;
    /**
     * World point the camera eases toward when followPlayer is false or the boss walk runs.
     */
    private int			focusX;
    private int			focusY;
    /**
     * World pixel at the top left of the screen, recomputed and clamped by updateCamera() on each
     * drawWorld().
     */
    public int			viewX;
    public int			viewY;
    /**
     * True only after loadLevel() has read the whole stage. drawWorld() returns at once while it
     * is false.
     */
    private boolean		ready;
    /**
     * Map size in cells. worldW and worldH are the same size in pixels, cells times 26.
     */
    private int			mapCols;
    private int			mapRows;
    public int			worldW;
    public int			worldH;
    /**
     * Cells as [row][column]. A positive value is a ground sprite frame, a negative value -n
     * refers to objects[n - 1], and 0 is empty.
     */
    public int[][]		tiles;
    /**
     * Playable rectangle in world pixels. The camera clamps to it and isInside() tests against it.
     * The boss walk narrows it to the start trigger rectangle.
     */
    public int			minX;
    public int			minY;
    public int			maxX;
    public int			maxY;
    /**
     * Map objects referenced by negative tile values. Each draws a lower part in drawTiles(), a
     * row part in drawWorld() and a top layer in drawObjects().
     */
    public Tilemap[]	objects;
    /**
     * Group of the object under the player's cell, or -1. drawObjects() skips the top layer of
     * that group, so the player stays visible under it.
     */
    public int			hoverGroup;
    /**
     * Trigger rectangles in cells. checkTriggers() treats left and top as inclusive and right and
     * bottom as exclusive.
     */
    private short[]		triggerLeft;
    private short[]		triggerTop;
    private short[]		triggerRight;
    private short[]		triggerBottom;
    /**
     * Per-trigger parameter: the stored byte minus one, so a 0 in the data becomes -1 (no value).
     * Its meaning depends on the trigger type.
     */
    private short[]		triggerTarget;
    /**
     * A set flag makes checkTriggers() stop at that rectangle without firing it again. Types 5 and
     * 6 clear their own flag, so they fire on every check.
     */
    public boolean[]	triggered;
    public byte[]		triggerType;
    /**
     * Index of the type 3 trigger, marked triggered when loaded. Its rectangle becomes the boss
     * area, and its parameter gives the player's goal cell for the walk.
     */
    public int			startTrigger;
    /**
     * Last trigger fired. render() reads it when a dialog's curtain has opened again.
     */
    public int			activeTrigger;
    /**
     * Number of background image copies across and down the screen, computed after loadLevel()
     * reads the map.
     */
    private int			tilesAcross;
    private int			tilesDown;
    /**
     * Static drawing window from the last drawWorld() call. It holds the sub-cell offsets, the
     * cell range [beginCol, endCol) by [beginRow, endRow), the screen y of the top row in drawY,
     * and the screen position of the bottom-right cell in drawX0 and drawYStart.
     */
    private static int	pixelOffX;
    private static int	pixelOffY;
    private static int	beginCol;
    private static int	beginRow;
    private static int	endCol;
    private static int	endRow;
    private static int	drawY;
    private static int	drawX0;
    private static int	drawYStart;
    /**
     * Cells that may be at least partly visible: the screen size over 26, plus 2 for partial cells
     * at the two edges. For example, a width of 176 gives 6 + 2 = 8.
     */
    private static int	tilesOnScreenX		= Globals.screenWidth / 26 + 2;
    private static int	tilesOnScreenY		= Globals.screenHeight / 26 + 2;
    /**
     * Time and direction bit of the last key press, used by pressKey() to notice a second press of
     * the same direction.
     */
    private static long	lastPressTime		= 0L;
    private static short	lastPressDir		= 0;
    /**
     * Scroll progress of the active text box; drawTextBox() receives textScroll >> 1. A value of
     * -1 means the text is done or there is none.
     */
    private int			textScroll;
    /**
     * Font set for the loading screen text in drawLoadProgress().
     */
    private static final Font	font		= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Six patch spots in loading-image pixels. drawLoadProgress() draws one 14 by 14 patch per
     * finished load step.
     */
    private static final int[]	loadPatchX	= { 58, 73, 80, 71, 54, 50 };
    private static final int[]	loadPatchY	= { 29, 28, 42, 58, 59, 44 };
    /**
     * Selected menu line; -2 means the right soft key was chosen. menuActive becomes true once a
     * choice is made, and tick() then acts on menuIndex.
     */
    private byte		menuIndex;
    private boolean		menuActive;
    private String[]	menuItems;
    private String		menuSoftLeft;
    private String		menuSoftRight;
    /**
     * Text 47, shown at the top of the menu.
     */
    private final String	header;
    /**
     * Rain drops as parallel arrays of rainCount entries: start point, slant, length and fall per
     * frame.
     */
    private int[]		rainX;
    private int[]		rainY;
    private int[]		rainDx;
    private int[]		rainLen;
    private int[]		rainSpeed;
    private int			rainCount;
    /**
     * Milliseconds until the next lightning flash.
     */
    private int			nextLightning;
    /**
     * Milliseconds left in the current flash. The screen goes white above 200 and below 100.
     */
    private int			flashTimer;
    /**
     * 1 at the start of a flash, 2 once the first white part begins, 0 after the second.
     */
    private int			thunderPhase;
    /**
     * A drop is reset once its x is below rainMinX or its y is past rainMaxY.
     */
    private int			rainMinX;
    private int			rainMaxY;
    public boolean		raining;
    /**
     * Number of spawners read from the map. spriteSlots is the number of actor slots reserved for
     * them in Actor.actors.
     */
    public int			mapObjectCount;
    public short		spriteSlots;
    /**
     * Per-spawner data: cell position, objExtra (stored byte minus one, the slot count), objBase
     * (first actor index), objTimer (countdown in ms), objType (stored byte minus one) and
     * objReady (armed flag).
     */
    private int[]		objPosX;
    private int[]		objPosY;
    private int[]		objExtra;
    private int[]		objBase;
    private int[]		objTimer;
    public byte[]		objType;
    public boolean[]	objReady;
    /**
     * For each spawner, the array that holds its actors. loadLevel() points each entry at
     * Actor.actors.
     */
    private Actor[][]	objSprites;
    /**
     * For each visible row, up to 16 actor indices collected by drawWorld(). rowSpriteCount holds
     * how many are filled.
     */
    private int[][]		rowSprites;
    private int[]		rowSpriteCount;

    /**
     * Splits a message into at most 16 lines. A '<' followed by a digit starts a new line with
     * that colour, which drawDialogBox() also uses as the portrait index. The two characters
     * backslash and n end a line and keep the current colour. More than 16 lines, or a '<' as the
     * last character, throws an exception. A colour of -1 means no portrait.
     */
    private void wrapText(String s)
    {
        // Colours start at -1, so lines without a '<' tag show no portrait.
        messageColors = new int[16];
        for (int i = 0; i < 16; i++)
        {
            messageColors[i] = -1;
        }
        messageLines = new String[16];
        messageCount = 0;

        StringBuffer buf = new StringBuffer(30);

        char c;
        for (int i = 0; i < s.length(); i++)
        {
            // A tag first stores any pending text as a line. The digit then sets the colour of the
            // line that follows. For example, "<2Hi", backslash, "n<0Ok" gives "Hi" with colour 2
            // and "Ok" with colour 0, because the line break copies 2 forward and the second tag
            // overwrites it.
            if ((c = s.charAt(i)) == '<')
            {
                if (buf.length() != 0)
                {
                    messageLines[messageCount] = buf.toString();
                    messageCount++;
                    buf.delete(0, buf.length());
                }
                // Steps onto the digit. Character.digit() returns -1 for a non-digit, which means
                // no portrait.
                i++;
                messageColors[messageCount] = Character.digit(s.charAt(i), 10);
            }
            else if (c == '\\')
            {
                // A backslash not followed by 'n' is dropped, and the next character is handled
                // normally. A backslash as the last character also throws, because of the
                // lookahead at i + 1.
                if ((c = s.charAt(i + 1)) == 'n')
                {
                    i++;
                    messageLines[messageCount] = buf.toString();
                    messageCount++;
                    buf.delete(0, buf.length());
                    messageColors[messageCount] = messageColors[messageCount - 1];
                }
            }
            else
            {
                buf.append(c);
            }
        }
        // The trailing text is stored even when it is empty, so messageCount is at least 1
        // afterwards.
        messageLines[messageCount] = buf.toString();
        messageCount++;
        messageIndex = 0;
    }

    /**
     * Kills living actors of types 8 to 10 that are near the screen. Index 0 is skipped because
     * loadLevel() puts the player there.
     */
    private static void removePeople()
    {
        for (int i = 1; i < Actor.actors.length; i++)
        {
            Actor e;
            if ((e = Actor.actors[i]) != null
                    && e.nearScreen && e.alive && e.type >= 8 && e.type <= 10)
            {
                e.alive = false;
            }
        }
    }

    /**
     * Drops the lines of the finished dialog and sets messageCount and messageIndex back to 0.
     */
    private void clearText()
    {
        messageColors = new int[16];
        messageLines = new String[16];
        messageCount = 0;
        messageIndex = 0;

        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * Centres the view on camTarget, then clamps it so the screen stays inside the playable
     * rectangle. For example, camTargetX 100 with centerX 88 gives viewX 12. The upper limit is
     * maxX - screenWidth - 1.
     */
    private final void updateCamera()
    {
        tilesOnScreenX = Globals.screenWidth / 26 + 2;
        tilesOnScreenY = Globals.screenHeight / 26 + 2;
        viewX = camTargetX - Globals.centerX;
        viewY = camTargetY - Globals.centerY;

        int s = maxX - Globals.screenWidth - 1;
        if (viewX <= minX)
        {
            viewX = minX;
        }
        else if (viewX > s)
        {
            viewX = s;
        }

        s = maxY - Globals.screenHeight - 1;
        // Stage 2 ignores minY and maxY for the vertical clamp and uses 0 and worldH instead.
        if (level != 2)
        {
            if (viewY <= minY)
            {
                viewY = minY;
            }
            else if (viewY > s)
            {
                viewY = s;
            }

            if (maxY - minY < Globals.screenHeight)
            {
                viewY = minY;
            }
        }
        else if (viewY <= 0)
        {
            viewY = 0;
        }
        else if (viewY + Globals.screenHeight >= worldH)
        {
            viewY = worldH - Globals.screenHeight - 1;
        }

        if (maxX - minX < Globals.screenWidth)
        {
            viewX = minX;
        }
    }

    /**
     * Loads the shared sprite sets once during loading step 5. Slots 1 to 3 of spriteSets are
     * filled here; assignSprites() fills the others for each stage.
     */
    private final void createSprites()
    {
        spriteSets = new SpriteSet[12];
        groundSet = new SpriteSet("GRND");
        groundSetAlt = groundSet;
        blngSprites = new SpriteSet("BLNG");
        bilySprites = new SpriteSet("BILY");
        spriteSets[2] = new SpriteSet("INDY");
        spriteSets[1] = new SpriteSet("CBOY");
        spriteSets[3] = new SpriteSet("LMAN");
        gfxSprites = new SpriteSet("GFX0");
        buffSprites = new SpriteSet("BUFF");
        frameOffsets = new int[12];
        frameValues = new int[12];
    }

    /**
     * Maps actor types to sprite sets for the current stage. Types 5 and 6 share one set, and
     * types 8, 9 and 10 reuse the sets of 3, 1 and 2. Slot 4 depends on the stage. It must run
     * after unloadLevel(), which clears extraSprites.
     */
    private final void assignSprites()
    {
        spriteSets[7] = buffSprites;
        spriteSets[0] = bilySprites;
        spriteSets[6] = gfxSprites;
        spriteSets[5] = spriteSets[6];
        spriteSets[8] = spriteSets[3];
        spriteSets[9] = spriteSets[1];
        spriteSets[10] = spriteSets[2];

        if (level == 5)
        {
            extraSprites = buffSprites;
        }
        else if (level == 12)
        {
            extraSprites = new SpriteSet("MGUN");
        }
        else if (level == 9 || level == 2)
        {
            extraSprites = spriteSets[3];
        }
        else if (level == 13)
        {
            extraSprites = new SpriteSet("DNLO");
        }

        spriteSets[4] = extraSprites;

        // Stage 9 draws its ground with the same set as its map objects; other stages get back the
        // set kept in groundSetAlt.
        if (level == 9)
        {
            groundSet = blngSprites;
        }
        else if (groundSet != groundSetAlt)
        {
            groundSet = groundSetAlt;
        }

        // Map objects draw from these three sets. Slot 0 follows the stage's ground set.
        Tilemap.tilesets = new SpriteSet[3];
        Tilemap.tilesets[0] = groundSet;
        Tilemap.tilesets[1] = blngSprites;
        Tilemap.tilesets[2] = blngSprites;
    }

    /**
     * Sets the world size from the map's cell counts and makes the whole map playable. Stage 9
     * limits the vertical range to pixels 26 to 104.
     */
    public final void setMapSize(int stage)
    {
        worldW = mapCols * 26;
        worldH = mapRows * 26;
        minX = 0;
        minY = 0;
        maxX = worldW;
        maxY = worldH;
        if (stage == 9)
        {
            minY = 26;
            maxY = 104;
        }
    }

    /**
     * True when the point lies inside the playable rectangle with at least 12 pixels below its top
     * edge.
     */
    public final boolean isInside(int x, int y)
    {
        if (x >= minX && x <= maxX && y - 12 >= minY && y <= maxY)
        {
            return true;
        }
        return false;
    }

    /**
     * Reads one stage from "/MAPZ" and rebuilds tiles, objects, spawners, triggers and actors. The
     * order matters: old references are released, the per-stage sprites assigned, then the stream
     * is read. Any read error leaves ready false, so drawWorld() draws nothing. The background
     * image is loaded afterwards in either case.
     */
    private final void loadLevel(int stage)
    {
          coins = 0;
          Actor.releaseRefs();
          unloadLevel();
          resetLevelState();
          assignSprites();
          System.gc();
          ready = false;
          raining = false;

          int i = 0;
          try
          {
              InputStream is = getClass().getResourceAsStream("/MAPZ");

              DataInputStream dis = new DataInputStream(is);
              // Stream start: two flag tables, each with an unsigned byte length followed by that
              // many bytes. They are shared by all stages.
              Actor.tileFlags = new byte[dis.readUnsignedByte()];
              for (i = 0; i < Actor.tileFlags.length; i++)
              {
                  Actor.tileFlags[i] = dis.readByte();
              }
              Actor.objectTileFlags = new byte[dis.readUnsignedByte()];
              for (i = 0; i < Actor.objectTileFlags.length; i++)
              {
                  Actor.objectTileFlags[i] = dis.readByte();
              }

              // Stage 8 starts rain with the first flash 5 to 10 seconds away.
              if (level == 8)
              {
                  initRain(false);
              }

              // Stage 9 overrides some entries of the flag table just read, so these writes must
              // come after the read.
              if (stage == 9)
              {
                  Actor.tileFlags[17] = 85;
                  Actor.tileFlags[18] = 17;
                  Actor.tileFlags[23] = 85;
                  Actor.tileFlags[30] = 85;
                  Actor.tileFlags[35] = 85;
                  Actor.tileFlags[36] = 85;
                  Actor.tileFlags[40] = 85;
                  Actor.tileFlags[68] = 95;
                  Actor.tileFlags[68] = -11;
                  Actor.tileFlags[71] = 17;
              }

              // Each stage has a 4-byte entry; skip to this stage's data block
              dis.skipBytes((stage - 1) * 4);
              // The int just read counts bytes from the end of this stage's entry, so it also
              // covers the table entries that follow it.
              dis.skipBytes(dis.readInt());

              // Stage header: columns, rows and the ground image number, one unsigned byte each,
              // so a map has at most 255 by 255 cells.
              mapCols = dis.readUnsignedByte();
              mapRows = dis.readUnsignedByte();
              groundId = dis.readUnsignedByte();
              minX = 0;
              minY = 0;
              worldW = mapCols * 26;
              worldH = mapRows * 26;
              setMapSize(stage);

              i = 0;
              if (stage == 9)
              {
                  i = 1;
              }

              // Stage 9 gets one extra row beyond those read; it stays 0, which is empty. Cells
              // are read as signed bytes, so negative values are object references.
              tiles = new int[mapRows + i][mapCols];
              for (i = 0; i < mapRows; i++)
              {
                  for (int j = 0; j < mapCols; j++)
                  {
                      tiles[i][j] = dis.readByte();
                  }

              }

              i = dis.readUnsignedByte();

              int objectCount = dis.readUnsignedByte();
              objects = new Tilemap[objectCount];
              // Objects are given this scene through Tilemap.game before they read themselves from
              // the stream.
              Tilemap.game = this;
              for (i = 0; i < objectCount; i++)
              {
                  objects[i] = new Tilemap();
                  objects[i].load(dis);
              }

              this.mapObjectCount = dis.readUnsignedByte();
              objPosX = new int[mapObjectCount];
              objPosY = new int[mapObjectCount];
              objBase = new int[mapObjectCount];
              objTimer = new int[mapObjectCount];
              objType = new byte[mapObjectCount];
              objExtra = new int[mapObjectCount];
              objReady = new boolean[mapObjectCount];
              objSprites = new Actor[mapObjectCount][];
              spriteSlots = 0;
              // Each spawner reserves a block of actor slots, starting at the running total: 2 for
              // type 7, otherwise objExtra. For example, extras 3, then a type 7, then 1 give
              // bases 0, 3 and 5 and spriteSlots 6.
              for (i = 0; i < mapObjectCount; i++)
              {
                  readObject(dis, i);
                  objBase[i] = spriteSlots;
                  short slots = objType[i] == 7
                          ? 2
                          : (short)objExtra[i];
                  spriteSlots += slots;
              }

              // Each trigger is six unsigned bytes: type, left, top, right, bottom, and the
              // parameter plus one.
              short triggerCount = (short)dis.readUnsignedByte();
              triggerLeft = new short[triggerCount];
              triggerTop = new short[triggerCount];
              triggerRight = new short[triggerCount];
              triggerBottom = new short[triggerCount];
              triggered = new boolean[triggerCount];
              triggerType = new byte[triggerCount];
              triggerTarget = new short[triggerCount];
              for (i = 0; i < triggerCount; i++)
              {
                  triggerType[i] = (byte)dis.readUnsignedByte();
                  triggerLeft [i] = (short)dis.readUnsignedByte();
                  triggerTop [i] = (short)dis.readUnsignedByte();
                  triggerRight[i] = (short)dis.readUnsignedByte();
                  triggerBottom[i] = (short)dis.readUnsignedByte();
                  triggerTarget[i] = (short)(dis.readUnsignedByte() - 1);
                  triggered[i] = false;

                  // The type 3 trigger only marks the boss area. Pre-marking it as triggered means
                  // checkTriggers() never fires it.
                  if (triggerType[i] == 3)
                  {
                      startTrigger = i;
                      triggered[i] = true;
                  }
              }

              Actor.enemyCount = 0;
              int actorCount = dis.readUnsignedByte();
              int extraSlots = 0;
              if (stage == 5)
              {
                  extraSlots = 8;
              }
              // Actor layout: map actors first, then the spawner slots, then 8 extra slots on
              // stage 5.
              Actor.actors = new Actor[actorCount + this.spriteSlots + extraSlots];
              for (int j = 0; j < actorCount; j++)
              {
                  Actor.actors[j] = new Actor((short)j, (short)1, (byte)0, (byte)0);
                  Actor.actors[j].readState(dis);

                  // An actor of type 4 becomes Actor.boss. A copy is kept in savedBoss.
                  if (Actor.actors[j].type == 4)
                  {
                      // The boss is set up for the stage before the copy is taken, so savedBoss
                      // holds the state after setupBoss().
                      Actor.boss = Actor.actors[j];

                      Actor.savedBoss = new Actor((short)j, (short)1, (byte)0, (byte)0);
                      Actor.setupBoss(stage);

                      Actor.boss.copyTo(Actor.savedBoss);
                  }
              }

              is.close();
              // The first map actor is the player.
              Actor.player = Actor.actors[0];

              for (int j = 0; j < mapObjectCount; j++)
              {
                  // Spawner actors start dead at their spawner's cell. A type 7 actor takes its
                  // direction and speed from objExtra, and its frame is that value doubled.
                  int spawnCount = objType[j] == 7
                          ? 2
                          : (objExtra[j] < 0
                                  ? 1
                                  : objExtra[j]);
                  for (int k = actorCount + objBase[j]; k < actorCount + objBase[j] + spawnCount; k++)
                  {
                      Actor.actors[k] = new Actor((short)k, (short)1, objType[j], (byte)0);
                      Actor.actors[k].alive = false;
                      Actor.actors[k].startCellX = objPosX[j];
                      Actor.actors[k].startCellY = objPosY[j];

                      if (objType[j] == 7)
                      {
                          Actor.actors[k].dir = (byte)objExtra[j];
                          Actor.actors[k].frame = (byte)objExtra[j] << 1;
                          Actor.actors[k].speed = objExtra[j];
                      }
                  }

              }

              // Shifting objBase by actorCount lets updateSpawner() index Actor.actors directly.
              for (int j = 0; j < mapObjectCount; j++)
              {
                  objSprites[j] = Actor.actors;
                  objBase[j] += actorCount;
              }

              // On stage 5 the eight extra slots hold the prebuilt Actor.minions.
              int j = -1;
              for (int k = actorCount + this.spriteSlots; k < actorCount + this.spriteSlots + extraSlots; k++)
              {
                  if (stage == 5)
                  {
                      Actor.actors[k] = Actor.minions[++j];
                  }
              }

              ready = true;
          }
          catch (Exception e)
          {
              e.printStackTrace();
              ready = false;
          }

          inTransition = false;
          // The number of background copies covers the screen, plus one more copy when the size
          // divides exactly, or two when it does not. For example, a width of 176 with a 64-pixel
          // image gives 2 + 2 = 4 copies, because the scroll offset can show part of a copy at
          // each edge.
          groundImage = Globals.loadImage("GND" + groundId);
          if (groundImage != null)
          {
              tilesAcross = Globals.screenWidth / groundImage.getWidth();
              tilesDown = Globals.screenHeight / groundImage.getHeight();
              tilesDown += Globals.screenHeight % groundImage.getHeight() == 0 ? 1 : 2;
              tilesAcross += Globals.screenWidth % groundImage.getWidth() == 0 ? 1 : 2;

              if (stage == 9)
              {
                  // Stage 9 draws a single row of background.
                  tilesDown = 1;
              }
          }
    }

    /**
     * Walks the visible cells from the bottom right to the top left, starting at drawX0 and
     * drawYStart and moving back 26 pixels per cell. Objects draw their layer 0 here. Ground ids
     * 22, 33, 29 and 30 are left for drawObjects(), and 6, 47 and 48 for the row pass in
     * drawWorld(). On stage 9 every positive id is drawn here.
     */
    private final void drawTiles(Graphics g)
    {
        int dy = drawYStart; for (int i = endRow; --i >= beginRow; dy -= 26)
        {
            int dx = drawX0;
            for (int j = endCol; --j >= beginCol; dx -= 26)
            {
                int tileId;
                if ((tileId = tiles[i][j]) <= 0)
                {
                    if (tileId < 0 && objects != null)
                    {
                        objects[-tileId - 1].drawTile(g, 0, dx, dy, j, i);
                    }
                }
                else
                {
                    if (level != 9)
                    {
                        if (tileId != 22 && tileId != 33 && tileId != 29 && tileId != 30 && tileId != 6 && tileId != 47 && tileId != 48)
                        {
                            groundSet.draw(g, dx, dy, tileId);
                        }
                    }
                    else
                    {
                        blngSprites.draw(g, dx, dy, tileId);
                    }
                }
            }
        }
    }

    /**
     * Tiles the ground image from the view offset. For example, viewX 100 with a 64-pixel image
     * gives ox 36, so the first column starts at x -36.
     */
    private final void drawBackground(Graphics g)
    {
        int imgW = groundImage.getWidth();
        int imgH = groundImage.getHeight();

        int ox = (viewX % imgW);
        int oy = (viewY % imgH);

        for (int px = -ox, col = tilesAcross; --col >= 0;)
        {
            for (int py = -oy, row = tilesDown; --row >= 0;)
            {
                g.drawImage(groundImage, px, py, 0);
                py += imgH;
            }
            px += imgW;
        }
    }

    /**
     * Top pass, drawn after actors and shots. It draws object top layers, except the group under
     * the player, and ground ids 22, 33, 29 and 30 on stages other than 9.
     */
    private final void drawObjects(Graphics g)
    {
        int dy = drawYStart; for (int i = endRow; --i >= beginRow; dy -= 26)
        {
            int dx = drawX0;
            for (int j = endCol; --j >= beginCol; dx -= 26)
            {
                int tileId;
                if ((tileId = tiles[i][j]) < 0)
                {
                    Tilemap o;
                    if (hoverGroup != (o = objects[(byte)(-tileId - 1)]).group)
                    {
                        o.drawLayer(g, dx, dy, j, i);
                    }
                }
                else if (level != 9 && (tileId == 22 || tileId == 33 || tileId == 29 || tileId == 30))
                {
                    groundSet.draw(g, dx, dy, tileId);
                }
            }
        }
    }

    /**
     * Moves the camera and then draws the whole scene in layers: background, ground, dead bodies,
     * pick-ups, then row by row the actors, effects and row-level tiles, then shots, crosshair,
     * and finally the top layer.
     */
    private final void drawWorld(Graphics g)
    {
        // Nothing is drawn until loadLevel() has read a full stage.
        if (!ready)
        {
            return;
        }

        Actor p;
        if (followPlayer)
        {
            p = Actor.player;

            // While the player aims, the camera targets the midpoint between the player and
            // Actor.targetX/Y and moves 1/8 of the way each frame. For example, with focus 200 and
            // camera 120 it moves by 10.
            if (p.kind == 2)
            {
                focusX = Actor.targetX + p.posX >> 1;
                focusY = Actor.targetY + p.posY >> 1;

                camTargetX += focusX - camTargetX >> 3;
                camTargetY += focusY - camTargetY >> 3;

                cameraSnap = true;
            }
            else if (cameraSnap)
            {
                if (Math.abs(camTargetY - p.posY) <= 4 && Math.abs(camTargetX - p.posX) <= 4)
                {
                    cameraSnap = false;
                }
                else
                {
                    camTargetY += p.posY - camTargetY >> 2;
                    camTargetX += p.posX - camTargetX >> 2;
                }
            }
            else
            {
                camTargetX = p.posX;
                 camTargetY = p.posY;
            }
        }
        else
        {
            // Division by 4 rounds toward zero, so the camera stops up to 3 pixels short of the
            // focus.
            camTargetX += (focusX - camTargetX) / 4;
            camTargetY += (focusY - camTargetY) / 4;
        }

        updateCamera();

        // Splits the view into a cell and an offset within the cell. For example, viewX 60 gives
        // beginCol 2 and pixelOffX 8.
        pixelOffX = viewX % 26;
        pixelOffY = viewY % 26;

        beginCol = viewX / 26;
        beginRow = viewY / 26;
        endCol = beginCol + tilesOnScreenX;
        endRow = beginRow + tilesOnScreenY;

        // Keeps the loops inside the map when the view reaches its right or bottom edge.
        if (endRow > mapRows)
        {
            endRow = mapRows;
        }
        if (endCol > mapCols)
        {
            endCol = mapCols;
        }

        drawY = -pixelOffY;
        // Screen position of the rightmost column, because the tile loops run from right to left.
        // For example, columns 2 to 9 with offset 8 give 7 * 26 - 8 = 174.
        drawX0 = (endCol - beginCol - 1) * 26 - pixelOffX;
        drawYStart = (endRow - beginRow - 1) * 26 - pixelOffY;

        // hoverGroup must be current before drawObjects() runs at the end.
        updateHover();

         g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
         // Stage 9 clears the screen and shifts drawing down 78 pixels. It always draws rows 0 to
         // 4, with the camera's vertical target held at 0. The shift is undone at the end.
         if (level == 9)
         {
             g.setColor(0);
             g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
             g.translate(0, 78);
             beginRow = 0;
             endRow = 5;
             drawY = -26;
             camTargetY = 0;
         }

         drawBackground(g);
         drawTiles(g);
         drawDead(g);
         drawPickups(g);

         // Actors are bucketed by cell row relative to beginRow. Each row then draws its actors,
         // its effects and its row-level tiles together, so lower rows cover higher ones.
         int y = drawY;
         clearRowSprites();
         int cnt = Actor.actors.length;
         while (--cnt >= 0)
         {
             if (Actor.actors[cnt].onScreen && Actor.actors[cnt].alive)
             {
                 addRowSprite(Actor.actors[cnt].cellY - beginRow, cnt);
             }
         }

         for (int row = beginRow; row < endRow;)
         {
             int drawX = drawX0;
             drawRowSprites(g, row - beginRow);
             drawEffectsRow(g, row);

             int col = endCol;
             while (--col >= beginCol)
             {
                 int idx;
                 if ((idx = tiles[row][col]) > 0)
                 {
                     // Ground ids 6, 47 and 48 are drawn after the actors of their row, so they
                     // cover actors standing in that row.
                     if (level != 9 && (idx == 6 || idx == 47 || idx == 48))
                     {
                         groundSet.draw(g, drawX, y, idx);
                     }
                 }
                 else if (idx < 0 && objects != null)
                 {
                     objects[-idx - 1].drawTile(g, 1, drawX, y, col, row);
                 }
                 drawX -= 26;
             }
             y += 26;
             row++;
         }

         // Shots of kind 3 take their frame from their animation time before being drawn.
         Actor s;
         Actor[] shots = Actor.shots;
         cnt = shots.length;
         while (--cnt >= 0)
         {
             if ((s = shots[cnt]).kind == 3)
             {
                 s.frame = gfxSprites.getFrame(s.stateTime, 0);
             }
             if (s.alive)
             {
                 gfxSprites.draw(g, s.posX - viewX, s.posY - viewY, s.frame);
             }
         }

         g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);

         int tx = Actor.targetX - viewX;
         int ty = Actor.targetY - viewY;

         // The crosshair colour shows the target's health: one colour at full health, yellow at
         // half or more, orange below half. Without a target only a small plus is drawn.
         if (Actor.target != null)
         {
             short hp = Actor.target.health;
             short maxHp = Actor.target.maxHealth;
             g.setColor(hp == maxHp ? 0xCCFF
                     : (hp >= maxHp >> 1 ? 0xFFFF00 : 0xFF6600));
             drawCrosshair(g, tx, ty, 9);
         }
         else
         {
             g.setColor(0xFFFF99);
             g.drawLine(tx - 1, ty, tx + 1, ty);
             g.drawLine(tx, ty - 1, tx, ty + 1);
         }

         drawObjects(g);

         if (level == 9)
         {
             g.translate(0, -g.getTranslateY());
         }
    }

    /**
     * Draws a circle of the given radius with short ticks where it meets the axes, and a small
     * plus at the centre.
     */
    private static final void drawCrosshair(Graphics g, int x, int y, int radius)
    {
        int size = radius << 1;
        g.drawArc(x - radius, y - radius, size, size, 0, 360);       g.drawLine(x - radius - 1, y, x - radius + 1, y); g.drawLine(x + radius - 1, y, x + radius + 1, y);

        g.drawLine(x, y - radius - 1, x, y - radius + 1); g.drawLine(x, y + radius - 1, x, y + radius + 1);
        g.drawLine(x - 1, y, x + 1, y); g.drawLine(x, y - 1, x, y + 1);
    }

    /**
     * Setting stateElapsed to 0 starts both the blink and the 2-second timeout over.
     */
    private final void showHint(int direction)
    {
        stateElapsed = 0;
        showHint = true;
        hintDirection = direction;
    }

    /**
     * The low 2 bits of hintDirection choose one of the four screen sides for the arrow. Values
     * above 3 also show text 20 in the blink-off phase. The arrow blinks with a period of 1024 ms
     * and hides after 2 seconds.
     */
    private final void drawHint(Graphics g)
    {
        int cy;
        // Odd directions sit beside the centre: 3 at a quarter of the width, 1 at three quarters.
        // Even directions sit above or below: 0 at a quarter of the height, 2 at three quarters.
        int cx = (hintDirection & 1) != 0
                ? ((hintDirection & 3) == 3
                        ? Globals.centerX >> 1
                        : Globals.centerX + (Globals.centerX >> 1))
                : Globals.centerX;
        cy = (hintDirection & 1) == 0
                ? ((hintDirection & 3) == 0
                        ? Globals.centerY >> 1
                        : Globals.centerY + (Globals.centerY >> 1))
                : Globals.centerY;

        int offX = Actor.dirDx[hintDirection & 3] / 100 - 8;
        int offY = Actor.dirDy[hintDirection & 3] / 100 - 8;

        g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);

        // True while bit 9 of stateElapsed is clear, so the arrow shows for the first 512 ms of
        // every 1024. A black copy offset by 2 pixels is drawn first as a shadow.
        if (((stateElapsed >> 9) + 1 & 1) > 0)
        {
            g.setColor(0);
            g.fillArc(cx + 2 + offX, cy + 2 + offY, 16, 16, 225 - 90 * hintDirection, 90);
            g.fillRect(cx - 4 + 2, cy - 4 + 2, 8, 8);
            g.setColor(0xff6600);
            g.fillArc(cx + offX, cy + offY, 16, 16, 225 - 90 * hintDirection, 90);
            g.fillRect(cx - 4, cy - 4, 8, 8);
        }
        else if (hintDirection > 3)
        {
            Globals.drawString(g, Globals.getText(20), cx, cy + ((hintDirection & 1) != 0
                    ? -(Globals.fontHeight >> 1)
                    : 0), 1);
        }

        if (stateElapsed > 2000)
        {
            showHint = false;
        }
    }

    /**
     * Starts the text just off the right edge. Its width is estimated as length times
     * Globals.charWidth.
     */
    public final void showMessage(int textIndex)
    {
        messageText = Globals.getText(textIndex);
        stateElapsed = 0;
        showMessage = true;
        messageWidth = messageText.length() * Globals.charWidth;
        messageX = Globals.screenWidth + messageWidth;
    }

    /**
     * Moves 1/8 of the remaining gap per frame, at least one pixel, toward centerX. Once it is
     * within 2 pixels, it moves on toward -messageWidth. For example, starting 80 pixels right of
     * the centre, the first step is 10. The message ends when it is fully past the left edge.
     */
    private final void drawMessage(Graphics g)
    {
        messageX += ((messageX > Globals.centerX + 2)
                ? Globals.centerX
                : -messageWidth) - messageX >> 3;
        Globals.drawString(g, messageText, messageX, Globals.centerY, 1);

        if (messageX <= -messageWidth)
        {
            showMessage = false;
        }
    }

    /**
     * Draws the first deadPoolCount bodies that are on screen, using the sprite set of their type.
     */
    private final void drawDead(Graphics g)
    {
        Actor e;
        Actor[] dead = Actor.deadPool;
        int i = Actor.deadPoolCount;
        while (--i >= 0)
        {
            if ((e = dead[i]).onScreen)
            {
                spriteSets[e.type].draw(g, e.posX - viewX, e.posY - viewY, e.frame);
            }
        }
    }

    /**
     * Pick-up frames are shifted by frameOffsets[11] within the shared graphics set.
     */
    private final void drawPickups(Graphics g)
    {
        Actor p;
        Actor[] pickups = Actor.pickups;
        int i = Actor.pickups.length;
        while (--i >= 0)
        {
            if ((p = pickups[i]).alive && p.onScreen)
            {
                gfxSprites.draw(g, p.posX - viewX, p.posY - viewY, p.frame + frameOffsets[11]);
            }
        }
    }

    /**
     * Draws the living effects whose cell row equals row; drawWorld() calls it inside the row
     * loop.
     */
    private final void drawEffectsRow(Graphics g, int row)
    {
        Actor o;
        Actor[] effects = Actor.effects;
        int l = Actor.effects.length;
        while (--l >= 0)
        {
            if ((o = effects[l]).alive && row == o.cellY)
            {
                gfxSprites.draw(g, o.posX - viewX, o.posY - viewY, o.frame);
            }
        }
    }

    /**
     * Drops every sprite set and image reference, including the shared Tilemap ones. After this
     * the scene cannot draw until loadStage() builds them again.
     */
    private void releaseImages()
    {
        if (spriteSets != null)
        {
            for (int i = 0; i < spriteSets.length; i++)
            {
                spriteSets[i] = null;
            }
            spriteSets = null;
        }

        ready = false;
        loadingImage = null;
        mapImage = null;
        groundImage = null;
        faceImage = null;
        groundSet = null;
        groundSetAlt = null;
        blngSprites = null;
        bilySprites = null;
        gfxSprites = null;
        buffSprites = null;
        blngSprites = null;
        rowSprites = null;
        rowSpriteCount = null;
        textBuffer = null;

        if (Tilemap.tilesets != null)
        {
            for (int i = 0; i < Tilemap.tilesets.length; i++)
            {
                Tilemap.tilesets[i] = null;
            }
        }

        Tilemap.tilesets = null;
        Tilemap.game = null;
    }

    /**
     * Reads the cell under the player as tiles[cellY][cellX]; the player's cell must lie inside
     * the map.
     */
    private final void updateHover()
    {
        int tx = Actor.player.cellX;
        int ty = Actor.player.cellY;
        hoverGroup = -1;

        int tileId;
        if ((tileId = tiles[ty][tx]) < 0)
        {
            hoverGroup = objects[-(tileId + 1)].group;
        }
    }

    /**
     * Prepares the scene for the stage in Globals.levelIndex. No map is loaded here; that waits
     * for the loading states.
     */
    public GameScene(GameCanvas gh)
    {
        levelStarts = new int[15];
        levelStarts[0] = 100;
        levelStarts[1] = 106;
        levelStarts[2] = 109;
        levelStarts[3] = 110;
        levelStarts[4] = 111;
        levelStarts[5] = 114;
        levelStarts[6] = 116;
        levelStarts[7] = 118;
        levelStarts[8] = 120;
        levelStarts[9] = 122;
        levelStarts[10] = 123;
        levelStarts[11] = 125;
        levelStarts[12] = 128;
        levelStarts[13] = 130;
        levelStarts[14] = 130;
        hudText = new String[3];
        ammoText = Globals.getText(1);
        textBuffer = new StringBuffer();
        menuIndex = 0;
        menuActive = true;
        header = Globals.getText(47);
        rainCount = 50;
        // Drops are reset once they pass a quarter of the canvas width left of the edge, or 1/16
        // of its height below the bottom.
        rainMinX = -(Globals.canvasWidth >> 2);
        rainMaxY = Globals.canvasHeight + (Globals.canvasHeight >> 4);
        raining = false;

        host = gh;

        level = Globals.levelIndex;

        keys = 0;
        coins = 0;
        nextLifeScore = 5000;
        frameTime = 0;
        lastTime = 0L;
        currentTime = 0L;
        showPlayer = false;

        stateElapsed = 1500;
        showMessage = false;
        stateTimer = 0;

        System.gc();
    }

    /**
     * Finds the first trigger whose rectangle holds the player's cell and fires it. If that
     * trigger is already marked, later triggers are not checked. It returns false for types 1, 5,
     * 6 and 7 and for no hit, and true for the others, which end with the hint and message hidden.
     */
    public final boolean checkTriggers()
    {
        short trigger = -1;
        short targetId = 0;
        short triggerIdx = 0;
        Actor p = Actor.player;
        short idx = 0;                        while (idx < triggerLeft.length)
        {
            if (p.cellX >= triggerLeft[idx] && p.cellY >= triggerTop[idx] && p.cellX < triggerRight[idx] && p.cellY < triggerBottom[idx])
            {
                if (triggered[idx])
                {
                    return false;
                }

                triggered[idx] = true;
                trigger = triggerType[idx];
                targetId = triggerTarget[idx];
                triggerIdx = idx;
                break;
            }
            idx++;
        }

        if (trigger < 0)
        {
            return false;
        }

        activeTrigger = triggerIdx;

        // Type 5 fires on every check. Once stateTimer has reached 0 it arms every type 7 spawner
        // and restarts a 3-second wait. Message 3 needs the timer at -7000 or below: at stage
        // start (-10000), or 10 seconds after the last rearm.
        if (trigger == 5)
        {
            triggered[triggerIdx] = false;

            if (stateTimer <= -7000 && !showMessage)
            {
                showMessage(3);
            }

            if (stateTimer <= 0)
            {
                stateTimer = 3000;

                int i = mapObjectCount;
                while (--i >= 0) if (objType[i] == 7)
                {
                    objReady[i] = true;
                }
                return false;
            }

            return false;
        }
        if (trigger == 1)
        {
            // Sets the respawn point to the pixel centre of the trigger rectangle. For example,
            // cells 2 to 4 across give (52 + 104) / 2 = 78.
            Actor.spawnX = triggerLeft[triggerIdx] * 26 + triggerRight[triggerIdx] * 26 >> 1;
            // The player's speed becomes the trigger parameter, or 2 when it has none, and message
            // 90 is shown.
            Actor.spawnY = triggerTop[triggerIdx] * 26 + triggerBottom[triggerIdx] * 26 >> 1;
            p.speed = (byte)(targetId < 0 ? 2 : targetId);

            showMessage(90);
            return false;
        }
        // Type 6 fires each time and shows a hint, with the parameter as the direction.
        if (trigger == 6)
        {
            triggered[triggerIdx] = false;
            showHint(targetId);
            return false;
        }
        if (trigger == 7)
        {
            initRain(true);
            return false;
        }
        // Stage exit. With a parameter it goes straight to the results (state 6). Without one, it
        // first shows the dialog before levelStarts[level], and render() enters state 6 when that
        // dialog's curtain opens.
        if (trigger == 0)
        {
            if (targetId >= 0)
            {
                setState((byte)6);
            }
            else
            {
                nextState = 6;

                startDialog(levelStarts[level] - 1);
            }
        }
        else if (trigger == 2)
        {
            // Type 2 starts the boss scene. It clears shots, activates the boss, sets up the
            // player's walk to a goal cell, removes actors other than types 0, 4 and 7, and opens
            // a dialog.
            Actor[] shots = Actor.shots;
            for (int i = 0; i < Actor.shots.length; i++)
            {
                shots[i].alive = false;
            }

            Actor.boss.active = true;

            p.stateTime = 0;

            p.startX = p.posX;
            p.startY = p.posY;

            // The goal cell is the start trigger's corner plus the low nibble of its parameter
            // across and the high nibble down, with 13 added for the cell centre. For example, a
            // corner of (4, 6) with parameter 0x23 gives (195, 221).
            p.goalX = (triggerLeft[startTrigger] + (triggerTarget[startTrigger] & 0xf)) * 26 + 13;
            p.goalY = (triggerTop[startTrigger] + (triggerTarget[startTrigger] >> 4)) * 26 + 13;

            // velX and velY hold the whole distance. Phase 3 in render() covers it over 3000 ms.
            p.velX = p.goalX - p.posX;
            p.velY = p.goalY - p.posY;

            focusX = Actor.boss.posX + p.goalX >> 1;
            focusY = Actor.boss.posY + p.goalY >> 1;

            if (level == 9)
            {
                focusY = camTargetY;
            }

            for (int i = 0; i < Actor.actors.length; i++)
            {
                if (Actor.actors[i].type != 0 && Actor.actors[i].type != 4 && Actor.actors[i].type != 7)
                {
                    Actor.actors[i].alive = false;
                    Actor.actors[i].onScreen = false;
                }
            }

            followPlayer = false;

            p.onScreen = true;

            startDialog(levelStarts[level] - 2);

            // Replaces the phase 1 set by startDialog(), so the walk runs first. Phase 3 then
            // switches to phase 1 to run the dialog curtain.
            phase = 3;
        }
        else if (trigger == 4)
        {
            // Type 4 holds the camera where it is and opens a dialog counted from the previous
            // stage's start text.
            focusX = camTargetX;
            focusY = camTargetY;

            startDialog(levelStarts[level - 1] + (targetId < 0
                                                            ? 0
                                                            : targetId));
        }

        showHint = false;

        showMessage = false;
        return true;
    }

    /**
     * Starts a dialog by closing the curtain (phase 1). render() splits the text with wrapText()
     * once the curtain is closed.
     */
    public final void startDialog(int textIndex)
    {
        inTransition = true;
        phase = 1;
        phaseTimer = 0;
        messageText = Globals.getText(textIndex);
        showHint = false;
        showMessage = false;
    }

    /**
     * Resets per-stage flags before a map is read. The camera starts in follow mode, and the
     * stateTimer value of -10000 lets the first type 5 trigger show its message.
     */
    private final void resetLevelState()
    {
        coins = 0;
        viewX = 3;
        viewY = 3;
        ready = false;
        inTransition = false;
        keys = 0;
        showMessage = false;
        showHint = false;
        stateTimer = -10000;
        hintDirection = 0;
        inTransition = false;
        phase = 2;
        phaseTimer = 0;
        followPlayer = true;
        cameraSnap = true;
        keys = 0;
        activeTrigger = -1;
        startTrigger = -1;
    }

    /**
     * Advances the logic of the current state by delta milliseconds. Drawing and most timing run
     * in render().
     */
    public final void tick(int delta)
    {
        dt = delta;

        switch (state)
        {
            case 0:
                // Actors stand still while a dialog or the boss walk runs.
                if (inTransition)
                {
                    return;
                }

                stateTimer -= delta;

                if (Actor.player.state != 34)
                {
                    // A lone 128 press opens the menu; otherwise all actors update.
                    if (keys != 128)
                    {
                        Actor.updateAll(delta);
                        return;
                    }

                    setState((byte)1);
                    return;
                }

                // Player is dead
                showPlayer = level != 9;
                showPlayer = true;

                // With lives left, a fade (state 3) restarts play in state 0. Otherwise a fade
                // (state 15) leads to state 7.
                if (Actor.lives >= 0)
                {
                    nextState = 0;
                    setState((byte)3);
                    return;
                }
                nextState = 7;
                setState((byte)15);
                return;
            case 1:
                if (!menuActive)
                {
                    handleMenuInput();
                    return;
                }
                if (menuIndex == 2)
                {
                    nextState = 12;
                    setState((byte)16);
                    return;
                }
                if (menuIndex != -2 && menuIndex != 0)
                {
                    if (menuIndex == 3)
                    {
                        nextState = 14;
                        textScroll = 10;
                        messageText = Globals.getText(98);
                    }
                }
                else
                {
                    nextState = 0;
                }

                if (menuIndex == 1)
                {
                    Globals.soundEnabled = !Globals.soundEnabled;

                    menuItems[1] = Globals.getText(81 + (Globals.soundEnabled
                                                       ? 0
                                                       : 1));
                    if (Globals.soundEnabled)
                    {
                        Globals.playSound(6, false);
                    }
                    menuActive = false;
                    return;
                }

                showPlayer = true;

                setState(nextState);
                return;
            case 5:
                // The stage title waits for a lone 128 press, then loads the map, puts the camera
                // on the player and fades in through state 3.
                if (keys != 128)
                {
                      return;
                }

                Globals.loadStep = 0;
                mapImage = null;
                System.gc();

                loadLevel(level);

                hudText[0] = "x" + Actor.lives;
                hudText[1] = "";
                focusX = camTargetX = Actor.player.posX;
                focusY = camTargetY = Actor.player.posY;

                showPlayer = false;

                nextState = 0;
                setState((byte)3);
                return;
            case 6:
                // The results wait 3 seconds and a 128 press, or pass at once in replay mode.
                // Outside replay the progress is saved. After stage 13 the scene goes straight to
                // state 12; otherwise it fades (state 4) to the next title, or to state 12 in
                // replay.
                if (stateElapsed >= 3000 && keys == 128 || Globals.replayMode)
                {
                    finished = false;

                    level++;

                    if (!Globals.replayMode)
                    {
                        Globals.level = level;
                        Globals.savedLives = Actor.lives;
                        Globals.hasSaveGame = true;
                        Globals.applySettings(false);
                    }

                    if (level > 13)
                    {
                        nextState = 5;
                        setState((byte)12);

                        if (!Globals.replayMode)
                        {
                            Globals.newScore = true;
                            Globals.newRecord = true;
                        }
                        return;
                    }
                    if (Globals.replayMode)
                    {
                        nextState = 12;
                        setState((byte)4);
                        return;
                    }
                    nextState = 5;
                    setState((byte)4);
                    return;
                }
                break;
            case 7:
                updateTimer();

                if (stateElapsed > 4500)
                {
                    if (!menuActive)
                    {
                        handleMenuInput();
                        return;
                    }

                    setState((byte)4);
                    if (menuIndex == 0)
                    {
                        nextState = 5;
                        Actor.lives = (byte)(3 - Globals.difficulty);
                        Actor.maxHealthLimit = 6;

                        Globals.score -= coins;
                        if (Globals.score < 0)
                        {
                            Globals.score = 0;
                        }

                        coins = 0;
                        return;
                    }
                    if (menuIndex == 1)
                    {
                        nextState = 12;
                        return;
                    }
                }
                break;
            case 12:
                // Frees actors, sounds, the map and all images, then tells the host which screen
                // comes next: in replay mode 69 if the stage was passed and 32 otherwise, outside
                // replay 67.
                Actor.dispose();
                Globals.releaseSounds();
                unloadLevel();
                releaseImages();
                host.setState(Globals.replayMode
                        ? (level > Globals.level
                                ? 69
                                : 32)
                        : 67);
                break;
            case 13:
                loadStage();
                return;
            case 15:
                // The fade ends only after drawTransition() has set fadeDone in phase 1.
                if (phase == 1 && fadeDone)
                {
                    setState(nextState);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does one loading step per call, then moves to the next. Step 0 frees the old stage, steps 1
     * to 4 load two sounds each, and step 5 makes the sprite sets. Step 6 loads the portraits,
     * sets up actors and row buckets, and enters state 5.
     */
    private final void loadStage()
    {
        if (Globals.loadStep == 0)
        {
            Globals.releaseSounds();
            unloadLevel();
            System.gc();
            System.gc();
        }

        switch (Globals.loadStep)
        {
            case 1:
                Globals.loadSound(6, 0, 0);
                Globals.loadSound(9, 0, 0);
                break;
            case 2:
                Globals.loadSound(7, 0, 0);
                Globals.loadSound(8, 0, 0);
                break;
            case 3:
                Globals.loadSound(3, 0, 0);
                Globals.loadSound(10, 0, 0);
                break;
            case 4:
                Globals.loadSound(4, 0, 0);
                Globals.loadSound(5, 0, 0);
                break;
            default:
                break;
        }

        if (Globals.loadStep == 5)
        {
            System.gc();

            createSprites();
        }
        else if (Globals.loadStep == 6)
        {
            faceImage = Globals.loadImage("FACE");
            faceW = faceImage.getWidth() >> 2;
            faceH = faceImage.getHeight() >> 1;

            Tilemap.game = this;
            Tilemap.tilesets = new SpriteSet[3];

            Actor.init(this);
            initRows();

            setState((byte)5);
        }

        // With loadStepCount 7, as set on entering state 13, each step from 0 to 6 adds one.
        Globals.loadStep += Globals.loadStep + 1 <= Globals.loadStepCount
                ? 1
                : Globals.loadStepCount;
    }

    /**
     * Clears the stage's map, trigger, object and spawner data and sets ready to false. Actors and
     * sprite sets are left alone.
     */
    private void unloadLevel()
    {
        stateTimer = 0;
        extraSprites = null;

        groundImage = null;
        messageColors = null;
        tiles = null;

        messageLines = null;
        triggerLeft = null;
        triggerTop = null;
        triggerRight = null;
        triggerBottom = null;
        triggered = null;
        triggerType = null;

        if (objects != null)
        {
            for (int i = 0; i < objects.length; i++)
            {
                objects[i] = null;
            }
        }

        objects = null;
        objPosX = null;
        objPosY = null;
        objExtra = null;
        objBase = null;
        objTimer = null;
        objType = null;
        objReady = null;

        if (objSprites != null)
        {
            for (int i = 0; i < objSprites.length; i++)
            {
                objSprites[i] = null;
            }
        }

        objSprites = null;
        mapObjectCount = 0;
        ready = false;

        System.gc();
    }

    /**
     * Sets the key bit for a press. In state 0, a second press of the same direction picks the
     * nearest target in that direction with Actor.findNearest().
     */
    public final void pressKey(int key)
    {
         // A second press of the same direction within 750 ms picks a target
         if (System.currentTimeMillis() - lastPressTime > 750L)
         {
             // Any press, including fire, updates lastPressTime, so only a 750 ms gap with no
             // presses cancels the pending direction. For example, right at 0 ms and again at 500
             // ms picks a target, while the second press at 900 ms only remembers right.
             lastPressDir = 0;
         }

         if (key == Canvas.LEFT)
         {
             if (lastPressDir == 8 && state == 0)
             {
                 Actor.target = Actor.findNearest(3);
                 lastPressDir = 0;
             }
             else
             {
                 lastPressDir = 8;
             }
             keys = (short)(keys | 8);
         }
         else if (key == Canvas.RIGHT)
         {
             if (lastPressDir == 4 && state == 0)
             {
                 Actor.target = Actor.findNearest(1);
                 lastPressDir = 0;
             }
             else
             {
                 lastPressDir = 4;
             }
             keys = (short)(keys | 4);
         }
         else if (key == Canvas.DOWN)
         {
             if (lastPressDir == 2 && state == 0)
             {
                 Actor.target = Actor.findNearest(2);
                 lastPressDir = 0;
             }
             else
             {
                 lastPressDir = 2;
             }
             keys = (short)(keys | 2);
         }
         else if (key == Canvas.UP)
         {
             if (lastPressDir == 1 && state == 0)
             {
                 Actor.target = Actor.findNearest(0);
                 lastPressDir = 0;
             }
             else
             {
                 lastPressDir = 1;
             }
             keys = (short)(keys | 1);
         }
         else if (key == Canvas.FIRE)
         {
             keys = (short)(keys | 16);
         }
         else if (key == -50)
         {
             // Keeps only bit 32 and flips it, so all other keys are cleared. For example, keys
             // 0x24 becomes 0 and keys 0x04 becomes 0x20.
             keys = (short)(keys & 32 ^ 32);

             // On the stage title, while its text scrolls, the left label shows which of texts 95
             // and 48 applies.
             if (state == 5 && messageText != null && textScroll >= 0)
             {
                  hudText[0] = Globals.getText((keys & 32) != 0
                        ? 95
                        : 48);
             }
         }
         else if (key == -51)
         {
             // Replaces all bits, which is why tick() can test keys == 128 for a lone confirm.
             keys = 128;
         }

         lastPressTime = System.currentTimeMillis();
    }

    /**
     * Clears only the direction and fire bits. Bits 32 and 128 stay until the code that reads them
     * clears keys.
     */
    public static final void releaseKey(int key)
    {
           if (key == Canvas.LEFT)
           {
               keys = (short)(keys & ~8);
           }
           else if (key == Canvas.RIGHT)
           {
               keys = (short)(keys & ~4);
           }
           else if (key == Canvas.DOWN)
           {
               keys = (short)(keys & ~2);
           }
           else if (key == Canvas.UP)
           {
               keys = (short)(keys & ~1);
           }
           else if (key == Canvas.FIRE)
           {
               keys = (short)(keys & ~16);
           }
    }

    /**
     * Draws the stage behind a band and slides three lines down from the top over 3000 ms. For
     * example, at 1500 ms each line is halfway to its place. Fire or bit 32 adds 80 ms per frame
     * to speed this up.
     */
    private final void drawResults(Graphics g)
    {
        g.setClip(0, 0, Globals.canvasWidth, Globals.canvasHeight);
        updateTimer();
        drawWorld(g);

        drawFrame(g, Globals.screenHeight >> 2, Globals.screenHeight - (Globals.screenHeight >> 2));

        int ty0 = (3 * Globals.screenHeight >> 2) - 5;
        int tx0 = Globals.screenWidth >> 1;

        if ((keys & 32) != 0 || (keys & 16) != 0)
        {
          stateElapsed += 80;
        }

        if (stateElapsed > 3000)
        {
            stateElapsed = 3000;
            // The first time the slide completes, keys are cleared, so the confirm in tick() needs
            // a new press.
            if (!finished)
            {
                keys = 0;
            }
            finished = true;
        }

        Globals.drawString(g, Globals.getText(level < 13 ? 4 : 10), tx0, stateElapsed * ((Globals.centerY >> 1) + 20) / 3000, 9);
        Globals.drawString(g, Globals.getText(58) + ": $$$ " + coins, tx0, stateElapsed * (Globals.centerY + 10) / 3000, 9);
        Globals.drawString(g, Globals.getText(59) + ": $$$ " + Globals.score, tx0, stateElapsed * ty0 / 3000, 9);
        Globals.drawString(g, Globals.getText(49), Globals.screenWidth - 5, Globals.screenHeight - 5, 10);
    }

    private final void drawStatus(Graphics g)
    {
        // While a dialog or walk runs, the status bar shows only during the curtain phases.
        if (inTransition && phase != 1 && phase != 2)
        {
            return;
        }

        byte kind = Actor.player.kind;

        gfxSprites.draw(g, 2, 2, 24);
        int dx = 2 + (gfxSprites.frameWidth[24] + 5);

        Globals.drawString(g, hudText[0], 2, gfxSprites.frameHeight[24] + 3, 0);

        if (Actor.boss != null)
        {
            if (Actor.boss.active)
            {
                int y = gfxSprites.frameHeight[24] + 4;
                int x = hudText[0].length() * Globals.charWidth + 2;

                g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
                g.setColor(0xff6600);
                // The bar width is proportional to boss health. For example, 100 pixels of room
                // with health 30 of 60 gives 50.
                g.fillRect(x + 2, y + 1, (Globals.screenWidth - x - 5) * Actor.boss.health / Actor.boss.maxHealth, Globals.fontHeight - 3);

                g.setColor(0);
                g.drawRect(x + 2, y, Globals.screenWidth - x - 6, Globals.fontHeight - 2);

                Globals.drawString(g, Globals.getText(91), x + (Globals.screenWidth - x - 4 >> 1), y, 1);
            }
            else
            {
                Globals.drawString(g, hudText[2], Globals.screenWidth - 3, 3, 2);
            }
        }
        else
        {
            Globals.drawString(g, hudText[2], Globals.screenWidth - 3, 3, 2);
        }

        if (Actor.rapidFire)
        {
            for (int i = 0; i < Actor.rapidCount; i++)
            {
                gfxSprites.draw(g, dx, 2, 10);
                dx += gfxSprites.frameWidth[10] + 1;
            }

        }
        else
        {
            // Each heart is 2 health: hp >> 1 full hearts, a half heart when maxHp - hp is odd,
            // then (maxHp - hp) >> 1 empty ones. For example, 5 of 8 gives 2 full, 1 half and 1
            // empty, 4 hearts in all.
            short hp = Actor.player.health;
            short maxHp = Actor.player.maxHealth;

            int hearts = hp >> 1;          while (--hearts >= 0)
            {
                gfxSprites.draw(g, dx, 2, 7);
                dx += gfxSprites.frameWidth[7] + 1;
            }
            if ((maxHp - hp & 1) > 0)
            {
                gfxSprites.draw(g, dx, 2, 8);
                dx += gfxSprites.frameWidth[7] + 1;
            }
            hearts = maxHp - hp >> 1;

            while (--hearts >= 0)
            {
                gfxSprites.draw(g, dx, 2, 9);
                dx += gfxSprites.frameWidth[7] + 1;
            }
        }

        g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);

        int y0 = Globals.screenHeight - 5;
        gfxSprites.draw(g, 5, y0, 11 + kind);

        int rightX = 5 + (gfxSprites.frameWidth[11 + kind] + 3);

        if (kind != 0)
        {
            Globals.drawString(g, hudText[1], rightX, y0, 8);
        }

        if (!Actor.firing)
        {
            // Shows the rounds left in the current clip, from 1 to ammoPerType, right-aligned. For
            // example, ammo 7 with 5 per clip shows 2, and ammo 10 shows 5.
            int remaining = (Actor.ammo[kind] - 1) % Actor.ammoPerType[kind] + 1;
            int x = Globals.screenWidth - 6 - remaining * gfxSprites.frameWidth[14 + kind];
            while (--remaining >= 0)
            {
                gfxSprites.draw(g, x, y0, 14 + kind);
                x += gfxSprites.frameWidth[14 + kind] + 1;
            }

        }
        else
        {
            Globals.drawString(g, ammoText, Globals.screenWidth - 5, y0, 10);
        }
    }

    /**
     * Measures the time since the last call, capped at 80 ms, and adds it to stateElapsed. The
     * first call after lastTime is set to 0 counts as 80 ms.
     */
    private void updateTimer()
    {
        currentTime = lastTime;
        lastTime = System.currentTimeMillis();
        frameTime = lastTime - currentTime > 80L
                ? 80
                : (int)(lastTime - currentTime);
        stateElapsed += frameTime;
    }

    /**
     * Raises or lowers a bottom bar up to centerY / 2 pixels over 750 ms of phaseTimer. It returns
     * true once 750 ms have passed. For example, with centerY 104 the bar ends 52 pixels high.
     */
    private boolean drawDialogCurtain(Graphics g, boolean closing)
    {
         if (!fadeDone)
         {
             return false;
         }

         int y = ((closing ? phaseTimer : 750 - phaseTimer) * (Globals.centerY >> 1)) / 750;

         drawFrame(g, 0, Globals.screenHeight - y);

         if (phaseTimer >= 750)
         {
             return true;
         }

         return false;
    }

    /**
     * Draws one dialog line in a box over the bottom quarter, with soft key labels and an optional
     * portrait. It moves to the next line when drawTextBox() reports the line done. When the lines
     * run out, or bit 128 is set, it starts the opening curtain.
     */
    private void drawDialogBox(Graphics g)
    {
        int bh = Globals.canvasHeight >> 2;

        int y0 = Globals.canvasHeight - bh;

        int col = messageColors[messageIndex];
        drawFrame(g, 0, y0);

        int dy = Globals.fontHeight + 4;
        int dx = Globals.charWidth * Globals.getText(86).length() + 10;

        g.setColor(0);
        g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
        g.fillRoundRect(Globals.screenWidth - dx + 1, (Globals.screenHeight >> 2) * 3 - dy, dx, dy, 2, 2);
        Globals.drawString(g, Globals.getText(86), Globals.screenWidth - dx + 3, (Globals.screenHeight >> 2) * 3 - dy + 3, 0);

        String s = Globals.getText((keys & 32) == 0
                ? 48
                : 95);

        int dx2 = Globals.charWidth * s.length() + 10;

        g.setColor(0);
        g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
        g.fillRoundRect(0, (Globals.screenHeight >> 2) * 3 - dy, dx2, dy, 2, 2);
        Globals.drawString(g, s, 3, (Globals.screenHeight >> 2) * 3 - dy + 3, 0);

        // Scrolling pauses while bit 32 is set. With down or fire held it advances dt / 8 per
        // frame, otherwise dt / 32, and at least 1. For example, dt 40 gives 5 or 1.
        if ((keys & 32) == 0)
        {
            if ((keys & 2 | keys & 16) != 0)
            {
                textScroll += dt >> 3 > 0 ? dt >> 3 : 1;
            }
            else
            {
                textScroll += dt >> 5 > 0 ? dt >> 5 : 1;
            }
        }

        if (messageIndex < messageCount && (keys & 128) == 0)
        {
            if (Globals.drawTextBox(g, messageLines[messageIndex], 3 + (faceW + 3) * (col == 0 ? 1 : 0), y0 + (Globals.fontHeight >> 1) + 1, Globals.screenWidth - (col >= 0 ? 9 + faceW : 0), bh - (Globals.fontHeight >> 1), textScroll >> 1, 0))
            {
                // Clearing keys means a held skip key does not run through the next line at once.
                keys = 0;
                messageIndex++;
                textScroll = 0;
            }
            else
            {
                // Colour 0 puts the portrait on the left and shifts the text right; other colours
                // put it on the right. The clip cuts cell col & 3 across and col >> 2 down out of
                // the face image.
                if (col >= 0)
                {
                    int dx3 = (Globals.screenWidth - faceW - 6) * (col == 0 ? 0 : 1) + 3;
                    int dy2 = (Globals.screenHeight >> 2) * 3 + 3;
                    g.setClip(dx3, dy2, faceW, faceH);
                    g.drawImage(faceImage, dx3 - faceW * (col & 3), dy2 - faceH * (col >> 2), 0);
                }
            }
        }
        else
        {
            phase = 2;
            phaseTimer = 0;

            // Closing the dialog removes nearby actors of types 8 to 10 and frees the lines.
            removePeople();

            clearText();
        }
    }

    /**
     * Closes or opens the black bars so they take about 750 ms to cover half the screen. For
     * example, with a 208-pixel screen, half is 104, each pixel takes 7 ms, and the bars are done
     * after about 728 ms. The target state is entered only if enterNext is true.
     */
    private final void drawTransition(Graphics g, boolean closing, boolean enterNext)
    {
         int half = Globals.screenHeight >> 1;
         // Integer milliseconds per pixel. Closing bars grow in from both edges; opening bars
         // start at the middle and move apart.
         int h = 750 / half;
         int offset = stateElapsed / h;

         int y1;
         int y3;
         if (closing)
         {
             y1 = offset;
             y3 = Globals.screenHeight - offset;
         }
         else
         {
             y1 = half - offset;
             y3 = half + offset;
         }

         drawFrame(g, y1, y3);

         // The player is drawn over the bars, shifted like drawWorld() does on stage 9.
         if (showPlayer && bilySprites != null)
         {
             if (level == 9)
             {
                 g.translate(0, 78);
             }

             bilySprites.draw(g, Actor.player.posX - viewX, Actor.player.posY - viewY, Actor.player.frame);

             if (level == 9)
             {
                g.translate(0, -g.getTranslateY());
             }
         }

         if (y1 <= 0 || y3 >= Globals.screenHeight || y1 > y3)
         {
             fadeDone = true;
             if (enterNext)
             {
                 setState(nextState);
             }
         }
    }

    /**
     * Shows the stage title over the map of finished stages and scrolls the intro text. On stage 1
     * that text is text 99; other stages have none.
     */
    private void drawTitle(Graphics g)
    {
        updateTimer();
        if (mapImage != null)
        {
            g.drawImage(mapImage, Globals.canvasWidth - mapImage.getWidth() >> 1, Globals.canvasHeight - mapImage.getHeight() >> 1, 0);
            g.setColor(0x6600);
            g.setStrokeStyle(1);
            int i = 0;
            try
            {
                // A line joins each finished stage's point to the next stage's point.
                for (; i < level; i++)
                {
                    g.drawLine(BANNER_X[i] * Globals.canvasWidth / 176, BANNER_Y[i] * Globals.canvasHeight / 220, BANNER_X[i + 1] * Globals.canvasWidth / 176, BANNER_Y[i + 1] * Globals.canvasHeight / 220);
                }
            }
            catch (Exception e)
            {
            }

            g.setStrokeStyle(0);
            g.setColor(0xff6633);
            for (int j = 0; j < level; j++)
            {
                // The crosshair radius changes between 5 and 6 every 512 ms.
                drawCrosshair(g, BANNER_X[j] * Globals.canvasWidth / 176, BANNER_Y[j] * Globals.canvasHeight / 220, (stateElapsed & 0x200) < 256
                        ? 5
                        : 6);
            }

        }
        else
        {
            Globals.clearScreen(g, 0);
        }
        title = Globals.getText(65 + level - 1);

        // Scrolling pauses while bit 32 is set. Pressing it once the text is done, or on any stage
        // after 1, sets keys to 128, which tick() takes as the start.
        if ((keys & 32) == 0)
        {
            if (textScroll >= 0)
            {
                if ((keys & 2 | keys & 16) != 0)
                {
                    textScroll += dt >> 3 > 0 ? dt >> 3 : 1;
                }
                else
                {
                    textScroll += dt >> 5 > 0 ? dt >> 5 : 1;
                }
            }

        }
        else if (textScroll == -1 || level > 1)
        {
            keys = 128;
        }

        // When the text box finishes, the labels change to only text 49 on the right, and
        // textScroll -1 stops further drawing of the text.
        if (textScroll < 0 || messageText == null)
        {
            textScroll = -1;
        }
        else if (Globals.drawTextBox(g, messageText, (Globals.canvasWidth >> 4) - Globals.textMargin, 45, Globals.canvasWidth - (Globals.canvasWidth >> 3) + (Globals.textMargin << 1), Globals.canvasHeight - 70, textScroll >> 1, 0))
        {
            hudText[0] = null;
            hudText[1] = Globals.getText(49);
            keys = 0;

            textScroll = -1;
        }

        host.paintFloor(g);
        if (hudText[0] != null)
        {
            Globals.drawString(g, hudText[0], Globals.canvasWidth >> 5, Globals.canvasHeight - Globals.fontHeight + 1, 0);
        }
        if (hudText[1] != null)
        {
            Globals.drawString(g, hudText[1], Globals.canvasWidth - (Globals.canvasWidth >> 5), Globals.canvasHeight - Globals.fontHeight + 1, 2);
        }

        // Without a map after stage 1, the title is centred on the screen; otherwise it sits near
        // the top.
        if (mapImage == null && level > 1)
        {
            Globals.drawString(g, title, Globals.canvasWidth >> 1, Globals.canvasHeight >> 1, 1);
        }
        else
        {
            Globals.drawString(g, title, Globals.canvasWidth >> 1, 25, 1);
        }

        if (!fadeDone)
        {
            drawTransition(g, true, false);
        }
    }

    /**
     * The loading picture is revealed step by step. One 14x14 patch is drawn for each finished
     * load step at the loadPatchX and loadPatchY spots.
     */
    private void drawLoadProgress(Graphics g)
    {
        int ox = Globals.canvasWidth - loadingImage.getWidth();
        int oy = Globals.canvasHeight - loadingImage.getHeight();

        Globals.clearScreen(g, 0);

        g.setClip(ox + 14, oy, Globals.canvasWidth, Globals.canvasHeight);
        g.drawImage(loadingImage, ox, oy, 0);

        for (int i = 0; i < Globals.loadStep; i++)
        {
            g.translate(ox + loadPatchX[i], oy + loadPatchY[i]);

            g.setClip(0, 0, 14, 14);
            g.drawImage(loadingImage, 0, 0, 0);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }

        g.setFont(font);
        g.setColor(0xffffff);
        g.setClip(0, 0, Globals.canvasWidth, Globals.canvasHeight);
        Globals.drawString(g, Globals.getText(43), 5, Globals.canvasHeight - Globals.fontHeight - 5, 0);
    }

    private void setMenuItems(String[] items, String left, String right)
    {
        menuItems = items;
        if (menuItems != null)
        {
            menuIndex = 0;
        }
        menuActive = false;
        menuSoftLeft = left;
        menuSoftRight = right;
    }

    /**
     * Draws the header, title and items. The selected item is indented to x 33 with sprite 11
     * before it; the others sit at x 18.
     */
    private void drawMenu(Graphics g)
    {
        Globals.clearScreen(g, 0);
        Globals.drawString(g, header, Globals.centerX, 5, 1);
        Globals.drawString(g, title, Globals.centerX, Globals.fontHeight + 7, 1);

        g.translate(3, Globals.fontHeight * 3);
        if (menuItems != null)
        {
            for (int i = 0; i < menuItems.length; i++)
            {
                if (menuIndex == i)
                {
                    Globals.drawString(g, menuItems[menuIndex], 33, menuIndex * Globals.fontHeight + 15, 0);

                    gfxSprites.draw(g, 30 - gfxSprites.frameWidth[11], menuIndex * Globals.fontHeight + 15 + 2 + gfxSprites.frameHeight[11], 11);
                }
                else
                {
                    Globals.drawString(g, menuItems[i], 18, i * Globals.fontHeight + 15, 0);
                }
            }
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    private void handleMenuInput()
    {
        if ((keys & 128) != 0 && menuSoftRight != null)
        {
            menuActive = true;
            menuIndex = -2;
        }
        else if (menuItems != null)
        {
            if (((keys & 16) != 0 || (keys & 32) != 0) && menuSoftLeft != null)
            {
                menuActive = true;
            }
            else if ((keys & 1) != 0)
            {
                menuIndex--;
                if (menuIndex < 0)
                {
                    menuIndex = (byte)(menuItems.length - 1);
                }
            }
            else if ((keys & 2) != 0)
            {
                menuIndex = (byte)((menuIndex + 1) % menuItems.length);
            }
        }
        keys = 0;
    }

    /**
     * Fills the canvas black above top and below bottom, leaving a band between them.
     */
    private static final void drawFrame(Graphics g, int top, int bottom)
    {
         g.setColor(0);
         g.setClip(0, 0, Globals.canvasWidth, Globals.canvasHeight);
         g.fillRect(0, 0, Globals.canvasWidth, top);
         g.fillRect(0, bottom, Globals.canvasWidth, Globals.canvasHeight);
    }

    /**
     * Scatters rainCount drops over the canvas. Each drop's fall per frame is half its length plus
     * an eighth. For example, length 16 falls 8 + 2 = 10 pixels. The next flash comes at once when
     * flashNow is true, otherwise after 5 to 10 seconds.
     */
    private final void initRain(boolean flashNow)
    {
        raining = true;
        flashTimer = 0;

        rainX = new int[rainCount];
        rainY = new int[rainCount];
        rainDx = new int[rainCount];
        rainLen = new int[rainCount];
        rainSpeed = new int[rainCount];

        for (int i = 0; i < rainCount; i++)
        {
            rainX[i] = Globals.random(Globals.canvasWidth);
            rainY[i] = Globals.random(Globals.canvasHeight);
            rainDx[i] = (Globals.canvasWidth >> 5) + Globals.random(Globals.canvasWidth >> 6) + 1;
            rainLen[i] = (Globals.canvasHeight >> 4) + Globals.random(Globals.canvasHeight >> 6) + 2;
            rainSpeed[i] = (rainLen[i] >> 1) + (rainLen[i] >> 3);
            Globals.seedRandom(rainX[i] * rainDx[i] * rainLen[i]);
        }
        nextLightning = flashNow
                ? 0
                : 5000 + Globals.random(5000);
    }

    /**
     * Moves each drop once per frame: left by half its slant and down by its speed. While the
     * player moves and the view is not at a world edge, drops also shift by the player's velocity
     * >> 10, so they keep pace with the scroll.
     */
    private final void drawRain(Graphics g)
    {
        g.setClip(0, 0, Globals.canvasWidth, Globals.canvasHeight);
        g.setColor(0x85d1ed);

        Actor p = Actor.player;
        boolean scrollingX = p.velX != 0 && p.state != 0 && !inTransition;
        if (scrollingX)
        {
            scrollingX = viewX != 0 && worldW - viewX - 2 >= Globals.canvasWidth;
        }
        boolean scrollingY = p.velY != 0 && p.state != 0 && !inTransition;
        if (scrollingY)
        {
            scrollingY = viewY != 0 && worldH - viewY - 2 >= Globals.canvasHeight;
        }

        for (int i = 0; i < rainCount; i++)
        {
            rainX[i] -= rainDx[i] >> 1;
            rainY[i] += rainSpeed[i];

            if (scrollingX)
            {
                rainX[i] -= p.velX >> 10;
            }
            if (scrollingY)
            {
                rainY[i] -= p.velY >> 10;
            }

            g.drawLine(rainX[i], rainY[i], rainX[i] + rainDx[i], rainY[i] - rainLen[i]);

            // A reset drop starts at the top, at an x up to twice the canvas width, so drops also
            // come in from the right.
            if (rainX[i] < rainMinX || rainY[i] > rainMaxY)
            {
                rainX[i] = Globals.random(Globals.canvasWidth << 1);
                rainY[i] = 0;
                rainDx[i] = (Globals.canvasWidth >> 5) + Globals.random(Globals.canvasWidth >> 6) + 1;
                rainLen[i] = (Globals.canvasHeight >> 4) + Globals.random(Globals.canvasHeight >> 6) + 2;
                rainSpeed[i] = (rainLen[i] >> 1) + (rainLen[i] >> 3);
            }
        }

        nextLightning -= dt;
        // A flash lasts 300 ms and the next one comes 7.5 to 15 seconds later. The screen is white
        // above 200 and below 100, which gives two flashes with a gap.
        if (nextLightning < 0)
        {
            flashTimer = 300;

            nextLightning = 7500 + Globals.random(7500);
            thunderPhase = 1;

            Globals.playSound(7, false);
        }

        if (flashTimer > 0)
        {
            if (flashTimer < 100 || flashTimer > 200)
            {
                if (flashTimer > 200 && thunderPhase == 1)
                {
                    thunderPhase = 2;
                }

                if (flashTimer < 100 && thunderPhase == 2)
                {
                    thunderPhase = 0;
                }
                g.setColor(0xffffff);
                g.fillRect(0, 0, Globals.canvasWidth, Globals.canvasHeight);
            }
            flashTimer -= dt;
        }
    }

    /**
     * Draws the current state. Some states also advance timers, the dialog phases and state
     * changes here.
     */
    public final void render(Graphics g)
    {
          try
          {
              if (state == 12)
              {
                  return;
              }

              switch (state)
              {
                  case 13:
                      drawLoadProgress(g);
                      break;
                  case 0:
                      updateTimer();
                      // The frame uses the tick delta instead of the measured time.
                      frameTime = dt;

                      drawWorld(g);

                      if (showHint)
                      {
                          drawHint(g);
                      }
                      if (showMessage)
                      {
                          drawMessage(g);
                      }
                      if (raining)
                      {
                          drawRain(g);
                      }

                      if (inTransition)
                      {
                          phaseTimer += frameTime;
                      }
                      else
                      {
                          drawStatus(g);
                          break;
                      }

                      // During a dialog, phase 1 closes the curtain and then splits the text and
                      // shows the box (phase 0). Phase 2 opens the curtain, then returns to play
                      // or enters the results when nextState is 6.
                      switch (phase)
                      {
                          case 0:
                              drawDialogBox(g);
                              break;
                          case 1:
                              if (drawDialogCurtain(g, true))
                              {
                                  phaseTimer = 0;
                                  phase = 0;

                                  textScroll = 0;
                                  wrapText(messageText);

                                  return;
                              }
                              break;
                          case 2:
                              if (drawDialogCurtain(g, false))
                              {
                                  inTransition = false;
                                  followPlayer = true;

                                  keys = 0;

                                  if (nextState == 6)
                                  {
                                      setState((byte)6);
                                  }
                                  if (level == 1 && triggerTarget[activeTrigger] == 4)
                                  {
                                      initRain(true);
                                  }
                              }

                              focusX = Actor.player.posX;
                              focusY = Actor.player.posY;
                              return;
                          case 3:
                          {
                              // Player walks towards the boss while the camera pans
                              Actor p = Actor.player;

                              // Walks the player from the start point toward the goal by stateTime
                              // over 3000 ms, facing the boss. Actor visibility is refreshed each
                              // frame, because tick() does no updates meanwhile.
                              p.stateTime += dt;

                              p.stateTime = p.stateTime < 3000
                                      ? p.stateTime + dt
                                      : 3000;

                              p.posX = p.startX + p.velX * p.stateTime / 3000;
                              p.posY = p.startY + p.velY * p.stateTime / 3000;

                              p.dir = (byte)
                                      (Actor.directionBetween(Actor.boss.posX - p.posX, Actor.boss.posY - p.posY)
                                      & 3);
                              p.frame = bilySprites.getFrame(p.stateTime, p.dir);

                              Actor[] arr = Actor.actors;
                              for (int i = 0; i < Actor.actors.length; i++)
                              {
                                  arr[i].updateVisibility();
                              }

                              // Once the walk is done and the camera is within 5 pixels of its
                              // focus, the camera locks. The player's fixed-point position is set
                              // from pixels, the playable area shrinks to the start trigger
                              // rectangle, and the dialog curtain starts.
                              if (Math.abs(camTargetX - focusX) <= 5 && Math.abs(camTargetY - focusY) <= 5 && p.stateTime >= 3000)
                              {
                                  camTargetX = focusX;
                                  camTargetY = focusY;

                                  p.frame = p.dir = (byte)Actor.directionBetween(Actor.boss.posX - p.posX, Actor.boss.posY - p.posY);

                                  p.fixedX = p.posX << 10;
                                  p.fixedY = p.posY << 10;

                                  phase = 1;
                                  phaseTimer = 0;

                                  minX = triggerLeft[startTrigger] * 26;
                                  maxX = triggerRight[startTrigger] * 26;
                                  minY = triggerTop[startTrigger] * 26;
                                  maxY = triggerBottom[startTrigger] * 26;

                                  Actor.boss.active = true;
                                  return;
                              }
                              break;
                          }
                      }
                      break;
                  case 1:
                      drawMenu(g);
                      host.paintHud(g, 3);
                      break;
                  case 5:
                      drawTitle(g);
                      break;
                  case 6:
                      drawResults(g);
                      break;
                  case 7:
                      // For 4.5 seconds only text 9 shows, then the menu appears with the player
                      // drawn over it.
                      if (stateElapsed > 4500)
                      {
                          drawMenu(g);
                          host.paintHud(g, 1);
                          if (showPlayer)
                          {
                              bilySprites.draw(g, Actor.player.posX - viewX, Actor.player.posY - viewY, Actor.player.frame);
                          }
                      }
                      else
                      {
                          Globals.clearScreen(g, 0);
                          Globals.drawString(g, Globals.getText(9), Globals.centerX, Globals.centerY, 1);
                      }
                      break;
                  case 14:
                      // Scrolls text 98 like the title text. A lone 128 press ends it, and when it
                      // is done the menu (state 1) returns.
                      Globals.clearScreen(g, 0);

                      if (keys == 128)
                      {
                          textScroll = -1;
                      }

                      if (messageText != null && textScroll >= 0)
                      {
                          if ((keys & 32) == 0)
                          {
                              if ((keys & 2 | keys & 16) != 0)
                              {
                                  textScroll += dt >> 3 > 0 ? dt >> 3 : 1;
                              }
                              else
                              {
                                  textScroll += dt >> 5 > 0 ? dt >> 5 : 1;
                              }
                          }

                          if (Globals.drawTextBox(g, messageText, Globals.canvasWidth / 10, Globals.canvasHeight >> 3, Globals.canvasWidth - Globals.canvasWidth / 5, Globals.canvasHeight - (Globals.canvasHeight >> 2), textScroll >> 1, 0))
                          {
                              textScroll = -1;
                          }
                      }
                      else
                      {
                          setState((byte)1);
                          textScroll = -1;
                      }
                      host.paintFloor(g);

                      Globals.drawString(g, Globals.getText((keys & 32) != 0
                              ? 95
                              : 48), Globals.canvasWidth >> 5, Globals.canvasHeight - Globals.fontHeight + 1, 0);
                      Globals.drawString(g, Globals.getText(41), Globals.canvasWidth - (Globals.canvasWidth >> 5), Globals.canvasHeight - Globals.fontHeight + 1, 2);
                      break;
                  case 15:
                      updateTimer();
                      if (phase == 1)
                      {
                          drawTransition(g, true, false);
                      }
                      else
                      {
                          return;
                      }
                      break;
                  case 3:
                      updateTimer();
                      if (phase == 1)
                      {
                          drawTransition(g, true, false);

                          // The fade ends after 4 seconds when the player's state is 34, otherwise
                          // as soon as the bars are done. The stage is then reset and the opening
                          // fade (phase 2) enters nextState.
                          if (stateElapsed > 4000 && Actor.player.state == 34
                                  || fadeDone && Actor.player.state != 34)
                          {
                              lastTime = 0L;
                              stateElapsed = 0;

                              phase = 2;

                              Actor.resetLevel();

                              focusX = Actor.player.posX;
                              focusY = Actor.player.posY;
                          }
                      }
                      else if (phase == 2)
                      {
                          drawWorld(g);
                          drawStatus(g);
                          drawTransition(g, false, true);
                      }
                      else
                      {
                          return;
                      }
                      break;
                  case 4:
                      updateTimer();
                      drawTransition(g, true, true);
                      break;
                  case 16:
                      Globals.clearScreen(g, 0);
                      Globals.drawString(g, Globals.getText(87), Globals.centerX, Globals.centerY, 1);
                      host.paintHud(g, 3);

                      // Fire or bit 32 enters nextState; the right soft key returns to prevState.
                      if ((keys & 32) != 0 || (keys & 16) != 0)
                      {
                          Globals.clearScreen(g, 0);
                          setState(nextState);
                      }
                      else if ((keys & 128) != 0)
                      {
                          setState(prevState);
                      }
                      return;
                  default:
                      return;
              }
          }
          catch (Exception e)
          {
          }
    }

    /**
     * Records the old state and does the entry work for the new one. States not listed here need
     * none.
     */
    public final void setState(byte state)
    {
        prevState = GameScene.state;
        GameScene.state = state;

        switch (GameScene.state)
        {
            case 5:
                loadingImage = null;

                // Only stage 1 has intro text, so the left label shows only there.
                messageText = level == 1
                        ? Globals.getText(99)
                        : null;

                inTransition = false;

                textScroll = 0;

                mapImage = Globals.loadImage("MAP");

                keys = 0;

                if (messageText != null)
                {
                    hudText[0] = Globals.getText(48);
                    hudText[1] = Globals.getText(86);
                }
                else
                {
                    hudText[0] = null;
                    hudText[1] = Globals.getText(49);
                }

                Globals.playSound(2, false);
                break;
            case 0:
                keys = 0;

                // Returning from the menu keeps a dialog or walk that was running.
                if (prevState != 1)
                {
                    inTransition = false;
                }

                mapImage = null;

                System.gc();
                break;
            case 13:
                Globals.loadStep = 0;
                Globals.loadStepCount = 7;
                showPlayer = false;
                loadingImage = Globals.loadImage("LOAD");
                break;
            // Both fades start closing (phase 1) with a fresh timer. lastTime 0 makes the first
            // frame count as 80 ms.
            case 3:
            case 15:
                stateElapsed = 0;
                lastTime = 0L;

                phase = 1;
                inTransition = false;

                fadeDone = false;
                break;
            case 6:
                resetTimer();

                showPlayer = true;
                phase = 1;
                inTransition = false;

                keys = 0;
                if (Globals.soundEnabled)
                {
                    Globals.playSound(2, false);
                }
                break;
            case 16:
                host.leftLabel = Globals.getText(53);
                host.rightLabel = Globals.getText(54);
                break;
            case 4:
                fadeDone = false;
                resetTimer();
                break;
            case 1:
                // Line order matches tick() state 1: 0 returns to play, 1 toggles sound (text 81
                // or 82), 2 asks to leave, 3 shows text 98.
                setMenuItems(new String[] {Globals.getText(49), Globals.getText(81 + (Globals.soundEnabled
                                                ? 0
                                                : 1)), Globals.getText(39), Globals.getText(25) }, Globals.getText(78), Globals.getText(41));

                keys = 0;
                showPlayer = false;

                host.leftLabel = Globals.getText(40);
                host.rightLabel = Globals.getText(41);
                break;
            case 7:
                setMenuItems(new String[] { Globals.getText(64), Globals.getText(39) }, Globals.getText(40), null);

                keys = 0;
                showPlayer = true;

                stateElapsed = 0;
                break;
            default:
                return;
        }
    }

    private final void resetTimer()
    {
        stateElapsed = 0;
        lastTime = System.currentTimeMillis();
        showMessage = false;
    }

    /**
     * Reads one spawner as four unsigned bytes: type, column, row and extra, with type and extra
     * stored plus one. Type 7 spawners start disarmed until a type 5 trigger arms them.
     */
    private final boolean readObject(DataInputStream dis, int index)
    {
        try
        {
            objType[index] = (byte)(dis.readByte() - 1);
            objPosX[index] = dis.readUnsignedByte();
            objPosY[index] = dis.readUnsignedByte();
            objExtra[index] = dis.readUnsignedByte() - 1;
            objReady[index] = true;
            objBase[index] = objTimer[index] = 0;

            if (objType[index] == 7)
            {
                objReady[index] = false;
                objTimer[index] = 0;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Counts an armed spawner's timer down. At 0 it revives the first free actor in its block at
     * the spawner's cell centre and waits 4.6 seconds. If no slot is free, the timer stays at or
     * below 0 and the next call tries again. A type 7 spawner disarms after each attempt, and a
     * revived type 7 actor waits 2 seconds.
     */
    public final void updateSpawner(int elapsed, int index)
    {
        if (!objReady[index])
        {
            return;
        }

        byte type = objType[index];
        objTimer[index] -= elapsed;
        if (objTimer[index] > 0)
        {
            return;
        }

        int count = type == 7 ? 2 : objExtra[index];
        int x = objPosX[index] * 26 + 13;
        int y = objPosY[index] * 26 + 13;

        for (int i = 0; i < count; i++)
        {
            Actor e;
            if ((e = objSprites[index][i + objBase[index]]).alive && (type != 7 || e.active))
            {
                continue;
            }

            e.posX = x;
            e.posY = y;
            e.startX = x;
            e.startY = y;
            e.cellY = y / 26;
            e.cellX = x / 26;
            e.alive = true;
            e.health = e.maxHealth;
            objTimer[index] = 4600;

            if (e.type == 7)
            {
                e.dir = (byte)e.speed;
                e.active = true;
                objReady[index] = false;
                objTimer[index] = 2000;
            }
            break;
        }

        if (type == 7)
        {
            objReady[index] = false;
        }
    }

    /**
     * One bucket of 16 actor indices per row that can be visible, using the same count as
     * tilesOnScreenY.
     */
    private void initRows()
    {
         int l = Globals.screenHeight / 26 + 2;
         rowSprites = new int[l][16];
         rowSpriteCount = new int[l];
    }

    /**
     * Rows outside the buckets are ignored. The count wraps at 16, so a 17th actor in one row
     * overwrites the first entry.
     */
    private void addRowSprite(int row, int entityIndex)
    {
         if (row >= 0 && row < rowSprites.length)
         {
             rowSprites[row][rowSpriteCount[row]] = entityIndex;
             rowSpriteCount[row] = ++rowSpriteCount[row] & 0xf;
         }
    }

    /**
     * Draws in reverse order of adding. drawWorld() adds from the highest actor index down, so
     * lower indices draw first and higher ones cover them.
     */
    private final void drawRowSprites(Graphics g, int y)
    {
         Actor e;

         Actor[] ents = Actor.actors;
         int i = rowSpriteCount[y];
         while (--i >= 0)
         {
             e = ents[rowSprites[y][i]];
             spriteSets[e.type].draw(g, e.posX - viewX, e.posY - viewY, e.frame);
         }
    }

    /**
     * Empties every bucket before drawWorld() fills them for the frame.
     */
    private void clearRowSprites()
    {
         int i = rowSprites.length;
         while (--i >= 0)
         {
             rowSpriteCount[i] = 0;
         }
    }
}
