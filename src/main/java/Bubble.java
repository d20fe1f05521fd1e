public final class Bubble {
	public int xPos;
	public int yPos;
	public int animFrame = 0;
	public int animTicks = 0;
	public boolean enabled = true;
}
