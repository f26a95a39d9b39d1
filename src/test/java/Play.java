import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host and drives it with
 * key presses on the display's event thread, as the host delivers them.
 */
final class Play {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    interface Check {
        boolean holds();
    }

    static GameCanvas canvas;

    static synchronized void start() {
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        GameMIDlet.frameDelay = 10;
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "GameMIDlet"});
        waitFor("the canvas is shown", new Check() {
            public boolean holds() {
                return GameMIDlet.display != null && GameCanvas.instance != null;
            }
        });
        canvas = GameCanvas.instance;
    }

    /** Starts the game and answers the sound prompt, reaching the main menu. */
    static void toMenu(boolean sound) {
        start();
        waitState(-2);
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitState(0);
    }

    /** From the main menu: a new game, the story skipped, then the given map opened and played. */
    static void newGameAt(int stage) {
        waitState(0);
        GameCanvas.selectedIndex = 0;
        key(FIRE);
        waitState(7);
        key(SOFT_LEFT);
        waitState(8);
        enter(stage);
    }

    /** On the map screen: opens the given map, as if earlier stages had unlocked it. */
    static void enter(int stage) {
        canvas.mapUnlocked[stage] = 1;
        GameCanvas.mapIndex = stage;
        key(FIRE);
        waitState(11);
    }

    static int mapWidth() {
        return TileMap.mapSize[0] * TileMap.tileWidth;
    }

    static void key(int code) {
        keyThen(code, null);
        sleep(40);
    }

    /** Presses and releases a key on the event thread and checks the game right after it. */
    static boolean keyThen(final int code, final Check after) {
        final boolean[] result = new boolean[2];
        GameMIDlet.display.callSerially(new Runnable() {
            public void run() {
                canvas.keyPressed(code);
                canvas.keyReleased(code);
                result[0] = after == null || after.holds();
                result[1] = true;
            }
        });
        waitFor("key " + code, new Check() {
            public boolean holds() {
                return result[1];
            }
        });
        return result[0];
    }

    /** Holds a key for the given time, as a player does to walk. */
    static void hold(final int code, long millis) {
        GameMIDlet.display.callSerially(new Runnable() {
            public void run() {
                canvas.keyPressed(code);
            }
        });
        sleep(millis);
        GameMIDlet.display.callSerially(new Runnable() {
            public void run() {
                canvas.keyReleased(code);
            }
        });
        sleep(60);
    }

    static void waitState(final int state) {
        waitFor("state " + state, new Check() {
            public boolean holds() {
                return GameCanvas.state == state;
            }
        });
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            assertTrue("timed out waiting for " + what + " (state " + GameCanvas.state + ")",
                    System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
