import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The game screen. It loads what the screens use, runs the main menu,
 * and repaints and updates by the clock on its own thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
  // the menus: 0 is the main menu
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
  // the sliding panel with the help text
  private SlidePanel panel;

  public GameCanvas(Midlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);

    SpriteRenderer.loadStringTable(midlet, "/strings.dat");
    SpriteRenderer.loadSheetFromResource("ui.atl");
    SpriteRenderer.setSheetImage("ui.atl", "font", SpriteRenderer.loadImage("font.png"));
    SpriteRenderer.setSheetImage("ui.atl", "ui", SpriteRenderer.loadImage("ui.png"));
    SpriteRenderer.font = SpriteRenderer.findSheet("ui.atl", "font");
    SpriteRenderer.initAdvances();
    Sprite ui = SpriteRenderer.findSheet("ui.atl", "ui");
    SpriteRenderer.load("menu.anm2");

    String[] labels = new String[4];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = SpriteRenderer.getString(i);
    }
    actors[0] = new ScrollMenu(labels, new int[] {HELP, SOUND, TELL, EXIT},
                               new Frame(0, 140, 128, 12), (byte) 1, 0, 0,
                               300, 0, ui, System.currentTimeMillis());
    panel = new SlidePanel(ui, 120, 148, SpriteRenderer.getString(5),
                           SpriteRenderer.getString(6), 400, 1);
  }

  /**
   * The game thread: updates the menus and repaints until the MIDlet ends.
   */
  public void run() {
    while (running) {
      long start = System.currentTimeMillis();
      actors[0].update(start);
      repaint();
      serviceRepaints();
      long rest = FRAME_TIME - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(rest > 0 ? rest : 1);
      } catch (InterruptedException e) {
      }
    }
  }

  protected void paint(Graphics g) {
    long now = System.currentTimeMillis();
    g.setColor(0x00404080);
    g.fillRect(0, 0, 128, 160);
    actors[0].paint(g, now);
    panel.paint(g, 64, 80, now);
  }

  protected void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    long now = System.currentTimeMillis();
    if (panel.getPhase() != 1) {
      // the keys go to the panel while it is open, and to nothing while it slides
      if (panel.getPhase() == 3) {
        if (action == DOWN) {
          panel.scrollDown();
        } else if (action == UP) {
          panel.scrollUp();
        } else if (action == FIRE) {
          panel.slideOut(now);
        }
      }
    } else if (action == LEFT || action == RIGHT) {
      actors[0].move((byte) (action == RIGHT ? 1 : 0), now);
    } else if (action == FIRE) {
      select(actors[0].getValue(), now);
    }
  }

  // runs the action of a main menu item
  private void select(int action, long now) {
    if (action == HELP) {
      panel.setText(SpriteRenderer.getString(4), 0);
      panel.setScrolling(true, true);
      panel.slideIn(now);
    } else if (action == EXIT) {
      running = false;
      try {
        midlet.destroyApp(true);
      } catch (MIDletStateChangeException e) {
      }
    }
  }

  protected void showNotify() {
  }

  protected void hideNotify() {
  }
}
