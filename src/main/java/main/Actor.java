/*
 * One class models every moving thing in a level (the player, enemies, the boss and its minions,
 * shots, pickups and short-lived effects), told apart by the type byte, with most shared state
 * held in static fields. init allocates fixed rings of shots, pickups and effects. resetLevel
 * rebuilds positions, health, ammo, aim state and the boss from the actors array, player and
 * savedBoss it expects to be in place. Each frame updateAll clears the per-direction aim
 * candidates, moves shots, runs player input or enemy AI, then handles invulnerability blinking,
 * the aim point, spawners, effect lifetimes and the boss-defeat timer. Positions are in pixels,
 * with fixedX and fixedY holding the same point scaled by 1024 for sub-pixel movement, and the map
 * grid uses 26-pixel cells split into 13-pixel quadrants.
 */
package main;

import common.Globals;
import java.io.DataInputStream;

public final class Actor {

    /**
     * Scene set by init and cleared by dispose; nearly every method reads tiles, view position,
     * level number and sprite sets from it, so init must run first.
     */
    private static GameScene game;
    /**
     * Time left after the boss falls; updateAll counts it down and, once it drops below zero,
     * calls game.setState(6) and clears bossDefeated.
     */
    public static int flashTimer;
    public static boolean bossDefeated;
    /**
     * Every constructor sets this to 78, and minSpeed and maxSpeed derive from it as 78 - 39 = 39
     * and 78 + 39 = 117. The player moves at baseSpeed, enemies at minSpeed and type 7 actors at
     * maxSpeed.
     */
    public static int baseSpeed;
    private static int minSpeed;
    private static int maxSpeed;
    // Unit direction vectors scaled by 1000 (707 ≈ cos(45°) × 1000)
    public static final int[] dirDx = {0, 1000, 0, -1000, 707, 707, -707, -707, 0};
    /**
     * Index 0 points toward negative y, 1 toward positive x, 2 toward positive y and 3 toward
     * negative x; 4 to 7 are the diagonals (+x,-y), (+x,+y), (-x,+y), (-x,-y), and 8 is the zero
     * vector.
     */
    public static final int[] dirDy = {-1000, 0, 1000, 0, -707, 707, 707, -707, 0};
    /**
     * Offset from the player's feet to the muzzle for each of the eight facings, filled by init;
     * aiming, muzzle placement and the enemy distance test all add it to the player's position.
     */
    public static int[] spawnOffsetX;
    public static int[] spawnOffsetY;
    /**
     * Maximum health indexed as [difficulty][type - 1] for enemy types 1 to 3, rebuilt by each
     * constructor and read by resetActors.
     */
    public static short[][] healthByDifficulty;
    /**
     * Player invulnerability time. takeDamage ignores hits while it is positive and sets it to 600
     * after a hit, resetLevel sets 1800 after a death, and updateAll counts it down while blinking
     * the player.
     */
    private static int respawnTimer;
    /**
     * Slot 0 is treated as the player, since resetActors, checkCollision and overlapsBarrelOrCrate
     * all start their scans at 1.
     */
    public static Actor[] actors;
    public static Actor player;
    public static Actor boss;
    /**
     * Snapshot that resetLevel copies back into boss before setupBoss, so every restart begins
     * from the same boss state.
     */
    public static Actor savedBoss;
    /**
     * Level 5 only: built by setupBoss, dragged along by updateBoss, and placed in the last actor
     * slots by resetLevel.
     */
    public static Actor[] minions;
    /**
     * Ring of 32 reusable shot actors; shotIndex is the next slot fireBullets takes, so the oldest
     * shot is overwritten once all are in flight.
     */
    public static Actor[] shots;
    public static int shotIndex;
    /**
     * Incremented by readState for each actor whose type is at most 4 and is not 0.
     */
    public static short enemyCount;
    /**
     * Collision bits per tile id, with two flag bits for each of the four 13-pixel quadrants of a
     * cell; objectTileFlags plays the same role for tiles taken from map objects.
     */
    public static byte[] tileFlags;
    public static byte[] objectTileFlags;
    private static int tileWidth;
    private static int tileHeight;
    private static int halfWidth;
    private static int halfHeight;
    /**
     * Ring of 8 effect actors, advanced by spawnEffect and expired by updateAll.
     */
    public static Actor[] effects;
    public static int effectIndex;
    /**
     * Magazine size per player weapon kind, also the amount weapon 0 refills to and the unit that
     * pickups add in multiples of.
     */
    public static final int[] ammoPerType = {6, 4, 5};
    /**
     * Per weapon kind: [0] shot damage, [1] range squared, [2] shot flight time in dt units, [3]
     * range in pixels; every constructor rebuilds it from the screen width.
     */
    public static int[][] typeStats;
    /**
     * Reload time per kind; enemies wait the full value, the player half of it.
     */
    private static final int[] cooldownByType = {700, 1100, 1500, 1500};
    /**
     * Rounds held per player weapon kind 0 to 2; init and resetLevel load only weapon 0.
     */
    public static int[] ammo;
    /**
     * While set, hits on the player spend rapidCount instead of health; it clears when rapidCount
     * runs out.
     */
    public static boolean rapidFire = false;
    /**
     * Set when the player's shot lands on a magazine boundary; the next fire attempt clears it and
     * pauses instead of shooting.
     */
    public static boolean firing = false;
    public static byte lives;
    /**
     * Player maximum health: 6 plus 2 per stored health upgrade, so 2 upgrades give 10; pickup
     * kind 4 raises it by 2 more.
     */
    public static short maxHealthLimit;
    /**
     * Player start in pixels, captured by readState for type 0 and restored by resetLevel.
     */
    public static int spawnX;
    public static int spawnY;
    /**
     * Point the player's shots fly toward, eased toward player.goalX and goalY by updateCamera
     * each frame.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Enemy the player's aim is locked on, or null. updateCamera keeps it while it is alive and in
     * reach, and takeDamage clears it when it dies.
     */
    public static Actor target;
    /**
     * Four candidate slots for directions 0 to 3, cleared at the start of updateAll, filled by
     * updateAi through assignNearest and read by updateCamera later in the same frame.
     */
    public static Actor[] nearestByDir;
    /**
     * Pixel position of the actor's feet; hit boxes extend upward from it.
     */
    public int posX;
    public int posY;
    /**
     * Same point as posX and posY shifted left by 10 bits; movement accumulates here and posX and
     * posY are recovered with >> 10.
     */
    public int fixedX;
    public int fixedY;
    public int velX;
    public int velY;
    /**
     * Countdown before the next shot, decremented by updateAi and updatePlayer.
     */
    public int cooldown;
    /**
     * Facing used to place the muzzle and choose the firing frame.
     */
    public byte lastDir;
    /**
     * Weapon kind used to index typeStats and cooldownByType; for the level 5 boss it is the
     * number of minions that follow it.
     */
    public byte kind;
    /**
     * Shots left in an enemy's burst, or rounds in the player's current weapon.
     */
    public byte rounds;
    public int cellX;
    public int cellY;
    public int startCellX;
    public int startCellY;
    /**
     * For enemies, the squared distance to the player's muzzle point, set by updateAi; for shots,
     * the flight time over which goalX and goalY are covered.
     */
    public int distSq;
    public byte type;
    public byte dir;
    public byte prevDir;
    /**
     * 0 idle, 1 firing, 2 moving, 3 and 4 circling in opposite senses; 34 is set when the player's
     * health runs out.
     */
    public byte state;
    /**
     * Set by updateVisibility from the view rectangle plus a margin; shots, effects and pickups
     * also use it as a liveness flag.
     */
    public boolean onScreen;
    public boolean nearScreen;
    /**
     * Set on a type 5 actor once destroyed: it stays alive as a blast that grows for 700 units in
     * updateAi.
     */
    public boolean charging;
    public int frame;
    /**
     * First sprite frame for this actor's type; frame is this plus a facing or animation offset.
     */
    private int baseFrame;
    /**
     * Time in the current state or animation; for shots it is the time since firing, and for
     * effects the time left.
     */
    public int stateTime;
    private int baseDir;
    /**
     * Whether a boss or type 7 actor has been switched on; an inactive actor is updated only while
     * on screen.
     */
    public boolean active;
    public short sprite;
    public short health;
    public short maxHealth;
    public boolean alive;
    /**
     * Loaded from level data minus 1. For enemies and type 6, a value of 11 or more selects a drop
     * (speed - 11) and a negative value a random one. It also holds the boss's movement speed and,
     * in respawn, the facing of a type 7.
     */
    public int speed;
    /**
     * Move destination for enemies; for shots, the full displacement covered over the flight time.
     */
    public int goalX;
    public int goalY;
    /**
     * Pixel spawn point or a shot's origin; the level 12 boss reuses startY as its aim line's
     * offset from the top of the view.
     */
    public int startX;
    public int startY;
    /**
     * Offsets of each minion from the level 5 boss, sized by setupBoss.
     */
    private static int[] slotOffsetX;
    private static int[] slotOffsetY;

