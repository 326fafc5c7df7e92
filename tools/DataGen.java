import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Writes the data files of src/main/resources in the formats GameCanvas, SpriteSheet and
 * Animation read. All art is placeholder: plain shapes, and text drawn with a system font.
 */
public class DataGen {
    static File dir;

    /** The sprite colours; 0 is the key colour that stays clear. */
    static final int[] PAL = {0xFF00FF, 0x000000, 0xFFFFFF, 0xFFCC99, 0xE03030, 0x3050E0, 0xF0D020, 0x30B040,
        0x1E6E2A, 0x8B5A2B, 0x808080, 0x80C8FF, 0xF08020, 0x9040C0, 0x404040, 0xF080C0};

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        strings();
        tables();
        commonSprites();
        levels();
        font();
        splash();
        logos();
        sounds();
    }

    // ---- file helpers ----

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    /**
     * Shared by every caller of out(), index() included. Each out() replaces it, so a caller must
     * take buf.toByteArray() before anything else calls out().
     */
    static ByteArrayOutputStream buf;

    static DataOutputStream out() {
        buf = new ByteArrayOutputStream();
        return new DataOutputStream(buf);
    }

    /** GameCanvas.readIndex: the entry count, each entry's end offset, then the entries. */
    static byte[] index(List<byte[]> entries) throws IOException {
        DataOutputStream d = out();
        d.writeShort(entries.size());
        int end = 0;
        for (byte[] e : entries) {
            // These offsets are running ends, not starts: entries of 3 and 5 bytes give 3 and 8.
            // The count is a short, so an index holds at most 65535 entries.
            d.writeInt(end += e.length);
        }
        for (byte[] e : entries) {
            d.write(e);
        }
        return buf.toByteArray();
    }

    /** An LZMA "alone" file with the size in its header, as GameCanvas.decompress reads it. */
    static byte[] lzma(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Passing the length makes the header carry the uncompressed size.
        try (LZMAOutputStream o = new LZMAOutputStream(b, new LZMA2Options(), data.length)) {
            o.write(data);
        }
        return b.toByteArray();
    }

    // ---- pictures ----

    /** A picture drawn with AWT in palette colours only, read back as colour indices. */
    static final class Pic {
        final BufferedImage img;
        final Graphics2D g;
        final int[] pal;

        Pic(int w, int h, int[] pal) {
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            g = img.createGraphics();
            // Antialiasing stays off so every drawn pixel is an exact palette colour, which
            // indices() depends on.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            this.pal = pal;
            // The picture starts all clear, since colour 0 is the key colour.
            c(0).fillRect(0, 0, w, h);
        }

        Graphics2D c(int i) {
            g.setColor(new Color(pal[i]));
            return g;
        }

        void text(String s, int size, int x, int y, int colour) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            c(colour).drawString(s, x, y);
        }

        /** Centres s on x with a one-pixel shadow. */
        void title(String s, int size, int x, int y, int colour, int shadow) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            int w = g.getFontMetrics().stringWidth(s);
            // The shadow goes first, one pixel right and down, so the colour is drawn over it.
            text(s, size, x - w / 2 + 1, y + 1, shadow);
            text(s, size, x - w / 2, y, colour);
        }

        byte[] indices(int x0, int y0, int w, int h) {
            byte[] out = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The mask drops the top byte getRGB sets. A colour that matches no palette
                    // entry stays 0, the clear key colour.
                    int rgb = img.getRGB(x0 + x, y0 + y) & 0xffffff;
                    for (int i = 0; i < pal.length; i++) {
                        if (pal[i] == rgb) {
                            out[y * w + x] = (byte) i;
                        }
                    }
                }
            }
            return out;
        }
    }

    /** The palette with red, green and blue turned by one place: a second colouring. */
    static int[] turned(int[] pal, int times) {
        int[] out = pal.clone();
        for (int i = 1; i < pal.length; i++) {
            for (int t = 0; t < times; t++) {
                // Each turn moves the bytes one place right with wrap, so 0xRRGGBB becomes
                // 0xBBRRGG: 0xE03030 turns to 0x30E030. Index 0, the key colour, is left as it is.
                out[i] = (out[i] >> 8 | out[i] << 16) & 0xffffff;
            }
        }
        return out;
    }

    static int[] darker(int[] pal) {
        int[] out = pal.clone();
        for (int i = 1; i < pal.length; i++) {
            // This halves every channel, and the mask drops the bit each channel shifts into its
            // neighbour: 0xFFCC99 becomes 0x7F664C.
            out[i] = pal[i] >> 1 & 0x7f7f7f;
        }
        return out;
    }

    /**
     * One sprite entry of /ia.lz, /ib.lz (flag byte 1 and an 8-byte prefix) or /l.lz (prefix
     * only): the packed image GameCanvas.buildPng rebuilds into a PNG. Header (alpha, depth 8,
     * width, height, colours - 1), the first palette, the rows each led by filter byte 0, the
     * zlib Adler-32 and the IDAT chunk's CRC, 8 spare bytes, then the other palettes.
     */
    static byte[] packed(Pic p, int[][] palettes, boolean flag) throws IOException {
        int w = p.img.getWidth();
        int h = p.img.getHeight();
        byte[] pixels = p.indices(0, 0, w, h);
        // Each row is a filter byte, left 0 for no filter, then its w indices: w + 1 bytes a row.
        byte[] rows = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, rows, y * (w + 1) + 1, w);
        }
        Adler32 adler = new Adler32();
        adler.update(rows);
        DataOutputStream chunk = out();
        chunk.writeBytes("IDAT");
        // Zlib header 78 9C, then one final stored deflate block: byte 1, the length in
        // little-endian order, then its ones' complement. A stored block holds at most 65535
        // bytes, so rows must stay within that. For the player, 97 x 24 = 2328 bytes gives 18 09
        // E7 F6.
        chunk.write(new byte[] {0x78, (byte) 0x9c, 1, (byte) rows.length, (byte) (rows.length >> 8),
            (byte) ~rows.length, (byte) (~rows.length >> 8)});
        chunk.write(rows);
        chunk.writeInt((int) adler.getValue());
        CRC32 crc = new CRC32();
        // As a PNG chunk CRC does, this runs over "IDAT", both headers, the rows and the Adler-32,
        // so the reader has to rebuild exactly these bytes. It must be taken here, before the next
        // out() replaces buf.
        crc.update(buf.toByteArray());

        DataOutputStream d = out();
        if (flag) {
            d.writeByte(1);
        }
        d.write(new byte[8]);
        // Bit 30 is alpha and bits 26-29 the depth. Width takes bits 17-25 and height bits 8-16,
        // so both must be under 512; colours - 1 takes the low 8 bits, so at most 256 colours. The
        // player, 96 x 24 with 16 colours, gives 0x60C0180F.
        d.writeInt(1 << 30 | 8 << 26 | w << 17 | h << 8 | palettes[0].length - 1);
        writeRgb(d, palettes[0]);
        d.write(rows);
        d.writeInt((int) adler.getValue());
        d.writeInt((int) crc.getValue());
        d.write(new byte[8]);
        for (int v = 1; v < palettes.length; v++) {
            writeRgb(d, palettes[v]);
        }
        return buf.toByteArray();
    }

    static void writeRgb(DataOutputStream d, int[] pal) throws IOException {
        for (int c : pal) {
            d.writeByte(c >> 16);
            d.writeByte(c >> 8);
            d.writeByte(c);
        }
    }

    /**
     * An Animation entry: the image's sprite index, the frame count, then per frame source x, y,
     * width, height and the offset from the point it is drawn at.
     */
    static byte[] animation(int image, int[][] frames) throws IOException {
        DataOutputStream d = out();
        d.writeByte(image);
        // The frame count is one byte, so at most 255. Values are shorts, so offsets may be
        // negative.
        d.writeByte(frames.length);
        for (int[] f : frames) {
            for (int v : f) {
                d.writeShort(v);
            }
        }
        return buf.toByteArray();
    }

    /**
     * A SpriteSheet file (.gli): frame count, palette count, colours, the palettes as ARGB with
     * colour 0 clear, then per frame width, height and its colour indices.
     */
    static byte[] sheet(List<int[]> sizes, List<byte[]> pixels, int[][] palettes) throws IOException {
        DataOutputStream d = out();
        d.writeShort(sizes.size());
        d.writeByte(palettes.length);
        d.writeByte(palettes[0].length);
        for (int[] pal : palettes) {
            for (int i = 0; i < pal.length; i++) {
                // Colour 0 goes out as 0, fully transparent; every other colour gets alpha 0xff.
                d.writeInt(i == 0 ? 0 : 0xff000000 | pal[i]);
            }
        }
        for (int f = 0; f < sizes.size(); f++) {
            // Width and height are one byte each, so a frame is at most 255 a side.
            d.writeByte(sizes.get(f)[0]);
            d.writeByte(sizes.get(f)[1]);
            d.write(pixels.get(f));
        }
        return buf.toByteArray();
    }

    // ---- strings ----

    /** Entry 0 is the game's text, read by index; the levels' strings follow. */
    static final String[] TEXT = {
        "New game", "Continue", "Time attack", "Options", "Credits", "Help", "Quit",
        "Sound", "Music", "Resume", "Quit level", "Restart", "Restart the level?", "Bonus!", "Combo!",
        "Easy", "Hard", "", "", "Select", "", "Back", "Yes", "", "No", "Next", "Change", "Skip",
        "A GAME FOR PHONES||MADE BY|THE DEVELOPERS",
        "RUN, JUMP AND|COLLECT ALL YOU FIND|ON THE WAY|TO THE EXIT",
        "Turn the sound on?",
        "CREDITS||PLATFORMER|VERSION 0|||CODE|THE DEVELOPERS||ART AND SOUND|PLACEHOLDERS||THANK YOU|FOR PLAYING",
        "Loading", "Quit the game?", "Quit this level?", "Game over", "", "Play again?",
        "Try again from the last checkpoint.", "Retries left",
        "Out of retries: the level starts again.", "Press a key", "The last door is near...",
        "Score", "Level", "",
        "Results", "Retries", "Damage", "Bonuses", "Power-ups", "Items", "Time", "Total",
        "Time attack", "Points", "Combos", "Items", "Time",
        "CONTROLS||4, LEFT: RUN LEFT|6, RIGHT: RUN RIGHT|2, 5, UP: JUMP|LEFT SOFT KEY: PAUSE||"
            + "REACH THE EXIT DOOR|TO END A LEVEL.",
        "", "", "",
        "ITEMS||COINS: YOUR COUNT|BOLT: POWER|STAR: BOOST|SPIKES HURT YOU|FLAG: CHECKPOINT",
        "",
        "TIME ATTACK||PLAY THE LAST LEVEL|BEFORE TIME RUNS OUT.|POINTS AND COMBOS|MAKE A HIGH SCORE.",
    };

    static void strings() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        // TEXT is entry 0, and level l's strings become entry 1 + l.
        entries.add(stringEntry(TEXT));
        for (Level level : LEVEL_DATA) {
            entries.add(stringEntry(level.strings));
        }
        write("t", index(entries));
    }

    static byte[] stringEntry(String[] strings) throws IOException {
        DataOutputStream d = out();
        d.writeShort(strings.length);
        for (String s : strings) {
            // writeUTF puts a two-byte length first, so each string is at most 65535 encoded
            // bytes.
            d.writeUTF(s);
        }
        return buf.toByteArray();
    }

    // ---- /c: sprite tables and trigonometry ----

    static final int SPRITES = 5;
    static final int COMMON = 4;
    static final int LEVELS = 3;

    /**
     * spriteIds: the sprite index of each sprite id. Id 0 is the player, 40 + kind the objects of
     * Entity's kinds, all in sprite 4; the others are the HUD (10), loading (20) and letterbox
     * icon (36), and 11 and 32, which the loader gives two palettes, as the player has.
     */
    static byte[] spriteIds() {
        byte[] ids = new byte[40 + KINDS];
        // Every id left unset falls to sprite 4, the level objects.
        java.util.Arrays.fill(ids, (byte) 4);
        ids[0] = 0;
        ids[11] = 0;
        ids[32] = 0;
        ids[10] = 1;
        ids[20] = 2;
        ids[36] = 3;
        return ids;
    }

    static void tables() throws IOException {
        DataOutputStream d = out();
        d.writeByte(SPRITES);
        d.writeByte(COMMON);
        d.writeByte(LEVELS);
        for (int i = 0; i < LEVELS; i++) {
            d.writeByte(i);
        }
        for (int i = 0; i < LEVELS; i++) {
            d.writeInt(1 << 4);
        }
        byte[] ids = spriteIds();
        d.writeByte(ids.length);
        d.write(ids);
        // spriteParams: each object sprite's kind; spriteFlags: 0x10 for the walkers that snap to the ground
        byte[] params = new byte[ids.length];
        byte[] walkers = new byte[ids.length];
        // Kind 0 is the player at id 0, so its param stays 0.
        for (int k = 1; k < KINDS; k++) {
            params[40 + k] = (byte) k;
        }
        // Kind 11 is 'N' in OBJECTS.
        walkers[40 + 11] = 0x10;
        d.write(params);
        d.write(walkers);
        // atan of 0-32 and sine and cosine of 0-64, in 256ths of a turn, 4096 = 1
        for (int i = 0; i <= 32; i++) {
            d.writeShort((int) Math.round(Math.tan(i * Math.PI / 128) * 4096));
        }
        for (int i = 0; i <= 64; i++) {
            d.writeShort((int) Math.round(Math.sin(i * Math.PI / 128) * 4096));
        }
        for (int i = 0; i <= 64; i++) {
            d.writeShort((int) Math.round(Math.cos(i * Math.PI / 128) * 4096));
        }
        write("c", buf.toByteArray());
    }

    // ---- common sprites: /ia.lz and /aa.lz ----

    /** Draws the player 16 x 24 at x: pose 0 stands, 1-3 run, 4 jumps, 5 is hurt. */
    static void drawPlayer(Pic p, int x, int y, int pose) {
        p.c(5).fillRect(x + 4, y + 8, 8, 9);
        p.c(3).fillOval(x + 3, y, 10, 9);
        p.c(1).fillRect(x + 9, y + 3, 2, 2);
        p.c(4).fillRect(x + 3, y, 10, 3);
        int[] legs = {0, 3, 0, -3, 2, 0};
        p.c(9).fillRect(x + 5 - legs[pose], y + 17, 3, pose == 4 ? 4 : 7);
        p.c(9).fillRect(x + 9 + legs[pose], y + 17, 3, pose == 4 ? 4 : 7);
        if (pose == 5) {
            p.c(6).drawLine(x, y + 2, x + 15, y + 14);
        }
    }

    static void commonSprites() throws IOException {
        List<byte[]> images = new ArrayList<>();
        List<byte[]> anims = new ArrayList<>();

        // 0: the player, six poses standing on the point it is drawn at
        Pic player = new Pic(96, 24, PAL);
        int[][] poses = new int[6][];
        for (int i = 0; i < 6; i++) {
            drawPlayer(player, i * 16, 0, i);
            // The offset (-8, -24) puts the drawn point under the middle of the feet.
            poses[i] = new int[] {i * 16, 0, 16, 24, -8, -24};
        }
        images.add(packed(player, new int[][] {PAL, turned(PAL, 1)}, true));
        anims.add(animation(0, poses));

        // 1: the HUD, all frames drawn at (87, 0) or (95, 0): the offsets place them
        Pic hud = new Pic(256, 52, PAL);
        List<int[]> frames = new ArrayList<>();
        // The 1 x 1 frames at 0, 5 and 8 keep the other frames at their numbers.
        frames.add(new int[] {0, 0, 1, 1, 0, 0});
        // 1, 2: the face, eyes open and shut, inside the ring of frame 10
        hud.c(3).fillOval(1, 1, 14, 15);
        hud.c(1).fillRect(4, 6, 2, 3);
        hud.c(1).fillRect(10, 6, 2, 3);
        hud.c(3).fillOval(17, 1, 14, 15);
        hud.c(1).fillRect(20, 8, 2, 1);
        hud.c(1).fillRect(26, 8, 2, 1);
        frames.add(new int[] {0, 0, 16, 17, -85, 1});
        frames.add(new int[] {16, 0, 16, 17, -85, 1});
        // 3, 4: the bars above and below the help pages
        hud.c(6).fillRect(32, 0, 160, 3);
        frames.add(new int[] {32, 0, 160, 3, -80, 15});
        frames.add(new int[] {32, 0, 160, 3, -80, -7});
        frames.add(new int[] {0, 0, 1, 1, 0, 0});
        // 6: the narrator beside a story page; 7: the mark under it
        hud.c(11).fillRect(0, 18, 32, 22);
        drawPlayer(hud, 8, 17, 0);
        frames.add(new int[] {0, 17, 32, 23, 0, 0});
        hud.c(6).fillPolygon(new int[] {40, 58, 49}, new int[] {20, 20, 36}, 3);
        frames.add(new int[] {40, 20, 19, 17, 0, 0});
        frames.add(new int[] {0, 0, 1, 1, 0, 0});
        // 9: the HUD frame drawn over the bars: top strip, caps around the health line, item box
        hud.c(14).fillRect(60, 21, 157, 3);
        hud.c(14).fillRect(60, 21, 23, 6);
        hud.c(14).fillRect(160, 21, 19, 6);
        hud.c(14).fillRect(179, 21, 38, 18);
        hud.c(6).fillOval(181, 25, 10, 10);
        hud.c(12).drawOval(181, 25, 9, 9);
        frames.add(new int[] {60, 21, 157, 18, -68, 0});
        // 10: the ring round the face
        hud.c(14).fillRect(220, 0, 19, 18);
        // This clears the inside back to colour 0 so the face drawn beneath shows through the
        // ring.
        hud.c(0).fillRect(222, 1, 16, 17);
        frames.add(new int[] {220, 0, 19, 18, -87, 0});
        // 11-20: the digits
        for (int i = 0; i < 10; i++) {
            // Digits are drawn on baseline 50, so the frames take rows 41-50.
            hud.text("" + i, 10, i * 6, 50, 2);
            frames.add(new int[] {i * 6, 41, 6, 10, 63, 4});
        }
        // 21: the clock beside the time-attack bar
        hud.c(2).fillOval(240, 20, 11, 11);
        hud.c(1).drawLine(245, 25, 245, 22);
        hud.c(1).drawLine(245, 25, 248, 25);
        frames.add(new int[] {240, 20, 11, 11, -53, 7});
        images.add(packed(hud, new int[][] {PAL}, true));
        anims.add(animation(1, frames.toArray(new int[0][])));

        // 2: the loading dots, whose colours turn through the four palettes
        int[] dots = {0xFF00FF, 0xFFFFFF, 0xB0B0B0, 0x707070, 0x404040};
        int[][] dotPalettes = new int[4][];
        for (int v = 0; v < 4; v++) {
            dotPalettes[v] = dots.clone();
            for (int i = 1; i < 5; i++) {
                // Palette v shifts the colours one dot along. For v = 1, dots 1-4 take colours 2,
                // 3, 4 and 1, so white sits on dot 4.
                dotPalettes[v][i] = dots[1 + (i - 1 + v) % 4];
            }
        }
        Pic loading = new Pic(40, 8, dots);
        for (int i = 0; i < 4; i++) {
            loading.c(1 + i).fillOval(i * 10 + 1, 1, 7, 7);
        }
        images.add(packed(loading, dotPalettes, true));
        anims.add(animation(2, new int[][] {{0, 0, 40, 8, -20, -4}}));

        // 3: the icon in the closed letterbox
        Pic icon = new Pic(24, 24, PAL);
        icon.c(6).fillPolygon(new int[] {12, 15, 23, 17, 19, 12, 5, 7, 1, 9}, new int[] {0, 8, 9, 14, 23, 18, 23, 14, 9, 8}, 10);
        images.add(packed(icon, new int[][] {PAL}, true));
        anims.add(animation(3, new int[][] {{0, 0, 24, 24, -12, -12}}));

        write("ia.lz", lzma(index(images)));
        write("aa.lz", lzma(index(anims)));
    }

    // ---- levels: /m.lz maps, /l.lz tilesets, /ib.lz and /ab.lz objects, /s records, /st stories ----

    /** Entity's kinds; the map letter of each object kind is at its place in OBJECTS. */
    static final int KINDS = 14;
    static final String OBJECTS = "PcbsB^FDTZCNo";

    static final class Level {
        final String[] map;
        final String[] strings;
        final int fastTime;
        final int slowTime;
        /** The story pages after the level, (text mode, string) pairs; none for the last. */
        final int[] story;
        /**
         * Cutscenes: per scene its actors, each its map letter then its script in parts of nine:
         * ticks, action, x and y move a tick, then for the part's first tick only the line, the
         * direction, the shake and the letterbox, and last the cutscene state.
         */
        final int[][][] cutscenes;

        Level(String[] map, String[] strings, int fastTime, int slowTime, int[] story, int[][][] cutscenes) {
            this.map = map;
            this.strings = strings;
            this.fastTime = fastTime;
            this.slowTime = slowTime;
            this.story = story;
            this.cutscenes = cutscenes;
        }
    }

    /** A map of 15 rows: nine of sky above the six given. */
    static String[] map(String... bottom) {
        String[] rows = new String[15];
        java.util.Arrays.fill(rows, "");
        // This needs at least six rows in bottom and uses only the first six. The nine sky rows
        // stay empty strings.
        System.arraycopy(bottom, 0, rows, 9, 6);
        return rows;
    }

    static final Level[] LEVEL_DATA = {
        new Level(map(
            "...........c.c.c..............ccc.........B.......................................",
            "..........######.............#####.....#####......................................",
            "..................................................................................",
            ".P..T....c......b...........s.....^^.............^^.....F.......Z.....c..c.....D..",
            "########################...#######################################################",
            "########################...#######################################################"),
            new String[] {"Run: 4 6. Jump: 2 5.",
                "The first land is behind you. The road goes on to the east, where the next door waits.",
                "Keep your eyes open: the next land is full of tricks."},
            40, 90, new int[] {0, 1, 1, 2}, new int[0][][]),
        new Level(map(
            ".....................ccc..............cc...........................",
            "...................#######.........########........................",
            "...................................................................",
            ".P....C..N.....s.............^^.............b....F....^^....c....D.",
            "#############################...###################################",
            "#############################...###################################"),
            new String[] {"Mind the pit!", "Hello, traveller!", "The last door is ahead.", "Good luck!",
                "You made it through every land. Well done!", "The end... for now."},
            30, 80, new int[] {1, 4, 2, 5}, new int[][][] {{
                {'C', 5, 0, 0, 0, -1, -1, 0, 0, 0, 18, 0, 0, 0, 1, -1, 0, 0, 0, 2, 0, 0, 0, -2, -1, 0, 0, 0,
                    18, 0, 0, 0, 2, -1, 0, 0, 0, 2, 0, 0, 0, -2, -1, 0, 0, 0, 15, 0, 0, 0, 3, -1, 6, 0, 0,
                    20, 0, 0, 0, -2, -1, 0, -1, 0, 10, 3, 0, 0, -1, -1, 0, 1, 0},
                {'P', 90, 0, 0, 0, -1, 0, 0, 0, 0},
                {'N', 10, 0, -2, 0, -1, 1, 0, 0, 0, 80, 0, 0, 0, -1, 1, 0, 0, 0}}}),
        new Level(map(
            "......ccc..o.......ccc..o.....ccc....o....ccc....o...",
            ".....#####.......#######....#######.....#######......",
            ".....................................................",
            ".P..T.....c..o........c..o........c..o.........c..o..",
            "#####################################################",
            "#####################################################"),
            new String[] {"Go, go, go!"},
            0, 0, null, new int[0][][]),
    };

    /** The object number of the first object with the letter, counted as levels() counts them. */
    static int firstObject(Level level, char letter) {
        // This counts only letters in OBJECTS, rows top to bottom and left to right. That is the
        // order levels() writes objects in, so the result is the object number the records use.
        int n = 0;
        for (String row : level.map) {
            for (char c : row.toCharArray()) {
                if (c == letter) {
                    return n;
                }
                n += OBJECTS.indexOf(c) >= 0 ? 1 : 0;
            }
        }
        return -1;
    }

    /** The word 4 of an object from its letter: power time, bonus string, damage, target points. */
    static int param(char c) {
        int i = "bB^o".indexOf(c);
        // 13 is the index of "Bonus!" in TEXT.
        return i < 0 ? 0 : new int[] {100, 13, 20, 10}[i];
    }

    static void levels() throws Exception {
        // tilesets: 0 the background (sky, cloud, hill top, hill), 1 the ground (grass, earth)
        Pic back = new Pic(128, 16, PAL);
        back.c(11).fillRect(0, 0, 64, 16);
        back.c(2).fillOval(18, 4, 12, 8);
        back.c(2).fillOval(22, 2, 10, 8);
        back.c(7).fillOval(32, 6, 16, 20);
        back.c(7).fillRect(48, 0, 16, 16);
        Pic ground = new Pic(128, 16, PAL);
        ground.c(9).fillRect(0, 0, 32, 16);
        ground.c(7).fillRect(0, 0, 16, 4);
        ground.c(8).fillRect(0, 4, 16, 1);
        ground.c(12).fillRect(20, 5, 2, 2);
        ground.c(12).fillRect(27, 11, 2, 2);
        int[][] palettes = {PAL, turned(PAL, 1), darker(PAL)};
        List<byte[]> tilesets = new ArrayList<>();
        tilesets.add(packed(back, palettes, false));
        tilesets.add(packed(ground, palettes, false));
        write("l.lz", lzma(index(tilesets)));

        // the objects' sprite: frames 2 * kind and 2 * kind + 1 (reached), 16 x 16 on their feet
        Pic objects = new Pic(16 * 2 * KINDS, 16, PAL);
        int[][] frames = new int[2 * KINDS][];
        for (int f = 0; f < frames.length; f++) {
            frames[f] = new int[] {f * 16, 0, 16, 16, -8, -16};
        }
        // Kind k is drawn at x = 32 k. Its second frame, 16 further on, is the reached look.
        int x = 32;
        objects.c(6).fillOval(x + 3, 2, 10, 12);
        objects.c(12).drawOval(x + 3, 2, 9, 11);
        objects.c(6).fillOval(x + 21, 2, 6, 12);
        x = 64;
        objects.c(6).fillPolygon(new int[] {x + 9, x + 3, x + 8, x + 6, x + 13, x + 8}, new int[] {0, 9, 9, 16, 6, 6}, 6);
        x = 96;
        objects.c(6).fillPolygon(new int[] {x + 8, x + 10, x + 16, x + 11, x + 13, x + 8, x + 3, x + 5, x, x + 6}, new int[] {0, 5, 6, 9, 15, 12, 15, 9, 6, 5}, 10);
        x = 128;
        objects.c(13).fillRect(x + 1, 3, 14, 13);
        objects.c(6).fillRect(x + 7, 3, 2, 13);
        objects.c(4).fillRect(x + 3, 0, 10, 3);
        x = 160;
        for (int i = 0; i < 4; i++) {
            objects.c(10).fillPolygon(new int[] {x + i * 4, x + i * 4 + 2, x + i * 4 + 4}, new int[] {16, 6, 16}, 3);
        }
        x = 192;
        for (int i = 0; i < 2; i++) {
            objects.c(9).fillRect(x + i * 16 + 2, 0, 2, 16);
            objects.c(i == 0 ? 4 : 7).fillPolygon(new int[] {x + i * 16 + 4, x + i * 16 + 14, x + i * 16 + 4},
                new int[] {i == 0 ? 8 : 0, i == 0 ? 11 : 3, i == 0 ? 14 : 6}, 3);
        }
        x = 224;
        objects.c(9).fillRect(x + 1, 0, 14, 16);
        objects.c(14).fillRect(x + 3, 2, 10, 14);
        objects.c(6).fillRect(x + 10, 8, 2, 2);
        x = 256;
        objects.c(9).fillRect(x + 7, 8, 2, 8);
        objects.c(6).fillRect(x + 1, 1, 14, 8);
        objects.c(1).drawLine(x + 3, 4, x + 12, 4);
        x = 288;
        objects.c(13).fillOval(x + 1, 4, 14, 12);
        objects.c(2).fillRect(x + 4, 8, 2, 2);
        objects.c(2).fillRect(x + 10, 8, 2, 2);
        x = 352;
        objects.c(15).fillRect(x + 4, 6, 8, 10);
        objects.c(3).fillOval(x + 4, 0, 8, 7);
        x = 384;
        objects.c(4).fillOval(x + 1, 1, 14, 14);
        objects.c(2).fillOval(x + 4, 4, 8, 8);
        objects.c(4).fillOval(x + 6, 6, 4, 4);
        x = 416;
        objects.c(2).fillRect(x + 7, 4, 2, 8);
        objects.c(2).fillRect(x + 4, 7, 8, 2);
        List<byte[]> images = new ArrayList<>();
        images.add(packed(objects, new int[][] {PAL}, true));
        write("ib.lz", lzma(index(images)));
        List<byte[]> anims = new ArrayList<>();
        // COMMON is both the number of common sprites and the index of this sprite, which is the 4
        // spriteIds gives the objects.
        anims.add(animation(COMMON, frames));
        write("ab.lz", lzma(index(anims)));

        List<byte[]> maps = new ArrayList<>();
        List<byte[]> records = new ArrayList<>();
        List<byte[]> stories = new ArrayList<>();
        for (int l = 0; l < LEVEL_DATA.length; l++) {
            Level level = LEVEL_DATA[l];
            // Row 9, the first given row, sets the width.
            int w = level.map[9].length();
            int h = level.map.length;
            DataOutputStream d = out();
            d.writeByte(0);
            d.writeByte(3);
            for (int layer = 0; layer < 3; layer++) {
                d.writeByte(layer == 1 ? 1 : 0);
                d.writeShort(w);
                d.writeShort(h);
                d.write(new byte[12]);
                for (int y = 0; y < h; y++) {
                    for (int c = 0; c < w; c++) {
                        // Rows may be shorter than row 9, and the sky rows are empty, so cells
                        // past a row's end count as empty.
                        boolean solid = level.map[y].length() > c && level.map[y].charAt(c) == '#';
                        // A solid cell is top ground unless the cell above it is solid too; row 0
                        // always counts as top.
                        boolean top = !(y > 0 && level.map[y - 1].length() > c && level.map[y - 1].charAt(c) == '#');
                        if (layer == 0) {
                            // sky with a cloud now and then, hills along the bottom
                            d.writeByte(y >= 11 ? (y == 11 && (c / 3) % 4 != 0 ? 0 : y == 11 ? 2 : 3) : y == 3 + c % 3 && c % 7 == 0 ? 1 : 0);
                        } else if (layer == 1) {
                            // Ground tiles are 0 grass top and 1 earth; 127 marks no tile.
                            d.writeByte(solid ? (top ? 0 : 1) : 127);
                        } else {
                            d.writeByte(solid ? 3 : -1);
                        }
                    }
                }
            }
            maps.add(buf.toByteArray());

            // the objects, read off the map; the player first
            ByteArrayOutputStream objs = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(objs);
            int count = 0;
            int player = 0;
            int textString = 0;
            for (int y = 0; y < h; y++) {
                for (int c = 0; c < level.map[y].length(); c++) {
                    int kind = OBJECTS.indexOf(level.map[y].charAt(c));
                    if (kind < 0) {
                        continue;
                    }
                    if (kind == 0) {
                        player = count;
                    }
                    // The point is the tile's bottom middle, with the box one tile around it.
                    // Column 1 of row 12 gives (24, 208) and a box from 16,192 to 32,208.
                    int px = c * 16 + 8;
                    int py = y * 16 + 16;
                    // The player gets 0x0c, kinds 8 and 9 ('T', 'Z') get 0x18, kind 10 ('C') gets
                    // 0x10, and the rest get 0x08.
                    int flags = kind == 0 ? 0x0c : kind == 8 || kind == 9 ? 0x18 : kind == 10 ? 0x10 : 0x08;
                    // Text objects (kind 8, 'T') number their strings from 0 in map order; every
                    // other kind takes param().
                    int word4 = kind == 8 ? textString++ : param(level.map[y].charAt(c));
                    boolean trigger = kind == 10;
                    o.writeByte(trigger ? 1 : 0);
                    int[] record = {kind == 0 ? 0 : 40 + kind, flags, px, py, word4, 0,
                        px - 8, py - 16, px + 8, py};
                    for (int v : record) {
                        o.writeShort(v);
                    }
                    // Only trigger objects carry this extra short, matching their leading 1 byte.
                    if (trigger) {
                        o.writeShort(0);
                    }
                    count++;
                }
            }
            DataOutputStream r = out();
            r.writeInt(0);
            r.writeShort(level.fastTime);
            r.writeShort(level.slowTime);
            r.writeShort(count);
            byte[] data = objs.toByteArray();
            // Each object has one leading trigger byte, and taking count away leaves the size of
            // the records alone. Three plain objects take 3 x 21 = 63 bytes and are written as 60.
            r.writeShort(data.length - count);
            r.write(data);
            r.writeShort(player);
            r.writeByte(level.cutscenes.length);
            for (int[][] scene : level.cutscenes) {
                List<byte[]> scripts = new ArrayList<>();
                for (int[] actor : scene) {
                    ByteArrayOutputStream script = new ByteArrayOutputStream();
                    // Index 0 holds the actor's map letter, so parts start at 1.
                    for (int part = 1; part < actor.length; part += 9) {
                        for (int t = 0; t < actor[part]; t++) {
                            for (int i = 1; i < 9; i++) {
                                // Every tick takes 8 bytes. After a part's first tick, values 4
                                // and 5 become -1 (written as 0xFF) and values 6 and 7 become 0;
                                // the ticks, moves and state repeat. The 'P' actor of level 2
                                // makes 90 ticks, 720 bytes.
                                script.write(t > 0 && i >= 4 && i <= 7 ? (i <= 5 ? -1 : 0) : actor[part + i]);
                            }
                        }
                    }
                    scripts.add(script.toByteArray());
                }
                // A scene lasts as long as its first actor's script; the actors shown all total 90
                // ticks. Ticks per actor go out as one byte, so an actor has at most 255.
                r.writeShort(scripts.get(0).length / 8);
                r.writeByte(scene.length);
                for (int a = 0; a < scene.length; a++) {
                    // This is -1 if no object in the map has the letter.
                    r.writeShort(firstObject(level, (char) scene[a][0]));
                    r.writeByte(scripts.get(a).length / 8);
                    r.write(scripts.get(a));
                }
            }
            r.writeByte(1 + l);
            // This is the index the story entry is about to get, so it must come before
            // stories.add. A level without a story gets -1.
            r.writeByte(level.story == null ? -1 : stories.size());
            records.add(buf.toByteArray());
            if (level.story != null) {
                DataOutputStream st = out();
                st.writeByte(1 + l);
                st.writeShort(level.story.length / 2);
                for (int v : level.story) {
                    st.writeByte(v);
                }
                stories.add(buf.toByteArray());
            }
        }
        write("m.lz", lzma(index(maps)));
        write("s", index(records));
        write("st", index(stories));

        // the backdrop of the story page after the first level
        Pic backdrop = new Pic(150, 100, PAL);
        backdrop.c(11).fillRect(0, 0, 150, 100);
        backdrop.c(7).fillOval(-30, 60, 120, 80);
        backdrop.c(8).fillOval(60, 70, 130, 70);
        drawPlayer(backdrop, 60, 56, 0);
        ImageIO.write(backdrop.img, "png", new File(dir, "g1.png"));
    }

    // ---- the font: two pages of the charset, each glyph drawn as its character ----

    static final String CHARSET = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-àáâãäèéêìíîòóôõöùúûüÄÖÜß¡¿çÎÈÀÉÓÃñÇï{}[]^#~$";

    static void font() throws IOException {
        // '~' and '$' are the cursor arrows, '#' the pause key's mark
        String shown = CHARSET.replace('~', '\u25BA').replace('$', '\u25C4').replace('#', '\u2261');
        int[] pal = {0xFF00FF, 0xFFFFFF, 0x202020, 0xF0D020};
        List<int[]> sizes = new ArrayList<>();
        List<byte[]> pixels = new ArrayList<>();
        // Both pages hold the same glyphs, white then yellow, each over a dark shadow.
        for (int page = 0; page < 2; page++) {
            for (int i = 0; i < shown.length(); i++) {
                Pic p = new Pic(16, 12, pal);
                p.g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
                FontMetrics m = p.g.getFontMetrics();
                char c = shown.charAt(i);
                // The width is one more than the advance, to fit the shadow, and is capped at 15
                // to stay in the 16-pixel cell.
                int w = Math.min(15, m.charWidth(c) + 1);
                p.g.setColor(new Color(pal[2]));
                p.g.drawString("" + c, 1, 10);
                p.g.setColor(new Color(pal[page == 0 ? 1 : 3]));
                p.g.drawString("" + c, 0, 9);
                sizes.add(new int[] {w, 12});
                pixels.add(p.indices(0, 0, w, 12));
            }
        }
        write("font.gli", sheet(sizes, pixels, new int[][] {pal}));
    }

    // ---- the splash: 154 tiles of 16 x 16 in an 11 x 14 grid, title and menu palettes ----

    static void splash() throws IOException {
        int[] pal = {0xFF00FF, 0x80C8FF, 0x60A8F0, 0x4088E0, 0x30B040, 0x1E6E2A, 0x8B5A2B, 0xF0D020,
            0xFFFFFF, 0x202020, 0xE03030, 0xF08020};
        Pic p = new Pic(176, 224, pal);
        for (int i = 0; i < 3; i++) {
            p.c(1 + i).fillRect(0, i * 50, 176, 50);
        }
        p.c(8).fillOval(20, 30, 40, 14);
        p.c(8).fillOval(110, 60, 48, 14);
        p.c(5).fillOval(-40, 120, 140, 80);
        p.c(4).fillOval(60, 130, 170, 70);
        p.c(6).fillRect(0, 176, 176, 48);
        p.c(4).fillRect(0, 176, 176, 6);
        p.title("JUMP", 34, 88, 62, 7, 10);
        p.title("AND RUN", 24, 88, 92, 11, 9);
        List<int[]> sizes = new ArrayList<>();
        List<byte[]> pixels = new ArrayList<>();
        for (int i = 0; i < 154; i++) {
            sizes.add(new int[] {16, 16});
            // Tile i lies at column i % 11, row i / 11, so tile 12 starts at (16, 16). The 176 x
            // 224 picture is exactly 11 x 14 tiles.
            pixels.add(p.indices(i % 11 * 16, i / 11 * 16, 16, 16));
        }
        write("splash.gli", sheet(sizes, pixels, new int[][] {pal, darker(pal)}));
    }

    static void logos() throws IOException {
        Pic logo = new Pic(120, 70, PAL);
        logo.c(1).fillRect(0, 0, 120, 70);
        logo.c(5).fillRoundRect(0, 0, 120, 70, 20, 20);
        logo.title("PHONE", 20, 60, 32, 2, 1);
        logo.title("GAMES", 20, 60, 56, 6, 1);
        ImageIO.write(logo.img, "png", new File(dir, "logo.png"));
        Pic studio = new Pic(120, 70, PAL);
        studio.c(1).fillRect(0, 0, 120, 70);
        studio.c(7).fillOval(0, 0, 120, 70);
        studio.title("STUDIO", 22, 60, 44, 2, 8);
        ImageIO.write(studio.img, "png", new File(dir, "ubi.png"));
    }

    // ---- sounds: music tracks 0-6, then the effects ----

    /** Notes as MIDI keys, each a quarter beat; 0 is a rest. */
    static byte[] midi(int program, int[] notes) throws Exception {
        // Four ticks make a beat, so a note one tick long lasts a quarter beat.
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track t = seq.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
        for (int i = 0; i < notes.length; i++) {
            if (notes[i] > 0) {
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i));
                // Key 0 is a rest: it adds no event, and its tick just passes.
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i + 1));
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // This writes a type 0 file holding the one track.
        MidiSystem.write(seq, 0, b);
        return b.toByteArray();
    }

    static void sounds() throws Exception {
        int[] tune = {60, 64, 67, 72, 67, 64, 60, 0, 62, 65, 69, 74, 69, 65, 62, 0};
        List<byte[]> tracks = new ArrayList<>();
        tracks.add(midi(0, tune));
        tracks.add(midi(0, new int[] {67, 64, 60, 55, 0, 48}));
        tracks.add(midi(80, tune));
        tracks.add(midi(0, tune));
        tracks.add(midi(0, tune));
        tracks.add(midi(0, new int[] {72}));
        tracks.add(midi(0, new int[] {60, 0, 67, 0, 72, 72, 67, 0, 64, 65, 67, 0, 60, 0, 0, 0}));
        // 7 item, 8 hurt, 9 power, 10 boost, 11 bonus, 12 checkpoint, 13 jump
        int[][] effects = {{84, 88}, {40, 36}, {60, 67, 72}, {60, 64, 67, 72, 76}, {76, 79, 84}, {67, 72, 79}, {70}};
        for (int[] e : effects) {
            tracks.add(midi(80, e));
        }
        // The order sets the sound numbers: music 0-6, then effects 7-13.
        write("sou", index(tracks));
    }
}
