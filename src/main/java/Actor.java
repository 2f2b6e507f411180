import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The things of a level: the player, the companion, enemies, pickups, platforms and the rest,
 * each made from one object record. Positions, speeds and the camera are fixed
 * point; pos is the top centre of an actor and bounds its box around pos. Speeds are in pixels a
 * second and move by GameScreen.frameStep a frame.
 */
final class Actor {

    static Actor player;
    static Actor companion;
    // the level's live stats: [1] lives, [2] score, [3] coins in this level, [4] stones left
    static int[] stats = new int[5];
    static boolean bonusCollected;
    static int bonusCount;
    // enemies beaten; each counts 50 on the results' score row
    static int enemiesBeaten;
    static int cameraX;
    static int cameraY;
    // the back layer drawn into an image, which is redrawn only when the layer has moved
    static Image background;
    static byte[] collisionMap;
    // every actor of the level made from a record, except the player
    static Actor[] actors;
    // the actors near the view, the only ones updated and drawn this frame
    static Actor[] activeActors;
    // what the player picks up or reaches by touching it
    static Actor[] triggers;
    // moving platforms
    static Actor[] platforms;
    // thrown stones
    static Actor[] projectiles;
    // hit effects still showing
    static Actor[] effects;
    static Actor[] enemies;
    static int actorCount;
    static int triggerCount;
    // effects made this level; the next one takes the oldest slot
    static int effectCount;
    // status bar parts (GameScreen.hudDirty bits) that this frame's update changed
    static int hudChanges;
    // 1: the player blinks out this frame (safe after a hit)
    static int drawFlags;

    // collision bytes of the level's collision map (BuildLevels writes them)
    static final int SOLID = 1;
    static final int PLATFORM = 2;
    static final int LADDER = 3;
    static final int HAZARD = 4;

    // flags: 2048 climbing (GameScreen switches the touch layout on it), 1 a companion
    // following its target, 4 standing on something
    static final int CLIMBING = 2048;
    static final int FOLLOWING = 1;
    static final int ON_GROUND = 4;

    // moveState while the player walks on the ground; GameScreen's drag-to-turn needs it
    static final int WALKING = 131072;

    // pixels a second (and a second squared for gravity), fixed point
    private static final int WALK = 64 << 8;
    private static final int JUMP = 240 << 8;
    private static final int GRAVITY = 448 << 8;
    private static final int MAX_FALL = 192 << 8;
    private static final int CLIMB = 48 << 8;
    private static final int THROW_SPEED = 128 << 8;
    private static final int CRAWL = 24 << 8;
    private static final int LIFT = 32 << 8;

    // hearts at the start of a life, and at most
    private static final int HEARTS = 3;
    private static final int MAX_HEARTS = 5;
    private static final int STONES = 10;

    // 1: the player died, 2: the player reached the exit; acted on when the closing
    // transition has ended, which GameScreen shows by calling updateAll again
    private static int ending;
    private static boolean opened;
    private static int platformCount;
    private static int enemyCount;
    private static int activeCount;
    private static int backX;
    private static int backY;
    private static int[] lastKeys = new int[20];

    int posX;
    int posY;
    int[] bounds = new int[4];
    short[] definition;
    int id;
    int target;
    int health;
    int moveState;

    private int type;
    private int sheet;
    private int anim;
    private int step;
    private int stepTime;
    // 0 right, 1 left; sheets keep each facing's animation right after the other
    private int facing;
    private int velX;
    private int velY;
    // the sideways speed a jump with 1 or 3 keeps until it lands
    private int jumpX;
    private int flags;
    // the path point a mover heads for, and the frames it still waits where it is
    private int pathPoint;
    private int wait;
    private Actor riding;
    private int lastFeet;
    private boolean dead;

