/*
 * Keeps static lists of text lines and fonts; both are loaded by path and fetched by index in load
 * order.
 */
package items;

import java.util.Vector;

public final class Resources {
    private static Vector fonts = new Vector();
    private static Vector lines = new Vector();

    /**
     * Splits on CRLF and appends to the existing lines. Text after the last CRLF becomes a line,
     * and a trailing CRLF adds no empty line.
     */
    public static void splitLines(String path) {
        int start = 0;
        String text = TextReader.readText(path, 0).toString();
        while (start < text.length()) {
            int end = text.indexOf("\r\n", start);
            if (end < 0) {
                break;
            }
            lines.addElement(text.substring(start, end));
            start = end + 2;
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start, text.length()));
        }
    }

    public static String getLine(int index) {
        return (String) lines.elementAt(index);
    }

    public static void loadFont(String path) {
        fonts.addElement(new BitmapFont(path));
    }

    public static BitmapFont getFont(int index) {
        return (BitmapFont) fonts.elementAt(index);
    }
}
