/*
 * Runs a full-screen game on a 240 by 320 canvas with a fixed 40 ms frame loop. Each frame applies
 * any deferred state change, updates the state on top of a four-deep state stack, then paints that
 * state. Key events become bit masks: one kept while the key is down, and one-shot masks cleared
 * after the frame that sees them. Up to three scripts drive the content; execute decodes their
 * instructions into commands that load sprite sheets, sounds, text and tile maps from numbered
 * resource packs, and that create, move and remove actors kept in three groups of 32 slots. Sounds
 * play on two channels, two setting bytes persist in a record store, and state 3 runs a chase in
 * which the chaser's sight of the player is tested along the tile grid.
 */
import com.kimjunco.j2me.ConvKeyCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all Engine instances share one stack, actor set and script set; run is
 * the frame loop and pai_m the paint entry.
 */
public final class Engine extends ConvKeyCanvas implements Runnable {
    /**
     * Owning midlet; run calls destroyApp on it after the loop ends, and vibrate uses it to reach
     * the Display.
     */
    private static CGTQ midlet;
    private static boolean running;
    private static boolean paused;
    private static boolean frameReady;
    /**
     * Bits of the keys currently down, built from keyToMask; a bit stays set across frames until
     * the key is released or the fade lock clears all bits.
     */
    static int keysHeld;
    /**
     * Mask of the last key pressed; run clears it after the update that saw it, so each press is
     * seen by one frame.
     */
    static int keysPressed;
    private static int keysReleased;
    /**
     * Snapshots taken before update, so run can tell whether a key event arrived on the input
     * thread while the update was running.
     */
    private static int lastPressed;
    private static int lastReleased;
    /**
     * While true, key events are dropped. It is raised when a fade state is entered or becomes the
     * top again, and lowered when the fade exits or another state is pushed above it.
     */
    private static boolean inputLocked = false;
    /**
     * Bit n is set for channel n when hideNotify stopped a started player, so showNotify restarts
     * only those.
     */
    private static int pausedChannels = 0;
    static boolean soundEnabled = false;
    /**
     * Raw sound bytes for slots 0 to 13, filled by opcode 10 and read by playSound.
     */
    private static byte[][] soundData = new byte[14][];
    /**
     * Two channels, 0 and 1; playSound refuses channel 1 while channel 0 is started.
     */
    private static Player[] players = new Player[2];
    /**
     * Set while playSound builds a player, so a call that arrives from another thread in the
     * meantime drops its request instead of working on the same slot.
     */
    private static boolean startingSound = false;
    /**
     * Number of the pack whose entries are cached in packEntries, or -1 when nothing is cached;
     * only one pack is held at a time.
     */
    private static int loadedPack = -1;
    private static byte[][] packEntries = null;
    private static InputStream packStream = null;
    /**
     * Two tables of text strings loaded by opcode 14; getText reads from the one that currentTable
     * selects, set by opcode 16.
     */
    private static byte[][][] textTables = new byte[2][][];
    static int currentTable = 0;
    private static int[] charCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
            76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106,
            107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 36, 37, 38, 39, 40, 41, 42,
            43, 44, 45, 46, 47, 58, 59, 60, 61, 62, 63, 64, 92, 32, 33, 35};
    /**
     * Seeded from the clock, so randomRange gives a different sequence on each launch.
     */
    private static Random random = new Random(System.currentTimeMillis());
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * A 32 by 32 block of one ARGB color; element 0 also records which color the block currently
     * holds.
     */
    private static int[] fillPixels = new int[1024];
    static boolean vibrationEnabled = true;
    /**
     * Integer table loaded from resource 2 the first time state 1 is entered.
     */
    static int[] dataTable;
    /**
     * A 264 by 360 off-screen image. drawScreen paints whole screens into it, drawScene can show
     * it behind the map, and the menu state draws it as its frozen backdrop.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * States are stacked with stackTop as the index of the top entry, -1 when empty. A fifth push
     * runs past the four entries, and the resulting exception ends the run loop.
     */
    static int[] stateStack = new int[4];
    static int stackTop = -1;
    /**
     * Requests made with now == false; update applies them at the start of the next frame, in the
     * order set, push, pop.
     */
    private static int pendingState = -1;
    private static int pendingPush = -1;
    private static boolean pendingPop = false;
    /**
     * Checked by run after the frame has been painted; once it is true the loop ends and the
     * midlet is destroyed.
     */
    static boolean quitRequested;
    /**
     * Soft key ids. 65534 means no soft key: drawSoftKeys then hides that key, and updateScripts
     * ignores its press.
     */
    static int leftSoftKey = 65534;
    static int rightSoftKey = 65534;
    /**
     * Sprite frame for each soft key, derived by setSoftKeys.
     */
    private static int leftSoftFrame = 65534;
    private static int rightSoftFrame = 65534;
    /**
     * Fade state: fadeTime advances 40 per frame toward fadeDuration. In fadeFlags, bit value 1
     * keeps the state below updating and bit value 2 keeps it painted.
     */
    private static int fadeDuration;
    private static int fadeTime;
    private static int fadeDirection;
    private static int fadeFlags;
    private static int fadeColor;
    private static int fadeFrom;
    private static int fadeTo;
    /**
     * Sprite sheets by slot, 14 slots; opcode 8 loads a slot and opcode 9 frees it.
     */
    static SpriteSheet[] spriteSets;
    static Script[] scripts;
    /**
     * Actors by group and slot. Groups 0 and 1 are drawn with the camera offset, and group 2 last
     * without it. An id packs the group in bits 8 to 15 and the slot in bits 0 to 7, so 257 is
     * group 1, slot 1.
     */
    static Actor[][] actors;
    /**
     * Six saved actor references, filled by opcode 37 and put back into a slot by opcode 38.
     */
    static Actor[] storedActors;
    /**
     * Actor whose tile map drawScene paints; the chase uses the same map for its line-of-sight
     * checks.
     */
    static Actor mapActor;
    /**
     * Actor given the map's scroll limits. It is null while no camera is bound, and actors then
     * draw with hasCamera false.
     */
    private static Actor camera;
    private static Script currentScript;
    /**
     * For each group, the occupied slot numbers in ascending order; only the first actorCount
     * entries are valid.
     */
    private static int[][] actorOrder;
    private static int[] actorCount;
    /**
     * Set by opcode 30; when true, drawScene first copies the back buffer to the screen.
     */
    private static boolean drawBackBuffer = false;
    /**
     * Argument slots for commands run from Java code through runCommand.
     */
    private static int[] paramBuffer = new int[16];
    /**
     * Per-token operator levels computed by evaluate; its 16 entries bound the length of an
     * expression.
     */
    private static int[] precedence = new int[16];
    /**
     * Indexes into actorOrder[1] giving the y-sorted draw order. Setting element 0 to -1 asks
     * drawScene to rebuild it as 0, 1, 2 and so on.
     */
    private static int[] sortOrder = new int[32];
    /**
     * Stage map positions as x, y pairs, with stage n at elements 2n and 2n + 1; loaded only while
     * state 2 is active.
     */
    private static short[] stagePositions;
    /**
     * Stage just unlocked by opcode 57, or -1. While it is set, stage select waits for marker
     * actor actors[0][4] to become idle.
     */
    private static int unlockedStage = -1;
    /**
     * Stage whose picture is currently drawn in the back buffer.
     */
    private static int shownStage;
    static Actor player;
    /**
     * During the chase, star presses count it up and pound presses count it down; a press of key 0
     * acts on the count and resets it.
     */
    private static int cheatCounter = 0;
    /**
     * 0 while the chaser has not seen the player, 1 on the frame that sight is confirmed, and 2
     * once the capture has been set in motion.
     */
    private static int caught;
    static Actor chaser;
    /**
     * True while the camera's param 0 is 256, the id of the player slot; it is passed to
     * player.control.
     */
    private static boolean cameraOnPlayer;
    /**
     * Set by opcode 71 once all five item variables reach 2.
     */
    private static boolean allCollected;
    /**
     * Menu actor shown in state 4; openMenu sets it and leaving state 4 clears it.
     */
    static Actor activeMenu;

    /**
     * The push is deferred, so the first update enters state 1 with previous -1, which allocates
     * the actor tables and reads the script header.
     */
    public Engine(CGTQ owner) {
        midlet = owner;
        setFullScreenMode(true);
        pushState(1, false);
    }

    /**
     * Each pass updates the game, drops the one-shot keys the update consumed, requests a paint
     * and waits for it, then sleeps out the rest of a 40 ms frame, about 25 frames per second.
     * While paused, the loop only sleeps in 100 ms steps.
     */
    public final void run() {
        running = true;
        while (running) {
            try {
                if (paused) {
                    Thread.sleep(100L);
                    continue;
                }
                long frameStart = System.currentTimeMillis();
                lastPressed = keysPressed;
                lastReleased = keysReleased;
                update();
                // one-shot key events are kept if a new one arrived during the update
                if (lastPressed == keysPressed) {
                    keysPressed = 0;
                }
                if (lastReleased == keysReleased) {
                    keysReleased = 0;
                }
                // frameReady lets pai_m draw only the frame just updated; serviceRepaints waits
                // for any pending paint to finish before the loop goes on.
                frameReady = true;
                repai_m();
                serviceRepaints();
                running &= !quitRequested;
                long delay;
                // If update and paint take 15 ms, the sleep is 25 ms. A 55 ms frame gives a
                // negative delay and no sleep, so slow frames are not made up.
                if ((delay = frameStart + 40L - System.currentTimeMillis()) > 0L) {
                    Thread.sleep(delay);
                }
            } catch (Exception e) {
                running = false;
            }
        }
        midlet.destroyApp(true);
    }

    /**
     * Draws only when run has produced a new frame since the last paint; any other paint call
     * returns without drawing.
     */
    public final void pai_m(Graphics graphics) {
        if (!frameReady) {
            return;
        }
        frameReady = false;
        paintState(graphics);
    }

    /**
     * Pausing makes run idle and stops the playing channels, recording them so that showNotify
     * resumes just those.
     */
    public final void hideNotify() {
        if (paused) {
            return;
        }
        paused = true;
        pauseSounds();
    }

    public final void showNotify() {
        if (!paused) {
            return;
        }
        paused = false;
        resumeSounds();
    }

    /**
     * keysHeld collects every key that is down, but keysPressed is overwritten. If two keys are
     * pressed within one frame, only the later one counts as a press.
     */
    public final void keyPress_m(int keyCode) {
        if (inputLocked) {
            return;
        }
        int mask = keyToMask(keyCode);
        keysHeld |= mask;
        keysPressed = mask;
    }

    /**
     * Clears the key's held bit and records it as the one-shot release for this frame.
     */
    public final void keyReleas_m(int keyCode) {
        if (inputLocked) {
            return;
        }
        int mask = keyToMask(keyCode);
        keysHeld &= ~mask;
        keysReleased = mask;
    }

    /**
     * Maps each key code to a single bit. Digits 0 to 9 go to bits 0 to 9, codes -1 to -5 to bits
     * 10 to 14, star to bit 15, pound to bit 16, and codes -6 and -7 to bits 17 and 18. Any other
     * code gives 0 and changes nothing. For example, the mask 0x1010 tested in update means key 4
     * or code -3.
     */
    private static int keyToMask(int keyCode) {
        if (keyCode == -1) {
            return 1024;
        }
        if (keyCode == -2) {
            return 2048;
        }
        if (keyCode == -3) {
            return 4096;
        }
        if (keyCode == -4) {
            return 8192;
        }
        if (keyCode == -5) {
            return 16384;
        }
        if (keyCode == KEY_NUM0) {
            return 1;
        }
        if (keyCode == KEY_NUM1) {
            return 2;
        }
        if (keyCode == KEY_NUM2) {
            return 4;
        }
        if (keyCode == KEY_NUM3) {
            return 8;
        }
        if (keyCode == KEY_NUM4) {
            return 16;
        }
        if (keyCode == KEY_NUM5) {
            return 32;
        }
        if (keyCode == KEY_NUM6) {
            return 64;
        }
        if (keyCode == KEY_NUM7) {
            return 128;
        }
        if (keyCode == KEY_NUM8) {
            return 256;
        }
        if (keyCode == KEY_NUM9) {
            return 512;
        }
        if (keyCode == KEY_POUND) {
            return 65536;
        }
        if (keyCode == KEY_STAR) {
            return 32768;
        }
        if (keyCode == -6) {
            return 131072;
        }
        if (keyCode == -7) {
            return 262144;
        }
        return 0;
    }

    /**
     * Chooses the content type from the first bytes (RIFF, #!AMR or MThd) and passes null when
     * none of them match; the player is realized before it is returned. Any failure returns null,
     * including data shorter than the bytes being tested.
     */
    private static Player createPlayer(byte[] data) {
        try {
            String type = null;
            if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
                type = "audio/x-wav";
            }
            if (data[0] == '#' && data[1] == '!' && data[2] == 'A' && data[3] == 'M' && data[4] == 'R') {
                type = "audio/x-amr";
            }
            if (data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd') {
                type = "audio/midi";
            }
            Player created = Manager.createPlayer(new ByteArrayInputStream(data), type);
            created.realize();
            return created;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops one slot's bytes, or the bytes of every slot 0 to 13 when id is -1. A slot number
     * outside that range throws, and the exception is caught and ignored.
     */
    private static void freeSound(int id) {
        if (id != -1) {
            try {
                if (soundData[id] != null) {
                    soundData[id] = null;
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
        for (int n = 0; n < 14; n++) {
            freeSound(n);
        }
    }

    /**
     * Hands the sound id, channel and loop count to a SoundTask started on its own thread, so the
     * caller returns at once.
     */
    static void playSoundAsync(int soundId, int channel, int loopCount) {
        SoundTask task = new SoundTask();
        task.soundId = soundId;
        task.channel = channel;
        task.loopCount = loopCount;
        new Thread(task).start();
    }

    /**
     * Replaces whatever plays on the channel with a new player for the slot's bytes; loopCount -1
     * repeats without end and 1 plays once. A request is dropped when sound is off, when channel 1
     * is asked for while channel 0 plays, or while another request is being started. An empty slot
     * or unplayable bytes make the calls below throw; the exception is swallowed, and the guard is
     * still cleared afterward.
     */
    static void playSound(int soundId, int channel, int loopCount) {
        if (!soundEnabled) {
            return;
        }
        try {
            if (channel == 1 && isPlaying(0)) {
                return;
            }
            if (startingSound) {
                return;
            }
            startingSound = true;
            stopSound(channel);
            players[channel] = createPlayer(soundData[soundId]);
            players[channel].setLoopCount(loopCount);
            players[channel].start();
        } catch (Exception e) {}
        startingSound = false;
    }

    /**
     * Stops, deallocates and closes the channel's player and clears the slot, or does this for
     * both channels when channel is -1; errors are ignored.
     */
    static void stopSound(int channel) {
        if (channel != -1) {
            try {
                if (players[channel] != null) {
                    players[channel].stop();
                    players[channel].deallocate();
                    players[channel].close();
                    players[channel] = null;
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
        for (int n = 0; n < 2; n++) {
            stopSound(n);
        }
    }

    /**
     * Only started players are stopped and only their bits are set, so a channel that had already
     * finished is not restarted later.
     */
    private static void pauseSounds() {
        pausedChannels = 0;
        for (int n = 0; n < 2; n++) {
            if (isPlaying(n)) {
                pausedChannels |= 1 << n;
                try {
                    players[n].stop();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Restarts the channels recorded by pauseSounds that still have a player. A channel stopped by
     * stopSound while paused has a null player and stays silent.
     */
    private static void resumeSounds() {
        if (players == null) {
            return;
        }
        for (int n = 0; n < 2; n++) {
            if ((pausedChannels & 1 << n) != 0 && players[n] != null) {
                try {
                    players[n].start();
                } catch (Exception e) {}
            }
        }
        pausedChannels = 0;
    }

    /**
     * Only the STARTED state counts; a player that has reached the end of its media is no longer
     * in that state.
     */
    private static boolean isPlaying(int channel) {
        if (players[channel] != null && players[channel].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Reads record 1 of an existing store. A missing store or record gives null, which enterState
     * takes to mean there is no saved data.
     */
    private static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the store when needed and keeps the data in record 1: it is added as the first
     * record of an empty store and overwritten otherwise. Any error returns false.
     */
    private static boolean saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void clearPack() {
        loadedPack = -1;
        packEntries = null;
    }

    // resource ids hold the pack number in the high bits and the entry index in the low byte
    static byte[] loadResource(int id) {
        // For example, id 1030 is pack 4, entry 6. A cache miss opens resource /4 and reads the
        // whole pack into packEntries; later ids in pack 4 come from the cache until another pack
        // is asked for.
        int pack = id >> 8;
        if (loadedPack != pack) {
            clearPack();
            String path = new StringBuffer().append("/").append(pack).toString();
            if (packStream != null) {
                closePack();
            }
            try {
                if (path.charAt(0) != '/') {
                    path = new StringBuffer().append("/").append(path).toString();
                }
                packStream = "".getClass().getResourceAsStream(path);
            } catch (Exception e) {}
            // Pack layout: a 4-byte value that is skipped, a one-byte entry count, then one
            // little-endian end offset per entry. offsets[0] stays 0, so entry n spans offsets[n]
            // to offsets[n + 1]. With end offsets 10 and 25, entry 0 is 10 bytes and entry 1 is
            // 15. The entries follow the table and are read back to back.
            readInt();
            int count = readByte() & 0xff;
            int[] offsets = new int[count + 1];
            for (int n = 1; n <= count; n++) {
                offsets[n] = readInt();
            }
            packEntries = new byte[count][];
            for (int n = 0; n < count; n++) {
                packEntries[n] = new byte[offsets[n + 1] - offsets[n]];
                try {
                    // Read errors are ignored, leaving the rest of that entry as zeros.
                    new DataInputStream(packStream).readFully(packEntries[n]);
                } catch (Exception e) {}
            }
            // A missing pack leaves packStream null, so every read returns 0. The pack is then
            // cached with no entries, and the lookup below throws.
            closePack();
            loadedPack = pack;
        }
        return packEntries[id & 0xff];
    }

    private static void closePack() {
        try {
            packStream.close();
        } catch (Exception e) {}
        packStream = null;
    }

    /**
     * Returns -1 at the end of the stream, as InputStream.read does, and 0 when the read throws,
     * for example on a null stream.
     */
    private static int readByte() {
        try {
            return packStream.read();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads little-endian: bytes 0x10 0x27 0x00 0x00 give 10000.
     */
    private static int readInt() {
        try {
            return packStream.read() | packStream.read() << 8 | packStream.read() << 16 | packStream.read() << 24;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Indexes into the table that currentTable selects; opcode 14 must have loaded that table.
     */
    static byte[] getText(int index) {
        return textTables[currentTable][index];
    }

    /**
     * Little-endian 32-bit read; each byte is masked so that the sign bit of a negative byte does
     * not spread.
     */
    static int readInt32(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
                | (data[offset + 3] & 0xff) << 24;
    }

    /**
     * Little-endian and signed: bytes 0xFF 0xFF give -1. Callers that need counts up to 65535
     * therefore mask the result with 0xffff.
     */
    static short readShort(byte[] data, int offset) {
        return (short) (data[offset] & 0xff | (data[offset + 1] & 0xff) << 8);
    }

    /**
     * Reads size bytes, low byte first: bytes 0x34 0x12 with size 2 give 0x1234. Size 0 gives 0.
     */
    static int readLittleEndian(byte[] data, int offset, int size) {
        if (size == 0) {
            return 0;
        }
        int value = 0;
        for (int n = 0; n < size; n++) {
            value |= (data[offset] & 0xff) << (n << 3);
            offset++;
        }
        return value;
    }

    /**
     * Both bounds are inclusive: randomRange(1, 6) adds the absolute random value modulo 6 to 1,
     * giving 1 to 6.
     */
    static final int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Resource layout: a 2-byte signed count, then count elements of 1, 2 or 4 little-endian
     * bytes. Any other elementSize returns null, and callers cast the result to byte[], short[] or
     * int[] to match.
     */
    static Object loadArray(int id, int elementSize) {
        byte[] data = loadResource(id);
        int pos = 0;
        short count = readShort(data, 0);
        pos += 2;
        if (elementSize == 1) {
            byte[] bytes = new byte[count];
            System.arraycopy(data, 2, bytes, 0, bytes.length);
            return bytes;
        }
        if (elementSize == 2) {
            short[] shorts = new short[count];
            for (int n = 0; n < count; n++) {
                shorts[n] = readShort(data, pos);
                pos += 2;
            }
            return shorts;
        }
        if (elementSize == 4) {
            int[] ints = new int[count];
            for (int n = 0; n < count; n++) {
                ints[n] = readInt32(data, pos);
                pos += 4;
            }
            return ints;
        }
        return null;
    }

    /**
     * Blends a color at alpha 0 to 255 over a rectangle by tiling the 32 by 32 block, clipped to
     * the rectangle, and then restores the caller's clip.
     */
    static void fillAlphaRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        int argb = color & 0xffffff | alpha << 24;
        if (fillPixels[0] != argb) {
            fillPixels[0] = argb;
            // Doubling copy: copying 1, 2, 4 and so on up to 512 pixels onto the following range
            // fills all 1024 in ten copies. It runs only when the color changes.
            for (int n = 1; n < 1024; n <<= 1) {
                System.arraycopy(fillPixels, 0, fillPixels, n, n);
            }
        }
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        // setClip replaces the clip, so the edge tiles are trimmed to the rectangle. A 240 by 320
        // rectangle takes 8 by 10 = 80 drawRGB calls.
        graphics.setClip(x, y, width, height);
        int px = x;
        int right = x + width;
        int bottom = y + height;
        for (int py = y; py < bottom; py += 32) {
            for (; px < right; px += 32) {
                graphics.drawRGB(fillPixels, 0, 32, px, py, 32, 32, true);
            }
            px = x;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Duration is in milliseconds; nothing happens while vibration is turned off.
     */
    static void vibrate(int duration) {
        if (vibrationEnabled) {
            Display.getDisplay(midlet).vibrate(duration);
        }
    }

    /**
     * Linear interpolation: time 0 gives from and time equal to duration gives to. From 0 to 255
     * at time 200 of 400 gives 127, since integer division truncates. duration must not be 0.
     */
    static int mapRange(int from, int to, int time, int start, int duration) {
        return (from * (duration - time) + to * time) / duration;
    }

    /**
     * Applies the queued stack changes, then runs the top state: 0 is the fade, 1 runs scripts
     * only, 2 is stage select, 3 is the chase and 4 is a menu over a frozen scene.
     */
    private static void update() {
        if (pendingState >= 0) {
            setState(pendingState, true);
            pendingState = -1;
        }
        if (pendingPush >= 0) {
            pushState(pendingPush, true);
            pendingPush = -1;
        }
        if (pendingPop) {
            popState(true);
            pendingPop = false;
        }
        switch (stateStack[stackTop]) {
            case 0:
                // With flag value 1 the state beneath keeps running: stackTop is lowered for the
                // nested call and then restored, so the fade stays on top.
                if ((fadeFlags & 1) != 0) {
                    stackTop--;
                    update();
                    stackTop++;
                }
                // Each frame adds 40 ms, so a 400 ms fade takes 10 frames. The pop is queued and
                // happens at the start of the following frame.
                if ((fadeTime += 40) >= fadeDuration) {
                    fadeTime = fadeDuration;
                    popState(false);
                }
                return;
            case 1:
                updateScripts();
                return;
            case 2:
                updateScripts();
                // While a new stage is being revealed, navigation waits until marker actor
                // actors[0][4] is idle; break leaves the switch.
                if (unlockedStage >= 0) {
                    if (actors[0][4].isIdle()) {
                        unlockedStage = -1;
                    }
                    break;
                }
                // Input is read only once the player marker has stopped moving.
                if (!player.isMoving()) {
                    int previous = Script.vars[0];
                    if (shownStage != previous) {
                        drawStageImage(previous);
                    }
                    // Key 4 or code -3 moves to the previous stage. Key 6 or code -4 moves to the
                    // next, up to the highest unlocked stage in Script.vars[1] and never past 3.
                    // Key 5, code -5 or code -6 jumps to label 15. Example: at stage 1 with
                    // vars[1] equal to 2, the next key selects stage 2 and sets param 1 of
                    // actors[2][31] to 41.
                    if ((keysPressed & 0x1010) != 0) {
                        if (Script.vars[0] > 0) {
                            Script.vars[0] = Script.vars[0] - 1;
                            playSoundAsync(3, 1, 1);
                            actors[2][31].setParam(1, 39 + Script.vars[0]);
                        }
                    } else if ((keysPressed & 0x2040) != 0) {
                        if (Script.vars[0] < Script.vars[1] && Script.vars[0] < 3) {
                            Script.vars[0] = Script.vars[0] + 1;
                            playSoundAsync(3, 1, 1);
                            actors[2][31].setParam(1, 39 + Script.vars[0]);
                        }
                    } else if ((keysPressed & 0x24020) != 0) {
                        gotoLabel(15);
                    }
                    // A stage change starts the marker moving on both axes toward the new stage's
                    // stored position, with the same argument 500 for each.
                    if (previous != Script.vars[0]) {
                        int stage = Script.vars[0];
                        player.startMotion(0, 0, stagePositions[stage << 1], 500, 0, 0, 0);
                        player.startMotion(1, 0, stagePositions[(stage << 1) + 1], 500, 0, 0, 0);
                    }
                }
                return;
            case 3:
                {
                    updateScripts();
                    // Code -6 queues state 4, so the menu opens at the start of the next frame.
                    if ((keysPressed & 0x20000) != 0) {
                        setState(4, false);
                    }
                    // Once every item is collected, label 26 is taken as soon as neither the
                    // player nor the chaser is in state 2.
                    if (allCollected && player.state != 2 && chaser.state != 2) {
                        gotoLabel(26);
                        break;
                    }
                    // Script triggers on 24-pixel tiles: in stage 0 at column 7, row 17 while
                    // Script.vars[5] is set, and in stage 2 at column 5, row 18. Setting the
                    // player to state 2 first makes each trigger fire once.
                    int stage;
                    if ((stage = Script.vars[0]) == 0 && player.x / 24 == 7 && player.y / 24 == 17
                            && Script.vars[5] != 0 && player.state != 2) {
                        player.state = 2;
                        scripts[1].gotoLabel(5);
                    }
                    if (stage == 2 && player.x / 24 == 5 && player.y / 24 == 18 && player.state != 2) {
                        player.state = 2;
                        scripts[1].gotoLabel(11);
                    }
                    // The camera's param 0 is 256 or 257, the ids of group 1 slots 0 and 1, where
                    // opcode 59 puts the player and the chaser. Key 0 flips it, and cameraOnPlayer
                    // is passed to player.control.
                    if (player.state != 2) {
                        cameraOnPlayer = camera.params[0] == 256;
                        player.control(cameraOnPlayer);
                        if ((keysPressed & 1) != 0) {
                            camera.params[0] = cameraOnPlayer ? 257 : 256;
                        }
                    }
                    if (chaser.state == 1) {
                        chaser.followWaypoints();
                    }
                    sight: {
                        // The sight test runs only while nothing is caught and the chaser is in
                        // neither state 0 nor state 2. The player must be within 120 pixels on
                        // both axes and inside a cone in the facing direction (2 toward smaller x,
                        // 3 toward larger x, 0 toward smaller y, 1 toward larger y) whose sideways
                        // reach is up to twice its forward distance. Example: chaser at (100, 100)
                        // facing 3 and player at (160, 190) give dx 60 and dy 90, and 90 <= 120,
                        // so caught becomes 1.
                        if (caught == 0 && chaser.state != 2 && chaser.state != 0) {
                            int dx = Math.abs(player.x - chaser.x);
                            int dy = Math.abs(player.y - chaser.y);
                            if (dx <= 120 && dy <= 120) {
                                if ((Actor.chaserFacing == 2 && player.x <= chaser.x
                                        || Actor.chaserFacing == 3 && player.x >= chaser.x) && dy <= dx << 1) {
                                    caught = 1;
                                }
                                if ((Actor.chaserFacing == 0 && player.y <= chaser.y
                                        || Actor.chaserFacing == 1 && player.y >= chaser.y) && dx <= dy << 1) {
                                    caught = 1;
                                }
                            }
                            // a blocking tile on the line between chaser and player breaks the sight
                            if (caught > 0 && (dx > 0 || dy > 0)) {
                                int playerCol = player.x / 24;
                                int playerRow = player.y / 24;
                                int chaserCol = chaser.x / 24;
                                int chaserRow = chaser.y / 24;
                                int deltaCol = playerCol - chaserCol;
                                int deltaRow = playerRow - chaserRow;
                                TileMap map = mapActor.grid;
                                // Steps one tile at a time along the longer axis and takes the
                                // other coordinate from the slope by integer division. From chaser
                                // tile (2, 3) to player tile (6, 5) it visits (3, 3), (4, 4), (5,
                                // 4) and (6, 5). Any overlay tile of 101 or more on the way clears
                                // caught, including the player's own tile; reaching the player's
                                // column or row keeps it.
                                if (Math.abs(deltaCol) >= Math.abs(deltaRow)) {
                                    int step = deltaCol < 0 ? -1 : 1;
                                    int col = chaserCol;
                                    int row;
                                    do {
                                        if (col == playerCol) {
                                            break sight;
                                        }
                                        col += step;
                                        row = chaserRow + (col - chaserCol) * deltaRow / deltaCol;
                                    } while (map.getTile(map.overlayLayer, col, row) < 101);
                                    caught = 0;
                                } else {
                                    int step = deltaRow < 0 ? -1 : 1;
                                    int row = chaserRow;
                                    int col;
                                    do {
                                        if (row == playerRow) {
                                            break sight;
                                        }
                                        row += step;
                                        col = chaserCol + (row - chaserRow) * deltaCol / deltaRow;
                                    } while (map.getTile(map.overlayLayer, col, row) < 101);
                                    caught = 0;
                                }
                            }
                        }
                    }
                    // The capture starts once. The chaser enters state 2 and stops, and the camera
                    // is locked with param 0 set to 4095 and sent to the midpoint of the two
                    // actors less half of the 240 by 320 screen. Script 2 then jumps to label 255,
                    // and caught moves to 2.
                    if (caught == 1) {
                        chaser.state = 2;
                        chaser.sendMove(10, true, Actor.chaserFacing);
                        if (camera.params[0] == 257) {
                            player.state = 1;
                        }
                        if (camera.params[0] != 4095) {
                            camera.setParam(0, 4095);
                            int centerX = (player.x + chaser.x) / 2 - 120;
                            int centerY = (player.y + chaser.y) / 2 - 160;
                            camera.startMotion(0, 0, centerX, 500, 0, 0, 0);
                            camera.startMotion(1, 0, centerY, 500, 0, 0, 0);
                        }
                        chaser.startMotion(0, 7, 0, 0, 0, 0, 0);
                        chaser.startMotion(1, 7, 0, 0, 0, 0, 0);
                        scripts[2].gotoLabel(255);
                        caught = 2;
                    }
                    // While a capture is under way and the player is not in state 2, the chase
                    // ends this frame. Both actors stop, the current script takes label 27 and
                    // script 1 label 255, and state 1 replaces state 3 at once. Counter actor 2/5
                    // then plays animation 10 + Script.vars[2].
                    if (caught > 0 && player.state != 2) {
                        chaser.state = 1;
                        Actor.walkDir = Actor.chaserFacing;
                        player.startMotion(0, 7, 0, 0, 0, 0, 0);
                        player.startMotion(1, 7, 0, 0, 0, 0, 0);
                        gotoLabel(27);
                        scripts[1].gotoLabel(255);
                        setState(1, true);
                        Actor counter = actors[2][5];
                        counter.sprite.start(11 + Script.vars[2] - 1, false);
                        counter.flash(100, 1000);
                    }
                    Actor notice;
                    // Ids 519 and 518 are group 2 slots 7 and 6. They are removed once
                    // Script.vars[8] is 0 and actor 2/7 exists with no shake running.
                    if (Script.vars[8] == 0 && (notice = actors[2][7]) != null && !notice.hasShake()) {
                        removeActor(519);
                        removeActor(518);
                    }
                    // Thirteen star presses followed by key 0 take label 26; thirteen pound
                    // presses followed by key 0 take label 27 and switch to state 1. Key 0 resets
                    // any other count without effect.
                    if ((keysPressed & 1) != 0) {
                        if (cheatCounter == 13) {
                            gotoLabel(26);
                        }
                        if (cheatCounter == -13) {
                            gotoLabel(27);
                            setState(1, true);
                        }
                        cheatCounter = 0;
                    }
                    if ((keysPressed & 0x8000) != 0) {
                        cheatCounter++;
                    }
                    if ((keysPressed & 0x10000) != 0) {
                        cheatCounter--;
                    }
                    return;
                }
            case 4:
                // The menu state updates only the open menu; scripts and actors do not advance.
                activeMenu.update();
                break;
            default:
                break;
        }
    }

    /**
     * Paints the top state; states 1 to 3 share drawScene.
     */
    private static void paintState(Graphics graphics) {
        switch (stateStack[stackTop]) {
            case 0:
                {
                    // Flag value 2 paints the state beneath first, so the fade is laid over the
                    // live scene.
                    if ((fadeFlags & 2) != 0) {
                        stackTop--;
                        paintState(graphics);
                        stackTop++;
                    }
                    int alpha;
                    // Direction 1 moves alpha from fadeFrom to fadeTo over the fade; any other
                    // direction runs the same range backward.
                    if (fadeDirection == 1) {
                        alpha = mapRange(fadeFrom, fadeTo, fadeTime, 0, fadeDuration);
                    } else {
                        alpha = mapRange(fadeTo, fadeFrom, fadeTime, 0, fadeDuration);
                    }
                    fillAlphaRect(graphics, 0, 0, 240, 320, fadeColor, alpha);
                    return;
                }
            case 1:
                drawScene(graphics);
                return;
            case 2:
                drawScene(graphics);
                return;
            case 3:
                drawScene(graphics);
                return;
            case 4:
                // The menu sits on the snapshot that drawScreen(6) drew into the back buffer when
                // state 4 was entered.
                graphics.drawImage(backBuffer, 0, 0, 0);
                activeMenu.draw(graphics, false);
                drawSoftKeys(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * The immediate form swaps the top entry: exitState receives the old state and the new one,
     * and enterState receives the new state and the old one.
     */
    static void setState(int state, boolean now) {
        if (now) {
            exitState(stateStack[stackTop], state);
            enterState(state, stateStack[stackTop]);
            stateStack[stackTop] = state;
            return;
        }
        pendingState = state;
    }

    /**
     * The immediate form enters the new state before storing it, so enterState still sees the old
     * top as previous, or -1 on an empty stack. Pushing over a fade lifts the input lock.
     */
    private static void pushState(int state, boolean now) {
        if (now) {
            if (stackTop >= 0) {
                if (stateStack[stackTop] == 0) {
                    inputLocked = false;
                }
                enterState(state, stateStack[stackTop]);
            } else {
                enterState(state, -1);
            }
            stateStack[++stackTop] = state;
            return;
        }
        pendingPush = state;
    }

    /**
     * The immediate form needs at least two entries. If the state returned to is a fade, input is
     * locked again and all key masks are cleared.
     */
    private static void popState(boolean now) {
        if (now) {
            int below = stateStack[stackTop - 1];
            exitState(stateStack[stackTop], below);
            if (below == 0) {
                inputLocked = true;
                keysReleased = 0;
                keysPressed = 0;
                keysHeld = 0;
            }
            stackTop--;
            return;
        }
        pendingPop = true;
    }

    /**
     * Called before the stack changes. previous is the state being left or covered, or -1 for the
     * very first push.
     */
    private static void enterState(int state, int previous) {
        switch (state) {
            case 0:
                // Clearing the masks stops keys that were held when the fade began from still
                // reading as held after it ends.
                inputLocked = true;
                keysReleased = 0;
                keysPressed = 0;
                keysHeld = 0;
                return;
            case 1:
                {
                    // Runs only on the first entry: it allocates the sprite, actor and script
                    // tables and reads the script header from resource 0. Later entries into state
                    // 1 keep everything as it is.
                    if (previous == -1) {
                        spriteSets = new SpriteSheet[14];
                        backBuffer = Image.createImage(264, 360);
                        backGraphics = backBuffer.getGraphics();
                        actors = new Actor[3][];
                        actorOrder = new int[3][];
                        actorCount = new int[3];
                        for (int group = 0; group < 3; group++) {
                            actors[group] = new Actor[32];
                            actorOrder[group] = new int[32];
                            actorCount[group] = 0;
                        }
                        storedActors = new Actor[6];
                        scripts = new Script[3];
                        byte[] header = loadResource(0);
                        int pos = 0;
                        Script.opcodeCount = readShort(header, 0) & 0xffff;
                        pos += 2;
                        int varCount = readShort(header, 2) & 0xffff;
                        pos += 2;
                        // per opcode: parameter count, instruction length, then the size of each parameter
                        Script.opcodes = new byte[Script.opcodeCount][];
                        // Each opcodes entry holds the parameter count, the instruction length,
                        // then the size of each parameter. An opcode with sizes 2, 1 and 4 becomes
                        // {3, 12, 2, 1, 4}, its length being 5 plus the sizes.
                        for (int op = 0; op < Script.opcodeCount; op++) {
                            int count = header[pos++] & 0xff;
                            int length = 5;
                            Script.opcodes[op] = new byte[count + 2];
                            Script.opcodes[op][0] = (byte) count;
                            for (int p = 0; p < count; p++) {
                                Script.opcodes[op][p + 2] = header[pos++];
                                length += Script.opcodes[op][p + 2];
                            }
                            Script.opcodes[op][1] = (byte) length;
                        }
                        Script.vars = new int[varCount];
                        // Script.load(1) goes into slot 0; opcode 24 fills slots 1 and 2 later.
                        Script mainScript = Script.load(1);
                        scripts[0] = mainScript;
                        dataTable = (int[]) loadArray(2, 4);
                        loadArray(3, 4);
                        byte[] saved;
                        // The saved bytes are the ones saveSettings writes: byte 0 goes to
                        // Script.vars[1], the highest unlocked stage, and byte 1 is the vibration
                        // flag.
                        if ((saved = loadRecord("CGTVQ")) != null) {
                            byte unlocked = saved[0];
                            Script.vars[1] = unlocked;
                            vibrationEnabled = saved[1] != 0;
                        }
                    }
                    return;
                }
            case 2:
                {
                    // Resource 1030 is pack 4, entry 6. Markers 1 to 3 with n <= Script.vars[1]
                    // are moved to (480, 640), off the 240 by 320 screen, and the rest sit on
                    // their stage positions. Marker 4 appears only while an unlocked stage is
                    // pending.
                    stagePositions = (short[]) loadArray(1030, 2);
                    int stage;
                    shownStage = stage = Script.vars[0];
                    player = actors[0][6];
                    player.setPosition(stagePositions[stage << 1], stagePositions[(stage << 1) + 1]);
                    for (int n = 1; n < 4; n++) {
                        if (n <= Script.vars[1]) {
                            actors[0][n].setPosition(480, 640);
                        } else {
                            actors[0][n].setPosition(stagePositions[n << 1], stagePositions[(n << 1) + 1]);
                        }
                    }
                    if (unlockedStage >= 0) {
                        actors[0][4].setPosition(stagePositions[unlockedStage << 1],
                                stagePositions[(unlockedStage << 1) + 1]);
                    } else {
                        actors[0][4].setPosition(480, 640);
                    }
                    actors[2][31].setParam(1, 39 + Script.vars[0]);
                    return;
                }
            case 3:
                return;
            // Draws the dimmed scene into the back buffer, sets soft keys 16 and 17, shows stored
            // menu actor 4 and plays sound 3.
            case 4:
                drawScreen(6);
                setSoftKeys(16, 17);
                openMenu(4);
                playSoundAsync(3, 1, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Called before the stack changes, with the state that will be shown next.
     */
    private static void exitState(int state, int next) {
        switch (state) {
            case 0:
                inputLocked = false;
                return;
            case 1:
                return;
            case 2:
                // Stage positions and the player reference are dropped when stage select is left.
                stagePositions = null;
                player = null;
                return;
            case 3:
                return;
            case 4:
                activeMenu = null;
                break;
            default:
                break;
        }
    }

    /**
     * 65535 leaves a side unchanged. The right key's frame is one past the left frame for the same
     * id, so setSoftKeys(16, 17) gives left frame 0 and right frame 3. Ids outside 16 to 19 give
     * frame 65534.
     */
    static void setSoftKeys(int left, int right) {
        if (left != 65535) {
            leftSoftKey = left;
            leftSoftFrame = softKeyFrame(left);
        }
        if (right != 65535) {
            rightSoftKey = right;
            if ((rightSoftFrame = softKeyFrame(right)) != 65534) {
                rightSoftFrame++;
            }
        }
    }

    /**
     * Draws from sprite sheet 1 at (0, 320) and (240, 320), the bottom corners of the screen.
     */
    private static void drawSoftKeys(Graphics graphics) {
        if (leftSoftKey != 65534) {
            spriteSets[1].drawTiles(graphics, leftSoftFrame, 0, 320, 0);
        }
        if (rightSoftKey != 65534) {
            spriteSets[1].drawTiles(graphics, rightSoftFrame, 240, 320, 0);
        }
    }

    private static int softKeyFrame(int softKey) {
        if (softKey == 16) {
            return 0;
        }
        if (softKey == 17) {
            return 2;
        }
        if (softKey == 18) {
            return 4;
        }
        if (softKey == 19) {
            return 6;
        }
        return 65534;
    }

    private static void startFade(int direction, int duration, int flags, int red, int green, int blue,
            int fromAlpha, int toAlpha) {
        fadeDirection = direction;
        fadeDuration = duration;
        fadeFlags = flags;
        fadeColor = -16777216;
        fadeFrom = 0;
        fadeTo = 255;
        fadeTime = 0;
    }

    /**
     * Scripts run from slot 2 down to 0. For each one, a pressed key that matches a binding jumps
     * to the binding's label and clears all bindings; the soft key bits match only while that soft
     * key is shown. Instructions then run until one returns false or the script ends, and the
     * actors update afterward, group by group in slot order. When the loop ends, currentScript
     * holds scripts[0], even if that is null, because the assignment comes before the test.
     */
    private static void updateScripts() {
        for (int n = 2; n >= 0; n--) {
            if ((currentScript = scripts[n]) != null) {
                if (keysPressed != 0 && currentScript.keyBindingCount > 0) {
                    for (int b = 0; b < currentScript.keyBindingCount; b += 2) {
                        if ((keysPressed & currentScript.keyBindings[b]) != 0
                                && ((keysPressed & 0x20000) == 0 || leftSoftKey != 65534)
                                && ((keysPressed & 0x40000) == 0 || rightSoftKey != 65534)) {
                            gotoLabel(currentScript.keyBindings[b + 1]);
                            currentScript.keyBindingCount = 0;
                            break;
                        }
                    }
                }
                // When execute returns false the position stays put, so the instruction runs again
                // next frame unless it advanced the script itself.
                while (!currentScript.atEnd() && execute(currentScript.peek(), currentScript.slots, true,
                        currentScript.getCount())) {
                    currentScript.next();
                }
            }
        }
        for (int group = 0; group < 3; group++) {
            int count = actorCount[group];
            for (int n = 0; n < count; n++) {
                actors[group][actorOrder[group][n]].update();
            }
        }
    }

    /**
     * Paint order: the back buffer when enabled, the map, actor groups 0 and 1 with the camera,
     * the upper map layers, group 2 without the camera, then the soft keys.
     */
    private static void drawScene(Graphics graphics) {
        if (drawBackBuffer) {
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
        TileMap map;
        if ((map = mapActor == null ? null : mapActor.grid) != null) {
            map.paint(graphics);
        }
        // cover is 1 when the map has at least two layers, and only then is group 1 depth sorted.
        int cover = map != null ? map.layerCount >= 2 ? 1 : -1 : -1;
        boolean hasCamera = camera != null;
        for (int group = 0; group < 2; group++) {
            if (group == 1 && cover >= 0) {
                int count = actorCount[group];
                // The previous order is kept between frames, so the sort usually starts nearly
                // done. It is rebuilt after an actor is created in group 1, after any removal, and
                // by opcode 60.
                if (sortOrder[0] == -1) {
                    for (int n = 0; n < count; n++) {
                        sortOrder[n] = n;
                    }
                }
                // order by y so that lower actors are drawn on top
                for (int n = 0; n < count - 1; n++) {
                    // Exchange sort: after pass n, position n holds the smallest y among the
                    // remaining actors; equal y values are not swapped.
                    for (int m = n; m < count; m++) {
                        if (actors[group][actorOrder[group][sortOrder[n]]].y
                                > actors[group][actorOrder[group][sortOrder[m]]].y) {
                            int swap = sortOrder[n];
                            sortOrder[n] = sortOrder[m];
                            sortOrder[m] = swap;
                        }
                    }
                }
                for (int n = 0; n < count; n++) {
                    Actor actor = actors[group][actorOrder[group][sortOrder[n]]];
                    actor.draw(graphics, hasCamera);
                    // For an actor marked depthSorted, the map is asked to paint around it after
                    // the actor itself is drawn.
                    if (cover >= 0 && actor.depthSorted) {
                        mapActor.grid.paintNeighbors(graphics, actor);
                    }
                }
            } else {
                int count = actorCount[group];
                for (int n = 0; n < count; n++) {
                    actors[group][actorOrder[group][n]].draw(graphics, hasCamera);
                }
            }
        }
        if (map != null) {
            map.paintUpperLayers(graphics);
        }
        int count = actorCount[2];
        for (int n = 0; n < count; n++) {
            actors[2][actorOrder[2][n]].draw(graphics, false);
        }
        // Skipped when drawing into the back buffer, so the snapshots made by drawScreen(6) carry
        // no soft keys.
        if (graphics != backGraphics) {
            drawSoftKeys(graphics);
        }
    }

    /**
     * Slots below start are filled by the caller; gotoLabel puts the label in slot 0. The rest
     * come from Script.defaultValue. start is also passed on as the argument count.
     */
    private static boolean runCommand(int opcode, int start) {
        int first = start;
        int count = Script.slotCount(opcode);
        for (; start < count; start++) {
            paramBuffer[start] = Script.defaultValue(opcode, start);
        }
        // fromScript is false, so commands that would advance the script themselves skip that
        // step.
        return execute(opcode, paramBuffer, false, first);
    }

    // returns true when the script may continue with its next instruction in the same frame
    private static boolean execute(int opcode, int[] args, boolean fromScript, int argCount) {
        switch (opcode) {
            case 0:
                return true;
            case 1:
                currentScript.gotoLabel(args[0]);
                return true;
            // Adds a key binding. Keys 1 to 6 pick a mask, for example 3 gives 1028 (code -1 or
            // digit 2), and args[1] is the label; key 0 clears all bindings. There is room for 12
            // ints, six pairs, and a seventh pair throws.
            case 2:
                {
                    if (currentScript.keyBindings == null) {
                        currentScript.keyBindings = new int[12];
                        currentScript.keyBindingCount = 0;
                    }
                    int key;
                    if ((key = args[0]) == 0) {
                        currentScript.keyBindingCount = 0;
                    } else {
                        if (key == 1) {
                            currentScript.keyBindings[currentScript.keyBindingCount] = 147488;
                        }
                        if (key == 2) {
                            currentScript.keyBindings[currentScript.keyBindingCount] = 262144;
                        }
                        if (key == 3) {
                            currentScript.keyBindings[currentScript.keyBindingCount] = 1028;
                        }
                        if (key == 4) {
                            currentScript.keyBindings[currentScript.keyBindingCount] = 2304;
                        }
                        if (key == 5) {
                            currentScript.keyBindings[currentScript.keyBindingCount] = 4112;
                        }
                        if (key == 6) {
                            currentScript.keyBindings[currentScript.keyBindingCount] = 8256;
                        }
                        currentScript.keyBindings[currentScript.keyBindingCount + 1] = args[1];
                        currentScript.keyBindingCount += 2;
                    }
                    return true;
                }
            // Conditions chained by opcodes 4 and 5 combine strictly left to right, so 3 a, 4 b, 5
            // c gives (a and b) or c. A false result moves the position record by record to the
            // first opcode 6 or 7 and reads its slots; the scan keeps no count of nested blocks.
            case 3:
                {
                    // if: following opcodes 4 and 5 combine further conditions with and / or
                    boolean result = evaluateCondition(args, 0, argCount - 1);
                    int next = currentScript.peekOpcode();
                    while (true) {
                        if (next != 4 && next != 5) {
                            if (!result) {
                                Script script = currentScript;
                                int op;
                                while ((op = script.peek()) != 6 && op != 7) {
                                    script.pos += script.recordLength();
                                }
                                script.readSlots();
                            }
                            return true;
                        }
                        currentScript.next();
                        int[] nextArgs = currentScript.slots;
                        int nextCount = currentScript.getCount();
                        if (next == 4) {
                            result &= evaluateCondition(nextArgs, 0, nextCount - 1);
                        } else {
                            result |= evaluateCondition(nextArgs, 0, nextCount - 1);
                        }
                        next = currentScript.peekOpcode();
                    }
                }
            case 4:
                return true;
            case 5:
                return true;
            case 6:
                {
                    // Reached only after the preceding branch has run, so the else part is skipped
                    // up to the first opcode 7.
                    Script script = currentScript;
                    while (true) {
                        if (script.peek() == 7) {
                            script.readSlots();
                            return true;
                        }
                        script.pos += script.recordLength();
                    }
                }
            case 7:
                return true;
            case 8:
                {
                    // Loading commands advance the script and return false, so execution stops for
                    // this frame and resumes after this instruction on the next. Called through
                    // runCommand, they only load.
                    int slot = args[1];
                    int resource = args[0];
                    spriteSets[slot] = SpriteSheet.load(resource, 16);
                    if (fromScript) {
                        currentScript.next();
                    }
                    return false;
                }
            case 9:
                spriteSets[args[0]] = null;
                return true;
            case 10:
                {
                    // Any previous bytes in the slot are dropped first, so a failed load leaves
                    // the slot empty.
                    int slot = args[1];
                    int resource = args[0];
                    try {
                        freeSound(slot);
                        byte[] data = loadResource(resource);
                        soundData[slot] = data;
                    } catch (Exception e) {}
                    if (fromScript) {
                        currentScript.next();
                    }
                    return false;
                }
            case 11:
                freeSound(args[0]);
                return true;
            case 12:
                // Sounds 3 and up play on channel 1 and lower ids on channel 0. args[1] equal to 1
                // loops forever; any other value plays once.
                playSoundAsync(args[0], args[0] >= 3 ? 1 : 0, args[1] == 1 ? -1 : 1);
                return true;
            case 13:
                stopSound(0);
                return true;
            case 14:
                {
                    // Layout: a count, then count 2-byte lengths, then the strings back to back.
                    // With count 2 and lengths 3 and 5, the strings are bytes 6 to 8 and 9 to 13.
                    int table = args[1];
                    int resource = args[0];
                    byte[] data = loadResource(resource);
                    int pos = 0;
                    int count = readShort(data, 0) & 0xffff;
                    pos += 2;
                    int[] lengths = new int[count];
                    for (int n = 0; n < count; n++) {
                        lengths[n] = readShort(data, pos) & 0xffff;
                        pos += 2;
                    }
                    textTables[table] = new byte[count][];
                    for (int n = 0; n < count; n++) {
                        textTables[table][n] = new byte[lengths[n]];
                        System.arraycopy(data, pos, textTables[table][n], 0, lengths[n]);
                        pos += lengths[n];
                    }
                    if (fromScript) {
                        currentScript.next();
                    }
                    return false;
                }
            case 15:
                {
                    int table;
                    // -1 drops both tables.
                    if ((table = args[0]) == -1) {
                        for (int n = 0; n < 2; n++) {
                            textTables[n] = null;
                        }
                    } else {
                        textTables[table] = null;
                    }
                    return true;
                }
            case 16:
                currentTable = args[0];
                return true;
            case 17:
                // Frame-counted wait: with args[0] equal to 200 the timer reads 40, 80, 120, 160
                // and 200, so the fifth frame passes and the timer resets.
                currentScript.timer += 40;
                if (currentScript.timer >= args[0]) {
                    currentScript.timer = 0;
                    return true;
                }
                return false;
            case 18:
                {
                    // Waits until actors are idle. An invalid first id means its whole group when
                    // the group is below 3, otherwise every group, so 0x1FF waits on group 1. With
                    // a valid first id, up to 16 ids are checked, stopping at the first invalid
                    // one; empty slots count as idle.
                    int group = args[0] >> 8 & 0xff;
                    if (!isValidSlot(group, args[0] & 0xff)) {
                        if (group < 3) {
                            for (int n = 0; n < actorCount[group]; n++) {
                                if (!actors[group][actorOrder[group][n]].isIdle()) {
                                    return false;
                                }
                            }
                            return true;
                        }
                        for (int g = 0; g < 3; g++) {
                            for (int n = 0; n < actorCount[g]; n++) {
                                if (!actors[g][actorOrder[g][n]].isIdle()) {
                                    return false;
                                }
                            }
                        }
                        return true;
                    }
                    for (int n = 0; n < 16; n++) {
                        int g = args[n] >> 8 & 0xff;
                        int slot = args[n] & 0xff;
                        if (!isValidSlot(g, slot)) {
                            return true;
                        }
                        Actor actor;
                        if ((actor = actors[g][slot]) != null && !actor.isIdle()) {
                            return false;
                        }
                    }
                    return true;
                }
            case 19:
                // Wall-clock wait: opcode 19 stamps the time, and opcode 20 holds until args[0]
                // milliseconds have passed.
                currentScript.startTime = System.currentTimeMillis();
                return true;
            case 20:
                if (System.currentTimeMillis() - currentScript.startTime >= args[0]) {
                    return true;
                }
                return false;
            case 21:
                // Opcode 21 fades in direction 0 and opcode 22 in direction 1, with args[0] as the
                // duration in ms. args[1] equal to 1 sets flags 3, so the scene below keeps
                // running and is painted; otherwise it is only painted. The fade is pushed at
                // once, which locks input.
                startFade(0, args[0], args[1] == 1 ? 3 : 2, 0, 0, 0, 0, 255);
                pushState(0, true);
                if (fromScript) {
                    currentScript.next();
                }
                return false;
            case 22:
                startFade(1, args[0], args[1] == 1 ? 3 : 2, 0, 0, 0, 0, 255);
                pushState(0, true);
                if (fromScript) {
                    currentScript.next();
                }
                return false;
            case 23:
                // Yields for one frame and then continues with the next instruction.
                if (fromScript) {
                    currentScript.next();
                }
                return false;
            case 24:
                {
                    // When a script replaces its own slot here, or removes it in opcode 25,
                    // returning false stops the old object; the slot's new content runs from the
                    // next frame.
                    boolean replacingSelf = currentScript == scripts[args[0]];
                    int slot = args[0];
                    Script loaded = Script.load(args[1]);
                    scripts[slot] = loaded;
                    if (replacingSelf) {
                        return false;
                    }
                    return true;
                }
            case 25:
                {
                    boolean removingSelf = currentScript == scripts[args[0]];
                    int slot = args[0];
                    scripts[slot] = null;
                    if (removingSelf) {
                        return false;
                    }
                    return true;
                }
            case 26:
                // Returns false without advancing, so the script stays on this instruction every
                // frame.
                return false;
            case 27:
                // Drops the cached pack so that its entries can be collected, and yields the
                // frame.
                clearPack();
                System.gc();
                if (fromScript) {
                    currentScript.next();
                }
                return false;
            case 28:
                setSoftKeys(args[0], args[1]);
                return true;
            case 29:
                drawScreen(args[0]);
                return true;
            case 30:
                drawBackBuffer = args[0] == 1;
                return true;
            case 31:
                {
                    // Activates one actor. If the slot is invalid, it activates every inactive
                    // actor of the group, or of every group when the group is out of range too;
                    // opcode 32 does the same for deactivation. Example: id 0xFFFF activates
                    // everything.
                    int group = args[0] >> 8 & 0xff;
                    int slot = args[0] & 0xff;
                    if (isValidSlot(group, slot)) {
                        actors[group][slot].activate();
                    } else if (group >= 0 && group < 3) {
                        for (int n = 0; n < 32; n++) {
                            if (actors[group][n] != null && actors[group][n].state == 0) {
                                actors[group][n].activate();
                            }
                        }
                    } else {
                        for (int g = 0; g < 3; g++) {
                            for (int n = 0; n < 32; n++) {
                                if (actors[g][n] != null && actors[g][n].state == 0) {
                                    actors[g][n].activate();
                                }
                            }
                        }
                    }
                    return true;
                }
            case 32:
                {
                    int group = args[0] >> 8 & 0xff;
                    int slot = args[0] & 0xff;
                    if (isValidSlot(group, slot)) {
                        actors[group][slot].deactivate();
                    } else if (group >= 0 && group < 3) {
                        for (int n = 0; n < 32; n++) {
                            if (actors[group][n] != null && actors[group][n].state != 0) {
                                actors[group][n].deactivate();
                            }
                        }
                    } else {
                        for (int g = 0; g < 3; g++) {
                            for (int n = 0; n < 32; n++) {
                                if (actors[g][n] != null && actors[g][n].state != 0) {
                                    actors[g][n].deactivate();
                                }
                            }
                        }
                    }
                    return true;
                }
            case 33:
                actors[args[0] >> 8 & 0xff][args[0] & 0xff].setPosition((short) args[1], (short) args[2]);
                return true;
            case 34:
                {
                    Actor actor = actors[args[0] >> 8 & 0xff][args[0] & 0xff];
                    actor.sprite.start(args[1], args[2] == 1);
                    actor.sprite.frameIndex = args[3];
                    return true;
                }
            case 35:
                actors[args[0] >> 8 & 0xff][args[0] & 0xff].setParam(args[1], args[2]);
                // During the chase, when script 2 sets param 0 of actor 513 (group 2, slot 1) to
                // 256, the player goes to state 1. Setting it to 257 puts the player in state 2
                // and calls control(false).
                if (stateStack[stackTop] == 3 && currentScript == scripts[2] && args[0] == 513 && args[1] == 0) {
                    if (args[2] == 256) {
                        player.state = 1;
                    }
                    if (args[2] == 257) {
                        player.state = 2;
                        player.control(false);
                    }
                }
                return true;
            case 36:
                removeActor(args[0]);
                return true;
            case 37:
                // Keeps only a reference; the actor also stays in its slot.
                storedActors[args[1]] = actors[args[0] >> 8 & 0xff][args[0] & 0xff];
                return true;
            case 38:
                {
                    // A new placeholder actor is created first so that the slot is listed in
                    // actorOrder, and the stored actor then replaces it. A menu actor (type 6)
                    // starts at its first entry again.
                    createActor(args[1], 0, 1);
                    Actor stored = storedActors[args[0]];
                    if (stored.mType == 6) {
                        stored.menu.selection = 0;
                    }
                    actors[args[1] >> 8 & 0xff][args[1] & 0xff] = stored;
                    return true;
                }
            case 39:
                // 4095 clears all six stored actors.
                if (args[0] == 4095) {
                    for (int n = 0; n < 6; n++) {
                        storedActors[n] = null;
                    }
                } else {
                    storedActors[args[0]] = null;
                }
                return true;
            case 40:
                {
                    // Arguments: args[0] is the id, args 1 to 6 are params 0 to 5, args 7 and 8
                    // the position, and args 9 and 10 params 6 and 7.
                    Actor actor = createActor(args[0], 2, 8);
                    actor.setPosition(args[7], args[8]);
                    actor.setParam(0, args[1]);
                    actor.setParam(1, args[2]);
                    actor.setParam(2, args[3]);
                    actor.setParam(3, args[4]);
                    actor.setParam(4, args[5]);
                    actor.setParam(5, args[6]);
                    actor.setParam(6, args[9]);
                    actor.setParam(7, args[10]);
                    return true;
                }
            case 41:
                {
                    // Map actor: args[1] names the tile map resource, args 2 and 3 are its params,
                    // and args 4 and 5 its position.
                    Actor actor = createActor(args[0], 4, 2);
                    actor.grid = TileMap.load(args[1]);
                    actor.setPosition(args[4], args[5]);
                    actor.setParam(0, args[2]);
                    actor.setParam(1, args[3]);
                    return true;
                }
            case 42:
                {
                    // Menu actor: its layout shorts come from resource args[1], its position from
                    // args 2 and 3, and its two styles from sprite slots args 4 and 5.
                    Actor actor = createActor(args[0], 6, 0);
                    actor.setPosition(args[2], args[3]);
                    int layout = args[1];
                    actor.menu = new MenuLayout((short[]) loadArray(layout, 2));
                    MenuLayout menu = actor.menu;
                    menu.styleA = spriteSets[args[4]];
                    menu.styleB = spriteSets[args[5]];
                    return true;
                }
            case 43:
            case 44:
            case 45:
            case 46:
                {
                    // Opcodes 43 to 46 create actor types 3, 0, 1 and 5 with 6, 5, 8 and 5 params.
                    // The position is in args 1 and 2, and the params come from args[3] onward.
                    int type = 0;
                    int paramCount = 0;
                    if (opcode == 43) {
                        type = 3;
                        paramCount = 6;
                    } else if (opcode == 44) {
                        type = 0;
                        paramCount = 5;
                    } else if (opcode == 45) {
                        type = 1;
                        paramCount = 8;
                    } else if (opcode == 46) {
                        type = 5;
                        paramCount = 5;
                    }
                    Actor actor = createActor(args[0], type, paramCount);
                    actor.setPosition(args[1], args[2]);
                    for (int n = 0; n < paramCount; n++) {
                        actor.setParam(n, args[n + 3]);
                    }
                    return true;
                }
            case 47:
                {
                    // The old camera loses its grid. A valid id binds the new camera and activates
                    // it if it is in state 0. If a map exists, the camera gets the map's grid and,
                    // after clampScroll, the bounds 0, 0, TileMap.clampX, TileMap.clampY. An
                    // invalid id leaves no camera.
                    if (camera != null) {
                        camera.grid = null;
                    }
                    int group = args[0] >> 8 & 0xff;
                    int slot = args[0] & 0xff;
                    if (isValidSlot(group, slot)) {
                        camera = actors[group][slot];
                    } else {
                        camera = null;
                    }
                    if (camera != null) {
                        if (camera.state == 0) {
                            camera.activate();
                        }
                        if (mapActor != null) {
                            camera.grid = mapActor.grid;
                            camera.grid.clampScroll();
                            camera.setBounds(0, 0, TileMap.clampX, TileMap.clampY);
                        }
                    }
                    return true;
                }
            case 48:
                {
                    int group = args[0] >> 8 & 0xff;
                    int slot = args[0] & 0xff;
                    if (isValidSlot(group, slot)) {
                        mapActor = actors[group][slot];
                    } else {
                        mapActor = null;
                    }
                    if (mapActor != null) {
                        if (mapActor.state == 0) {
                            mapActor.activate();
                        }
                        if (camera != null) {
                            camera.grid = mapActor.grid;
                            camera.grid.clampScroll();
                            camera.setBounds(0, 0, TileMap.clampX, TileMap.clampY);
                        }
                        // The map is set up with the shared back buffer and its graphics; any
                        // camera takes the new grid and bounds first.
                        mapActor.grid.setup(0, backBuffer, backGraphics);
                    }
                    return true;
                }
            case 49:
                actors[args[0] >> 8 & 0xff][args[0] & 0xff].startMotion(args[1], args[2], (short) args[3], args[4],
                        args[5], args[6], args[7]);
                return true;
            case 50:
                actors[args[0] >> 8 & 0xff][args[0] & 0xff].flash(args[1], args[2]);
                return true;
            case 51:
                actors[args[0] >> 8 & 0xff][args[0] & 0xff].startEffect(args[1], args[2], args[3], args[4]);
                // During the chase, effects on actor 513 also vibrate for args[4] ms.
                if (stateStack[stackTop] == 3 && args[0] == 513) {
                    vibrate(args[4]);
                }
                return true;
            case 52:
                {
                    int var = args[0];
                    // The value is the expression in args 1 to argCount - 1.
                    int value = evaluate(args, 1, argCount - 1, null);
                    Script.vars[var] = value;
                    return true;
                }
            case 53:
                {
                    // With start 0 every argument takes its default value, so this runs opcodes
                    // 28, 36 and 2 in their default forms.
                    runCommand(28, 0);
                    runCommand(36, 0);
                    runCommand(2, 0);
                    return true;
                }
            case 54:
                // The state change is queued for the next frame; the script moves past this
                // instruction and yields.
                setState(args[0], false);
                if (fromScript) {
                    currentScript.next();
                }
                return false;
            case 55:
                // Yields after freeing the chase scripts, sprite slots 8 to 13 and the stage
                // sounds.
                unloadStage();
                if (fromScript) {
                    currentScript.next();
                }
                return false;
            case 56:
                saveSettings();
                return true;
            case 57:
                {
                    // Advances the stage and unlocks it if it is new: vars[0] and vars[1] both
                    // equal to 1 give vars[0] 2, unlockedStage 2 and vars[1] 2, and the settings
                    // are saved. No further unlocking happens once vars[1] is 3.
                    Script.vars[0] = Script.vars[0] + 1;
                    if (Script.vars[0] > Script.vars[1] && Script.vars[1] < 3) {
                        unlockedStage = Script.vars[0];
                        Script.vars[1] = unlockedStage;
                        saveSettings();
                    }
                    return true;
                }
            case 58:
                {
                    int id = args[0];
                    int col = args[1];
                    int row = args[2];
                    // Puts the actor at the center of a 24-pixel tile: column 3, row 2 gives (84,
                    // 60).
                    actors[id >> 8 & 0xff][id & 0xff].setPosition(col * 24 + 12, row * 24 + 12);
                    return true;
                }
            case 59:
                {
                    // tiles below 40 mark the waypoints of the chaser
                    int[] found = new int[80];
                    // Each tile value t from 0 to 39 stores its tile center at found[2t] and
                    // found[2t + 1], and the path keeps pairs up to the highest t seen. Tiles 0, 1
                    // and 2 give three points in six ints. With no waypoint tiles, the path is a
                    // single point at (0, 0).
                    int last = 0;
                    TileMap map = actors[2][0].grid;
                    for (int row = 0; row < map.mapHeight; row++) {
                        for (int col = 0; col < map.mapWidth; col++) {
                            int tile;
                            if ((tile = map.getTile(map.overlayLayer, col, row)) >= 0 && tile < 40) {
                                found[tile << 1] = col * 24 + 12;
                                found[(tile << 1) + 1] = row * 24 + 12;
                                if (last < tile) {
                                    last = tile;
                                }
                            }
                        }
                    }
                    last++;
                    Actor.pathPoints = new int[last << 1];
                    System.arraycopy(found, 0, Actor.pathPoints, 0, last << 1);
                    // The player and chaser are fixed to group 1 slots 0 and 1, ids 256 and 257,
                    // each with its own Keyframes movers and depth sorting; stage 3 also sorts
                    // slots 8 and 9.
                    chaser = actors[1][1];
                    chaser.xMover = new Keyframes();
                    chaser.yMover = new Keyframes();
                    player = actors[1][0];
                    player.xMover = new Keyframes();
                    player.yMover = new Keyframes();
                    player.depthSorted = true;
                    chaser.depthSorted = true;
                    if (Script.vars[0] == 3) {
                        actors[1][8].depthSorted = true;
                        actors[1][9].depthSorted = true;
                    }
                    return true;
                }
            case 60:
                {
                    // Starts a chase. Both actors get the map grid, the chaser goes to waypoint 0,
                    // and the camera is centered on the player less 120 and 160, held within
                    // params 1 to 4, then given param 0 equal to 256. caught, allCollected and the
                    // sort order are reset.
                    player.grid = mapActor.grid;
                    chaser.grid = mapActor.grid;
                    placeChaser(0);
                    Actor target = player;
                    camera.x = target.x - 120;
                    camera.y = target.y - 160;
                    if (camera.x < camera.params[1]) {
                        camera.x = camera.params[1];
                    }
                    if (camera.x > camera.params[3]) {
                        camera.x = camera.params[3];
                    }
                    if (camera.y < camera.params[2]) {
                        camera.y = camera.params[2];
                    }
                    if (camera.y > camera.params[4]) {
                        camera.y = camera.params[4];
                    }
                    camera.setParam(0, 256);
                    actors[2][5].sprite.start(1 + Script.vars[2] - 1, false);
                    Actor.walkDir = 1;
                    sortOrder[0] = -1;
                    allCollected = false;
                    caught = 0;
                    return true;
                }
            case 61:
                {
                    // The direction comes from walkDir for player id 256 and from chaserFacing for
                    // any other id.
                    actors[args[0] >> 8 & 0xff][args[0] & 0xff].sendMove(args[1], args[2] == 1,
                            args[0] == 256 ? Actor.walkDir : Actor.chaserFacing);
                    return true;
                }
            case 62:
                {
                    createActor(args[0], 7, 1).params[0] = args[1];
                    return true;
                }
            case 63:
                {
                    // Sprite sheet 7 must already be loaded, because the animator is built from
                    // it.
                    Actor actor = createActor(args[0], 8, 4);
                    actor.params[0] = args[1];
                    actor.params[1] = 0;
                    actor.params[2] = 0;
                    actor.sprite = new Animator(spriteSets[7]);
                    actor.sprite.start(12, false);
                    return true;
                }
            case 64:
                {
                    Actor actor = actors[args[0] >> 8 & 0xff][args[0] & 0xff];
                    actor.state = args[1];
                    // Putting the player into state 2 also stops its motion on both axes.
                    if (actor == player && actor.state == 2) {
                        actor.startMotion(0, 7, 0, 0, 0, 0, 0);
                        actor.startMotion(1, 7, 0, 0, 0, 0, 0);
                    }
                    return true;
                }
            case 65:
                vibrate(args[0] * 10);
                return true;
            case 66:
                {
                    int col = args[0];
                    int row = args[1];
                    // Jumps to label 255 when the tile passes the test for the current walkDir: 0
                    // needs row >= the player's row, 1 row <= it, 2 column >= the player's column,
                    // and 3 column <= it. Any other walkDir always jumps.
                    int playerCol = player.x / 24;
                    int playerRow = player.y / 24;
                    if ((Actor.walkDir != 0 || row >= playerRow) && (Actor.walkDir != 1 || row <= playerRow)
                            && (Actor.walkDir != 2 || col >= playerCol)
                            && (Actor.walkDir != 3 || col <= playerCol)) {
                        gotoLabel(255);
                    }
                    return true;
                }
            case 67:
                {
                    int id = args[0];
                    // Columns and rows are signed bytes, so 255 becomes -1 and gives a target of
                    // -12, which leaves that axis alone. The facing is 1 when y grows and 0
                    // otherwise, overridden by 2 or 3 when x shrinks or grows. args[4] equal to
                    // 255 skips the move command, and ids 256 and 257 also store the facing.
                    int targetX = (byte) args[1] * 24 + 12;
                    int targetY = (byte) args[2] * 24 + 12;
                    Actor actor = actors[id >> 8 & 0xff][id & 0xff];
                    if (targetX >= 0 && targetX != actor.x) {
                        actor.startMotion(0, 1, targetX, args[3], 0, 0, 0);
                    }
                    if (targetY >= 0 && targetY != actor.y) {
                        actor.startMotion(1, 1, targetY, args[3], 0, 0, 0);
                    }
                    if (args[4] != 255) {
                        int facing = 0;
                        if (targetY > actor.y) {
                            facing = 1;
                        }
                        if (targetX < actor.x) {
                            facing = 2;
                        }
                        if (targetX > actor.x) {
                            facing = 3;
                        }
                        if (id == 256) {
                            Actor.walkDir = facing;
                        }
                        if (id == 257) {
                            Actor.chaserFacing = facing;
                        }
                        actor.sendMove(args[4], true, facing);
                    }
                    return true;
                }
            case 68:
                mapActor.grid.fillTiles(args[0], args[1], args[2], args[3], args[4], args[5]);
                return true;
            case 69:
                {
                    int id = args[0];
                    int facing = args[1];
                    if (id == 256) {
                        Actor.walkDir = facing;
                    }
                    if (id == 257) {
                        Actor.chaserFacing = facing;
                    }
                    return true;
                }
            case 70:
                placeChaser(args[0]);
                return true;
            case 71:
                {
                    // Item n sets Script.vars[3 + n] to 2. The number of vars 3 to 7 equal to 2
                    // picks animation collected + 4 on counter actor 2/4, and a count of five sets
                    // allCollected.
                    int var = 3 + args[0];
                    Script.vars[var] = 2;
                    int collected = 0;
                    for (int n = 0; n < 5; n++) {
                        if (Script.vars[n + 3] == 2) {
                            collected++;
                        }
                    }
                    Actor counter = actors[2][4];
                    counter.sprite.start(collected + 4, false);
                    counter.flash(100, 2000);
                    if (collected == 5) {
                        allCollected = true;
                    }
                    return true;
                }
            case 72:
                {
                    // Value 0 flashes actors 2/7 and 2/6, which update later removes. Any other
                    // value slides a banner, id 518, from y 370 to 320 and moves an item icon, id
                    // 519, from the source actor's position less Actor.cameraX and cameraY to (48,
                    // 315); the source is then moved to (-128, -128).
                    int value = args[0];
                    Script.vars[8] = value;
                    if (args[0] == 0) {
                        actors[2][7].flash(100, 1000);
                        actors[2][6].flash(100, 1000);
                    } else {
                        playSoundAsync(8, 1, 1);
                        Actor banner = createActor(518, 0, 5);
                        banner.setParam(0, 2);
                        banner.setParam(1, 10);
                        banner.setPosition(48, 370);
                        banner.activate();
                        banner.startMotion(1, 3, 320, 500, 0, 0, 0);
                        Actor source = actors[args[3] >> 8 & 0xff][args[3] & 0xff];
                        Actor item = createActor(519, 0, 5);
                        item.setParam(0, args[1]);
                        item.setParam(1, args[2]);
                        item.setPosition(source.x - Actor.cameraX, source.y - Actor.cameraY);
                        item.activate();
                        item.startMotion(0, 3, 48, 500, 0, 0, 0);
                        item.startMotion(1, 3, 315, 500, 0, 0, 0);
                        source.setPosition(-128, -128);
                    }
                    return true;
                }
            case 73:
                {
                    // Only 0 acts: script 2 jumps to label 255.
                    if (args[0] == 0) {
                        scripts[2].gotoLabel(255);
                    }
                    return true;
                }
            case 74:
                {
                    Actor actor = actors[args[0] >> 8 & 0xff][args[0] & 0xff];
                    actor.activate();
                    actor.sprite.start(args[1], args[1] != 12);
                    actor.params[2] = 0;
                    actor.params[1] = args[2];
                    // params[3] is -64 when param 0 is the chaser id 257 and the chaser plays
                    // animation 18 to 20, and -48 otherwise.
                    if (actor.params[0] == 257 && actors[1][1].sprite.animIndex >= 18
                            && actors[1][1].sprite.animIndex <= 20) {
                        actor.params[3] = -64;
                    } else {
                        actor.params[3] = -48;
                    }
                    return true;
                }
            default:
                return true;
        }
    }

    /**
     * Replaces any actor already in the slot and keeps actorOrder ascending: inserting 5 into 1,
     * 4, 9 shifts 9 and gives 1, 4, 5, 9. A slot that is already listed is not added twice, and
     * creating an actor in group 1 invalidates the depth sort.
     */
    private static Actor createActor(int id, int type, int paramCount) {
        int group = id >> 8 & 0xff;
        int slot = id & 0xff;
        if (group == 1) {
            sortOrder[0] = -1;
        }
        actors[group][slot] = new Actor(type, paramCount);
        // the order list of a group is kept sorted by slot
        for (int n = 0; n < actorCount[group]; n++) {
            if (actorOrder[group][n] == slot) {
                return actors[group][slot];
            }
            if (actorOrder[group][n] > slot) {
                for (int m = actorCount[group]; m > n; m--) {
                    actorOrder[group][m] = actorOrder[group][m - 1];
                }
                actorOrder[group][n] = slot;
                actorCount[group]++;
                return actors[group][slot];
            }
        }
        actorOrder[group][actorCount[group]++] = slot;
        return actors[group][slot];
    }

    private static void removeActor(int id) {
        removeActorAt(id >> 8 & 0xff, id & 0xff);
    }

    /**
     * An invalid slot removes a whole group, or every group when the group is out of range too:
     * 0x1FF clears group 1 and 0xFFFF clears everything. camera and mapActor are cleared when they
     * are the actor removed, and the depth sort is reset.
     */
    private static void removeActorAt(int group, int slot) {
        if (isValidSlot(group, slot)) {
            int n = 0;
            while (n < actorCount[group]) {
                if (actorOrder[group][n] != slot) {
                    n++;
                    continue;
                }
                actorCount[group]--;
                for (int m = n; m < actorCount[group]; m++) {
                    actorOrder[group][m] = actorOrder[group][m + 1];
                }
                break;
            }
            if (actors[group][slot] == camera) {
                camera = null;
            }
            if (actors[group][slot] == mapActor) {
                mapActor = null;
            }
            actors[group][slot] = null;
        } else if (group >= 0 && group < 3) {
            for (int n = 0; n < 32; n++) {
                removeActorAt(group, n);
            }
        } else {
            for (int g = 0; g < 3; g++) {
                for (int n = 0; n < 32; n++) {
                    removeActorAt(g, n);
                }
            }
        }
        sortOrder[0] = -1;
    }

    private static boolean isValidSlot(int group, int slot) {
        if (group >= 0 && group < 3 && slot >= 0 && slot < 32) {
            return true;
        }
        return false;
    }

    /**
     * Runs opcode 1 through runCommand, so it acts on currentScript. Called from update, it
     * reaches scripts[0], which updateScripts leaves in currentScript.
     */
    static void gotoLabel(int label) {
        paramBuffer[0] = label;
        runCommand(1, 1);
    }

    // tokens -32768 and -32767 open and close brackets, -32766 to -32763 are + - * /
    private static int evaluate(int[] tokens, int from, int to, int[] levels) {
        // Recursive split over tokens from..to. Levels are computed once per expression into
        // precedence: + and - sit at the bracket depth, * and / one level higher, each bracket
        // pair adds 2, and operands get 255. The split is at the lowest level, the rightmost of
        // any ties, so 8 - 3 - 1 is (8 - 3) - 1 = 4. Tokens 2 + 3 * 4 have levels 255, 0, 255, 1,
        // 255, split at + and give 2 + 12 = 14.
        if (from == to) {
            return tokens[from];
        }
        int result = 0;
        if (levels == null) {
            int end = to + 1;
            int depth = 0;
            levels = precedence;
            for (int n = 0; n < end; n++) {
                levels[n] = 255;
            }
            for (int n = from; n < end; n++) {
                short token;
                // Tokens are compared as shorts, so an operand whose low 16 bits equal a token
                // code is read as that token.
                if ((token = (short) tokens[n]) != -32766 && token != -32765) {
                    if (token != -32764 && token != -32763) {
                        if (token == -32768) {
                            depth += 2;
                        } else if (token == -32767) {
                            depth -= 2;
                        }
                    } else {
                        levels[n] = depth + 1;
                    }
                } else {
                    levels[n] = depth;
                }
            }
        }
        int lowest = 254;
        int split = 255;
        int operand = 255;
        for (int n = from; n <= to; n++) {
            if (levels[n] <= lowest) {
                lowest = levels[n];
                split = n;
            } else if (levels[n] == 255 && tokens[n] != -32768 && tokens[n] != -32767) {
                operand = n;
            }
        }
        // With no operator in range, the result is the last operand, skipping brackets, so ( 5 )
        // gives 5. Division truncates toward zero, and a zero divisor throws.
        if (lowest == 254) {
            result = tokens[operand];
        } else {
            int left = evaluate(tokens, from, split - 1, levels);
            int right = evaluate(tokens, split + 1, to, levels);
            short op;
            if ((op = (short) tokens[split]) == -32766) {
                result = left + right;
            }
            if (op == -32765) {
                result = left - right;
            }
            if (op == -32764) {
                result = left * right;
            }
            if (op == -32763) {
                result = left / right;
            }
        }
        return result;
    }

    // tokens -32762 to -32757 compare with > >= < <= == !=
    private static boolean evaluateCondition(int[] tokens, int start, int to) {
        // Splits at the first comparison token and evaluates each side as an expression, so x + 1
        // == 3 compares x + 1 with 3. With no comparison the condition is false.
        int split = 255;
        short op = 0;
        for (int n = 0; n <= to; n++) {
            if ((op = (short) tokens[n]) == -32762 || op == -32761 || op == -32760 || op == -32759 || op == -32758
                    || op == -32757) {
                split = n;
                break;
            }
        }
        if (split == 255) {
            return false;
        }
        boolean result = false;
        int left = evaluate(tokens, 0, split - 1, null);
        int right = evaluate(tokens, split + 1, to, null);
        if (op == -32762) {
            result = left > right;
        }
        if (op == -32761) {
            result = left >= right;
        }
        if (op == -32760) {
            result = left < right;
        }
        if (op == -32759) {
            result = left <= right;
        }
        if (op == -32758) {
            result = left == right;
        }
        if (op == -32757) {
            result = left != right;
        }
        return result;
    }

    /**
     * Paints a whole screen into the back buffer. Image ids follow the pack scheme, so 512 is pack
     * 2, entry 0. Screen 3, and any id not listed, draws nothing.
     */
    private static void drawScreen(int screen) {
        if (screen == 0) {
            Image image = loadImage(4);
            backGraphics.setColor(16777215);
            backGraphics.fillRect(0, 0, 240, 320);
            backGraphics.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (screen == 1) {
            Image image = loadImage(512);
            backGraphics.setColor(6801708);
            backGraphics.fillRect(0, 0, 240, 320);
            backGraphics.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (screen == 2) {
            Image image = loadImage(768);
            backGraphics.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (screen == 4) {
            backGraphics.setColor(6801708);
            backGraphics.fillRect(0, 0, 240, 320);
            Image image = loadImage(512);
            backGraphics.drawImage(image, 120, 65, Graphics.HCENTER | Graphics.VCENTER);
            spriteSets[5].drawTiles(backGraphics, 1, 120, 210, 0);
        }
        if (screen == 5) {
            Image image = loadImage(1024);
            backGraphics.drawImage(image, 0, 0, 0);
            drawStageImage(Script.vars[0]);
        }
        if (screen == 6) {
            // Menu backdrop. The map's lastTileX, lastTileY and focusLayer are set to -1 before
            // the scene is drawn into the back buffer with layer 1 on top. The image is then
            // dimmed with black at alpha 128 and tile 0 of sprite sheet 5 is added. The map is set
            // up again because it was given this same back buffer, which has just been painted
            // over.
            TileMap map = mapActor.grid;
            map.lastTileY = -1;
            map.lastTileX = -1;
            map.focusLayer = -1;
            drawScene(backGraphics);
            if (map.layerCount >= 2) {
                map.paintLayer(backGraphics, 1);
            }
            fillAlphaRect(backGraphics, 0, 0, 240, 320, 0, 128);
            spriteSets[5].drawTiles(backGraphics, 0, 120, 140, 0);
            map.setup(0, backBuffer, backGraphics);
        }
        if (screen == 7) {
            storedActors[1].draw(backGraphics, false);
        }
        if (screen == 8) {
            fillAlphaRect(backGraphics, 0, 0, 240, 320, 0, 128);
            spriteSets[5].drawTiles(backGraphics, 1, 120, 160, 0);
        }
        if (screen == 9 || screen == 10) {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 240, 320);
            Image image = loadImage(screen == 9 ? 2560 : 2561);
            backGraphics.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Decodes an image from a resource's bytes, with the id split into pack and entry as in
     * loadResource.
     */
    private static Image loadImage(int id) {
        byte[] data = loadResource(id);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Writes the two bytes that enterState(1) reads back: Script.vars[1] and the vibration flag.
     */
    static void saveSettings() {
        byte[] data = new byte[2];
        data[0] = (byte) Script.vars[1];
        data[1] = (byte) (vibrationEnabled ? 1 : 0);
        saveRecord("CGTVQ", data);
    }

    /**
     * Waypoint n is at Actor.pathPoints[2n] and [2n + 1], so waypoint 3 reads elements 6 and 7.
     */
    private static void placeChaser(int waypoint) {
        Actor target = chaser;
        Actor.pathIndex = waypoint << 1;
        target.setPosition(Actor.pathPoints[Actor.pathIndex], Actor.pathPoints[Actor.pathIndex + 1]);
        target.followWaypoints();
    }

    private static void drawStageImage(int stage) {
        // Stage images are resources 1025 to 1028 for stages 0 to 3.
        Image image = loadImage(stage + 1025);
        // Recording shownStage lets stage select redraw only when the selection differs from the
        // picture shown.
        backGraphics.drawImage(image, 120, 125, Graphics.HCENTER | Graphics.TOP);
        shownStage = stage;
    }

    /**
     * Keeps scripts[0] and clears the chase: the player and chaser references, the path, sprite
     * slots 8 to 13, sound slots 0 and 13, and scripts 1 and 2.
     */
    static void unloadStage() {
        player = null;
        chaser = null;
        Actor.pathPoints = null;
        for (int n = 8; n < 14; n++) {
            spriteSets[n] = null;
        }
        freeSound(0);
        for (int n = 13; n < 14; n++) {
            freeSound(13);
        }
        for (int n = 1; n < 3; n++) {
            scripts[n] = null;
        }
    }

    /**
     * Shows the stored actor in the given slot as the menu, with its first entry selected, laid
     * out and placed at the screen center (120, 160).
     */
    static void openMenu(int slot) {
        activeMenu = storedActors[slot];
        activeMenu.menu.selection = 0;
        activeMenu.menu.layout(120, 160);
        activeMenu.setPosition(120, 160);
    }
}