    private Actor(short[] def) {
        definition = def;
        type = def[0];
        id = def[1];
        sheet = spriteIndexOf(def);
        posX = GameScreen.toFixed(def[2]);
        posY = GameScreen.toFixed(def[3]);
        setBounds(def[4], def[5]);
        if ((type == 18) || (type == 64)) {
            // a mover starts at its first point (computeBounds moved fields 2, 3 to the path box)
            short[] point = findDef(def[type == 18 ? 9 : 8]);
            posX = GameScreen.toFixed(point[2]);
            posY = GameScreen.toFixed(point[3]);
            pathPoint = point[6];
        }
        // the animation each type shows first, in its sheet
        switch (type) {
            case 1:
                health = HEARTS;
                break;
            case 2:
                facing = 1;
                velX = -CRAWL;
                anim = 1;
                break;
            case 3:
                anim = 1;
                break;
            case 5:
            case 7:
            case 64:
                anim = 2;
                break;
            case 8:
            case 9:
                anim = 3;
                break;
            case 10:
            case 202:
                anim = 7;
                break;
            case 200:
                anim = 4;
                setBounds(6, 6);
                break;
            default:
                break;
        }
    }

    private void setBounds(int w, int h) {
        bounds[0] = GameScreen.toFixed(-(w >> 1));
        bounds[2] = GameScreen.toFixed(w - (w >> 1));
        bounds[3] = GameScreen.toFixed(h);
    }

    /**
     * Load step 3, the records read: fresh lists and stats for the level. The player and the rest
     * are made later, by restoreCheckpoint and initLevel.
     */
    static void setupLevel() {
        int count = GameScreen.spriteCount;
        collisionMap = GameScreen.collisionMap;
        actors = new Actor[count];
        activeActors = new Actor[count];
        triggers = new Actor[count];
        platforms = new Actor[count];
        enemies = new Actor[count];
        projectiles = new Actor[3];
        effects = new Actor[4];
        actorCount = 0;
        triggerCount = 0;
        platformCount = 0;
        enemyCount = 0;
        activeCount = 0;
        player = null;
        companion = null;
        stats[1] = GameScreen.playerStats[1];
        stats[2] = 0;
        stats[3] = 0;
        stats[4] = STONES;
        bonusCollected = false;
        bonusCount = 0;
        enemiesBeaten = 0;
        ending = 0;
        opened = false;
        for (int i = 0; i < Timers.left.length; i++) {
            Timers.left[i] = 0;
        }
    }

    /**
     * Load step 10, after restoreCheckpoint: makes every record's actor that the restore did not
     * make (the player at its start unless restored), then opens the level with an iris.
     */
    static void initLevel(boolean restored) {
        int base = GameScreen.level * GameScreen.levelStride;
        for (int s = 0; s < GameScreen.spriteCount; s++) {
            short[] def = GameScreen.spriteTable[s];
            int t = def[0];
            if (t == 1) {
                if ((player == null) || (!restored)) {
                    player = spawn(def[1], true);
                }
            } else if ((t <= 10) || (t == 18) || (t == 64)) {
                // a gem whose id is in the level's record was collected on an earlier visit
                boolean taken = false;
                for (int j = GameScreen.levelData[base]; (t == 3) && (j < GameScreen.recordLimit); j++) {
                    taken |= GameScreen.levelData[base + (j << 1) + 1] == def[1];
                }
                if (!taken) {
                    spawn(def[1], true);
                }
            }
        }
        snapCamera(player, true);
        collect();
        GameScreen.startTransition(1, 1);
    }

