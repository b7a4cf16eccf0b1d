import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.IntFunction;
import javax.imageio.ImageIO;

/**
 * Build tool (not part of the MIDlet): writes the JAR-root resources into the output directory.
 * Usage: java src/main/gen/ResourceGen.java src/main/gen target/classes
 * Art is missing, so every image is a flat single-colour placeholder (0 = transparent).
 */
public class ResourceGen {
    static final int[] PLAYER = {0x0000FF, 0x00FF00, 0xFF0000, 0xC06900}; // Board.playerColors
    static final int[] GROUP = {0, 0x94491A, 0x01C0FF, 0xE737BD, 0xE5AD02, 0xEA0000, 0xF7F700, 0x00BA00, 0x0045A0};
    static final int[] TOKEN = {0xE03030, 0x3050E0, 0x30B030, 0xE0C020, 0xA040C0, 0x30C0C0, 0xF08020, 0x404040};
    static final int[] SPARK = {0xFFFF00, 0xFF9933, 0xFFFFFF, 0x33CC33, 0xFF66CC, 0x66CCFF};
    /**
     * Int count of each board.txt table, in order; board() fails on any other count, and table 0
     * (40 entries) gives one type per square.
     */
    static final int[] BOARD_SIZES = {40, 40, 40, 40, 240, 80, 80, 102, 24, 24, 27, 7};
    /**
     * Output directory, set by main before any writer runs.
     */
    static Path out;

    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        texts(src.resolve("strings.txt"));
        Files.write(out.resolve("xjoys.txt"), ("[xjoys]\nGameName:Board Game\nVendor:vendor\nGameId:0\nVersion:1.0.0\n"
                + "Channel:0\nDebug:false\nStart game\nHelp\nAbout\nMore games\nhttp://help.invalid/\n"
                + "http://support.invalid/\nhttp://moregames.invalid/\n").getBytes(StandardCharsets.US_ASCII));
        Files.write(out.resolve("tt0.png"), png(86, 14, 0));
        for (int i = 1; i < 92; i++) Files.write(out.resolve("tt" + i + ".png"), png(1, 1, 0));
        Files.write(out.resolve("gmg.png"), png(1, 1, 0));

