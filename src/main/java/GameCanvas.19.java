import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
    private static int[] cacheBuffer;
    public static int cursorX;
    public static int cursorY;
    public static int pressedKey = -1;
    public static int viewX;
    public static int viewY;
    public static int playerY;
    public static int playerSpeed;
    public static int playerAngle;
    public static int[][] valleyPathSlopes = computeSlopeCoefs(valleyPath);
    public static int ballX;
    public static int ballSpeedX;
    public static int ballSpeedY;
    public static int[] teamScores = new int[2];
    public static Sprite2 thirdObject;
    public static Sprite[] animations = new Sprite[38];
    public static int dialogX;
    public static boolean musicEnabled;
    public static Sprite2 targetObject;
    public static int targetX;
    public static short[][] textOffsets;
    public static short[][] textLengths;
    public static short[] textIds;
    public static byte[][] teamStats;
    public static byte[][] teamSkills;
    public static byte[][] teamLineups;
    public static byte[] lineupOrder;
    public static int homeScore;
    public static int awayScore;
    public static int homeFouls;
    public static int awayFouls;
    public static Sprite popupAnim = null;
    public static Sprite crowdAnim;
    public static Sprite flagAnim;
    public static byte[] pathFlags;
    public static byte[] fontHeights = {18, 25};
    public static int[][] formations;
    public static Sprite whistleAnim;
    public static boolean showNames = false;
    public static short[][] glyphWidths;
    public static int pageIndex;
    public static int pageCount;
    public static int lineHeight;
    public static short[] eventTimes;
    public static byte[] eventTypes;
    public static int cornerCount;
    public static String[] saveNames;
    public static String[][] saveInfo;
    public static String saveTitle;
    public static byte[] saveData;
    public static byte[][] seasonResults;
    public static byte[][] seasonFixtures;
    public static int seasonYear;
    public static int[] tablePoints;
    public static int[] tableGoals;
    public static int tableSize;
    public static int tableRow;
    public static byte[] penaltyOrder;
    public static byte[] penaltyResults;
    public static int penaltyRound;
    public static int penaltyShooter;
    public static short[] penaltyPowers;
    public static Graphics screenGraphics;
    public static boolean interrupted;
    public static Random effectRandom;
    public static byte inputMode;
    public static byte inputDelay;

    private static void drawTextBox(String text, int x, int y, int stringlen, int r, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        int k, i1, i2, cur_pos;
        k = hashName(text);
        i2 = ballX;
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
                drawGauge(screenGraphics, x - 6 - 6, y, 13, 9, flag4, r);
                drawGauge(screenGraphics, x + k + (cur_pos << 1) - 1, y, 12, 9, flag4, r);
            }
        }
        screenGraphics.setClip(0, 0, 176, 220);
        x -= i1 - 1;
        animations[7].drawModule(screenGraphics, 10, x - 6 - 1, y, 1);
        animations[7].drawModule(screenGraphics, 10, x + (k + (cur_pos << 1) + (i1 << 1) - 1), y, 0);
        // Advancing phase2 on every draw is what animates the side markers.
        ballX++;
    }

    private static void drawScreen(int label_id) {
        int j;

        if (musicEnabled) {
            return;
        }

        updateScoreScreen();
        drawMenuLayer();

        screenGraphics.setClip(0, 0, 176, 220);
        if (flagAnim != null) {
            // title frame for the current game mode
            switch (dialogX) {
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
                flagAnim.drawFrame(screenGraphics, j, 68, 30, 0, 0, 0);
            }
        }

        if (saveTitle != null) {
            saveTitle = "\\" + saveTitle;
            drawTextLine(saveTitle, 132, 34, 2, 1, screenGraphics);
        }
        if (label_id != -1) {
            showHeader(label_id, true);
        }
    }

    private static void showHeader(int label_id, boolean flag) {
        String sstr[] = new String[2];

        seasonYear = label_id;
        sstr[0] = "";
        loadUnit(236);

        // The first matching bit wins within each group. The low bits and bits 24-25 pick the
        // right-hand label, and bits 16-19 and 26-27 pick the left-hand one.
        if ((label_id & 1) != 0) {
            sstr[0] = getString(15466500);
        } else if ((label_id & 2) != 0) {
            sstr[0] = getString(15466518);
        } else if ((label_id & 4) != 0) {
            sstr[0] = getString(15466498);
        } else if ((label_id & 8) != 0) {
            sstr[0] = getString(15466519);
        } else if ((label_id & 33554432) != 0) {
            sstr[0] = getString(15466502);
        } else if ((label_id & 16777216) != 0) {
            sstr[0] = getString(15466503);
        }

        sstr[1] = "";
        if ((label_id & 65536) != 0) {
            sstr[1] = getString(15466499);
        } else if ((label_id & 131072) != 0) {
            sstr[1] = getString(15466501);
        } else if ((label_id & 262144) != 0) {
            sstr[1] = getString(15466517);
        } else if ((label_id & 524288) != 0) {
            sstr[1] = getString(15466519);
        } else if ((label_id & 67108864) != 0) {
            loadUnit(236);
            sstr[1] = getString(15138861);
        } else if ((label_id & 134217728) != 0) {
            sstr[1] = getString(15466505);
        }

        if (flag == true) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0xA4A4A4);
            screenGraphics.fillRect(0, 220 - 11, 176, 11);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, (220 - 11) - 2, 176, 2);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, (220 - 11) - 3, 176, (220 - 11) - 3);
        }
        drawTextLine("\\" + sstr[1], 2, 220 - 11 + 2, 2, 0, screenGraphics);
        drawTextLine("\\" + sstr[0], 176 - 2, 220 - 11 + 2, 2, 2, screenGraphics);
        if (("\\" + sstr[0]) != "") {
            showNames = false;
        }

    }

    private static void freeMenuData() {
        saveNames = null;
        saveInfo = null;
        saveData = null;
        saveTitle = null;
        seasonResults = null;
        if (formations != null) {
            // Handles must be released before the array reference is dropped.
            removeSprite(formations[0]);
            removeSprite(formations[1]);
            formations = null;
        }
        seasonFixtures = null;
        loadHint(164);
        whistleAnim = null;
        loadHint(133);
        loadHint(230);
        finishLoad();
    }

    private static void markMode(int index) {
        // Only exp values 1, 3 and 6 set a mark, as 1, 2 and 3. Any other value leaves the entry
        // unchanged.
        if (lineHeight == 1) {
            saveData[index] = 1;
        } else if (lineHeight == 3) {
            saveData[index] = 2;
        } else if (lineHeight == 6) {
            saveData[index] = 3;
        }
    }

    private static void openMatchMenu() {
        updateScoreScreen();
        if (penaltyOrder == null) {
            loadSprites(teamSkills == null && teamLineups == null);
            initByteTable();
        } else {
            // Restores the nine saved entries of side 0 instead of rebuilding the default layout.
            System.arraycopy(penaltyOrder, 0, teamStats[0], 0, 9);
        }
        saveTitle = getString(15073305);
        saveNames = new String[]{saveTitle, getString(15073302), getString(15138818)};
        musicEnabled = false;
        teamScores[0] = 0;
        inputDelay = 73;
    }

    private static void updateMatchMenu() {
        if (!musicEnabled) {
            drawScreen(131073);
            drawPanel(screenGraphics, 13, 70, 150, 71, 0, true);
            drawTextLine(">" + getString(15073304), 88, 79, 2, 1, screenGraphics);
            drawTextLine(">" + getString(15138824), 88, 107, 2, 1, screenGraphics);
            drawRosterName(awayFouls, 41, 101, 1);
            drawPlayerLine(awayFouls * 9 + lineupOrder[awayFouls], 41, 112, true, false);
            drawRosterName(homeFouls, 132, 101, 1);
            drawPlayerLine(homeFouls * 9 + lineupOrder[homeFouls], 132, 112, true, false);
            screenGraphics.setClip(0, 151, 176, 40);
        }
        drawOptionMenu(13, 171, 150, 12, false, null);
        moveCursor(262152, 2097664);
        // 0x8000 leaves to state 76 without freeing menu data. 0x410040 acts on the cursor entry.
        if ((cornerCount & 0x8000) != 0) {
            musicEnabled = false;
            inputDelay = 76;
            return;
        }
        if ((cornerCount & 0x410040) != 0) {
            switch (teamScores[0]) {
                case 0:
                    freeMenuData();
                    ballX = 0;
                    inputDelay = 13;
                    return;
                case 1:
                    setScreenType(inputMode, 67);
                    break;
                case 2:
                    clearNodes();
                    saveTitle = getString(15138818);
                    // craftItems must be non-null here because its row 0 length is read.
                    penaltyPowers[1] = (byte) teamLineups[0].length;
                    setScreenType(inputMode, 74);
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
        ini = awayScore * 20;
        base = homeScore * 9;
        i = base + lineupOrder[homeScore];
        if (tableGoals[homeScore] == 0) {
            tableGoals[homeScore] = textLengths[i][4];
        }
        startRuns = textLengths[i][21];

        slot = histogramSlot();
        // Holds the score before this pass. After the loop it is overwritten with the points
        // gained, truncated to a byte.
        eventTypes[slot] = (byte) eventTimes[awayScore];

        // The loop ends only when armor reaches 3, and only the miss branch increments it. The
        // exit branch below can also break out early. armor is reset to 0 after the loop.
        while (pageIndex != 3) {
            int bonus = computeBonus(homeScore);
            slot1 = ini + teamStats[awayScore][pathFlags[awayScore]];
            int atkBonus = textIds[slot1] + bonus * textIds[slot1] / 100;

            // Each probability is scaled to 1024 to match the 0..1023 rolls. For example, stats
            // [2]=300 and [4]=100 give 102400/400 = 256, about one roll in four. Stats [2] and [6]
            // of the row must be nonzero, or the integer division throws.
            probAtack = ((textOffsets[slot1][4]) << 10) / (textOffsets[slot1][2] + textOffsets[slot1][4]);
            probDamage = ((textOffsets[slot1][3]) << 10) / (textOffsets[slot1][2]);
            probDef = ((textOffsets[slot1][8]) << 10) / (textOffsets[slot1][6]);
            probDam = ((textOffsets[slot1][9]) << 10) / (textOffsets[slot1][6]);
            probHp = ((textOffsets[slot1][0]) << 10) / (textOffsets[slot1][6]);
            roll = Math.abs(effectRandom.nextInt() & 1023);
            // With only targets[0] set, a roll below stat13 squared, shifted right by 3, moves it
            // to targets[1]. For example, stat13=20 gives 400>>3 = 50, so about 5% of rolls.
            if ((tablePoints[0] != -1) && (tablePoints[1] == -1) && (roll < textOffsets[tablePoints[0]][13] * textOffsets[tablePoints[0]][13] >> 3)) {
                textOffsets[tablePoints[0]][28]++;
                tablePoints[1] = tablePoints[0];
                tablePoints[0] = -1;
            }

            if (roll < probAtack) {
                textLengths[i][22]++;
                textOffsets[slot1][26]++;

                if ((tablePoints[0] != -1) && (tablePoints[1] != -1) && (tablePoints[2] != -1)) {
                    moveUnit(2, slot1, i, awayScore);
                }
                if (tablePoints[0] != -1) {
                    if (tablePoints[1] != -1) {
                        tablePoints[2] = tablePoints[1];
                    }
                    tablePoints[1] = tablePoints[0];
                }
                tablePoints[0] = slot1;
            } else {
                textOffsets[slot1][19]++;
                roll = Math.abs(effectRandom.nextInt() & 1023);
                // Rolls at or above atkBonus take the miss branch. atkBonus grows with
                // computeBonus, so a higher effective value makes misses rarer.
                if (roll >= atkBonus) {
                    // missed: a runner may still advance
                    if ((pageIndex < 2) && (tablePoints[2] != -1) && (Math.abs(effectRandom.nextInt() & 127) < 25)) {
                        moveUnit(2, slot1, i, awayScore);
                    } else if (Math.abs(effectRandom.nextInt() & 1023) < probDamage) {
                        textLengths[i][23]++;
                        textOffsets[slot1][27]++;
                    }
                    pageIndex++;
                } else {
                    roll = Math.abs(effectRandom.nextInt() & 1023);
                    if (roll < probDef) {
                        textOffsets[slot1][22]++;
                        if (tablePoints[2] != -1) {
                            moveUnit(2, slot1, i, awayScore);
                        }
                        if (tablePoints[1] != -1) {
                            moveUnit(1, slot1, i, awayScore);
                        }
                        if (tablePoints[0] != -1) {
                            if (textOffsets[tablePoints[0]][13] >= 17) {
                                moveUnit(0, slot1, i, awayScore);
                            } else {
                                tablePoints[2] = tablePoints[0];
                                tablePoints[0] = -1;
                            }
                        }
                        tablePoints[1] = slot1;
                    } else if (roll < (probDef + probHp)) {
                        textOffsets[slot1][24]++;
                        textOffsets[slot1][25]++;
                        textOffsets[slot1][20]++;
                        // Scores cap at 99. penalize runs only when the scoring side was not
                        // already ahead of cursorX.
                        if (eventTimes[awayScore] < 99) {
                            boolean leading = eventTimes[awayScore] > eventTimes[homeScore];
                            eventTimes[awayScore]++;
                            if (!leading) {
                                resolvePair(homeScore, awayScore);
                            }
                        }
                        textLengths[i][21]++;
                        releaseAll(slot1, i, awayScore);
                    } else if (roll < (probDef + probHp + probDam)) {
                        textOffsets[slot1][23]++;
                        releaseAll(slot1, i, awayScore);
                        tablePoints[2] = slot1;
                    } else {
                        textOffsets[slot1][21]++;
                        if (tablePoints[2] != -1) {
                            moveUnit(2, slot1, i, awayScore);
                        }
                        if (tablePoints[1] != -1) {
                            if (textOffsets[tablePoints[1]][13] >= 15) {
                                moveUnit(1, slot1, i, awayScore);
                            } else {
                                tablePoints[2] = tablePoints[1];
                                tablePoints[1] = -1;
                            }
                        }
                        if (tablePoints[0] != -1) {
                            if (textOffsets[tablePoints[0]][13] >= 15) {
                                tablePoints[2] = tablePoints[0];
                            } else {
                                tablePoints[1] = tablePoints[0];
                            }
                        }
                        tablePoints[0] = slot1;
                    }
                }
            }

            // Wraps through the nine lineup positions, 0..8.
            if (++pathFlags[awayScore] > 8) {
                pathFlags[awayScore] = 0;
            }
            runsGiven = textLengths[i][21] - startRuns;
            // The drain is 1..6 per pass, because abs(nextInt() % 6) is 0..5. The value is then
            // floored at 0.
            textLengths[i][25] -= 1 + Math.abs(effectRandom.nextInt() % 6);
            if (textLengths[i][25] < 0) {
                textLengths[i][25] = 0;
            }
            // For example, [6]=40 gives a limit of 100. A later check uses limit/5 (20) and
            // limit*3/5 (60) as thresholds.
            limit = textLengths[i][6] * 5 >> 1;

            if (textLengths[i][25] < limit) {
                if ((textLengths[i][25]) < 0) {
                    tableGoals[homeScore] = (textLengths[i][4] << 1);
                } else {
                    // Interpolates effective from the base value [4] at the limit up to twice [4]
                    // at 0. For example, base 45, limit 100 and [25]=50 give (5760/100)*50>>7 =
                    // 57*50>>7 = 22, so effective is 67.
                    tableGoals[homeScore] = textLengths[i][4] + (((textLengths[i][4]) << 7) / limit * (limit - (textLengths[i][25])) >> 7);
                }
            }
            // Swaps when [25] falls to a fifth of the limit, or when runsGiven passes a random
            // 2..4 once [25] is at or below three fifths, or when runsGiven exceeds 4 at any
            // point.
            if (((textLengths[i][25]) <= (limit / 5)) || (runsGiven > (1 + Math.abs(effectRandom.nextInt() % 3)) && (textLengths[i][25]) <= ((limit * 3) / 5)) || runsGiven > 4) {
                // swap in the strongest remaining item
                if (teamLineups != null && teamLineups[homeScore] != null) {
                    resolvePair(homeScore, awayScore);
                    int best = -1;
                    byte bestItem = -1;
                    for (int n = 0; n < teamLineups[homeScore].length; n++) {
                        if (teamLineups[homeScore][n] > bestItem) {
                            best = n;
                            bestItem = teamLineups[homeScore][n];
                        }
                    }
                    // Picks the largest byte in the row. The minus 11 undoes the 11 offset that
                    // resetBattle writes into boardLayout. The stats row is indexed by the raw
                    // item value within that side's block of 20.
                    lineupOrder[homeScore] = (byte) (bestItem - 11);
                    textOffsets[(homeScore * 20) + bestItem][18]++;
                    teamLineups[homeScore] = removeEntry(teamLineups, homeScore, best);
                    i = base + lineupOrder[homeScore];
                    tableGoals[homeScore] = textLengths[i][4];
                }
                startRuns = 0;
            }
            // Once bannerTimer reaches exp*2 on an even count, the pass stops as soon as the
            // cursorY side leads.
            if (pageCount >= (lineHeight << 1) && (pageCount & 1) == 0 && eventTimes[awayScore] > eventTimes[homeScore]) {
                exit = true;
                break;
            }
        }

        pageIndex = 0;
        clearTargets();
        eventTypes[slot] = (byte) (eventTimes[awayScore] - eventTypes[slot]);
        textLengths[i][20]++;

        pageCount++;
        if (exit == true) {
            recordBonusStats(awayScore, homeScore);
            return true;
        }

        if (awayScore == 0) {
            awayScore = 1;
            homeScore = 0;
        } else {
            awayScore = 0;
            homeScore = 1;
        }

        // After the swap, an odd bannerTimer ends on any score difference and an even one ends
        // only if the new cursorY side leads. Otherwise play continues, which also covers ties.
        if (pageCount >= (lineHeight << 1)) {
            if ((pageCount & 1) != 0) {
                if (eventTimes[awayScore] != eventTimes[homeScore]) {
                    recordBonusStats(eventTimes[awayScore] > eventTimes[homeScore] ? awayScore : homeScore, eventTimes[awayScore] > eventTimes[homeScore] ? homeScore : awayScore);
                    return true;
                }
            } else if (eventTimes[awayScore] > eventTimes[homeScore]) {
                recordBonusStats(awayScore, homeScore);
                return true;
            }
        }
        return false;
    }

    private static int computeBonus(int side) {
        // Maps 45 to 0 and 90 to +100, then floors the result at -40. For example, 20 gives 44-100
        // = -56, which becomes -40.
        int x = tableGoals[side] * 100 / 45 - 100;
        return x < -40 ? -40 : x;
    }

    private static void computeScores() {
        int i1;

        i1 = 9 + lineupOrder[1];
        // The division happens before the multiply, so the remainder is lost. For example, exp=3,
        // [20]=6 and [21]=4 give 300/6*4 = 200. Column [20] must be nonzero. The result is cast to
        // short.
        textLengths[i1][19] = (short) (((lineHeight * 100) / textLengths[i1][20]) * textLengths[i1][21]);
        i1 = 0 + lineupOrder[0];
        textLengths[i1][19] = (short) (((lineHeight * 100) / textLengths[i1][20]) * textLengths[i1][21]);
        rechargeBonus();
        cycleFlags();
        saveOptions();
        // gameMode 3 and above takes the saveProgress/loadLevels path. Lower modes save maps,
        // levels and ranking.
        if (dialogX >= 3) {
            saveProgress();
            loadLevels();
        } else {
            saveMaps();
            saveLevels();
            saveRanking();
        }

        tablePoints = null;
        tableGoals = null;
    }

    /**
     * Empties targets[num] to -1 after crediting that row's stat [20] and the scorer's stat [25].
     */
    private static void moveUnit(int num, int slot1, int slot2, int side) {
        byte earnedMoney;
        textOffsets[slot1][25]++;

        textOffsets[tablePoints[num]][20]++;
        tablePoints[num] = -1;

        // Follows the same cap and penalize rule as the scoring branch in simulateTurn. The lead
        // is compared against scores[cursorX].
        if (eventTimes[side] < 99) {
            earnedMoney = (byte) (eventTimes[side] > eventTimes[homeScore] ? 1 : 0);
            eventTimes[side]++;
            if (earnedMoney == 0) {
                resolvePair(homeScore, side);
            }
        }
        textLengths[slot2][21]++;
    }

    private static void releaseAll(int slot, int slot2, int side) {
        if (tablePoints[0] != -1) {
            moveUnit(0, slot, slot2, side);
        }

        if (tablePoints[1] != -1) {
            moveUnit(1, slot, slot2, side);
        }
        if (tablePoints[2] != -1) {
            moveUnit(2, slot, slot2, side);
        }
    }

    private static void resetBattle() {
        int j;

        System.gc();
        tablePoints = new int[3];
        tableGoals = new int[2];

        loadSprites(true);
        resetState2();
        j = 0;
        while (j < 2) {
            if (fontHeights[j] != tableSize) {
                // Slot 8 holds 11 plus the flagTable entry, which simulateTurn later decodes by
                // subtracting 11. It is skipped when the choice equals bestRank.
                teamStats[j][8] = (byte) (11 + penaltyResults[fontHeights[j]]);
            }

            // There is a 5% chance per side to overwrite one of slots 0..7 with a value from
            // 8..10.
            if (Math.abs(effectRandom.nextInt() % 100) < 5) {
                teamStats[j][Math.abs(effectRandom.nextInt() & 7)] = (byte) (8 + Math.abs(effectRandom.nextInt() % 3));
            }
            j++;
        }
        countSlotUses();
    }

    private static void resetState2() {
        clearTargets();
        clearStats();
        resetTurnState();

        awayScore = awayFouls = 0;
        homeScore = homeFouls = 1;
        ballX = 0;
    }

    private static void clearStats() {
        int i, j;

        for (i = textOffsets.length - 1; i >= 0; i--) {
            // Only columns 18..28 are cleared, which are the per-match counters. Earlier columns
            // keep their values.
            for (j = 18; j < 29; j++) {
                textOffsets[i][j] = 0;
            }
        }
        for (i = textLengths.length - 1; i >= 0; i--) {
            for (j = 17; j < 27; j++) {
                // Column 25 is seeded from buildingStats[i][8] as the pool that simulateTurn
                // drains. buildingStats needs at least as many rows as unitData.
                textLengths[i][j] = (short) ((j != 25) ? 0 : glyphWidths[i][8]);
            }
        }
    }

    private static void clearTargets() {
        int i = 0;
        do {
            if (!(i < tablePoints.length)) {
                break;
            }

            // -1 marks an empty target slot throughout the match code.
            tablePoints[i] = -1;
            i++;
        } while (true);
    }

    private static boolean hasRecord(int id) {
        if (interrupted) {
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
        if (interrupted) {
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
