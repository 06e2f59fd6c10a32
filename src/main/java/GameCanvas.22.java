import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] sizeTable = new int[] {
        6, 8, 5, 7,
        4, 6, 2, 4,
        5, 6, 6, 8,
        8, 10, 10, 12
    };

    private static byte[] packedData;
    public static int gameState;
    public static int[][] frameTables = new int[15][];
    public static int frameCounter;
    public static int pressedKey = -1;
    public static int viewX;
    public static int viewY;
    public static int playerSpeed;
    public static int ballX;
    public static int ballY;
    public static int ballSpeedX;
    public static int ballSpeedY;
    public static int[] teamScores = new int[2];
    public static int matchTime;
    public static int objectCount;
    public static int dialogX;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static int aimX;
    public static int aimY;
    public static short[][] textOffsets;
    public static String[] menuTexts;
    public static byte[] teamIds = new byte[2];
    public static byte[] teamColors;
    public static byte[][] teamStats;
    public static byte[][] teamSkills;
    public static byte[][] teamLineups;
    public static byte[] lineupOrder;
    public static int homeScore;
    public static int awayScore;
    public static int homeFouls;
    public static int awayFouls;
    public static int anchorX = 88;
    public static Sprite goalAnim;
    public static Sprite crowdAnim;
    public static Sprite flagAnim;
    public static byte[] pathFlags;
    public static byte[] fontHeights = new byte[] { 0x12, 0x19 };
    public static int pathIndex;
    public static Sprite cardAnim;
    public static byte[] eventTypes;
    public static int cornerCount;
    public static String[] saveNames;
    public static String saveTitle;
    public static int tableSize;
    public static int tableRow;
    public static int tableScroll;
    public static byte[] tableOrder;
    public static byte possessionTeam;
    public static byte attackingTeam;
    public static byte[] squadOrder;
    public static int squadSize;
    public static byte[][][] squadStats;
    public static byte[][][][] seasonStats;
    public static int seasonIndex;
    public static int leagueIndex;
    public static int cupIndex;
    public static byte[] penaltyOrder;
    public static byte[] penaltyTaken;
    public static short[] penaltyAngles;
    public static short[] penaltyPowers;
    public static int penaltyX;
    public static int penaltyY;
    public static int penaltyTimer;
    public static byte[] keeperMoves;
    public static short randomSeed;
    public static Graphics screenGraphics;
    public static byte inputMode;
    public static byte inputDelay;

    private static void buildMainMenu() {
        loadHint(239);
        loadHint(230);
        if (cardAnim == null) {
            cardAnim = loadLayer(44, 0, false);
        }
        loadHint(235);
        loadHint(236);
        loadHint(133);
        finishLoad();
        loadOptions();
        fontHeights[1] = 0;
        if (dialogX != 4) {
            saveTitle = getString(15663116);
            loadFrameTable();
        } else {
            saveTitle = getString(15663160);
        }
        int n = 0;
        int maxItems = dialogX == 4 ? 6 : 9;
        // Levels from bitmapCount upward take their pairs from animTable; lower levels use
        // frameTable through hasPendingMatch.
        if (tableRow >= squadSize) {
            attackingTeam = 0;
            if (dialogX >= 3) {
                possessionTeam = 0;
                loadLevelData();
                if (seasonIndex <= 2) {
                    buildListIndices();
                    // flagByte marks that bestRank appears in one of the first difficulty list
                    // entries. hasMatch also requires that entry's drawCount row to be flagged 1.
                    for (int i = 0; i < pathIndex; i++) {
                        if (seasonStats[seasonIndex][keeperMoves[i]][0][0] == tableSize
                                || seasonStats[seasonIndex][keeperMoves[i]][0][1] == tableSize) {
                            if (seasonStats[seasonIndex][keeperMoves[i]][cupIndex][2] == 1) {
                                attackingTeam = 1;
                            }
                            possessionTeam = 1;
                            break;
                        }
                    }
                }
            }
            if (seasonIndex > 2) {
                saveNames = new String[maxItems - 3];
            } else if (possessionTeam == 0) {
                saveNames = new String[maxItems - 2];
                saveNames[n++] = getString(15663119);
            } else {
                int first = 0;
                int extra = 3;
                int bonusSlot = 0;
                if (dialogX < 3 || attackingTeam != 1) {
                    if (seasonIndex == 2) {
                        penaltyX = countMatchedPairs(seasonStats[2][0]);
                        if (penaltyX > 0) maxItems--;
                    }
                    saveNames = new String[maxItems];
                    int fileIdx = 8;
                    if (dialogX == 4) fileIdx = 14;
                    if (hasRecord(fileIdx)) {
                        saveNames[n++] = getString(15663117);
                        first = 1;
                    }
                } else {
                    saveNames = new String[maxItems - 1];
                    extra = 2;
                    bonusSlot = 1;
                }
                for (int ext = first; ext < extra; ext++) {
                    if (seasonIndex == 2) {
                        penaltyX = countMatchedPairs(seasonStats[2][0]);
                        if (extra == 3 && penaltyX > 0 && ext == 1) {
                            continue;
                        }
                    }
                    saveNames[n++] = getString(15663118 + ext + bonusSlot);
                }
            }
            saveNames[n++] = new StringBuffer()
                    .append(getString(15663146)).append(" ")
                    .append(getString(15663147)).toString();
            saveNames[n++] = getString(15663150);
            saveNames[n++] = getString(15663123);
            if (dialogX != 4) {
                saveNames[n++] = getString(15663148);
                saveNames[n++] = new StringBuffer()
                        .append(getString(15663145)).append(" ")
                        .append(getString(15663122)).toString();
                saveNames[n] = getString(15663149);
                // Below mode 3 the level data is dropped and gc runs before handing off to state
                // 61. This returns before the cursor reset and state change at the end.
                if (dialogX != 3) {
                    setupBoard();
                    seasonStats = null;
                    System.gc();
                    musicEnabled = false;
                    ballX = -2;
                    inputDelay = 61;
                    return;
                }
                loadLevelData();
            }
        } else {
            int missBase = 0;
            if (hasPendingMatch()) {
                saveNames = new String[5];
                missBase = 1;
            } else {
                saveNames = new String[6];
                if (hasRecord(8)) {
                    saveNames[0] = getString(15663117);
                    n = 1;
                }
            }
            for (; n < saveNames.length; n++) {
                saveNames[n] = getString(15663118 + n + missBase);
            }
        }
        // Loads level data for modes 3 and up if no path above loaded it.
        if (dialogX >= 3 && seasonStats == null) {
            loadLevelData();
        }
        teamScores[0] = 0;
        musicEnabled = false;
        setState(0);
        inputDelay = 25;
    }

    private static void runLoadStep() {
        // Clips to the full 176x220 screen before drawing.
        screenGraphics.setClip(0, 0, 176, 220);
        drawScreen(0);
        musicEnabled = true;
        drawMeter(110, 8, 15073307, false, 0);
        System.gc();
        // phase2 drives the load, one phase per call. -1 queues unit hints. 0 reads record 10 and
        // then loads entry 0. 1..7 load one entry each. 8 saves the record. 9 loads the eight
        // units and moves to state 45.
        if (ballX >= 0) {
            if (ballX == 0) {
                // Falls through to load entry 0 on the same call.
                eventTypes = readRecord(10);
            } else if (ballX == 8) {
                saveRecord(10, eventTypes, eventTypes.length);
                // Increments here and returns, so phase 8 advances only once.
                ballX++;
                return;
            } else if (ballX == 9) {
                eventTypes = null;
                for (int i = 0; i < 8; i++) {
                    loadUnit(0x86 + squadOrder[i]);
                }
                finishLoad();
                inputDelay = 45;
                return;
            }
            fillPhaseRows(eventTypes, ballX, squadOrder[ballX]);
        } else if (ballX == -1) {
            for (int i = 0; i < 8; i++) {
                loadHint(0x86 + squadOrder[i]);
            }
            finishLoad();
        }
        ballX++;
    }

    private static boolean hasPendingMatch() {
        // True when some pair of the current level is flagged 1 in column 2 and includes bestRank
        // on either side.
        for (int i = 0; i < 15; i++) {
            if (squadStats[tableRow][i][2] == 1
                    && (squadStats[tableRow][i][0] == tableSize
                        || squadStats[tableRow][i][1] == tableSize)) {
                return true;
            }
        }
        return false;
    }

    private static void handleGameInput() {
        drawScreen(65537);
        drawOptionMenu(15, 120, 145, 12, false, null);
        moveCursor(786472, 3146368);
        if ((cornerCount & 0x410040) != 0) {
            playTrack(14, false);
            if (dialogX == 2) {
                int sel = teamScores[0];
                // A pending match drops the first menu entry (missBase 1), so the position is
                // shifted by one.
                if (hasPendingMatch()) sel++;
                if (seasonIndex == 2) {
                    penaltyX = countMatchedPairs(seasonStats[2][0]);
                    // When bgWidth is 2 and pairs are matched, buildMainMenu drops the item at ext
                    // 1, so every choice past the first moves up one.
                    if (penaltyX > 0 && sel >= 1 && possessionTeam == 1) sel++;
                }
                switch (sel) {
                    case 0: inputDelay = 35; break;
                    case 1: inputDelay = 43; break;
                    case 2: inputDelay = 65; break;
                    case 3: inputDelay = 37; break;
                    case 4: inputDelay = 39; break;
                    case 5: inputDelay = 41; break;
                }
            } else {
                int sel = teamScores[0];
                if (dialogX >= 3) {
                    if (seasonIndex > 2) {
                        // buildMainMenu leaves out the first three entries when bgWidth > 2, so
                        // the cursor position is shifted by three to reach the shared state table.
                        sel += 3;
                    } else if (possessionTeam != 0) {
                        // With a flagged match the menu starts at its second entry, so position 0
                        // maps to case 1.
                        if (attackingTeam == 1) sel++;
                    } else if (++sel >= 2) {
                        sel++;
                    }
                }
                if (seasonIndex == 2) {
                    penaltyX = countMatchedPairs(seasonStats[2][0]);
                    // When bgWidth is 2 and pairs are matched, buildMainMenu drops the item at ext
                    // 1, so every choice past the first moves up one.
                    if (penaltyX > 0 && sel >= 1 && possessionTeam == 1) sel++;
                }
                switch (sel) {
                    case 0: inputDelay = 35; break;
                    case 1: inputDelay = 43; break;
                    case 2: inputDelay = 65; break;
                    case 3: inputDelay = 51; break;
                    case 4: inputDelay = 53; break;
                    case 5: inputDelay = 41; break;
                    case 6: inputDelay = 47; break;
                    case 7: inputDelay = 39; break;
                    case 8: inputDelay = 37; break;
                }
            }
            return;
        }
        if ((cornerCount & 32768) != 0) {
            playTrack(15, false);
            unloadAll(true);
            setScreenType(2, 1);
        }
    }

    private static void startGame() {
        saveTitle = getString(15663144);
        fontHeights[0] = (byte) tableSize;
        int sel = 0;
        if (dialogX == 2) {
            for (; sel < 15; sel++) {
                // The first pair holding bestRank decides the opponent and side; heightK is 1 when
                // bestRank is the first value. If no pair matches, sel ends at 15 and choice2[1]
                // keeps its previous value.
                if (squadStats[tableRow][sel][0] == tableSize) {
                    fontHeights[1] = squadStats[tableRow][sel][1];
                    soundEnabled = true;
                    homeFouls = 1;
                    break;
                }
                if (squadStats[tableRow][sel][1] == tableSize) {
                    fontHeights[1] = squadStats[tableRow][sel][0];
                    soundEnabled = false;
                    homeFouls = 0;
                    break;
                }
            }
        } else {
            buildListIndices();
            penaltyX = 0;
            if (seasonIndex == 2) {
                penaltyX = countMatchedPairs(seasonStats[2][0]);
            }
            for (; sel < pathIndex; sel++) {
                if (seasonStats[seasonIndex][keeperMoves[sel]][cupIndex][0] == tableSize) {
                    fontHeights[1] = seasonStats[seasonIndex][keeperMoves[sel]][cupIndex][1];
                    soundEnabled = true;
                    homeFouls = 1;
                    break;
                }
                if (seasonStats[seasonIndex][keeperMoves[sel]][cupIndex][1] == tableSize) {
                    fontHeights[1] = seasonStats[seasonIndex][keeperMoves[sel]][cupIndex][0];
                    soundEnabled = false;
                    homeFouls = 0;
                    break;
                }
            }
            // bgHeight records the list entry that supplied the opponent.
            leagueIndex = keeperMoves[sel];
        }
        teamIds[0] = teamColors[tableSize];
        teamIds[1] = teamColors[fontHeights[1]];
        // The name entry of whichever side sits second in the pair is incremented: bestRank's when
        // heightK is 0, the opponent's otherwise.
        if (homeFouls == 0) {
            teamIds[0]++;
        } else {
            teamIds[1]++;
        }
        tableScroll = sel;
        awayFouls = (homeFouls == 1) ? 0 : 1;
        homeScore = homeFouls;
        awayScore = awayFouls;
        musicEnabled = false;
        unloadAll(false);
        ballX = 0;
        setTheme(-1);
        if (dialogX == 2 || dialogX == 3) {
            // State 14 is taken when a save record exists: file 8, or file 14 in mode 4, the same
            // files buildMainMenu checks.
            inputDelay = hasRecord(8) ? (byte) 14 : (byte) 13;
        } else if (dialogX == 4) {
            inputDelay = hasRecord(14) ? (byte) 14 : (byte) 13;
        } else {
            inputDelay = 13;
        }
    }

    private static int countMatchedPairs(byte[][] pairs) {
        int count = 0;
        // Bit 1 reports the side checked first and bit 2 the other, so the result ranges 0..3.
        // Which side is checked first depends on whether bestRank is the second value of the first
        // pair.
        if (pairs[0][1] == tableSize) {
            if (countWinningRows(pairs, 1) == 3) count = 1;
            if (countWinningRows(pairs, 0) == 3) count |= 2;
        } else {
            if (countWinningRows(pairs, 0) == 3) count = 1;
            if (countWinningRows(pairs, 1) == 3) count |= 2;
        }
        return count;
    }

    private static void buildOptionsMenu() {
        loadHint(239);
        loadHint(230);
        finishLoad();
        saveNames = new String[2];
        saveTitle = getString(15663128);
        for (int n = 0; n < saveNames.length; n++) {
            saveNames[n] = getString(15663129 + n);
        }
        teamScores[0] = 0;
        musicEnabled = false;
        inputDelay = 66;
    }

    private static void handleMenuConfirm() {
        drawScreen(65537);
        drawOptionMenu(15, 110, 145, 12, false, null);
        moveCursor(786472, 3146368);
        if ((cornerCount & 0x410040) != 0) {
            playTrack(14, false);
            fontHeights[0] = (byte) tableSize;
            if (teamScores[0] == 0) {
                inputDelay = 67;
            } else {
                inputDelay = 69;
            }
        } else if ((cornerCount & 32768) != 0) {
            System.gc();
            playTrack(15, false);
            musicEnabled = false;
            teamScores[0] = 0;
            inputDelay = 24;
        }
    }

    private static void buildLineupMenu(boolean rotation) {
        loadHint(239);
        loadHint(230);
        loadHint(133);
        finishLoad();
        loadSprites(teamSkills == null && teamLineups == null);
        if (penaltyOrder == null) {
            initByteTable();
        }
        saveTitle = getString(15663128);
        clearNodes();
        // Rotation lists five slots beside the four unused values from findUnusedSlots. The lineup
        // lists nine units beside a second list of three rows.
        if (rotation) {
            penaltyPowers[0] = 5;
            penaltyPowers[1] = 4;
            inputDelay = 70;
        } else {
            penaltyPowers[0] = 9;
            penaltyPowers[1] = 3;
            inputDelay = 68;
        }
    }

    private static void handleLineupInput(boolean rotation) {
        if (!musicEnabled) {
            drawScreen(131073);
            if (rotation) {
                int a = drawOptionList(3, 51, 84, tableOrder, "ROTATION", true);
                int b = drawPairList(89, 51, 84, findUnusedSlots(), 11);
                int h = Math.max(a, b);
                drawUnitDetail(17, 113, 142, h, true);
            } else {
                int a = drawOptionList(3, 54, 84, penaltyOrder, "LINEUP", false);
                int b = drawPairList(89, 54, 84, teamSkills[0], 0);
                int h = Math.max(a, b);
                drawUnitDetail(23, 116, 130, h, false);
            }
            drawStatusLine(197);
            musicEnabled = true;
        }
        handleCursorMove(rotation);
        if ((cornerCount & 0x410040) != 0) {
            byte[] pool = null;
            if (rotation) {
                pool = findUnusedSlots();
            }
            if (penaltyTimer == 1) {
                if (rotation) {
                    byte tmp = pool[teamScores[1]];
                    pool[teamScores[1]] = tableOrder[penaltyY];
                    // Placing tmp in levelDeltas is what takes it out of the pool, since
                    // findUnusedSlots derives the pool from levelDeltas on every call.
                    tableOrder[penaltyY] = tmp;
                    int tile = findPositionSlot(1);
                    if (tile >= 0) {
                        // Rotation values are stored on the board offset by 11, the same offset
                        // used for their labels.
                        teamStats[0][tile] = (byte) (11 + tmp);
                        penaltyOrder[tile] = teamStats[0][tile];
                    }
                } else {
                    boolean isBase1 = false;
                    boolean isBase2 = false;
                    if (textOffsets[penaltyOrder[penaltyY]][10] == 1) isBase1 = true;
                    else if (textOffsets[penaltyOrder[penaltyY]][10] == 0) isBase2 = true;
                    byte tmp = teamSkills[0][teamScores[1]];
                    if (textOffsets[tmp][10] == 1) isBase1 = true;
                    teamSkills[0][teamScores[1]] = penaltyOrder[penaltyY];
                    penaltyOrder[penaltyY] = tmp;
                    if (isBase2) {
                        // Bringing in a unit whose stat 10 is 1 in place of one whose stat is 0
                        // sets the slot value to 1. Taking out a stat-1 unit sets it to 0. Any
                        // other swap leaves it unchanged.
                        if (isBase1) penaltyOrder[penaltyY + 9] = 1;
                    } else if (isBase1) {
                        penaltyOrder[penaltyY + 9] = 0;
                    }
                }
                penaltyAngles[1] = 0;
                penaltyTaken[1] = 0;
                teamScores[1] = 0;
                teamScores[0] = penaltyY;
                // The window shows at most three rows.
                int visMax = (penaltyPowers[0] < 3) ? penaltyPowers[0] : 3;
                if (penaltyY < penaltyAngles[0] || penaltyY >= penaltyAngles[0] + visMax) {
                    // Brings the returned-to row into view. It goes at the top of the window
                    // unless that would run past the end: with 9 items and lastDelta 7 the window
                    // starts at 6 and comboCount becomes 1.
                    penaltyAngles[0] = (short) ((penaltyY < penaltyPowers[0] - 3) ? penaltyY : penaltyPowers[0] - 3);
                }
                penaltyTaken[0] = (byte) (teamScores[0] - penaltyAngles[0]);
                penaltyY = -1;
                penaltyTimer = 0;
            } else {
                if (penaltyY != -1) {
                    if (rotation) {
                        byte tmp = tableOrder[penaltyY];
                        tableOrder[penaltyY] = tableOrder[teamScores[0]];
                        tableOrder[teamScores[0]] = tmp;
                    } else {
                        byte tmp = penaltyOrder[penaltyY];
                        penaltyOrder[penaltyY] = penaltyOrder[teamScores[0]];
                        penaltyOrder[teamScores[0]] = tmp;
                        // Entries from 9 on hold a per-slot value for the first nine, so both
                        // halves are swapped to keep each value with its unit.
                        byte t2 = penaltyOrder[penaltyY + 9];
                        penaltyOrder[penaltyY + 9] = penaltyOrder[teamScores[0] + 9];
                        penaltyOrder[teamScores[0] + 9] = t2;
                    }
                    penaltyY = -1;
                } else {
                    penaltyY = teamScores[0];
                }
            }
            musicEnabled = false;
        } else if (dialogX < 2 || (cornerCount & 32768) == 0) {
            if ((cornerCount & 32768) != 0) {
                playTrack(15, false);
                loadUnit(239);
                setScreenType(inputMode, 72);
            }
        } else {
            System.gc();
            playTrack(15, false);
            saveOptions();
            musicEnabled = false;
            teamScores[0] = 0;
            inputDelay = 65;
        }
    }

    private static byte[] findUnusedSlots() {
        byte[] result = new byte[4];
        int count = 0;
        for (int value = 0; value < 9; value++) {
            int pos;
            // Only the five rotation slots are scanned. Each value 0..8 found in none of them goes
            // to the pool. levelDeltas must hold five distinct values below 9, so that exactly
            // four remain to fill result.
            for (pos = 0; pos < 5 && tableOrder[pos] != value; pos++) {}
            if (pos >= 5) {
                result[count++] = (byte) value;
            }
        }
        return result;
    }

    private static void moveCursorUp() {
        // comboCount is the row inside the visible window and cursorLimit the first visible row.
        // Moving above the window scrolls it up one, unless the cursor is already at row 0.
        penaltyTaken[penaltyTimer]--;
        if (penaltyTaken[penaltyTimer] < 0) {
            if (teamScores[penaltyTimer] > 0) {
                penaltyAngles[penaltyTimer]--;
            }
            penaltyTaken[penaltyTimer] = 0;
        }
        teamScores[penaltyTimer]--;
        if (teamScores[penaltyTimer] < 0) {
            teamScores[penaltyTimer] = 0;
        }
        musicEnabled = false;
    }

    private static void moveCursorDown(int totalVisible) {
        int vis = (penaltyPowers[penaltyTimer] < totalVisible) ? penaltyPowers[penaltyTimer] : totalVisible;
        penaltyTaken[penaltyTimer]++;
        // At the bottom of the window the list scrolls down while rows remain: with 9 items and 3
        // visible, cursorLimit stops at 6.
        if (penaltyTaken[penaltyTimer] >= vis) {
            if (penaltyAngles[penaltyTimer] < penaltyPowers[penaltyTimer] - vis) {
                penaltyAngles[penaltyTimer]++;
            }
            penaltyTaken[penaltyTimer]--;
        }
        teamScores[penaltyTimer]++;
        // Clamp to the last item.
        if (teamScores[penaltyTimer] >= penaltyPowers[penaltyTimer]) {
            teamScores[penaltyTimer]--;
        }
        musicEnabled = false;
    }

    private static void handleCursorMove(boolean rotation) {
        if ((cornerCount & 262152) != 0) {
            moveCursorUp();
        } else if ((cornerCount & 0x200200) != 0) {
            moveCursorDown(3);
        } else if ((cornerCount & 1573024) != 0 && penaltyY != -1) {
            boolean ok = true;
            // In the lineup, a marked unit whose stat 10 is 1 cannot be taken over to the second
            // list.
            if (!rotation && textOffsets[penaltyOrder[penaltyY]][10] == 1) {
                ok = false;
            }
            if (ok) {
                penaltyTimer = (penaltyTimer == 0) ? 1 : 0;
                musicEnabled = false;
            }
        }
    }

    // Returns the label index under the cursor while this list is active, else -1.
    private static int drawOptionList(int x, int y, int w, byte[] items, String label, boolean showCount) {
        String name = "";
        String info = "";
        String pos = "";
        int vis = 1;
        int selId = -1;
        if (items != null) {
            vis = items.length;
            if (vis > 3) vis = 3;
            for (int row = penaltyAngles[0]; row < penaltyAngles[0] + vis; row++) {
                pos += (row + 1) + ".|";
                String piece;
                if (showCount) {
                    if (ballSpeedX != 28 || lineupOrder[0] != -1) {
                        name += menuTexts[11 + items[row]];
                        piece = "P|";
                        info += piece;
                        if (teamScores[0] == row) selId = 11 + items[row];
                    }
                } else {
                    if (ballSpeedX == 27) {
                        piece = getStageName(penaltyOrder[pathFlags[0] + 9]);
                    } else if (ballSpeedX == 29) {
                        piece = "(" + findRunnerByPlayer(items[row]).base + "B)";
                    } else {
                        piece = getStageName(items[row + 9]);
                    }
                    piece = piece + "|";
                    info += piece;
                    name += menuTexts[items[row]];
                    if (teamScores[0] == row) selId = items[row];
                }
                name += "|";
            }
        } else {
            name = getString(15138820);
        }
        // Height is 10 per row, with at least three rows, plus 30 for the frame. Three rows give
        // 60, and so does an empty list with vis 1.
        int h = 10 * ((vis >= 3) ? vis : 3) - (-30);
        drawPanelFrame(screenGraphics, x, y, w, h, 0, label, 1, true);
        if (penaltyTimer == 0) {
            byte inset = 5;
            drawSmallRailBody(screenGraphics, x + inset, y + 10 * penaltyTaken[0] + 21, w - 10, 9);
        }
        int coord;
        // The marked row is highlighted only when it lies inside the visible window.
        if (penaltyY >= 0 && (coord = penaltyY - penaltyAngles[0]) >= 0 && coord < vis) {
            screenGraphics.setColor(15777792);
            screenGraphics.fillRect(x + 5, y + 10 * coord + 21 - 1, w - 10, 11);
        }
        setSpacing(-2, 3, 10);
        if (ballSpeedX != 29) {
            drawTextLine(pos, 9, y + 21, 2, 0, screenGraphics);
            coord = 18;
        } else {
            coord = x + 5;
        }
        drawTextLine(name, coord, y + 21, 2, 0, screenGraphics);
        drawTextLine(info, x + w - 5 - 3, y + 21, 2, 2, screenGraphics);
        coord = x + (w >> 1) - 1;
        drawScrollArrows(coord, y, y + h, 0, 3, false, false);
        return penaltyTimer == 0 ? selId : -1;
    }

    private static int drawPairList(int x, int y, int w, byte[] items, int isEnemy) {
        String data = getString(15138821);
        int vis = 1;
        int selId = -1;
        if (items != null) {
            data = "";
            vis = items.length;
            if (vis > 3) vis = 3;
            for (int row = penaltyAngles[1]; row < penaltyAngles[1] + vis; row++) {
                data = data + menuTexts[isEnemy + items[row]] + "|";
            }
        } else {
            showHeader(1, true);
        }
        int h = 10 * ((vis >= 3) ? vis : 3) - (-30);
        drawPanelFrame(screenGraphics, x, y, w, h, 0, getString(15138822), 1, true);
        if (items != null && penaltyTimer == 1) {
            selId = isEnemy + items[teamScores[1]];
            drawSmallRailBody(screenGraphics, x + 5, y + 10 * penaltyTaken[1] + 21, w - 10, 9);
        } else {
            // An empty or inactive second list hands focus back to the first, so activeList never
            // stays on a list with nothing to select.
            penaltyTimer = 0;
        }
        drawTextLine(data, x + 5 + 1, y + 21, 2, 0, screenGraphics);
        int arrowX = x + (w >> 1) - 1;
        drawScrollArrows(arrowX, y, y + h, 1, 3, false, false);
        return selId;
    }

}
