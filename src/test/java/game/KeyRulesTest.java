package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.pang.Mid;

/**
 * Key rules: KeyQueue's key code → character rule, seen through the key-binding editor (scene 17),
 * which binds any character it is handed except the soft keys, fire and the arrows; and the
 * editor's own rules. Both tests start and end on the main menu with the default keys.
 */
public class KeyRulesTest {
    private static final char[] DEFAULTS = {'2', '8', '4', '6', '5'};

    @BeforeClass
    public static void mainMenu() throws Exception {
        Device.toMainMenu(0);
    }

    @Test
    public void keyCodesBecomeTheCharactersTheHandlersCompare() throws Exception {
        openEditor();
        Device.choose(72); // up: waits for a key
        // Arrows and fire (game actions), Clear and a letter key are no keypad keys: not bound.
        int[] refused = {Device.UP, Device.FIRE, Device.RIGHT, -8, 'a'};
        for (int i = 0; i < refused.length; i++) {
            Device.press(refused[i]);
            assertEquals("key " + refused[i], 1, Game.keyEditMode);
        }
        Device.press('#');
        Device.waitScene(2, 17);
        assertEquals('#', Game.editedBindings[0]);
        // The device reports '7' as game key C, yet it comes as the digit, so it can be bound.
        Device.choose(72);
        Device.press('7');
        Device.waitScene(2, 17);
        assertEquals('7', Game.editedBindings[0]);
        Device.choose(72);
        Device.press('2');
        Device.waitScene(2, 17);
        assertArrayEquals(DEFAULTS, Game.editedBindings);
        Device.press(Device.RIGHT_SOFT); // nothing changed: leaves without saving
        Device.waitScene(2, 0);
    }

    @Test
    public void theKeyEditorBindsSavesAndRestoresTheDefaults() throws Exception {
        openEditor();
        Device.choose(73); // down := '4', which left had: left is unbound
        Device.press('4');
        Device.waitScene(2, 17);
        assertArrayEquals(new char[] {'2', '4', ' ', '6', '5'}, Game.editedBindings);
        Device.press(Device.RIGHT_SOFT); // no way out while a key is unbound
        Device.waitScene(2, 17);
        assertArrayEquals(DEFAULTS, Game.keyBindings);
        Device.choose(74);
        Device.press('8');
        Device.waitScene(2, 17);
        leaveSaving();
        char[] swapped = {'2', '4', '8', '6', '5'};
        assertArrayEquals(swapped, Game.keyBindings);
        assertArrayEquals(swapped, savedKeys());

        // The new binding moves the menus: '4' is down now, '8' is not.
        Device.press('4');
        assertEquals(1, PageList.selected);
        Device.press('8');
        assertEquals(1, PageList.selected);
        Device.press('2');
        assertEquals(0, PageList.selected);

        openEditor();
        Device.choose(77); // the defaults
        Device.waitScene(2, 17);
        leaveSaving();
        assertArrayEquals(DEFAULTS, Game.keyBindings);
        assertArrayEquals(DEFAULTS, savedKeys());
    }

    // Action 69 opens the editor. No menu lists it, so the test runs the action itself, on the
    // UI thread, where no paint can see the scene half built.
    private static void openEditor() throws Exception {
        final Method action = Game.class.getDeclaredMethod("handleMenuAction", int.class);
        action.setAccessible(true);
        Display.getDisplay(Mid.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    action.invoke(Mid.game, 69);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Device.waitScene(2, 17);
        assertArrayEquals(new short[] {72, 73, 74, 75, 76, 77}, Game.codes);
    }

    // Back saves the changed keys and says so; the editor closes to the main menu.
    private static void leaveSaving() throws Exception {
        Device.press(Device.RIGHT_SOFT);
        Device.waitDialog(true);
        Device.press(Device.LEFT_SOFT);
        Device.waitDialog(false);
        Device.waitScene(2, 0);
    }

    private static char[] savedKeys() throws Exception {
        DataInputStream in = Mid.openStream("kb197");
        char[] keys = new char[in.readInt()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = in.readChar();
        }
        return keys;
    }
}