        List<int[]> board = board(src.resolve("board.txt"));
        List<byte[]> chunks = new ArrayList<>();
        for (int[] t : board) chunks.add(ints(t));
        vfile(1, chunks);
        // Sheet 8 looks up type[a] for animations 0-39, so table 0 must keep at least 40 entries.
        int[] type = board.get(0);
        // 2/0-5: GameScreen's squareIconSprite (one anim per square), symbolSprite, diceSprite (die faces)
        vfile(2, concat(sheet(40, a -> new int[]{12, 12, 0x808080, 1}),
                sheet(49, a -> new int[]{16, 16, a == 13 || a == 15 || a == 17 ? 0x404040 : 0xB0B0B0, 1}),
                sheet(6, a -> new int[]{20, 20, 0xFFFFFF, 1})));
        // 3/0-1: GameScreen's sound slots 7 and 10, played as audio/midi: silent placeholders
        vfile(3, Arrays.asList(midi(), midi()));
        vfile(6, Arrays.asList(png(1, 1, 0), png(1, 1, 0), png(1, 1, 0), png(1, 1, 0), png(1, 1, 0),
                png(8, 8, 0), png(9, 5, 0xFFFFFF), png(9, 5, 0xFFFFFF)));
        vfile(7, Arrays.asList(png(1, 1, 0), png(1, 1, 0), png(1, 1, 0), png(16, 16, 0x2E6B3A)));
        // 8/0-5: side squares tinted by type (40-43 mortgaged), corners, overlays (houses, hotels, owners)
        vfile(8, concat(sheet(44, a -> new int[]{24, 24, a >= 40 ? 0x828282 : tileColour(type[a]), 1}),
                sheet(31, a -> new int[]{32, 32, 0xE8E8D0, 1}),
                sheet(76, a -> a >= 40 && a < 44 ? new int[]{5, 5, 0x339944, 1}
                        : a >= 44 && a < 48 ? new int[]{7, 7, 0xCC2222, 1}
                        : a >= 48 && a < 64 ? new int[]{6, 6, PLAYER[(a - 48) >> 2], 1} : new int[]{1, 1, 0, 1})));
        // sheet returns a mutable list, so a plain PNG can be appended; speed 0x41 is 1 frame per
        // second plus the 0x40 loop bit.
        List<byte[]> menu = sheet(1, a -> new int[]{8, 8, 0xFFFFFF, 0x41});
        menu.add(png(8, 1, 0));
        vfile(12, menu);
        // Animations 32-39 take PLAYER[a & 3], so each player colour appears twice; the rest cycle
        // through the six SPARK colours.
        vfile(13, sheet(40, a -> new int[]{4, 4, a >= 32 ? PLAYER[a & 3] : SPARK[a % SPARK.length], 0x41}));
        for (int v = 0; v < 8; v++) {
            int colour = TOKEN[v];
            // anims 1-3 (and 8-10 mirrored) last 250 ms, the rest 1000 ms; none loops
            vfile(14 + v, sheet(14, a -> new int[]{16, 20, colour, a % 7 >= 1 && a % 7 <= 3 ? 4 : 1}));
        }
    }

    static int tileColour(int t) {
        // Masking after the shift halves each channel with no bit crossing into the next, and
        // adding 0x808080 lifts it: 0xEA0000 becomes 0x750000 + 0x808080 = 0xF58080.
        if (t >= 1 && t <= 8) return ((GROUP[t] >> 1) & 0x7F7F7F) + 0x808080; // halfway to white
        return t == 10 ? 0xD8D8D8 : t == 11 ? 0xF0F0C8 : t == -2 ? 0xC1E2F8 : t == -3 ? 0xF0E7F1 : 0xFFFFFF;
    }

    /** /text.bin: int count, then per string int length and UTF-16 chars; id = index + 5. */
    static void texts(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.US_ASCII);
        DataOutputStream d = new DataOutputStream(new FileOutputStream(out.resolve("text.bin").toFile()));
        d.writeInt(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            String[] p = lines.get(i).split("\t", 2);
            // Each line is "id<TAB>text", and ids must run 5, 6, 7... with no gap, because a
            // string's id is its index + 5.
            if (Integer.parseInt(p[0]) != i + 5) throw new IllegalStateException("id " + (i + 5) + " expected: " + p[0]);
            StringBuilder s = new StringBuilder();
            for (int j = 0; j < p[1].length(); j++) {
                char c = p[1].charAt(j);
                if (c == '\\' && p[1].startsWith("\\u", j)) {
                    s.append((char) Integer.parseInt(p[1].substring(j + 2, j + 6), 16));
                    j += 5;
                } else {
                    s.append(c);
                    if (c == '\\' && p[1].startsWith("\\\\", j)) j++;
                }
            }
            d.writeInt(s.length());
            // writeChars writes 2 big-endian bytes per char, and the stored length counts chars,
            // not bytes.
            d.writeChars(s.toString());
        }
        d.close();
    }

    /** "=" starts a table; every other non-comment token is an int of the current table. */
    static List<int[]> board(Path file) throws IOException {
        List<List<Integer>> tables = new ArrayList<>();
        // Numbers must come after an '=' line; a number before the first one has no table and
        // fails.
        for (String line : Files.readAllLines(file)) {
            line = line.trim();
            if (line.startsWith("=")) tables.add(new ArrayList<>());
            else if (!line.isEmpty() && !line.startsWith("#"))
                for (String s : line.split("\\s+")) tables.get(tables.size() - 1).add(Integer.parseInt(s));
        }
        List<int[]> r = new ArrayList<>();
        for (int i = 0; i < tables.size(); i++) {
            // Every table must hold exactly its BOARD_SIZES count.
            if (tables.get(i).size() != BOARD_SIZES[i]) throw new IllegalStateException("board table " + i);
            r.add(tables.get(i).stream().mapToInt(Integer::intValue).toArray());
        }
        return r;
    }

    static byte[] ints(int[] t) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Big-endian ints, read back in the same order by DataInputStream.
        for (int v : t) d.writeInt(v);
        return b.toByteArray();
    }

    /** A MIDI file (format 0, one track) with no notes: only the end-of-track event. */
    static byte[] midi() {
        // Header chunk length 6, format 0, 1 track, 96 ticks per quarter note; the track has 4
        // bytes: delta 0 and FF 2F 00 (end of track).
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    /** PNG of a flat rgb rectangle, or a transparent one for rgb 0. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        return png(new int[][]{{w, h, rgb}});
    }

    /** Cells {w, h, rgb} side by side from x = 0, top-aligned. */
    static byte[] png(int[][] cells) throws IOException {
        // Width is the sum of the cell widths; height is the tallest cell, and at least 1.
        int w = 0, h = 1;
        for (int[] c : cells) { w += c[0]; h = Math.max(h, c[1]); }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int x = 0;
        for (int[] c : cells) {
            for (int i = 0; i < c[0]; i++)
                for (int j = 0; j < c[1]; j++) img.setRGB(x + i, j, c[2] == 0 ? 0 : 0xFF000000 | c[2]);
            x += c[0];
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * PNG chunk and FrameData chunk of a sprite with one image per animation, each animation one
     * frame of that image; cell(a) = {width, height, rgb, speed}. Offsets, origins and flags are 0.
     */
    static List<byte[]> sheet(int count, IntFunction<int[]> cell) throws IOException {
        int[][] cells = new int[count][];
        for (int a = 0; a < count; a++) cells[a] = cell.apply(a);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Image table in FrameData field order: 10 shorts per image (source x, y 0, frame size,
        // origin 0, offset 0, image size). This makes 20 bytes per image.
        d.writeShort(count);
        int x = 0;
        for (int[] c : cells) {
            for (int v : new int[]{x, 0, c[0], c[1], 0, 0, 0, 0, c[0], c[1]}) d.writeShort(v);
            x += c[0];
        }
        d.writeShort(count);
        // One frame per animation: speed, frame count 1, 4 shorts of bounds, then frame index a,
        // offset 0,0 and flags 0. This makes 17 bytes per animation. A 40-animation sheet is 2 +
        // 800 + 2 + 680 = 1484 bytes.
        for (int a = 0; a < count; a++) {
            d.writeByte(cells[a][3]);
            d.writeByte(1);
            for (int v : new int[]{0, 0, cells[a][0], cells[a][1], a, 0, 0}) d.writeShort(v);
            d.writeByte(0);
        }
        // Returned mutable so callers can append chunks.
        return new ArrayList<>(Arrays.asList(png(cells), b.toByteArray()));
    }

    @SafeVarargs
    static List<byte[]> concat(List<byte[]>... lists) {
        List<byte[]> r = new ArrayList<>();
        for (List<byte[]> l : lists) r.addAll(l);
        return r;
    }

    /** /N.v: int count, int file size, int offset per chunk, then the chunks. */
    static void vfile(int n, List<byte[]> chunks) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Header is 8 bytes plus 4 per offset. Two chunks of 100 and 50 bytes get offsets 16 and
        // 116 and a size of 166.
        int pos = 8 + 4 * chunks.size(), size = pos;
        for (byte[] c : chunks) size += c.length;
        d.writeInt(chunks.size());
        d.writeInt(size);
        for (byte[] c : chunks) { d.writeInt(pos); pos += c.length; }
        for (byte[] c : chunks) d.write(c);
        // Each .v file must stay below 80000 bytes.
        if (size >= 80000) throw new IllegalStateException(n + ".v too large: " + size);
        Files.write(out.resolve(n + ".v"), b.toByteArray());
    }
}
