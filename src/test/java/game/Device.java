package game;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import z.playw.pang.Mid;

/**
 * Test helper: starts the MIDlet once per JVM inside MicroEmulator's device with no display, the way
 * org.microemu.app.Headless does, and drives it through Game's own key handlers. Surefire gives
 * every test class a JVM of its own, so each class starts a fresh game.
 */
final class Device {
    // MicroEmulator's key codes.
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static boolean started;

    private Device() {
    }

    /** Starts the MIDlet at 240x320 with the given application properties ("Name: value" lines). */
    static synchronized Game start(String... properties) throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            String jad = "MIDlet-Version: 1.0.0\n";
            for (int i = 0; i < properties.length; i++) {
                jad += properties[i] + "\n";
            }
            File file = File.createTempFile("game", ".jad");
            file.deleteOnExit();
            FileWriter w = new FileWriter(file);
            w.write(jad);
            w.close();
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                    file.getPath(), "--resizableDevice", "240", "320", "z.playw.pang.Mid"});
        }
        waitFor("the game", new Condition() {
            public boolean holds() {
                return Mid.game != null;
            }
        });
        return Mid.game;
    }

    /** Starts the game and answers the first-run questions: language (row), sound off; ends on the main menu. */
    static Game toMainMenu(int languageRow) throws Exception {
        Game game = start();
        waitScene(2, 2);
        for (int i = 0; i < languageRow; i++) {
            press(DOWN);
        }
        press(LEFT_SOFT);
        waitScene(2, 3);
        press(DOWN);
        press(LEFT_SOFT);
        waitState(1);
        press(FIRE);
        waitScene(2, 0);
        return game;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + Game.currentKey + ", scene " + Game.subState + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until state (currentKey) is entered and no state change is pending. */
    static void waitState(final int state) throws InterruptedException {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return Game.currentKey == state && Game.lastMode == state && !Game.loading;
            }
        });
    }

    /** Waits for a menu scene of a state, ready for keys (its panel has settled). */
    static void waitScene(final int state, final int scene) throws InterruptedException {
        waitFor("state " + state + " scene " + scene, new Condition() {
            public boolean holds() {
                return Game.currentKey == state && Game.lastMode == state && Game.subState == scene && !Game.loading
                        && Game.musicState == 0 && (Game.assets == null || Game.assets.isScrolling());
            }
        });
    }

    /** Presses and releases a key, then lets the game take it (and finish a soft-key animation). */
    static void press(int keyCode) throws InterruptedException {
        Mid.game.keyPressed(keyCode);
        Thread.sleep(60);
        Mid.game.keyReleased(keyCode);
        Thread.sleep(60);
        waitFor("the key to be taken", new Condition() {
            public boolean holds() {
                return !Game.loader.pending && Game.musicState == 0;
            }
        });
    }

    /** Moves the menu selection to the row that shows text code, then selects it with the left soft key. */
    static void choose(int code) throws InterruptedException {
        int i = indexOf(code);
        if (i < 0) {
            fail("no row with code " + code + " in scene " + Game.subState);
        }
        for (int n = 0; PageList.selected != i && n < 40; n++) {
            press(PageList.selected < i ? DOWN : UP);
        }
        press(LEFT_SOFT);
    }

    static int indexOf(int code) {
        for (int i = 0; Game.codes != null && i < Game.codes.length; i++) {
            if (Game.codes[i] == code) {
                return i;
            }
        }
        return -1;
    }
}
