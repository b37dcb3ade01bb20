/*
 * Builds a fresh world before each test from /game.dat, then drives Unit methods and
 * GameContext.tick directly and checks positions, states, tiles, ammo and lives against the
 * shipped data. The place and enemyAt helpers set coordinates without tryMove, so a unit's tile
 * fields keep their old values until its next move.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.GameCanvas;
import org.junit.Before;
import org.junit.Test;

/** The jobs of Unit through the world as NET_Lizard builds it from the shipped data. */
public class GameTest {
  private GameContext game;
  
  private Unit player;
  
  @Before
  public void build() {
    // The cursor restarts here, so GameContext reads the shared tables and level 0 from the top in
    // every test.
    ResourceStore.open();
    game = new GameContext();
    player = game.units[0];
  }
  
  private Unit enemyAt(int slot, int x, int y) {
    Unit enemy = game.units[slot];
    enemy.posX = x;
    enemy.posY = y;
    enemy.sleeping = false;
    return enemy;
  }
  
  private void place(Unit unit, int x, int y, int heading) {
    unit.posX = x;
    unit.posY = y;
    unit.heading = (short)heading;
  }
  
  @Test
  public void playerSpawnsOnItsTileFacingTheMapCentreAndEnemiesSleep() {
    // 60 is the centre of tile 2: 2 * 24 + 12. The dot product that follows is positive only when
    // the heading points within 90 degrees of the map centre.
    assertEquals(60, player.posX);
    assertEquals(60, player.posY);
    assertEquals(2, player.tileX);
    int towardCentreX = game.tiles.length * 12 - player.posX;
    int towardCentreY = game.tiles[0].length * 12 - player.posY;
    assertTrue(towardCentreX * ListRenderer.cosTable[player.heading] + towardCentreY * ListRenderer.sinTable[player.heading] > 0);
    assertTrue(game.units[1].hidden);
    assertTrue(game.units[2].sleeping);
    assertEquals(1, game.units[2].isEnemy);
  }
  
  @Test
  public void walkingTurningAndStrafingFollowTheHeading() {
    // From heading 0 a left turn wraps to 340 and a right turn brings it back, forward adds 3 to
    // x, GAME_A and GAME_B strafe 3 along y, and GAME_C turns about to 180.
    place(player, 100, 60, 0);
    player.move(true, false, false, false, false, false, false, false, -1);
    assertEquals(340, player.heading);
    player.move(false, false, true, false, false, false, false, false, -1);
    assertEquals(0, player.heading);
    player.move(false, false, false, true, false, false, false, false, -1);
    assertEquals(103, player.posX);
    assertEquals(7, player.state);
    player.move(false, false, false, false, false, true, false, false, -1);
    assertEquals(57, player.posY);
    player.move(false, false, false, false, false, false, true, false, -1);
    assertEquals(60, player.posY);
    player.move(false, true, false, false, false, true, false, false, -1);
    assertEquals(58, player.posY);
    player.move(false, false, false, false, false, false, false, true, -1);
    assertEquals(180, player.heading);
  }
  
  @Test
  public void aBlockedWalkDetoursRoundTheWall() {
    // Walking west from x 26 soon needs x below 24; the assertions count on column 0 blocking, so
    // the player must slide off y 100 without turning.
    place(player, 26, 100, 180);
    for (int i = 0; i < 4; i++)
      player.move(false, false, false, true, false, false, false, false, -1); 
    assertTrue(player.posX >= 24);
    assertTrue(player.posY != 100);
    assertEquals(180, player.heading);
  }
  
