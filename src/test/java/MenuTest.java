import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet starts on its main menu, and LEFT and RIGHT
 * cycle the menu's items both ways.
 */
public class MenuTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void arrowsCycleTheMainMenuBothWays() throws Exception {
    Object menu = Phone.actor(0);
    assertEquals(0, Phone.call(menu, "getValue"));
    int[] rightThenLeft = {Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT, Canvas.LEFT};
    // Four RIGHTs from 0 wrap past 3 back to 0; LEFT from 0 wraps to 3.
    int[] values = {1, 2, 3, 0, 3, 2};
    for (int i = 0; i < values.length; i++) {
      Phone.press(rightThenLeft[i]);
      assertEquals(values[i], Phone.await(values[i], menu, "getValue"));
      // A move while the menu scrolls is refused, so each press waits for the last scroll to end.
      settle(menu);
    }
  }

  // waits until the menu's scrolling ends, when it takes the next move
  static void settle(Object menu) throws Exception {
    for (int i = 0; i < 100 && !Phone.get(menu, "currentPos").equals(Phone.get(menu, "targetPos")); i++) {
      Thread.sleep(50);
    }
  }
}
