/*
 * MIDlet entry point. The constructor opens the resource store and builds the shared game context,
 * the lifecycle callbacks pass start and pause to it, and shutdown closes resources and destroys
 * the app.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet {
  public static NET_Lizard instance;
  public static GameContext game;
  
  public final void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
  
  public final void pauseApp() {
    game.pause();
    notifyPaused();
  }
  
  public final void startApp() {
    game.begin();
  }
  
  public NET_Lizard() {
    instance = this;
    ResourceStore.open();
    game = new GameContext();
  }
  
  public static void shutdown() {
    ResourceStore.close();
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
}
