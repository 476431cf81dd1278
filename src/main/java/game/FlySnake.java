/*
 * Runs the MIDlet lifecycle for the game. The first startApp loads the menu settings, builds the
 * shared canvas and splash, and starts the staged worker thread; a later startApp resumes.
 * pauseApp and resume hide or show the current scene and toggle the canvas's suspended flag. Stage
 * 0 shows a provider logo only when the ProviderID property is "Playfon", stage 1 loads the font
 * and text lines behind a splash, and stage 2 enters the menu. Other classes reach this object
 * through getInstance and the static canvas and splash fields, and quit saves before exiting.
 */
package game;

import items.GameCanvas;
import items.Resources;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point. Startup runs as a chain of worker threads, one per stage, and
 * each stage starts the next.
 */
public class FlySnake extends MIDlet implements Runnable {
	/**
	 * Set before the worker starts, so a startApp that arrives after a pause goes to resume
	 * instead of repeating startup.
	 */
	public boolean started = false;
	public boolean paused = false;
	public static SplashScreen splash = null;
	private static FlySnake instance;
	public static GameCanvas canvas;
	/**
	 * Chooses which branch of run the next worker thread executes; each branch except the last
	 * sets the next value and then starts a new thread.
	 */
	private int stage = 0;
	private String providerId = null;
	private Thread worker;
	private MenuScreen menu = null;

	public final void startApp() throws MIDletStateChangeException {
		if (started) {
			resume();
		} else {
			instance = this;
			new SaveData();
			SaveData.loadMenu();
			canvas = new GameCanvas();
			try {
				// A missing attribute or an exception both end in the fallback below, and any id
				// other than "Playfon" skips the provider stage.
				providerId = getAppProperty("ProviderID");
			} catch (Exception e) {
				providerId = null;
			}

			canvas = new GameCanvas();
			if (providerId == null) {
				providerId = "123";
			}

			// For example, ProviderID "Playfon" gives stage 0, so provider.png shows before stage
			// 1; any other id starts at stage 1 with splash.png only.
			this.stage = (providerId.compareTo("Playfon") == 0) ? 0 : 1;

			splash = new SplashScreen();
			this.worker = new Thread(this);
			this.started = true;
			this.paused = false;
			this.worker.start();
		}
	}

	public static FlySnake getInstance() {
		return instance;
	}

	protected final void destroyApp(boolean unconditional) {
		// Progress is saved only when settings[2] is 1 and level data exists. Menu settings
		// are always saved.
		if (SaveData.settings[2] == 1 && Level.levelValues != null) {
			SaveData.saveProgress();
		}

		SaveData.saveMenu();
	}

	protected final void pauseApp() {
		this.pause();
	}

	final void pause() {
		// The paused flag makes repeated calls no-ops, so onHide runs once per pause.
		if (this.paused) {
			return;
		} else {
			this.paused = true;
			canvas.scene.onHide();
			canvas.suspended = true;
		}
	}

	final void resume() {
		if (!this.paused) {
			return;
		} else {
			this.paused = false;
			canvas.scene.onShow();
			canvas.suspended = false;
		}
	}

	public final void run() {
		switch (this.stage) {
			case 0: {
			     try {
			    	 // A failed load is ignored and the splash is still shown with whatever image
			    	 // it already holds.
			    	 splash.image = Image.createImage("/provider.png");
			     } catch (Exception e) {}
		         // showAfter followed by waitUntilDone keeps this thread at least 800 ms, and work
		         // placed between the two calls overlaps that delay.
		         splash.showAfter(800);
		         canvas.stopped = false;
		         canvas.paused = false;
		         Display.getDisplay(this).setCurrent(canvas);
		         canvas.start();
		         splash.waitUntilDone();
		         this.stage = 1;
		         this.worker = new Thread(this);
		         this.worker.start();
		         break;
			}
	        case 1: {
		         Resources.loadFont("/pictures/font.ffp");

		         try {
		        	 Resources.getFont(0).glyphImage = Image.createImage("/pictures/font.png");
		         } catch (Exception e) {
		        	 e.printStackTrace();
		         }

		         // Loads the text lines that Resources.getLine returns, which MenuScreen and
		         // LevelMenu's field initializer read, so this runs before either is built.
		         Resources.splitLines("/data/lang.txt");
		         this.menu = new MenuScreen(13);

		         try {
		        	 splash.image = Image.createImage("/pictures/splash.png");
		         } catch (Exception e) {}
		         
		         System.gc();
		         splash.showAfter(1000);
		         System.gc();
		         // The canvas was already shown and started in stage 0 for "Playfon", so only the
		         // other path does it here.
		         if (this.providerId.compareTo("Playfon") != 0) {
		        	 canvas.stopped = false;
		        	 canvas.paused = false;
		        	 Display.getDisplay(this).setCurrent(canvas);
		        	 canvas.start();
		         }

		         splash.waitUntilDone();
		         this.stage = 2;
		         this.worker = new Thread(this);
		         this.worker.start();
		         break;
	        }
	        case 2: {
	        	System.gc();

	            try {
	            	splash.image = Image.createImage("/pictures/clock.png");
	            } catch (Exception e) {}
	        	 
	            // menu is dropped after activation so its memory can be reclaimed.
	            this.menu.enter();
	            canvas.consumeKeys();
	            this.menu.activate();
	            this.menu = null;
	            System.gc();
	            Display.getDisplay(this).setCurrent(canvas);
	            canvas.start();
	            System.gc();
	            // Stage 2 ends the chain: no new thread starts and the worker reference is
	            // cleared.
	            this.started = true;
	            this.paused = false;
	            this.worker = null;
	            System.gc();
	         }
		}
	}

	public final void quit() {
		System.out.println("FlySnake.quit()");
		// The canvas flags are set before the save in destroyApp, and notifyDestroyed comes last.
		canvas.suspended = true;
		canvas.stopped = true;
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
