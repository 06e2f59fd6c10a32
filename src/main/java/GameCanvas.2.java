import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
    public static int resourceCount;
    public static Object[] resources;
    private static Player musicPlayer;
    private static int busyFlag;
    private static Player secondaryPlayer;
    private static int pendingArg;
    private static Object currentPlayer;
    private static int currentSlot = -1;
    public static Object[] cachedObjects = new Object[31];
    public static int cacheSize;
    public static int cellCount;
    private static boolean playerReady = false;
    public static int[] clipRect = new int[4];
    public static int[][] activeSprites = new int[15][];
    public static int activeSpriteCount;
    public static byte[] glyphMap;
    public static byte charSpacing;
    public static byte phase;
    public static byte difficulty3;
    public static int countdown;
    public static int menuIndex;
    private static int currentFont;
    public static int selectedIndex = -1;
    public static int pageIndex = 0;
    public static Graphics backBufferGraphics;
    public static Image backBuffer;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int gameState;
    public static Graphics screenGraphics;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraX3;
    public static int cameraY3;
    public static int scrollSpeed;
    public static int[][] frameTable = buildTable(baseFrameTable);
    public static int[][] levelBounds = {{1536, 26624}, {53760, 9216}, {107520, 9216}, {159744, 26624}};
    /**
     * Must stay below levelBounds, because static initializers run in textual order.
     */
    public static int[][] levelBoundsScaled = convertTable(levelBounds);
    public static int screenStep;
    public static int screenTimer;
    public static int screenState;
    public static int lastScreenState;
    public static Sprite2 enemyUnit;
    public static Sprite2 playerSprite;
    public static int[] animIds;
    public static Sprite[] layers = new Sprite[38];
    public static boolean flagSet;
    public static boolean needsRedraw;
    public static String[] labels;
    public static int difficulty2;
    public static int[] playerState;
    public static boolean soundOn2 = true;
    public static int[] choiceBoard;
    public static Graphics graphics;
    public static Random random2;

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
        // Tracks below 16 are scaled from cacheSize and the rest from cellCount. For example, 80 *
        // 5 / 4 = 100 and 100 * 3 / 5 = 60. VolumeControl clamps levels to 0..100.
        int track = ((volumeStep < 16) ? (cacheSize * 5 / 4) : (cellCount * 3 / 5));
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
            int foundSlot = findSlot(slotIndex);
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
                currentPlayer = realizeBytes(bs, slotIndex);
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
        cacheSize = volume;
    }

    private static void setMusicVolume(int volume) {
        cellCount = volume;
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
            if (cellCount > 0) {
                hasVolume = true;
            }
        }
        else if (cacheSize > 0) {
            hasVolume = true;
        }
        // Tracks 17 and up need cellCount > 0 and the rest need cacheSize > 0. Nothing starts
        // while GloftBB08.interrupted is set.
        if (GloftBB08.interrupted || !hasVolume) {
            return;
        }
        // While isSlotLoaded(16) holds, only track 20 gets through. Tracks 0, 2 and 3 also yield
        // to slot 20.
        if (track != 20 && isSlotLoaded(16)) {
            return;
        }
        if ((track == 0 || track == 3 || track == 2)
                && isSlotLoaded(20)) {
            return;
        }
        // Without restart, or when the same track is requested again, the call returns without
        // interrupting.
        if (isSlotLoaded(-1)) {
            if (!restart || isSlotLoaded(track)) {
                return;
            }
            stopPlayersSafely();
        }
        try {
            // Cached players 0..12 are dropped before activation, so those tracks are always
            // reloaded from resource bytes.
            resetPlayers();
            prepareAudio();
            activatePlayer(track);
            startPlayback(currentPlayer, track);
        }
        catch(Exception e) {
        }
    }

    public static void playRandomTrack(int low, int high, boolean restart) {
        // Picks a track from low to high inclusive; for example, low 3 and high 5 give an offset
        // of 0..2. high must not be below low, because high - low + 1 == 0 divides by zero.
        // random2 must be set.
        playTrack(low + Math.abs(random2.nextInt() % (high - low + 1)), restart);
    }

    private static boolean isPlayerReady(int i) {
        return isSlotLoaded(i);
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
            layers[slot] = loadLayer(resourceId, 0, true);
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
            Sprite sprite = layers[is[1]];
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
        if (is[7] == layers[is[1]].getFrameCount(is[5]) - 1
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
        Sprite sprite = layers[is[1]];
        // With [11] set to its default of 1, the clip already on the Graphics is kept.
        if (is[11] == 0) {
            graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }
        if (animated) {
            sprite.drawAnimFrame(graphics, is[5], frame, is[2], is[3], is[8], 0, 0);
        } else {
            sprite.drawFrame(graphics, frame, is[2], is[3], is[8], 0, 0);
        }
        // Layer 1 is always drawn with layer 18 on top at the same animation, frame and position,
        // so layer 18 must be loaded too.
        if (is[1] == 1) {
            Sprite overlay = layers[18];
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
        int i = activeSpriteCount;
        // Insertion sort on draw order [0]. Entries with an equal order go after existing ones, so
        // insertion order breaks ties. The array holds at most 15 entries.
        while (i > 0 && layer < activeSprites[i - 1][0]) {
            activeSprites[i] = activeSprites[i - 1];
            i--;
        }
        activeSprites[i] = is;
        activeSpriteCount++;
    }

    private static void drawSprites(Graphics graphics) {
        for (int i = 0; i < activeSpriteCount; i++) {
            int[] is = activeSprites[i];
            // A null Graphics means an update pass and nothing is drawn. For slot 1, the animation
            // fields are mirrored into playerState so that the overlay advances in step.
            if (graphics == null) {
                if (is[1] == 1) {
                    playerState[5] = is[5];
                    playerState[6] = is[6];
                    playerState[4] = is[4];
                    playerState[7] = is[7];
                    updateAnim(playerState);
                }
                updateAnim(is);
            } else {
                if (is[1] == 5
                    && soundOn2) {
                    if (screenState != 3
                        && (playerSprite.state >= 0 && playerSprite.state <= 7)) {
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
                            is[2] = (short) (Sprite2.trailPoints[index++] - cameraX3 - (size >> 1));
                            is[3] = (short) (Sprite2.trailPoints[index++] - cameraY3 - (size >> 1));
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
                                if ((playerSprite.flags & 0x1) == 0) {
                                    layers[22].drawModule(graphics, module, is[2], is[3], 0);
                                }
                            }
                            count--;
                        }
                        is[2] = savedX;
                        is[3] = savedY;
                        is[5] = savedAnim;
                        is[7] = savedFrame;
                    } else if ((playerSprite.flags & 0x101) == 257
                        && flagSet
                        && playerSprite.speed > 1800) {
                        int trailX = playerSprite.posX;
                        int trailY = playerSprite.posY;
                        int trailZ = Sprite2.height;
                        // Positions carry 7 fraction bits, so >> 7 gives pixels. Each of the five
                        // ghosts steps back a quarter of a velocity: velX 1024 moves 256 units,
                        // which is 2 pixels per ghost.
                        int stepX = playerSprite.velX >> 2;
                        int stepY = playerSprite.velY >> 2;
                        int stepZ = Sprite2.velZ >> 2;
                        for (int step = 0; step < 5; step++) {
                            trailX -= stepX;
                            trailY -= stepY;
                            trailZ -= stepZ;
                            if (screenState != 63) {
                                // Height is subtracted from y so that airborne ghosts are drawn
                                // raised.
                                layers[22].drawFrame(graphics, step, (trailX >> 7) - cameraX3, ((trailY - trailZ) >> 7) - cameraY3, 0, 0, 0);
                            }
                        }
                    }
                }
                if (is[1] == 1) {
                    setAnimPosition(playerState, is[2], is[3]);
                    drawAnim(playerState, is[7], true, graphics);
                }
                if ((is[1] == 0 || is[1] == 1)
                    && screenState != 48 && screenState != 1) {
                    drawCursor();
                }
                drawAnim(is, is[7], true, graphics);
                if (is[1] == 0
                    && screenState != 16 && screenState != 17
                    && screenState != 62 && screenState != 63
                    && (screenState != 1 || (screenState == 1 && (screenStep >= 14 || screenStep == 0 && lastScreenState == 48)))) {
                    Graphics graphics2;
                    int color;
                    graphics.setClip(0, 0, 176, 220);
                    if (screenState != 1
                        && screenState != 48
                        || (screenState == 1 && (screenStep >= 6 || screenStep == 0 && lastScreenState == 48))) {
                        if (screenState != 22
                            && playerSprite.posY >= 25472 && playerSprite.posY <= 28288
                            && playerSprite.isInPlay()) {
                            graphics2 = graphics;
                            // Red (0xFF0000) when the player's y is within 25472..28288 and in
                            // play, green (0x00FF00) inside the timing window, and white
                            // otherwise.
                            color = 16711680;
                        } else if (flagSet
                            && screenState != 22
                            && enemyUnit.state == 2
                            && Sprite2.timingCounter >= Sprite2.timingStart - 1
                            && Sprite2.timingCounter <= Sprite2.timingEnd - 1
                            && (difficulty2 == 0 || difficulty2 == 1)) {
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
                        drawCornerBrackets(graphics, 67, 124 - cameraY3, 41, 52);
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
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = w;
        clipRect[3] = h;
    }

    public static void removeSprite(int[] is) {
        if (is != null) {
            // Only the layer is cleared. Entries still in activeSprites that use this slot must
            // not be updated or drawn afterwards.
            layers[is[1]] = null;
        }
    }

    private static void loadAssets() {
        loadUnit(255);
        finishLoad();
        choiceBoard = createAnimState(24, 2, true);
        layers[2].prepareModules(0, 0, 55, -1);
        layers[2].prepareModules(2, 57, -1, -1);
        glyphMap = (byte[]) resources[255];
        loadHint(255);
        // glyphMap must be set before any text is measured or drawn.
        finishLoad();
        setSpacingDefaults();
    }

    // Returns the next '|'-separated line of text, or null when none is left.
    private static String nextToken(String text) {
        // The scan state lives in countdown and menuIndex. A caller restarts by setting countdown
        // to 0, and menuIndex -1 marks the end. "A||B" yields "A", "", "B" and then null. Byte
        // offsets are used as char indexes, so this holds for single-byte text.
        if (countdown == 0) {
            menuIndex = 0;
        }
        if (menuIndex == -1) {
            return null;
        }
        boolean bool = false;
        byte[] bytes = text.getBytes();
        for (countdown = menuIndex; countdown < bytes.length; countdown++) {
            if (bytes[countdown] == 124) {
                bool = true;
                break;
            }
        }
        if (bool) {
            if (countdown - menuIndex == 0) {
                text = "";
                menuIndex = countdown + 1;
                countdown++;
            } else {
                text = text.substring(menuIndex, countdown);
                menuIndex = countdown + 1;
            }
        } else {
            text = text.substring(menuIndex, bytes.length);
            menuIndex = -1;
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
        countdown = 0;
        if (centerVertically) {
            // Parsed as (lines * lineHeight) >> 1. For example, 3 lines at height 11 move up 16.
            y -= countTokens(text) * difficulty3 >> 1;
        }
        int originalY = y;
        while ((line = nextToken(text)) != null) {
            if (selectedIndex != -1) {
                line = "" + (char) selectedIndex + line;
            }
            drawTextLine(line, x, y, color, wrapWidth, graphics);
            // A font switched inside one line carries into the following lines.
            if (currentFont != color) {
                color = currentFont;
            }
            y += difficulty3;
        }
        // Returns the top y after centering, not the y below the last line.
        return originalY;
    }

    private static void setBaseFont(int font) {
        currentFont = 2;
        layers[currentFont].palette = font;
        pageIndex = font;
    }

    private static void drawTextLine(String text, int x, int y, int color, int wrapWidth, Graphics graphics) {
        int i = 0;
        int linesDrawn = 0;
        if (text == "") {
            return;
        }
        byte[] arr = text.getBytes();
        currentFont = color;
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
                    currentFont = 19;
                    layers[currentFont].palette = 0;
                    break;

                case 123: /* '{' */
                    currentFont = 19;
                    layers[currentFont].palette = 0;
                    break;

                case 125: /* '}' */
                    currentFont = 19;
                    layers[currentFont].palette = 1;
                    break;

                case 34: /* '"' */
                    currentFont = 19;
                    layers[currentFont].palette = 2;
                    break;

                case 36: /* '$' */
                    layers[currentFont].drawModule(graphics, 65, x + i, (y + linesDrawn) - 0, 0);
                    i += layers[currentFont].moduleSizes[130] & 0xff;
                    i += charSpacing;
                    break;

                case 38: /* '&' */
                    layers[currentFont].drawModule(graphics, 66, x + i, (y + linesDrawn) - 0, 0);
                    i += layers[currentFont].moduleSizes[132] & 0xff;
                    i += charSpacing;
                    break;

                case 93: /* ']' */
                    currentFont = 2;
                    layers[currentFont].palette = 0;
                    break;

                case 91: /* '[' */
                    currentFont = 2;
                    layers[currentFont].palette = 2;
                    break;

                case 126: /* '~' */
                    currentFont = 2;
                    layers[currentFont].palette = 0;
                    break;

                case 95: /* '_' */
                    currentFont = 2;
                    layers[currentFont].palette = 1;
                    break;

                case 92: /* '\\' */
                    currentFont = 2;
                    layers[currentFont].palette = 3;
                    break;

                case 94: /* '^' */
                    currentFont = 2;
                    layers[currentFont].palette = 2;
                    break;

                case 62: /* '>' */
                    currentFont = 2;
                    layers[currentFont].palette = 1;
                    break;

                case 124: /* '|' */
                    i = 0;
                    linesDrawn += difficulty3;
                    break;

                case 43: /* '+' */
                    currentFont = 2;
                    layers[currentFont].palette = 1;
                    break;

                default:
                    int j;
                    // Bytes are indexed from 32, so only printable ASCII is valid. An entry of 99
                    // has no glyph and advances by the space width.
                    if ((j = glyphMap[arr[k] - 32]) != 99) {
                        layers[currentFont].drawModule(graphics, j, x + i, (y + linesDrawn) - 0, 0);
                        // moduleSizes holds pairs per module with the width at the even index,
                        // read as unsigned.
                        i += layers[currentFont].moduleSizes[j << 1] & 0xff;
                        i += charSpacing;
                    } else {
                        i += phase;
                    }
                    break;
            }
        }

        // Layer 2's palette is restored to the base set by setBaseFont. currentFont stays at the
        // last font used.
        layers[2].palette = pageIndex;
    }

    private static int hashName(String text) {
        int i = 0;
        int maxWidth = 0;
        int font = currentFont;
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
                    if ((k = glyphMap[arr[j] - 32]) != 99) {
                        i += layers[font].moduleSizes[k << 1] & 0xff;
                        // No spacing is added after the final character of the text.
                        if (j < arr.length - 1) {
                            i += charSpacing;
                        }
                        continue;
                    }
                    i += phase;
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
        charSpacing = (byte) spacing;
        phase = (byte) spaceWidth;
        difficulty3 = (byte) lineHeight;
    }

    private static void setSpacingDefaults() {
        // Negative spacing overlaps glyphs by two pixels.
        charSpacing = -2;
        phase = (byte) 3;
        difficulty3 = (byte) 11;
    }

    private static void setSpacingAlt() {
        charSpacing = -1;
        phase = (byte) 4;
        difficulty3 = (byte) 12;
    }

    public static void setState(int state) {
        gameState = state;
        needsRedraw = false;
    }

    private static void popGraphics() {
        graphics = screenGraphics;
        screenGraphics = null;
    }

    private static void fillScreen(int i) {
        // The clip is reset first so that an earlier clip cannot limit the fill.
        backBufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        backBufferGraphics.setColor(i);
        backBufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    private static void pushGraphics(int state) {
        setState(state);
        // Calls must pair with popGraphics. A second push before a pop overwrites the saved screen
        // Graphics.
        screenGraphics = graphics;
        graphics = backBufferGraphics;
    }

    private static void setClipAndRefresh(int x, int y, int w, int h) {
        backBufferGraphics.setClip(x, y, w, h);
        drawSkyLayer(false);
    }

    private static void drawImageAt(Graphics graphics, int x, int y, int w, int h, int dx, int dy) {
       graphics.setClip(x, y, w, h);
       // Anchor 20 is TOP | LEFT.
       GameCanvas.graphics.drawImage(backBuffer, dx, dy, 20);
    }
}
