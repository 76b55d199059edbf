// Writes the game's packed resource files (src/main/resources/a..g) in the formats that CNM reads:
// placeholder art of flat-colour rectangles, the two bitmap fonts drawn from a standard font, the
// animation tables and the maps. Run from the project's root: java tools/MakeResources.java
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class MakeResources {
    static final File OUT = new File("src/main/resources");

    /**
     * Files a to e and g are chunk directories built by write; f is the bare tile-sheet PNG with
     * no directory; g holds 24 chunks indexed by slot.
     */
    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        write("a", title(), rect(60, 16, 0x4060A0), rect(60, 16, 0xA04060), rect(100, 40, 0xF0A020));
        write("b", glyphIndex(), glyphWidths(), fontSet(0x8B0000), fontSet(0x303070),
                rects(12, 16, 0x2060C0, 0x3070D0, 0x1850A0, 0x5080E0, 0x4078D8, 0x2868B8, 0x60A0F0,
                        0x104080, 0x184888),
                table(seq(0, 1), seq(2), seq(3), seq(4), seq(5), seq(2), seq(6), seq(7, 8)), panel());
        write("c", level1(), level2(), rect(40, 160, 0x9CD8FF));
        write("d", level3(), level4(), rect(40, 160, 0xB8E0C0));
        write("e", level5(), level6(), rect(40, 160, 0xF0D0A8));
        Files.write(new File(OUT, "f").toPath(), tiles());
        // Enemy type t's image set is chunk ENEMY_CHUNKS[t], its table the chunk after it.
        int[] enemyChunks = {10, 8, 12, 0, 16, 2, 14, 4, 18};
        int[] enemyColours = {0x806040, 0x907050, 0xA08060, 0x30A030, 0x40B060, 0x20C080, 0x404040,
            0xE0E0E0, 0xC0C0C0};
        // All 24 slots get filled: the nine enemy pairs take 0 to 5 and 8 to 19, and the fixed
        // chunks take 6, 7 and 20 to 23. A slot left null would make write throw on chunk.length.
        byte[][] g = new byte[24][];
        for (int type = 0; type < 9; type++) {
            int c = enemyColours[type];
            // Four frames per enemy: its colour, two darker shades and red; type 6 is 12 pixels
            // wide, the rest 14.
            g[enemyChunks[type]] = rects(type == 6 ? 12 : 14, 12, c, shade(c, 2), shade(c, 4), 0xFF4040);
            g[enemyChunks[type] + 1] = table(seq(0, 1), seq(2), seq(3, 2));
        }
        g[6] = rects(16, 16, 0xFFFFFF, 0xE0E0E0, 0xC0C0C0);
        g[7] = table(seq(0, 1, 2));
        g[20] = rects(16, 16, 0xFFD700, 0xFFA500);
        g[21] = table(seq(0, 1));
        g[22] = items();
        // Sequence k plays frames ITEM_STARTS[k] up to just before ITEM_STARTS[k + 1], the order
        // items() writes them in: kind 0 gets 0, 1, 2 and kind 3 gets only 8.
        byte[][] sequences = new byte[16][];
        for (int k = 0; k < 16; k++) {
            sequences[k] = new byte[ITEM_STARTS[k + 1] - ITEM_STARTS[k]];
            for (int f = 0; f < sequences[k].length; f++) {
                sequences[k][f] = (byte) (ITEM_STARTS[k] + f);
            }
        }
        g[23] = table(sequences);
        write("g", g);
    }

    // The colour with each channel darkened by 8 for each step.
    static int shade(int rgb, int steps) {
        // Each channel is clamped at 0 on its own, so it never borrows from the next one;
        // shade(0x806040, 2) gives 0x705030. Bits above the low 24 are dropped.
        int out = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            out |= Math.max(0, (rgb >> shift & 0xFF) - 8 * steps) << shift;
        }
        return out;
    }

    /**
     * Frame numbers keep only their low 8 bits in the byte.
     */
    static byte[] seq(int... frames) {
        byte[] b = new byte[frames.length];
        for (int i = 0; i < frames.length; i++) {
            b[i] = (byte) frames[i];
        }
        return b;
    }

    /**
     * Writes a directory of one (u16 offset, u16 length) pair per chunk, with offsets counted from
     * the start of the file, then the chunks in the same order. With chunks of 10 and 20 bytes the
     * entries are (8, 10) and (18, 20).
     */
    static void write(String name, byte[]... chunks) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        int offset = chunks.length * 4;
        for (byte[] chunk : chunks) {
            data.writeShort(offset);
            data.writeShort(chunk.length);
            offset += chunk.length;
        }
        for (byte[] chunk : chunks) {
            data.write(chunk);
        }
        // Offsets and lengths are written as 16-bit values and would wrap past 0xFFFF. A wrapped
        // value implies a file at least this large, so the check catches it before anything
        // reaches disk.
        if (out.size() > 0xFFFF) {
            throw new IllegalStateException(name + " is past 64 KiB");
        }
        Files.write(new File(OUT, name).toPath(), out.toByteArray());
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static BufferedImage image(int w, int h, int rgb) {
        // TYPE_INT_RGB has no alpha, so these images are fully opaque, unlike the font glyphs.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    static byte[] rect(int w, int h, int rgb) throws IOException {
        return png(image(w, h, rgb));
    }

    static byte[] panel() throws IOException {
        // A lighter 80x60 inset with its top-left corner at (16, 32).
        BufferedImage image = image(112, 100, 0xC8A064);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF4ECD0));
        g.fillRect(16, 32, 80, 60);
        g.dispose();
        return png(image);
    }

    // The tile sheet: one column of 76 tiles of 16x16.
    static byte[] tiles() throws IOException {
        int[] colours = {0x8B5A2B, 0x4CAF50, 0xC8A064, 0x3060E0, 0xE03030, 0x909090, 0x9040C0};
        // 76 tiles of 16 pixels stacked vertically make the 1216-pixel height.
        BufferedImage image = new BufferedImage(16, 1216, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int t = 0; t < 76; t++) {
            // The first seven tiles get fixed colours; the rest take hues spaced by t/76 at one
            // saturation and brightness.
            g.setColor(new Color(t < colours.length ? colours[t] : Color.HSBtoRGB(t / 76f, 0.4f, 0.7f)));
            g.fillRect(0, t * 16, 16, 16);
        }
        g.dispose();
        return png(image);
    }

    // An image set: "SPR3", frames per block, cell size, then one block (tag 0) of frames.
    static byte[] imageSet(int cellW, int cellH, List<byte[]> frames) throws IOException {
        // All frames go under one tag-0 block, each with a two-byte zero header and its own PNG
        // length, and a zero int ends the blocks. A frame's PNG size can differ from the cell
        // size, as the font glyphs' do.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeBytes("SPR3");
        data.writeShort(frames.size());
        data.writeShort(cellW);
        data.writeShort(cellH);
        data.writeBytes("FDAT");
        data.writeInt(0);
        for (byte[] frame : frames) {
            data.writeByte(0);
            data.writeByte(0);
            data.writeInt(frame.length);
            data.write(frame);
        }
        data.writeInt(0);
        return out.toByteArray();
    }

    /**
     * One frame per colour, all of one size, and that size is also written as the cell size.
     */
    static byte[] rects(int w, int h, int... colours) throws IOException {
        List<byte[]> frames = new ArrayList<>();
        for (int c : colours) {
            frames.add(rect(w, h, c));
        }
        return imageSet(w, h, frames);
    }

    // GameObject.ITEM_FRAMES, then the end of the egg's frames.
    static final int[] ITEM_STARTS = {0, 3, 5, 8, 9, 11, 13, 16, 19, 22, 25, 28, 30, 33, 36, 40, 42};

    // Items, snail and egg: frames ITEM_STARTS[k] up to the next start for kind k, 12x12.
    static byte[] items() throws IOException {
        int[] kindColours = {0xE02020, 0x8020C0, 0x20C020, 0xFF60A0, 0x20C0C0, 0x806020, 0xFFD700,
            0xFFB000, 0x4080FF, 0xFF8040, 0xFF40FF, 0xFFFF60, 0xA0A0A0, 0xC04020, 0x605030, 0xF8F8F0};
        List<byte[]> frames = new ArrayList<>();
        for (int k = 0; k < 16; k++) {
            for (int f = ITEM_STARTS[k]; f < ITEM_STARTS[k + 1]; f++) {
                frames.add(rect(12, 12, shade(kindColours[k], f - ITEM_STARTS[k])));
            }
        }
        return imageSet(12, 12, frames);
    }

    // An animation table: sequence count, list length, (length, offset) per sequence, the list.
    static byte[] table(byte[]... sequences) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        int length = 0;
        for (byte[] s : sequences) {
            length += s.length;
        }
        data.writeShort(sequences.length);
        data.writeShort(length);
        int offset = 0;
        for (byte[] s : sequences) {
            data.writeShort(s.length);
            data.writeShort(offset);
            offset += s.length;
        }
        for (byte[] s : sequences) {
            data.write(s);
        }
        return out.toByteArray();
    }

    // The bitmap fonts: glyph g is the character 32 + g, drawn from a standard font, baseline 11.
    static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 11);

    static FontMetrics metrics() {
        // A 1x1 image only supplies a Graphics2D to measure FONT with.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setFont(FONT);
        return g.getFontMetrics();
    }

    static byte[] glyphIndex() {
        // Maps each of the 95 printable characters, 32 to 126, to the glyph at the same position.
        byte[] index = new byte[95];
        for (int i = 0; i < 95; i++) {
            index[i] = (byte) i;
        }
        return index;
    }

    static byte[] glyphWidths() {
        FontMetrics m = metrics();
        byte[] widths = new byte[95];
        for (int i = 0; i < 95; i++) {
            // Each width is the font's advance less one and never below 1; fontSet makes each
            // glyph image one pixel wider than this.
            widths[i] = (byte) Math.max(1, m.charWidth((char) (32 + i)) - 1);
        }
        return widths;
    }

    static byte[] fontSet(int rgb) throws IOException {
        byte[] widths = glyphWidths();
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < 95; i++) {
            // With anti-aliasing off, each glyph is drawn in the one given colour on a transparent
            // background; the images are width + 1 wide and 14 high, while the set's cell is 8x14.
            BufferedImage image = new BufferedImage(widths[i] + 1, 14, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(FONT);
            g.setColor(new Color(rgb));
            g.drawString(String.valueOf((char) (32 + i)), 0, 11);
            g.dispose();
            frames.add(png(image));
        }
        return imageSet(8, 14, frames);
    }

    // Maps: u16 width, u16 height, the cell bytes, u16 record count, 4 bytes a record:
    // tile + 1, flags, type, parameter. The store's record is 133.
    static final Map<Character, int[]> LEGEND = new HashMap<>();
    /**
     * INDEX gives the byte written for each map character; '.' maps to 0, which stands for no
     * record.
     */
    static final Map<Character, Integer> INDEX = new HashMap<>();
    /**
     * RECORDS holds record 1 onward, each as {tile, flags, type, parameter}.
     */
    static final List<int[]> RECORDS = new ArrayList<>();

    static void legend(char c, int tile, int flags, int type, int param) {
        LEGEND.put(c, new int[] {tile, flags, type, param});
    }

    static {
        // Besides '.', the legend holds 53 characters: eight symbols, the digits 0 to 8, the
        // letters a to n and A to V.
        legend('.', 0, 0, 0, 0);
        legend('#', 1, 0x0F, 0, 0);
        legend('=', 3, 0x01, 0, 0);
        legend('~', 4, 0x10, 0, 0);
        legend('*', 5, 0x20, 0, 0);
        legend('|', 0, 0x40, 0, 0);
        legend('^', 0, 0x80, 0, 0);
        legend('>', 0, 0, 128, 0);
        legend('@', 0, 0, 255, 0);
        for (int n = 0; n <= 8; n++) {
            legend((char) ('0' + n), 0, 0, 254, n);
        }
        for (int k = 0; k <= 13; k++) {
            legend((char) ('a' + k), 0, 0, 253, k);
        }
        for (int p = 0; p <= 21; p++) {
            legend((char) ('A' + p), 0, 0, 129, p);
        }
        // Each character except '.' gets a record numbered from 1 in the map's iteration order.
        // Cells and records both come from INDEX and RECORDS, so they stay matched whatever that
        // order is.
        for (Map.Entry<Character, int[]> e : LEGEND.entrySet()) {
            if (e.getKey() != '.') {
                INDEX.put(e.getKey(), RECORDS.size() + 1);
                RECORDS.add(e.getValue());
            }
        }
        INDEX.put('.', 0);
        // Zero records pad the list to 132, so '$' lands at record 133.
        while (RECORDS.size() < 132) {
            RECORDS.add(new int[4]);
        }
        INDEX.put('$', 133);
        RECORDS.add(new int[] {7, 0, 0, 0});
    }

    /**
     * Width comes from the first row and every row must match it; a character with no INDEX entry
     * fails with a NullPointerException when its Integer is unboxed.
     */
    static byte[] map(String... rows) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeShort(rows[0].length());
        data.writeShort(rows.length);
        for (String row : rows) {
            if (row.length() != rows[0].length()) {
                throw new IllegalStateException("row width: " + row);
            }
            for (char c : row.toCharArray()) {
                data.writeByte(INDEX.get(c));
            }
        }
        // The count includes a record 0, and the zero int below supplies its four bytes, so cell
        // byte n picks the n-th record directly: 133 records plus that one make 134.
        data.writeShort(RECORDS.size() + 1);
        data.writeInt(0);
        for (int[] r : RECORDS) {
            for (int b : r) {
                data.writeByte(b);
            }
        }
        return out.toByteArray();
    }

    static String row(int width, char fill) {
        return String.valueOf(fill).repeat(width);
    }

    // The title scene: floor row 9 up to column 10, row 10 from column 11 on.
    static byte[] title() throws IOException {
        String[] rows = new String[11];
        for (int r = 0; r < 9; r++) {
            rows[r] = row(30, '.');
        }
        rows[9] = row(11, '#') + row(19, '.');
        rows[10] = row(30, '#');
        return map(rows);
    }

    // A level drawn on a grid: floor along the last row, then the given placements.
    static final class Grid {
        final char[][] cells;

        /**
         * Starts every cell as '.' and floors the last row; later puts and fills overwrite cells
         * in call order.
         */
        Grid(int w, int h) {
            cells = new char[h][w];
            for (char[] r : cells) {
                java.util.Arrays.fill(r, '.');
            }
            fill(0, w - 1, h - 1, '#');
        }

        // A space in s leaves the cell as it is.
        Grid put(int col, int row, String s) {
            // Writes rightward from col; text that runs past the grid's width throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) != ' ') {
                    cells[row][col + i] = s.charAt(i);
                }
            }
            return this;
        }

        /**
         * Both ends are inclusive: fill(6, 8, 9, '=') sets three cells.
         */
        Grid fill(int col0, int col1, int row, char c) {
            for (int col = col0; col <= col1; col++) {
                cells[row][col] = c;
            }
            return this;
        }

        byte[] bytes() throws IOException {
            String[] rows = new String[cells.length];
            for (int r = 0; r < rows.length; r++) {
                rows[r] = new String(cells[r]);
            }
            return map(rows);
        }
    }

    // Signs are A-V (an index in ITEM_DESCRIPTIONS), items a-n (kind), enemies 0-8 (type),
    // '|' and '^' turn enemies and spiders, '$' is the store, '>' the level end, '@' the start.
    static byte[] level1() throws IOException {
        // The put at column 10 sets 'h' in column 10, the five 'g' in columns 13 to 17 and '$' in
        // column 20, all on row 10 just above the floor.
        return new Grid(72, 12).put(1, 10, "@").fill(6, 8, 9, '=')
                .put(10, 10, "hA ggggg H$ Dff Mb C").fill(26, 30, 9, '=').put(28, 8, "l")
                .put(31, 10, "B|  3   |").put(41, 10, "gg G|  0    |").put(54, 10, "l")
                .fill(56, 57, 9, '#').fill(56, 57, 10, '#').put(57, 8, "l")
                .put(59, 10, "F  l   lN >").put(60, 5, "|   7     |").bytes();
    }

    static byte[] level2() throws IOException {
        // The '~' and '*' fills in row 11 replace floor cells with those tiles.
        return new Grid(64, 12).put(1, 10, "@ O     g Ka Qc Rn G|  1   |E").put(38, 10, "Le B|  4   |")
                .fill(5, 7, 11, '~').fill(31, 32, 11, '*').fill(29, 34, 5, '=').put(31, 4, "l")
                .put(47, 10, "l  l  l  l N >").fill(58, 59, 11, '~').bytes();
    }

    static byte[] level3() throws IOException {
        // Filling row 11 at columns 40 and 41 with '.' clears the floor there, leaving a two-cell
        // gap.
        return new Grid(64, 12).put(1, 10, "@ S").fill(6, 8, 9, '=').fill(10, 14, 7, '=').put(12, 6, "l")
                .put(16, 10, "I     h").put(19, 3, "6").put(19, 2, "^")
                .fill(24, 26, 9, '#').fill(24, 26, 10, '#').put(25, 8, "d")
                .put(28, 10, "G|  2   |  l     l   l   l       >").fill(40, 41, 11, '.').bytes();
    }

    static byte[] level4() throws IOException {
        // A second store '$' sits in column 5 of row 10.
        return new Grid(64, 12).put(1, 10, "@ V $ B|   5    | Ji j l   l").fill(30, 34, 9, '=').put(32, 8, "l")
                .put(36, 10, "T    |  3   | l   l     >").fill(38, 39, 11, '~').bytes();
    }

    static byte[] level5() throws IOException {
        // Three '#' fills stack a wall in column 24 from row 8 down to the floor, with 'k' on top
        // in row 7.
        return new Grid(64, 12).put(1, 10, "@ U F  l    l    P  e").put(6, 5, "|   8     |")
                .fill(24, 24, 8, '#').fill(24, 24, 9, '#').fill(24, 24, 10, '#').put(24, 7, "k")
                .put(28, 10, "l     l     l |   2   |         >").bytes();
    }

    static byte[] level6() throws IOException {
        // The grid is 104x18, so the floor is row 17 and the start sits on row 16.
        return new Grid(104, 18).put(1, 16, "@ T    |   0   | l           l").fill(22, 23, 17, '~')
                .fill(26, 28, 15, '=').put(36, 6, "6").put(36, 5, "^")
                .put(40, 16, "|    5    | l       l         l").put(62, 10, "|     8       |")
                .fill(80, 81, 17, '*').fill(78, 83, 11, '=').put(81, 10, "k")
                .put(85, 16, "|    4     |   N  >").bytes();
    }
}
