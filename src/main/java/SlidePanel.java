/*
 * Draws a panel from a tiled top strip, a tiled bottom strip and a filled body, and animates its
 * height by elapsed time. The phase runs from 1 (closed, nothing drawn) through slideIn to 4
 * (growing), then 3 (open), then through slideOut to 2 (shrinking) and back to 1. The changes from
 * 4 to 3 and from 2 to 1 happen inside paint. When open it draws the caption images and either
 * paged text from setText or the actor chosen by mode. getTop and setHeight convert between the
 * panel height and the content height contentY, which computePages uses for paging.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel built from sprite strips that slides open and closed.<p>
 *
 * While fully open it shows optional top and bottom images and either
 * wrapped, pageable text lines or a menu chosen by its mode.
 */
public final class SlidePanel {
    // Frame indices and colors
    public short topFrame = 1;
    public short bottomFrame = 2;
    public short barFrame = 8;
    public short barFrameAlt = 9;
    /**
     * Body fill color. The constructor also passes it to renderTextImage, so a later change does
     * not reach the caption images.
     */
    public int fillColor = 0x00ffffff;
    public byte gapY = 2;
    public byte marginBottom = 2;
    public byte marginTop = 2;
    public byte marginX = 2;

    private int panelWidth;
    private int panelHeight;
    private int slideX;
    private int slideY;
    private byte mode;
    private int slideSpeed;
    /**
     * 1 closed, 4 opening, 3 open, 2 closing; see paint.
     */
    private byte phase;
    /**
     * Height of the two strips alone: the closed size and the smallest height paint draws.
     */
    private int minHeight;
    private int fontIndex;
    /**
     * Height available for content; -1 until getTop or setHeight sets it.
     */
    private int contentY = -1; //maintain the top boundary of content
    private Image topImage;
    private Image bottomImage;
    private Sprite frames;
    private long slideStart;
    /**
     * Built once, so paint blits one image per edge instead of many tiles.
     */
    private Image topStrip;
    private Image bottomStrip;

    private String[] lines;
    private int[] lineWidths;
    
    /**
     * When true and text is set, paint shows the text instead of the actor for mode.
     */
    private boolean scrolling;
    private int firstLine;
    private boolean hasMore;
    private int linesPerPage;
    
    private byte align = 0;
    
    private SlidePanel() {
    }

