/*
 * Callbacks the canvas drives: update each tick, render each paint.
 */
package items;

import javax.microedition.lcdui.Graphics;

public interface Scene {
    void onHide();

    void onShow();

    void render(Graphics graphics);

    void update();
}
