/*
 * Plays stage 1 by reflection: the game is started through the main menu and stage select into
 * play, and then hidden so the tests can place the player and guard and call single steps.
 * findNextStop gives walking stops, followWaypoints steps the guard's round, and a single
 * Engine.update judges sight. All tests share one emulator, so each sight check sets the guard's
 * state, the caught count and both positions again itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of play on stage 1's map: grid walking, the guard's round and his sight. The game is
 * started into play and then hidden, so its frame loop stands still while the tests drive it.
 */
public class PlayRulesTest {
    private static Phone phone;
    private static Object player;
    private static Object chaser;
    private static Object map;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.mainMenu();
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.state() == 2, 5000);
        phone.press(Phone.FIRE);
        // Play must have begun and the fade must have unlocked input before the canvas is hidden.
        phone.waitFor(() -> phone.state() == 3 && !phone.flag("inputLocked"), 8000);
        phone.call(phone.canvas, "hideNotify");
        // Gives the frame that is already running time to finish before the tests touch shared
        // state.
        Thread.sleep(200);
        player = phone.get("Engine", "player");
        chaser = phone.get("Engine", "chaser");
        map = phone.get(player, "grid");
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.call(phone.canvas, "showNotify");
        phone.stop();
    }

    /**
     * Tiles are 24 pixels square, so tile 5's centre is 5 * 24 + 12 = 132.
     */
    private static int centre(int tile) {
        return tile * 24 + 12;
    }

    /**
     * Both the pixel position and the movers' tile indices are set, because findNextStop and the
     * guard's sight read the grid position and not the pixels alone.
     */
    private void place(Object actor, int col, int row) throws Exception {
        phone.call(actor, "setPosition", centre(col), centre(row));
        phone.set(phone.get(actor, "xMover"), "index", col);
        phone.set(phone.get(actor, "yMover"), "index", row);
    }

    private int stop(int dx, int dy) throws Exception {
        return (Integer) phone.call(player, "findNextStop", dx, dy);
    }

    @Test
    public void walkingStopsAtWallsAndShortOfTheGuard() throws Exception {
        place(chaser, 6, 18);
        place(player, 2, 18);
        // The guard stands at column 6, so walking right from column 2 stops at 5, one tile short
        // of him. The other three stops come from walls in the stage 1 map.
        assertEquals(centre(5), stop(1, 0));
        assertEquals(centre(20), stop(0, 1));
        assertEquals(centre(14), stop(0, -1));
        assertEquals(centre(1), stop(-1, 0));
    }

    @Test
    public void standingStillFacingRightKeepsItsIdleAnimationRunning() throws Exception {
        place(player, 2, 18);
        phone.set("Actor", "walkDir", 3);
        phone.call(player, "sendMove", 0, true, 3);
        Object sprite = phone.get(player, "sprite");
        // If control(false) restarted the idle animation, tickAccum would no longer be 50.
        phone.set(sprite, "tickAccum", 50);
        phone.call(player, "control", false);
        assertEquals(50, phone.actorInt(sprite, "tickAccum"));
    }

    @Test
    public void mapTilesAndPaletteChangesReachTheScreen() throws Exception {
        phone.call(map, "setScroll", 0, 0);
        int cover = (Integer) phone.call(map, "getTile", 1, 10, 3);
        // The tile is written back unchanged. fillTiles must still reset lastTileX to -1.
        phone.call(map, "fillTiles", 1, cover, 10, 3, 1, 1);
        assertEquals(-1, phone.actorInt(map, "lastTileX"));
        Object mapActor = phone.get("Engine", "mapActor");
        Object sheet = ((Object[]) phone.get("Engine", "spriteSets"))[((int[]) phone.get(mapActor, "params"))[0]];
        // The sheet is the sprite set chosen by the map actor's param 0. Param 1 changes its
        // palette and is put back to 0 afterwards.
        phone.call(mapActor, "setParam", 1, 1);
        assertEquals(1, phone.actorInt(sheet, "currentPalette"));
        phone.call(mapActor, "setParam", 1, 0);
    }

    @Test
    public void theGuardsRoundLoopsBackToItsSecondWaypoint() throws Exception {
        Object grid = phone.get(chaser, "grid");
        // The grid is taken away only for this call and restored right after it.
        phone.set(chaser, "grid", null);
        // Waypoints sit in pairs, so index 4 is the last point, 84,36, where the guard stands. The
        // round loops back to index 2, the point 36,36, and leaves him facing 2.
        phone.set("Actor", "pathPoints", new int[] {0, 0, 36, 36, 84, 36});
        phone.set("Actor", "pathIndex", 4);
        phone.call(chaser, "setPosition", 84, 36);
        phone.call(chaser, "followWaypoints");
        phone.set(chaser, "grid", grid);
        assertEquals(2, phone.get("Actor", "pathIndex"));
        assertEquals(36, phone.actorInt(phone.get(chaser, "xMover"), "value"));
        assertEquals(2, phone.get("Actor", "chaserFacing"));
    }

    /** One frame of play with the guard at 8,3 facing the given way and the player at col,3. */
    private int sight(int facing, int col) throws Exception {
        phone.set(chaser, "state", 3);
        phone.set("Engine", "caught", 0);
        place(chaser, 8, 3);
        place(player, col, 3);
        phone.set("Actor", "chaserFacing", facing);
        phone.callStatic("Engine", "update");
        return (Integer) phone.get("Engine", "caught");
    }

    @Test
    public void theGuardSeesAheadWithinFiveTilesUnlessAWallHides() throws Exception {
        // The overlay tile at 10,3 lies between the guard at column 8 and the player. Tile 101
        // hides the player, and tile 255 does not. Facing 2 turns the guard away from him, and
        // column 14 is six tiles off. Tile 100 lets the guard see, which counts a catch and leaves
        // the game in state 1.
        int overlay = phone.actorInt(map, "overlayLayer");
        phone.call(map, "fillTiles", overlay, 101, 10, 3, 1, 1);
        assertEquals(0, sight(3, 12));
        phone.call(map, "fillTiles", overlay, 255, 10, 3, 1, 1);
        assertEquals(0, sight(2, 12));
        assertEquals(0, sight(3, 14));
        phone.call(map, "fillTiles", overlay, 100, 10, 3, 1, 1);
        assertTrue(sight(3, 12) > 0);
        assertEquals(1, phone.state());
    }
}
