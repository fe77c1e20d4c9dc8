/*
 * Starts the game under its own loop, waits for the title menu, chooses the menu's last item, and
 * checks that frameCount stops advancing and that the MIDlet no longer has a context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title menu's last item ends the loop and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheLoopAndTheMidlet() throws Exception {
        GameCanvas canvas = Game.start();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        while (canvas.menuStep < 4) Thread.sleep(50);
        // The cursor stops at index 5, so five DOWN presses reach the last item from any starting
        // position.
        for (int k = 0; k < 5; k++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Thread.sleep(300);
        int frames = GameCanvas.frameCount;
        Thread.sleep(500);
        assertEquals(frames, GameCanvas.frameCount);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
