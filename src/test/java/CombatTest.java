/*
 * Plays stage 0's combat on the one shared game. The player's repeated attack kills an enemy and
 * levels up. An enemy's hit lowers health and the HP bar. Zero health passes through states 12 and
 * 13 to a choice that either goes back to the map screen (8) or to the main menu (0). The methods
 * run in name order, so job07b and job11 build on the game each earlier test leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7 and 11: fighting the enemies of stage 0 and the player's death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    static Actor player() {
        return GameMain.player;
    }

    @Test
    public void job07HitsHurtAndAKillLevelsUp() {
        Play.toMenu(false);
        Play.newGameAt(0);
        final GameMain game = GameMain.instance;
        game.stageCleared = new byte[] {1, 1, 0, 0, 0};
        final Actor enemy = game.enemies[0];
        final int points = player().attributePoints;
        // On each poll, while the enemy is in neither state 13 nor 15 and the player is idle
        // (stateKind 0), this puts the player 25 pixels left of the enemy, facing right, and
        // presses '5'. Attacks therefore repeat until the enemy reaches state 15.
        Play.waitFor("the enemy dies", new Play.Check() {
            public boolean holds() {
                if (enemy.stateKind != 13 && enemy.stateKind != 15 && player().stateKind == 0) {
                    player().posX = enemy.posX - 25;
                    player().facingLeft = false;
                    Play.key('5');
                }
                return enemy.stateKind == 15;
            }
        });
        assertTrue(enemy.health <= 0);
        // A single kill is worth one level, five attribute points and a refill of health.
        assertEquals(2, player().level);
        assertEquals(points + 5, player().attributePoints);
        assertEquals(player().maxHealth, player().health);
        assertEquals(20 - 5, player().experience);
        // The experience bar is 25 pixels wide at most and uses integer division; for example, 15
        // of a 60 threshold gives 25*15/60 = 6.
        assertEquals(25 * player().experience / player().nextLevelExperience, game.expBarWidth);
    }

    @Test
    public void job07bEnemiesAttackAndHpZeroLeadsToTheContinueScreen() {
        final Actor enemy = GameMain.instance.enemies[1];
        final int health = player().health;
        Play.waitFor("an enemy hits the player", new Play.Check() {
            public boolean holds() {
                // Every poll puts the player 22 pixels on the side the enemy faces, inside its
                // reach, until health drops below the value read before.
                player().posX = enemy.posX + (enemy.facingLeft ? -22 : 22);
                return player().health < health;
            }
        });
        Play.waitFor("the hp bar follows", new Play.Check() {
            public boolean holds() {
                // The HP bar scales to 40 pixels; for example, 75 of 150 health gives 20.
                return GameMain.instance.hpBarWidth == 40 * player().health / player().maxHealth;
            }
        });
        // Setting health to 0 directly, with no hit, is enough to start the death animation, state
        // 13.
        player().health = 0;
        Play.waitFor("the death animation", new Play.Check() {
            public boolean holds() {
                return player().stateKind == 13;
            }
        });
        Play.waitState(12);
        Play.waitState(13);
        // UP then FIRE picks the continue screen's first row, which reopens the map screen; job11
        // takes the second row with DOWN.
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        Play.waitState(8);
    }

    @Test
    public void job11ContinueScreenSecondRowGoesToTheMainMenu() {
        // Starts from the map screen that job07b ends on.
        Play.enter(0);
        player().health = 0;
        Play.waitState(13);
        Play.key(Play.UP);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitState(18);
        Play.waitState(0);
    }
}
