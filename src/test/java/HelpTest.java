/*
 * Opens the help panel in the live MIDlet and pages it by keys, then calls the renderer's wrapText
 * and the panel's setText, scrollDown and scrollUp directly. The tests share one emulator, so
 * panel() fetches the panel from the game screen each time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The help pages in the sliding panel, and the wrapping and paging
 * they rest on.
 */
public class HelpTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  static Object panel() throws Exception {
    return Phone.get(Phone.get(Phone.type("Midlet"), "gameScreen"), "panel");
  }

  @Test
  public void helpOpensPagesDownAndUpAndCloses() throws Exception {
    Object panel = panel();
    // FIRE runs the main menu's current item, expected to be help; phase 3 is the open panel,
    // which gets the keys in GameCanvas.keyPressed.
    Phone.press(Canvas.FIRE);
    assertEquals((byte) 3, Phone.await((byte) 3, panel, "getPhase"));
    // More than two pages of text are needed so that both DOWN presses move a whole page.
    int page = ((Integer) Phone.get(panel, "linesPerPage")).intValue();
    assertTrue("three pages at least", ((Object[]) Phone.get(panel, "lines")).length > 2 * page);
    assertEquals(0, Phone.get(panel, "firstLine"));
    Phone.press(Canvas.DOWN);
    assertEquals(page, Phone.await(page, panel, "firstLine"));
    Phone.press(Canvas.DOWN);
    assertEquals(2 * page, Phone.await(2 * page, panel, "firstLine"));
    Phone.press(Canvas.UP);
    assertEquals(page, Phone.await(page, panel, "firstLine"));
    Phone.press(Canvas.FIRE);
    // Phase 1 is the closed panel, where LEFT, RIGHT and FIRE go to the main menu again.
    assertEquals((byte) 1, Phone.await((byte) 1, panel, "getPhase"));
    Phone.press(Canvas.RIGHT);
    assertEquals("the keys are the menu's again", 1, Phone.await(1, Phone.actor(0), "getValue"));
  }

  @Test
  public void wrapBreaksAtSpacesSignsAndNewlines() throws Exception {
    // the glyphs are 5 px wide: wrapping counts 6 px a char
    Class renderer = Phone.type("SpriteRenderer");
    assertArrayEquals(new String[] {"аа бб", "вв"}, (Object[]) Phone.call(renderer, "wrapText", "аа бб вв", 0, 30));
    // With 30 px a line holds five chars: the hyphen stays on the first line, and in "аа бб" the
    // five chars fit before the next space.
    assertArrayEquals(new String[] {"аааа-", "бббб"}, (Object[]) Phone.call(renderer, "wrapText", "аааа-бббб", 0, 30));
    assertArrayEquals(new String[] {"аа", "бб"}, (Object[]) Phone.call(renderer, "wrapText", "аа\nбб", 0, 60));
  }

  @Test
  public void pagingStaysInsideTheText() throws Exception {
    Object panel = panel();
    Phone.call(panel, "setText", "а", 0);
    int page = ((Integer) Phone.get(panel, "linesPerPage")).intValue();
    StringBuffer text = new StringBuffer("а");
    // This makes 1 + 2·page lines, so two DOWNs reach 2·page, the last page's start, and a third
    // stays there; UP steps back a page and stops at 0.
    for (int i = 0; i < 2 * page; i++) {
      text.append("\nа");
    }
    Phone.call(panel, "setText", text.toString(), 0);
    int[] downs = {page, 2 * page, 2 * page};
    for (int i = 0; i < downs.length; i++) {
      Phone.call(panel, "scrollDown");
      assertEquals(downs[i], Phone.get(panel, "firstLine"));
    }
    int[] ups = {page, 0, 0};
    for (int i = 0; i < ups.length; i++) {
      Phone.call(panel, "scrollUp");
      assertEquals(ups[i], Phone.get(panel, "firstLine"));
    }
  }
}
