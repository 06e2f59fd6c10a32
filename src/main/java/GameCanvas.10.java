import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static final int[] sizeTable = { 6, 8, 5, 7, 4, 6, 2, 4,
											5, 6, 6, 8, 8, 10, 10, 12 };
	private static int pendingArg;
	public static int cursorY;
	public static int pressedKey = -1;
	public static int releasedKey = 0;
	public static int playerY;
	public static int playerSpeed;
	public static int playerAngle;
	public static int playerLane;
	public static int playerLap;
	public static int[][] arcPathSlopes = computeSlopeCoefs(arcPath);
	public static int ballX;
	public static int[] teamScores = new int[2];
	public static Sprite2 thirdObject;
	public static byte menuMode;
	public static int dialogX;
	public static int dialogY;
	public static boolean soundEnabled;
	public static boolean musicEnabled;
	public static boolean replayEnabled;
	public static int pendingState = -1;
	public static int aimY;
	public static short[][] textOffsets;
	public static short[][] textLengths;
	public static String[] menuTexts;
	public static String[] playerNames;
	public static String[] teamNames;
	public static byte[][] teamStats;
	public static byte[] lineupOrder;
	public static int homeScore;
	public static int awayScore;
	public static int homeFouls;
	public static int awayFouls;
	public static boolean firstHalf = true;
	public static Sprite cursorAnim;
	public static Sprite arrowAnim;
	public static byte[] pathFlags;
	public static int replayPos;
	public static int replaySpeed;
	public static boolean replaySaved = false;
	public static Sprite refereeAnim;
	public static Sprite whistleAnim;
	public static boolean showRadar = true;
	public static boolean showNames = false;
	public static boolean showStats = false;
	public static boolean statsReady;
	public static int[] radarX;
	public static int[] radarY;
	public static int radarCount;
	public static short[][] glyphWidths;
	public static int pageCount;
	public static int lineHeight;
	public static short[] eventTimes;
	public static int eventIndex;
	public static int heldSlot = -1;
	public static int splashTimer;
	public static int scrollX;
	public static int scrollY;
	public static Sprite glowAnim;
	public static Sprite selectionAnim;
	public static int zoomIndex;
	public static int zoomTimer = 0;
	public static int zoomTarget;
	public static int cornerCount;
	public static int wallRight;
	public static String saveTitle;
	public static int tableScroll;
	public static byte[] cupRounds;
	public static byte[] cupTeams;
	public static byte[] penaltyScores;
	public static Graphics screenGraphics;
	public static Sprite2[] drawList;

	// Shows the batting order of the batting team, starting at the current batter.
	private static void updateLineupScreen() {
		showNames = false;
		showRadar = false;
		if (!musicEnabled) {
			screenGraphics.setClip(0, 0, 176, 220);
			updateCamera(88, 110);
		}
		drawLabeledPanel(screenGraphics, 24, 45, 120, 130, 0,
				"^" + playerNames[awayScore] + " " + getString(15204405), 1, true);
		for (int row = 0; row < 9; row++) {
			int slot;
			// Wraps the order so the list starts at the current batter, e.g. current batter 7 and
			// row 4 give slot 11 - 9 = 2. A negative sum is clamped to slot 0.
			if ((slot = pathFlags[awayScore] + row) > 8) {
				slot -= 9;
			} else if (slot < 0) {
				slot = 0;
			}
			// Players are stored in blocks of 20 per team, and battingOrder holds indexes within
			// the team's block.
			int player = awayScore * 20 + teamStats[awayScore][slot];
			drawTextLine((row + 1) + "- " + menuTexts[player], 58, 67 + 11 * row, 2, 0, screenGraphics);
		}
		screenGraphics.setClip(0, 0, 176, 220);
		showHeader(67108864, false);
		// Leaves on one of the masked keys or when the tick count reaches 40. The counter is
		// raised after this check.
		if ((cornerCount & 0x410040) != 0 || ballX == 40) {
			setGameState(56);
		}
		ballX++;
	}

	private static void resetPlayState() {
		showNames = false;
		replaySaved = false;
		clearFlyers();
		fullReset();
		soundEnabled = homeScore != 0;
		for (int unit = 1; unit <= 9; unit++) {
			drawList[unit].action = 0;
			drawList[unit].x = 0;
			drawList[unit].y = 0;
		}
		setGameState(soundEnabled ? 5 : 0);
	}

	private static void updateFieldIntro() {
		if (ballX >= 120) {
			drawUnitNames();
		}
		drawFieldMarkers();
		renderFrame();
		String teamLine = ">" + playerNames[homeScore];
		String hintLine = ">" + getString(15204404);
		int width = Math.max(hashName(teamLine), hashName(hintLine)) + 12;
		// Shift binds looser than minus, so this is (176 - width) / 2 and the panel is centered.
		// For example, width 100 gives x 38.
		drawPanel(screenGraphics, 176 - width >> 1, 181, width, 37, 0, true);
		drawTextLine(teamLine, 88, 190, 2, 1, screenGraphics);
		drawTextLine(hintLine, 88, 200, 2, 1, screenGraphics);
		screenGraphics.setClip(0, 0, 176, 220);
		showHeader(67108864, false);
	}

	// Unit positions are fixed point with 7 fractional bits.
	private static void drawUnitNames() {
		// The world is shifted by the camera for the name pass. The matching translate below must
		// undo it, or later drawing is offset.
		screenGraphics.translate(-playerLane, -playerLap);
		for (int unit = 1; unit <= 9; unit++) {
			// Positions are shifted down 7 bits to pixels. Names sit 33 pixels above the unit.
			drawTextLine(menuTexts[drawList[unit].playerId], drawList[unit].x >> 7, (drawList[unit].y >> 7) - 33, 2, 1, screenGraphics);
		}
		screenGraphics.translate(playerLane, playerLap);
	}

	private static void focusUnit(int unit, int action) {
		clearFieldersReady();
		drawList[unit].focused = true;
		thirdObject.x = drawList[unit].x;
		thirdObject.y = drawList[unit].y;
		thirdObject.visible = true;
		thirdObject.enabled = true;
		Sprite2.target.enabled = true;
		drawList[unit].setAction(action);
	}

	private static void drawFieldMarkers() {
		cursorAnim.drawFrame(screenGraphics, 0, 528 - playerLane, 508 - playerLap, 0, 0, 0);
		cursorAnim.drawFrame(screenGraphics, 1, 732 - playerLane, 508 - playerLap, 0, 0, 0);
	}

	private static void enterEndState() {
		showNames = false;
		if (dialogX == 5) {
			endOfRound();
		}
		showRadar = false;
		musicEnabled = false;
		loadUnit(236);
		finishLoad();
		saveTitle = getString(15204406);
		setGameState(58);
		ballX = 0;
		if (dialogX == 5) {
			endOfRound();
		}
	}

	// Pages of the game summary: 0 overview, 1/2 pitchers of each team, 10/20 pitching and 11/21 batting stats.
	private static void updateGameSummary() {
		showNames = false;
		showRadar = false;
		if (!musicEnabled) {
			// A tie counts as a loss for the first team.
			boolean firstTeamWon = eventTimes[homeFouls] > eventTimes[awayFouls];
			drawScreen(0x10000 | (ballX > 0 ? 1 : 0));
			switch (ballX) {
				case 0:
					setBaseFont(3);
					drawPageSelector(30, 78);
					setBaseFont(0);
					drawTeamSummary(screenGraphics, 17, 112, 142, awayFouls, homeFouls, !firstTeamWon);
					drawTeamSummary(screenGraphics, 17, 156, 142, homeFouls, awayFouls, firstTeamWon);
					break;
				case 1:
					drawPitcherDetails(screenGraphics, homeFouls, firstTeamWon, 8, 66);
					break;
				case 2:
					drawPitcherDetails(screenGraphics, awayFouls, !firstTeamWon, 8, 66);
					break;
				case 10:
					drawPitchingStats(screenGraphics, homeFouls, 8, 66);
					break;
				case 11:
					drawBattingStats(screenGraphics, homeFouls, 8, 66);
					break;
				case 20:
					drawPitchingStats(screenGraphics, awayFouls, 8, 66);
					break;
				case 21:
					drawBattingStats(screenGraphics, awayFouls, 8, 66);
					break;
				default:
					break;
			}
		}
		// The page is drawn only when it has just changed. skipRedraw stays set while the page is
		// unchanged.
		int previousTick = ballX;
		if ((cornerCount & 0x8000) != 0) {
			// Back goes from 10 or 20 to 1 or 2, and from any other page to the previous one. Page
			// 0 stays put.
			switch (ballX) {
				case 0:
					break;
				case 10:
				case 20:
					ballX = ballX / 10;
					break;
				default:
					ballX = ballX - 1;
					break;
			}
		} else if ((cornerCount & 0x10040) != 0) {
			// Forward walks 0, 1, 2 and 10, 11, then 2, and 20, 21. Leaving page 2 or 21 ends the
			// summary.
			switch (ballX) {
				case 2:
				case 21:
					// endOfRound records no result from here (only from state 41): updateScoreScreen
					// recorded it before state 57.
					endOfRound();
					break;
				case 11:
					ballX = 2;
					break;
				default:
					ballX = ballX + 1;
					break;
			}
		} else if ((cornerCount & 0x1000) != 0) {
			// This key opens the stats pages of the pitcher page shown: 1 opens 10 and 2 opens 20.
			switch (ballX) {
				case 1:
				case 2:
					ballX = ballX * 10;
					break;
				default:
					break;
			}
		}
		musicEnabled = previousTick == ballX;
	}

	private static void drawTeamSummary(Graphics graphics, int x, int y, int width, int team, int opponent, boolean winner) {
		String label = getString(winner ? 15204407 : 15204409);
		// The role 1 pitcher is the default. A winner uses the recorded winning pitcher. In every
		// other case, including a winner with none recorded, the recorded losing pitcher is used
		// if set. The result must be a slot 0..8.
		int pitcher = findPitcherByRole(team, 1);
		if (winner && cupRounds[team] != -1) {
			pitcher = cupRounds[team];
		} else if (cupTeams[team] != -1) {
			pitcher = cupTeams[team];
		}
		// Pitcher names start at entry 11 of the team's 20 name block. Pitcher stats use 9 rows
		// per team.
		int nameIndex = team * 20 + 11 + pitcher;
		int statIndex = team * 9 + pitcher;
		drawHeaderWithLabels(graphics, x, y, width, team, menuTexts[nameIndex], label, 4);
		short middleValue = textLengths[statIndex][23];
		short leftValue = textLengths[statIndex][20];
		int opponentTotal = 0;
		for (int slot = 0; slot < 9; slot++) {
			int player = opponent * 20 + teamStats[opponent][slot];
			// Sums columns 21 to 24 of the opponent's nine batters, the same combined value
			// drawBattingStats shows per row.
			opponentTotal += textOffsets[player][21] + textOffsets[player][22] + textOffsets[player][23] + textOffsets[player][24];
		}
		drawNameBox(graphics, x - 1, y + 13, 1, 15204412, Integer.toString(leftValue));
		drawNameBox(graphics, x + 57, y + 13, 1, 15204413, Integer.toString(middleValue));
		drawNameBox(graphics, x + 115, y + 13, 0, 15204414, Integer.toString(opponentTotal));
	}

	// Fills the width with 60 pixel wide tiles; the last one is aligned to the right edge.
	private static void drawDivider(Graphics graphics, int x, int y, int width) {
		int end = x + width;
		// Example: width 135 draws tiles at x and x + 60, then a last one at end - 60 = x + 75,
		// overlapping the second. A width under 60 draws one tile starting left of x.
		for (; x + 60 <= end; x += 60) {
			glowAnim.drawFrame(graphics, 1, x, y, 0, 0, 0);
		}
		if (x < end) {
			glowAnim.drawFrame(graphics, 1, end - 60, y, 0, 0, 0);
		}
	}

	private static void drawPanelHeader(Graphics graphics, int x, int y, int width, int team) {
		// The palette is left set on the shared sprite after this call.
		glowAnim.paletteIndex = team;
		glowAnim.drawFrame(graphics, 0, x, y, 0, 0, 0);
		drawTextLine("\\" + teamNames[team], x + 12 + 1, y + 2, 2, 1, screenGraphics);
		drawDivider(graphics, x + 26, y + 11, width - 26);
	}

	private static void drawHeaderWithLabels(Graphics graphics, int x, int y, int width, int team, String name, String label, int icon) {
		drawPanelHeader(graphics, x, y, width, team);
		drawTextLine("\\" + name, x + 26, y + 1, 2, 0, screenGraphics);
		drawTextLine("\\" + label, x + 130, y + 1, 2, 2, screenGraphics);
		// Only icon frames 4 and 5 are drawn. Other values leave the label bare.
		if (icon == 5 || icon == 4) {
			selectionAnim.drawFrame(graphics, icon, x + 131, y, 0, 0, 0);
		}
	}

	// Returns the slot of the team's pitcher with the given role, or -1.
	private static int findPitcherByRole(int team, int role) {
		int found = -1;
		int base = team * 9;
		// The first slot with the role wins.
		for (int slot = 0; slot < 9; slot++) {
			if (textLengths[base + slot][26] == role) {
				found = slot;
				break;
			}
		}
		return found;
	}

	private static void drawPitcherDetails(Graphics graphics, int team, boolean winner, int x, int y) {
		setBaseFont(3);
		drawPanelHeader(graphics, x, y, 161, team);
		int pitcher = findPitcherByRole(team, 1);
		// Picks the pitcher by the same rule as drawTeamSummary.
		if (winner && cupRounds[team] != -1) {
			pitcher = cupRounds[team];
		} else if (cupTeams[team] != -1) {
			pitcher = cupTeams[team];
		}
		String label = getString(winner ? 15204408 : 15204410);
		String record = "";
		if (dialogX >= 2) {
			// The stored record is updated here with this game's result. For example, 3-2 shows as
			// 4-2 for the winner and 3-3 for the loser.
			int wins = glyphWidths[team * 9 + pitcher][0] + (winner ? 1 : 0);
			short losses = glyphWidths[team * 9 + pitcher][1];
			record = " (" + wins + "-" + (losses + (winner ? 0 : 1)) + ")";
		}
		int lineY = y + 21;
		drawTextLine(label + ":", x + 24, lineY, 2, 2, screenGraphics);
		drawTextLine(menuTexts[team * 20 + 11 + pitcher] + record, x + 26, lineY, 2, 0, screenGraphics);
		int role = 1;
		short pitcherRole = textLengths[team * 9 + pitcher][26];
		int other;
		// Roles 1 to 3 are scanned in order, and the scan stops at the first role no pitcher
		// holds. The pitcher already named, and any with column 24 at zero, are skipped.
		while (role <= 3 && (other = findPitcherByRole(team, role)) != -1) {
			if (role != pitcherRole && textLengths[team * 9 + other][24] > 0) {
				String count = "";
				if (dialogX >= 2) {
					// Adds one so the count includes this game.
					int value = glyphWidths[team * 9 + other][7] + 1;
					count = " (" + value + ")";
				}
				lineY += 11;
				drawTextLine(getString(15204411) + ":", x + 24, lineY, 2, 2, screenGraphics);
				drawTextLine(menuTexts[team * 20 + 11 + other] + count, x + 26, lineY, 2, 0, screenGraphics);
			}
			role++;
		}
		int firstListY = y + 58;
		int secondListY = y + 106;
		int firstCount = 0;
		int secondCount = 0;
		for (int slot = 0; slot < 9; slot++) {
			int player = team * 20 + teamStats[team][slot];
			short firstStat = textOffsets[player][24];
			short secondStat = textOffsets[player][28];
			// The two lists are capped at 4 and 2 names so they stay within their areas.
			if (firstStat > 0 && firstCount < 4) {
				firstCount++;
				drawTextLine(menuTexts[player] + " (" + firstStat + " " + getString(15138837) + ")", x + 45, firstListY, 2, 0, screenGraphics);
				firstListY += 11;
			}
			if (secondStat > 0 && secondCount < 2) {
				secondCount++;
				drawTextLine(menuTexts[player] + " (" + secondStat + " " + getString(15138839) + ")", x + 66, secondListY, 2, 0, screenGraphics);
				secondListY += 11;
			}
		}
		// Labels are drawn after the lists, at each list's first row, and only if the list has
		// names.
		if (firstCount > 0) {
			drawTextLine(getString(15204367) + ":", x + 43, y + 58, 2, 2, screenGraphics);
		}
		if (secondCount > 0) {
			drawTextLine(getString(15204368) + ":", x + 64, y + 106, 2, 2, screenGraphics);
		}
		setBaseFont(0);
		drawTextLine(getString(15204415), x + 80, y + 129, 2, 1, screenGraphics);
	}

	private static void drawPitchingStats(Graphics graphics, int team, int x, int y) {
		drawPanelHeader(graphics, x, y, 161, team);
		selectionAnim.drawFrame(graphics, 4, x + 27, y, 0, 0, 0);
		setBaseFont(3);
		drawTextLine(getString(15204416), x + 83, y, 2, 1, screenGraphics);
		drawTextLine(getString(15204417), x + 101, y, 2, 1, screenGraphics);
		drawTextLine(getString(15204418), x + 119, y, 2, 1, screenGraphics);
		drawTextLine(getString(15204419), x + 137, y, 2, 1, screenGraphics);
		y += 16;
		for (int slot = 0; slot < 9; slot++) {
			int nameIndex = team * 20 + 11 + slot;
			int statIndex = team * 9 + slot;
			short firstStat;
			// Only pitchers with a nonzero column 20 get a row, so rows are packed with no gaps.
			if ((firstStat = textLengths[statIndex][20]) > 0) {
				drawTextLine(menuTexts[nameIndex], x - 1, y, 2, 0, screenGraphics);
				drawTextLine(Integer.toString(firstStat), x + 83, y, 2, 1, screenGraphics);
				drawTextLine(Integer.toString(textLengths[statIndex][21]), x + 101, y, 2, 1, screenGraphics);
				drawTextLine(Integer.toString(textLengths[statIndex][22]), x + 119, y, 2, 1, screenGraphics);
				drawTextLine(Integer.toString(textLengths[statIndex][23]), x + 137, y, 2, 1, screenGraphics);
				y += 12;
			}
		}
		setBaseFont(0);
	}

	private static void drawBattingStats(Graphics graphics, int team, int x, int y) {
		drawPanelHeader(graphics, x, y, 161, team);
		selectionAnim.drawFrame(graphics, 5, x + 27, y, 0, 0, 0);
		setBaseFont(3);
		drawTextLine(getString(15204420), x + 65, y, 2, 1, screenGraphics);
		drawTextLine(getString(15204417), x + 81, y, 2, 1, screenGraphics);
		drawTextLine(getString(15204421), x + 101, y, 2, 1, screenGraphics);
		drawTextLine(getString(15204422), x + 119, y, 2, 1, screenGraphics);
		drawTextLine(getString(15204418), x + 137, y, 2, 1, screenGraphics);
		drawTextLine(getString(15204419), x + 155, y, 2, 1, screenGraphics);
		y += 15;
		// Totals are ints, so summing nine short values cannot wrap.
		int total19 = 0;
		int total20 = 0;
		int combinedTotal = 0;
		int total25 = 0;
		int total26 = 0;
		int total27 = 0;
		for (int slot = 0; slot < 9; slot++) {
			int player = team * 20 + teamStats[team][slot];
			drawTextLine(menuTexts[player], x - 1, y, 2, 0, screenGraphics);
			total19 += textOffsets[player][19];
			drawTextLine(Integer.toString(textOffsets[player][19]), x + 65, y, 2, 1, screenGraphics);
			total20 += textOffsets[player][20];
			drawTextLine(Integer.toString(textOffsets[player][20]), x + 81, y, 2, 1, screenGraphics);
			int combined = textOffsets[player][21] + textOffsets[player][22] + textOffsets[player][23] + textOffsets[player][24];
			combinedTotal += combined;
			drawTextLine(Integer.toString(combined), x + 101, y, 2, 1, screenGraphics);
			total25 += textOffsets[player][25];
			drawTextLine(Integer.toString(textOffsets[player][25]), x + 119, y, 2, 1, screenGraphics);
			total26 += textOffsets[player][26];
			drawTextLine(Integer.toString(textOffsets[player][26]), x + 137, y, 2, 1, screenGraphics);
			total27 += textOffsets[player][27];
			drawTextLine(Integer.toString(textOffsets[player][27]), x + 155, y, 2, 1, screenGraphics);
			y += 11;
		}
		// y is one row past the last batter. This puts the divider 13 pixels below the last row.
		int summaryY = y - 11 + 13;
		drawDivider(graphics, x, summaryY, 161);
		summaryY += 5;
		drawTextLine(getString(15204423), x + 2, summaryY, 2, 0, screenGraphics);
		drawTextLine(Integer.toString(total19), x + 65, summaryY, 2, 1, screenGraphics);
		drawTextLine(Integer.toString(total20), x + 81, summaryY, 2, 1, screenGraphics);
		drawTextLine(Integer.toString(combinedTotal), x + 101, summaryY, 2, 1, screenGraphics);
		drawTextLine(Integer.toString(total25), x + 119, summaryY, 2, 1, screenGraphics);
		drawTextLine(Integer.toString(total26), x + 137, summaryY, 2, 1, screenGraphics);
		drawTextLine(Integer.toString(total27), x + 155, summaryY, 2, 1, screenGraphics);
		setBaseFont(0);
	}

	private static void startPlay(int type) {
		showNames = false;
		radarCount = type;
		setVisibility(true);
		setFlyerEnabled(true);
		setFlyerDrawn(true);
		// The fielders are hidden in the pitching view (fullReset); the scene shows them at their
		// places.
		resetLevelLayout(true);
		showRadar = true;
		replaySaved = true;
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
				drawList[1].enabled = false;
				startX = 80640;
				startY = 47872;
				break;
			default:
				break;
		}
		// Units 7 and 8 share the start point and batting team. Type 5 keeps them active and uses
		// no overlay animations.
		drawList[7].setStart(startX, startY, awayScore);
		drawList[8].setEnd(startX, startY, awayScore);
		if (type != 5) {
			drawList[7].enabled = false;
			drawList[8].enabled = false;
			// The overlay animation pair depends on which team bats.
			if (awayScore == 0) {
				queueAnim(radarX, 3, true);
				queueAnim(radarY, 0, true);
			} else {
				queueAnim(radarX, 1, true);
				queueAnim(radarY, 2, true);
			}
		} else {
			drawList[7].enabled = true;
			drawList[8].enabled = true;
		}
		drawList[7].visible = true;
		drawList[8].visible = true;
		moveCamera(0, 0, drawList[7], false);
		Sprite2 hidden;
		if ((hidden = findRunnerAt(unitToHide, null)) != null) {
			hidden.enabled = false;
		}
		ballX = 0;
		setGameState(34);
	}

	private static void updatePlay() {
		showNames = false;
		ballX++;
		screenGraphics.setClip(0, 0, 176, 220);
		updateCamera(88, 110);
		if (radarCount != 5) {
			// Overlays follow units 7 and 8, converted to screen pixels by shifting 7 bits and
			// subtracting the camera.
			setAnimPosition(radarX, (drawList[7].x >> 7) - playerLane, (drawList[7].y >> 7) - playerLap);
			updateAndDrawSprite(radarX, screenGraphics);
			setAnimPosition(radarY, (drawList[8].x >> 7) - playerLane, (drawList[8].y >> 7) - playerLap);
			updateAndDrawSprite(radarY, screenGraphics);
		}
		boolean finished = false;
		// Animation 16 on unit 7 ends the play as if a key were pressed.
		if (drawList[7].state == 16) {
			queueAnim(radarX, 22, false);
			finished = true;
		}
		if (cornerCount != 0 || finished) {
			drawFieldMarkers();
			// Restores the starting pitchers, but leaves slots marked -1 untouched.
			if (penaltyScores[0] != -1) {
				penaltyScores[0] = lineupOrder[0];
			}
			if (penaltyScores[1] != -1) {
				penaltyScores[1] = lineupOrder[1];
			}
			ballX = 0;
			// Types 4 and 5 force the next reload.
			if (radarCount == 4 || radarCount == 5) {
				firstHalf = true;
			}
			replaySaved = false;
			startResult();
		}
	}

	private static void drawPlayBanner() {
		// Text spacing for drawTextBlock, as part 6's panel of the same layout sets it.
		setSpacingDefaults();
		drawPanel(screenGraphics, 26, 10, 123, 66, 0, false);
		String text;
		if (radarCount == 5) {
			// Type 5 names the fielding team's player at position 1. Other types name the current
			// batter. The logo palette follows the same team.
			text = getString(15204369) + menuTexts[homeScore * 20 + teamStats[homeScore][findPositionSlot(1)]];
		} else {
			int textId = radarCount == 0 ? 15204371 : 15204370;
			text = getString(textId) + menuTexts[awayScore * 20 + teamStats[awayScore][pathFlags[awayScore]]];
		}
		whistleAnim.paletteIndex = radarCount == 5 ? homeScore : awayScore;
		whistleAnim.drawFrame(screenGraphics, 1, 32, 18, 0, 0, 0);
		drawTextBlock(text, 76, 18, 2, 0, false);
		drawTextLine(getString(15204402), 88, 56, 2, 1, screenGraphics);
	}

	private static void startResult() {
		pendingState = 1;
		// Starts the counter at 1 with redraw skipped, so updateResult waits before drawing.
		ballX = 1;
		musicEnabled = true;
		setFlyerDrawn(false);
		setFlyerEnabled(false);
		drawList[1].enabled = false;
		drawList[2].enabled = false;
		thirdObject.visible = false;
		thirdObject.enabled = false;
		showRadar = false;
		showStats = true;
		statsReady = false;
		// The banner is loaded once and kept for later results.
		if (refereeAnim == null) {
			refereeAnim = loadLayer(3, 0, true);
			refereeAnim.prepareModules(0, 0, -1, -1);
			refereeAnim.clearRawData();
		}
		stopPlayersSafely();
		setGameState(62);
	}

	private static void updateResult() {
		showNames = false;
		resetInputFlags();
		// With the counter starting at 1, the third update switches state. A cleared skipRedraw
		// switches at once. The black screen and banner are drawn only at that switch.
		if (ballX++ >= 3 || !musicEnabled) {
			ballX = 0;
			setGameState(63);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
			refereeAnim.drawFrame(screenGraphics, 0, 88, 72, 0, 0, 0);
		}
	}
}