    /**
     * Keeps one candidate per direction. An empty slot takes the actor, and when both are type 4
     * or lower the smaller distSq wins. Otherwise a newcomer replaces an existing type 6 unless it
     * is type 6 itself, and a type 5 replaces an existing enemy of type 4 or lower; in every other
     * case the existing one stays. An enemy at distSq 900 followed by a type 5 at 2500 leaves the
     * type 5.
     */
    private static void setNearestByDir(Actor actor, int dir) {
        Actor existing;
        if (nearestByDir[dir] != null) {
            if ((existing = nearestByDir[dir]).type > 4 || actor.type > 4) {
                if (existing.type != 6 || actor.type == 6) {
                    if (actor.type != 5 || existing.type > 4) {
                        return;
                    }
                    nearestByDir[dir] = actor;
                    return;
                }
                nearestByDir[dir] = actor;
                return;
            }
            if (actor.distSq >= existing.distSq) {
                return;
            }
            nearestByDir[dir] = actor;
            return;
        }
        nearestByDir[dir] = actor;
    }
    public static Actor[] pickups;
    /**
     * Chooses an axis direction from the player to the actor: (deltaY << 7) / deltaX beyond ±128
     * means the vertical gap is larger. deltaX 10 and deltaY 15 give 192 and direction 2; deltaX
     * -20 and deltaY 5 give -32 and direction 3. Equal gaps count as horizontal.
     */
    private static void assignNearest(Actor actor) {
        int deltaX = actor.posX - player.posX;
        int deltaY = actor.posY - player.posY;
        if (deltaX == 0) {
            // Straight above or below: the same vertical pick as the slope branch below.
            var dir = deltaY >= 0 ? 2 : 0;
            setNearestByDir(actor, dir);
            return;
        } else {
            var slope = (deltaY << 7) / deltaX;
            int dir;
            if (slope > 128 || slope < -128) {
                dir = deltaY >= 0 ? 2 : 0;
            } else {
                dir = deltaX >= 0 ? 1 : 3;
            }
            setNearestByDir(actor, dir);
            return;
        }
    }

    /**
     * Returns the candidate in direction dir & 3, or else the first non-null slot from 0 to 3. It
     * returns null on level 9, before resetLevel builds the table, or when all four slots are
     * empty.
     */
    public static final Actor findNearest(int dir) {
        if (game.level == 9) {
            return null;
        }
        if (nearestByDir == null) {
            return null;
        }
        int index;
        if (nearestByDir[index = dir & 3] == null) {
            int slot = 0;
            do {
                if (slot >= 4) {
                    return null;
                }
            } while (nearestByDir[slot++] == null);
            // slot is post-incremented by the loop test, so slot - 1 is the index that matched.
            return nearestByDir[(slot - 1)];
        }
        return nearestByDir[index];
    }

    public static int pickupIndex = 0;
    public static int rapidCount;
    public static Actor[] deadPool;
    public static int poolSize = 16;
    public static int deadPoolHead;
    public static int deadPoolCount;

    /**
     * Sets session state from Globals and allocates the shot, pickup and effect rings; resetLevel
     * must follow before updateAll, which needs actors, player and nearestByDir.
     */
    public static final void init(GameScene gameScene) {
        game = gameScene;
        rapidFire = false;
        maxHealthLimit = (short) (6 + (Globals.healthUpgrades << 1));
        // Replay mode always starts with 3 lives instead of the saved count.
        lives = Globals.replayMode ? (byte) 3 : Globals.savedLives;
        ammo = new int[3];
        // Only weapon 0 starts loaded; weapons 1 and 2 start empty.
        ammo[0] = ammoPerType[0];
        tileWidth = 13;
        tileHeight = 13;
        halfWidth = 6;
        halfHeight = 6;
        spawnOffsetX = new int[8];
        spawnOffsetY = new int[8];
        // Facings 0 and 2 keep the muzzle on the player's centre line at different heights; side
        // and diagonal facings push it one tile width out to that side.
        spawnOffsetX[0] = 0;
        spawnOffsetY[0] = -28;
        spawnOffsetX[2] = 0;
        spawnOffsetY[2] = -2;
        spawnOffsetX[1] = tileWidth;
        spawnOffsetY[1] = -19;
        spawnOffsetX[3] = -tileWidth;
        spawnOffsetY[3] = -19;
        spawnOffsetX[5] = tileWidth;
        spawnOffsetY[5] = -6;
        spawnOffsetX[6] = -tileWidth;
        spawnOffsetY[6] = -6;
        spawnOffsetX[4] = tileWidth;
        spawnOffsetY[4] = -26;
        spawnOffsetX[7] = -tileWidth;
        spawnOffsetY[7] = -26;
        // Pickups live outside actors, so updateAll never runs them; updatePlayer tests them for
        // collection.
        pickups = new Actor[32];
        int i = pickups.length;
        while (--i >= 0) {
            pickups[i] = new Actor((short) 0, (short) 0, (byte) 11, (byte) 0);
        }
        rapidCount = 0;
        effectIndex = 0;
        effects = new Actor[8];
        for (short slot = 0; slot < effects.length; slot++) {
            // Effects start dead until spawnEffect revives one.
            effects[slot] = new Actor(slot, (short) 0, (byte) 0, (byte) 0);
            effects[slot].alive = false;
            effects[slot].sprite = 0;
        }
        shots = new Actor[32];
        for (i = 0; i < shots.length; ++i) {
            shots[i] = new Actor((short) i, (short) 0, (byte) 1, (byte) 0);
            shots[i].alive = false;
            shots[i].frame = 20;
        }
        shotIndex = 0;
        initPool();
    }

    /**
     * Drops the level's actors, boss, minions, tile flags and candidate table but keeps the rings;
     * updateAll and resetLevel cannot run again until actors and player are reassigned.
     */
    public static final void releaseRefs() {
    player = null;
    savedBoss = null;
    boss = null;

    if (actors != null) {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
    }
    actors = null;

    tileFlags = null;
    objectTileFlags = null;
    minions = null;
    nearestByDir = null;
}

   /**
    * Also releases the rings and the scene, then the level references, and requests garbage
    * collection; init is needed before any further use. updateHud checks for a null game, so it
    * does nothing afterwards.
    */
   public static final void dispose() {
    if (shots != null) {
        for (int i = 0; i < shots.length; i++) {
            shots[i] = null;
        }
    }
    shots = null;
    if (pickups != null) {
        for (int i = 0; i < pickups.length; i++) {
            pickups[i] = null;
        }
    }
    pickups = null;
    if (effects != null) {
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
    }
    effects = null;
    spawnOffsetX = null;
    spawnOffsetY = null;
    game = null;
    releaseRefs();
    System.gc();
}

    /**
     * Tests one flag bit in the 13-pixel quadrant containing a pixel. The right half adds 2 to the
     * shift and the lower half adds 4, giving 0, 2, 4 or 6, so each quadrant has one bit for flag
     * 1 (movement) and one for flag 2 (shots and line of sight). px 40, py 10 is cell (1, 0) with
     * subX 14, so the mask is flag << 2. Points outside the grid count as blocked, and tile 0 is
     * free.
     */
    private static final boolean isBlocked(int flag, int px, int py) {

    int cellX = px / 26;
    int cellY = py / 26;

    int subX = px - cellX * 26;
    int subY = py - cellY * 26;

    int localX = (subX < tileWidth) ? 0 : 2;
    int localY = (subY < tileHeight) ? 0 : 4;

    if (cellY < 0 || cellY >= game.tiles.length) return true;
    if (cellX < 0 || cellX >= game.tiles[0].length) return true;

    int tile = game.tiles[cellY][cellX];

    int mask = flag << (localX + localY);

    if (tile > 0) {
        return (tileFlags[tile] & mask) != 0;

    } else if (tile < 0) {

        // A negative tile refers to map object -tile - 1, whose tile comes from its layer 1 at the
        // cell relative to the object's offset.
        int objIndex = -tile - 1;

        int objTileX = cellX - game.objects[objIndex].offsetX;
        int objTileY = cellY - game.objects[objIndex].offsetY;

        byte t2 = game.objects[objIndex].layers[1][objTileY][objTileX];

        return (objectTileFlags[t2] & mask) != 0;
    }

    return false;
}

    // Walks toward the player and returns the first blocked cell packed as (x << 15) + y
    private final int computeCellKey(int flag) {
    // Samples points step/dist of the way along the vector to the player's feet, every 12 pixels;
    // dist comes from distSq, which updateAi sets just before. With dist 50 the samples fall at 1,
    // 13, 25, 37 and 49. If none is blocked, the player's own cell key comes back and updateAi
    // reads that as a clear line. Keys here use 13-pixel units, not 26.
    int deltaX = player.posX - posX;
    int deltaY = player.posY - posY;

    int dist = Globals.isqrt(distSq);

    int sampledX = 0;
    int sampledY = 0;

    for (int step = 1; step < dist; step += 12) {

        sampledX = deltaX * step / dist + posX;
        sampledY = deltaY * step / dist + posY;

        if (isBlocked(flag, sampledX, sampledY)) {
            return (sampledX / tileWidth << 15) + (sampledY / tileHeight);
        }
    }

    return (player.posX / tileWidth << 15) + (player.posY / tileHeight);
}

