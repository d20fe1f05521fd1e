/*
 * Runs animated backdrop effects. update advances two corner ornaments and a flake index on every
 * second call. It also ages and removes drop flecks, spawns a falling streak every 30 to 50 calls,
 * and moves streaks down half a cell per call, leaving a fleck as they pass each cell line. render
 * draws the streaks as board cells, the flecks by remaining life, and the ornaments in the bottom
 * corners. initCells must run first: with cellSize 0, the division in update throws
 * ArithmeticException.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Precipitation {

    private static int leftOrnamentFrame = 0;
    private static int leftOrnamentTimer = 20;
    private static int rightOrnamentFrame = 0;
    private static int rightOrnamentTimer = 15;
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
        // tickParity alternates between 1 and 0, so the ornament and flake timers tick only on odd
        // calls.
        if (tickParity % 2 != 0) {
            leftOrnamentTimer--;
            if (leftOrnamentTimer <= 0) {
                leftOrnamentFrame++;
                // The timer stays at or below zero through a sequence, so frames advance on every
                // odd call until the last one. The animation then returns to frame 0 and waits a
                // random pause.
                if (leftOrnamentFrame > Animation.getFrameCount(33) - 1) {
                    leftOrnamentFrame = 0;
                    leftOrnamentTimer = SmsPurchaseCanvas.randomInRange(20, 30);
                }
            }
            rightOrnamentTimer--;
            if (rightOrnamentTimer <= 0) {
                rightOrnamentFrame++;
                if (rightOrnamentFrame > Animation.getFrameCount(34) - 1) {
                    rightOrnamentFrame = 0;
                    rightOrnamentTimer = SmsPurchaseCanvas.randomInRange(15, 35);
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
            // Decrementing i keeps the loop on the element that shifted into the removed slot.
            if (fl.life < 0) drops.removeElementAt(i--);
        }
        nextSpawn--;
        if (nextSpawn <= 0) {
            Bubble b = new Bubble();
            // Sets the top bit and puts a random value, masked to three bits, in the low bits.
            b.state = 0x80000000 | (SmsPurchaseCanvas.randomInRange(0, 5) & 0x7);
            // Keeps a one-cell margin on the left and a two-cell margin on the right.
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
                // Streaks fall half a cell per call. For example, with cellSize 16, y runs 8, 16,
                // 24, 32, and flecks are left at 16 and 32, one cell above the streak and at its
                // centre x.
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
            LevelBoard.drawCell(g, bl.x, bl.y, bl.state);
        }
        int dropFrameCount = Animation.getFrameCount(2);
        Enumeration dropEnum = drops.elements();
        while (dropEnum.hasMoreElements()) {
            Fleck fl = (Fleck)dropEnum.nextElement();
            // As life counts down from the frame count, the frame index counts up from 0, so the
            // drop animation plays forward.
            Animation.drawFrame(g, fl.x, fl.y, 2, dropFrameCount - fl.life);
        }
        // Both ornaments sit above the height of sprite frame 159, 1 px in from each side.
        int ornamentHeight = SpriteBank.frameHeight(159);
        Animation.drawFrame(g, 1, BaseCanvas.screenHeight - ornamentHeight, 33, leftOrnamentFrame);
        Animation.drawFrame(g, BaseCanvas.screenWidth - 1 - Animation.getWidthOf(33),
                BaseCanvas.screenHeight - ornamentHeight, 34, rightOrnamentFrame);
    }
}
