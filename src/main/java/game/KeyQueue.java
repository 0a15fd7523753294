// The key queue: Game's keyPressed/keyReleased hand it key codes, it keeps them in order as the
// characters the key handlers compare, each as a press (kind 0) or a release (kind 1).
package game;

import javax.microedition.lcdui.Canvas;

import z.playw.pang.Mid;

/*
 * Characters: '\u0000' left soft key, '\u0001' right soft key, '\u0002' fire, '\u0003' left,
 * '\u0004' right, '\u0005' up, '\u0006' down, and the keypad's own '0'-'9', '*', '#'. Keypad keys
 * are tested first and stay digits even where the device reports a game action for them, because
 * the player binds directions and fire to digits (Game.keyBindings, default '2' '8' '4' '6' '5').
 * Other keys give no event. A key's press and release give the same character.
 * Events come on the UI thread and are taken on the game thread, so both sides lock the queue.
 */
public final class KeyQueue {
    private static final int SIZE = 32;

    // Soft key codes, as MicroEmulator sends them.
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    private final char[] chars = new char[SIZE];
    private final byte[] kinds = new byte[SIZE];
    private int head;
    private int count;
    // The keypad keys: the last character of each group of the keypad table.
    private final String keypad;

    /** True while events are queued. */
    public volatile boolean pending;
    /** The kind of the event nextChar returned: 0 press, 1 release; consumers set -100 when done. */
    public int kind = -100;

    /**
     * keys is the keypad table: one group per key separated by '^', each ending with the key's own
     * character. The letters before it, the flag and the number are multi-tap text-entry settings;
     * no screen takes text, so they are not kept.
     */
    public KeyQueue(String keys, boolean flag, int start) {
        StringBuffer own = new StringBuffer();
        int end;
        while ((end = keys.indexOf('^')) >= 0) {
            if (end > 0) own.append(keys.charAt(end - 1));
            keys = keys.substring(end + 1);
        }
        if (keys.length() > 0) own.append(keys.charAt(keys.length() - 1));
        keypad = own.toString();
    }

    public void press(int keyCode) {
        add(keyCode, (byte) 0);
    }

    public void release(int keyCode) {
        add(keyCode, (byte) 1);
    }

    /** Takes the oldest event, sets kind to its kind and returns its character. */
    public synchronized char nextChar() {
        if (count == 0) {
            kind = -100;
            return '\0';
        }
        char c = chars[head];
        kind = kinds[head];
        head = (head + 1) % SIZE;
        count--;
        pending = count > 0;
        return c;
    }

    /** Drops the queued events, so keys pressed on one screen do not reach the next. */
    public synchronized void clear() {
        head = 0;
        count = 0;
        pending = false;
    }

    /**
     * Empties the queue and forgets the last kind: before the loop starts, after the sound preload
     * and when the loop ends.
     */
    public synchronized void reset() {
        clear();
        kind = -100;
    }

    private synchronized void add(int keyCode, byte k) {
        int c = map(keyCode);
        // A full queue drops the new event; the game takes events every 40 ms.
        if (c < 0 || count == SIZE) return;
        int tail = (head + count) % SIZE;
        chars[tail] = (char) c;
        kinds[tail] = k;
        count++;
        pending = true;
    }

    private int map(int keyCode) {
        if (keyCode > 0 && keyCode < 0x10000 && keypad.indexOf((char) keyCode) >= 0) return keyCode;
        if (keyCode == LEFT_SOFT) return 0;
        if (keyCode == RIGHT_SOFT) return 1;
        int action = 0;
        try {
            if (Mid.game != null) action = Mid.game.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case Canvas.FIRE: return 2;
            case Canvas.LEFT: return 3;
            case Canvas.RIGHT: return 4;
            case Canvas.UP: return 5;
            case Canvas.DOWN: return 6;
        }
        return -1;
    }
}
