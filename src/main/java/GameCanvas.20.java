import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] sizeTable = { 6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12 };
    public static int activeTrack;
    public static int gameState;
    public static int cursorY;
    public static int pressedKey = -1;
    public static int viewY;
    public static int viewScroll;
    public static int ballX;
    public static int ballY;
    public static int ballSpeedX;
    public static int[] teamScores = new int[2];
    public static int dialogX;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static int aimY;
    public static short[][] textOffsets;
    public static short[][] textLengths;
    public static short[] textIds;
    public static byte[] teamIds = new byte[2];
    public static byte[][] teamStats;
    public static byte[][] teamSkills;
    public static byte[][] teamLineups;
    public static byte[] lineupOrder;
    public static int homeScore;
    public static int awayScore;
    public static int homeFouls;
    public static int awayFouls;
    public static Sprite goalAnim;
    public static byte[] pathFlags;
    public static byte[] fontHeights = { 18, 25 };
    public static int pathStep;
    public static int pathDirection = 1;
    public static int spinX;
    public static boolean screenDirty = true;
    public static boolean hudDirty = true;
    public static byte hudMode = 0;
    public static short[] fontWidths;
    public static short[][] glyphOffsets;
    public static short[][] glyphWidths;
    public static short[] glyphMap;
    public static int scrollMax;
    public static int scrollSpeed;
    public static int pageIndex;
    public static int pageCount;
    public static int lineHeight;
    public static short[] eventTimes;
    public static byte[] eventTypes;
    public static byte[] eventTeams;
    public static int zoomIndex;
    public static boolean zooming;
    public static int cornerCount;
    public static boolean hasSave;
    public static int tableSize;
    public static int tableRow;
    public static int tableScroll;
    public static byte[] tableOrder;
    public static byte[] halfGoals;
    public static byte[] halfShots;
    public static byte[] halfCorners;
    public static int possessionHome;
    public static int possessionAway;
    public static byte possessionTeam;
    public static byte[] squadOrder;
    public static int squadSize;
    public static byte[][][] squadStats;
    public static byte[][][][] seasonStats;
    public static int seasonIndex;
    public static int leagueIndex;
    public static int cupIndex;
    public static byte[] cupRounds;
    public static byte[] cupTeams;
    public static byte[] cupScores;
    public static byte[] cupWinners;
    public static boolean penalties;
    public static byte[] penaltyOrder;
    public static byte[] penaltyResults;
    public static int penaltyRound;
    public static int penaltyShooter;
    public static byte[] penaltyTaken;
    public static short[] penaltyAngles;
    public static short[] penaltyPowers;
    public static boolean keeperDived;
    public static byte barIndex;
    public static int tickLength;
    public static Sprite2[] drawList;
    public static byte inputDelay;

    private static void saveGame() {
        // Mode 0 keeps no game record. Modes 1 and 4 use records 3 and 14, and every other mode
        // uses record 8; loadGame picks the same ids.
        if (dialogX == 0) {
            return;
        }
        // The settings record is refreshed on every game save.
        saveSettings();
        int pos = 0;
        byte[] data = new byte[1360];
        byte[] sizes = new byte[4];
        if (teamSkills != null) {
            if (teamSkills[0] != null) {
                sizes[0] = (byte) teamSkills[0].length;
            }
            if (teamSkills[1] != null) {
                sizes[1] = (byte) teamSkills[1].length;
            }
        }
        if (teamLineups != null) {
            if (teamLineups[0] != null) {
                sizes[2] = (byte) teamLineups[0].length;
            }
            if (teamLineups[1] != null) {
                sizes[3] = (byte) teamLineups[1].length;
            }
        }
        data[pos++] = fontHeights[0];
        data[pos++] = fontHeights[1];
        data[pos++] = (byte) pageCount;
        data[pos++] = (byte) lineHeight;
        data[pos++] = (byte) pathStep;
        data[pos++] = (byte) scrollSpeed;
        data[pos++] = (byte) scrollMax;
        data[pos++] = (byte) pageIndex;
        data[pos++] = pathFlags[0];
        data[pos++] = pathFlags[1];
        data[pos++] = (byte) (soundEnabled ? 1 : 0);
        data[pos++] = (byte) awayScore;
        data[pos++] = (byte) homeScore;
        data[pos++] = (byte) homeFouls;
        data[pos++] = (byte) awayFouls;
        data[pos++] = teamIds[0];
        data[pos++] = teamIds[1];
        System.arraycopy(teamStats[0], 0, data, pos, 9);
        pos += 9;
        System.arraycopy(teamStats[1], 0, data, pos, 9);
        pos += 9;
        data[pos++] = lineupOrder[0];
        data[pos++] = lineupOrder[1];
        data[pos++] = cupRounds[0];
        data[pos++] = cupRounds[1];
        data[pos++] = cupTeams[0];
        data[pos++] = cupTeams[1];
        data[pos++] = cupScores[0];
        data[pos++] = cupScores[1];
        data[pos++] = cupWinners[0];
        data[pos++] = cupWinners[1];
        System.arraycopy(eventTypes, 0, data, pos, 20);
        pos += 20;
        pos = writeShort(data, pos, eventTimes[0]);
        pos = writeShort(data, pos, eventTimes[1]);
        for (int i = 0; i < textOffsets.length; i++) {
            for (int j = 18; j < 29; j++) {
                pos = writeShort(data, pos, textOffsets[i][j]);
            }
        }
        for (int i = 0; i < textLengths.length; i++) {
            for (int j = 17; j < 27; j++) {
                pos = writeShort(data, pos, textLengths[i][j]);
            }
        }
        // spawnY is read after resetCursors, so the stored positions reflect the reset. An empty
        // deck slot, card 0, is stored as -1.
        saveBestSlots();
        for (int i = 0; i < 3; i++) {
            if (eventTeams[i] == 0) {
                data[pos++] = -1;
            } else {
                data[pos++] = (byte) drawList[eventTeams[i]].playerId;
            }
        }
        for (int i = 0; i < 4; i++) {
            byte[][] source = (i < 2) ? teamSkills : teamLineups;
            // Each block is written as a length byte followed by its bytes. When the length byte
            // is not positive only that byte is written, and loadGame then sets the block to null.
            data[pos++] = sizes[i];
            if (sizes[i] > 0) {
                System.arraycopy(source[i & 1], 0, data, pos, sizes[i]);
                pos += sizes[i];
            }
        }
        if (penaltyOrder != null) {
            System.arraycopy(penaltyOrder, 0, data, pos, 18);
            pos += 18;
        }
        data[pos++] = (byte) spinX;
        data[pos++] = (byte) pathDirection;
        data[pos] = (byte) (screenDirty ? 1 : 0);
        if (dialogX == 1) {
            saveRecord(3, data, data.length);
        } else if (dialogX == 4) {
            saveRecord(14, data, data.length);
        } else {
            saveRecord(8, data, data.length);
        }
        System.gc();
    }

    private static void loadGame(boolean flag) {
        byte[] data;
        if ((data = readRecord(dialogX == 1 ? 3 : (dialogX == 4 ? 14 : 8))) != null) {
            int pos = 0;
            if (flag) {
                fontHeights[0] = data[pos++];
                fontHeights[1] = data[pos++];
                // applyChoices runs with the restored choices before the remaining fields are read
                // back.
                loadSprites(true);
                pageCount = data[pos++];
                lineHeight = data[pos++];
                pathStep = data[pos++];
                scrollSpeed = data[pos++];
                scrollMax = data[pos++];
                pageIndex = data[pos++];
                pathFlags[0] = data[pos++];
                pathFlags[1] = data[pos++];
                soundEnabled = data[pos++] == 1;
                awayScore = data[pos++];
                homeScore = data[pos++];
                homeFouls = data[pos++];
                awayFouls = data[pos++];
                teamIds[0] = data[pos++];
                teamIds[1] = data[pos++];
                System.arraycopy(data, pos, teamStats[0], 0, 9);
                pos += 9;
                System.arraycopy(data, pos, teamStats[1], 0, 9);
                pos += 9;
                lineupOrder[0] = data[pos++];
                lineupOrder[1] = data[pos++];
                cupRounds[0] = data[pos++];
                cupRounds[1] = data[pos++];
                cupTeams[0] = data[pos++];
                cupTeams[1] = data[pos++];
                cupScores[0] = data[pos++];
                cupScores[1] = data[pos++];
                cupWinners[0] = data[pos++];
                cupWinners[1] = data[pos++];
                System.arraycopy(data, pos, eventTypes, 0, 20);
                pos += 20;
                // Java evaluates the left operand first, so the first byte read is the low byte.
                // Words are stored low byte first, and the writer must keep that order.
                eventTimes[0] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                eventTimes[1] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                for (int i = 0; i < textOffsets.length; i++) {
                    for (int j = 18; j < 29; j++) {
                        textOffsets[i][j] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
                for (int i = 0; i < textLengths.length; i++) {
                    for (int j = 17; j < 27; j++) {
                        textLengths[i][j] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
                for (int i = 0; i < 3; i++) {
                    eventTeams[i] = data[pos++];
                }
                // A positive length byte allocates a fresh array of that size. Zero or below
                // leaves the block null, mirroring saveGame.
                for (int i = 0; i < 4; i++) {
                    byte size = data[pos++];
                    byte[][] target = (i < 2) ? teamSkills : teamLineups;
                    if (size > 0) {
                        target[i & 1] = new byte[size];
                        System.arraycopy(data, pos, target[i & 1], 0, size);
                        pos += size;
                    } else {
                        target[i & 1] = null;
                    }
                }
                penaltyOrder = new byte[18];
                System.arraycopy(data, pos, penaltyOrder, 0, 18);
                pos += 18;
                spinX = data[pos++];
                setTheme(spinX);
                pathDirection = data[pos++];
                screenDirty = data[pos] != 0;
                hudDirty = data[7] != 0;
                hudMode = data[8];
            } else {
                // Without the flag only the two choices and the position bytes are restored. They
                // come from the fixed offsets 0, 1 and 13 to 16, where saveGame writes them.
                fontHeights[0] = data[0];
                fontHeights[1] = data[1];
                homeFouls = data[13];
                awayFouls = data[14];
                teamIds[0] = data[15];
                teamIds[1] = data[16];
            }
            System.gc();
        }
    }

    private static void saveSettings() {
        byte[] data = new byte[9];
        int pos = 0;
        data[pos++] = (byte) activeTrack;
        data[pos++] = (byte) gameState;
        // This reduces to hasSave && blinkTimer <= 0. It stores 1 only when a save exists and
        // blinkTimer is not positive.
        data[pos++] = (byte) (zooming && (!zooming || zoomIndex <= 0) ? 1 : 0);
        data[pos++] = (byte) pathDirection;
        data[pos++] = (byte) (screenDirty ? 1 : 0);
        data[pos++] = (byte) (hasSave ? 1 : 0);
        data[pos++] = barIndex;
        data[pos++] = (byte) (hudDirty ? 1 : 0);
        data[pos++] = hudMode;
        saveRecord(2, data, data.length);
    }

    private static void saveHighScores() {
        // 4960 bytes is eight 620-byte blocks, the ones loadLevels addresses by j * 620. The
        // record is created zero-filled only when absent, so existing totals are kept.
        byte[] data = new byte[4960];
        if (dialogX == 4) {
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
        if (dialogX == 4) {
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
            for (int j = 0; j < seasonStats[i].length; j++) {
                for (int k = 0; k < seasonStats[i][j].length; k++) {
                    for (int m = 0; m < 5; m++) {
                        if (toArray) {
                            data[pos] = seasonStats[i][j][k][m];
                        } else {
                            seasonStats[i][j][k][m] = data[pos];
                        }
                        pos++;
                    }
                }
            }
        }
        if (!toArray) {
            squadOrder = new byte[8];
            fontWidths = new short[8];
            short[] ss = new short[8];
            for (int i = 0; i < 8; i++) {
                // Both increments move i, so each pass fills one pair. i 0 and 1 read row 0, i 2
                // and 3 read row 1, and so on up to row 3, so animTable[0] needs at least four
                // rows.
                ss[i++] = (short) seasonStats[0][i >> 1][0][0];
                ss[i] = (short) seasonStats[0][i >> 1][0][1];
            }
            // initialized is true only during this updateAnim call. loadOrder then receives the
            // eight values as updated.
            keeperDived = true;
            sortShorts(ss);
            keeperDived = false;
            for (int i = 0; i < 8; i++) {
                squadOrder[i] = (byte) ss[i];
            }
            fontWidths = null;
            System.gc();
        }
    }

    private static void saveOptions() {
        // 11 single bytes, two words, 5 level deltas and 30 flags fill exactly 50 bytes.
        byte[] data = new byte[50];
        int pos = 0;
        data[pos++] = (byte) squadSize;
        data[pos++] = (byte) pathStep;
        data[pos++] = (byte) lineHeight;
        data[pos++] = (byte) tableRow;
        data[pos++] = (byte) tableScroll;
        data[pos++] = (byte) tableSize;
        data[pos++] = (byte) dialogX;
        data[pos++] = (byte) seasonIndex;
        data[pos++] = (byte) leagueIndex;
        data[pos++] = (byte) cupIndex;
        data[pos++] = possessionTeam;
        pos = writeShort(data, pos, penaltyRound);
        pos = writeShort(data, pos, penaltyShooter);
        System.arraycopy(tableOrder, 0, data, pos, 5);
        pos += 5;
        System.arraycopy(penaltyResults, 0, data, pos, 30);
        if (dialogX == 4) {
            saveRecord(11, data, data.length);
        } else {
            saveRecord(6, data, data.length);
        }
        System.gc();
    }

    private static void loadOptions() {
        int id = 6;
        if (dialogX == 4) {
            id = 11;
        }
        if (hasRecord(id)) {
            byte[] data = readRecord(id);
            int pos = 0;
            squadSize = data[pos++];
            pathStep = data[pos++];
            lineHeight = data[pos++];
            tableRow = data[pos++];
            tableScroll = data[pos++];
            tableSize = data[pos++];
            // gameMode is replaced here, after the record id was chosen from the old value.
            dialogX = data[pos++];
            seasonIndex = data[pos++];
            leagueIndex = data[pos++];
            cupIndex = data[pos++];
            possessionTeam = data[pos++];
            // Only the low byte is masked, so the high byte is sign-extended. Stored bytes 0xFF,
            // 0xFF come back as -1, and values read back fall in -32768 to 32767.
            penaltyRound = (data[pos++] & 0xFF) + (data[pos++] << 8);
            penaltyShooter = (data[pos++] & 0xFF) + (data[pos++] << 8);
            tableOrder = new byte[5];
            System.arraycopy(data, pos, tableOrder, 0, 5);
            pos += 5;
            penaltyResults = new byte[30];
            System.arraycopy(data, pos, penaltyResults, 0, 30);
            System.gc();
        }
    }

    private static void saveMaps() {
        // Each bitmap takes 15 * 5 = 75 bytes, so 4350 bytes hold up to 58 bitmaps. Unused bytes
        // stay zero.
        byte[] data = new byte[4350];
        int pos = 0;
        for (int i = 0; i < squadSize; i++) {
            for (int j = 0; j < 15; j++) {
                for (int k = 0; k < 5; k++) {
                    data[pos++] = squadStats[i][j][k];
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
            writeLevelRows(i * 20, i * 9, fontHeights[i] * 620, data);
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
                writeShort(data, pos,
                        ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)) + textOffsets[statBase + i][j]);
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
                        writeShort(data, pos,
                                j == 25
                                        ? textLengths[dataBase + (i - 11)][j]
                                        : (data[pos] & 0xff)
                                                + ((data[pos + 1] & 0xff) << 8)
                                                + textLengths[dataBase + (i - 11)][j]);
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
                writeShort(data, pos - 16, second == 0 ? 0 : (lineHeight * first * 100) / second);
            }
        }
    }

    private static void loadLevels() {
        int id;
        if (hasRecord(id = dialogX == 4 ? 13 : 10)) {
            byte[] data = readRecord(id);
            for (int i = 0; i < 2; i++) {
                // A side's block is the position j whose loadOrder entry equals that side's
                // choice. When none matches, that side's totals are left unchanged.
                for (int j = 0; j < 8; j++) {
                    if (squadOrder[j] == fontHeights[i]) {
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
            if (eventTimes[0] > eventTimes[1]) {
                data[fontHeights[0] * 2 + 0]++;
                target = data;
                choice = fontHeights;
                index = 1;
            } else {
                data[fontHeights[1] * 2 + 0]++;
                target = data;
                choice = fontHeights;
                index = 0;
            }
            target[(choice[index]) * 2 + 1]++;
            saveRecord(5, data, data.length);
            System.gc();
        }
    }

    private static void advanceLoadStep(boolean flag, boolean flag2) {
        if (!musicEnabled) {
            drawScreen(0);
            musicEnabled = true;
        }
        drawMeter(194, 5, 15138816, false, 0);
        // phase2 advances on every call, so each call runs one loading step. Values without a case
        // only redraw the meter. Step 5 ends loading and picks nextState 28 or 27.
        switch (ballX++) {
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
                penalties = flag;
                int bonus;
                if (penalties) {
                    halfCorners[0] = 6;
                    halfGoals[0] = -1;
                    possessionHome = flag2 ? 72 : 270;
                    bonus = 17;
                } else {
                    halfCorners[0] = 8;
                    halfGoals[0] = -1;
                    possessionHome = flag2 ? 160 : 600;
                    bonus = 18;
                }
                possessionAway = bonus;
                // The scroll limit stays 10 below the bank size; for example 270 gives 260.
                // hitPoints and minHp both start at -1.
                penaltyPowers[0] = (short) (possessionHome - 10);
                halfShots[0] = halfGoals[0];
                return;
            }
            case 4:
                fontWidths = identityShorts(possessionHome);
                loadStage(flag2);
                return;
            case 5: {
                penaltyTaken[0] = 0;
                penaltyAngles[0] = 0;
                musicEnabled = false;
                inputDelay = flag2 ? (byte) 28 : (byte) 27;
                break;
            }
        }
    }

    private static void handleInput(boolean flag) {
        // needsRedraw is cleared after every handled key, so startPhase and enterState run again
        // on the next call.
        if (!musicEnabled) {
            drawScreen(1);
            drawRankTable(flag);
            musicEnabled = true;
        }
        if ((cornerCount & 0x80020) != 0) {
            byte[] hits;
            int index;
            byte value;
            // The cursor position is hitPoints + comboCount. These keys first lower hitPoints, but
            // no lower than minHp. Once comboCount is positive they lower comboCount instead.
            if (penaltyTaken[0] == 0) {
                halfGoals[0]--;
                if (halfGoals[0] < halfShots[0]) {
                    hits = halfGoals;
                    index = 0;
                    value = halfShots[0];
                } else {
                    musicEnabled = false;
                    return;
                }
            } else {
                hits = penaltyTaken;
                index = 0;
                value = (byte) (penaltyTaken[0] - 1);
            }
            hits[index] = value;
            musicEnabled = false;
            return;
        } else {
            if ((cornerCount & 0x100080) != 0) {
                halfGoals[0]++;
                // Past maxHp2 the extra steps go into comboCount, capped at 2, while hitPoints
                // stays at maxHp2.
                if (halfGoals[0] > halfCorners[0]) {
                    penaltyTaken[0]++;
                    if (penaltyTaken[0] >= 3) {
                        penaltyTaken[0] = 2;
                    }
                    halfGoals[0] = halfCorners[0];
                }
                musicEnabled = false;
                return;
            } else if ((cornerCount & 0x40008) != 0) {
                // Moves in steps of 5, kept between 0 and itemCount.
                penaltyAngles[0] = (short) (penaltyAngles[0] - 5);
                if (penaltyAngles[0] < 0) {
                    penaltyAngles[0] = 0;
                }
                musicEnabled = false;
                return;
            } else if ((cornerCount & 0x200200) != 0) {
                penaltyAngles[0] = (short) (penaltyAngles[0] + 5);
                if (penaltyAngles[0] > penaltyPowers[0]) {
                    penaltyAngles[0] = penaltyPowers[0];
                }
                musicEnabled = false;
                return;
            } else if ((cornerCount & 0x400040) != 0) {
                int index;
                int bankValue;
                boolean flag2;
                // A position of -1 passes index -1 with the flag set. Any other position selects
                // row menuHeight + position.
                if (halfGoals[0] + penaltyTaken[0] == -1) {
                    if (penalties) {
                        fillSortKeys(-1, possessionHome, true);
                    } else {
                        index = -1;
                        bankValue = possessionHome;
                        flag2 = true;
                        fillSortValues(index, bankValue, flag2);
                    }
                } else {
                    int row = possessionAway + halfGoals[0] + penaltyTaken[0];
                    // initialized is true only for row 19 of the select menu, and only for the
                    // updateAnim call below.
                    keeperDived = penalties && row == 19;
                    if (penalties) {
                        fillSortKeys(row, possessionHome, false);
                    } else {
                        index = row;
                        bankValue = possessionHome;
                        flag2 = false;
                        fillSortValues(index, bankValue, flag2);
                    }
                }
                sortShorts(glyphMap);
                keeperDived = false;
                penaltyAngles[0] = 0;
                musicEnabled = false;
                return;
            } else if ((cornerCount & 0x8000) != 0) {
                glyphOffsets = (short[][]) null;
                glyphWidths = (short[][]) null;
                glyphMap = null;
                fontWidths = null;
                textIds = null;
                glyphOffsets = (short[][]) null;
                glyphWidths = (short[][]) null;
                // Releases the tables, then loads hints for the same ids the loading step loaded
                // units for: 103 to 132 and 240.
                for (int i = 103; i < 133; i++) {
                    loadHint(i);
                }
                loadHint(240);
                finishLoad();
                teamScores[0] = 0;
                musicEnabled = false;
                setScreenType(3, 42);
            }
        }
    }
}
