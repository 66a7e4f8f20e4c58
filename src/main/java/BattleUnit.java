import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 单位：地图上的人物与敌人，以及战斗中的属性、动作和绘制
 */
public class BattleUnit {

    /**
     * Item names with a two-character prefix, and a description.
     */
    public static final String[][] itemInfo = {{"00圣石", "古老的石头"}, {"01铁剑", "攻击加八"}, {"02皮甲", "防御加六"},
            {"03护符", "防御加三"}, {"04草药", "恢复生命五十"}, {"05灵药", "恢复生命一百五十"}, {"06魔水", "恢复剑气二十"},
            {"07光露", "恢复光能二十"}};
    /**
     * Per item: [0] type (0 key item, 1 weapon, 2 armour, 3 accessory, 4 heals, 5 restores a pool;
     * 4 and 5 are usable in battle), [1] drop category, matched with an enemy's attrs[13], [2]
     * unused, [3] flags, 4 = can drop.
     */
    public static final int[][] itemProps = {{0, 0, 0, 0}, {1, 3, 0, 4}, {2, 3, 0, 0}, {3, 0, 0, 0}, {4, 1, 0, 4},
            {4, 2, 0, 4}, {5, 1, 0, 4}, {5, 2, 0, 4}};
    /**
     * Per item, triples {stat, 1, amount}: what changeStat(stat, 1, amount) raises when the item is
     * used, or what equipment adds to attackValue (stat 4) and defenseValue (stat 5).
     */
    public static final int[][] itemEffects = {{}, {4, 1, 8}, {5, 1, 6}, {5, 1, 3}, {0, 1, 50}, {0, 1, 150}, {2, 1, 20},
            {13, 1, 20}};
    public static byte[] itemCounts;
    /**
     * Enemy health bar by kind - 12: dx, dy, width and height from the enemy's battle position.
     */
    public static final byte[][] hpBarRects = new byte[15][];
    /**
     * [party index][0 normal attack | school + 1][skill slot]: the attack frame that deals damage.
     */
    public static final int[][][] hitFrames = {{{2}, {2, 2}, {2, 2}}, {{2}, {2, 2}, {2, 2}}, {{2}, {2, 2}, {2, 2}}};
    /**
     * [kind - 12][0 normal attack | 1 skill][n]: one past the attack frame that deals damage.
     */
    public static final byte[][][] enemyHitFrames = new byte[15][][];
    /**
     * Party members by id 0 to 2: health, pool 0, pool 1, attack and defence at level 0, then their
     * growth per level, then speed, dodge % and critical %.
     */
    private static final int[][] PARTY_STATS = {{60, 20, 20, 10, 4, 14, 4, 4, 4, 2, 30, 8, 10},
            {70, 15, 15, 12, 5, 15, 3, 3, 5, 2, 28, 6, 12}, {50, 25, 30, 8, 3, 12, 5, 5, 3, 2, 32, 10, 8}};
    /**
     * Enemy kinds 12 to 26 at level 0: health, attack, defence, exp, gold (all scaled by (level + 10)
     * / 10), then speed, dodge %, critical %, gold chance %, drop chance % and drop category.
     * Kind 12 roams level 1; kind 13, the stele's pair, is slow and never dodges, so a level-10
     * hero with the sword who met roamers on the way still wins that fight with plain attacks.
     */
    private static final int[][] ENEMY_STATS = {{40, 16, 6, 10, 10, 26, 5, 5, 60, 30, 1},
            {28, 20, 8, 12, 12, 8, 0, 5, 60, 30, 1}, {45, 24, 6, 12, 12, 40, 10, 5, 60, 30, 1},
            {55, 24, 10, 14, 15, 30, 5, 10, 60, 30, 2}, {36, 20, 5, 10, 10, 36, 5, 5, 70, 35, 1},
            {60, 28, 10, 16, 18, 34, 5, 10, 60, 30, 2}, {90, 30, 12, 30, 40, 36, 10, 10, 100, 60, 2},
            {120, 26, 10, 40, 50, 30, 5, 10, 100, 100, 3}, {150, 34, 14, 50, 60, 38, 10, 10, 100, 100, 2},
            {80, 30, 12, 25, 30, 36, 10, 10, 80, 40, 2}, {70, 28, 10, 20, 25, 34, 5, 10, 70, 40, 1},
            {70, 28, 10, 20, 25, 34, 5, 10, 70, 40, 2}, {100, 32, 12, 30, 35, 36, 10, 10, 80, 50, 2},
            {60, 26, 8, 18, 20, 36, 5, 5, 70, 40, 1}, {110, 34, 14, 35, 40, 38, 10, 10, 90, 50, 2}};
    private static final Random random = new Random();

