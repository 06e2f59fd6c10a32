import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen logic runs from static state. Each init method sets up a screen and sets nextState to its
 * update state. needsRedraw false asks the next update for a full repaint.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] SIZE_PAIRS = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
	public static int tickCount;
	public static int elapsed;
	public static int selectedIndex = -1;
	public static int scrollOffset = 0;
	public static Image backBuffer;
	public static int viewX;
	public static int viewY;
	public static int lastKey;
	public static int subState;
	public static int screenState;
	public static int[] cursorPos = new int[2];
	public static Sprite[] sprites = new Sprite[38];
	public static int gameMode;
	public static boolean needsRedraw;
	public static int stateTimer;
	public static int loadProgress;
	public static short[][] unitStats;
	public static short[][] unitData;
	public static String[] labels;
	public static byte[] cardIndex;
	public static int difficulty;
	public static short[] order;
	public static short[][] buildingStats;
	public static short[][] pairStats;
	public static short[] rankValues;
	public static int keyMask;
	public static String[] menuItems;
	public static String[][] labelTable;
	public static String menuTitle;
	public static byte[] optionIndex;
	public static byte[][] optionMeta;
	public static int drawFlags;
	public static int bestRank;
	public static int currentLevel;
	public static int recordCount;
	public static int bitmapCount;
	public static byte[][][] frameTable;
	public static byte[][][][] animTable;
	public static int bgWidth;
	public static int recordTimer;
	public static int drawCount;
	private static final byte[] PAIR_CATEGORY;
	public static short[] cursorLimit;
	public static short[] itemCount;
	public static int lastDelta;
	public static int activeList;
	public static byte[] listIndices;
	public static boolean quietLoad;
	public static int selectedUnit;
	public static Graphics graphics;
	public static byte nextState;

	private static void drawUnitDetail(int x, int y, int width, int index, boolean detailed) {
		if (detailed) {
			graphics.setClip(x, y, width, 80);
			drawPanelFrame(graphics, x, y, width, 80, 0, labels[index], 0, false);
			// Labels are offset by 11 from the rows of unitData, unitStats and buildingStats, so
			// index is shifted before those tables are read.
			index -= 11;
			int health;
			// Health comes from the selected unit while a card of this type is open in state 28.
			// Otherwise it comes from the unit table in modes 0 and 1, and from the building table
			// in later modes.
			if (screenState == 28 && cardIndex[0] == index) {
				health = unitData[selectedUnit][25];
			} else if (gameMode <= 1) {
				health = unitData[index][6] * 5;
			} else {
				health = buildingStats[index][8];
			}
			// This gives the bar the same scale as the stat rows, which draw stat << 1. For
			// example, with stat 10, a full 50 health draws (50 << 1) / 5 = 20, the same as 10 <<
			// 1.
			int healthBar = (health << 1) / 5;
			setBaseFont(2);
			drawUnitIcon(index, x + width - 5, y + 7, false, true);
			setBaseFont(0);
			y += 21;
			for (int row = 0; row < 5; row++, y += 10) {
				if (row == 0) {
					drawTextLine(readString(15138826), x + 6, y, 2, 0, graphics);
					drawBar(x + 55, y, 41, 8, healthBar);
					String current = new StringBuffer().append("").append(health).toString();
					String text = new StringBuffer().append(current).append(" / ").append(unitData[index][6] * 5).toString();
					drawTextLine(text, x + 99, y, 2, 0, graphics);
				} else {
					int stat;
					// A result of 8 leaves the row blank, though y still advances.
					if ((stat = computeDelta(row, index)) != 8) {
						drawTextLine(readString(15138827 + stat), x + 6, y, 2, 0, graphics);
						drawBar(x + 55, y, 41, 8, unitData[index][7 + stat] << 1);
						String text = new StringBuffer().append("").append(unitData[index][7 + stat] * 5).toString();
						drawTextLine(text, x + 99, y, 2, 0, graphics);
					}
				}
			}
		} else {
			String name = new StringBuffer().append(labels[index]).append("  -  ").toString();
			String title = new StringBuffer().append(name).append(readString(unitStats[index][15] == 0 ? 15466528 : 15466527)).toString();
			graphics.setClip(x, y, width, 70);
			drawPanelFrame(graphics, x, y, width, 70, 0, title, 0, false);
			drawTextLine(new StringBuffer().append("^").append(readString(15466529)).toString(), x + 99, y + 7, 2, 0, graphics);
			y += 21;
			for (int row = 0; row < 4; row++, y += 10) {
				drawTextLine(readString(15466523 + row), x + 8, y, 2, 0, graphics);
				drawBar(x + 55, y, 41, 8, unitStats[index][11 + row] << 1);
				drawTextLine(new StringBuffer().append("").append(unitStats[index][11 + row] * 5).toString(), x + 99, y, 2, 0, graphics);
			}
		}
	}

	private static void drawScrollArrows(int x, int top, int bottom, int list, int reserved, boolean always, boolean restoreBackground) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(16777215);
		x -= 4;
		// Up arrow while the list is scrolled down
		if (always || cursorLimit[list] > 0) {
			// The arrow area is first repainted from backBuffer so an arrow drawn earlier does not
			// stay visible. The clip limits the full-screen blit to that small rectangle.
			if (restoreBackground) {
				graphics.setClip(x, top - 1, 10, 8);
				// Anchor 20 is TOP | LEFT, so the back buffer is drawn at the screen origin.
				graphics.drawImage(backBuffer, 0, 0, 20);
			}
			sprites[7].drawFrame(graphics, 10, x, top, 8);
		}
		// Down arrow while more entries follow
		if (always || cursorLimit[list] < itemCount[list] - reserved) {
			if (restoreBackground) {
				graphics.setClip(x, bottom - 7, 10, 8);
				graphics.drawImage(backBuffer, 0, 0, 20);
			}
			sprites[7].drawFrame(graphics, 10, x, bottom - 6, 4);
		}
		// The full-screen clip is restored so later drawing is not confined to the last arrow
		// rectangle.
		graphics.setClip(0, 0, 176, 220);
	}

	private static void drawStatusLine(int y) {
		// The status line is drawn only while bit 0x20000 of drawFlags is set.
		if ((drawFlags & 0x20000) == 0) {
			return;
		}
		// activeList nonzero always selects the third string. Otherwise the second string is used
		// only while nextState is 68 or 70 and lastDelta is not negative.
		drawTextLine(readString(activeList == 0 ? nextState != 68 && nextState != 70 || lastDelta < 0 ? 15466512 : 15466513 : 15466514), 88, y, 2, 1, graphics);
	}

	private static void initSelection() {
		menuTitle = readString(15663106);
		cursorLimit[0] = 0;
		// A level index beyond the available count falls back to the first page.
		if (currentLevel >= bitmapCount) {
			cursorPos[0] = 0;
		} else {
			cursorPos[0] = currentLevel;
		}
		// Fifteen entries with ten visible rows match the scroll cap of 5 in updateLevelSelection.
		itemCount[0] = 15;
		needsRedraw = false;
		nextState = 38;
	}

	private static void updateLevelSelection() {
		if (!needsRedraw) {
			drawScreen(1);
			drawMessageBox();
			needsRedraw = true;
		}
		drawLevelLabel(88, 62, cursorPos[0] + 1, true);
		if ((keyMask & 0x80020) != 0) {
			// Left and right wrap around the bitmapCount pages. A move that wraps keeps the
			// current scroll offset, and any other move resets it.
			if (--cursorPos[0] < 0) {
				cursorPos[0] = bitmapCount - 1;
			} else {
				cursorLimit[0] = 0;
			}
			// Clearing needsRedraw makes the next update repaint the whole screen before the label
			// is drawn again.
			needsRedraw = false;
			return;
		}
		if ((keyMask & 0x100080) != 0) {
			if (++cursorPos[0] >= bitmapCount) {
				cursorPos[0] = 0;
			} else {
				cursorLimit[0] = 0;
			}
			needsRedraw = false;
			return;
		}
		if ((keyMask & 0x200200) != 0) {
			// The scroll offset stays in the range 0 to 5, which keeps cursorLimit + 10 within the
			// 15 rows that drawMessageBox reads.
			if (++cursorLimit[0] > 5) {
				cursorLimit[0]--;
			}
			needsRedraw = false;
			return;
		}
		if ((keyMask & 0x40008) != 0) {
			if (--cursorLimit[0] < 0) {
				cursorLimit[0] = 0;
			}
			needsRedraw = false;
			return;
		}
		if ((keyMask & 0x8000) != 0) {
			playTrack(15, false);
			System.gc();
			needsRedraw = false;
			cursorPos[0] = 0;
			nextState = 24;
		}
	}

	private static void drawLevelLabel(int x, int y, int level, boolean highlighted) {
		String levelName = levelName(level);
		if (highlighted) {
			drawTextBox(levelName, x, y + 1, 4, -1, true, true, true, false);
		}
		drawTextLine(new StringBuffer().append("\\").append(levelName).toString(), x, y, 2, 1, graphics);
	}

	private static void drawMessageBox() {
		String[] columns = {"", "", ""};
		// Reads ten rows starting at the scroll offset, so each page in frameTable needs at least
		// cursorLimit + 10 rows.
		for (int row = cursorLimit[0]; row < cursorLimit[0] + 10; row++) {
			columns = appendEntryText(frameTable[cursorPos[0]][row], columns);
		}
		drawPanel(graphics, 15, 76, 145, 126, 0, true);
		setSpacingDefaults();
		// The left and right columns are placed offset pixels either side of the centre column at
		// 88, so the three columns line up around the separator text.
		int offset = (hashName(columns[1]) >> 1) + 4;
		drawTextBlock(columns[1], 88, 84, 2, 1, false);
		drawTextBlock(columns[0], 88 - offset, 84, 2, 2, false);
		drawTextBlock(columns[2], 88 + offset, 84, 2, 0, false);
		drawScrollArrows(88, 76, 202, 0, 10, false, false);
	}

	private static void initOptionsMenu() {
		loadUnit(229);
		finishLoad();
		menuTitle = readString(15663150);
		menuItems = new String[3];
		menuItems[0] = readString(15663112);
		menuItems[1] = readString(15663113);
		menuItems[2] = readString(15663114);
		cursorPos[0] = 0;
		needsRedraw = false;
		nextState = 54;
	}

	private static void drawGrid(int x, int y, int width, int height, int cells) {
		graphics.setColor(10040064);
		graphics.setClip(0, 0, 176, 220);
		graphics.drawRect(x, y, width, height);
		// Integer division drops any remainder, so a width that is not a multiple of cells leaves
		// a wider last cell. For example, 84 / 7 gives 12.
		int cellWidth = width / cells;
		int middle = height >> 1;
		int lineX = 0;
		for (int i = 1; i < cells; i++) {
			lineX += cellWidth;
			graphics.drawLine(x + lineX, y, x + lineX, y + height);
		}
		graphics.drawLine(x, y + middle, x + width, y + middle);
	}

	private static void updateSettingsScreen() {
		if (!needsRedraw) {
			drawScreen(1);
			setBaseFont(3);
			drawTextLine(menuItems[cursorPos[0]], 88, 62, 2, 1, graphics);
			drawTextBox(menuItems[cursorPos[0]], 88, 63, 4, -1, true, false, true, false);
			setSpacing(-2, 3, 12);
			int columnStep = 0;
			int rowStep = 0;
			int left = 25;
			int cells = 7;
			// Page 0 lays groups out two per row with 5-cell grids. Page 1 stacks them with 7-cell
			// grids. Page 2 keeps rowStep at 0, so every group is drawn at the same height.
			if (cursorPos[0] == 0) {
				columnStep = 87;
				rowStep = 60;
				left = 5;
				cells = 5;
			} else if (cursorPos[0] == 1) {
				columnStep = 88;
				rowStep = 60;
			}
			if (cursorPos[0] < 2) {
				drawTextLine(new StringBuffer().append(">").append(readString(15007748)).append(" ").append(readString(15007750)).toString(), 88, 80,
						2, 1, graphics);
				drawTextLine(new StringBuffer().append(">").append(readString(15007749)).append(" ").append(readString(15007750)).toString(), 88,
						80 + rowStep, 2, 1, graphics);
			}
			if (cursorPos[0] == 2) {
				drawTextLine(new StringBuffer().append(">").append(readString(15663114)).toString(), 88, 80, 2, 1, graphics);
			}
			int groupCount = animTable[cursorPos[0]].length;
			for (int group = 0; group < groupCount; group++) {
				int offsetX = 0;
				int offsetY = (group & 1) * rowStep;
				if (cursorPos[0] == 0) {
					offsetX = (group & 1) * columnStep;
					offsetY = (group >> 1) * rowStep;
				}
				drawGrid(left + 20 + offsetX, 92 + offsetY, cells * 12, 24, cells);
				byte home = animTable[cursorPos[0]][group][0][0];
				byte away = animTable[cursorPos[0]][group][0][1];
				// The label position is taken before offsetX grows with each drawn score, so the
				// team names stay at the start of the group.
				int labelX = offsetX;
				for (int match = 0; match < animTable[cursorPos[0]][group].length; match++) {
					// Only played matches with a nonzero score are drawn. Each one fills the next
					// 12-pixel grid cell.
					if (animTable[cursorPos[0]][group][match][2] == 1
							&& (animTable[cursorPos[0]][group][match][3] != 0 || animTable[cursorPos[0]][group][match][4] != 0)) {
						// Scores are shown from the first team's side
						if (home == animTable[cursorPos[0]][group][match][0]) {
							drawTextBlock(new StringBuffer().append(animTable[cursorPos[0]][group][match][3]).append("|")
									.append(animTable[cursorPos[0]][group][match][4]).toString(), left + 26 + offsetX, 94 + offsetY, 2, 1, false);
						} else {
							drawTextBlock(new StringBuffer().append(animTable[cursorPos[0]][group][match][4]).append("|")
									.append(animTable[cursorPos[0]][group][match][3]).toString(), left + 26 + offsetX, 94 + offsetY, 2, 1, false);
						}
						offsetX += 12;
					}
				}
				String prefix = "";
				String teams;
				// A first match with both team ids 0 stands for an undecided pairing and is shown
				// as "?|?".
				if (animTable[cursorPos[0]][group][0][0] == 0 && animTable[cursorPos[0]][group][0][1] == 0) {
					teams = "?|?";
				} else {
					if (home == bestRank) {
						prefix = new StringBuffer().append(prefix).append(">").toString();
					}
					String first = new StringBuffer().append(prefix).append(readString(8716318 + home)).append("|").toString();
					if (away == bestRank) {
						first = new StringBuffer().append(first).append(">").toString();
					}
					teams = new StringBuffer().append(first).append(readString(8716318 + away)).toString();
				}
				drawTextBlock(teams, left + 18 + labelX, 94 + offsetY, 2, 2, false);
			}
			setSpacingDefaults();
			needsRedraw = true;
			setBaseFont(0);
		}
		navigateMenu(524320, 1048704);
		// This is the union of the two masks passed to navigateMenu, so any left or right move
		// repaints the schedule for the new page.
		if ((keyMask & 0x1800a0) != 0) {
			needsRedraw = false;
		}
		if ((keyMask & 0x8000) != 0) {
			loadHint(229);
			playTrack(15, false);
			cursorPos[0] = 0;
			needsRedraw = false;
			nextState = 24;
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
		if (b == bestRank || b2 == bestRank) {
			array2[0] = new StringBuffer().append(array2[0]).append('>').toString();
			array2[1] = new StringBuffer().append(array2[1]).append('>').toString();
			array2[n] = new StringBuffer().append(array2[n]).append('>').toString();
		} else {
			array2[0] = new StringBuffer().append(array2[0]).append("~").toString();
			array2[1] = new StringBuffer().append(array2[1]).append("~").toString();
			array2[n] = new StringBuffer().append(array2[n]).append("~").toString();
		}
		array2[0] = new StringBuffer().append(array2[0]).append(readString(8716318 + b)).toString();
		if (array[n] == 1) {
			array2[0] = new StringBuffer().append(array2[0]).append(" (").append(array[3]).append(")").toString();
		}
		array2[1] = new StringBuffer().append(array2[1]).append(readString(15138824)).toString();
		array2[n] = new StringBuffer().append(array2[n]).append(readString(8716318 + b2)).toString();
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
		menuTitle = readString(15663122);
		if (gameMode == 3) {
			menuTitle = new StringBuffer().append(readString(15663145)).append(" ").append(menuTitle).toString();
		}
		optionIndex = new byte[2];
		labelTable = new String[2][];
		labelTable[0] = new String[2];
		labelTable[1] = new String[3];
		labelTable[0][0] = new StringBuffer().append(readString(15007748)).append(" ").append(readString(15007750)).toString();
		labelTable[0][1] = new StringBuffer().append(readString(15007749)).append(" ").append(readString(15007750)).toString();
		for (int id = 15007745; id < 15007748; id++) {
			labelTable[1][id - 15007745] = new StringBuffer().append(readString(id)).append(" ").append(readString(15007744)).toString();
		}
		// quietLoad is set only around buildStandings and is cleared right after it.
		quietLoad = true;
		buildStandings(3);
		quietLoad = false;
		cursorPos[0] = 0;
		needsRedraw = false;
		nextState = 40;
	}

	private static void updateSelection() {
		if (!needsRedraw) {
			drawScreen(1);
			drawStandings();
			needsRedraw = true;
		}
		drawTextBox(labelTable[cursorPos[0]][optionIndex[cursorPos[0]]], 88, 69 + cursorPos[0] * 11, 4, -1, true, true, true, true);
		if ((keyMask & 0x80020) != 0) {
			// Left and right cycle the option of the current row, and up and down cycle the rows.
			// All of them wrap at both ends.
			if (--optionIndex[cursorPos[0]] < 0) {
				optionIndex[cursorPos[0]] = (byte) (labelTable[cursorPos[0]].length - 1);
			}
			needsRedraw = false;
			return;
		}
		if ((keyMask & 0x100080) != 0) {
			if (++optionIndex[cursorPos[0]] >= labelTable[cursorPos[0]].length) {
				optionIndex[cursorPos[0]] = 0;
			}
			needsRedraw = false;
			return;
		}
		if ((keyMask & 0x40008) != 0) {
			if (--cursorPos[0] < 0) {
				cursorPos[0] = labelTable.length - 1;
			}
			needsRedraw = false;
			return;
		}
		if ((keyMask & 0x200200) != 0) {
			if (++cursorPos[0] >= labelTable.length) {
				cursorPos[0] = 0;
			}
			needsRedraw = false;
			return;
		}
		if ((keyMask & 0x8000) != 0) {
			// Leaving the screen drops the standings tables. initStandings must rebuild them
			// before drawStandings runs again.
			optionIndex = null;
			labelTable = null;
			optionMeta = null;
			pairStats = null;
			order = null;
			rankValues = null;
			loadHint(229);
			finishLoad();
			playTrack(15, false);
			cursorPos[0] = 0;
			needsRedraw = false;
			nextState = 24;
		}
	}

	private static void drawStandings() {
		if (!needsRedraw) {
			fillBackground(16);
			drawPanel(graphics, 15, 60, 145, 38, 0, true);
			beginTable();
			drawPanelBorder(graphics, 15, 60, 145, 38, 0, 0);
		}
		for (int row = 0; row < labelTable.length; row++) {
			if (row == cursorPos[0]) {
				drawHighlight(graphics, 20, 60 + row * 11 + 8, 135, 9);
			}
			drawTextLine(labelTable[row][optionIndex[row]], 88, 60 + row * 11 + 8, 2, 1, graphics);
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
			if (optionIndex[0] * 3 + optionIndex[1] == PAIR_CATEGORY[order[i]]) {
				// Points are fixed point with 7 fractional bits: the high part is the whole number
				// and any nonzero low bits print as ".5". For example, 448 prints "3.5", 384
				// prints "3.0", and 0 prints "-".
				String pointsText = (pairStats[order[i]][3] == 0 ? new StringBuffer().append(points).append("-")
						: new StringBuffer().append(points).append(pairStats[order[i]][3] >> 7).append(".")
						.append((pairStats[order[i]][3] & 0x7f) != 0 ? 5 : 0)).toString();
				points = new StringBuffer().append(pointsText).append("|").toString();
				String marker;
				if (order[i] == bestRank) {
					marker = ">";
				} else {
					marker = "~";
				}
				String markedNames = new StringBuffer().append(names).append(marker).toString();
				ranks = new StringBuffer().append(ranks).append(++shown).append(".|").toString();
				names = new StringBuffer().append(markedNames).append(readString(8716318 + order[i])).append("|").toString();
				firstColumn = new StringBuffer().append(firstColumn).append(pairStats[order[i]][0]).append("|").toString();
				secondColumn = new StringBuffer().append(secondColumn).append(pairStats[order[i]][1]).append("|").toString();
				thirdColumn = new StringBuffer().append(thirdColumn).append(".").append(pairStats[order[i]][2]).append("|").toString();
			}
		}
		// The panel height grows by 11 per listed entry, plus 30 for the header and borders.
		drawPanelFrame(graphics, 15, 106, 145, 11 * shown + 30, 0, " ", 0, true);
		graphics.setClip(0, 0, 176, 220);
		drawTextLine(new StringBuffer().append("^").append(readString(15663162)).toString(), 65, 113, 2, 1, graphics);
		drawTextLine(new StringBuffer().append("^").append(readString(15663163)).toString(), 84, 113, 2, 1, graphics);
		drawTextLine(new StringBuffer().append("^").append(readString(15663164)).toString(), 100, 113, 2, 0, graphics);
		drawTextLine(new StringBuffer().append("^").append(readString(15663165)).toString(), 136, 113, 2, 1, graphics);
		drawTextLine(ranks, 21, 127, 2, 0, graphics);
		drawTextLine(names, 35, 127, 2, 0, graphics);
		drawTextBlock(firstColumn, 65, 127, 2, 1, false);
		drawTextBlock(secondColumn, 84, 127, 2, 1, false);
		drawTextLine(thirdColumn, 100, 127, 2, 0, graphics);
		drawTextBlock(points, 136, 127, 2, 1, false);
	}

	private static void initModeMenu() {
		loadUnit(239);
		loadUnit(230);
		finishLoad();
		int firstItem = 15663124;
		if (gameMode == 3) {
			menuItems = new String[4];
		} else {
			menuItems = new String[2];
			if (gameMode == 4) {
				firstItem = 15663126;
			}
		}
		menuTitle = readString(15663123);
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i] = readString(firstItem + i);
		}
		cursorPos[0] = 0;
		needsRedraw = false;
		nextState = 42;
	}

	private static void updateModeMenu() {
		drawScreen(65537);
		drawMenu(15, 110, 145, 12, false, null);
		navigateMenu(262184, 3146368);
		if ((keyMask & 0x410040) != 0) {
			playTrack(14, false);
			int choice = cursorPos[0];
			if (gameMode == 4) {
				// Mode 4 lists the last two of the same four strings that mode 3 shows, so its
				// choice is shifted by 2 to reach the same target states.
				choice += 2;
			}
			switch (choice) {
				case 0:
					nextState = 26;
					break;
				case 1:
					nextState = 29;
					break;
				case 2:
					nextState = 33;
					break;
				case 3:
					nextState = 31;
					break;
				default:
					break;
			}
			needsRedraw = false;
			subState = 1;
			return;
		}
		if ((keyMask & 0x8000) != 0) {
			System.gc();
			playTrack(15, false);
			needsRedraw = false;
			cursorPos[0] = 0;
			nextState = 24;
		}
	}

	private static void initRecordList() {
		if (gameMode >= 3) {
			// With bgWidth above 2 there is no record list to show, so control returns straight to
			// state 24.
			if (bgWidth > 2) {
				needsRedraw = false;
				nextState = 24;
				return;
			}
			prepareTournamentRecords();
		} else {
			// In modes 0 to 2 the list ends after 15 entries, the value drawRecordList compares
			// against.
			difficulty = 15;
		}
		recordCount = 0;
		recordTimer = 0;
		needsRedraw = false;
		Engine.eventPending = false;
		menuTitle = readString(15401011);
		nextState = 44;
	}

	private static void drawRecordList() {
		menuTitle = readString(15401011);
		drawScreen(0);
		drawLevelLabel(88, 61, currentLevel + 1, false);
		String[] columns = {"", "", ""};
		// At most the last eight entries are shown
		int row = 0;
		// For example, with 12 records, rows 4 to 11 are shown and the message sits at 78 + 8 * 11
		// = 166.
		if (recordCount > 8) {
			row = recordCount - 8;
		}
		for (; row < recordCount; row++) {
			byte[][] entries;
			int entry;
			if (gameMode >= 3) {
				// In tournament mode every row reads entry drawCount of the group chosen by
				// listIndices[row].
				entries = animTable[bgWidth][listIndices[row]];
				entry = drawCount;
			} else {
				entries = frameTable[currentLevel];
				entry = row;
			}
			columns = appendEntryText(entries[entry], columns);
		}
		// One panel row is drawn per expected entry, capped at 8, plus one for the message.
		drawRowPanel(15, 76, 145, 11, (difficulty < 8 ? difficulty : 8) + 1);
		int offset = (hashName(columns[1]) >> 1) + 4;
		drawTextBlock(columns[1], 88, 78, 2, 1, false);
		drawTextBlock(columns[0], 88 - offset, 78, 2, 2, false);
		drawTextBlock(columns[2], 88 + offset, 78, 2, 0, false);
		int messageId = 15663143;
		int messageY = 78 + Math.min(8, row) * 11;
		// After the loop, row equals recordCount. Once it reaches difficulty, the final message
		// and an extra line below it are shown instead of the header.
		if (row == difficulty) {
			messageId = 15663141;
			drawTextLine(new StringBuffer().append("\\").append(readString(15663142)).toString(), 88, messageY + 11 + 2, 2, 1, graphics);
		} else {
			showHeader(1, true);
		}
		drawTextLine(readString(messageId), 88, messageY, 2, 1, graphics);
		needsRedraw = true;
	}
}
