import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's data into the directory given as the only argument: lang.dat (from
 * src/data/lang.txt), 1.pak and the sounds 0.res ... 8.res. Run from the project root:
 * java src/data/MakeData.java target/classes. The layouts are those of shared/DATA.md; all
 * numbers are big-endian. Art is placeholder: plain fills with a darker border per cell.
 */
public class MakeData {

    /** Pak 1 must reach entry 575 (id 66111, the world map nodes). */
    static final int PAK_ENTRIES = 576;
    /** Named entries are put in the free entries from here on. */
    static final int FIRST_NAMED = 24;

    static final Map<Integer, byte[]> numbered = new HashMap<>();
    static final Map<String, byte[]> named = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[0]);
        Files.createDirectories(out);

        pictures();
        numbered.put(575, nodes());
        numbered.put(48, tables());
        sprites();
        level0();

        Files.write(out.resolve("lang.dat"), lang(Path.of("src/data/lang.txt")));
        Files.write(out.resolve("1.pak"), pak());
        sounds(out);
    }

    /** Byte buffer with DataOutputStream's big-endian layouts; b = u8/s8/bool, s = s16, i = s32. */
    static final class Out extends ByteArrayOutputStream {
        Out b(int... v) { for (int x : v) write(x); return this; }
        Out s(int... v) { for (int x : v) { write(x >> 8); write(x); } return this; }
        Out i(int... v) { for (int x : v) s(x >> 16, x); return this; }
        Out raw(byte[] a) { write(a, 0, a.length); return this; }
        Out utf(String t) {
            try { new DataOutputStream(this).writeUTF(t); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }
        /** An s32 length, then the bytes: a map section. */
        Out block(Out o) { return i(o.size()).raw(o.toByteArray()); }
    }

    static void pakNamed(String name, byte[] data) {
        if (named.put(name, data) != null) throw new IllegalStateException("twice: " + name);
    }

    // ---- Pictures ----

    /** A w×h PNG cut into cw×ch cells; cell k is filled with rgb[k % rgb.length] and framed darker. */
    static byte[] png(int w, int h, int cw, int ch, int... rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int k = 0, y = 0; y + ch <= h; y += ch) {
            for (int x = 0; x + cw <= w; x += cw, k++) {
                Color c = new Color(rgb[k % rgb.length]);
                g.setColor(c.darker());
                g.fillRect(x, y, cw, ch);
                g.setColor(c);
                g.fillRect(x + 1, y + 1, cw - 2, ch - 2);
            }
        }
        g.dispose();
        Out o = new Out();
        try { ImageIO.write(img, "png", o); } catch (IOException e) { throw new UncheckedIOException(e); }
        return o.toByteArray();
    }

    static byte[] png(int w, int h, int rgb) { return png(w, h, w, h, rgb); }

    /** Pictures read by number, and the loose named ones. */
    static void pictures() {
        numbered.put(0, png(2, 2, 0xFFFFFF));              // map link dot
        numbered.put(1, png(12, 12, 0xFFD700));            // HUD coin icon
        numbered.put(3, png(320, 240, 0x3A7D44));          // world map; its size is the map's size
        numbered.put(9, png(32, 32, 0xC08060));            // shopkeeper portrait
        numbered.put(13, png(60, 12, 12, 12, 0x40C040, 0xC04040, 0x4080C0, 0xC0C040, 0x808080)); // soft keys: select, back, skip, menu, -
        numbered.put(14, png(176, 120, 0x5070A0));         // level art 1 background
        numbered.put(15, png(64, 16, 0x706050));           // level art 0 ground strip
        numbered.put(22, png(176, 48, 0x805030));          // shop banner
        numbered.put(23, png(96, 48, 0xE0A020));           // title logo
        pakNamed("lozenge.png", png(64, 16, 0x202040));    // money box
        for (int p : new int[] {0, 2, 3, 4}) pakNamed("portrait" + p + ".png", png(32, 32, 0xC08060 + p * 0x10));
        pakNamed("cutscene0.png", png(176, 80, 0x602020)); // intro
        pakNamed("cutscene3.png", png(176, 80, 0x206020)); // ending
    }

    // ---- World map and tables ----

    static void node(Out o, int type, int status, int key, int x, int y) { o.b(type, status, key).s(x, y); }

    /** Pak entry 575: map nodes and links, positions in world units. */
    static byte[] nodes() {
        Out o = new Out().b(2);                // 2 nodes
        node(o, 0, 0, 0, 60, 90);              // 0: stage, status 0 (level art 0), key 0 (0.map)
        node(o, 1, 1, 1, 180, 90);             // 1: shop, status 1, key 1
        o.s(1);                                // 1 link
        o.b(0, 3, 1, 2);                       // node 0 right <-> node 1 left
        return o.toByteArray();
    }

    static void item(Out o, int text, int cost, int value, int... effects) { o.s(text).i(cost).s(value).b(effects); }

    /** Stage slot head; wins, shop refs, reward and grants follow. */
    static void slot(Out o, int lock, int startGroup, int section, int text, boolean unlocked, boolean trigger, int cutscene) {
        o.b(lock, startGroup, section).s(text).b(unlocked ? 1 : 0, trigger ? 1 : 0, cutscene, 0);
    }

    /** Pak entry 48: upgrades, stages and shops. */
    static byte[] tables() {
        Out o = new Out().s(0);                // unused
        o.b(2, 1);                             // category 0, sword: 2 items, 1 effect byte (tier)
        item(o, 70, 0, 10, 1);                 // Short sword: free, power 10, tier 1
        item(o, 71, 300, 20, 1);               // Long sword: 300, power 20, tier 1
        o.b(1, 2);                             // category 1, gun: 1 item, effects tier and muzzle pair
        item(o, 72, 200, 5, 1, 0);             // Pistol: 200, damage 5, tier 1, muzzle pair 0
        o.b(2, 0);                             // category 2, max health
        item(o, 73, 0, 10);                    // Heart 10: free
        item(o, 74, 250, 15);                  // Heart 15: 250
        o.b(2, 0);                             // category 3, extra air jumps
        item(o, 75, 0, 0);                     // Single jump: free
        item(o, 76, 0, 1);                     // Double jump: given by stage 0 slot 0
        o.b(0, 0);                             // category 4, item list: empty

        o.b(1);                                // 1 stage
        o.b(0).s(60).b(1, 2);                  // key 0, "Village", shown, 2 slots
        slot(o, 0, 0, 1, 62, true, false, -1); // slot 0: lock 0, group 0, section 1, "Reach the door."
        o.b(1, 0, 1, 1);                       //   wins: stage key 0 unlocks lock 1
        o.b(1, 1);                             //   reveals shop key 1
        o.s(100).b(1, 3, 1);                   //   reward 100; grants Double jump (3, 1)
        slot(o, 1, 0, 1, 63, false, false, 3); // slot 1: lock 1, locked, "Reach the door again.", cutscene 3
        o.b(0, 0).s(0).b(0);                   //   no wins, refs, reward or grants

        o.b(1);                                // 1 shop
        o.b(1).s(61).b(0);                     // key 1, "Shop", hidden until revealed
        o.b(1).s(64);                          // greeting 64
        o.b(2, 0, 1).b(1, 0).b(2, 0, 1);       // shelves: swords {0, 1}, guns {0}, hearts {0, 1}
        o.b(0).b(0);                           // lists 3 and 4: unused
        return o.toByteArray();
    }

    // ---- Sprites and animations ----

    /** name.sprite + name.png: frames are (cell, transform) pairs; 2 = mirror. */
    static void sheet(String name, int cw, int ch, int w, int h, int[] rgb, int... frames) {
        pakNamed(name + ".sprite", new Out().b(frames.length / 2, cw, ch).b(frames).toByteArray());
        pakNamed(name + ".png", png(w, h, cw, ch, rgb));
    }

    /** One-cell sheet with the given frames. */
    static void sheet(String name, int cw, int ch, int rgb, int... frames) { sheet(name, cw, ch, cw, ch, new int[] {rgb}, frames); }

    /** An animation sequence: box (pixels from the origin), then (frame, ms) steps. */
    static int[] seq(int x, int y, int w, int h, int... steps) {
        int[] s = new int[4 + steps.length];
        s[0] = x; s[1] = y; s[2] = w; s[3] = h;
        System.arraycopy(steps, 0, s, 4, steps.length);
        return s;
    }

    /** name.anim: hot spot, action points {dx, dy, ...}, sequences. */
    static void anim(String name, int hotX, int hotY, int[] points, int[]... seqs) {
        Out o = new Out().b(seqs.length).s(hotX, hotY).b(points.length / 2).s(points);
        for (int[] q : seqs) {
            o.s(q[0], q[1], q[2], q[3]).b((q.length - 4) / 2);
            for (int k = 4; k < q.length; k += 2) o.b(q[k]).s(q[k + 1]);
        }
        pakNamed(name + ".anim", o.toByteArray());
    }

    static final int[] NO_POINTS = {};

    static void sprites() {
        // Player: 24 sequences (even = facing left), frame i % 2, hand points left and right.
        sheet("player", 24, 40, 0x3060E0, 0, 0, 0, 2);
        int[][] player = new int[24][];
        for (int i = 0; i < 24; i++) player[i] = seq(-12, -40, 24, 40, i % 2, 100);
        anim("player", 12, 40, new int[] {-12, -24, 12, -24}, player);

        // Level 0 actors.
        sheet("walker", 32, 32, 0xC03030, 0, 0, 0, 2);
        anim("walker", 16, 32, NO_POINTS, seq(-14, -32, 28, 32, 0, 200), seq(-14, -32, 28, 32, 1, 200));
        sheet("chest", 32, 32, 0xA06020, 0, 0);
        anim("chest", 16, 32, NO_POINTS, seq(-16, -32, 32, 32, 0, 500), seq(-16, -32, 32, 32, 0, 100, 0, 100, 0, 100)); // closed; pieces
        sheet("heart", 16, 16, 0xFF4080, 0, 0);
        anim("heart", 8, 16, NO_POINTS, seq(-8, -16, 16, 16, 0, 500));
        sheet("exit", 32, 48, 0x404040, 0, 0);
        anim("exit", 16, 48, NO_POINTS, seq(-16, -48, 32, 48, 0, 500), seq(-16, -48, 32, 48, 0, 150, 0, 150)); // door; opens

        // Sword hit box, sequence 4(tier-1) + 2·step + facing; its length is the attack step time.
        sheet("swordslash", 80, 40, 0xE0E0FF, 0, 0);
        int[] left = seq(-40, -36, 32, 28, 0, 300), right = seq(8, -36, 32, 28, 0, 300);
        anim("swordslash", 40, 40, NO_POINTS, left, right, left, right);

        // Short effects: three 80 ms steps, so they finish and are removed.
        String[] puffs = {"landsmoke", "deathsmoke", "explosion", "debris", "spark", "effect", "map_ship"};
        int[] puffRgb = {0xC0C0C0, 0x606060, 0xFF8000, 0x806040, 0xFFFF80, 0x80FFFF, 0xFFFFFF};
        int[] puff = seq(-4, -4, 8, 8, 0, 80, 0, 80, 0, 80);
        for (int k = 0; k < puffs.length; k++) {
            sheet(puffs[k], 16, 16, puffRgb[k], 0, 0);
            anim(puffs[k], 8, 8, NO_POINTS, puff);
        }
        sheet("muzzle", 16, 16, 0xFFC040, 0, 0);
        anim("muzzle", 8, 8, NO_POINTS, puff, puff);

        // Markers: speech over a speaker, crosshair on a gun target, quest over a trigger.
        sheet("speech", 16, 16, 0xF0F0F0, 0, 0);
        anim("speech", 8, 64, NO_POINTS, seq(-8, -64, 16, 16, 0, 500));
        sheet("crosshair", 16, 16, 0xFF0000, 0, 0);
        anim("crosshair", 8, 8, NO_POINTS, seq(-8, -8, 16, 16, 0, 500));
        sheet("quest", 16, 16, 0xFFE000, 0, 0);
        anim("quest", 8, 16, NO_POINTS, seq(-8, -16, 16, 16, 0, 500));

        // Loot coins worth 10 and 25.
        sheet("coin_silver", 12, 12, 0xC0C0D0, 0, 0);
        anim("coin_silver", 6, 12, NO_POINTS, seq(-6, -12, 12, 12, 0, 500));
        sheet("coin", 12, 12, 0xFFD700, 0, 0);
        anim("coin", 6, 12, NO_POINTS, seq(-6, -12, 12, 12, 0, 500));

        // World map: node icon per status 0...4, cursor (also the shop's), newquest (0 cutscene, 1 new quest).
        sheet("map_icons", 16, 16, 0xE04040, 0, 0);
        int[] icon = seq(-8, -8, 16, 16, 0, 500);
        anim("map_icons", 8, 8, NO_POINTS, icon, icon, icon, icon, icon);
        sheet("cursor", 32, 32, 0xFFFF00, 0, 0);
        anim("cursor", 16, 16, NO_POINTS, seq(-16, -16, 32, 32, 0, 500));
        sheet("newquest", 16, 16, 0x40FF40, 0, 0);
        int[] mark = seq(-8, -24, 16, 16, 0, 500);
        anim("newquest", 8, 24, NO_POINTS, mark, mark);

        // Shop category icons: frame per category.
        sheet("shop", 24, 24, 72, 24, new int[] {0xC0C0FF, 0xFFC0C0, 0xFF80A0}, 0, 0, 1, 0, 2, 0);
        anim("shop", 12, 12, NO_POINTS, seq(-12, -12, 24, 24, 0, 1000));

        // Sheets without animation: digit fonts ($ / 0-9 and 0-9), stage stats, level 0 tiles.
        sheet("numbers0", 6, 8, 72, 8, new int[] {0xFFFFFF}, identity(12));
        sheet("numbers1", 6, 8, 60, 8, new int[] {0xFFE080}, identity(10));
        sheet("stats", 16, 16, 0x8080FF, 0, 0);
        sheet("tiles0", 32, 32, 64, 32, new int[] {0x806030, 0x40A040}, 0, 0, 1, 0); // 0 ground, 1 platform
    }

    /** Frames (0,0) (1,0) ... (n-1,0). */
    static int[] identity(int n) {
        int[] f = new int[2 * n];
        for (int k = 0; k < n; k++) f[2 * k] = k;
        return f;
    }

    // ---- Level 0 ----

    /** Actor type: behaviour kind, animation index, alignment, active, layer, ranges (tiles), data bytes. */
    static void type(Out o, int kind, int anim, int align, int active, int layer, int rangeX, int rangeY, int... data) {
        o.b(kind, anim, align, 4 + data.length, active, layer, rangeX, rangeY).b(data);
    }

    static void spawn(Out o, int type, int x, int y) { o.b(type).s(x, y); }

    static void level0() {
        int cols = 40, rows = 12;
        byte[] tiles = new byte[cols * rows];
        Arrays.fill(tiles, (byte) -1);                     // empty
        for (int c = 14; c <= 17; c++) tiles[8 * cols + c] = 1;      // row 8: platform, top y 192
        Arrays.fill(tiles, 10 * cols, 12 * cols, (byte) 0); // rows 10-11: floor, top y 240

        Out sec = new Out().s(0);                                     // no tile changes
        sec.b(4).utf("walker").utf("chest").utf("heart").utf("exit"); // animations
        sec.b(4);                                                     // actor types
        type(sec, 7, 0, 0, 0, 3, 0, 0, 0, 20, 2, 30);                 // 0 walker: hp 20 (s16), power 2, speed 30
        type(sec, 30, 1, 0, 0, 6, 0, 0, 2, -1, 0, 0, 35);             // 1 chest: spawns type 2, no debris, static, loot 35 (s16)
        type(sec, 13, 2, 0, 0, 2, 0, 0, -1, 5, 0, 0, -1, -1, -1);     // 2 heart: spark, heals 5, no coins (s16), no item, no group
        type(sec, 16, 3, 0, 0, 7, 0, 0, 1, 0);                        // 3 door: starts group 1 with the player on the ground
        sec.s(4);                                                     // spawns (world units, y = box bottom)
        spawn(sec, 1, 204, 240);                                      // chest
        spawn(sec, 0, 492, 240);                                      // walker
        spawn(sec, 2, 372, 192);                                      // heart on the platform
        spawn(sec, 3, 900, 240);                                      // door
        sec.s(1).b(0).s(60, 240);                                     // player starts at (60, 240)

        Out map = new Out().b(0);                                     // no background layer
        map.b(2);                                                     // 2 tiles: (passable, slope x, slope, landable)
        map.b(4, 0, 0, 0, 1);                                         // 0 ground
        map.b(4, 1, 0, 0, 1);                                         // 1 one-way platform
        map.b(cols, rows).raw(tiles);
        map.b(1).block(sec);                                          // 1 section
        pakNamed("0.map", map.toByteArray());

        Out dat = new Out().b(2);                                     // 2 groups
        dat.s(0).b(0, 0, 1);                                          // group 0 (slot start): no repeat, no next, 1 step
        dat.b(5, 5, -1, -1, 0, -1);                                   //   SAY pendingText, portrait 0, marker on the player
        dat.s(1).b(0, 0, 3);                                          // group 1 (door): 3 steps
        dat.b(2, 2, 0).b(1, 12).b(1, 1);                              //   CONTROL off, COVER, EXIT
        pakNamed("level0.dat", dat.toByteArray());
    }

    // ---- Pak, texts, sounds ----

    static byte[] pak() {
        byte[][] data = new byte[PAK_ENTRIES][];
        int[] hash = new int[PAK_ENTRIES];
        numbered.forEach((k, v) -> data[k] = v);
        Map<Integer, String> seen = new HashMap<>();
        int k = FIRST_NAMED;
        for (Map.Entry<String, byte[]> e : named.entrySet()) {
            int h = e.getKey().hashCode();
            String other = seen.put(h, e.getKey());
            if (h == 0 || other != null) throw new IllegalStateException("hash clash: " + e.getKey() + " " + other);
            while (data[k] != null) k++;                              // skip the numbered entries
            data[k] = e.getValue();
            hash[k] = h;
        }
        Out o = new Out().s(PAK_ENTRIES);
        for (int j = 0; j < PAK_ENTRIES; j++) o.i(hash[j], 0, data[j] == null ? 0 : data[j].length);
        for (byte[] d : data) if (d != null) o.raw(d);
        return o.toByteArray();
    }

    /** lang.txt (see its head) to s32 count + writeUTF per id; missing ids are "-". */
    static byte[] lang(Path src) throws IOException {
        List<String> texts = new ArrayList<>();
        for (String line : Files.readAllLines(src, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            int id = Integer.parseInt(line.substring(0, eq).trim());
            String text = line.substring(eq + 1).replace("\\n", "\n");
            if (id < texts.size() || text.isEmpty()) throw new IllegalStateException("lang.txt: bad entry " + id);
            while (texts.size() < id) texts.add("-");
            texts.add(text);
        }
        Out o = new Out().i(texts.size());
        for (String t : texts) o.utf(t);
        return o.toByteArray();
    }

    /** Type 0 MIDI, 96 ticks a quarter, one quarter note per pitch. */
    static byte[] midi(int program, int... notes) {
        Out t = new Out().b(0, 0xC0, program);
        for (int n : notes) t.b(0, 0x90, n, 96).b(96, 0x80, n, 0);
        t.b(0, 0xFF, 0x2F, 0);
        Out o = new Out().raw("MThd".getBytes(StandardCharsets.US_ASCII)).i(6).s(0, 1, 96);
        return o.raw("MTrk".getBytes(StandardCharsets.US_ASCII)).i(t.size()).raw(t.toByteArray()).toByteArray();
    }

    /** 8-bit mono 8 kHz WAV: a fading square wave. */
    static byte[] wav(int hz, int ms) {
        int n = 8 * ms;
        Out pcm = new Out();
        for (int k = 0; k < n; k++) pcm.b(128 + ((k * hz * 2 / 8000) % 2 == 0 ? 1 : -1) * 100 * (n - k) / n);
        Out o = new Out().raw("RIFF".getBytes(StandardCharsets.US_ASCII)).i(Integer.reverseBytes(36 + n));
        o.raw("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).i(Integer.reverseBytes(16));
        o.s(Short.reverseBytes((short) 1), Short.reverseBytes((short) 1)); // PCM, mono
        o.i(Integer.reverseBytes(8000), Integer.reverseBytes(8000));        // rate, bytes a second
        o.s(Short.reverseBytes((short) 1), Short.reverseBytes((short) 8)); // block align, bits
        o.raw("data".getBytes(StandardCharsets.US_ASCII)).i(Integer.reverseBytes(n));
        return o.raw(pcm.toByteArray()).toByteArray();
    }

    /** N.res = 4 skipped header bytes, then the sound. */
    static void sounds(Path out) throws IOException {
        byte[][] res = {
            midi(0, 60, 64, 67, 72),     // 0: level music, art 0
            midi(0, 57, 60, 64, 69),     // 1: level music, art 1
            midi(0, 62, 65, 69, 74),     // 2: level music, art 2
            midi(48, 67, 64, 60, 55),    // 3: music of stages that end in a cutscene
            midi(0, 72, 76),             // 4: settings sample, plays once
            midi(0, 60, 62, 64, 65, 67), // 5: title, map and cutscenes
            wav(220, 300),               // 6: death
            wav(440, 100),               // 7: hit or break
            wav(880, 100),               // 8: pickup
        };
        for (int k = 0; k < res.length; k++) Files.write(out.resolve(k + ".res"), new Out().i(0).raw(res[k]).toByteArray());
    }
}
