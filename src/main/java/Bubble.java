/**
 * Plain holder for one bubble's position, state, id and pending-sound flag.
 */
public final class Bubble {
	public int x;
	public int y;
	public int state = 0;
	public int id = 0;
	public boolean soundPending = true;
}