    static {
        for (int i = 0; i < 15; i++) {
            hpBarRects[i] = new byte[]{-12, -26, 24, 3};
            enemyHitFrames[i] = new byte[][]{{2}, {2}};
        }
    }

    /**
     * [0] kind, [1] action, [2] and [3] map position in pixels, [4] facing (1 left, 2 right, 3 up,
     * 4 or 0 down) or the 'J' direction, [5] the unit id, or the 'J' tile count or 'M' target tile
     * x, [6] the 'M' target tile y.
     */
    public int[] status;
    /**
     * [0] health, [1] maximum health, [2] pool of school 0, [3] its maximum, [4] attack, [5]
     * defence, [6] speed, [7] dodge %, [8] critical %, [9] experience (an enemy's reward), [10] and
     * [11] an enemy's gold chance and amount, [12] and [13] its drop chance and category, [14] its
     * speed gauge. Members: [11] unlocks school 1 skills, [12] speed gauge, [13] pool of school 1,
     * [14] proficiency of school 0, [15] maximum of pool 1, [16] proficiency of school 1. [17] level.
     */
    public int[] attrs;
    /**
     * Three rows of {type, turns left, amount}: type 1 loses amount health each turn, type 2 stops
     * the speed gauge.
     */
    public int[][] effects;
    public int frame;
    public int frameTick;
    public int drawX;
    public int drawY;
    /**
     * 'J' walks: 0 stops after the tiles, 1 turns round and paces back and forth.
     */
    public int moveMode;
    /**
     * Equipped items (weapon, armour, accessory), -1 when empty.
     */
    public int slot0 = -1;
    public int slot1 = -1;
    public int slot2 = -1;
    private boolean enemy;
    /**
     * The unit id (its index in GameCanvas.party, or in enemyList for roaming enemies); status[5]
     * holds it too until a walk command reuses that field.
     */
    private int id;
    /**
     * Pixel position the current one-tile step ends at.
     */
    private int goalX;
    private int goalY;
    private int walked;

    /**
     * data = {kind, action, x, y, facing, id, 0}; the unit marks its grid cell. n is not used.
     */
    public void init(int[] data, int n) {
        status = new int[7];
        System.arraycopy(data, 0, status, 0, 7);
        attrs = new int[18];
        effects = new int[3][3];
        id = status[5];
        goalX = status[2];
        goalY = status[3];
        mark(status[2], status[3], marker());
    }

    /**
     * data = {tile x, tile y, facing, kind, id}: moves the unit to a tile centre. The id (ff for the
     * controlled unit) only found the unit; it keeps its own.
     */
    public void relocate(int[] data) {
        unmark(status[2], status[3]);
        status[0] = data[3];
        status[2] = goalX = data[0] * TileMap.tileW + TileMap.tileW / 2;
        status[3] = goalY = data[1] * TileMap.tileH + TileMap.tileH / 2;
        status[4] = data[2];
        status[5] = id;
        mark(status[2], status[3], marker());
    }

