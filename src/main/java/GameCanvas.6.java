import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] elemCounts = { 6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12 };

    public static int cacheKey;

    private static byte[] ptr;

    private static Player musicPlayer;

    private static int busyFlag;

    public static Object[] cachedObjects = new Object[31];

    public static int cacheSize;

    public static int cellCount;

    public static int[] clipBounds = new int[4];

    public static byte difficulty3;

    public static int cursorIndex;

    public static int selectedIndex = -1;

    public static int pageIndex = 0;

    public static Image backBuffer;

    public static int bufferHeight;

    public static int gameState;

    public static int levelBounds_w;

    public static int lastDrawY;

    public static int aimX2;

    public static int cameraX3;

    public static int cameraY3;

    public static int actionCode;

    // Qualified access avoids an illegal forward reference to fields declared further on.
    public static int[][] fontTable = computeSlopeCoefs(GameCanvas.levelPoints);

    public static int[][] frameTable2 = computeCurveCoefs(GameCanvas.levelPoints);

    public static int[][] cornerPoints = { { 1536, 26624 }, { 53760, 9216 }, { 107520, 9216 }, { 159744, 26624 } };

    /**
     * Static initializers run top to bottom, so cornerPoints must stay above this line; the
     * qualified reference would still compile but read null if the order were swapped.
     */
    public static int[][] colorTable = computeSlopeCoefs(GameCanvas.cornerPoints);

    public static int[][] layoutTable = computeCurveCoefs(GameCanvas.valleyPoints);

    public static int phase2;

    public static int timer;

    public static int screenState;

    public static int[] cursorPos = new int[2];

    public static int[] paletteBuffer = new int[132];

    public static Sprite2 player;

    public static Sprite2 enemyUnit;

    public static Sprite2 playerSprite;

    public static boolean dialogOpen = false;

    public static Sprite2[] actorArray;

    public static int score;

    public static Sprite[] layers = new Sprite[38];

    public static int frame;

    public static byte flagBits;

    public static byte animStep;

    public static int pendingAction = -1;

    public static int gameMode;

    public static boolean flagSet;

    public static boolean allowMove;

    public static boolean needsRedraw;

    public static boolean soundOn;

    public static boolean paused;

    public static Sprite2 activeSprite;

    public static Sprite2 mapLayer;

    public static boolean exitRequested;

    public static short[][] unitStats;

    public static short[][] unitData;

    public static String[] labels;

    public static byte[] byteBuffer = new byte[2];

    public static int cursorY;

    public static int heightK;

    public static int firstSide;

    /**
     * 88 is half of the 176-pixel width used by the clip rectangles.
     */
    public static int centerX = 88;

    public static int centerOffset = 20;

    public static Sprite bulletSprite;

    public static int[] playerStats;

    public static int[] accuracyMeter;

    public static int difficulty;

    public static int delayTimer;

    public static int difficulty2;

    public static int cooldown;

    public static int limit;

    public static int choice = -1;

    public static byte accuracyLevel;

    public static int idleTimer;

    public static int stepCounter = 0;

    public static boolean hasTarget;

    public static int[] cursorArray;

    public static int[][] enemyRows = new int[5][];

    public static Sprite hudLayer;

    public static int cameraScale;

    public static int minTurns;

    public static int scrollOffsetY;

    public static int[] labelPanelA;

    public static int[] labelPanelB;

    public static int pendingCount;

    public static int[] bannerBack;

    public static int jumbotronType;

    public static int armorStep = -1;

    public static Random random;

    public static short[][] animTableAlt;

    public static int cooldownTimer;

    public static int armor;

    public static Sprite2 activeActor;

    public static int[] animFrames;

    public static boolean followPlayer;

    public static int keyMask;

    public static int targetId;

    public static int lastDelta;

    public static Graphics graphics;

    public static Sprite2[] units;

    public static Random random2;

    // Unpacks one unit record: two big-endian words of bit fields followed by four single bytes.
    private static int unpackInstruction(byte[] data, int pos, int row) {
        int word1 = readBigEndianInt(data, pos);
        pos += 4;
        // The mask leaves a negative int when the top bit is set, so the unsigned shift is needed
        // to get 1; a signed shift would give -1.
        unitStats[row][15] = (short)((word1 & 0x80000000) >>> 31);
        unitStats[row][11] = (short)((word1 & 0x7C000000) >>> 26);
        unitStats[row][12] = (short)((word1 & 0x03E00000) >>> 21);
        unitStats[row][14] = (short)((word1 & 0x001F0000) >>> 16);
        unitStats[row][13] = (short)((word1 & 0x0000F800) >>> 11);
        unitStats[row][10] = (short)((word1 & 0x00000780) >>> 7);
        unitStats[row][0] = (short)(word1 & 0x0000007F);
        int word2 = readBigEndianInt(data, pos);
        pos += 4;
        unitStats[row][4] = (short)((word2 & 0xFE000000) >>> 25);
        unitStats[row][5] = (short)((word2 & 0x01F80000) >>> 19);
        unitStats[row][2] = (short)((word2 & 0x0007FE00) >>> 9);
        unitStats[row][6] = (short)(word2 & 0x000001FF);
        int flags = data[pos++] & 0xFF;
        unitStats[row][8] = (short)((flags & 0xFC) >>> 2);
        unitStats[row][16] = (short)(flags & 0x03);
        unitStats[row][9] = (short)(data[pos++] & 0xFF);
        unitStats[row][1] = (short)(data[pos++] & 0xFF);
        unitStats[row][3] = (short)(data[pos++] & 0xFF);
        // Derived field, not clamped, so it goes negative when the parts exceed [6]; e.g. [6]=300,
        // [8]=20, [9]=40, [0]=100 gives 140.
        unitStats[row][7] = (short)(unitStats[row][6] - unitStats[row][8] - unitStats[row][9] - unitStats[row][0]);
        return pos;
    }

    public static void removeActor(Sprite2 sa) {
        units[sa.slot] = null;
    }
    
    public static void addActor(Sprite2 sa) {
        units[sa.slot] = sa;
    }
    
    private static void updateActors() {
        // During a combo, the idle timer is reset if any of groups 1..3 has more than one match;
        // one group is enough.
        if (Sprite2.comboLevel > 0 && !followPlayer) {
            for (int i = 1; i < 4; i++) {
                if (countSpritesMatching(i, true) > 1) {
                    idleTimer = 2000;
                    break;
                }
            }
        }
        // Updates only the first 16 slots; empty or disabled ones are skipped.
        for (int i = 0; i < 16; i++)
            if ((units[i] != null) && units[i].enabled)
                units[i].update();
    }
    
    private static void renderFrame() { 
        if (screenState == 3 && !flagSet && (playerSprite.flags & 0x101) == 0x101) {
            setAnimPosition(cursorArray, (Sprite2.targetX >> 7) - cameraX3, (Sprite2.targetY >> 7) - cameraY3);
            insertSprite(cursorArray, 1);
        }
        for (int j = 0; j < 16; j++) {
            if (units[j] != null && units[j].visible) {
                // With bit 0 of the player's flags set, slot 0 is skipped here and drawn after the
                // loop so it ends on top, unless enemyUnit's anim[7] is 5. Its overlay is still
                // drawn in the loop.
                if (j != 0 || (playerSprite.flags & 1) == 0)
                    units[j].draw(graphics);
                drawUnitOverlay(j);
            }
        }
        if (playerSprite != null && (playerSprite.flags & 1) != 0 && enemyUnit.anim[7] != 5 && playerSprite.visible)
            units[0].draw(graphics);
        
        drawSprites(null);
        drawSprites(graphics);
        
        if ((gameMode != 5) && (screenState == 3 || screenState == 11))
            drawActorsTower();
        
        if ((gameMode != 5) && !followPlayer && (playerSprite.flags & 0x400) == 0)
            drawHP();
        
        if (screenState == 3) {
            if (!flagSet) {
                // Marker above the first unit in slots 1..9 that is highlighted, active or targeted.
                int j = 1;
                // Slots 1..9 are dereferenced with no null check, so they must all be filled in
                // screen state 3. If none qualifies, j ends at 10 and that value goes to
                // drawActorPanel.
                while (j <= 9) {
                    Sprite2 sa = units[j];
                    if (!sa.highlighted && sa != activeSprite && sa.state != 5
                            && ((playerSprite.flags & 0x100) == 0 || targetId != sa.id || lockStatus() != 0)) {
                        j++;
                        continue;
                    }
                    int k = 0;
                    if (sa.focused)
                        k = 4;
                    
                    // The offsets put the marker above the unit's anchor; a focused unit uses
                    // frame 4 instead of 0.
                    layers[6].drawAt(graphics, k, sa.anim[2] - 7, sa.anim[3] - 42, 0);
                    break;
                }
                if (!soundOn)
                    drawActorPanel(j);
            } else
            if (activeActor != null)
                layers[6].drawAt(graphics, 0, activeActor.anim[2] - 7, activeActor.anim[3] - 42, 0);
            
        }
        if (followPlayer) {
            idleTimer = 2000;
            
            // Once the follow animation ends, control moves to state 32 with flagSet, else 23. In
            // mode 5 the flags are cleared but no state change is made.
            if (animFinished(animFrames)) {
                followPlayer = false;
                cooldownTimer = 0;
                phase2 = 0;
                if (gameMode != 5) {
                    if (flagSet) {
                        readStateAndReturn(32);
                        return;
                    }
                    readStateAndReturn(23);
                    return;
                }
            } else {
                if (gameMode != 5) {
                    if (flagSet) {
                        if (cameraScale > 0) {
                            // cameraX3 and cameraY3 are whole pixels, so they are shifted by 7
                            // into the same 1/128 units as mapLayer before dividing. The guard
                            // keeps a zero scale from dividing.
                            minTurns = (mapLayer.x - 0x2c00 - (cameraX3 << 7)) / cameraScale;
                            scrollOffsetY = (mapLayer.y - 0x3740 - (cameraY3 << 7)) / cameraScale;
                        }
                        setScreenType(1, true);
                    }
                    if (animFrames[7] <= 5 && animFrames[4] <= 12) {
                        // Distance to the point (80640, 57600), the same spot used in beginTurn
                        // and fireShot, scaled by 128/443; a distance of 886 shows as 256.
                        int i = (playerSprite.distanceTo(80640, 57600) << 7) / 443;
                        int j = activeActor.typeIndex;
                        int k = unitStats[j][24];
                        // Reads column 24, so rows used here need more entries than
                        // unpackInstruction fills.
                        k += (gameMode > 1) ? animTableAlt[j][6] : unitStats[j][0];
                        String s1 = ">";
                        switch (Sprite2.comboLevel) {
                        case 1:
                            s1 += readString(15204394);
                            break;
                        case 2:
                            s1 += readString(15204395);
                            break;
                        case 3:
                            s1 += readString(15204396);
                            break;
                        default:
                            s1 += readString(15204397);
                            break;
                        }
                        String s2 = s1 + "|>" + labels[j] + "|" + k + ordinalSuffix(k) + " " + readString(15204393) + "|" + i + " " + readString(15204399);
                        setSpacingDefaults();
                        
                        drawPanel(graphics, 30, 150, 115, 59, 0, true);
                        hudLayer.clipRect = cursorY;
                        hudLayer.drawFrame(graphics, 1, 37, 162, 0, 0, 0);
                        drawTextBlock(s2, 109, 158, 2, 1, false);
                    }
                }
                // Limits the follow animation to the top 110 rows, half of the 220-pixel height.
                graphics.setClip(0, 0, 176, 110);
                setAnimPosition(animFrames, 88, 100);
                updateAndDrawSprite(animFrames, graphics);
            }
        }
    }
    
    private static void updateWorld() {
        playerSprite.tick();
        if (screenState != 3) {
            if (enemyUnit != null)
                setAnimType(enemyUnit.anim, 1);
            if (player != null)
                player.stopAnim();
        }
    }
    
    /**
     * Returns 1 with pendingAction 22 when in mode 5 or nothing is selected, otherwise 0.
     */
    public static int beginTurn() {
        playTrack(10, true);
        player.enabled = true;
        if (gameMode == 5) {
            if (hasTarget) {
                stopPlayersSafely();
            }
            pendingAction = 22;
            return 1;
        }
        Sprite2 sa = findSelectedSprite();
        // RGB: red for team 1, blue for the other side.
        choice = Sprite2.team == 1 ? 0xff0000 : 255;
        if (!hasTarget && Sprite2.team != 1) {
            drawFooterSprite(sa);
            if (screenState == 36) {
                clearTurnFlags();
                return 0;
            }
        } else {
            handleHit();
            if (armor == 3) {
                allowMove = true;
                fireShotSupport();
                clearTurnFlags();
                return 0;
            }
        }
        if (flagSet) {
            phase2 = 0;
            if (player.anim[5] == 4 || player.anim[5] == 5)
                player.stopAnim();
        }
        if (paused) {
            setAnimType(bannerBack, 0);
            setAnimLooping(bannerBack, false);
            pendingCount = 4;
            setAnimState(enemyUnit.anim, 5, false);
        }
        if (sa != null) {
            if (paused) {
                paused = false;
                fireShotSupport();
            }
            setUnitsEnabled(false);
            units[2].focused = true;
            setUnitsDrawn(false);
            // Kind 2 resets slot 4 and kind 3 slot 5; kind 4 touches neither.
            if (sa.kind != 4) {
                if (sa.kind == 2) {
                    units[4].flags = 0x20;
                    if (!flagSet)
                        units[4].state = 0;
                } else
                if (sa.kind == 3) {
                    units[5].flags = 0x20;
                    if (!flagSet)
                        units[5].state = 0;
                }
            }
            if (flagSet) {
                if (sa.kind != 4) {
                    int i = units[2].power;
                    if (difficulty2 == 0) {
                        // Difficulty 0 cuts power by 10%, 1 by 5%, any other value leaves it.
                        // Integer division rounds the cut down: 95 becomes 86 at difficulty 0.
                        i -= i * 10 / 100;
                    } else
                    if (difficulty2 == 1)
                        i -= i * 5 / 100;
                    
                    units[2].setAction(sa.kind);
                    units[2].power = i;
                    units[2].anim[5] = 0;
                    addActorArray(units[2].anim);
                } else {
                    units[2].setState(4, false);
                }
                moveCamera(0, 0, playerSprite, false);
                setSpritesActive(true, false);
            } else {
                resetPositions();
                Sprite2.waitTicks = 64;
                units[2].highlighted = true;
                units[2].mode = 2;
                units[2].x = 80640;
                units[2].y = 57600;
                moveCamera(0, 0, units[2], false);
            }
            // The player marker is moved onto units[2] only after that unit has been placed by
            // either branch.
            playerSprite.x = units[2].x;
            playerSprite.y = units[2].y;
            Sprite2.turnStarted = true;
            enemyUnit.enabled = true;
            enemyUnit.visible = true;
            player.enabled = true;
            player.visible = true;
            playerSprite.enabled = false;
            playerSprite.visible = false;
            Sprite2.speed = 2560;
            delayTimer = -1;
            pendingAction = 3;
            return 0;
        } else {
            if (pendingCount != 4)
                allowMove = true;
            pendingAction = 22;
            return 1;
        }
    }
    
    public static void clearTurnFlags() {
        player.enabled = false;
        enemyUnit.enabled = false;
        playerSprite.enabled = false;
        playerSprite.visible = false;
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
            if (i > 0 && unitData[typeIndex][j] > 0) {
                i--;
                k = j - 7;
            }
        }

        if (i == 0)
            return k;
        return 8;
    }
    
    private static void drawMeters() {
        updateAndDrawSprite(playerStats, graphics);
        updateAndDrawSprite(accuracyMeter, graphics);
    }
    
    private static void drawHud() {
        // When bits 1 and 2 are both set, none of these frames is drawn; frame 13 is drawn below
        // instead, and only while the low two bits of phase2 are under 2, so it blinks. Otherwise
        // bit 1 wins over 4, and 4 wins over 2.
        if ((flagBits & 3) != 3) {
            if ((flagBits & 1) != 0) {
                bulletSprite.drawFrame(graphics, 11, 88, 150, 0, 0, 0);
            } else if ((flagBits & 4) != 0) {
                bulletSprite.drawFrame(graphics, 10, 88, 150, 0, 0, 0);
            } else if ((flagBits & 2) != 0) {
                bulletSprite.drawFrame(graphics, 12, 88, 150, 0, 0, 0);
            }
        }
        if (frame == 0) {
            drawTextLine("\\POWER", playerStats[2] + 18, playerStats[3] + 14, 2, 0, graphics);
        } else {
            drawTextLine("\\ACCURACY", playerStats[2] + 18, playerStats[3] + 14, 2, 0, graphics);
            if (accuracyLevel == 1) {
                layers[21].drawFrame(graphics, 0, 66, 71, 0, 0, 0);
            } else if (accuracyLevel == 2) {
                layers[21].drawFrame(graphics, 56, 66, 71, 0, 0, 0);
            } else {
                layers[21].drawFrame(graphics, 57, 66, 71, 0, 0, 0);
            }
        }
        if ((flagBits & 3) == 3 && (phase2 & 3) < 2) {
            bulletSprite.drawFrame(graphics, 13, 88, 150, 0, 0, 0);
            layers[21].drawFrame(graphics, 1, 66, 71, 0, 0, 0);
        }
    }
    
    private static void initMeters() {
        setAnimType(playerStats, 0);
        setAnimState(accuracyMeter, 1, false);
        setAnimPosition(playerStats, 66, 71);
        setAnimPosition(accuracyMeter, 66, 71);
    }
    
    /**
     * Slots 10..13 only; empty slots are skipped.
     */
    private static void setFlyerEnabled(boolean flag) {
        for (int i = 10; i < 14; i++) {
            if (units[i] != null) {
                units[i].enabled = flag;
            }
        }
    }
    
    private static void setFlyerDrawn(boolean flag) {
        for (int i = 10; i < 14; i++) {
            if (units[i] != null) {
                units[i].visible = flag;
            }
        }
    }
    
    private static void resetFlyerEnabled(boolean flag) {
        for (int i = 10; i < 14; i++) {
            if (units[i] != null) {
                units[i].enabled = flag;
            }
        }
    }
    
    /**
     * Besides emptying slots 10..13, drops the active actor and resets the combo, since both may
     * refer to those flyers.
     */
    private static void clearFlyers() {
        for (int i = 10; i < 14; i++) {
            units[i] = null;
        }
        activeActor = null;
        Sprite2.comboLevel = 0;
    }
    
    public static void fireShot() {
        if (flagSet) {
            int i;
            // Short-circuit: maxReadyLevel runs only when more than 10 remains between limit and
            // phase2, and a zero level also returns without acting.
            if (limit - phase2 <= 10 || (i = maxReadyLevel()) == 0)
                return;
            setUnitsEnabled(false);
            units[1].focused = true;
            playerSprite.x = units[1].x;
            playerSprite.y = units[1].y;
            setSpawnTable(1, 9);
            delayTimer = -1;
            setUnitsDrawn(true);
            units[1].setAction(i);
            activeSprite = playerSprite;
        } else {
            // Any of bits 0x800, 0x1 or 0x1000 starts a shot. 0x800 takes priority over 0x1, and
            // 0x1000 alone falls through to the last branch. Targets match the card positions used
            // by spawnActor.
            if ((keyMask & 0x1801) == 0)
                return;
            dialogOpen = false;
            setUnitsEnabled(false);
            setUnitsDrawn(true);
            setSpawnTable(1, 9);
            delayTimer = -1;
            clearTargets();
            units[1].focused = true;
            playerSprite.x = units[1].x;
            playerSprite.y = units[1].y;
            playerSprite.enabled = true;
            Sprite2.waitTicks = 120;
            if ((keyMask & 0x800) != 0) {
                units[1].moveTo(108288, 48256);
                units[1].setAction(1);
                units[1].anim[7] = 4;
            } else if ((keyMask & 1) != 0) {
                units[1].moveTo(80640, 39040);
                units[1].setAction(2);
            } else {
                units[1].moveTo(80640, 57600);
                units[1].setAction(3);
            }
            refreshTargets();
            // Flyers carrying either 0x18 bit also get 0x800 set after the targets are refreshed.
            for (int k = 10; k < 14; k++)
                if (units[k] != null && (units[k].flags & 0x18) != 0)
                    units[k].flags |= 0x800;
            
            moveUnitSetup(units[1].anim, units[1].anim[6], 2, 0, false);
            setAnimState(units[1].anim, -1, false);
            cooldownTimer = 0;
            moveCamera(0, 0, playerSprite, false);
            cameraScale = 0;
            setDelayNext(88, 110);
        }
        readStateAndReturn(3);
    }
    
    private static void updateHudSlots() {
        Sprite2 sa;
        if ((sa = findCardSlot(1, null)) != null)
            sa.updateSlot(1);
        if ((sa = findCardSlot(2, null)) != null)
            sa.updateSlot(2);
        if ((sa = findCardSlot(3, null)) != null)
            sa.updateSlot(3);
        if (findCardSlot(4, null) != null)
            despawnActor(4);
    }
    
    private static void drawLabelPanels(int i) {
        Sprite2 j = findCardSlot(1, null);
        Sprite2 k = findCardSlot(2, null);
        if (j == null && k == null)
            return;
        
        setClipRect(0, 0, 176, 220);
        if (j != null) {
            graphics.setClip(0, 0, 176, 220);
            // World x is in 1/128 pixel units; offsetting by 0x13c00 (80896) and dividing by 88
            // puts that x at screen column 88, so x=84416 lands at 128. The panel is drawn only
            // while the column is below 186.
            int l = (j.x - 0x13c00) / 88 + 88;
            if (j.state == 3) {
                setAnimPosition(labelPanelA, l, 0x81 + i);
                setAnimState(labelPanelA, 22, true);
            } else
            if (j.state == 2 && labelPanelA[5] != 20)
                setAnimState(labelPanelA, 20, true);
            
            if (needsRedraw && j.state != 3 && player.facing == 0)
                drawBadge(graphics, 88, 88 + 16 + i, 88, 26, 0, i);
            
            if (l < 88 + 98) {
                setAnimPosition(labelPanelA, l, 0x81 + i);
                updateAndDrawSprite(labelPanelA, graphics);
            }
        }
        if (k != null) {
            graphics.setClip(0, 0, 176, 220);
            // Same mapping shifted 10 left; this panel is drawn only while its column is above
            // -10.
            int i1 = (k.x - 0x13c00) / 88 + 88 - 10;
            if (k.state == 3) {
                setAnimState(labelPanelB, 22, true);
            } else
            if (k.state == 2 && labelPanelB[5] != 20)
                setAnimState(labelPanelB, 20, true);
            
            if (needsRedraw && k.state != 3 && player.facing != 0)
                drawBadge(graphics, 0, 88 + 16 + i, 88, 26, 0, i);
            
            if (i1 > 88 - 98) {
                setAnimPosition(labelPanelB, i1, 0x81 + i);
                updateAndDrawSprite(labelPanelB, graphics);
            }
        }
    }
    
    private static void spawnActor(int i) {
        // Each card slot is spawned only when empty, so repeat calls make no duplicates. Slots 1,
        // 2 and 3 give kinds 2, 3 and 4 with mask bits 2, 4 and 8.
        if (i == 1 && findCardSlot(1, null) == null) {
            Sprite2 sa = new Sprite2(10, 108288, 48256, 0, 0, true, true);
            sa.cardSlot = 1;
            sa.kind = 2;
            sa.state = 3;
            sa.flags = 4;
            sa.spriteId = 372;
            sa.spriteFrame = 0;
            sa.typeIndex = 11;
            sa.maskBit = 2;
            sa.offset = 128;
            sa.spawn();
        } else
        if (i == 2 && findCardSlot(2, null) == null) {
            Sprite2 sa1 = new Sprite2(10, 80640, 39040, 0, 0, true, true);
            sa1.cardSlot = 2;
            sa1.kind = 3;
            sa1.state = 3;
            sa1.flags = 4;
            sa1.spriteId = 376;
            sa1.spriteFrame = 0;
            sa1.typeIndex = 2;
            sa1.maskBit = 4;
            sa1.offset = 256;
            sa1.spawn();
        } else
        if (i == 3 && findCardSlot(3, null) == null) {
            Sprite2 sa2 = new Sprite2(10, 52992, 48256, 0, 0, true, true);
            sa2.cardSlot = 3;
            sa2.kind = 4;
            sa2.state = 3;
            sa2.flags = 4;
            sa2.spriteId = 376;
            sa2.spriteFrame = 0;
            sa2.typeIndex = 1;
            sa2.offset = 384;
            sa2.maskBit = 8;
            sa2.spawn();
        }
    }
    
    /**
     * Clears activeActor first when it is the removed sprite, so no stale reference is left.
     */
    private static void despawnActor(int i) {
        Sprite2 sa;
        if ((sa = findCardSlot(i, null)) != null) {
            if (sa == activeActor)
                activeActor = null;
            removeActor(sa);
        }
    }
    
    public static void beginRound(boolean flag) {
        player.anim[12] = 2;
        playerSprite.anim[12] = 2;
        playerSprite.enabled = false;
        if (flag) {
            armorStep = 3;
        } else {
            setFlyerTint(0xffffff);
        }
        phase2 = 0;
        readStateAndReturn(9);
    }
    
    private static void drawBanners(int i, int j) {
        int[][] ais = enemyRows;
        if (needsRedraw)
            drawBadge(graphics, player.facing != 0 ? 0 : 88, 92, 88, 18, 0, j);
        
        for (int k = 0; k < i; k++)
            if (animFinished(ais[k]) && ais[k][12] != 2) {
                ais[k][12] = 2;
            } else {
                // Occasionally restarts an idle banner at a random spot.
                boolean flag = false;
                // Restarts roughly one frame in eight for each idle banner.
                if (Math.abs(random2.nextInt() & 7) == 0)
                    flag = true;
                if (ais[k][12] == 2 && flag) {
                    int l = 0;
                    int i1 = 0;
                    int j1 = 0;
                    // The remainder can be negative, so abs maps it to 0..3. The four cases pick x
                    // ranges 30..48, 127..145, 150..175 and 0..25; y is then 92..109.
                    switch (Math.abs(random2.nextInt() % 4)) {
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
                    i1 = Math.abs(random2.nextInt() % j1);
                    l += i1;
                    i1 = 92 + Math.abs(random2.nextInt() % 18);
                    setAnimState(ais[k], 0, false);
                    setAnimPosition(ais[k], l, i1);
                    ais[k][12] = 1;
                }
                if (ais[k][12] == 1) {
                    // The y shift by j is applied only for drawing and undone afterwards, so the
                    // stored position does not drift.
                    setAnimPosition(ais[k], ais[k][2], ais[k][3] + j);
                    updateAndDrawSprite(ais[k], graphics);
                    setAnimPosition(ais[k], ais[k][2], ais[k][3] - j);
                }
            }
        
        // Restores the full 176x220 clip for whatever draws next.
        graphics.setClip(0, 0, 176, 220);
    }
}
