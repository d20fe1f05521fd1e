import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBank {

    public static Image[] images;
    public static byte[] layers;
    public static ShortRect[] frames;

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
            int globalLayerIdx = 0;
            for (int i = 0; i < layerCount; i++) {
                int imgPerLayer = dis.readInt();
                for (int k = 0; k < imgPerLayer; k++) {
                    int frameCount = dis.readInt();
                    for (int f = 0; f < frameCount; f++) {
                        ShortRect sr = new ShortRect();
                        frames[globalFrameIdx++] = sr;
                        sr.left = (short)globalLayerIdx;
                        sr.top = dis.readShort();
                        sr.right = dis.readShort();
                        sr.bottom = dis.readShort();
                        sr.flags = dis.readShort();
                    }
                    layers[globalLayerIdx++] = (byte)i;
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
        if (idx < 0 || idx >= frames.length) return 0;
        return frames[idx].bottom;
    }

    public static int frameHeight(int idx) {
        if (idx < 0 || idx >= frames.length) return 0;
        return frames[idx].flags;
    }

    private static void loadImage(int frameIdx) {
        if (frameIdx < 0 || frameIdx >= frames.length) return;
        ShortRect sr = frames[frameIdx];
        if (images[sr.left] != null) return;
        images[sr.left] = GameResources.loadImage("/res/p" + sr.left);
    }

    public static void drawFrame(Graphics g, int x, int y, int frameIdx, int anchor) {
        if (frameIdx < 0 || frameIdx >= frames.length) return;
        ShortRect sr = frames[frameIdx];
        if ((anchor & Graphics.RIGHT) != 0) x -= sr.bottom;
        if ((anchor & Graphics.BOTTOM) != 0) y -= sr.flags;
        if ((anchor & Graphics.HCENTER) != 0) x -= sr.bottom >> 1;
        if ((anchor & Graphics.VCENTER) != 0) y -= sr.flags >> 1;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, sr.bottom, sr.flags);
        if (images[sr.left] == null) loadImage(frameIdx);
        g.drawImage(images[sr.left], x - sr.top, y - sr.right, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