  @Test
  public void aShotKnocksOutTheEnemyWhichComesBackAsleep() {
    // The shot steps 6 units along heading 0 and first comes within 16 units of the enemy at step
    // 44, x 104; it spends one round of weapon 1 and the holdTicks of 0 makes strikeAt schedule
    // the removed state for the enemy's next update.
    place(player, 60, 180, 0);
    Unit enemy = enemyAt(2, 120, 180);
    player.move(false, false, false, false, true, false, false, false, -1);
    assertEquals(29, game.ammo[0][1]);
    assertEquals(11, player.state);
    enemy.update();
    assertEquals(enemy.removedState, enemy.state);
    enemy.update();
    enemy.update();
    assertTrue(enemy.sleeping);
    assertEquals(enemy.cellX * 24, enemy.posX);
    assertEquals(9, enemy.state);
  }
  
  @Test
  public void noAmmoNoShot() {
    // With no rounds fireWeapon returns false, so no round is spent and the player stays in state
    // 9.
    game.ammo[0][1] = 0;
    player.move(false, false, false, false, true, false, false, false, -1);
    assertEquals(0, game.ammo[0][1]);
    assertEquals(9, player.state);
  }
  
  @Test
  public void theBlockIsLaidOnTheNextMoveAndTheWeaponFallsBack() {
    place(player, 60, 60, 0);
    game.currentWeapon[0] = 6;
    // Firing weapon 6 only arms the block; the next move writes tile 43 under the player, which
    // then blocks any unit trying to enter it.
    player.move(false, false, false, false, true, false, false, false, -1);
    assertEquals(0, game.tiles[2][2]);
    player.move(false, false, false, true, false, false, false, false, -1);
    assertEquals(43, game.tiles[2][2]);
    assertEquals(5, game.currentWeapon[0]);
    assertEquals(-1, game.ammo[0][6]);
    assertFalse(game.tryMove(60, 60, game.units[2]));
    // Eight steps of 3 take x from 60 to 84, tile 3, so the player can walk off its own block.
    for (int i = 0; i < 8; i++)
      player.move(false, false, false, true, false, false, false, false, -1); 
    assertEquals(3, player.tileX);
  }
  
  @Test
  public void anEnemyWakesWithin120AndClosesIn() {
    game.wakeDelay = 0;
    Unit enemy = game.units[3];
    // At 130 units the enemy stays asleep; moving the player 20 closer, to 110, is within 120 and
    // wakes it.
    place(player, enemy.posX - 130, enemy.posY, 0);
    enemy.update();
    assertTrue(enemy.sleeping);
    player.posX += 20;
    enemy.update();
    assertFalse(enemy.sleeping);
    // The player lies at heading 180 from the enemy, so one turn step takes 90 to 100.
    enemy.heading = 90;
    enemy.chasePlayer(false, -1);
    assertEquals(100, enemy.heading);
    int before = game.geometry.distanceBetween(enemy, player);
    for (int i = 0; i < 10; i++)
      enemy.chasePlayer(true, -1); 
    assertTrue(game.geometry.distanceBetween(enemy, player) < before - 10);
  }
  
  @Test
  public void aGrabHoldsThePlayerCostsALifeAndEndsWithEveryoneStartingOver() {
    // Ten units east of the player, the enemy grabs on the first tick: both enter state 21, one
    // hit is counted and lives fall from 3 to 2.
    Unit enemy = enemyAt(2, 70, 60);
    game.tick(0);
    assertEquals(21, player.state);
    assertEquals(21, enemy.state);
    assertEquals(2, player.targetIndex);
    assertEquals(1, game.hitCount1);
    assertEquals(2, game.lives[0]);
    assertEquals(1 + game.holdDuration, game.holdTicks);
    // The hold ends holdDuration + 2 ticks later, freeing the player and returning the enemy
    // asleep to its cell.
    for (int i = 0; i < game.holdDuration + 2; i++)
      game.tick(0); 
    assertEquals(126, player.targetIndex);
    assertTrue(enemy.sleeping);
    assertEquals(enemy.cellX * 24, enemy.posX);
    // A second grab takes the last life, so tick reloads the level: 3 lives again and the player
    // back at x 60.
    game.lives[0] = 1;
    enemyAt(2, 70, 60);
    game.tick(0);
    assertEquals(3, game.lives[0]);
    assertEquals(60, game.units[0].posX);
  }
  
