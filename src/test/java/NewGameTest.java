/*
 * Starts a new game from the main menu, skips the story and enters stage 0 from the map screen. It
 * then checks jumping, attacks, skill cycling and casting, walking, the dialogs set off by
 * positions in the stage, the stats and skills pages, and the in-game menu. Tests run in name
 * order on one shared game; each one continues in the state the last left, mostly play (11).
 * lastJob12 sorts last because it leaves for the main menu. StageTest also uses readDialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4 to 6, 8 and 12 to 14: a new game from the story to play on stage 0, and its pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    static Actor player() {
        return GameMain.player;
    }

    @Test
    public void job04NewGameTellsTheStoryThenOpensTheMapScreen() {
        Play.toMenu(false);
        MenuTest.pick(0);
        Play.waitState(7);
        Play.key(Play.SOFT_LEFT);
        Play.waitState(8);
        // At the start only map 0 is unlocked.
        assertEquals(1, Play.canvas.mapUnlocked[0]);
        assertEquals(0, Play.canvas.mapUnlocked[1]);
    }

    @Test
    public void job05LockedMapStaysShutAndTheOpenOneLoadsIntoPlay() {
        // RIGHT moves the map cursor onto locked map 1, where FIRE leaves the screen at state 8;
        // LEFT and FIRE on map 0 pass through 6 and 9 to play.
        Play.key(Play.RIGHT);
        assertEquals(1, GameCanvas.mapIndex);
        Play.key(Play.FIRE);
        assertEquals(8, GameCanvas.state);
        Play.key(Play.LEFT);
        Play.key(Play.FIRE);
        Play.waitState(6);
        Play.waitState(9);
        Play.waitState(11);
        assertEquals(0, GameMain.stage);
    }

    @Test
    public void job06PlayerJumpsAttacksCastsAndWalks() {
        // The floor is read while the player stands still; the jump has to rise more than 30
        // pixels above it and then land on the same y.
        final int floor = player().posY;
        Play.key('2');
        Play.waitFor("rising", new Play.Check() {
            public boolean holds() {
                return player().posY < floor - 30;
            }
        });
        waitIdle();
        assertEquals(floor, player().posY);
        // keyThen runs the check on the event thread right after the key is released, before later
        // frames can move on from the attack state 8.
        assertTrue(Play.keyThen('5', new Play.Check() {
            public boolean holds() {
                return player().nextState == 8;
            }
        }));
        waitIdle();
        // '7' steps through the skills; one press gives 1, and six more bring it back to 0, so the
        // cycle has seven entries.
        Play.key('7');
        assertEquals(1, player().selectedSkill);
        for (int i = 0; i < 6; i++) {
            Play.key('7');
        }
        assertEquals(0, player().selectedSkill);
        int mana = player().mana;
        // Casting skill 0 with '9' costs exactly 20 mana at once.
        Play.key('9');
        assertEquals(mana - 20, player().mana);
        waitIdle();
        int x = player().posX;
        // The first press turns the player; holding RIGHT for 200 ms must then cover more than 40
        // pixels and leave the player facing right.
        Play.key(Play.RIGHT);
        Play.hold(Play.RIGHT, 200);
        assertTrue(player().posX > x + 40);
        assertFalse(player().facingLeft);
    }

    static void waitIdle() {
        Play.waitFor("idle", new Play.Check() {
            public boolean holds() {
                return player().stateKind == 0;
            }
        });
    }

    @Test
    public void job08StageZeroTriggersOpenTheirDialogsInTurn() {
        // Dialog chapter 0 opens by itself on stage 0 after the walk in job06. After it, 300 ms
        // more of walking opens nothing, while moving the player to (1600, 360) sets off chapter
        // 1.
        Play.waitState(10);
        assertEquals(0, GameCanvas.dialogChapter);
        readDialog();
        Play.hold(Play.RIGHT, 300);
        assertEquals(11, GameCanvas.state);
        player().posX = 1600;
        player().posY = 360;
        Play.waitState(10);
        assertEquals(1, GameCanvas.dialogChapter);
        readDialog();
    }

    static void readDialog() {
        Play.waitFor("the dialog ends", new Play.Check() {
            public boolean holds() {
                // Presses '5' on each poll while a dialog is open (10), advancing it until play
                // (11) resumes.
                if (GameCanvas.state == 10) {
                    Play.key('5');
                }
                return GameCanvas.state == 11;
            }
        });
    }

    @Test
    public void job13StatsPageSpendsAPointAndRecalculates() {
        // SOFT_RIGHT opens the stats page (15) with the cursor on row 0.
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(15);
        assertEquals(0, GameCanvas.selectedIndex);
        int points = player().attributePoints;
        int maxHealth = player().maxHealth;
        // FIRE on row 0 spends one point: constitution becomes 5 and max health rises by 10.
        Play.key(Play.FIRE);
        assertEquals(points - 1, player().attributePoints);
        assertEquals(5, player().constitution);
        assertEquals(maxHealth + 10, player().maxHealth);
        // UP wraps from row 0 to row 4, and RIGHT switches to the skills page (17).
        Play.key(Play.UP);
        assertEquals(4, GameCanvas.selectedIndex);
        Play.key(Play.RIGHT);
        Play.waitState(17);
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(11);
    }

    @Test
    public void job14SkillsPageBuysLevelsForCoinsUpToFive() {
        Play.key(Play.SOFT_RIGHT);
        Play.key(Play.RIGHT);
        Play.waitState(17);
        // After DOWN a redraw is pending, yet the cursor is still on cell 0.
        Play.key(Play.DOWN);
        assertTrue(Play.canvas.pendingRedraw);
        assertEquals(0, GameCanvas.selectedIndex);
        // With no skill points, buying fails and skill 1 stays at level 0. With 6 points, six
        // presses buy only five levels, the cap, and leave 1 point.
        Play.key(Play.FIRE);
        assertEquals(0, GameCanvas.skillLevels[1]);
        player().skillPoints = 6;
        for (int i = 0; i < 6; i++) {
            Play.key(Play.FIRE);
        }
        assertEquals(5, GameCanvas.skillLevels[1]);
        assertEquals(1, player().skillPoints);
        // RIGHT moves to cell 2 and two DOWNs move to cell 8, whose purchase adds 2 to strength.
        Play.key(Play.RIGHT);
        assertEquals(2, GameCanvas.selectedIndex);
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        assertEquals(8, GameCanvas.selectedIndex);
        int strength = player().strength;
        Play.key(Play.FIRE);
        assertEquals(strength + 2, player().strength);
        Play.key(Play.UP);
        Play.key(Play.UP);
        Play.key(Play.UP);
        assertFalse(Play.canvas.pendingRedraw);
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(11);
    }

    @Test
    public void lastJob12InGameMenuResumesAndReturnsToTheMainMenu() {
        // SOFT_LEFT opens the in-game menu (19). FIRE on its first row resumes play, and its
        // second row leads through loading (18) to the main menu.
        Play.key(Play.SOFT_LEFT);
        Play.waitState(19);
        Play.key(Play.FIRE);
        Play.waitState(11);
        Play.key(Play.SOFT_LEFT);
        Play.waitState(19);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitState(18);
        Play.waitState(0);
    }
}
