import javax.microedition.lcdui.game.GameCanvas;

/**
 * The world: the level read from the data file, the units on it and the state that they share.
 * One world unit is one pixel, and a tile is 24 units wide.
 */
public final class GameContext {
  public static boolean twoPlayerMode;
  
  public static boolean largeScreen;
  
  public static int enemySpeedScale = 0xC000;
  
  public static int[] slowdownFactors = new int[] { 0x10000, 0xC000, 0x8000 };
  
  public static int openMode = 1;
  
  public static ExitPrompt exitPrompt = new ExitPrompt();
  
  public ListRenderer geometry = new ListRenderer();
  
  public boolean altCaptureFrames;
  
  public int shadowColor;
  
  public short[][] animTable;
  
  public short[][] frameParts;
  
  public short[][] spriteInfo;
  
  public int[][] spriteSets;
  
  public int level;
  
  public int gameMode;
  
  public boolean factionMode;
  
  // tiles[x][y]: 0 floor, 1 wall, 2 exit floor, 43 the laid block
  public byte[][] tiles;
  
  public short[][] exitPoints;
  
  public Unit[] units;
  
  public Unit probe;
  
  public byte[] currentWeapon = new byte[2];
  
  public int[][] ammo = new int[2][7];
  
  public int[] lives = new int[2];
  
  public boolean[] slowed = new boolean[2];
  
  public boolean[] hasted = new boolean[2];
  
  public boolean[] frozen = new boolean[2];
  
  public boolean[] invulnerable = new boolean[2];
  
  public boolean[] exitPending = new boolean[2];
  
  public int[] playerTimers = new int[2];
  
  public int hitCount1;
  
  public int hitCount2;
  
  public int localPlayer;
  
  public int freezeTimer;
  
  public int holdTicks;
  
  public int holdDuration;
  
  public int wakeDelay;
  
  public int dropTimer;
  
  public int dropDelay;
  
  public boolean dropActive;
  
  public boolean respawnPending;
  
  public boolean exitsDisabled;
  
  public boolean levelEnding;
  
  public boolean hideMarked;
  
  public int exitType;
  
  public int exitTarget;
  
  public boolean restart;
  
  public int flash;
  
  public int viewX;
  
  public int viewY;
  
  public int viewWidth = 176;
  
  public int viewHeight = 176;
  
  public boolean declined;
  
  private int lastKeys;
  
  private GameScreen screen;
  
  /** Reads the tables that every level shares from the open ResourceStore, then level 0. */
  public GameContext() {
    int[] settings = ResourceStore.numbers();
    this.altCaptureFrames = settings[0] != 0;
    this.shadowColor = settings[1];
    this.animTable = table();
    this.frameParts = table();
    this.spriteInfo = table();
    int[][] sets = new int[ResourceStore.numbers()[0]][];
    for (int i = 0; i < sets.length; i++)
      sets[i] = ResourceStore.numbers(); 
    this.spriteSets = sets;
    loadLevel(0);
  }
  
  private static short[][] table() {
    short[][] rows = new short[ResourceStore.numbers()[0]][];
    for (int i = 0; i < rows.length; i++) {
      int[] row = ResourceStore.numbers();
      rows[i] = new short[row.length];
      for (int j = 0; j < row.length; j++)
        rows[i][j] = (short)row[j]; 
    } 
    return rows;
  }
  
