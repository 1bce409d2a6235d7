/*
 * Drives the game through its sound question, main menu, help, options and quit dialogs with key
 * presses sent through Phone, then checks Engine's static fields and the menu actor held at actor
 * group 2, slot 2. Each test starts a fresh emulator and the @After hook stops it, so the record
 * store is the only thing that can carry over, and only when a test hands it to the next start.
 * The menu kinds the tests wait for are -1 for the main menu, 0 for the sound question, 7 for
 * options and 2 for the quit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Jobs 1-5, 12 and 13: from the start through the menus, as a player presses through them. */
public class MenuJobsTest {
    /**
     * Null once the quit test has ended the program itself, so stop() skips it.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    private int kind(Object menuActor) {
        return (Integer) phone.get(phone.get(menuActor, "menu"), "type");
    }

    private Object choose(int row) throws Exception {
        return choose(phone.mainMenu(), row);
    }

    /**
     * Presses DOWN until the row is selected, then FIRE. The row must be one the selection can
     * land on, because disabled rows are skipped and the loop has no other way out.
     */
    private Object choose(Object menu, int row) throws Exception {
        while (phone.selection(menu) != row) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        return menu;
    }

    @Test
    public void startFadesTheLogoThenAsksForSound() throws Exception {
        phone = Phone.start();
        phone.waitFor(() -> phone.state() == 0, 3000);
        Object question = phone.menu();
        assertEquals(0, kind(question));
        // stackTop is 0 here, so the fade runs with one state on the stack.
        assertEquals(1, phone.stackTop() + 1);
        // DOWN then FIRE answers the sound question with its second row, which leaves soundEnabled
        // false.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.actor(2, 2) != null && kind(phone.actor(2, 2)) == -1, 5000);
        assertFalse(phone.flag("soundEnabled"));
    }

    @Test
    public void mainMenuWrapsSkipsTheDisabledEntryAndSelects() throws Exception {
        phone = Phone.start();
        Object menu = phone.mainMenu();
        assertTrue(phone.flag("soundEnabled"));
        // Traced from row 0: UP wraps to 4, UP again lands on 2 because row 3 is skipped, DOWN
        // skips 3 back to 4, and DOWN wraps to 0.
        assertEquals(0, phone.selection(menu));
        phone.press(Phone.UP);
        assertEquals(4, phone.selection(menu));
        phone.press(Phone.UP);
        assertEquals(2, phone.selection(menu));
        phone.press(Phone.DOWN);
        assertEquals(4, phone.selection(menu));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.selection(menu));
        assertEquals(16, phone.get("Engine", "leftSoftKey"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.state() == 2, 5000);
    }

    @Test
    public void helpTurnsItsPagesThenReturnsToTheMenu() throws Exception {
        phone = Phone.start();
        choose(1);
        phone.waitFor(() -> phone.actor(2, 3) != null, 3000);
        Object box = phone.actor(2, 3);
        Object pages = phone.get(box, "animator");
        // pixelData[0] holds the line count, and each page shows 8 lines. With 20 lines, FIRE
        // moves the first shown line to 8 and then 16, the loop stops at page 3 because 24 is not
        // below 20, and offsetX ends at 20.
        int lines = ((int[]) phone.get(pages, "pixelData"))[0];
        assertTrue(lines > 8);
        assertEquals(8, phone.actorInt(pages, "offsetX"));
        for (int page = 1; page * 8 < lines; page++) {
            phone.waitFor(() -> (Boolean) phone.get(pages, "flipped"), 10000);
            phone.press(Phone.FIRE);
            assertEquals(page * 8, phone.actorInt(pages, "spriteId"));
        }
        phone.waitFor(() -> (Boolean) phone.get(pages, "flipped"), 10000);
        assertEquals(lines, phone.actorInt(pages, "offsetX"));
        Object script = ((Object[]) phone.get("Engine", "scripts"))[0];
        // FIRE is sent only once script 0 has four key bindings, so the press has something to act
        // on.
        phone.waitFor(() -> phone.actorInt(script, "keyBindingCount") == 4, 3000);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.actor(2, 2) != null && kind(phone.actor(2, 2)) == -1, 5000);
        assertEquals(null, ((Object[][]) phone.get("Engine", "textTables"))[1]);
        // After leaving help, options must still open and the program must still be running.
        choose(phone.menu(), 2);
        phone.waitFor(() -> kind(phone.actor(2, 2)) == 7, 3000);
        assertFalse(phone.destroyed());
    }

    @Test
    public void optionsToggleSoundAndVibrationAndBackSaves() throws Exception {
        phone = Phone.start();
        choose(2);
        phone.waitFor(() -> kind(phone.actor(2, 2)) == 7, 3000);
        // The first FIRE turns sound off. DOWN and three more FIRE presses flip vibration off, on
        // and off again. The last DOWN wraps back to row 0, so options has two rows.
        phone.press(Phone.FIRE);
        assertFalse(phone.flag("soundEnabled"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertFalse(phone.flag("vibrationEnabled"));
        phone.press(Phone.FIRE);
        assertTrue(phone.flag("vibrationEnabled"));
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        assertEquals(0, phone.selection(phone.actor(2, 2)));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(() -> kind(phone.actor(2, 2)) == -1, 3000);
        RecordStore store = phone.records.openRecordStore("CGTVQ", false);
        // Byte 1 of record 1 holds vibration, so 0 means the setting was saved off on leaving
        // options.
        assertEquals(0, store.getRecord(1)[1]);
    }

    @Test
    public void quitAsksFirstThenEndsTheProgram() throws Exception {
        phone = Phone.start();
        choose(4);
        phone.waitFor(() -> kind(phone.actor(2, 2)) == 2, 3000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Answering with the second row returns to the main menu without ending the program.
        phone.waitFor(() -> kind(phone.actor(2, 2)) == -1, 3000);
        assertFalse(phone.destroyed());
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> kind(phone.actor(2, 2)) == 2, 3000);
        phone.press(Phone.FIRE);
        phone.waitFor(phone::destroyed, 3000);
        // The program has already ended, so the @After hook has nothing left to stop.
        phone = null;
    }

    @Test
    public void settingsOutliveARestart() throws Exception {
        phone = Phone.start();
        choose(2);
        phone.waitFor(() -> kind(phone.actor(2, 2)) == 7, 3000);
        Object options = phone.menu();
        phone.press(Phone.DOWN);
        assertEquals(1, phone.selection(options));
        phone.press(Phone.FIRE);
        assertFalse(phone.flag("vibrationEnabled"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(() -> kind(phone.actor(2, 2)) == -1, 3000);
        phone.stop();
        // The earlier record store is passed in so that its saved record survives the restart.
        phone = Phone.start(phone.records);
        phone.menu();
        assertFalse(phone.flag("vibrationEnabled"));
    }

    @Test
    public void hidingPausesAndShowingResumes() throws Exception {
        phone = Phone.start();
        Object menu = phone.mainMenu();
        phone.call(phone.canvas, "hideNotify");
        assertTrue(phone.flag("paused"));
        // Raw key calls are used here because press() would wait for frames that do not come while
        // paused.
        phone.key("keyPressed", Phone.DOWN);
        // The key is held 200 ms so a running frame loop would have seen it.
        Thread.sleep(200);
        phone.key("keyReleased", Phone.DOWN);
        assertEquals(0, phone.selection(menu));
        phone.call(phone.canvas, "showNotify");
        assertFalse(phone.flag("paused"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.selection(menu));
    }
}
