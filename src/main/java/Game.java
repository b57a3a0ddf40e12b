import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The one canvas. Its thread runs about 15 updates a second, each reading the keys, updating the
 * current screen and painting. Screens: 4 the title, 10 the map, 21 the ending. The state that
 * Actor reads is static.
 */
public final class Game extends Canvas implements Runnable {
    private static Game game;
    private static final Random randomSource = new Random();
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // ---- actors and scene ----
    public static Actor[] actorsById = new Actor[256];
    /**
     * One past the highest id in use.
     */
    public static int actorCount;
    /**
     * The map's objects hold ids 0 to fixedObjectCount - 1. Spawned actors come after them.
     */
    public static int fixedObjectCount;
    /**
     * The draw list: actors with neither flag 16 nor 64, in order of posY.
     */
    public static Actor[] activeActors = new Actor[256];
    public static int activeCount;
    public static ObjectList bosses = new ObjectList();
    /**
     * Four per object id: the box of its script, relative to its position.
     */
    public static short[] objectBounds = new short[1024];
    public static Actor comboDisplay;
    public static Actor leadActor;
    public static Actor cameraTarget;
    public static Actor scriptCaller;
    /**
     * The actor whose update runs now, null outside the map's update of the actors.
     */
    private static Actor updating;

    // ---- sprites ----
    public static SpriteSet[] spriteCache = new SpriteSet[128];
    public static Image[] images = new Image[128];
    public static int[] spriteRefCounts = new int[128];
    public static int playerSprite = 36;

    // ---- map ----
    public static int currentMap;
    public static int targetMap;
    public static int targetEntry;
    public static int entryPoint;
    public static int spawnX = -1;
    public static int spawnY = -1;
    public static boolean spawnFacingLeft;
    public static boolean enteringNewMap;
    public static boolean returningToMap;
    public static boolean loadingSave;
    public static int mapWidth;
    private static int mapHeight;
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    public static boolean isometric;
    public static int goalX;
    public static int goalY;
    public static int markerX;
    public static int markerY;
    private static int columns;
    private static int rows;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileImage;
    /**
     * Layer 0 is the ground tile of each cell, layer 1 the collision layer, -1 on a blocked cell.
     */
    private static byte[][] layers;
    private static short[] entries;
    /**
     * Per map: script, step, op. The last step of each script is never run.
     */
    public static short[][][] scripts = new short[0][][];
    /**
     * The object id that owns each script.
     */
    public static short[] scriptIds = new short[0];
    public static short[] scriptVars = new short[128];
    public static String[] texts;
    public static String[] hints;

    // ---- camera ----
    private static int cameraX;
    private static int cameraY;
    private static int aimX;
    private static int aimY;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static boolean cameraLocked;

    // ---- player, stats, combat ----
    public static int strength;
    public static int vitality;
    public static int agility;
    /**
     * Chances per 1000 rolls, as are evasion and the two bonuses.
     */
    public static int critical;
    public static int evasion;
    public static int bonusCritical;
    public static int bonusEvasion;
    public static int attackPower;
    public static int experience;
    public static int nextLevelExp = 100;
    public static int statPoints;
    public static int skillPoints;
    public static int savedLevel = 1;
    public static int savedHp;
    public static int savedMp;
    public static int savedMaxHp;
    public static int savedMaxMp;
    public static int combo;
    public static int maxCombo;
    public static int comboTimer;
    public static int attackCount;
    public static int battleTimer;
    public static boolean inBattle;
    public static boolean gameOver;
    /**
     * Doubles the player's damage and halves what it takes. Nothing sets it.
     */
    public static boolean powerMode;
    /**
     * Kills by sprite type.
     */
    public static int[] killCounts = new int[128];
    public static int soundChannel = 0;
    public static int soundChannelAlt = 1;

    // ---- items and skills ----
    public static Item[] items = {new Item(0, "\u7a7a", 5, 0, new int[6]),
            new Item(1, "\u6728\u5251", 0, 100, new int[]{30, 0, 0, 0, 0, 0}),
            new Item(2, "\u94c1\u5251", 0, 400, new int[]{80, 0, 0, 0, 0, 0}),
            new Item(3, "\u94a2\u5251", 0, 1200, new int[]{160, 0, 0, 0, 10, 0}),
            new Item(4, "\u70c8\u7130\u5251", 0, 0, new int[]{260, 0, 0, 0, 20, 0}),
            new Item(5, "\u94c1\u7532", 1, 300, new int[]{0, 10, 80, 0, 0, 0}),
            new Item(6, "\u94a2\u7532", 1, 900, new int[]{0, 25, 200, 0, 0, 0}),
            new Item(7, "\u94c1\u76d4", 2, 250, new int[]{0, 6, 50, 0, 0, 0}),
            new Item(8, "\u94f6\u6212\u6307", 3, 500, new int[]{0, 0, 0, 0, 20, 20}),
            new Item(9, "\u91d1\u6212\u6307", 3, 1500, new int[]{0, 0, 0, 50, 40, 40}),
            new Item(10, "\u5e03\u8863", 1, 50, new int[]{0, 3, 30, 0, 0, 0}),
            new Item(11, "\u5e03\u5e3d", 2, 40, new int[]{0, 2, 20, 0, 0, 0}),
            new Item(12, "\u517d\u76ae", 5, 20, new int[6]), new Item(13, "\u517d\u7259", 6, 30, new int[6]),
            new Item(14, "\u9b54\u77f3", 7, 80, new int[6]),
            new Item(15, "\u94dc\u6212\u6307", 3, 60, new int[]{0, 0, 0, 0, 5, 5}),
            new Item(16, "\u76ae\u7532", 1, 150, new int[]{0, 6, 50, 0, 0, 0}),
            new Item(17, "\u76ae\u5e3d", 2, 120, new int[]{0, 4, 35, 0, 0, 0}),
            new Item(18, "\u77ed\u5200", 0, 60, new int[]{20, 0, 0, 0, 10, 0}),
            new Item(19, "\u957f\u67aa", 0, 700, new int[]{120, 0, 0, 0, 0, 0}),
            new Item(20, "\u7389\u6212\u6307", 3, 900, new int[]{0, 0, 0, 0, 30, 10}),
            new Item(21, "\u7fbd\u6bdb", 5, 10, new int[6]), new Item(22, "\u9aa8\u5934", 6, 15, new int[6]),
            new Item(23, "\u6c34\u6676", 7, 120, new int[6]), new Item(24, "\u94a5\u5319", 8, 0, new int[6]),
            new Item(25, "\u5730\u56fe", 8, 0, new int[6]),
            new Item(26, "\u5927\u8fd8\u4e39", 4, 200, new int[]{0, 0, 600, 0, 0, 0}),
            new Item(27, "\u7ea2\u836f\u6c34", 4, 30, new int[]{0, 0, 250, 0, 0, 0}),
            new Item(28, "\u84dd\u836f\u6c34", 4, 40, new int[]{0, 0, 0, 100, 0, 0}),
            new Item(29, "\u91d1\u5e01", 9, 0, new int[6])};
    /**
     * How many of each item id are held, at most 99. Worn pieces are not counted.
     */
    public static int[] itemCounts = new int[items.length];
    /**
     * How many of each item id lie in storage.
     */
    public static int[] stored = new int[items.length];
    public static int gold;
    /**
     * Worn pieces by slot: 0 weapon, 1 armour, 2 helmet, 3 ring.
     */
    public static Equipment[] equipment = new Equipment[4];
    /**
     * Slot 0 is the * key (item 27), slot 1 the # key (an item id, 0 for none).
     */
    public static short[] shortcuts = {27, 0};
    /**
     * The skills on keys 1, 3, 7, 9 and 0 start the player's states 17 to 21 for their mp.
     */
    public static boolean[] skillsLearned = new boolean[5];
    public static final String[] skillNames = {"\u98de\u5203", "\u65cb\u98ce\u65a9", "\u72c2\u51fb", "\u7a81\u8fdb",
            "\u62a4\u4f53"};
    public static final int[] skillCosts = {20, 30, 25, 35, 50};
    /**
     * Blocks attacks and hotkeys: set by beginCutscene, cleared by endScene and op 74.
     */
    public static boolean inputLocked;

