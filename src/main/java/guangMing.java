import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口：创建唯一的 GameCanvas 并显示，另提供文字与边框的绘制工具
 */
public class guangMing extends MIDlet {

    public static guangMing midlet;
    public static Font font;
    /**
     * Line step of the help and story texts.
     */
    public static int lineHeight;
    /**
     * Pixels the help or story text is scrolled by; firstLine is the first line shown.
     */
    public static int scrollY;
    public static int firstLine;
    /**
     * Start index of each text line, as Integer; filled by GameCanvas.changeState.
     */
    public static Vector lineStarts;
    /**
     * Read from /0.map by GameCanvas.loadActionsAndTitle: [kind][row][frame] -> parts of 8 shorts each, {image
     * number in GameCanvas.imageCache, source x, source y, width, height, dx, dy, transform}.
     */
    public static short[][][][] actionFrames;
    /**
     * The Graphics the canvas paints with, handed over at the top of GameCanvas.paint for shadeArea.
     */
    public static Graphics graphics;

    protected void startApp() {
        if (midlet == null) {
            midlet = this;
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            lineHeight = font.getHeight() + 2;
            Display.getDisplay(this).setCurrent(new GameCanvas());
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Returns line n of text, without its closing '/r'.
     */
    private static String line(String text, int n) {
        int start = ((Integer) lineStarts.elementAt(n)).intValue();
        int end = n + 1 < lineStarts.size() ? ((Integer) lineStarts.elementAt(n + 1)).intValue() : text.length();
        String s = text.substring(start, end);
        if (s.endsWith("/r")) {
            s = s.substring(0, s.length() - 2);
        }
        return s;
    }

    /**
     * Help screen: draws the lines from firstLine, moved up by scrollY, inside the box.
     */
    public static void drawText(Graphics g, String text, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setFont(font);
        g.setColor(16777215);
        for (int i = firstLine; i < lineStarts.size(); i++) {
            int lineY = y + 4 + i * lineHeight - scrollY;
            if (lineY > y + h) {
                break;
            }
            g.drawString(line(text, i), x + 8, lineY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Story texts: the lines rise as scrollY grows; those above y or below y + h are skipped.
     * Mode 1 draws white text, others black.
     */
    public static void drawScrollText(Graphics g, String text, int x, int y, int h, int mode) {
        g.setFont(font);
        g.setColor(mode == 1 ? 16777215 : 0);
        for (int i = 0; i < lineStarts.size(); i++) {
            int lineY = y + i * lineHeight - scrollY;
            if (lineY > -lineHeight && lineY < y + h) {
                g.drawString(line(text, i), x, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Boxes: 1 battle notices, 2 resume box and popups, 3 plain white box, 5 and 6 the dialog boxes
     * of the controlled unit and of others.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        int fill = 16773336;
        int border = 6307888;
        if (style == 1) {
            fill = 15259816;
            border = 8405024;
        } else if (style == 3) {
            fill = 16777215;
            border = 0;
        } else if (style == 5) {
            fill = 15265272;
            border = 4219008;
        } else if (style == 6) {
            fill = 16314576;
            border = 8413248;
        }
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * Darkens an area of what has been painted so far, through the Graphics handed over by paint.
     */
    public static void shadeArea(int x, int y, int w, int h) {
        int[] shade = new int[w * h];
        for (int i = 0; i < shade.length; i++) {
            shade[i] = 0x90000000;
        }
        graphics.drawRGB(shade, 0, w, x, y, w, h, true);
    }
}