    /**
     * Each construction rebuilds the shared static tables (typeStats, healthByDifficulty, speed
     * limits), so they are ready once any actor exists and are rebuilt, not shared, on every
     * allocation.
     */
    public Actor(short sprite, short health, byte type, byte dir) {
        baseSpeed = 78;
        minSpeed = baseSpeed - (baseSpeed >> 1);
        maxSpeed = baseSpeed + (baseSpeed >> 1);
        // Rows are weapon kinds. Column 3 is the range as a share of the screen width: 3/8, 7/16,
        // 3/4, the full width and 1/4 for kinds 0 to 4.
        typeStats = new int[5][4];
        typeStats[0][0] = 2;
        typeStats[1][0] = 2;
        typeStats[2][0] = 5;
        typeStats[3][0] = 4;
        typeStats[4][0] = 6;
        typeStats[0][3] = (Globals.screenWidth >> 1) - (Globals.screenWidth >> 3);
        typeStats[1][3] = (Globals.screenWidth >> 1) - (Globals.screenWidth >> 4);
        typeStats[2][3] = Globals.screenWidth - (Globals.screenWidth >> 2);
        typeStats[3][3] = Globals.screenWidth;
        typeStats[4][3] = (Globals.screenWidth >> 2);
        int[] rangeDivisors = {5, 5, 7, 4, 3};
        int index = 0;
        do {
            typeStats[index][1] = typeStats[index][3] * typeStats[index][3];
            // Column 1 is the range squared and column 2 the flight time, range * 60 / divisor;
            // with a 240-pixel screen, kind 0 gets 90, 8100 and 90 * 60 / 5 = 1080.
            typeStats[index][2] = typeStats[index][3] * 60 / rangeDivisors[index];
        } while (++index < typeStats.length);
        healthByDifficulty = new short[3][3];
        healthByDifficulty[0][0] = 2;
        healthByDifficulty[1][0] = 2;
        healthByDifficulty[2][0] = 4;
        healthByDifficulty[0][1] = 2;
        healthByDifficulty[1][1] = 4;
        healthByDifficulty[2][1] = 6;
        healthByDifficulty[0][2] = 2;
        healthByDifficulty[1][2] = 4;
        healthByDifficulty[2][2] = 8;
        this.health = health;
        maxHealth = health;
        this.sprite = sprite;
        state = 0;
        this.type = type;
        alive = true;
        active = false;
        prevDir = dir;
        this.dir = dir;
        // baseFrame is still 0 on a new actor; readState sets it from the type.
        frame = baseFrame;
        lastDir = this.dir;
    }
   
   
    /**
     * Reads a four-byte record (type, speed plus 1, cell x, cell y) and places the actor 13 pixels
     * in and 21 down within its 26-pixel cell. Returns false if a read throws, for example at end
     * of stream, with some fields already changed. game must be set, since frame bases come from
     * game.frameOffsets and frameValues.
     */
    public final boolean readState(DataInputStream stream) {
    try {
        dir = (byte) Globals.random(8);
        type = stream.readByte();
        speed = (stream.readUnsignedByte() - 1);
        cellX = stream.readUnsignedByte();
        cellY = stream.readUnsignedByte();
        startCellX = cellX;
        startCellY = cellY;
        posX = cellX * 26 + 13;
        posY = cellY * 26 + 21;
        fixedX = (posX << 10);
        fixedY = (posY << 10);
        startX = posX;
        startY = posY;
        charging = false;
        // Health starts from the constructor's maxHealth; the branches below override it for the
        // player and for types 5 and 6.
        health = maxHealth;
        baseFrame = game.frameOffsets[type];
        baseDir = game.frameValues[type];
        frame = baseFrame + dir;
        // A type 0 record is the player: its position becomes the spawn point, and it starts on
        // weapon 0 facing 1.
        if (type == 0) {
            maxHealth = maxHealthLimit;
            health = maxHealth;
            spawnX = posX;
            spawnY = posY;
            kind = 0;
            dir = 1;
            onScreen = true;
        } else if (type == 5 || type == 6) {
            maxHealth = 1;
            health = maxHealth;
        } else if (type <= 4) {
            enemyCount = (short) (enemyCount + 1);
        }
        return true;
    } catch (Exception e) {
        return false;
    }
}
   

   
   /**
    * onScreen uses the view grown by tileWidth left and right and by 26 above and below.
    * nearScreen first shrinks it by a fifth of the width and three tenths of the height on each
    * side; with a 240-pixel screen its x range runs from viewX + 35 to viewX + 205.
    */
   public final void updateVisibility() {
    onScreen = posX > game.viewX - tileWidth &&
               posX < game.viewX + Globals.screenWidth + tileWidth &&
               posY > game.viewY - 26 &&
               posY < game.viewY + Globals.screenHeight + 26;

    nearScreen = posX > game.viewX + (Globals.screenWidth * 2 / 10) - tileWidth &&
                 posX < game.viewX - (Globals.screenWidth * 2 / 10) + Globals.screenWidth + tileWidth &&
                 posY > game.viewY + (Globals.screenHeight * 3 / 10) - 26 &&
                 posY < game.viewY - (Globals.screenHeight * 3 / 10) + Globals.screenHeight + 26;
} 
   
    /**
     * Resets the cooldown and faces the player. While a burst count remains in rounds it fires
     * one shot and counts down. At zero it only reloads the burst by type, so a new burst starts
     * on a later cooldown.
     */
    private final void prepareShot() {
    cooldown = cooldownByType[kind];
    stateTime = 0;
    // Velocity is zeroed so the shooter stands still while firing.
    dir = directionBetween(player.posX - posX, player.posY - posY);
    lastDir = dir;
    velY = 0;
    velX = 0;

    if (rounds > 0) {
        // The muzzle sits 1000 / 90 = 11 pixels along the facing and 17 above the feet; the aim
        // point is 13 pixels above the player's feet.
        fireBullets(
            posX + dirDx[lastDir] / 90,
            posY - 17 + dirDy[lastDir] / 90,
            player.posX,
            player.posY - 13
        );
        rounds--;
        return;
    }

    // Any other type leaves rounds at zero and only resets its cooldown here.
    switch (type) {
        case 1:
            rounds = 3;
            break;
        case 2:
            rounds = 2;
            break;
        case 3:
            rounds = 4;
            break;
    }
} 

    /**
     * Takes one step toward goalX and goalY at minSpeed scaled by deltaTime, with velX and velY in
     * fixedX units. The new pixel is kept only if flag 1 is clear, it lies within the level bounds
     * (vertical test one tile above the feet) and it does not enter a type 5 or 6 actor. Otherwise
     * the step is undone, the actor stops in state 0 and false is returned.
     */
    private final boolean moveToward(int deltaTime) {
    prevDir = dir;

    // Circling states 3 and 4 survive a move, so steerToward keeps its sense.
    if (state < 3) {
        state = 2;
    }

    int[] v = Globals.scaleVector(
            goalX - posX,
            goalY - posY,
            deltaTime * minSpeed
    );

    velX = v[0] >> 10;
    velY = v[1] >> 10;

    fixedX += velX;
    fixedY += velY;

    int newPx = fixedX >> 10;
    int newPy = fixedY >> 10;

    if (!isBlocked(1, newPx, newPy)
            && newPx >= game.minX
            && newPx <= game.maxX
            && newPy - tileHeight >= game.minY
            && newPy - tileHeight <= game.maxY
            && !overlapsBarrelOrCrate(newPx, newPy)) {

        posX = newPx;
        posY = newPy;
        cellX = posX / 26;
        cellY = posY / 26;
        dir = directionBetween(velX, velY);
        return true;
    }

    // Rebuilding the fixed-point position from pixels discards the rejected step and any sub-pixel
    // remainder.
    fixedX = posX << 10;
    fixedY = posY << 10;
    state = 0;
    velX = 0;
    velY = 0;
    stateTime = 0;
    return false;
}

   /**
    * True when either horizontal edge of a mover at (px, py), halfWidth to each side, lies within
    * an on-screen, alive type 5 or 6 actor's span and py falls inside its box.
    */
   private static boolean overlapsBarrelOrCrate(int px, int py) {
    int rx = px + halfWidth;
    int lx = px - halfWidth;

    int i = actors.length;
    while (--i >= 1) {
        Actor m = actors[i];

        if (!m.onScreen
                || !m.alive
                || (m.type != 6 && m.type != 5)) {
            continue;
        }

        // The left and right edges of a 14-pixel-wide, 16-pixel-tall box above m's feet.
        int left = m.posX - 7;
        int right = m.posX + 7;

        if (py >= m.posY - 16
                && py <= m.posY
                && ((rx >= left && rx <= right)
                 || (lx >= left && lx <= right))) {
            return true;
        }
    }
    return false;
}   
   
    
   
   /**
    * Circles the player. The first call picks state 3 or 4 from the low four bits of dt (dt 23
    * gives 7, so state 3), and later calls keep it. The goal offset is Globals.perpendicular of
    * the player-to-actor vector, negated when the sign of dx * d[1] - dy * d[0] disagrees with the
    * state, so 3 and 4 go opposite ways. Level 9 zeroes the horizontal part, and the actor faces
    * the player whichever way it moves.
    */
   private final void steerToward(int dt) {

    if (state != 3 && state != 4) {
        state = ((dt & 0xF) >= 7) ? (byte) 3 : (byte) 4;
    }

    int dx = posX - player.posX;
    int dy = posY - player.posY;

    int[] d = Globals.perpendicular(dx, dy);
    int metric = dx * d[1] - dy * d[0];

    if ((metric > 0 && state == 3) || (metric < 0 && state == 4)) {
        d[0] = -d[0];
        d[1] = -d[1];
    }

    if (game.level == 9) {
        d[0] = 0;
    }

    goalX = posX + d[0];
    goalY = posY + d[1];

    moveToward(dt);

    dir = directionBetween(player.posX - posX, player.posY - posY);
    prevDir = dir;

    stateTime += dt;
    frame = baseFrame + game.spriteSets[type].getFrame(stateTime, baseDir + dir);
}

