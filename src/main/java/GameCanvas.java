/*
 * Runs a side-scrolling platform action game on one MIDP Canvas laid out for a 176 by 220 screen.
 * runGameLoop calls updateCurrentScreen once every frameDelay milliseconds, and each screen's
 * update ends in requestRedraw, which paints synchronously through paint and renderScreen; both
 * switch on screenId. mapKeyCode turns key events into bit flags: held keys collect in keyMask,
 * which the hero update polls each tick, while presses go through onKeyAction to the current
 * screen's handler. Stage data is read from packed binary resources into int-array records kept in
 * Vectors, and the hero's state is packed as four nibbles in stateFlags. The loading screen must
 * run loadAssets before any stage loads, because stage, enemy, shot and animation data all index
 * tileImages.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Holds every screen, the world state and the drawing helpers in one class, so the draw methods
 * share the static graphics field and the update methods share the record Vectors. Each record is
 * a plain int array whose slots are listed at the Vector that holds it.
 */
public class GameCanvas extends Canvas {

    /**
     * Short aliases for the Graphics anchor constants, used in every drawString and drawImage call
     * below.
     */
    private final static int TOP = Graphics.TOP;
    private final static int LEFT = Graphics.LEFT;
    private final static int HCENTER = Graphics.HCENTER;
    private final static int VCENTER = Graphics.VCENTER;

    /**
     * Transform codes passed to Graphics.drawRegion. They match the Sprite constants: 0 none, 1
     * mirror plus rotate 180, 2 mirror, 5 rotate 90, 6 rotate 270.
     */
    private final static int TRANSFORM_NONE = 0;
    private final static int TRANSFORM_MIRROR_ROT180 = 1;
    private final static int TRANSFORM_MIRROR = 2;
    private final static int TRANSFORM_ROT90 = 5;
    private final static int TRANSFORM_ROT270 = 6;

    /**
     * Alignment codes for drawNumber. A right-aligned number ends at x, and a centred one is
     * centred on x.
     */
    private final static int ALIGN_LEFT = 0;
    private final static int ALIGN_RIGHT = 1;
    private final static int ALIGN_CENTER = 2;

    /**
     * World pixels per map tile. Most of the code divides and multiplies by 8 with >> 3 and << 3
     * rather than using this constant, so the two must agree.
     */
    private final static int TILE_SIZE = 8;

    // tile image holding the turret's seven 21 by 19 aim frames side by side
    private final static int TURRET_IMAGE = 15;

    // key bits produced by mapKeyCode
    private final static int KEY_LEFT_SOFT = 1;
    /**
     * Each mapped key owns one bit, so several held keys can be ORed into keyMask at once.
     * keyPressed hands the single bit of the key just pressed to the screen handlers.
     */
    private final static int KEY_RIGHT_SOFT = 2;
    private final static int KEY_LEFT = 4;
    private final static int KEY_RIGHT = 8;
    private final static int KEY_UP = 16;
    private final static int KEY_DOWN = 32;
    private final static int KEY_FIRE = 64;
    private final static int KEY_JUMP = 128;
    private final static int KEY_SPECIAL = 256;

    /**
     * Values of screenId. The two negative ids are the boot screens shown before loading.
     * SCR_LOADING calls loadAssets on every tick until it switches to the title.
     */
    private final static int SCR_LOGO = -10;
    private final static int SCR_SPLASH = -9;
    private final static int SCR_TITLE = 0;
    private final static int SCR_GAME = 1;
    private final static int SCR_HELP = 2;
    private final static int SCR_CONTACT = 3;
    private final static int SCR_EXIT_CURTAIN = 4;
    private final static int SCR_RANK = 5;
    private final static int SCR_SETTING = 6;
    private final static int SCR_LOADING = 7;

    /**
     * Game modes. startMode puts adventure at stage 1 and arcade at stage 6, and playEndSequence
     * ends adventure on stage 9 and arcade on stage 11. gameMode 0 means no game has started.
     */
    private final static int MODE_ADVENTURE = 1;
    private final static int MODE_ARCADE = 2;

    /**
     * The only phase value. Every switch on phase has just this case, so the hero is drawn,
     * updated and hit only while phase is PHASE_FIGHT.
     */
    private final static int PHASE_FIGHT = 0;

    // stateFlags & 0xf000: stance
    private final static int STANCE_STAND = 0x0000;
    private final static int STANCE_CROUCH = 0x1000;
    private final static int STANCE_AIR = 0x2000;

    // stateFlags & 0xf00: action
    private final static int ACT_NONE = 0x0000;
    /**
     * ACT_HOLD means fire is held without a punch starting. Because canPunch always returns true,
     * the handlers enter it only when a crouching or airborne punch ends with fire still down.
     */
    private final static int ACT_HOLD = 0x0100;
    private final static int ACT_PUNCH = 0x0200;
    private final static int ACT_BOMB = 0x0300;
    private final static int ACT_DYING = 0x0400;

    // stateFlags & 0xf0: pose
    private final static int POSE_STAND = 0x0000;
    private final static int POSE_WALK = 0x0010;
    private final static int POSE_RISE = 0x0020;
    private final static int POSE_APEX = 0x0030;
    private final static int POSE_FALL = 0x0040;

    // stateFlags & 0xf: aim
    private final static int AIM_NONE = 0x0000;
    private final static int AIM_UP = 0x0001;
    private final static int AIM_DOWN = 0x0002;

    /**
     * Animation set indices into heroFrames, chosen by selectHeroAnim from stateFlags. hero.bin
     * must therefore hold at least ten sets in this order.
     */
    private final static int ANIM_STAND = 0;
    private final static int ANIM_WALK = 1;
    private final static int ANIM_PUNCH = 2;
    private final static int ANIM_THROW = 3;
    private final static int ANIM_CROUCH = 4;
    private final static int ANIM_CROUCH_PUNCH = 5;
    private final static int ANIM_JUMP = 6;
    private final static int ANIM_AIR_PUNCH = 7;
    private final static int ANIM_FALL = 8;
    private final static int ANIM_DYING = 9;

    /**
     * Values of enemy[6]. They also serve as the second index into ogreFrames, so loadEnemyTypes
     * reads exactly six animation sets per enemy type, in this order.
     */
    private final static int ENEMY_IDLE = 0;
    private final static int ENEMY_WALK = 1;
    private final static int ENEMY_ATTACK = 2;
    private final static int ENEMY_HURT = 3;
    private final static int ENEMY_ALERT = 4;
    private final static int ENEMY_DIE = 5;

    private final int nullIndex = -1;

    /**
     * Ticks copied into attackTimer after a bomb is thrown. No second bomb can start until
     * attackTimer counts back down to zero.
     */
    private int attackCooldown = 5;
    /**
     * Movement values are stored at ten times pixel scale: a walkSpeed of 60 moves the hero 6 px
     * per tick, both on the ground and in the air.
     */
    private int walkSpeed = 60;
    /**
     * Added to verticalSpeed on each airborne tick until maxFallSpeed is reached. Falling is
     * therefore capped at 200 / 10 = 20 px per tick.
     */
    private int gravity = 50;
    private int maxFallSpeed = 200;
    /**
     * A jump starts at -250, so the hero rises 25, 20, 15, 10 and 5 px on successive ticks, 75 px
     * in total, before the speed reaches 0 and the fall begins.
     */
    private int jumpImpulse = -250;

    /**
     * Exists only while fadeScreen runs; paint reads element 0 as the current overlay colour.
     */
    private short[] rowBuffer;
    private boolean fading;

    /**
     * Decorative tiles from the stage file. Entries before spriteCount are drawn behind the actors
     * and the rest in front of them. Each row is [x, y, right, bottom, transform, tile image].
     */
    private int spriteCount;
    private int[][] sprites;

    /**
     * Backdrop layers, where -1 turns a layer off. A background layer tiles the whole view and
     * scrolls with the camera. Without one, the middle and front strips repeat across the screen
     * at a fixed y and scroll on their own.
     */
    private int bgLayer = -1;
    private int bgTileWidth;
    private int bgTileHeight;
    private int midLayer = -1;
    private int midTileWidth;
    private int midY;
    private int midScrollX;
    private int midScrollSpeed;
    private int fgLayer = -1;
    private int fgTileWidth;
    private int fgY;
    private int fgScrollX;
    private int fgScrollSpeed;

    /**
     * Destructible, falling blocks, each an int[9]: [image, x, y, width, height, destroy animation
     * type, coin type, coin value, hit points]. A coin or animation type below 0 means none.
     */
    private Vector blocks = new Vector();

    /**
     * First line of contactInfo shown on the contact page. It is only ever reset to 0.
     */
    private int helpPage = 0;
    /**
     * Drawn eight entries at a time from helpPage, as alternating label and value lines.
     */
    private String[] contactInfo = new String[]{
            "客服EMAIL：", "support@service.example",
            "客服电话：", "000-00000000",
            "客服WEB地址", "http://www.service.example ",
            "客服手机：", "00000000000",
            "", "", "", ""
    };

    int spareCounter = 0;

    /**
     * Static, so the request outlives the canvas instance. runGameLoop checks it before every tick
     * and returns true once it is set.
     */
    private static boolean exitRequested = false;
    /**
     * Eight images from /open/0.png to /open/7.png. By use: 0 is the page backdrop, 1 the title
     * backdrop, 2 the digit strip, 3 the exit curtain, 4 the HUD frame, 5 a health bar pixel, 6 a
     * bomb bar pixel, and 7 the lives icon and title cursor.
     */
    private static Image[] uiImages;

    boolean fullScreen = true;

    /**
     * Set on the Graphics at the start of every paint, so all text uses the small system font.
     */
    protected static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Ticks counted by runGameLoop, wrapping from 9999 back to 0.
     */
    protected static int frameCount = 0;
    /**
     * The Graphics of the paint call in progress. The draw helpers use it directly, so they may
     * only run inside paint, which sets it.
     */
    protected static Graphics graphics;

    /**
     * resetIntro sets introTimer to 99 and idleTimer to 0. Once introTimer is 0 or less,
     * updateIntro respawns the hero or ends the game; until then idleTimer cycles through 0 to 18.
     */
    private int introTimer = 0;
    private int idleTimer = 0;

    /**
     * Set by the pause menu or the end sequence. updateGame acts on it only after the frame has
     * been redrawn.
     */
    private boolean returnToMenu = false;
    private int menuCursor = 0;
    private String[] pauseItems = new String[]{"返回游戏", "游戏帮助", "回主菜单"};
    private boolean inPause = false;

    /**
     * The collision map, packed two 4-bit tile ids per byte. From the checks below, tile 1 is a
     * wall that stops walking and shots, tiles 1 and 2 both hold up anything standing on them, and
     * 0 is empty.
     */
    private byte[] tileMap;

    /**
     * Counts stage changes, starting from 1. Reloading the same stage does not count.
     */
    byte stageLoads = 1;

    /**
     * Sixteen lines, shown eight at a time. helpScroll therefore ranges from 0 to 8.
     */
    private final String[] helpText = new String[]{
            "　　游戏描述",
            "太极生两仪，两仪生",
            "四象，四象生八卦。",
            "一名普通的习武者李",
            "楚去探望乡下爷爷，",
            "机缘巧合下，误破一",
            "块太极图的机关。这",
            "个无心之举，竟释放",
            "出上古时代的妖怪--",
            "境皇.....",
            "　操作指南",
            "向左移动：　4/左",
            "向右移动：　6/右",
            "出拳：　5/导航键",
            "跳跃：　　　*/#",
            "发必杀：　　  0"
    };
    private int helpScroll;

    /**
     * Index of the hero's current animation set in heroFrames. It changes only through
     * setHeroAnimSet, or directly through resetStageVars.
     */
    private int heroSet;
    /**
     * One point is lost per hit, and the HUD draws 10 px of bar per point, so a full health of 14
     * shows as 140 px.
     */
    private int health = 14;
    /**
     * Damage of a punch. damageEnemy removes damage / 5 hit points, so a punch costs an enemy 2.
     */
    private int damage = 10;
    private int lives = 3;
    private int bombs = 0;
    private int attackTimer = 0;
    private int hitTimer;
    private int frameIndex;
    private boolean gameOver = false;
    /**
     * Either -1 or 1. Hero frames are drawn unmirrored when facing is -1, so the hero sheet faces
     * left.
     */
    private int facing = 1;
    private Image heroSheet;
    /**
     * Copied from the current frame's header. The hero's body box runs from posY - heroHeight to
     * posY + 11 and from posX - heroHalfWidth to posX + heroHalfWidth, so posY sits 11 px above
     * the feet.
     */
    private int heroHeight;
    private int heroHalfWidth;
    /**
     * The last spot where isGrounded found ground under both feet. respawnHero returns the hero
     * there when it is still on screen.
     */
    private int respawnX;
    private int respawnY;
    private int posX;
    private int posY;
    private int score = 0;
    private int stunTimer = 0;
    private int comboTimer = 0;
    private int shotCooldown = 0;
    private int verticalSpeed = 0;
    /**
     * The hero's state in four nibbles, read with masks 0xf000 (stance), 0xf00 (action), 0xf0
     * (pose) and 0xf (aim), and written one nibble at a time by the set...Mode helpers.
     */
    private int stateFlags;
    private int phase = 0;
    /**
     * Indexed [animation set][frame]. Each frame holds a 6-value header, in which 0 is the half
     * width, 1 the height, and 2 and 3 the muzzle offset used by tryFireProjectile, followed by
     * three drawn parts of 7 values each.
     */
    private int[][][] heroFrames;

    /**
     * The copy of the stored scores that the rank screen draws, refreshed by copyHighScores
     * whenever that screen opens.
     */
    private final int[] highScores = new int[8];

    /**
     * Floating numbers, each [x, y, value, age, maximum age]. A popup rises 1 px per tick and is
     * dropped once its age passes the maximum.
     */
    private Vector popups = new Vector();

    /**
     * Minimum milliseconds between the starts of two ticks. 100 allows at most ten ticks a second.
     */
    private static int frameDelay = 100;

    int spareValue = 0;

    /**
     * One slot per key bit, in bit order, holding 3 while the key is held and 0 after release.
     */
    private static int[] keyHeld = new int[9];
    /**
     * The OR of the bits of all keys currently held, polled by updateActors and updateHelpScroll.
     */
    protected static int keyMask = 0;

    Image logoImage = null;
    int splashTimer = 0;

    /**
     * Index of the highlighted title item, from 0 to titleItemCount - 1.
     */
    private int titleCursor = 0;
    private int titleItemCount = 6;
    /**
     * Nonzero only during playEndSequence, where it counts up to 30. While it is nonzero, hero
     * input is blanked and enemies are frozen.
     */
    private int autoPlayFrames = 0;
    private int gameMode = 0;
    /**
     * Set to 10 by resetStageVars and lowered on every game tick on which no end sequence runs.
     */
    private int stateTimer;

    /**
     * Active sprite animations, each an int[18] laid out by addAnimation.
     */
    private Vector animations = new Vector();
    /**
     * One row per animation type: [frame count, anchor x, anchor y, frame width, frame height].
     * The frame width is the image width divided by the frame count.
     */
    private int[][] animationTypes;
    private Image[] animationImages;

    /**
     * Indexed [enemy type][state][frame]. Each frame holds 38 values: a 6-value header, in which 0
     * is the half width and 1 the height, then 2 to 5 give the attack box offset and half sizes,
     * followed by four drawn parts of 8 values each.
     */
    private int[][][][] ogreFrames;
    /**
     * Sixteen signed values per enemy type. By use: 0 image, 1 hit points, 2 contact damage, 3
     * score, 4 behaviour kind, 5 step size, 6 attack cooldown, 7 attack frame, 8 and 9 reach half
     * sizes, 10 a flag, 11 and 12 shot speed, 13 shot type (negative for melee), 14 death
     * animation, 15 debris animation.
     */
    private int[][] enemyTypes;
    /**
     * Each an int[15]: 0 type, 1 image, 2 x, 3 y (11 px above the feet), 4 frame, 5 direction, 6
     * state, 7 dead flag, 8 hit points, 9 cooldown, 10 burst ticks, 11 patrol offset, 12 a flag,
     * 13 shot timer.
     */
    private Vector enemies = new Vector();
    /**
     * Each an int[10]: 0 type, 1 x, 2 y, 3 and 4 values read from the stage, and 5 a triggered
     * flag that triggerPickup sets only once, together with slot 7.
     */
    private Vector pickups = new Vector();

    /**
     * Map size in tiles, so the world spans mapWidth * 8 by mapHeight * 8 pixels.
     */
    private static int mapHeight;
    /**
     * The stage that checkStageEnd loads when the hero walks off the right edge of the map. 0 or
     * less means the stage has no exit.
     */
    private static int nextStage;
    private static int mapWidth;
    private static int currentStage = 1;
    /**
     * Thirty-seven images from /in/0.png to /in/36.png. Map objects, enemies, shots and animations
     * all refer to images by their index in this array.
     */
    private static Image[] tileImages;

    /**
     * Created on the first startMusic and reused after that.
     */
    Player bgmPlayer;

    /**
     * World position of the top left corner of the view. toScreenX and toScreenY subtract it to
     * turn world coordinates into screen coordinates.
     */
    protected int cameraX = 0;
    protected int cameraY = 0;

    /**
     * True while changeScreen runs. paint, renderScreen, onKeyAction and updateCurrentScreen all
     * return at once while it is set, so no frame or key sees a half-switched screen.
     */
    private boolean busy = false;

    /**
     * Dropped rewards, each [x, y, type, value]. Type 0 gives 50 points and type 1 an extra life.
     */
    private Vector coins = new Vector();

    /**
     * Width in pixels of the loading bar: (i + 1) * 220 / 37 after image i, so 5 after the first
     * image and 220 after the last.
     */
    private int loadProgress = 0;

    /**
     * Keeps runGameLoop going. Only stopGameLoop clears it.
     */
    private static boolean running = false;

