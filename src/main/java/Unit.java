/**
 * A player or enemy on a map of 24-unit tiles. The constructor places the unit, reads its
 * per-species data from world.animTable and chooses a starting heading. Each construction
 * overwrites the static world and geometry that every unit then shares. Each tick, update advances
 * the animation and any scheduled state, lets enemies grab nearby players, finds exits and wakes
 * sleeping enemies. move is driven by input or by chasePlayer: it turns, applies speed effects,
 * asks world.tryMove before taking a step and detours around obstacles. render reads the state,
 * frame and heading that these methods leave behind and draws sprite parts and the weapon.
 */
public final class Unit {
  /**
   * Shared by all units and replaced by each constructor, so every unit uses the context passed to
   * the most recent one.
   */
  public static GameContext world;
  
  public static ListRenderer geometry;
  
  /**
   * State applied by scheduleState once pendingDelay reaches 0; -1 when nothing is scheduled.
   */
  public int pendingState;
  
  public int pendingDelay;
  
  /**
   * Selects rows of animTable: row state gives per-species frame starts and row state+1 gives
   * lengths. Values above the table length are offset by 100 and read species column 19. Used
   * here: 7 while moving, 9 idle, 11 firing, 21 grabbed.
   */
  public short state;
  
  /**
   * Added to the base frame in render; set only through setStateWithOffset.
   */
  public short frameOffset;
  
  public short removedState;
  
  public short frameCounter;
  
  public short frameIndex;
  
  public short subFrame;
  
  public boolean hidden;
  
  public boolean twoPlayer;
  
  public boolean moved;
  
  /**
   * Only species 1 uses this, to cycle a one-point speed bonus in move.
   */
  public byte cooldown;
  
  public boolean positionChanged;
  
  public boolean awake;
  
  // 126 means no grab partner
  public byte targetIndex;
  
  /**
   * Index into world.units and the per-slot arrays; slot 0 is a player, and slot 1 is one too in
   * two-player mode.
   */
  public short slot;
  
  /**
   * 1 while the fire button is held after a shot, which suppresses further shots until release.
   */
  public byte fireHeld;
  
  public boolean drawn;
  
  public short screenX;
  
  public short screenY;
  
  /**
   * Degrees, kept in 0..360 by ListRenderer.wrap after each change.
   */
  public short heading;
  
  public short turnStep;
  
  /**
   * Grows by turnStep each time a forward step is blocked, and widens the detour tried next time;
   * cleared by any successful step.
   */
  public short detourAngle;
  
  public short tileX;
  
  public short tileY;
  
  /**
   * World coordinates; dividing by 24 gives the tile cell.
   */
  public int posX;
  
  public int posY;
  
  public short grabOffset;
  
  public boolean stunned;
  
  /**
   * State captured by updateCell; reset and the grab release restore it.
   */
  public short savedState;
  
  /**
   * Cell recorded by updateCell; reset returns the unit to this cell's corner, cellX * 24.
   */
  public short cellX;
  
  public short cellY;
  
  public boolean sleeping;
  
  /**
   * Number of resume(true, ...) calls a sleeping unit ignores before waking.
   */
  public int delayTicks;
  
  public short speed;
  
  /**
   * Signed distance lost on the previous step, added to the next step's speed.
   */
  public short carryOver;
  
  /**
   * Counted down by update; render skips the unit on odd values, which makes it blink.
   */
  public byte pauseTimer;
  
  public byte isEnemy;
  
  public short species;
  
  /**
   * One-shot speed modifier, cleared by the next move call that translates.
   */
  public byte speedMultiplier;
  
  /**
   * Set by updateBlock(false, ...); the next translating move lays a block and clears it.
   */
  private boolean blockArmed;
  
