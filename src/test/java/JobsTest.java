/*
 * Plays each feature of the game on one canvas shared by the whole class. The game's loop is
 * stopped, so every frame comes from Game.tick. Before each test the record stores are wiped,
 * sound is switched back on and the screen returns to the title menu with its cursor at 0. The
 * world is not reset there, so each test that plays starts with Game.newGame. Enemy, block, shot,
 * coin, turret and animation records are int arrays that the game keeps in Vectors; tests read
 * them by index and keep references to watch them change in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job of the game, played through keys on the canvas the host started. */
public class JobsTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Game.startAtTitle();
    }

    @Before
    public void backToTitle() throws Exception {
        Game.clearStores();
        // The settings test turns sound off. Restoring both flags keeps the music checks in other
        // tests valid whatever order the tests run in.
        canvas.soundEnabled = canvas.soundOn = true;
        // Resetting the screen also puts titleCursor at 0, which the menu tests rely on when they
        // count DOWN presses.
        canvas.changeScreen(Game.TITLE);
    }

    @Test
    public void titleMenuMovesItsCursorAndChooses() {
        // The menu items, in order, are new game, settings, help, rankings, about and exit. The
        // cursor clamps at both ends: UP from 0 stays at 0, and eight DOWN presses stop at 5.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.UP);
        assertEquals(1, Game.i("titleCursor"));
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(0, Game.i("titleCursor"));
        for (int k = 0; k < 8; k++) Game.press(Game.DOWN);
        assertEquals(5, Game.i("titleCursor"));
        canvas.changeScreen(Game.TITLE);
        Game.press(Game.DOWN);
        // SOFT_LEFT chooses the current item just as FIRE does, here item 1, settings.
        Game.press(Game.SOFT_LEFT);
        assertEquals(Game.SETTING, Game.i("screenId"));
    }

    @Test
    public void newGameLoadsStageOneWithHeroHudAndMusic() {
        Game.newGame();
        assertEquals(Game.PLAY, Game.i("screenId"));
        assertEquals(1, Game.i("currentStage"));
        assertEquals(165, Game.i("posY"));
        assertEquals(Player.STARTED, canvas.bgmPlayer.getState());
        Image screen = Game.frame();
        // health bar: 14 points of 10 columns from x 28; bombs: 4 of 13 columns from x 100
        assertEquals(0xe61e1e, Game.pixel(screen, 28 + 139, 24));
        assertEquals(0x1ec8e6, Game.pixel(screen, 100 + 51, 35));
        assertEquals(0xffff00, Game.pixel(screen, 98, 4));
        // the score ends at x 160, all four digits of 1230 on screen
        Game.set("score", 1230);
        // Four digits 6 px wide that end at x 160 start at 136. A pixel there has the score colour
        // only if the leading 1 of 1230 is drawn.
        assertEquals(0xffff00, Game.pixel(Game.frame(), 160 - 4 * 6, 4));
        // On screen the hero is at posX minus cameraX. Row 160 lies above his feet, which are at
        // posY + 11 = 176.
        assertEquals(0x283cdc, Game.pixel(screen, Game.i("posX") - canvas.cameraX, 160));
        // scenery stored turned a quarter is drawn so: the 32 by 48 pillar lies 48 wide
        int[] pillar = ((int[][]) Game.get("sprites"))[42];
        int colour = Game.pixel(screen, pillar[0] + 2 - canvas.cameraX, pillar[1] + 2);
        // Column 40 is past the pillar's upright width of 32, so it matches the colour sampled 2
        // px in only if mode 5 draws the sprite 48 wide.
        pillar[4] = 5;
        assertEquals(colour, Game.pixel(Game.frame(), pillar[0] + 40 - canvas.cameraX, pillar[1] + 2));
    }

    @Test
    public void heroWalksStepsJumpsCrouchesPunchesAndBombs() {
        Game.newGame();
        Game.placeHero(140);
        assertEquals(165, Game.i("posY"));
        // 6 px a tick until the step's side at x 160 stops him, then up the single tile
        Game.hold(Game.RIGHT, 3);
        // The result is 154 = 160 − 6 because his right side, 6 px from posX, rests against the
        // step.
        assertEquals(154, Game.i("posX"));
        Game.hold(Game.RIGHT, 2);
        // Two more ticks lift him one 8 px tile to 157 and carry him to 166. The camera follows to
        // 166 − 58 = 108.
        assertEquals(157, Game.i("posY"));
        assertEquals(166, Game.i("posX"));
        assertEquals(108, canvas.cameraX);
        // walking back steps down and stops at the block ending at x 136; the camera stays
        Game.hold(Game.LEFT, 10);
        assertEquals(165, Game.i("posY"));
        assertEquals(141, Game.i("posX"));
        assertEquals(108, canvas.cameraX);
        // the punch lands on its third frame and breaks both blocks within its 35 px
        Game.hold(Game.FIRE, 2);
        assertEquals(4, Game.list("blocks").size());
        Game.hold(Game.FIRE, 1);
        assertEquals(2, Game.list("blocks").size());
        Game.tick(3);
        Game.press(Game.JUMP);
        Game.tick(3);
        assertTrue(Game.i("posY") < 120);
        // Twelve ticks bring him back to the floor. The top nibble of stateFlags is then 0x1000
        // one tick after DOWN and 0 one tick after RIGHT.
        Game.tick(12);
        Game.press(Game.DOWN);
        Game.tick(1);
        assertEquals(0x1000, Game.i("stateFlags") & 0xf000);
        Game.press(Game.RIGHT);
        Game.tick(1);
        assertEquals(0, Game.i("stateFlags") & 0xf000);
        // A bomb held for two ticks uses one of four bombs and adds exactly one shot record whose
        // [0] is 1.
        Game.hold(Game.BOMB, 2);
        assertEquals(3, Game.i("bombs"));
        assertEquals(1, Game.count("shots", 0, 1));
    }

    /** The first enemy of this type on the stage. */
    private static int[] enemy(int type) {
        // Index 0 of an enemy record is its type. The method returns null when no enemy has that
        // type.
        for (Object o : Game.list("enemies")) if (((int[]) o)[0] == type) return (int[]) o;
        return null;
    }

    /** Leaves only this enemy on the stage. */
    private static void alone(int[] foe) {
        // Putting the same array back keeps the record the test holds live in the game, so the
        // test can watch its fields change.
        Game.list("enemies").removeAllElements();
        Game.list("enemies").addElement(foe);
    }

    /** Walks up to the enemy and punches until it is killed, for at most 300 ticks. */
    private static void punchUntilKilled(int[] enemy) {
        // The loop runs while enemy[7] is 0 and is capped at 300 rounds. The final assertion
        // expects [7] to be 1 once the enemy is killed, and enemy[2] is its x.
        for (int t = 0; t < 300 && enemy[7] == 0; t++) {
            int dx = enemy[2] - Game.i("posX");
            // Farther than 24 px away, he walks one tick closer. Nearer, a tap turns him toward
            // the enemy, and FIRE held three ticks reaches the punch's hitting frame.
            if (Math.abs(dx) > 24) Game.hold(dx > 0 ? Game.RIGHT : Game.LEFT, 1);
            else {
                Game.press(dx > 0 ? Game.RIGHT : Game.LEFT);
                Game.hold(Game.FIRE, 3);
                Game.tick(1);
            }
        }
        assertEquals(1, enemy[7]);
    }

    @Test
    public void enemiesOfEachKindHurtTheHeroAndDieToPunchesAndBombs() {
        Game.newGame();
        // kind 0 keeps away from the hero: it flees to the wall, where punches kill it
        int[] fleeing = enemy(0);
        Game.placeHero(270);
        // Placed at 270, he finds this enemy already beyond x 320, and his health is still the
        // full 14.
        assertTrue(fleeing[2] > 320);
        assertEquals(14, Game.i("health"));
        punchUntilKilled(fleeing);
        assertEquals(50 + 2 * 100, Game.i("score"));
        assertEquals(1, Game.count("animations", 0, 1));
        assertEquals(1, Game.count("animations", 0, 2));
        // Five ticks after the kill the record is gone from the list, even though the test still
        // holds it.
        Game.tick(5);
        assertFalse(Game.list("enemies").contains(fleeing));
        // kind 1 walks up and strikes, kind 2 slides up and strikes, kind 3 bursts and fires pairs
        Game.list("turrets").removeAllElements();
        // The records are fetched before alone() empties the list in each round, since enemy()
        // could not find them afterwards.
        int[][] foes = {enemy(1), enemy(3), enemy(4)};
        int[] shooter = enemy(2);
        int[] xs = {510, 640, 820};
        for (int k = 0; k < 3; k++) {
            int[] foe = foes[k];
            alone(foe);
            Game.set("health", 14);
            Game.placeHero(xs[k]);
            // Twenty ticks at each of these spots are enough for that enemy to hit him at least
            // once before he fights back.
            Game.tick(20);
            assertTrue(Game.i("health") < 14);
            punchUntilKilled(foe);
        }
        assertTrue(Game.count("shots", 0, 2) > 0);
        // the kind 1 shooter fires; punches leave it whole, a bomb kills it into four pieces
        alone(shooter);
        Game.set("health", 14);
        Game.placeHero(640);
        Game.tick(20);
        assertTrue(Game.i("health") < 14);
        // After two steps right and six ticks of punching, shooter[8] is 6 while [7] stays 0. Only
        // the bomb then sets [7] to 1 and leaves four type-2 animations.
        Game.hold(Game.RIGHT, 2);
        Game.hold(Game.FIRE, 6);
        assertEquals(6, shooter[8]);
        Game.hold(Game.BOMB, 2);
        Game.tick(3);
        assertEquals(1, shooter[7]);
        assertEquals(4, Game.count("animations", 0, 2));
    }

    @Test
    public void blocksSettleCarryTheHeroAndBreakIntoCoins() {
        Game.newGame();
        // the block dropped over another comes to rest on it, and the hero stands on top
        int[] upper = (int[]) Game.list("blocks").elementAt(3);
        assertEquals(160 - 16, upper[2]);
        Game.placeHero(280);
        // posY is 11 above his feet, so 134 means he stands at 145 on the upper block rather than
        // on the floor.
        assertEquals(145 - 11, Game.i("posY"));
        // a punch breaks the two first blocks into their animation and coins of type 0 and 1
        Game.placeHero(141);
        // LEFT turns him toward the two blocks before the punch. Breaking them leaves two type-0
        // animations and one coin each with [2] 0 and 1.
        Game.press(Game.LEFT);
        Game.hold(Game.FIRE, 3);
        assertEquals(2, Game.count("animations", 0, 0));
        assertEquals(1, Game.count("coins", 2, 0));
        assertEquals(1, Game.count("coins", 2, 1));
        // Walking left over both coins collects them. Together they give 50 points and one extra
        // life, and the coin list empties.
        Game.hold(Game.LEFT, 8);
        assertEquals(50, Game.i("score"));
        assertEquals(4, Game.i("lives"));
        assertEquals(0, Game.list("coins").size());
    }

    @Test
    public void turretsAimFireVolleysAndFallToBombs() {
        Game.newGame();
        Game.list("enemies").removeAllElements();
        int[] turret = (int[]) Game.list("turrets").elementAt(0);
        Game.placeHero(880);
        // turret[2] follows the hero: it is 6 with him at 880, and 0 after he has stood at 750 for
        // 20 ticks.
        assertEquals(6, turret[2]);
        Game.placeHero(750);
        Game.tick(20);
        assertEquals(0, turret[2]);
        assertEquals(0x6e6e6e, Game.pixel(Game.frame(), 810 - canvas.cameraX, 150));
        // a volley is three shots of type 3, one a tick
        int before = Game.count("shots", 0, 3);
        while (turret[4] == 0) Game.tick(1);
        // turret[4] turns non-zero as a volley starts. Two more ticks complete the volley of three
        // shots, one per tick.
        Game.tick(2);
        assertEquals(before + 3, Game.count("shots", 0, 3));
        // RIGHT turns him toward the turret first. The bomb then removes the turret and leaves one
        // type-4 animation.
        Game.press(Game.RIGHT);
        Game.hold(Game.BOMB, 2);
        Game.tick(3);
        assertEquals(0, Game.list("turrets").size());
        assertEquals(1, Game.count("animations", 0, 4));
    }

    @Test(timeout = 60000)
    public void stageChangesAtTheRightEdgeAndTheLastStageEndsTheGame() throws Exception {
        Game.newGame();
        Game.placeHero(940);
        // From 940, four ticks right keep him on stage 1 and the fifth crosses the edge. The next
        // stage is 9, and he starts within 40 px of its left side.
        Game.hold(Game.RIGHT, 4);
        assertEquals(1, Game.i("currentStage"));
        Game.hold(Game.RIGHT, 1);
        assertEquals(9, Game.i("currentStage"));
        assertTrue(Game.i("posX") < 40);
        // With the turrets gone, the first two enemies are killed. Play must then end within 20
        // ticks and return to the title.
        Game.list("turrets").removeAllElements();
        int[][] foes = {(int[]) Game.list("enemies").elementAt(0), (int[]) Game.list("enemies").elementAt(1)};
        for (int k = 0; k < 2; k++) {
            Game.set("health", 14);
            punchUntilKilled(foes[k]);
        }
        int score = Game.i("score");
        for (int t = 0; t < 20 && Game.i("screenId") == Game.PLAY; t++) Game.tick(1);
        assertEquals(Game.TITLE, Game.i("screenId"));
        // The stores were wiped before the test, so the best saved score must be this game's.
        assertEquals(score, Game.highScores()[0]);
        // cleared while the hero falls below the map with no life left, it ends all the same
        Game.newGame();
        // The private loadStage is called directly to jump to stage 9. posY 26 × 8 + 20 = 228 puts
        // him 20 px below the bottom of the map's 26 rows of 8 px tiles.
        Game.call("loadStage", Integer.valueOf(9));
        Game.list("enemies").removeAllElements();
        Game.set("lives", 0);
        Game.set("score", score + 10);
        Game.set("posY", 26 * 8 + 20);
        Game.tick(1);
        assertEquals(Game.TITLE, Game.i("screenId"));
        assertEquals(score + 10, Game.highScores()[0]);
    }

    @Test
    public void heroLosesHealthThenLivesThenTheGame() throws Exception {
        Game.newGame();
        // a hit costs one point and gives ten invincible ticks; the last point starts dying
        int[] foe = enemy(1);
        alone(foe);
        // With health at 2, the loops below wait on the game itself. A hit drops health to 1 and
        // starts hitTimer. The next hit leaves stateFlags & 0xf00 at 0x400. Finally lives falls
        // from 3 and health refills to 14.
        Game.set("health", 2);
        Game.placeHero(510);
        while (Game.i("health") == 2) Game.tick(1);
        assertTrue(Game.i("hitTimer") > 0);
        while (Game.i("health") == 1) Game.tick(1);
        assertEquals(0x400, Game.i("stateFlags") & 0xf00);
        while (Game.i("lives") == 3) Game.tick(1);
        assertEquals(14, Game.i("health"));
        // falling below the map costs a life too
        Game.list("enemies").removeAllElements();
        // x 490 is over the pit that ends at 504, so dropping him there from posY 100 costs a
        // life: 2 down to 1.
        Game.placeHero(490);
        assertEquals(1, Game.i("lives"));
        // with none left the score is saved and the curtain shows; a key returns to the title
        Game.set("score", 1234);
        // The score is set before the last falls so that it is the one saved. The next fall takes
        // lives to 0, and the fall after that shows the curtain.
        Game.placeHero(490);
        assertEquals(0, Game.i("lives"));
        Game.placeHero(490);
        assertEquals(Game.CURTAIN, Game.i("screenId"));
        assertEquals(1234, Game.highScores()[0]);
        // On the curtain a key returns to TITLE straight from keyPressed, with no tick needed.
        Game.press(Game.JUMP);
        assertEquals(Game.TITLE, Game.i("screenId"));
    }

    @Test
    public void everyTenThousandPointsGiveALife() {
        Game.newGame();
        alone(enemy(1));
        // The punch adds 100, taking 9950 across 10000 to 10050, and lives rise from 3 to 4.
        Game.set("score", 9950);
        Game.placeHero(510);
        Game.hold(Game.FIRE, 3);
        assertEquals(10050, Game.i("score"));
        assertEquals(4, Game.i("lives"));
    }

    @Test
    public void pauseMenuResumesOpensHelpAndQuits() throws Exception {
        Game.newGame();
        // SOFT_RIGHT in play pauses the game. The music drops to PREFETCHED, RIGHT held for three
        // ticks leaves posX unchanged, and the pause screen is drawn.
        Game.press(Game.SOFT_RIGHT);
        assertTrue(((Boolean) Game.get("inPause")).booleanValue());
        assertEquals(Player.PREFETCHED, canvas.bgmPlayer.getState());
        int x = Game.i("posX");
        Game.hold(Game.RIGHT, 3);
        assertEquals(x, Game.i("posX"));
        assertEquals(0x221100, Game.pixel(Game.frame(), 40, 100));
        // Pause item 1 opens help. Leaving it with SOFT_RIGHT returns to play, still paused.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(Game.HELP, Game.i("screenId"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(Game.PLAY, Game.i("screenId"));
        assertTrue(((Boolean) Game.get("inPause")).booleanValue());
        // UP returns to item 0, where SOFT_LEFT resumes play and restarts the music.
        Game.press(Game.UP);
        Game.press(Game.SOFT_LEFT);
        assertFalse(((Boolean) Game.get("inPause")).booleanValue());
        assertEquals(Player.STARTED, canvas.bgmPlayer.getState());
        Game.set("score", 700);
        // SOFT_LEFT pauses again, and item 2 quits. One tick later the title shows and 700 is
        // saved as the top score.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.tick(1);
        assertEquals(Game.TITLE, Game.i("screenId"));
        assertEquals(700, Game.highScores()[0]);
    }

    @Test
    public void settingsKeepOrDiscardTheSound() {
        // Title item 1 opens settings, where RIGHT and FIRE keep the sound off. The second visit
        // moves LEFT but leaves with SOFT_RIGHT, which discards that change, so both flags stay
        // false.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertFalse(canvas.soundEnabled);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(Game.TITLE, Game.i("screenId"));
        assertFalse(canvas.soundEnabled);
        assertFalse(canvas.soundOn);
        // With sound off a new game creates no player, so a null bgmPlayer must stay null.
        canvas.bgmPlayer = null;
        Game.newGame();
        assertEquals(null, canvas.bgmPlayer);
    }

    @Test
    public void helpShowsSixteenLinesEightAtATime() {
        for (int k = 0; k < 2; k++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(Game.HELP, Game.i("screenId"));
        // Held DOWN stops at 8, the last scroll that still shows 8 of the 16 lines. Three ticks of
        // UP give 5, and UP stops at 0.
        Game.hold(Game.DOWN, 20);
        assertEquals(8, Game.i("helpScroll"));
        Game.hold(Game.UP, 3);
        assertEquals(5, Game.i("helpScroll"));
        Game.hold(Game.UP, 20);
        assertEquals(0, Game.i("helpScroll"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(Game.TITLE, Game.i("screenId"));
    }

    @Test
    public void rankingsShowTheTopSixSavedScoresHighestFirst() throws Exception {
        int[] scores = {50, 900, 10, 400, 700, 300, 800, 600, 200};
        // The nine saved scores sort as 900, 800, 700, 600, 400, 300, 200, 50, 10. The ranking
        // keeps the first six, so index 5 holds 300.
        for (int k = 0; k < scores.length; k++) Game.call("saveHighScore", Integer.valueOf(scores[k]));
        for (int k = 0; k < 3; k++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(Game.RANK, Game.i("screenId"));
        int[] shown = (int[]) Game.get("highScores");
        assertEquals(900, shown[0]);
        assertEquals(300, shown[5]);
        assertEquals(0, Game.pixel(Game.frame(), 100, 30));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(Game.TITLE, Game.i("screenId"));
    }

    @Test
    public void aboutShowsTheContactPage() {
        for (int k = 0; k < 4; k++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(Game.CONTACT, Game.i("screenId"));
        // The contact page is painted once so that any failure while drawing it fails the test.
        Game.frame();
        Game.press(Game.SOFT_RIGHT);
        assertEquals(Game.TITLE, Game.i("screenId"));
    }

    @Test
    public void musicLoopsThroughAGameAndStopsOnQuit() throws Exception {
        Game.newGame();
        assertEquals(Player.STARTED, canvas.bgmPlayer.getState());
        // the tune is four seconds long and starts over
        Thread.sleep(5000);
        assertEquals(Player.STARTED, canvas.bgmPlayer.getState());
        // Leaving through the pause menu's item 2 must stop the music, leaving the player
        // PREFETCHED.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(Player.PREFETCHED, canvas.bgmPlayer.getState());
    }
}
