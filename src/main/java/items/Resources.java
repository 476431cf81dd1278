package items;

import java.util.Vector;

public final class Resources {
    private static Vector fonts = new Vector();
    private static Vector lines = new Vector();

    /**
     * Lines are appended to one shared list, so each call keeps numbering after earlier loads.
     * Only CRLF splits lines.
     */
    public static void splitLines(String str) {
        int i = 0;
        String text = TextReader.readText(str, 0).toString();
        while (i < text.length()) {
            int i2 = text.indexOf("\r\n", i);
            if (i2 < 0) {
                break;
            }
            lines.addElement(text.substring(i, i2));
            i = i2 + 2;
        }
        // Text after the last CRLF becomes a final line; a trailing CRLF adds no empty line.
        if (i < text.length()) {
            lines.addElement(text.substring(i, text.length()));
        }
    }

    public static String getLine(int i) {
        return (String) lines.elementAt(i);
    }

    public static void loadFont(String str) {
        fonts.addElement(new BitmapFont(str));
    }

    public static BitmapFont getFont(int i) {
        return (BitmapFont) fonts.elementAt(i);
    }
}
