/** One frame of an animation, as Animation.load reads it from /res/anim.ani. */
public final class Frame {
    public int left;
    public int top;
    public int right;
    public int bottom;
    /** parts[0] sprite frame, parts[1] x, parts[2] y, parts[3] flags of each part. */
    public int[][] parts = new int[4][];
    public int duration;
    public int offsetX;
    public int offsetY;
    public int anchor1X;
    public int anchor1Y;
    public int anchor2X;
    public int anchor2Y;
    public int anchor3X;
    public int anchor3Y;
    public int anchor4X;
    public int anchor4Y;
}
