import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static final int[] sizeTable = { 6, 8, 5, 7, 4, 6, 2, 4,
											5, 6, 6, 8, 8, 10, 10, 12 };
	private static int pendingTicks;
	public static int activeScreen;
	public static int selectedIndex = -1;
	public static int menuOffset = 0;
	public static int stateArgument;
	public static int previousState;
	public static int nextState;
	public static int cameraX;
	public static int cameraY;
	public static int[][] fontTable = computeSlopeCoefs(((GameCanvas) null).LEVEL_NAMES);
	public static int stateTick;
	public static int[] cursorPos = new int[2];
	public static Sprite2 cursor;
	public static byte gameMode;
	public static int progressLevel;
	public static int loadStep;
	public static boolean fieldingTeamIsSecond;
	public static boolean skipRedraw;
	public static boolean paused;
	public static int dialogIndex = -1;
	public static int loadTotal;
	public static short[][] batterStats;
	public static short[][] pitcherStats;
	public static String[] playerNames;
	public static String[] teamNames;
	public static String[] teamShortNames;
	public static byte[][] battingOrder;
	public static byte[] startingPitchers;
	public static int fieldingTeam;
	public static int battingTeam;
	public static int firstTeam;
	public static int secondTeam;
	public static boolean needsReload = true;
	public static Sprite fieldMarkers;
	public static Sprite backgroundSprite;
	public static byte[] currentBatter;
	public static int markerX;
	public static int markerY;
	public static boolean playInProgress = false;
	public static Sprite bannerSprite;
	public static Sprite teamLogo;
	public static boolean fieldVisible = true;
	public static boolean fullRepaint = false;
	public static boolean awaitingResult = false;
	public static boolean resultShown;
	public static int[] firstUnitAnim;
	public static int[] secondUnitAnim;
	public static int playType;
	public static short[][] pitcherRecords;
	public static int scrollX;
	public static int scrollY;
	public static short[] scores;
	public static int scrollLimit;
	public static int highlightedRow = -1;
	public static int rowCount;
	public static int columnCount;
	public static int pageIndex;
	public static Sprite panelSprite;
	public static Sprite iconSprite;
	public static int resultCode;
	public static int bonusCount = 0;
	public static int repeatDelay;
	public static int pressedKeys;
	public static int heldKeys;
	public static String statusText;
	public static int releasedKeys;
	public static byte[] winningPitchers;
	public static byte[] losingPitchers;
	public static byte[] activePitchers;
	public static Graphics screenGraphics;
	public static Sprite2[] units;

	// Shows the batting order of the batting team, starting at the current batter.
	private static void updateLineupScreen() {
		fullRepaint = false;
		fieldVisible = false;
		if (!skipRedraw) {
			screenGraphics.setClip(0, 0, 176, 220);
			drawField(88, 110);
		}
		drawTextBox(screenGraphics, 24, 45, 120, 130, 0,
				"^" + teamNames[battingTeam] + " " + getText(15204405), 1, true);
		for (int row = 0; row < 9; row++) {
			int slot;
			// Wraps the order so the list starts at the current batter, e.g. current batter 7 and
			// row 4 give slot 11 - 9 = 2. A negative sum is clamped to slot 0.
			if ((slot = currentBatter[battingTeam] + row) > 8) {
				slot -= 9;
			} else if (slot < 0) {
				slot = 0;
			}
			// Players are stored in blocks of 20 per team, and battingOrder holds indexes within
			// the team's block.
			int player = battingTeam * 20 + battingOrder[battingTeam][slot];
			drawText((row + 1) + "- " + playerNames[player], 58, 67 + 11 * row, 2, 0, screenGraphics);
		}
		screenGraphics.setClip(0, 0, 176, 220);
		drawSoftkeys(67108864, false);
		// Leaves on one of the masked keys or when the tick count reaches 40. The counter is
		// raised after this check.
		if ((pressedKeys & 0x410040) != 0 || stateTick == 40) {
			setState(56);
		}
		stateTick++;
	}

	private static void resetPlayState() {
		fullRepaint = false;
		playInProgress = false;
		clearSelection();
		resetTeamState();
		fieldingTeamIsSecond = fieldingTeam != 0;
		for (int unit = 1; unit <= 9; unit++) {
			units[unit].action = 0;
			units[unit].posX = 0;
			units[unit].posY = 0;
		}
		setState(fieldingTeamIsSecond ? 5 : 0);
	}

	private static void updateFieldIntro() {
		if (stateTick >= 120) {
			drawUnitNames();
		}
		drawFieldMarkers();
		drawActors();
		String teamLine = ">" + teamNames[fieldingTeam];
		String hintLine = ">" + getText(15204404);
		int width = Math.max(textWidth(teamLine), textWidth(hintLine)) + 12;
		// Shift binds looser than minus, so this is (176 - width) / 2 and the panel is centered.
		// For example, width 100 gives x 38.
		drawPanel(screenGraphics, 176 - width >> 1, 181, width, 37, 0, true);
		drawText(teamLine, 88, 190, 2, 1, screenGraphics);
		drawText(hintLine, 88, 200, 2, 1, screenGraphics);
		screenGraphics.setClip(0, 0, 176, 220);
		drawSoftkeys(67108864, false);
	}

	// Unit positions are fixed point with 7 fractional bits.
	private static void drawUnitNames() {
		// The world is shifted by the camera for the name pass. The matching translate below must
		// undo it, or later drawing is offset.
		screenGraphics.translate(-cameraX, -cameraY);
		for (int unit = 1; unit <= 9; unit++) {
			// Positions are shifted down 7 bits to pixels. Names sit 33 pixels above the unit.
			drawText(playerNames[units[unit].playerIndex], units[unit].posX >> 7, (units[unit].posY >> 7) - 33, 2, 1, screenGraphics);
		}
		screenGraphics.translate(cameraX, cameraY);
	}

	private static void focusUnit(int unit, int action) {
		resetCamera();
		units[unit].focused = true;
		cursor.posX = units[unit].posX;
		cursor.posY = units[unit].posY;
		cursor.visible = true;
		cursor.active = true;
		Sprite2.target.active = true;
		units[unit].startAction(action);
	}

	private static void drawFieldMarkers() {
		fieldMarkers.drawFrame(screenGraphics, 0, 528 - cameraX, 508 - cameraY, 0, 0, 0);
		fieldMarkers.drawFrame(screenGraphics, 1, 732 - cameraX, 508 - cameraY, 0, 0, 0);
	}

	private static void enterEndState() {
		fullRepaint = false;
		if (progressLevel == 5) {
			finishStep();
		}
		fieldVisible = false;
		skipRedraw = false;
		requestSound(236);
		clearBoard();
		statusText = getText(15204406);
		setState(58);
		stateTick = 0;
		if (progressLevel == 5) {
			finishStep();
		}
	}

	// Pages of the game summary: 0 overview, 1/2 pitchers of each team, 10/20 pitching and 11/21 batting stats.
	private static void updateGameSummary() {
		fullRepaint = false;
		fieldVisible = false;
		if (!skipRedraw) {
			// A tie counts as a loss for the first team.
			boolean firstTeamWon = scores[firstTeam] > scores[secondTeam];
			clearScreen(0x10000 | (stateTick > 0 ? 1 : 0));
			switch (stateTick) {
				case 0:
					setFont(3);
					drawTitle(30, 78);
					setFont(0);
					drawTeamSummary(screenGraphics, 17, 112, 142, secondTeam, firstTeam, !firstTeamWon);
					drawTeamSummary(screenGraphics, 17, 156, 142, firstTeam, secondTeam, firstTeamWon);
					break;
				case 1:
					drawPitcherDetails(screenGraphics, firstTeam, firstTeamWon, 8, 66);
					break;
				case 2:
					drawPitcherDetails(screenGraphics, secondTeam, !firstTeamWon, 8, 66);
					break;
				case 10:
					drawPitchingStats(screenGraphics, firstTeam, 8, 66);
					break;
				case 11:
					drawBattingStats(screenGraphics, firstTeam, 8, 66);
					break;
				case 20:
					drawPitchingStats(screenGraphics, secondTeam, 8, 66);
					break;
				case 21:
					drawBattingStats(screenGraphics, secondTeam, 8, 66);
					break;
				default:
					break;
			}
		}
		// The page is drawn only when it has just changed. skipRedraw stays set while the page is
		// unchanged.
		int previousTick = stateTick;
		if ((pressedKeys & 0x8000) != 0) {
			// Back goes from 10 or 20 to 1 or 2, and from any other page to the previous one. Page
			// 0 stays put.
			switch (stateTick) {
				case 0:
					break;
				case 10:
				case 20:
					stateTick = stateTick / 10;
					break;
				default:
					stateTick = stateTick - 1;
					break;
			}
		} else if ((pressedKeys & 0x10040) != 0) {
			// Forward walks 0, 1, 2 and 10, 11, then 2, and 20, 21. Leaving page 2 or 21 ends the
			// summary.
			switch (stateTick) {
				case 2:
				case 21:
					finishStep();
					break;
				case 11:
					stateTick = 2;
					break;
				default:
					stateTick = stateTick + 1;
					break;
			}
		} else if ((pressedKeys & 0x1000) != 0) {
			// This key opens the stats pages of the pitcher page shown: 1 opens 10 and 2 opens 20.
			switch (stateTick) {
				case 1:
				case 2:
					stateTick = stateTick * 10;
					break;
				default:
					break;
			}
		}
		skipRedraw = previousTick == stateTick;
	}

	private static void drawTeamSummary(Graphics graphics, int x, int y, int width, int team, int opponent, boolean winner) {
		String label = getText(winner ? 15204407 : 15204409);
		// The role 1 pitcher is the default. A winner uses the recorded winning pitcher. In every
		// other case, including a winner with none recorded, the recorded losing pitcher is used
		// if set. The result must be a slot 0..8.
		int pitcher = findPitcherByRole(team, 1);
		if (winner && winningPitchers[team] != -1) {
			pitcher = winningPitchers[team];
		} else if (losingPitchers[team] != -1) {
			pitcher = losingPitchers[team];
		}
		// Pitcher names start at entry 11 of the team's 20 name block. Pitcher stats use 9 rows
		// per team.
		int nameIndex = team * 20 + 11 + pitcher;
		int statIndex = team * 9 + pitcher;
		drawHeaderWithLabels(graphics, x, y, width, team, playerNames[nameIndex], label, 4);
		short middleValue = pitcherStats[statIndex][23];
		short leftValue = pitcherStats[statIndex][20];
		int opponentTotal = 0;
		for (int slot = 0; slot < 9; slot++) {
			int player = opponent * 20 + battingOrder[opponent][slot];
			// Sums columns 21 to 24 of the opponent's nine batters, the same combined value
			// drawBattingStats shows per row.
			opponentTotal += batterStats[player][21] + batterStats[player][22] + batterStats[player][23] + batterStats[player][24];
		}
		drawLabeledValue(graphics, x - 1, y + 13, 1, 15204412, Integer.toString(leftValue));
		drawLabeledValue(graphics, x + 57, y + 13, 1, 15204413, Integer.toString(middleValue));
		drawLabeledValue(graphics, x + 115, y + 13, 0, 15204414, Integer.toString(opponentTotal));
	}

	// Fills the width with 60 pixel wide tiles; the last one is aligned to the right edge.
	private static void drawDivider(Graphics graphics, int x, int y, int width) {
		int end = x + width;
		// Example: width 135 draws tiles at x and x + 60, then a last one at end - 60 = x + 75,
		// overlapping the second. A width under 60 draws one tile starting left of x.
		for (; x + 60 <= end; x += 60) {
			panelSprite.drawFrame(graphics, 1, x, y, 0, 0, 0);
		}
		if (x < end) {
			panelSprite.drawFrame(graphics, 1, end - 60, y, 0, 0, 0);
		}
	}

	private static void drawPanelHeader(Graphics graphics, int x, int y, int width, int team) {
		// The palette is left set on the shared sprite after this call.
		panelSprite.palette = team;
		panelSprite.drawFrame(graphics, 0, x, y, 0, 0, 0);
		drawText("\\" + teamShortNames[team], x + 12 + 1, y + 2, 2, 1, screenGraphics);
		drawDivider(graphics, x + 26, y + 11, width - 26);
	}

	private static void drawHeaderWithLabels(Graphics graphics, int x, int y, int width, int team, String name, String label, int icon) {
		drawPanelHeader(graphics, x, y, width, team);
		drawText("\\" + name, x + 26, y + 1, 2, 0, screenGraphics);
		drawText("\\" + label, x + 130, y + 1, 2, 2, screenGraphics);
		// Only icon frames 4 and 5 are drawn. Other values leave the label bare.
		if (icon == 5 || icon == 4) {
			iconSprite.drawFrame(graphics, icon, x + 131, y, 0, 0, 0);
		}
	}

	// Returns the slot of the team's pitcher with the given role, or -1.
	private static int findPitcherByRole(int team, int role) {
		int found = -1;
		int base = team * 9;
		// The first slot with the role wins.
		for (int slot = 0; slot < 9; slot++) {
			if (pitcherStats[base + slot][26] == role) {
				found = slot;
				break;
			}
		}
		return found;
	}

	private static void drawPitcherDetails(Graphics graphics, int team, boolean winner, int x, int y) {
		setFont(3);
		drawPanelHeader(graphics, x, y, 161, team);
		int pitcher = findPitcherByRole(team, 1);
		// Picks the pitcher by the same rule as drawTeamSummary.
		if (winner && winningPitchers[team] != -1) {
			pitcher = winningPitchers[team];
		} else if (losingPitchers[team] != -1) {
			pitcher = losingPitchers[team];
		}
		String label = getText(winner ? 15204408 : 15204410);
		String record = "";
		if (progressLevel >= 2) {
			// The stored record is updated here with this game's result. For example, 3-2 shows as
			// 4-2 for the winner and 3-3 for the loser.
			int wins = pitcherRecords[team * 9 + pitcher][0] + (winner ? 1 : 0);
			short losses = pitcherRecords[team * 9 + pitcher][1];
			record = " (" + wins + "-" + (losses + (winner ? 0 : 1)) + ")";
		}
		int lineY = y + 21;
		drawText(label + ":", x + 24, lineY, 2, 2, screenGraphics);
		drawText(playerNames[team * 20 + 11 + pitcher] + record, x + 26, lineY, 2, 0, screenGraphics);
		int role = 1;
		short pitcherRole = pitcherStats[team * 9 + pitcher][26];
		int other;
		// Roles 1 to 3 are scanned in order, and the scan stops at the first role no pitcher
		// holds. The pitcher already named, and any with column 24 at zero, are skipped.
		while (role <= 3 && (other = findPitcherByRole(team, role)) != -1) {
			if (role != pitcherRole && pitcherStats[team * 9 + other][24] > 0) {
				String count = "";
				if (progressLevel >= 2) {
					// Adds one so the count includes this game.
					int value = pitcherRecords[team * 9 + other][7] + 1;
					count = " (" + value + ")";
				}
				lineY += 11;
				drawText(getText(15204411) + ":", x + 24, lineY, 2, 2, screenGraphics);
				drawText(playerNames[team * 20 + 11 + other] + count, x + 26, lineY, 2, 0, screenGraphics);
			}
			role++;
		}
		int firstListY = y + 58;
		int secondListY = y + 106;
		int firstCount = 0;
		int secondCount = 0;
		for (int slot = 0; slot < 9; slot++) {
			int player = team * 20 + battingOrder[team][slot];
			short firstStat = batterStats[player][24];
			short secondStat = batterStats[player][28];
			// The two lists are capped at 4 and 2 names so they stay within their areas.
			if (firstStat > 0 && firstCount < 4) {
				firstCount++;
				drawText(playerNames[player] + " (" + firstStat + " " + getText(15138837) + ")", x + 45, firstListY, 2, 0, screenGraphics);
				firstListY += 11;
			}
			if (secondStat > 0 && secondCount < 2) {
				secondCount++;
				drawText(playerNames[player] + " (" + secondStat + " " + getText(15138839) + ")", x + 66, secondListY, 2, 0, screenGraphics);
				secondListY += 11;
			}
		}
		// Labels are drawn after the lists, at each list's first row, and only if the list has
		// names.
		if (firstCount > 0) {
			drawText(getText(15204367) + ":", x + 43, y + 58, 2, 2, screenGraphics);
		}
		if (secondCount > 0) {
			drawText(getText(15204368) + ":", x + 64, y + 106, 2, 2, screenGraphics);
		}
		setFont(0);
		drawText(getText(15204415), x + 80, y + 129, 2, 1, screenGraphics);
	}

	private static void drawPitchingStats(Graphics graphics, int team, int x, int y) {
		drawPanelHeader(graphics, x, y, 161, team);
		iconSprite.drawFrame(graphics, 4, x + 27, y, 0, 0, 0);
		setFont(3);
		drawText(getText(15204416), x + 83, y, 2, 1, screenGraphics);
		drawText(getText(15204417), x + 101, y, 2, 1, screenGraphics);
		drawText(getText(15204418), x + 119, y, 2, 1, screenGraphics);
		drawText(getText(15204419), x + 137, y, 2, 1, screenGraphics);
		y += 16;
		for (int slot = 0; slot < 9; slot++) {
			int nameIndex = team * 20 + 11 + slot;
			int statIndex = team * 9 + slot;
			short firstStat;
			// Only pitchers with a nonzero column 20 get a row, so rows are packed with no gaps.
			if ((firstStat = pitcherStats[statIndex][20]) > 0) {
				drawText(playerNames[nameIndex], x - 1, y, 2, 0, screenGraphics);
				drawText(Integer.toString(firstStat), x + 83, y, 2, 1, screenGraphics);
				drawText(Integer.toString(pitcherStats[statIndex][21]), x + 101, y, 2, 1, screenGraphics);
				drawText(Integer.toString(pitcherStats[statIndex][22]), x + 119, y, 2, 1, screenGraphics);
				drawText(Integer.toString(pitcherStats[statIndex][23]), x + 137, y, 2, 1, screenGraphics);
				y += 12;
			}
		}
		setFont(0);
	}

	private static void drawBattingStats(Graphics graphics, int team, int x, int y) {
		drawPanelHeader(graphics, x, y, 161, team);
		iconSprite.drawFrame(graphics, 5, x + 27, y, 0, 0, 0);
		setFont(3);
		drawText(getText(15204420), x + 65, y, 2, 1, screenGraphics);
		drawText(getText(15204417), x + 81, y, 2, 1, screenGraphics);
		drawText(getText(15204421), x + 101, y, 2, 1, screenGraphics);
		drawText(getText(15204422), x + 119, y, 2, 1, screenGraphics);
		drawText(getText(15204418), x + 137, y, 2, 1, screenGraphics);
		drawText(getText(15204419), x + 155, y, 2, 1, screenGraphics);
		y += 15;
		// Totals are ints, so summing nine short values cannot wrap.
		int total19 = 0;
		int total20 = 0;
		int combinedTotal = 0;
		int total25 = 0;
		int total26 = 0;
		int total27 = 0;
		for (int slot = 0; slot < 9; slot++) {
			int player = team * 20 + battingOrder[team][slot];
			drawText(playerNames[player], x - 1, y, 2, 0, screenGraphics);
			total19 += batterStats[player][19];
			drawText(Integer.toString(batterStats[player][19]), x + 65, y, 2, 1, screenGraphics);
			total20 += batterStats[player][20];
			drawText(Integer.toString(batterStats[player][20]), x + 81, y, 2, 1, screenGraphics);
			int combined = batterStats[player][21] + batterStats[player][22] + batterStats[player][23] + batterStats[player][24];
			combinedTotal += combined;
			drawText(Integer.toString(combined), x + 101, y, 2, 1, screenGraphics);
			total25 += batterStats[player][25];
			drawText(Integer.toString(batterStats[player][25]), x + 119, y, 2, 1, screenGraphics);
			total26 += batterStats[player][26];
			drawText(Integer.toString(batterStats[player][26]), x + 137, y, 2, 1, screenGraphics);
			total27 += batterStats[player][27];
			drawText(Integer.toString(batterStats[player][27]), x + 155, y, 2, 1, screenGraphics);
			y += 11;
		}
		// y is one row past the last batter. This puts the divider 13 pixels below the last row.
		int summaryY = y - 11 + 13;
		drawDivider(graphics, x, summaryY, 161);
		summaryY += 5;
		drawText(getText(15204423), x + 2, summaryY, 2, 0, screenGraphics);
		drawText(Integer.toString(total19), x + 65, summaryY, 2, 1, screenGraphics);
		drawText(Integer.toString(total20), x + 81, summaryY, 2, 1, screenGraphics);
		drawText(Integer.toString(combinedTotal), x + 101, summaryY, 2, 1, screenGraphics);
		drawText(Integer.toString(total25), x + 119, summaryY, 2, 1, screenGraphics);
		drawText(Integer.toString(total26), x + 137, summaryY, 2, 1, screenGraphics);
		drawText(Integer.toString(total27), x + 155, summaryY, 2, 1, screenGraphics);
		setFont(0);
	}

	private static void startPlay(int type) {
		fullRepaint = false;
		playType = type;
		enableHud(true);
		enableUnits(true);
		enableInput(true);
		resetAnimations();
		fieldVisible = true;
		playInProgress = true;
		int startX = 0;
		int startY = 0;
		// Unit 1 is hidden unless the type picks another. Types 1 to 3 hide units 1 to 3.
		int unitToHide = 1;
		switch (type) {
			case 0:
			case 4:
				// Positions are in 1/128 pixel. 80640 and 57600 are pixel 630, 450. Types 1 and 3
				// start 216 pixels right and left of 630 at y 377. Type 2 starts at 630, 305, and
				// type 5 at 630, 374.
				startX = 80640;
				startY = 57600;
				break;
			case 1:
				startX = 108288;
				startY = 48256;
				unitToHide = 1;
				break;
			case 2:
				startX = 80640;
				startY = 39040;
				unitToHide = 2;
				break;
			case 3:
				startX = 52992;
				startY = 48256;
				unitToHide = 3;
				break;
			case 5:
				units[1].active = false;
				startX = 80640;
				startY = 47872;
				break;
			default:
				break;
		}
		// Units 7 and 8 share the start point and batting team. Type 5 keeps them active and uses
		// no overlay animations.
		units[7].setStart(startX, startY, battingTeam);
		units[8].setEnd(startX, startY, battingTeam);
		if (type != 5) {
			units[7].active = false;
			units[8].active = false;
			// The overlay animation pair depends on which team bats.
			if (battingTeam == 0) {
				setAnimation(firstUnitAnim, 3, true);
				setAnimation(secondUnitAnim, 0, true);
			} else {
				setAnimation(firstUnitAnim, 1, true);
				setAnimation(secondUnitAnim, 2, true);
			}
		} else {
			units[7].active = true;
			units[8].active = true;
		}
		units[7].visible = true;
		units[8].visible = true;
		followUnit(0, 0, units[7], false);
		Sprite2 hidden;
		if ((hidden = findUnit(unitToHide, null)) != null) {
			hidden.active = false;
		}
		stateTick = 0;
		setState(34);
	}

	private static void updatePlay() {
		fullRepaint = false;
		stateTick++;
		screenGraphics.setClip(0, 0, 176, 220);
		drawField(88, 110);
		if (playType != 5) {
			// Overlays follow units 7 and 8, converted to screen pixels by shifting 7 bits and
			// subtracting the camera.
			setAnimationPosition(firstUnitAnim, (units[7].posX >> 7) - cameraX, (units[7].posY >> 7) - cameraY);
			drawAnimation(firstUnitAnim, screenGraphics);
			setAnimationPosition(secondUnitAnim, (units[8].posX >> 7) - cameraX, (units[8].posY >> 7) - cameraY);
			drawAnimation(secondUnitAnim, screenGraphics);
		}
		boolean finished = false;
		// Animation 16 on unit 7 ends the play as if a key were pressed.
		if (units[7].animation == 16) {
			setAnimation(firstUnitAnim, 22, false);
			finished = true;
		}
		if (pressedKeys != 0 || finished) {
			drawFieldMarkers();
			// Restores the starting pitchers, but leaves slots marked -1 untouched.
			if (activePitchers[0] != -1) {
				activePitchers[0] = startingPitchers[0];
			}
			if (activePitchers[1] != -1) {
				activePitchers[1] = startingPitchers[1];
			}
			stateTick = 0;
			// Types 4 and 5 force the next reload.
			if (playType == 4 || playType == 5) {
				needsReload = true;
			}
			playInProgress = false;
			startResult();
		}
	}

	private static void drawPlayBanner() {
		drawBackdrop();
		drawPanel(screenGraphics, 26, 10, 123, 66, 0, false);
		String text;
		if (playType == 5) {
			// Type 5 names the fielding team's player at position 1. Other types name the current
			// batter. The logo palette follows the same team.
			text = getText(15204369) + playerNames[fieldingTeam * 20 + battingOrder[fieldingTeam][orderSlotOfPosition(1)]];
		} else {
			int textId = playType == 0 ? 15204371 : 15204370;
			text = getText(textId) + playerNames[battingTeam * 20 + battingOrder[battingTeam][currentBatter[battingTeam]]];
		}
		teamLogo.palette = playType == 5 ? fieldingTeam : battingTeam;
		teamLogo.drawFrame(screenGraphics, 1, 32, 18, 0, 0, 0);
		drawTextLine(text, 76, 18, 2, 0, false);
		drawText(getText(15204402), 88, 56, 2, 1, screenGraphics);
	}

	private static void startResult() {
		dialogIndex = 1;
		// Starts the counter at 1 with redraw skipped, so updateResult waits before drawing.
		stateTick = 1;
		skipRedraw = true;
		enableInput(false);
		enableUnits(false);
		units[1].active = false;
		units[2].active = false;
		cursor.visible = false;
		cursor.active = false;
		fieldVisible = false;
		awaitingResult = true;
		resultShown = false;
		// The banner is loaded once and kept for later results.
		if (bannerSprite == null) {
			bannerSprite = loadSprite(3, 0, true);
			bannerSprite.configure(0, 0, -1, -1);
			bannerSprite.prepare();
		}
		stopSound();
		setState(62);
	}

	private static void updateResult() {
		fullRepaint = false;
		pollKeys();
		// With the counter starting at 1, the third update switches state. A cleared skipRedraw
		// switches at once. The black screen and banner are drawn only at that switch.
		if (stateTick++ >= 3 || !skipRedraw) {
			stateTick = 0;
			setState(63);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
			bannerSprite.drawFrame(screenGraphics, 0, 88, 72, 0, 0, 0);
		}
	}
}
