/*
 * Loads every animation from one resource into two static tables: per-animation bounds and
 * per-animation arrays of Frame objects. Instances then track playback of one animation, and
 * static helpers draw any loaded frame. load must succeed before any instance is built or any
 * other member is called, since they all index those tables. Each frame keeps its sprite parts in
 * four parallel arrays: sprite frame id, x, y and a visible flag. Drawing adds the caller's
 * position, the frame offset and the part offset, then hands the sprite to SpriteBank.drawFrame.
 * advance steps through frames forward, or backward when the pingpong bit is set, and raises an
 * end flag each time the sequence wraps.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/*
 * Sprite animation: frames built from sprite parts, with anchors
 * and forward or reverse playback
 */
public final class Animation {
    /**
     * Four values per animation read straight from the file; only indices 2 and 3 are read back,
     * as width and height.
     */
    private static int[][] bounds;

    private static Frame[][] animations;   // frames of every animation

    /**
     * Distinct bits so they can be OR'd into flags; only the pingpong, pause and end-reached bits
     * are tested by this class.
     */
    public final static int FLAG_CLIPPED = 0x01;
    /**
     * When set, playback runs from the last frame down to frame 0 instead of upward.
     */
    public final static int FLAGS_MASK_PINGPONG = 0x02;
    public final static int FLAG_EPISODE_END_REACHED = 0x08;
    public final static int FLAG_PAUSE = 0x04;

    public int animIndex = 0;   // animation episode id
    public int frameIndex = 0;   // animation episode frame id
    public int frameTime = 0;     // how much time elapsed from observing frame
    /**
     * A short, cleared whenever the frame sequence wraps, so it counts ticks of the current pass
     * only.
     */
    public short elapsed = 0;             // ticks since the episode started

    /**
     * Starts with only the clipped bit, so a new instance plays forward from frame 0.
     */
    public int flags = FLAG_CLIPPED;



    /**
     * Constructor
     *
     * @param animID Animation index to use
     */
    public Animation(int animID) {
        animIndex = animID;
        // animIndex must be set first because reset reads the frame count of that animation in
        // reverse mode.
        reset();
    }

    public final void reset() {
        // Clears end-reached and pause but keeps pingpong and clipped, so the playback direction
        // survives a reset.
        flags &= (~(FLAG_EPISODE_END_REACHED | FLAG_PAUSE));

        if ((flags & FLAGS_MASK_PINGPONG) == 0)
            frameIndex = 0;
        else // reverse playback
            frameIndex = animations[animIndex].length - 1;

        frameTime = 0;
        elapsed = 0;
    }

    public final void rewind() {
        // Jumps to the final frame of the current direction: the last index when playing forward,
        // index 0 when reversed; frameTime and flags are left as they are.
        if ((flags & FLAGS_MASK_PINGPONG) == 0)
            frameIndex = animations[animIndex].length - 1;
        else
            frameIndex = 0;
    }

    public final static int getFrameCount(int animID) {
        return animations[animID].length;
    }

    public final static int getPartCount(int animID, int frameID) {
        // All four part arrays of a frame share one length, so the sprite-id row gives the part
        // count.
        return animations[animID][frameID].parts[0].length;
    }


    /**
     * One tick of playback. For example, with a frame duration of 3, frameTime becomes 1, 2, 3,
     * and on reaching 3 it resets to 0 and the frame moves. A duration of 0 or 1 changes frame on
     * every tick.
     */
    public final void advance() {
        // While paused, neither frameTime nor elapsed moves.
        if ((flags & FLAG_PAUSE) == 0) {
            frameTime++;
            elapsed++;

            if ((flags & FLAGS_MASK_PINGPONG) == 0) {
                if (frameTime >= animations[animIndex][frameIndex].duration) {
                    frameTime = 0;
                    frameIndex++;
                    // Wrapping past the last frame restarts at 0 and raises the end flag, then
                    // returns so the flag is not cleared in the same tick.
                    if (frameIndex >= animations[animIndex].length) {
                        frameIndex = 0;
                        elapsed = 0;
                        flags |= FLAG_EPISODE_END_REACHED;
                        return;
                    }
                    // The end flag stays raised through the whole first frame of the new pass and
                    // is cleared at the next non-wrapping frame change.
                    flags &= (~FLAG_EPISODE_END_REACHED);
                }
            } else {
                if (frameTime >= animations[animIndex][frameIndex].duration) {
                    frameTime = 0;
                    frameIndex--;
                    // The reverse wrap mirrors the forward one, restarting at the last frame.
                    if (frameIndex < 0) {
                        frameIndex = animations[animIndex].length - 1;
                        elapsed = 0;
                        flags |= FLAG_EPISODE_END_REACHED;
                        return;
                    }
                    flags &= (~FLAG_EPISODE_END_REACHED);
                }
            }
        }
    }

