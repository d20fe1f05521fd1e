/*
 * Indexes a sprite atlas. load reads /res/pic.ndx into one flat table of source rectangles, each
 * tagged with an atlas image number, and each atlas image loads on the first draw that needs it.
 * load must succeed before the other methods are used, since they all index the frames table.
 * drawFrame applies the anchor, clips to the rectangle, draws the whole atlas offset so that only
 * that frame shows, and then restores the clip.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBank {

    public static Image[] images;
    public static byte[] layers;
    public static ShortRect[] frames;

    /**
     * The file holds three ints (layer, image and frame counts). Then each layer gives its image
     * count, each image its frame count, and each frame four shorts. Frames and images are
     * numbered consecutively across layers. Any exception returns false.
     */
    public static boolean load() {
        try {
            InputStream is = ResourceUtil.openResource("/res/pic.ndx");
            DataInputStream dis = new DataInputStream(is);
            int layerCount = dis.readInt();
            int totalImages = dis.readInt();
            int totalFrames = dis.readInt();
            images = new Image[totalImages];
            layers = new byte[totalImages];
            frames = new ShortRect[totalFrames];
            int globalFrameIdx = 0;
            int globalImageIdx = 0;
            for (int i = 0; i < layerCount; i++) {
                int imgPerLayer = dis.readInt();
                for (int k = 0; k < imgPerLayer; k++) {
                    int frameCount = dis.readInt();
                    for (int f = 0; f < frameCount; f++) {
                        ShortRect sr = new ShortRect();
                        frames[globalFrameIdx++] = sr;
                        sr.image = (short)globalImageIdx;
                        sr.srcX = dis.readShort();
                        sr.srcY = dis.readShort();
                        sr.width = dis.readShort();
                        sr.height = dis.readShort();
                    }
                    // Records which layer each atlas image came from.
                    layers[globalImageIdx++] = (byte)i;
                }
            }
            dis.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int frameWidth(int idx) {
        // An out-of-range index gives 0 instead of throwing.
        if (idx < 0 || idx >= frames.length) return 0;
        return frames[idx].width;
    }

    public static int frameHeight(int idx) {
        if (idx < 0 || idx >= frames.length) return 0;
        return frames[idx].height;
    }

    private static void loadImage(int frameIdx) {
        if (frameIdx < 0 || frameIdx >= frames.length) return;
        ShortRect sr = frames[frameIdx];
        // An atlas image that is already loaded is reused, so each file is read once.
        if (images[sr.image] != null) return;
        images[sr.image] = GameResources.loadImage("/res/p" + sr.image);
    }

    public static void drawFrame(Graphics g, int x, int y, int frameIdx, int anchor) {
        if (frameIdx < 0 || frameIdx >= frames.length) return;
        ShortRect sr = frames[frameIdx];
        // Converts the anchor to a top-left corner; HCENTER with a width of 30 moves x left by 15.
        if ((anchor & Graphics.RIGHT) != 0) x -= sr.width;
        if ((anchor & Graphics.BOTTOM) != 0) y -= sr.height;
        if ((anchor & Graphics.HCENTER) != 0) x -= sr.width >> 1;
        if ((anchor & Graphics.VCENTER) != 0) y -= sr.height >> 1;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the current clip, and drawing the atlas shifted by srcX and
        // srcY puts the frame's rectangle exactly at x, y.
        g.clipRect(x, y, sr.width, sr.height);
        if (images[sr.image] == null) loadImage(frameIdx);
        g.drawImage(images[sr.image], x - sr.srcX, y - sr.srcY, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip so that later drawing is not confined to this frame.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
