/*
 * A shared splash scene that draws one image at posX, posY and holds the caller for a minimum
 * time. showAfter makes it the canvas scene and schedules a timer task. After the timeout, that
 * task spins until waitUntilDone clears waiting, then sets done. waitUntilDone spins until done,
 * so it returns no earlier than the timeout.
 */
package game;

import java.util.Timer;
import java.util.TimerTask;

import items.Scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {
	public Image image;
	protected boolean ready;
	// Spun on across threads, so each write must be seen by the other thread.
	protected volatile boolean waiting;
	protected volatile boolean done;
	private Timer timer = new Timer();
	public int posX;
	public int posY;

	public SplashScreen() {
		this.done = true;
	}

	public final void showAfter(int timeout) {
		FlySnake.canvas.scene = this;
		ready = true;
		waiting = true;
		done = false;
		timer.schedule(new TimerTask() {
			public final void run() {
				while (waiting) {
					Thread.yield();
				}

				done = true;
			}
		}, timeout);
	}

	public final void render(Graphics g) {
		if (ready) {
			g.setClip(0, 0, 128, 128);
			g.drawImage(image, posX, posY, 0);
			// Cleared after one draw, so each showAfter draws the image only once.
			this.ready = false;
		}
	}

	public final void update() {
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	public final void waitUntilDone() {
		this.waiting = false;

		while (!this.done) {
			Thread.yield();
		}
	}
}
