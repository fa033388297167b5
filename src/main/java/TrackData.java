import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * One picnic's track, read from /d.b. The file holds the six tracks one after another, padded to
 * 3425 bytes, then a string that is not used and the help text, both as UTF. A track is, in the
 * order read:
 * - byte scenery (1-3), byte roadColorIndex (0-12), short initialPos, short finishSegment,
 *   short levelCount;
 * - seven channels: elevation, curve, slope, spriteFlags, objectType, checkpointFlag and
 *   colorBits, each a short run count and that many runs of (unsigned byte steps, short value),
 *   which together cover the levelCount steps; a spriteFlags value is the fence or post code 1-6,
 *   returned in bits 16-19;
 * - a short object count and that many objects of (short x, short position, byte type), in
 *   ascending position;
 * - a short icon count and that many icons of (short step, byte value).
 * Steps before the track or past its end read as a straight, flat, empty road.
 */
public class TrackData
{
  public Channel elevation = new Channel(0, 0);
  public Channel curve = new Channel(1, 256);
  public Channel slope = new Channel(2, 256);
  public Channel spriteFlags = new Channel(3, 0);
  public Channel objectType = new Channel(4, 0);
  public Channel checkpointFlag = new Channel(5, 0);
  public Channel colorBits = new Channel(6, 0);
  public int scenery;
  public int roadColorIndex;
  public int initialPos;
  public int finishSegment;
  public int levelCount;
  /**
   * The decoded value of each channel for each step, indexed [channel][step].
   */
  public int[][] segmentTable;
  public int[] pickupHeights;
  private int[][] objectList;
  private int[][] iconList;
  private Vector[] objects;
  /**
   * One shared empty Vector for every step without objects; callers must not add to it.
   */
  private static final Vector noObjects = new Vector();

  /**
   * One per-step channel of the track.
   */
  public class Channel
  {
    private int row;
    private int outside;

    Channel(int row, int outside)
    {
      this.row = row;
      this.outside = outside;
    }

    /**
     * The table answers any step directly, so the first-row-of-a-frame hint is not needed.
     */
    public int value(int step, boolean first)
    {
      // Steps outside 0 to levelCount-1 get the channel's outside value, such as 256 for curve.
      return step >= 0 && step < levelCount ? segmentTable[row][step] : outside;
    }
  }

  public TrackData(InputStream stream, int track)
  {
    DataInputStream in = new DataInputStream(stream);
    try
    {
      // The tracks are read in turn until the chosen one; each read replaces the last.
      for(int i = 0; i <= track; i++)
        read(in);
      in.close();
    } catch(IOException e)
    {
      // Wrapped as unchecked, so a truncated or missing /d.b fails the constructor here.
      throw new RuntimeException(e.toString());
    }
    // reset works on the last track read, which is the chosen one.
    reset();
  }

  private void read(DataInputStream in) throws IOException
  {
    scenery = in.readByte();
    roadColorIndex = in.readByte();
    initialPos = in.readShort();
    finishSegment = in.readShort();
    levelCount = in.readShort();
    // Runs that cover fewer steps leave the rest 0. Runs that cover more throw
    // ArrayIndexOutOfBoundsException.
    segmentTable = new int[7][levelCount];
    for(int row = 0; row < segmentTable.length; row++)
    {
      int step = 0;
      for(int runs = in.readShort(); runs > 0; runs--)
      {
        // Read unsigned, so a single run covers up to 255 steps.
        int steps = in.readUnsignedByte();
        int value = in.readShort();
        // Row 3 is spriteFlags, so post code 1 is stored as 65536.
        if(row == 3)
          value <<= 16;
        while(steps-- > 0)
          segmentTable[row][step++] = value;
      }
    }
    objectList = new int[in.readShort()][];
    for(int i = 0; i < objectList.length; i++)
      objectList[i] = new int[] { in.readShort(), in.readShort(), in.readByte() };
    iconList = new int[in.readShort()][];
    for(int i = 0; i < iconList.length; i++)
      iconList[i] = new int[] { in.readShort(), in.readByte() };
  }

  /**
   * Builds the objects and icons anew from the track, so fruits taken (666) and icons shown
   * (lowered by 64) in an earlier race are back.
   */
  public void reset()
  {
    objects = new Vector[levelCount];
    for(int i = 0; i < objectList.length; i++)
    {
      // A step is 40 position units, so position 85 goes to step 2. A position at or past
      // levelCount*40 throws.
      int step = objectList[i][1] / 40;
      if(objects[step] == null)
        objects[step] = new Vector();
      // The race changes these copies, so objectList always keeps the values as read.
      objects[step].addElement(new int[] { objectList[i][0], objectList[i][1], 0, 0, objectList[i][2] });
    }
    pickupHeights = new int[levelCount];
    // -5 marks a step without an icon.
    for(int i = 0; i < levelCount; i++)
      pickupHeights[i] = -5;
    // If two icons share a step, the later one wins.
    for(int i = 0; i < iconList.length; i++)
      pickupHeights[iconList[i][0]] = iconList[i][1];
  }

  /**
   * The objects of one step: int[5] of x, position along the track, screen x, screen y, type.
   */
  public Vector objectsAt(int step, boolean first)
  {
    if(step < 0 || step >= levelCount || objects[step] == null)
      return noObjects;
    return objects[step];
  }
}
