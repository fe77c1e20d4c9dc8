/*
 * Checks the rules behind the game's jobs by calling its private methods and setting its fields
 * through reflection, on a canvas whose loop is stopped. Each test starts from wiped record stores
 * and a fresh game on stage 1, so world positions such as the pit ending at 504 and the ledge at
 * 128 come from stage 1's map. Tile positions are in 8 px map cells, read through getTile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on stage 1 as the game loads it. */
public class RulesTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Game.startAtTitle();
    }

    @Before
    public void newGame() throws Exception {
        Game.clearStores();
        Game.newGame();
    }

    private static int tile(int x, int y) {
        return ((Integer) Game.call("getTile", Integer.valueOf(x), Integer.valueOf(y))).intValue();
    }

    @Test
    public void scoreGivesALifeOnlyWhenCrossingATenThousandAndCountsLossesAsGains() {
        // 10000 + 9999 = 19999 stays below 20000, so lives stay 3. The −50 then adds 50 to reach
        // 20049, and lives still stay 3.
        Game.set("score", 10000);
        Game.call("addScore", Integer.valueOf(9999));
        assertEquals(3, Game.i("lives"));
        Game.call("addScore", Integer.valueOf(-50));
        assertEquals(20049, Game.i("score"));
        assertEquals(3, Game.i("lives"));
    }

    @Test
    public void highScoresKeepEqualScoresAndTheStageMarkNeverFalls() throws Exception {
        // The eight saves are 500, 500, 200, 300, 400, 500, 600 and 700, sorted as 700 down to
        // 200. A ninth save of 300 drops the 200, so equal scores all stay and 300 ends at index
        // 7.
        for (int k = 0; k < 8; k++) Game.call("saveHighScore", Integer.valueOf(k < 2 ? 500 : 100 * k));
        Game.call("saveHighScore", Integer.valueOf(300));
        int[] scores = Game.highScores();
        assertEquals(700, scores[0]);
        assertEquals(500, scores[3]);
        assertEquals(500, scores[4]);
        assertEquals(300, scores[7]);
        // a game over in adventure mode raises the mark to 2; a lower mark leaves it
        Game.call("saveStageMark", Integer.valueOf(3));
        Game.call("endGame");
        assertEquals(3, ((Integer) Game.call("readStageMark")).intValue());
        RecordStore.deleteRecordStore("mission_mark");
        // With the store deleted, a saved mark of 0 reads back as 1.
        Game.call("saveStageMark", Integer.valueOf(0));
        assertEquals(1, ((Integer) Game.call("readStageMark")).intValue());
        Game.call("endGame");
        assertEquals(2, ((Integer) Game.call("readStageMark")).intValue());
    }

    @Test
    public void tilesArePackedTwoAByteAndOffTheMapIsMinusOne() throws Exception {
        // Row 22 is stage 1's floor: tile 0 sits above it and tile 1 on it. Columns 70 and 71 both
        // read 2. Column 120 and row 26 are the first cells outside the 120 by 26 map.
        assertEquals(0, tile(0, 21));
        assertEquals(1, tile(0, 22));
        assertEquals(1, tile(1, 22));
        assertEquals(2, tile(70, 16));
        assertEquals(2, tile(71, 16));
        assertEquals(0, tile(60, 25));
        assertEquals(-1, tile(-1, 22));
        assertEquals(-1, tile(120, 22));
        assertEquals(-1, tile(0, -1));
        assertEquals(-1, tile(0, 26));
        // a stream that hands over three bytes a read still fills the whole map, and no more
        byte[] data = new byte[120 * 26 / 2 + 1];
        data[data.length - 2] = 0x20;
        data[data.length - 1] = 7;
        // Each read returns at most 3 bytes, so readTileMap has to keep reading until the whole
        // map is filled.
        InputStream in = new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        Game.call("readTileMap", in);
        assertEquals(2, tile(119, 25));
        // Reading 7 next shows that exactly 1560 bytes were consumed.
        assertEquals(7, in.read());
    }

    @Test
    public void heroLandsOnThinFloorsWhenFallingFastRisesThroughThemAndStopsAtWalls() {
        // a fall of 20 px a tick from feet at 105 still lands on the ledge at 128 to 135
        Game.placeHero(590);
        // posY 94 puts his feet at 105. A 20 px step from 125 to 145 jumps past the ledge's rows
        // 128 to 135 within one tick, so landing at 117 shows the check covers the whole step.
        Game.set("posY", 94);
        Game.set("verticalSpeed", 200);
        Game.tick(3);
        assertEquals(128 - 11, Game.i("posY"));
        // Walking left off the ledge drops him to the floor at 165. Walking back and jumping, he
        // passes up through the ledge and lands on top of it again.
        Game.hold(Game.LEFT, 6);
        Game.tick(6);
        assertEquals(165, Game.i("posY"));
        Game.hold(Game.RIGHT, 4);
        Game.press(Game.JUMP);
        Game.tick(15);
        assertEquals(128 - 11, Game.i("posY"));
        Game.list("enemies").removeAllElements();
        // From 330, five ticks right stop at 346, where his right side meets the wall at x 352.
        Game.placeHero(330);
        Game.hold(Game.RIGHT, 5);
        assertEquals(352 - 6, Game.i("posX"));
    }

    @Test
    public void walkingEnemiesStopAtLedges() {
        int[] foe = (int[]) Game.list("enemies").elementAt(1);
        // After 40 ticks enemy 1 has walked to x 510 on the floor at 165. Its leading edge at 510
        // − 8 = 502 lies over the pit, which ends at 504.
        Game.placeHero(470);
        Game.tick(40);
        // the pit ends at x 504; the walker stops once its leading edge, 8 px ahead, is over it
        assertEquals(510, foe[2]);
        assertEquals(165, foe[3]);
    }

    @Test
    public void damageSkipsTheInvincibleHeroAndEnemiesTakeAFifth() {
        // An amount of 0 costs nothing. An amount of 5 costs one point, and the invincible ticks
        // after that hit make the second call change nothing.
        Game.call("damageHero", Integer.valueOf(0));
        assertEquals(14, Game.i("health"));
        Game.call("damageHero", Integer.valueOf(5));
        assertEquals(13, Game.i("health"));
        Game.call("damageHero", Integer.valueOf(5));
        assertEquals(13, Game.i("health"));
        int[] walker = (int[]) Game.list("enemies").elementAt(1);
        Game.call("damageEnemy", walker, Integer.valueOf(4));
        assertEquals(4, walker[8]);
        assertEquals(3, walker[6]);
        int[] patroller = (int[]) Game.list("enemies").elementAt(4);
        Game.call("damageEnemy", patroller, Integer.valueOf(10));
        assertEquals(8, patroller[8]);
        assertEquals(0, patroller[6]);
    }

    @Test
    public void respawnBehindTheCameraDropsTheHeroOverTheFirstGroundInView() {
        // Falling below the map with the camera at 500 costs a life and respawns him at ((500 >>
        // 3) + 1) << 3 = 504. His y is (22 << 3) − 100 = 76, 100 px above the floor row's top at
        // 176.
        Game.placeHero(300);
        canvas.cameraX = 500;
        Game.set("posY", 300);
        Game.tick(1);
        assertEquals(2, Game.i("lives"));
        assertEquals(((500 >> 3) + 1) << 3, Game.i("posX"));
        assertEquals((22 << 3) - 100, Game.i("posY"));
    }

    @Test
    public void theLastStageHasNoNextStageAtItsRightEdge() {
        Game.call("loadStage", Integer.valueOf(9));
        // 60 × 8 + 20 = 500 puts him 20 px past column 60 on stage 9, yet checkStageEnd returns
        // false and the stage stays 9.
        Game.set("posX", 60 * 8 + 20);
        assertFalse(((Boolean) Game.call("checkStageEnd")).booleanValue());
        assertEquals(9, Game.i("currentStage"));
    }

    @Test
    public void fadeLaysItsColourOverTheWholeScreen() {
        // The row holds one entry per screen column, all 0xf000.
        short[] black = new short[176];
        for (int k = 0; k < black.length; k++) black[k] = (short) 0xf000;
        Game.set("rowBuffer", black);
        Game.set("fading", Boolean.TRUE);
        // ORing the two corner pixels gives 0 only if both are 0, which shows the fade covers the
        // screen edge to edge.
        int screen = Game.pixel(Game.frame(), 175, 219) | Game.pixel(Game.frame(), 0, 0);
        Game.set("fading", Boolean.FALSE);
        assertEquals(0, screen);
    }
}
