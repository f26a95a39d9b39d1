/*
 * Plays stage exits and saves on the shared game, in name order. Leaving stage 0 at the map's
 * right end saves and unlocks map 1. Stage 2's boss arena opens a dialog and arms the boss, and
 * its death lets the exit work. Continue from the main menu restores the saved record. Stage 8's
 * exit shows the ending and returns to the main menu. Each test starts on the map screen (8) that
 * the last one left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9, 10, 15 and 21: stage exits, saves, Continue, the bosses and the game's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

    static Actor player() {
        return GameMain.player;
    }

    @Test
    public void job09StageExitSavesAndOpensTheNextMap() {
        Play.toMenu(false);
        Play.newGameAt(0);
        GameMain.instance.stageCleared = new byte[] {1, 1, 0, 0, 0};
        // mapWidth is the tile count times the tile width; 20 pixels short of the end reaches the
        // exit, which leads through 12 to the map screen with stage 1 next.
        player().posX = Play.mapWidth() - 20;
        Play.waitState(12);
        Play.waitState(8);
        assertEquals(1, GameMain.stage);
        assertEquals(1, GameCanvas.mapIndex);
        assertEquals(1, Play.canvas.mapUnlocked[1]);
    }

    @Test
    public void job10BossArenaDialogFightAndExit() {
        // runs after job09: the map screen is open
        Play.waitState(8);
        Play.enter(2);
        final GameMain game = GameMain.instance;
        // Standing 100 pixels from the end at y 239 enters the arena. Dialog chapter 2 opens, the
        // viewport uses its min bound, and enemy 0 is the type-7 boss, armed once the dialog ends.
        player().posX = Play.mapWidth() - 100;
        player().posY = 239;
        Play.waitState(10);
        assertEquals(true, GameMain.viewport.useMinBound);
        assertEquals(7, game.enemies[0].actorType);
        assertEquals(2, GameCanvas.dialogChapter);
        NewGameTest.readDialog();
        assertEquals(true, game.enemies[0].armed);
        // one hit from 1 health is a kill; the player's own attack does it
        game.enemies[0].health = 1;
        Play.waitFor("the boss dies", new Play.Check() {
            public boolean holds() {
                // The same attack loop as CombatTest's, repeated until the boss reaches state 15.
                if (game.enemies[0].stateKind != 13 && game.enemies[0].stateKind != 15) {
                    player().posX = game.enemies[0].posX - 25;
                    player().facingLeft = false;
                    Play.key('5');
                }
                return game.enemies[0].stateKind == 15;
            }
        });
        // The boss's death marks stage 2 cleared and clears ignoreTrigger; after that, short walks
        // right reach the exit, and stage becomes 3.
        assertEquals(1, game.stageCleared[2]);
        assertEquals(false, GameMain.viewport.ignoreTrigger);
        Play.waitFor("the exit", new Play.Check() {
            public boolean holds() {
                if (GameCanvas.state == 11) {
                    Play.hold(Play.RIGHT, 100);
                }
                return GameCanvas.state == 12;
            }
        });
        Play.waitState(8);
        assertEquals(3, GameMain.stage);
    }

    @Test
    public void job15ContinueReadsTheSavedRecord() {
        // runs after job10, which saved at stage 2's exit
        Play.enter(3);
        // Changes made after the save, 7 skill points and map 3 locked, have to be undone by
        // Continue. It restores stage 3, 0 skill points, map 3 unlocked and stage 2 cleared.
        player().skillPoints = 7;
        Play.canvas.mapUnlocked[3] = 0;
        Play.key(Play.SOFT_LEFT);
        Play.waitState(19);
        // Row 1 of the in-game menu returns to the main menu, where row 1 is Continue.
        GameCanvas.selectedIndex = 1;
        Play.key(Play.FIRE);
        Play.waitState(0);
        GameCanvas.selectedIndex = 1;
        Play.key(Play.FIRE);
        Play.waitState(8);
        assertEquals(3, GameMain.stage);
        assertEquals(0, player().skillPoints);
        assertEquals(1, Play.canvas.mapUnlocked[3]);
        assertEquals(1, GameMain.instance.stageCleared[2]);
    }

    @Test
    public void job21StageEightExitEndsTheGame() {
        Play.waitState(8);
        Play.enter(8);
        // With all five entries cleared, the exit at y 167 leads through 12 to the story screen
        // (7) with gameCompleted set, then through 20 and loading (18) to the main menu.
        GameMain.instance.stageCleared = new byte[] {1, 1, 1, 1, 1};
        player().posX = Play.mapWidth() - 20;
        player().posY = 167;
        Play.waitState(12);
        Play.waitState(7);
        assertEquals(true, Play.canvas.gameCompleted);
        Play.waitState(20);
        Play.waitState(18);
        Play.waitState(0);
    }
}
