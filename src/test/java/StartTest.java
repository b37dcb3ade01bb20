import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** The MIDlet started in MicroEmulator's Headless host, as a phone starts it. */
public class StartTest {
  @Test
  public void theMidletStartsInTheHostAndTicks() throws Exception {
    // Starts the named MIDlet in MicroEmulator without a window.
    org.microemu.app.Headless.main(new String[] { "NET_Lizard" });
    Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
    Object game = midlet.getClass().getField("game").get(null);
    Field wakeDelay = game.getClass().getField("wakeDelay");
    int before = wakeDelay.getInt(game);
    Thread.sleep(500);
    // Level 0 must begin with wakeDelay above 0; about 7 ticks fall within 500 ms.
    assertTrue(wakeDelay.getInt(game) < before);
  }
}
