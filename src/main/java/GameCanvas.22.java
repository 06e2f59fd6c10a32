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
    public static int cellCount;
    public static int[][] activeSprites = new int[15][];
    public static int baseTile;
    public static int selectedIndex = -1;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int aimX2;
    public static int phase2;
    public static int idleCounter;
    public static int screenState;
    public static int animTimer;
    public static int[] cursorPos = new int[2];
    public static int animValue;
    public static int menuIndex2;
    public static int gameMode;
    public static boolean flagSet;
    public static boolean needsRedraw;
    public static int currentPhase;
    public static int cameraY;
    public static short[][] unitStats;
    public static String[] labels;
    public static byte[] byteBuffer = new byte[2];
    public static byte[] colorNames;
    public static byte[][] boardLayout;
    public static byte[][] dataBlocks;
    public static byte[][] craftItems;
    public static byte[] cardIndex;
    public static int cursorX;
    public static int cursorY;
    public static int heightK;
    public static int firstSide;
    public static int centerX = 88;
    public static Sprite activeStore;
    public static Sprite activeGroup;
    public static Sprite bulletSprite;
    public static byte[] cursorIndex;
    public static byte[] choice2 = new byte[] { 0x12, 0x19 };
    public static int difficulty;
    public static Sprite menuBox;
    public static byte[] histogram;
    public static int keyMask;
    public static String[] menuItems;
    public static String menuTitle;
    public static int bestRank;
    public static int currentLevel;
    public static int sceneId;
    public static byte[] levelDeltas;
    public static byte flagByte;
    public static byte hasMatch;
    public static byte[] loadOrder;
    public static int bitmapCount;
    public static byte[][][] frameTable;
    public static byte[][][][] animTable;
    public static int bgWidth;
    public static int bgHeight;
    public static int drawCount;
    public static byte[] byteTable;
    public static byte[] comboCount;
    public static short[] cursorLimit;
    public static short[] itemCount;
    public static int bonusCount;
    public static int lastDelta;
    public static int activeList;
    public static byte[] listIndices;
    public static short bonus;
    public static Graphics graphics;
    public static byte returnState;
    public static byte nextState;

    private static void buildMainMenu() {
        loadHint(239);
        loadHint(230);
        if (menuBox == null) {
            menuBox = loadLayer(44, 0, false);
        }
        loadHint(235);
        loadHint(236);
        loadHint(133);
        finishLoad();
        loadOptions();
        choice2[1] = 0;
        if (gameMode != 4) {
            menuTitle = readString(15663116);
            loadFrameTable();
        } else {
            menuTitle = readString(15663160);
        }
        int n = 0;
        int maxItems = gameMode == 4 ? 6 : 9;
        // Levels from bitmapCount upward take their pairs from animTable; lower levels use
        // frameTable through hasPendingMatch.
        if (currentLevel >= bitmapCount) {
            hasMatch = 0;
            if (gameMode >= 3) {
                flagByte = 0;
                loadLevelData();
                if (bgWidth <= 2) {
                    buildListIndices();
                    // flagByte marks that bestRank appears in one of the first difficulty list
                    // entries. hasMatch also requires that entry's drawCount row to be flagged 1.
                    for (int i = 0; i < difficulty; i++) {
                        if (animTable[bgWidth][listIndices[i]][0][0] == bestRank
                                || animTable[bgWidth][listIndices[i]][0][1] == bestRank) {
                            if (animTable[bgWidth][listIndices[i]][drawCount][2] == 1) {
                                hasMatch = 1;
                            }
                            flagByte = 1;
                            break;
                        }
                    }
                }
            }
            if (bgWidth > 2) {
                menuItems = new String[maxItems - 3];
            } else if (flagByte == 0) {
                menuItems = new String[maxItems - 2];
                menuItems[n++] = readString(15663119);
            } else {
                int first = 0;
                int extra = 3;
                int bonusSlot = 0;
                if (gameMode < 3 || hasMatch != 1) {
                    if (bgWidth == 2) {
                        bonusCount = countMatchedPairs(animTable[2][0]);
                        if (bonusCount > 0) maxItems--;
                    }
                    menuItems = new String[maxItems];
                    int fileIdx = 8;
                    if (gameMode == 4) fileIdx = 14;
                    if (hasRecord(fileIdx)) {
                        menuItems[n++] = readString(15663117);
                        first = 1;
                    }
                } else {
                    menuItems = new String[maxItems - 1];
                    extra = 2;
                    bonusSlot = 1;
                }
                for (int ext = first; ext < extra; ext++) {
                    if (bgWidth == 2) {
                        bonusCount = countMatchedPairs(animTable[2][0]);
                        if (extra == 3 && bonusCount > 0 && ext == 1) {
                            continue;
                        }
                    }
                    menuItems[n++] = readString(15663118 + ext + bonusSlot);
                }
            }
            menuItems[n++] = new StringBuffer()
                    .append(readString(15663146)).append(" ")
                    .append(readString(15663147)).toString();
            menuItems[n++] = readString(15663150);
            menuItems[n++] = readString(15663123);
            if (gameMode != 4) {
                menuItems[n++] = readString(15663148);
                menuItems[n++] = new StringBuffer()
                        .append(readString(15663145)).append(" ")
                        .append(readString(15663122)).toString();
                menuItems[n] = readString(15663149);
                // Below mode 3 the level data is dropped and gc runs before handing off to state
                // 61. This returns before the cursor reset and state change at the end.
                if (gameMode != 3) {
                    flushLevelData();
                    animTable = null;
                    System.gc();
                    needsRedraw = false;
                    phase2 = -2;
                    nextState = 61;
                    return;
                }
                loadLevelData();
            }
        } else {
            int missBase = 0;
            if (hasPendingMatch()) {
                menuItems = new String[5];
                missBase = 1;
            } else {
                menuItems = new String[6];
                if (hasRecord(8)) {
                    menuItems[0] = readString(15663117);
                    n = 1;
                }
            }
            for (; n < menuItems.length; n++) {
                menuItems[n] = readString(15663118 + n + missBase);
            }
        }
        // Loads level data for modes 3 and up if no path above loaded it.
        if (gameMode >= 3 && animTable == null) {
            loadLevelData();
        }
        cursorPos[0] = 0;
        needsRedraw = false;
        setState(0);
        nextState = 25;
    }

    private static void runLoadStep() {
        // Clips to the full 176x220 screen before drawing.
        graphics.setClip(0, 0, 176, 220);
        drawScreen(0);
        needsRedraw = true;
        drawMeter(110, 8, 15073307, false, 0);
        System.gc();
        // phase2 drives the load, one phase per call. -1 queues unit hints. 0 reads record 10 and
        // then loads entry 0. 1..7 load one entry each. 8 saves the record. 9 loads the eight
        // units and moves to state 45.
        if (phase2 >= 0) {
            if (phase2 == 0) {
                // Falls through to load entry 0 on the same call.
                histogram = readRecord(10);
            } else if (phase2 == 8) {
                saveRecord(10, histogram, histogram.length);
                // Increments here and returns, so phase 8 advances only once.
                phase2++;
                return;
            } else if (phase2 == 9) {
                histogram = null;
                for (int i = 0; i < 8; i++) {
                    loadUnit(0x86 + loadOrder[i]);
                }
                finishLoad();
                nextState = 45;
                return;
            }
            loadRecordEntry(histogram, phase2, loadOrder[phase2]);
        } else if (phase2 == -1) {
            for (int i = 0; i < 8; i++) {
                loadHint(0x86 + loadOrder[i]);
            }
            finishLoad();
        }
        phase2++;
    }

    private static boolean hasPendingMatch() {
        // True when some pair of the current level is flagged 1 in column 2 and includes bestRank
        // on either side.
        for (int i = 0; i < 15; i++) {
            if (frameTable[currentLevel][i][2] == 1
                    && (frameTable[currentLevel][i][0] == bestRank
                        || frameTable[currentLevel][i][1] == bestRank)) {
                return true;
            }
        }
        return false;
    }

    private static void handleGameInput() {
        drawScreen(65537);
        drawInfoPanel(15, 120, 145, 12, false, null);
        setKeyFilter(786472, 3146368);
        if ((keyMask & 0x410040) != 0) {
            playTrack(14, false);
            if (gameMode == 2) {
                int sel = cursorPos[0];
                // A pending match drops the first menu entry (missBase 1), so the position is
                // shifted by one.
                if (hasPendingMatch()) sel++;
                if (bgWidth == 2) {
                    bonusCount = countMatchedPairs(animTable[2][0]);
                    // When bgWidth is 2 and pairs are matched, buildMainMenu drops the item at ext
                    // 1, so every choice past the first moves up one.
                    if (bonusCount > 0 && sel >= 1 && flagByte == 1) sel++;
                }
                switch (sel) {
                    case 0: nextState = 35; break;
                    case 1: nextState = 43; break;
                    case 2: nextState = 65; break;
                    case 3: nextState = 37; break;
                    case 4: nextState = 39; break;
                    case 5: nextState = 41; break;
                }
            } else {
                int sel = cursorPos[0];
                if (gameMode >= 3) {
                    if (bgWidth > 2) {
                        // buildMainMenu leaves out the first three entries when bgWidth > 2, so
                        // the cursor position is shifted by three to reach the shared state table.
                        sel += 3;
                    } else if (flagByte != 0) {
                        // With a flagged match the menu starts at its second entry, so position 0
                        // maps to case 1.
                        if (hasMatch == 1) sel++;
                    } else if (++sel >= 2) {
                        sel++;
                    }
                }
                if (bgWidth == 2) {
                    bonusCount = countMatchedPairs(animTable[2][0]);
                    // When bgWidth is 2 and pairs are matched, buildMainMenu drops the item at ext
                    // 1, so every choice past the first moves up one.
                    if (bonusCount > 0 && sel >= 1 && flagByte == 1) sel++;
                }
                switch (sel) {
                    case 0: nextState = 35; break;
                    case 1: nextState = 43; break;
                    case 2: nextState = 65; break;
                    case 3: nextState = 51; break;
                    case 4: nextState = 53; break;
                    case 5: nextState = 41; break;
                    case 6: nextState = 47; break;
                    case 7: nextState = 39; break;
                    case 8: nextState = 37; break;
                }
            }
            return;
        }
        if ((keyMask & 32768) != 0) {
            playTrack(15, false);
            setCursorsVisible(true);
            setScreenType(2, 1);
        }
    }

    private static void startGame() {
        menuTitle = readString(15663144);
        choice2[0] = (byte) bestRank;
        int sel = 0;
        if (gameMode == 2) {
            for (; sel < 15; sel++) {
                // The first pair holding bestRank decides the opponent and side; heightK is 1 when
                // bestRank is the first value. If no pair matches, sel ends at 15 and choice2[1]
                // keeps its previous value.
                if (frameTable[currentLevel][sel][0] == bestRank) {
                    choice2[1] = frameTable[currentLevel][sel][1];
                    flagSet = true;
                    heightK = 1;
                    break;
                }
                if (frameTable[currentLevel][sel][1] == bestRank) {
                    choice2[1] = frameTable[currentLevel][sel][0];
                    flagSet = false;
                    heightK = 0;
                    break;
                }
            }
        } else {
            buildListIndices();
            bonusCount = 0;
            if (bgWidth == 2) {
                bonusCount = countMatchedPairs(animTable[2][0]);
            }
            for (; sel < difficulty; sel++) {
                if (animTable[bgWidth][listIndices[sel]][drawCount][0] == bestRank) {
                    choice2[1] = animTable[bgWidth][listIndices[sel]][drawCount][1];
                    flagSet = true;
                    heightK = 1;
                    break;
                }
                if (animTable[bgWidth][listIndices[sel]][drawCount][1] == bestRank) {
                    choice2[1] = animTable[bgWidth][listIndices[sel]][drawCount][0];
                    flagSet = false;
                    heightK = 0;
                    break;
                }
            }
            // bgHeight records the list entry that supplied the opponent.
            bgHeight = listIndices[sel];
        }
        byteBuffer[0] = colorNames[bestRank];
        byteBuffer[1] = colorNames[choice2[1]];
        // The name entry of whichever side sits second in the pair is incremented: bestRank's when
        // heightK is 0, the opponent's otherwise.
        if (heightK == 0) {
            byteBuffer[0]++;
        } else {
            byteBuffer[1]++;
        }
        sceneId = sel;
        firstSide = (heightK == 1) ? 0 : 1;
        cursorX = heightK;
        cursorY = firstSide;
        needsRedraw = false;
        setCursorsVisible(false);
        phase2 = 0;
        setTheme(-1);
        if (gameMode == 2 || gameMode == 3) {
            // State 14 is taken when a save record exists: file 8, or file 14 in mode 4, the same
            // files buildMainMenu checks.
            nextState = hasRecord(8) ? (byte) 14 : (byte) 13;
        } else if (gameMode == 4) {
            nextState = hasRecord(14) ? (byte) 14 : (byte) 13;
        } else {
            nextState = 13;
        }
    }

    private static int countMatchedPairs(byte[][] pairs) {
        int count = 0;
        // Bit 1 reports the side checked first and bit 2 the other, so the result ranges 0..3.
        // Which side is checked first depends on whether bestRank is the second value of the first
        // pair.
        if (pairs[0][1] == bestRank) {
            if (sideMatches(pairs, 1) == 3) count = 1;
            if (sideMatches(pairs, 0) == 3) count |= 2;
        } else {
            if (sideMatches(pairs, 0) == 3) count = 1;
            if (sideMatches(pairs, 1) == 3) count |= 2;
        }
        return count;
    }

    private static void buildOptionsMenu() {
        loadHint(239);
        loadHint(230);
        finishLoad();
        menuItems = new String[2];
        menuTitle = readString(15663128);
        for (int n = 0; n < menuItems.length; n++) {
            menuItems[n] = readString(15663129 + n);
        }
        cursorPos[0] = 0;
        needsRedraw = false;
        nextState = 66;
    }

    private static void handleMenuConfirm() {
        drawScreen(65537);
        drawInfoPanel(15, 110, 145, 12, false, null);
        setKeyFilter(786472, 3146368);
        if ((keyMask & 0x410040) != 0) {
            playTrack(14, false);
            choice2[0] = (byte) bestRank;
            if (cursorPos[0] == 0) {
                nextState = 67;
            } else {
                nextState = 69;
            }
        } else if ((keyMask & 32768) != 0) {
            System.gc();
            playTrack(15, false);
            needsRedraw = false;
            cursorPos[0] = 0;
            nextState = 24;
        }
    }

    private static void buildLineupMenu(boolean rotation) {
        loadHint(239);
        loadHint(230);
        loadHint(133);
        finishLoad();
        loadSprites(dataBlocks == null && craftItems == null);
        if (byteTable == null) {
            loadByteTable();
        }
        menuTitle = readString(15663128);
        resetCursors();
        // Rotation lists five slots beside the four unused values from findUnusedSlots. The lineup
        // lists nine units beside a second list of three rows.
        if (rotation) {
            itemCount[0] = 5;
            itemCount[1] = 4;
            nextState = 70;
        } else {
            itemCount[0] = 9;
            itemCount[1] = 3;
            nextState = 68;
        }
    }

    private static void handleLineupInput(boolean rotation) {
        if (!needsRedraw) {
            drawScreen(131073);
            if (rotation) {
                int a = drawOptionList(3, 51, 84, levelDeltas, "ROTATION", true);
                int b = drawPairList(89, 51, 84, findUnusedSlots(), 11);
                int h = Math.max(a, b);
                drawUnitDetail(17, 113, 142, h, true);
            } else {
                int a = drawOptionList(3, 54, 84, byteTable, "LINEUP", false);
                int b = drawPairList(89, 54, 84, dataBlocks[0], 0);
                int h = Math.max(a, b);
                drawUnitDetail(23, 116, 130, h, false);
            }
            setCameraY(197);
            needsRedraw = true;
        }
        handleCursorMove(rotation);
        if ((keyMask & 0x410040) != 0) {
            byte[] pool = null;
            if (rotation) {
                pool = findUnusedSlots();
            }
            if (activeList == 1) {
                if (rotation) {
                    byte tmp = pool[cursorPos[1]];
                    pool[cursorPos[1]] = levelDeltas[lastDelta];
                    // Placing tmp in levelDeltas is what takes it out of the pool, since
                    // findUnusedSlots derives the pool from levelDeltas on every call.
                    levelDeltas[lastDelta] = tmp;
                    int tile = findTileIndex(1);
                    if (tile >= 0) {
                        // Rotation values are stored on the board offset by 11, the same offset
                        // used for their labels.
                        boardLayout[0][tile] = (byte) (11 + tmp);
                        byteTable[tile] = boardLayout[0][tile];
                    }
                } else {
                    boolean isBase1 = false;
                    boolean isBase2 = false;
                    if (unitStats[byteTable[lastDelta]][10] == 1) isBase1 = true;
                    else if (unitStats[byteTable[lastDelta]][10] == 0) isBase2 = true;
                    byte tmp = dataBlocks[0][cursorPos[1]];
                    if (unitStats[tmp][10] == 1) isBase1 = true;
                    dataBlocks[0][cursorPos[1]] = byteTable[lastDelta];
                    byteTable[lastDelta] = tmp;
                    if (isBase2) {
                        // Bringing in a unit whose stat 10 is 1 in place of one whose stat is 0
                        // sets the slot value to 1. Taking out a stat-1 unit sets it to 0. Any
                        // other swap leaves it unchanged.
                        if (isBase1) byteTable[lastDelta + 9] = 1;
                    } else if (isBase1) {
                        byteTable[lastDelta + 9] = 0;
                    }
                }
                cursorLimit[1] = 0;
                comboCount[1] = 0;
                cursorPos[1] = 0;
                cursorPos[0] = lastDelta;
                // The window shows at most three rows.
                int visMax = (itemCount[0] < 3) ? itemCount[0] : 3;
                if (lastDelta < cursorLimit[0] || lastDelta >= cursorLimit[0] + visMax) {
                    // Brings the returned-to row into view. It goes at the top of the window
                    // unless that would run past the end: with 9 items and lastDelta 7 the window
                    // starts at 6 and comboCount becomes 1.
                    cursorLimit[0] = (short) ((lastDelta < itemCount[0] - 3) ? lastDelta : itemCount[0] - 3);
                }
                comboCount[0] = (byte) (cursorPos[0] - cursorLimit[0]);
                lastDelta = -1;
                activeList = 0;
            } else {
                if (lastDelta != -1) {
                    if (rotation) {
                        byte tmp = levelDeltas[lastDelta];
                        levelDeltas[lastDelta] = levelDeltas[cursorPos[0]];
                        levelDeltas[cursorPos[0]] = tmp;
                    } else {
                        byte tmp = byteTable[lastDelta];
                        byteTable[lastDelta] = byteTable[cursorPos[0]];
                        byteTable[cursorPos[0]] = tmp;
                        // Entries from 9 on hold a per-slot value for the first nine, so both
                        // halves are swapped to keep each value with its unit.
                        byte t2 = byteTable[lastDelta + 9];
                        byteTable[lastDelta + 9] = byteTable[cursorPos[0] + 9];
                        byteTable[cursorPos[0] + 9] = t2;
                    }
                    lastDelta = -1;
                } else {
                    lastDelta = cursorPos[0];
                }
            }
            needsRedraw = false;
        } else if (gameMode < 2 || (keyMask & 32768) == 0) {
            if ((keyMask & 32768) != 0) {
                playTrack(15, false);
                loadUnit(239);
                setScreenType(returnState, 72);
            }
        } else {
            System.gc();
            playTrack(15, false);
            saveOptions();
            needsRedraw = false;
            cursorPos[0] = 0;
            nextState = 65;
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
            for (pos = 0; pos < 5 && levelDeltas[pos] != value; pos++) {}
            if (pos >= 5) {
                result[count++] = (byte) value;
            }
        }
        return result;
    }

    private static void moveCursorUp() {
        // comboCount is the row inside the visible window and cursorLimit the first visible row.
        // Moving above the window scrolls it up one, unless the cursor is already at row 0.
        comboCount[activeList]--;
        if (comboCount[activeList] < 0) {
            if (cursorPos[activeList] > 0) {
                cursorLimit[activeList]--;
            }
            comboCount[activeList] = 0;
        }
        cursorPos[activeList]--;
        if (cursorPos[activeList] < 0) {
            cursorPos[activeList] = 0;
        }
        needsRedraw = false;
    }

    private static void moveCursorDown(int totalVisible) {
        int vis = (itemCount[activeList] < totalVisible) ? itemCount[activeList] : totalVisible;
        comboCount[activeList]++;
        // At the bottom of the window the list scrolls down while rows remain: with 9 items and 3
        // visible, cursorLimit stops at 6.
        if (comboCount[activeList] >= vis) {
            if (cursorLimit[activeList] < itemCount[activeList] - vis) {
                cursorLimit[activeList]++;
            }
            comboCount[activeList]--;
        }
        cursorPos[activeList]++;
        // Clamp to the last item.
        if (cursorPos[activeList] >= itemCount[activeList]) {
            cursorPos[activeList]--;
        }
        needsRedraw = false;
    }

    private static void handleCursorMove(boolean rotation) {
        if ((keyMask & 262152) != 0) {
            moveCursorUp();
        } else if ((keyMask & 0x200200) != 0) {
            moveCursorDown(3);
        } else if ((keyMask & 1573024) != 0 && lastDelta != -1) {
            boolean ok = true;
            // In the lineup, a marked unit whose stat 10 is 1 cannot be taken over to the second
            // list.
            if (!rotation && unitStats[byteTable[lastDelta]][10] == 1) {
                ok = false;
            }
            if (ok) {
                activeList = (activeList == 0) ? 1 : 0;
                needsRedraw = false;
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
            for (int row = cursorLimit[0]; row < cursorLimit[0] + vis; row++) {
                pos += (row + 1) + ".|";
                String piece;
                if (showCount) {
                    if (screenState != 28 || cardIndex[0] != -1) {
                        name += labels[11 + items[row]];
                        piece = "P|";
                        info += piece;
                        if (cursorPos[0] == row) selId = 11 + items[row];
                    }
                } else {
                    if (screenState == 27) {
                        piece = getStageName(byteTable[cursorIndex[0] + 9]);
                    } else if (screenState == 29) {
                        piece = "(" + findUnitByApId(items[row]).size + "B)";
                    } else {
                        piece = getStageName(items[row + 9]);
                    }
                    piece = piece + "|";
                    info += piece;
                    name += labels[items[row]];
                    if (cursorPos[0] == row) selId = items[row];
                }
                name += "|";
            }
        } else {
            name = readString(15138820);
        }
        // Height is 10 per row, with at least three rows, plus 30 for the frame. Three rows give
        // 60, and so does an empty list with vis 1.
        int h = 10 * ((vis >= 3) ? vis : 3) - (-30);
        drawPanelFrame(graphics, x, y, w, h, 0, label, 1, true);
        if (activeList == 0) {
            byte inset = 5;
            drawSmallRailBody(graphics, x + inset, y + 10 * comboCount[0] + 21, w - 10, 9);
        }
        int coord;
        // The marked row is highlighted only when it lies inside the visible window.
        if (lastDelta >= 0 && (coord = lastDelta - cursorLimit[0]) >= 0 && coord < vis) {
            graphics.setColor(15777792);
            graphics.fillRect(x + 5, y + 10 * coord + 21 - 1, w - 10, 11);
        }
        setSpacing(-2, 3, 10);
        if (screenState != 29) {
            drawTextLine(pos, 9, y + 21, 2, 0, graphics);
            coord = 18;
        } else {
            coord = x + 5;
        }
        drawTextLine(name, coord, y + 21, 2, 0, graphics);
        drawTextLine(info, x + w - 5 - 3, y + 21, 2, 2, graphics);
        coord = x + (w >> 1) - 1;
        drawScrollArrows(coord, y, y + h, 0, 3, false, false);
        return activeList == 0 ? selId : -1;
    }

    private static int drawPairList(int x, int y, int w, byte[] items, int isEnemy) {
        String data = readString(15138821);
        int vis = 1;
        int selId = -1;
        if (items != null) {
            data = "";
            vis = items.length;
            if (vis > 3) vis = 3;
            for (int row = cursorLimit[1]; row < cursorLimit[1] + vis; row++) {
                data = data + labels[isEnemy + items[row]] + "|";
            }
        } else {
            showHeader(1, true);
        }
        int h = 10 * ((vis >= 3) ? vis : 3) - (-30);
        drawPanelFrame(graphics, x, y, w, h, 0, readString(15138822), 1, true);
        if (items != null && activeList == 1) {
            selId = isEnemy + items[cursorPos[1]];
            drawSmallRailBody(graphics, x + 5, y + 10 * comboCount[1] + 21, w - 10, 9);
        } else {
            // An empty or inactive second list hands focus back to the first, so activeList never
            // stays on a list with nothing to select.
            activeList = 0;
        }
        drawTextLine(data, x + 5 + 1, y + 21, 2, 0, graphics);
        int arrowX = x + (w >> 1) - 1;
        drawScrollArrows(arrowX, y, y + h, 1, 3, false, false);
        return selId;
    }

}