    public void initEnemy(int kind, int firstAction) {
        enemy = true;
        status = new int[]{kind, firstAction, 0, 0, 0, 0, 0};
        attrs = new int[18];
        effects = new int[3][3];
    }

    /**
     * Stats for the level, with health and pools full; exp is a member's experience, while an
     * enemy carries its reward there.
     */
    public void setLevel(int level, int exp) {
        attrs[17] = level;
        if (enemy) {
            int[] s = ENEMY_STATS[status[0] - 12];
            attrs[1] = s[0] * (level + 10) / 10;
            attrs[4] = s[1] * (level + 10) / 10;
            attrs[5] = s[2] * (level + 10) / 10;
            attrs[9] = s[3] * (level + 10) / 10;
            attrs[11] = s[4] * (level + 10) / 10;
            attrs[6] = s[5] + level;
            attrs[7] = s[6];
            attrs[8] = s[7];
            attrs[10] = s[8];
            attrs[12] = s[9];
            attrs[13] = s[10];
        } else {
            int[] s = PARTY_STATS[id % 3];
            attrs[1] = s[0] + s[5] * level;
            attrs[3] = s[1] + s[6] * level;
            attrs[15] = s[2] + s[7] * level;
            attrs[4] = s[3] + s[8] * level;
            attrs[5] = s[4] + s[9] * level;
            attrs[6] = s[10] + level;
            attrs[7] = s[11];
            attrs[8] = s[12];
            attrs[9] = exp;
            attrs[11] = Math.max(attrs[11], level / 3);
            attrs[13] = attrs[15];
        }
        attrs[0] = attrs[1];
        attrs[2] = attrs[3];
    }

    /**
     * A member with level * 10 experience or more goes up a level, with its experience back to 0.
     */
    public void checkLevelUp() {
        if (attrs[9] >= attrs[17] * 10) {
            setLevel(attrs[17] + 1, 0);
        }
    }

    public void setPosition(int x, int y) {
        drawX = x;
        drawY = y;
    }

    public void enterBattle() {
        effects = new int[3][3];
        attrs[12] = 0;
    }

    /**
     * Starts an action from its first frame (start -1) or from frame start.
     */
    public void setAction(int action, int start) {
        status[1] = action;
        frame = start < 0 ? 0 : start;
        frameTick = 0;
        walked = 0;
    }

    public static boolean chance(int percent) {
        return Math.abs(random.nextInt() % 100) < percent;
    }

    /**
     * Units on cells that share a side.
     */
    public static boolean isAdjacent(BattleUnit a, BattleUnit b) {
        int dx = a.status[2] / TileMap.tileW - b.status[2] / TileMap.tileW;
        int dy = a.status[3] / TileMap.tileH - b.status[3] / TileMap.tileH;
        return Math.abs(dx) + Math.abs(dy) == 1;
    }

    private int marker() {
        return -status[0] - 2;
    }

    private static boolean onMap(int x, int y) {
        return TileMap.grid != null && x >= 0 && y >= 0 && x / TileMap.tileW < TileMap.cols && y / TileMap.tileH < TileMap.rows;
    }

    /**
     * Frees the cell at the pixel point if it holds this unit's own mark.
     */
    private void unmark(int x, int y) {
        if (onMap(x, y) && TileMap.grid[y / TileMap.tileH][x / TileMap.tileW] == marker()) {
            mark(x, y, -1);
        }
    }

    private static void mark(int x, int y, int value) {
        if (onMap(x, y)) {
            TileMap.grid[y / TileMap.tileH][x / TileMap.tileW] = (byte) value;
        }
    }

