/*
 * Starts the game, stops its loop, then ticks by hand through the logo, the splash and the loading
 * screen to the title menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The host starts numen: logo, splash, loading, then the title menu. */
public class StartTest {
    @Test
    public void logoAndSplashLastAboutTwoSecondsOrAKeyThenLoadingLeadsToTheTitle() throws Exception {
        GameCanvas canvas = Game.start();
        canvas.stopGameLoop();
        Thread.sleep(300);
        assertEquals(Game.LOGO, Game.i("screenId"));
        // Counting starts from splashTimer's value when the loop stopped, so the logo must last 22
        // ticks in all.
        int ticks = Game.i("splashTimer");
        while (Game.i("screenId") == Game.LOGO) {
            Game.tick(1);
            ticks++;
        }
        assertEquals(22, ticks);
        assertEquals(Game.SPLASH, Game.i("screenId"));
        Game.press(Game.JUMP);
        assertEquals(Game.LOADING, Game.i("screenId"));
        // A single tick of loading sets loadProgress to 220 and reaches TITLE. Four more ticks
        // bring menuStep to 4.
        Game.tick(1);
        assertEquals(220, Game.i("loadProgress"));
        assertEquals(Game.TITLE, Game.i("screenId"));
        Game.tick(4);
        assertEquals(4, canvas.menuStep);
    }
}