   /**
    * Per-frame enemy logic. It measures to the player's weapon slot point (spawnOffset by facing,
    * one tile above the feet), not the player's centre. Direction, animation and targeting only
    * react with a clear line of sight, except for type 7 and a charging blast, which run on
    * regardless.
    */
   private final void updateAi(int dt) {
    // Measured from one tile above this actor's feet.
    int playerSlotX = player.posX + spawnOffsetX[player.dir] - posX;
    int playerSlotY = player.posY + spawnOffsetY[player.dir] - (posY - tileHeight);
    distSq = playerSlotX * playerSlotX + playerSlotY * playerSlotY;

    int playerCellX = player.posX / tileWidth;
    int playerCellY = player.posY / tileHeight;
    // The check uses flag 2, and the key equals the player's cell only when no sample was blocked.
    int observedCell = computeCellKey(2);

    // Keys hold x above bit 15 and y in the low 15 bits.
    boolean samePlayerCell = playerCellX == (observedCell >> 15)
            && playerCellY == (observedCell & 0x7FFF);

    // The boss and type 7 keep their own facing.
    if (samePlayerCell && type != 7 && type != 4) {
        dir = directionBetween(playerSlotX, playerSlotY);
    }

    cooldown -= dt;

    // Walking animation for types below 5 outside the firing state: a facing change restarts it,
    // and the idle state pins it to the first frame.
    if (type < 5 && state != 1) {
        if (prevDir != dir) {
            stateTime = 0;
            prevDir = dir;
        }

        stateTime += dt;
        if (state == 0) {
            stateTime = 0;
        }

        if (type != 4) {
            frame = baseFrame + game.spriteSets[type].getFrame(stateTime, baseDir + dir);
        }
    }

    // Without a clear line only type 7 and a charging blast carry on; other enemies just animate
    // and count down their cooldown.
    if (!samePlayerCell && type != 7 && !charging) {
        return;
    }

    goalX = player.posX;
    goalY = player.posY;

    // The blast radius grows as 32 * stateTime / 700, so 16 pixels at 350 and 32 at 700; after 700
    // the blast disappears.
    if (type == 5 && charging) {
        frame = game.spriteSets[type].getFrame(stateTime, 1);
        stateTime += dt;
        damageAround(posX, posY, stateTime * 32 / 700);
        if (stateTime > 700) {
            alive = false;
            onScreen = false;
        }
        return;
    }

    // Enemies within the player's weapon range on both axes, and not already the target, are
    // offered as aim candidates; a type 7 only while active.
    int range = typeStats[player.kind][3];
    if (this != target
            && Math.abs(playerSlotX) <= range
            && Math.abs(playerSlotY) <= range
            && (type != 7 || (type == 7 && active))) {
        assignNearest(this);
    }

    // Types 5 and 6 never move or shoot.
    if (type == 5 || type == 6) {
        return;
    }

    if (type == 4) {
        if (active) {
            updateBoss(dt);
        }
        return;
    }

    if (type == 7) {
        if (active) {
            // Type 7 runs horizontally at maxSpeed, toward negative x when facing 0 or 2 and
            // positive x otherwise, hurting the player on contact.
            int step = (dir == 2 || dir == 0) ? -1 : 1;
            posX += step * (dt * maxSpeed >> 10);
            cellX = posX / 26;
            cellY = posY / 26;
            stateTime += dt;
            frame = baseFrame + game.spriteSets[type].getFrame(stateTime, baseDir + dir);
            damagePlayer((short) 2);

            // goalX is the player's x, so once it has run past the player and left the view it
            // returns to its start.
            if ((step > 0 && posX > goalX) || (step < 0 && posX < goalX)) {
                updateVisibility();
                if (!onScreen) {
                    respawn();
                }
            }
        }
        return;
    }

    // Holds still just after a shot, for 400 units or 700 for type 3. Kind 0, with a 700 cooldown,
    // waits until the cooldown falls to 300; kind 2 on a type 3 (1500) waits until 800.
    if (cooldown > cooldownByType[kind] - (type == 3 ? 700 : 400)) {
        return;
    }

    // While its cooldown is still above 400, a type 3 circles the player rather than approaching.
    if (type == 3 && cooldown > 400) {
        steerToward(dt);
        return;
    }

    state = 0;
    // Fires when within its weapon's range and reloaded; otherwise it closes in unless already
    // within kind 0's range.
    boolean canFire = distSq <= typeStats[kind][1] && cooldown <= 0;

    if (canFire) {
        prepareShot();
        return;
    }

    if (distSq <= typeStats[0][1]) {
        return;
    }

    // On level 9, an enemy that cannot move straight at the player heads for the vertical middle
    // of the level bounds at its own x.
    if (game.level == 9 && type != 3) {
        if (!moveToward(dt)) {
            goalX = posX;
            goalY = (game.minY + game.maxY + 26) >> 1;
            moveToward(dt);
        }
        return;
    }

    moveToward(dt);
}

    /**
     * Returns a type 7 actor to its start cell, inactive, facing speed & 3 and showing its first
     * type 7 frame.
     */
    private void respawn() {
    cellX = startCellX;
    cellY = startCellY;
    posX = cellX * 26 + 13;
    posY = cellY * 26 + 13;
    active = false;
    dir = (byte)(speed & 3);
    baseFrame = game.frameOffsets[7];
    baseDir = game.frameValues[7];
    frame = baseFrame + game.spriteSets[7].getFrame(0, baseDir + dir);
}

    /**
     * Hurts the player when this actor's feet are within 8 pixels of the player's x and within 12
     * pixels of the player's feet vertically.
     */
    private void damagePlayer(short damage) {
    int bodyTop = player.posY - 12;
    int playerLeft = player.posX - 8;
    int playerRight = player.posX + 8;

    if (posX >= playerLeft
            && posX <= playerRight
            && posY >= bodyTop
            && posY - 12 <= player.posY) {
        player.takeDamage(damage);
    }
}

    /**
     * Configures the boss actor as the level's special enemy. boss must be non-null, and for
     * level 5, savedBoss must already have been copied into it. On level 5, kind doubles as the
     * minion count (8), and this sizes minions and their slot offsets.
     */
    public static final void setupBoss(int level) {
    boss.cooldown = 500;
    // Health 20 and cooldown 500 by default; the level branches below override health.
    boss.maxHealth = (short) (boss.health = 20);

    if (level == 5) {
        boss.maxHealth = (short) (boss.health = 30);
        boss.speed = 6;
        boss.kind = 8;
        minions = new Actor[8];
        slotOffsetX = new int[boss.kind];
        slotOffsetY = new int[boss.kind];
        boss.frame = game.frameOffsets[7] + 2;
        boss.dir = 1;
        boss.state = 2;

        for (int n = 0; n < boss.kind; n++) {
            // Each minion is a type 7 actor with 2 health.
            minions[n] = new Actor(boss.sprite, (short) 2, (byte) 7, (byte) 3);
            Actor m = minions[n];
            m.dir = 1;
            m.frame = m.baseFrame + game.extraSprites.getFrame(0, m.baseDir + 3);
            // Minions trail 13 pixels apart in x. In y they cycle through four offsets: n = 0
            // gives -25, 1 gives -13, 2 gives 24 and 3 gives 11, then the cycle repeats.
            slotOffsetX[n] = -(n + 1) * 13;
            slotOffsetY[n] = -25 + (n & 3) * 12 + ((n & 3) == 2 ? 25 : 0);
            m.posX = slotOffsetX[n] + boss.posX;
            // This first placement is only a tile above or below the boss; updateBoss moves each
            // minion to its exact offset on the next frame.
            m.posY = boss.posY + (slotOffsetY[n] >= 0 ? tileHeight : -tileHeight);
            m.cellX = m.posX / 26;
            m.cellY = m.posY / 26;
        }
    } else if (level == 12) {
        // On level 12, velY holds the sweep speed, speed its current signed value and startY the
        // aim line's position.
        boss.velY = 9;
        boss.speed = -9;
        boss.frame = boss.baseFrame + 2;
        boss.startY = 0;
        boss.kind = 2;
    } else if (level == 9) {
        boss.speed = -3;
        boss.frame = boss.baseFrame + 3;
        boss.lastDir = 3;
        boss.rounds = 0;
        boss.kind = 2;
        boss.dir = 3;
        boss.maxHealth = (short) (boss.health = 40);
    } else if (level == 2) {
        boss.speed = -3;
        boss.frame = boss.baseFrame + 1;
        boss.lastDir = 1;
        boss.kind = 2;
        boss.rounds = 0;
        boss.dir = 1;
        boss.maxHealth = (short) (boss.health = 40);
    } else if (level == 13) {
        boss.speed = -3;
        boss.goalY = 0;
        boss.frame = boss.baseFrame;
        boss.lastDir = (byte) boss.frame;
        boss.kind = 4;
    }

    boss.cellX = boss.posX / 26;
    boss.cellY = boss.posY / 26;
}

    /**
     * Level-specific behaviour of the boss actor. Level 5 sweeps across and drags the minions;
     * level 12 sweeps an aim line up and down and shoots; level 13 is a fixed turret; levels 9 and
     * 2 patrol vertically and fire three-shot bursts.
     */
    private final void updateBoss(int dt) {
    if (game.level == 5) {
        // Moves dt * speed / 60 pixels, so speed 6 at dt 50 gives 5, and a dt below 10 gives 0.
        posX += dt * speed / 60;
        if (posX < game.minX - Globals.screenWidth
                || posX > game.maxX + Globals.screenWidth / 3 + (Globals.screenWidth >> 1)) {
            // Re-enter from a randomly chosen side
            if ((System.currentTimeMillis() & 1L) != 0L) {
                posX = game.minX - Globals.screenWidth;
                speed = Math.abs(speed);
            } else {
                posX = game.maxX + Globals.screenWidth;
                speed = -Math.abs(speed);
            }
            // It re-enters 12 pixels above the player's feet, and the number of minions following
            // shrinks with health: 15 of 30 gives 8 * 15 / 30 = 4.
            posY = player.posY - 12;
            kind = (byte) (8 * health / maxHealth);
        }
        prevDir = dir;
        frame = baseFrame + game.extraSprites.getFrame(stateTime, baseDir + (speed > 0 ? 1 : 0));
        damagePlayer((short) 1);

        // Only the first kind minions are moved, tested against the player and animated, and the
        // rest stay where they were. They draw with the boss's baseFrame, phase-shifted by n << 6.
        int n = kind;
        while (--n >= 0) {
            minions[n].posX = slotOffsetX[n] + boss.posX;
            minions[n].posY = slotOffsetY[n] + boss.posY;
            minions[n].damagePlayer((short) 1);
            minions[n].cellX = minions[n].posX / 26;
            minions[n].cellY = minions[n].posY / 26;
            minions[n].stateTime += dt;
            minions[n].frame = baseFrame + game.extraSprites.getFrame(minions[n].stateTime + (n << 6), baseDir + (speed > 0 ? 3 : 2));
        }
        return;
    }

    if (game.level != 9 && game.level != 2) {
        if (game.level == 12) {
            // Level 12: startY sweeps between 0 and the screen height at velY, and every 300 units
            // the boss fires at the screen's centre column, startY below the view top.
            startY += dt * speed / 60;
            if (startY > Globals.screenHeight) {
                speed = -velY;
            }
            if (startY < 0) {
                speed = velY;
            }
            if (cooldown <= 0) {
                fireBullets(posX, posY - (game.extraSprites.frameHeight[frame] >> 1),
                        game.viewX + (Globals.screenWidth >> 1), game.viewY + startY);
                cooldown = 300;
            }
            // Over the sweep, (startY << 2) / screenHeight runs 0 to 3; for example startY 200 on
            // a 320-pixel screen gives 2.
            frame = baseFrame + (startY << 2) / Globals.screenHeight;
            return;
        }

        if (game.level != 13) {
            return;
        }

        // Level 13: fires every 1000 units from a point that moves 6 pixels lower per frame index.
        if (cooldown <= 0) {
            fireBullets(posX - 15, posY - 23 + frame * 6, player.posX, player.posY - 12);
            cooldown = 1000;
        }

        int dy = player.posY - boss.posY;
        int dx = player.posX - boss.posX;
        if (dx == 0) {
            frame = baseFrame + (dy > 0 ? 4 : 0);
            return;
        }

        // Picks one of five aim frames from |dy / dx| * 128: up to 12 gives frame 2, up to 36
        // frame 1 or 3, beyond that 0 or 4. dx -100 and dy 20 give 25 and frame 3.
        int slope = Math.abs((dy << 7) / dx);
        if (slope <= 12) {
            frame = baseFrame + 2;
        } else if (slope <= 36) {
            frame = baseFrame + (dy > 0 ? 3 : 1);
        } else {
            frame = baseFrame + (dy > 0 ? 4 : 0);
        }
        return;
    }

    // Levels 9 and 2 patrol vertically and fire in bursts.
    int step = dt * speed / 60;

    // The animation only runs once cooldown is below 450.
    if (cooldown < 450) {
        frame = baseFrame + game.extraSprites.getFrame(stateTime, baseDir + dir);
    }

    // At zero cooldown the boss stops patrolling. Each time cooldown reaches -200 a shot goes out
    // level toward the player's x and cooldown returns to 0, so shots come 200 units apart; after
    // the third, cooldown becomes 600.
    if (cooldown <= 0) {
        int muzzleY = posY - 17 + dirDy[3] / 90;
        int muzzleOffsetX = dirDx[dir] / 90;
        if (cooldown <= -200) {
            rounds++;
            fireBullets(posX + muzzleOffsetX, muzzleY, player.posX, muzzleY);
            if (rounds > 2) {
                cooldown = 600;
                rounds = 0;
                state = 2;
            } else {
                cooldown = 0;
            }
        }
    } else if (posY + step < game.maxY && posY + step - tileHeight - halfHeight > game.minY) {
        // The step is taken only if it stays inside the vertical bounds, measured at the feet and
        // at tileHeight + halfHeight above them; otherwise the direction reverses.
        posY += step;
    } else {
        speed *= -1;
    }
    state = 2;
}