  @Test
  public void inFactionModeAnotherFactionsGrabIsReleasedAndKnocksThePlayerOut() {
    // Level 1 of the shipped data supplies a species 3 enemy for this faction case.
    game.loadLevel(1);
    player = game.units[0];
    Unit enemy = null;
    for (int i = 2; i < game.units.length; i++) {
      if (game.units[i].species == 3)
        enemy = game.units[i]; 
    } 
    enemyAt(enemy.slot, 70, 60);
    game.tick(0);
    assertEquals(21, player.state);
    for (int i = 0; i < game.holdDuration + 2; i++)
      game.tick(0); 
    assertEquals(126, player.targetIndex);
    assertTrue(enemy.sleeping);
    // The released grab costs no life, and one tick later the player enters its removed state.
    assertEquals(3, game.lives[0]);
    game.tick(0);
    assertEquals(player.removedState, player.state);
  }
  
  @Test
  public void anExitIsTouchedConfirmedAndCommitted() {
    // (252, 228) is the centre of tile (10, 9), an exit floor of level 0.
    place(player, 252, 228, 0);
    game.tick(0);
    assertTrue(game.exitPending[0]);
    game.tick(GameCanvas.UP_PRESSED);
    assertTrue(game.declined);
    game.tick(0);
    // While the exit stays pending each tick keeps declined set, so it is cleared by hand to bring
    // the prompt back.
    game.declined = false;
    game.tick(GameCanvas.FIRE_PRESSED);
    assertTrue(GameContext.exitPrompt.isConfirmed());
    assertFalse(game.exitPending[0]);
    game.tick(0);
    assertEquals(1, game.level);
    assertFalse(GameContext.exitPrompt.isConfirmed());
    // This exit's target is not in the data file, so loadLevel returns false and tick sets
    // levelEnding.
    place(game.units[0], 325, 132, 0);
    game.tick(0);
    game.tick(GameCanvas.FIRE_PRESSED);
    game.tick(0);
    assertTrue(game.levelEnding);
  }
  
  @Test
  public void aUnitIsDrawnIntoTheDisplayButNotWhileHidden() {
    int[] display = new int[game.viewWidth * game.viewHeight];
    game.draw(display);
    // Units render after tiles, so the player's centre pixel takes sprite part 1's colour; hidden,
    // the floor tile's colour shows instead.
    int at = (player.posY - game.viewY) * game.viewWidth + player.posX - game.viewX;
    assertEquals(game.spriteSets[1][1], display[at]);
    player.hidden = true;
    game.draw(display);
    assertEquals(game.spriteSets[0][0], display[at]);
  }
  
  @Test
  public void geometryAndSpeedRules() {
    assertEquals(0, ListRenderer.wrap(0, 360, 360));
    assertEquals(340, ListRenderer.wrap(0, 360, -20));
    Unit probe = game.probe;
    place(player, 100, 100, 0);
    place(probe, 110, 100, 0);
    place(game.units[2], 100, 120, 0);
    // sideOf gives 0 * 0 - 20 * 10 = -200, the clockwise side of the line from the player towards
    // the probe.
    assertTrue(game.geometry.sideOf(game.units[2], player, probe) < 0);
    game.slowed[0] = true;
    // A slowed step moves 1 instead of 3, a hasted one 6 (101 to 107), and a frozen player does
    // not move.
    player.move(false, false, false, true, false, false, false, false, -1);
    assertEquals(101, player.posX);
    game.slowed[0] = false;
    game.hasted[0] = true;
    player.move(false, false, false, true, false, false, false, false, -1);
    assertEquals(107, player.posX);
    game.hasted[0] = false;
    game.frozen[0] = true;
    player.move(false, false, false, true, false, false, false, false, -1);
    assertEquals(107, player.posX);
  }
}
