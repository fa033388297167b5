/*
 * Runs the game's front end on its own thread: a splash screen, a sliding header intro, a one-time
 * sound question, and the main menu with its love meter, options and help screens, then hands the
 * display to the race canvas and takes it back when the race returns. The thread moves a state
 * number through these phases and calls repaintFrame in polling loops. keyPressed, called on the
 * UI thread, changes the same state, selected index and item list, and paint draws whatever the
 * state selects. Confirmations stash the current menu, show a Yes/No box and, on Yes, replay the
 * stored key press with confirmed set so the original action runs. Settings are a small int array
 * kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ScooterGameCanvas extends Canvas implements Runnable {
    /**
     * loadMenus copies entries 0–4 into the main menu, entry 6 into the options menu and entries
     * 11–15 into the pause menu. Items are later matched by text, so "Options" and "Exit game" in
     * the pause menu run the same branches as their main-menu twins.
     */
    public static String[] menuTexts = { "Race", "Love meter", "Options", "Help", "Exit game",
            "", "Sound", "Vibration", "Backlight",
            "", "", "Resume game", "Restart level", "Options", "Exit to main menu", "Exit game", ""
    };
    public static String[] labels = { "Select", "Back", "Select race",
            "Tracks completed:",
            "Normal", "Hard",
            "", "", "", "",
            "Picnic heaven", "Country camp", "Sunny forest", "Mountain lake", "Seaside harbour", "River plaza",
            "", "", "", "", "",
            "Picnic love:",
            "Picnic completed!",
            "Total love:", ""
    };
    public static String aboutText = "Scooter Lovers \u00a4 " +
            "\u00a4Get to the picnic spot before it's taken! " +
            "Collect fruits and perform impressive jumps to boost your Love Meter. " +
            "Switch to high gear for more speed. " +
            "Use low gear to clear dangerous curves and accelerate after crashes. " +
            "\u00a4 \u00a4The scooter accelerates automatically. " +
            "Use left and right or 4 and 6 to steer, up and down or 5 to switch gears. " +
            "\u00a4 \u00a4About " +
            "\u00a4Copyright Example Studio 2003. All rights reserved. " +
            "\u00a4 \u00a4This game is protected by copyright and is proprietary to Example Studio. " +
            "Any copying, modification, distribution or public display of this game without the written consent of Example Studio is strictly prohibited. " +
            "\u00a4 \u00a4Producer: " +
            "\u00a4Alex Martin \u00a4 " +
            "\u00a4Technical Director: " +
            "\u00a4Chris Taylor \u00a4 " +
            "\u00a4Lead Game Designer: " +
            "\u00a4Jordan Lee \u00a4 " +
            "\u00a4Programmer: " +
            "\u00a4Sam Carter \u00a4 " +
            "\u00a4Graphic Designer: " +
            "\u00a4Robin Hayes " +
            "\u00a4Casey Brooks \u00a4 " +
            "\u00a4Sound designer: " +
            "\u00a4Jamie Reed \u00a4 " +
            "\u00a4Post Production: " +
            "\u00a4Morgan Gray \u00a4 " +
            "\u00a4email: info@ studio.example \u00a4";
    private char[] hintText = "Hey lovebirds you made it! Smell the flowers and feel the peace. Kiss your partner and enjoy the cheese. Find the perfect spot, make it hot. Your love will never stop.".toCharArray();
    private String[][] credits = { { "Producer", "Alex Martin" }, { "Technical director", "Chris Taylor" },
            { "Lead game designer", "Jordan Lee" }, { "Programmer", "Sam Carter" },
            { "Graphic designers", "Robin Hayes", "Casey Brooks" }, { "Sound designer", "Jamie Reed" },
            { "Post production", "Morgan Gray" }
    };
    public static String pressAnyKeyText = "Press any key";
    /**
     * Answers are recognised by text, so the fresh array built in showConfirm matches these same
     * strings in keyPressed.
     */
    private String[] yesNoOptions = new String[] { "Yes", "No" };
    private Start midlet;
    private static Display display;
    private Displayable previousScreen;
    private RaceCanvas race;
    public static Image backgroundImage;
    private Image headerImage;
    public static Image cursorImage;
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Thread gameThread;
    private int width;
    private int height;
    /**
     * Values seen here: 1 splash, 2 loading or racing, 3 and 4 intro, 5 sound question (6 once
     * answered), 8 race chosen, 20 main menu, 21 love meter, 22 options, 24 pause menu, 26
     * confirmation, 30 and 31 scrolling text, 35 wrapping in progress. paint and the run loop
     * treat any value above 10 as a menu.
     */
    private int state;
    private String[] currentItems;
    private int selectedIndex;
    /**
     * Pixel offset of the text box content, kept between the negative scroll limit and 0.
     */
    private int scrollOffset;
    private String[] wrappedLines;
    private boolean showSelectKey;
    private boolean showBackKey;
    private boolean paused = false;
    /**
     * True only while a confirmed key press is being replayed, so the replayed branch takes its
     * action instead of asking again.
     */
    public boolean confirmed = false;
    private int savedState;
    private String[] savedItems;
    private boolean savedShowSelectKey;
    private boolean savedShowBackKey;
    private String confirmText;
    /**
     * Integer.MAX_VALUE in either of these fields means there is nothing to replay or restore.
     */
    private int confirmKeyCode;
    public int confirmSelectedIndex;
    public MusicPlayer soundPlayer;
    private long stateStartTime;
    /**
     * Index 0 is sound (1 on, 0 off), and option item i shows settings[i]. The array length fixes
     * the stored record at six big-endian ints, 24 bytes.
     */
    public static int[] settings = { 1, 1, 1, 10, 1, 0 };
    private String[] mainMenu;
    private String[] soundMenu;
    private String[] pauseMenu;
    private String versionText;
    /**
     * Only the first pass of the run loop asks the sound question; later passes go straight to the
     * main menu.
     */
    private boolean firstRun = true;
    /**
     * paint draws only while repaintFrame holds this flag, so repaints the system asks for between
     * frames are ignored.
     */
    private boolean repainting = false;
    public static long frameTime;

    /**
     * The thread starts right away, but run waits until the canvas is shown before doing anything.
     */
    public ScooterGameCanvas(Start midlet, Display display) {
        this.midlet = midlet;
        ScooterGameCanvas.display = display;
        this.race = new RaceCanvas(display, this);
        this.width = getWidth();
        this.height = getHeight();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Drives every front-end phase in order and blocks in runRace during each race, so one pass of
     * the outer loop covers menus, one race and the return. Any exception ends the thread
     * silently.
     */
    public void run() {
        try {
            // Polls every 100 ms so the splash frame drawn by waitMillis actually reaches the
            // screen.
            while (!isShown()) {
                Thread.sleep(100);
            }
            state = 1;
            backgroundImage = loadImage("mrg");
            cursorImage = loadImage("heart");
            loadSettings();
            soundPlayer = new MusicPlayer();
            applySetting(1, 14);
            // Keeps the splash on screen for 2.5 s; waitMillis draws one frame and then only
            // sleeps.
            waitMillis(2500);
            applySetting(1, 0);
            // Drops the splash image before the menu images are loaded.
            backgroundImage = null;
            state = 3;
            // Repeats once per race. Exit game clears gameThread before quitting, so the loop
            // would not start another pass.
            while (gameThread != null) {
                loadMenus();
                backgroundImage = loadImage("l");
                headerImage = loadImage("h");
                stateStartTime = System.currentTimeMillis();

                // Intro timing: state 3 ends when elapsed >> 4 reaches 144, that is about 2304 ms, as
                // the header arrives. State 4 ends after 1700 ms, then state 5 starts.
                while (state > 2 && state < 5) {
                    repaintFrame();
                    if (state == 3 && (System.currentTimeMillis() - stateStartTime >> 4) >= 144) {
                        state = 4;
                        stateStartTime = System.currentTimeMillis();
                    } else if (state == 4 && System.currentTimeMillis() - stateStartTime > 1700) {
                        state = 5;
                    }
                }
                // Restarts the clock so later timing is measured from the end of the intro.
                stateStartTime = System.currentTimeMillis();
                if (firstRun) {
                    showSelectKey = true;
                    showBackKey = false;
                    // Puts the cursor on Yes (index 0) when sound is on and on No (index 1) when
                    // it is off.
                    selectedIndex = 1 - settings[0];
                    currentItems = yesNoOptions;
                    // keyPressed raises state from 5 to 6 when the question is answered, which
                    // ends this loop.
                    while (state == 5) {
                        repaintFrame();
                        try {
                            Thread.sleep(20);
                        } catch (Exception e) {
                        }
                    }
                    firstRun = false;
                }
                // Stores either the answer just given or the loaded values unchanged.
                saveSettings();
                soundPlayer.playTrack(2, 0);
                showMainMenu();
                selectedIndex = 0;
                // Every menu state is above 10; choosing Race sets state 8, the only way this loop
                // ends here.
                while (state > 10) {
                    repaintFrame();
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                }
                // State 8 gives difficulty 0.
                race.difficulty = state - 8;
                state = 2;
                versionText = null;
                wrappedLines = null;
                // Draws one "Please wait..." frame before the images are released for the race.
                repaintFrame();
                backgroundImage = null;
                headerImage = null;
                race.onSizeChanged();
                // While paused is true, paint uses a solid fill and the "Paused" title whenever
                // the pause menu appears during the race.
                paused = true;
                // Menus are dropped for the race; showPauseMenu reloads them when needed.
                clearMenus();
                display.setCurrent(race);
                // Blocks this thread until the race ends.
                race.runRace();
                paused = false;
                // The race screen is gone, so no later confirmation returns to it.
                previousScreen = null;
                display.setCurrent(this);
                // With state 5 and firstRun false, the next pass skips both the intro loop and the
                // question and lands on the main menu.
                state = 5;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws only inside repaintFrame. The screen is built in layers: a white clear, the background
     * (centred on the splash, tiled elsewhere), the header, the state-specific box, and finally
     * the soft key labels.
     */
    public void paint(Graphics gfx) {
        if (!repainting) {
            return;
        }

        int boxX = 0;
        int boxY = 0;
        int boxWidth = 0;
        int boxHeight = 0;
        AlphaGraphics alphaGfx = RenderContextProvider.getRenderer(gfx);

        // -1 has all RGB bits set, so the clear is white.
        gfx.setColor(-1);
        gfx.setClip(0, 0, width, height);
        gfx.fillRect(0, 0, width, height);

        if (backgroundImage != null) {
            if (state == 1) {
                gfx.drawImage(backgroundImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                tileBackground(gfx, backgroundImage, width, height);
            }
        } else if (paused) {
            // Without a background image, the paused look is a solid fill.
            gfx.setColor(-6693377);
            gfx.fillRect(0, 0, width, height);
        }

        // The header is hidden on the love meter screen and in state 28.
        if (headerImage != null && state != 21 && state != 28) {
            int headerX = 28;
            if (state == 3) {
                // Slides in from x = -116 by one pixel every 16 ms, reaching 28 after 144 steps
                // (2304 ms), the same moment run switches state 3 to 4.
                headerX = -116 + (int) (System.currentTimeMillis() - stateStartTime >> 4);
                if (headerX > 28) {
                    headerX = 28;
                }
            }

            gfx.drawImage(headerImage, headerX, 2, Graphics.TOP | Graphics.LEFT);
        }

        switch (state) {
            case 2: // Loading
                gfx.setFont(font);
                drawText(gfx, "Please wait...", width >> 1, height - (height >> 2), Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 4: // Intro
            case 5: // First start sound question
            case 20: // Main menu
            case 21: // Love meter
            case 22: // Options
            case 24: // Pause menu
            case 26: // Confirmation
                // In the intro the Yes/No items are drawn as a preview without a box, since the
                // box is skipped for state 4 below.
                if (state == 4) {
                    currentItems = yesNoOptions;
                }

                // currentItems is null after clearMenus; the love meter screen builds its own
                // list.
                if (currentItems == null && state != 21) {
                    break;
                }

                if (state != 21) {
                    // The options screen is sized with " : Off", the longest suffix added to its
                    // items below; 25 px leaves room for the cursor. Each row is font height minus
                    // 3, so with a 13 px font, 5 items give a box 5*10+7 = 57 px high, and 15 px
                    // are left below it for the soft key labels.
                    boxWidth = maxLabelWidth(currentItems, state == 22 ? " : Off" : "", font) + 25;
                    boxHeight = currentItems.length * (font.getHeight() - 3) + 7;
                    boxX = (width >> 1) - (boxWidth >> 1) - 5;
                    boxY = height - boxHeight - (font.getHeight() - 3 + (font.getHeight() - 3 >> 1));
                }

                // The confirmation box and the first-start question box are 20 px wider and
                // shifted left to stay centred.
                if (state == 26 || state == 5) {
                    boxX -= 10;
                    boxWidth += 20;
                }

                if (state != 4 && state != 21) {
                    alphaGfx.setFillColor(-12294537);
                    gfx.fillRect(boxX, boxY, boxWidth + 10, boxHeight);
                    gfx.setColor(-16777216);
                    gfx.drawRect(boxX, boxY, boxWidth + 10, boxHeight);
                }

                gfx.setFont(font);
                if (state != 21) {
                    for (int itemIndex = 0; itemIndex < currentItems.length; itemIndex++) {
                        // The selected item is white; every other item uses the accent colour.
                        int color = -1;
                        if (state == 28 && itemIndex % 3 != 0) {
                            color = -65393;
                        } else if (itemIndex != selectedIndex) {
                            color = -65393;
                        } else if (state > 10 || state == 5) {
                            color = -1;
                        }

                        String item = currentItems[itemIndex];
                        if (state == 22 && !item.equals("")) {
                            // Option item i shows settings[i], so the options list order must
                            // match the settings indices.
                            item += " : " + (settings[itemIndex] == 1 ? "On" : "Off");
                        }

                        drawColoredText(gfx, item, width >> 1, boxY + 4 + itemIndex * (font.getHeight() - 3), Graphics.TOP | Graphics.HCENTER, color);
                    }

                    // The cursor heart sits in the selected row and moves to x = 2 when the box
                    // reaches the left edge.
                    gfx.drawImage(cursorImage, boxX + 1 <= 0 ? 2 : boxX + 1, boxY + 6 + selectedIndex * (font.getHeight() - 3), Graphics.TOP | Graphics.LEFT);
                }

                if (state == 21) {
                    // Row i of getHighScores must hold two strings, and at least eight rows are
                    // read, one per title including the blank spacer.
                    String[] highscoreTitles = new String[] { "Picnic heaven", "Country camp", "Sunny forest", "Mountain lake", "Seaside harbor", "River plaza", "", "Love total" };
                    PicnicSelectMenu.drawBox(gfx, alphaGfx, -1, 53 - (font.getHeight() - 3) * 2 - (font.getHeight() - 3), width + 1, (highscoreTitles.length + 1) * (font.getHeight() - 3));

                    String[][] highscores = race.getHighScores();
                    long currentTime = System.currentTimeMillis();
                    for (int itemIndex = 0; itemIndex < highscoreTitles.length; itemIndex++) {
                        // The y expression reduces to 48 + (i - 2) * row, with row = font height
                        // minus 3; for a 10 px row, the first title sits at y = 28.
                        drawColoredText(gfx, highscoreTitles[itemIndex], 2,
                                -(font.getHeight() - 3) + 48 + (font.getHeight() - 3) + itemIndex * (font.getHeight() - 3) - (font.getHeight() - 3) * 2, Graphics.TOP | Graphics.LEFT, -1);
                        // Shows column 0 for 2 s and then column 1 for 2 s, repeating every 4000
                        // ms.
                        drawColoredText(gfx, highscores[itemIndex][currentTime % 4000L < 2000L ? 0 : 1], width - 2,
                                -(font.getHeight() - 3) + 48 + (font.getHeight() - 3) + itemIndex * (font.getHeight() - 3) - (font.getHeight() - 3) * 2, Graphics.TOP | Graphics.RIGHT, -65393);
                    }
                } else if (state == 22) {
                    // mainMenu[2] is the Options entry, used as the screen title.
                    drawText(gfx, mainMenu[2] + ":", width >> 1, boxY - 2, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (state == 26) {
                    drawText(gfx, confirmText, width >> 1, height >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                    drawText(gfx, "Really?", width >> 1, boxY - 2, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (paused) {
                    drawText(gfx, "Paused", width >> 1, boxY - 2, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (state == 5) {
                    drawText(gfx, soundMenu[0], width >> 1, boxY - 2, Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;

            case 30: // Help text
            case 31:
            case 35: // Wrapping text
                int w = width;
                // The text box shows five rows plus 10 px.
                int boxHeight2 = (font.getHeight() - 3) * 5 + 10;
                int boxY2 = height - boxHeight2 - 15;
                int boxX2 = (width >> 1) - (w >> 1);

                alphaGfx.setFillColor(-12294537);
                gfx.fillRect(boxX2, boxY2, w, boxHeight2);

                gfx.setColor(-16777216);
                gfx.drawRect(boxX2, boxY2, w - 1, boxHeight2);
                // Clipping to the box hides scrolled lines that fall outside it; the full clip is
                // restored after the scroll bar is drawn.
                gfx.setClip(boxX2, boxY2, w, boxHeight2);
                gfx.setFont(font);
                gfx.setColor(-1);

                if (state != 35) {
                    drawWrappedText(gfx, boxX2 + 1, boxY2 + 1, scrollOffset, w - 2, boxHeight2 - 2, font);

                    int thumbHeight = boxHeight2 >> 2;
                    int trackHeight = boxHeight2 - thumbHeight - 2;
                    // Same scroll range as the DOWN limit in keyPressed. For 20 lines of 10 px:
                    // 200-50+10 = 160, the box is 60 px, the thumb 15 and the track 43, so at
                    // offset -80 the thumb moves 80*43/160 = 21 px down.
                    int contentHeight = wrappedLines.length * (font.getHeight() - 3) - (font.getHeight() - 3) * 5 + 10;

                    gfx.setColor(-5592406);
                    gfx.fillRect(boxX2 + w - 6, boxY2 + 2 + Math.abs(scrollOffset) * trackHeight / contentHeight, 4, thumbHeight);
                    gfx.setClip(0, 0, width, height);

                    // State 30 gives mainMenu[3] and 31 gives mainMenu[4] as the title.
                    drawText(gfx, mainMenu[state - 27] + ":", width >> 1, boxY2 - 2, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (state == 35) {
                    drawText(gfx, "Please wait...", width >> 1, boxY2 + (boxHeight2 >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;

            case 3: // Intro
            case 28:
                break;
        }

        // Soft key labels are drawn only for menu states and the first-start question; on the love
        // meter screen the left key reads "Reset".
        if (state > 10 || state == 5) {
            gfx.setFont(font);
            if (showSelectKey) {
                if (state == 21) {
                    drawText(gfx, "Reset", 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    drawText(gfx, "Select", 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (showBackKey) {
                drawText(gfx, "Back", width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * The offset grows by one pixel every 100 ms and wraps at the image width. It shifts both rows
     * and columns, so the tiles drift diagonally. x starts one tile to the left so the left edge
     * stays covered while the tiles shift right.
     */
    public static void tileBackground(Graphics gfx, Image image, int width, int height) {
        int offset = (int) (System.currentTimeMillis() / 100L % image.getWidth());
        for (int y = -offset; y < height; y += image.getHeight()) {
            for (int x = -image.getWidth() + offset; x < width; x += image.getWidth()) {
                gfx.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Returns 0 for an empty array.
     */
    private static int maxLabelWidth(String[] labels, String suffix, Font font) {
        int max = 0;
        for (int i = 0; i < labels.length; i++) {
            int w = font.stringWidth(labels[i] + suffix);
            if (w > max) {
                max = w;
            }
        }
        return max;
    }

    /**
     * Sleeps in 100 ms steps, so the wait can run up to about 100 ms past the requested time.
     */
    private void waitMillis(int millis) {
        long startTime = System.currentTimeMillis();
        repaintFrame();
        while (System.currentTimeMillis() - startTime < millis) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Key code 22 acts as Back and 21 as Select. The class also calls this method itself with
     * those codes, and with stored key codes, to replay Back, Select or a confirmed action. Back
     * is handled first; menus then take UP and DOWN, and Select dispatches on the selected item's
     * text.
     */
    public void keyPressed(int keyCode) {
        if (showBackKey && isBackKey(keyCode)) {
            // Leaving options always saves, then returns to the screen it came from with the
            // cursor on Options or Resume.
            if (state == 22) {
                saveSettings();
                if (!paused) {
                    showMainMenu();
                    selectedIndex = 2;
                } else {
                    showPauseMenu(backgroundImage, null);
                    selectedIndex = 0;
                }
            } else if (state == 21) {
                showMainMenu();
                selectedIndex = 1;
            } else if (state == 24) {
                // Back from the pause menu resumes the race: the screen shown before the pause
                // menu returns, and state 2 makes this canvas show only the loading view until it
                // is used again.
                backgroundImage = null;
                if (previousScreen != null) {
                    display.setCurrent(previousScreen);
                }
                clearMenus();
                state = 2;
            } else if (state == 26) {
                // Back on a confirmation counts as choosing No: the cursor moves to index 1 and
                // Select is replayed.
                selectedIndex = 1;
                keyPressed(21);
            } else if (state == 30) {
                showMainMenu();
                selectedIndex = 3;
            } else if (state == 31) {
                showMainMenu();
                selectedIndex = 4;
            }
        } else if (state != 20 && state != 21 && state != 22 && state != 24 && state != 26 && state != 5) {
            // Scroll the text box line by line
            if (state == 30 || state == 31) {
                if (getGameAction(keyCode) == UP) {
                    if ((scrollOffset += font.getHeight() - 3) > 0) {
                        scrollOffset = 0;
                    }
                } else if (getGameAction(keyCode) == DOWN) {
                    // The bottom limit leaves the last lines visible. For 20 lines of 10 px,
                    // minOffset is -(200-50+10) = -160.
                    int minOffset = -(wrappedLines.length * (font.getHeight() - 3) - (font.getHeight() - 3) * 5 + 10);
                    if ((scrollOffset -= font.getHeight() - 3) < minOffset) {
                        scrollOffset = minOffset;
                    }
                }
            }
        } else if (getGameAction(keyCode) == DOWN && currentItems != null) {
            if (++selectedIndex >= currentItems.length) {
                selectedIndex = 0;
            }
            // Skip empty entries
            if (currentItems[selectedIndex].equals("")) {
                // The recursion stops at the next non-empty entry, so every list shown here must
                // hold at least one.
                keyPressed(keyCode);
            }
        } else if (getGameAction(keyCode) == UP && currentItems != null) {
            if (--selectedIndex < 0) {
                selectedIndex = currentItems.length - 1;
            }
            if (currentItems[selectedIndex].equals("")) {
                keyPressed(keyCode);
            }
        } else if (isSelectKey(keyCode)) {
            // On the love meter screen Select asks to reset the scores; the replay after Yes calls
            // returnToMenu on the race.
            if (state == 21) {
                if (!confirmed) {
                    showConfirm(null, "Reset highscores?", keyCode, selectedIndex);
                } else {
                    race.returnToMenu();
                }
                return;
            } else {
                String item = currentItems[selectedIndex];
                if (item.equals(mainMenu[0])) // Race
                {
                    // State 8 ends run's menu loop and starts a race.
                    state = 8;
                } else if (item.equals(mainMenu[1])) // Love meter
                {
                    currentItems = null;
                    selectedIndex = 0;
                    showBackKey = true;
                    state = 21;
                    race.reset();
                } else if (item.equals(mainMenu[2])) // Options
                {
                    currentItems = soundMenu;
                    selectedIndex = 0;
                    showBackKey = true;
                    state = 22;
                } else if (item.equals(mainMenu[3])) // Help
                {
                    showAbout();
                } else if (item.equals(mainMenu[4])) // Exit game
                {
                    if (!confirmed) {
                        showConfirm(null, item, keyCode, selectedIndex);
                    } else {
                        gameThread = null;
                        midlet.quit();
                    }
                    return;
                } else if (item.equals(soundMenu[0])) // Sound on/off
                {
                    // Toggles sound and restarts the menu track.
                    settings[0] = 1 - settings[0];
                    soundPlayer.stopTrack();
                    soundPlayer.playTrack(2, 0);
                } else if (item.equals(pauseMenu[0])) // Resume game
                {
                    // Resume replays the Back key, handled by the pause-menu branch above.
                    keyPressed(22);
                } else if (item.equals(pauseMenu[1])) // Restart level
                {
                    if (!confirmed) {
                        showConfirm(null, item, keyCode, selectedIndex);
                    } else {
                        race.resetLevel();
                    }
                } else if (item.equals(pauseMenu[3])) // Main menu
                {
                    if (!confirmed) {
                        showConfirm(null, item, keyCode, selectedIndex);
                    } else {
                        race.resetGame();
                        backgroundImage = null;
                    }
                    return;
                } else if (item.equals(yesNoOptions[0]) || item.equals(yesNoOptions[1])) {
                    // Raising state to 6 ends run's question loop; the question has no saved menu
                    // to restore.
                    if (state == 5) // First start sound question
                    {
                        if (item.equals(yesNoOptions[0])) {
                            settings[0] = 1;
                        } else {
                            settings[0] = 0;
                        }
                        state++; // Continue to main menu
                        return;
                    }

                    // Restores the menu that was showing before the confirmation, so the replayed
                    // key press below sees the original item at the original index.
                    state = savedState;
                    currentItems = savedItems;
                    if (confirmSelectedIndex != Integer.MAX_VALUE) {
                        selectedIndex = confirmSelectedIndex;
                    }
                    showSelectKey = savedShowSelectKey;
                    showBackKey = savedShowBackKey;

                    // For example, Exit game on the main menu leads here with confirmed true and
                    // key 21 replayed: the item is again "Exit game", so the thread is cleared and
                    // the midlet quits.
                    if (item.equals(yesNoOptions[0])) {
                        confirmed = true;
                        if (confirmKeyCode != Integer.MAX_VALUE) {
                            keyPressed(confirmKeyCode);
                        }
                        // Returns to the stored screen, such as the race after a confirmed
                        // restart.
                        if (previousScreen != null) {
                            display.setCurrent(previousScreen);
                        }
                    }
                    // Cleared after both Yes and No, so the next selection asks again.
                    confirmed = false;
                }
            }
        }
    }

    public void keyReleased(int keyCode) {
    }

    /**
     * serviceRepaints blocks until paint has run, so the flag covers exactly this frame; the yield
     * gives the UI thread time to handle key events between frames.
     */
    public void repaintFrame() {
        repainting = true;
        repaint();
        serviceRepaints();
        Thread.yield();
        repainting = false;
    }

    public void showMainMenu() {
        state = 20;
        currentItems = mainMenu;
        showSelectKey = true;
        showBackKey = false;
    }

    /**
     * The given image becomes the background. Menus are reloaded because clearMenus empties them
     * before each race. A null screen keeps the one already stored, and the canvas then replaces
     * whatever was displayed.
     */
    public void showPauseMenu(Image image, Displayable previousScreen) {
        backgroundImage = image;
        if (pauseMenu == null) {
            loadMenus();
        }
        state = 24;
        currentItems = pauseMenu;
        showBackKey = true;
        showSelectKey = true;
        if (previousScreen != null) {
            this.previousScreen = previousScreen;
        }
        display.setCurrent(this);
    }

    /**
     * Only one level is saved: a confirmation opened while another is showing would overwrite the
     * saved menu. keyCode and index are what the Yes answer replays and restores.
     */
    private void showConfirm(Displayable previousScreen, String text, int keyCode, int index) {
        confirmed = false;
        if (previousScreen != null) {
            this.previousScreen = previousScreen;
        }
        display.setCurrent(this);

        savedState = state;
        savedItems = currentItems;
        savedShowSelectKey = showSelectKey;
        savedShowBackKey = showBackKey;

        state = 26;
        currentItems = new String[] { "Yes", "No" };
        selectedIndex = 0;
        confirmText = text;
        confirmKeyCode = keyCode;
        confirmSelectedIndex = index;
        showBackKey = true;
        showSelectKey = true;
        repaintFrame();
    }

    /**
     * Wraps to the screen width minus 20 px, drawing "Please wait..." while the text is wrapped,
     * then opens the first scrolling text screen at the top.
     */
    public void showAbout() {
        loadVersion();
        wrapText(versionText, width - 20, font);
        state = 30;
        scrollOffset = 0;
        showSelectKey = false;
        showBackKey = true;
    }

    /**
     * Key code 21 is accepted alongside FIRE; this class itself sends 21 to replay a select.
     */
    public boolean isSelectKey(int keyCode) {
        return getGameAction(keyCode) == Canvas.FIRE
            || keyCode == 21;
    }

    /**
     * Only key code 22 counts as Back.
     */
    public boolean isBackKey(final int keyCode) {
        return keyCode == 22;
    }

    private void wrapText(String text, int width, Font font) {
        int previousState = state;
        state = 35;
        repaintFrame();
        StringBuffer lineBuffer = new StringBuffer();
        Vector wrappedLinesVector = new Vector();
        int searchPos = 0;

        while (searchPos < text.length()) {
            int spaceIndex = text.indexOf(' ', searchPos);
            int newlineIndex = text.indexOf('\u00a4', searchPos);

            if (spaceIndex < 0) {
                wrappedLinesVector.addElement(lineBuffer.toString());
                break;
            }

            int lineWidth = font.stringWidth(lineBuffer.toString() + text.substring(searchPos, spaceIndex + 1));
            if (lineWidth > width || newlineIndex > 0 && newlineIndex < spaceIndex) {
                wrappedLinesVector.addElement(lineBuffer.toString());
                lineBuffer.setLength(0);
                if (newlineIndex < spaceIndex) {
                    searchPos++;
                }
            } else {
                lineBuffer.append(text.substring(searchPos, spaceIndex + 1));
                searchPos = spaceIndex + 1;
            }
        }

        wrappedLines = new String[wrappedLinesVector.size()];
        for (int lineIndex = 0; lineIndex < wrappedLines.length; lineIndex++) {
            wrappedLines[lineIndex] = (String) wrappedLinesVector.elementAt(lineIndex);
        }
        state = previousState;
    }

    /**
     * Lines are spaced font height minus 3 apart, tighter than the font height. A line is drawn
     * only if its top lies between one row above the box top and the box bottom, so partly visible
     * lines reach the clip.
     */
    private void drawWrappedText(Graphics graphics, int x, int y, int offset, int w, int h, Font font) {
        if (wrappedLines != null) {
            int lineY = y + offset;
            for (int lineIndex = 0; lineIndex < wrappedLines.length; lineIndex++) {
                if (lineY >= y - (ScooterGameCanvas.font.getHeight() - 3) && lineY < y + h) {
                    graphics.drawString(wrappedLines[lineIndex], x, lineY, Graphics.TOP | Graphics.LEFT);
                }
                lineY += ScooterGameCanvas.font.getHeight() - 3;
            }
        }
    }

    public void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        drawColoredText(graphics, text, x, y, anchor, -1);
    }

    /**
     * Draws a black copy one pixel down and right first, giving a drop shadow under the coloured
     * text.
     */
    public static void drawColoredText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setColor(-16777216);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private void loadMenus() {
        mainMenu = new String[5];
        for (int i = 0; i < 5; i++) {
            mainMenu[i] = menuTexts[i];
        }

        soundMenu = new String[1];
        soundMenu[0] = menuTexts[6];

        pauseMenu = new String[5];
        for (int i = 0; i < 5; i++) {
            pauseMenu[i] = menuTexts[i + 11];
        }
    }

    private void clearMenus() {
        currentItems = null;
        mainMenu = null;
        soundMenu = null;
        pauseMenu = null;
    }

    /**
     * Reads the second UTF string after a fixed byte offset in the resource. The first is read
     * only to skip it. The version is inserted at character 14 behind a line-break marker. On any
     * failure versionText keeps its previous value.
     */
    private void loadVersion() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d.b"));

        try {
            in.skip(3425L);
            in.readUTF();
            versionText = in.readUTF();
            versionText = new StringBuffer(versionText).insert(14, " \u00a4v" + midlet.getAppProperty("MIDlet-Version")).toString();
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads six ints from record 1. If the store is missing, the defaults stay; if the record is
     * short, the values read before the end are kept.
     */
    private void loadSettings() {
        try {
            byte[] data = readRecord("rO");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < settings.length; i++) {
                settings[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Writes every setting as a four-byte int in array order, the layout loadSettings reads back;
     * failures are ignored.
     */
    public void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < settings.length; i++) {
                out.writeInt(settings[i]);
            }
            writeRecord("rO", bytes.toByteArray());
            bytes.close();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Opening with false throws if the store does not exist, and record 1 is the only record used.
     */
    public byte[] readRecord(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /**
     * Replaces record 1 when the store holds exactly one record; otherwise adds one, which in a
     * new store becomes record 1.
     */
    public void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(data, 0, data.length);
        byte[] recordData = bytes.toByteArray();
        if (store.getNumRecords() == 1) {
            store.setRecord(1, recordData, 0, recordData.length);
        } else {
            store.addRecord(recordData, 0, recordData.length);
        }
        store.closeRecordStore();
    }

    /**
     * Returns null when the image can't be loaded; paint skips a null background or header.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static void vibrate(int millis) {
        if (settings[1] != 0) {
        }
    }

    /**
     * Shows the width by height region of the image that starts at srcX, srcY, placed at destX,
     * destY. The image is clipped to that area and drawn shifted by the source offset, then the
     * caller's clip is restored. For example, srcX 16 and destX 40 draw the image at x = 24 with
     * the clip starting at 40.
     */
    public static void drawClippedImage(Image image, int srcX, int srcY, int width, int height, Graphics graphics, int destX, int destY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void applySetting(int settingIndex, int settingValue) {
        checkSetting(settingIndex, settingValue, true);
    }

    public static void checkSetting(int settingIndex, int settingValue, boolean check) {
        if (settings[3] != 0) {
        }
    }
}
