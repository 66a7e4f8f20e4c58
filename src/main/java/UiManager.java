/*
 * Runs the screens that sit outside the map and battle: the pause menu with its status, items and
 * system pages, a single page opened by the script, and the load page reached from the main menu.
 * open loads the page images, builds the two MenuPanel lists and picks the starting view, so it
 * must run before handleKey and paint. handleKey moves between pages through view and returns a
 * code for the caller to act on, while paint only draws whatever view holds. The items page reads
 * and changes BattleUnit.itemCounts and the hero's equipment slots. The system page writes the
 * whole game as one record store record, which the load page later reads back and hands to
 * GameCanvas.loadSaveGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 菜单界面：暂停菜单、状态、物品、系统（储存）、读取存档，以及脚本打开的页面
 */
public class UiManager {

    /**
     * Written by the script's 'C' command and tested by its 'N' condition.
     */
    public static byte[] switches = new byte[16];
    public static Image cursorImage;
    /**
     * [0] page frame, [1] face on the status page, [2] item icons, [3] save slot icon; [2] and [3]
     * are dropped when a page closes.
     */
    public static Image[] panelImages = new Image[4];
    /**
     * Page the script's 'U' command opens: PAGE_STATUS, PAGE_ITEMS or PAGE_SYSTEM.
     */
    public static int page;
    /**
     * Pause menu items, and those of its system page; handed over by the GameCanvas constructor.
     */
    public static String[] pauseItems;
    public static String[] systemItems;
    public static final int PAGE_STATUS = 0;
    public static final int PAGE_ITEMS = 1;
    public static final int PAGE_SYSTEM = 2;
    private static final int PAGE_MENU = 3;
    private static final int PAGE_LOAD = 4;
    /**
     * Name of the record store that holds the single save record.
     */
    private static final String STORE = "guangMing";

    /**
     * True when the page was opened by the script: leaving it returns 1.
     */
    private boolean scriptPage;
    /**
     * Current page, one of the PAGE_ constants; handleKey and paint both branch on it.
     */
    private int view;
    private MenuPanel menu;
    private MenuPanel systemMenu;
    /**
     * Item indexes listed on the items page, and the cursor into them.
     */
    private int[] listed;
    private int cursor;
    /**
     * Notice drawn in a box near the bottom of the page; show and close reset it to null.
     */
    private String message;
    /**
     * Bytes of the save record as read by readSave when the load page opens, or null when there is
     * none.
     */
    private byte[] saved;

    /**
     * 0 the pause menu, 8 the page asked by the script ('U'), -1 the load page from the main menu.
     */
    public void open(int mode) {
        scriptPage = mode == 8;
        message = null;
        if (mode == 0) {
            // Lists the map images so closing the menu can reload them, and frees them meanwhile.
            GameCanvas.releaseSceneImages(0);
        }
        // A failed load stops the remaining loads and leaves those entries as they were; drawPart
        // and TileMap.drawRegion draw nothing for a null image, so paint still works without them.
        try {
            cursorImage = Image.createImage("/cursor.png");
            panelImages[0] = Image.createImage("/m.png");
            panelImages[1] = Image.createImage("/h0.png");
            panelImages[2] = Image.createImage("/24.png");
            panelImages[3] = Image.createImage("/fu0.png");
        } catch (IOException e) {
        }
        menu = new MenuPanel("菜单", pauseItems, null, 1);
        menu.setBounds(63, 40, 50, 20);
        // Keys 3 and 4 move the cursor and 5 confirms; MenuPanel ignores the back key 6, so
        // handleKey tests that key itself.
        menu.setKeys(3, 4, 5, 6);
        menu.style = 2;
        String[] system = systemItems;
        // The script's system list keeps only the first and third items, so its choice 2 is the
        // third item and reaches close(), which returns 1, instead of the -3 that leads to the
        // main menu.
        if (scriptPage) {
            system = new String[]{systemItems[0], systemItems[2]};
        }
        systemMenu = new MenuPanel("系统", system, null, 1);
        systemMenu.setBounds(63, 40, 50, 20);
        systemMenu.setKeys(3, 4, 5, 6);
        systemMenu.style = 2;
        if (mode == -1) {
            view = PAGE_LOAD;
            saved = readSave();
        } else if (scriptPage) {
            show(page);
        } else {
            view = PAGE_MENU;
        }
    }

