package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/*
 * ResourceLoader: the one reader of resource files. Every file sits at the root of the classpath
 * (src/main/resources) and is read with getResourceAsStream("/" + name). A missing or unreadable
 * file throws a RuntimeException that names it, so no caller is handed null.
 */
public final class ResourceLoader {
    private static ResourceLoader loader;

    public static ResourceLoader instance() {
        if (loader == null) {
            loader = new ResourceLoader();
        }
        return loader;
    }

    /** A decoded PNG. */
    public Image loadImage(String fileName) {
        InputStream in = open(fileName);
        try {
            return Image.createImage(in);
        } catch (IOException e) {
            throw new RuntimeException("cannot decode /" + fileName + ": " + e);
        } finally {
            close(in);
        }
    }

    /**
     * The sheet data that Animator and TextFont are built from: the statements of the plain-text
     * descriptor name + ".txt" (format at the top of Animator.java), one String[] of words per
     * line, blank lines and '#' comment lines left out. The flag is not used.
     */
    public String[][] loadFrames(String name, boolean flag) {
        byte[] bytes = loadBytes(name + ".txt", false, false);
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= bytes.length; i++) {
            if (i == bytes.length || bytes[i] == '\n') {
                String[] words = words(new String(bytes, start, i - start));
                if (words.length > 0 && !words[0].startsWith("#")) {
                    lines.addElement(words);
                }
                start = i + 1;
            }
        }
        String[][] statements = new String[lines.size()][];
        lines.copyInto(statements);
        return statements;
    }

    /** The raw bytes of resource "/" + name. The two flags are not used. */
    public byte[] loadBytes(String name, boolean flag, boolean raw) {
        InputStream in = open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("cannot read /" + name + ": " + e);
        } finally {
            close(in);
        }
    }

    private InputStream open(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            throw new RuntimeException("missing resource /" + name);
        }
        return in;
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /** The words of one line, split on spaces, tabs and '\r'. */
    private static String[] words(String line) {
        Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean blank = i == line.length() || line.charAt(i) <= ' ';
            if (blank && start >= 0) {
                words.addElement(line.substring(start, i));
                start = -1;
            } else if (!blank && start < 0) {
                start = i;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }
}
