/*
 * Tests the engine's parts one by one through reflection. Covered are script records, expressions
 * and conditions, script flow and waits, group ids, the state stack, motion curves and offset
 * effects, sprite sheet colours and pixel runs, text layout, tile map scrolling, resource packs
 * and the settings record. One emulator is started to the main menu and hidden for the whole
 * class. Tests share its static state, such as Script.vars and script 0, and put back what they
 * change. The builders write bytes in the layouts the Script, SpriteSheet and TileMap constructors
 * read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, through the game's own classes. The game is started to its main menu
 * and then hidden, so its frame loop stands still while the tests drive its parts.
 */
public class RulesTest {
    /**
     * Operator tokens take the values -32768 to -32757. Script.readRemapped leaves these as they
     * are even when a slot's remap bit is set, so they are never taken as variable numbers.
     */
    static final int OPEN = -32768, CLOSE = -32767, ADD = -32766, SUB = -32765, MUL = -32764, DIV = -32763;
    static final int GT = -32762, GE = -32761, LT = -32760, LE = -32759, EQ = -32758, NE = -32757;
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.mainMenu();
        phone.call(phone.canvas, "hideNotify");
        Thread.sleep(200);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.call(phone.canvas, "showNotify");
        phone.stop();
    }

    /**
     * Writes the low byte first. For 0x1234 with size 2, it writes 0x34 and then 0x12, and write
     * keeps only the low 8 bits of each value.
     */
    private static void le(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++) {
            out.write(value >> (i << 3));
        }
    }

    /** Script records, each {opcode, variable mask, slot values...}, with the slot sizes of pack 0. */
    private Object script(int[]... records) throws Exception {
        // Each record is written as a 2-byte opcode, a 2-byte remap mask, a count byte and the
        // slot values. The width of slot i-2 comes from table[opcode][i], the same entry
        // Script.slotSize reads. The two leading zero bytes fill the header that the constructor
        // drops.
        byte[][] table = (byte[][]) phone.get("Script", "opcodes");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 0, 2);
        for (int[] r : records) {
            le(out, r[0], 2);
            le(out, r[1], 2);
            out.write(r.length - 2);
            for (int i = 2; i < r.length; i++) {
                le(out, r[i], table[r[0]][i]);
            }
        }
        return phone.make("Script", (Object) out.toByteArray());
    }

    private int[] vars() {
        return (int[]) phone.get("Script", "vars");
    }

    private int[] slots(Object script) {
        return (int[]) phone.get(script, "slots");
    }

    @Test
    public void scriptReaderDefaultsRemapsAndRecordLengths() throws Exception {
        // Variable 5 is the target of the remapped slot in the record 52 below, and it is reset at
        // the end.
        vars()[5] = 42;
        Object s = script(new int[] {40, 0, 7}, new int[] {52, 7, 3, 5, ADD}, new int[] {33, 0, 1, 2, 3},
                new int[] {0, 0, 9}, new int[] {11, 0});
        // Record 40 carries one slot, so its later slots take defaults: 0 for slot 1, 255 for slot
        // 6, 240 for slot 9 and 320 for slot 10. Its length is 5 header bytes plus slot 0's width.
        assertEquals(7, slots(s)[0]);
        assertEquals(0, slots(s)[1]);
        assertEquals(255, slots(s)[6]);
        assertEquals(240, slots(s)[9]);
        assertEquals(320, slots(s)[10]);
        assertEquals(5 + 2, phone.call(s, "recordLength"));
        phone.call(s, "next");
        // Mask 7 marks slots 0 to 2 for remapping. Slot 0 of type 52 is never remapped, so it
        // stays 3. Slot 1 reads variable 5, which is 42. Slot 2 is ADD and stays as it is.
        assertArrayEquals(new int[] {3, 42, ADD}, java.util.Arrays.copyOf(slots(s), 3));
        assertEquals(5 + 12, phone.call(s, "recordLength"));
        assertEquals(33, phone.call(s, "peekOpcode"));
        phone.call(s, "next");
        assertEquals(5 + 6, phone.call(s, "recordLength"));
        // gotoLabel rewinds to the first record and stops at the type 0 record whose slot 0 is 9.
        phone.call(s, "gotoLabel", 9);
        assertEquals(0, phone.call(s, "peek"));
        assertEquals(9, slots(s)[0]);
        phone.call(s, "next");
        // Record 11 carries no slots, so slot 0 takes its default of -1.
        assertEquals(-1, slots(s)[0]);
        vars()[5] = 0;
    }

    private int eval(int... tokens) throws Exception {
        int[] args = java.util.Arrays.copyOf(tokens, 16);
        // The tokens sit in a 16-slot array, and the last argument but one is the index of the
        // last token.
        return (Integer) phone.callStatic("Engine", "evaluate", args, 0, tokens.length - 1, null);
    }

    private boolean condition(int... tokens) throws Exception {
        int[] args = java.util.Arrays.copyOf(tokens, 16);
        return (Boolean) phone.callStatic("Engine", "evaluateCondition", args, 0, tokens.length - 1);
    }

    @Test
    public void expressionsTakePrecedenceBracketsAndMinusLeftToRight() throws Exception {
        // The results are 2 + 3 * 4 = 14 with multiplication first, (2 + 3) * 4 = 20, 8 - 3 - 1 =
        // 4 worked left to right, and 7 / 2 = 3 by integer division.
        assertEquals(14, eval(2, ADD, 3, MUL, 4));
        assertEquals(20, eval(OPEN, 2, ADD, 3, CLOSE, MUL, 4));
        assertEquals(4, eval(8, SUB, 3, SUB, 1));
        assertEquals(3, eval(7, DIV, 2));
        assertEquals(5, eval(5));
    }

    @Test
    public void comparisonsSplitAtTheFirstComparison() throws Exception {
        assertTrue(condition(3, GT, 2));
        assertTrue(condition(2, GE, 2));
        assertTrue(condition(1, LT, 2));
        assertFalse(condition(3, LE, 2));
        assertTrue(condition(1, ADD, 1, EQ, 2));
        assertFalse(condition(2, NE, 2));
        // With no comparison among the tokens, the condition is false.
        assertFalse(condition(2, ADD, 2));
    }

    /** Runs the given script as script 0 for the given number of frames of the script loop. */
    private void run(Object script, int frames) throws Exception {
        Object[] scripts = (Object[]) phone.get("Engine", "scripts");
        Object main = scripts[0];
        // Script 0 is swapped in only for the run. The finally block puts the menu's script back
        // even if a call throws.
        scripts[0] = script;
        try {
            for (int n = 0; n < frames; n++) {
                phone.callStatic("Engine", "updateScripts");
            }
        } finally {
            scripts[0] = main;
        }
    }

    @Test
    public void ifFoldsAndOrLeftToRightAndSkipsToElseOrEnd() throws Exception {
        // Each record 52 stores its second slot into the variable named by its first. The first
        // if, where 1 == 1 is folded left to right with two false tests, comes out false and runs
        // the else branch, so var 11 is 2. The second if is true and sets var 12 to 1.
        Object s = script(new int[] {3, 0, 1, EQ, 1}, new int[] {5, 0, 1, EQ, 2}, new int[] {4, 0, 1, EQ, 2},
                new int[] {52, 0, 11, 1}, new int[] {6, 0}, new int[] {52, 0, 11, 2}, new int[] {7, 0},
                new int[] {3, 0, 1, EQ, 1}, new int[] {52, 0, 12, 1}, new int[] {6, 0}, new int[] {52, 0, 12, 2},
                new int[] {7, 0}, new int[] {26, 0});
        run(s, 1);
        assertEquals(2, vars()[11]);
        assertEquals(1, vars()[12]);
    }

    @Test
    public void waitsCountFramesOrTheClock() throws Exception {
        vars()[13] = 0;
        vars()[14] = 0;
        Object s = script(new int[] {17, 0, 120}, new int[] {52, 0, 13, 1}, new int[] {19, 0}, new int[] {20, 0, 150},
                new int[] {52, 0, 14, 1}, new int[] {26, 0});
        // The frame wait holds for two frames and lets the third go through. The clock wait of 150
        // is still pending at once and gives way after a 200 ms sleep.
        run(s, 2);
        assertEquals(0, vars()[13]);
        run(s, 1);
        assertEquals(1, vars()[13]);
        run(s, 1);
        assertEquals(0, vars()[14]);
        Thread.sleep(200);
        run(s, 1);
        assertEquals(1, vars()[14]);
    }

    private boolean execute(int opcode, int id) throws Exception {
        int[] args = new int[16];
        // The other slots hold 0xfff, which Script.defaultValue returns for the omitted slot 0 of
        // types 18, 31, 32 and 36.
        java.util.Arrays.fill(args, 0xfff);
        args[0] = id;
        return (Boolean) phone.callStatic("Engine", "execute", opcode, args, false, 1);
    }

    @Test
    public void anIdWithoutASlotStandsForItsWholeGroup() throws Exception {
        Object a = phone.callStatic("Engine", "createActor", 0x114, 3, 6);
        Object b = phone.callStatic("Engine", "createActor", 0x115, 3, 6);
        // 0x1ff addresses both actors, while 0x114 addresses only the first. Opcode 31 sets state
        // 1, opcode 32 sets state 0, and opcode 18 is true only while no addressed actor is
        // moving.
        execute(31, 0x1ff);
        assertEquals(1, phone.actorInt(a, "state"));
        assertEquals(1, phone.actorInt(b, "state"));
        assertTrue(execute(18, 0x1ff));
        phone.call(b, "startMotion", 0, 0, 100, 400, 0, 0, 0);
        assertFalse(execute(18, 0x1ff));
        assertTrue(execute(18, 0x114));
        execute(32, 0x1ff);
        assertEquals(0, phone.actorInt(a, "state"));
        assertEquals(0, phone.actorInt(b, "state"));
        execute(36, 0x1ff);
        assertEquals(0, ((int[]) phone.get("Engine", "actorCount"))[1]);
        // Opcode 36 removes the group. The asserts read 0x114 as group 1, slot 20.
        assertNull(phone.actor(1, 20));
    }

    @Test
    public void stateChangesWaitForTheNextFrameAndFadesLockInput() throws Exception {
        int[] stack = (int[]) phone.get("Engine", "stateStack");
        phone.callStatic("Engine", "setState", 2, false);
        // setState only records pendingState, so the top state is still 1 until the next frame.
        // pendingState is cleared right after, so it never fires.
        assertEquals(2, phone.get("Engine", "pendingState"));
        assertEquals(1, stack[phone.stackTop()]);
        phone.set("Engine", "pendingState", -1);
        phone.set("Engine", "keysHeld", 4);
        // From these asserts, input is locked exactly while the top state is 0, the fade, and
        // entering the fade clears keysHeld.
        phone.callStatic("Engine", "pushState", 0, true);
        assertEquals(1, phone.stackTop());
        assertTrue(phone.flag("inputLocked"));
        assertEquals(0, phone.get("Engine", "keysHeld"));
        phone.callStatic("Engine", "pushState", 1, true);
        assertFalse(phone.flag("inputLocked"));
        phone.callStatic("Engine", "popState", false);
        assertEquals(2, phone.stackTop());
        // popState(false) only defers the pop, so the flag is cleared before the two pops that
        // happen at once.
        phone.set("Engine", "pendingPop", false);
        phone.callStatic("Engine", "popState", true);
        assertTrue(phone.flag("inputLocked"));
        phone.callStatic("Engine", "popState", true);
        assertFalse(phone.flag("inputLocked"));
        assertEquals(0, phone.stackTop());
    }

    private Object mover(int mode, int target, int a, int b, int c, int d) throws Exception {
        // State 1 is set so that update moves the actor.
        Object actor = phone.make("Actor", 3, 6);
        phone.set(actor, "state", 1);
        phone.call(actor, "startMotion", 0, mode, target, a, b, c, d);
        return actor;
    }

    private int step(Object actor, int frames) throws Exception {
        for (int n = 0; n < frames; n++) {
            phone.call(actor, "update");
        }
        return phone.actorInt(actor, "x");
    }

    private boolean moving(Object actor) throws Exception {
        return (Boolean) phone.call(actor, "isMoving");
    }

    @Test
    public void moversFollowTheirCurves() throws Exception {
        // Traced: mode 0 goes 10 per frame to 100 and stops. Mode 1 reaches 40 in 4 frames. Mode 2
        // reaches 500 in 25. Mode 3 is at 70 after 5 frames, where mode 0 would be at 50. Mode 4
        // covers 12 in one frame and stops once it reaches a target of 3. Mode 5 is at 96 after 11
        // frames and at 100 on the 12th, and is still moving. Mode 6 reaches 70 after 25 frames.
        // Mode 7 halts a motion where it stands, at 20.
        Object linear = mover(0, 100, 400, 0, 0, 0);
        assertEquals(50, step(linear, 5));
        assertEquals(100, step(linear, 5));
        assertFalse(moving(linear));
        assertEquals(40, step(mover(1, 100, 250, 0, 0, 0), 4));
        assertEquals(500, step(mover(2, 0, 0, 1000, 0, 0), 25));
        assertEquals(70, step(mover(3, 100, 400, 0, 0, 0), 5));
        assertEquals(12, step(mover(4, 100, 300, 4, 0, 0), 1));
        Object slide = mover(4, 3, 300, 4, 0, 0);
        assertEquals(3, step(slide, 3));
        assertFalse(moving(slide));
        Object bounce = mover(5, 100, 0, 1000, 2, 0);
        assertEquals(96, step(bounce, 11));
        assertEquals(100, step(bounce, 1));
        assertTrue(moving(bounce));
        assertEquals(70, step(mover(6, 50, 20, 90, 0, 0), 25));
        Object stopped = mover(0, 100, 400, 0, 0, 0);
        step(stopped, 2);
        phone.call(stopped, "startMotion", 0, 7, 0, 0, 0, 0, 0);
        assertEquals(20, step(stopped, 3));
        assertFalse(moving(stopped));
    }

    @Test
    public void effectsConvergeSwingAndNeedALifetime() throws Exception {
        Object actor = mover(7, 0, 0, 0, 0, 0);
        // Type 2 starts at 10 by 20 and shrinks, to 9 by 18 after one frame, and is gone after 10
        // frames. Type 1 with a lifetime of 0 is never made. Type 3 with 0 is made and swings
        // between 4 and -4.
        phone.call(actor, "startEffect", 2, 10, 20, 400);
        step(actor, 1);
        Object effect = phone.get(actor, "effect");
        assertEquals(9, phone.actorInt(effect, "offsetX"));
        assertEquals(18, phone.actorInt(effect, "offsetY"));
        step(actor, 9);
        assertNull(phone.get(actor, "effect"));
        phone.call(actor, "startEffect", 1, 5, 5, 0);
        assertNull(phone.get(actor, "effect"));
        phone.call(actor, "startEffect", 3, 4, 4, 0);
        Object swing = phone.get(actor, "effect");
        step(actor, 1);
        assertEquals(4, phone.actorInt(swing, "offsetX"));
        step(actor, 1);
        assertEquals(-4, phone.actorInt(swing, "offsetX"));
        step(actor, 1);
        assertEquals(4, phone.actorInt(swing, "offsetX"));
    }

    /** A one-frame sheet with one palette of the given colour format and the given pixel bytes. */
    private Object sheet(int format, int colours, int size, int[] palette, int w, int h, int... pixels)
            throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(0);
        out.write(w);
        out.write(h);
        le(out, 0, 2);
        le(out, 0, 2);
        // The top 3 bits select the colour format. Palette entries past the given ones default to
        // their index.
        out.write(format << 5 | 1);
        out.write(colours);
        for (int c = 0; c < colours; c++) {
            le(out, c < palette.length ? palette[c] : c, size);
        }
        le(out, pixels.length, 2);
        for (int p : pixels) {
            out.write(p);
        }
        return phone.make("SpriteSheet", out.toByteArray(), 0);
    }

    private int colour(Object sheet) {
        return ((int[][]) phone.get(sheet, "palettes"))[0][0];
    }

    @Test
    public void sheetsReadEachColourFormat() throws Exception {
        // Formats 0 and 1 expand 16-bit colours, turning 0xfc00 into 0xffff0000 and 0x8f00 into
        // 0x88ff0000. Format 2 keeps 32 bits as written, and format 3 moves the low byte to the
        // top.
        assertEquals(0xffff0000, colour(sheet(0, 1, 2, new int[] {0xfc00}, 1, 1, 0)));
        assertEquals(0x88ff0000, colour(sheet(1, 1, 2, new int[] {0x8f00}, 1, 1, 0)));
        assertEquals(0x11223344, colour(sheet(2, 1, 4, new int[] {0x11223344}, 1, 1, 0)));
        assertEquals(0x44112233, colour(sheet(3, 1, 4, new int[] {0x11223344}, 1, 1, 0)));
    }

    private int[] decode(Object sheet, int count) throws Exception {
        return java.util.Arrays.copyOf((int[]) phone.call(sheet, "decodeFrame", 0, 0), count);
    }

    @Test
    public void sheetsDecodeTheirPixelRuns() throws Exception {
        // With 16 colours, byte 0x25 gives three pixels of 5 and 0x01 gives one of 1. With 100
        // colours, 3, 0xfe, 4 gives three 3s and a 4. With 200 colours, each byte is a plain
        // index.
        assertArrayEquals(new int[] {5, 5, 5, 1}, decode(sheet(2, 16, 4, new int[0], 4, 1, 0x25, 0x01), 4));
        assertArrayEquals(new int[] {3, 3, 3, 4}, decode(sheet(2, 100, 4, new int[0], 4, 1, 3, 0xfe, 4), 4));
        assertArrayEquals(new int[] {7, 150}, decode(sheet(2, 200, 4, new int[0], 2, 1, 7, 150), 2));
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        // Frame 1 starts after 65536 bytes of frame 0, more than a 2-byte size can hold, so this
        // checks that frame 1's data is still found.
        big.write(new byte[] {0, 2, 0, 0, 1, 2, 1, 1, 0, 0, 0, 0, 2 << 5 | 1, (byte) 200}, 0, 14);
        for (int c = 0; c < 200; c++) {
            le(big, c, 4);
        }
        le(big, 0, 2);
        le(big, 2, 2);
        big.write(new byte[65536], 0, 65536);
        big.write(new byte[] {7, (byte) 150}, 0, 2);
        Object second = phone.make("SpriteSheet", big.toByteArray(), 0);
        assertArrayEquals(new int[] {7, 150}, java.util.Arrays.copyOf((int[]) phone.call(second, "decodeFrame", 0, 1), 2));
    }

    @Test
    public void textIsMeasuredAndWrappedAtWordBreaks() throws Exception {
        Object font = ((Object[]) phone.get("Engine", "spriteSets"))[0];
        // The first text measures 14 wide and 24 high, and the second measures 7 wide.
        phone.call(font, "measureText", new byte[] {10, 11, 81, 0x31, 12}, 0, 0);
        assertEquals(14, phone.get("SpriteSheet", "currentLineWidth"));
        assertEquals(24, phone.get("SpriteSheet", "totalHeight"));
        phone.call(font, "measureText", new byte[] {81, 38, 0, 1, 10}, 0, 0);
        assertEquals(7, phone.get("SpriteSheet", "currentLineWidth"));
        int[] lines = (int[]) phone.call(font, "layoutLines", new byte[] {10, 10, 10, 10, 82, 10, 10, 10, 10}, null,
                40, 0, 0);
        // The output holds a line count and then a start, an end and a width for each line. Byte
        // 82 at index 4 breaks the text into indices 0 to 4 and 5 to 9, each four glyphs of 7
        // making 28.
        assertArrayEquals(new int[] {2, 0, 4, 28, 5, 9, 28}, java.util.Arrays.copyOf(lines, 7));
    }

    private Object map(int w, int h, int[][] layers) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // After the layer count, each layer gets its info bytes, a 3 with three zero bytes, and 2
        // bytes per tile.
        out.write(layers.length);
        for (int[] info : layers) {
            for (int i : info) {
                out.write(i);
            }
            out.write(3);
            out.write(new byte[3], 0, 3);
            out.write(new byte[info[0] * info[1] * 2], 0, info[0] * info[1] * 2);
        }
        return phone.make("TileMap", (Object) out.toByteArray());
    }

    @Test
    public void mapsClampTheirScrollAndScaleTheirLayers() throws Exception {
        Object big = map(20, 15, new int[][] {{20, 15, 2, 2, 0, 0, 2}, {10, 10, 1, 1, 2, 0, 0}});
        phone.call(big, "clampScroll");
        assertEquals(239, phone.get("TileMap", "clampX"));
        assertEquals(39, phone.get("TileMap", "clampY"));
        phone.call(big, "setScroll", -480, -40);
        // The second layer moves with a scroll of -480 by -40 to -192 by -20. A 5 by 5 map clamps
        // both limits to 0.
        assertArrayEquals(new int[] {-480, -40, -192, -20}, (int[]) phone.get(big, "layerOffsets"));
        phone.call(map(5, 5, new int[][] {{5, 5, 1, 1, 0, 0, 2}}), "clampScroll");
        assertEquals(0, phone.get("TileMap", "clampX"));
        assertEquals(0, phone.get("TileMap", "clampY"));
    }

    @Test
    public void packsLoadTheirEntriesAndArrays() throws Exception {
        short[] stages = (short[]) phone.callStatic("Engine", "loadArray", 1030, 2);
        assertArrayEquals(new short[] {40, 240, 90, 240, 150, 240, 200, 240}, stages);
        assertEquals(2 + 16, ((byte[]) phone.callStatic("Engine", "loadResource", 1030)).length);
        int[] sine = (int[]) phone.callStatic("Engine", "loadArray", 2, 4);
        assertEquals(360, sine.length);
        assertEquals(256, sine[90]);
        assertEquals(0, phone.get("Engine", "loadedPack"));
        // Loading from pack 4 leaves loadedPack at 4. loadArray returns null for type 3 there, and
        // loadResource length 18 is 2 bytes plus the 8 shorts above.
        assertNull(phone.callStatic("Engine", "loadArray", 1030, 3));
        assertEquals(4, phone.get("Engine", "loadedPack"));
    }

    @Test
    public void settingsRecordHoldsTheStageAndVibration() throws Exception {
        int unlocked = vars()[1];
        vars()[1] = 2;
        phone.set("Engine", "vibrationEnabled", false);
        phone.callStatic("Engine", "saveSettings");
        // Byte 0 holds var 1 and byte 1 holds vibration. The real values are saved back afterwards
        // so later tests see them.
        assertArrayEquals(new byte[] {2, 0}, phone.records.openRecordStore("CGTVQ", false).getRecord(1));
        vars()[1] = unlocked;
        phone.set("Engine", "vibrationEnabled", true);
        phone.callStatic("Engine", "saveSettings");
        assertArrayEquals(new byte[] {(byte) unlocked, 1}, (byte[]) phone.callStatic("Engine", "loadRecord", "CGTVQ"));
    }
}
