import javax.microedition.lcdui.Image;

/**
 * The sprite's clip data with its image object.
 */
final class Sprite {
  // image data of this sprite
  public Image image;
  // clips define of this sprite
  public Frame[] parts;
  
   // constructor 
  private Sprite() {
  }
   // constructor 
  Sprite(Image i, Frame[] c) {
    this.image = i;
    // parts holds the clip frames, indexed by frame number at the call sites.
    this.parts = c;
  }

}
