package items;

import java.io.IOException;
import java.io.InputStream;

public final class TextReader {
    /**
     * Reads a resource from byte offset on, one character per byte, decoded by toChar as the font
     * expects.
     */
    public static StringBuffer readText(String path, int offset) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream is = TextReader.class.getResourceAsStream(path);
            is.skip(offset);
            int b;
            while ((b = is.read()) != -1) {
                text.append(toChar((byte) b));
            }
            is.close();
        } catch (IOException e) {
        }
        return text;
    }

    // Decodes a single Windows-1251 byte to its Unicode character.
    public static char toChar(final byte b) {
        // Bytes 0 to 127 pass through unchanged. 0xA8 and 0xB8 map to U+0401 and U+0451. Other
        // high bytes map as 0x400 | ((b & 0x7F) - 48), so 0xC0 gives 64 - 48 = 16 -> U+0410, and
        // 0xFF gives 79 -> U+044F.
        return (char)((b < 0) ? ((b == -88) ? 1025 : ((b == -72) ? 1105 : (0x400 | ((b & 0x7F) - 48)))) : b);
    }
}