  /**
   * Initial state is 9 (idle) and the removed state is 13. Coordinates, slot and species are
   * narrowed to short. Speed for non-player species on a large screen is scaled by a 16.16 factor
   * but never drops below 2, so with a scale of 0x8000 a speed of 3 gives 1 and is clamped to 2.
   */
  public Unit(GameContext game, int x, int y, int speed, int species, int slot) {
    this.twoPlayer = GameContext.twoPlayerMode;
    this.frameCounter = 0;
    this.frameIndex = 0;
    this.state = 9;
    this.removedState = 13;
    this.frameOffset = 0;
    this.heading = 0;
    this.detourAngle = 0;
    this.turnStep = 20;
    this.speed = 0;
    this.screenX = 0;
    this.screenY = 0;
    this.drawn = false;
    this.targetIndex = 126;
    this.hidden = false;
    this.sleeping = true;
    this.positionChanged = false;
    this.moved = false;
    this.isEnemy = 0;
    this.speedMultiplier = 0;
    this.delayTicks = 0;
    this.carryOver = 0;
    this.cooldown = 0;
    this.fireHeld = 0;
    this.pendingDelay = -1;
    this.pendingState = -1;
    this.pauseTimer = -1;
    this.stunned = false;
    this.blockArmed = false;
    this.awake = true;
    world = game;
    geometry = world.geometry;
    this.posX = (short)x;
    this.posY = (short)y;
    this.slot = (short)slot;
    this.species = (short)species;
    if (GameContext.largeScreen && this.species > 1)
      speed = Math.max(2, speed * GameContext.enemySpeedScale >> 16); 
    this.speed = (short)speed;
    // Row 2 of animTable holds the grab frame offset and row 1 the enemy flag, both indexed by
    // species.
    this.grabOffset = (world.animTable[2])[this.species];
    this.isEnemy = (byte)(world.animTable[1])[this.species];
    // Units whose slot is beyond the player slots (0 only, or 0 and 1 in two-player mode) turn at
    // half the step: 20 becomes 10.
    if (this.slot > (this.twoPlayer ? 1 : 0))
      this.turnStep = (short)(this.turnStep >> 1); 
    this.sleeping = false;
    // Sleeping enemies do nothing until update sees a player within 120 units and wakes them.
    if (this.isEnemy == 1 && this.slot > (this.twoPlayer ? 1 : 0))
      this.sleeping = true; 
    // Records the spawn cell and state 9 as the point that reset returns to.
    updateCell();
    if (this.isEnemy == 0 || (this.twoPlayer && this.slot <= 1)) {
      // initial heading points from the spawn quadrant towards the map centre
      int width = (world.tiles.length * 24);
      int height = (world.tiles[0]).length * 24;
      if (x < width >> 1) {
        if (y < height >> 1) {
          this.heading = (short)(0 - this.turnStep);
        } else {
          this.heading = (short)(0 + this.turnStep);
        } 
      } else if (y < height >> 1) {
        this.heading = (short)(180 + this.turnStep);
      } else {
        this.heading = (short)(180 - this.turnStep);
      } 
      // A spawn in the top quarter ignores the quadrant rule: with turnStep 20 the loop stops at
      // 280, a left-half spawn adds 20 to reach 300, and mirroring gives 60.
      if (y < height >> 2) {
        this.heading = 0;
        while (this.heading <= 270)
          this.heading += this.turnStep; 
        if (x < width >> 1)
          this.heading += this.turnStep; 
      } 
      // A spawn in the bottom quarter steps to 100, a right-half spawn takes off 20 to reach 80,
      // and mirroring gives 280.
      if (y > height - (height >> 2)) {
        this.heading = 0;
        while (this.heading <= 90)
          this.heading += this.turnStep; 
        if (x > width >> 1)
          this.heading -= this.turnStep; 
      } 
      this.heading = ListRenderer.wrap(0, 360, this.heading);
      // Mirroring flips the rotation sense of the quadrant angles computed above; for example, -20
      // wraps to 340 and becomes 20.
      this.heading = (short)(360 - this.heading);
      this.heading = ListRenderer.wrap(0, 360, this.heading);
    } 
    world.tryMove(this.posX, this.posY, this);
    this.delayTicks = 0;
  }
  
