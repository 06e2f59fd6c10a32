import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen logic runs from static state. Each init method sets up a screen and sets nextState to its
 * update state. needsRedraw false asks the next update for a full repaint.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
	public static int cacheKey;
	public static int cursorX;
	public static int pressedKey = -1;
	public static int releasedKey = 0;
	public static Image bufferImage;
	public static int viewX;
	public static int viewY;
	public static int playerX;
	public static int ballX;
	public static int ballSpeedX;
	public static int[] teamScores = new int[2];
	public static Sprite[] animations = new Sprite[38];
	public static int dialogX;
	public static boolean musicEnabled;
	public static int aimX;
	public static int aimY;
	public static short[][] textOffsets;
	public static short[][] textLengths;
	public static String[] menuTexts;
	public static byte[] lineupOrder;
	public static int pathIndex;
	public static short[] fontWidths;
	public static short[][] glyphWidths;
	public static short[][] glyphHeights;
	public static short[] glyphMap;
	public static int cornerCount;
	public static String[] saveNames;
	public static String[][] saveInfo;
	public static String saveTitle;
	public static byte[] saveData;
	public static byte[][] seasonResults;
	public static int seasonYear;
	public static int tableSize;
	public static int tableRow;
	public static int tableScroll;
	public static int squadSize;
	public static byte[][][] squadStats;
	public static byte[][][][] seasonStats;
	public static int seasonIndex;
	public static int leagueIndex;
	public static int cupIndex;
	private static final byte[] fixtureSeeds;
	public static short[] penaltyAngles;
	public static short[] penaltyPowers;
	public static int penaltyY;
	public static int penaltyTimer;
	public static byte[] keeperMoves;
	public static boolean keeperDived;
	public static int trainingIndex;
	public static Graphics screenGraphics;
	public static byte inputDelay;

	private static void drawUnitDetail(int x, int y, int width, int index, boolean detailed) {
		if (detailed) {
			screenGraphics.setClip(x, y, width, 80);
			drawPanelFrame(screenGraphics, x, y, width, 80, 0, menuTexts[index], 0, false);
			// Labels are offset by 11 from the rows of unitData, unitStats and buildingStats, so
			// index is shifted before those tables are read.
			index -= 11;
			int health;
			// Health comes from the selected unit while a card of this type is open in state 28.
			// Otherwise it comes from the unit table in modes 0 and 1, and from the building table
			// in later modes.
			if (ballSpeedX == 28 && lineupOrder[0] == index) {
				health = textLengths[trainingIndex][25];
			} else if (dialogX <= 1) {
				health = textLengths[index][6] * 5;
			} else {
				health = glyphWidths[index][8];
			}
			// This gives the bar the same scale as the stat rows, which draw stat << 1. For
			// example, with stat 10, a full 50 health draws (50 << 1) / 5 = 20, the same as 10 <<
			// 1.
			int healthBar = (health << 1) / 5;
			setBaseFont(2);
			drawPlayerLine(index, x + width - 5, y + 7, false, true);
			setBaseFont(0);
			y += 21;
			for (int row = 0; row < 5; row++, y += 10) {
				if (row == 0) {
					drawTextLine(getString(15138826), x + 6, y, 2, 0, screenGraphics);
					drawStatBar(x + 55, y, 41, 8, healthBar);
					String current = new StringBuffer().append("").append(health).toString();
					String text = new StringBuffer().append(current).append(" / ").append(textLengths[index][6] * 5).toString();
					drawTextLine(text, x + 99, y, 2, 0, screenGraphics);
				} else {
					int stat;
					// A result of 8 leaves the row blank, though y still advances.
					if ((stat = computeDelta(row, index)) != 8) {
						drawTextLine(getString(15138827 + stat), x + 6, y, 2, 0, screenGraphics);
						drawStatBar(x + 55, y, 41, 8, textLengths[index][7 + stat] << 1);
						String text = new StringBuffer().append("").append(textLengths[index][7 + stat] * 5).toString();
						drawTextLine(text, x + 99, y, 2, 0, screenGraphics);
					}
				}
			}
		} else {
			String name = new StringBuffer().append(menuTexts[index]).append("  -  ").toString();
			String title = new StringBuffer().append(name).append(getString(textOffsets[index][15] == 0 ? 15466528 : 15466527)).toString();
			screenGraphics.setClip(x, y, width, 70);
			drawPanelFrame(screenGraphics, x, y, width, 70, 0, title, 0, false);
			drawTextLine(new StringBuffer().append("^").append(getString(15466529)).toString(), x + 99, y + 7, 2, 0, screenGraphics);
			y += 21;
			for (int row = 0; row < 4; row++, y += 10) {
				drawTextLine(getString(15466523 + row), x + 8, y, 2, 0, screenGraphics);
				drawStatBar(x + 55, y, 41, 8, textOffsets[index][11 + row] << 1);
				drawTextLine(new StringBuffer().append("").append(textOffsets[index][11 + row] * 5).toString(), x + 99, y, 2, 0, screenGraphics);
			}
		}
	}

	private static void drawScrollArrows(int x, int top, int bottom, int list, int reserved, boolean always, boolean restoreBackground) {
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(16777215);
		x -= 4;
		// Up arrow while the list is scrolled down
		if (always || penaltyAngles[list] > 0) {
			// The arrow area is first repainted from backBuffer so an arrow drawn earlier does not
			// stay visible. The clip limits the full-screen blit to that small rectangle.
			if (restoreBackground) {
				screenGraphics.setClip(x, top - 1, 10, 8);
				// Anchor 20 is TOP | LEFT, so the back buffer is drawn at the screen origin.
				screenGraphics.drawImage(bufferImage, 0, 0, 20);
			}
			animations[7].drawModule(screenGraphics, 10, x, top, 8);
		}
		// Down arrow while more entries follow
		if (always || penaltyAngles[list] < penaltyPowers[list] - reserved) {
			if (restoreBackground) {
				screenGraphics.setClip(x, bottom - 7, 10, 8);
				screenGraphics.drawImage(bufferImage, 0, 0, 20);
			}
			animations[7].drawModule(screenGraphics, 10, x, bottom - 6, 4);
		}
		// The full-screen clip is restored so later drawing is not confined to the last arrow
		// rectangle.
		screenGraphics.setClip(0, 0, 176, 220);
	}

	private static void drawStatusLine(int y) {
		// The status line is drawn only while bit 0x20000 of drawFlags is set.
		if ((seasonYear & 0x20000) == 0) {
			return;
		}
		// activeList nonzero always selects the third string. Otherwise the second string is used
		// only while nextState is 68 or 70 and lastDelta is not negative.
		drawTextLine(getString(penaltyTimer == 0 ? inputDelay != 68 && inputDelay != 70 || penaltyY < 0 ? 15466512 : 15466513 : 15466514), 88, y, 2, 1, screenGraphics);
	}

	private static void initSelection() {
		saveTitle = getString(15663106);
		penaltyAngles[0] = 0;
		// A level index beyond the available count falls back to the first page.
		if (tableRow >= squadSize) {
			teamScores[0] = 0;
		} else {
			teamScores[0] = tableRow;
		}
		// Fifteen entries with ten visible rows match the scroll cap of 5 in updateLevelSelection.
		penaltyPowers[0] = 15;
		musicEnabled = false;
		inputDelay = 38;
	}

	private static void updateLevelSelection() {
		if (!musicEnabled) {
			drawScreen(1);
			drawMessageBox();
			musicEnabled = true;
		}
		drawLevelLabel(88, 62, teamScores[0] + 1, true);
		if ((cornerCount & 0x80020) != 0) {
			// Left and right wrap around the bitmapCount pages. A move that wraps keeps the
			// current scroll offset, and any other move resets it.
			if (--teamScores[0] < 0) {
				teamScores[0] = squadSize - 1;
			} else {
				penaltyAngles[0] = 0;
			}
			// Clearing needsRedraw makes the next update repaint the whole screen before the label
			// is drawn again.
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x100080) != 0) {
			if (++teamScores[0] >= squadSize) {
				teamScores[0] = 0;
			} else {
				penaltyAngles[0] = 0;
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x200200) != 0) {
			// The scroll offset stays in the range 0 to 5, which keeps cursorLimit + 10 within the
			// 15 rows that drawMessageBox reads.
			if (++penaltyAngles[0] > 5) {
				penaltyAngles[0]--;
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x40008) != 0) {
			if (--penaltyAngles[0] < 0) {
				penaltyAngles[0] = 0;
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x8000) != 0) {
			playTrack(15, false);
			System.gc();
			musicEnabled = false;
			teamScores[0] = 0;
			inputDelay = 24;
		}
	}

	private static void drawLevelLabel(int x, int y, int level, boolean highlighted) {
		String levelName = formatRankLabel(level);
		if (highlighted) {
			drawTextBox(levelName, x, y + 1, 4, -1, true, true, true, false);
		}
		drawTextLine(new StringBuffer().append("\\").append(levelName).toString(), x, y, 2, 1, screenGraphics);
	}

	private static void drawMessageBox() {
		String[] columns = {"", "", ""};
		// Reads ten rows starting at the scroll offset, so each page in frameTable needs at least
		// cursorLimit + 10 rows.
		for (int row = penaltyAngles[0]; row < penaltyAngles[0] + 10; row++) {
			columns = appendEntryText(squadStats[teamScores[0]][row], columns);
		}
		drawPanel(screenGraphics, 15, 76, 145, 126, 0, true);
		setSpacingDefaults();
		// The left and right columns are placed offset pixels either side of the centre column at
		// 88, so the three columns line up around the separator text.
		int offset = (hashName(columns[1]) >> 1) + 4;
		drawTextBlock(columns[1], 88, 84, 2, 1, false);
		drawTextBlock(columns[0], 88 - offset, 84, 2, 2, false);
		drawTextBlock(columns[2], 88 + offset, 84, 2, 0, false);
		drawScrollArrows(88, 76, 202, 0, 10, false, false);
	}

	private static void initPlayoffScreen() {
		loadUnit(229);
		finishLoad();
		saveTitle = getString(15663150);
		saveNames = new String[3];
		saveNames[0] = getString(15663112);
		saveNames[1] = getString(15663113);
		saveNames[2] = getString(15663114);
		teamScores[0] = 0;
		musicEnabled = false;
		inputDelay = 54;
	}

	private static void drawGrid(int x, int y, int width, int height, int cells) {
		screenGraphics.setColor(10040064);
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.drawRect(x, y, width, height);
		// Integer division drops any remainder, so a width that is not a multiple of cells leaves
		// a wider last cell. For example, 84 / 7 gives 12.
		int cellWidth = width / cells;
		int middle = height >> 1;
		int lineX = 0;
		for (int i = 1; i < cells; i++) {
			lineX += cellWidth;
			screenGraphics.drawLine(x + lineX, y, x + lineX, y + height);
		}
		screenGraphics.drawLine(x, y + middle, x + width, y + middle);
	}

	private static void updateSettingsScreen() {
		if (!musicEnabled) {
			drawScreen(1);
			setBaseFont(3);
			drawTextLine(saveNames[teamScores[0]], 88, 62, 2, 1, screenGraphics);
			drawTextBox(saveNames[teamScores[0]], 88, 63, 4, -1, true, false, true, false);
			setSpacing(-2, 3, 12);
			int columnStep = 0;
			int rowStep = 0;
			int left = 25;
			int cells = 7;
			// Page 0 lays groups out two per row with 5-cell grids. Page 1 stacks them with 7-cell
			// grids. Page 2 keeps rowStep at 0, so every group is drawn at the same height.
			if (teamScores[0] == 0) {
				columnStep = 87;
				rowStep = 60;
				left = 5;
				cells = 5;
			} else if (teamScores[0] == 1) {
				columnStep = 88;
				rowStep = 60;
			}
			if (teamScores[0] < 2) {
				drawTextLine(new StringBuffer().append(">").append(getString(15007748)).append(" ").append(getString(15007750)).toString(), 88, 80,
						2, 1, screenGraphics);
				drawTextLine(new StringBuffer().append(">").append(getString(15007749)).append(" ").append(getString(15007750)).toString(), 88,
						80 + rowStep, 2, 1, screenGraphics);
			}
			if (teamScores[0] == 2) {
				drawTextLine(new StringBuffer().append(">").append(getString(15663114)).toString(), 88, 80, 2, 1, screenGraphics);
			}
			int groupCount = seasonStats[teamScores[0]].length;
			for (int group = 0; group < groupCount; group++) {
				int offsetX = 0;
				int offsetY = (group & 1) * rowStep;
				if (teamScores[0] == 0) {
					offsetX = (group & 1) * columnStep;
					offsetY = (group >> 1) * rowStep;
				}
				drawGrid(left + 20 + offsetX, 92 + offsetY, cells * 12, 24, cells);
				byte home = seasonStats[teamScores[0]][group][0][0];
				byte away = seasonStats[teamScores[0]][group][0][1];
				// The label position is taken before offsetX grows with each drawn score, so the
				// team names stay at the start of the group.
				int labelX = offsetX;
				for (int match = 0; match < seasonStats[teamScores[0]][group].length; match++) {
					// Only played matches with a nonzero score are drawn. Each one fills the next
					// 12-pixel grid cell.
					if (seasonStats[teamScores[0]][group][match][2] == 1
							&& (seasonStats[teamScores[0]][group][match][3] != 0 || seasonStats[teamScores[0]][group][match][4] != 0)) {
						// Scores are shown from the first team's side
						if (home == seasonStats[teamScores[0]][group][match][0]) {
							drawTextBlock(new StringBuffer().append(seasonStats[teamScores[0]][group][match][3]).append("|")
									.append(seasonStats[teamScores[0]][group][match][4]).toString(), left + 26 + offsetX, 94 + offsetY, 2, 1, false);
						} else {
							drawTextBlock(new StringBuffer().append(seasonStats[teamScores[0]][group][match][4]).append("|")
									.append(seasonStats[teamScores[0]][group][match][3]).toString(), left + 26 + offsetX, 94 + offsetY, 2, 1, false);
						}
						offsetX += 12;
					}
				}
				String prefix = "";
				String teams;
				// A first match with both team ids 0 stands for an undecided pairing and is shown
				// as "?|?".
				if (seasonStats[teamScores[0]][group][0][0] == 0 && seasonStats[teamScores[0]][group][0][1] == 0) {
					teams = "?|?";
				} else {
					if (home == tableSize) {
						prefix = new StringBuffer().append(prefix).append(">").toString();
					}
					String first = new StringBuffer().append(prefix).append(getString(8716318 + home)).append("|").toString();
					if (away == tableSize) {
						first = new StringBuffer().append(first).append(">").toString();
					}
					teams = new StringBuffer().append(first).append(getString(8716318 + away)).toString();
				}
				drawTextBlock(teams, left + 18 + labelX, 94 + offsetY, 2, 2, false);
			}
			setSpacingDefaults();
			musicEnabled = true;
			setBaseFont(0);
		}
		moveCursor(524320, 1048704);
		// This is the union of the two masks passed to navigateMenu, so any left or right move
		// repaints the schedule for the new page.
		if ((cornerCount & 0x1800a0) != 0) {
			musicEnabled = false;
		}
		if ((cornerCount & 0x8000) != 0) {
			loadHint(229);
			playTrack(15, false);
			teamScores[0] = 0;
			musicEnabled = false;
			inputDelay = 24;
		}
	}

	/**
	 * Appends one row to each of the three columns and returns the same array. A row is marked '>'
	 * when either team is bestRank, and '~' otherwise. The entry needs at least three bytes, or
	 * five when array[2] == 1 adds the scores.
	 */
	private static String[] appendEntryText(final byte[] array, final String[] array2) {
		final byte b = array[0];
		final byte b2 = array[1];
		final int n = 2;
		if (b == tableSize || b2 == tableSize) {
			array2[0] = new StringBuffer().append(array2[0]).append('>').toString();
			array2[1] = new StringBuffer().append(array2[1]).append('>').toString();
			array2[n] = new StringBuffer().append(array2[n]).append('>').toString();
		} else {
			array2[0] = new StringBuffer().append(array2[0]).append("~").toString();
			array2[1] = new StringBuffer().append(array2[1]).append("~").toString();
			array2[n] = new StringBuffer().append(array2[n]).append("~").toString();
		}
		array2[0] = new StringBuffer().append(array2[0]).append(getString(8716318 + b)).toString();
		if (array[n] == 1) {
			array2[0] = new StringBuffer().append(array2[0]).append(" (").append(array[3]).append(")").toString();
		}
		array2[1] = new StringBuffer().append(array2[1]).append(getString(15138824)).toString();
		array2[n] = new StringBuffer().append(array2[n]).append(getString(8716318 + b2)).toString();
		if (array[n] == 1) {
			array2[n] = new StringBuffer().append(array2[n]).append(" (").append(array[4]).append(")").toString();
		}
		array2[0] = new StringBuffer().append(array2[0]).append("|").toString();
		array2[1] = new StringBuffer().append(array2[1]).append("|").toString();
		array2[n] = new StringBuffer().append(array2[n]).append("|").toString();
		return array2;
	}

	private static void initStandings() {
		loadUnit(229);
		finishLoad();
		saveTitle = getString(15663122);
		if (dialogX == 3) {
			saveTitle = new StringBuffer().append(getString(15663145)).append(" ").append(saveTitle).toString();
		}
		saveData = new byte[2];
		saveInfo = new String[2][];
		saveInfo[0] = new String[2];
		saveInfo[1] = new String[3];
		saveInfo[0][0] = new StringBuffer().append(getString(15007748)).append(" ").append(getString(15007750)).toString();
		saveInfo[0][1] = new StringBuffer().append(getString(15007749)).append(" ").append(getString(15007750)).toString();
		for (int id = 15007745; id < 15007748; id++) {
			saveInfo[1][id - 15007745] = new StringBuffer().append(getString(id)).append(" ").append(getString(15007744)).toString();
		}
		// quietLoad is set only around buildStandings and is cleared right after it.
		keeperDived = true;
		initOrder(3);
		keeperDived = false;
		teamScores[0] = 0;
		musicEnabled = false;
		inputDelay = 40;
	}

	private static void updateSelection() {
		if (!musicEnabled) {
			drawScreen(1);
			drawStandings();
			musicEnabled = true;
		}
		drawTextBox(saveInfo[teamScores[0]][saveData[teamScores[0]]], 88, 69 + teamScores[0] * 11, 4, -1, true, true, true, true);
		if ((cornerCount & 0x80020) != 0) {
			// Left and right cycle the option of the current row, and up and down cycle the rows.
			// All of them wrap at both ends.
			if (--saveData[teamScores[0]] < 0) {
				saveData[teamScores[0]] = (byte) (saveInfo[teamScores[0]].length - 1);
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x100080) != 0) {
			if (++saveData[teamScores[0]] >= saveInfo[teamScores[0]].length) {
				saveData[teamScores[0]] = 0;
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x40008) != 0) {
			if (--teamScores[0] < 0) {
				teamScores[0] = saveInfo.length - 1;
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x200200) != 0) {
			if (++teamScores[0] >= saveInfo.length) {
				teamScores[0] = 0;
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x8000) != 0) {
			// Leaving the screen drops the standings tables. initStandings must rebuild them
			// before drawStandings runs again.
			saveData = null;
			saveInfo = null;
			seasonResults = null;
			glyphHeights = null;
			fontWidths = null;
			glyphMap = null;
			loadHint(229);
			finishLoad();
			playTrack(15, false);
			teamScores[0] = 0;
			musicEnabled = false;
			inputDelay = 24;
		}
	}

	private static void drawStandings() {
		if (!musicEnabled) {
			pushGraphics(16);
			drawPanel(screenGraphics, 15, 60, 145, 38, 0, true);
			popGraphics();
			drawImageAt(screenGraphics, 15, 60, 145, 38, 0, 0);
		}
		for (int row = 0; row < saveInfo.length; row++) {
			if (row == teamScores[0]) {
				drawFilledOutline(screenGraphics, 20, 60 + row * 11 + 8, 135, 9);
			}
			drawTextLine(saveInfo[row][saveData[row]], 88, 60 + row * 11 + 8, 2, 1, screenGraphics);
		}
		String ranks = "";
		String names = "";
		String firstColumn = "";
		String secondColumn = "";
		String thirdColumn = "";
		String points = "";
		int shown = 0;
		for (int i = 0; i < 30; i++) {
			// Only entries of the selected category are listed
			if (saveData[0] * 3 + saveData[1] == fixtureSeeds[fontWidths[i]]) {
				// Points are fixed point with 7 fractional bits: the high part is the whole number
				// and any nonzero low bits print as ".5". For example, 448 prints "3.5", 384
				// prints "3.0", and 0 prints "-".
				String pointsText = (glyphHeights[fontWidths[i]][3] == 0 ? new StringBuffer().append(points).append("-")
						: new StringBuffer().append(points).append(glyphHeights[fontWidths[i]][3] >> 7).append(".")
						.append((glyphHeights[fontWidths[i]][3] & 0x7f) != 0 ? 5 : 0)).toString();
				points = new StringBuffer().append(pointsText).append("|").toString();
				String marker;
				if (fontWidths[i] == tableSize) {
					marker = ">";
				} else {
					marker = "~";
				}
				String markedNames = new StringBuffer().append(names).append(marker).toString();
				ranks = new StringBuffer().append(ranks).append(++shown).append(".|").toString();
				names = new StringBuffer().append(markedNames).append(getString(8716318 + fontWidths[i])).append("|").toString();
				firstColumn = new StringBuffer().append(firstColumn).append(glyphHeights[fontWidths[i]][0]).append("|").toString();
				secondColumn = new StringBuffer().append(secondColumn).append(glyphHeights[fontWidths[i]][1]).append("|").toString();
				thirdColumn = new StringBuffer().append(thirdColumn).append(".").append(glyphHeights[fontWidths[i]][2]).append("|").toString();
			}
		}
		// The panel height grows by 11 per listed entry, plus 30 for the header and borders.
		drawPanelFrame(screenGraphics, 15, 106, 145, 11 * shown + 30, 0, " ", 0, true);
		screenGraphics.setClip(0, 0, 176, 220);
		drawTextLine(new StringBuffer().append("^").append(getString(15663162)).toString(), 65, 113, 2, 1, screenGraphics);
		drawTextLine(new StringBuffer().append("^").append(getString(15663163)).toString(), 84, 113, 2, 1, screenGraphics);
		drawTextLine(new StringBuffer().append("^").append(getString(15663164)).toString(), 100, 113, 2, 0, screenGraphics);
		drawTextLine(new StringBuffer().append("^").append(getString(15663165)).toString(), 136, 113, 2, 1, screenGraphics);
		drawTextLine(ranks, 21, 127, 2, 0, screenGraphics);
		drawTextLine(names, 35, 127, 2, 0, screenGraphics);
		drawTextBlock(firstColumn, 65, 127, 2, 1, false);
		drawTextBlock(secondColumn, 84, 127, 2, 1, false);
		drawTextLine(thirdColumn, 100, 127, 2, 0, screenGraphics);
		drawTextBlock(points, 136, 127, 2, 1, false);
	}

	private static void initModeMenu() {
		loadUnit(239);
		loadUnit(230);
		finishLoad();
		int firstItem = 15663124;
		if (dialogX == 3) {
			saveNames = new String[4];
		} else {
			saveNames = new String[2];
			if (dialogX == 4) {
				firstItem = 15663126;
			}
		}
		saveTitle = getString(15663123);
		for (int i = 0; i < saveNames.length; i++) {
			saveNames[i] = getString(firstItem + i);
		}
		teamScores[0] = 0;
		musicEnabled = false;
		inputDelay = 42;
	}

	private static void updateModeMenu() {
		drawScreen(65537);
		drawOptionMenu(15, 110, 145, 12, false, null);
		moveCursor(262184, 3146368);
		if ((cornerCount & 0x410040) != 0) {
			playTrack(14, false);
			int choice = teamScores[0];
			if (dialogX == 4) {
				// Mode 4 lists the last two of the same four strings that mode 3 shows, so its
				// choice is shifted by 2 to reach the same target states.
				choice += 2;
			}
			switch (choice) {
				case 0:
					inputDelay = 26;
					break;
				case 1:
					inputDelay = 29;
					break;
				case 2:
					inputDelay = 33;
					break;
				case 3:
					inputDelay = 31;
					break;
				default:
					break;
			}
			musicEnabled = false;
			ballX = 1;
			return;
		}
		if ((cornerCount & 0x8000) != 0) {
			System.gc();
			playTrack(15, false);
			musicEnabled = false;
			teamScores[0] = 0;
			inputDelay = 24;
		}
	}

	private static void initRecordList() {
		if (dialogX >= 3) {
			// With bgWidth above 2 there is no record list to show, so control returns straight to
			// state 24.
			if (seasonIndex > 2) {
				musicEnabled = false;
				inputDelay = 24;
				return;
			}
			buildListIndices();
		} else {
			// In modes 0 to 2 the list ends after 15 entries, the value drawRecordList compares
			// against.
			pathIndex = 15;
		}
		tableScroll = 0;
		leagueIndex = 0;
		musicEnabled = false;
		replayPaused = false;
		saveTitle = getString(15401011);
		inputDelay = 44;
	}

	private static void drawRecordList() {
		saveTitle = getString(15401011);
		drawScreen(0);
		drawLevelLabel(88, 61, tableRow + 1, false);
		String[] columns = {"", "", ""};
		// At most the last eight entries are shown
		int row = 0;
		// For example, with 12 records, rows 4 to 11 are shown and the message sits at 78 + 8 * 11
		// = 166.
		if (tableScroll > 8) {
			row = tableScroll - 8;
		}
		for (; row < tableScroll; row++) {
			byte[][] entries;
			int entry;
			if (dialogX >= 3) {
				// In tournament mode every row reads entry drawCount of the group chosen by
				// listIndices[row].
				entries = seasonStats[seasonIndex][keeperMoves[row]];
				entry = cupIndex;
			} else {
				entries = squadStats[tableRow];
				entry = row;
			}
			columns = appendEntryText(entries[entry], columns);
		}
		// One panel row is drawn per expected entry, capped at 8, plus one for the message.
		drawStripedTable(15, 76, 145, 11, (pathIndex < 8 ? pathIndex : 8) + 1);
		int offset = (hashName(columns[1]) >> 1) + 4;
		drawTextBlock(columns[1], 88, 78, 2, 1, false);
		drawTextBlock(columns[0], 88 - offset, 78, 2, 2, false);
		drawTextBlock(columns[2], 88 + offset, 78, 2, 0, false);
		int messageId = 15663143;
		int messageY = 78 + Math.min(8, row) * 11;
		// After the loop, row equals recordCount. Once it reaches difficulty, the final message
		// and an extra line below it are shown instead of the header.
		if (row == pathIndex) {
			messageId = 15663141;
			drawTextLine(new StringBuffer().append("\\").append(getString(15663142)).toString(), 88, messageY + 11 + 2, 2, 1, screenGraphics);
		} else {
			showHeader(1, true);
		}
		drawTextLine(getString(messageId), 88, messageY, 2, 1, screenGraphics);
		musicEnabled = true;
	}
}
