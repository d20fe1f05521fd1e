import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Transition {
	public static int segmentSize = 176;
	public static Image stripImage;
	public static Image centerImage;
	public static int progress = 0;
	public static boolean needsRedraw;

	public static void setImages(Image strip, Image center) {
		stripImage = strip;
		centerImage = center;
		progress = 0;
		segmentSize = Screen.screenWidth >> 1;
	}

	public static int advance() {
		needsRedraw = true;
		int maxSteps = Screen.screenWidth / segmentSize;
		progress += maxSteps;
		return progress >= Screen.screenWidth ? 1 : 0;
	}

	// draws the center image covered by alternating strips sliding apart
	public static boolean drawTransition(Graphics g) {
		if (!needsRedraw) {
			if (!Main.forceRedraw) {
				return false;
			}
		}
		needsRedraw = false;
		int x = Screen.screenWidth >> 1;
		int y = Screen.screenHeight >> 1;
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		g.setColor(1977394);
		g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		g.drawImage(centerImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
		int stripH = (Screen.screenHeight / 26) + 1;
		int stripY = 0;
		int stripW = Screen.screenWidth - progress;
		for (int i = 0; i < 26; i++) {
			g.setClip((i & 1) == 0 ? 0 : progress, stripY, stripW, stripH);
			g.drawImage(stripImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
			stripY += stripH;
		}
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		return true;
	}
}
