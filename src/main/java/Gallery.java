/*
 * Drives a paged picture gallery whose unlocked pages are /res/back1 up to
 * SmsPurchaseCanvas.totalPoints. init loads the first page. With fewer than eight points, init
 * also fills lines with a locked message and, when SMS is supported and a number is configured, a
 * purchase offer. changePage steps through the pages, wrapping between 1 and 8, and shows text
 * instead of an image past the unlocked ones. draw renders whichever page is current, and cleanup
 * releases the text and image.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gallery {
	private static int pageIndex;
	public static boolean hasImage = false;
	public static int smsState = 0;
	private static Image pageImage = null;
	public static Vector lines = null;

	public static void init() {
		lines = new Vector();
		pageIndex = 1;
		if (pageIndex <= SmsPurchaseCanvas.totalPoints) {
			pageImage = GameResources.loadImage(new StringBuffer("/res/back").append(pageIndex).toString());
			hasImage = true;
		}
		if (SmsPurchaseCanvas.totalPoints < 8) {
			GameResources.wrapText(lines, GameResources.getString("GAL_CLOSED"), 8, 0);
			if (SmsSender.isSupported() && GameResources.getStringOr("GAL_SMS_NUM", "").length() > 0) {
				smsState = 1;
				String v = GameResources.getString("GAL_BUY");
				// substitute the price placeholder
				int i = v.indexOf("%pp%");
				if (i != -1) {
					// Only the first %pp% is replaced.
					v = new StringBuffer(String.valueOf(v.substring(0, i))).append(GameResources.getString("GAL_SMS_PR")).append(v.substring(i + "%pp%".length())).toString();
				}
				// Each newline-separated part is wrapped on its own so the explicit breaks are
				// kept.
				String[] s = GameResources.split(v, '\n');
				for (i = 0; i < s.length; i++) {
					GameResources.wrapText(lines, s[i], 8, 0);
				}
			}
		}
	}

	public static void changePage(int dir) {
		// dir 10 reports a failed SMS: the failure message replaces the text, and the stepping
		// below still runs with dir 10.
		if (dir == 10) {
			smsState = 2;
			lines.removeAllElements();
			GameResources.wrapText(lines, GameResources.getString("SMS_FAIL"), 8, 0);
		}
		// Stepping stops at the edges: going back from page 1 while locked, or going forward from
		// the text page at totalPoints+1.
		if ((SmsPurchaseCanvas.totalPoints < 8 && dir < 0 && pageIndex == 1) || (dir > 0 && pageIndex == SmsPurchaseCanvas.totalPoints + 1)) {
			return;
		}
		if (pageImage != null) {
			pageImage = null;
			System.gc();
		}
		pageIndex += dir;
		// Wraps around; for example, with all eight pages unlocked, going forward from 8 gives 1.
		if (pageIndex > 8) {
			pageIndex = 1;
		} else if (pageIndex < 1) {
			pageIndex = 8;
		}
		if (pageIndex <= SmsPurchaseCanvas.totalPoints) {
			pageImage = GameResources.loadImage(new StringBuffer("/res/back").append(pageIndex).toString());
			hasImage = true;
			return;
		}
		// Any page past the unlocked ones collapses into the single text page totalPoints+1. For
		// example, with totalPoints 3, going back from page 1 gives 8, which becomes 4.
		hasImage = false;
		pageIndex = SmsPurchaseCanvas.totalPoints + 1;
	}

	public static void cleanup() {
		lines.removeAllElements();
		lines = null;
		if (pageImage != null) {
			pageImage = null;
			System.gc();
		}
	}

	public static void draw(Graphics g) {
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		g.setColor(1977394);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		if (hasImage) {
			// Anchor 3 is HCENTER|VCENTER, so the page is centred on screen.
			g.drawImage(pageImage, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, 3);
			SpriteBank.drawFrame(g, 0, BaseCanvas.screenHeight, 177, 36);
			SpriteBank.drawFrame(g, BaseCanvas.screenWidth, BaseCanvas.screenHeight, 173, 40);
		} else if (smsState == 1) {
			Menu.drawMessages(g, lines, 8, true, true);
		} else {
			Menu.drawMessages(g, lines, 8, true, false);
		}
	}
}
