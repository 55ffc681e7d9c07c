/*
 * Reads the title scene from pixels: each draw paints one frame into a blank 128×160 image, and
 * find returns the top-left pixel of a placeholder colour, so the tile's place and the nested
 * animation's presence can be checked frame by frame. Other tests set up renderer state by hand,
 * such as a version 31 group, and call the renderer's helpers for sheet time, random numbers and
 * fixed-point math.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title scene behind the menu, read from the pixels the
 * renderer draws, and the renderer's calls for game code.
 */
public class SceneTest {
  // the placeholder colours: sky.png, title.png (the moving tile), ui.png (the nested animation)
  static final int SKY = 0x4080ff;
  static final int TILE = 0xffe000;
  static final int NESTED = 0x20c040;

  /**
   * The game screen, whose paint the tests call directly.
   */
  static Object canvas;
  static Class renderer;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    canvas = Phone.get(Phone.type("Midlet"), "gameScreen");
    renderer = Phone.type("SpriteRenderer");
    // the game thread ends, so that only the test draws with the renderer
    Field running = canvas.getClass().getDeclaredField("running");
    running.setAccessible(true);
    running.set(canvas, Boolean.FALSE);
    ((Thread) Phone.get(Phone.type("Midlet"), "gameThread")).join(5000);
  }

  @Test
  public void titleSceneMovesItsTileOverItsBackground() throws Exception {
    Image first = Image.createImage(128, 160);
    // paint draws at the current time, so two paints 500 ms apart should place the tile
    // differently.
    Phone.call(canvas, "paint", first.getGraphics());
    Thread.sleep(500);
    Image later = Image.createImage(128, 160);
    Phone.call(canvas, "paint", later.getGraphics());
    assertNotNull(find(first, SKY));
    assertEquals("the background's top left", SKY, pixel(first, 0, 0));
    assertNotNull(find(first, TILE));
    // Only the first pixel found is compared; a change in either coordinate counts as movement.
    assertFalse(find(first, TILE)[0] == find(later, TILE)[0] && find(first, TILE)[1] == find(later, TILE)[1]);
  }

  @Test
  public void keysInterpolateAndHoldBeforeTheFirstAndAfterTheLast() throws Exception {
    // x: 8 at 0, 104 at 40, 8 at 80; y: 20 at 10, 50 at 70
    assertArrayEquals("before the first y key", new int[] {8, 20}, find(draw(0, true), TILE));
    // Frame 40 is 30 of the 60 frames between y's keys: 20 + (50 − 20)·30/60 = 35.
    assertArrayEquals("at an x key, between y keys", new int[] {104, 35}, find(draw(40, true), TILE));
    // Frame 75 is 35 of the 40 frames from x's key 104 back to 8: 104 − 96·35/40 = 20; y holds 50
    // after its key at 70.
    assertArrayEquals("between x keys, after the last y key", new int[] {20, 50}, find(draw(75, true), TILE));
  }

  @Test
  public void entryLoopsPastItsLastFrame() throws Exception {
    // 81 frames, 0 to 80
    assertArrayEquals(find(draw(40, true), TILE), find(draw(121, true), TILE));
    // Without looping, the last frame, 80, holds: x back at 8, y at 50.
    assertArrayEquals("held at the end", new int[] {8, 50}, find(draw(121, false), TILE));
    // Past its end, a non-looping draw is expected to return false.
    assertEquals(Boolean.FALSE, Phone.call(renderer, "drawFrame", Image.createImage(128, 160).getGraphics(),
                                           "intro", 0, 0, 1L + 121 * 50, 1L, Boolean.FALSE));
  }

  @Test
  public void byteKeyTimesPast127() {
    // one element, its channel 0 at the body's start: 10 at 100, 20 at 200, 0 at 250
    byte[] element = {10, 1, 0, 0, 1, 8, 0, 0, 0, 0, 0,
                      0, 0, 3, 100, 10, (byte) 200, 20, (byte) 250, 0};
    // Time 150 lies between the keys at 100 and 200, where 200 comes from a signed byte, so the
    // byte must be read as 0 to 255: 10 + (20 − 10)·50/100 = 15.
    SpriteRenderer.updateKeyIndex(element, element, 0, 0, 0, 150, 30);
    assertEquals(15, SpriteRenderer.lastValue);
  }

  @Test
  public void version31LoopsAfterItsLastFrame() {
    // an entry of frames 0 to 10 (500 ms of 50) with only a camera, whose x and y are the frame
    FrameData entry = new FrameData();
    entry.endTime = 500;
    entry.indices = new short[] {0};
    entry.camera = 0;
    entry.data = new byte[] {13, 2, 0, 0, 2, 9, 0, 0, 0, 0, 0, 0, 0, 0,
                             0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 100};
    Hashtable group = new Hashtable();
    group.put("loop", entry);
    // Fresh tables hold only this group, so the lookup under "31" finds this entry; they replace
    // whatever the renderer held.
    SpriteRenderer.groups = new Hashtable();
    SpriteRenderer.groups.put("31", group);
    SpriteRenderer.groupArrays = new Hashtable();
    SpriteRenderer.metaTable = new Hashtable();
    SpriteRenderer.formatVersion = 31;
    SpriteRenderer.unitScale = 50;
    // From start 1, time 1 + 600 is frame 12; 11 frames, 0 to 10, loop, so frame 12 is 12 − 11 =
    // 1, and lastValue holds the camera value read last.
    SpriteRenderer.drawFrameInGroup(null, "loop", "31", 0, 0, 1L + 12 * 50, 1L, true);
    assertEquals("frame 12 is frame 1 again", 1, SpriteRenderer.lastValue);
  }

  @Test
  public void flagChannelHidesTheNestedAnimation() throws Exception {
    // shown from frame 20 to 59
    assertNull(find(draw(10, true), NESTED));
    assertNotNull(find(draw(30, true), NESTED));
    assertNull(find(draw(70, true), NESTED));
  }

  @Test
  public void rendererCallsForGameCode() throws Exception {
    // Element 1 of intro's indices is expected to be the one named star; an unknown name gives -1.
    short[] elements = (short[]) Phone.get(Phone.call(renderer, "findEntry", null, "intro", Boolean.TRUE), "indices");
    assertEquals((int) elements[1], Phone.call(renderer, "findIndex", null, "intro", "star", Boolean.TRUE));
    assertEquals(-1, Phone.call(renderer, "findIndex", null, "intro", "moon", Boolean.TRUE));

    // The time set for intro is expected also on spin in title.anm2, found with the flag false.
    Phone.call(renderer, "setSheetTime", "intro", 12345L);
    assertEquals(12345L, Phone.get(Phone.call(renderer, "findEntry", null, "intro", Boolean.TRUE), "time"));
    assertEquals(12345L, Phone.get(Phone.call(renderer, "findEntry", "/title.anm2", "spin", Boolean.FALSE), "time"));

    // The random calls repeat 20 times, so a bound broken by only some draws is likely caught.
    for (int i = 0; i < 20; i++) {
      int random = ((Integer) Phone.call(renderer, "nextRandom", 10)).intValue();
      assertTrue(random >= 0 && random < 10);
      // up to 9% of the value, in the direction given
      int up = ((Integer) Phone.call(renderer, "jitter", -100, 10, 1)).intValue();
      assertTrue("up", up >= -100 && up <= -91);
      int down = ((Integer) Phone.call(renderer, "jitter", 100, 10, -1)).intValue();
      assertTrue("down", down <= 100 && down >= 91);
    }
    // A bound of 0 gives 0.
    assertEquals(0, Phone.call(renderer, "nextRandom", 0));
    // sin takes degrees and scales by 1024: sin 150° = 0.5 gives 512, sin 210° = −0.5 gives −512,
    // sin −90° = −1 gives −1024.
    assertEquals(512, Phone.call(renderer, "sin", 150));
    assertEquals(-512, Phone.call(renderer, "sin", 210));
    assertEquals(-1024, Phone.call(renderer, "sin", -90));
    // Both results fit a scale of 100 with rounding to nearest: 3·50/100 = 1.5 gives 2, and
    // 2·100/3 = 66.7 gives 67.
    assertEquals("rounded", 2, Phone.call(renderer, "roundMul", 3, 50));
    assertEquals(67, Phone.call(renderer, "divScaled", 2, 3));
  }

  // draws the overlay entry "intro" at a frame, 50 ms each
  static Image draw(int frame, boolean loop) throws Exception {
    // A blank image for each draw, so find sees only this frame.
    Image image = Image.createImage(128, 160);
    // Start time 1 and now 1 + frame·50 give an elapsed time of exactly that many 50 ms frames.
    Phone.call(renderer, "drawFrame", image.getGraphics(), "intro", 0, 0, 1L + frame * 50, 1L, Boolean.valueOf(loop));
    return image;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    // getRGB gives ARGB; the mask drops alpha so colours compare as 0xRRGGBB.
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  // the top left of the pixels of a colour, or null
  static int[] find(Image image, int colour) {
    // Scans row by row, so the match returned is the topmost, then leftmost, pixel.
    for (int y = 0; y < 160; y++) {
      for (int x = 0; x < 128; x++) {
        if (pixel(image, x, y) == colour) {
          return new int[] {x, y};
        }
      }
    }
    return null;
  }
}
