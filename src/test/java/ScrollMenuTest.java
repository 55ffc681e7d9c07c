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
    menu.move((byte) 1, 0);
    assertEquals(20, menu.getValue());
    menu.update(500);
    menu.move((byte) 1, 500);
    assertEquals("refused while scrolling", 20, menu.getValue());
    menu.update(1000);
    menu.move((byte) 1, 1000);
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
}
