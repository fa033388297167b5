import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sky band above the road: the image "z" tiled across it, shifted by the track's offset plus
 * the scroll that follows the scooter's x and bends.
 */
public class ScrollBackground
{
  private Image skyImage;
  private int offset;

  public ScrollBackground(int offset)
  {
    this.offset = offset;
    skyImage = ScooterGameCanvas.loadImage("z");
  }

  public void draw(Graphics g, int x, int y, int w, int h, int scroll)
  {
    // Without the image the band is left undrawn.
    if(skyImage == null)
      return;
    int tileWidth = skyImage.getWidth();
    // Java's % keeps the sign, so a negative sum already lands in (-tileWidth, 0].
    int shift = (offset + scroll) % tileWidth;
    // The first tile must start at or left of x to leave no gap: width 64 and shift 10 give -54.
    if(shift > 0)
      shift -= tileWidth;
    g.setClip(x, y, w, h);
    // Tiles rest on the bottom of the band and repeat upwards until the band is covered.
    for(int tileY = y + h; tileY > y; tileY -= skyImage.getHeight())
      for(int tileX = x + shift; tileX < x + w; tileX += tileWidth)
        g.drawImage(skyImage, tileX, tileY, Graphics.BOTTOM | Graphics.LEFT);
    // Puts back the full-screen clip for what is drawn next.
    g.setClip(0, 0, TrackRenderer.screenWidth, TrackRenderer.screenHeight);
  }

  public void release()
  {
    skyImage = null;
  }
}
