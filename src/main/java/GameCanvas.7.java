import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
		implements Runnable {
	public static final int[] sizeTable = { 6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12 };
	public static Object[] resources;
	private static Player musicPlayer;
	public static Object[] cachedObjects = new Object[31];
	public static int gameState;
	private static boolean playerReady = false;
	public static int[][] frameTables = new int[15][];
	public static byte mapLayer;
	public static int cursorX;
	public static int cursorY;
	public static int pressedKey = -1;
	public static int releasedKey = 0;
	public static Image bufferImage;
	public static int viewScroll;
	public static int playerX;
	public static int playerY;
	public static int playerSpeed;
	public static int playerAngle;
	public static int playerLane;
	public static int playerLap;
	public static int ballX;
	public static int ballSpeedX;
	public static int[] teamScores = new int[2];
	public static Sprite2 leadObject;
	public static Sprite2 secondObject;
	public static Sprite2 thirdObject;
	public static int[] objectOrder;
	public static boolean objectsReady = false;
	public static int selectedObject;
	public static Sprite[] animations = new Sprite[38];
	public static int animationCount;
	public static byte menuTop;
	public static byte menuCount;
	public static byte menuMode;
	public static int dialogId = -1;
	public static boolean dialogOpen;
	public static int dialogX;
	public static int dialogY;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static boolean musicEnabled;
	public static boolean replayEnabled;
	public static int aimY;
	public static String[] menuTexts;
	public static String[] playerNames;
	public static byte[][] teamLineups;
	public static int awayScore;
	public static int homeFouls;
	public static int awayFouls;
	public static boolean firstHalf = true;
	public static int[] pathZ;
	public static int[] pathTime;
	public static byte[] fontHeights = { 18, 25 };
	public static int pathLength;
	public static int pathStep;
	public static int pathDirection = 1;
	public static int spinX;
	public static int spinY;
	public static int powerLevel;
	public static int powerTarget;
	public static int powerTimer;
	public static int selectedPlayer = -1;
	public static int passTarget;
	public static int passTimer;
	public static byte passType;
	public static int kickY;
	public static int kickHeight;
	public static int kickSpeed;
	public static int replayStart = 0;
	public static int replayEnd = 0;
	public static int replayPos = 0;
	public static int replaySpeed = 0;
	public static boolean replaying;
	public static int replayCount;
	public static boolean formationChanged;
	public static boolean tacticsChanged;
	public static Sprite refereeAnim;
	public static Sprite whistleAnim;
	public static int foulY;
	public static int foulType;
	public static boolean showRadar = true;
	public static boolean showNames = false;
	public static boolean showStats = false;
	public static boolean statsReady;
	public static short[] tileMap;
	public static short[] tileFlags;
	public static byte[] tileTypes;
	public static byte[] tileHeights;
	public static int[] tilePalette;
	public static Random random;
	public static final int[][] spawnPoints = { null, { 864, 384, 0 }, { 660, 300, 2 }, { 396, 384, 1 }, { 642, 460, 0 } };
	public static int spawnIndex;
	public static int spawnTimer;
	public static int pageIndex;
	public static short[] eventTimes;
	public static int[] scrollOffsets;
	public static int scrollX;
	public static int scrollY;
	public static boolean scrolling;
	public static int cornerCount;
	public static int wallRight;
	public static int penaltyTimer;
	public static byte[] trainingFlags;
	public static int trainingIndex;
	public static byte difficulty;
	public static byte matchLength;
	public static boolean twoPlayer;
	public static int tickLength;
	public static Graphics screenGraphics;
	public static Sprite2[] drawList;
	public static boolean softKeysSwapped;

	private static void initParticles() {
		tileMap = new short[60];
		tileFlags = new short[60];
		tileTypes = new byte[60];
		tileHeights = new byte[60];
		tilePalette = new int[60];

		// The fixed seed gives the same particle layout and colours on every call. nextInt() % 100
		// lies in -99..99, so x ends in 0..174, y in 0..217, x speed in -1..7 and y speed in
		// 1..11.
		random = new Random(184594741L);
		for (int index = 0; index < 60; index++) {
			tileMap[index] = (short) Math.abs((random.nextInt() % 100) * 176 / 100);
			tileFlags[index] = (short) Math.abs((random.nextInt() % 100) * 220 / 100);
			tileTypes[index] = (byte) (3 + ((random.nextInt() % 100) * 5) / 100);
			tileHeights[index] = (byte) Math.abs((6 + ((random.nextInt() % 100) * 6) / 100));
			// This can be negative; MIDP setColor ignores the high byte, so the low 24 bits still
			// give the colour.
			tilePalette[index] = random.nextInt() % 16777215;
		}
	}

	private static void updateParticles() {
		for (int index = 0; index < 60; index++) {
			// Every ninth particle draws a random value for its speed change
			int roll = 0;
			// For other particles roll stays 0, so bucket is 0 and their x speed drops by one each
			// frame down to 0.
			if ((index % 9) == 0) {
				roll = random.nextInt();
			}

			// Update vertical position
			tileFlags[index] += tileHeights[index];
			if (tileFlags[index] > 220)
				tileFlags[index] = 0;

			// Update horizontal position
			tileMap[index] += tileTypes[index];
			if (tileMap[index] > 176) {
				tileMap[index] = 0;

				if (tileMap[index] < 0)
					tileMap[index] += 176;
			}

			// Change horizontal speed randomly
			int bucket;
			// roll % 10 lies in -9..9, so only 9 raises the speed and every value below 2 lowers
			// it. The raise caps at 4, so a starting speed of 7 drops straight to 4.
			if ((bucket = roll % 10) > 8) {
				tileTypes[index] = (byte) Math.min(tileTypes[index] + 1, 4);
			} else if (bucket < 2) {
				tileTypes[index] = (byte) Math.max(tileTypes[index] - 1, 0);
			}

			screenGraphics.setColor(tilePalette[index]);

			// Draw particle
			int width = Math.abs(random.nextInt() % 4) + 1;
			int height = Math.abs(random.nextInt() % 4) + 1;
			screenGraphics.fillRect(tileMap[index], tileFlags[index], width, height);
		}
	}

	private static void clearParticles() {
		tileMap = null;
		tileFlags = null;
		tileTypes = null;
		tileHeights = null;
        tilePalette = null;
		random = null;
	}

	/**
	 * Steps 0 to 18 build and animate the intro, one per call. Returns true once step 19 is passed
	 * or the intro is skipped, and keeps advancing sequencePos after that.
	 */
	private static boolean playIntro() {
		if (softKeysSwapped) {
			screenGraphics.drawImage(bufferImage, 0, 0, 20);

			ballX++;

			return true;
		} else if ( ballX >= 19 && !softKeysSwapped ) {
			ballX++;

			return true;
		}

		// Step 0 loads the intro resources and draws the static background once.
		if (ballX == 0) {
			playTrack(20, true);

			loadHint(63);

			finishLoad();

			loadUnit(73);

			finishLoad();

			animations[23] = loadLayer(0, 0, false);

			animations[25] = loadLayer(226, 0, false);

            whistleAnim = loadLayer(36, 0, false);

			pushGraphics(13);

			screenGraphics.setClip(0, 0, 176, 220);

			drawBackground();

			fillGradient( screenGraphics, 0, 0, 176, 37, 14935011, 10197915, 37 );
			fillGradient( screenGraphics, 0, 150, 176, 45, 5723991, 5723991, 37 );

			screenGraphics.setColor( 10197915 );
			screenGraphics.fillRect( 0, 195, 176, 25 );

			screenGraphics.setColor( 0 );
			screenGraphics.fillRect( 0, 195, 176, 1 );

			fillGradient( screenGraphics, 0, 195, 176, 25, 15395562, 10197915, 37 );

			screenGraphics.setColor( 16777215 );
			screenGraphics.fillRect( 0, 37, 176, 5 );
			screenGraphics.fillRect( 0, 145, 176, 5 );

			screenGraphics.drawImage((Image) resources[73], 0, 40, 20);

			animations[23].drawFrame(screenGraphics, 0, 0, 195, 0, 0, 0);

			// Arena name
			pressedKey = 94;
			// The caption style is set only for this caption and restored to -1 afterwards.
			drawTextBlock( getString( 15466535 + kickY ), 86, 152, 2, 0, false );
			pressedKey = -1;

			animations[25].drawFrame(screenGraphics, 0, 88, 1, 0, 0, 0);

			popGraphics();
		}

		if (ballX < 19) {
			screenGraphics.drawImage(bufferImage, 0, 0, 20);
		}

        // Pushed here and popped at step 19.
        if ( ballX == 18 ) {
			pushGraphics( 12 );
        }

		// Slide the side markers into view
		if (ballX >= 5) {
			// Offset grows 27 per step and stops at 135 from step 10. At step 7 it is 54, putting
			// the first side at x 102 and the second at x 34.
			final int offset = Math.min( ballX - 5, 5) * 27;

			whistleAnim.paletteIndex = awayFouls;
			whistleAnim.drawFrame(screenGraphics, 1, 176 - offset - 20, 65, 0, 0, 0);

			whistleAnim.paletteIndex = homeFouls;
			whistleAnim.drawFrame(screenGraphics, 1, offset - 20, 65, 0, 0, 0);
		}

		// Slide the mirrored frames in from the left and right
		if (ballX >= 11) {
			// Offset grows 26 per step and stops at 78 from step 13, where the left frame sits at
			// x -1 and the right one at x 98.
			final int offset = Math.min( ballX - 10, 3) * 26;

			// Mirroring is switched off again below so later draws of this animation are not
			// flipped.
			animations[25].cacheImages = true;
            animations[25].drawModule( screenGraphics, 1, offset - 79, 44, 0 );

            animations[25].drawModule( screenGraphics, 1, 176 - offset, 104, 1 );
		    animations[25].cacheImages = false;
		}

		if (ballX >= 14) {
            // Names are read once and cached. The array has two slots indexed by side, so
            // firstSide and secondSide must be 0 and 1.
            if ( playerNames == null ) {
                loadUnit(133);
                finishLoad();

                // Side names
                playerNames = new String[2];
                playerNames[awayFouls] = getString(8716288 + fontHeights[awayFouls]);
                playerNames[homeFouls] = getString(8716288 + fontHeights[homeFouls]);

			    loadHint(133);
            }

			drawTextLine("\\" + playerNames[awayFouls], 43, 48, 2, 1, screenGraphics);
			drawTextLine("\\" + playerNames[homeFouls], 137, 108, 2, 1, screenGraphics);

			animations[25].drawFrame(screenGraphics, 1, 88, 83, 0, 0, 0);
		}

		ballX++;

		// After this step only the early-return branches run, so the released intro resources are
		// never used again.
		if (ballX == 19) {
			popGraphics();

            // Full size
			screenGraphics.drawImage(bufferImage, 0, 0, 20);

			// Release the intro images
			loadHint( 73 );
			animations[23] = null;
			animations[25] = null;
		}

		return false;
	}

	private static void drawSelectorButtons() {

		// An off-screen target is shown as a 52x52 inset instead of its button.
		if ( !scrolling && scrollY != 0 ) {

			// Render the off-screen target into a small inset image
			Image image = Image.createImage( 52, 52 );
			// Helpers draw through the static gfx, so it is swapped to the image's graphics and
			// must be restored before drawing on screen.
			final Graphics savedGfx = screenGraphics;
			screenGraphics = image.getGraphics();

			drawTileBlock( 2, 2);

			setAnimPosition(scrollOffsets, 36, 40);
			updateAndDrawSprite(scrollOffsets, screenGraphics);

			drawOutline( screenGraphics, 2, 2, 48, 48 );
			drawFrame( screenGraphics, 0, 0, 52, 52 );

			int[] pixels = createMask( 52, 52 );

			screenGraphics = savedGfx;

			drawMaskedImage( screenGraphics, image, pixels, 13, 13, 52, 52 );
		}

		// Buttons are numbered 1 to 4; entry 0 of buttonPositions is null and must never be used.
		for ( int button = 1; button <= 4; button++ ) {
			final int x = spawnPoints[ button ][ 0 ] - playerLane;
			final int y = spawnPoints[ button ][ 1 ] - playerLap;
			final int frame = spawnPoints[ button ][ 2 ];

			// Dont draw off screen buttons
			if ( !isButtonVisible( button ) ) {
				continue;
			}

			// The chosen button shows the selection animation instead of its plain frame.
			if ( scrollX != button ) {
				animations[8].drawFrame( screenGraphics, frame, x, y, 0, 0, 0);

				addEntry( 8, x, y, 255, frame);
			} else {
				setAnimPosition(scrollOffsets, x, y);
				updateAndDrawSprite(scrollOffsets, screenGraphics);

				applyEntry(scrollOffsets);
			}
		}
	}

	private static void resetAction() {
		scrollX = 1;
		scrollY = 0;
		scrolling = true;

		queueAnim( scrollOffsets, 0, true );
	}

	/**
	 * Expects action 1 or 2. Frames for action 2 are the action 1 frames plus 8, and the frame
	 * after each is its alternate near the screen edge.
	 */
	public static void chooseAction( final int action ) {
		resetAction();

		scrollX = pickSide();
		scrollY = action;

		int frame = 0;

		if ( !isButtonVisible( scrollX ) ) {
			if ( action == 1 ) {
				frame = 6;
			} else if ( action == 2 ) {
				frame = 14;
			}

			// Makes drawSelectorButtons draw the inset for the target.
			scrolling = false;
		} else {
			boolean leftEdge = false;

			if ( scrollX == 1 && action == 1 ) {
				frame = 2;
			} else if ( scrollX == 1 && action == 2 ) {
				frame = 10;
			} else if ( scrollX == 2 && action == 1 ) {
				frame = 6;
			} else if ( scrollX == 2 && action == 2 ) {
				frame = 14;
			} else if ( scrollX == 3 && action == 1 ) {
				frame = 8;
				leftEdge = true;
			} else if ( scrollX == 3 && action == 2 ) {
				frame = 16;
				leftEdge = true;
			} else if ( scrollX == 4 && action == 1 ) {
				frame = 2;
			} else if ( scrollX == 4 && action == 2 ) {
				frame = 10;
			}

			final int screenX = spawnPoints[scrollX][0] - playerLane;

			// Use the alternate frame near the screen edge
			if ( (leftEdge && screenX <= 13) ||
				(!leftEdge && screenX >= 151) ) {

				frame++;
			}
		}

		playTrack(action == 1 ? 3 : 4, true);

		queueAnim(scrollOffsets, frame, false);
	}

	/**
	 * Get button side from the position of the active unit
	 */
	private static int pickSide() {
		// Positions carry 7 fractional bits. Checks run in order, so left and right win over top
		// and bottom, matching buttons 3 (x 396), 1 (x 864), 2 (y 300) and 4 (y 460).
		if ( thirdObject.x >> 7 < 528 ) {
			return 3;
		}

		if ( thirdObject.x >> 7 > 762 ) {
			return 1;
		}

		if ( thirdObject.y >> 7 < 380 ) {
			return 2;
		}

		return 4;
	}

	/**
	 * Returns true if this button is on screen
	 */
	private static boolean isButtonVisible( final int button ) {
		final int x = spawnPoints[ button ][ 0 ];
		final int y = spawnPoints[ button ][ 1 ];

		// The margins are 16 pixels either side, 3 below the anchor and 31 above it, on a 176x220
		// screen.
		if ( x + 16 >= playerLane
			&& x - 16 <= playerLane + 176
			&& y + 3 >= playerLap
			&& y - 31 <= playerLap + 220 ) {

			return true;
		}

		return false;
	}

	private static void drawTileBlock(final int x, final int y) {
		screenGraphics.setClip(0, 0, 176, 220);

		int rowY = y;

		drawOutline(screenGraphics, x, y, 48, 48);

		// Draw a 4x4 block of tiles
		for (int row = 0; row < 4; row++) {
			int colX = x;

			for (int col = 0; col < 4; col++) {
				drawTile(54 + col, 22 + row, screenGraphics, colX, rowY);

				colX += 12;
			}

			rowY += 12;
		}

		screenGraphics.setClip(0, 0, 176, 220);
	}

	private static void startNextStage() {
		showNames = false;

		advanceStage();
		saveState();

		ballSpeedX = 42;
	}

	/**
	 * Finished section
	 */
	private static void finishStage() {
		showNames = false;

		secondObject.enabled = true;
		secondObject.chasing = false;
		queueAnim(secondObject.anim, 1, false);
		leadObject.enabled = true;
		leadObject.chasing = false;
		leadObject.reset();

		// A final stage rates all stageCount stages; otherwise the last one is left out.
		buildRatings(twoPlayer ? (int) difficulty : difficulty - 1);

		musicEnabled = false;

		setGameState(43);
	}

	private static void showStageIntro() {
		showNames = false;

		// The screen is drawn once; firstRun then stays set until the state changes.
		if ( !musicEnabled ) {
			redrawScene(true, 220);
			drawTextLine( getString(15400973), 88, 208, 2, 1, screenGraphics);

			drawPanelFrame( screenGraphics, 3, 38, 170, 144, 0,
				getString(14942232), 1, !musicEnabled );

			drawRoster( 8, 59, 159, 114 );

			clearTurnFlags();

			leadObject.enabled = false;
			secondObject.enabled = false;

			musicEnabled = true;
		}


		// Any key press leaves the screen.
		if (cornerCount != 0) {
			if ( !twoPlayer &&
				findSlotStage( matchLength ) >= difficulty - 1 ) {

				startLevel(-1);

				setGameState(45);

				showRadar = false;

				return;
			}

			setState(0);

			final int next;

			if (isPlayerFirst()) {
				buildMapLayer(0);

				next = 40;
			} else {
				loadUnit(84);

				buildMapLayer(1);

				ballX = 90;

				next = 44;
			}

			setGameState(next);
		}
	}

	private static void endScreen() {
		showNames = false;

		updateScoreScreen();
	}

	private static void waitFrame() {
		showNames = false;

		renderFrame( false );
	}

	private static void handleDirection() {
		boolean moved = false;

		// Each mask covers two key bits. The first matching branch wins, and a direction is
		// accepted only if its keyTable entry is non-zero and it lies in 0..8.
		if ( (cornerCount & 0x40008) != 0 &&
			trainingFlags[computeDelta(1, trainingIndex)] != 0 ) {

			thirdObject.state = computeDelta(1, trainingIndex);

			if ( thirdObject.state >= 0 && thirdObject.state <= 8 ) {
				moved = true;
			}
		} else if ((cornerCount & 0x80020) != 0
			&& trainingFlags[computeDelta(2, trainingIndex)] != 0) {

			thirdObject.state = computeDelta(2, trainingIndex);

			if (thirdObject.state >= 0 && thirdObject.state <= 8) {
				moved = true;
			}
		} else if ((cornerCount & 0x100080) != 0
			&& trainingFlags[computeDelta(3, trainingIndex)] != 0) {

			thirdObject.state = computeDelta(3, trainingIndex);

			if (thirdObject.state >= 0 && thirdObject.state <= 8) {
				moved = true;
			}
		} else if ((cornerCount & 0x200200) != 0
			&& trainingFlags[computeDelta(4, trainingIndex)] != 0) {

			thirdObject.state = computeDelta(4, trainingIndex);

			if (thirdObject.state >= 0 && thirdObject.state <= 8) {
				moved = true;
			}
		}

		renderFrame(false);

		if (!musicEnabled) {
			dialogOpen = false;
		}
		musicEnabled = true;

		if (moved) {
			ballX = 0;
			setGameState(19);
		}
	}

	private static void drawTargetPanel() {
		// For steps 0 to 5 the arrow of the chosen direction is cleared. Its x is based at 121 for
		// side 0 and 10 otherwise; for side 0 and direction 1 the clip starts at x 137.
		if ( ballX <= 5) {
			// Clip to the arrow of the chosen direction
			if (thirdObject.state == computeDelta(1, trainingIndex) ) {
				screenGraphics.setClip((leadObject.facing == 0 ? 121 : 10) + 22 - 6, 114, 13, 9);

			} else if (thirdObject.state == computeDelta(2, trainingIndex) ) {
				screenGraphics.setClip((leadObject.facing == 0 ? 121 : 10) - 2 - 6 - 2, 140, 9, 13 );

			} else if (thirdObject.state == computeDelta(3, trainingIndex) ) {
				screenGraphics.setClip((leadObject.facing == 0 ? 121 : 10) + 45 + 1, 140, 9, 13);

			} else if (thirdObject.state == computeDelta(4, trainingIndex) ) {
				screenGraphics.setClip((leadObject.facing == 0 ? 121 : 10) + 22 - 6, 170, 13, 9);
			}

			redrawScene(false, 220);
		}

		renderFrame(false);

		if (!musicEnabled) {
			dialogOpen = false;
		}
		musicEnabled = true;
	}

	private static void updateMovement() {
		// Limits carry 7 fractional bits: 7104 is 55.5 px and 15424 is 120.5 px. Side 0 widens the
		// left limit to 35.5 px; the other side widens the right one to 140.5 px.
		int minX = 7104;
		int maxX = 15424;

		if (leadObject.facing == 0) {
			minX = 4544;
		} else {
			maxX = 17984;
		}

		// Subtracting 512 (4 px) centres the 8x8 marker on the aim point; the second marker marks
		// the same x at y 206.
		drawImageAt(screenGraphics, passTarget - 512 >> 7, passTimer - 512 >> 7, 8, 8, 0, 0 );

		drawImageAt(screenGraphics, passTarget - 512 >> 7, 206, 8, 8, 0, 0);

		renderFrame(false);

		if (!musicEnabled) {
			dialogOpen = false;
		}
		musicEnabled = true;

		ballX++;

		// Move the aim point, fixed point with 7 fractional bits
		if ( ((cornerCount | wallRight) & 0x40008) != 0) {

			// 320 is 2.5 px per frame. Diagonals use 226, about 320 divided by the square root of
			// 2, so diagonal speed matches straight speed.
			passTimer -= 320;

		} else if ( ((cornerCount | wallRight) & 0x80020) != 0) {

			passTarget -= 320;

		} else if ( ((cornerCount | wallRight) & 0x100080) != 0) {

			passTarget += 320;

		} else if ( ((cornerCount | wallRight) & 0x200200) != 0) {

			passTimer += 320;

		} else if ( ((cornerCount | wallRight) & 4) != 0) {

			passTimer -= 226;
			passTarget -= 226;

		} else if ( ((cornerCount | wallRight) & 0x10) != 0) {

			passTimer -= 226;
			passTarget += 226;

		} else if ( ((cornerCount | wallRight) & 0x100) != 0) {

			passTimer += 226;
			passTarget -= 226;

		} else if ( ((cornerCount | wallRight) & 0x400) != 0) {

			passTimer += 226;
			passTarget += 226;
		}

		// Clamping runs after the move, so the aim never leaves 116..198 px vertically.
		if (passTarget < minX) {
			passTarget = minX;

		} else if (passTarget > maxX) {
			passTarget = maxX;
		}

		if ( passTimer < 14848) {
			passTimer = 14848;

		} else if ( passTimer > 25344) {
			passTimer = 25344;
		}

		if ((cornerCount & 0x400040) != 0) {
			// Zones are tested in order, so a point in an outer band on either axis is 2 even if
			// the other axis is central. Shared boundaries such as 9514 go to the earlier zone,
			// and anything unmatched is 1.
			passType = passTarget >= 8640 && passTarget <= 9514 || passTarget >= 13010 && passTarget <= 13888
					|| passTimer >= 15872 && passTimer <= 16981 || passTimer >= 21417 && passTimer <= 22528 ? (byte) 2
					: passTarget >= 9514 && passTarget <= 10388 || passTarget >= 12136 && passTarget <= 13010
					|| passTimer >= 16746 && passTimer <= 18090 || passTimer >= 20308 && passTimer <= 21417 ? (byte) 1
					: passTarget >= 10388 && passTarget <= 12136 || passTimer >= 18090 && passTimer <= 20308 ? (byte) 0 : (byte) 1;

			thirdObject.setAction(2);
			thirdObject.targetX = passTarget;
			thirdObject.targetY = passTimer;

			leadObject.chasing = true;
			ballX = 0;

			musicEnabled = false;
			vibrationEnabled = false;

			selectedPlayer = -1;
			animationCount = 0;
			menuTop = 0;
			menuCount = 0;
			animations[22].paletteIndex = 0;

			initAnimState(pathZ);
			initAnimState(pathTime);

			initMeters();

			tickLength += 5;
			dialogId = 48;
		}
	}

	private static void drawTitleStatic() {
		drawImageAt(screenGraphics, 54, 61, 55, 56, 0, 0);
		drawImageAt(screenGraphics, 50, 150, 76, 9, 0, 0);

		renderFrame(false);
		musicEnabled = true;
	}

	private static void updateIntro() {
		ballX++;

		if (ballX <= 14) {
			drawImageAt(screenGraphics, 54, 61, 55, 56, 0, 0);
		}

		renderFrame(false);

		if ( pageIndex == 3) {
			if (!statsReady) {
				if (formationChanged) {
					pageIndex = 0;

					// A tie counts as a loss and goes to state 38.
					if (eventTimes[0] > eventTimes[1]) {
						setGameState(37);
					} else {
						setGameState(38);
					}
				} else {
					setGameState(10);
				}
			}
		} else if (ballX == 9) {
			secondObject.state = 1;
		}

		musicEnabled = true;
	}

	private static void updateSelectMenu() {
		renderFrame( false );
		musicEnabled = true;

		if ( dialogX != 5 ) {
			int tick;

			// The tick uses sequencePos before the increment. Tick 5 sets pose 0; tick 0 picks
			// pose 1 above tension 5, 4 for 4 to 5, and 2 otherwise.
			if ((tick = ballX++ % 10) == 5) {
				setPose( 0 );
			} else if (tick == 0) {
				setPose(spinY > 5 ? 1 : (spinY > 3 ? 4 : 2));
			}
		}

		if (secondObject.finished) {
			if ( objectsReady ) {
				if (isAnimFinished(objectOrder) && objectOrder[5] == 4) {
					objectsReady = false;
					initAnimState( objectOrder );
				}

				return;
			}

			queueAnimLooping(secondObject.anim, 1);

			vibrationEnabled = false;
			replaying = false;

			selectedPlayer = -1;

			if (replayEnabled) {
				kickSpeed = 3000;
				ballX = 0;
				replayEnabled = false;
				leadObject.reset();

				stopPlayersSafely();

				updatePlayer();

				startPlay(0);

			} else if ( leadObject.anim[5] != 6 ||
				( leadObject.anim[5] == 6 && isAnimFinished( leadObject.anim ) ) ) {

				if ( soundEnabled ) {
					dialogId = 6;
				} else {
					setGameState(18);
				}

				musicEnabled = false;
			}

			Sprite2.target = null;
		}
	}

	private static void setupLevel() {
		stopPlayersSafely();
		setVisibility(true);

		secondObject.enabled = true;
		leadObject.enabled = true;

		updateHudSlots();

		statsReady = false;

		setSpritesActive(false);
		thirdObject.reset();

		drawList[ 15 ].finished = true;

		kickSpeed = 3000;
		ballX = 0;
		animations[22].paletteIndex = 0;

		setGameState( 16 );

		if (!tacticsChanged) {
			resetLevelData();

			updatePlayer();
		}

		queueAnimLooping(secondObject.anim, 1);

		resetInfieldPositions(true);

		renderFrame(!tacticsChanged);
	}

	private static void updateHelpMenu() {
		showStats = true;

		renderFrame( false );

		// A heroMask of 0 means not yet scanned. Bits 2, 4 and 8 stand for types 1 to 3; with none
		// present the mask stays 0 and the scan repeats on the next call.
		if (spawnIndex == 0) {
			// Collect which of the unit types 1 to 3 are present
			for (int type = 1; type <= 3; type++) {
				if (findRunnerAt( type, null) != null) {
					spawnIndex |= 1 << type;
				}
			}

			spawnTimer = 0;

			if (spawnIndex == 0) {
				setGameState(61);

				return;
			}
		}

		drawDialog(3, 142, 58, 68, 2, false);

		// Toggle the selection of each present type
		if ((cornerCount & 0x800) != 0) {
			// Masking with heroMask keeps absent types from being selected.
			spawnTimer ^= 2 & spawnIndex;
		}

		if ((cornerCount & 1) != 0) {
			spawnTimer ^= 4 & spawnIndex;
		}

		if ((cornerCount & 0x1000) != 0) {
			spawnTimer ^= 8 & spawnIndex;
		}

		ballX++;

		// Ends after 40 ticks or on the confirm keys.
		if (ballX == 40 || (cornerCount & 0x400040) != 0) {
			ballX = 0;
			setGameState(61);
		}

		musicEnabled = true;
	}

	private static void clearMenuState() {
		for (int type = 1; type <= 3; type++) {
			// Only types left selected from the menu are destroyed; both masks are then cleared so
			// the next visit rescans.
			if ((spawnTimer & 1 << type) != 0) {
				findRunnerAt( type, null).remove();
			}
		}

		spawnTimer = 0;
		spawnIndex = 0;
	}

	private static void updateTimer() {
		showStats = true;

		renderFrame( false );

		if (++ballX == 40 || (cornerCount & 0x400040) != 0) {
			ballX = 0;
			setGameState(7);
		}

		musicEnabled = true;
	}

	// Missing methods called by GameCanvas.7.java (see merge/calls-decisions.txt).

	/**
	 * Clears the whole screen Graphics (the back buffer inside pushGraphics) to black. playIntro
	 * calls it once at step 0, before the gradients, the arena image and the banners of the derby
	 * intro are drawn over it.
	 */
	private static void drawBackground() {
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 220);
	}

	/**
	 * Queues an animation on the hud inset state objectOrder. updateSelectMenu calls it every
	 * five ticks between pitches: 0, then 1, 4 or 2 by spinY. These are the inset's own
	 * animations: 0 to 2 are the frames updateHudData picks, 4 is the closing one that
	 * updateSelectMenu waits for before clearing objectsReady.
	 */
	private static void setPose(int pose) {
		queueAnim(objectOrder, pose, false);
	}

	/**
	 * One-argument form of setSpritesActive(boolean, boolean): runners in slots 10 to 13 get the
	 * chase flag (active) or lose it when in state 3, without forcing their state.
	 */
	private static void setSpritesActive(boolean active) {
		setSpritesActive(active, false);
	}
}
