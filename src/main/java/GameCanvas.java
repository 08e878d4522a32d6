/*
 * Runs a complete MIDP game on one canvas with its own worker thread. run() loops over a set of
 * static mode flags (inGame, menuScreen, menuOpen, levelIntro, overlayPending) and calls the
 * matching step, and paint() picks what to draw from the same flags. Key events arrive on the UI
 * thread and are normalized by mapKey. They are then either forwarded to GameUi widgets or stored
 * in pendingKey for the game tick to consume. Each level loads tile, frame and layout tables from
 * binary resources, spawns targets that emerge from layout slots, and scores when the aimed shot
 * point overlaps a slot whose target is waiting. waitFrame repaints and paces every loop, and
 * progress and high scores persist through GameUi record helpers.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The canvas is also the Runnable body of gameThread. screenWidth is read during field
 * initialization and screenHeight in the constructor, so both stay fixed for the canvas lifetime,
 * and so do centerX and centerY, which derive from them.
 */
public final class GameCanvas extends GameCanvasBase
        implements Runnable {

    final int screenHeight;
    final int screenWidth = getWidth();
    /**
     * Row count of frameTable, that is the number of animation frames. drawGame and updateAim
     * index frames 0 to 26, which needs the value 27 set in the constructor.
     */
    int frameCount;
    /**
     * Number of layered parts drawn for each frame. frameTable holds three columns per part, so 5
     * parts give 15 columns.
     */
    int partCount;
    /**
     * Counts 0 to 3 and sets how many dots follow the loading text on the level intro screen.
     * paint advances it once per repaint.
     */
    byte dotCount;
    /**
     * Indexed [column][frame]. For part k, column 3k is an x offset from centerX, 3k+1 is a y
     * offset from the screen bottom, and 3k+2 is a tile index. Values stay signed bytes so offsets
     * can be negative.
     */
    byte[][] frameTable;
    /**
     * Indexed [field][tile]. Rows 0 to 3 are the tile's source x, y, width and height inside its
     * sheet, and the last row (tileFields - 1) names the sheet image. All values are 0 to 255.
     */
    int[][] imageTable;
    Image backdrop;
    static boolean running;
    static boolean menuOpen = false;
    static boolean skipReset;
    static boolean creditsMode;
    /**
     * Indexed [x,y,w,h][slot]. The first slotCount columns are target slots and the next crowdSize
     * columns are crowd areas, so crowd code subtracts slotCount to reach crowdState.
     */
    int[][] layoutRects;
    /**
     * Cycles 0, 1, 2 on every tick and is added to tile 19, so each crowd area animates through
     * tiles 19 to 21.
     */
    byte[] crowdState;
    byte[] crowdPhase;
    static boolean inGame;
    Image levelBackground;
    /**
     * Per target: +1 or -1 means horizontal movement and +2 or -2 means vertical movement.
     * updateGame divides by 2 to get the vertical sign.
     */
    int[] directions;
    boolean[] active;
    boolean rareSpawns;
    boolean[] flying;
    Image[] ballImages;
    /**
     * Index 0 to 3 into ballImages and ballShadows. It also picks the sound effect played on a
     * hit.
     */
    int[] ballType;
    int targetsLeft;
    String leftText;
    int ballSpeed;
    /**
     * Per-target state. -1 means emerging or just arrived, a positive value counts down the
     * waiting ticks, -2 means retreating after the wait ran out, and -3 means retreating after
     * being hit.
     */
    int[] hitState;
    /**
     * Layout slot a target occupies, or -1 once it is gone or a spawn was rejected.
     */
    int[] targetSlot;
    int[] posX;
    int[] posY;
    static boolean noPenalty;
    static boolean levelSelectUnlocked;
    static boolean endlessPower;
    Image[] ballShadows;
    static boolean helpRequested;
    Image centerArt;
    Image[] spriteImages;
    int tileCount;
    int spriteSlots;
    int tileFields;
    Sprite[] sprites;
    boolean enteringName;
    static boolean firstRun;
    static boolean nokiaSoftKeys;
    static boolean siemensSoftKeys;
    int pendingKey;
    boolean keyHandled;
    boolean keyReleasedFlag;
    static int defaultSound;
    private Image bg;
    int titleScroll;
    byte level;
    byte lives;
    boolean drawEnabled;
    boolean showingLevelTitle;
    static boolean levelIntro;
    String levelTitle;
    String levelSubtitle;
    Image overlayImage;
    int logoX;
    int logoY;
    Image logoImage;
    static boolean menuScreen = false;
    int rectH;
    int rectW;
    int rectX;
    int rectY;
    Image footerImage;
    /**
     * Toggles 0/1 on every shooting tick so the shooting frame alternates between two neighbours.
     */
    byte swingOffset;
    /**
     * Aim position from 0 to cursorSteps-1 (16). Values up to 8 use frames directly and values
     * above 8 reuse them mirrored through 16 - cursor.
     */
    int cursor;
    boolean shooting;
    int shootTimer;
    byte shotTarget;
    int bobPhase;
    boolean bobDirection;
    /**
     * Shot energy from 0 to 100. Shooting drains it and idling refills it. drawGame shows it as
     * the clipped gauge tile.
     */
    int power;
    int cursorSteps;
    byte animFrame;
    /**
     * Number of trail points drawn along the shot line. updateAim fills trailX/trailY up to this
     * count, so it must not exceed their length bobRange.
     */
    int trailCount;
    int bobRange;
    int[] trailX;
    int[] trailY;
    String promptText;
    static Random random;
    static boolean overlayPending;
    long frameTime;
    String playerName;
    int score;
    String scoreText;
    int savedScore;
    byte promptFrame;
    static boolean soundOn;
    static String[] textTable;
    Thread gameThread;
    boolean showingHighScores;
    String[] highScoreNames;
    int[] highScores;
    static boolean vibrationOn;
    int slotCount;
    int crowdSize;
    /**
     * fillStart and fillCount choose a run of crowd areas drawn along the top edge. loadLevel sets
     * both to 0, which leaves that loop empty.
     */
    byte fillStart;
    byte fillCount;
    /**
     * Cap on the number of targets active at once. The spawn check rejects a new target as soon as
     * this many are found live.
     */
    byte maxActive;
    int launchX;
    int landX;
    int ballX;
    /**
     * Derived once in the constructor from the fixed screen size; used as the anchor for most
     * centred images.
     */
    final int centerX;
    int launchY;
    int landY;
    int ballY;
    final int centerY;

    private static int absValue(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    /**
     * Reinterprets a signed byte as 0 to 255, e.g. (byte) 0xC8, which Java holds as -56, becomes
     * 200. Every multi-byte resource field below is assembled from these.
     */
    private static int unsigned(byte value) {
        return value & 0xff;
    }

    /**
     * Edges count as overlapping because every test uses <=. For example, a rectangle at x=0 with
     * width 10 and one at x=10 intersect, since 10 <= 0 + 10.
     */
    private static boolean rectsIntersect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (bx <= ax + aw && ax <= bx + bw && by <= ay + ah && ay <= by + bh) {
            return true;
        }
        return false;
    }

    /**
     * Cached: the table is rebuilt only after releaseImages has nulled it. The data is row-major,
     * with each frame row holding partCount*3 bytes, so 5 parts and 27 frames read 405 bytes.
     */
    private void loadFrameTable() {
        if (frameTable != null) {
            return;
        }
        int size = 3 * partCount * frameCount;
        byte[] data = GameUi.readResource("/ca.png", 0, size);
        frameTable = new byte[partCount * 3][frameCount];
        int row = 0;
        int pos = 0;
        // Each pass of the inner loop consumes exactly one frame row. size is
        // partCount*3*frameCount by construction, so pos ends exactly at size after frameCount
        // rows.
        while (pos < size) {
            for (int col = 0; col < partCount * 3; col++) {
                frameTable[col][row] = data[pos];
                pos++;
            }
            row++;
        }
    }

    /**
     * Reads tileFields values per tile, consecutively, for tileCount tiles; with 11 fields and 58
     * tiles that is 638 bytes. It is cached like frameTable, and loadSprites depends on it being
     * loaded first.
     */
    private void loadTileTable() {
        if (imageTable != null) {
            return;
        }
        byte[] data = GameUi.readResource("/cc.png", 0, tileFields * tileCount);
        imageTable = new int[tileFields][tileCount];
        int pos = 0;
        for (int row = 0; row < tileCount; row++) {
            for (int col = 0; col < tileFields; col++) {
                imageTable[col][row] = unsigned(data[pos]);
                pos++;
            }
        }
    }

    /**
     * Scans 72-byte records whose first four bytes are a big-endian width and height. The
     * rectangles start eight bytes into the record whose size equals the screen, and if none
     * matches, start remains 0.
     */
    private final void loadLayout() {
        byte[] data = GameUi.readResource("/cw.png", 0, 0);
        int start = 0;
        for (int i = 0; i < data.length; i += 72) {
            if ((unsigned(data[i]) << 8) + unsigned(data[i + 1]) == screenWidth
                    && (unsigned(data[i + 2]) << 8) + unsigned(data[i + 3]) == screenHeight) {
                start = i + 8;
                break;
            }
        }
        // With 4 target slots and 4 crowd areas, eight rectangles of 8 bytes fill the 64 bytes
        // after the record's 8-byte header.
        slotCount = 4;
        crowdSize = 4;
        layoutRects = new int[4][slotCount + crowdSize];
        for (int i = 0; i < slotCount + crowdSize; i++) {
            // Each coordinate is a big-endian 16-bit value; for example, bytes 0x01 0x2C give
            // 1*256 + 44 = 300.
            layoutRects[0][i] = unsigned(data[start + i * 8]) * 256 + unsigned(data[start + i * 8 + 1]);
            layoutRects[1][i] = unsigned(data[start + i * 8 + 2]) * 256 + unsigned(data[start + i * 8 + 3]);
            layoutRects[2][i] = unsigned(data[start + i * 8 + 4]) * 256 + unsigned(data[start + i * 8 + 5]);
            layoutRects[3][i] = unsigned(data[start + i * 8 + 6]) * 256 + unsigned(data[start + i * 8 + 7]);
        }
    }

    /**
     * For each tile, the last imageTable row names a sheet. Each distinct sheet is loaded once as
     * /l<n>.png and wrapped in a Sprite with transform 2 (Sprite.TRANS_MIRROR), which drawTile
     * uses for mirrored drawing. The Sprite store holds spriteSlots entries, so sheet numbers must
     * stay below that; a failed load is swallowed and leaves the entry null.
     */
    private final void loadSprites() {
        spriteImages = new Image[spriteSlots * 2];
        sprites = new Sprite[spriteSlots];
        for (int i = 0; i < tileCount; i++) {
            if (spriteImages[imageTable[tileFields - 1][i]] == null) {
                try {
                    spriteImages[imageTable[tileFields - 1][i]] = GameUi.loadPngImage("/l" + imageTable[tileFields - 1][i] + ".png");
                    sprites[imageTable[tileFields - 1][i]] = new Sprite(spriteImages[imageTable[tileFields - 1][i]]);
                    sprites[imageTable[tileFields - 1][i]].setTransform(Sprite.TRANS_MIRROR);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Draws in back-to-front order: black background, backdrop, jittering crowd, targets clipped
     * to their slots, centre art, top crowd run, power gauge, player parts and shot, then lives
     * and score text. Anchor values are Graphics constants, such as 20 for TOP|LEFT, 17 for
     * TOP|HCENTER, 33 for BOTTOM|HCENTER and 3 for the centre.
     */
    private final void drawGame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backdrop, layoutRects[0][0], layoutRects[1][0], 20);
        graphics.drawImage(backdrop, layoutRects[0][3], layoutRects[1][3], 20);
        for (int slot = slotCount; slot < crowdSize + slotCount; slot++) {
            graphics.setClip(layoutRects[0][slot], layoutRects[1][slot], layoutRects[2][slot], layoutRects[3][slot]);
            // Each crowd area gets two tiles with a fresh random horizontal jitter every paint:
            // -10 to 10 pixels for the lower tile and -20 to 20 for the upper one.
            drawTile(graphics, 0, 19 + crowdState[slot - slotCount],
                    layoutRects[0][slot] + (layoutRects[2][slot] >> 1) + randomInt(21) - 10,
                    layoutRects[1][slot] + 25,
                    17, 0);
            drawTile(graphics, 0, 19 + crowdState[slot - slotCount],
                    layoutRects[0][slot] + (layoutRects[2][slot] >> 1) + randomInt(41) - 20,
                    layoutRects[1][slot],
                    17, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int ballIdx = 0; ballIdx < slotCount; ballIdx++) {
            if (active[ballIdx]) {
                // Clipping to the target's slot rectangle hides the part of the image still
                // outside it, so the target appears to slide out of the slot.
                graphics.setClip(layoutRects[0][targetSlot[ballIdx]], layoutRects[1][targetSlot[ballIdx]],
                        layoutRects[2][targetSlot[ballIdx]], layoutRects[3][targetSlot[ballIdx]]);
                if (hitState[ballIdx] == -3) {
                    graphics.drawImage(ballShadows[ballType[ballIdx]], posX[ballIdx], posY[ballIdx], 33);
                }
                graphics.drawImage(ballImages[ballType[ballIdx]], posX[ballIdx], posY[ballIdx], 33);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        graphics.drawImage(centerArt, centerX, centerY, 3);
        // Centres each tile between rectangle i and rectangle i+1, so i+1 must stay inside
        // layoutRects. When fillCount is 2, the last index is skipped forward by one. For example,
        // with fillStart 0 the indices run 4, 5, 6, and 5 becomes 6 before drawing.
        for (int i = slotCount + fillStart; i < slotCount + fillStart + fillCount; i++) {
            if (i == slotCount + fillStart + fillCount - 1 && fillCount == 2) {
                i++;
            }
            drawTile(graphics, 0, 19 + crowdState[i - slotCount],
                    layoutRects[0][i] + (layoutRects[0][i + 1] + layoutRects[2][i + 1] - layoutRects[0][i] >> 1),
                    0, 17, 0);
        }
        drawTile(graphics, 0, 1, 2, screenHeight - 2 - imageTable[3][1], 20, 0);
        // Hides the top share of the fill tile that power is missing. For example, a 40-pixel tile
        // at power 75 gives hiddenH = 10, so only the lower 30 pixels show.
        int hiddenH = imageTable[3][2] * (100 - power) / 100;
        graphics.setClip(2, screenHeight - 2 - imageTable[3][2] + hiddenH, imageTable[2][2], imageTable[3][2] - hiddenH);
        drawTile(graphics, 0, 2, 2, screenHeight - 2 - imageTable[3][2], 20, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Idle frames: cursor 0 to 8 gives frames 26 to 18. Cursor 9 to 16 uses 16 - cursor,
        // giving frames 19 to 26 drawn mirrored with right-side anchoring (flags 40 instead of 36)
        // and dirX = -1.
        int frame = 26 - cursor;
        int mirror = 0;
        int dirX = 1;
        int flags = 36;
        if (cursor > 8) {
            frame = 26 - (16 - cursor);
            mirror = 1;
            dirX = -1;
            flags = 40;
        }
        // Shooting frames run 17 - 2*cursor - swingOffset. For example, cursor 8 gives frames 1
        // and 0 alternating, and cursor 0 gives 17 and 16.
        if (shooting) {
            frame = 17 - 2 * cursor - swingOffset;
            if (cursor > 8) {
                frame = 17 - 2 * (16 - cursor) - swingOffset;
            }
        }
        // Any exception here, such as an out-of-range frame or trail index, silently drops the
        // rest of the player and shot drawing for this paint only.
        try {
            if (shooting) {
                for (int k = 0; k < trailCount; k++) {
                    drawTile(graphics, 0, frameTable[2][frame], trailX[k], trailY[k], flags, mirror);
                }

                // The shot point sits one more step past the last trail point along the trail's
                // direction. With one point it steps away from the landing point, and with none it
                // extends the launch-to-land vector beyond landX/landY. updateGame's hit test
                // reads these values.
                if (trailCount >= 2) {
                    ballX = trailX[trailCount - 1] + (trailX[trailCount - 1] - trailX[trailCount - 2]);
                    ballY = trailY[trailCount - 1] + (trailY[trailCount - 1] - trailY[trailCount - 2]);
                } else if (trailCount == 1) {
                    ballX = trailX[trailCount - 1] + (trailX[trailCount - 1] - landX);
                    ballY = trailY[trailCount - 1] + (trailY[trailCount - 1] - landY);
                } else if (trailCount == 0) {
                    ballX = landX + (landX - launchX);
                    ballY = landY + (landY - launchY);
                }

                // Shifts the point sideways by half the width of part 1's current tile, towards
                // the side the player faces.
                ballX += dirX * (imageTable[2][frameTable[5][frame]] >> 1);
                // Tiles 43 to 45 are drawn while the point is over no slot and 48 to 50 while it
                // is over one; shotTarget comes from the previous hit test.
                if (shotTarget == -1) {
                    drawTile(graphics, 0, 43 + animFrame, ballX, ballY, 3, 0);
                } else {
                    drawTile(graphics, 0, 48 + animFrame, ballX, ballY, 3, 0);
                }
            }
            // Each part is placed at its frameTable offset, with x flipped by dirX and y measured
            // up from the screen bottom; mirror makes drawTile go through the flipped Sprite.
            for (int k = 0; k < partCount; k++) {
                drawTile(graphics, 0, frameTable[3 * k + 2][frame],
                        centerX + dirX * frameTable[3 * k][frame],
                        screenHeight + frameTable[3 * k + 1][frame],
                        flags, mirror);
            }
        } catch (Exception e) {
            // ignore
        }
        // One life icon per remaining life, stacked upward from the bottom right corner with 2
        // pixels between icons.
        for (int k = 1; k <= lives; k++) {
            drawTile(graphics, 0, 54, screenWidth - 4, screenHeight - k * (imageTable[3][54] + 2), 24, 0);
        }
        GameUi.fontMode = 1;
        drawTile(graphics, 0, 53, screenWidth - 8 - imageTable[2][54], screenHeight - 15, 24, 0);
        drawTile(graphics, 0, 52, imageTable[2][1] + 6, screenHeight - 15, 20, 0);
        GameUi.drawText(graphics, leftText, 9 + imageTable[2][52] + imageTable[2][1], screenHeight - 8, 6);
        GameUi.drawText(graphics, scoreText, screenWidth - 12 - imageTable[2][53] - imageTable[2][54], screenHeight - 8, 10);
    }

    /**
     * Only mode 0 draws; other modes return false. The tile rectangle, after anchor adjustment by
     * the same bits as the Graphics constants, is intersected with the current clip. The whole
     * sheet is then drawn offset so that only the tile shows, and the caller's clip is restored.
     * It returns true even when the tile is entirely clipped away.
     */
    private final boolean drawTile(Graphics graphics, int mode, int index, int x, int y, int flags, int useSprite) {
        if (mode == 0) {
            int srcX = imageTable[0][index];
            int srcY = imageTable[1][index];
            int w = imageTable[2][index];
            int h = imageTable[3][index];
            int sheet = imageTable[tileFields - 1][index];
            if ((flags & 8) != 0) {
                x -= w;
            }
            if ((flags & 1) != 0) {
                x -= w >> 1;
            }
            if ((flags & 0x20) != 0) {
                y -= h;
            }
            if ((flags & 2) != 0) {
                y -= h >> 1;
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int drawX = x <= clipX ? clipX : x;
            int drawY = y <= clipY ? clipY : y;
            int drawW = x + w >= clipX + clipWidth ? clipX + clipWidth - drawX : x + w - drawX;
            int drawH = y + h >= clipY + clipHeight ? clipY + clipHeight - drawY : y + h - drawY;
            if (drawW > 0 && drawH > 0) {
                graphics.setClip(drawX, drawY, drawW, drawH);
                if (useSprite == 0) {
                    // For example, a tile at srcX 30 drawn at x 100 places the sheet at 70, so the
                    // sheet's column 30 lands on x 100.
                    graphics.drawImage(spriteImages[sheet], x - srcX, y - srcY, 20);
                } else {
                    // In the mirrored sheet, the tile's columns start at sheetWidth - srcX - w.
                    // For a 100-wide sheet with srcX 30 and w 20, that is 50, so the sprite is
                    // placed 50 pixels left of x.
                    sprites[sheet].setPosition(x - (spriteImages[sheet].getWidth() - srcX - w), y - srcY);
                    sprites[sheet].paint(graphics);
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return true;
            }
            return true;
        }
        return false;
    }

    // Reads the saved game state back from the "blonde" record.
    private final void loadProgress() {
        // Four shorts and two bytes exactly fill the 10-byte buffer. The fields are read in the
        // reverse order of the one saveProgress writes them in.
        GameUi.allocBuffer(10);
        GameUi.loadRecord("blonde", 10);
        cursor = GameUi.readShort(0);
        power = GameUi.readShort(0);
        trailCount = GameUi.readShort(0);
        score = GameUi.readShort(0);
        lives = GameUi.readByte((byte) 0);
        level = GameUi.readByte((byte) 0);
        GameUi.clearBuffer();
    }

    /**
     * Writes level, lives, score, trailCount, power and cursor: 1 + 1 + 4*2 = 10 bytes under
     * the same record name that loadProgress reads.
     */
    private final void saveProgress() {
        GameUi.allocBuffer(10);
        GameUi.appendBytes(GameUi.byteToArray(level));
        GameUi.appendBytes(GameUi.byteToArray(lives));
        GameUi.appendBytes(GameUi.shortToBytes(score));
        GameUi.appendBytes(GameUi.shortToBytes(trailCount));
        GameUi.appendBytes(GameUi.shortToBytes(power));
        GameUi.appendBytes(GameUi.shortToBytes(cursor));
        GameUi.saveRecord("blonde");
        GameUi.clearBuffer();
    }

    /**
     * Nulling the tables makes the next loadLevel rebuild them, because loadTileTable and
     * loadFrameTable reload only when null. Until then, drawGame and updateGame cannot run.
     * levelBackground, overlayImage and footerImage are left alone.
     */
    private final void releaseImages() {
        layoutRects = null;
        imageTable = null;
        frameTable = null;
        ballImages = null;
        spriteImages = null;
        backdrop = null;
        centerArt = null;
        ballShadows = null;
        crowdState = null;
        active = null;
        flying = null;
        targetSlot = null;
        posX = null;
        posY = null;
        hitState = null;
        directions = null;
        ballType = null;
        trailX = null;
        trailY = null;
        stopSound();
    }

    /**
     * The order matters: loadSprites reads imageTable, and the per-target arrays are sized from
     * slotCount, which loadLayout sets. Each waitFrame(0) repaints so the intro screen keeps
     * animating its loading dots during the load.
     */
    private final boolean loadLevel() {
        pendingKey = 0;
        loadTileTable();
        waitFrame(0L);
        loadFrameTable();
        waitFrame(0L);
        loadSprites();
        loadLayout();
        waitFrame(0L);

        fillCount = 0;
        fillStart = 0;
        maxActive = 1;
        rareSpawns = false;

        // skipReset is set by the pause menu's restart, by the title menu's continue and by game
        // over so that values already placed in the fields survive. It is consumed here, so only
        // one loadLevel skips the reset.
        if (!skipReset) {
            trailCount = 4;
            power = 100;
            cursor = 8;
            score = savedScore;
            if (level == 0) {
                score = 0;
            }
            lives = 4;
        } else {
            skipReset = false;
        }

        crowdState = new byte[crowdSize];
        crowdPhase = new byte[crowdSize];
        for (int idx = 0; idx < crowdSize; idx++) {
            crowdState[idx] = (byte) randomInt(3);
            crowdPhase[idx] = (byte) randomInt(4);
        }

        // Target speed in pixels per tick grows with the level: level 0 moves 8 and level 7 moves
        // 15.
        ballSpeed = 8 + level;
        shooting = false;
        active = new boolean[slotCount];
        flying = new boolean[slotCount];
        targetSlot = new int[slotCount];
        posX = new int[slotCount];
        posY = new int[slotCount];
        hitState = new int[slotCount];
        directions = new int[slotCount];
        ballType = new int[slotCount];
        // Trail buffers hold bobRange (7) points, which covers the 4 set into trailCount above.
        trailX = new int[bobRange];
        trailY = new int[bobRange];
        ballImages = new Image[4];
        ballShadows = new Image[4];

        waitFrame(0L);
        try {
            GameUi.loadPngImage("/l6.png");
            centerArt = GameUi.loadPngImage("/h0.png");
            waitFrame(0L);
            backdrop = GameUi.loadPngImage("/h1.png");
            waitFrame(0L);
            // level >> 1 makes two consecutive levels share an image set. For example, levels 4
            // and 5 both load gs8 to gs11 and f8 to f11.
            ballImages[0] = GameUi.loadPngImage("/gs" + (level >> 1) * 4 + ".png");
            waitFrame(0L);
            ballImages[1] = GameUi.loadPngImage("/gs" + ((level >> 1) * 4 + 1) + ".png");
            waitFrame(0L);
            ballImages[2] = GameUi.loadPngImage("/gs" + ((level >> 1) * 4 + 2) + ".png");
            waitFrame(0L);
            ballImages[3] = GameUi.loadPngImage("/gs" + ((level >> 1) * 4 + 3) + ".png");
            waitFrame(0L);
            ballShadows[0] = GameUi.loadPngImage("/f" + (level >> 1) * 4 + ".png");
            waitFrame(0L);
            ballShadows[1] = GameUi.loadPngImage("/f" + ((level >> 1) * 4 + 1) + ".png");
            waitFrame(0L);
            ballShadows[2] = GameUi.loadPngImage("/f" + ((level >> 1) * 4 + 2) + ".png");
            waitFrame(0L);
            ballShadows[3] = GameUi.loadPngImage("/f" + ((level >> 1) * 4 + 3) + ".png");
            waitFrame(0L);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * One game tick, paced to about 100 ms by the waitFrame near the end. The order is energy
     * update, spawning, target movement, crowd animation, game-over check, input, aim, hit test,
     * text update and level completion.
     */
    private final void updateGame() {
        int newTarget;
        long startTime = System.currentTimeMillis();

        // About once in 150 ticks, rareSpawns toggles; while it is set, spawning becomes much rarer
        // (see below).
        if (randomInt(150) == 0) {
            rareSpawns = !rareSpawns;
        }

        // While shooting, power falls by 2 per tick unless endlessPower is set, and shooting ends
        // once power is 1 or less. While idle, power regains 1 on about one tick in three, capped
        // at 100.
        if (shooting && power > 1) {
            if (!endlessPower) {
                power -= 2;
            }
            swingOffset = swingOffset == 0 ? (byte) 1 : (byte) 0;
            animFrame++;
            if (animFrame >= 3) {
                animFrame = 0;
            }
        } else if (shooting) {
            shooting = false;
        } else if (power < 100) {
            if (randomInt(3) == 0) {
                power++;
            }
            if (power > 100) {
                power = 100;
            }
        }

        if ((newTarget = randomInt(slotCount)) >= 0 && !active[newTarget]) {
            // Without rareSpawns the slot is 0 to slotCount-1. With it, the range becomes
            // randomInt(79) - 75, which is -75 to 3, so only about 4 picks in 79 give a usable
            // slot.
            targetSlot[newTarget] = randomInt(slotCount + (rareSpawns ? 75 : 0)) - (rareSpawns ? 75 : 0);
            int liveCount = 0;
            // Rejects the spawn once maxActive live targets are counted or another live target
            // already holds the chosen slot. With maxActive 1, any live target blocks all new
            // spawns.
            for (int ballIdx = 0; ballIdx < slotCount; ballIdx++) {
                if (active[ballIdx]) {
                    liveCount++;
                    if (liveCount >= maxActive) {
                        targetSlot[newTarget] = -1;
                        break;
                    }
                    if (targetSlot[ballIdx] == targetSlot[newTarget] && newTarget != ballIdx) {
                        targetSlot[newTarget] = -1;
                        break;
                    }
                }
            }
            if (targetSlot[newTarget] >= 0) {
                active[newTarget] = true;
                flying[newTarget] = true;
                ballType[newTarget] = randomInt(4);
                // randomInt(4) - 2 yields -2, -1, 0 or 1, and 0 is turned into -2. Fresh targets
                // are therefore -2 half the time and -1 or 1 otherwise; +2 appears only when a -2
                // target reverses.
                directions[newTarget] = randomInt(4) - 2;
                if (directions[newTarget] == 0) {
                    directions[newTarget] = -2;
                }
                // Start positions lie just outside the slot, on the side the target comes from:
                // left of it for +1, right of it for -1, and horizontally centred for vertical
                // movers.
                if (directions[newTarget] == 1) {
                    posX[newTarget] = layoutRects[0][targetSlot[newTarget]] - (ballImages[ballType[newTarget]].getWidth() >> 1);
                } else if (directions[newTarget] == -1) {
                    posX[newTarget] = layoutRects[0][targetSlot[newTarget]] + layoutRects[2][targetSlot[newTarget]] + (ballImages[ballType[newTarget]].getWidth() >> 1);
                } else if (absValue(directions[newTarget]) == 2) {
                    posX[newTarget] = layoutRects[0][targetSlot[newTarget]] + (layoutRects[2][targetSlot[newTarget]] >> 1);
                }
                // A target moving up (-2) starts below the slot bottom by its image height, and
                // one moving down (+2) starts at the slot top.
                if (directions[newTarget] == 2) {
                    posY[newTarget] = layoutRects[1][targetSlot[newTarget]];
                } else if (directions[newTarget] == -2) {
                    posY[newTarget] = layoutRects[1][targetSlot[newTarget]] + layoutRects[3][targetSlot[newTarget]] + ballImages[ballType[newTarget]].getHeight();
                } else if (absValue(directions[newTarget]) == 1) {
                    posY[newTarget] = layoutRects[1][targetSlot[newTarget]] + layoutRects[3][targetSlot[newTarget]];
                }
                hitState[newTarget] = -1;
            }
        }

        for (int ballIdx = 0; ballIdx < slotCount; ballIdx++) {
            if (active[ballIdx]) {
                if (flying[ballIdx]) {
                    if (absValue(directions[ballIdx]) == 1) {
                        posX[ballIdx] += directions[ballIdx] * ballSpeed;
                    } else if (absValue(directions[ballIdx]) == 2) {
                        posY[ballIdx] += (directions[ballIdx] / 2) * ballSpeed;
                    }
                    // An emerging target (hitState >= -1) stops when it passes the slot's
                    // horizontal centre or bottom edge in its travel direction. It then snaps to
                    // the slot's bottom-centre and waits.
                    if (((posX[ballIdx] > layoutRects[0][targetSlot[ballIdx]] + (layoutRects[2][targetSlot[ballIdx]] >> 1)
                            && directions[ballIdx] == 1)
                            || (posX[ballIdx] < layoutRects[0][targetSlot[ballIdx]] + (layoutRects[2][targetSlot[ballIdx]] >> 1)
                            && directions[ballIdx] == -1)
                            || (posY[ballIdx] > layoutRects[1][targetSlot[ballIdx]] + layoutRects[3][targetSlot[ballIdx]]
                            && directions[ballIdx] == 2)
                            || (posY[ballIdx] < layoutRects[1][targetSlot[ballIdx]] + layoutRects[3][targetSlot[ballIdx]]
                            && directions[ballIdx] == -2)) && hitState[ballIdx] >= -1) {
                        flying[ballIdx] = false;
                        hitState[ballIdx] = -1;
                        posX[ballIdx] = layoutRects[0][targetSlot[ballIdx]] + (layoutRects[2][targetSlot[ballIdx]] >> 1);
                        posY[ballIdx] = layoutRects[1][targetSlot[ballIdx]] + layoutRects[3][targetSlot[ballIdx]];
                    } else if (((posX[ballIdx] > layoutRects[0][targetSlot[ballIdx]] + layoutRects[2][targetSlot[ballIdx]] + (ballImages[0].getWidth() >> 1)
                            && directions[ballIdx] == 1)
                            || (posX[ballIdx] < layoutRects[0][targetSlot[ballIdx]] - (ballImages[0].getWidth() >> 1)
                            && directions[ballIdx] == -1)
                            || (posY[ballIdx] < layoutRects[1][targetSlot[ballIdx]]
                            && directions[ballIdx] == -2)
                            || (posY[ballIdx] > layoutRects[1][targetSlot[ballIdx]] + layoutRects[3][targetSlot[ballIdx]] + ballImages[0].getHeight()
                            && directions[ballIdx] == 2)) && hitState[ballIdx] <= -2) {
                        if (hitState[ballIdx] != -3 && !noPenalty) {
                            lives--;
                            vibrate(10, 200);
                        }
                        flying[ballIdx] = false;
                        hitState[ballIdx] = -1;
                        active[ballIdx] = false;
                        targetSlot[ballIdx] = -1;
                    }
                } else if (hitState[ballIdx] == -1) {
                    // Wait time before escaping is 7 to 56 ticks at level 0 and 7 to 28 at level
                    // 7. randomInt returns limit - 1 at most, so the bound shrinks by 4 per level.
                    hitState[ballIdx] = randomInt(50 - level * 4) + 7;
                } else if (hitState[ballIdx] > 0) {
                    hitState[ballIdx]--;
                } else {
                    // The wait has run out: the target turns back as an escaping (-2) target and
                    // will cost a life when it leaves, unless a hit turns it to -3 first.
                    hitState[ballIdx] = -2;
                    directions[ballIdx] = -directions[ballIdx];
                    flying[ballIdx] = true;
                }
            }
        }

        for (int ballIdx = 0; ballIdx < crowdSize; ballIdx++) {
            // Rotates each crowd area through 0, 1, 2 and back to 0.
            crowdState[ballIdx] = crowdState[ballIdx] == 0 ? (byte) 1 : (crowdState[ballIdx] == 1 ? (byte) 2 : (byte) 0);
        }

        // Game over: the per-level tables are dropped, and the overlay and the current level's art
        // are loaded for the game-over screen that paint shows while inGame is still true.
        if (lives <= 0) {
            releaseImages();
            try {
                overlayImage = GameUi.loadPngImage("/or.png");
                levelBackground = GameUi.loadPngImage("/g" + (level + 1) + ".png");
            } catch (Exception e) {
            }
            long gameOverTime = System.currentTimeMillis();
            pendingKey = 0;
            // Wait for a key, ignoring presses during the first second
            while (pendingKey == 0) {
                waitFrame(100L);
                // Keys pressed within the first second are cleared, so a shot still held at the
                // moment of losing does not skip the screen.
                if (System.currentTimeMillis() - gameOverTime < 1000L) {
                    pendingKey = 0;
                }
            }
            pendingKey = 0;
            overlayImage = null;
            levelBackground = null;
            inGame = false;
            boolean newHighScore = false;
            loadHighScores();
            // A score above any of the ten stored entries opens name entry through saveScore and
            // then routes to the high-score screen instead of a restart.
            for (int i = 0; i < 10; i++) {
                if (score > highScores[i]) {
                    saveScore(score);
                    newHighScore = true;
                    break;
                }
            }
            if (newHighScore) {
                overlayPending = true;
                creditsMode = true;
                showingHighScores = true;
                return;
            }
            // Without a new high score, the current level restarts with the stored record's
            // values, which loadProgress loads and skipReset keeps.
            inGame = false;
            levelIntro = true;
            skipReset = true;
            loadProgress();
            return;
        }

        // ballX/ballY used below were computed by the previous drawGame while shooting; updateAim
        // sets them to -1 when not shooting.
        handleInput();
        updateAim();

        shotTarget = -1;
        // For each target, the first slot containing the shot point is found. It counts as a hit
        // only if that slot is the target's own and the live target is waiting (hitState >= 0); a
        // hit sends the target back as -3 and adds one point.
        for (int ballIdx = 0; ballIdx < slotCount; ballIdx++) {
            for (int slot = 0; slot < slotCount; slot++) {
                if (rectsIntersect(ballX, ballY, 1, 1,
                        layoutRects[0][slot], layoutRects[1][slot],
                        layoutRects[2][slot], layoutRects[3][slot])) {
                    if (active[ballIdx] && slot == targetSlot[ballIdx] && hitState[ballIdx] >= 0) {
                        flying[ballIdx] = true;
                        hitState[ballIdx] = -3;
                        playEffect(ballType[ballIdx]);
                        directions[ballIdx] = -directions[ballIdx];
                        score++;
                    }
                    shotTarget = (byte) slot;
                    break;
                }
            }
        }

        // The level goal is (level+1)^2 * 10, so levels 0, 1 and 7 need 10, 40 and 640 points.
        targetsLeft = (level + 1) * (level + 1) * 10 - score;
        // Zero-pads to three digits, e.g. 7 becomes "007", 42 becomes "042" and 123 stays "123".
        scoreText = (score >= 10 && score < 100 ? "0" : (score < 10 ? "00" : ""))
                + score;
        leftText = (targetsLeft >= 10 && targetsLeft < 100 ? "0" : (targetsLeft < 10 ? "00" : ""))
                + targetsLeft;
        // Sleeps the remainder of a 100 ms tick; if the tick already ran long, waitFrame still
        // sleeps its 7 ms minimum.
        waitFrame(100L - (System.currentTimeMillis() - startTime));

        if (score >= (level + 1) * (level + 1) * 10) {
            // Finishing level 7 triggers the high-score check here. Level then becomes 8, which
            // startLevel treats as the ending screen.
            if (level == 7) {
                inGame = false;
                loadHighScores();
                for (int i = 0; i < 10; i++) {
                    if (score > highScores[i]) {
                        saveScore(score);
                        break;
                    }
                }
            }
            playEffect(4);
            inGame = false;
            levelIntro = true;
            savedScore = score;
            level++;
        }
    }

    /**
     * Thread.start may be called only once per Thread, so this must run only once for this canvas.
     */
    public final void startApp() {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        gameThread.start();
    }

    /**
     * Returns the widest rendered width among the strings, or 0 for an empty array.
     */
    private static int maxTextWidth(String[] texts) {
        int widest = 0;
        for (int idx = texts.length - 1; idx >= 0; idx--) {
            int len = GameUi.measureText(texts[idx]);
            if (widest < len) {
                widest = len;
            }
        }
        return widest;
    }

    /**
     * Each 12-byte record holds six 16-bit values: screen width, screen height, then x, y, w and
     * h. The rectangle from the record matching this screen replaces the full-screen default, and
     * the last match wins if there are several.
     */
    private final void loadMenuRect() {
        byte[] data = GameUi.readResource("/ss.png", 0, 0);
        int[][] rects = new int[6][data.length / 12];
        int pos = 0;
        for (int col = 0; col < rects[0].length; col++) {
            for (int row = 0; row < 6; row++) {
                rects[row][col] = unsigned(data[pos]) * 256 + unsigned(data[pos + 1]);
                pos += 2;
            }
        }
        rectX = 0;
        rectY = 0;
        rectW = screenWidth;
        rectH = screenHeight;
        for (int col = 0; col < rects[0].length; col++) {
            if (rects[0][col] == screenWidth && rects[1][col] == screenHeight) {
                rectX = rects[2][col];
                rectY = rects[3][col];
                rectW = rects[4][col];
                rectH = rects[5][col];
            }
        }
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Startup runs a fixed sequence. First a decoded splash and the text table, and quitting if
     * either fails. Then a second splash, the sliding logo screen waiting for a key, and the menu
     * rectangle. Then the sound on/off prompt and the footer image. Each waitFrame both repaints
     * and holds the screen for the given time.
     */
    private final void loadAssets() {
        GameUi.startGame(this, screenWidth, screenHeight);
        try {
            byte[] data = GameUi.decodeData(GameUi.readResource("/lz.png", 0, 6000));
            overlayImage = Image.createImage(data, 0, data.length);
            loadTextTable();
            waitFrame(2800L);
            overlayImage = null;
        } catch (Exception e) {
            GameMidlet.quit();
            return;
        }

        try {
            overlayImage = GameUi.loadPngImage("/lp.png");
            waitFrame(1600L);
            overlayImage = null;
        } catch (Exception e) {
        }

        try {
            overlayImage = GameUi.loadPngImage("/or.png");
            logoImage = GameUi.loadPngImage("/or_f.png");
            levelBackground = GameUi.loadPngImage("/g0.png");
            bg = GameUi.loadPngImage("/lc.png");
            logoX = screenWidth - logoImage.getWidth() - 4;
            logoY = screenHeight;
            // Slide the logo up; once it is in place, wait for a key press
            slide:
            while (true) {
                pendingKey = 0;
                while (true) {
                    if (logoY <= 1 && pendingKey != 0) {
                        overlayImage = null;
                        logoImage = null;
                        bg = null;
                        levelBackground = null;
                        break slide;
                    }
                    waitFrame(100L);
                    logoY -= 16;
                    if (logoY > 1) {
                        break;
                    }
                    logoY = 1;
                }
            }
        } catch (Exception e) {
        }

        loadMenuRect();

        try {
            overlayImage = GameUi.loadPngImage("/or.png");
        } catch (Exception e) {
        }

        // paint shows textTable[25] blinking over the overlay while answerSoundPrompt waits for a
        // key that answers the sound prompt.
        promptText = textTable[25];
        pendingKey = 0;
        while (!answerSoundPrompt()) {
            waitFrame(100L);
        }
        pendingKey = 0;
        overlayImage = null;
        promptText = null;

        try {
            footerImage = GameUi.loadImageFile("/nl.png");
        } catch (Exception e) {
            GameMidlet.quit();
        }
    }

    /**
     * Folds the platform's soft-key codes into 21 (left) and 22 (right). Digits, '*' (42) and '#'
     * (35) keep their character codes. Other keys become game actions: 1 up, 2 left, 5 right, 6
     * down and fire mapped to 20.
     */
    private static int mapKey(int code) {
        int original = code;
        switch (code) {
            case -203:
            case -22:
            case -7:
            case -4:
            case 22:
                code = 22;
                break;
            case -202:
            case -21:
            case -6:
            case -1:
            case 21:
                code = 21;
                break;
            default:
                break;
        }

        // Detect vendor APIs once to decide how soft keys are reported
        if (firstRun) {
            firstRun = false;
            try {
                Class.forName("com.siemens.mp.media.control.VolumeControl");
                siemensSoftKeys = true;
            } catch (Exception e) {
            }
            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                nokiaSoftKeys = true;
            } catch (Exception e) {
            }
            try {
                Class.forName("com.samsung.util.AudioClip");
                nokiaSoftKeys = true;
            } catch (Exception e) {
            }
        }

        // When a vendor class was found, specific raw codes are forced to the soft-key values,
        // which keeps them from reaching getGameAction below.
        if (siemensSoftKeys) {
            if (original == -1) {
                return 21;
            }
            if (original == -4) {
                return 22;
            }
        }

        if (nokiaSoftKeys) {
            if (original == -6) {
                return 21;
            }
            if (original == -7) {
                return 22;
            }
        }

        // Only non-digit, non-'*' and non-'#' codes are translated, and an unmatched game action
        // leaves the code as it was.
        if (code != KEY_STAR && code != KEY_POUND) {
            if (code < KEY_NUM0 || code > KEY_NUM9) {
                switch (GameMidlet.canvas.getGameAction(original)) {
                    case UP:
                        code = UP;
                        break;
                    case LEFT:
                        code = LEFT;
                        break;
                    case RIGHT:
                        code = RIGHT;
                        break;
                    case DOWN:
                        code = DOWN;
                        break;
                    case FIRE:
                        code = 20;
                        break;
                }
            }
        }

        return code;
    }

    /**
     * A key released before the tick acted on it leaves keyReleasedFlag set. It is cleared only
     * after one processKey pass has marked it handled through keyHandled, so even a quick tap moves
     * or shoots once.
     */
    private final void handleInput() {
        if (keyReleasedFlag && keyHandled) {
            pendingKey = 0;
            keyReleasedFlag = false;
        }
        processKey();
    }

    /**
     * Keys on the left side or fire (2, 20, 21, '*', '4', '5') answer the sound prompt with on,
     * and right-side keys (5, 22, '#', '6') answer with off. Any other key keeps the prompt
     * waiting.
     */
    private final boolean answerSoundPrompt() {
        switch (pendingKey) {
            case LEFT:
            case 20:
            case 21:
            case KEY_STAR:
            case KEY_NUM4:
            case KEY_NUM5:
                soundOn = true;
                return true;
            case RIGHT:
            case 22:
            case KEY_POUND:
            case KEY_NUM6:
                soundOn = false;
                return true;
        }
        return false;
    }

    /**
     * Routing follows a fixed priority: pause menu, name entry, title menu, text overlay, and
     * otherwise the game. Only the game path resets keyHandled/keyReleasedFlag so the next tick
     * treats the key as new.
     */
    protected final void keyPressed(int keyCode) {
        int mappedKey = mapKey(keyCode);
        if (menuOpen) {
            GameUi.setPendingKey(mappedKey);
        } else if (enteringName) {
            GameUi.setKey(mappedKey);
        } else if (menuScreen) {
            GameUi.setPendingKey(mappedKey);
        } else if (overlayPending) {
            GameUi.handleKey(mappedKey);
        } else {
            pendingKey = mappedKey;
            keyHandled = false;
            keyReleasedFlag = false;
        }
    }

    /**
     * A held fire key keeps resetting shootTimer to 2, and after release shooting continues until
     * the timer runs down to 0. Movement and fire keys stay in pendingKey, so holding them repeats
     * every tick until keyReleased clears them.
     */
    private final void processKey() {
        if (shootTimer == 0) {
            shooting = false;
        } else if (shootTimer > 0) {
            shootTimer--;
        }
        keyHandled = true;

        switch (pendingKey) {
            case LEFT:
            case KEY_NUM4:
                // Left and '4' move the aim down towards 0, and right and '6' move it up to
                // cursorSteps-1; both stop at the ends.
                if (cursor > 0) {
                    cursor--;
                }
                return;
            case UP:
            case KEY_NUM2:
            case KEY_NUM1:
            case DOWN:
            case KEY_NUM8:
            case KEY_NUM3:
                pendingKey = 0;
                return;
            case RIGHT:
            case KEY_NUM6:
                if (cursor < cursorSteps - 1) {
                    cursor++;
                }
                return;
            case 20:
            case 21:
            case KEY_NUM5:
                // Firing needs more than 3 power; otherwise the key is dropped so it does not
                // retry every tick.
                if (power > 3) {
                    shooting = true;
                    shootTimer = 2;
                } else {
                    pendingKey = 0;
                }
                return;
            case 22:
            case KEY_POUND:
                inGame = false;
                menuOpen = true;
                pendingKey = 0;
                return;
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM7:
            case KEY_NUM9:
                return;
        }
    }

    protected final void keyReleased(int keyCode) {
        if (menuOpen) {
            GameUi.releaseKey();
        } else if (enteringName) {
            GameUi.markKeyUp();
        } else if (menuScreen) {
            GameUi.releaseKey();
        } else if (overlayPending) {
            GameUi.flagKeyPending();
        } else if (keyHandled) {
            pendingKey = 0;
        } else {
            keyReleasedFlag = true;
        }
    }

    /**
     * Blocks in GameUi.runMenu until a choice is made and then maps the action to mode flags. The
     * two toggle entries read 0 for on, both when seeded from vibrationOn/soundOn and when read
     * back.
     */
    private final void runPauseMenu() {
        GameUi.fontMode = 0;
        byte[][] menu = {
                {0, -1, 6, 0, 1, 2, 3, 4, 5, 6},
                {1, 3, 1},
                {1, 4, 1},
                {2, 2, 0, 1, 8, 9},
                {2, 2, 0, 1, 6, 7},
                {1, 5, 1},
                {1, 2, 1}
        };
        String[] items = {
            textTable[0], textTable[11], textTable[1], textTable[13], textTable[23],
            textTable[24], textTable[6], textTable[7], textTable[8], textTable[9]
        };
        // Places a box of six rows (fontHeight + 6 each) roughly centred on centerY, with extra
        // space above for a heading.
        int top = centerY - 3 * (GameUi.fontHeight() + 6) - 3 - GameUi.fontHeight() - 4;
        int height = 6 * (GameUi.fontHeight() + 6) + 8;
        int width;
        // Width is the widest label plus 20, capped at screenWidth - 10 so a 5-pixel margin stays
        // on each side.
        if ((width = maxTextWidth(items) + 20) > screenWidth - 10) {
            width = screenWidth - 10;
        }
        int left = (screenWidth - width) >> 1;
        menu[3][2] = vibrationOn ? (byte) 0 : (byte) 1;
        menu[4][2] = soundOn ? (byte) 0 : (byte) 1;
        GameUi.setupMenu(menu, items, left, top, width, height, GameUi.fontHeight() + 4,
                0, 0, 0, 0, null, null, null, null, true);
        byte action = GameUi.runMenu();
        vibrationOn = GameUi.menuData[3][2] == 0;
        soundOn = GameUi.menuData[4][2] == 0;
        switch (action) {
            case -1:
            case 1:
                menuOpen = false;
                inGame = true;
                break;
            case 2:
                inGame = false;
                menuOpen = false;
                levelIntro = true;
                skipReset = true;
                // Restart sets score to level^2 * 10, the goal of the previous level, e.g. 40 when
                // restarting level 2. skipReset makes loadLevel keep these values.
                cursor = 9;
                power = 100;
                score = level * level * 10;
                lives = 4;
                break;
            case 5:
                inGame = false;
                menuOpen = false;
                menuScreen = true;
                saveProgress();
                releaseImages();
                break;
            case 6:
                running = false;
                menuOpen = false;
                break;
        }
        pendingKey = 0;
        GameUi.resetMenu();
    }

    /**
     * Drops the previous level's tables, loads the intro art, builds the title strings and, for
     * levels below 8, loads the level while the intro shows loading dots. It then waits for a key.
     * Level 8 shows only the ending text and returns to the title menu. Progress is saved every
     * time.
     */
    private final void startLevel() {
        releaseImages();
        try {
            levelBackground = null;
            overlayImage = null;
            overlayImage = GameUi.loadPngImage("/or.png");
            levelBackground = GameUi.loadPngImage("/g" + (level + 1) + ".png");
            if (level < 8) {
                levelTitle = textTable[30] + (level + 1);
                levelSubtitle = textTable[27];
            } else {
                levelTitle = textTable[31];
                showingLevelTitle = true;
                levelSubtitle = textTable[13];
            }
            titleScroll = screenWidth;
        } catch (Exception e) {
        }

        // showingLevelTitle is set only after loadLevel returns, so paint shows the animated dots
        // during loading and the sliding title afterwards.
        if (level < 8) {
            waitFrame(0L);
            loadLevel();
            showingLevelTitle = true;
            levelSubtitle = textTable[13];
        } else {
            waitFrame(0L);
        }

        // The intro art is dropped before the key wait, so during the wait paint draws only the
        // coloured bars and text.
        levelBackground = null;
        overlayImage = null;
        pendingKey = 0;
        while (pendingKey == 0) {
            waitFrame(75L);
        }
        pendingKey = 0;
        showingLevelTitle = false;
        if (level < 8) {
            levelIntro = false;
            inGame = true;
        } else {
            levelIntro = false;
            menuScreen = true;
        }
        saveProgress();
    }

    /**
     * Shows the title menu until a choice clears menuScreen. The menu is built only while
     * GameUi.labels is null. Building it plays the default sound, reloads the stored progress and
     * then resets level, score and lives for a new game, so only the continue action restores the
     * stored values.
     */
    private final void runTitleMenu() {
        releaseImages();
        byte[][] menu = {
                {0, -1, 7, 0, 1, 13, 2, 12, 3, 4, 5},
                {3, 2, 8, 1},
                {3, 3, 9, 1},
                {1, 4, 1},
                {1, 5, 1},
                {1, 1, 1},
                {1, 11, 1},
                {3, 12, 0, 1},
                {0, -1, 2, 0, 6, 7},
                {0, -1, 3, 0, 10, 11, 7},
                {2, 2, 0, 1, 7, 8},
                {2, 2, 0, 1, 9, 10},
                {1, 13, 1},
                {1, 14, 1},
                {3, 15, 15, 1},
                {0, -1, 9, 0, 16, 17, 18, 19, 20, 21, 22, 23, 7},
                {1, 16, 1},
                {1, 17, 1},
                {1, 18, 1},
                {1, 19, 1},
                {1, 20, 1},
                {1, 21, 1},
                {1, 22, 1},
                {1, 23, 1}
        };

        if (soundOn) {
            menu[10][2] = 0;
        } else {
            menu[10][2] = 1;
        }
        if (vibrationOn) {
            menu[11][2] = 0;
        } else {
            menu[11][2] = 1;
        }

        if (GameUi.labels == null) {
            playSound(defaultSound, true);
            String[] labels = {
                textTable[0], textTable[1], textTable[2], textTable[3], textTable[4],
                textTable[5], textTable[1], textTable[6], textTable[7], textTable[8],
                textTable[9], textTable[10], textTable[11], textTable[12], textTable[13],
                textTable[14], textTable[15], textTable[16], textTable[17], textTable[18],
                textTable[19], textTable[20], textTable[21], textTable[22]
            };
            loadProgress();
            // With no stored progress (level and score both 0), the first menu row is replaced by
            // one of six entries.
            if (level == 0 && score == 0) {
                menu[0] = new byte[]{0, -1, 6, 0, 1, 2, 12, 3, 4, 5};
            }
            level = 0;
            score = 0;
            lives = 4;
            rectX = 0;
            rectY = 0;
            rectW = screenWidth;
            rectH = screenHeight;
            Image background = null;
            Image footerIcon = null;
            try {
                background = GameUi.loadPngImage("/or.png");
                footerIcon = GameUi.loadPngImage("/lc.png");
            } catch (Exception e) {
            }
            GameUi.setupMenu(menu, labels, rectX, rectY, rectW, rectH, GameUi.fontHeight() + 8,
                    0, 0, 0, 0, background, null, null, footerIcon, false);
        }

        while (menuScreen) {
            // Once levelSelectUnlocked is set, the first menu row is replaced before each menu run.
            if (levelSelectUnlocked) {
                menu[0] = new byte[]{0, -1, 7, 0, 1, 14, 2, 12, 3, 4, 5};
            }
            byte action = GameUi.runMenu();
            if (menu[11][2] == 0) {
                vibrationOn = true;
            } else if (menu[11][2] == 1) {
                vibrationOn = false;
            }
            // soundOn follows the sound toggle's state after every menu run, while vibrationOn is
            // read directly from menu[11][2].
            soundOn = GameUi.getMenuValue((byte) 10) == 0;

            switch (action) {
                case -1:
                case 5:
                    menuScreen = false;
                    running = false;
                    GameUi.resetMenu();
                    break;
                case 3:
                    overlayPending = true;
                    helpRequested = true;
                    menuScreen = false;
                    showTextScreen();
                    break;
                case 4:
                    overlayPending = true;
                    creditsMode = true;
                    menuScreen = false;
                    showTextScreen();
                    break;
                case 6:
                    menuScreen = false;
                    levelIntro = true;
                    GameUi.resetMenu();
                    break;
                case 12:
                    overlayPending = true;
                    creditsMode = true;
                    showingHighScores = true;
                    menuScreen = false;
                    showTextScreen();
                    showingHighScores = false;
                    break;
                case 13:
                    // Continue reloads the stored record and sets skipReset so loadLevel keeps its
                    // level, score, lives, power, aim and trail count.
                    loadProgress();
                    skipReset = true;
                    menuScreen = false;
                    levelIntro = true;
                    GameUi.resetMenu();
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    menuScreen = false;
                    levelIntro = true;
                    // Actions 16 to 23 pick the starting level directly, e.g. 16 gives level 0 and
                    // 23 gives level 7.
                    level = (byte) (action - 16);
                    GameUi.resetMenu();
                    break;
            }
        }
    }

    /**
     * Shows one of three scrolling text screens: credits, help, or the high-score table built
     * here. It blocks in GameUi.runLoop, then copies GameUi's unlock flags into the cheat flags if
     * a credits-mode screen was shown. It always ends by returning to the title menu.
     */
    private final void showTextScreen() {
        Image image = null;
        try {
            image = GameUi.loadPngImage("/or.png");
        } catch (Exception e) {
        }

        if (creditsMode && !showingHighScores) {
            GameUi.setupLayout("/credits.png", 400, 0, 0, screenWidth, screenHeight,
                    true, true, false, image, 16711680, 0, 0);
        } else if (helpRequested) {
            GameUi.setupLayout("/help.png", 1100, 0, 0, screenWidth, screenHeight,
                    true, true, false, image, 16711680, 0, 0);
        } else if (creditsMode && showingHighScores) {
            String table = textTable[32];
            loadHighScores();
            // Each line holds rank, name, score and padding that brings the score to a fixed
            // width: one space after 3 digits, two after 2, and three otherwise.
            for (int i = 1; i <= 10; i++) {
                int length = String.valueOf(highScores[i - 1]).length();
                table = table + "{|" + i + "." + (i < 10 ? " " : "") + highScoreNames[i - 1] + " "
                        + highScores[i - 1] + (length == 3 ? " " : (length == 2 ? "  " : "   "));
            }
            String text = table + "}\r\n";
            // The high-score arrays are dropped once the text is built; loadHighScores recreates
            // them when next needed.
            highScoreNames = null;
            highScores = null;
            GameUi.setupLayout(text, 400, 0, 0, screenWidth, screenHeight,
                    false, true, false, image, 16711680, 0, 0);
        }

        GameUi.runLoop(false);
        if (creditsMode) {
            if (GameUi.unlockFlags[0]) {
                levelSelectUnlocked = true;
            }
            if (GameUi.unlockFlags[1]) {
                endlessPower = true;
            }
            if (GameUi.unlockFlags[2]) {
                noPenalty = true;
            }
        }
        GameUi.clearCaches();
        overlayPending = false;
        helpRequested = false;
        creditsMode = false;
        showingHighScores = false;
        menuScreen = true;
    }

    /**
     * bobPhase swings between -(bobRange-1) and bobRange-1, i.e. -6 to 6, reversing at each end.
     * While shooting, the trail starts one step beyond the landing point and repeats the
     * launch-to-land vector, with dy increased by 1.
     */
    private final void updateAim() {
        if (bobDirection) {
            bobPhase++;
        } else {
            bobPhase--;
        }
        if (bobPhase == bobRange - 1) {
            bobDirection = false;
        } else if (bobPhase == -bobRange + 1) {
            bobDirection = true;
        }

        int frame = 26 - cursor;
        int dir = 1;
        if (cursor > 8) {
            frame = 26 - (16 - cursor);
            dir = -1;
        }

        if (shooting) {
            frame = 17 - 2 * cursor - swingOffset;
            if (cursor > 8) {
                frame = 17 - 2 * (16 - cursor) - swingOffset;
            }
        }

        if (shooting) {
            int shotIndex = 0;
            // Launch uses part 0's offsets and land uses part 1's, mirrored by dir. For example,
            // launch (50,100) and land (60,90) give dx 10, dy -9 and trail points (70,81), (80,72)
            // and so on.
            launchX = centerX + dir * frameTable[0][frame];
            launchY = screenHeight + frameTable[1][frame];
            landX = centerX + dir * frameTable[3][frame];
            landY = screenHeight + frameTable[4][frame];
            int dx = landX - launchX;
            int dy = landY - launchY + 1;
            trailX[0] = landX + dx;
            trailY[0] = landY + dy;

            for (int k = 1; k < trailCount; k++) {
                trailX[k] = trailX[k - 1] + dx;
                trailY[k] = trailY[k - 1] + dy;
            }
        } else {
            ballY = -1;
            ballX = -1;
        }
    }

    /**
     * The mode checks follow the same priority as run(), and any exception just skips the rest of
     * the frame. The in-game branch shows a game-over screen instead of the playfield while lives
     * is 0 or less.
     */
    public final void paint(Graphics graphics) {
        try {
            if (inGame) {
                if (lives <= 0) {
                    if (overlayImage != null) {
                        graphics.drawImage(overlayImage, centerX, centerY, 3);
                    }
                    if (levelBackground != null) {
                        graphics.drawImage(levelBackground, centerX, screenHeight, 33);
                    }
                    graphics.setColor(12332071);
                    GameUi.fontMode = 0;
                    graphics.fillRect(0, screenHeight - (GameUi.fontHeight() << 2) - 4, screenWidth, GameUi.fontHeight() + 4);
                    GameUi.drawText(graphics, textTable[26], centerX, screenHeight - (GameUi.fontHeight() << 2) - 2, 17);
                    GameUi.fontMode = 1;
                    graphics.setColor(12332071);
                    GameUi.drawCursor(graphics, 6, screenHeight - 3 - GameUi.fontHeight());
                    GameUi.drawText(graphics, textTable[13], 14, screenHeight - (GameUi.fontHeight() >> 1) - 3, 36);
                } else {
                    drawGame(graphics);
                }
            } else if (overlayPending) {
                GameUi.paintList(graphics);
            } else if (menuScreen || menuOpen) {
                GameUi.paintMenu(graphics);
                if (menuScreen) {
                    graphics.drawImage(footerImage, centerX, screenHeight - 13, 17);
                }
            } else if (levelIntro) {
                if (overlayImage != null) {
                    graphics.drawImage(overlayImage, centerX, centerY, 3);
                }
                if (levelBackground != null) {
                    graphics.drawImage(levelBackground, centerX, screenHeight + 15, 33);
                }
                graphics.setColor(12332071);
                GameUi.fontMode = 1;
                graphics.fillRect(0, screenHeight - GameUi.fontHeight() - 8, screenWidth, GameUi.fontHeight() + 8);
                if (showingLevelTitle) {
                    GameUi.fontMode = 0;
                    int scroll;
                    // The level title slides in from the right by 20 pixels per repaint until its
                    // offset reaches 0.
                    if (titleScroll > 0) {
                        titleScroll = scroll = titleScroll - 20;
                    } else {
                        scroll = 0;
                        titleScroll = 0;
                    }
                    graphics.fillRect(scroll, screenHeight - (GameUi.fontHeight() << 2) - 4, screenWidth, GameUi.fontHeight() + 4);
                    GameUi.drawText(graphics, levelTitle, centerX + titleScroll, screenHeight - (GameUi.fontHeight() << 2) - 2, 17);
                    GameUi.fontMode = 1;
                    graphics.setColor(16777215);
                    GameUi.drawCursor(graphics, 6, screenHeight - GameUi.fontHeight() - 2);
                    GameUi.drawText(graphics, levelSubtitle, 14, screenHeight - 4 - GameUi.fontHeight(), 20);
                } else {
                    GameUi.fontMode = 1;
                    levelSubtitle = textTable[27];
                    for (int dot = 0; dot < dotCount; dot++) {
                        levelSubtitle = levelSubtitle + '.';
                    }
                    GameUi.drawText(graphics, levelSubtitle, 2, screenHeight - 4 - GameUi.fontHeight(), 20);
                    dotCount++;
                    if (dotCount == 4) {
                        dotCount = 0;
                    }
                }
            } else if (promptText != null) {
                GameUi.fontMode = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(overlayImage, centerX, centerY, 3);
                // The prompt text shows on 4 of every 8 repaints, so it blinks.
                if (promptFrame < 4) {
                    GameUi.drawText(graphics, promptText, centerX, centerY, 3);
                }
                promptFrame++;
                if (promptFrame >= 8) {
                    promptFrame = 0;
                }
                GameUi.drawText(graphics, textTable[28], 5, screenHeight - GameUi.fontHeight(), 6);
                GameUi.drawText(graphics, textTable[29], screenWidth - 5, screenHeight - GameUi.fontHeight(), 10);
                graphics.drawImage(footerImage, centerX, screenHeight - 11, 17);
            } else if (enteringName) {
                GameUi.paintEditor(graphics);
            } else {
                GameUi.fontMode = 0;
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (overlayImage != null) {
                    graphics.drawImage(overlayImage, centerX, centerY, 3);
                }
                if (logoImage != null) {
                    graphics.setColor(12332071);
                    graphics.fillRect(screenWidth - logoImage.getWidth() - 10, 0, logoImage.getWidth() + 10, screenHeight);
                    graphics.drawImage(levelBackground, centerX - (screenWidth - logoX), screenHeight + 16, 33);
                    graphics.drawImage(logoImage, logoX, logoY, 20);
                    graphics.drawImage(bg, screenWidth - bg.getWidth() - 2, screenHeight - bg.getHeight() - 2, 20);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 to limit-1 for a positive limit. The remainder lies strictly between -limit and
     * limit, so Math.abs cannot overflow. A limit of 0 or less is returned unchanged.
     */
    private static int randomInt(int limit) {
        if (limit > 0) {
            return Math.abs(random.nextInt() % limit);
        }
        return limit;
    }

    /**
     * Only the first matching flag runs per pass, so inGame takes priority over any menu flag left
     * set. If no flag is set, the loop spins without a step until one is.
     */
    public final void run() {
        loadAssets();
        menuScreen = true;
        while (running) {
            if (inGame) {
                updateGame();
            } else if (menuScreen) {
                runTitleMenu();
            } else if (menuOpen) {
                runPauseMenu();
            } else if (levelIntro) {
                startLevel();
            } else if (overlayPending) {
                showTextScreen();
            }
        }
        releaseImages();
        GameMidlet.quit();
    }

    /**
     * serviceRepaints blocks until paint finishes, so frameTime measures the real draw cost. The
     * sleep fills up the requested frame length but never drops below 7 ms. For example, a 100 ms
     * frame that drew in 30 ms sleeps 70 ms, and one that drew in 95 ms sleeps 7 ms.
     */
    public final void waitFrame(long frameLength) {
        long startTime = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        frameTime = System.currentTimeMillis() - startTime;
        try {
            if (frameLength - frameTime > 7L) {
                Thread.sleep(frameLength - frameTime);
            } else {
                Thread.sleep(7L);
            }
        } catch (Exception e) {
        }
    }

    public final void showNotify() {
        super.showNotify();
    }

    /**
     * Only effect numbers below defaultSound (5) play, which covers ball types 0 to 3 and the
     * level-complete effect 4.
     */
    private static void playEffect(int effect) {
        if (effect >= defaultSound) {
            return;
        }
        playSound(effect, false);
    }

    public static void stopSound() {
        SoundPlayer.stop();
    }

    /**
     * The player is created on first use, and only while soundOn is set. With useDefault, the
     * sound number is replaced by defaultSound.
     */
    public static final void playSound(int sound, boolean useDefault) {
        if (soundOn) {
            if (SoundPlayer.player == null) {
                SoundPlayer.init(GameMidlet.context);
            }
            if (useDefault) {
                sound = defaultSound;
            }
            SoundPlayer.play(sound);
        }
    }

    /**
     * Runs the name editor and inserts the score into the stored table. Underscores in the name
     * become spaces and the name is padded to 8 characters; a null name becomes "EMPTY   ".
     */
    private final void saveScore(int newScore) {
        enteringName = true;
        Image image = null;
        try {
            image = GameUi.loadPngImage("/or.png");
        } catch (Exception e) {
        }
        GameUi.setFieldBounds(0, 0, screenWidth, screenHeight, 16777215, 12332071, image,
                "\u0420\u0435\u043a\u043e\u0440\u0434\u044b", "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f:");
        if (playerName == null) {
            playerName = "________";
        }
        String name = GameUi.editText(playerName, (screenWidth >> 1) - 10, screenHeight >> 1, 8, false);
        playerName = name;
        if (name == null) {
            name = "EMPTY   ";
        }
        String padded = name.replace('_', ' ');
        int pad = 0;
        for (; pad < 8 - padded.length(); padded = padded + ' ', pad++) {
        }
        loadHighScores();
        for (int slot = 0; slot < 10; slot++) {
            // Inserts at the first entry the score equals or beats, shifting lower entries down
            // one place and dropping the tenth. The shift != 0 guard stops the loop at index 1, so
            // slot 0 never reads index -1. For example, [50,40,30,...] with 45 places it at index
            // 1.
            if (newScore >= highScores[slot]) {
                for (int shift = 9; shift >= slot && shift != 0; shift--) {
                    highScoreNames[shift] = highScoreNames[shift - 1];
                    highScores[shift] = highScores[shift - 1];
                }
                highScoreNames[slot] = padded;
                highScores[slot] = newScore;
                storeHighScores(highScoreNames, highScores);
                highScores = null;
                highScoreNames = null;
                break;
            }
        }
        enteringName = false;
    }

    /**
     * Fills highScores and highScoreNames from the stored record. The ten scores are read first,
     * then 8-byte names into indexes 9 down to 0. When no record exists, ten "empty" entries with
     * score 0 are created and stored at once.
     */
    private final void loadHighScores() {
        GameUi.allocBuffer(100);
        highScoreNames = new String[10];
        highScores = new int[10];
        if (GameUi.loadRecord("top10", 100)) {
            highScores = GameUi.readShorts(10);
            for (int idx = 9; idx >= 0; idx--) {
                byte[] bytes = GameUi.readBytes(8);
                highScoreNames[idx] = new String(bytes);
            }
            GameUi.clearBuffer();
        } else {
            highScoreNames = new String[]{"empty   ", "empty   ", "empty   ", "empty   ", "empty   ",
                "empty   ", "empty   ", "empty   ", "empty   ", "empty   "};
            highScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            storeHighScores(highScoreNames, highScores);
        }
    }

    /**
     * Writes nothing unless both arrays hold at least ten entries. Names go first, in index order,
     * followed by the scores.
     */
    private static void storeHighScores(String[] names, int[] scores) {
        if (names == null || names.length < 10 || scores == null || scores.length < 10) {
            return;
        }
        GameUi.allocBuffer(100);
        for (int idx = 0; idx < 10; idx++) {
            GameUi.appendBytes(names[idx].getBytes());
        }
        GameUi.appendBytes(GameUi.shortsToBytes(scores));
        GameUi.saveRecord("top10");
        GameUi.clearBuffer();
    }

    private static void loadTextTable() {
        textTable = GameUi.loadLines("/sp.txt");
    }

    /**
     * Vibrates for the given duration when vibrationOn is set; the tone itself is not played.
     */
    private static void vibrate(int frequency, int duration) {
        if (vibrationOn) {
            SoundPlayer.vibrate(duration);
        }
    }

    /**
     * The table dimensions set here (58 tiles with 11 fields each, and 27 frames for 5 parts) must
     * match the resource sizes read by the loaders. The thread is created but started only by
     * startApp.
     */
    public GameCanvas() {
        screenHeight = getHeight();
        keyHandled = true;
        keyReleasedFlag = true;
        showingHighScores = false;
        highScoreNames = null;
        highScores = null;
        enteringName = false;
        playerName = null;
        overlayImage = null;
        logoImage = null;
        promptText = null;
        drawEnabled = true;
        promptFrame = 0;
        logoX = 0;
        logoY = 0;
        cursor = 0;
        cursorSteps = 17;
        bobRange = 7;
        trailCount = 0;
        shooting = false;
        power = 100;
        swingOffset = 0;
        animFrame = 0;
        shotTarget = 0;
        active = null;
        flying = null;
        targetSlot = null;
        posX = null;
        posY = null;
        directions = null;
        hitState = null;
        ballType = null;
        ballSpeed = 20;
        crowdState = null;
        crowdPhase = null;
        lives = 127;
        maxActive = 1;
        rareSpawns = false;
        leftText = null;
        scoreText = null;
        targetsLeft = 0;
        bobPhase = 0;
        bobDirection = false;
        score = 0;
        savedScore = 0;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        levelBackground = null;
        bg = null;
        footerImage = null;
        imageTable = null;
        tileCount = 58;
        tileFields = 11;
        frameTable = null;
        frameCount = 27;
        partCount = 5;
        spriteSlots = 5;
        spriteImages = null;
        sprites = null;
        crowdSize = 0;
        slotCount = 0;
        layoutRects = null;
        centerArt = null;
        backdrop = null;
        ballImages = null;
        trailX = null;
        trailY = null;
        level = 0;
        fillCount = 0;
        fillStart = 0;
        ballShadows = null;
        showingLevelTitle = false;
        shootTimer = 0;
        frameTime = 0L;
        launchX = 0;
        launchY = 0;
        landX = 0;
        landY = 0;
        ballX = 0;
        ballY = 0;
        dotCount = 0;
        titleScroll = 0;
        levelTitle = null;
        levelSubtitle = null;
        pendingKey = 0;
        random = new Random();
        gameThread = new Thread(this);
    }

    static {
        inGame = false;
        levelIntro = false;
        running = true;
        overlayPending = false;
        creditsMode = false;
        helpRequested = false;
        soundOn = false;
        vibrationOn = true;
        skipReset = false;
        noPenalty = false;
        levelSelectUnlocked = false;
        endlessPower = false;
        defaultSound = 5;
        textTable = null;
        firstRun = true;
        nokiaSoftKeys = false;
        siemensSoftKeys = false;
    }
}