    private void show(int newView) {
        view = newView;
        message = null;
        if (view == PAGE_ITEMS) {
            // Two passes over the item counts: the first sizes listed, the second fills it with
            // the indexes of items held.
            int n = 0;
            for (int i = 0; i < BattleUnit.itemCounts.length; i++) {
                if (BattleUnit.itemCounts[i] > 0) {
                    n++;
                }
            }
            listed = new int[n];
            n = 0;
            for (int i = 0; i < BattleUnit.itemCounts.length; i++) {
                if (BattleUnit.itemCounts[i] > 0) {
                    listed[n++] = i;
                }
            }
            // Keeps the cursor on a listed entry; for example, cursor 3 with two items left
            // becomes 1, and an empty list gives 0.
            cursor = Math.min(cursor, Math.max(0, n - 1));
            if (n == 0) {
                // The no-items notice, after which the screen comes back to this state.
                GameCanvas.returnState = GameCanvas.screenState;
                GameCanvas.instance.noItemTicks = 0;
                GameCanvas.screenState = 110;
                if (!scriptPage) {
                    view = PAGE_MENU;
                }
            }
        }
    }

    /**
     * Leaves a page: back to the pause menu, or 1 when the script opened it.
     */
    private int close() {
        if (scriptPage) {
            return 1;
        }
        view = PAGE_MENU;
        message = null;
        return 0;
    }

    /**
     * Pause menu: -2 back to the map, -3 to the main menu. Script page and load page: 1 when left.
     */
    public int handleKey(int key) {
        // Key 0 means no key this frame.
        if (key == 0) {
            return 0;
        }
        if (view == PAGE_MENU) {
            int choice = menu.handleKey(key);
            // Back, or the first menu item, returns to the map.
            if (key == 6 || choice == 1) {
                return -2;
            }
            if (choice == 2) {
                show(PAGE_STATUS);
            } else if (choice == 3) {
                show(PAGE_ITEMS);
            } else if (choice == 4) {
                show(PAGE_SYSTEM);
            }
        } else if (view == PAGE_STATUS) {
            if (key == 5 || key == 6) {
                return close();
            }
        } else if (view == PAGE_ITEMS) {
            if (key == 6) {
                return close();
            }
            // Unlike MenuPanel, the items cursor stops at both ends instead of wrapping.
            if (key == 3 && cursor > 0) {
                cursor--;
            } else if (key == 4 && cursor < listed.length - 1) {
                cursor++;
            } else if (key == 5 && listed.length > 0) {
                // The length test keeps an empty list from indexing listed[0].
                useItem(listed[cursor]);
            }
        } else if (view == PAGE_SYSTEM) {
            if (key == 6) {
                return close();
            }
            int choice = systemMenu.handleKey(key);
            if (choice == 1) {
                // Saving keeps the system page open and only sets the success or failure message.
                message = writeSave() ? "储存成功" : "储存失败";
            } else if (choice == 2 && !scriptPage) {
                return -3;
            } else if (choice != 0) {
                return close();
            }
        } else if (view == PAGE_LOAD) {
            if (key == 6) {
                return 1;
            }
            // Confirm does nothing when no save was found.
            if (key == 5 && saved != null) {
                panelImages[2] = null;
                panelImages[3] = null;
                GameCanvas.instance.loadSaveGame(saved);
            }
        }
        return 0;
    }

