/*
 * Simulates and draws the player's scooter in fixed-point integers. Each frame, setDeltaTime must
 * come before steer and update, since all increments scale by deltaTime. update advances speed,
 * sideways x, lean and distance, reading the renderer's scrollOffset and finishSegment. draw and
 * drawHud then render from that state. The static highGear, gearSkipPending and gameOver flags are
 * shared with other classes and cleared by reset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scooter
{
  private Image[] scooterFrames;
  private Image sparklesImage;
  private Image loveBarImage;
  private Image idleFrame;
  private Image reactionFrame;
  private Image shadowImage;
  private Image hudImage;
  public int lean;
  private int sparkleSpin;
  public int level;
  private int deltaTime;
  public boolean steered;
  private boolean onGround;
  private boolean jumped;
  private boolean previousJumped;
  public boolean active;
  public int stunTimer;
  public int speed;
  public int x;
  public int distance;
  public int previousX;
  public int previousDistance;
  public static boolean gameOver = false;
  public long shakeStartTime = 0;
  public long jumpStartTime  = 0;
  public static boolean highGear;
  public static boolean gearSkipPending;
  private static final int[] accelerationTable =
  {
    0, 27, 27, 25,
    52, 23, 75, 25,
    100, 27
  };

  /**
   * Images are loaded by name, with level choosing the base frame. If one load throws, it and
   * every image after it stay null.
   */
  public Scooter(int level)
  {
    this.level = level;
    try
    {
     scooterFrames = new Image[5];
     scooterFrames[0] = ScooterGameCanvas.loadImage("b"+level+"1");
     idleFrame = ScooterGameCanvas.loadImage("b311");
     reactionFrame = ScooterGameCanvas.loadImage("b312");
     scooterFrames[1] = ScooterGameCanvas.loadImage("b33");
     scooterFrames[2] = ScooterGameCanvas.loadImage("b34");
     scooterFrames[3] = ScooterGameCanvas.loadImage("b33f");
     scooterFrames[4] = ScooterGameCanvas.loadImage("b34f");
     loveBarImage = ScooterGameCanvas.loadImage("n");
     hudImage = ScooterGameCanvas.loadImage("v");
     sparklesImage = ScooterGameCanvas.loadImage("sparkles");
     shadowImage = ScooterGameCanvas.loadImage("varjo");
    }catch(Exception e) { }
    reset();
  }
  
  public void reset()
  {
    distance = 0;
    x = 0;
    previousDistance = 0;
    previousX = 0;
    speed = 0;
    active = true;
    stunTimer = 0;
    lean = 0;
    steered = false;
    sparkleSpin = 0;
    highGear = false;
    // While this flag is set, update skips updateSpeed, so the scooter does not accelerate until
    // the first toggleGear call clears it.
    gearSkipPending = true;
    gameOver = false;
  }
  
  public void releaseImages()
  {
    scooterFrames = null;
    idleFrame = null;
    reactionFrame = null;
    sparklesImage = null;
    loveBarImage = null;
    shadowImage = null;
    hudImage = null;
  }
  
  public void setDeltaTime(int deltaTime)
  {
   this.deltaTime = deltaTime;
  }
    
  /**
   * Does nothing for 1800 ms after jumpStartTime, and only counts down while stunned. High gear
   * above 32000 adds (620 - speed/128)·dt/256; at speed 40000 and dt 256 that adds 308. Low gear
   * below 38400 adds (1520 - speed/32)·dt/256, so 1520 from rest. Above 38400, low gear takes away
   * 768·dt/256.
   */
  public void updateSpeed()
  {
    if(!active)
      return;
    long time = System.currentTimeMillis();
    if(time - jumpStartTime > 0 && time - jumpStartTime < 1800)
      return;
    if(stunTimer > 0)
    {
      if((stunTimer -= deltaTime) < 0)
        stunTimer = 0;
    } else
    {
      onGround = true;
      if(highGear)
      {
        if(speed > 32000)
        {
          speed += (620-(speed >> 7)) * deltaTime >> 8;
        }
        else
          speed += 35 * deltaTime >> 8;
      } else
      {
        if(speed < 38400)
        {
          speed += (1520-(speed >> 5)) * deltaTime >> 8;
        }
        else
          speed -= (768) * deltaTime >> 8;
      }
    }
  }
  
  /**
   * Slows by a level-specific amount and never goes below 0. Levels other than 1 to 3 only set
   * jumped.
   */
  public void applyDrag()
  {
    jumped = true;
    switch(level)
    {
      case 1: speed -= 1322 * deltaTime >> 8; break;
      case 2: speed -= 1264 * deltaTime >> 8; break;
      case 3: speed -= 1022 * deltaTime >> 8; break;
    }
    if(speed < 0)
      speed = 0;
  }

  public void toggleGear()
  {
    if(gearSkipPending)
    {
      gearSkipPending = false;
      return;
    }
    highGear = !highGear;
  }
  
  /**
   * Direction 1 raises lean and 2 lowers it. For example, from lean 0 with dt 32, lean rises by
   * 864·32 >> 7 = 216.
   */
  public void steer(int inputDirection)
  {
    if(!active)
      return;
    long time = System.currentTimeMillis();
    if(jumpStartTime > time && time - jumpStartTime < 1800)
      return;
    if(inputDirection == 1 && inputDirection != 2)
    {
      // Building lean in the current direction uses 864; counter-steering uses 1280. The value is
      // clamped to +/-7680. steered records that steering was held this frame.
      lean += getAccelFactor(lean >= 0) * deltaTime >> 7;
      if(lean > 7680)
        lean = 7680;
      steered = true;
    }
    if(inputDirection == 2 && inputDirection != 1)
    {
      lean -= getAccelFactor(lean <= 0) * deltaTime >> 7;
      if(lean < -7680)
        lean = -7680;
      steered = true;
    }
  }

  private int getAccelFactor(boolean building)
  {
    if(building)
      return 864;
    else
      return 1280;
  }

  /**
   * 850 scales the track-driven drift in update, and 26 divides lean into a sideways step.
   */
  private int getLeanDivisor(int i)
  {
    if(i == 0)
      return 850;
    if(i == 1)
      return 26;
    return 0;
  }
  
  /**
   * sparkleSpin starts at direction·256 and counts down toward 0 in update. Lean is zeroed when
   * the impulse is zero or opposes the current lean. The scooter also loses one eighth of its
   * speed.
   */
  public void applyImpulse(int direction)
  {
    sparkleSpin = direction << 8;
    if(direction == 0 || (direction < 0 && lean > 0) || (direction > 0 && lean < 0))
    {
      steered   = false;
      lean      = 0;
    }
    speed    -= speed >> 3;
    ScooterGameCanvas.vibrate(100);
    if(System.currentTimeMillis() - ScooterGameCanvas.frameTime >= 1000)
      ScooterGameCanvas.applySetting(1, 11);
  }
  
  public int update(TrackRenderer renderer)
  {
    int ended = 0;
    if(active && !gearSkipPending)
      updateSpeed();
    previousX = x;
    if(active)
    {
      // Sideways drift grows with the track's scrollOffset and with speed/1024.
      x += (renderer.scrollOffset * getLeanDivisor(0) * (speed >> 10) >> 2) * deltaTime >> 18;
    }
    if(lean != 0)
    {
       // For example, lean 7680 with dt 32 moves x by 7680/26 = 295, times 32 and shifted right by
       // 8, giving 36.
       if (lean < 23040)
         x += (lean / getLeanDivisor(1) * deltaTime) >> 8;
       else
         x -= ((92160 - lean) / getLeanDivisor(1) * deltaTime) >> 8;
    }
    // This clamps x to +/-5120.
    if(-x < -5120)
      x = 5120;
    else if(-x > 5120)
      x = -5120;
    // Once inactive, speed drops by one sixteenth each frame.
    if(!active)
      speed -= speed >> 4;
    if(sparkleSpin < 0)
    {
      if((sparkleSpin += deltaTime) > 0)
        sparkleSpin = 0;
    } else if(sparkleSpin > 0)
    {
      if((sparkleSpin -= deltaTime) < 0)
        sparkleSpin = 0;
    }
    previousDistance = distance;
    // Distance grows by speed/16 · dt/256.
    distance += (speed >> 4) * deltaTime >> 8;
    renderer.updateTrackEvents(this);

    // Without steering this frame, lean returns toward 0 at 1280·dt/256 and never overshoots.
    // steered is cleared here, so steer must set it again each frame.
    if(!steered)
    {
      if(lean > 0)
      {
        lean -= (getAccelFactor(false) * deltaTime) >> 8;
        if(lean < 0)
          lean = 0;
      }
      else if(lean < 0)
      {
        lean += (getAccelFactor(false) * deltaTime) >> 8;
        if(lean > 0)
          lean = 0;
      }
    }
    else
      steered = false;
    // distance >> 8, divided by 40, gives the segment. With finishSegment 50, this is true once
    // distance is at least 1960·256 = 501760. It then applies drag every frame, marks the scooter
    // inactive, returns 1, and sets gameOver once speed reaches 0.
    if((distance >> 8) / 40 > renderer.trackData.finishSegment - 2)
    {
      applyDrag();
      if(speed == 0)
        gameOver = true;
      active  = false;
      ended   = 1;
    }
    previousJumped = jumped;
    jumped = onGround = false;
    return ended;
  }

  public void draw(Graphics g, AlphaGraphics alpha, int screenWidth, int screenHeight)
  {
  
    // Level 2 uses wider lean steps: lean 7680 gives frame 2 there and frame 3 on other levels.
    // For 500 ms after shakeStartTime, the frame is instead derived from the clock, changing every
    // 128 ms.
    int frame = level == 2 ? (lean / 15) >> 8 : (lean / 10) >> 8;
    if(System.currentTimeMillis() - shakeStartTime < 500)
      frame = ((int)System.currentTimeMillis() >> 7) % 3 - 1;

    if(level == 2)
    {
      if(frame < -2)
        frame = -2;
      else if(frame > 2)
        frame = 2;
    }
    else
    {
      if(frame < -3)
        frame = -3;
      else if(frame > 3)
        frame = 3;
    }

    g.drawImage(shadowImage, screenWidth >> 1, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
    int y = frame == 0 ? 0 : 1;
    boolean jumping = System.currentTimeMillis() - jumpStartTime < 1800;
    if(jumping)
      y = -(MathTables.sineTable[(int)(System.currentTimeMillis() - jumpStartTime) / 10] >> 10) * 384 >> 8;
    if(jumping)
      g.drawImage(reactionFrame, screenWidth >> 1, screenHeight - 1 + y, Graphics.BOTTOM | Graphics.HCENTER);
    else
    {
      // When upright and moving, the idle frame shows on even frames, giving a two-frame
      // alternation.
      if(frame == 0 && speed > 0 && (RaceCanvas.totalFrames & 1) == 0)
        g.drawImage(idleFrame, screenWidth >> 1, screenHeight - 1 + y, Graphics.BOTTOM | Graphics.HCENTER);
      else
      {
        // Only five lean images exist, so frames are clamped to ±2 here even where ±3 was allowed
        // above.
        if(frame < -2)
          frame = -2;
        else if(frame > 2)
          frame = 2;
        if(frame < 0)
          frame = 2 - frame; // -1 and -2 map to frames 3 and 4
        g.drawImage(scooterFrames[frame], screenWidth >> 1, screenHeight - 1 + y, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
    if(sparkleSpin != 0)
    {
      int dir = sparkleSpin < 0 ? -1 : 1;
      // The sparkles sit 20 px to the side given by the sign of sparkleSpin, alternating between
      // two frames on even and odd totalFrames.
      TrackRenderer.drawClipped(sparklesImage, (RaceCanvas.totalFrames & 1) == 0 ? 0 : 19, 0, (RaceCanvas.totalFrames & 1) == 0 ? 19 : 35, 39, g, (screenWidth >> 1) + 20 * dir - ((RaceCanvas.totalFrames & 1) == 0 ? 10 : 18), screenHeight - 35);
    }
  }
  
  /**
   * The gear marker has three positions: pending, high and low. High gear blinks below speed 33280
   * and low gear blinks at or above it, each on for 256 ms of every 512. The bar is speed·42/300
   * >> 8 pixels wide: speed 38400 gives 21 of 42, and 76800 fills it.
   */
  public void drawHud(Graphics g, AlphaGraphics alpha, int screenWidth, int screenHeight, int timeMs)
  {
    TrackRenderer.drawClipped(hudImage, 13, 0, 28, 38, g, screenWidth - 34, 6 + (screenHeight - 48));
    if(gearSkipPending)
    {
      TrackRenderer.drawClipped(hudImage, 0, 0, 13, 13, g, screenWidth - 34 + 13, 29 + (screenHeight - 48));
    } else if (highGear)
    {
      TrackRenderer.drawClipped(hudImage, 0, 0, 13, 13, g, screenWidth - 34 + 13, 9 + (screenHeight - 48));
      TrackRenderer.drawClipped(hudImage, 4, 39, 4, 5, g, screenWidth - 34 + 7, 13 + (screenHeight - 48));
      if(speed < 33280 && (System.currentTimeMillis() & 511) < 256)
        TrackRenderer.drawClipped(hudImage, 0, 26, 13, 13, g, screenWidth - 34 + 13, 9 + (screenHeight - 48));
    }
    else
    {
      TrackRenderer.drawClipped(hudImage, 0, 0, 13, 13, g, screenWidth - 34 + 13, 19 + (screenHeight - 48));
      TrackRenderer.drawClipped(hudImage, 0, 39, 4, 5, g, screenWidth - 34 + 7, 23 + (screenHeight - 48));
      if(speed >= 33280 && (System.currentTimeMillis() & 511) < 256)
        TrackRenderer.drawClipped(hudImage, 0, 13, 13, 13, g, screenWidth - 34 + 13, 19 + (screenHeight - 48));
    }
    TrackRenderer.drawClipped(loveBarImage, 0, 0, 42, 16, g, 3, 161);
    int barLength = (speed * 42 / 300) >> 8;
    TrackRenderer.drawClipped(loveBarImage, 42, 0, barLength, 16, g, 3, 161);
  }

}
