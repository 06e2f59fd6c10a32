import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] sizeTable = {
        6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12
    };
    private static Player musicPlayer;
    public static int gameState;
    private static boolean playerReady = false;
    public static byte mapLayer;
    public static int cursorX;
    public static int cursorY;
    public static int pressedKey = -1;
    public static Image backgroundImage;
    public static int playerSpeed;
    public static int playerAngle;
    public static int playerLane;
    public static int playerLap;
    public static int playerRank;
    public static int[][] arcPath = {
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
    public static int ballX;
    public static int ballY;
    public static int ballSpeedX;
    public static int ballSpeedY;
    public static int[] teamScores = new int[2];
    public static Sprite2 leadObject;
    public static Sprite2 secondObject;
    public static Sprite2 thirdObject;
    public static int[] objectOrder;
    public static boolean objectsReady = false;
    public static Sprite[] animations = new Sprite[38];
    public static byte menuMode;
    public static int dialogId = -1;
    public static int dialogX;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean replayEnabled;
    public static int pendingState = -1;
    public static int aimY;
    public static short[][] textLengths;
    public static String[] menuTexts;
    public static byte[][] teamLineups;
    public static int awayScore;
    public static int homeFouls;
    public static int awayFouls;
    public static int anchorX = 88;
    public static int spinY;
    public static int powerLevel;
    public static int powerTarget;
    public static int powerTimer;
    public static int selectedPlayer = -1;
    public static int passTarget;
    public static int kickX;
    public static int kickY;
    public static int kickHeight;
    public static int kickSpeed;
    public static int replayStart = 0;
    public static int replayEnd = 0;
    public static int replayPos = 0;
    public static int replaySpeed = 0;
    public static int replayCount;
    public static Sprite refereeAnim;
    public static int whistleType;
    public static int foulX;
    public static int foulY;
    public static int foulType;
    public static boolean showRadar = true;
    public static boolean showNames = false;
    public static boolean statsReady;
    public static int radarCount;
    public static int statIndex;
    public static int statTimer;
    public static Image screenImage = Image.createImage(176, 220);
    public static int lastScreen = -1;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHighlight = -1;
    public static int spawnIndex;
    public static int spawnTimer;
    public static int spawnCount = 0;
    public static boolean spawning = false;
    public static int particleCount;
    /**
     * The array holds 200 history frames of 10 draws, each 3 shorts.
     */
    public static short[] particleData = new short[6000];
    /**
     * Rows 0 to 9 hold sprite ids per frame, and row 10 holds the draw count.
     */
    public static byte[][] particleFlags = new byte[11][200];
    /**
     * This holds one x, y pair per history frame, where -1 means no dot.
     */
    public static short[] particleX = new short[400];
    public static short[] particleY = new short[200];
    public static short[] particleLife = new short[200];
    public static boolean particlesActive;
    public static int effectX;
    public static int effectY;
    public static int effectType;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int shakeTime = 0;
    public static int flashTime = 0;
    public static int fadeLevel = 0;
    public static int fadeTarget;
    public static int fadeSpeed;
    public static Sprite fadeAnim;
    public static boolean fading;
    public static int transitionStep;
    public static boolean transitionIn;
    public static boolean transitionOut;
    public static int messageX;
    public static int messageY;
    public static int messageTimer;
    public static int scrollPos;
    public static int scrollMax;
    public static int scrollSpeed;
    public static int pageIndex;
    public static int pageCount;
    public static int lineHeight;
    public static Sprite2 eventObject;
    public static int eventIndex;
    public static Sprite2 heldObject = null;
    public static int heldSlot = -1;
    public static int scrollX;
    public static int scrollY;
    public static boolean scrolling;
    public static int[] cameraXPath;
    public static boolean cameraLocked;
    public static int zoomTimer;
    public static int zoomTarget;
    public static Sprite2[] cornerObjects = new Sprite2[4];
    public static int[] cornerIndices = null;
    public static int cornerCount;
    public static int wallLeft;
    public static int wallRight;
    public static int wallTop;
    public static int wallBottom;
    public static int wallDepth;
    public static boolean loaded = false;
    public static int loadSteps = 8;
    public static int loadStep = 0;
    public static int loadProgress = 0;
    public static int loadTarget = 0;
    public static int saveSlot;
    public static boolean saveDirty;
    public static int penaltyX;
    public static int penaltyY;
    public static int penaltyTimer;
    public static int trainingIndex;
    public static int trainingTimer;
    public static byte weather;
    public static byte pitchType;
    public static short randomSeed;
    public static Graphics screenGraphics;
    public static int fps;
    public static Sprite2[] drawList;
    public static boolean hidden;

    private static void drawWipeIn() {
        showNames = false;
        // phase advances once per call. Phase 1 does one-time setup, every call draws a wipe step,
        // and phase 3 finishes, so the wipe takes three ticks.
        ballX++;
        if(ballX == 1) {
            musicEnabled = false;
            resetHistory();
            setVisibility(true);
            drawSkyLayer(true);
            pushGraphics(5);
            screenGraphics.setClip(0, 0, 176, 220);
            setAnimFrame(secondObject.anim, 1, 0, 0, false);
            setAnimFrame(leadObject.anim, 1, 0, 0, false);
            drawLabelPanels(0);
            secondObject.draw(screenGraphics);
            leadObject.draw(screenGraphics);
            drawSprites(screenGraphics);
            popGraphics();
            secondObject.enabled = false;
            leadObject.enabled = false;
            drawList[1].enabled = true;
            drawList[2].enabled = true;
            musicEnabled = true;
        }
        drawWipe();
        if(ballX >= 3) {
            // pendingPanel is the active panel only for these two calls; then both are cleared.
            if(heldObject != null) {
                eventObject = heldObject;
                resetFlyerEnabled(false);
                restoreBestSlots();
                eventObject = null;
                heldObject = null;
            }
            // Only slots above 0 are removed; -1 marks nothing to remove.
            if(heldSlot > 0) {
                drawList[heldSlot] = null;
                heldSlot = -1;
            }
            // phase is reset before the state change so the next screen starts from 0.
            ballX = 0;
            int next;
            if(dialogX == 5) {
                if(dialogX != 5) {
                    return;
                }
                if(weather >= pitchType) {
                    leadObject.reset();
                    next = 46;
                } else {
                    startLevel(-1);
                    next = 61;
                }
            } else {
                next = soundEnabled ? 5 : 0;
            }
            setGameState(next);
        }
    }

    private static void drawWipe() {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        if(pendingState == 0) {
            drawImageAt(screenGraphics, 0, 0, 176, 220, 0, 0);
            // Each step moves 59 px, so phase 3 reaches 177, past the 176 px width. The black
            // corners shrink away; at phase 1 the top-left one spans 117 by 161.
            screenGraphics.fillTriangle(0, 0, 176 - ballX * 59, 0, 0, 220 - ballX * 59);
            screenGraphics.fillTriangle(176, 220, ballX * 59, 220, 176, ballX * 59);
        } else if(pendingState == 1) {
            // Type 1 reveals one 59 px column of the image per phase and redraws the background
            // layer to its right.
            drawImageAt(screenGraphics, (ballX - 1) * 59, 0, 59, 220, 0, 0);
            screenGraphics.setClip(ballX * 59, 0, 176, 220);
            refereeAnim.drawFrame(screenGraphics, 0, 88, 72, 0, 0, 0);
        }
    }

    private static void drawWipeOut() {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        if(pendingState == 0) {
            // Here the triangles grow by 59 px across and 74 px down per phase, so phase 3 covers
            // 177 by 222, past the 176 by 220 screen.
            screenGraphics.fillTriangle(176, 0, 176 - ballX * 59, 0, 176, ballX * 74);
            screenGraphics.fillTriangle(0, 220, 0, 220 - ballX * 74, ballX * 59, 220);
        } else if(pendingState == 1) {
            // Type 1 is offset by 3, so at phase 3 the fill starts at x 0 and covers the screen.
            screenGraphics.fillRect((ballX - 3) * 59, 0, 176, 220);
            screenGraphics.setClip((ballX - 3) * 59, 0, 176, 220);
            refereeAnim.drawFrame(screenGraphics, 0, 88, 72, 0, 0, 0);
        }
        musicEnabled = true;
    }

    private static void setupSlideMenu() {
        showNames = false;
        loadUnit(236);
        loadUnit(49);
        fadeAnim = loadLayer(49, 0, false);
        fadeAnim.prepareModules(0, 0, -1, -1);
        loadHint(49);
        int next;
        // From progressLevel 2 on, the replay plays itself with the header slid away to -21 and
        // leaves to state 52. Below that, it is browsed by hand with the header shown and leaves
        // to state 25. The slide values are single bits, ORed together for showHeader.
        if(effectX >= 2) {
            particlesActive = true;
            fadeTarget = 33554432;
            fadeSpeed = 67108864;
            transitionStep = -21;
            next = 52;
        } else {
            fadeTarget = 16777216;
            fadeSpeed = 134217728;
            transitionStep = 0;
            next = 25;
        }
        effectY = next;
        flashTime = -1;
        // Before the ring wraps, historyStart is 0 and only slots below historyEnd hold frames;
        // after it wraps, all 200 do. Browsing starts one past historyStart: start 0 with end 50
        // gives 1, and start 37 gives 38. With start 0, at least one frame must be recorded, or
        // the modulo divides by zero.
        shakeTime = (shakeX + 1) % (shakeX == 0 ? shakeY : 200);
        showRadar = false;
        transitionIn = false;
        transitionOut = false;
        setGameState(50);
    }

    private static void drawSlideMenu() {
        showNames = false;
        if(hidden) {
            flashTime = -1;
        }
        if(shakeTime != flashTime || fading) {
            showRadar = false;
            screenGraphics.setClip(0, 0, 176, 220);
            setCameraPosition(particleY[shakeTime], particleLife[shakeTime]);
            drawTerrainView(screenGraphics, 176, 220);
            if(particleX[shakeTime << 1] != -1) {
                screenGraphics.setColor(0);
                screenGraphics.fillArc(particleX[shakeTime << 1], particleX[(shakeTime << 1) + 1], 4, 4, 0, 360);
            }
            // Replay the sprite draws recorded for this history frame
            byte count = particleFlags[10][shakeTime];
            // Each frame owns 10 entries of 3 shorts (x, y, packed flags), so frame n starts at n
            // * 30. Ids are in tileData rows 0 to 9.
            int index = shakeTime * 10 * 3;
            for(int i = 0; i < count; i++) {
                byte id = particleFlags[i][shakeTime];
                short x = particleData[index];
                short y = particleData[index + 1];
                // A high byte of 255 means a plain draw with one flag; any other value uses the
                // two-flag draw.
                int flagA = particleData[index + 2] >> 8 & 0xFF;
                int flagB = particleData[index + 2] & 0xFF;
                if(flagA == 255) {
                    animations[id].drawFrame(screenGraphics, flagB, x, y, 0, 0, 0);
                } else {
                    animations[id].drawAnimFrame(screenGraphics, flagA, flagB, x, y, 0, 0, 0);
                }
                index += 3;
            }
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 30);
            screenGraphics.fillRect(0, 190, 176, 30);
            showHeader(fadeTarget | fadeSpeed, false);
        }
        // The header is drawn while sliding or fully shown; once it has slid away to -21 it is
        // left off.
        if(fading || transitionStep == 0) {
            screenGraphics.setClip(0, 0, 176, 21);
            fadeAnim.drawModule(screenGraphics, 0, 0, transitionStep, 0);
            // The bar shows the distance from historyStart around the ring, scaled to 128 px from
            // x 38. With start 0, end 100 and focus 50, the width is 50 * 128 / 100 + 2 = 66 px.
            // After wrapping, start 120 and focus 20 give 100 * 128 / 200 + 2 = 66 px.
            int span = shakeX < shakeTime ? shakeTime - shakeX : 200 - shakeX + shakeTime;
            screenGraphics.setClip(38, 0, span * 128 / (shakeX == 0 ? shakeY - shakeX : 200) + 2, 21);
            fadeAnim.drawModule(screenGraphics, 1, 38, transitionStep + 17, 0);
            if(particlesActive) {
                screenGraphics.setClip(0, 0, 176, 21);
                fadeAnim.drawModule(screenGraphics, 2, 100, transitionStep + 11, 0);
            }
        }
        handleSlideInput();
        animateSlide();
        screenGraphics.setClip(0, 0, 176, 220);
        // The ^ prefix shows for the first 500 ms of each second.
        drawTextLine(System.currentTimeMillis() % 1000L < 500L ? new StringBuffer().append("^").append(getString(15204403)).toString() : getString(15204403), 2, 11,
                     2, 0, screenGraphics);
    }

    private static void handleSlideInput() {
        // This is recorded before input, so changes made this tick are drawn on the next one.
        flashTime = shakeTime;
        // Only one of these key groups is handled per tick, checked in this order.
        if((cornerCount & 0x400040) != 0) {
            particlesActive = !particlesActive;
        } else if((cornerCount & 0x80020) != 0) {
            transitionOut = true;
        } else if((cornerCount & 0x100080) != 0) {
            transitionIn = true;
        } else {
            int next;
            if((cornerCount & 4) != 0) {
                particlesActive = false;
                next = shakeX + 1;
                shakeTime = next;
            } else if((cornerCount & 0x10) != 0) {
                particlesActive = false;
                next = shakeY - 1;
                shakeTime = next;
            }
        }
        // Held scrolling steps one frame per tick and stops at historyEnd - 1 going down and at
        // historyStart + 1 going up. Going up from slot 0 wraps to the last slot in use.
        if(transitionIn && shakeTime != shakeY - 1) {
            particlesActive = false;
            shakeTime = ++shakeTime % (shakeX == 0 ? shakeY : 200);
        }
        if(transitionOut && shakeTime != shakeX + 1) {
            particlesActive = false;
            shakeTime = shakeTime == 0 ? (shakeX == 0 ? shakeY : 200) - 1 : --shakeTime;
        }
        if((wallLeft & 0x80020) != 0) {
            transitionOut = false;
        } else if((wallLeft & 0x100080) != 0) {
            transitionIn = false;
        }
        if((cornerCount & 0x8000) != 0) {
            fading = true;
            fadeTarget = fadeTarget == 33554432 ? 16777216 : 33554432;
        }
        // This leaves on key 0x10000, or automatically when autoplay reaches the last frame in
        // replay mode.
        if((cornerCount & 0x10000) != 0 || effectX >= 2 && particlesActive && shakeTime == shakeY - 1) {
            ballY = ballX;
            setGameState(51);
        }
    }

    private static void animateSlide() {
        if(particlesActive && shakeTime != shakeY - 1) {
            shakeTime = ++shakeTime % (shakeX == 0 ? shakeY : 200);
        }
        if(fading) {
            int target;
            if(fadeTarget == 33554432) {
                // The header moves 3 px per tick between 0 and -21, taking seven ticks each way,
                // and snaps to the exact end once it passes.
                transitionStep -= 3;
                if(transitionStep >= -21) {
                    return;
                }
                fading = false;
                target = -21;
            } else {
                transitionStep += 3;
                if(transitionStep <= 0) {
                    return;
                }
                fading = false;
                target = 0;
            }
            transitionStep = target;
        }
    }

    private static void exitSlideMenu() {
        showNames = false;
        loadHint(236);
        finishLoad();
        shakeTime = 0;
        effectX = 0;
        particlesActive = false;
        fading = false;
        showRadar = false;
        fadeAnim.rebuildPalette(0, 0, -1, false);
        fadeAnim = null;
        // setState records 51 as previousState, and returning to the menu replaces that with
        // savedState. Any other next state also starts the battle.
        setGameState(effectY);
        setCameraPosition(0, 0);
        if(effectY == 25) {
            ballSpeedY = effectType;
            return;
        }
        resetPlayState();
    }

    private static void resetHistory() {
        shakeX = 0;
        shakeY = 0;
        shakeTime = 0;
        fadeLevel = 0;
    }

    private static void clearPendingSlot() {
        // This is the same gate as addEntry and advanceHistory: only state 3 while not locked
        // touches the history.
        if(ballSpeedX == 3 && !cameraLocked) {
            particleFlags[10][shakeY] = 0;
            particleX[shakeY << 1] = -1;
            particleX[(shakeY << 1) + 1] = -1;
        }
    }

    private static void refreshBoardSlot(int index) {
        // A board's draw is recorded only once its animation has finished.
        if(drawList[index].isFinished()) {
            applyEntry(drawList[index].anim);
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
        if(particleFlags[10][shakeY] >= 10) {
            return;
        }
        if(ballSpeedX == 3 && !cameraLocked) {
            byte count = particleFlags[10][shakeY];
            int offset = (shakeY * 10 + count) * 3;
            particleFlags[count][shakeY] = (byte) a;
            particleData[offset] = (short) b;
            particleData[offset + 1] = (short) c;
            // d and e must each fit in 0 to 255 to read back as separate bytes. A d of 255 selects
            // the plain draw on replay.
            particleData[offset + 2] = (short) (d << 8 | e);
            particleFlags[10][shakeY]++;
        }
    }

    // Moves to the next slot of the 200-frame history ring, dropping the oldest when full
    private static void advanceHistory() {
        if(ballSpeedX == 3 && !cameraLocked) {
            shakeY = ++shakeY % 200;
            if(shakeX == shakeY) {
                shakeX = ++shakeX % 200;
            }
            fadeLevel++;
        }
    }

    public static void setGameState(int newState) {
        // Only one step of history is kept, so two calls in one tick lose the earlier
        // previousState.
        ballSpeedY = ballSpeedX;
        ballSpeedX = newState;
    }

    private void tick() {
        Graphics savedGraphics = null;
        // boardLayer counts down once per tick. At 2 this frame is drawn into offscreenBuffer,
        // then inverted and shown. At 1 and 0 that inverted image is drawn over the screen again.
        // At 3 nothing is captured, so setting 3 gives one normal frame first. Screens 25 to 31
        // are never redirected or overlaid, but they still use up the count.
        if(lastScreen >= 0 && lastScreen == 2 && (ballSpeedX < 25 || ballSpeedX > 31)) {
            savedGraphics = screenGraphics;
            screenGraphics = screenImage.getGraphics();
        }
        System.gc();
        // In demo mode, key 0x2000 jumps straight to state 10, except from states 8 and 15, and
        // nothing is drawn this tick.
        if(saveDirty && (cornerCount & 0x2000) != 0 && ballSpeedX != 8 && ballSpeedX != 15) {
            setGameState(10);
            return;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        // Handlers clear these to opt out. gameActive2 false skips the render and history steps
        // below. buttonLocked false hides the bottom bar and its 0x10000 shortcut to state 25.
        showRadar = true;
        showNames = true;
        // Several cases have no break and run the next case's handler in the same tick: 2 into 3,
        // 10 into 8, 36 into 11, 39 into 12, 37/38 into 13/14, 23 into 24, 25 into 26, 30 into 31,
        // 32/40 into 33/41, 46 into 42 into 43, and 59 into 60. Adding a break changes what those
        // states do.
        switch(ballSpeedX) {
            case 0:
                setupLevel();
                break;

            case 1:
                updateIntro();
                break;

            case 2:
                resetRound();

            case 3:
                updateGameplay();
                break;

            case 5:
                setupLevel();
                break;

            case 6:
                waitForPitch();
                break;

            case 7:
                updateHelpMenu();
                break;

            case 10:
                resetGame();

            case 8:
                updateLoading();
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
                updateMenu();
                break;

            case 16:
                updateTurn();
                break;

            case 17:
                updateSave();
                break;

            case 18:
                handleDirection();
                break;

            case 19:
                drawTargetPanel();
                break;

            case 21:
                updateMovement();
                break;

            case 22:
                updateSelectMenu();
                break;

            case 23:
                startNextRound();

            case 24:
                handleTimeout();
                break;

            case 25:
                buildMenu();

            case 26:
                updateMenu2();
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
                updateOptionsScreen();
                break;

            case 32:
            case 40:
                prepareRound();

            case 33:
            case 41:
                drawRoundTransition();
                break;

            case 34:
                updatePlay();
                break;

            case 35:
                startPlay(particleCount);
                break;

            case 46:
                startNextStage();

            case 42:
                finishStage();

            case 43:
                showStageIntro();
                break;

            case 44:
                endScreen();
                break;

            case 45:
                waitFrame();
                break;

            case 48:
                drawTitleStatic();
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
                clearFlags();
                break;

            case 53:
                updateCursor();
                break;

            case 54:
                runScript();
                break;

            case 55:
                updateLineupScreen();
                break;

            case 56:
                resetPlayState();
                break;

            case 57:
                enterEndState();
                break;

            case 58:
                updateGameSummary();
                break;

            case 59:
                openCredits();

            case 60:
                openQuit();
                break;

            case 61:
                updateTimer();
                break;

            default:
                break;
        }
        if(showRadar) {
            showRadar = false;
            updateActors();
            // History slots are reused every 200 frames, so the slot at historyEnd is emptied
            // before this frame's draws are recorded into it. advanceHistory at the end then moves
            // on to the next slot.
            clearPendingSlot();
            renderFrame();
            if(selectedPlayer != -1) {
                screenGraphics.setColor(selectedPlayer);
                screenGraphics.setClip(0, 0, 176, 220);
                // Beam coordinates carry 7 fraction bits, and subtracting 512 (4 px) centres the
                // 8x8 dot. For example, beamX 11264 gives x 84, so the dot spans 84 to 92.
                screenGraphics.fillArc(powerTarget - 512 >> 7, powerTimer - 512 >> 7, 8, 8, 0, 360);
            }
            updateScreen();
            updateMessage();
            // A queued state takes effect only once waitFrames is zero.
            if(eventIndex > 0 && messageX == 0) {
                setGameState(eventIndex);
            }
            if(statsReady) {
                // A track starts only when leftRow[7] is 2 and leftRow[4] is 0. leftRow[5] values
                // 2 and 1 play tracks 0 and 1, and 0 plays track 3 when scrollX is 5, else track
                // 2.
                if(cameraXPath[7] == 2 && cameraXPath[4] == 0) {
                    int side;
                    if(cameraXPath[5] == 2) {
                        side = 0;
                        playTrack(side, true);
                    } else if(cameraXPath[5] == 1) {
                        side = 1;
                        playTrack(side, true);
                    } else if(cameraXPath[5] == 0) {
                        side = dialogX == 5 ? 3 : 2;
                        playTrack(side, true);
                    }
                }
                updateAndDrawSprite(cameraXPath, screenGraphics);
                if(isAnimFinished(cameraXPath)) {
                    statsReady = false;
                }
            }
            if(ballSpeedX == 3 && !soundEnabled && !cameraLocked) {
                drawFooter(false);
            }
            // Where two triggerAction calls are chained, the second runs only when the first
            // returns false.
            switch(ballSpeedX) {
                case 3:
                    if(soundEnabled) {
                        if(eventObject != null && eventObject.base == 1 && !cameraLocked) {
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
                    } else if(replayEnabled) {
                        triggerAction(246, 8, 16121856, 16121863);
                    }
                    break;

                case 6:
                    if(Sprite2.runnerCount > 0) {
                        triggerAction(245, 64, 16056320, 16056327);
                    }
                    break;

                case 7:
                    if(dialogX != 5) {
                        if(ballX == 1) {
                            triggerAction(242, 32, 15859712, 15859723);
                        } else if(ballX == 2) {
                            triggerAction(243, 1024, 15925248, 15925259);
                        }
                    }
                    break;

                case 18:
                    {
                        if(Sprite2.runnerCount > 0) {
                            triggerAction(254, 2, 16646144, 16646151);
                        } else {
                            triggerAction(250, 1, 16384000, 16384003);
                        }
                        break;
                    }
                case 21:
                    if(ballX > 1) {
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
            if(dialogX == 5 && ballSpeedX == 3) {
                // rewardBonus is recomputed only on ticks where bit 0 of rightPanel.cursorX is
                // set; other ticks show the last value. The result is scaleValue * 128 / 443, so
                // 443 gives 128.
                if((thirdObject.flags & 1) != 0) {
                    randomSeed = (short) ((thirdObject.distanceTo(80640, 57600) << 7) / 443);
                }
                drawTooltip(new StringBuffer().append("").append(randomSeed).append(getString(14942231)).toString(), 88, 190, 2);
            }
            advanceHistory();
        }
        if(ballSpeedX == 13 || ballSpeedX == 14) {
            updateScoreScreen();
        }
        if(leadObject == null) {
            objectsReady = false;
        }
        // The inset is a 40x40 image built every tick from the backdrop region starting at (130,
        // 95), with hudData drawn inside a 2 px border. It is drawn at x 133 when hero.frameIndex
        // is 0 and at x 3 otherwise, at y 144. The mask is created once and reused.
        if(objectsReady && (ballSpeedX < 25 || ballSpeedX > 31)) {
            Image maskImage;
            Graphics maskGraphics = (maskImage = Image.createImage(40, 40)).getGraphics();
            if(cornerIndices == null) {
                cornerIndices = createMask(40, 40);
            }
            maskGraphics.setClip(2, 2, 36, 36);
            maskGraphics.drawImage(backgroundImage, -130, -95, 0);
            int[] hud;
            int hudIndex;
            int hudValue;
            // Bit 0 of hudData[8] follows hero.frameIndex: it is cleared for frame 0 and set
            // otherwise.
            if(leadObject.facing == 0) {
                hud = objectOrder;
                hudIndex = 8;
                hudValue = hud[hudIndex] & ~1;
            } else {
                hud = objectOrder;
                hudIndex = 8;
                hudValue = hud[hudIndex] | 1;
            }
            hud[hudIndex] = hudValue;
            setAnimPosition(objectOrder, 20, 16);
            updateAndDrawSprite(objectOrder, maskGraphics);
            maskGraphics.setClip(0, 0, 176, 220);
            drawOutline(maskGraphics, 2, 2, 36, 36);
            drawFrame(maskGraphics, 0, 0, 40, 40);
            Graphics target = screenGraphics;
            int targetX = 5;
            if(leadObject.facing == 0) {
                targetX = 135;
            }
            drawMaskedImage(target, maskImage, cornerIndices, targetX - 2, 144, 40, 40);
        }
        // With no redraw pending and panelOpen2 set, the overlay is suppressed for this tick.
        if(!scrolling && scrollY != 0) {
            spawning = false;
        }
        // Scanning from slot 3 down, at most two panels are shown. One with actionCount over 256
        // goes at x 16, but only if it is the first non-null slot found. Then one with 256 or less
        // goes at x 128, and every later slot is skipped. A panel whose cursorX is 8192 is dropped
        // from the array instead of drawn, but it still counts as placed.
        if(spawning) {
            int last = 1;
            for(int i = 3; i >= 0; i--) {
                Sprite2 panel;
                if((panel = cornerObjects[i]) != null) {
                    int x;
                    int mode;
                    if(panel.progress > 256 && last == 1) {
                        x = 16;
                        mode = 0;
                    } else {
                        if(panel.progress > 256 || last < 0) {
                            continue;
                        }
                        x = 128;
                        mode = -1;
                    }
                    last = mode;
                    if(panel.flags != 8192) {
                        drawUnitSprite(screenGraphics, x, 19, panel.progress >> 7, panel);
                    } else {
                        cornerObjects[i] = null;
                    }
                }
            }
            // The overlay is one-shot and must be set again for each tick it should show.
            spawning = false;
        }
        // A pending action overrides any state the handlers set this tick, and it is consumed
        // once.
        if(dialogId != -1) {
            setGameState(dialogId);
            dialogId = -1;
        }
        if(showNames) {
            drawBottomBar();
            if((cornerCount & 0x10000) != 0) {
                ballY = ballX;
                setGameState(25);
            }
        }
        // While demo mode is dismissed, bonusTimer and rounds are held at zero every tick.
        if(saveDirty && loaded) {
            pageIndex = 0;
            weather = 0;
        }
        if(ballSpeedX < 25 || ballSpeedX > 31) {
            // The real graphics is restored before inverting, so the inverted buffer lands on the
            // screen.
            if(lastScreen == 2) {
                screenGraphics = savedGraphics;
                invertBuffer();
            }
            if(lastScreen >= 0 && lastScreen != 3) {
                screenGraphics.drawImage(screenImage, 0, 0, 0);
            }
        }
        if(lastScreen >= 0) {
            lastScreen--;
        }
    }

    public static void updateHudData() {
        initAnimState(objectOrder);
        objectOrder[6] = -1;
        int[] hud;
        int index;
        // Below 15872 frame 1 is used, above 22528 frame 2, and in between frame 0.
        if(Sprite2.targetY < 15872) {
            hud = objectOrder;
            index = 1;
        } else if(Sprite2.targetY > 22528) {
            hud = objectOrder;
            index = 2;
        } else {
            hud = objectOrder;
            index = 0;
        }
        setAnimFrame(hud, index, 0, 0, false);
    }

    // Inverts the colours of the offscreen buffer in place
    private static void invertBuffer() {
        Graphics graphics = screenImage.getGraphics();
        // The array holds 176 * 220 = 38720 ints, one per screen pixel, and is allocated on each
        // call.
        int[] pixels = new int[38720];
        screenImage.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        for(int i = pixels.length - 1; i >= 0; i--) {
            // -1 - p equals ~p, which flips every bit. The flipped alpha is ignored because
            // drawRGB runs without alpha processing.
            pixels[i] = -1 - pixels[i];
        }
        graphics.drawRGB(pixels, 0, 176, 0, 0, 176, 220, false);
    }
}
