import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes every data file of the game into src/main/resources: the placeholder images, one sprite
 * per sprite type, maps 0 and 1, the texts and the hints. Run from the project root with
 * java tools/MakeData.java. This file is the readable source of the shipped data; the README
 * gives the layouts.
 */
public class MakeData {
    static final String OUT = "src/main/resources/";
    static final int[] NONE = {0, 0, 0, 0};

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        images();
        sprites();
        maps();
        strings("texts", new String[]{"\u6751\u957f",
                "\u4f60\u597d,\u52c7\u58eb\u3002\u6709\u4ec0\u4e48\u9700\u8981?", "\u4ea4\u8c08", "\u4efb\u52a1",
                "\u5546\u5e97", "\u4ed3\u5e93", "\u953b\u9020", "\u5b58\u6863",
                "\u4e1c\u8fb9\u7684\u602a\u7269\u8d8a\u6765\u8d8a\u591a\u4e86,\u8def\u4e0a\u5c0f\u5fc3!",
                "\u602a\u7269\u8fd8\u6ca1\u6709\u6e05\u9664\u5e72\u51c0\u3002",
                "\u8c22\u8c22\u4f60,\u6751\u5b50\u5b89\u5168\u4e86!", "\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002",
                "\u79bb\u5f00", "\u8981\u6c47\u62a5\u4efb\u52a1\u5417?", "\u6c47\u62a5", "\u7a0d\u540e"});
        strings("hints", new String[]{"\u51fb\u8d25\u602a\u7269,\u5411\u4e1c\u524d\u8fdb",
                "\u51fb\u8d25\u8fd9\u91cc\u6240\u6709\u7684\u602a\u7269"});
    }

    // ---- images: image<id>.png, ids as the sprites name them ----

    static void images() throws IOException {
        body(36, 24, 48, 0x3060e0);
        for (int type = 39; type <= 67; type++) {
            int[] size = enemySize(type);
            body(type, size[0], size[1], Color.HSBtoRGB((type - 39) / 29f, type <= 42 ? 0.9f : 0.6f, 0.8f));
        }
        for (int type = 68; type <= 88; type++) {
            body(type, 24, 24, type <= 75 ? 0x80e0ff : 0xff6040);
        }
        body(91, 24, 24, 0xff6040);
        body(5, 24, 44, 0x40a040);
        body(6, 32, 56, 0xa080ff);
        body(10, 48, 64, 0xffff80);
        body(1, 20, 20, 0xffffff);
        body(3, 40, 14, 0xff8000);
        BufferedImage strip = new BufferedImage(120, 12, BufferedImage.TYPE_INT_ARGB);
        for (int kind = 0; kind < 10; kind++) {
            fill(strip, kind * 12, 0, 12, 12, Color.HSBtoRGB(kind / 10f, 0.8f, 0.9f));
        }
        save(7, strip);
        BufferedImage faces = new BufferedImage(192, 48, BufferedImage.TYPE_INT_ARGB);
        for (int face = 0; face < 4; face++) {
            fill(faces, face * 48, 0, 48, 48, 0xd0a080 - face * 0x102010);
        }
        save(4, faces);
        digits(100, 0xffffff);
        digits(101, 0xffe040);
        body(102, 200, 6, 0xf0f0f0);
        body(103, 40, 12, 0xff2020);
        body(104, 40, 12, 0x909090);
        BufferedImage tiles = new BufferedImage(96, 24, BufferedImage.TYPE_INT_ARGB);
        int[] tileColors = {0x60a040, 0x508c38, 0x707070, 0x8c6430};
        for (int i = 0; i < 4; i++) {
            fill(tiles, i * 24, 0, 24, 24, tileColors[i]);
        }
        save(105, tiles);
        BufferedImage diamonds = new BufferedImage(256, 32, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 4; i++) {
            for (int y = 0; y < 32; y++) {
                int half = y < 16 ? y * 2 + 2 : (31 - y) * 2 + 2;
                fill(diamonds, i * 64 + 32 - half, y, half * 2, 1, tileColors[i]);
            }
        }
        save(106, diamonds);
    }

    /**
     * A plain rectangle with a dark border and a light stripe on its right, the side it faces.
     */
    static void body(int id, int width, int height, int color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        fill(image, 0, 0, width, height, new Color(color).darker().getRGB());
        fill(image, 1, 1, width - 2, height - 2, color);
        fill(image, width - 1 - Math.max(1, width / 6), 1, Math.max(1, width / 6), height - 2,
                new Color(color).brighter().getRGB());
        save(id, image);
    }

    /**
     * Ten glyphs of 8 by 12, the digits 0 to 9 drawn as seven segments.
     */
    static void digits(int id, int color) throws IOException {
        String[] segments = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
        BufferedImage image = new BufferedImage(80, 12, BufferedImage.TYPE_INT_ARGB);
        for (int digit = 0; digit < 10; digit++) {
            int x = digit * 8 + 1;
            String on = segments[digit];
            if (on.indexOf('a') >= 0) {
                fill(image, x, 0, 6, 2, color);
            }
            if (on.indexOf('b') >= 0) {
                fill(image, x + 4, 0, 2, 6, color);
            }
            if (on.indexOf('c') >= 0) {
                fill(image, x + 4, 5, 2, 7, color);
            }
            if (on.indexOf('d') >= 0) {
                fill(image, x, 10, 6, 2, color);
            }
            if (on.indexOf('e') >= 0) {
                fill(image, x, 5, 2, 7, color);
            }
            if (on.indexOf('f') >= 0) {
                fill(image, x, 0, 2, 6, color);
            }
            if (on.indexOf('g') >= 0) {
                fill(image, x, 5, 6, 2, color);
            }
        }
        save(id, image);
    }

    static void fill(BufferedImage image, int x, int y, int width, int height, int color) {
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(color | 0xff000000, true));
        graphics.fillRect(x, y, width, height);
        graphics.dispose();
    }

    static void save(int id, BufferedImage image) throws IOException {
        ImageIO.write(image, "png", new File(OUT + "image" + id + ".png"));
    }

    // ---- sprites: sprite<type>.bin ----

    static void sprites() throws IOException {
        sprite(0, 1, new int[]{}, new int[][]{{0, 0, 0, 0, 0, 0, 8}}, new int[][]{frame(NONE, NONE)});
        int[][] spark = new int[9][];
        for (int i = 0; i < 9; i++) {
            spark[i] = new int[]{0, 0, 0, 0, 0, 0, 2, 1, 2, 2, 2};
        }
        sprite(1, 0, new int[]{1}, spark, new int[][]{frame(NONE, NONE, part(0, 0, 0, 8, 8, -4, -4)),
                frame(NONE, NONE, part(0, 0, 0, 14, 14, -7, -7)), frame(NONE, NONE, part(0, 0, 0, 20, 20, -10, -10))});
        // Damage number: images 0 and 1 are the two digit strips, frame 3 the critical mark and
        // frame 4 the miss mark. Actions 0 and 1 only time the number.
        sprite(2, 0, new int[]{100, 101, 103, 104}, new int[][]{{0, 0, 0, 0, 0, 0, 3}, {0, 0, 0, 0, 0, 0, 8}},
                new int[][]{frame(NONE, NONE), frame(NONE, NONE), frame(NONE, NONE),
                        frame(NONE, NONE, part(2, 0, 0, 40, 12, 0, 0)),
                        frame(NONE, NONE, part(3, 0, 0, 40, 12, 40, 0))});
        // Combo sign: image 1 is the digit strip of its number, action 2 the pop.
        sprite(3, 0, new int[]{3, 100}, new int[][]{{0, 0, 0, 0, 0, 0, 8}, {0, 0, 0, 0, 0, 0, 8},
                {0, 0, 0, 0, 0, 1, 2, 0, 2}}, new int[][]{frame(NONE, NONE, part(0, 0, 0, 40, 14, 0, 0)),
                frame(NONE, NONE, part(0, 0, 0, 40, 14, -2, -3))});
        // Talk portrait: one face per action.
        int[][] faces = new int[4][];
        int[][] faceFrames = new int[4][];
        for (int i = 0; i < 4; i++) {
            faces[i] = new int[]{0, 0, 0, 0, 0, i, 8};
            faceFrames[i] = frame(NONE, NONE, part(0, i * 48, 0, 48, 48, 0, 0));
        }
        sprite(4, 0, new int[]{4}, faces, faceFrames);
        int[][] npc = bodyFrames(24, 44, 0);
        sprite(5, 2, new int[]{5, 102}, new int[][]{{0, 0, 0, 0, 0, 0, 10, 1, 10}, {0, 0, 0, 0, 0, 1, 8}}, npc);
        sprite(6, 0, new int[]{6, 102}, new int[][]{{0, 0, 0, 0, 0, 0, 6, 1, 6}}, bodyFrames(32, 56, 0));
        // Loot: one action per item kind, kind 9 being gold.
        int[][] loot = new int[10][];
        int[][] lootFrames = new int[10][];
        for (int kind = 0; kind < 10; kind++) {
            loot[kind] = new int[]{0, 0, 0, 0, 0, kind, 8};
            lootFrames[kind] = frame(NONE, NONE, part(0, kind * 12, 0, 12, 12, -6, -12));
        }
        sprite(7, 0, new int[]{7}, loot, lootFrames);
        sprite(10, 0, new int[]{10}, new int[][]{{0, 0, 0, 0, 0, 0, 4, 1, 4, 2, 4, 1, 4}},
                new int[][]{frame(NONE, NONE, part(0, 0, 0, 48, 64, -24, -64)),
                        frame(NONE, NONE, part(0, 0, 0, 48, 64, -24, -72)),
                        frame(NONE, NONE, part(0, 0, 0, 48, 64, -24, -80))});
        player();
        for (int type = 39; type <= 67; type++) {
            enemy(type);
        }
        sprite(68, 4, new int[]{68}, new int[][]{{15, 0, 0, 0, 0, 3, 4, 2, 6, 1, 4}}, shotFrames(true, 0));
        sprite(69, 4, new int[]{69}, new int[][]{{15, 0, 0, 0, 0, 3, 4, 2, 4}}, shotFrames(true, 0));
        for (int type = 70; type <= 88; type++) {
            shot(type);
        }
        shot(91);
    }

    /**
     * Player actions 0 to 21 as tableE names them: 0 stand, 1 and 2 the walking speeds on x and
     * y, 3 to 8 the combo, 10 and 11 staggers, 12 thrown up, 13 the bounce, 14 lying, 15 getting
     * up, 16 dying, 17 to 21 the skills.
     */
    static void player() throws IOException {
        int[] still = {15, 0, 0, 0, 0};
        int[] swing = join(still, new int[]{2, 2, 3, 3, 0, 2});
        sprite(36, 10, new int[]{36, 102}, new int[][]{join(still, new int[]{0, 8}), {1, 6, 0, 0, 0, 1, 3, 0, 3},
                {2, 0, 3, 0, 0, 1, 3, 0, 3}, swing, swing, swing, join(still, new int[]{2, 2, 3, 3, 0, 2, 3, 3, 0, 2}),
                swing, join(still, new int[]{2, 3, 3, 4, 0, 3}), join(still, new int[]{0, 8}), {1, -2, 0, 0, 0, 4, 4},
                {1, -3, 0, 0, 0, 4, 5}, {15, -4, 0, -10, 2, 4, 30}, {15, -2, 0, -4, 2, 5, 12},
                join(still, new int[]{5, 8}), join(still, new int[]{4, 3, 0, 2}), join(still, new int[]{5, 15}),
                join(still, new int[]{2, 7, 3, 5}), join(still, new int[]{2, 6, 3, 38, 0, 4}),
                join(still, new int[]{2, 4, 3, 8, 0, 3}), join(still, new int[]{2, 6, 3, 6, 0, 4}),
                join(still, new int[]{2, 4, 3, 10, 0, 2})}, bodyFrames(24, 48, 40));
    }

    /**
     * Tables B (types 48 to 67), C (40, 43 to 47) and D (39, 41, 42) name different actions:
     * B 0 to 12 with its knock-downs, C 0 to 6 and D 0 to 7, where C and D fall on 5 and die on 6.
     * Types 39 to 42 are the bosses' shapes, with longer attacks for their bullet patterns.
     */
    static void enemy(int type) throws IOException {
        int[] size = enemySize(type);
        boolean boss = type <= 42;
        char table = type >= 48 ? 'B' : type == 40 || type >= 43 ? 'C' : 'D';
        int reach = table == 'B' ? 80 : table == 'C' ? 180 : 200;
        int[] still = {15, 0, 0, 0, 0};
        int[] walk = {3, 4, 2, 0, 0, 1, 3, 0, 3};
        int[] shortSwing = join(still, boss ? new int[]{2, 4, 3, 4, 0, 4} : new int[]{2, 4, 3, 3, 0, 3});
        int[] longSwing = join(still, boss ? new int[]{2, 8, 3, 36, 0, 6} : new int[]{2, 5, 3, 4, 0, 3});
        int[] fall = join(still, new int[]{5, 10});
        int[] die = join(still, new int[]{5, 12});
        int[][] actions;
        if (table == 'B') {
            actions = new int[][]{join(still, new int[]{0, 8}), walk, walk, shortSwing, longSwing,
                    {1, -2, 0, 0, 0, 4, 5}, {1, -3, 0, 0, 0, 4, 6}, {15, -4, 0, -10, 2, 4, 30},
                    {15, -2, 0, -4, 2, 5, 12}, {15, -7, 0, -12, 2, 4, 30}, join(still, new int[]{4, 3, 0, 3}), fall,
                    die};
        } else {
            int[] third = join(still, boss ? new int[]{2, 8, 3, 20, 0, 4} : new int[]{2, 5, 3, 4, 0, 3});
            actions = new int[][]{join(still, new int[]{0, 8}), walk, walk, shortSwing, longSwing, fall, die, third};
        }
        sprite(type, 14, new int[]{type, 102}, actions, bodyFrames(size[0], size[1], reach));
    }

    static int[] enemySize(int type) {
        return type <= 42 ? new int[]{40, 60} : new int[]{28, 44};
    }

    /**
     * Projectiles, summons and effects: action 0 the launch, 1 the flight, 2 the burst. The
     * player's side (70, 72, 74, 75) is not hostile; 72 (the aura, drawn over the head) and 91
     * (the script effect) strike nothing. 80 and 81 mark the spot before they burst.
     */
    static void shot(int type) throws IOException {
        boolean harmless = type == 72 || type == 91;
        int flags = type == 70 || type == 72 || type == 74 || type == 75 || type == 91 ? 0 : 4;
        int[] launch = type == 80 || type == 81 ? new int[]{0, 0, 0, 0, 0, 3, 8, 2, 4} : new int[]{1, 2, 0, 0, 0, 0, 3};
        if (type == 75) {
            launch = new int[]{4, 0, 0, 3, 0, 0, 3};
        }
        int[][] actions = {launch, {1, 6, 0, 0, 0, 1, 4}, {1, 0, 0, 0, 0, 2, 3}, {0, 0, 0, 0, 0, 1, 4, 2, 4}};
        sprite(type, flags, new int[]{type}, actions, shotFrames(!harmless, type == 72 ? 50 : 0));
    }

    static int[][] shotFrames(boolean strikes, int lift) {
        return new int[][]{
                frame(strikes ? new int[]{-5, -10, 5, 0} : NONE, NONE, part(0, 0, 0, 10, 10, -5, -10 - lift)),
                frame(strikes ? new int[]{-8, -16, 8, 0} : NONE, NONE, part(0, 0, 0, 16, 16, -8, -16 - lift)),
                frame(strikes ? new int[]{-12, -20, 12, 4} : NONE, NONE, part(0, 0, 0, 24, 24, -12, -20 - lift)),
                frame(NONE, NONE, part(0, 0, 0, 16, 4, -8, -2 - lift))};
    }

    /**
     * Frames of a body w by h standing on its point: 0 stand, 1 step, 2 wind-up, 3 strike with
     * the slash (image 1) and an attack box reach px ahead, 4 hurt, 5 lying.
     */
    static int[][] bodyFrames(int w, int h, int reach) {
        int[] hurt = {-w / 2, -h, w / 2, 0};
        return new int[][]{frame(NONE, hurt, part(0, 0, 0, w, h, -w / 2, -h)),
                frame(NONE, hurt, part(0, 0, 0, w, h, -w / 2, -h - 3)),
                frame(NONE, hurt, part(0, 0, 0, w, h, -w / 2 - 3, -h)),
                frame(reach == 0 ? NONE : new int[]{0, -h, w / 2 + reach, 0}, hurt, part(0, 0, 0, w, h, -w / 2 + 3, -h),
                        part(1, 0, 0, Math.max(reach, 1), 6, w / 2, -h * 2 / 3)),
                frame(NONE, hurt, part(0, 0, 0, w, h, -w / 2 - 5, -h + 4)),
                frame(NONE, new int[]{-w / 2, -h / 2, w / 2, 0},
                        part(0, 0, h / 2, w, h - h / 2, -w / 2, -(h - h / 2)))};
    }

    static int[] frame(int[] attack, int[] hurt, int[]... parts) {
        int[] frame = join(attack, hurt);
        for (int[] part : parts) {
            frame = join(frame, part);
        }
        return frame;
    }

    static int[] part(int image, int x, int y, int w, int h, int offsetX, int offsetY) {
        return new int[]{image, x, y, w, h, offsetX, offsetY};
    }

    static int[] join(int[] first, int[] second) {
        int[] joined = new int[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /**
     * actions: mask, x speed, y speed, jump speed, gravity, then a frame and a duration a step.
     * frames: attack box, hurt box, then seven numbers a part.
     */
    static void sprite(int type, int flags, int[] imageIds, int[][] actions, int[][] frames) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "sprite" + type + ".bin"));
        out.writeByte(flags);
        out.writeByte(imageIds.length);
        for (int id : imageIds) {
            out.writeShort(id);
        }
        out.writeByte(actions.length);
        for (int[] action : actions) {
            for (int i = 0; i < 5; i++) {
                out.writeByte(action[i]);
            }
            out.writeByte((action.length - 5) / 2);
            for (int i = 5; i < action.length; i++) {
                out.writeByte(action[i]);
            }
        }
        out.writeByte(frames.length);
        for (int[] frame : frames) {
            for (int i = 0; i < 8; i++) {
                out.writeShort(frame[i]);
            }
            out.writeByte((frame.length - 8) / 7);
            for (int i = 8; i < frame.length; i++) {
                out.writeShort(frame[i]);
            }
        }
        out.close();
    }

    // ---- maps: map<id>.bin ----

    static void maps() throws IOException {
        // Map 0: a road 60 cells long, walls above row 7, rocks by the village and the gate. The NPC's one menu leads
        // to talk, the quest, the shop, storage, forge and saving; the gate leads to map 1, and its spot is the goal
        // that op 60 tests the marker against.
        int columns = 60;
        int rows = 16;
        byte[] ground = new byte[columns * rows];
        byte[] blocked = new byte[columns * rows];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int cell = row * columns + column;
                ground[cell] = (byte) (row < 7 ? 2 : (row + column) % 2);
                blocked[cell] = (byte) (row < 7 ? -1 : 0);
            }
        }
        for (int cell : new int[]{13 * 60 + 8, 13 * 60 + 9, 14 * 60 + 8, 14 * 60 + 9, 8 * 60 + 56, 9 * 60 + 56}) {
            ground[cell] = 3;
            blocked[cell] = -1;
        }
        int end = 32;
        map(0, false, columns, rows, 24, 24, 105, new int[]{0, 180, 1440, 372, 1400, 280}, ground, blocked,
                new int[]{80, 270, 1330, 270},
                new int[][]{{36, 0, 0, 80, 270, 0, 0, 0, 0}, {5, 0, 1, 220, 220, -36, -24, 36, 24},
                        {0, 0, 0, 0, 0, 0, 0, 0, 0}, {48, 0, 0, 470, 250, 0, 0, 0, 0}, {43, 0, 0, 640, 320, 0, 0, 0, 0},
                        {41, 0, 0, 820, 240, 0, 0, 0, 0}, {39, 0, 0x100, 1120, 280, 0, 0, 0, 0},
                        {6, 0, 0, 1400, 280, -24, -30, 24, 30}},
                new int[][][]{{{1},
                        // 0: the menu into var 10, then one branch a choice; a failed test jumps
                        // to the step before the next branch.
                        {17, 10, 0, 1, 2, 3, 4, 5, 6, 7, 12, -1, -1, -1, 0},
                        {3, 10, 4, 0, 0, 0, 3}, {78, 0, 8, 0, 0, 1, 0}, {4, end},
                        {3, 10, 4, 0, 1, 0, 19},
                        // 5: the quest: thanks once completed, else accept it, else report it
                        // when no monster is left.
                        {28, 0, 11}, {3, 11, 5, 0, -1, 0, 8}, {11, 0, 10, 0, 0}, {4, end},
                        {27, 0, 12, 1, 14, 13, 14, 15, -1, -1, -1, -1, -1, -1, -1, -1}, {3, 12, 4, 0, -1, 0, 12},
                        {18, 0, 0}, {4, end}, {3, 14, 4, 0, 0, 0, end}, {54, 13}, {3, 13, 4, 0, 1, 0, 17}, {19, 0},
                        {4, end}, {11, 0, 9, 0, 0}, {4, end},
                        // 20: shop, 23: storage, 26: forge, 29: save.
                        {3, 10, 4, 0, 2, 0, 22}, {46}, {4, end}, {3, 10, 4, 0, 3, 0, 25}, {23}, {4, end},
                        {3, 10, 4, 0, 4, 0, 28}, {47}, {4, end}, {3, 10, 4, 0, 5, 0, end}, {56}, {25, 11, 0, 0},
                        {-1}, {-1}},
                        {{2}, {69, 0}, {36, 2, 3, 1}, {-1}},
                        {{7}, {50, 0, 1, 1, 0, -1, -1, 0}, {-1}}});
        // Map 1: an isometric field of 12 by 12 diamonds; the gate leads back to map 0, and once
        // no monster is left the watcher shows the ending.
        columns = 12;
        rows = 12;
        ground = new byte[columns * rows];
        blocked = new byte[columns * rows];
        for (int cell = 0; cell < ground.length; cell++) {
            ground[cell] = (byte) ((cell / columns + cell) % 2);
        }
        for (int cell : new int[]{8 * 12 + 4, 8 * 12 + 5}) {
            ground[cell] = 3;
            blocked[cell] = -1;
        }
        map(1, true, columns, rows, 64, 32, 106, new int[]{0, 0, 768, 384, 0, 0}, ground, blocked,
                new int[]{224, 128},
                new int[][]{{36, 0, 0, 224, 128, 0, 0, 0, 0}, {6, 0, 0, 150, 128, -20, -20, 20, 20},
                        {0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0}, {50, 0, 0, 448, 176, 0, 0, 0, 0},
                        {44, 0, 0, 384, 272, 0, 0, 0, 0}, {42, 0, 0x100, 512, 240, 0, 0, 0, 0}},
                new int[][][]{{{1}, {50, 0, 1, 0, 1, -1, -1, 1}, {-1}}, {{2}, {69, 1}, {36, 2, 3, 1}, {-1}},
                        {{3}, {54, 20}, {3, 20, 4, 0, 1, 0, 3}, {21}, {-1}, {-1}}});
    }

    /**
     * objects: sprite type, start action, flags, x, y, the four bounds of the script box, then
     * parameters. scripts: the owner's object id, then the steps.
     */
    static void map(int id, boolean isometric, int columns, int rows, int tileWidth, int tileHeight, int tileImage,
            int[] boundsAndGoal, byte[] ground, byte[] blocked, int[] entries, int[][] objects, int[][][] scripts)
            throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "map" + id + ".bin"));
        out.writeByte(isometric ? 1 : 0);
        for (int value : new int[]{columns, rows, tileWidth, tileHeight, tileImage}) {
            out.writeShort(value);
        }
        for (int value : boundsAndGoal) {
            out.writeShort(value);
        }
        out.write(ground);
        out.write(blocked);
        out.writeByte(entries.length / 2);
        for (int value : entries) {
            out.writeShort(value);
        }
        out.writeShort(objects.length);
        for (int[] object : objects) {
            out.writeShort(0);
            out.writeByte(object[0]);
            out.writeByte(object[1]);
            out.writeInt(object[2]);
            out.writeByte(10);
            out.writeByte((object.length - 9) * 2);
            for (int i = 3; i < object.length; i++) {
                out.writeShort(object[i]);
            }
        }
        out.writeShort(scripts.length);
        for (int[][] script : scripts) {
            out.writeShort(script[0][0]);
            out.writeShort(script.length - 1);
            for (int step = 1; step < script.length; step++) {
                out.writeByte(script[step].length);
                for (int value : script[step]) {
                    out.writeShort(value);
                }
            }
        }
        out.close();
    }

    static void strings(String name, String[] strings) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name + ".bin"));
        out.writeShort(strings.length);
        for (String string : strings) {
            out.writeUTF(string);
        }
        out.close();
    }
}
