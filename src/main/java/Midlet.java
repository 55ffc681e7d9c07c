import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet class which can create the game canvas object and start the canvas thread.
 */
public class Midlet extends MIDlet {
  private static GameCanvas gameScreen;
  private static Thread gameThread;

  /**
   * Entry point of the application.
   * Called when MIDlet starts.
   * Start the game canvas main thread to run the program.
   * Only the first time will it do the initialization; later calls
   * just notify the game canvas that it is shown again.
   */
  protected void startApp() throws MIDletStateChangeException {
    // The platform can call startApp again after a pause, so the null check keeps a single canvas
    // and a single game thread.
    if (Midlet.gameThread == null) {
      Midlet.gameScreen = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(gameScreen);
      Midlet.gameThread = new Thread(gameScreen);
      Midlet.gameThread.start();
    } else {
      // On a resume the existing canvas is only told it is visible again.
      Midlet.gameScreen.showNotify();
    }
  }
  

  /**
   * Lifecycle method which is called when the MIDlet is paused.
   * Here we just notify the gameScreen that it is hidden.
   */
  protected void pauseApp() {
      Midlet.gameScreen.hideNotify();
  }


  /**
   * Indicates that this MIDlet has entered the "Destroyed" state. We sleep
   * for a short interval (200 ms) and then notify the platform that the
   * MIDlet is destroyed.
   */
  protected void destroyApp(boolean unconditional)
                            throws MIDletStateChangeException {
    try {
      // Waits 200 ms before reporting destruction; an interrupt only cuts the wait short.
      Thread.sleep(200);
    } catch (InterruptedException e) {
    }
    notifyDestroyed();
  }

}
