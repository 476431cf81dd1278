/*
 * Drives the snake game through the emulated phone's keys and checks Level's static board after
 * each await. Every test starts at the menu and picks a level with newGame. It then presses keys,
 * or writes Level's statics such as speed, growth or the fly cells directly to force a case
 * quickly. The laid snake's head sits at row 7, column 7 heading right, so flyAhead's cell (7, 8)
 * is eaten on the first step.
 */
package game;

import static items.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest {
    /** New game at the given level, chosen in the level menu; the board waits in get-ready. */
    private static Level newGame(int number) {
        // Sets the level both as highest opened and as the one to resume. The first FIRE leaves
        // the sound prompt for the new-game page, the second opens the level menu, and the last
        // picks the level.
        start();
        SaveData.settings[3] = (byte) number;
        SaveData.settings[4] = (byte) number;
        press(FIRE, FIRE);
        await(() -> FlySnake.canvas.scene instanceof LevelMenu);
        press(FIRE);
        // Level.start swaps the scene and clears suspended in separate steps, so both are awaited
        // before any key is sent.
        await(() -> FlySnake.canvas.scene instanceof Level && !FlySnake.canvas.suspended);
        return (Level) FlySnake.canvas.scene;
    }

    /** The fly in front of the head as laid, after the given number eaten. */
    private static void flyAhead(int eaten) {
        // A count of 4 or 9 makes this one fly the fifth or tenth eaten, the counts at which step
        // places a bonus or completes the level.
        Level.eatenCount = (byte) eaten;
        Level.foodRow = 7;
        Level.foodCol = 8;
    }

    @Test
    public void levelChoiceStartsGetReadyAndFireStartsTheSnake() {
        Level level = newGame(2);
        // Choosing a level leaves the board in get-ready with no game marked in play; only the
        // first key runs play, which sets settings[2] and the level to resume.
        assertEquals(7, level.mode);
        assertEquals(2, Level.levelNumber);
        assertEquals(0, SaveData.settings[2]);
        press(FIRE);
        // Fire maps to no direction in turn, so the snake keeps heading right from column 7 to 8.
        await(() -> Level.headCol == 8);
        assertEquals(2, level.mode);
        assertEquals(1, SaveData.settings[2]);
        assertEquals(2, SaveData.settings[4]);
    }

    @Test
    public void snakeTurnsButNeverStraightBack() {
        newGame(1);
        // UP both starts play and turns the snake, which moves from row 7 to row 6.
        press(UP);
        await(() -> Level.headRow == 6);
        // DOWN reverses the up move that entered the head cell, so turn ignores it and the snake
        // goes on up to row 5.
        press(DOWN);
        await(() -> Level.headRow == 5);
        press(LEFT);
        await(() -> Level.headCol == 6);
        assertEquals(3, Level.lives);
    }

    @Test
    public void eatingFliesGrowsScoresAndEveryFifthBringsABonus() {
        newGame(1);
        flyAhead(4);
        press(FIRE);
        // The fifth fly adds 10 points and two cells of growth; step turns growth into length one
        // cell per step, so segmentCount + growth stays 3 + 2 = 5 whichever step the await
        // catches.
        await(() -> Level.eatenCount == 5);
        assertEquals(10, Level.levelValues[0]);
        assertEquals(5, Level.segmentCount + Level.growth);
        // The new fly and the bonus both land on empty cells, and the fly has left the cell just
        // eaten.
        assertTrue(Level.foodRow != 7 || Level.foodCol != 8);
        assertEquals(0, Level.grid[Level.foodRow][Level.foodCol]);
        assertTrue(Level.bonusTimer > 0);
        assertEquals(0, Level.grid[Level.bonusRow][Level.bonusCol]);
    }

    @Test
    public void bonusFlyScoresFifty() {
        newGame(1);
        // The bonus takes the cell ahead of the head and the food moves to (1, 1), off the snake's
        // path, so the only points are the bonus's 50.
        Level.bonusRow = 7;
        Level.bonusCol = 8;
        Level.bonusTimer = 30;
        Level.foodRow = 1;
        Level.foodCol = 1;
        press(FIRE);
        await(() -> Level.bonusTimer == 0);
        assertEquals(50, Level.levelValues[0]);
    }

    @Test
    public void wallCostsALifeAndTheLastOneEndsTheGame() {
        Level level = newGame(1);
        Level.levelValues[0] = 20;
        // Five ticks per step instead of level 1's 90 - 2 * 1 = 88 reaches the wall sooner;
        // prepare resets speed after a lost life, so it is set again below.
        Level.speed = 5;
        press(FIRE);
        await(() -> Level.lives == 2);
        assertEquals(7, level.mode);
        assertEquals(1, Level.state);
        // prepare lays the snake anew, three cells long with its head at column 7, but leaves
        // levelValues alone, so the 20 points survive.
        assertEquals(7, Level.headCol);
        assertEquals(3, Level.segmentCount);
        assertEquals(20, Level.levelValues[0]);

        // With one life left the next crash sets game over and clears the in-play flag; fire then
        // leaves, unsaved, to the new-game page 2.
        Level.lives = 1;
        Level.speed = 5;
        press(FIRE);
        await(() -> Level.state == 3);
        assertEquals(0, SaveData.settings[2]);
        press(FIRE);
        awaitMenu();
        assertEquals(2, menu().screenState);
    }

    @Test
    public void hittingItsOwnBodyCostsALife() {
        newGame(1);
        // Four cells of growth make the snake seven cells long by column 11. Up and left then pull
        // the tail off (7, 5) and (7, 6), and down runs the head into the body at (7, 10).
        Level.growth = 4;
        press(FIRE);
        await(() -> Level.headCol == 11);
        press(UP);
        await(() -> Level.headRow == 6);
        press(LEFT);
        await(() -> Level.headCol == 10);
        press(DOWN);
        await(() -> Level.lives == 2);
        assertEquals(1, Level.state);
    }

    @Test
    public void tenFliesCompleteTheLevelAndUnlockThePicture() {
        // Level 7 is the first whose completion unlocks a picture, since complete stores 7 / 7 =
        // 1.
        Level level = newGame(7);
        flyAhead(9);
        press(FIRE);
        await(() -> Level.state == 2);
        assertArrayEquals(new byte[] { 8, 8, 1 },
                new byte[] { SaveData.settings[3], SaveData.settings[4], SaveData.settings[5] });
        press(FIRE);
        // Fire on a completed level lays level 8 in get-ready within the same scene; once it runs,
        // the right soft key saves and leaves, and the level menu's max shows 8.
        await(() -> Level.levelNumber == 8 && level.mode == 7);
        press(FIRE);
        await(() -> level.mode == 2);
        press(RIGHT_SOFT);
        await(() -> FlySnake.canvas.scene instanceof LevelMenu);
        assertEquals(8, ((LevelMenu) FlySnake.canvas.scene).max);
    }

    @Test
    public void theLastLevelCompletedReturnsToTheMenu() {
        newGame(35);
        flyAhead(9);
        press(FIRE);
        await(() -> Level.state == 2);
        // At level 35 the next level stays 35 rather than 36, and 35 / 7 = 5 unlocks the last
        // picture.
        assertArrayEquals(new byte[] { 35, 35, 5 },
                new byte[] { SaveData.settings[3], SaveData.settings[4], SaveData.settings[5] });
        // Fire after the last level leaves instead of laying a level 36.
        press(FIRE);
        awaitMenu();
        assertEquals(2, menu().screenState);
    }

    @Test
    public void leavingAndResumingRestoresTheSameGame() {
        newGame(1);
        // Score, lives and growth differ from a freshly laid game, so a resume that relaid the
        // board would fail the checks below.
        Level.levelValues[0] = 30;
        Level.lives = 2;
        Level.growth = 2;
        press(UP);
        await(() -> Level.headRow == 5);
        press(RIGHT_SOFT);
        await(() -> FlySnake.canvas.scene instanceof LevelMenu);
        LevelMenu choice = (LevelMenu) FlySnake.canvas.scene;
        assertTrue(choice.resumeMode);
        // clone copies only the outer array, so each row is cloned too, giving a snapshot that
        // later steps cannot change.
        byte[][] grid = Level.grid.clone();
        for (int row = 0; row < grid.length; row++) {
            grid[row] = grid[row].clone();
        }
        byte[][] segments = { Level.segments[0].clone(), Level.segments[1].clone(), Level.segments[2].clone() };
        byte[] scalars = { Level.headRow, Level.headCol, Level.direction, Level.segmentCount, Level.tailIndex, Level.foodRow, Level.foodCol };

        // Right then fire in the level menu picks resuming, and the game comes back straight into
        // play.
        press(RIGHT, FIRE);
        await(() -> FlySnake.canvas.scene instanceof Level && !FlySnake.canvas.suspended);
        assertEquals(2, ((Level) FlySnake.canvas.scene).mode);
        assertArrayEquals(grid, Level.grid);
        // Only the first segmentCount slots are compared, since only those hold the snake.
        for (int i = 0; i < 3; i++) {
            for (int cell = 0; cell < Level.segmentCount; cell++) {
                assertEquals(segments[i][cell], Level.segments[i][cell]);
            }
        }
        assertArrayEquals(scalars, new byte[] { Level.headRow, Level.headCol, Level.direction, Level.segmentCount, Level.tailIndex, Level.foodRow, Level.foodCol });
        assertEquals(30, Level.levelValues[0]);
        assertEquals(2, Level.lives);
        // The snake goes on up from row 5 to 4, showing the restored direction drives it.
        await(() -> Level.headRow == 4);
    }

    @Test
    public void savingToFullOrMissingStorageKeepsThePreviousSave() {
        newGame(3);
        // storage installs new, empty in-memory record stores; the first two saves write 40 points
        // and sound 0 into them.
        Storage storage = storage();
        Level.levelValues[2] = 40;
        SaveData.saveProgress();
        SaveData.saveMenu();
        // With no space available both saves fail, and loading brings back 40 and 0.
        storage.full = true;
        Level.levelValues[2] = 50;
        SaveData.settings[0] = 1;
        SaveData.saveProgress();
        SaveData.saveMenu();
        SaveData.loadProgress();
        SaveData.loadMenu();
        assertEquals(40, Level.levelValues[2]);
        assertEquals(0, SaveData.settings[0]);

        // With the stores missing, saving and loading both fail and the in-memory sound value 1
        // stays as set.
        storage.missing = true;
        SaveData.settings[0] = 1;
        SaveData.saveMenu();
        SaveData.loadMenu();
        assertEquals(1, SaveData.settings[0]);
    }

    @Test
    public void platformQuitSavesTheGameAndContinueStartsItsLevel() {
        Level level = newGame(3);
        press(FIRE);
        await(() -> level.mode == 2);
        Level.levelValues[2] = 40;
        // restart ends the MIDlet through destroyApp, which saves the game in play; zeroing the
        // score before loading shows the 40 came from storage.
        restart();
        Level.levelValues[2] = 0;
        SaveData.loadProgress();
        assertEquals(40, Level.levelValues[2]);

        // With a game saved in play, fire at the sound prompt leads to page 1 instead of the
        // new-game page 2.
        press(FIRE);
        assertEquals(1, menu().screenState);
        // Continue opens level 3 straight into play, but on a new board whose score reads 0, not
        // the saved 40.
        press(FIRE);
        await(() -> FlySnake.canvas.scene instanceof Level && !FlySnake.canvas.suspended);
        assertEquals(3, Level.levelNumber);
        assertEquals(2, ((Level) FlySnake.canvas.scene).mode);
        assertEquals(0, Level.levelValues[2]);
    }
}