    /**
     * Blit a single part of a sprite frame
     *
     * @param g
     * @param x
     * @param y
     * @param sprID
     * @param frameID
     * @param part
     */
    public static void drawFrameParts(Graphics g, int x, int y, int sprID, int frameID, int part) {
        // An out-of-range frameID draws nothing; sprID is used as is.
        if (frameID < 0 || frameID >= animations[sprID].length)
            return;
        Frame f = animations[sprID][frameID];

        // Draws only when part is below the part count and its visible flag is nonzero.
        if (part < f.parts[0].length && f.parts[3][part] != 0)
            SpriteBank.drawFrame(g, x + f.offsetX + f.parts[1][part], y + f.offsetY + f.parts[2][part], f.parts[0][part], 0);
    }

    /**
     * Get sprite's frame part X coord
     *
     * @param animID
     * @param frameID
     * @param part
     * @return
     */
    public static int getPartX(int animID, int frameID, int part) {
        Frame f = animations[animID][frameID];

        // A part outside the range yields 0, not the bare frame offset.
        if (part < 0 || part >= f.parts[0].length)
            return 0;

        return f.offsetX + f.parts[1][part];
    }

    /**
     * Get sprite's frame part Y coord
     *
     * @param animID
     * @param frameID
     * @param part
     * @return
     */
    public static int getPartY(int animID, int frameID, int part) {
        Frame f = animations[animID][frameID];

        if (part < 0 || part >= f.parts[0].length)
            return 0;

        return f.offsetY + f.parts[2][part];
    }

    public static void drawFrame(Graphics g, int x, int y, int sprID, int frameID) {
        if (frameID < 0 || frameID >= animations[sprID].length)
            return;
        Frame f = animations[sprID][frameID];
        int j = f.parts[0].length;
        // Parts are drawn in stored order, so later parts paint over earlier ones.
        for (int i = 0; i < j; i++) {
            if (f.parts[3][i] != 0)
                SpriteBank.drawFrame(g, x + f.offsetX + f.parts[1][i], y + f.offsetY + f.parts[2][i], f.parts[0][i], 0);
        }
    }

    /**
     * Draws the first endAt parts. endAt must not exceed the part count, because parts up to endAt
     * - 1 are indexed directly.
     */
    public static void drawFramePartsClipped(Graphics g, int x, int y, int sprID, int frameID, int endAt) {
        if (frameID < 0 || frameID >= animations[sprID].length)
            return;
        Frame f = animations[sprID][frameID];
        int j = f.parts[0].length;
        int i;
        for (i = 0; i < endAt; i++) {
            if (f.parts[3][i] != 0)
                SpriteBank.drawFrame(g, x + f.offsetX + f.parts[1][i], y + f.offsetY + f.parts[2][i], f.parts[0][i], 0);
        }
        // When parts remain, the last part's sprite is drawn at the position of part endAt without
        // checking its visible flag. For example, with 5 parts and endAt 2, parts 0 and 1 are
        // drawn, then the sprite of part 4 at the offsets of part 2.
        if (endAt < j)
            SpriteBank.drawFrame(g, x + f.offsetX + f.parts[1][i], y + f.offsetY + f.parts[2][i], f.parts[0][j - 1], 0);
    }

    public final void drawCurrent(Graphics g, int x, int y) {
        // Uses the instance's current frame with no range check, so frameIndex must stay within
        // the animation, which advance, reset and rewind ensure.
        Frame f = animations[animIndex][frameIndex];
        int j = f.parts[0].length;
        for (int i = 0; i < j; i++) {
            if (f.parts[3][i] != 0)
                SpriteBank.drawFrame(g, x + f.offsetX + f.parts[1][i], y + f.offsetY + f.parts[2][i], f.parts[0][i], 0);
        }
    }

    public final int getWidth() {
        return bounds[animIndex][2];
    }

    public final int getHeight() {
        return bounds[animIndex][3];
    }

    public final static int getHeightOf(int animID) {
        return bounds[animID][3];
    }

    public final static int getWidthOf(int animID) {
        return bounds[animID][2];
    }

    /**
     * Anchor ids 1 to 4 select a stored anchor; any other id adds 0 and returns the frame offset
     * alone. Anchors the file did not supply keep the value Frame starts with.
     */
    public final int getOffsetX(int anchorID) {
        Frame f = animations[animIndex][frameIndex];
        int rv = 0;
        switch (anchorID) {
            case 1:
                rv = f.anchor1X;
                break;
            case 2:
                rv = f.anchor2X;
                break;
            case 3:
                rv = f.anchor3X;
                break;
            case 4:
                rv = f.anchor4X;
                break;
            default:
                break;
        }
        return f.offsetX + rv;
    }

