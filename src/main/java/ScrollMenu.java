/*
 * Scrolls a list of labels either horizontally, one centered label per page with wrap-around, or
 * vertically as rows with an animated cursor and up and down arrows. The constructor copies its
 * inputs, sets bounds through setupBounds and computes offsets in layout. Callers then call move
 * on input, update each tick and paint to draw. move only sets targets and starts an animation.
 * update then moves currentPos and currentY toward those targets by elapsed time, both measured
 * from the lastTime that move records.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Used to scroll through a vertical or horizontal list of menu options
 * or text lines.
 */
public final class ScrollMenu {
  /**
   * Parallel to labels; getValue returns the entry at the selected index.
   */
  private int[] values;
  private String[] labels;
  private int[] widths;
  /**
   * In mode 1 each label's x offset within a strip of pages bounds.width wide; in mode 2 each
   * row's y offset. paint adds currentPos to these.
   */
  private int[] positions;
  private byte mode;
  private int fontIndex;
    
  private Frame bounds;
  
  /**
   * Scroll rate in pixels per second; move sets its sign to point toward the current target.
   */
  private int speed;
  private int startPos;
  private int targetPos;
  /**
   * Scroll offset of the list: 0 at rest on the first page or row, and negative as the list moves
   * forward.
   */
  private int currentPos;
  /**
   * Inclusive range of indices that paint draws; in mode 1 it can reach -1 or labels.length for
   * the wrapped neighbour during a wrap animation.
   */
  private int firstVisible;
  private int lastVisible;
  private int selected;
  private int itemGap;

  private int speedY;
  private int centerX;
  /**
   * Cursor y relative to the list, centered on the selected row.
   */
  private int currentY;
  private int startY;
  private int targetY;
  
  private long lastTime;

  private int menuIndex = -1;
  private Sprite arrowSprite;
  public short frameUp = 8;
  public short frameUpActive = 14;
  public short frameDown = 9;
  public short frameDownActive = 15;
  public short frameLabel = 21;

  private ScrollMenu() {
  }


  // vsize is the scrolling speed factor; mode 1 scrolls horizontally, mode 2 vertically.
  public ScrollMenu(String[] labels, int[] values, Frame dim, byte mode,
                    int fontIndex, int menuIndex,
                    int vsize, int vgap, Sprite as, long prevEnd) {
    // Copied so later changes to dim do not move the menu; setupBounds may replace it, and it must
    // be settled before speed is derived from its size.
    this.bounds = new Frame(dim.x, dim.y, dim.width, dim.height);
    this.fontIndex = fontIndex;
    this.mode = mode;
    this.menuIndex = menuIndex;
    this.arrowSprite = as;
    int FONT_HEIGTH = SpriteRenderer.charAdvances[this.fontIndex];
        
    setupBounds(dim, as, prevEnd, menuIndex);

    this.values = new int[values.length];
    System.arraycopy(values, 0, this.values, 0, this.values.length);

    this.speedY = vsize;
    this.labels = new String[labels.length];
    widths = new int[this.labels.length];
    positions = new int[this.labels.length];

    for (int i = 0; i < labels.length; i++) {
      this.labels[i] = labels[i];
      this.widths[i] = SpriteRenderer.measureText(this.labels[i], this.fontIndex);
    }

    if (mode == 1) {
      speed = SpriteRenderer.roundMul(vsize, this.bounds.width);
    } else {
      // The automatic gap spreads the pixels left over after whole rows across labels.length + 1
      // gaps: height 100, row 12 and 3 labels give (100 - 96) / 4 = 1.
      speed = SpriteRenderer.roundMul(vsize, this.bounds.height);
      // a negative vgap means that gap is automatically calculated
      itemGap = vgap < 0
          ? (this.bounds.height - (FONT_HEIGTH * (this.bounds.height 
          / FONT_HEIGTH))) / (labels.length + 1)
          : vgap;
    }

    this.layout();
  }

  private void layout() {
    int FONT_HEIGTH = SpriteRenderer.charAdvances[this.fontIndex];
    if (this.mode == 2) {
      // Index of the last row that fits: height 100, gap 4 and row 12 give 104 / 16 - 1 = 5,
      // capped at the last label.
      lastVisible = (bounds.height + itemGap) / (FONT_HEIGTH + itemGap) - 1;
      if (lastVisible >= labels.length) {
        lastVisible = labels.length - 1;
      }
    }
    for (int i = 0; i < labels.length; i++) {
      if (mode == 1) {
        // Page i starts at i * width and the label is centered in it: width 100, a label 40 wide
        // and i = 2 give 200 + 30 = 230.
        positions[i] = i * bounds.width + ((bounds.width - widths[i]) / 2);
      } else {
        positions[i] = i * (FONT_HEIGTH + itemGap);
        if (i == 0) {
            centerX = bounds.width >> 1;
            currentY = targetY = positions[i] + (FONT_HEIGTH / 2);
        }
      }
    }
    selected = 0;
    currentPos = 0;
  }


