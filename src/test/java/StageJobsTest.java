/*
 * Drives the game end to end through a Phone harness. Each test calls play() to step from the main
 * menu into a stage, then sends key presses or holds and polls with waitFor until a condition
 * holds or its timeout passes. Assertions read globals through var, actor fields through actorInt
 * and get, and a saved record store. The After hook stops the phone so each test starts the game
 * anew.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs 6-11, 14 and 15: stage select, play, searching, pause, a cleared stage and a caught one. */
public class StageJobsTest {
    /**
     * Set by play(); it stays null if a test fails before starting, which stop() checks.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * The actor at (1, 0) is the one these tests move and read as the player.
     */
    private Object player() {
        return phone.actor(1, 0);
    }

    /**
     * var(0) must be 0 after RIGHT on the state-2 screen, before FIRE enters play. Returning only
     * once state is 3 and inputLocked is clear means the test's next keys are sent while input is
     * unlocked.
     */
    private void play() throws Exception {
        phone = Phone.start();
        phone.mainMenu();
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.state() == 2, 5000);
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.var(0));
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.state() == 3 && !phone.flag("inputLocked"), 8000);
    }

    /**
     * Sends key the given number of times and then '0', so count('*', 13) makes 14 presses in all.
     */
    private void count(int key, int times) throws Exception {
        for (int n = 0; n < times; n++) {
            phone.press(key);
        }
        phone.press('0');
    }

    @Test
    public void thePlayerWalksTileByTileAndSearchesASpot() throws Exception {
        play();
        // 2 * 24 + 12 = 60 is the player's starting x.
        assertEquals(2 * 24 + 12, phone.actorInt(player(), "x"));
        phone.hold(Phone.DOWN, 300);
        phone.waitFor(() -> phone.actorInt(player(), "y") == 20 * 24 + 12, 5000);
        // After y first reaches 492 (20 * 24 + 12), the pause and second check make sure the
        // player stopped there rather than moving past.
        Thread.sleep(300);
        assertEquals(20 * 24 + 12, phone.actorInt(player(), "y"));
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.var(5) == 2, 3000);
        assertEquals(1, phone.var(8));
    }

    @Test
    public void pauseOpensItsMenuAndBackResumes() throws Exception {
        play();
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.state() == 4, 3000);
        // This is a reference comparison: the open menu must be the same object as slot 4 of
        // storedActors.
        assertTrue(phone.get("Engine", "activeMenu") == ((Object[]) phone.get("Engine", "storedActors"))[4]);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.state() == 3, 3000);
    }

    @Test
    public void clearingAStageUnlocksAndSavesTheNext() throws Exception {
        play();
        count('*', 13);
        phone.waitFor(() -> phone.state() == 2, 15000);
        assertEquals(1, phone.var(1));
        assertEquals(1, phone.var(0));
        // Byte 0 of record 1 in store CGTVQ must be 1, matching var(0) after the clear.
        assertEquals(1, phone.records.openRecordStore("CGTVQ", false).getRecord(1)[0]);
    }

    @Test
    public void beingCaughtCostsATry() throws Exception {
        play();
        count('#', 13);
        phone.waitFor(() -> phone.state() == 2, 15000);
        assertEquals(2, phone.var(2));
    }

    @Test
    public void keyZeroSwapsTheCameraBetweenPlayerAndGuard() throws Exception {
        play();
        Object camera = phone.actor(2, 1);
        // params[0] reads 256, 257, then 256 across two '0' presses, so each press toggles it.
        assertEquals(256, ((int[]) phone.get(camera, "params"))[0]);
        phone.press('0');
        assertEquals(257, ((int[]) phone.get(camera, "params"))[0]);
        phone.press('0');
        assertEquals(256, ((int[]) phone.get(camera, "params"))[0]);
    }

    @Test
    public void theGuardCatchesThePlayerInSight() throws Exception {
        play();
        phone.hold(Phone.RIGHT, 3500);
        // x 348 is 14 * 24 + 12. Holding UP from there must end in state 2 with var(2) at 2, the
        // same result as beingCaughtCostsATry.
        phone.waitFor(() -> phone.actorInt(player(), "x") == 14 * 24 + 12, 3000);
        phone.hold(Phone.UP, 5000);
        phone.waitFor(() -> phone.state() == 2, 30000);
        assertEquals(2, phone.var(2));
    }

    @Test
    public void stageZeroCellRunsItsSceneOnceItemTwoIsFound() throws Exception {
        play();
        phone.hold(Phone.DOWN, 300);
        phone.waitFor(() -> phone.actorInt(player(), "y") == 20 * 24 + 12, 5000);
        Thread.sleep(300);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.var(5) == 2, 3000);
        phone.hold(Phone.UP, 630);
        phone.waitFor(() -> phone.actorInt(player(), "y") == 17 * 24 + 12, 5000);
        Thread.sleep(300);
        phone.hold(Phone.RIGHT, 1500);
        // Player state goes to 2 and then back to 1. Afterwards x is 180 (7 * 24 + 12) and y is
        // 372 (15 * 24 + 12).
        phone.waitFor(() -> phone.actorInt(player(), "state") == 2, 8000);
        phone.waitFor(() -> phone.actorInt(player(), "state") == 1, 10000);
        assertEquals(7 * 24 + 12, phone.actorInt(player(), "x"));
        assertEquals(15 * 24 + 12, phone.actorInt(player(), "y"));
    }
}
