/**
 * A rectangle: a sprite part's place in its image (srcX, srcY) or a place
 * on the screen (x, y), with its size.
 */
final class Frame {
  public int x;
  public int y;
  public int width;
  public int height;
  public int srcX;
  public int srcY;

  Frame(int x, int y, int width, int height) {
    // The source place starts equal to the screen place; either may change later.
    this.x = this.srcX = x;
    this.y = this.srcY = y;
    this.width = width;
    this.height = height;
  }
}