  private void setupBounds(Frame dim, Sprite arrowSprite, long prevEnd, int menuIndex) {
    if (mode == 2) {
      // scrollGap is static, so it is computed once from the first vertical menu's arrow sprite
      // and then shared by every instance.
      if(scrollGap < 0){
          scrollGap = SpriteRenderer.roundMul(arrowSprite.parts[5].height, 60);
      }
      bounds = new Frame(dim.x, dim.y + scrollGap, 
              dim.width, dim.height - scrollGap);
      return;
    }


    // The first horizontal menu gets a box three label frames wide, centered in a 128-pixel span,
    // and passes prevEnd to group "2" of menu.anm2, the animation drawCursor draws in mode 1.
    if (menuIndex == 0) {
      int w = arrowSprite.parts[frameLabel].width * 3;
      bounds = new Frame((128 - w) >> 1, dim.y, w, arrowSprite.parts[frameLabel].height);
      SpriteRenderer.setElapsed("2", "menu.anm2", prevEnd);
    }
  }


  public final int getSelected() {
    return selected;
  }


  public final int getValue() {
    return values[selected];
  }
  
  private static int scrollGap = -1;
  /**
   * Mode 1 needs scrolling whenever there is more than one label; mode 2 whenever the number of
   * rows that fit differs from the label count.
   */
  private boolean needsScroll() {
      if (mode == 1) {
          if (labels.length != 1) {
              return true;
          }
          return false;
      }
      int FONT_HEIGTH = SpriteRenderer.charAdvances[this.fontIndex];
      int delta = (bounds.height + itemGap) / (FONT_HEIGTH + itemGap);
      if (delta != labels.length) {
          return true;
      }
      return false;
  }


  public final void update(long time) {
    if (currentPos != targetPos) {
      // Offset is speed times elapsed milliseconds over 1000, rounded to nearest: speed 120 after
      // 250 ms gives (30000 + 500) / 1000 = 30, and speed -120 gives -30 because Java division
      // truncates toward zero.
      currentPos = startPos + ((speed * (int) (time - lastTime) + (speed > 0
                                                                   ? 500
                                                                   : -500)) /
                               1000);
      if ( (speed > 0 && currentPos >= targetPos) ||
          (speed < 0 && currentPos <= targetPos)) {
        // During a vertical scroll both the leaving row and the arriving row are drawn; on arrival
        // the row that left view is dropped. A forward scroll has negative speed, so it drops the
        // top row.
        if (mode == 2) {
          currentPos = targetPos;
          if (speed >= 0) {
            lastVisible--;
          } else {
            firstVisible++;
          }
        } else {
          // Snaps to the selected page, which also turns a wrap past either end into the real
          // resting offset: with 3 pages 100 wide, wrapping from the last page ends at -300 and
          // then snaps to 0.
          currentPos = targetPos = -selected * bounds.width;
          lastVisible = firstVisible = selected;
        }
      }
    }
    if (currentY != targetY) {
        currentY = startY + ((speedY * (int) (time - lastTime) + (speedY > 0
                ? 500
                : -500)) /
                1000);
        if ( (speedY > 0 && currentY >= targetY) ||
                (speedY < 0 && currentY <= targetY)) {
            currentY = targetY;
        }
    }
  }


  /**
   * Ignored while the list is still scrolling. dir 1 moves forward; any other value moves back.
   */
  public final void move(byte dir, long currentTime) {
    if (currentPos != targetPos) {
      return;
    }
    this.lastTime = currentTime;
    
    if (dir == 1) {
      if (mode == 1) {
        // From the last label, scroll one page further onto a copy of label 0 drawn past the end;
        // update then snaps to offset 0.
        if (selected == labels.length - 1) {
          firstVisible = selected;
          lastVisible = firstVisible + 1;
          selected = 0;
          targetPos = -bounds.width * labels.length;
        } else {
          firstVisible = selected;
          lastVisible = ++selected;
          targetPos = -lastVisible * bounds.width;
        }
      } else {
        // Vertical mode stops at either end instead of wrapping.
        selected++;
        if (selected == labels.length) {
          selected--;
          return;
        }
        targetY = positions[selected] + (SpriteRenderer.charAdvances[fontIndex] / 2);
        startY = currentY;
        this.lastTime = currentTime;
        if (speedY < 0) {
            speedY = -speedY;
        }
        // If the new row is already visible, only the cursor moves; otherwise the list scrolls by
        // one row.
        if (selected <= lastVisible) {
          return;
        }
        lastVisible++;
        targetPos = -positions[firstVisible + 1];
      }

    } else {
      if (mode == 1) {
        if (selected > 0) {
          firstVisible = --selected;
          lastVisible = selected + 1;
          targetPos = -firstVisible * bounds.width;
        } else {
          // From label 0, a copy of the last label is shown one page to the left, at index -1, and
          // the list scrolls right by one page.
          selected = labels.length - 1;
          firstVisible = -1;
          lastVisible = 0;
          targetPos = bounds.width;
        }
      } else {
        selected--;
        if (selected == -1) {
          selected++;
          return;
        }
        targetY = positions[selected] + (SpriteRenderer.charAdvances[fontIndex] / 2);
        startY = currentY;
        this.lastTime = currentTime;
        if (speedY > 0) {
            speedY = -speedY;
        }
        if (selected >= firstVisible) {
          return;
        }
        firstVisible--;
        targetPos = -positions[firstVisible];
      }
    }
    // Each list scroll starts from the current offset.
    startPos = currentPos;
    lastTime = currentTime;
    if ( (targetPos < startPos && speed > 0) ||
        (targetPos > startPos && speed < 0)) {
      speed = -speed;
    }
  }