  /**
   * Loads level n: its settings, the players' lives, weapon and ammo, its exits and its map, where
   * # is a wall, E exit floor, @ the player, a and b sleeping enemies of species 2 and 3. False
   * when the data file has no level n.
   */
  public boolean loadLevel(int n) {
    if (!ResourceStore.seek(n))
      return false; 
    this.level = n;
    int[] header = ResourceStore.numbers();
    this.gameMode = header[0];
    this.factionMode = header[1] != 0;
    twoPlayerMode = header[2] != 0;
    this.holdDuration = header[3];
    this.wakeDelay = header[4];
    int[] startAmmo = ResourceStore.numbers();
    for (int k = 0; k < 2; k++) {
      this.lives[k] = header[5];
      this.currentWeapon[k] = (byte)header[6];
      System.arraycopy(startAmmo, 0, this.ammo[k], 0, 7);
      this.exitPending[k] = false;
    } 
    this.exitPoints = table();
    String[] map = new String[ResourceStore.numbers()[0]];
    // Slots 0 and 1 are the two players, so enemies start at slot 2. Every character from 'a' up
    // adds one enemy, and '#', 'E' and '@' all lie below 'a'.
    int count = 2;
    for (int y = 0; y < map.length; y++) {
      map[y] = ResourceStore.line();
      for (int x = 0; x < map[y].length(); x++) {
        if (map[y].charAt(x) >= 'a')
          count++; 
      } 
    } 
    // Indexed [x][y], with the width taken from the first row. A shorter row makes charAt throw,
    // and a longer row's extra characters are ignored.
    this.tiles = new byte[map[0].length()][map.length];
    for (int x = 0; x < this.tiles.length; x++) {
      for (int y = 0; y < map.length; y++) {
        char c = map[y].charAt(x);
        // Every other character, '@' and enemy letters included, becomes floor.
        this.tiles[x][y] = (byte)((c == '#') ? 1 : ((c == 'E') ? 2 : 0));
      } 
    } 
    this.units = new Unit[count];
    // Slots are handed out column by column, so enemy slot order follows x and then y. The map
    // needs an '@', or units[0] stays null and scrollView fails.
    count = 2;
    for (int x = 0; x < this.tiles.length; x++) {
      for (int y = 0; y < map.length; y++) {
        char c = map[y].charAt(x);
        // 'a' gives species 2 and 'b' species 3; the value is used only when c is '@' or from 'a'
        // up.
        int species = (c == '@') ? 0 : (c - 'a' + 2);
        if (c == '@' || c >= 'a') {
          int slot = (c == '@') ? 0 : count++;
          // Units stand at the tile centre: tile (2, 2) gives (60, 60).
          this.units[slot] = new Unit(this, x * 24 + 12, y * 24 + 12, this.animTable[3][species], species, slot);
          if (slot == 0) {
            // slot 1 is the second player, hidden in single-player mode
            this.units[1] = new Unit(this, x * 24 + 12, y * 24 + 12, this.animTable[3][1], 1, 1);
            (this.units[1]).hidden = !twoPlayerMode;
          } 
        } 
      } 
    } 
    this.probe = new Unit(this, 0, 0, 0, 0, 127);
    // The answer is cleared for every level, so a FIRE from the last level cannot carry over.
    exitPrompt.answer(false);
    this.exitTarget = -1;
    this.holdTicks = 0;
    // -1 means no freeze is running; tick counts down only from 0 up, so it comes to rest at -1.
    this.freezeTimer = -1;
    this.restart = false;
    this.levelEnding = false;
    this.flash = 0;
    // Must come after the units are built, because it reads units[localPlayer].
    scrollView(0, 0);
    return true;
  }
  
  public static int toScreenX(int x) {
    return x;
  }
  
  public static int toScreenY(int y) {
    return y;
  }
  
  private boolean blocks(int x, int y) {
    // The negative test comes first because Java division truncates toward zero: x = -5 would give
    // tile 0 and read as inside the map.
    if (x < 0 || y < 0 || x / 24 >= this.tiles.length || y / 24 >= (this.tiles[0]).length)
      return true; 
    int tile = this.tiles[x / 24][y / 24];
    // Exit floor (2) does not block; only walls and the laid block do.
    return tile == 1 || tile == 43;
  }
  
  /** False off the map or on a blocking tile; otherwise records the unit's tile and says true. */
  public boolean tryMove(int x, int y, Unit unit) {
    if (blocks(x, y))
      return false; 
    unit.tileX = (short)(x / 24);
    unit.tileY = (short)(y / 24);
    return true;
  }
  
  /** Centres the view on the local player moved by (dx, dy), kept inside the map. */
  public void scrollView(int dx, int dy) {
    Unit p = this.units[this.localPlayer];
    // min and then max, so a map narrower than the view pins it at 0. With a 176 view on a 240
    // map, a player at 220 gives 132, clamped to 64.
    this.viewX = Math.max(0, Math.min(p.posX + dx - (this.viewWidth >> 1), this.tiles.length * 24 - this.viewWidth));
    this.viewY = Math.max(0, Math.min(p.posY + dy - (this.viewHeight >> 1), (this.tiles[0]).length * 24 - this.viewHeight));
  }
  
