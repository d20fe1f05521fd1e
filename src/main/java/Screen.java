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

public class Screen extends Canvas {

	public static int mode = 0;
	public boolean paused = false;
	public static boolean canRequest;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static Screen instance;
	public static Image logoImage;
	public static byte gameState;
	public static byte lastState;
	public static byte resumeState;
	public static boolean sizeDirty;
	public TextRecord session;
	public int tick = 0;
	public static byte elapsedPeriods = 0;
	public static byte stage = (byte) 0;
	public static byte subStage = (byte) 0;
	public static String secondaryText;
	public static String primaryText;
	public static Font smallFont;

	static {
		sizeDirty = false;
		smallFont = Font.getFont(0, 0, 8);

	}

	public Screen() {
		lastState = (byte) 0;
		instance = this;
		setFullScreenMode(true);
		loadSaveData();
		session = PayCodes.createPayInfo("146", "003", null, null, "6");
	}

	public final void paint(Graphics g) {
		instance.drawExtras(g);
		if (MenuController.pendingCategory) {
			// every 1200 frames one period is counted and persisted
			tick++;
			if (tick >= 1200) {
				elapsedPeriods =(byte) (elapsedPeriods + 1);
				saveData();
				tick = 0;
			}
			if (elapsedPeriods >= 8) {
				if (session.height == 1) {
					switch (stage) {
						case (byte) 0 :
							gameState = (byte) 102;
							break;
						case (byte) 1 :
							gameState = (byte) 103;
							break;
						case (byte) 2 :
							gameState = (byte) 104;
							break;
						case (byte) 3 :
							gameState = (byte) 105;
							break;
						case (byte) 4 :
							gameState = (byte) 106;
							break;
						case (byte) 5 :
							gameState = (byte) 107;
							break;
						case (byte) 6 :
							gameState = (byte) 108;
							break;
						default :
							break;
					}
				} else {
					switch (subStage) {
						case (byte) 0 :
							gameState = (byte) 102;
							break;
						case (byte) 1 :
							gameState = (byte) 103;
							break;
						case (byte) 2 :
							gameState = (byte) 104;
							break;
						default :
							break;
					}
				}
				MenuController.pendingCategory = false;
			}
		}
	}

	public boolean drawExtras(Graphics g) {
		return false;
	}

	public static void repaintAll() {
		instance.repaint();
		instance.serviceRepaints();
	}

	public static final void requestRepaint() {
		repaintAll();
	}

	public void keyPressed(int keyCode) {
		KeyState.keyPressed(keyCode, this);
	}

	public void keyReleased(int keyCode) {
		KeyState.keyReleased();
	}

	public boolean initScreenSize() {
		gameState = (byte) 100;
		screenHeight = getHeight();
		screenWidth = getWidth();
		return true;
	}

	public void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		sizeDirty = true;
	}

	public static void loadSaveData() {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore("time", true);
			if (db.getNumRecords() != 0) {
				byte[] bytes = db.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
				elapsedPeriods = in.readByte();
				System.out.println(new StringBuffer("===========111111111111111111111==>>>>>").append(elapsedPeriods).toString());
				stage = in.readByte();
				subStage = in.readByte();
				primaryText = in.readUTF();
				secondaryText = in.readUTF();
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

	public static void saveData() {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore("time", true);
			ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(outBytes);
			out.write(elapsedPeriods);
			System.out.println(new StringBuffer("=============>>>>>").append(elapsedPeriods).toString());
			out.write(stage);
			out.write(subStage);
			out.writeUTF(primaryText);
			out.writeUTF(secondaryText);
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
	public static String[] wrapText(String str, int maxWidth) {
		Vector result = new Vector();
		if (str != null) {
			int origin = 0;
			int len = str.length();
			boolean newline = false;
			int wLength = 0;
			while (origin < len) {
				do {
					wLength++;
					if (wLength + origin >= len) {
						break;
					}
				} while (smallFont.substringWidth(str, origin, wLength + 1) < maxWidth);
				int opt = len - origin > wLength ? origin + wLength :  len;
				String currentLine = str.substring(origin, opt);
				int i = currentLine.indexOf('\n');
				if (i == -1) {
					result.addElement(currentLine);
					newline = true;
				} else {
					opt = (opt - (currentLine.length() - i)) + 1;
					currentLine = currentLine.substring(0, i);
					if (!newline || currentLine.length() != 0)  {
						result.addElement(currentLine);
					}
					newline = false;
				}
				origin = opt;
				wLength = 0;
			}
		}
		String[] out = new String[result.size()];
		result.copyInto(out);
		return out;
	}

	public void hideNotify() {
		Main.pauseGame();
		this.paused = true;
	}

	public void showNotify() {
		resumeGame();
	}

	public final void resumeGame() {
		if (gameState == (byte) 3) {
			gameState = resumeState;
			if (MenuController.currentMenu == 5) {
				this.paused = true;
			}
		}
		mode = 5;
		if (!(gameState == (byte) 1 || LevelBoard.phase < (byte) 4 || LevelBoard.phase >= (byte) 7)) {
			SmsPurchaseCanvas.sessionActive = true;
		}
		System.gc();
	}

	public static boolean openUrl(String url) {
		if (!canRequest) {
			return false;
		}
		try {
			return Main.instance.platformRequest(url);
		} catch (Exception e) {
			return false;
		}
	}
}
