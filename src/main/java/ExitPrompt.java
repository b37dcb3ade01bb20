/**
 * The player's answer to "leave by this exit?". The game screen shows the question while the
 * local player's exit is pending, and the answer stays until the next level loads.
 */
public final class ExitPrompt {
  private boolean confirmed;
  
  public boolean isConfirmed() {
    // True only after FIRE answered the prompt; loadLevel sets it back to false.
    return this.confirmed;
  }
  
  public void answer(boolean yes) {
    this.confirmed = yes;
  }
}