    // ---- quests ----
    public static Quest[] quests = {new Quest(0, "\u6e05\u9664\u602a\u7269",
            "\u51fb\u8d25\u6751\u5b50\u9644\u8fd1\u6240\u6709\u7684\u602a\u7269,"
                    + "\u7136\u540e\u5411\u6751\u957f\u6c47\u62a5\u3002", 200, 150)};

    // ---- scenes ----
    public static boolean cutscene;
    private static boolean hudVisible = true;
    private static int fade;
    private static int fadeTarget;
    private static String bannerText;
    private static int bannerTimer;

    // ---- keys: bits 1 left, 2 right, 4 up, 8 down, 16 fire, 32 and 64 the soft keys, 128 to
    // 8192 the keys 1, 3, 7, 9, 0, * and # ----
    private static int keysHeld;
    /**
     * The keys down now, which clearKeys does not forget.
     */
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static int newPresses;
    private static int newReleases;

    public boolean paused;
    public Shop shop = new Shop();
    private Thread thread;
    private volatile boolean running;
    private int screen;
    private int nextScreen = -1;
    private boolean fadeBack;
    private int titleChoice;
    /**
     * 2 when the title offers continue, else 1.
     */
    private int titleOptions;
    /**
     * Bit n set: paid feature n is unlocked.
     */
    int unlocked;
    final Vector messages = new Vector();
    private int messageTimer;
    /**
     * The open dialogs; the last takes the keys.
     */
    final Vector dialogs = new Vector();

    public Game() {
        game = this;
        setFullScreenMode(true);
        texts = readStrings("/texts.bin");
        hints = readStrings("/hints.bin");
        comboDisplay = new Actor().spawnAt(-1, 3, 0);
        leadActor = new Actor().spawnAt(-1, 4, 0);
        byte[] record = readRecord("unlock");
        unlocked = record != null ? record[0] : 0;
        setScreen(4, 0, null);
    }

    public static Game instance() {
        return game;
    }