  /** Adds amount rounds (-1 spends one) when the weapon has any; weapon 6 arms the unit's block. */
  public boolean fireWeapon(int amount, int slot, int weapon) {
    // Weapon -1 means none and is rejected before indexing. A weapon with no rounds cannot be
    // refilled through this method either.
    if (weapon < 0 || this.ammo[slot][weapon] <= 0)
      return false; 
    this.ammo[slot][weapon] += amount;
    if (weapon == 6)
      this.units[slot].updateBlock(false, false); 
    return true;
  }
  
  /** A shot along the unit's heading up to a wall; strikes the first visible, awake enemy it reaches. */
  public void spawnShot(Unit shooter) {
    // Weapon 6 lays a block instead of firing.
    if (this.currentWeapon[shooter.slot] == 6)
      return; 
    // Up to 40 samples, 6 units apart, cover 240 units (10 tiles); the first blocking sample stops
    // the shot.
    for (int d = 6; d <= 240; d += 6) {
      int x = this.geometry.offsetX(shooter.posX, d, shooter.heading);
      int y = this.geometry.offsetY(shooter.posY, d, shooter.heading);
      if (blocks(x, y))
        return; 
      for (int i = 0; i < this.units.length; i++) {
        Unit u = this.units[i];
        if (u.isEnemy == 1 && !u.hidden && !u.sleeping && u.state != u.removedState && this.geometry.distance(x, y, u.posX, u.posY) <= 16) {
          strikeAt(x, y, d, i);
          return;
        } 
      } 
    } 
  }
  
  /**
   * Knocks out the unit in the given slot: it enters its removed state on its next update, or once a
   * running hold is over so that the grab can end first.
   */
  public void strikeAt(int x, int y, int power, int slot) {
    Unit u = this.units[slot];
    u.scheduleState(u.removedState, (this.holdTicks > 0) ? (this.holdTicks + this.holdDuration + 1) : 0, false);
  }
  
  /** The player in the given slot gains amount lives; with none left the level starts again. */
  public void hurtPlayer(int amount, int slot) {
    // amount is negative for damage. restart reloads the level at the end of the tick, which
    // restores lives from the level header.
    this.lives[slot] += amount;
    if (this.lives[slot] <= 0)
      this.restart = true; 
  }
  
  public void refreshUnit(Unit unit) {
    unit.reset();
    tryMove(unit.posX, unit.posY, unit);
  }
  
  /** Event 1, a grab, flashes the screen for three ticks. */
  public void triggerEvent(int event) {
    if (event == 1)
      this.flash = 3; 
  }
  
  /** Draws weapon sprite at (x, y) before the view offset, turned by the table angle heading. */
  public void drawWeapon(int[] display, int baseIndex, int multiFrame, int x, int y, int heading, int sprite, int state, int frame, boolean local) {
    int left = x - this.viewX - this.spriteInfo[4][sprite];
    int top = y - this.viewY - this.spriteInfo[5][sprite];
    int id = sprite + (this.spriteSets[0]).length;
    int cos = ListRenderer.cosTable[heading];
    int sin = ListRenderer.sinTable[heading];
    if (multiFrame == -1) {
      SpriteRenderer.drawSprite(display, id, left, top, 0, 0, baseIndex, cos, sin, 0);
    } else if (this.spriteInfo[6][sprite] != 0) {
      int shift = this.spriteInfo[this.spriteInfo[0][0]][sprite];
      // The shadow falls shift to the right and half as far down: a shift of 4 gives (+4, +2).
      SpriteRenderer.drawShadow(display, id, left + shift, top + (shift >> 1), 0, 0, multiFrame, cos, sin, 0, this.shadowColor);
    } 
  }
  
  /** Builds the game screen on the first call, then starts the ticks. */
  public void begin() {
    if (this.screen == null) {
      this.screen = new GameScreen(this);
      // Reloaded after GameScreen has set viewWidth and viewHeight to the canvas size, so
      // scrollView places the view for that size.
      loadLevel(this.level);
    } 
    this.screen.start();
  }
  
  public void pause() {
    if (this.screen != null)
      this.screen.stop(); 
  }
  
