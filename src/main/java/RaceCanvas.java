/*
 * Runs the game's screen flow as a state machine driven from one thread inside runRace: the picnic
 * menu, a loading screen, a fade-in and traffic-light countdown, the race, a timed score tally, a
 * retry prompt, a win screen and scrolling credits. runRace first spins repainting while the menu
 * is up and keyPressed picks a race. It then steps the track and scooter each frame with a time
 * step taken from the frame rate that paint measures. paint draws whatever the integer state
 * selects, while keyPressed and setState move between states, building or releasing the track,
 * scooter and menu as they go. Results are folded into picnicLove, stored as records through the
 * menu, and control returns to the menu for the next race.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends Canvas {
    private Display display;
    public ScooterGameCanvas app;
    private int width;
    private int height;
    private int centerX;
    private int centerY;
    private Image overlayImage;
    private Graphics graphics;
    /**
     * Alpha-capable renderer fetched on every paint and handed to the track as its viewport.
     */
    private AlphaGraphics gfx;
    private PicnicSelectMenu menu;
    private TrackRenderer track;
    private Scooter rider;
    /**
     * Frames since the level was reset; the fade-in, the switch to the countdown at frame 12 and
     * the frame rate sampling on every 4th frame all count from it.
     */
    private int frameCount = 0;
    /**
     * Measured frame rate in 8.8 fixed point (frames per second times 256), set by
     * measureFrameRate; while it is zero the race logic in runRace does not run.
     */
    private int frameRate = 0;
    private long lastTickTime;
    private long pauseStartTime;
    public static int points = 0;
    public static int totalFrames = 0;
    /**
     * Screen state: 0 idle, 48 fade-in, 49 countdown, 50 racing, 55 results tally, 56 retry
     * prompt, 57 win screen, 58 credits, 60 leaving, 80 menu, 420 and 421 loading; 65 is drawn and
     * handled like 57.
     */
    private int state = 0;
    /**
     * Start of the countdown and then, restarted at the switch, of the race; zero means the race
     * clock has not started.
     */
    public static long levelStartTime;
    /**
     * Set when the scooter first reports finishing; zero while still racing.
     */
    public static long levelEndTime;
    /**
     * Clock origin for the results tally, the win screen and the credits; the tally reads whole
     * seconds since it.
     */
    public static long timerStart;
    /**
     * Race time in milliseconds, compared with timeLimit when deciding an unlock.
     */
    private int finishTime;
    /**
     * Copies of the six per-track record scores and names, refreshed by initMenu and dropped once
     * a race is chosen.
     */
    private int[] scores;
    private String[] scoreNames;
    private int bestScore;
    /**
     * Key held during the race, read each frame by handleKeys and cleared by keyReleased.
     */
    private int lastKey;
    /**
     * Keeps runRace looping; cleared by a menu exit or by setState(60).
     */
    private boolean running;
    private boolean paused;
    private static Random random = new Random(System.currentTimeMillis());
    private int loadingCursor;
    private String[] textLines = new String[4];
    /**
     * Countdown beeps already played in state 49; each one moves the next beep 1000 ms later.
     */
    private byte warningCount;
    public int difficulty;
    /**
     * Chosen by setState(60): 0 ends runRace, any other value sends it back to the menu for
     * another race.
     */
    private int endState;
    private boolean keyUsed;
    private boolean hardMode;
    private byte pageIndex;
    private byte difficultyLevel;
    private byte selectedTrack;
    /**
     * Finishing position from track.opponentsAhead; 0 is first place and decides the win screen,
     * the unlock and the finish bonus.
     */
    private byte place;
    /**
     * Count from menu.countUnlocked(-1) taken when the race was chosen; 18 makes setState(60) end
     * runRace, and it also gates the credits screen.
     */
    private byte stage;
    private byte pageUnlocked;
    /**
     * Only set for races without opponents; 0 means there is no time target.
     */
    private int timeLimit;
    private boolean withOpponents;
    private boolean locked;
    private boolean bonusReady;
    /**
     * Points tallied on the results screen for the current race, compared with bestScore when the
     * race ends.
     */
    public static int picnicLove;
    /**
     * Five tally slots: slot 0 is the finish bonus and slots 1 to 4 hold item counts weighted 50,
     * 100, 250 and 300. A slot already added to picnicLove carries an extra 500000.
     */
    public static int[] loveMeters;
    private Image titleImage;
    private Image trafficLight;
    public static String totalLoveLabel;
    public static String picnicLoveLabel;
    private int totalLove;

    /**
     * Set when keyPressed opens the pause menu itself, or when runRace has finished, so hideNotify
     * does not open it again.
     */
    private boolean suspended = false;
    /**
     * Presses of 0 during the race, checked when # is pressed.
     */
    private int keyCount = 0;
    /**
     * Highlighted entry of the Yes/No retry prompt: 0 is Yes, 1 is No.
     */
    private int selectedButton = 0;
    /**
     * Text scrolled one character at a time along a wave on the credits screen.
     */
    private char[] poemChars = "Hey lovebirds you made it! Smell the flowers and feel the peace. Kiss your partner and enjoy the cheese. Find the perfect spot, make it hot. Your love will never stop.".toCharArray();
    /**
     * Each row is a role followed by its names; the credits screen shows one row for 5 seconds at
     * a time, cycling through all of them.
     */
    private String[][] credits = {
        { "Producer", "Alex Rowan" },
        { "Technical director", "Jamie Kerr" },
        { "Lead game designer", "Robin Hale" },
        { "Programmer", "Chris Doyle" },
        { "Graphic designers", "Sam Ellis", "Pat Moreno" },
        { "Sound designer", "Lee Carter" },
        { "Post production", "Dana Brooks" }
    };
    public static String[] menuItems = {
        "Race", "Love meter", "Options", "Help", "Exit game",
        "", "Sound", "Vibration", "Backlight",
        "", "",
        "Resume game", "Restart level", "Options", "Exit to main menu", "Exit game",
        ""
    };
    public static String anyKeyPrompt = "Press any key";
    public static String[] labels = {
        "Select", "Back", "Select race", "Tracks completed:",
        "Normal", "Hard", "", "", "", "",
        "Picnic heaven", "Country camp", "Sunny forest", "Mountain lake", "Seaside harbour", "River plaza", "", "", "", "", "",
        "Picnic love:", "Picnic completed!", "Total love:", ""
    };
    public static String aboutText = "Scooter Lovers ¤ ¤Get to the picnic spot before it's taken! Collect fruits and perform impressive jumps to boost your Love Meter. Switch to high gear for more speed. Use low gear to clear dangerous curves and accelerate after crashes. ¤ ¤The scooter accelerates automatically. Use left and right or 4 and 6 to steer, up and down or 5 to switch gears. ¤ ¤About ¤Copyright Example Games Ltd 2003. All rights reserved. ¤ ¤This game is protected by copyright and is proprietary to Example Games Ltd. Any copying, modification, distribution or public display of this game without the written consent of Example Games Ltd is strictly prohibited. ¤ ¤Producer: ¤Alex Rowan ¤ ¤Technical Director: ¤Jamie Kerr ¤ ¤Lead Game Designer: ¤Robin Hale ¤ ¤Programmer: ¤Chris Doyle ¤ ¤Graphic Designer: ¤Sam Ellis ¤Pat Moreno ¤ ¤Sound designer: ¤Lee Carter ¤ ¤Post Production: ¤Dana Brooks ¤ ¤email: info@ studio.example ¤";

    private int framesPerSecond = 0;

    private int pendingSound = 0;

    /**
     * Keeps a held key from switching gears every frame; keyReleased clears it for the gear keys.
     */
    private boolean fireHeld = false;

    public static int nextRandom() {
        // The unsigned shift clears the sign bit, so results lie in 0 to 2147483647 and a
        // following % n stays non-negative.
        return random.nextInt() >>> 1;
    }

    public RaceCanvas(Display display, ScooterGameCanvas app) {
        this.display = display;
        this.app = app;
        // reset fills the score copies, using a temporary menu when none exists yet.
        reset();
    }

    public void reset() {
        // If no menu existed, initMenu builds one only to copy the records, and it is dropped
        // again; an existing menu is kept.
        boolean isFirstInit = menu == null;
        initMenu();
        if (isFirstInit) {
            menu = null;
        }
    }

    public void showNotify() {
        if (paused) {
            paused = false;
            // The paused span is added to both clocks, so neither race time nor the frame rate
            // measurement counts the time the app was hidden.
            long elapsed = System.currentTimeMillis() - pauseStartTime;
            lastTickTime += elapsed;
            levelStartTime += elapsed;
        }
        // Clearing suspended lets the next hideNotify open the pause menu again.
        suspended = false;
    }

    public void hideNotify() {
        // In the menu (80), results tally (55), exit (60), state 65 and the loading states nothing
        // is paused; every other state freezes and records when the hide began.
        if (state == 80 || state == 55 || state == 60 || state == 65 || state == 420 || state == 421) {
            return;
        }
        paused = true;
        pauseStartTime = System.currentTimeMillis();
        // suspended means the caller has already opened the pause menu.
        if (!suspended) {
            app.showPauseMenu(overlayImage, this);
        }
    }

    /**
     * A size change throws away the current screen and returns to a freshly built menu.
     */
    public void onSizeChanged() {
        width = getWidth();
        height = getHeight();
        centerX = width >> 1;
        centerY = height >> 1;
        // The renderer reads the screen size from these static fields.
        TrackRenderer.screenWidth = width;
        TrackRenderer.screenHeight = height;
        setState(80);
    }

    /**
     * Returns to idle state 0, stops the game loop and frees the track and scooter images;
     * initMenu refreshes the record copies, after which the menu itself is dropped.
     */
    public void resetGame() {
        state = 0;
        running = false;
        if (track != null) {
            track.release();
        }
        track = null;
        if (rider != null) {
            rider.releaseImages();
        }
        rider = null;
        initMenu();
        menu = null;
    }

    /**
     * Restarts the current track with the same track and scooter objects; used after loading and
     * when the retry prompt answers Yes.
     */
    public void resetLevel() {
        if (rider != null) {
            rider.reset();
        }
        if (track != null) {
            track.resetRace();
        }
        levelEndTime = 0L;
        levelStartTime = 0L;
        lastTickTime = 0L;
        totalFrames = 0;
        frameCount = 0;
        // State 421 is the load path that goes straight to the win screen, so it is kept; every
        // other path restarts at the fade-in state 48.
        if (state != 421) {
            state = 48;
        }
        bonusReady = false;
        picnicLove = 0;
        // A fresh array, so no slot carries the counted marker from an earlier race.
        loveMeters = new int[5];
        warningCount = 0;
    }

    /**
     * When a race ends with a non-zero endState, this method saves the results and calls itself to
     * wait in the menu loop again, so each further race adds a nested call.
     */
    public void runRace() {
        paused = false;
        running = true;
        loadingCursor = 0;
        endState = 0;

        // Spin while the menu is up and while the chosen race loads. keyPressed moves the state
        // away from 80 when a race is chosen, or clears running on exit.
        while ((state == 80 || state == 420 || state == 421) && running) {
            try {
                flush();
            } catch (Exception e) {
            }
        }

        // resetLevel forces state 48 unless the state is 421. Saving and restoring keeps whatever
        // state the loading left behind, such as 57 from setState(47).
        int savedState = state;
        resetLevel();
        state = savedState;

        while (running) {
            // Simulation runs while racing (50) and on screens 57 and 65, and only after paint has
            // measured a frame rate.
            if (frameRate != 0 && (state == 50 || state == 57 || state == 65)) {
                // This starts the clock when no countdown has run, as when loading went straight
                // to state 57.
                if (levelStartTime == 0L) {
                    levelStartTime = System.currentTimeMillis();
                }
                // Score grows by a per-frame amount scaled from the measured frame rate. With 256
                // this adds (3072 * 3172) >> 8 = 38064. The frameRate == 0 test is redundant here,
                // because the enclosing if already requires frameRate != 0.
                points += frameRate == 0 ? 3172 : (786432 / frameRate) * 3172 >> 8;
                if (rider != null) {
                    handleKeys();
                }
                // 786432 / frameRate is the per-frame time step passed to the track and rider. It
                // relies on frameRate being non-zero, which the enclosing condition guarantees.
                track.setDeltaTime(786432 / frameRate);
                if (rider != null) {
                    // Opponents advance before the scooter is updated against the same track.
                    track.tickOpponents(rider);
                    rider.setDeltaTime(786432 / frameRate);
                    // A return value of 1 is treated as crossing the finish.
                    if (rider.update(track) == 1) {
                        if (levelEndTime == 0L) {
                            // The first finish freezes the place and the finish time; on later
                            // frames opponentsAhead is forced back to that place, so opponents
                            // finishing afterwards cannot change the result.
                            place = (byte) track.opponentsAhead;
                            levelEndTime = System.currentTimeMillis();
                            finishTime = (int) (levelEndTime - levelStartTime);
                        } else {
                            track.opponentsAhead = place;
                        }
                    }
                }
                if (System.currentTimeMillis() - ScooterGameCanvas.frameTime > 1500L) {
                    ScooterGameCanvas.checkSetting(1, 0, false);
                }
            }

            // Draws the frame; paint also resamples frameRate on every 4th frame.
            flush();
            frameCount++;
            totalFrames++;

            // The fade covers frames 0 to 7; at frame 12 the countdown starts and levelStartTime
            // is reset to time it.
            if (state == 48 && frameCount == 12) {
                setState(49);
                app.soundPlayer.playTrack(9, 1);
                levelStartTime = System.currentTimeMillis();
            } else if (state == 49) {
                // 4500 ms after the countdown starts the race begins and levelStartTime restarts
                // as the race clock. Before that a beep plays once past 2500 ms and once past 3500
                // ms, matching the red and yellow lamps in drawTrafficLight; green lights at 4500
                // ms with the start.
                if (System.currentTimeMillis() - levelStartTime >= 4500L) {
                    app.soundPlayer.playTrack(1, 1);
                    levelStartTime = System.currentTimeMillis();
                    setState(50);
                    ScooterGameCanvas.applySetting(1, 7);
                } else if (System.currentTimeMillis() - levelStartTime > (warningCount * 1000 + 2500)) {
                    app.soundPlayer.playTrack(0, 1);
                    warningCount++;
                    ScooterGameCanvas.applySetting(1, 4);
                }
            } else if (state == 50) {
                // Scooter.gameOver ends the race and opens the results tally, with different
                // feedback and music for first place.
                if (Scooter.gameOver) {
                    setState(55);
                    if (place == 0) {
                        ScooterGameCanvas.applySetting(1, 6);
                    }
                    if (place == 0) {
                        app.soundPlayer.playTrack(4, 1);
                    } else {
                        app.soundPlayer.playTrack(7, 1);
                    }
                }
            } else if (state == 55) {
                try {
                    // Each whole second since the results opened counts one more slot, slot 0 at 0
                    // s up to slot 4 at 4 s. From 5 s the index passes the array end and the
                    // exception is swallowed, so the tally stops. Example: slot 2 holding 3 adds 3
                    // * 100 = 300. Empty slots are left unmarked.
                    int idx = (int) ((System.currentTimeMillis() - timerStart) / 1000L);
                    if (loveMeters[idx] < 300000) {
                        // Slot 0 holds (7 - place) * 1000, always above 500, so it is added as is.
                        // Slots 1 to 4 hold small counts and are multiplied by a per-item weight
                        // instead.
                        if (loveMeters[idx] > 500) {
                            picnicLove += loveMeters[idx];
                            loveMeters[idx] += 500000;
                        } else if (loveMeters[idx] > 0) {
                            picnicLove += loveMeters[idx] * new int[] { 50, 100, 250, 300 }[idx - 1];
                            loveMeters[idx] += 500000;
                        }
                    }
                } catch (Exception e) {
                }
            }

            // (frameCount & 31) == 0 limits this check to one frame in 32.
            if (ScooterGameCanvas.settings[2] != 0 && (frameCount & 31) == 0 && System.currentTimeMillis() - ScooterGameCanvas.frameTime > 2000L) {
                ScooterGameCanvas.checkSetting(0, 100, false);
            }

            // While hidden the loop sleeps in 20 ms steps and keeps asking the app to repaint
            // until showNotify clears paused.
            while (paused) {
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                }
                app.repaintFrame();
            }
        }

        // endState comes from setState(60). The time limit is saved first because setState(80)
        // clears it.
        if (endState != 0) {
            int savedTimeLimit = timeLimit;
            setState(80);
            // A better picnicLove becomes the track record, under a name made from the score
            // itself, and initMenu refreshes the score copies from the menu.
            if (picnicLove > bestScore) {
                String name = "" + picnicLove;
                bestScore = picnicLove;
                menu.recordScores[selectedTrack] = picnicLove;
                menu.recordNames[selectedTrack] = name;
                initMenu();
            }
            // A picnic is unlocked on a first-place finish (place 0), or when a time limit was set
            // and this race beat it.
            if (place == 0 || savedTimeLimit != 0 && finishTime < savedTimeLimit) {
                menu.unlockPicnic(selectedTrack, withOpponents, hardMode);
            }
            // Records are saved after every race that returns to the menu.
            menu.saveRecords();
            runRace();
        }

        // Leaving the game drops the game objects and marks the canvas suspended, so a later
        // hideNotify does not open the pause menu.
        track = null;
        rider = null;
        menu = null;
        suspended = true;
    }

    /**
     * What is drawn depends on state; any exception while drawing is swallowed, so a failed frame
     * is skipped.
     */
    public synchronized void paint(Graphics g) {
        try {
            // State 60 draws nothing and does not refresh the stored Graphics.
            if (state == 60) {
                return;
            }

            // The Graphics and alpha renderer are stored on each paint and pushed into the track,
            // which draws through them.
            graphics = g;
            gfx = RenderContextProvider.getRenderer(g);
            if (track != null) {
                track.graphics = g;
                track.viewport = gfx;
            }
            if (state == 0 || paused) {
                return;
            }

            // These states paint their own full-screen content, so only the others are cleared to
            // black first.
            if (state != 420 && state != 421 && state != 55 && state != 57 && state != 58 && state != 65) {
                graphics.setClip(0, 0, width, height);
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
            }

            switch (state) {
                case 48:
                case 49:
                case 50:
                case 55:
                case 56:
                case 57:
                case 58:
                case 65:
                    // The track is drawn for 48, 49, 50, 57 and 65; 57 and 65 render it without
                    // the scooter and show no HUD.
                    if (state != 55 && state != 56 && state != 58) {
                        if (state != 57 && state != 65) {
                            track.render(rider);
                        } else {
                            track.render(null);
                        }
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        if ((levelStartTime != 0L || state == 48) && state != 57 && state != 65) {
                            // The HUD timer reads 0 before the race, the live time while racing,
                            // and the frozen finish time once levelEndTime is set.
                            int timeMs = (int) (System.currentTimeMillis() - levelStartTime);
                            if (state != 50) {
                                timeMs = 0;
                            } else if (levelEndTime != 0L) {
                                timeMs = (int) (levelEndTime - levelStartTime);
                            }
                            rider.drawHud(graphics, gfx, width, height, timeMs);
                        }
                    } else {
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    }

                    // The frame rate is resampled every 4th frame, hence factor 4. That
                    // value drives the game loop timing through the frameRate field.
                    if ((frameCount & 3) == 0) {
                        framesPerSecond = measureFrameRate(4) >> 8;
                    }

                    // Fade-in from black: alpha starts at 255 and drops by 32 per frame, so frame
                    // 7 is 31 and the fade ends at frame 8.
                    if (state == 48 && frameCount < 8) {
                        gfx.setAlpha(255 - (frameCount << 5) << 24);
                        graphics.fillRect(0, 0, width, height);
                    } else if (state == 55) {
                        graphics.setColor(0xFF9FDFFF);
                        graphics.fillRect(0, 0, width, height);
                        // Rows appear one per second, in step with the tally in runRace, and stop
                        // at four.
                        int idx = (int) ((System.currentTimeMillis() - timerStart) / 1000L);
                        if (idx > 4) {
                            idx = 4;
                        }
                        graphics.setColor(0xFF446677);
                        graphics.fillRect(10, 5, width - 20, height - 10);
                        graphics.setColor(0);
                        graphics.drawRect(10, 5, width - 20, height - 10);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        // The position sprite column is (6 - place), so a first-place finish
                        // shows the rightmost of the 38-pixel-wide frames.
                        TrackRenderer.drawClipped(TrackRenderer.positionDigits, (6 - place) * 38, 0, 38, 27, graphics, 30, 33);
                        ScooterGameCanvas.drawColoredText(graphics, "=  " + getLove(0), 90, 41, Graphics.TOP | Graphics.LEFT, 0xFFFF008F);
                        for (int i = 0; i < idx; i++) {
                            // Each row shows the item's image and its count times the slot weight;
                            // getLove strips the counted marker first. Example: 2 items in the
                            // third row show 2 * 250 = 500.
                            graphics.drawImage(TrackRenderer.blockImages[i][i < 3 ? 1 : 0], 51, 60 + i * 18, Graphics.TOP | Graphics.LEFT);
                            ScooterGameCanvas.drawColoredText(graphics, "=  " + getLove(i + 1) * new int[] { 50, 100, 250, 300 }[i], 90, 58 + i * 18, Graphics.TOP | Graphics.LEFT, 0xFFFF008F);
                        }
                        graphics.setClip(0, 0, 176, 208);
                        ScooterGameCanvas.drawColoredText(graphics, "Picnic love:" + picnicLove, centerX, 148, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFF008F);
                        // Only first place wins the picnic.
                        if (place != 0) {
                            ScooterGameCanvas.drawColoredText(graphics, "Too slow, no picnic!", centerX, 166, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFFFF);
                        } else {
                            ScooterGameCanvas.drawColoredText(graphics, "Congratulations!", centerX, 166, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFFFF);
                        }
                    } else if (state == 56) {
                        graphics.setColor(0xFF9FDFFF);
                        graphics.fillRect(0, 0, width, height);
                        // The box spans three rows of font height minus 3, starting four such rows
                        // above the bottom; the selected item is drawn white with the cursor image
                        // to its left.
                        app.drawText(graphics, "Retry?", centerX, height >> 2, Graphics.TOP | Graphics.HCENTER);
                        graphics.setFont(ScooterGameCanvas.font);
                        graphics.setColor(0xFF446677);
                        String[] items = { "Yes", "No" };
                        int w = PicnicSelectMenu.maxStringWidth(items, ScooterGameCanvas.font) + 30;
                        graphics.fillRect(centerX - (w >> 1), height - ((ScooterGameCanvas.font.getHeight() - 3) * 4), w, (ScooterGameCanvas.font.getHeight() - 3) * 3);
                        graphics.setColor(0xFF000000);
                        graphics.drawRect(centerX - (w >> 1), height - ((ScooterGameCanvas.font.getHeight() - 3) * 4), w, (ScooterGameCanvas.font.getHeight() - 3) * 3);
                        for (int i = 0; i < items.length; i++) {
                            int itemY = height - ((ScooterGameCanvas.font.getHeight() - 3) * 3) - ((ScooterGameCanvas.font.getHeight() - 3) >> 1) + i * (ScooterGameCanvas.font.getHeight() - 3);
                            ScooterGameCanvas.drawColoredText(graphics, items[i], width >> 1, itemY, Graphics.TOP | Graphics.HCENTER, i == selectedButton ? 0xFFFFFFFF : 0xFFFF008F);
                            if (i == selectedButton) {
                                graphics.drawImage(ScooterGameCanvas.cursorImage, (width >> 1) - (ScooterGameCanvas.font.stringWidth(items[i]) >> 1) - 4, itemY, Graphics.TOP | Graphics.RIGHT);
                            }
                        }
                    } else if (state == 58) {
                        ScooterGameCanvas.tileBackground(graphics, TrackRenderer.backgroundImage, width, height);
                        // The credits screen runs on elapsed time alone: the poem scrolls left 1
                        // pixel per 64 ms and the credit row changes every 5000 ms, so from 10 s
                        // to 15 s the third row shows.
                        int elapsed = (int) (System.currentTimeMillis() - timerStart);
                        int x = width - (elapsed >> 6);
                        int creditIdx = (elapsed / 5000) % credits.length;
                        graphics.setClip(0, 0, width, height);
                        graphics.setFont(ScooterGameCanvas.font);
                        for (int lineIdx = 0; lineIdx < credits[creditIdx].length; lineIdx++) {
                            if (lineIdx == 0) {
                                graphics.setColor(0xFFFF008F);
                            } else {
                                graphics.setColor(0);
                            }
                            int y = 25 + lineIdx * (ScooterGameCanvas.font.getHeight() - 3);
                            // Names sit one extra line below the role heading.
                            int extra = lineIdx > 0 ? ScooterGameCanvas.font.getHeight() - 3 : 0;
                            graphics.drawString(credits[creditIdx][lineIdx], width >> 1, y + extra, Graphics.TOP | Graphics.HCENTER);
                        }
                        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                        graphics.setFont(font);
                        // Scrolling text moves left over time and waves vertically along a sine table
                        int charW = 0;
                        // Characters are placed by adding up their widths; drawing stops once the
                        // next one would start past the right edge, and those more than 10 pixels
                        // off the left are skipped.
                        for (int ci = 0; ci < poemChars.length && x + charW <= width; charW += font.charWidth(poemChars[ci]), ci++) {
                            if (x + charW > -10) {
                                // Each character's phase is 8 table steps after the previous one,
                                // and the whole wave moves 1 step per 8 ms; indexes wrap at 360.
                                int waveY = height - (height >> 2) + (MathTables.sineTable[((elapsed >> 3) + (ci << 3)) % 360] >> 13);
                                graphics.setColor(0);
                                graphics.drawString("" + poemChars[ci], x + charW, waveY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }

                    if (state == 49 || state == 50) {
                        // Adding 4500 in the race state joins the countdown and race into one
                        // timeline, since levelStartTime was restarted at the switch; the light
                        // shows until 6000 ms, 1.5 s into the race.
                        int elapsed = (int) (System.currentTimeMillis() - levelStartTime);
                        if (state == 50) {
                            elapsed += 4500;
                        }
                        if (elapsed < 6000) {
                            drawTrafficLight(graphics, elapsed);
                        }
                        // On track 0 a hint box is drawn from 3500 ms on while
                        // Scooter.gearSkipPending is set.
                        if (elapsed > 3500 && Scooter.gearSkipPending && selectedTrack == 0) {
                            graphics.setFont(ScooterGameCanvas.font);
                            int hintW = ScooterGameCanvas.font.stringWidth("Change gear!") + 18;
                            int hintH = ScooterGameCanvas.font.getHeight() * 2;
                            graphics.setColor(0xFFE22576);
                            graphics.fillRect(centerX - (hintW >> 1), centerY - (hintH >> 1), hintW, hintH);
                            graphics.setColor(0xFFFFFFFF);
                            graphics.drawRect(centerX - (hintW >> 1), centerY - (hintH >> 1), hintW, hintH);
                            graphics.drawString("Change gear!", centerX, centerY - (hintH >> 1) + hintH / 3 - 1, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    break;

                case 80:
                    if (menu != null) {
                        menu.paint(graphics);
                    }
                    break;

                case 420:
                case 421:
                    // The title image is loaded once and reused by the loading screen.
                    if (titleImage == null) {
                        titleImage = ScooterGameCanvas.loadImage("l");
                    }
                    ScooterGameCanvas.tileBackground(graphics, titleImage, width, height);
                    graphics.setColor(0xFF99DDFF);
                    graphics.fillRect(0, height - 13, width, 13);
                    graphics.setFont(ScooterGameCanvas.font);
                    graphics.setColor(0);
                    graphics.drawString("Please wait...", centerX, height - 1, Graphics.BOTTOM | Graphics.HCENTER);

                    if (TrackRenderer.mapImage != null) {
                        // The cursor bounces: the position runs up to twice the width and is
                        // folded back past the width. Example with width 176 and loadingCursor 50:
                        // 200 % 352 = 200, folded to 176 - 24 = 152.
                        int scrollX = loadingCursor++ * 4 % (width << 1);
                        if (scrollX > width) {
                            scrollX = width - scrollX % width;
                        }
                        graphics.drawImage(ScooterGameCanvas.cursorImage, scrollX, height - 3, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    String[] hints = { "Race for the hottest", "picnic spot! Win to", "advance. Collect", "fruits and jump from", "logs for extra score." };
                    graphics.setFont(ScooterGameCanvas.font);
                    graphics.setColor(0xFF000000);
                    // Four black copies at diagonal one-pixel offsets with a white copy on top
                    // give outlined text.
                    graphics.drawString(picnicLoveLabel + " " + bestScore, (width >> 1) + 1, 4, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(totalLoveLabel + " " + totalLove, (width >> 1) + 1, 3 + (ScooterGameCanvas.font.getHeight() - 3) + 1, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(picnicLoveLabel + " " + bestScore, (width >> 1) - 1, 4, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(totalLoveLabel + " " + totalLove, (width >> 1) - 1, 3 + (ScooterGameCanvas.font.getHeight() - 3) + 1, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(picnicLoveLabel + " " + bestScore, (width >> 1) - 1, 2, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(totalLoveLabel + " " + totalLove, (width >> 1) - 1, 3 + (ScooterGameCanvas.font.getHeight() - 3) - 1, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(picnicLoveLabel + " " + bestScore, (width >> 1) + 1, 2, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(totalLoveLabel + " " + totalLove, (width >> 1) + 1, 3 + (ScooterGameCanvas.font.getHeight() - 3) - 1, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(0xFFFFFFFF);
                    graphics.drawString(picnicLoveLabel + " " + bestScore, width >> 1, 3, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(totalLoveLabel + " " + totalLove, width >> 1, 3 + (ScooterGameCanvas.font.getHeight() - 3), Graphics.TOP | Graphics.HCENTER);

                    for (int h = 0; h < hints.length; h++) {
                        // Each hint is drawn first in white one pixel down and right, then in pink
                        // in place, giving a drop shadow.
                        for (int shadow = 0; shadow < 2; shadow++) {
                            graphics.setColor((shadow & 1) == 0 ? 0xFFFFFFFF : 0xFFFF008F);
                            graphics.drawString(hints[h], (width >> 1) + (1 - shadow), height - ((ScooterGameCanvas.font.getHeight() - 3) * (hints.length + 2)) + h * (ScooterGameCanvas.font.getHeight() - 3) + (1 - shadow), Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    // Counted entries carry an extra 500000 marker; strip it for display
    private int getLove(int index) {
        // Example: a counted slot holding 500003 returns 3, while an uncounted 3 is returned as
        // is.
        return loveMeters[index] > 300000 ? loveMeters[index] - 500000 : loveMeters[index];
    }

    /**
     * The light slides up from below the screen in the first 500 ms and back down after 5500 ms,
     * resting with its bottom at the screen edge in between. Example with a 100-pixel image: at
     * 250 ms y is height - 50. Lamp i lights once (timeMs - 500) / 1000 exceeds i + 1: red from
     * 2500 ms, yellow from 3500 ms, green from 4500 ms.
     */
    private void drawTrafficLight(Graphics g, int timeMs) {
        int y = 0;
        int elapsed = timeMs;
        if (timeMs < 500 || timeMs > 5500) {
            if (elapsed > 5500) {
                elapsed = 500 - (elapsed - 5500);
            }
            y = height - (elapsed * trafficLight.getHeight()) / 500;
        }
        // Clamps to the resting position, which also covers the middle span where y stays 0.
        if (y < height - trafficLight.getHeight()) {
            y = height - trafficLight.getHeight();
        }
        g.drawImage(trafficLight, 8, y, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 3; i++) {
            if ((timeMs - 500) / 1000 > i + 1) {
                if (i == 0) {
                    g.setColor(0xFFFF0000);
                } else if (i == 1) {
                    g.setColor(0xFFFFFF00);
                } else if (i == 2) {
                    g.setColor(0xFF00FF00);
                }
                g.fillArc(19, y + 15 + i * 23, 13, 13, 0, 360);
            }
        }
    }

    /**
     * Forces a synchronous paint and yields so the key event thread can run; the menu loop in
     * runRace relies on this to see state changes.
     */
    public void flush() {
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    private int measureFrameRate(int factor) {
        long now = System.currentTimeMillis();
        // This is the frame rate in 8.8 fixed point over the time since the last
        // call. Example: factor 4 over 16 ms gives (4000 << 8) / 16 = 64000. If two calls land in
        // the same millisecond, the division is by zero. Because this is called from paint, the
        // catch there absorbs it.
        int result = (1000 * factor << 8) / (int) (now - lastTickTime);
        lastTickTime = System.currentTimeMillis();
        return frameRate = result;
    }

    /**
     * Does the entry work for a state, then stores it. 47 and 48 both load a track with loading
     * state 421 or 420 shown meanwhile; 48 then stays as the fade-in state, while 47 goes on to 57
     * through a nested call and returns.
     */
    private synchronized void setState(int newState) {
        if (newState == 47 || newState == 48) {
            if (newState == 47) {
                state = 421;
            } else {
                state = 420;
            }
            if (trafficLight == null) {
                trafficLight = ScooterGameCanvas.loadImage("minaolenliikennevalo");
            }
            // Paints the loading screen once before the slow construction below blocks the thread.
            flush();
            ScooterGameCanvas.applySetting(1, 10);
            // A menu choice sets difficultyLevel to 2, so the scooter receives 3.
            rider = new Scooter(difficultyLevel + 1);
            track = new TrackRenderer(this, graphics, gfx, selectedTrack, withOpponents);
            resetLevel();
            ScooterGameCanvas.applySetting(1, 0);
            if (state == 421) {
                setState(57);
                return;
            }
            app.soundPlayer.stopTrack();
        } else if (newState == 55) {
            timerStart = System.currentTimeMillis();
            // Slot 0 is the finish bonus: first place (place 0) gives 7000, and each place lower is
            // worth 1000 less.
            loveMeters[0] = (7 - place) * 1000;
        } else if (newState == 56) {
            selectedButton = 0;
        } else if (newState == 57) {
            // The win screen needs no scooter or traffic light, so their images are released
            // before the track's overlays load.
            trafficLight = null;
            rider.releaseImages();
            rider = null;
            track.loadOverlays(difficultyLevel);
            timerStart = System.currentTimeMillis();
            ScooterGameCanvas.applySetting(1, 5);
        } else if (newState == 58) {
            track.release();
            TrackRenderer.backgroundImage = ScooterGameCanvas.loadImage("l");
            timerStart = System.currentTimeMillis();
        } else if (newState == 60) {
            if (track != null) {
                track.release();
            }
            if (rider != null) {
                rider.releaseImages();
            }
            track = null;
            rider = null;
            running = false;
            if (stage == 18) {
                endState = 0;
            } else if (!keyUsed) {
                endState = 1;
            } else {
                endState = 2;
            }
        } else if (newState == 80) {
            // Difficulty 0 builds the menu with 3 and any other value with 5; timeLimit is cleared
            // so an earlier time target does not carry over.
            menu = new PicnicSelectMenu(app, display, difficulty == 0 ? 3 : 5, getWidth(), getHeight(), true);
            timeLimit = 0;
            initMenu();
        }
        state = newState;
    }

    /**
     * In 80 the menu takes every key; keys 21 and 22 open the pause menu in states up to 50; other
     * keys are handled per state.
     */
    public void keyPressed(int keyCode) {
        if (state == 80) {
            if (menu != null) {
                keyUsed = true;
                // handleKey returns -1 to leave the game, 0 to redraw and 1 when a race is chosen.
                switch (menu.handleKey(keyCode)) {
                    case -1:
                        initMenu();
                        menu.unload();
                        menu = null;
                        running = false;
                        app.soundPlayer.stopTrack();
                        break;
                    case 0:
                        flush();
                        break;
                    case 1:
                        // The choice is copied out before the menu is unloaded and nulled.
                        pageIndex = (byte) menu.pageIndex;
                        selectedTrack = (byte) menu.chosenPicnic;
                        difficultyLevel = 2;
                        withOpponents = menu.picnicChosen;
                        hardMode = menu.dirty;
                        // The unlock array holds two entries per picnic. The opponents flag
                        // selects the even entry.
                        locked = !menu.unlockedPicnics[selectedTrack * 2 + (withOpponents ? 0 : 1)];
                        if (!withOpponents) {
                            timeLimit = menu.getTimeLimit();
                        } else {
                            timeLimit = 0;
                        }
                        stage = (byte) menu.countUnlocked(-1);
                        pageUnlocked = (byte) menu.countUnlocked(menu.pageIndex);
                        menu.unload();
                        menu = null;
                        // bestScore comes from the score copies, which are then dropped.
                        bestScore = scores[selectedTrack];
                        scores = null;
                        scoreNames = null;
                        if (!keyUsed && stage == 12) {
                            setState(47);
                        } else {
                            setState(48);
                        }
                        break;
                }
            }
        } else if ((keyCode == 21 || keyCode == 22) && state <= 50) {
            // suspended stops hideNotify from opening a second pause menu, while it still records
            // the pause start.
            suspended = true;
            hideNotify();
            app.showPauseMenu(overlayImage, this);
        } else {
            switch (state) {
                case 50:
                    if (keyCode == KEY_NUM0) {
                        keyCount++;
                    } else if (keyCode == KEY_POUND) {
                        // Pressing 0 five times followed by # jumps straight to a winning finish
                        if (keyCount == 5) {
                            setState(55);
                            place = 0;
                            for (int i = 1; i < 5; i++) {
                                // nextRandom is non-negative, so each count is 0 to 4.
                                loveMeters[i] = nextRandom() % 5;
                            }
                            loveMeters[0] = (7 - place) * 1000;
                        }
                        keyCount = 0;
                        break;
                    }
                    // Any other key is held as lastKey for handleKeys until keyReleased clears it.
                    lastKey = keyCode;
                    break;

                case 55:
                    // The first key press completes the tally at once: every slot still below the
                    // marker is added and marked, and timerStart moves 10 s back so all result
                    // rows show. A later press, with every slot marked, opens the win screen for
                    // first place or the retry prompt otherwise.
                    boolean needsWait = false;
                    for (int i = 0; i < loveMeters.length; i++) {
                        if (loveMeters[i] < 500000) {
                            needsWait = true;
                        }
                    }
                    if (needsWait) {
                        for (int i = 0; i < loveMeters.length; i++) {
                            if (loveMeters[i] < 300000) {
                                if (loveMeters[i] >= 100) {
                                    picnicLove += loveMeters[i];
                                    loveMeters[i] += 500000;
                                } else {
                                    picnicLove += new int[] { 50, 100, 250, 300 }[i - 1] * loveMeters[i];
                                    loveMeters[i] += 500000;
                                }
                            }
                        }
                        timerStart -= 10000L;
                    } else if (place == 0) {
                        setState(57);
                    } else {
                        setState(56);
                    }
                    break;

                case 56:
                    int mapped = getGameAction(keyCode);
                    // 5 or the select key confirms: Yes restarts the same track through
                    // resetLevel, No leaves through state 60.
                    if (keyCode == KEY_NUM5 || app.isSelectKey(keyCode)) {
                        if (selectedButton == 0) {
                            resetLevel();
                        } else {
                            setState(60);
                        }
                    } else if (keyCode == KEY_NUM2 || keyCode == KEY_NUM8 || mapped == DOWN || mapped == UP) {
                        // With two buttons, up and down both flip between 0 and 1.
                        selectedButton = 1 - selectedButton;
                    }
                    break;

                case 57:
                case 65:
                    // The credits show once: only from track 5, with stage + 1 at least 6 and
                    // settings[5] still 0, which is then set to 1 and saved.
                    if (stage + 1 >= 6 && ScooterGameCanvas.settings[5] == 0 && selectedTrack == 5) {
                        ScooterGameCanvas.settings[5] = 1;
                        app.saveSettings();
                        setState(58);
                    } else {
                        ScooterGameCanvas.applySetting(0, 100);
                        setState(60);
                    }
                    break;

                case 58:
                    setState(60);
                    break;
            }
        }
    }

    /**
     * Releasing a gear key lets the next press change gear again; any release ends the held key.
     */
    public void keyReleased(int keyCode) {
        int gameKey = getGameAction(keyCode);
        if (keyCode == KEY_NUM5 || gameKey == FIRE || keyCode == KEY_NUM2 || gameKey == UP || keyCode == KEY_NUM8 || gameKey == DOWN) {
            fireHeld = false;
        }
        lastKey = 0;
    }

    /**
     * Arrow and fire game actions are rewritten to their keypad equivalents so one switch handles
     * both. A lastKey of 0 makes getGameAction throw IllegalArgumentException, which the catch
     * absorbs.
     */
    private void handleKeys() {
        try {
            switch (getGameAction(lastKey)) {
                case UP:
                    lastKey = KEY_NUM2;
                    break;
                case LEFT:
                    lastKey = KEY_NUM4;
                    break;
                case RIGHT:
                    lastKey = KEY_NUM6;
                    break;
                case DOWN:
                    lastKey = KEY_NUM8;
                    break;
                case FIRE:
                    lastKey = KEY_NUM5;
                    break;
            }
        } catch (Exception e) {
        }
        switch (lastKey) {
            case KEY_NUM2:
                // 2 or up shifts only out of low gear, 8 or down only out of high gear, and 5 or
                // fire toggles once per press.
                if (!Scooter.highGear) {
                    rider.toggleGear();
                    fireHeld = true;
                }
                break;
            case KEY_NUM4:
                // 4 or left steers with 1, 6 or right with 2.
                rider.steer(1);
                break;
            case KEY_NUM5:
                if (!fireHeld) {
                    rider.toggleGear();
                }
                fireHeld = true;
                break;
            case KEY_NUM6:
                rider.steer(2);
                break;
            case KEY_NUM8:
                if (Scooter.highGear) {
                    rider.toggleGear();
                    fireHeld = true;
                }
                break;
        }
    }

    /**
     * Creates a menu only if none exists, then copies its six record scores and names; callers
     * that want only the copies null the menu afterwards.
     */
    private void initMenu() {
        if (menu == null) {
            menu = new PicnicSelectMenu(app, display, 3, getWidth(), getHeight(), false);
        }
        scores = new int[6];
        scoreNames = new String[scores.length];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = menu.recordScores[i];
            scoreNames[i] = menu.recordNames[i];
        }
    }

    /**
     * Returns eight rows of name and score: the six tracks, an empty separator, and the total of
     * all six in both columns. Example: scores 100, 0, 50, 0, 0, 0 give a last row of "150",
     * "150".
     */
    public String[][] getHighScores() {
        int total = 0;
        for (int i = 0; i < 6; i++) {
            total += scores[i];
        }
        return new String[][] {
            { scoreNames[0], String.valueOf(scores[0]) },
            { scoreNames[1], String.valueOf(scores[1]) },
            { scoreNames[2], String.valueOf(scores[2]) },
            { scoreNames[3], String.valueOf(scores[3]) },
            { scoreNames[4], String.valueOf(scores[4]) },
            { scoreNames[5], String.valueOf(scores[5]) },
            { "", "" },
            { String.valueOf(total), String.valueOf(total) }
        };
    }

    /**
     * Builds a temporary menu and resets its records; reset then copies the cleared values into
     * scores, and the menu is dropped afterwards.
     */
    public void returnToMenu() {
        if (menu == null) {
            menu = new PicnicSelectMenu(app, display, 1, getWidth(), getHeight(), false);
        }
        menu.resetRecords(true);
        reset();
        menu = null;
    }
}
