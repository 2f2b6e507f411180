import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * Play through the MIDlet on the real level packs. Positions are pixels; the player's
 * pos is its top centre and it stands 28 px above the floor. Level 0's map: ladder at column 23,
 * gem on the ledge at 25, checkpoint at 31, spikes 35-36, heart 38, gap 51-53, exit at 65.
 */
public class PlayTest {

    private Phone p;

    @After
    public void stop() {
        if (p != null) {
            p.stop();
        }
    }

    // New game from the main menu (sound: no), to play with the level's story panels showing.
    private static Phone story() {
        Phone p = Phone.start();
        for (int i = 0; (i < 80) && (p.getInt("GameScreen.state") != 15); i++) {
            int state = p.getInt("GameScreen.state");
            p.tap((state == 0) || (state == 51) ? -7 : -5);
        }
        return p;
    }

    // The same, the story skipped, to play with the iris open.
    private static Phone play() {
        Phone p = story();
        while (Boolean.TRUE.equals(p.get("GameScreen.showingDialog"))) {
            p.tap(-7);
        }
        p.frames(12);
        return p;
    }

    // Another level: a death reloads the current level, and with no checkpoint at its start.
    private static void load(Phone p, int level) {
        p.set("GameScreen.level", level);
        p.set("GameScreen.world", level == 9 ? 2 : level / 3);
        p.set("GameScreen.checkpoint", null);
        p.call("Actor.die");
        p.waitState(14, 5000);
        p.waitState(15, 20000);
        p.frames(12);
    }

    private static Object value(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int x(Object actor) {
        return (Integer) value(actor, "posX") >> 8;
    }

    private static int y(Object actor) {
        return (Integer) value(actor, "posY") >> 8;
    }

    private static Object player(Phone p) {
        return p.get("Actor.player");
    }

    private static void put(Phone p, int x, int y) throws Exception {
        Method m = p.cls("Actor").getDeclaredMethod("setPosition", int.class, int.class);
        m.setAccessible(true);
        m.invoke(player(p), x << 8, y << 8);
        p.frames(1);
    }

    private static void hold(Phone p, int key, int frames) {
        p.press(key);
        p.frames(frames);
        p.release(key);
        p.frames(1);
    }

    private static void set(Object o, String name, int v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, v);
    }

    // up level 0's ladder and right onto the ledge, over its gem
    private static void takeLedgeGem(Phone p) throws Exception {
        put(p, 376, 212);
        hold(p, -1, 25);
        hold(p, -4, 18);
    }

    // from beside level 0's checkpoint walking into it
    private static void reachCheckpoint(Phone p) throws Exception {
        put(p, 480, 212);
        hold(p, -4, 6);
    }

    private static int[] stats(Phone p) {
        return (int[]) p.get("Actor.stats");
    }

    // where an actor's pos is drawn on the screen, below the 32 px status bar
    private static int screenX(Phone p, Object actor) {
        return x(actor) - (p.getInt("Actor.cameraX") >> 8);
    }

    private static int screenY(Phone p, Object actor) {
        return y(actor) - (p.getInt("Actor.cameraY") >> 8) + 32;
    }

    @Test
    public void newGameOpensLevelOneWithTheStatusBar() {
        p = play();
        assertEquals(0, p.getInt("GameScreen.level"));
        assertEquals(7070719, p.pixel(120, 28));
        assertEquals(3, stats(p)[1]);
        assertEquals(3, value(player(p), "health"));
        assertEquals(56, x(player(p)));
    }

    @Test
    public void playerClimbsPicksUpThrowsAndStomps() throws Exception {
        p = play();
        put(p, 376, 212);
        hold(p, -1, 25);
        assertEquals(148, y(player(p)));
        hold(p, -4, 18);
        short[] levelData = (short[]) p.get("GameScreen.levelData");
        assertEquals(2, levelData[0]);
        assertEquals(1, levelData[5]);
        assertEquals(1, stats(p)[2]);

        put(p, 480, 212);
        hold(p, -4, 6);
        int[] checkpoint = (int[]) p.get("GameScreen.checkpoint");
        assertEquals(1, checkpoint[90]);
        assertTrue(checkpoint[85] > 480);

        put(p, 548, 212);
        hold(p, -4, 6);
        assertEquals(2, value(player(p), "health"));
        hold(p, -4, 10);
        assertEquals(3, value(player(p), "health"));

        p.tap(-5);
        assertEquals(9, stats(p)[4]);

        Object walker = ((Object[]) p.get("Actor.enemies"))[1];
        put(p, x(walker), y(walker) - 40);
        p.frames(6);
        assertEquals(1, p.getInt("Actor.enemiesBeaten"));
        assertEquals(Boolean.TRUE, value(walker, "dead"));
    }

