/*
 * Sends only through standard output, where the sms connection prints each delivered message as
 * one line. It picks the tell item and submits the number box twice: once with a number, expecting
 * one "SMS to" line with string 12, and once empty, expecting no line and a game that still takes
 * keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Tell a friend by SMS, through the SMS centre's stand-in.
 */
public class SmsTest {
  @Test
  public void numberAndOkSendTheMessageAndAnEmptyNumberSendsNothing() throws Exception {
    Phone.start();
    ByteArrayOutputStream delivered = new ByteArrayOutputStream();
    // Autoflush makes each println readable as soon as the sender finishes.
    System.setOut(new PrintStream(delivered, true, "UTF-8"));
    Object canvas = Phone.get(Phone.type("Midlet"), "gameScreen");
    String message = (String) Phone.call(Phone.type("SpriteRenderer"), "getString", 12);

    // Two RIGHTs are expected to reach item 2; settle lets the first scroll end, since a move is
    // refused while the menu scrolls.
    Phone.press(Canvas.RIGHT);
    MenuTest.settle(Phone.actor(0));
    Phone.press(Canvas.RIGHT);
    assertEquals(2, Phone.await(2, Phone.actor(0), "getValue"));
    send(canvas, "+79001234567");
    assertTrue(delivered.toString("UTF-8").contains("SMS to +79001234567: " + message + System.lineSeparator()));

    delivered.reset();
    send(canvas, "");
    assertFalse("nothing delivered", delivered.toString("UTF-8").contains("SMS to"));
    MenuTest.settle(Phone.actor(0));
    Phone.press(Canvas.RIGHT);
    assertEquals("the game goes on", 3, Phone.await(3, Phone.actor(0), "getValue"));
  }

  // chooses the item, types the number and sends
  private static void send(Object canvas, String number) throws Exception {
    Phone.press(Canvas.FIRE);
    TextBox box = (TextBox) Phone.shown(TextBox.class);
    box.setString(number);
    // Fires the send command as a key would, so commandAction starts the SmsSender.
    Phone.display().commandAction((Command) Phone.get(canvas, "send"), box);
    Object sms = Phone.get(canvas, "sms");
    // Polling finished makes the output check wait for the send thread, even when sending fails.
    assertEquals(Boolean.TRUE, Phone.await(Boolean.TRUE, sms, "finished"));
    assertTrue(Phone.shown(Canvas.class) instanceof Canvas);
  }
}