  private void drawCursor(Graphics g, long currentTime) {
    if (mode == 2) {
        // The vertical cursor follows both the list scroll and its own motion.
        SpriteRenderer.drawFrameInGroup(g, "1", "menu.anm2", bounds.x + centerX, bounds.y + currentPos +
                                currentY, currentTime, -1, true);
    } else {
        SpriteRenderer.drawFrameInGroup(g, "2", "menu.anm2", bounds.x + (bounds.width / 2),
                                bounds.y + (bounds.height / 2),
                                currentTime, -1, true);
    }
  }


  public final void paint(Graphics g, long currentTime) {
    // The cursor is drawn before clipping, so it is not cut to bounds.
    drawCursor(g, currentTime);

    Frame origClip = SpriteRenderer.clipEnabled ?
        SpriteRenderer.getViewport() : null;
    SpriteRenderer.setViewport(bounds.x, bounds.y, bounds.width, bounds.height);

    int FONT_HEIGTH = SpriteRenderer.charAdvances[fontIndex];

    if (mode == 1) {
      int dy = bounds.y + (bounds.height - FONT_HEIGTH) / 2;
      int midx, x;
      for (int i = firstVisible; i <= lastVisible; i++) {
        // Wrapped indices map back into the array: with 3 labels, -1 gives 3 + (-1 % 3) = 2 and 3
        // gives 0. x is then shifted by a whole strip so the copy sits just outside the ends.
        midx = i >= 0 ? i % labels.length : labels.length + (i % labels.length);
        x = bounds.x + currentPos + positions[midx];
        if (i >= labels.length) {
          x += labels.length * bounds.width;
        } else if (i < 0) {
          x -= labels.length * bounds.width;
        }
        SpriteRenderer.drawText(g, x, dy, labels[midx], fontIndex);
      }
    } else {
      for (int i = firstVisible; i <= lastVisible; i++) {
        SpriteRenderer.drawText(g, 
                        bounds.x + ( (bounds.width - widths[i]) >> 1),
                        bounds.y + currentPos + positions[i],
                        labels[i], fontIndex);
      }
    }

    if (origClip != null) {
      SpriteRenderer.setViewport(origClip.x, origClip.y, origClip.width, origClip.height);
    } else {
      SpriteRenderer.clearViewport();
    }

    // Arrows are drawn after the clip is restored because they sit just below bounds.
    drawArrows(g);
  }

  private void drawArrows(Graphics g){
      if (mode == 2) {
          if (needsScroll()) {
              int x = bounds.x + (bounds.width - arrowSprite.parts[frameUp].width * 2) / 2;
              int y = bounds.y + bounds.height;
              // While the cursor moves, the arrow for its direction uses the active frame: a
              // negative speedY highlights up and a positive one highlights down. Up shows only
              // when rows are hidden above; down is skipped once the last label is visible.
              if (currentY != targetY) {
                  if (firstVisible != 0) {
                      SpriteRenderer.drawTileAt(g, arrowSprite, speedY>0?frameUp:frameUpActive, x, y);
                  }
                  x += arrowSprite.parts[frameUp].width;
                  if(lastVisible == labels.length - 1){
                      return;
                  }
                  SpriteRenderer.drawTileAt(g, arrowSprite, speedY<0?frameDown:frameDownActive, x, y);
              } else {
                  if (firstVisible != 0) {
                      SpriteRenderer.drawTileAt(g, arrowSprite, frameUp, x, y);
                  }
                  x += arrowSprite.parts[frameUp].width;
                  if(lastVisible == labels.length - 1){
                      return;
                  }
                  SpriteRenderer.drawTileAt(g, arrowSprite, frameDown, x, y);
              }
          } 
      }
  }

  /**
   * Mode 2 adds the top gap and one label frame height; values for other modes pass unchanged.
   */
  private int adjust(int y){
      switch (mode) {
      case 2:
          y += scrollGap;
          y += arrowSprite.parts[frameLabel].height;
      }
      return y;
  }

  
  /**
   * Mode 1 reports the box height; mode 2 reports the bottom of the last row relative to the list
   * top. Both pass through adjust.
   */
  public final int getEnd() {
    return adjust(mode == 1 ? bounds.height 
        : positions[labels.length - 1] + SpriteRenderer.charAdvances[this.fontIndex]);
  }

  /**
   * Only vertical menus take new labels. The passed array itself is stored, and layout returns the
   * selection to the first row.
   */
  public final void setLabels(String[] labels) {
    if (mode == 2) {
      this.labels = labels;
      widths = new int[labels.length];
      positions = new int[labels.length];
      for (int i = 0; i < labels.length; i++) {
        widths[i] = SpriteRenderer.measureText(labels[i], fontIndex);
      }
      layout();
    }
  }
}