    @Test
    public void platformCarriesThePlayerAndTheFriendFollows() throws Exception {
        p = play();
        load(p, 1);
        hold(p, -4, 6);
        Object friend = p.get("Actor.companion");
        assertEquals(10, value(friend, "type"));
        hold(p, -4, 20);
        assertTrue(Math.abs(x(friend) - x(player(p))) < 40);

        // standing on the platform, the player moves with it and stays on its top
        Object platform = ((Object[]) p.get("Actor.platforms"))[0];
        put(p, x(platform), y(platform) - 32);
        p.frames(2);
        int offset = x(player(p)) - x(platform);
        int left = x(platform);
        int right = left;
        for (int i = 0; i < 20; i++) {
            p.frames(1);
            assertEquals(offset, x(player(p)) - x(platform), 2);
            assertEquals(y(platform) - 28, y(player(p)));
            left = Math.min(left, x(platform));
            right = Math.max(right, x(platform));
        }
        assertTrue(right - left >= 8);
    }

    @Test
    public void deathReloadsAtTheCheckpointAndGameOverGoesToTheMenus() throws Exception {
        p = play();
        takeLedgeGem(p);
        assertEquals(2, ((short[]) p.get("GameScreen.levelData"))[0]);
        reachCheckpoint(p);
        int savedX = ((int[]) p.get("GameScreen.checkpoint"))[85];
        put(p, 840, 150);
        p.waitState(16, 5000);
        p.waitState(15, 20000);
        p.frames(12);
        assertEquals(2, stats(p)[1]);
        assertEquals(2, ((byte[]) p.get("GameScreen.playerStats"))[1]);
        assertEquals(savedX, x(player(p)));
        assertEquals(3, value(player(p), "health"));

        set(player(p), "health", 1);
        put(p, 560, 212);
        p.waitState(16, 5000);
        p.waitState(15, 20000);
        p.frames(12);
        assertEquals(1, stats(p)[1]);
        p.call("Actor.die");
        p.waitState(16, 5000);
        assertEquals(0, ((byte[]) p.get("GameScreen.playerStats"))[1]);
        p.waitState(8, 20000);
        // the lost level's gem is back to what the save holds
        assertEquals(3, ((short[]) p.get("GameScreen.levelData"))[0]);
    }

    @Test
    public void exitTalliesTheResultsSavesAndSkipsTakenGems() throws Exception {
        p = play();
        takeLedgeGem(p);
        put(p, 1044, 212);
        p.waitState(17, 20000);
        // fire on every frame, the one that ends the tally too: the results still count
        for (int i = 0; (i < 500) && (p.getInt("GameScreen.state") == 17); i++) {
            p.press(-5);
            p.release(-5);
            Thread.sleep(20);
        }
        // one coin x 10, one gem x 100, no bonus
        assertEquals(110, p.getInt("GameScreen.totalScore"));
        assertEquals(110, ((short[]) p.get("GameScreen.bestScores"))[0]);
        p.waitState(15, 20000);
        assertEquals(1, p.getInt("GameScreen.level"));

        load(p, 0);
        assertNull(p.call("Actor.spawn", 1, false));
        p = Phone.start(p);
        short[] levelData = (short[]) p.get("GameScreen.levelData");
        assertEquals(2, levelData[0]);
        assertEquals(1, levelData[5]);
    }

    @Test
    public void finishingLevelTenShowsTheEndingAndQuits() throws Exception {
        p = play();
        load(p, 9);
        put(p, 1300, 244);
        p.waitState(51, 20000);
        assertEquals(105, p.getInt("GameScreen.dialogTextId"));
        // on through the credits to the closing screen, which quits on the left soft key
        for (int i = 0; (i < 60) && (p.getInt("GameScreen.state") != 44); i++) {
            p.tap(-7);
        }
        p.press(-6);
        p.release(-6);
        for (int i = 0; (i < 100) && (!p.closed()); i++) {
            Thread.sleep(50);
        }
        assertTrue(p.closed());
    }