  public final void move(boolean turnLeft, boolean back, boolean turnRight, boolean forward, boolean action, boolean strafeLeft, boolean strafeRight, boolean turnAround, int newHeading) {
    // While freezeTimer is 0 or more, no unit moves or fires.
    if (world.freezeTimer >= 0)
      return; 
    // Hidden, sleeping, grabbed and removed units ignore all input, including fire.
    if (this.hidden || this.sleeping || this.targetIndex != 126 || this.state == this.removedState)
      return; 
    // Any translating input lays a block that updateBlock(false, ...) armed earlier, before the
    // unit leaves its tile.
    if (back || forward || strafeLeft || strafeRight)
      updateBlock(true, false); 
    if (turnAround) {
      this.heading = (short)(this.heading + 180);
      this.heading = ListRenderer.wrap(0, 360, this.heading);
    } 
    if (turnLeft || turnRight) {
      if (turnLeft) {
        this.heading = (short)(this.heading - this.turnStep);
      } else if (turnRight) {
        this.heading = (short)(this.heading + this.turnStep);
      } 
      this.heading = ListRenderer.wrap(0, 360, this.heading);
    } 
    // A non-negative newHeading replaces any turn applied above.
    if (newHeading >= 0)
      this.heading = (short)newHeading; 
    if (!strafeLeft && !strafeRight && !forward && !back) {
      if (this.state == 7)
        setState(9); 
    } else {
      int speed = this.speed * (back ? -1 : 1);
      // Species 1 gets +1 speed while cooldown counts 0→1→2→3, then resets to 1 with no bonus, so
      // after the first cycle two of every three steps are faster.
      if (this.species == 1) {
        if (this.cooldown < 3) {
          this.cooldown = (byte)(this.cooldown + 1);
          speed++;
        } else {
          this.cooldown = 1;
        } 
      } 
      byte speedMod = this.speedMultiplier;
      // Per-slot effects apply only to slots 0 and 1, checked in order: slowed, then hasted, then
      // frozen.
      if (this.slot <= 1) {
        if (world.slowed[this.slot]) {
          speedMod = -2;
        } else if (world.hasted[this.slot]) {
          speedMod = 2;
        } else if (world.frozen[this.slot]) {
          speed = 0;
        } 
      } 
      // A slowdown multiplies by a 16.16 factor chosen by -speedMod and then restores the
      // direction sign; a factor of 0x8000 turns speed 6 into 3.
      if (speedMod < -1)
        speed = Math.abs(speed * GameContext.slowdownFactors[-speedMod] >> 16) * (
          back ? -1 : 1); 
      if (speedMod > 1)
        speed *= speedMod; 
      this.speedMultiplier = 0;
      int postedSpeed = speed + this.carryOver;
      this.carryOver = 0;
      // When strafing is combined with forward or back, postedSpeed is halved, and the halved
      // value is also used by the forward step below. Speed 6 therefore gives 3 sideways and 3
      // ahead.
      if (strafeLeft || strafeRight) {
        if (forward || back)
          postedSpeed >>= 1; 
        speed = Math.abs(postedSpeed);
        int newAngle = ListRenderer.wrap(0, 360, this.heading + 90 * (strafeLeft ? -1 : 1));
        int newX = geometry.offsetX(this.posX, speed, newAngle);
        int newY = geometry.offsetY(this.posY, speed, newAngle);
        if (world.tryMove(newX, newY, this)) {
          // The view scrolls by the delta before posX changes, because the delta is measured from
          // the old position.
          if (this.slot == world.localPlayer)
            world.scrollView(newX - this.posX, newY - this.posY); 
          this.posX = (short)newX;
          this.posY = (short)newY;
          this.positionChanged = true;
          this.detourAngle = 0;
          this.moved = true;
          updateBlock(true, true);
        } 
      } 
      if (forward || back) {
        boolean validDestination = false;
        int newX = geometry.offsetX(this.posX, postedSpeed, this.heading);
        int newY = geometry.offsetY(this.posY, postedSpeed, this.heading);
        if (world.tryMove(newX, newY, this)) {
          validDestination = true;
        } else if (!world.tryMove(this.posX, this.posY, this)) {
          validDestination = true;
        } else {
          this.detourAngle += this.turnStep;
        } 
        // blocked: try stepping around the obstacle on either side
        if (!validDestination && this.detourAngle != 0) {
          // The detour uses the unit's base speed, without carryOver or speed effects.
          postedSpeed = this.speed * (back ? -1 : 1);
          for (int side = 0; !validDestination && side < 2; side++) {
            int altHeading = this.heading;
            // Side 0 turns by +detourAngle and side 1 by -detourAngle; heading 90 with detour 20
            // tries 110, then 70.
            altHeading += this.detourAngle * ((side == 0) ? 1 : -1);
            newX = geometry.offsetX(this.posX, postedSpeed, altHeading);
            newY = geometry.offsetY(this.posY, postedSpeed, altHeading);
            if (world.tryMove(newX, newY, this)) {
              validDestination = true;
              // Only non-player slots keep the detour heading; players continue to face where they
              // aimed.
              if (this.slot >= (this.twoPlayer ? 2 : 1)) {
                this.heading = (short)altHeading;
                this.heading = ListRenderer.wrap(0, 360, this.heading);
              } 
            } 
          } 
        } 
        if (validDestination) {
          // carryOver is the requested distance minus the distance covered, with the sign of the
          // direction. A request of 5 that covers 4 leaves 1; backwards, -5 against 4 leaves -1.
          this.carryOver = (short)(postedSpeed - geometry.distance(this.posX, this.posY, newX, newY) * (
              back ? -1 : 1));
          if (this.slot == world.localPlayer)
            world.scrollView(newX - this.posX, newY - this.posY); 
          this.posX = (short)newX;
          this.posY = (short)newY;
          this.positionChanged = true;
          this.detourAngle = 0;
          this.moved = true;
          updateBlock(true, true);
        } 
        // Holding forward or back enters state 7 even when every step was blocked.
        if (this.state == 9)
          setState(7); 
      } 
    } 
    // fireHeld 1 marks the fire button as held until it's released, which stops repeated firing.
    // Weapons 3 and 6 reset it so they can fire continuously.
    if (!action)
      this.fireHeld = 0; 
    if (this.fireHeld == 1)
      action = false; 
    if (action) {
      // Weapons 3 and 6 keep fireHeld at 0; every other weapon sets it on the first press.
      if (world.currentWeapon[this.slot] == 6 || world.currentWeapon[this.slot] == 3) {
        this.fireHeld = 0;
      } else {
        this.fireHeld = 1;
      } 
      // Only non-enemy player slots fire, and not while already in state 11. fireWeapon decides
      // whether a shot happens, and only then are state 11 and the shot started.
      if (this.isEnemy == 0 && this.state != 11 && this.slot < (this.twoPlayer ? 2 : 1))
        if (world.fireWeapon(-1, this.slot, (world.currentWeapon[this.slot]))) {
          setState(11);
          world.spawnShot(this);
        }  
    } 
  }
  
