/*
 * Drives the running MIDlet to the main menu's exit item and checks that the game thread ends and
 * the emulator stops reporting that MIDlet as current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu's exit item ends the MIDlet and its game thread.
 */
public class ExitTest {
  @Test
  public void exitEndsTheMidlet() throws Exception {
    Phone.start();
    Object midlet = MIDletBridge.getCurrentMIDlet();
    Thread game = (Thread) Phone.get(Phone.type("Midlet"), "gameThread");
    Phone.press(Canvas.LEFT);
    // One LEFT is expected to reach value 3, the EXIT action in GameCanvas.
    assertEquals(3, Phone.await(3, Phone.actor(0), "getValue"));
    Phone.press(Canvas.FIRE);
    game.join(5000);
    assertFalse(game.isAlive());
    // Polls up to 5 s, since the current MIDlet may change some time after the game thread ends.
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
      Thread.sleep(50);
    }
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
