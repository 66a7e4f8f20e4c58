import org.microemu.app.Headless;

/**
 * Starts the MIDlet in this JVM as the emulator starts it, and sends keys to the canvas.
 */
public class GameDriver {

    public static final int UP = -1;
    public static final int LEFT = -2;
    public static final int RIGHT = -5;
    public static final int DOWN = -6;
    public static final int SELECT = -20;
    public static final int BACK = -21;
    public static final int CONFIRM = -22;
    public static final int NUM5 = 53;

    public interface Condition {
        boolean holds();
    }

    /**
     * Calls one of GameCanvas's private methods.
     */
    public static Object call(String name, Class[] types, Object[] args) throws Exception {
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(GameCanvas.instance, args);
    }

    /**
     * Parks the game on the about screen, whose update touches nothing the script or the battle use.
     */
    public static void idle() {
        GameCanvas.screenState = 16;
        GameCanvas.pendingKey = 0;
        sleep(200);
    }

    /**
     * Runs script commands as a script line would.
     */
    public static void run(String commands) throws Exception {
        call("executeCommand", new Class[]{String.class, int.class}, new Object[]{commands + "#", new Integer(0)});
    }

    /**
     * From the map: the fixed battle battleFormations[n], started on the game's thread by the
     * script's 'F' in a line with nothing after it, so the map comes back when it ends; waits for
     * the hero's first turn.
     */
    public static void scriptedBattle(int n) {
        startBattle(n);
        waitBattleState(1);
    }

    public static void startBattle(int n) {
        idle();
        GameCanvas.currentScriptPos = 27;
        GameCanvas.currentLine = "F0" + n + "#";
        GameCanvas.screenState = 5;
    }

    /**
     * The battle command drawn in red (1-based); fails unless exactly one is.
     */
    public static int markedCommand() {
        RecordingGraphics g = RecordingGraphics.paintNow();
        String[] items = GameCanvas.battleMenu.items;
        int marked = 0;
        for (int i = 0; i < g.strings.size(); i++) {
            for (int n = 0; n < items.length; n++) {
                if (items[n].equals(g.strings.elementAt(i)) && ((Integer) g.colors.elementAt(i)).intValue() == 0xff0000) {
                    if (marked != 0) {
                        throw new AssertionError("commands " + marked + " and " + (n + 1) + " both marked");
                    }
                    marked = n + 1;
                }
            }
        }
        return marked;
    }

