/** A board cell visited by LevelBoard's chain and line scans, with the scan's flag bits. */
public final class Visit {
    public int x;
    public int y;
    /**
     * The scan's flag bits, held in a byte, so bit 7 reads negative.
     */
    public byte flags;

    public Visit(int x, int y, byte flags) {
        this.x = x;
        this.y = y;
        this.flags = flags;
    }
}
