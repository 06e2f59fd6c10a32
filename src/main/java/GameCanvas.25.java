import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] rangePairs = { 6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12 };
	public static Object[] objectCache;
	private static byte[] rawBytes;
	public static int counter;
	public static int[][] intTables = new int[15][];
	public static int exp;
	public static int lastChoice = -1;
	public static int gameMode = 0;
	public static int score;
	public static int menuIndex;
	public static int selectedIndex;
	public static int pageIndex;
	public static int phase2;
	public static int currentPhase;
	public static int[] cursorPos = new int[2];
	public static Sprite2 player;
	public static Sprite2 enemyUnit;
	public static int[] animIds;
	public static boolean busy = false;
	public static int posX;
	public static int posY;
	public static Sprite[] layers = new Sprite[38];
	public static int scrollX;
	public static int scrollY;
	public static boolean flagSet;
	public static boolean needsRedraw;
	public static int eventFlags;
	public static boolean sessionActive;
	public static short[][] unitStats;
	public static short[][] unitData;
	public static String[] labels;
	public static String[] names;
	public static String[] hints;
	public static byte[] byteBuffer = new byte[2];
	public static byte[] colorNames;
	public static int cursorX;
	public static int cursorY;
	public static int heightK;
	public static int firstSide;
	public static boolean enabled = true;
	public static Sprite enemySprite;
	public static int difficulty2;
	public static int limit;
	public static int previousChoice = -1;
	public static int gameState;
	public static int animOffset;
	public static int[] animCache;
	public static int[] animFrames;
	public static int keyMask;
	public static String menuTitle;
	public static int turnCount;
	public static byte[] comboCount;
	public static short[] cursorLimit;
	public static short[] itemCount;
	public static int activeList;
	public static boolean initialized;
	public static byte[] keyTable;
	public static byte[] powerRanking;
	public static byte[] powerShares;
	public static int selectedLevel;
	public static int playerSkin;
	public static byte[] lineTable;
	public static byte hp;
	public static byte maxHp;
	public static byte battleRound;
	public static byte batterIndex;
	public static byte lives;
	public static short bonus;
	public static byte selectedCount;
	public static byte energy;
	public static boolean isBoss;
	public static boolean needsRedraw2;
	public static short[] bestScores;
	public static short[][] attemptCounts;
	public static byte[][] squadSlots;
	public static short[] squadIds;
	public static final int[] barColors;
	public static Graphics graphics;
	public static Sprite2[] units;
	public static Random random2;
	public static byte nextState;

	// Checks the order of the values; the direction depends on the initialized flag
	private static boolean isSorted(int[] values) {
		// Arrays of zero or one element count as sorted. With initialized set the check is
		// non-decreasing, otherwise non-increasing.
		for (int i = 1; i < values.length; ++i) {
			if ((initialized
					? values[i]
					: values[i - 1]) - (initialized
							? values[-1 + i]
							: values[i]) < 0) {
				return false;
			}
		}
		return true;
	}

	// Writes a 16-bit value in little-endian order
	private static int writeShort(byte[] buffer, int offset, int value) {
		// Low byte first. For example, 0x1234 is written as 0x34, 0x12. Bits above 16 are dropped.
		buffer[offset] = (byte) (value & 0xff);
		buffer[offset + 1] = (byte) (value >> 8 & 0xff);
		// Returns the next free offset so calls can be chained.
		return offset + 2;
	}

	private static long[] timestamps;

	/**
	 * Builds the 256-entry reflected CRC-32 table with polynomial 0xEDB88320, only once. Later
	 * calls return early.
	 */
	private static void initCrcTable() {
		if (timestamps != null)
			return;
		timestamps = new long[256];
		for (int i = 0; i < 256; ++i) {
			long crc = i & 0xffffffff;
			for (int bit = 0; bit < 8; ++bit) {
				crc = ((crc & 1L) != 0L) ? (0xedb88320L ^ crc >> 1) : (crc >> 1);
			}
			timestamps[i] = (crc & 0xffffffff);
		}
	}

	private static void loadLevelStats() {
		enemyUnit.actionCount = 0;
		playerSkin = unitData[selectedLevel][15];
		// Counts each time this level's stats are loaded.
		unitData[selectedLevel][20]++;
		keyTable[0] = (byte) unitData[selectedLevel][7];
		keyTable[1] = (byte) unitData[selectedLevel][8];
		keyTable[2] = (byte) unitData[selectedLevel][9];
		keyTable[3] = (byte) unitData[selectedLevel][10];
		keyTable[4] = (byte) unitData[selectedLevel][11];
		keyTable[5] = (byte) unitData[selectedLevel][12];
		keyTable[6] = (byte) unitData[selectedLevel][13];
		keyTable[7] = (byte) unitData[selectedLevel][14];
		// A zero total makes the divisions below throw ArithmeticException.
		int total = keyTable[0] + keyTable[1] + keyTable[2] + keyTable[3] + keyTable[4] + keyTable[5] + keyTable[6]
				+ keyTable[7];
		// Shares are truncated integer percents, so they can sum to less than 100. For example,
		// eight 3s give 300 / 24 = 12 each, 96 in total.
		powerShares[0] = (byte) (keyTable[0] * 100 / total);
		powerShares[1] = (byte) (keyTable[1] * 100 / total);
		powerShares[2] = (byte) (keyTable[2] * 100 / total);
		powerShares[3] = (byte) (keyTable[3] * 100 / total);
		powerShares[4] = (byte) (keyTable[4] * 100 / total);
		powerShares[5] = (byte) (keyTable[5] * 100 / total);
		powerShares[6] = (byte) (keyTable[6] * 100 / total);
		powerShares[7] = (byte) (keyTable[7] * 100 / total);
		computePowerRanking();
		// Marks the current cursorX entry in lineTable.
		lineTable[cursorX] = 1;
	}

	private static void computePowerRanking() {
		int first, second;
		// Ranks only entries 1 to 3. Ties go to the lower index.
		if (keyTable[1] >= keyTable[2] && keyTable[1] >= keyTable[3]) {
			powerRanking[0] = 1;
			first = 2;
			second = 3;
		} else if (keyTable[2] >= keyTable[1] && keyTable[2] >= keyTable[3]) {
			powerRanking[0] = 2;
			first = 1;
			second = 3;
		} else {
			powerRanking[0] = 3;
			first = 1;
			second = 2;
		}
		rankPair(first, second);
	}

	private static void rankPair(int first, int second) {
		// Equal values keep the caller's order, so the lower index ranks first.
		if (keyTable[first] >= keyTable[second]) {
			powerRanking[1] = (byte) first;
			powerRanking[2] = (byte) second;
		} else {
			powerRanking[1] = (byte) second;
			powerRanking[2] = (byte) first;
		}
	}

	public static int computeFatigue(int actionType) {
		// In states 6 and 9 the value drops only on every second qualifying action. Elsewhere it
		// drops by one per call, or by two for action type 4.
		if (gameState == 6 || gameState == 9) {
			if (cursorX == 0 || (cursorX == 1 && (difficulty2 == 3 || difficulty2 == 2))) {
				enemyUnit.actionCount++;
				if ((enemyUnit.actionCount & 1) == 0)
					unitData[selectedLevel][25]--;
			}
		} else {
			unitData[selectedLevel][25]--;
			if (actionType == 4)
				unitData[selectedLevel][25]--;
		}
		// Clamped so the value never goes below zero.
		if (unitData[selectedLevel][25] < 0)
			unitData[selectedLevel][25] = 0;
		// Returns the remaining value scaled by 128 over five times column 6. For example, 50 and
		// 20 give 6400 / 100 = 64. Column 6 at zero throws ArithmeticException.
		return (unitData[selectedLevel][25] << 7) / (unitData[selectedLevel][6] * 5);
	}

	private static void runLoadStep() {
		System.gc();
		// One step runs per call. Step k runs when phase2 equals limit + k, and phase2 then
		// advances. Steps 4 and 7 use layers loaded in steps 3 and 6, so the order cannot be
		// changed.
		switch (phase2 - limit) {
			case 0:
				menuTitle = null;
				needsRedraw = false;
				drawScreen(0);
				break;
			case 1:
				resetTurnState();
				animCache = createAnimStateAt(14, 10);
				animFrames = createAnimStateAt(28, 11);
				firstSide = 0;
				cursorY = 0;
				heightK = 1;
				cursorX = 1;
				flagSet = true;
				needsRedraw2 = false;
				break;
			case 2:
				byteBuffer[0] = colorNames[batterIndex];
				byteBuffer[1] = colorNames[lives];
				loadPalette();
				break;
			case 3:
				player = new Sprite2(14, 0x1180, 19840, 0, 0, false, false);
				layers[1] = loadLayer(7, 0, true);
				layers[1].frame = 0;
				layers[36] = loadLayer(16, 1, true);
				animIds = createAnimState(16, 36, false);
				break;
			case 4:
				layers[1].setBounds(0, 0, -1, -1);
				layers[1].update();
				layers[6] = loadLayer(1, 0, true);
				layers[6].setBounds(0, 0, -1, -1);
				layers[6].update();
				break;
			case 5:
				units[1] = new Sprite2(1, 80640, 47872, 0, 2560, false, true);
				layers[3] = loadLayer(22, 1, true);
				break;
			case 6:
				enemyUnit = new Sprite2(15, 0x3000, 18048, 0, 0, false, false);
				layers[0] = loadLayer(46, 1, true);
				break;
			case 7:
				layers[0].setBounds(1, 0, -1, -1);
				layers[0].update();
				break;
			case 8:
				updatePlayer();
				break;
			case 9:
				units[2] = new Sprite2(2, 80640, 57600, 0, 2560, false, true);
				break;
			case 10:
				loadUnit(232);
				loadUnit(228);
				finishLoad();
				startLevel(-1);
				setLevelSkin(45);
				nextState = 81;
				animOffset = 0;
				playerSkin = 0;
				break;
			default:
				break;
		}
		// Drawn on every call, including past the last step, and offset down by limit.
		drawMeter(88 + 22, 10 + limit, 0xE70000, false, 92);
		phase2++;
	}

	private static void drawRoster(int startX, int startY, int width, int rowHeight) {
		String line = "";
		String line2 = "";
		String line3 = "";
		String line4 = "";
		String[] seasonLines = new String[3];
		for (int i = 0; i < 3; i++)
			seasonLines[i] = "";
		String label = null;
		setSpacingDefaults();
		int[] maxTotal = new int[2];
		int[] maxRound3 = new int[2];
		int[] maxBest = new int[2];
		maxTotal[0] = 0;
		maxTotal[1] = 0;
		maxRound3[0] = 0;
		maxRound3[1] = 0;
		maxBest[0] = 0;
		maxBest[1] = 0;
		int yPos = startY + 11;
		for (int slot = 0; slot < 8; slot++) {
			short unitId = squadIds[slot];
			String side = "~";
			if (unitId == batterIndex)
				drawSmallRail(graphics, startX, yPos + (slot * 11) + 1, width + 1);
			if (slot >= selectedCount)
				side = ">";
			line += side;
			line3 += side;
			line2 += side;
			line4 += side;
			line = line + labels[unitId];
			line += "|";
			line2 += hints[unitId];
			line2 += "|";
			int roundSum = 0;
			boolean hasEntry = false;
			for (int r = 0; r < 3; r++) {
				seasonLines[r] += side;
				// Rounds past the unit's reached stage print "-" and add nothing to the total.
				if (r > findSlotStage(unitId))
					seasonLines[r] += "-|";
				else {
					hasEntry = true;
					// The middle column shows the difference between rows 1 and 0 of
					// attemptCounts, not row 1 itself.
					seasonLines[r] += (r == 1)
							? (attemptCounts[1][unitId] - attemptCounts[0][unitId])
							: attemptCounts[r][unitId];
					seasonLines[r] += "|";
					roundSum += (r == 1) ? (attemptCounts[1][unitId] - attemptCounts[0][unitId])
							: attemptCounts[r][unitId];
				}
			}
			if (hasEntry) {
				line3 += bestScores[unitId];
				line3 += "|";
			} else
				line3 += "-|";
			if (isBoss) {
				// A strict comparison means the earliest slot wins a tie. Maxima start at 0, so
				// all-zero columns highlight slot 0.
				if (bestScores[unitId] > maxBest[1]) {
					maxBest[0] = slot;
					maxBest[1] = bestScores[unitId];
				}
				if (roundSum > maxTotal[1]) {
					maxTotal[0] = slot;
					maxTotal[1] = roundSum;
				}
				// Only the first two slots compete for the third-round highlight.
				if (slot < 2 && attemptCounts[2][unitId] > maxRound3[1]) {
					maxRound3[0] = slot;
					maxRound3[1] = attemptCounts[2][squadSlots[0][slot]];
				}
			}
			line4 += roundSum;
			line4 += "|";
		}
		if (battleRound == 1) {
			label = readString(14942210) + labels[batterIndex] + readString(14942211);
		} else if (findSlotStage(batterIndex) >= battleRound - 1) {
			label = labels[batterIndex] + readString(14942212);
			if (isBoss) {
				label = getWinnerName() + readString(14942213) + getLoserName();
			} else if (battleRound == 2) {
				label += readString(14942214);
			} else if (battleRound == 3) {
				label += readString(14942215);
			}
		} else {
			label = labels[batterIndex] + readString(14942216);
		}
		drawTextLine(readString(15204402), 88, startY + rowHeight + (startY >> 1) - 2, 2, 1,
				graphics);
		graphics.setColor(0xFFFFFF);
		if (isBoss) {
			graphics.setColor(0xFFFF00);
			graphics.fillRect(startX + 102 + 1, yPos + (maxRound3[0] * 11) + 1, 14, 10);
			graphics.setColor(0xFFD773);
			graphics.fillRect(startX + 117 + 1, yPos + (maxTotal[0] * 11) + 1, 18, 10);
			graphics.fillRect(startX + 136 + 1, yPos + (maxBest[0] * 11) + 1, (startX + width) - 136 - 8, 10);
			graphics.setColor(0xFFFFFF);
			graphics.drawLine(startX, yPos + 11, startX + width, yPos + 11);
		} else if (battleRound == 2) {
			graphics.drawLine(startX, yPos + 33 + 11, startX + width, yPos + 33 + 11);
		} else if (battleRound == 3) {
			graphics.drawLine(startX, yPos + 22, startX + width, yPos + 22);
		}
		graphics.setColor(0xFFFFFF);
		graphics.drawLine(startX, yPos, startX + width, yPos);
		// Eight rows of 11 pixels give the table height of 88.
		int bottomY = yPos + 88;
		drawTextLine(label, 88, bottomY + 2 + 2, 2, 1, graphics);
		graphics.drawLine(startX, bottomY, startX + width, bottomY);
		graphics.drawLine(startX + 50, yPos, startX + 50, bottomY);
		graphics.drawLine(startX + 50 + 22, yPos, startX + 50 + 22, bottomY);
		graphics.drawLine(startX + 50 + 37, yPos, startX + 50 + 37, bottomY);
		graphics.drawLine(startX + 50 + 52, yPos, startX + 50 + 52, bottomY);
		graphics.drawLine(startX + 50 + 52 + 15, yPos, startX + 50 + 52 + 15, bottomY);
		graphics.drawLine(startX + 136, yPos, startX + 136, bottomY);
		startX += 5;
		yPos -= 9;
		drawTextLine(readString(14942217), startX + 15 + 6, yPos, 2, 1, graphics);
		drawTextLine(readString(14942218), startX + 50 + 6, yPos, 2, 1, graphics);
		drawTextLine(readString(14942219), startX + 75 + 1, yPos, 2, 1, graphics);
		drawTextLine(readString(14942220), startX + 50 + 37 + 3, yPos, 2, 1, graphics);
		drawTextLine(readString(14942221), startX + 104 + 1, yPos, 2, 1, graphics);
		drawTextLine(readString(14942222), startX + 122, yPos, 2, 1, graphics);
		drawTextLine(readString(14942223), startX + 144, yPos, 2, 1, graphics);
		yPos += 11;
		drawTextLine(line, startX, yPos, 2, 0, graphics);
		drawTextBlock(line2, startX + 50 + 6, yPos, 2, 1, false);
		drawTextBlock(seasonLines[0], startX + 50 + 20 + 5, yPos, 2, 1, false);
		drawTextBlock(seasonLines[1], startX + 90, yPos, 2, 1, false);
		drawTextBlock(seasonLines[2], startX + 104, yPos, 2, 1, false);
		drawTextBlock(line4, startX + 122, yPos, 2, 1, false);
		drawTextBlock(line3, startX + 144, yPos, 2, 1, false);
	}

	private static void resetToStart() {
		resetCursors();
		loadUnit(228);
		finishLoad();
		itemCount[0] = 30;
		menuTitle = readString(14942224);
		nextState = 85;
	}

	private static void handleTitleInput() {
		if ((keyMask & 0x40008) != 0) {
			moveCursorUp();
		} else if ((keyMask & 0x200200) != 0) {
			moveCursorDown(10);
		} else if ((keyMask & (0x400000 | 0x10000 | 0x40)) != 0) {
			playTrack(14, false);
			byte idx = 0;
			// List position 0 shows unit 18 and positions 1 to 18 show units 0 to 17; from 19 on,
			// position equals unit. For example, cursor 0 gives 18, cursor 5 gives 4 and cursor 19
			// gives 19.
			idx = (byte) ((cursorPos[0] == idx) ? 18
					: ((((cursorPos[0] - 1) >= 18) ? (cursorPos[0] - 1 + 1) : (cursorPos[0] - 1))));
			batterIndex = idx;
			// Math.abs of a remainder mod 30 keeps lives in 0..29, which is the range it needs as
			// an index into colorNames.
			lives = (byte) Math.abs(random2.nextInt() % 30);
			initBattle();
			phase2 = 0;
			setState(0);
			nextState = 80;
			needsRedraw = false;
		} else if ((keyMask & 0x8000) != 0) {
			playTrack(15, false);
			loadHint(228);
			resetData();
			releaseLevel(true);
			setScreenType(2, 1);
			needsRedraw = false;
			return;
		}
		// The list is drawn once and needsRedraw is set true. It is redrawn only after something
		// clears the flag.
		if (!needsRedraw) {
			drawScreen(65537);
			drawPanelFrame(graphics, 28, 56, 120, 128 + 18, 0, "", 0, true);
			drawSmallRailBody(graphics, 28 + 5, 56 + (10 * comboCount[0]) + 21 + 8 + 1, 110, 9);
			drawTextLine("^" + readString(14942217), 53, 63, 2, 1, graphics);
			drawTextLine("^" + readString(14942218), 94, 63, 2, 1, graphics);
			drawTextLine("^" + readString(14942225), 128, 63, 2, 1, graphics);
			// Arrows appear only when entries lie above or below the visible ten.
			if (cursorPos[activeList] > 0)
				layers[7].paint(graphics, 10, 86 - 2, 78, 8);
			if (cursorPos[activeList] < itemCount[activeList] - 1)
				layers[7].paint(graphics, 10, 86 - 2, 88 + 99, 4);
			String temp = "";
			String temp2 = "";
			for (int i = cursorLimit[0]; i < cursorLimit[0] + 10; i++) {
				int index = i;
				// Same position-to-unit mapping as the selection above, so the list row and the
				// chosen unit stay in step.
				index = (index == 0) ? 18 : ((index - 1 >= 18) ? (index - 1 + 1) : (index - 1));
				temp += labels[index];
				temp2 += hints[index];
				temp += "|";
				temp2 += "|";
				drawBars(126, 86 + (10 * (i - cursorLimit[0])) - 1, index);
			}
			setSpacing(-2, 3, 10);
			drawTextBlock(temp, 28 + 5, 86, 2, 0, false);
			drawTextBlock(temp2, 88 + 6, 86, 2, 1, false);
			needsRedraw = true;
		}
	}

	private static void drawCardPanel(int panelX, int panelY, int panelWidth, boolean isLocked) {
		// Rows listed per round: 5, then 3 in round 2, then 2 in round 3.
		int count = 5;
		if (battleRound == 3)
			count = 2;
		else if (battleRound == 2)
			count = 3;
		// On the other side, the panel is mirrored across the 176-pixel screen width.
		if (player.side != 1)
			panelX = 176 - panelX - panelWidth;
		int panelHeight = (11 * count) + 30;
		// When locked, the area is only clipped and refreshed and no text is drawn.
		if (isLocked) {
			setClipAndRefresh(panelX, panelY, panelWidth + 5, panelHeight + 12);
			return;
		}
		setSpacingDefaults();
		drawPanelFrame(graphics, panelX, panelY, panelWidth, panelHeight, 0, readString(14942226), 1, true);
		String line = "";
		String line2 = "";
		String line3 = "";
		boolean found = false;
		for (int i = 0; i < squadIds.length; i++) {
			// Rows are the first count slots plus the batter's slot. If the batter has not
			// appeared by the last of those rows, that row is skipped to make room. For example,
			// with count 5 and the batter in slot 7, rows 1-4 and 8 are listed.
			if (i < count || squadIds[i] == batterIndex) {
				if (squadIds[i] == batterIndex) {
					found = true;
					line += "^";
					line2 += "^";
					line3 += "^";
				} else if (i != count - 1 || found != false) {
					line += "~";
					line2 += "~";
					line3 += "~";
				} else
					continue;
				line += (i + 1);
				line += ".|";
				line2 += labels[squadIds[i]];
				line2 += "|";
				line3 += attemptCounts[battleRound - 1][squadIds[i]];
				line3 += "|";
			}
		}
		graphics.setClip(0, 0, 176, 220);
		panelY += 11 + 6 + 5;
		drawTextBlock(line, panelX + 2 + 3, panelY, 2, 0, false);
		drawTextBlock(line2, panelX + 2 + 16, panelY, 2, 0, false);
		drawTextBlock(line3, panelX + panelWidth - 8, panelY, 2, 1, false);
	}

	private static void drawBars(int x, int y, int idx) {
		// For example, stat 16 gives 3 bars. Anything at or below 11 still shows one bar.
		// barColors needs at least as many entries as bars drawn.
		int count = (unitStats[idx][12] - 10) / 2;
		if (count <= 0)
			count = 1;
		x -= 11;
		graphics.setClip(0, 0, 176, 220);
		for (int i = 0; i < count; i++) {
			graphics.setColor(0x000000);
			graphics.drawRect(x, y, 3, 8);
			graphics.setColor(barColors[i]);
			graphics.fillRect(x + 1, y + 1, 3, 7);
			x += 5;
		}
	}

	public static void updateSession() {
		showDialogBanner(0);
		hp++;
		// Records are cleared instead of saved once the squad is ready.
		if (isSquadReady()) {
			clearRecords(15, 15);
		} else {
			saveState();
		}
		needsRedraw2 = true;
	}

	private static void startNewGame(boolean isContinue) {
		menuTitle = null;
		drawScreen(0);
		needsRedraw = true;
		// phase2 0 resets the season, phases 1 to 5 load screen data, and from 6 the next screen
		// is chosen.
		if (phase2 == 0) {
			hp = 0;
			battleRound = 1;
			batterIndex = 0;
			maxHp = 10;
			bonus = 0;
			selectedCount = 8;
			energy = 0;
			isBoss = false;
			releaseLevel(true);
			// Thirty units per round. Slot arrays shrink from 8 to 4 to 2 across the three rounds.
			attemptCounts = new short[3][30];
			bestScores = new short[30];
			squadSlots = new byte[3][];
			squadSlots[0] = new byte[8];
			squadSlots[1] = new byte[4];
			squadSlots[2] = new byte[2];
			setTheme(0);
		} else if (phase2 < 6) {
			loadScreenData();
		} else {
			int nextGameMode, resultState;
			if (isContinue) {
				loadState();
				// A continued game offsets the loading steps by the current phase.
				limit = phase2;
				setState(0);
				resultState = 80;
				nextGameMode = 3;
			} else {
				limit = 0;
				resultState = 84;
				nextGameMode = 3;
			}
			setScreenType(nextGameMode, resultState);
		}
		drawMeter(88 + 22, 6 + (isContinue ? 10 : 0), 0xE70000, false, 92);
		phase2++;
	}

	private static void releaseTables() {
		// Drops the season tables. They are rebuilt when a new game starts at phase 0.
		attemptCounts = (short[][]) null;
		squadSlots = (byte[][]) null;
		bestScores = null;
	}
}