    /**
     * Starts a one-tile step in direction dir (1 left, 2 right, 3 up, 4 down) when the next cell is
     * open, or off the top edge when offTop is set; moves the unit's mark to that cell.
     */
    private boolean step(int dir, int value, boolean offTop) {
        status[4] = dir;
        int c = status[2] / TileMap.tileW + (dir == 1 ? -1 : dir == 2 ? 1 : 0);
        int r = status[3] / TileMap.tileH + (dir == 3 ? -1 : dir == 4 ? 1 : 0);
        if (!TileMap.isOpen(c, r) && !(offTop && r < 0)) {
            return false;
        }
        mark(status[2], status[3], -1);
        goalX = c * TileMap.tileW + TileMap.tileW / 2;
        goalY = r * TileMap.tileH + TileMap.tileH / 2;
        mark(goalX, goalY, value);
        return true;
    }

    /**
     * Moves speed pixels toward the step's end; true while the unit is still between cells.
     */
    private boolean moving(int speed) {
        if (status[2] == goalX && status[3] == goalY) {
            return false;
        }
        int x = status[2];
        int y = status[3];
        status[2] += Math.max(-speed, Math.min(speed, goalX - status[2]));
        status[3] += Math.max(-speed, Math.min(speed, goalY - status[3]));
        // Leaving a battle that began during a step marks the cell under the unit, which may be the
        // one the step leaves: that mark goes once the unit is out of the cell.
        if (x / TileMap.tileW != status[2] / TileMap.tileW || y / TileMap.tileH != status[3] / TileMap.tileH) {
            unmark(x, y);
        }
        frameTick++;
        return true;
    }

    /**
     * Once a frame on the map: the controlled unit steps with keys 1 to 4; action 2 walks status[5]
     * tiles toward status[4]; action 3 walks to the tile (status[5], status[6]).
     */
    public void update(int key, int tileW, int tileH) {
        if (moving(8)) {
            return;
        }
        if (status[1] == 0 && id == GameCanvas.selectedUnit && key >= 1 && key <= 4) {
            step(key, marker(), false);
        } else if (status[1] == 2) {
            if (walked >= status[5]) {
                if (moveMode == 0) {
                    setAction(0, -1);
                    return;
                }
                status[4] = status[4] == 1 ? 2 : status[4] == 2 ? 1 : status[4] == 3 ? 4 : 3;
                walked = 0;
            }
            if (step(status[4], marker(), false)) {
                walked++;
            }
        } else if (status[1] == 3) {
            int dx = status[5] - status[2] / tileW;
            int dy = status[6] - status[3] / tileH;
            if (status[3] < 0 || dx == 0 && dy == 0) {
                setAction(0, -1);
            } else if (dx == 0 || !step(dx < 0 ? 1 : 2, marker(), false)) {
                if (dy != 0) {
                    step(dy < 0 ? 3 : 4, marker(), status[6] < 0);
                }
            }
        }
    }

    /**
     * Roaming enemies: now and then a step in a random open direction.
     */
    public void roam(int tileW, int tileH) {
        if (!moving(4) && chance(10)) {
            step(1 + Math.abs(random.nextInt() % 4), -id - 32, false);
        }
    }

    /**
     * Counts down the effects: type 1 costs health (never below 1) each turn.
     */
    public void endTurn() {
        for (int e = 0; e < effects.length; e++) {
            if (effects[e][0] != 0) {
                if (effects[e][0] == 1) {
                    attrs[0] = Math.max(1, attrs[0] - effects[e][2]);
                }
                if (--effects[e][1] <= 0) {
                    effects[e][0] = 0;
                }
            }
        }
    }

    /**
     * Effect 1 poisons for three turns (a tenth of maximum health each); effect 2 stops the speed
     * gauge for three turns. An effect of the same type is renewed.
     */
    public void applyEffect(int id) {
        int e;
        for (e = 0; e < effects.length - 1 && effects[e][0] != 0 && effects[e][0] != id; e++) {
        }
        effects[e][0] = id;
        effects[e][1] = 3;
        effects[e][2] = attrs[1] / 10;
    }

    /**
     * An enemy's move: 100 + n for skill n of its kind when its chance comes up, else 0, a plain
     * attack.
     */
    public int pickSkill() {
        String[][] skills = GameCanvas.skillInfoTable[status[0] - 12];
        for (int n = 0; n < skills.length; n++) {
            if (chance(Integer.parseInt(skills[n][1]))) {
                return 100 + n;
            }
        }
        return 0;
    }

