public final class TextRecord {
    public String name;
    public String number;
    public String url;
    public String author;
    public String comment;
    public int width;
    public int height;
}
