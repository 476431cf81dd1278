/*
 * Runs a menu scene on a 128x128 screen that moves between numbered screen states 0 to 14. update
 * reads the key mask, changes screenState or a toggle, and raises the static needsRedraw or
 * partialRedraw flags, which render acts on and clears on the next frame. Every state change goes
 * through loadState, which swaps images, sprites and text by table row while FlySnake.canvas.busy
 * makes render and update skip. The expected order is constructor, enter, then activate. Leaving
 * for a level, or going into or out of the picture view, runs run() on a new thread.
 */
package game;

import items.BitmapFont;
import items.Resources;
import items.Scene;
import items.Sprite;
import items.TextReader;
import utils.SoundPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable lets update hand slow loading and scene changes to a new Thread(this) after the splash
 * has finished.
 */
public final class MenuScreen implements Scene, Runnable
{
    /**
     * Number of slots in icons; loadState walks this many columns of imageStateTable.
     */
    private byte imageCount = 3;
    /**
     * Slot indexes into icons and imagePaths: primaryIcon is drawn in states 1 to 3, secondaryIcon
     * in 7, 12 and 13, and arrowIcon after the last line of the state 10 list.
     */
    private byte primaryIcon = 0;
    private byte secondaryIcon = 1;
    private byte arrowIcon = 2;
    private final String[] imagePaths = { "/pictures/logo.png", "/pictures/icons-bck.png", "/pictures/about.png" };
    /**
     * Countdown for the state 9 icon animation; -1 leaves it stopped, because update only acts on
     * values above zero or equal to zero.
     */
    private byte timer;
    private SoundPlayer sound;
    /**
     * One row per screen state 0 to 14 and one column per icon slot; 1 means the slot must be
     * loaded while in that state. loadState subtracts two rows, so values must stay 0 or 1.
     */
    private final byte[][] imageStateTable = { { 0, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 0, 0 }, { 0, 0, 1 }, { 0, 0, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 0, 0 } };
    private final String[] spritePaths = { "/pictures/icons.png", "/pictures/slide-arrows.png", "/pictures/textarrows.png" };
    /**
     * Same layout for the three sprites: rows 7 and 8 need sprite 0, rows 6, 9 and 10 need sprite
     * 2, and row 14 needs sprite 1.
     */
    private final byte[][] spriteStateTable = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 1 }, { 1, 0, 0 }, { 1, 0, 0 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 1, 0 } };
    /**
     * Frame size per sprite slot, passed to the Sprite constructor; spriteWidths[2] also centres
     * the list arrows in states 9 and 10.
     */
    private final int[] spriteWidths = { 71, 9, 6 };
    private final int[] spriteHeights = { 61, 11, 3 };
    /**
     * States 0 to 12 form the cycle gated by enabledStates. 13 and 14 are reached only through
     * enter, confirm or run.
     */
    public byte screenState;
    /**
     * Row handed to loadState as the state being left.
     */
    private byte previousState;
    private byte choiceToggle;
    /**
     * Shared 0/1 value shown in states 7 and 13 and mirrored in SaveData.settings[0]; click sounds
     * play only while it is 0.
     */
    private byte optionToggle;
    /**
     * Picture limit taken from settings[5]; a limit of 0, or any index at or past it, shows
     * babeX.png instead.
     */
    private byte babeLimit;
    /**
     * Picture position 0 to 4, shown on screen as 1 to 5 out of 5.
     */
    private byte babeIndex;
    /**
     * Top visible line of the state 10 list; helpScroll does the same for state 9.
     */
    private byte aboutScroll;
    private byte helpScroll;
    private BitmapFont font;
    private Vector helpLines;
    private Vector aboutLines;
    /**
     * Strip drawn behind the caption at y 113.
     */
    private Image stringBackground;
    /**
     * Background composed once in the constructor. It is painted first on each full redraw and is
     * used to erase areas on partial redraws.
     */
    private Image backBuffer;
    private Image babeImage;
    private Graphics backGraphics;
    public Sprite[] sprites;
    public Image[] icons;
    /**
     * Read by render: needsRedraw asks for a full repaint, partialRedraw for only the changed
     * area. render clears both once it has drawn.
     */
    public static boolean needsRedraw;
    public static boolean partialRedraw;
    /**
     * Tells run to return to state 3 instead of loading another picture.
     */
    public static boolean exitRequested;
    /**
     * Flags for states 0 to 12; the cycle in update skips entries set false. Entries 2, 3, 7, 9,
     * 10 and 12 are never cleared, so the skip loop always stops.
     */
    private boolean[] enabledStates;
    private String wapLink;
    private String caption;
    
    /**
     * Takes the starting state, loads the fixed images and builds the background; enter must still
     * run to load the slots that state needs.
     */
    public MenuScreen(final int menuIndex) {
        this.font = null;
        this.helpLines = null;
        this.aboutLines = null;
        this.stringBackground = null;
        this.backBuffer = null;
        this.babeImage = null;
        this.backGraphics = null;
        this.sprites = new Sprite[3];
        this.icons = new Image[this.imageCount];
        this.enabledStates = new boolean[] { false, false, true, true, false, true, false, true, true, true, true, true, true };
        this.wapLink = null;
        this.caption = null;
        Image bck = null;
        this.screenState = (byte)menuIndex;
        this.font = Resources.getFont(0);
        Image abck = null;
        try {
            this.font.icons = new Sprite("/pictures/symbols.png", 8, 8);
            bck = Image.createImage("/pictures/bck.png");
            abck = Image.createImage("/pictures/abck.png");
            this.stringBackground = Image.createImage("/pictures/stringBck.png");
            // Offscreen 128x128 image, so the background only has to be built once.
            this.backBuffer = Image.createImage(128, 128);
            this.backGraphics = this.backBuffer.getGraphics();
        }
        catch (Exception ex) {}
        // State 5 is kept out of the cycle.
        this.enabledStates[5] = false;
        try {
            // WapLinkName holds the name of a second property whose value is the link text. Any
            // failure leaves wapLink null, and enter then drops state 11 from the cycle.
            this.wapLink = FlySnake.getInstance().getAppProperty("WapLinkName");
            this.wapLink = FlySnake.getInstance().getAppProperty(this.wapLink);
        }
        catch (Exception ex2) {
            this.wapLink = null;
        }
        // Full background first, then abck clipped to its own size at (6, 3).
        this.backGraphics.setClip(0, 0, 128, 128);
        this.backGraphics.drawImage(bck, 0, 0, 0);
        this.backGraphics.setClip(6, 3, abck.getWidth(), abck.getHeight());
        this.backGraphics.drawImage(abck, 6, 3, 0);
        System.gc();
        this.initSound();
    }
    
    /**
     * Moves the loaded images and sprites from row previous to row current. A difference of -1
     * frees a slot and +1 loads it. All frees run before any load, with a gc between, so that both
     * sets are never held at once. Example 7 to 9: icon 1 and sprite 0 are freed, then sprite 2 is
     * loaded. A load that throws IOException leaves its slot null. busy stays set the whole time
     * so render and update skip frames while slots change, and is then left as the caller had it.
     */
    private void loadState(final int current, final int previous) {
        final boolean wasBusy = FlySnake.canvas.busy;
        FlySnake.canvas.busy = true;
        for (int iconIndex = 0; iconIndex < this.imageCount; ++iconIndex) {
            if (this.imageStateTable[current][iconIndex] - this.imageStateTable[previous][iconIndex] == -1) {
                this.icons[iconIndex] = null;
            }
        }
        System.gc();
        for (int iconIndex = 0; iconIndex < this.imageCount; ++iconIndex) {
            if (this.imageStateTable[current][iconIndex] - this.imageStateTable[previous][iconIndex] == 1) {
                try {
                    this.icons[iconIndex] = Image.createImage(this.imagePaths[iconIndex]);
                }
                catch (IOException ex) {}
            }
        }
        int spriteIndex = 0;
        while (spriteIndex < 3) {
            if (this.spriteStateTable[current][spriteIndex] - this.spriteStateTable[previous][spriteIndex] == -1) {
                this.sprites[spriteIndex] = null;
            }
            ++spriteIndex;
        }
        System.gc();
        spriteIndex = 0;
        while (spriteIndex < 3) {
            if (this.spriteStateTable[current][spriteIndex] - this.spriteStateTable[previous][spriteIndex] == 1) {
                try {
                    this.sprites[spriteIndex] = new Sprite(this.spritePaths[spriteIndex], this.spriteWidths[spriteIndex], this.spriteHeights[spriteIndex]);
                }
                catch (IOException ex2) {}
            }
            ++spriteIndex;
        }
        // Only one text list is held at a time: the other list is dropped and collected before the
        // new file is read. Entering state 9 also starts the animation countdown at 15.
        if (current == 9) {
            this.aboutLines = null;
            System.gc();
            this.helpLines = this.readLines("/data/help.txt");
            this.timer = 15;
        }
        else if (current == 10) {
            this.helpLines = null;
            System.gc();
            this.aboutLines = this.readLines("/data/about.txt");
        }
        else {
            this.aboutLines = null;
            this.helpLines = null;
            System.gc();
        }
        FlySnake.canvas.busy = wasBusy;
    }
    
    /**
     * Resets scroll and picture positions and reads settings. It then loads the current state
     * against the all-zero row 0, so every slot that state needs is loaded.
     */
    public final void enter() {
        this.aboutScroll = 0;
        this.helpScroll = 0;
        this.babeLimit = SaveData.settings[5];
        this.babeIndex = 0;
        this.previousState = 0;
        // State 1 is in the cycle only when settings[2] is 1; state 8 is always left out.
        this.enabledStates[1] = (SaveData.settings[2] == 1);
        this.enabledStates[8] = false;
        this.optionToggle = SaveData.settings[0];
        // State 13 shows an empty caption; other states use the Resources line with the state's
        // own number.
        this.caption = ((this.screenState == 13) ? "" : Resources.getLine(this.screenState));
        this.loadState(this.screenState, this.previousState);
        if (this.wapLink == null) {
            this.enabledStates[11] = false;
        }
        // Set after loadState, so a scene that starts in state 9 keeps the animation off until the
        // state changes.
        this.timer = -1;
    }
    
    public final void activate() {
        this.choiceToggle = 1;
        MenuScreen.needsRedraw = true;
        MenuScreen.partialRedraw = false;
        MenuScreen.exitRequested = false;
        synchronized (FlySnake.canvas.scene) {
            FlySnake.canvas.scene = this;
        }
        // busy is cleared last, so update and render start only after the scene is installed.
        FlySnake.canvas.busy = false;
        System.gc();
    }
    
    /**
     * Frees everything the menu holds before run hands over to a level, and saves the menu
     * settings last.
     */
    private void unload() {
        // Row 0 is all zeros, so every image and sprite marked in screenState's row is dropped.
        this.loadState(0, this.screenState);
        System.gc();
        this.sound = null;
        System.gc();
        this.stringBackground = null;
        System.gc();
        this.backBuffer = null;
        this.backGraphics = null;
        System.gc();
        SaveData.saveMenu();
    }
    
    @Override
    public final void onHide() {
    }
    
    @Override
    public final void onShow() {
        // Forces a full repaint on the next render.
        MenuScreen.needsRedraw = true;
    }
    
    @Override
    public final void render(final Graphics g) {
        // Nothing is drawn while slots are being swapped. The flags stay set, so the repaint
        // happens on the first frame after busy clears.
        if (FlySnake.canvas.busy) {
            return;
        }
        // Picture view paints only on needsRedraw: the picture, frames 0 and 1 of sprite 1, and a
        // counter such as [3/5] for babeIndex 2.
        if (this.screenState == 14) {
            if (MenuScreen.needsRedraw) {
                g.setClip(0, 0, 128, 128);
                g.drawImage(this.babeImage, 0, 0, 0);
                this.sprites[1].drawFrame(g, 0, 0, 106, 115);
                this.sprites[1].drawFrame(g, 0, 1, 117, 115);
                this.font.drawString(g, 2, 112, new StringBuffer().append("[").append(Integer.toString(this.babeIndex + 1)).append("/5]").toString());
            }
        }
        else if (MenuScreen.needsRedraw) {
            g.setClip(0, 0, 128, 128);
            // Full repaint: background, then the state's content, then the caption strip.
            g.drawImage(this.backBuffer, 0, 0, 0);
            content: {
                // States 1 to 3 only show the primaryIcon image inside its own clip.
                if (this.screenState != 2 && this.screenState != 1 && this.screenState != 3) {
                    if (this.screenState == 12) {
                        // Quit prompt drawn inside the secondaryIcon panel at (23, 20). Labels are
                        // centred in 83 pixels, so a 41-pixel label starts at 23 + (83 - 41) / 2 =
                        // 44.
                        g.setClip(23, 20, this.icons[this.secondaryIcon].getWidth(), this.icons[this.secondaryIcon].getHeight());
                        g.drawImage(this.icons[this.secondaryIcon], 23, 20, 0);
                        this.font.drawString(g, 23 + (83 - this.font.stringWidth(Resources.getLine(12))) / 2, 31, new StringBuffer().append(Resources.getLine(12)).append("?").toString());
                        this.font.drawString(g, 23 + (83 - this.font.stringWidth(Resources.getLine(13))) / 2, 51, Resources.getLine(13));
                        this.font.drawString(g, 23 + (83 - this.font.stringWidth(Resources.getLine(14))) / 2, 68, Resources.getLine(14));
                        // The box in colour (254, 196, 112) marks the selected label.
                        if (this.choiceToggle == 0) {
                            g.setClip(23, 20, this.icons[this.secondaryIcon].getWidth(), this.icons[this.secondaryIcon].getHeight());
                            g.setColor(254, 196, 112);
                            g.drawRect(23 + (83 - this.font.stringWidth(Resources.getLine(13))) / 2, 51, this.font.stringWidth(Resources.getLine(13)), this.font.lineHeight);
                        }
                        else {
                            g.setClip(23, 20, this.icons[this.secondaryIcon].getWidth(), this.icons[this.secondaryIcon].getHeight());
                            g.setColor(254, 196, 112);
                            g.drawRect(23 + (83 - this.font.stringWidth(Resources.getLine(14))) / 2, 68, this.font.stringWidth(Resources.getLine(14)), this.font.lineHeight);
                        }
                    }
                    else if (this.screenState == 7) {
                        g.setClip(23, 13, this.icons[this.secondaryIcon].getWidth(), this.icons[this.secondaryIcon].getHeight());
                        g.drawImage(this.icons[this.secondaryIcon], 23, 13, 0);
                        this.sprites[0].drawFrame(g, 0, this.optionToggle, 29, 19);
                        this.font.drawString(g, 23 + (83 - this.font.stringWidth(Resources.getLine(15 + this.optionToggle))) / 2, 90, Resources.getLine(15 + this.optionToggle));
                    }
                    else if (this.screenState == 9) {
                        // sprite 2 arrows are centred in 116 pixels from x 6, so with width 6 they
                        // sit at 6 + 110 / 2 = 61, above and below the list.
                        this.sprites[2].drawFrame(g, 0, 0, 6 + (116 - this.spriteWidths[2]) / 2, 7);
                        this.sprites[2].drawFrame(g, 1, 0, 6 + (116 - this.spriteWidths[2]) / 2, 104);
                        // Icons in the help text are drawn only while iconsEnabled is set, so it
                        // is reset right after the list.
                        this.font.iconsEnabled = true;
                        this.drawList(g, this.helpScroll, this.helpLines, 20, false);
                        this.font.iconsEnabled = false;
                    }
                    else if (this.screenState == 10) {
                        this.sprites[2].drawFrame(g, 0, 0, 6 + (116 - this.spriteWidths[2]) / 2, 7);
                        this.sprites[2].drawFrame(g, 1, 0, 6 + (116 - this.spriteWidths[2]) / 2, 104);
                        this.drawList(g, this.aboutScroll, this.aboutLines, 20, false);
                    }
                    else if (this.screenState == 11) {
                        // Link page: two fixed lines and wapLink, which the cycle can reach only
                        // when wapLink is set.
                        this.font.drawString(g, 6 + (116 - this.font.stringWidth(Resources.getLine(99))) / 2, 35, Resources.getLine(99));
                        this.font.drawString(g, 6 + (116 - this.font.stringWidth(Resources.getLine(100))) / 2, 49, Resources.getLine(100));
                        this.font.drawString(g, 6 + (116 - this.font.stringWidth(this.wapLink)) / 2, 63, this.wapLink);
                    }
                    else {
                        // Any other state except 13 draws only the background and the caption.
                        if (this.screenState != 13) {
                            break content;
                        }
                        g.setClip(23, 20, this.icons[this.secondaryIcon].getWidth(), this.icons[this.secondaryIcon].getHeight());
                        g.drawImage(this.icons[this.secondaryIcon], 23, 20, 0);
                        this.font.drawString(g, 23 + (83 - this.font.stringWidth(new StringBuffer().append(Resources.getLine(21)).append("?").toString())) / 2, 31, new StringBuffer().append(Resources.getLine(21)).append("?").toString());
                        this.font.drawString(g, 23 + (83 - this.font.stringWidth(Resources.getLine(13))) / 2, 51, Resources.getLine(13));
                        this.font.drawString(g, 23 + (83 - this.font.stringWidth(Resources.getLine(14))) / 2, 68, Resources.getLine(14));
                        if (this.optionToggle == 0) {
                            g.setClip(23, 20, this.icons[this.secondaryIcon].getWidth(), this.icons[this.secondaryIcon].getHeight());
                            g.setColor(254, 196, 112);
                            g.drawRect(23 + (83 - this.font.stringWidth(Resources.getLine(13))) / 2, 51, this.font.stringWidth(Resources.getLine(13)), this.font.lineHeight);
                        }
                        else {
                            g.setClip(23, 20, this.icons[this.secondaryIcon].getWidth(), this.icons[this.secondaryIcon].getHeight());
                            g.setColor(254, 196, 112);
                            g.drawRect(23 + (83 - this.font.stringWidth(Resources.getLine(14))) / 2, 68, this.font.stringWidth(Resources.getLine(14)), this.font.lineHeight);
                        }
                    }
                }
                else {
                    g.setClip(23, 20, this.icons[this.primaryIcon].getWidth(), this.icons[this.primaryIcon].getHeight());
                    g.drawImage(this.icons[this.primaryIcon], 23, 20, 0);
                    g.setClip(0, 0, 128, 128);
                }
            }
            // The caption is centred in 98 pixels from x 15 on top of the strip.
            g.setClip(0, 113, 128, 15);
            g.drawImage(this.stringBackground, 0, 113, 0);
            this.font.drawString(g, 15 + (98 - this.font.stringWidth(this.caption)) / 2, 113, this.caption);
            MenuScreen.partialRedraw = false;
        }
        else if (MenuScreen.partialRedraw) {
            // Partial repaint of the two-choice prompt. The label that lost the box is redrawn
            // inside a clip one pixel larger than it on each side, which wipes the old box. The
            // new label is then boxed.
            if (this.screenState == 12) {
                if (this.choiceToggle == 0) {
                    g.setClip(23 + (83 - this.font.stringWidth(Resources.getLine(14))) / 2 - 1, 67, this.font.stringWidth(Resources.getLine(14)) + 2, this.font.lineHeight + 2);
                    g.drawImage(this.icons[this.secondaryIcon], 23, 20, 0);
                    this.font.drawString(g, 23 + (83 - this.font.stringWidth(Resources.getLine(14))) / 2, 68, Resources.getLine(14));
                    g.setClip(23, 20, this.icons[this.secondaryIcon].getWidth(), this.icons[this.secondaryIcon].getHeight());
                    g.setColor(254, 196, 112);
                    g.drawRect(23 + (83 - this.font.stringWidth(Resources.getLine(13))) / 2, 51, this.font.stringWidth(Resources.getLine(13)), this.font.lineHeight);
                }
                else {
                    g.setClip(23 + (83 - this.font.stringWidth(Resources.getLine(13))) / 2 - 1, 50, this.font.stringWidth(Resources.getLine(13)) + 2, this.font.lineHeight + 2);
                    g.drawImage(this.icons[this.secondaryIcon], 23, 20, 0);
                    this.font.drawString(g, 23 + (83 - this.font.stringWidth(Resources.getLine(13))) / 2, 51, Resources.getLine(13));
                    g.setClip(23, 20, this.icons[this.secondaryIcon].getWidth(), this.icons[this.secondaryIcon].getHeight());
                    g.setColor(254, 196, 112);
                    g.drawRect(23 + (83 - this.font.stringWidth(Resources.getLine(14))) / 2, 68, this.font.stringWidth(Resources.getLine(14)), this.font.lineHeight);
                }
            }
            else if (this.screenState == 7) {
                g.setClip(23, 13, this.icons[this.secondaryIcon].getWidth(), this.icons[this.secondaryIcon].getHeight());
                g.drawImage(this.icons[this.secondaryIcon], 23, 13, 0);
                this.sprites[0].drawFrame(g, 0, this.optionToggle, 29, 19);
                g.setClip(23 + (83 - this.font.stringWidth(Resources.getLine(16))) / 2, 90, this.font.stringWidth(Resources.getLine(16)), this.font.lineHeight);
                g.drawImage(this.backBuffer, 0, 0, 0);
                this.font.drawString(g, 23 + (83 - this.font.stringWidth(Resources.getLine(15 + this.optionToggle))) / 2, 90, Resources.getLine(15 + this.optionToggle));
                MenuScreen.partialRedraw = false;
                MenuScreen.needsRedraw = false;
                return;
            }
            if (this.screenState == 9) {
                // Only the 116x90 list area is repainted, so scrolling leaves the arrows and
                // caption alone.
                g.setClip(6, 10, 116, 90);
                g.drawImage(this.backBuffer, 0, 0, 0);
                this.font.iconsEnabled = true;
                this.drawList(g, this.helpScroll, this.helpLines, 20, false);
                this.font.iconsEnabled = false;
                MenuScreen.partialRedraw = false;
                MenuScreen.needsRedraw = false;
                return;
            }
            if (this.screenState == 10) {
                g.setClip(6, 10, 116, 90);
                g.drawImage(this.backBuffer, 0, 0, 0);
                this.drawList(g, this.aboutScroll, this.aboutLines, 20, false);
                MenuScreen.partialRedraw = false;
                MenuScreen.needsRedraw = false;
                return;
            }
            // Other states have nothing partial to repaint; both flags are just cleared.
            if (this.screenState != 13) {
                MenuScreen.partialRedraw = false;
                MenuScreen.needsRedraw = false;
                return;
            }
            if (this.optionToggle == 0) {
                g.setClip(23 + (83 - this.font.stringWidth(Resources.getLine(14))) / 2 - 1, 67, this.font.stringWidth(Resources.getLine(14)) + 2, this.font.lineHeight + 2);
                g.drawImage(this.icons[this.secondaryIcon], 23, 20, 0);
                this.font.drawString(g, 23 + (83 - this.font.stringWidth(Resources.getLine(14))) / 2, 68, Resources.getLine(14));
                g.setClip(23, 20, this.icons[this.secondaryIcon].getWidth(), this.icons[this.secondaryIcon].getHeight());
                g.setColor(254, 196, 112);
                g.drawRect(23 + (83 - this.font.stringWidth(Resources.getLine(13))) / 2, 51, this.font.stringWidth(Resources.getLine(13)), this.font.lineHeight);
            }
            else {
                g.setClip(23 + (83 - this.font.stringWidth(Resources.getLine(13))) / 2 - 1, 50, this.font.stringWidth(Resources.getLine(13)) + 2, this.font.lineHeight + 2);
                g.drawImage(this.icons[this.secondaryIcon], 23, 20, 0);
                this.font.drawString(g, 23 + (83 - this.font.stringWidth(Resources.getLine(13))) / 2, 51, Resources.getLine(13));
                g.setClip(23, 20, this.icons[this.secondaryIcon].getWidth(), this.icons[this.secondaryIcon].getHeight());
                g.setColor(254, 196, 112);
                g.drawRect(23 + (83 - this.font.stringWidth(Resources.getLine(14))) / 2, 68, this.font.stringWidth(Resources.getLine(14)), this.font.lineHeight);
            }
            MenuScreen.partialRedraw = false;
        }
        MenuScreen.needsRedraw = false;
    }
    
    @Override
    public final void update() {
        // Keys are left unread while busy.
        if (FlySnake.canvas.busy) {
            return;
        }
        // Help icon animation. When the countdown reaches 0 the list is repainted, the countdown
        // restarts at 14 and iconFrame flips by decrement-and-negate: 0 becomes -1 then 1, and 1
        // becomes 0 then 0.
        if (this.screenState == 9) {
            if (this.timer > 0) {
                --this.timer;
            }
            if (this.timer == 0) {
                MenuScreen.partialRedraw = true;
                this.timer = 14;
                --this.font.iconFrame;
                this.font.iconFrame *= -1;
            }
        }
        // Bits 0x10 and 0x8 step through states or pictures, 0x2 and 0x4 move within a state, and
        // 0x20 and 0x40 confirm; they are checked in that order and only one branch runs.
        final int keyMask = FlySnake.canvas.consumeKeys();
        if (this.screenState != 13 && (keyMask & 0x10) != 0x0) {
            // Picture view: advances to the next picture, wrapping 4 to 0, then loads it on a new
            // thread after the splash at (104, 85) finishes.
            if (this.screenState == 14) {
                FlySnake.splash.posX = 104;
                FlySnake.splash.posY = 85;
                FlySnake.splash.showAfter(100);
                FlySnake.splash.waitUntilDone();
                this.babeIndex += ((this.babeIndex > 3) ? -4 : 1);
                new Thread(this).start();
                return;
            }
            if (this.optionToggle == 0) {
                this.sound.playClip(0, 1);
            }
            this.previousState = this.screenState;
            // Steps forward, wrapping 12 to 0, until it reaches an enabled state. From 12 with
            // state 1 disabled this goes 12, 0, 1, 2 and stops at 2.
            do {
                this.screenState = ((this.screenState == 12) ? 0 : ((byte)(this.screenState + 1)));
            } while (!this.enabledStates[this.screenState]);
            this.caption = Resources.getLine(this.screenState);
            MenuScreen.needsRedraw = true;
            // Set before loadState, so only state 9, whose load sets it to 15, has a running
            // countdown.
            this.timer = -1;
            this.loadState(this.screenState, this.previousState);
            // Cleared after the load because the full repaint covers everything.
            MenuScreen.partialRedraw = false;
        }
        else if (this.screenState != 13 && (keyMask & 0x8) != 0x0) {
            if (this.screenState == 14) {
                FlySnake.splash.posX = 104;
                FlySnake.splash.posY = 85;
                FlySnake.splash.showAfter(100);
                FlySnake.splash.waitUntilDone();
                // Previous picture, wrapping 0 to 4.
                this.babeIndex -= ((this.babeIndex == 0) ? -4 : 1);
                new Thread(this).start();
                return;
            }
            if (this.optionToggle == 0) {
                this.sound.playClip(0, 1);
            }
            this.previousState = this.screenState;
            do {
                // Backward step wraps 0 to 12; 12 is always enabled, so the wrap always lands.
                this.screenState = ((this.screenState == 0) ? 12 : ((byte)(this.screenState - 1)));
            } while (!this.enabledStates[this.screenState]);
            this.caption = Resources.getLine(this.screenState);
            MenuScreen.needsRedraw = true;
            this.timer = -1;
            this.loadState(this.screenState, this.previousState);
            MenuScreen.partialRedraw = false;
        }
        else if ((keyMask & 0x2) != 0x0) {
            if (this.screenState == 12) {
                if (this.optionToggle == 0) {
                    this.sound.playClip(0, 1);
                }
                // Flips choiceToggle between 0 and 1 with the same decrement-and-negate step used
                // for iconFrame.
                --this.choiceToggle;
                this.choiceToggle *= -1;
                MenuScreen.partialRedraw = true;
                return;
            }
            if (this.screenState == 9) {
                // Scrolling up stops at 0, with no click sound at the top.
                if (this.helpScroll > 0) {
                    --this.helpScroll;
                    MenuScreen.partialRedraw = true;
                    if (this.optionToggle == 0) {
                        this.sound.playClip(0, 1);
                    }
                    return;
                }
                return;
            }
            else if (this.screenState == 10) {
                if (this.aboutScroll > 0) {
                    --this.aboutScroll;
                    MenuScreen.partialRedraw = true;
                    if (this.optionToggle == 0) {
                        this.sound.playClip(0, 1);
                    }
                    return;
                }
                return;
            }
            else if (this.screenState == 13) {
                // State 13 flips optionToggle and saves it straight into settings[0].
                --this.optionToggle;
                this.optionToggle *= -1;
                SaveData.settings[0] = this.optionToggle;
                MenuScreen.partialRedraw = true;
                return;
            }
        }
        else if ((keyMask & 0x4) != 0x0) {
            if (this.screenState == 12) {
                ++this.choiceToggle;
                this.choiceToggle %= 2;
                MenuScreen.partialRedraw = true;
                if (this.optionToggle == 0) {
                    this.sound.playClip(0, 1);
                }
                return;
            }
            if (this.screenState == 9) {
                // Scrolling down stops once the last five lines are visible: with 12 lines the top
                // line can go up to 7.
                if (this.helpScroll < this.helpLines.size() - 5) {
                    ++this.helpScroll;
                    MenuScreen.partialRedraw = true;
                    if (this.optionToggle == 0) {
                        this.sound.playClip(0, 1);
                    }
                    return;
                }
                return;
            }
            else if (this.screenState == 10) {
                if (this.aboutScroll < this.aboutLines.size() - 5) {
                    ++this.aboutScroll;
                    MenuScreen.partialRedraw = true;
                    if (this.optionToggle == 0) {
                        this.sound.playClip(0, 1);
                    }
                    return;
                }
                return;
            }
            else if (this.screenState == 13) {
                ++this.optionToggle;
                this.optionToggle %= 2;
                MenuScreen.partialRedraw = true;
                SaveData.settings[0] = this.optionToggle;
                return;
            }
        }
        else {
            if ((keyMask & 0x20) != 0x0) {
                // Confirm in states 1 to 3 and 14 shows the splash, waits for it, and then lets
                // run do the slow work on a new thread.
                if (this.screenState == 3) {
                    FlySnake.splash.posX = 104;
                    FlySnake.splash.posY = 85;
                    FlySnake.splash.showAfter(100);
                    FlySnake.splash.waitUntilDone();
                    new Thread(this).start();
                    return;
                }
                if (this.screenState == 2 || this.screenState == 1) {
                    // Stored before run calls unload, which ends with SaveData.saveMenu.
                    SaveData.settings[0] = this.optionToggle;
                    FlySnake.splash.posX = 104;
                    FlySnake.splash.posY = 85;
                    FlySnake.splash.showAfter(100);
                    FlySnake.splash.waitUntilDone();
                    new Thread(this).start();
                    return;
                }
                if (this.screenState == 14) {
                    FlySnake.splash.posX = 104;
                    FlySnake.splash.posY = 85;
                    FlySnake.splash.showAfter(100);
                    FlySnake.splash.waitUntilDone();
                    // Makes run return to state 3 instead of loading another picture.
                    MenuScreen.exitRequested = true;
                    new Thread(this).start();
                    return;
                }
                if (this.screenState == 12) {
                    if (this.choiceToggle == 0) {
                        // Only choiceToggle 0 quits; busy stops render and update while quitting.
                        FlySnake.canvas.busy = true;
                        FlySnake.getInstance().quit();
                        return;
                    }
                    return;
                }
                else {
                    if (this.screenState == 7) {
                        // In state 7, confirm flips optionToggle and saves it, the same way state
                        // 13 does on the 0x2 key.
                        --this.optionToggle;
                        this.optionToggle *= -1;
                        MenuScreen.partialRedraw = true;
                        SaveData.settings[0] = this.optionToggle;
                        return;
                    }
                    if (this.screenState != 13) {
                        return;
                    }
                    this.previousState = this.screenState;
                    // Confirm in state 13 goes to state 1 when it is enabled, otherwise to state
                    // 2.
                    this.screenState = (byte)(this.enabledStates[1] ? 1 : 2);
                    this.loadState(this.screenState, this.previousState);
                    this.caption = Resources.getLine(this.screenState);
                    MenuScreen.needsRedraw = true;
                    return;
                }
            }
            else {
                // The 0x40 group repeats the 0x20 group, except that states 1 and 2 do not store
                // settings[0] first.
                if ((keyMask & 0x40) == 0x0) {
                    return;
                }
                if (this.screenState == 3) {
                    FlySnake.splash.posX = 104;
                    FlySnake.splash.posY = 85;
                    FlySnake.splash.showAfter(100);
                    FlySnake.splash.waitUntilDone();
                    new Thread(this).start();
                    return;
                }
                if (this.screenState == 2 || this.screenState == 1) {
                    FlySnake.splash.posX = 104;
                    FlySnake.splash.posY = 85;
                    FlySnake.splash.showAfter(100);
                    FlySnake.splash.waitUntilDone();
                    new Thread(this).start();
                    return;
                }
                if (this.screenState == 14) {
                    FlySnake.splash.posX = 104;
                    FlySnake.splash.posY = 85;
                    FlySnake.splash.showAfter(100);
                    FlySnake.splash.waitUntilDone();
                    MenuScreen.exitRequested = true;
                    new Thread(this).start();
                    return;
                }
                if (this.screenState == 12) {
                    if (this.choiceToggle == 0) {
                        FlySnake.canvas.busy = true;
                        FlySnake.getInstance().quit();
                        return;
                    }
                    return;
                }
                else {
                    if (this.screenState == 7) {
                        --this.optionToggle;
                        this.optionToggle *= -1;
                        MenuScreen.partialRedraw = true;
                        SaveData.settings[0] = this.optionToggle;
                        return;
                    }
                    if (this.screenState != 13) {
                        return;
                    }
                    this.previousState = this.screenState;
                    this.screenState = (byte)(this.enabledStates[1] ? 1 : 2);
                    this.loadState(this.screenState, this.previousState);
                    this.caption = Resources.getLine(this.screenState);
                    MenuScreen.needsRedraw = true;
                    return;
                }
            }
        }
    }
    
    @Override
    public final void run() {
        // States 3 and 14 switch between the page and the picture view. Going into 14 swaps the
        // slots, then the picture for babeIndex is loaded while busy is set.
        if (this.screenState == 3 || this.screenState == 14) {
            if (!MenuScreen.exitRequested) {
                if (this.screenState != 14) {
                    this.previousState = this.screenState;
                    this.screenState = 14;
                    this.loadState(this.screenState, this.previousState);
                }
                FlySnake.canvas.busy = true;
                try {
                    // With limit 3, indexes 0 to 2 load babe0.png to babe2.png, and indexes 3 and
                    // 4 load babeX.png.
                    if (this.babeLimit == 0 || this.babeIndex >= this.babeLimit) {
                        this.babeImage = Image.createImage("/pictures/babeX.png");
                    }
                    else {
                        this.babeImage = Image.createImage(new StringBuffer().append("/pictures/babe").append(this.babeIndex).append(".png").toString());
                    }
                }
                catch (Exception ex) {}
                FlySnake.canvas.busy = false;
            }
            else {
                // Leaving the picture view frees sprite 1 and the picture and reloads the
                // primaryIcon that state 3 uses.
                this.previousState = this.screenState;
                this.screenState = 3;
                this.loadState(this.screenState, this.previousState);
                this.babeImage = null;
                System.gc();
                MenuScreen.exitRequested = false;
            }
            MenuScreen.needsRedraw = true;
            // Reinstalls this scene under the lock of the current scene object, as activate does;
            // the needsRedraw set just above gives a full repaint.
            synchronized (FlySnake.canvas.scene) {
                FlySnake.canvas.scene = this;
            }
            return;
        }
        if (this.screenState == 2) {
            // busy is set before unload, so render and update stop using the slots, buffers and
            // sound that unload drops.
            FlySnake.canvas.busy = true;
            this.unload();
            // Opens the level menu with settings[3] and settings[4]; this scene is not installed
            // again on this path.
            final LevelMenu newmenu = new LevelMenu((byte)1, SaveData.settings[3], SaveData.settings[4]);
            newmenu.open();
            return;
        }
        if (this.screenState == 1) {
            FlySnake.canvas.busy = true;
            this.unload();
            // Starts a level built from settings[4] with startOffset 7 once unload has freed the
            // menu's memory.
            final Level level = new Level((byte)14, (byte)15, SaveData.settings[4]);
            level.startOffset = 7;
            level.start();
        }
    }
    
    /**
     * Reads the whole resource into one buffer and splits it on newline bytes, converting each
     * byte with TextReader.toChar. Only text followed by a newline becomes a line. Returns null on
     * IOException.
     */
    private Vector readLines(final String fileName) {
        final InputStream input = this.getClass().getResourceAsStream(fileName);
        byte[] inputBuffer = null;
        int totalBytes = 0;
        try {
            // available() can report 0 for a stream; a 2010-byte read is used then.
            totalBytes = input.available();
            if (totalBytes <= 0) {
                totalBytes = 2010;
            }
            inputBuffer = new byte[totalBytes];
            input.read(inputBuffer, 0, totalBytes);
            input.close();
        }
        catch (IOException ex) {
            return null;
        }
        int byteIndex = 0;
        final StringBuffer buffer = new StringBuffer();
        final Vector lines = new Vector();
        // The do-while reads at least one byte, which holds because totalBytes is at least 1 here.
        do {
            char tempChar;
            if ((tempChar = TextReader.toChar(inputBuffer[byteIndex])) == '\n') {
                lines.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            }
            else {
                buffer.append(tempChar);
            }
            ++byteIndex;
        } while (byteIndex < totalBytes);
        return lines;
    }
    
    private void drawList(final Graphics g, byte scrollOffset, final Vector lines, final int yPos, final boolean centered) {
        scrollOffset = ((scrollOffset < 0) ? 0 : ((scrollOffset > lines.size() - 5) ? ((byte)(lines.size() - 5)) : scrollOffset));
        for (int lineIndex = 0; lineIndex < 5; ++lineIndex) {
            final byte listIndex = (byte)(scrollOffset + lineIndex);
            if (listIndex < lines.size()) {
                if (!centered) {
                    this.font.drawString(g, 6, yPos + lineIndex * 14, (String)lines.elementAt(listIndex));
                }
                else {
                    this.font.drawString(g, 6 + (116 - this.font.stringWidth((String)lines.elementAt(listIndex))) / 2, yPos + lineIndex * 14, (String)lines.elementAt(listIndex));
                }
                // On the state 10 list, the arrowIcon image is drawn centred on the row of the
                // last line.
                if (this.screenState == 10) {
                    if (listIndex == lines.size() - 1) {
                        g.drawImage(this.icons[this.arrowIcon], 6 + (116 - this.icons[this.arrowIcon].getWidth()) / 2, yPos + lineIndex * 14, 0);
                    }
                }
            }
        }
    }
    
    /**
     * Loads the two clips for the menu; update only plays them through playClip(0, 1), gated on
     * optionToggle 0.
     */
    private void initSound() {
        this.sound = new SoundPlayer(2);
        this.sound.loadClip("/NextMenu.mmf", "audio/mmf", 0);
        this.sound.loadClip("/ScrollText.mmf", "audio/mmf", 0);
    }
}
