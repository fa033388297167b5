/**
 * The sine of each whole degree 0-359 in 16.16 fixed point. Indexes 0-179 are the arc up and
 * down that jumps and bobs follow.
 */
public class MathTables
{
  public static final int[] sineTable = new int[360];

  static
  {
    // Adding 0.5 before the floor rounds to nearest, so sin 30 becomes 32768.
    for(int i = 0; i < sineTable.length; i++)
      sineTable[i] = (int)Math.floor(Math.sin(Math.toRadians(i)) * 65536 + 0.5);
  }
}
