import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The game screen. It loads what the screens use, plays the title scene
 * behind the main menu, and repaints and updates by the clock on its own
 * thread.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
  // the menus: 0 is the main menu, 1 the sound menu in the panel
  static ScrollMenu[] actors = new ScrollMenu[3];

  // the actions of the main menu's items
  private static final int HELP = 0;
  private static final int SOUND = 1;
  private static final int TELL = 2;
  private static final int EXIT = 3;

  // time between two frames, in ms
  private static final int FRAME_TIME = 50;

  private Midlet midlet;
  private boolean running = true;
  // the sliding panel with the help text or the sound menu
  private SlidePanel panel;
  // the height of the panel's content for the help text
  private int helpHeight;
  // plays the music
  private SoundPlayer sound;
  // asks for a friend's number, to tell the friend about the game
  private TextBox numberBox;
  private Command send;
  // the last message sent
  private SmsSender sms;

  public GameCanvas(Midlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);

    // strings: 0-3 the main menu's labels, 4 the help text, 5-6 the panel's
    // labels, 7-8 on and off, 9-11 the number box, 12 the message to a friend
    SpriteRenderer.loadStringTable(midlet, "/strings.dat");
    // The sheet is loaded before the next lines set its images and look up its parts by its name.
    SpriteRenderer.loadSheetFromResource("ui.atl");
    SpriteRenderer.setSheetImage("ui.atl", "font", SpriteRenderer.loadImage("font.png"));
    SpriteRenderer.setSheetImage("ui.atl", "ui", SpriteRenderer.loadImage("ui.png"));
    SpriteRenderer.font = SpriteRenderer.findSheet("ui.atl", "font");
    SpriteRenderer.initAdvances();
    Sprite ui = SpriteRenderer.findSheet("ui.atl", "ui");
    SpriteRenderer.load("menu.anm2");
    SpriteRenderer.loadSheet("title.scn");
    SpriteRenderer.loadBackground("sky");

    String[] labels = new String[4];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = SpriteRenderer.getString(i);
    }
    // The values follow the labels' order, so item i runs action i. Strings 0 to 3 must keep the
    // order of HELP, SOUND, TELL and EXIT.
    actors[0] = new ScrollMenu(labels, new int[] {HELP, SOUND, TELL, EXIT},
                               new Frame(0, 140, 128, 12), (byte) 1, 0, 0,
                               300, 0, ui, System.currentTimeMillis());
    panel = new SlidePanel(ui, 120, 148, SpriteRenderer.getString(5),
                           SpriteRenderer.getString(6), 400, 1);
    // Saved before the sound menu changes the panel's height, so help can restore it.
    helpHeight = panel.getTop();
    // On gives 1 and off gives 0, as keyPressed reads them.
    actors[1] = new ScrollMenu(new String[] {SpriteRenderer.getString(7), SpriteRenderer.getString(8)},
                               new int[] {1, 0}, new Frame(4, 56, 120, 30), (byte) 2, 0, -1,
                               60, 4, ui, 0);

    sound = new SoundPlayer();
    sound.allocate(1);
    sound.addSound("/music", 0, -1);
    sound.play(0);

    numberBox = new TextBox(SpriteRenderer.getString(9), "", 20, TextField.PHONENUMBER);
    send = new Command(SpriteRenderer.getString(10), Command.OK, 1);
    numberBox.addCommand(send);
    numberBox.addCommand(new Command(SpriteRenderer.getString(11), Command.BACK, 1));
    numberBox.setCommandListener(this);
  }

  /**
   * The game thread: updates the menus and repaints until the MIDlet ends.
   */
  public void run() {
    while (running) {
      long start = System.currentTimeMillis();
      actors[0].update(start);
      actors[1].update(start);
      repaint();
      // Waits for the paint to finish, so the sleep is counted after the frame is drawn.
      serviceRepaints();
      // A frame that took 30 ms sleeps 20; one of 50 ms or more still sleeps 1 ms.
      long rest = FRAME_TIME - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(rest > 0 ? rest : 1);
      } catch (InterruptedException e) {
      }
    }
  }

  protected void paint(Graphics g) {
    long now = System.currentTimeMillis();
    SpriteRenderer.drawFrame(g, "intro", 0, 0, now, -1, true);
    actors[0].paint(g, now);
    panel.paint(g, 64, 80, now);
  }

  protected void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    long now = System.currentTimeMillis();
    // Phase 1: the panel is closed and the keys go to the main menu.
    if (panel.getPhase() == 1) {
      if (action == LEFT || action == RIGHT) {
        // RIGHT moves with 1 to the next item, LEFT with 0 to the one before.
        actors[0].move((byte) (action == RIGHT ? 1 : 0), now);
      } else if (action == FIRE) {
        select(actors[0].getValue(), now);
      }
    } else if (panel.getPhase() == 3) {
      // the keys go to the open panel, and to nothing while it slides
      if (action == FIRE) {
        if (panel.getMode() == 1) {
          // off stops the music first: stop does nothing once sound is disabled
          if (actors[1].getValue() == 0) {
            sound.stop();
            sound.enabled = false;
          } else {
            sound.enabled = true;
            sound.play(0);
          }
        }
        panel.slideOut(now);
      } else if (panel.getMode() == 1) {
        if (action == DOWN || action == UP) {
          actors[1].move((byte) (action == DOWN ? 1 : 0), now);
        }
      } else if (action == DOWN) {
        panel.scrollDown();
      } else if (action == UP) {
        panel.scrollUp();
      }
    }
  }

  // runs the action of a main menu item
  private void select(int action, long now) {
    if (action == HELP) {
      panel.setMode((byte) 0);
      // The sound menu set its own height; help puts back the one saved at start.
      panel.setHeight(helpHeight);
      panel.setText(SpriteRenderer.getString(4), 0);
      panel.setScrolling(true, true);
      panel.slideIn(now);
    } else if (action == SOUND) {
      panel.setMode((byte) 1);
      panel.setScrolling(false, false);
      panel.setHeight(actors[1].getEnd());
      panel.slideIn(now);
    } else if (action == TELL) {
      Display.getDisplay(midlet).setCurrent(numberBox);
    } else if (action == EXIT) {
      // Cleared first, so the game thread's loop ends.
      running = false;
      try {
        midlet.destroyApp(true);
      } catch (MIDletStateChangeException e) {
      }
    }
  }

  /**
   * The number box's commands: send sends the message on its own thread;
   * both show the game again.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == send) {
      // Each send makes a new sender; the field keeps only the latest.
      sms = new SmsSender(numberBox.getString(), SpriteRenderer.getString(12));
      sms.start();
    }
    Display.getDisplay(midlet).setCurrent(this);
  }

  protected void showNotify() {
    // play does nothing while sound is disabled, so choosing off in the sound menu lasts across
    // hiding and showing.
    sound.play(0);
  }

  protected void hideNotify() {
    sound.stop();
  }
}
