import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. Drawing assumes a fixed 176 by 220 pixel screen, which the clip rectangles
 * and edge offsets below hard-code.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
    public static int cacheKey;
    public static Object[] resources;
    private static byte[] packedData;
    private static int busyFlag;
    public static int gameState;
    public static int cursorY;
    public static int pressedKey = -1;
    public static Image bufferImage;
    public static int viewX;
    public static int viewY;
    public static int playerSpeed;
    public static int playerAngle;
    public static int playerLane;
    public static int playerLap;
    public static int[][] arcPath = {{1536, 29696}, {53760, 12288}, {107520, 12288}, {159744, 29696}};
    public static int ballX;
    public static int ballSpeedX;
    public static int[] teamScores = new int[2];
    public static int[] stateBuffer = new int[132];
    public static Sprite2 leadObject;
    public static Sprite2 secondObject;
    public static Sprite2 thirdObject;
    public static int[] objectOrder;
    public static Sprite[] animations = new Sprite[38];
    public static int animationCount;
    public static int dialogId = -1;
    public static int dialogX;
    public static int dialogY;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean hintsEnabled;
    public static Sprite2 focusObject;
    public static int aimY;
    public static short[][] textOffsets;
    public static short[][] textLengths;
    public static String[] menuTexts;
    public static short[] textIds;
    public static String[] playerNames;
    public static String[] teamNames;
    public static byte[][] teamStats;
    public static byte[][] teamSkills;
    public static byte[][] teamLineups;
    public static byte[] lineupOrder;
    public static int homeScore;
    public static int awayScore;
    public static boolean firstHalf = true;
    public static int anchorX = 88;
    public static Sprite goalAnim;
    public static byte[] fontHeights = {18, 25};
    public static int pathIndex;
    public static int kickSpeed;
    public static int[] replayFrames;
    public static boolean formationChanged;
    public static Sprite whistleAnim;
    public static int[] radarX;
    public static int[] radarY;
    public static int[] statOrder;
    public static Sprite statAnim;
    public static int[] hudValues;
    public static int hudHighlight = -1;
    public static short[][] glyphOffsets;
    public static short[][] glyphWidths;
    public static byte[] eventTeams;
    public static int[] scrollOffsets;
    public static int[] cameraPath;
    public static int[] cameraXPath;
    public static int[] cameraYPath;
    public static int wallRight;
    public static byte[] tableOrder;
    public static int possessionHome;
    public static byte[] squadOrder;
    public static byte[] penaltyOrder;
    public static byte[] penaltyResults;
    public static int penaltyRound;
    public static int trainingIndex;
    public static byte difficulty;
    public static Graphics screenGraphics;
    public static Sprite2[] drawList;
    public static byte inputDelay;

    // Draws the marker of an actor, pinned to the screen edge it lies beyond.
    private static void drawActorSprite(int index) {
        // soundOn ends true only when a marker was drawn this call. It stays false for a missing
        // actor or one on screen.
        hintsEnabled = false;
        if (drawList[index] != null && !drawList[index].isOnScreen()) {
            boolean top = false;
            boolean left = false;
            boolean bottom = false;
            boolean right = false;
            int facing = 4;
            int pixelX;
            int rawY;
            // For actor 0 with bit 0 of cursorX set, the marker follows Sprite2.mode2 and
            // Sprite2.cameraAnchorY instead of the actor's own position.
            if (index == 0 && (drawList[index].flags & 1) != 0) {
                pixelX = Sprite2.targetX >> 7;
                rawY = Sprite2.targetY;
            } else {
                pixelX = drawList[index].x >> 7;
                rawY = drawList[index].y;
            }
            // Positions are fixed point with 7 fraction bits. posX 25600 gives pixel 200, and with
            // cameraX3 at 0 that is past 171, so the marker pins to the right edge 5 pixels in.
            int pixelY = rawY >> 7;
            if (pixelX - playerLane > 171) {
                right = true;
            } else if (pixelX - playerLane < 5) {
                left = true;
            }
            if (pixelY - playerLap > 199) {
                bottom = true;
            } else if (pixelY - playerLap < 5) {
                top = true;
            }
            if (top) {
                pixelY = 5;
                if (right) {
                    pixelX = 176 - animations[6].getModuleWidth(3) - 5;
                    facing = 3;
                } else if (left) {
                    pixelX = 5;
                    facing = 7;
                } else {
                    pixelX = pixelX - playerLane - (animations[6].getModuleWidth(0) >> 1);
                    facing = 4;
                }
            } else if (bottom) {
                if (right) {
                    pixelX = 176 - animations[6].getModuleWidth(2) - 5;
                    pixelY = 220 - animations[6].getModuleHeight(2) - 5 - 11;
                    facing = 6;
                } else if (left) {
                    pixelX = 5;
                    pixelY = 220 - animations[6].getModuleHeight(2) - 5 - 11;
                    facing = 2;
                } else {
                    pixelX = pixelX - playerLane - (animations[6].getModuleWidth(0) >> 1);
                    pixelY = 220 - animations[6].getModuleHeight(0) - 5 - 11;
                    facing = 0;
                }
            } else if (right) {
                pixelX = 176 - animations[6].getModuleWidth(1) - 5;
                pixelY = pixelY - playerLap - (animations[6].getModuleHeight(1) >> 1);
                facing = 5;
            } else if (left) {
                pixelX = 5;
                pixelY = pixelY - playerLap - (animations[6].getModuleHeight(1) >> 1);
                facing = 1;
            }
            // The frame is facing & 3. The transform is 0 for facings 0 to 3, 2 for facing 4 and 1
            // for facings 5 to 7. So facings 5, 6 and 7 reuse frames 1, 2 and 3 with transform 1,
            // and facing 4 reuses frame 0 with transform 2.
            animations[6].drawModule(screenGraphics, facing & 3, pixelX, pixelY, (facing <= 3) ? 0 : (facing == 4) ? 2 : 1);
            hintsEnabled = true;
        }
    }

    // Draws the mini map with its unit markers and the direction key hints.
    private static void drawBuildMenu() {
        if (ballSpeedX == 3 || ballSpeedX == 11 || ballSpeedX == 4) {
            // While anim[3] is above 143, the map moves to x 129 only when anim[2] drops below 69.
            // It moves back to 10 only when anim[2] rises above 119, so between the two it stays
            // put instead of flickering.
            if (focusObject.anim[3] > 143) {
                if (pathIndex == 10) {
                    if (focusObject.anim[2] < 69) {
                        pathIndex = 129;
                    }
                } else if (focusObject.anim[2] > 119) {
                    pathIndex = 10;
                }
            }
            screenGraphics.setClip(0, 0, 176, 220);
            // difficulty serves as the map's left x. Anchor 20 is TOP | LEFT.
            screenGraphics.drawImage((Image) resources[77], pathIndex - 5, 153, 20);
            // The right half is the left 25 by 50 region drawn again with TRANS_MIRROR (2). It is
            // placed at x + 24, so the halves share one column.
            screenGraphics.drawRegion((Image) resources[77], 0, 0, 25, 50, 2, (pathIndex - 5) + 25 - 1, 153, 20);
            for (int ui = 10; ui < 14; ++ui) {
                // Only units 10 to 13 appear, and a unit with bit 8192 of cursorX set is left off.
                if (drawList[ui] != null && drawList[ui].visible && (drawList[ui].flags & 8192) == 0) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    // The map scale is 23 pixels per 32768 world units across and 70 down, from
                    // origin 52992, 39040. For example, posX 85760 lands at difficulty + 23.
                    int uix = pathIndex + ((drawList[ui].x - 52992) * 23 >> 15);
                    int uiy = 158 + ((drawList[ui].y - 39040) * 70 >> 15);
                    int frame = 0;
                    switch (drawList[ui].base) {
                        case 1:
                            frame = drawList[ui].targetBase == 1 ? 3 : 1;
                            break;
                        case 2:
                            if (drawList[ui].targetBase != 2) {
                                frame = 2;
                            }
                            break;
                        case 3:
                            frame = drawList[ui].targetBase == 3 ? 1 : 3;
                            break;
                        default:
                            break;
                    }
                    setAnimPosition(cameraPath, uix, uiy);
                    drawAnim(cameraPath, frame, false, screenGraphics);
                    int icon = -1;
                    // Status 2 shows icon 0 and status 4 shows icon 1. Any other nonzero status
                    // shows icon 2, and status 0 shows no icon.
                    if (drawList[ui].status != 0) {
                        icon = 2;
                        if (drawList[ui].status == 2) {
                            icon = 0;
                        } else if (drawList[ui].status == 4) {
                            icon = 1;
                        }
                    }
                    if (icon != -1) {
                        animations[7].drawModule(screenGraphics, icon, uix - 1, uiy - 2, 0);
                    }
                }
            }
            if (!soundEnabled) {
                // The hint matching cursorRow2 blinks, hidden five of every ten phase2 ticks, but
                // only while findSelectedSprite returns a sprite.
                boolean showActive = ballX % 10 < 5 || findSelectedSprite() == null;
                // The four hints, digits 4, 2, 6 and 8, sit left of, above, right of and below the
                // map. cursorRow2 values 3, 2, 1 and 4 select them.
                if (dialogY != 3 || dialogY == 3 && showActive) {
                    drawTextLine("" + (char) 92 + (char) 52, pathIndex - 3, 173, 2, 0, screenGraphics);
                }
                if (dialogY != 2 || dialogY == 2 && showActive) {
                    drawTextLine("" + (char) 92 + (char) 50, pathIndex + 16, 155, 2, 0, screenGraphics);
                }
                if (dialogY != 1 || dialogY == 1 && showActive) {
                    drawTextLine("" + (char) 92 + (char) 54, pathIndex + 36, 173, 2, 0, screenGraphics);
                }
                if (dialogY != 4 || dialogY == 4 && showActive) {
                    drawTextLine("" + (char) 92 + (char) 56, pathIndex + 16, 192, 2, 0, screenGraphics);
                }
            }
        }
    }

    /**
     * The range is inclusive, and every unit in it must be non-null. Only units with activeSide 0
     * are touched; they leave with activeSide 3, so a second call changes nothing further.
     */
    private static void resetActors(int from, int to) {
        for (int j = from; j <= to; j++) {
            if (drawList[j].state == 0) {
                drawList[j].flags = 16;
                drawList[j].state = 3;
                drawList[j].action = 1;
                // The anim position is in screen space: world position >> 7, minus the camera.
                setAnimPosition(drawList[j].anim, (drawList[j].x >> 7) - playerLane, (drawList[j].y >> 7) - playerLap);
                resetAnim(drawList[j].anim);
                drawList[j].anim[5] = 8;
                drawList[j].timer = 5;
            }
        }
    }

    private static void resetLevelLayout(boolean visible) {
        // Game mode 5 leaves the units where they are, and resetState is not run either.
        if (dialogX == 5) {
            return;
        }
        // These coordinates equal the spawn positions in loading step 24. Keep both lists the
        // same.
        drawList[1].x = 80640;
        drawList[1].y = 47872;
        drawList[2].x = 80640;
        drawList[2].y = 62080;
        // In screen state 2 with the player moving up (vy < 0), unit 2 starts 2304 units, 18
        // pixels, higher.
        if (ballSpeedX == 2 && thirdObject.velY < 0) {
            drawList[2].y -= 2304;
        }
        drawList[3].x = 104448;
        drawList[3].y = 44544;
        drawList[4].x = 93696;
        drawList[4].y = 39936;
        drawList[6].x = 73728;
        drawList[6].y = 39936;
        drawList[5].x = 55296;
        drawList[5].y = 45824;
        drawList[7].x = 39040;
        drawList[7].y = 25216;
        drawList[8].x = 80512;
        drawList[8].y = 19456;
        drawList[9].x = 122496;
        drawList[9].y = 25216;

        // Units 1 to 9 come back with activeSide 0, which is what resetActors looks for.
        for (int j = 1; j <= 9; j++) {
            drawList[j].enabled = visible;
            drawList[j].visible = visible;
            drawList[j].state = 0;
            drawList[j].flags = 16;
        }

        clearFieldersReady();
    }

    private static void drawBackground(Graphics gfx) {
        setClipRect(0, 0, 176, 220);
        if (animations[3] != null) {
            animations[3].drawAnimFrame(gfx, 78, 0, 102, 122, 0, 0, 0);
            animations[3].drawAnimFrame(gfx, 79, 0, 10, 129, 0, 0, 0);
        }
    }

    // Runs one step of the loading sequence per call; phase2 counts the steps.
    private void runLoadingStep() {
        // A resumed game (nextState 14) reads its save before the first step, ahead of the flash.
        if (ballX == 0 && inputDelay == 14) {
            loadGame(false);
        }
        if (ballX == 0) {
            // fadeFrames 4 and 2 fill white, and 3 and 1 show backBuffer. At 0 backBuffer is shown
            // once more and the counter parks at -1. phase2 is stepped back on each flash frame so
            // the flash does not count as loading steps.
            hudHighlight = 4;
        }
        if (!isShown()) {
            return;
        }
        if (hudHighlight == 0) {
            hudHighlight--;
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
        } else if (hudHighlight > 0) {
            if (hudHighlight % 2 == 0) {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 176, 220);
            } else {
                screenGraphics.drawImage(bufferImage, 0, 0, 20);
            }
            hudHighlight--;
            ballX--;
            return;
        }
        // The step number is phase2 - 20. phase2 is lowered only for the progress test and then
        // restored. The bar draws while the step is at most 30, and step 31 repaints backBuffer
        // once.
        int phasei = ballX;
        ballX -= 20;

        if (ballX <= 30) {
            drawMeter(207, 29, 15138816, false, 0);
        } else if (ballX == 31) {
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
        }
        ballX = phasei;
        phasei -= 20;
        System.gc();

        switch (phasei) {
            case -1:
                break;
            case 0:
                // Step 0 drops the previous level and the menu before anything new loads.
                releaseLevel(false);
                unloadMenu();
                resetTurnState();
                loadUnit(232);
                finishLoad();
                return;
            case 1:
                if (inputDelay == 14) {
                    loadGame(true);
                } else {
                    // The extras arrays are allocated only when neither exists yet; otherwise
                    // their current contents are kept.
                    loadSprites(teamSkills == null && teamLineups == null);
                }
                // byteTable needs at least 9 entries; they become side 0's board layout.
                if (penaltyOrder == null) {
                    initByteTable();
                }
                System.arraycopy(penaltyOrder, 0, teamStats[0], 0, 9);
                if (inputDelay != 14) {
                    countSlotUses();
                }
                whistleAnim = loadLayer(36, 0, false);
                return;
            case 2:
                leadObject = new Sprite2(14, 4480, 19840, 0, 0, false, false);
                animations[1] = loadLayer(7, awayScore, true);
                animations[36] = loadLayer(16, homeScore, true);
                objectOrder = createAnimState(16, 36, false);
                return;
            case 3:
                // This step needs layers[1] from step 2.
                animations[1].prepareModules(awayScore + 0, 0, -1, -1);
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                // layers[1] data is released only after step 3 has built its frames.
                animations[1].clearRawData();
                System.gc();
                return;
            case 7:
                updatePlayer();
                return;
            case 8:
                animations[3] = loadLayer(22, homeScore, true);
                return;
            case 9:
                return;
            case 10:
                animations[0] = loadLayer(46, homeScore, true);
                return;
            case 11:
                drawSprite(homeScore, textLengths[trainingIndex][16], 0);
                return;
            case 12:
                animations[4] = loadLayer(99, awayScore, true);
                return;
            case 13:
                return;
            case 14:
                hudValues = createAnimState(-1, 16, false);
                animations[16] = loadLayer(29, awayScore, true);
                return;
            case 15:
                animations[16].prepareModules(awayScore, 0, -1, -1);
                animations[16].clearRawData();
                return;
            case 16:
                // In steps 16 to 20 and 26, the layer must be non-null after newAnimState, and
                // createFrames has to run before releaseData.
                cameraXPath = createAnimStateAt(14, 10);
                animations[10].prepareModules(0, 0, -1, -1);
                animations[10].clearRawData();
                return;
            case 17:
                scrollOffsets = createAnimStateAt(21, 8);
                animations[8].prepareModules(0, 0, -1, -1);
                animations[8].clearRawData();
                return;
            case 18:
                replayFrames = createAnimStateAt(43, 9);
                animations[9].prepareModules(0, 0, -1, -1);
                animations[9].clearRawData();
                return;
            case 19:
                animations[6] = loadLayer(1, 0, true);
                animations[6].prepareModules(0, 0, -1, -1);
                animations[6].clearRawData();
                return;
            case 20:
                cameraYPath = createAnimStateAt(28, 11);
                animations[11].prepareModules(0, 0, -1, -1);
                animations[11].clearRawData();
                return;
            case 21:
                loadUnit(79);
                finishLoad();
                goalAnim = loadLayer(20, 0, true);
                goalAnim.prepareModules(0, 0, -1, -1);
                goalAnim.clearRawData();
                return;
            case 22:
                loadUnit(77);
                finishLoad();
                return;
            case 23:
                loadUnit(238);
                finishLoad();
                return;
            case 24:
                // The sprites created here are not stored. Their coordinates must stay equal to
                // those resetLevelLayout writes to units 1 to 9.
                new Sprite2(1, 80640, 47872, 0, 2560, false, false);
                new Sprite2(2, 80640, 62080, 0, 2560, false, false);
                new Sprite2(3, 104448, 44544, 0, 2560, false, false);
                new Sprite2(4, 93696, 39936, 0, 2560, false, false);
                new Sprite2(5, 55296, 45824, 0, 2560, false, false);
                new Sprite2(6, 73728, 39936, 0, 2560, false, false);
                new Sprite2(7, 39040, 25216, 0, 2560, false, false);
                new Sprite2(8, 80512, 19456, 0, 2560, false, false);
                new Sprite2(9, 122496, 25216, 0, 2560, false, false);
                secondObject = new Sprite2(15, 12288, 18048, 0, 0, false, false);
                return;
            case 25:
                radarX = newAnimState();
                setAnimType(radarX, 4);
                radarY = newAnimState();
                setAnimType(radarY, 4);
                return;
            case 26:
                statOrder = createAnimStateAt(42, 28);
                animations[28].prepareModules(0, 0, -1, -1);
                animations[28].clearRawData();
                return;
            case 27:
                statAnim = loadLayer(40, 0, false);
                return;
            case 28:
                resetHistory();
                return;
            case 29:
                return;
            case 30:
                if (inputDelay == 14) {
                    // This rebuilds up to three saved cards. deckCards holds card ids going in,
                    // with -1 for empty, and slot numbers coming out, with 0 for empty.
                    for (int k = 0; k < 3; ++k) {
                        if (eventTeams[k] != -1) {
                            Sprite2 card = new Sprite2(10, 0, 0, k + 1, 0, true, true);
                            card.playerId = eventTeams[k];
                            card.setStat(textOffsets[eventTeams[k]][13]);
                            card.flags = 4;
                            card.state = 3;
                            eventTeams[k] = (byte) card.slot;
                        } else {
                            eventTeams[k] = 0;
                        }
                    }
                    break;
                }
                // unitData has 9 rows per side, so row cardIndex[0] is side 0's pick and row 9 +
                // cardIndex[1] is side 1's.
                textLengths[0 + lineupOrder[0]][26] = 1;
                textLengths[9 + lineupOrder[1]][26] = 1;
                break;
            default:
                if (phasei > 30) {
                    drawBlinkingText(getString(15204402), 88, 196, false);
                }
                if (wallRight == 0) {
                    return;
                }
                // After a key press, menuOffset takes a clock-derived value from 0 to 175. phase2
                // 0 with nextState 17 then leaves the loader.
                anchorX = (int) (System.currentTimeMillis() % 176L);
                setGameState(53);
                resetInputFlags();
                formationChanged = false;
                firstHalf = true;
                musicEnabled = false;
                ballX = 0;
                inputDelay = 17;
                stopPlayersSafely();
                return;
        }
    }

    private static void startLevel(int row) {
        saveState();
        secondObject.visible = true;
        secondObject.enabled = true;
        secondObject.state = 4;
        queueAnim(secondObject.anim, 1, false);
        leadObject.visible = true;
        leadObject.enabled = true;
        leadObject.reset();
        resetGame3();
        buildRatings(difficulty);
        thirdObject.reset();
        secondObject.controlled = true;
        kickSpeed = 2000;
        ballX = 0;
        stopPlayersSafely();
        dialogId = row;
    }

    // Reads the 20 units of one army into the tables of the given side.
    private static void loadUnitData(boolean fillExtras, int armyIndex, int side, boolean withText) {
        // Tables are allocated once for two sides: 40 units, 20 each, and 18 unitData rows, 9
        // each, one per slot 11 to 19.
        if (textOffsets == null) {
            textOffsets = new short[40][29];
        }
        if (textIds == null) {
            textIds = new short[40];
        }
        if (menuTexts == null) {
            menuTexts = new String[40];
        }
        if (textLengths == null) {
            textLengths = new short[18][27];
        }
        if (playerNames == null) {
            playerNames = new String[2];
        }
        if (teamNames == null) {
            teamNames = new String[2];
        }
        if (teamStats == null) {
            teamStats = new byte[2][9];
        }
        if (lineupOrder == null) {
            lineupOrder = new byte[2];
        }
        if (withText) {
            playerNames[side] = getString(8716288 + armyIndex);
            teamNames[side] = getString(8716318 + armyIndex);
        }
        byte[] data = (byte[]) resources[134 + armyIndex];
        int base = side * 20;
        int extra = 0;
        int offset = 0;
        for (int slot = 0; slot < 20; ++slot) {
            int index = base + slot;
            if (withText) {
                // The label id keeps the army in the high 16 bits and the slot in the low ones.
                // Army 18, slot 5 gives (121 << 16) + 5.
                menuTexts[index] = getString(index % 20 + (armyIndex + 103 << 16));
            }
            offset = unpackInstruction(data, offset, index);
            // This is the per-mille ratio of stat 6 to stat 2, so 3 and 4 give 750. Stat 2 must be
            // nonzero, and the result must fit in a short.
            textIds[index] = (short) (1000 * textOffsets[index][6] / textOffsets[index][2]);
            // Slots 0 to 7 fill board positions 0 to 7. Slots 8 to 10 fill dataBlocks only when
            // fillExtras is set. Only slots 11 to 19 carry the 13-byte record below.
            if (slot < 8) {
                teamStats[side][slot] = (byte) slot;
            } else if (slot < 11 && fillExtras) {
                teamSkills[side][slot - 8] = (byte) slot;
            }
            if (slot < 11) {
                continue;
            }
            // Exactly one of slots 11 to 19 takes board position 8. Above mode 1 it is slot 11 +
            // levelDeltas[flagTable[armyIndex]], which also sets cardIndex; otherwise it is slot
            // 11. The other eight fill craftItems[side][0..7], so the delta must be 0 to 8.
            if (dialogX > 1) {
                if (slot == 11 + tableOrder[penaltyResults[armyIndex]]) {
                    lineupOrder[side] = (byte) (slot - 11);
                    teamStats[side][8] = (byte) slot;
                } else if (fillExtras) {
                    int lastc = extra;
                    ++extra;
                    teamLineups[side][lastc] = (byte) slot;
                }
            } else if (slot == 11) {
                teamStats[side][8] = (byte) slot;
            } else if (fillExtras) {
                int lastc = extra;
                ++extra;
                teamLineups[side][lastc] = (byte) slot;
            }
            // Side 1, slot 15 maps to row 13.
            int row = side * 9 + (slot - 11);
            // word0 packs fields of 7, 8, 5, 5 and 7 bits, from the top down, into columns 0 to 4.
            int word0 = readBigEndianInt(data, offset);
            offset += 4;
            textLengths[row][0] = (short) ((word0 & 0xfe000000) >>> 25);
            textLengths[row][1] = (short) ((word0 & 0x1fe0000) >>> 17);
            textLengths[row][2] = (short) ((word0 & 0x1f000) >>> 12);
            textLengths[row][3] = (short) ((word0 & 0xf80) >>> 7);
            textLengths[row][4] = (short) (word0 & 0x7f);
            // word1 uses its low 26 bits: five 5-bit fields go to columns 6 to 10 and bit 0 goes
            // to column 15. Column 25 is five times column 6.
            int word1 = readBigEndianInt(data, offset);
            offset += 4;
            textLengths[row][6] = (short) ((word1 & 0x3e00000) >>> 21);
            textLengths[row][25] = (short) (textLengths[row][6] * 5);
            textLengths[row][7] = (short) ((word1 & 0x1f0000) >>> 16);
            textLengths[row][8] = (short) ((word1 & 0xf800) >>> 11);
            textLengths[row][9] = (short) ((word1 & 0x7c0) >>> 6);
            textLengths[row][10] = (short) ((word1 & 0x3e) >>> 1);
            textLengths[row][15] = (short) (word1 & 1);
            // word2 uses its low 20 bits as four 5-bit fields for columns 11 to 14. A final
            // unsigned byte goes to column 5.
            int word2 = readBigEndianInt(data, offset);
            offset += 4;
            textLengths[row][11] = (short) ((word2 & 0xf8000) >>> 15);
            textLengths[row][12] = (short) ((word2 & 0x7c00) >>> 10);
            textLengths[row][13] = (short) ((word2 & 0x3e0) >>> 5);
            textLengths[row][14] = (short) ((word2 & 0x1f) >>> 0);
            textLengths[row][5] = (short) (data[offset++] & 0xff);
            // Column 16 maps the row back to its unit slot.
            textLengths[row][16] = (short) slot;
        }
    }

    private static void loadSprites(boolean allocate) {
        boolean alreadyLoaded = false;
        loadUnit(134 + fontHeights[0]);
        loadUnit(134 + fontHeights[1]);
        loadUnit(103 + fontHeights[0]);
        loadUnit(103 + fontHeights[1]);
        // Resource 133 is shared by both armies. Checking it before loadUnit lets loadHint(133)
        // run only when this call loaded it.
        if (resources[133] != null) {
            alreadyLoaded = true;
        }
        loadUnit(133);
        finishLoad();
        if (allocate) {
            teamSkills = new byte[2][3];
            teamLineups = new byte[2][8];
        }
        loadUnitData(allocate, fontHeights[0], 0, true);
        loadUnitData(allocate, fontHeights[1], 1, true);
        if (!alreadyLoaded) {
            loadHint(133);
        }
        loadHint(134 + fontHeights[0]);
        loadHint(134 + fontHeights[1]);
        loadHint(103 + fontHeights[0]);
        loadHint(103 + fontHeights[1]);
        finishLoad();
        loadSlotData();
    }

    private static void loadSlotData() {
        // Below mode 2 nothing here runs, and animTableAlt and buildingStats are left as they
        // were.
        if (dialogX >= 2) {
            glyphOffsets = new short[40][11];
            glyphWidths = new short[18][10];
            short[] savedCosts = null;
            // In states 44 and 58, the costs from loadUnitData are copied here. At the end
            // unitCosts is replaced with that copy, so those costs survive the tile row load.
            if (inputDelay == 44 || inputDelay == 58) {
                savedCosts = new short[40];
                System.arraycopy(textIds, 0, savedCosts, 0, 40);
            }
            if (dialogX == 4) {
                // State 75 loads no tile rows in mode 4. Side 0 rows start at base 0 and side 1
                // rows at 20, each passing its loadOrder position.
                if (inputDelay != 75) {
                    for (int i = 0; i < 8; ++i) {
                        if (squadOrder[i] == fontHeights[0]) {
                            loadTileRows(13, squadOrder[i], squadOrder[i] + 1, 0, i, 0);
                        } else if (squadOrder[i] == fontHeights[1]) {
                            loadTileRows(13, squadOrder[i], squadOrder[i] + 1, 20, i, 1);
                        }
                    }
                }
            } else {
                int base = 0;
                int end = 10;
                int pick = 0;
                // Mode 2 reads 9 rows per army and passes the army number. Other modes read 10 and
                // pass the army's position in loadOrder; an army missing from loadOrder keeps the
                // previous pick. base is chained from each call's return.
                if (dialogX == 2) {
                    end = 9;
                }
                for (int i = 0; i < 2; ++i) {
                    if (dialogX != 2) {
                        for (int b = 0; b < 8; ++b) {
                            if (squadOrder[b] == fontHeights[i]) {
                                pick = b;
                                break;
                            }
                        }
                    } else {
                        pick = fontHeights[i];
                    }
                    base = loadTileRows(end, fontHeights[i], fontHeights[i] + 1, base, pick, i);
                }
            }
            if (inputDelay == 44 || inputDelay == 58) {
                textIds = savedCosts;
            }
        }
    }
}
