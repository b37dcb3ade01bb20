/**
 * Geometry for the world: angles in degrees where 0 points east and 90 points south (screen y
 * grows downwards), and 16.16 fixed-point cosine and sine tables, one entry per degree.
 */
public final class ListRenderer {
  public static final int[] cosTable = new int[360];
  
  public static final int[] sinTable = new int[360];
  
  static {
    for (int a = 0; a < 360; a++) {
      double r = Math.toRadians(a);
      // floor(x + 0.5) rounds to the nearest value, so cosTable[0] is exactly 65536.
      cosTable[a] = (int)Math.floor(Math.cos(r) * 65536 + 0.5);
      sinTable[a] = (int)Math.floor(Math.sin(r) * 65536 + 0.5);
    } 
  }
  
  /** v wrapped into [lo, hi): wrap(0, 360, 360) is 0 and wrap(0, 360, -20) is 340. */
  public static short wrap(int lo, int hi, int v) {
    int range = hi - lo;
    // Java's % keeps the sign of v, hence the correction below.
    v = (v - lo) % range;
    if (v < 0)
      v += range; 
    return (short)(v + lo);
  }
  
  public static boolean isOdd(int v) {
    return (v & 1) != 0;
  }
  
  /** x of the point dist units from x along angle degrees, rounded to the nearest unit. */
  public int offsetX(int x, int dist, int angle) {
    // The + binds before >>, so the rounding is applied: dist 6 at 60 degrees gives (196608 +
    // 32768) >> 16 = 3. dist must stay below 32768, or the product overflows.
    return x + (dist * cosTable[wrap(0, 360, angle)] + 0x8000 >> 16);
  }
  
  public int offsetY(int y, int dist, int angle) {
    return y + (dist * sinTable[wrap(0, 360, angle)] + 0x8000 >> 16);
  }
  
  public int distance(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    // Truncated toward zero. Coordinate differences above 46340 overflow the squares.
    return (int)Math.sqrt(dx * dx + dy * dy);
  }
  
  public int distanceBetween(Unit a, Unit b) {
    return distance(a.posX, a.posY, b.posX, b.posY);
  }
  
  /**
   * Which side of the line from from to probe the target lies on: negative when it lies on the
   * side that a growing heading turns to (clockwise on the screen), positive on the other side and
   * 0 on the line.
   */
  public int sideOf(Unit target, Unit from, Unit probe) {
    // The 2-D cross product: with from at the origin and probe due east, a target due south gives
    // a negative value.
    return (target.posX - from.posX) * (probe.posY - from.posY) - (target.posY - from.posY) * (probe.posX - from.posX);
  }
}
