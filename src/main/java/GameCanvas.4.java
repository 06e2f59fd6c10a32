import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] offsetTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
    public static Object[] images;
    private static int[] scratchValues;
    private static Player musicPlayer;
    public static int frameCount;
    public static byte volumeLevel;
    public static int elapsed;
    public static int fadeLevel;
    public static int pendingScreen = -1;
    public static int menuIndex = 0;
    public static int itemIndex;
    public static int keyCode;
    public static int lastKey;
    public static int menuRow;
    public static int menuColumn;
    public static int originX;
    public static int focusX;
    public static int focusY;
    public static int round;
    public static int[][] gridTable = buildTable(((GameCanvas) null).tableData);
    public static int screenTimer;
    public static int timeLeft;
    public static int gameState;
    public static int nextState;
    public static int[] cursor = new int[2];
    public static Sprite2 opponentUnit;
    public static Sprite2 playerUnit;
    public static Sprite2 ball;
    public static int scrollX;
    public static Sprite[] layerSprites = new Sprite[38];
    public static int scrollY;
    public static byte soundId;
    public static int lastSelection = -1;
    public static int matchType;
    public static int actionIndex;
    public static boolean ballFocus;
    public static boolean eventActive;
    public static boolean screenDrawn;
    public static boolean overlayShown;
    public static int highlighted = -1;
    public static Sprite2 cameraTarget;
    public static Sprite2 nextCameraTarget;
    public static int nextOffsetX;
    public static int nextOffsetY;
    public static int holdX;
    public static int holdY;
    public static boolean trackTarget;
    public static boolean scrolling;
    public static boolean clampedToArea;
    public static short[][] playerStats;
    public static short[][] reserveStats;
    public static String[] playerNames;
    public static String[] teamNames;
    public static byte[][] lineups;
    public static byte[][] swapLists;
    public static byte[][] reserveLists;
    public static byte[] selectedReserve;
    public static int homeTeam;
    public static int awayTeam;
    public static int bottomTeamId;
    public static int topTeamId;
    public static Sprite activeSprite;
    public static int[] firstBuffer;
    public static int[] secondBuffer;
    public static int[] resultAnim;
    public static byte[] selection;
    public static int phase;
    public static int shotCount;
    public static int turnCount;
    public static int revealStep;
    public static int viewMode;
    public static int selectedIndex = -1;
    public static int bestDistance;
    public static boolean lineupChanged;
    public static int[][] pathTable;
    public static int cameraX;
    public static int cameraY;
    public static int panSteps;
    public static int panDx;
    public static int panDy;
    public static boolean showingScore = true;
    public static boolean scrollActive;
    public static int markerX;
    public static int markerY;
    public static int changedSlot;
    public static short[] trailX = new short[200];
    public static short[] trailY = new short[200];
    public static int trailIndex = 0;
    public static int replayFrame;
    public static short[] scores;
    public static Sprite2 heldUnit;
    public static int idleTime;
    public static boolean replaying;
    public static int keys;
    private static int confirmChoice;
    public static String panelTitle;
    public static int statusCode;
    public static boolean confirming;
    public static byte[] formation;
    public static int attemptCount;
    public static byte[] scrollTop;
    public static short[] listOffsets;
    public static short[] listSizes;
    public static int winFlags;
    public static int pickedRow;
    public static int activeColumn;
    public static boolean substituting;
    public static int currentTeam;
    public static byte[] changeFlags;
    public static int hintDelay;
    public static Graphics graphics;
    public static Sprite2[] units;
    public static byte returnState;
    public static byte nextScreen;

    private static void setVisibility(boolean flag) {
        // state 4 is set on playerUnit whichever way the flag goes; opponentUnit keeps its state.
        playerUnit.frozen = flag;
        playerUnit.paused = flag;
        playerUnit.state = 4;
        opponentUnit.frozen = flag;
        opponentUnit.paused = flag;
    }

    private static void fullReset() {
        resetLevelData();

        for (int i = 10; i < 14; i++) {
            // Only units in slots 10–13 carrying flag 0x2000 are dropped; the other slots are
            // kept.
            if (units[i] != null && (units[i].flags & 0x2000) != 0) {
                units[i] = null;
            }
        }

        resetLevelLayout(false);
        setFlyerDrawn(false);
        clearEffects();
        updatePlayer();
        ridgeDistance(playerUnit.kind, 1);
        substituting = false;
        heldUnit = null;
        replaying = false;
        replayFrame = 0;
    }

    private static void clearNodes() {
        screenDrawn = false;
        pickedRow = -1;
        cursor[0] = 0;
        cursor[1] = 0;
        scrollTop[0] = 0;
        scrollTop[1] = 0;
        listOffsets[0] = 0;
        listOffsets[1] = 0;
        listSizes[0] = 1;
        activeColumn = 0;
    }

    private static void popupMenu(int menuItem) {
        if (!screenDrawn) {
            if (menuItem != -1) {
                renderFrame(false);
                if (!confirming) {
                    int top = menuItem != 28 && menuItem != -1 ? 32 : 29;
                    // Panel is 10 px shorter for menu items 27 and 29.
                    drawPanelFrame(graphics, 2, top, 172, 170 - (menuItem != 27 && menuItem != 29 ? 0 : 10), 0, panelTitle, 1, true);
                }

                showHeader(131073, true);
            } else {
                drawScreen(131073);
            }

            if (!confirming) {
                int listHeight;
                int detailX;
                int detailY;
                boolean reserveMode;
                if (menuItem == 27) {
                    listHeight = Math.max(drawOptionList(3, 54, 84, new byte[]{lineups[0][selection[0]]}, readString(15466532), false),
                            drawPairList(89, 54, 84, swapLists[0], 0));
                    detailX = 17;
                    detailY = 116;
                    reserveMode = false;
                } else if (menuItem == 28 || menuItem == -1) {
                    byte[] reserve = {selectedReserve[0]};
                    listHeight = Math.max(drawOptionList(3, 51, 84, reserve, menuItem == -1 ? "" : readString(15466531), true),
                            drawPairList(89, 51, 84, reserveLists[0], 0));
                    detailX = 17;
                    detailY = 113;
                    reserveMode = true;
                } else {
                    byte[] unitIds = null;
                    if (Sprite2.activeCount > 0) {
                        short count = 0;
                        // Sized by activeCount but filled from the non-null slots 10–13;
                        // activeCount must be at least that many or the store throws. With no
                        // active units the list receives null.
                        unitIds = new byte[Sprite2.activeCount];

                        for (byte slot = 10; slot < 14; slot++) {
                            if (units[slot] != null) {
                                unitIds[count++] = (byte) units[slot].unitId;
                            }
                        }

                        listSizes[0] = count;
                    }

                    listHeight = Math.max(drawOptionList(3, 54, 84, unitIds, readString(15466533), false),
                            drawPairList(89, 54, 84, swapLists[0], 0));
                    detailX = 23;
                    detailY = 116;
                    reserveMode = false;
                }

                drawUnitDetail(detailX, detailY, 142, listHeight, reserveMode);
                setStatusLine(199);
                screenDrawn = true;
            }
        }

        if (confirming) {
            int choice = showChoiceBox(readString(15466509), new StringBuffer().append(readString(15466510)).append(readString(15466511)).toString(), 121, menuItem == -1 ? 2 : 1);
            if (choice != 0) {
                if (choice == 1) {
                    int slot;
                    if (menuItem == 27) {
                        // The reserve flag at offset +9 is read before the swap and written back
                        // after updatePlayer, so it keeps its pre-swap value whatever that call
                        // leaves there.
                        short wasReserve = (short) formation[selection[0] + 9];
                        if (wasReserve == 1) {
                            releaseCell(homeTeam, awayTeam);
                            selectedReserve[0] = -1;
                        }

                        // The incoming id must be read before dropPathEntry at 241 removes that
                        // row from the list.
                        lineups[0][selection[0]] = swapLists[0][cursor[1]];
                        formation[selection[0]] = swapLists[0][cursor[1]];
                        updatePlayer();
                        formation[selection[0] + 9] = (byte) wasReserve;
                        playerStats[lineups[0][selection[0]]][18]++;
                        swapLists[0] = dropPathEntry(swapLists, 0, cursor[1]);
                        if (swapLists[0] != null) {
                            listSizes[1] = (byte) swapLists[0].length;
                        }

                        nextState = 35;
                        slot = 4;
                    } else if (menuItem != 28 && menuItem != -1) {
                        // find the unit shown at the cursor row, skipping empty slots
                        int seen = 0;
                        int index;
                        for (index = 10; index < 14; index++) {
                            if (units[index] != null) {
                                if (seen == cursor[0]) {
                                    break;
                                }
                                seen++;
                            }
                        }

                        int unitSlot = index - 10 + 1;
                        boolean canSwap = true;
                        // Ids of 11 and up are reserves. Replacing one releases it only when a
                        // reserve list exists; otherwise the swap is skipped, but lineupChanged
                        // and nextState are still set.
                        if (units[index].unitId >= 11) {
                            if (reserveLists != null && reserveLists[0] != null) {
                                releaseCell(homeTeam, awayTeam);
                                selectedReserve[0] = -1;
                            } else {
                                canSwap = false;
                            }
                        }

                        if (canSwap) {
                            lineups[0][units[index].slot] = swapLists[0][cursor[1]];
                            formation[selection[0]] = swapLists[0][cursor[1]];
                            units[index].unitId = swapLists[0][cursor[1]];
                            units[index].moveDy(playerStats[units[index].unitId][13]);
                            playerStats[units[index].unitId][18]++;
                            swapLists[0] = dropPathEntry(swapLists, 0, cursor[1]);
                            if (swapLists[0] != null) {
                                listSizes[1] = (byte) swapLists[0].length;
                            }
                        }

                        lineupChanged = true;
                        nextState = 35;
                        slot = unitSlot;
                    } else {
                        // findTileIndex returns a negative value when no slot is free; the lineup
                        // is then left unchanged, but the reserve bookkeeping below still runs.
                        int freeSlot = findTileIndex(1);
                        if (freeSlot >= 0) {
                            lineups[0][freeSlot] = reserveLists[0][cursor[1]];
                            formation[freeSlot] = reserveLists[0][cursor[1]];
                        }

                        if (menuItem != -1) {
                            releaseCell(homeTeam, awayTeam);
                            playerStats[reserveLists[0][cursor[1]]][18]++;
                        }

                        // With no reserve chosen yet, the reserve with the highest column-26 value
                        // among the first 9 becomes the one handed back.
                        int previous = selectedReserve[0];
                        if (previous == -1) {
                            short best = -1;
                            for (int i = 0; i < 9; i++) {
                                if (best < reserveStats[i][26]) {
                                    best = reserveStats[i][26];
                                    previous = i;
                                }
                            }
                        }

                        // Reserve lists hold ids offset by 11; subtracting 11 gives the
                        // reserveStats row, and 324 adds 11 back to the previous one.
                        byte chosen = (byte) (reserveLists[0][cursor[1]] - 11);
                        selectedReserve[0] = chosen;
                        if (menuItem != -1) {
                            changeFlags[0] = 0;
                            updateCursor();
                            reloadSprite(homeTeam, reserveStats[currentTeam][16], 0, 46);
                            reserveLists[0] = dropPathEntry(reserveLists, 0, cursor[1]);
                            if (reserveLists[0] != null) {
                                listSizes[1] = (byte) reserveLists[0].length;
                            }

                            units[1].setAnimation(1);
                            // Places the chosen reserve one above the previous one in column 26,
                            // the value searched at 303.
                            reserveStats[chosen][26] = (short) (reserveStats[previous][26] + 1);
                        } else {
                            // Picker mode (-1) swaps the previous reserve into the list row
                            // instead of dropping the row.
                            reserveLists[0][cursor[1]] = (byte) (11 + previous);
                        }

                        nextState = 35;
                        slot = 5;
                    }

                    changedSlot = slot;
                    if (menuItem != -1) {
                        returnToMenu();
                    }
                } else if (menuItem == 28 && selectedReserve[0] == -1) {
                    confirming = false;
                    screenDrawn = false;
                    return;
                }

                // Shared exit after a confirm or a cancel: column 1 cursor and scroll go to -1
                // until a row is picked again.
                activeColumn = 0;
                cursor[0] = 0;
                cursor[1] = -1;
                scrollTop[0] = 0;
                scrollTop[1] = -1;
                listOffsets[1] = 0;
                pickedRow = -1;
                confirming = false;
                screenDrawn = false;
                return;
            }
        } else {
            handleCursorMove(false);
            if ((keys & 0x410040) != 0) {
                byte[][] lists = menuItem != 28 && menuItem != -1 ? swapLists : reserveLists;
                if (lists[0] != null) {
                    if (activeColumn == 1) {
                        confirmChoice = 0;
                        confirming = true;
                    } else {
                        int row;
                        // First confirm on the left column picks the row and moves to the right
                        // column; a confirm while a row is picked clears it.
                        if (pickedRow == -1) {
                            activeColumn = 1;
                            cursor[1] = 0;
                            scrollTop[1] = 0;
                            row = cursor[0];
                        } else {
                            row = -1;
                        }

                        pickedRow = row;
                    }

                    screenDrawn = false;
                    return;
                }
            } else if ((keys & 0x8000) != 0) {
                if (menuItem == -1) {
                    setScreenType(returnState, 72);
                    return;
                }

                cursor[0] = 0;
                screenDrawn = false;
                gameState = 25;
            }
        }
    }

    private static void endOfRound() {
        if (matchType == 5) {
            resetWorld();
            clearRecords(15, 15);
            playTrack(17, true);
            setScreenType(2, 1);
        } else if (matchType >= 2) {
            if (gameState == 41) {
                int winner;
                int loser;
                // A tie counts as a win for side 1.
                if (scores[0] > scores[1]) {
                    winner = 0;
                    loser = 1;
                } else {
                    winner = 1;
                    loser = 0;
                }

                applyResult(winner, loser);
            }

            rechargeBonus();
            resetScores();
            saveOptions();
            clearSaveSlots();
            formation = null;
            boolean bonusRound;
            // Type 4 clears 14 × 14 records, type 3 clears 8 × 8.
            if (matchType >= 3) {
                int rows;
                int columns;
                if (matchType == 4) {
                    rows = 14;
                    columns = 14;
                } else {
                    rows = 8;
                    columns = 8;
                }

                clearRecords(rows, columns);
                saveMaps();
                saveRanking();
                bonusRound = checkBonusRound();
            } else {
                clearRecords(8, 8);
                saveProgress();
                saveLevels();
                saveStandings();
                bonusRound = checkBasicRound();
            }

            resetWorld();
            // Bonus round leads to screen 24; otherwise the main menu is rebuilt before screen 43.
            if (bonusRound) {
                saveOptions();
                nextScreen = 24;
            } else {
                buildMainMenu();
                nextScreen = 43;
            }
        } else {
            if (matchType == 1) {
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
        resultAnim = null;
        layerSprites[13] = null;
        clearWave();
        pathTable = (int[][]) null;
        stopPlayersSafely();
        loadHint(85);
        loadHint(84);
        loadHint(233);
        releaseLevel(true);
        unloadMenuAssets();
    }

    private static void buildMapLayer(int frame) {
        resultAnim = createAnimStateAt(258, 13);
        layerSprites[13].setRegion(0, 0, -1, -1);
        layerSprites[13].prepare();
        setAnimPosition(resultAnim, 88, 36);
        queueAnim(resultAnim, frame, false);
    }

    private static void updateScoreScreen() {
        int duration = 150;
        if (matchType == 5) {
            duration = 90;
        }

        // Score display lasts 150 frames, 90 in match type 5; before that, entries appear at
        // frames 30 and 60.
        if (screenTimer >= duration) {
            showingScore = false;
            // When winFlags has the bit for the side that won, the level restarts at screen 40
            // instead of revealing the panel.
            if (matchType >= 3 && ((winFlags & 1) != 0 && scores[0] > scores[1] || (winFlags & 2) != 0 && scores[1] > scores[0])) {
                restartLevel(40);
                return;
            }

            // the panel opens from the middle of the screen over ten steps
            if (++revealStep > 10) {
                graphics.setClip(0, 0, 176, 220);
            } else {
                // Band centred near y = 110 that grows 11 px up and 23 px tall per step: step 1
                // clips y 99, height 23; step 10 clips y 0, height 230, which covers the 220-px
                // screen.
                graphics.setClip(0, 110 - 11 * revealStep, 176, 23 * revealStep);
            }

            drawDetailScreen(gameState == 13);
            if (revealStep > 10) {
                updateAndDrawSprite(resultAnim, graphics);
                if (gameState == 13 && matchType != 5) {
                    updateRankings();
                }
            }

            // Any key ends the screen once the result animation has finished.
            if (isAnimFinished(resultAnim) && keys != 0) {
                setSpacing(-2, 3, 9);
                drawTextLine(new StringBuffer().append("^").append(readString(15138816)).toString(), 88, 209, 2, 1, graphics);
                if (matchType != 5) {
                    int winner;
                    int loser;
                    if (scores[0] > scores[1]) {
                        winner = 0;
                        loser = 1;
                    } else {
                        winner = 1;
                        loser = 0;
                    }

                    applyResult(winner, loser);
                }

                gotoScreen(57);
            } else if (isAnimFinished(resultAnim) && (screenTimer & 7) < 4) {
                drawTextLine(new StringBuffer().append("^").append(readString(15204402)).toString(), 88, 209, 2, 1, graphics);
            }
        } else if (matchType != 5) {
            showingScore = true;
            drawTextLine("FINAL SCORE", 88, 34, 2, 1, graphics);
            if (screenTimer >= 30) {
                drawTrackEntry(topTeamId, 70);
            }

            if (screenTimer >= 60) {
                drawTrackEntry(bottomTeamId, 141);
            }
        }
    }

    private static void drawDetailScreen(boolean highlight) {
        // State 25 draws nothing here, and screenDrawn stays unchanged.
        if (gameState == 25) {
            return;
        }

        Image image = (Image) images[highlight ? 85 : 84];
        graphics.setColor(333660);
        graphics.fillRect(0, 0, 176, 220);
        graphics.drawImage(image, 88, 110, 3);
        if (matchType == 5) {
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
            int rating = playerStats[i][21] + playerStats[i][22] + playerStats[i][23] + playerStats[i][24] + playerStats[i][20] + playerStats[i][25] << 1;
            if (rating > best) {
                best = rating;
                bestIndex = i;
            }
        }

        for (int i = 0; i < 18; i++) {
            int rating = reserveStats[i][20] + (reserveStats[i][23] << 1) - (reserveStats[i][21] << 1);
            if (rating > best) {
                best = rating;
                // Indices from 40 up mark a reserve winner; 591 subtracts 40 again to get the
                // reserveStats row.
                bestIndex = 40 + i;
            }
        }

        String header = readString(15269889);
        StringBuffer buffer;
        int suffixId;
        if (bestIndex < 40) {
            // 20 player rows per team, so indices 0–19 are team 0 and 20–39 team 1.
            int team = bestIndex / 20;
            int total = playerStats[bestIndex][21] + playerStats[bestIndex][22] + playerStats[bestIndex][23] + playerStats[bestIndex][24];
            buffer = new StringBuffer().append(header).append("\\").append(playerNames[bestIndex]).append(", ").append(teamNames[team])
                    .append("|").append("\\").append(total).append("/").append(playerStats[bestIndex][19]).append(" ")
                    .append(playerStats[bestIndex][20]).append(readString(15269892)).append(" ").append(playerStats[bestIndex][24]).append(readString(15269890))
                    .append(" ").append(playerStats[bestIndex][25]).append(readString(15269891)).append(" ").append(playerStats[bestIndex][28]);
            suffixId = 15269893;
        } else {
            bestIndex -= 40;
            int team = bestIndex / 9;
            // Reserves are stored 9 per team but named at slots 11–19 of that team's 20 names:
            // reserve 12 gives team 1 and name 20 + 11 + 3 = 34.
            int nameIndex = bestIndex / 9 * 20 + 11 + bestIndex % 9;
            buffer = new StringBuffer().append(header).append("\\").append(playerNames[nameIndex]).append(", ").append(teamNames[team])
                    .append("|").append("\\").append(reserveStats[bestIndex][20]).append(" ").append(readString(15269894)).append(" ")
                    .append(reserveStats[bestIndex][21]).append(" ").append(readString(15269892)).append(" ").append(reserveStats[bestIndex][23]).append(" ");
            suffixId = 15269895;
        }

        drawTextBlock(buffer.append(readString(suffixId)).toString(), 88, 184, 2, 1, true);
        screenDrawn = true;
    }

    private static void restartLevel(int screen) {
        gotoScreen(screen);
        // Reset after gotoScreen, so the new screen starts from frame 0 and redraws.
        screenTimer = 0;
        screenDrawn = false;
    }

    private static void updateCamera(int x, int y) {
        // positions are fixed point with 7 fractional bits
        int offsetX = x << 7;
        int offsetY = y << 7;
        int targetX;
        int targetY;
        if (nextCameraTarget != null) {
            // Pan finished: adopt the queued target together with its offsets and clear the queue.
            if (panSteps == 0) {
                cameraTarget = nextCameraTarget;
                cameraX = nextOffsetX;
                cameraY = nextOffsetY;
                nextCameraTarget = null;
                targetX = cameraTarget.posX;
                targetY = cameraTarget.posY;
            } else if (!trackTarget) {
                targetX = holdX;
                targetY = holdY;
            } else {
                targetX = cameraTarget.posX;
                targetY = cameraTarget.posY;
            }
        } else if (ballFocus && cameraTarget == ball) {
            targetX = cameraTarget.posX;
            targetY = 46080;
            if (46080 - cameraTarget.posY > 74) {
                targetY = cameraTarget.posY;
            }
        } else {
            targetX = cameraTarget.posX;
            targetY = cameraTarget.posY;
        }

        int viewX;
        int viewY;
        if (!ballFocus && gameState == 3) {
            // Post-decrement runs on every pass through here, so panSteps keeps falling below zero
            // after the pan ends; the handover at 617 fires only on exactly zero.
            if (panSteps-- > 0) {
                cameraX -= panDx;
                cameraY -= panDy;
            }

            viewX = targetX - cameraX;
            viewY = targetY - cameraY;
            if ((ball.flags & 0x100) == 0) {
                if (!clampedToArea) {
                    targetX = focusX << 7;
                    targetY = focusY << 7;
                }

                // Bounds are in the same 7-bit fixed point: 22528 is 176 << 7 (screen width) and
                // 28160 is 220 << 7 (screen height), so the view is kept inside the area only
                // while a full screen fits.
                if (targetX >= 45312 && targetX + 22528 <= 115968 && targetY >= 32640 && targetY + 28160 <= 70400) {
                    clampedToArea = true;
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
                } else if (clampedToArea) {
                    clampedToArea = false;
                    if (nextCameraTarget != null) {
                        cameraTarget = nextCameraTarget;
                        cameraX = nextOffsetX;
                        cameraY = nextOffsetY;
                        nextCameraTarget = null;
                        panSteps = 0;
                        viewX = cameraTarget.posX - cameraX;
                        viewY = cameraTarget.posY - cameraY;
                    }
                }
            }
        } else if (ballFocus && replaying && panSteps-- > 0) {
            viewX = (focusX << 7) + panDx;
            viewY = (focusY << 7) + panDy;
        } else {
            if ((ball.flags & 0x100) == 0 || replaying) {
                if (panSteps-- > 0) {
                    cameraX -= panDx;
                    cameraY -= panDy;
                    offsetX = cameraX;
                    offsetY = cameraY;
                }
            } else {
                offsetX = cameraX;
                offsetY = cameraY;
            }

            viewX = targetX - offsetX;
            viewY = targetY - offsetY;
        }

        boolean holdCamera = false;
        if (!replaying && cameraTarget == ball) {
            // Looks ahead four frames: velocity << 2 is 4 × velocity added to the fixed-point
            // position.
            int tile = scaleValue(ball.posX + (ball.velX << 2), ball.posY + (ball.velY << 2));
            holdCamera = tile == 1 || tile == 0;
        }

        // In a replay with ball focus the camera still moves when the look-ahead would hold it,
        // except in match type 5.
        if (!holdCamera || replaying && ballFocus && matchType != 5) {
            setCameraPosition(viewX >> 7, viewY >> 7);
        }

        if (gameState == 3 && !replaying) {
            // Records focus only during live play; trailIndex is not advanced here and must stay
            // below the 200-entry buffers.
            trailX[trailIndex] = (short) focusX;
            trailY[trailIndex] = (short) focusY;
        }

        renderScene(graphics, 176, 220);
    }

    private static void resetLevelData() {
        clearTargets2();
        setSpritesActive(true, true);
        resetFlyerEnabled(true);
        scrollActive = false;
        scrolling = false;
        ridgeDistance(playerUnit.kind, 1);
        updateWorld();
        System.gc();
    }

    private static void resetGame(boolean storeBest) {
        System.gc();
        playerUnit.paused = false;
        playerUnit.frozen = false;
        opponentUnit.paused = false;
        opponentUnit.frozen = false;
        ball.clearFlags(4);
        selectedIndex = -1;
        resetLevelLayout(true);
        setFlyerDrawn(true);
        eventActive = false;
        screenTimer = 0;
        screenDrawn = false;
        idleTime = 0;
        clampedToArea = false;
        // Maximum value so the first distance measured is always smaller.
        bestDistance = Integer.MAX_VALUE;
        // Phase 129 is left as it is; any other phase restarts at 10.
        if (phase != 129) {
            phase = 10;
        }

        Sprite2.frameTick = 0;
        if (storeBest) {
            saveBestSlots();
        }

        // Match type 5 refreshes the display only in states 3 and 11.
        if (matchType != 5 || gameState == 3 || gameState == 11) {
            updateDisplay();
        }

        actionIndex = 0;
        hintDelay = 14;
    }
}
