import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Game state lives in static fields shared by the per-state update methods below. phase2 counts
 * frames within the current state, and most methods branch on it or reset it.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static final int[] sizeTable = new int[] { 6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10,
			10, 12 };

	public static Object[] resources;
	private static int[] cacheBuffer;
	private static Player musicPlayer;
	private static int busyFlag;
	public static Object[] cachedObjects = new Object[31];
	public static int activeTrack;
	public static int gameState;
	public static int[] scoreDigits = new int[4];
	public static int[][] frameTables = new int[15][];
	public static byte mapLayer;
	public static int cursorX;
	public static int cursorY;
	public static int pressedKey = -1;
	public static int releasedKey = 0;
	public static Image bufferImage;
	public static int viewX;
	public static int viewY;
	public static int viewScroll;
	public static Graphics backgroundGraphics;
	public static int playerX;
	public static int playerY;
	public static int playerSpeed;
	public static int playerAngle;
	public static int playerLane;
	public static int playerLap;
	public static int[][] valleyPathSlopes = computeSlopeCoefs(valleyPath);
	public static int ballX;
	public static int ballY;
	public static int ballSpeedX;
	public static int ballSpeedY;
	public static int[] teamScores = new int[2];
	public static int matchTime;
	public static Sprite2 leadObject;
	public static Sprite2 secondObject;
	public static Sprite2 thirdObject;
	public static int[] objectOrder;
	public static boolean objectsReady = false;
	public static Sprite[] animations = new Sprite[38];
	public static int animationCount;
	public static int dialogId = -1;
	public static int dialogX;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static boolean musicEnabled;
	public static boolean hintsEnabled;
	public static boolean replayEnabled;
	public static Sprite2 focusObject;
	public static short[][] textOffsets;
	public static short[][] textLengths;
	public static String[] playerNames;
	public static String[] teamNames;
	public static byte[][] teamSkills;
	public static byte[][] teamLineups;
	public static byte[] lineupOrder;
	public static int homeScore;
	public static int awayScore;
	public static int pathStep;
	public static int pathDirection = 1;
	public static int powerTarget;
	public static int selectedPlayer = -1;
	public static int kickSpeed;
	public static boolean replaying;
	public static boolean replayPaused;
	public static boolean replaySaved = false;
	public static boolean formationChanged;
	public static boolean tacticsChanged;
	public static int whistleType;
	public static int foulX;
	public static int foulY;
	public static int foulType;
	public static boolean showRadar = true;
	public static boolean showNames = false;
	public static boolean showStats = false;
	public static boolean statsReady;
	public static int radarCount;
	public static Sprite statAnim;
	public static int statIndex;
	public static int statTimer;
	public static int lastScreen = -1;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHighlight = -1;
	public static int spawnIndex;
	public static int spawnTimer;
	public static int spawnCount = 0;
	public static int particleCount;
	public static int effectX;
	public static int effectY;
	public static int effectType;
	public static int fadeLevel = 0;
	public static int messageX;
	public static int scrollMax;
	public static int scrollSpeed;
	public static int pageIndex;
	public static int pageCount;
	public static short[] eventTimes;
	public static byte[] eventTypes;
	public static Sprite2 eventObject;
	public static boolean cameraLocked;
	public static int cornerCount;
	public static int wallTop;
	private static int frameDelay;
	public static int loadTarget = 0;
	public static boolean saveDirty;
	public static String[] saveNames;
	public static String saveTitle;
	public static int cupIndex;
	public static boolean penalties;
	public static byte[] penaltyTaken;
	public static short[] penaltyAngles;
	public static short[] penaltyPowers;
	public static int penaltyY;
	public static int penaltyTimer;
	public static int trainingIndex;
	public static byte[] trainingOrder;
	public static byte weather;
	public static byte pitchType;
	public static byte difficulty;
	public static byte matchLength;
	public static short randomSeed;
	public static byte controlMode;
	public static byte language;
	public static boolean twoPlayer;
	public static short[][] commentaryLines;
	public static boolean gameRunning;
	public static int tickLength;
	public static Graphics screenGraphics;
	public static boolean interrupted;
	public static Sprite2[] drawList;
	public static Random effectRandom;
	public static boolean hidden;

	private static void waitForPitch() {
		ballX++;
		renderFrame(false);

		if (dialogX != 5 && pageIndex == 3) {

			if (!statsReady) {

				if (formationChanged) {

					pageIndex = 0;

					// A tie goes to state 38.
					if (eventTimes[0] > eventTimes[1]) {

						setGameState(37);
					} else {

						setGameState(38);
					}
				} else {

					setGameState(10);
				}
			}
		} else if (dialogX == 5 && !statsReady && weather >= pitchType) {

			setGameState(46);
		} else {

			if (ballX == 1) {
				leadObject.visible = true;
				// Outside mode 5 this gives 15 to 30 frames: the remainder lies in -15..15 and its
				// absolute value in 0..15.
				powerTarget = dialogX == 5 ? 2 : 15 + Math.abs(effectRandom.nextInt() % 16);
			}

			boolean stateChanged = false;

			if (secondObject.state != 2) {

				// Mode 5 ignores limit here and uses a fixed 40-frame wait while the battle is
				// still on. Other modes use limit, with 150 as an upper bound.
				if (leadObject.anim[5] != 0 && leadObject.anim[5] != 6
						&& ((dialogX == 5 && !statsReady && ballX >= 40) || (dialogX != 5 && (ballX > powerTarget || ballX > 150)))) {

					secondObject.state = 1;
					selectedPlayer = -1;
					vibrationEnabled = false;
					musicEnabled = false;
					replayPaused = false;

					Sprite2.driftX = 0;

					Sprite2.driftY = 0;

					Sprite2.driftTime = 0;

					chooseCpuPitch();

				} else {

					// The rare animation 3 is never cut short. A new one is queued only once it
					// has finished or when another animation is playing. About 5 picks in 100
					// choose 3.
					if (secondObject.anim[5] != 3
							|| isAnimFinished(secondObject.anim)) {

						// rarely plays the alternative animation
						queueAnim(secondObject.anim, Math.abs(effectRandom.nextInt() % 100) < 5 ? 3 : 1, false);

					}

					stateChanged = true;

					musicEnabled = stateChanged;
				}
			} else {

				stateChanged = true;

				musicEnabled = stateChanged;

			}
		}

		musicEnabled = true;
	}

	/**
	 * Draws the background image for a battle and sets up all the required
	 * elements.
	 */
	private static void startBattle() {

		if (viewScroll == 0) {

			drawSkyLayer(true);
		}

		if (++ballX == 1) {
			playTrack(5, true);
			setClipAndRefresh(0, 0, 176, 58);
		}

		// phase2 values 1 to 5 take the waiting branch below. The sixth frame runs this setup and
		// leaves the state.
		if (ballX > 5) {

			thirdObject.homeX = Sprite2.startX;

			thirdObject.homeY = Sprite2.startY;

			Sprite2.pitchSpeed = Sprite2.savedSpeed;

			setVisibility(false);

			stopPlayersSafely();

			if (dialogX != 5) {
				eventObject = new Sprite2(10, 80640, 57600, 0, 0,
						true, true);
			}

			thirdObject.setAction(4);

			thirdObject.state = 9;

			// 20160 << 2 is 80640, the same x the new activeSprite gets above.
			thirdObject.x = 20160 << 2;

			thirdObject.y = 57600;

			// 240 << 3 is 1920.
			Sprite2.scrollStep = 240 << 3;

			thirdObject.visible = true;

			thirdObject.update();

			thirdObject.anim[12] = 1;

			leadObject.anim[12] = 1;

			setSpritesActive(false, false);

			setFlyerEnabled(true);

			moveCamera(0, 0, thirdObject, false);

			setGameState(2);

			showRadar = false;

			return;
		}

		musicEnabled = false;

		renderFrame(true);

		if (thirdObject.state != 11) {

			setFlyerDrawn(false);

			setFlyerEnabled(false);

			// Saved only on the first pass into state 11, so later frames cannot overwrite it. The
			// exit branch above restores it.
			Sprite2.savedSpeed = Sprite2.pitchSpeed;

			thirdObject.state = 11;

			thirdObject.visible = true;

			thirdObject.anim[12] = 1;

			leadObject.anim[12] = 1;
		}

		return;
	}

	private static void updateTurn() {

		replaying = false;

		showStats = true;

		if (!tacticsChanged) {

			renderFrame(true);

			ballX++;

			// The player's animation 0 is queued only on the frame where the camera y (playerLap,
			// slid in from -60 by renderScene during the intro) equals -26.
			if (playerLap == -26) {

				queueAnim(leadObject.anim, 0, false);
			}

			// The intro ends only once the camera y is no longer negative and the player's slot 5
			// reads 1. phase2 and the camera y are then zeroed.
			if (playerLap >= 0 && leadObject.anim[5] == 1) {
				tacticsChanged = true;
				musicEnabled = false;
				ballX = 0;
				playerLap = 0;
				setState(0);
			}
			return;
		}

		queueAnimLooping(secondObject.anim, 1);

		if (homeScore == 1) {

			if (lineupOrder[1] == -1) {

				tryAutoMove();

				showRadar = false;

				return;
			}

		} else if (lineupOrder[0] == -1) {

			penaltyY = -1;

			teamScores[0] = -1;

			teamScores[1] = 0;

			penaltyTaken[0] = -1;

			penaltyTaken[1] = 0;

			penaltyAngles[1] = 0;

			penaltyPowers[0] = 1;

			penaltyTimer = 1;

			if (teamLineups[0] != null) {

				// The byte cast wraps lengths above 127; for example, 200 becomes -56.
				penaltyPowers[1] = (byte) teamLineups[0].length;
			}

			saveTitle = getString(15138818);

			loadUnit(236);

			finishLoad();

			setGameState(28);

			showRadar = true;

			return;
		}

		renderFrame(false);

		if (!musicEnabled && ballSpeedX == 16) {

			pushGraphics(3);
			drawTeamPanel(1, 131);
			popGraphics();

			int h = 131;

			int v = leadObject.facing == 0 ? 79 : 1;

			// The height 48 + 16 + 6 + 9 is 79, so with the top at 131 the block ends at 210. An x
			// of 79 or 1 with width 96 keeps it inside the 176-pixel width.
			drawImageAt(screenGraphics, v, h, 96, 48 + 16 + 6 + 9, 0, 0);

			radarCount = 5;

			statAnim.paletteIndex = textOffsets[leadObject.playerId][16];

		}

		musicEnabled = true;

		leadObject.visible = true;
	}

	private static void updateSave() {
		showStats = true;

		// Setup runs on the first frame only. When tryAutoMove returns true, phase2 is reset so
		// the setup is tried again next frame.
		if (ballX++ == 0) {

			if (tryAutoMove()) {
				ballX = 0;
				showRadar = false;
				return;
			}

			playRandomTrack(21, 25, false);

			kickSpeed = 3000;

			musicEnabled = false;

			leadObject.enabled = true;

			leadObject.visible = true;

		}

		renderFrame(false);

		if (!musicEnabled) {

			pushGraphics(4);

			drawUnitDetails(1, 131, leadObject.facing);
			popGraphics();
			int h = 131;

			int v = leadObject.facing == 0 ? 79 : 1;

			// The height here is 54, so the block ends at 185.
			drawImageAt(screenGraphics, v, h, 96, 48 + 6, 0, 0);

		}

		musicEnabled = true;
	}

	private static void selectNewGame() {
		showNames = false;
		popupMenu(27);
		showRadar = false;
	}

	private static void selectContinue() {
		showNames = false;
		popupMenu(29);
		showRadar = false;
	}

	private static void selectOptions() {
		showNames = false;
		popupMenu(28);
		showRadar = false;
	}

	private static void resetGame() {
		showNames = false;

		System.gc();

		messageX = 0;

		scrollMax = 0;

		scrollSpeed = 0;

		pageIndex = 0;

		pageCount++;

		replayEnabled = false;

		playRandomTrack(18, 19, true);

		// Screen 3 keeps its playfield.
		if (ballSpeedY != 3) {

			resetLevelLayout(true);

			thirdObject.visible = false;
		}

		clearFieldersReady();

		clearTargets2();

		// Only units 1 to 9 are reset; units[0] is not touched.
		for (int idx = 1; idx <= 9; idx++) {
			drawList[idx].timer = 0;

			drawList[idx].reset();
		}

		// the two sides swap
		int tmp = homeScore;

		homeScore = awayScore;

		awayScore = tmp;

		focusObject = drawList[1];

		musicEnabled = false;

		System.gc();

		thirdObject.visible = false;

		replaySaved = true;

		setGameState(8);
	}

	private static void updateLoading() {
		showNames = false;

		screenGraphics.setClip(0, 0, 88, 220);

		updateCamera(88, 154);

		if (!musicEnabled) {

			screenGraphics.setColor(6723392);

			screenGraphics.fillRect(0, 0, 176, 44);

			drawRoundHeader(1);
		}

		// A running cooldown freezes phase2, so neither the timeout nor the key check advances.
		if (messageX != 0) {

			return;
		}

		// leaves after a timeout or, after a short delay, on a key press
		if (ballX++ > 200
				|| (ballX > 30 && (cornerCount & 0x10040) != 0)) {

			musicEnabled = false;

			ballX = 0;

			eventTypes[histogramSlot()] = 0;

			setState(0);

			redrawScene(true, 220);

			loadUnit(234);

			finishLoad();

			if (ballX == 0) {

				hudWidth = -1;
			}

			if (hudWidth == -1) {

				// Picks one of seven consecutive ids, 15335425 to 15335431.
				hudWidth = 15335425 + Math.abs(effectRandom.nextInt() % 7);

			}

			musicEnabled = false;

			showTextDialog(15335424, hudWidth, 155);

			loadHint(234);

			finishLoad();

			setGameState(15);

			showRadar = false;

			return;
		}
	}

	/**
	 * Loads the next round one step per frame while showing the progress.
	 */
	private static void updateMenu() {
		showNames = false;

		replaySaved = false;

		if (hidden) {
			screenGraphics.setClip(0, 0, 176, 220);

			screenGraphics.drawImage(bufferImage, 0, 0, 20);
		}

		// From 29 on, loading is done and the prompt is shown; the default case then waits for any
		// key.
		if (ballX >= 29) {

			screenGraphics.setClip(0, 0, 176, 220);

			screenGraphics.drawImage(bufferImage, 0, 0, 20);

			drawBlinkingText(getString(15204402), 88, 207, false);
		} else {

			drawMeter(207, 29, 15138816, true, 0);

			System.gc();

			// phase2 / 10 gives 0, 1 and 2 over the 29 loading frames, one stage per ten frames.
			drawComingUp(ballX / 10);
		}

		// Each frame does one loading step, so the work is spread out. Steps depend on earlier
		// ones: 5 and 21 use the layers loaded in 4 and 20, and 2 releases the old objects first.
		// Values with no case only advance the counter.
		switch (++ballX) {

		case 2:

			for (int i = 10; i < 14; i++) {

				drawList[i] = null;

			}

			animations[1] = null;

			animations[4] = null;

			animations[16] = null;

			animations[3] = null;

			animations[0] = null;

			break;

		case 4:

			animations[1] = loadLayer(7, awayScore, true);

			break;

		case 5:

			animations[1].prepareModules(awayScore + 0, 0, -1, -1);

			animations[1].clearRawData();

			break;

		case 6:

			updatePlayer();

			break;

		case 7:

			animations[3] = loadLayer(22, homeScore, true);

			animations[36] = loadLayer(16, homeScore, true);

			objectOrder = createAnimState(16, 36, false);

			break;

		case 8:
			break;

		case 12:

			animations[0] = loadLayer(46, homeScore, true);

			break;

		case 13:

			drawSprite(homeScore, textLengths[trainingIndex][16], 0);

			break;

		case 16:

			animations[4] = loadLayer(99, awayScore, true);

			break;

		case 20:

			animations[16] = loadLayer(29, awayScore, true);

			break;

		case 21:

			animations[16].prepareModules(awayScore, 0, -1, -1);

			animations[16].clearRawData();

			break;

		case 17:
			break;

		case 22:

			Sprite2.frameCount = 0;

			resetLevelData();

			clearFlyers();

			ballX = 22;

			// Flipped once per load; the exit in the default case picks state 5 or 0 from it.
			soundEnabled = !soundEnabled;

			musicEnabled = true;

			for (int idx = 1; idx <= 9; idx++) {
				drawList[idx].assignSlot(idx);

			}

			trainingOrder[homeScore] = 0;

			saveGame();

			break;

		case 23:

			if (dialogX != 0) {

				break;
			}

			// In mode 0 the next increment lands on 28, skipping the backbuffer copy at 24 and the
			// label at 25.
			ballX = 27;

			break;

		case 24:

			pushGraphics(1);

			popGraphics();

			screenGraphics.drawImage(bufferImage, 0, 0, 20);

			break;

		case 28:
			break;
		case 25:

			drawTextLine(getString(15204401), 88, 210, 2, 1, screenGraphics);

			break;
		case 29:
			break;

		default:

			if (ballX >= 29 && cornerCount != 0) {

				ballX = 0;

				musicEnabled = false;

				setState(0);

				resetInputFlags();

				setGameState(soundEnabled ? 5 : 0);

				updateCursor();

				updatePlayer();

			}

		}

		showRadar = false;
	}

	/**
	 * Builds the entries of the in-game menu.
	 */
	private static void buildMenu() {
		showNames = false;

		tickLength = 14;

		stopPlayersSafely();

		loadUnit(236);

		loadUnit(237);

		finishLoad();

		int count = 4;

		if (soundEnabled) {

			if (isMenuAllowed(false)) {
				count++;
			}

			if (isMenuAllowed(true)) {
				count++;
			}

		} else if (inStateRange()) {
			count++;
		}

		if (fadeLevel >= 15 && dialogX != 5) {
			count++;
		}

		if (dialogX == 5) {

			count++;
		}

		if (saveDirty) {

			count++;
		}

		// The count must equal the number of entries added below. The base of 4 covers the first
		// entry, 15466496, 15532041 and the 15532042/15532043 pair. A condition changed in one
		// place must change in both, or the array is too short or ends with nulls. The order also
		// fixes the rows that updateMenu2 maps back to.
		saveNames = new String[count];

		int idx = 0;

		saveNames[idx++] = getString(15532037);

		if (fadeLevel >= 15 && dialogX != 5) {

			saveNames[idx++] = getString(15532038);
		}

		if (dialogX == 5) {

			saveNames[idx++] = getString(14942208);
		}

		if (soundEnabled) {
			if (isMenuAllowed(false)) {

				saveNames[idx++] = getString(15532039);
			}
			if (isMenuAllowed(true)) {
				saveNames[idx++] = getString(15532040);
			}
		} else if (inStateRange()) {

			saveNames[idx++] = getString(15532044);
		}

		saveNames[idx++] = getString(15466496);

		saveNames[idx++] = getString(15532041);

		if (interrupted
				|| dialogX < 1
				|| !((ballSpeedY >= 16 && ballSpeedY <= 22)
						|| ballSpeedY == 7 || ballSpeedY == 1) || twoPlayer) {

			saveNames[idx++] = getString(15532042);

		} else {
			saveNames[idx++] = getString(15532043);
		}

		if (saveDirty) {

			saveNames[idx++] = "CHEATS";
		}

		resetInputFlags();

		teamScores[0] = 0;

		penalties = false;

		musicEnabled = false;

		ballSpeedX = 26;

	}

	/**
	 * Handles the in-game menu and its confirmation box.
	 */
	private static void updateMenu2() {
		showNames = false;

		if (!musicEnabled) {

			screenGraphics.setClip(0, 0, 176, 220);

			if (viewScroll == 6) {

				setState(0);
				renderScene(false);

			} else {
				setState(0);
				renderScene(false);

			}
		}

		if (!penalties) {

			drawOptionMenu(15, 110, 145, 12, false, null);

			screenGraphics.setClip(0, 0, 176, 220);

			showHeader(131073, true);

			musicEnabled = true;
		}

		// Visible rows skip the entries buildMenu left out, so this mapping must mirror its
		// conditions and order. For example, in mode 5 with canRetry false and no transition
		// screen, visible row 2 becomes 3, then 4, then 5, which is the entry read from 15466496.
		int row = teamScores[0];

		// maps the visible row to its entry, skipping the hidden ones
		if (row >= 1 && (fadeLevel < 15 || dialogX == 5)) {
			row++;
		}

		// The mode-5 entry exists only in mode 5, so outside it every later row moves up by one.
		if (row >= 2 && dialogX != 5) {
			row++;
		}

		if (soundEnabled) {
			if (row >= 3 && !isMenuAllowed(false)) {
				row++;
			}

			if (row >= 4 && !isMenuAllowed(true)) {
				row++;
			}

		} else {
			if (row >= 3 && !inStateRange()) {
				row++;
			}

			// Slot 4 exists only when canRetry is true, so this branch always skips it.
			if (row >= 4) {
				row++;
			}

		}

		if (penalties) {
			int choiceType = matchTime;

			String title = "^";

			String prefix = getString(15532032);

			if (choiceType == 6) {
				title += getString(15532033);
				prefix += getString(15532033);
			} else if (choiceType == 2) {
				title += getString(14942208);
				prefix += getString(14942209);
			} else {
				title += getString(15466516);
				prefix += getString(15466516);
			}

			prefix += "? ";

			if (!interrupted && dialogX >= 1 && choiceType != 2
					&& !twoPlayer) {

				prefix += getString(15532034);

				prefix += (ballSpeedY >= 16 && ballSpeedY <= 22)
						|| ballSpeedY == 7 || ballSpeedY == 1 ? getString(15532036)
						: getString(15532035);
			}

			// A nonzero result closes the box and resets the cursor; only 1 carries out the
			// choice.
			if ((row = showChoiceDialog(title, prefix, 121, 2)) != 0) {

				if (row == 1) {
					if (choiceType == 2) {

						returnToMenu();

						stopPlayersSafely();

						objectsReady = false;

						weather = 0;

						difficulty = 1;

						randomSeed = 0;

						controlMode = 8;

						language = 0;

						twoPlayer = false;

						statsReady = false;

						leadObject.anim[5] = 1;

						leadObject.anim[12] = 1;

						// Clears the current batter's column in every row.
						for (int i = 0; i < commentaryLines.length; i++) {

							commentaryLines[i][matchLength] = 0;

						}

						initBattle();

						startLevel(-1);

						setGameState(45);

					} else {

						if (((ballSpeedY >= 16 && ballSpeedY <= 22)
								|| ballSpeedY == 7 || ballSpeedY == 1) && !twoPlayer) {
							if (dialogX == 5) {

								saveState();

							} else {
								// Same side swap as in resetGame, done before saveGame so the
								// swapped sides are stored.
								if ((ballSpeedY == 7 || ballSpeedY == 1) && pageIndex == 3) {

									pageIndex = 0;

									scrollSpeed = 0;

									scrollMax = 0;

									soundEnabled = !soundEnabled;

									int tmp = homeScore;

									homeScore = awayScore;

									awayScore = tmp;

									objectsReady = false;
								}

								saveGame();
							}
						}

						returnToMenu();

						stopPlayersSafely();

						if (choiceType == 6) {

							loadHint(232);

							releaseLevel(true);

							unloadMenuAssets();

							playTrack(17, true);

							setScreenType(2, 1);

							objectsReady = false;
						} else {

							gameRunning = false;

						}

					}
				}

				teamScores[0] = 0;

				penalties = false;

				musicEnabled = false;
			}

			showRadar = false;

			return;
		}

		setInputFlag(262152, 2097664);

		if ((cornerCount & 0x410040) != 0) {
			switch (row) {

			case 3:

				// Screens 8 and 15 ignore this entry.
				if (ballSpeedY == 8 || ballSpeedY == 15) {

					break;
				}

				clearNodes();

				if (soundEnabled) {

					saveTitle = getString(15138819);

					if (teamSkills[0] != null) {

						// Same byte cast as in updateTurn: lengths above 127 turn negative.
						penaltyPowers[1] = (byte) teamSkills[0].length;
					}

					ballSpeedX = 27;

				} else {

					saveTitle = getString(15138818);

					if (teamLineups[0] != null) {

						penaltyPowers[1] = (byte) teamLineups[0].length;
					}

					ballSpeedX = 28;
				}

				break;

			case 4:

				clearNodes();

				saveTitle = getString(15204372);

				if (teamSkills[0] != null) {

					penaltyPowers[1] = (byte) teamSkills[0].length;
				}

				ballSpeedX = 29;
				break;

			case 5:

				ballSpeedX = 30;

				break;

			case 1:

				effectType = ballSpeedY;

				returnToMenu();

				setupSlideMenu();

				setGameState(50);

				break;

			case 2:
			case 6:
			case 7:

				// asks for confirmation first
				matchTime = row;

				frameDelay = 0;

				penalties = true;

				musicEnabled = false;

				break;
			case 8:

				ballSpeedX = 59;

				break;

			case 0:

				returnToMenu();

				break;
			}

		} else if ((cornerCount & 0x8000) != 0) {

			returnToMenu();

		}

		if (saveDirty) {
			if ((cornerCount & 4) != 0) {

				if (cameraLocked) {

					cameraLocked = false;
				}

				// Puts side 0 one point ahead, matching the scores[0] > scores[1] test that leads
				// to state 37 in updateIntro.
				eventTimes[0] = (short) (eventTimes[1] + 1);

				restartLevel(37);
			} else if ((cornerCount & 0x10) != 0) {

				// The mirror case: side 1 goes one point ahead, leading to state 38.
				eventTimes[1] = (short) (eventTimes[0] + 1);

				restartLevel(38);

			} else

			if ((cornerCount & 0x400) != 0) {

				scrollSpeed = 0;

				scrollMax = 0;

			} else if ((cornerCount & 0x1000) != 0) {

				// The score stops at 99.
				if (eventTimes[awayScore] < 99) {

					// Compared before the increment: adjustCursor runs only if side cursorY was
					// not already ahead.
					boolean needsFlush = eventTimes[awayScore] > eventTimes[homeScore];

					eventTimes[awayScore]++;

					if (!needsFlush) {

						resolvePair(homeScore, awayScore);
					}

					eventTypes[histogramSlot()]++;
				}
			}
		}

		showRadar = false;

	}

	private static void openHelp() {
		showNames = false;

		initOptions();

		ballSpeedX = 31;

	}

	private static void updateOptionsScreen() {
		showNames = false;

		updateOptions();

		showRadar = false;
	}

	private static void openCredits() {
		showNames = false;
		buildCheatMenu();
		ballSpeedX = 60;

	}

	private static void openQuit() {
		showNames = false;

		updateCheatMenu();

		showRadar = false;
	}

	/**
	 * Places the units for the scene that follows states 37 and 38.
	 */
	private static void startLevel() {
		showNames = false;

		pageCount++;

		resetLevelLayout(true);

		thirdObject.visible = false;

		thirdObject.enabled = false;

		thirdObject.x = 80640;

		thirdObject.y = 57600;

		thirdObject.flags = 0;

		clearFieldersReady();

		clearTargets2();

		// x and y offset pairs for units 1 to 6
		int[] offsets = new int[] { 3840, 2560, 2560, 2560, -1280, 0, 1280, 0, 0, 0, 1280,
				1280 };

		for (int idx = 1; idx <= 6; idx++) {
			drawList[idx].timer = 0;

			// In state 37, unit 1 lands at 101632 + 3840 = 105472 and 59648 + 2560 = 62208.
			drawList[idx].x = (ballSpeedX == 37 ? 101632 : 59648)
					+ (offsets[((idx - 1) << 1)]);

			drawList[idx].y = (ballSpeedX == 37 ? 59648 : 59648)
					+ (offsets[((idx - 1) << 1) + 1]);

		}

		// Read before canRetry is forced to true further down; the other combinations use cursorY.
		if ((soundEnabled && ballSpeedX == 38)
				|| (!soundEnabled && ballSpeedX == 37)) {

			animations[3] = loadLayer(22, homeScore, true);

			animations[3].prepareModules(homeScore, 0, -1, -1);

			animations[3].clearRawData();

			animations[3].paletteIndex = homeScore;

		} else {

			animations[3] = loadLayer(22, awayScore, true);

			animations[3].prepareModules(awayScore, 0, -1, -1);

			animations[3].clearRawData();

			animations[3].paletteIndex = awayScore;

		}

		initSprites(2, ballSpeedX == 37 ? 101632 : 59648, 59648);

		musicEnabled = false;

		showRadar = true;

		replaySaved = true;

		ballX = 0;

		soundEnabled = true;

		initParticles();

		animations[1] = null;

		animations[0] = null;

		// From here player and enemyUnit are null until set again. System.gc() follows so the
		// released layers and sprites can be collected.
		leadObject = null;

		secondObject = null;

		System.gc();

		loadUnit(233);

		// screenState still holds 37 or 38 here and is replaced by 13 or 14, so every test on it
		// must come before this.
		if (ballSpeedX == 37) {
			buildMapLayer(0);
			loadUnit(85);
			playTrack(29, true);
			ballSpeedX = 13;

		} else {
			buildMapLayer(1);
			loadUnit(84);
			playTrack(28, true);
			ballSpeedX = 14;
		}

		finishLoad();

		powerTarget = 0;

	}

	// Missing method called by GameCanvas.8.java (see merge/calls-decisions.txt).

	/**
	 * The CPU pitcher's pitch. waitForPitch (game state 6, the player batting) calls it right
	 * after secondObject.state = 1 has started the pitcher; part 8 called it resetBattle(), a
	 * name that matched part 19's simulated-match set-up. When the player pitches, states 18 to
	 * 21 choose the pitch type (thirdObject.state, one of the pitcher's pitches 0..7) and the aim
	 * point (passTarget, passTimer), and updateMovement hands them to the ball. Here both are
	 * drawn at random: the type by the pitcher's mix in trainingScores (percent per pitch, set by
	 * loadLevelStats and read nowhere else), the aim inside the range the player's own aim can
	 * reach in updateMovement. BEST GUESS: no part keeps the CPU pitch choice.
	 */
	private static void chooseCpuPitch() {
		int roll = Math.abs(effectRandom.nextInt() % 100);
		int type = 0;
		int most = -1;
		int sum = 0;
		int picked = -1;
		for (int i = 0; i < 8; i++) {
			// The shares are truncated percents and can sum to less than 100; a roll past them
			// takes the pitcher's most used pitch.
			if (trainingScores[i] > most) {
				most = trainingScores[i];
				type = i;
			}
			sum += trainingScores[i];
			if (picked == -1 && trainingScores[i] > 0 && roll < sum) {
				picked = i;
			}
		}
		if (picked != -1) {
			type = picked;
		}
		thirdObject.state = type;

		// Same limits as updateMovement (7 fractional bits): x 55.5..120.5 px, y 116..198 px.
		passTarget = 7104 + Math.abs(effectRandom.nextInt() % (15424 - 7104 + 1));
		passTimer = 14848 + Math.abs(effectRandom.nextInt() % (25344 - 14848 + 1));

		// Handed to the ball as updateMovement does for the player's pitch.
		thirdObject.setAction(2);
		Sprite2.targetX = passTarget;
		Sprite2.targetY = passTimer;
	}
}