  /**
   * Outside faction mode this is always false. In faction mode it compares the species' values in
   * animTable row 4.
   */
  public final boolean isDifferentType(Unit other) {
    boolean differentType = false;
    if (world.factionMode) {
      short[] types = world.animTable[4];
      if (types[this.species] != types[other.species])
        differentType = true; 
    } 
    return differentType;
  }
  
  public final void update() {
    if (world.freezeTimer >= 0)
      return; 
    if (this.pauseTimer >= 0)
      this.pauseTimer = (byte)(this.pauseTimer - 1); 
    // The scheduled-state countdown runs first, so a state applied now is animated in this same
    // tick.
    scheduleState(-1, -1, true);
    if (this.subFrame > -1) {
      this.frameCounter = (short)(this.frameCounter + 1);
      this.subFrame = 0;
    } else {
      this.subFrame = (short)(this.subFrame + 1);
    } 
    // frameIndex starts at -1 after a state change, so this first tick shows frame 0. It wraps to
    // 0 at the state's length for the species.
    if (this.state < (world.animTable).length) {
      this.frameIndex = (short)(this.frameIndex + 1);
      short maxFrameIndex = (world.animTable[this.state + 1])[this.species];
      if (this.frameIndex >= maxFrameIndex)
        this.frameIndex = 0; 
    } else {
      this.frameIndex = 0;
    } 
    short animLength = 0;
    // States offset by 100 read their length from column 19 of row state+1-100.
    if (this.state > (world.animTable).length) {
      animLength = (world.animTable[this.state + 1 - 100])[19];
    } else {
      animLength = (world.animTable[this.state + 1])[this.species];
    } 
    // When an animation ends, firing and removal both return to idle. A removed unit is also
    // handed to refreshUnit, so the check below only returns if it is still removed.
    if (this.frameCounter >= animLength) {
      this.frameCounter = 0;
      if (this.state == 11)
        setState(9); 
      if (this.state == this.removedState) {
        setState(9);
        world.refreshUnit(this);
      } 
    } 
    if (this.state == this.removedState)
      return; 
    if (!this.hidden && !this.sleeping) {
      if (this.isEnemy == 1) {
        Unit player = null;
        // Player 0 is checked before player 1; a grab happens at 18 units or less.
        if (world.units[0].isEnemy == 0 && !world.units[0].hidden && geometry.distanceBetween(this, world.units[0]) <= 18) {
          player = world.units[0]; 
        } else if (world.units[1].isEnemy == 0 && !world.units[1].hidden && geometry.distanceBetween(this, world.units[1]) <= 18) {
          player = world.units[1]; 
        } 
        // Players with invulnerable set in slots 0 and 1 can't be grabbed.
        if (player != null && (player.slot >= 2 || !world.invulnerable[player.slot])) {
          boolean shouldDoDirectDamage = isDifferentType(player);
          // holdTicks becomes at least 1 and then grows by holdDuration, which sets how long the
          // grab lasts before release is checked.
          if (world.holdTicks <= 0)
            world.holdTicks = 1; 
          // In faction mode a different-type enemy strikes at its own position with 300; otherwise
          // the player is hurt directly.
          if (shouldDoDirectDamage) {
            world.strikeAt(this.posX, this.posY, 300, player.slot);
          } else {
            world.hurtPlayer(-1, player.slot);
            if (this.twoPlayer && this.slot <= 1) {
              world.respawnPending = true;
              world.strikeAt(this.posX, this.posY, 300, this.slot);
            } 
          } 
          if (this.twoPlayer) {
            if (player.slot == 0)
              world.hitCount1++; 
            if (player.slot == 1)
              world.hitCount2++; 
          } else if (player.isEnemy == 0) {
            world.hitCount1++;
          } 
          // Both sides enter the grab state 21. targetIndex on the player holds the enemy's slot,
          // and on the enemy it holds the negated player slot, which is why advance takes abs.
          player.setStateWithOffset(21, (world.animTable[2])[this.species]);
          player.targetIndex = (byte)this.slot;
          setStateWithOffset(21, (world.animTable[2])[player.species]);
          this.targetIndex = (byte)-player.slot;
          // The grabbing enemy sleeps, so chasePlayer and the proximity wake-up skip it while the
          // grab lasts.
          this.sleeping = true;
          world.holdTicks += world.holdDuration;
          world.triggerEvent(1);
          if (!shouldDoDirectDamage)
            world.playerTimers[player.slot] = 0; 
        } 
      } 
      if (this.isEnemy == 0 && this.slot <= 1) {
        if (!world.exitsDisabled && !world.levelEnding) {
          // Exit and edge checks use a margin of 36 on large screens and 24 otherwise.
          int margin = GameContext.largeScreen ? 36 : 24;
          boolean onExit = false;
          boolean isOutsideMap = !(this.posX >= margin && this.posY >= margin && this.posX <= world.tiles.length * 24 - margin && this.posY <= (world.tiles[0]).length * 24 - margin);
          // Exit rows hold x in row 0, y in row 1, target in row 2 and type in row 3. Outside the
          // map any nearby point counts; in open mode only points of type 1 do.
          if (world.exitPoints != null && (
            isOutsideMap || world.gameMode == GameContext.openMode)) {
            short[][] points = world.exitPoints;
            for (int i = 0; i < points[0].length; i++) {
              if ((isOutsideMap || points[3][i] == 1) && 
                Math.abs(points[0][i] - this.posX) <= margin && 
                Math.abs(points[1][i] - this.posY) <= margin) {
                onExit = true;
                // The first tick on an exit sets exitPending. While it stays set, the prompt isn't
                // checked again. Stepping off clears it below.
                if (world.exitPending[this.slot])
                  break; 
                if (GameContext.exitPrompt.isConfirmed()) {
                  world.exitType = points[3][i];
                  world.exitTarget = points[2][i];
                  world.playerTimers[this.slot] = 0;
                  break;
                } 
                world.exitPending[this.slot] = true;
                break;
              } 
            } 
          } 
          if (!onExit)
            world.exitPending[this.slot] = false; 
        } 
        // A grabbed player spends holdTicks before release is considered; the return skips
        // everything after it for this tick.
        if (this.targetIndex != 126) {
          if (world.holdTicks > 0) {
            world.holdTicks--;
            return;
          } 
          Unit target = world.units[this.targetIndex];
          boolean differentTypes = isDifferentType(target);
          // Only different-type partners are released here: both restore their saved state, clear
          // targets and wake, and the enemy is refreshed.
          if (differentTypes) {
            target.setState(target.savedState);
            setState(this.savedState);
            target.targetIndex = 126;
            this.targetIndex = 126;
            target.sleeping = false;
            this.sleeping = false;
            world.refreshUnit(target);
          } 
        } 
      } 
    } else if (!this.hidden && this.sleeping && this.isEnemy == 1 && this.targetIndex == 126) {
      // wake up once a player comes within range
      if ((!world.units[0].hidden && world.units[0].isEnemy == 0 && geometry
        .distanceBetween(this, world.units[0]) <= 120) || (!world
        .units[1].hidden && world.units[1].isEnemy == 0 && geometry
        .distanceBetween(this, world.units[1]) <= 120))
        resume(true, false); 
    } 
  }
  
