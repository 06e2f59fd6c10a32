import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
    private static Player musicPlayer;
    private static int busyFlag;
    private static int pendingArg;
    private static Object currentPlayer;
    private static int currentSlot = -1;
    public static Object[] cachedObjects = new Object[31];
    public static int activeTrack;
    public static int gameState;
    public static byte mapLayer;
    public static int cursorX;
    public static int cursorY;
    private static int keyState;
    public static int pressedKey = -1;
    public static int releasedKey = 0;
    public static int viewX;
    public static int viewY;
    public static int viewScroll;
    public static Image backgroundImage;
    public static int playerRank;
    public static int[][] valleyPathSlopes = computeSlopeCoefs(valleyPath);
    public static int ballX;
    public static int ballY;
    public static int ballSpeedX;
    public static int ballSpeedY;
    public static Sprite2 leadObject;
    public static Sprite2 secondObject;
    public static Sprite2 thirdObject;
    public static int objectCount;
    public static int selectedObject;
    public static Sprite[] animations = new Sprite[38];
    public static byte menuMode;
    public static int dialogX;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean hintsEnabled;
    public static Sprite2 focusObject;
    public static Sprite2 targetObject;
    public static int targetX;
    public static int aimX;
    public static int aimY;
    public static boolean shooting;
    public static boolean scoring;
    public static short[][] textOffsets;
    public static String[] menuTexts;
    public static String[] playerNames;
    public static String[] teamNames;
    public static byte[] teamIds = new byte[2];
    public static byte[][] teamStats;
    public static byte[][] teamLineups;
    public static byte[] lineupOrder;
    public static int homeScore;
    public static int awayScore;
    public static int anchorX = 88;
    public static Sprite flagAnim;
    public static byte[] pathFlags;
    public static boolean replayPaused;
    public static boolean formationChanged;
    public static int whistleTimer;
    public static int whistleType;
    public static int foulX;
    public static boolean showStats = false;
    public static boolean statsReady;
    public static int radarCount;
    public static int[] statValues;
    public static int[] statMaxima;
    public static int[] statOrder;
    public static Sprite statAnim;
    public static int statIndex;
    public static int[] messageLines;
    public static int scrollPos;
    public static int scrollMax;
    public static int scrollSpeed;
    public static int pageIndex;
    public static int pageCount;
    public static int lineHeight;
    public static short[] eventTimes;
    public static Sprite2 eventObject;
    public static Sprite2 heldObject = null;
    public static int[] cameraXPath;
    public static int[] cameraYPath;
    public static boolean cameraLocked;
    public static int zoomTimer = 0;
    public static int zoomTarget;
    public static int cornerCount;
    private static int frameDelay;
    public static String saveTitle;
    public static int cupIndex;
    public static byte[] penaltyOrder;
    private static long[] timers;
    public static short randomSeed;
    public static Graphics screenGraphics;
    public static Sprite2[] drawList;
    public static Random effectRandom;
    public static int lastKey;

    public static void registerStrike(boolean hideBall) {
        if (dialogX == 5) {
            updateSession();
        } else if (scrollMax < 2 || leadObject.anim[5] == 2) {
            scrollMax++;
        }
        // Saved before the runners are deactivated below.
        heldObject = eventObject;
        // runners occupy slots 10..13 and go back to their base pose
        for (int i = 10; i < 14; i++) {
            if (drawList[i] != null) {
                if (drawList[i].base == 1) {
                    queueAnimLooping(drawList[i].anim, 6);
                } else if (drawList[i].base == 2) {
                    queueAnimLooping(drawList[i].anim, 4);
                } else if (drawList[i].base == 3 || drawList[i].base == 4) {
                    queueAnimLooping(drawList[i].anim, 5);
                }
                drawList[i].enabled = false;
            }
        }
        thirdObject.flags |= 0x400;
        if (hideBall) {
            thirdObject.enabled = false;
            thirdObject.visible = false;
        }
        if (dialogX != 5) {
            for (int i = 1; i <= 9; i++) {
                drawList[i].state = 0;
            }
        }
        // On the third strike the play resets and switchSides runs. The stat change, sound and
        // message below are skipped.
        if (scrollMax > 2) {
            resetTurn2();
            advanceRound(false);
            return;
        }
        if (dialogX != 5) {
            if (!statsReady) {
                // showMessage sets messageShown, so repeat calls take this stat down only once
                // until messageShown is cleared.
                textOffsets[leadObject.playerId][19]--;
            }
            playTrack(11, true);
            showMessage(3);
        }
    }

    public static void finishHit() {
        System.gc();
        ballX = 0;
        thirdObject.enabled = false;
        thirdObject.visible = false;
        thirdObject.flags &= ~1;
        cameraLocked = true;
        int[] anim;
        int frame;
        // Both branches use landingAnim; only the start frame differs, 0 for a special hit and 1
        // otherwise.
        if (soundEnabled) {
            anim = cameraYPath;
            frame = 0;
        } else {
            anim = cameraYPath;
            frame = 1;
        }
        queueAnimLooping(anim, frame);
        resetAnim(cameraYPath);
        if (dialogX == 5) {
            addEnergy();
            recordHit();
            return;
        }
        // cap the hit distance near 540 with a small random spread
        if ((thirdObject.distance << 7) / 443 > 540) {
            int capped = 540 + effectRandom.nextInt() % 10 + effectRandom.nextInt() % 10;
            thirdObject.distance = capped * 443 >> 7;
        }
        addScore();
        // The index from findBallHolder is left out of the return.
        returnFielders(true, findActiveSprite());
        resetTurn2();
        if (soundEnabled) {
            foulX = 16;
            targetObject = eventObject;
            aimX = focusObject.x;
            aimY = focusObject.y;
            // 11264 and 14080 are 88 and 110 shifted left by 7, which is the middle of the 176x220
            // screen.
            whistleTimer = 11264;
            whistleType = 14080;
        }
    }

    private static void removeCurrentRunner() {
        if (eventObject != null) {
            for (int i = 10; i < 14; i++) {
                if (drawList[i] == eventObject) {
                    // The count never goes below zero. If currentRunner is not in slots 10..13, it
                    // stays set.
                    if (Sprite2.runnerCount > 0) {
                        Sprite2.runnerCount--;
                    }
                    eventObject = null;
                    drawList[i] = null;
                    return;
                }
            }
        }
    }

    private static void clearFieldersReady() {
        for (int i = 1; i <= 9; i++) {
            drawList[i].chasing = false;
        }
    }

    public static void returnFielders(boolean markReturning, int exceptIndex) {
        for (int i = 1; i <= 9; i++) {
            Sprite2 fielder;
            // Only fielders with a bit of 0x48e set are sent back. Their flags are overwritten
            // with 16, dropping every other bit, and 0x8000 is added when markReturning is set. An
            // exceptIndex outside 1..9 excludes nobody.
            if (exceptIndex != i && ((fielder = drawList[i]).flags & 0x48e) != 0) {
                fielder.state = 3;
                fielder.flags = 16;
                if (markReturning) {
                    fielder.flags |= 0x8000;
                }
            }
        }
    }

    public static void clearFieldersReturning() {
        for (int i = 1; i <= 9; i++) {
            drawList[i].flags &= ~0x8000;
        }
    }

    private static Sprite2 findLeadRunner() {
        int leadIndex = 0;
        int leadBase = 0;
        for (int i = 10; i < 14; i++) {
            Sprite2 runner;
            // Strict > keeps the lowest slot on a tie. Slot 0 is never a runner, so no match gives
            // null. leadRunnerBase uses the same filter but returns 0 instead.
            if ((runner = drawList[i]) != null && runner.enabled && (runner.flags & 0x2000) == 0 && runner.state == 2
                    && runner.base > leadBase) {
                leadBase = runner.base;
                leadIndex = i;
            }
        }
        if (leadIndex == 0) {
            return null;
        }
        return drawList[leadIndex];
    }

    public static Sprite2 findRunnerAt(int base, Sprite2 exclude) {
        for (int i = 10; i < 14; i++) {
            Sprite2 runner;
            // Unlike the lead-runner searches, this ignores active and state; only the 0x2000 flag
            // excludes a runner.
            if ((runner = drawList[i]) != null && runner != exclude && runner.base == base
                    && (runner.flags & 0x2000) == 0) {
                return runner;
            }
        }
        return null;
    }

    public static boolean isRunnerHeldAt(int base, Sprite2 exclude) {
        Sprite2 runner;
        if ((runner = findRunnerAt(base, exclude)) != null && (runner.flags & 4) != 0) {
            return true;
        }
        return false;
    }

    private static int leadRunnerBase() {
        int leadBase = 0;
        for (int i = 10; i < 14; i++) {
            Sprite2 runner;
            if ((runner = drawList[i]) != null && runner.enabled && runner.state == 2 && runner.base > leadBase
                    && (runner.flags & 0x2000) == 0) {
                leadBase = runner.base;
            }
        }
        return leadBase;
    }

    public static void resetInfieldPositions(boolean includeCatcher) {
        drawList[3].x = 108288;
        drawList[3].y = 48256;
        drawList[4].x = 80640;
        drawList[4].y = 39040;
        drawList[5].x = 52992;
        drawList[5].y = 48256;
        drawList[6].x = 73728;
        drawList[6].y = 39936;
        if (includeCatcher) {
            drawList[2].x = 80640;
            drawList[2].y = 57600;
        }
    }

    private static int findPositionSlot(int position) {
        int slot = -1;
        for (int i = 0; i < 9; i++) {
            // Only entries 9..17 are searched, and the result is relative to entry 9 (0..8), or -1
            // if the position is absent.
            if (penaltyOrder[i + 9] == position) {
                slot = i;
                break;
            }
        }
        return slot;
    }

    private static void advanceRunners() {
        for (int i = 10; i < 14; i++) {
            Sprite2 runner;
            // Runners on base 4 and those flagged 0x2000 are not moved.
            if ((runner = drawList[i]) != null && runner.base != 4 && (runner.flags & 0x2000) == 0) {
                runner.targetBase = runner.base + 1;
                runner.state = 1;
            }
        }
    }

    // moves the last entry into the removed slot and returns a copy one shorter
    private static byte[] removeEntry(byte[][] lists, int listIndex, int entryIndex) {
        byte[] list;
        int newLength;
        // Removing the only entry returns null rather than an empty array, and null is what
        // isMenuAllowed tests on benches[0]. The passed list is also changed in place, and entry
        // order is not kept.
        if ((newLength = (list = lists[listIndex]).length - 1) == 0) {
            return null;
        }
        byte[] shortened = new byte[newLength];
        list[entryIndex] = list[newLength];
        System.arraycopy(list, 0, shortened, 0, shortened.length);
        return shortened;
    }

    private static Sprite2 findRunnerByPlayer(int playerId) {
        for (int i = 10; i < 14; i++) {
            Sprite2 runner;
            if ((runner = drawList[i]) != null && (runner.flags & 0x2000) == 0 && runner.playerId == playerId) {
                return runner;
            }
        }
        return null;
    }

    private static boolean isMenuAllowed(boolean runnerMenu) {
        if (dialogX == 5) {
            return false;
        }
        // Unless forceAllowed is set, the menu opens only for the runner menu in state 34 without
        // autoPlay, or in state 7 while pitcher.state is not 2. The batter menu also needs a 0-0
        // count, and it is blocked when column 10 of the batter's stats is 1 and benches[0] is
        // null. The runner menu needs at least one runner. Note that && binds tighter than ||.
        if (!showStats && (replayPaused || ballSpeedX != 34 || !runnerMenu) && (ballSpeedX != 7 || secondObject.state == 2)
                || (scrollMax != 0 || scrollSpeed != 0
                        || textOffsets[teamStats[0][pathFlags[0]]][10] == 1 && teamLineups[0] == null) && !runnerMenu
                || Sprite2.runnerCount <= 0 && runnerMenu) {
            return false;
        }
        return true;
    }

    private static boolean inStateRange() {
        if (ballSpeedX >= 16 && ballSpeedX <= 21) {
            return true;
        }
        return false;
    }

    private static void checkGameOver(boolean afterScore) {
        if (afterScore) {
            // After a score, gameOver is set from the final half-inning on (halfInning+1 >=
            // innings*2, so 17 with 9 innings). On an odd halfInning teamA must lead; on an even
            // one teamB must lead. This path never calls endGame.
            if (pageCount + 1 < lineHeight << 1
                    || ((pageCount & 1) != 0 ? eventTimes[homeScore] <= eventTimes[awayScore] : eventTimes[awayScore] <= eventTimes[homeScore])) {
                return;
            }
        } else {
            // Without a score, the game ends only when halfInning is innings*2 or more and even,
            // and teamA leads. With 9 innings that means halfInning 18 onwards.
            if (formationChanged || pageCount < lineHeight << 1 || (pageCount & 1) != 0 || eventTimes[homeScore] <= eventTimes[awayScore]) {
                return;
            }
            beginRound(false);
            pageIndex = 3;
            thirdObject.enabled = false;
            thirdObject.visible = false;
        }
        formationChanged = true;
    }

    private static String ordinalSuffix(int number) {
        switch (ordinalSuffixIndex(number)) {
            case 3:
                return "ST";
            case 4:
                return "ND";
            case 5:
                return "RD";
            default:
                return "TH";
        }
    }

    /**
     * 11..13 give index 6 ("TH"); otherwise a last digit of 1, 2 or 3 gives 3, 4 or 5. For
     * example, 21 gives "ST", 12 gives "TH" and 23 gives "RD".
     */
    private static int ordinalSuffixIndex(int number) {
        if (number >= 11 && number <= 13) {
            return 6;
        }
        if (number % 10 > 0 && number % 10 < 4) {
            switch (number % 10) {
                case 1:
                    return 3;
                case 2:
                    return 4;
                default:
                    return 5;
            }
        }
        return 6;
    }

    private static void drawJumbotron(int offsetY) {
        if (dialogX == 5) {
            return;
        }
        // The caller's clip is saved here and restored at the end, because drawing is limited to
        // the 70x25 area at 53, 61+offsetY.
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        screenGraphics.setClip(53, 61 + offsetY, 70, 25);
        // Only the count and modes 1 and 2 repaint the background first.
        if (vibrationEnabled || radarCount == 1 || radarCount == 2) {
            drawJumbotronBackground(offsetY);
        }
        setSpacing(-1, 1, 9);
        if (vibrationEnabled) {
            drawTextLine(new StringBuffer().append("^").append(Sprite2.displayCount).append(" ").append(getString(15204398))
                    .toString(), 88, offsetY + 69, 2, 1, screenGraphics);
        } else {
            System.out.println(new StringBuffer().append("------ _jumbotronAnim ").append(radarCount).toString());
            switch (radarCount) {
                case 1:
                    setAnimPosition(messageLines, 88, 84 + offsetY);
                    // Palette 2 applies only to this draw and is set back to 0, so later draws of
                    // sprites[2] are unchanged.
                    animations[2].paletteIndex = 2;
                    updateAndDrawSprite(messageLines, screenGraphics);
                    animations[2].paletteIndex = 0;
                    break;
                case 2:
                    setBaseFont(3);
                    // The timer drops once per draw and cycles from 50 down to -1. At 49..40 and
                    // 29..21 it shows "GO", at 39..30 the team name, at 20..0 nothing, and then it
                    // reloads 50.
                    if (--scrollPos > 20) {
                        if (scrollPos >= 30 && scrollPos < 40) {
                            String prefix = "^";
                            String[] names;
                            // long team names use the short form
                            if (playerNames[homeScore].length() > 14) {
                                names = teamNames;
                            } else {
                                names = playerNames;
                            }
                            drawTextLine(new StringBuffer().append(prefix).append(names[homeScore]).toString(), 88,
                                    69 + offsetY, 2, 1, screenGraphics);
                        } else {
                            drawTextLine("^GO", 88, 69 + offsetY, 2, 1, screenGraphics);
                        }
                    } else if (scrollPos < 0) {
                        scrollPos = 50;
                    }
                    setBaseFont(0);
                    break;
                case 3:
                    animations[2].paletteIndex = 2;
                    if (!isAnimFinished(statMaxima)) {
                        setAnimPosition(statMaxima, 53, 61 + offsetY);
                        updateAndDrawSprite(statMaxima, screenGraphics);
                    } else if (!isAnimFinished(messageLines)) {
                        setAnimPosition(messageLines, 88, 84 + offsetY);
                        updateAndDrawSprite(messageLines, screenGraphics);
                    } else {
                        resetAnim(statMaxima);
                        resetAnim(messageLines);
                    }
                    animations[2].paletteIndex = 0;
                    break;
                case 4:
                    setAnimPosition(statOrder, 53, 61 + offsetY);
                    updateAndDrawSprite(statOrder, screenGraphics);
                    break;
                case 5:
                    statAnim.drawFrame(screenGraphics, 0, 53, 61, 0, 0, 0);
                    break;
                case 6:
                case 9:
                    setAnimPosition(statValues, 53, 61 + offsetY);
                    updateAndDrawSprite(statValues, screenGraphics);
                    break;
                default:
                    break;
            }
        }
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        setSpacingDefaults();
    }

    public static void drawJumbotronBackground(int offsetY) {
        drawImageAt(screenGraphics, 53, 61 + offsetY, 70, 25, 0, offsetY);
    }

    private static void startJumbotronAnim() {
        // nextInt()%100 is -99..99, so roll is 0..99. Text frame 2, text frame 0, the timer mode
        // and effect 38 each get 15%, effect 37 gets 25%, and 85..99 leave the jumbotron blank.
        int roll = Math.abs(effectRandom.nextInt() % 100);
        vibrationEnabled = false;
        radarCount = 0;
        // The old effect is freed before choosing, even when nothing new is created.
        releaseJumbotronEffect();
        int animId = -1;
        int frame = -1;
        int spriteIndex = -1;
        if (roll < 15) {
            queueAnimLooping(messageLines, 2);
            radarCount = 1;
        } else if (roll < 30) {
            queueAnimLooping(messageLines, 0);
            radarCount = 1;
        } else if (roll < 45) {
            scrollPos = 50;
            radarCount = 2;
        } else if (roll < 60) {
            animId = 38;
            frame = 0;
            spriteIndex = 29;
            radarCount = 6;
        } else if (roll < 85) {
            animId = 37;
            frame = 0;
            spriteIndex = 32;
            radarCount = 9;
        }
        // Only modes 6 and 9 build an effect. animId and spriteIndex stay -1 for the other modes
        // and must not reach createAnim.
        if (radarCount != 0 && radarCount != 1 && radarCount != 2) {
            statValues = createAnimStateAt(animId, spriteIndex);
            animations[spriteIndex].prepareModules(0, 0, -1, -1);
            animations[spriteIndex].clearRawData();
            queueAnimLooping(statValues, frame);
        }
        // One roll in three plays sounds 12 and 13; the rest cycle through cheer sounds 21..27.
        if (roll % 3 == 0) {
            playRandomTrack(12, 13, false);
            return;
        }
        playTrack(21 + zoomTimer, false);
        zoomTimer++;
        if (zoomTimer > 6) {
            zoomTimer = 0;
        }
    }

    private static void releaseJumbotronEffect() {
        removeSprite(statValues);
        statValues = null;
    }

    private static void fillTwoToneRect(int x, int y, int width, int height) {
        x++;
        y++;
        screenGraphics.setColor(108031);
        screenGraphics.fillRect(x, y, width, height >> 1);
        screenGraphics.setColor(1992183);
        // The lower half takes the odd row, so height 7 gives 3 rows on top and 4 below. Both
        // halves start one pixel right of x and below y.
        screenGraphics.fillRect(x, y + (height >> 1), width, (height >> 1) + (height & 1));
    }

    private static void drawArrow(int cx, int cy, int size, int direction, int outerColor, int innerColor,
            boolean clipToArrow) {
        // Directions 0, 1 and 2 point up, right and down, and any other value points left. The
        // apex sits size pixels from the centre. The clip stays changed on return, so callers must
        // reset it.
        screenGraphics.setClip(0, 0, 176, 220);
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        switch (direction) {
            case 0:
                x1 = cx - size;
                y1 = cy;
                x2 = cx;
                y2 = cy - size;
                x3 = cx + size;
                y3 = cy;
                break;
            case 1:
                x1 = cx;
                y1 = cy - size;
                x2 = cx + size;
                y2 = cy;
                x3 = cx;
                y3 = cy + size;
                break;
            case 2:
                x1 = cx + size;
                y1 = cy;
                x2 = cx;
                y2 = cy + size;
                x3 = cx - size;
                y3 = cy;
                break;
            default:
                x1 = cx;
                y1 = cy + size;
                x2 = cx - size;
                y2 = cy;
                x3 = cx;
                y3 = cy - size;
                break;
        }
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        // Clipping trims one pixel off each base corner, leaving 2*size-1 pixels across the base.
        if (clipToArrow) {
            switch (direction) {
                case 0:
                case 2:
                    clipX = cx - size + 1;
                    clipY = 0;
                    clipWidth = size * 2 - 1;
                    clipHeight = 220;
                    break;
                default:
                    clipX = 0;
                    clipY = cy - size + 1;
                    clipWidth = 176;
                    clipHeight = size * 2 - 1;
                    break;
            }
        } else {
            clipX = 0;
            clipY = 0;
            clipWidth = 176;
            clipHeight = 220;
        }
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        screenGraphics.setColor(outerColor);
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        // shrink the triangle for the inner fill
        switch (direction) {
            // The base ends move 2 px inward and 1 px toward the apex, and the apex moves 1 px
            // back, leaving an outerColor rim.
            case 0:
                x1 += 2;
                y1--;
                y2++;
                x3 -= 2;
                y3--;
                break;
            case 1:
                x1++;
                y1 += 2;
                x2--;
                x3++;
                y3 -= 2;
                break;
            case 2:
                x1 -= 2;
                y1++;
                y2--;
                x3 += 2;
                y3++;
                break;
            default:
                x1--;
                y1 -= 2;
                x2++;
                x3--;
                y3 += 2;
                break;
        }
        screenGraphics.setColor(innerColor);
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void drawShadowFrame(int x, int y, int width, int height) {
        screenGraphics.setColor(0);
        // The black copy sits one pixel down and right, and the white frame is drawn over it.
        screenGraphics.drawRoundRect(x + 1, y + 1, width - 1, height - 1, 2, 2);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRoundRect(x, y, width - 1, height - 1, 2, 2);
    }

    private static void showMessage(int messageFrame) {
        setAnimPosition(cameraXPath, 88, 110);
        queueAnim(cameraXPath, messageFrame, false);
        resetAnim(cameraXPath);
        statsReady = true;
    }

    private static void showTextDialog(int titleId, int messageId, int centerY) {
        showDialog(getString(titleId), getString(messageId), centerY);
    }

    private static void showDialog(String title, String message, int centerY) {
        setSpacingDefaults();
        int width = Math.max(170, hashName(title) + 6);
        // Shift binds looser than minus, so this is (176 - width) / 2. Width 170 gives left 3; a
        // width above 176 makes it negative.
        int left = 176 - width >> 1;
        // The dialog is drawn only once, so dialogDrawn must be cleared before a redraw.
        if (!musicEnabled) {
            String text = new StringBuffer().append("~").append(message).toString();
            int top = centerY - 40;
            screenGraphics.setClip(0, 0, 176, 220);
            pushGraphics(16);
            drawLabeledPanel(screenGraphics, left, top, width, 81, 0, title, 1, !musicEnabled);
            top += 6;
            screenGraphics.setClip(0, 0, 176, 220);
            drawTextBlock(text, left + 4, top + 22 + 0, 2, 0, false);
            popGraphics();
            drawImageAt(screenGraphics, 0, top - 10, 176, 220 - top, 0, 0);
        }
        musicEnabled = true;
    }

    // returns 1 or -1 once a choice is made, 0 while waiting
    private static int showChoiceDialog(String title, String message, int centerY, int mode) {
        int result = 0;
        if (mode != 0) {
            // Keys are read before drawing, so the bar shows the new choice in the same call. Mode
            // 0 ignores keys and always returns 0.
            if ((cornerCount & 0x240208) != 0) {
                if (++frameDelay > 1) {
                    frameDelay = 0;
                }
            } else {
                if ((cornerCount & 0x410040) != 0) {
                    // Confirm returns 1 on row 1 and -1 on row 0; the 0x8000 key always returns
                    // -1.
                    if (frameDelay != 0) {
                        result = 1;
                    } else {
                        result = -1;
                    }
                } else if ((cornerCount & 0x8000) != 0) {
                    result = -1;
                }
            }
        }
        setSpacingDefaults();
        int width = Math.max(170, hashName(title) + 6);
        int left = 176 - width >> 1;
        if (!musicEnabled) {
            String text;
            // The height is 11 px per text line plus two, plus 5, then 41 more with a menu or 10
            // without. For example, 3 lines with a menu give 11*5+5+41 = 101, so top is centerY-50
            // and menuY is top+70.
            int height = 11 * (countTokens(text = new StringBuffer().append("~").append(message).toString()) + 2) + 5;
            if (mode != 0) {
                height += 41;
            } else {
                height += 10;
            }
            int top;
            zoomTarget = (top = centerY - (height >> 1)) + height - 31;
            screenGraphics.setClip(0, 0, 176, 220);
            if (mode == 1) {
                redrawScene(false, 220);
            } else if (mode == 2) {
                saveTitle = null;
                drawScreen(0);
            }
            pushGraphics(16);
            drawLabeledPanel(screenGraphics, left, top, width, height, 0, title, 1, !musicEnabled);
            top += 6;
            screenGraphics.setClip(0, 0, 176, 220);
            drawTextBlock(text, 88, top + 22 + 0, 2, 1, false);
            popGraphics();
            drawImageAt(screenGraphics, 0, top - 10, 176, 220 - top, 0, 0);
        }
        // After the first draw, the two-row choice area is repainted only on a key press, and the
        // commands are set only once.
        if (mode != 0 && (!musicEnabled || cornerCount != 0)) {
            if (!musicEnabled) {
                showHeader(131073, true);
            }
            drawImageAt(screenGraphics, left + 5, zoomTarget - 1, width - 10, 22, 0, 0);
            drawRail12(screenGraphics, left + 5, zoomTarget - 1 + frameDelay * 11, width - 10);
            drawTextBlock(new StringBuffer().append(getString(15466518)).append("|").append(getString(15466517)).toString(), 88,
                    zoomTarget, 2, 1, false);
        }
        musicEnabled = true;
        return result;
    }

    private static void clearScreen(int color) {
        screenGraphics.setColor(color);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.fillRect(0, 0, 176, 220);
    }

    private static void redrawScene(boolean resetClip, int height) {
        if (resetClip) {
            screenGraphics.setClip(0, 0, 176, 220);
        }
        drawSceneAt(0, height, resetClip);
    }

    // vertical gradient in 7-bit fixed point from topColor to bottomColor
    private static void fillGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor,
            int steps) {
        int red = (topColor & 0xff0000) >> 16 << 7;
        int green = (topColor & 0xff00) >> 8 << 7;
        int blue = (topColor & 0xff) << 7;
        // steps must be above 0.
        int redStep = (((bottomColor & 0xff0000) >> 16 << 7) - red) / steps;
        int greenStep = (((bottomColor & 0xff00) >> 8 << 7) - green) / steps;
        int blueStep = (((bottomColor & 0xff) << 7) - blue) / steps;
        for (int i = 0; i < steps; i++) {
            int offset = i * height / steps;
            // Adding 64 rounds each 7-bit fixed-point channel to the nearest value. The last band
            // has steps-1 increments applied.
            g.setColor((red + 64 >> 7 << 16) + (green + 64 >> 7 << 8) + (blue + 64 >> 7));
            // Each band is one row taller than height/steps, so bands overlap instead of leaving
            // gaps. Height 10 with 4 steps gives offsets 0, 2, 5, 7 with 3 rows each.
            g.fillRect(x, y + offset, width, (height + steps) / steps);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    private static void drawRosterName(int team, int x, int y, int anchor) {
        // Each team owns 20 consecutive names; this uses entry 11 plus rosterOffsets[team] in the
        // team's block.
        drawTextLine(menuTexts[team * 20 + 11 + lineupOrder[team]], x, y, 2, anchor, screenGraphics);
    }
}
