package game;

import items.BitmapFont;
import items.Resources;
import items.Scene;
import utils.Rng;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The snake game. The board lives in statics, so SaveData can write and read a game without a
 * Level object. Leaving for another scene happens in run on a new thread, after a short splash.
 */
public final class Level implements Scene, Runnable {
	/**
	 * 0 empty, 1 wall, 2 snake.
	 */
	public static byte[][] grid;
	/**
	 * Score of each level, indexed by levelNumber - 1.
	 */
	public static int[] levelValues;
	/**
	 * Rows, columns and entry directions of the snake's cells: a ring of segmentCount cells that
	 * starts at the tail, tailIndex, and ends at the head just before it.
	 */
	public static byte[][] segments;
	public static byte headRow;
	public static byte headCol;
	/**
	 * 0 up, 1 right, 2 down, 3 left.
	 */
	public static byte direction;
	/**
	 * Ticks per step.
	 */
	public static byte speed;
	public static byte foodRow;
	public static byte foodCol;
	public static byte bonusRow;
	public static byte bonusCol;
	/**
	 * Steps the bonus fly stays; 0 means there is none.
	 */
	public static byte bonusTimer;
	public static byte lives;
	public static byte levelNumber;
	public static byte eatenCount;
	public static byte segmentCount;
	public static byte growth;
	public static byte tailIndex;
	public static byte tickCounter;
	/**
	 * 0 playing, 1 life lost, 2 level complete, 3 game over; lang.txt line 27 + state tells it.
	 */
	public static byte state;
	/**
	 * 1 loading, 2 playing, 7 get-ready.
	 */
	public int mode;
	public int startOffset;
	public boolean resumed;
	private byte rows;
	private byte cols;
	private BitmapFont font;
	private Image stringBackground;
	private boolean fullRedraw;
	private Rng rng = new Rng();

