import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
    public static int cacheKey;
    public static byte mapLayer;
    public static int cursorX;
    public static byte[] levelBytes = new byte[2491];
    public static Image backgroundImage;
    public static int playerAngle;
    public static int playerLane;
    public static int playerLap;
    public static int[][] arcPath = {{1536, 29696}, {53760, 12288}, {107520, 12288}, {159744, 29696}};
    public static int ballX;
    public static int ballSpeedX;
    public static int ballSpeedY;
    public static int[] teamScores = new int[2];
    public static Sprite2 leadObject;
    public static Sprite2 secondObject;
    public static Sprite2 thirdObject;
    public static int animationCount;
    public static byte menuIndex;
    public static boolean dialogOpen;
    public static int dialogX;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean hintsEnabled;
    public static boolean replayEnabled;
    public static Sprite2 focusObject;
    public static short[][] textOffsets;
    public static short[][] textLengths;
    public static short[] textIds;
    public static String[] teamNames;
    public static byte[][] teamStats;
    public static byte[] lineupOrder;
    public static int homeScore;
    public static int awayScore;
    public static int homeFouls;
    public static int awayFouls;
    public static boolean firstHalf = true;
    public static Sprite cursorAnim;
    public static Sprite arrowAnim;
    public static long lastTick = 0L;
    public static Sprite flagAnim;
    public static byte[] pathFlags;
    public static int statIndex;
    public static int statTimer;
    public static int[] hudColors;
    public static int hudX;
    public static Random random;
    public static int effectX;
    public static short[] fontWidths;
    public static short[][] glyphOffsets;
    public static short[][] glyphWidths;
    public static short[][] glyphHeights;
    public static short[] glyphMap;
    public static String messageText;
    public static int messageX;
    public static int messageY;
    public static int messageTimer;
    public static boolean messageVisible;
    public static int scrollMax;
    public static int scrollSpeed;
    public static int pageIndex;
    public static int pageCount;
    public static short[] eventTimes;
    public static byte[] eventTypes;
    public static byte[] eventTeams;
    public static byte[] eventPlayers;
    public static Sprite2 eventObject;
    public static int splashTimer;
    public static String[][] saveInfo;
    public static byte[][][] squadStats;
    public static byte[][][][] seasonStats;
    public static int cupIndex;
    // Group number of each of the 30 pairs.
    private static final byte[] fixtureSeeds;
    public static int penaltyRound;
    public static int penaltyShooter;
    public static int penaltyX;
    public static int penaltyY;
    public static int penaltyTimer;
    public static int trainingIndex;
    public static int trainingTimer;
    public static byte[] trainingOrder;
    public static int tickLength;
    public static int fps;
    public static Sprite2[] drawList;
    public static byte inputDelay;
    public static int lastKey;

    private static void computePairRatings() {

        // Nothing is done unless record 5 is present.
        if (!hasRecord(5)) {
            return;
        }

        // Two bytes per pair are read: columns 0 and 1.
        byte[] saveData = readRecord(5);
        glyphHeights = new short[30][4];
        int readPos = 0;

        // Column 2 holds column 0's share of columns 0 + 1, scaled by 1000.
        // Pairs whose two counts are both zero get 0.
        for (int pair = 0; pair < 30; pair++) {

            for (int stat = 0; stat < 2; stat++) {
                // Columns 0 and 1 keep the signed byte, so a stored 0xC8 reads as -56 here and in
                // the group comparisons. Only the column 2 calculation treats it as 200.
                glyphHeights[pair][stat] = (short) saveData[readPos++];
            }
            // The counts are masked with 0xff so they are summed as unsigned bytes.
            int toolCount = (glyphHeights[pair][0] & 0xff) + (glyphHeights[pair][1] & 0xff);
            glyphHeights[pair][2] = (toolCount == 0)
                    ? 0
                    : (short) ((glyphHeights[pair][0] & 0xff) * 1000 / toolCount);

        }

        System.gc();

        // Indices of the pairs that belong to the group being processed.
        byte[] memberBuf = new byte[6];

        // The 30 pairs are split into 6 groups by groupIndex.
        for (int g = 0; g < 6; g++) {

            // Values of the group's best pair: highest column 2, ties broken by column 0.
            short winnerWinRate2 = 0;
            short bestScore2 = 0;
            short winnerLoseRate2 = 0;
            int memberCount = 0;

            int anyWinRateGreaterThanZero = 0; // 1 once a member has a positive column 0

            for (byte k = 0; k < 30; k++) {
                if (fixtureSeeds[k] == g) {
                    memberBuf[memberCount++] = k;

                    if (glyphHeights[k][0] > 0) {
                        anyWinRateGreaterThanZero = 1;
                    }

                    // The best values start at 0. A pair wins only with a positive column 2, or
                    // with column 2 of 0 and a positive column 0. If no pair does, the chosen
                    // values stay 0.
                    if (glyphHeights[k][2] > bestScore2
                            || (glyphHeights[k][2] == bestScore2 && glyphHeights[k][0] > winnerWinRate2)) {
                        winnerWinRate2 = glyphHeights[k][0];
                        winnerLoseRate2 = glyphHeights[k][1];
                        bestScore2 = glyphHeights[k][2];
                    }
                }
            }

            // No member has a positive column 0: the pair with the lowest column 1 is used instead.
            if (anyWinRateGreaterThanZero == 0) {
                // 9999 is above any byte value, so the first member always replaces it. An empty
                // group leaves the chosen values at 0.
                short minScore2 = 9999;
                for (int i2 = 0; i2 < memberCount; i2++) {
                    if (glyphHeights[memberBuf[i2]][1] < minScore2) {
                        minScore2 = glyphHeights[memberBuf[i2]][1];
                        winnerWinRate2 = glyphHeights[memberBuf[i2]][0];
                        winnerLoseRate2 = glyphHeights[memberBuf[i2]][1];
                    }
                }
            }

            // Column 3 holds each member's distance from the chosen pair, shifted left by 6:
            //   (best column 0 - own column 0) + (own column 1 - best column 1)
            for (int i3 = 0; i3 < memberCount; i3++) {
                byte idx = memberBuf[i3];
                int winDiff = winnerWinRate2 - glyphHeights[idx][0];
                int loseDiff = glyphHeights[idx][1] - winnerLoseRate2;
                // Addition binds tighter than the shift, so this is (winDiff + loseDiff) << 6. A
                // difference of 3 + 2 gives 320. Sums above 511 no longer fit a short after the
                // shift and wrap.
                glyphHeights[idx][3] = (short) (winDiff + loseDiff << 6);
            }
        }

    }

    private static void loadStage(boolean fullLoad) {

        System.gc();

        // Allocate the tables that loadTileRows fills.
        textIds      = new short[600];
        glyphOffsets      = new short[600][11];
        glyphWidths  = new short[270][10];

        if (fullLoad) {
            if (dialogX == 4) {
                loadTileRows(13, 0, 8, 0, 0, -1);
            } else {
                loadTileRows(10, 0, 8, 0, 0, -1);
            }
        } else {
            loadTileRows(9, 0, 30, 0, 0, -1);
        }
    }

    private static int loadTileRows(int slot, int startSheet, int endSheet, int initialOffset, int recordId, int ownershipFlag) {

        byte[] saveData;

        // Without the record nothing is read and the start row is returned unchanged.
        if (!hasRecord(slot)) {
            // This differs from the -1 returned when the record exists but reads as null.
            return initialOffset;
        }

        if ((saveData = readRecord(slot)) == null) {
            return -1;
        }

        int byteOffset;

        // Each block is 620 bytes and fills 20 rows.
        for (int sheet = startSheet; sheet < endSheet; sheet++) {

            // 620 bytes are 20 rows of 11 two-byte values (440) plus 9 rows of 10 two-byte values
            // (180). recordId moves on by one block per sheet, so the record must hold (recordId +
            // endSheet - startSheet) * 620 bytes.
            byteOffset = recordId * 620;

            for (int row = 0; row < 20; row++) {
                int rowIndex = initialOffset + row;

                // 11 little-endian 16-bit values per row.
                for (int col = 0; col < 11; col++) {
                    glyphOffsets[rowIndex][col] =
                            (short) ((saveData[byteOffset] & 0xff) + ((saveData[byteOffset + 1] & 0xff) << 8));
                    byteOffset += 2;
                }

                // Sum of columns 3 to 6 per unit of column 1, scaled by 1000 (0 when column 1 is 0).
                textIds[rowIndex] = (glyphOffsets[rowIndex][1] == 0)
                        ? 0
                        : (short) ((glyphOffsets[rowIndex][3]
                                + glyphOffsets[rowIndex][4]
                                + glyphOffsets[rowIndex][5]
                                + glyphOffsets[rowIndex][6]) * 1000 / glyphOffsets[rowIndex][1]);

                // Rows 11 to 19 of each block carry 10 more values each.
                if (row >= 11) {

                    // Nine buildingStats rows per block of 20.
                    int spriteRow = (rowIndex / 20) * 9 + rowIndex % 20 - 11;

                    for (int col = 0; col < 10; col++) {
                        glyphWidths[spriteRow][col] =
                                (short) ((saveData[byteOffset] & 0xff) + ((saveData[byteOffset + 1] & 0xff) << 8));

                        // Column 8 is also copied into unitData column 25 when a target block is given.
                        if (ownershipFlag >= 0 && col == 8) {
                            // Uses the same nine-row layout as spriteRow but is based on
                            // ownershipFlag. ownershipFlag 2 with row 13 gives unitData row 20.
                            textLengths[ownershipFlag * 9 + row - 11][25] =
                                    glyphWidths[spriteRow][col];
                        }
                        byteOffset += 2;
                    }
                }
            }

            initialOffset += 20;
            recordId++;

        }

        System.gc();

        // The row after the last one filled.
        return initialOffset;
    }

    private static short[] identityShorts(int n) {
        short[] arr = new short[n];
        // The short counter limits n to 32767, or the loop never ends.
        for (short i = 0; i < n; i++) {
            arr[i] = i;
        }
        return arr;
    }

    private static void initOrder(int col) {
        computePairRatings();
        fontWidths = identityShorts(30); // order[i] = i
        // This must follow identityShorts, so rankValues[i] is pairStats[i][col] in pair order.
        fillRankValues(col); // rankValues[i] = pairStats[order[i]][col]
        sortShorts(glyphMap);
    }

    private static void fillRankValues(int col) {
        glyphMap = new short[30];
        for (int i = 0; i < 30; i++) {
            glyphMap[i] = glyphHeights[fontWidths[i]][col];
        }
    }

    private static void fillSortKeys(int col, int count, boolean sp) {
        // Copy count values from either animTableAlt column 0 or buildingStats into rankValues.
        glyphMap = new short[count];
        if (sp) {
            for (int i = 0; i < count; i++) {
                // Map a buildingStats row back to its animTableAlt row (rows 11 to 19 of each block of 20).
                int sprite_slot = fontWidths[i] / 9;
                int skill_val   = 11 + (fontWidths[i] % 9);
                glyphMap[i] = glyphOffsets[sprite_slot * 20 + skill_val][0];
            }
        } else {
            // col 17 reads buildingStats column 0, and col 18 reads column 1.
            col -= 17;
            for (int i = 0; i < count; i++) {
                glyphMap[i] = glyphWidths[fontWidths[i]][col];
            }
        }
    }

    private static void fillSortValues(int col, int count, boolean level) {
        // level: unitCosts[order[i]]; otherwise animTableAlt[order[i]][col - 18].
        glyphMap = new short[count];
        if (level) {
            for (int i = 0; i < count; i++) {
                glyphMap[i] = textIds[fontWidths[i]];
            }
        } else {
            // col 18 reads animTableAlt column 0.
            col -= 18;
            for (int i = 0; i < count; i++) {
                glyphMap[i] = glyphOffsets[fontWidths[i]][col];
            }
        }
    }

    private static void countSlotUses() {
        for (int team = 0; team < 2; team++) {
            for (int i = 0; i < 9; i++) {
                // Rows 0 to 19 belong to team 0 and rows 20 onward to team 1. Team 1 with layout
                // value 3 counts in row 23.
                int pairIdx = team * 20 + teamStats[team][i];
                textOffsets[pairIdx][18] = (short) (textOffsets[pairIdx][18] + (short) 1);
            }
        }
    }

    private static void rechargeBonus() {
        for (int i = 0; i < textLengths.length; i++) {

            // The compound assignment casts back to short.
            textLengths[i][25] += 25;

            // Capped at five times column 6.
            if (textLengths[i][25] > textLengths[i][6] * 5) {
                textLengths[i][25] = (short) (textLengths[i][6] * 5);
            }
        }
    }

    private static String formatRatio(int ticks) {
        // Formats unitCosts[ticks] (scaled by 1000) as a fraction: 75 -> ".075", 5 -> ".005".
        String score;
        // Three-digit values keep all three digits: 750 gives ".750".
        if (textIds[ticks] == 1000) {
            return "1.00";
        }
        String s = new StringBuffer().append("").append(textIds[ticks]).toString();
        if (s.length() == 2) {
            score = new StringBuffer().append(".0").append(s).toString();
        } else if (s.length() == 1) {
            score = new StringBuffer().append(".00").append(s).toString();
        } else {
            score = new StringBuffer().append(".").append(s).toString();
        }

        return score;
    }

    private static String formatDecimal(int score, boolean x) {
        // Format a scaled integer as a decimal string (x: scaled by 100, else by 10).
        int divisor = (x) ? 100 : 10;
        String intPart = new StringBuffer().append("").append(score / divisor).append(".").toString();
        String s = new StringBuffer().append("").append(score % divisor).toString();
        // Always two fraction digits.
        if (divisor == 10) {
            s = new StringBuffer().append(s).append("0").toString(); // "5" -> "50"
        } else if (s.length() == 1) {
            s = new StringBuffer().append("0").append(s).toString(); // "8" -> "08"
        }

        // On screens 27 and 28 a two-digit integer part keeps only one fraction digit.
        if ((inputDelay == 27 || inputDelay == 28) && intPart.length() == 3) {
            s = s.substring(0, 1);
        }
        intPart = new StringBuffer().append(intPart).append(s).toString();
        return intPart;
    }

    private static void showMessage(String msg, int extra, int sp, int displayTime, boolean full) {
        // Store the message; updateMessage() draws it and counts it down.
        messageText = msg;
        messageY = extra;
        messageTimer = sp;
        messageX = displayTime;
        messageVisible = full;
    }

    private static void updateMessage() {
        setSpacingDefaults();

        if (messageX != 0) {

            // A blinking message is drawn in half of every 10 ticks.
            if (!messageVisible || (messageVisible && messageX % 10 < 5)) {
                drawTooltip(messageText, messageY, messageTimer, 1);
            }
            messageX--;
        }
    }

    private static void handleMiss(Sprite2 sp) {

        // Pre-increment: the first three misses show banner 2 and set lastY to 1, 2 or 3. The
        // fourth records the stats instead.
        if (++scrollSpeed > 3) {
            textOffsets[leadObject.playerId][26] = (short) (textOffsets[leadObject.playerId][26] + (short) 1);
            textLengths[trainingIndex][22] = (short) (textLengths[trainingIndex][22] + (short) 1);

            resetSprites();

            if (sp == null || sp.getStatus() > 0) {
                setGameState(36);
            }

        } else {
            showMessage(2);
            statIndex = scrollSpeed;
        }

        musicEnabled = false;
        ballX = 0;
    }

    private static void handleHit() {
        ballX = 0;
        // The third hit in a row resets hits and misses and calls advanceRound(true). Before that,
        // lastY becomes 4 or 5.
        if (++scrollMax > 2) {
            scrollMax = 0;
            scrollSpeed = 0;
            showMessage(0);
            musicEnabled = false;
            replayEnabled = true;
            advanceRound(true);
            // armor has already been raised by advanceRound, so lastY is set only while it stays
            // below 3.
            if (pageIndex >= 3) {
                return;
            } else {
                statIndex = 5 + pageIndex;
                return;
            }

        }
        musicEnabled = false;
        statIndex = 3 + scrollMax;
        showMessage(1);
    }

    public static void advanceRound(boolean x) {
        pageIndex++;

        if (x) {
            textOffsets[leadObject.playerId][19] = (short) (textOffsets[leadObject.playerId][19] + (short) 1);
            textOffsets[leadObject.playerId][27] = (short) (textOffsets[leadObject.playerId][27] + (short) 1);
            textLengths[trainingIndex][23] = (short) (textLengths[trainingIndex][23] + (short) 1);
        } else {
            // The pitcher tires: stamina (column 25) drops by one, or by one every second out in
            // long games.
            computeFatigue(1);
        }

        // The third one clears the slots and counters.
        if (pageIndex == 3) {
            eventPlayers[0] = 0;
            eventPlayers[1] = 0;
            eventPlayers[2] = 0;
            scrollMax = 0;
            scrollSpeed = 0;
            replayEnabled = false;
            checkGameOver(true);
        }

        ballX = 0;
    }

    public static void resetSprites() {
        // Create a new active actor and reset the state of units 10 to 13.
        eventObject = new Sprite2(10, 80640, 57600, 0, 0, true, true);
        Sprite2 u;
        for (int i = 10; i < 14; i++) {
            if ((u = drawList[i]) != null
                    && u.getStatus() > 0) {
                u.state = 1;
                u.flags = 0x1001;
            }
        }
        resetTurn2();
    }

    private static void updateCursor() {

        // Example: cursorX 1 with cardIndex 4 gives 13. A cardIndex of -1 gives cursorX * 9 - 1.
        trainingIndex = homeScore * 9 + lineupOrder[homeScore];

        if (trainingOrder[homeScore] == 0 && lineupOrder[homeScore] != -1) {
            loadLevelStats();
        }

        // Bit 0 of anim[8] mirrors the sprite; the x position depends on playerSkin.
        if (trainingTimer == 0) {
            secondObject.anim[8] &= ~1;
            // Positions carry 7 fraction bits: 12288 is pixel 96 and 10496 is pixel 82.
            secondObject.x = 12288;
        } else {
            secondObject.anim[8] |= 1;
            secondObject.x = 10496;
        }
        // Screen position relative to the camera.
        setAnimPosition(secondObject.anim,
                (secondObject.x >> 7) - playerLane,
                (secondObject.y >> 7) - playerLap);
    }

    public static void resetTurn2() {
        scrollSpeed = 0;
        scrollMax = 0;
        firstHalf = true;

        // Cycles through 0 to 8.
        if (++pathFlags[awayScore] > 8) {
            pathFlags[awayScore] = 0;
        }
        Sprite2.stepCounter = 0;
    }

    private static void updatePlayer() {

        leadObject.advance();

        // facing == 1: mirrored (anim[8] bit 0 set) at the right-hand position; otherwise left.
        if (leadObject.facing == 1) {
            leadObject.anim[8] |= 1;
            // 18176 is pixel 142, and 4480 is pixel 35.
            leadObject.x = 18176;
        } else {
            leadObject.anim[8] &= ~1;
            leadObject.x = 4480;
        }
        setAnimPosition(leadObject.anim, leadObject.x >> 7, 155);

        // playerState follows the player's mirroring and position.
        hudColors[8] = leadObject.anim[8];
        setAnimPosition(hudColors, leadObject.x >> 7, 155);

        leadObject.refresh();

        reloadSprite(awayScore, leadObject.playerId, 18, 11);

        statTimer = awayScore + leadObject.order;

    }

    public static void registerHit(Sprite2 s, boolean x) {

        // When x is set or on screen 11, these checks are skipped and the hit always counts.
        if (!x && ballSpeedX != 11) {

            if (!Sprite2.roundActive) {
                return;
            }

            // Nothing happens when this unit is already in currentBest.
            for (int i = 2; i >= 0; i--) {
                if (eventPlayers[i] == s.slot) {
                    return;
                }
            }

            // Count the other visible units 10 to 13 with a non-zero status.
            int count = 0;
            for (int i = 10; i < 14; i++) {
                if (drawList[i] == null || drawList[i] == s || (drawList[i].flags & 0x2000) != 0) {
                    continue;
                }
                if (drawList[i].getStatus() != 0) {
                    ++count;
                    continue;
                }
            }

            // Together these return whenever count + armor is at least 3, for example armor 1 with
            // 2 other units. count is at most 3 because s itself is skipped.
            if (count >= 1 && pageIndex == 2
                    || count >= 2 && pageIndex == 1
                    || count == 3 && pageIndex == 0) {
                return;
            }

            textOffsets[leadObject.playerId][25] = (short) (textOffsets[leadObject.playerId][25] + (short) 1);
        }

        if (ballSpeedX != 11) {
            effectX += 2;
        }

        textOffsets[s.playerId][20] = (short) (textOffsets[s.playerId][20] + (short) 1);

        textLengths[trainingIndex][21]++;

        // Scores stop counting at 99.
        if (eventTimes[awayScore] < 99) {
            // This is read before the increment, so recordPairing runs only when cursorY was not
            // already ahead of cursorX.
            boolean wasGreater = eventTimes[awayScore] > eventTimes[homeScore];

            eventTimes[awayScore]++;

            if (!wasGreater) {
                resolvePair(homeScore, awayScore);
            }

            eventTypes[histogramSlot()]++;
        }

        if (!x) {
            if (Sprite2.runnerCount > 0) {
                Sprite2.runnerCount--;
            }

            s.onScored();
        }

        // Show both names with their scores.
        if (!x) {
            // The message stays for 30 updateMessage calls without blinking.
            showMessage(new StringBuffer().append(teamNames[awayFouls]).append("  ^").append(eventTimes[awayFouls]).append(" ~- ").append(teamNames[homeFouls]).append("  ^").append(eventTimes[homeFouls]).toString(), 88, 110, 30,
                    false);
        }

        checkGameOver(false);
    }

    public static int histogramSlot() {
        int i;

        // Past the end, alternate between the last two slots.
        if (pageCount <= eventTypes.length) {
            i = pageCount - 1;
        } else {
            i = eventTypes.length - 2 + ((pageCount - 1) & 1);
        }

        return i;
    }

    public static void endRound() {
        Sprite2.roundActive = true;
        resetTurn2();

        advanceRound(false);

        eventObject.remove();
        eventObject = null;

        Sprite2.runnerCount--;

        if (pageIndex < 3) {

            // Keep a stored unit in currentBest when it is not at its slot's progress value (128, 256 or 384).
            for (int i = 0; i < 3; i++) {
                if (eventTeams[i] == 0) {
                    continue;
                }
                // Slot i is left out when its unit's progress equals (i + 1) * 128.
                if ((i == 0 && drawList[eventTeams[i]].progress != 128)
                        || (i == 1 && drawList[eventTeams[i]].progress != 256)
                        || (i == 2 && drawList[eventTeams[i]].progress != 384)) {

                    eventPlayers[i] = eventTeams[i];
                }
            }
            return;
        }
    }

    public static Sprite2 findNearestSprite(int x1, int y1) {

        // Nearest visible unit among 10 to 13; distances are compared in units of 128.
        Sprite2 nearest = null;
        int d = Integer.MAX_VALUE;

        for (int i = 10; i < 14; i++) {
            Sprite2 sprite;
            if ((sprite = drawList[i]) == null || (sprite.flags & 0x2000) != 0) {
                continue;
            }

            int tmpDist;
            // Coordinates are shifted down by 7 before squaring, because squaring a raw value such
            // as 159744 would overflow int. The comparison is strict, so ties keep the lower
            // index.
            if ((tmpDist = ((x1 >> 7) - (sprite.x >> 7))
                    * ((x1 >> 7) - (sprite.x >> 7))
                    + ((y1 >> 7) - (sprite.y >> 7))
                    * ((y1 >> 7) - (sprite.y >> 7))) < d) {
                d = tmpDist;
                nearest = sprite;

            }
        }

        return nearest;
    }

    public static Sprite2 findNearestInRange(int x1, int y1, int rangeStart, int rangeEnd) {

        // Nearest of units[rangeStart..rangeEnd]; every slot in the range must be filled.
        int minDist = Integer.MAX_VALUE;
        // best starts at rangeStart, so a filled range always returns a unit. If all distances are
        // equal, the lowest index wins.
        int best = rangeStart;
        for (int i = rangeStart; i <= rangeEnd; i++) {
            Sprite2 spriteI = drawList[i];
            // Squared distance after dropping the low 7 bits of each coordinate.
            int dist = ((x1 >> 7) - (spriteI.x >> 7))
                    * ((x1 >> 7) - (spriteI.x >> 7))
                    + ((y1 >> 7) - (spriteI.y >> 7))
                    * ((y1 >> 7) - (spriteI.y >> 7));
            if (dist < minDist) {
                minDist = dist;
                best = i;
            }
        }
        return drawList[best];
    }

    public static void clearTargets2() {
        if (dialogX == 5) {
            return;
        }

        for (int i = 1; i <= 9; i++) {
            drawList[i].chasing = false;
        }
    }

    private static void setSpritesActive(boolean x, boolean m) {

        // x: set the flag on all visible units 10 to 13 (m also sets state 3);
        // otherwise clear it on those in state 3.
        Sprite2 s;
        for (int i = 10; i < 14; i++) {
            if ((s = drawList[i]) == null || (s.flags & 0x2000) != 0) {
                continue;
            }

            if (x) {
                if (m) {
                    s.state = 3;
                }

                s.chasing = true;

            } else if (s.state == 3) {

                s.chasing = false;
            }

        }

    }

    public static int findActiveSprite() {

        // Index (1 to 9) of the first flagged unit, or 0.
        for (int i = 1; i <= 9; i++) {
            if (drawList[i].chasing) {
                return i;
            }
        }
        return 0;
    }

    private static void applyToSprites(int d, boolean x) {

        // Visible moving units 10 to 13 get direction d.
        // x: only those that already have a positive direction; otherwise all of them, and they are flagged.
        for (int i = 10; i < 14; i++) {
            Sprite2 sprite;
            if ((sprite = drawList[i]) == null || sprite.speed <= 0 || (sprite.flags & 0x2000) != 0) {
                continue;
            }

            if (x) {
                if (sprite.getDirection() > 0) {
                    sprite.setDirection(d);
                    continue;
                }
                continue;
            }

            sprite.setDirection(d);
            sprite.chasing = true;

        }

    }

    private static void assignTarget() {

        splashTimer = 0;

        // With flag bit 0 the shared target position is used, otherwise playerSprite's position.
        int targetX;
        int targetY;
        if ((thirdObject.flags & 1) != 0) {
            targetX = Sprite2.targetX;
            targetY = Sprite2.targetY;
        } else {
            targetX = thirdObject.x;
            targetY = thirdObject.y;
        }

        // Nearest of units 1 to 9.
        Sprite2 q = findNearestInRange(targetX, targetY, 1, 9);
        if ((thirdObject.flags & 0x100) == 0) {
            focusObject = q;
        }
        clearTargets2();

        q.chasing = true;
        q.action = 1;
    }

    public static int countSpritesMatching(int d, boolean x) {

        // Visible units 10 to 13 whose direction (x) or base (!x) equals d.
        int count = 0;
        for (int i = 10; i < 14; i++) {
            Sprite2 sprite;
            if ((sprite = drawList[i]) == null || (sprite.flags & 0x2000) != 0) {
                continue;
            }

            // A unit is counted when x is set and its direction equals d, or when x is clear and
            // its base equals d.
            if (!(x && sprite.getDirection() == d) && (x || sprite.base != d)) {
                continue;
            }

            count++;
        }

        return count;
    }

    public static Sprite2 findTopSprite() {

        // Unit among 10 to 13 with neither flag 0x2000 nor flag 4 and the highest targetBase.
        Sprite2 q = null;
        int bestOrder = 0;
        for (int i = 10; i < 14; i++) {
            Sprite2 sprite2;
            if ((sprite2 = drawList[i]) != null
                    && (sprite2.flags & 0x2004) == 0) {
                if (sprite2.targetBase > bestOrder) {
                    bestOrder = sprite2.base;
                    q = sprite2;
                }
            }
        }

        return q;
    }

    public static Sprite2 findSelectedSprite() {

        for (int i = 1; i <= 9; i++) {
            if (drawList[i].hasBall) {

                return drawList[i];
            }
        }
        return null;
    }

    public static int maxSpriteRank() {

        // Highest (base & 3) + 1 among visible units 10 to 13, at least 1.
        // While findTopSprite() finds a unit, units with flag 4 are left out.
        int maxOrder = 1;
        for (int i = 10; i < 14; i++) {
            Sprite2 s;
            if ((s = drawList[i]) == null
                    || (s.flags & 0x2000) != 0) {
                continue;
            }

            int validOrder;
            if ((validOrder = (s.base & 3) + 1) <= maxOrder) {
                continue;
            }

            // findTopSprite is called for each candidate. Units with flag 4 count only while it
            // returns null.
            if (findTopSprite() == null || (s.flags & 4) == 0) {
                maxOrder = validOrder;
            }

        }

        return maxOrder;
    }

    public static int findSpriteByValue(int x2) {

        // Index (1 to 9) of the unit whose target id equals x2, or 0.
        if (x2 > 0) {
            for (int i = 1; i <= 9; i++) {
                if (drawList[i].getTargetId() == x2) {
                    return i;
                }
            }
        }
        return 0;
    }

    public static boolean hasFlaggedSprite(int times) {

        // Whether one of units 1 to 9 has flag 0x100 and targetBase equal to times.
        for (int i = 1; i <= 9; i++) {
            Sprite2 sr;
            if (((sr = drawList[i]).flags & 0x100) != 0
                    && sr.targetBase == times) {

                return true;
            }

        }

        return false;
    }

    public static Sprite2 findHighestPriority() {

        // Visible unit among 10 to 13 with the highest progress.
        int bestElo = 0;
        Sprite2 best = null;
        for (int i = 10; i < 14; i++) {
            Sprite2 sp;
            if ((sp = drawList[i]) != null
                    && sp.progress > bestElo
                    && (sp.flags & 0x2000) == 0) {
                bestElo = sp.progress;
                best = sp;
            }
        }
        return best;
    }

    private static void saveBestSlots() {
        for (int i = 2; i >= 0; i--) {
            // The chained assignment clears both arrays for each slot.
            eventTeams[i] = eventPlayers[i] = 0;
        }
        // Store the id of each unit on bases 1 to 3 in deckCards[base - 1].
        for (int i = 10; i < 14; i++) {
            Sprite2 sprite;
            // Units listed here need a base of at least 1. Base 1 fills deckCards[0], base 3 fills
            // deckCards[2].
            if ((sprite = drawList[i]) != null && sprite.base < 4) {
                eventTeams[sprite.base - 1] = (byte) sprite.slot;
            }
        }
    }

    private static void restoreBestSlots() {
        for (int i = 0; i < 3; i++) {

            byte j = eventTeams[i];
            // units[0] is read when j is 0, but it is used only after the j != 0 check.
            Sprite2 sprite = drawList[j];
            if (j != 0 && sprite != null) {

                // Put the stored unit back on base i + 1.
                sprite.placeAt(i + 1);
                // This replaces all flag bits with 4, so 0x2000 and every other bit are cleared.
                sprite.flags = 4;
                sprite.reset();

            }
        }

        removeCurrentRunner();
    }

    public static int countHigherPriority(Sprite2 sprite) {
        // Visible units 10 to 13 behind the given one, or level with it.
        int count = 0;
        for (int i = 10; i < 14; i++) {
            Sprite2 sp;
            if ((sp = drawList[i]) != null
                    && (sp.flags & 0x2000) == 0
                    && (sp.progress < sprite.progress
                    || sp != sprite && sp.progress == sprite.progress)) {
                count++;
            }
        }

        return count;
    }
}