    /**
     * Lowers (mode 0) or raises (mode 1) a stat, keeping it between 0 and its maximum (health,
     * pool 0 and pool 1 have one).
     */
    public void changeStat(int stat, int mode, int amount) {
        attrs[stat] += mode == 0 ? -amount : amount;
        int max = stat == 0 ? attrs[1] : stat == 2 ? attrs[3] : stat == 13 ? attrs[15] : Integer.MAX_VALUE;
        attrs[stat] = Math.max(0, Math.min(max, attrs[stat]));
    }

    private int equipment(int stat) {
        int sum = 0;
        int[] slots = {slot0, slot1, slot2};
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] >= 0) {
                for (int j = 0; j < itemEffects[slots[i]].length; j += 3) {
                    if (itemEffects[slots[i]][j] == stat) {
                        sum += itemEffects[slots[i]][j + 2];
                    }
                }
            }
        }
        return sum;
    }

    public int attackValue() {
        return attrs[4] + equipment(4);
    }

    public int defenseValue() {
        return attrs[5] + equipment(5);
    }

    /**
     * Draws frame f of action row row with its parts placed from (x, y); mirror flips them.
     */
    private void drawFrame(Graphics g, int row, int f, int x, int y, boolean mirror) {
        short[] parts = guangMing.actionFrames[status[0]][row][f];
        for (int i = 0; i + 7 < parts.length; i += 8) {
            int dx = mirror ? -parts[i + 5] - parts[i + 3] : parts[i + 5];
            TileMap.drawRegion(g, GameCanvas.imageCache[parts[i]], parts[i + 1], parts[i + 2], parts[i + 3], parts[i + 4],
                    x + dx, y + parts[i + 6], 0, mirror ? 4 : parts[i + 7]);
        }
    }

    /**
     * On the map: row 0, stepping through its frames while walking; units facing left are mirrored.
     */
    public void drawOnMap(Graphics g, int x, int y) {
        short[][] row = guangMing.actionFrames[status[0]][0];
        drawFrame(g, 0, frameTick / 2 % row.length, x, y, status[4] == 1);
    }

    /**
     * In battle: attacks (7) and casts (9) use row GameCanvas.stateTimer, other actions row 0. Every
     * action but 7 advances its frames here; hit (8) and item (12) return to idle (6) after six
     * paints. Fallen enemies are not drawn.
     */
    public void draw(Graphics g, int x, int y) {
        int action = status[1];
        if (enemy && action >= 14) {
            return;
        }
        int row = action == 7 || action == 9 ? GameCanvas.stateTimer : 0;
        short[][] frames = guangMing.actionFrames[status[0]][row];
        if (action == 9) {
            if (frame < frames.length - 1) {
                frame++;
            }
        } else if (action != 7) {
            frameTick++;
            if (frameTick % 3 == 0) {
                frame = (frame + 1) % frames.length;
            }
            if ((action == 8 || action == 12) && frameTick >= 6) {
                setAction(6, -1);
            }
        }
        if (action == 8) {
            x += frameTick % 2 == 0 ? 2 : -2;
        } else if (action == -2) {
            x += enemy ? -10 : 10;
        } else if (action == 14) {
            y += 6;
        }
        drawFrame(g, row, Math.min(frame, frames.length - 1), x, y, false);
    }

    /**
     * The member's health and pools in the command panel, row slot.
     */
    public void drawStatus(Graphics g, int slot) {
        g.setFont(guangMing.font);
        g.setColor(16777215);
        g.drawString("生命" + attrs[0] + "/" + attrs[1] + " 剑" + attrs[2] + " 光" + attrs[13], 10,
                147 + slot * guangMing.lineHeight, 20);
    }
}
