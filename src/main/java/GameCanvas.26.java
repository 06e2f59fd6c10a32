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
    public static Object[] images;
    public static int cellCount;
    public static int activeSpriteCount;
    public static int menuIndex;
    public static int countdown;
    public static int selectedIndex;

    static {
        // Starts at -1, outside any array index.
        selectedIndex = -1;
    }

    public static int gameState;
    public static int bonusTimer2;
    public static int lastDrawY;
    public static int phase2;
    public static int timer;
    public static Sprite2 rightPanel;
    public static boolean needsRedraw2;
    public static boolean atEdge;
    public static short[][] unitStats;
    public static String[] labels;
    public static short[] unitCosts;
    public static String[] descriptions;
    public static String[] hints;
    public static byte[][] boardLayout;
    public static int cursorX;
    public static int cursorY;
    public static boolean active = true;
    public static Sprite enemySprite;
    public static Sprite activeLayer;
    public static boolean initialized;
    public static byte hp;
    public static byte maxHp;
    public static byte battleRound;
    public static byte batterIndex;
    public static byte lives;
    public static short rewardBonus;
    public static byte selectedCount;
    public static byte energy;
    public static boolean isBoss;
    public static short[] bestScores;
    public static short[][] attemptCounts;
    public static byte[][] squadSlots;
    public static short[] squadIds;
    public static int[] squadRatings;
    public static boolean exitConfirmed;
    public static boolean needsPause;
    public static int gridSize;
    public static Graphics graphics;
    public volatile boolean painting;
    public long frameStartTime;
    public long prevFrameTime;
    public static int frameDelta;
    public static Random random2;
    public static boolean layoutDone;
    public static boolean flagZ;
    public static boolean hidden;
    public static boolean saveRequested;
    public static long lastKeyTime;
    public static byte returnState;
    public static byte nextState;

    private static void initBattle() {
        squadIds = identityShorts(30);
        shuffleIds(squadIds, 30);
        short[] shuffled = new short[30];
        System.arraycopy(squadIds, 0, shuffled, 0, 30);
        squadIds = new short[8];
        System.arraycopy(shuffled, 0, squadIds, 0, 8);

        boolean playerInSquad = false;
        for (int i = 0; i < 8; i++) {
            if (squadIds[i] == batterIndex) {
                playerInSquad = true;
                break;
            }
        }
        if (!playerInSquad) {
            // Ensures the player's unit is among the eight by overwriting a random slot 0 to 7.
            squadIds[Math.abs(random2.nextInt() % 8)] = (short) batterIndex;
        }

        squadRatings = new int[8];
        for (int i = 0; i < 8; i++) {
            squadRatings[i] = unitStats[(int) squadIds[i]][12];
        }
        initialized = true;
        sortSquad(squadRatings, squadIds);

        for (int i = 0; i < 8; i++) {
            boardLayout[0][i] = (byte) squadIds[i];
            // Stats are relative to squadIds[0] after the sort.
            int statDiff = unitStats[(int) squadIds[i]][12] - unitStats[(int) squadIds[0]][12];
            if (squadIds[i] != batterIndex) {
                attemptCounts[0][squadIds[i]] = (short) (statDiff - 2 + Math.abs(random2.nextInt() % 10));
                attemptCounts[1][squadIds[i]] = (short) (statDiff + 1 + Math.abs(random2.nextInt() % 10) + attemptCounts[0][squadIds[i]]);
                attemptCounts[2][squadIds[i]] = (short) (statDiff + 3 + Math.abs(random2.nextInt() % 10));

                // A non-positive first-round count is replaced by 0 to 2. A count of 0 gives a
                // best score of 0; otherwise round 3 gets at least 6 to 8 attempts.
                if (attemptCounts[0][squadIds[i]] <= 0) {
                    attemptCounts[0][squadIds[i]] = (short) Math.abs(random2.nextInt() % 3);
                }
                if (attemptCounts[0][squadIds[i]] == 0) {
                    bestScores[boardLayout[0][i]] = 0;
                } else {
                    if (attemptCounts[2][squadIds[i]] < 6) {
                        attemptCounts[2][squadIds[i]] = (short) (6 + Math.abs(random2.nextInt() % 3));
                    }
                    bestScores[boardLayout[0][i]] = randomDamage();
                }
            }
        }

        System.arraycopy(boardLayout[0], 0, squadSlots[0], 0, 8);
        squadRatings = null;
        computeEnergy();
        saveState();
    }





    public static void computeEnergy() {
        // Fits a byte for stats up to 42 (42 * 3 = 126).
        energy = (byte) (Math.min(unitStats[batterIndex][12], unitStats[batterIndex][11]) * 3);
    }


    public static void addEnergy() {
        energy += 5;
        // Capped at 80.
        if (energy > 80) {
            energy = 80;
        }
    }

    private static boolean isSquadReady() {
        isBoss = false;
        // Only checked at full hp. Round 3 always sets it; rounds 1 and 2 set it only when the
        // player is outside the top 4 or top 2.
        if (hp == maxHp) {
            if (battleRound == 3) {
                isBoss = true;
            } else {
                buildRatings(battleRound);
                int topCount = battleRound == 1 ? 4 : 2;
                isBoss = true;
                for (int i = 0; i < topCount; i++) {
                    if (squadIds[i] == batterIndex) {
                        isBoss = false;
                    }
                }
            }
        }
        return isBoss;
    }

    // -----------------------------------------------------------------------
    // Squad battle
    // -----------------------------------------------------------------------

    private static void recordHit() {
        attemptCounts[battleRound - 1][batterIndex]++;
        // Distance is scaled by 128 / 443, so a distance of 1000 gives 128000 / 443 = 288.
        rewardBonus = (short) ((rightPanel.computeDistance(80640, 57600) << 7) / 443);
        if (rewardBonus > bestScores[batterIndex]) {
            bestScores[batterIndex] = rewardBonus;
        }
    }

    private static int getAttempts() {
        return attemptCounts[battleRound - 1][batterIndex];
    }


    private static short randomDamage() {
        // Always 375 to 503.
        return (short) (375 + Math.abs(random2.nextInt() % 129));
    }




    private static void buildSquad(int count) {
        int offset = count - 1;
        byte savedRound = battleRound;
        buildRatings(battleRound);

        for (int i = 0; i < count; i++) {
            boardLayout[0][offset - i] = (byte) squadIds[i];
            squadSlots[savedRound][offset - i + 0] = (byte) squadIds[i];

            // Scores are raised only for other units with a nonzero attempt count this round.
            if (squadSlots[savedRound][offset - i + 0] != batterIndex
                    && attemptCounts[savedRound][squadIds[i]] != 0) {
                short hit = randomDamage();
                if (hit > bestScores[squadIds[i]]) {
                    bestScores[squadIds[i]] = hit;
                }
            }
        }

        byte[] merged = new byte[8];
        // The ids advancing this round go first, in the order written above, then the rest of
        // squadSlots[0] in their old order. Every id in squadSlots[savedRound] must also be in
        // squadSlots[0], or fill runs past 8.
        System.arraycopy(squadSlots[savedRound], 0, merged, 0, count);

        int fill = count;
        for (int i = 0; i < 8; i++) {
            boolean alreadyPresent = false;
            for (int j = 0; j < count; j++) {
                if (squadSlots[0][i] == squadSlots[savedRound][j]) {
                    alreadyPresent = true;
                    break;
                }
            }
            if (!alreadyPresent) {
                merged[fill++] = squadSlots[0][i];
            }
        }

        System.arraycopy(merged, 0, squadSlots[0], 0, 8);
        selectedCount = (byte) count;
    }

    private static void buildRatings(int round) {
        round--;
        squadIds = identityShorts(8);

        for (int i = 0; i < 8; i++) {
            squadIds[i] = (short) squadSlots[0][i];
        }

        squadRatings = new int[8];
        for (int i = 0; i < 8; i++) {
            int prevBest = findSlotStage((int) squadIds[i]);
            // Sort key: stage reached, then attempts, then best score
            squadRatings[i] = (prevBest << 29)
                    + (attemptCounts[prevBest][squadIds[i]] << 20)
                    + bestScores[squadIds[i]];
            for (int k = 0; k < round; k++) {
                squadRatings[i] += attemptCounts[k][squadIds[i]] << 10;
            }
        }

        initialized = false;
        sortSquad(squadRatings, squadIds);
    }

    private static void advanceStage() {
        if (battleRound == 1) {
            buildSquad(4);
            // The player's round-1 attempt count carries into round 2.
            attemptCounts[1][batterIndex] = attemptCounts[0][batterIndex];
        } else if (battleRound == 2) {
            buildSquad(2);
        } else {
            // Final round: the top two ratings take slots 0 and 1, and battleRound is not
            // incremented.
            isBoss = true;
            buildRatings(battleRound);
            squadSlots[0][0] = (byte) squadIds[0];
            squadSlots[0][1] = (byte) squadIds[1];
            selectedCount = 1;
            return;
        }

        computeEnergy();
        hp = 0;
        battleRound++;

        // If the player is not in the previous stage's slots, the next round is resolved at once.
        // This recurses at most twice because round 3 returns from the else branch.
        if ((battleRound == 2 || battleRound == 3)
                && findSlotStage(batterIndex) < battleRound - 1) {
            advanceStage();
        }
    }

    private static int findSlotStage(int id) {
        int stage;
        for (stage = battleRound - 1; stage > 0; stage--) {
            for (int j = 0; j < squadSlots[stage].length; j++) {
                if (id == squadSlots[stage][j]) {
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
        if (squadRatings[0] > squadRatings[1]) {
            return squadSlots[0][0] == batterIndex;
        }
        return squadSlots[0][1] == batterIndex;
    }

    private static String getWinnerName() {
        return squadRatings[0] > squadRatings[1]
                ? labels[squadSlots[0][0]]
                : labels[squadSlots[0][1]];
    }

    private static String getLoserName() {
        return squadRatings[0] < squadRatings[1]
                ? labels[squadSlots[0][0]]
                : labels[squadSlots[0][1]];
    }

    // -----------------------------------------------------------------------
    // Save / Load
    // -----------------------------------------------------------------------

    private static void loadState() {
        byte[] data = readRecord(15);
        int pos = 0;

        hp = data[pos++];
        maxHp = data[pos++];
        battleRound = data[pos++];
        batterIndex = data[pos++];
        lives = data[pos++];
        selectedCount = data[pos++];
        energy = data[pos++];
        isBoss = data[pos++] != 0;

        System.arraycopy(data, pos, squadSlots[0], 0, 8);
        pos += 8;
        System.arraycopy(data, pos, squadSlots[1], 0, 4);
        pos += 4;
        System.arraycopy(data, pos, squadSlots[2], 0, 2);
        pos += 2;

        for (int i = 0; i < 30; i++) {
            bestScores[i] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 8; j++) {
                // Indexed by the ids in squadSlots[0], so that row must be restored before this
                // loop runs. Each value is read as two bytes, low byte first, and the order must
                // match saveState.
                attemptCounts[i][(int) squadSlots[0][j]] =
                        (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                pos += 2;
            }
        }
    }

    private static void saveState() {
        byte[] data = new byte[144];
        int pos = 0;

        data[pos++] = hp;
        data[pos++] = maxHp;
        data[pos++] = battleRound;
        data[pos++] = batterIndex;
        data[pos++] = lives;
        data[pos++] = selectedCount;
        data[pos++] = energy;
        data[pos++] = (byte) (isBoss ? 1 : 0);

        System.arraycopy(squadSlots[0], 0, data, pos, 8);
        pos += 8;
        System.arraycopy(squadSlots[1], 0, data, pos, 4);
        pos += 4;
        System.arraycopy(squadSlots[2], 0, data, pos, 2);
        pos += 2;

        for (int i = 0; i < 30; i++) {
            pos = writePackedInt(data, pos, bestScores[i]);
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 8; j++) {
                // Only the eight squad ids are stored per round; other ids' attempt counts are not
                // saved. Every field here must stay in the order loadState reads it.
                pos = writePackedInt(data, pos, attemptCounts[i][(int) squadSlots[0][j]]);
            }
        }

        saveRecord(15, data, data.length);
    }

    // -----------------------------------------------------------------------
    // Resource loading (e.g. unit stats, sprites)
    // -----------------------------------------------------------------------

    private static void loadScreenData() {
        switch (phase2) {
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
                unitStats = new short[30][29];
                labels = new String[30];
                descriptions = new String[30];
                hints = new String[30];
                boardLayout = new byte[1][8];
                
                for (int i = 0; i < 30; i++) {
                    // 8716288 is 133 << 16, so string ids are resource << 16 plus an entry index.
                    // Descriptions are entries 0 to 29 of resource 133 and hints are entries 30 to
                    // 59.
                    descriptions[i] = readString(8716288 + i);
                    hints[i] = readString(8716288 + 30 + i);
                    // Needs images 134 to 163 loaded as byte arrays, which phase 1 does.
                    byte[] raw = (byte[]) images[134 + i];
                    int off = 36;
                    if (i == 18) {
                        off = 12;
                    }
                    // (103 + i) << 16 plus off / 12 % 20, which is 3, or 1 for unit 18. Unit 0
                    // gives 6750208 + 3 = 6750211.
                    labels[i] = readString((103 + i << 16) + (off / 12 % 20));
                    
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
        random2 = new Random(System.currentTimeMillis());
        setFullScreenMode(true);
        initAssets();
        // The first frame runs loadResources.
        setScreenType(1, 0);
        Display.getDisplay(GloftBB08.instance).setCurrent(this);
        resetGame2();
    }

    public final void startGame2() {
        // Ensure display is set for the main application
        if (GloftBB08.paused) {
            javax.microedition.lcdui.Display.getDisplay(GloftBB08.instance).setCurrent(this);
        }
        
        GloftBB08.paused = false;
        needsPause = true;
        // Request repaint to ensure UI is drawn, then schedule game loop
        repaint();
        // callSerially runs after pending repaints are serviced, so the requested frame is drawn
        // before the loop resumes.
        GloftBB08.display.callSerially(this);
    }

    public final void run() {
        if (exitConfirmed && GloftBB08.instance != null) {
            if (ScreenLoader.paletteBuffer != null) {
                // Clearing the flag here ends the loop: the check below destroys the app in this
                // same call.
                exitConfirmed = false;
            }
            if (hidden) {
                onLoad();
                hidden = false;
            }
            if (saveRequested) {
                onSave();
                saveRequested = false;
            }
            if (!GloftBB08.paused) {
                this.repaint();
            }
            GloftBB08.display.callSerially(this);
            Thread.yield();
        }
        if (GloftBB08.instance != null && !exitConfirmed) {
            GloftBB08.instance.destroyApp(true);
        }
    }

    public final void paint(Graphics g) {
        // Keep the backlight on
        if (System.currentTimeMillis() - lastKeyTime > 80000) {
            DeviceControl.setLights(0, 100);
            lastKeyTime = System.currentTimeMillis();
        }
        graphics = g;
        // painting blocks a nested paint while a frame is in progress.
        if (!painting && !GloftBB08.paused) {
            // Captured before updateFrame, so a flag set during this frame survives one full frame
            // and is cleared after the next.
            boolean heal = flagZ;
            painting = true;
            prevFrameTime = frameStartTime;
            frameStartTime = System.currentTimeMillis();
            frameDelta = (int) (frameStartTime - prevFrameTime);
            updateFrame();
            // Guards against the clock moving backwards during the update.
            if (System.currentTimeMillis() < frameStartTime) {
                frameStartTime = System.currentTimeMillis();
            }
            // Holds each frame to at least 1000 / gridSize ms; 20 gives 50 ms. gridSize must be
            // positive.
            while (System.currentTimeMillis() - frameStartTime < (long) (1000 / gridSize)) {
                Thread.yield();
            }
            painting = false;
            if (heal) {
                flagZ = false;
            }
        }
    }

    private void updateFrame() {
        activeSpriteCount = 0;
        readInput();
        switch (returnState) {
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
        if (layoutDone) {
            layoutDone = false;
            needsRedraw2 = false;
        }
    }

    private static void setScreenType(int type, int pending) {
        returnState = (byte) type;
        nextState = (byte) pending;
    }


}
