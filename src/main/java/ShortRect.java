public final class ShortRect {
    public short left;
    public short top;
    public short right;
    public short bottom;
    public short flags;
}
