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
                fail("timed out waiting for " + what + " (state " + Game.currentState + ", scene " + Game.subState + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until state (currentState) is entered and no state change is pending. */
    static void waitState(final int state) throws InterruptedException {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return Game.currentState == state && Game.queuedState == state && !Game.loading;
            }
        });
    }

    /** Waits for a menu scene of a state, ready for keys (its panel has settled). */
    static void waitScene(final int state, final int scene) throws InterruptedException {
        waitFor("state " + state + " scene " + scene, new Condition() {
            public boolean holds() {
                return Game.currentState == state && Game.queuedState == state && Game.subState == scene && !Game.loading
                        && Game.softKeyState == 0 && (Game.gridPanel == null || Game.gridPanel.isScrolling());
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
                return !Game.keyQueue.pending && Game.softKeyState == 0;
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

    /** Waits until a dialog box is open and takes keys (its box has finished growing), or until none is open. */
    static void waitDialog(final boolean open) throws Exception {
        final java.lang.reflect.Field growing = PlayScreen.class.getDeclaredField("transition");
        growing.setAccessible(true);
        waitFor(open ? "a dialog box" : "the dialog box to close", new Condition() {
            public boolean holds() {
                try {
                    GridEffect box = (GridEffect) growing.get(null);
                    return open ? Game.dialogBox != null && (box == null || box.isScrolling()) : Game.dialogBox == null;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** Reads save slot i back from its record store the way the game does at start (Game's loadData). */
    static boolean load(int slot) throws Exception {
        java.lang.reflect.Method loadData = Game.class.getDeclaredMethod("loadData", int.class);
        loadData.setAccessible(true);
        return ((Boolean) loadData.invoke(null, slot)).booleanValue();
    }

    /**
     * From the main menu of a first run: Play, story, the first hero, the first stage and its
     * tutorial, whose last page starts level `level` (the stage's own is 0); fire starts play.
     */
    static void playLevel(int level) throws InterruptedException {
        choose(6);
        waitScene(2, 6);
        choose(58);
        waitScene(2, 13);
        choose(64);
        waitScene(2, 8);
        press(LEFT_SOFT);
        waitState(8);
        for (int page = 1; page < 7; page++) {
            press(LEFT_SOFT);
        }
        Game.currentLevel = level;
        press(LEFT_SOFT);
        waitFor("the level's intro panel",
                () -> Game.currentState == 3 && Game.playPhase == 0 && Game.gridPanel != null && Game.gridPanel.isScrolling());
        press(FIRE);
        waitFor("play", () -> Game.playPhase == 1);
    }

    /** From the main menu: Play, Endless, the first hero; the endless level then loads. */
    static void startEndless() throws InterruptedException {
        choose(6);
        waitScene(2, 6);
        choose(59);
        waitScene(2, 13);
        press(LEFT_SOFT);
    }

    /** Waits until the level is played again after a lost life (fire on its intro panel), or goes on. */
    static void playing() throws InterruptedException {
        waitFor("the level", () -> Game.currentState == 3 && !Game.loading && !Game.player.dying
                && (Game.playPhase == 1 || Game.playPhase == 0 && Game.gridPanel.isScrolling()));
        if (Game.playPhase == 0) {
            press(FIRE);
            waitFor("play", () -> Game.playPhase == 1);
        }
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
