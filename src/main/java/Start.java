import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it creates the game canvas once and makes it current.
 */
public class Start extends MIDlet
{
  private ScooterGameCanvas canvas;

  public void startApp()
  {
    // startApp runs again after every pause, so the canvas is only built once.
    if(canvas == null)
    {
      canvas = new ScooterGameCanvas(this, Display.getDisplay(this));
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  public void pauseApp() { }

  public void destroyApp(boolean unconditional) { }

  public void quit()
  {
    // The system does not call destroyApp after notifyDestroyed, so quit calls it first.
    destroyApp(true);
    notifyDestroyed();
  }
}
