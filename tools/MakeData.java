/*
 * Writes the game's resource files: the splash and title pictures, the sound clips (/s), the
 * prototypes (/proto), the shared actors, sprites and images (/common), the level list (/config),
 * the stages (/levels) and the first level's tile sheet (/t0). The pictures are plain placeholders,
 * one colour per kind of thing. Run by hand from the project folder, after mvn compile (the tile
 * sheets are coloured by the game's own GameWorld.terrainCost):
 *     java -cp target/classes tools/MakeData.java src/main/resources
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class MakeData {

    // Prototype rows, by id.
    static final int P_SHOT = 0, P_MARK = 1, P_CURSOR = 2, P_LEGS = 3, P_ICONS = 4, P_ARMOUR = 5, P_DEATH = 6,
            P_UNIT = 7, P_CHASER = 8, P_DARK = 9, P_HOSTAGE = 10, P_BOMB = 11, P_DOOR = 12, P_GOAL = 13,
            P_ZONE = 14, P_PICKUP = 15;
    // Sprite types; sprite type i draws image i, but NONE, which has no parts.
    static final int S_ICONS = 0, S_UNIT = 1, S_LEGS = 2, S_CHASER = 3, S_DEATH = 4, S_ARMOUR = 5, S_CURSOR = 6,
            S_HOSTAGE = 7, S_BOMB = 8, S_DOOR = 9, S_SHOT = 10, S_MARK = 11, S_PICKUP = 12, S_NONE = 13;
    // Actor flags.
    static final int UPDATE = 8, HOVER = 16, RELATIVE_BOX = 32, DRAWN = 512, COUNTS = 1024, FIRST = 4096,
            LATER = 8192;
    // Tile indices per level: wall, floor, low cover, door; their costs match GameWorld.terrainCost.
    static final int[][] TILES = { { 0, 1, 6, 3 }, { 0, 1, 2, 5 } };
    static final int WALL = 0, FLOOR = 1, COVER = 2, DOOR = 3;

    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        write("m", png(60, 60, 0x808080));
        write("b", png(128, 128, 0x203050));
        write("s", sounds());
        write("proto", proto());
        write("common", common());
        write("config", config());
        write("t0", withLength(tileSheet(0)));
        write("levels", levels());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        return png(w, h, new int[][] { { 0, 0, w, h, rgb } });
    }

    /** A PNG filled by rectangles {x, y, w, h, rgb}, drawn in order. */
    static byte[] png(int w, int h, int[][] rects) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int[] r : rects)
            for (int y = r[1]; y < r[1] + r[3]; y++)
                for (int x = r[0]; x < r[0] + r[2]; x++)
                    img.setRGB(x, y, r[4]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static byte[] withLength(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(data.length);
        d.write(data);
        return b.toByteArray();
    }

    /** A string as the game reads it: a short length, two skipped bytes, then UTF-8. */
    static void str(DataOutputStream d, String s) throws IOException {
        d.writeShort(s.getBytes("UTF-8").length + 2);
        d.writeUTF(s);
    }

    // ---- sounds ----

    /** Clips 0..10, each {note, duration} pairs: note 1..12 from C, 0 a rest; duration 0 whole .. 5 1/32. */
    static final int[][] CLIPS = {
        { 5, 2, 3, 2, 1, 1 },             // 0 fail
        { 1, 3, 5, 3, 8, 3, 1, 2 },       // 1 complete
        { 1, 2, 5, 3, 8, 3, 5, 3, 6, 2 }, // 2 menu tune
        { 3, 4, 2, 4 },                   // 3 door
        { 8, 3, 4, 3, 1, 2 },             // 4 death
        { 1, 4, 0, 4, 1, 4 },             // 5 blast
        { 10, 5 },                        // 6 throw
        { 12, 5 },                        // 7
        { 8, 5 },                         // 8 menu move
        { 8, 4, 12, 4 },                  // 9 menu select
        { 10, 4, 10, 4, 10, 4 },          // 10 alert
    };

    /**
     * The resource holds a little-endian count, little-endian offsets counted from the end of the
     * table, then the clips, each a ringing tone in the Nokia smart messaging format.
     */
    static byte[] sounds() throws IOException {
        byte[][] clips = new byte[CLIPS.length][];
        for (int i = 0; i < clips.length; i++)
            clips[i] = tone(CLIPS[i]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = clips.length + 1;
        littleEndian(b, n);
        int offset = 0;
        for (int i = 0; i < n; i++) {
            littleEndian(b, offset);
            if (i < clips.length)
                offset += clips[i].length;
        }
        for (byte[] c : clips)
            b.write(c);
        return b.toByteArray();
    }

    static void littleEndian(ByteArrayOutputStream b, int v) {
        for (int i = 0; i < 4; i++)
            b.write(v >> (8 * i));
    }

    static byte[] tone(int[] notes) {
        Bits t = new Bits();
        t.put(8, 2);           // command length
        t.put(7, 0x25);        // ringing tone programming
        t.put(1, 0);
        t.put(7, 0x1d);        // sound
        t.put(3, 1);           // basic song
        t.put(4, 0);           // no title
        t.put(8, 1);           // one pattern
        t.put(3, 0);           // pattern header
        t.put(2, 0);
        t.put(4, 0);           // played once
        t.put(8, 2 + notes.length / 2);
        t.put(3, 4);           // tempo
        t.put(5, 12);
        t.put(3, 2);           // scale
        t.put(2, 1);
        for (int i = 0; i < notes.length; i += 2) {
            t.put(3, 1);       // note
            t.put(4, notes[i]);
            t.put(3, notes[i + 1]);
            t.put(2, 0);
        }
        t.align();
        t.put(8, 0);           // command end
        return t.out.toByteArray();
    }

    static class Bits {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, count;

        void put(int n, int v) {
            for (int i = n - 1; i >= 0; i--) {
                acc = acc << 1 | (v >> i & 1);
                if (++count == 8) {
                    out.write(acc);
                    acc = count = 0;
                }
            }
        }

        void align() {
            while (count != 0)
                put(1, 0);
        }
    }

    // ---- prototypes ----

    static short[] row(int flags, int sprite, int state, int x1, int y1, int x2, int y2, int... attributes) {
        short[] r = new short[7 + attributes.length];
        int[] head = { flags, sprite, state, x1, y1, x2, y2 };
        for (int i = 0; i < 7; i++)
            r[i] = (short) head[i];
        for (int i = 0; i < attributes.length; i++)
            r[7 + i] = (short) attributes[i];
        return r;
    }

    /** Attributes start with the kind; [1] spawn link, [2] removal link, [3] camera or text, [4] chain, [5] facing or next, [6] alert or lock. */
    static byte[] proto() throws IOException {
        short[][] rows = new short[16][];
        rows[P_SHOT] = row(0, S_SHOT, 1, -2, -2, 2, 2, 15, 0, 20, 0, -1, -1, 0);
        rows[P_MARK] = row(0, S_MARK, 0, 0, 0, 0, 0, 14);
        rows[P_CURSOR] = row(0, S_CURSOR, 6, 0, 0, 0, 0, 16);
        rows[P_LEGS] = row(0, S_LEGS, 0, 0, 0, 0, 0, 17);
        rows[P_ICONS] = row(0, S_ICONS, 0, 0, 0, 0, 0, 18);
        rows[P_ARMOUR] = row(0, S_ARMOUR, 0, 0, 0, 0, 0, 20);
        rows[P_DEATH] = row(0, S_DEATH, 0, 0, 0, 0, 0, 21);
        rows[P_UNIT] = row(UPDATE | DRAWN, S_UNIT, 8, -4, -14, 4, 0, 0, -1, -1, -1, -1, -1, -1);
        // Chaser attributes: [5] fixed target, [6] alert chain, [7] behaviour type and variant,
        // [9] behaviour flags (16 armoured), [10] and [11] patrol steps.
        rows[P_CHASER] = row(UPDATE | RELATIVE_BOX | DRAWN, S_CHASER, 12, -6, -28, 6, 0,
                1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 16, 8);
        rows[P_DARK] = row(0, S_NONE, 0, 0, 0, 8, 8, 2, -1, -1, -1);
        rows[P_HOSTAGE] = row(DRAWN | COUNTS, S_HOSTAGE, 0, -6, -16, 6, 2, 3, -1, -1, -1, -1, 6, -1, -1);
        rows[P_BOMB] = row(DRAWN | COUNTS, S_BOMB, 0, -6, -10, 6, 2, 5, -1, -1, -1, -1, 6, -1, -1);
        rows[P_DOOR] = row(DRAWN | HOVER, S_DOOR, 1, -6, -8, 6, 8, 7, -1, -1, -1, -1, 6, -1);
        rows[P_GOAL] = row(0, S_NONE, 0, 0, 0, 0, 0, 10, -1, -1, -1, -1, -1, -1, -1);
        rows[P_ZONE] = row(UPDATE | HOVER, S_NONE, 0, 0, 0, 8, 8, 11, -1, -1, -1, -1, -1, -1);
        rows[P_PICKUP] = row(DRAWN | HOVER, S_PICKUP, 0, -5, -8, 5, 2, 22);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(rows.length);
        for (short[] r : rows) {
            d.writeByte(r.length);
            for (short v : r)
                d.writeShort(v);
        }
        return b.toByteArray();
    }

    // ---- actor records ----

    /**
     * One object record: byte length, prototype id, load flags, [flags], [state], [hit box],
     * position, then attribute overrides given as index, value pairs.
     */
    static byte[] actor(int proto, Integer flags, Integer state, int[] box, int x, int y, int... overrides)
            throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(proto);
        d.writeByte((flags != null ? 0x80 : 0) | (state != null ? 0x40 : 0) | (box != null ? 0x20 : 0));
        if (flags != null)
            d.writeShort(flags);
        if (state != null)
            d.writeByte(state);
        if (box != null)
            for (int v : box)
                d.writeShort(v);
        d.writeShort(x);
        d.writeShort(y);
        for (int i = 0; i < overrides.length; i += 2) {
            int v = overrides[i + 1];
            d.writeShort((v < 0 ? 0x8000 : 0) | overrides[i] << 11 | Math.abs(v));
        }
        byte[] body = b.toByteArray();
        byte[] rec = new byte[body.length + 1];
        rec[0] = (byte) body.length;
        System.arraycopy(body, 0, rec, 1, body.length);
        return rec;
    }

    // ---- shared actors, sprites and images ----

    static byte[] common() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(10);
        // Projectile templates: slot, damage, blast radius. Slot 0 is the squad's gun, 2 the
        // grenade and 3 the flash.
        d.write(actor(P_SHOT, null, null, null, 0, 0, 1, 0, 2, 20, 3, 0));
        d.write(actor(P_SHOT, null, null, null, 0, 0, 1, 1, 2, 40, 3, 0));
        d.write(actor(P_SHOT, null, null, null, 0, 0, 1, 2, 2, 120, 3, 40));
        d.write(actor(P_SHOT, null, null, null, 0, 0, 1, 3, 2, 0, 3, 60));
        for (int p = P_MARK; p <= P_DEATH; p++)
            d.write(actor(p, null, null, null, 0, 0));
        d.writeShort(14);
        // Sprite: image, modules {x, y, w, h}, frames of parts {module, flip, dx, dy}, animations.
        sprite(d, S_ICONS, new int[][] { { 40, 0, 5, 5 } }, new int[][][] { { { 0, 0, -2, -5 } } }, anims(11));
        int[][] units = new int[56][];
        for (int i = 0; i < 56; i++)
            units[i] = new int[] { i < 48 ? 0 : 1 };
        sprite(d, S_UNIT, new int[][] { { 0, 0, 8, 14 }, { 0, 0, 12, 5 } },
                new int[][][] { { { 0, 0, -4, -14 } }, { { 1, 0, -6, -5 } } }, units);
        sprite(d, S_LEGS, new int[][] { { 0, 0, 4, 4 } }, new int[][][] { { { 0, 0, -2, -18 } } }, anims(32));
        sprite(d, S_CHASER, new int[][] { { 0, 0, 10, 22 } }, new int[][][] { { { 0, 0, -5, -22 } } }, anims(48));
        int[][] deaths = new int[20][];
        for (int i = 0; i < 20; i++)
            deaths[i] = new int[] { 0, 0, 0, 0 };
        sprite(d, S_DEATH, new int[][] { { 0, 0, 14, 6 } }, new int[][][] { { { 0, 0, -7, -6 } } }, deaths);
        sprite(d, S_ARMOUR, new int[][] { { 0, 0, 8, 6 } }, new int[][][] { { { 0, 0, -4, -16 } } }, anims(48));
        // The cursor is a hollow square: four thin parts of one module pair.
        sprite(d, S_CURSOR, new int[][] { { 0, 0, 9, 1 }, { 0, 0, 1, 9 } },
                new int[][][] { { { 0, 0, -4, -4 }, { 0, 0, -4, 4 }, { 1, 0, -4, -4 }, { 1, 0, 4, -4 } } }, anims(16));
        sprite(d, S_HOSTAGE, new int[][] { { 0, 0, 8, 14 } }, new int[][][] { { { 0, 0, -4, -14 } } }, anims(10));
        sprite(d, S_BOMB, new int[][] { { 0, 0, 8, 8 } }, new int[][][] { { { 0, 0, -4, -8 } } }, anims(2));
        sprite(d, S_DOOR, new int[][] { { 0, 0, 16, 8 }, { 0, 0, 8, 16 } },
                new int[][][] { { { 0, 0, -8, -4 } }, { { 1, 0, -4, -8 } } }, new int[][] { { 0 }, { 1 }, { 1 }, { 0 } });
        // State 0 is the blast, whose ring grows with the frame index.
        sprite(d, S_SHOT, new int[][] { { 0, 0, 4, 4 } }, new int[][][] { { { 0, 0, -2, -2 } } },
                new int[][] { { 0, 0, 0, 0, 0 }, { 0 } });
        sprite(d, S_MARK, new int[][] { { 0, 0, 3, 3 } }, new int[][][] { { { 0, 0, -1, -1 } } }, anims(1));
        sprite(d, S_PICKUP, new int[][] { { 0, 0, 6, 6 } }, new int[][][] { { { 0, 0, -3, -6 } } }, anims(1));
        sprite(d, S_MARK, new int[0][], new int[][][] { {} }, anims(1));
        // Images, by sprite type. Image 0 is also the HUD sheet: a dead unit's cell at x 0..8, a
        // living unit's at 9..17, the rest grey.
        d.writeShort(13);
        d.write(withLength(png(64, 48, new int[][] { { 0, 0, 64, 48, 0x808080 }, { 0, 0, 9, 14, 0x801010 },
                { 9, 0, 9, 14, 0x20c020 } })));
        int[][] colours = { { 12, 16, 0x2050ff }, { 6, 6, 0x80c0ff }, { 12, 24, 0xe02020 }, { 14, 6, 0x801010 },
                { 8, 6, 0xa0a0a0 }, { 9, 9, 0xffffff }, { 8, 16, 0xffe000 }, { 8, 8, 0xff8000 }, { 16, 16, 0x8b5a2b },
                { 4, 4, 0x106010 }, { 3, 3, 0xff00ff }, { 6, 6, 0x00e0e0 } };
        for (int[] c : colours)
            d.write(withLength(png(c[0], c[1], c[2])));
        return b.toByteArray();
    }

    /** count one-frame animations, all showing frame 0. */
    static int[][] anims(int count) {
        int[][] a = new int[count][];
        for (int i = 0; i < count; i++)
            a[i] = new int[] { 0 };
        return a;
    }

    static void sprite(DataOutputStream d, int image, int[][] modules, int[][][] frames, int[][] anims)
            throws IOException {
        d.writeShort(0);
        d.writeShort(image);
        d.writeByte(modules.length);
        for (int[] m : modules)
            for (int v : m)
                d.writeByte(v);
        d.writeByte(frames.length);
        for (int[][] f : frames) {
            d.writeByte(f.length);
            for (int[] part : f)
                for (int v : part)
                    d.writeByte(v);
        }
        d.writeByte(anims.length);
        for (int[] a : anims) {
            d.writeByte(a.length);
            for (int v : a)
                d.writeByte(v);
        }
    }

    // ---- level list ----

    static final String[][] BRIEFINGS = {
        { "恐怖分子占领了山村", "的旅馆，扣押了人质", "并安放了炸弹。", "先救出人质，再拆除", "炸弹。注意守卫，", "保持队形。", "版本 %", "祝你好运！" },
        { "恐怖分子逃到了海岛", "上的一座豪宅里。", "他们又扣押了人质，", "还在地下室安放了", "炸弹。", "这是最后的行动。", "版本 %", "祝你好运！" } };

    /** Stages per level. */
    static final int[] STAGES = { 4, 3 };

    static byte[] config() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(0);
        d.writeShort(2);
        for (int level = 0; level < 2; level++) {
            d.writeShort(level + 1);
            str(d, "关卡 " + (level + 1));
            str(d, String.join("#", BRIEFINGS[level]) + "#");
            d.writeShort(STAGES[level]);
            for (int s = 0; s < STAGES[level]; s++) {
                d.writeShort(level * 10 + s + 1);
                str(d, "任务 " + (s + 1));
                str(d, "levels");
            }
        }
        return b.toByteArray();
    }

    // ---- stages ----

    /** Tile sheet: 8 by 5 tiles of 8 pixels, coloured by cost; the level's door tile is brown. */
    static byte[] tileSheet(int level) throws Exception {
        byte[] cost = ((byte[][]) Class.forName("GameWorld").getField("terrainCost").get(null))[level];
        int[][] rects = new int[40][];
        for (int i = 0; i < 40; i++) {
            int c = cost[i] == 0 ? 0xc8b89a : cost[i] <= 2 ? 0x4f7f3f : 0x404040;
            if (i == TILES[level][DOOR])
                c = 0x8b5a2b;
            rects[i] = new int[] { i % 8 * 8, i / 8 * 8, 8, 8, c };
        }
        return png(64, 40, rects);
    }

    static byte[] levels() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(7);
        for (int level = 0; level < 2; level++)
            for (int s = 0; s < STAGES[level]; s++) {
                byte[] block = s == 0 ? fullStage(level) : smallStage(level, s);
                d.writeInt(block.length);
                d.write(block);
            }
        return b.toByteArray();
    }

    static class Stage {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        int level, w, h;
        byte[] map;

        /** The first level's sheet is named (resource t0); the second's is embedded. Image lengths are int32: readByteArray(in, 2) reads them. */
        Stage(int level, int w, int h) throws Exception {
            this.level = level;
            this.w = w;
            this.h = h;
            if (level == 0) {
                d.writeByte(0);
                str(d, "t0");
            } else {
                d.writeByte(1);
                d.write(withLength(tileSheet(level)));
            }
            d.writeShort(w);
            d.writeShort(h);
            d.writeShort(8);
            d.writeShort(0);
            map = new byte[w * h];
            fill(0, 0, w - 1, h - 1, WALL);
            fill(1, 1, w - 2, h - 2, FLOOR);
        }

        void fill(int x1, int y1, int x2, int y2, int type) {
            for (int y = y1; y <= y2; y++)
                for (int x = x1; x <= x2; x++)
                    map[y * w + x] = (byte) TILES[level][type];
        }

        void entries(int count, int regions, int nodes, int lastNode) throws IOException {
            d.write(map);
            d.writeShort(count);
            d.writeShort(regions);
            d.writeShort(nodes);
            d.writeShort(0);
            d.writeShort(lastNode);
        }

        void region(int edges, int x1, int y1, int x2, int y2) throws IOException {
            d.writeByte(-128);
            d.writeByte(edges);
            d.writeShort(x1);
            d.writeShort(y1);
            d.writeShort(x2);
            d.writeShort(y2);
        }

        void node(int x, int y, int a, int b) throws IOException {
            d.writeByte(-127);
            d.writeShort(x);
            d.writeShort(y);
            d.writeByte(a);
            d.writeByte(b);
        }

        byte[] labels(String... labels) throws IOException {
            d.writeShort(labels.length);
            for (String s : labels)
                str(d, s);
            return b.toByteArray();
        }
    }

    /**
     * The smallest stage that can be won: one room, one unit, a hostage, and the objective to
     * rescue it.
     */
    static byte[] smallStage(int level, int stage) throws Exception {
        Stage s = new Stage(level, 16, 13);
        s.fill(7, 3, 8, 4, COVER);
        s.entries(5, 1, 0, 0);
        s.region(0, 8, 8, 119, 95);
        s.d.write(actor(P_GOAL, FIRST, null, null, 8, 8, 3, 0, 5, 2, 6, 1, 7, 0));
        s.d.write(actor(P_GOAL, null, null, null, 8, 8, 4, 3, 5, -1));
        s.d.write(actor(P_HOSTAGE, null, null, null, 96, 72, 5, 6, 7, 1));
        s.d.write(actor(P_UNIT, null, null, null, 24, 64));
        return s.labels("任务 " + (stage + 1) + "：#救出人质。", "人质");
    }

    // Entry indices of the full stage.
    static final int REGION_A = 0, REGION_B = 1, REGION_C = 2, REGION_D = 3, NODE_AB = 4, NODE_BC = 5,
            NODE_CD = 6, GOAL_1 = 7, GOAL_2 = 8, GOAL_3 = 9, UNIT_1 = 10, HOSTAGE = 13, BOMB = 14, DOOR_C = 15,
            DOOR_D = 16, DARK_C = 17, PICKUP = 18, ZONE = 19, GUARD_STAND = 20, GUARD_PATROL = 21,
            GUARD_TURN = 22, GUARD_ARMOURED = 23, GUARD_C = 24, GUARD_D = 25, GUARD_LATER = 26, HOSTAGE_A = 27,
            BOMB_2 = 28;

    /**
     * Four rooms on a 40 by 26 map: A (west, where the squad starts, with a hostage), B (middle,
     * joined to A by an open doorway), C (north-east, dark, with the second hostage, behind a door
     * locked until the first hostage is out) and D (south-east, with two bombs, entered from C
     * through a door locked until the second hostage is out). So the objectives can only be met
     * in order, and the way to D keeps clear of the guards in B.
     */
    static byte[] fullStage(int level) throws Exception {
        Stage s = new Stage(level, 40, 26);
        s.fill(15, 1, 15, 24, WALL);
        s.fill(15, 11, 15, 13, FLOOR);
        s.fill(28, 1, 28, 24, WALL);
        s.fill(29, 13, 38, 13, WALL);
        s.fill(28, 5, 28, 6, DOOR);
        s.fill(33, 13, 34, 13, DOOR);
        s.fill(5, 18, 6, 19, COVER);
        s.fill(20, 8, 21, 9, COVER);
        s.entries(29, 4, 3, NODE_CD);
        s.region(1, 8, 8, 127, 199);
        s.region(2, 120, 8, 231, 199);
        s.region(2, 224, 8, 311, 111);
        s.region(1, 224, 104, 311, 199);
        s.node(124, 100, REGION_A, REGION_B);
        s.node(228, 48, REGION_B, REGION_C);
        s.node(272, 108, REGION_C, REGION_D);
        // Objectives: the story and the counts, then the two hostages, then the two bombs against
        // 90 seconds.
        s.d.write(actor(P_GOAL, FIRST, null, null, 8, 8, 3, 0, 5, GOAL_2, 6, 2, 7, 2));
        s.d.write(actor(P_GOAL, null, null, null, 8, 8, 3, 1, 4, HOSTAGE_A, 5, GOAL_3));
        s.d.write(actor(P_GOAL, null, null, null, 8, 8, 3, 2, 4, BOMB, 6, 90));
        s.d.write(actor(P_UNIT, null, null, null, 40, 60));
        s.d.write(actor(P_UNIT, null, null, null, 28, 72));
        s.d.write(actor(P_UNIT, null, null, null, 52, 76));
        s.d.write(actor(P_HOSTAGE, null, null, null, 256, 64, 7, 3));
        s.d.write(actor(P_BOMB, null, null, null, 280, 176, 4, BOMB_2));
        s.d.write(actor(P_DOOR, null, null, null, 228, 48, 2, DARK_C, 3, GUARD_C, 6, HOSTAGE_A));
        s.d.write(actor(P_DOOR, null, 0, null, 272, 108, 5, 0, 6, HOSTAGE));
        s.d.write(actor(P_DARK, null, null, new int[] { 0, 0, 80, 96 }, 232, 8));
        s.d.write(actor(P_PICKUP, null, null, null, 60, 100));
        // The south of room A: entering it builds a guard there and shows it.
        s.d.write(actor(P_ZONE, null, null, new int[] { 0, 0, 96, 56 }, 16, 136,
                1, GUARD_LATER, 3, GUARD_LATER, 6, GUARD_LATER));
        // Guards in B: one stands facing west, one patrols, one turns between east and south
        // (behaviour 3).
        s.d.write(actor(P_CHASER, null, 14, null, 150, 186));
        s.d.write(actor(P_CHASER, null, 11, null, 170, 185, 7, 2));
        s.d.write(actor(P_CHASER, null, 10, null, 200, 195, 7, 3));
        // Guards facing east: in C an armoured one that never looks and one that looks, linked in
        // an alert chain; in D one that never looks.
        s.d.write(actor(P_CHASER, null, 10, null, 296, 40, 6, GUARD_C, 7, 4, 9, 16));
        s.d.write(actor(P_CHASER, null, 10, null, 296, 88, 6, GUARD_ARMOURED));
        s.d.write(actor(P_CHASER, null, 10, null, 300, 132, 7, 4));
        // Built when the squad enters the zone, and alerted at once: it passes the alert on to the
        // turning guard.
        s.d.write(actor(P_CHASER, UPDATE | RELATIVE_BOX | DRAWN | LATER, 14, null, 104, 196, 6, GUARD_TURN));
        s.d.write(actor(P_HOSTAGE, null, null, null, 90, 40, 4, HOSTAGE, 5, 4, 7, 3));
        s.d.write(actor(P_BOMB, null, null, null, 250, 184, 5, 0));
        return s.labels("恐怖分子占领了旅馆。#救出人质，+再拆除炸弹。", "人质都已安全。#马上拆除炸弹！", "炸弹已拆除。", "人质");
    }
}
