import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] sizeTable = { 6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12 };
    public static int cacheSize;
    public static int cellCount;
    public static int menuIndex;
    public static int selectedIndex = -1;
    public static int bufferHeight;
    public static int outcome;
    public static int phase2;
    public static int timer;
    public static int screenState;
    public static int[] cursorPos = new int[2];
    public static int gameMode;
    public static boolean flagSet;
    public static boolean needsRedraw;
    public static int currentPhase;
    public static short[][] unitStats;
    public static short[][] unitData;
    public static short[] unitCosts;
    public static byte[] byteBuffer = new byte[2];
    public static byte[][] boardLayout;
    public static byte[][] dataBlocks;
    public static byte[][] craftItems;
    public static byte[] cardIndex;
    public static int cursorX;
    public static int cursorY;
    public static int heightK;
    public static int firstSide;
    public static Sprite activeStore;
    public static byte[] cursorIndex;
    public static byte[] choice2 = { 18, 25 };
    public static int difficulty2;
    public static int levelNumber = 1;
    public static int sliderPos;
    public static boolean soundOn2 = true;
    public static boolean canRetry = true;
    public static byte difficultyLevel = 0;
    public static short[] order;
    public static short[][] animTableAlt;
    public static short[][] buildingStats;
    public static short[] rankValues;
    public static int comboCount3;
    public static int balls;
    public static int armor;
    public static int bannerTimer;
    public static int exp;
    public static short[] scores;
    public static byte[] histogram;
    public static byte[] deckCards;
    public static int blinkTimer;
    public static boolean hasSave;
    public static int keyMask;
    public static boolean finished;
    public static int bestRank;
    public static int currentLevel;
    public static int sceneId;
    public static byte[] levelDeltas;
    public static byte[] hitPoints;
    public static byte[] minHp;
    public static byte[] maxHp2;
    public static int bankIndex;
    public static int menuHeight;
    public static byte flagByte;
    public static byte[] loadOrder;
    public static int bitmapCount;
    public static byte[][][] frameTable;
    public static byte[][][][] animTable;
    public static int bgWidth;
    public static int bgHeight;
    public static int drawCount;
    public static byte[] bonusA;
    public static byte[] bonusB;
    public static byte[] bonusC;
    public static byte[] bonusD;
    public static boolean inSelectMenu;
    public static byte[] byteTable;
    public static byte[] flagTable;
    public static int activeCount;
    public static int bonusTime;
    public static byte[] comboCount;
    public static short[] cursorLimit;
    public static short[] itemCount;
    public static boolean initialized;
    public static byte checksum;
    public static int gridSize;
    public static Sprite2[] units;
    public static byte nextState;

    private static void saveGame() {
        // Mode 0 keeps no game record. Modes 1 and 4 use records 3 and 14, and every other mode
        // uses record 8; loadGame picks the same ids.
        if (gameMode == 0) {
            return;
        }
        // The settings record is refreshed on every game save.
        saveSettings();
        int pos = 0;
        byte[] data = new byte[1360];
        byte[] sizes = new byte[4];
        if (dataBlocks != null) {
            if (dataBlocks[0] != null) {
                sizes[0] = (byte) dataBlocks[0].length;
            }
            if (dataBlocks[1] != null) {
                sizes[1] = (byte) dataBlocks[1].length;
            }
        }
        if (craftItems != null) {
            if (craftItems[0] != null) {
                sizes[2] = (byte) craftItems[0].length;
            }
            if (craftItems[1] != null) {
                sizes[3] = (byte) craftItems[1].length;
            }
        }
        data[pos++] = choice2[0];
        data[pos++] = choice2[1];
        data[pos++] = (byte) bannerTimer;
        data[pos++] = (byte) exp;
        data[pos++] = (byte) difficulty2;
        data[pos++] = (byte) balls;
        data[pos++] = (byte) comboCount3;
        data[pos++] = (byte) armor;
        data[pos++] = cursorIndex[0];
        data[pos++] = cursorIndex[1];
        data[pos++] = (byte) (flagSet ? 1 : 0);
        data[pos++] = (byte) cursorY;
        data[pos++] = (byte) cursorX;
        data[pos++] = (byte) heightK;
        data[pos++] = (byte) firstSide;
        data[pos++] = byteBuffer[0];
        data[pos++] = byteBuffer[1];
        System.arraycopy(boardLayout[0], 0, data, pos, 9);
        pos += 9;
        System.arraycopy(boardLayout[1], 0, data, pos, 9);
        pos += 9;
        data[pos++] = cardIndex[0];
        data[pos++] = cardIndex[1];
        data[pos++] = bonusA[0];
        data[pos++] = bonusA[1];
        data[pos++] = bonusB[0];
        data[pos++] = bonusB[1];
        data[pos++] = bonusC[0];
        data[pos++] = bonusC[1];
        data[pos++] = bonusD[0];
        data[pos++] = bonusD[1];
        System.arraycopy(histogram, 0, data, pos, 20);
        pos += 20;
        pos = putWord(data, pos, scores[0]);
        pos = putWord(data, pos, scores[1]);
        for (int i = 0; i < unitStats.length; i++) {
            for (int j = 18; j < 29; j++) {
                pos = putWord(data, pos, unitStats[i][j]);
            }
        }
        for (int i = 0; i < unitData.length; i++) {
            for (int j = 17; j < 27; j++) {
                pos = putWord(data, pos, unitData[i][j]);
            }
        }
        // spawnY is read after resetCursors, so the stored positions reflect the reset. An empty
        // deck slot, card 0, is stored as -1.
        resetCursors();
        for (int i = 0; i < 3; i++) {
            if (deckCards[i] == 0) {
                data[pos++] = -1;
            } else {
                data[pos++] = (byte) units[deckCards[i]].spawnY;
            }
        }
        for (int i = 0; i < 4; i++) {
            byte[][] source = (i < 2) ? dataBlocks : craftItems;
            // Each block is written as a length byte followed by its bytes. When the length byte
            // is not positive only that byte is written, and loadGame then sets the block to null.
            data[pos++] = sizes[i];
            if (sizes[i] > 0) {
                System.arraycopy(source[i & 1], 0, data, pos, sizes[i]);
                pos += sizes[i];
            }
        }
        if (byteTable != null) {
            System.arraycopy(byteTable, 0, data, pos, 18);
            pos += 18;
        }
        data[pos++] = (byte) sliderPos;
        data[pos++] = (byte) levelNumber;
        data[pos] = (byte) (soundOn2 ? 1 : 0);
        if (gameMode == 1) {
            saveRecord(3, data, data.length);
        } else if (gameMode == 4) {
            saveRecord(14, data, data.length);
        } else {
            saveRecord(8, data, data.length);
        }
        System.gc();
    }

    private static void loadGame(boolean flag) {
        byte[] data;
        if ((data = readRecord(gameMode == 1 ? 3 : (gameMode == 4 ? 14 : 8))) != null) {
            int pos = 0;
            if (flag) {
                choice2[0] = data[pos++];
                choice2[1] = data[pos++];
                // applyChoices runs with the restored choices before the remaining fields are read
                // back.
                applyChoices(true);
                bannerTimer = data[pos++];
                exp = data[pos++];
                difficulty2 = data[pos++];
                balls = data[pos++];
                comboCount3 = data[pos++];
                armor = data[pos++];
                cursorIndex[0] = data[pos++];
                cursorIndex[1] = data[pos++];
                flagSet = data[pos++] == 1;
                cursorY = data[pos++];
                cursorX = data[pos++];
                heightK = data[pos++];
                firstSide = data[pos++];
                byteBuffer[0] = data[pos++];
                byteBuffer[1] = data[pos++];
                System.arraycopy(data, pos, boardLayout[0], 0, 9);
                pos += 9;
                System.arraycopy(data, pos, boardLayout[1], 0, 9);
                pos += 9;
                cardIndex[0] = data[pos++];
                cardIndex[1] = data[pos++];
                bonusA[0] = data[pos++];
                bonusA[1] = data[pos++];
                bonusB[0] = data[pos++];
                bonusB[1] = data[pos++];
                bonusC[0] = data[pos++];
                bonusC[1] = data[pos++];
                bonusD[0] = data[pos++];
                bonusD[1] = data[pos++];
                System.arraycopy(data, pos, histogram, 0, 20);
                pos += 20;
                // Java evaluates the left operand first, so the first byte read is the low byte.
                // Words are stored low byte first, and the writer must keep that order.
                scores[0] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                scores[1] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                for (int i = 0; i < unitStats.length; i++) {
                    for (int j = 18; j < 29; j++) {
                        unitStats[i][j] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
                for (int i = 0; i < unitData.length; i++) {
                    for (int j = 17; j < 27; j++) {
                        unitData[i][j] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
                for (int i = 0; i < 3; i++) {
                    deckCards[i] = data[pos++];
                }
                // A positive length byte allocates a fresh array of that size. Zero or below
                // leaves the block null, mirroring saveGame.
                for (int i = 0; i < 4; i++) {
                    byte size = data[pos++];
                    byte[][] target = (i < 2) ? dataBlocks : craftItems;
                    if (size > 0) {
                        target[i & 1] = new byte[size];
                        System.arraycopy(data, pos, target[i & 1], 0, size);
                        pos += size;
                    } else {
                        target[i & 1] = null;
                    }
                }
                byteTable = new byte[18];
                System.arraycopy(data, pos, byteTable, 0, 18);
                pos += 18;
                sliderPos = data[pos++];
                setTheme(sliderPos);
                levelNumber = data[pos++];
                soundOn2 = data[pos] != 0;
                canRetry = data[7] != 0;
                difficultyLevel = data[8];
            } else {
                // Without the flag only the two choices and the position bytes are restored. They
                // come from the fixed offsets 0, 1 and 13 to 16, where saveGame writes them.
                choice2[0] = data[0];
                choice2[1] = data[1];
                heightK = data[13];
                firstSide = data[14];
                byteBuffer[0] = data[15];
                byteBuffer[1] = data[16];
            }
            System.gc();
        }
    }

    private static void saveSettings() {
        byte[] data = new byte[9];
        int pos = 0;
        data[pos++] = (byte) cacheSize;
        data[pos++] = (byte) cellCount;
        // This reduces to hasSave && blinkTimer <= 0. It stores 1 only when a save exists and
        // blinkTimer is not positive.
        data[pos++] = (byte) (hasSave && (!hasSave || blinkTimer <= 0) ? 1 : 0);
        data[pos++] = (byte) levelNumber;
        data[pos++] = (byte) (soundOn2 ? 1 : 0);
        data[pos++] = (byte) (finished ? 1 : 0);
        data[pos++] = checksum;
        data[pos++] = (byte) (canRetry ? 1 : 0);
        data[pos++] = difficultyLevel;
        saveRecord(2, data, data.length);
    }

    private static void saveHighScores() {
        // 4960 bytes is eight 620-byte blocks, the ones loadLevels addresses by j * 620. The
        // record is created zero-filled only when absent, so existing totals are kept.
        byte[] data = new byte[4960];
        if (gameMode == 4) {
            if (!hasRecord(13)) {
                saveRecord(13, data, data.length);
            }
        } else if (!hasRecord(10)) {
            saveRecord(10, data, data.length);
        }
        System.gc();
    }

    private static void saveStats() {
        if (hasRecord(5)) {
            return;
        }
        // Created once, zero-filled. saveRanking only updates it when it exists.
        byte[] data = new byte[60];
        saveRecord(5, data, data.length);
        System.gc();
    }

    private static void saveProgress() {
        byte[] data;
        // transferTiles copies five bytes for each entry of animTable[0] to animTable[2] into the
        // 205-byte buffer.
        transferTiles(data = new byte[205], true);
        if (gameMode == 4) {
            saveRecord(12, data, data.length);
            readRecord(12);
        } else {
            saveRecord(7, data, data.length);
        }
        System.gc();
    }

    private static void transferTiles(byte[] data, boolean toArray) {
        int pos = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < animTable[i].length; j++) {
                for (int k = 0; k < animTable[i][j].length; k++) {
                    for (int m = 0; m < 5; m++) {
                        if (toArray) {
                            data[pos] = animTable[i][j][k][m];
                        } else {
                            animTable[i][j][k][m] = data[pos];
                        }
                        pos++;
                    }
                }
            }
        }
        if (!toArray) {
            loadOrder = new byte[8];
            order = new short[8];
            short[] ss = new short[8];
            for (int i = 0; i < 8; i++) {
                // Both increments move i, so each pass fills one pair. i 0 and 1 read row 0, i 2
                // and 3 read row 1, and so on up to row 3, so animTable[0] needs at least four
                // rows.
                ss[i++] = (short) animTable[0][i >> 1][0][0];
                ss[i] = (short) animTable[0][i >> 1][0][1];
            }
            // initialized is true only during this updateAnim call. loadOrder then receives the
            // eight values as updated.
            initialized = true;
            updateAnim(ss);
            initialized = false;
            for (int i = 0; i < 8; i++) {
                loadOrder[i] = (byte) ss[i];
            }
            order = null;
            System.gc();
        }
    }

    private static void saveOptions() {
        // 11 single bytes, two words, 5 level deltas and 30 flags fill exactly 50 bytes.
        byte[] data = new byte[50];
        int pos = 0;
        data[pos++] = (byte) bitmapCount;
        data[pos++] = (byte) difficulty2;
        data[pos++] = (byte) exp;
        data[pos++] = (byte) currentLevel;
        data[pos++] = (byte) sceneId;
        data[pos++] = (byte) bestRank;
        data[pos++] = (byte) gameMode;
        data[pos++] = (byte) bgWidth;
        data[pos++] = (byte) bgHeight;
        data[pos++] = (byte) drawCount;
        data[pos++] = flagByte;
        pos = putWord(data, pos, activeCount);
        pos = putWord(data, pos, bonusTime);
        System.arraycopy(levelDeltas, 0, data, pos, 5);
        pos += 5;
        System.arraycopy(flagTable, 0, data, pos, 30);
        if (gameMode == 4) {
            saveRecord(11, data, data.length);
        } else {
            saveRecord(6, data, data.length);
        }
        System.gc();
    }

    private static void loadOptions() {
        int id = 6;
        if (gameMode == 4) {
            id = 11;
        }
        if (hasRecord(id)) {
            byte[] data = readRecord(id);
            int pos = 0;
            bitmapCount = data[pos++];
            difficulty2 = data[pos++];
            exp = data[pos++];
            currentLevel = data[pos++];
            sceneId = data[pos++];
            bestRank = data[pos++];
            // gameMode is replaced here, after the record id was chosen from the old value.
            gameMode = data[pos++];
            bgWidth = data[pos++];
            bgHeight = data[pos++];
            drawCount = data[pos++];
            flagByte = data[pos++];
            // Only the low byte is masked, so the high byte is sign-extended. Stored bytes 0xFF,
            // 0xFF come back as -1, and values read back fall in -32768 to 32767.
            activeCount = (data[pos++] & 0xFF) + (data[pos++] << 8);
            bonusTime = (data[pos++] & 0xFF) + (data[pos++] << 8);
            levelDeltas = new byte[5];
            System.arraycopy(data, pos, levelDeltas, 0, 5);
            pos += 5;
            flagTable = new byte[30];
            System.arraycopy(data, pos, flagTable, 0, 30);
            System.gc();
        }
    }

    private static void saveMaps() {
        // Each bitmap takes 15 * 5 = 75 bytes, so 4350 bytes hold up to 58 bitmaps. Unused bytes
        // stay zero.
        byte[] data = new byte[4350];
        int pos = 0;
        for (int i = 0; i < bitmapCount; i++) {
            for (int j = 0; j < 15; j++) {
                for (int k = 0; k < 5; k++) {
                    data[pos++] = frameTable[i][j][k];
                }
            }
        }
        saveRecord(4, data, data.length);
        System.gc();
    }

    private static void saveLevels() {
        for (int i = 0; i < 2; i++) {
            // The record is reread on each pass, so the second side adds onto what the first pass
            // saved. This matters when both choices share a block.
            byte[] data = readRecord(9);
            writeLevelRows(i * 20, i * 9, choice2[i] * 620, data);
            saveRecord(9, data, data.length);
        }
        System.gc();
    }

    // Adds the current statistics to the 16-bit totals stored in the record from the given offset.
    private static void writeLevelRows(int statBase, int dataBase, int offset, byte[] data) {
        // One block is 620 bytes: 20 rows of 11 words (440) plus 9 rows of 10 words (180). Per
        // side, statBase steps by 20 and dataBase by 9.
        int pos = offset;
        for (int i = 0; i < 20; i++) {
            for (int j = 18; j < 29; j++) {
                putWord(data, pos,
                        ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)) + unitStats[statBase + i][j]);
                pos += 2;
            }
            // Rows 11 to 19 also carry ten unitData words, indexes 17 to 26, taken from unitData
            // rows dataBase to dataBase + 8. Slot 19 is skipped because it is derived below, and
            // slot 25 is overwritten rather than added to.
            if (i >= 11) {
                for (int j = 17; j < 27; j++) {
                    if (j == 19) {
                        pos += 2;
                    } else {
                        putWord(data, pos,
                                j == 25
                                        ? unitData[dataBase + (i - 11)][j]
                                        : (data[pos] & 0xff)
                                                + ((data[pos + 1] & 0xff) << 8)
                                                + unitData[dataBase + (i - 11)][j]);
                        pos += 2;
                    }
                }
                // The three words just written sit at the slots for indexes 19, 20 and 21, at
                // pos-16, pos-14 and pos-12 from the end of the ten-word group. Slot 19 becomes
                // exp * total21 * 100 / total20, or 0 while total20 is 0. For example exp 3,
                // total21 50 and total20 200 give 75.
                int first =
                        (data[pos - 12] & 0xFF) + ((data[(pos - 12) + 1] & 0xFF) << 8);
                int second =
                        (data[pos - 14] & 0xFF) + ((data[(pos - 14) + 1] & 0xFF) << 8);
                putWord(data, pos - 16, second == 0 ? 0 : (exp * first * 100) / second);
            }
        }
    }

    private static void loadLevels() {
        int id;
        if (hasRecord(id = gameMode == 4 ? 13 : 10)) {
            byte[] data = readRecord(id);
            for (int i = 0; i < 2; i++) {
                // A side's block is the position j whose loadOrder entry equals that side's
                // choice. When none matches, that side's totals are left unchanged.
                for (int j = 0; j < 8; j++) {
                    if (loadOrder[j] == choice2[i]) {
                        writeLevelRows(i * 20, i * 9, j * 620, data);
                        break;
                    }
                }
            }
            saveRecord(id, data, data.length);
            System.gc();
        }
    }

    // Counts a win for the side with the higher score and a loss for the other side.
    private static void saveRanking() {
        // Record 5 holds two byte counters per choice, wins at choice * 2 and losses at choice * 2
        // + 1. Its 60 bytes cover choices 0 to 29. A counter wraps from 127 to -128.
        if (hasRecord(5)) {
            byte[] data = readRecord(5);
            byte[] target;
            byte[] choice;
            int index;
            // Equal scores fall to the else branch, so a tie counts as a win for choice2[1] and a
            // loss for choice2[0].
            if (scores[0] > scores[1]) {
                data[choice2[0] * 2 + 0]++;
                target = data;
                choice = choice2;
                index = 1;
            } else {
                data[choice2[1] * 2 + 0]++;
                target = data;
                choice = choice2;
                index = 0;
            }
            target[(choice[index]) * 2 + 1]++;
            saveRecord(5, data, data.length);
            System.gc();
        }
    }

    private static void advanceLoadStep(boolean flag, boolean flag2) {
        if (!needsRedraw) {
            startPhase(0);
            needsRedraw = true;
        }
        drawMeter(194, 5, 15138816, false, 0);
        // phase2 advances on every call, so each call runs one loading step. Values without a case
        // only redraw the meter. Step 5 ends loading and picks nextState 28 or 27.
        switch (phase2++) {
            case 1: {
                for (int i = 103; i < 133; i++) {
                    loadUnit(i);
                }
                loadUnit(240);
                return;
            }
            case 2: {
                finishLoad();
                return;
            }
            case 3: {
                inSelectMenu = flag;
                int bonus;
                if (inSelectMenu) {
                    maxHp2[0] = 6;
                    hitPoints[0] = -1;
                    bankIndex = flag2 ? 72 : 270;
                    bonus = 17;
                } else {
                    maxHp2[0] = 8;
                    hitPoints[0] = -1;
                    bankIndex = flag2 ? 160 : 600;
                    bonus = 18;
                }
                menuHeight = bonus;
                // The scroll limit stays 10 below the bank size; for example 270 gives 260.
                // hitPoints and minHp both start at -1.
                itemCount[0] = (short) (bankIndex - 10);
                minHp[0] = hitPoints[0];
                return;
            }
            case 4:
                order = identityShorts(bankIndex);
                loadStage(flag2);
                return;
            case 5: {
                comboCount[0] = 0;
                cursorLimit[0] = 0;
                needsRedraw = false;
                nextState = flag2 ? (byte) 28 : (byte) 27;
                break;
            }
        }
    }

    private static void handleInput(boolean flag) {
        // needsRedraw is cleared after every handled key, so startPhase and enterState run again
        // on the next call.
        if (!needsRedraw) {
            startPhase(1);
            enterState(flag);
            needsRedraw = true;
        }
        if ((keyMask & 0x80020) != 0) {
            byte[] hits;
            int index;
            byte value;
            // The cursor position is hitPoints + comboCount. These keys first lower hitPoints, but
            // no lower than minHp. Once comboCount is positive they lower comboCount instead.
            if (comboCount[0] == 0) {
                hitPoints[0]--;
                if (hitPoints[0] < minHp[0]) {
                    hits = hitPoints;
                    index = 0;
                    value = minHp[0];
                } else {
                    needsRedraw = false;
                    return;
                }
            } else {
                hits = comboCount;
                index = 0;
                value = (byte) (comboCount[0] - 1);
            }
            hits[index] = value;
            needsRedraw = false;
            return;
        } else {
            if ((keyMask & 0x100080) != 0) {
                hitPoints[0]++;
                // Past maxHp2 the extra steps go into comboCount, capped at 2, while hitPoints
                // stays at maxHp2.
                if (hitPoints[0] > maxHp2[0]) {
                    comboCount[0]++;
                    if (comboCount[0] >= 3) {
                        comboCount[0] = 2;
                    }
                    hitPoints[0] = maxHp2[0];
                }
                needsRedraw = false;
                return;
            } else if ((keyMask & 0x40008) != 0) {
                // Moves in steps of 5, kept between 0 and itemCount.
                cursorLimit[0] = (short) (cursorLimit[0] - 5);
                if (cursorLimit[0] < 0) {
                    cursorLimit[0] = 0;
                }
                needsRedraw = false;
                return;
            } else if ((keyMask & 0x200200) != 0) {
                cursorLimit[0] = (short) (cursorLimit[0] + 5);
                if (cursorLimit[0] > itemCount[0]) {
                    cursorLimit[0] = itemCount[0];
                }
                needsRedraw = false;
                return;
            } else if ((keyMask & 0x400040) != 0) {
                int index;
                int bankValue;
                boolean flag2;
                // A position of -1 passes index -1 with the flag set. Any other position selects
                // row menuHeight + position.
                if (hitPoints[0] + comboCount[0] == -1) {
                    if (inSelectMenu) {
                        fillSortKeys(-1, bankIndex, true);
                    } else {
                        index = -1;
                        bankValue = bankIndex;
                        flag2 = true;
                        fillSortValues(index, bankValue, flag2);
                    }
                } else {
                    int row = menuHeight + hitPoints[0] + comboCount[0];
                    // initialized is true only for row 19 of the select menu, and only for the
                    // updateAnim call below.
                    initialized = inSelectMenu && row == 19;
                    if (inSelectMenu) {
                        fillSortKeys(row, bankIndex, false);
                    } else {
                        index = row;
                        bankValue = bankIndex;
                        flag2 = false;
                        fillSortValues(index, bankValue, flag2);
                    }
                }
                updateAnim(rankValues);
                initialized = false;
                cursorLimit[0] = 0;
                needsRedraw = false;
                return;
            } else if ((keyMask & 0x8000) != 0) {
                animTableAlt = (short[][]) null;
                buildingStats = (short[][]) null;
                rankValues = null;
                order = null;
                unitCosts = null;
                animTableAlt = (short[][]) null;
                buildingStats = (short[][]) null;
                // Releases the tables, then loads hints for the same ids the loading step loaded
                // units for: 103 to 132 and 240.
                for (int i = 103; i < 133; i++) {
                    loadHint(i);
                }
                loadHint(240);
                finishLoad();
                cursorPos[0] = 0;
                needsRedraw = false;
                setScreenType(3, 42);
            }
        }
    }
}
