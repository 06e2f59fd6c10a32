import com.nokia.mid.ui.DeviceControl;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
    /**
     * Loaded resource objects, indexed by resource id.
     */
    public static Object[] resources;
    public static int gameState;
    public static int frameCounter;
    public static int cursorX;
    public static int cursorY;
    public static int pressedKey;

    static {
        // Starts at -1, outside any array index.
        pressedKey = -1;
    }

    public static int viewScroll;
    public static int playerX;
    public static int playerY;
    public static int ballX;
    public static int ballY;
    public static int ballSpeedX;
    public static int ballSpeedY;
    public static Sprite2 thirdObject;
    public static int dialogX;
    public static boolean shooting;
    public static boolean scoring;
    public static short[][] textOffsets;
    public static String[] menuTexts;
    public static short[] textIds;
    public static String[] playerNames;
    public static String[] teamNames;
    public static byte[][] teamStats;
    public static int homeScore;
    public static int awayScore;
    public static boolean firstHalf = true;
    public static Sprite cursorAnim;
    public static Sprite keeperAnim;
    public static boolean showNames = false;
    public static int pageIndex;
    public static boolean keeperDived;
    public static byte weather;
    public static byte pitchType;
    public static byte difficulty;
    public static byte matchLength;
    public static byte cameraMode;
    public static short randomSeed;
    public static byte controlMode;
    public static byte language;
    public static boolean twoPlayer;
    public static short[] commentaryIds;
    public static short[][] commentaryLines;
    public static byte[][] commentaryFlags;
    public static short[] commentaryQueue;
    public static int[] colorTable;
    public static boolean gameRunning;
    public static boolean gameOver;
    public static int tickLength;
    public static Graphics screenGraphics;
    public volatile boolean threadRunning;
    public long frameStart;
    public long frameEnd;
    public static int fps;
    public static Random effectRandom;
    public static boolean shown;
    public static boolean hidden;
    public static boolean keyLocked;
    public static boolean softKeysSwapped;
    public static long startTime;
    public static byte inputMode;
    public static byte inputDelay;

    private static void initBattle() {
        commentaryQueue = identityShorts(30);
        shuffleShorts(commentaryQueue, 30);
        short[] shuffled = new short[30];
        System.arraycopy(commentaryQueue, 0, shuffled, 0, 30);
        commentaryQueue = new short[8];
        System.arraycopy(shuffled, 0, commentaryQueue, 0, 8);

        boolean playerInSquad = false;
        for (int i = 0; i < 8; i++) {
            if (commentaryQueue[i] == matchLength) {
                playerInSquad = true;
                break;
            }
        }
        if (!playerInSquad) {
            // Ensures the player's unit is among the eight by overwriting a random slot 0 to 7.
            commentaryQueue[Math.abs(effectRandom.nextInt() % 8)] = (short) matchLength;
        }

        colorTable = new int[8];
        for (int i = 0; i < 8; i++) {
            colorTable[i] = textOffsets[(int) commentaryQueue[i]][12];
        }
        keeperDived = true;
        sortByKeys(colorTable, commentaryQueue);

        for (int i = 0; i < 8; i++) {
            teamStats[0][i] = (byte) commentaryQueue[i];
            // Stats are relative to squadIds[0] after the sort.
            int statDiff = textOffsets[(int) commentaryQueue[i]][12] - textOffsets[(int) commentaryQueue[0]][12];
            if (commentaryQueue[i] != matchLength) {
                commentaryLines[0][commentaryQueue[i]] = (short) (statDiff - 2 + Math.abs(effectRandom.nextInt() % 10));
                commentaryLines[1][commentaryQueue[i]] = (short) (statDiff + 1 + Math.abs(effectRandom.nextInt() % 10) + commentaryLines[0][commentaryQueue[i]]);
                commentaryLines[2][commentaryQueue[i]] = (short) (statDiff + 3 + Math.abs(effectRandom.nextInt() % 10));

                // A non-positive first-round count is replaced by 0 to 2. A count of 0 gives a
                // best score of 0; otherwise round 3 gets at least 6 to 8 attempts.
                if (commentaryLines[0][commentaryQueue[i]] <= 0) {
                    commentaryLines[0][commentaryQueue[i]] = (short) Math.abs(effectRandom.nextInt() % 3);
                }
                if (commentaryLines[0][commentaryQueue[i]] == 0) {
                    commentaryIds[teamStats[0][i]] = 0;
                } else {
                    if (commentaryLines[2][commentaryQueue[i]] < 6) {
                        commentaryLines[2][commentaryQueue[i]] = (short) (6 + Math.abs(effectRandom.nextInt() % 3));
                    }
                    commentaryIds[teamStats[0][i]] = randomDamage();
                }
            }
        }

        System.arraycopy(teamStats[0], 0, commentaryFlags[0], 0, 8);
        colorTable = null;
        computeEnergy();
        saveState();
    }





    public static void computeEnergy() {
        // Fits a byte for stats up to 42 (42 * 3 = 126).
        language = (byte) (Math.min(textOffsets[matchLength][12], textOffsets[matchLength][11]) * 3);
    }


    public static void addEnergy() {
        language += 5;
        // Capped at 80.
        if (language > 80) {
            language = 80;
        }
    }

    private static boolean isSquadReady() {
        twoPlayer = false;
        // Only checked at full hp. Round 3 always sets it; rounds 1 and 2 set it only when the
        // player is outside the top 4 or top 2.
        if (weather == pitchType) {
            if (difficulty == 3) {
                twoPlayer = true;
            } else {
                buildRatings(difficulty);
                int topCount = difficulty == 1 ? 4 : 2;
                twoPlayer = true;
                for (int i = 0; i < topCount; i++) {
                    if (commentaryQueue[i] == matchLength) {
                        twoPlayer = false;
                    }
                }
            }
        }
        return twoPlayer;
    }

    // -----------------------------------------------------------------------
    // Squad battle
    // -----------------------------------------------------------------------

    private static void recordHit() {
        commentaryLines[difficulty - 1][matchLength]++;
        // Distance is scaled by 128 / 443, so a distance of 1000 gives 128000 / 443 = 288.
        randomSeed = (short) ((thirdObject.distanceTo(80640, 57600) << 7) / 443);
        if (randomSeed > commentaryIds[matchLength]) {
            commentaryIds[matchLength] = randomSeed;
        }
    }

    private static int getAttempts() {
        return commentaryLines[difficulty - 1][matchLength];
    }


    private static short randomDamage() {
        // Always 375 to 503.
        return (short) (375 + Math.abs(effectRandom.nextInt() % 129));
    }




    private static void buildSquad(int count) {
        int offset = count - 1;
        byte savedRound = difficulty;
        buildRatings(difficulty);

        for (int i = 0; i < count; i++) {
            teamStats[0][offset - i] = (byte) commentaryQueue[i];
            commentaryFlags[savedRound][offset - i + 0] = (byte) commentaryQueue[i];

            // Scores are raised only for other units with a nonzero attempt count this round.
            if (commentaryFlags[savedRound][offset - i + 0] != matchLength
                    && commentaryLines[savedRound][commentaryQueue[i]] != 0) {
                short hit = randomDamage();
                if (hit > commentaryIds[commentaryQueue[i]]) {
                    commentaryIds[commentaryQueue[i]] = hit;
                }
            }
        }

        byte[] merged = new byte[8];
        // The ids advancing this round go first, in the order written above, then the rest of
        // squadSlots[0] in their old order. Every id in squadSlots[savedRound] must also be in
        // squadSlots[0], or fill runs past 8.
        System.arraycopy(commentaryFlags[savedRound], 0, merged, 0, count);

        int fill = count;
        for (int i = 0; i < 8; i++) {
            boolean alreadyPresent = false;
            for (int j = 0; j < count; j++) {
                if (commentaryFlags[0][i] == commentaryFlags[savedRound][j]) {
                    alreadyPresent = true;
                    break;
                }
            }
            if (!alreadyPresent) {
                merged[fill++] = commentaryFlags[0][i];
            }
        }

        System.arraycopy(merged, 0, commentaryFlags[0], 0, 8);
        controlMode = (byte) count;
    }

    private static void buildRatings(int round) {
        round--;
        commentaryQueue = identityShorts(8);

        for (int i = 0; i < 8; i++) {
            commentaryQueue[i] = (short) commentaryFlags[0][i];
        }

        colorTable = new int[8];
        for (int i = 0; i < 8; i++) {
            int prevBest = findSlotStage((int) commentaryQueue[i]);
            // Sort key: stage reached, then attempts, then best score
            colorTable[i] = (prevBest << 29)
                    + (commentaryLines[prevBest][commentaryQueue[i]] << 20)
                    + commentaryIds[commentaryQueue[i]];
            for (int k = 0; k < round; k++) {
                colorTable[i] += commentaryLines[k][commentaryQueue[i]] << 10;
            }
        }

        keeperDived = false;
        sortByKeys(colorTable, commentaryQueue);
    }

    private static void advanceStage() {
        if (difficulty == 1) {
            buildSquad(4);
            // The player's round-1 attempt count carries into round 2.
            commentaryLines[1][matchLength] = commentaryLines[0][matchLength];
        } else if (difficulty == 2) {
            buildSquad(2);
        } else {
            // Final round: the top two ratings take slots 0 and 1, and battleRound is not
            // incremented.
            twoPlayer = true;
            buildRatings(difficulty);
            commentaryFlags[0][0] = (byte) commentaryQueue[0];
            commentaryFlags[0][1] = (byte) commentaryQueue[1];
            controlMode = 1;
            return;
        }

        computeEnergy();
        weather = 0;
        difficulty++;

        // If the player is not in the previous stage's slots, the next round is resolved at once.
        // This recurses at most twice because round 3 returns from the else branch.
        if ((difficulty == 2 || difficulty == 3)
                && findSlotStage(matchLength) < difficulty - 1) {
            advanceStage();
        }
    }

    private static int findSlotStage(int id) {
        int stage;
        for (stage = difficulty - 1; stage > 0; stage--) {
            for (int j = 0; j < commentaryFlags[stage].length; j++) {
                if (id == commentaryFlags[stage][j]) {
                    return stage;
                }
            }
        }
        // Falls through to 0 when the id is not in any later stage's slots.
        return stage;
    }

    private static boolean isPlayerFirst() {
        // Compares the ratings from the last buildRatings, whose first two entries match
        // squadSlots[0][0] and [0][1] after advanceStage's final branch. initBattle sets
        // squadRatings to null, so this needs buildRatings to have run since.
        if (colorTable[0] > colorTable[1]) {
            return commentaryFlags[0][0] == matchLength;
        }
        return commentaryFlags[0][1] == matchLength;
    }

    private static String getWinnerName() {
        return colorTable[0] > colorTable[1]
                ? menuTexts[commentaryFlags[0][0]]
                : menuTexts[commentaryFlags[0][1]];
    }

    private static String getLoserName() {
        return colorTable[0] < colorTable[1]
                ? menuTexts[commentaryFlags[0][0]]
                : menuTexts[commentaryFlags[0][1]];
    }

    // -----------------------------------------------------------------------
    // Save / Load
    // -----------------------------------------------------------------------

    private static void loadState() {
        byte[] data = readRecord(15);
        int pos = 0;

        weather = data[pos++];
        pitchType = data[pos++];
        difficulty = data[pos++];
        matchLength = data[pos++];
        cameraMode = data[pos++];
        controlMode = data[pos++];
        language = data[pos++];
        twoPlayer = data[pos++] != 0;

        System.arraycopy(data, pos, commentaryFlags[0], 0, 8);
        pos += 8;
        System.arraycopy(data, pos, commentaryFlags[1], 0, 4);
        pos += 4;
        System.arraycopy(data, pos, commentaryFlags[2], 0, 2);
        pos += 2;

        for (int i = 0; i < 30; i++) {
            commentaryIds[i] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 8; j++) {
                // Indexed by the ids in squadSlots[0], so that row must be restored before this
                // loop runs. Each value is read as two bytes, low byte first, and the order must
                // match saveState.
                commentaryLines[i][(int) commentaryFlags[0][j]] =
                        (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                pos += 2;
            }
        }
    }

    private static void saveState() {
        byte[] data = new byte[144];
        int pos = 0;

        data[pos++] = weather;
        data[pos++] = pitchType;
        data[pos++] = difficulty;
        data[pos++] = matchLength;
        data[pos++] = cameraMode;
        data[pos++] = controlMode;
        data[pos++] = language;
        data[pos++] = (byte) (twoPlayer ? 1 : 0);

        System.arraycopy(commentaryFlags[0], 0, data, pos, 8);
        pos += 8;
        System.arraycopy(commentaryFlags[1], 0, data, pos, 4);
        pos += 4;
        System.arraycopy(commentaryFlags[2], 0, data, pos, 2);
        pos += 2;

        for (int i = 0; i < 30; i++) {
            pos = writeShort(data, pos, commentaryIds[i]);
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 8; j++) {
                // Only the eight squad ids are stored per round; other ids' attempt counts are not
                // saved. Every field here must stay in the order loadState reads it.
                pos = writeShort(data, pos, commentaryLines[i][(int) commentaryFlags[0][j]]);
            }
        }

        saveRecord(15, data, data.length);
    }

    // -----------------------------------------------------------------------
    // Resource loading (e.g. unit stats, sprites)
    // -----------------------------------------------------------------------

    private static void loadScreenData() {
        switch (ballX) {
            case 1:
                for (int i = 0; i < 30; i++) {
                    loadUnit(134 + i);
                }
                break;
            case 2:
                for (int i = 0; i < 30; i++) {
                    loadUnit(103 + i);
                }
                break;
            case 3:
                loadUnit(133);
                break;
            case 4:
                textOffsets = new short[30][29];
                menuTexts = new String[30];
                playerNames = new String[30];
                teamNames = new String[30];
                teamStats = new byte[1][8];
                
                for (int i = 0; i < 30; i++) {
                    // 8716288 is 133 << 16, so string ids are resource << 16 plus an entry index.
                    // Descriptions are entries 0 to 29 of resource 133 and hints are entries 30 to
                    // 59.
                    playerNames[i] = getString(8716288 + i);
                    teamNames[i] = getString(8716288 + 30 + i);
                    // Needs images 134 to 163 loaded as byte arrays, which phase 1 does.
                    byte[] raw = (byte[]) resources[134 + i];
                    int off = 36;
                    if (i == 18) {
                        off = 12;
                    }
                    // (103 + i) << 16 plus off / 12 % 20, which is 3, or 1 for unit 18. Unit 0
                    // gives 6750208 + 3 = 6750211.
                    menuTexts[i] = getString((103 + i << 16) + (off / 12 % 20));
                    
                    unpackInstruction(raw, off, i);
                }
                break;
            case 5:
                for (int i = 0; i < 30; i++) {
                    loadHint(103 + i);
                    loadHint(134 + i);
                }
                loadHint(133);
                break;
        }
        finishLoad();
    }

    // -----------------------------------------------------------------------
    // Main game loop
    // -----------------------------------------------------------------------

    public GameCanvas() {
        effectRandom = new Random(System.currentTimeMillis());
        setFullScreenMode(true);
        initAssets();
        // The first frame runs loadResources.
        setScreenType(1, 0);
        Display.getDisplay(GloftBB08.instance).setCurrent(this);
        startGame2();
    }

    public final void startGame2() {
        // Ensure display is set for the main application
        if (GloftBB08.paused) {
            javax.microedition.lcdui.Display.getDisplay(GloftBB08.instance).setCurrent(this);
        }
        
        GloftBB08.paused = false;
        gameOver = true;
        // Request repaint to ensure UI is drawn, then schedule game loop
        repaint();
        // callSerially runs after pending repaints are serviced, so the requested frame is drawn
        // before the loop resumes.
        GloftBB08.display.callSerially(this);
    }

    public final void run() {
        if (gameRunning && GloftBB08.instance != null) {
            if (Device.exitUrl != null) {
                // The player chose the link entry of the main menu. Clearing the flag here ends the
                // loop: the check below destroys the app in this same call.
                gameRunning = false;
            }
            if (keyLocked) {
                onLoad();
                keyLocked = false;
            }
            if (softKeysSwapped) {
                onSave();
                softKeysSwapped = false;
            }
            if (!GloftBB08.paused) {
                this.repaint();
            }
            GloftBB08.display.callSerially(this);
            Thread.yield();
        }
        if (GloftBB08.instance != null && !gameRunning) {
            GloftBB08.instance.destroyApp(true);
        }
    }

    public final void paint(Graphics g) {
        // Keep the backlight on
        if (System.currentTimeMillis() - startTime > 80000) {
            DeviceControl.setLights(0, 100);
            startTime = System.currentTimeMillis();
        }
        screenGraphics = g;
        // painting blocks a nested paint while a frame is in progress.
        if (!threadRunning && !GloftBB08.paused) {
            // Captured before updateFrame, so a flag set during this frame survives one full frame
            // and is cleared after the next.
            boolean heal = hidden;
            threadRunning = true;
            frameEnd = frameStart;
            frameStart = System.currentTimeMillis();
            fps = (int) (frameStart - frameEnd);
            updateFrame();
            // Guards against the clock moving backwards during the update.
            if (System.currentTimeMillis() < frameStart) {
                frameStart = System.currentTimeMillis();
            }
            // Holds each frame to at least 1000 / gridSize ms; 20 gives 50 ms. gridSize must be
            // positive.
            while (System.currentTimeMillis() - frameStart < (long) (1000 / tickLength)) {
                Thread.yield();
            }
            threadRunning = false;
            if (heal) {
                hidden = false;
            }
        }
    }

    private void updateFrame() {
        frameCounter = 0;
        readInput();
        switch (inputMode) {
            case 1:
                loadResources();
                break;
            case 2:
                updateBattle2();
                break;
            case 3:
                updateLogic();
                break;
        }
        // layoutDone is one-shot; it clears needsRedraw2 once per layout pass.
        if (shown) {
            shown = false;
            shooting = false;
        }
    }

    private static void setScreenType(int type, int pending) {
        inputMode = (byte) type;
        inputDelay = (byte) pending;
    }

    /**
     * Mode 1, run by the first frame (the constructor calls setScreenType(1, 0)): sets up what
     * every screen needs, then starts the title/loading screen, mode 2 state 0 (updateIntro2).
     * Written from its callers' needs: pushGraphics needs the back buffer, every text needs the
     * font (loadAssets), string table 231 (the "loading" and shared texts, 15138816..) is read
     * everywhere and loaded by no part, and updateIntro2 reads 15400974 (table 235) before
     * loadMenu loads it. The settings record 2 is the one saveSettings writes; loadGame in part 20
     * still ends with a stray piece of this read (hudDirty = data[7], hudMode = data[8]).
     * NOT recoverable from the parts: the loads of layers 7, 18 and 21, flagAnim and the pathX and
     * pathY anim states, which every part uses and none creates.
     */
    private static void loadResources() {
        createBackBuffer(176, 220);
        loadAssets();
        loadDeviceState();
        loadUnit(231);
        loadUnit(235);
        finishLoad();
        if (hasRecord(2)) {
            byte[] data = readRecord(2);
            // Same order as saveSettings.
            activeTrack = data[0];
            gameState = data[1];
            zooming = data[2] != 0;
            pathDirection = data[3];
            screenDirty = data[4] != 0;
            hasSave = data[5] != 0;
            barIndex = data[6];
            hudDirty = data[7] != 0;
            hudMode = data[8];
        }
        System.gc();
        setScreenType(2, 0);
    }

    /**
     * Mode 2: the title, the main menu and the screens reached from it, one state per inputDelay.
     * Each init sets the state of its update; exits go back with setScreenType(2, 1).
     * State 5 (main menu entry 4, listed only when Device.supported) has no handler in any part. It
     * belongs to the Device link service, and the stand-in never lists that entry.
     */
    private void updateBattle2() {
        switch (inputDelay) {
            case 0:
                updateIntro2();
                break;
            case 1:
                loadMenu();
                break;
            case 2:
                // The cheat sequence is typed on the main menu; its keys are not menu keys.
                updateCheatCode();
                updateMenu(5);
                break;
            case 3:
                initOptions();
                break;
            case 4:
                updateOptions();
                break;
            case 7:
            case 9:
            case 55:
            case 62:
                // Saved progress found: the continue / new game list (initPrompt moves each to
                // the next state).
                initPrompt();
                break;
            case 8:
            case 10:
            case 56:
            case 63:
                updateMenu(2);
                break;
            case 14:
            case 15:
            case 17:
            case 57:
            case 64:
                updateOverwritePrompt();
                break;
            case 18:
                initHelp();
                break;
            case 19:
                updateAbout();
                break;
            case 20:
                initAbout();
                break;
            case 21:
                update();
                break;
            case 22:
                // One loading step per frame; step 6 moves on to state 21.
                loadGuide();
                break;
            case 23:
                updateHelp();
                break;
            case 71:
                updateExitPrompt();
                break;
            default:
                break;
        }
    }

    /**
     * Mode 3: the game modes' menus, their loading screens and the match itself. States 17
     * (exhibition, season and tournament games, after runLoadingStep) and 81 (home run derby,
     * after the derby load) run the match loop tick(), which keeps its own state in ballSpeedX.
     */
    private void updateLogic() {
        switch (inputDelay) {
            // Exhibition: options, two teams, uniforms, match menu.
            case 8:
                initOptionsMenu();
                break;
            case 9:
                updateOptionsMenu();
                break;
            case 10:
                initTeamSelect();
                break;
            case 11:
                updateTeamSelect();
                break;
            case 76:
                updateUniformSelect();
                break;
            case 72:
                openMatchMenu();
                break;
            case 73:
                updateMatchMenu();
                break;
            case 74:
                // The bench list of the match menu, outside the game (-1).
                popupMenu(-1);
                break;
            // Loading a new (13) or saved (14) game, then the match.
            case 13:
            case 14:
                runLoadingStep();
                break;
            case 17:
            case 81:
                tick();
                break;
            // Season and tournament: options, one team, the new schedule.
            case 18:
                initMenuData();
                break;
            case 19:
                handleMenuInput();
                break;
            case 20:
                // initTeamSelect for one team (it tests state 20), then state 21.
                enterNextState();
                break;
            case 21:
                leaveState();
                break;
            case 22:
                requestExit();
                break;
            case 23:
                runPhaseStep();
                break;
            case 75:
                runTournamentLoadStep();
                break;
            // The season hub and its pages.
            case 24:
                buildMainMenu();
                break;
            case 25:
                handleGameInput();
                break;
            case 35:
                startGame();
                break;
            case 37:
                initSelection();
                break;
            case 38:
                updateLevelSelection();
                break;
            case 39:
                initStandings();
                break;
            case 40:
                updateSelection();
                break;
            case 41:
                initModeMenu();
                break;
            case 42:
                updateModeMenu();
                break;
            // Leader lists: (pitchers, 8-team lists); both loaders end in 27 or 28.
            case 26:
                advanceLoadStep(false, false);
                break;
            case 29:
                advanceLoadStep(true, false);
                break;
            case 31:
                advanceLoadStep(true, true);
                break;
            case 33:
                advanceLoadStep(false, true);
                break;
            case 27:
                handleInput(false);
                break;
            case 28:
                handleInput(true);
                break;
            // The day's results: the other matches are simulated one by one.
            case 43:
                initRecordList();
                break;
            case 44:
                tickSelectMenu();
                break;
            case 58:
                confirmSelection();
                break;
            case 59:
                runCountdown(false);
                break;
            case 60:
                runCountdown(true);
                break;
            // End of the regular season: load, standings, awards.
            case 61:
                runLoadStep();
                break;
            case 45:
                showSelectTitle();
                break;
            case 46:
                drawCountScreen();
                break;
            case 47:
                runIntro(false);
                break;
            case 48:
                runSelectScreen(false);
                break;
            case 49:
                runIntro(true);
                break;
            case 50:
                runSelectScreen(true);
                break;
            case 51:
                loadBonusStage();
                break;
            case 52:
                drawStageSelect();
                break;
            case 53:
                initPlayoffScreen();
                break;
            case 54:
                updateSettingsScreen();
                break;
            // Lineup and rotation.
            case 65:
                buildOptionsMenu();
                break;
            case 66:
                handleMenuConfirm();
                break;
            case 67:
                buildLineupMenu(false);
                break;
            case 68:
                handleLineupInput(false);
                break;
            case 69:
                buildLineupMenu(true);
                break;
            case 70:
                handleLineupInput(true);
                break;
            // Home run derby: new (82) or saved (83), batter choice, load.
            case 82:
                startNewGame(false);
                break;
            case 83:
                startNewGame(true);
                break;
            case 84:
                resetToStart();
                break;
            case 85:
                handleTitleInput();
                break;
            case 80:
                runDerbyLoadStep();
                break;
            default:
                break;
        }
    }

	// Key events feed the input masks that readInput hands to the frame.
	protected void keyPressed(int keyCode) {
		setInputFlag(keyToFlag(keyCode), 1);
	}

	protected void keyReleased(int keyCode) {
		setInputFlag(keyToFlag(keyCode), 0);
	}

	// Covered by another screen: the run loop pauses the game on its next pass.
	protected void hideNotify() {
		keyLocked = true;
	}

	// Shown again: the next frame redraws the whole screen.
	protected void showNotify() {
		hidden = true;
	}

	// The run loop's answer to hideNotify. The sound stops. In a match, the in-game menu opens as
	// its key opens it at the end of tick(), but only if that key works in the current state
	// (showNames is left as the last tick set it).
	private static void onLoad() {
		stopPlayersSafely();
		if (inputMode == 3 && (inputDelay == 17 || inputDelay == 81) && showNames) {
			ballY = ballX;
			setGameState(25);
		}
	}

	// Saves a match when the game is interrupted. It saves in the states and in the same way as
	// quitting from the in-game menu. With the menu open, the state it was opened from counts.
	// It does not swap sides at the end of a half inning: only the quit may do that to a live
	// match, and the half-inning load saves again soon after.
	private static void onSave() {
		if (inputMode != 3 || (inputDelay != 17 && inputDelay != 81) || twoPlayer) {
			return;
		}
		int state = (ballSpeedX == 25 || ballSpeedX == 26) ? ballSpeedY : ballSpeedX;
		if (!(state >= 16 && state <= 22 || state == 7 || state == 1)) {
			return;
		}
		if (dialogX == 5) {
			saveState();
		} else if ((state != 7 && state != 1) || pageIndex != 3) {
			saveGame();
		}
	}
}
