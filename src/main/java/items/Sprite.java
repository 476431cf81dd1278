/*
 * Draws single cells from a grid-shaped sprite sheet loaded from a resource.
 */
package items;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    public int frameHeight;
    public int frameWidth;

    public Sprite(String path, int frameWidth, int frameHeight) throws IOException {
        this.image = Image.createImage(path);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * frameY picks the row and frameX the column; with frameWidth 8 and frameX 2, the sheet is
     * drawn at x - 16.
     */
    public final void drawFrame(Graphics g, int frameY, int frameX, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, this.frameWidth, this.frameHeight);
        // Shifting the whole sheet left and up puts the chosen frame under the one-frame clip.
        g.drawImage(this.image, x - (frameX * this.frameWidth), y - (frameY * this.frameHeight), Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip, which the frame clip replaced.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