    /**
     * Types 1 to 6 lose health and, at zero or below, die with rewards or side effects. The player
     * is protected by invulnerability and the rapidFire buffer. A type 7 forwards damage to the
     * boss on level 5 or drops pickup 3 while active; other types ignore damage.
     */
    private void takeDamage(short damage) {
    short pickupKind;

    if (type > 0 && type < 7) {
        if ((health -= damage) > 0) {
            return;
        }

        // The dead actor shows baseFrame + 16 and stops being the aim target.
        frame = baseFrame + 16;
        stateTime = 0;
        alive = false;

        if (this == target) {
            target = null;
        }

        if (type <= 3) {
            pushDead(this);
            updateHud();

            int dropKind;
            // A negative speed means a random drop: r sums seven masked time-derived values and
            // keeps the low 7 bits, 0 to 127. At difficulty 0 or 1, r below 25 and r from 25 to 49
            // give kinds 3 and 5, swapped between the two difficulties; above 49 there is no drop.
            // At higher difficulties r below 40 gives kind 5.
            if (speed < 0) {
                int r = 0;
                int t = (int) System.currentTimeMillis();
                for (int i = 0; i < 7; i++) {
                    r += (t | ((i + 1) * 3 << i)) & 0x3F;
                }
                r &= 0x7F;

                if (Globals.difficulty <= 1) {
                    if (r < 25) {
                        dropKind = (Globals.difficulty == 0) ? 3 : 5;
                    } else if (r < 50) {
                        dropKind = (Globals.difficulty == 0) ? 5 : 3;
                    } else {
                        dropKind = -1;
                    }
                } else {
                    dropKind = (r < 40) ? 5 : -1;
                }
            } else {
                // Otherwise the level data picks it: speed 16 drops kind 5, while 0 to 10 give a
                // negative kind that spawnPickup ignores.
                dropKind = speed - 11;
            }

            spawnPickup((short) dropKind, posX, posY);

            if (Globals.soundEnabled) {
                Globals.playSound(9, false);
            }
            return;
        }

        // A type 5 comes back alive as a charging blast and hits everything within 32 pixels at
        // once. damageAround skips charging blasts, but another type 5 in range starts a new
        // blast.
        if (type == 5) {
            alive = true;
            charging = true;
            damageAround(posX, posY, 32);
            if (Globals.soundEnabled) {
                Globals.playSound(7, false);
            }
            return;
        }

        if (type != 6) {
            // Boss defeat scores 1000 and starts the 1400-unit flash countdown. The boss then
            // changes type: 2 on level 5, 3 on levels 9 and 2, else 5, where the second takeDamage
            // call, with health already spent, sets it off as a blast.
            if (type == 4) {
                Globals.score += 1000;
                GameScene.coins += 1000;
                awardBonus();

                frame = baseFrame + 16;
                bossDefeated = true;
                flashTimer = 1400;

                if (game.level == 5) {
                    type = 2;
                } else if (game.level == 9 || game.level == 2) {
                    type = 3;
                } else {
                    type = 5;
                    takeDamage((short) 2);
                }

                if (type < 4) {
                    pushDead(this);
                }

                // Live effects are hidden before the dialog opens.
                for (int j = 0; j < effectIndex; j++) {
                    effects[j].onScreen = false;
                }
                game.startDialog(GameScene.levelStarts[game.level] - 1);
            }
            return;
        }

        // A type 6 drops speed - 11 only while speed is non-zero; resetActors zeroes speed for
        // broken ones that held drop 4, 5 or 6, so those are given once.
        if (speed == 0) {
            return;
        }
        pickupKind = (short) (speed - 11);
    } else {
        if (type == 0) {
            // Hits during invulnerability are ignored; each accepted hit restarts 600 units of it.
            if (respawnTimer > 0) {
                return;
            }
            respawnTimer = 600;

            // Under rapidFire a hit costs one rapidCount instead of damage. When the count is
            // spent, rapidFire ends and the non-positive remainder is added to health.
            if (rapidFire) {
                if (--rapidCount <= 0) {
                    rapidFire = false;
                    health += rapidCount;
                }
            } else {
                health -= damage;
            }

            if (health > 0) {
                return;
            }

            // The player keeps health 1 but is marked dead in state 34 and loses a life;
            // resetLevel sets it alive again with 1800 of invulnerability.
            health = 1;
            alive = false;
            state = 34;
            frame = baseFrame + 28;
            stateTime = 0;
            velX = 0;
            velY = 0;
            lives--;

            if (Globals.soundEnabled) {
                Globals.stopSound();
                Globals.playSound(3, false);
            }
            return;
        }

        if (type != 7) {
            return;
        }

        // On level 5 a type 7 passes the damage to the boss while the boss is active.
        if (game.level == 5) {
            if (boss.active) {
                boss.takeDamage(damage);
            }
            return;
        }

        if (!active) {
            return;
        }
        // Elsewhere an active type 7 is not hurt; each hit drops pickup kind 3 at its position.
        pickupKind = 3;
    }

    spawnPickup(pickupKind, posX, posY);
}

/**
 * Moves a live shot along a straight line from its origin: startX + stateTime * goalX / distSq, so
 * goalX 90 over distSq 1080 puts it 45 pixels out at stateTime 540. It dies on leaving the view,
 * hitting an actor, meeting a flag 2 tile, or once stateTime passes distSq.
 */
private final void updateMotion(int dt) {

    if (!alive) return;

    stateTime += dt;


    posX = startX + (stateTime * goalX) / distSq;
    posY = startY + (stateTime * goalY) / distSq;

    updateVisibility();
    alive = onScreen;
    if (!onScreen) return;

    // Player shots (type 0) can hit any alive actor below type 8 except type 0, and enemy shots
    // only the player, since equal types and pairs of positive types are skipped. The hit box is
    // the target's current frame, centred on its x and rising from its feet, and the shot's health
    // is the damage.
    for (int i = actors.length - 1; i >= 0; i--) {
        Actor other = actors[i];
        if (other.type >= 8 || !other.alive) continue;
        if (type > 0 && other.type > 0) continue;
        if (type == other.type) continue;

        int halfW = game.spriteSets[other.type].frameWidth[other.frame] >> 1;

        if (posY < other.posY && posY > other.posY - game.spriteSets[other.type].frameHeight[other.frame] &&
            posX < other.posX + halfW && posX > other.posX - halfW) {

            other.takeDamage(health);
            alive = false;
            spawnEffect((short) 18, posX, posY);
            return;
        }
    }

    if (isBlocked(2, posX, posY)) {
        spawnEffect((short) 17, posX, posY);
        alive = false;
        return;
    }

    if (distSq < stateTime) {
        spawnEffect((short) 17, posX, posY);
        alive = false;

        // A level 13 boss shot splits where it ends, firing on along the same vector: first as
        // type 4 with its own kind, then, after switching itself to type 3 and kind 1, as a
        // three-way spread.
        if (type == 4 && game.level == 13) {
            fireBullets(posX, posY, posX + goalX, posY + goalY);
            type = 3;
            kind = 1;
            fireBullets(posX, posY, posX + goalX, posY + goalY);
        }
    }
}

    /**
     * Takes the next of the 8 effect slots, overwriting the oldest, and shows frameOffset at the
     * point for 300 units while updateAll counts it down. The index advances before use, so the
     * first effect after init lands in slot 1.
     */
    private static final void spawnEffect(short frameOffset, int px, int py) {
    Actor e = effects[effectIndex = ++effectIndex % effects.length];
    e.alive = true;
    e.onScreen = true;
    e.posX = px;
    e.posY = py;
    e.cellY = py / 26;
    e.cellX = px / 26;
    e.frame = frameOffset;
    e.stateTime = 300;
}