    @Test
    public void pauseMenuResumesPlay() {
        p = play();
        p.tap(-6);
        p.waitState(31, 3000);
        p.tap(-5);
        p.waitState(15, 3000);
    }

    @Test
    public void gravityLandsOnTheFloorAndWallsStopThePlayer() throws Exception {
        p = play();
        put(p, 100, 100);
        p.frames(15);
        assertEquals(212, y(player(p)));
        put(p, 660, 212);
        hold(p, -4, 10);
        assertEquals(43 * 16 - 6, x(player(p)));
    }

    @Test
    public void levelSelectOffersUnlockedLevelsAndTheCheatOpensAll() {
        p = Phone.start(play());
        for (int i = 0; (i < 40) && (p.getInt("GameScreen.state") != 8); i++) {
            p.tap(p.getInt("GameScreen.state") == 0 ? -7 : -5);
        }
        // the second row, shown once a game was played
        p.tap(-2);
        p.tap(-5);
        p.waitState(13, 3000);
        p.tap(-4);
        assertEquals(0, p.getInt("GameScreen.world"));
        // 1, 9, 7, 3 unlocks every level
        for (int code : new int[]{49, 57, 55, 51}) {
            p.tap(code);
        }
        p.tap(-4);
        assertEquals(1, p.getInt("GameScreen.world"));
        p.tap(-5);
        p.waitState(15, 20000);
        assertEquals(3, p.getInt("GameScreen.level"));
    }

    @Test
    public void touchBesideThePlayerWalksIt() {
        p = play();
        int startX = x(player(p));
        for (int i = 0; i < 5; i++) {
            p.pointer(200, 250);
        }
        assertTrue(x(player(p)) > startX);
    }

    @Test
    public void coinPopupShowsBelowTheStatusBar() throws Exception {
        p = play();
        put(p, 136, 212);
        p.frames(2);
        assertEquals(1, stats(p)[3]);
        // the coin popup's icon, drawn by sprite 10 at 96, 24
        assertEquals(0x40C0FF, p.pixel(110, 18));
    }

    @Test
    public void touchOnTheDrawnPlayerThrows() {
        p = play();
        p.pointer(screenX(p, player(p)), screenY(p, player(p)) + 14);
        assertEquals(9, stats(p)[4]);
        // the button, beside the player too, throws and does not walk it
        int x = x(player(p));
        p.frames(4);
        p.pointer(170, 307);
        assertEquals(8, stats(p)[4]);
        assertEquals(x, x(player(p)));
    }

    @Test
    public void descendingLiftKeepsItsRider() throws Exception {
        p = play();
        load(p, 9);
        Object lift = ((Object[]) p.get("Actor.platforms"))[1];
        put(p, x(lift), y(lift) - 28);
        int top = y(lift);
        int bottom = top;
        for (int i = 0; i < 72; i++) {
            p.frames(1);
            assertEquals(y(lift) - 28, y(player(p)));
            top = Math.min(top, y(lift));
            bottom = Math.max(bottom, y(lift));
        }
        assertEquals(64, bottom - top);
    }

    @Test
    public void storyPanelsHoldTheWorldAndNothingHurts() throws Exception {
        p = story();
        assertEquals(Boolean.TRUE, p.get("GameScreen.showingDialog"));
        Object walker = ((Object[]) p.get("Actor.enemies"))[0];
        int walkerX = x(walker);
        put(p, walkerX, y(walker) - 14);
        p.frames(48);
        assertEquals(walkerX, x(walker));
        assertEquals(3, value(player(p), "health"));
    }

    @Test
    public void reachedCheckpointIsDrawnReachedAfterAReload() throws Exception {
        p = play();
        reachCheckpoint(p);
        int id = ((int[]) p.get("GameScreen.checkpoint"))[89];
        p.call("Actor.die");
        p.waitState(16, 5000);
        p.waitState(15, 20000);
        put(p, 440, 212);
        p.frames(12);
        Object flag = p.call("Actor.spawn", id, false);
        // the raised flag, green, drawn from 4 px left of pos to 6 px right of it
        assertEquals(0x30C030, p.pixel(screenX(p, flag), screenY(p, flag) + 4));
    }
}
