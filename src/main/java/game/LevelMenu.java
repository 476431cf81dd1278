/*
 * Level-select scene for a 128 by 128 screen. Key bits 2 and 4 step current through min to max
 * with wraparound, and bits 8 and 16 toggle between selecting a level and a second option whose
 * text depends on resumeMode. open installs the scene on the shared canvas and loads clips when
 * settings[0] is 0. render draws the whole screen once, then only the number cell and message
 * strip. Key bits 32, 64 and 128 show the splash and then run on a new thread, which starts the
 * chosen level, enters menu 2 or resumes a saved level.
 */
package game;

import items.BitmapFont;
import items.Resources;
import items.Scene;
import utils.SoundPlayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMenu implements Scene, Runnable {
	private SoundPlayer audio = null;
	private BitmapFont font = null;
	/**
	 * fullRedraw asks for a whole-screen draw; dirty asks only for the number cell and the message
	 * strip.
	 */
	private boolean fullRedraw = false;
	private boolean dirty = false;
	/**
	 * While true, a confirm key starts the level in current; while false, the strip shows
	 * defaultText and run takes the menu or resume path.
	 */
	private boolean selecting = true;
	private Image levelImage = null;
	private Image background = null;
	private Image stringBackground = null;
	private Image altBackground = null;
	private String message = null;
	private String defaultText = Resources.getLine(42);
	public byte max;
	public byte min;
	public byte current;
	public boolean resumeMode = false;

	/**
	 * levelImage is kept; altBackground is already dropped by the first full render.
	 */
	private void releaseImages() {
		this.audio = null;
		this.background = null;
		this.stringBackground = null;
		System.gc();
	}

	public final void onHide() {
	}

	public LevelMenu(byte min, int max, int current) {
		this.min = min;
		// max and current are narrowed to byte, so values above 127 wrap to negatives.
		this.max = (byte) max;
		this.current = (byte) current;
		this.font = Resources.getFont(0);

		// One try covers all four loads, so a failure leaves that image and every later one null.
		try {
			this.levelImage = Image.createImage("/pictures/level.png");
			this.stringBackground = Image.createImage("/pictures/stringBck.png");
			this.background = Image.createImage("/pictures/bck.png");
			this.altBackground = Image.createImage("/pictures/abck.png");
		} catch (Exception e) {
		}

	}

	public final void onShow() {
	}

	public final void render(Graphics g) {
		if (!FlySnake.canvas.suspended) {
			if (fullRedraw) {
				byte row;
				g.setClip(0, 0, 128, 128);
				g.drawImage(this.background, 0, 0, 0);
				g.setClip(6, 3, this.altBackground.getWidth(), this.altBackground.getHeight());
				g.drawImage(this.altBackground, 6, 3, 0);

				for (row = 0; row < 3; ++row) {
					this.font.drawString(g, 6 + (116 - this.font.stringWidth(Resources.getLine(22 + row))) / 2,
							17 + row * 13, Resources.getLine(22 + row));
				}

				g.drawImage(this.levelImage, 48, 70, 0);
				// Centres the number in the 32-pixel cell at x 48; for example, an 8-pixel "7"
				// starts at 48 + 12 = 60.
				this.font.drawString(g,
						48 + (32 - this.font.stringWidth(Integer.toString(this.current))) / 2, 78,
						Integer.toString(this.current));
				g.setClip(0, 113, 128, 15);
				g.drawImage(this.stringBackground, 0, 113, 0);
				this.font.drawString(g, 15 + (98 - this.font.stringWidth(this.message)) / 2, 113, this.message);
				this.fullRedraw = false;
				// Dropped after the first full draw; the dirty path needs only levelImage and
				// stringBackground, which are kept.
				this.altBackground = null;
				this.background = null;
				System.gc();
			} else if (this.dirty) {
				g.setClip(48, 70, 32, this.levelImage.getHeight());
				g.drawImage(this.levelImage, 48, 70, 0);
				this.font.drawString(g,
						48 + (32 - this.font.stringWidth(Integer.toString(this.current))) / 2, 78,
						Integer.toString(this.current));
				g.setClip(0, 113, 128, 15);
				g.drawImage(this.stringBackground, 0, 113, 0);
				this.font.drawString(g, 15 + (98 - this.font.stringWidth(this.message)) / 2, 113, this.message);
				this.dirty = false;
			}

		}
	}

	public final void update() {
		if (!FlySnake.canvas.suspended) {
			int keys = FlySnake.canvas.consumeKeys();
			if ((keys & 2) != 0 && this.selecting) {
				if (SaveData.settings[0] == 0) {
					// audio exists only when open saw settings[0] == 0, so every playClip
					// keeps the same check.
					this.audio.playClip(1, 1);
				}

				// With min 1 and max 5, stepping up from 5 gives 1, and stepping down from 1
				// (below) gives 5.
				this.current = (byte) ((this.current + 1 <= this.max) ? this.current + 1 : this.min);
				this.dirty = true;
			} else if ((keys & 4) != 0 && this.selecting) {
				if (SaveData.settings[0] == 0) {
					this.audio.playClip(1, 1);
				}

				this.current = (byte) ((this.current - 1 >= this.min) ? this.current - 1 : this.max);
				this.dirty = true;
			} else if ((keys & 16) != 0) {
				if (SaveData.settings[0] == 0) {
					this.audio.playClip(1, 1);
				}

				if (this.selecting) {
					this.message = this.defaultText;
					this.dirty = true;
					this.selecting = false;
				} else {
					this.message = Resources.getLine(25);
					this.dirty = true;
					this.selecting = true;
				}
			} else if ((keys & 8) != 0) {
				if (SaveData.settings[0] == 0) {
					this.audio.playClip(1, 1);
				}

				if (this.selecting) {
					this.message = this.defaultText;
					this.dirty = true;
					this.selecting = false;
				} else {
					this.message = Resources.getLine(25);
					this.dirty = true;
					this.selecting = true;
				}
			} else if ((keys & 32) != 0) {
				// Bits 32, 64 and 128 show the splash at (104, 85) for at least 100 ms and then
				// hand off to run; bit 128 first clears selecting, so run never starts the chosen
				// level for it.
				FlySnake.splash.posX = 104;
				FlySnake.splash.posY = 85;
				FlySnake.splash.showAfter(100);
				FlySnake.splash.waitUntilDone();
				(new Thread(this)).start();
			} else if ((keys & 64) != 0) {
				FlySnake.splash.posX = 104;
				FlySnake.splash.posY = 85;
				FlySnake.splash.showAfter(100);
				FlySnake.splash.waitUntilDone();
				(new Thread(this)).start();
			} else if ((keys & 128) != 0) {
				this.selecting = false;
				FlySnake.splash.posX = 104;
				FlySnake.splash.posY = 85;
				FlySnake.splash.showAfter(100);
				FlySnake.splash.waitUntilDone();
				(new Thread(this)).start();
			}

		}
	}

	public final void run() {
		// The canvas is suspended, so this scene no longer draws or plays, before its images and
		// audio are released to free memory for the next scene.
		FlySnake.canvas.suspended = true;
		this.releaseImages();
		if (this.selecting) {
			// Clearing settings[2] stops destroyApp from saving progress for this level.
			SaveData.settings[2] = 0;
			Level level = new Level((byte) 14, (byte) 15, this.current);
			level.mode = 7;
			level.start();
			this.resumeMode = false;
			return;
		} else if (!this.resumeMode) {
			MenuScreen menu = new MenuScreen(2);
			menu.enter();
			menu.activate();
		} else {
			// Resumes the level number stored in settings[4]; it is prepared with mode 1 and then
			// started with mode 2.
			Level level = new Level((byte) 14, (byte) 15, SaveData.settings[4]);
			level.resumed = true;
			level.mode = 1;
			level.prepare((byte) 1);
			level.mode = 2;
			level.start();
		}

		// The selecting path returns early after its own reset, so every path leaves resumeMode
		// false.
		this.resumeMode = false;
	}

	public final void open() {
		this.defaultText = Resources.getLine(this.resumeMode ? 26 : 42);
		this.message = Resources.getLine(25);
		if (SaveData.settings[0] == 0) {
			this.audio = new SoundPlayer(2);
			this.audio.loadClip("/NextMenu.mmf", "audio/mmf", 0);
			this.audio.loadClip("/ScrollText.mmf", "audio/mmf", 0);
		}

		// The scene is swapped while holding the old scene's lock.
		synchronized (FlySnake.canvas.scene) {
			FlySnake.canvas.scene = this;
		}

		System.gc();
		// Unsuspended only after the scene is swapped and the clips are loaded; fullRedraw then
		// makes the first render draw everything.
		FlySnake.canvas.suspended = false;
		this.selecting = true;
		this.fullRedraw = true;
	}
}
