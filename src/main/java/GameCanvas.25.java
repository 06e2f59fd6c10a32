import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] sizeTable = { 6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12 };
	public static Object[] resources;
	private static byte[] packedData;
	public static int gameState;
	public static int[][] frameTables = new int[15][];
	public static int frameCounter;
	public static int pressedKey = -1;
	public static int releasedKey = 0;
	public static int playerSpeed;
	public static int playerAngle;
	public static int playerLane;
	public static int playerLap;
	public static int ballX;
	public static int ballSpeedY;
	public static int[] teamScores = new int[2];
	public static Sprite2 leadObject;
	public static Sprite2 secondObject;
	public static int[] objectOrder;
	public static boolean objectsReady = false;
	public static int objectCount;
	public static int selectedObject;
	public static Sprite[] animations = new Sprite[38];
	public static int dialogX;
	public static int dialogY;
	public static boolean soundEnabled;
	public static boolean musicEnabled;
	public static int aimY;
	public static boolean scoring;
	public static short[][] textOffsets;
	public static short[][] textLengths;
	public static String[] menuTexts;
	public static String[] playerNames;
	public static String[] teamNames;
	public static byte[] teamIds = new byte[2];
	public static byte[] teamColors;
	public static int homeScore;
	public static int awayScore;
	public static int homeFouls;
	public static int awayFouls;
	public static boolean firstHalf = true;
	public static Sprite cursorAnim;
	public static int pathStep;
	public static int powerTimer;
	public static int selectedPlayer = -1;
	public static int lineHeight;
	public static int scrollX;
	public static int[] cameraXPath;
	public static int[] cameraYPath;
	public static int cornerCount;
	public static String saveTitle;
	public static int penaltyShooter;
	public static byte[] penaltyTaken;
	public static short[] penaltyAngles;
	public static short[] penaltyPowers;
	public static int penaltyTimer;
	public static boolean keeperDived;
	public static byte[] trainingFlags;
	public static byte[] trainingLevels;
	public static byte[] trainingScores;
	public static int trainingIndex;
	public static int trainingTimer;
	public static byte[] trainingOrder;
	public static byte weather;
	public static byte pitchType;
	public static byte difficulty;
	public static byte matchLength;
	public static byte cameraMode;
	public static short randomSeed;
	public static byte controlMode;
	public static byte language;
	public static boolean twoPlayer;
	public static boolean autoSwitch;
	public static short[] commentaryIds;
	public static short[][] commentaryLines;
	public static byte[][] commentaryFlags;
	public static short[] commentaryQueue;
	public static final int[] barColors;
	public static Graphics screenGraphics;
	public static Sprite2[] drawList;
	public static Random effectRandom;
	public static byte inputDelay;

	// Checks the order of the values; the direction depends on the initialized flag
	private static boolean isSorted(int[] values) {
		// Arrays of zero or one element count as sorted. With initialized set the check is
		// non-decreasing, otherwise non-increasing.
		for (int i = 1; i < values.length; ++i) {
			if ((keeperDived
					? values[i]
					: values[i - 1]) - (keeperDived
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

	private static long[] timers;

	/**
	 * Builds the 256-entry reflected CRC-32 table with polynomial 0xEDB88320, only once. Later
	 * calls return early.
	 */
	private static void initCrcTable() {
		if (timers != null)
			return;
		timers = new long[256];
		for (int i = 0; i < 256; ++i) {
			long crc = i & 0xffffffff;
			for (int bit = 0; bit < 8; ++bit) {
				crc = ((crc & 1L) != 0L) ? (0xedb88320L ^ crc >> 1) : (crc >> 1);
			}
			timers[i] = (crc & 0xffffffff);
		}
	}

	private static void loadLevelStats() {
		secondObject.actionCount = 0;
		trainingTimer = textLengths[trainingIndex][15];
		// Counts each time this level's stats are loaded.
		textLengths[trainingIndex][20]++;
		trainingFlags[0] = (byte) textLengths[trainingIndex][7];
		trainingFlags[1] = (byte) textLengths[trainingIndex][8];
		trainingFlags[2] = (byte) textLengths[trainingIndex][9];
		trainingFlags[3] = (byte) textLengths[trainingIndex][10];
		trainingFlags[4] = (byte) textLengths[trainingIndex][11];
		trainingFlags[5] = (byte) textLengths[trainingIndex][12];
		trainingFlags[6] = (byte) textLengths[trainingIndex][13];
		trainingFlags[7] = (byte) textLengths[trainingIndex][14];
		// A zero total makes the divisions below throw ArithmeticException.
		int total = trainingFlags[0] + trainingFlags[1] + trainingFlags[2] + trainingFlags[3] + trainingFlags[4] + trainingFlags[5] + trainingFlags[6]
				+ trainingFlags[7];
		// Shares are truncated integer percents, so they can sum to less than 100. For example,
		// eight 3s give 300 / 24 = 12 each, 96 in total.
		trainingScores[0] = (byte) (trainingFlags[0] * 100 / total);
		trainingScores[1] = (byte) (trainingFlags[1] * 100 / total);
		trainingScores[2] = (byte) (trainingFlags[2] * 100 / total);
		trainingScores[3] = (byte) (trainingFlags[3] * 100 / total);
		trainingScores[4] = (byte) (trainingFlags[4] * 100 / total);
		trainingScores[5] = (byte) (trainingFlags[5] * 100 / total);
		trainingScores[6] = (byte) (trainingFlags[6] * 100 / total);
		trainingScores[7] = (byte) (trainingFlags[7] * 100 / total);
		computePowerRanking();
		// Marks the current cursorX entry in lineTable.
		trainingOrder[homeScore] = 1;
	}

	private static void computePowerRanking() {
		int first, second;
		// Ranks only entries 1 to 3. Ties go to the lower index.
		if (trainingFlags[1] >= trainingFlags[2] && trainingFlags[1] >= trainingFlags[3]) {
			trainingLevels[0] = 1;
			first = 2;
			second = 3;
		} else if (trainingFlags[2] >= trainingFlags[1] && trainingFlags[2] >= trainingFlags[3]) {
			trainingLevels[0] = 2;
			first = 1;
			second = 3;
		} else {
			trainingLevels[0] = 3;
			first = 1;
			second = 2;
		}
		rankPair(first, second);
	}

	private static void rankPair(int first, int second) {
		// Equal values keep the caller's order, so the lower index ranks first.
		if (trainingFlags[first] >= trainingFlags[second]) {
			trainingLevels[1] = (byte) first;
			trainingLevels[2] = (byte) second;
		} else {
			trainingLevels[1] = (byte) second;
			trainingLevels[2] = (byte) first;
		}
	}

	public static int computeFatigue(int actionType) {
		// In states 6 and 9 the value drops only on every second qualifying action. Elsewhere it
		// drops by one per call, or by two for action type 4.
		if (lineHeight == 6 || lineHeight == 9) {
			if (homeScore == 0 || (homeScore == 1 && (pathStep == 3 || pathStep == 2))) {
				secondObject.actionCount++;
				if ((secondObject.actionCount & 1) == 0)
					textLengths[trainingIndex][25]--;
			}
		} else {
			textLengths[trainingIndex][25]--;
			if (actionType == 4)
				textLengths[trainingIndex][25]--;
		}
		// Clamped so the value never goes below zero.
		if (textLengths[trainingIndex][25] < 0)
			textLengths[trainingIndex][25] = 0;
		// Returns the remaining value scaled by 128 over five times column 6. For example, 50 and
		// 20 give 6400 / 100 = 64. Column 6 at zero throws ArithmeticException.
		return (textLengths[trainingIndex][25] << 7) / (textLengths[trainingIndex][6] * 5);
	}

	private static void runDerbyLoadStep() {
		System.gc();
		// One step runs per call. Step k runs when phase2 equals limit + k, and phase2 then
		// advances. Steps 4 and 7 use layers loaded in steps 3 and 6, so the order cannot be
		// changed.
		switch (ballX - powerTimer) {
			case 0:
				saveTitle = null;
				musicEnabled = false;
				drawScreen(0);
				break;
			case 1:
				resetTurnState();
				cameraXPath = createAnimStateAt(14, 10);
				cameraYPath = createAnimStateAt(28, 11);
				awayFouls = 0;
				awayScore = 0;
				homeFouls = 1;
				homeScore = 1;
				soundEnabled = true;
				autoSwitch = false;
				break;
			case 2:
				teamIds[0] = teamColors[matchLength];
				teamIds[1] = teamColors[cameraMode];
				loadPalette();
				break;
			case 3:
				leadObject = new Sprite2(14, 0x1180, 19840, 0, 0, false, false);
				animations[1] = loadLayer(7, 0, true);
				animations[1].paletteIndex = 0;
				animations[36] = loadLayer(16, 1, true);
				objectOrder = createAnimState(16, 36, false);
				break;
			case 4:
				animations[1].prepareModules(0, 0, -1, -1);
				animations[1].clearRawData();
				animations[6] = loadLayer(1, 0, true);
				animations[6].prepareModules(0, 0, -1, -1);
				animations[6].clearRawData();
				break;
			case 5:
				drawList[1] = new Sprite2(1, 80640, 47872, 0, 2560, false, true);
				animations[3] = loadLayer(22, 1, true);
				break;
			case 6:
				secondObject = new Sprite2(15, 0x3000, 18048, 0, 0, false, false);
				animations[0] = loadLayer(46, 1, true);
				break;
			case 7:
				animations[0].prepareModules(1, 0, -1, -1);
				animations[0].clearRawData();
				break;
			case 8:
				updatePlayer();
				break;
			case 9:
				drawList[2] = new Sprite2(2, 80640, 57600, 0, 2560, false, true);
				break;
			case 10:
				loadUnit(232);
				loadUnit(228);
				finishLoad();
				startLevel(-1);
				setGameState(45);
				inputDelay = 81;
				scrollX = 0;
				trainingTimer = 0;
				break;
			default:
				break;
		}
		// Drawn on every call, including past the last step, and offset down by limit.
		drawMeter(88 + 22, 10 + powerTimer, 0xE70000, false, 92);
		ballX++;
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
			short unitId = commentaryQueue[slot];
			String side = "~";
			if (unitId == matchLength)
				drawSmallRail(screenGraphics, startX, yPos + (slot * 11) + 1, width + 1);
			if (slot >= controlMode)
				side = ">";
			line += side;
			line3 += side;
			line2 += side;
			line4 += side;
			line = line + menuTexts[unitId];
			line += "|";
			line2 += teamNames[unitId];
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
							? (commentaryLines[1][unitId] - commentaryLines[0][unitId])
							: commentaryLines[r][unitId];
					seasonLines[r] += "|";
					roundSum += (r == 1) ? (commentaryLines[1][unitId] - commentaryLines[0][unitId])
							: commentaryLines[r][unitId];
				}
			}
			if (hasEntry) {
				line3 += commentaryIds[unitId];
				line3 += "|";
			} else
				line3 += "-|";
			if (twoPlayer) {
				// A strict comparison means the earliest slot wins a tie. Maxima start at 0, so
				// all-zero columns highlight slot 0.
				if (commentaryIds[unitId] > maxBest[1]) {
					maxBest[0] = slot;
					maxBest[1] = commentaryIds[unitId];
				}
				if (roundSum > maxTotal[1]) {
					maxTotal[0] = slot;
					maxTotal[1] = roundSum;
				}
				// Only the first two slots compete for the third-round highlight.
				if (slot < 2 && commentaryLines[2][unitId] > maxRound3[1]) {
					maxRound3[0] = slot;
					maxRound3[1] = commentaryLines[2][commentaryFlags[0][slot]];
				}
			}
			line4 += roundSum;
			line4 += "|";
		}
		if (difficulty == 1) {
			label = getString(14942210) + menuTexts[matchLength] + getString(14942211);
		} else if (findSlotStage(matchLength) >= difficulty - 1) {
			label = menuTexts[matchLength] + getString(14942212);
			if (twoPlayer) {
				label = getWinnerName() + getString(14942213) + getLoserName();
			} else if (difficulty == 2) {
				label += getString(14942214);
			} else if (difficulty == 3) {
				label += getString(14942215);
			}
		} else {
			label = menuTexts[matchLength] + getString(14942216);
		}
		drawTextLine(getString(15204402), 88, startY + rowHeight + (startY >> 1) - 2, 2, 1,
				screenGraphics);
		screenGraphics.setColor(0xFFFFFF);
		if (twoPlayer) {
			screenGraphics.setColor(0xFFFF00);
			screenGraphics.fillRect(startX + 102 + 1, yPos + (maxRound3[0] * 11) + 1, 14, 10);
			screenGraphics.setColor(0xFFD773);
			screenGraphics.fillRect(startX + 117 + 1, yPos + (maxTotal[0] * 11) + 1, 18, 10);
			screenGraphics.fillRect(startX + 136 + 1, yPos + (maxBest[0] * 11) + 1, (startX + width) - 136 - 8, 10);
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.drawLine(startX, yPos + 11, startX + width, yPos + 11);
		} else if (difficulty == 2) {
			screenGraphics.drawLine(startX, yPos + 33 + 11, startX + width, yPos + 33 + 11);
		} else if (difficulty == 3) {
			screenGraphics.drawLine(startX, yPos + 22, startX + width, yPos + 22);
		}
		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.drawLine(startX, yPos, startX + width, yPos);
		// Eight rows of 11 pixels give the table height of 88.
		int bottomY = yPos + 88;
		drawTextLine(label, 88, bottomY + 2 + 2, 2, 1, screenGraphics);
		screenGraphics.drawLine(startX, bottomY, startX + width, bottomY);
		screenGraphics.drawLine(startX + 50, yPos, startX + 50, bottomY);
		screenGraphics.drawLine(startX + 50 + 22, yPos, startX + 50 + 22, bottomY);
		screenGraphics.drawLine(startX + 50 + 37, yPos, startX + 50 + 37, bottomY);
		screenGraphics.drawLine(startX + 50 + 52, yPos, startX + 50 + 52, bottomY);
		screenGraphics.drawLine(startX + 50 + 52 + 15, yPos, startX + 50 + 52 + 15, bottomY);
		screenGraphics.drawLine(startX + 136, yPos, startX + 136, bottomY);
		startX += 5;
		yPos -= 9;
		drawTextLine(getString(14942217), startX + 15 + 6, yPos, 2, 1, screenGraphics);
		drawTextLine(getString(14942218), startX + 50 + 6, yPos, 2, 1, screenGraphics);
		drawTextLine(getString(14942219), startX + 75 + 1, yPos, 2, 1, screenGraphics);
		drawTextLine(getString(14942220), startX + 50 + 37 + 3, yPos, 2, 1, screenGraphics);
		drawTextLine(getString(14942221), startX + 104 + 1, yPos, 2, 1, screenGraphics);
		drawTextLine(getString(14942222), startX + 122, yPos, 2, 1, screenGraphics);
		drawTextLine(getString(14942223), startX + 144, yPos, 2, 1, screenGraphics);
		yPos += 11;
		drawTextLine(line, startX, yPos, 2, 0, screenGraphics);
		drawTextBlock(line2, startX + 50 + 6, yPos, 2, 1, false);
		drawTextBlock(seasonLines[0], startX + 50 + 20 + 5, yPos, 2, 1, false);
		drawTextBlock(seasonLines[1], startX + 90, yPos, 2, 1, false);
		drawTextBlock(seasonLines[2], startX + 104, yPos, 2, 1, false);
		drawTextBlock(line4, startX + 122, yPos, 2, 1, false);
		drawTextBlock(line3, startX + 144, yPos, 2, 1, false);
	}

	private static void resetToStart() {
		clearNodes();
		loadUnit(228);
		finishLoad();
		penaltyPowers[0] = 30;
		saveTitle = getString(14942224);
		inputDelay = 85;
	}

	private static void handleTitleInput() {
		if ((cornerCount & 0x40008) != 0) {
			moveCursorUp();
		} else if ((cornerCount & 0x200200) != 0) {
			moveCursorDown(10);
		} else if ((cornerCount & (0x400000 | 0x10000 | 0x40)) != 0) {
			playTrack(14, false);
			byte idx = 0;
			// List position 0 shows unit 18 and positions 1 to 18 show units 0 to 17; from 19 on,
			// position equals unit. For example, cursor 0 gives 18, cursor 5 gives 4 and cursor 19
			// gives 19.
			idx = (byte) ((teamScores[0] == idx) ? 18
					: ((((teamScores[0] - 1) >= 18) ? (teamScores[0] - 1 + 1) : (teamScores[0] - 1))));
			matchLength = idx;
			// Math.abs of a remainder mod 30 keeps lives in 0..29, which is the range it needs as
			// an index into colorNames.
			cameraMode = (byte) Math.abs(effectRandom.nextInt() % 30);
			initBattle();
			ballX = 0;
			setState(0);
			inputDelay = 80;
			musicEnabled = false;
		} else if ((cornerCount & 0x8000) != 0) {
			playTrack(15, false);
			loadHint(228);
			releaseTables();
			releaseLevel(true);
			setScreenType(2, 1);
			musicEnabled = false;
			return;
		}
		// The list is drawn once and needsRedraw is set true. It is redrawn only after something
		// clears the flag.
		if (!musicEnabled) {
			drawScreen(65537);
			drawPanelFrame(screenGraphics, 28, 56, 120, 128 + 18, 0, "", 0, true);
			drawSmallRailBody(screenGraphics, 28 + 5, 56 + (10 * penaltyTaken[0]) + 21 + 8 + 1, 110, 9);
			drawTextLine("^" + getString(14942217), 53, 63, 2, 1, screenGraphics);
			drawTextLine("^" + getString(14942218), 94, 63, 2, 1, screenGraphics);
			drawTextLine("^" + getString(14942225), 128, 63, 2, 1, screenGraphics);
			// Arrows appear only when entries lie above or below the visible ten.
			if (teamScores[penaltyTimer] > 0)
				animations[7].drawModule(screenGraphics, 10, 86 - 2, 78, 8);
			if (teamScores[penaltyTimer] < penaltyPowers[penaltyTimer] - 1)
				animations[7].drawModule(screenGraphics, 10, 86 - 2, 88 + 99, 4);
			String temp = "";
			String temp2 = "";
			for (int i = penaltyAngles[0]; i < penaltyAngles[0] + 10; i++) {
				int index = i;
				// Same position-to-unit mapping as the selection above, so the list row and the
				// chosen unit stay in step.
				index = (index == 0) ? 18 : ((index - 1 >= 18) ? (index - 1 + 1) : (index - 1));
				temp += menuTexts[index];
				temp2 += teamNames[index];
				temp += "|";
				temp2 += "|";
				drawBars(126, 86 + (10 * (i - penaltyAngles[0])) - 1, index);
			}
			setSpacing(-2, 3, 10);
			drawTextBlock(temp, 28 + 5, 86, 2, 0, false);
			drawTextBlock(temp2, 88 + 6, 86, 2, 1, false);
			musicEnabled = true;
		}
	}

	private static void drawCardPanel(int panelX, int panelY, int panelWidth, boolean isLocked) {
		// Rows listed per round: 5, then 3 in round 2, then 2 in round 3.
		int count = 5;
		if (difficulty == 3)
			count = 2;
		else if (difficulty == 2)
			count = 3;
		// On the other side, the panel is mirrored across the 176-pixel screen width.
		if (leadObject.facing != 1)
			panelX = 176 - panelX - panelWidth;
		int panelHeight = (11 * count) + 30;
		// When locked, the area is only clipped and refreshed and no text is drawn.
		if (isLocked) {
			setClipAndRefresh(panelX, panelY, panelWidth + 5, panelHeight + 12);
			return;
		}
		setSpacingDefaults();
		drawPanelFrame(screenGraphics, panelX, panelY, panelWidth, panelHeight, 0, getString(14942226), 1, true);
		String line = "";
		String line2 = "";
		String line3 = "";
		boolean found = false;
		for (int i = 0; i < commentaryQueue.length; i++) {
			// Rows are the first count slots plus the batter's slot. If the batter has not
			// appeared by the last of those rows, that row is skipped to make room. For example,
			// with count 5 and the batter in slot 7, rows 1-4 and 8 are listed.
			if (i < count || commentaryQueue[i] == matchLength) {
				if (commentaryQueue[i] == matchLength) {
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
				line2 += menuTexts[commentaryQueue[i]];
				line2 += "|";
				line3 += commentaryLines[difficulty - 1][commentaryQueue[i]];
				line3 += "|";
			}
		}
		screenGraphics.setClip(0, 0, 176, 220);
		panelY += 11 + 6 + 5;
		drawTextBlock(line, panelX + 2 + 3, panelY, 2, 0, false);
		drawTextBlock(line2, panelX + 2 + 16, panelY, 2, 0, false);
		drawTextBlock(line3, panelX + panelWidth - 8, panelY, 2, 1, false);
	}

	private static void drawBars(int x, int y, int idx) {
		// For example, stat 16 gives 3 bars. Anything at or below 11 still shows one bar.
		// barColors needs at least as many entries as bars drawn.
		int count = (textOffsets[idx][12] - 10) / 2;
		if (count <= 0)
			count = 1;
		x -= 11;
		screenGraphics.setClip(0, 0, 176, 220);
		for (int i = 0; i < count; i++) {
			screenGraphics.setColor(0x000000);
			screenGraphics.drawRect(x, y, 3, 8);
			screenGraphics.setColor(barColors[i]);
			screenGraphics.fillRect(x + 1, y + 1, 3, 7);
			x += 5;
		}
	}

	public static void updateSession() {
		showMessage(0);
		weather++;
		// Records are cleared instead of saved once the squad is ready.
		if (isSquadReady()) {
			clearRecords(15, 15);
		} else {
			saveState();
		}
		autoSwitch = true;
	}

	private static void startNewGame(boolean isContinue) {
		saveTitle = null;
		drawScreen(0);
		musicEnabled = true;
		// phase2 0 resets the season, phases 1 to 5 load screen data, and from 6 the next screen
		// is chosen.
		if (ballX == 0) {
			weather = 0;
			difficulty = 1;
			matchLength = 0;
			pitchType = 10;
			randomSeed = 0;
			controlMode = 8;
			language = 0;
			twoPlayer = false;
			releaseLevel(true);
			// Thirty units per round. Slot arrays shrink from 8 to 4 to 2 across the three rounds.
			commentaryLines = new short[3][30];
			commentaryIds = new short[30];
			commentaryFlags = new byte[3][];
			commentaryFlags[0] = new byte[8];
			commentaryFlags[1] = new byte[4];
			commentaryFlags[2] = new byte[2];
			setTheme(0);
		} else if (ballX < 6) {
			loadScreenData();
		} else {
			int nextGameMode, resultState;
			if (isContinue) {
				loadState();
				// A continued game offsets the loading steps by the current phase.
				powerTimer = ballX;
				setState(0);
				resultState = 80;
				nextGameMode = 3;
			} else {
				powerTimer = 0;
				resultState = 84;
				nextGameMode = 3;
			}
			setScreenType(nextGameMode, resultState);
		}
		drawMeter(88 + 22, 6 + (isContinue ? 10 : 0), 0xE70000, false, 92);
		ballX++;
	}

	private static void releaseTables() {
		// Drops the season tables. They are rebuilt when a new game starts at phase 0.
		commentaryLines = (short[][]) null;
		commentaryFlags = (byte[][]) null;
		commentaryIds = null;
	}
}
