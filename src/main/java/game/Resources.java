// Music and sound: one MMAPI player per MIDI track that Game registers with loadTrack.
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import z.playw.pang.Mid;

public final class Resources {
    // Track ids index Game.loopingTracks, which has six entries.
    private static final int MAX_TRACKS = 6;

    private static Resources instance;
    private static final String[] names = new String[MAX_TRACKS];
    private static final byte[][] trackBytes = new byte[MAX_TRACKS][];
    private static final Player[] players = new Player[MAX_TRACKS];
    private static int trackCount;
    // Set once a player could not be made (no sound device): from then on no player is tried.
    private static boolean noDevice;

    private Resources() {
    }

    public static Resources audio() {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    /**
     * Registers a MIDI resource and returns its id (0, 1, 2 … in load order; a name loaded again
     * keeps its id). The player itself is made when sound is on, here, in loadAll or at the first
     * playClip.
     */
    public static byte loadTrack(String name) {
        for (int i = 0; i < trackCount; i++) {
            if (names[i].equals(name)) {
                return (byte) i;
            }
        }
        if (trackCount >= MAX_TRACKS) {
            return -1;
        }
        int id = trackCount++;
        names[id] = name;
        try {
            trackBytes[id] = ResourceLoader.instance().loadBytes(name, true, true);
        } catch (Throwable e) {
            trackBytes[id] = null;
        }
        if (Mid.soundOn) {
            prepare(id);
        }
        return (byte) id;
    }

    /** Starts track id from its beginning, once or looping forever; nothing while sound is off. */
    public void playClip(int id, boolean loop) {
        if (!Mid.soundOn || id < 0 || id >= trackCount) {
            return;
        }
        Player p = prepare(id);
        if (p == null) {
            return;
        }
        try {
            if (p.getState() == Player.STARTED) {
                p.stop();
            }
            p.setMediaTime(0);
            p.setLoopCount(loop ? -1 : 1);
            p.start();
        } catch (Throwable e) {
            close(id);
        }
    }

    public static void stopAll() {
        for (int i = 0; i < trackCount; i++) {
            stopClip(i);
        }
    }

    public static void stopClip(int id) {
        if (id < 0 || id >= trackCount || players[id] == null) {
            return;
        }
        try {
            if (players[id].getState() == Player.STARTED) {
                players[id].stop();
            }
        } catch (Throwable e) {
            close(id);
        }
    }

    /**
     * Stops every player and frees the audio device (MMAPI deallocate); the players that are not
     * closed and the ids stay, so loadAll or the next playClip prefetches them again.
     */
    public static void release() {
        for (int i = 0; i < trackCount; i++) {
            stopClip(i);
            if (players[i] != null && players[i].getState() == Player.CLOSED) {
                // A one-shot clip that played to its end closed itself: prepare makes it again.
                players[i] = null;
            } else if (players[i] != null) {
                try {
                    players[i].deallocate();
                } catch (Throwable e) {
                    close(i);
                }
            }
        }
    }

    /** Prefetches the players of all registered tracks again (after release), when sound is on. */
    public static void loadAll() {
        if (!Mid.soundOn) {
            return;
        }
        for (int i = 0; i < trackCount; i++) {
            prepare(i);
        }
    }

    /**
     * Returns track id's player, prefetched. A missing or closed player (a player can close itself
     * at the end of a one-shot clip) is made again. Any failure is caught: it returns null.
     */
    private static Player prepare(int id) {
        Player p = players[id];
        if (p == null || p.getState() == Player.CLOSED) {
            players[id] = null;
            if (noDevice || trackBytes[id] == null) {
                return null;
            }
            try {
                p = Manager.createPlayer(new ByteArrayInputStream(trackBytes[id]), "audio/midi");
                if (p == null || p.getState() == Player.CLOSED) {
                    // The player could not open its device.
                    noDevice = true;
                    return null;
                }
                p.realize();
                players[id] = p;
            } catch (Throwable e) {
                noDevice = true;
                if (p != null) {
                    try {
                        p.close();
                    } catch (Throwable e2) {
                    }
                }
                return null;
            }
        }
        try {
            if (p.getState() < Player.PREFETCHED) {
                p.prefetch();
            }
        } catch (Throwable e) {
            close(id);
            return null;
        }
        return p;
    }

    private static void close(int id) {
        Player p = players[id];
        players[id] = null;
        if (p != null) {
            try {
                p.close();
            } catch (Throwable e) {
            }
        }
    }
}