    public final void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The thread ends after its current update.
     */
    public final void stop() {
        running = false;
        thread = null;
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            long rest = 66 - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException ignored) {}
            }
        }
    }

    /**
     * One update: the keys, then the current screen. A pending screen waits until its fade is
     * black, and the world does not run meanwhile.
     */
    public final synchronized void update() {
        keysPressed = newPresses;
        keysReleased = newReleases;
        newPresses = 0;
        newReleases = 0;
        if (nextScreen != -1) {
            if (fade == fadeTarget) {
                enterScreen();
            }
        } else if (screen == 4) {
            updateTitle();
        } else if (screen == 10) {
            updateMap();
        } else if (screen == 21 && isKeyPressed(16)) {
            setScreen(4, 2, null);
        }
        if (fade < fadeTarget) {
            fade++;
        } else if (fade > fadeTarget) {
            fade--;
        }
        if (bannerTimer > 0) {
            bannerTimer--;
        }
        if (!messages.isEmpty() && ++messageTimer > 30) {
            messages.removeElementAt(0);
            messageTimer = 0;
        }
    }

    /**
     * Mode bit 2 fades through black; arg and the other mode bits have no behaviour.
     */
    public final void setScreen(int screen, int mode, Object arg) {
        nextScreen = screen;
        if ((mode & 2) != 0) {
            fadeBack = true;
            setFade(true, false);
        }
    }

    private void enterScreen() {
        screen = nextScreen;
        nextScreen = -1;
        titleChoice = 0;
        titleOptions = readRecord("save") != null ? 2 : 1;
        if (screen == 10) {
            Dialog menu = currentDialog();
            loadMap();
            if (menu != null && menu.kind == Dialog.MENU) {
                setMenuVisible(true, false);
            }
        }
        if (fadeBack) {
            fadeBack = false;
            setFade(false, false);
        }
    }

    /**
     * New game, and continue when a save exists.
     */
    private void updateTitle() {
        if (isKeyPressed(4) || isKeyPressed(8)) {
            titleChoice = (titleChoice + 1) % titleOptions;
        } else if (isKeyPressed(16) && titleChoice == 0) {
            newGame();
        } else if (isKeyPressed(16)) {
            restoreCheckpoint();
        }
    }

    /**
     * Stats to their base values, points, experience and gold to 0, then map 0. Actor's
     * initPlayer gives the starting items.
     */
    private void newGame() {
        strength = 5;
        vitality = 5;
        agility = 5;
        critical = 5;
        evasion = 5;
        statPoints = 0;
        skillPoints = 0;
        experience = 0;
        gold = 0;
        savedLevel = 1;
        scriptVars = new short[128];
        killCounts = new int[128];
        loadingSave = false;
        enteringNewMap = false;
        returningToMap = false;
        targetMap = 0;
        spawnX = -1;
        spawnY = -1;
        playerSprite = 36;
        endScene();
        setHudVisible(true);
        setScreen(10, 2, null);
    }

    private void updateMap() {
        if (gameOver) {
            if (isKeyPressed(16) && titleOptions == 2) {
                restoreCheckpoint();
            } else if (isKeyPressed(16)) {
                setScreen(4, 2, null);
            }
            return;
        }
        Dialog dialog = currentDialog();
        if (dialog != null) {
            dialog.update();
            return;
        }
        if (paused) {
            return;
        }
        if (isKeyPressed(32)) {
            setMenuVisible(true, false);
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actorsById[i];
            if (actor != null && !actor.hasFlag(64)) {
                updating = actor;
                actor.updateScript();
            }
        }
        updating = null;
        updateCamera();
        // Spawned actors that are done leave their slot, and the live ones above move down, their
        // id following, so that actorCount stays near the number alive. Map objects stay in theirs.
        int count = fixedObjectCount;
        for (int i = fixedObjectCount; i < actorCount; i++) {
            Actor actor = actorsById[i];
            actorsById[i] = null;
            if (actor != null && !actor.hasFlag(64)) {
                actor.id = (short) count;
                actorsById[count++] = actor;
            }
        }
        actorCount = count;
        comboDisplay.advanceAnimation();
        refreshDrawList();
    }

    // ---- keys ----

    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
                return 128;
            case KEY_NUM3:
                return 256;
            case KEY_NUM7:
                return 512;
            case KEY_NUM9:
                return 1024;
            case KEY_NUM0:
                return 2048;
            case KEY_STAR:
                return 4096;
            case KEY_POUND:
                return 8192;
            case KEY_NUM2:
                return 4;
            case KEY_NUM4:
                return 1;
            case KEY_NUM6:
                return 2;
            case KEY_NUM8:
                return 8;
            case KEY_NUM5:
                return 16;
            case -6:
                return 32;
            case -7:
                return 64;
            default:
                break;
        }
        try {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    return 1;
                case RIGHT:
                    return 2;
                case UP:
                    return 4;
                case DOWN:
                    return 8;
                case FIRE:
                    return 16;
                default:
                    return 0;
            }
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        int key = keyBit(keyCode);
        keysHeld |= key;
        keysDown |= key;
        newPresses |= key;
    }

    protected final synchronized void keyReleased(int keyCode) {
        int key = keyBit(keyCode);
        keysHeld &= ~key;
        keysDown &= ~key;
        newReleases |= key;
    }

    /**
     * A repeat of a key not down is a press: the emulator sends it for a key pressed again whose
     * release it missed while the game was hidden.
     */
    protected final synchronized void keyRepeated(int keyCode) {
        if ((keysDown & keyBit(keyCode)) == 0) {
            keyPressed(keyCode);
        }
    }

    /**
     * Held, or went down since the last update.
     */
    public static boolean isKeyDown(int key) {
        return ((keysHeld | keysPressed) & key) != 0;
    }

    public static boolean isKeyPressed(int key) {
        return (keysPressed & key) != 0;
    }

    public static boolean isKeyReleased(int key) {
        return (keysReleased & key) != 0;
    }

    /**
     * A tap of key, pressed and released in the next update, so that every actor sees it, the player
     * too.
     */
    public static void pressKey(int key) {
        newPresses |= key;
        newReleases |= key;
    }

    /**
     * Forgets all keys, releasing nothing.
     */
    public static void clearKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        newPresses = 0;
        newReleases = 0;
    }

    /**
     * Releases in the next update the arrows of held that are up now. A closing dialog passes those
     * held when it opened, so that the player stops when they were let go meanwhile.
     */
    static void releaseArrows(int held) {
        newReleases |= held & ~keysDown;
    }

    // ---- scene ----

    /**
     * A new actor in id actorCount, so that the newest spawn is the one op 38 names. It faces as
     * its owner does, is live and drawn, and gets initAnimState when init is set. Callers set the
     * position.
     */
    public static Actor spawn(int type, int action, boolean init, Actor owner) {
        int id = actorCount;
        Actor actor = new Actor().spawnAt(id, type, action);
        actor.owner = owner;
        if (owner != null) {
            actor.flags = actor.flags & ~1 | owner.flags & 1;
        }
        actorsById[id] = actor;
        actorCount = id + 1;
        actor.setFlag(84, false);
        if (init) {
            actor.initAnimState();
        }
        return actor;
    }

    public static void refreshDrawList() {
        activeCount = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actorsById[i];
            if (actor != null && (actor.flags & 80) == 0) {
                int at = activeCount++;
                while (at > 0 && activeActors[at - 1].posY > actor.posY) {
                    activeActors[at] = activeActors[at - 1];
                    at--;
                }
                activeActors[at] = actor;
            }
        }
    }

    /**
     * Clears all actors, the draw list, the bosses and the dialogs, the menu's pause with them. b
     * has no behaviour.
     */
    public static void resetScene(boolean b) {
        for (int i = 0; i < actorsById.length; i++) {
            actorsById[i] = null;
        }
        actorCount = 0;
        fixedObjectCount = 0;
        activeCount = 0;
        bosses.clear();
        cameraTarget = null;
        cameraLocked = false;
        Actor.speaker = null;
        game.dialogs.removeAllElements();
        game.paused = false;
    }

    // ---- sprites and resources ----

    /**
     * Loads sprite type once and its images into images by global id, counting per image the
     * loaded sprites that use it.
     */
    public static SpriteSet loadSprite(int type) {
        if (spriteCache[type] == null) {
            try {
                SpriteSet sprite = new SpriteSet(new DataInputStream(
                        Game.class.getResourceAsStream(new StringBuffer().append("/sprite").append(type)
                                .append(".bin").toString())));
                for (int i = 0; i < sprite.imageIds.length; i++) {
                    loadImage(sprite.imageIds[i]);
                    spriteRefCounts[sprite.imageIds[i]]++;
                }
                spriteCache[type] = sprite;
            } catch (Exception e) {
                throw new IllegalArgumentException(new StringBuffer().append("sprite ").append(type).toString());
            }
        }
        return spriteCache[type];
    }

    private static void loadImage(int id) throws Exception {
        if (images[id] == null) {
            images[id] = Image.createImage(new StringBuffer().append("/image").append(id).append(".png").toString());
        }
    }

    private static String[] readStrings(String name) {
        try {
            DataInputStream in = new DataInputStream(Game.class.getResourceAsStream(name));
            String[] strings = new String[in.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
            return strings;
        } catch (Exception e) {
            throw new IllegalArgumentException(name);
        }
    }

    // ---- map ----

    /**
     * Screen 10: loads returningToMap ? currentMap : targetMap, as the README lays it out. Each
     * object becomes a new Actor; then every object gets initAnimState, the player's running
     * initPlayer.
     */
    private void loadMap() {
        int mapId = returningToMap ? currentMap : targetMap;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
                    new StringBuffer().append("/map").append(mapId).append(".bin").toString()));
            resetScene(false);
            isometric = in.readByte() == 1;
            columns = in.readShort();
            rows = in.readShort();
            tileWidth = in.readShort();
            tileHeight = in.readShort();
            tileImage = in.readShort();
            loadImage(tileImage);
            boundLeft = in.readShort();
            boundTop = in.readShort();
            boundRight = in.readShort();
            boundBottom = in.readShort();
            goalX = in.readShort();
            goalY = in.readShort();
            mapWidth = isometric ? (columns + rows) * tileWidth / 2 : columns * tileWidth;
            mapHeight = isometric ? (columns + rows) * tileHeight / 2 : rows * tileHeight;
            layers = new byte[2][columns * rows];
            in.readFully(layers[0]);
            in.readFully(layers[1]);
            entries = new short[in.readByte() * 2];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = in.readShort();
            }
            int entry = enteringNewMap ? targetEntry : entryPoint;
            if (spawnX == -1 && (enteringNewMap || returningToMap) && entry >= 0 && entry * 2 < entries.length) {
                spawnX = entries[entry * 2];
                spawnY = entries[entry * 2 + 1];
            }
            fixedObjectCount = in.readShort();
            for (int i = 0; i < fixedObjectCount; i++) {
                actorsById[i] = new Actor();
                actorsById[i].readFromStream(in, (short) i);
            }
            actorCount = fixedObjectCount;
            scripts = new short[in.readShort()][][];
            scriptIds = new short[scripts.length];
            for (int i = 0; i < scripts.length; i++) {
                scriptIds[i] = in.readShort();
                scripts[i] = new short[in.readShort()][];
                for (int step = 0; step < scripts[i].length; step++) {
                    scripts[i][step] = new short[in.readUnsignedByte()];
                    for (int j = 0; j < scripts[i][step].length; j++) {
                        scripts[i][step][j] = in.readShort();
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(new StringBuffer().append("map ").append(mapId).toString());
        }
        for (int i = 0; i < fixedObjectCount; i++) {
            actorsById[i].initAnimState();
        }
        loadingSave = false;
        currentMap = mapId;
        gameOver = false;
        updatePlayerStats();
        refreshDrawList();
        setCameraX(Actor.player.posX, 0, 0, true);
        setCameraY(Actor.player.posY, 0, 0, true);
    }

    /**
     * The value of layer at world point (x, y), -1 outside the map. Layer 1 reads -1 on a
     * blocked cell. On an isometric map cell (c, r) is the diamond around
     * ((rows + c - r) * tileWidth / 2, (c + r + 1) * tileHeight / 2). b has no behaviour.
     */
    public static int tileAt(int x, int y, int layer, boolean iso, boolean b) {
        int column = x;
        int row = y;
        int size = tileWidth;
        if (iso) {
            int across = (x - rows * tileWidth / 2) * tileHeight;
            column = across + y * tileWidth;
            row = y * tileWidth - across;
            size = tileWidth * tileHeight;
        }
        if (column < 0 || row < 0) {
            return -1;
        }
        column /= size;
        row /= iso ? size : tileHeight;
        if (column >= columns || row >= rows) {
            return -1;
        }
        return layers[layer][row * columns + column];
    }

    /**
     * The isometric screen point of world point (x, y), in units of 4 px as Actor's body boxes
     * count, packed as (sx << 16) | (sy & 0xffff).
     */
    public static int toScreen(int x, int y) {
        return (x - y) / 4 << 16 | (x + y) / 8 & 0xffff;
    }

    /**
     * Writes the collision layer at cell row * columns + column: 0 opens it, -1 blocks it.
     */
    public static void setTile(int cell, int value) {
        layers[1][cell] = (byte) value;
    }

    // ---- camera ----

    public static int cameraX() {
        return cameraX;
    }

    public static int cameraY() {
        return cameraY;
    }

    public static int viewWidth() {
        return game.getWidth();
    }

    /**
     * Aims the view's centre at x, clamped to the map; instant jumps there, else updateCamera
     * moves there. a and b have no behaviour.
     */
    public static void setCameraX(int x, int a, int b, boolean instant) {
        aimX = Math.max(0, Math.min(x - viewWidth() / 2, mapWidth - viewWidth()));
        if (instant) {
            cameraX = aimX;
        }
    }

    public static void setCameraY(int y, int a, int b, boolean instant) {
        aimY = Math.max(0, Math.min(y - game.getHeight() / 2, mapHeight - game.getHeight()));
        if (instant) {
            cameraY = aimY;
        }
    }

    /**
     * Unless cameraLocked, aims at cameraTarget, or the player when that is null. Then moves a
     * quarter of the way to the aim.
     */
    public static void updateCamera() {
        Actor target = cameraTarget != null ? cameraTarget : Actor.player;
        if (!cameraLocked && target != null) {
            setCameraX(target.posX, 0, 0, false);
            setCameraY(target.posY, 0, 0, false);
        }
        cameraX += (aimX - cameraX) / 4 != 0 ? (aimX - cameraX) / 4 : aimX - cameraX;
        cameraY += (aimY - cameraY) / 4 != 0 ? (aimY - cameraY) / 4 : aimY - cameraY;
    }

    // ---- player and combat ----

    /**
     * From the level, the five stats and the worn pieces: max hp 300 + 30 a level + 30 a point of
     * vitality + armour, max mp 100 + 10 a level + worn mp, attack 200 + 20 a level + 40 a point
     * of strength + worn attack, and 2 critical and evasion a point of agility. Experience to
     * the next level is 50 * level * (level + 1). hp and mp stay within the new maxima.
     */
    public static void updatePlayerStats() {
        Actor player = Actor.player;
        int level = player.level;
        int[] worn = equipmentStats(equipment);
        attackPower = 200 + 20 * level + 40 * strength + worn[0];
        bonusCritical = 2 * agility;
        bonusEvasion = 2 * agility;
        nextLevelExp = 50 * level * (level + 1);
        player.maxHp = 300 + 30 * level + 30 * vitality + 10 * worn[1] + worn[2];
        player.maxMp = 100 + 10 * level + worn[3];
        player.attackPower = attackPower;
        player.hp = Math.min(player.hp, player.maxHp);
        player.mp = Math.min(player.mp, player.maxMp);
    }

    /**
     * Counts comboTimer up; about two seconds after the last hit the combo returns to 0.
     */
    public static void updateBattleState() {
        if (++comboTimer > 30) {
            combo = 0;
        }
    }

    /**
     * Inclusive on both ends.
     */
    public static int random(int low, int high) {
        return low + randomSource.nextInt(high - low + 1);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return MathUtil.distance(x2 - x1, y2 - y1);
    }

    /**
     * 14 fraction bits, so 16384 is 1.
     */
    public static int sin(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 16384);
    }

    public static int cos(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 16384);
    }

    /**
     * (x, y) turned by angle and scaled, packed as toScreen packs.
     */
    public static int rotateOffset(int angle, int x, int y, int scale) {
        int turnedX = (x * cos(angle) - y * sin(angle)) * scale >> 14;
        int turnedY = (x * sin(angle) + y * cos(angle)) * scale >> 14;
        return turnedX << 16 | turnedY & 0xffff;
    }

    /**
     * A short tone for id. Without a sound device the game goes on silent. channel has no
     * behaviour.
     */
    public static void playSound(int id, int channel) {
        try {
            Manager.playTone(60 + id, 80, 60);
        } catch (Throwable ignored) {}
    }

    /**
     * Draws each character of number as glyph chars.indexOf(c) of strip, glyph i lying at x = i
     * * w, spacing px apart, the whole anchored at (x, y). n has no behaviour.
     */
    public static void drawNumber(Graphics graphics, Image strip, String number, String chars, int x, int y, int w,
            int h, int anchor, int spacing, int n) {
        int width = number.length() * (w + spacing) - spacing;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < number.length(); i++) {
            int glyph = chars.indexOf(number.charAt(i));
            if (glyph >= 0) {
                graphics.drawRegion(strip, glyph * w, 0, w, h, Sprite.TRANS_NONE, x + i * (w + spacing), y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ---- items ----

    /**
     * The items of from whose id lies in low..high.
     */
    public static Item[] itemsInRange(Item[] from, int low, int high) {
        ObjectList found = new ObjectList();
        for (int i = 0; i < from.length; i++) {
            if (from[i].id >= low && from[i].id <= high) {
                found.add(from[i]);
            }
        }
        Item[] result = new Item[found.size];
        found.copyInto(result);
        return result;
    }

    /**
     * Adds nothing and returns false when the count would pass 99. With equip, a piece (kind 0
     * to 3) is worn at once and the piece it replaces goes back to the inventory.
     */
    public static boolean addItem(int id, int count, boolean equip) {
        if (itemCounts[id] + count > 99) {
            return false;
        }
        itemCounts[id] += count;
        if (equip && items[id].kind <= 3) {
            wear(items[id]);
        }
        return true;
    }

    /**
     * Wears one held piece in the slot of its kind; the piece it replaces goes back.
     */
    public static void wear(Item item) {
        itemCounts[item.id]--;
        Equipment replaced = equipment[item.kind];
        equipment[item.kind] = new Equipment(item);
        if (replaced != null) {
            itemCounts[replaced.item.id]++;
        }
        updatePlayerStats();
    }

    public static void removeItem(int id, int count) {
        itemCounts[id] = Math.max(0, itemCounts[id] - count);
    }

    /**
     * Only a held potion: one fewer, and the player gets its hp and mp.
     */
    public static void useItem(Item item) {
        if (item.kind == 4 && itemCounts[item.id] > 0) {
            itemCounts[item.id]--;
            Actor.player.addHp(item.stats[2]);
            Actor.player.addMp(item.stats[3]);
        }
    }

    /**
     * Keys 128, 256, 512, 1024 and 2048 start skill 0 to 4 when it is learned and the player has
     * its mp; else nothing.
     */
    public static void useShortcut(int key) {
        for (int i = 0; i < 5; i++) {
            if (key == 128 << i && skillsLearned[i] && Actor.player.mp >= skillCosts[i]) {
                Actor.player.mp -= skillCosts[i];
                Actor.player.setAction((byte) (17 + i));
            }
        }
    }

    public static void initInventory() {
        itemCounts = new int[items.length];
        stored = new int[items.length];
        equipment = new Equipment[4];
        shortcuts = new short[]{27, 0};
    }

    public static void initSkills() {
        skillsLearned = new boolean[5];
    }

    public static void addGold(int amount) {
        gold += amount;
    }

    /**
     * The six stats of the worn pieces summed: attack, defence, hp, mp, critical, evasion. Each
     * forge level adds a tenth of the piece's own.
     */
    public static int[] equipmentStats(Equipment[] slots) {
        int[] sum = new int[6];
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                for (int j = 0; j < 6; j++) {
                    sum[j] += slots[i].item.stats[j] * (10 + slots[i].level) / 10;
                }
            }
        }
        return sum;
    }

    /**
     * 100 gold for the first level, 100 more for each after.
     */
    static int forgePrice(Equipment piece) {
        return 100 * (piece.level + 1);
    }

    public static Equipment currentWeapon() {
        return equipment[0];
    }

    /**
     * One more of item, worn when it is a piece.
     */
    public static void giveItem(Item item) {
        addItem(item.id, 1, item.kind <= 3);
    }

    /**
     * The piece goes back into the inventory and its slot is empty.
     */
    public static void unequip(Equipment piece) {
        if (piece != null) {
            equipment[piece.item.kind] = null;
            itemCounts[piece.item.id]++;
            updatePlayerStats();
        }
    }

    // ---- quests ----

    /**
     * Every quest back to not accepted.
     */
    public static void initQuests() {
        for (int i = 0; i < quests.length; i++) {
            quests[i].accepted = false;
            quests[i].completed = false;
            quests[i].rewarded = false;
            quests[i].tracked = false;
        }
    }

    public static void acceptQuest(Quest quest) {
        quest.accepted = true;
        quest.tracked = true;
    }

    /**
     * Gives its gold and experience; Actor's updatePlayer levels up from the experience.
     */
    public static void completeQuest(Quest quest) {
        addGold(quest.rewardGold);
        experience += quest.rewardExp;
        quest.tracked = false;
    }

    /**
     * quests[id] when accepted and not completed, else null.
     */
    public static Quest findQuest(int id) {
        Quest quest = quests[id];
        return quest.accepted && !quest.completed ? quest : null;
    }

    /**
     * The tracked quest that is accepted and not completed, else null.
     */
    public static Quest currentQuest() {
        for (int i = 0; i < quests.length; i++) {
            if (quests[i].tracked && findQuest(i) != null) {
                return quests[i];
            }
        }
        return null;
    }

    // ---- scenes, dialogs, trade, saving ----

    /**
     * Bars on, attacks and hotkeys locked, keys forgotten, the player standing.
     */
    public static void beginCutscene() {
        cutscene = true;
        inputLocked = true;
        clearKeys();
        Actor.player.setAction((byte) 0);
    }

    /**
     * Ends a cutscene and frees the camera onto the player. Op 45 does not advance by itself, so the
     * script that ran it goes on here with its next step.
     */
    public static void endScene() {
        cutscene = false;
        inputLocked = false;
        cameraLocked = false;
        cameraTarget = Actor.player;
        if (updating != null && scripts[updating.scriptIndex][updating.scriptStep][0] == 45) {
            updating.advanceScript();
        }
    }

    /**
     * The view goes to black, or comes back, over eight updates unless instant.
     */
    public static void setFade(boolean dark, boolean instant) {
        fadeTarget = dark ? 8 : 0;
        if (instant) {
            fade = fadeTarget;
        }
    }

    public static void setHudVisible(boolean visible) {
        hudVisible = visible;
    }

    /**
     * A line at the top for millis, no dialog.
     */
    public static void showBanner(int millis, String text) {
        bannerText = text;
        bannerTimer = millis / 66;
    }

    /**
     * Starts the script of the actor with that id from its first step, as walking into its box
     * does: only when it is not running.
     */
    public static void triggerEvent(int id) {
        Actor actor = actorsById[id];
        if (actor != null && actor.scriptIndex >= 0 && !actor.scriptRunning) {
            actor.scriptRunning = true;
            actor.scriptStep = 0;
            actor.scriptWaiting = false;
        }
    }

    /**
     * Writes the one save record: the map, the player's place, facing, level, hp and mp, the
     * stats, points, skills, gold, inventory, worn pieces, storage, shortcuts, quests, script
     * variables and kills.
     */
    public static void autoSave() {
        Actor player = Actor.player;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            int[] values = {currentMap, player.posX, player.posY, player.flags & 1, player.level, player.hp, player.mp,
                    player.maxHp, player.maxMp, experience, strength, vitality, agility, critical, evasion, statPoints,
                    skillPoints, gold, shortcuts[0], shortcuts[1]};
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            for (int i = 0; i < skillsLearned.length; i++) {
                out.writeBoolean(skillsLearned[i]);
            }
            for (int id = 0; id < items.length; id++) {
                out.writeByte(itemCounts[id]);
                out.writeByte(stored[id]);
            }
            for (int slot = 0; slot < equipment.length; slot++) {
                out.writeByte(equipment[slot] != null ? equipment[slot].item.id : -1);
                out.writeByte(equipment[slot] != null ? equipment[slot].level : 0);
            }
            for (int i = 0; i < quests.length; i++) {
                out.writeBoolean(quests[i].accepted);
                out.writeBoolean(quests[i].completed);
                out.writeBoolean(quests[i].rewarded);
                out.writeBoolean(quests[i].tracked);
            }
            for (int i = 0; i < scriptVars.length; i++) {
                out.writeShort(scriptVars[i]);
            }
            for (int i = 0; i < killCounts.length; i++) {
                out.writeInt(killCounts[i]);
            }
        } catch (Exception e) {
            return;
        }
        writeRecord("save", bytes.toByteArray());
        game.titleOptions = 2;
    }

    /**
     * Reads the save into the same fields, the player's into savedLevel to savedMaxMp, and loads
     * the saved map with the player at the saved place. Without a save it does nothing.
     */
    public static void restoreCheckpoint() {
        byte[] record = readRecord("save");
        if (record == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        try {
            targetMap = in.readInt();
            spawnX = in.readInt();
            spawnY = in.readInt();
            spawnFacingLeft = in.readInt() == 1;
            savedLevel = in.readInt();
            savedHp = in.readInt();
            savedMp = in.readInt();
            savedMaxHp = in.readInt();
            savedMaxMp = in.readInt();
            experience = in.readInt();
            strength = in.readInt();
            vitality = in.readInt();
            agility = in.readInt();
            critical = in.readInt();
            evasion = in.readInt();
            statPoints = in.readInt();
            skillPoints = in.readInt();
            gold = in.readInt();
            shortcuts = new short[]{(short) in.readInt(), (short) in.readInt()};
            for (int i = 0; i < skillsLearned.length; i++) {
                skillsLearned[i] = in.readBoolean();
            }
            for (int id = 0; id < items.length; id++) {
                itemCounts[id] = in.readByte();
                stored[id] = in.readByte();
            }
            for (int slot = 0; slot < equipment.length; slot++) {
                int id = in.readByte();
                equipment[slot] = id >= 0 ? new Equipment(items[id]) : null;
                int level = in.readByte();
                if (id >= 0) {
                    equipment[slot].level = level;
                }
            }
            for (int i = 0; i < quests.length; i++) {
                quests[i].accepted = in.readBoolean();
                quests[i].completed = in.readBoolean();
                quests[i].rewarded = in.readBoolean();
                quests[i].tracked = in.readBoolean();
            }
            for (int i = 0; i < scriptVars.length; i++) {
                scriptVars[i] = in.readShort();
            }
            for (int i = 0; i < killCounts.length; i++) {
                killCounts[i] = in.readInt();
            }
        } catch (Exception e) {
            return;
        }
        loadingSave = true;
        enteringNewMap = false;
        returningToMap = false;
        endScene();
        setHudVisible(true);
        game.setScreen(10, 2, null);
    }

    private static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] record) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openShop(Actor caller) {
        game.shop.open(0, caller);
    }

    public static void openForge(Actor caller) {
        game.open(new Dialog(Dialog.FORGE, "\u953b\u9020", caller));
    }

    /**
     * The name (when not null) over the text, paged by fire. While Actor.speaker is set the
     * talk shows leadActor as the portrait. a and b have no behaviour.
     */
    public static void showTalk(Game g, String name, String text, int a, boolean b, Actor caller, Object parent) {
        Dialog dialog = new Dialog(Dialog.CHOICE, name, caller);
        dialog.lines = wrap(text, g.getWidth() - 12);
        if (Actor.speaker != null) {
            dialog.portrait = leadActor;
        }
        g.open(dialog);
    }

    /**
     * Style 0 asks yes (1) or no (0) into scriptVars[var], none when var is -1; style 1 only
     * says OK. b has no behaviour.
     */
    public static void showPrompt(Game g, String title, String text, int var, int style, boolean b, Actor caller,
            Object parent) {
        showChoices(g, style == 0 ? new String[]{"\u662f", "\u5426"} : new String[]{"\u786e\u5b9a"}, var, caller);
        Dialog dialog = g.currentDialog();
        dialog.title = title;
        dialog.lines = wrap(text, g.getWidth() - 12);
        dialog.values = new int[]{1, 0};
    }

    /**
     * The chosen index goes into scriptVars[var].
     */
    public static void showChoices(Game g, String[] labels, int var, Actor caller) {
        showMenu(g, var, caller, null, 0, null, labels, false);
    }

    /**
     * A titled list; null options are holes that keep their slot numbers, and the chosen slot
     * goes into scriptVars[var]. b has no behaviour.
     */
    public static void showMenu(Game g, int var, Actor caller, Object parent, int selected, String title,
            String[] options, boolean b) {
        Dialog dialog = new Dialog(Dialog.CHOICE, title, caller);
        dialog.var = var;
        dialog.setOptions(options, selected);
        g.open(dialog);
    }

    /**
     * The lines, each wrapped as a talk wraps its text, beside the portrait actor's frame (when not
     * null), paged by fire. a and b have no behaviour.
     */
    public static void showPortrait(Game g, String[] lines, Actor portrait, int a, boolean b, Actor caller,
            Object parent) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(i > 0 ? "\n" : "").append(lines[i]);
        }
        showTalk(g, null, text.toString(), 0, false, caller, null);
        g.currentDialog().portrait = portrait;
    }

    /**
     * A centred box with OK. a and b have no behaviour.
     */
    public static void showNotice(Game g, String text, int a, int b, Actor caller, Object parent) {
        showPrompt(g, null, text, -1, 1, false, caller, null);
    }

    /**
     * The title, the quest's name and text. Mode 2 only says OK; mode 1 adds text and the
     * options, the chosen slot going into scriptVars[var]. n has no behaviour.
     */
    public static void showQuest(Game g, String title, Quest quest, int mode, int var, String text, String[] options,
            int n, Actor caller, Object parent) {
        if (mode == 1) {
            showMenu(g, var, caller, null, 0, title, options, false);
        } else {
            showPrompt(g, title, "", -1, 1, false, caller, null);
        }
        StringBuffer lines = new StringBuffer().append(quest.name).append('\n').append(quest.text);
        if (mode == 1) {
            lines.append('\n').append(text);
        }
        g.currentDialog().lines = wrap(lines.toString(), g.getWidth() - 12);
    }

    /**
     * title has no behaviour.
     */
    public static void showStatus(Game g, Object caller, String title) {
        g.open(new Dialog(Dialog.STATUS, null, caller instanceof Actor ? (Actor) caller : null));
    }

    /**
     * The shop's screen on goods (null for every item with a price): buying, or selling held
     * ones for half. n has no behaviour.
     */
    public static void showTrade(Game g, boolean buying, int n, short[] goods, Actor caller, Object parent) {
        Dialog dialog = new Dialog(Dialog.TRADE, buying ? "\u8d2d\u4e70" : "\u51fa\u552e", caller);
        dialog.buying = buying;
        dialog.goods = goods;
        g.open(dialog);
    }

    /**
     * Held and stored items; fire moves one of the chosen across.
     */
    public static void showStorage(Game g, Actor caller, Object parent) {
        g.open(new Dialog(Dialog.STORAGE, "\u4ed3\u5e93", caller));
    }

    public final Dialog currentDialog() {
        return dialogs.isEmpty() ? null : (Dialog) dialogs.lastElement();
    }

    /**
     * A scripted press made before it opened does not reach it.
     */
    final void open(Dialog dialog) {
        dialog.refresh();
        dialog.heldArrows = keysDown & 15;
        dialogs.addElement(dialog);
        newPresses = 0;
    }

    /**
     * Splits text into lines no wider than width, and at each newline.
     */
    static String[] wrap(String text, int width) {
        ObjectList lines = new ObjectList();
        int start = 0;
        for (int end = 1; end <= text.length(); end++) {
            if (text.charAt(end - 1) == '\n') {
                lines.add(text.substring(start, end - 1));
                start = end;
            } else if (end < text.length() && font.substringWidth(text, start, end + 1 - start) > width) {
                lines.add(text.substring(start, end));
                start = end;
            }
        }
        lines.add(text.substring(start));
        String[] result = new String[lines.size];
        lines.copyInto(result);
        return result;
    }

    /**
     * A line at the bottom for two seconds; several queue. a and b have no behaviour.
     */
    public final void showMessage(String text, boolean a, boolean b) {
        messages.addElement(text);
    }

    /**
     * Whether paid feature has been bought (op 73 waits on feature 1; feature 4 multiplies the
     * experience of stronger enemies).
     */
    public final boolean isUnlocked(int feature) {
        return (unlocked >> feature & 1) != 0;
    }

    /**
     * Offers the purchase in a yes or no prompt; yes asks the billing service to charge.
     */
    public final void unlock(int feature) {
        String offer = "\u5f00\u542f\u6b64\u529f\u80fd\u9700\u8981\u4ed8\u8d39,\u662f\u5426\u8d2d\u4e70?";
        showPrompt(this, "\u8d2d\u4e70", offer, -1, 0, false, null, null);
        currentDialog().kind = Dialog.UNLOCK;
        currentDialog().var = feature;
    }

    /**
     * Paid, the feature is unlocked and kept in its own record, and scriptCaller goes on;
     * unpaid, the purchase failed and the caller keeps waiting.
     */
    final void purchase(int feature) {
        if (!Billing.charge(feature)) {
            showMessage("\u8d2d\u4e70\u5931\u8d25", false, true);
            return;
        }
        unlocked |= 1 << feature;
        writeRecord("unlock", new byte[]{(byte) unlocked});
        if (scriptCaller != null) {
            scriptCaller.endScript();
        }
    }

    /**
     * The MIDlet's pause. On the map in play, or the map that a fade leads to, the in-game menu
     * opens, unless a dialog is open; the map's load keeps it. A key let go while the game is
     * hidden may never reach it, so the keys down now count as let go, and the dialog releases the
     * arrows when it closes unless they are pressed again.
     */
    final synchronized void pause() {
        if (currentDialog() == null && (nextScreen == 10 || nextScreen == -1 && screen == 10 && !gameOver)) {
            setMenuVisible(true, false);
        }
        keysHeld = 0;
        keysDown = 0;
        paused = true;
    }

    /**
     * Opens the in-game menu, pausing the world, or closes it. b has no behaviour.
     */
    public final void setMenuVisible(boolean visible, boolean b) {
        Dialog dialog = currentDialog();
        if (visible) {
            paused = true;
            open(new Dialog(Dialog.MENU, null, null));
        } else if (dialog != null && dialog.kind == Dialog.MENU) {
            dialog.close();
        }
    }

    // ---- painting ----

    protected final synchronized void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        if (screen == 10 && layers != null) {
            paintMap(graphics, width, height);
        } else if (screen == 4) {
            graphics.setColor(0xffffff);
            graphics.drawString("\u5192\u9669", width / 2, height / 3, Graphics.HCENTER | Graphics.TOP);
            String[] options = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed"};
            for (int i = 0; i < titleOptions; i++) {
                String option = new StringBuffer().append(i == titleChoice ? "> " : "  ").append(options[i]).toString();
                graphics.drawString(option, width / 2, height / 2 + i * 20, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (screen == 21) {
            graphics.setColor(0xffffff);
            graphics.drawString("\u5168\u5267\u7ec8", width / 2, height / 3, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u611f\u8c22\u6e38\u73a9", width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
        }
        // The fade blacks out one more line in every eight per step.
        graphics.setColor(0);
        for (int y = 0; y < height && fade > 0; y += 8) {
            graphics.fillRect(0, y, width, fade);
        }
        if (!messages.isEmpty()) {
            box(graphics, 0, height - 20, width, 20);
            graphics.drawString((String) messages.firstElement(), width / 2, height - 18,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * A dark box with a light border, leaving the colour white for text.
     */
    static void box(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0x182038);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xc0c8e0);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(0xffffff);
    }

    private void paintMap(Graphics graphics, int width, int height) {
        Image strip = images[tileImage];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int x = column * tileWidth;
                int y = row * tileHeight;
                if (isometric) {
                    x = (rows + column - row - 1) * tileWidth / 2;
                    y = (column + row) * tileHeight / 2;
                }
                x += screenOffsetX - cameraX;
                y += screenOffsetY - cameraY;
                if (x > -tileWidth && y > -tileHeight && x < width && y < height) {
                    graphics.drawRegion(strip, layers[0][row * columns + column] * tileWidth, 0, tileWidth, tileHeight,
                            Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int i = 0; i < activeCount; i++) {
            activeActors[i].paint(graphics);
        }
        Actor player = Actor.player;
        if (cutscene) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height / 8);
            graphics.fillRect(0, height - height / 8, width, height / 8);
        } else if (hudVisible && player != null) {
            bar(graphics, 4, 4, 80, player.hp, player.maxHp, 0xe03030);
            bar(graphics, 4, 12, 80, player.mp, player.maxMp, 0x3060e0);
            graphics.setColor(0xffffff);
            graphics.drawString(new StringBuffer().append("Lv").append(player.level).toString(), 90, 2,
                    Graphics.LEFT | Graphics.TOP);
            if (combo > 0) {
                comboDisplay.drawAt(graphics, width - 84, 24, false, false);
                drawNumber(graphics, images[comboDisplay.imageIds[1]], String.valueOf(combo), "0123456789", width - 4,
                        25, 8, 12, Graphics.RIGHT | Graphics.TOP, 1, 0);
            }
            // The boss hit last shows its hp while it lives.
            for (int i = 0; i < bosses.size; i++) {
                Actor boss = (Actor) bosses.get(i);
                if (boss.bossFocus && boss.hp > 0) {
                    bar(graphics, 4, height - 30, width - 8, boss.hp, boss.maxHp, 0xc040c0);
                }
            }
        }
        if (gameOver) {
            box(graphics, 0, height / 2 - 10, width, 20);
            graphics.drawString("\u6e38\u620f\u7ed3\u675f", width / 2, height / 2 - 8, Graphics.HCENTER | Graphics.TOP);
        }
        if (Actor.speaker != null) {
            int x = Actor.speaker.posX - cameraX + screenOffsetX;
            int y = Actor.speaker.groundY - cameraY + screenOffsetY - 70;
            graphics.setColor(0xffe040);
            graphics.fillTriangle(x - 6, y, x + 6, y, x, y + 8);
        }
        if (bannerTimer > 0) {
            box(graphics, 0, 22, width, 20);
            graphics.drawString(bannerText, width / 2, 24, Graphics.HCENTER | Graphics.TOP);
        }
        for (int i = 0; i < dialogs.size(); i++) {
            ((Dialog) dialogs.elementAt(i)).paint(graphics, width, height);
        }
    }

    private static void bar(Graphics graphics, int x, int y, int width, int value, int max, int color) {
        graphics.setColor(0x202020);
        graphics.fillRect(x, y, width, 6);
        graphics.setColor(color);
        graphics.fillRect(x, y, width * Math.max(0, value) / Math.max(1, max), 6);
    }
}
