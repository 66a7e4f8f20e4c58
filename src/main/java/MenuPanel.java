import javax.microedition.lcdui.Graphics;

/**
 * 菜单：主菜单、战斗指令、对话选项与标题列表
 */
public class MenuPanel {

    public String title;
    public String[] items;
    /**
     * Value of each item (skill codes or item indexes), or null.
     */
    public int[] values;
    /**
     * 4 one item at a time (bounds give its centre), 2 one row, 1 a column of boxes 25 pixels apart,
     * 0 a titled list sized by fitItems.
     */
    public int layout;
    /**
     * Frame style of the selected item's box.
     */
    public int style;
    /**
     * 1-based cursor.
     */
    public int selected = 1;
    public int x;
    public int y;
    public int width;
    public int height;
    private int prevKey;
    private int nextKey;
    private int confirmKey;

    public MenuPanel(String title, String[] items, int[] values, int layout) {
        this.title = title;
        this.items = items;
        this.values = values;
        this.layout = layout;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    /**
     * Game key codes that move the cursor back and forward and confirm; back is left to the
     * caller, which tests the key itself.
     */
    public void setKeys(int prev, int next, int confirm, int back) {
        prevKey = prev;
        nextKey = next;
        confirmKey = confirm;
    }

    /**
     * Moves the cursor with the prev and next keys, wrapping at both ends. Returns the 1-based
     * item on confirm, 0 otherwise and always on an empty list.
     */
    public int handleKey(int key) {
        if (items.length == 0) {
            return 0;
        }
        if (key == prevKey) {
            selected--;
            if (selected < 1) {
                selected = items.length;
            }
        } else if (key == nextKey) {
            selected++;
            if (selected > items.length) {
                selected = 1;
            }
        } else if (key == confirmKey) {
            return selected;
        }
        return 0;
    }

    /**
     * Sizes a list (layout 0) to its title and items and centres it above the battle panel.
     */
    public void fitItems() {
        width = guangMing.font.stringWidth(title);
        for (int i = 0; i < items.length; i++) {
            width = Math.max(width, guangMing.font.stringWidth(label(i)));
        }
        width += 24;
        height = (items.length + 1) * guangMing.lineHeight + 8;
        x = (GameCanvas.screenWidth - width) / 2;
        y = Math.max(2, (145 - height) / 2);
    }

    /**
     * List entries carry a two-character prefix that is not shown.
     */
    private String label(int i) {
        return layout == 0 ? items[i].substring(2) : items[i];
    }

    /**
     * Draws the menu; boxStyle is the frame style of the boxes that are not selected. In rows and
     * columns the selected item's text is red.
     */
    public void paint(Graphics g, int boxStyle) {
        g.setFont(guangMing.font);
        int textY = (height - guangMing.font.getHeight()) / 2;
        if (layout == 4) {
            guangMing.drawFrame(g, x - width / 2, y - height / 2, width, height, style);
            g.setColor(0);
            g.drawString(items[selected - 1], x, y - height / 2 + textY, Graphics.TOP | Graphics.HCENTER);
            g.drawString("<", x - width / 2 - 2, y - height / 2 + textY, Graphics.TOP | Graphics.RIGHT);
            g.drawString(">", x + width / 2 + 2, y - height / 2 + textY, Graphics.TOP | Graphics.LEFT);
        } else if (layout == 2) {
            int cell = width / items.length;
            for (int i = 0; i < items.length; i++) {
                guangMing.drawFrame(g, x + i * cell, y, cell, height / 2, i == selected - 1 ? style : boxStyle);
                g.setColor(i == selected - 1 ? 16711680 : 0);
                g.drawString(items[i], x + i * cell + cell / 2, y + (height / 2 - guangMing.font.getHeight()) / 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else if (layout == 1) {
            for (int i = 0; i < items.length; i++) {
                guangMing.drawFrame(g, x, y + i * 25, width, height, i == selected - 1 ? style : boxStyle);
                g.setColor(i == selected - 1 ? 16711680 : 0);
                g.drawString(items[i], x + width / 2, y + i * 25 + textY, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            guangMing.drawFrame(g, x, y, width, height, boxStyle);
            g.setColor(0);
            g.drawString(title, x + width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < items.length; i++) {
                int itemY = y + 4 + (i + 1) * guangMing.lineHeight;
                if (i == selected - 1) {
                    g.setColor(16711680);
                    g.drawString(">", x + 4, itemY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0);
                }
                g.drawString(label(i), x + 14, itemY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
