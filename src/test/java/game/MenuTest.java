/*
 * Drives the menus through the emulated phone and checks the menu's screenState, private fields
 * read by reflection, and pixels of drawn images. Each test begins at the sound prompt,
 * screenState 13, where fire leads to the new-game page 2; from there left and right step through
 * a ring of pages. Some tests change the JAD or restart the MIDlet. JAD properties decide the
 * splash and whether the link page appears, and settings saved before a restart come back after
 * it.
 */
package game;

import static items.Phone.*;
import static org.junit.Assert.*;

import items.Resources;
import items.Scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void startShowsSplashThenSoundPrompt() {
        launch("FlySnake.jad");
        await(() -> FlySnake.splash.image != null);
        // The first splash picture is recognised by the colour of its top-left pixel.
        assertEquals(0x0064A0, pixel(FlySnake.splash.image, 0, 0));
        awaitMenu();
        assertEquals(13, menu().screenState);
    }

    @Test
    public void providerIdShowsProviderLogoFirst() throws Exception {
        // Adding a ProviderID line to the JAD puts a splash with another top-left colour up first;
        // the menu still opens at the sound prompt.
        launch(jad("WapLinkName", "ProviderID: Playfon\nWapLinkName"));
        await(() -> FlySnake.splash.image != null);
        assertEquals(0xC87800, pixel(FlySnake.splash.image, 0, 0));
        awaitMenu();
        assertEquals(13, menu().screenState);
    }

    @Test
    public void promptFlipsSoundAndGoesToNewGame() {
        start();
        // DOWN turns sound on; two presses of UP leave it where DOWN put it, and fire keeps it
        // while moving to page 2.
        press(DOWN);
        assertEquals(1, SaveData.settings[0]);
        press(UP, UP);
        assertEquals(1, SaveData.settings[0]);
        press(FIRE);
        assertEquals(2, menu().screenState);
        assertEquals(1, SaveData.settings[0]);
    }

    @Test
    public void carouselStepsThroughEnabledPagesAndWraps() {
        start();
        press(FIRE);
        int[] seen = new int[8];
        for (int i = 0; i < 8; i++) {
            press(RIGHT);
            seen[i] = menu().screenState;
        }
        // Pages 4, 5, 6 and 8 never appear, and right from page 12 wraps to 2; left runs the other
        // way, from 3 through 2 to 12.
        assertArrayEquals(new int[] { 3, 7, 9, 10, 11, 12, 2, 3 }, seen);
        press(LEFT, LEFT);
        assertEquals(12, menu().screenState);
    }

    @Test
    public void soundPageFlipsSound() {
        start();
        // Page 7 lies two rights from the new-game page, and each fire there flips sound, first on
        // and then off.
        press(FIRE, RIGHT, RIGHT, FIRE);
        assertEquals(7, menu().screenState);
        assertEquals(1, SaveData.settings[0]);
        press(FIRE);
        assertEquals(0, SaveData.settings[0]);
    }

    @Test
    public void helpAndAboutScrollWithinTheirLists() {
        start();
        press(FIRE, RIGHT, RIGHT, RIGHT);
        assertEquals(9, menu().screenState);
        // Twelve presses of DOWN stop the help scroll at 10, and UP then moves it back one.
        for (int i = 0; i < 12; i++) {
            press(DOWN);
        }
        assertEquals((byte) 10, field(menu(), "helpScroll"));
        press(UP);
        assertEquals((byte) 9, field(menu(), "helpScroll"));
        // Right moves to the about page; UP at its top keeps 0, and four presses of DOWN stop at
        // 2.
        press(RIGHT, UP);
        assertEquals((byte) 0, field(menu(), "aboutScroll"));
        press(DOWN, DOWN, DOWN, DOWN);
        assertEquals((byte) 2, field(menu(), "aboutScroll"));
    }

    private static int whiteIn(Image image, int y) {
        int count = 0;
        for (int x = 0; x < 128; x++) {
            count += (pixel(image, x, y) == 0xFFFFFF) ? 1 : 0;
        }
        return count;
    }

    /**
     * Expected white count for a text row, taking six white pixels per non-space character on the
     * sampled row.
     */
    private static int glyphs(String text) {
        return 6 * text.replace(" ", "").length();
    }

    @Test
    public void linkPageShowsTheJadLinkOrIsSkipped() throws Exception {
        start();
        press(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(11, menu().screenState);
        Image shot = Image.createImage(128, 128);
        // render draws only when needsRedraw is set, so each try sets it and redraws until the
        // three text rows match.
        await(() -> {
            MenuScreen.needsRedraw = true;
            menu().render(shot.getGraphics());
            return whiteIn(shot, 36) == glyphs(Resources.getLine(99))
                    && whiteIn(shot, 50) == glyphs(Resources.getLine(100))
                    && whiteIn(shot, 64) == glyphs("wap.example.com");
        });

        // Renaming the JAD's link property leaves no link, so the same five rights skip page 11
        // and land on 12.
        launch(jad("WapLinkName", "NoLink"));
        awaitMenu();
        press(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(12, menu().screenState);
    }

    @Test
    public void galleryPagesThroughFivePicturesWithLockedOnesBlank() {
        start();
        // Restart carries the one unlocked picture into the new start.
        SaveData.settings[5] = 1;
        restart();
        press(FIRE, RIGHT, FIRE);
        await(() -> field(menu(), "babeImage") != null && !FlySnake.canvas.busy);
        assertEquals(14, menu().screenState);
        assertEquals(0xAA3C3C, pixel((Image) field(menu(), "babeImage"), 0, 0));
        // Left from picture 0 wraps to index 4, which is locked and shows the blank colour; right
        // wraps back to 0.
        press(LEFT);
        assertEquals((byte) 4, field(menu(), "babeIndex"));
        await(() -> pixel((Image) field(menu(), "babeImage"), 0, 0) == 0x5A5A5A);
        press(RIGHT);
        assertEquals((byte) 0, field(menu(), "babeIndex"));
        await(() -> pixel((Image) field(menu(), "babeImage"), 0, 0) == 0xAA3C3C);
        press(FIRE);
        await(() -> menu().screenState == 3);
    }

    @Test
    public void exitQuitsOnFirstAnswerAndSettingsLoadAtNextStart() {
        start();
        // DOWN turns sound on at the prompt, fire goes to page 2 and left to the exit page 12; the
        // first fire there only asks, and UP then fire quits.
        press(DOWN, FIRE, LEFT, FIRE);
        assertEquals(12, menu().screenState);
        assertFalse(FlySnake.canvas.stopped);
        press(UP, FIRE);
        await(() -> FlySnake.canvas.stopped);

        // Settings go back to first-run values, so sound reads 1 after restart only if the saved
        // value was loaded.
        SaveData.settings = new byte[] { 0, 0, 0, 1, 1, 0 };
        restart();
        assertEquals(1, SaveData.settings[0]);
    }

    @Test
    public void newGameOpensLevelChoiceWhichReturnsToMenu() {
        start();
        // With three levels opened, UP steps 2, 3 and wraps to 1, and DOWN from 1 wraps to 3.
        SaveData.settings[3] = 3;
        press(FIRE, FIRE);
        await(() -> FlySnake.canvas.scene instanceof LevelMenu);
        LevelMenu choice = (LevelMenu) FlySnake.canvas.scene;
        int[] seen = new int[4];
        for (int i = 0; i < 4; i++) {
            press((i < 3) ? UP : DOWN);
            seen[i] = choice.current;
        }
        assertArrayEquals(new int[] { 2, 3, 1, 3 }, seen);
        press(RIGHT, FIRE);
        awaitMenu();
        assertEquals(2, menu().screenState);

        // The left menu is kept so that one late frame of it can be drawn after the level menu has
        // replaced it.
        MenuScreen left = menu();
        press(FIRE);
        await(() -> FlySnake.canvas.scene instanceof LevelMenu);
        // A frame of the menu that was left, once it has freed its images, draws nothing.
        MenuScreen.needsRedraw = true;
        left.render(Image.createImage(128, 128).getGraphics());
        press(RIGHT_SOFT);
        awaitMenu();
        assertEquals(2, menu().screenState);
    }

    @Test
    public void platformPauseAndResumeTellTheSceneOnce() throws Exception {
        start();
        int[] told = new int[2];
        // A scene that counts its hide and show calls replaces the menu.
        FlySnake.canvas.scene = new Scene() {
            public void onHide() {
                told[0]++;
            }

            public void onShow() {
                told[1]++;
            }

            public void render(Graphics graphics) {
            }

            public void update() {
            }
        };
        MIDletAccess platform = MIDletBridge.getMIDletAccess(FlySnake.getInstance());
        // Each platform call is made twice, yet the scene hears of each change once, and suspended
        // follows the last call.
        platform.pauseApp();
        platform.pauseApp();
        assertTrue(FlySnake.canvas.suspended);
        platform.startApp();
        platform.startApp();
        assertFalse(FlySnake.canvas.suspended);
        assertArrayEquals(new int[] { 1, 1 }, told);
    }
}
