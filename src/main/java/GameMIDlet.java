/*
 * Builds a MIDlet whose constructor stores itself in a static instance and starts a thread that
 * repaints the canvas at a fixed interval, while startApp runs a shop object on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
  implements Runnable
{
  static Display display;
  GameCanvas gameCanvas = new GameCanvas();
  Thread loopThread;
  static GameMIDlet instance;
  /**
   * Milliseconds between repaints, read on every pass of the loop.
   */
  static short frameDelay = 100;

  public void startApp()
  {
    new Thread(new shop(this)).start();
  }

  public void pauseApp()
  {
    gameCanvas.hideNotify();
  }

  public void destroyApp(boolean paramBoolean)
  {
  }

  public static void exit() { instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null; }

  // Repaints the canvas every frameDelay milliseconds
  public void run()
  {
    // Exceptions, including interruption, are swallowed, so the loop never ends.
    while (true)
      try
      {
        Thread.sleep(frameDelay);
        gameCanvas.repaint();
      }
      catch (Exception localException)
      {
      }
  }

  public GameMIDlet()
  {
    instance = this;
    loopThread = new Thread(this);
    loopThread.start();
  }

  public void startApp0123456789()
  {
    // display is static, so only the first call shows the canvas; later calls only call
    // showNotify.
    if (display == null)
    {
      display = Display.getDisplay(this);
      display.setCurrent(gameCanvas);
    }
    else {
      gameCanvas.showNotify();
    }
  }
  public void pauseApp0123456789() {
    pauseApp();
  }

  public void destroyApp0123456789(boolean paramBoolean) {
    destroyApp(paramBoolean);
  }
}
