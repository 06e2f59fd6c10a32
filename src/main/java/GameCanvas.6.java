import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] sizeTable = { 6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12 };

    public static int cacheKey;

    private static byte[] packedData;

    private static Player musicPlayer;

    private static int busyFlag;

    public static Object[] cachedObjects = new Object[31];

    public static int activeTrack;

    public static int gameState;

    public static int[] scoreDigits = new int[4];

    public static byte mapLayer;

    public static int cursorX;

    public static int pressedKey = -1;

    public static int releasedKey = 0;

    public static Image bufferImage;

    public static int viewY;

    public static int viewScroll;

    public static int playerX;

    public static int playerY;

    public static int playerSpeed;

    public static int playerLane;

    public static int playerLap;

    public static int playerRank;

    // Qualified access avoids an illegal forward reference to fields declared further on.
    public static int[][] arcPathSlopes = computeSlopeCoefs(arcPath);

    public static int[][] arcPathCurves = computeCurveCoefs(arcPath);

    public static int[][] lowArcPath = { { 1536, 26624 }, { 53760, 9216 }, { 107520, 9216 }, { 159744, 26624 } };

    /**
     * Static initializers run top to bottom, so cornerPoints must stay above this line; the
     * qualified reference would still compile but read null if the order were swapped.
     */
    public static int[][] lowArcPathSlopes = computeSlopeCoefs(lowArcPath);

    public static int[][] dipPathCurves = computeCurveCoefs(dipPath);

    public static int ballX;

    public static int ballY;

    public static int ballSpeedX;

    public static int[] teamScores = new int[2];

    public static int[] stateBuffer = new int[132];

    public static Sprite2 leadObject;

    public static Sprite2 secondObject;

    public static Sprite2 thirdObject;

    public static boolean objectsReady = false;

    public static Sprite2[] objects;

    public static int selectedObject;

    public static Sprite[] animations = new Sprite[38];

    public static int animationCount;

    public static byte menuIndex;

    public static byte menuTop;

    public static int dialogId = -1;

    public static int dialogX;

    public static boolean soundEnabled;

    public static boolean vibrationEnabled;

    public static boolean musicEnabled;

    public static boolean hintsEnabled;

    public static boolean replayEnabled;

    public static Sprite2 focusObject;

    public static Sprite2 targetObject;

    public static boolean scoring;

    public static short[][] textOffsets;

    public static short[][] textLengths;

    public static String[] menuTexts;

    public static byte[] teamIds = new byte[2];

    public static int awayScore;

    public static int homeFouls;

    public static int awayFouls;

    /**
     * 88 is half of the 176-pixel width used by the clip rectangles.
     */
    public static int anchorX = 88;

    public static int anchorY = 20;

    public static Sprite flagAnim;

    public static int[] pathX;

    public static int[] pathY;

    public static int pathIndex;

    public static int pathLength;

    public static int pathStep;

    public static int powerLevel;

    public static int powerTarget;

    public static int selectedPlayer = -1;

    public static byte passType;

    public static int kickSpeed;

    public static int replaySpeed = 0;

    public static boolean replayPaused;

    public static int[] replayFrames;

    public static int[][] tacticTables = new int[5][];

    public static Sprite whistleAnim;

    public static int foulX;

    public static int foulY;

    public static int foulType;

    public static int[] radarX;

    public static int[] radarY;

    public static int radarCount;

    public static int[] statOrder;

    public static int hudWidth;

    public static int hudHighlight = -1;

    public static Random random;

    public static short[][] glyphOffsets;

    public static int messageX;

    public static int pageIndex;

    public static Sprite2 eventObject;

    public static int[] cameraYPath;

    public static boolean cameraLocked;

    public static int cornerCount;

    public static int seasonWeek;

    public static int penaltyY;

    public static Graphics screenGraphics;

    public static Sprite2[] drawList;

    public static Random effectRandom;

    // Unpacks one unit record: two big-endian words of bit fields followed by four single bytes.
    private static int unpackInstruction(byte[] data, int pos, int row) {
        int word1 = readBigEndianInt(data, pos);
        pos += 4;
        // The mask leaves a negative int when the top bit is set, so the unsigned shift is needed
        // to get 1; a signed shift would give -1.
        textOffsets[row][15] = (short)((word1 & 0x80000000) >>> 31);
        textOffsets[row][11] = (short)((word1 & 0x7C000000) >>> 26);
        textOffsets[row][12] = (short)((word1 & 0x03E00000) >>> 21);
        textOffsets[row][14] = (short)((word1 & 0x001F0000) >>> 16);
        textOffsets[row][13] = (short)((word1 & 0x0000F800) >>> 11);
        textOffsets[row][10] = (short)((word1 & 0x00000780) >>> 7);
        textOffsets[row][0] = (short)(word1 & 0x0000007F);
        int word2 = readBigEndianInt(data, pos);
        pos += 4;
        textOffsets[row][4] = (short)((word2 & 0xFE000000) >>> 25);
        textOffsets[row][5] = (short)((word2 & 0x01F80000) >>> 19);
        textOffsets[row][2] = (short)((word2 & 0x0007FE00) >>> 9);
        textOffsets[row][6] = (short)(word2 & 0x000001FF);
        int flags = data[pos++] & 0xFF;
        textOffsets[row][8] = (short)((flags & 0xFC) >>> 2);
        textOffsets[row][16] = (short)(flags & 0x03);
        textOffsets[row][9] = (short)(data[pos++] & 0xFF);
        textOffsets[row][1] = (short)(data[pos++] & 0xFF);
        textOffsets[row][3] = (short)(data[pos++] & 0xFF);
        // Derived field, not clamped, so it goes negative when the parts exceed [6]; e.g. [6]=300,
        // [8]=20, [9]=40, [0]=100 gives 140.
        textOffsets[row][7] = (short)(textOffsets[row][6] - textOffsets[row][8] - textOffsets[row][9] - textOffsets[row][0]);
        return pos;
    }

    public static void removeActor(Sprite2 sa) {
        drawList[sa.slot] = null;
    }
    
    public static void addActor(Sprite2 sa) {
        drawList[sa.slot] = sa;
    }
    
    private static void updateActors() {
        // During a combo, the idle timer is reset if any of groups 1..3 has more than one match;
        // one group is enough.
        if (Sprite2.comboLevel > 0 && !cameraLocked) {
            for (int i = 1; i < 4; i++) {
                if (countSpritesMatching(i, true) > 1) {
                    kickSpeed = 2000;
                    break;
                }
            }
        }
        // Updates only the first 16 slots; empty or disabled ones are skipped.
        for (int i = 0; i < 16; i++)
            if ((drawList[i] != null) && drawList[i].enabled)
                drawList[i].update();
    }
    
    private static void renderFrame() { 
        if (ballSpeedX == 3 && !soundEnabled && (thirdObject.flags & 0x101) == 0x101) {
            setAnimPosition(replayFrames, (Sprite2.targetX >> 7) - playerLane, (Sprite2.targetY >> 7) - playerLap);
            insertSprite(replayFrames, 1);
        }
        for (int j = 0; j < 16; j++) {
            if (drawList[j] != null && drawList[j].visible) {
                // With bit 0 of the player's flags set, slot 0 is skipped here and drawn after the
                // loop so it ends on top, unless enemyUnit's anim[7] is 5. Its overlay is still
                // drawn in the loop.
                if (j != 0 || (thirdObject.flags & 1) == 0)
                    drawList[j].draw(screenGraphics);
                refreshBoardSlot(j);
            }
        }
        if (thirdObject != null && (thirdObject.flags & 1) != 0 && secondObject.anim[7] != 5 && thirdObject.visible)
            drawList[0].draw(screenGraphics);
        
        drawSprites(null);
        drawSprites(screenGraphics);
        
        if ((dialogX != 5) && (ballSpeedX == 3 || ballSpeedX == 11))
            drawBuildMenu();
        
        if ((dialogX != 5) && !cameraLocked && (thirdObject.flags & 0x400) == 0)
            drawSelectorButtons();
        
        if (ballSpeedX == 3) {
            if (!soundEnabled) {
                // Marker above the first unit in slots 1..9 that is highlighted, active or targeted.
                int j = 1;
                // Slots 1..9 are dereferenced with no null check, so they must all be filled in
                // screen state 3. If none qualifies, j ends at 10 and that value goes to
                // drawActorPanel.
                while (j <= 9) {
                    Sprite2 sa = drawList[j];
                    if (!sa.highlighted && sa != focusObject && sa.state != 5
                            && ((thirdObject.flags & 0x100) == 0 || seasonWeek != sa.kind || findActiveSprite() != 0)) {
                        j++;
                        continue;
                    }
                    int k = 0;
                    if (sa.focused)
                        k = 4;
                    
                    // The offsets put the marker above the unit's anchor; a focused unit uses
                    // frame 4 instead of 0.
                    animations[6].drawModule(screenGraphics, k, sa.anim[2] - 7, sa.anim[3] - 42, 0);
                    break;
                }
                if (!hintsEnabled)
                    drawActorSprite(j);
            } else
            if (eventObject != null)
                animations[6].drawModule(screenGraphics, 0, eventObject.anim[2] - 7, eventObject.anim[3] - 42, 0);
            
        }
        if (cameraLocked) {
            kickSpeed = 2000;
            
            // Once the follow animation ends, control moves to state 32 with flagSet, else 23. In
            // mode 5 the flags are cleared but no state change is made.
            if (isAnimFinished(cameraYPath)) {
                cameraLocked = false;
                messageX = 0;
                ballX = 0;
                if (dialogX != 5) {
                    if (soundEnabled) {
                        setGameState(32);
                        return;
                    }
                    setGameState(23);
                    return;
                }
            } else {
                if (dialogX != 5) {
                    if (soundEnabled) {
                        if (foulX > 0) {
                            // cameraX3 and cameraY3 are whole pixels, so they are shifted by 7
                            // into the same 1/128 units as mapLayer before dividing. The guard
                            // keeps a zero scale from dividing.
                            foulY = (targetObject.x - 0x2c00 - (playerLane << 7)) / foulX;
                            foulType = (targetObject.y - 0x3740 - (playerLap << 7)) / foulX;
                        }
                        playTrack(1, true);
                    }
                    if (cameraYPath[7] <= 5 && cameraYPath[4] <= 12) {
                        // Distance to the point (80640, 57600), the same spot used in beginTurn
                        // and fireShot, scaled by 128/443; a distance of 886 shows as 256.
                        int i = (thirdObject.distanceTo(80640, 57600) << 7) / 443;
                        int j = eventObject.playerId;
                        int k = textOffsets[j][24];
                        // Reads column 24, so rows used here need more entries than
                        // unpackInstruction fills.
                        k += (dialogX > 1) ? glyphOffsets[j][6] : textOffsets[j][0];
                        String s1 = ">";
                        switch (Sprite2.comboLevel) {
                        case 1:
                            s1 += getString(15204394);
                            break;
                        case 2:
                            s1 += getString(15204395);
                            break;
                        case 3:
                            s1 += getString(15204396);
                            break;
                        default:
                            s1 += getString(15204397);
                            break;
                        }
                        String s2 = s1 + "|>" + menuTexts[j] + "|" + k + ordinalSuffix(k) + " " + getString(15204393) + "|" + i + " " + getString(15204399);
                        setSpacingDefaults();
                        
                        drawPanel(screenGraphics, 30, 150, 115, 59, 0, true);
                        whistleAnim.paletteIndex = awayScore;
                        whistleAnim.drawFrame(screenGraphics, 1, 37, 162, 0, 0, 0);
                        drawTextBlock(s2, 109, 158, 2, 1, false);
                    }
                }
                // Limits the follow animation to the top 110 rows, half of the 220-pixel height.
                screenGraphics.setClip(0, 0, 176, 110);
                setAnimPosition(cameraYPath, 88, 100);
                updateAndDrawSprite(cameraYPath, screenGraphics);
            }
        }
    }
    
    private static void updateWorld() {
        thirdObject.reset();
        if (ballSpeedX != 3) {
            if (secondObject != null)
                setAnimType(secondObject.anim, 1);
            if (leadObject != null)
                leadObject.stopAnim();
        }
    }
    
    /**
     * Returns 1 with pendingAction 22 when in mode 5 or nothing is selected, otherwise 0.
     */
    public static int beginTurn() {
        playTrack(10, true);
        leadObject.enabled = true;
        if (dialogX == 5) {
            if (replayPaused) {
                stopPlayersSafely();
            }
            dialogId = 22;
            return 1;
        }
        Sprite2 sa = findSelectedSprite();
        // RGB: red for team 1, blue for the other side.
        selectedPlayer = Sprite2.team == 1 ? 0xff0000 : 255;
        if (!replayPaused && Sprite2.team != 1) {
            handleMiss(sa);
            if (ballSpeedX == 36) {
                clearTurnFlags();
                return 0;
            }
        } else {
            handleHit();
            if (pageIndex == 3) {
                vibrationEnabled = true;
                removeCurrentRunner();
                clearTurnFlags();
                return 0;
            }
        }
        if (soundEnabled) {
            ballX = 0;
            if (leadObject.anim[5] == 4 || leadObject.anim[5] == 5)
                leadObject.stopAnim();
        }
        if (replayEnabled) {
            setAnimType(statOrder, 0);
            setAnimLooping(statOrder, false);
            radarCount = 4;
            queueAnim(secondObject.anim, 5, false);
        }
        if (sa != null) {
            if (replayEnabled) {
                replayEnabled = false;
                removeCurrentRunner();
            }
            setFieldersFocused(false);
            drawList[2].focused = true;
            resetInfieldPositions(false);
            // Kind 2 resets slot 4 and kind 3 slot 5; kind 4 touches neither.
            if (sa.targetBase != 4) {
                if (sa.targetBase == 2) {
                    drawList[4].flags = 0x20;
                    if (!soundEnabled)
                        drawList[4].state = 0;
                } else
                if (sa.targetBase == 3) {
                    drawList[5].flags = 0x20;
                    if (!soundEnabled)
                        drawList[5].state = 0;
                }
            }
            if (soundEnabled) {
                if (sa.targetBase != 4) {
                    int i = drawList[2].power;
                    if (pathStep == 0) {
                        // Difficulty 0 cuts power by 10%, 1 by 5%, any other value leaves it.
                        // Integer division rounds the cut down: 95 becomes 86 at difficulty 0.
                        i -= i * 10 / 100;
                    } else
                    if (pathStep == 1)
                        i -= i * 5 / 100;
                    
                    drawList[2].setAction(sa.targetBase);
                    drawList[2].power = i;
                    drawList[2].anim[5] = 0;
                    resetAnim(drawList[2].anim);
                } else {
                    drawList[2].setState(4, false);
                }
                moveCamera(0, 0, thirdObject, false);
                setSpritesActive(true, false);
            } else {
                clearTargets2();
                Sprite2.waitTicks = 64;
                drawList[2].highlighted = true;
                drawList[2].action = 2;
                drawList[2].x = 80640;
                drawList[2].y = 57600;
                moveCamera(0, 0, drawList[2], false);
            }
            // The player marker is moved onto units[2] only after that unit has been placed by
            // either branch.
            thirdObject.x = drawList[2].x;
            thirdObject.y = drawList[2].y;
            Sprite2.turnStarted = true;
            secondObject.enabled = true;
            secondObject.visible = true;
            leadObject.enabled = true;
            leadObject.visible = true;
            thirdObject.enabled = false;
            thirdObject.visible = false;
            Sprite2.pitchSpeed = 2560;
            pathLength = -1;
            dialogId = 3;
            return 0;
        } else {
            if (radarCount != 4)
                vibrationEnabled = true;
            dialogId = 22;
            return 1;
        }
    }
    
    public static void clearTurnFlags() {
        leadObject.enabled = false;
        secondObject.enabled = false;
        thirdObject.enabled = false;
        thirdObject.visible = false;
    }
    
    /**
     * Walks columns 7..14, using up one step per positive entry; k ends as the column (minus 7) of
     * the last entry used. Returns k when all steps were used, else 8. E.g. steps=2 with positive
     * columns 8, 10 and 11 gives 3; steps=0 gives 0; steps larger than the positive count, or
     * negative, gives 8.
     */
    private static int computeDelta(int steps, int typeIndex) {
        int i = steps;
        int k = 0;
        for (int j = 7; j <= 14; j++) {
            if (i > 0 && textLengths[typeIndex][j] > 0) {
                i--;
                k = j - 7;
            }
        }

        if (i == 0)
            return k;
        return 8;
    }
    
    private static void drawMeters() {
        updateAndDrawSprite(pathX, screenGraphics);
        updateAndDrawSprite(pathY, screenGraphics);
    }
    
    private static void drawHud() {
        // When bits 1 and 2 are both set, none of these frames is drawn; frame 13 is drawn below
        // instead, and only while the low two bits of phase2 are under 2, so it blinks. Otherwise
        // bit 1 wins over 4, and 4 wins over 2.
        if ((menuIndex & 3) != 3) {
            if ((menuIndex & 1) != 0) {
                flagAnim.drawFrame(screenGraphics, 11, 88, 150, 0, 0, 0);
            } else if ((menuIndex & 4) != 0) {
                flagAnim.drawFrame(screenGraphics, 10, 88, 150, 0, 0, 0);
            } else if ((menuIndex & 2) != 0) {
                flagAnim.drawFrame(screenGraphics, 12, 88, 150, 0, 0, 0);
            }
        }
        if (animationCount == 0) {
            drawTextLine("\\POWER", pathX[2] + 18, pathX[3] + 14, 2, 0, screenGraphics);
        } else {
            drawTextLine("\\ACCURACY", pathX[2] + 18, pathX[3] + 14, 2, 0, screenGraphics);
            if (passType == 1) {
                animations[21].drawFrame(screenGraphics, 0, 66, 71, 0, 0, 0);
            } else if (passType == 2) {
                animations[21].drawFrame(screenGraphics, 56, 66, 71, 0, 0, 0);
            } else {
                animations[21].drawFrame(screenGraphics, 57, 66, 71, 0, 0, 0);
            }
        }
        if ((menuIndex & 3) == 3 && (ballX & 3) < 2) {
            flagAnim.drawFrame(screenGraphics, 13, 88, 150, 0, 0, 0);
            animations[21].drawFrame(screenGraphics, 1, 66, 71, 0, 0, 0);
        }
    }
    
    private static void initMeters() {
        setAnimType(pathX, 0);
        queueAnim(pathY, 1, false);
        setAnimPosition(pathX, 66, 71);
        setAnimPosition(pathY, 66, 71);
    }
    
    /**
     * Slots 10..13 only; empty slots are skipped.
     */
    private static void setFlyerEnabled(boolean flag) {
        for (int i = 10; i < 14; i++) {
            if (drawList[i] != null) {
                drawList[i].enabled = flag;
            }
        }
    }
    
    private static void setFlyerDrawn(boolean flag) {
        for (int i = 10; i < 14; i++) {
            if (drawList[i] != null) {
                drawList[i].visible = flag;
            }
        }
    }
    
    private static void resetFlyerEnabled(boolean flag) {
        for (int i = 10; i < 14; i++) {
            if (drawList[i] != null) {
                drawList[i].enabled = flag;
            }
        }
    }
    
    /**
     * Besides emptying slots 10..13, drops the active actor and resets the combo, since both may
     * refer to those flyers.
     */
    private static void clearFlyers() {
        for (int i = 10; i < 14; i++) {
            drawList[i] = null;
        }
        eventObject = null;
        Sprite2.comboLevel = 0;
    }
    
    public static void fireShot() {
        if (soundEnabled) {
            int i;
            // Short-circuit: maxReadyLevel runs only when more than 10 remains between limit and
            // phase2, and a zero level also returns without acting.
            if (powerTarget - ballX <= 10 || (i = leadRunnerBase()) == 0)
                return;
            setFieldersFocused(false);
            drawList[1].focused = true;
            thirdObject.x = drawList[1].x;
            thirdObject.y = drawList[1].y;
            resetActors(1, 9);
            pathLength = -1;
            resetInfieldPositions(true);
            drawList[1].setAction(i);
            focusObject = thirdObject;
        } else {
            // Any of bits 0x800, 0x1 or 0x1000 starts a shot. 0x800 takes priority over 0x1, and
            // 0x1000 alone falls through to the last branch. Targets match the card positions used
            // by spawnActor.
            if ((cornerCount & 0x1801) == 0)
                return;
            objectsReady = false;
            setFieldersFocused(false);
            resetInfieldPositions(true);
            resetActors(1, 9);
            pathLength = -1;
            clearTargets();
            drawList[1].focused = true;
            thirdObject.x = drawList[1].x;
            thirdObject.y = drawList[1].y;
            thirdObject.enabled = true;
            Sprite2.waitTicks = 120;
            if ((cornerCount & 0x800) != 0) {
                drawList[1].moveTo(108288, 48256);
                drawList[1].setAction(1);
                drawList[1].anim[7] = 4;
            } else if ((cornerCount & 1) != 0) {
                drawList[1].moveTo(80640, 39040);
                drawList[1].setAction(2);
            } else {
                drawList[1].moveTo(80640, 57600);
                drawList[1].setAction(3);
            }
            assignTarget();
            // Flyers carrying either 0x18 bit also get 0x800 set after the targets are refreshed.
            for (int k = 10; k < 14; k++)
                if (drawList[k] != null && (drawList[k].flags & 0x18) != 0)
                    drawList[k].flags |= 0x800;
            
            setAnimFrame(drawList[1].anim, drawList[1].anim[6], 2, 0, false);
            queueAnim(drawList[1].anim, -1, false);
            messageX = 0;
            moveCamera(0, 0, thirdObject, false);
            foulX = 0;
            updateCamera(88, 110);
        }
        setGameState(3);
    }
    
    private static void updateHudSlots() {
        Sprite2 sa;
        if ((sa = findRunnerAt(1, null)) != null)
            sa.placeAt(1);
        if ((sa = findRunnerAt(2, null)) != null)
            sa.placeAt(2);
        if ((sa = findRunnerAt(3, null)) != null)
            sa.placeAt(3);
        if (findRunnerAt(4, null) != null)
            despawnActor(4);
    }
    
    private static void drawLabelPanels(int i) {
        Sprite2 j = findRunnerAt(1, null);
        Sprite2 k = findRunnerAt(2, null);
        if (j == null && k == null)
            return;
        
        setClipRect(0, 0, 176, 220);
        if (j != null) {
            screenGraphics.setClip(0, 0, 176, 220);
            // World x is in 1/128 pixel units; offsetting by 0x13c00 (80896) and dividing by 88
            // puts that x at screen column 88, so x=84416 lands at 128. The panel is drawn only
            // while the column is below 186.
            int l = (j.x - 0x13c00) / 88 + 88;
            if (j.state == 3) {
                setAnimPosition(radarX, l, 0x81 + i);
                queueAnim(radarX, 22, true);
            } else
            if (j.state == 2 && radarX[5] != 20)
                queueAnim(radarX, 20, true);
            
            if (musicEnabled && j.state != 3 && leadObject.facing == 0)
                drawImageAt(screenGraphics, 88, 88 + 16 + i, 88, 26, 0, i);
            
            if (l < 88 + 98) {
                setAnimPosition(radarX, l, 0x81 + i);
                updateAndDrawSprite(radarX, screenGraphics);
            }
        }
        if (k != null) {
            screenGraphics.setClip(0, 0, 176, 220);
            // Same mapping shifted 10 left; this panel is drawn only while its column is above
            // -10.
            int i1 = (k.x - 0x13c00) / 88 + 88 - 10;
            if (k.state == 3) {
                queueAnim(radarY, 22, true);
            } else
            if (k.state == 2 && radarY[5] != 20)
                queueAnim(radarY, 20, true);
            
            if (musicEnabled && k.state != 3 && leadObject.facing != 0)
                drawImageAt(screenGraphics, 0, 88 + 16 + i, 88, 26, 0, i);
            
            if (i1 > 88 - 98) {
                setAnimPosition(radarY, i1, 0x81 + i);
                updateAndDrawSprite(radarY, screenGraphics);
            }
        }
    }
    
    private static void spawnActor(int i) {
        // Each card slot is spawned only when empty, so repeat calls make no duplicates. Slots 1,
        // 2 and 3 give kinds 2, 3 and 4 with mask bits 2, 4 and 8.
        if (i == 1 && findRunnerAt(1, null) == null) {
            Sprite2 sa = new Sprite2(10, 108288, 48256, 0, 0, true, true);
            sa.base = 1;
            sa.targetBase = 2;
            sa.state = 3;
            sa.flags = 4;
            sa.spriteId = 372;
            sa.spriteFrame = 0;
            sa.playerId = 11;
            sa.maskBit = 2;
            sa.progress = 128;
            sa.spawn();
        } else
        if (i == 2 && findRunnerAt(2, null) == null) {
            Sprite2 sa1 = new Sprite2(10, 80640, 39040, 0, 0, true, true);
            sa1.base = 2;
            sa1.targetBase = 3;
            sa1.state = 3;
            sa1.flags = 4;
            sa1.spriteId = 376;
            sa1.spriteFrame = 0;
            sa1.playerId = 2;
            sa1.maskBit = 4;
            sa1.progress = 256;
            sa1.spawn();
        } else
        if (i == 3 && findRunnerAt(3, null) == null) {
            Sprite2 sa2 = new Sprite2(10, 52992, 48256, 0, 0, true, true);
            sa2.base = 3;
            sa2.targetBase = 4;
            sa2.state = 3;
            sa2.flags = 4;
            sa2.spriteId = 376;
            sa2.spriteFrame = 0;
            sa2.playerId = 1;
            sa2.progress = 384;
            sa2.maskBit = 8;
            sa2.spawn();
        }
    }
    
    /**
     * Clears activeActor first when it is the removed sprite, so no stale reference is left.
     */
    private static void despawnActor(int i) {
        Sprite2 sa;
        if ((sa = findRunnerAt(i, null)) != null) {
            if (sa == eventObject)
                eventObject = null;
            removeActor(sa);
        }
    }
    
    public static void beginRound(boolean flag) {
        leadObject.anim[12] = 2;
        thirdObject.anim[12] = 2;
        thirdObject.enabled = false;
        if (flag) {
            hudHighlight = 3;
        } else {
            clearScreen(0xffffff);
        }
        ballX = 0;
        setGameState(9);
    }
    
    private static void drawBanners(int i, int j) {
        int[][] ais = tacticTables;
        if (musicEnabled)
            drawImageAt(screenGraphics, leadObject.facing != 0 ? 0 : 88, 92, 88, 18, 0, j);
        
        for (int k = 0; k < i; k++)
            if (isAnimFinished(ais[k]) && ais[k][12] != 2) {
                ais[k][12] = 2;
            } else {
                // Occasionally restarts an idle banner at a random spot.
                boolean flag = false;
                // Restarts roughly one frame in eight for each idle banner.
                if (Math.abs(effectRandom.nextInt() & 7) == 0)
                    flag = true;
                if (ais[k][12] == 2 && flag) {
                    int l = 0;
                    int i1 = 0;
                    int j1 = 0;
                    // The remainder can be negative, so abs maps it to 0..3. The four cases pick x
                    // ranges 30..48, 127..145, 150..175 and 0..25; y is then 92..109.
                    switch (Math.abs(effectRandom.nextInt() % 4)) {
                    case 0:
                        l = 30;
                        j1 = 19;
                        break;
 
                    case 1:
                        l = 127;
                        j1 = 19;
                        break;

                    case 2:
                        l = 150;
                        j1 = 26;
                        break;

                    case 3:
                        l = 0;
                        j1 = 26;
                        break;
                    }
                    i1 = Math.abs(effectRandom.nextInt() % j1);
                    l += i1;
                    i1 = 92 + Math.abs(effectRandom.nextInt() % 18);
                    queueAnim(ais[k], 0, false);
                    setAnimPosition(ais[k], l, i1);
                    ais[k][12] = 1;
                }
                if (ais[k][12] == 1) {
                    // The y shift by j is applied only for drawing and undone afterwards, so the
                    // stored position does not drift.
                    setAnimPosition(ais[k], ais[k][2], ais[k][3] + j);
                    updateAndDrawSprite(ais[k], screenGraphics);
                    setAnimPosition(ais[k], ais[k][2], ais[k][3] - j);
                }
            }
        
        // Restores the full 176x220 clip for whatever draws next.
        screenGraphics.setClip(0, 0, 176, 220);
    }

    /**
     * Sets the ball-holder mark (focused) of fielders 1..9. Callers clear it on all of them and
     * then mark the one fielder that gets the ball, as fireShot does with drawList[1] and beginTurn
     * with drawList[2]. Slots 1..9 must all be filled.
     */
    private static void setFieldersFocused(boolean flag) {
        for (int i = 1; i <= 9; i++) {
            drawList[i].focused = flag;
        }
    }
}
