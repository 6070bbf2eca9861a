// MakeData: the build-time generator of the game's data files (/W.pak, /P0.pak, /X.pak, /E0.pak, ...).
// It writes plain placeholders in the formats the loaders in GameState, PakChunk and MusicPlayer read:
// blank 1x1 paletted PNG art, 1x1 TGA road textures, animation chunks whose frames have no image,
// fonts for ASCII 33..126, short text tables, drivable car stats, lappable tracks and a one-note MIDI
// file. Maven runs it in generate-resources: java src/main/data/MakeData.java target/classes
// It is not part of the MIDlet. All integers are little-endian, as the loaders read them.
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakeData {
    static Path out;

    /** Little-endian byte builder. */
    static class B {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        B u8(int v) { o.write(v); return this; }
        B u16(int v) { return u8(v).u8(v >> 8); }
        B u32(int v) { return u16(v).u16(v >> 16); }
        B rgb(int c) { return u8(c >> 16).u8(c >> 8).u8(c); }
        B bytes(byte[] b) { o.writeBytes(b); return this; }
        byte[] get() { return o.toByteArray(); }
    }

    // ---- container: u16 count, u32 offsets (from the end of the header), then the entries ----
    static void pak(String name, byte[]... entries) throws Exception {
        B b = new B().u16(entries.length);
        int off = 0;
        for (byte[] e : entries) { b.u32(off); off += e.length; }
        for (byte[] e : entries) b.bytes(e);
        Files.write(out.resolve(name + ".pak"), b.get());
    }

    // ---- PNG: big-endian chunks with CRC ----
    static byte[] chunk(String type, byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int n = data.length;
        o.write(n >>> 24); o.write(n >>> 16); o.write(n >>> 8); o.write(n);
        byte[] t = type.getBytes();
        o.writeBytes(t); o.writeBytes(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        long c = crc.getValue();
        o.write((int) (c >>> 24)); o.write((int) (c >>> 16)); o.write((int) (c >>> 8)); o.write((int) c);
        return o.toByteArray();
    }

    static final int[] COLORS = {0x808080, 0xC03030, 0x3050C0, 0x30A040, 0xD0C030};

    /**
     * Paletted image entry (loadPackEntry): u16 header size, u16 rest size, u16 slot size, u16 slot count,
     * header (signature + IHDR), rest (IDAT + IEND), then the slots, each one PLTE chunk with one colour.
     * Header + any slot + rest is a w x h, 8-bit, colour-type-3 PNG whose pixels are all index 0.
     */
    static byte[] img(int w, int h, int slots) {
        byte[] ihdr = {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0};
        byte[] head = new B().bytes(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10}).bytes(chunk("IHDR", ihdr)).get();
        Deflater d = new Deflater();
        d.setInput(new byte[h * (w + 1)]);
        d.finish();
        byte[] z = new byte[64 + h * (w + 1)];
        int zn = d.deflate(z);
        byte[] idat = new byte[zn];
        System.arraycopy(z, 0, idat, 0, zn);
        byte[] rest = new B().bytes(chunk("IDAT", idat)).bytes(chunk("IEND", new byte[0])).get();
        B b = new B().u16(head.length).u16(rest.length).u16(15).u16(slots).bytes(head).bytes(rest);
        for (int k = 0; k < slots; k++) {
            int c = COLORS[k % COLORS.length];
            b.bytes(chunk("PLTE", new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c}));
        }
        return b.get();
    }

    /** n blank 1x1 image entries with 5 slots each (paint count 4 + the locked-car slot). */
    static byte[][] imgs(int n) {
        byte[][] r = new byte[n][];
        for (int i = 0; i < n; i++) r[i] = img(1, 1, 5);
        return r;
    }

    /** Uncompressed colour-mapped TGA (loadBitmapBytes): 1x1, one BGR palette entry, rows top-down. */
    static byte[] tga(int rgb) {
        return new B().u8(0).u8(1).u8(1).u16(0).u16(1).u8(24).u32(0).u16(1).u16(1).u8(8).u8(0x20)
                .u8(rgb).u8(rgb >> 8).u8(rgb >> 16).u8(0).get();
    }

    /** Standard MIDI file, format 0, one track: program 0, one short note, end of track. */
    static byte[] midi() {
        byte[] trk = {0, (byte) 0xC0, 0, 0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
        return new B().bytes("MThd".getBytes()).u8(0).u8(0).u8(0).u8(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(96)
                .bytes("MTrk".getBytes()).u8(0).u8(0).u8(0).u8(trk.length).bytes(trk).get();
    }

    /**
     * Animation chunk sub-file (PakChunk.loadPak). Frame 0 is a 6x10 glyph box and frame 1 a 16x16 box,
     * both without an image (bit 7 clear). Tile i shows frame i, record i holds tile i. Sequence 0 has
     * `first` entries (one per glyph in the font chunks), sequences 1..63 have 4 entries each; every
     * entry holds forever (duration 0) with no offset.
     */
    static byte[] anim(boolean font) {
        int first = font ? 94 : 4, rec = font ? 0 : 1;
        B b = new B().u16(2);
        b.u8(0).u8(0).u8(0).u8(6).u8(10).u8(0);
        b.u8(0).u8(0).u8(0).u8(16).u8(16).u8(0);
        b.u16(2).u16(0).u8(0).u8(0).u16(1).u8(0).u8(0);
        b.u16(2).u8(1).u8(1);
        b.u16(first + 63 * 4);
        for (int i = 0; i < first; i++) b.u16(rec).u8(0).u8(0).u8(0);
        for (int i = 0; i < 63 * 4; i++) b.u16(1).u8(0).u8(0).u8(0);
        b.u16(64).u8(first);
        for (int i = 1; i < 64; i++) b.u8(4);
        return b.get();
    }

    /** Text table (loadStringTable): u16 count, then u16 length + ASCII bytes per line. */
    static byte[] texts(String[] lines) {
        B b = new B().u16(lines.length);
        for (String s : lines) { byte[] t = s.getBytes(); b.u16(t.length).bytes(t); }
        return b.get();
    }

    /** Sets lines[at..] to the given words. */
    static void put(String[] lines, int at, String... words) {
        System.arraycopy(words, 0, lines, at, words.length);
    }

    static String[] table(int n, String filler) {
        String[] t = new String[n];
        java.util.Arrays.fill(t, filler);
        return t;
    }

    static final String[] MODES = {"Race", "Duel", "Takedown", "Pursuit"};
    static final String[] GROUPS = {"Paint", "Body kit", "Decals", "Rims", "Engine", "Turbo", "Tires", "Suspension"};

    static String[] p0() {
        String[] t = table(153 + 32, "Text");
        put(t, 0, "Loading", ">", "Quick race", "Race modes", "Garage", "Options", "Help", "About", "Exit", "Race mode");
        put(t, 10, MODES);
        put(t, 14, "Units", "Sound", "Vibration", "Off", "On");
        put(t, 23, "KM/H", "MPH");
        for (int i = 0; i < 9; i++) t[25 + i] = "Help " + (i + 1);
        put(t, 34, "Stake", "Tip 1", "Tip 2", "Tip 3", "Race: finish first", "Duel: beat the rival",
                "Takedown: wreck cars", "Pursuit: catch them");
        put(t, 43, "Loading race", "Loading race", "Results", "Finished", "Unlocked", "Total", "Stake", "Winnings", "Caught");
        for (int i = 0; i < 13; i++) t[52 + i] = "Bonus " + (i + 1);
        put(t, 65, "Damage", "Arrests", "Takedowns", "Time bonus", "1st", "2nd", "3rd");
        put(t, 72, "new mode", "new course", "new car", "new part", "new modes", "new courses", "new cars", "new parts");
        put(t, 80, "Easy", "Medium", "Hard", "Back", "Next", "No", "Yes", "Select", "OK", "Race", "Sound?", "Press a key",
                "Exit?", "Locked");
        for (int i = 0; i < 10; i++) t[94 + i] = "Car " + (i + 1);
        put(t, 104, "Speed", "Power", "Weight", "0-100 KM/H", "0-60 MPH", "Tune", "Race");
        put(t, 111, GROUPS);
        for (int i = 0; i < 8; i++) {
            t[119 + i] = "Course " + (i + 1);
            t[127 + i] = "Course info";
            t[135 + i] = (5 + i) + " KM";
            t[143 + i] = (3 + i) + " MI";
        }
        put(t, 151, "Level", "Length");
        for (int g = 0; g < 8; g++)
            for (int l = 0; l < 4; l++) t[153 + 4 * g + l] = GROUPS[g] + " " + (l + 1);
        return t;
    }

    static String[] p1() {
        String[] t = table(100, "-");
        put(t, 0, "RACER", "Version", "Placeholder data");
        t[99] = "Back";
        return t;
    }

    static String[] p2() {
        String[] t = table(87, "Text");
        put(t, 0, "Loading", ">", "Resume", "Sound", "Vibration", "Quit race", "Exit game");
        put(t, 11, "Off", "On", "Are you sure?", "No", "Yes");
        t[18] = "Select";
        for (int e = 1; e <= 27; e++) t[18 + e] = "Event " + e;
        t[22] = "Wrong lane";
        t[23] = "Off road";
        t[36] = "Rival";
        put(t, 46, "Busted", "bonus lost", "Finished", "Race over", "Prize", "Duel over", "Rival car", "points",
                "Time up", "Caught");
        put(t, 56, MODES);
        t[60] = "Quit";
        for (int i = 0; i < 10; i++) t[61 + i] = "Car " + (i + 1);
        t[72] = "Press a key";
        for (int i = 0; i < 14; i++) t[73 + i] = "Goal " + (i + 1);
        return t;
    }

    /** W.pak: three fonts, glyph i = code 33 + i, metrics (spacing 1, line height 10, space 4). */
    static byte[] fonts() {
        B b = new B();
        for (int f = 0; f < 3; f++) {
            b.u16(94).u16(126).u16(1).u16(10).u16(4);
            for (int c = 33; c <= 126; c++) b.u16(c);
        }
        return b.get();
    }

    /**
     * X.pak entry (loadCarAssets / loadCarStats), 235 bytes. Car c < 10 uses image slot 87 + c and
     * animation chunk 18 + c (car 9: 33); entry 10 is the police car (slot 97, chunk 27). Car 7 has
     * no body kit: its body overlay would load into slot 40, the font sheet's.
     */
    static byte[] car(int c) {
        boolean cop = c == 10;
        int top = cop ? 200 : 160 + 8 * c;
        B b = new B().u8(cop ? 97 : 87 + c).u8(cop ? 27 : c == 9 ? 33 : 18 + c);
        b.u8(-40 & 255).u8(24 + c).u8(28 + c).u8(32 + c).u8(36 + c);              // brake, accel per gear (x256 per s)
        b.u8(0).u16(top).u8(top / 2 + 10).u8(top / 2 + 20).u8(top / 2 + 30);     // target speeds (km/h, /2 but [1])
        b.u8(30).u8(20).u8(20).u8(30).u8(50).u8(25).u8(35).u8(0).u8(0).u8(0);     // steering ms/10, turn /100, size /10
        b.u16(top).u16(8 << 12 | 0 << 10 | (150 + 20 * c)).u8(90 - 4 * c).u16(1200 + 50 * c); // menu stats
        int[] types = {0, 1, 4, 3};
        for (int g = 0; g < 8; g++)
            for (int l = 0; l < 4; l++) {
                boolean absent = (g == 2 || g == 3) && (c == 2 || c == 7 || c == 8 || c == 9) || g == 2 && c == 6
                        || g == 1 && c == 7;
                if (absent) b.u16(0xFFFF).u16(0xFFFF).u16(0);
                else b.u16(153 + 4 * g + l).u16(g == 0 ? 0 : 5 * l).u16(g >= 4 && l > 0 ? types[g - 4] << 13 | 5 * l : 0);
            }
        b.u8(4);
        for (int k = 0; k < 4; k++) b.rgb(COLORS[k + 1]);
        return b.get();
    }

    /**
     * E<i>.pak (loadTrackData): 120 segments with two curves and a hill, 4 lanes, 5 pickup props
     * (one per pickup kind 0..4, drawn from Q.pak entry 0 = slot 100 through chunk 34), a spawn of
     * each every 24 segments, and 3 rival types: the race starts behind the last, row 0 leads;
     * all are slower than the player's top speed (% of it) so they can be caught, and three takedowns
     * (2 points each) reach the 6 points mode 2 pays for.
     */
    static byte[] track(int i) {
        int n = 120;
        B b = new B().u8(4 + i).rgb(0x202020).rgb(0xA0C0E0).rgb(0x607080).rgb(0xFFFFFF);
        b.u16(1000).u8(50).u8(50).u16(1000).u16(0).u16(720);        // fogStart, header[1..2], depth, far/near tint widths
        b.rgb(0).rgb(0).rgb(0).u16(1400).u16(100).u16(0);           // skipped colours, lane spread, roadsideWidth, skipped
        b.rgb(0xFFFFFF).rgb(0xFF0000).u8(4).u8(0x0F).rgb(0x00FF00).u16(n);
        for (int s = 0; s < n; s++) {
            int dx = s >= 20 && s < 30 ? 4 + i % 3 : s >= 45 && s < 55 ? -4 - i % 3 : 0;
            int dy = s >= 70 && s < 78 ? 3 : s >= 78 && s < 86 ? -3 : 0;
            b.u8(dx & 255).u8(dy & 255).u8(0);
        }
        b.rgb(0xFFFFFF).rgb(0xE02020).rgb(0xA01010).rgb(0x40A040).rgb(0x308030);
        b.u16(60).u16(500).u16(500).u16(1180).u16(300).u16(200).u16(590); // stripes, widths
        b.u16(0);                                                       // tunnels
        b.u16(5);                                                       // props: sprite, extras (kind), value, speed, range, flags, type
        for (int p = 0; p < 5; p++) b.u8(34).u8(100).u8(0).u8(255).u8(255).u8(p).u16(300).u16(0).u16(0).u8(0).u8(0);
        b.u16(0);                                                       // object groups
        b.u16(5);                                                       // spawns: prop, lateral
        for (int p = 0; p < 5; p++) b.u8(p).u16((p - 2) * 400 & 0xFFFF);
        for (int s = 0; s < n; s++) b.u16(s % 24 == 10 ? 0x6000 | s / 24 : 0);
        b.u8(3);                                                        // traffic: speed %, boost, time s, health, interval
        b.u8(90).u16(0).u8(120).u8(3).u16(3000);
        b.u8(85).u16(500).u8(160).u8(4).u16(2500);
        b.u8(80).u16(1000).u8(200).u8(5).u16(2000);
        return b.get();
    }

    public static void main(String[] args) throws Exception {
        out = Path.of(args.length > 0 ? args[0] : "target/classes");
        Files.createDirectories(out);
        pak("W", fonts());
        pak("P0", texts(p0()));
        pak("P1", texts(p1()));
        pak("P2", texts(p2()));
        pak("V", imgs(7));
        pak("O", imgs(2));
        pak("I", imgs(2));
        pak("U", imgs(1));
        pak("H", imgs(2));
        pak("COP", imgs(1));
        pak("Q", imgs(11));
        pak("K", imgs(8));
        pak("N0", imgs(1));
        pak("N1", imgs(1));
        int[] menuCount = {4, 4, 2, 4, 4, 4, 3, 2, 2, 2};
        for (int i = 0; i < 10; i++) {
            pak("C" + i, imgs(1));
            pak("T" + i, imgs(4));
            pak("M" + i, imgs(menuCount[i]));
        }
        for (int i = 0; i < 8; i++) {
            pak("S" + i, imgs(1));
            pak("L" + i, img(88, 31, 5));
            pak("R" + i, img(88, 31, 5));
            pak("E" + i, track(i));
            pak("B" + i, tga(0x505050));
            pak("D" + i, tga(0x606060));
        }
        byte[][] cars = new byte[11][];
        for (int c = 0; c < 11; c++) cars[c] = car(c);
        pak("X", cars);
        for (int a = 0; a <= 10; a++) pak("A" + a, anim(a == 0), anim(a == 0), anim(a == 0), anim(false));
        pak("F0", midi(), new byte[0]);
        for (int f = 1; f <= 9; f++) pak("F" + f, new byte[0], new byte[0]);
        for (int g = 1; g <= 15; g++) if (g != 3) pak("G" + g, midi(), new byte[0]);
    }
}
