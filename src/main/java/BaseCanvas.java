/*
 * Provides the full-screen canvas that game screens subclass through drawScreen, and publishes the
 * screen size, current state and the single instance in static fields. paint delegates drawing to
 * drawScreen. While Menu.pendingCategory is set, paint also counts frames into persisted periods,
 * and after eight periods it picks a state from 102 onward based on the sent counters.
 * loadSaveData and persist share one record in the store "time", holding three bytes and two UTF
 * strings that are read and written in the same order. Key events go to KeyState, and hide/show
 * notifications pause the game and restore the previous state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BaseCanvas extends Canvas {

	public static int musicResumeDelay = 0;
	public boolean musicResumePending = false;
	public static boolean gmgEnabled;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static BaseCanvas instance;
	public static Image splashImage;
	/**
	 * Current screen state code: initScreenSize sets it to 100, the period check in paint sets it
	 * to 102 onward, and onResume replaces 3 with previousState.
	 */
	public static byte state;
	public static byte lastState;
	public static byte frameCount;
	public static byte previousState;
	public static boolean sizeChangePending;
	/**
	 * Payment descriptor built in the constructor; its price decides which of the two sent
	 * counters paint consults.
	 */
	public TextRecord order;
	public int tick = 0;
	/**
	 * Number of 1200-frame periods counted so far, saved as the first byte of the record; being a
	 * byte, it wraps after 127.
	 */
	public static byte elapsedPeriods = 0;
	public static byte sentCount = (byte) 0;
	public static byte altSentCount = (byte) 0;
	public static String pendingPort;
	public static String pendingAddress;
	public static Font font;

	static {
		sizeChangePending = false;
		font = Font.getFont(0, 0, 8);
		// persist() writes both with writeUTF, which refuses null: the record store "time" kept nothing
		pendingAddress = "";
		pendingPort = "";

	}

	public BaseCanvas() {
		lastState = (byte) 0;
		instance = this;
		setFullScreenMode(true);
		// Saved counters and the pending address and port are restored here, before the order is
		// built, so paint sees the stored period count from the first frame.
		loadSaveData();
		order = PayCodes.createPayInfo("146", "003", null, null, "6");
	}

	public final void paint(Graphics g) {
		instance.drawScreen(g);
		if (Menu.pendingCategory) {
			// every 1200 frames one period is counted and persisted
			tick++;
			if (tick >= 1200) {
				elapsedPeriods =(byte) (elapsedPeriods + 1);
				// Saving at each period boundary lets the count survive restarts; tick is not
				// saved, so up to 1199 frames of a partial period are lost on exit.
				persist();
				tick = 0;
			}
			// After eight periods the state comes from the number of recorded sends. With price 1,
			// sentCount 0–6 maps to states 102–108; otherwise altSentCount 0–2 maps to 102–104.
			// Larger counts leave the state unchanged. For example, sentCount 2 gives state 104.
			if (elapsedPeriods >= 8) {
				if (order.price == 1) {
					switch (sentCount) {
						case (byte) 0 :
							state = (byte) 102;
							break;
						case (byte) 1 :
							state = (byte) 103;
							break;
						case (byte) 2 :
							state = (byte) 104;
							break;
						case (byte) 3 :
							state = (byte) 105;
							break;
						case (byte) 4 :
							state = (byte) 106;
							break;
						case (byte) 5 :
							state = (byte) 107;
							break;
						case (byte) 6 :
							state = (byte) 108;
							break;
						default :
							break;
					}
				} else {
					switch (altSentCount) {
						case (byte) 0 :
							state = (byte) 102;
							break;
						case (byte) 1 :
							state = (byte) 103;
							break;
						case (byte) 2 :
							state = (byte) 104;
							break;
						default :
							break;
					}
				}
				// Clearing the flag stops both the counting and this check, so the state switch
				// happens once until something sets the flag again.
				Menu.pendingCategory = false;
			}
		}
	}

	/**
	 * Hook for subclasses; the base version draws nothing, and paint ignores the returned value.
	 */
	public boolean drawScreen(Graphics g) {
		return false;
	}

	/**
	 * Requests a repaint and blocks until it has been serviced, so paint has run by the time this
	 * returns.
	 */
	public static void present() {
		instance.repaint();
		instance.serviceRepaints();
	}

	public static final void refresh() {
		present();
	}

	public void keyPressed(int keyCode) {
		KeyState.keyPressed(keyCode, this);
	}

	public void keyReleased(int keyCode) {
		KeyState.keyReleased();
	}

	/**
	 * Takes the current canvas size and enters state 100; it always returns true.
	 */
	public boolean initScreenSize() {
		state = (byte) 100;
		screenHeight = getHeight();
		screenWidth = getWidth();
		return true;
	}

	/**
	 * Only stores the new size and raises sizeChangePending; reacting to the flag is left to other
	 * code.
	 */
	public void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		sizeChangePending = true;
	}

	/**
	 * Reads record 1 in the layout persist writes: the period byte, sentCount, altSentCount, then
	 * the address and port as UTF. An empty store leaves the defaults. Any exception, such as a
	 * short record, is swallowed, so fields read before the failure keep their new values.
	 */
	public static void loadSaveData() {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore("time", true);
			if (db.getNumRecords() != 0) {
				byte[] bytes = db.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
				elapsedPeriods = in.readByte();
				System.out.println(new StringBuffer("===========111111111111111111111==>>>>>").append(elapsedPeriods).toString());
				sentCount = in.readByte();
				altSentCount = in.readByte();
				pendingAddress = in.readUTF();
				pendingPort = in.readUTF();
			}
		} catch (Exception e2) {
		} finally {
			if (db != null) {
				try {
					db.closeRecordStore();
				} catch (Exception e3) {
				}
			}
		}
	}

	/**
	 * Rebuilds the whole record from the current fields. It adds the record when the store is
	 * empty and otherwise overwrites record 1. Failures are ignored.
	 */
	public static void persist() {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore("time", true);
			ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(outBytes);
			// write(int) stores only the low byte, which matches readByte on load.
			out.write(elapsedPeriods);
			System.out.println(new StringBuffer("=============>>>>>").append(elapsedPeriods).toString());
			out.write(sentCount);
			out.write(altSentCount);
			out.writeUTF(pendingAddress);
			out.writeUTF(pendingPort);
			byte[] bytes = outBytes.toByteArray();
			out.close();
			if (db.getNumRecords() == 0) {
				db.addRecord(bytes, 0, bytes.length);
			} else {
				db.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception e2) {
		} finally {
			if (db != null) {
				try {
					db.closeRecordStore();
				} catch (Exception e3) {
				}
			}
		}
	}

	// splits text into lines no wider than maxWidth, honouring '\n'
	public static String[] wrapLines(String str, int maxWidth) {
		Vector result = new Vector();
		if (str != null) {
			int origin = 0;
			int len = str.length();
			boolean newline = false;
			int wLength = 0;
			while (origin < len) {
				// wLength grows one character at a time until one more would reach maxWidth or the
				// text runs out. At least one character is always taken, so even a single too-wide
				// character still advances origin.
				do {
					wLength++;
					if (wLength + origin >= len) {
						break;
					}
				} while (font.substringWidth(str, origin, wLength + 1) < maxWidth);
				int lineEnd = len - origin > wLength ? origin + wLength :  len;
				String currentLine = str.substring(origin, lineEnd);
				int i = currentLine.indexOf('\n');
				if (i == -1) {
					result.addElement(currentLine);
					newline = true;
				} else {
					// When the candidate holds a newline, the line is cut before it and the next
					// origin lands just past it. For example, origin 0 and candidate "ab\ncd"
					// (length 5, i 2) give lineEnd 5-(5-2)+1 = 3.
					lineEnd = (lineEnd - (currentLine.length() - i)) + 1;
					currentLine = currentLine.substring(0, i);
					// An empty segment right after a width-wrapped line is dropped, so a newline
					// that falls exactly at a wrap point adds no blank line; consecutive newlines
					// still produce blank lines.
					if (!newline || currentLine.length() != 0)  {
						result.addElement(currentLine);
					}
					newline = false;
				}
				origin = lineEnd;
				wLength = 0;
			}
		}
		String[] out = new String[result.size()];
		result.copyInto(out);
		return out;
	}

	public void hideNotify() {
		Main.pauseGame();
		// Flags the music to resume after the game is paused on hide.
		this.musicResumePending = true;
	}

	public void showNotify() {
		onResume();
	}

	public final void onResume() {
		// State 3 is taken as a pause and replaced by previousState; music resumption is flagged
		// only in the menu stage. musicResumeDelay is reset to 5 on every resume.
		if (state == (byte) 3) {
			state = previousState;
			if (Menu.musicStage == Menu.STAGE_MENU) {
				this.musicResumePending = true;
			}
		}
		musicResumeDelay = 5;
		// Marks the SMS purchase session active only when state is not 1 and LevelBoard.gameState
		// is 4, 5 or 6.
		if (!(state == (byte) 1 || LevelBoard.gameState < (byte) 4 || LevelBoard.gameState >= (byte) 7)) {
			SmsPurchaseCanvas.sessionActive = true;
		}
		System.gc();
	}

	/**
	 * Returns false without calling the platform when gmgEnabled is off or the request throws;
	 * otherwise it returns the platformRequest result.
	 */
	public static boolean openUrl(String url) {
		if (!gmgEnabled) {
			return false;
		}
		try {
			return Main.instance.platformRequest(url);
		} catch (Exception e) {
			return false;
		}
	}
}
