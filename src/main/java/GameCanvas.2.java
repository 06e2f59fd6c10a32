import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
    public static int cacheKey;
    public static Object[] resources;
    private static Player musicPlayer;
    private static int busyFlag;
    private static Player secondaryPlayer;
    private static int pendingArg;
    private static Object currentPlayer;
    private static int currentSlot = -1;
    public static Object[] cachedObjects = new Object[31];
    public static int activeTrack;
    public static int gameState;
    private static boolean playerReady = false;
    public static int[] scoreDigits = new int[4];
    public static int[][] frameTables = new int[15][];
    public static int frameCounter;
    public static byte[] mapData;
    public static byte mapWidth;
    public static byte mapHeight;
    public static byte mapLayer;
    public static int cursorX;
    public static int cursorY;
    private static int keyState;
    public static int pressedKey = -1;
    public static int releasedKey = 0;
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static int viewX;
    public static int viewY;
    public static int viewScroll;
    public static Graphics backgroundGraphics;
    public static int playerSpeed;
    public static int playerAngle;
    public static int playerLane;
    public static int playerLap;
    public static int playerRank;
    public static int[][] arcPathCurves = computeCurveCoefs(arcPath);
    public static int[][] lowArcPath = {{1536, 26624}, {53760, 9216}, {107520, 9216}, {159744, 26624}};
    /**
     * Must stay below lowArcPath, because static initializers run in textual order.
     */
    public static int[][] lowArcPathSlopes = computeSlopeCoefs(lowArcPath);
    public static int ballX;
    public static int ballY;
    public static int ballSpeedX;
    public static int ballSpeedY;
    public static Sprite2 secondObject;
    public static Sprite2 thirdObject;
    public static int[] objectOrder;
    public static Sprite[] animations = new Sprite[38];
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static String[] menuTexts;
    public static int pathStep;
    public static int[] cardCounts;
    public static boolean screenDirty = true;
    public static int[] messageLines;
    public static Graphics screenGraphics;
    public static Random effectRandom;

    private static void realizePlayer(Object playerObject, int slot) throws MediaException {
        Player player = (Player) playerObject;
        // At most one realized player is held. Any other player in either field is closed and its
        // cache entry cleared, so a closed player is never handed out again from cachedObjects.
        if (secondaryPlayer != null && secondaryPlayer != player) {
            cachedObjects[pendingArg] = null;
            secondaryPlayer.close();
            secondaryPlayer = null;
            pendingArg = -1;
        }
        if (musicPlayer != null && musicPlayer != player) {
            cachedObjects[busyFlag] = null;
            musicPlayer.close();
            musicPlayer = null;
            busyFlag = -1;
        }
        // Slots 13 and up go to secondaryPlayer and lower slots to musicPlayer. resetPlayers
        // clears only cache entries 0..12 to match.
        if (slot >= 13) {
            secondaryPlayer = player;
            pendingArg = slot;
        }
        else {
            musicPlayer = player;
            busyFlag = slot;
        }
        player.realize();
        player.prefetch();
    }

    private static void startPlayback(Object playerObject, int volumeStep) throws MediaException {
        Player player = (Player) playerObject;
        VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
        // Tracks below 16 are scaled from activeTrack and the rest from gameState. For example, 80 *
        // 5 / 4 = 100 and 100 * 3 / 5 = 60. VolumeControl clamps levels to 0..100.
        int track = ((volumeStep < 16) ? (activeTrack * 5 / 4) : (gameState * 3 / 5));
        volumeControl.setLevel(track);
        try {
            if (player != null) {
                player.start();
            }
        }
        catch(Exception e) {
        }
    }

    private static void stopPlayers() throws MediaException {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.close();
        }
        if (secondaryPlayer != null) {
            secondaryPlayer.stop();
            secondaryPlayer.close();
        }
    }

    private static boolean loadPlayer(int slotIndex) {
        boolean loaded = false;
        try {
            int foundSlot = typeToSlot(slotIndex);
            if (resources[foundSlot] == null) {
                loadUnit(foundSlot);
                finishLoad();
            }
            byte[] bs = (byte[]) resources[foundSlot];
            if (bs != null) {
                // The previous player is closed before being replaced. playerReady goes false
                // because the new player has not been realized yet.
                if (currentPlayer != null) {
                    Player player = (Player) currentPlayer;
                    player.close();
                }
                currentPlayer = createPlayerFor(bs, slotIndex);
                currentSlot = slotIndex;
                playerReady = false;
                loaded = true;
            }
        }
        catch (Exception e) {
        }
        return loaded;
    }

    private static void cachePlayer(int i) {
        loadPlayer(i);
        // Stores whatever loadPlayer left as current.
        cachedObjects[i] = currentPlayer;
    }

    private static void setSfxVolume(int volume) {
        activeTrack = volume;
    }

    private static void setMusicVolume(int volume) {
        gameState = volume;
    }

    private static boolean activatePlayer(int slot) {
        boolean ok;
        // A cached player is taken as current without updating currentSlot. If currentSlot already
        // equals slot but is not ready, the existing currentPlayer is realized again instead of
        // being reloaded.
        if (currentSlot == slot && playerReady) {
            ok = true;
        } else {
            try {
                if (cachedObjects[slot] != null) {
                    currentPlayer = cachedObjects[slot];
                } else if (currentSlot != slot) {
                    loadPlayer(slot);
                }
                realizePlayer(currentPlayer, slot);
                playerReady = true;
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
        }
        return ok;
    }

    private static void playTrack(int track, boolean restart) {
        boolean hasVolume = false;
        if (track >= 17) {
            if (gameState > 0) {
                hasVolume = true;
            }
        }
        else if (activeTrack > 0) {
            hasVolume = true;
        }
        // Tracks 17 and up need gameState > 0 and the rest need activeTrack > 0. Nothing starts
        // while GloftBB08.interrupted is set.
        if (GloftBB08.interrupted || !hasVolume) {
            return;
        }
        // While isSlotLoaded(16) holds, only track 20 gets through. Tracks 0, 2 and 3 also yield
        // to slot 20.
        if (track != 20 && isTrackPlaying(16)) {
            return;
        }
        if ((track == 0 || track == 3 || track == 2)
                && isTrackPlaying(20)) {
            return;
        }
        // Without restart, or when the same track is requested again, the call returns without
        // interrupting.
        if (isTrackPlaying(-1)) {
            if (!restart || isTrackPlaying(track)) {
                return;
            }
            stopPlayersSafely();
        }
        try {
            // Cached players 0..12 are dropped before activation, so those tracks are always
            // reloaded from resource bytes.
            resetPlayers();
            resetAudio();
            activatePlayer(track);
            startPlayback(currentPlayer, track);
        }
        catch(Exception e) {
        }
    }

    public static void playRandomTrack(int low, int high, boolean restart) {
        // Picks a track from low to high inclusive; for example, low 3 and high 5 give an offset
        // of 0..2. high must not be below low, because high - low + 1 == 0 divides by zero.
        // effectRandom must be set.
        playTrack(low + Math.abs(effectRandom.nextInt() % (high - low + 1)), restart);
    }

    private static boolean isPlayerReady(int i) {
        return isTrackPlaying(i);
    }

    private static void stopPlayersSafely() {
        try {
            stopPlayers();
        }
        catch(Exception e) {
        }
    }

    private static void resetPlayers() {
        stopPlayersSafely();
        musicPlayer = null;
        busyFlag = -1;
        for (int i = 0; i < 13; i++) {
            cachedObjects[i] = null;
        }
    }

    public static int readBigEndianInt(byte[] bs, int offset) {
        // Bytes are masked to avoid sign extension. For example, 00 00 01 02 reads as 258. offset
        // + 3 must be within the array.
        return (
            ((bs[offset] & 0xff) << 24)
          + ((bs[offset + 1] & 0xff) << 16)
          + ((bs[offset + 2] & 0xff) << 8)
          + ((bs[offset + 3] & 0xff) << 0)
        );
    }

    private static int[] createAnimState(int resourceId, int slot, boolean load) {
        int[] is = newAnimState();
        if (load) {
            animations[slot] = loadLayer(resourceId, 0, true);
        }
        is[1] = slot;
        return is;
    }

    public static int[] createAnimStateAt(int resourceId, int slot) {
        return createAnimState(resourceId, slot, true);
    }

    public static int[] newAnimState() {
        int[] is = new int[14];
        initAnimState(is);
        return is;
    }

    // Animation state: [0] draw order, [1] layer slot, [2..3] position, [4] tick, [5] animation,
    // [6] queued animation, [7] frame, [8] draw flags, [9] frame duration, [10] looping,
    // [11] skip clip, [12] enabled, [13] duration multiplier.
    private static void initAnimState(int[] is) {
        for (int i = 0; i < is.length; i++) {
            if (i != 1) {
                is[i] = 0;
            }
        }
        is[9] = 1;
        is[13] = 1;
        is[10] = 1;
        is[11] = 1;
        is[12] = 1;
    }

    public static void setAnimType(int[] is, int type) {
        is[1] = type;
    }

    public static void updateAnim(int[] is) {
        if (is[12] == 1) {
            is[4]++;
            Sprite sprite = animations[is[1]];
            if (is[6] != -1) {
                is[5] = is[6];
                is[7] = 0;
                is[4] = 0;
                is[6] = -1;
            } else if (is[4] >= is[9]) {
                is[7]++;
                if (is[7] >= sprite.getFrameCount(is[5])) {
                    if (is[10] == 0) {
                        // A non-looping animation holds its last frame with the tick pinned at
                        // duration - 1, which is the state isAnimFinished tests for. The byte cast
                        // keeps this exact only for durations up to 128.
                        is[4] = (byte) (is[9] - 1);
                        is[7]--;
                    } else {
                        is[4] = 0;
                        is[7] = 0;
                    }
                } else {
                    is[4] = 0;
                }
            }
            is[9] = sprite.getFrameDuration(is[5], is[7]) * is[13];
        }
    }

    public static void queueAnim(int[] is, int anim, boolean looping) {
        is[6] = anim;
        is[10] = looping ? 1 : 0;
    }

    public static void setAnimFrame(int[] is, int type, int frame, int tick, boolean looping) {
        is[5] = type;
        is[7] = frame;
        is[4] = tick;
        is[10] = looping ? 1 : 0;
    }

    public static void queueAnimLooping(int[] is, int anim) {
        queueAnim(is, anim, true);
    }

    private static void setAnimLooping(int[] is, boolean looping) {
        is[10] = looping ? 1 : 0;
    }

    public static void setAnimPosition(int[] is, int x, int y) {
        is[2] = x;
        is[3] = y;
    }

    public static boolean isAnimFinished(int[] is) {
        // Also true for a looping animation during the one tick it sits on the last frame's final
        // tick, before it wraps.
        if (is[7] == animations[is[1]].getFrameCount(is[5]) - 1
            && is[4] == is[9] - 1) {
            return true;
        }
        return false;
    }

    public static void resetAnim(int[] is) {
        is[7] = 0;
        // Setting the tick to the full duration makes the next updateAnim advance at once. Frame 0
        // shows until then, and then frame 1 follows.
        is[4] = is[9];
    }

    private static void drawAnim(int[] is, int frame, boolean animated, Graphics graphics) {
        Sprite sprite = animations[is[1]];
        // With [11] set to its default of 1, the clip already on the Graphics is kept.
        if (is[11] == 0) {
            graphics.setClip(scoreDigits[0], scoreDigits[1], scoreDigits[2], scoreDigits[3]);
        }
        if (animated) {
            sprite.drawAnimFrame(graphics, is[5], frame, is[2], is[3], is[8], 0, 0);
        } else {
            sprite.drawFrame(graphics, frame, is[2], is[3], is[8], 0, 0);
        }
        // Layer 1 is always drawn with layer 18 on top at the same animation, frame and position,
        // so layer 18 must be loaded too.
        if (is[1] == 1) {
            Sprite overlay = animations[18];
            if (animated) {
                overlay.drawAnimFrame(graphics, is[5], frame, is[2], is[3], is[8], 0, 0);
            } else {
                overlay.drawFrame(graphics, frame, is[2], is[3], is[8], 0, 0);
            }
        }
    }

    public static void insertSprite(int[] is, int layer) {
        if (is == null) {
            return;
        }
        is[0] = layer;
        int i = frameCounter;
        // Insertion sort on draw order [0]. Entries with an equal order go after existing ones, so
        // insertion order breaks ties. The array holds at most 15 entries.
        while (i > 0 && layer < frameTables[i - 1][0]) {
            frameTables[i] = frameTables[i - 1];
            i--;
        }
        frameTables[i] = is;
        frameCounter++;
    }

    private static void drawSprites(Graphics graphics) {
        for (int i = 0; i < frameCounter; i++) {
            int[] is = frameTables[i];
            // A null Graphics means an update pass and nothing is drawn. For slot 1, the animation
            // fields are mirrored into cardCounts so that the overlay advances in step.
            if (graphics == null) {
                if (is[1] == 1) {
                    cardCounts[5] = is[5];
                    cardCounts[6] = is[6];
                    cardCounts[4] = is[4];
                    cardCounts[7] = is[7];
                    updateAnim(cardCounts);
                }
                updateAnim(is);
            } else {
                if (is[1] == 5
                    && screenDirty) {
                    if (ballSpeedX != 3
                        && (thirdObject.state >= 0 && thirdObject.state <= 7)) {
                        int savedX = is[2];
                        int savedY = is[3];
                        int savedAnim = is[5];
                        int savedFrame = is[7];
                        int index;
                        int count;
                        // Trail entries are stored as (size, x, y) triplets
                        if (Sprite2.trailCounter < Sprite2.trailPoints.length) {
                            index = 0;
                            count = Sprite2.trailCounter >> 2;
                        }
                        else {
                            index = Sprite2.trailCounter % Sprite2.trailPoints.length;
                            count = 7;
                        }
                        graphics.setClip(0, 0, 176, 220);
                        // The wrap is checked only before a triplet's first value, so
                        // trailPoints.length must be a multiple of 3 and the start index must fall
                        // on a triplet boundary.
                        while (count > 0) {
                            if (index == Sprite2.trailPoints.length) {
                                index = 0;
                            }
                            int size = Sprite2.trailPoints[index++];
                            // Subtracting half the size centres each square on its trail point.
                            is[2] = (short) (Sprite2.trailPoints[index++] - playerLane - (size >> 1));
                            is[3] = (short) (Sprite2.trailPoints[index++] - playerLap - (size >> 1));
                            is[7] = 0;
                            if (is[5] == 0) {
                                drawAnim(is, is[7], true, graphics);
                            } else {
                                // Sizes above 8 use module 0, sizes 7..8 use module 1, and smaller
                                // sizes use module 2.
                                int module = 2;
                                if (size > 8) {
                                    module = 0;
                                } else if (size > 6) {
                                    module = 1;
                                }
                                if ((thirdObject.flags & 0x1) == 0) {
                                    animations[22].drawModule(graphics, module, is[2], is[3], 0);
                                }
                            }
                            count--;
                        }
                        is[2] = savedX;
                        is[3] = savedY;
                        is[5] = savedAnim;
                        is[7] = savedFrame;
                    } else if ((thirdObject.flags & 0x101) == 257
                        && soundEnabled
                        && thirdObject.speed > 1800) {
                        int trailX = thirdObject.x;
                        int trailY = thirdObject.y;
                        int trailZ = Sprite2.height;
                        // Positions carry 7 fraction bits, so >> 7 gives pixels. Each of the five
                        // ghosts steps back a quarter of a velocity: velX 1024 moves 256 units,
                        // which is 2 pixels per ghost.
                        int stepX = thirdObject.velX >> 2;
                        int stepY = thirdObject.velY >> 2;
                        int stepZ = Sprite2.velZ >> 2;
                        for (int step = 0; step < 5; step++) {
                            trailX -= stepX;
                            trailY -= stepY;
                            trailZ -= stepZ;
                            if (ballSpeedX != 63) {
                                // Height is subtracted from y so that airborne ghosts are drawn
                                // raised.
                                animations[22].drawFrame(graphics, step, (trailX >> 7) - playerLane, ((trailY - trailZ) >> 7) - playerLap, 0, 0, 0);
                            }
                        }
                    }
                }
                if (is[1] == 1) {
                    setAnimPosition(cardCounts, is[2], is[3]);
                    drawAnim(cardCounts, is[7], true, graphics);
                }
                if ((is[1] == 0 || is[1] == 1)
                    && ballSpeedX != 48 && ballSpeedX != 1) {
                    drawCursor();
                }
                drawAnim(is, is[7], true, graphics);
                if (is[1] == 0
                    && ballSpeedX != 16 && ballSpeedX != 17
                    && ballSpeedX != 62 && ballSpeedX != 63
                    && (ballSpeedX != 1 || (ballSpeedX == 1 && (ballX >= 14 || ballX == 0 && ballSpeedY == 48)))) {
                    Graphics graphics2;
                    int color;
                    graphics.setClip(0, 0, 176, 220);
                    if (ballSpeedX != 1
                        && ballSpeedX != 48
                        || (ballSpeedX == 1 && (ballX >= 6 || ballX == 0 && ballSpeedY == 48))) {
                        if (ballSpeedX != 22
                            && thirdObject.y >= 25472 && thirdObject.y <= 28288
                            && thirdObject.isInPlay()) {
                            graphics2 = graphics;
                            // Red (0xFF0000) when the player's y is within 25472..28288 and in
                            // play, green (0x00FF00) inside the timing window, and white
                            // otherwise.
                            color = 16711680;
                        } else if (soundEnabled
                            && ballSpeedX != 22
                            && secondObject.state == 2
                            && Sprite2.timingCounter >= Sprite2.timingStart - 1
                            && Sprite2.timingCounter <= Sprite2.timingEnd - 1
                            && (pathStep == 0 || pathStep == 1)) {
                            graphics2 = graphics;
                            color = 65280;
                        } else {
                            graphics2 = graphics;
                            color = 16777215;
                        }
                        graphics2.setColor(color);
                        // The timing window is counted in bracket draws, since the counter only
                        // advances here.
                        Sprite2.timingCounter++;
                        drawCornerBrackets(graphics, 67, 124 - playerLap, 41, 52);
                    }
                }
            }
        }
    }

    private static void drawCornerBrackets(Graphics graphics,
                                           int x, int y, int w, int h) {
        // Each arm is w/8 or h/8 long and starts one pixel from the corner. With 41 x 52 that
        // gives 5-pixel and 6-pixel arms.
        graphics.drawLine(x + 1, y, x + (w >> 3), y);
        graphics.drawLine(x, y + 1, x, y + (h >> 3));
        int right = x + w;
        graphics.drawLine(right - 1, y, right - (w >> 3), y);
        graphics.drawLine(right, y + 1, right, y + (h >> 3));
        int bottom = y + h;
        graphics.drawLine(right - 1, bottom, right - (w >> 3), bottom);
        graphics.drawLine(right, bottom - 1, right, bottom - (h >> 3));
        int left = right - w;
        graphics.drawLine(left + 1, bottom, left + (w >> 3), bottom);
        graphics.drawLine(left, bottom - 1, left, bottom - (h >> 3));
    }

    private static void updateAndDrawSprite(int[] is, Graphics graphics) {
        updateAnim(is);
        drawAnim(is, is[7], true, graphics);
    }

    public static void setClipRect(int x, int y, int w, int h) {
        scoreDigits[0] = x;
        scoreDigits[1] = y;
        scoreDigits[2] = w;
        scoreDigits[3] = h;
    }

    public static void removeSprite(int[] is) {
        if (is != null) {
            // Only the layer is cleared. Entries still in frameTables that use this slot must
            // not be updated or drawn afterwards.
            animations[is[1]] = null;
        }
    }

    private static void loadAssets() {
        loadUnit(255);
        finishLoad();
        messageLines = createAnimState(24, 2, true);
        animations[2].prepareModules(0, 0, 55, -1);
        animations[2].prepareModules(2, 57, -1, -1);
        mapData = (byte[]) resources[255];
        loadHint(255);
        // mapData must be set before any text is measured or drawn.
        finishLoad();
        setSpacingDefaults();
    }

    // Returns the next '|'-separated line of text, or null when none is left.
    private static String nextToken(String text) {
        // The scan state lives in cursorX and cursorY. A caller restarts by setting cursorX
        // to 0, and cursorY -1 marks the end. "A||B" yields "A", "", "B" and then null. Byte
        // offsets are used as char indexes, so this holds for single-byte text.
        if (cursorX == 0) {
            cursorY = 0;
        }
        if (cursorY == -1) {
            return null;
        }
        boolean bool = false;
        byte[] bytes = text.getBytes();
        for (cursorX = cursorY; cursorX < bytes.length; cursorX++) {
            if (bytes[cursorX] == 124) {
                bool = true;
                break;
            }
        }
        if (bool) {
            if (cursorX - cursorY == 0) {
                text = "";
                cursorY = cursorX + 1;
                cursorX++;
            } else {
                text = text.substring(cursorY, cursorX);
                cursorY = cursorX + 1;
            }
        } else {
            text = text.substring(cursorY, bytes.length);
            cursorY = -1;
        }
        return text;
    }

    private static int countTokens(String text) {
        // The count is one more than the number of '|' characters, so an empty string counts as 1.
        int count = 1;
        for (int j = text.length() - 1; j >= 0; j--) {
            if (text.charAt(j) == '|') {
                count++;
            }
        }
        return count;
    }

    private static int drawTextBlock(String text, int x, int y, int color, int wrapWidth, boolean centerVertically) {
        String line;
        if (text == "") {
            return y;
        }
        cursorX = 0;
        if (centerVertically) {
            // Parsed as (lines * lineHeight) >> 1. For example, 3 lines at height 11 move up 16.
            y -= countTokens(text) * mapLayer >> 1;
        }
        int originalY = y;
        while ((line = nextToken(text)) != null) {
            if (pressedKey != -1) {
                line = "" + (char) pressedKey + line;
            }
            drawTextLine(line, x, y, color, wrapWidth, screenGraphics);
            // A font switched inside one line carries into the following lines.
            if (keyState != color) {
                color = keyState;
            }
            y += mapLayer;
        }
        // Returns the top y after centering, not the y below the last line.
        return originalY;
    }

    private static void setBaseFont(int font) {
        keyState = 2;
        animations[keyState].paletteIndex = font;
        releasedKey = font;
    }

    private static void drawTextLine(String text, int x, int y, int color, int wrapWidth, Graphics graphics) {
        int i = 0;
        int linesDrawn = 0;
        if (text == "") {
            return;
        }
        byte[] arr = text.getBytes();
        keyState = color;
        // 1 centres the text (a width of 41 shifts it by 21), 2 right-aligns it, and any other
        // value draws from x.
        if (wrapWidth == 1) {
            x -= hashName(text) + 1 >> 1;
        }
        else if (wrapWidth == 2) {
            x -= hashName(text);
        }
        for (int k = 0; k < arr.length; k++) {
            switch (arr[k]) {
                case 37: /* '%' */
                    keyState = 19;
                    animations[keyState].paletteIndex = 0;
                    break;

                case 123: /* '{' */
                    keyState = 19;
                    animations[keyState].paletteIndex = 0;
                    break;

                case 125: /* '}' */
                    keyState = 19;
                    animations[keyState].paletteIndex = 1;
                    break;

                case 34: /* '"' */
                    keyState = 19;
                    animations[keyState].paletteIndex = 2;
                    break;

                case 36: /* '$' */
                    animations[keyState].drawModule(graphics, 65, x + i, (y + linesDrawn) - 0, 0);
                    i += animations[keyState].moduleSizes[130] & 0xff;
                    i += mapWidth;
                    break;

                case 38: /* '&' */
                    animations[keyState].drawModule(graphics, 66, x + i, (y + linesDrawn) - 0, 0);
                    i += animations[keyState].moduleSizes[132] & 0xff;
                    i += mapWidth;
                    break;

                case 93: /* ']' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 0;
                    break;

                case 91: /* '[' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 2;
                    break;

                case 126: /* '~' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 0;
                    break;

                case 95: /* '_' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 1;
                    break;

                case 92: /* '\\' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 3;
                    break;

                case 94: /* '^' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 2;
                    break;

                case 62: /* '>' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 1;
                    break;

                case 124: /* '|' */
                    i = 0;
                    linesDrawn += mapLayer;
                    break;

                case 43: /* '+' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 1;
                    break;

                default:
                    int j;
                    // Bytes are indexed from 32, so only printable ASCII is valid. An entry of 99
                    // has no glyph and advances by the space width.
                    if ((j = mapData[arr[k] - 32]) != 99) {
                        animations[keyState].drawModule(graphics, j, x + i, (y + linesDrawn) - 0, 0);
                        // moduleSizes holds pairs per module with the width at the even index,
                        // read as unsigned.
                        i += animations[keyState].moduleSizes[j << 1] & 0xff;
                        i += mapWidth;
                    } else {
                        i += mapHeight;
                    }
                    break;
            }
        }

        // Layer 2's palette is restored to the base set by setBaseFont. keyState stays at the
        // last font used.
        animations[2].paletteIndex = releasedKey;
    }

    private static int hashName(String text) {
        int i = 0;
        int maxWidth = 0;
        int font = keyState;
        byte[] arr = text.getBytes();
        for (int j = 0; j < arr.length; j++) {
            switch (arr[j]) {
                case 37:    // '%'
                case 123:   // '{'
                case 125:   // '}'
                case 34:    // '"'
                    font = 19;
                    break;

                case 91:    // '['
                case 93:    // ']'
                case 94:    // '^'
                case 126:   // '~'
                case 95:    // '_'
                case 92:    // '\\'
                case 62:    // '>'
                case 43:    // '+'
                    font = 2;
                    break;

                default:
                    int k;
                    if ((k = mapData[arr[j] - 32]) != 99) {
                        i += animations[font].moduleSizes[k << 1] & 0xff;
                        // No spacing is added after the final character of the text.
                        if (j < arr.length - 1) {
                            i += mapWidth;
                        }
                        continue;
                    }
                    i += mapHeight;
                    break;

                case 124:   // '|'
                    if (i > maxWidth) {
                        maxWidth = i;
                    }
                    i = 0;
                    break;
            }
        }

        if (i > maxWidth) {
            maxWidth = i;
        }
        return maxWidth;
    }

    private static void setSpacing(int spacing, int spaceWidth, int lineHeight) {
        // Values are cast to byte, so anything outside -128..127 wraps.
        mapWidth = (byte) spacing;
        mapHeight = (byte) spaceWidth;
        mapLayer = (byte) lineHeight;
    }

    private static void setSpacingDefaults() {
        // Negative spacing overlaps glyphs by two pixels.
        mapWidth = -2;
        mapHeight = (byte) 3;
        mapLayer = (byte) 11;
    }

    private static void setSpacingAlt() {
        mapWidth = -1;
        mapHeight = (byte) 4;
        mapLayer = (byte) 12;
    }

    public static void setState(int state) {
        viewScroll = state;
        musicEnabled = false;
    }

    private static void popGraphics() {
        screenGraphics = backgroundGraphics;
        backgroundGraphics = null;
    }

    private static void fillScreen(int i) {
        // The clip is reset first so that an earlier clip cannot limit the fill.
        bufferGraphics.setClip(0, 0, viewX, viewY);
        bufferGraphics.setColor(i);
        bufferGraphics.fillRect(0, 0, viewX, viewY);
    }

    private static void pushGraphics(int state) {
        setState(state);
        // Calls must pair with popGraphics. A second push before a pop overwrites the saved screen
        // Graphics.
        backgroundGraphics = screenGraphics;
        screenGraphics = bufferGraphics;
    }

    private static void setClipAndRefresh(int x, int y, int w, int h) {
        bufferGraphics.setClip(x, y, w, h);
        drawSkyLayer(false);
    }

    private static void drawImageAt(Graphics graphics, int x, int y, int w, int h, int dx, int dy) {
       graphics.setClip(x, y, w, h);
       // Anchor 20 is TOP | LEFT.
       GameCanvas.screenGraphics.drawImage(bufferImage, dx, dy, 20);
    }
}
