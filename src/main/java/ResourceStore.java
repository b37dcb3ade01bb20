import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The game's data file, /game.dat, held as its lines (blank lines and lines starting with // left
 * out) and read in order from a cursor.
 */
public final class ResourceStore {
  private static String[] lines;
  
  private static int cursor;
  
  public static void open() {
    try {
      InputStream in = ResourceStore.class.getResourceAsStream("/game.dat");
      StringBuffer text = new StringBuffer();
      // Each byte becomes one char, so only single-byte text reads as written.
      for (int c = in.read(); c != -1; c = in.read())
        text.append((char)c); 
      in.close();
      Vector kept = new Vector();
      String all = text.toString();
      for (int start = 0; start < all.length(); ) {
        int end = all.indexOf('\n', start);
        if (end < 0)
          end = all.length(); 
        // trim also strips the '\r' that CRLF files leave before '\n'.
        String line = all.substring(start, end).trim();
        if (line.length() > 0 && !line.startsWith("//"))
          kept.addElement(line); 
        start = end + 1;
      } 
      lines = new String[kept.size()];
      kept.copyInto(lines);
      cursor = 0;
    } catch (IOException e) {
      throw new RuntimeException("game.dat: " + e);
    } 
  }
  
  public static void close() {
    lines = null;
  }
  
  /** Moves the cursor past the line "level" that starts level n; false when there is no such level. */
  public static boolean seek(int n) {
    for (int i = 0; i < lines.length; i++) {
      // n counts down once per "level" line, so seek(1) stops at the second one.
      if (lines[i].equals("level") && n-- == 0) {
        cursor = i + 1;
        return true;
      } 
    } 
    return false;
  }
  
  public static String line() {
    // Reading past the last line throws ArrayIndexOutOfBoundsException.
    return lines[cursor++];
  }
  
  /** The next line's numbers, separated by spaces, decimal or hexadecimal after 0x. */
  public static int[] numbers() {
    String s = line();
    // A line of length L holds at most L numbers.
    int[] found = new int[s.length()];
    int n = 0;
    for (int i = 0; i < s.length(); ) {
      int j = s.indexOf(' ', i);
      if (j < 0)
        j = s.length(); 
      // Skips the empty fields that repeated spaces leave.
      if (j > i) {
        String t = s.substring(i, j);
        // Negative hex such as -0x10, and hex above 0x7FFFFFFF, throw NumberFormatException.
        found[n++] = t.startsWith("0x") ? Integer.parseInt(t.substring(2), 16) : Integer.parseInt(t);
      } 
      i = j + 1;
    } 
    int[] result = new int[n];
    System.arraycopy(found, 0, result, 0, n);
    return result;
  }
}