    static void updateAll() {
        if (ending != 0) {
            end();
            return;
        }
        if (!opened) {
            // the opening iris drew over the status bar
            opened = true;
            hudChanges |= 15;
        }
        collect();
        // while the story panels show, the world waits and nothing touches the player
        for (int i = 0; (i < activeCount) && (!GameScreen.showingDialog); i++) {
            Actor a = activeActors[i];
            if (a.type == 18) {
                a.followPath(LIFT);
            } else if (a.type == 64) {
                a.followPath(CRAWL);
            } else if (a.type == 2) {
                a.crawl();
            }
        }
        player.updatePlayer(!GameScreen.showingDialog);
        if ((companion != null) && (companion.hasFlag(FOLLOWING)) && (companion.target == player.id)) {
            // the friend flies a little behind the player's back
            companion.facing = player.facing;
            companion.anim = 7 + player.facing;
            companion.posX += (player.posX + GameScreen.toFixed(player.facing == 0 ? -20 : 20) - companion.posX) >> 2;
            companion.posY += (player.posY - GameScreen.toFixed(6) - companion.posY) >> 2;
            companion.animate();
        }
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i] != null) {
                projectiles[i].fly();
            }
        }
        for (int i = 0; i < effects.length; i++) {
            Actor e = effects[i];
            if ((e != null) && (++e.step >= GameScreen.sprites[13].animLength(3))) {
                effects[i] = null;
            }
        }
        if (!GameScreen.showingDialog) {
            player.touch();
        }
        for (int i = 0; i < activeCount; i++) {
            if (activeActors[i] != companion) {
                activeActors[i].animate();
            }
        }
        snapCamera(player, false);

        System.arraycopy(GameScreen.keyStates, 0, lastKeys, 0, lastKeys.length);
        if (Timers.left[Timers.POPUP] > 0) {
            // the whole bar under the popups, so none is left over it once they end
            hudChanges |= 15;
        }
        GameScreen.hudDirty |= hudChanges;
        if ((Timers.left[Timers.SAFE] > 0) && ((GameScreen.frames & 2) != 0)) {
            drawFlags |= 1;
        }
    }

    // the actors within a margin of the view; the ones far away wait where they are
    private static void collect() {
        int margin = GameScreen.toFixed(64);
        activeCount = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if ((!a.dead) && (a.posX + a.bounds[2] > cameraX - margin) && (a.posX + a.bounds[0] < cameraX + GameScreen.toFixed(Screen.width) + margin)
                    && (a.posY + a.bounds[3] > cameraY - margin) && (a.posY < cameraY + GameScreen.toFixed(288) + margin)) {
                activeActors[activeCount++] = a;
            }
        }
    }

    private static int move(int speed) {
        return GameScreen.fixedMul(speed, GameScreen.frameStep);
    }

    // a key held now, or pressed and released since the last frame
    private static boolean held(int key) {
        int k = GameScreen.keyStates[key];
        return (k > 0) || ((k < 0) && (lastKeys[key] == 0));
    }

    private static boolean pressed(int key) {
        int k = GameScreen.keyStates[key];
        return ((k > 0) && (lastKeys[key] <= 0)) || ((k < 0) && (lastKeys[key] == 0));
    }

    /** The collision byte at pixel x, y: the map's sides are walls, above and below is open. */
    private static int tileAt(int x, int y) {
        if ((x < 0) || (x >= GameScreen.mapColumns << 4)) {
            return SOLID;
        }
        if ((y < 0) || (y >= GameScreen.mapRows << 4)) {
            return 0;
        }
        return collisionMap[(y >> 4) * GameScreen.mapColumns + (x >> 4)];
    }

    // a wall at column x anywhere along the player's height
    private static boolean blocked(int x, int y) {
        return (tileAt(x, y) == SOLID) || (tileAt(x, y + 13) == SOLID) || (tileAt(x, y + 27) == SOLID);
    }

    // Whether feet whose lowest pixel is at x, y, and which were at oldBottom before the move,
    // stand on that tile: ground always; platforms and the top of a ladder only from above.
    private boolean standsOn(int x, int y, int oldBottom) {
        int t = tileAt(x, y);
        if (t == SOLID) {
            return true;
        }
        if ((t == PLATFORM) || ((t == LADDER) && (tileAt(x, y - 16) != LADDER))) {
            return oldBottom <= (y & ~15);
        }
        return false;
    }

    private void updatePlayer(boolean input) {
        int lastY = posY;
        int x = GameScreen.toPixels(posX);
        int y = GameScreen.toPixels(posY);
        boolean onGround = hasFlag(ON_GROUND);
        boolean up = input && held(1);
        boolean down = input && held(2);
        if (riding != null) {
            posX += riding.velX;
            posY += riding.velY;
        }

        if ((!hasFlag(CLIMBING)) && ((up && (tileAt(x, y + 14) == LADDER)) || (down && onGround && (tileAt(x, y + 28) == LADDER)))) {
            // onto the ladder, centred on its column
            flags |= CLIMBING;
            posX = GameScreen.toFixed((x & ~15) + 8);
            riding = null;
        }
        if (hasFlag(CLIMBING)) {
            velX = 0;
            velY = up ? -CLIMB : down ? CLIMB : 0;
            if (input && (pressed(13) || pressed(15))) {
                // 7 and 9 step off the ladder to the left or right with a small hop
                flags &= ~CLIMBING;
                facing = pressed(13) ? 1 : 0;
                jumpX = facing == 1 ? -WALK : WALK;
                velY = -JUMP >> 1;
            }
        } else {
            velX = 0;
            if (input && held(3)) {
                velX = -WALK;
                facing = 1;
            } else if (input && held(4)) {
                velX = WALK;
                facing = 0;
            }
            if (onGround) {
                jumpX = 0;
                if (input && (pressed(1) || pressed(7) || pressed(9))) {
                    velY = -JUMP;
                    jumpX = pressed(7) ? -WALK : pressed(9) ? WALK : 0;
                }
            }
            if (velX == 0) {
                velX = jumpX;
            }
            if (input && pressed(5)) {
                throwStone();
            }
        }

        // across, stopped by walls
        int nx = posX + move(velX);
        x = GameScreen.toPixels(nx);
        y = GameScreen.toPixels(posY);
        if ((velX > 0) && (blocked(x + 5, y))) {
            nx = GameScreen.toFixed(((x + 5) & ~15) - 6);
        } else if ((velX < 0) && (blocked(x - 6, y))) {
            nx = GameScreen.toFixed(((x - 6) & ~15) + 22);
        }
        posX = nx;
        x = GameScreen.toPixels(posX);

        // then up or down; the feet before this frame, as a rider's were before its platform moved
        int oldBottom = GameScreen.toPixels(lastY) + 28;
        flags &= ~ON_GROUND;
        riding = null;
        if (hasFlag(CLIMBING)) {
            int ny = posY + move(velY);
            y = GameScreen.toPixels(ny);
            if ((velY < 0) && (tileAt(x, y + 27) != LADDER)) {
                // above the ladder's top: stand on it
                ny = GameScreen.toFixed(((y + 27) & ~15) + 16 - 28);
                flags = flags & ~CLIMBING | ON_GROUND;
            } else if ((velY > 0) && (tileAt(x, y + 27) == SOLID)) {
                ny = GameScreen.toFixed(((y + 27) & ~15) - 28);
                flags = flags & ~CLIMBING | ON_GROUND;
            } else if ((tileAt(x, y + 27) != LADDER) && (tileAt(x, y) != LADDER)) {
                flags &= ~CLIMBING;
            }
            posY = ny;
        } else {
            velY = Math.min(velY + move(GRAVITY), MAX_FALL);
            int ny = posY + move(velY);
            y = GameScreen.toPixels(ny);
            if (velY > 0) {
                if (standsOn(x - 6, y + 27, oldBottom) || standsOn(x + 5, y + 27, oldBottom)) {
                    ny = GameScreen.toFixed(((y + 27) & ~15) - 28);
                    velY = 0;
                    flags |= ON_GROUND;
                }
                for (int i = 0; i < platformCount; i++) {
                    Actor o = platforms[i];
                    // a platform rising into falling feet still catches them
                    int top = GameScreen.toPixels(o.posY);
                    if ((oldBottom <= top - GameScreen.toPixels(o.velY)) && (y + 28 >= top) && (overlapsX(o))) {
                        ny = GameScreen.toFixed(top - 28);
                        velY = 0;
                        flags |= ON_GROUND;
                        riding = o;
                    }
                }
            } else if ((velY < 0) && ((tileAt(x - 6, y) == SOLID) || (tileAt(x + 5, y) == SOLID))) {
                ny = GameScreen.toFixed((y & ~15) + 16);
                velY = 0;
            }
            posY = ny;
        }
        y = GameScreen.toPixels(posY);

        moveState = (hasFlag(ON_GROUND) && (velX != 0)) ? WALKING : 0;
        if (hasFlag(CLIMBING)) {
            setAnimation(6, 0);
            if (velY == 0) {
                stepTime = 0;
            }
        } else {
            setAnimation(hasFlag(ON_GROUND) ? (velX != 0 ? 2 : 0) : 4, 2);
        }
        animate();

        if (y >= GameScreen.mapRows << 4) {
            die();
        } else if ((tileAt(x - 6, y + 27) == HAZARD) || (tileAt(x + 5, y + 27) == HAZARD) || (tileAt(x, y + 8) == HAZARD)) {
            hurt();
        }
        // the stomp test in touch needs where the feet were before this move
        lastFeet = GameScreen.toPixels(lastY) + 28;
    }

    private boolean overlapsX(Actor o) {
        return (posX + bounds[0] < o.posX + o.bounds[2]) && (o.posX + o.bounds[0] < posX + bounds[2]);
    }

    private boolean overlaps(Actor o) {
        return overlapsX(o) && (posY + bounds[1] < o.posY + o.bounds[3]) && (o.posY + o.bounds[1] < posY + bounds[3]);
    }

    private void throwStone() {
        for (int i = 0; i < projectiles.length; i++) {
            if ((projectiles[i] == null) && (stats[4] > 0) && (Timers.left[Timers.THROW] == 0)) {
                // GameScreen adds the records of types 200, 201 and 202 with ids 8192, 8193, 8194
                Actor stone = new Actor(findDef(8192));
                stone.posX = posX;
                stone.posY = posY + GameScreen.toFixed(8);
                stone.velX = facing == 0 ? THROW_SPEED : -THROW_SPEED;
                stone.velY = -THROW_SPEED >> 2;
                stone.health = 12;
                projectiles[i] = stone;
                stats[4]--;
                Timers.start(Timers.THROW, 4);
                break;
            }
        }
        // the popup shows the stones left, a red 0 when there are none
        GameScreen.showPopup(4);
        Timers.start(Timers.POPUP, 50);
    }

    // a stone: flies in an arc for a while, stops at walls, beats the first enemy it meets
    private void fly() {
        velY = Math.min(velY + move(GRAVITY >> 1), MAX_FALL);
        posX += move(velX);
        posY += move(velY);
        if ((--health <= 0) || (tileAt(GameScreen.toPixels(posX), GameScreen.toPixels(posY) + 3) == SOLID)) {
            dead = true;
        }
        for (int i = 0; (i < enemyCount) && (!dead); i++) {
            if ((!enemies[i].dead) && (overlaps(enemies[i]))) {
                enemies[i].beaten();
                dead = true;
            }
        }
        for (int i = 0; i < projectiles.length; i++) {
            if ((projectiles[i] == this) && (dead)) {
                projectiles[i] = null;
            }
        }
    }

    private void beaten() {
        dead = true;
        enemiesBeaten += 1;
        Actor effect = new Actor(findDef(8193));
        effect.posX = posX;
        effect.posY = posY + (bounds[3] >> 1);
        effects[effectCount++ % effects.length] = effect;
    }

    // a walking enemy turns at walls and where the ground ends
    private void crawl() {
        int x = GameScreen.toPixels(posX);
        int y = GameScreen.toPixels(posY);
        int front = velX > 0 ? x + 8 : x - 8;
        int below = tileAt(front, y + 15);
        if ((tileAt(front, y + 7) == SOLID) || ((below != SOLID) && (below != PLATFORM))) {
            velX = -velX;
            facing ^= 1;
            setAnimation(0, 2);
        }
        posX += move(velX);
    }

    // Heads for the current path point and on to the next one; velX, velY keep this frame's
    // move, which a platform passes on to the player riding it.
    private void followPath(int speed) {
        velX = 0;
        velY = 0;
        if (wait > 0) {
            wait--;
            return;
        }
        short[] point = findDef(pathPoint);
        int dx = GameScreen.toFixed(point[2]) - posX;
        int dy = GameScreen.toFixed(point[3]) - posY;
        int distance = Math.abs(dx) + Math.abs(dy);
        int stride = move(speed);
        if (distance <= stride) {
            // a short stop at each point, time enough to step onto a platform there
            pathPoint = point[6];
            wait = 12;
        } else {
            dx = dx * stride / distance;
            dy = dy * stride / distance;
        }
        posX += dx;
        posY += dy;
        velX = dx;
        velY = dy;
    }

    private void touch() {
        for (int i = 0; i < enemyCount; i++) {
            Actor e = enemies[i];
            if ((!e.dead) && (overlaps(e))) {
                // falling onto an enemy from above beats it and bounces; else it hurts
                if ((velY > 0) && (lastFeet <= GameScreen.toPixels(e.posY) + 6)) {
                    e.beaten();
                    velY = -JUMP >> 1;
                } else {
                    hurt();
                }
            }
        }
        for (int i = 0; i < triggerCount; i++) {
            Actor a = triggers[i];
            if ((a.dead) || (a == companion) || (!overlaps(a))) {
                continue;
            }
            switch (a.type) {
                case 3: {
                    // slot 0 of the level's record counts down; the gem's id goes into the pair
                    // at the new slot 0, which saveProgress writes and initLevel skips
                    int base = GameScreen.level * GameScreen.levelStride;
                    int slot = --GameScreen.levelData[base];
                    GameScreen.levelData[base + (slot << 1) + 1] = (short) a.id;
                    GameScreen.levelData[base + (slot << 1) + 2] = 1;
                    a.dead = true;
                    break;
                }
                case 4:
                    stats[2] += 1;
                    stats[3] += 1;
                    GameScreen.showPopup(2);
                    Timers.start(Timers.POPUP, 50);
                    hudChanges |= 1;
                    a.dead = true;
                    break;
                case 5:
                    bonusCollected = true;
                    bonusCount = 1;
                    a.dead = true;
                    break;
                case 6:
                    if (a.target == 0) {
                        // target 1 marks a reached checkpoint; saveCheckpoint keeps it
                        a.target = 1;
                        GameScreen.saveCheckpoint(a.id);
                        GameScreen.showPopup(3);
                        Timers.start(Timers.POPUP, 26);
                    }
                    break;
                case 7:
                    if (ending == 0) {
                        ending = 2;
                        GameScreen.startTransition(2, 0);
                    }
                    break;
                case 9:
                    health = Math.min(health + 1, MAX_HEARTS);
                    hudChanges |= 2;
                    a.dead = true;
                    break;
                case 10:
                    a.target = id;
                    a.activate();
                    break;
                default:
                    break;
            }
        }
    }

    private void hurt() {
        if ((Timers.left[Timers.SAFE] == 0) && (ending == 0)) {
            health -= 1;
            hudChanges |= 2;
            GameScreen.showPopup(6);
            Timers.start(Timers.SAFE, 24);
            Timers.start(Timers.POPUP, 26);
            if (health <= 0) {
                die();
            }
        }
    }

    private static void die() {
        if (ending == 0) {
            ending = 1;
            GameScreen.startTransition(2, 1);
        }
    }

    // the closing transition has ended: on to the death, the results or the ending
    private static void end() {
        if (ending == 1) {
            stats[1] -= 1;
            GameScreen.playerStats[1] = (byte) stats[1];
            GameScreen.gameOverTime = GameScreen.gameTime;
            GameScreen.state = 16;
        } else if (GameScreen.level == 9) {
            GameScreen.completeLevel();
        } else {
            GameScreen.pendingAction = 17;
            GameScreen.loadingStep = -10;
            GameScreen.state = 14;
        }
        ending = 0;
    }

    /** Draws the tile layers from layer on: the back one (0) at half the camera's speed. */
    static void paintWorld(int layer) {
        Graphics g = GameScreen.canvasGraphics;
        int x = GameScreen.toPixels(cameraX);
        int y = GameScreen.toPixels(cameraY);
        for (int i = layer; i < 2; i++) {
            Engine.setLayerPosition(i, x, y);
        }
        if (layer == 0) {
            // the back layer moves one pixel for every two of the camera's, so its image is
            // kept until it has moved
            if ((background == null) || (backX != x >> 1) || (backY != y >> 1)) {
                if (background == null) {
                    background = Image.createImage(Screen.width, 288);
                }
                Engine.paintLayer(0, background.getGraphics());
                backX = x >> 1;
                backY = y >> 1;
            }
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        Engine.paintLayer(1, g);
    }

    /**
     * Draws the actors in view whose depth is from..to: -1 the things behind (ladders,
     * checkpoints, exits, platforms), 0 the rest; with depth 0 come the stones, the companion, the
     * player and the hit effects on top.
     */
    static void paintActors(int from, int to) {
        Graphics g = GameScreen.canvasGraphics;
        for (int d = from; d <= to; d++) {
            for (int i = 0; i < activeCount; i++) {
                Actor a = activeActors[i];
                int depth = (a.type >= 6) && (a.type <= 8) || (a.type == 18) ? -1 : 0;
                if ((!a.dead) && (a != companion) && (depth == d)) {
                    a.paint(g);
                }
            }
        }
        if ((from <= 0) && (to >= 0)) {
            for (int i = 0; i < projectiles.length; i++) {
                if (projectiles[i] != null) {
                    projectiles[i].paint(g);
                }
            }
            if (companion != null) {
                companion.paint(g);
            }
            if ((drawFlags & 1) == 0) {
                player.paint(g);
            }
            for (int i = 0; i < effects.length; i++) {
                Actor e = effects[i];
                if (e != null) {
                    GameScreen.drawEffect(0, 0, e.step, e.posX, e.posY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    private void paint(Graphics g) {
        Sprite s = GameScreen.sprites[sheet];
        if (s == null) {
            return;
        }
        int x = GameScreen.toPixels(posX + bounds[0] - cameraX);
        int y = GameScreen.toPixels(posY - cameraY);
        if (sheet == 6) {
            // enemies wear their world's colours (palettes from /13)
            s.setPalette(GameScreen.world);
        }
        if (type == 6) {
            // a checkpoint shows whether it was reached, also when restoreCheckpoint remade it
            anim = target;
        }
        if (type == 8) {
            // a ladder repeats its one-tile frame down its height
            for (int dy = 0; dy < definition[5]; dy += 16) {
                s.paintAnim(g, anim, 0, x, y + dy, 0);
            }
            return;
        }
        s.paintAnim(g, anim, step, x, y, 0);
    }

    private void animate() {
        Sprite s = GameScreen.sprites[sheet];
        if ((s != null) && (++stepTime >= s.frameDuration(anim, step))) {
            stepTime = 0;
            step = (step + 1) % s.animLength(anim);
        }
    }

    /**
     * Moves the camera towards actor (at once with now), keeping the map filling the view.
     */
    static void snapCamera(Actor actor, boolean now) {
        int x = actor.posX - GameScreen.toFixed(Screen.centerX);
        int y = actor.posY + GameScreen.toFixed(14 - 144);
        x = Math.max(0, Math.min(x, GameScreen.toFixed((GameScreen.mapColumns << 4) - Screen.width)));
        y = Math.max(0, Math.min(y, GameScreen.toFixed((GameScreen.mapRows << 4) - 288)));
        if (now) {
            cameraX = x;
            cameraY = y;
        } else {
            cameraX += (x - cameraX) >> 1;
            cameraY += (y - cameraY) >> 1;
        }
    }

    /**
     * The actor made from record id, made now if create is set and there is none; the player is
     * made but not listed, GameScreen keeps it in Actor.player.
     */
    static Actor spawn(int id, boolean create) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].id == id) {
                return actors[i];
            }
        }
        short[] def = findDef(id);
        if ((!create) || (def == null)) {
            return null;
        }
        Actor a = new Actor(def);
        if (a.type != 1) {
            actors[actorCount++] = a;
            if ((a.type == 2) || (a.type == 64)) {
                enemies[enemyCount++] = a;
            } else if (a.type == 18) {
                platforms[platformCount++] = a;
            } else if (a.type != 8) {
                triggers[triggerCount++] = a;
            }
        }
        return a;
    }

    static short[] findDef(int id) {
        return (short[]) GameScreen.spriteCache.get(new Integer(id));
    }

    /** A companion with no record of its own (type 202), following the player. */
    static Actor createCompanion() {
        Actor a = new Actor(findDef(8194));
        a.target = player.id;
        a.activate();
        return a;
    }

    /** The /16 sheet that draws a record's actor. */
    static int spriteIndexOf(short[] def) {
        switch (def[0]) {
            case 2:
            case 64:
                return 6;
            case 3:
            case 4:
            case 5:
            case 9:
            case 200:
                return 0;
            case 6:
            case 7:
            case 8:
                return 2;
            case 18:
                return 12;
            case 201:
                return 13;
            default:
                // the player, the friend and path points (not drawn): sheet 1 is always loaded
                return 1;
        }
    }

    static long spriteMask(int sheet) {
        return 1L << sheet;
    }

    static void unloadGraphics() {
        background = null;
    }

    boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /** The box margins[0..3] (left, top, right, bottom) around pos, in world fixed point. */
    int[] getTouchRect(int[] margins) {
        return new int[]{posX + margins[0], posY + margins[1], posX + margins[2], posY + margins[3]};
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** options: 1 restarts the animation, 2 adds the facing (the next animation faces left). */
    void setAnimation(int anim, int options) {
        if ((options & 2) != 0) {
            anim += facing;
        }
        if (((options & 1) != 0) || (anim != this.anim)) {
            this.anim = anim;
            step = 0;
            stepTime = 0;
        }
    }

    void stopMoving() {
        velX = 0;
        jumpX = 0;
        moveState = 0;
    }

    /** The friend joins its target as the companion and follows it. */
    void activate() {
        flags |= FOLLOWING;
        companion = this;
    }
}
