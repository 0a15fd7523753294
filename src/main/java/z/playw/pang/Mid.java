// The MIDlet: creates the one Game canvas and the thread that runs its loop, holds the settings
// the game reads (screen size, language, sound, application properties) and keeps saved data in
// record stores.
package z.playw.pang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import game.Game;
import game.ResourceLoader;

public class Mid extends MIDlet implements Runnable {
    /** Language file codes: "lang" + code + ".dat". The debug menu steps through 0..4. */
    public static final String[] LANGUAGES = {"EN", "ES", "FR", "DE", "IT"};
    /** The language menu (scene 2), one entry per row: the language index it chooses. */
    public static final int[] languages = {0, 1, 2, 3, 4};
    /** The language menu's row texts, each in its own language. */
    public static final String[] menuLabels = {"English", "Espa\u00f1ol", "Fran\u00e7ais", "Deutsch", "Italiano"};
    /** The language menu's title, in the language of the highlighted row. */
    public static final String[] titles = {"Choose language", "Elige idioma", "Choisir la langue",
            "Sprache w\u00e4hlen", "Scegli la lingua"};
    /** The language menu's codes in Game's menu tables: only their number (one per row) counts. */
    public static final short[] menuSpriteIds = {0, 1, 2, 3, 4};
    /** Language names by language index, for the debug menu. */
    public static final String[] names = {"English", "Spanish", "French", "German", "Italian"};

    // The store that remembers the chosen language between runs (one byte).
    private static final String LANGUAGE_STORE = "lg197";

    public static Mid instance;
    public static Game game;
    /** Set by Game from its canvas size. */
    public static int screenWidth;
    public static int screenHeight;
    /** Index into LANGUAGES; -1 until a language has been chosen. */
    public static int languageIndex = -1;
    /** Music and sounds; asked at every start. */
    public static boolean soundOn;

    // Application properties (getAppProperty), read once at start; README lists them.
    public static String version;
    public static String infoUrl;
    public static boolean linkEnabled;
    public static String linkMode;
    public static boolean shortInfo;
    public static int pageCount;
    public static boolean pagedInfo;
    public static boolean returnsToMenu;
    public static boolean confirmsExit;
    public static boolean returnsToSplash;
    public static boolean showsInfoAtStart;
    public static boolean showsInfoAtExit;
    public static boolean resumeAfterRequest;
    public static boolean cheatsAllowed;
    public static boolean touchEnabled;

    private static volatile boolean destroyed;
    // False until the first saveLanguage, which is Game's start-up load (see saveLanguage).
    private static boolean languageLoaded;

    /** One page of the info screen (state 9): title, text, link and an optional picture. */
    public static class InfoPage {
        public String title;
        public String body;
        public String url;
        public Image image;
    }

    /** The first call starts the game; a call after pauseApp shows it again. */
    protected void startApp() {
        if (game == null) {
            instance = this;
            // Nothing saved yet leaves -1: the game then asks for the language.
            DataInputStream in = openStream(LANGUAGE_STORE);
            try {
                int saved = in == null ? -1 : in.readByte();
                if (saved >= 0 && saved < LANGUAGES.length) languageIndex = saved;
            } catch (IOException e) {
            }
            readProperties();
            // Game measures the screen in its constructor; nothing may touch the layout before.
            game = new Game();
            touchEnabled = flag("Touch-Arrows", game.hasPointerEvents());
            Display.getDisplay(this).setCurrent(game);
            new Thread(this).start();
        } else if (!destroyed) {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    /** A minimised window calls this alone: the game pauses as when its canvas is hidden. */
    protected void pauseApp() {
        if (game != null) game.hideNotify();
    }

    /** Stops the game loop; the loop thread then tears the game down. */
    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        if (game != null) Game.loopRunning = false;
    }

    /** The loop thread: the MIDlet ends when the game loop returns. */
    public void run() {
        try {
            // A destroyApp that came before the loop started must not be undone by it.
            if (!destroyed) game.run();
        } finally {
            exit();
        }
    }

    /** Ends the MIDlet; any thread may call it, more than once. */
    public void exit() {
        synchronized (Mid.class) {
            if (destroyed) return;
            destroyApp(true);
        }
        notifyDestroyed();
    }

    /**
     * Remembers the language just chosen. Game's first call comes at start-up, when it falls back
     * to index 0 while nothing is chosen yet, so that call is not saved.
     */
    public static void saveLanguage() {
        if (languageLoaded) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(languageIndex);
            try {
                saveStream(LANGUAGE_STORE, out);
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        languageLoaded = true;
    }

    /** The bytes saved in the store, or null where nothing is saved. */
    public static DataInputStream openStream(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(firstRecord(store)) : null;
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /** Writes the bytes as the store's one record. */
    public static void saveStream(String name, ByteArrayOutputStream data) throws RecordStoreException {
        byte[] bytes = data.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() > 0) {
                store.setRecord(firstRecord(store), bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
        } finally {
            close(store);
        }
    }

    private static int firstRecord(RecordStore store) throws RecordStoreException {
        return store.enumerateRecords(null, null, false).nextRecordId();
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Extra info page i (0-based) from the properties Info-Page-<i+1>-Title, -Text, -URL and
     * -Image (a PNG resource).
     */
    public static InfoPage getInfoPage(int i) {
        String key = "Info-Page-" + (i + 1) + "-";
        InfoPage page = new InfoPage();
        page.title = text(key + "Title");
        page.body = text(key + "Text");
        page.url = property(key + "URL", infoUrl);
        String image = property(key + "Image", "");
        if (image.length() > 0) {
            try {
                page.image = ResourceLoader.instance().loadImage(image);
            } catch (RuntimeException e) {
                // a page without its picture
            }
        }
        return page;
    }

    private static void readProperties() {
        version = property("MIDlet-Version", "1.0.0");
        infoUrl = property("Info-URL", "");
        linkEnabled = flag("Info-Link", false);
        linkMode = property("Info-Link-Mode", "on");
        shortInfo = flag("Info-Short", true);
        try {
            pageCount = Math.max(0, Integer.parseInt(property("Info-Pages", "0")));
        } catch (NumberFormatException e) {
            pageCount = 0;
        }
        pagedInfo = flag("Info-Paging", true);
        String back = property("Info-Back", "menu");
        confirmsExit = back.equals("exit");
        returnsToSplash = back.equals("splash");
        returnsToMenu = !confirmsExit && !returnsToSplash;
        showsInfoAtStart = flag("Info-At-Start", false);
        showsInfoAtExit = flag("Info-At-Exit", false);
        resumeAfterRequest = flag("Info-Link-Resume", true);
        cheatsAllowed = flag("Debug-Menu", false);
    }

    private static String property(String name, String def) {
        String value = instance.getAppProperty(name);
        return value == null ? def : value.trim();
    }

    private static boolean flag(String name, boolean def) {
        String value = property(name, "").toLowerCase();
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        return def;
    }

    // A page text, '^' standing for a line break as in the language files.
    private static String text(String name) {
        return property(name, "").replace('^', '\n');
    }
}
