import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] sizeTable = new int[]{6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};

	public static Object[] resources;
	public static int cursorX;
	public static int cursorY;
	public static int pressedKey = -1;
	public static int releasedKey = 0;
	public static int viewScroll;
	public static byte[] levelBytes = new byte[2491];
	public static int playerY;
	public static int playerSpeed;
	public static int playerAngle;
	public static int playerLane;
	public static int ballX;
	public static int ballY;
	public static boolean objectsReady = false;
	public static int objectCount;
	public static int selectedObject;
	public static int dialogId = -1;
	public static int dialogX;
	public static boolean musicEnabled;
	public static int aimY;
	public static short[][] textLengths;
	public static short[] textIds;
	public static byte[] teamIds = new byte[2];
	public static byte[][] teamLineups;
	public static byte[] lineupOrder;
	public static Sprite popupAnim = null;
	public static int[] pathZ;
	public static int[] pathTime;
	public static byte[] pathFlags;
	public static byte[] fontHeights = {18, 25};
	public static int pathIndex;
	public static short[] fontWidths;
	public static short[][] glyphOffsets;
	public static short[][] glyphWidths;
	public static int lineHeight;
	public static short[] eventTimes;
	public static byte[] eventTypes;
	public static int cornerCount;
	private static int frameDelay;
	public static String saveTitle;
	public static int[] tablePoints;
	public static int[] tableGoals;
	public static int tableSize;
	public static int tableRow;
	public static int tableScroll;
	public static byte[] tableOrder;
	public static byte possessionTeam;
	public static byte[] squadOrder;
	public static int squadSize;
	public static byte[][][] squadStats;
	public static byte[][][][] seasonStats;
	public static int seasonIndex;
	public static int leagueIndex;
	public static int cupIndex;
	private static final byte[] fixtureSeeds;
	public static byte[] cupRounds;
	public static byte[] cupTeams;
	public static byte[] cupScores;
	public static byte[] cupWinners;
	public static byte[] penaltyScores;
	public static boolean penalties;
	public static byte[] penaltyOrder;
	public static byte[] penaltyResults;
	public static int penaltyRound;
	public static int penaltyShooter;
	public static byte[] keeperMoves;
	public static boolean keeperDived;
	public static Graphics screenGraphics;
	public static byte inputDelay;

	private static void tickSelectMenu() {
		if ((cornerCount & 0x8000) != 0) {
			tablePoints = null;
			tableGoals = null;
		} else {
			if (!musicEnabled) {
				drawRecordList();
				return;
			}

			// In playoff modes (gameMode >= 3) the match comes from matchList and the current
			// seriesGame. Otherwise it is the matchIndex row of the current round.
			if (tableScroll < pathIndex) {
				byte[][] rows;
				int row;
				if (dialogX >= 3) {
					leagueIndex = keeperMoves[tableScroll];
					rows = seasonStats[seasonIndex][keeperMoves[tableScroll]];
					row = cupIndex;
				} else {
					rows = squadStats[tableRow];
					row = tableScroll;
				}

				pathFlags = rows[row];
				fontHeights[0] = pathFlags[0];
				fontHeights[1] = pathFlags[1];
				// Column 2 of a match row is its status. Already-played rows (1) are skipped so
				// matchIndex advances on the next tick.
				if (!replayPaused && (fontHeights[0] == tableSize || fontHeights[1] == tableSize)) {
					if (pathFlags[2] != 1) {
						frameDelay = 0;
						inputDelay = 58;
					} else {
						tableScroll++;
					}
				} else {
					// Auto-play applies to only one player match; it is cleared before the next
					// one is simulated.
					replayPaused = false;
					if (pathFlags[2] == 0) {
						resetBattle();
						inputDelay = 59;
					} else {
						tableScroll++;
					}
				}

				musicEnabled = false;
				return;
			}

			// After the last match this only continues once some key is held.
			if (tableScroll < pathIndex || cornerCount == 0) {
				return;
			}
		}

		finishSelection();
	}

	private static void finishSelection() {
		releaseLevel(true);
		playTrack(14, false);
		boolean changed;
		if (dialogX >= 3) {
			changed = advanceAnimTable();
		} else {
			changed = checkFrameRowDone();
		}

		// Options are saved only when the stats check reports a change.
		if (changed) {
			saveOptions();
		}

		musicEnabled = false;
		inputDelay = 24;
	}

	/** 確認ダイアログ(1以上なら実行、0なら待機、負ならスキップ) */
	private static void confirmSelection() {
		drawScreen(0);
		penalties = true;
		String message;
		if (pathFlags[2] == 0) {
			message = getString(15663132);
		} else {
			message = (new StringBuffer()).append(getString(15663132)).append(getString(15663133)).toString();
		}

		String question = (new StringBuffer()).append(message).append("?").toString();
		int answer;
		if ((answer = showChoiceDialog(getString(15663119), question, 121, 2)) > 0) {
			int first;
			int second;
			// gameMode 4 clears with 14 instead of 8.
			if (dialogX == 4) {
				first = 14;
				second = 14;
			} else {
				first = 8;
				second = 8;
			}

			clearRecords(first, second);
			replayPaused = true;
		} else {
			if (answer >= 0) {
				return;
			}

			tableScroll++;
		}

		musicEnabled = false;
		inputDelay = 44;
	}

	private static void runCountdown(boolean finished) {
		drawScreen(1);
		setBaseFont(3);
		drawPageSelector(30, 96);
		setBaseFont(0);
		if ((cornerCount & 0x8000) != 0) {
			tablePoints = null;
			tableGoals = null;
			finishSelection();
		} else {
			byte nextState;
			if (finished) {
				// The first pass only draws the message. Scores are computed and the match
				// advanced on the following tick.
				if (ballX++ == 0) {
					drawTextLine(getString(15138816), 88, 165, 2, 1, screenGraphics);
				} else {
					computeScores();
					tableScroll++;
					nextState = 44;
					inputDelay = nextState;
				}
			} else if (simulateTurn()) {
				ballX = 0;
				nextState = 60;
				inputDelay = nextState;
			}
		}

		musicEnabled = false;
	}

	private static void buildListIndices() {
		pathIndex = 0;
		for (byte series = 0; series < seasonStats[seasonIndex].length; series++) {
			// Series for which hasOpenSlot is true get their current game marked as status 1 and
			// are left out of matchList. Only the others are listed, and matchCount is rebuilt
			// from zero.
			if (isRowSettled(seasonStats[seasonIndex][series])) {
				seasonStats[seasonIndex][series][cupIndex][2] = 1;
			} else {
				keeperMoves[pathIndex++] = series;
			}
		}
	}

	private static void showSelectTitle() {
		musicEnabled = false;
		saveTitle = getString(15663151);
		inputDelay = 46;
	}

	/** 同じ地区のチーム内での順位を数える */
	private static int countSameSide() {
		int rank = 0;
		initOrder(2);
		// This counts teams of the player's division in sortOrder until the player is reached. If
		// the player is never found, the division size is returned.
		for (int i = 0; i < 30; i++) {
			if (fixtureSeeds[fontWidths[i]] == fixtureSeeds[tableSize]) {
				rank++;
				if (fontWidths[i] == tableSize) {
					return rank;
				}
			}
		}

		return rank;
	}

	private static void drawCountScreen() {
		if (!musicEnabled) {
			drawScreen(65536);
			setBaseFont(3);
			if (possessionTeam == 1) {
				drawTextLine(getString(15663152), 88, 62, 2, 1, screenGraphics);
				drawTextBlock(getString(15663157), 88, 139, 2, 1, false);
			} else {
				drawTextBlock(getString(15663153), 88, 62, 2, 1, false);
				drawTextLine(getString(15663156), 88, 139, 2, 1, screenGraphics);
			}

			int rank = countSameSide();
			drawTextBlock((new StringBuffer()).append(getString(15663154)).append(" ").append(rank).append(ordinalSuffix(rank)).append("|").append(getString(15663155)).toString(), 88, 95, 2, 1, false);
			setBaseFont(0);
			musicEnabled = true;
			return;
		}

		if (penaltyRound == -1) {
			computeBestPicks();
		}

		if ((cornerCount & 0x410040) != 0) {
			inputDelay = 47;
		}
	}

	private static void computeBestPicks() {
		loadStage(false);
		int bestScore = -9999;
		penaltyShooter = 0;
		for (int i = 0; i < 600; i++) {
			int score;
			// A batter qualifies with at least half of gamesPlayed and (column 1 × 128 / games) of
			// at least 45. With 100 games, 36 gives 46 and passes, while 35 gives 44 and fails.
			// Score is rating/10 + 4 × column 6 + column 7.
			if (glyphOffsets[i][0] >= squadSize >> 1 && (glyphOffsets[i][1] << 7) / glyphOffsets[i][0] >= 45
					&& (score = textIds[i] / 10 + (glyphOffsets[i][6] << 2) + glyphOffsets[i][7]) > bestScore) {
				bestScore = score;
				penaltyShooter = i;
			}
		}

		int unit = squadSize / 29;
		int bestPitcherScore = -9999;
		penaltyRound = 0;
		for (int i = 0; i < 270; i++) {
			short innings = glyphWidths[i][3];
			int score;
			// The innings floor scales with unit = gamesPlayed / 29 and depends on inningsPerGame
			// (1, 3, 6 or 9). Any other inningsPerGame value qualifies no pitcher, so bestPitcher
			// stays 0.
			if ((lineHeight == 1 && innings >= 9 * unit || lineHeight == 3 && innings >= 14 * unit
					|| lineHeight == 6 && innings >= 18 * unit || lineHeight == 9 && innings >= 26 * unit)
					&& (score = glyphWidths[i][3] + glyphWidths[i][6] + (glyphWidths[i][0] - glyphWidths[i][1]) * 15 - (glyphWidths[i][4] << 1)) > bestPitcherScore) {
				bestPitcherScore = score;
				penaltyRound = i;
			}
		}

		// The stat arrays are dropped here, so anything that reads them afterwards must load them
		// again first (runIntro calls loadStage).
		textIds = null;
		glyphOffsets = null;
		glyphWidths = null;
		System.gc();
	}

	private static void runIntro(boolean batter) {
		byte nextState;
		if (batter) {
			loadUnit(82);
			nextState = 50;
		} else {
			loadUnit(83);
			nextState = 48;
		}

		inputDelay = nextState;
		for (int id = 103; id < 133; id++) {
			loadUnit(id);
		}

		loadUnit(133);
		finishLoad();
		loadStage(false);
		saveTitle = getString(15663148);
		musicEnabled = false;
	}

	private static void runSelectScreen(boolean batter) {
		if (!musicEnabled) {
			int layer;
			if (dialogX == 3) {
				drawScreen(65537);
				if (batter) {
					layer = 524289;
					drawScreen(layer);
				}
			} else {
				drawScreen(65536);
				if (batter) {
					layer = 524288;
					drawScreen(layer);
				}
			}

			screenGraphics.setClip(0, 0, 176, 220);
			setBaseFont(3);
			if (batter) {
				screenGraphics.drawImage((Image) resources[82], 88, 118, 3);
				drawTextLine((new StringBuffer()).append(">").append(getString(15663159)).toString(), 88, 62, 2, 1, screenGraphics);
				if (penaltyShooter != -1) {
					// There are 20 players per team, and names come from the string table of
					// resource 103 + team. With bestBatter 45: team 2, entry 5.
					int team = penaltyShooter / 20;
					drawTextBlock((new StringBuffer()).append(getString(penaltyShooter % 20 + (team + 103 << 16))).append(", ").append(getString(8716288 + team))
							.append("|").append(formatRatio(penaltyShooter)).append(" ").append(glyphOffsets[penaltyShooter][6]).append(" HR ")
							.append(glyphOffsets[penaltyShooter][7]).append(" RBI").toString(), 88, 170, 2, 1, false);
				}
			} else {
				screenGraphics.drawImage((Image) resources[83], 88, 110, 3);
				drawTextLine((new StringBuffer()).append(">").append(getString(15663158)).toString(), 88, 62, 2, 1, screenGraphics);
				if (penaltyRound != -1) {
					// Pitcher index i maps to roster slot 11 + i % 9 of team i / 9. With i = 20:
					// team 2, player 40 + 11 + 2 = 53.
					int player = 20 * (penaltyRound / 9) + 11 + penaltyRound % 9;
					int team = player / 20;
					drawTextBlock((new StringBuffer()).append(getString(player % 20 + (team + 103 << 16))).append(", ").append(getString(8716288 + team))
							.append("|").append(glyphWidths[penaltyRound][0]).append("-").append(glyphWidths[penaltyRound][1]).append(" ")
							.append(formatDecimal(glyphWidths[penaltyRound][2], true)).append(" ERA|").append(glyphWidths[penaltyRound][3]).append(" IP ")
							.append(glyphWidths[penaltyRound][6]).append(" K").toString(), 88, 150, 2, 1, false);
				}
			}

			musicEnabled = true;
			setBaseFont(0);
		}

		byte nextState;
		if (dialogX == 3) {
			// In mode 3 the pitcher screen's back key and the batter screen's confirm both leave
			// to state 24. Back on the batter screen returns to state 47, and confirm on the
			// pitcher screen goes to 49.
			if (!batter && (cornerCount & 0x8000) != 0 || batter && (cornerCount & 0x410040) != 0) {
				releaseStage();
				nextState = 24;
			} else if (batter && (cornerCount & 0x8000) != 0) {
				playTrack(15, false);
				nextState = 47;
			} else {
				if (batter || (cornerCount & 0x410040) == 0) {
					return;
				}

				playTrack(14, false);
				nextState = 49;
			}
		} else {
			if ((cornerCount & 0x410040) == 0) {
				return;
			}

			releaseStage();
			if (batter) {
				// Confirming the batter screen outside mode 3 switches to mode 3 and saves it.
				dialogX = 3;
				saveOptions();
				nextState = 24;
			} else {
				nextState = 49;
			}
		}

		inputDelay = nextState;
	}

	private static void releaseStage() {
		playTrack(14, false);
		for (int id = 103; id < 133; id++) {
			loadHint(id);
		}

		loadHint(133);
		textIds = null;
		glyphOffsets = null;
		glyphWidths = null;
		loadHint(82);
		loadHint(83);
		finishLoad();
	}

	private static void loadBonusStage() {
		if (seasonIndex > 2) {
			loadUnit(81);
			finishLoad();
		}

		musicEnabled = false;
		inputDelay = 52;
	}

	private static void drawStageSelect() {
		if (!musicEnabled) {
			drawScreen(1);
			setBaseFont(3);
			drawTickGrid(10, 71, 30, 18, 8);
			drawStageList();
			setBaseFont(0);
			musicEnabled = true;
		}

		if ((cornerCount & 0x8000) != 0) {
			loadHint(81);
			finishLoad();
			playTrack(15, false);
			inputDelay = 24;
		}
	}

	private static void drawStageList() {
		int top = 60;
		int lineGap = 18;
		for (int column = 0; column <= 3; column++) {
			// top grows cumulatively, giving 60, 69, 87 and 114 for columns 0 to 3.
			top += column * 9;
			int left = 10 + column * 30 + (column > 0 ? 2 : 0);
			if (column == 3) {
				if (column == seasonIndex) {
					byte[] finalRow;
					int side;
					// A side with 4 wins in the final series is the champion; otherwise side 1 is
					// taken.
					if (countWinningRows(seasonStats[2][0], 0) == 4) {
						finalRow = seasonStats[2][0][0];
						side = 0;
					} else {
						finalRow = seasonStats[2][0][0];
						side = 1;
					}

					byte champion = finalRow[side];
					String mark = "";
					if (champion == tableSize) {
						mark = ">";
					}

					drawTextLine((new StringBuffer()).append(mark).append(getString(8716318 + champion)).toString(), left, top + 9, 2, 0, screenGraphics);
					screenGraphics.setClip(0, 0, 176, 220);
					screenGraphics.drawImage((Image) resources[81], 172, top + 9 + 11, 10);
				}
			} else {
				setSpacing(-2, 3, lineGap);
				// The row gap doubles per bracket column (18, 36, 72), but setSpacing receives the
				// value from before doubling.
				lineGap += lineGap;
				for (int series = 0; series < seasonStats[column].length; series++) {
					if (column <= seasonIndex) {
						String namePrefix = "";
						String winsPrefix = "";
						if (seasonStats[column][series][0][0] == tableSize) {
							winsPrefix = ">";
						}

						String firstName = (new StringBuffer()).append(namePrefix).append(getString(8716318 + seasonStats[column][series][0][0])).append("|")
								.toString();
						String firstWins = (new StringBuffer()).append(winsPrefix).append(countWinningRows(seasonStats[column][series], 0)).append("|").toString();
						StringBuffer buffer;
						String secondMark;
						if (seasonStats[column][series][0][1] == tableSize) {
							buffer = (new StringBuffer()).append(firstWins);
							secondMark = ">";
						} else {
							buffer = (new StringBuffer()).append(firstWins);
							secondMark = "\\";
						}

						String winsLine = buffer.append(secondMark).toString();
						String names = (new StringBuffer()).append(firstName).append(getString(8716318 + seasonStats[column][series][0][1])).toString();
						String wins = (new StringBuffer()).append(winsLine).append(countWinningRows(seasonStats[column][series], 1)).toString();
						drawTextLine(names, left, top + lineGap * series, 2, 0, screenGraphics);
						drawTextBlock(wins, left + 30 - 2, top + lineGap * series, 2, 2, false);
					}
				}
			}
		}

		setSpacingDefaults();
	}

	/** トーナメント表の罫線を描く(段ごとに本数を半分にして再帰) */
	private static void drawTickGrid(int x, int y, int width, int gap, int count) {
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(10040064);
		// Clip and color are set even when nothing is drawn.
		if (count == 0) {
			return;
		}

		for (int i = 0; i < count; i++) {
			screenGraphics.drawLine(x, y + i * gap, x + width, y + i * gap);
		}

		int pairs = count >> 1;
		for (int i = 0; i < pairs; i++) {
			screenGraphics.drawLine(x + width, y + (i << 1) * gap, x + width, y + ((i << 1) + 1) * gap);
		}

		// Each level halves the count, doubles the gap and shifts down half a gap. Starting at
		// count 8 with gap 18, the next level draws 4 lines 36 apart starting 9 lower. Recursion
		// ends at count 0.
		drawTickGrid(x + width, y + (gap >> 1), width, gap + gap, pairs);
	}

	private static int countWinningRows(byte[][] rows, int side) {
		int wins = 0;
		byte team = rows[0][side];
		// Counting stops at the first row whose column 2 is not 1, so only the leading run of
		// played games counts. The team is fixed from row 0 and matched per row on either side,
		// because sides may swap between games.
		for (int i = 0; i < rows.length && rows[i][2] == 1; i++) {
			if (rows[i][0] == team ? rows[i][3] > rows[i][4] : rows[i][1] == team && rows[i][4] > rows[i][3]) {
				wins++;
			}
		}

		return wins;
	}

	private static String formatRankLabel(int day) {
		int value;
		int key;
		// Day splits into blocks ending at 31, 61, 92, 123 and 153, with each block's own label
		// key. Day 40 gives key 15663135 and value 9.
		if (day < 32) {
			value = day;
			key = 15663134;
		} else {
			if (day < 62) {
				value = day - 31;
				key = 15663135;
			} else {
				if (day < 93) {
					value = day - 61;
					key = 15663136;
				} else {
					if (day < 124) {
						value = day - 92;
						key = 15663137;
					} else {
						if (day < 154) {
							value = day - 123;
							key = 15663138;
						} else {
							value = day - 153;
							key = 15663139;
						}
					}
				}
			}
		}

		String label = (new StringBuffer()).append("").append(getString(key)).append(value).toString();
		return (new StringBuffer()).append(label).append(getString(15663140)).toString();
	}

	private static void unloadAll(boolean all) {
		// With all false the rotation, records, order slots and resource ids survive.
		if (all) {
			penaltyResults = null;
			penaltyOrder = null;
			tableOrder = null;
			squadOrder = null;
		}

		squadStats = null;
		seasonStats = null;
		loadHint(239);
		for (int i = 0; i < 30; i++) {
			loadHint(103 + i);
		}

		resetHistory();
		releaseLevel(true);
	}

	private static void cycleFlags() {
		for (int i = 0; i < 2; i++) {
			// Each team's rotation value cycles 0 to 4; 4 becomes 0.
			if (++penaltyResults[fontHeights[i]] > 4) {
				penaltyResults[fontHeights[i]] = 0;
			}
		}
	}

	/** 得点差から勝ち投手・負け投手の候補を更新する */
	private static void resolvePair(int first, int second) {
		// A new winner/loser pair is only set when the leader's recorded pitcher is unset or
		// changed since the last call. A tie clears all four.
		if (eventTimes[first] > eventTimes[second]) {
			if (cupRounds[first] == -1 || cupRounds[first] != cupScores[first]) {
				cupRounds[first] = lineupOrder[first];
				cupTeams[first] = -1;
				cupRounds[second] = -1;
				cupTeams[second] = lineupOrder[second];
			}
		} else if (eventTimes[first] < eventTimes[second]) {
			if (cupTeams[first] == -1 || cupTeams[first] != cupWinners[first]) {
				cupRounds[first] = -1;
				cupTeams[first] = lineupOrder[first];
				cupRounds[second] = lineupOrder[second];
				cupTeams[second] = -1;
			}
		} else {
			cupRounds[first] = -1;
			cupRounds[second] = -1;
			cupTeams[first] = -1;
			cupTeams[second] = -1;
		}

		// Only indices 0 and 1 are snapshotted, so first and second are expected to be 0 and 1.
		for (int i = 0; i < 2; i++) {
			cupWinners[i] = cupTeams[i];
			cupScores[i] = cupRounds[i];
		}
	}

	private static void recordBonusStats(int winner, int loser) {
		// pitchingTally rows are team × 9 + pitcher slot. Column 17 goes to the recorded winner,
		// or else the current pitcher. Column 24 goes to the starter when someone else got the
		// win.
		if (cupRounds[winner] == -1) {
			if (lineupOrder[winner] != -1) {
				textLengths[winner * 9 + lineupOrder[winner]][17]++;
			}
		} else {
			textLengths[winner * 9 + cupRounds[winner]][17]++;
			if (penaltyScores[winner] != cupRounds[winner]) {
				textLengths[winner * 9 + penaltyScores[winner]][24]++;
			}
		}

		// When there is neither a recorded loser nor a current pitcher, the losing side gets
		// nothing.
		if (cupTeams[loser] == -1) {
			if (lineupOrder[loser] == -1) {
				return;
			}

			textLengths[loser * 9 + lineupOrder[loser]][18]++;
		} else {
			textLengths[loser * 9 + cupTeams[loser]][18]++;
		}
	}

	private static void runTournamentLoadStep() {
		screenGraphics.setClip(0, 0, 176, 220);
		drawScreen(0);
		musicEnabled = true;
		drawMeter(110, 14, 15073307, false, 0);
		System.gc();
		int index = 0;
		// Each call runs one step, so the meter is redrawn between slow loads. step keeps growing
		// past 14, and later calls fall to default.
		switch (ballX) {
			case 0:
				tableOrder = new byte[]{0, 1, 2, 3, 4};
				penaltyResults = new byte[30];
				break;
			case 1:
				resetPosition();
				squadSize = 0;
				possessionTeam = 1;
				saveOptions();
				break;
			case 2:
				setupBoard();
				loadLevelData();
				eventTypes = new byte[4960];
				break;
			case 3:
				for (; index < 8; index++) {
					loadUnit(134 + squadOrder[index]);
				}

				finishLoad();
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				// Steps 4 to 11 apply the 8 resource entries one per call.
				int entry = ballX - 4;
				fillPhaseRows(eventTypes, entry, squadOrder[entry]);
				break;
			case 12:
				saveRecord(13, eventTypes, eventTypes.length);
				break;
			case 13:
				saveOptions();
				break;
			case 14:
				// loadBuffer is freed only after step 12 has written it to record 13.
				eventTypes = null;
				for (; index < 8; index++) {
					loadHint(134 + squadOrder[index]);
				}

				finishLoad();
				inputDelay = 24;
				break;
			default:
				break;
		}

		ballX++;
	}

	private static void resetPosition() {
		tableRow = 0;
		tableScroll = 0;
		seasonIndex = 0;
		cupIndex = 0;
		leagueIndex = 0;
	}

	private static void sortShorts(short[] values) {
		// This is an insertion sort that moves sortOrder in step with values. sortOrder must be at
		// least as long as values. Equal keys keep their order.
		if (isSortedShorts(values)) {
			return;
		}

		for (int i = 1; i < values.length; i++) {
			short key = values[i];
			short tag = fontWidths[i];
			int pos;
			for (pos = i; pos > 0; pos--) {
				short left;
				short right;
				if (keeperDived) {
					left = key;
					right = values[pos - 1];
				} else {
					left = values[pos - 1];
					right = key;
				}

				// Shorts are promoted to int, so the difference cannot overflow.
				if (left - right >= 0) {
					break;
				}

				values[pos] = values[pos - 1];
				fontWidths[pos] = fontWidths[pos - 1];
			}

			values[pos] = key;
			fontWidths[pos] = tag;
		}
	}

	private static void sortByKeys(int[] keys, short[] tags) {
		if (isSorted(keys)) {
			return;
		}

		for (int i = 1; i < keys.length; i++) {
			int key = keys[i];
			short tag = tags[i];
			int pos;
			for (pos = i; pos > 0; pos--) {
				int left;
				int right;
				if (keeperDived) {
					left = key;
					right = keys[pos - 1];
				} else {
					left = keys[pos - 1];
					right = key;
				}

				if (left - right >= 0) {
					break;
				}

				keys[pos] = keys[pos - 1];
				tags[pos] = tags[pos - 1];
			}

			keys[pos] = key;
			tags[pos] = tag;
		}
	}

	private static boolean isSortedShorts(short[] values) {
		for (int i = 1; i < values.length; i++) {
			short left;
			int rightIndex;
			if (keeperDived) {
				left = values[i];
				rightIndex = i - 1;
			} else {
				left = values[i - 1];
				rightIndex = i;
			}

			// This exits early so an already ordered array is left untouched.
			if (left - values[rightIndex] < 0) {
				return false;
			}
		}

		return true;
	}
}
