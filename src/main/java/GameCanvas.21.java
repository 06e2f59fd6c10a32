import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] sizeTable = {
        6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12
    };

    private static int[] cacheBuffer;

    public static int cursorX;

    public static int cursorY;

    public static int pressedKey = -1;

    public static int viewX;

    public static byte[] levelBytes = new byte[2491];

    public static int playerX;

    public static int ballX;

    public static int ballSpeedX;

    public static int ballSpeedY;

    public static int[] teamScores = new int[2];

    public static Sprite[] animations = new Sprite[38];

    public static int dialogX;

    public static boolean musicEnabled;

    public static int aimY;

    public static short[][] textOffsets;

    public static short[][] textLengths;

    public static short[] textIds;

    public static byte[][] teamStats;

    public static int homeFouls;

    public static int awayFouls;

    public static int[] pathY;

    public static int[] pathZ;

    public static int[] pathTime;

    public static int pathStep;

    public static int pathDirection = 1;

    public static short[] fontWidths;

    public static short[][] glyphOffsets;

    public static short[][] glyphWidths;

    public static short[][] glyphHeights;

    public static short[] glyphMap;

    public static int lineHeight;

    public static short[] eventTimes;

    public static byte[] eventTypes;

    public static int cornerCount;

    public static String[] saveNames;

    public static String[][] saveInfo;

    public static String saveTitle;

    public static byte[] saveData;

    public static int tableSize;

    public static int tableRow;

    public static int tableScroll;

    public static byte[] tableOrder;

    public static byte[] halfGoals;

    public static byte[] halfShots;

    public static int possessionAway;

    public static byte possessionTeam;

    public static byte[] squadOrder;

    public static int squadSize;

    /**
     * Round-robin schedule as [round][pairing slot][5]: slots 0 and 1 hold the two entries, 2 is
     * set to 1 once played, 3 and 4 hold their scores.
     */
    public static byte[][][] squadStats;

    /**
     * Bracket as [round][pairing][game][5], with the same five-byte layout as frameTable;
     * allocateAnimTable sizes it as 4 pairings of 5 games, then 2 of 7, then 1 of 7.
     */
    public static byte[][][][] seasonStats;

    public static int seasonIndex;

    public static int leagueIndex;

    public static int cupIndex;

    private static final byte[] fixtureSeeds;

    public static boolean penalties;

    public static byte[] penaltyOrder;

    public static byte[] penaltyResults;

    public static int penaltyRound;

    public static int penaltyShooter;

    public static byte[] penaltyTaken;

    public static short[] penaltyAngles;

    public static Graphics screenGraphics;

    public static Random effectRandom;

    public static byte inputDelay;

    /**
     * Ten rows of the ranking starting at cursorLimit[0], so order needs at least cursorLimit[0] +
     * 10 entries.
     */
    private static void drawRankTable(boolean inList) {
        drawStripedTable(2, 90 - 10, 143 + 29, 11, 10);
        drawScrollArrows(88, 52 + 11, 0xC8, 0, 0, false, false);
        for (int i = 0; i <= 3;) {
            screenGraphics.drawLine(66 + 24 * i + 12, 69 + 11, 66 + 24 * i + 12, 69 + 121);
            i += 1;
        }
        // The layers[7] markers depend on comboCount[0] and on whether hitPoints[0] differs from
        // minHp[0].
        if (penaltyTaken[0] != 2) {
            animations[7].drawModule(screenGraphics, 10, 168, 60, 0);
        }
        if (halfGoals[0] != halfShots[0]) {
            animations[7].drawModule(screenGraphics, 10, 106, 60, 1);
        }
        String s = new StringBuffer().append("\\").append(getString(15728658)).toString();
        drawTextLine(s, 39, 62 + 9, 2, 1, screenGraphics);
        s = new StringBuffer().append("\\").append(getString(15728659)).toString();
        drawTextLine(s, 90, 62 + 9, 2, 1, screenGraphics);
        s = new StringBuffer().append("\\").append(getString(15663166)).toString();
        drawTextLine(s, 141, 51 + 9, 2, 1, screenGraphics);
        String string = "";
        String string2 = "";
        String string3 = "";
        // Entries in order pack a group and an index as group * n + index; n is 9 in the select
        // menu and 20 otherwise.
        int n = 20;
        int n2 = 0;
        if (penalties) {
            n = 9;
            n2 = 11;
        }
        int n3 = 0;
        while (n3 < 10) {
            string2 = new StringBuffer().append(string2).append((n3 + penaltyAngles[0]) + 1).append(".|").toString();
            int n4 = 8716318 + (inList ? squadOrder[fontWidths[(n3 + penaltyAngles[0])] / n] : fontWidths[(n3 + penaltyAngles[0])] / n);
            // Text id is (group + 103) << 16 plus n2 + index; with n = 20, entry 45 gives group 2
            // and id (105 << 16) + 5.
            string = new StringBuffer().append(string).append(getString((((inList ? squadOrder[fontWidths[(n3 + penaltyAngles[0])] / n] : fontWidths[(n3 + penaltyAngles[0])] / n) + 103) << 16) + (n2 + fontWidths[(n3 + penaltyAngles[0])] % n % 20))).append("|").toString();
            string3 = new StringBuffer().append(string3).append(getString(n4)).append("|").toString();
            n3 += 1;
        }
        drawTextLine(string2, 3, 72 + 10, 2, 0, screenGraphics);
        drawTextLine(string, 22, 72 + 10, 2, 0, screenGraphics);
        drawTextLine(string3, 81, 72 + 10, 2, 0, screenGraphics);
        drawPlayerRows(105, 71);
    }

    /**
     * Draws three stat columns starting at hitPoints[0]; the header of the column at hitPoints[0]
     * + comboCount[0] gets ">" in place of "\\".
     */
    private static void drawPlayerRows(int x, int y) {
        int column = halfGoals[0];
        for (int i4 = 0; i4 < 3; i4++) {
            int n = possessionAway + column;
            String s2 = column == halfGoals[0] + penaltyTaken[0] ? ">" : "\\";
            int textId;
            if (penalties) {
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
            String label = new StringBuffer().append(s2).append(getString(textId)).toString();
            drawTextLine(label, x + i4 * 24 + 12 - 2, y, 2, 1, screenGraphics);
            String string = "";
            for (int row = 0; row < 10; row++) {
                int entry = fontWidths[row + penaltyAngles[0]];
                StringBuffer buffer = new StringBuffer().append(string);
                // Column -1 shows the entry itself rather than a stat.
                if (column == -1) {
                    if (!penalties) {
                        buffer.append(formatRatio(entry));
                    } else {
                        // Nine entries per group map to rows 11..19 of each 20-row block; entry 12
                        // reads row 20 + 14 = 34.
                        int base = 20 * (entry / 9);
                        int offset = 11 + entry % 9;
                        buffer.append(glyphOffsets[base + offset][0]);
                    }
                } else if (penalties) {
                    if (n == 19) {
                        buffer.append(formatDecimal(glyphWidths[entry][column], true));
                    } else {
                        buffer.append(glyphWidths[entry][column]);
                    }
                } else {
                    buffer.append(glyphOffsets[entry][column]);
                }
                string = buffer.append("|").toString();
            }
            drawTextLine(string, x + i4 * 24, y + 11, 2, 0, screenGraphics);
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
            if (squadStats[tableRow][i][2] != 1) {
                return false;
            }
            i++;
        }
        tableRow++;
        return true;
    }

    /**
     * Returns false until every pairing of the current bracket round has played game drawCount.
     * When the whole round is decided, the winners are copied into the next round.
     */
    private static boolean advanceAnimTable() {
        int i = 0;
        while (i < seasonStats[seasonIndex].length) {
            if (seasonStats[seasonIndex][i][cupIndex][2] != 1) {
                return false;
            }
            i++;
        }
        tableRow++;
        cupIndex++;
        if (allRowsSettled()) {
            cupIndex = 0;
            // Series to 3 wins in the first round (best of 5) and to 4 later (best of 7).
            int n = 3;
            if (seasonIndex > 0) {
                n = 4;
            }
            byte[] array = new byte[2];
            int n2 = 0;
            while (n2 < seasonStats[seasonIndex].length) {
                // pick the winner of each pairing for the next round
                for (int side = 0; side < 2; side++) {
                    if (countWinningRows(seasonStats[seasonIndex][n2 + side], 0) >= n) {
                        array[side] = seasonStats[seasonIndex][n2 + side][0][0];
                    } else {
                        array[side] = seasonStats[seasonIndex][n2 + side][0][1];
                    }
                }
                // Pairings n2 and n2 + 1 feed pairing n2 / 2 of the next round, so each round must
                // hold an even number of pairings.
                int n4 = n2 >> 1;
                int n5 = 0;
                while (n5 < seasonStats[seasonIndex + 1][n4].length) {
                    // Seven-game order: games 0, 1, 5 and 6 keep one orientation, games 2 to 4
                    // swap it.
                    if (n5 < 2 || n5 > 4) {
                        seasonStats[seasonIndex + 1][n4][n5][0] = array[0];
                        seasonStats[seasonIndex + 1][n4][n5][1] = array[1];
                    } else {
                        seasonStats[seasonIndex + 1][n4][n5][0] = array[1];
                        seasonStats[seasonIndex + 1][n4][n5][1] = array[0];
                    }
                    n5++;
                }
                n2 += 2;
            }
            seasonIndex++;
            saveProgress();
        }
        return true;
    }

    /**
     * A series is over once either side reaches exactly the winning count.
     */
    private static boolean isRowSettled(byte[][] array) {
        int n = 3;
        if (seasonIndex > 0) {
            n = 4;
        }
        if (countWinningRows(array, 0) == n || countWinningRows(array, 1) == n) {
            return true;
        }
        return false;
    }

    private static boolean allRowsSettled() {
        int i = 0;
        while (i < seasonStats[seasonIndex].length) {
            if (!isRowSettled(seasonStats[seasonIndex][i])) {
                return false;
            }
            i++;
        }
        // There are only three bracket rounds; after the last one bgWidth is bumped to 3 and false
        // is returned, so advanceAnimTable never writes to a fourth round.
        if (seasonIndex == 2) {
            seasonIndex++;
            return false;
        }
        return true;
    }

    private static void recordFrameEntry() {
        // Modes 3 and up record into the bracket, lower modes into the round-robin schedule; each
        // table is loaded first if it was released.
        if (dialogX >= 3) {
            if (seasonStats == null) {
                loadLevelData();
            }
            // Scores are narrowed to byte when stored.
            seasonStats[seasonIndex][leagueIndex][cupIndex][3] = (byte) eventTimes[awayFouls];
            seasonStats[seasonIndex][leagueIndex][cupIndex][4] = (byte) eventTimes[homeFouls];
            seasonStats[seasonIndex][leagueIndex][cupIndex][2] = 1;
        } else {
            if (squadStats == null) {
                loadFrameTable();
            }
            squadStats[tableRow][tableScroll][3] = (byte) eventTimes[awayFouls];
            squadStats[tableRow][tableScroll][4] = (byte) eventTimes[homeFouls];
            squadStats[tableRow][tableScroll][2] = 1;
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
        if (dialogX == 4) {
            n = 3;
            n2 = 15663161;
        }
        saveTitle = getString(n2);
        saveNames = new String[n];
        saveInfo = new String[n][];
        saveData = new byte[n];
        setupOption(0, 15401006, 15401007, 15401010);
        saveData[0] = (byte) pathStep;
        setupOption(1, 15401003, 15401004, 15401005);
        saveData[1] = (byte) pathDirection;
        setupOption(2, 15073288, 15073289, 15073292);
        markMode(2);
        if (dialogX != 4) {
            setupOption(3, 15663109, 15663110, 15663111);
            if (squadSize == 58) {
                saveData[3] = 1;
            }
        }
        teamScores[0] = 0;
        ballX = 0;
        musicEnabled = false;
        inputDelay = 19;
    }

    private static void handleMenuInput() {
        drawScreen(65537);
        drawOptionMenu(15, 122 - 12, 145, 12, true, null);
        updateOptionValues();
        if ((cornerCount & 0x410040) != 0) {
            playTrack(14, false);
            if (dialogX != 4) {
                // The chosen label must be a plain integer, or parseInt throws.
                squadSize = Integer.parseInt(saveInfo[3][saveData[3]]);
            }
            pathStep = saveData[0];
            pathDirection = saveData[1];
            // Only the first character of the label is parsed, so it must be a digit.
            lineHeight = Integer.parseInt(saveInfo[2][saveData[2]].substring(0, 1));
            musicEnabled = false;
            inputDelay = 20;
        } else if ((cornerCount & 32768) != 0) {
            playTrack(15, false);
            unloadAll(true);
            setScreenType(2, 1);
        }
    }

    private static void enterNextState() {
        initTeamSelect();
        inputDelay = 21;
    }

    private static void leaveState() {
        updateTeamSelect();
    }

    private static void requestExit() {
        ballX = -2;
        inputDelay = 23;
    }

    /**
     * In-place shuffle: element i swaps with a position in 0..i. The remainder is below i + 1 in
     * magnitude, so Math.abs keeps it in that range. A length of 0 leaves the array unchanged.
     */
    private static void shuffleBytes(byte[] array, int length) {
        int i = 0;
        while (i < length) {
            int i2 = Math.abs(effectRandom.nextInt() % (i + 1));
            byte value = array[i];
            array[i] = array[i2];
            array[i2] = value;
            i++;
        }
    }

    private static void shuffleShorts(short[] array, int n) {
        int i = 0;
        while (i < n) {
            int i2 = Math.abs(effectRandom.nextInt() % (i + 1));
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
        screenGraphics.setClip(0, 0, 176, 220);
        drawScreen(0);
        musicEnabled = true;
        drawMeter(110, 24 + 11, 15073307, false, 0);
        System.gc();
        if (ballX == -1) {
            tableOrder = new byte[]{0, 1, 2, 3, 4};
            penaltyResults = new byte[30];
            // 30 records of 620 bytes, one per entry.
            eventTypes = new byte[620 * 30];
            int i = 0;
            while (i < 30) {
                loadUnit(134 + i);
                i++;
            }
            finishLoad();
        } else if (ballX >= 0) {
            if (ballX < 30) {
                fillPhaseRows(eventTypes, ballX, ballX);
            } else if (ballX == 30) {
                saveRecord(9, eventTypes, eventTypes.length);
            } else if (ballX == 31) {
                int i2 = 0;
                while (i2 < 30) {
                    loadHint(134 + i2);
                    i2++;
                }
                finishLoad();
            } else if (ballX == 32) {
                saveStats();
            } else if (ballX == 33) {
                // With 58 rows two full 29-round cycles fit; otherwise one cycle needs at least 29
                // rows.
                squadStats = new byte[squadSize][15][5];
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
                if (squadSize == 58) {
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
                            squadStats[(i6 * 29) + i7][array2[i8]][0] = array[i8 == 0 ? 0 : (1 + (((i8 - 1) + i7) % 29))];
                            squadStats[(i6 * 29) + i7][array2[i8]][1] = array[1 + (((28 - i8) + i7) % 29)];
                            i8++;
                        }
                        i7++;
                    }
                    i6++;
                }
            } else if (ballX == 34) {
                resetPlayers();
                possessionTeam = 0;
                penaltyRound = -1;
                penaltyShooter = -1;
                resetPosition();
            } else if (ballX == 35) {
                finishSetup();
                eventTypes = null;
                System.gc();
                inputDelay = 24;
            }
        }
        ballX++;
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
            writeShort(array, index, textLengths[i2][6] * 5);
            index += 4;
            i2++;
        }
    }

    private static void initByteTable() {
        penaltyOrder = new byte[18];
        int i = 0;
        while (i < 9) {
            penaltyOrder[i] = (byte) i;
            penaltyOrder[i + 9] = (byte) textOffsets[i][10];
            i++;
        }
        // Slot 8 gets a fixed base of 11; in mode 2 and up it is raised by levelDeltas, giving
        // 11..15 when flagTable holds 0..4.
        penaltyOrder[8] = 11;
        penaltyOrder[17] = 1;
        if (dialogX >= 2) {
            penaltyOrder[8] = (byte) (penaltyOrder[8] + tableOrder[penaltyResults[tableSize]]);
        }
    }

    private static void setupBoard() {
        saveHighScores();
        if (dialogX == 4) {
            fontWidths = identityShorts(30);
            shuffleShorts(fontWidths, 30);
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
            if (array2[fixtureSeeds[fontWidths[i3]]] == -1) {
                array2[fixtureSeeds[fontWidths[i3]]] = (byte) fontWidths[i3];
                if (fixtureSeeds[fontWidths[i3]] < 3) {
                    if (array[0][i] == -1) {
                        array[0][i] = (byte) fontWidths[i3];
                        i++;
                        if (i > 2) {
                            i = 2;
                        }
                    }
                } else if (array[1][i2] == -1) {
                    array[1][i2] = (byte) fontWidths[i3];
                    i2++;
                    if (i2 > 2) {
                        i2 = 2;
                    }
                }
            } else if (fixtureSeeds[fontWidths[i3]] < 3) {
                if (array[0][3] == -1) {
                    array[0][3] = (byte) fontWidths[i3];
                }
            } else if (array[1][3] == -1) {
                array[1][3] = (byte) fontWidths[i3];
            }
            i3++;
        }
        if (dialogX == 4) {
            byte[] array3;
            if (fixtureSeeds[tableSize] < 3) {
                array3 = array[0];
            } else {
                array3 = array[1];
            }
            // Mode 4 forces bestRank into its side, overwriting a random slot 0..3 if absent.
            ensureBestRankPresent(array3);
        }
        allocateAnimTable();
        int i4 = 0;
        while (i4 < seasonStats[0].length) {
            // Pairings 0 and 1 are slot 0 against 3 and slot 1 against 2 of side 0; pairings 2 and
            // 3 do the same on side 1.
            byte b = array[i4 >> 1][i4 & 1];
            byte b2 = array[i4 >> 1][3 - (i4 & 1)];
            if (b == tableSize || b2 == tableSize) {
                possessionTeam = 1;
            }
            int i5 = 0;
            while (i5 < seasonStats[0][i4].length) {
                // Five-game order: games 0, 1 and 4 use one orientation, games 2 and 3 the other.
                if (i5 < 2 || i5 == 4) {
                    seasonStats[0][i4][i5][0] = b2;
                    seasonStats[0][i4][i5][1] = b;
                } else {
                    seasonStats[0][i4][i5][0] = b;
                    seasonStats[0][i4][i5][1] = b2;
                }
                i5++;
            }
            i4++;
        }
        saveProgress();
        loadLevelData();
        // The bracket stays in memory only when the next state is 75; otherwise recordFrameEntry
        // reloads it.
        if (inputDelay != 75) {
            seasonStats = null;
        }
        glyphHeights = null;
        fontWidths = null;
        glyphMap = null;
        System.gc();
    }

    private static void ensureBestRankPresent(byte[] array) {
        boolean flag = false;
        int i = 0;
        while (i < array.length) {
            if (array[i] == tableSize) {
                flag = true;
                break;
            }
            i++;
        }
        if (!flag) {
            array[Math.abs(effectRandom.nextInt() & 3)] = (byte) tableSize;
        }
    }

    private static void allocateAnimTable() {
        seasonStats = new byte[3][][][];
        seasonStats[0] = new byte[4][5][5];
        seasonStats[1] = new byte[2][7][5];
        seasonStats[2] = new byte[1][7][5];
    }

    /**
     * Last step of the new-season set-up (runPhaseStep phase 35, then state 24). Stores the
     * round-robin schedule built at phase 33 in record 4, which buildMainMenu reads back with
     * loadFrameTable, and the options with the positions reset at phase 34 (possessionTeam,
     * penaltyRound, penaltyShooter, resetPosition) in record 6, which buildMainMenu reads back
     * with loadOptions. tableOrder and penaltyResults were allocated at phase -1.
     */
    private static void finishSetup() {
        saveMaps();
        saveOptions();
    }
}
