package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

import z.playw.pang.Mid;

/**
 * The start-up question, Options → 8 and the pause menu's 8 switch music and sounds.
 * Game.loopingTracks marks the looping tracks that are meant to play (no sound device is needed).
 */
public class SoundTest {
    @Test
    public void theSoundChoicesSwitchMusicAndSounds() throws Exception {
        Device.start();
        Device.waitScene(2, 2);
        Device.press(Device.LEFT_SOFT);
        Device.waitScene(2, 3);
        Device.choose(29);
        Device.waitState(1);
        assertTrue(Mid.soundOn);
        assertTrue(Game.loopingTracks[Game.menuMusic]); // menu music
        Device.press(Device.FIRE);
        Device.waitScene(2, 0);

        Device.choose(7);
        Device.waitScene(2, 1);
        Device.choose(8);
        Device.waitScene(2, 3);
        Device.choose(30);
        Device.waitScene(2, 1);
        assertFalse(Mid.soundOn);
        Device.choose(8);
        Device.waitScene(2, 3);
        Device.choose(29);
        Device.waitScene(2, 1);
        assertTrue(Mid.soundOn);

        // An endless game, paused: its 8 switches the stage music.
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 0);
        Device.choose(6);
        Device.waitScene(2, 6);
        Device.choose(59);
        Device.waitScene(2, 13);
        Device.choose(64);
        pause();
        Device.choose(8);
        assertFalse(Mid.soundOn);
        Device.choose(25);
        Device.waitFor("play", () -> Game.currentState == 3 && Game.playPhase == 1);
        assertFalse(Game.loopingTracks[Game.gameMusic]);
        pause();
        Device.choose(8);
        assertTrue(Mid.soundOn);
        Device.choose(25);
        Device.waitFor("play", () -> Game.currentState == 3 && Game.playPhase == 1);
        assertTrue(Game.loopingTracks[Game.gameMusic]);
    }

    /** A one-off clip's player closes itself at its end: release drops it, so the next playClip makes a new one. */
    @Test
    public void releaseDropsAPlayerThatClosedItself() throws Exception {
        Device.start();
        Field field = Resources.class.getDeclaredField("players");
        field.setAccessible(true);
        Player[] players = (Player[]) field.get(null);
        Player ended = Manager.createPlayer(SoundTest.class.getResourceAsStream("/dead.mid"), "audio/midi");
        ended.close();
        players[0] = ended;
        Resources.release();
        assertNull(players[0]);
    }

    // Starts play where it waits for fire, then opens the pause menu (scene 7).
    private static void pause() throws InterruptedException {
        Device.waitFor("play", () -> Game.currentState == 3 && Game.queuedState == 3 && !Game.loading
                && (Game.playPhase != 0 || Game.gridPanel != null && Game.gridPanel.isScrolling()));
        if (Game.playPhase == 0) {
            Device.press(Device.FIRE);
        }
        Device.waitFor("play", () -> Game.playPhase == 1);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 7);
    }
}
