package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

import z.playw.pang.Mid;

/** Portrait and landscape screens get their own layout; a size change rebuilds the screen shown. */
public class ScreenSizeTest {
    @Test
    public void aSizeChangeRebuildsTheMenuAndThePlayScreenInTheOtherLayout() throws Exception {
        // MicroEmulator's Display prints what a paint throws on System.err.
        final Vector<Object> errors = new Vector<Object>();
        System.setErr(new PrintStream(System.err, true) {
            public void println(Object x) {
                if (x instanceof Throwable) errors.add(x);
                super.println(x);
            }
        });
        Device.toMainMenu(0);
        Device.press(Device.DOWN);
        // The main menu is rebuilt in the landscape layout, its selection kept.
        resize(320, 240);
        assertEquals(1, Game.orientation);
        assertEquals(4, GameConfig.fieldY);
        assertEquals(320, PageList.width);
        assertEquals(1, PageList.selected);
        assertArrayEquals(new short[] {6, 7, 140, 12, 19, 22, 34}, Game.codes);

        Device.choose(6);
        Device.waitScene(2, 6);
        Device.choose(59);
        Device.waitScene(2, 13);
        Device.choose(65);
        Device.waitState(3);
        Device.waitFor("the intro panel", new Device.Condition() {
            public boolean holds() {
                return Game.gridPanel.isScrolling();
            }
        });
        Device.press(Device.FIRE);
        Device.waitFor("play", new Device.Condition() {
            public boolean holds() {
                return Game.playPhase == 1;
            }
        });
        // Play is rebuilt in the portrait layout (the field moves up) and goes on.
        assertEquals(4, Script.originY);
        resize(240, 320);
        assertEquals(0, Game.orientation);
        assertEquals(0, Script.originY);
        assertEquals(3, Game.currentState);
        assertEquals(1, Game.playPhase);
        assertTrue("paint threw " + errors, errors.isEmpty());
    }

    /** Resizes the device's display as MicroEmulator's window does, then waits for a few frames painted at the new size. */
    private static void resize(final int width, final int height) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        Device.waitFor("the new size", new Device.Condition() {
            public boolean holds() {
                return Mid.screenWidth == width && Mid.screenHeight == height && !Game.loading
                        && (Game.gridPanel == null || Game.gridPanel.isScrolling());
            }
        });
        // run() counts each frame it has painted in paintCount.
        final int frames = Game.paintCount + 3;
        Device.waitFor("frames at the new size", new Device.Condition() {
            public boolean holds() {
                return Game.paintCount >= frames;
            }
        });
    }
}
