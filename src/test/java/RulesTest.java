/*
 * Checks game rules on fresh objects without the emulator. Before each test there is a new
 * GameMain, a seeded Random and player type 0 with stats recalculated at full health, plus empty
 * enemy-shot and hit-zone lists. enemy builds an Actor from a six-value record in which only type
 * and level vary. The tests cover boss shots through updateCollisions, hit cooldown and dodging,
 * knock-back versus stagger, kill experience, an enemy's attack wind-up, boss stats, walking out
 * of idle, and moving across the skill grid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: damage, experience, states, spawn records and the skill grid. */
public class RulesTest {

    GameMain game;
    Actor player;

    @Before
    public void setUp() {
        game = new GameMain();
        // the same rolls every run: dodge chances are kept within 1..99 percent
        GameMain.random = new Random(1);
        player = GameMain.player;
        player.initType(0);
        player.recalculateStats();
        player.health = player.maxHealth;
        GameMain.enemyShots = new Vector();
        GameMain.hitZones = new Vector();
    }

    Actor enemy(int type, int level) {
        Actor enemy = new Actor(game);
        enemy.loadFromArray(new short[] {200, 215, (short) type, 0, 100, (short) level});
        return enemy;
    }

    @Test
    public void bothShotsOfABossSpecialHurtThroughTheBoss() {
        game.enemies = new Actor[] {enemy(7, 10)};
        player.dodgeChance = 0;
        player.loadFrames();
        int health = player.health;
        // Puts one shot of kind 5 and one of kind 6, nine values each, on the player's position.
        // With dodging at 0, updateCollisions has to lower health.
        for (int kind = 5; kind <= 6; kind++) {
            GameMain.enemyShots.addElement(new int[] {player.posX, player.posY, kind, 1, 0, 0, 30, 30, 0});
        }
        game.updateCollisions();
        assertTrue(player.health < health);
    }

    @Test
    public void attackIsIgnoredDuringCooldownAndDealsAtLeastOne() {
        player.dodgeChance = 0;
        int health = player.health;
        // A hit of strength 1 still takes 1 health. The 500-strong hit after it changes nothing
        // because of hurtCooldown. Once the cooldown is cleared and health is 0, the next hit sets
        // state 13.
        player.hitByEnemy(0, 1, 100);
        assertEquals(health - 1, player.health);
        player.hitByEnemy(0, 500, 0);
        assertEquals(health - 1, player.health);
        player.hurtCooldown = 0;
        player.health = 0;
        player.hitByEnemy(0, 500, 0);
        assertEquals(13, player.nextState);
    }

    @Test
    public void aCertainDodgeTakesNoDamage() {
        player.dodgeChance = 100;
        int health = player.health;
        player.hitByEnemy(0, 500, 0);
        assertEquals(health, player.health);
    }

    @Test
    public void shootKnocksBackOrdinaryEnemiesAndOnlyStaggersBosses() {
        // at level 10 a level-1 player's hit never kills
        Actor grunt = enemy(1, 10);
        // A shot (true) sets 16 on an ordinary enemy but only 12 on the type-8 boss. A plain hit
        // on a type-2 enemy that is already in state 8 leaves it in 8.
        grunt.hitByPlayer(0, true);
        assertEquals(16, grunt.nextState);
        Actor boss = enemy(8, 10);
        boss.hitByPlayer(0, true);
        assertEquals(12, boss.nextState);
        Actor attacking = enemy(2, 10);
        attacking.stateKind = 8;
        attacking.setState((byte) 8);
        attacking.hitByPlayer(0, false);
        assertEquals(8, attacking.nextState);
    }

    @Test
    public void aKillAwardsExperienceAndOneLevelAtMost() {
        Actor grunt = enemy(1, 10);
        // With 1 health the hit kills: state 13 for the grunt. The player gets level 2, 5 more
        // points and 35 experience left, with health and mana refilled and next state 14.
        grunt.health = 1;
        int points = player.attributePoints;
        grunt.hitByPlayer(0, false);
        assertEquals(13, grunt.nextState);
        assertEquals(2, player.level);
        assertEquals(points + 5, player.attributePoints);
        assertEquals(40 - 5, player.experience);
        assertEquals(player.maxHealth, player.health);
        assertEquals(player.maxMana, player.mana);
        assertEquals(14, player.nextState);
    }

    @Test
    public void aType1EnemyWithAnOddPatrolWindsUpAndAttacks() {
        Actor grunt = new Actor(game);
        grunt.loadFromArray(new short[] {200, 215, 1, 0, 101, 10});
        // With the player far off at x 5000, eight updates from state 18 take this grunt, record
        // value 101, to state 17.
        player.posX = 5000;
        grunt.setState((byte) 18);
        for (int tick = 0; tick < 8; tick++) {
            grunt.update();
        }
        assertEquals(17, grunt.nextState);
    }

    @Test
    public void bossesStartUnarmedWithTheirOwnStats() {
        // A type-9 boss at level 3 starts unarmed with 530 health and 45 attack power; types 6 and
        // 4 start in states 8 and 1.
        Actor boss = enemy(9, 3);
        assertFalse(boss.armed);
        assertEquals(530, boss.maxHealth);
        assertEquals(530, boss.health);
        assertEquals(45, boss.attackPower);
        assertEquals(8, enemy(6, 1).nextState);
        assertEquals(1, enemy(4, 1).nextState);
    }

    @Test
    public void idleWhileADirectionIsHeldKeepsWalking() {
        // While '4' is held, going idle after state 8 turns the player left and walks (1). Once
        // the key is released, idle stays 0.
        player.onKeyPress('4');
        player.stateKind = 8;
        player.facingLeft = false;
        player.setState((byte) 0);
        assertEquals(1, player.nextState);
        assertTrue(player.facingLeft);
        player.onKeyRelease('4');
        player.setState((byte) 0);
        assertEquals(0, player.nextState);
    }

    @Test
    public void skillGridSkipsEmptyCellsAndStopsAtItsEdges() {
        // Fifteen cells, -1 meaning empty. With 3 as the second argument, 0 skips empty 1 and
        // lands on 2, and 13 stays put because 14 is empty. With 2, cell 2 goes to 0 and 11 goes
        // to 9, so empty cells are skipped both ways. With 0, cell 2 stays at 2.
        byte[] slots = {1, -1, 16, 4, -1, 2, 5, -1, 6, 7, -1, 8, -1, 9, -1};
        assertEquals(2, GameCanvas.nextSelectable(0, 3, 3, slots));
        assertEquals(0, GameCanvas.nextSelectable(2, 2, 3, slots));
        assertEquals(2, GameCanvas.nextSelectable(2, 0, 3, slots));
        assertEquals(13, GameCanvas.nextSelectable(13, 3, 3, slots));
        assertEquals(9, GameCanvas.nextSelectable(11, 2, 3, slots));
    }
}