    private int screenId = 0;

    /**
     * Nineteen values per shot type. By use: 0 and 1 are the flying and impact images, 2 and 3
     * their frame counts, 4 a gravity flag, 6 the damage, 7 to 10 the anchors, 11 to 14 the flying
     * frame and image sizes, and 15 to 18 the impact frame and image sizes.
     */
    private int[][] shotTypes;
    private Image[][] shotImages;
    /**
     * Each an int[11]: 0 type, 1 x, 2 y, 3 direction code, 4 frame, 5 state (0 flying, 1 impact),
     * 6 and 7 velocity times 100, 8 owner tier (1 for the hero's shots, 0 for the rest), and 10
     * the gravity step.
     */
    private Vector shots = new Vector();

    /**
     * soundEnabled is the setting in force; startMusic and stopMusic obey it. soundOn is the
     * choice on the settings screen, copied across only when the player confirms.
     */
    boolean soundEnabled = true;
    Image splashImage = null;
    boolean soundOn = true;

    /**
     * Each an int[7]: 0 x, 1 y, 2 aim frame from 0 to 6, 3 reload countdown, 4 shots left in the
     * burst, 5 lower-side flag (0 or 16384), 6 hit points.
     */
    private Vector turrets = new Vector();

    /**
     * Counts title paints up to 4. For the first four paints only the backdrop is drawn, and
     * handleTitleKey ignores keys until the count reaches 4.
     */
    int menuStep = 0;

    /**
     * Only the two boot images and the UI images load here; the tile images wait for the loading
     * screen. A missing boot image leaves its field null, since the IOException is swallowed.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        try {
            logoImage = Image.createImage("/logo.png");
            splashImage = Image.createImage("/sp.png");
        } catch (IOException e) {
        }
        loadUiImages();
        screenId = SCR_LOGO;
    }

    /**
     * Puts the hero 117 px from the side it faces away from, which leaves 59 px ahead of it. For
     * example, posX 10 facing right gives 10 + 117 - 176 = -49, which the clamp raises to 0. The
     * clamps then keep the view inside the map.
     */
    private void updateCamera() {
        cameraX = facing == -1 ? posX - 117 : posX + 117 - 176;
        cameraY = posY - 110;
        if (cameraX + 176 > mapWidth * TILE_SIZE) cameraX = mapWidth * TILE_SIZE - 176;
        else if (cameraX < 0) cameraX = 0;
        if (cameraY + 220 > mapHeight * TILE_SIZE) cameraY = mapHeight * TILE_SIZE - 208;
        else if (cameraY < 0) cameraY = 0;
    }

    /**
     * Blocks the caller for sixteen synchronous frames. playEndSequence calls it with rgb 0x000
     * and step 1, so the overlay runs from clear to opaque black; at p 15 the colour 0xF000 widens
     * to 0xFF000000.
     */
    private void fadeScreen(int rgb, int step) {
        rowBuffer = new short[176];
        fading = true;
        // Sixteen synchronous redraws, stepping p up from 0 or down from 15. step must be nonzero,
        // or the loop never ends. Each colour holds p in its top 4 bits and rgb in the low 12.
        for (short p = (short) (step > 0 ? 0 : 15); p <= 15 && p >= 0; p += step) {
            short color = (short) (p << 12 | rgb);
            for (int s = 0; s < 176; s++) rowBuffer[s] = color;
            requestRedraw();
        }
        fading = false;
        rowBuffer = null;
        // Releases the overlay buffer once paint stops reading it.
        System.gc();
    }

    /**
     * The background layer's start offset is -camera % tile size, so the tiling scrolls with the
     * camera. For example, cameraX 100 with 64 px tiles puts columns at -36, 28, 92 and 156.
     */
    private final void drawBackground() {
        graphics.setClip(0, 0, 176, 220);
        if (bgLayer >= 0) {
            for (int i = -cameraY % bgTileHeight; i < 208; i += bgTileHeight)
                for (int j = -cameraX % bgTileWidth; j < 176; j += bgTileWidth)
                    graphics.drawImage(tileImages[bgLayer], j, i, 0);
        } else {
            // Without a background layer the front strip is drawn first, so the middle strip ends
            // up on top of it.
            if (fgLayer >= 0)
                for (int i = -fgScrollX % fgTileWidth; i < 176; i += fgTileWidth)
                    graphics.drawImage(tileImages[fgLayer], i, fgY, 0);
            if (midLayer >= 0) {
                for (int i = -midScrollX % midTileWidth; i < 176; i += midTileWidth)
                    graphics.drawImage(tileImages[midLayer], i, midY, 0);
            }
        }
    }

    /**
     * Reads, in file order, three signed layer image indices, two 16-bit y positions and two
     * signed scroll speeds. It must follow loading of tileImages, since the layer sizes come from
     * the images.
     */
    private final void readLevelHeader(InputStream in) throws IOException {
        byte bgIndex = readByte(in);
        byte midIndex = readByte(in);
        byte fgIndex = readByte(in);
        int midLayerY = readShort(in);
        int fgLayerY = readShort(in);
        byte midSpeed = readByte(in);
        byte fgSpeed = readByte(in);
        // Any index outside tileImages, including a negative one, switches the layer off rather
        // than failing.
        if (bgIndex < 0 || bgIndex >= tileImages.length) bgLayer = -1;
        else {
            bgLayer = bgIndex;
            bgTileWidth = tileImages[bgIndex].getWidth();
            bgTileHeight = tileImages[bgIndex].getHeight();
        }
        if (midIndex < 0 || midIndex >= tileImages.length) midLayer = -1;
        else {
            midLayer = midIndex;
            midY = midLayerY;
            midTileWidth = tileImages[midIndex].getWidth();
            midScrollX = 0;
            midScrollSpeed = midSpeed;
        }
        if (fgIndex < 0 || fgIndex >= tileImages.length) fgLayer = -1;
        else {
            fgLayer = fgIndex;
            fgY = fgLayerY;
            fgTileWidth = tileImages[fgIndex].getWidth();
            fgScrollX = 0;
            fgScrollSpeed = fgSpeed;
        }
    }

    /**
     * A nonzero speed scrolls a layer by that many pixels every tick, regardless of the camera. A
     * zero speed ties the layer to the camera for parallax: at cameraX 400 the front strip is
     * offset 50 px and the middle strip 100 px.
     */
    private final void scrollLayers() {
        if (fgLayer >= 0) {
            if (fgScrollSpeed != 0) fgScrollX += fgScrollSpeed;
            else fgScrollX = cameraX >> 3;
        }
        if (midLayer >= 0) {
            if (midScrollSpeed != 0) midScrollX += midScrollSpeed;
            else midScrollX = cameraX >> 2;
        }
    }

    /**
     * Walks the list from the end and draws only blocks whose box touches the view.
     */
    private final void drawBlocks() {
        graphics.setClip(0, 0, 176, 220);
        for (int i = blocks.size() - 1; i >= 0; i--) {
            int[] block = (int[]) blocks.elementAt(i);
            int x = block[1], y = block[2];
            if (isVisible(x, y, x + block[3], y + block[4]))
                drawImageAtCamera(tileImages[block[0]], block[1], block[2], TRANSFORM_NONE);
        }
    }

    /**
     * Every hit lowers the hit points, and the block is removed only at 0 or less. The centre is
     * (2x + width) >> 1, so x 80 and width 24 give 92. Callers loop from the end of blocks, so
     * removing this block skips none of the others.
     */
    private final void damageBlock(int[] block, int dmg) {
        block[8] -= dmg;
        int centerX = (block[1] << 1) + block[3] >> 1, centerY = (block[2] << 1) + block[4] >> 1;
        if (block[8] > 0) return;
        // Mode 0 plays the destroy animation once and then removes it.
        if (block[5] >= 0) addAnimation(block[5], centerX, centerY, 0, 0, 0, 0, -1, 0);
        if (block[6] >= 0) addCoin(centerX, centerY, block[6], block[7]);
        blocks.removeElement(block);
    }

    /**
     * The bounds are inclusive, so a point on the block's edge counts as inside.
     */
    private final boolean containsPoint(int[] block, int x, int y) {
        return x >= block[1] && y >= block[2] && x <= block[1] + block[3] && y <= block[2] + block[4];
    }

    /**
     * Reads per block: an unsigned image, a signed x and y in tiles, unsigned hit points, a signed
     * coin type, an unsigned coin value and a signed animation type. Width and height come from
     * the block's image.
     */
    private final void readBlocks(InputStream in) throws IOException {
        int count = in.read();
        for (int i = 0; i < count; i++) {
            int block[] = new int[9];
            block[0] = in.read();
            block[1] = readByte(in) * TILE_SIZE;
            block[2] = readByte(in) * TILE_SIZE;
            block[8] = in.read();
            block[6] = readByte(in);
            block[7] = in.read();
            block[5] = readByte(in);
            block[3] = tileImages[block[0]].getWidth();
            block[4] = tileImages[block[0]].getHeight();
            blocks.addElement(block);
        }
    }

    /**
     * Drops each block 4 px per tick until a probe 4 px below its bottom edge, 3 px in from either
     * side, meets tile 1 or 2, or lands inside another block. For example, y 100 and height 16
     * probe row 120 >> 3 = 15; if that row is solid, the block is placed at y 120 - 16 = 104.
     */
    private final void settleBlocks() {
        boolean landed;
        for (int i = blocks.size() - 1; i >= 0; i--) {
            landed = false;
            int[] block = (int[]) blocks.elementAt(i);
            int left = block[1] + 3, right = block[1] + block[3] - 3, bottom = block[2] + block[4] + 4;
            int tileLeft = getTile(left >> 3, bottom >> 3), tileRight = getTile(right >> 3, bottom >> 3);
            if (tileLeft != 1 && tileRight != 1 && tileLeft != 2 && tileRight != 2) {
                for (int j = blocks.size() - 1; j >= 0; j--) {
                    if (i == j) continue;
                    int[] other = (int[]) blocks.elementAt(j);
                    // Three probes, at the left, right and middle of the bottom edge. When one
                    // lies inside another block, this block is set to rest on that block's top.
                    if (containsPoint(other, left, bottom) || containsPoint(other, right, bottom) || containsPoint(other, left + right >> 1, bottom)) {
                        block[2] = other[2] - block[4];
                        landed = true;
                    }
                }
                if (!landed) block[2] += 4;
            } else {
                block[2] = (bottom >> 3 << 3) - block[4];
            }
        }
    }

    /**
     * Sets the clip to a rectangle given in world coordinates. Helpers that clip this way leave
     * that clip in place afterwards, so later drawing must set its own.
     */
    private final void setCameraClip(int x, int y, int w, int h) {
        graphics.setClip(toScreenX(x), toScreenY(y), w, h);
    }

