/*
 * Runs the picnic-selection menu: twelve unlock flags, paged six at a time, plus six score/name
 * records, all kept in the record named "pD" through the canvas. The constructor loads the records
 * and enters state 4, the picnic picker, which paint draws and handleKey drives. selectedIndex,
 * pageIndex and menuState are shared by painting, key handling and setState. handleKey moves the
 * cursor past locked picnics and reports a choice through its return value and chosenPicnic.
 * unload saves the records and drops the images and labels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PicnicSelectMenu
  implements CommandListener
{
  public static String[] mainMenuLabels =
    {
	"Race",
	"Love meter",
	"Options",
	"Help",
	"Exit game",
	"",
	"Sound",
	"Vibration",
	"Backlight",
	"",
	"",
	"Resume game",
	"Restart level",
	"Options",
	"Exit to main menu",
	"Exit game",
	""
    };
  
  /**
   * Read by position: 0 and 1 are the bottom title and subtitle, 2 is a hint, 10 to 15 are the six
   * picnic names, 21 and 23 go to RaceCanvas, and 22 marks a completed picnic.
   */
  public static String[] uiLabels =
    {
	"Select",
	"Back",
	"Select race",
	"Tracks completed:",
	"Normal",
	"Hard",
	"",
	"",
	"",
	"",
	"Picnic heaven",
	"Country camp",
	"Sunny forest",
	"Mountain lake",
	"Seaside harbour",
	"River plaza",
	"",
	"",
	"",
	"",
	"",
	"Picnic love:",
	"Picnic completed!",
	"Total love:",
	""
    };
	
	
  public static String creditsText =
	"Scooter Lovers \u00a4 \u00a4Get to the picnic spot before it's taken! Collect fruits and perform impressive jumps to boost your Love Meter. Switch to high gear for more speed. Use low gear to clear dangerous curves and accelerate after crashes. \u00a4 \u00a4" +
	"The scooter accelerates automatically. Use left and right or 4 and 6 to steer, up and down or 5 to switch gears. \u00a4 \u00a4" +
	"About \u00a4Copyright Example Studio Inc 2003. All rights reserved. \u00a4 \u00a4" +
	"This game is protected by copyright and is proprietary to Example Studio Inc. Any copying, modification, distribution or public display of this game without the written consent of Example Studio Inc is strictly prohibited. \u00a4 \u00a4" +
   	"Producer: \u00a4Jane Doe \u00a4 \u00a4Technical Director: \u00a4John Doe \u00a4 \u00a4Lead Game Designer: \u00a4Alex Doe \u00a4 \u00a4Programmer: \u00a4Sam Doe \u00a4 \u00a4Graphic Designer: \u00a4Robin Doe \u00a4Kim Doe \u00a4 \u00a4Sound designer: \u00a4Chris Doe \u00a4 \u00a4Post Production: \u00a4Pat Doe \u00a4 \u00a4email: info@ studio.example \u00a4";
	
  private char[] loveMessage =
	"Hey lovebirds you made it! Smell the flowers and feel the peace. Kiss your partner and enjoy the cheese. Find the perfect spot, make it hot. Your love will never stop.".toCharArray();
	
  private String[][] creditsNames =
    {
	{ "Producer", "Jane Doe" },
	{ "Technical director", "John Doe" },
	{ "Lead game designer", "Alex Doe" },
	{ "Programmer", "Sam Doe" },
	{ "Graphic designers", "Robin Doe", "Kim Doe" },
	{ "Sound designer", "Chris Doe" },
	{ "Post production", "Pat Doe" }
    };
	
  public static String pressAnyKeyText = "Press any key";
	
  private ScooterGameCanvas canvas;
  private Display display;
  private Graphics graphics;
  private int screenWidth;
  private int screenHeight;
  private Image backgroundImage;
  private Image heartImage;
  public boolean[] unlockedPicnics;
  private int menuState;
  private int selectedIndex;
  private int savedSelection = 0;
  public int pageIndex;
  public int chosenPicnic;
  public boolean picnicChosen;
  public boolean dirty;
  private String titleText;
  private String subtitleText;
  private String hintText;
  private String[] labels;
  public String[] recordNames;
  public int[] recordScores;
  private byte[] timeLimitOffsets;
  private byte cheatKeyCount = 0;
  private Object lock = new Object();
  private boolean commandDone = false;
  
  /**
   * labels must be set before setState, which reads labels[0]. loadRecords must run before
   * setState(4), which reads unlockedPicnics. When withImages is false, both images stay null.
   */
  public PicnicSelectMenu(ScooterGameCanvas canvas, Display display, int index, int width, int screenHeight, boolean withImages)
  {
    this.canvas = canvas;
    this.display = display;
    this.screenWidth = width;
    this.screenHeight = screenHeight;
    labels = uiLabels;
    RaceCanvas.picnicLoveLabel = labels[21];
    RaceCanvas.totalLoveLabel = labels[23];
    
    if(withImages)
    {
      backgroundImage = ScooterGameCanvas.loadImage("l");
      heartImage = ScooterGameCanvas.loadImage("heart");
    }
    loadRecords();
    setState(4);
    // Only entries 6 to 11 are read, by getTimeLimit at chosenPicnic + 6.
    timeLimitOffsets = new byte[] { 
                -2, 3, -27, -22, -22, -32, 
                -42, -37, -52, -37, -22, -38 };
  }
  
  /**
   * Drops the labels, the images and the time limits, then saves the records.
   */
  public void unload()
  {
    backgroundImage = null;
    heartImage      = null;
    labels          = null;
    timeLimitOffsets = null;
    saveRecords();
  }
  
  public void paint(Graphics g)
  {
    graphics = g;
    AlphaGraphics alpha = RenderContextProvider.getRenderer(graphics);
    graphics.setFont(ScooterGameCanvas.font);
    ScooterGameCanvas.tileBackground(graphics, backgroundImage, screenWidth, screenHeight);
    
    if(menuState == 4)
    {
      // With row height r = font height - 3, the box starts 8.5 rows above the bottom and is 7
      // rows tall. For r = 12 and height 208, it starts at y = 208 - 96 - 6 = 106 and ends at y =
      // 190.
      drawBox(graphics, alpha, -1, screenHeight - 8 * (ScooterGameCanvas.font.getHeight() - 3) - (ScooterGameCanvas.font.getHeight() - 3 >> 1), screenWidth + 1, 7 * (ScooterGameCanvas.font.getHeight() - 3));
      // The flag checked is the highlighted picnic's own flag, so "completed" appears only for
      // picnics that were actually unlocked, not for those open through the previous picnic.
      if(unlockedPicnics[pageIndex * 6 + selectedIndex])
	ScooterGameCanvas.drawColoredText(graphics,
		labels[22], screenWidth >> 1,
		(ScooterGameCanvas.font.getHeight() - 3) * 1 + 2,
		Graphics.TOP | Graphics.HCENTER, 0xffff008f);
      drawMenu(graphics, alpha, new String[]
        {
          getPicnicLabel(0),
          getPicnicLabel(1),
          getPicnicLabel(2),
          getPicnicLabel(3),
          getPicnicLabel(4),
          getPicnicLabel(5)
        } , null);
    }
    drawShadowedText(graphics, titleText, 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
    drawShadowedText(graphics, subtitleText, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * A picnic is playable if its own flag is set or the previous picnic on the same page is set.
   * The first picnic of each page (i % 6 == 0) needs its own flag. For example, with only flag 0
   * set, picnic 1 is playable and picnic 2 is not.
   */
  private boolean isPicnicUnlocked(int i)
  {
    if(unlockedPicnics[i])
      return true;
    try
    {
      if(i % 6 == 0)
        return false;
      return unlockedPicnics[i - 1];
    } catch(Exception e) { }
    return false;
  }
  
  /**
   * A locked picnic gets a trailing space, which drawMenuItem detects with endsWith(" ") to draw
   * it grey.
   */
  private String getPicnicLabel(int i)
  {
    StringBuffer s = new StringBuffer(labels[10 + i]);
    if (!isPicnicUnlocked(pageIndex * 6 + i))
      s.append(" ");
    return s.toString();
  }

  private void drawMenu(Graphics g, AlphaGraphics alpha, String[] items, String[] values)
  {
    // For six items with r = 12 and height 208: boxH = 96 and top = 208 - 96 - 6 = 106, so the
    // first row is at y = 112. k counts only non-empty items, so the highlight index matches the
    // visible position.
    int boxH = (items.length + 2) * (ScooterGameCanvas.font.getHeight() - 3);
    int boxW = maxStringWidth(items, ScooterGameCanvas.font) + 10;
    int top = screenHeight - boxH - (ScooterGameCanvas.font.getHeight() - 3 >> 1);
    boxW += 15;
    for (int i = 0, k = 0; i < items.length; i++)
      if(!items[i].equals(""))
        drawMenuItem(k++, g, items[i], null, top + i * (ScooterGameCanvas.font.getHeight() - 3) + (ScooterGameCanvas.font.getHeight() - 3 >> 1), boxW);
  }

  private void drawMenuItem(int i, Graphics g, String label, String value, int y, int boxW)
  {
    ScooterGameCanvas.drawColoredText(g,
		label, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER,
		(selectedIndex == i) ? 0xffffffff : (((label.endsWith(" ")) ? 0xffaaaaaa : 0xffff008f)));
    // The cursor is right-anchored 4 px to the left of the centred label's left edge.
    if(selectedIndex == i)
      g.drawImage(ScooterGameCanvas.cursorImage, (screenWidth >> 1) - (ScooterGameCanvas.font.stringWidth(label) >> 1) - 4, y + 3, Graphics.TOP | Graphics.RIGHT);
  }
  
  /**
   * The black copy is drawn 1 px down and right first, so the white text lands on top of it.
   */
  private void drawShadowedText(Graphics g, String text, int x, int y, int anchor)
  {
    g.setColor(0xff000000);
    g.drawString(text, x + 1, y + 1, anchor);
    g.setColor(0xffffffff);
    g.drawString(text, x, y, anchor);
  }

  public static void drawBox(Graphics g, AlphaGraphics alpha, int x, int y, int w, int h)
  {
    g.setColor(0xff446677);
    g.fillRect(x, y, w, h);
    
    g.setColor(0xff000000);
    g.drawRect(x, y, w, h);
  }

  /**
   * Returns 0 for an empty array.
   */
  public static int maxStringWidth(String[] strings, Font font)
  {
    int widest = 0;
    for(int i = 0; i < strings.length; i++)
    {
      int w = font.stringWidth(strings[i]);
      if(w > widest)
	widest = w;
    }
    return widest;
  }

  
  /**
   * set == -1 counts all twelve flags; any other value counts the six flags of that page.
   */
  public int countUnlocked(int set)
  {
    int unlocked = 0;
    if(set == -1)
    {
      for(int i = 0; i < unlockedPicnics.length; i++)
        if(unlockedPicnics[i])
          unlocked++;
    } else
    {
      for(int i = 0; i < 6; i++)
        if(unlockedPicnics[set * 6 + i])
          unlocked++;
    }
    return unlocked;
  }
  
  public int getTimeLimit()
  {
    // The stored byte is shifted by 127 and turned into milliseconds, so any byte gives a limit
    // from -1000 to 254000.
    return (timeLimitOffsets[chosenPicnic + 6] + 127) * 1000;
  }
  
  /**
   * The flag lives only in memory until saveRecords writes it out.
   */
  public void unlockPicnic(int i, boolean withOpponents, boolean hardMode)
  {
    unlockedPicnics[i] = true;
    selectedIndex = i;
  }

  /**
   * All twelve flags start false, and the six records are reset without saving.
   */
  private void initUnlocks()
  {
    unlockedPicnics = new boolean[12];
    resetRecords(false);
  }

  /**
   * The record holds twelve booleans, then six pairs of an int score and a UTF name; reads must
   * follow the write order in saveRecords. On any failure, the current state is saved instead. If
   * the failure came before initUnlocks, saveRecords first builds the defaults.
   */
  private void loadRecords()
  {
    try
    {
      byte[] data = canvas.readRecord("pD");
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      initUnlocks();
      for (int i = 0; i < unlockedPicnics.length; i++)
        unlockedPicnics[i] = dis.readBoolean();
      for (int i = 0; i < recordScores.length; i++)
      {
        recordScores[i] = dis.readInt();
        recordNames[i] = dis.readUTF();
      }
    }
    catch (Exception e)
    {
      saveRecords();
    }
  }

  public void saveRecords()
  {
    // This guard lets a save run even when loading failed before the flags were created.
    if (unlockedPicnics == null)
      initUnlocks();
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i = 0; i < unlockedPicnics.length; i++)
        dos.writeBoolean(unlockedPicnics[i]);
      for (int i = 0; i < recordScores.length; i++)
      {
        dos.writeInt(recordScores[i]);
        dos.writeUTF(recordNames[i]);
      }
      canvas.writeRecord("pD", baos.toByteArray());
    }
    catch (Exception e) { }
  }

  /**
   * Each of the six slots gets score 0 and name "0". It is written out only when save is set.
   */
  public void resetRecords(boolean save)
  {
    recordScores = new int[6];
    recordNames = new String[recordScores.length];
    for (int i = 0; i < recordScores.length; i++)
    {
      recordScores[i] = 0;
      recordNames[i] = "0";
    }

    if (save)
      saveRecords();
  }
  
  /**
   * Returns 1 when a picnic is chosen, -1 for key code 22, and 0 for every other key or state.
   */
  public int handleKey(int keyCode)
  {
    switch(menuState)
    {
      default:
      	return 0;
      case 4:
      	// pressing 0 five times and then # unlocks every picnic
      	if(keyCode == Canvas.KEY_NUM0)
      	  cheatKeyCount++;
      	else if(keyCode == Canvas.KEY_POUND)
      	{
      	  // The # key always resets the count, so a pound press after any other number of zeros
      	  // unlocks nothing.
      	  if(cheatKeyCount == 5)
      	  	for(int i = 0; i < unlockedPicnics.length; i++)
      	  	  unlockedPicnics[i] = true;
      	  cheatKeyCount = 0;
	}
      	else if(canvas.getGameAction(keyCode) == Canvas.FIRE || keyCode == 21)
        {
          chosenPicnic = selectedIndex;
          picnicChosen = true;
          return 1;
        }
        else if(keyCode == 22)
          return -1;
  	else if(canvas.getGameAction(keyCode) == Canvas.DOWN)
        {
          // The cursor steps forward, wrapping 5 to 0, until it reaches 0 or a playable picnic.
          // Slot 0 is always accepted, so the loop ends. With only flag 0 set, DOWN from 0 stops
          // at 1; the next DOWN passes 2 to 5 and wraps back to 0.
          for(boolean found = false; !found; found = selectedIndex == 0 || isPicnicUnlocked(pageIndex * 6 + selectedIndex))
          {
            if(++selectedIndex > 5)
              selectedIndex = 0;
          }
        } else
        if(canvas.getGameAction(keyCode) == Canvas.UP)
        {
          for(boolean found = false; !found; found = selectedIndex == 0 || isPicnicUnlocked(pageIndex * 6 + selectedIndex))
          {
            if(--selectedIndex < 0)
              selectedIndex = 5;
          }
        }
 
      	break;
    }
    return 0;
  }

  
  /**
   * The selection held before the change is stored in savedSelection, which state 3 later
   * restores. labels must still be loaded, so this cannot run after unload.
   */
  public synchronized void setState(int newState)
  {
    menuState = newState;

    titleText = labels[0];
    subtitleText = labels[1];
    int prevSelection = selectedIndex;
    switch(menuState)
    {
      case 3:
        selectedIndex = savedSelection;
        hintText = labels[2];
      break;

      case 4:
        hintText = "Select picnic";
        selectedIndex = 0;
        // This checks page-0 indices only and keeps the last playable one. With flags 0 and 1 set,
        // picnics 0 to 2 are playable, so the cursor starts at 2.
        for(int i = 0; i < 6; i++)
          if(isPicnicUnlocked(i))
            selectedIndex = i;

      break;
    }
    savedSelection = prevSelection;
  }

  public void commandAction(Command c, Displayable d)
  {
    synchronized(lock)
    {
      // notifyAll must be called while holding lock's monitor, or it throws
      // IllegalMonitorStateException. It wakes any thread waiting on lock.
      lock.notifyAll();
    }
  }

}
