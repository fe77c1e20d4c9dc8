/*
 * Leaves the game's own loop running, as the host does, then calls the host's lifecycle methods on
 * the MIDlet while timing frames by the wall clock. Setup waits for the title menu's fourth step
 * and presses FIRE to start play. Name order runs the pause test before the destroy test, which
 * ends the MIDlet for good.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The host pauses, resumes and destroys the MIDlet while its own loop runs the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void playInTheRunningLoop() throws Exception {
        canvas = Game.start();
        while (canvas.menuStep < 4) Thread.sleep(50);
        Game.press(Game.FIRE);
        Thread.sleep(500);
        assertEquals(Game.PLAY, Game.i("screenId"));
    }

    /**
     * Counts frames across a real sleep. A result of 0 means the loop is not ticking.
     */
    private static int ticksIn(int millis) throws InterruptedException {
        int frames = GameCanvas.frameCount;
        Thread.sleep(millis);
        return GameCanvas.frameCount - frames;
    }

    @Test
    public void hostPauseAndResumeComeBackPausedAtTenTicksASecond() throws Exception {
        Game.host().pauseApp();
        assertTrue(((Boolean) Game.get("inPause")).booleanValue());
        assertEquals(Player.PREFETCHED, canvas.bgmPlayer.getState());
        // The 200 ms waits let the loop settle into its new state before frames are counted.
        Thread.sleep(200);
        assertEquals(0, ticksIn(500));
        Game.host().startApp();
        Thread.sleep(200);
        int ticks = ticksIn(2000);
        // Resumed by the host but still paused in the game, the loop runs near ten ticks a second,
        // so 2 s must give 17 to 21.
        assertTrue("ticks in 2 s: " + ticks, ticks >= 17 && ticks <= 21);
        assertTrue(((Boolean) Game.get("inPause")).booleanValue());
        // resumed by the player, then hidden and shown again by the host
        Game.press(Game.FIRE);
        // FIRE in the pause resumes play and restarts the music. Then hideNotify followed by
        // showNotify must leave the game paused again with the music stopped.
        assertEquals(Player.STARTED, canvas.bgmPlayer.getState());
        canvas.hideNotify();
        canvas.showNotify();
        assertTrue(((Boolean) Game.get("inPause")).booleanValue());
        assertEquals(Player.PREFETCHED, canvas.bgmPlayer.getState());
    }

    @Test
    public void hostsDestroyAppEndsTheLoopAndTheMidlet() throws Exception {
        javax.microedition.midlet.MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        try {
            Game.host().destroyApp(true);
        } catch (RuntimeException e) {
            // MicroEmulator 2.0.4 closes the players from a list it does not lock, and the loop's
            // own notifyDestroyed may be closing them in its thread at the same moment.
            assertTrue(Arrays.toString(e.getStackTrace()).contains("MIDletBridge.closeMediaPlayers"));
        }
        // Whether or not destroyApp threw, the loop must stop ticking and the MIDlet must lose its
        // context.
        Thread.sleep(300);
        assertEquals(0, ticksIn(500));
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
