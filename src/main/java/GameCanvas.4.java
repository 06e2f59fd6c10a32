import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
    public static Object[] resources;
    private static int[] cacheBuffer;
    private static Player musicPlayer;
    public static int frameCounter;
    public static byte mapLayer;
    public static int cursorX;
    public static int cursorY;
    public static int pressedKey = -1;
    public static int releasedKey = 0;
    public static int viewY;
    public static int viewScroll;
    public static int playerX;
    public static int playerY;
    public static int playerSpeed;
    public static int playerAngle;
    public static int playerLane;
    public static int playerLap;
    public static int playerRank;
    public static int[][] arcPathCurves = computeCurveCoefs(arcPath);
    public static int ballX;
    public static int ballY;
    public static int ballSpeedX;
    public static int ballSpeedY;
    public static int[] teamScores = new int[2];
    public static Sprite2 leadObject;
    public static Sprite2 secondObject;
    public static Sprite2 thirdObject;
    public static int selectedObject;
    public static Sprite[] animations = new Sprite[38];
    public static int animationCount;
    public static byte menuMode;
    public static int dialogId = -1;
    public static int dialogX;
    public static int dialogY;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean replayEnabled;
    public static int pendingState = -1;
    public static Sprite2 focusObject;
    public static Sprite2 targetObject;
    public static int targetX;
    public static int targetY;
    public static int aimX;
    public static int aimY;
    public static boolean aiming;
    public static boolean shooting;
    public static boolean scoring;
    public static short[][] textOffsets;
    public static short[][] textLengths;
    public static String[] menuTexts;
    public static String[] playerNames;
    public static byte[][] teamStats;
    public static byte[][] teamSkills;
    public static byte[][] teamLineups;
    public static byte[] lineupOrder;
    public static int homeScore;
    public static int awayScore;
    public static int homeFouls;
    public static int awayFouls;
    public static Sprite flagAnim;
    public static int[] pathY;
    public static int[] pathZ;
    public static int[] pathTime;
    public static byte[] pathFlags;
    public static int pathIndex;
    public static int spinY;
    public static int powerLevel;
    public static int powerTarget;
    public static int powerTimer;
    public static int selectedPlayer = -1;
    public static int passTarget;
    public static boolean replaying;
    public static int[][] formations;
    public static int whistleTimer;
    public static int whistleType;
    public static int foulX;
    public static int foulY;
    public static int foulType;
    public static boolean showRadar = true;
    public static boolean showNames;
    public static int spawnIndex;
    public static int spawnTimer;
    public static int spawnCount;
    public static short[] particleY = new short[200];
    public static short[] particleLife = new short[200];
    public static int fadeLevel = 0;
    public static int fadeTarget;
    public static short[] eventTimes;
    public static Sprite2 heldObject;
    public static int splashTimer;
    public static boolean cameraLocked;
    public static int cornerCount;
    private static int frameDelay;
    public static String saveTitle;
    public static int cupIndex;
    public static boolean penalties;
    public static byte[] penaltyOrder;
    public static int penaltyShooter;
    public static byte[] penaltyTaken;
    public static short[] penaltyAngles;
    public static short[] penaltyPowers;
    public static int penaltyX;
    public static int penaltyY;
    public static int penaltyTimer;
    public static boolean keeperDived;
    public static int trainingIndex;
    public static byte[] trainingOrder;
    public static int tickLength;
    public static Graphics screenGraphics;
    public static Sprite2[] drawList;
    public static byte inputMode;
    public static byte inputDelay;

    private static void setVisibility(boolean flag) {
        // state 4 is set on secondObject whichever way the flag goes; leadObject keeps its state.
        secondObject.enabled = flag;
        secondObject.visible = flag;
        secondObject.state = 4;
        leadObject.enabled = flag;
        leadObject.visible = flag;
    }

    private static void fullReset() {
        resetLevelData();

        for (int i = 10; i < 14; i++) {
            // Only units in slots 10–13 carrying flag 0x2000 are dropped; the other slots are
            // kept.
            if (drawList[i] != null && (drawList[i].flags & 0x2000) != 0) {
                drawList[i] = null;
            }
        }

        resetLevelLayout(false);
        setFlyerDrawn(false);
        releaseSprites();
        updatePlayer();
        setAnimType(secondObject.anim, 1);
        keeperDived = false;
        heldObject = null;
        cameraLocked = false;
        fadeTarget = 0;
    }

    private static void clearNodes() {
        musicEnabled = false;
        penaltyY = -1;
        teamScores[0] = 0;
        teamScores[1] = 0;
        penaltyTaken[0] = 0;
        penaltyTaken[1] = 0;
        penaltyAngles[0] = 0;
        penaltyAngles[1] = 0;
        penaltyPowers[0] = 1;
        penaltyTimer = 0;
    }

    private static void popupMenu(int menuItem) {
        if (!musicEnabled) {
            if (menuItem != -1) {
                renderFrame(false);
                if (!penalties) {
                    int top = menuItem != 28 && menuItem != -1 ? 32 : 29;
                    // Panel is 10 px shorter for menu items 27 and 29.
                    drawPanelFrame(screenGraphics, 2, top, 172, 170 - (menuItem != 27 && menuItem != 29 ? 0 : 10), 0, saveTitle, 1, true);
                }

                showHeader(131073, true);
            } else {
                drawScreen(131073);
            }

            if (!penalties) {
                int listHeight;
                int detailX;
                int detailY;
                boolean reserveMode;
                if (menuItem == 27) {
                    listHeight = Math.max(drawOptionList(3, 54, 84, new byte[]{teamStats[0][pathFlags[0]]}, getString(15466532), false),
                            drawPairList(89, 54, 84, teamSkills[0], 0));
                    detailX = 17;
                    detailY = 116;
                    reserveMode = false;
                } else if (menuItem == 28 || menuItem == -1) {
                    byte[] reserve = {lineupOrder[0]};
                    listHeight = Math.max(drawOptionList(3, 51, 84, reserve, menuItem == -1 ? "" : getString(15466531), true),
                            drawPairList(89, 51, 84, teamLineups[0], 0));
                    detailX = 17;
                    detailY = 113;
                    reserveMode = true;
                } else {
                    byte[] unitIds = null;
                    if (Sprite2.runnerCount > 0) {
                        short count = 0;
                        // Sized by activeCount but filled from the non-null slots 10–13;
                        // activeCount must be at least that many or the store throws. With no
                        // active units the list receives null.
                        unitIds = new byte[Sprite2.runnerCount];

                        for (byte slot = 10; slot < 14; slot++) {
                            if (drawList[slot] != null) {
                                unitIds[count++] = (byte) drawList[slot].playerId;
                            }
                        }

                        penaltyPowers[0] = count;
                    }

                    listHeight = Math.max(drawOptionList(3, 54, 84, unitIds, getString(15466533), false),
                            drawPairList(89, 54, 84, teamSkills[0], 0));
                    detailX = 23;
                    detailY = 116;
                    reserveMode = false;
                }

                drawUnitDetail(detailX, detailY, 142, listHeight, reserveMode);
                drawStatusLine(199);
                musicEnabled = true;
            }
        }

        if (penalties) {
            int choice = showChoiceDialog(getString(15466509), new StringBuffer().append(getString(15466510)).append(getString(15466511)).toString(), 121, menuItem == -1 ? 2 : 1);
            if (choice != 0) {
                if (choice == 1) {
                    int slot;
                    if (menuItem == 27) {
                        // The reserve flag at offset +9 is read before the swap and written back
                        // after updatePlayer, so it keeps its pre-swap value whatever that call
                        // leaves there.
                        short wasReserve = (short) penaltyOrder[pathFlags[0] + 9];
                        if (wasReserve == 1) {
                            resolvePair(homeScore, awayScore);
                            lineupOrder[0] = -1;
                        }

                        // The incoming id must be read before dropPathEntry at 241 removes that
                        // row from the list.
                        teamStats[0][pathFlags[0]] = teamSkills[0][teamScores[1]];
                        penaltyOrder[pathFlags[0]] = teamSkills[0][teamScores[1]];
                        updatePlayer();
                        penaltyOrder[pathFlags[0] + 9] = (byte) wasReserve;
                        textOffsets[teamStats[0][pathFlags[0]]][18]++;
                        teamSkills[0] = removeEntry(teamSkills, 0, teamScores[1]);
                        if (teamSkills[0] != null) {
                            penaltyPowers[1] = (byte) teamSkills[0].length;
                        }

                        ballSpeedY = 35;
                        slot = 4;
                    } else if (menuItem != 28 && menuItem != -1) {
                        // find the unit shown at the cursor row, skipping empty slots
                        int seen = 0;
                        int index;
                        for (index = 10; index < 14; index++) {
                            if (drawList[index] != null) {
                                if (seen == teamScores[0]) {
                                    break;
                                }
                                seen++;
                            }
                        }

                        int unitSlot = index - 10 + 1;
                        boolean canSwap = true;
                        // Ids of 11 and up are reserves. Replacing one releases it only when a
                        // reserve list exists; otherwise the swap is skipped, but replaying
                        // and ballSpeedY are still set.
                        if (drawList[index].playerId >= 11) {
                            if (teamLineups != null && teamLineups[0] != null) {
                                resolvePair(homeScore, awayScore);
                                lineupOrder[0] = -1;
                            } else {
                                canSwap = false;
                            }
                        }

                        if (canSwap) {
                            teamStats[0][drawList[index].order] = teamSkills[0][teamScores[1]];
                            penaltyOrder[pathFlags[0]] = teamSkills[0][teamScores[1]];
                            drawList[index].playerId = teamSkills[0][teamScores[1]];
                            drawList[index].setStat(textOffsets[drawList[index].playerId][13]);
                            textOffsets[drawList[index].playerId][18]++;
                            teamSkills[0] = removeEntry(teamSkills, 0, teamScores[1]);
                            if (teamSkills[0] != null) {
                                penaltyPowers[1] = (byte) teamSkills[0].length;
                            }
                        }

                        replaying = true;
                        ballSpeedY = 35;
                        slot = unitSlot;
                    } else {
                        // findTileIndex returns a negative value when no slot is free; the lineup
                        // is then left unchanged, but the reserve bookkeeping below still runs.
                        int freeSlot = findPositionSlot(1);
                        if (freeSlot >= 0) {
                            teamStats[0][freeSlot] = teamLineups[0][teamScores[1]];
                            penaltyOrder[freeSlot] = teamLineups[0][teamScores[1]];
                        }

                        if (menuItem != -1) {
                            resolvePair(homeScore, awayScore);
                            textOffsets[teamLineups[0][teamScores[1]]][18]++;
                        }

                        // With no reserve chosen yet, the reserve with the highest column-26 value
                        // among the first 9 becomes the one handed back.
                        int previous = lineupOrder[0];
                        if (previous == -1) {
                            short best = -1;
                            for (int i = 0; i < 9; i++) {
                                if (best < textLengths[i][26]) {
                                    best = textLengths[i][26];
                                    previous = i;
                                }
                            }
                        }

                        // Reserve lists hold ids offset by 11; subtracting 11 gives the
                        // textLengths row, and 324 adds 11 back to the previous one.
                        byte chosen = (byte) (teamLineups[0][teamScores[1]] - 11);
                        lineupOrder[0] = chosen;
                        if (menuItem != -1) {
                            trainingOrder[0] = 0;
                            updateCursor();
                            reloadSprite(homeScore, textLengths[trainingIndex][16], 0, 46);
                            teamLineups[0] = removeEntry(teamLineups, 0, teamScores[1]);
                            if (teamLineups[0] != null) {
                                penaltyPowers[1] = (byte) teamLineups[0].length;
                            }

                            drawList[1].assignSlot(1);
                            // Places the chosen reserve one above the previous one in column 26,
                            // the value searched at 303.
                            textLengths[chosen][26] = (short) (textLengths[previous][26] + 1);
                        } else {
                            // Picker mode (-1) swaps the previous reserve into the list row
                            // instead of dropping the row.
                            teamLineups[0][teamScores[1]] = (byte) (11 + previous);
                        }

                        ballSpeedY = 35;
                        slot = 5;
                    }

                    spawnCount = slot;
                    if (menuItem != -1) {
                        returnToMenu();
                    }
                } else if (menuItem == 28 && lineupOrder[0] == -1) {
                    penalties = false;
                    musicEnabled = false;
                    return;
                }

                // Shared exit after a confirm or a cancel: column 1 cursor and scroll go to -1
                // until a row is picked again.
                penaltyTimer = 0;
                teamScores[0] = 0;
                teamScores[1] = -1;
                penaltyTaken[0] = 0;
                penaltyTaken[1] = -1;
                penaltyAngles[1] = 0;
                penaltyY = -1;
                penalties = false;
                musicEnabled = false;
                return;
            }
        } else {
            handleCursorMove(false);
            if ((cornerCount & 0x410040) != 0) {
                byte[][] lists = menuItem != 28 && menuItem != -1 ? teamSkills : teamLineups;
                if (lists[0] != null) {
                    if (penaltyTimer == 1) {
                        frameDelay = 0;
                        penalties = true;
                    } else {
                        int row;
                        // First confirm on the left column picks the row and moves to the right
                        // column; a confirm while a row is picked clears it.
                        if (penaltyY == -1) {
                            penaltyTimer = 1;
                            teamScores[1] = 0;
                            penaltyTaken[1] = 0;
                            row = teamScores[0];
                        } else {
                            row = -1;
                        }

                        penaltyY = row;
                    }

                    musicEnabled = false;
                    return;
                }
            } else if ((cornerCount & 0x8000) != 0) {
                if (menuItem == -1) {
                    setScreenType(inputMode, 72);
                    return;
                }

                teamScores[0] = 0;
                musicEnabled = false;
                ballSpeedX = 25;
            }
        }
    }

    private static void endOfRound() {
        if (dialogX == 5) {
            resetWorld();
            clearRecords(15, 15);
            playTrack(17, true);
            setScreenType(2, 1);
        } else if (dialogX >= 2) {
            if (ballSpeedX == 41) {
                int winner;
                int loser;
                // A tie counts as a win for side 1.
                if (eventTimes[0] > eventTimes[1]) {
                    winner = 0;
                    loser = 1;
                } else {
                    winner = 1;
                    loser = 0;
                }

                recordBonusStats(winner, loser);
            }

            rechargeBonus();
            cycleFlags();
            saveOptions();
            recordFrameEntry();
            penaltyOrder = null;
            boolean bonusRound;
            // Type 4 clears 14 × 14 records, type 3 clears 8 × 8.
            if (dialogX >= 3) {
                int rows;
                int columns;
                if (dialogX == 4) {
                    rows = 14;
                    columns = 14;
                } else {
                    rows = 8;
                    columns = 8;
                }

                clearRecords(rows, columns);
                saveProgress();
                loadLevels();
                bonusRound = advanceAnimTable();
            } else {
                clearRecords(8, 8);
                saveMaps();
                saveLevels();
                saveRanking();
                bonusRound = checkFrameRowDone();
            }

            resetWorld();
            // Bonus round leads to screen 24; otherwise the main menu is rebuilt before screen 43.
            if (bonusRound) {
                saveOptions();
                inputDelay = 24;
            } else {
                buildMainMenu();
                inputDelay = 43;
            }
        } else {
            if (dialogX == 1) {
                clearRecords(3, 3);
            }

            resetWorld();
            setScreenType(2, 1);
            playTrack(17, true);
        }

        loadHint(232);
        finishLoad();
    }

    private static void resetWorld() {
        pathTime = null;
        animations[13] = null;
        clearParticles();
        formations = (int[][]) null;
        stopPlayersSafely();
        loadHint(85);
        loadHint(84);
        loadHint(233);
        releaseLevel(true);
        unloadMenuAssets();
    }

    private static void buildMapLayer(int frame) {
        pathTime = createAnimStateAt(258, 13);
        animations[13].prepareModules(0, 0, -1, -1);
        animations[13].clearRawData();
        setAnimPosition(pathTime, 88, 36);
        queueAnim(pathTime, frame, false);
    }

    private static void updateScoreScreen() {
        int duration = 150;
        if (dialogX == 5) {
            duration = 90;
        }

        // Score display lasts 150 frames, 90 in match type 5; before that, entries appear at
        // frames 30 and 60.
        if (ballX >= duration) {
            showRadar = false;
            // When penaltyX has the bit for the side that won, the level restarts at screen 40
            // instead of revealing the panel.
            if (dialogX >= 3 && ((penaltyX & 1) != 0 && eventTimes[0] > eventTimes[1] || (penaltyX & 2) != 0 && eventTimes[1] > eventTimes[0])) {
                restartLevel(40);
                return;
            }

            // the panel opens from the middle of the screen over ten steps
            if (++powerTarget > 10) {
                screenGraphics.setClip(0, 0, 176, 220);
            } else {
                // Band centred near y = 110 that grows 11 px up and 23 px tall per step: step 1
                // clips y 99, height 23; step 10 clips y 0, height 230, which covers the 220-px
                // screen.
                screenGraphics.setClip(0, 110 - 11 * powerTarget, 176, 23 * powerTarget);
            }

            drawDetailScreen(ballSpeedX == 13);
            if (powerTarget > 10) {
                updateAndDrawSprite(pathTime, screenGraphics);
                if (ballSpeedX == 13 && dialogX != 5) {
                    updateParticles();
                }
            }

            // Any key ends the screen once the result animation has finished.
            if (isAnimFinished(pathTime) && cornerCount != 0) {
                setSpacing(-2, 3, 9);
                drawTextLine(new StringBuffer().append("^").append(getString(15138816)).toString(), 88, 209, 2, 1, screenGraphics);
                if (dialogX != 5) {
                    int winner;
                    int loser;
                    if (eventTimes[0] > eventTimes[1]) {
                        winner = 0;
                        loser = 1;
                    } else {
                        winner = 1;
                        loser = 0;
                    }

                    recordBonusStats(winner, loser);
                }

                setGameState(57);
            } else if (isAnimFinished(pathTime) && (ballX & 7) < 4) {
                drawTextLine(new StringBuffer().append("^").append(getString(15204402)).toString(), 88, 209, 2, 1, screenGraphics);
            }
        } else if (dialogX != 5) {
            showRadar = true;
            drawTextLine("FINAL SCORE", 88, 34, 2, 1, screenGraphics);
            if (ballX >= 30) {
                drawTrackEntry(awayFouls, 70);
            }

            if (ballX >= 60) {
                drawTrackEntry(homeFouls, 141);
            }
        }
    }

    private static void drawDetailScreen(boolean highlight) {
        // State 25 draws nothing here, and musicEnabled stays unchanged.
        if (ballSpeedX == 25) {
            return;
        }

        Image image = (Image) resources[highlight ? 85 : 84];
        screenGraphics.setColor(333660);
        screenGraphics.fillRect(0, 0, 176, 220);
        screenGraphics.drawImage(image, 88, 110, 3);
        if (dialogX == 5) {
            return;
        }

        image.getHeight();
        setSpacing(-2, 3, 10);
        // best starts at 0, so if no rating is positive, player 0 is shown.
        int best = 0;
        int bestIndex = 0;

        for (int i = 0; i < 40; i++) {
            // The shift binds looser than the additions, so the whole six-term sum is doubled, not
            // just the last term; reserve ratings at 572 are compared against these doubled
            // values.
            int rating = textOffsets[i][21] + textOffsets[i][22] + textOffsets[i][23] + textOffsets[i][24] + textOffsets[i][20] + textOffsets[i][25] << 1;
            if (rating > best) {
                best = rating;
                bestIndex = i;
            }
        }

        for (int i = 0; i < 18; i++) {
            int rating = textLengths[i][20] + (textLengths[i][23] << 1) - (textLengths[i][21] << 1);
            if (rating > best) {
                best = rating;
                // Indices from 40 up mark a reserve winner; 591 subtracts 40 again to get the
                // textLengths row.
                bestIndex = 40 + i;
            }
        }

        String header = getString(15269889);
        StringBuffer buffer;
        int suffixId;
        if (bestIndex < 40) {
            // 20 player rows per team, so indices 0–19 are team 0 and 20–39 team 1.
            int team = bestIndex / 20;
            int total = textOffsets[bestIndex][21] + textOffsets[bestIndex][22] + textOffsets[bestIndex][23] + textOffsets[bestIndex][24];
            buffer = new StringBuffer().append(header).append("\\").append(menuTexts[bestIndex]).append(", ").append(playerNames[team])
                    .append("|").append("\\").append(total).append("/").append(textOffsets[bestIndex][19]).append(" ")
                    .append(textOffsets[bestIndex][20]).append(getString(15269892)).append(" ").append(textOffsets[bestIndex][24]).append(getString(15269890))
                    .append(" ").append(textOffsets[bestIndex][25]).append(getString(15269891)).append(" ").append(textOffsets[bestIndex][28]);
            suffixId = 15269893;
        } else {
            bestIndex -= 40;
            int team = bestIndex / 9;
            // Reserves are stored 9 per team but named at slots 11–19 of that team's 20 names:
            // reserve 12 gives team 1 and name 20 + 11 + 3 = 34.
            int nameIndex = bestIndex / 9 * 20 + 11 + bestIndex % 9;
            buffer = new StringBuffer().append(header).append("\\").append(menuTexts[nameIndex]).append(", ").append(playerNames[team])
                    .append("|").append("\\").append(textLengths[bestIndex][20]).append(" ").append(getString(15269894)).append(" ")
                    .append(textLengths[bestIndex][21]).append(" ").append(getString(15269892)).append(" ").append(textLengths[bestIndex][23]).append(" ");
            suffixId = 15269895;
        }

        drawTextBlock(buffer.append(getString(suffixId)).toString(), 88, 184, 2, 1, true);
        musicEnabled = true;
    }

    private static void restartLevel(int screen) {
        setGameState(screen);
        // Reset after gotoScreen, so the new screen starts from frame 0 and redraws.
        ballX = 0;
        musicEnabled = false;
    }

    private static void updateCamera(int x, int y) {
        // positions are fixed point with 7 fractional bits
        int offsetX = x << 7;
        int offsetY = y << 7;
        int targetXLocal;
        int targetYLocal;
        if (targetObject != null) {
            // Pan finished: adopt the queued target together with its offsets and clear the queue.
            if (foulX == 0) {
                focusObject = targetObject;
                whistleTimer = targetX;
                whistleType = targetY;
                targetObject = null;
                targetXLocal = focusObject.x;
                targetYLocal = focusObject.y;
            } else if (!aiming) {
                targetXLocal = aimX;
                targetYLocal = aimY;
            } else {
                targetXLocal = focusObject.x;
                targetYLocal = focusObject.y;
            }
        } else if (soundEnabled && focusObject == thirdObject) {
            targetXLocal = focusObject.x;
            targetYLocal = 46080;
            if (46080 - focusObject.y > 74) {
                targetYLocal = focusObject.y;
            }
        } else {
            targetXLocal = focusObject.x;
            targetYLocal = focusObject.y;
        }

        int viewX;
        int viewY;
        if (!soundEnabled && ballSpeedX == 3) {
            // Post-decrement runs on every pass through here, so foulX keeps falling below zero
            // after the pan ends; the handover at 617 fires only on exactly zero.
            if (foulX-- > 0) {
                whistleTimer -= foulY;
                whistleType -= foulType;
            }

            viewX = targetXLocal - whistleTimer;
            viewY = targetYLocal - whistleType;
            if ((thirdObject.flags & 0x100) == 0) {
                if (!scoring) {
                    targetXLocal = playerLane << 7;
                    targetYLocal = playerLap << 7;
                }

                // Bounds are in the same 7-bit fixed point: 22528 is 176 << 7 (screen width) and
                // 28160 is 220 << 7 (screen height), so the view is kept inside the area only
                // while a full screen fits.
                if (targetXLocal >= 45312 && targetXLocal + 22528 <= 115968 && targetYLocal >= 32640 && targetYLocal + 28160 <= 70400) {
                    scoring = true;
                    if (viewX < 45312) {
                        viewX = 45312;
                    } else if (viewX + 22528 > 115968) {
                        // 93440 is 115968 − 22528, the left edge that puts the screen's right side
                        // exactly on the area's right bound.
                        viewX = 93440;
                    }

                    if (viewY < 32640) {
                        viewY = 32640;
                    } else if (viewY + 28160 > 70400) {
                        // 42240 is 70400 − 28160, the top edge that puts the screen's bottom on
                        // the area's lower bound.
                        viewY = 42240;
                    }
                } else if (scoring) {
                    scoring = false;
                    if (targetObject != null) {
                        focusObject = targetObject;
                        whistleTimer = targetX;
                        whistleType = targetY;
                        targetObject = null;
                        foulX = 0;
                        viewX = focusObject.x - whistleTimer;
                        viewY = focusObject.y - whistleType;
                    }
                }
            }
        } else if (soundEnabled && cameraLocked && foulX-- > 0) {
            viewX = (playerLane << 7) + foulY;
            viewY = (playerLap << 7) + foulType;
        } else {
            if ((thirdObject.flags & 0x100) == 0 || cameraLocked) {
                if (foulX-- > 0) {
                    whistleTimer -= foulY;
                    whistleType -= foulType;
                    offsetX = whistleTimer;
                    offsetY = whistleType;
                }
            } else {
                offsetX = whistleTimer;
                offsetY = whistleType;
            }

            viewX = targetXLocal - offsetX;
            viewY = targetYLocal - offsetY;
        }

        boolean holdCamera = false;
        if (!cameraLocked && focusObject == thirdObject) {
            // Looks ahead four frames: velocity << 2 is 4 × velocity added to the fixed-point
            // position.
            int tile = scaleValue(thirdObject.x + (thirdObject.velX << 2), thirdObject.y + (thirdObject.velY << 2));
            holdCamera = tile == 1 || tile == 0;
        }

        // While cameraLocked (the hit is over and the landing is followed) the camera still moves
        // when the look-ahead would hold it, except in match type 5.
        if (!holdCamera || cameraLocked && soundEnabled && dialogX != 5) {
            setCameraPosition(viewX >> 7, viewY >> 7);
        }

        if (ballSpeedX == 3 && !cameraLocked) {
            // Records focus only during live play; fadeLevel is not advanced here and must stay
            // below the 200-entry buffers.
            particleY[fadeLevel] = (short) playerLane;
            particleLife[fadeLevel] = (short) playerLap;
        }

        drawTerrainView(screenGraphics, 176, 220);
    }

    private static void resetLevelData() {
        clearTargets2();
        setSpritesActive(true, true);
        resetFlyerEnabled(true);
        showNames = false;
        shooting = false;
        setAnimType(secondObject.anim, 1);
        updateWorld();
        System.gc();
    }

    private static void resetGame(boolean storeBest) {
        System.gc();
        secondObject.visible = false;
        secondObject.enabled = false;
        leadObject.visible = false;
        leadObject.enabled = false;
        thirdObject.clearFlags(4);
        selectedPlayer = -1;
        resetLevelLayout(true);
        setFlyerDrawn(true);
        vibrationEnabled = false;
        ballX = 0;
        musicEnabled = false;
        splashTimer = 0;
        scoring = false;
        // Maximum value so the first distance measured is always smaller.
        passTarget = Integer.MAX_VALUE;
        // Phase 129 is left as it is; any other phase restarts at 10.
        if (pathIndex != 129) {
            pathIndex = 10;
        }

        Sprite2.frameCount = 0;
        if (storeBest) {
            saveBestSlots();
        }

        // Match type 5 refreshes the display only in states 3 and 11.
        if (dialogX != 5 || ballSpeedX == 3 || ballSpeedX == 11) {
            startJumbotronAnim();
        }

        dialogY = 0;
        tickLength = 14;
    }
}