  /**
   * Steers an awake enemy toward the nearest visible player, using a probe point 10 units
   * ahead. With gap -1 the turnStep is used. Every enemy idles while any player is held in a grab.
   */
  public final void chasePlayer(boolean goDirectly, int gap) {
    if (this.hidden || this.sleeping || this.state == this.removedState)
      return; 
    if (this.isEnemy == 1 && this.slot > (this.twoPlayer ? 1 : 0)) {
      Unit player0 = world.units[0];
      Unit player1 = world.units[1];
      // While any player is held, every enemy that isn't itself grabbing goes idle.
      if ((player0.isEnemy == 0 && player0.targetIndex != 126) || (player1
        .isEnemy == 0 && player1.targetIndex != 126)) {
        if (this.state != 9 && this.targetIndex == 126)
          setState(9); 
        return; 
      } 
      short originalHeading = this.heading;
      if (gap == -1)
        gap = this.turnStep; 
      // The target is the nearer visible non-enemy of units 0 and 1; unit 1 is also chosen when
      // unit 0 is unavailable.
      Unit player = world.units[0];
      if (player.isEnemy != 0 || player.hidden)
        player = null; 
      Unit p = world.probe;
      if (world.units[1].isEnemy == 0 && !world.units[1].hidden && (player == null || 
        geometry.distanceBetween(player, this) > geometry.distanceBetween(world.units[1], this)))
        player = world.units[1]; 
      if (player != null) {
        int turnResult, turnDir = 0;
        p.posX = geometry.offsetX(this.posX, 10, this.heading);
        p.posY = geometry.offsetY(this.posY, 10, this.heading);
        // sideOf gives the side of the player relative to the unit and the probe point; the
        // heading turns by gap toward that side.
        int checkResult = geometry.sideOf(player, this, p);
        if (checkResult > 0) {
          turnDir = 1;
        } else {
          turnDir = -1;
        } 
        if (checkResult < 0) {
          this.heading = (short)(this.heading + gap);
        } else {
          this.heading = (short)(this.heading - gap);
        } 
        this.heading = ListRenderer.wrap(0, 360, this.heading);
        p.posX = geometry.offsetX(this.posX, 10, this.heading);
        p.posY = geometry.offsetY(this.posY, 10, this.heading);
        turnResult = geometry.sideOf(player, this, p);
        // spread out from nearby awake units
        int prefer = 0;
        Unit[] units = world.units;
        // Each awake, visible unit with a higher slot within 48 units adds half a gap; two
        // neighbours with gap 20 give 20. The sign comes from whether slot >> 2 is odd, so groups
        // of slots spread in opposite directions.
        for (int i = this.slot + 1; i < units.length; i++) {
          if (!units[i].sleeping && !units[i].hidden && 
            Math.abs(units[i].posX - this.posX) < 48 && 
            Math.abs(units[i].posY - this.posY) < 48)
            prefer += gap >> 1; 
        } 
        if (prefer != 0)
          prefer *= (ListRenderer.isOdd(this.slot >> 2) ? 1 : -1); 
        // A sign change after the first turn means the heading swung past the player, so a second
        // gap turn follows the new sign.
        if (turnResult * turnDir < 0 || prefer != 0) {
          if (turnResult < 0) {
            this.heading = (short)(this.heading + gap);
          } else {
            this.heading = (short)(this.heading - gap);
          } 
          this.heading = (short)(this.heading + prefer);
          this.heading = ListRenderer.wrap(0, 360, this.heading);
        } 
        if (goDirectly && this.state != this.removedState)
          move(false, false, false, true, false, false, false, false, -1); 
        // If the step did not move the unit, its old heading comes back so blocked enemies don't
        // spin in place.
        if (!this.moved && goDirectly)
          this.heading = originalHeading; 
      } else {
        if (this.state != 9 && this.targetIndex == 126)
          setState(9); 
      } 
    } 
  }
  