    /**
     * Healing items (types 4 and 5) raise the hero's stats and are used up; equipment (types 1 to
     * 3) goes into the hero's slot for its type.
     */
    private void useItem(int item) {
        BattleUnit hero = GameCanvas.party[0];
        int type = BattleUnit.itemProps[item][0];
        if (type == 4 || type == 5) {
            // Each {stat, 1, amount} triple raises that stat through changeStat, which clamps it
            // to its maximum; for item 4, {0, 1, 50} adds 50 health but stops at attrs[1].
            for (int i = 0; i < BattleUnit.itemEffects[item].length; i += 3) {
                hero.changeStat(BattleUnit.itemEffects[item][i], 1, BattleUnit.itemEffects[item][i + 2]);
            }
            BattleUnit.itemCounts[item]--;
            // show rebuilds the list and clears message, so the message is set afterwards. Using
            // the last one of an item drops it from the list, and an empty list brings up the
            // no-items notice.
            show(PAGE_ITEMS);
            message = "使用" + BattleUnit.itemInfo[item][0].substring(2);
        } else if (type == 1) {
            // Equipping only records the item in the slot; the count stays the same, and
            // attackValue and defenseValue add the item's bonus while it is worn.
            hero.slot0 = item;
        } else if (type == 2) {
            hero.slot1 = item;
        } else if (type == 3) {
            hero.slot2 = item;
        }
        if (type >= 1 && type <= 3) {
            message = "装备" + BattleUnit.itemInfo[item][0].substring(2);
        }
    }