    /**
     * Order matters here. nearestByDir is cleared first, refilled as enemies run updateAi and read
     * by updateCamera below, and shots move before actors, so hits use last frame's actor
     * positions. Types below 8 other than the player run AI only while on screen or active, and
     * nearestByDir must exist, which resetLevel ensures.
     */
    public static final void updateAll(int dt) {
    // Clear the slot-based direction array
    int i = nearestByDir.length;
    while (--i >= 0) {
        nearestByDir[i] = null;
    }

    // Update shots
    i = shots.length;
    while (--i >= 0) {
        shots[i].updateMotion(dt);
    }

    // Update all actors
    for (i = 0; i < actors.length; i++) {
        Actor actor = actors[i];
        actor.updateVisibility();
        if (!actor.alive) continue;

        if (actor.type == 0) {
            actor.updatePlayer(dt);
        } else if (actor.type < 8 && (actor.onScreen || actor.active)) {
            actor.updateAi(dt);
        }
    }

    // Handle respawn timer
    if (respawnTimer > 0) {
        respawnTimer -= dt;
        // While invulnerable the player blinks, visible when the timer's low 8 bits are below 100:
        // hidden at 700 (700 & 255 = 188), shown at 610 (98).
        boolean visible = (respawnTimer <= 0) || ((respawnTimer & 255) < 100);
        player.onScreen = visible;
    }

    updateCamera();

    // Update map objects
    i = game.mapObjectCount;
    while (--i >= 0) {
        game.updateSpawner(dt, i);
    }

    // Update effects
    i = effects.length;
    while (--i >= 0) {
        Actor e = effects[i];
        e.stateTime -= dt;
        if (e.stateTime <= 0) {
            e.alive = false;
        }
    }

    // Level-specific
    if (game.level == 9) {
        // Level 9 drops the aim lock every frame, and updateCamera aims straight ahead there.
        target = null;
    }

    // Update bonus
    if (bossDefeated) {
        flashTimer -= dt;
        if (flashTimer < 0) {
            game.setState((byte) 6);
            bossDefeated = false;
        }
    }
}

    /**
     * Maps a vector to one of the eight dirDx and dirDy facings by comparing dy * 1000 / dx with
     * 414 and 2414. dx 10, dy 3 gives 300 and facing 1; dx 10, dy 10 gives 1000 and 5; dx 2, dy 10
     * gives 5000 and 2. A zero vector gives 0, and dy 0 gives 1 or 3 by the sign of dx.
     */
    public static final byte directionBetween(int dx, int dy) {
    if (dx == 0) {
        return (byte) ((dy > 0) ? 2 : 0);
    }

    int slope = dy * 1000 / dx;

    if (dy > 0) {
        if (dx > 0) {
            if (slope < 414) return 1;
            if (slope > 2414) return 2;
            return 5;
        } else {
            if (slope > -414) return 3;
            if (slope < -2414) return 2;
            return 6;
        }
    } else {
        if (dx > 0) {
            if (slope > -414) return 1;
            if (slope < -2414) return 0;
            return 4;
        } else {
            if (slope < 414) return 3;
            if (slope > 2414) return 0;
            return 7;
        }
    }
}

    /**
     * Player fire. Ammo for the current weapon sits in rounds. When a weapon other than 0 is
     * empty it drops to a lower one; weapon 0 refills. After every maxAmmo shots, firing is set,
     * which makes the next press a reload pause with a sound instead of a shot.
     */
    private void tryFire() {
    if (cooldown > 0) return;

    // Only the player runs this, so kind and player.kind are the same; rounds is reloaded from
    // ammo on every call.
    rounds = (byte) ammo[player.kind];
    int maxAmmo = ammoPerType[player.kind];

    // An empty weapon other than 0 steps down one kind, and again if that one is empty too,
    // spending 500 units without a shot; landing on weapon 0 refills it. Empty kind 2 with ammo[1]
    // at 0 ends on weapon 0 with 6 rounds.
    if (rounds <= 0 && player.kind != 0) {
        kind--;
        firing = false;

        if (ammo[kind] <= 0 && kind != 0) {
            kind--;
        }

        if (kind == 0) {
            ammo[kind] = ammoPerType[kind];
        }

        rounds = (byte) ammo[kind];
        cooldown = 500;
        updateHud();
        return;
    }

    // This call is the reload pause: weapon 0 refills to a full magazine, and the others keep
    // their count.
    if (firing) {
        firing = false;

        if (player.kind == 0) {
            ammo[player.kind] = ammoPerType[player.kind];
        }

        if (Globals.soundEnabled) {
            Globals.playSound(10, false);
        }
        return;
    }

    rounds--;

    // The flag is set whenever the count lands on a multiple of the magazine size: with 12 rounds
    // on weapon 0, both the sixth shot (6 left) and the twelfth (0 left) set it.
    if (rounds % maxAmmo == 0) {
        firing = true;
    }

    ammo[player.kind] = rounds;
    updateHud();

    byte aimDir = dir;
    // A locked target overrides the facing: the muzzle and firing frame use the eight-way
    // direction to it, also stored in lastDir.
    if (target != null) {
        aimDir = (byte) (lastDir = directionBetween(target.posX - posX, target.posY - posY));
    }

    int muzzleX = posX + spawnOffsetX[aimDir];
    int muzzleY = posY + spawnOffsetY[aimDir];

    fireBullets(muzzleX, muzzleY, targetX, targetY);

    frame = baseFrame + 4 + aimDir + (player.kind << 3);
    spawnEffect((short) 19, muzzleX, muzzleY);

    state = 1;
    // The player reloads in half the listed time, 350 for kind 0.
    cooldown = cooldownByType[kind] >> 1;
    stateTime = 0;
}

    /**
     * Reads key bits, moves the player with tile and actor collision, collects pickups, runs level
     * triggers and animates. Bits 16 and 32 request a shot and are cleared when read, so each
     * setting gives one attempt; bits 1 and 2 move along y, and 4 and 8 along x.
     */
    private void updatePlayer(int deltaTime) {

    if ((GameScene.keys & 16) != 0 || (GameScene.keys & 32) != 0) {
        GameScene.keys &= ~16;
        GameScene.keys &= ~32;
        tryFire();
    }

    int inputX = 0;
    int inputY = 0;

    if (GameScene.keys != 0) {

        if ((GameScene.keys & 1) != 0) {inputY = -10;} else if ((GameScene.keys & 2) != 0) { inputY = 10;}
        if ((GameScene.keys & 4) != 0) {inputX = 10;} else if ((GameScene.keys & 8) != 0) {inputX = -10;}
    }

    // The scaled input is shifted into the 1/1024-pixel units of fixedX.
    int[] movement = Globals.scaleVector(inputX, inputY, deltaTime * baseSpeed);
    velX = movement[0] >> 10;
    velY = movement[1] >> 10;

    int nextFixedX = fixedX + velX;
    int nextFixedY = fixedY + velY;

    int nextPosX = nextFixedX >> 10;
    int nextPosY = nextFixedY >> 10;

    // Facing is forced to 1 on level 9, otherwise follows a locked target, and otherwise follows
    // movement, with diagonals folded sideways: 4 and 5 to 1, 6 and 7 to 3.
    if (game.level == 9) {
        dir = 1;
    } else if (target != null) {
        dir = (byte) (directionBetween(target.posX - posX, target.posY - posY) & 3);
    } else if (velX != 0 || velY != 0) {

        byte moveDir = directionBetween(velX, velY);
        if (moveDir == 6) dir = 3;
        else if (moveDir == 4) dir = 1;
        else dir = (byte) (moveDir & 3);
    }

    // State 1 (firing) blocks movement.
    if (state != 1) {
        if (velX == 0 && velY == 0) {
            state = 0;
        } else if (game.isInside(nextPosX, nextPosY)) {

            int collision = checkCollision(nextPosX, nextPosY);

            if (collision == 0) {
                state = 2;
                fixedX = nextFixedX;
                fixedY = nextFixedY;

                // Check pickups
                for (int pi = pickups.length - 1; pi >= 0; pi--) {

                    pickups[pi].updateVisibility();

                    if (!pickups[pi].onScreen || !pickups[pi].alive) continue;

                    int dx = pickups[pi].posX - nextPosX;
                    int dy = pickups[pi].posY - nextPosY;

                    // A pickup within squared distance 200 (about 14 pixels) is collected, at most
                    // one per step.
                    if (dx * dx + dy * dy < 200) {
                        collectPickup(pi);
                        break;
                    }
                }

                cellX = nextPosX / 26;
                cellY = nextPosY / 26;

                // When a trigger fires the update stops here, and posX and posY are not refreshed
                // from the fixed-point values until the next frame.
                if (game.checkTriggers()) {
                    return;
                }

                // In level 9 the left bound follows the player
                if (game.level == 9 && velX > 0 && !boss.active) {
                    // The bound sits half a screen behind the player and only ever moves forward.
                    int borderX = nextPosX - (Globals.screenWidth >> 1);
                    if (borderX > game.minX) {
                        game.minX = borderX;
                    }
                }

            } else {

                // On a tile hit the player snaps flush to the 13-pixel grid. Moving right from
                // posX 30: (30 + 6) % 13 = 10, so fixedX becomes 30 - 1 + 3 = 32, putting the
                // right edge at 38, one short of the tile at 39. Level 9 skips the snap, and an
                // actor hit just stops.
                if (game.level != 9 && collision == 1) {

                    if (velX > 0) {
                        fixedX = (posX - 1 + (tileWidth - (posX + halfWidth) % tileWidth)) << 10;
                    } else if (velX < 0) {
                        fixedX = (posX - (posX - halfWidth) % tileWidth) << 10;
                    }

                    if (velY > 0) {
                        fixedY = (posY + (tileHeight - (posY % tileHeight) - 1)) << 10;
                    } else if (velY < 0) {
                        fixedY = (posY - (posY - halfHeight) % tileHeight) << 10;
                    }
                }

                state = 0;
            }
        }
    }

    posX = fixedX >> 10;
    posY = fixedY >> 10;

    cooldown -= deltaTime;
    stateTime += deltaTime;

    // The firing pose holds for 200 units, then the player goes idle.
    if (state == 1 && stateTime > 200) {
        state = 0;
        return;
    }

    // Walking animation restarts on a facing change, and idle shows the standing frame for the
    // facing.
    if (state == 2) {
        if (dir != prevDir) {
            prevDir = dir;
            stateTime = 0;
        }
        frame = baseFrame + game.spriteSets[0].getFrame(stateTime, baseDir + dir);
    } else if (state != 0) {
        return;
    } else {
        stateTime = 0;
        if (state == 1) {
            return;
        }

        frame = baseFrame + dir;
    }
}