  private void setStateWithOffset(int state, int offset) {
    int nearOffset = 0;
    // Species 4 turning idle within 96 units of a player gets a frame offset of -10.
    if (this.species == 4 && state == 9 && (geometry.distanceBetween(this, world.units[0]) < 96 || (this.twoPlayer && geometry
        .distanceBetween(this, world.units[1]) < 96)))
      nearOffset = -10; 
    this.frameOffset = (short)(offset + nearOffset);
    this.subFrame = 0;
    this.frameCounter = 0;
    this.frameIndex = -1;
    // The state is narrowed through byte, so only values in -128..127 are kept.
    this.state = (short)(byte)state;
  }
  
  private void setState(int state) {
    setStateWithOffset(state, 0);
  }
  
  /**
   * With countDown false, the state is scheduled for a later tick. With countDown true, the
   * countdown advances and the scheduled state is applied when it reaches 0.
   */
  public final void scheduleState(int state, int frames, boolean countDown) {
    if (countDown) {
      // With frames 2, the state is applied on the third counting call: 2→1, 1→0, then 0 applies
      // and resets to -1.
      if (this.pendingDelay == 0) {
        setStateWithOffset(this.pendingState, 0);
        this.pendingDelay = -1;
        this.pendingState = -1;
      } 
      if (this.pendingDelay >= 0)
        this.pendingDelay--; 
    } else {
      this.pendingDelay = frames;
      this.pendingState = state;
    } 
  }
  
