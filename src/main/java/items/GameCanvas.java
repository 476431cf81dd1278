/*
 * Runs a game loop on its own thread and draws a Scene through a 128x128 off-screen image. Each
 * tick calls update on the scene while holding the scene's lock and then requests a repaint. paint
 * renders the scene into the buffer and copies the buffer to the screen. Key events become
 * bitmasks that collect in keysPressed until consumeKeys takes and clears them. scene must be set
 * before start or the first show, because every callback uses it.
 */
package items;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameDelay = 5;
    /**
     * The buffer size is fixed; paint copies it at the origin with anchor 0, which MIDP treats as
     * top-left.
     */
    private Image buffer = Image.createImage(128, 128);
    private Graphics bufferGraphics = this.buffer.getGraphics();
    private int keysHeld;
    private int keysPressed;
    public boolean paused = false;
    public Scene scene;
    public volatile boolean started = false;
    public boolean stopped;
    public boolean suspended;
    public boolean busy;

    /**
     * The loop keeps running until stopped is set.
     */
    public final void start() {
        new Thread(this).start();
        this.paused = false;
    }

    public final void run() {
        while (!this.stopped) {
            // Waits with yield instead of sleeping, so the loop resumes as soon as the canvas is
            // shown and unpaused.
            while (!isShown() || this.paused) {
                Thread.yield();
            }
            long now;
            // Locking on the scene keeps any other code that synchronizes on it from running
            // during an update.
            synchronized (this.scene) {
                now = System.currentTimeMillis();
                this.scene.update();
                requestRepaint();
            }
            try {
                // With frameDelay 5 and an update taking 3 ms, the thread sleeps 2 ms; if the
                // update overran, it still sleeps 1 ms.
                long nextTime = frameDelay - (System.currentTimeMillis() - now);
                if (nextTime > 1) {
                    Thread.sleep(nextTime);
                } else {
                    Thread.sleep(1);
                }
            } catch (Exception e2) {
            }
        }
    }

    public final void paint(Graphics g) {
        this.scene.render(this.bufferGraphics);
        g.drawImage(this.buffer, 0, 0, 0);
    }

    private void requestRepaint() {
        repaint();
    }

    public final void showNotify() {
        this.scene.onShow();
    }

    protected final void hideNotify() {
        this.scene.onHide();
    }

    /**
     * Shares the canvas lock with keyPressed, so no press can land between the read and the clear.
     */
    public final synchronized int consumeKeys() {
        int i = this.keysPressed;
        this.keysPressed = 0;
        return i;
    }

    // Only one key is recorded until the pressed keys are consumed.
    private int keyToMask(int keyCode) {
        if (this.keysPressed != 0) {
            return 0;
        }
        int mask = 0;
        // Digit keys KEY_NUM0 to KEY_NUM9 all set 32768 plus a bit; 2, 4, 5, 6 and 8 share that bit
        // with codes -1, -2, -5, -4 and -3.
        switch (keyCode) {
        case -8:
        case -7:
            mask = 128;
            break;
        case -6:
            mask = 64;
            break;
        case -5:
            mask = 32;
            break;
        case -4:
            mask = 16;
            break;
        case -3:
            mask = 8;
            break;
        case -2:
            mask = 4;
            break;
        case -1:
            mask = 2;
            break;
        case KEY_POUND:
            mask = 16384;
            break;
        case KEY_STAR:
            mask = 8192;
            break;
        case KEY_NUM0:
            mask = 32768 | 256;
            break;
        case KEY_NUM1:
            mask = 512 | 32768;
            break;
        case KEY_NUM2:
            mask = 32768 | 2;
            break;
        case KEY_NUM3:
            mask = 1024 | 32768;
            break;
        case KEY_NUM4:
            mask = 32768 | 8;
            break;
        case KEY_NUM5:
            mask = 32768 | 32;
            break;
        case KEY_NUM6:
            mask = 32768 | 16;
            break;
        case KEY_NUM7:
            mask = 32768 | 2048;
            break;
        case KEY_NUM8:
            mask = 32768 | 4;
            break;
        case KEY_NUM9:
            mask = 32768 | 4096;
            break;
        }
        return mask;
    }

    /**
     * A mask of 0 from keyToMask leaves both fields unchanged; keysHeld only gains bits here.
     */
    protected final synchronized void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        this.keysPressed |= mask;
        this.keysHeld |= mask;
    }

    /**
     * Repeats take the same path, so a held key is recorded again once the earlier press has been
     * consumed.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
}
