/*
 * Launches the MIDlet through MicroEmulator's headless launcher, with an in-memory record store
 * and the system class loader. It then waits until the display shows the GameCanvas and keeps that
 * canvas in a static field that every other helper uses. Tests drive the game synchronously: tick
 * calls updateCurrentScreen directly, press and hold send key events, and reflection reads and
 * writes the canvas's private fields and methods by name. start must run before any other helper.
 * startAtTitle also stops the game's own thread, so after that only tick advances frames.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real numen in MicroEmulator's headless launcher, as the host does, and drives the
 * GameCanvas it creates: keys through keyPressed/keyReleased, ticks through updateCurrentScreen.
 */
final class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, JUMP = 42, BOMB = 48;
    /**
     * These are the values of the private screenId field that the tests compare against.
     */
    static final int LOGO = -10, SPLASH = -9, TITLE = 0, PLAY = 1, HELP = 2, CONTACT = 3, CURTAIN = 4, RANK = 5, SETTING = 6, LOADING = 7;

    static GameCanvas canvas;

    static GameCanvas start() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "numen"});
        // Polls every 10 ms until the display has a current screen. The cast assumes the first
        // screen shown is the GameCanvas.
        while (canvas == null) {
            Thread.sleep(10);
            canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return canvas;
    }

    static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game, ends its loop outside play and brings it to the title menu by keys. */
    static GameCanvas startAtTitle() throws Exception {
        start();
        // With the thread stopped, frames advance only through tick, so results do not depend on
        // timing. The 300 ms sleep gives the loop time to end.
        canvas.stopGameLoop();
        Thread.sleep(300);
        // The two FIRE presses skip ahead from the logo. Ticks then run until screenId reaches
        // TITLE, and five more let the menu finish its steps (StartTest expects menuStep 4 after
        // four).
        press(FIRE);
        press(FIRE);
        while (i("screenId") != TITLE) tick(1);
        tick(5);
        return canvas;
    }

    /** A new game from the title menu, with the hero landed on stage 1. */
    static void newGame() {
        // changeScreen(TITLE) resets the cursor to item 0, so FIRE starts a game. The 12 ticks let
        // the hero land; the tests then expect posY 165.
        canvas.changeScreen(TITLE);
        press(FIRE);
        tick(12);
    }

    static void tick(int n) {
        for (int k = 0; k < n; k++) canvas.updateCurrentScreen();
    }

    static void press(int key) {
        // Both events arrive with no tick between them, so press only triggers actions the canvas
        // takes inside keyPressed. Movement that the update step reads needs hold, which keeps the
        // key down across ticks.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void hold(int key, int ticks) {
        canvas.keyPressed(key);
        tick(ticks);
        canvas.keyReleased(key);
    }

    /** Puts the hero on his feet at x, with the camera following from its left edge. */
    static void placeHero(int x) {
        set("posX", x);
        set("posY", 100);
        // Keeps the hero 58 px from the camera's left edge, with the camera clamped at 0. For
        // example, x 140 gives cameraX 82. Because posY 100 is in the air, the ten ticks let him
        // fall to whatever lies below.
        canvas.cameraX = Math.max(0, x - 58);
        tick(10);
    }

    static Field field(String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared in GameCanvas itself, not inherited ones.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (Exception e) {
            // Reflection failures become AssertionError, so a misspelled field fails the test
            // without needing throws clauses.
            throw new AssertionError(e);
        }
    }

    static int i(String name) {
        return ((Integer) get(name)).intValue();
    }

    static Vector list(String name) {
        return (Vector) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Object... args) {
        // Invokes the first declared method with a matching name, whatever its parameters.
        // Primitive arguments are passed boxed and invoke unboxes them.
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            try {
                return m.invoke(canvas, args);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The int[] records of a list whose [index] equals value. */
    static int count(String list, int index, int value) {
        int n = 0;
        for (Object o : list(list)) if (((int[]) o)[index] == value) n++;
        return n;
    }

    /** The screen as paint draws it. */
    static Image frame() {
        // 176 by 220 is the screen size the tests probe; the far corner is 175, 219.
        Image image = Image.createImage(176, 220);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking off the alpha byte leaves 0xRRGGBB for comparison with the expected colours.
        return rgb[0] & 0xffffff;
    }

    static int[] highScores() throws Exception {
        int[] scores = new int[8];
        // Passing true creates the store if it is absent, so a missing store reads as eight zeros.
        // Record 1 is read as eight big-endian ints.
        RecordStore rs = RecordStore.openRecordStore("highmark", true);
        if (rs.getNumRecords() > 0) {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
            for (int k = 0; k < 8; k++) scores[k] = in.readInt();
        }
        rs.closeRecordStore();
        return scores;
    }

    static void clearStores() throws Exception {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no stores exist, hence the null check.
        for (int k = 0; names != null && k < names.length; k++) RecordStore.deleteRecordStore(names[k]);
    }
}