    public static void waitBattleState(final int state) {
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 8 && GameCanvas.instance.battleState == state;
            }
        }, 20000);
    }

    /**
     * Starts the game and waits for the main menu.
     */
    public static void start() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "guangMing"});
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 9;
            }
        }, 20000);
    }

    public static void waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, screenState " + GameCanvas.screenState);
            }
            sleep(10);
        }
    }

    public static void waitState(final int state) {
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == state;
            }
        }, 20000);
    }

    /**
     * Runs r on the emulator's event thread, where key events and paints are delivered one at a
     * time, and waits until it has run.
     */
    public static void onEventThread(final Runnable r) {
        final boolean[] done = new boolean[1];
        javax.microedition.lcdui.Display.getDisplay(guangMing.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done[0] = true;
                }
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return done[0];
            }
        }, 10000);
    }

    /**
     * A key going down (or up) on the phone.
     */
    public static void keyDown(final int keyCode, final boolean down) {
        onEventThread(new Runnable() {
            public void run() {
                if (down) {
                    GameCanvas.instance.keyPressed(keyCode);
                } else {
                    GameCanvas.instance.keyReleased(keyCode);
                }
            }
        });
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static BattleUnit hero() {
        return GameCanvas.party[GameCanvas.selectedUnit];
    }

    public static int cellX(BattleUnit u) {
        return u.status[2] / 16;
    }

    public static int cellY(BattleUnit u) {
        return u.status[3] / 16;
    }

    /**
     * From the main menu: a new game, the story text skipped, the opening dialog and the camera pan
     * read through, until the hero stands on the map.
     */
    public static void newGame() {
        while (GameCanvas.mainMenu.selected != 1) {
            press(RIGHT);
        }
        press(CONFIRM);
        waitState(11);
        press(CONFIRM);
        for (int i = 0; i < 2; i++) {
            waitState(3);
            readDialog();
        }
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 2 && GameCanvas.flags[1] > 0;
            }
        }, 20000);
    }

    /**
     * Confirms through the open dialog, page by page, until it closes.
     */
    public static void readDialog() {
        while (GameCanvas.screenState == 3) {
            press(CONFIRM);
        }
    }

    /**
     * Holds a direction until the hero starts a step (or a second has passed), then waits until it
     * stands on a cell again. Returns whether it moved.
     */
    public static boolean step(int keyCode) {
        final BattleUnit h = hero();
        final int x = h.status[2];
        final int y = h.status[3];
        keyDown(keyCode, true);
        long end = System.currentTimeMillis() + 1000;
        while (h.status[2] == x && h.status[3] == y && System.currentTimeMillis() < end) {
            sleep(5);
        }
        keyDown(keyCode, false);
        waitFor(new Condition() {
            public boolean holds() {
                return h.status[2] % 16 == 8 && h.status[3] % 16 == 8 || GameCanvas.screenState != 2;
            }
        }, 5000);
        sleep(150);
        return h.status[2] != x || h.status[3] != y;
    }

    /**
     * Walks the hero to the cell by the shortest way through open ground, one key at a time, reading
     * through any dialog the script opens on the way and fighting any roaming enemy met.
     */
    public static void walkTo(int tx, int ty) {
        for (int tries = 0; tries < 200 && (cellX(hero()) != tx || cellY(hero()) != ty); tries++) {
            readDialog();
            if (GameCanvas.screenState == 8 && GameCanvas.formationId == 255) {
                fightToTheEnd();
                waitState(2);
            }
            if (GameCanvas.screenState != 2) {
                throw new AssertionError("left the map in state " + GameCanvas.screenState);
            }
            stepToward(tx, ty);
        }
        if (cellX(hero()) != tx || cellY(hero()) != ty) {
            throw new AssertionError("could not reach " + tx + "," + ty + " from " + cellX(hero()) + "," + cellY(hero())
                    + " action " + hero().status[1] + " state " + GameCanvas.screenState);
        }
    }

    /**
     * One step along the shortest way through open ground to the cell.
     */
    private static void stepToward(int tx, int ty) {
        int[] next = firstStep(cellX(hero()), cellY(hero()), tx, ty);
        int dx = next[0] - cellX(hero());
        step(dx < 0 ? LEFT : dx > 0 ? RIGHT : next[1] < cellY(hero()) ? UP : DOWN);
    }

    private static int[] firstStep(int sx, int sy, int tx, int ty) {
        int cols = TileMap.cols;
        int[] from = new int[cols * TileMap.rows];
        java.util.Arrays.fill(from, -1);
        int[] queue = new int[from.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = ty * cols + tx;
        from[ty * cols + tx] = ty * cols + tx;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (head < tail) {
            int cell = queue[head++];
            for (int d = 0; d < 4; d++) {
                int x = cell % cols + dirs[d][0];
                int y = cell / cols + dirs[d][1];
                if (x == sx && y == sy) {
                    return new int[]{cell % cols, cell / cols};
                }
                if (TileMap.isOpen(x, y) && from[y * cols + x] == -1) {
                    from[y * cols + x] = cell;
                    queue[tail++] = y * cols + x;
                }
            }
        }
        throw new AssertionError("no way from " + sx + "," + sy + " to " + tx + "," + ty);
    }

    /**
     * Walks toward a roaming enemy, reading any dialog on the way, until a battle starts.
     */
    public static void walkInto(BattleUnit enemy) {
        for (int tries = 0; tries < 200 && GameCanvas.screenState != 8; tries++) {
            readDialog();
            if (GameCanvas.screenState == 2) {
                stepToward(cellX(enemy), cellY(enemy));
            }
        }
        waitState(8);
    }

    /**
     * Waits next to the unit until it is adjacent, then presses 5 to talk, and waits for the dialog.
     */
    public static void talkTo(final BattleUnit unit) {
        waitFor(new Condition() {
            public boolean holds() {
                return BattleUnit.isAdjacent(hero(), unit);
            }
        }, 20000);
        press(NUM5);
        waitState(3);
    }

    /**
     * Plays a battle to its end with plain attacks on the first target, confirming every notice.
     */
    public static void fightToTheEnd() {
        fight(true);
    }

    /**
     * Attacks on every turn until the battle is won or lost (battle state 6 or 7), or, when
     * confirming, until it has ended.
     */
    public static void fight(boolean confirmEnd) {
        waitState(8);
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.screenState == 8 && System.currentTimeMillis() < end) {
            int b = GameCanvas.instance.battleState;
            if (b == 1) {
                while (GameCanvas.battleMenu.selected != 1) {
                    press(LEFT);
                }
                press(CONFIRM);
            } else if (!confirmEnd && (b == 6 || b == 7)) {
                return;
            } else if (b == 4 || b == 6 || b == 7 || b == 9 || GameCanvas.counter == 1000) {
                press(CONFIRM);
            } else {
                sleep(20);
            }
        }
    }

    /**
     * Presses and releases a key, holding it for two frames so the game loop sees it.
     */
    public static void press(int keyCode) {
        keyDown(keyCode, true);
        sleep(250);
        keyDown(keyCode, false);
        sleep(50);
    }
}
