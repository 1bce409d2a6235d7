import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data packs, the classpath files /0 to /10, in the formats the engine reads.
 * Run by the build (java data/Packs.java target/classes); it is not part of the MIDlet. The art is
 * a blank placeholder: solid-colour screens, block sprites and silent sounds.
 */
public class Packs {
    // Opcode parameter sizes in bytes, as Engine.execute and Script read them.
    static final int[][] OPCODES = new int[75][];
    // Expression tokens: brackets, + - * / and the comparisons > >= < <= == !=.
    static final int OPEN = -32768, CLOSE = -32767, ADD = -32766, SUB = -32765, MUL = -32764, DIV = -32763;
    static final int GT = -32762, GE = -32761, LT = -32760, LE = -32759, EQ = -32758, NE = -32757;
    static final int HIDE = 65534;

    // Resource ids: pack * 256 + entry.
    static final int TEXTS = 256, HELP = 257, FONT = 258, SOFTKEYS = 259, MARKERS = 260, PAUSE = 261, EMOTE = 262,
            SELECT = 263, HERO = 264, CHASER = 265, TILES = 266, NPC = 267, SOUNDS = 268, MENUS = 275;
    static final int SOUND_MENU = 0, MAIN_MENU = 1, OPTIONS = 2, QUIT = 3, PAUSE_MENU = 4, QUIT_TO_MENU = 5;
    // Actor ids: group * 256 + slot.
    static final int MENU = 514, TEXTBOX = 515, CAMERA = 513, PLAYER = 256, CHASER_ID = 257, MAP = 512,
            ITEMS = 516, TRIES = 517, SELECTOR = 522, BUBBLE = 523, BAR = 524, BOX = 525, STAGE_NAME = 543;

    static {
        int[] none = {};
        for (int op = 0; op < 75; op++) {
            OPCODES[op] = new int[] {2};
        }
        int[] sixteenWide = new int[16];
        java.util.Arrays.fill(sixteenWide, 4);
        int[] sixteenIds = new int[16];
        java.util.Arrays.fill(sixteenIds, 2);
        OPCODES[3] = OPCODES[4] = OPCODES[5] = OPCODES[52] = sixteenWide;
        OPCODES[18] = sixteenIds;
        OPCODES[15] = new int[] {4};
        for (int op : new int[] {6, 7, 13, 19, 23, 26, 27, 53, 55, 56, 57, 59, 60}) {
            OPCODES[op] = none;
        }
        for (int op : new int[] {2, 8, 10, 12, 14, 21, 22, 24, 28, 37, 38, 62, 63, 64, 66, 69}) {
            OPCODES[op] = new int[] {2, 2};
        }
        for (int op : new int[] {33, 35, 50, 58, 61, 74}) {
            OPCODES[op] = new int[] {2, 2, 2};
        }
        OPCODES[34] = OPCODES[72] = new int[] {2, 2, 2, 2};
        OPCODES[51] = OPCODES[67] = new int[] {2, 2, 2, 2, 2};
        OPCODES[41] = OPCODES[42] = OPCODES[68] = new int[] {2, 2, 2, 2, 2, 2};
        OPCODES[44] = OPCODES[46] = OPCODES[49] = new int[] {2, 2, 2, 2, 2, 2, 2, 2};
        OPCODES[43] = new int[] {2, 2, 2, 2, 2, 2, 2, 2, 2};
        OPCODES[40] = OPCODES[45] = new int[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    }

    /** A variable reference in a script slot: the engine reads vars[n] there. */
    static final class Var {
        final int n;

        Var(int n) {
            this.n = n;
        }
    }

    static Var v(int n) {
        return new Var(n);
    }

    /** Script records: a 2-byte opcode, a 2-byte variable mask, a slot count, then the slots. */
    static final class Script {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Script() {
            out.write(0);
            out.write(0);
        }

        Script op(int code, Object... args) {
            int mask = 0;
            le(out, code, 2);
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Var) {
                    mask |= 1 << i;
                }
            }
            le(out, mask, 2);
            out.write(args.length);
            for (int i = 0; i < args.length; i++) {
                int value = args[i] instanceof Var ? ((Var) args[i]).n : (Integer) args[i];
                le(out, value, OPCODES[code][i]);
            }
            return this;
        }

