/**
 * Draws images into the int[] display (GameContext.viewWidth by viewHeight pixels). Ids below
 * spriteSets[0].length are 24 by 24 tiles coloured by spriteSets[0]; the others are sprite parts
 * (id minus that length) whose size and pivot spriteInfo rows 2 to 5 give, coloured by
 * spriteSets[1]. The art is missing, so every image is a plain one-colour rectangle.
 */
public final class SpriteRenderer {
  /**
   * Draws image id with its top left at (x, y), turned by the 16.16 cos and sin about its pivot
   * plus (pivotX, pivotY), clipped to the display. baseIndex is the display index of the view's
   * top left pixel.
   */
  public static void drawSprite(int[] display, int id, int x, int y, int pivotX, int pivotY, int baseIndex, int cos, int sin, int flags) {
    int layers = (Unit.world.spriteSets[0]).length;
    int colour = (id < layers) ? Unit.world.spriteSets[0][id] : Unit.world.spriteSets[1][id - layers];
    paint(display, id, x, y, pivotX, pivotY, baseIndex, cos, sin, colour);
  }
  
  /** Fills the shape that drawSprite would draw with shadowColor. */
  public static void drawShadow(int[] display, int id, int x, int y, int pivotX, int pivotY, int multiFrame, int cos, int sin, int flags, int shadowColor) {
    paint(display, id, x, y, pivotX, pivotY, multiFrame, cos, sin, shadowColor);
  }
  
  private static void paint(int[] display, int id, int x, int y, int pivotX, int pivotY, int baseIndex, int cos, int sin, int colour) {
    GameContext w = Unit.world;
    int part = id - (w.spriteSets[0]).length;
    int width = 24;
    int height = 24;
    if (part >= 0) {
      width = w.spriteInfo[2][part];
      height = w.spriteInfo[3][part];
      // The part's own pivot is added to the offset the caller passes.
      pivotX += w.spriteInfo[4][part];
      pivotY += w.spriteInfo[5][part];
    } 
    int centreX = x + pivotX;
    int centreY = y + pivotY;
    // The box round the turned corners is scanned, each pixel mapped back into the image.
    int minX = 0, maxX = 0, minY = 0, maxY = 0;
    // Bit 0 of k picks the right edge and k >= 2 the bottom edge, so all four corners are visited.
    for (int k = 0; k < 4; k++) {
      int u = ((k & 1) == 0) ? -pivotX : (width - pivotX);
      int v = (k < 2) ? -pivotY : (height - pivotY);
      int turnedX = u * cos + v * sin >> 16;
      int turnedY = v * cos - u * sin >> 16;
      if (k == 0 || turnedX < minX)
        minX = turnedX; 
      if (k == 0 || turnedX > maxX)
        maxX = turnedX; 
      if (k == 0 || turnedY < minY)
        minY = turnedY; 
      if (k == 0 || turnedY > maxY)
        maxY = turnedY; 
    } 
    // Starts one pixel early to catch pixels lost when >> 16 rounds down. Negative centre offsets
    // clip the top and left edges, and the view size clips the bottom and right.
    for (int dy = Math.max(minY - 1, -centreY); dy <= maxY && centreY + dy < w.viewHeight; dy++) {
      for (int dx = Math.max(minX - 1, -centreX); dx <= maxX && centreX + dx < w.viewWidth; dx++) {
        // The inverse turn maps each display pixel back into image coordinates; pixels that land
        // outside the image are left untouched.
        int u = (dx * cos - dy * sin >> 16) + pivotX;
        int v = (dx * sin + dy * cos >> 16) + pivotY;
        if (u >= 0 && u < width && v >= 0 && v < height)
          display[baseIndex + (centreY + dy) * w.viewWidth + centreX + dx] = colour; 
      } 
    } 
  }
}
