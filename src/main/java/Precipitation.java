import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Precipitation {

    private static int windCount = 0;
    private static int spawnTimer = 20;
    private static int burstIndex = 0;
    private static int burstTimer = 15;
    public static int flakeIndex = 0;
    private static int flakeTimer = 5;
    private static Vector streaks = new Vector();
    private static Vector drops = new Vector();
    private static int cellSize = 0;
    private static int halfCell = 0;
    private static int nextSpawn = 0;
    private static byte tickParity = 0;

    public static void initCells() {
        cellSize = SpriteBank.frameWidth(7);
        halfCell = cellSize >> 1;
    }

    public static void update() {
        tickParity++;
        if (tickParity % 2 != 0) {
            spawnTimer--;
            if (spawnTimer <= 0) {
                windCount++;
                if (windCount > Animation.getFrameCount(33) - 1) {
                    windCount = 0;
                    spawnTimer = SmsPurchaseCanvas.randomInRange(20, 30);
                }
            }
            burstTimer--;
            if (burstTimer <= 0) {
                burstIndex++;
                if (burstIndex > Animation.getFrameCount(34) - 1) {
                    burstIndex = 0;
                    burstTimer = SmsPurchaseCanvas.randomInRange(15, 35);
                }
            }
            flakeTimer--;
            if (flakeTimer <= 0) {
                flakeIndex++;
                if (flakeIndex > Animation.getFrameCount(35) - 1) {
                    flakeIndex = 0;
                    flakeTimer = SmsPurchaseCanvas.randomInRange(10, 30);
                }
            }
        } else {
            tickParity = 0;
        }
        for (int i = 0; i < drops.size(); i++) {
            Fleck fl = (Fleck)drops.elementAt(i);
            fl.life--;
            if (fl.life < 0) drops.removeElementAt(i--);
        }
        nextSpawn--;
        if (nextSpawn <= 0) {
            Bubble b = new Bubble();
            b.state = 0x80000000 | (SmsPurchaseCanvas.randomInRange(0, 5) & 0x7);
            b.x = SmsPurchaseCanvas.randomInRange(cellSize, BaseCanvas.screenWidth - (cellSize << 1));
            b.y = 0;
            streaks.addElement(b);
            nextSpawn = SmsPurchaseCanvas.randomInRange(30, 50);
        }
        for (int i = 0; i < streaks.size(); i++) {
            Bubble streak = (Bubble)streaks.elementAt(i);
            streak.y += halfCell;
            if (streak.y < BaseCanvas.screenHeight) {
                int curY = streak.y;
                if (curY / cellSize >= 1 && (curY % cellSize) < halfCell) {
                    drops.addElement(new Fleck(streak.x + halfCell, streak.y - cellSize));
                }
            } else {
                streaks.removeElementAt(i--);
            }
        }
    }

    public static void render(Graphics g) {
        Enumeration streakEnum = streaks.elements();
        while (streakEnum.hasMoreElements()) {
            Bubble bl = (Bubble)streakEnum.nextElement();
            LevelBoard.drawCell(g, 0 + bl.x, 0 + bl.y, bl.state);
        }
        int dropFrameCount = Animation.getFrameCount(2);
        Enumeration dropEnum = drops.elements();
        while (dropEnum.hasMoreElements()) {
            Fleck fl = (Fleck)dropEnum.nextElement();
            Animation.drawFrame(g, 0 + fl.x, 0 + fl.y, 2, dropFrameCount - fl.life);
        }
        int windHeight = SpriteBank.frameHeight(159);
        Animation.drawFrame(g, 1, BaseCanvas.screenHeight - windHeight, 33, windCount);
        Animation.drawFrame(g, BaseCanvas.screenWidth - 1 - Animation.getWidthOf(33),
                BaseCanvas.screenHeight - windHeight, 34, burstIndex);
    }
}
