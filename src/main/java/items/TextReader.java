package items;

import java.io.IOException;
import java.io.InputStream;

public final class TextReader {
    /**
     * Reads a resource from byte offset on, one character per byte, Windows-1251 mapped as the
     * font expects: 0xA8 and 0xB8 give U+0401 and U+0451, other high bytes U+0410-U+044F.
     */
    public static StringBuffer readText(String path, int offset) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream is = TextReader.class.getResourceAsStream(path);
            is.skip(offset);
            int b;
            while ((b = is.read()) != -1) {
                byte ch = (byte) b;
                text.append((char) ((ch < 0) ? ((ch == -88) ? 1025 : ((ch == -72) ? 1105 : (0x400 | ((ch & 0x7F) - 48)))) : ch));
            }
            is.close();
        } catch (IOException e) {
        }
        return text;
    }
}
