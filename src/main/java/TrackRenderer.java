/*
 * Draws a pseudo-3D race track each frame and runs the track-side game rules: opponent driving,
 * collisions, pickups and the crash recovery that follows them. The constructor loads TrackData
 * and the shared static images, then calls initView and resetRace. Each frame the caller runs
 * tickOpponents and updateTrackEvents for logic and render for drawing. render calls buildSegments
 * to project up to ten track steps into per-row screen coordinates in segments, then drawTrack
 * paints those rows from far to near and finishes with drawTransition, drawSprites and drawHud.
 * Logic and drawing share the segments table, the checkpoint bounds, transitionTimer, particles
 * and the flashTimes ring.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackRenderer
{
    /**
     * Track description for trackNumber, read from the "/d.b" resource; release() drops it, so no
     * method that reads trackData may run on this instance afterwards.
     */
    public TrackData trackData;
    private static final int startOffsets[] = { 0, 29, 29, 21, 50, 13, 63, 7, 70, 4 };
    private static final int lanePositions[] = { 0, 27, 27, 16, 43, 9, 52, 5, 0,
            39, 39, 22, 61, 11, 72, 7, 0, 54, 54, 26, 80, 13, 93, 5 };
    public static final int laneOffsets[] = { 0, 24, 24, 16, 40, 12, 52, 8, 60,
            4, 0, 22, 22, 15, 37, 11, 48, 8, 56, 5, 0, 19, 19, 13, 32, 9, 41,
            7, 48, 4, 0, 14, 0, 14 };

    public Graphics graphics;

    public AlphaGraphics viewport;

    /**
     * Only affects opponent speed: accelerateOpponent uses a different high-speed gain when this
     * is 0.
     */
    public int trackNumber;

    /**
     * Reloaded on every construction; drawHud cuts the progress strip (x 0..115) and two
     * 9-pixel-wide markers (x 115 and x 124) from it.
     */
    public static Image mapImage;

    public static Image backgroundImage;

    private ScrollBackground background;

    private Vector sprites;

    private Image tileImage;

    /**
     * One tile strip per scenery set, indexed by trackData.scenery - 1; being static, it is loaded
     * by the first instance and reused by later ones.
     */
    private static Image bgImages[];

    /**
     * Indexed [scenery - 1][frame], where frame comes from levelOfDetail type 1 and so ranges
     * 0..4, matching the five images per set.
     */
    private static Image objectImages[][];

    /**
     * Rows 0..2 hold four frames picked by levelOfDetail type 4; row 3 holds one image at [3][0].
     * drawTransition also uses [i % 3][1] as particle images.
     */
    public static Image blockImages[][];

    private static Image centerPlate;

    private static Image skyImage;

    private static Image hudImage;

    public static Image timerImage;

    public static Image positionDigits;

    /**
     * Three animation frames that drawWater cycles through by wall-clock time.
     */
    private static Image waterImages[];

    private boolean showCar = true;

    private int lastScroll;

    /**
     * Both must hold the display size before a renderer is built: initView sizes fogBuffer from
     * them, and all projection centres on half of each.
     */
    public static int screenWidth = -1;

    public static int screenHeight = -1;

    private RaceCanvas engine;

    /**
     * Beyond the first three columns, [4] and [6] flag the left and right checkpoint edge lines,
     * [5] and [7] hold y values, [8] to [11] hold x pairs for fences, gates or the banner, [12] a
     * top y, [13] and [14] left and right object codes, [15] raw colorBits, [16] packed verge
     * color indices, [17] elevation, [18] side-pit kind and [19] pit top y.
     */
    private int segments[][]; // [0] - x1, [1] - y, [2] - x2

    /**
     * Per row, the object list TrackData returns for that level; buildSegments writes screen x and
     * y into [2] and [3] of each entry.
     */
    private Vector segmentObjects[];

    /**
     * Thirteen colors rebuilt for every row in drawTrack, so a single index gives a color that
     * shifts with depth.
     */
    private int gradientColors[];

    /**
     * Set by buildSegments when any visible row has a nonzero checkpoint flag; drawTrack then
     * masks everything outside the opening in black.
     */
    private boolean hasCheckpoint;

    private boolean raceOver;

    /**
     * Nearest row where a flagged run begins, meaning the level before it is unflagged; stays -1
     * when the run started before the nearest row.
     */
    private int checkpointIndex;

    private int checkpointLeft;

    private int checkpointRight;

    private int checkpointTop;

    private int checkpointBottom;

    /**
     * Rows holding the largest left edge and the smallest right edge among flagged rows, i.e.
     * where the opening is narrowest; -1 when no row is flagged.
     */
    private int maxLeftIndex;

    private int minRightIndex;

    /**
     * Screen y above which the checkpoint opening is blacked out; taken from the last flagged row
     * of a run, or from the farthest row when no run ends in view.
     */
    private int horizonY;

    private int maxLeft;

    private int minRight;

    /**
     * First row whose curve value marks the banner row; -1 when none is visible.
     */
    private int specialIndex = -1;

    private int maxRoadLeftStep;

    private int minRoadRightStep;

    /**
     * stepOffset of the row that set roadTop; updateOpponents compares it against the gap to an
     * opponent before treating contact as a collision.
     */
    private int highestStep;

    private int maxRoadLeft;

    private int minRoadRight;

    /**
     * Smallest baseY over all rows, i.e. the highest road point on screen; the background is drawn
     * down to it and the tile strip and water hang from it.
     */
    private int roadTop;

    // 1 - left edge marked 64
    // 2 - right edge marked 64
    // 3 - both edges marked 64
    private int openEdges;
    /**
     * Horizontal scroll built up from road curvature and speed on the nearest row; background,
     * tiles and water offsets all add it in.
     */
    private int scrollBase;
    /**
     * Counts down by deltaTime while the scooter recovers from a crash; 0 means no transition, and
     * startTransition sets it to 0x2400.
     */
    private int transitionTimer = 0;
    private int trailOffset = 0;
    /**
     * Eight crash particles, each [0] x and [1] y in 8.8 fixed point, [2] remaining life, [3] x
     * velocity and [4] y velocity, both shifted left by 8.
     */
    private int particles[][];
    private short fogBuffer[];
    /**
     * x the scooter eases back to during a transition, and the x it had when the crash started.
     */
    private int transitionTargetPos;
    private int transitionStartPos;

    private boolean hasOpponents;

    private static Image carImages[];

    private static Image esBlockImage;

    /**
     * [1] is 16.16 fixed point: the integer part is a level index, and the fraction times 40,
     * shifted right by 16, is the distance into that level in the same units as scooter.distance
     * >> 8.
     */
    private int opponentData[][]; // [0] - x position
    // [1] - position along the track
    // [2] - render x
    // [3] - render y
    // [4] - speed
    // [5] - target x (for lane switching)
    // [6] - steering speed, negative skips the driving logic
    // [7] - random maneuver value
    // [8] - id
    private long opponentHitTime[];
    /**
     * Per row, the opponents standing on that row's level in ascending order of [1]; null when
     * none. Rebuilt every buildSegments call.
     */
    private Vector opponentSprites[];
    /**
     * Frame time factor; most updates multiply a rate by it and shift right by 8.
     */
    private int deltaTime;
    /**
     * Accumulated curve of the nearest row, published for other classes.
     */
    public int scrollOffset;
    /**
     * How many opponents are more than 35 track units (6400 + 2560 in distance units) ahead of the
     * scooter; starts at 6 and picks the position digit in drawHud.
     */
    public int opponentsAhead;
    /**
     * Ring of flash start times in milliseconds, written at flashIndex modulo 10; drawTransition
     * animates each entry for 2.2 seconds after its time.
     */
    private long flashTimes[];
    private int flashIndex;
    private int pickupKind;
    private long pickupTime;

    /**
     * Loads the map image and track data, builds the view, loads any static image set that is
     * still null, and resets race state. settings[3] must not exceed 10, because segments,
     * segmentObjects and opponentSprites all have ten rows.
     */
    public TrackRenderer(
            RaceCanvas engine,
            Graphics graphics,
            AlphaGraphics viewport,
            int trackNumber,
            boolean opponents)
    {
        flashTimes = new long[10];
        flashIndex = 0;
        this.engine = engine;
        mapImage = ScooterGameCanvas.loadImage("tutka");
        engine.flush();
        engine.flush();
        this.trackNumber = trackNumber;
        trackData = new TrackData(getClass().getResourceAsStream("/d.b"), trackNumber);
        segments = new int[10][20];
        segmentObjects = new Vector[10];
        gradientColors = new int[13];
        engine.flush();
        initView(graphics, viewport, trackData.initialPos);
        engine.flush();
        // Static sets are loaded only when null, so instances share them; release() nulls
        // objectImages and waterImages, which makes the next construction reload those two.
        if(bgImages == null)
        {
            bgImages = new Image[3];
            for(int i = 0; i < bgImages.length; i++)
                bgImages[i] = ScooterGameCanvas.loadImage("bg" + (i + 1));

            skyImage = ScooterGameCanvas.loadImage("z");
        }
        // trackData.scenery selects one of three tile sets and must be 1 to 3.
        tileImage = bgImages[trackData.scenery - 1];
        if(objectImages == null)
        {
            objectImages = new Image[3][5];
            for(int i = 0; i < objectImages.length; i++)
            {
                for(int j = 0; j < objectImages[i].length; j++)
                {
                    objectImages[i][j] = ScooterGameCanvas.loadImage("o" + (i + 1)
                                                                     + j);
                    engine.flush();
                }
            }

            blockImages = new Image[4][4];
            // Stops one row short because row 3 holds only the single "b4" image set below.
            for(int i = 0; i < blockImages.length - 1; i++)
            {
                for(int j = 0; j < blockImages[i].length; j++)
                {
                    blockImages[i][j] = ScooterGameCanvas.loadImage("bb" + (i + 1)
                                                                    + j);
                    engine.flush();
                }
            }

            blockImages[3][0] = ScooterGameCanvas.loadImage("b4");
        }
        if(waterImages == null)
        {
            waterImages = new Image[3];
            waterImages[0] = ScooterGameCanvas.loadImage("water_1");
            waterImages[1] = ScooterGameCanvas.loadImage("water_2");
            waterImages[2] = ScooterGameCanvas.loadImage("water_3");
        }
        hasOpponents = opponents;
        if(carImages == null)
        {
            carImages = new Image[8];
            for(int i = 0; i < carImages.length; i++)
            {
                carImages[i] = ScooterGameCanvas.loadImage("e" + (i + 1));
                engine.flush();
            }

        }
        if(esBlockImage == null)
            esBlockImage = ScooterGameCanvas.loadImage("es");
        engine.flush();
        hudImage = ScooterGameCanvas.loadImage("hud");
        engine.flush();
        // Cleared here and filled only by loadOverlays, so loadOverlays must run before any
        // render(null), which draws timerImage and centerPlate.
        timerImage = null;
        positionDigits = ScooterGameCanvas.loadImage("posnum");
        // Must come after trackData is assigned, since resetRace calls trackData.reset().
        resetRace();
    }

    /**
     * Stores the drawing targets and creates a ScrollBackground starting at the given offset. Also
     * allocates a half-screen short buffer filled with a constant, which is why screenWidth and
     * screenHeight must be set first.
     */
    public void initView(Graphics graphics, AlphaGraphics viewport,
            int backgroundOffset)
    {
        this.graphics = graphics;
        this.viewport = viewport;
        background = new ScrollBackground(backgroundOffset);
        fogBuffer = new short[screenWidth * (screenHeight >> 1)];
        for(int i = 0; i < fogBuffer.length; i++)
            fogBuffer[i] = 28672;
    }

    /**
     * Loads the two images that render(null) draws in idle mode; the level argument does not
     * change which images load.
     */
    public void loadOverlays(int level)
    {
        centerPlate = ScooterGameCanvas.loadImage("es");
        timerImage = ScooterGameCanvas.loadImage("ej");
    }

    /**
     * Set before each frame's logic and drawing; a value of 0 freezes every timer and motion that
     * scales by it.
     */
    public void setDeltaTime(int delta)
    {
        deltaTime = delta;
    }

    /**
     * Clears pickup sprites and transition state, places the six opponents on the grid and rewinds
     * trackData; it runs at construction and can run again to restart the race.
     */
    public void resetRace()
    {
        sprites = new Vector();
        if(hasOpponents)
        {
            opponentData = new int[6][9];
            for(int i = 0; i < 6; i++)
                opponentData[i][8] = i;

            opponentHitTime = new long[6];
            opponentSprites = new Vector[10];
            for(int i = 0; i < 6; i++)
            {
                // Even-indexed opponents start at -0x600 and odd-indexed ones at +0x600, giving
                // two columns.
                opponentData[i][0] = (i & 1) != 0 ? 0x600 : -0x600;
                // Staggers starting positions: for i = 0 the value is (20 << 16) / 40, half a
                // level; for i = 5 it is 45/40 of a level, so level 1 plus an eighth.
                opponentData[i][1] = ((20 + i * 5) << 16) / 40;
                // Gives 8..23, lower than the 32..95 respawnOpponent picks, so the first lane
                // change is slow; the lane target [5] starts at 0.
                opponentData[i][6] = (32 + (RaceCanvas.nextRandom() & 0x3f)) >> 2;
            }

        }
        transitionTimer = 0;
        scrollOffset = 0;
        opponentsAhead = 6;
        scrollBase = 0;
        trackData.reset();
        particles = new int[8][5];
    }

    /**
     * Drops images and track arrays to free memory. Static images shared with other instances are
     * nulled too, and this instance can't render or update afterwards because trackData and
     * segments become null.
     */
    public void release()
    {
        if(background != null)
            background.release();
        background = null;
        fogBuffer = null;
        tileImage = null;
        skyImage = null;
        centerPlate = null;
        objectImages = null;
        if(trackData != null)
            trackData.segmentTable = null;
        trackData = null;
        segments = null;
        timerImage = null;
        if(waterImages != null)
            waterImages[2] = waterImages[1] = waterImages[0] = null;
        waterImages = null;
    }

    /**
     * Opponent logic runs only when the renderer was created with opponents.
     */
    public void tickOpponents(Scooter scooter)
    {
        if(hasOpponents)
            updateOpponents(scooter);
    }

    /**
     * Draws one frame. With a scooter it projects the track and draws it with all sprites and the
     * HUD; with null it runs an idle screen showing background, tiles, water, the sliding timer
     * image, the centre plate and flashes.
     */
    public void render(Scooter scooter)
    {
        int scooterX;
        if(scooter != null)
        {
            scooterX = scooter.x;
            buildSegments(scooterX, scooter.distance, scooter.speed);
        } else
        {
            scooterX = 0;
            roadTop = screenHeight >> 1;
            openEdges = 1;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // raceOver, set by buildSegments, suppresses background, tiles and water on frames where
        // the scooter is inside a checkpoint run whose narrowest point is the farthest row.
        if(!raceOver)
            if(scooter == null)
                background.draw(graphics, 0, 0, screenWidth, roadTop, 0);
            else
                background.draw(graphics, 0, 0, screenWidth, roadTop, -(scooterX
                                                                         - scrollBase >> 10));
        if(!raceOver)
        {
            // The tile strip scrolls with scrollBase and a quarter of the scooter x, wrapped to one
            // tile width. Second and third copies cover gaps on either side.
            int scroll = ((scooterX >> 2) + scrollBase >> 7) % tileImage.getWidth();
            // Java's % keeps the sign, so scroll lies in (-w, w) for tile width w. Example w =
            // 176, scroll 40: leftX = 216 - 352 = -136, so copies sit at -136 and 40; scroll -30
            // gives leftX 146, so copies sit at -30 and 146.
            int leftX = scroll + tileImage.getWidth();
            if(scroll > 0)
                leftX -= tileImage.getWidth() << 1;
            graphics.drawImage(tileImage, scroll, roadTop, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(tileImage, leftX, roadTop, Graphics.BOTTOM | Graphics.LEFT);
            if(scroll > 0 && scroll + tileImage.getWidth() < screenWidth)
                graphics.drawImage(tileImage, scroll + tileImage.getWidth(), roadTop, Graphics.BOTTOM | Graphics.LEFT);
            else
            if(leftX + tileImage.getWidth() < screenWidth)
                graphics.drawImage(tileImage, leftX + tileImage.getWidth(), roadTop, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Drawn only when a row has an open edge marked 64, or in idle mode.
        if(openEdges != 0 && !raceOver)
        {
            if(scooter == null)
                showCar = false;
            else
                showCar = true;
            // The water scroll follows the scooter x only on frames where an open edge is in
            // view.
            lastScroll = scooterX;
            drawWater(0, roadTop, screenWidth, tileImage.getHeight());
            trailOffset += 16 * deltaTime;
        }
        if(scooter != null)
            drawTrack(scooter);
        else
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The timer image starts 10 pixels past the right edge and moves left one pixel per
            // 128 ms since RaceCanvas.timerStart.
            graphics.drawImage(
                    timerImage,
                    screenWidth + 10
                            - (int)((System.currentTimeMillis() - RaceCanvas.timerStart) >> 7),
                    89,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(
                    centerPlate,
                    screenWidth >> 1,
                    screenHeight,
                    Graphics.BOTTOM | Graphics.HCENTER);
            // Starts a new flash every sixteenth frame in idle mode.
            if((RaceCanvas.totalFrames & 0xf) == 0)
                flashTimes[flashIndex++ % flashTimes.length] = System.currentTimeMillis();
            // With null, drawTransition skips scooter and particles and only draws the flash
            // animations.
            drawTransition(null);
        }
    }

    /**
     * Projects settings[3] track steps, 40 units apart, into screen rows and fills segments,
     * segmentObjects and opponentSprites. It also sets the checkpoint bounds, road extremes,
     * openEdges, specialIndex and raceOver. It must run before drawTrack on the same frame,
     * because drawTrack reads only these results.
     */
    private void buildSegments(int scooterX, int offset, int speed)
    {
        hasCheckpoint = false;
        raceOver = false;
        horizonY = -1;
        minRightIndex = -1;
        maxLeftIndex = -1;
        checkpointIndex = -1;
        maxLeft = 0;
        minRight = screenWidth;
        specialIndex = -1;
        openEdges = 0;
        int totalCurve = 0;
        int totalJump = 0;
        int depth = 0;
        // How far the scooter sits into its current step, negated. Example: distance 110080 gives
        // 430 track units, level 10 and stepOffset -30, so rows lie at -30, 10, 50 and so on.
        int stepOffset = -((offset >> 8) % 40);
        maxRoadLeft = 0;
        minRoadRight = screenWidth;
        roadTop = screenHeight;
        for(int i = 0; i < ScooterGameCanvas.settings[3]; i++)
        {
            // Rows at or behind the camera get depth 1, so no division below sees zero. depth
            // never exceeds 360 with ten rows, which keeps 4000 / depth nonzero.
            depth = stepOffset <= 0 ? 1 : stepOffset;
            boolean firstStep = false;
            if(i == 0)
                firstStep = true;
            int color = 0;
            // The level this row shows; i = 0 is the scooter's own level, and firstStep is passed
            // as true only for that row.
            int levelIndex = (offset >> 8) / 40 + i;
            int elevation = trackData.elevation.value(levelIndex, firstStep);
            // Half-width of the road in x units: 0xc00 by default, 0x800 for elevation 1 and 0x500
            // for elevation 5. The same choice appears in updateOpponents and updateTrackEvents.
            int spread = 0xc00;
            if(elevation == 1)
                spread = 0x800;
            else
            if(elevation == 5)
                spread = 0x500;
            segments[i][17] = elevation;
            // Perspective divide: x offsets shrink with depth. Example: scooterX 0, spread 3072,
            // depth 10 gives edges at -307 and 307 around mid-screen.
            int newLeft = (scooterX - spread) / depth;
            int newRight = (scooterX + spread) / depth;
            // Vertical offset below the screen middle, 1280 / depth; at depth 10 it is 128 pixels,
            // and it nears 0 toward the horizon.
            int newY = 0x500 / depth;
            if(newLeft == 0)
                newLeft = 1;
            if(newRight == 0)
                newRight = 1;
            // Curve and slope are stored around 256, so 256 means straight and flat. Raw values 0
            // and 1 come out as -256 and -255 and mark the banner row instead of a bend; its bend
            // and slope are forced to 0.
            int curve = trackData.curve.value(levelIndex, firstStep) - 256;
            int jump = trackData.slope.value(levelIndex, firstStep) - 256;
            if(curve == -256 || curve == -255)
            {
                curve = 0;
                jump = 0;
                if(specialIndex == -1 || specialIndex > i)
                    specialIndex = i;
            }
            // Bends and slopes add up row by row, so each farther row shifts by everything nearer
            // to it.
            totalCurve += curve;
            totalJump += jump;
            if(i == 0)
            {
                // Only the nearest row scrolls the background, against the bend and faster with
                // speed. Example: totalCurve 20, speed 80 gives 20 * 11 >> 7 = 1 per frame.
                scrollBase -= (totalCurve * ((speed >> 3) + 1)) >> 7;
                scrollOffset = totalCurve;
            }
            // Dividing by newY (1280 / depth) multiplies the accumulated curve by about depth /
            // 1280, so far rows slide further sideways than near ones.
            int slideLeft = totalCurve / newY;
            int slideRight = totalCurve / newY;
            int jumpY = totalJump / (4000 / depth);
            int leftEdge = newLeft + ((screenWidth >> 1) + slideLeft);
            int rightEdge = newRight + ((screenWidth >> 1) + slideRight);
            int baseY = newY + ((screenHeight >> 1) + jumpY);
            // maxRoadLeft, minRoadRight and roadTop track the screen extremes of the road over all
            // rows. roadTop is also the top edge of the tile strip.
            if(leftEdge > maxRoadLeft)
            {
                maxRoadLeft = leftEdge;
                maxRoadLeftStep = stepOffset;
            }
            if(rightEdge < minRoadRight)
            {
                minRoadRight = rightEdge;
                minRoadRightStep = stepOffset;
            }
            if(baseY < roadTop)
            {
                roadTop = baseY;
                highestStep = stepOffset;
            }
            segments[i][0] = leftEdge;
            segments[i][2] = rightEdge;
            segments[i][1] = baseY;
            // Each object is placed at its own depth inside the step (s[1] % 40) rather than at
            // the row's depth, so objects between rows land at their own distance.
            segmentObjects[i] = trackData.objectsAt(levelIndex, firstStep);
            for(int j = 0; j < segmentObjects[i].size(); j++)
            {
                int s[] = (int[])segmentObjects[i].elementAt(j);
                int objectDepth = stepOffset + s[1] % 40;
                objectDepth = objectDepth <= 0 ? 1 : objectDepth;
                int objectX = (scooterX + s[0]) / objectDepth;
                int objectScale = 0x500 / objectDepth;
                if(objectScale <= 0)
                    objectScale = 1;
                int screenX = objectX + (totalCurve / objectScale + (screenWidth >> 1));
                int screenY = objectScale + (totalJump / (4000 / objectDepth) + (screenHeight >> 1));
                s[2] = screenX;
                s[3] = screenY;
            }
            // An opponent joins this row when the integer part of its position equals the row's
            // level; its depth inside the step comes from the 16.16 fraction.
            if(hasOpponents)
            {
                opponentSprites[i] = null;
                for(int k = 0; k < 6; k++)
                    if(opponentData[k][1] >> 16 != levelIndex)
                        continue;
                    else
                    {
                        boolean needsSort = false;
                        if(opponentSprites[i] == null)
                            opponentSprites[i] = new Vector();
                        else
                            needsSort = true;
                        // Fraction times 40 over 65536 converts to 0..39 units into the step.
                        // Example: fraction 0x8000 is 20 units.
                        int opponentDepth = stepOffset + (((opponentData[k][1] & 0xffff) * 40) >> 16);
                        opponentDepth = opponentDepth <= 0 ? 1 : opponentDepth;
                        int opponentX = (scooterX + opponentData[k][0]) / opponentDepth;
                        int opponentScale = 0x500 / opponentDepth;
                        if(opponentScale <= 0)
                            opponentScale = 1;
                        int screenX = opponentX + (totalCurve / opponentScale + (screenWidth >> 1));
                        int screenY = opponentScale + (totalJump / (4000 / opponentDepth) + (screenHeight >> 1));
                        opponentData[k][2] = screenX;
                        opponentData[k][3] = screenY;
                        opponentSprites[i].addElement(opponentData[k]);
                        // Bubble sort by position so drawTrack, which walks each list backwards,
                        // paints farther opponents first. The swap puts a copy of the later entry
                        // in the list, which is only read for drawing this frame.
                        if(needsSort)
                        {
                            for(int x = 1; x < opponentSprites[i].size(); x++)
                            {
                                for(int y = 0; y < opponentSprites[i].size() - x; y++)
                                    if(((int[])opponentSprites[i].elementAt(y + 1))[1] < ((int[])opponentSprites[i].elementAt(y))[1])
                                    {
                                        int swap[] = new int[9];
                                        System.arraycopy(
                                                opponentSprites[i].elementAt(y + 1),
                                                0,
                                                swap,
                                                0,
                                                9);
                                        opponentSprites[i].setElementAt(
                                                opponentSprites[i].elementAt(y),
                                                y + 1);
                                        opponentSprites[i].setElementAt(swap, y);
                                    }
                            }

                        }
                    }
            }
            segments[i][6] = 0;
            segments[i][4] = 0;
            // Bits 16..19 of spriteFlags choose roadside furniture: 1 to 3 are fence posts on the
            // left, right or both sides (code 2), and 4 to 6 give code 7 on even levels.
            int objectProperties = (trackData.spriteFlags.value(levelIndex, firstStep) & 0xf0000) >> 16;
            if(objectProperties != 0)
            {
                if(objectProperties <= 3)
                {
                    if(objectProperties != 2)
                    {
                        // Posts stand 4272 x units either side of the centre and are 384 wide;
                        // updateTrackEvents tests collisions at the same 4272 offset.
                        segments[i][8] = slideLeft + (scooterX - 4272 - 192) / depth + (screenWidth >> 1);
                        segments[i][9] = slideRight + (scooterX - 4272 + 192) / depth + (screenWidth >> 1);
                    }
                    if(objectProperties != 1)
                    {
                        segments[i][10] = slideLeft + (scooterX + 4272 - 192) / depth + (screenWidth >> 1);
                        segments[i][11] = slideRight + (scooterX + 4272 + 192) / depth + (screenWidth >> 1);
                    }
                    segments[i][12] = (screenHeight >> 1) + (-1280 / depth + jumpY);
                    if(objectProperties == 3)
                    {
                        segments[i][14] = segments[i][13] = 2;
                    } else
                    if(objectProperties == 1)
                    {
                        segments[i][13] = 2;
                        segments[i][14] = 0;
                    } else
                    if(objectProperties == 2)
                    {
                        segments[i][14] = 2;
                        segments[i][13] = 0;
                    }
                } else
                if(objectProperties <= 6)
                {
                    // Rows with depth below 10, the nearest ones, get no furniture for properties
                    // 4 to 6.
                    if(depth < 10)
                    {
                        segments[i][14] = segments[i][13] = 0;
                    } else
                    {
                        int offsetDepth = depth + 2;
                        offsetDepth = offsetDepth == 0 ? 1 : offsetDepth;
                        segments[i][8] = (screenHeight >> 1) + (-768 / offsetDepth + totalJump / (4000 / offsetDepth));
                        offsetDepth = depth - 2;
                        offsetDepth = offsetDepth == 0 ? 1 : offsetDepth;
                        segments[i][9] = (screenHeight >> 1) + (-768 / offsetDepth + totalJump / (4000 / offsetDepth));
                        segments[i][12] = (screenHeight >> 1) + (-1024 / depth + totalJump / (4000 / depth));
                        if(objectProperties - 3 == 3)
                        {
                            if((levelIndex & 1) == 0)
                                segments[i][14] = segments[i][13] = 7;
                            else
                                segments[i][14] = segments[i][13] = 0;
                        } else
                        if(objectProperties - 3 == 1)
                        {
                            if((levelIndex & 1) == 0)
                                segments[i][13] = 7;
                            else
                                segments[i][13] = 0;
                            segments[i][14] = 0;
                        } else
                        if(objectProperties - 3 == 2)
                        {
                            if((levelIndex & 1) == 0)
                                segments[i][14] = 7;
                            else
                                segments[i][14] = 0;
                            segments[i][13] = 0;
                        }
                    }
                }
            } else
            {
                segments[i][14] = segments[i][13] = 0;
            }
            // A nonzero objectType marks a side pit: 1 left, 2 right. [19] is its top y, taken two
            // units deeper than the row.
            int side = trackData.objectType.value(levelIndex, firstStep);
            if(side != 0)
                segments[i][19] = (screenHeight >> 1)
                        + (512 / (depth + 2) + totalJump / (4000 / (depth + 2)));
            segments[i][18] = side;
            // Checkpoint flags: any nonzero value opens the masked gate view, and values 2, 3 and
            // 4 also add marker geometry in columns 8, 9 and 12.
            int flags = trackData.checkpointFlag.value(levelIndex, firstStep);
            if(flags != 0)
            {
                hasCheckpoint = true;
                // The first flagged row after an unflagged level fixes the opening rectangle. Its
                // top and bottom are clamped at 0 so the fills in drawTrack never start above the
                // screen.
                if(trackData.checkpointFlag.value(levelIndex - 1, false) == 0)
                {
                    checkpointIndex = i;
                    checkpointLeft = leftEdge;
                    checkpointRight = rightEdge;
                    checkpointTop = (screenHeight >> 1) + (-640 / depth + jumpY);
                    checkpointBottom = (screenHeight >> 1) + (-1664 / depth + jumpY);
                    if(checkpointTop < 0)
                        checkpointTop = 0;
                    if(checkpointBottom < 0)
                        checkpointBottom = 0;
                }
                if(flags == 2)
                {
                    segments[i][13] = 4;
                    segments[i][8] = slideLeft + (scooterX / depth) + (screenWidth >> 1);
                } else
                if(flags == 3)
                {
                    segments[i][13] = 5;
                    segments[i][8] = slideLeft + ((scooterX - 1280) / depth) + (screenWidth >> 1);
                    segments[i][9] = slideRight + ((scooterX + 1280) / depth) + (screenWidth >> 1);
                } else
                if(flags == 4)
                {
                    segments[i][13] = 6;
                    segments[i][12] = 320 / depth + (screenHeight >> 1) + jumpY;
                }
                // Keeps the narrowest opening among flagged rows; drawTrack blacks out everything
                // outside maxLeft and minRight.
                if(leftEdge > maxLeft)
                {
                    maxLeft = leftEdge;
                    maxLeftIndex = i;
                }
                if(rightEdge < minRight)
                {
                    minRight = rightEdge;
                    minRightIndex = i;
                }
                // The last flagged row before an unflagged level sets the horizon line above the
                // opening.
                if(trackData.checkpointFlag.value(levelIndex + 1, false) == 0)
                {
                    if(maxLeftIndex > i)
                    {
                        maxLeft = leftEdge;
                        maxLeftIndex = i;
                    }
                    if(minRightIndex > i)
                    {
                        minRight = rightEdge;
                        minRightIndex = i;
                    }
                    horizonY = (screenHeight >> 1) + (-640 / depth + jumpY);
                }
                // Every flagged row gets edge-line code 3 and the y at -640 / depth, which
                // drawTrack joins with lines between consecutive rows.
                segments[i][4] = 3;
                segments[i][6] = 3;
                segments[i][5] = (screenHeight >> 1) + (-640 / depth + jumpY);
                segments[i][7] = (screenHeight >> 1) + (-640 / depth + jumpY);
            }
            // High byte covers the left side and low byte the right. A byte of 64 opens that edge
            // to water; otherwise its low nibble becomes a gradientColors index packed into bits
            // 12..15 or 8..11. That nibble must stay below 13, the palette size.
            int colorBits = trackData.colorBits.value(levelIndex, firstStep);
            int leftBits = (colorBits & 0xff00) >> 8;
            int rightBits = colorBits & 0xff;
            // A byte value of 64 on either side means an open edge with water and no verge. It is
            // recorded in openEdges once per side, so the value stays 1, 2 or 3.
            if(leftBits == 64)
                {if(openEdges != 1 && openEdges != 3)
                    openEdges++;}
            else
                color |= (leftBits & 0xf) << 12;
            if(rightBits == 64)
                {if(openEdges != 2 && openEdges != 3)
                    openEdges += 2;}
            else
                color |= (rightBits & 0xf) << 8;
            segments[i][15] = colorBits;
            // Banner geometry: posts 3328 x units either side of the centre, banner between y at
            // -1792 / depth and -1024 / depth.
            if(specialIndex == i)
            {
                segments[i][8] = slideLeft + (scooterX - 3328) / depth + (screenWidth >> 1);
                segments[i][9] = slideRight + (scooterX + 3328) / depth + (screenWidth >> 1);
                segments[i][5] = (screenHeight >> 1) + (-1024 / depth + jumpY);
                segments[i][7] = (screenHeight >> 1) + (-1792 / depth + jumpY);
            }
            segments[i][16] = color;
            stepOffset += 40;
        }

        // Without a checkpoint run ending in view, the horizon comes from the farthest row's
        // depth.
        if(horizonY == -1)
            horizonY = (screenHeight >> 1) + ((-640) / depth);
        // If the run began before the nearest row and its narrowest point is the farthest row, the
        // frame counts as raceOver and render skips the scenery behind the road.
        if(hasCheckpoint && checkpointIndex == -1)
            if(maxLeftIndex == ScooterGameCanvas.settings[3] - 1 || minRightIndex == ScooterGameCanvas.settings[3] - 1)
                raceOver = true;
    }

    /**
     * Paints rows back to front: each pass fills the band between row i + 1 (previous, farther,
     * higher) and row i (current), so nearer bands cover farther ones. It then draws scooter,
     * pickups and HUD. It reads only what buildSegments stored for this frame.
     */
    private void drawTrack(Scooter scooter)
    {
        int distance = scooter.distance;
        // The farthest row only seeds the previous values; the loop starts one row nearer, so rows
        // - 1 bands are drawn.
        int index = ScooterGameCanvas.settings[3] - 1;
        int previousLeft = segments[index][0];
        int previousRight = segments[index][2];
        int previousBase = segments[index][1];
        int laneLeftY = 0;
        if(segments[index][4] != 0 || segments[index][6] != 0)
            laneLeftY = segments[index][5];
        int laneLeft1X = 0;
        int laneLeft2X = 0;
        int laneRight1X = 0;
        int laneRight2X = 0;
        int laneY = 0;
        if(segments[index][13] != 0 || segments[index][14] != 0)
        {
            laneY = segments[index][12];
            laneLeft1X = segments[index][8];
            laneLeft2X = segments[index][9];
            laneRight1X = segments[index][10];
            laneRight2X = segments[index][11];
        }
        boolean skipBackground = false;
        for(int i = ScooterGameCanvas.settings[3] - 2; i >= 0; i--)
        {
            int levelIndex = (distance >> 8) / 40 + i;
            // Channels move with i for a depth fade. With at most ten rows i is at most 8, so
            // rawDepth is at most 104, fadeDepth at most 80, and every channel stays within
            // 0..255. Example: index 1 red at i = 8 is 255 - 104 = 151.
            int fadeDepth = i * 10;
            int rawDepth = i * 13;
            gradientColors[0] = 0xff000000 | (159 + (rawDepth >> 1)) << 16 | (111 + fadeDepth) << 8 | rawDepth;
            gradientColors[1] = 0xff000000 | (255 - rawDepth) << 16;
            gradientColors[2] = 0xff000000 | (79 + fadeDepth) << 16 | (79 + rawDepth) << 8;
            gradientColors[3] = 0xff000000 | (255 - fadeDepth) << 16 | (255 - fadeDepth) << 8 | (255 - rawDepth);
            gradientColors[4] = 0xff000000 | (143 + fadeDepth) << 16 | (95 + fadeDepth) << 8;
            gradientColors[5] = 0xff000000 | (255 - fadeDepth) << 16 | (255 - fadeDepth) << 8 | (fadeDepth >> 1);
            gradientColors[6] = 0xff000000 | (159 - (fadeDepth >> 1)) << 16 | (175 - rawDepth) << 8 | (175 - rawDepth);
            gradientColors[7] = 0xff000000 | (143 - fadeDepth) << 16 | (143 - fadeDepth) << 8 | (143 - fadeDepth);
            gradientColors[8] = 0xff000000 | (143 + (rawDepth >> 1)) << 16 | (47 + rawDepth) << 8 | (31 + fadeDepth);
            gradientColors[9] = 0xff000000 | (111 + (fadeDepth >> 1)) << 16 | (31 + fadeDepth) << 8 | (15 + fadeDepth);
            gradientColors[10] = 0xff000000 | (47 + (rawDepth >> 1)) << 16 | (111 + fadeDepth) << 8 | (fadeDepth >> 2);
            gradientColors[11] = 0xff000000 | (175 - fadeDepth) << 16 | (191 - rawDepth) << 8 | (143 - fadeDepth);
            gradientColors[12] = 0xff000000 | (111 - fadeDepth) << 16 | (111 - fadeDepth) << 8 | (111 - fadeDepth);
            int currentLeft = segments[i][0];
            int currentTop = segments[i][1];
            int currentRight = segments[i][2];
            int colorBits = segments[i][15];
            int leftBright = colorBits >> 8;
            int rightBright = colorBits & 0xff;
            // Verges are skipped inside a checkpoint run, except on rows nearer than its start or
            // at or beyond both narrowest rows.
            if(!hasCheckpoint || i < checkpointIndex
                    || (i >= minRightIndex && i >= maxLeftIndex))
            {
                if(leftBright > 0 && leftBright < 64)
                {
                    // The verge extends to the wider of the two edges plus 2 pixels, so no gap
                    // shows next to the slanted road edge.
                    int edgeX = currentLeft <= previousLeft ? previousLeft : currentLeft;
                    edgeX += 2;
                    graphics.setColor(gradientColors[((segments[i][16] & 0xf000) >> 12)]);
                    graphics.fillRect(0, previousBase, edgeX, currentTop - previousBase);
                }
                if(rightBright > 0 && rightBright < 64)
                {
                    int edgeX = currentRight < previousRight ? currentRight
                            : previousRight;
                    edgeX -= 2;
                    graphics.setColor(gradientColors[((segments[i][16] & 0xf00) >> 8)]);
                    graphics.fillRect(
                            edgeX,
                            previousBase,
                            screenWidth - edgeX,
                            currentTop - previousBase);
                }
            }
            // Fills the road with horizontal rectangles while stepping both edges in 16.16 fixed
            // point. settings[4] == 1 paints every line; otherwise 2-line bands halve the fillRect
            // calls.
            int dy = currentTop - previousBase;
            int gradStep = ScooterGameCanvas.settings[4] != 1 ? 2 : 1;
            int deltaLeft;
            int deltaRight;
            if(dy != 0)
            {
                // Example: previousLeft 40, currentLeft 20, dy 10, gradStep 2 gives (-20 << 16) *
                // 2 / 10, so the left edge moves 4 pixels per band.
                deltaLeft = ((currentLeft - previousLeft) << 16) * gradStep / dy;
                deltaRight = ((currentRight - previousRight) << 16) * gradStep / dy;
            } else
                deltaLeft = deltaRight = 0;
            // Band height is gradStep, or gradStep - 1 when the band is shorter than one step;
            // with gradStep 1 and dy 0 that is 0 and nothing shows.
            int y = dy >= gradStep ? gradStep : gradStep - 1;
            int scanLeft = previousLeft << 16;
            int scanRight = previousRight << 16;
            int scanY = previousBase;
            graphics.setColor(gradientColors[trackData.roadColorIndex]);
            for(int j = 0; j < dy; j += gradStep)
            {
                scanLeft += deltaLeft;
                scanRight += deltaRight;
                graphics.fillRect(
                        scanLeft >> 16,
                        scanY,
                        (scanRight - scanLeft) >> 16,
                        y);
                // When both edges are open water, 2-pixel kerbs in gradientColors[2] line each
                // side, and the road color is restored for the next band.
                if(leftBright == 64 && rightBright == 64)
                {
                    graphics.setColor(gradientColors[2]);
                    graphics.fillRect(scanLeft >> 16, scanY, 2, y);
                    graphics.fillRect((scanRight >> 16) - 2, scanY, 2, y);
                    graphics.setColor(gradientColors[trackData.roadColorIndex]);
                }
                scanY += gradStep;
                if(scanY > screenHeight)
                    break;
            }

            // Elevation also selects a centre line: 2 and 3 draw dashes on even levels in
            // gradientColors[3] or [5]; 4 draws a solid line in [4].
            int roadType = segments[i][17];
            if(roadType > 1)
            {
                int lineLeft = previousLeft + ((previousRight - previousLeft) >> 1);
                int lineRight = currentLeft + ((currentRight - currentLeft) >> 1);
                if(roadType == 2 || roadType == 3)
                {
                    graphics.setColor(
                            roadType == 2 ? gradientColors[3] : gradientColors[5]);
                    if((levelIndex & 1) == 0)
                        graphics.drawLine(lineLeft, previousBase, lineRight, previousBase
                                + (currentTop - previousBase));
                } else
                if(roadType == 4)
                {
                    graphics.setColor(gradientColors[4]);
                    graphics.drawLine(lineLeft, previousBase, lineRight,
                            previousBase + (currentTop - previousBase));
                }
            }
            // Fills the sides and the lintel around the opening from checkpointTop up to the start
            // row, in gradientColors[11].
            if(checkpointIndex != -1)
                if(checkpointIndex == i || i == ScooterGameCanvas.settings[3] - 1)
                {
                    graphics.setColor(gradientColors[11]);
                    graphics.fillRect(0, checkpointTop, checkpointLeft,
                            currentTop - checkpointTop);
                    graphics.fillRect(checkpointRight, checkpointTop, screenWidth
                            - checkpointRight, currentTop - checkpointTop);
                    graphics.fillRect(0, checkpointBottom, screenWidth,
                            checkpointTop - checkpointBottom);
                }
            // The clip keeps the black fills inside the opening rectangle. The columns left of
            // maxLeft and right of minRight are blacked out on the narrowest rows, and on the
            // first pass the strip above horizonY is too.
            if(hasCheckpoint)
            {
                graphics.setColor(0);
                if(checkpointIndex != -1)
                    graphics.setClip(
                            checkpointLeft,
                            checkpointTop,
                            checkpointRight - checkpointLeft,
                            segments[checkpointIndex][1] - checkpointTop);
                if(maxLeftIndex == i || maxLeftIndex == ScooterGameCanvas.settings[3] - 1
                        && maxLeftIndex == i + 1)
                    graphics.fillRect(0, 0, maxLeft, screenHeight);
                if(minRightIndex == i || minRightIndex == ScooterGameCanvas.settings[3] - 1
                        && minRightIndex == i + 1)
                    graphics.fillRect(minRight, 0, screenWidth - minRight, screenHeight);
                if(i == ScooterGameCanvas.settings[3] - 2)
                    graphics.fillRect(maxLeft, 0, minRight - maxLeft, horizonY);
                if(checkpointIndex != -1)
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                // Joins the current row's edge y to the previous flagged row with a line, only
                // where the previous point still lies inside the checkpoint opening.
                if(segments[i][4] == 3 || segments[i][6] == 3)
                {
                    int edgeY = segments[i][5];
                    graphics.setColor(-10535168);
                    if((segments[i + 1][4] == 3 || segments[i + 1][4] == 1)
                            && previousLeft > checkpointLeft)
                        graphics.drawLine(
                                currentLeft,
                                edgeY,
                                previousLeft,
                                laneLeftY);
                    if((segments[i + 1][6] == 3 || segments[i + 1][6] == 1)
                            && previousRight < checkpointRight)
                        graphics.drawLine(
                                currentRight,
                                edgeY,
                                previousRight,
                                laneLeftY);
                    laneLeftY = edgeY;
                }

            }
            // Objects are walked from the end of each row's list, so earlier entries draw on top
            // of later ones.
            for(int iter = segmentObjects[i].size() - 1; iter >= 0; iter--)
            {
                int object[] = (int[])segmentObjects[i].elementAt(iter);
                // Depth in track units from the camera, which picks the frame through
                // levelOfDetail: type 1 for scenery and type 4 for blocks.
                int objectDepth = i * 40 + (object[1] % 40 - (distance >> 8) % 40);
                int frame = levelOfDetail(object[4] != 0 ? 4 : 1, objectDepth);
                int objectX = object[2];
                int objectY = object[3];
                // Kind 0 uses the scenery set and kinds 1 to 3 use block frames. Kind 4 always
                // uses its single image, and kind 666, which updateTrackEvents writes after a
                // pickup, is not drawn.
                if(object[4] == 0)
                    graphics.drawImage(
                            objectImages[trackData.scenery - 1][frame],
                            objectX,
                            objectY,
                            Graphics.BOTTOM | Graphics.HCENTER);
                else
                if(object[4] != 666)
                    graphics.drawImage(
                            blockImages[object[4] - 1][object[4] < 4 ? frame : 0],
                            objectX,
                            objectY,
                            Graphics.BOTTOM | Graphics.HCENTER);
            }
            boolean leftFence = segments[i][13] == 2;
            boolean rightFence = segments[i][14] == 2;
            if(leftFence || rightFence)
            {
                int fenceLeft1 = segments[i][8];
                int fenceLeft2 = segments[i][9];
                int fenceRight1 = segments[i][10];
                int fenceRight2 = segments[i][11];
                int fenceY = segments[i][12];
                // Posts are filled on every fourth level, or whenever no earlier fence row exists;
                // rails join each fence to the previous fence row at mid-post.
                if(((distance >> 8) / 40 + i & 3) == 0
                        || laneY == 0)
                {
                    graphics.setColor(-6336768);
                    if(leftFence)
                        graphics.fillRect(fenceLeft1, fenceY, fenceLeft2 - fenceLeft1, currentTop - fenceY);
                    if(rightFence)
                        graphics.fillRect(fenceRight1, fenceY, fenceRight2 - fenceRight1, currentTop - fenceY);
                }
                if(laneY != 0)
                {
                    graphics.setColor(-15790289);
                    if(leftFence)
                        graphics.drawLine(
                                fenceLeft1 + ((fenceLeft2 - fenceLeft1) >> 1),
                                fenceY,
                                laneLeft1X + ((laneLeft2X - laneLeft1X) >> 1),
                                laneY);
                    if(rightFence)
                        graphics.drawLine(
                                fenceRight1 + ((fenceRight2 - fenceRight1) >> 1),
                                fenceY,
                                laneRight1X + ((laneRight2X - laneRight1X) >> 1),
                                laneY);
                }
                // Carries this fence row forward so the next nearer fence row can draw its rail
                // back to it.
                laneLeft1X = fenceLeft1;
                laneLeft2X = fenceLeft2;
                laneRight1X = fenceRight1;
                laneRight2X = fenceRight2;
                laneY = fenceY;
            }

            // The banner row gets two posts beside the road, a cross-bar, and a checkered banner
            // 16 cells wide and 5 high spanning three quarters of the road width.
            if(specialIndex == i)
            {
                graphics.setColor(gradientColors[7]);
                int s1Y = segments[i][5];
                int s2Y = segments[i][7];
                int s3X = segments[i][8];
                int s4X = segments[i][9];
                graphics.fillRect(
                        s3X,
                        s2Y,
                        currentLeft - s3X,
                        currentTop - s2Y);
                graphics.fillRect(
                        currentRight,
                        s2Y,
                        s4X - currentRight,
                        currentTop - s2Y);
                graphics.fillRect(s3X, s2Y, s4X - s3X, s1Y - s2Y >> 1);
                // checkered banner, 16 x 5 cells
                int strip = currentRight - currentLeft - ((currentRight - currentLeft) >> 2);
                // Cell parity picks white or black; each row adds 16 cells plus one extra, so rows
                // start on alternating colors.
                int cell = 0;
                int cellY = s2Y << 8;
                // 8.8 fixed point spreads the rounding error across cells. Example: a 120-pixel
                // strip gives 1920, i.e. 7.5 pixels, and +128 rounds each drawn width.
                int cellWidth = (strip << 8) / 16;
                int cellHeight = ((s1Y - s2Y) << 8) / 5;
                for(int row = 0; row < 5; row++)
                {
                    int cellX = (currentLeft + ((currentRight - currentLeft) >> 3)) << 8;
                    for(int col = 0; col < 16; col++)
                    {
                        graphics.setColor((cell++ & 1) == 0 ? 0xffffffff : 0xff000000);
                        graphics.fillRect(
                                cellX >> 8,
                                cellY >> 8,
                                cellWidth + 128 >> 8,
                                cellHeight + 128 >> 8);
                        cellX += cellWidth;
                    }

                    cellY += cellHeight;
                    cell++;
                }

            }
            // Side pits fill the inner half of the lane between the road centre and the chosen
            // edge, from halfway between the pit top and this row down to the row.
            if(segments[i][18] != 0)
                if(segments[i][18] == 1 || segments[i][18] == 2)
                {
                    int stripLeft = currentLeft + ((currentRight - currentLeft) >> 1);
                    int stripRight = currentRight;
                    if(segments[i][18] == 1)
                        stripRight = currentLeft;
                    int pitTop = segments[i][19];
                    pitTop += (currentTop - pitTop) >> 1;
                    int pitLeft = stripLeft;
                    int pitRight = stripRight;
                    if(pitRight < pitLeft)
                    {
                        int swap = pitLeft;
                        pitLeft = pitRight;
                        pitRight = swap;
                    }
                    // Trims a quarter from each side, the second using the already trimmed left.
                    // Example: 100..180 becomes 120..165.
                    pitLeft += (pitRight - pitLeft) >> 2;
                    pitRight -= (pitRight - pitLeft) >> 2;
                    graphics.setColor(-12644593);
                    int pitHeight = currentTop - pitTop;
                    graphics.fillRect(
                            pitLeft,
                            pitTop,
                            pitRight - pitLeft,
                            currentTop - pitTop);
                    graphics.setColor(0);
                    graphics.fillRect(
                            pitLeft,
                            pitTop + (currentTop - pitTop) - (pitHeight >> 2),
                            pitRight - pitLeft,
                            pitHeight >> 2);
                    graphics.setColor(-9482481);
                    graphics.fillRect(
                            pitLeft,
                            pitTop,
                            pitRight - pitLeft,
                            (currentTop - pitTop) >> 2);
                    graphics.setColor(-12644593);
                    // An oval is added on the side of the pit nearer the screen centre, its width
                    // an eighth of the pit's distance from the centre.
                    if(pitLeft > screenWidth >> 1)
                    {
                        int arcWidth = pitLeft - (screenWidth >> 1);
                        arcWidth >>= 3;
                        graphics.fillArc(
                                pitLeft - (arcWidth >> 1),
                                pitTop,
                                arcWidth,
                                currentTop - pitTop,
                                0,
                                360);
                    } else
                    if(pitRight < screenWidth >> 1)
                    {
                        int arcWidth = (screenWidth >> 1) - pitRight;
                        arcWidth >>= 3;
                        graphics.fillArc(
                                pitRight - (arcWidth >> 1),
                                pitTop,
                                arcWidth,
                                currentTop - pitTop,
                                0,
                                360);
                    }
                }
            if(hasCheckpoint)
            {
                int objectType = segments[i][13];
                if(objectType != 0)
                {
                    levelOfDetail(3, i * 40 - (distance >> 8) % 40);
                    switch(objectType)
                    {
                    case 4:
                        isInRange(segments[i][8], segments[i][7], i);
                        break;

                    case 5:
                        int gateY = segments[i][7];
                        if((levelIndex & 1) == 0)
                        {
                            isInRange(segments[i][8], gateY, i);
                            break;
                        }
                        isInRange(segments[i][9], gateY, i);
                        break;
                    }
                }
            }
            // The current row becomes the far edge of the next, nearer band.
            previousLeft = currentLeft;
            previousRight = currentRight;
            previousBase = currentTop;
            if(hasOpponents && opponentSprites[i] != null)
            {
                for(int iter = opponentSprites[i].size() - 1; iter >= 0; iter--)
                {
                    int opponent[] = (int[])opponentSprites[i].elementAt(iter);
                    // Opponent depth from its 16.16 fraction against the scooter's place inside
                    // its step, feeding levelOfDetail type 2 for one of eight car frames.
                    int opponentDepth = i * 40 + ((((opponent[1] & 0xffff) >> 8) * 40
                            - distance % 10240) >> 8);
                    int frame = levelOfDetail(2, opponentDepth);
                    int scaleX = opponent[2];
                    int scaleY = opponent[3];
                    // The scooter sits at screen row 172: the first opponent below it makes
                    // drawTransition run here, so that opponent and nearer ones cover the scooter.
                    if(scaleY > 172 && !skipBackground)
                    {
                        skipBackground = true;
                        drawTransition(scooter);
                    }
                    // Opponents with negative steering speed, which don't drive, are drawn only on
                    // even frames.
                    if(opponent[6] > 0 || (RaceCanvas.totalFrames & 1) == 0)
                    {
                        int bob = 0;
                        int sinceHit = (int)(System.currentTimeMillis() - opponentHitTime[opponent[8]]);
                        // For 1.8 s after a hit the car bounces along a sine curve indexed 0..179
                        // by tenths of elapsed milliseconds, smaller with depth.
                        if(sinceHit > 0 && sinceHit < 1800)
                        {
                            if(opponentDepth == 0)
                                opponentDepth = 1;
                            bob = (MathTables.sineTable[sinceHit / 10] / opponentDepth) >> 5;
                        }
                        graphics.drawImage(
                                carImages[frame],
                                scaleX,
                                scaleY - bob,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
        }
        // If no opponent was below row 172, the scooter is drawn after the whole road.
        if(!skipBackground)
            drawTransition(scooter);
        drawSprites(scooter);
        drawHud(scooter);
    }

    /**
     * Draws the scooter, or during a crash drives the recovery. The timer counts down from 0x2400
     * while the scooter is hidden. Under 0x1200 x eases linearly from the crash position to the
     * target: at 0x900 the weight is 128/256, so x is halfway. At 0 x snaps to the target and the
     * scooter turns active again. Flashes are drawn in both modes.
     */
    private void drawTransition(Scooter scooter)
    {
        if(scooter != null)
        {
            if(transitionTimer == 0)
                scooter.draw(graphics, viewport, screenWidth, screenHeight);
            else
            if((transitionTimer -= deltaTime) <= 0)
            {
                transitionTimer = 0;
                scooter.x = transitionTargetPos;
                scooter.active = true;
            } else
            if(transitionTimer > 0 && transitionTimer < 0x1200)
                scooter.x = transitionTargetPos + ((transitionStartPos - transitionTargetPos) * ((transitionTimer << 8) / 0x1200) >> 8);
            // Particles fly with their own velocities, gravity adds deltaTime to y velocity each
            // frame, and they drift with the scooter's x shift divided by 16.
            if(transitionTimer > 0)
                for(int i = 0; i < 8; i++)
                {
                    if(particles[i][2] > 0)
                    {
                        graphics.drawImage(
                                blockImages[i % 3][1],
                                (particles[i][0] >> 8)
                                        + (scooter.x - transitionStartPos >> 4),
                                particles[i][1] >> 8,
                                Graphics.HCENTER | Graphics.VCENTER);
                        particles[i][2] -= deltaTime;
                        particles[i][0] += particles[i][3] * deltaTime >> 8;
                        particles[i][1] += particles[i][4] * deltaTime >> 8;
                        particles[i][4] += deltaTime;
                    }
                }

        }
        // Each flash draws the cursor image rising one pixel per 64 ms for 1.4 s, plus a second
        // copy from 800 to 2200 ms rising one pixel per 32 ms. Both sway with a sine of the points
        // and rise. Exceptions while drawing one flash are caught so the rest still draw.
        for(int i = 0; i < flashTimes.length; i++)
        {
            try
            {
                int elapsed = (int)(System.currentTimeMillis() - flashTimes[i]);
                int offsetX = scooter != null ? 0 : -22;
                if(elapsed < 1400)
                {
                    int rise = elapsed >> 6;
                    graphics.drawImage(
                            ScooterGameCanvas.cursorImage,
                            (screenWidth >> 1) + (MathTables.sineTable[((RaceCanvas.points >> 7) + (rise << 3)) % 360] >> 13) - 6
                                    + offsetX,
                            105 - rise,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                if(elapsed > 800 && elapsed < 2200)
                {
                    int rise = elapsed - 800 >> 5;
                    graphics.drawImage(
                            ScooterGameCanvas.cursorImage,
                            (screenWidth >> 1) + (MathTables.sineTable[((RaceCanvas.points >> 7) + (rise << 3)) % 360] >> 13) - 6
                                    + offsetX,
                            105 - rise,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            catch(Exception ignored) { }
        }

    }

    /**
     * True when x lies in the blacked-out region left of maxLeft or right of minRight on a row
     * beyond that narrowest row, or when y is at or below roadTop past highestStep.
     */
    private boolean isInRange(int x, int y, int count)
    {
        if(x <= maxLeft && count > maxLeftIndex
                || x >= minRight && count > minRightIndex
                || y >= roadTop && count > highestStep)
            return true;
        else
            return false;
    }

    /**
     * Maps depth to a frame index that grows with depth; each type's range matches its image set:
     * type 1 gives 0..4 for scenery, 2 gives 0..7 for cars, and 3 and 4 give 0..3. Example: type
     * 1, depth 40 gives 2; unknown types give 0.
     */
    private int levelOfDetail(int type, int depth)
    {
        switch(type)
        {
        case 1:
            if(depth > 150)
                return 4;
            if(depth > 50)
                return 3;
            if(depth > 35)
                return 2;
            if(depth > 15)
                return 1;
            else
                return 0;

        case 2:
            if(depth > 160)
                return 7;
            if(depth > 60)
                return 6;
            if(depth > 42)
                return 5;
            if(depth > 29)
                return 4;
            if(depth > 21)
                return 3;
            if(depth > 15)
                return 2;
            if(depth > 10)
                return 1;
            else
                return 0;

        case 3:
            if(depth > 200)
                return 3;
            if(depth > 120)
                return 2;
            if(depth > 50)
                return 1;
            else
                return 0;

        case 4:
            if(depth > 180)
                return 3;
            if(depth > 70)
                return 2;
            if(depth > 30)
                return 1;
            else
                return 0;
        }
        return 0;
    }

    /**
     * Draws the progress strip, the player marker, and for races with opponents the position digit
     * and six opponent markers; it reads opponentData and trackData.levelCount only.
     */
    private void drawHud(Scooter scooter)
    {
        drawClipped(mapImage, 0, 0, 115, 28, graphics, 51, 6);
        // The marker spans 95 pixels from x 61 over (levelCount - 2) * 40 track units. Example:
        // levelCount 102 and 2000 units travelled gives 61 + 47 = 108, less 5 to centre the
        // 9-pixel marker.
        drawClipped(mapImage, 115, 0, 9, 28, graphics, 61 + 95 * (scooter.distance >> 8) / ((trackData.levelCount - 2) * 40) - 5, 6);
        if(hasOpponents)
        {
            // Each 38-pixel cell of positionDigits is one place: with 0 opponents ahead it shows
            // cell 6, with all 6 ahead cell 0.
            drawClipped(positionDigits, (6 - opponentsAhead) * 38, 0, 38, 27, graphics, 5, 7);
            for(int i = 5; i >= 0; i--)
            {
                // Same scale as the player marker, clamped to 61..156 so markers past the finish
                // stay on the strip.
                int markerX = 61 + 95 * ((opponentData[i][1] * 40) >> 16) / ((trackData.levelCount - 2) * 40);
                if(markerX > 156)
                    markerX = 156;
                else
                if(markerX < 61)
                    markerX = 61;
                drawClipped(mapImage, 124, 0, 9, 28, graphics, markerX - 5, 6);
            }

        }
    }
    /**
     * Tiles the current water frame across the screen width below roadTop, offset by a quarter of
     * lastScroll plus scrollBase, shifted right by 8.
     */
    private void drawWater(int x, int y, int width, int height)
    {
        // Frame 0, 1 or 2 advances every 150 ms of wall clock, independent of deltaTime.
        int frame = (int)((System.currentTimeMillis() % 450L) / 150L);
        // Starts one tile width to the left of the wrapped offset so the strip's left edge is
        // covered whether the remainder is positive or negative.
        for(int i = ((((lastScroll >> 2) + scrollBase) >> 8) % waterImages[frame].getWidth())
        - waterImages[frame].getWidth(); i < screenWidth; i += waterImages[frame].getWidth())
            graphics.drawImage(waterImages[frame], i, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Speeds an opponent up unless it is within 1.8 s of a hit; a negative time difference, a
     * clock going backwards, also allows it. Below 0x4600 the gain is high with a drag of speed /
     * 32; above it, a lower gain with drag speed / 64 differs for track 0.
     */
    private void accelerateOpponent(Scooter scooter, int index)
    {
        long now = System.currentTimeMillis();
        if(now - opponentHitTime[index] < 0L || now - opponentHitTime[index] > 1800L)
        {
            // Higher indices get less push. Example: index 2 gives 1720 - 2 * 60 = 1600; at speed
            // 0 and deltaTime 16 that adds 1600 * 16 >> 8 = 100.
            if(opponentData[index][4] < 0x4600)
                opponentData[index][4] += ((1720 - index * (56 + (index << 1))) - (opponentData[index][4] >> 5))
                        * deltaTime >> 8;
            else
            if(trackNumber == 0)
                opponentData[index][4] += ((948 - index * (54 + (index << 1))) - (opponentData[index][4] >> 6))
                        * deltaTime >> 8;
            else
                opponentData[index][4] += ((1063 - index * (56 + (index << 1))) - (opponentData[index][4] >> 6))
                        * deltaTime >> 8;
        }
    }

    /**
     * Fixed deceleration clamped at zero. Example: deltaTime 16 removes 63.
     */
    private void brakeOpponent(Scooter scooter, int index)
    {
        opponentData[index][4] -= (1022 * deltaTime) >> 8;
        if(opponentData[index][4] < 0)
            opponentData[index][4] = 0;
    }

    /**
     * False once the opponent is past the last driveable level, or when the coming bend is too
     * sharp for its speed; updateOpponents then brakes instead of accelerating.
     */
    private boolean isClearAhead(Scooter scooter, int index, int checkDirection)
    {
        if(opponentData[index][1] >> 16 > trackData.levelCount - 2)
            return false;
        // Allowed bend shrinks with speed. Example: speed 0x4600 gives 17920 / 1430 = 12, so any
        // bend sharper than 52 forces braking.
        if(64 - Math.abs(checkDirection) < opponentData[index][4] / 1430)
            return false;
        return true;
    }

    /**
     * For each of the six opponents: pick acceleration or braking from the bend ahead, steer
     * toward the lane target, advance along the track, test side pits crossed this frame, resolve
     * contact with the scooter and count who is ahead. It uses last frame's render x and y from
     * buildSegments, so it relies on render having run before.
     */
    private void updateOpponents(Scooter scooter)
    {
        opponentsAhead = 0;
        for(int i = 0; i < 6; i++)
        {
            int elevation = trackData.elevation.value(opponentData[i][1] >> 16, false);
            int laneRadius = 0xc00;
            if(elevation == 1)
                laneRadius = 0x800;
            else
            if(elevation == 5)
                laneRadius = 0x500;
            // Looks at the level the opponent will reach, its speed times deltaTime shifted right
            // by 21; the banner row's marker values count as straight.
            int checkDirection = trackData.curve.value((opponentData[i][1] >> 16) + ((opponentData[i][4] * deltaTime) >> 21), false) - 256;
            if(checkDirection == -256 || checkDirection == -255)
                checkDirection = 0;
            int previousPos = opponentData[i][1];
            int opponentRenderY = opponentData[i][3];
            int opponentRenderX = opponentData[i][2];
            // A negative steering speed freezes throttle and obstacle tests; the opponent still
            // slides sideways at 64 per step.
            if(opponentData[i][6] >= 0)
            {
                if(isClearAhead(scooter, i, checkDirection))
                    accelerateOpponent(scooter, i);
                else
                    brakeOpponent(scooter, i);
            }
            int steerSpeed = opponentData[i][6];
            if(steerSpeed < 0)
                steerSpeed = 64;
            // Moves x toward target [5]; on overshoot respawnOpponent may pick a new target. If it
            // doesn't, the target stays and x swings back across it next frame.
            if(opponentData[i][0] < opponentData[i][5])
            {
                opponentData[i][0] += (steerSpeed * deltaTime) >> 8;
                if(opponentData[i][0] > opponentData[i][5])
                    respawnOpponent(i, checkDirection, laneRadius);
            } else
            {
                opponentData[i][0] -= (steerSpeed * deltaTime) >> 8;
                if(opponentData[i][0] < opponentData[i][5])
                    respawnOpponent(i, checkDirection, laneRadius);
            }
            // Advances the 16.16 position. Example: speed 17920 and deltaTime 16 give (286720 >>
            // 12 << 8) / 40 = 448, about 0.7% of a level.
            opponentData[i][1] += ((opponentData[i][4] * deltaTime) >> 12 << 8)
                    / 40;
            if(opponentData[i][6] >= 0)
            {
                int curSeg = opponentData[i][1] >> 16;
                int prevSeg = previousPos >> 16;
                int start = prevSeg + 1;
                int end = curSeg;
                if(curSeg - prevSeg <= 1)
                    start = curSeg;
                for(int entry = start; entry <= end; entry++)
                {
                    // Checks every level passed since the last frame so fast opponents can't skip
                    // a pit. The player's lateral position is -scooter.x while an opponent's is
                    // [0], and overlaps negates its first argument, so the pit's sign is flipped
                    // here to test the same side.
                    int loaded = trackData.objectType.value(entry, false);
                    if(loaded != 0 && overlaps(
                            opponentData[i][0],
                            (opponentData[i][1] >> 8) * 40,
                            (previousPos >> 8) * 40,
                            loaded == 2 ? -laneRadius >> 1 : laneRadius >> 1,
                            (curSeg * 40) << 8,
                            laneRadius,
                            0xa00,
                            0))
                        opponentHitTime[i] = System.currentTimeMillis();
                }

            }
            long now = System.currentTimeMillis();
            // Hit windows last 1.8 s; while either side is stunned, no contact is resolved.
            boolean opponentStunned = now - opponentHitTime[i] > 0L && now - opponentHitTime[i] < 1800L;
            boolean playerStunned = now - scooter.jumpStartTime > 0L && now - scooter.jumpStartTime < 1800L;
            if(opponentData[i][6] >= 0 && !opponentStunned && !playerStunned)
            {
                // Contact is considered only when last frame's render position was in a box around
                // the scooter.
                if(opponentRenderY > 129 && opponentRenderY < 344 && opponentRenderX > 63 && opponentRenderX < 113)
                {
                    int relativeDepth = -((scooter.distance >> 8) % 40) + (((opponentData[i][1] & 0xffff) * 40) >> 16);
                    relativeDepth = relativeDepth <= 0 ? 1 : relativeDepth;
                    int scale = 0x500 / relativeDepth;
                    scale = scale <= 0 ? 1 : scale;
                    int screenY = (screenHeight >> 1) + scale;
                    int segmentGap = (opponentData[i][1] >> 16) - (scooter.distance / 40 >> 8);
                    // Crossing down through row 172 means the scooter ran into the opponent: the
                    // scooter drops to 3/4 of the opponent's speed. Shake, setting change and
                    // sound fire at most once per 500 ms; vibration fires on every crossing.
                    if(opponentRenderY <= 172 && screenY >= 172 && segmentGap * 40 < highestStep)
                    {
                        scooter.speed = opponentData[i][4] - (opponentData[i][4] >> 2);
                        scooter.stunTimer = 0xa00;
                        if(System.currentTimeMillis() - scooter.shakeStartTime > 500L)
                        {
                            scooter.shakeStartTime = System.currentTimeMillis();
                            ScooterGameCanvas.applySetting(1, 6);
                            engine.app.soundPlayer.playTrack(5, 1);
                        }
                        ScooterGameCanvas.vibrate(100);
                    }
                    // Crossing up through row 172 means the opponent ran into the scooter: it is
                    // nudged sideways and drops to 3/4 of the scooter's speed.
                    if(opponentRenderY >= 172 && screenY <= 172)
                    {
                        opponentData[i][0] -= 10;
                        opponentData[i][4] = scooter.speed - (scooter.speed >> 2);
                    }
                }
                // If the position times 41 overflows to negative, it is reset to a fixed value so
                // later products by 40 stay positive.
                if(opponentData[i][1] * 41 < 0)
                    opponentData[i][1] = 52377648;
            }
            // Compares in distance units: an opponent counts as ahead only beyond 35 track units
            // in front of the scooter.
            if((((40 * opponentData[i][1]) >> 16) > ((scooter.distance + 6400 + 2560) >> 8)))
                opponentsAhead++;
        }

    }

    /**
     * Picks a new lane target, steering speed 32..95 and maneuver value only when the bend ahead
     * is gentler than 15; otherwise it keeps the old ones.
     */
    private void respawnOpponent(int i, int checkDirection, int laneRadius)
    {
        if(Math.abs(checkDirection) < 15)
        {
            // For a non-negative random value and laneRadius 3072, the target falls in
            // -2304..3071.
            opponentData[i][5] = -laneRadius + (laneRadius >> 2) + (RaceCanvas.nextRandom() % ((laneRadius << 1) - (laneRadius >> 1)));
            opponentData[i][6] = 32 + (RaceCanvas.nextRandom() & 0x3f);
            opponentData[i][7] = i * (16 + (RaceCanvas.nextRandom() & 0xf)) + (RaceCanvas.nextRandom() & 7);
        }
    }

    /**
     * Spawns a HUD pickup sprite for each level with a pickup height above -5 that the scooter
     * reached this frame, then animates each sprite through its states. Sprite entries are [0]
     * state, [1] x and [2] y in 8.8 fixed point, [3] height, [4] level.
     */
    private void drawSprites(Scooter scooter)
    {
        int index = ((scooter.distance >> 8) + 25) / 40;
        int previousIndex = ((scooter.previousDistance >> 8) + 25) / 40;
        int start = previousIndex + 1;
        int end = index;
        // Covers every level passed since the previous frame, with a lookahead of 25 units; when
        // at most one level was crossed, only the current level is checked, and that repeats every
        // frame.
        if(index - previousIndex <= 1)
            start = index;
        for(int i = start; i <= end; i++)
        {
            // Each spawn lowers the height by 64, so a level spawns once even though it is checked
            // every frame. Example: 3 becomes -61.
            if(trackData.pickupHeights[i] > -5)
            {
                int s[] = new int[5];
                s[0] = 2;
                // New sprites start at the slot after the current ones, centred for the new count
                // of 21-pixel icons, and 21 pixels above the screen.
                s[1] = (screenWidth >> 1) - (((sprites.size() + 1) * 21) >> 1)
                        + sprites.size() * 21;
                s[1] <<= 8;
                s[2] = -5376;
                s[3] = trackData.pickupHeights[i];
                s[4] = i;
                sprites.addElement(s);
                trackData.pickupHeights[i] -= 64;
            }
        }

        for(int i = 0; i < sprites.size(); i++)
        {
            int sprite[] = (int[])sprites.elementAt(i);
            // Ten levels past its pickup a sprite switches to state 3 and rises out.
            if(index > sprite[4] + 10)
                sprite[0] = 3;
            if(sprite[0] == 2)
            {
                // State 2 drops at 2500 * deltaTime >> 8 until y 8960 (35 px), then settles as
                // state 0.
                if(sprite[2] < 8960
                        && (sprite[2] += (2500 * deltaTime) >> 8) > 8960)
                {
                    sprite[2] = 8960;
                    sprite[0] = 0;
                }
            } else
            if(sprite[0] == 3)
            {
                // Removed once fully above the screen; i-- keeps the loop from skipping the
                // element that moves into this slot.
                if((sprite[2] -= (2500 * deltaTime) >> 8) < -(hudImage.getHeight() << 8))
                {
                    sprites.removeElementAt(i--);
                    continue;
                }
            } else
            {
                // State 0 slides each sprite at 1024 * deltaTime >> 8 toward its slot in a row of
                // 22-pixel spacing centred on the screen, which re-centres the row when sprites
                // are added or removed.
                int desiredPos = 22;
                desiredPos = (screenWidth >> 1) - ((sprites.size() * desiredPos) >> 1) + i
                        * desiredPos;
                desiredPos <<= 8;
                if(sprite[1] < desiredPos)
                {
                    if((sprite[1] += (1024 * deltaTime) >> 8) > desiredPos)
                        sprite[1] = desiredPos;
                } else
                if(sprite[1] > desiredPos)
                    if((sprite[1] -= (1024 * deltaTime) >> 8) < desiredPos)
                        sprite[1] = desiredPos;
            }
            // Non-negative heights pick cell height * 21, negative ones cell -height * 21 + 42 of
            // hudImage; the height was stored before the spawn lowered it.
            drawClipped(
                    hudImage,
                    sprite[3] >= 0 ? sprite[3] * 21 : -sprite[3] * 21 + 42,
                    0,
                    21,
                    21,
                    graphics,
                    sprite[1] >> 8,
                    sprite[2] >> 8);
        }

    }

    /**
     * Applies track rules to every level the scooter passed this frame, in priority order: an
     * entry to a checkpoint run outside the gate, side pits, fence posts, gate walls, open water,
     * objects, then the off-road rumble. Only the first rule that fires acts; the method then
     * returns.
     */
    public void updateTrackEvents(Scooter scooter)
    {
        int index = ((scooter.distance >> 8) + 25) / 40;
        int previousIndex = ((scooter.previousDistance >> 8) + 25) / 40;
        int start = previousIndex + 1;
        int end = index;
        if(index - previousIndex <= 1)
            start = index;
        for(int i = start; i <= end; i++)
        {
            int elevation = trackData.elevation.value(i, false);
            int laneRadius = 0xc00;
            if(elevation == 1)
                laneRadius = 0x800;
            else
            if(elevation == 5)
                laneRadius = 0x500;
            int checkpoint = trackData.checkpointFlag.value(i, false);
            int previousCheckpoint = trackData.checkpointFlag.value(i - 1, false);
            int nextCheckpoint = trackData.checkpointFlag.value(i + 1, false);
            // Puts the scooter back 25 track units plus one distance unit before the current
            // level's start.
            int resetDistance = (index * 40 << 8) - 6400 - 1;
            // Entering a checkpoint run with |x| beyond laneRadius - 0x180 is a forced crash.
            if((-scooter.x < -(laneRadius - 0x180)
                    || -scooter.x > laneRadius - 0x180)
                    && scooter.active && checkpoint != 0 && previousCheckpoint == 0)
            {
                startTransition(scooter, 0, resetDistance, true);
                return;
            }
            // Hitting a side pit starts a jump unless one is running; it counts on loveMeters[4],
            // queues flashes now and 1.1 s later, and plays a sound. Repeated hits during the jump
            // still return early.
            int loaded = trackData.objectType.value(i, false);
            if(loaded != 0
                    && checkHit(
                            scooter,
                            loaded == 2 ? laneRadius >> 1 : -laneRadius >> 1,
                            (index * 40) << 8,
                            laneRadius - ((laneRadius >> 2) << 1),
                            0xa00))
            {
                long now = System.currentTimeMillis();
                if(now - scooter.jumpStartTime < 0L
                        || now - scooter.jumpStartTime > 1800L)
                {
                    scooter.jumpStartTime = now;
                    RaceCanvas.loveMeters[4]++;
                    flashTimes[flashIndex++ % flashTimes.length] = now;
                    flashTimes[flashIndex++ % flashTimes.length] = now + 1100L;
                    engine.app.soundPlayer.playTrack(6, 1);
                }
                return;
            }
            int objectProperties = (trackData.spriteFlags.value(i, false) & 0xf0000) >> 16;
            if(objectProperties != 0)
            {
                boolean left = false;
                boolean right = false;
                // Posts exist only on every fourth level, matching the posts drawTrack fills, and
                // use the same 4272 x-offset with a 312-wide hitbox.
                if(objectProperties <= 3 && (i & 3) == 0)
                {
                    if(objectProperties != 3)
                    {
                        if(objectProperties != 2)
                        {
                            if(objectProperties == 1)
                                left = true;
                        } else
                        {
                            right = true;
                        }
                    } else
                    {
                        right = true;
                        left = true;
                    }
                    if(left && checkHit(scooter, -4272, (index * 40) << 8, 312, 1280))
                    {
                        startTransition(scooter, 0, resetDistance, false);
                        return;
                    }
                    if(right && checkHit(scooter, 4272, (index * 40) << 8, 312, 1280))
                    {
                        startTransition(scooter, 0, resetDistance, false);
                        return;
                    }
                }
            }
            int colorBits = trackData.colorBits.value(i, false);
            // Inside a run, when both this and the next level are flagged, the walls clamp x just
            // inside laneRadius - 0x180 and push back with an impulse.
            if(checkpoint != 0 && nextCheckpoint != 0)
                if(-scooter.x < -(laneRadius - 0x180))
                {
                    scooter.x = laneRadius - 0x180 - 1;
                    scooter.applyImpulse(-2);
                    return;
                } else
                if(-scooter.x > laneRadius - 0x180)
                {
                    scooter.x = -laneRadius + 0x180 + 1;
                    scooter.applyImpulse(2);
                    return;
                }
            long now = System.currentTimeMillis();
            // Leaving the road over an edge byte of 64 outside a jump and outside a transition
            // crashes into water and resets 5 track units further on than other crashes.
            if(transitionTimer == 0
                    && (now - scooter.jumpStartTime < 0L || now
                            - scooter.jumpStartTime > 1800L)
                    && (-scooter.x < -laneRadius
                            && (colorBits & 0xff00) >> 8 == 64
                            || -scooter.x > laneRadius
                                    && (colorBits & 0xff) == 64))
            {
                startTransition(scooter, 0, resetDistance + 1280, false);
                return;
            }
            // Objects of kind 0 are obstacles that crash the scooter back before them. Other kinds
            // are pickups, collected outside jumps: they count on loveMeters, flash, play a sound
            // and become 666 so they are neither drawn nor collected again.
            Vector objects = trackData.objectsAt(i, false);
            for(int entry = 0; entry < objects.size(); entry++)
            {
                int obj[] = (int[])objects.elementAt(entry);
                if(checkHit(
                        scooter,
                        obj[0],
                        obj[1] << 8,
                        obj[4] == 0 ? 768 : 1536,
                        obj[4] == 0 ? 768 : 2304))
                {
                    if(obj[4] == 0)
                        startTransition(scooter, 0, (obj[1] << 8) - 6400 - 768 - 1, false);
                    else
                    if(obj[4] != 666
                            && (now - scooter.jumpStartTime < 0L || now
                                    - scooter.jumpStartTime > 1800L))
                    {
                        pickupKind = obj[4] - 1;
                        pickupTime = System.currentTimeMillis();
                        RaceCanvas.loveMeters[pickupKind + 1]++;
                        flashTimes[flashIndex++ % flashTimes.length] = System.currentTimeMillis();
                        obj[4] = 666;
                        engine.app.soundPlayer.playTrack(8, 1);
                    }
                    return;
                }
            }

            // Off the road but not over water only rumbles; the setting change waits until a
            // second has passed since ScooterGameCanvas.frameTime.
            if((-scooter.x < -laneRadius || -scooter.x > laneRadius)
                    && transitionTimer == 0
                    && (now - scooter.jumpStartTime < 0L || now
                            - scooter.jumpStartTime > 1800L))
            {
                ScooterGameCanvas.vibrate(50);
                if(System.currentTimeMillis() - ScooterGameCanvas.frameTime >= 1000L)
                    ScooterGameCanvas.applySetting(1, 11);
            }
        }

    }

    /**
     * Tests the scooter against a target with a 6400 offset, i.e. 25 track units ahead of
     * scooter.distance.
     */
    private boolean checkHit(Scooter scooter, int targetX, int hitboxY,
            int hitboxLength, int yThreshold)
    {
        return overlaps(
                scooter.x,
                scooter.distance,
                scooter.previousDistance,
                targetX,
                hitboxY,
                hitboxLength,
                yThreshold,
                6400);
    }

    /**
     * A longitudinal match is either the target passing within 5120 of the previous and current
     * positions, or being nearer than yThreshold to the current position plus yOffset. The lateral
     * match compares -scooterX, widened by 192 each side, with the target's half length.
     */
    private boolean overlaps(int scooterX, int scooterY, int scooterPrevY,
            int targetX, int hitboxY, int hitboxLength, int yThreshold,
            int yOffset)
    {
        int gap = hitboxY - (scooterY + yOffset);
        if(gap < 0)
            gap = -gap;
        // Example: scooterX -4200 gives 4200, spanning 4008..4392; target 4272 with length 312
        // spans 4116..4428, so they overlap.
        if(scooterPrevY + 5120 <= hitboxY && scooterY + 5120 >= hitboxY
                || gap < yThreshold)
        {
            int margin = 192;
            if(-scooterX + margin > targetX - (hitboxLength >> 1)
                    && -scooterX - margin < targetX + (hitboxLength >> 1))
                return true;
        }
        return false;
    }

    /**
     * Starts a crash recovery: it moves an active scooter to targetPos, zeroes speed when forced,
     * and arms the 0x2400 transition toward targetX. Inactive scooters are ignored unless forced,
     * so a second crash during recovery does nothing.
     */
    private void startTransition(Scooter scooter, int targetX, int targetPos,
            boolean forceCrash)
    {
        if(!scooter.active && !forceCrash)
            return;
        engine.app.soundPlayer.playTrack(3, 1);
        if(scooter.active)
            scooter.distance = targetPos;
        if(forceCrash)
            scooter.speed = 0;
        scooter.applyImpulse(0);
        transitionTimer = 0x2400;
        transitionStartPos = scooter.x;
        transitionTargetPos = targetX;
        // Only an active scooter sprays particles: from near the bottom centre, x speed -3..3 and
        // upward y speed 5..14, both times 256 for non-negative random values. Each particle takes
        // one point from loveMeters 1 to 3 in turn, floored at 0.
        if(scooter.active)
        {
            for(int i = 0; i < 8; i++)
            {
                particles[i][0] = (screenWidth >> 1) << 8;
                particles[i][2] = transitionTimer;
                particles[i][1] = (screenHeight - 20) << 8;
                particles[i][3] = -3 + RaceCanvas.nextRandom() % 7;
                particles[i][3] <<= 8;
                particles[i][4] = -5 - RaceCanvas.nextRandom() % 10;
                particles[i][4] <<= 8;
                if(--RaceCanvas.loveMeters[(i % 3) + 1] < 0)
                    RaceCanvas.loveMeters[(i % 3) + 1] = 0;
            }

        }
        scooter.active = false;
        ScooterGameCanvas.vibrate(500);
    }

    /**
     * Clips a source rectangle against the screen before handing it to
     * ScooterGameCanvas.drawClippedImage; rectangles entirely above, below or to the right are
     * skipped.
     */
    public static void drawClipped(Image image, int x, int y, int width,
            int height, Graphics g, int translateX,
            int translateY)
    {
        if(translateY + height <= 0 || translateY >= screenHeight)
            return;
        // Off the left edge, the source start moves right by the same amount. Example: translateX
        // -10, width 38 becomes source x + 10, width 28, drawn at 0.
        if(translateX < 0)
        {
            x -= translateX;
            width += translateX;
            translateX = 0;
        } else
        if(translateX > screenWidth)
            return;
        else
        if(translateX + width > screenWidth)
        {
                width -= width + translateX - screenWidth;
                if(width <= 0)
                    return;
        }
        if(translateY < 0)
        {
            y -= translateY;
            height += translateY;
            translateY = 0;
        } else
        if(height > screenHeight)
            height = screenHeight;
        ScooterGameCanvas.drawClippedImage(
                image,
                x,
                y,
                width,
                height,
                g,
                translateX,
                translateY);
    }
}
