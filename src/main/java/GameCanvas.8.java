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
	private static int[] indexTable;
	private static Player musicPlayer;
	private static int storedIndex;
	public static Object[] objectSlots = new Object[31];
	public static int activeIndex;
	public static int frameTick;
	public static int[] quadValues = new int[4];
	public static int[][] frameData = new int[15][];
	public static byte statusByte;
	public static int frameCounter;
	public static int stepCount;
	public static int selectedSlot = -1;
	public static int highlightIndex = 0;
	public static Image backBuffer;
	public static int rowIndex;
	public static int columnIndex;
	public static int gameState;
	public static Graphics offscreenGraphics;
	public static int lineCount;
	public static int moveCount;
	public static int tickCount;
	public static int orderIndex;
	public static int pageIndex;
	public static int turnCountdown;
	public static int[][] tileTable = decodeTable(rawTable);
	public static int phase2;
	public static int tempValue;
	public static int screenState;
	public static int currentScreen;
	public static int[] cursorPos = new int[2];
	public static int pendingChoice;
	public static Sprite2 player;
	public static Sprite2 enemyUnit;
	public static Sprite2 playerSprite;
	public static int[] animIds;
	public static boolean dialogOpen = false;
	public static Sprite[] layers = new Sprite[38];
	public static int zoneIndex;
	public static int focusIndex = -1;
	public static int gameMode;
	public static boolean canRetry;
	public static boolean allowMove;
	public static boolean needsRedraw;
	public static boolean overlayOn;
	public static boolean roundStarted;
	public static Sprite2 activeActor;
	public static short[][] playerStats;
	public static short[][] unitData;
	public static String[] stringTable;
	public static String[] labels;
	public static byte[][] dataBlocks;
	public static byte[][] craftItems;
	public static byte[] cardIndex;
	public static int cursorX;
	public static int cursorY;
	public static int lastIndex;
	public static int levelNumber = 1;
	public static int limit;
	public static int choice = -1;
	public static int delayTimer;
	public static boolean dirtyFlag;
	public static boolean hasTarget;
	public static boolean transitionPending = false;
	public static boolean cameraLocked;
	public static boolean introDone;
	public static int comboTimer;
	public static int animTick;
	public static int messageIndex;
	public static int bannerIndex;
	public static boolean inputEnabled = true;
	public static boolean dirtyMenu = false;
	public static boolean turnActive = false;
	public static boolean battleEnded;
	public static int jumbotronType;
	public static Sprite bannerLayer;
	public static int unitIndex;
	public static int targetIndex;
	public static int lastSelection = -1;
	public static int waveIndex;
	public static int bonusTimer;
	public static int seed;
	public static int hoverIndex = -1;
	public static int menuOffset;
	public static int scrollX;
	public static int scrollY = 0;
	public static int fadeLevel;
	public static int flashTimer;
	public static int shakeTimer;
	public static int levelIndex;
	public static int reserveCount = 0;
	public static int cooldownTimer;
	public static int comboCount3;
	public static int balls;
	public static int armor;
	public static int bannerTimer;
	public static short[] scores;
	public static byte[] histogram;
	public static Sprite2 activeSprite;
	public static boolean followPlayer;
	public static int keyMask;
	public static int backgroundId;
	private static int assetBase;
	public static int scrollOffset = 0;
	public static boolean cheatsOn;
	public static String[] menuItems;
	public static String menuTitle;
	public static int menuState;
	public static boolean inSelectMenu;
	public static byte[] comboCount;
	public static short[] cursorLimit;
	public static short[] itemCount;
	public static int selectedItem;
	public static int pageCount;
	public static int selectedLevel;
	public static byte[] lineTable;
	public static byte hp;
	public static byte maxHp;
	public static byte battleRound;
	public static byte batterIndex;
	public static short bonus;
	public static byte selectedCount;
	public static byte energy;
	public static boolean isBoss;
	public static short[][] attemptCounts;
	public static boolean exitConfirmed;
	public static int menuLayout;
	public static Graphics graphics;
	public static boolean flagX;
	public static Sprite2[] units;
	public static Random random2;
	public static boolean flagZ;

	private static void updateIntro() {
		phase2++;
		renderFrame(false);

		if (gameMode != 5 && armor == 3) {

			if (!battleEnded) {

				if (cameraLocked) {

					armor = 0;

					// A tie goes to state 38.
					if (scores[0] > scores[1]) {

						gotoState(37);
					} else {

						gotoState(38);
					}
				} else {

					gotoState(10);
				}
			}
		} else if (gameMode == 5 && !battleEnded && hp >= maxHp) {

			gotoState(46);
		} else {

			if (phase2 == 1) {
				player.dirty = true;
				// Outside mode 5 this gives 15 to 30 frames: the remainder lies in -15..15 and its
				// absolute value in 0..15.
				limit = gameMode == 5 ? 2 : 15 + Math.abs(random2.nextInt() % 16);
			}

			boolean stateChanged = false;

			if (enemyUnit.state != 2) {

				// Mode 5 ignores limit here and uses a fixed 40-frame wait while the battle is
				// still on. Other modes use limit, with 150 as an upper bound.
				if (player.animState[5] != 0 && player.animState[5] != 6
						&& ((gameMode == 5 && !battleEnded && phase2 >= 40) || (gameMode != 5 && (phase2 > limit || phase2 > 150)))) {

					enemyUnit.state = 1;
					choice = -1;
					allowMove = false;
					needsRedraw = false;
					hasTarget = false;

					Sprite2.driftX = 0;

					Sprite2.driftY = 0;

					Sprite2.driftTime = 0;

					resetBattle();

				} else {

					// The rare animation 3 is never cut short. A new one is queued only once it
					// has finished or when another animation is playing. About 5 picks in 100
					// choose 3.
					if (enemyUnit.animState[5] != 3
							|| isAnimFinished(enemyUnit.animState)) {

						// rarely plays the alternative animation
						queueAnim(enemyUnit.animState, Math.abs(random2.nextInt() % 100) < 5 ? 3 : 1, false);

					}

					stateChanged = true;

					needsRedraw = stateChanged;
				}
			} else {

				stateChanged = true;

				needsRedraw = stateChanged;

			}
		}

		needsRedraw = true;
	}

	/**
	 * Draws the background image for a battle and sets up all the required
	 * elements.
	 */
	private static void startBattle() {

		if (gameState == 0) {

			drawSkyLayer(true);
		}

		if (++phase2 == 1) {
			playTrack(5, true);
			setClipAndRefresh(0, 0, 176, 58);
		}

		// phase2 values 1 to 5 take the waiting branch below. The sixth frame runs this setup and
		// leaves the state.
		if (phase2 > 5) {

			playerSprite.homeX = Sprite2.startX;

			playerSprite.homeY = Sprite2.startY;

			Sprite2.speed = Sprite2.savedSpeed;

			setPanelsVisible(false);

			stopPlayers();

			if (gameMode != 5) {
				activeSprite = new Sprite2(10, 80640, 57600, 0, 0,
						true, true);
			}

			playerSprite.setAnimation(4);

			playerSprite.state = 9;

			// 20160 << 2 is 80640, the same x the new activeSprite gets above.
			playerSprite.posX = 20160 << 2;

			playerSprite.posY = 57600;

			// 240 << 3 is 1920.
			Sprite2.scrollStep = 240 << 3;

			playerSprite.dirty = true;

			playerSprite.update();

			playerSprite.animState[12] = 1;

			player.animState[12] = 1;

			setSpritesActive(false, false);

			setFlyerEnabled(true);

			moveCamera(0, 0, playerSprite, false);

			gotoState(2);

			inputEnabled = false;

			return;
		}

		needsRedraw = false;

		renderFrame(true);

		if (playerSprite.state != 11) {

			setFlyerDrawn(false);

			setFlyerEnabled(false);

			// Saved only on the first pass into state 11, so later frames cannot overwrite it. The
			// exit branch above restores it.
			Sprite2.savedSpeed = Sprite2.speed;

			playerSprite.state = 11;

			playerSprite.dirty = true;

			playerSprite.animState[12] = 1;

			player.animState[12] = 1;
		}

		return;
	}

	private static void updateTurn() {

		dirtyFlag = false;

		turnActive = true;

		if (!introDone) {

			renderFrame(true);

			phase2++;

			// The player's animation 0 is queued only on the frame where turnCountdown equals -26.
			if (turnCountdown == -26) {

				queueAnim(player.animState, 0, false);
			}

			// The intro ends only once turnCountdown is no longer negative and the player's slot 5
			// reads 1. phase2 and turnCountdown are then zeroed.
			if (turnCountdown >= 0 && player.animState[5] == 1) {
				introDone = true;
				needsRedraw = false;
				phase2 = 0;
				turnCountdown = 0;
				setState(0);
			}
			return;
		}

		queueAnimLooping(enemyUnit.animState, 1);

		if (cursorX == 1) {

			if (cardIndex[1] == -1) {

				tryAutoMove();

				inputEnabled = false;

				return;
			}

		} else if (cardIndex[0] == -1) {

			selectedItem = -1;

			cursorPos[0] = -1;

			cursorPos[1] = 0;

			comboCount[0] = -1;

			comboCount[1] = 0;

			cursorLimit[1] = 0;

			itemCount[0] = 1;

			pageCount = 1;

			if (craftItems[0] != null) {

				// The byte cast wraps lengths above 127; for example, 200 becomes -56.
				itemCount[1] = (byte) craftItems[0].length;
			}

			menuTitle = readString(15138818);

			loadUnit(236);

			finishLoad();

			gotoState(28);

			inputEnabled = true;

			return;
		}

		renderFrame(false);

		if (!needsRedraw && screenState == 16) {

			pushGraphics(3);
			drawPanel(1, 131);
			popGraphics();

			int h = 131;

			int v = player.side == 0 ? 79 : 1;

			// The height 48 + 16 + 6 + 9 is 79, so with the top at 131 the block ends at 210. An x
			// of 79 or 1 with width 96 keeps it inside the 176-pixel width.
			drawImageAt(graphics, v, h, 96, 48 + 16 + 6 + 9, 0, 0);

			jumbotronType = 5;

			bannerLayer.variant = playerStats[player.unitType][16];

		}

		needsRedraw = true;

		player.dirty = true;
	}

	private static void updateSave() {
		turnActive = true;

		// Setup runs on the first frame only. When tryAutoMove returns true, phase2 is reset so
		// the setup is tried again next frame.
		if (phase2++ == 0) {

			if (tryAutoMove()) {
				phase2 = 0;
				inputEnabled = false;
				return;
			}

			playRandomTrack(21, 25, false);

			delayTimer = 3000;

			needsRedraw = false;

			player.active = true;

			player.dirty = true;

		}

		renderFrame(false);

		if (!needsRedraw) {

			pushGraphics(4);

			drawUnitDetails(1, 131, player.side);
			popGraphics();
			int h = 131;

			int v = player.side == 0 ? 79 : 1;

			// The height here is 54, so the block ends at 185.
			drawImageAt(graphics, v, h, 96, 48 + 6, 0, 0);

		}

		needsRedraw = true;
	}

	private static void selectNewGame() {
		dirtyMenu = false;
		handleMenuSelection(27);
		inputEnabled = false;
	}

	private static void selectContinue() {
		dirtyMenu = false;
		handleMenuSelection(29);
		inputEnabled = false;
	}

	private static void selectOptions() {
		dirtyMenu = false;
		handleMenuSelection(28);
		inputEnabled = false;
	}

	private static void resetGame() {
		dirtyMenu = false;

		System.gc();

		cooldownTimer = 0;

		comboCount3 = 0;

		balls = 0;

		armor = 0;

		bannerTimer++;

		roundStarted = false;

		playRandomTrack(18, 19, true);

		// Screen 3 keeps its playfield.
		if (currentScreen != 3) {

			resetPlayfield(true);

			playerSprite.dirty = false;
		}

		resetState();

		clearTargets2();

		// Only units 1 to 9 are reset; units[0] is not touched.
		for (int idx = 1; idx <= 9; idx++) {
			units[idx].counter = 0;

			units[idx].reset();
		}

		// the two sides swap
		int tmp = cursorX;

		cursorX = cursorY;

		cursorY = tmp;

		activeActor = units[1];

		needsRedraw = false;

		System.gc();

		playerSprite.dirty = false;

		transitionPending = true;

		gotoState(8);
	}

	private static void updateLoading() {
		dirtyMenu = false;

		graphics.setClip(0, 0, 88, 220);

		initSprites(88, 154);

		if (!needsRedraw) {

			graphics.setColor(6723392);

			graphics.fillRect(0, 0, 176, 44);

			drawHeader(1);
		}

		// A running cooldown freezes phase2, so neither the timeout nor the key check advances.
		if (cooldownTimer != 0) {

			return;
		}

		// leaves after a timeout or, after a short delay, on a key press
		if (phase2++ > 200
				|| (phase2 > 30 && (keyMask & 0x10040) != 0)) {

			needsRedraw = false;

			phase2 = 0;

			histogram[histogramSlot()] = 0;

			setState(0);

			fillBackgroundBand(true, 220);

			loadUnit(234);

			finishLoad();

			if (phase2 == 0) {

				seed = -1;
			}

			if (seed == -1) {

				// Picks one of seven consecutive ids, 15335425 to 15335431.
				seed = 15335425 + Math.abs(random2.nextInt() % 7);

			}

			needsRedraw = false;

			loadTextBlock(15335424, seed, 155);

			loadHint(234);

			finishLoad();

			gotoState(15);

			inputEnabled = false;

			return;
		}
	}

	/**
	 * Loads the next round one step per frame while showing the progress.
	 */
	private static void updateMenu() {
		dirtyMenu = false;

		transitionPending = false;

		if (flagZ) {
			graphics.setClip(0, 0, 176, 220);

			graphics.drawImage(backBuffer, 0, 0, 20);
		}

		// From 29 on, loading is done and the prompt is shown; the default case then waits for any
		// key.
		if (phase2 >= 29) {

			graphics.setClip(0, 0, 176, 220);

			graphics.drawImage(backBuffer, 0, 0, 20);

			showMessageAt(readString(15204402), 88, 207, false);
		} else {

			drawMessageLine(207, 29, 15138816, true, 0);

			System.gc();

			// phase2 / 10 gives 0, 1 and 2 over the 29 loading frames, one stage per ten frames.
			drawComingUp(phase2 / 10);
		}

		// Each frame does one loading step, so the work is spread out. Steps depend on earlier
		// ones: 5 and 21 use the layers loaded in 4 and 20, and 2 releases the old objects first.
		// Values with no case only advance the counter.
		switch (++phase2) {

		case 2:

			for (int i = 10; i < 14; i++) {

				units[i] = null;

			}

			layers[1] = null;

			layers[4] = null;

			layers[16] = null;

			layers[3] = null;

			layers[0] = null;

			break;

		case 4:

			layers[1] = loadLayer(7, cursorY, true);

			break;

		case 5:

			layers[1].setTarget(cursorY + 0, 0, -1, -1);

			layers[1].play();

			break;

		case 6:

			updatePlayer();

			break;

		case 7:

			layers[3] = loadLayer(22, cursorX, true);

			layers[36] = loadLayer(16, cursorX, true);

			animIds = createAnimState(16, 36, false);

			break;

		case 8:
			break;

		case 12:

			layers[0] = loadLayer(46, cursorX, true);

			break;

		case 13:

			drawSprite(cursorX, unitData[selectedLevel][16], 0);

			break;

		case 16:

			layers[4] = loadLayer(99, cursorY, true);

			break;

		case 20:

			layers[16] = loadLayer(29, cursorY, true);

			break;

		case 21:

			layers[16].setTarget(cursorY, 0, -1, -1);

			layers[16].play();

			break;

		case 17:
			break;

		case 22:

			Sprite2.frameCount = 0;

			resetLevelData();

			clearSelection();

			phase2 = 22;

			// Flipped once per load; the exit in the default case picks state 5 or 0 from it.
			canRetry = !canRetry;

			needsRedraw = true;

			for (int idx = 1; idx <= 9; idx++) {
				units[idx].assignSlot(idx);

			}

			lineTable[cursorX] = 0;

			saveGame();

			break;

		case 23:

			if (gameMode != 0) {

				break;
			}

			// In mode 0 the next increment lands on 28, skipping the backbuffer copy at 24 and the
			// label at 25.
			phase2 = 27;

			break;

		case 24:

			pushGraphics(1);

			popGraphics();

			graphics.drawImage(backBuffer, 0, 0, 20);

			break;

		case 28:
			break;
		case 25:

			drawLabel(readString(15204401), 88, 210, 2, 1, graphics);

			break;
		case 29:
			break;

		default:

			if (phase2 >= 29 && keyMask != 0) {

				phase2 = 0;

				needsRedraw = false;

				setState(0);

				resetInputFlags();

				gotoState(canRetry ? 5 : 0);

				updateCursor();

				updatePlayer();

			}

		}

		inputEnabled = false;
	}

	/**
	 * Builds the entries of the in-game menu.
	 */
	private static void buildMenu() {
		dirtyMenu = false;

		menuLayout = 14;

		stopPlayers();

		loadUnit(236);

		loadUnit(237);

		finishLoad();

		int count = 4;

		if (canRetry) {

			if (canOpenMenu(false)) {
				count++;
			}

			if (canOpenMenu(true)) {
				count++;
			}

		} else if (isTransitionScreen()) {
			count++;
		}

		if (reserveCount >= 15 && gameMode != 5) {
			count++;
		}

		if (gameMode == 5) {

			count++;
		}

		if (cheatsOn) {

			count++;
		}

		// The count must equal the number of entries added below. The base of 4 covers the first
		// entry, 15466496, 15532041 and the 15532042/15532043 pair. A condition changed in one
		// place must change in both, or the array is too short or ends with nulls. The order also
		// fixes the rows that updateMenu2 maps back to.
		menuItems = new String[count];

		int idx = 0;

		menuItems[idx++] = readString(15532037);

		if (reserveCount >= 15 && gameMode != 5) {

			menuItems[idx++] = readString(15532038);
		}

		if (gameMode == 5) {

			menuItems[idx++] = readString(14942208);
		}

		if (canRetry) {
			if (canOpenMenu(false)) {

				menuItems[idx++] = readString(15532039);
			}
			if (canOpenMenu(true)) {
				menuItems[idx++] = readString(15532040);
			}
		} else if (isTransitionScreen()) {

			menuItems[idx++] = readString(15532044);
		}

		menuItems[idx++] = readString(15466496);

		menuItems[idx++] = readString(15532041);

		if (flagX
				|| gameMode < 1
				|| !((currentScreen >= 16 && currentScreen <= 22)
						|| currentScreen == 7 || currentScreen == 1) || isBoss) {

			menuItems[idx++] = readString(15532042);

		} else {
			menuItems[idx++] = readString(15532043);
		}

		if (cheatsOn) {

			menuItems[idx++] = "CHEATS";
		}

		resetInputFlags();

		cursorPos[0] = 0;

		inSelectMenu = false;

		needsRedraw = false;

		screenState = 26;

	}

	/**
	 * Handles the in-game menu and its confirmation box.
	 */
	private static void updateMenu2() {
		dirtyMenu = false;

		if (!needsRedraw) {

			graphics.setClip(0, 0, 176, 220);

			if (gameState == 6) {

				setState(0);
				renderScene(false);

			} else {
				setState(0);
				renderScene(false);

			}
		}

		if (!inSelectMenu) {

			drawSelectionBox(15, 110, 145, 12, false, null);

			graphics.setClip(0, 0, 176, 220);

			showHeader(131073, true);

			needsRedraw = true;
		}

		// Visible rows skip the entries buildMenu left out, so this mapping must mirror its
		// conditions and order. For example, in mode 5 with canRetry false and no transition
		// screen, visible row 2 becomes 3, then 4, then 5, which is the entry read from 15466496.
		int row = cursorPos[0];

		// maps the visible row to its entry, skipping the hidden ones
		if (row >= 1 && (reserveCount < 15 || gameMode == 5)) {
			row++;
		}

		// The mode-5 entry exists only in mode 5, so outside it every later row moves up by one.
		if (row >= 2 && gameMode != 5) {
			row++;
		}

		if (canRetry) {
			if (row >= 3 && !canOpenMenu(false)) {
				row++;
			}

			if (row >= 4 && !canOpenMenu(true)) {
				row++;
			}

		} else {
			if (row >= 3 && !isTransitionScreen()) {
				row++;
			}

			// Slot 4 exists only when canRetry is true, so this branch always skips it.
			if (row >= 4) {
				row++;
			}

		}

		if (inSelectMenu) {
			int choiceType = pendingChoice;

			String title = "^";

			String prefix = readString(15532032);

			if (choiceType == 6) {
				title += readString(15532033);
				prefix += readString(15532033);
			} else if (choiceType == 2) {
				title += readString(14942208);
				prefix += readString(14942209);
			} else {
				title += readString(15466516);
				prefix += readString(15466516);
			}

			prefix += "? ";

			if (!flagX && gameMode >= 1 && choiceType != 2
					&& !isBoss) {

				prefix += readString(15532034);

				prefix += (currentScreen >= 16 && currentScreen <= 22)
						|| currentScreen == 7 || currentScreen == 1 ? readString(15532036)
						: readString(15532035);
			}

			// A nonzero result closes the box and resets the cursor; only 1 carries out the
			// choice.
			if ((row = showChoiceBox(title, prefix, 121, 2)) != 0) {

				if (row == 1) {
					if (choiceType == 2) {

						returnToMenu();

						stopPlayers();

						dialogOpen = false;

						hp = 0;

						battleRound = 1;

						bonus = 0;

						selectedCount = 8;

						energy = 0;

						isBoss = false;

						battleEnded = false;

						player.animState[5] = 1;

						player.animState[12] = 1;

						// Clears the current batter's column in every row.
						for (int i = 0; i < attemptCounts.length; i++) {

							attemptCounts[i][batterIndex] = 0;

						}

						initBattle();

						beginLevel(-1);

						gotoState(45);

					} else {

						if (((currentScreen >= 16 && currentScreen <= 22)
								|| currentScreen == 7 || currentScreen == 1) && !isBoss) {
							if (gameMode == 5) {

								saveState();

							} else {
								// Same side swap as in resetGame, done before saveGame so the
								// swapped sides are stored.
								if ((currentScreen == 7 || currentScreen == 1) && armor == 3) {

									armor = 0;

									balls = 0;

									comboCount3 = 0;

									canRetry = !canRetry;

									int tmp = cursorX;

									cursorX = cursorY;

									cursorY = tmp;

									dialogOpen = false;
								}

								saveGame();
							}
						}

						returnToMenu();

						stopPlayers();

						if (choiceType == 6) {

							loadHint(232);

							releaseLevel(true);

							unloadMenuAssets();

							playTrack(17, true);

							setScreenType(2, 1);

							dialogOpen = false;
						} else {

							exitConfirmed = false;

						}

					}
				}

				cursorPos[0] = 0;

				inSelectMenu = false;

				needsRedraw = false;
			}

			inputEnabled = false;

			return;
		}

		setInputFlag(262152, 2097664);

		if ((keyMask & 0x410040) != 0) {
			switch (row) {

			case 3:

				// Screens 8 and 15 ignore this entry.
				if (currentScreen == 8 || currentScreen == 15) {

					break;
				}

				resetCursors();

				if (canRetry) {

					menuTitle = readString(15138819);

					if (dataBlocks[0] != null) {

						// Same byte cast as in updateTurn: lengths above 127 turn negative.
						itemCount[1] = (byte) dataBlocks[0].length;
					}

					screenState = 27;

				} else {

					menuTitle = readString(15138818);

					if (craftItems[0] != null) {

						itemCount[1] = (byte) craftItems[0].length;
					}

					screenState = 28;
				}

				break;

			case 4:

				resetCursors();

				menuTitle = readString(15204372);

				if (dataBlocks[0] != null) {

					itemCount[1] = (byte) dataBlocks[0].length;
				}

				screenState = 29;
				break;

			case 5:

				screenState = 30;

				break;

			case 1:

				levelIndex = currentScreen;

				returnToMenu();

				saveChoice();

				gotoState(50);

				break;

			case 2:
			case 6:
			case 7:

				// asks for confirmation first
				pendingChoice = row;

				assetBase = 0;

				inSelectMenu = true;

				needsRedraw = false;

				break;
			case 8:

				screenState = 59;

				break;

			case 0:

				returnToMenu();

				break;
			}

		} else if ((keyMask & 0x8000) != 0) {

			returnToMenu();

		}

		if (cheatsOn) {
			if ((keyMask & 4) != 0) {

				if (followPlayer) {

					followPlayer = false;
				}

				// Puts side 0 one point ahead, matching the scores[0] > scores[1] test that leads
				// to state 37 in updateIntro.
				scores[0] = (short) (scores[1] + 1);

				restartLevel(37);
			} else if ((keyMask & 0x10) != 0) {

				// The mirror case: side 1 goes one point ahead, leading to state 38.
				scores[1] = (short) (scores[0] + 1);

				restartLevel(38);

			} else

			if ((keyMask & 0x400) != 0) {

				balls = 0;

				comboCount3 = 0;

			} else if ((keyMask & 0x1000) != 0) {

				// The score stops at 99.
				if (scores[cursorY] < 99) {

					// Compared before the increment: adjustCursor runs only if side cursorY was
					// not already ahead.
					boolean needsFlush = scores[cursorY] > scores[cursorX];

					scores[cursorY]++;

					if (!needsFlush) {

						adjustCursor(cursorX, cursorY);
					}

					histogram[histogramSlot()]++;
				}
			}
		}

		inputEnabled = false;

	}

	private static void openHelp() {
		dirtyMenu = false;

		buildOptionMenu();

		screenState = 31;

	}

	private static void updateOptionsScreen() {
		dirtyMenu = false;

		updateOptions();

		inputEnabled = false;
	}

	private static void openCredits() {
		dirtyMenu = false;
		buildCheatMenu();
		screenState = 60;

	}

	private static void openQuit() {
		dirtyMenu = false;

		updateCheatMenu();

		inputEnabled = false;
	}

	/**
	 * Places the units for the scene that follows states 37 and 38.
	 */
	private static void startLevel() {
		dirtyMenu = false;

		bannerTimer++;

		resetPlayfield(true);

		playerSprite.dirty = false;

		playerSprite.active = false;

		playerSprite.posX = 80640;

		playerSprite.posY = 57600;

		playerSprite.layerIndex = 0;

		resetState();

		clearTargets2();

		// x and y offset pairs for units 1 to 6
		int[] offsets = new int[] { 3840, 2560, 2560, 2560, -1280, 0, 1280, 0, 0, 0, 1280,
				1280 };

		for (int idx = 1; idx <= 6; idx++) {
			units[idx].counter = 0;

			// In state 37, unit 1 lands at 101632 + 3840 = 105472 and 59648 + 2560 = 62208.
			units[idx].posX = (screenState == 37 ? 101632 : 59648)
					+ (offsets[((idx - 1) << 1)]);

			units[idx].posY = (screenState == 37 ? 59648 : 59648)
					+ (offsets[((idx - 1) << 1) + 1]);

		}

		// Read before canRetry is forced to true further down; the other combinations use cursorY.
		if ((canRetry && screenState == 38)
				|| (!canRetry && screenState == 37)) {

			layers[3] = loadLayer(22, cursorX, true);

			layers[3].setTarget(cursorX, 0, -1, -1);

			layers[3].play();

			layers[3].variant = cursorX;

		} else {

			layers[3] = loadLayer(22, cursorY, true);

			layers[3].setTarget(cursorY, 0, -1, -1);

			layers[3].play();

			layers[3].variant = cursorY;

		}

		placeSprites(2, screenState == 37 ? 101632 : 59648, 59648);

		needsRedraw = false;

		inputEnabled = true;

		transitionPending = true;

		phase2 = 0;

		canRetry = true;

		initLevelState();

		layers[1] = null;

		layers[0] = null;

		// From here player and enemyUnit are null until set again. System.gc() follows so the
		// released layers and sprites can be collected.
		player = null;

		enemyUnit = null;

		System.gc();

		loadUnit(233);

		// screenState still holds 37 or 38 here and is replaced by 13 or 14, so every test on it
		// must come before this.
		if (screenState == 37) {
			buildMapLayer(0);
			loadUnit(85);
			playTrack(29, true);
			screenState = 13;

		} else {
			buildMapLayer(1);
			loadUnit(84);
			playTrack(28, true);
			screenState = 14;
		}

		finishLoad();

		limit = 0;

	}

}