    public SlidePanel(Sprite img,
                      int width, int height,
                      String topText, String bottomText, int speed, int labelFontIndex) {

        panelWidth = width;
        panelHeight = height;
        slideSpeed = speed;
        phase = 1;
        frames = img;

        scrolling = false;

        // The panel starts closed, at the height of both strips.
        slideY = minHeight = frames.parts[bottomFrame].height + frames.parts[topFrame].height;
        phase = 1;

        topStrip = SpriteRenderer.createImage(width, frames.parts[topFrame].height);
        Graphics tg = topStrip.getGraphics();
        // Repeats the frame every frame-width pixels until the strip width is covered.
        for (int i = 0; i < topStrip.getWidth();
             i += frames.parts[topFrame].width) {
            SpriteRenderer.drawTile(tg, frames, topFrame, i, 0, 0, 0, 
                            topStrip.getWidth(), topStrip.getHeight());
        }

        bottomStrip = SpriteRenderer.createImage(width, frames.parts[bottomFrame].height);
        Graphics bg = bottomStrip.getGraphics();
        for (int i = 0; i < bottomStrip.getWidth();
             i += frames.parts[bottomFrame].width) {
            SpriteRenderer.drawTile(bg, frames, bottomFrame, i, 0, 0, 0, 
                            bottomStrip.getWidth(), bottomStrip.getHeight());
        }

        if(topText != null){
            topImage = SpriteRenderer.renderTextImage(topText, fillColor, labelFontIndex);
        }
        if(bottomText != null){
            bottomImage = SpriteRenderer.renderTextImage(bottomText, fillColor, labelFontIndex);
        }
        
        // Runs after the images exist because a caption's height is subtracted from the content
        // area.
        this.getTop();
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    private void drawContent(Graphics g, long currentTime) {
        // Mode 1 draws actor 1 and mode 4 draws actor 2; other modes draw nothing.
        switch(mode){
        case 1:
            GameCanvas.actors[1].paint(g,currentTime);
            break;
        case 4:
            GameCanvas.actors[2].paint(g, currentTime);
            break;
        }
    }

    // Sets the slide phase directly.
    public final void setPhase(byte phase) {
        this.phase = phase;
    }


    public final void paint(Graphics g, int x, int y, long currentTime) {

        switch (phase) {
        case 1:
            return;

        case 2:
            // Closing: height shrinks from panelHeight by speed times elapsed ms over 1000, with
            // speed negative here. At minHeight the phase becomes 1, but this last frame is still
            // drawn.
            slideX = panelWidth +
                     (slideSpeed * (int) (currentTime - slideStart) - 500) / 1000;
            if (slideX < 0) {
                slideX = 0;
            }
            slideY = panelHeight +
                        (slideSpeed * (int) (currentTime - slideStart) - 500) / 1000;
            if(slideY < minHeight){
                slideY = minHeight;
            }

            if (slideY == minHeight) {
                phase = 1;
            }
            break;

        case 4:
            // Opening: height grows from minHeight at the same rate, e.g. speed 200 after 100 ms
            // gives (20000 + 500) / 1000 = 20 pixels. At panelHeight the phase becomes 3.
            slideX = (slideSpeed * (int) (currentTime - slideStart) + 500) / 1000;
            if(slideX > panelWidth){
                slideX = panelWidth;
            }
            slideY = minHeight +
                     (slideSpeed * (int) (currentTime - slideStart) + 500) / 1000;
            if(slideY > panelHeight){
                slideY = panelHeight;
            }
            if(slideY < bottomStrip.getHeight() + topStrip.getHeight()){
                slideY = bottomStrip.getHeight() + topStrip.getHeight();
            }

            if (slideY == panelHeight) {
                phase = 3;
            }
            break;
        }

        // x,y is the center of the panel
        Frame origClip = SpriteRenderer.clipEnabled ?
            SpriteRenderer.getViewport() : null;

        // The panel grows and shrinks about its center: width 100 and height 40 centered at (64,
        // 80) give a top-left corner of (14, 60).
        int X = x - ( (panelWidth) >> 1);
        int Y = y - ( (slideY) >> 1);
        // Clipping keeps content inside the panel's current height.
        SpriteRenderer.setViewport(X , Y, panelWidth, slideY);
        g.drawImage(topStrip, X, Y, Graphics.LEFT | Graphics.TOP);

        g.drawImage(bottomStrip, X, Y + slideY -  frames.parts[bottomFrame].height,
                    Graphics.LEFT | Graphics.TOP);
        
        int realTopStripHeight = frames.parts[topFrame].height;
        // The fill covers whatever lies between the two strips.
        int height = slideY - minHeight;
        g.setColor(fillColor);
        g.fillRect(X, Y + realTopStripHeight, panelWidth, height);

        int offsetY = Y + realTopStripHeight + gapY;
        if (phase == 3) {

            if (topImage != null) {
                // Both captions share one row just below the content area, the top one at the left
                // and the bottom one at the right, each 2 pixels in.
                g.drawImage(topImage, X + 2, offsetY + contentY + marginTop, 0);
            }
            if (bottomImage != null) {
                g.drawImage(bottomImage, X + panelWidth - bottomImage.getWidth() - 2, offsetY + contentY + marginTop, 0);
            }
            
            if (lines != null && scrolling) {
                // When text overflows, a page is drawn with arrows near the bottom of the content
                // area: back left of center when earlier pages exist, forward right of center when
                // lines remain after this page.
                if (hasMore) {
                    SpriteRenderer.drawLines(g, lines, x, offsetY, 
                            contentY - frames.parts[topFrame].height,
                            fontIndex, firstLine, true, lineWidths);
                    if (firstLine != 0) {
                        SpriteRenderer.drawTileAt(g, frames, barFrame,
                                                  x - frames.parts[barFrame].width,
                                                  offsetY + contentY - frames.parts[topFrame].height);
                    } 
                    if((firstLine + linesPerPage) < lines.length) {
                        SpriteRenderer.drawTileAt(g, frames, barFrameAlt,
                                                  x, offsetY + contentY - frames.parts[topFrame].height);
                    }

                } else {
                    SpriteRenderer.drawLines(g, lines, x, offsetY, contentY, fontIndex, firstLine, true, lineWidths);
                }
            } else {
                drawContent(g, currentTime);
            }
        }

        if (origClip != null) {
            SpriteRenderer.setViewport(origClip.x, origClip.y, origClip.width, origClip.height);
        } else {
            SpriteRenderer.clearViewport();
        }
    }

    /**
     * Speed is forced positive so paint grows the panel from elapsed time zero.
     */
    public final void slideIn(long currentTime) {
        slideStart = currentTime;
        slideX = 0;
        slideY = 0;
        slideSpeed = Math.abs(slideSpeed);
        phase = 4;
    }

    /**
     * Speed is forced negative so paint shrinks the panel.
     */
    public final void slideOut(long currentTime) {
        slideStart = currentTime;
        slideX = panelWidth;
        slideY = panelHeight;
        slideSpeed = -Math.abs(slideSpeed);
        phase = 2;
    }

    /**
     * Width that setText wraps lines to.
     */
    public final int getMinWidth() {
        return panelWidth - 2;
    }
    
    /**
     * Return the fixed top offset
     * @return the start y offset of content
     */
    public final int getTop(){
        // Computed once and then cached; setHeight overwrites it. This inverts setHeight: a panel
        // 64 high with minHeight 10, margins and gap of 2 and a top image 8 high gives 64 - 10 - 2
        // - 2 - 8 - 2 = 40.
        if(contentY < 0){
            contentY = panelHeight - minHeight - marginBottom - gapY;
            if (topImage != null) {
                contentY -= topImage.getHeight();
                contentY -= marginTop;
            } else if (bottomImage != null) {
                contentY -= bottomImage.getHeight();
                contentY -= marginTop;
            }
        }
        return contentY;
    }
    
    /**
     * Set the new height for adjusting the panel.<br>
     * The panel height becomes the strip height plus h, marginBottom and gapY;
     * if the top image exists, its height and marginTop are added,
     * otherwise those of the bottom image, if it exists.
     * @param h the height of content. 
     */
    public final void setHeight(int h){
        // Only one caption height is reserved, the top one if present, because both captions sit
        // on the same row.
        panelHeight = minHeight + h + marginBottom + gapY;
        if (topImage != null) {
                panelHeight += topImage.getHeight();
                panelHeight += marginTop;
            } else if (bottomImage != null) {
                panelHeight += bottomImage.getHeight();
                panelHeight += marginTop;
            }
        // Stored directly, so later getTop calls return h.
        contentY = h;
        if (lines != null) {
            // Paging depends on contentY, so it is recomputed.
            computePages();
        }
    }

    private void computePages(){
        // If every line fits there are no arrows; otherwise the page is shortened by the arrow
        // frame height plus marginX.
        linesPerPage = SpriteRenderer.divByAdvance(contentY, fontIndex);
        hasMore = linesPerPage < lines.length;
        if (hasMore) {
            linesPerPage = SpriteRenderer.divByAdvance(contentY - frames.parts[barFrame].height - marginX,
                                                 fontIndex);
        }
    }
    
    /**
     * Get current phase
     * @return the phase
     */
    public final byte getPhase(){
        return this.phase;
    }

    /**
     * Get mode
     * @return the mode
     */
    public final byte getMode(){
        return this.mode;
    }

    public final void setText(String text, int index) {
        fontIndex = index;
        // Relies on contentY being set, which the constructor does through getTop.
        lines = SpriteRenderer.wrapText(text, index, this.getMinWidth());
        lineWidths = new int[lines.length];
        for (int i = 0; i < lineWidths.length; i++) {
            lineWidths[i] = SpriteRenderer.measureText(lines[i], index);
        }
        computePages();
        // New text always starts at the first page.
        firstLine = 0;
    }

    public final void setScrolling(boolean b, boolean adjust) {
        scrolling = b;
        // With adjust, shrinks the panel to fit text shorter than the content area: 3 lines with a
        // 12-pixel advance give 36, which is used only if it is under contentY. Reads lines, so
        // setText must come first.
        if (adjust) {
            int contentHeight = lines.length * SpriteRenderer.charAdvances[fontIndex];
            if (contentHeight < contentY) {
                setHeight(contentHeight);
            }
        }
    }

    public final void scrollDown() {
        // Moves one page forward and undoes a step past the end: 10 lines at 4 per page go 0, 4, 8
        // and then stay at 8.
        firstLine += linesPerPage;
        if (firstLine >= lines.length) {
            firstLine -= linesPerPage;
        }
    }

    public final void scrollUp() {
        // Moves one page back and stops at 0.
        firstLine -= linesPerPage;
        if (firstLine < 0) {
            firstLine += linesPerPage;
        }
    }
    
    
    public final void setAlign(byte align) {
        this.align = align;
    }
    
    public final byte getAlign(){
        return this.align;
    }
}
