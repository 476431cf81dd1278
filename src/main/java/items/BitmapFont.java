/*
 * Measures and draws text with a bitmap font whose metrics come from a resource and whose glyph
 * pixels come from the glyphImage sheet. The constructor fills glyphData, which stringWidth and
 * drawString both read. Both map Cyrillic codes into the 0-255 table the same way. drawString
 * draws each glyph by clipping to one glyph cell and offsetting the whole sheet. When iconsEnabled
 * is set, drawString draws the letters A to D as frames from the icons sprite instead.
 */
package items;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    // Per glyph: bits 13+ image row, bits 8-12 width, bits 0-7 x offset in the image.
    private int[] glyphData;
    public Image glyphImage;
    public int lineHeight;
    public boolean iconsEnabled = false;
    public Sprite icons = null;
    public byte iconFrame = 0;

    /**
     * Reads one byte of line height, then 256 two-byte big-endian entries in code order;
     * glyphImage is not set here and must be assigned before drawString runs.
     */
    public BitmapFont(String path) {
    	try {
	        InputStream is = getClass().getResourceAsStream(path);
	        this.lineHeight = is.read();
	        this.glyphData = new int[256];
	        for (int i = 0; i < 256; i++) {
	            this.glyphData[i] = is.read() << 8;
	            this.glyphData[i] += is.read();
	        }
	        is.close();
    	} catch (IOException e) {}
    }

    private int glyphWidth(char ch) {
        int code = ch;
        if (ch == ' ') {
            return this.lineHeight / 2;
        }
        // Codes 1040-1103 drop by 848 into slots 192-255, so 1040 becomes 192; 1105 and 1025 reuse
        // the slots of 1077 and 1045.
        if (code > 1039 && code < 1104) {
            code -= 848;
        } else if (code == 1105) {
            code = 229;
        } else if (code == 1025) {
            code = 197;
        } else if (code < 0 || code >= 256) {
            return 0;
        }
        // Bits 8-12 hold the width, so a glyph is 0 to 31 pixels wide.
        return (this.glyphData[code] & 0x1f00) >> 8;
    }

    public final int stringWidth(String str) {
        int width = 0;
        if (str == null) {
            return 0;
        }
        int length = str.length();
        for (int i = 0; i < length; i++) {
            width += glyphWidth(str.charAt(i));
        }
        return width;
    }

    public final void drawString(Graphics g, int x, int y, String str) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int curX = x;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            int gw;
            int n = str.charAt(i);
            if (n == 32) {
            	curX += this.lineHeight >> 1;
            } else {
                if (n > 1039 && n < 1104) {
                    n -= 848;
                } else if (n == 1105) {
                    n = 229;
                } else if (n == 1025) {
                    n = 197;
                } else if (n < 32 || n >= 256) {
                    continue;
                }
                gw = (this.glyphData[n] & 0x1f00) >> 8;
                // Drawing the sheet at frac puts the glyph's column under curX: offset 40 at curX
                // 10 draws the sheet at -30. frac is taken before clipping moves curX, so a
                // trimmed glyph stays aligned.
                int frac = curX - (this.glyphData[n] & 255);
                if (curX < clipX) {
                    if (curX + gw <= clipX) {
                    	curX += gw;
                    	continue;
                    }
                    // A glyph straddling the left clip edge keeps only its visible part, which
                    // starts at clipX.
                    gw -= clipX - curX;
                    curX = clipX;
                }
                if (curX + gw > clipX + clipWidth) {
                    if (curX >= clipX + clipWidth) {
                        break;
                    }
                    gw = clipX + clipWidth - curX;
                }
                // Clipping to one cell keeps neighbouring glyphs on the sheet from showing.
                g.setClip(curX, y, gw, this.lineHeight);
                if (this.iconsEnabled) {
                    // Codes 65-68 (A-D) draw sprite rows 4-7 at column iconFrame, 4 pixels lower.
                    if (n == 65) {
                        this.icons.drawFrame(g, 4, this.iconFrame, curX, y + 4);
                    } else if (n == 66) {
                        this.icons.drawFrame(g, 5, this.iconFrame, curX, y + 4);
                    } else if (n == 67) {
                        this.icons.drawFrame(g, 6, this.iconFrame, curX, y + 4);
                    } else if (n == 68) {
                        this.icons.drawFrame(g, 7, this.iconFrame, curX, y + 4);
                    } else {
                        // Shifting the sheet up by row times lineHeight brings the glyph's row to
                        // y.
                        g.drawImage(this.glyphImage, frac, y - ((this.glyphData[n] >> 13) * this.lineHeight), Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.drawImage(this.glyphImage, frac, y - ((this.glyphData[n] >> 13) * this.lineHeight), Graphics.TOP | Graphics.LEFT);
                }
                curX += gw;
            }
        }
        // Restores the caller's clip, which the glyph cells replaced.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
