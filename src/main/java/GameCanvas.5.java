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
    public static int cellCount;
    public static int menuIndex;
    public static int selectedIndex = -1;
    public static Image backBuffer;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int aimX2;
    public static int outcome;
    public static int cameraX3;
    public static int cameraY3;
    public static int[][] levelBounds = {{1536, 29696}, {53760, 12288}, {107520, 12288}, {159744, 29696}};
    public static int phase2;
    public static int screenState;
    public static int[] cursorPos = new int[2];
    public static int[] paletteBuffer = new int[132];
    public static Sprite2 player;
    public static Sprite2 enemyUnit;
    public static Sprite2 playerSprite;
    public static int[] animIds;
    public static SpriteSheet[] layers = new SpriteSheet[38];
    public static int aimMode;
    public static int cursorRow = -1;
    public static int gameMode;
    public static int cursorRow2;
    public static boolean flagSet;
    public static boolean needsRedraw;
    public static boolean soundOn;
    public static Sprite2 activeSprite;
    public static int cameraY;
    public static short[][] unitStats;
    public static short[][] unitData;
    public static String[] labels;
    public static short[] unitCosts;
    public static String[] descriptions;
    public static String[] hints;
    public static byte[][] boardLayout;
    public static byte[][] dataBlocks;
    public static byte[][] craftItems;
    public static byte[] cardIndex;
    public static int battlePhase;
    public static int cameraX;
    public static boolean active = true;
    public static int menuOffset = 88;
    public static SpriteSheet activeStore;
    public static byte[] choice2 = {18, 25};
    public static int difficulty;
    public static int idleTimer;
    public static int[] cursorArray;
    public static boolean cameraLocked;
    public static SpriteSheet hudLayer;
    public static int[] labelPanelA;
    public static int[] labelPanelB;
    public static int[] bannerBack;
    public static SpriteSheet bannerLayer;
    public static int[] shopIndices;
    public static int fadeFrames = -1;
    public static short[][] animTableAlt;
    public static short[][] buildingStats;
    public static byte[] deckCards;
    public static int[] helpIndices;
    public static int[] cursorPixels;
    public static int[] animCache;
    public static int[] animFrames;
    public static int heldKeys;
    public static byte[] levelDeltas;
    public static int bankIndex;
    public static byte[] loadOrder;
    public static byte[] byteTable;
    public static byte[] flagTable;
    public static int activeCount;
    public static int selectedLevel;
    public static byte battleRound;
    public static Graphics graphics;
    public static Sprite2[] units;
    public static byte nextState;

    // Draws the marker of an actor, pinned to the screen edge it lies beyond.
    private static void drawActorSprite(int index) {
        // soundOn ends true only when a marker was drawn this call. It stays false for a missing
        // actor or one on screen.
        soundOn = false;
        if (units[index] != null && !units[index].isOnScreen()) {
            boolean top = false;
            boolean left = false;
            boolean bottom = false;
            boolean right = false;
            int facing = 4;
            int pixelX;
            int rawY;
            // For actor 0 with bit 0 of cursorX set, the marker follows Sprite2.mode2 and
            // Sprite2.cameraAnchorY instead of the actor's own position.
            if (index == 0 && (units[index].cursorX & 1) != 0) {
                pixelX = Sprite2.mode2 >> 7;
                rawY = Sprite2.cameraAnchorY;
            } else {
                pixelX = units[index].posX >> 7;
                rawY = units[index].posY;
            }
            // Positions are fixed point with 7 fraction bits. posX 25600 gives pixel 200, and with
            // cameraX3 at 0 that is past 171, so the marker pins to the right edge 5 pixels in.
            int pixelY = rawY >> 7;
            if (pixelX - cameraX3 > 171) {
                right = true;
            } else if (pixelX - cameraX3 < 5) {
                left = true;
            }
            if (pixelY - cameraY3 > 199) {
                bottom = true;
            } else if (pixelY - cameraY3 < 5) {
                top = true;
            }
            if (top) {
                pixelY = 5;
                if (right) {
                    pixelX = 176 - layers[6].frameWidth(3) - 5;
                    facing = 3;
                } else if (left) {
                    pixelX = 5;
                    facing = 7;
                } else {
                    pixelX = pixelX - cameraX3 - (layers[6].frameWidth(0) >> 1);
                    facing = 4;
                }
            } else if (bottom) {
                if (right) {
                    pixelX = 176 - layers[6].frameWidth(2) - 5;
                    pixelY = 220 - layers[6].frameHeight(2) - 5 - 11;
                    facing = 6;
                } else if (left) {
                    pixelX = 5;
                    pixelY = 220 - layers[6].frameHeight(2) - 5 - 11;
                    facing = 2;
                } else {
                    pixelX = pixelX - cameraX3 - (layers[6].frameWidth(0) >> 1);
                    pixelY = 220 - layers[6].frameHeight(0) - 5 - 11;
                    facing = 0;
                }
            } else if (right) {
                pixelX = 176 - layers[6].frameWidth(1) - 5;
                pixelY = pixelY - cameraY3 - (layers[6].frameHeight(1) >> 1);
                facing = 5;
            } else if (left) {
                pixelX = 5;
                pixelY = pixelY - cameraY3 - (layers[6].frameHeight(1) >> 1);
                facing = 1;
            }
            // The frame is facing & 3. The transform is 0 for facings 0 to 3, 2 for facing 4 and 1
            // for facings 5 to 7. So facings 5, 6 and 7 reuse frames 1, 2 and 3 with transform 1,
            // and facing 4 reuses frame 0 with transform 2.
            layers[6].drawFrame(graphics, facing & 3, pixelX, pixelY, (facing <= 3) ? 0 : (facing == 4) ? 2 : 1);
            soundOn = true;
        }
    }

    // Draws the mini map with its unit markers and the direction key hints.
    private static void drawBuildMenu() {
        if (screenState == 3 || screenState == 11 || screenState == 4) {
            // While anim[3] is above 143, the map moves to x 129 only when anim[2] drops below 69.
            // It moves back to 10 only when anim[2] rises above 119, so between the two it stays
            // put instead of flickering.
            if (activeSprite.anim[3] > 143) {
                if (difficulty == 10) {
                    if (activeSprite.anim[2] < 69) {
                        difficulty = 129;
                    }
                } else if (activeSprite.anim[2] > 119) {
                    difficulty = 10;
                }
            }
            graphics.setClip(0, 0, 176, 220);
            // difficulty serves as the map's left x. Anchor 20 is TOP | LEFT.
            graphics.drawImage((Image) resources[77], difficulty - 5, 153, 20);
            // The right half is the left 25 by 50 region drawn again with TRANS_MIRROR (2). It is
            // placed at x + 24, so the halves share one column.
            graphics.drawRegion((Image) resources[77], 0, 0, 25, 50, 2, (difficulty - 5) + 25 - 1, 153, 20);
            for (int ui = 10; ui < 14; ++ui) {
                // Only units 10 to 13 appear, and a unit with bit 8192 of cursorX set is left off.
                if (units[ui] != null && units[ui].visible && (units[ui].cursorX & 8192) == 0) {
                    graphics.setClip(0, 0, 176, 220);
                    // The map scale is 23 pixels per 32768 world units across and 70 down, from
                    // origin 52992, 39040. For example, posX 85760 lands at difficulty + 23.
                    int uix = difficulty + ((units[ui].posX - 52992) * 23 >> 15);
                    int uiy = 158 + ((units[ui].posY - 39040) * 70 >> 15);
                    int frame = 0;
                    switch (units[ui].menuOffset) {
                        case 1:
                            frame = units[ui].targetDir == 1 ? 3 : 1;
                            break;
                        case 2:
                            if (units[ui].targetDir != 2) {
                                frame = 2;
                            }
                            break;
                        case 3:
                            frame = units[ui].targetDir == 3 ? 1 : 3;
                            break;
                        default:
                            break;
                    }
                    setAnimPosition(cursorPixels, uix, uiy);
                    drawAnim(cursorPixels, frame, false, graphics);
                    int icon = -1;
                    // Status 2 shows icon 0 and status 4 shows icon 1. Any other nonzero status
                    // shows icon 2, and status 0 shows no icon.
                    if (units[ui].status != 0) {
                        icon = 2;
                        if (units[ui].status == 2) {
                            icon = 0;
                        } else if (units[ui].status == 4) {
                            icon = 1;
                        }
                    }
                    if (icon != -1) {
                        layers[7].drawFrame(graphics, icon, uix - 1, uiy - 2, 0);
                    }
                }
            }
            if (!flagSet) {
                // The hint matching cursorRow2 blinks, hidden five of every ten phase2 ticks, but
                // only while findSelectedSprite returns a sprite.
                boolean showActive = phase2 % 10 < 5 || findSelectedSprite() == null;
                // The four hints, digits 4, 2, 6 and 8, sit left of, above, right of and below the
                // map. cursorRow2 values 3, 2, 1 and 4 select them.
                if (cursorRow2 != 3 || cursorRow2 == 3 && showActive) {
                    drawTextLine("" + (char) 92 + (char) 52, difficulty - 3, 173, 2, 0, graphics);
                }
                if (cursorRow2 != 2 || cursorRow2 == 2 && showActive) {
                    drawTextLine("" + (char) 92 + (char) 50, difficulty + 16, 155, 2, 0, graphics);
                }
                if (cursorRow2 != 1 || cursorRow2 == 1 && showActive) {
                    drawTextLine("" + (char) 92 + (char) 54, difficulty + 36, 173, 2, 0, graphics);
                }
                if (cursorRow2 != 4 || cursorRow2 == 4 && showActive) {
                    drawTextLine("" + (char) 92 + (char) 56, difficulty + 16, 192, 2, 0, graphics);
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
            if (units[j].activeSide == 0) {
                units[j].cursorX = 16;
                units[j].activeSide = 3;
                units[j].animMode = 1;
                // The anim position is in screen space: world position >> 7, minus the camera.
                setAnimPosition(units[j].anim, (units[j].posX >> 7) - cameraX3, (units[j].posY >> 7) - cameraY3);
                resetAnim(units[j].anim);
                units[j].anim[5] = 8;
                units[j].timer = 5;
            }
        }
    }

    private static void resetLevelLayout(boolean visible) {
        // Game mode 5 leaves the units where they are, and resetState is not run either.
        if (gameMode == 5) {
            return;
        }
        // These coordinates equal the spawn positions in loading step 24. Keep both lists the
        // same.
        units[1].posX = 80640;
        units[1].posY = 47872;
        units[2].posX = 80640;
        units[2].posY = 62080;
        // In screen state 2 with the player moving up (vy < 0), unit 2 starts 2304 units, 18
        // pixels, higher.
        if (screenState == 2 && playerSprite.vy < 0) {
            units[2].posY -= 2304;
        }
        units[3].posX = 104448;
        units[3].posY = 44544;
        units[4].posX = 93696;
        units[4].posY = 39936;
        units[6].posX = 73728;
        units[6].posY = 39936;
        units[5].posX = 55296;
        units[5].posY = 45824;
        units[7].posX = 39040;
        units[7].posY = 25216;
        units[8].posX = 80512;
        units[8].posY = 19456;
        units[9].posX = 122496;
        units[9].posY = 25216;

        // Units 1 to 9 come back with activeSide 0, which is what resetActors looks for.
        for (int j = 1; j <= 9; j++) {
            units[j].enabled = visible;
            units[j].visible = visible;
            units[j].activeSide = 0;
            units[j].cursorX = 16;
        }

        resetState();
    }

    private static void drawBackground(Graphics gfx) {
        setClipRect(0, 0, 176, 220);
        if (layers[3] != null) {
            layers[3].drawPart(gfx, 78, 0, 102, 122, 0, 0, 0);
            layers[3].drawPart(gfx, 79, 0, 10, 129, 0, 0, 0);
        }
    }

    // Runs one step of the loading sequence per call; phase2 counts the steps.
    private void runLoadingStep() {
        // A resumed game (nextState 14) reads its save before the first step, ahead of the flash.
        if (phase2 == 0 && nextState == 14) {
            loadGame(false);
        }
        if (phase2 == 0) {
            // fadeFrames 4 and 2 fill white, and 3 and 1 show backBuffer. At 0 backBuffer is shown
            // once more and the counter parks at -1. phase2 is stepped back on each flash frame so
            // the flash does not count as loading steps.
            fadeFrames = 4;
        }
        if (!isPaintReady()) {
            return;
        }
        if (fadeFrames == 0) {
            fadeFrames--;
            graphics.drawImage(backBuffer, 0, 0, 20);
        } else if (fadeFrames > 0) {
            if (fadeFrames % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 220);
            } else {
                graphics.drawImage(backBuffer, 0, 0, 20);
            }
            fadeFrames--;
            phase2--;
            return;
        }
        // The step number is phase2 - 20. phase2 is lowered only for the progress test and then
        // restored. The bar draws while the step is at most 30, and step 31 repaints backBuffer
        // once.
        int phasei = phase2;
        phase2 -= 20;

        if (phase2 <= 30) {
            drawProgress(207, 29, 15138816, false, 0);
        } else if (phase2 == 31) {
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        phase2 = phasei;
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
                if (nextState == 14) {
                    loadGame(true);
                } else {
                    // The extras arrays are allocated only when neither exists yet; otherwise
                    // their current contents are kept.
                    loadSprites(dataBlocks == null && craftItems == null);
                }
                // byteTable needs at least 9 entries; they become side 0's board layout.
                if (byteTable == null) {
                    buildDefaultLineup();
                }
                System.arraycopy(byteTable, 0, boardLayout[0], 0, 9);
                if (nextState != 14) {
                    countSlotUses();
                }
                hudLayer = loadLayer(36, 0, false);
                return;
            case 2:
                player = new Sprite2(14, 4480, 19840, 0, 0, false, false);
                layers[1] = loadLayer(7, cameraX, true);
                layers[36] = loadLayer(16, battlePhase, true);
                animIds = createAnimState(16, 36, false);
                return;
            case 3:
                // This step needs layers[1] from step 2.
                layers[1].createFrames(cameraX + 0, 0, -1, -1);
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                // layers[1] data is released only after step 3 has built its frames.
                layers[1].releaseData();
                System.gc();
                return;
            case 7:
                updatePlayer();
                return;
            case 8:
                layers[3] = loadLayer(22, battlePhase, true);
                return;
            case 9:
                return;
            case 10:
                layers[0] = loadLayer(46, battlePhase, true);
                return;
            case 11:
                drawSprite(battlePhase, unitData[selectedLevel][16], 0);
                return;
            case 12:
                layers[4] = loadLayer(99, cameraX, true);
                return;
            case 13:
                return;
            case 14:
                shopIndices = createAnimState(-1, 16, false);
                layers[16] = loadLayer(29, cameraX, true);
                return;
            case 15:
                layers[16].createFrames(cameraX, 0, -1, -1);
                layers[16].releaseData();
                return;
            case 16:
                // In steps 16 to 20 and 26, the layer must be non-null after newAnimState, and
                // createFrames has to run before releaseData.
                animCache = newAnimState(14, 10);
                layers[10].createFrames(0, 0, -1, -1);
                layers[10].releaseData();
                return;
            case 17:
                helpIndices = newAnimState(21, 8);
                layers[8].createFrames(0, 0, -1, -1);
                layers[8].releaseData();
                return;
            case 18:
                cursorArray = newAnimState(43, 9);
                layers[9].createFrames(0, 0, -1, -1);
                layers[9].releaseData();
                return;
            case 19:
                layers[6] = loadLayer(1, 0, true);
                layers[6].createFrames(0, 0, -1, -1);
                layers[6].releaseData();
                return;
            case 20:
                animFrames = newAnimState(28, 11);
                layers[11].createFrames(0, 0, -1, -1);
                layers[11].releaseData();
                return;
            case 21:
                loadUnit(79);
                finishLoad();
                activeStore = loadLayer(20, 0, true);
                activeStore.createFrames(0, 0, -1, -1);
                activeStore.releaseData();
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
                enemyUnit = new Sprite2(15, 12288, 18048, 0, 0, false, false);
                return;
            case 25:
                labelPanelA = createAnimStateAt();
                setAnimType(labelPanelA, 4);
                labelPanelB = createAnimStateAt();
                setAnimType(labelPanelB, 4);
                return;
            case 26:
                bannerBack = newAnimState(42, 28);
                layers[28].createFrames(0, 0, -1, -1);
                layers[28].releaseData();
                return;
            case 27:
                bannerLayer = loadLayer(40, 0, false);
                return;
            case 28:
                resetData();
                return;
            case 29:
                return;
            case 30:
                if (nextState == 14) {
                    // This rebuilds up to three saved cards. deckCards holds card ids going in,
                    // with -1 for empty, and slot numbers coming out, with 0 for empty.
                    for (int k = 0; k < 3; ++k) {
                        if (deckCards[k] != -1) {
                            Sprite2 card = new Sprite2(10, 0, 0, k + 1, 0, true, true);
                            card.cardId = deckCards[k];
                            card.setStat(unitStats[deckCards[k]][13]);
                            card.cursorX = 4;
                            card.activeSide = 3;
                            deckCards[k] = (byte) card.slot;
                        } else {
                            deckCards[k] = 0;
                        }
                    }
                    break;
                }
                // unitData has 9 rows per side, so row cardIndex[0] is side 0's pick and row 9 +
                // cardIndex[1] is side 1's.
                unitData[0 + cardIndex[0]][26] = 1;
                unitData[9 + cardIndex[1]][26] = 1;
                break;
            default:
                if (phasei > 30) {
                    drawCenteredText(readString(15204402), 88, 196, false);
                }
                if (heldKeys == 0) {
                    return;
                }
                // After a key press, menuOffset takes a clock-derived value from 0 to 175. phase2
                // 0 with nextState 17 then leaves the loader.
                menuOffset = (int) (System.currentTimeMillis() % 176L);
                playSound(53);
                resetInputFlags();
                cameraLocked = false;
                active = true;
                needsRedraw = false;
                phase2 = 0;
                nextState = 17;
                stopPlayersSafely();
                return;
        }
    }

    private static void startLevel(int row) {
        saveState();
        enemyUnit.visible = true;
        enemyUnit.enabled = true;
        enemyUnit.activeSide = 4;
        queueAnim(enemyUnit.anim, 1, false);
        player.visible = true;
        player.enabled = true;
        player.reset();
        resetGame3();
        setupRound(battleRound);
        playerSprite.prepare();
        enemyUnit.controlled = true;
        idleTimer = 2000;
        phase2 = 0;
        stopPlayersSafely();
        cursorRow = row;
    }

    // Reads the 20 units of one army into the tables of the given side.
    private static void loadUnitData(boolean fillExtras, int armyIndex, int side, boolean withText) {
        // Tables are allocated once for two sides: 40 units, 20 each, and 18 unitData rows, 9
        // each, one per slot 11 to 19.
        if (unitStats == null) {
            unitStats = new short[40][29];
        }
        if (unitCosts == null) {
            unitCosts = new short[40];
        }
        if (labels == null) {
            labels = new String[40];
        }
        if (unitData == null) {
            unitData = new short[18][27];
        }
        if (descriptions == null) {
            descriptions = new String[2];
        }
        if (hints == null) {
            hints = new String[2];
        }
        if (boardLayout == null) {
            boardLayout = new byte[2][9];
        }
        if (cardIndex == null) {
            cardIndex = new byte[2];
        }
        if (withText) {
            descriptions[side] = readString(8716288 + armyIndex);
            hints[side] = readString(8716318 + armyIndex);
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
                labels[index] = readString(index % 20 + (armyIndex + 103 << 16));
            }
            offset = unpackInstruction(data, offset, index);
            // This is the per-mille ratio of stat 6 to stat 2, so 3 and 4 give 750. Stat 2 must be
            // nonzero, and the result must fit in a short.
            unitCosts[index] = (short) (1000 * unitStats[index][6] / unitStats[index][2]);
            // Slots 0 to 7 fill board positions 0 to 7. Slots 8 to 10 fill dataBlocks only when
            // fillExtras is set. Only slots 11 to 19 carry the 13-byte record below.
            if (slot < 8) {
                boardLayout[side][slot] = (byte) slot;
            } else if (slot < 11 && fillExtras) {
                dataBlocks[side][slot - 8] = (byte) slot;
            }
            if (slot < 11) {
                continue;
            }
            // Exactly one of slots 11 to 19 takes board position 8. Above mode 1 it is slot 11 +
            // levelDeltas[flagTable[armyIndex]], which also sets cardIndex; otherwise it is slot
            // 11. The other eight fill craftItems[side][0..7], so the delta must be 0 to 8.
            if (gameMode > 1) {
                if (slot == 11 + levelDeltas[flagTable[armyIndex]]) {
                    cardIndex[side] = (byte) (slot - 11);
                    boardLayout[side][8] = (byte) slot;
                } else if (fillExtras) {
                    int lastc = extra;
                    ++extra;
                    craftItems[side][lastc] = (byte) slot;
                }
            } else if (slot == 11) {
                boardLayout[side][8] = (byte) slot;
            } else if (fillExtras) {
                int lastc = extra;
                ++extra;
                craftItems[side][lastc] = (byte) slot;
            }
            // Side 1, slot 15 maps to row 13.
            int row = side * 9 + (slot - 11);
            // word0 packs fields of 7, 8, 5, 5 and 7 bits, from the top down, into columns 0 to 4.
            int word0 = readBigEndianInt(data, offset);
            offset += 4;
            unitData[row][0] = (short) ((word0 & 0xfe000000) >>> 25);
            unitData[row][1] = (short) ((word0 & 0x1fe0000) >>> 17);
            unitData[row][2] = (short) ((word0 & 0x1f000) >>> 12);
            unitData[row][3] = (short) ((word0 & 0xf80) >>> 7);
            unitData[row][4] = (short) (word0 & 0x7f);
            // word1 uses its low 26 bits: five 5-bit fields go to columns 6 to 10 and bit 0 goes
            // to column 15. Column 25 is five times column 6.
            int word1 = readBigEndianInt(data, offset);
            offset += 4;
            unitData[row][6] = (short) ((word1 & 0x3e00000) >>> 21);
            unitData[row][25] = (short) (unitData[row][6] * 5);
            unitData[row][7] = (short) ((word1 & 0x1f0000) >>> 16);
            unitData[row][8] = (short) ((word1 & 0xf800) >>> 11);
            unitData[row][9] = (short) ((word1 & 0x7c0) >>> 6);
            unitData[row][10] = (short) ((word1 & 0x3e) >>> 1);
            unitData[row][15] = (short) (word1 & 1);
            // word2 uses its low 20 bits as four 5-bit fields for columns 11 to 14. A final
            // unsigned byte goes to column 5.
            int word2 = readBigEndianInt(data, offset);
            offset += 4;
            unitData[row][11] = (short) ((word2 & 0xf8000) >>> 15);
            unitData[row][12] = (short) ((word2 & 0x7c00) >>> 10);
            unitData[row][13] = (short) ((word2 & 0x3e0) >>> 5);
            unitData[row][14] = (short) ((word2 & 0x1f) >>> 0);
            unitData[row][5] = (short) (data[offset++] & 0xff);
            // Column 16 maps the row back to its unit slot.
            unitData[row][16] = (short) slot;
        }
    }

    private static void loadSprites(boolean allocate) {
        boolean alreadyLoaded = false;
        loadUnit(134 + choice2[0]);
        loadUnit(134 + choice2[1]);
        loadUnit(103 + choice2[0]);
        loadUnit(103 + choice2[1]);
        // Resource 133 is shared by both armies. Checking it before loadUnit lets loadHint(133)
        // run only when this call loaded it.
        if (resources[133] != null) {
            alreadyLoaded = true;
        }
        loadUnit(133);
        finishLoad();
        if (allocate) {
            dataBlocks = new byte[2][3];
            craftItems = new byte[2][8];
        }
        loadUnitData(allocate, choice2[0], 0, true);
        loadUnitData(allocate, choice2[1], 1, true);
        if (!alreadyLoaded) {
            loadHint(133);
        }
        loadHint(134 + choice2[0]);
        loadHint(134 + choice2[1]);
        loadHint(103 + choice2[0]);
        loadHint(103 + choice2[1]);
        finishLoad();
        loadSlotData();
    }

    private static void loadSlotData() {
        // Below mode 2 nothing here runs, and animTableAlt and buildingStats are left as they
        // were.
        if (gameMode >= 2) {
            animTableAlt = new short[40][11];
            buildingStats = new short[18][10];
            short[] savedCosts = null;
            // In states 44 and 58, the costs from loadUnitData are copied here. At the end
            // unitCosts is replaced with that copy, so those costs survive the tile row load.
            if (nextState == 44 || nextState == 58) {
                savedCosts = new short[40];
                System.arraycopy(unitCosts, 0, savedCosts, 0, 40);
            }
            if (gameMode == 4) {
                // State 75 loads no tile rows in mode 4. Side 0 rows start at base 0 and side 1
                // rows at 20, each passing its loadOrder position.
                if (nextState != 75) {
                    for (int i = 0; i < 8; ++i) {
                        if (loadOrder[i] == choice2[0]) {
                            loadTileRows(13, loadOrder[i], loadOrder[i] + 1, 0, i, 0);
                        } else if (loadOrder[i] == choice2[1]) {
                            loadTileRows(13, loadOrder[i], loadOrder[i] + 1, 20, i, 1);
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
                if (gameMode == 2) {
                    end = 9;
                }
                for (int i = 0; i < 2; ++i) {
                    if (gameMode != 2) {
                        for (int b = 0; b < 8; ++b) {
                            if (loadOrder[b] == choice2[i]) {
                                pick = b;
                                break;
                            }
                        }
                    } else {
                        pick = choice2[i];
                    }
                    base = loadTileRows(end, choice2[i], choice2[i] + 1, base, pick, i);
                }
            }
            if (nextState == 44 || nextState == 58) {
                unitCosts = savedCosts;
            }
        }
    }
}