    public final int getOffsetY(int anchorID) {
        Frame f = animations[animIndex][frameIndex];
        int rv = 0;
        switch (anchorID) {
            case 1:
                rv = f.anchor1Y;
                break;
            case 2:
                rv = f.anchor2Y;
                break;
            case 3:
                rv = f.anchor3Y;
                break;
            case 4:
                rv = f.anchor4Y;
                break;
            default:
                break;
        }

        return f.offsetY + rv;
    }

    /**
     * Load all animations from a resource file
     *
     * @param fileName
     * @return true on success
     */
    public static boolean load(String fileName) {

        // Reads, in order: an int version, an int animation count, then for each animation a short
        // frame count and four bounds shorts, followed by that many frames. Any exception,
        // including running out of data, returns false and can leave the tables partly filled.
        try {
            InputStream is = ResourceUtil.openResource(fileName);
            DataInputStream input = new DataInputStream(is);

            // Only bit 0 of the version is used; it picks byte-sized or short-sized anchors.
            int version = input.readInt();

            int N = input.readInt();
            // Both tables are replaced outright, so a second load discards everything loaded
            // before.
            animations = new Frame[N][];
            bounds = new int[N][4];

            for (int n = 0; n < N; n++) {
                short E, j;
                Frame frame;
                E = input.readShort();

                bounds[n][0] = input.readShort();
                bounds[n][1] = input.readShort();
                bounds[n][2] = input.readShort();
                bounds[n][3] = input.readShort();

                // A frame count of zero or less leaves animations[n] null, and no frame data is
                // read for that animation.
                if (E > 0) {
                    animations[n] = new Frame[E];

                    for (j = 0; j < E; j++) {
                        animations[n][j] = new Frame();
                        frame = animations[n][j];

                        frame.left = input.readShort();
                        frame.top = input.readShort();
                        frame.right = input.readShort();
                        frame.bottom = input.readShort();
                        // Width and height in the file become edges here; for example, left 4 with
                        // width 10 gives right 14.
                        frame.bottom += frame.top;
                        frame.right += frame.left;
                        // A signed byte, so at most 127 parts; a negative count makes the array
                        // allocation throw, and load then returns false.
                        int M = input.readByte();

                        frame.parts[0] = new int[M];
                        frame.parts[1] = new int[M];
                        frame.parts[2] = new int[M];
                        frame.parts[3] = new int[M];

                        // Ticks this frame stays on screen, as compared against frameTime in
                        // advance.
                        frame.duration = input.readByte();
                        frame.offsetX = input.readShort();
                        frame.offsetY = input.readShort();

                        // anchors are stored as bytes or shorts depending on the version bit
                        int D = input.readByte();
                        // D is the number of anchors stored. Anchor k is read only when D is at
                        // least k, so the anchors always come in order 1 to 4.
                        if (D > 0) {
                            if ((version & 1) == 0) {
                                frame.anchor1X = input.readByte();
                                frame.anchor1Y = input.readByte();
                            } else {
                                frame.anchor1X = input.readShort();
                                frame.anchor1Y = input.readShort();
                            }
                        }

                        if (D > 1) {
                            if ((version & 1) == 0) {
                                frame.anchor2X = input.readByte();
                                frame.anchor2Y = input.readByte();
                            } else {
                                frame.anchor2X = input.readShort();
                                frame.anchor2Y = input.readShort();
                            }
                        }

                        if (D > 2) {
                            if ((version & 1) == 0) {
                                frame.anchor3X = input.readByte();
                                frame.anchor3Y = input.readByte();
                            } else {
                                frame.anchor3X = input.readShort();
                                frame.anchor3Y = input.readShort();
                            }
                        }

                        if (D > 3) {
                            if ((version & 1) == 0) {
                                frame.anchor4X = input.readByte();
                                frame.anchor4Y = input.readByte();
                            } else {
                                frame.anchor4X = input.readShort();
                                frame.anchor4Y = input.readShort();
                            }
                        }

                        // Each part is stored as sprite frame id, x and y; every loaded part
                        // starts visible.
                        for (int i = 0; i < M; i++) {
                            frame.parts[0][i] = input.readShort();
                            frame.parts[1][i] = input.readShort();
                            frame.parts[2][i] = input.readShort();
                            frame.parts[3][i] = 1;
                        }
                    }
                }
            }

            input.close();
            return true;

        } catch (Exception e) {
            // Any I/O or format failure lands here and returns false without closing the stream.
            return false;
        }
    }
}