    /**
     * On level 9 the aim point is the weapon range straight ahead, left or right by facing, at
     * muzzle height, with no easing. Elsewhere a target is kept while alive and within range + 5
     * of the muzzle on both axes, and otherwise replaced by the candidate in the player's facing.
     * A candidate also takes over if it is type 5 and the target is not, if it is type 4 or lower
     * and the target is type 6, or if it has the target's type and is closer.
     */
    private static void updateCamera() {
    int baseY;
    int offsetY;

    if (game.level == 9) {
        targetX = player.posX + (player.dir == 3 ? -1 : 1) * typeStats[player.kind][3];
        baseY = player.posY;
        offsetY = spawnOffsetY[player.dir];
    } else {
        if (target != null) {
            Actor candidate = findNearest(player.dir);
            int reach = typeStats[player.kind][3] + 5;

            if (!target.alive
                    || Math.abs(player.posX + spawnOffsetX[player.dir] - target.posX) > reach
                    || Math.abs(player.posY + spawnOffsetY[player.dir] - (target.posY - tileHeight)) > reach) {
                target = findNearest(player.dir);
            }

            if (target != null && candidate != null
                    && (candidate.type == 5 && target.type != 5
                        || candidate.type <= 4 && target.type == 6
                        || candidate.type == target.type && candidate.distSq < target.distSq)) {
                target = candidate;
            }
        } else {
            target = findNearest(player.dir);
        }

        // With a target the goal is one tile above its feet and the player turns toward it.
        // Without one the goal is the range straight out from the muzzle: facing 1 with range 90
        // gives posX + 13 + 90.
        if (target != null) {
            player.goalX = target.posX;
            player.goalY = target.posY - tileHeight;
            player.dir = (byte) (directionBetween(player.goalX - player.posX, player.goalY - player.posY) & 3);
        } else {
            int reach = typeStats[player.kind][3];
            player.goalX = player.posX + spawnOffsetX[player.dir] + reach * dirDx[player.dir] / 1000;
            player.goalY = player.posY + spawnOffsetY[player.dir] + reach * dirDy[player.dir] / 1000;
        }

        // Ease the aim point halfway toward the goal each update
        targetX += (player.goalX - targetX) >> 1;
        baseY = targetY;
        // targetY eases the same way through baseY and offsetY: a gap of 40 closes by 20 per call.
        offsetY = (player.goalY - targetY) >> 1;
    }

    targetY = baseY + offsetY;
}

    // 0 = free, 1 = blocked by a tile, 2 = blocked by another actor
    private static int checkCollision(int px, int py) {
    // Probes the left and right edges at the feet and halfHeight above. Only if all four are clear
    // does it test on-screen, alive actors from slot 1, whose boxes span halfWidth each side and
    // tileHeight above and below their feet.
    int right = px + halfWidth;
    int left = px - halfWidth;

    if (!isBlocked(1, left, py)
            && !isBlocked(1, right, py)
            && !isBlocked(1, left, py - halfHeight)
            && !isBlocked(1, right, py - halfHeight)) {

        int i = actors.length;
        while (--i >= 1) {
            Actor other = actors[i];

            if (!other.onScreen || !other.alive) {
                continue;
            }

            int otherLeft = other.posX - halfWidth;
            int otherRight = other.posX + halfWidth;

            if (py >= other.posY - tileHeight
                    && py <= other.posY + tileHeight
                    && ((right >= otherLeft && right <= otherRight)
                     || (left >= otherLeft && left <= otherRight))) {
                return 2;
            }
        }
        return 0;
    }
    return 1;
}

    /**
     * Launches one shot, or three for kind 1, with the shooter's type and kind. The aim vector is
     * scaled to the weapon's range, so a shot covers the full range however near the target is.
     * The shooter is put into its firing frame and state 1.
     */
    private final void fireBullets(int fromX, int fromY, int toX, int toY) {
    frame = baseFrame + lastDir + 8;
    state = 1;

    int rangeSq = typeStats[kind][1];
    int[] aim = Globals.scaleVector(toX - fromX, toY - fromY, Globals.isqrt(rangeSq));
    int aimX = aim[0] / 1024;
    int aimY = aim[1] / 1024;
    int sign = aimX >= 0 ? 1 : -1;

    // Kind 1 fires a three-way spread
    int count = kind == 1 ? 3 : 1;
    while (--count >= 0) {
        Actor shot = shots[shotIndex];
        // Slots are reused in order; a shot still in flight is overwritten when the ring wraps.
        shotIndex = shotIndex == shots.length - 1 ? 0 : shotIndex + 1;

        if (type == 0) {
            shot.frame = 21;
        } else if (kind == 3) {
            shot.frame = 25;
        } else {
            shot.frame = 20;
        }

        shot.alive = true;
        shot.stateTime = 0;
        shot.type = type;
        shot.kind = kind;
        shot.posX = fromX;
        shot.startX = fromX;
        shot.posY = fromY;
        shot.startY = fromY;

        // Enemy shots deal half damage and take 1.5 times as long over the same distance; the
        // level 13 boss's take three quarters of the base time.
        if (type != 0) {
            shot.health = (short) (typeStats[kind][0] >> 1);
            shot.distSq = typeStats[kind][2] + (typeStats[kind][2] >> 1);
            if (type == 4 && game.level == 13) {
                shot.distSq >>= 1;
            }
        } else {
            shot.distSq = typeStats[kind][2];
            shot.health = (short) typeStats[kind][0];
        }

        // Side shots bend the aim by a quarter of its length sideways and are rescaled to range:
        // aim (90, 0) gives (90, 22) and (90, -22) before rescaling.
        if (count > 0) {
            if (count > 1) {
                shot.goalX = aimX - (aimY * sign >> 2);
                shot.goalY = aimY + (Math.abs(aimX) >> 2);
            } else {
                shot.goalX = aimX + (aimY * sign >> 2);
                shot.goalY = aimY - (Math.abs(aimX) >> 2);
            }
            int[] spread = Globals.scaleVector(shot.goalX, shot.goalY, Globals.isqrt(rangeSq));
            shot.goalX = spread[0] / 1024;
            shot.goalY = spread[1] / 1024;
        } else {
            shot.goalX = aimX;
            shot.goalY = aimY;
        }
    }

    if (Globals.soundEnabled) {
        int sound = 4;
        switch (kind) {
            case 0:
                sound = 4;
                break;
            case 1:
                sound = 6;
                break;
            case 2:
                sound = 5;
                break;
            default:
                break;
        }
        Globals.playSound(sound, false);
    }
}

    /**
     * Puts every actor from slot 1 back at its start cell with a random facing, full health and
     * type-specific setup. Enemy types 1 to 3 get difficulty-based health plus a fixed burst size
     * and weapon kind, types 11 and up show baseFrame + type - 11, and type 7 goes through
     * respawn. Triggers of any type other than 1 are re-armed.
     */
    private static final void resetActors() {
    pickupIndex = 0;

    for (int i = 1; i < actors.length; i++) {
        Actor actor = actors[i];

        if (actor.type == 5 || actor.type == 6) {
            actor.maxHealth = 1;
            actor.health = actor.maxHealth;
            int drop = actor.speed - 11;
            // A broken type 5 or 6 that held drop 4, 5 or 6 loses it, so those pickups are given
            // once.
            if (!actor.alive && (drop == 5 || drop == 6 || drop == 4)) {
                actor.speed = 0;
            }
        }

        actor.alive = true;
        actor.charging = false;
        actor.active = false;
        actor.dir = (byte) Globals.random(8);
        actor.frame = actor.baseFrame + actor.dir;
        actor.cellX = actor.startCellX;
        actor.cellY = actor.startCellY;
        actor.posX = actor.cellX * 26 + 13;
        // Same placement as readState: 13 pixels in and 21 down within the 26-pixel cell.
        actor.posY = actor.cellY * 26 + 21;
        actor.startX = actor.posX;
        actor.startY = actor.posY;
        actor.fixedX = actor.posX << 10;
        actor.fixedY = actor.posY << 10;

        if (actor.type > 0 && actor.type < 4) {
            // For example type 3 at difficulty 2 gets 8.
            actor.maxHealth = healthByDifficulty[Globals.difficulty & 3][actor.type - 1];
        } else {
            actor.maxHealth = 1;
        }
        actor.health = actor.maxHealth;

        if (actor.type >= 11) {
            actor.frame = actor.sprite = (short) (actor.baseFrame + actor.type - 11);
        } else if (actor.type == 6) {
            actor.frame = actor.baseFrame + 23;
        } else if (actor.type == 5) {
            actor.frame = actor.baseFrame + 22;
        } else if (actor.type == 8) {
            actor.frame = actor.baseFrame + 16;
        } else if (actor.type == 9) {
            actor.frame = actor.baseFrame + 2;
        } else if (actor.type == 10) {
            actor.frame = actor.baseFrame + 2;
        } else if (actor.type == 1) {
            actor.rounds = 3;
            actor.kind = 0;
        } else if (actor.type == 2) {
            actor.rounds = 4;
            actor.kind = 3;
        } else if (actor.type == 3) {
            actor.rounds = 5;
            actor.kind = 2;
        } else if (actor.type == 7) {
            actor.respawn();
        }
    }

    for (int i = 0; i < game.triggered.length; i++) {
        if (game.triggerType[i] != 1) {
            game.triggered[i] = false;
        }
    }
}

