/*
 * Walks the real start-up and main menu on one shared game, in name order. It covers the splash
 * states, the sound prompt, cursor wrap, Continue with no save, the help, about and sound screens,
 * pausing, and exit. Each test starts where the previous one stopped, mostly on the main menu in
 * state 0. The exit test is named to sort last because it destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 3 and 16 to 20: the start, the sound prompt and the main menu's screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void job01StartShowsThreeSplashesThenTheSoundPrompt() {
        Play.start();
        // Polls every 2 ms and records a state only when it differs from the last one recorded,
        // until the sound prompt (-2) shows. The add after the loop records -2 itself, since the
        // loop stops before recording it.
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.state != -2 && System.currentTimeMillis() < end) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != GameCanvas.state) {
                seen.add((int) GameCanvas.state);
            }
            Play.sleep(2);
        }
        seen.add((int) GameCanvas.state);
        assertEquals("[-5, -3, -4, -2]", seen.toString());
    }

    @Test
    public void job02SoundOnLoadsTheMenu() {
        Play.waitState(-2);
        // SOFT_LEFT answers the prompt with sound on; loading (-1, then 18) leads to the menu.
        Play.key(Play.SOFT_LEFT);
        assertTrue(Play.canvas.soundOn);
        Play.waitState(-1);
        Play.waitState(18);
        Play.waitState(0);
    }

    @Test
    public void job03MenuCursorWrapsBothWays() {
        // The menu has entries 0 to 5. UP from 0 wraps to 5, DOWN from 5 wraps to 0, and '8' steps
        // down like DOWN.
        GameCanvas.selectedIndex = 0;
        Play.key(Play.UP);
        assertEquals(5, GameCanvas.selectedIndex);
        Play.key(Play.DOWN);
        assertEquals(0, GameCanvas.selectedIndex);
        Play.key('8');
        assertEquals(1, GameCanvas.selectedIndex);
    }

    @Test
    public void job15ContinueWithNoSaveStaysInTheMenu() {
        // Entry 1 is Continue; with nothing saved, the state is still 0 after 200 ms.
        pick(1);
        Play.sleep(200);
        assertEquals(0, GameCanvas.state);
    }

    @Test
    public void job16HelpPagesTurnAndGoBack() {
        pick(2);
        Play.waitState(2);
        Play.key(Play.LEFT);
        // frameCounter holds the help page here. LEFT on the first page stays at 0, and three
        // RIGHTs stop at page 2, the last.
        assertEquals(0, GameCanvas.frameCounter);
        Play.key(Play.RIGHT);
        Play.key(Play.RIGHT);
        Play.key(Play.RIGHT);
        assertEquals(2, GameCanvas.frameCounter);
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(0);
    }

    @Test
    public void job17AboutGoesBack() {
        pick(3);
        Play.waitState(3);
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(0);
    }

    @Test
    public void job18SoundToggles() {
        // FIRE and '5' each flip the sound setting, so two presses restore it.
        boolean before = Play.canvas.soundOn;
        pick(4);
        Play.waitState(4);
        Play.key(Play.FIRE);
        assertEquals(!before, Play.canvas.soundOn);
        Play.key('5');
        assertEquals(before, Play.canvas.soundOn);
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(0);
    }

    @Test
    public void job20PauseShowsAndAnyKeyResumes() {
        // hideNotify, which the host calls when the canvas is hidden, switches to the pause state
        // 21; any key, '1' here, returns to state 0.
        Play.canvas.hideNotify();
        assertEquals(21, GameCanvas.state);
        Play.key('1');
        assertEquals(0, GameCanvas.state);
    }

    @Test
    public void lastJob19ExitThanksThenDestroysTheMidlet() {
        pick(5);
        Play.waitState(5);
        Play.waitFor("the MIDlet is destroyed", new Play.Check() {
            public boolean holds() {
                return GameMIDlet.instance == null;
            }
        });
    }

    /**
     * Waits for the main menu before setting the cursor, because other screens also use
     * selectedIndex.
     */
    static void pick(int entry) {
        Play.waitState(0);
        GameCanvas.selectedIndex = entry;
        Play.key(Play.FIRE);
    }
}
