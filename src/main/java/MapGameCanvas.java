/*
 * Runs a wrapping, tile-based space flight game on a full-screen MIDP canvas, driven by a state
 * machine. Each call of run does one step for the current st value, repaints synchronously, sleeps
 * to keep a period of about 125 ms and queues itself again with callSerially. St moves from splash
 * (-3) to language menu (-2), loading (-1), stage select (1), stage load (2), intro (3), wipe-in
 * (4), play (0), results (5) and new high score (6); during play, flg selects flight, out of fuel,
 * cleared, options or pause. Logic and paint share the same int fields, and several of them change
 * meaning with st, so paint can alter values that the next step reads. Positions live in a
 * 120-unit logical view that gn2 doubles to pixels, with the ship drawn at logical (48, 64) and
 * the map drawn around it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class MapGameCanvas extends Canvas implements Runnable {
    /**
     * Public and static. When nonzero, the next handler step clears it and, depending on the
     * state, reselects the current track and/or sets prevKeys to 1 so that a key still held is not
     * taken as a new press. The shown code only ever clears it.
     */
    public static int se;
    private int mapW;
    private int mapH;
    private Font font;
    private int fontHeight;
    private AppliMain midlet;
    /**
     * loopI, loopJ, tmpX, tmpY, cellX, cellY, sel and timer are scratch fields shared by logic and
     * paint. cellX, cellY, sel, viewCol and viewRow also carry state between steps in some st
     * values: the stage chooser, the intro pause, the start position and the wipe size.
     */
    int loopI;
    int loopJ;
    int tmpX;
    int tmpY;
    int viewCol;
    int viewRow;
    int cellX;
    int cellY;
    int sel;
    int timer;
    /**
     * Counts steps of the ending stage and also drives the blink of the pause text in drawgame.
     */
    int tick;
    int flameAdj;
    /**
     * Filled by chargimg from a single resource blob. Code across this class draws digit d with
     * sprites[49 + d].
     */
    Image[] sprites = new Image[96];
    private String[] text;
    private String[] langNames;
    private int lang = 0;
    private String[] labels;
    /**
     * Static, so the logo is decoded once and reused by the splash and loading screens.
     */
    private static Image logo = null;
    private boolean initflg = false;
    /**
     * Milliseconds left on the splash screen. run subtracts real elapsed time from it.
     */
    private long splashLeft = 1200L;
    /**
     * Number of sprites decoded so far, which drawload shows as a bar out of 97.
     */
    private int loaded = 0;
    /**
     * Shared by wrap and its callers. wrap replaces it with a fresh 10-slot buffer on every call.
     */
    private static String[] lines;
    // key sequence that unlocks every stage when typed on the stage select screen
    private static final int[] ang = {50, 52, 54, 51, 55, 57};
    /**
     * Index of the next expected entry in ang. It is static and only advances on stage select.
     */
    private static int angc = 0;
    private MidiPlayer soundPlayer;
    /**
     * Records whether the options menu was opened from pause, which decides where the 0x200000 key
     * returns to.
     */
    private boolean fromPause = false;
    /**
     * Code of the key currently held, or 0. Only one key is tracked at a time.
     */
    private int lastKey = 0;
    int gw;
    int gh;
    int ph;
    /**
     * Flag bit for lastKey from getKeyFlg, so at most one bit is set. prevKeys holds the previous
     * step's value for edge tests.
     */
    int keys;
    int prevKeys;
    /**
     * Advances once per step through chg, except while flg is 3 or 4, which freezes all
     * frame-based animation.
     */
    int frame;
    /**
     * Option index in the in-game menu. It also holds the frame at which play began, so drawgame
     * can time the start banner.
     */
    int optSel;
    int st;
    /**
     * Bit 2 draws tiles, bit 4 the fuel bar and bit 8 the ship. For example, 9 shows only the ship
     * and 15 shows everything.
     */
    int drawFlags;
    int showMap;
    int soundOn;
    long lastTime;
    String mes;
    InputStream in;
    /**
     * Logical pixel position of the ship's sprite corner, always halve(posX) and halve(posY).
     */
    int qx;
    int qy;
    /**
     * Ship position in half units, wrapped to twice the map size in logical pixels.
     */
    int posX;
    int posY;
    int prevX;
    int prevY;
    int drawX;
    int drawY;
    /**
     * Velocity. posX moves by vx/20 (truncated) per step, and the speed is capped at 180.
     */
    int vx;
    int vy;
    /**
     * Direction of travel, where 0, 1 and 2 are leftward level, up and down, and 3, 4 and 5 are
     * the rightward ones. It picks the ship frame in drawgame.
     */
    int dir;
    int flameIdx;
    int pose;
    int flicker;
    int thrustDir;
    int boost;
    int idleCnt;
    boolean thrusting;
    /**
     * Three rows of 8 offsets each, indexed by thrustDir plus 8 × (pose + boost), with row 0 used
     * while braking.
     */
    int[] flameDx = {16, 18, 20, -9, -8, -8, 4, 4, 16, 18, 20, -11, -8, -8, 4, 4, 16, 16, 18, -13, -10, -12, 4, 4};
    int[] flameDy = {6, 10, 0, 6, 12, 0, 16, -6, 6, 10, -4, 6, 12, 0, 16, -8, 6, 10, -6, 6, 10, -4, 16, -13};
    /**
     * Tile codes in row-major order, mapW × mapH, replaced by loadStage. Values 96..98 mark pop-up
     * effect slots left by collected stars.
     */
    byte[] mapData = new byte[1600];
    /**
     * Toggles every 4 frames and drives the blinking of tiles, the ship and HUD elements.
     */
    int blink;
    /**
     * Cell of the goal tile, shown on the mini map.
     */
    int goalX;
    int goalY;
    /**
     * Positive (1..40) while a jump runs, then -40 counting back up to 0 as recovery.
     */
    int jump;
    int spinIdx;
    /**
     * Sprite offsets added to tile 10's index, cycled through spinIdx.
     */
    int[] spinFrames = {0, 83, 0, 1, 0, 1, 83, 1, 83, 1, 83};
    /**
     * Same scheme as jump, counting 1..60, then -40 back to 0. warpX and warpY hold the target
     * centre.
     */
    int warp;
    int warpX;
    int warpY;
    /**
     * Fifty background stars, each with coordinates 0..255, shared by the three parallax layers.
     */
    int[] starCol = new int[50];
    int[] starX = new int[50];
    int[] starY = new int[50];
    /**
     * Per-layer parallax offsets, kept within ±512, ±768 and ±1024.
     */
    int scrollX1;
    int scrollX2;
    int scrollX3;
    int scrollY1;
    int scrollY2;
    int scrollY3;
    /**
     * After loadStage this equals the loaded map number. Stage 11 is the ending sequence.
     */
    int stage;
    /**
     * Highest stage offered in the chooser.
     */
    int maxStage;
    /**
     * Play sub-state: 0 flight, 1 out of fuel, 2 cleared, 3 options, 4 paused.
     */
    int flg;
    /**
     * Runs from 0 to 1402 and is shown as fuel/23 bar units, so a full tank is 60 units.
     */
    int fuel;
    int stars;
    int needStars;
    int totalStars;
    int score;
    int hiScore;
    /**
     * Meteor position in logical units. meteorX equal to 0 means no meteor.
     */
    int meteorX;
    int meteorY;
    int meteorLen;
    /**
     * Steps since the "enough stars" or "all stars" message appeared. The message shows while the
     * count is under 50.
     */
    int clearMsgCnt;
    int perfectMsgCnt;
    /**
     * Red channel of the sky, used for the low-fuel pulse.
     */
    int skyRed;
    /**
     * Three pop-up slots. popTime counts 12 steps down to 0, and popX/popY are anchored by
     * drawgame.
     */
    int[] popTime = new int[3];
    int[] popX = new int[3];
    int[] popY = new int[3];
    Random rand;
    /**
     * Concatenated image bytes. Each sprite is a slice of this array described by imgOffsets.
     */
    private byte[] img;
    private int[] imgOffsets;

    /**
     * Only stores the midlet and switches to full screen. All other fields are set by init, which
     * start calls.
     */
    public MapGameCanvas(final AppliMain m) {
        midlet = m;
        setFullScreenMode(true);
    }

    /**
     * Initialises once and runs the first step directly; every later step is queued by run itself.
     * An exception escaping that first call is logged together with the st value at that moment.
     */
    public final void start() {
        init();
        try {
            run();
        } catch (final Exception e) {
            error(">>>Stoped App By Err At Flg: " + st);
        }
    }

    /**
     * Sets every field to its default and sizes the play area as the screen minus the bottom label
     * bar. It then loads the saved settings, which may override the soundOn, lang, maxStage and
     * hiScore just set, followed by the language names and the star field. initflg is set last, so
     * paint draws nothing before this finishes.
     */
    private void init() {
        loopI = 0;
        loopJ = 0;
        tmpX = 0;
        tmpY = 0;
        viewCol = 0;
        viewRow = 0;
        cellX = 0;
        cellY = 0;
        sel = 0;
        timer = 0;
        tick = 0;
        gw = getWidth();
        gh = getHeight();
        // Play height. The rows below it belong to the label bar that drawhud draws.
        ph = gh - 18;
        // With a nonzero start value the first step sees prevKeys != 0, so a key held at launch
        // does not count as a fresh press.
        keys = 1;
        frame = 0;
        optSel = 0;
        // Starts on the splash screen, which run leaves after splashLeft runs out.
        st = -3;
        drawFlags = 0;
        showMap = 1;
        soundOn = 1;
        lastTime = 0L;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        qx = 0;
        qy = 0;
        posX = 0;
        posY = 0;
        drawX = 0;
        drawY = 0;
        vx = 0;
        vy = 0;
        dir = 0;
        flicker = 0;
        blink = 0;
        boost = 0;
        idleCnt = 0;
        thrusting = false;
        thrustDir = 0;
        pose = 0;
        fuel = 0;
        stars = 0;
        stage = 0;
        hiScore = 0;
        maxStage = 0;
        flg = 0;
        jump = 0;
        spinIdx = 0;
        warp = 0;
        warpX = 0;
        warpY = 0;
        needStars = 0;
        totalStars = 0;
        score = 0;
        meteorX = 0;
        meteorY = 0;
        meteorLen = 0;
        clearMsgCnt = 0;
        perfectMsgCnt = 0;
        skyRed = 0;
        mapW = 0;
        mapH = 0;
        goalX = 0;
        goalY = 0;
        scrollX1 = 0;
        scrollY1 = 0;
        scrollX2 = 0;
        scrollY2 = 0;
        scrollX3 = 0;
        scrollY3 = 0;
        se = 0;
        labels = new String[2];
        // Created before loadSettings, so it exists even if reading the settings fails.
        soundPlayer = new MidiPlayer(this);
        loadSettings();
        loadMenuText();
        ranstar();
        initflg = true;
    }

    /**
     * Each star gets colour channels in 128..255: a random byte below 128 has 128 added, so 37
     * becomes 165. Positions are random bytes in 0..255 that the layers later wrap into the
     * 120-unit view.
     */
    private void ranstar() {
        rand = new Random();
        for (loopI = 0; loopI < 50; loopI++) {
            loopJ = rand.nextInt() & 0xff;
            if (loopJ < 128) {
                loopJ += 128;
            }
            tmpX = rand.nextInt() & 0xff;
            if (tmpX < 128) {
                tmpX += 128;
            }
            tmpY = rand.nextInt() & 0xff;
            if (tmpY < 128) {
                tmpY += 128;
            }
            starCol[loopI] = makecol(loopJ, tmpX, tmpY);
            starX[loopI] = rand.nextInt() & 0xff;
            starY[loopI] = rand.nextInt() & 0xff;
        }
    }

    @Override
	public final void run() {
        // Edge tests elsewhere use (keys & bit) != 0 && (prevKeys & bit) == 0, so prevKeys must be
        // saved before keys is sampled again.
        prevKeys = keys;
        keys = getKeyFlg();
        soundPlayer.play();
        final long nt = System.currentTimeMillis();
        try {
            if (st == -2) {
                titleprg();
            } else if (st == 0) {
                gameprg();
            } else if (st == 3) {
                statup();
            } else if (st == 4) {
                statdw();
            } else if (st == 5) {
                rldres();
            } else if (st == 1) {
                // When stlvselprg asks for a stage load it returns false, and the next step is
                // queued at once without repaint or sleep, so loadStage runs on the very next
                // callback.
                if (!stlvselprg()) {
                    Display.getDisplay(midlet).callSerially(this);
                    return;
                }
            } else if (st == 6) {
                gmover();
            } else if (st == 2) {
                loadStage();
            }
            // chg advances frame, the spin animation and the meteor. It is skipped while paused.
            if (flg != 4) {
                chg();
            }
            // serviceRepaints makes paint finish before the step goes on, so drawing sees this
            // step's state and its own side effects land before the next step.
            repaint();
            serviceRepaints();
            // The first step has lastTime 0 and subtracts nothing. Later steps subtract real
            // elapsed time, so the 1200 ms splash lasts about ten steps at 125 ms each.
            if (st == -3) {
                if (lastTime > 0L) {
                    splashLeft -= nt - lastTime;
                }
                if (splashLeft <= 0L) {
                    st = -2;
                }
            }
            // Sleeps for whatever is left of a 125 ms period measured from nt, but at least 10 ms.
            // For example, a step that took 40 ms sleeps 85 ms.
            Thread.sleep(Math.max(10L, nt + 125L - System.currentTimeMillis()));
            lastTime = nt;
            // Requeues the next step. An exception thrown earlier in this try skips this line, so
            // stepping stops after the trace is printed.
            Display.getDisplay(midlet).callSerially(this);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One play step. flg 0 handles input, speed cap, movement, tile collisions and pickups. flg 3
     * runs the options menu, flg 4 pause, flg 1 the out-of-fuel sequence, and any other value the
     * stage-clear flight.
     */
    private void gameprg() throws IOException {
        if (flg == 0) {
            // On se, the track is reselected and prevKeys set to 1 so that only the edge tests
            // below still react this step.
            if (se != 0) {
                if (soundOn != 0) {
                    soundPlayer.selectTrack();
                }
                prevKeys = 1;
                se = 0;
            }
            // The ending stage ignores input and the menu keys, but still runs the physics and
            // collision below. Its ship and exit are handled at the end of this branch.
            if (stage != 11) {
                // Edge-triggered on flag 0x400000 (key code -7). Opens options with fromPause
                // false, so closing them returns straight to flight.
                if ((keys & 0x400000) != 0 && (prevKeys & 0x400000) == 0) {
                    setLeftLabel(text[1]);
                    setRightLabel(text[2]);
                    fromPause = false;
                    optSel = 0;
                    flg = 3;
                    return;
                }
                // Edge-triggered on flag 0x200000 (key code -6). Pauses and stops the music.
                if ((keys & 0x200000) != 0 && (prevKeys & 0x200000) == 0) {
                    setLeftLabel(text[4]);
                    optSel = 0;
                    if (soundOn != 0) {
                        soundPlayer.stop();
                    }
                    flg = 4;
                    return;
                }
                // pose falls back to 0 and thrust off unless a direction key below changes them.
                // pose 2 marks thrust against the current dir, which also adds 7 of extra braking.
                pose = 0;
                thrusting = false;
                // Input is ignored while a jump or warp counts up. The negative recovery counts
                // still allow control.
                if (jump <= 0 && warp <= 0) {
                    // loopI records which horizontal push was applied, so the vertical part only
                    // picks a diagonal thrustDir that agrees with it.
                    loopI = 0;
                    // Left is flag 0x10000 or numeric keys 1, 4 and 7 (flags 2, 0x10 and 0x80).
                    // From rest the first push is 28, then 4 per step, or 16 per step while also
                    // moving vertically.
                    if ((keys & 0x10000) != 0 || (keys & 2) != 0 || (keys & 0x10) != 0 || (keys & 0x80) != 0) {
                        loopI |= 0x10000;
                        thrustDir = 0;
                        thrusting = true;
                        if (vx == 0) {
                            vx -= 24;
                        }
                        vx -= 4;
                        if (vy != 0) {
                            vx -= 12;
                        }
                        if (dir == 3) {
                            pose = 2;
                            vx -= 7;
                        }
                    } else if ((keys & 0x40000) != 0 || (keys & 8) != 0 || (keys & 0x40) != 0
                            || (keys & 0x200) != 0) {
                        loopI |= 0x40000;
                        thrusting = true;
                        thrustDir = 3;
                        if (vx == 0) {
                            vx += 24;
                        }
                        vx += 4;
                        if (vy != 0) {
                            vx += 12;
                        }
                        if (dir == 0) {
                            pose = 2;
                            vx += 7;
                        }
                    }
                    // Up is flag 0x20000 or keys 1, 2 and 3. It adds 16 upward per step (20 from
                    // rest), plus 8 while moving sideways.
                    if ((keys & 0x20000) != 0 || (keys & 2) != 0 || (keys & 4) != 0 || (keys & 8) != 0) {
                        thrusting = true;
                        thrustDir = 6;
                        if (vy == 0) {
                            vy -= 4;
                        }
                        vy -= 12;
                        vy -= 4;
                        if (vx != 0) {
                            vy -= 8;
                        }
                        // Because keys holds a single flag, only key 1 can meet this test and give
                        // the up-left thrustDir 1. In the same way, only key 3 meets the next test
                        // for up-right.
                        if (((keys & 0x10000) != 0 || (keys & 2) != 0) && (loopI & 0x40000) == 0) {
                            thrustDir = 1;
                            if (dir == 5) {
                                pose = 2;
                                vx -= 7;
                                vy -= 7;
                            }
                        } else if (((keys & 0x40000) != 0 || (keys & 8) != 0) && (loopI & 0x10000) == 0) {
                            thrustDir = 4;
                            if (dir == 2) {
                                pose = 2;
                                vx += 7;
                                vy -= 7;
                            }
                        }
                    } else if ((keys & 0x80000) != 0 || (keys & 0x80) != 0 || (keys & 0x100) != 0
                            || (keys & 0x200) != 0) {
                        thrusting = true;
                        thrustDir = 7;
                        if (vy == 0) {
                            vy += 4;
                        }
                        vy += 14;
                        vy += 4;
                        // Only key 7 gives down-left (thrustDir 2), and only key 9 gives
                        // down-right (thrustDir 5).
                        if (((keys & 0x10000) != 0 || (keys & 0x80) != 0) && (loopI & 0x40000) == 0) {
                            thrustDir = 2;
                            if (dir == 4) {
                                pose = 2;
                                vx -= 7;
                                vy += 7;
                            }
                        } else if (((keys & 0x40000) != 0 || (keys & 0x200) != 0) && (loopI & 0x10000) == 0) {
                            thrustDir = 5;
                            if (dir == 1) {
                                pose = 2;
                                vx += 7;
                                vy += 7;
                            }
                        }
                    }
                }
            }
            // limit the speed to a radius of 180
            loopI = vx * vx;
            loopJ = vy * vy;
            if (loopI + loopJ > 32400) {
                // Gives vy its share of 180² and takes an integer square root by counting up to
                // the first loopJ with loopJ² >= loopI; vx gets the rest. For vx = vy = 150 the
                // sum is 45000 and loopI = 16200, so vy = 128; the remainder 32400 - 16384 = 16016
                // gives vx = 127. The ×10000 keeps precision, and the second product is at most
                // 10000 × 32400.
                loopI = loopJ * 10000 / (loopI + loopJ) * 32400 / 10000;
                for (loopJ = 0; loopJ * loopJ < loopI; loopJ++) {
                }
                vy = vy < 0 ? -loopJ : loopJ;
                loopI = 32400 - loopJ * loopJ;
                for (loopJ = 0; loopJ * loopJ < loopI; loopJ++) {
                }
                vx = vx < 0 ? -loopJ : loopJ;
            }
            loopI = vx;
            loopJ = vy;
            // idleCnt counts steps with no key, both speeds under 20 and no jump or warp. It
            // resets when any of those changes and also after 66, so the idle frames drawn above
            // 50 repeat every 67 steps.
            if (keys != 0 || Math.abs(loopI) >= 20 || Math.abs(loopJ) >= 20 || jump != 0 || warp != 0
                    || ++idleCnt > 66) {
                idleCnt = 0;
            }
            // The previous position is kept for the slope responses and for undoing a move when a
            // tile-10 touch sets sel.
            prevX = posX;
            prevY = posY;
            // vx/2/10 truncates toward zero, so speeds under 20 do not move the ship. The 180 cap
            // moves 9 half units, which is 4.5 logical pixels, per step.
            posX += loopI / 2 / 10;
            posY += loopJ / 2 / 10;
            // Both axes wrap. For example, mapW 40 gives a width of 960 half units, so posX -5
            // becomes 955. One correction is enough because a step is far smaller than the map.
            loopI = twice(mapW * 12);
            loopJ = twice(mapH * 12);
            if (posX < 0) {
                posX = loopI + posX;
            }
            if (posX >= loopI) {
                posX -= loopI;
            }
            if (posY < 0) {
                posY = loopJ + posY;
            }
            if (posY >= loopJ) {
                posY -= loopJ;
            }
            qx = halve(posX);
            qy = halve(posY);
            // viewCol and viewRow are the cell four cells up and left of the ship's cell, wrapped
            // once. For example, qx 30 is cell 2, so viewCol becomes mapW - 2. Collision then
            // checks cells +1..+6 on each axis around the 20-unit ship.
            viewCol = qx / 12 - 4 < 0 ? mapW + (qx / 12 - 4) : qx / 12 - 4;
            viewRow = qy / 12 - 4 < 0 ? mapH + (qy / 12 - 4) : qy / 12 - 4;
            // Rows are scanned top to bottom, and no collisions or pickups happen while warp is
            // positive. sel is reset per row; if a tile-10 touch sets it, the move is undone at
            // the end of that row.
            for (loopI = 1; loopI < 7 && warp <= 0; loopI++) {
                sel = 0;
                for (loopJ = 1; loopJ < 7; loopJ++) {
                    // The remainder is folded into 0..mapW-1 by hand because Java's % keeps the
                    // sign.
                    tmpX = (viewCol + loopJ) % mapW < 0 ? mapW + (viewCol + loopJ) % mapW : (viewCol + loopJ) % mapW;
                    tmpY = (viewRow + loopI) % mapH < 0 ? mapH + (viewRow + loopI) % mapH : (viewRow + loopI) % mapH;
                    if (mapData[tmpY * mapW + tmpX] != 0) {
                        cellX = tmpX;
                        cellY = tmpY;
                        // Near the seam a hit cell may lie on the far side of the wrap. Shifting
                        // it by the map size places it beside the ship, so a ship in column 2 and
                        // a tile in column mapW-1 give cellX -1.
                        if (qx / 12 < 5 && tmpX > mapW - 5) {
                            cellX -= mapW;
                        } else if (qx / 12 > mapW - 5 && tmpX < 5) {
                            cellX += mapW;
                        }
                        if (qy / 12 < 5 && tmpY > mapH - 5) {
                            cellY -= mapH;
                        } else if (qy / 12 > mapH - 5 && tmpY < 5) {
                            cellY += mapH;
                        }
                        // From here cellX and cellY are the tile's top-left corner in logical
                        // pixels. The ship's hit box is qx+3..qx+17 by qy+3..qy+17.
                        cellX *= 12;
                        cellY *= 12;
                        // Type 5 is a solid box spanning cellX+2..cellX+10 and cellY+1..cellY+11.
                        // If the ship overlaps its rows, it is pushed out left or right by
                        // whichever hit-box edge lies inside, and speed toward the box is zeroed;
                        // the same is then done for columns.
                        if (mapData[tmpY * mapW + tmpX] == 5) {
                            if (qy + 3 < cellY + 10 && qy + 20 - 3 > cellY + 2) {
                                if (qx + 20 - 3 >= cellX + 2 && qx + 20 - 3 < cellX + 10) {
                                    posX = twice(cellX + 2 - 20 + 3);
                                    qx = halve(posX);
                                    if (vx > 0) {
                                        vx = 0;
                                    }
                                } else if (qx + 3 >= cellX + 2 && qx + 3 < cellX + 10) {
                                    posX = twice(cellX + 10 - 3);
                                    qx = halve(posX);
                                    if (vx < 0) {
                                        vx = 0;
                                    }
                                }
                            }
                            if (qx + 3 < cellX + 9 && qx + 20 - 3 > cellX + 3) {
                                if (qy + 20 - 3 >= cellY + 1 && qy + 20 - 3 < cellY + 11) {
                                    posY = twice(cellY + 1 - 20 + 3);
                                    qy = halve(posY);
                                    if (vy > 0) {
                                        vy = 0;
                                    }
                                } else if (qy + 3 >= cellY + 1 && qy + 3 < cellY + 11) {
                                    posY = twice(cellY + 11 - 3);
                                    qy = halve(posY);
                                    if (vy < 0) {
                                        vy = 0;
                                    }
                                }
                            }
                        } else if (mapData[tmpY * mapW + tmpX] == 6) {
                            if ((qy + 3 > cellY + 4 && qy + 3 < cellY + 11
                                    || qy + 10 > cellY + 4 && qy + 10 < cellY + 11
                                    || qy + 20 - 3 > cellY + 4 && qy + 20 - 3 < cellY + 11) && qx + 3 >= cellX + 5
                                    && qx + 3 < cellX + 13) {
                                posX = twice(cellX + 11 - 3);
                                qx = halve(posX);
                                if (vx < 0) {
                                    vx = 0;
                                }
                            } else if ((qx + 3 > cellX + 4 && qx + 3 < cellX + 11
                                    || qx + 10 > cellX + 4 && qx + 10 < cellX + 11
                                    || qx + 20 - 3 > cellX + 4 && qx + 20 - 3 < cellX + 11) && qy + 3 >= cellY + 5
                                    && qy + 3 < cellY + 13) {
                                posY = twice(cellY + 11 - 3);
                                qy = halve(posY);
                                if (vy < 0) {
                                    vy = 0;
                                }
                            } else if (cellX + 2 >= qx + 3 && cellX + 2 < qx + 20 - 3 && cellY + 12 >= qy + 3
                                    && cellY + 12 < qy + 20 - 3
                                    || cellX + 12 >= qx + 3 && cellX + 12 < qx + 20 - 3 && cellY + 2 >= qy + 3
                                    && cellY + 2 < qy + 20 - 3
                                    || qx + 20 - 3 <= cellX + 12 && qy + 20 - 3 <= cellY + 12
                                    && cellX + 12 - (qx + 20 - 3) + (cellY + 12 - (qy + 20 - 3)) <= 8) {
                                timer = 4;
                                // Integer division comes first. For example, 100 becomes 95, while
                                // any speed under 20 becomes 0.
                                vx = vx / 20 * 19;
                                vy = vy / 20 * 19;
                                // Once horizontal speed is under 20, the vertical move is undone
                                // and downward speed cleared, so the ship cannot sink into the
                                // slant.
                                if (Math.abs(vx) < 20) {
                                    posY = prevY;
                                    qy = halve(posY);
                                    if (vy > 0) {
                                        vy = 0;
                                    }
                                }
                                if (vx < 0) {
                                    posX = prevX - timer;
                                    qx = halve(posX);
                                } else if (vy < 0 || vx * 10 / (vy + 1) > 10) {
                                    posY = prevY - timer;
                                    qy = halve(posY);
                                } else {
                                    posX = prevX - timer;
                                    qx = halve(posX);
                                }
                                if (qx + 20 - 3 >= cellX + 12 && qy + 20 - 3 >= cellY) {
                                    qy = cellY - 20 + 3 + 2;
                                    posY = twice(qy);
                                }
                                if (qy + 20 - 3 >= cellY + 12 && qx + 20 - 3 >= cellX) {
                                    qx = cellX - 20 + 3 + 2;
                                    posX = twice(qx);
                                }
                            }
                        } else if (mapData[tmpY * mapW + tmpX] == 7) {
                            if ((qy + 3 > cellY + 4 && qy + 3 < cellY + 11
                                    || qy + 10 > cellY + 4 && qy + 10 < cellY + 11
                                    || qy + 20 - 3 > cellY + 4 && qy + 20 - 3 < cellY + 11) && qx + 20 - 3 >= cellX
                                    && qx + 20 - 3 < cellX + 5) {
                                posX = twice(cellX - 20 + 3);
                                qx = halve(posX);
                                if (vx > 0) {
                                    vx = 0;
                                }
                            } else if ((qx + 3 > cellX && qx + 3 < cellX + 8 || qx + 10 > cellX && qx + 10 < cellX + 8
                                    || qx + 20 - 3 > cellX && qx + 20 - 3 < cellX + 8) && qy + 3 >= cellY + 5
                                    && qy + 3 < cellY + 13) {
                                posY = twice(cellY + 11 - 3);
                                qy = halve(posY);
                                if (vy < 0) {
                                    vy = 0;
                                }
                            } else if (cellX + 9 >= qx + 3 && cellX + 9 < qx + 20 - 3 && cellY + 12 >= qy + 3
                                    && cellY + 12 < qy + 20 - 3
                                    || cellX >= qx + 3 && cellX < qx + 20 - 3 && cellY + 2 >= qy + 3
                                    && cellY + 2 < qy + 20 - 3
                                    || qx + 3 >= cellX && qy + 20 - 3 <= cellY + 12
                                    && qx - cellX + (cellY + 12 - (qy + 20 - 3)) <= 6) {
                                vx = vx / 20 * 19;
                                vy = vy / 20 * 19;
                                timer = 4;
                                if (vx > 0) {
                                    posX = prevX + timer;
                                    qx = halve(posX);
                                } else if (vy < 0 || -vx * 10 / (vy + 1) > 10) {
                                    posY = prevY - timer;
                                    qy = halve(posY);
                                } else {
                                    posX = prevX + timer;
                                    qx = halve(posX);
                                }
                                if (qx + 3 <= cellX && qy + 20 - 3 >= cellY) {
                                    qy = cellY - 20 + 3;
                                    posY = twice(qy);
                                }
                                if (qy + 20 - 3 >= cellY + 12 && qx + 3 <= cellX && vx <= 0) {
                                    qx = cellX + 9 - 3;
                                    posX = twice(qx);
                                }
                            }
                        } else if (mapData[tmpY * mapW + tmpX] == 8) {
                            if ((qy + 3 > cellY && qy + 3 < cellY + 8 || qy + 10 > cellY && qy + 10 < cellY + 8
                                    || qy + 20 - 3 > cellY && qy + 20 - 3 < cellY + 8) && qx + 3 >= cellX + 5
                                    && qx + 3 < cellX + 13) {
                                posX = twice(cellX + 11 - 3);
                                qx = halve(posX);
                                if (vx < 0) {
                                    vx = 0;
                                }
                            } else if ((qx + 3 > cellX + 4 && qx + 3 < cellX + 11
                                    || qx + 10 > cellX + 4 && qx + 10 < cellX + 11
                                    || qx + 20 - 3 > cellX + 4 && qx + 20 - 3 < cellX + 11) && qy + 20 - 3 >= cellY
                                    && qy + 20 - 3 < cellY + 5) {
                                posY = twice(cellY - 20 + 3);
                                qy = halve(posY);
                                if (vy > 0) {
                                    vy = 0;
                                }
                            } else if (cellX + 2 >= qx + 3 && cellX + 2 < qx + 20 - 3 && cellY >= qy
                                    && cellY < qy + 20 - 3
                                    || cellX + 12 >= qx + 3 && cellX + 12 < qx + 20 && cellY + 8 >= qy + 3
                                    && cellY + 8 < qy + 20 - 3
                                    || qx + 20 - 3 <= cellX + 12 && qy >= cellY
                                    && cellX + 12 - (qx + 20 - 3) + (qy - cellY) <= 6) {
                                vx = vx / 20 * 19;
                                vy = vy / 20 * 19;
                                timer = 4;
                                if (vx < 0) {
                                    posX = prevX - timer;
                                    qx = halve(posX);
                                } else if (vy > 0 || vx * 10 / (-vy + 1) > 10) {
                                    posY = prevY + timer;
                                    qy = halve(posY);
                                } else {
                                    posX = prevX - timer;
                                    qx = halve(posX);
                                }
                                if (qx + 20 - 3 >= cellX + 12 && qy + 3 <= cellY + 12) {
                                    qy = cellY + 10 - 3;
                                    posY = twice(qy);
                                }
                                if (qy + 3 <= cellY && qx + 20 - 3 >= cellX) {
                                    qx = cellX - 20 + 3 + 2;
                                    posX = twice(qx);
                                }
                            }
                        } else if (mapData[tmpY * mapW + tmpX] == 9) {
                            if ((qy + 3 > cellY && qy + 3 < cellY + 8 || qy + 10 > cellY && qy + 10 < cellY + 8
                                    || qy + 20 - 3 > cellY && qy + 20 - 3 < cellY + 8) && qx + 20 - 3 >= cellX
                                    && qx + 20 - 3 < cellX + 5) {
                                posX = twice(cellX - 20 + 3);
                                qx = halve(posX);
                                if (vx > 0) {
                                    vx = 0;
                                }
                            } else if ((qx + 3 > cellX && qx + 3 < cellX + 9 || qx + 10 > cellX && qx + 10 < cellX + 9
                                    || qx + 20 - 3 > cellX && qx + 20 - 3 < cellX + 9) && qy + 20 - 3 >= cellY
                                    && qy + 20 - 3 < cellY + 5) {
                                posY = twice(cellY - 20 + 3);
                                qy = halve(posY);
                                if (vy > 0) {
                                    vy = 0;
                                }
                            } else if (cellX + 9 >= qx + 3 && cellX + 9 < qx + 20 - 3 && cellY >= qy
                                    && cellY < qy + 20 - 3
                                    || cellX >= qx && cellX < qx + 20 - 3 && cellY + 8 >= qy + 3
                                    && cellY + 8 < qy + 20 - 3
                                    || qx >= cellX && qy >= cellY && qx - cellX + (qy - cellY) <= 6) {
                                vx = vx / 20 * 19;
                                vy = vy / 20 * 19;
                                timer = 4;
                                if (vx > 0) {
                                    posX = prevX + timer;
                                    qx = halve(posX);
                                } else if (vy > 0 || vx * 10 / (vy - 1) > 10) {
                                    posY = prevY + timer;
                                    qy = halve(posY);
                                } else {
                                    posX = prevX + timer;
                                    qx = halve(posX);
                                }
                                if (qx + 3 <= cellX && qy + 3 <= cellY + 12) {
                                    qy = cellY + 10 - 3;
                                    posY = twice(qy);
                                }
                                if (qy + 3 <= cellY && qx + 3 <= cellX + 9) {
                                    qx = cellX + 9 - 3;
                                    posX = twice(qx);
                                }
                            }
                        } else if (mapData[tmpY * mapW + tmpX] == 1) {
                            // fuel pickup
                            if (qx + 3 <= cellX + 10 && qx + 20 - 3 >= cellX + 1 && qy + 3 <= cellY + 12
                                    && qy + 20 - 3 >= cellY) {
                                // 467 is a third of the 1402 maximum, about 20 of the 60 bar
                                // units. The result is capped, and the tile is emptied so it
                                // counts once.
                                fuel += 467;
                                if (fuel > 1402) {
                                    fuel = 1402;
                                }
                                mapData[tmpY * mapW + tmpX] = 0;
                            }
                        } else if (mapData[tmpY * mapW + tmpX] == 12) {
                            // star pickup; the tile becomes a free pop-up effect slot, or empty if none is free
                            if (qx + 3 <= cellX + 18 && qx + 20 - 3 >= cellX && qy + 3 <= cellY + 12 + 3
                                    && qy + 20 - 3 >= cellY - 3) {
                                stars++;
                                // Takes the first of the three slots whose time is out and gives
                                // it 12 steps. After the loop timer is that slot, or 3 when all
                                // are busy. drawgame later anchors the effect at tile 96 + slot
                                // and empties the tile when the slot's time runs out.
                                for (timer = 0; timer < 3; timer++) {
                                    if (popTime[timer] <= 0) {
                                        popTime[timer] = 12;
                                        break;
                                    }
                                }
                                mapData[tmpY * mapW + tmpX] = (byte) (timer < 3 ? 96 + timer : 0);
                            }
                        } else if (mapData[tmpY * mapW + tmpX] == 10) {
                            if (qx + 3 <= cellX + 9 && qx + 20 - 3 >= cellX + 2 && qy + 3 <= cellY + 11
                                    && qy + 20 - 3 >= cellY + 1) {
                                if (jump == 0) {
                                    jump = 1;
                                    sel = 1;
                                } else {
                                    if (qy + 3 > cellY + 1 && qy + 3 < cellY + 11
                                            || qy + 10 > cellY + 1 && qy + 10 < cellY + 11
                                            || qy + 20 - 3 > cellY + 1 && qy + 20 - 3 < cellY + 11) {
                                        if (qx + 20 - 3 >= cellX + 2 && qx + 20 - 3 < cellX + 6 + 2) {
                                            posX = twice(cellX + 2 - 20 + 3);
                                            qx = halve(posX);
                                            if (vx > 0) {
                                                vx = 0;
                                            }
                                        } else if (qx + 3 >= cellX + 6 - 3 && qx + 3 < cellX + 9) {
                                            posX = twice(cellX + 9 - 3);
                                            qx = halve(posX);
                                            if (vx < 0) {
                                                vx = 0;
                                            }
                                        }
                                    }
                                    if (qx + 3 > cellX + 2 && qx + 3 < cellX + 9
                                            || qx + 10 > cellX + 2 && qx + 10 < cellX + 9
                                            || qx + 20 - 3 > cellX + 2 && qx + 20 - 3 < cellX + 9) {
                                        if (qy + 20 - 3 >= cellY + 1 && qy + 20 - 3 < cellY + 6 + 1) {
                                            posY = twice(cellY + 1 - 20 + 3);
                                            qy = halve(posY);
                                            if (vy > 0) {
                                                vy = 0;
                                            }
                                        } else if (qy + 3 >= cellY + 6 - 1 && qy + 3 < cellY + 11) {
                                            posY = twice(cellY + 11 - 3);
                                            qy = halve(posY);
                                            if (vy < 0) {
                                                vy = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (mapData[tmpY * mapW + tmpX] == 14) {
                            if (qx + 3 <= cellX + 22 && qx + 20 - 3 >= cellX + 2 && qy + 3 <= cellY + 22
                                    && qy + 20 - 3 >= cellY + 2 && warp == 0) {
                                warp = 1;
                                warpX = cellX + 12;
                                warpY = cellY + 12;
                                vx = 0;
                                if (warpX - (qx + 10) > 0) {
                                    vx = 20;
                                }
                                if (warpX - (qx + 10) < 0) {
                                    vx = -20;
                                }
                                vy = 0;
                                if (warpY - (qy + 10) > 0) {
                                    vy = 20;
                                }
                                if (warpY - (qy + 10) < 0) {
                                    vy = -20;
                                }
                            }
                        } else if (mapData[tmpY * mapW + tmpX] == 3) {
                            // goal
                            if (qy + 3 > cellY + 14 && qy + 3 < cellY + 23
                                    || qy + 10 > cellY + 14 && qy + 10 < cellY + 23
                                    || qy + 20 - 3 > cellY + 14 && qy + 20 - 3 < cellY + 23) {
                                // The goal's solid part lies 14..23 units below its corner. The
                                // ship is pushed out sideways when its rows overlap that band,
                                // then vertically when its columns overlap the tile.
                                if (qx + 20 - 3 >= cellX && qx + 20 - 3 < cellX + 12) {
                                    posX = twice(cellX - 20 + 3);
                                    qx = halve(posX);
                                    if (vx > 0) {
                                        vx = 0;
                                    }
                                } else if (qx + 3 >= cellX + 12 && qx + 3 < cellX + 24) {
                                    posX = twice(cellX + 24 - 3);
                                    qx = halve(posX);
                                    if (vx < 0) {
                                        vx = 0;
                                    }
                                }
                            }
                            if (qx + 3 > cellX && qx + 3 < cellX + 23 || qx + 10 > cellX && qx + 10 < cellX + 23
                                    || qx + 20 - 3 > cellX && qx + 20 - 3 < cellX + 23) {
                                if (qy + 20 - 3 >= cellY + 14 && qy + 20 - 3 < cellY + 14 + 5) {
                                    posY = twice(cellY + 14 - 20 + 3);
                                    qy = halve(posY);
                                    if (vy > 0) {
                                        vy = 0;
                                    }
                                } else if (qy + 3 >= cellY + 12 && qy + 3 < cellY + 24) {
                                    posY = twice(cellY + 24 - 3);
                                    qy = halve(posY);
                                    if (vy < 0) {
                                        vy = 0;
                                    }
                                }
                            }
                            // Landing needs the ship over the middle of the pad and at least
                            // needStars collected. Flight stops, the labels clear, track 2 is
                            // selected and flg 2 starts the clear sequence.
                            if (qx <= cellX + 24 - 10 && qx + 20 >= cellX + 10 && qy <= cellY + 12 + 2
                                    && qy + 20 - 3 >= cellY + 12 && stars >= needStars) {
                                vx = 0;
                                vy = 0;
                                jump = 0;
                                warp = 0;
                                setRightLabel("");
                                setLeftLabel("");
                                if (soundOn != 0) {
                                    soundPlayer.stop();
                                    soundPlayer.trackIndex = 2;
                                    soundPlayer.selectTrack();
                                }
                                flg = 2;
                            }
                        }
                    }
                }
                // A tile-10 touch in this row puts the ship back where it was and stops it.
                if (sel != 0) {
                    posX = prevX;
                    posY = prevY;
                    qx = halve(posX);
                    qy = halve(posY);
                    vx = 0;
                    vy = 0;
                }
            }
            // The three parallax layers scroll against the ship's step at 1, 1.5 and 2 times its
            // size. Each is kept within one period (512, 768, 1024), which is twice the layer's
            // star spread because drawgame halves the offset.
            scrollX1 -= vx / 2 / 10;
            scrollX1 %= 512;
            scrollY1 -= vy / 2 / 10;
            scrollY1 %= 512;
            scrollX2 -= vx / 2 / 10 + vx / 2 / 10 / 2;
            scrollX2 %= 768;
            scrollY2 -= vy / 2 / 10 + vy / 2 / 10 / 2;
            scrollY2 %= 768;
            scrollX3 -= vx / 2 / 10 * 2;
            scrollX3 %= 1024;
            scrollY3 -= vy / 2 / 10 + vy / 2 / 10;
            scrollY3 %= 1024;
            // loopI and loopJ now hold |vx| and |vy|. The diagonal dir wins when vertical speed is
            // at least the horizontal. With no horizontal step the side is kept and only the
            // vertical part changes; at rest the vertical part is dropped.
            loopI = Math.abs(vx);
            loopJ = Math.abs(vy);
            if (vx / 2 / 10 < 0) {
                dir = 0;
                if (loopI <= loopJ) {
                    dir = vy < 0 ? 1 : 2;
                }
            } else if (vx / 2 / 10 > 0) {
                dir = 3;
                if (loopI <= loopJ) {
                    dir = vy < 0 ? 4 : 5;
                }
            } else if (vy / 2 / 10 < 0) {
                if (dir == 0 || dir == 2) {
                    dir = 1;
                }
                if (dir == 3 || dir == 5) {
                    dir = 4;
                }
            } else if (vy / 2 / 10 > 0) {
                if (dir == 0 || dir == 1) {
                    dir = 2;
                }
                if (dir == 3 || dir == 4) {
                    dir = 5;
                }
            } else {
                if (dir == 1 || dir == 2) {
                    dir = 0;
                }
                if (dir == 4 || dir == 5) {
                    dir = 3;
                }
            }
            // Fuel drains 2 per step, so a full tank reaches empty after about 690 steps, roughly
            // 86 seconds.
            fuel -= 2;
            boost = 0;
            // pose 1 is used above speed 60. Above 120, boost is set when thrusting along the
            // direction of travel, where straight up or down counts for either matching diagonal.
            if (pose != 2 && loopI * loopI + loopJ * loopJ > 3600) {
                pose = 1;
                if (loopI * loopI + loopJ * loopJ > 14400) {
                    if (dir == thrustDir) {
                        boost = 1;
                    }
                    if (thrustDir == 6 && (dir == 1 || dir == 4)) {
                        boost = 1;
                    }
                    if (thrustDir == 7 && (dir == 2 || dir == 5)) {
                        boost = 1;
                    }
                }
            }
            // jump counts 1..40, then becomes -40 and climbs back to 0. Positive means airborne
            // with no input; negative is a recovery in which the ship flashes and tile 10 stays
            // solid.
            if (jump != 0 && ++jump > 40) {
                jump = -40;
            }
            // While warp is positive, each axis stops once the ship's centre (qx+10) is within one
            // unit of the target. The counter runs 1..60 and then -40 back up to 0.
            if (warp != 0) {
                if (warp > 0) {
                    if (qx + 10 <= warpX + 1 && qx + 10 >= warpX - 1) {
                        vx = 0;
                    }
                    if (qy + 10 <= warpY + 1 && qy + 10 >= warpY - 1) {
                        vy = 0;
                    }
                }
                if (++warp > 60) {
                    warp = -40;
                }
            }
            // Fuel is out once fewer than 23 units remain, which is an empty bar. The ship stops
            // with a small downward speed, track 3 plays, and flg 1 runs the crash sequence, which
            // reuses vx as a step counter.
            if (fuel / 23 <= 0) {
                fuel = 0;
                vx = 0;
                vy = 2;
                jump = 0;
                warp = 0;
                timer = 9;
                setRightLabel("");
                setLeftLabel("");
                if (soundOn != 0) {
                    soundPlayer.stop();
                    soundPlayer.trackIndex = 3;
                    soundPlayer.selectTrack();
                }
                flg = 1;
            }
            if (stage == 11) {
                // ending sequence
                vx = 38;
                // drawX walks from -20 by one unit every 4 ticks. The map keeps scrolling because
                // vx is held at 38.
                drawX = -20 + tick / 4;
                drawY = 64;
                dir = 3;
                fuel = 128;
                pose = 1;
                thrusting = true;
                thrustDir = 3;
                tick++;
                // The ending waits for flag 0x400000, or after tick 760 for a fresh press with no
                // key held the step before. The score is compared before hiScore is updated, so a
                // new record leads to the st 6 screen.
                if ((keys & 0x400000) == 0 && (tick <= 760 || prevKeys != 0 || keys == 0)) {
                    return;
                }
                cellX = 0;
                cellY = 0;
                sel = 0;
                timer = 0;
                if (soundOn != 0) {
                    soundPlayer.stop();
                }
                if (score > hiScore) {
                    setRightLabel("");
                    setLeftLabel("");
                    st = 6;
                } else {
                    setRightLabel(text[3]);
                    st = 1;
                }
                if (score > hiScore) {
                    hiScore = score;
                }
            }
            return;
        }
        // Options menu. Up or down (flags or keys 2 and 8) choose between map and sound, and
        // select (0x100000 or key 5) toggles the choice, restarting track 1 when sound turns on.
        // These keys only act after a step with no key held.
        if (flg == 3) {
            if (se != 0) {
                if (soundOn != 0) {
                    soundPlayer.selectTrack();
                }
                prevKeys = 1;
                se = 0;
            }
            if (prevKeys == 0) {
                if ((keys & 0x20000) != 0 || (keys & 4) != 0) {
                    optSel = 0;
                }
                if ((keys & 0x80000) != 0 || (keys & 0x100) != 0) {
                    optSel = 1;
                }
                if ((keys & 0x100000) != 0 || (keys & 0x20) != 0) {
                    if (optSel == 0) {
                        showMap ^= 1;
                    } else {
                        soundOn ^= 1;
                        if (soundOn != 0) {
                            soundPlayer.trackIndex = 1;
                            soundPlayer.selectTrack();
                        } else {
                            soundPlayer.stop();
                        }
                    }
                }
            }
            // 0x200000 closes the menu: back to pause if it was opened from there, otherwise
            // straight to flight.
            if ((keys & 0x200000) != 0 && (prevKeys & 0x200000) == 0) {
                if (fromPause) {
                    setLeftLabel(text[4]);
                    setRightLabel(text[6]);
                    flg = 4;
                    if (soundOn != 0) {
                        soundPlayer.stop();
                        return;
                    }
                } else {
                    setLeftLabel(text[15]);
                    setRightLabel(text[6]);
                    flg = 0;
                }
                return;
            }
            // 0x400000 quits to stage select. skyRed is cleared so the next stage does not start
            // tinted.
            if ((keys & 0x400000) != 0 && (prevKeys & 0x400000) == 0) {
                setLeftLabel("");
                setRightLabel(text[3]);
                cellX = 0;
                cellY = 0;
                sel = 0;
                skyRed = 0;
                st = 1;
                if (soundOn != 0) {
                    soundPlayer.stop();
                }
                return;
            }
        } else if (flg == 4) {
            // Pause. Labels are rewritten every step. 0x200000 resumes with track 1, and 0x400000
            // opens options remembering that it came from pause.
            setLeftLabel(text[4]);
            setRightLabel(text[6]);
            if (se != 0) {
                if (soundOn != 0) {
                    soundPlayer.selectTrack();
                }
                se = 0;
            }
            if ((keys & 0x200000) != 0 && (prevKeys & 0x200000) == 0) {
                setRightLabel(text[6]);
                setLeftLabel(text[15]);
                flg = 0;
                if (soundOn != 0) {
                    soundPlayer.trackIndex = 1;
                    soundPlayer.selectTrack();
                }
                return;
            }
            if ((keys & 0x400000) != 0 && (prevKeys & 0x400000) == 0) {
                setLeftLabel(text[1]);
                setRightLabel(text[2]);
                fromPause = true;
                optSel = 0;
                flg = 3;
                return;
            }
        } else if (flg == 1) {
            // out of fuel
            pose = 19;
            dir = 0;
            idleCnt = 0;
            boost = 0;
            thrusting = false;
            // vx counts steps: at 20 the crash track starts. After that, drawX moves to 120, the
            // right edge of the view, and vy grows by 3 per step as the spark radius. When vx
            // passes 120, 1000 per star is added and the game returns to stage select, or to st 6
            // on a new high score.
            if (vx == 20 && soundOn != 0) {
                soundPlayer.stop();
                soundPlayer.trackIndex = 7;
                soundPlayer.selectTrack();
            }
            if (vx++ > 20) {
                drawX = 120;
                vy += 3;
                if (vx > 120) {
                    score += stars * 1000;
                    st = 1;
                    if (score > hiScore) {
                        st = 6;
                    } else {
                        setRightLabel(text[3]);
                    }
                    if (score > hiScore) {
                        hiScore = score;
                    }
                    cellX = 0;
                    cellY = 0;
                    sel = 0;
                    timer = 0;
                    return;
                }
            }
        } else {
            // stage cleared
            pose = 25;
            dir = 0;
            idleCnt = 0;
            skyRed = 0;
            boost = 0;
            thrusting = false;
            // vx counts steps: after 24 the ship turns upward and accelerates, with vy growing by
            // (vx-20)/4, until drawY is above -40. The bonus is then 1000 per star, 10000 for all
            // stars and 50 per fuel unit. For example, 8 of 8 stars with fuel 690 give 8000 +
            // 10000 + 30×50 = 19500.
            if (vx++ > 24) {
                dir = 4;
                pose = 0;
                thrustDir = 6;
                thrusting = true;
                vy += (vx - 20) / 4;
                drawY -= vy;
                if (drawY < -40) {
                    score = score + stars * 1000 + (stars == totalStars ? 10000 : 0) + fuel / 23 * 50;
                    // Unlocks the next stage in the chooser, up to 10, so the ending stage 11 is
                    // not unlocked here.
                    if (stage + 1 > maxStage && stage < 10) {
                        maxStage = stage + 1;
                    }
                    timer = 0;
                    boost = 0;
                    thrusting = false;
                    vx = 0;
                    // drawFlags 1 hides map, ship and bar for the result screen, which st 5
                    // reveals as timer rises.
                    drawFlags = 1;
                    st = 5;
                }
            }
        }
    }

    /**
     * Stage intro (st 3). The ship flies in from drawX -20 at 2 units per step and stops at 50 for
     * about 25 steps while the stage number and star counts show. It then flies past 140, and a
     * wipe grows 6 per step. drawFlags 9 keeps tiles undrawn, so drawgame does not overwrite the
     * start position held in cellY and sel.
     */
    private void statup() {
        if (se != 0) {
            if (soundOn != 0) {
                soundPlayer.selectTrack();
            }
            se = 0;
        }
        // During the pause at drawX 50, cellX counts steps: idleCnt 51 switches to the idle frame,
        // and from step 16 viewRow picks its second frame. viewCol still holds the frame at which
        // the pause began.
        if (drawX == 50) {
            pose = 0;
            thrusting = false;
            if (cellX++ == 8) {
                idleCnt = 51;
            }
            if (cellX == 16) {
                viewRow = 1;
            }
            // About 25 frames after the pause began, drawX moves to 51 so the next step takes the
            // flying branch again.
            if (frame > viewCol + 24) {
                idleCnt = 0;
                thrusting = true;
                drawX++;
                return;
            }
        } else {
            scrollX1--;
            scrollX2 -= 2;
            scrollX3 -= 4;
            drawX += 2;
            drawY = 94;
            dir = 3;
            pose = 1;
            thrusting = true;
            thrustDir = 3;
            // The wipe limit is 66, except for stages 1, 5, 8 and 10 once timer is 0, where it is
            // half the longer screen side because their triangle wipe uses viewRow in raw pixels.
            // On the first step past 140, timer is still 1 from loadStage, so that step uses 66.
            final int limit = st != 3 && st != 4 || timer != 0 || stage != 1 && stage != 5 && stage != 8 && stage != 10
                    ? 66 : (ph > gw ? ph : gw) / 2;
            // Past 140 the ship has left the view, and viewRow becomes the wipe size, growing 6
            // per step.
            if (drawX > 140) {
                viewCol = 0;
                viewRow += 6;
                timer = 0;
                if (viewRow > limit) {
                    drawX = 48;
                    drawY = 64;
                    // The start position stored by loadStage, already in half units.
                    posX = cellY;
                    posY = sel;
                    qx = halve(posX);
                    qy = halve(posY);
                    pose = 0;
                    thrusting = false;
                    // vx carries the final wipe size into st 4, where statdw shrinks it.
                    vx = viewRow;
                    drawFlags = 15;
                    st = 4;
                    return;
                }
            } else {
                viewCol = frame;
                viewRow = 0;
                cellX = 0;
            }
        }
    }

    /**
     * Wipe-out (st 4). vx shrinks 6 per step. drawgame draws the tiles with the map-based viewRow
     * set here, and only afterwards copies vx into viewRow for the wipe.
     */
    private void statdw() {
        vx -= 6;
        viewCol = qx / 12 - 4 < 0 ? mapW + (qx / 12 - 4) : qx / 12 - 4;
        viewRow = qy / 12 - 4 < 0 ? mapH + (qy / 12 - 4) : qy / 12 - 4;
        // Once the wipe is gone, timer counts about 21 more steps while drawgame shows sprite 80,
        // and then play starts with track 1. optSel records the frame so the start banner shows
        // for 20 frames.
        if (vx <= 0 && timer++ > 20) {
            vx = 0;
            optSel = frame;
            setLeftLabel(text[15]);
            setRightLabel(text[6]);
            if (soundOn != 0) {
                soundPlayer.stop();
                soundPlayer.trackIndex = 1;
                soundPlayer.selectTrack();
            }
            st = 0;
        }
    }

    /**
     * Result screen (st 5). timer rises by one per step, and drawgame reveals each line as timer
     * passes 15, 23, 31, 39 and 51. After 80 steps the next stage loads.
     */
    private void rldres() {
        if (timer++ > 80) {
            st = 2;
            return;
        }
        if (soundOn != 0) {
            // With sound on, the same step numbers restart a track: 15 sets track 5 and falls
            // through to the stop shared with 23, 31 and 39, which replay it, and 51 switches to
            // track 6. Any other step returns before selectTrack.
            switch (timer) {
                case 15:
                    soundPlayer.stop();
                    soundPlayer.trackIndex = 5;
                case 23:
                case 31:
                case 39:
                    soundPlayer.stop();
                    break;
                case 51:
                    soundPlayer.stop();
                    soundPlayer.trackIndex = 6;
                    break;
                default:
                    return;
            }
            soundPlayer.selectTrack();
        }
    }

    /**
     * Stage select (st 1). sel picks Start (0), Sound (1) or the stage chooser (2), which is
     * skipped while maxStage is 0. Inside the chooser cellY is 1 and cellX the stage, 1..maxStage.
     * Keys act only after a step with none held, so each press counts once. Returns false when a
     * stage load was requested.
     */
    private boolean stlvselprg() {
        if (se != 0) {
            prevKeys = 1;
            se = 0;
        }
        if (prevKeys == 0) {
            if ((keys & 0x100000) != 0 || (keys & 0x20) != 0) {
                score = 0;
                // Stage 0 here loads map 1, because loadStage increments stage before opening the
                // file.
                if (sel == 0) {
                    setRightLabel("");
                    stage = 0;
                    st = 2;
                    return false;
                }
                if (sel == 1) {
                    soundOn ^= 1;
                }
                if (sel == 2) {
                    if (cellY != 0) {
                        setLeftLabel("");
                        setRightLabel("");
                        // For the same reason cellX - 1 is stored, so cellX 4 loads map4.
                        stage = cellX - 1;
                        st = 2;
                        return false;
                    }
                    cellY = 1;
                    cellX = 1;
                    setLeftLabel(text[1]);
                }
            }
            // Left (flag 0x10000 or key 4) steps the chooser down, wrapping from 1 to maxStage.
            // Otherwise it cycles sel forward, skipping the chooser while nothing is unlocked.
            if ((keys & 0x10000) != 0 || (keys & 0x10) != 0) {
                if (sel == 2 && cellY != 0) {
                    if (--cellX <= 0) {
                        cellX = maxStage;
                    }
                } else {
                    if (++sel > 2) {
                        sel = 0;
                    }
                    if (sel == 2 && maxStage == 0) {
                        sel = 0;
                    }
                }
            } else if ((keys & 0x40000) != 0 || (keys & 0x40) != 0) {
                // Right (flag 0x40000 or key 6) steps the chooser up, wrapping to 1. Otherwise it
                // cycles sel backward.
                if (sel == 2 && cellY != 0) {
                    if (++cellX > maxStage) {
                        cellX = 1;
                    }
                } else {
                    if (--sel < 0) {
                        sel = 2;
                    }
                    if (sel == 2 && maxStage == 0) {
                        sel = 1;
                    }
                }
            }
            // 0x200000 leaves the chooser without loading a stage.
            if (cellY != 0 && (keys & 0x200000) != 0) {
                cellY = 0;
                setLeftLabel("");
                setRightLabel(text[3]);
            }
            if ((keys & 0x400000) != 0) {
                midlet.exitApp();
            }
        }
        return true;
    }

    /**
     * High-score screen (st 6). Keeps the ship posed at (51, 92) and returns to stage select on a
     * fresh key press.
     */
    private void gmover() {
        if (se != 0) {
            prevKeys = 1;
            se = 0;
        }
        if (timer == 0) {
            timer = 1;
        }
        drawFlags = 9;
        pose = 25;
        dir = 0;
        idleCnt = 0;
        boost = 0;
        thrusting = false;
        drawX = 51;
        drawY = 92;
        if (prevKeys == 0 && keys != 0) {
            cellX = 0;
            cellY = 0;
            sel = 0;
            setRightLabel(text[3]);
            st = 1;
        }
    }

    /**
     * Resets per-stage state, advances stage and reads /map/map<stage>.dat. The file holds width,
     * height, start column and row, and total and needed stars as single bytes, followed by width
     * × height tile bytes row by row. The start cell is stored in half units in cellY and sel for
     * the intro, so column 5 becomes 120.
     */
    private void loadStage() throws IOException {
        timer = 1;
        tick = 0;
        drawX = -20;
        posX = 0;
        posY = 0;
        vx = 0;
        vy = 0;
        scrollX1 = 128;
        scrollX2 = 128;
        scrollX3 = 128;
        boost = 0;
        clearMsgCnt = 0;
        perfectMsgCnt = 0;
        idleCnt = 0;
        // Every stage starts with a full tank.
        fuel = 1402;
        stars = 0;
        jump = 0;
        warp = 0;
        popTime[0] = 0;
        popTime[1] = 0;
        popTime[2] = 0;
        stage++;
        flg = 0;
        drawFlags = 9;
        // Every stage begins with the intro, except stage 11, which switches straight to play
        // below.
        st = 3;
        in = getClass().getResourceAsStream("/map/map" + stage + ".dat");
        mapW = in.read();
        mapH = in.read();
        // start position is stored until the intro hands it to the ship
        cellY = in.read() * 12 * 2;
        sel = in.read() * 12 * 2;
        totalStars = in.read();
        needStars = in.read();
        // Asks for collection before allocating the new map array.
        System.gc();
        mapData = new byte[mapW * mapH];
        for (loopI = 0; loopI < mapW * mapH; loopI++) {
            mapData[loopI] = (byte) in.read();
        }
        in.close();
        // Records the goal cell for the mini map. If there are several type-3 tiles, the last one
        // in column-major order wins.
        for (loopI = 0; loopI < mapW; loopI++) {
            for (loopJ = 0; loopJ < mapH; loopJ++) {
                if (mapData[loopJ * mapW + loopI] == 3) {
                    goalX = loopI;
                    goalY = loopJ;
                }
            }
        }
        // Stage 11 places the ship now, hides the fuel bar (drawFlags 11), enters play directly
        // and selects track 4.
        if (stage == 11) {
            posX = cellY;
            posY = sel;
            drawFlags = 11;
            st = 0;
            setRightLabel(text[5]);
            if (soundOn == 0) {
                return;
            }
            soundPlayer.trackIndex = 4;
        } else {
            // With sound off both branches return before selectTrack, leaving trackIndex
            // unchanged.
            if (soundOn == 0) {
                return;
            }
            soundPlayer.trackIndex = 0;
        }
        soundPlayer.selectTrack();
    }

    /**
     * Language menu (st -2). Up or down wrap lang over 0..4, and select loads all resources
     * synchronously. lastKey is cleared after each action, so a held key acts once instead of
     * every step.
     */
    private void titleprg() {
        if ((keys & 0x20000) != 0 || (keys & 4) != 0) {
            if (lang == 0) {
                lang = 4;
            } else {
                lang = lang - 1;
            }
            lastKey = 0;
            return;
        }
        if ((keys & 0x80000) != 0 || (keys & 0x100) != 0) {
            if (lang == 4) {
                lang = 0;
            } else {
                lang = lang + 1;
            }
            lastKey = 0;
            return;
        }
        if ((keys & 0x100000) != 0 || (keys & 0x20) != 0) {
            st = -1;
            lastKey = 0;
            initResources();
        }
    }

    /**
     * Per-step effects. The tile-10 spin frame advances every second frame. A meteor may spawn
     * when frame+qx+qy is a multiple of 60 and then moves 4 right and 2 down per step until it
     * leaves the 120-unit view.
     */
    private void chg() {
        if (frame % 2 == 0) {
            spinIdx = spinIdx < 10 ? spinIdx + 1 : 0;
        }
        if (flg != 3 && flg != 4) {
            if (meteorX == 0) {
                if ((frame + qx + qy) % 60 == 0) {
                    meteorX = Math.abs(rand.nextInt()) % 120;
                    meteorY = Math.abs(rand.nextInt()) % 120;
                    // Java precedence reads this as (frame + 1) & 3, giving a trail length of
                    // 0..3.
                    meteorLen = frame + 1 & 3;
                }
            } else {
                meteorX += 4;
                meteorY += 2;
                if (meteorX < 0 || meteorX >= 120 || meteorY < 0 || meteorY >= 120) {
                    meteorX = 0;
                }
            }
        }
        if (flg != 3 && flg != 4) {
            frame++;
        }
    }

    /**
     * Counts a loaded image and forces an immediate repaint, since loading runs inside one step
     * and no other paint would happen until it ends.
     */
    private void progress(final int d) {
        loaded += d;
        repaint();
        serviceRepaints();
    }

    /**
     * Hiding the canvas during normal flight pauses the game. The music is stopped in every state.
     */
    @Override
	protected final void hideNotify() {
        if (flg == 0 && st == 0 && stage != 11) {
            flg = 4;
        }
        soundPlayer.stop();
    }

    @Override
	protected final void showNotify() {
    }

    /**
     * Draws nothing until init has finished. st 0 and 2..6 all go to drawgame, and the label bar
     * is drawn over every screen.
     */
    @Override
	protected final void paint(final Graphics g) {
        if (!initflg) {
            return;
        }
        g.setFont(font);
        g.setClip(0, 0, gw, gh);
        if (st == -3) {
            drawsplash(g);
        } else if (st == -2) {
            drawmenu(g);
        } else if (st == -1) {
            drawload(g, loaded, 97);
        } else if (st == 1) {
            stlvsel(g);
        } else {
            drawgame(g);
        }
        drawhud(g);
    }

    /**
     * Draws the play view with all st 0 and 2..6 overlays: sky, two star layers and the meteor,
     * tiles (bit 2), flame and ship (bit 8), a front star layer, the fuel bar (bit 4), then texts
     * and the wipe. It also changes state: skyRed, blink, flicker, message counters, pop-up timers
     * and the pause tick advance here, and the tile loop overwrites cellX, cellY, sel and timer.
     */
    private void drawgame(final Graphics g) {
        if (flg == 0) {
            // While fuel is 16..20 bar units, red ramps 0, 32, … 224 and back over 16 frames.
            // Otherwise it fades by 8 per step.
            if (fuel / 23 <= 20 && fuel / 23 > 15) {
                if (frame % 16 < 8) {
                    skyRed = frame % 8 * 32;
                } else {
                    skyRed = (7 - frame % 8) * 32;
                }
            } else if (skyRed != 0) {
                skyRed = skyRed - 8;
            }
        }
        g.setColor(skyRed, 0, 50);
        g.fillRect(0, 0, gw, ph);
        // Far layer: each star sits at starX + scrollX1/2, wrapped by its 256 spread into the
        // 120-unit view. x is doubled by gn2 and y scaled to the play height by gn.
        for (loopI = 0; loopI < 50; loopI++) {
            loopJ = starX[loopI] + scrollX1 / 2;
            if (starX[loopI] + scrollX1 / 2 >= 120) {
                loopJ = starX[loopI] - 256 + scrollX1 / 2;
            }
            if (starX[loopI] + scrollX1 / 2 < 0) {
                loopJ = starX[loopI] + 256 + scrollX1 / 2;
            }
            if (loopJ >= 0 && loopJ < 120) {
                tmpX = starY[loopI] + scrollY1 / 2;
                if (starY[loopI] + scrollY1 / 2 >= 120) {
                    tmpX = starY[loopI] - 256 + scrollY1 / 2;
                }
                if (starY[loopI] + scrollY1 / 2 < 0) {
                    tmpX = starY[loopI] + 256 + scrollY1 / 2;
                }
                if (tmpX >= 0 && tmpX < 120) {
                    g.setColor(starCol[loopI]);
                    g.fillRect(gn2(loopJ), gn(tmpX), gn2(1), gn2(1));
                }
            }
        }
        // The middle layer uses 1.5 times the coordinates with a 384 spread and draws stars 2
        // units wide.
        for (loopI = 0; loopI < 50; loopI++) {
            loopJ = starX[loopI] + starX[loopI] / 2 + scrollX2 / 2;
            if (starX[loopI] + starX[loopI] / 2 + scrollX2 / 2 >= 120) {
                loopJ = starX[loopI] + starX[loopI] / 2 - 384 + scrollX2 / 2;
            }
            if (starX[loopI] + starX[loopI] / 2 + scrollX2 / 2 < 0) {
                loopJ = starX[loopI] + starX[loopI] / 2 + 384 + scrollX2 / 2;
            }
            if (loopJ >= 0 && loopJ < 120) {
                tmpX = starY[loopI] + starY[loopI] / 2 + scrollY2 / 2;
                if (starY[loopI] + starY[loopI] / 2 + scrollY2 / 2 >= 120) {
                    tmpX = starY[loopI] + starY[loopI] / 2 - 384 + scrollY2 / 2;
                }
                if (starY[loopI] + starY[loopI] / 2 + scrollY2 / 2 < 0) {
                    tmpX = starY[loopI] + starY[loopI] / 2 + 384 + scrollY2 / 2;
                }
                if (tmpX >= 0 && tmpX < 120) {
                    g.setColor(starCol[loopI]);
                    g.fillRect(gn2(loopJ), gn(tmpX), gn2(2), gn2(1));
                }
            }
        }
        if (meteorX != 0) {
            g.setColor(200, 200, 255);
            g.drawLine(gn2(meteorX), gn2(meteorY), gn2(meteorX - 4 * meteorLen), gn2(meteorY - 2 * meteorLen));
        }
        // blink freezes while paused or in options, along with frame.
        if (flg != 3 && flg != 4 && frame % 4 == 0) {
            blink ^= 1;
        }
        if ((drawFlags & 2) != 0) {
            // Draws rows and columns -1..11 from the view corner. Reaching index 12 jumps to size
            // - 2, so the last two indices land on the two cells before the corner after the
            // modulo.
            for (loopI = -1; loopI < mapH; loopI++) {
                for (loopJ = -1; loopJ < mapW; loopJ++) {
                    if (loopI == 12) {
                        loopI = mapH - 2;
                    }
                    if (loopJ == 12) {
                        loopJ = mapW - 2;
                    }
                    tmpX = Math.abs((viewCol + loopJ) % mapW);
                    tmpY = Math.abs((viewRow + loopI) % mapH);
                    if (mapData[tmpY * mapW + tmpX] != 0) {
                        // Across the seam, the ship position is shifted by a map size so that
                        // tmpX*12 - cellX stays small. A tile's screen x is 48 + tmpX*12 - cellX,
                        // relative to the ship's fixed spot.
                        cellX = qx;
                        if (tmpX < 8 && qx >= (mapW - 1) * 12 - 72) {
                            cellX = qx - mapW * 12;
                        }
                        if (tmpX > mapW - 8 && qx <= 72) {
                            cellX = qx + mapW * 12;
                        }
                        cellY = qy;
                        if (tmpY < 6 && qy >= mapH * 12 - 72) {
                            cellY = qy - mapH * 12;
                        }
                        if (tmpY > mapH - 8 && qy <= 72) {
                            cellY = qy + mapH * 12;
                        }
                        sel = 0;
                        // Stars are drawn 3 units higher and blink. In the ending they vanish
                        // after tick 760.
                        if (mapData[tmpY * mapW + tmpX] == 12) {
                            cellY += 3;
                            sel = blink;
                            if (stage == 11 && tick > 760) {
                                continue;
                            }
                        }
                        if (mapData[tmpY * mapW + tmpX] == 10) {
                            sel = spinFrames[spinIdx];
                        }
                        if (mapData[tmpY * mapW + tmpX] == 14) {
                            sel = blink;
                        }
                        // With enough stars the goal blinks and shows sprite 42 above it on
                        // alternate blinks.
                        if (mapData[tmpY * mapW + tmpX] == 3 && stars >= needStars && flg == 0) {
                            sel = blink;
                            if (blink == 0) {
                                drawImg(g, sprites[42], gn2(48 + (tmpX * 12 - cellX) + 12 - 6),
                                        gn2(64 + (tmpY * 12 - cellY) - 20));
                            }
                        }
                        // Pop-up tiles (96 + slot) are not drawn. They give their slot a screen
                        // anchor and become empty once its time is out.
                        if (mapData[tmpY * mapW + tmpX] >= 96) {
                            timer = mapData[tmpY * mapW + tmpX] - 96;
                            popX[timer] = 48 + (tmpX * 12 - cellX) + 6 - 20;
                            popY[timer] = 64 + (tmpY * 12 - cellY);
                            if (popTime[timer] <= 0) {
                                mapData[tmpY * mapW + tmpX] = 0;
                            }
                        } else {
                            final int bx = gn2(48 + (tmpX * 12 - cellX));
                            int by = gn2(64 + (tmpY * 12 - cellY));
                            // Skips tiles more than 48 pixels outside the play area. In the
                            // ending, tiles are drawn 30 pixels lower.
                            if (bx > -48 && bx < gw && by > -48 && by < ph) {
                                if (stage == 11) {
                                    by += 30;
                                }
                                // The sprite index is the tile code minus one plus the animation
                                // offset, so tile 10 with spin offset 83 draws sprites[92].
                                drawImg(g, sprites[mapData[tmpY * mapW + tmpX] - 1 + sel], bx, by);
                            }
                        }
                    }
                }
            }
        }
        if ((drawFlags & 8) != 0) {
            if (thrusting) {
                if (frame % 3 == 0 && flg != 3 && flg != 4) {
                    flicker ^= 1;
                }
                // loopJ selects the flameDx/flameDy row, 8 × (pose + boost), or row 0 when
                // braking. tmpX selects sprite 59 + tmpX: 0 sideways, 4 for down-left and
                // up-right, 8 for up-left and down-right, 26 vertical, plus pose + boost (unless
                // braking) and the flicker bit.
                loopI = pose + boost;
                loopJ = (pose == 2 ? 0 : loopI) * 8;
                tmpX = 0;
                if (thrustDir == 2 || thrustDir == 4) {
                    tmpX = 4;
                }
                if (thrustDir == 1 || thrustDir == 5) {
                    tmpX = 8;
                }
                if (thrustDir == 6 || thrustDir == 7) {
                    tmpX = 26;
                }
                tmpX = tmpX + (pose == 2 ? 0 : loopI) + flicker;
                // Two of the flame frames need a small vertical nudge: -3 for frame 7 and +2 for
                // frame 5.
                flameAdj = 0;
                if (tmpX == 7) {
                    flameAdj = -3;
                } else if (tmpX == 5) {
                    flameAdj = 2;
                }
                drawImg(g, sprites[59 + tmpX], gn2(drawX + flameDx[thrustDir + loopJ]),
                        gn2(drawY + flameDy[thrustDir + loopJ] + flameAdj));
            }
            // The ship frame is 16 + dir*3 + pose, replaced by offsets 18/19 with blink while
            // jumping, 19..22 cycling while warping, or the idle offsets 23/24, which the intro
            // picks through viewRow.
            loopI = dir * 3 + pose;
            if (jump > 0) {
                loopI = 18 + blink;
            }
            if (warp > 0) {
                loopI = 19 + frame % 4;
            }
            if (idleCnt > 50) {
                loopI = 23 + (st == 3 ? viewRow : idleCnt < 58 ? 0 : 1);
            }
            // During jump or warp recovery the ship is hidden on alternate blinks, so it flashes.
            if (jump >= 0 && warp >= 0 || blink == 0) {
                drawImg(g, sprites[16 + loopI], gn2(drawX), gn2(drawY));
            }
            // During the crash, vy is the burst radius. Eight sparks surround the screen centre,
            // with the diagonal ones at 42/60 of the radius, close to 1/√2, so a radius of 30
            // gives diagonal offsets of 21.
            if (flg == 1 && vx > 20 && vy < 60) {
                // burst of sparks around the ship
                loopI = 42 * vy / 60;
                final int midX = gw / 2 - 12;
                final int midY = ph / 2 - 12;
                drawImg(g, sprites[93 + blink], midX, midY - gn2(vy));
                drawImg(g, sprites[93 + blink], midX + gn2(loopI), midY - gn2(loopI));
                drawImg(g, sprites[93 + blink], midX + gn2(vy), midY);
                drawImg(g, sprites[93 + blink], midX + gn2(loopI), midY + gn2(loopI));
                drawImg(g, sprites[93 + blink], midX, midY + gn2(vy));
                drawImg(g, sprites[93 + blink], midX - gn2(loopI), midY + gn2(loopI));
                drawImg(g, sprites[93 + blink], midX - gn2(vy), midY);
                drawImg(g, sprites[93 + blink], midX - gn2(loopI), midY - gn2(loopI));
            }
            // The afterburner sprite 45 + flameIdx is placed by dir: the default is offset 2 left
            // and 4 up, while dir 0 and 3 use 4 left and 0 up.
            if (boost != 0 && flicker != 0 && thrusting) {
                flameIdx = 0;
                loopI = 2;
                loopJ = 4;
                if (dir != 2 && dir != 5) {
                    if (dir == 0) {
                        flameIdx += 2;
                        loopI = 4;
                        loopJ = 0;
                    } else if (dir == 3) {
                        flameIdx += 3;
                        loopI = 4;
                        loopJ = 0;
                    }
                } else {
                    flameIdx++;
                }
                drawImg(g, sprites[45 + flameIdx], gn2(48 - loopI), gn2(64 - loopJ));
            }
        }
        // The near layer is drawn after the ship, so its 2×2 stars pass in front. Coordinates are
        // doubled with a 512 spread.
        for (loopI = 0; loopI < 50; loopI++) {
            loopJ = starX[loopI] * 2 + scrollX3 / 2;
            if (starX[loopI] * 2 + scrollX3 / 2 >= 120) {
                loopJ = starX[loopI] * 2 - 512 + scrollX3 / 2;
            }
            if (starX[loopI] * 2 + scrollX3 / 2 < 0) {
                loopJ = starX[loopI] * 2 + 512 + scrollX3 / 2;
            }
            if (loopJ >= 0 && loopJ < 120) {
                tmpX = starY[loopI] * 2 + scrollY3 / 2;
                if (starY[loopI] * 2 + scrollY3 / 2 >= 120) {
                    tmpX = starY[loopI] * 2 - 512 + scrollY3 / 2;
                }
                if (starY[loopI] * 2 + scrollY3 / 2 < 0) {
                    tmpX = starY[loopI] * 2 + 512 + scrollY3 / 2;
                }
                if (tmpX >= 0 && tmpX < 120) {
                    g.setColor(starCol[loopI]);
                    g.fillRect(gn2(loopJ), gn(tmpX), gn2(2), gn2(2));
                }
            }
        }
        // The bar sits 28 pixels above the label bar: three nested stripes, each fuel/23 units
        // long, at most 60 units or 120 pixels. At 20 units or less the green channel rises by 127
        // on alternate blinks, so the bar flashes.
        final int barY = ph - 28;
        if ((drawFlags & 4) != 0) {
            drawImg(g, sprites[44], 0, barY);
            loopI = 0;
            if (fuel / 23 <= 20 && blink == 0) {
                loopI = 1;
            }
            g.setColor(255, 127 * loopI, 0);
            g.fillRect(gn2(13), barY + 4, gn2(fuel / 23), gn2(10));
            g.setColor(255, 64 + 127 * loopI, 0);
            g.fillRect(gn2(13), barY + 4 + 2, gn2(fuel / 23), gn2(6));
            g.setColor(255, 128 + 127 * loopI, 0);
            g.fillRect(gn2(13), barY + 4 + 2 + 2, gn2(fuel / 23), gn2(2));
            // Collected and needed stars as two digits each.
            drawImg(g, sprites[49 + stars / 10], gn2(87), barY + 1);
            drawImg(g, sprites[49 + stars % 10], gn2(93), barY + 1);
            drawImg(g, sprites[49 + needStars / 10], gn2(107), barY + 1);
            drawImg(g, sprites[49 + needStars % 10], gn2(113), barY + 1);
        }
        // The intro panel shows the stage number, whose tens digit is always drawn as 1, then the
        // total stars from drawX 30 and the needed stars from drawX 50.
        if (st == 3) {
            drawImg(g, sprites[77], gn2(41), gn2(10));
            if (stage >= 10) {
                drawImg(g, sprites[49 + stage % 10], gn2(85), gn2(10));
                drawImg(g, sprites[50], gn2(79), gn2(10));
            } else {
                drawImg(g, sprites[49 + stage], gn2(79), gn2(10));
            }
            g.setColor(21, 176, 83);
            g.fillRect(0, gn2(30), gn2(120), gn2(33));
            if (drawX >= 30) {
                drawImg(g, sprites[11], gn2(32), gn2(31));
                drawImg(g, sprites[78], gn2(66), gn2(37));
                drawImg(g, sprites[49 + totalStars % 10], gn2(85), gn2(33));
                if (totalStars >= 10) {
                    drawImg(g, sprites[49 + totalStars / 10], gn2(79), gn2(33));
                }
            }
            if (drawX >= 50) {
                drawImg(g, sprites[79], gn2(28), gn2(49));
                drawImg(g, sprites[78], gn2(66), gn2(52));
                drawImg(g, sprites[49 + needStars % 10], gn2(85), gn2(48));
                if (needStars >= 10) {
                    drawImg(g, sprites[49 + needStars / 10], gn2(79), gn2(48));
                }
            }
        }
        // Banner shown during the countdown after the wipe-out ends.
        if (st == 4 && timer > 0) {
            drawImg(g, sprites[80], gn2(37), gn2(20));
        }
        if (st == 0) {
            if (stage == 11) {
                if (tick < 85) {
                    if (tick >= 20) {
                        drawImg(g, sprites[15], gn2(40), gn2(5));
                    }
                    if (tick >= 35) {
                        drawImg(g, sprites[90], gn2(23), gn2(25));
                    }
                }
                if (tick < 195) {
                    if (tick >= 95) {
                        drawImg(g, sprites[91], gn2(10), gn2(15));
                    }
                    if (tick >= 95 && tick < 105) {
                        g.setColor(0, 0, 50);
                        g.fillRect(gn2(10), gn2(15), gn2(101), gn2(105 - tick));
                        g.fillRect(gn2(10), gn2(40 + (tick - 95) - 15), gn2(101), gn2(10 - (tick - 95)));
                    }
                }
                // From tick 230 to 679 a new credit line appears every 50 ticks and stays visible
                // for 40 of them. (tick - 230)/50 runs 0..8 over the nine entries.
                if (tick >= 230 && tick < 680) {
                    final String[] credits = {text[18], text[19], "Staff One", text[20], "Staff Two", text[21],
                            "Staff Three", text[22], "Staff Four"};
                    g.setColor(255, 255, 255);
                    if ((tick + 20) % 50 < 40) {
                        drawStr(g, credits[(tick + 20 - 250) / 50],
                                (gw - font.stringWidth(credits[(tick + 20 - 250) / 50])) / 2, gn2(27));
                    }
                }
                // The final message is wrapped to half the screen width, with its last line ending
                // above gn2(72).
                if (tick > 760) {
                    lines = wrap(text[17], gw / 2);
                    g.setColor(255, 255, 255);
                    for (int k = lines.length - 1; k >= 0; k--) {
                        drawStr(g, lines[k], (gw - font.stringWidth(lines[k])) / 2, gn2(72) - (fontHeight + 4) * (lines.length - k));
                    }
                }
            } else {
                // Lines are centred on the width of the "off" variant so they stay in place when
                // toggled. The >> marker sits to the left of that box on the selected line.
                if (flg == 3) {
                    g.setColor(0, 0, 60);
                    g.fillRect(0, 0, gw, ph);
                    g.setColor(150, 255, 200);
                    drawStr(g, "== " + text[11] + " ==", (gw - font.stringWidth("== " + text[11] + " ==")) / 2,
                            gn2(52));
                    g.setColor(255, 255, 255);
                    drawStr(g, text[12] + (showMap != 0 ? "    " + text[13] : "   " + text[14]),
                            (gw - font.stringWidth(text[12] + "   " + text[14])) / 2, gn2(72));
                    drawStr(g, text[8] + (soundOn != 0 ? "    " + text[13] : "   " + text[14]),
                            (gw - font.stringWidth(text[8] + "   " + text[14])) / 2, gn2(91));
                    g.setColor(0, 255, 0);
                    drawStr(g, ">>",
                            (gw - font.stringWidth(text[8] + "   " + text[14])) / 2 - (10 + font.stringWidth(">>")),
                            gn2(optSel == 0 ? 72 : 91));
                }
                // Mini map in the top-right corner, one logical unit per cell: grid lines every 10
                // cells, with the ship's and the goal's cells as 2-unit dots.
                if (showMap != 0) {
                    g.setColor(150, 255, 200);
                    for (loopI = mapW / 10; loopI >= 0; loopI--) {
                        g.drawLine(gn2(119 - 10 * loopI), gn2(1), gn2(119 - 10 * loopI), gn2(1 + mapH));
                    }
                    for (loopI = mapH / 10; loopI >= 0; loopI--) {
                        g.drawLine(gn2(119 - mapW), gn2(1 + 10 * loopI), gn2(119), gn2(1 + 10 * loopI));
                    }
                    g.setColor(255, 200, 150);
                    g.fillRect(gn2(119 - mapW + qx / 12), gn2(1 + qy / 12), gn2(2), gn2(2));
                    g.setColor(255, 0, 0);
                    g.fillRect(gn2(119 - mapW + goalX), gn2(1 + goalY), gn2(2), gn2(2));
                }
                // Only one message shows, in this priority: cleared, crashed, all stars, enough
                // stars.
                if (flg != 3) {
                    if (flg == 2) {
                        drawImg(g, sprites[83], gn2(33), gn2(20));
                    } else if (flg == 1 && vy > 120) {
                        drawImg(g, sprites[82], gn2(20), gn2(40));
                    } else if (stars == totalStars) {
                        if (flg != 3 && flg != 4) {
                            perfectMsgCnt++;
                        }
                        if (perfectMsgCnt < 50 && blink == 0) {
                            drawImg(g, sprites[95], gn2(14), gn2(20));
                        }
                    } else if (stars >= needStars) {
                        // Reaching needStars also sets optSel to 0, which ends the start banner
                        // tested below.
                        optSel = 0;
                        if (flg != 3 && flg != 4) {
                            clearMsgCnt++;
                        }
                        if (clearMsgCnt < 50 && blink == 0) {
                            drawImg(g, sprites[84], gn2(17), gn2(20));
                        }
                    }
                    if (frame < optSel + 20) {
                        drawImg(g, sprites[81], gn2(48), gn2(20));
                    }
                    // Each pop-up rises one unit per step over 12 steps. Its counter is
                    // decremented here, so it advances with repaints.
                    for (loopI = 0; loopI < 3; loopI++) {
                        if (popTime[loopI] > 0) {
                            drawImg(g, sprites[89], gn2(popX[loopI]), gn2(popY[loopI] - (12 - popTime[loopI])));
                            if (flg != 3 && flg != 4) {
                                popTime[loopI]--;
                            }
                        }
                    }
                }
                // Pause text blinks 5 of every 10 paints, using tick as its counter.
                if (flg == 4 && tick++ % 10 < 5) {
                    g.setColor(255, 200, 0);
                    drawStr(g, text[15], (gw - font.stringWidth(text[15])) / 2, gn2(64));
                }
            }
        }
        // Results are drawn 28 pixels lower through translate, which is undone at the end. loopI
        // sums the stage bonus as its lines appear, and every number ends in a fixed 0 glyph at x
        // 104.
        if (st == 5) {
            g.setColor(200, 200, 255);
            drawImg(g, sprites[83], gn2(36), gn2(4));
            g.translate(0, 28);
            drawImg(g, sprites[77], gn2(41), gn2(22));
            if (stage >= 10) {
                drawImg(g, sprites[49 + stage % 10], gn2(85), gn2(22));
                drawImg(g, sprites[50], gn2(79), gn2(22));
            } else {
                drawImg(g, sprites[49 + stage], gn2(79), gn2(22));
            }
            drawImg(g, sprites[11], gn2(10), gn2(37));
            drawImg(g, sprites[78], gn2(30), gn2(43));
            drawImg(g, sprites[49 + stars % 10], gn2(45), gn2(40));
            if (stars >= 10) {
                drawImg(g, sprites[50], gn2(39), gn2(40));
            }
            drawImg(g, sprites[72], gn2(10), gn2(54));
            drawImg(g, sprites[71], gn2(10), gn2(68));
            g.drawLine(gn2(8), gn2(82), gn2(112), gn2(82));
            drawImg(g, sprites[73], gn2(10), gn2(101));
            // Stars are printed followed by three zeros, which is stars × 1000. For 10 or more
            // stars the tens digit is always drawn as 1.
            if (timer > 15) {
                loopI = stars * 1000;
                drawImg(g, sprites[49], gn2(104), gn2(40));
                drawImg(g, sprites[49], gn2(98), gn2(40));
                drawImg(g, sprites[49], gn2(92), gn2(40));
                drawImg(g, sprites[49 + stars % 10], gn2(86), gn2(40));
                if (stars >= 10) {
                    drawImg(g, sprites[50], gn2(80), gn2(40));
                }
            }
            // The all-stars bonus of 10000 is drawn as 1 followed by four zeros.
            if (timer > 23) {
                drawImg(g, sprites[49], gn2(104), gn2(54));
                if (stars == totalStars) {
                    loopI += 10000;
                    for (loopJ = 0; loopJ < 3; loopJ++) {
                        drawImg(g, sprites[49], gn2(98 - loopJ * 6), gn2(54));
                    }
                    drawImg(g, sprites[50], gn2(80), gn2(54));
                }
            }
            // The fuel bonus is 50 per bar unit: 30 units print as 1, 5, 0 plus the fixed 0,
            // giving 1500.
            if (timer > 31) {
                loopI += fuel / 23 * 5 * 10;
                drawImg(g, sprites[49], gn2(104), gn2(68));
                drawImg(g, sprites[49 + fuel / 23 * 5 % 10], gn2(98), gn2(68));
                if (fuel / 23 > 1) {
                    drawImg(g, sprites[49 + fuel / 23 * 5 / 10 % 10], gn2(92), gn2(68));
                }
                if (fuel / 23 >= 20) {
                    drawImg(g, sprites[49 + fuel / 23 * 5 / 100], gn2(86), gn2(68));
                }
            }
            // The stage total shows up to five digits. Leading digits are omitted for smaller
            // values.
            if (timer > 39) {
                drawImg(g, sprites[49], gn2(104), gn2(84));
                drawImg(g, sprites[49 + loopI / 10 % 10], gn2(98), gn2(84));
                drawImg(g, sprites[49 + loopI / 100 % 10], gn2(92), gn2(84));
                if (loopI >= 1000) {
                    drawImg(g, sprites[49 + loopI / 1000 % 10], gn2(86), gn2(84));
                }
                if (loopI >= 10000) {
                    drawImg(g, sprites[49 + loopI / 10000 % 10], gn2(80), gn2(84));
                }
            }
            // The running score includes this stage, since gameprg added the bonus before entering
            // st 5.
            if (timer > 51) {
                drawImg(g, sprites[49], gn2(104), gn2(101));
                drawImg(g, sprites[49 + score / 10 % 10], gn2(98), gn2(101));
                drawImg(g, sprites[49 + score / 100 % 10], gn2(92), gn2(101));
                if (score >= 1000) {
                    drawImg(g, sprites[49 + score / 1000 % 10], gn2(86), gn2(101));
                }
                if (score >= 10000) {
                    drawImg(g, sprites[49 + score / 10000 % 10], gn2(80), gn2(101));
                }
                if (score >= 100000) {
                    drawImg(g, sprites[49 + score / 100000 % 10], gn2(74), gn2(101));
                }
            }
            g.translate(0, -28);
        }
        if (st == 6) {
            g.setColor(255, 255, 255);
            drawStr(g, text[16], (gw - font.stringWidth(text[16])) / 2, gn2(56));
            mes = "" + hiScore;
            drawStr(g, mes, (gw - font.stringWidth(mes)) / 2, gn2(80));
        }
        // Transition wipe sized by viewRow. In st 4 it is first copied from vx, the shrinking
        // size.
        if ((st == 3 || st == 4) && timer == 0) {
            // stage transition wipe
            if (st == 4) {
                viewRow = vx;
            }
            g.setColor(255, 255, 255);
            // Stages 1, 5, 8 and 10 draw eight triangles fanning from the centre of a square as
            // large as the longer screen side, centred by translate. viewRow is in raw pixels
            // here.
            switch (stage) {
                case 1:
                case 5:
                case 8:
                case 10: {
                    final int size = ph > gw ? ph : gw;
                    final int offX = (size - gw) / 2;
                    final int offY = ph > gw ? 0 : (gw - ph) / 2;
                    g.translate(-offX, -offY);
                    final int[] xs = new int[3];
                    final int[] ys = new int[3];
                    xs[0] = size / 2;
                    xs[1] = size;
                    xs[2] = size;
                    ys[0] = size / 2;
                    ys[1] = size / 2;
                    ys[2] = size / 2 - viewRow;
                    drawTriangle(g, xs, ys);
                    xs[2] = size - viewRow;
                    ys[1] = 0;
                    ys[2] = 0;
                    drawTriangle(g, xs, ys);
                    xs[1] = size / 2;
                    xs[2] = size / 2 - viewRow;
                    drawTriangle(g, xs, ys);
                    xs[1] = 0;
                    xs[2] = 0;
                    ys[2] = viewRow;
                    drawTriangle(g, xs, ys);
                    ys[1] = size / 2;
                    ys[2] = size / 2 + viewRow;
                    drawTriangle(g, xs, ys);
                    xs[2] = viewRow;
                    ys[1] = size;
                    ys[2] = size;
                    drawTriangle(g, xs, ys);
                    xs[1] = size / 2;
                    xs[2] = size / 2 + viewRow;
                    drawTriangle(g, xs, ys);
                    xs[1] = size;
                    xs[2] = size;
                    ys[2] = size - viewRow;
                    drawTriangle(g, xs, ys);
                    g.translate(offX, offY);
                    return;
                }
                // Stages 3 and 7 draw a frame closing in from all four sides, gn2(viewRow) thick,
                // in the same centred square.
                case 3:
                case 7: {
                    final int size = ph > gw ? ph : gw;
                    final int offX = (size - gw) / 2;
                    final int offY = ph > gw ? 0 : (gw - ph) / 2;
                    g.translate(-offX, -offY);
                    g.fillRect(0, 0, size, gn2(viewRow));
                    g.fillRect(0, size - gn2(viewRow), size, gn2(viewRow));
                    g.fillRect(0, gn2(viewRow), gn2(viewRow), size - gn2(viewRow) < 0 ? 0 : size - gn2(viewRow * 2));
                    g.fillRect(size - gn2(viewRow), gn2(viewRow), gn2(viewRow),
                            size - gn2(viewRow) < 0 ? 0 : size - gn2(viewRow * 2));
                    g.translate(offX, offY);
                    return;
                }
                // Other stages: in st 3, five columns grow alternately from top and bottom; in st
                // 4, five rows grow from left and right.
                default: {
                    if (st == 3) {
                        // The column width is gw/5 made even: 240 gives 48, and 176 gives 35 + 1 =
                        // 36.
                        final int w = gw / 5 % 2 != 0 ? gw / 5 + 1 : gw / 5;
                        for (loopI = 0; loopI < 5; loopI += 2) {
                            g.fillRect(w * loopI, 0, w, gn2(viewRow * 2));
                        }
                        for (loopI = 1; loopI < 5; loopI += 2) {
                            g.fillRect(w * loopI, ph - gn2(viewRow * 2), w, gn2(viewRow * 2));
                        }
                        return;
                    }
                    // The row height is ph/5 rounded up, so ph 302 gives 61.
                    final int h = ph % 5 != 0 ? ph / 5 + 1 : ph / 5;
                    for (loopI = 0; loopI < 5; loopI += 2) {
                        g.fillRect(0, h * loopI, gn2(viewRow * 2), h);
                    }
                    for (loopI = 1; loopI < 5; loopI += 2) {
                        g.fillRect(gn2(120 - viewRow * 2), h * loopI, gn2(viewRow * 2), h);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Stage select screen. Centres a 240-pixel-wide image and shows hiScore and the current menu
     * line. For the chooser, that line shows the stage number, or a prompt before it is entered.
     */
    private void stlvsel(final Graphics g) {
        g.setColor(0, 0, 60);
        g.fillRect(0, 0, gw, ph);
        drawImg(g, sprites[43], (gw - 240) / 2, 0);
        g.setColor(255, 255, 255);
        mes = "" + hiScore;
        drawStr(g, mes, (gw - font.stringWidth(mes)) / 2, 172);
        mes = new String[]{text[7], text[8] + " ", text[9] + " "}[sel];
        if (sel == 1) {
            mes = mes + (soundOn == 0 ? text[14] : " " + text[13]);
        }
        if (sel == 2) {
            if (cellY == 0) {
                mes = text[10];
            } else {
                mes = mes + cellX;
            }
        }
        drawStr(g, mes, (gw - font.stringWidth(mes)) / 2, 265);
    }

    /**
     * The label bar fills the rows from ph down. The left label is drawn from x 1, and the right
     * label is right-aligned to the border.
     */
    private void drawhud(final Graphics g) {
        g.setColor(193, 212, 225);
        g.fillRect(0, ph, gw - 1, 17);
        g.setColor(118, 141, 165);
        g.drawRect(0, ph, gw - 1, 17);
        g.setColor(0, 0, 0);
        if (labels[0] != null) {
            drawStr(g, labels[0], 1, ph);
        }
        if (labels[1] != null) {
            drawStr(g, labels[1], gw - 1 - font.stringWidth(labels[1]), ph);
        }
    }

    /**
     * The logo is decoded on first use and kept in the static field. Failures are only logged.
     */
    private void drawsplash(final Graphics g) {
        try {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, gw, gh);
            if (logo == null) {
                logo = Image.createImage("/logo.png");
            }
            drawImg(g, logo, (gw - logo.getWidth()) / 2, gh / 3 + gh / 10);
        } catch (final Exception e) {
            error(e.getMessage() + " " + e.toString());
        }
    }

    /**
     * Five language names in rows ph/5 apart, with the selected one in yellow.
     */
    private void drawmenu(final Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, gw, ph);
        for (int cv = 0; cv < 5; cv++) {
            if (lang == cv) {
                g.setColor(255, 255, 0);
            } else {
                g.setColor(220, 220, 220);
            }
            drawStr(g, langNames[cv], (gw - font.stringWidth(langNames[cv])) / 2, ph / 5 * cv + 16);
        }
    }

    /**
     * Clears any leftover translation, then draws the logo, the wrapped loading text above y 265,
     * and a bar filled done/all. For example, 48 of 97 on a 240-wide screen fills 218*48/97 = 107
     * pixels.
     */
    private void drawload(final Graphics g, final int done, final int all) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, gw, ph);
        try {
            if (logo == null) {
                logo = Image.createImage("/logo.png");
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        drawImg(g, logo, (gw - logo.getWidth()) / 2, gh / 3 + gh / 10);
        g.setColor(255, 255, 255);
        lines = wrap(text[0], gw - 10);
        final int gap = lines.length > 1 ? 4 : 12;
        for (int k = lines.length - 1; k >= 0; k--) {
            drawStr(g, lines[k], (gw - font.stringWidth(lines[k])) / 2, 265 - fontHeight * (lines.length - k) - gap);
        }
        g.drawRect(10, 271, gw - 20, 4);
        g.fillRect(12, 273, (gw - 22) * done / all, 1);
    }

    /**
     * Reads the offset table and the blob, then decodes the 96 sprites one by one, reporting
     * progress after each.
     */
    private void chargimg() {
        try {
            loadOffsets(imgOffsets = new int[97], 96);
            for (int k = 0; k < 96; k++) {
                sprites[k] = loadImagesFromStream(k);
                progress(1);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads images_num big-endian ints from the resource "img", which has no leading slash and so
     * resolves relative to this class's package. It then reads the image bytes up to the fixed end
     * offset 46546 into img. That end is stored as offsets[images_num] so the last length is
     * computed like the others.
     */
    private void loadOffsets(final int[] offsets, final int images_num)
            throws Exception {
        DataInputStream offset_dis = null;
        try {
            offset_dis = new DataInputStream(this.getClass()
                    .getResourceAsStream("img"));
            for (int i = 0; i < images_num; i++) {
                offsets[i] = offset_dis.readInt();
            }
            offsets[images_num] = 46546;
            // img[0] holds the byte at offsets[0], so image k starts at offsets[k] - offsets[0].
            final int length = 46546 - offsets[0];
            img = new byte[length];
            for (int i = 0; i < length; i++) {
                img[i] = offset_dis.readByte();
            }
        } catch (final Exception e) {
            error("loadOffsets " + e);
        }
        try {
            offset_dis.close();
        } catch (final Exception ex) {
        }
    }

    /**
     * Decodes sprite index from its slice of img, with length offsets[index+1] - offsets[index].
     * Errors are logged and give null.
     */
    private Image loadImagesFromStream(final int index) {
        try {
            return Image.createImage(img, imgOffsets[index] - imgOffsets[0],
                    imgOffsets[index + 1] - imgOffsets[index]);
        } catch (final Exception e) {
            error("loadImagesFromStream " + e);
            return null;
        } finally {
            System.gc();
        }
    }

    /**
     * /all.txt begins with five UTF strings naming the languages, followed by 23 strings per
     * language. Only the names are read here.
     */
    private final void loadMenuText() {
        DataInputStream dis = null;
        langNames = new String[5];
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream(
                    "/all.txt"));
            for (int i = 0; i < 5; ++i) {
                langNames[i] = dis.readUTF();
            }
        } catch (final Throwable e) {
            error("loadText " + e);
        }
        if (dis != null) {
            try {
                dis.close();
            } catch (final Exception ex) {
            }
        }
    }

    /**
     * Skips the five names and 23 × lang strings, so lang 2 skips 5 + 46, then reads the chosen
     * language's 23 strings into text.
     */
    private final void loadLevelText() {
        DataInputStream dis = null;
        text = new String[23];
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream(
                    "/all.txt"));
            for (int i = 0; i < 5; ++i) {
                dis.readUTF();
            }
            for (int i = 0; i < 23 * lang; ++i) {
                dis.readUTF();
            }
            for (int i = 0; i < 23; ++i) {
                text[i] = dis.readUTF();
            }
        } catch (final Throwable e) {
            error("loadText " + e);
        }
        if (dis != null) {
            try {
                dis.close();
            } catch (final Exception ex) {
            }
        }
    }

    /**
     * Runs inside a step, loading text, images (repainting through progress) and tracks in order.
     * st moves to stage select only after all three are done.
     */
    private void initResources() {
        loadLevelText();
        chargimg();
        soundPlayer.loadTracks();
        lastKey = 0;
        setRightLabel(text[3]);
        st = 1;
    }

    /**
     * Reads record 1 of store "SR" as four ints: soundOn, lang, maxStage, hiScore. The order must
     * match saveSettings. An empty or newly created store leaves the defaults from init.
     */
    private void loadSettings() {
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("SR", true);
                if (rs.getNumRecords() != 0) {
                    final byte[] data = rs.getRecord(1);
                    final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    soundOn = dis.readInt();
                    lang = dis.readInt();
                    maxStage = dis.readInt();
                    hiScore = dis.readInt();
                    dis.close();
                }
            } catch (final Exception e) {
                error("loadScoresAndSettings inner: " + e);
            } finally {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
        } catch (final Exception e2) {
            error("loadScoresAndSettings: " + e2);
        }
    }

    /**
     * Writes the four ints in the order loadSettings reads them. The store is deleted and
     * recreated, so the new record is its only one and gets id 1. All errors are ignored.
     */
    public final void saveSettings() {
        RecordStore rs = null;
        try {
            try {
                RecordStore.deleteRecordStore("SR");
                rs = RecordStore.openRecordStore("SR", true);
                final ByteArrayOutputStream temp = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(temp);
                dos.writeInt(soundOn);
                dos.writeInt(lang);
                dos.writeInt(maxStage);
                dos.writeInt(hiScore);
                final byte[] bytes = temp.toByteArray();
                rs.addRecord(bytes, 0, bytes.length);
            } finally {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Records the key for getKeyFlg. On stage select each key equal to ang[angc] advances angc and
     * any other resets it to 0; the final entry unlocks stages up to 11 in the chooser.
     */
    @Override
	protected final void keyPressed(final int key_code) {
        lastKey = key_code;
        if (st == 1) {
            if (ang[angc] == key_code) {
                if (angc == ang.length - 1) {
                    maxStage = 11;
                    return;
                }
                angc = angc + 1;
            } else {
                angc = 0;
            }
        }
    }

    /**
     * Clears lastKey only if it is the released key, so releasing an earlier key keeps the one
     * pressed later.
     */
    @Override
	protected final void keyReleased(final int key_code) {
        if (key_code == lastKey) {
            lastKey = 0;
        }
    }

    /**
     * Doubles a logical value, so the 120-unit view spans 240 pixels. Used for x and for most y
     * values and sizes.
     */
    private static final int gn2(final int x) {
        return x * 2;
    }

    /**
     * Scales a logical y in 0..120 to the play height, so 60 on ph 302 gives 151. Only the star
     * layers use it.
     */
    private final int gn(final int y) {
        return y * ph / 120;
    }

    private static void drawTriangle(final Graphics g,
            final int[] xs,
            final int[] ys) {
        g.fillTriangle(xs[0], ys[0], xs[1],
                ys[1], xs[2], ys[2]);
    }

    /**
     * Packs 8-bit channels as 0xAARRGGBB with full alpha, so (200, 150, 128) gives 0xFFC89680.
     */
    private static int makecol(final int r, final int g, final int b) {
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    private static void drawImg(final Graphics g, final Image image, final int x, final int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text anchored top-left, one pixel above the given y.
     */
    private static void drawStr(final Graphics g, final String s, final int x, final int y) {
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
    }

    private void setLeftLabel(final String s) {
        labels[0] = s;
    }

    private void setRightLabel(final String s) {
        labels[1] = s;
    }

    // maps the held key code to a single input flag bit
    private int getKeyFlg() {
        // Negative codes map to the flags 0x10000..0x400000, and numeric keys 0..9 to 1 << n, so
        // key 5 gives 32. Other codes give 0. One flag is returned per step, so two keys never
        // combine.
        switch (lastKey) {
            case -7:
                return 4194304;
            case -6:
                return 2097152;
            case -5:
                return 1048576;
            case -4:
                return 262144;
            case -3:
                return 65536;
            case -2:
                return 524288;
            case -1:
                return 131072;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Converts half units to logical pixels, truncating toward zero, so -3 gives -1.
     */
    private static int halve(final int n) {
        return n / 2;
    }

    private static int twice(final int n) {
        return n * 2;
    }

    /**
     * Splits msg into lines no wider than w pixels, breaking at the last space before an overflow
     * and at every newline. It fills the shared 10-slot lines array and returns a copy trimmed to
     * the used count. Width is tested only at a space or newline, on the text since the line
     * start, so two 30-pixel words with w 50 break at the first space.
     */
    private String[] wrap(final String msg, final int w) {
        int lastSpace = 0;
        int s = 0;
        int wc = 0;
        lines = new String[10];
        for (int i = 0; i < msg.length(); i++) {
            if (msg.charAt(i) == ' ' || msg.charAt(i) == '\n') {
                if (font.stringWidth(msg.substring(s, i)) >= w) {
                    lines[wc++] = msg.substring(s, lastSpace);
                    s = lastSpace + 1;
                } else if (msg.charAt(i) == '\n') {
                    lines[wc++] = msg.substring(s, i);
                    s = i + 1;
                }
                lastSpace = i;
            }
        }
        // The tail is tested once more, then added as the last line.
        if (font.stringWidth(msg.substring(s, msg.length() - 1)) >= w) {
            lines[wc++] = msg.substring(s, lastSpace);
            s = lastSpace + 1;
        }
        lines[wc++] = msg.substring(s);
        final String[] mesout = new String[wc];
        System.arraycopy(lines, 0, mesout, 0, mesout.length);
        return mesout;
    }

    /**
     * All error reporting goes to standard output only.
     */
    private static void error(final String s) {
        System.out.println(s);
    }
}