    /**
     * Writes the game in the order GameCanvas.loadSaveGame reads it, as the store's one record.
     */
    private static boolean writeSave() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeLong(System.currentTimeMillis());
            dos.writeByte(GameCanvas.currentLevel);
            dos.writeInt(GameCanvas.encounterKind);
            dos.writeInt(GameCanvas.encounterLevel);
            dos.write(GameCanvas.flags);
            dos.write(BattleUnit.itemCounts);
            dos.writeInt(GameCanvas.gold);
            // Three units: members 0 to 2 that exist, with the hero standing in for missing ones.
            for (int i = 0; i < 3; i++) {
                // The id is written twice, before and after the seven status ints, so loadSaveGame
                // must read it in both places.
                int id = GameCanvas.party[i] != null ? i : 0;
                BattleUnit unit = GameCanvas.party[id];
                dos.writeByte(id);
                for (int j = 0; j < 7; j++) {
                    dos.writeInt(unit.status[j]);
                }
                dos.writeInt(id);
                // Writes as many ints as attrs holds, 18 for a unit set up by BattleUnit.
                for (int j = 0; j < unit.attrs.length; j++) {
                    dos.writeInt(unit.attrs[j]);
                }
                dos.writeInt(unit.slot0);
                dos.writeInt(unit.slot1);
                dos.writeInt(unit.slot2);
            }
            byte[] data = bos.toByteArray();
            // Deleting the store first makes the new record record 1, which is the id readSave
            // asks for. The delete throws when no store exists yet, and that is ignored.
            try {
                RecordStore.deleteRecordStore(STORE);
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The saved game, or null when there is none.
     */
    private static byte[] readSave() {
        try {
            // With create set to false, a missing store throws and readSave returns null, so the
            // load page shows that there is no save.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void text(Graphics g, String s, int x, int y) {
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void paint(Graphics g) {
        g.setColor(3355443);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameCanvas.bgImages != null && GameCanvas.bgImages[0] != null) {
            g.drawImage(GameCanvas.bgImages[0], 0, 0, 0);
        }
        // Only the top-left 176 x 20 of the page frame image is drawn.
        drawPart(g, panelImages[0], 176, 20, 0, 0);
        g.setFont(guangMing.font);
        int lh = guangMing.lineHeight;
        if (view == PAGE_MENU || view == PAGE_SYSTEM) {
            MenuPanel shown = view == PAGE_MENU ? menu : systemMenu;
            shown.paint(g, 3);
            // The cursor follows MenuPanel layout 1, whose boxes are 25 pixels apart, so item n
            // sits (n - 1) * 25 pixels below the first.
            drawCursor(g, shown.x - 14, shown.y + (shown.selected - 1) * 25 + 4);
        } else if (view == PAGE_STATUS) {
            BattleUnit hero = GameCanvas.party[0];
            guangMing.drawFrame(g, 4, 4, 168, 200, 2);
            drawPart(g, panelImages[1], 32, 32, 130, 10);
            g.setColor(0);
            text(g, GameCanvas.unitNames[0] + "  等级" + hero.attrs[17], 12, 10);
            text(g, "生命 " + hero.attrs[0] + "/" + hero.attrs[1], 12, 10 + lh);
            text(g, "剑气 " + hero.attrs[2] + "/" + hero.attrs[3], 12, 10 + lh * 2);
            text(g, "光能 " + hero.attrs[13] + "/" + hero.attrs[15], 12, 10 + lh * 3);
            text(g, "攻击 " + hero.attackValue(), 12, 10 + lh * 4);
            text(g, "防御 " + hero.defenseValue(), 12, 10 + lh * 5);
            // Experience is shown against level * 10, the threshold that checkLevelUp uses.
            text(g, "经验 " + hero.attrs[9] + "/" + hero.attrs[17] * 10, 12, 10 + lh * 6);
            text(g, "金钱 " + GameCanvas.gold, 12, 10 + lh * 7);
            int[] slots = {hero.slot0, hero.slot1, hero.slot2};
            for (int i = 0; i < 3; i++) {
                text(g, "装备 " + (slots[i] < 0 ? "无" : BattleUnit.itemInfo[slots[i]][0].substring(2)), 12, 10 + lh * (8 + i));
            }
        } else if (view == PAGE_ITEMS) {
            guangMing.drawFrame(g, 4, 4, 168, 200, 2);
            BattleUnit hero = GameCanvas.party[0];
            for (int i = 0; i < listed.length; i++) {
                int item = listed[i];
                boolean worn = item == hero.slot0 || item == hero.slot1 || item == hero.slot2;
                if (panelImages[2] != null) {
                    // Icons are 12-pixel squares in one strip chosen by item % 8; item 5, for
                    // example, is taken from x 60.
                    TileMap.drawRegion(g, panelImages[2], item % 8 * 12, 0, 12, 12, 152, 10 + i * lh, 0, 0);
                }
                g.setColor(i == cursor ? 16711680 : 0);
                // substring(2) drops the two-character prefix from the name, and worn items get a
                // marker in front.
                text(g, (worn ? "装 " : "") + BattleUnit.itemInfo[item][0].substring(2) + " x" + BattleUnit.itemCounts[item], 24,
                        10 + i * lh);
            }
            if (listed.length > 0) {
                drawCursor(g, 8, 12 + cursor * lh);
                g.setColor(0);
                text(g, BattleUnit.itemInfo[listed[cursor]][1], 12, 180 - lh);
            }
        } else if (view == PAGE_LOAD) {
            guangMing.drawFrame(g, 20, 60, 136, 60, 2);
            g.setColor(0);
            if (saved == null) {
                text(g, "没有存档", 30, 70);
            } else {
                drawCursor(g, 24, 72);
                text(g, "存档一", 40, 70);
                drawPart(g, panelImages[3], 24, 24, 120, 66);
            }
            text(g, "返回", 10, 186);
        }
        if (message != null) {
            guangMing.drawFrame(g, 20, 150, 136, 24, 3);
            g.setColor(0);
            text(g, message, 28, 155);
        }
    }

    private static void drawCursor(Graphics g, int x, int y) {
        drawPart(g, cursorImage, 16, 16, x, y);
    }

    /**
     * Draws the top-left w x h of an image, or all of a smaller one; nothing when it is missing.
     */
    private static void drawPart(Graphics g, Image img, int w, int h, int x, int y) {
        // Clamping the region to the image's size draws a smaller image whole, without asking for
        // pixels outside it.
        if (img != null) {
            TileMap.drawRegion(g, img, 0, 0, Math.min(w, img.getWidth()), Math.min(h, img.getHeight()), x, y, 0, 0);
        }
    }
}