    /**
     * Restarts the level at the spawn point. Respawn invulnerability is longer (1800 ms) after a
     * death. The boss is rebuilt from savedBoss, and on level 5 the minions fill the last actor
     * slots.
     */
    public static final void resetLevel() {
    bossDefeated = false;
    flashTimer = 0;
    resetActors();
    GameScene.finished = false;

    player.stateTime = 0;
    // The player's speed field carries its starting facing, and a negative value means facing 1.
    player.dir = (byte) ((player.speed < 0 ? 1 : player.speed) & 3);
    player.state = 0;
    player.posX = spawnX;
    player.posY = spawnY;
    player.cellX = spawnX / 26;
    player.cellY = spawnY / 26;
    player.fixedX = spawnX << 10;
    player.fixedY = spawnY << 10;
    // Only a restart after death grants 1800 units of invulnerability.
    if (!player.alive) {
        respawnTimer = 1800;
    }
    player.health = player.maxHealth;
    player.kind = 0;
    player.lastDir = player.dir;
    player.frame = player.baseFrame + player.dir;
    player.state = 0;
    player.alive = true;

    // Weapons 1 and 2 are emptied, and weapon 0 is refilled below.
    for (int i = 1; i < ammo.length; i++) {
        ammo[i] = 0;
    }

    for (int i = 0; i < game.mapObjectCount; i++) {
        if (game.objType[i] == 7) {
            game.objReady[i] = false;
        }
    }

    ammo[0] = ammoPerType[0];
    firing = false;
    rapidFire = false;
    rapidCount = 0;
    targetX = player.posX;
    targetY = player.posY + spawnOffsetY[player.dir];
    game.cameraSnap = true;
    target = null;
    // A new four-slot table, since releaseRefs may have dropped the old one.
    nearestByDir = null;
    nearestByDir = new Actor[4];

    if (boss != null && savedBoss != null) {
        // The boss restarts from savedBoss; on level 5 the new minions overwrite the last actor
        // slots, so updateAll runs them as type 7 actors.
        savedBoss.copyTo(boss);
        setupBoss(game.level);
        if (game.level == 5) {
            for (int i = 0; i < minions.length; i++) {
                actors[actors.length - minions.length + i] = minions[i];
            }
        }
    }

    game.setMapSize(game.level);
    updateHud();
    // fillPool rebuilds the dead pool from actors currently dead and on screen.
    fillPool();

    if (game.level == 1) {
        game.showHint = false;
    }

    // Dropped pickups from the previous attempt are removed.
    int i = pickups.length;
    while (--i >= 0) {
        pickups[i].alive = false;
    }

    Globals.stopSound();
}

    /**
     * Deals 3 damage to every on-screen, alive actor below type 7, the player included, within
     * radius on both axes (a square, not a circle). Charging blasts are skipped, so a blast never
     * re-triggers itself.
     */
    private static void damageAround(int px, int py, int radius) {
    int i = actors.length;
    while (--i >= 0) {
        Actor other = actors[i];
        if (other.onScreen
                && other.alive
                && other.type < 7
                && (other.type != 5 || !other.charging)
                && Math.abs(other.posX - px) <= radius
                && Math.abs(other.posY - py) <= radius) {
            other.takeDamage((short) 3);
        }
    }
}

    /**
     * Revives the next of 32 pickup slots, overwriting the oldest; pickupKind is both the sprite
     * that collectPickup switches on and the frame. A negative kind means no drop.
     */
    private static void spawnPickup(short pickupKind, int px, int py) {
    if (pickupKind < 0) {
        return;
    }

    pickups[pickupIndex].alive = true;
    pickups[pickupIndex].onScreen = true;
    pickups[pickupIndex].sprite = pickupKind;
    pickups[pickupIndex].posX = px;
    pickups[pickupIndex].posY = py;
    pickups[pickupIndex].cellX = px / 26;
    pickups[pickupIndex].cellY = py / 26;
    pickups[pickupIndex].frame = pickupKind;
    pickupIndex = ++pickupIndex % pickups.length;
}

    /**
     * 0 switches to weapon 2 and adds 10 rounds; 1 adds 8 to weapon 1, switching to it only when
     * weapon 2 is empty; 2 starts rapidFire with half the maximum health as its count, 4 for a
     * maximum of 8; 3 heals one point; 4 raises the maximum by 2 and heals fully; 5 gives 100
     * coins; 6 gives a life.
     */
    private static void collectPickup(int index) {
    Actor pickup = pickups[index];
    pickup.alive = false;

    switch (pickup.sprite) {
        case 0:
            firing = false;
            player.kind = 2;
            ammo[2] += ammoPerType[2] << 1;
            updateHud();
            game.showMessage(93);
            break;
        case 1:
            ammo[1] += ammoPerType[1] << 1;
            if (ammo[2] == 0) {
                firing = false;
                player.kind = 1;
                updateHud();
            }
            if (player.kind != 2) {
                game.showMessage(92);
            }
            break;
        case 2:
            rapidFire = true;
            rapidCount = player.maxHealth >> 1;
            break;
        case 3:
            if (player.health < player.maxHealth) {
                player.health++;
            }
            break;
        case 4:
            maxHealthLimit += 2;
            player.maxHealth = maxHealthLimit;
            // In replay mode the upgrade is not stored in Globals.healthUpgrades.
            if (!Globals.replayMode) {
                Globals.healthUpgrades++;
            }
            rapidCount++;
            player.health = player.maxHealth;
            break;
        case 5:
            GameScene.coins += 100;
            // Coins always rise; score and the save flag change only outside replay mode.
            if (!Globals.replayMode) {
                Globals.score += 100;
                Globals.saveNeeded = true;
            }
            updateHud();
            awardBonus();
            break;
        case 6:
            lives++;
            updateHud();
            game.showMessage(2);
            break;
        default:
            break;
    }

    if (Globals.soundEnabled) {
        Globals.playSound(8, false);
    }
}

    private static void awardBonus() {
    if (Globals.replayMode) {
        return;
    }

    // Each 5000 of score past the threshold earns one extra life.
    if (Globals.score >= GameScene.nextLifeScore) {
        // Only one threshold is passed per call, so a score jump past several still gives one
        // life.
        GameScene.nextLifeScore += 5000;
        game.showMessage(2);
        lives++;
        Globals.playSound(8, false);
    }
}

    /**
     * Rebuilds the three HUD strings through the shared textBuffer: lives, spare magazines, and
     * score or, in replay mode, coins. player and ammo must be set.
     */
    private static void updateHud() {

    if (game == null) return;

    // ---------------- Lives ----------------
    game.textBuffer.delete(0, game.textBuffer.length());
    game.hudText[0] = game.textBuffer.append("x").append(lives).toString();

    // ---------------- Ammo ----------------
    game.textBuffer.delete(0, game.textBuffer.length());

    // Counts full magazines after the current one: with 6-round magazines, 7 to 12 rounds show x1,
    // 13 shows x2, and 6 or fewer show nothing.
    int remaining = ammo[player.kind] - 1;
    int usableCount = 0;

    while ((remaining -= ammoPerType[player.kind]) >= 0) {
        usableCount++;
    }

    if (remaining == 0) {
        usableCount--;
    }

    if (usableCount > 0) {
        game.hudText[1] = game.textBuffer.append("x").append(usableCount).toString();
    } else {
        game.hudText[1] = "";
    }

    // ---------------- Coins ----------------
    game.textBuffer.delete(0, game.textBuffer.length());

    int coinValue = Globals.replayMode ? GameScene.coins : Globals.score;

    game.hudText[2] = game.textBuffer.append("$").append(coinValue).toString();
}

    /**
     * resetLevel uses this to restore the boss. out.frame becomes this actor's frame plus its
     * baseFrame, and out keeps its own baseFrame, baseDir, fixed-point position, cooldown, rounds
     * and lastDir.
     */
    public final void copyTo(Actor out) {
    out.sprite = sprite;
    out.type = type;
    out.posX = posX;
    out.posY = posY;
    out.dir = dir;
    out.state = state;
    out.alive = alive;
    out.active = active;
    out.stateTime = stateTime;
    out.health = health;
    out.maxHealth = maxHealth;
    out.kind = kind;
    out.onScreen = onScreen;
    out.startX = startX;
    out.startY = startY;
    out.goalX = goalX;
    out.goalY = goalY;
    out.frame = baseFrame + frame;
    out.speed = speed;
    out.prevDir = prevDir;
    out.cellX = cellX;
    out.cellY = cellY;
} 
  
    /**
     * Empties the ring of killed enemies; poolSize must stay a power of two, because pushDead
     * wraps the head with a mask.
     */
    private static void initPool() {
    deadPool = new Actor[poolSize];
    deadPoolCount = 0;
    deadPoolHead = 0;
}

    /**
     * Stores an actor below type 5 at the head and advances it with & 15; after 16 entries the
     * oldest is overwritten and the count stays at 16.
     */
    private static void pushDead(Actor enemy) {
    if (enemy.type >= 5) {
        return;
    }

    deadPool[deadPoolHead] = enemy;
    deadPoolHead = (deadPoolHead + 1) & (poolSize - 1);

    if (deadPoolCount < poolSize) {
        deadPoolCount++;
    }
}
  
    /**
     * Resets the ring and pushes each actor that is dead but on screen, in array order.
     */
    private static void fillPool() {
    deadPoolHead = 0;
    deadPoolCount = 0;

    for (int i = 0; i < actors.length; i++) {
        if (!actors[i].alive && actors[i].onScreen) {
            pushDead(actors[i]);
        }
    }
}
}
