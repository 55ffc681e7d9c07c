/*
 * Checks the music in the live MIDlet: slot 0 plays after start, drops to PREFETCHED on pauseApp
 * and is STARTED again on startApp, and the sound panel's off and on items stop and start it. A
 * second test drives a fresh SoundPlayer with three slots, one of them a missing file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The music plays from the start, stops and starts again with
 * pause and resume and with the sound menu; and the SoundPlayer rules.
 */
public class SoundTest {
  @Test
  public void musicFollowsPauseResumeAndTheSoundMenu() throws Exception {
    Phone.start();
    Object canvas = Phone.get(Phone.type("Midlet"), "gameScreen");
    Object sound = Phone.get(canvas, "sound");
    Object panel = Phone.get(canvas, "panel");
    Player music = ((Player[]) Phone.get(sound, "players"))[0];
    assertEquals(Player.STARTED, Phone.await(Player.STARTED, music, "getState"));
    // 200 ms of play, so the media time has moved past 0.
    Thread.sleep(200);
    assertTrue("the music plays", music.getMediaTime() > 0);
    MIDletBridge.getMIDletAccess().pauseApp();
    assertEquals(Player.PREFETCHED, music.getState());
    MIDletBridge.getMIDletAccess().startApp();
    assertEquals(Player.STARTED, music.getState());

    Phone.press(Canvas.RIGHT);
    assertEquals(1, Phone.await(1, Phone.actor(0), "getValue"));
    Phone.press(Canvas.FIRE);
    assertEquals((byte) 3, Phone.await((byte) 3, panel, "getPhase"));
    // DOWN moves the sound menu from on (value 1) to off (value 0).
    Phone.press(Canvas.DOWN);
    assertEquals("off", 0, Phone.await(0, Phone.actor(1), "getValue"));
    Phone.press(Canvas.FIRE);
    assertEquals(Player.PREFETCHED, Phone.await(Player.PREFETCHED, music, "getState"));
    // Once sound is disabled, play must leave the player stopped.
    Phone.call(sound, "play", 0);
    assertEquals("disabled", Player.PREFETCHED, music.getState());

    // The panel must close before FIRE can open it again, on the main menu's sound item.
    assertEquals((byte) 1, Phone.await((byte) 1, panel, "getPhase"));
    Phone.press(Canvas.FIRE);
    assertEquals((byte) 3, Phone.await((byte) 3, panel, "getPhase"));
    Phone.press(Canvas.UP);
    assertEquals("on", 1, Phone.await(1, Phone.actor(1), "getValue"));
    Phone.press(Canvas.FIRE);
    assertEquals(Player.STARTED, Phone.await(Player.STARTED, music, "getState"));
  }

  @Test
  public void playerLeavesAPlayingSoundAndSkipsAMissingFile() throws Exception {
    SoundPlayer player = new SoundPlayer();
    player.allocate(3);
    // Two slots load the same file, and the third's missing resource leaves its player null.
    player.addSound("/music", 0, -1);
    player.addSound("/music", 0, -1);
    player.addSound("/missing", 0, -1);
    assertNull(((Player[]) Phone.get(player, "players"))[2]);
    player.play(0);
    player.play(1);
    // Playing slot 0 while slot 1 plays is expected to leave slot 1 as current.
    player.play(0);
    assertEquals("not started again", 1, player.current);
    // The null slot is skipped, so slot 1 stays current.
    player.play(2);
    assertEquals("nothing to play", 1, player.current);
    player.stop();
  }
}
