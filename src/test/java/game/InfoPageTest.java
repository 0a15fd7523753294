package game;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The info page's pages, its link on the left soft key, and back to the main menu. */
public class InfoPageTest {
    /** The URLs the game hands to the device: MicroEmulator reports each platformRequest as this message. */
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    private static final Vector<String> requests = new Vector<String>();

    @Test
    public void infoPagesOpenTheirLinksAndBackReturnsToTheMenu() throws Exception {
        Device.start("Info-Link: true", "Info-URL: http://example.com/info", "Info-Pages: 1",
                "Info-Page-1-Title: News", "Info-Page-1-Text: One^Two", "Info-Page-1-URL: http://example.com/news");
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text.startsWith(REQUEST)) {
                    requests.addElement(text.substring(REQUEST.length()));
                }
            }
        });
        Device.toMainMenu(0);
        Device.choose(12);
        waitPage();
        assertEquals(2, Game.infoPages.length);
        assertEquals("News", Game.infoPages[0].title);
        assertEquals("One\nTwo", Game.infoPages[0].body);
        assertEquals(Game.strings[12], Game.infoPages[1].title);

        opensLink("http://example.com/news");
        Device.press(Device.RIGHT);
        assertEquals(1, Game.infoPageIndex);
        opensLink("http://example.com/info");

        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 0);
        assertEquals(12, Game.codes[PageList.selected]);
    }

    /** The left soft key asks the device for the page's URL; the game pauses and goes on from there. */
    private static void opensLink(final String url) throws Exception {
        Device.press(Device.LEFT_SOFT);
        Device.waitFor("a request for " + url, new Device.Condition() {
            public boolean holds() {
                return requests.contains(url) && Game.activeScreen != null;
            }
        });
        Device.press(Device.LEFT_SOFT);
        waitPage();
    }

    private static void waitPage() throws InterruptedException {
        Device.waitState(9);
        Device.waitFor("the info page", new Device.Condition() {
            public boolean holds() {
                return Game.activeScreen == null && Game.gridPanel != null && Game.gridPanel.isScrolling();
            }
        });
    }
}