  /** One tick of the game with the keys held (GameCanvas key states). */
  public void tick(int keys) {
    if (this.levelEnding)
      return; 
    // Only keys that went down since the last tick; holding a key does not repeat it.
    int pressed = keys & ~this.lastKeys;
    this.lastKeys = keys;
    Unit player = this.units[this.localPlayer];
    // While the prompt is up nothing moves and no timer counts down, because the tick returns
    // here.
    if (this.exitPending[this.localPlayer] && !this.declined) {
      // the exit prompt is up and the world waits: FIRE leaves, another key stays
      if ((pressed & GameCanvas.FIRE_PRESSED) != 0) {
        exitPrompt.answer(true);
        this.exitPending[this.localPlayer] = false;
      } else if (pressed != 0) {
        this.declined = true;
      } 
      return;
    } 
    // declined stays true while the same exit is pending, which keeps the prompt hidden; it clears
    // once nothing is pending, so the next exit asks again.
    this.declined = this.exitPending[this.localPlayer];
    if (player.targetIndex != 126 && (pressed & GameCanvas.FIRE_PRESSED) != 0)
      player.advance(); 
    // GAME_C acts once per press, while the other keys act for as long as they are held.
    player.move(((keys & GameCanvas.LEFT_PRESSED) != 0), ((keys & GameCanvas.DOWN_PRESSED) != 0), ((keys & GameCanvas.RIGHT_PRESSED) != 0), ((keys & GameCanvas.UP_PRESSED) != 0), ((keys & GameCanvas.FIRE_PRESSED) != 0), ((keys & GameCanvas.GAME_A_PRESSED) != 0), ((keys & GameCanvas.GAME_B_PRESSED) != 0), ((pressed & GameCanvas.GAME_C_PRESSED) != 0), -1);
    if ((pressed & GameCanvas.GAME_D_PRESSED) != 0)
      for (int i = 1; i <= 7; i++) {
        int weapon = (this.currentWeapon[this.localPlayer] + i) % 7;
        if (this.ammo[this.localPlayer][weapon] > 0) {
          this.currentWeapon[this.localPlayer] = (byte)weapon;
          break;
        } 
      }  
    // Every unit chases before any unit updates, so all of them steer from the same positions.
    for (int i = 0; i < this.units.length; i++)
      this.units[i].chasePlayer(true, -1); 
    // Sampled before the updates, so the reset below needs the hold to have run out already at the
    // start of this tick.
    boolean holdOver = (player.targetIndex != 126 && this.holdTicks <= 0);
    for (int i = 0; i < this.units.length; i++)
      this.units[i].update(); 
    // a catch that no release ended is over: every unit starts over
    if (holdOver && player.targetIndex != 126)
      for (int i = 0; i < this.units.length; i++)
        this.units[i].reset();  
    if (this.freezeTimer >= 0)
      this.freezeTimer--; 
    if (this.wakeDelay > 0)
      this.wakeDelay--; 
    if (this.flash > 0)
      this.flash--; 
    // The exit takes precedence over a restart. A missing target level sets levelEnding, after
    // which tick returns at once.
    if (this.exitTarget >= 0) {
      this.levelEnding = !loadLevel(this.exitTarget);
    } else if (this.restart) {
      loadLevel(this.level);
    } 
  }
  
  /** Draws the visible tiles, the units' shadows and then the units into the display. */
  public void draw(int[] display) {
    // Cleared every frame, because tiles are only drawn inside the map.
    for (int i = 0; i < display.length; i++)
      display[i] = 0; 
    scrollView(0, 0);
    // Starts at the tile holding viewX and stops at the last tile that reaches into the view.
    for (int x = this.viewX / 24; x < this.tiles.length && x * 24 < this.viewX + this.viewWidth; x++) {
      for (int y = this.viewY / 24; y < (this.tiles[0]).length && y * 24 < this.viewY + this.viewHeight; y++)
        SpriteRenderer.drawSprite(display, this.tiles[x][y], x * 24 - this.viewX, y * 24 - this.viewY, 0, 0, 0, ListRenderer.cosTable[0], ListRenderer.sinTable[0], 0); 
    } 
    // All shadows are drawn in a pass of their own first, so no shadow covers a unit.
    for (int i = 0; i < this.units.length; i++)
      this.units[i].render(display, 0, 0); 
    for (int i = 0; i < this.units.length; i++)
      this.units[i].render(display, 0, -1); 
    if (this.flash > 0)
      for (int i = 0; i < display.length; i++)
        display[i] = display[i] | 0x808080;  
  }
}
