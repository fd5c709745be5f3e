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
        level1();

        Files.write(out.resolve("lang.dat"), lang(Path.of("src/data/lang.txt")));
        Files.write(out.resolve("1.pak"), pak());
        sounds(out);
        loose(out);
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

    /** Pictures read by number, and the named ones in the pak. */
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
        pakNamed("bg0_0.png", png(176, 160, 0x203050));    // level art 0 background (it also clears the sky)
        pakNamed("bg2_0.png", png(176, 160, 0x402040));    // level art 2 background
    }

    /** Loose files in the jar root: brand splash, demo picture, extra-entry picture, language list (one language). */
    static void loose(Path out) throws IOException {
        Files.write(out.resolve("brand0.png"), png(120, 60, 0x2060C0));
        Files.write(out.resolve("demo.png"), png(160, 48, 0xC06020));
        Files.write(out.resolve("gman.png"), png(40, 40, 0x30A060));
        Files.write(out.resolve("multi.dat"), new Out().i(1).utf("English").utf("lang.dat").toByteArray());
    }

    // ---- World map and tables ----

    static void node(Out o, int type, int status, int key, int x, int y) { o.b(type, status, key).s(x, y); }

    /** Pak entry 575: map nodes and links, positions in world units. */
    static byte[] nodes() {
        Out o = new Out().b(3);                // 3 nodes
        node(o, 0, 0, 0, 60, 90);              // 0: stage, status 0 (level art 0), key 0 (0.map)
        node(o, 1, 1, 1, 180, 90);             // 1: shop, status 1, key 1
        node(o, 0, 2, 1, 60, 150);             // 2: stage, status 2 (level art 2), key 1 (1.map)
        o.s(2);                                // 2 links
        o.b(0, 3, 1, 2);                       // node 0 right <-> node 1 left
        o.b(0, 1, 2, 0);                       // node 0 down <-> node 2 up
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
        o.b(1, 0);                             // category 4, item list: 1 item, no effect bytes
        item(o, 67, 0, 0);                     // Old key: found in level 1, awaited by its ITEM step

        o.b(2);                                // 2 stages
        o.b(0).s(60).b(1, 2);                  // key 0, "Village", shown, 2 slots
        slot(o, 0, 0, 1, 62, true, false, -1); // slot 0: lock 0, group 0, section 1, "Reach the door."
        o.b(2, 0, 1, 1, 1, 1, 0);              //   wins: stage key 0 unlocks lock 1; stage key 1 unlocks lock 0
        o.b(1, 1);                             //   reveals shop key 1
        o.s(100).b(1, 3, 1);                   //   reward 100; grants Double jump (3, 1)
        slot(o, 1, 0, 1, 63, false, false, 3); // slot 1: lock 1, locked, "Reach the door again.", cutscene 3
        o.b(0, 0).s(0).b(0);                   //   no wins, refs, reward or grants
        o.b(1).s(65).b(0, 1);                  // key 1, "Proving grounds", hidden until revealed, 1 slot
        slot(o, 0, 0, 1, 66, false, false, -1); // slot 0: lock 0, group 0, section 1, text 66, locked
        o.b(0, 0).s(500).b(0);                 //   no wins or refs; reward 500, no grants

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

    /** Sheet name.sprite/png of one w×h frame and name.anim showing it, origin at its bottom centre. */
    static void still(String name, int w, int h, int rgb) {
        sheet(name, w, h, rgb, 0, 0);
        anim(name, w / 2, h, NO_POINTS, seq(-w / 2, -h, w, h, 0, 500));
    }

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
        still("heart", 16, 16, 0xFF4080);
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
        still("quest", 16, 16, 0xFFE000);

        // Loot coins worth 10 and 25.
        still("coin_silver", 12, 12, 0xC0C0D0);
        still("coin", 12, 12, 0xFFD700);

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

    // ---- Level 1: one actor of every behaviour kind, and every script step type ----

    /** One-cell sheet name.sprite/png (frame 0, frame 1 mirrored) and name.anim whose
     *  sequence i shows frame i % 2 for ms; hot spot and box in pixels, origin = box bottom centre. */
    static void creature(String name, int w, int h, int rgb, int seqs, int ms, int[] points) {
        sheet(name, w, h, rgb, 0, 0, 0, 2);
        int[][] q = new int[seqs][];
        for (int i = 0; i < seqs; i++) q[i] = seq(-w / 2 + 2, -h, w - 4, h, i % 2, ms);
        anim(name, w / 2, h, points, q);
    }

    /** Sheet of cells cw×ch in a row with the given colours, frames = the cells in order. */
    static void cells(String name, int cw, int ch, int... rgb) {
        sheet(name, cw, ch, cw * rgb.length, ch, rgb, identity(rgb.length));
    }

    static void level1Sprites() {
        int[] hands = {-14, -20, 14, -20};
        // Creatures: even sequences face left, odd ones right (frame 1 is mirrored).
        creature("grunt", 28, 32, 0xE07020, 6, 150, hands);       // spitter 15, lunger 25: walk, wind-up, fire
        creature("flyer", 24, 24, 0x40C0E0, 7, 150, NO_POINTS);   // shooter 10 (6 = emerge), hover 26
        creature("charger", 32, 32, 0xA040E0, 4, 200, NO_POINTS); // charger 31 (1 charge, 2 release), spinner 32 (3)
        creature("diver", 24, 20, 0x60A040, 6, 150, NO_POINTS);   // diver 24: 1 cling, 2 jump, 3-5 in the air
        creature("giant", 48, 56, 0x806040, 7, 200, new int[] {-26, -40, 26, -40});  // boss 28 (6 = defeated)
        creature("knight", 36, 48, 0x8080A0, 8, 200, new int[] {-20, -30, 20, -30}); // boss 18 (6, 7 = dash)
        creature("warlord", 40, 52, 0xC02060, 10, 200, new int[] {-22, -34, 22, -34}); // boss 35 (2-5 teleport, 6-9 cast)

        // Shots, particles, hazard segments and ropes.
        sheet("shot", 12, 12, 0xFFFF40, 0, 0);
        anim("shot", 6, 12, NO_POINTS, seq(-5, -11, 10, 10, 0, 200), seq(-5, -11, 10, 10, 0, 200));
        sheet("ember", 8, 8, 0xFF6000, 0, 0);
        anim("ember", 4, 8, NO_POINTS, seq(-3, -7, 6, 6, 0, 200));
        sheet("flame", 16, 32, 0xFF3010, 0, 0);                   // hazard segment, one tile tall, origin at its top
        anim("flame", 8, 0, NO_POINTS, seq(-6, 0, 12, 32, 0, 100));
        sheet("rope", 4, 16, 0xC0A060, 0, 0);
        anim("rope", 2, 16, NO_POINTS, seq(-2, -16, 4, 16, 0, 1000));

        // Breakables and pickups: crate and barrel sequence 1 = pieces; the barrel's blast box is wide.
        sheet("crate", 28, 28, 0xB08040, 0, 0);
        anim("crate", 14, 28, NO_POINTS, seq(-14, -28, 28, 28, 0, 500), seq(-14, -28, 28, 28, 0, 100, 0, 100, 0, 100));
        sheet("barrel", 24, 32, 0xD03030, 0, 0);
        anim("barrel", 12, 32, NO_POINTS, seq(-12, -32, 24, 32, 0, 500), seq(-48, -64, 96, 96, 0, 100, 0, 100, 0, 100));
        still("bag", 16, 16, 0xE0C040);
        still("key", 16, 12, 0xFFFFA0);
        still("scroll", 16, 16, 0xF0E0C0);

        // Invisible trigger column: sequences without steps draw nothing.
        sheet("zone", 8, 8, 0x000000, 0, 0);
        int[] zone = seq(-16, -160, 32, 160);
        anim("zone", 4, 8, NO_POINTS, zone, zone, zone);

        // Platforms, origin at the top centre. plat: 0 running, 1 stopped. bridge: 0 whole, 1 gone, 2 back.
        cells("plat", 64, 16, 0x40E080, 0x208040);
        anim("plat", 32, 0, NO_POINTS, seq(-32, 0, 64, 16, 0, 500), seq(-32, 0, 64, 16, 1, 500));
        cells("bridge", 240, 16, 0x906030, 0x302010);            // cell sizes are bytes: 240 px of the pit's 256
        anim("bridge", 120, 0, NO_POINTS, seq(-120, 0, 240, 16, 0, 500), seq(-120, 0, 240, 16, 1, 300),
                seq(-120, 0, 240, 16, 0, 300));
        cells("crumble", 64, 16, 0xA0A0A0, 0x505050);             // 0 whole, 1 breaks, 2 shakes, 3 returns
        int[] whole = seq(-32, 0, 64, 16, 0, 500);
        anim("crumble", 32, 0, NO_POINTS, whole, seq(-32, 0, 64, 16, 1, 150, 1, 150), seq(-32, 0, 64, 16, 1, 80, 0, 80),
                seq(-32, 0, 64, 16, 1, 150, 0, 150, 1, 150));
        cells("riser", 64, 16, 0x60C0C0, 0x306060);               // 0 still, 1 creaking
        anim("riser", 32, 0, NO_POINTS, seq(-32, 0, 64, 16, 0, 500), seq(-32, 0, 64, 16, 1, 100, 0, 100));
        still("block", 32, 96, 0x707080);                         // falling block, one tile wide
        cells("nozzle", 24, 16, 0x505050, 0xFF8000);              // hazard: 0 idle, 1 pouring
        anim("nozzle", 12, 0, NO_POINTS, seq(-12, 0, 24, 16, 0, 500), seq(-12, 0, 24, 16, 1, 500));
        still("door", 32, 48, 0x303070);                          // hook 22, a door in a wall
        cells("pad", 32, 16, 0x40A0FF, 0xFFFFFF);                 // grapple 23: 0 idle, 1 grab, 2 arrive
        anim("pad", 16, 16, NO_POINTS, seq(-16, -16, 32, 16, 0, 500), seq(-16, -16, 32, 16, 1, 150, 0, 150, 1, 150),
                seq(-16, -16, 32, 16, 1, 150, 0, 150, 1, 150));

        // Level art 2 (the stage node's status): 0 ground, 1 one-way platform, 2 brick, 3 rubble.
        cells("tiles2", 32, 32, 0x607080, 0x40A040, 0x8090B0, 0x403830);
    }

    /** A map section being built: animation files, actor types and spawn points, by index. */
    static final class Section {
        final List<String> anims = new ArrayList<>();
        final Out types = new Out(), spawns = new Out(), actions = new Out();
        int typeCount, spawnCount, actionCount;

        /** Actor type (layout of type() above); the animation file is named, not numbered. */
        int type(int kind, String anim, int align, int active, int layer, int rangeX, int rangeY, int... data) {
            if (!anims.contains(anim)) anims.add(anim);
            MakeData.type(types, kind, anims.indexOf(anim), align, active, layer, rangeX, rangeY, data);
            return typeCount++;
        }

        int spawn(int type, int x, int y) { MakeData.spawn(spawns, type, x, y); return spawnCount++; }

        byte[] bytes() {
            Out o = new Out().s(0);                                   // no tile changes
            o.b(anims.size());
            for (String a : anims) o.utf(a);
            o.b(typeCount).raw(types.toByteArray());
            o.s(spawnCount).raw(spawns.toByteArray());
            return o.s(actionCount).raw(actions.toByteArray()).toByteArray();
        }
    }

    /** Centre x of tile column c, in world units (24 a tile). */
    static int col(int c) { return c * 24 + 12; }

    /** A script group: trigger id, repeat flag, next ids, then steps (each gets its size byte). */
    static void group(Out o, int id, int[] next, int[]... steps) {
        o.s(id).b(0, next.length).s(next).b(steps.length);
        for (int[] st : steps) o.b(st.length).b(st);
    }

    static final int[] NONE = {};

    static void level1() {
        level1Sprites();
        int cols = 186, rows = 14, floor = 240;                      // floor top: row 10
        byte[] t = new byte[cols * rows];
        Arrays.fill(t, (byte) -1);
        Arrays.fill(t, 10 * cols, rows * cols, (byte) 0);            // rows 10-13: ground
        int[][] fills = {                                            // {col0, col1, row0, row1, tile}
            {7, 9, 8, 8, 1},                                         // one-way ledge for the heart
            {37, 37, 9, 9, 2},                                       // mound hiding the shooter
            {57, 68, 5, 6, 2},                                       // cave ceiling (diver, hazard, gate)
            {75, 82, 10, 12, -1}, {75, 75, 12, 12, 0},               // bridge pit, 3 deep, a step on the left
            {86, 91, 10, 12, -1}, {91, 91, 12, 12, 0},               // crumbling pit, a step on the right
            {99, 110, 2, 9, 2},                                      // mountain between the two hooks
            {117, 124, 4, 9, 2},                                     // cliff reached by the grapple
            {127, 127, 8, 9, 2}, {140, 140, 8, 9, 2},                // giant's arena walls
            {144, 144, 8, 9, 2}, {157, 157, 8, 9, 2},                // knight's arena walls
        };
        for (int[] f : fills)
            for (int r = f[2]; r <= f[3]; r++) for (int c = f[0]; c <= f[1]; c++) t[r * cols + c] = (byte) f[4];

        Section s = new Section();
        // Animation-only types (trails, effects, ropes) and plain actors (kind 1: no behaviour).
        int rope = s.type(1, "rope", 0, 0, 7, 0, 0);                             // rope over platforms 19 and 34
        int spark = s.type(1, "spark", 2, 0, 7, 0, 0);                           // trail / pickup effect
        int debris = s.type(1, "debris", 2, 0, 7, 0, 0);                         // debris of crates and the mound
        int blast = s.type(1, "explosion", 2, 0, 7, 0, 0);                       // burst effect
        int ember = s.type(1, "ember", 2, 0, 4, 0, 0, 0, 1, 2);                  // charger particle: hp 1, power 2
        int flame = s.type(1, "flame", 1, 0, 4, 0, 0, 0, 1, 3);                  // hazard segment: power 3
        int shot = s.type(11, "shot", 2, 0, 4, 0, 0, 0, 1, 3, -1, -1);           // kind 11 shot: power 3, no particles, explosion
        int firework = s.type(11, "shot", 2, 0, 4, 0, 0, 0, 1, 3, spark, blast); // kind 11 placed: bursts into sparks
        // Enemies (layer 3): s16 hp, power, then the kind's bytes.
        int walker = s.type(7, "walker", 0, 0, 3, 0, 0, 0, 20, 2, 30);           // speed 30
        int spitter = s.type(15, "grunt", 0, 0, 3, 0, 0, 0, 30, 2, 24, -1, shot, 0); // speed 24, no trail, spits shots; [6] read, unused
        int sWalker = s.type(15, "grunt", 0, 0, 3, 0, 0, 0, 20, 2, 30, spark, -1, 0); // shot -1: plain walker with a spark trail
        int lunger = s.type(25, "grunt", 0, 0, 3, 0, 0, 0, 30, 3, 20, shot);     // speed 20, lobs shots
        int shooter = s.type(10, "flyer", 2, 0, 3, 0, 0, 0, 20, 3, spark, 3, 3, debris); // trail, wakes at 3 tiles, mound -> rubble
        int hover = s.type(26, "flyer", 2, 0, 3, 0, 0, 0, 20, 2);
        int charger = s.type(31, "charger", 2, 0, 3, 0, 0, 0, 40, 3, ember);     // drops embers; splits when shot dead
        int spinner = s.type(32, "charger", 2, 0, 3, 0, 10, 0, 10, 2);          // sinks until its first aim (2 s): keep it within 10 tiles
        int diver = s.type(24, "diver", 1, 0, 3, 0, 0, 0, 20, 2);                // top-aligned under a ceiling
        int giant = s.type(28, "giant", 0, 0, 3, 14, 8, 0, 60, 4, shot);         // bosses keep within 14 tiles of the view
        int knight = s.type(18, "knight", 0, 0, 3, 14, 8, 0, 60, 4, shot);
        int warlord = s.type(35, "warlord", 0, 0, 3, 16, 10, 0, 80, 4, shot, hover, spinner, walker, lunger); // summons: air, air, ground, ground
        // Breakables (layer 6): spawned type, debris type, falls, s16 loot (27: [5] loot and blast power).
        int crate = s.type(17, "crate", 0, 0, 6, 0, 0, -1, debris, 0, 0, 20);
        int dropCrate = s.type(17, "crate", 0, 0, 6, 0, 8, -1, debris, 1, 0, 35);   // falls and breaks on landing
        int barrel = s.type(27, "barrel", 0, 0, 6, 0, 0, -1, debris, 0, 0, 0, 4);   // blast power 4
        // Pickups (layer 2): effect, heal, s16 coins, category, level, group.
        int bag = s.type(13, "bag", 0, 0, 2, 0, 0, spark, 0, 0, 50, -1, -1, -1);
        int heart = s.type(13, "heart", 0, 0, 2, 0, 0, -1, 5, 0, 0, -1, -1, -1);
        int key = s.type(13, "key", 0, 0, 2, 10, 8, spark, 0, 0, 0, 4, 0, -1);  // item list entry 0, shown off, then ITEM; kept within 10 tiles
        int scroll = s.type(13, "scroll", 0, 0, 2, 0, 0, -1, 0, 0, 0, -1, 0, 1); // no coins or item: shown off, starts group 1
        int bagChest = s.type(30, "chest", 0, 0, 6, 0, 0, bag, -1, 0, 0, 10);
        int keyChest = s.type(30, "chest", 0, 0, 6, 0, 0, key, -1, 0, 0, 0);
        // Platforms and mechanisms (layer 7 unless they hurt).
        int ferry = s.type(19, "plat", 1, 0, 7, 0, 0, 6, 0, 48, 1, 0, 0, rope);  // 6 tiles right, 48 units/s, 1 s stops, waits for ACTOR
        int bridge = s.type(21, "bridge", 1, 0, 7, 0, 0);
        int crumble = s.type(20, "crumble", 1, 1, 7, 0, 0, 700 >> 8, 700 & 255, 3000 >> 8, 3000 & 255); // active: can be stood on
        int riser = s.type(34, "riser", 1, 1, 7, 0, 0, 0, rope, 1500 >> 8, 1500 & 255);
        int block = s.type(33, "block", 1, 0, 4, 12, 0, 0, 1, 5);               // hurts (power 5) while dropping; stays within 12 tiles
        int nozzle = s.type(29, "nozzle", 1, 0, 7, 0, 0, 1000 >> 8, 1000 & 255, 3000 >> 8, 3000 & 255, flame);
        // Hooks stay within 6 tiles, so one is still there when the player has walked 2 tiles into the
        // wall; the pair is further apart than that, so the far one is spawned fresh by the link.
        int hookA = s.type(22, "door", 0, 0, 7, 6, 0, 0, 1);                     // link in triggerValues[0], faces right
        int hookB = s.type(22, "door", 0, 0, 7, 6, 0, 1, 0);                     // link in triggerValues[1], faces left
        int padA = s.type(23, "pad", 0, 0, 7, 0, 0, 2);                          // link in triggerValues[2]
        int padB = s.type(23, "pad", 0, 0, 7, 0, 0, 3);                          // link in triggerValues[3]
        // Triggers (kind 16): group to start; -1 = any time (invisible zone), 0 = on the ground (door, quest marker).
        int[] zone = new int[8];
        for (int g : new int[] {2, 3, 5, 6, 7}) zone[g] = s.type(16, "zone", 0, 0, 7, 0, 0, g, -1);
        int exit = s.type(16, "exit", 0, 0, 7, 0, 0, 8, 0);

        // Spawns, left to right (x = tile centre, y = floor unless noted).
        s.spawn(scroll, col(4), floor);
        s.spawn(heart, col(8), 192);                                 // on the ledge
        s.spawn(walker, col(10), floor);
        s.spawn(spitter, col(15), floor);
        s.spawn(lunger, col(20), floor);
        s.spawn(bagChest, col(23), floor);
        s.spawn(crate, col(25), floor);
        s.spawn(dropCrate, col(27), 150);                            // in the air: falls when it appears
        s.spawn(sWalker, col(29), floor);
        s.spawn(barrel, col(31), floor);
        s.spawn(shooter, col(37), 9 * 24 + 12);                      // centred in the mound
        s.spawn(hover, col(43), 150);
        s.spawn(charger, col(48), 170);
        s.spawn(spinner, col(52), 60);                               // high: it sinks for 2 s, then homes in
        s.spawn(zone[2], col(55), floor);                            // dark cave
        s.spawn(diver, col(60), 168);                                // under the ceiling
        s.spawn(nozzle, col(64), 168);
        s.spawn(firework, col(66), 200);
        int gate = s.spawn(block, col(68), 168);                     // top at the ceiling
        s.spawn(zone[3], col(71), floor);                            // bridge pit
        s.spawn(keyChest, col(73), floor);
        int bridgeAt = s.spawn(bridge, col(75) + 84, floor);         // spans columns 75-82
        int ferryAt = s.spawn(ferry, col(75) + 12, floor);           // columns 75-76, goes to 81-82
        s.spawn(crumble, col(86) + 12, floor);
        s.spawn(crumble, col(88) + 12, floor);
        s.spawn(crumble, col(90) + 12, floor);
        s.spawn(riser, col(94) + 12, 204);
        s.spawn(bag, col(94) + 12, 160);                             // above the riser
        int hookAAt = s.spawn(hookA, col(98), floor);                // against the mountain's left face
        int hookBAt = s.spawn(hookB, col(111), floor);               // against its right face
        int padAAt = s.spawn(padA, col(114), floor);
        int padBAt = s.spawn(padB, col(119), 96);                    // on the cliff
        s.spawn(walker, col(122), 96);                               // paces the cliff top, turning at its edges
        s.spawn(zone[5], col(129), floor);                           // giant's arena
        int giantAt = s.spawn(giant, col(136), floor);
        s.spawn(zone[6], col(146), floor);                           // knight's arena (also lays the giant down)
        int knightAt = s.spawn(knight, col(153), floor);
        s.spawn(zone[7], col(163), floor);                           // warlord's arena (also removes the knight)
        int warlordAt = s.spawn(warlord, col(174), floor);           // home tile (174, 10)
        s.spawn(exit, col(184), floor);

        s.actions.b(0).s(36, floor);                                 // player starts at (36, 240)
        s.actions.b(1, 0).s(hookBAt).b(1, 1).s(hookAAt);             // hook links: A -> B, B -> A
        s.actions.b(1, 2).s(padBAt).b(1, 3).s(padAAt);               // grapple links: A -> B, B -> A
        s.actionCount = 5;

        Out map = new Out().b(0);                                    // no background layer
        map.b(4);                                                    // 4 tiles: (passable, slope x, slope, landable)
        map.b(4, 0, 0, 0, 1);                                        // 0 ground
        map.b(4, 1, 0, 0, 1);                                        // 1 one-way platform
        map.b(4, 0, 0, 0, 1);                                        // 2 brick
        map.b(4, 1, 0, 0, 0);                                        // 3 rubble (background)
        map.b(cols, rows).raw(t);
        map.b(1).block(new Out().raw(s.bytes()));                    // 1 section
        pakNamed("1.map", map.toByteArray());

        // Script. Steps: 1 EXIT, 2 CONTROL on (1) / off (0), 3 LOOK x y speed (s16), 4 FOLLOW who, 5 SAY text (s16)
        // portrait who, 6 SHAKE bg r r amount frames, 7 ACTOR spawn action, 8 ITEM category value,
        // 9 BOUNDS l t r b, 11 UNCOVER, 12 COVER. who: -1 player, -2 nobody, n spawn point.
        Out dat = new Out().b(9);                                    // 9 groups
        group(dat, 0, NONE,                                          // 0 (slot start)
            new int[] {2, 0},                                        //   CONTROL off
            new int[] {7, gate, 0},                                  //   ACTOR 0 on the gate: marks it, so it respawns raised
            new int[] {5, -1, -1, 0, -1},                            //   SAY the slot text, portrait 0, on the player
            new int[] {3, 420 >> 8, 420 & 255, 0, 200, 0, 120},      //   LOOK at (420, 200), 120 units/s
            new int[] {5, 0, 80, 2, -2},                             //   SAY text 80, portrait 2
            new int[] {4, -1},                                       //   FOLLOW the player
            new int[] {2, 1});                                       //   CONTROL on
        group(dat, 1, NONE, new int[] {5, 0, 81, 0, -1});            // 1 (scroll): SAY text 81
        group(dat, 2, NONE,                                          // 2 (dark cave)
            new int[] {2, 0}, new int[] {5, 0, 82, 3, -1},           //   CONTROL off, SAY text 82
            new int[] {12}, new int[] {6, 0, 1, 0, 4, 20},           //   COVER, SHAKE 4 for 20 updates (waits)
            new int[] {11}, new int[] {2, 1});                       //   UNCOVER, CONTROL on
        group(dat, 3, new int[] {4},                                 // 3 (bridge pit), then group 4
            new int[] {7, gate, 1},                                  //   ACTOR 1: the gate drops behind the player
            new int[] {2, 0}, new int[] {6, 1, 1, 0, 4, 8},          //   CONTROL off, SHAKE in the background
            new int[] {3, 1896 >> 8, 1896 & 255, 0, 200, 0, 120},    //   LOOK at the bridge
            new int[] {7, bridgeAt, 0},                              //   ACTOR 0: the bridge gives way
            new int[] {5, 0, 83, 3, -1},                             //   SAY text 83
            new int[] {4, -1}, new int[] {2, 1},                     //   FOLLOW the player, CONTROL on
            new int[] {8, 4, 0});                                    //   ITEM: wait for the key (category 4, entry 0)
        group(dat, 4, NONE,                                          // 4 (after the key)
            new int[] {2, 0}, new int[] {5, 0, 84, 0, ferryAt},      //   CONTROL off, SAY text 84 on the ferry
            new int[] {7, ferryAt, 0}, new int[] {2, 1});            //   ACTOR 0: the ferry starts; CONTROL on
        group(dat, 5, NONE,                                          // 5 (giant's arena)
            new int[] {2, 0}, new int[] {3, 3276 >> 8, 3276 & 255, 0, 200, -1, -1}, // LOOK at the giant, no speed cap
            new int[] {5, 0, 85, 4, giantAt}, new int[] {4, -1},     //   SAY text 85, FOLLOW the player
            new int[] {7, giantAt, 0}, new int[] {2, 1});            //   ACTOR 0: wake the giant; CONTROL on
        group(dat, 6, NONE,                                          // 6 (knight's arena)
            new int[] {7, giantAt, 0},                               //   ACTOR 0 again: a beaten giant lies down (seq 6)
            new int[] {2, 0}, new int[] {4, knightAt},               //   CONTROL off, FOLLOW the knight
            new int[] {5, 0, 86, 2, knightAt}, new int[] {4, -1},    //   SAY text 86, FOLLOW the player
            new int[] {7, knightAt, 0}, new int[] {2, 1});           //   ACTOR 0: wake the knight
        group(dat, 7, NONE,                                          // 7 (warlord's arena)
            new int[] {7, knightAt, 0},                              //   ACTOR 0 again: a beaten knight is removed
            new int[] {2, 0}, new int[] {9, 161, 0, 186, 14},        //   CONTROL off; BOUNDS: columns 161-185, the way back closes
            new int[] {3, 4188 >> 8, 4188 & 255, 0, 190, 0, 90},     //   LOOK at the warlord
            new int[] {5, 0, 87, 3, warlordAt}, new int[] {4, -1},   //   SAY text 87, FOLLOW the player
            new int[] {7, warlordAt, 0}, new int[] {2, 1});          //   ACTOR 0: wake the warlord
        group(dat, 8, NONE,                                          // 8 (exit door)
            new int[] {2, 0}, new int[] {5, 0, 88, 0, -1},           //   CONTROL off, SAY text 88
            new int[] {12}, new int[] {1});                          //   COVER, EXIT
        pakNamed("level1.dat", dat.toByteArray());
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
