import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite type as read from its resource, laid out as the README says. Frames face right and
 * are mirrored to face left.
 */
public final class SpriteSet {
    /**
     * Bit 1: not drawn. 2: has a body for moveAndCollide. 4: hostile side. 8: can be hit.
     */
    public int flags;
    /**
     * Global image ids, indexes into Game.images.
     */
    public int[] imageIds;
    /**
     * Five bytes an action: mask, x speed, y speed, jump speed, gravity.
     */
    public byte[] actionData;
    /**
     * Per action, a frame and its duration in updates for each step.
     */
    private byte[][] steps;
    /**
     * Eight shorts a frame: the attack box, then the hurt box, each left, top, right, bottom
     * relative to the actor's point.
     */
    private short[] boxes;
    /**
     * Per frame, seven shorts a part: image index into the actor's imageIds, source x, y, width,
     * height in that image, and the offset of its top left from the actor's point.
     */
    private short[][] parts;

    public SpriteSet(DataInputStream in) throws Exception {
        flags = in.readUnsignedByte();
        imageIds = new int[in.readUnsignedByte()];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = in.readShort();
        }
        int actionCount = in.readUnsignedByte();
        actionData = new byte[actionCount * 5];
        steps = new byte[actionCount][];
        for (int i = 0; i < actionCount; i++) {
            in.readFully(actionData, i * 5, 5);
            steps[i] = new byte[in.readUnsignedByte() * 2];
            in.readFully(steps[i]);
        }
        int frameCount = in.readUnsignedByte();
        boxes = new short[frameCount * 8];
        parts = new short[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < 8; j++) {
                boxes[i * 8 + j] = in.readShort();
            }
            parts[i] = new short[in.readUnsignedByte() * 7];
            for (int j = 0; j < parts[i].length; j++) {
                parts[i][j] = in.readShort();
            }
        }
    }

    public final int frameIndex(int action, int step) {
        return steps[action][step * 2];
    }

    /**
     * anim is {frame, action, step, tick}. Counts one tick and moves to the next step once the
     * step's duration is reached. At the end of the action it wraps to step 0 when loop is set,
     * else stays on the last step, and returns true in both cases; a stopped action keeps
     * returning true.
     */
    public final boolean advance(int[] anim, boolean loop) {
        byte[] action = steps[anim[1]];
        boolean done = false;
        if (++anim[3] >= action[anim[2] * 2 + 1]) {
            if (anim[2] * 2 + 2 < action.length) {
                anim[2]++;
                anim[3] = 0;
            } else {
                done = true;
                if (loop) {
                    anim[2] = 0;
                    anim[3] = 0;
                }
            }
        }
        anim[0] = action[anim[2] * 2];
        return done;
    }

    /**
     * Each part is drawn from Game.images[actor.imageIds[part image]], so an actor can swap its
     * own images. Mirroring flips the parts about x.
     */
    public final void draw(Graphics graphics, Actor actor, int x, int y, int frame, boolean mirrored,
            boolean tinted) {
        short[] frameParts = parts[frame];
        for (int i = 0; i < frameParts.length; i += 7) {
            int width = frameParts[i + 3];
            int offsetX = mirrored ? -frameParts[i + 5] - width : frameParts[i + 5];
            graphics.drawRegion(Game.images[actor.imageIds[frameParts[i]]], frameParts[i + 1], frameParts[i + 2],
                    width, frameParts[i + 4], mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + offsetX,
                    y + frameParts[i + 6], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int attackBoxEdge(int frame, int edge, boolean mirrored) {
        return boxEdge(frame * 8, edge, mirrored);
    }

    public final int hurtBoxEdge(int frame, int edge, boolean mirrored) {
        return boxEdge(frame * 8 + 4, edge, mirrored);
    }

    /**
     * Edges are 0 left, 1 top, 2 right, 3 bottom. Mirrored, the left edge is the negated right
     * one and the right edge the negated left one.
     */
    private int boxEdge(int base, int edge, boolean mirrored) {
        if (mirrored && (edge & 1) == 0) {
            return -boxes[base + 2 - edge];
        }
        return boxes[base + edge];
    }
}
