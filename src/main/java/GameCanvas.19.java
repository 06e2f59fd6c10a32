import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] SIZE_PAIRS = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
    private static int[] intBuffer;
    public static int frameCounter;
    public static int keyPressed;
    public static int selectedIndex = -1;
    public static int menuIndex;
    public static int scrollOffset;
    public static int keyRepeat;
    public static int stateTimer;
    public static int subState;
    public static int[][] workTable = cloneTable(sourceTable);
    public static int phase2;
    public static int animTimer;
    public static int blinkTimer;
    public static int[] menuCursor = new int[2];
    public static Resource primaryResource;
    public static Sprite[] layers = new Sprite[38];
    public static int gameMode;
    public static boolean needLoad;
    public static Resource secondaryResource;
    public static int loadStep;
    public static short[][] unitStats;
    public static short[][] unitData;
    public static short[] unitCosts;
    public static byte[][] boardLayout;
    public static byte[][] spareItems;
    public static byte[][] craftItems;
    public static byte[] cardIndex;
    public static int cursorX;
    public static int cursorY;
    public static int heightK;
    public static int firstSide;
    public static Sprite overlaySprite = null;
    public static Sprite panelSprite;
    public static Sprite bulletSprite;
    public static byte[] cursorIndex;
    public static byte[] choice2 = {18, 25};
    public static int[][] loadedHandles;
    public static Sprite menuSprite;
    public static boolean dirtyMenu = false;
    public static short[][] buildingStats;
    public static int armor;
    public static int bannerTimer;
    public static int exp;
    public static short[] scores;
    public static byte[] histogram;
    public static int keysPressed;
    public static String[] menuItems;
    public static String[][] menuTexts;
    public static String menuTitle;
    public static byte[] modeMarks;
    public static byte[][] pageData;
    public static byte[][] pageLayout;
    public static int drawFlags;
    public static int[] targets;
    public static int[] effective;
    public static int bestRank;
    public static int turnCount;
    public static byte[] savedLayout;
    public static byte[] flagTable;
    public static int slotUses;
    public static int bonusLevel;
    public static short[] itemCounts;
    public static Graphics graphics;
    public static boolean gFlag;
    public static Random random2;
    public static byte prevState;
    public static byte gameState;

    private static void drawTextBox(String text, int x, int y, int stringlen, int r, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        int k, i1, i2, cur_pos;
        k = textWidth(text);
        i2 = phase2;
        // (phase2 & 7) >> 1 gives 0..3, and bit 3 mirrors it to 4..1. Over 16 calls the offset
        // rises and falls as 0,0,1,1,2,2,3,3,4,4,3,3,2,2,1,1.
        i1 = (i2 & 7) >> 1;
        if (((i2 >> 3) & 1) != 0) {
            i1 = 4 - i1;
        }
        cur_pos = stringlen >> 1;
        if (flag3) {
            x -= k >> 1;
        }
        x -= cur_pos;
        y--;
        if (flag1) {
            if ((flag2 == true) || (r != -1)) {
                drawSprites(graphics, x - 6 - 6, y, 13, 9, flag4, r);
                drawSprites(graphics, x + k + (cur_pos << 1) - 1, y, 12, 9, flag4, r);
            }
        }
        graphics.setClip(0, 0, 176, 220);
        x -= i1 - 1;
        layers[7].draw(graphics, 10, x - 6 - 1, y, 1);
        layers[7].draw(graphics, 10, x + (k + (cur_pos << 1) + (i1 << 1) - 1), y, 0);
        // Advancing phase2 on every draw is what animates the side markers.
        phase2++;
    }

    private static void drawScreen(int label_id) {
        int j;

        if (needLoad) {
            return;
        }

        updateScoreScreen();
        drawMenuLayer();

        graphics.setClip(0, 0, 176, 220);
        if (bulletSprite != null) {
            // title frame for the current game mode
            switch (gameMode) {
                case 1:
                    j = 2;
                    break;
                case 2:
                    j = 5;
                    break;
                case 3:
                case 4:
                    j = 3;
                    break;
                case 5:
                    j = 6;
                    break;
                case 6:
                    j = 4;
                    break;
                case 7:
                    j = 7;
                    break;
                case 8:
                    j = 8;
                    break;
                case 11:
                    j = 14;
                    break;
                default:
                    j = -1;
                    break;
            }
            if (j != -1) {
                bulletSprite.draw(graphics, j, 68, 30, 0, 0, 0);
            }
        }

        if (menuTitle != null) {
            menuTitle = "\\" + menuTitle;
            drawTextLine(menuTitle, 132, 34, 2, 1, graphics);
        }
        if (label_id != -1) {
            showHeader(label_id, true);
        }
    }

    private static void showHeader(int label_id, boolean flag) {
        String sstr[] = new String[2];

        drawFlags = label_id;
        sstr[0] = "";
        loadUnit(236);

        // The first matching bit wins within each group. The low bits and bits 24-25 pick the
        // right-hand label, and bits 16-19 and 26-27 pick the left-hand one.
        if ((label_id & 1) != 0) {
            sstr[0] = readString(15466500);
        } else if ((label_id & 2) != 0) {
            sstr[0] = readString(15466518);
        } else if ((label_id & 4) != 0) {
            sstr[0] = readString(15466498);
        } else if ((label_id & 8) != 0) {
            sstr[0] = readString(15466519);
        } else if ((label_id & 33554432) != 0) {
            sstr[0] = readString(15466502);
        } else if ((label_id & 16777216) != 0) {
            sstr[0] = readString(15466503);
        }

        sstr[1] = "";
        if ((label_id & 65536) != 0) {
            sstr[1] = readString(15466499);
        } else if ((label_id & 131072) != 0) {
            sstr[1] = readString(15466501);
        } else if ((label_id & 262144) != 0) {
            sstr[1] = readString(15466517);
        } else if ((label_id & 524288) != 0) {
            sstr[1] = readString(15466519);
        } else if ((label_id & 67108864) != 0) {
            loadUnit(236);
            sstr[1] = readString(15138861);
        } else if ((label_id & 134217728) != 0) {
            sstr[1] = readString(15466505);
        }

        if (flag == true) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0xA4A4A4);
            graphics.fillRect(0, 220 - 11, 176, 11);
            graphics.setColor(0);
            graphics.fillRect(0, (220 - 11) - 2, 176, 2);
            graphics.setColor(0xffffff);
            graphics.drawLine(0, (220 - 11) - 3, 176, (220 - 11) - 3);
        }
        drawTextLine("\\" + sstr[1], 2, 220 - 11 + 2, 2, 0, graphics);
        drawTextLine("\\" + sstr[0], 176 - 2, 220 - 11 + 2, 2, 2, graphics);
        if (("\\" + sstr[0]) != "") {
            dirtyMenu = false;
        }

    }

    private static void freeMenuData() {
        menuItems = null;
        menuTexts = null;
        modeMarks = null;
        menuTitle = null;
        pageData = null;
        if (loadedHandles != null) {
            // Handles must be released before the array reference is dropped.
            releaseHandles(loadedHandles[0]);
            releaseHandles(loadedHandles[1]);
            loadedHandles = null;
        }
        pageLayout = null;
        unloadUnit(164);
        menuSprite = null;
        unloadUnit(133);
        unloadUnit(230);
        compactMemory();
    }

    private static void markMode(int index) {
        // Only exp values 1, 3 and 6 set a mark, as 1, 2 and 3. Any other value leaves the entry
        // unchanged.
        if (exp == 1) {
            modeMarks[index] = 1;
        } else if (exp == 3) {
            modeMarks[index] = 2;
        } else if (exp == 6) {
            modeMarks[index] = 3;
        }
    }

    private static void openMatchMenu() {
        updateScoreScreen();
        if (savedLayout == null) {
            loadSprites(spareItems == null && craftItems == null);
            buildDefaultLayout();
        } else {
            // Restores the nine saved entries of side 0 instead of rebuilding the default layout.
            System.arraycopy(savedLayout, 0, boardLayout[0], 0, 9);
        }
        menuTitle = readString(15073305);
        menuItems = new String[]{menuTitle, readString(15073302), readString(15138818)};
        needLoad = false;
        menuCursor[0] = 0;
        gameState = 73;
    }

    private static void updateMatchMenu() {
        if (!needLoad) {
            drawScreen(131073);
            drawPanel(graphics, 13, 70, 150, 71, 0, true);
            drawTextLine(">" + readString(15073304), 88, 79, 2, 1, graphics);
            drawTextLine(">" + readString(15138824), 88, 107, 2, 1, graphics);
            drawTeamIcon(firstSide, 41, 101, 1);
            drawUnitName(firstSide * 9 + cardIndex[firstSide], 41, 112, true, false);
            drawTeamIcon(heightK, 132, 101, 1);
            drawUnitName(heightK * 9 + cardIndex[heightK], 132, 112, true, false);
            graphics.setClip(0, 151, 176, 40);
        }
        drawMenuList(13, 171, 150, 12, false, null);
        processMenuKeys(262152, 2097664);
        // 0x8000 leaves to state 76 without freeing menu data. 0x410040 acts on the cursor entry.
        if ((keysPressed & 0x8000) != 0) {
            needLoad = false;
            gameState = 76;
            return;
        }
        if ((keysPressed & 0x410040) != 0) {
            switch (menuCursor[0]) {
                case 0:
                    freeMenuData();
                    phase2 = 0;
                    gameState = 13;
                    return;
                case 1:
                    changeState(prevState, 67);
                    break;
                case 2:
                    prepareLineup();
                    menuTitle = readString(15138818);
                    // craftItems must be non-null here because its row 0 length is read.
                    itemCounts[1] = (byte) craftItems[0].length;
                    changeState(prevState, 74);
                    break;
                default:
                    return;
            }
        }
    }

    private static boolean simulateTurn() {
        int probAtack, probDamage, probDef, probDam, probHp, roll, slot1, i, ini, base, slot, limit, runsGiven;
        short startRuns;
        boolean exit = false;

        // Rows of unitStats come in blocks of 20 per side, keyed by cursorY. Rows of unitData come
        // in blocks of 9 per side, keyed by cursorX and offset by that side's cardIndex.
        ini = cursorY * 20;
        base = cursorX * 9;
        i = base + cardIndex[cursorX];
        if (effective[cursorX] == 0) {
            effective[cursorX] = unitData[i][4];
        }
        startRuns = unitData[i][21];

        slot = histogramSlot();
        // Holds the score before this pass. After the loop it is overwritten with the points
        // gained, truncated to a byte.
        histogram[slot] = (byte) scores[cursorY];

        // The loop ends only when armor reaches 3, and only the miss branch increments it. The
        // exit branch below can also break out early. armor is reset to 0 after the loop.
        while (armor != 3) {
            int bonus = computeBonus(cursorX);
            slot1 = ini + boardLayout[cursorY][cursorIndex[cursorY]];
            int atkBonus = unitCosts[slot1] + bonus * unitCosts[slot1] / 100;

            // Each probability is scaled to 1024 to match the 0..1023 rolls. For example, stats
            // [2]=300 and [4]=100 give 102400/400 = 256, about one roll in four. Stats [2] and [6]
            // of the row must be nonzero, or the integer division throws.
            probAtack = ((unitStats[slot1][4]) << 10) / (unitStats[slot1][2] + unitStats[slot1][4]);
            probDamage = ((unitStats[slot1][3]) << 10) / (unitStats[slot1][2]);
            probDef = ((unitStats[slot1][8]) << 10) / (unitStats[slot1][6]);
            probDam = ((unitStats[slot1][9]) << 10) / (unitStats[slot1][6]);
            probHp = ((unitStats[slot1][0]) << 10) / (unitStats[slot1][6]);
            roll = Math.abs(random2.nextInt() & 1023);
            // With only targets[0] set, a roll below stat13 squared, shifted right by 3, moves it
            // to targets[1]. For example, stat13=20 gives 400>>3 = 50, so about 5% of rolls.
            if ((targets[0] != -1) && (targets[1] == -1) && (roll < unitStats[targets[0]][13] * unitStats[targets[0]][13] >> 3)) {
                unitStats[targets[0]][28]++;
                targets[1] = targets[0];
                targets[0] = -1;
            }

            if (roll < probAtack) {
                unitData[i][22]++;
                unitStats[slot1][26]++;

                if ((targets[0] != -1) && (targets[1] != -1) && (targets[2] != -1)) {
                    moveUnit(2, slot1, i, cursorY);
                }
                if (targets[0] != -1) {
                    if (targets[1] != -1) {
                        targets[2] = targets[1];
                    }
                    targets[1] = targets[0];
                }
                targets[0] = slot1;
            } else {
                unitStats[slot1][19]++;
                roll = Math.abs(random2.nextInt() & 1023);
                // Rolls at or above atkBonus take the miss branch. atkBonus grows with
                // computeBonus, so a higher effective value makes misses rarer.
                if (roll >= atkBonus) {
                    // missed: a runner may still advance
                    if ((armor < 2) && (targets[2] != -1) && (Math.abs(random2.nextInt() & 127) < 25)) {
                        moveUnit(2, slot1, i, cursorY);
                    } else if (Math.abs(random2.nextInt() & 1023) < probDamage) {
                        unitData[i][23]++;
                        unitStats[slot1][27]++;
                    }
                    armor++;
                } else {
                    roll = Math.abs(random2.nextInt() & 1023);
                    if (roll < probDef) {
                        unitStats[slot1][22]++;
                        if (targets[2] != -1) {
                            moveUnit(2, slot1, i, cursorY);
                        }
                        if (targets[1] != -1) {
                            moveUnit(1, slot1, i, cursorY);
                        }
                        if (targets[0] != -1) {
                            if (unitStats[targets[0]][13] >= 17) {
                                moveUnit(0, slot1, i, cursorY);
                            } else {
                                targets[2] = targets[0];
                                targets[0] = -1;
                            }
                        }
                        targets[1] = slot1;
                    } else if (roll < (probDef + probHp)) {
                        unitStats[slot1][24]++;
                        unitStats[slot1][25]++;
                        unitStats[slot1][20]++;
                        // Scores cap at 99. penalize runs only when the scoring side was not
                        // already ahead of cursorX.
                        if (scores[cursorY] < 99) {
                            boolean leading = scores[cursorY] > scores[cursorX];
                            scores[cursorY]++;
                            if (!leading) {
                                penalize(cursorX, cursorY);
                            }
                        }
                        unitData[i][21]++;
                        releaseAll(slot1, i, cursorY);
                    } else if (roll < (probDef + probHp + probDam)) {
                        unitStats[slot1][23]++;
                        releaseAll(slot1, i, cursorY);
                        targets[2] = slot1;
                    } else {
                        unitStats[slot1][21]++;
                        if (targets[2] != -1) {
                            moveUnit(2, slot1, i, cursorY);
                        }
                        if (targets[1] != -1) {
                            if (unitStats[targets[1]][13] >= 15) {
                                moveUnit(1, slot1, i, cursorY);
                            } else {
                                targets[2] = targets[1];
                                targets[1] = -1;
                            }
                        }
                        if (targets[0] != -1) {
                            if (unitStats[targets[0]][13] >= 15) {
                                targets[2] = targets[0];
                            } else {
                                targets[1] = targets[0];
                            }
                        }
                        targets[0] = slot1;
                    }
                }
            }

            // Wraps through the nine lineup positions, 0..8.
            if (++cursorIndex[cursorY] > 8) {
                cursorIndex[cursorY] = 0;
            }
            runsGiven = unitData[i][21] - startRuns;
            // The drain is 1..6 per pass, because abs(nextInt() % 6) is 0..5. The value is then
            // floored at 0.
            unitData[i][25] -= 1 + Math.abs(random2.nextInt() % 6);
            if (unitData[i][25] < 0) {
                unitData[i][25] = 0;
            }
            // For example, [6]=40 gives a limit of 100. A later check uses limit/5 (20) and
            // limit*3/5 (60) as thresholds.
            limit = unitData[i][6] * 5 >> 1;

            if (unitData[i][25] < limit) {
                if ((unitData[i][25]) < 0) {
                    effective[cursorX] = (unitData[i][4] << 1);
                } else {
                    // Interpolates effective from the base value [4] at the limit up to twice [4]
                    // at 0. For example, base 45, limit 100 and [25]=50 give (5760/100)*50>>7 =
                    // 57*50>>7 = 22, so effective is 67.
                    effective[cursorX] = unitData[i][4] + (((unitData[i][4]) << 7) / limit * (limit - (unitData[i][25])) >> 7);
                }
            }
            // Swaps when [25] falls to a fifth of the limit, or when runsGiven passes a random
            // 2..4 once [25] is at or below three fifths, or when runsGiven exceeds 4 at any
            // point.
            if (((unitData[i][25]) <= (limit / 5)) || (runsGiven > (1 + Math.abs(random2.nextInt() % 3)) && (unitData[i][25]) <= ((limit * 3) / 5)) || runsGiven > 4) {
                // swap in the strongest remaining item
                if (craftItems != null && craftItems[cursorX] != null) {
                    penalize(cursorX, cursorY);
                    int best = -1;
                    byte bestItem = -1;
                    for (int n = 0; n < craftItems[cursorX].length; n++) {
                        if (craftItems[cursorX][n] > bestItem) {
                            best = n;
                            bestItem = craftItems[cursorX][n];
                        }
                    }
                    // Picks the largest byte in the row. The minus 11 undoes the 11 offset that
                    // resetBattle writes into boardLayout. The stats row is indexed by the raw
                    // item value within that side's block of 20.
                    cardIndex[cursorX] = (byte) (bestItem - 11);
                    unitStats[(cursorX * 20) + bestItem][18]++;
                    craftItems[cursorX] = dropPathEntry(craftItems, cursorX, best);
                    i = base + cardIndex[cursorX];
                    effective[cursorX] = unitData[i][4];
                }
                startRuns = 0;
            }
            // Once bannerTimer reaches exp*2 on an even count, the pass stops as soon as the
            // cursorY side leads.
            if (bannerTimer >= (exp << 1) && (bannerTimer & 1) == 0 && scores[cursorY] > scores[cursorX]) {
                exit = true;
                break;
            }
        }

        armor = 0;
        clearTargets();
        histogram[slot] = (byte) (scores[cursorY] - histogram[slot]);
        unitData[i][20]++;

        bannerTimer++;
        if (exit == true) {
            endBattle(cursorY, cursorX);
            return true;
        }

        if (cursorY == 0) {
            cursorY = 1;
            cursorX = 0;
        } else {
            cursorY = 0;
            cursorX = 1;
        }

        // After the swap, an odd bannerTimer ends on any score difference and an even one ends
        // only if the new cursorY side leads. Otherwise play continues, which also covers ties.
        if (bannerTimer >= (exp << 1)) {
            if ((bannerTimer & 1) != 0) {
                if (scores[cursorY] != scores[cursorX]) {
                    endBattle(scores[cursorY] > scores[cursorX] ? cursorY : cursorX, scores[cursorY] > scores[cursorX] ? cursorX : cursorY);
                    return true;
                }
            } else if (scores[cursorY] > scores[cursorX]) {
                endBattle(cursorY, cursorX);
                return true;
            }
        }
        return false;
    }

    private static int computeBonus(int side) {
        // Maps 45 to 0 and 90 to +100, then floors the result at -40. For example, 20 gives 44-100
        // = -56, which becomes -40.
        int x = effective[side] * 100 / 45 - 100;
        return x < -40 ? -40 : x;
    }

    private static void computeScores() {
        int i1;

        i1 = 9 + cardIndex[1];
        // The division happens before the multiply, so the remainder is lost. For example, exp=3,
        // [20]=6 and [21]=4 give 300/6*4 = 200. Column [20] must be nonzero. The result is cast to
        // short.
        unitData[i1][19] = (short) (((exp * 100) / unitData[i1][20]) * unitData[i1][21]);
        i1 = 0 + cardIndex[0];
        unitData[i1][19] = (short) (((exp * 100) / unitData[i1][20]) * unitData[i1][21]);
        rechargeBonus();
        updateRatings();
        finalizeStats();
        // gameMode 3 and above takes the saveProgress/loadLevels path. Lower modes save maps,
        // levels and ranking.
        if (gameMode >= 3) {
            saveProgress();
            loadLevels();
        } else {
            saveMaps();
            saveLevels();
            saveRanking();
        }

        targets = null;
        effective = null;
    }

    /**
     * Empties targets[num] to -1 after crediting that row's stat [20] and the scorer's stat [25].
     */
    private static void moveUnit(int num, int slot1, int slot2, int side) {
        byte earnedMoney;
        unitStats[slot1][25]++;

        unitStats[targets[num]][20]++;
        targets[num] = -1;

        // Follows the same cap and penalize rule as the scoring branch in simulateTurn. The lead
        // is compared against scores[cursorX].
        if (scores[side] < 99) {
            earnedMoney = (byte) (scores[side] > scores[cursorX] ? 1 : 0);
            scores[side]++;
            if (earnedMoney == 0) {
                penalize(cursorX, side);
            }
        }
        unitData[slot2][21]++;
    }

    private static void releaseAll(int slot, int slot2, int side) {
        if (targets[0] != -1) {
            moveUnit(0, slot, slot2, side);
        }

        if (targets[1] != -1) {
            moveUnit(1, slot, slot2, side);
        }
        if (targets[2] != -1) {
            moveUnit(2, slot, slot2, side);
        }
    }

    private static void resetBattle() {
        int j;

        System.gc();
        targets = new int[3];
        effective = new int[2];

        loadSprites(true);
        resetState2();
        j = 0;
        while (j < 2) {
            if (choice2[j] != bestRank) {
                // Slot 8 holds 11 plus the flagTable entry, which simulateTurn later decodes by
                // subtracting 11. It is skipped when the choice equals bestRank.
                boardLayout[j][8] = (byte) (11 + flagTable[choice2[j]]);
            }

            // There is a 5% chance per side to overwrite one of slots 0..7 with a value from
            // 8..10.
            if (Math.abs(random2.nextInt() % 100) < 5) {
                boardLayout[j][Math.abs(random2.nextInt() & 7)] = (byte) (8 + Math.abs(random2.nextInt() % 3));
            }
            j++;
        }
        countSlotUses();
    }

    private static void resetState2() {
        clearTargets();
        clearStats();
        resetTurnState();

        cursorY = firstSide = 0;
        cursorX = heightK = 1;
        phase2 = 0;
    }

    private static void clearStats() {
        int i, j;

        for (i = unitStats.length - 1; i >= 0; i--) {
            // Only columns 18..28 are cleared, which are the per-match counters. Earlier columns
            // keep their values.
            for (j = 18; j < 29; j++) {
                unitStats[i][j] = 0;
            }
        }
        for (i = unitData.length - 1; i >= 0; i--) {
            for (j = 17; j < 27; j++) {
                // Column 25 is seeded from buildingStats[i][8] as the pool that simulateTurn
                // drains. buildingStats needs at least as many rows as unitData.
                unitData[i][j] = (short) ((j != 25) ? 0 : buildingStats[i][8]);
            }
        }
    }

    private static void clearTargets() {
        int i = 0;
        do {
            if (!(i < targets.length)) {
                break;
            }

            // -1 marks an empty target slot throughout the match code.
            targets[i] = -1;
            i++;
        } while (true);
    }

    private static boolean hasRecord(int id) {
        if (gFlag) {
            return false;
        }
        byte[] catalog = readRecord(1);
        // Record 1 is a catalog with one byte per record id at index id-1, where nonzero means
        // present. A missing store or catalog reads as absent.
        return catalog != null ? catalog[id - 1] != 0 : false;
    }

    private static boolean recordStoreExists() {
        try {
            RecordStore rst = RecordStore.openRecordStore("GLBBSave", false);
            rst.closeRecordStore();
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static void clearRecords(int startID, int endID) {
        byte[] buf = readRecord(1);
        // endID is inclusive. The catalog must be readable, because buf is not checked for null.
        for (int i = startID; i <= endID; i++) {
            buf[i - 1] = 0;
        }
        saveRecord(1, buf, buf.length);
    }

    private static boolean saveRecord(int id, byte[] data, int dataLen) {
        if (gFlag) {
            return false;
        }
        byte[] catalog = readRecord(1);
        // The catalog flag is set and written before the data record. If the second setRecord
        // throws, the flag stays written and false is returned.
        catalog[id - 1] = 1;
        try {
            // Opening with false means the store must already exist. setRecord also requires both
            // record ids to be present.
            RecordStore rs = RecordStore.openRecordStore("GLBBSave", false);
            rs.setRecord(1, catalog, 0, catalog.length);
            rs.setRecord(id, data, 0, dataLen);
            rs.closeRecordStore();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private static byte[] readRecord(int id) {
        byte[] byteArray = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("GLBBSave", false);
            // Any RMS failure, such as a missing store or an invalid id, yields null.
            byteArray = rs.getRecord(id);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }

        return byteArray;
    }
}
