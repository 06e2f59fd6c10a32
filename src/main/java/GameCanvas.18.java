import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
    public static Object[] resources;
    private static int[] cacheBuffer;
    public static int gameState;
    public static int[][] frameTables = new int[15][];
    public static int frameCounter;
    public static int pressedKey = -1;
    public static Image bufferImage;
    public static int viewX;
    public static int viewY;
    public static int viewScroll;
    public static int playerAngle;
    public static int ballX;
    public static int ballY;
    public static int ballSpeedX;
    public static int[] teamScores = new int[2];
    public static int matchTime;
    public static Sprite[] animations = new Sprite[38];
    public static int dialogX;
    public static boolean musicEnabled;
    public static int aimY;
    public static String[] teamNames;
    public static byte[] teamIds = new byte[2];
    public static byte[] teamColors;
    public static int homeFouls;
    public static int awayFouls;
    public static Sprite flagAnim;
    public static byte[] fontHeights = {18, 25};
    public static int pathStep;
    public static int pathDirection = 1;
    public static int spinX;
    public static int[][] formations;
    public static Sprite whistleAnim;
    public static int lineHeight;
    public static int cornerCount;
    public static int saveSlot;
    public static boolean saveDirty;
    public static boolean saveLoaded;
    public static String[] saveNames;
    public static String[][] saveInfo;
    public static String saveTitle;
    public static byte[] saveData;
    public static byte[][] seasonFixtures;
    public static int seasonRound;
    public static int seasonWeek;
    public static int tableSize;
    public static byte[] penaltyOrder;
    public static Graphics screenGraphics;
    public static byte inputDelay;

    private static void drawBlinkingText(String text, int x, int y, boolean advance) {
        if (advance) {
            ballX++;
        }
        int width = hashName(text);
        // The buffer is blitted under the text every call, so the old glyphs are erased during the
        // off half of the blink.
        drawImageAt(screenGraphics, x - (width >> 1) - 1, y, width + 1, 9, 0, 0);
        // text is shown during half of every 16 counter steps
        if ((ballX & 0xf) < 8) {
            drawTextLine(text, x, y, 2, 1, screenGraphics);
        }
    }

    // cheat sequence: each matching key advances one step, the eighth step toggles cheats
    private static void updateCheatCode() {
        if (cornerCount != 0) {
            int nextStep;
            // The expected keys are masks 4, 0x400, 0x100 and 0x10, entered twice in that order.
            // Any other key press sends the sequence back to step 0, and that key does not count
            // as a new step 0.
            if (saveSlot != 0 && saveSlot != 4 || (cornerCount & 4) == 0) {
                if (saveSlot != 1 && saveSlot != 5 || (cornerCount & 0x400) == 0) {
                    if (saveSlot != 2 && saveSlot != 6 || (cornerCount & 0x100) == 0) {
                        if ((saveSlot == 3 || saveSlot == 7) && (cornerCount & 0x10) != 0) {
                            // At step 7 the counter moves on to 8, so the next key press matches
                            // no step and the sequence restarts. The log line is printed both when
                            // cheats turn on and when they turn off.
                            if (saveSlot++ == 7) {
                                saveDirty = !saveDirty;
                                playTrack(saveDirty ? 14 : 15, true);
                                System.out.println("-------- CHEATS ENABLED");
                                return;
                            }
                            return;
                        }
                        nextStep = 0;
                    } else {
                        nextStep = saveSlot + 1;
                    }
                } else {
                    nextStep = saveSlot + 1;
                }
            } else {
                nextStep = saveSlot + 1;
            }
            saveSlot = nextStep;
        }
    }

    private static void loadDeviceState() {
        Device.init(GloftBB08.instance);
        saveLoaded = Device.supported;
    }

    private static void setupOption(int slot, int labelId, int firstValueId, int lastValueId) {
        saveNames[slot] = getString(labelId);
        saveInfo[slot] = new String[lastValueId - firstValueId + 1];
        int valueIndex = 0;
        for (int id = firstValueId; id <= lastValueId; id++) {
            saveInfo[slot][valueIndex] = getString(id);
            // the values of this option get a suffix string appended
            if (labelId == 15073288) {
                String[] values;
                int target;
                StringBuffer buffer;
                int suffixId;
                if (id == 15073290) {
                    StringBuffer start = new StringBuffer();
                    String[] row = values = saveInfo[slot];
                    target = valueIndex;
                    buffer = start.append(row[valueIndex]).append(" ");
                    suffixId = 15138823;
                } else {
                    StringBuffer start = new StringBuffer();
                    String[] row = values = saveInfo[slot];
                    target = valueIndex;
                    buffer = start.append(row[valueIndex]).append(" ");
                    suffixId = 15073281;
                }
                values[target] = buffer.append(getString(suffixId)).toString();
            }
            valueIndex++;
        }
    }

    private static void moveCursor(int upKeys, int downKeys) {
        int[] target;
        int slot;
        int value;
        // The down mask is tested first, so it wins when both masks are pressed. The cursor wraps
        // at both ends of the option list.
        if ((cornerCount & downKeys) != 0) {
            seasonWeek = teamScores[0];
            if (++teamScores[0] < saveNames.length) {
                return;
            }
            target = teamScores;
            slot = 0;
            value = 0;
        } else {
            if ((cornerCount & upKeys) == 0) {
                return;
            }
            seasonWeek = teamScores[0];
            if (--teamScores[0] >= 0) {
                return;
            }
            target = teamScores;
            slot = 0;
            value = saveNames.length - 1;
        }
        target[slot] = value;
    }

    private static void updateOptionValues() {
        if ((cornerCount & 0x80020) != 0) {
            // A previousCursor of -1 makes drawOptionMenu redraw the cursor row even though the
            // cursor did not move.
            seasonWeek = -1;
            if (--saveData[teamScores[0]] < 0) {
                saveData[teamScores[0]] = (byte) (saveInfo[teamScores[0]].length - 1);
            }
        } else if ((cornerCount & 0x100080) != 0) {
            seasonWeek = -1;
            if (++saveData[teamScores[0]] >= saveInfo[teamScores[0]].length) {
                saveData[teamScores[0]] = 0;
            }
        } else if ((cornerCount & 0x514) != 0 && ballSpeedX == 60) {
            seasonWeek = -1;
        }
        // Changing option 0 forces option 1: index 1 when option 0 is at index 0 or 1, otherwise
        // index 0. This happens only when option 0 has four values and gameState is not 60, and it
        // forces a full menu redraw.
        if (seasonWeek == -1 && teamScores[0] == 0 && ballSpeedX != 60) {
            byte variant = (byte) (saveData[0] <= 1 ? 1 : 0);
            if (saveData[1] != variant && saveInfo[0].length == 4) {
                saveData[1] = variant;
                musicEnabled = false;
            }
        }
        moveCursor(262152, 2097664);
    }

    private static void initOptionsMenu() {
        saveNames = new String[5];
        saveInfo = new String[5][];
        saveData = new byte[5];
        saveTitle = getString(15073282);
        setupOption(0, 15401006, 15401007, 15401010);
        saveData[0] = (byte) pathStep;
        setupOption(1, 15401003, 15401004, 15401005);
        saveData[1] = (byte) pathDirection;
        setupOption(2, 15073288, 15073289, 15073292);
        markMode(2);
        setupOption(3, 15073283, 15073284, 15073285);
        saveData[3] = (byte) homeFouls;
        setupOption(4, 15073293, 15073294, 15073297);
        saveData[4] = (byte) spinX;
        musicEnabled = false;
        teamScores[0] = 0;
        inputDelay = 9;
    }

    private static void updateOptionsMenu() {
        if (!musicEnabled) {
            drawScreen(65537);
        }
        drawOptionMenu(15, 110, 145, 12, true, null);
        updateOptionValues();
        if ((cornerCount & 0x410040) != 0) {
            playTrack(14, false);
            pathStep = saveData[0];
            pathDirection = saveData[1];
            // Only the first character of the chosen value is parsed, so every value of option 2
            // must start with a digit. Otherwise parseInt throws NumberFormatException.
            lineHeight = Integer.parseInt(saveInfo[2][saveData[2]].substring(0, 1));
            spinX = saveData[4];
            homeFouls = saveData[3];
            // The CPU always takes whichever of the two sides the player did not take.
            awayFouls = homeFouls == 1 ? 0 : 1;
            setTheme(saveData[4] <= 3 ? (int) saveData[4] : -1);
            inputDelay = 10;
            return;
        }
        if ((cornerCount & 0x8000) != 0) {
            playTrack(15, false);
            freeMenuData();
            setScreenType(2, 1);
        }
    }

    private static void initTeamSelect() {
        loadUnit(133);
        loadUnit(164);
        finishLoad();
        int offset = 0;
        // The stat resource is read as 30 consecutive records of 5 bytes each, so it must hold at
        // least 150 bytes.
        seasonFixtures = new byte[30][5];
        byte[] statData = (byte[]) resources[164];
        saveTitle = getString(15073299);
        // Only one team slot is used when menuState is 20; otherwise there are two.
        saveData = new byte[inputDelay == 20 ? 1 : 2];
        saveNames = new String[]{new StringBuffer().append("\\").append(getString(15073284)).toString(),
                new StringBuffer().append("\\").append(getString(15073285)).toString()};
        saveInfo = new String[1][30];
        byte next = 0;
        while (true) {
            byte team = next;
            if (next >= 30) {
                break;
            }
            saveInfo[0][team] = getString(8716288 + team);
            for (int stat = 0; stat < 5; stat++) {
                seasonFixtures[team][stat] = statData[offset++];
            }
            next = (byte) (team + 1);
        }
        byte[] target;
        int slot;
        byte value;
        // A saved value of -1 means no team was chosen yet, so the defaults are team 18 and team
        // 25.
        if (fontHeights[0] == -1) {
            target = saveData;
            slot = 0;
            value = 18;
        } else {
            target = saveData;
            slot = 0;
            value = fontHeights[0];
        }
        target[slot] = value;
        whistleAnim = loadLayer(36, 0, false);
        teamIds[0] = teamColors[saveData[0]];
        // The second slot is written here, so optionIndices must have two entries whenever
        // playMode is 1 or less.
        if (dialogX <= 1) {
            byte[] secondTarget;
            int secondSlot;
            byte secondValue;
            if (fontHeights[1] == -1) {
                secondTarget = saveData;
                secondSlot = 1;
                secondValue = 25;
            } else {
                secondTarget = saveData;
                secondSlot = 1;
                secondValue = fontHeights[1];
            }
            secondTarget[secondSlot] = secondValue;
            teamIds[1] = teamColors[saveData[1]];
            byte[] sideTarget;
            int side;
            if (homeFouls == 0) {
                sideTarget = teamIds;
                side = 0;
            } else {
                sideTarget = teamIds;
                side = 1;
            }
            // The player's side uses the next uniform id after its team's base id. The uniform
            // screen reads this as the other kit through bit 0.
            sideTarget[side]++;
        }
        formations = new int[2][];
        formations[0] = createAnimState(100, 14, true);
        formations[1] = createAnimState(100, 14, false);
        // The x positions 44 and 132 are the centers of the two 88-pixel halves of the 176-pixel
        // screen.
        setAnimPosition(formations[0], 44, 123);
        setAnimPosition(formations[1], 132, 123);
        queueAnim(formations[0], 0, true);
        queueAnim(formations[1], 1, true);
        seasonRound = 0;
        teamScores[0] = 0;
        musicEnabled = false;
        loadPalette();
        inputDelay = 11;
        drawScreen(0);
    }

    private static void updateTeamSelect() {
        if (!musicEnabled) {
            int screenId = saveData.length == 1 ? 10 : 11;
            // The static header is rendered into the screen buffer only when a different buffered
            // screen is held. Otherwise the existing buffer is reused.
            if (viewScroll != screenId) {
                pushGraphics(screenId);
                drawScreen(65537);
                for (int slot = 0; slot < saveData.length; slot++) {
                    setSpacing(-2, 3, 11);
                    int labelX = 44;
                    if (slot > 0) {
                        labelX += 88;
                        drawTextLine(new StringBuffer().append("\\").append(getString(15138824)).toString(), 88, 56, 2, 1, screenGraphics);
                    }
                    drawTextLine(saveNames[slot], labelX, 56, 2, 1, screenGraphics);
                }
                popGraphics();
            }
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
            int panelWidth = 172;
            if (saveData.length == 1) {
                panelWidth = 110;
            }
            drawPlainPanel(screenGraphics, 2, 133, panelWidth, 71, 20, true);
            for (int slot = 0; slot < saveData.length; slot++) {
                int statsX = 10;
                if (slot > 0) {
                    statsX = 111;
                }
                drawTeamStats(statsX, 141, slot, slot == 0);
            }
            setSpacing(-2, 3, 11);
            drawTextBlock(new StringBuffer().append("]").append(getString(15073303)).append("|").append(']').append(getString(15466523)).append("|")
                    .append(']').append(getString(15073306)).append("|").append(']').append(getString(15466524)).append("|").append(']')
                    .append(getString(15138817)).append("|").toString(), 88, 142, 2, 1, false);
            musicEnabled = true;
        }
        int panelX = 2;
        int slot = 0;
        while (slot < saveData.length) {
            drawPlainPanel(screenGraphics, panelX, 67, 84, 64, 20, true);
            screenGraphics.setClip(0, 0, 176, 220);
            whistleAnim.paletteIndex = slot;
            whistleAnim.drawFrame(screenGraphics, 1, panelX + 22, 76, 0, 0, 0);
            drawTextLine(new StringBuffer().append("]").append(saveInfo[0][saveData[slot]]).toString(), 44 + slot * 88, 111, 2, 1, screenGraphics);
            slot++;
            panelX += 88;
        }
        drawTextBox(saveInfo[0][saveData[teamScores[0]]], 44 + teamScores[0] * 88, 112, 4, 10486273, false, true, true, false);
        int nextPressed = (cornerCount & 0x100080) != 0 ? 1 : 0;
        int prevPressed = (cornerCount & 0x80020) != 0 ? 1 : 0;
        boolean drawn;
        if (nextPressed == 0 && prevPressed == 0) {
            if ((cornerCount & 0x410040) != 0) {
                playTrack(14, false);
                saveTeamSelection();
                byte nextState;
                // In the single-team flow, confirming ends the screen: it goes to state 75 in
                // playMode 4 with blinkCounter primed to -2, otherwise to state 22. In the
                // two-team flow, the first confirm moves to the second slot and the second confirm
                // goes to state 76.
                if (inputDelay == 21) {
                    setState(0);
                    tableSize = fontHeights[0];
                    if (dialogX == 4) {
                        ballX = -2;
                        nextState = 75;
                    } else {
                        nextState = 22;
                    }
                    inputDelay = nextState;
                } else if (teamScores[0] == 0) {
                    teamScores[0] = 1;
                } else {
                    dialogX = 1;
                    nextState = 76;
                    inputDelay = nextState;
                }
                drawn = false;
            } else {
                if ((cornerCount & 0x8000) == 0) {
                    return;
                }
                playTrack(15, false);
                // Back from the second slot returns to the first without leaving. Back from the
                // first slot saves the picks and exits.
                if (teamScores[0] == 0) {
                    saveTeamSelection();
                    inputDelay = inputDelay == 21 ? (byte) 18 : (byte) 8;
                    setState(0);
                } else {
                    teamScores[0] = 0;
                }
                drawn = false;
            }
        } else {
            byte[] target;
            int index;
            byte value;
            if (nextPressed != 0) {
                // The team index wraps across all 30 names in both directions.
                if (++saveData[teamScores[0]] >= saveInfo[0].length) {
                    target = saveData;
                    index = teamScores[0];
                    value = 0;
                    target[index] = value;
                }
            } else if (--saveData[teamScores[0]] < 0) {
                target = saveData;
                index = teamScores[0];
                value = (byte) (saveInfo[0].length - 1);
                target[index] = value;
            }
            byte oldUniform = teamIds[teamScores[0]];
            teamIds[teamScores[0]] = teamColors[saveData[teamScores[0]]];
            // A changed team resets that slot's uniform to the team's base id, plus one on the
            // player's side, as in initTeamSelect.
            if (homeFouls == teamScores[0]) {
                teamIds[teamScores[0]]++;
            }
            // The palette is rebuilt only if the slot's uniform actually changed and the old id is
            // not still in use by the other slot.
            if (oldUniform != teamIds[teamScores[0]] && oldUniform != teamIds[teamScores[0] == 0 ? 1 : 0]) {
                animations[14].rebuildPalette(teamScores[0], 0, -1, true);
            }
            loadPalette();
            drawn = false;
        }
        musicEnabled = drawn;
    }

    private static void saveTeamSelection() {
        // teamData is cleared only when the first team actually changes, so it stays valid while
        // the same team is kept.
        if (fontHeights[0] != saveData[0]) {
            penaltyOrder = null;
            fontHeights[0] = saveData[0];
        }
        // The second team is not stored in the single-team flow, which keeps the earlier second
        // pick.
        if (inputDelay != 21) {
            fontHeights[1] = saveData[1];
        }
    }

    private static void updateUniformSelect() {
        if (!musicEnabled) {
            saveTitle = getString(15073299);
            drawScreen(65537);
            for (int slot = 0; slot < 2; slot++) {
                drawTextLine(saveNames[slot], 44 + slot * 88, 56, 2, 1, screenGraphics);
                StringBuffer buffer;
                int labelId;
                // Bit 0 of a uniform id picks which of the two kit labels is shown under that
                // side's panel.
                if ((teamIds[slot] & 1) == 0) {
                    buffer = new StringBuffer().append("\\");
                    labelId = 15073287;
                } else {
                    buffer = new StringBuffer().append("\\");
                    labelId = 15073286;
                }
                drawTextLine(buffer.append(getString(labelId)).toString(), 44 + slot * 88, 144, 2, 1, screenGraphics);
            }
            musicEnabled = true;
        }
        int offsetX = 0;
        int slot = 0;
        while (slot < 2) {
            int tileY = 68;
            int row = 0;
            while (row < 6) {
                int tileX = 2 + offsetX;
                int column = 0;
                while (column < 7) {
                    drawTile(43 + column, 14 + row, screenGraphics, tileX, tileY);
                    column++;
                    tileX += 12;
                }
                row++;
                tileY += 12;
            }
            // The model is clipped to its 84x72 panel, and the clip is reset to the full 176x220
            // screen before the frame is drawn.
            screenGraphics.setClip(2 + offsetX, 67, 84, 72);
            animations[14].paletteIndex = slot;
            updateAndDrawSprite(formations[slot], screenGraphics);
            drawTextLine(saveInfo[0][saveData[slot]], offsetX + 44, 128, 2, 1, screenGraphics);
            screenGraphics.setColor(13158600);
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawRect(2 + offsetX, 67, 84, 72);
            slot++;
            offsetX += 88;
        }
        drawTextLine(new StringBuffer().append("\\").append(getString(15138824)).toString(), 88, 56, 2, 1, screenGraphics);
        drawTextBox(getString(15073300), 88, 172, 4, -1, true, true, true, false);
        drawTextLine(new StringBuffer().append("\\").append(getString(15073300)).toString(), 88, 171, 2, 1, screenGraphics);
        int changed = 0;
        if ((cornerCount & 0x80020) != 0) {
            changed = 1;
            int parity = teamIds[0] & 1;
            byte[] target;
            int index;
            int value;
            if (parity == (teamIds[1] & 1)) {
                if (parity != 0) {
                    teamIds[0]--;
                    target = teamIds;
                    index = 1;
                    // The two uniform ids only ever move within an even/odd pair, so only bit 0
                    // changes. This key steps the parity pair (uniform 0, uniform 1) forward
                    // through 00, 01, 10, 11 and back to 00. For example, (0,0) becomes (0,1) by
                    // raising uniform 1 alone.
                    value = target[index] - 1;
                } else {
                    target = teamIds;
                    index = 1;
                    value = target[index] + 1;
                }
            } else if (parity == 0) {
                teamIds[0]++;
                target = teamIds;
                index = 1;
                value = target[index] - 1;
            } else {
                target = teamIds;
                index = 1;
                value = target[index] + 1;
            }
            target[index] = (byte) value;
            musicEnabled = false;
        } else if ((cornerCount & 0x100080) != 0) {
            changed = 1;
            int parity = teamIds[0] & 1;
            byte[] target;
            int index;
            int value;
            swap: {
                byte[] first;
                int firstIndex;
                int firstValue;
                if (parity == (teamIds[1] & 1)) {
                    if (parity != 0) {
                        target = teamIds;
                        // This key steps the same parity pair backward: 11 to 10, 10 to 01, 01 to
                        // 00, and 00 to 11. Each id is still raised only when even and lowered
                        // only when odd.
                        index = 1;
                        value = target[index] - 1;
                        break swap;
                    }
                    first = teamIds;
                    firstIndex = 0;
                    firstValue = first[firstIndex] + 1;
                } else {
                    if (parity == 0) {
                        target = teamIds;
                        index = 1;
                        value = target[index] - 1;
                        break swap;
                    }
                    first = teamIds;
                    firstIndex = 0;
                    firstValue = first[firstIndex] - 1;
                }
                first[firstIndex] = (byte) firstValue;
                target = teamIds;
                index = 1;
                value = target[index] + 1;
            }
            target[index] = (byte) value;
            musicEnabled = false;
        } else {
            byte nextState;
            if ((cornerCount & 0x410040) != 0) {
                playTrack(14, false);
                dialogX = 1;
                ballX = 0;
                teamScores[0] = 0;
                musicEnabled = false;
                setState(0);
                nextState = 72;
                inputDelay = nextState;
            } else if ((cornerCount & 0x8000) != 0) {
                musicEnabled = false;
                nextState = 11;
                inputDelay = nextState;
            }
        }
        // Both palettes are rebuilt because every change moves uniform 1 and may also move uniform
        // 0.
        if (changed != 0) {
            animations[14].rebuildPalette(0, 0, -1, true);
            animations[14].rebuildPalette(1, 0, -1, true);
            loadPalette();
        }
    }

    private static void drawTeamStats(int x, int y, int slot, boolean valueFirst) {
        int stat = 0;
        while (stat < seasonFixtures[teamScores[0]].length) {
            // For the left slot the number comes before the bar; for the right slot it comes after
            // the bar.
            if (valueFirst) {
                drawTextLine(new StringBuffer().append("]").append(seasonFixtures[saveData[slot]][stat]).toString(), x, y, 2, 0, screenGraphics);
                // The fill is (stat/5)*2 pixels. For example, a stat of 73 gives 14*2 = 28, and
                // 100 gives 40, the full interior of the 41-wide bar.
                drawStatBar(x + 12, y, 41, 8, seasonFixtures[saveData[slot]][stat] / 5 << 1);
            } else {
                drawStatBar(x, y, 41, 8, seasonFixtures[saveData[slot]][stat] / 5 << 1);
                drawTextLine(new StringBuffer().append("]").append(seasonFixtures[saveData[slot]][stat]).toString(), x + 41 + 2, y, 2, 0, screenGraphics);
            }
            stat++;
            y += 11;
        }
    }

    private static void drawStatBar(int x, int y, int width, int height, int fill) {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(1261724);
        screenGraphics.drawRect(x, y, width, height);
        // drawRect covers width+1 by height+1 pixels. The interior is therefore width-1 by
        // height-1 and sits inside the border.
        height--;
        screenGraphics.setColor(5658198);
        screenGraphics.fillRect(x + 1, y + 1, width - 1, height);
        fillTwoToneRect(x, y, fill, height);
    }

    private static void drawOptionMenu(int x, int centerY, int width, int lineHeight, boolean showValues, String subtitle) {
        // For example, 5 options with lineHeight 12 give a box height of 5*12+16 = 76. Centered on
        // y 110, the box top is 110-38 = 72.
        int boxHeight = saveNames.length * lineHeight + 16;
        int cursorMoved = seasonWeek == teamScores[0] && seasonWeek != -1 ? 0 : 1;
        int top = centerY - (boxHeight >> 1);
        int offset;
        // The column where values start depends on which menu is open.
        switch (inputDelay) {
            case 4:
                offset = 86;
                break;
            case 9:
            case 19:
                offset = 76;
                break;
            default:
                offset = 87;
                break;
        }
        int valueOffset = offset;
        // The box is already on screen and the cursor has not moved, so nothing is rebuilt. Only
        // top is shifted so the selection text below lands where a full redraw would place it;
        // without a subtitle, +4 matches that path's offset.
        if (musicEnabled && cursorMoved == 0) {
            if (showValues && subtitle != null) {
                top += 11;
            } else {
                top += 4;
            }
        } else {
            String labels = "";
            String values = "";
            for (int entry = 0; entry < saveNames.length; entry++) {
                // on a partial redraw only the old and new cursor rows get text
                if (!musicEnabled || seasonWeek == entry || teamScores[0] == entry) {
                    if (showValues) {
                        StringBuffer buffer;
                        char marker;
                        if (teamScores[0] == entry) {
                            buffer = new StringBuffer().append(values);
                            marker = '_';
                        } else {
                            buffer = new StringBuffer().append(values);
                            marker = ']';
                        }
                        String prefixed = buffer.append(marker).toString();
                        values = new StringBuffer().append(prefixed).append(saveInfo[entry][saveData[entry]]).toString();
                    }
                    StringBuffer buffer;
                    char marker;
                    if (teamScores[0] == entry) {
                        buffer = new StringBuffer().append(labels);
                        marker = '_';
                    } else {
                        buffer = new StringBuffer().append(labels);
                        marker = ']';
                    }
                    String prefixed = buffer.append(marker).toString();
                    labels = new StringBuffer().append(prefixed).append(saveNames[entry]).toString();
                }
                // A separator is added for every entry, including skipped ones. This keeps each
                // row at its own line position when a partial redraw fills in only two rows.
                values = new StringBuffer().append(values).append("|").toString();
                labels = new StringBuffer().append(labels).append("|").toString();
            }
            if (subtitle != null) {
                boxHeight += 14;
                top -= 7;
            }
            setSpacing(-2, 3, lineHeight);
            int boxTop = top;
            if (subtitle != null) {
                top += lineHeight + 3;
            }
            top += 4;
            Graphics target;
            int clipX;
            int clipY;
            int clipWidth;
            int clipHeight;
            if (musicEnabled && cursorMoved != 0) {
                // On a partial redraw, the buffered panel is blitted back over the old cursor row
                // to erase its highlight. A previousCursor of -1 means a value changed, so the
                // current row is used instead.
                int rowY = top + (seasonWeek == -1 ? teamScores[0] : seasonWeek) * lineHeight + 1;
                screenGraphics.setClip(0, rowY, 176, lineHeight + 2);
                target = screenGraphics;
                clipX = x;
                clipY = rowY;
                clipWidth = width;
                clipHeight = lineHeight + 2;
            } else {
                // A full redraw renders the panel once into the buffer and then blits it. In
                // gameState 26 the whole screen is blitted; otherwise only the box is.
                pushGraphics(16);
                screenGraphics.setClip(0, boxTop, 176, boxHeight);
                if (ballSpeedX == 26) {
                    drawFramedSprite(screenGraphics, x, boxTop, width, boxHeight, 0, flagAnim, 1);
                } else {
                    drawLabeledPanel(screenGraphics, x, boxTop, width, boxHeight, 0, subtitle, 1, !musicEnabled);
                }
                popGraphics();
                if (ballSpeedX == 26) {
                    target = screenGraphics;
                    clipX = 0;
                    clipY = 0;
                    clipWidth = 176;
                    clipHeight = 220;
                } else {
                    target = screenGraphics;
                    clipX = x;
                    clipY = boxTop;
                    clipWidth = width;
                    clipHeight = boxHeight;
                }
            }
            drawImageAt(target, clipX, clipY, clipWidth, clipHeight, 0, 0);
            screenGraphics.setClip(0, 0, 176, 220);
            drawRail12(screenGraphics, x + 5, top + teamScores[0] * lineHeight + 4 - 1, width - 10);
            if (showValues) {
                drawTextLine(labels, x + 7, top + 4, 2, 0, screenGraphics);
                drawTextLine(values, x + 7 + valueOffset, top + 4, 2, 0, screenGraphics);
            } else {
                drawTextBlock(labels, 88, top + 4, 2, 1, false);
            }
            // Recording the drawn cursor makes the next frame take the cheap path until the cursor
            // or a value changes again.
            seasonWeek = teamScores[0];
            musicEnabled = true;
        }
        if (showValues) {
            // The highlighted value is drawn every frame, including frames that skip the rebuild.
            drawTextBox(saveInfo[teamScores[0]][saveData[teamScores[0]]], x + 7 + valueOffset, top + 1 + 4 + teamScores[0] * lineHeight, 4, -1, true, true, false, true);
        }
    }

    private static void drawStripedTable(int x, int y, int width, int rowHeight, int rows) {
        setSpacing(-2, 3, rowHeight);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(x, y, width, rows * rowHeight + 1);
        for (int row = 0; row < rows; row++) {
            // Rows alternate between two fill colors, starting from the first color on row 0.
            int color = (row & 1) == 0 ? 16628891 : 16711422;
            screenGraphics.setColor(color);
            screenGraphics.fillRect(x + 1, y + 1 + rowHeight * row, width - 1, rowHeight);
        }
    }
}