	public Level(byte rows, byte cols, int number) {
		this.rows = rows;
		this.cols = cols;
		grid = new byte[rows][cols];
		levelValues = new int[35];
		segments = new byte[3][rows * cols];
		levelNumber = (byte) number;
		this.font = Resources.getFont(0);

		try {
			this.stringBackground = Image.createImage("/pictures/stringBck.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Lays the walled board with a three-cell snake in the middle heading right and a fly. A
	 * resumed level then takes the saved game over it, once.
	 */
	public final void prepare(byte lives) {
		for (int row = 0; row < this.rows; ++row) {
			for (int col = 0; col < this.cols; ++col) {
				grid[row][col] = (byte) ((row == 0 || col == 0 || row == this.rows - 1 || col == this.cols - 1) ? 1 : 0);
			}
		}

		headRow = (byte) (this.rows / 2);
		headCol = (byte) (this.cols / 2);
		for (int i = 0; i < 3; ++i) {
			segments[0][i] = headRow;
			segments[1][i] = (byte) (headCol - 2 + i);
			segments[2][i] = 1;
			grid[headRow][headCol - 2 + i] = 2;
		}

		direction = 1;
		segmentCount = 3;
		tailIndex = 0;
		growth = 0;
		tickCounter = 0;
		// Later levels step more often, down to one step every 30 ticks.
		speed = (byte) ((levelNumber < 30) ? 90 - 2 * levelNumber : 30);
		bonusTimer = 0;
		eatenCount = 0;
		state = 0;
		Level.lives = lives;
		int cell = this.emptyCell();
		foodRow = (byte) (cell / this.cols);
		foodCol = (byte) (cell % this.cols);
		if (this.resumed) {
			SaveData.loadProgress();
			this.resumed = false;
		}

		this.fullRedraw = true;
	}

	/**
	 * A mode other than 2 lays a new board first; only get-ready keeps its mode. The swap is made
	 * while holding the old scene's monitor, as in LevelMenu.open.
	 */
	public final void start() {
		if (this.mode != 2) {
			this.prepare((byte) 3);
		}

		if (this.mode != 7) {
			this.play();
		}

		this.fullRedraw = true;
		synchronized (FlySnake.canvas.scene) {
			FlySnake.canvas.scene = this;
		}

		FlySnake.canvas.suspended = false;
	}

	/**
	 * From now on the main menu offers Continue at this level and destroyApp saves the game.
	 */
	private void play() {
		this.mode = 2;
		SaveData.settings[2] = 1;
		SaveData.settings[4] = levelNumber;
	}

	/**
	 * A random empty cell that holds neither fly, as row * cols + col.
	 */
	private int emptyCell() {
		int row;
		int col;
		do {
			row = this.rng.nextBelow(this.rows);
			col = this.rng.nextBelow(this.cols);
		} while (grid[row][col] != 0 || (row == foodRow && col == foodCol)
				|| (bonusTimer > 0 && row == bonusRow && col == bonusCol));
		return row * this.cols + col;
	}

	public final void onHide() {
	}

	public final void onShow() {
		this.fullRedraw = true;
	}

	public final void render(Graphics g) {
		if (FlySnake.canvas.suspended || this.mode == 1 || !this.fullRedraw) {
			return;
		}

		this.fullRedraw = false;
		g.setClip(0, 0, 128, 128);
		g.setColor(0, 40, 0);
		g.fillRect(0, 0, 128, 113);
		for (int row = 0; row < this.rows; ++row) {
			for (int col = 0; col < this.cols; ++col) {
				if (grid[row][col] != 0) {
					g.setColor((grid[row][col] == 1) ? 0x8B5A2B : 0x40C040);
					g.fillRect(4 + 8 * col, 8 * row, 8, 8);
				}
			}
		}

		g.setColor(0xE0E0E0);
		g.fillRect(6 + 8 * foodCol, 2 + 8 * foodRow, 4, 4);
		if (bonusTimer > 0) {
			g.setColor(0xFF40FF);
			g.fillRect(5 + 8 * bonusCol, 1 + 8 * bonusRow, 6, 6);
		}

		if (this.mode == 7 || state != 0) {
			g.setColor(0);
			g.fillRect(4, 40, 120, 32);
			this.font.drawString(g, (128 - this.font.stringWidth(Resources.getLine(27 + state))) / 2, 43,
					Resources.getLine(27 + state));
			if (this.mode == 7) {
				String text = Resources.getLine(31) + " " + levelNumber;
				this.font.drawString(g, (128 - this.font.stringWidth(text)) / 2, 57, text);
			}
		}

		g.drawImage(this.stringBackground, 0, 113, 0);
		String strip = Resources.getLine(32) + " " + levelNumber + " " + Resources.getLine(33) + " " + lives + " "
				+ levelValues[levelNumber - 1];
		this.font.drawString(g, (128 - this.font.stringWidth(strip)) / 2, 113, strip);
	}

	public final void update() {
		if (FlySnake.canvas.suspended || this.mode == 1) {
			return;
		}

		int keys = FlySnake.canvas.consumeKeys();
		if ((keys & 128) != 0 && state < 2) {
			this.leave();
		} else if (this.mode == 7 || state == 1) {
			// Fire or a direction starts play.
			if ((keys & (2 | 4 | 8 | 16 | 32)) != 0) {
				this.turn(keys);
				state = 0;
				this.play();
				this.fullRedraw = true;
			}
		} else if (state != 0) {
			// Fire after a level plays the next one; after the last level or game over it leaves.
			if ((keys & 32) != 0) {
				if (state == 2 && levelNumber < 35) {
					++levelNumber;
					this.prepare(lives);
					this.mode = 7;
				} else {
					this.leave();
				}
			}
		} else {
			this.turn(keys);
			if (++tickCounter >= speed) {
				tickCounter = 0;
				if (this.startOffset > 0) {
					--this.startOffset;
				} else {
					this.step();
				}
			}
		}
	}

	/**
	 * Never straight back: that is measured against the direction the head cell was entered in,
	 * so two quick turns cannot reverse the snake before it steps.
	 */
	private void turn(int keys) {
		int turn = ((keys & 2) != 0) ? 0 : ((keys & 16) != 0) ? 1 : ((keys & 4) != 0) ? 2 : ((keys & 8) != 0) ? 3 : -1;
		if (turn >= 0 && turn != (segments[2][(tailIndex + segmentCount - 1) % segmentCount] + 2) % 4) {
			direction = (byte) turn;
		}
	}

	private void step() {
		byte row = (byte) (headRow + ((direction == 2) ? 1 : (direction == 0) ? -1 : 0));
		byte col = (byte) (headCol + ((direction == 1) ? 1 : (direction == 3) ? -1 : 0));
		int slot = tailIndex;
		// Unless it grows, the tail leaves its cell in this step, so the head may follow into it.
		if (growth == 0) {
			grid[segments[0][slot]][segments[1][slot]] = 0;
		}

		this.fullRedraw = true;
		if (grid[row][col] != 0) {
			if (--lives > 0) {
				this.prepare(lives);
				state = 1;
				this.mode = 7;
			} else {
				state = 3;
				SaveData.settings[2] = 0;
			}

			return;
		}

		if (growth > 0) {
			// The new head goes in before the tail, so the ring gets one cell longer.
			for (int i = 0; i < 3; ++i) {
				System.arraycopy(segments[i], slot, segments[i], slot + 1, segmentCount - slot);
			}

			++segmentCount;
			++tailIndex;
			--growth;
		} else {
			tailIndex = (byte) ((slot + 1) % segmentCount);
		}

		segments[0][slot] = row;
		segments[1][slot] = col;
		segments[2][slot] = direction;
		grid[row][col] = 2;
		headRow = row;
		headCol = col;
		if (bonusTimer > 0) {
			if (row == bonusRow && col == bonusCol) {
				levelValues[levelNumber - 1] += 50;
				bonusTimer = 0;
			} else {
				--bonusTimer;
			}
		}

		if (row == foodRow && col == foodCol) {
			++eatenCount;
			growth += 2;
			levelValues[levelNumber - 1] += 10;
			if (eatenCount >= 10) {
				this.complete();
				return;
			}

			int cell;
			if (eatenCount % 5 == 0) {
				bonusTimer = 0;
				cell = this.emptyCell();
				bonusRow = (byte) (cell / this.cols);
				bonusCol = (byte) (cell % this.cols);
				bonusTimer = (byte) this.rng.nextInRange(20, 40);
			}

			cell = this.emptyCell();
			foodRow = (byte) (cell / this.cols);
			foodCol = (byte) (cell % this.cols);
		}
	}

	/**
	 * Opens the next level in LevelMenu, sets it as the one to resume, and unlocks a gallery
	 * picture every seven levels.
	 */
	private void complete() {
		state = 2;
		byte next = (byte) ((levelNumber < 35) ? levelNumber + 1 : 35);
		if (SaveData.settings[3] < next) {
			SaveData.settings[3] = next;
		}

		SaveData.settings[4] = next;
		if (SaveData.settings[5] < levelNumber / 7) {
			SaveData.settings[5] = (byte) (levelNumber / 7);
		}

		SaveData.saveMenu();
	}

	/**
	 * A game still in play is saved first, so LevelMenu's resume choice can restore it.
	 */
	private void leave() {
		if (state < 2) {
			SaveData.settings[2] = 1;
			SaveData.saveProgress();
		}

		FlySnake.splash.posX = 104;
		FlySnake.splash.posY = 85;
		FlySnake.splash.showAfter(100);
		FlySnake.splash.waitUntilDone();
		(new Thread(this)).start();
	}

	public final void run() {
		FlySnake.canvas.suspended = true;
		if (state < 2) {
			LevelMenu menu = new LevelMenu((byte) 1, SaveData.settings[3], levelNumber);
			menu.resumeMode = true;
			menu.open();
		} else {
			MenuScreen menu = new MenuScreen(2);
			menu.enter();
			menu.activate();
		}
	}
}
