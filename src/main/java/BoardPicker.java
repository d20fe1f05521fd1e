/*
 * Shows a board-selection screen with one of eight background pictures (frames 0 to 7) between a
 * left and a right arrow. init works out all positions from the picture size and the menu overlay.
 * It must run before draw, because draw dereferences both arrow animations. shiftFrame steps the
 * index and arms a four-tick pressed highlight on the arrow that matches the step's sign, and tick
 * counts that highlight down. After release, tick returns at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardPicker {

    public static int leftX = 0;
    private static int captionY = 0;
    private static int imageY = 0;
    public static int rightX = 0;
    public static int rowY = 0;
    private static int frame = 0;
    private static Animation leftIcon = null;
    private static Animation rightIcon = null;
    private static boolean leftPressed = false;
    private static int leftTimer = 0;
    private static boolean rightPressed = false;
    private static int rightTimer = 0;
    private static Image background = null;
    private static boolean twoSoft = false;

    public static void init() {
        // A nonzero STMAL value selects the layout with a one-line caption placed under the
        // picture; otherwise draw wraps the caption text instead.
        twoSoft = GameResources.getInt("STMAL", 0) != 0;
        frame = 0;
        background = GameResources.loadImage("/res/l" + frame);
        leftIcon = new Animation(39);
        rightIcon = new Animation(40);
        leftPressed = false;
        rightPressed = false;
        int iconW = 0, iconH = 0;
        int bgW, bgH;
        // When the picture file does not load, animation 41 gives the size, and draw uses its
        // frames from then on because background stays null.
        if (background == null) {
            bgW = Animation.getWidthOf(41);
            bgH = Animation.getHeightOf(41);
        } else {
            bgW = background.getWidth();
            bgH = background.getHeight();
        }
        // Centres the picture horizontally, and rightX mirrors leftX; a 240 px screen with a 200
        // px picture gives leftX 20 and rightX 220.
        leftX = (BaseCanvas.screenWidth - bgW) >> 1;
        rightX = BaseCanvas.screenWidth - leftX;
        if (twoSoft) {
            if (Menu.overlayHeight > bgH + GameResources.fontHeight(4)) {
                // The spare height is split into three equal gaps: above the picture, between
                // picture and caption, and below. For example, overlay 150, picture 100 and font
                // 20 give pad 10.
                int pad = (Menu.overlayHeight - bgH - GameResources.fontHeight(4)) / 3;
                imageY = Menu.overlayY + pad;
                captionY = imageY + bgH + pad;
            } else {
                imageY = Menu.overlayY + ((Menu.overlayHeight - bgH) >> 1);
                captionY = BaseCanvas.screenHeight >> 1;
            }
        } else {
            imageY = Menu.overlayY + ((Menu.overlayHeight - bgH) >> 1);
        }
        // Places the arrow row so that its bottom lines up with the picture's bottom edge.
        rowY = imageY + bgH - Animation.getHeightOf(39);
    }

    public static void shiftFrame(int delta) {
        frame += delta;
        // For steps of one, the index wraps from 7 to 0 and from 0 to 7.
        if (frame > 7) frame = 0;
        else if (frame < 0) frame = 7;
        // A highlight that is already running is not re-armed, so repeated steps keep the first
        // countdown.
        if (delta < 0 && !leftPressed) {
            leftPressed = true;
            leftTimer = 4;
        } else if (delta > 0 && !rightPressed) {
            rightPressed = true;
            rightTimer = 4;
        }
        // Reloads only when a picture was loaded before; in fallback mode the frame index alone
        // selects the animation frame. The old image reference is dropped before the new one
        // loads.
        if (background != null) {
            background = null;
            background = GameResources.loadImage("/res/l" + frame);
        }
    }

    public static int currentFrame() {
        // One-based: frames 0 to 7 are reported as 1 to 8.
        return frame + 1;
    }

    public static void release() {
        leftIcon = null;
        rightIcon = null;
        background = null;
    }

    public static void tick() {
        if (leftIcon == null || rightIcon == null) return;
        leftIcon.advance();
        rightIcon.advance();
        if (leftPressed) {
            leftTimer--;
            if (leftTimer < 0) {
                leftPressed = false;
                return;
            }
        }
        if (rightPressed) {
            rightTimer--;
            if (rightTimer < 0) rightPressed = false;
        }
    }

    public static void draw(Graphics g) {
        if (background != null) {
            g.drawImage(background, leftX, imageY, Graphics.TOP | Graphics.LEFT);
        } else {
            Animation.drawFrame(g, leftX, imageY, 41, frame);
        }
        // Each arrow is shifted by the x of part 0 in its animation's current frame, so it moves
        // as the icon animates. Sprite frames 193 and 194 are drawn when idle, and 195 and 196
        // while the pressed timer runs.
        int arrowOffset = Animation.getPartX(39, leftIcon.frameIndex, 0);
        if (leftPressed) {
            SpriteBank.drawFrame(g, leftX + arrowOffset, rowY, 195, Graphics.TOP | Graphics.LEFT);
        } else {
            SpriteBank.drawFrame(g, leftX + arrowOffset, rowY, 193, Graphics.TOP | Graphics.LEFT);
        }
        arrowOffset = Animation.getPartX(40, rightIcon.frameIndex, 0);
        if (rightPressed) {
            SpriteBank.drawFrame(g, rightX + arrowOffset, rowY, 196, Graphics.TOP | Graphics.LEFT);
        } else {
            SpriteBank.drawFrame(g, rightX + arrowOffset, rowY, 194, Graphics.TOP | Graphics.LEFT);
        }
        if (twoSoft) {
            GameResources.drawString(g, GameResources.getString("SELST"),
                    BaseCanvas.screenWidth >> 1, captionY,
                    Graphics.TOP | Graphics.HCENTER, 8);
        } else {
            GameResources.drawWrapped(g, GameResources.getString("SELST"),
                    16, Menu.overlayWidth);
        }
    }
}
