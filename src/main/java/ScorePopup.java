/**
 * Holds a score as text at position (w, h), with life starting at 32.
 */
public final class ScorePopup {
    public int x;
    public int y;
    public int life;
    public String text;

    public ScorePopup(int w, int h, int score) {
        text = Integer.toString(score);
        x = w;
        y = h;
        life = 32;
    }

}