        Script label(int n) {
            return op(0, n);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    static void le(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++) {
            out.write(value >> (i << 3));
        }
    }

    /** Text in the font's glyph codes: the index of each character in Engine.charCodes. */
    static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz$%&'()*+,-./:;<=>?@\\ !#";

    static byte[] text(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : s.toCharArray()) {
            if (c == '\n') {
                out.write(81);
                out.write(0x31);
            } else {
                out.write(GLYPHS.indexOf(c));
            }
        }
        return out.toByteArray();
    }

    static byte[] textTable(String... texts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, texts.length, 2);
        byte[][] encoded = new byte[texts.length][];
        for (int i = 0; i < texts.length; i++) {
            encoded[i] = text(texts[i]);
            le(out, encoded[i].length, 2);
        }
        for (byte[] e : encoded) {
            out.write(e, 0, e.length);
        }
        return out.toByteArray();
    }

    static byte[] array(int size, int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, values.length, 2);
        for (int value : values) {
            le(out, value, size);
        }
        return out.toByteArray();
    }

    /** A sprite sheet: frames of one colour on transparent, shapes of parts, and animations. */
    static final class Sheet {
        final List<int[]> frames = new ArrayList<>(); // w, h, then the pixel rows as 0/1
        final List<List<int[]>> shapes = new ArrayList<>(); // parts: frame, ax, ay, flags
        final List<List<int[]>> anims = new ArrayList<>(); // frames: shape, px, py, ticks, flags
        final int[][] palettes; // the colours of indices 1 and up; index 0 is transparent

        Sheet(int... colors) {
            palettes = new int[colors.length][];
            for (int p = 0; p < colors.length; p++) {
                palettes[p] = new int[] {colors[p]};
            }
        }

        Sheet(int[][] palettes) {
            this.palettes = palettes;
        }

        int block(int w, int h) {
            return frame(w, h, w, h);
        }

        /** A frame of w by h whose top-left solid x solid block is coloured. */
        int frame(int w, int h, int solidW, int solidH) {
            return frame(w, h, solidW, solidH, 1);
        }

        int frame(int w, int h, int solidW, int solidH, int index) {
            int[] f = new int[2 + w * h];
            f[0] = w;
            f[1] = h;
            for (int y = 0; y < solidH; y++) {
                for (int x = 0; x < solidW; x++) {
                    f[2 + y * w + x] = index;
                }
            }
            frames.add(f);
            return frames.size() - 1;
        }

        int shape(int... parts) {
            List<int[]> list = new ArrayList<>();
            for (int i = 0; i < parts.length; i += 4) {
                list.add(new int[] {parts[i], parts[i + 1], parts[i + 2], parts[i + 3]});
            }
            shapes.add(list);
            return shapes.size() - 1;
        }

        int anim(int... frameData) {
            List<int[]> list = new ArrayList<>();
            for (int i = 0; i < frameData.length; i += 5) {
                list.add(new int[] {frameData[i], frameData[i + 1], frameData[i + 2], frameData[i + 3],
                        frameData[i + 4]});
            }
            anims.add(list);
            return anims.size() - 1;
        }

        byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            out.write(frames.size());
            out.write(shapes.size());
            out.write(anims.size());
            for (int[] f : frames) {
                out.write(f[0]);
            }
            for (int[] f : frames) {
                out.write(f[1]);
            }
            int parts = 0;
            for (List<int[]> s : shapes) {
                parts += s.size();
            }
            le(out, parts, 2);
            for (List<int[]> s : shapes) {
                out.write(s.size());
            }
            for (List<int[]> s : shapes) {
                for (int[] p : s) {
                    out.write(p[0]);
                }
            }
            for (List<int[]> s : shapes) {
                for (int[] p : s) {
                    out.write(p[1]);
                    out.write(p[2]);
                }
            }
            for (List<int[]> s : shapes) {
                for (int[] p : s) {
                    out.write(p[3]);
                }
            }
            int steps = 0;
            for (List<int[]> a : anims) {
                steps += a.size();
            }
            le(out, steps, 2);
            for (List<int[]> a : anims) {
                out.write(a.size());
            }
            for (List<int[]> a : anims) {
                for (int[] f : a) {
                    out.write(f[0]);
                }
            }
            for (List<int[]> a : anims) {
                for (int[] f : a) {
                    out.write(f[1]);
                    out.write(f[2]);
                }
            }
            for (List<int[]> a : anims) {
                for (int[] f : a) {
                    out.write(f[3]);
                }
            }
            for (List<int[]> a : anims) {
                for (int[] f : a) {
                    out.write(f[4]);
                }
            }
            // Colour format 2 (ARGB): index 0 transparent, then the palette's colours.
            int colours = palettes[0].length + 1;
            out.write(2 << 5 | palettes.length);
            out.write(colours);
            for (int[] palette : palettes) {
                le(out, 0, 4);
                for (int c : palette) {
                    le(out, 0xff000000 | c, 4);
                }
            }
            // Each byte is a colour index in the low bits and the extra repeats above them.
            int bits = 32 - Integer.numberOfLeadingZeros(colours - 1);
            List<byte[]> pixels = new ArrayList<>();
            for (int[] f : frames) {
                ByteArrayOutputStream run = new ByteArrayOutputStream();
                int i = 2;
                while (i < f.length) {
                    int n = 1;
                    while (i + n < f.length && f[i + n] == f[i] && n < 256 >> bits) {
                        n++;
                    }
                    run.write((n - 1) << bits | f[i]);
                    i += n;
                }
                pixels.add(run.toByteArray());
            }
            for (byte[] p : pixels) {
                le(out, p.length, 2);
            }
            for (byte[] p : pixels) {
                out.write(p, 0, p.length);
            }
            return out.toByteArray();
        }
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A silent 8 kHz, 8-bit mono WAV of a tenth of a second. */
    static byte[] wav() {
        int samples = 800;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + samples, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        le(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write(128);
        }
        return out.toByteArray();
    }

    static void pack(File dir, int pack, byte[]... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 0, 4);
        out.write(entries.length);
        int end = 0;
        for (byte[] e : entries) {
            end += e.length;
            le(out, end, 4);
        }
        for (byte[] e : entries) {
            out.write(e, 0, e.length);
        }
        try (FileOutputStream file = new FileOutputStream(new File(dir, String.valueOf(pack)))) {
            out.writeTo(file);
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        byte[] table = opcodeTable();
        int[] sine = new int[360];
        for (int d = 0; d < 360; d++) {
            sine[d] = (int) Math.round(256 * Math.sin(Math.toRadians(d)));
        }
        pack(dir, 0, table, mainScript(), array(4, sine), array(4, 0), png(120, 60, 0x3050c0));
        List<byte[]> common = new ArrayList<>();
        common.add(textTable(TEXT));
        common.add(textTable("HOW TO PLAY\nSearch the five spots of each stage for the items: stand on a spot and press"
                + " select. Keep out of sight of the guard who walks his round: a wall hides you. Press 0 to"
                + " watch the guard, and the left soft key to pause. Clear a stage to open the next one."));
        common.add(font());
        common.add(softKeys());
        common.add(markers());
        common.add(pauseSheet());
        common.add(emote());
        common.add(selectSheet());
        common.add(character(0xe0c040, 0xffffff));
        common.add(character(0xc02020, 0xff8080));
        common.add(tiles());
        common.add(character(0x40a040, 0xa0ffa0));
        for (int i = 0; i < 7; i++) {
            common.add(wav());
        }
        common.add(menu(0, 3, 1, 4, 1));
        common.add(menu(-1, 5, 10, 6, 5, 7, 6, -8, -1, 16, 8));
        common.add(menu(7, 12, -1, 14, -1));
        common.add(menu(2, 3, -1, 4, -1));
        common.add(menu(9, 10, -1, 7, 5, 16, 1));
        common.add(menu(1, 3, -1, 4, -1));
        pack(dir, 1, common.toArray(new byte[0][]));
        pack(dir, 2, png(200, 100, 0xe0a020));
        pack(dir, 3, png(240, 320, 0x204060));
        pack(dir, 4, png(240, 320, 0x305030), png(140, 80, 0x808080), png(140, 80, 0x80a0c0), png(140, 80, 0xc0a080),
                png(140, 80, 0xa080c0), array(2, 0), array(2, 40, 240, 90, 240, 150, 240, 200, 240));
        for (int stage = 0; stage < 4; stage++) {
            pack(dir, 5 + stage, stageScript(stage), map(), chaserScript());
        }
        pack(dir, 10, png(240, 320, 0x20a040), png(240, 320, 0xa02020));
    }

    static byte[] opcodeTable() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, OPCODES.length, 2);
        le(out, 16, 2);
        for (int[] sizes : OPCODES) {
            out.write(sizes.length);
            for (int size : sizes) {
                out.write(size);
            }
        }
        return out.toByteArray();
    }

    /** Menu layout: header text and kind, alignment, count, then text and target of each entry. */
    static byte[] menu(int kind, int... entries) {
        int[] values = new int[3 + entries.length];
        values[0] = kind;
        // Alignment 5: rows centred on x, the block centred on y.
        values[1] = 5;
        values[2] = entries.length / 2;
        System.arraycopy(entries, 0, values, 3, entries.length);
        return array(2, values);
    }

    static final String[] TEXT = new String[43];
    static {
        String[] t = {"SOUND ON?", "QUIT TO MENU?", "QUIT GAME?", "YES", "NO", "PLAY", "HELP", "OPTIONS", "MORE",
            "PAUSED", "RESUME", "BACK", "SOUND: ON", "SOUND: OFF", "VIBRATION: ON", "VIBRATION: OFF", "QUIT"};
        java.util.Arrays.fill(TEXT, "");
        System.arraycopy(t, 0, TEXT, 0, t.length);
        for (int s = 0; s < 4; s++) {
            TEXT[39 + s] = "STAGE " + (s + 1);
        }
    }

    /** Slot 0: glyph shape = text byte, a block a glyph; 82, the space, is empty. Palette 1 marks. */
    static byte[] font() {
        Sheet s = new Sheet(0xffffff, 0xffe040);
        int glyph = s.frame(8, 12, 6, 9);
        int space = s.frame(6, 12, 0, 0);
        for (int c = 0; c < 85; c++) {
            s.shape(c == 82 ? space : glyph, 0, 0, 0);
        }
        return s.bytes();
    }

    /** Slot 1: soft key labels, drawn at y 320 and x 0 / 240: left halves 0 2 4 6, right halves 1 3 5 7. */
    static byte[] softKeys() {
        Sheet s = new Sheet(0xf0f0f0);
        for (int label = 0; label < 4; label++) {
            int f = s.block(24 + label * 8, 12);
            s.shape(f, 2, -14, 0);
            s.shape(f, -(26 + label * 8), -14, 0);
        }
        return s.bytes();
    }

    /** Slot 2: markers (10 selector, 11 selected row, 12 other rows) and the counters and banner. */
    static byte[] markers() {
        Sheet s = new Sheet(0x40e0ff, 0xff4040);
        int small = s.block(8, 8);
        for (int n = 0; n < 10; n++) {
            s.shape(s.block(6 + n * 6, 10), 0, 0, 0);
        }
        s.shape(small, -4, -30, 0);
        s.shape(small, -70, 2, 0);
        s.shape(s.block(4, 4), -70, 4, 0);
        int banner = s.shape(s.block(144, 20), 0, -30, 0);
        // Animations 0-3 the tries left, 4-9 the items found, 10 the banner, 11-13 a try lost.
        for (int n = 0; n < 10; n++) {
            s.anim(n, 0, 0, 4, 0);
        }
        s.anim(banner, 0, 0, 4, 0);
        for (int n = 1; n < 4; n++) {
            s.anim(n - 1, 0, 0, 3, 0, n, 0, 0, 3, 0);
        }
        // Animation 14: an item waiting on its search spot.
        s.anim(s.shape(s.block(10, 10), -5, -5, 0), 0, 0, 4, 0);
        return s.bytes();
    }

    static byte[] pauseSheet() {
        Sheet s = new Sheet(0xffffff);
        s.shape(s.block(80, 24), -40, -12, 0);
        s.shape(s.block(64, 64), -32, -32, 0);
        return s.bytes();
    }

    /** Slot 7: the emote bubble, animations 12 (hidden) and 13 (shown). */
    static byte[] emote() {
        Sheet s = new Sheet(0xffffff);
        int bubble = s.shape(s.block(16, 14), -8, 0, 0);
        int none = s.shape();
        for (int n = 0; n < 12; n++) {
            s.anim(none, 0, 0, 1, 0);
        }
        s.anim(none, 0, 0, 1, 0);
        s.anim(bubble, 0, 0, 5, 0, bubble, 0, -2, 5, 0);
        return s.bytes();
    }

    /** Slot 3: stage select lock (anim 0), unlock (1, plays once and ends empty) and marker (2). */
    static byte[] selectSheet() {
        Sheet s = new Sheet(0x808080);
        int lock = s.shape(s.block(20, 20), -10, -10, 0);
        int half = s.shape(s.block(20, 10), -10, 0, 0);
        int marker = s.shape(s.block(12, 12), -6, -30, 0);
        s.anim(lock, 0, 0, 4, 0);
        s.anim(lock, 0, 0, 6, 0, half, 0, 0, 6, 0, half, 0, 8, 6, 0, s.shape(), 0, 0, 1, 0);
        s.anim(marker, 0, 0, 5, 0, marker, 0, -4, 5, 0);
        return s.bytes();
    }

    /**
     * A character: 0-2 standing up/down/left, 3-5 walking, 6 and 14 the shrug, 10 catching, 18-20
     * chased; right is left mirrored. The palette 0 body with a palette 1 head toward the facing.
     */
    static byte[] character(int body, int head) {
        Sheet s = new Sheet(body, head);
        int torso = s.block(16, 20);
        int face = s.block(8, 6);
        int[][] faceAt = {{-4, -10}, {-4, 4}, {-8, -3}};
        int[] standing = new int[3];
        for (int d = 0; d < 3; d++) {
            standing[d] = s.shape(torso, -8, -10, 0, face, faceAt[d][0], faceAt[d][1], 0);
        }
        for (int n = 0; n < 21; n++) {
            int d = n % 3;
            if (n >= 3 && n <= 5 || n >= 18) {
                s.anim(standing[d], 0, 0, 3, 0, standing[d], 0, -2, 3, 0);
            } else if (n == 6 || n == 14 || n == 10) {
                s.anim(standing[1], -2, 0, 3, 0, standing[1], 2, 0, 3, 0, standing[1], 0, 0, 3, 0);
            } else {
                s.anim(standing[d], 0, 0, 5, 0);
            }
        }
        return s.bytes();
    }

    /** Map tiles: 0 floor, 1 wall, 2 fence, 3 search spot, 4 the tree top that covers actors. */
    static byte[] tiles() {
        Sheet s = new Sheet(new int[][] {{0x506040, 0x303030, 0x806030, 0xa0a040, 0x206020}});
        for (int kind = 1; kind <= 4; kind++) {
            s.frame(24, 24, 24, 24, kind);
        }
        s.frame(24, 24, 24, 14, 5);
        return s.bytes();
    }

    static final int W = 16, H = 22;
    static final int FLOOR = 255;

    /** The stage map: layer 0 the ground, layer 1 the cover, layer 2 the logic (last). */
    static byte[] map() {
        int[] ground = new int[W * H];
        int[] cover = new int[W * H];
        int[] logic = new int[W * H];
        java.util.Arrays.fill(cover, 255);
        java.util.Arrays.fill(logic, FLOOR);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (x == 0 || y == 0 || x == W - 1 || y == H - 1) {
                    set(ground, logic, x, y, 1, 101);
                }
            }
        }
        // Inner walls that hide the player from the guard, and a fence that only blocks walking.
        for (int x = 3; x <= 6; x++) {
            set(ground, logic, x, 7, 1, 101);
        }
        for (int y = 12; y <= 15; y++) {
            set(ground, logic, 10, y, 1, 101);
        }
        for (int x = 2; x <= 5; x++) {
            set(ground, logic, x, 13, 2, 100);
        }
        // Trees: the cover layer hides whoever walks under them.
        cover[4 + 17 * W] = 4;
        cover[12 + 18 * W] = 4;
        // Search spots: items 0-4 on tiles 90-94.
        for (int i = 0; i < SPOTS.length; i++) {
            set(ground, logic, SPOTS[i][0], SPOTS[i][1], 3, 90 + i);
        }
        // The guard's round: waypoint 0 the start, then 1-4 in a loop, with two trigger tiles.
        int[][] round = {{13, 10}, {13, 3}, {8, 3}, {8, 10}, {13, 10}};
        for (int i = 0; i < round.length; i++) {
            logic[round[i][0] + round[i][1] * W] = i;
        }
        logic[8 + 6 * W] = 50;
        logic[10 + 10 * W] = 51;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        layer(out, ground, 2, true);
        layer(out, cover, 0, true);
        layer(out, logic, 1, false);
        return out.toByteArray();
    }

    static final int[][] SPOTS = {{1, 4}, {14, 14}, {2, 20}, {7, 1}, {11, 20}};

    static void set(int[] ground, int[] logic, int x, int y, int tile, int kind) {
        ground[x + y * W] = tile;
        logic[x + y * W] = kind;
    }

    static void layer(ByteArrayOutputStream out, int[] tiles, int flags, boolean drawn) {
        int[] info = {W, H, 1, 1, 0, 0, flags};
        for (int i : info) {
            out.write(i);
        }
        out.write(0);
        for (int t : tiles) {
            out.write(t);
        }
        if (drawn) {
            for (int t : tiles) {
                out.write(0);
            }
        }
    }

    /** Script 0, the main script: start, menus, stage select and the stage's start and end. */
    static byte[] mainScript() {
        Script s = new Script();
        // 1. Start: the data, the logo fading in and out, then the sound question.
        s.op(16, 0).op(14, TEXTS, 0);
        s.op(8, FONT, 0).op(8, SOFTKEYS, 1).op(8, MARKERS, 2).op(8, PAUSE, 5).op(8, EMOTE, 7);
        int[] sounds = {0, 3, 4, 8};
        for (int i = 0; i < sounds.length; i++) {
            s.op(10, SOUNDS + i, sounds[i]);
        }
        // The options menu is made once and kept as stored actor 5, for the main menu and for pause.
        s.op(42, MENU, MENUS + OPTIONS, 120, 160, 0, 0).op(31, MENU).op(37, MENU, 5).op(36, MENU);
        s.op(29, 0).op(30, 1).op(21, 800, 0).op(19).op(20, 1200).op(22, 800, 0);
        s.op(29, 2).op(28, 16, HIDE);
        s.op(42, MENU, MENUS + SOUND_MENU, 120, 160, 0, 0).op(31, MENU);
        s.op(21, 400, 0).op(26);
        // The answer: music when sound is on, then the main menu.
        s.label(1).op(12, 0, 1);
        // 3. The main menu on the title screen.
        s.label(3).op(54, 1).op(53).op(29, 1).op(30, 1).op(28, 16, HIDE);
        s.op(42, MENU, MENUS + MAIN_MENU, 120, 190, 0, 0).op(31, MENU).op(26);
        // Help: a paged text box over a box, back on select once every page is read.
        s.label(5).op(53).op(29, 2).op(14, HELP, 1).op(28, 16, 17);
        s.op(43, BOX, 4, 4, 232, 300, 0, 0, 64, 160);
        s.op(45, TEXTBOX, 10, 12, 0, 0, 1, 0, 0, 216, 8, 20).op(31, 4095);
        s.op(2, 2, 4).op(18, TEXTBOX).op(2, 1, 4).op(26);
        // The help's text table is freed once its box is gone.
        s.label(4).op(53).op(15, 1).op(1, 3);
        // Options: sound and vibration; back saves.
        s.label(6).op(53).op(29, 1).op(28, 16, 17);
        s.op(38, 5, MENU).op(2, 2, 7).op(26);
        s.label(7).op(56).op(1, 3);
        // Quit: yes ends the program, no returns to the menu.
        s.label(8).op(53).op(29, 1).op(28, 16, HIDE);
        s.op(42, MENU, MENUS + QUIT, 120, 160, 0, 0).op(31, MENU).op(26);
        // 6. Stage select: three tries, then the stages unlocked so far.
        s.label(10).op(52, 2, 3);
        s.label(11).op(54, 1).op(53).op(8, SELECT, 3).op(10, SOUNDS + 5, 1);
        s.op(3, v(0), GT, 3).op(5, v(0), GT, v(1)).op(52, 0, v(1)).op(7);
        s.op(29, 5).op(30, 1).op(28, 16, 17);
        for (int n = 1; n < 4; n++) {
            s.op(44, n, 480, 640, 3, 0, 1, 0, 0);
        }
        s.op(44, 4, 480, 640, 3, 1, 0, 0, 0).op(44, 6, 0, 0, 3, 2, 1, 0, 0);
        s.op(45, STAGE_NAME, 120, 215, 1, 39, 0, 0, 0, 0, 0, 0).op(31, 4095);
        s.op(33, STAGE_NAME, 120, 340).op(49, STAGE_NAME, 1, 3, 215, 500);
        s.op(34, 6, 2, 1, 1).op(12, 1, 0).op(2, 2, 12).op(54, 2).op(26);
        s.label(12).op(11, 1).op(9, 3).op(1, 3);
        // Stage start: the selected stage's map, actors, scripts, then play.
        s.label(15).op(22, 400, 0).op(54, 1).op(53).op(11, 1).op(9, 3).op(13);
        s.op(52, 9, 1280, ADD, 256, MUL, v(0)).op(52, 10, v(9), ADD, 1).op(52, 11, v(9), ADD, 2);
        for (int item = 3; item <= 8; item++) {
            s.op(52, item, 0);
        }
        s.op(8, HERO, 8).op(8, CHASER, 9).op(8, TILES, 10).op(8, NPC, 11).op(10, SOUNDS + 4, 13);
        s.op(41, MAP, v(10), 10, 0, 0, 0).op(48, MAP).op(46, CAMERA, 0, 0).op(47, CAMERA);
        s.op(44, PLAYER, 0, 0, 8, 1, 1, 0, 0).op(58, PLAYER, 2, 18);
        s.op(44, CHASER_ID, 0, 0, 9, 1, 1, 0, 0);
        for (int i = 0; i < SPOTS.length; i++) {
            s.op(44, 258 + i, SPOTS[i][0] * 24 + 12, SPOTS[i][1] * 24 + 12, 2, 14, 1, 0, 1);
        }
        s.op(3, v(0), EQ, 3).op(44, 264, 0, 0, 11, 1, 1, 0, 0).op(58, 264, 12, 15);
        s.op(44, 265, 0, 0, 11, 2, 1, 0, 0).op(58, 265, 3, 10).op(7);
        s.op(44, ITEMS, 176, 22, 2, 4, 0, 0, 0).op(44, TRIES, 176, 6, 2, 0, 0, 0, 0);
        s.op(62, SELECTOR, PLAYER).op(63, BUBBLE, CHASER_ID).op(31, 4095).op(32, BUBBLE);
        s.op(59).op(60).op(30, 0);
        // The pause menu and the menus it opens, kept as stored actors 1, 4 and 5.
        int[][] stored = {{PAUSE_MENU, 4}, {QUIT_TO_MENU, 1}};
        for (int[] m : stored) {
            s.op(42, MENU, MENUS + m[0], 120, 160, 0, 0).op(31, MENU).op(37, MENU, m[1]).op(36, MENU);
        }
        s.op(24, 1, v(9)).op(24, 2, v(11)).op(28, 18, HIDE).op(54, 3).op(21, 400, 1).op(26);
        // 25: back from pause to the main menu (the engine has unloaded the stage).
        s.label(25).op(39, 4).op(39, 1).op(27).op(1, 3);
        // 26: stage cleared: the next stage unlocks and is saved.
        s.label(26).op(64, PLAYER, 2).op(54, 1).op(25, 2).op(32, SELECTOR);
        s.label(28).op(3, v(8), NE, 0).op(23).op(1, 28).op(7);
        s.op(50, ITEMS, 100, 1000).op(17, 1000);
        s.op(22, 600, 1).op(55).op(27).op(53).op(39, 4).op(39, 1).op(57);
        s.op(29, 9).op(30, 1).op(21, 400, 0).op(40, BAR, 1, 800, 255, 255, 255, 96, 0, 0).op(31, BAR).op(18, BAR);
        s.op(17, 1200).op(1, 11);
        // 27: caught: a shake and a buzz, screen 10, one try less.
        s.label(27).op(64, PLAYER, 2).op(54, 1).op(73, 0).op(50, PLAYER, 80, 1000);
        s.op(51, CAMERA, 3, 6, 0, 600).op(65, 40).op(17, 1000);
        s.op(22, 600, 1).op(55).op(27).op(53).op(39, 4).op(39, 1).op(29, 10).op(30, 1).op(21, 400, 0);
        s.op(52, 2, v(2), SUB, 1).op(17, 1500);
        s.op(3, v(2), EQ, 0).op(1, 3).op(6).op(1, 11).op(7);
        return s.bytes();
    }

    /** Script 1, the stage: the search spots, the stage cells and an empty search. */
    static byte[] stageScript(int stage) {
        Script s = new Script();
        s.label(255).op(64, PLAYER, 1).op(26);
        for (int item = 0; item < 5; item++) {
            s.label(item).op(71, item).op(72, 1, 2, 14, 258 + item).op(17, 1500).op(72, 0).op(1, 255);
        }
        // An empty search: a sound over the player's shrug.
        s.label(254).op(12, 3, 0).op(1, 255);
        if (stage == 0) {
            // Stage 0's cell 7,17 once item 2 is found: a look around, a walk up the corridor, and
            // the guard starts his round again.
            s.label(5).op(69, PLAYER, 1).op(61, PLAYER, 0, 1).op(17, 600);
            s.op(67, PLAYER, 7, 15, 96, 3).op(18, PLAYER).op(61, PLAYER, 0, 1).op(70, 1).op(64, PLAYER, 1);
            s.op(1, 255);
        }
        if (stage == 2) {
            // Stage 2's cell 5,18 entered walking up: the wall ahead opens and the player walks through.
            s.label(11).op(66, 5, 17).op(68, 0, 0, 5, 13, 1, 1).op(68, 2, FLOOR, 5, 13, 1, 1);
            s.op(67, PLAYER, 5, 12, 96, 3).op(18, PLAYER).op(1, 255);
        }
        return s.bytes();
    }

    /** Script 2, the guard: what happens on its trigger tiles 50 and 51. */
    static byte[] chaserScript() {
        Script s = new Script();
        s.label(255).op(26);
        s.label(0).op(74, BUBBLE, 13, 600).op(1, 255);
        // Tile 51, after the first stage and while no item banner shows: the camera watches the guard.
        s.label(1).op(3, v(8), EQ, 0).op(4, v(0), GT, 0);
        s.op(35, CAMERA, 0, CHASER_ID).op(74, BUBBLE, 13, 1000).op(12, 4, 0).op(17, 1500);
        s.op(35, CAMERA, 0, PLAYER).op(7).op(1, 255);
        return s.bytes();
    }
}
