public final class TextItem {
    public int width;
    public int height;
    public int flags;
    public String text;

    public TextItem(int w, int h, int score) {
        text = Integer.toString(score);
        width = w;
        height = h;
        flags = 32;
    }

}
