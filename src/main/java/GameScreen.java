/*
 * Runs the game loop: the constructor sizes the world's view to the canvas and makes the canvas
 * current, and start launches a thread whose run method ticks the GameContext with the held keys,
 * draws it into an int buffer, copies that to the screen and writes a status line over it. The
 * loop runs only while the thread field names the running thread, so stop ends it after its
 * current pass. The Exit command stops the loop and calls NET_Lizard.shutdown.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/** The game's screen: its thread ticks the world about 15 times a second and draws it. */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
  private final GameContext game;
  
  private final int[] display;
  
  private Thread thread;
  
  public GameScreen(GameContext game) {
    super(true);
    this.game = game;
    GameContext.largeScreen = (getWidth() >= 240);
    game.viewWidth = getWidth();
    game.viewHeight = getHeight();
    // One int per pixel, row by row, so SpriteRenderer's index y * viewWidth + x stays inside the
    // buffer.
    this.display = new int[game.viewWidth * game.viewHeight];
    addCommand(new Command("Exit", Command.EXIT, 1));
    setCommandListener(this);
    Display.getDisplay(NET_Lizard.instance).setCurrent(this);
  }
  
  public void start() {
    this.thread = new Thread(this);
    this.thread.start();
  }
  
  public void stop() {
    this.thread = null;
  }
  
  public void commandAction(Command c, Displayable d) {
    stop();
    NET_Lizard.shutdown();
  }
  
  public void run() {
    Graphics g = getGraphics();
    while (this.thread == Thread.currentThread()) {
      // The next pass is due 66 ms after this one began, about 15 a second; a pass that overruns
      // skips the sleep.
      long next = System.currentTimeMillis() + 66;
      this.game.tick(getKeyStates());
      this.game.draw(this.display);
      g.drawRGB(this.display, 0, this.game.viewWidth, 0, 0, this.game.viewWidth, this.game.viewHeight, false);
      int slot = this.game.localPlayer;
      int weapon = this.game.currentWeapon[slot];
      // A negative weapon would be a negative ammo index, so its count is left out.
      String text = "Lives " + this.game.lives[slot] + "  Weapon " + weapon + ((weapon < 0) ? "" : (" x" + this.game.ammo[slot][weapon]));
      if (this.game.levelEnding) {
        text = "The end";
      } else if (this.game.exitPending[slot] && !this.game.declined) {
        text = "Leave? FIRE yes, other no";
      } 
      g.setColor(0xFFFFFF);
      g.drawString(text, 2, 2, Graphics.TOP | Graphics.LEFT);
      flushGraphics();
      long wait = next - System.currentTimeMillis();
      if (wait > 0)
        try {
          Thread.sleep(wait);
        } catch (InterruptedException e) {} 
    } 
  }
}
