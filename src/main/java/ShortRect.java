/**
 * Holds an image index and a source rectangle as short fields, with no behaviour.
 */
public final class ShortRect {
    public short image;
    public short srcX;
    public short srcY;
    public short width;
    public short height;
}
