/**
 * Position and remaining frame count of one animation-2 drop.
 */
public final class Fleck {
    public int x;
    public int y;
    public int life;

    public Fleck(int x, int y) {
        this.x = x;
        this.y = y;
        this.life = Animation.getFrameCount(2);
    }
}
