import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the strings a paint draws and draws nothing else.
 */
public class RecordingGraphics extends Graphics {

    public Vector strings = new Vector();
    /**
     * The colour each string of strings was drawn in, as Integer.
     */
    public Vector colors = new Vector();
    private int color;
    public Vector images = new Vector();
    /**
     * Filled rectangles, as int[] {x, y, w, h}.
     */
    public Vector rects = new Vector();

    /**
     * Paints the canvas once more, on the event thread like the emulator's own paints.
     */
    public static RecordingGraphics paintNow() {
        final RecordingGraphics g = new RecordingGraphics();
        GameDriver.onEventThread(new Runnable() {
            public void run() {
                GameCanvas.instance.paint(g);
            }
        });
        return g;
    }

    public static Vector paintedStrings() {
        return paintNow().strings;
    }

    public void drawString(String s, int x, int y, int anchor) {
        strings.addElement(s);
        colors.addElement(new Integer(color));
    }

    public void setClip(int x, int y, int w, int h) {
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setFont(Font font) {
    }

    public void fillRect(int x, int y, int w, int h) {
        rects.addElement(new int[]{x, y, w, h});
    }

    public void drawRect(int x, int y, int w, int h) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void fillArc(int x, int y, int w, int h, int start, int arc) {
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        images.addElement(img);
    }

    public void drawRegion(Image src, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
    }

    public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
    }
}
