/*
 * Animates a screen transition in which 26 horizontal strips of one image slide apart to reveal a
 * centred image beneath. setImages resets progress. Each advance call adds screenWidth/segmentSize
 * and returns 1 once the strips have moved a full width. drawTransition repaints only after
 * advance or when Main.forceRedraw is set.
 */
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
		// With segmentSize at half the width, each advance adds 2 pixels; for example, a
		// 240-pixel-wide screen takes 120 steps.
		segmentSize = BaseCanvas.screenWidth >> 1;
	}

	public static int advance() {
		needsRedraw = true;
		int maxSteps = BaseCanvas.screenWidth / segmentSize;
		progress += maxSteps;
		return progress >= BaseCanvas.screenWidth ? 1 : 0;
	}

	// draws the center image covered by alternating strips sliding apart
	public static boolean drawTransition(Graphics g) {
		if (!needsRedraw) {
			if (!Main.forceRedraw) {
				return false;
			}
		}
		needsRedraw = false;
		int x = BaseCanvas.screenWidth >> 1;
		int y = BaseCanvas.screenHeight >> 1;
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		g.setColor(1977394);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		g.drawImage(centerImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
		// The +1 lets 26 strips cover the whole height despite integer division.
		int stripH = (BaseCanvas.screenHeight / 26) + 1;
		int stripY = 0;
		int stripW = BaseCanvas.screenWidth - progress;
		for (int i = 0; i < 26; i++) {
			// Even strips keep the left part and odd strips the part from progress onward, so the
			// two sets appear to slide in opposite directions as the visible width shrinks.
			g.setClip((i & 1) == 0 ? 0 : progress, stripY, stripW, stripH);
			g.drawImage(stripImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
			stripY += stripH;
		}
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		return true;
	}
}
