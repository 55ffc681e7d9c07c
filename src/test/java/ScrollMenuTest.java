/*
 * Builds ScrollMenus directly over a font of 113 glyphs, all 5×5, and passes chosen times to move
 * and update in place of the clock, so each scroll's end is known exactly. It checks that a
 * horizontal menu wraps past both ends and refuses moves while it scrolls, and that a vertical one
 * stops at its ends, shifts its two-line window and lays out a longer label list again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus rest on, on ScrollMenu itself with a font of
 * 5 px glyphs.
 */
public class ScrollMenuTest {
  @BeforeClass
  public static void font() {
    Frame[] glyphs = new Frame[113];
    for (int i = 0; i < glyphs.length; i++) {
      glyphs[i] = new Frame(0, 0, 5, 5);
    }
    SpriteRenderer.font = new Sprite(null, glyphs);
    SpriteRenderer.charAdvances = new byte[] {5, 5};
  }

  @Test
  public void horizontalMenuWrapsBothWaysAndWaitsForItsScroll() {
    // 100 px wide items, scrolling 100 px/s: a move takes 1 s
    ScrollMenu menu = new ScrollMenu(new String[] {"а", "б", "в"}, new int[] {10, 20, 30},
                                     new Frame(0, 0, 100, 12), (byte) 1, 0, -1, 100, 0, null, 0);
    // The move changes the value at once; its 100 px scroll then runs until time 1000.
    menu.move((byte) 1, 0);
    assertEquals(20, menu.getValue());
    assertEquals(1, menu.getSelected());
    menu.update(500);
    // At 500 the scroll is halfway, so this move is ignored.
    menu.move((byte) 1, 500);
    assertEquals("refused while scrolling", 20, menu.getValue());
    menu.update(1000);
    menu.move((byte) 1, 1000);
    // update(2000) ends the scroll that began at 1000.
    menu.update(2000);
    assertEquals(30, menu.getValue());
    menu.move((byte) 1, 2000);
    assertEquals("past the end", 10, menu.getValue());
    menu.update(3000);
    menu.move((byte) 0, 3000);
    assertEquals("past the start", 30, menu.getValue());
    menu.update(4000);
    menu.move((byte) 0, 4000);
    assertEquals(20, menu.getValue());
  }

  @Test
  public void verticalMenuStopsAtBothEndsAndScrollsItsList() throws Exception {
    // two of five lines fit below the 3 px scroll gap (60% of the 5 px part 5)
    ScrollMenu menu = new ScrollMenu(new String[] {"а", "б", "в", "г", "д"}, new int[] {0, 1, 2, 3, 4},
                                     new Frame(0, 0, 100, 13), (byte) 2, 0, -1, 1000, 0,
                                     SpriteRenderer.font, 0);
    // Each move is followed by an update 1 s later, long enough for a scroll at 1000 px/s to end,
    // so every move is taken.
    long time = 0;
    for (int i = 0; i < 5; i++) {
      menu.move((byte) 1, time);
      time += 1000;
      menu.update(time);
    }
    assertEquals("stops at the end", 4, menu.getValue());
    // The two-line window follows the selection: at item 4 it shows items 3 and 4.
    assertEquals(3, Phone.get(menu, "firstVisible"));
    assertEquals(4, Phone.get(menu, "lastVisible"));
    for (int i = 0; i < 5; i++) {
      menu.move((byte) 0, time);
      time += 1000;
      menu.update(time);
    }
    assertEquals("stops at the start", 0, menu.getValue());
    assertEquals(0, Phone.get(menu, "firstVisible"));
    assertEquals(1, Phone.get(menu, "lastVisible"));

    // a longer list of lines is laid out afresh
    menu.setLabels(new String[] {"а", "б", "в", "г", "д", "е", "ж"});
    // Seven moves are one more than needed from item 0, so the last one tests the stop at index 6.
    for (int i = 0; i < 7; i++) {
      menu.move((byte) 1, time);
      time += 1000;
      menu.update(time);
    }
    assertEquals("stops at the new end", 6, menu.getSelected());
    assertEquals(6, Phone.get(menu, "lastVisible"));
  }
}
