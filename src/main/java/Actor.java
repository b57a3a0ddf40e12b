/*
 * Implements one game object that plays many roles, chosen by spriteType: the player, enemies and
 * bosses, projectiles, hit sparks, damage numbers, loot, and script-driven figures. Each update,
 * updateScript counts down hitCooldown, steps any scripted walk, advances the animation, runs
 * script opcodes, commits the state queued by setAction, then runs a per-type routine that usually
 * ends in moveAndCollide. States are rows of five bytes in animTable, indexed by animState. Each
 * row maps to a sprite action whose speeds come from the sprite's actionData. A victim finds its
 * own hits in checkHits and resolves them through applyHit.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * posX and posY place the actor on the floor plane, with posY as depth. groundY is the drawn
     * height: it equals posY while standing and is smaller in the air, because velZ is added to it
     * and landing snaps it back to posY. paint and the attack and hurt boxes use groundY.
     */
    public int posX;
    public int groundY;
    public int posY;
    /**
     * While positive, updateScript only decrements it and returns, so the actor is frozen with its
     * animation stopped. updateEnemy sets it on a victim and on the actor that struck it.
     */
    public int hitCooldown = 0;
    /**
     * Freeze length this actor gives to what it hits; updateEnemy copies it into the victim's
     * hitCooldown. Attack states set it at tick 0 of a swing.
     */
    public int hitFreeze = 0;
    public SpriteSet sprData;
    /**
     * Frame drawn instead of the animated one when not -1. setAnimFrame puts it back to -1 on
     * every new action.
     */
    private byte frameOverride = -1;
    /**
     * Animation cursor handed to sprData.advance. Entry 0 is the sprite frame drawn and used for
     * boxes, entry 1 is the current sprite action, entry 2 is the frame position inside that
     * action, and entry 3 is zeroed together with entry 2 when an action starts.
     */
    private int[] animParams = new int[4];
    /**
     * When true, nothing is drawn and boxCollides reports no overlap.
     */
    private boolean hidden;
    public boolean frameDone;
    public short[] imageIds;
    /**
     * Set by script opcode 78 to the actor named as the one talking.
     */
    public static Actor speaker;
    /**
     * When true, inRange and boxCollides always return false, so the actor neither starts scripts
     * by its trigger box nor takes part in box overlaps.
     */
    private boolean ignoreBounds;
    private boolean animLoop = true;
    /**
     * Set on the striking actor when checkHits registers its hit. updateEnemy clears it once that
     * actor's current animation has finished.
     */
    public boolean pendingHit;
    /**
     * Set on the victim by checkHits and consumed by updatePlayer or updateEnemy, which apply
     * damage and clear it again. Damage numbers reuse it to mark a critical hit for paint.
     */
    public boolean targeted;
    /**
     * Raised by updateEnemy when a defeated enemy is knocked into the air and lowered by a launch
     * while it is already down. States 7, 15 and 16 wrap it back to zero once it reaches 8, and
     * the player's state 7 zeroes it.
     */
    public byte bumpCount;
    /**
     * Only one boss in Game.bosses has this set at a time. checkHits clears it on all of them and
     * sets it on the boss just hit.
     */
    public boolean bossFocus;
    public boolean skipFrameAdvance;
    /**
     * Scripted walk started by opcode 40. moving stays on until targetX and targetY are reached;
     * moveSpeed divides the distance and moveAction is the sprite action shown. moveNotifyId names
     * the actor whose script waits for arrival, or is -1. targetX and targetY are also the landing
     * point of the enemy leap in state 21.
     */
    public boolean moving;
    private short moveNotifyId = -1;
    private byte moveAction;
    public byte moveSpeed;
    private short targetX;
    private short targetY;
    /**
     * The actor driven by the keys. initPlayer reassigns it only after copying stats from the
     * previous player actor.
     */
    public static Actor player;
    /**
     * Actors this one has already hit during its current action, which checkHits will not hit
     * again. applyNextAction empties it on each new action, and many attack states clear it every
     * few ticks so one long move can hit the same target repeatedly.
     */
    public ObjectList hitList = new ObjectList();
    /**
     * Actor that spawned this one. Body collisions ignore the owner, and the player ignores hits
     * from actors it owns. For damage numbers and hit sparks the owner is the victim.
     */
    public Actor owner;
    /**
     * Actor whose hit checkHits recorded this update. The reaction code reads it and then clears
     * it together with targeted.
     */
    public Actor attacker;
    /**
     * Set by script opcode 32. A dead actor skips AI steering, takes no damage and gives no loot
     * or experience when state 8 ends, though damage numbers still appear.
     */
    public boolean dead = false;
    /**
     * Direction bits combined in dir. XOR with 0xf turns a direction into its opposite on both
     * axes, and XOR with one pair reverses a single axis.
     */
    public static byte dirUp = 1;
    public static byte dirDown = 2;
    public static byte dirLeft = 4;
    public static byte dirRight = 8;
    public int spriteType;
    /**
     * Bits read through hasFlag. In this code bit 1 means facing left, because x speeds are
     * negated while it is set. Bit 4 is set when hp runs out, bit 8 stops scripts and behaviour
     * after the animation step, bit 64 stops updateScript entirely, and bit 0x100 marks a boss.
     * paint hides the actor while bit 16 or 64 is set, and the start value 68 sets bits 4 and 64.
     */
    public int flags = 68;
    /**
     * While positive, checkHits ignores every hit on this actor. The player gets 10 when getting
     * up, and updatePlayer counts it down once per update.
     */
    public byte stunTimer;
    /**
     * Spawn point used by enemy steering. While the player is within 220 by 320 of it the enemy
     * engages; otherwise it walks back here in mode 5. Script opcode 40 moves the home to the walk
     * target.
     */
    public short homeX;
    public short homeY;
    public short homeGround;
    public short id;
    public int dir;
    /**
     * Stays 1 unless readFromStream reads a value other than 10.
     */
    public byte scale = 1;
    /**
     * Counter with two uses: the remaining walk updates for enemy wandering in mode 6, and for
     * scripted walks a marker that the walk action has already been set.
     */
    public short subTimer;
    /**
     * Updates since the current state began. applyNextAction resets it to 0 before the type
     * routine runs, and updateScript adds 1 afterwards, so state code sees tick 0 on its first
     * update.
     */
    public short tick;
    /**
     * The player's next combo state, 9 to 14. The attack key queues it, each finished swing moves
     * it on, and it wraps from 14 back to 9.
     */
    public byte comboStep;
    /**
     * Shorts supplied by the map. A positive first entry overrides the level chosen in
     * initAnimState.
     */
    private short[] extraParams;
    /**
     * Scratch arrays rewritten by their getters, so a returned box is valid only until that getter
     * runs again on the same actor. hitOffset holds the body box offsets and triggerOffset the
     * script trigger box offsets.
     */
    private short[] frameAttackBox = new short[4];
    private short[] frameHurtBox = new short[4];
    public short[] hitOffset = new short[4];
    public short[] hitBox = new short[4];
    public short[] triggerOffset = new short[4];
    public short[] triggerBox = new short[4];
    /**
     * velX and velY move posX and posY in moveAndCollide. velZ is added to groundY and gravity to
     * velZ, so a negative velZ rises and gravity pulls it back down. pushX is added into velX each
     * update until cleared, while pushY enters only the next-position test.
     */
    public short velX;
    public short velY;
    public short velZ;
    public short pushX;
    public short gravity;
    public short pushY;
    /**
     * Five bytes per state. Byte 0 is the sprite action, and -1 makes the state unavailable. Byte
     * 1 is the hit type read by victims. A 1 in byte 2 lets hits land at any depth and widens the
     * AI's vertical reach. Byte 3 is the AI reach in tens. Byte 4 is 1 to loop, or a sound cue
     * when it is above 15.
     */
    public byte[] animTable;
    /**
     * animState is the current row of animTable; prevState is the one before the last committed
     * change.
     */
    public byte animState;
    public byte prevState;
    /**
     * Per-frame x speeds for combo steps 9 to 14, indexed by comboStep - 9.
     */
    public static final byte[][] comboSpeeds = {{0, 0, 0, 0, 0, 0}, {0, 2, 2, 1, 0, 0}, {1, 2, 1, 0, 0, 0},
            {0, 3, 2, 0, 0, 0}, {0, 2, 2, 0, 0, 0}, {0, 0, 0, 5, 5, 3}};
    /**
     * Player value. State 21 holds it at 500, then updatePlayer counts it down by one per update.
     * While it is positive the combo swings clear hitList mid-swing for extra hits, and the type
     * 72 follower stays alive.
     */
    public short attackCooldown = 0;
    /**
     * These values are copied into entries 6 and 7 of the stat rows when the class loads, so later
     * changes to these statics do not reach the rows.
     */
    public static short rangeNear = 100;
    public static short rangeFar = 300;
    public static short rangeMid = 200;
    public static short rangeMidFar = 400;
    public static short rangeMid2 = 400;
    public static short rangeFar2 = 700;
    public static short rangeNear2 = 700;
    public static short rangeMax = 1100;
    /**
     * Per-type drop rows chosen by initAnimState. rollDrop returns entry 0 to 4 by the rolled tier
     * as an item id, and entries 6 and 7 plus the enemy level bound the gold amount of kind 9
     * items.
     */
    public static final short[] statRowA = {29, 29, 29, 29, 1, 40, rangeNear, rangeFar};
    public static final short[] statRowB = {29, 29, 29, 29, 1, 40, rangeMid, rangeMidFar};
    public static final short[] statRowC = {29, 29, 29, 29, 1, 40, rangeNear, rangeFar};
    public static final short[] statRowD = {29, 29, 29, 29, 1, 40, rangeNear, rangeFar};
    public static final short[] statRowE = {29, 29, 29, 29, 1, 40, rangeMid, rangeMidFar};
    public static final short[] statRowF = {29, 29, 29, 29, 1, 40, rangeMid, rangeMidFar};
    public static final short[] statRowG = {29, 29, 29, 29, 1, 40, rangeMid, rangeMidFar};
    public static final short[] statRowH = {29, 29, 29, 29, 1, 40, rangeMid, rangeMidFar};
    public static final short[] statRowI = {29, 29, 29, 29, 1, 40, 10, 100};
    /**
     * Shared state tables in the animTable layout, one row of five bytes per state. Several sprite
     * types point at the same array, so a write into one, as the player's state 18 does to tableE,
     * is seen by every actor using it.
     */
    public static byte[] tableA;
    public static final byte[] tableB;
    public static final byte[] tableC;
    public static final byte[] tableD;
    public static byte[] tableE;
    /**
     * Starts equal to animState, which is still 0 here. applyNextAction sets it to -1 once a
     * queued state is committed.
     */
    public byte nextAction = animState;
    public boolean nextActionRestart;
    /**
     * Attack state the enemy AI intends to use. It is -1 until chooseRandomAction first runs, and
     * returnHome does nothing while it is -1.
     */
    public byte plannedAttack = -1;
    /**
     * Enemy AI mode switched on in updateSteering. Mode 0 watches for the player, 1 waits before
     * choosing, 2 chooses a move, 3 waits for an attack to end, 5 walks home and 6 wanders. Mode 4
     * only resets when idle.
     */
    public byte actionMode;
    public int level = 1;
    public int hp = 0;
    public int maxHp = 1;
    public int mp = 0;
    public int maxMp = 1;
    public int attackPower = 0;
    /**
     * scriptIndex is a row of Game.scripts, or -1 for none, and scriptStep is the op within it.
     * scriptWaiting blocks runScriptOp until endScript or advanceScript clears it. scriptStack
     * holds index and step pairs for returning from called scripts.
     */
    public int scriptIndex = -1;
    public int scriptStep = -1;
    public boolean scriptRunning = false;
    public boolean scriptWaiting;
    public Stack scriptStack = new Stack<>();
    /**
     * Counter for the wait in script opcode 0.
     */
    public short loopCount;
    /**
     * True while the player stays in the trigger box after starting this actor's script, so the
     * script starts once per entry.
     */
    public boolean wasNear;
    /**
     * When true, struck actors are not added to hitList, so the same target can be hit on every
     * update of an action.
     */
    public boolean multiHit = false;
    /**
     * While true, this actor's hits land whatever the depth difference. Several player and enemy
     * moves set it for their length and clear it when they end.
     */
    public boolean aggressive = false;
    /**
     * One of the statRow arrays, or null for actors that never drop anything.
     */
    public short[] statRow;
    /**
     * Weight of each drop tier, expanded by rollDrop into the 100 slots of dropTiers.
     */
    public static final byte[] dropWeights;
    public static byte[] dropTiers;

    static {
        tableA = new byte[]{0, 2, -1, 15, 68, 0, -1, -1, -1, 1, 0, -1, -1, -1, 1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0,
                -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1,
                -1, -1, 0, 2, -1, 15, 68, 0, 3, -1, 15, 68, 0, 3, -1, 15, 68, 0, 3, -1, 15, 68, 0, -1, -1, -1, -1, -1,
                -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1};
        tableB = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 7, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9,
                -1, -1, -1, -1, 10, -1, -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 3, 0, -1, 8, -1, 4, 0, -1,
                8, -1, 3, 0, -1, 8, -1, 4, 0, -1, 8, -1, 4, 0, -1, 8, -1, 4, 2, -1, 8, -1, 5, -1, -1, -1, -1, 6, -1, -1,
                -1, -1, 7, -1, -1, -1, -1, 7, -1, -1, -1, -1, 8, -1, -1, -1, -1};
        tableC = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, 6, -1, -1, -1, -1, 4, 1, -1, 18, 68, 4, 0,
                -1, 18, 68, 3, 0, -1, 18, -1, 3, 1, -1, 18, -1, 4, 1, -1, 12, -1, 4, 0, -1, 12, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        tableD = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, 6, -1, -1, -1, -1, 4, 1, -1, 20, 68, 7, 0,
                -1, 20, 68, 3, 0, -1, 12, -1, 3, 1, -1, 20, -1, 4, 1, -1, 20, -1, 4, 0, -1, 20, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        tableE = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1,
                12, -1, -1, -1, -1, 15, -1, -1, -1, -1, 14, -1, -1, -1, -1, 16, -1, -1, -1, -1, 3, 0, -1, -1, -1, 4, 0,
                -1, -1, -1, 5, 0, -1, -1, -1, 6, 1, -1, -1, -1, 7, 1, -1, -1, -1, 8, 4, -1, -1, -1, 10, -1, -1, -1, -1,
                11, -1, -1, -1, -1, 17, 2, -1, -1, -1, 18, 1, -1, -1, -1, 19, 4, -1, -1, -1, 20, 4, -1, -1, -1, 21, 1,
                -1, -1, -1, 18, 2, -1, -1, -1};
        dropWeights = new byte[]{60, 10, 4, 4, 1};
    }

    /**
     * Loads the sprite and gives this actor its own copy of the sprite's image id list. Changes
     * made per actor, such as the damage number's image swap, therefore do not touch the cached
     * sprite.
     */
    public final void loadSpriteData(int spriteId) {
        Game.loadSprite(spriteId);
        SpriteSet sprite = Game.spriteCache[spriteId];
        imageIds = new short[sprite.imageIds.length];
        for (int i = 0; i < sprite.imageIds.length; i++) {
            if (imageIds == null) {
                Game.spriteRefCounts[sprite.imageIds[i]]++;
            }
            imageIds[i] = (short) sprite.imageIds[i];
        }
    }

    /**
     * Reads one placed object from a map stream in fixed order. The order is an ignored short,
     * sprite type, start action, flags, scale, parameter count, position, four trigger bounds,
     * then the parameters. Every read must keep this order, since each field's position depends on
     * the ones before it.
     */
    public final void readFromStream(DataInputStream stream, short objectId) throws Exception {
        id = objectId;
        stream.readShort();
        spriteType = stream.readUnsignedByte();
        // Player sprite types 36 and 37 in map data become the sprite currently used for the
        // player.
        if ((spriteType == 36 || spriteType == 37) && Game.playerSprite != spriteType) {
            spriteType = Game.playerSprite;
        }
        sprData = Game.loadSprite(spriteType);
        loadSpriteData(spriteType);
        int startAction = stream.readUnsignedByte();
        flags = stream.readInt();
        // Bit 0x100 registers the actor in Game.bosses, which gives it boss stats in setLevel and
        // a part in bossFocus.
        if ((flags & 0x100) != 0) {
            Game.bosses.add(this);
        }
        byte scaleValue = stream.readByte();
        if (scaleValue != 10) {
            scale = scaleValue;
        }
        // The stored byte is halved, so a value of 8 yields four parameter shorts.
        int paramCount = stream.readByte() >> 1;
        posX = stream.readShort();
        homeX = (short) posX;
        posY = stream.readShort();
        homeY = (short) posY;
        groundY = posY;
        homeGround = (short) groundY;
        // Four shorts per object id go into the shared bounds table. They are copied below as this
        // actor's trigger box offsets.
        Game.objectBounds[objectId * 4] = stream.readShort();
        Game.objectBounds[objectId * 4 + 1] = stream.readShort();
        Game.objectBounds[objectId * 4 + 2] = stream.readShort();
        Game.objectBounds[objectId * 4 + 3] = stream.readShort();
        extraParams = new short[paramCount];
        for (int i = 0; i < paramCount; i++) {
            extraParams[i] = stream.readShort();
        }
        System.arraycopy(Game.objectBounds, objectId << 2, triggerOffset, 0, 4);
        setAnimFrame(startAction, true, true);
        // Sprites with flag 2 take part in body collision. They get default offsets 0, 0, 1, 1,
        // which getHitBox scales to a 4 by 4 box outside isometric maps.
        if ((sprData.flags & 2) != 0) {
            hitOffset[0] = 0;
            hitOffset[1] = 0;
            hitOffset[2] = 1;
            hitOffset[3] = 1;
        }
        // The start action is already showing. animState is zeroed and the level set to 1 so that
        // stats exist before initAnimState picks the real table and level.
        animState = 0;
        setLevel(1);
    }

    /**
     * Sets up an actor created at run time rather than read from a map, and returns it for
     * chaining. extraParams of all -1 keep the default level in initAnimState, and the trigger box
     * offsets are all -1.
     */
    public final Actor spawnAt(int objectId, int spriteType, int action) {
        id = (short) objectId;
        this.spriteType = spriteType;
        sprData = Game.loadSprite(spriteType);
        loadSpriteData(spriteType);
        extraParams = new short[]{-1, -1, -1, -1};
        triggerOffset = new short[]{-1, -1, -1, -1};
        setAnimFrame(action, true, true);
        if ((sprData.flags & 2) != 0) {
            hitOffset[0] = 0;
            hitOffset[1] = 0;
            hitOffset[2] = 1;
            hitOffset[3] = 1;
        }
        prevState = 0;
        animState = 0;
        setLevel(1);
        return this;
    }

    /**
     * Map-placed actors, with ids from 0 up to below Game.fixedObjectCount, keep all their state
     * and only get flags 20, which is bits 4 and 16. Any other actor is cleared field by field to
     * spawn defaults with flags 84, which is bits 4, 16 and 64.
     */
    public final void reset() {
        if (id < Game.fixedObjectCount && id >= 0) {
            flags = 20;
            return;
        }
        animTable = null;
        prevState = 0;
        animState = 0;
        attacker = null;
        pendingHit = false;
        targeted = false;
        for (int i = 0; i < triggerOffset.length; i++) {
            triggerOffset[i] = 0;
            triggerBox[i] = 0;
            hitOffset[i] = 0;
            hitBox[i] = 0;
        }
        id = 0;
        subTimer = 0;
        tick = 0;
        spriteType = 0;
        pushX = 0;
        gravity = 0;
        pushY = 0;
        dir = 0;
        flags = 84;
        owner = null;
        scale = 1;
        homeX = 0;
        homeY = 0;
        homeGround = 0;
        extraParams = null;
        comboStep = 0;
        frameDone = false;
        resetAnimParams();
        sprData = null;
        imageIds = null;
        animLoop = true;
        ignoreBounds = false;
        posX = 0;
        posY = 0;
        groundY = 0;
        velX = 0;
        velY = 0;
        velZ = 0;
    }

    public final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Any mask that includes bit 0x10 or 0x40 refreshes the draw list, even when those bits
     * already had that value. paint hides actors by those bits.
     */
    public final void setFlag(int flag, boolean on) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
        if ((flag & 0x10) != 0 || (flag & 0x40) != 0) {
            Game.refreshDrawList();
        }
    }

    /**
     * The row is a state number. Row 3, column 0 reads index 15.
     */
    private int tableValue(int row, int column) {
        return animTable[row * 5 + column];
    }

    /**
     * The result points from this actor toward other. A tie counts as dirLeft or dirUp.
     */
    private byte directionFlagsTo(Actor other) {
        byte result = 0;
        if (posX >= other.posX) {
            result = dirLeft;
        } else if (posX < other.posX) {
            result = dirRight;
        }
        if (posY >= other.posY) {
            result |= dirUp;
        } else if (posY < other.posY) {
            result |= dirDown;
        }
        return result;
    }

    /**
     * Sets up a player-type actor. A new game, where no transition flag is set, builds inventory,
     * quests and skills, gives starter items and fills hp and mp. A map change or a save load
     * copies level, hp and mp from the save data or from the previous player actor, which must
     * happen before player is reassigned. The spawn point and transition flags are consumed at the
     * end so the next call starts clean.
     */
    private void initPlayer() {
        animTable = tableE;
        comboStep = 9;
        setAction((byte) 0);
        // Offsets -1, -1, 1, 1 become an 8 by 8 body box centred on the player outside isometric
        // maps.
        hitOffset[0] = -1;
        hitOffset[1] = -1;
        hitOffset[2] = 1;
        hitOffset[3] = 1;
        Game.combo = 0;
        if (!Game.enteringNewMap && !Game.returningToMap && !Game.loadingSave) {
            player = this;
            Game.initInventory();
            Game.initQuests();
            Game.initSkills();
            Game.addItem(1, 1, true);
            Game.addItem(15, 1, true);
            Game.addItem(10, 1, true);
            Game.addItem(11, 1, true);
            Game.addItem(27, 25, false);
            level = 1;
            Game.updatePlayerStats();
            refillHp();
            refillMp();
        } else {
            if (Game.spawnX != -1) {
                this.posX = Game.spawnX;
                posY = Game.spawnY;
                groundY = posY;
            }
            if (Game.loadingSave) {
                level = Game.savedLevel;
                hp = Game.savedHp;
                mp = Game.savedMp;
                maxMp = Game.savedMaxMp;
                maxHp = Game.savedMaxHp;
            } else {
                level = player.level;
                hp = player.hp;
                mp = player.mp;
                maxMp = player.maxMp;
                maxHp = player.maxHp;
            }
            setFlag(1, Game.spawnFacingLeft);
            if (Game.enteringNewMap) {
                Game.maxCombo = 0;
            }
            player = this;
        }
        Game.returningToMap = false;
        Game.enteringNewMap = false;
        Game.spawnX = -1;
        Game.spawnY = -1;
    }

    /**
     * Reads held and released direction keys into dir, velocity and the walk animation, then the
     * attack or item keys. With force false an open dialog blocks input. An actor with bit 4 or
     * marked dead never reads input.
     */
    public final void updateInput(boolean force) {
        if (!force && Game.instance().currentDialog() != null || hasFlag(4)) {
            return;
        }
        if (dead) {
            return;
        }
        // Keys 1 and 2 choose dirLeft or dirRight and also set the facing flag. Keys 4 and 8 choose
        // dirUp or dirDown on the other axis.
        if (Game.isKeyDown(1)) {
            dir &= ~dirRight;
            dir |= dirLeft;
            setFlag(1, true);
            // Horizontal keys take speeds from action data row 1 and vertical keys from row 2.
            // setAnimFrame without force keeps the walk animation running instead of restarting it
            // on every update.
            applyActionStats(1);
            setAnimFrame(1, false, true);
        } else if (Game.isKeyDown(2)) {
            dir &= ~dirLeft;
            dir |= dirRight;
            setFlag(1, false);
            applyActionStats(1);
            setAnimFrame(1, false, true);
        }
        if (Game.isKeyDown(4)) {
            dir &= ~dirDown;
            dir |= dirUp;
            applyActionStats(2);
            setAnimFrame(1, false, true);
        } else if (Game.isKeyDown(8)) {
            dir &= ~dirUp;
            dir |= dirDown;
            applyActionStats(2);
            setAnimFrame(1, false, true);
        }
        // Releasing a key stops only that axis. Once both velocities are zero, dir is cleared and
        // idle is queued.
        if (Game.isKeyReleased(4)) {
            dir &= ~dirUp;
            velY = 0;
            if (velX == 0) {
                dir = 0;
                setNextAction((byte) 0, true);
            }
        }
        if (Game.isKeyReleased(8)) {
            dir &= ~dirDown;
            velY = 0;
            if (velX == 0) {
                dir = 0;
                setNextAction((byte) 0, true);
            }
        }
        if (Game.isKeyReleased(1)) {
            dir &= ~dirLeft;
            velX = 0;
            if (velY == 0) {
                dir = 0;
                setNextAction((byte) 0, true);
            }
        }
        if (Game.isKeyReleased(2)) {
            dir &= ~dirRight;
            velX = 0;
            if (velY == 0) {
                dir = 0;
                setNextAction((byte) 0, true);
            }
        }
        // The attack key queues the current combo step and skips item hotkeys for this update.
        // While input is locked it does nothing.
        if (Game.isKeyDown(16)) {
            if (!Game.inputLocked) {
                setAction(comboStep);
                return;
            }
        } else {
            useItemHotkeys();
        }
    }

    /**
     * Checks the hotkeys in a fixed order and handles at most one per update. Keys 4096 and 8192
     * clear key state first, then use item 27 or the item in shortcut slot 1 when that slot is
     * above zero.
     */
    private void useItemHotkeys() {
        if (dead) {
            return;
        }
        if (!Game.inputLocked) {
            if (Game.isKeyPressed(128)) {
                Game.useShortcut(128);
                return;
            }
            if (Game.isKeyPressed(256)) {
                Game.useShortcut(256);
                return;
            }
            if (Game.isKeyPressed(512)) {
                Game.useShortcut(512);
                return;
            }
            if (Game.isKeyPressed(1024)) {
                Game.useShortcut(1024);
                return;
            }
            if (Game.isKeyPressed(2048)) {
                Game.useShortcut(2048);
                return;
            }
            if (Game.isKeyPressed(4096)) {
                Game.clearKeys();
                Game.useItem(Game.items[27]);
                return;
            }
            if (Game.isKeyPressed(8192)) {
                Game.clearKeys();
                if (Game.shortcuts[1] > 0) {
                    Game.useItem(Game.items[Game.shortcuts[1]]);
                }
            }
        }
    }

    /**
     * Counts as attacking while in state 11 or while anything hit during the current action is
     * still listed.
     */
    private boolean isAttacking() {
        if (animState == 11) {
            return true;
        }
        if (hitList.size > 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs the player's per-update rules in order: cooldowns, automatic healing, mp regeneration,
     * hit detection and battle timing, reaction to a recorded hit, level-up, then the animState
     * machine, and finally movement through moveAndCollide.
     */
    private void updatePlayer() {
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        // Below a quarter of max hp, item 27 is used on each update while hp stays above zero.
        // With maxHp 400 this starts at hp 99.
        if (player.hp < player.maxHp / 4 && player.hp > 0 && !Game.gameOver) {
            Game.useItem(Game.items[27]);
        }
        // Mp regenerates by 1 per update, capped at maxMp.
        player.mp++;
        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
        }
        checkHits();
        // Every attacking update resets battleTimer. After 21 updates without attacking, inBattle
        // ends and the combo returns to its first step.
        if (isAttacking()) {
            Game.battleTimer = 0;
            Game.inBattle = true;
        }
        if (Game.inBattle) {
            Game.battleTimer++;
            if (Game.battleTimer > 20) {
                Game.inBattle = false;
                comboStep = 9;
            }
        }
        Game.updateBattleState();
        // Hits from actors this player owns are ignored. Otherwise the hit type in column 1 of the
        // striker's row chooses the reaction: type 3 launches into state 5 with x speed stopped,
        // type 2 knocks down into 3, type 1 flinches into 16 and other types into 15. When the
        // player is already in 3, 4 or 5, the reaction is always 3. Strikers without a table are
        // sorted by sprite type.
        if (targeted) {
            if (attacker.owner != this) {
                comboStep = 9;
                if (attacker.animTable != null) {
                    byte hitType = attacker.animTable[attacker.animState * 5 + 1];
                    dir = attacker.hasFlag(1) ? dirRight : dirLeft;
                    setFlag(1, !attacker.hasFlag(1));
                    boolean knockedDown = animState == 5 || animState == 3 || animState == 4;
                    if (!knockedDown) {
                        if (hitType == 3) {
                            setAction((byte) 5);
                            velX = 0;
                        } else if (hitType != 2) {
                            if (hitType == 1) {
                                setAction((byte) 16);
                            } else {
                                setAction((byte) 15);
                            }
                        } else {
                            setAction((byte) 3);
                        }
                    } else {
                        setAction((byte) 3);
                    }
                } else if (attacker.spriteType == 70) {
                    setAction((byte) 16);
                } else if (attacker.spriteType == 75) {
                    setAction((byte) 5);
                } else if (attacker.spriteType == 83) {
                    setAction((byte) 16);
                } else if (attacker.spriteType == 78) {
                    setAction((byte) 16);
                } else {
                    setAction((byte) 3);
                }
                applyHit(attacker, this);
                Game.combo = 0;
                tick = 0;
                subTimer = 0;
                markIfDefeated();
                if (hasFlag(4)) {
                    setAction((byte) 3);
                }
            }
            // Clearing the hit and applying the queued state now starts the reaction in this
            // update, because updateScript already ran applyNextAction earlier in it.
            targeted = false;
            attacker = null;
            applyNextAction();
        }
        // Also catches experience gained outside grantExp. It allows at most one level per update,
        // and none at level 99.
        if (player.level < 99) {
            tryLevelUp();
        }
        if (stunTimer > 0) {
            stunTimer--;
        }
        switch (animState) {
            case 0:
                updateInput(true);
                break;
            case 1:
            case 2:
                updateInput(true);
                break;
            // States 3 to 5 wait for landing, which is groundY back at posY while falling. States
            // 3 and 5 land into 4, and 4 lands into 7.
            case 3:
                if (groundY >= posY && velZ > 0) {
                    groundY = posY;
                    setAction((byte) 4);
                }
                break;
            case 4:
                if (groundY >= posY && velZ >= 0) {
                    groundY = posY;
                    setAction((byte) 7);
                }
                break;
            case 5:
                if (groundY >= posY && velZ >= 0) {
                    groundY = posY;
                    setAction((byte) 4);
                }
                break;
            case 6:
                if (frameDone) {
                    setAction((byte) 0);
                }
                break;
            // When state 7 ends, a defeated player moves to 8. Otherwise stunTimer gives 10
            // updates without hits while state 6 plays.
            case 7:
                bumpCount = 0;
                if (frameDone) {
                    if (hasFlag(4)) {
                        setAction((byte) 8);
                        break;
                    }
                    stunTimer = 10;
                    setAction((byte) 6);
                }
                break;
            // The end of state 8 sets game over and pins hp at 0.
            case 8:
                if (frameDone) {
                    Game.gameOver = true;
                    player.hp = 0;
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // The hitFreeze set at tick 0 is the freeze length given to enemies this swing
                // hits. See updateEnemy.
                if (tick == 0) {
                    if (animState == 14) {
                        hitFreeze = 3;
                    } else if (animState == 13) {
                        hitFreeze = 3;
                    } else if (animState == 12) {
                        hitFreeze = 2;
                    } else if (animState == 11) {
                        hitFreeze = 2;
                    } else {
                        hitFreeze = 1;
                    }
                }
                // State 12 hits twice: at tick 7 hitList empties and the freeze rises to 4.
                if (animState == 12) {
                    if (tick == 7) {
                        hitList.clear();
                        hitFreeze = 4;
                    }
                    if (tick == 10) {
                        Game.playSound(8, 0);
                    }
                }
                // While attackCooldown is positive after state 21, hitList also empties mid-swing
                // at these ticks, so each swing can land once more.
                if (attackCooldown > 0) {
                    if (animState == 9) {
                        if (tick == 4) {
                            hitList.clear();
                        }
                    } else if (animState == 10) {
                        if (tick == 3) {
                            hitList.clear();
                        }
                    } else if (animState == 11) {
                        if (tick == 4) {
                            hitList.clear();
                        }
                    } else if (animState == 12) {
                        if (tick == 5) {
                            hitList.clear();
                        }
                        if (tick == 9) {
                            hitList.clear();
                        }
                    }
                }
                // The row is comboStep - 9, so comboStep must be 9 to 14 here. Each entry is the
                // x speed for that frame of the swing, negated while facing flag 1 is set.
                if (getFrameIndex() < comboSpeeds[comboStep - 9].length) {
                    velX = comboSpeeds[comboStep - 9][getFrameIndex()];
                    if (hasFlag(1)) {
                        velX = (short) -velX;
                    }
                }
                // A finished swing advances comboStep, with 14 wrapping to 9, queues idle and
                // reads input at once. A held attack key therefore queues the next step in the
                // same update.
                if (frameDone) {
                    if (comboStep + 1 > 14) {
                        comboStep = 9;
                    } else {
                        comboStep++;
                    }
                    setAction((byte) 0);
                    updateInput(true);
                    break;
                }
                // Once the current sprite action number is above 1, item hotkeys work during a
                // swing.
                if (getAnimFrame() > 1) {
                    useItemHotkeys();
                    if (nextAction != animState) {
                        Game.attackCount += 2;
                    }
                }
                break;
            case 15:
            case 16:
                if (frameDone) {
                    setAction((byte) 0);
                }
                break;
            // State 17 casts once: at tick 7 it places a type 74 actor 65 ahead on the facing
            // side, 27 above the floor, at the player's level.
            case 17:
                if (tick == 7) {
                    Actor summon = Game.spawn(74, 0, true, this);
                    int offset = 65;
                    if (hasFlag(1)) {
                        offset = -65;
                    }
                    summon.posX = this.posX + offset;
                    summon.groundY = groundY - 27;
                    summon.posY = groundY;
                    summon.setLevel(level);
                    Game.attackCount++;
                }
                if (frameDone) {
                    comboStep = 9;
                    setAction((byte) 0);
                }
                break;
            // State 18 rewrites its own hit type in the shared table: 1 at tick 0 and 3 at tick
            // 37, so only the final blow launches. Between ticks 7 and 44 hitList empties on even
            // ticks for repeated hits, and the speed rises from 2 to 7 after tick 33.
            case 18:
                if (tick == 0) {
                    animTable[animState * 5 + 1] = 1;
                }
                if (tick > 6 && tick <= 44) {
                    if (tick % 2 == 0) {
                        hitList.clear();
                    }
                    if (hasFlag(1)) {
                        velX = -2;
                        if (tick > 33) {
                            velX = -7;
                        }
                    } else {
                        velX = 2;
                        if (tick > 33) {
                            velX = 7;
                        }
                    }
                    // Tick 37 also places a type 75 actor 75 ahead, 26 above the floor.
                    if (tick == 37) {
                        hitList.clear();
                        animTable[animState * 5 + 1] = 3;
                        Actor summon = Game.spawn(75, 0, true, this);
                        int offset = 75;
                        if (hasFlag(1)) {
                            offset = -75;
                        }
                        summon.posX = this.posX + offset;
                        summon.groundY = groundY - 26;
                        summon.posY = groundY;
                        summon.setLevel(level);
                        Game.attackCount++;
                    }
                } else {
                    velX = 0;
                    if (tick == 46) {
                        Game.playSound(2, 0);
                    }
                }
                if (frameDone) {
                    comboStep = 9;
                    setAction((byte) 0);
                }
                break;
            // State 19 hits at any depth for its whole length and gives a freeze of 5.
            case 19:
                if (tick == 0) {
                    hitFreeze = 5;
                    aggressive = true;
                    Game.attackCount++;
                }
                if (tick == 8) {
                    Game.playSound(20, 1);
                }
                if (frameDone) {
                    aggressive = false;
                    comboStep = 9;
                    setAction((byte) 0);
                }
                break;
            // For ticks 7 to 12 the dash speed is 130 - tick * 10, from 60 at tick 7 down to 10 at
            // tick 12, in the facing direction.
            case 20:
                if (tick > 6 && tick <= 12) {
                    if (tick == 12) {
                        Game.playSound(4, 0);
                    }
                    if (hasFlag(1)) {
                        velX = (short) -(130 - tick * 10);
                    } else {
                        velX = (short) (130 - tick * 10);
                    }
                } else {
                    velX = 0;
                }
                if (tick == 0) {
                    hitFreeze = 2;
                    Game.attackCount++;
                }
                if (frameDone) {
                    comboStep = 9;
                    setAction((byte) 0);
                }
                break;
            // State 21 holds attackCooldown at 500 for its whole length. The type 72 effect
            // spawned at tick 0 therefore stays about 500 updates after the state ends, while
            // updatePlayer counts the cooldown down.
            case 21:
                attackCooldown = 500;
                if (tick == 0) {
                    spawnEffect(this, 72, 0);
                    aggressive = true;
                    Game.attackCount++;
                }
                if (frameDone) {
                    aggressive = false;
                    comboStep = 9;
                    setAction((byte) 0);
                }
                break;
            // State 22 steps forward at speed 0 to 6 over ticks 0 to 6. It then dashes at 130 -
            // tick * 10, from 60 down to 20, for ticks 7 to 11. After that it stands still and
            // clears hitList on even ticks for repeated hits.
            case 22:
                if (tick < 7) {
                    if (hasFlag(1)) {
                        velX = (short) -tick;
                    } else {
                        velX = tick;
                    }
                } else if (tick < 12) {
                    if (tick == 8) {
                        Game.playSound(8, 0);
                    }
                    if (hasFlag(1)) {
                        velX = (short) -(130 - tick * 10);
                    } else {
                        velX = (short) (130 - tick * 10);
                    }
                } else {
                    if (tick % 2 == 0) {
                        hitList.clear();
                    }
                    velX = 0;
                }
                if (tick == 0) {
                    hitFreeze = 1;
                    aggressive = true;
                    Game.attackCount++;
                }
                if (frameDone) {
                    aggressive = false;
                    comboStep = 9;
                    setAction((byte) 0);
                }
                break;
            default:
                if (frameDone) {
                    setAction((byte) 0);
                }
                break;
        }
        // moveAndCollide runs on every update, whatever the state.
        moveAndCollide();
    }

    /**
     * Places the new actor on the owner's floor position with a matching home point and level,
     * then runs its one-time updatePhysics setup.
     */
    private static void spawnEffect(Actor owner, int type, int action) {
        Actor effect = Game.spawn(type, action, false, owner);
        effect.level = owner.level;
        effect.posX = owner.posX;
        effect.groundY = owner.posY;
        effect.posY = owner.posY;
        effect.homeX = (short) owner.posX;
        effect.homeY = (short) owner.posY;
        effect.homeGround = (short) owner.posY;
        effect.updatePhysics();
        effect.owner = owner;
    }

    /**
     * Fire actors of type 68 empty hitList on even ticks, so they can hit the same target every
     * other update. They remove themselves when the animation ends.
     */
    private void updateFire() {
        if (tick % 2 == 0) {
            hitList.clear();
        }
        // high nibble: frame to play the sound on, low nibble: sound id
        byte sound = animTable[animState * 5 + 4];
        // A cue byte of 53, which is 0x35, plays sound 5 at tick 3. Values up to 15 play nothing.
        if (sound > 15 && tick == (sound >> 4 & 0xf)) {
            Game.playSound(sound & 0xf, Game.soundChannel);
        }
        if (frameDone) {
            finishAction();
        }
    }

    /**
     * Keeps the effect one unit above the owner's floor position on each update. It removes itself
     * once the owner's attackCooldown has run out; with no owner it neither moves nor ends.
     */
    private void followOwner() {
        if (owner != null) {
            posX = owner.posX;
            groundY = owner.posY - 1;
            posY = owner.posY - 1;
        }
        if (owner != null && owner.attackCooldown <= 0) {
            finishAction();
        }
    }

    /**
     * Enemy update: scan for hits, react to a recorded hit, then run the AI and state machine in
     * updateSimpleAction.
     */
    private void updateEnemy() {
        checkHits();
        if (pendingHit && frameDone) {
            pendingHit = false;
        }
        if (targeted) {
            // The hit type comes from column 1 of the striker's current row, and strikers without
            // a table count as type 1. noStagger is set when the table lacks flinch row 15 or 16.
            // Such enemies react only when already down, or to a launch whose action has a jump
            // speed.
            byte hitType = attacker.animTable != null ? attacker.animTable[attacker.animState * 5 + 1] : 1;
            boolean noStagger = tableValue(15, 0) == -1 || tableValue(16, 0) == -1;
            // dir is set against the striker's facing. Facing bit 1 is set when the striker stands
            // to the left.
            dir = attacker.hasFlag(1) ? dirRight : dirLeft;
            setFlag(1, attacker.posX < posX);
            applyHit(attacker, this);
            markIfDefeated();
            boolean knockedDown = animState == 5 || animState == 3 || animState == 4;
            // A defeated enemy skips the normal reactions. Without a knockdown row 3 it plays a
            // sound and goes straight to 7; otherwise it counts a bump and is knocked down.
            if (hasFlag(4)) {
                if (tableValue(3, 0) == -1) {
                    Game.playSound(8, 0);
                    setAction((byte) 7);
                } else {
                    bumpCount++;
                    setAction((byte) 3);
                }
            } else if (hitType != 2 && attacker.spriteType != 70) {
                // Type 3 launches. When flinch rows exist but the launch action has no jump speed,
                // it becomes a flinch into 16 instead.
                if (hitType == 3) {
                    if (noStagger) {
                        if (knockedDown) {
                            if (bumpCount > 0) {
                                bumpCount--;
                            }
                            setAction((byte) 5);
                        } else if (tableValue(5, 0) != -1 && getFrameDeltas(tableValue(5, 0))[2] != 0) {
                            setAction((byte) 5);
                        }
                    } else if (getFrameDeltas(tableValue(5, 0))[2] == 0) {
                        setAction((byte) 16);
                    } else {
                        setAction((byte) 5);
                    }
                } else if (hitType == 0) {
                    if (noStagger) {
                        if (knockedDown) {
                            setAction((byte) 3);
                        }
                    } else if (knockedDown) {
                        setAction((byte) 3);
                    } else {
                        setAction((byte) 15);
                    }
                } else if (hitType == 1) {
                    if (noStagger) {
                        if (knockedDown) {
                            setAction((byte) 3);
                        }
                    } else if (knockedDown) {
                        setAction((byte) 3);
                    } else {
                        setAction((byte) 16);
                    }
                } else if (hitType == 4) {
                    if (noStagger) {
                        if (knockedDown) {
                            setAction((byte) 3);
                        }
                    } else {
                        setAction((byte) 17);
                        if (velX < 0) {
                            pushX = -3;
                        } else {
                            pushX = 3;
                        }
                    }
                } else if (noStagger) {
                    if (knockedDown) {
                        setAction((byte) 3);
                    }
                } else if (knockedDown) {
                    setAction((byte) 3);
                } else {
                    setAction((byte) 15);
                }
            } else if (noStagger) {
                if (knockedDown) {
                    setAction((byte) 3);
                }
            } else if (knockedDown) {
                setAction((byte) 3);
            } else if (getFrameDeltas(tableValue(3, 0))[2] == 0) {
                setAction((byte) 16);
            } else {
                setAction((byte) 3);
            }
            if (attacker != null) {
                // The victim freezes for the attacker's hitFreeze through hitCooldown. The
                // attacker is held at least that long too, since updateScript skips everything
                // while hitCooldown is positive. Between ticks 8 and 11 of the player's state 22
                // the victim freezes for 15 instead.
                if (attacker.animState == 22) {
                    if (attacker.tick > 7 && attacker.tick < 12) {
                        hitCooldown = 15;
                    } else if (attacker.hitFreeze > 0) {
                        hitCooldown = attacker.hitFreeze;
                        if (attacker.hitCooldown < attacker.hitFreeze) {
                            attacker.hitCooldown = attacker.hitFreeze;
                        }
                    }
                } else if (attacker.hitFreeze > 0) {
                    hitCooldown = attacker.hitFreeze;
                    if (attacker.hitCooldown < attacker.hitFreeze) {
                        attacker.hitCooldown = attacker.hitFreeze;
                    }
                }
            }
            targeted = false;
            attacker = null;
            applyNextAction();
        }
        updateSimpleAction();
    }

    /**
     * Marks the actor defeated and queues a knockdown.
     */
    public final void onHit() {
        setFlag(4, true);
        setAction((byte) 3);
    }

    /**
     * Queues idle, clears bits 4, 16 and 64, and refills hp and mp. Script opcodes 37 and 41 use
     * it to bring actors back.
     */
    public final void revive() {
        setAction((byte) 0);
        setFlag(84, false);
        refillHp();
        refillMp();
    }

    /**
     * Spawns a type 1 hit spark with action 7 at the given floor and height position.
     * updatePhysics then picks its real action through setupHitEffect.
     */
    private static Actor spawnHitSpark(Actor source, int x, int ground, int y) {
        Actor spark = Game.spawn(1, 7, false, source);
        spark.posX = x;
        spark.groundY = ground;
        spark.posY = y;
        spark.updatePhysics();
        return spark;
    }

    /**
     * Runs from updatePhysics for sprite type 1, with owner as the victim. owner.attacker is
     * still set because the callers clear it only after applyHit. The spark action
     * follows the player's attack state. Hits from any other attacker use action 7.
     */
    private void setupHitEffect() {
        dir |= owner.hasFlag(1) ? dirLeft : dirRight;
        setFlag(1, !owner.hasFlag(1));
        if (owner.attacker != null) {
            byte attackState = owner.attacker.animState;
            if (owner.attacker == player) {
                if (attackState == 9) {
                    changeAction(0, true);
                    return;
                }
                if (attackState == 10) {
                    changeAction(1, true);
                    return;
                }
                if (attackState == 11) {
                    changeAction(3, true);
                    return;
                }
                if (attackState == 12) {
                    changeAction(2, true);
                    return;
                }
                if (attackState == 17) {
                    changeAction(4, true);
                    return;
                }
                if (attackState == 18) {
                    changeAction(8, true);
                    return;
                }
                if (attackState == 20) {
                    changeAction(2, true);
                    return;
                }
                if (attackState == 21) {
                    changeAction(6, true);
                    return;
                }
                changeAction(5, true);
                return;
            }
            changeAction(7, true);
        }
    }

    /**
     * Bits 4 and 64 are set once the animation finishes, which stops updateScript for this actor
     * and hides it in paint.
     */
    private void removeWhenDone() {
        if (frameDone) {
            setFlag(68, true);
        }
    }

    /**
     * Shows damage over the victim. When the victim is a hostile sprite and either horizontal edge
     * of its current hurt box lies more than 80 from its position, the number appears near the
     * player instead. The damage goes in hp and the critical mark in targeted for paint, and a hit
     * spark is spawned at the same spot.
     */
    private static Actor spawnDamageNumber(Actor source, int damage, boolean critical) {
        Actor number = Game.spawn(2, 0, false, source);
        number.hp = damage;
        number.targeted = critical;
        number.updatePhysics();
        int offsetX = number.owner.getHurtBoxEdge(0, false);
        int offsetY = number.owner.getHurtBoxEdge(2, false);
        if (offsetX < 0) {
            offsetX = -offsetX;
        }
        if (offsetY < 0) {
            offsetY = -offsetY;
        }
        if (offsetX <= 80 && offsetY <= 80 || (number.owner.sprData.flags & 4) == 0) {
            number.copyPosFrom(number.owner);
        } else {
            number.copyPosFrom(player);
            // The number goes 30 ahead of the player on its facing side.
            if (player.hasFlag(1)) {
                number.posX -= 30;
            } else {
                number.posX += 30;
            }
        }
        number.dir |= number.owner.hasFlag(1) ? dirLeft : dirRight;
        number.setFlag(1, number.owner.hasFlag(1));
        // The number ends up 10 further in depth and 46 higher on screen than the spot it copied.
        number.posY += 10;
        number.groundY -= 46;
        number.changeAction(number.getAnimFrame(), true);
        spawnHitSpark(number.owner, number.posX, number.groundY, number.posY);
        return number;
    }

    /**
     * Action 0 lasts until tick reaches 2. Action 1 then draws from the second image until tick
     * reaches 6 again, counted from the switch, after which bits 4 and 64 remove the number.
     */
    private void updateDamageNumber() {
        switch (getAnimFrame()) {
            case 0:
                if (tick == 2) {
                    changeAction(1, true);
                    tick = 0;
                }
                break;
            case 1:
                imageIds[0] = imageIds[1];
                if (tick == 6) {
                    setFlag(68, true);
                    tick = 0;
                }
                break;
            default:
                break;
        }
        moveAndCollide();
    }

    /**
     * Requests a map change through Game fields. The mode starts at 4, becomes 5 when instant and
     * gains bit 2 for a fade, so instant with fade gives 7. Map ids of 5 and above reset the scene
     * and open screen 4. Another map id sets enteringNewMap; the same map or a negative id sets
     * the entry point and returningToMap. initPlayer reads these fields when the player is next
     * set up.
     */
    private static void changeMap(boolean instant, boolean fade, short mapId, short entry, int x, int y,
            boolean faceLeft) {
        Game.spawnX = x;
        Game.spawnY = y;
        Game.targetEntry = entry;
        Game.targetMap = mapId;
        Game.spawnFacingLeft = faceLeft;
        Game.clearKeys();
        int mode = 4;
        if (instant) {
            mode = 5;
        }
        if (fade) {
            mode |= 2;
        }
        if (mapId >= 5) {
            Game.resetScene(false);
            Game.instance().setScreen(4, mode, null);
            return;
        }
        if (Game.currentMap != mapId && mapId >= 0) {
            Game.enteringNewMap = true;
            Game.instance().setScreen(10, mode, null);
            return;
        }
        Game.entryPoint = entry;
        Game.returningToMap = true;
        Game.instance().setScreen(10, mode, null);
    }

    /**
     * Commits the queued state only when its row names a sprite action; otherwise the request
     * stays queued and is retried on each update. Committing resets tick, records prevState,
     * forgets earlier hits and sets looping from column 4.
     */
    private void applyNextAction() {
        if (nextAction >= 0 && animTable != null) {
            byte anim = animTable[nextAction * 5 + 0];
            if (anim >= 0) {
                tick = 0;
                prevState = animState;
                animState = nextAction;
                changeAction(anim, nextActionRestart);
                hitList.clear();
                animLoop = animTable[nextAction * 5 + 4] == 1;
                nextAction = -1;
            }
        }
    }

    /**
     * A later request in the same update replaces an earlier one. Negative states and actors
     * without a table are ignored, and restart makes the sprite action start over even when
     * unchanged.
     */
    private void setNextAction(byte action, boolean restart) {
        if (action >= 0 && animTable != null) {
            this.nextAction = action;
            this.nextActionRestart = restart;
        }
    }

    public final void setAction(byte action) {
        setNextAction(action, true);
    }

    /**
     * Changes only the sprite action, not animState. setAnimFrame has already stored the action,
     * so stats are applied only when force is true.
     */
    public final void changeAction(int action, boolean force) {
        setAnimFrame(action, force, true);
        if (force || getAnimFrame() != action) {
            applyActionStats(action);
        }
    }

    /**
     * Each action owns five bytes in sprite actionData: a mask, then x speed, y speed, jump speed
     * and gravity. Unmasked values keep their old settings. X speed is negated when dirLeft or
     * facing flag 1 is set, and y speed when dirUp is set. A mask of 1 with x speed 4 thus
     * gives velX -4 when flag 1 is set. pushX is always cleared.
     */
    private void applyActionStats(int action) {
        byte[] data = sprData.actionData;
        int base = action * 5;
        // bit mask: 1 = x speed, 2 = y speed, 4 = jump speed, 8 = gravity
        byte mask = data[0 + base];
        if ((mask & 1) != 0) {
            velX = data[1 + base];
            if ((dir & dirLeft) != 0 || hasFlag(1)) {
                velX = (short) -velX;
            }
        }
        if ((mask & 2) != 0) {
            velY = data[2 + base];
        }
        if ((mask & 4) != 0) {
            velZ = data[3 + base];
        }
        if ((mask & 8) != 0) {
            gravity = data[4 + base];
        }
        if ((dir & dirUp) != 0 && (mask & 2) != 0) {
            velY = (short) -velY;
        }
        pushX = 0;
    }

    /**
     * Returns the x speed, y speed, jump speed and gravity of one sprite action as a fresh array,
     * so callers may change it.
     */
    private byte[] getFrameDeltas(int action) {
        byte[] data = sprData.actionData;
        int base = action * 5;
        return new byte[]{data[1 + base], data[2 + base], data[3 + base], data[4 + base]};
    }

    /**
     * Victim-side scan over the active actors. A hit needs this actor unstunned with sprite flag
     * 8, the two sides differing in sprite flag 4, the pair within 240 by 320, and the striker's
     * attack box over this actor's hurt box. The first striker that already lists this actor ends
     * the scan for this update.
     */
    private void checkHits() {
        for (int i = 0; i < Game.activeCount; i++) {
            Actor other = Game.activeActors[i];
            int hostile = (sprData.flags & 4) != 0 ? 1 : 0;
            int otherHostile = (other.sprData.flags & 4) != 0 ? 1 : 0;
            if (other != this && stunTimer <= 0 && (sprData.flags & 8) != 0 && (hostile ^ otherHostile) != 0
                    && withinRange(other.posX, other.posY, posX, posY, 240, 320)
                    && boxesCollide(other.getFrameAttackBox(other.hasFlag(1)), getFrameHurtBox(hasFlag(1)))) {
                if (other.hitList.indexOf(this) != -1) {
                    return;
                }
                // The hit lands when the striker's row allows any depth, the two are within 12 in
                // depth, or the striker is aggressive, and only if no hit is already recorded.
                // Non-multiHit strikers remember this actor so they hit it once per action.
                if ((other.animTable != null && other.tableValue(other.animState, 2) == 1 || isCloseInDepth(other)
                        || other.aggressive) && !targeted) {
                    targeted = true;
                    attacker = other;
                    if (!other.multiHit) {
                        other.hitList.add(this);
                    }
                    if (Game.bosses.indexOf(this) != -1) {
                        for (int j = 0; j < Game.bosses.size; j++) {
                            ((Actor) Game.bosses.get(j)).bossFocus = false;
                        }
                        bossFocus = true;
                    }
                    // Hits by the player or by anything it owns raise the combo, restart its timer
                    // and update the best combo.
                    if (other == player || other.owner == player) {
                        Game.comboTimer = 0;
                        Game.combo++;
                        Game.comboDisplay.changeAction(2, true);
                        if (Game.combo > Game.maxCombo) {
                            Game.maxCombo = Game.combo;
                        }
                    }
                    other.pendingHit = true;
                    return;
                }
            }
        }
    }

    private void resetAction() {
        tick = 0;
        actionMode = 0;
    }

    /**
     * An enemy that just got up, with previous state 6, picks an attack at once. Others wait in
     * mode 1 until tick reaches 10.
     */
    private void setIdleAction() {
        if (prevState == 6) {
            tick = 8;
            chooseRandomAction();
            return;
        }
        tick = 0;
        actionMode = 1;
    }

    private void returnHome() {
        if (plannedAttack != -1) {
            tick = 0;
            actionMode = 5;
        }
    }

    /**
     * Picks a random attack from states 9 to 12, adding 20 when the table has more than 20 rows;
     * 30% of picks of 20 are rerolled among the first four. Picks whose row starts with -1 are
     * rejected, for up to 42 rolls, and if all fail the last roll is kept.
     */
    private void chooseRandomAction() {
        actionMode = 2;
        tick = 0;
        plannedAttack = 9;
        byte[] attacks = {9, 10, 11, 12};
        if (animTable.length / 5 > 20) {
            attacks = new byte[]{9, 10, 11, 12, 20};
        }
        int tries = 0;
        do {
            plannedAttack = attacks[Game.random(0, attacks.length - 1)];
            if (plannedAttack == 20 && Game.random(0, 99) < 30) {
                plannedAttack = attacks[Game.random(0, 3)];
            }
            if (tableValue(plannedAttack, 0) != -1) {
                return;
            }
        } while (tries++ <= 40);
    }

    /**
     * Queues and applies the planned attack at once. Mode 3 then waits for the enemy to return to
     * idle.
     */
    private void startPendingAction() {
        setNextAction(plannedAttack, true);
        actionMode = 3;
        applyNextAction();
    }

    private void setWanderAction() {
        tick = 0;
        actionMode = 6;
    }

    /**
     * True within 15 of the home point (homeX, homeGround) on both axes.
     */
    private boolean isNearHome() {
        int distX = posX - homeX;
        int distY = posY - homeGround;
        if (distX < 0) {
            distX = -distX;
        }
        if (distY < 0) {
            distY = -distY;
        }
        if (distY < 16 && distX < 16) {
            return true;
        }
        return false;
    }

    /**
     * Enemy AI, acting only in states 0 to 2. Mode 0 engages when the player is within 220 by 320
     * of home and otherwise heads home. Mode 2 decides between attacking, backing off and
     * approaching; mode 5 walks home, and mode 6 walks until subTimer runs out.
     */
    private void updateSteering() {
        if (animState == 0 || animState == 1 || animState == 2) {
            if (actionMode == 0) {
                if (withinRange(homeX, homeGround, player.posX, player.posY, 220, 320)) {
                    setIdleAction();
                } else if (!isNearHome()) {
                    returnHome();
                }
            } else if (actionMode == 1) {
                if (tick >= 10) {
                    chooseRandomAction();
                }
            } else if (actionMode == 2) {
                int distX = player.posX - this.posX;
                if (distX < 0) {
                    distX = -distX;
                }
                // Reach is column 3 in tens, so a value of 8 gives 80. Vertical reach equals it
                // only when column 2 is 1, and is 12 otherwise.
                int reach = tableValue(plannedAttack, 3) * 10;
                int reachY = tableValue(plannedAttack, 2) == 1 ? reach : 12;
                int roll = Game.random(0, 99);
                if (inRangeOf(player, reach, reachY)) {
                    // In reach, 80% of rolls attack, except that within 30 by 12 one in five of
                    // those turns away for 8 steps. The other 20% walk toward the player, reversed
                    // 30% of the time, for distX divided by the walk speed.
                    if (roll < 80) {
                        int closeRoll = Game.random(0, 99);
                        if (inRangeOf(player, 30, 12) && closeRoll < 20) {
                            dir = directionFlagsTo(player);
                            dir ^= 0xf;
                            startWalk(8);
                            tick = 0;
                        } else {
                            startPendingAction();
                        }
                    } else {
                        dir = directionFlagsTo(player);
                        byte[] steps = getFrameDeltas(tableValue(1, 0));
                        // A walk action with no x speed counts as 4 here, so the step count never
                        // divides by zero.
                        steps[0] = steps[0] == 0 ? 4 : steps[0];
                        if (Game.random(0, 99) < 30) {
                            dir ^= 0xf;
                        }
                        startWalk(distX / steps[0]);
                        setWanderAction();
                    }
                } else {
                    // Out of reach and close, the enemy walks 4 steps, reversed one time in five.
                    // Otherwise a roll under 90 approaches and the rest return to mode 0. An
                    // approach divides the straight-line distance by the walk speed, flips the
                    // depth direction 30% of the time, and beyond 40 away walks only part of the
                    // way, divided by 2 to 6.
                    int closeRoll = Game.random(0, 99);
                    if (inRangeOf(player, 30, 12) && closeRoll < 20) {
                        if (Game.random(0, 99) < 20) {
                            dir ^= 0xf;
                            startWalk(4);
                        } else {
                            startWalk(4);
                        }
                    } else if (closeRoll < 90) {
                        dir = directionFlagsTo(player);
                        byte step = getFrameDeltas(tableValue(1, 0))[0];
                        byte stepSize = step == 0 ? 4 : step;
                        int steps = Game.distance(player.posX, player.posY, this.posX, posY) / stepSize;
                        if (Game.random(0, 99) < 30) {
                            dir ^= dirUp | dirDown;
                        }
                        if (distX < 40) {
                            startWalk(steps);
                        } else {
                            startWalk(steps / Game.random(2, 6));
                        }
                        setWanderAction();
                    } else {
                        resetAction();
                    }
                }
            } else if (actionMode == 3) {
                if (animState == 0) {
                    resetAction();
                }
            } else if (actionMode == 4) {
                if (animState == 0) {
                    resetAction();
                }
            } else if (actionMode == 5) {
                if (withinRange(homeX, homeGround, player.posX, player.posY, 220, 320)) {
                    resetAction();
                } else if (!isNearHome()) {
                    if (animState != 1) {
                        setAction((byte) 1);
                    }
                    byte[] walk = getFrameDeltas(getAnimFrame());
                    byte stepY = getFrameDeltas(tableValue(2, 0))[1];
                    if (this.posX > homeX + walk[0]) {
                        velX = (short) -walk[0];
                    } else if (this.posX < homeX - walk[0]) {
                        velX = walk[0];
                    } else {
                        velX = 0;
                    }
                    if (posY - stepY > homeGround) {
                        velY = (short) -stepY;
                    } else if (posY + stepY < homeGround) {
                        velY = stepY;
                    } else {
                        velY = 0;
                    }
                } else {
                    setAction((byte) 0);
                    subTimer = 0;
                    resetAction();
                }
            } else if (actionMode == 6) {
                // Mode 6 counts subTimer down and stops at zero. Within 10 by 10 of the player it
                // keeps walking one more update instead.
                subTimer--;
                if (subTimer <= 0) {
                    if (inRangeOf(player, 10, 10)) {
                        subTimer++;
                    } else {
                        setAction((byte) 0);
                        subTimer = 0;
                        resetAction();
                    }
                }
            }
        }
        // Enemies whose walk action has no x speed never move on their own.
        if (getFrameDeltas(tableValue(1, 0))[0] == 0) {
            velY = 0;
            velX = 0;
        }
    }

    /**
     * Spawned attack objects take the source's level, so setLevel sizes their attackPower.
     * spawnOffset places the object ahead on the facing side: offset 60 at posX 100 gives 40 when
     * facing left.
     */
    private static void spawnBullet(Actor source, int x, int y, int type) {
        Actor bullet = Game.spawn(type, 0, true, source);
        bullet.posX = x;
        bullet.posY = y;
        bullet.groundY = y;
        bullet.setLevel(source.level);
    }

    private static void spawnBulletFacingLeft(Actor source, int x, int y, int type) {
        Actor bullet = Game.spawn(type, 0, true, source);
        bullet.posX = x;
        bullet.posY = y;
        bullet.groundY = y;
        bullet.setLevel(source.level);
        bullet.setFlag(1, true);
    }

    private static void spawnOffset(Actor source, int x, int y, int type, int offset) {
        Actor bullet = Game.spawn(type, 0, true, source);
        bullet.posX = x + offset;
        bullet.posY = y;
        bullet.groundY = y;
        if (source.hasFlag(1)) {
            bullet.posX = x - offset;
        }
        bullet.setLevel(source.level);
    }

    /**
     * Starts a diagonal walk at fixed speeds, 6 across and 1 in depth, for the given number of
     * updates. An axis whose next position is a blocked tile, shown as -1, or out of bounds is
     * reversed together with its dir bits.
     */
    private void startWalk(int steps) {
        subTimer = (short) steps;
        setAction((byte) 1);
        if ((dir & dirLeft) != 0) {
            velX = -6;
            if ((dir & dirDown) != 0) {
                velY = 1;
            } else {
                velY = -1;
            }
        } else {
            velX = 6;
            if ((dir & dirDown) != 0) {
                velY = 1;
            } else {
                velY = -1;
            }
        }
        if (collisionTileAt(posX + velX, posY) == -1 || isOutLeft(posX + velX) || isOutRight(posX + velX)) {
            dir ^= dirLeft | dirRight;
            velX = (short) -velX;
        }
        if (collisionTileAt(posX, posY + velY) == -1 || isOutTop(posY + velY) || isOutBottom(posY + velY)) {
            dir ^= dirUp | dirDown;
            velY = (short) -velY;
        }
    }

    /**
     * Enemy state machine after the AI. It turns toward the player while idle or walking, and
     * handles landing, getting up, defeat and rewards, boss attack patterns, throws and leaps. It
     * then moves through moveAndCollide.
     */
    private void updateSimpleAction() {
        if (!dead) {
            updateSteering();
        }
        switch (animState) {
            case 0:
                if (posX >= player.posX) {
                    setFlag(1, true);
                    break;
                }
                if (posX < player.posX) {
                    setFlag(1, false);
                }
                break;
            case 1:
            case 2:
                if (posX >= player.posX) {
                    setFlag(1, true);
                    break;
                }
                if (posX < player.posX) {
                    setFlag(1, false);
                }
                break;
            case 3:
                // A knockdown whose action has no jump speed counts as landed at once.
                if (groundY >= posY && velZ > 0 || getFrameDeltas(tableValue(animState, 0))[2] == 0) {
                    groundY = posY;
                    setAction((byte) 4);
                }
                break;
            case 4:
                if (groundY >= posY && velZ > 0 || getFrameDeltas(tableValue(animState, 0))[2] == 0) {
                    groundY = posY;
                    subTimer = 0;
                    tick = 0;
                    Game.playSound(2, Game.soundChannel);
                    setAction((byte) 7);
                }
                break;
            case 5:
                if (groundY >= posY && velZ > 0 || getFrameDeltas(tableValue(animState, 0))[2] == 0) {
                    groundY = posY;
                    subTimer = 0;
                    tick = 0;
                    Game.playSound(2, Game.soundChannel);
                    setAction((byte) 7);
                }
                break;
            case 6:
                if (frameDone) {
                    setAction((byte) 0);
                    // Bosses with bit 256 choose an attack right after getting up.
                    if (hasFlag(256)) {
                        chooseRandomAction();
                    }
                }
                break;
            case 7:
                if (frameDone) {
                    if (bumpCount >= 8) {
                        bumpCount = 0;
                    }
                    if (hasFlag(4)) {
                        setAction((byte) 8);
                        break;
                    }
                    if (posX >= player.posX) {
                        setFlag(1, true);
                    } else if (posX < player.posX) {
                        setFlag(1, false);
                    }
                    setAction((byte) 6);
                }
                break;
            // The end of the defeat animation spawns loot, grants experience and counts the kill,
            // unless a script marked the actor dead. It then sets bit 64 so updateScript stops
            // running it.
            case 8:
                if (frameDone) {
                    if (!dead) {
                        spawnLoot(this);
                        if (player.level < 99) {
                            player.grantExp(calcExperienceReward());
                        }
                        Game.killCounts[spriteType]++;
                    }
                    setFlag(64, true);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                {
                    // Sprite types 39 to 42 spawn their projectiles at fixed ticks of states 9, 10
                    // and the other attack states.
                    byte sound = animTable[animState * 5 + 4];
                    if (sound > 15 && tick == (sound >> 4 & 0xf)) {
                        Game.playSound(sound & 0xf, Game.soundChannel);
                    }
                    if (spriteType == 39) {
                        if (animState == 9) {
                            if (tick == 7) {
                                spawnOffset(this, posX, posY, 83, 267);
                            }
                        } else if (animState == 10) {
                            if (tick == 7) {
                                Game.playSound(17, 1);
                            }
                            if (tick > 7 && tick % 4 == 0) {
                                int spread = Game.random(-80, 80);
                                // One random shift is used for both axes, so the four shots sit on
                                // the corners of an 80 by 60 rectangle around a point moved
                                // diagonally by up to 80.
                                spawnBullet(this, posX + spread - 40, posY + spread - 30, 85);
                                spawnBullet(this, posX + spread + 40, posY + spread - 30, 85);
                                spawnBullet(this, posX + spread + 40, posY + spread + 30, 85);
                                spawnBullet(this, posX + spread - 40, posY + spread + 30, 85);
                            }
                        } else if (tick > 3 && tick % 2 == 0) {
                            spawnOffset(this, posX, posY, 84, 20);
                        }
                    } else if (spriteType == 40) {
                        if (animState == 9) {
                            // Type 40's state 9 drops shots on the player's current spot at five
                            // ticks and plays its sound on every update.
                            if (tick == 3 || tick == 6 || tick == 9 || tick == 12 || tick == 33) {
                                spawnBullet(this, player.posX, player.posY, 81);
                            }
                            Game.playSound(8, 2);
                        } else if (animState == 10) {
                            if (tick == 7) {
                                spawnBullet(this, player.posX, player.posY, 81);
                                spawnBullet(this, player.posX + 55, player.posY + 55, 81);
                                spawnBullet(this, player.posX - 55, player.posY + 55, 81);
                                spawnBullet(this, player.posX + 55, player.posY - 55, 81);
                                spawnBullet(this, player.posX - 55, player.posY - 55, 81);
                            }
                            Game.playSound(8, 2);
                        } else if (tick > 3) {
                            spawnBullet(this, posX, posY, 82);
                        }
                    } else if (spriteType == 41) {
                        if (animState == 9) {
                            if (tick > 5 && tick % 2 == 0 && tick < 14) {
                                spawnOffset(this, posX, posY, 79, 60);
                            }
                        } else if (animState == 10) {
                            if (tick == 11 || tick == 19) {
                                spawnBullet(this, posX, posY, 78);
                                spawnBulletFacingLeft(this, posX, posY, 78);
                            }
                        } else if (tick == 7) {
                            spawnOffset(this, posX, posY, 79, 60);
                        }
                    } else if (spriteType == 42) {
                        if (animState == 9) {
                            if (tick == 15) {
                                spawnBullet(this, posX, posY, 71);
                            }
                            if (tick == 23) {
                                spawnBullet(this, posX, posY, 80);
                                spawnBullet(this, posX - 50, posY - 50, 80);
                                spawnBullet(this, posX + 50, posY - 50, 80);
                                spawnBullet(this, posX + 50, posY + 50, 80);
                                spawnBullet(this, posX - 50, posY + 50, 80);
                            } else if (tick > 35 && tick % 12 == 0) {
                                Game.playSound(4, 0);
                                spawnBullet(this, player.posX, player.posY, 80);
                            }
                        } else if (animState == 10) {
                            if (tick == 7 || tick == 10 || tick == 14) {
                                // These shots use fixed depths 200, 240 and 290 rather than the
                                // boss's own.
                                spawnOffset(this, posX, 200, 78, -25);
                                spawnOffset(this, posX, 240, 78, -35);
                                spawnOffset(this, posX, 290, 78, -45);
                            }
                        } else if (tick == 4) {
                            spawnBullet(this, posX - 20, posY, 86);
                        }
                    }
                    // An attack ends early on landing, or otherwise when its animation ends on the
                    // ground. Either way the enemy goes idle and stops hitting at any depth.
                    if (groundY >= posY && velZ > 0) {
                        groundY = posY;
                        setAction((byte) 0);
                        subTimer = 0;
                        aggressive = false;
                        break;
                    }
                    if (frameDone && groundY == posY) {
                        setAction((byte) 0);
                        subTimer = 0;
                        aggressive = false;
                    }
                    break;
                }
            case 15:
            case 16:
                // A flinch holds tick and subTimer at zero until its animation ends.
                subTimer = 0;
                tick = 0;
                if (bumpCount >= 8) {
                    bumpCount = 0;
                }
                if (frameDone) {
                    setAction((byte) 0);
                }
                break;
            // Thrown enemies land into 19 while they stay more than 20 inside a 240-wide window
            // starting at the camera. Reaching its edge bounces them back up with velZ -10,
            // reversed x speed and a push of 2 in the new direction.
            case 17:
                if (posX - 20 > Game.cameraX() && posX + 20 < Game.cameraX() + 240) {
                    if (groundY >= posY && velZ > 0) {
                        groundY = posY;
                        Game.playSound(2, Game.soundChannel);
                        setAction((byte) 19);
                    }
                    break;
                }
                Game.playSound(1, Game.soundChannelAlt);
                setAction((byte) 18);
                velZ = -10;
                velX = (short) -velX;
                if (velX < 0) {
                    pushX = -2;
                    break;
                }
                pushX = 2;
                break;
            case 18:
                if (groundY >= posY && velZ > 0) {
                    groundY = posY;
                    pushX = 0;
                    setAction((byte) 19);
                }
                break;
            case 19:
                if (groundY >= posY && velZ > 0) {
                    groundY = posY;
                    pushX = 0;
                    setAction((byte) 7);
                }
                break;
            // The leap aims at where the player stood when the windup ended.
            case 20:
                if (frameDone) {
                    setAction((byte) 21);
                    setFlag(1, player.posX < posX);
                    targetX = (short) player.posX;
                    targetY = (short) player.posY;
                }
                break;
            case 21:
                {
                    // Each update covers 1/steps of the remaining gap, where steps is the distance
                    // over 8, or over 14 for bosses; about 160 away gives 20 steps at first.
                    // Gravity grows while falling, and an axis that would enter a blocked tile
                    // stops.
                    int distX = Math.abs(targetX - posX + velX);
                    int distY = Math.abs(targetY - posY + velY);
                    int speedDiv = 8;
                    if (hasFlag(256)) {
                        speedDiv = 14;
                    }
                    int steps = MathUtil.distance(distX, distY) / speedDiv;
                    if (velZ > 0) {
                        gravity++;
                    }
                    if (groundY >= posY && velZ > 0) {
                        groundY = posY;
                        Game.playSound(1, Game.soundChannel);
                        setAction((byte) 22);
                        break;
                    }
                    if (steps > 0) {
                        velX = (short) ((targetX - posX) / steps);
                        velY = (short) ((targetY - posY) / steps);
                        int tileY = collisionTileAt(posX, posY + velY);
                        int tileX = collisionTileAt(posX + velX, posY);
                        if (tileY == -1) {
                            velY = 0;
                        }
                        if (tileX == -1) {
                            velX = 0;
                        }
                    }
                    break;
                }
            case 22:
                if (frameDone) {
                    groundY = posY;
                    setAction((byte) 0);
                    Game.playSound(1, Game.soundChannel);
                }
                break;
            default:
                if (frameDone) {
                    setAction((byte) 0);
                }
                break;
        }
        moveAndCollide();
    }

    private void markIfDefeated() {
        if (hp <= 0) {
            setFlag(4, true);
        }
    }

    public final void refillHp() {
        hp = maxHp;
    }

    private void refillMp() {
        mp = maxMp;
    }

    public final void addHp(int amount) {
        hp += amount;
        if (hp >= maxHp) {
            hp = maxHp;
        }
    }

    private void takeDamage(int amount) {
        hp -= amount;
        if (hp < 0) {
            hp = 0;
        }
    }

    public final void addMp(int amount) {
        mp += amount;
        if (mp >= maxMp) {
            mp = maxMp;
        }
    }

    /**
     * Reward depends on how many levels the player is above the enemy. A gap below 1 gives level *
     * 13 + 15, so 145 at level 10. A gap of 1 gives level * 8 + 10, 2 gives level * 6, 3 gives
     * level * 4, 4 gives level * 2, and 5 or more gives 1.
     */
    private int calcExperienceReward() {
        if (player.level - level < 1) {
            return level * 13 + 15;
        }
        if (player.level - level == 1) {
            return level * 8 + 10;
        }
        if (player.level - level == 2) {
            return level * 6;
        }
        if (player.level - level == 3) {
            return level * 4;
        }
        if (player.level - level == 4) {
            return level * 2;
        }
        if (player.level - level >= 5) {
            return 1;
        }
        int reward = (level - player.level + 1) * 100 * 15 / 100;
        if (Game.instance().isUnlocked(4)) {
            return reward * 4;
        }
        return reward;
    }

    /**
     * Adds experience and levels up while it suffices. On any level-up, the level effect follows
     * the player, and hp and mp keep their fill ratio plus 20% of the new maximum, capped. For
     * example, 100 of 200 hp with a new maximum of 220 becomes 110 + 44 = 154.
     */
    private void grantExp(int amount) {
        Game.experience += amount;
        boolean leveledUp = Game.experience >= Game.nextLevelExp;
        int oldMaxHp = player.maxHp;
        int oldMaxMp = player.maxMp;
        while (Game.experience >= Game.nextLevelExp) {
            tryLevelUp();
        }
        if (leveledUp) {
            Actor effect = Game.spawn(10, 0, false, player);
            effect.initAnimState();
            effect.updatePhysics();
            effect.setFlag(1, false);
            // keep the same fill ratio and add 20% of the new maximum
            int hpPercent = player.hp * 100 / oldMaxHp;
            player.hp = player.maxHp * hpPercent / 100 + player.maxHp * 20 / 100;
            if (player.hp > player.maxHp) {
                player.hp = player.maxHp;
            }
            int mpPercent = player.mp * 100 / oldMaxMp;
            player.mp = player.maxMp * mpPercent / 100 + player.maxMp * 20 / 100;
            if (player.mp > player.maxMp) {
                player.mp = player.maxMp;
            }
        }
    }

    /**
     * One level per call, with the surplus carried over: 130 when 100 is needed leaves 30. Each
     * level adds one to five stats and two stat points, and every even level up to 50 adds a skill
     * point.
     */
    private boolean tryLevelUp() {
        if (Game.experience >= Game.nextLevelExp) {
            level++;
            Game.savedLevel = level;
            int overflow = Game.experience - Game.nextLevelExp;
            Game.strength++;
            Game.vitality++;
            Game.agility++;
            Game.critical++;
            Game.evasion++;
            Game.statPoints += 2;
            if (level <= 50 && level % 2 == 0) {
                Game.skillPoints++;
            }
            Game.updatePlayerStats();
            Game.experience = overflow > 0 ? overflow : 0;
            return true;
        }
        return false;
    }

    /**
     * Sets maxHp and attackPower from the level and refills hp. At level 3 a normal enemy gets
     * 3500 hp and 51 power, a boss 10500 and 66, and anything owned by a boss 8400 and 57. The
     * player takes stats from Game.updatePlayerStats instead.
     */
    private void setLevel(int level) {
        this.level = level;
        if (this == player) {
            Game.updatePlayerStats();
        } else if (owner != null && (owner.flags & 0x100) != 0) {
            maxHp = 1200 * (level * 2 + 1);
            maxMp = 10000;
            attackPower = level * 19;
        } else if ((flags & 0x100) != 0) {
            maxHp = 1500 * (level * 2 + 1);
            maxMp = 10000;
            attackPower = level * 22;
        } else {
            maxHp = 500 * (level * 2 + 1);
            maxMp = 10000;
            attackPower = level * 17;
        }
        refillHp();
    }

    /**
     * Two damage rules. Against anything but the player, damage is Game.attackPower ±10%, with a
     * 1% miss, critical chance per thousand from the critical stats adding a third, double damage
     * in power mode, and a weapon bonus unless missed. Against the player, the striker's
     * attackPower ±10% is used, with dodges per thousand from the evasion stats, 1% criticals and
     * half damage in power mode. Dead victims lose no hp, but the number still shows.
     */
    private static void applyHit(Actor attacker, Actor victim) {
        if (victim != player) {
            // With attackPower 95 the spread is -9 to 9, and a critical on 95 gives 126.
            int damage = Game.attackPower + Game.random(-Game.attackPower / 10, Game.attackPower / 10);
            boolean miss = Game.random(0, 99) < 1;
            int critChance = Game.critical + Game.bonusCritical + Game.equipmentStats(Game.equipment)[4];
            boolean critical = false;
            if (miss) {
                damage = 0;
                critical = false;
            } else if (Game.random(0, 999) < critChance) {
                critical = true;
                damage += damage / 3;
            }
            if (Game.powerMode) {
                damage *= 2;
            }
            Equipment weapon = Game.currentWeapon();
            if (!miss && weapon != null) {
                damage += weapon.bonusDamage();
            }
            if (!victim.dead) {
                victim.takeDamage(damage);
            }
            spawnDamageNumber(victim, damage, critical);
            return;
        }
        int damage = attacker.attackPower + Game.random(-attacker.attackPower / 10, attacker.attackPower / 10);
        int dodgeChance = Game.evasion + Game.bonusEvasion + Game.equipmentStats(Game.equipment)[5];
        boolean critical = Game.random(0, 99) < 1;
        if (Game.random(0, 999) < dodgeChance) {
            damage = 0;
            critical = false;
        } else if (critical) {
            damage += damage / 3;
        }
        if (Game.powerMode) {
            damage /= 2;
        }
        if (!victim.dead) {
            victim.takeDamage(damage);
        }
        spawnDamageNumber(victim, damage, critical);
    }

    /**
     * The horizontal limits stay 10 inside Game.boundLeft and boundRight; the vertical limits use
     * the bounds as they are.
     */
    private static boolean isOutLeft(int x) {
        if (x < Game.boundLeft + 10) {
            return true;
        }
        return false;
    }

    private static boolean isOutRight(int x) {
        if (x > Game.boundRight - 10) {
            return true;
        }
        return false;
    }

    private static boolean isOutTop(int y) {
        if (y < Game.boundTop) {
            return true;
        }
        return false;
    }

    private static boolean isOutBottom(int y) {
        if (y > Game.boundBottom) {
            return true;
        }
        return false;
    }

    /**
     * Moves the actor one step with collision. An actor past 10 from either map edge is put back
     * and loses its x speed and push. Only the player is held inside the horizontal bounds, but
     * every actor is held inside the depth bounds. A tile value of -1 blocks movement.
     */
    private void moveAndCollide() {
        int oldX = this.posX;
        int oldY = posY;
        int nextX = this.posX + velX + pushX;
        int nextY = posY + velY + pushY;
        boolean canMoveX = true;
        boolean canMoveY = true;
        if (this.posX < 10) {
            this.posX = 10;
            pushX = 0;
            velX = 0;
        } else if (this.posX > Game.mapWidth - 10) {
            this.posX = Game.mapWidth - 10;
            pushX = 0;
            velX = 0;
        }
        if (isOutLeft(nextX) && this == player) {
            this.posX = Game.boundLeft + 10;
            canMoveX = false;
        } else if (isOutRight(nextX) && this == player) {
            this.posX = Game.boundRight - 10;
            canMoveX = false;
        }
        if (isOutTop(nextY)) {
            posY = Game.boundTop + 1;
            canMoveY = false;
        } else if (isOutBottom(nextY)) {
            posY = Game.boundBottom - 1;
            canMoveY = false;
        }
        if ((sprData.flags & 2) != 0) {
            // test the body boxes at the next position, then restore
            this.posX = nextX;
            posY = nextY;
            for (int i = 0; i < Game.activeCount; i++) {
                Actor other = Game.activeActors[i];
                if (other != this && other.id > -1 && owner != other && !hasFlag(8)
                        && boxesCollide(getHitBox(), other.getHitBox()) && !hasFlag(16) && !hasFlag(4)) {
                    // A blocked body stops only the x axis while moving purely sideways, and only
                    // the depth axis whenever dir has a vertical bit.
                    if ((dir & dirUp) == 0 && (dir & dirDown) == 0) {
                        if ((dir & dirLeft) != 0 || (dir & dirRight) != 0) {
                            canMoveX = false;
                        }
                    } else {
                        canMoveY = false;
                    }
                }
            }
            this.posX = oldX;
            posY = oldY;
        }
        int tileY = collisionTileAt(this.posX, nextY);
        int tileX = collisionTileAt(nextX, posY);
        // A blocked depth step also clears velY and pushY; a blocked x step keeps velX.
        if (tileY == -1 && (velY != 0 || pushY != 0)) {
            pushY = 0;
            velY = 0;
            canMoveY = false;
        }
        if (tileX == -1 && (velX != 0 || pushX != 0)) {
            canMoveX = false;
        }
        if (canMoveX) {
            // pushX builds up in velX: a push of 3 from velX 0 gives 3, 6 and 9 over three updates
            // while x is free.
            velX += pushX;
            this.posX += velX;
        }
        velZ += gravity;
        if (canMoveY) {
            posY += velY;
        }
        // groundY follows the depth change, so the height above the floor holds, and then adds
        // velZ. posY going from 100 to 105 with groundY 80 and velZ 2 gives groundY 87. Passing
        // the floor while falling snaps back to it.
        groundY += velZ + posY - oldY;
        if (groundY >= posY && velZ > 0) {
            groundY = posY;
        }
    }

    /**
     * The default level is the saved player level plus 2, so 9 for a level 7 player, unless
     * extraParams[0] is positive. The script is the one whose id matches this actor's id; without
     * a match scriptIndex keeps its value. Player sprites go to initPlayer, enemy types get a
     * table, a drop row and a level, and type 68 gets tableA without drops.
     */
    public final void initAnimState() {
        int startLevel = Game.savedLevel + 2;
        wasNear = false;
        dead = false;
        scriptStep = 0;
        for (int i = 0; i < Game.scriptIds.length; i++) {
            if (Game.scriptIds[i] == id) {
                scriptIndex = i;
                break;
            }
        }
        if (extraParams != null && extraParams.length > 0 && extraParams[0] > 0) {
            startLevel = extraParams[0];
        }
        switch (spriteType) {
            case 36:
            case 37:
            case 38:
                initPlayer();
                return;
            case 39:
                animTable = tableD;
                statRow = statRowA;
                setLevel(startLevel);
                return;
            case 40:
                animTable = tableC;
                statRow = statRowB;
                setLevel(startLevel);
                return;
            case 41:
                animTable = tableD;
                statRow = statRowC;
                setLevel(startLevel);
                return;
            case 42:
                animTable = tableD;
                statRow = statRowD;
                setLevel(startLevel);
                return;
            case 43:
                animTable = tableC;
                statRow = statRowE;
                setLevel(startLevel);
                return;
            case 44:
                animTable = tableC;
                statRow = statRowF;
                setLevel(startLevel);
                return;
            case 45:
                animTable = tableC;
                statRow = statRowG;
                setLevel(startLevel);
                return;
            case 46:
                animTable = tableC;
                statRow = statRowH;
                setLevel(startLevel);
                return;
            case 47:
                animTable = tableC;
                statRow = statRowI;
                setLevel(startLevel);
                return;
            case 48:
                animTable = tableB;
                statRow = statRowA;
                setLevel(startLevel);
                return;
            case 49:
                animTable = tableB;
                statRow = statRowB;
                setLevel(startLevel);
                return;
            case 50:
                animTable = tableB;
                statRow = statRowC;
                setLevel(startLevel);
                return;
            case 51:
                animTable = tableB;
                statRow = statRowD;
                setLevel(startLevel);
                return;
            case 52:
                animTable = tableB;
                statRow = statRowE;
                setLevel(startLevel);
                return;
            case 53:
                animTable = tableB;
                statRow = statRowF;
                setLevel(startLevel);
                return;
            case 54:
                animTable = tableB;
                statRow = statRowG;
                setLevel(startLevel);
                return;
            case 55:
                animTable = tableB;
                statRow = statRowH;
                setLevel(startLevel);
                return;
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
                animTable = tableB;
                statRow = statRowA;
                setLevel(startLevel);
                return;
            case 68:
                animTable = tableA;
                setLevel(startLevel);
                break;
            default:
                break;
        }
    }

    /**
     * Clears bits 4, 8, 16 and 64, so the actor updates and draws again. It then does one-time
     * setup by type: sparks choose their action, and the level-up effect moves onto the player.
     */
    public final void updatePhysics() {
        setFlag(92, false);
        switch (spriteType) {
            case 1:
                setupHitEffect();
                return;
            case 2:
                return;
            case 7:
                return;
            case 10:
                posX = player.posX;
                groundY = player.groundY;
                posY = groundY;
                break;
            default:
                break;
        }
    }

    /**
     * One update in fixed order: freeze countdown, scripted walk, animation, script, queued state,
     * per-type routine, then tick. Game over or bit 64 skips everything after the freeze, and bit
     * 8 stops right after the animation.
     */
    public final void updateScript() {
        if (this.hitCooldown > 0) {
            this.hitCooldown--;
            return;
        }
        if (!Game.gameOver && !hasFlag(64)) {
            if (moving) {
                int distX = Math.abs(targetX - posX);
                int distY = Math.abs(targetY - posY);
                // Arrival needs an exact match. Any script waiting on this walk is then resumed.
                if (distX <= 0 && distY <= 0) {
                    moving = false;
                    setAction((byte) 0);
                    if (moveNotifyId != -1) {
                        Game.actorsById[moveNotifyId].endScript();
                        moveNotifyId = -1;
                    }
                } else {
                    // The first update of a walk sets the walk action and the facing.
                    if (subTimer == 0) {
                        changeAction(moveAction, true);
                        dir = targetX - posX < 0 ? dirLeft : dirRight;
                        setFlag(1, dir == dirLeft);
                        subTimer = 1;
                    }
                    int steps = 0;
                    try {
                        // A moveSpeed of 0 throws here and is caught, so the actor does not move.
                        // A distance of 100 at speed 10 moves a tenth of the remaining gap per
                        // update. A gap under the speed is closed in one update, and the longer
                        // axis moves at least 1, so the actor always arrives.
                        steps = Math.max(1, Math.min(MathUtil.distance(distX, distY) / moveSpeed,
                                Math.max(distX, distY)));
                    } catch (Exception ignored) {}
                    if (steps > 0) {
                        posX += (targetX - posX) / steps;
                        posY += (targetY - posY) / steps;
                        groundY = posY;
                    }
                }
                // velX and velY are zeroed so the type routine's moveAndCollide adds nothing to
                // the scripted step.
                velX = 0;
                velY = 0;
                // Frozen or dead actors being walked still run their script and animate but skip
                // the type routine. tick is increased here because the normal path is skipped.
                if (hasFlag(8) || dead) {
                    runScriptStep();
                    tick++;
                    advanceAnimation();
                    return;
                }
            }
            advanceAnimation();
            if (hasFlag(8)) {
                return;
            }
            runScriptStep();
            applyNextAction();
            switch (spriteType) {
                case 1:
                    removeWhenDone();
                    break;
                case 2:
                    updateDamageNumber();
                    break;
                case 7:
                    updateLoot();
                    break;
                case 10:
                    if (frameDone) {
                        setFlag(80, true);
                    }
                    break;
                case 36:
                case 37:
                case 38:
                    updatePlayer();
                    break;
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                    updateEnemy();
                    break;
                case 68:
                    if (tick == 0) {
                        hitFreeze = 3;
                    }
                    updateFire();
                    break;
                case 69:
                    updateSimpleAtk();
                    break;
                case 70:
                case 81:
                    if (tick == 0) {
                        hitFreeze = 1;
                    }
                    // Fan attack of types 70, 81 and 80. During action 1, every third tick up to
                    // 22, it spawns three type 70 shots at angles -30, 0 and 30, plus 180 when the
                    // player faces left. They sit at radius 1 + tick * 8 + tick / 2, which is 52
                    // at tick 6, shifted 50 to the facing side.
                    if (getAnimFrame() == 1) {
                        if (tick > 22) {
                            finishAction();
                            break;
                        }
                        if (tick % 3 == 0) {
                            int offsetX = 50;
                            int radius = 1 + ((tick << 3) + (tick >> 1));
                            if (player.hasFlag(1)) {
                                offsetX = -50;
                            }
                            for (int i = 0; i < 3; i++) {
                                int angle = i * 30 - 30;
                                if (player.hasFlag(1)) {
                                    angle += 180;
                                }
                                int dx = Game.cos(angle) * radius >> 14;
                                int dy = Game.sin(angle) * radius >> 14;
                                Actor shot = Game.spawn(70, 0, true, player);
                                shot.posX = posX + dx + offsetX;
                                shot.groundY = posY + dy;
                                shot.posY = shot.groundY;
                                shot.setLevel(player.level);
                            }
                            Game.playSound(8, 0);
                        }
                        break;
                    }
                    if (tick % 2 == 0) {
                        hitList.clear();
                    }
                    if (tick == 1) {
                        Game.playSound(2, 0);
                        break;
                    }
                    if (frameDone) {
                        finishAction();
                    }
                    break;
                // Most of the following projectile types share one lifecycle. Action 0 plays once.
                // Action 1 runs until a tick limit, counted from its start because tick is reset,
                // or until the actor leaves the view by more than 10. Action 2 then plays once and
                // the actor removes itself with bits 4 and 64.
                case 71:
                    if (frameDone) {
                        if (getAnimFrame() == 0) {
                            changeAction(1, true);
                            tick = 0;
                        } else if (getAnimFrame() == 1 && tick >= 8) {
                            changeAction(2, true);
                        }
                        if (getAnimFrame() == 2 && frameDone) {
                            finishAction();
                        }
                    }
                    break;
                case 72:
                    followOwner();
                    break;
                case 74:
                    if (tick == 0) {
                        hitFreeze = 1;
                    }
                    if (tick % 3 == 0) {
                        hitList.clear();
                    }
                    // Type 74 moves itself and speeds up by 1 per update in its facing direction.
                    posX += velX;
                    if (hasFlag(1)) {
                        velX--;
                    } else {
                        velX++;
                    }
                    if (frameDone) {
                        if (getAnimFrame() == 0) {
                            changeAction(1, true);
                            tick = 0;
                        } else if (getAnimFrame() == 1 && (tick >= 14 || posX < Game.cameraX() - 10
                                || posX > Game.cameraX() + Game.viewWidth() + 10)) {
                            changeAction(2, true);
                        }
                        if (getAnimFrame() == 2 && frameDone) {
                            finishAction();
                        }
                    }
                    break;
                case 75:
                    if (tick % 3 == 0) {
                        hitList.clear();
                    }
                    // Type 75 moves groundY directly by velZ, and velZ drops by 1 each update.
                    groundY += velZ;
                    velZ--;
                    if (frameDone) {
                        if (getAnimFrame() == 0) {
                            changeAction(1, true);
                            tick = 0;
                        } else if (getAnimFrame() == 1 && tick >= 12) {
                            changeAction(2, true);
                        }
                        if (getAnimFrame() == 2 && frameDone) {
                            finishAction();
                        }
                    }
                    break;
                case 76:
                    if (tick == 0) {
                        hitFreeze = 1;
                    }
                    if (frameDone) {
                        if (getAnimFrame() == 0) {
                            changeAction(1, true);
                            tick = 0;
                        } else if (getAnimFrame() == 1 && tick > 6) {
                            changeAction(2, true);
                        }
                        if (getAnimFrame() == 2 && frameDone) {
                            finishAction();
                        }
                    }
                    break;
                case 78:
                    if (tick == 0) {
                        hitFreeze = 1;
                    }
                    if (tick % 2 == 0) {
                        hitList.clear();
                    }
                    if (hasFlag(1)) {
                        velX--;
                    } else {
                        velX++;
                    }
                    posX += velX;
                    if (frameDone) {
                        if (getAnimFrame() == 0) {
                            changeAction(1, true);
                            tick = 0;
                        } else if (getAnimFrame() == 1 && (posX < Game.cameraX() - 10
                                || posX > Game.cameraX() + Game.viewWidth() + 10)) {
                            changeAction(2, true);
                        }
                        if (getAnimFrame() == 2 && frameDone) {
                            finishAction();
                        }
                    }
                    break;
                case 79:
                    if (tick == 0) {
                        hitFreeze = 1;
                    }
                    if (hasFlag(1)) {
                        velX -= 4;
                    } else {
                        velX += 4;
                    }
                    posX += velX;
                    if (frameDone) {
                        if (getAnimFrame() == 0) {
                            changeAction(1, true);
                            tick = 0;
                        } else if (getAnimFrame() == 1 && (posX < Game.cameraX() - 10
                                || posX > Game.cameraX() + Game.viewWidth() + 10)) {
                            changeAction(2, true);
                        }
                        if (getAnimFrame() == 2 && frameDone) {
                            finishAction();
                        }
                    }
                    break;
                case 80:
                    // While the player is in state 3, 4 or 5, this turns the player's facing
                    // around on every update.
                    if (player.animState == 3 || player.animState == 4 || player.animState == 5) {
                        if (player.hasFlag(1)) {
                            player.setFlag(1, false);
                        } else {
                            player.setFlag(1, true);
                        }
                    }
                    if (tick == 0) {
                        hitFreeze = 1;
                    }
                    if (getAnimFrame() == 1) {
                        if (tick > 22) {
                            finishAction();
                            break;
                        }
                        if (tick % 3 == 0) {
                            int offsetX = 50;
                            int radius = 1 + ((tick << 3) + (tick >> 1));
                            if (player.hasFlag(1)) {
                                offsetX = -50;
                            }
                            for (int i = 0; i < 3; i++) {
                                int angle = i * 30 - 30;
                                if (player.hasFlag(1)) {
                                    angle += 180;
                                }
                                int dx = Game.cos(angle) * radius >> 14;
                                int dy = Game.sin(angle) * radius >> 14;
                                Actor shot = Game.spawn(70, 0, true, player);
                                shot.posX = posX + dx + offsetX;
                                shot.groundY = posY + dy;
                                shot.posY = shot.groundY;
                                shot.setLevel(player.level);
                            }
                            Game.playSound(8, 0);
                        }
                        break;
                    }
                    if (tick % 2 == 0) {
                        hitList.clear();
                    }
                    if (tick == 1) {
                        Game.playSound(2, 0);
                        break;
                    }
                    if (frameDone) {
                        finishAction();
                    }
                    break;
                case 82:
                    if (tick == 0) {
                        hitFreeze = 1;
                    }
                    if (tick % 2 == 0) {
                        hitList.clear();
                    }
                    posX += velX;
                    if (hasFlag(1)) {
                        velX -= 2;
                    } else {
                        velX += 2;
                    }
                    if (frameDone) {
                        if (getAnimFrame() == 0) {
                            changeAction(1, true);
                            tick = 0;
                        } else if (getAnimFrame() == 1 && (tick >= 10 || posX < Game.cameraX() - 10
                                || posX > Game.cameraX() + Game.viewWidth() + 10)) {
                            changeAction(2, true);
                        }
                        if (getAnimFrame() == 2 && frameDone) {
                            finishAction();
                        }
                    }
                    break;
                case 83:
                    if (tick == 0) {
                        hitFreeze = 1;
                    }
                    if (tick == 1) {
                        Game.playSound(22, 1);
                    }
                    if (tick % 4 == 0) {
                        hitList.clear();
                    }
                    if (frameDone) {
                        if (getAnimFrame() == 0) {
                            changeAction(1, true);
                            tick = 0;
                        } else if (getAnimFrame() == 1 && tick > 22) {
                            changeAction(2, true);
                        }
                        if (getAnimFrame() == 2 && frameDone) {
                            finishAction();
                        }
                    }
                    break;
                case 84:
                    if (tick == 0) {
                        hitFreeze = 1;
                    }
                    if (tick % 2 == 0) {
                        hitList.clear();
                    }
                    posX += velX;
                    if (hasFlag(1)) {
                        velX -= 2;
                    } else {
                        velX += 2;
                    }
                    if (frameDone) {
                        if (getAnimFrame() == 0) {
                            changeAction(1, true);
                            tick = 0;
                        } else if (getAnimFrame() == 1 && (tick >= 10 || posX < Game.cameraX() - 10
                                || posX > Game.cameraX() + Game.viewWidth() + 10)) {
                            changeAction(2, true);
                        }
                        if (getAnimFrame() == 2 && frameDone) {
                            finishAction();
                        }
                    }
                    break;
                case 85:
                    if (tick == 0) {
                        hitFreeze = 1;
                    }
                    if (tick % 2 == 0) {
                        hitList.clear();
                    }
                    // Type 85 drifts: each update its x speed changes by 2 in a random direction.
                    if (Game.random(0, 1) == 0) {
                        velX -= 2;
                    } else {
                        velX += 2;
                    }
                    posX += velX;
                    if (frameDone) {
                        if (getAnimFrame() == 0) {
                            changeAction(1, true);
                            tick = 0;
                        } else if (getAnimFrame() == 1 && (tick >= 10 || posX < Game.cameraX() - 10
                                || posX > Game.cameraX() + Game.viewWidth() + 10)) {
                            changeAction(2, true);
                        }
                        if (getAnimFrame() == 2 && frameDone) {
                            finishAction();
                        }
                    }
                    break;
                case 86:
                    if (tick == 0) {
                        hitFreeze = 1;
                    }
                    if (tick % 3 == 0) {
                        hitList.clear();
                    }
                    posX += velX;
                    if (hasFlag(1)) {
                        velX--;
                    } else {
                        velX++;
                    }
                    if (frameDone) {
                        if (getAnimFrame() == 0) {
                            changeAction(1, true);
                            tick = 0;
                        } else if (getAnimFrame() == 1 && (posX < Game.cameraX() - 10
                                || posX > Game.cameraX() + Game.viewWidth() + 10)) {
                            changeAction(2, true);
                        }
                        if (getAnimFrame() == 2 && frameDone) {
                            finishAction();
                        }
                    }
                    break;
                case 87:
                case 88:
                    if (tick == 0) {
                        hitFreeze = 1;
                    }
                    if (tick % 2 == 0) {
                        hitList.clear();
                    }
                    posX += velX;
                    if (hasFlag(1)) {
                        velX -= 2;
                    } else {
                        velX += 2;
                    }
                    if (frameDone) {
                        if (getAnimFrame() == 0) {
                            changeAction(1, true);
                            tick = 0;
                        } else if (getAnimFrame() == 1 && (tick >= 10 || posX < Game.cameraX() - 10
                                || posX > Game.cameraX() + Game.viewWidth() + 10)) {
                            changeAction(2, true);
                        }
                        if (getAnimFrame() == 2 && frameDone) {
                            finishAction();
                        }
                    }
                    break;
                // Type 91 is the marker spawned by opcode 77. When it ends, it resumes the script
                // waiting on it.
                case 91:
                    if (frameDone) {
                        if (moveNotifyId != -1) {
                            Game.actorsById[moveNotifyId].endScript();
                            moveNotifyId = -1;
                        }
                        finishAction();
                    }
                    break;
                default:
                    break;
            }
            tick++;
            return;
        }
    }

    /**
     * Negative indices are ignored and leave the script state as it was.
     */
    private void startScript(int scriptIndex) {
        if (scriptIndex < 0) {
            return;
        }
        scriptRunning = true;
        this.scriptIndex = scriptIndex;
        scriptStep = 0;
        scriptWaiting = false;
    }

    /**
     * Resumes a waiting script at its next step. A script's final entry is never run; reaching it
     * returns to the calling script or ends.
     */
    public final void endScript() {
        scriptWaiting = false;
        scriptStep++;
        if (scriptStep < Game.scripts[scriptIndex].length - 1) {
            return;
        }
        popScriptStack();
    }

    /**
     * Returns to the calling script at its saved step, or stops and sets scriptWaiting so nothing
     * runs until the next start.
     */
    private void popScriptStack() {
        if (!scriptStack.empty()) {
            int[] frame = (int[]) scriptStack.pop();
            startScript(frame[0]);
            scriptStep = frame[1];
            return;
        }
        scriptRunning = false;
        scriptWaiting = true;
    }

    private void runScriptStep() {
        if (!scriptRunning) {
            // Sprite type 0 restarts its script as soon as it stops, unless flag 8 is set. Other
            // actors start it when the player enters their trigger box, and the player must leave
            // the box before it can start again.
            if (spriteType == 0) {
                if (!hasFlag(8) && !scriptRunning) {
                    startScript(scriptIndex);
                }
            } else if (inRange(player.posX, player.posY, getTriggerBox()) && !wasNear) {
                wasNear = true;
                startScript(scriptIndex);
            } else if (wasNear && !inRange(player.posX, player.posY, getTriggerBox())) {
                wasNear = false;
            }
        }
        if (!scriptRunning) {
            return;
        }
        if (Game.instance().paused) {
            return;
        }
        // One op per update enters here. Ops that finish at once chain on through advanceScript
        // within the same update.
        runScriptOp(Game.scripts[scriptIndex][scriptStep]);
    }

    /**
     * Ops ending in break fall through to advanceScript, so the next op runs in the same call. Ops
     * that return either advance themselves or wait, with scriptWaiting set, until endScript or
     * advanceScript is called from elsewhere. Jumps store the step before the target, since
     * advanceScript adds one: op 4 with 5 runs step 6 next.
     */
    private void runScriptOp(short[] op) {
        if (scriptWaiting) {
            return;
        }
        switch (op[0]) {
            case -1:
                advanceScript();
                return;
            // With op[1] of 3, the op returns on three updates and advances on the fourth.
            case 0:
                if (loopCount++ >= op[1]) {
                    loopCount = 0;
                    break;
                }
                return;
            // With op[2] of 1 it waits for key 1 << op[1]; otherwise it presses that key and
            // continues.
            case 1:
                if (op[2] == 1) {
                    if (Game.isKeyPressed(1 << op[1])) {
                        break;
                    }
                    return;
                }
                Game.pressKey(1 << op[1]);
                break;
            // Updates script variable op[1] with operation op[2], using the constant op[4] when
            // op[3] is 0 or variable op[5] when op[3] is 1.
            case 2:
                {
                    short var = op[1];
                    short operation = op[2];
                    switch (op[3]) {
                        case 0:
                            Game.scriptVars[var] = calcOp(Game.scriptVars[var], operation, op[4]);
                            break;
                        case 1:
                            Game.scriptVars[var] = calcOp(Game.scriptVars[var], operation, Game.scriptVars[op[5]]);
                            break;
                        default:
                            break;
                    }
                    advanceScript();
                    return;
                }
            // On a false test, the script jumps to the step named by the op's last entry.
            case 3:
                {
                    boolean passed = false;
                    short var = op[1];
                    short comparison = op[2];
                    switch (op[3]) {
                        case 0:
                            passed = compareOp(Game.scriptVars[var], comparison, op[4]);
                            break;
                        case 1:
                            passed = compareOp(Game.scriptVars[var], comparison, Game.scriptVars[op[5]]);
                            break;
                        default:
                            break;
                    }
                    if (passed) {
                        break;
                    }
                    scriptStep = op[op.length - 1];
                    break;
                }
            case 4:
                scriptStep = op[1];
                break;
            case 5:
                advanceScript();
                return;
            case 6:
                advanceScript();
                return;
            case 7:
                scriptStep = op[1];
                break;
            case 8:
                scriptStep = op[1];
                break;
            case 9:
                popScriptStack();
                return;
            // Calls another script by its id, saving the return point just after this op before
            // scriptIndex changes.
            case 10:
                for (int i = 0; i < Game.scriptIds.length; i++) {
                    if (Game.scriptIds[i] == op[1]) {
                        scriptStack.push(new int[]{scriptIndex, scriptStep + 1});
                        scriptIndex = i;
                        break;
                    }
                }
                if (scriptIndex >= 0) {
                    startScript(scriptIndex);
                    return;
                }
                return;
            // The window ops from here on set scriptWaiting and pass this actor to the window they
            // open.
            case 11:
                Game.showTalk(Game.instance(), op[1] == -1 ? null : Game.texts[op[1]], Game.texts[op[2]], op[3],
                        op[4] == 1, this, null);
                scriptWaiting = true;
                return;
            case 12:
                scriptWaiting = true;
                Game.showStatus(Game.instance(), this, null);
                return;
            case 13:
                scriptWaiting = true;
                Game.showPrompt(Game.instance(), "\u63d0\u793a", "\u786e\u8ba4\u5417?", op[1], 0, false, this, null);
                return;
            case 14:
                scriptWaiting = true;
                Game.instance().shop.open(1, this);
                return;
            case 15:
                {
                    scriptWaiting = true;
                    ObjectList choices = new ObjectList();
                    for (int i = 1; i < op.length - 1; i++) {
                        if (op[i] != -1) {
                            choices.add(Game.texts[op[i]]);
                        }
                    }
                    String[] labels = new String[choices.size];
                    choices.copyInto(labels);
                    Game.showChoices(Game.instance(), labels, op[7], this);
                    return;
                }
            // The ten option slots keep their positions: an entry of -1 leaves a null slot.
            case 17:
                {
                    scriptWaiting = true;
                    String[] options = new String[10];
                    int slot = 0;
                    int index = 4;
                    while (index <= 13) {
                        if (op[index] != -1) {
                            options[slot] = Game.texts[op[index]];
                        }
                        index++;
                        slot++;
                    }
                    Game.showMenu(Game.instance(), op[1], this, null, op[2], Game.texts[op[3]], options, op[14] == 1);
                    return;
                }
            case 18:
                {
                    Quest quest = Game.quests[op[1]];
                    short returnStep = op[2];
                    Game.acceptQuest(quest);
                    Game.showQuest(Game.instance(), "\u63a5\u53d7\u4efb\u52a1", quest, 2, -1, null, null, returnStep,
                            this, null);
                    scriptWaiting = true;
                    return;
                }
            case 19:
                {
                    Quest quest = Game.quests[op[1]];
                    quest.rewarded = true;
                    quest.completed = true;
                    Game.completeQuest(quest);
                    Game.showQuest(Game.instance(), "\u4efb\u52a1\u5b8c\u6210", quest, 2, -1, null, null, 0, this,
                            null);
                    scriptWaiting = true;
                    return;
                }
            // Copies 40 goods ids from op[3] to op[42].
            case 20:
                {
                    scriptWaiting = true;
                    short[] goods = new short[40];
                    for (int i = 0; i < goods.length; i++) {
                        goods[i] = op[i + 3];
                    }
                    Game.showTrade(Game.instance(), op[1] == 0, op[2], goods, this, null);
                    return;
                }
            case 21:
                Game.instance().setScreen(21, 7, null);
                break;
            case 22:
                Game.triggerEvent(op[1]);
                break;
            case 23:
                scriptWaiting = true;
                Game.showStorage(Game.instance(), this, null);
                return;
            // Builds a temporary portrait actor from sprite op[1]. The text lines are framed by an
            // empty line above and below.
            case 24:
                {
                    scriptWaiting = true;
                    Actor portrait;
                    if (op[1] != -1) {
                        portrait = new Actor().spawnAt(-1, op[1], 0);
                    } else {
                        portrait = null;
                    }
                    ObjectList lines = new ObjectList();
                    lines.add("");
                    for (int i = 2; i <= 9; i++) {
                        if (op[i] != -1) {
                            lines.add(Game.texts[op[i]]);
                        }
                    }
                    lines.add("");
                    String[] text = new String[lines.size];
                    lines.copyInto(text);
                    Game.showPortrait(Game.instance(), text, portrait, op[14], op[13] == 1, this, null);
                    return;
                }
            case 25:
                scriptWaiting = true;
                Game.showNotice(Game.instance(), Game.texts[op[1]], op[2], op[3], this, null);
                return;
            case 26:
                if (Game.instance().currentDialog() != null) {
                    Game.instance().currentDialog().close();
                }
                advanceScript();
                return;
            // Stores the quest id, or -1 when there is none, in variable op[2]. With op[3] of 1 it
            // opens a quest window with options op[6] to op[15] and waits.
            case 27:
                {
                    Game.scriptVars[op[2]] = -1;
                    Quest quest = Game.findQuest(op[1]);
                    if (quest != null) {
                        scriptWaiting = true;
                        Game.scriptVars[op[2]] = (short) quest.id;
                        if (op[3] == 1) {
                            String[] options = new String[10];
                            int slot = 0;
                            int index = 6;
                            while (index <= 15) {
                                if (op[index] != -1) {
                                    options[slot] = Game.texts[op[index]];
                                }
                                index++;
                                slot++;
                            }
                            Game.showQuest(Game.instance(), "\u4efb\u52a1\u5b8c\u6210", quest, 1, op[4],
                                    Game.texts[op[5]], options, op[1], this, null);
                            return;
                        }
                        advanceScript();
                        return;
                    }
                    advanceScript();
                    return;
                }
            case 28:
                {
                    Game.scriptVars[op[2]] = -1;
                    Quest quest = Game.quests[op[1]];
                    if (quest.completed) {
                        Game.scriptVars[op[2]] = (short) quest.id;
                    }
                    advanceScript();
                    return;
                }
            case 29:
                {
                    Game.scriptVars[op[1]] = -1;
                    Quest quest = Game.currentQuest();
                    if (quest != null) {
                        Game.scriptVars[op[1]] = (short) quest.id;
                    }
                    advanceScript();
                    return;
                }
            // The quest id comes from the variable named by op[1], or from op[2] when that holds
            // -1.
            case 30:
                {
                    short questId = Game.scriptVars[op[1]];
                    if (questId == -1) {
                        questId = Game.scriptVars[op[2]];
                    }
                    Game.quests[questId].rewarded = Game.scriptVars[op[3]] == 1;
                    break;
                }
            case 31:
                {
                    short questId = Game.scriptVars[op[1]];
                    if (questId == -1) {
                        questId = Game.scriptVars[op[2]];
                    }
                    Game.quests[questId].tracked = Game.scriptVars[op[3]] == 1;
                    break;
                }
            // Non-player, non-hostile actors are frozen with bit 8. The player or a hostile actor
            // is marked dead instead, and also frozen when op[2] is 1.
            case 32:
                {
                    Actor actor = Game.actorsById[op[1]];
                    if (actor != player && (actor.sprData.flags & 4) == 0) {
                        actor.setFlag(8, true);
                    } else {
                        if (op[2] == 1) {
                            actor.setFlag(8, true);
                        }
                        actor.dead = true;
                    }
                    actor.groundY = actor.posY;
                    actor.setAction((byte) 0);
                    break;
                }
            case 33:
                {
                    Actor actor = Game.actorsById[op[1]];
                    if (actor != player && (actor.sprData.flags & 4) == 0) {
                        actor.flags &= ~8;
                    } else {
                        actor.dead = false;
                        actor.setFlag(8, false);
                    }
                    advanceScript();
                    return;
                }
            case 34:
                Game.actorsById[op[1]].setAnimFrame(op[2], true, true);
                break;
            case 35:
                {
                    Actor actor = Game.actorsById[op[1]];
                    actor.posX = op[2];
                    actor.groundY = op[3];
                    actor.posY = actor.groundY;
                    break;
                }
            case 36:
                Game.actorsById[op[1]].setFlag(1 << op[2], op[3] == 1);
                break;
            // Spawns sprite op[2] at a fixed spot, owned by actor op[1] unless that is -1, and
            // revives it so it starts active.
            case 37:
                {
                    Actor actor = Game.spawn(op[2], 0, true, null);
                    if (op[1] != -1) {
                        actor.owner = Game.actorsById[op[1]];
                    }
                    actor.posX = op[3];
                    actor.groundY = op[4];
                    actor.posY = actor.groundY;
                    actor.revive();
                    break;
                }
            // Stores actorCount - 1 in variable 1. Opcode 68 uses that variable to pick which of
            // its own operands holds an actor id.
            case 38:
                Game.scriptVars[1] = (short) (Game.actorCount - 1);
                break;
            case 39:
                Game.scriptVars[op[3]] = 0;
                if (Game.actorsById[op[1]].hasFlag(1 << op[2])) {
                    Game.scriptVars[op[3]] = 1;
                }
                advanceScript();
                return;
            // Starts a scripted walk of actor op[1] to (op[4], op[5]) with action op[2] and speed
            // op[3]. Its home moves there too so steering does not pull it back. With op[6] of 1
            // this script waits until arrival.
            case 40:
                {
                    Actor actor = Game.actorsById[op[1]];
                    actor.targetX = op[4];
                    actor.targetY = op[5];
                    actor.homeX = actor.targetX;
                    actor.homeGround = actor.targetY;
                    actor.moving = true;
                    actor.moveSpeed = (byte) op[3];
                    actor.moveAction = (byte) op[2];
                    actor.subTimer = 0;
                    if (op[6] == 1) {
                        scriptWaiting = true;
                        actor.moveNotifyId = id;
                        return;
                    }
                    advanceScript();
                    return;
                }
            case 41:
                {
                    Actor actor = Game.actorsById[op[1]];
                    actor.revive();
                    actor.setFlag(8, op[2] != 1);
                    break;
                }
            case 43:
                Game.setTile(op[1], op[2]);
                break;
            case 44:
                Game.beginCutscene();
                break;
            case 45:
                Game.endScene();
                return;
            case 46:
                scriptWaiting = true;
                Game.openShop(this);
                return;
            case 47:
                scriptWaiting = true;
                Game.openForge(this);
                return;
            case 48:
                Game.cutscene = true;
                break;
            case 49:
                Game.cutscene = false;
                break;
            case 50:
                changeMap(op[1] == 1, op[2] == 1, op[3], op[4], op[5], op[6], op[7] == 1);
                break;
            case 51:
                Game.instance().setMenuVisible(true, false);
                break;
            // With op[2] of 0 the camera is locked onto the actor and set with the last argument
            // true; otherwise it is set without locking. An unknown actor falls back to the
            // player.
            case 52:
                {
                    if (op[2] == 0) {
                        Game.cameraTarget = Game.actorsById[op[1]];
                        if (Game.cameraTarget == null) {
                            Game.cameraTarget = player;
                        }
                        Game.cameraLocked = true;
                        Game.setCameraX(Game.cameraTarget.posX, 0, 0, true);
                        Game.setCameraY(Game.cameraTarget.posY, 0, 0, true);
                        Game.updateCamera();
                        break;
                    }
                    Game.cameraTarget = Game.actorsById[op[1]];
                    if (Game.cameraTarget == null) {
                        Game.cameraTarget = player;
                    }
                    Game.setCameraX(Game.cameraTarget.posX, 0, 0, false);
                    Game.setCameraY(Game.cameraTarget.posY, 0, 0, false);
                    Game.updateCamera();
                    break;
                }
            case 53:
                {
                    // result is 1 when every listed actor is dead
                    int deadCount = 0;
                    int existing = 0;
                    Game.scriptVars[op[op.length - 1]] = 0;
                    for (int i = 1; i <= op.length - 2; i++) {
                        Actor actor;
                        if (op[i] != -1 && (actor = Game.actorsById[op[i]]) != null) {
                            existing++;
                            if (actor.hasFlag(4)) {
                                deadCount++;
                            }
                        }
                    }
                    // An empty list gives 1, since zero present equals zero defeated. Entries of
                    // -1 and unused ids are skipped.
                    if (existing == deadCount) {
                        Game.scriptVars[op[op.length - 1]] = 1;
                    }
                    advanceScript();
                    return;
                }
            case 54:
                {
                    // result is 1 when no hostile actor is left alive
                    Game.scriptVars[op[op.length - 1]] = 0;
                    boolean allDefeated = true;
                    // Scans ids from 0 to actorCount inclusive.
                    for (int i = 0; i <= Game.actorCount; i++) {
                        Actor actor = Game.actorsById[i];
                        if (actor != null && actor.sprData != null
                                && (actor.sprData.flags & 4) != 0 && actor.hp > 0 && !actor.hasFlag(4)) {
                            allDefeated = false;
                            break;
                        }
                    }
                    if (allDefeated) {
                        Game.scriptVars[op[op.length - 1]] = 1;
                    }
                    advanceScript();
                    return;
                }
            case 55:
                Game.setHudVisible(op[1] == 1);
                break;
            case 56:
                Game.autoSave();
                break;
            case 57:
                Game.restoreCheckpoint();
                break;
            case 58:
                Game.setFade(op[1] == 1, op[2] == 1);
                break;
            // Gives 1 when the marker equals the goal on both axes.
            case 60:
                Game.scriptVars[op[op.length - 1]] = (short) (Game.markerY == Game.goalY && Game.markerX == Game.goalX
                        ? 1 : 0);
                break;
            case 61:
                Game.markerX = op[1];
                Game.markerY = op[2];
                break;
            case 62:
                {
                    short itemId = op[1];
                    Game.addItem(itemId, op[2], false);
                    if (op[3] == 1) {
                        scriptWaiting = true;
                        Game.showPrompt(Game.instance(), "\u5f97\u5230",
                                new StringBuffer().append(Game.items[itemId].name).append(" ").append(op[2]).toString(),
                                -1, 1, false, this, null);
                        return;
                    }
                    advanceScript();
                    return;
                }
            case 63:
                {
                    short itemId = op[1];
                    Game.removeItem(itemId, op[2]);
                    if (op[3] == 1) {
                        scriptWaiting = true;
                        Game.showPrompt(Game.instance(), "\u5931\u53bb", Game.items[itemId].name, -1, 1, false, this,
                                null);
                        return;
                    }
                    advanceScript();
                    return;
                }
            case 64:
                {
                    short itemId = op[2];
                    boolean silent = op[1] == 1;
                    Game.addItem(itemId, op[3], silent);
                    break;
                }
            case 65:
                Game.playSound(op[1], op[2]);
                break;
            case 66:
                player.setNextAction((byte) op[1], op[2] == 1);
                break;
            case 67:
                Game.actorsById[op[1]].setNextAction((byte) op[2], op[3] == 1);
                break;
            // The actor id is taken from the operand whose index is script variable 1.
            case 68:
                Game.actorsById[op[Game.scriptVars[1]]].setNextAction((byte) op[2], op[3] == 1);
                break;
            case 69:
                Game.showBanner(2048, Game.hints[op[1]]);
                break;
            // Percentage of hp left: 350 of 1400 gives 25.
            case 70:
                {
                    Actor actor = Game.actorsById[op[1]];
                    Game.scriptVars[op[2]] = (short) (actor.hp * 100 / actor.maxHp);
                    break;
                }
            case 71:
                Game.giveItem(Game.items[op[1]]);
                break;
            case 72:
                Game.unequip(Game.equipment[op[1]]);
                break;
            // Unlocks feature 1 once and waits, with Game.scriptCaller set. If it is already
            // unlocked, the script continues.
            case 73:
                if (!Game.instance().isUnlocked(1)) {
                    Game.instance().unlock(1);
                    Game.scriptCaller = this;
                    scriptWaiting = true;
                    return;
                }
                advanceScript();
                return;
            case 74:
                Game.inputLocked = false;
                break;
            case 75:
                player.refillHp();
                break;
            case 76:
                Game.actorsById[op[1]].refillHp();
                break;
            // Spawns a type 91 marker 50 above actor op[1]. With op[3] of 1 this script waits
            // until the marker ends.
            case 77:
                {
                    Actor anchor = Game.actorsById[op[1]];
                    short action = op[2];
                    if (action == -1) {
                        action = 0;
                    }
                    Actor effect = Game.spawn(91, action, true, this);
                    effect.posX = anchor.posX;
                    effect.groundY = anchor.posY - 50;
                    effect.posY = effect.groundY;
                    if (op[3] == 1) {
                        scriptWaiting = true;
                        effect.moveNotifyId = id;
                        return;
                    }
                    break;
                }
            case 78:
                {
                    Actor talker = Game.actorsById[op[5]];
                    short action = op[6];
                    Game.leadActor.setAnimFrame(action, true, true);
                    speaker = talker;
                    Game.showTalk(Game.instance(), op[1] == -1 ? null : Game.texts[op[1]], Game.texts[op[2]], op[3],
                            op[4] == 1, this, null);
                    scriptWaiting = true;
                    return;
                }
            // Unlisted opcodes return without advancing, so the script stays on that op.
            default:
                return;
        }
        advanceScript();
    }

    /**
     * Moves to the next op and runs it at once, recursing through chains of immediate ops.
     */
    public final void advanceScript() {
        scriptWaiting = false;
        scriptStep++;
        if (scriptStep < Game.scripts[scriptIndex].length - 1) {
            runScriptOp(Game.scripts[scriptIndex][scriptStep]);
            return;
        }
        popScriptStack();
    }

    /**
     * Codes 0 to 5 mean <, <=, >, >=, == and !=; any other code fails.
     */
    private static boolean compareOp(int left, int comparison, int right) {
        switch (comparison) {
            case 0:
                return left < right;
            case 1:
                return left <= right;
            case 2:
                return left > right;
            case 3:
                return left >= right;
            case 4:
                return left == right;
            case 5:
                return left != right;
            default:
                return false;
        }
    }

    /**
     * Codes: 0 set, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7 absolute value
     * of right, 8 and, 9 or, 10 xor, 11 not of right, 12 shift left, 13 shift right. Results over
     * 32767 throw NumberFormatException, so 200 * 200 throws. Results below -32768 wrap on the
     * cast to short.
     */
    private static short calcOp(int left, int operation, int right) {
        int result = left;
        switch (operation) {
            case 0:
                result = right;
                break;
            case 1:
                result = left + right;
                break;
            case 2:
                result = left - right;
                break;
            case 3:
                result = left * right;
                break;
            case 4:
                result = left / right;
                break;
            case 5:
                result = left % right;
                break;
            case 6:
                result = left + right;
                break;
            case 7:
                result = Math.abs(right);
                break;
            case 8:
                result = left & right;
                break;
            case 9:
                result = left | right;
                break;
            case 10:
                result = left ^ right;
                break;
            case 11:
                result = ~right;
                break;
            case 12:
                result = left << right;
                break;
            case 13:
                result = left >> right;
                break;
            default:
                break;
        }
        if (result > 32767) {
            throw new NumberFormatException("script");
        }
        return (short) result;
    }

    /**
     * Draws at posX and groundY relative to the camera, skipping actors with bit 16 or 64 or with
     * sprite flag 1. A damage number of zero draws frame 4. A critical adds frame 3, then the
     * digits are drawn from ten equal slices of the number image.
     */
    public final void paint(Graphics graphics) {
        if (!hasFlag(80) && (sprData.flags & 1) == 0) {
            int screenX = posX - Game.cameraX() + Game.screenOffsetX;
            int screenY = groundY - Game.cameraY() + Game.screenOffsetY;
            switch (spriteType) {
                case 2:
                    if (hp == 0) {
                        drawSprite(graphics, screenX - 60, screenY, 4, false, false);
                        return;
                    }
                    if (targeted) {
                        drawSprite(graphics, screenX - 60, screenY, 3, false, false);
                    }
                    Game.drawNumber(graphics, Game.images[imageIds[0]], String.valueOf(hp), "0123456789", screenX,
                            screenY, Game.images[imageIds[0]].getWidth() / 10, Game.images[imageIds[0]].getHeight(), 17,
                            1, 0);
                    return;
                case 36:
                case 37:
                case 38:
                    drawAt(graphics, screenX, screenY, hasFlag(1), false);
                    return;
                default:
                    drawAt(graphics, screenX, screenY, hasFlag(1), false);
                    break;
            }
        }
    }

    private void updateSimpleAtk() {
        if (frameDone) {
            finishAction();
        }
    }

    /**
     * Builds dropTiers once from the weights 60, 10, 4, 4 and 1. Slots 0 to 59 get tier 0, 60 to
     * 69 tier 1, 70 to 73 tier 2, 74 to 77 tier 3, 78 tier 4, and the last 21 get -1. A roll from
     * 0 to 99 therefore drops 79% of the time, and the tier picks an item id from statRow.
     */
    private int rollDrop() {
        if (statRow == null) {
            return -1;
        }
        int slot = 0;
        int count = 0;
        int tier = 0;
        if (dropTiers == null) {
            // spread the drop tiers over 100 slots by their weights
            dropTiers = new byte[100];
            while (slot < 100) {
                dropTiers[slot] = (byte) tier;
                slot++;
                count++;
                if (tier == -1 || count < dropWeights[tier]) {
                    continue;
                }
                tier++;
                if (tier >= dropWeights.length) {
                    tier = -1;
                }
                count = 0;
            }
        }
        byte rolled = dropTiers[Game.random(0, 99)];
        return rolled != -1 && rolled != Integer.MAX_VALUE ? statRow[rolled] : rolled;
    }

    /**
     * Spawns a type 7 loot actor for a successful roll, with the item kind as its action and the
     * item id in hp. It is placed at the source, given a trigger box of ±10 and kept inside the
     * horizontal bounds.
     */
    private static void spawnLoot(Actor source) {
        int drop = source.rollDrop();
        if (drop < 0) {
            return;
        }
        Actor loot;
        if (drop == Integer.MAX_VALUE) {
            Item[] candidates = Game.itemsInRange(Game.items, source.statRow[4], source.statRow[5]);
            int pick = Game.random(0, candidates.length - 1);
            loot = Game.spawn(7, candidates[pick].kind, false, source);
            loot.sprData.flags = 0;
            loot.hp = candidates[pick].id;
        } else {
            loot = Game.spawn(7, Game.items[drop].kind, false, source);
            loot.sprData.flags = 0;
            // The loot carries the item id in hp. updateLoot reads it back when the loot is
            // picked up.
            loot.hp = drop;
            if (Game.items[drop].kind == 9) {
                // Items of kind 9 carry an amount in mp, drawn between statRow[6] + level and
                // statRow[7] + level. With statRowA (100, 300) at level 5 that is 105 to 305. The
                // item kind is the spawn action, and updateLoot treats action 9 as gold worth
                // mp.
                loot.mp = Game.random(source.statRow[6] + source.level, source.statRow[7] + source.level);
            }
        }
        loot.owner = source;
        loot.copyPosFrom(source);
        loot.animState = 0;
        loot.updatePhysics();
        loot.triggerOffset = new short[]{-10, -10, 10, 10};
        loot.sprData.flags = 0;
        if (isOutLeft(loot.posX)) {
            loot.posX = Game.boundLeft + 10;
            return;
        }
        if (isOutRight(loot.posX)) {
            loot.posX = Game.boundRight - 10;
        }
    }

    /**
     * Loot pops up with velZ -20 and gravity 3, rising 20, 17, 14 and so on before falling back.
     * After landing it waits for the player inside its trigger box widened by 20 on each side. It
     * then gives gold for action 9, or otherwise the item, and removes itself. It moves itself
     * instead of using moveAndCollide.
     */
    private void updateLoot() {
        switch (animState) {
            case 0:
                velZ = -20;
                gravity = 3;
                animState = 1;
                break;
            case 1:
                if (groundY >= posY && velZ > 0) {
                    stopMoving();
                    animState = 2;
                }
                break;
            case 2:
                {
                    short[] pickupArea = getTriggerBox();
                    pickupArea[0] -= 20;
                    pickupArea[1] -= 20;
                    pickupArea[2] += 20;
                    pickupArea[3] += 20;
                    if (inRange(player.posX, player.groundY, pickupArea)) {
                        if (getAnimFrame() == 9) {
                            Game.addGold(mp);
                            Game.instance().showMessage(
                                    new StringBuffer().append("\u5f97\u5230").append(mp).append("\u91d1").toString(),
                                    false, true);
                        } else {
                            if (Game.addItem(hp, 1, false)) {
                                Game.instance().showMessage(
                                        new StringBuffer().append("\u5f97\u5230").append(Game.items[hp].name)
                                                .toString(), false, true);
                            } else {
                                Game.instance().showMessage(
                                        new StringBuffer().append(Game.items[hp].name).append("\u8fc7\u591a")
                                                .toString(), false, true);
                            }
                        }
                        animState = 4;
                        break;
                    }
                    // Keeps tick from growing without bound while the loot waits.
                    if (tick > 300) {
                        tick = 0;
                    }
                    break;
                }
            case 3:
                finishAction();
                break;
            case 4:
                finishAction();
                break;
            default:
                break;
        }
        velX += pushX;
        this.posX += velX;
        velZ += gravity;
        groundY += velZ + velY;
        posY += velY;
        if (groundY >= posY && velZ > 0) {
            groundY = posY;
        }
    }

    private void stopMoving() {
        gravity = 0;
        velZ = 0;
    }

    private void finishAction() {
        setFlag(68, true);
    }

    /**
     * Each call rewrites the same array, so changes made by a caller last only until the next
     * call. updateLoot depends on this so its widening never accumulates.
     */
    private short[] getTriggerBox() {
        triggerBox[0] = (short) (triggerOffset[0] + posX);
        triggerBox[1] = (short) (triggerOffset[1] + posY);
        triggerBox[2] = (short) (triggerOffset[2] + posX);
        triggerBox[3] = (short) (triggerOffset[3] + posY);
        return triggerBox;
    }

    /**
     * On isometric maps the box uses screen coordinates with unscaled offsets, and entries 2 and 3
     * swap while bit 1 is set. Elsewhere offsets are multiplied by 4 around the floor position.
     */
    private short[] getHitBox() {
        if (Game.isometric) {
            // screen position packed as (x << 16) | y
            int packed = Game.toScreen(posX, posY);
            short screenX = (short) (packed >> 16 & 0xffff);
            short screenY = (short) (packed & 0xffff);
            hitBox[0] = (short) (hitOffset[0] + screenX);
            hitBox[1] = (short) (hitOffset[1] + screenY);
            if (hasFlag(1)) {
                hitBox[2] = (short) (hitOffset[3] + screenX);
                hitBox[3] = (short) (hitOffset[2] + screenY);
            } else {
                hitBox[2] = (short) (hitOffset[2] + screenX);
                hitBox[3] = (short) (hitOffset[3] + screenY);
            }
        } else {
            hitBox[0] = (short) ((hitOffset[0] << 2) + posX);
            hitBox[1] = (short) ((hitOffset[1] << 2) + posY);
            hitBox[2] = (short) ((hitOffset[2] << 2) + posX);
            hitBox[3] = (short) ((hitOffset[3] << 2) + posY);
        }
        return hitBox;
    }

    private boolean boxesCollide(short[] first, short[] second) {
        return boxCollides(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
    }

    /**
     * Compares this actor's groundY against the other's posY.
     */
    private boolean inRangeOf(Actor other, int rangeX, int rangeY) {
        return withinRange(posX, groundY, other.posX, other.posY, rangeX, rangeY);
    }

    /**
     * Both distances are inclusive, so a gap exactly equal to the range still counts.
     */
    private static boolean withinRange(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
        int distX = x2 - x1;
        int distY = y2 - y1;
        if (distX < 0) {
            distX = -distX;
        }
        if (distY < 0) {
            distY = -distY;
        }
        if (distY <= rangeY && distX <= rangeX) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive on all four edges.
     */
    private boolean inRange(int x, int y, short[] box) {
        if (!ignoreBounds && box != null && x <= box[2] && y <= box[3] && x >= box[0] && y >= box[1]) {
            return true;
        }
        return false;
    }

    private boolean isCloseInDepth(Actor other) {
        int distY = posY - other.posY;
        if (distY < 0) {
            distY = -distY;
        }
        if (distY <= 12) {
            return true;
        }
        return false;
    }

    /**
     * Reads tile layer 1; callers treat -1 as blocked.
     */
    private static int collisionTileAt(int x, int y) {
        if (Game.isometric) {
            return Game.tileAt(x, y, 1, true, false);
        }
        return Game.tileAt(x, y, 1, false, false);
    }

    public final void copyPosFrom(Actor other) {
        posX = other.posX;
        posY = other.posY;
        groundY = other.groundY;
        homeX = other.homeX;
        homeY = other.homeY;
        homeGround = other.homeGround;
    }

    /**
     * The single | evaluates both sides. A new action resets the frame and clears frameDone.
     * skipFrameAdvance keeps the first frame through the next advanceAnimation.
     */
    public final void setAnimFrame(int action, boolean force, boolean loop) {
        if (force | action != this.animParams[1]) {
            this.animParams[1] = action;
            this.animParams[3] = 0;
            this.animParams[2] = 0;
            this.animParams[0] = sprData.frameIndex(this.animParams[1], this.animParams[2]);
            frameDone = false;
            frameOverride = -1;
            this.animLoop = loop;
            skipFrameAdvance = true;
        }
    }

    /**
     * After a new action the first frame is kept for one call. After that, frameDone is whatever
     * sprData.advance returns.
     */
    public final void advanceAnimation() {
        if (skipFrameAdvance) {
            skipFrameAdvance = false;
            return;
        }
        frameDone = sprData.advance(animParams, animLoop);
    }

    public final void drawAt(Graphics graphics, int x, int y, boolean mirrored, boolean tinted) {
        if (!hidden) {
            drawSprite(graphics, x, y, frameOverride != -1 ? frameOverride : animParams[0], mirrored, tinted);
        }
    }

    /**
     * Draws a given action without restarting it on repeated calls. A non-zero angle shifts the
     * position by a rotated offset packed with x in the high 16 bits and y in the low 16.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int action, int angle, boolean mirrored,
            boolean tinted) {
        setAnimFrame(action, false, true);
        if (angle != 0) {
            int offset = Game.rotateOffset(angle, 0, sprData.actionData[1 + action * 5] & 0xff, 1);
            x -= (offset & ~0xffff) >> 16;
            y -= offset & 0xffff;
        }
        drawAt(graphics, x, y, mirrored, tinted);
    }

    public final void drawSprite(Graphics graphics, int x, int y, int frame, boolean mirrored, boolean tinted) {
        if (!hidden) {
            sprData.draw(graphics, this, x, y, frame, mirrored, tinted);
        }
    }

    public final int getAnimFrame() {
        return animParams[1];
    }

    private int getFrameIndex() {
        return animParams[2];
    }

    /**
     * Edge of the current frame's hurt box. Edges 0 and 2 are both horizontal, as getFrameHurtBox
     * shows.
     */
    private int getHurtBoxEdge(int index, boolean mirrored) {
        return sprData.hurtBoxEdge(animParams[0], index, mirrored);
    }

    /**
     * Attack and hurt boxes are sprite frame edges plus posX and groundY, so they rise with a
     * jump.
     */
    private short[] getFrameAttackBox(boolean mirrored) {
        int frame = animParams[0];
        frameAttackBox[0] = (short) (sprData.attackBoxEdge(frame, 0, mirrored) + posX);
        frameAttackBox[1] = (short) (sprData.attackBoxEdge(frame, 1, mirrored) + groundY);
        frameAttackBox[2] = (short) (sprData.attackBoxEdge(frame, 2, mirrored) + posX);
        frameAttackBox[3] = (short) (sprData.attackBoxEdge(frame, 3, mirrored) + groundY);
        return frameAttackBox;
    }

    private short[] getFrameHurtBox(boolean mirrored) {
        int frame = animParams[0];
        frameHurtBox[0] = (short) (sprData.hurtBoxEdge(frame, 0, mirrored) + posX);
        frameHurtBox[1] = (short) (sprData.hurtBoxEdge(frame, 1, mirrored) + groundY);
        frameHurtBox[2] = (short) (sprData.hurtBoxEdge(frame, 2, mirrored) + posX);
        frameHurtBox[3] = (short) (sprData.hurtBoxEdge(frame, 3, mirrored) + groundY);
        return frameHurtBox;
    }

    /**
     * The overlap must be strict, and a box with zero width and zero height never collides.
     */
    private boolean boxCollides(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2,
            int bottom2) {
        if (!ignoreBounds && !hidden) {
            if (left1 == right1 && top1 == bottom1 || left2 == right2 && top2 == bottom2) {
                return false;
            }
            if (left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Touching edges count as overlap here, unlike in boxCollides.
     */
    public static boolean rectOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
            int height2) {
        if (y2 + height2 >= y1 && y2 <= y1 + height1 && x2 + width2 >= x1 && x2 <= x1 + width1) {
            return true;
        }
        return false;
    }

    private void resetAnimParams() {
        animParams[0] = 0;
        animParams[1] = 0;
        animParams[2] = 0;
        animParams[3] = 0;
        skipFrameAdvance = false;
    }
}