    /**
     * Draws each line four times in black, offset by one pixel in each direction, then once in
     * white on top, which gives the text an outline. Lines helpPage to helpPage + 7 must exist, so
     * helpPage may not exceed 4.
     */
    private final void drawContactPage() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(uiImages[0], 0, 0, TOP | LEFT);
        int i;
        int stringIndent = 88;
        graphics.setColor(0xffffff);
        for (i = 0; i < 8; i++) {
            graphics.setColor(0);
            graphics.drawString(contactInfo[helpPage + i], stringIndent - 1, 50 + 18 * i, TOP | HCENTER);
            graphics.drawString(contactInfo[helpPage + i], stringIndent + 1, 50 + 18 * i, TOP | HCENTER);
            graphics.drawString(contactInfo[helpPage + i], stringIndent, 51 + 18 * i, TOP | HCENTER);
            graphics.drawString(contactInfo[helpPage + i], stringIndent, 49 + 18 * i, TOP | HCENTER);
            graphics.setColor(0xffffff);
            graphics.drawString(contactInfo[helpPage + i], stringIndent, 50 + 18 * i, TOP | HCENTER);
        }
        graphics.setColor(0);
        graphics.drawString("返回", 134, 200, LEFT | TOP);
    }

    private final void resetHelpPage() {
        helpPage = 0;
    }

    /**
     * Only the right soft key does anything here; it returns to the title.
     */
    private final void handleContactKey(int key) {
        switch (key) {
            case KEY_RIGHT_SOFT:
                changeScreen(SCR_TITLE);
                break;
        }
    }

    private final void refreshFrame() {
        requestRedraw();
    }

    /**
     * Draws the whole image with a drawRegion transform, anchored at its top left in world
     * coordinates.
     */
    private final void drawImageAtCamera(Image image, int x, int y, int trans) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), trans, toScreenX(x), toScreenY(y), TOP | LEFT);
    }

    /**
     * Styles 0, 1 and 2 all select 6 by 7 glyphs from ui image 2; any other style draws nothing.
     * Each digit is clipped to its own cell, and the strip is shifted left by digit * 6. The clip
     * of the last cell stays in effect after the method returns.
     */
    private final void drawNumber(int num, int x, int y, int align, int style) {
        int charWidth, charHeight, glyphImage;
        switch (style) {
            case 0:
                charWidth = 6;
                charHeight = 7;
                glyphImage = 2;
                break;
            case 1:
                charWidth = 6;
                charHeight = 7;
                glyphImage = 2;
                break;
            case 2:
                charWidth = 6;
                charHeight = 7;
                glyphImage = 2;
                break;
            default:
                return;
        }
        String str = String.valueOf(num);
        int slen = str.length(), drawX = 0;
        switch (align) {
            case ALIGN_LEFT:
                drawX = x;
                break;
            case ALIGN_RIGHT:
                drawX = x - slen * charWidth;
                break;
            case ALIGN_CENTER:
                // Computes the centred start as (2x - length * width) >> 1. For example, 350
                // centred on x 100 starts at (200 - 18) >> 1 = 91.
                drawX = x * 2 - slen * charWidth >> 1;
                break;
        }
        for (int i = 0; i < slen; i++) {
            int drawnX = drawX + i * charWidth;
            graphics.setClip(drawnX, y, charWidth, charHeight);
            // str.charAt(i) - 48 is the digit's value. For example, '7' draws the strip from
            // drawnX - 42, so the seventh cell lands under the clip.
            graphics.drawImage(uiImages[glyphImage], drawnX - (str.charAt(i) - 48) * charWidth, y, TOP | LEFT);
        }
    }

    private final void fillTranslucentRect(int x, int y, int x1, int y1, short color) {
        // color is ARGB 4-4-4-4; each channel is widened to 8 bits (0xf becomes 0xff). A scan
        // length of 0 lays the one row over every line from y to y1, blended by its alpha.
        int argb = 0;
        for (int i = 0; i < 4; i++) argb |= (color >> 4 * i & 0xf) * 17 << 8 * i;
        int[] row = new int[x1 - x + 1];
        for (int i = x1 - x; i >= 0; i--) row[i] = argb;
        graphics.drawRGB(row, 0, 0, x, y, row.length, y1 - y + 1, true);
    }

    /**
     * w and h are the right and bottom coordinates, not sizes. The method draws three nested
     * outlines in three colours, the outer two with corners cut 3 px diagonally and the innermost
     * as straight sides only.
     */
    private final void drawBeveledBox(int x, int y, int w, int h) {
        graphics.setColor(10772);
        graphics.drawLine(x + 3, y, w - 3, y);
        graphics.drawLine(w - 3, y, w, y + 3);
        graphics.drawLine(w, y + 3, w, h - 3);
        graphics.drawLine(w, h - 3, w - 3, h);
        graphics.drawLine(x + 3, h, w - 3, h);
        graphics.drawLine(x + 3, h, x, h - 3);
        graphics.drawLine(x, y + 3, x, h - 3);
        graphics.drawLine(x, y + 3, x + 3, y);
        graphics.setColor(15500800);
        graphics.drawLine(x + 3, y + 1, w - 3, y + 1);
        graphics.drawLine(w - 3, y + 1, w - 1, y + 3);
        graphics.drawLine(w - 1, y + 3, w - 1, h - 3);
        graphics.drawLine(w - 1, h - 3, w - 3, h - 1);
        graphics.drawLine(x + 3, h - 1, w - 3, h - 1);
        graphics.drawLine(x + 3, h - 1, x + 1, h - 3);
        graphics.drawLine(x + 1, y + 3, x + 1, h - 3);
        graphics.drawLine(x + 1, y + 3, x + 3, y + 1);
        graphics.setColor(10246663);
        graphics.drawLine(x + 3, y + 2, w - 3, y + 2);
        graphics.drawLine(x + 3, h - 2, w - 3, h - 2);
        graphics.drawLine(x + 2, y + 3, x + 2, h - 3);
        graphics.drawLine(w - 2, y + 3, w - 2, h - 3);
    }

    /**
     * Fills a translucent backing and then outlines it. All four arguments are edge coordinates.
     */
    private final void drawPanel(int left, int top, int right, int bottom) {
        fillTranslucentRect(left, top, right, bottom, (short) -28144);
        drawBeveledBox(left, top, right, bottom);
    }

    public final void requestExit() {
        exitRequested = true;
    }

    /**
     * A single failure stops the loop, leaving that image and every later one null, and the stack
     * trace is printed.
     */
    private final void loadUiImages() {
        try {
            uiImages = new Image[8];
            for (int i = 0; i < uiImages.length; i++)
                uiImages[i] = Image.createImage("/open/" + i + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the first spriteCount entries, using the bounds precomputed by readSprites for the
     * visibility test.
     */
    private final void drawSprites() {
        graphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < spriteCount; i++) {
            int[] obj = sprites[i];
            if (isVisible(obj[0], obj[1], obj[2], obj[3])) drawImageAtCamera(tileImages[obj[5]], obj[0], obj[1], obj[4]);
        }
    }

    /**
     * Draws the entries from spriteCount to the end, after the actors, so they cover them.
     */
    private final void drawOverlaySprites() {
        graphics.setClip(0, 0, 176, 220);
        for (int i = spriteCount; i < sprites.length; i++) {
            int[] obj = sprites[i];
            if (isVisible(obj[0], obj[1], obj[2], obj[3]))
                drawImageAtCamera(tileImages[obj[5]], obj[0], obj[1], obj[4]);
        }
    }

    /**
     * Reads a 16-bit behind-count and total, then for each sprite a signed x and y in tiles, a
     * direction code and an image index. With a 90 or 270 degree turn the image's width and height
     * swap for the bounds.
     */
    private final void readSprites(InputStream in) throws IOException {
        spriteCount = readShort(in);
        int total = readShort(in);
        sprites = new int[total][6];
        for (int i = 0; i < total; i++) {
            sprites[i][0] = readByte(in) * TILE_SIZE;
            sprites[i][1] = readByte(in) * TILE_SIZE;
            sprites[i][4] = mapDirection(in.read());
            sprites[i][5] = in.read();
            if (sprites[i][4] != TRANSFORM_ROT90 && sprites[i][4] != TRANSFORM_ROT270) {
                sprites[i][2] = sprites[i][0] + tileImages[sprites[i][5]].getWidth();
                sprites[i][3] = sprites[i][1] + tileImages[sprites[i][5]].getHeight();
            } else {
                sprites[i][2] = sprites[i][0] + tileImages[sprites[i][5]].getHeight();
                sprites[i][3] = sprites[i][1] + tileImages[sprites[i][5]].getWidth();
            }
        }
    }

    /**
     * Paints back to front: backdrop, sprites behind, turrets, blocks, enemies, hero, animations,
     * shots, popups, sprites in front, then an 18 px black status bar with the menu label, the HUD
     * and the pause menu. updateProjectiles only draws the shots; moveProjectiles moves them.
     */
    private final void drawGameFrame() {
        drawBackground();
        drawSprites();
        drawTurrets();
        drawBlocks();
        drawEnemies();
        switch (phase) {
            case PHASE_FIGHT:
                drawHero();
                break;
        }
        emptyStep();
        drawAnimations();
        updateProjectiles();
        drawPopups();
        drawOverlaySprites();
        graphics.setColor(0x000000);
        graphics.fillRect(0, 220 - 18, 176, 18);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("菜单", 5, 220 - 17, LEFT | TOP);
        noop();
        drawHud();
        emptyUpdate();
        drawPauseMenu();
    }

    /**
     * Drops the level records. Turrets stay, since loadStage empties them itself.
     */
    private final void clearLevelData() {
        tileMap = null;
        sprites = null;
        popups.removeAllElements();
        blocks.removeAllElements();
        animations.removeAllElements();
        coins.removeAllElements();
        enemies.removeAllElements();
        shots.removeAllElements();
        pickups.removeAllElements();
    }

    /**
     * Refills score, health, lives and bombs before startMode, which only resets the per-stage
     * hero state.
     */
    private final void startNewGame() {
        score = 0;
        health = 14;
        lives = 3;
        bombs = 4;
        inPause = false;
        returnToMenu = false;
        startMode(MODE_ADVENTURE);
    }

    /**
     * While paused, every key goes to the pause menu. Otherwise either soft key opens it. Other
     * presses only change facing, aim, crouching or jumping; walking and attacks are polled from
     * keyMask in updateActors.
     */
    private final void handleGameKey(int key) {
        if (inPause) {
            handlePauseKey(key);
            return;
        }
        if (key == KEY_LEFT_SOFT || key == KEY_RIGHT_SOFT) {
            menuCursor = 0;
            stopMusic();
            inPause = true;
            return;
        }
        switch (phase) {
            case PHASE_FIGHT:
                switch (stateFlags & 0xf000) {
                    case STANCE_STAND:
                        handleStandingKey(key);
                        break;
                    case STANCE_CROUCH:
                        handleCrouchingKey(key);
                        break;
                    case STANCE_AIR:
                        ignoreInput(key);
                        break;
                }
                break;
        }
    }

    /**
     * Saves the score, raises the stored unlock mark to gameMode + 1 (capped at 3, so adventure
     * records 2), and shows the exit curtain, where any key returns to the title.
     */
    private final void endGame() {
        clearLevelData();
        saveHighScore(score);
        int nextUnlock = gameMode < 3 ? gameMode + 1 : 3;
        saveStageMark(nextUnlock);
        screenId = SCR_EXIT_CURTAIN;
    }

    /**
     * A game over skips everything else in the tick. While paused the world stands still, but the
     * frame is still redrawn, and returning to the menu waits until after that redraw.
     */
    private final void updateGame() {
        if (gameOver) {
            endGame();
            return;
        }
        // When the end sequence has run, the whole outro already happened inside this call.
        if (!playEndSequence()) stateTimer--;
        if (!inPause) {
            checkStageEnd();
            updateIntro();
            scrollLayers();
            updateTurrets();
            settleBlocks();
            updateEnemies();
            switch (phase) {
                case PHASE_FIGHT:
                    updateActors();
                    break;
            }
            updateCoins();
            moveProjectiles();
            updatePopups();
            updateAnimations();
        }
        requestRedraw();
        if (returnToMenu) changeScreen(SCR_TITLE);
    }

    private final void resetPhase() {
        phase = PHASE_FIGHT;
    }

    /**
     * The panel spans x 30 to 146 and y 52 to 115. The highlight bar is 20 px tall on 19 px
     * spacing, so item n starts at y 56 + 19n.
     */
    private final void drawPauseMenu() {
        if (!inPause) return;
        graphics.setClip(0, 0, 176, 220);
        int left = 30, top = 52, right = 146;
        drawPanel(left, top, right, 115);
        graphics.setColor(0x0000FF);
        if (menuCursor >= 0 && menuCursor < pauseItems.length) {
            graphics.fillRect(left + 4, top + 4 + 19 * menuCursor, right - 8 - left, 20);
        }
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < pauseItems.length; i++) graphics.drawString(pauseItems[i], 88, top + 4 + 19 * i, TOP | HCENTER);
    }

    /**
     * Choosing help leaves inPause true, so the help screen's back key returns to the paused game
     * instead of the title.
     */
    private final void handlePauseKey(int key) {
        switch (key) {
            case KEY_LEFT_SOFT:
            case KEY_FIRE: {
                switch (menuCursor) {
                    case 0:
                        inPause = false;
                        startMusic();
                        return;
                    case 1:
                        screenId = SCR_HELP;
                        return;
                    case 2:
                        returnToMenu = true;
                        inPause = false;
                        // Leaving through the menu records the score, just as endGame does.
                        saveHighScore(score);
                        stopMusic();
                        return;
                }
                return;
            }
            case KEY_RIGHT_SOFT:
                inPause = false;
                startMusic();
                break;
            case KEY_UP:
                if (menuCursor > 0) menuCursor--;
                break;
            case KEY_DOWN:
                if (menuCursor < pauseItems.length - 1) menuCursor++;
                break;
        }
    }

    private final void drawCurtain() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 176, 220);
        graphics.drawImage(uiImages[3], 88, 45, TOP | HCENTER);
    }

    /**
     * Any key, mapped or not, leaves the curtain for the title.
     */
    private final void handleCurtainKey(int key) {
        stopMusic();
        changeScreen(SCR_TITLE);
    }

    private final void redrawScreen() {
        requestRedraw();
    }

    // tiles are packed two per byte
    private final int getTile(int x, int y) {
        // Anything outside the map reads as -1, which the ground checks treat as empty and
        // enemyBlocked treats as a drop.
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return -1;
        int index = x + y * mapWidth;
        // Even indices use the low nibble and odd ones the high nibble. For example, index 5 is
        // the high half of byte 2.
        return (index & 1) == 1 ? tileMap[index >> 1] >> 4 : tileMap[index >> 1] & 0xf;
    }

    /**
     * Needs mapWidth and mapHeight set first. readFully throws if the stream ends before the map
     * is full.
     */
    private final void readTileMap(InputStream in) throws IOException {
        tileMap = new byte[mapHeight * mapWidth >> 1];
        new DataInputStream(in).readFully(tileMap);
    }

    /**
     * Text is clipped to y 50 to 210 and outlined the same way as the contact page.
     */
    private final void drawHelpPage() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(uiImages[0], 0, 0, TOP | LEFT);
        graphics.setColor(0xffffff);
        graphics.setClip(0, 50, 176, 160);
        for (int i = 0; i < 8; i++) {
            graphics.setColor(0);
            graphics.drawString(helpText[helpScroll + i], 15, 50 + 18 * i, TOP | LEFT);
            graphics.drawString(helpText[helpScroll + i], 17, 50 + 18 * i, TOP | LEFT);
            graphics.drawString(helpText[helpScroll + i], 16, 49 + 18 * i, TOP | LEFT);
            graphics.drawString(helpText[helpScroll + i], 16, 51 + 18 * i, TOP | LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString(helpText[helpScroll + i], 16, 50 + 18 * i, TOP | LEFT);
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.drawString("上/上翻 下/下翻", 14, 200, LEFT | TOP);
        graphics.drawString("返回", 134, 200, LEFT | TOP);
    }

    private final void resetHelpScroll() {
        helpScroll = 0;
    }

    /**
     * The back key returns to the game when help was opened from the pause menu, and to the title
     * otherwise.
     */
    private final void handleHelpKey(int key) {
        switch (key) {
            case KEY_RIGHT_SOFT: {
                if (inPause) screenId = SCR_GAME;
                else changeScreen(SCR_TITLE);
                return;
            }
        }
    }

    /**
     * Polled every tick, so holding up or down scrolls one line per tick, between 0 and
     * helpText.length - 8.
     */
    private final void updateHelpScroll() {
        if ((keyMask & KEY_UP) != 0) {
            if (helpScroll > 0) helpScroll--;
        } else if ((keyMask & KEY_DOWN) != 0 && helpScroll < helpText.length - 8) helpScroll++;
        requestRedraw();
    }

    private final boolean isLastFrame() {
        return frameIndex == heroFrames[heroSet].length - 1;
    }

    /**
     * Punch and bomb animations stop on their last frame, so isLastFrame stays true until the
     * stance handler changes the action. All other animations loop back to frame 0.
     */
    private final void advanceFrame() {
        if ((stateFlags & 0xf00) != ACT_PUNCH && (stateFlags & 0xf00) != ACT_BOMB) frameIndex = frameIndex < heroFrames[heroSet].length - 1 ? frameIndex + 1 : 0;
        else if (frameIndex < heroFrames[heroSet].length - 1) frameIndex++;
    }

    /**
     * On stages other than 9 and 11 the camera only moves right, pushed along when the hero passes
     * 58 px from the left edge. Stages 9 and 11 track both ways: a gap within 100 px closes by a
     * third each tick (60 becomes +20), and a larger one jumps to 100 (160 becomes +60).
     */
    private final void updateCameraFollow() {
        if (currentStage != 9 && currentStage != 11) {
            if (posX - 58 > cameraX) cameraX = posX - 58;
        } else {
            int targetCam = facing == -1 ? posX - 117 : posX + 117 - 176;
            int delta = targetCam - cameraX;
            if (delta <= 100 && delta >= -100) cameraX += delta / 3;
            else cameraX += delta > 0 ? delta - 100 : delta + 100;
        }
        // Vertically the camera eases a third of the way toward posY - 104 every tick, before the
        // clamps.
        cameraY += (posY - 104 - cameraY) / 3;
        if (cameraX < 0) cameraX = 0;
        else if (cameraX + 176 > mapWidth * TILE_SIZE) cameraX = mapWidth * TILE_SIZE - 176;
        if (cameraY < 0) cameraY = 0;
        else if (cameraY + 208 > mapHeight * TILE_SIZE) cameraY = mapHeight * TILE_SIZE - 208;
    }

    // every 10000 points grants an extra life
    private final void addScore(int point) {
        // The threshold test uses the signed point value. For example, 9950 + 100 crosses 10000
        // and grants a life.
        if (score / 10000 < (score + point) / 10000) lives++;
        // A negative value still adds its absolute value to the score.
        if (point < 0) point = -point;
        score += point;
    }

    /**
     * With no lives left it only flags game over. Otherwise it spends a life, refills health and
     * bombs, and gives 20 ticks of flicker.
     */
    private final void respawnHero() {
        if (lives <= 0) {
            gameOver = true;
            return;
        }
        resetIntro();
        hitTimer = 20;
        health = 14;
        bombs = 4;
        setActionMode(ACT_NONE);
        gameOver = false;
        lives--;
        verticalSpeed = 0;
        // When the last ground spot has scrolled off the left, the search runs from one tile
        // inside the left edge to three tiles short of the right, top to bottom, and drops the
        // hero 100 px above the first non-empty tile found. If none is found, the position is left
        // as it was.
        if (respawnX < cameraX) {
            for (int i = (cameraX >> 3) + 1; i < (cameraX + 176 >> 3) - 3; i++)
                for (int j = cameraY >> 3; j < cameraY + 208 >> 3; j++)
                    if (getTile(i, j) > 0) {
                        posX = i << 3;
                        posY = (j << 3) - 100;
                        return;
                    }
            return;
        }
        posX = respawnX;
        // Starts 100 px above the saved ground spot, so the hero falls back onto it.
        posY = respawnY - 100;
    }

    /**
     * Each of the three parts clips to a box from its first four values: left extent, top, right
     * extent and bottom around the hero. The sheet is then drawn at offsets from values 4 to 6.
     * Facing right swaps in the right-side values and mirrors the image.
     */
    private final void drawHero() {
        int pose[] = heroFrames[heroSet][frameIndex];
        // hitTimer counts down here, during painting, and every odd value skips the hero entirely,
        // which makes it flicker while invulnerable.
        if (hitTimer > 0) hitTimer--;
        if ((hitTimer & 1) == 1) return;
        int mirror = facing == -1 ? TRANSFORM_NONE : TRANSFORM_MIRROR;
        for (int i = 0; i < 3; i++) {
            int j = posX - (facing == -1 ? pose[6 + i * 7 + 0] : pose[6 + i * 7 + 2]);
            int k = posY - pose[6 + i * 7 + 1], w = pose[6 + i * 7 + 0] + pose[6 + i * 7 + 2], h = pose[6 + i * 7 + 1] + pose[6 + i * 7 + 3];
            setCameraClip(j, k, w, h);
            drawImageAtCamera(heroSheet, posX - (facing == -1 ? pose[6 + i * 7 + 4] : pose[6 + i * 7 + 6]), posY - pose[6 + i * 7 + 5], mirror);
        }
    }

    private final void updateActors() {
        int keys = keyMask;

        // Input is ignored during the end sequence and while dying, so the handlers only carry on
        // the current motion and animation.
        if (autoPlayFrames > 0) keys = 0;
        if ((stateFlags & 0xf00) == ACT_DYING) keys = 0;
        if (attackTimer > 0) attackTimer--;
        if (shotCooldown > 0) shotCooldown--;
        if (stunTimer != 0 && comboTimer <= 0) stunTimer = 0;
        // Falling below the map costs a life through respawnHero, and stance handling is skipped
        // for this tick.
        if (posY > mapHeight * TILE_SIZE) {
            respawnHero();
        } else {
            collectPickups();
            // The stance handlers use the current frame's size for their collision probes.
            heroHalfWidth = heroFrames[heroSet][frameIndex][0];
            heroHeight = heroFrames[heroSet][frameIndex][1];
            // One handler per stance: updateHeroStanding does the ground movement,
            // updateHeroCrouching only changes actions, and updateHeroAirborne applies gravity.
            // Each may change the stance and hand over to another handler within the same frame.
            switch (stateFlags & 0xf000) {
                case STANCE_STAND:
                    updateHeroStanding(keys);
                    break;
                case STANCE_CROUCH:
                    updateHeroCrouching(keys);
                    break;
                case STANCE_AIR:
                    updateHeroAirborne(keys);
                    break;
            }
            // Read again because the handler may have changed heroSet or frameIndex.
            heroHalfWidth = heroFrames[heroSet][frameIndex][0];
            heroHeight = heroFrames[heroSet][frameIndex][1];
            selectHeroAnim();
            // Attacks take effect only on particular frames: attackEnemies strikes on frame 2, and
            // throwBomb launches on frame 0.
            switch (stateFlags & 0xf00) {
                case ACT_PUNCH:
                    attackEnemies();
                    break;
                case ACT_BOMB:
                    throwBomb();
                    break;
            }
        }
        // The animation and camera advance on every tick, including the tick of a respawn.
        advanceFrame();
        updateCameraFollow();
    }

    /**
     * Does nothing while shotCooldown is positive. Otherwise it fires a hero-owned type 1 shot at
     * 20 px per tick, straight ahead or, when aiming down, straight down. Aiming up fires nothing.
     */
    private final void tryFireProjectile() {
        if (shotCooldown > 0) return;
        shotCooldown = 0;
        int frame[] = heroFrames[heroSet][frameIndex];
        int projectileX = posX + facing * frame[2], projectileY = posY - frame[3];
        switch (stateFlags & 0xf) {
            case AIM_NONE:
                addProjectile(1, projectileX + 5, projectileY - 5, facing * 2000, 0, facing, 1, 0);
                break;
            case AIM_DOWN:
                addProjectile(1, projectileX + 5, projectileY - 5, 0, 2000, 3, 1, 0);
                break;
        }
    }

    /**
     * Each coin's box is 7 px either side of its x and from y - 17 to y. Any overlap with the
     * hero's box collects it. A type other than 0 or 1 is removed with no reward.
     */
    private final void collectPickups() {
        for (int i = coins.size() - 1; i >= 0; i--) {
            int[] coin = (int[]) coins.elementAt(i);
            if (coin[0] + 7 > posX - heroHalfWidth && coin[1] > posY - heroHeight && posX + heroHalfWidth > coin[0] - 7 && posY + 11 > coin[1] - 17) {
                switch (coin[2]) {
                    case 0:
                        addScore(50);
                        break;
                    case 1:
                        lives++;
                        break;
                }
                coins.removeElementAt(i);
            }
        }
    }

    /**
     * Any positive damage costs exactly one health point and grants 10 ticks of invulnerability.
     * At zero health the dying action starts, and the stance handler respawns the hero once its
     * last frame is shown.
     */
    private final void damageHero(int dmg) {
        if (hitTimer > 0) return;
        if (dmg <= 0) return;
        health--;
        hitTimer = 10;
        if (health <= 0) {
            setActionMode(ACT_DYING);
            setHeroAnimSet(ANIM_DYING);
        }
    }

    /**
     * Crouching only changes the action; leaving the crouch happens through handleCrouchingKey. If
     * the ground goes away, the hero becomes airborne and the air handler runs in this same tick.
     */
    private final void updateHeroCrouching(int keys) {
        if (!isGrounded()) {
            setStanceMode(STANCE_AIR);
            updateHeroAirborne(keys);
            return;
        }
        switch (stateFlags & 0xf00) {
            case ACT_NONE:
                if ((keys & KEY_SPECIAL) != 0 && attackTimer <= 0) {
                    setActionMode(ACT_BOMB);
                } else if ((keys & KEY_FIRE) != 0) {
                    if (canPunch()) setActionMode(ACT_PUNCH);
                    else setActionMode(ACT_HOLD);
                }
                break;
            case ACT_HOLD:
                if ((keys & KEY_SPECIAL) != 0 && attackTimer <= 0) {
                    setActionMode(ACT_BOMB);
                } else if ((keys & KEY_FIRE) == 0) {
                    setActionMode(ACT_NONE);
                } else if (canPunch()) setActionMode(ACT_PUNCH);
                break;
            case ACT_PUNCH:
                if (isLastFrame()) {
                    if ((keys & KEY_FIRE) != 0) setActionMode(ACT_HOLD);
                    else setActionMode(ACT_NONE);
                }
                break;
            case ACT_BOMB:
                if (isLastFrame()) setActionMode(ACT_NONE);
                break;
            case ACT_DYING:
                if (isLastFrame()) respawnHero();
                break;
        }
    }

    /**
     * Bars are drawn one column at a time from small images: health * 10 px from x 28, and bombs *
     * 13 px from x 100. Full health of 14 draws 140 columns, and 4 bombs draw 52.
     */
    private final void drawHud() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(uiImages[4], 0, 3, TOP | LEFT);
        graphics.setClip(0, 0, 176, 220);
        drawNumber(score, 160, 2, ALIGN_RIGHT, 1);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(uiImages[7], 78, 0, TOP | LEFT);
        drawNumber(lives, 98, 4, ALIGN_LEFT, 1);
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < health * 10; i++) graphics.drawImage(uiImages[5], i + 28, 22, TOP | LEFT);
        for (int i = 0; i < bombs * 13; i++) graphics.drawImage(uiImages[6], 100 + i, 33, TOP | LEFT);
    }

    /**
     * The negative codes are the navigation and soft keys this mapping expects, and the digit and
     * star and pound keys come from the Canvas constants. Both 2, 4, 6, 8 and the navigation keys
     * give directions. An unmapped key gives 0, which sets no bit but still counts as a press on
     * the logo, splash and exit screens.
     */
    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return KEY_RIGHT_SOFT;
            case -6:
                return KEY_LEFT_SOFT;
            case -5:
            case KEY_NUM5:
                return KEY_FIRE;
            case -4:
                return KEY_RIGHT;
            case -3:
                return KEY_LEFT;
            case -2:
                return KEY_DOWN;
            case -1:
                return KEY_UP;
            case KEY_POUND:
                return KEY_JUMP;
            case KEY_STAR:
                return KEY_JUMP;
            case KEY_NUM0:
                return KEY_SPECIAL;
            case KEY_NUM2:
                return KEY_UP;
            case KEY_NUM4:
                return KEY_LEFT;
            case KEY_NUM6:
                return KEY_RIGHT;
            case KEY_NUM8:
                return KEY_DOWN;
            default:
                return 0;
        }
    }

    /**
     * Marks the key as held before dispatching, so a handler that polls keyMask already sees it.
     */
    protected void keyPressed(int id) {
        setKeyHeld(mapKeyCode(id), true);
        onKeyAction(mapKeyCode(id));
    }

    protected void keyReleased(int id) {
        setKeyHeld(mapKeyCode(id), false);
    }

    /**
     * A repeat only keeps the key marked as held; it is not dispatched again as a press.
     */
    protected void keyRepeated(int id) {
        setKeyHeld(mapKeyCode(id), true);
    }

    /**
     * Each paint bumps menuStep until it reaches 4, so the menu appears on the fifth paint. The
     * selected item is drawn again in red over its white text, and the cursor image sits at its
     * left.
     */
    private final void drawTitleMenu() {
        String[] items = {"开始游戏", "游戏设置", "游戏帮助", "游戏排行", "游戏关于", "退出游戏"};
        graphics.setClip(0, 0, 176, 220);
        switch (menuStep) {
            case 0:
            case 1:
            case 2:
            case 3:
                graphics.drawImage(uiImages[1], 0, 0, TOP | LEFT);
                break;
            case 4: {
                graphics.drawImage(uiImages[1], 0, 0, TOP | LEFT);
                for (int i = 0; i < items.length; i++) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(30, 28 + i * 30, 110, 22);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(items[i], 88, 30 + i * 30, HCENTER | TOP);
                    graphics.setColor(0xFF0000);
                    graphics.drawString(items[titleCursor], 88, 30 + titleCursor * 30, HCENTER | TOP);
                }
                graphics.drawImage(uiImages[7], 40, 38 + titleCursor * 30, LEFT | VCENTER);
            }
            break;
        }
        if (menuStep < 4) menuStep++;
    }

    /**
     * Index order matches the labels in drawTitleMenu. Choosing start goes through changeScreen,
     * which starts a new adventure game, and then starts the music.
     */
    private final void activateMenuItem(int index) {
        switch (index) {
            case 0:
                changeScreen(SCR_GAME);
                startMusic();
                break;
            case 1:
                changeScreen(SCR_SETTING);
                break;
            case 2:
                changeScreen(SCR_HELP);
                break;
            case 3:
                changeScreen(SCR_RANK);
                break;
            case 4:
                changeScreen(SCR_CONTACT);
                break;
            case 5:
                requestExit();
                break;
        }
    }

    private final void resetTitleCursor() {
        titleCursor = 0;
    }

    /**
     * Keys are ignored until the menu has been drawn (menuStep 4). Up and down stop at the first
     * and last items instead of wrapping.
     */
    private final void handleTitleKey(int key) {
        if (menuStep != 4) return;
        switch (key) {
            case KEY_LEFT_SOFT:
            case KEY_FIRE:
                activateMenuItem(titleCursor);
                break;
            case KEY_UP:
                if (titleCursor > 0) titleCursor--;
                requestRedraw();
                break;
            case KEY_DOWN:
                if (titleCursor < titleItemCount - 1) titleCursor++;
                requestRedraw();
                break;
        }
    }

    private final void redrawTitle() {
        requestRedraw();
    }

    private final void noop() {
    }

    // when the final stage of a mode is cleared, lets the hero land, plays a short outro and returns to the menu
    private final boolean playEndSequence() {
        // Adventure ends on stage 9 and arcade on stage 11, and only once the enemy list is empty.
        // Enemies leave the list when their death animation finishes.
        switch (gameMode) {
            case MODE_ADVENTURE:
                if (currentStage != 9 || enemies.size() != 0) return false;
                break;
            case MODE_ARCADE:
                if (currentStage != 11 || enemies.size() != 0) return false;
                if (enemies.size() != 0) return false;
                break;
            default:
                return false;
        }
        // A nonzero autoPlayFrames blanks the hero's input and freezes enemies. These loops block
        // the tick, with each pass drawn at once through requestRedraw rather than paced by
        // runGameLoop's frame delay: first until the hero lands (or has fallen with no life left),
        // then up to frame 30, then a fade.
        autoPlayFrames = 1;
        enemies.removeAllElements();
        shots.removeAllElements();
        // Runs the world, without turrets, until the hero has landed; the loop also ends when game
        // over is flagged.
        while (!isGrounded() && !gameOver) {
            settleBlocks();
            updateEnemies();
            updateActors();
            updateCoins();
            moveProjectiles();
            updatePopups();
            updateAnimations();
            requestRedraw();
        }
        // Plays up to 29 more animation frames with the world still settling and frozen enemies,
        // then fades to black.
        while (autoPlayFrames < 30) {
            autoPlayFrames++;
            advanceFrame();
            settleBlocks();
            updateCoins();
            updatePopups();
            updateAnimations();
            requestRedraw();
        }
        fadeScreen(0x000, 1);
        autoPlayFrames = 0;
        stopMusic();
        // The music stops, the score is saved and returnToMenu set, and updateGame acts on it at
        // the end of this tick. Returning true also skips the stateTimer countdown.
        switch (gameMode) {
            case MODE_ADVENTURE:
                saveHighScore(score);
                returnToMenu = true;
                return true;
            case MODE_ARCADE:
                saveHighScore(score);
                returnToMenu = true;
                return true;
        }
        return true;
    }

    /**
     * Puts the hero back in a standing, idle, unarmed state at the origin, ready for startMode to
     * load a stage and place it. Score, lives and bombs are left alone.
     */
    private final void resetStageVars() {
        stateTimer = 10;
        autoPlayFrames = 0;
        resetIntro();
        health = 14;
        gameOver = false;
        stateFlags = 0;
        heroSet = ANIM_STAND;
        frameIndex = 0;
        stunTimer = 0;
        comboTimer = 0;
        shotCooldown = 0;
        attackTimer = 0;
        posX = 0;
        posY = 0;
        verticalSpeed = 0;
        facing = 1;
        hitTimer = 0;
        stateFlags = 0;
        heroSet = ANIM_STAND;
        frameIndex = 0;
        heroHalfWidth = 0;
        heroHeight = 0;
    }

    /**
     * Rejects anything but the two modes. After loading the start stage, it places the hero at
     * (10, 100) and sets the camera around it.
     */
    private final boolean startMode(int mode) {
        if (mode != MODE_ADVENTURE && mode != MODE_ARCADE) return false;
        gameMode = mode;
        resetStageVars();
        switch (mode) {
            case MODE_ADVENTURE:
                loadStage(1);
                setHeroPosition(10, 100);
                break;
            case MODE_ARCADE:
                loadStage(6);
                setHeroPosition(10, 100);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Fills 0 type, 1 and 2 position, 3 and 4 anchor, 5 and 6 the extents beyond the anchor, 7 and
     * 8 image size, 9 frame width, 10 frame count, 11 current frame, 12 and 13 velocity times 100,
     * 14 and 15 acceleration, 16 facing, and 17 mode (0 play once, 1 loop, 2 until off screen).
     */
    private final void addAnimation(int type, int x, int y, int vx, int vy, int ax, int ay, int facing, int mode) {
        int animation[] = new int[18];
        animation[0] = type;
        animation[1] = x;
        animation[2] = y;
        animation[3] = animationTypes[type][1];
        animation[4] = animationTypes[type][2];
        animation[5] = animationTypes[type][3] - animationTypes[type][1];
        animation[6] = animationTypes[type][4] - animationTypes[type][2];
        animation[7] = animationImages[type].getWidth();
        animation[8] = animationImages[type].getHeight();
        animation[10] = animationTypes[type][0];
        animation[9] = animationTypes[type][3];
        animation[11] = 0;
        animation[12] = vx;
        animation[13] = vy;
        animation[14] = ax;
        animation[15] = ay;
        animation[16] = facing;
        animation[17] = mode;
        animations.addElement(animation);
    }

    /**
     * The frame is chosen by shifting the strip: facing -1 draws unmirrored from left - frame *
     * width, and any other facing mirrors the image and shifts from the right edge. The clip is
     * one frame wide.
     */
    private final void drawAnimations() {
        for (int i = animations.size() - 1; i >= 0; i--) {
            int p[] = (int[]) animations.elementAt(i);
            int left = p[1] - ((p[16] == -1) ? p[3] : p[5]), top = p[2] - p[4], right = p[1] + ((p[16] == -1) ? p[5] : p[3]), bottom = p[2] + p[6], dx = (p[16] == -1) ? left - p[11] * p[9] : right + p[11] * p[9] - p[7];
            if (isVisible(left, top, right, bottom)) {
                setCameraClip(left, top, p[9], p[8]);
                graphics.drawImage(animationImages[p[0]], dx - cameraX, top - cameraY, p[16] == -1 ? TRANSFORM_NONE : TRANSFORM_MIRROR);
            }
        }
    }

    /**
     * Reads a count, then per animation a type and a signed x and y in tiles. Mode 1 makes these
     * stage animations loop for as long as the stage lasts.
     */
    private final void readAnimations(InputStream in) throws IOException {
        for (int i = in.read() - 1; i >= 0; i--)
            addAnimation(in.read(), readByte(in) * TILE_SIZE, readByte(in) * TILE_SIZE, 0, 0, 0, 0, -1, 1);
    }

    /**
     * Reads a count, then per type an image index, a frame count and an anchor x and y. If reading
     * fails, the error is ignored and the later types stay empty.
     */
    private final void loadAnimationTypes() {
        InputStream in = openResource("/movi.bin");
        try {
            int total = in.read();
            animationTypes = new int[total][5];
            animationImages = new Image[total];
            for (int i = 0; i < total; i++) {
                animationImages[i] = tileImages[in.read()];
                animationTypes[i][0] = in.read();
                animationTypes[i][1] = in.read();
                animationTypes[i][2] = in.read();
                animationTypes[i][3] = animationImages[i].getWidth() / animationTypes[i][0];
                animationTypes[i][4] = animationImages[i].getHeight();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Mode 0 is removed after its last frame and mode 2 once it leaves the view. The position
     * moves by velocity / 100 and only then does the velocity gain its acceleration, so debris
     * with vy -300 and ay 100 moves -3, -2, -1, 0, +1 px.
     */
    private final void updateAnimations() {
        for (int i = animations.size() - 1; i >= 0; i--) {
            int p[] = (int[]) animations.elementAt(i);
            int left = p[1] - ((p[16] == -1) ? p[3] : p[5]), top = p[2] - p[4], right = p[1] + ((p[16] == -1) ? p[5] : p[3]), bottom = p[2] + p[6];
            switch (p[17]) {
                case 0:
                    if (p[11] == p[10] - 1) animations.removeElementAt(i);
                    break;
                case 2:
                    if (!isVisible(left, top, right, bottom)) animations.removeElementAt(i);
                    break;
            }
            p[1] += p[12] / 100;
            p[2] += p[13] / 100;
            p[12] += p[14];
            p[13] += p[15];
            p[11] = p[11] < p[10] - 1 ? p[11] + 1 : 0;
        }
    }

    /**
     * New enemies start on frame 0, facing direction 1, idle, alive, with the type's full hit
     * points and no cooldown.
     */
    private final void addEnemy(int type, int x, int y) {
        int enemy[] = new int[15];
        enemy[0] = type;
        enemy[1] = enemyTypes[type][0];
        enemy[2] = x;
        enemy[3] = y;
        enemy[4] = 0;
        enemy[5] = 1;
        enemy[6] = 0;
        enemy[7] = 0;
        enemy[8] = enemyTypes[enemy[0]][1];
        enemy[9] = 0;
        enemy[12] = 0;
        enemy[13] = 0;
        enemy[14] = 0;
        enemies.addElement(enemy);
    }

    /**
     * Each of the four parts clips to its own box and draws the type's image at its own offset. A
     * nonzero value in the part's first slot reverses the flip chosen from the enemy's direction.
     */
    private final void drawEnemies() {
        for (int i = enemies.size() - 1; i >= 0; i--) {
            int[] enemy = (int[]) enemies.elementAt(i);
            int imageIndex = enemy[1];
            int enemyX = enemy[2], enemyY = enemy[3];
            int direction = enemy[5];
            int[] frame = currentEnemyFrame(enemy);
            for (int k = 0; k < 4; k++) {
                int j = enemyX - ((direction == -1) ? frame[6 + 8 * k + 1] : frame[6 + 8 * k + 3]);
                int j2 = enemyY - frame[6 + 8 * k + 2];
                int w = frame[6 + 8 * k + 1] + frame[6 + 8 * k + 3], h = frame[6 + 8 * k + 2] + frame[6 + 8 * k + 4];
                int dx = enemyX - ((enemy[5] == -1) ? frame[6 + 8 * k + 6] : frame[6 + 8 * k + 7]);
                int dy = enemyY - frame[6 + 8 * k + 5];
                int side = frame[6 + 8 * k + 0] == 0 ? 1 : -1;
                int flip = enemy[5] * side == -1 ? TRANSFORM_NONE : TRANSFORM_MIRROR;
                if (isVisible(j, j2, j + w, j2 + h)) {
                    setCameraClip(j, j2, w, h);
                    drawImageAtCamera(tileImages[imageIndex], dx, dy, flip);
                }
            }
        }
    }

    /**
     * Waits for the cooldown. With info[10] at 0 it strikes only on the frame given by info[7]. A
     * negative shot type strikes a box ahead of the enemy; otherwise it fires a shot at info[11]
     * px per tick. Either way the cooldown restarts at info[6].
     */
    private final void enemyAttack(int[] enemy) {
        if (enemy[9] > 0) return;
        int info[] = enemyInfo(enemy);
        int frame[] = currentEnemyFrame(enemy);
        if (info[10] == 0 && enemy[4] != info[7]) return;
        if (info[13] < 0) {
            int attackX = enemy[2] + enemy[5] * frame[2], attackY = enemy[3] + frame[3], halfX = frame[4], halfY = frame[5];
            if (overlapsHero(attackX - halfX, attackY - halfY, attackX + halfX, attackY + halfY))
                damageHero(enemyTypes[enemy[0]][2]);
        } else
            addProjectile(info[13], enemy[2] + enemy[5] * frame[2], enemy[3] - frame[3], enemy[5] * info[11] * 100, info[12] * 100, enemy[5], 0, 0);
        enemy[9] = info[6];
    }

    private final int[] enemyInfo(int[] enemy) {
        return enemyTypes[enemy[0]];
    }

    private final int[] currentEnemyFrame(int[] enemy) {
        return ogreFrames[enemy[0]][enemy[6]][enemy[4]];
    }

    /**
     * Removes damage / 5 hit points, so a punch of 10 costs 2. A kill adds the score, plays the
     * death animation and throws debris: one piece toward the hero's facing, or four spread pieces
     * when info[10] is 1. Kind 3 enemies never switch to the hurt state.
     */
    private final void damageEnemy(int[] enemy, int damage) {
        enemy[8] -= damage / 5;
        int info[] = enemyInfo(enemy);
        if (enemy[8] <= 0) {
            int enemyX = enemy[2], enemyY = enemy[3];
            addScore(info[3]);
            if (info[14] >= 0) addAnimation(info[14], enemyX, enemyY, 0, 0, 0, 0, -1, 0);
            if (info[15] >= 0) {
                if (info[10] == 0) {
                    addAnimation(info[15], enemyX, enemyY, facing * 400, -300, 0, 100, -1, 2);
                } else {
                    addAnimation(info[15], enemyX, enemyY, 400, -700, 0, 100, -1, 2);
                    addAnimation(info[15], enemyX, enemyY, -200, -800, 0, 100, -1, 2);
                    addAnimation(info[15], enemyX, enemyY, -500, -600, 0, 100, -1, 2);
                    addAnimation(info[15], enemyX, enemyY, 700, -400, 0, 100, -1, 2);
                }
            }
            // Marks the enemy dead, so punches and shots pass through it while its death animation
            // plays.
            enemy[7] = 1;
            setEnemyState(enemy, ENEMY_DIE);
        } else if (info[4] != 3) setEnemyState(enemy, ENEMY_HURT);
    }

    /**
     * Reads a count, then per enemy a type byte and an x and y as 16-bit pixel values, not tiles.
     */
    private final void readEnemies(InputStream in) throws IOException {
        for (int i = in.read() - 1; i >= 0; i--)
            addEnemy(in.read(), readShort(in), readShort(in));
    }

    /**
     * Reads a count, then per type 16 signed values and six state sets. Each set gives a frame
     * count, and each frame gives 6 signed header bytes and four parts of 6 signed bytes plus two
     * 16-bit draw offsets.
     */
    private void loadEnemyTypes() {
        InputStream in = openResource("/ogre.bin");
        try {
            int total = in.read();
            enemyTypes = new int[total][16];
            ogreFrames = new int[total][6][][];
            for (int i = 0; i < total; i++) {
                for (int j = 0; j < 16; j++) enemyTypes[i][j] = readByte(in);
                for (int j = 0; j < 6; j++) {
                    int states = in.read();
                    ogreFrames[i][j] = new int[states][38];
                    for (int k = 0; k < states; k++) {
                        for (int c = 0; c < 6; c++) ogreFrames[i][j][k][c] = (byte) in.read();
                        for (int c = 0; c < 4; c++) {
                            for (int b = 0; b < 6; b++) ogreFrames[i][j][k][6 + c * 8 + b] = readByte(in);
                            ogreFrames[i][j][k][6 + c * 8 + 6] = readShort(in);
                            ogreFrames[i][j][k][6 + c * 8 + 7] = readShort(in);
                        }
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Returns true only on the tick the animation wraps back to frame 0, which marks the end of a
     * one-shot state.
     */
    private final boolean stepAnimation(int[] enemy) {
        if (enemy[4] < ogreFrames[enemy[0]][enemy[6]].length - 1) {
            enemy[4]++;
            return false;
        } else {
            enemy[4] = 0;
            return true;
        }
    }

    /**
     * Always loops and always returns true. Callers use it for states that never end on their own.
     */
    private final boolean loopAnimation(int[] enemy) {
        if (enemy[4] < ogreFrames[enemy[0]][enemy[6]].length - 1) enemy[4]++;
        else enemy[4] = 0;
        return true;
    }

    /**
     * Does nothing during the end sequence. Every enemy's cooldown counts down each tick, before
     * its kind's behaviour runs. Kinds 0 and 1 fall 4 px per tick when nothing is under them and
     * do nothing else while off screen.
     */
    private final void updateEnemies() {
        if (autoPlayFrames > 0) return;
        for (int i = enemies.size() - 1; i >= 0; i--) {
            int[] enemy = (int[]) enemies.elementAt(i);
            int[] info = enemyInfo(enemy);
            int[] frame = currentEnemyFrame(enemy);
            int enemyX = enemy[2], enemyY = enemy[3], direction = enemy[5];
            int left = enemy[2] - frame[0], top = enemy[3] - frame[1], right = enemy[2] + frame[0], bottom = enemy[3] + 11;
            int kind = info[4];
            int distX = Math.abs(posX - enemyX);
            int distY = Math.abs(posY - enemyY);
            if (enemy[9] > 0) enemy[9]--;
            switch (kind) {
                // Kind 0 idles until the hero is within 71 px across and 46 px up or down. It then
                // plays its alert animation once and walks, with its direction set to -1 whenever
                // the hero is to its right.
                case 0:
                    if (!enemyStandsOnGround(enemy)) enemy[3] += 4;
                    if (!isVisible(left, top, right, bottom)) break;
                    switch (enemy[6]) {
                        case ENEMY_IDLE:
                            enemy[12] = 0;
                            if (distX < 71 && distY < 46) setEnemyState(enemy, ENEMY_ALERT);
                            else {
                                enemy[5] = posX < enemyX ? 1 : -1;
                                loopAnimation(enemy);
                            }
                            break;
                        case ENEMY_WALK:
                            if (!isVisible(left, top, right, bottom)) {
                                enemies.removeElementAt(i);
                                break;
                            }
                            enemy[5] = posX > enemyX ? -1 : 1;
                            stepEnemy(enemy);
                            loopAnimation(enemy);
                            break;
                        case ENEMY_HURT:
                            if (stepAnimation(enemy))
                                setEnemyState(enemy, ENEMY_IDLE);
                            break;
                        case ENEMY_ALERT:
                            enemy[5] = posX > enemyX ? 1 : -1;
                            if (stepAnimation(enemy)) {
                                setEnemyState(enemy, ENEMY_WALK);
                                enemy[12] = 1;
                            }
                            break;
                        case ENEMY_DIE:
                            if (stepAnimation(enemy))
                                enemies.removeElementAt(i);
                            break;
                    }
                    break;
                // Kind 1 walks toward the hero and attacks when the hero overlaps its reach box of
                // info[8] by info[9] and the cooldown is over. It only steps while at least
                // info[5] px away horizontally.
                case 1:
                    if (!enemyStandsOnGround(enemy)) enemy[3] += 4;
                    if (!isVisible(left, top, right, bottom)) break;
                    switch (enemy[6]) {
                        case ENEMY_IDLE:
                            setEnemyState(enemy, ENEMY_WALK);
                            enemy[5] = posX > enemyX ? 1 : -1;
                            break;
                        case ENEMY_WALK:
                            if (overlapsHero(enemyX - info[8], enemyY - info[9], enemyX + info[8], enemyY + info[9]) && enemy[9] <= 0) {
                                enemy[5] = posX > enemyX ? 1 : -1;
                                setEnemyState(enemy, ENEMY_ATTACK);
                            } else {
                                if (distX >= info[5]) {
                                    enemy[5] = posX + 35 > enemyX ? 1 : -1;
                                    stepEnemy(enemy);
                                }
                                loopAnimation(enemy);
                            }
                            break;
                        case ENEMY_ATTACK:
                            enemyAttack(enemy);
                            if (stepAnimation(enemy)) {
                                setEnemyState(enemy, ENEMY_WALK);
                                enemy[9] = info[6];
                            }
                            break;
                        case ENEMY_HURT:
                            enemyAttack(enemy);
                            if (stepAnimation(enemy))
                                setEnemyState(enemy, ENEMY_WALK);
                            break;
                        case ENEMY_DIE:
                            if (stepAnimation(enemy))
                                enemies.removeElementAt(i);
                            break;
                    }
                    break;
                // Kind 2 neither falls nor checks tiles. It slides info[5] px straight toward the
                // hero, attacks when within 35 px, and strikes only on the frame given by info[7].
                case 2:
                    switch (enemy[6]) {
                        case ENEMY_IDLE:
                            if (isVisible(left, top, right, bottom)) {
                                enemy[5] = posX > enemyX ? 1 : -1;
                                setEnemyState(enemy, ENEMY_WALK);
                            }
                            break;
                        case ENEMY_WALK:
                            if (distX < 35 && enemy[9] <= 0) setEnemyState(enemy, ENEMY_ATTACK);
                            else {
                                if (distX >= info[5]) {
                                    enemy[5] = posX > enemyX ? 1 : -1;
                                    enemy[2] += enemy[5] * info[5];
                                }
                                loopAnimation(enemy);
                            }
                            break;
                        case ENEMY_ATTACK:
                            if (enemy[4] == info[7])
                                enemyAttack(enemy);
                            if (stepAnimation(enemy)) {
                                setEnemyState(enemy, ENEMY_IDLE);
                                enemy[9] = info[6];
                            }
                            break;
                        case ENEMY_HURT:
                            enemyAttack(enemy);
                            if (distX >= info[5]) {
                                enemy[5] = posX > enemyX ? 1 : -1;
                                enemy[2] += enemy[5] * info[5];
                            }
                            if (stepAnimation(enemy)) setEnemyState(enemy, ENEMY_WALK);
                            break;
                        case ENEMY_DIE:
                            if (stepAnimation(enemy)) enemies.removeElementAt(i);
                            break;
                    }
                    break;
                case 3:
                    switch (enemy[6]) {
                        case ENEMY_IDLE:
                            if (isVisible(left, top, right, bottom)) {
                                enemy[5] = posX > enemyX ? 1 : -1;
                                setEnemyState(enemy, ENEMY_WALK);
                                enemy[9] = 50;
                                enemy[11] = 0;
                            }
                            break;
                        case ENEMY_WALK:
                        case ENEMY_ATTACK:
                        case ENEMY_HURT:
                            // patrols within 50 pixels of its start, attacking in bursts and firing two shots periodically
                            if (enemy[11] < -50) enemy[5] = 1;
                            else if (enemy[11] > 50) enemy[5] = -1;
                            enemy[2] += enemy[5] * info[5];
                            enemy[11] += enemy[5] * info[5];
                            // A burst gives 40 ticks of contact damage on both sides and restarts
                            // every 50 ticks of cooldown.
                            if (enemy[9] <= 0) {
                                enemy[10] = 40;
                                enemy[9] = 50;
                            }
                            if (enemy[10] > 0) {
                                int hitY = enemy[3] + frame[3], halfX = frame[4], halfY = frame[5];
                                int hitLeft = enemy[2] + frame[2];
                                if (overlapsHero(hitLeft - halfX, hitY - halfY, hitLeft + halfX, hitY + halfY))
                                    damageHero(enemyTypes[enemy[0]][2]);
                                hitLeft = enemy[2] - frame[2];
                                if (overlapsHero(hitLeft - halfX, hitY - halfY, hitLeft + halfX, hitY + halfY))
                                    damageHero(enemyTypes[enemy[0]][2]);
                                enemy[6] = ENEMY_ATTACK;
                                enemy[10]--;
                            } else enemy[6] = ENEMY_WALK;
                            // The shot timer reloads at 14 and fires when it reaches 0, so a pair
                            // goes out every 15 ticks. The shots start 62 px to either side and 49
                            // px up, and each moves 7 px per tick down and inward.
                            if (enemy[13] <= 0) {
                                int shotY = enemyY - 49;
                                addProjectile(info[13], enemyX + 62, shotY, -700, 700, direction, 0, 0);
                                addProjectile(info[13], enemyX - 62, shotY, 700, 700, direction, 0, 0);
                                enemy[13] = 14;
                            } else enemy[13]--;
                            loopAnimation(enemy);
                            break;
                        case ENEMY_DIE:
                            if (stepAnimation(enemy)) enemies.removeElementAt(i);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The frame resets only on a real change of state, so re-setting the current state does not
     * restart its animation.
     */
    private final void setEnemyState(int[] enemy, int state) {
        if (enemy[6] != state) {
            enemy[6] = state;
            enemy[4] = 0;
        }
    }

    /**
     * Probes the column at the enemy's front edge. A wall tile at body height or 4 px above the
     * feet blocks it, and so does an empty or off-map tile just below the feet, which stops
     * walkers at ledges. So does a block overlapping the head, feet or body in that column.
     */
    private final boolean enemyBlocked(int[] enemy) {
        int frame[] = currentEnemyFrame(enemy);
        int probeX = enemy[2] + enemy[5] * frame[0];
        int feetY = enemy[3] + 11;
        int headY = enemy[3] - frame[1];
        int bodyY = enemy[3];

        boolean blocked = false;
        blocked |= (getTile(probeX >> 3, feetY - 11 >> 3) == 1);
        blocked |= (getTile(probeX >> 3, feetY - 4 >> 3) == 1);
        blocked |= (getTile(probeX >> 3, feetY + 3 >> 3) == 0);
        blocked |= (getTile(probeX >> 3, feetY + 3 >> 3) == -1);
        if (blocked) return true;

        for (int i = blocks.size() - 1; i >= 0; i--) {
            int platform[] = (int[]) blocks.elementAt(i);
            int left = platform[1];
            int right = left + platform[3];
            int top = platform[2];
            int bottom = top + platform[4];
            if (probeX > left && probeX < right) {
                blocked |= (headY > top && headY < bottom);
                blocked |= (feetY > top && feetY < bottom);
                blocked |= (bodyY > top && bodyY < bottom);
                if (blocked) return blocked;
            }
        }
        return blocked;
    }

    /**
     * Probes the centre and 3 px inside either side at the feet row, and on tile 1 or 2 places the
     * feet on top of that row. For example, feetY 125 gives row 15 and y 120 - 11 = 109. On a
     * block it rests with y at the block's top minus 10.
     */
    private final boolean enemyStandsOnGround(int[] enemy) {
        int[] frame = currentEnemyFrame(enemy);
        int feetY = enemy[3] + 11;
        int centerX = enemy[2];
        int leftX = centerX - frame[0] + 3;
        int rightX = centerX + frame[0] - 3;
        boolean grounded = false;
        grounded |= getTile(centerX >> 3, feetY >> 3) == 1 || getTile(centerX >> 3, feetY >> 3) == 2;
        grounded |= getTile(leftX >> 3, feetY >> 3) == 1 || getTile(leftX >> 3, feetY >> 3) == 2;
        grounded |= getTile(rightX >> 3, feetY >> 3) == 1 || getTile(rightX >> 3, feetY >> 3) == 2;
        if (grounded) {
            enemy[3] = (feetY >> 3 << 3) - 11;
            return true;
        }

        for (int i = blocks.size() - 1; i >= 0; i--) {
            int platform[] = (int[]) blocks.elementAt(i);
            int left = platform[1];
            int right = left + platform[3];
            int top = platform[2];
            int bottom = top + platform[4];
            if (feetY > top && feetY < bottom) {
                grounded |= leftX > left && leftX < right;
                grounded |= rightX > left && rightX < right;
                grounded |= centerX > left && centerX < right;
                if (grounded) {
                    enemy[3] = top - 10;
                    return grounded;
                }
            }
        }
        return grounded;
    }

    private final void stepEnemy(int[] enemy) {
        int[] frame = currentEnemyFrame(enemy);
        // The tile column is at the front edge and the row is the one the feet are in.
        int tileX = (enemy[2] + enemy[5] * frame[0]) >> 3;
        int tileY = (enemy[3] + 11) >> 3;

        // The same single-tile step up or down as stepHero, followed by the move of info[5]
        // px unless blocked.
        if ((getTile(tileX, tileY - 1) == 1 || getTile(tileX, tileY - 1) == 2) && getTile(tileX, tileY - 2) == 0)
            enemy[3] -= 8;
        else if ((getTile(tileX, tileY + 1) == 1 || getTile(tileX, tileY + 1) == 2) && getTile(tileX, tileY) == 0)
            enemy[3] += 8;

        if (!enemyBlocked(enemy))
            enemy[2] += enemy[5] * enemyTypes[enemy[0]][5];
    }

    /**
     * Does nothing while a screen change is in progress.
     */
    protected void paint(Graphics g) {
        if (busy) return;
        graphics = g;
        graphics.setClip(0, 0, 176, 220);
        graphics.setFont(font);
        renderScreen();
        // During fadeScreen the faded colour is laid over whatever the screen drew.
        if (fading) fillTranslucentRect(0, 0, 175, 219, rowBuffer[0]);
    }

    /**
     * Reads a count, then per pickup an unsigned type, a signed x and y in tiles, and two unsigned
     * values. The state slots start cleared, with slot 6 at -1.
     */
    private final void readPickups(InputStream in) throws IOException {
        for (int i = in.read() - 1; i >= 0; i--) {
            int pickup[] = new int[10];
            pickup[0] = in.read();
            pickup[1] = readByte(in) * TILE_SIZE;
            pickup[2] = readByte(in) * TILE_SIZE;
            pickup[3] = in.read();
            pickup[4] = in.read();
            pickup[5] = 0;
            pickup[6] = -1;
            pickup[7] = 0;
            pickup[8] = 0;
            pickup[9] = 0;
            pickups.addElement(pickup);
        }
    }

    /**
     * Only the first trigger counts; later hits leave the pickup unchanged.
     */
    private final void triggerPickup(int[] pickup) {
        if (pickup[5] == 0) {
            pickup[5] = 1;
            pickup[7] = 1;
        }
    }

    /**
     * Clears every record list, then reads one stage from /plat.bin. A read error is printed and
     * leaves the stage partly loaded.
     */
    private final void loadStage(int id) {
        if (currentStage != id) stageLoads++;
        currentStage = id;
        resetIntro();
        InputStream in = openResource("/plat.bin");
        try {
            resetIntro();
            tileMap = null;
            sprites = null;
            popups.removeAllElements();
            blocks.removeAllElements();
            animations.removeAllElements();
            coins.removeAllElements();
            enemies.removeAllElements();
            shots.removeAllElements();
            pickups.removeAllElements();
            turrets.removeAllElements();
            // offset table: two bytes per stage, then the stage's offset
            skipFully(in, id * 2);
            int offset = in.read();
            offset += in.read() << 8;
            skipFully(in, offset);
            boolean needed[] = new boolean[tileImages.length];
            // Reads a list of tile image indices into needed. Each index must be smaller than
            // tileImages.length.
            for (int i = in.read() - 1; i >= 0; i--) needed[in.read()] = true;
            mapWidth = in.read();
            mapHeight = in.read();
            // Three single bytes in the header go unread: the two after the map size and
            // nextStage, and the one between them.
            in.read();
            nextStage = in.read();
            in.read();
            in.read();
            // The sections must be read in this exact order, since each one begins where the
            // previous one ended.
            readLevelHeader(in);
            readTileMap(in);
            readSprites(in);
            readAnimations(in);
            readBlocks(in);
            readPickups(in);
            readTurrets(in);
            readEnemies(in);
            cameraX = 0;
            in.close();
            resetPhase();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.gc();
        }
    }

    /**
     * Triggers once the hero's left edge is more than 8 px short of the map's right edge. The next
     * stage loads and the hero starts at x 9, keeping its y.
     */
    private final boolean checkStageEnd() {
        if (posX - heroHalfWidth > mapWidth * TILE_SIZE - 8 && nextStage > 0) {
            loadStage(nextStage);
            posX = 9;
            return true;
        }
        return false;
    }

    /**
     * The MIDI player loops forever (loop count -1). Any failure, including a missing resource, is
     * printed and the game continues silently.
     */
    public void startMusic() {
        if (soundEnabled) {
            try {
                if (bgmPlayer == null)
                    bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/1.mid"), "audio/midi");
                bgmPlayer.setLoopCount(-1);
                bgmPlayer.start();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Spins without sleeping, re-reading the clock until frameDelay ms have passed since the last
     * tick began, so a slow tick simply delays the next one. index counts ticks within the current
     * second. The loop blocks its thread until stopGameLoop or requestExit, and returns whether an
     * exit was requested.
     */
    public final boolean runGameLoop() {
        int index = 0;
        long now;
        long nextFrameAt = 0;
        long nextSecondAt = 0;
        running = true;
        while (running && !exitRequested) {
            if (exitRequested) return true;
            now = System.currentTimeMillis();
            if (now < nextFrameAt + frameDelay) continue;
            nextFrameAt = now;
            frameCount = frameCount < 9999 ? frameCount + 1 : 0;
            updateCurrentScreen();
            if (nextSecondAt < now / 1000) {
                nextSecondAt = now / 1000;
                index = 1;
                continue;
            }
            index++;
        }
        return exitRequested;
    }

    /**
     * Chooses the drawing by screenId. The boot screens centre their image on white.
     */
    protected void renderScreen() {
        if (busy) return;
        switch (screenId) {
            case SCR_LOGO:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(logoImage, 176 / 2, 220 / 2, VCENTER | HCENTER);
                break;
            case SCR_SPLASH:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(splashImage, 176 / 2, 220 / 2, VCENTER | HCENTER);
                break;
            case SCR_TITLE:
                drawTitleMenu();
                break;
            case SCR_GAME:
                drawGameFrame();
                break;
            case SCR_HELP:
                drawHelpPage();
                break;
            case SCR_CONTACT:
                drawContactPage();
                break;
            case SCR_EXIT_CURTAIN:
                drawCurtain();
                break;
            case SCR_RANK:
                drawRankings();
                break;
            case SCR_SETTING:
                drawSettings();
                break;
            case SCR_LOADING:
                drawLoadingBar();
                break;
        }
    }

    /**
     * Any key skips the logo or the splash and frees its image early. The loading screen ignores
     * keys.
     */
    protected final void onKeyAction(int keyCode) {
        if (busy) return;
        switch (screenId) {
            case SCR_LOGO:
                screenId = SCR_SPLASH;
                repaint();
                logoImage = null;
                System.gc();
                splashTimer = 0;
                break;
            case SCR_SPLASH:
                changeScreen(SCR_LOADING);
                splashImage = null;
                System.gc();
                splashTimer = 0;
                break;
            case SCR_TITLE:
                handleTitleKey(keyCode);
                break;
            case SCR_GAME:
                handleGameKey(keyCode);
                break;
            case SCR_HELP:
                handleHelpKey(keyCode);
                break;
            case SCR_CONTACT:
                handleContactKey(keyCode);
                break;
            case SCR_EXIT_CURTAIN:
                handleCurtainKey(keyCode);
                break;
            case SCR_RANK:
                handleRankKey(keyCode);
                break;
            case SCR_SETTING:
                handleSettingsKey(keyCode);
                break;
        }
    }

    /**
     * Marks the canvas busy so that neither paint nor key handling sees the switch half done.
     * Leaving the game clears the level, and entering a screen runs its setup, which for the game
     * means starting a new game.
     */
    protected final void changeScreen(int id) {
        busy = true;
        switch (screenId) {
            case SCR_GAME:
                clearLevelData();
                break;
        }
        screenId = id;
        switch (id) {
            case SCR_TITLE:
                resetTitleCursor();
                break;
            case SCR_GAME:
                startNewGame();
                break;
            case SCR_HELP:
                resetHelpScroll();
                break;
            case SCR_CONTACT:
                resetHelpPage();
                break;
            case SCR_RANK:
                copyHighScores();
                break;
            case SCR_SETTING:
                noopScreen();
                break;
        }
        busy = false;
    }

    /**
     * Each boot screen lasts until splashTimer passes 20, about 22 ticks or 2.2 seconds at
     * frameDelay 100. The loading screen runs loadAssets again on each tick until that call
     * reaches the title.
     */
    public final void updateCurrentScreen() {
        if (busy) return;
        switch (screenId) {
            case SCR_LOGO:
                if (splashTimer > 20) {
                    screenId = SCR_SPLASH;
                    logoImage = null;
                    System.gc();
                    splashTimer = 0;
                } else splashTimer++;
                requestRedraw();
                break;
            case SCR_SPLASH:
                if (splashTimer > 20) {
                    changeScreen(SCR_LOADING);
                    splashImage = null;
                    System.gc();
                    splashTimer = 0;
                } else splashTimer++;
                requestRedraw();
                break;
            case SCR_TITLE:
                redrawTitle();
                break;
            case SCR_GAME:
                updateGame();
                break;
            case SCR_HELP:
                updateHelpScroll();
                break;
            case SCR_CONTACT:
                refreshFrame();
                break;
            case SCR_EXIT_CURTAIN:
                redrawScreen();
                break;
            case SCR_RANK:
                redrawOnly();
                break;
            case SCR_SETTING:
                redrawSettings();
                break;
            case SCR_LOADING:
                loadAssets();
                break;
        }
    }

    /**
     * Type 0 is worth 50 points when collected and type 1 a life. The value slot is stored but not
     * used when collecting.
     */
    private final void addCoin(int x, int y, int type, int value) {
        int coin[] = new int[4];
        coin[0] = x;
        coin[1] = y;
        coin[2] = type;
        coin[3] = value;
        coins.addElement(coin);
    }

    private final void emptyStep() {
    }

    /**
     * Coins fall 4 px per tick until their point lies in tile 1 or 2, and are then snapped to the
     * top of that tile row. For example, y 118 in solid row 14 becomes 112.
     */
    private final void updateCoins() {
        for (int i = coins.size() - 1; i >= 0; i--) {
            int tileid, coin[] = (int[]) coins.elementAt(i);
            tileid = getTile(coin[0] >> 3, coin[1] >> 3);
            if (tileid != 1 && tileid != 2) {
                coin[1] += 4;
                continue;
            }
            coin[1] = coin[1] >> 3 << 3;
        }
    }

    /**
     * Signed; the -1 that marks the end of the stream also comes back as -1.
     */
    protected final byte readByte(InputStream in) throws IOException {
        return (byte) in.read();
    }

    // little-endian signed 16-bit value
    protected final int readShort(InputStream in) throws IOException {
        // For example, bytes 0x34 then 0x12 give 0x1234, and 0xFF 0xFF gives -1.
        return (short) (in.read() + (in.read() << 8));
    }

    /**
     * Reads eight ints from record 1 of the highmark store. When the store is empty or fails, all
     * eight are 0.
     */
    private final int[] readHighScores() {
        int[] scores = new int[8];
        try {
            RecordStore rs = RecordStore.openRecordStore("highmark", true);
            if (rs.getNumRecords() > 0) {
                byte buf[] = rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                for (int i = 0; i < 8; i++) scores[i] = dis.readInt();
            }
            rs.closeRecordStore();
            return scores;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scores;
    }

    /**
     * Reads the one-byte unlock mark. Anything below 1, a missing record or an error all give 1.
     */
    private final int readStageMark() {
        int unlocked = 1;
        try {
            RecordStore rs = RecordStore.openRecordStore("mission_mark", true);
            if (rs.getNumRecords() > 0) {
                byte data[] = rs.getRecord(1);
                if (data.length == 1) unlocked = data[0];
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unlocked > 1 ? unlocked : 1;
    }

    /**
     * Sorts the eight stored scores plus the new one in descending order by pairwise swaps, and
     * writes back only the top eight, so the lowest drops out. For example, eight zeros and 500
     * become 500 followed by seven zeros.
     */
    private final void saveHighScore(int newScore) {
        int[] scores = readHighScores();
        int[] all = new int[9];
        System.arraycopy(scores, 0, all, 0, 8);
        all[8] = newScore;
        for (int i = 0; i < 8; i++)
            for (int k = i + 1; k < 9; k++)
                if (all[i] < all[k]) {
                    int temp = all[i];
                    all[i] = all[k];
                    all[k] = temp;
                }
        try {
            RecordStore rs = RecordStore.openRecordStore("highmark", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < 8; i++) dos.writeInt(all[i]);
            byte data[] = baos.toByteArray();
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never lowers the stored mark; a smaller mark is not written.
     */
    private final void saveStageMark(int mark) {
        if (readStageMark() > mark) return;
        try {
            RecordStore rs = RecordStore.openRecordStore("mission_mark", true);
            byte data[] = new byte[1];
            data[0] = (byte) mark;
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * serviceRepaints waits until the paint has finished, so every update is drawn before the
     * caller goes on. fadeScreen and playEndSequence rely on this to show each step.
     */
    public final void requestRedraw() {
        repaint();
        serviceRepaints();
    }

    private final void drawLoadingBar() {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0xBBBBBB);
        graphics.fillRect(0, 210, loadProgress, 10);
    }

    /**
     * Order matters: the type tables index tileImages, so they load after it. If an image fails to
     * load, the error is printed and the screen stays on loading, which tries again on the next
     * tick.
     */
    private final void loadAssets() {
        loadHeroFrames();
        try {
            tileImages = new Image[37];
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = Image.createImage("/in/" + i + ".png");
                loadProgress = (i + 1) * 220 / tileImages.length;
                requestRedraw();
            }
            loadEnemyTypes();
            loadShotTypes();
            loadAnimationTypes();
            changeScreen(SCR_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the pending choice in soundOn, not the setting in force.
     */
    private final void drawSettings() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(uiImages[0], 0, 0, TOP | LEFT);
        graphics.setColor(0);
        graphics.drawString("游戏设置", 88, 60, TOP | HCENTER);
        if (soundOn) graphics.drawString("声音      开", 88, 90, TOP | HCENTER);
        else graphics.drawString("声音      关", 88, 90, TOP | HCENTER);
        graphics.drawString("确定", 4, 200, LEFT | TOP);
        graphics.drawString("返回", 140, 200, LEFT | TOP);
    }

    private final void noopScreen() {
    }

    /**
     * Confirm applies the pending choice and back discards it, and both return to the title. Left
     * and right only flip the pending choice.
     */
    private final void handleSettingsKey(int key) {
        switch (key) {
            case KEY_LEFT_SOFT:
            case KEY_FIRE:
                soundEnabled = soundOn;
                changeScreen(SCR_TITLE);
                break;
            case KEY_RIGHT_SOFT:
                soundOn = soundEnabled;
                changeScreen(SCR_TITLE);
                break;
            case KEY_LEFT:
            case KEY_RIGHT:
                soundOn = !soundOn;
                requestRedraw();
                break;
        }
    }

    private void redrawSettings() {
        requestRedraw();
    }

    /**
     * Bit 0, from an unmapped key, changes neither keyMask nor keyHeld.
     */
    private void setKeyHeld(int bit, boolean held) {
        if (held) keyMask |= bit;
        else keyMask &= (~bit);
        switch (bit) {
            case KEY_LEFT_SOFT:
                keyHeld[0] = held ? 3 : 0;
                break;
            case KEY_RIGHT_SOFT:
                keyHeld[1] = held ? 3 : 0;
                break;
            case KEY_LEFT:
                keyHeld[2] = held ? 3 : 0;
                break;
            case KEY_RIGHT:
                keyHeld[3] = held ? 3 : 0;
                break;
            case KEY_UP:
                keyHeld[4] = held ? 3 : 0;
                break;
            case KEY_DOWN:
                keyHeld[5] = held ? 3 : 0;
                break;
            case KEY_FIRE:
                keyHeld[6] = held ? 3 : 0;
                break;
            case KEY_JUMP:
                keyHeld[7] = held ? 3 : 0;
                break;
            case KEY_SPECIAL:
                keyHeld[8] = held ? 3 : 0;
                break;
        }
    }

    /**
     * Velocities are in hundredths of a pixel per tick. Tier 1 marks a hero shot, which can hit
     * enemies, pickups, blocks and turrets; tier 0 can hit only the hero. delay starts the frame
     * counter.
     */
    private final void addProjectile(int type, int x, int y, int vx, int vy, int facing, int tier, int delay) {
        int shot[] = new int[11];
        shot[0] = type;
        shot[1] = x;
        shot[2] = y;
        shot[3] = facing;
        shot[4] = delay;
        shot[5] = 0;
        shot[6] = vx;
        shot[7] = vy;
        shot[8] = tier;
        shot[9] = 100;
        shot[10] = 100;
        shots.addElement(shot);
    }

    /**
     * Codes -1 and 4 to 7 draw unmirrored from the anchor, 1 draws mirrored, 2 rotated 270 and 3
     * rotated 90, with width and height swapped for the last two. The current frame is picked by
     * shifting the strip by shot[4] frame widths.
     */
    private final void updateProjectiles() {
        for (int i = shots.size() - 1; i >= 0; i--) {
            int[] shot = (int[]) shots.elementAt(i);
            int[] shotType = shotTypes[shot[0]];
            int state = shot[5];
            int w = state == 0 ? shotType[11] : shotType[15];
            int h = state == 0 ? shotType[12] : shotType[16];
            int thickness = state == 0 ? shotType[13] : shotType[17];
            int offX = state == 0 ? shotType[7] : shotType[9];
            int offY = state == 0 ? shotType[8] : shotType[10];
            switch (shot[3]) {
                case -1:
                case 4:
                case 5:
                case 6:
                case 7: {
                    int j2 = shot[1] - offX, k = shot[2] - offY;
                    setCameraClip(j2, k, w, h);
                    drawImageAtCamera(shotImages[shot[0]][state], j2 - shot[4] * w, k, TRANSFORM_NONE);
                    break;
                }
                case 1: {
                    int j2 = shot[1] + offX - w, k = shot[2] - offY;
                    setCameraClip(j2, k, w, h);
                    drawImageAtCamera(shotImages[shot[0]][state], j2 + shot[4] * w + w - thickness, k, TRANSFORM_MIRROR);
                    break;
                }
                case 2: {
                    int j2 = shot[1] + offY - h, k = shot[2] - offX;
                    setCameraClip(j2, k, h, w);
                    drawImageAtCamera(shotImages[shot[0]][state], j2, k - shot[4] * w, TRANSFORM_ROT270);
                    break;
                }
                case 3: {
                    int j2 = shot[1] - offY, k = shot[2] + offX - h;
                    setCameraClip(j2, k, h, w);
                    drawImageAtCamera(shotImages[shot[0]][state], j2, k + shot[4] * w + w - thickness, TRANSFORM_ROT90);
                    break;
                }
            }
        }
    }

    /**
     * Reads a count, then per type two unsigned image indices, two frame counts, three signed
     * values (gravity flag, an unused byte, damage) and four unsigned anchors. Frame widths are
     * the image widths divided by the frame counts.
     */
    private final void loadShotTypes() {
        InputStream in = openResource("/shot.bin");
        try {
            int total = in.read();
            shotTypes = new int[total][19];
            shotImages = new Image[total][2];
            for (int i = 0; i < total; i++) {
                shotTypes[i][0] = in.read();
                shotTypes[i][1] = in.read();
                shotTypes[i][2] = in.read();
                shotTypes[i][3] = in.read();
                shotTypes[i][4] = readByte(in);
                shotTypes[i][5] = readByte(in);
                shotTypes[i][6] = readByte(in);
                shotTypes[i][7] = in.read();
                shotTypes[i][8] = in.read();
                shotTypes[i][9] = in.read();
                shotTypes[i][10] = in.read();
                shotImages[i][0] = tileImages[shotTypes[i][0]];
                shotImages[i][1] = tileImages[shotTypes[i][1]];
                shotTypes[i][13] = shotImages[i][0].getWidth();
                shotTypes[i][14] = shotImages[i][0].getHeight();
                shotTypes[i][11] = shotImages[i][0].getWidth() / shotTypes[i][2];
                shotTypes[i][12] = shotImages[i][0].getHeight();
                shotTypes[i][17] = shotImages[i][1].getWidth();
                shotTypes[i][18] = shotImages[i][1].getHeight();
                shotTypes[i][15] = shotImages[i][1].getWidth() / shotTypes[i][3];
                shotTypes[i][16] = shotImages[i][1].getHeight();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An impact plays its frames and is removed after the last. A flying shot is dropped once off
     * screen, or tested against targets by owner. A hero shot can hit several targets in one tick,
     * and each hit damages that target.
     */
    private final void moveProjectiles() {
        for (int i = shots.size() - 1; i >= 0; i--) {
            int[] shot = (int[]) shots.elementAt(i);
            int[] shotType = shotTypes[shot[0]];
            if (shot[5] == 1) {
                if (shot[4] < shotType[3] - 1) shot[4]++;
                else shots.removeElementAt(i);
            } else {
                int w = shotType[11];
                int h = shotType[12];
                int offX = shotType[7];
                int offY = shotType[8];
                int uL_x, uL_y, bL_x, bL_y;
                switch (shot[3]) {
                    case -1:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        uL_x = shot[1] - offX;
                        uL_y = shot[2] - offY;
                        bL_x = uL_x + w;
                        bL_y = uL_y + h;
                        break;
                    case 1:
                        uL_x = shot[1] + offX - w;
                        uL_y = shot[2] - offY;
                        bL_x = uL_x + w;
                        bL_y = uL_y + h;
                        break;
                    case 2:
                        uL_x = shot[1] + offY - h;
                        uL_y = shot[2] - offX;
                        bL_x = uL_x + h;
                        bL_y = uL_y + w;
                        break;
                    case 3:
                        uL_x = shot[1] - offY;
                        uL_y = shot[2] + offX - h;
                        bL_x = uL_x + h;
                        bL_y = uL_y + w;
                        break;
                    default:
                        uL_x = 0;
                        uL_y = 0;
                        bL_x = 0;
                        bL_y = 0;
                        break;
                }
                // The box depends on the direction code, mirroring the drawing in
                // updateProjectiles. An unknown code gives an empty box at the origin, which is
                // off screen unless the camera is at the origin.
                if (!isVisible(uL_x, uL_y, bL_x, bL_y)) {
                    shots.removeElementAt(i);
                } else {
                    boolean hit = false;
                    if (shot[8] == 1) {
                        for (int j2 = enemies.size() - 1; j2 >= 0; j2--) {
                            int[] enemy = (int[]) enemies.elementAt(j2);
                            if (enemy[7] == 1)
                                continue;
                            int[] frame = currentEnemyFrame(enemy);
                            int DX = frame[0], DY = frame[1];
                            int top_x2 = enemy[2] - DX, top_y2 = enemy[3] - DY;
                            int bot_x2 = enemy[2] + DX, bot_y2 = enemy[3] + 11;
                            if (!isVisible(top_x2, top_y2, bot_x2, bot_y2))
                                continue;
                            if (bot_x2 <= uL_x || bot_y2 <= uL_y || top_x2 >= bL_x || top_y2 >= bL_y)
                                continue;
                            damageEnemy(enemy, shotType[6]);
                            addScore(10);
                            hit = true;
                        }
                        for (int j2 = pickups.size() - 1; j2 >= 0; j2--) {
                            int[] pickup = (int[]) pickups.elementAt(j2);
                            if (pickup[5] != 0)
                                continue;
                            int top_x2 = pickup[1] - 12, top_y2 = pickup[2] - 14;
                            int bot_x2 = pickup[1] + 12, bot_y2 = pickup[2] + 14;
                            if (bL_x <= top_x2 || bL_y <= top_y2 || uL_x >= bot_x2 || uL_y >= bot_y2)
                                continue;
                            triggerPickup(pickup);
                            hit = true;
                        }
                        for (int j2 = blocks.size() - 1; j2 >= 0; j2--) {
                            int[] block = (int[]) blocks.elementAt(j2);
                            int top_x2 = block[1], top_y2 = block[2];
                            int bot_x2 = top_x2 + block[3], bot_y2 = top_y2 + block[4];
                            if (bL_x <= top_x2 || bL_y <= top_y2 || uL_x >= bot_x2 || uL_y >= bot_y2)
                                continue;
                            damageBlock(block, shotType[6]);
                            hit = true;
                        }
                        for (int j2 = turrets.size() - 1; j2 >= 0; j2--) {
                            int[] turret = (int[]) turrets.elementAt(j2);
                            if (!turretHitsRect(turret, uL_x, uL_y, bL_x, bL_y))
                                continue;
                            damageTurret(turret, shotType[6]);
                            hit = true;
                        }
                    } else {
                        switch (phase) {
                            case PHASE_FIGHT:
                                hit = overlapsHero(uL_x, uL_y, bL_x, bL_y);
                                if (hit) damageHero(shotType[6]);
                                break;
                        }
                    }
                    if (!hit) {
                        // trace the step against solid tiles
                        int startX = shot[1];
                        int startY = shot[2];
                        int dstX = shot[6] / 100, dstY = shot[7] / 100;
                        int signX = shot[6] > 0 ? 1 : (shot[6] < 0) ? -1 : 0;
                        int signY = shot[7] > 0 ? 1 : (shot[7] < 0) ? -1 : 0;
                        if (signX != 0 && signY != 0) {
                            if (Math.abs(dstY) > Math.abs(dstX)) {
                                for (int m = 0; m != dstY; m += signY) {
                                    int n = m * dstX / dstY;
                                    if (getTile(startX + n >> 3, startY + m >> 3) == 1) {
                                        hit = true;
                                        shot[1] = startX + n;
                                        shot[2] = startY + m;
                                        break;
                                    }
                                }
                            } else {
                                for (int n = 0; n != dstX; n += signX) {
                                    int m = n * dstY / dstX;
                                    if (getTile(startX + n >> 3, startY + m >> 3) == 1) {
                                        hit = true;
                                        shot[1] = startX + n;
                                        shot[2] = startY + m;
                                        break;
                                    }
                                }
                            }
                        } else if (signX != 0) {
                            for (int a = 0; a != dstX; a += signX)
                                if (getTile(startX + a >> 3, startY >> 3) == 1) {
                                    hit = true;
                                    shot[1] = startX + a;
                                    shot[2] = startY;
                                    break;
                                }
                        } else if (signY != 0) {
                            for (int b = 0; b != dstY; b += signY)
                                if (getTile(startX >> 3, startY + b >> 3) == 1) {
                                    hit = true;
                                    shot[1] = startX;
                                    shot[2] = startY + b;
                                    break;
                                }
                        }
                    }
                    if (hit) {
                        shot[5] = 1;
                        shot[4] = 0;
                    } else {
                        // Moves only after the trace found nothing. With the gravity flag set, vy
                        // grows by 100 (1 px per tick) after each move.
                        shot[1] += shot[6] / 100;
                        shot[2] += shot[7] / 100;
                        if (shotType[4] == 1) shot[7] = shot[7] + shot[10];
                        if (shot[4] < shotType[2] - 1) shot[4]++;
                        else shot[4] = 0;
                    }
                }
            }
        }
    }

    /**
     * The music stays stopped after the canvas is shown again; the pause menu's resume starts it.
     */
    public void showNotify() {
        stopMusic();
    }

    /**
     * skip may skip fewer bytes than asked, so the loop repeats until all n are skipped.
     */
    protected final void skipFully(InputStream in, int n) throws IOException {
        while (n != 0)
            n -= in.skip(n);
    }

    /**
     * Pauses a running game the same way hideNotify does, then lets runGameLoop end after its
     * current tick.
     */
    public final void stopGameLoop() {
        if (screenId == SCR_GAME) {
            menuCursor = 0;
            inPause = true;
            stopMusic();
        }
        running = false;
    }

    /**
     * Before the first startMusic the player is null; the failing stop is then swallowed.
     */
    public void stopMusic() {
        if (soundEnabled) {
            try {
                bgmPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Asks again until a stream is returned, so callers never receive null.
     */
    protected final InputStream openResource(String name) {
        InputStream resource = getClass().getResourceAsStream(name);
        while (resource == null)
            resource = getClass().getResourceAsStream(name);
        return resource;
    }

    private final void emptyUpdate() {
    }

    private final void resetIntro() {
        introTimer = 99;
        idleTimer = 0;
    }

    /**
     * Counts idleTimer through 0 to 18 while introTimer is above zero.
     */
    private final void updateIntro() {
        if (introTimer <= 0) {
            if (lives > 0) {
                switch (phase) {
                    case PHASE_FIGHT:
                        respawnHero();
                        break;
                }
            } else {
                gameOver = true;
            }
        } else if (idleTimer++ > 17)
            idleTimer = 0;
    }

    private final int toScreenX(int worldX) {
        return worldX - cameraX;
    }

    private final int toScreenY(int worldY) {
        return worldY - cameraY;
    }

    /**
     * File codes 1 to 5 become mirror, mirror plus rotate 180, rotate 90, 3 (the rotate 180
     * transform value) and rotate 270. Any other code means no transform.
     */
    private int mapDirection(int direction) {
        switch (direction) {
            case 1:
                return TRANSFORM_MIRROR;
            case 2:
                return TRANSFORM_MIRROR_ROT180;
            case 3:
                return TRANSFORM_ROT90;
            case 4:
                return 3;
            case 5:
                return TRANSFORM_ROT270;
            default:
                return TRANSFORM_NONE;
        }
    }

    /**
     * A box is visible when it overlaps the 176 by 220 view, with exclusive edges.
     */
    private final boolean isVisible(int left, int top, int right, int bottom) {
        return right > cameraX && left < cameraX + 176 && bottom > cameraY && top < cameraY + 220;
    }

    private final void drawTurrets() {
        // Turrets are fixed 21 by 19 boxes; the aim frame picks one cell of the strip.
        for (int i = turrets.size() - 1; i >= 0; i--) {
            int[] turret = (int[]) turrets.elementAt(i);
            if (isVisible(turret[0], turret[1], turret[0] + 21, turret[1] + 19)) {
                setCameraClip(turret[0], turret[1], 21, 19);
                // Aim n is the n-th frame of the strip; a turret on the lower side is drawn upside
                // down.
                graphics.drawRegion(tileImages[TURRET_IMAGE], turret[2] * 21, 0, 21, 19, turret[5] == 0 ? TRANSFORM_NONE : TRANSFORM_MIRROR_ROT180, toScreenX(turret[0]), toScreenY(turret[1]), TOP | LEFT);
            }
        }
    }

    /**
     * After a 20-tick reload a turret fires three shots on consecutive ticks and aims only between
     * bursts. Diagonal shots move 6 px on each axis per tick, straight ones 10 px. The upper side
     * fires level or upward, and the lower side level or downward. Aims 2 and 4 fire nothing.
     */
    private final void updateTurrets() {
        for (int i = turrets.size() - 1; i >= 0; i--) {
            int[] turret = (int[]) turrets.elementAt(i);
            int centerX = turret[0] + 11, centerY = turret[1] + 10;
            turret[3]--;
            if (turret[3] <= 0) {
                turret[3] = 20;
                turret[4] = 3;
            }
            if (turret[4] > 0) {
                if (turret[5] == 0) {
                    switch (turret[2]) {
                        case 0:
                            addProjectile(3, turret[0], turret[1] + 8, -1000, 0, -1, 0, 0);
                            break;
                        case 1:
                            addProjectile(3, turret[0] + 2, turret[1] + 3, -600, -600, 4, 0, 0);
                            break;
                        case 3:
                            addProjectile(3, turret[0] + 10, turret[1], 0, -1000, 2, 0, 0);
                            break;
                        case 5:
                            addProjectile(3, turret[0] + 19, turret[1] + 3, 600, -600, 6, 0, 0);
                            break;
                        case 6:
                            addProjectile(3, turret[0] + 20, turret[1] + 8, 1000, 0, 1, 0, 0);
                            break;
                    }
                } else {
                    switch (turret[2]) {
                        case 0:
                            addProjectile(3, turret[0], turret[1] + 10, -1000, 0, -1, 0, 0);
                            break;
                        case 1:
                            addProjectile(3, turret[0] + 2, turret[1] + 16, -600, 600, 4, 0, 0);
                            break;
                        case 3:
                            addProjectile(3, turret[0] + 10, turret[1] + 18, 0, 1000, 2, 0, 0);
                            break;
                        case 5:
                            addProjectile(3, turret[0] + 19, turret[1] + 16, 600, 600, 6, 0, 0);
                            break;
                        case 6:
                            addProjectile(3, turret[0] + 20, turret[1] + 10, 1000, 0, 1, 0, 0);
                            break;
                    }
                }
                turret[4]--;
            } else {
                // aim toward the hero using the slope (x1000) against tan(22.5°) and tan(67.5°)
                if (posX == centerX) turret[2] = 3;
                else {
                    // The vertical distance is taken as absolute, so the sign of the slope tells
                    // only which side the hero is on. For example, a hero 100 px to the right and
                    // 50 px away vertically gives 500, which selects frame 5.
                    int slope = Math.abs(posY - centerY) * 1000 / (posX - centerX);
                    if (slope < -2414) turret[2] = 3;
                    else if (slope < -414) turret[2] = 1;
                    else if (slope < 0) turret[2] = 0;
                    else if (slope < 414) turret[2] = 6;
                    else if (slope < 2414) turret[2] = 5;
                    else turret[2] = 3;
                }
            }
        }
    }

    /**
     * Turrets start with 3 hit points. At 0 or less they play animation type 4 centred on the
     * turret and are removed.
     */
    private final void damageTurret(int[] turret, int damage) {
        turret[6] -= damage;
        if (turret[6] <= 0) {
            addAnimation(4, turret[0] + 10, turret[1] + 9, 0, 0, 0, 0, -1, 0);
            turrets.removeElement(turret);
        }
    }

    /**
     * Reads a count, then per turret an unsigned tile x and y and a side byte; any nonzero side
     * byte marks the lower side.
     */
    private final void readTurrets(InputStream in) throws IOException {
        int count = in.read();
        for (int i = 0; i < count; i++) {
            int turret[] = new int[7];
            turret[0] = in.read() << 3;
            turret[1] = in.read() << 3;
            turret[2] = 0;
            turret[3] = 0;
            turret[4] = 0;
            turret[5] = in.read() != 0 ? 16384 : 0;
            turret[6] = 3;
            turrets.addElement(turret);
        }
    }

    /**
     * Inclusive edge overlap with the 21 by 19 box; both sides use the same test.
     */
    private final boolean turretHitsRect(int[] turret, int left, int top, int right, int bottom) {
        if (turret[5] == 0) {
            return turret[0] <= right && turret[1] <= bottom && turret[0] + 21 >= left && turret[1] + 19 >= top;
        }
        return turret[0] <= right && turret[1] <= bottom && turret[0] + 21 >= left && turret[1] + 19 >= top;
    }

    private final void setHeroPosition(int x, int y) {
        posX = x;
        posY = y;
        updateCamera();
    }

    /**
     * Always true, so each fire press starts a punch at once.
     */
    private final boolean canPunch() {
        return true;
    }

    /**
     * Inclusive overlap with the hero's body box for the current frame.
     */
    private final boolean overlapsHero(int left, int top, int right, int bottom) {
        int[] frame = heroFrames[heroSet][frameIndex];
        return left <= posX + frame[0] && right >= posX - frame[0] && top <= posY + 11 && bottom >= posY - frame[1];
    }

    /**
     * Maps stance, pose, action and aim to an animation set. Combinations without a case, such as
     * standing while aiming up, or ACT_HOLD, keep the current set and frame.
     */
    private final void selectHeroAnim() {
        switch (stateFlags & 0xf000) {
            case STANCE_STAND:
                switch (stateFlags & 0xf0) {
                    case POSE_STAND:
                        switch (stateFlags & 0xf00) {
                            case ACT_NONE:
                                if ((stateFlags & 0xf) == AIM_NONE) setHeroAnimSet(ANIM_STAND);
                                break;
                            case ACT_HOLD:
                                break;
                            case ACT_PUNCH:
                                setHeroAnimSet(ANIM_PUNCH);
                                break;
                            case ACT_BOMB:
                                if (bombs > 0) setHeroAnimSet(ANIM_THROW);
                                break;
                            case ACT_DYING:
                                setHeroAnimSet(ANIM_DYING);
                                break;
                        }
                        break;
                    case POSE_WALK:
                        switch (stateFlags & 0xf00) {
                            case ACT_NONE:
                                if ((stateFlags & 0xf) == AIM_NONE) setHeroAnimSet(ANIM_WALK);
                                break;
                            case ACT_DYING:
                                setHeroAnimSet(ANIM_DYING);
                                break;
                        }
                        break;
                }
                break;
            case STANCE_CROUCH:
                switch (stateFlags & 0xf00) {
                    case ACT_NONE:
                        setHeroAnimSet(ANIM_CROUCH);
                        break;
                    case ACT_PUNCH:
                        setHeroAnimSet(ANIM_CROUCH_PUNCH);
                        break;
                    case ACT_DYING:
                        setHeroAnimSet(ANIM_DYING);
                        break;
                }
                break;
            case STANCE_AIR:
                switch (stateFlags & 0xf0) {
                    case POSE_RISE:
                        switch (stateFlags & 0xf00) {
                            case ACT_NONE:
                                if ((stateFlags & 0xf) == AIM_NONE) setHeroAnimSet(ANIM_JUMP);
                                break;
                            case ACT_HOLD:
                                break;
                            case ACT_PUNCH:
                                setHeroAnimSet(ANIM_AIR_PUNCH);
                                break;
                            case ACT_DYING:
                                setHeroAnimSet(ANIM_DYING);
                                break;
                        }
                        break;
                    case POSE_APEX:
                        switch (stateFlags & 0xf00) {
                            case ACT_NONE:
                                if ((stateFlags & 0xf) == AIM_NONE) setHeroAnimSet(ANIM_JUMP);
                                break;
                            case ACT_PUNCH:
                                setHeroAnimSet(ANIM_AIR_PUNCH);
                                break;
                            case ACT_DYING:
                                setHeroAnimSet(ANIM_DYING);
                                break;
                        }
                        break;
                    case POSE_FALL:
                        switch (stateFlags & 0xf00) {
                            case ACT_NONE:
                                setHeroAnimSet(ANIM_FALL);
                                break;
                            case ACT_PUNCH:
                                setHeroAnimSet(ANIM_AIR_PUNCH);
                                break;
                            case ACT_DYING:
                                setHeroAnimSet(ANIM_DYING);
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Switching restarts at frame 0, but asking for the current set changes nothing, so calling
     * this every tick does not freeze the animation.
     */
    private final void setHeroAnimSet(int set) {
        if (heroSet == set) return;
        heroSet = set;
        setHeroFrame(0);
    }

    private final void setHeroFrame(int frame) {
        frameIndex = frame;
        heroHalfWidth = heroFrames[heroSet][frameIndex][0];
        heroHeight = heroFrames[heroSet][frameIndex][1];
    }

    /**
     * Each of these four setters replaces one nibble of stateFlags and keeps the other three.
     */
    private final void setActionMode(int mode) {
        stateFlags = (stateFlags & ~0xf00) | mode;
    }

    private final void setStanceMode(int mode) {
        stateFlags = (stateFlags & ~0xf000) | mode;
    }

    private final void setPoseMode(int mode) {
        stateFlags = (stateFlags & ~0xf0) | mode;
    }

    private final void setAimMode(int mode) {
        stateFlags = (stateFlags & ~0xf) | mode;
    }

    /**
     * Checks each pixel column from the front edge up to 6 px beyond it, at the head, feet and
     * posY rows. On a wall tile or block it moves the hero flush against the obstacle and reports
     * blocked. For example, posX 100 with half width 8 facing right checks columns 108 to 113.
     */
    private final boolean isBlockedAhead() {
        int limitX = posX + facing * (heroHalfWidth + walkSpeed / 10), topY = posY - heroHeight + 2, bottomY = posY + 11 - 2;
        for (int i = posX + facing * heroHalfWidth; i != limitX; i += facing) {
            if (getTile(i >> 3, topY >> 3) == 1 || getTile(i >> 3, bottomY >> 3) == 1 || getTile(i >> 3, posY >> 3) == 1) {
                posX = i - facing * heroHalfWidth;
                return true;
            }
            boolean blocked = false;
            for (int m = blocks.size() - 1; m >= 0; m--) {
                int[] platform = (int[]) blocks.elementAt(m);
                int left = platform[1];
                int right = left + platform[3];
                int top = platform[2];
                int bottom = top + platform[4];
                if (i > left && i < right) {
                    blocked |= topY > top && topY < bottom;
                    blocked |= bottomY > top && bottomY < bottom;
                    blocked |= posY > top && posY < bottom;
                    if (blocked) {
                        posX = i - facing * heroHalfWidth;
                        return true;
                    }
                }
            }
        }
        // Walking left may not take the hero's edge past the left of the view, which matters
        // because the camera usually moves only right.
        if (facing == -1 && posX - heroHalfWidth + facing * walkSpeed / 10 < cameraX) return true;
        return false;
    }

    /**
     * On landing it switches to standing and runs the ground handler in this same tick. In the air
     * the hero steers at walking speed, and aiming down is possible only here.
     */
    private final void updateHeroAirborne(int keys) {
        if (isGrounded()) {
            setStanceMode(STANCE_STAND);
            setPoseMode(POSE_STAND);
            updateHeroStanding(keys);
            return;
        }
        if ((keys & KEY_LEFT) != 0) {
            facing = -1;
            if (!isBlockedAhead()) posX -= walkSpeed / 10;
        } else if ((keys & KEY_RIGHT) != 0) {
            facing = 1;
            if (!isBlockedAhead()) posX += walkSpeed / 10;
        }
        posY += verticalSpeed / 10;
        verticalSpeed = verticalSpeed < maxFallSpeed ? (verticalSpeed + gravity) : maxFallSpeed;
        // Speeds change in steps of 50, so the apex pose is shown only on the tick the speed is
        // exactly 0.
        if (Math.abs(verticalSpeed) < 10) setPoseMode(POSE_APEX);
        else if (verticalSpeed > 0) setPoseMode(POSE_FALL);
        else if (verticalSpeed < 0) setPoseMode(POSE_RISE);
        if ((keys & KEY_UP) != 0) setAimMode(AIM_UP);
        else if ((keys & KEY_DOWN) != 0) setAimMode(AIM_DOWN);
        else setAimMode(AIM_NONE);
        switch (stateFlags & 0xf00) {
            case ACT_NONE:
                if ((keys & KEY_SPECIAL) != 0 && attackTimer <= 0) {
                    setActionMode(ACT_BOMB);
                } else if ((keys & KEY_FIRE) != 0) {
                    if (canPunch()) setActionMode(ACT_PUNCH);
                    else setActionMode(ACT_HOLD);
                }
                break;
            case ACT_HOLD:
                if ((keys & KEY_SPECIAL) != 0 && attackTimer <= 0) {
                    setActionMode(ACT_BOMB);
                } else if ((keys & KEY_FIRE) == 0) {
                    setActionMode(ACT_NONE);
                } else if (canPunch()) setActionMode(ACT_PUNCH);
                break;
            case ACT_PUNCH:
                if (isLastFrame()) {
                    if ((keys & KEY_FIRE) != 0) setActionMode(ACT_HOLD);
                    else setActionMode(ACT_NONE);
                }
                break;
            case ACT_BOMB:
                if (isLastFrame()) setActionMode(ACT_NONE);
                break;
            case ACT_DYING:
                if (isLastFrame()) respawnHero();
                break;
        }
    }

    private final void ignoreInput(int key) {
    }

    /**
     * Called from keyPressed. Left or right stands the hero up facing that way, up stands it up,
     * and jump leaps straight from the crouch.
     */
    private final void handleCrouchingKey(int keys) {
        switch (keys) {
            case KEY_LEFT:
                facing = -1;
                setStanceMode(STANCE_STAND);
                break;
            case KEY_RIGHT:
                facing = 1;
                setStanceMode(STANCE_STAND);
                break;
            case KEY_UP:
                setStanceMode(STANCE_STAND);
                break;
            case KEY_JUMP:
                verticalSpeed = jumpImpulse;
                setStanceMode(STANCE_AIR);
                break;
        }
    }

    /**
     * When the ground is gone, the hero turns airborne and the air handler takes over on the next
     * tick. Holding fire when a punch or throw finishes starts the next punch straight away.
     */
    private final void updateHeroStanding(int keys) {
        if (!isGrounded()) {
            setStanceMode(STANCE_AIR);
            return;
        }
        if ((keys & KEY_LEFT) != 0) {
            facing = -1;
            setPoseMode(POSE_WALK);
            stepHero();
        } else if ((keys & KEY_RIGHT) != 0) {
            facing = 1;
            setPoseMode(POSE_WALK);
            stepHero();
        } else {
            setPoseMode(POSE_STAND);
        }
        if ((keys & KEY_UP) != 0) setAimMode(AIM_UP);
        else setAimMode(AIM_NONE);
        switch (stateFlags & 0xf00) {
            case ACT_NONE:
                if ((keys & KEY_SPECIAL) != 0 && attackTimer <= 0) {
                    setActionMode(ACT_BOMB);
                } else if ((keys & KEY_FIRE) != 0) {
                    if (canPunch()) setActionMode(ACT_PUNCH);
                    else setActionMode(ACT_HOLD);
                }
                break;
            case ACT_HOLD:
                if ((keys & KEY_SPECIAL) != 0 && attackTimer <= 0) {
                    setActionMode(ACT_BOMB);
                } else if ((keys & KEY_FIRE) == 0) {
                    setActionMode(ACT_NONE);
                } else if (canPunch()) setActionMode(ACT_PUNCH);
                break;
            case ACT_PUNCH:
                if (isLastFrame()) {
                    if ((keys & KEY_FIRE) == 0) {
                        setActionMode(ACT_NONE);
                    } else {
                        if (canPunch()) setActionMode(ACT_PUNCH);
                        else setActionMode(ACT_HOLD);
                    }
                }
                break;
            case ACT_BOMB:
                if (isLastFrame()) {
                    if ((keys & KEY_FIRE) == 0) {
                        setActionMode(ACT_NONE);
                    } else {
                        if (canPunch()) setActionMode(ACT_PUNCH);
                        else setActionMode(ACT_HOLD);
                    }
                }
                break;
            case ACT_DYING:
                if (isLastFrame()) respawnHero();
                break;
        }
    }

    /**
     * Called from keyPressed on each press. Down crouches and clears the aim; jump takes off with
     * jumpImpulse, and the air handler moves the hero from the next tick.
     */
    private final void handleStandingKey(int keys) {
        switch (keys) {
            case KEY_LEFT:
                facing = -1;
                break;
            case KEY_RIGHT:
                facing = 1;
                break;
            case KEY_UP:
                setAimMode(AIM_UP);
                break;
            case KEY_DOWN:
                setStanceMode(STANCE_CROUCH);
                setAimMode(AIM_NONE);
                return;
            case KEY_JUMP:
                setStanceMode(STANCE_AIR);
                verticalSpeed = jumpImpulse;
                return;
        }
    }

    /**
     * Strikes only on frame 2, so a punch lands once if frame 2 lasts a single tick. The box
     * reaches 35 px ahead and 20 px above and below posY; for example, posX 200 facing right
     * covers 200 to 235. Dead enemies and those with info[10] set to 1 are skipped.
     */
    private final void attackEnemies() {
        if (frameIndex != 2) return;
        final int attackRange = 35, attackHeight = 20;
        int leftEdge = posX - (facing == -1 ? attackRange : 0);
        int rightEdge = posX + (facing == -1 ? 0 : attackRange);
        int topEdge = posY - attackHeight;
        int bottomEdge = posY + attackHeight;
        for (int i = enemies.size() - 1; i >= 0; i--) {
            int[] enemy = (int[]) enemies.elementAt(i);
            int[] info = enemyInfo(enemy);
            if (enemy[7] > 0)
                continue;
            if (info[10] == 1)
                continue;
            int[] frame = currentEnemyFrame(enemy);
            int DX = frame[0], DY = frame[1];
            int top_x2 = enemy[2] - DX, top_y2 = enemy[3] - DY;
            int bot_x2 = enemy[2] + DX, bot_y2 = enemy[3] + 11;
            if (top_x2 >= rightEdge || bot_x2 <= leftEdge || top_y2 >= bottomEdge || bot_y2 <= topEdge)
                continue;
            damageEnemy(enemy, damage);
            addScore(100);
        }
        for (int j = pickups.size() - 1; j >= 0; j--) {
            int[] pickup = (int[]) pickups.elementAt(j);
            if (pickup[1] - 12 >= rightEdge || pickup[1] + 12 <= leftEdge || pickup[2] - 14 >= bottomEdge || pickup[2] + 14 <= topEdge)
                continue;
            triggerPickup(pickup);
        }
        for (int j2 = blocks.size() - 1; j2 >= 0; j2--) {
            int[] block = (int[]) blocks.elementAt(j2);
            if (block[1] < rightEdge && block[2] < bottomEdge && block[1] + block[3] > leftEdge && block[2] + block[4] > topEdge)
                damageBlock(block, damage);
        }
    }

    /**
     * Launches only on frame 0, with a bomb in stock and the cooldown over. The bomb is a
     * hero-owned type 1 shot moving 20 px per tick, and the cooldown is 5 ticks.
     */
    private final void throwBomb() {
        if (frameIndex == 0 && bombs > 0 && attackTimer <= 0) {
            addProjectile(1, posX + facing * 10, posY - 15, facing * 2000, 0, facing, 1, 0);
            attackTimer = attackCooldown;
            bombs--;
        }
    }

    // steps up or down a single tile while walking
    private final void stepHero() {
        // Tile column at the front edge, tile row the one the feet are in. For example, posY 109
        // gives feet at 120, row 15; if row 14 ahead is solid and row 13 empty, posY becomes 101.
        int tileX = (posX + facing * heroHalfWidth) >> 3;
        int tileY = (posY + 11) >> 3;

        if ((getTile(tileX, tileY - 1) == 1 || getTile(tileX, tileY - 1) == 2) && getTile(tileX, tileY - 2) == 0)
            posY -= 8;
        else if (getTile(tileX, tileY) == 0 && (getTile(tileX, tileY + 1) == 1 || getTile(tileX, tileY + 1) == 2))
            posY += 8;

        if (!isBlockedAhead())
            posX += facing * walkSpeed / 10;
    }

    public void hideNotify() {
        // Losing the screen during play pauses the game and the music; stopGameLoop does the same
        // and also ends the loop.
        if (screenId == SCR_GAME) {
            menuCursor = 0;
            inPause = true;
            stopMusic();
        }
    }

    /**
     * Shows the top six of the eight stored scores, on the page backdrop darkened by a 0x6000 veil
     * (alpha 6 * 17 = 102, black).
     */
    private final void drawRankings() {
        int y = 57;
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(uiImages[0], 0, 0, TOP | LEFT);
        fillTranslucentRect(0, 0, 175, 219, (short) 0x6000);
        graphics.setColor(15826176);
        graphics.drawString("游戏积分榜", 88, 9, TOP | HCENTER);
        graphics.setColor(0xffffff);
        graphics.drawString("排名：", 6, 39, LEFT | TOP);
        graphics.drawString("分数", 133, 39, LEFT | TOP);
        graphics.setColor(16776192);
        graphics.drawLine(0, y, 176, y);
        for (int rank = 0; rank < 6; rank++) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(15826176);
            graphics.drawString((rank + 1) + ".", 6, y + 7 + rank * 18, LEFT | TOP);
            drawNumber(highScores[rank], 156, y + 9 + rank * 18, ALIGN_RIGHT, 1);
        }
    }

    /**
     * Reads the store again whenever the rank screen opens.
     */
    private final void copyHighScores() {
        System.arraycopy(readHighScores(), 0, highScores, 0, 8);
    }

    private final void handleRankKey(int key) {
        switch (key) {
            case KEY_RIGHT_SOFT:
                changeScreen(SCR_TITLE);
                break;
        }
    }

    private final void redrawOnly() {
        requestRedraw();
    }

    /**
     * Draws each value in the small digits, centred on its world position.
     */
    private final void drawPopups() {
        graphics.setClip(0, 0, 176, 220);
        for (int i = popups.size() - 1; i >= 0; i--) {
            int[] popup = (int[]) popups.elementAt(i);
            int screenX = toScreenX(popup[0]), screenY = toScreenY(popup[1]);
            drawNumber(popup[2], screenX, screenY, ALIGN_CENTER, 0);
        }
    }

    private final void updatePopups() {
        for (int i = popups.size() - 1; i >= 0; i--) {
            int popup[] = (int[]) popups.elementAt(i);
            popup[1]--;
            popup[3]++;
            if (popup[3] > popup[4])
                popups.removeElementAt(i);
        }
    }

    /**
     * Reads a set count, then per set a frame count, and per frame 6 signed header bytes and three
     * parts of 7 bytes. The first four bytes of each part are signed and the last three unsigned.
     */
    private final void loadHeroFrames() {
        InputStream in = openResource("/hero.bin");
        try {
            heroSheet = Image.createImage("/1.png");
            heroFrames = new int[in.read()][][];
            for (int i = 0; i < heroFrames.length; i++) {
                int count = in.read();
                heroFrames[i] = new int[count][6 + 7 * 3];
                for (int j = 0; j < count; j++) {
                    for (int k = 0; k < 6; k++) heroFrames[i][j][k] = (byte) in.read();
                    for (int k = 0; k < 3; k++) {
                        for (int l = 0; l < 7; l++)
                            heroFrames[i][j][6 + k * 7 + l] = l < 4 ? (byte) in.read() : in.read();
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // scans downward over this frame's fall distance and snaps the hero onto ground or a block
    private final boolean isGrounded() {
        // A rising hero is never grounded, so jumps pass up through tiles 1 and 2.
        if (verticalSpeed < 0) return false;
        boolean lt = false, rt = false;
        // Scans every pixel row from the feet down to where this tick's fall ends. At the top
        // speed of 200 that is 21 rows.
        int top = posY + 11, bottom = posY + 11 + verticalSpeed / 10;
        int l = posX - heroHalfWidth + 2, r = posX + heroHalfWidth - 2;
        for (int y = top; y <= bottom; y++) {
            int tile = getTile(l >> 3, y >> 3);
            lt |= tile == 1 || tile == 2;
            tile = getTile(r >> 3, y >> 3);
            rt |= tile == 1 || tile == 2;
            // The respawn point is saved only when both feet, 2 px inside the body's edges, find
            // ground at once.
            if (rt && lt) {
                respawnX = posX;
                respawnY = posY;
            }
            if (lt || rt) {
                // Places the feet on the top of the tile row that was hit, so the fall stops
                // exactly there.
                posY = (y >> 3 << 3) - 11;
                return true;
            }
            boolean blocked = false;
            for (int m = blocks.size() - 1; m >= 0; m--) {
                int[] platform = (int[]) blocks.elementAt(m);
                int left = platform[1];
                int right = left + platform[3];
                int topEdge = platform[2];
                int bottomEdge = topEdge + platform[4];
                // A block catches the hero when the scanned row is strictly inside it and either
                // foot or the centre lies strictly within its width; the feet are then set to that
                // row.
                if (y > topEdge && y < bottomEdge) {
                    blocked |= l > left && l < right;
                    blocked |= r > left && r < right;
                    blocked |= posX > left && posX < right;
                    if (blocked) {
                        posY = y - 11;
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
