import javax.microedition.lcdui.Graphics;

/**
 * The Graphics that RenderContextProvider binds. MIDP 2.0 has no alpha fill, so both setters set
 * the bound Graphics' colour and the alpha byte is dropped.
 */
public class AlphaGraphics
{
 /**
  * Draws through this MIDP Graphics; it must be set before either setter is called.
  */
 public Graphics graphics;

 public void setFillColor ( int argb)
 {
  graphics.setColor(argb);
 }

 /**
  * Takes the same ARGB int as setFillColor, and setColor ignores its top byte.
  */
 public void setAlpha ( int argb)
 {
  graphics.setColor(argb);
 }
}
