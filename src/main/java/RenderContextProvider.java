/*
 * Hands out one shared AlphaGraphics, first pointing it at the caller's Graphics.
 */
import javax.microedition.lcdui.Graphics;

public class RenderContextProvider
{
 private static AlphaGraphics renderer = new AlphaGraphics();
 
 public static AlphaGraphics getRenderer ( Graphics graphics)
 {
  renderer.graphics = graphics;
  return renderer;
 }
}
