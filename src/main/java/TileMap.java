import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 地图：读取关卡、通行格子、漫游的敌人以及地图的绘制
 */
public class TileMap {

    public static int tileW = 16;
    public static int tileH = 16;
    public static int cols;
    public static int rows;
    public static int mapWidth;
    public static int mapHeight;
    public static int viewHalfW = 88;
    public static int viewHalfH = 104;
    /**
     * -1 open ground; 0 or more blocked; -kind-2 a unit standing there; -v-32 roaming enemy v of
     * GameCanvas.enemyList; -128 a cleared enemy cell.
     */
    public static byte[][] grid;
    /**
     * The drawn tile layer, [row][column]: tile n is the n-th 16-pixel tile of the tile sheet.
     */
    public static byte[][] layers;
    /**
     * One byte per level; kept across maps.
     */
    public static byte[] visited = new byte[29];
    /**
     * The view's size in tiles.
     */
    public static int bufCols = 11;
    public static int bufRows = 13;
    public static Image mapImage;
    public static Image battleBg;
    public static Graphics mapGraphics;
    public static Graphics battleBgGraphics;
    /**
     * Image number in GameCanvas.imageCache of the tile sheet.
     */
    public static final int TILE_SHEET = 2;
    /**
     * Map characters: the index is the tile drawn; tiles from BLOCKED_FROM on cannot be walked.
     * 'e' is open ground where a roaming enemy starts.
     */
    private static final String TILE_CHARS = ".,=e#T~";
    private static final int BLOCKED_FROM = 4;
    /**
     * Table transform codes 0 to 7 (4 mirrors) as Sprite transforms.
     */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270};

    /**
     * The map buffer must be redrawn.
     */
    public boolean dirty = true;
    /**
     * Tile at the buffer's top-left corner.
     */
    private int bufX;
    private int bufY;

    /**
     * Reads level levelIndex + 1 from /mapN.txt: one text line per row of tiles, one character per
     * tile (see TILE_CHARS).
     */
    public TileMap(int levelIndex) {
        Vector lines = new Vector();
        try {
            InputStream is = "".getClass().getResourceAsStream("/map" + (levelIndex + 1) + ".txt");
            DataInputStream dis = new DataInputStream(is);
            StringBuffer line = new StringBuffer();
            int ch;
            while ((ch = dis.read()) != -1) {
                if (ch == '\n') {
                    lines.addElement(line.toString());
                    line = new StringBuffer();
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            dis.close();
        } catch (IOException e) {
        }
        rows = lines.size();
        cols = ((String) lines.elementAt(0)).length();
        mapWidth = cols * tileW;
        mapHeight = rows * tileH;
        grid = new byte[rows][cols];
        layers = new byte[rows][cols];
        GameCanvas.enemyList.removeAllElements();
        for (int r = 0; r < rows; r++) {
            String row = (String) lines.elementAt(r);
            for (int c = 0; c < cols; c++) {
                int tile = TILE_CHARS.indexOf(row.charAt(c));
                layers[r][c] = (byte) tile;
                grid[r][c] = (byte) (tile >= BLOCKED_FROM ? tile - BLOCKED_FROM : -1);
                if (row.charAt(c) == 'e' && GameCanvas.encounterKind != 255) {
                    int id = GameCanvas.enemyList.size();
                    BattleUnit enemy = new BattleUnit();
                    enemy.init(new int[]{GameCanvas.encounterKind, 0, c * tileW + tileW / 2, r * tileH + tileH / 2, 0, id, 0}, id);
                    GameCanvas.enemyList.addElement(enemy);
                    grid[r][c] = (byte) (-id - 32);
                }
            }
        }
        createBuffers(bufCols + 1, bufRows + 1);
    }

    /**
     * Makes the c x r-tile map buffer and a battle background of the view's width and the
     * buffer's height.
     */
    public static void createBuffers(int c, int r) {
        mapImage = Image.createImage(c * tileW, r * tileH);
        battleBg = Image.createImage(bufCols * tileW, r * tileH);
        mapGraphics = mapImage.getGraphics();
        battleBgGraphics = battleBg.getGraphics();
    }

    /**
     * Draws the view centred on (camX, camY): the tiles from the map buffer, then, except on the
     * battle background, the units of GameCanvas.party and the roaming enemies still on the map.
     */
    public void render(Graphics g, int camX, int camY, Image[] images) {
        int left = camX - viewHalfW;
        int top = camY - viewHalfH;
        int tileX = floorDiv(left, tileW);
        int tileY = floorDiv(top, tileH);
        if (dirty || tileX != bufX || tileY != bufY) {
            bufX = tileX;
            bufY = tileY;
            dirty = false;
            int bufW = mapImage.getWidth() / tileW;
            int bufH = mapImage.getHeight() / tileH;
            mapGraphics.setColor(0);
            mapGraphics.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
            for (int r = 0; r < bufH; r++) {
                for (int c = 0; c < bufW; c++) {
                    int mapR = bufY + r;
                    int mapC = bufX + c;
                    if (mapR >= 0 && mapR < rows && mapC >= 0 && mapC < cols) {
                        drawRegion(mapGraphics, images[TILE_SHEET], layers[mapR][mapC] * tileW, 0, tileW, tileH,
                                c * tileW, r * tileH, 0, 0);
                    }
                }
            }
        }
        g.drawImage(mapImage, bufX * tileW - left, bufY * tileH - top, 0);
        if (g == battleBgGraphics) {
            return;
        }
        BattleUnit[] party = GameCanvas.party;
        for (int i = 0; i < party.length; i++) {
            if (party[i] != null) {
                party[i].drawOnMap(g, party[i].status[2] - left, party[i].status[3] - top);
            }
        }
        for (int i = 0; i < GameCanvas.enemyList.size(); i++) {
            BattleUnit enemy = (BattleUnit) GameCanvas.enemyList.elementAt(i);
            if (enemy.status[1] < 14) {
                enemy.drawOnMap(g, enemy.status[2] - left, enemy.status[3] - top);
            }
        }
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /**
     * Draws a region of img; transform is a table code (see TRANSFORMS). A missing image draws
     * nothing.
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor,
            int transform) {
        if (img == null) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform], x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * True when the cell is inside the map and open ground.
     */
    public static boolean isOpen(int c, int r) {
        return c >= 0 && r >= 0 && c < cols && r < rows && grid[r][c] == -1;
    }
}
