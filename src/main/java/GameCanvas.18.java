import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] valueTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
    public static Object[] resources;
    private static int[] workValues;
    public static int currentState;
    public static int[][] intTables = new int[15][];
    public static int timer;
    public static int pendingIndex = -1;
    public static Image screenBuffer;
    public static int scrollOffset;
    public static int drawFlags;
    public static int bufferedScreenId;
    public static int stepCount;
    public static int blinkCounter;
    public static int tickCount;
    public static int gameState;
    public static int[] cursor = new int[2];
    public static int viewY;
    public static GameSprite[] sprites = new GameSprite[38];
    public static int playMode;
    public static boolean screenDrawn;
    public static int loadProgress;
    public static String[] stringTable;
    public static byte[] uniformIds = new byte[2];
    public static byte[] teamUniforms;
    public static int playerSide;
    public static int cpuSide;
    public static GameSprite frameSprite;
    public static byte[] savedTeams = {18, 25};
    public static int optionMode;
    public static int optionVariant = 1;
    public static int optionLevel;
    public static int[][] teamModels;
    public static GameSprite logoSprite;
    public static int optionCount;
    public static int keysPressed;
    public static int cheatStep;
    public static boolean cheatsEnabled;
    public static boolean deviceSupported;
    public static String[] optionLabels;
    public static String[][] optionValues;
    public static String menuTitle;
    public static byte[] optionIndices;
    public static byte[][] teamStats;
    public static int selectTimer;
    public static int previousCursor;
    public static int chosenTeam;
    public static byte[] teamData;
    public static Graphics graphics;
    public static byte menuState;

    private static void drawBlinkingText(String text, int x, int y, boolean advance) {
        if (advance) {
            blinkCounter++;
        }
        int width = getTextWidth(text);
        // The buffer is blitted under the text every call, so the old glyphs are erased during the
        // off half of the blink.
        blitBuffer(graphics, x - (width >> 1) - 1, y, width + 1, 9, 0, 0);
        // text is shown during half of every 16 counter steps
        if ((blinkCounter & 0xf) < 8) {
            drawText(text, x, y, 2, 1, graphics);
        }
    }

    // cheat sequence: each matching key advances one step, the eighth step toggles cheats
    private static void updateCheatCode() {
        if (keysPressed != 0) {
            int nextStep;
            // The expected keys are masks 4, 0x400, 0x100 and 0x10, entered twice in that order.
            // Any other key press sends the sequence back to step 0, and that key does not count
            // as a new step 0.
            if (cheatStep != 0 && cheatStep != 4 || (keysPressed & 4) == 0) {
                if (cheatStep != 1 && cheatStep != 5 || (keysPressed & 0x400) == 0) {
                    if (cheatStep != 2 && cheatStep != 6 || (keysPressed & 0x100) == 0) {
                        if ((cheatStep == 3 || cheatStep == 7) && (keysPressed & 0x10) != 0) {
                            // At step 7 the counter moves on to 8, so the next key press matches
                            // no step and the sequence restarts. The log line is printed both when
                            // cheats turn on and when they turn off.
                            if (cheatStep++ == 7) {
                                cheatsEnabled = !cheatsEnabled;
                                playSound(cheatsEnabled ? 14 : 15, true);
                                System.out.println("-------- CHEATS ENABLED");
                                return;
                            }
                            return;
                        }
                        nextStep = 0;
                    } else {
                        nextStep = cheatStep + 1;
                    }
                } else {
                    nextStep = cheatStep + 1;
                }
            } else {
                nextStep = cheatStep + 1;
            }
            cheatStep = nextStep;
        }
    }

    private static void loadDeviceState() {
        Device.init(GloftBB08.instance);
        deviceSupported = Device.supported;
    }

    private static void setupOption(int slot, int labelId, int firstValueId, int lastValueId) {
        optionLabels[slot] = getString(labelId);
        optionValues[slot] = new String[lastValueId - firstValueId + 1];
        int valueIndex = 0;
        for (int id = firstValueId; id <= lastValueId; id++) {
            optionValues[slot][valueIndex] = getString(id);
            // the values of this option get a suffix string appended
            if (labelId == 15073288) {
                String[] values;
                int target;
                StringBuffer buffer;
                int suffixId;
                if (id == 15073290) {
                    StringBuffer start = new StringBuffer();
                    String[] row = values = optionValues[slot];
                    target = valueIndex;
                    buffer = start.append(row[valueIndex]).append(" ");
                    suffixId = 15138823;
                } else {
                    StringBuffer start = new StringBuffer();
                    String[] row = values = optionValues[slot];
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
        if ((keysPressed & downKeys) != 0) {
            previousCursor = cursor[0];
            if (++cursor[0] < optionLabels.length) {
                return;
            }
            target = cursor;
            slot = 0;
            value = 0;
        } else {
            if ((keysPressed & upKeys) == 0) {
                return;
            }
            previousCursor = cursor[0];
            if (--cursor[0] >= 0) {
                return;
            }
            target = cursor;
            slot = 0;
            value = optionLabels.length - 1;
        }
        target[slot] = value;
    }

    private static void updateOptionValues() {
        if ((keysPressed & 0x80020) != 0) {
            // A previousCursor of -1 makes drawOptionMenu redraw the cursor row even though the
            // cursor did not move.
            previousCursor = -1;
            if (--optionIndices[cursor[0]] < 0) {
                optionIndices[cursor[0]] = (byte) (optionValues[cursor[0]].length - 1);
            }
        } else if ((keysPressed & 0x100080) != 0) {
            previousCursor = -1;
            if (++optionIndices[cursor[0]] >= optionValues[cursor[0]].length) {
                optionIndices[cursor[0]] = 0;
            }
        } else if ((keysPressed & 0x514) != 0 && gameState == 60) {
            previousCursor = -1;
        }
        // Changing option 0 forces option 1: index 1 when option 0 is at index 0 or 1, otherwise
        // index 0. This happens only when option 0 has four values and gameState is not 60, and it
        // forces a full menu redraw.
        if (previousCursor == -1 && cursor[0] == 0 && gameState != 60) {
            byte variant = (byte) (optionIndices[0] <= 1 ? 1 : 0);
            if (optionIndices[1] != variant && optionValues[0].length == 4) {
                optionIndices[1] = variant;
                screenDrawn = false;
            }
        }
        moveCursor(262152, 2097664);
    }

    private static void initOptionsMenu() {
        optionLabels = new String[5];
        optionValues = new String[5][];
        optionIndices = new byte[5];
        menuTitle = getString(15073282);
        setupOption(0, 15401006, 15401007, 15401010);
        optionIndices[0] = (byte) optionMode;
        setupOption(1, 15401003, 15401004, 15401005);
        optionIndices[1] = (byte) optionVariant;
        setupOption(2, 15073288, 15073289, 15073292);
        initOptionSelection(2);
        setupOption(3, 15073283, 15073284, 15073285);
        optionIndices[3] = (byte) playerSide;
        setupOption(4, 15073293, 15073294, 15073297);
        optionIndices[4] = (byte) optionLevel;
        screenDrawn = false;
        cursor[0] = 0;
        menuState = 9;
    }

    private static void updateOptionsMenu() {
        if (!screenDrawn) {
            prepareScreen(65537);
        }
        drawOptionMenu(15, 110, 145, 12, true, null);
        updateOptionValues();
        if ((keysPressed & 0x410040) != 0) {
            playSound(14, false);
            optionMode = optionIndices[0];
            optionVariant = optionIndices[1];
            // Only the first character of the chosen value is parsed, so every value of option 2
            // must start with a digit. Otherwise parseInt throws NumberFormatException.
            optionCount = Integer.parseInt(optionValues[2][optionIndices[2]].substring(0, 1));
            optionLevel = optionIndices[4];
            playerSide = optionIndices[3];
            // The CPU always takes whichever of the two sides the player did not take.
            cpuSide = playerSide == 1 ? 0 : 1;
            applyLevel(optionIndices[4] <= 3 ? (int) optionIndices[4] : -1);
            menuState = 10;
            return;
        }
        if ((keysPressed & 0x8000) != 0) {
            playSound(15, false);
            closeMenu();
            setState(2, 1);
        }
    }

    private static void initTeamSelect() {
        loadResource(133);
        loadResource(164);
        finishLoading();
        int offset = 0;
        // The stat resource is read as 30 consecutive records of 5 bytes each, so it must hold at
        // least 150 bytes.
        teamStats = new byte[30][5];
        byte[] statData = (byte[]) resources[164];
        menuTitle = getString(15073299);
        // Only one team slot is used when menuState is 20; otherwise there are two.
        optionIndices = new byte[menuState == 20 ? 1 : 2];
        optionLabels = new String[]{new StringBuffer().append("\\").append(getString(15073284)).toString(),
                new StringBuffer().append("\\").append(getString(15073285)).toString()};
        optionValues = new String[1][30];
        byte next = 0;
        while (true) {
            byte team = next;
            if (next >= 30) {
                break;
            }
            optionValues[0][team] = getString(8716288 + team);
            for (int stat = 0; stat < 5; stat++) {
                teamStats[team][stat] = statData[offset++];
            }
            next = (byte) (team + 1);
        }
        byte[] target;
        int slot;
        byte value;
        // A saved value of -1 means no team was chosen yet, so the defaults are team 18 and team
        // 25.
        if (savedTeams[0] == -1) {
            target = optionIndices;
            slot = 0;
            value = 18;
        } else {
            target = optionIndices;
            slot = 0;
            value = savedTeams[0];
        }
        target[slot] = value;
        logoSprite = loadSprite(36, 0, false);
        uniformIds[0] = teamUniforms[optionIndices[0]];
        // The second slot is written here, so optionIndices must have two entries whenever
        // playMode is 1 or less.
        if (playMode <= 1) {
            byte[] secondTarget;
            int secondSlot;
            byte secondValue;
            if (savedTeams[1] == -1) {
                secondTarget = optionIndices;
                secondSlot = 1;
                secondValue = 25;
            } else {
                secondTarget = optionIndices;
                secondSlot = 1;
                secondValue = savedTeams[1];
            }
            secondTarget[secondSlot] = secondValue;
            uniformIds[1] = teamUniforms[optionIndices[1]];
            byte[] sideTarget;
            int side;
            if (playerSide == 0) {
                sideTarget = uniformIds;
                side = 0;
            } else {
                sideTarget = uniformIds;
                side = 1;
            }
            // The player's side uses the next uniform id after its team's base id. The uniform
            // screen reads this as the other kit through bit 0.
            sideTarget[side]++;
        }
        teamModels = new int[2][];
        teamModels[0] = createTeamModel(100, 14, true);
        teamModels[1] = createTeamModel(100, 14, false);
        // The x positions 44 and 132 are the centers of the two 88-pixel halves of the 176-pixel
        // screen.
        setModelPosition(teamModels[0], 44, 123);
        setModelPosition(teamModels[1], 132, 123);
        assignModelTeam(teamModels[0], 0, true);
        assignModelTeam(teamModels[1], 1, true);
        selectTimer = 0;
        cursor[0] = 0;
        screenDrawn = false;
        refreshTeamModels();
        menuState = 11;
        prepareScreen(0);
    }

    private static void updateTeamSelect() {
        if (!screenDrawn) {
            int screenId = optionIndices.length == 1 ? 10 : 11;
            // The static header is rendered into the screen buffer only when a different buffered
            // screen is held. Otherwise the existing buffer is reused.
            if (bufferedScreenId != screenId) {
                beginBufferedDraw(screenId);
                prepareScreen(65537);
                for (int slot = 0; slot < optionIndices.length; slot++) {
                    setTextStyle(-2, 3, 11);
                    int labelX = 44;
                    if (slot > 0) {
                        labelX += 88;
                        drawText(new StringBuffer().append("\\").append(getString(15138824)).toString(), 88, 56, 2, 1, graphics);
                    }
                    drawText(optionLabels[slot], labelX, 56, 2, 1, graphics);
                }
                endBufferedDraw();
            }
            graphics.drawImage(screenBuffer, 0, 0, 20);
            int panelWidth = 172;
            if (optionIndices.length == 1) {
                panelWidth = 110;
            }
            drawFramedPanel(graphics, 2, 133, panelWidth, 71, 20, true);
            for (int slot = 0; slot < optionIndices.length; slot++) {
                int statsX = 10;
                if (slot > 0) {
                    statsX = 111;
                }
                drawTeamStats(statsX, 141, slot, slot == 0);
            }
            setTextStyle(-2, 3, 11);
            drawTextBlock(new StringBuffer().append("]").append(getString(15073303)).append("|").append(']').append(getString(15466523)).append("|")
                    .append(']').append(getString(15073306)).append("|").append(']').append(getString(15466524)).append("|").append(']')
                    .append(getString(15138817)).append("|").toString(), 88, 142, 2, 1, false);
            screenDrawn = true;
        }
        int panelX = 2;
        int slot = 0;
        while (slot < optionIndices.length) {
            drawFramedPanel(graphics, panelX, 67, 84, 64, 20, true);
            graphics.setClip(0, 0, 176, 220);
            logoSprite.palette = slot;
            logoSprite.paintFrame(graphics, 1, panelX + 22, 76, 0, 0, 0);
            drawText(new StringBuffer().append("]").append(optionValues[0][optionIndices[slot]]).toString(), 44 + slot * 88, 111, 2, 1, graphics);
            slot++;
            panelX += 88;
        }
        drawSelectionText(optionValues[0][optionIndices[cursor[0]]], 44 + cursor[0] * 88, 112, 4, 10486273, false, true, true, false);
        int nextPressed = (keysPressed & 0x100080) != 0 ? 1 : 0;
        int prevPressed = (keysPressed & 0x80020) != 0 ? 1 : 0;
        boolean drawn;
        if (nextPressed == 0 && prevPressed == 0) {
            if ((keysPressed & 0x410040) != 0) {
                playSound(14, false);
                saveTeamSelection();
                byte nextState;
                // In the single-team flow, confirming ends the screen: it goes to state 75 in
                // playMode 4 with blinkCounter primed to -2, otherwise to state 22. In the
                // two-team flow, the first confirm moves to the second slot and the second confirm
                // goes to state 76.
                if (menuState == 21) {
                    resetInput(0);
                    chosenTeam = savedTeams[0];
                    if (playMode == 4) {
                        blinkCounter = -2;
                        nextState = 75;
                    } else {
                        nextState = 22;
                    }
                    menuState = nextState;
                } else if (cursor[0] == 0) {
                    cursor[0] = 1;
                } else {
                    playMode = 1;
                    nextState = 76;
                    menuState = nextState;
                }
                drawn = false;
            } else {
                if ((keysPressed & 0x8000) == 0) {
                    return;
                }
                playSound(15, false);
                // Back from the second slot returns to the first without leaving. Back from the
                // first slot saves the picks and exits.
                if (cursor[0] == 0) {
                    saveTeamSelection();
                    menuState = menuState == 21 ? (byte) 18 : (byte) 8;
                    resetInput(0);
                } else {
                    cursor[0] = 0;
                }
                drawn = false;
            }
        } else {
            byte[] target;
            int index;
            byte value;
            if (nextPressed != 0) {
                // The team index wraps across all 30 names in both directions.
                if (++optionIndices[cursor[0]] >= optionValues[0].length) {
                    target = optionIndices;
                    index = cursor[0];
                    value = 0;
                    target[index] = value;
                }
            } else if (--optionIndices[cursor[0]] < 0) {
                target = optionIndices;
                index = cursor[0];
                value = (byte) (optionValues[0].length - 1);
                target[index] = value;
            }
            byte oldUniform = uniformIds[cursor[0]];
            uniformIds[cursor[0]] = teamUniforms[optionIndices[cursor[0]]];
            // A changed team resets that slot's uniform to the team's base id, plus one on the
            // player's side, as in initTeamSelect.
            if (playerSide == cursor[0]) {
                uniformIds[cursor[0]]++;
            }
            // The palette is rebuilt only if the slot's uniform actually changed and the old id is
            // not still in use by the other slot.
            if (oldUniform != uniformIds[cursor[0]] && oldUniform != uniformIds[cursor[0] == 0 ? 1 : 0]) {
                sprites[14].rebuildPalette(cursor[0], 0, -1, true);
            }
            refreshTeamModels();
            drawn = false;
        }
        screenDrawn = drawn;
    }

    private static void saveTeamSelection() {
        // teamData is cleared only when the first team actually changes, so it stays valid while
        // the same team is kept.
        if (savedTeams[0] != optionIndices[0]) {
            teamData = null;
            savedTeams[0] = optionIndices[0];
        }
        // The second team is not stored in the single-team flow, which keeps the earlier second
        // pick.
        if (menuState != 21) {
            savedTeams[1] = optionIndices[1];
        }
    }

    private static void updateUniformSelect() {
        if (!screenDrawn) {
            menuTitle = getString(15073299);
            prepareScreen(65537);
            for (int slot = 0; slot < 2; slot++) {
                drawText(optionLabels[slot], 44 + slot * 88, 56, 2, 1, graphics);
                StringBuffer buffer;
                int labelId;
                // Bit 0 of a uniform id picks which of the two kit labels is shown under that
                // side's panel.
                if ((uniformIds[slot] & 1) == 0) {
                    buffer = new StringBuffer().append("\\");
                    labelId = 15073287;
                } else {
                    buffer = new StringBuffer().append("\\");
                    labelId = 15073286;
                }
                drawText(buffer.append(getString(labelId)).toString(), 44 + slot * 88, 144, 2, 1, graphics);
            }
            screenDrawn = true;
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
                    drawTile(43 + column, 14 + row, graphics, tileX, tileY);
                    column++;
                    tileX += 12;
                }
                row++;
                tileY += 12;
            }
            // The model is clipped to its 84x72 panel, and the clip is reset to the full 176x220
            // screen before the frame is drawn.
            graphics.setClip(2 + offsetX, 67, 84, 72);
            sprites[14].palette = slot;
            drawTeamModel(teamModels[slot], graphics);
            drawText(optionValues[0][optionIndices[slot]], offsetX + 44, 128, 2, 1, graphics);
            graphics.setColor(13158600);
            graphics.setClip(0, 0, 176, 220);
            graphics.drawRect(2 + offsetX, 67, 84, 72);
            slot++;
            offsetX += 88;
        }
        drawText(new StringBuffer().append("\\").append(getString(15138824)).toString(), 88, 56, 2, 1, graphics);
        drawSelectionText(getString(15073300), 88, 172, 4, -1, true, true, true, false);
        drawText(new StringBuffer().append("\\").append(getString(15073300)).toString(), 88, 171, 2, 1, graphics);
        int changed = 0;
        if ((keysPressed & 0x80020) != 0) {
            changed = 1;
            int parity = uniformIds[0] & 1;
            byte[] target;
            int index;
            int value;
            if (parity == (uniformIds[1] & 1)) {
                if (parity != 0) {
                    uniformIds[0]--;
                    target = uniformIds;
                    index = 1;
                    // The two uniform ids only ever move within an even/odd pair, so only bit 0
                    // changes. This key steps the parity pair (uniform 0, uniform 1) forward
                    // through 00, 01, 10, 11 and back to 00. For example, (0,0) becomes (0,1) by
                    // raising uniform 1 alone.
                    value = target[index] - 1;
                } else {
                    target = uniformIds;
                    index = 1;
                    value = target[index] + 1;
                }
            } else if (parity == 0) {
                uniformIds[0]++;
                target = uniformIds;
                index = 1;
                value = target[index] - 1;
            } else {
                target = uniformIds;
                index = 1;
                value = target[index] + 1;
            }
            target[index] = (byte) value;
            screenDrawn = false;
        } else if ((keysPressed & 0x100080) != 0) {
            changed = 1;
            int parity = uniformIds[0] & 1;
            byte[] target;
            int index;
            int value;
            swap: {
                byte[] first;
                int firstIndex;
                int firstValue;
                if (parity == (uniformIds[1] & 1)) {
                    if (parity != 0) {
                        target = uniformIds;
                        // This key steps the same parity pair backward: 11 to 10, 10 to 01, 01 to
                        // 00, and 00 to 11. Each id is still raised only when even and lowered
                        // only when odd.
                        index = 1;
                        value = target[index] - 1;
                        break swap;
                    }
                    first = uniformIds;
                    firstIndex = 0;
                    firstValue = first[firstIndex] + 1;
                } else {
                    if (parity == 0) {
                        target = uniformIds;
                        index = 1;
                        value = target[index] - 1;
                        break swap;
                    }
                    first = uniformIds;
                    firstIndex = 0;
                    firstValue = first[firstIndex] - 1;
                }
                first[firstIndex] = (byte) firstValue;
                target = uniformIds;
                index = 1;
                value = target[index] + 1;
            }
            target[index] = (byte) value;
            screenDrawn = false;
        } else {
            byte nextState;
            if ((keysPressed & 0x410040) != 0) {
                playSound(14, false);
                playMode = 1;
                blinkCounter = 0;
                cursor[0] = 0;
                screenDrawn = false;
                resetInput(0);
                nextState = 72;
                menuState = nextState;
            } else if ((keysPressed & 0x8000) != 0) {
                screenDrawn = false;
                nextState = 11;
                menuState = nextState;
            }
        }
        // Both palettes are rebuilt because every change moves uniform 1 and may also move uniform
        // 0.
        if (changed != 0) {
            sprites[14].rebuildPalette(0, 0, -1, true);
            sprites[14].rebuildPalette(1, 0, -1, true);
            refreshTeamModels();
        }
    }

    private static void drawTeamStats(int x, int y, int slot, boolean valueFirst) {
        int stat = 0;
        while (stat < teamStats[cursor[0]].length) {
            // For the left slot the number comes before the bar; for the right slot it comes after
            // the bar.
            if (valueFirst) {
                drawText(new StringBuffer().append("]").append(teamStats[optionIndices[slot]][stat]).toString(), x, y, 2, 0, graphics);
                // The fill is (stat/5)*2 pixels. For example, a stat of 73 gives 14*2 = 28, and
                // 100 gives 40, the full interior of the 41-wide bar.
                drawStatBar(x + 12, y, 41, 8, teamStats[optionIndices[slot]][stat] / 5 << 1);
            } else {
                drawStatBar(x, y, 41, 8, teamStats[optionIndices[slot]][stat] / 5 << 1);
                drawText(new StringBuffer().append("]").append(teamStats[optionIndices[slot]][stat]).toString(), x + 41 + 2, y, 2, 0, graphics);
            }
            stat++;
            y += 11;
        }
    }

    private static void drawStatBar(int x, int y, int width, int height, int fill) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(1261724);
        graphics.drawRect(x, y, width, height);
        // drawRect covers width+1 by height+1 pixels. The interior is therefore width-1 by
        // height-1 and sits inside the border.
        height--;
        graphics.setColor(5658198);
        graphics.fillRect(x + 1, y + 1, width - 1, height);
        drawBarFill(x, y, fill, height);
    }

    private static void drawOptionMenu(int x, int centerY, int width, int lineHeight, boolean showValues, String subtitle) {
        // For example, 5 options with lineHeight 12 give a box height of 5*12+16 = 76. Centered on
        // y 110, the box top is 110-38 = 72.
        int boxHeight = optionLabels.length * lineHeight + 16;
        int cursorMoved = previousCursor == cursor[0] && previousCursor != -1 ? 0 : 1;
        int top = centerY - (boxHeight >> 1);
        int offset;
        // The column where values start depends on which menu is open.
        switch (menuState) {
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
        if (screenDrawn && cursorMoved == 0) {
            if (showValues && subtitle != null) {
                top += 11;
            } else {
                top += 4;
            }
        } else {
            String labels = "";
            String values = "";
            for (int entry = 0; entry < optionLabels.length; entry++) {
                // on a partial redraw only the old and new cursor rows get text
                if (!screenDrawn || previousCursor == entry || cursor[0] == entry) {
                    if (showValues) {
                        StringBuffer buffer;
                        char marker;
                        if (cursor[0] == entry) {
                            buffer = new StringBuffer().append(values);
                            marker = '_';
                        } else {
                            buffer = new StringBuffer().append(values);
                            marker = ']';
                        }
                        String prefixed = buffer.append(marker).toString();
                        values = new StringBuffer().append(prefixed).append(optionValues[entry][optionIndices[entry]]).toString();
                    }
                    StringBuffer buffer;
                    char marker;
                    if (cursor[0] == entry) {
                        buffer = new StringBuffer().append(labels);
                        marker = '_';
                    } else {
                        buffer = new StringBuffer().append(labels);
                        marker = ']';
                    }
                    String prefixed = buffer.append(marker).toString();
                    labels = new StringBuffer().append(prefixed).append(optionLabels[entry]).toString();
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
            setTextStyle(-2, 3, lineHeight);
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
            if (screenDrawn && cursorMoved != 0) {
                // On a partial redraw, the buffered panel is blitted back over the old cursor row
                // to erase its highlight. A previousCursor of -1 means a value changed, so the
                // current row is used instead.
                int rowY = top + (previousCursor == -1 ? cursor[0] : previousCursor) * lineHeight + 1;
                graphics.setClip(0, rowY, 176, lineHeight + 2);
                target = graphics;
                clipX = x;
                clipY = rowY;
                clipWidth = width;
                clipHeight = lineHeight + 2;
            } else {
                // A full redraw renders the panel once into the buffer and then blits it. In
                // gameState 26 the whole screen is blitted; otherwise only the box is.
                beginBufferedDraw(16);
                graphics.setClip(0, boxTop, 176, boxHeight);
                if (gameState == 26) {
                    drawSpritePanel(graphics, x, boxTop, width, boxHeight, 0, frameSprite, 1);
                } else {
                    drawTitledPanel(graphics, x, boxTop, width, boxHeight, 0, subtitle, 1, !screenDrawn);
                }
                endBufferedDraw();
                if (gameState == 26) {
                    target = graphics;
                    clipX = 0;
                    clipY = 0;
                    clipWidth = 176;
                    clipHeight = 220;
                } else {
                    target = graphics;
                    clipX = x;
                    clipY = boxTop;
                    clipWidth = width;
                    clipHeight = boxHeight;
                }
            }
            blitBuffer(target, clipX, clipY, clipWidth, clipHeight, 0, 0);
            graphics.setClip(0, 0, 176, 220);
            drawCursorBar(graphics, x + 5, top + cursor[0] * lineHeight + 4 - 1, width - 10);
            if (showValues) {
                drawText(labels, x + 7, top + 4, 2, 0, graphics);
                drawText(values, x + 7 + valueOffset, top + 4, 2, 0, graphics);
            } else {
                drawTextBlock(labels, 88, top + 4, 2, 1, false);
            }
            // Recording the drawn cursor makes the next frame take the cheap path until the cursor
            // or a value changes again.
            previousCursor = cursor[0];
            screenDrawn = true;
        }
        if (showValues) {
            // The highlighted value is drawn every frame, including frames that skip the rebuild.
            drawSelectionText(optionValues[cursor[0]][optionIndices[cursor[0]]], x + 7 + valueOffset, top + 1 + 4 + cursor[0] * lineHeight, 4, -1, true, true, false, true);
        }
    }

    private static void drawStripedTable(int x, int y, int width, int rowHeight, int rows) {
        setTextStyle(-2, 3, rowHeight);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.drawRect(x, y, width, rows * rowHeight + 1);
        for (int row = 0; row < rows; row++) {
            // Rows alternate between two fill colors, starting from the first color on row 0.
            int color = (row & 1) == 0 ? 16628891 : 16711422;
            graphics.setColor(color);
            graphics.fillRect(x + 1, y + 1 + rowHeight * row, width - 1, rowHeight);
        }
    }
}
