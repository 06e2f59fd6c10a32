import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] sizeTable = {
        6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12
    };

    private static int[] cacheBuffer;

    public static int swipeHeight;

    public static int currentPhase;

    public static int bufferWidth = -1;

    public static int cameraX3;

    public static byte[] dataBlob = new byte[2491];

    public static int scrollOffset;

    public static int phase;

    public static int tickCount;

    public static int frameCounter;

    public static int[] cursorPos = new int[2];

    public static Sprite[] layers = new Sprite[38];

    public static int gameMode;

    public static boolean needsRedraw;

    public static int screenMode;

    public static short[][] unitStats;

    public static short[][] unitData;

    public static short[] indexTable;

    public static byte[][] boardLayout;

    public static int heightK;

    public static int firstSide;

    public static int[] accuracyMeter;

    public static int[] enemyStats;

    public static int[] playerStats;

    public static int difficulty2;

    public static int secondOption = 1;

    public static short[] order;

    public static short[][] animTableAlt;

    public static short[][] buildingStats;

    public static short[][] pairStats;

    public static short[] rankValues;

    public static int exp;

    public static short[] scores;

    public static byte[] histogram;

    public static int keyMask;

    public static String[] menuItems;

    public static String[][] labelTable;

    public static String menuTitle;

    public static byte[] optionIndex;

    public static int bestRank;

    public static int currentLevel;

    public static int sceneId;

    public static byte[] levelDeltas;

    public static byte[] hitPoints;

    public static byte[] minHp;

    public static int menuHeight;

    public static byte flagByte;

    public static byte[] loadOrder;

    public static int bitmapCount;

    /**
     * Round-robin schedule as [round][pairing slot][5]: slots 0 and 1 hold the two entries, 2 is
     * set to 1 once played, 3 and 4 hold their scores.
     */
    public static byte[][][] frameTable;

    /**
     * Bracket as [round][pairing][game][5], with the same five-byte layout as frameTable;
     * allocateAnimTable sizes it as 4 pairings of 5 games, then 2 of 7, then 1 of 7.
     */
    public static byte[][][][] animTable;

    public static int bgWidth;

    public static int bgHeight;

    public static int drawCount;

    private static final byte[] sideTable;

    public static boolean inSelectMenu;

    public static byte[] byteTable;

    public static byte[] flagTable;

    public static int activeCount;

    public static int bonusTime;

    public static byte[] comboCount;

    public static short[] cursorLimit;

    public static Graphics graphics;

    public static Random random2;

    public static byte nextState;

    /**
     * Ten rows of the ranking starting at cursorLimit[0], so order needs at least cursorLimit[0] +
     * 10 entries.
     */
    private static void drawRankTable(boolean inList) {
        drawFrameBox(2, 90 - 10, 143 + 29, 11, 10);
        drawTableBackground(88, 52 + 11, 0xC8, 0, 0, false, false);
        for (int i = 0; i <= 3;) {
            graphics.drawLine(66 + 24 * i + 12, 69 + 11, 66 + 24 * i + 12, 69 + 121);
            i += 1;
        }
        // The layers[7] markers depend on comboCount[0] and on whether hitPoints[0] differs from
        // minHp[0].
        if (comboCount[0] != 2) {
            layers[7].draw(graphics, 10, 168, 60, 0);
        }
        if (hitPoints[0] != minHp[0]) {
            layers[7].draw(graphics, 10, 106, 60, 1);
        }
        String s = new StringBuffer().append("\\").append(getText(15728658)).toString();
        drawText(s, 39, 62 + 9, 2, 1, graphics);
        s = new StringBuffer().append("\\").append(getText(15728659)).toString();
        drawText(s, 90, 62 + 9, 2, 1, graphics);
        s = new StringBuffer().append("\\").append(getText(15663166)).toString();
        drawText(s, 141, 51 + 9, 2, 1, graphics);
        String string = "";
        String string2 = "";
        String string3 = "";
        // Entries in order pack a group and an index as group * n + index; n is 9 in the select
        // menu and 20 otherwise.
        int n = 20;
        int n2 = 0;
        if (inSelectMenu) {
            n = 9;
            n2 = 11;
        }
        int n3 = 0;
        while (n3 < 10) {
            string2 = new StringBuffer().append(string2).append((n3 + cursorLimit[0]) + 1).append(".|").toString();
            int n4 = 8716318 + (inList ? loadOrder[order[(n3 + cursorLimit[0])] / n] : order[(n3 + cursorLimit[0])] / n);
            // Text id is (group + 103) << 16 plus n2 + index; with n = 20, entry 45 gives group 2
            // and id (105 << 16) + 5.
            string = new StringBuffer().append(string).append(getText((((inList ? loadOrder[order[(n3 + cursorLimit[0])] / n] : order[(n3 + cursorLimit[0])] / n) + 103) << 16) + (n2 + order[(n3 + cursorLimit[0])] % n % 20))).append("|").toString();
            string3 = new StringBuffer().append(string3).append(getText(n4)).append("|").toString();
            n3 += 1;
        }
        drawText(string2, 3, 72 + 10, 2, 0, graphics);
        drawText(string, 22, 72 + 10, 2, 0, graphics);
        drawText(string3, 81, 72 + 10, 2, 0, graphics);
        drawPlayerRows(105, 71);
    }

    /**
     * Draws three stat columns starting at hitPoints[0]; the header of the column at hitPoints[0]
     * + comboCount[0] gets ">" in place of "\\".
     */
    private static void drawPlayerRows(int x, int y) {
        int column = hitPoints[0];
        for (int i4 = 0; i4 < 3; i4++) {
            int n = menuHeight + column;
            String s2 = column == hitPoints[0] + comboCount[0] ? ">" : "\\";
            int textId;
            if (inSelectMenu) {
                switch (n) {
                    case 17:
                        textId = 15728640;
                        break;
                    case 18:
                        textId = 15728641;
                        break;
                    case 19:
                        textId = 15728642;
                        break;
                    case 20:
                        textId = 15728643;
                        break;
                    case 21:
                        textId = 15728644;
                        break;
                    case 22:
                        textId = 15728645;
                        break;
                    case 23:
                        textId = 15728646;
                        break;
                    case 24:
                        textId = 15728656;
                        break;
                    case 25:
                        textId = 15728657;
                        break;
                    default:
                        textId = 15728647;
                        break;
                }
            } else {
                switch (n) {
                    case 18:
                        textId = 15728647;
                        break;
                    case 19:
                        textId = 15728648;
                        break;
                    case 20:
                        textId = 15728644;
                        break;
                    case 21:
                        textId = 15728649;
                        break;
                    case 22:
                        textId = 15728650;
                        break;
                    case 23:
                        textId = 15728651;
                        break;
                    case 24:
                        textId = 15728652;
                        break;
                    case 25:
                        textId = 15728653;
                        break;
                    case 26:
                        textId = 15728645;
                        break;
                    case 27:
                        textId = 15728646;
                        break;
                    case 28:
                        textId = 15728654;
                        break;
                    default:
                        textId = 15728655;
                        break;
                }
            }
            String label = new StringBuffer().append(s2).append(getText(textId)).toString();
            drawText(label, x + i4 * 24 + 12 - 2, y, 2, 1, graphics);
            String string = "";
            for (int row = 0; row < 10; row++) {
                int entry = order[row + cursorLimit[0]];
                StringBuffer buffer = new StringBuffer().append(string);
                // Column -1 shows the entry itself rather than a stat.
                if (column == -1) {
                    if (!inSelectMenu) {
                        buffer.append(formatEntry(entry));
                    } else {
                        // Nine entries per group map to rows 11..19 of each 20-row block; entry 12
                        // reads row 20 + 14 = 34.
                        int base = 20 * (entry / 9);
                        int offset = 11 + entry % 9;
                        buffer.append(animTableAlt[base + offset][0]);
                    }
                } else if (inSelectMenu) {
                    if (n == 19) {
                        buffer.append(formatStat(buildingStats[entry][column], true));
                    } else {
                        buffer.append(buildingStats[entry][column]);
                    }
                } else {
                    buffer.append(animTableAlt[entry][column]);
                }
                string = buffer.append("|").toString();
            }
            drawText(string, x + i4 * 24, y + 11, 2, 0, graphics);
            column++;
        }
    }

    /**
     * A round-robin round is finished only when all 15 of its pairings carry the played flag; only
     * then does currentLevel move on.
     */
    private static boolean checkFrameRowDone() {
        int i = 0;
        while (i < 15) {
            if (frameTable[currentLevel][i][2] != 1) {
                return false;
            }
            i++;
        }
        currentLevel++;
        return true;
    }

    /**
     * Returns false until every pairing of the current bracket round has played game drawCount.
     * When the whole round is decided, the winners are copied into the next round.
     */
    private static boolean advanceAnimTable() {
        int i = 0;
        while (i < animTable[bgWidth].length) {
            if (animTable[bgWidth][i][drawCount][2] != 1) {
                return false;
            }
            i++;
        }
        currentLevel++;
        drawCount++;
        if (allRowsSettled()) {
            drawCount = 0;
            // Series to 3 wins in the first round (best of 5) and to 4 later (best of 7).
            int n = 3;
            if (bgWidth > 0) {
                n = 4;
            }
            byte[] array = new byte[2];
            int n2 = 0;
            while (n2 < animTable[bgWidth].length) {
                // pick the winner of each pairing for the next round
                for (int side = 0; side < 2; side++) {
                    if (sideScore(animTable[bgWidth][n2 + side], 0) >= n) {
                        array[side] = animTable[bgWidth][n2 + side][0][0];
                    } else {
                        array[side] = animTable[bgWidth][n2 + side][0][1];
                    }
                }
                // Pairings n2 and n2 + 1 feed pairing n2 / 2 of the next round, so each round must
                // hold an even number of pairings.
                int n4 = n2 >> 1;
                int n5 = 0;
                while (n5 < animTable[bgWidth + 1][n4].length) {
                    // Seven-game order: games 0, 1, 5 and 6 keep one orientation, games 2 to 4
                    // swap it.
                    if (n5 < 2 || n5 > 4) {
                        animTable[bgWidth + 1][n4][n5][0] = array[0];
                        animTable[bgWidth + 1][n4][n5][1] = array[1];
                    } else {
                        animTable[bgWidth + 1][n4][n5][0] = array[1];
                        animTable[bgWidth + 1][n4][n5][1] = array[0];
                    }
                    n5++;
                }
                n2 += 2;
            }
            bgWidth++;
            saveProgress();
        }
        return true;
    }

    /**
     * A series is over once either side reaches exactly the winning count.
     */
    private static boolean isRowSettled(byte[][] array) {
        int n = 3;
        if (bgWidth > 0) {
            n = 4;
        }
        if (sideScore(array, 0) == n || sideScore(array, 1) == n) {
            return true;
        }
        return false;
    }

    private static boolean allRowsSettled() {
        int i = 0;
        while (i < animTable[bgWidth].length) {
            if (!isRowSettled(animTable[bgWidth][i])) {
                return false;
            }
            i++;
        }
        // There are only three bracket rounds; after the last one bgWidth is bumped to 3 and false
        // is returned, so advanceAnimTable never writes to a fourth round.
        if (bgWidth == 2) {
            bgWidth++;
            return false;
        }
        return true;
    }

    private static void recordFrameEntry() {
        // Modes 3 and up record into the bracket, lower modes into the round-robin schedule; each
        // table is loaded first if it was released.
        if (gameMode >= 3) {
            if (animTable == null) {
                loadLevelData();
            }
            // Scores are narrowed to byte when stored.
            animTable[bgWidth][bgHeight][drawCount][3] = (byte) scores[firstSide];
            animTable[bgWidth][bgHeight][drawCount][4] = (byte) scores[heightK];
            animTable[bgWidth][bgHeight][drawCount][2] = 1;
        } else {
            if (frameTable == null) {
                loadRoundData();
            }
            frameTable[currentLevel][sceneId][3] = (byte) scores[firstSide];
            frameTable[currentLevel][sceneId][4] = (byte) scores[heightK];
            frameTable[currentLevel][sceneId][2] = 1;
        }
    }

    private static void initMenuData() {
        loadUnit(230);
        loadUnit(239);
        finishLoad();
        int n = 4;
        int n2 = 15663105;
        // Mode 4 has only three options, so labelTable[3] and optionIndex[3] exist only in other
        // modes.
        if (gameMode == 4) {
            n = 3;
            n2 = 15663161;
        }
        menuTitle = getText(n2);
        menuItems = new String[n];
        labelTable = new String[n][];
        optionIndex = new byte[n];
        setupMenuItem(0, 15401006, 15401007, 15401010);
        optionIndex[0] = (byte) difficulty2;
        setupMenuItem(1, 15401003, 15401004, 15401005);
        optionIndex[1] = (byte) secondOption;
        setupMenuItem(2, 15073288, 15073289, 15073292);
        syncOptionIndex(2);
        if (gameMode != 4) {
            setupMenuItem(3, 15663109, 15663110, 15663111);
            if (bitmapCount == 58) {
                optionIndex[3] = 1;
            }
        }
        cursorPos[0] = 0;
        phase = 0;
        needsRedraw = false;
        nextState = 19;
    }

    private static void handleMenuInput() {
        drawScreen(65537);
        playTrackMenu(15, 122 - 12, 145, 12, true, null);
        updateMenuKeys();
        if ((keyMask & 0x410040) != 0) {
            playSound(14, false);
            if (gameMode != 4) {
                // The chosen label must be a plain integer, or parseInt throws.
                bitmapCount = Integer.parseInt(labelTable[3][optionIndex[3]]);
            }
            difficulty2 = optionIndex[0];
            secondOption = optionIndex[1];
            // Only the first character of the label is parsed, so it must be a digit.
            exp = Integer.parseInt(labelTable[2][optionIndex[2]].substring(0, 1));
            needsRedraw = false;
            nextState = 20;
        } else if ((keyMask & 32768) != 0) {
            playSound(15, false);
            resetScreen(true);
            changeState(2, 1);
        }
    }

    private static void enterNextState() {
        startTransition();
        nextState = 21;
    }

    private static void leaveState() {
        updateTransition();
    }

    private static void requestExit() {
        phase = -2;
        nextState = 23;
    }

    /**
     * In-place shuffle: element i swaps with a position in 0..i. The remainder is below i + 1 in
     * magnitude, so Math.abs keeps it in that range. A length of 0 leaves the array unchanged.
     */
    private static void shuffleBytes(byte[] array, int length) {
        int i = 0;
        while (i < length) {
            int i2 = Math.abs(random2.nextInt() % (i + 1));
            byte value = array[i];
            array[i] = array[i2];
            array[i2] = value;
            i++;
        }
    }

    private static void shuffleShorts(short[] array, int n) {
        int i = 0;
        while (i < n) {
            int i2 = Math.abs(random2.nextInt() % (i + 1));
            short tmp = array[i];
            array[i] = array[i2];
            array[i2] = tmp;
            i++;
        }
    }

    /**
     * Does one setup step per call and advances phase, so phases 0 to 29 each fill one histogram
     * record and phase 35 hands over to state 24.
     */
    private static void runPhaseStep() {
        graphics.setClip(0, 0, 176, 220);
        drawScreen(0);
        needsRedraw = true;
        drawMeter(110, 24 + 11, 15073307, false, 0);
        System.gc();
        if (phase == -1) {
            levelDeltas = new byte[]{0, 1, 2, 3, 4};
            flagTable = new byte[30];
            // 30 records of 620 bytes, one per entry.
            histogram = new byte[620 * 30];
            int i = 0;
            while (i < 30) {
                loadUnit(134 + i);
                i++;
            }
            finishLoad();
        } else if (phase >= 0) {
            if (phase < 30) {
                fillPhaseRows(histogram, phase, phase);
            } else if (phase == 30) {
                saveRecord(9, histogram, histogram.length);
            } else if (phase == 31) {
                int i2 = 0;
                while (i2 < 30) {
                    loadHint(134 + i2);
                    i2++;
                }
                finishLoad();
            } else if (phase == 32) {
                saveStats();
            } else if (phase == 33) {
                // With 58 rows two full 29-round cycles fit; otherwise one cycle needs at least 29
                // rows.
                frameTable = new byte[bitmapCount][15][5];
                byte[] array = new byte[30];
                byte[] array2 = new byte[15];
                int i3 = 0;
                while (i3 < 30) {
                    array[i3] = (byte) i3;
                    i3++;
                }
                int i4 = 0;
                while (i4 < 15) {
                    array2[i4] = (byte) i4;
                    i4++;
                }
                int i5 = 1;
                if (bitmapCount == 58) {
                    i5 = 2;
                }
                int i6 = 0;
                while (i6 < i5) {
                    shuffleBytes(array, 30);
                    shuffleBytes(array2, 15);
                    // round-robin pairing: first entry fixed, the others rotate
                    int i7 = 0;
                    while (i7 < 29) {
                        int i8 = 0;
                        while (i8 < 15) {
                            frameTable[(i6 * 29) + i7][array2[i8]][0] = array[i8 == 0 ? 0 : (1 + (((i8 - 1) + i7) % 29))];
                            frameTable[(i6 * 29) + i7][array2[i8]][1] = array[1 + (((28 - i8) + i7) % 29)];
                            i8++;
                        }
                        i7++;
                    }
                    i6++;
                }
            } else if (phase == 34) {
                resetPlayers();
                flagByte = 0;
                activeCount = -1;
                bonusTime = -1;
                resetSchedule();
            } else if (phase == 35) {
                finishSetup();
                histogram = null;
                System.gc();
                nextState = 24;
            }
        }
        phase++;
    }

    /**
     * Each record starts at index * 620; nine values are written at a stride of 42 starting at
     * offset 280, the last at offset 616.
     */
    private static void fillPhaseRows(byte[] array, int index, int n) {
        loadUnitData(false, n, 0, false);
        index = index * 620 + 242;
        int i2 = 0;
        while (i2 < 9) {
            index += 38;
            writeValue(array, index, unitData[i2][6] * 5);
            index += 4;
            i2++;
        }
    }

    private static void initByteTable() {
        byteTable = new byte[18];
        int i = 0;
        while (i < 9) {
            byteTable[i] = (byte) i;
            byteTable[i + 9] = (byte) unitStats[i][10];
            i++;
        }
        // Slot 8 gets a fixed base of 11; in mode 2 and up it is raised by levelDeltas, giving
        // 11..15 when flagTable holds 0..4.
        byteTable[8] = 11;
        byteTable[17] = 1;
        if (gameMode >= 2) {
            byteTable[8] = (byte) (byteTable[8] + levelDeltas[flagTable[bestRank]]);
        }
    }

    private static void setupBoard() {
        saveHighScores();
        if (gameMode == 4) {
            order = identityShorts(30);
            shuffleShorts(order, 30);
        } else {
            initOrder(2);
        }
        // Two sides of four slots, filled from order; sideTable groups 0..2 go to side 0 and 3..5
        // to side 1.
        byte[][] array = {new byte[]{-1, -1, -1, -1}, new byte[]{-1, -1, -1, -1}};
        byte[] array2 = new byte[]{-1, -1, -1, -1, -1, -1};
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        while (i3 < 30) {
            // The first entry met from each group takes the next of slots 0..2 on its side. The
            // counter is clamped to 2 so slot 3 is never taken this way.
            if (array2[sideTable[order[i3]]] == -1) {
                array2[sideTable[order[i3]]] = (byte) order[i3];
                if (sideTable[order[i3]] < 3) {
                    if (array[0][i] == -1) {
                        array[0][i] = (byte) order[i3];
                        i++;
                        if (i > 2) {
                            i = 2;
                        }
                    }
                } else if (array[1][i2] == -1) {
                    array[1][i2] = (byte) order[i3];
                    i2++;
                    if (i2 > 2) {
                        i2 = 2;
                    }
                }
            } else if (sideTable[order[i3]] < 3) {
                if (array[0][3] == -1) {
                    array[0][3] = (byte) order[i3];
                }
            } else if (array[1][3] == -1) {
                array[1][3] = (byte) order[i3];
            }
            i3++;
        }
        if (gameMode == 4) {
            byte[] array3;
            if (sideTable[bestRank] < 3) {
                array3 = array[0];
            } else {
                array3 = array[1];
            }
            // Mode 4 forces bestRank into its side, overwriting a random slot 0..3 if absent.
            ensureBestRankPresent(array3);
        }
        allocateAnimTable();
        int i4 = 0;
        while (i4 < animTable[0].length) {
            // Pairings 0 and 1 are slot 0 against 3 and slot 1 against 2 of side 0; pairings 2 and
            // 3 do the same on side 1.
            byte b = array[i4 >> 1][i4 & 1];
            byte b2 = array[i4 >> 1][3 - (i4 & 1)];
            if (b == bestRank || b2 == bestRank) {
                flagByte = 1;
            }
            int i5 = 0;
            while (i5 < animTable[0][i4].length) {
                // Five-game order: games 0, 1 and 4 use one orientation, games 2 and 3 the other.
                if (i5 < 2 || i5 == 4) {
                    animTable[0][i4][i5][0] = b2;
                    animTable[0][i4][i5][1] = b;
                } else {
                    animTable[0][i4][i5][0] = b;
                    animTable[0][i4][i5][1] = b2;
                }
                i5++;
            }
            i4++;
        }
        saveProgress();
        loadLevelData();
        // The bracket stays in memory only when the next state is 75; otherwise recordFrameEntry
        // reloads it.
        if (nextState != 75) {
            animTable = null;
        }
        pairStats = null;
        order = null;
        rankValues = null;
        System.gc();
    }

    private static void ensureBestRankPresent(byte[] array) {
        boolean flag = false;
        int i = 0;
        while (i < array.length) {
            if (array[i] == bestRank) {
                flag = true;
                break;
            }
            i++;
        }
        if (!flag) {
            array[Math.abs(random2.nextInt() & 3)] = (byte) bestRank;
        }
    }

    private static void allocateAnimTable() {
        animTable = new byte[3][][][];
        animTable[0] = new byte[4][5][5];
        animTable[1] = new byte[2][7][5];
        animTable[2] = new byte[1][7][5];
    }

}