  public final void advance() {
    if (this.targetIndex == 126)
      return; 
    int partner = Math.abs(this.targetIndex);
    // Clearing holdTicks lets both partners' updates reach the release check right away.
    world.holdTicks = 0;
    update();
    (world.units[partner]).update();
  }
  
  /**
   * A call with countDown true only counts dropTimer down for non-enemies. A call with lay false
   * arms the block. A later call with lay true releases it, marks the tile as 43 and drops the
   * weapon back.
   */
  public final void updateBlock(boolean lay, boolean countDown) {
    if (countDown) {
      if (this.isEnemy == 0 && world.dropTimer > 0)
        world.dropTimer--; 
      return;
    } 
    if (lay && !this.blockArmed)
      return; 
    if (!lay) {
      // Arming while not already armed resets dropTimer to dropDelay if it's running; otherwise
      // dropActive is cleared.
      if (!this.blockArmed)
        if (world.dropTimer > 0) {
          world.dropTimer = world.dropDelay;
        } else {
          world.dropActive = false;
        }  
      this.blockArmed = true;
      return;
    } 
    world.dropActive = true;
    (world.tiles[this.tileX])[this.tileY] = 43;
    int i = 0;
    // fall back to the last weapon that still has ammo
    for (i = world.currentWeapon[this.slot] - 1; i >= 0 && 
      world.ammo[this.slot][i] <= 0; i--);
    // With weapon 4 current, ammo[3] at 0 and ammo[2] at 5, weapon 2 is chosen; if no lower weapon
    // has ammo, -1 remains.
    world.currentWeapon[this.slot] = (byte)i;
    (world.ammo[this.slot])[6] = -1;
    this.blockArmed = false;
  }
  
  public final void reset() {
    this.stunned = false;
    if (this.isEnemy == 0) {
      // Players return to their recorded cell only when respawnPending is set; otherwise they stay
      // where they are.
      if (world.respawnPending) {
        this.posX = this.cellX * 24;
        this.posY = this.cellY * 24;
      } 
      setState(this.savedState);
      this.targetIndex = 126;
      this.sleeping = false;
      this.positionChanged = false;
      this.moved = false;
      this.speedMultiplier = 0;
    } 
    // Enemies that are not removed always return to their cell; those beyond the player slots go
    // back to sleep.
    if (this.isEnemy == 1 && this.state != this.removedState) {
      this.posX = this.cellX * 24;
      this.posY = this.cellY * 24;
      setState(this.savedState);
      this.targetIndex = 126;
      if (this.slot > (this.twoPlayer ? 1 : 0)) {
        this.sleeping = true;
      } else {
        this.sleeping = false;
      } 
      this.positionChanged = false;
      this.moved = false;
    } 
    this.delayTicks = 0;
  }
  
  public final void resume(boolean wait, boolean stun) {
    // A unit that is already awake, or any unit while wakeDelay is positive, stays as it is.
    if (!this.sleeping || world.wakeDelay > 0)
      return; 
    this.stunned = stun;
    if (wait && this.delayTicks > 0) {
      this.delayTicks--;
      return;
    } 
    this.sleeping = false;
    // Three chase passes with gap 50 and no movement turn the new waker towards the nearest
    // player.
    for (int i = 0; i < 3; i++)
      chasePlayer(false, 50); 
  }
  
  public final void updateCell() {
    // Integer division by 24: posX 100 gives cell 4, which reset places at 96.
    this.cellX = (short)(this.posX / 24);
    this.cellY = (short)(this.posY / 24);
    this.savedState = this.state;
  }
  
