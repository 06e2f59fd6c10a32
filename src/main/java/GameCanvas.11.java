import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] frameTicks = {
        6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12
    };
    private static Player musicPlayer;
    public static int cellCount;
    private static boolean paused = false;
    public static byte slotMode;
    public static int cursorIndex;
    public static int scrollY;
    public static int overallMode = -1;
    public static Image backdropImage;
    public static int cameraShiftY;
    public static int lives;
    public static int cameraAnchorY;
    public static int bonusValue;
    public static int cameraZ;
    public static int[][] spawnTable = {
        {
            1536, 29696
        }, {
            53760, 12288
        }, {
            107520, 12288
        }, {
            159744, 29696
        }
    };
    public static int phase;
    public static int returnState;
    public static int currentState;
    public static int previousState;
    public static int[] cursorPos = new int[2];
    public static Sprite2 hero;
    public static Sprite2 battleBoard;
    public static Sprite2 rightPanel;
    public static int[] hudData;
    public static boolean busy = false;
    public static Sprite[] menuItems = new Sprite[38];
    public static byte cursorRow;
    public static int pendingAction = -1;
    public static int scrollX;
    public static boolean canRetry;
    public static boolean needsRedraw2;
    public static boolean hasBonusItems;
    public static int wipeType = -1;
    public static int pendingEvent;
    public static short[][] buttonRects;
    public static String[] labelStrings;
    public static byte[][] minimapPixels;
    public static int cameraX;
    public static int activeSide;
    public static int cursorX;
    public static int menuOffset = 88;
    public static int actionCount;
    public static int ammoCount;
    public static int beamX;
    public static int beamY;
    public static int beamColor = -1;
    public static int hitCount;
    public static int missCount;
    public static int dropCount;
    public static int dropX;
    public static int dropY;
    public static int comboA = 0;
    public static int comboB = 0;
    public static int comboC = 0;
    public static int comboD = 0;
    public static int roundTimer;
    public static Sprite backgroundLayer;
    public static int arrowX;
    public static int arrowY;
    public static int pageCount;
    public static int lastPage;
    public static boolean gameActive2 = true;
    public static boolean buttonLocked = false;
    public static boolean panelOpen;
    public static int spawnX;
    public static int spawnY;
    public static int spawnCount;
    public static Image offscreenBuffer = Image.createImage(176, 220);
    public static int boardLayer = -1;
    public static int scrollPos;
    public static int targetPos;
    public static int availableMask;
    public static int menuSelection = -1;
    public static int menuWidth;
    public static int menuHeight;
    public static int pendingScreen = 0;
    public static boolean overlayVisible = false;
    public static int pendingScreen2;
    /**
     * The array holds 200 history frames of 10 draws, each 3 shorts.
     */
    public static short[] vertexData = new short[6000];
    /**
     * Rows 0 to 9 hold sprite ids per frame, and row 10 holds the draw count.
     */
    public static byte[][] tileData = new byte[11][200];
    /**
     * This holds one x, y pair per history frame, where -1 means no dot.
     */
    public static short[] pixelCoords = new short[400];
    public static short[] tileX = new short[200];
    public static short[] tileY = new short[200];
    public static boolean autoAdvance;
    public static int progressLevel;
    public static int nextState;
    public static int savedState;
    public static int historyStart = 0;
    public static int historyEnd = 0;
    public static int focusIndex = 0;
    public static int lastFocus = 0;
    public static int historyCount = 0;
    public static int slideTarget;
    public static int slideLimit;
    public static Sprite menuPanel;
    public static boolean slideRequested;
    public static int slideOffset;
    public static boolean scrollDownHeld;
    public static boolean scrollUpHeld;
    public static int waitFrames;
    public static int menuRowA;
    public static int menuRowB;
    public static int menuRowC;
    public static int menuRowD;
    public static int menuRowE;
    public static int bonusTimer;
    public static int hudFlashA;
    public static int gameState;
    public static Sprite2 activePanel;
    public static int queuedState;
    public static Sprite2 pendingPanel = null;
    public static int removeSlot = -1;
    public static int focusIndex2;
    public static int panelOpen2;
    public static boolean needsRedraw;
    public static int[] leftRow;
    public static boolean locked;
    public static int choice;
    public static int unlockStep;
    public static Sprite2[] floatingPanels = new Sprite2[4];
    public static int[] snapshotPixels = null;
    public static int keyPressed;
    public static int keyReleased;
    public static int keysHeld;
    public static int wipeEndStep;
    public static int menuSetupFlag;
    public static int menuRenderFlag;
    public static boolean dismissed = false;
    public static int menuSpacing = 8;
    public static int menuScrollStep = 0;
    public static int menuBaseline = 0;
    public static int menuOrigin = 0;
    public static int slotLimit;
    public static boolean demoMode;
    public static int demoTimer;
    public static int demoIndex;
    public static int demoFlag;
    public static int demoCount;
    public static int demoLevel;
    public static byte rounds;
    public static byte maxRounds;
    public static short rewardBonus;
    public static Graphics activeGraphics;
    public static int lastPanelIndex;
    public static Sprite2[] boards;
    public static boolean gameFlag;

    private static void drawWipeIn() {
        buttonLocked = false;
        // phase advances once per call. Phase 1 does one-time setup, every call draws a wipe step,
        // and phase 3 finishes, so the wipe takes three ticks.
        phase++;
        if(phase == 1) {
            needsRedraw2 = false;
            resetLevel();
            setPanelsVisible(true);
            drawSkyLayer(true);
            pushGraphics(5);
            activeGraphics.setClip(0, 0, 176, 220);
            setAnimFrame(battleBoard.frameData, 1, 0, 0, false);
            setAnimFrame(hero.frameData, 1, 0, 0, false);
            drawLabelPanels(0);
            battleBoard.draw(activeGraphics);
            hero.draw(activeGraphics);
            drawSprites(activeGraphics);
            popGraphics();
            battleBoard.enabled = false;
            hero.enabled = false;
            boards[1].enabled = true;
            boards[2].enabled = true;
            needsRedraw2 = true;
        }
        drawWipe();
        if(phase >= 3) {
            // pendingPanel is the active panel only for these two calls; then both are cleared.
            if(pendingPanel != null) {
                activePanel = pendingPanel;
                resetFlyerEnabled(false);
                restoreBestSlots();
                activePanel = null;
                pendingPanel = null;
            }
            // Only slots above 0 are removed; -1 marks nothing to remove.
            if(removeSlot > 0) {
                boards[removeSlot] = null;
                removeSlot = -1;
            }
            // phase is reset before the state change so the next screen starts from 0.
            phase = 0;
            int next;
            if(scrollX == 5) {
                if(scrollX != 5) {
                    return;
                }
                if(rounds >= maxRounds) {
                    hero.reset();
                    next = 46;
                } else {
                    advanceLevel(-1);
                    next = 61;
                }
            } else {
                next = canRetry ? 5 : 0;
            }
            setState(next);
        }
    }

    private static void drawWipe() {
        activeGraphics.setClip(0, 0, 176, 220);
        activeGraphics.setColor(0);
        if(wipeType == 0) {
            drawImageAt(activeGraphics, 0, 0, 176, 220, 0, 0);
            // Each step moves 59 px, so phase 3 reaches 177, past the 176 px width. The black
            // corners shrink away; at phase 1 the top-left one spans 117 by 161.
            activeGraphics.fillTriangle(0, 0, 176 - phase * 59, 0, 0, 220 - phase * 59);
            activeGraphics.fillTriangle(176, 220, phase * 59, 220, 176, phase * 59);
        } else if(wipeType == 1) {
            // Type 1 reveals one 59 px column of the image per phase and redraws the background
            // layer to its right.
            drawImageAt(activeGraphics, (phase - 1) * 59, 0, 59, 220, 0, 0);
            activeGraphics.setClip(phase * 59, 0, 176, 220);
            backgroundLayer.draw(activeGraphics, 0, 88, 72, 0, 0, 0);
        }
    }

    private static void drawWipeOut() {
        activeGraphics.setClip(0, 0, 176, 220);
        activeGraphics.setColor(0);
        if(wipeType == 0) {
            // Here the triangles grow by 59 px across and 74 px down per phase, so phase 3 covers
            // 177 by 222, past the 176 by 220 screen.
            activeGraphics.fillTriangle(176, 0, 176 - phase * 59, 0, 176, phase * 74);
            activeGraphics.fillTriangle(0, 220, 0, 220 - phase * 74, phase * 59, 220);
        } else if(wipeType == 1) {
            // Type 1 is offset by 3, so at phase 3 the fill starts at x 0 and covers the screen.
            activeGraphics.fillRect((phase - 3) * 59, 0, 176, 220);
            activeGraphics.setClip((phase - 3) * 59, 0, 176, 220);
            backgroundLayer.draw(activeGraphics, 0, 88, 72, 0, 0, 0);
        }
        needsRedraw2 = true;
    }

    private static void setupSlideMenu() {
        buttonLocked = false;
        loadUnit(236);
        loadUnit(49);
        menuPanel = loadLayer(49, 0, false);
        menuPanel.setBounds(0, 0, -1, -1);
        loadHint(49);
        int next;
        // From progressLevel 2 on, the replay plays itself with the header slid away to -21 and
        // leaves to state 52. Below that, it is browsed by hand with the header shown and leaves
        // to state 25. The slide values are single bits, ORed together for showHeader.
        if(progressLevel >= 2) {
            autoAdvance = true;
            slideTarget = 33554432;
            slideLimit = 67108864;
            slideOffset = -21;
            next = 52;
        } else {
            slideTarget = 16777216;
            slideLimit = 134217728;
            slideOffset = 0;
            next = 25;
        }
        nextState = next;
        lastFocus = -1;
        // Before the ring wraps, historyStart is 0 and only slots below historyEnd hold frames;
        // after it wraps, all 200 do. Browsing starts one past historyStart: start 0 with end 50
        // gives 1, and start 37 gives 38. With start 0, at least one frame must be recorded, or
        // the modulo divides by zero.
        focusIndex = (historyStart + 1) % (historyStart == 0 ? historyEnd : 200);
        gameActive2 = false;
        scrollDownHeld = false;
        scrollUpHeld = false;
        setState(50);
    }

    private static void drawSlideMenu() {
        buttonLocked = false;
        if(gameFlag) {
            lastFocus = -1;
        }
        if(focusIndex != lastFocus || slideRequested) {
            gameActive2 = false;
            activeGraphics.setClip(0, 0, 176, 220);
            setCameraPosition(tileX[focusIndex], tileY[focusIndex]);
            drawTerrainView(activeGraphics, 176, 220);
            if(pixelCoords[focusIndex << 1] != -1) {
                activeGraphics.setColor(0);
                activeGraphics.fillArc(pixelCoords[focusIndex << 1], pixelCoords[(focusIndex << 1) + 1], 4, 4, 0, 360);
            }
            // Replay the sprite draws recorded for this history frame
            byte count = tileData[10][focusIndex];
            // Each frame owns 10 entries of 3 shorts (x, y, packed flags), so frame n starts at n
            // * 30. Ids are in tileData rows 0 to 9.
            int index = focusIndex * 10 * 3;
            for(int i = 0; i < count; i++) {
                byte id = tileData[i][focusIndex];
                short x = vertexData[index];
                short y = vertexData[index + 1];
                // A high byte of 255 means a plain draw with one flag; any other value uses the
                // two-flag draw.
                int flagA = vertexData[index + 2] >> 8 & 0xFF;
                int flagB = vertexData[index + 2] & 0xFF;
                if(flagA == 255) {
                    menuItems[id].draw(activeGraphics, flagB, x, y, 0, 0, 0);
                } else {
                    menuItems[id].drawWithFlag(activeGraphics, flagA, flagB, x, y, 0, 0, 0);
                }
                index += 3;
            }
            activeGraphics.setClip(0, 0, 176, 220);
            activeGraphics.setColor(0);
            activeGraphics.fillRect(0, 0, 176, 30);
            activeGraphics.fillRect(0, 190, 176, 30);
            showHeader(slideTarget | slideLimit, false);
        }
        // The header is drawn while sliding or fully shown; once it has slid away to -21 it is
        // left off.
        if(slideRequested || slideOffset == 0) {
            activeGraphics.setClip(0, 0, 176, 21);
            menuPanel.drawLayer(activeGraphics, 0, 0, slideOffset, 0);
            // The bar shows the distance from historyStart around the ring, scaled to 128 px from
            // x 38. With start 0, end 100 and focus 50, the width is 50 * 128 / 100 + 2 = 66 px.
            // After wrapping, start 120 and focus 20 give 100 * 128 / 200 + 2 = 66 px.
            int span = historyStart < focusIndex ? focusIndex - historyStart : 200 - historyStart + focusIndex;
            activeGraphics.setClip(38, 0, span * 128 / (historyStart == 0 ? historyEnd - historyStart : 200) + 2, 21);
            menuPanel.drawLayer(activeGraphics, 1, 38, slideOffset + 17, 0);
            if(autoAdvance) {
                activeGraphics.setClip(0, 0, 176, 21);
                menuPanel.drawLayer(activeGraphics, 2, 100, slideOffset + 11, 0);
            }
        }
        handleSlideInput();
        animateSlide();
        activeGraphics.setClip(0, 0, 176, 220);
        // The ^ prefix shows for the first 500 ms of each second.
        drawTextLine(System.currentTimeMillis() % 1000L < 500L ? new StringBuffer().append("^").append(readString(15204403)).toString() : readString(15204403), 2, 11,
                     2, 0, activeGraphics);
    }

    private static void handleSlideInput() {
        // This is recorded before input, so changes made this tick are drawn on the next one.
        lastFocus = focusIndex;
        // Only one of these key groups is handled per tick, checked in this order.
        if((keyPressed & 0x400040) != 0) {
            autoAdvance = !autoAdvance;
        } else if((keyPressed & 0x80020) != 0) {
            scrollUpHeld = true;
        } else if((keyPressed & 0x100080) != 0) {
            scrollDownHeld = true;
        } else {
            int next;
            if((keyPressed & 4) != 0) {
                autoAdvance = false;
                next = historyStart + 1;
                focusIndex = next;
            } else if((keyPressed & 0x10) != 0) {
                autoAdvance = false;
                next = historyEnd - 1;
                focusIndex = next;
            }
        }
        // Held scrolling steps one frame per tick and stops at historyEnd - 1 going down and at
        // historyStart + 1 going up. Going up from slot 0 wraps to the last slot in use.
        if(scrollDownHeld && focusIndex != historyEnd - 1) {
            autoAdvance = false;
            focusIndex = ++focusIndex % (historyStart == 0 ? historyEnd : 200);
        }
        if(scrollUpHeld && focusIndex != historyStart + 1) {
            autoAdvance = false;
            focusIndex = focusIndex == 0 ? (historyStart == 0 ? historyEnd : 200) - 1 : --focusIndex;
        }
        if((keyReleased & 0x80020) != 0) {
            scrollUpHeld = false;
        } else if((keyReleased & 0x100080) != 0) {
            scrollDownHeld = false;
        }
        if((keyPressed & 0x8000) != 0) {
            slideRequested = true;
            slideTarget = slideTarget == 33554432 ? 16777216 : 33554432;
        }
        // This leaves on key 0x10000, or automatically when autoplay reaches the last frame in
        // replay mode.
        if((keyPressed & 0x10000) != 0 || progressLevel >= 2 && autoAdvance && focusIndex == historyEnd - 1) {
            returnState = phase;
            setState(51);
        }
    }

    private static void animateSlide() {
        if(autoAdvance && focusIndex != historyEnd - 1) {
            focusIndex = ++focusIndex % (historyStart == 0 ? historyEnd : 200);
        }
        if(slideRequested) {
            int target;
            if(slideTarget == 33554432) {
                // The header moves 3 px per tick between 0 and -21, taking seven ticks each way,
                // and snaps to the exact end once it passes.
                slideOffset -= 3;
                if(slideOffset >= -21) {
                    return;
                }
                slideRequested = false;
                target = -21;
            } else {
                slideOffset += 3;
                if(slideOffset <= 0) {
                    return;
                }
                slideRequested = false;
                target = 0;
            }
            slideOffset = target;
        }
    }

    private static void exitSlideMenu() {
        buttonLocked = false;
        loadHint(236);
        releaseAll();
        focusIndex = 0;
        progressLevel = 0;
        autoAdvance = false;
        slideRequested = false;
        gameActive2 = false;
        menuPanel.release(0, 0, -1, false);
        menuPanel = null;
        // setState records 51 as previousState, and returning to the menu replaces that with
        // savedState. Any other next state also starts the battle.
        setState(nextState);
        setCameraPosition(0, 0);
        if(nextState == 25) {
            previousState = savedState;
            return;
        }
        startBattle2();
    }

    private static void resetHistory() {
        historyStart = 0;
        historyEnd = 0;
        focusIndex = 0;
        historyCount = 0;
    }

    private static void clearPendingSlot() {
        // This is the same gate as addEntry and advanceHistory: only state 3 while not locked
        // touches the history.
        if(currentState == 3 && !locked) {
            tileData[10][historyEnd] = 0;
            pixelCoords[historyEnd << 1] = -1;
            pixelCoords[(historyEnd << 1) + 1] = -1;
        }
    }

    private static void refreshBoardSlot(int index) {
        // A board's draw is recorded only once its animation has finished.
        if(boards[index].isFinished()) {
            applyEntry(boards[index].frameData);
        }
    }

    private static void applyEntry(int[] entry) {
        addEntry(entry[1], entry[2], entry[3], entry[5], entry[7]);
    }

    /**
     * Records one sprite draw in the current history frame; each frame holds at most ten.
     */
    private static void addEntry(int a, int b, int c, int d, int e) {
        // The cap is checked before the state gate, so an eleventh draw in one frame is silently
        // dropped.
        if(tileData[10][historyEnd] >= 10) {
            return;
        }
        if(currentState == 3 && !locked) {
            byte count = tileData[10][historyEnd];
            int offset = (historyEnd * 10 + count) * 3;
            tileData[count][historyEnd] = (byte) a;
            vertexData[offset] = (short) b;
            vertexData[offset + 1] = (short) c;
            // d and e must each fit in 0 to 255 to read back as separate bytes. A d of 255 selects
            // the plain draw on replay.
            vertexData[offset + 2] = (short) (d << 8 | e);
            tileData[10][historyEnd]++;
        }
    }

    // Moves to the next slot of the 200-frame history ring, dropping the oldest when full
    private static void advanceHistory() {
        if(currentState == 3 && !locked) {
            historyEnd = ++historyEnd % 200;
            if(historyStart == historyEnd) {
                historyStart = ++historyStart % 200;
            }
            historyCount++;
        }
    }

    public static void setState(int newState) {
        // Only one step of history is kept, so two calls in one tick lose the earlier
        // previousState.
        previousState = currentState;
        currentState = newState;
    }

    private void tick() {
        Graphics savedGraphics = null;
        // boardLayer counts down once per tick. At 2 this frame is drawn into offscreenBuffer,
        // then inverted and shown. At 1 and 0 that inverted image is drawn over the screen again.
        // At 3 nothing is captured, so setting 3 gives one normal frame first. Screens 25 to 31
        // are never redirected or overlaid, but they still use up the count.
        if(boardLayer >= 0 && boardLayer == 2 && (currentState < 25 || currentState > 31)) {
            savedGraphics = activeGraphics;
            activeGraphics = offscreenBuffer.getGraphics();
        }
        System.gc();
        // In demo mode, key 0x2000 jumps straight to state 10, except from states 8 and 15, and
        // nothing is drawn this tick.
        if(demoMode && (keyPressed & 0x2000) != 0 && currentState != 8 && currentState != 15) {
            setState(10);
            return;
        }
        activeGraphics.setClip(0, 0, 176, 220);
        // Handlers clear these to opt out. gameActive2 false skips the render and history steps
        // below. buttonLocked false hides the bottom bar and its 0x10000 shortcut to state 25.
        gameActive2 = true;
        buttonLocked = true;
        // Several cases have no break and run the next case's handler in the same tick: 2 into 3,
        // 10 into 8, 36 into 11, 39 into 12, 37/38 into 13/14, 23 into 24, 25 into 26, 30 into 31,
        // 32/40 into 33/41, 46 into 42 into 43, and 59 into 60. Adding a break changes what those
        // states do.
        switch(currentState) {
            case 0:
                openTitle();
                break;

            case 1:
                openMainMenu();
                break;

            case 2:
                resetRound();

            case 3:
                updateGameplay();
                break;

            case 5:
                openTitle();
                break;

            case 6:
                showSettings();
                break;

            case 7:
                showScores();
                break;

            case 10:
                resetGame();

            case 8:
                updateTimeout();
                break;

            case 9:
                startBattle();
                break;

            case 36:
                finishMatch();

            case 11:
                waitForStart();
                break;

            case 39:
                resumeAction();

            case 12:
                confirmAction();
                break;

            case 37:
            case 38:
                startLevel();

            case 13:
            case 14:
                advanceIntro();
                break;

            case 15:
                updateLoading();
                break;

            case 16:
                updateTurn();
                break;

            case 17:
                updateSave();
                break;

            case 18:
                showCredits();
                break;

            case 19:
                showHelp();
                break;

            case 21:
                showResults();
                break;

            case 22:
                showAbout();
                break;

            case 23:
                startNextRound();

            case 24:
                handleTimeout();
                break;

            case 25:
                buildMenu();

            case 26:
                updateMenu();
                break;

            case 27:
                selectNewGame();
                break;

            case 28:
                selectOptions();
                break;

            case 29:
                selectContinue();
                break;

            case 30:
                openHelp();

            case 31:
                openScores();
                break;

            case 32:
            case 40:
                prepareRound();

            case 33:
            case 41:
                drawRoundTransition();
                break;

            case 34:
                updateBattle();
                break;

            case 35:
                startMatch(pendingScreen2);
                break;

            case 46:
                applyRound();

            case 42:
                finishRound();

            case 43:
                updateRound();
                break;

            case 44:
                tickResult();
                break;

            case 45:
                tickOutcome();
                break;

            case 48:
                updateEnd();
                break;

            case 50:
                drawSlideMenu();
                // Returning here skips everything after the switch for the replay screen: no actor
                // update, history recording, overlay, pending action, graphics restore or
                // boardLayer countdown.
                return;

            case 51:
                exitSlideMenu();
                break;

            case 52:
                updateScene();
                break;

            case 53:
                updateCursor();
                break;

            case 54:
                runScript();
                break;

            case 55:
                drawRoster();
                break;

            case 56:
                resetTurn();
                break;

            case 57:
                resetToTitle();
                break;

            case 58:
                handleInput();
                break;

            case 59:
                openCredits();

            case 60:
                openQuit();
                break;

            case 61:
                showPaused();
                break;

            default:
                break;
        }
        if(gameActive2) {
            gameActive2 = false;
            updateActors();
            // History slots are reused every 200 frames, so the slot at historyEnd is emptied
            // before this frame's draws are recorded into it. advanceHistory at the end then moves
            // on to the next slot.
            clearPendingSlot();
            renderFrame();
            if(beamColor != -1) {
                activeGraphics.setColor(beamColor);
                activeGraphics.setClip(0, 0, 176, 220);
                // Beam coordinates carry 7 fraction bits, and subtracting 512 (4 px) centres the
                // 8x8 dot. For example, beamX 11264 gives x 84, so the dot spans 84 to 92.
                activeGraphics.fillArc(beamX - 512 >> 7, beamY - 512 >> 7, 8, 8, 0, 360);
            }
            updateScreen();
            updateMessage();
            // A queued state takes effect only once waitFrames is zero.
            if(queuedState > 0 && waitFrames == 0) {
                setState(queuedState);
            }
            if(panelOpen) {
                // A track starts only when leftRow[7] is 2 and leftRow[4] is 0. leftRow[5] values
                // 2 and 1 play tracks 0 and 1, and 0 plays track 3 when scrollX is 5, else track
                // 2.
                if(leftRow[7] == 2 && leftRow[4] == 0) {
                    int side;
                    if(leftRow[5] == 2) {
                        side = 0;
                        playTrack(side, true);
                    } else if(leftRow[5] == 1) {
                        side = 1;
                        playTrack(side, true);
                    } else if(leftRow[5] == 0) {
                        side = scrollX == 5 ? 3 : 2;
                        playTrack(side, true);
                    }
                }
                updateAndDrawSprite(leftRow, activeGraphics);
                if(isAnimFinished(leftRow)) {
                    panelOpen = false;
                }
            }
            if(currentState == 3 && !canRetry && !locked) {
                drawFooter(false);
            }
            // Where two triggerAction calls are chained, the second runs only when the first
            // returns false.
            switch(currentState) {
                case 3:
                    if(canRetry) {
                        if(activePanel != null && activePanel.menuOffset == 1 && !locked) {
                            triggerAction(244, 128, 15990784, 15990794);
                        }
                    } else if(findActiveSprite() > 0) {
                        if(findSelectedSprite() != null) {
                            boolean triggered;
                            if(!(triggered = triggerAction(249, 2048, 16318464, 16318475))) {
                                triggerAction(247, 16, 16187392, 16187405);
                            }
                        } else {
                            triggerAction(248, 4, 16252928, 16252936);
                        }
                    } else if(hasBonusItems) {
                        triggerAction(246, 8, 16121856, 16121863);
                    }
                    break;

                case 6:
                    if(Sprite2.ammoCount > 0) {
                        triggerAction(245, 64, 16056320, 16056327);
                    }
                    break;

                case 7:
                    if(scrollX != 5) {
                        if(phase == 1) {
                            triggerAction(242, 32, 15859712, 15859723);
                        } else if(phase == 2) {
                            triggerAction(243, 1024, 15925248, 15925259);
                        }
                    }
                    break;

                case 18:
                    {
                        if(Sprite2.ammoCount > 0) {
                            triggerAction(254, 2, 16646144, 16646151);
                        } else {
                            triggerAction(250, 1, 16384000, 16384003);
                        }
                        break;
                    }
                case 21:
                    if(phase > 1) {
                        drawBallShadow();
                    }
                    if(!triggerAction(251, 256, 16449536, 16449539)) {
                        triggerAction(252, 8192, 16515072, 16515082);
                    }
                    break;

                case 48:
                    {
                        triggerAction(253, 512, 16580608, 16580618);
                        break;
                    }
                default:
                    break;
            }
            if(scrollX == 5 && currentState == 3) {
                // rewardBonus is recomputed only on ticks where bit 0 of rightPanel.cursorX is
                // set; other ticks show the last value. The result is scaleValue * 128 / 443, so
                // 443 gives 128.
                if((rightPanel.cursorX & 1) != 0) {
                    rewardBonus = (short) ((rightPanel.scaleValue(80640, 57600) << 7) / 443);
                }
                drawText(new StringBuffer().append("").append(rewardBonus).append(readString(14942231)).toString(), 88, 190, 2);
            }
            advanceHistory();
        }
        if(currentState == 13 || currentState == 14) {
            updateScoreScreen();
        }
        if(hero == null) {
            busy = false;
        }
        // The inset is a 40x40 image built every tick from the backdrop region starting at (130,
        // 95), with hudData drawn inside a 2 px border. It is drawn at x 133 when hero.frameIndex
        // is 0 and at x 3 otherwise, at y 144. The mask is created once and reused.
        if(busy && (currentState < 25 || currentState > 31)) {
            Image maskImage;
            Graphics maskGraphics = (maskImage = Image.createImage(40, 40)).getGraphics();
            if(snapshotPixels == null) {
                snapshotPixels = createMask(40, 40);
            }
            maskGraphics.setClip(2, 2, 36, 36);
            maskGraphics.drawImage(backdropImage, -130, -95, 0);
            int[] hud;
            int hudIndex;
            int hudValue;
            // Bit 0 of hudData[8] follows hero.frameIndex: it is cleared for frame 0 and set
            // otherwise.
            if(hero.frameIndex == 0) {
                hud = hudData;
                hudIndex = 8;
                hudValue = hud[hudIndex] & ~1;
            } else {
                hud = hudData;
                hudIndex = 8;
                hudValue = hud[hudIndex] | 1;
            }
            hud[hudIndex] = hudValue;
            setAnimPosition(hudData, 20, 16);
            updateAndDrawSprite(hudData, maskGraphics);
            maskGraphics.setClip(0, 0, 176, 220);
            drawOutline(maskGraphics, 2, 2, 36, 36);
            drawFrame(maskGraphics, 0, 0, 40, 40);
            Graphics target = activeGraphics;
            int targetX = 5;
            if(hero.frameIndex == 0) {
                targetX = 135;
            }
            drawMaskedImage(target, maskImage, snapshotPixels, targetX - 2, 144, 40, 40);
        }
        // With no redraw pending and panelOpen2 set, the overlay is suppressed for this tick.
        if(!needsRedraw && panelOpen2 != 0) {
            overlayVisible = false;
        }
        // Scanning from slot 3 down, at most two panels are shown. One with actionCount over 256
        // goes at x 16, but only if it is the first non-null slot found. Then one with 256 or less
        // goes at x 128, and every later slot is skipped. A panel whose cursorX is 8192 is dropped
        // from the array instead of drawn, but it still counts as placed.
        if(overlayVisible) {
            int last = 1;
            for(int i = 3; i >= 0; i--) {
                Sprite2 panel;
                if((panel = floatingPanels[i]) != null) {
                    int x;
                    int mode;
                    if(panel.actionCount > 256 && last == 1) {
                        x = 16;
                        mode = 0;
                    } else {
                        if(panel.actionCount > 256 || last < 0) {
                            continue;
                        }
                        x = 128;
                        mode = -1;
                    }
                    last = mode;
                    if(panel.cursorX != 8192) {
                        drawUnitSprite(activeGraphics, x, 19, panel.actionCount >> 7, panel);
                    } else {
                        floatingPanels[i] = null;
                    }
                }
            }
            // The overlay is one-shot and must be set again for each tick it should show.
            overlayVisible = false;
        }
        // A pending action overrides any state the handlers set this tick, and it is consumed
        // once.
        if(pendingAction != -1) {
            setState(pendingAction);
            pendingAction = -1;
        }
        if(buttonLocked) {
            drawBottomBar();
            if((keyPressed & 0x10000) != 0) {
                returnState = phase;
                setState(25);
            }
        }
        // While demo mode is dismissed, bonusTimer and rounds are held at zero every tick.
        if(demoMode && dismissed) {
            bonusTimer = 0;
            rounds = 0;
        }
        if(currentState < 25 || currentState > 31) {
            // The real graphics is restored before inverting, so the inverted buffer lands on the
            // screen.
            if(boardLayer == 2) {
                activeGraphics = savedGraphics;
                invertBuffer();
            }
            if(boardLayer >= 0 && boardLayer != 3) {
                activeGraphics.drawImage(offscreenBuffer, 0, 0, 0);
            }
        }
        if(boardLayer >= 0) {
            boardLayer--;
        }
    }

    public static void updateHudData() {
        loadUnit2(hudData);
        hudData[6] = -1;
        int[] hud;
        int index;
        // Below 15872 frame 1 is used, above 22528 frame 2, and in between frame 0.
        if(Sprite2.cameraZ < 15872) {
            hud = hudData;
            index = 1;
        } else if(Sprite2.cameraZ > 22528) {
            hud = hudData;
            index = 2;
        } else {
            hud = hudData;
            index = 0;
        }
        setAnimFrame(hud, index, 0, 0, false);
    }

    // Inverts the colours of the offscreen buffer in place
    private static void invertBuffer() {
        Graphics graphics = offscreenBuffer.getGraphics();
        // The array holds 176 * 220 = 38720 ints, one per screen pixel, and is allocated on each
        // call.
        int[] pixels = new int[38720];
        offscreenBuffer.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        for(int i = pixels.length - 1; i >= 0; i--) {
            // -1 - p equals ~p, which flips every bit. The flipped alpha is ignored because
            // drawRGB runs without alpha processing.
            pixels[i] = -1 - pixels[i];
        }
        graphics.drawRGB(pixels, 0, 176, 0, 0, 176, 220, false);
    }
}