  /**
   * Draws the unit as a list of sprite parts read in threes from frameParts (x offset, y offset,
   * sprite id), stopping at the first zero sprite. A multiFrame of -1 draws sprites; any other
   * value draws shadows shifted by the spriteInfo row that spriteInfo[0][0] names.
   */
  public final void render(int[] display, int baseIndex, int multiFrame) {
    if (this.hidden || this.sleeping)
      return; 
    // With hideMarked set, awake units are skipped.
    if (world.hideMarked && this.awake)
      return; 
    if (this.pauseTimer >= 0 && ListRenderer.isOdd(
        this.pauseTimer))
      return; 
    // moved is cleared on each drawing, so chasePlayer sees only steps taken since the last draw.
    this.moved = false;
    short[][] frameMap = world.frameParts;
    short[][] visuals = world.spriteInfo;
    short[][] animTable = world.animTable;
    int displayWidth = world.viewWidth;
    int displayHeight = world.viewHeight;
    int xPos = GameContext.toScreenX(this.posX) - world.viewX;
    int yPos = GameContext.toScreenY(this.posY) - world.viewY;
    this.drawn = true;
    this.screenX = (short)xPos;
    this.screenY = (short)yPos;
    // The heading is converted to a sprite angle: heading 0 gives 359 + 90 = 449, wrapped to 89;
    // heading 270 gives 179.
    int heading = 360 - this.heading - 1;
    heading += 90;
    if (heading >= 360)
      heading -= 360; 
    int species = this.species;
    int state = this.state;
    if (state > animTable.length) {
      state -= 100;
      species = 19;
    } 
    short frame = this.frameCounter;
    int maxSprites = (frameMap).length;
    // A frame counter beyond the state's length is drawn as frame 0.
    if (frame >= animTable[state + 1][species])
      frame = 0; 
    int baseFrame;
    // Players in the grab state may use frames starting at 408 instead of the species' frames.
    if (state == 21 && world.altCaptureFrames && this.isEnemy == 0) {
      baseFrame = 408 + frame;
    } else {
      baseFrame = animTable[0][species] + animTable[state][species] + frame + this.frameOffset;
    } 
    int cosi = ListRenderer.cosTable[heading];
    int sini = ListRenderer.sinTable[heading];
    int layers = (world.spriteSets[0]).length;
    boolean shadow = multiFrame != -1;
    short shadowRow = (visuals[0])[0];
    for (int i = 2; i < maxSprites && 
      (frameMap[i])[baseFrame] != 0; i += 3) {
      short sprite = (frameMap[i])[baseFrame];
      short pixelOffsetX = (frameMap[i - 2])[baseFrame];
      int pixelOffsetY = -(frameMap[i - 1])[baseFrame];
      // Row 4 and row 5 are the sprite's anchor. A shadow moves by the shadow row value in x and
      // by half of it in y.
      int targetX = xPos + pixelOffsetX - (visuals[4])[sprite] + (shadow ? (visuals[shadowRow])[sprite] : 0);
      int targetY = yPos + pixelOffsetY - (visuals[5])[sprite] + (shadow ? ((visuals[shadowRow])[sprite] >> 1) : 0);
      // Parts lying wholly above or left of the view are skipped using sprite width row 2 and
      // height row 3; parts starting past the view size are not drawn.
      if (targetX + (visuals[2])[sprite] < 0 || targetY + (visuals[3])[sprite] < 0)
        continue; 
      if (targetX <= displayWidth && targetY <= displayHeight)
        if (shadow) {
          if ((visuals[6])[sprite] != 0)
            SpriteRenderer.drawShadow(display, sprite + layers, targetX, targetY, -pixelOffsetX, -pixelOffsetY, multiFrame, cosi, sini, 0, world.shadowColor); 
        } else {
          SpriteRenderer.drawSprite(display, sprite + layers, targetX, targetY, -pixelOffsetX, -pixelOffsetY, baseIndex, cosi, sini, 0);
        }  
    } 
    // The weapon is drawn for player slots of species 0 or 1 in normal states outside the grab, at
    // unscrolled screen coordinates.
    if (species <= 1 && 
      this.slot <= 1 && this.isEnemy == 0 && this.state < animTable.length && state != 21) {
      world.drawWeapon(display, 
          baseIndex, multiFrame, 
          GameContext.toScreenX(this.posX), 
          GameContext.toScreenY(this.posY), 
          heading, 12 + world.currentWeapon[this.slot], 
          state, this.frameIndex, 
          this.slot == world.localPlayer);
    } 
  }
}
